/*
 * Serves a stock-in-bin listing whose output depends on the rpMode request parameter. Modes 1 to 3
 * read filter parameters, build a paged SQL query and walk its rows: mode 1 writes an HTML table,
 * mode 2 writes XML, and mode 3 computes totals without writing any rows. Modes 4 and 5 produce
 * nothing, and any other value renders the search form. Every row adds to per-currency quantity
 * and value totals in a map, which are written after the rows and then cleared. All text is
 * collected in one StringBuilder and handed to renderResponse after the switch.
 */
import java.util.HashMap;
import java.util.Map;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Both the plain path and the .jsp-suffixed path map to this servlet, so requests to either reach
 * the same handler.
 */
@WebServlet(name="StocksBinView",urlPatterns={"/StocksBinView","/StocksBinView.jsp"})
public class StocksBinView extends BankedCashServlet{
   @Override
   public void processRequest(HttpServletRequest request,HttpServletResponse response,MySqlDatabase  myDB, UserContext user){
    renderPage(request,response,user,myDB);   
    hasAnyModuleAccess(request,user,myDB,"180",true);
    StringBuilder Str = new StringBuilder();  
    String query="";
    String scriptname=getScriptName(request);
    // rpMode picks the branch: 1 is HTML, 2 is XML, 3 runs the query and totals with no row
    // output, 4 and 5 do nothing, and any other value falls to the search form.
    int REPORT_TYPE=getIntParam(request,"rpMode");
     switch(REPORT_TYPE){
       case 1: 
       case 2:
       case 3: 
        String strtdate=getStartDateFilter(request,user);
        String stpdate=getStopDateFilter(request,user);
        String location_id=buildLocationFilter(request,user,myDB,"102");
        int currency=getCurrencyOption(request);
        getCurrencyColumnSql(currency);
    String dateobject="DateTime";
    
    if(isNotBlank(getParamString(request,"DateObject"))) dateobject=getSanitizedParam(request,"DateObject");
    // "-1" is the value of the form's Ignore Date radio button; it blanks both bounds, so neither
    // startDate nor stopDate reaches the query map.
    if(dateobject.equalsIgnoreCase("-1")) {strtdate="";stpdate="";}
    
    String id="";
    if(isNotNullString(getParamString(request,"ID"))) id=getSanitizedParam(request,"ID");
	   
    String _StockID="";
    if(isNotNullString(getParamString(request,"StockID"))) _StockID=getSanitizedParam(request,"StockID");
	   
    String _Remarks="";
    if(isNotNullString(getParamString(request,"Remarks"))) _Remarks=getSanitizedParam(request,"Remarks");
	   
    String _SupplierID="";
    if(isNotNullString(getParamString(request,"SupplierID"))) _SupplierID=getSanitizedParam(request,"SupplierID");
	   
    String _ProductID="";
    if(isNotNullString(getParamString(request,"ProductID"))) _ProductID=getSanitizedParam(request,"ProductID");
	   
    String _WareHouseID="";
    if(isNotNullString(getParamString(request,"WareHouseID"))) _WareHouseID=getSanitizedParam(request,"WareHouseID");
	   
    String _Currency="";
    if(isNotNullString(getParamString(request,"Currency"))) _Currency=getSanitizedParam(request,"Currency");
	   
        // Only non-blank filters enter the map, so the query builder sees no key for a filter left
        // empty. The product filter goes in under "PID" and the location under "LocationID".
        // DateObject defaults to "DateTime" and so is always passed.
        Map params=new HashMap();
        if(isNotBlank(id)) params.put("ID",id);
        if(isNotBlank(_StockID)) params.put("StockID",_StockID);
        if(isNotBlank(_Remarks)) params.put("Remarks",_Remarks);
        if(isNotBlank(_SupplierID)) params.put("SupplierID",_SupplierID);
        if(isNotBlank(location_id)) params.put("LocationID",location_id);
        if(isNotBlank(_ProductID)) params.put("PID",_ProductID);
        if(isNotBlank(_WareHouseID)) params.put("WareHouseID",_WareHouseID);
        if(isNotBlank(_Currency)) params.put("Currency",_Currency+"");
        if(isNotBlank(strtdate)) params.put("startDate",strtdate);
        if(isNotBlank(stpdate)) params.put("stopDate",stpdate);
        if(isNotBlank(dateobject)) params.put("DateObject",dateobject);
QueryParts pageInfo=createPageInfo(request,user);              
// The page info's select prefix sits right after SELECT, and its limit clause is appended to the
// whole query; the paged text is also given to the pagination builders so they describe the same
// query.
query="SELECT "+pageInfo.getSelectPrefix()+SqlQueries.buildStockBinQuery(params);
String pagedquery=query+" "+pageInfo.limitClause;

QueryResult newResultSet=myDB.query(pagedquery);
int rVcount=0;
if(REPORT_TYPE==1){   
   appendString(Str,"<div  class=\"scrolldiv table-responsive\"><table class=\"advtablesorter table table-condensed table-striped table-hover\" >"
     	   +"<thead>"+
     "<tr>"+
    "<th class=\"notaggregateable\" st=\"1\">ID</th>"+
    "<th class=\"aggdate\" st=\"4\">"+translateLabel(user,"Date/Time")+"</th>"+
    "<th st=\"1\" >"+translateLabel(user,"Stock")+" ID</th>"+
    "<th st=\"0\">"+translateLabel(user,user.getProductLabel())+"</th>"+
    "<th  class=\"aggregateable\" st=\"2\">"+translateLabel(user,"Qty")+"</th>"+
    "<th st=\"2\">"+translateLabel(user,"Unit Cost")+"</th>"+
    "<th st=\"2\">"+translateLabel(user,"Stock Value")+"</th>"+
    "<th class=\"notaggregateable\" st=\"0\">"+translateLabel(user,"Remarks")+"</th>"+
    "<th  st=\"0\">"+translateLabel(user,user.getWareHouseLabel())+"</th>"+
    ((user.getMultiOfficeLocation()==1)?"<th st=\"0\">"+translateLabel(user,user.getOfficeLocationLabel())+"</th>":"")+
    "<th  st=\"0\" >"+translateLabel(user,user.getSupplierLabel())+"</th>"+
      "</tr>"+
     "</thead>"+
     "<tbody>"	);
}//report_type==1
// The XML root <data> opens with pagination data and an MO element carrying the multi-office flag;
// it is closed only after the totals.
if(REPORT_TYPE==2){appendString(Str,"<data>"+buildPaginationXml(user,myDB,pageInfo,pagedquery)+"<MO>"+user.getMultiOfficeLocation()+"</MO>");}
int canedit=0;
int editaccess;
// Access id 199 enables editing. Per row, the delete link appears only when the row's LocationID
// equals the user's location or the user id is 1. For example, a user at location 3 with access
// 199 gets links on location-3 rows only.
if(user.hasAccessId(199)) {editaccess=1;} else {editaccess=0;}
  Map mTtl=new HashMap();
        // Each row is written in three parts (leading cells, currency-dependent cost cells,
        // trailing cells) whose order must match the header: ID, date, stock ID, product, qty,
        // unit cost, stock value, remarks, warehouse, optional office location, supplier.
        while(newResultSet.next())   {
	rVcount++;
        int rowcanedit=0;
        if(editaccess==1&& (newResultSet.getInt("LocationID")==(user.getLocationId())|| user.getUserId()==1)) rowcanedit=1;
if(REPORT_TYPE==1){appendString(Str,"<tr><td>"+newResultSet.getString("ID")+
		((rowcanedit==1)?""
		+"<a href=\"StockBinDel.jsp?_durl=1&ID="+newResultSet.getString("ID")+"\" title=\"Delete  Stock in Bin with ID:"+newResultSet.getString("ID")+"\">"+
	"                   <i class=\"taskicon red fa fa-times \"  />"+
	"                   </a>":"")+"\t</td>" +
	"       <td>"+convertDateTimeZone(user.timeZoneOffset,newResultSet.getString("DateTime")+" "+newResultSet.getString("DateTime_"))+"</td>" +
	"       <td>"+newResultSet.getString("StockID")+"</td>" +
	"       <td>"+newResultSet.getString("Product")+"</td>" +
	"       <td>"+formatNumber(newResultSet.getDouble("Qty"),2)+"</td>" +
	"");}
if(REPORT_TYPE==2){
// In XML each row is a single Result element whose attributes are spread over three appends; it
// stays open here and is closed with "/>" at the end of the loop body.
appendString(Str,"<Result SN=\""+rVcount+"\" "+
"scriptname=\""+getSanitizedParam(request,"scriptname")+"\" "+
"ID=\""+newResultSet.getString("ID")+"\" "+
	"DateTime=\""+convertDateTimeZone(user.timeZoneOffset,newResultSet.getString("DateTime")+" "+newResultSet.getString("DateTime_"))+"\" "+
	"StockID=\""+newResultSet.getString("StockID")+"\" "+
	"Supplier=\""+newResultSet.getString("Supplier")+"\" "+
	"Product=\""+newResultSet.getString("Product")+"\" "+
	"SupplierID=\""+newResultSet.getString("SupplierID")+"\" "+
	"ProductID=\""+newResultSet.getString("PID")+"\" "+
	"Qty=\""+formatNumber(newResultSet.getDouble("Qty"),2)+"\" "+
	"Remarks=\""+escapeHtmlEntities(newResultSet.getString("Remarks"))+"\" "+
	"WareHouse=\""+newResultSet.getString("WareHouse")+"\" "+
	"OfficeLocation=\""+newResultSet.getString("OfficeLocation")+"\" "+
	"CanEdit=\""+rowcanedit+"\" "+

""   );  
}//report_type==2   
// Both values are reset for every row. With currency option 1, costs are multiplied by ToGCRate
// and every row totals under key 0. Otherwise exchrt stays 1 and totals are keyed by the row's own
// Currency id. Example: UnitCostPrice 2.5, Qty 4 and ToGCRate 1.2 give a stock value of 12.0 under
// option 1, or 10.0 in the row's currency otherwise.
int gcurrency=0;
float exchrt=1;
switch(currency){
case 1: 
if(REPORT_TYPE==1){appendString(Str,"<td>"+formatDoubleWithPrefix(newResultSet.getDouble("UnitCostPrice")* newResultSet.getFloat("ToGCRate"),user.getCurrencyHtmlEntity())+"</td>");appendString(Str,"<td>"+formatDoubleWithPrefix(newResultSet.getDouble("UnitCostPrice") * newResultSet.getDouble("Qty") * newResultSet.getFloat("ToGCRate"),user.getCurrencyHtmlEntity())+"</td>");}
if(REPORT_TYPE==2){appendString(Str,
	"UnitCostPrice=\""+formatNumber(newResultSet.getDouble("UnitCostPrice")* newResultSet.getFloat("ToGCRate"),2)+"\" "+
	"StockValue=\""+formatNumber(newResultSet.getDouble("UnitCostPrice") * newResultSet.getDouble("Qty") * newResultSet.getFloat("ToGCRate"),2)+"\" "+
	"Currency=\""+user.getCurrencyHtmlEntity()+" \" \n"
  );}
exchrt=newResultSet.getFloat("ToGCRate");
break;
default: if(REPORT_TYPE==1){appendString(Str,"<td>"+formatDoubleWithPrefix(newResultSet.getDouble("UnitCostPrice"),user.getCurrencyEntityById((newResultSet.getInt("Currency"))))+"</td>");appendString(Str,"<td>"+formatDoubleWithPrefix(newResultSet.getDouble("UnitCostPrice") * newResultSet.getDouble("Qty") ,user.getCurrencyEntityById((newResultSet.getInt("Currency"))))+"</td>");}
if(REPORT_TYPE==2){appendString(Str,
	"UnitCostPrice=\""+formatNumber(newResultSet.getDouble("UnitCostPrice"),2)+"\" "+
	"StockValue=\""+formatNumber(newResultSet.getDouble("UnitCostPrice") * newResultSet.getDouble("Qty") ,2)+"\" "+
	"Currency=\""+user.getCurrencyEntityById((newResultSet.getInt("Currency")))+" \" \n"
  );}
gcurrency=(newResultSet.getInt("Currency"));
}//end switch currency
 // The raw map is keyed by the boxed currency id, and the first row seen for an id creates its
 // CurrencyTotals. Slot 1 accumulates quantity and slot 2 accumulates stock value.
 CurrencyTotals currentTotal=(CurrencyTotals)mTtl.get(gcurrency);
 if(currentTotal==null){
     currentTotal=new CurrencyTotals(gcurrency);
     mTtl.put(gcurrency,currentTotal);
 } 
 //calculate totals for this currency and add to summary.
 currentTotal.add(1,newResultSet.getDouble("Qty"));
 // Multiplying by exchrt keeps this sum equal to the stock value shown in the row under either
 // currency option.
 currentTotal.add(2,(newResultSet.getDouble("UnitCostPrice") * newResultSet.getDouble("Qty")*exchrt));
 if(REPORT_TYPE==1)appendString(Str,
	"<td>"+escapeHtmlEntities(newResultSet.getString("Remarks"))+"</td>"+
	"<td>"+newResultSet.getString("WareHouse")+"</td>"+
	((user.getMultiOfficeLocation()==1)?"<td>"+newResultSet.getString("OfficeLocation")+"</td>":"")+
	"<td><a href=\"Supp_Details.jsp?_durl=1&ID="+newResultSet.getString("SupplierID")+"\" title=\"Details of "+user.getSupplierLabel()+" with ID:"+newResultSet.getString("SupplierID")+"\">"+
	""+newResultSet.getString("Supplier")+"</a>"+
	"</td>"+
		   "</tr>")

;
// Ends the Result element opened at the start of the row.
if(REPORT_TYPE==2)appendString(Str,"/>" );}//main loop
    
if(REPORT_TYPE==1)appendString(Str,"</tbody></table></div>");
if(REPORT_TYPE==1)appendString(Str,buildPaginationNav(user,myDB,pageInfo,pagedquery));
// rVcount counts only the rows fetched by the paged query, so the record total reflects the
// current page.
if(REPORT_TYPE==1)appendString(Str,buildTotalsHtml(user,pageInfo,translateLabel(user,"Total")+" "+translateLabel(user,"Records"),formatDouble(rVcount)));
// The XML count goes out as a Totals element with an empty Currency attribute, ahead of the
// per-currency totals.
if(REPORT_TYPE==2)appendString(Str,"<Totals Currency=\"\" Name=\"Total Stocks Items\" Value=\""+formatDouble(rVcount)+"\"/>");


// Writes one quantity sum and one value sum per currency key. Under option 1 there is a single
// entry keyed 0, and its prefix comes from getCurrencyEntityById(0).
mTtl.forEach((K,V)->{CurrencyTotals tTtl=(CurrencyTotals)V;
    if(REPORT_TYPE==1)appendString(Str, buildTotalsHtml(user,translateLabel(user,"Sum (Qty)"),formatDouble(tTtl.getTotal(1))));
    if(REPORT_TYPE==1)appendString(Str, buildTotalsHtml(user,translateLabel(user,"Sum (Stock Value)"),formatDoubleWithPrefix(tTtl.getTotal(2),user.getCurrencyEntityById((tTtl.getCurrencyId())))));
if(REPORT_TYPE==2) appendString(Str,
"<Totals "
+ "   Name=\"Sum (Qty)\" "
+ "Value=\""+formatNumber(tTtl.getTotal(1),2)+"\" />"
 + "<Totals "
 + "   Name=\"Sum (Stock Value)\" "
 + " Currency=\""+user.getCurrencyEntityById(tTtl.getCurrencyId())+" \""
 + " Value=\""+formatNumber(tTtl.getTotal(2),2)+"\"/> \n"
 );
// Each entry is reset once it has been written, and the map is cleared afterwards, so no totals
// carry over.
tTtl.reset();
    tTtl=null;
});
mTtl.clear();
mTtl=null;
if(REPORT_TYPE==2){  appendString(Str,"</data>");}
 // The result set is closed only in this report branch, after the totals are written.
 newResultSet.close();
break;
	
    // Modes 4 and 5 build neither a report nor a form, so Str is still empty when renderResponse
    // runs.
    case 4:  
    case 5:
	   
   break;
	
          // The search form's fields mirror the parameters the report branch reads. The autosubmit
          // flag is passed on as "1" when it is present in the request.
          default: writeSearchBox(Str,user,scriptname,new String[]{"autosubmit",isNotBlank(getParamString(request,"autosubmit"))?"1":""});
  renderBlankDateRange(Str,user);
// The radio values "DateTime" and "-1" are the two DateObject values the report branch handles;
// "DateTime" is checked by default.
writeFormGroupField(Str,user,translateLabel(user,"Date")+" "+translateLabel(user,"parameter")+" "+translateLabel(user,"to")+" "+translateLabel(user,"use"),
   "<input rbig=\"1\" type=\"radio\" name=\"DateObject\" value=\"DateTime\"  checked    />Date Registered \n"+
 " &nbsp;&nbsp;&nbsp;&nbsp;<input rbig=\"1\" type=\"radio\" name=\"DateObject\" value=\"-1\"  /> "+translateLabel(user,"None")+"/"+translateLabel(user,"Ignore")+" "+translateLabel(user,"Date")+" \n"   );
appendCurrencyOption(Str,user,scriptname);
renderLocationSelect(Str,user,"102");
renderTextInput(Str,user,"ID",isNotNullString(getParamString(request,"ID"))?getSanitizedParam(request,"ID"):"",translateLabel(user,"ID"));
renderTextInput(Str,user,"StockID",isNotNullString(getParamString(request,"StockID"))?getSanitizedParam(request,"StockID"):"",translateLabel(user,"Stock")+"-ID");
// Unlike the other text fields and pickers, Remarks always starts empty rather than being refilled
// from the request.
renderTextInput(Str,user,"Remarks","",translateLabel(user,"Remarks"));
// The pickers fill the WareHouseID, ProductID and SupplierID parameters the report branch reads,
// and each is prefilled from the current request.
renderPopupPicker(Str,user,"warehousepicker","WareHouseID",isNotNullString(getParamString(request,"WareHouseID"))?getSanitizedParam(request,"WareHouseID"):"",translateLabel(user,user.getWareHouseLabel()),new String[0]);
renderPopupPicker(Str,user,"productpicker","ProductID",isNotNullString(getParamString(request,"ProductID"))?getSanitizedParam(request,"ProductID"):"",translateLabel(user,user.getProductLabel()),new String[0]);
renderPopupPicker(Str,user,"supplierpicker","SupplierID",isNotNullString(getParamString(request,"SupplierID"))?getSanitizedParam(request,"SupplierID"):"",translateLabel(user,user.getSupplierLabel()),new String[0]);
       
writeFetchDataForm(Str,user,scriptname);
 break;//default
}//end switch

  
        // The page title is translated as one whole string that already contains the user's
        // warehouse label. REPORT_TYPE is passed along with the collected text.
        renderResponse(request,response,myDB,user,translateLabel(user,"View Stocks in "+user.getWareHouseLabel()+" Bin"),Str,REPORT_TYPE);
    }//processrequest

    
     
    @Override
     public String getServletInfo(){
    return "Servlet/Page StocksBinView";
    }
}
