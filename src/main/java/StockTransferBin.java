/*
 * Handles a page that moves a quantity of one stock record into the warehouse bin. The request
 * parameter rpMode picks the branch. The default branch looks up the stock record and renders an
 * entry form. Modes 4 and 5 validate the submitted quantity and remarks. They then reduce the
 * stock, insert a bin row and post a journal entry inside one transaction, and log and notify only
 * after the commit. Both branches build the stock lookup the same way, and the result ends in one
 * shared renderResponse call.
 */
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet(name="StockBinReg",urlPatterns={"/StockBinReg","/StockBinReg.jsp"})
public class StockTransferBin extends BankedCashServlet{
   @Override
   public void processRequest(HttpServletRequest request,HttpServletResponse response,MySqlDatabase  myDB, UserContext user){
    renderPage(request,response,user,myDB);   
    hasModuleAccess(request,user,myDB,"199",true);
    StringBuilder Str = new StringBuilder();  
    String query="";
    String scriptname=getScriptName(request);
    // The form rendered by the default branch posts rpMode 4, which leads a submission into the
    // transfer branch.
    int REPORT_TYPE=getIntParam(request,"rpMode");

     switch(REPORT_TYPE){
       // Modes 1 to 3 add nothing to Str, so the page renders with empty content.
       case 1: 
       case 2:
       case 3: 
              
              
              break;
    case 4:  
    case 5:

		
		try{
	   
     setupRequestDefaults(request, myDB, user);
String SUID=getParam(request,"SUID");
String Remarks=getParam(request,"Remarks");
String isasset="0";
// The absolute value turns a negative entry such as -5 into 5, so only zero or a missing value
// reaches the check below.
double StockQty=getAbsDoubleParam(request,"Qty");
if(isBlank((SUID))){
     throwError("Stock Record Not Found");
  }

  if(isBlank((Remarks))){
     throwError("Remarks not provided");
  }
  if(StockQty<=0){
               throwError("Quantity to be transferred not provided");
  }
Map params=new HashMap();
if(isNotBlank(SUID)) params.put("StockID",sqlStringLiteral(SUID));
// Without access id 102 the lookup is limited to the user's own location, so a record elsewhere
// returns no ID and fails the next check.
if(!user.hasAccessId(102)) {params.put("LocationID",user.getLocationId()+"");}
query="SELECT "+ SqlQueries.buildStockQuery(params);
QueryResult StockRs=myDB.query(query);
// Only the first matching row is read.
StockRs.next();
if(isBlank((StockRs.getString("ID"))))   throwError("The Specified Stock Record Not Found");
// With 10 units in stock, a request for 12 gives -2 and is rejected, while a request for 10 is
// allowed and leaves 0.
if((StockRs.getDouble("UnitsInStock")-StockQty)<0)   throwError("The Specified Stock does not have up to the specified Quantity:"+StockQty+" for transfer. It has: "+StockRs.getString("UnitsInStock")+" Units");
//move the quantity out of stock and record it in the bin
myDB.begin();
// The decrement happens in SQL against the current column value rather than writing back the value
// read above.
query="UPDATE `stocks` SET `UnitsInStock` = `UnitsInStock`-"+StockQty+" "+
" WHERE `ID` ='"+sqlStringLiteral(SUID)+"' ";
myDB.executeUpdate(query);
query="INSERT INTO `stocks_bin` set `ID` =seq_next_val('stocks_bin'),`StockID`= '"+
sqlStringLiteral(SUID)+"'"+",`DateTime`=UTC_TIMESTAMP() "+",`DateTime_`=UTC_TIMESTAMP() "+
  ",`Qty`= '"+StockQty+"'"+
  ",`UnitCostPrice`='"+StockRs.getString("UnitCostPrice")+"'"+
  ",`Currency`='"+StockRs.getInt("Currency")+"'"+
  ", `ToGCRate` ='"+StockRs.getString("ToGCRate")+"'"+
  ",`IsAsset` ='"+isasset+"'"+
  ",`Remarks`= '"+sqlStringLiteral(Remarks)+"'"+
  ",`UserID`='"+user.getUserId()+"'";
myDB.executeUpdate(query);
// The new bin row's ID is used as the journal reference and appears in its description.
int InsertID=myDB.getLastSequenceInsertId();

// The value is quantity times unit cost times conversion rate, so 3 units at 20 with rate 1.5 give
// 90.
double offsetamount=(StockQty*StockRs.getDouble("UnitCostPrice")*StockRs.getDouble("ToGCRate"));
AccountBasePage.createJournal(myDB,user,InsertID,24,offsetamount,getUtcDateString(),translate2(user,"Damaged Stock Transfered to Bin")+" "+translate2(user,"with")+" ID:"+InsertID);


logSubmission(request,myDB,user);	

// If commit returns false, the database's last error is raised as the error.
if(!myDB.commit()) throwError(myDB.getLastError());
String logtxt=translate2(user,"Transferred")+" "+StockQty+" "+translate2(user,"units")+" "+translate2(user,"of")+" "+StockRs.getString("Product")+" "+translate2(user,"from")+" "+translate2(user,"Stock")+" "+translate2(user,"Record")+": "+SUID+" "+translate2(user,"to")+" "+translate2(user,"Bin");
logActivity(request,user,myDB,logtxt);
notifyUsers(user,myDB,14,logtxt);
user.setNotice("Transferred: "+StockQty+" Units of :"+StockRs.getString("Product")+" from Stock Record:"+SUID+" To Bin");
}//try
catch(SQLException ez){
                // SQL failures are logged with the last executed query and the servlet name.
                logSqlError(myDB.getLastQuery(),ez,user,this.getServletName());
        }
        catch(Exception e){
                // Any other exception becomes the user's error message, and the query text built
                // so far goes to the debug log.
                user.setError(e.getMessage());
                debugLog(user,(Object)query);
                }
// The reply is appended whether the transfer succeeded or failed.
appendReply(Str,user,null);
break;
      
    default: 
String SUID=getSanitizedParam(request,"ID");
// The record ID is taken from ID first, falling back to SUID.
if(isBlank(SUID))SUID=getSanitizedParam(request,"SUID");
Map params=new HashMap();
params.put("StockID",SUID);
if(!user.hasAccessId(102)) {params.put("LocationID",user.getLocationId()+"");}
    query="SELECT "+ SqlQueries.buildStockQuery(params);
        
QueryResult StockRs=myDB.query(query);
StockRs.next();
int showcp=0;
// The unit cost price row is shown only to users with access id 243.
if(user.hasAccessId(243))showcp=1;
writeDataEntryForm(Str,user,scriptname,new String[]{"rpMode","4"});
appendString(Str,"<div class=\"callout callout-info\">"+user.getWareHouseLabel()+" Bin stores Stock that are either Damaged, Spoilt, Un-sellable, to be Repaired, to be returned to Factory/Manufacturer, to be Recycled  etc.</div>");

StringBuilder Content = new StringBuilder();


Content.append("<table class=\"table table-condensed table-striped\"><tbody>");
Content.append("<tr><td>"+user.getSupplierLabel()+"</td><td>"+StockRs.getString("Supplier")+"</td></tr>");
Content.append("<tr><td>"+user.getProductLabel()+"</td><td>"+StockRs.getString("Product")+"</td></tr>");
Content.append("<tr><td>"+translateLabel(user,"Units In Stock")+"</td><td>"+formatNumber(StockRs.getDouble("UnitsInStock"),2)+"</td></tr>");
Content.append((showcp==1?"<tr><td>"+translateLabel(user,"Unit Cost Price")+"</td><td>"+user.getCurrencyEntityById((StockRs.getInt("Currency")))+" "+formatNumber(StockRs.getDouble("UnitCostPrice"),2)+"</td></tr>":""));
Content.append("<tr><td>"+translateLabel(user,"Selling Price")+"</td><td>"+user.getCurrencyEntityById((StockRs.getInt("Currency")))+" "+formatNumber(StockRs.getDouble("SellingPrice"),2)+"</td></tr>");
Content.append("<tr><td>"+user.getWareHouseLabel()+"</td><td>"+StockRs.getString("WareHouse")+"</td></tr>");
Content.append("<tr><td>"+user.getOfficeLocationLabel()+"</td><td>"+StockRs.getString("OfficeLocation")+"</td></tr>");
Content.append("</tbody></table>");
appendString(Str,Content.toString());

appendString(Str,"<hr class=\"clear\" width=\"100%\" />");
// The read-only SUID field carries the stock ID back on submission.
renderReadonlyInput(Str,user,"SUID",StockRs.getString("ID"),"Stock ID",scriptname+"_ID");
renderDecimalInput(Str,user,"Qty","",translateLabel(user,"Quantity to transfer"),true);
// Remarks are capped at 250 characters in the form.
renderTextArea(Str,user,"Remarks","",translateLabel(user,"Remarks"),null,true,new String[]{"rows","2","maxlength","250"});

writeDefaultFormControls(Str,user,scriptname);
break;//default
}//end switch
 
        renderResponse(request,response,myDB,user,translateLabel(user,"Transfer Stock to "+user.getWareHouseLabel()+"  Bin"),Str,REPORT_TYPE);
    }//processrequest

    
     
    // A null value gives an empty string. Otherwise backslashes are doubled and single quotes
    // doubled, so a'b\c becomes a''b\\c.
    private static String sqlStringLiteral(String value){
        if(value==null) return "";
        return value.replace("\\","\\\\").replace("'","''");
    }

    @Override
    public String getServletInfo(){
    return "Servlet/Page StockTransferBin";
    }
}
