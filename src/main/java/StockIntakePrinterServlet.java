/*
 * Renders a print layout for a stock intake batch that is either a purchase or a production batch.
 * One query supplies the header from its first row. The result is then rewound, and every row is
 * listed with quantity, unit price and amount, followed by quantity and amount totals. The first
 * row's isProduction flag switches the page title and the date label between purchased and
 * produced. Price cells share a script-specific class that a link can remove before printing, and
 * any failure still renders the partial buffer.
 */
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet(name = "StockIntakePrinter", urlPatterns = {"/StockIntakePrinter","/StockIntakePrinter.jsp"})
public class StockIntakePrinterServlet extends BankedCashServlet{
	
	@Override
	public void processRequest(HttpServletRequest request, HttpServletResponse response, MySqlDatabase db, UserContext userContext) {
		
		renderPage(request,response,userContext,db);
		// Module ids 90 to 93 are checked here, but the location filter below is built from 90 and
		// 92 only.
		hasAnyModuleAccess(request,userContext,db,"90,92,91,93",true);
		final String SCRIPT_NAME=getScriptName(request);		
				
		StringBuilder X=new StringBuilder();
		// Stays empty if the query fails, so the title then reads only " " followed by the
		// translated "Printer".
		String SERVLET_NAME_STR="";
		int rpMode=getIntParam(request,"rpMode");
		
		try
		{
			String ID=getSanitizedParam(request,"ID");
			String BATCH_ID=getSanitizedParam(request,"BatchID");
					
			String LOCATION_ID=buildLocationFilter(request,userContext,db,"90,92");
		     
			// Raw map holding string keys and values. Blank parameters are left out so that they
			// don't constrain the query.
			Map QUERY_MAP=new HashMap();			     
			if(isNotBlank(ID)){QUERY_MAP.put("BatchRefNo",ID);}
			if(isNotBlank(BATCH_ID)){QUERY_MAP.put("BatchID",BATCH_ID);}
			if(isNotBlank(LOCATION_ID)){QUERY_MAP.put("LocationID",LOCATION_ID);}
			
			// The "0" argument is passed to the query builder as it is; the builder supplies the
			// text that follows SELECT.
			QueryResult RS=db.query("SELECT "+SqlQueries.stockIntakeQuery("0",QUERY_MAP));
	                
			// No rows throws, and the generic catch below sets this as the user error.
			if(!(RS.next())){ throw new Exception(("Record"+" "+" not found "));}
		    String BATCH_REF_NO=RS.getString("BatchRefNo");
		
			String DATE_PURCHASED=RS.getString("DatePurchased");
			String DATE_REGISTERED=RS.getString("DateRegistered")+" "+RS.getString("DateRegistered_");
			// The registration time column is also read on its own, to be passed with the purchase
			// date to formatDateWithFallback.
			String SYS_TIME=RS.getString("DateRegistered_");
		
		
			
			String REGISTERED_BY=RS.getString("UserID");
			        
			String SUPPLIER=RS.getString("SupplierID")+" : "+RS.getString("Supplier");
			String WAREHOUSE=RS.getString("WareHouse");
			String OFFICELOC=RS.getString("OfficeLocation");
		    
		    
			int CURRENCY=RS.getInt("Currency");
			String REMARKS=(RS.getString("ANotes"));
			// Only the first row's flag is read, so the whole batch is labelled by it.
			boolean PROD_BATCH=RS.getInt("isProduction")==1;
		
			SERVLET_NAME_STR=translateLabel(userContext,"Stock-Intakes");
			if(PROD_BATCH)
			{
				SERVLET_NAME_STR=translateLabel(userContext,"Production Intakes");
			}
		   
			// Rewinds so that the item loop includes the row already used for the header.
			RS.beforeFirst();
		                
			              //header
		    appendString(X,("    \n"
			      		+"    <div class=\"clear customer_id_info\" style=\"width:100%;\"><div  style=\"width:45%; float:left;\">    \t\n"
				+"<table   class=\"table table-condensed table-striped table-bordered\">"+"<tr><td>"+userContext.getSupplierLabel()+":</td>"+"<td class=\"left3 bold\" >  "+SUPPLIER+"</td>"+"</tr>"+"<tr>"+"<td>"+userContext.getWareHouseLabel()+":</td>"+"<td class=\"left3 bold\" >  "+WAREHOUSE+"</td>"+"</tr>"
			          	+((userContext.getMultiOfficeLocation()==1?"<tr><td>"+userContext.getOfficeLocationLabel()+":</td>"+"<td class=\"left3 bold\" >  "+OFFICELOC+"</td>"+"</tr>"+"":"")+"<tr>"+"<td>"+translateLabel(userContext,"Remarks")+": </td>"+"<td class=\"left3 bold\" >  "+(REMARKS)+"</td>"+"</tr>"+"</table>"
			          	+"</div>"+("<div  style=\"width:45%; margin-left:10%;float:left;\">")+
			          			"    \t\n"+"<table class=\"table table-condensed table-striped table-bordered\">"
			          				+"<tr>"+"<td>"+translateLabel(userContext,"Batch/Ref-No")+": </td>"+"<td class=\"left3 bold\" >  "+(BATCH_REF_NO)+"</td>"+"</tr>"
			          				+"<tr>"+"<td>"+translateLabel(userContext,"Date")+" "+(PROD_BATCH?translateLabel(userContext,"Produced"):translateLabel(userContext,"Purchased"))+":</td>"+"<td class=\"left3 bold\" >  "+formatDateWithFallback(userContext.timeZoneOffset,DATE_PURCHASED,SYS_TIME)+"</td>"+"</tr>"
			          				+"<tr>"+"<td>"+translateLabel(userContext,"Date/Time Registered")+": </td>"+"<td class=\"left3 bold\" >  "+formatDateAmPm(userContext.timeZoneOffset,DATE_REGISTERED)+"</td>"+"</tr>"
			          				+"<tr>"+"<td>"+translateLabel(userContext,"Registered By")+": </td>"+"<td class=\"left3 bold\" >  "+REGISTERED_BY+":"+userContext.getStaffNameByIndexText(REGISTERED_BY)+"</td>"+"</tr>"
			          			+"</table>"
			          		+"</div>"+"</div>")
					));//End Of Header
							            

			appendString(X, ("    <hr class=\"clear\" width=\"100%\" />"
					+"    <table    class=\"table table-condensed table-striped\"  >       \t"
					+("<thead>"+"<tr><th class=\"left\" >S/N</th>"
					+("<th>"+translateLabel(userContext,"Description")+"</th>"+"<th>"+translateLabel(userContext,"Stock-ID")+"</th>"+"<th>"+translateLabel(userContext,"Qty")+"</th>"
							+("<th class=\""+SCRIPT_NAME+"_prem\">"+translateLabel(userContext,"Unit Price")+"</th>"+"<th class=\""+SCRIPT_NAME+"_prem\">"+translateLabel(userContext,"Amount")+"</th>"+"</tr>"
									+"       \t</thead>"+"       \t<tbody>")))));//End Of Table Header
							        
					
			// SN numbers the items from 1.
			int SN=0;       
			boolean OPP_ROWCALL = false;
			double TOTAL_QTY=0;
			double TOTAL_AMOUNT=0;
			while(RS.next())
			{
				if(OPP_ROWCALL)
				{
					OPP_ROWCALL = false;
				}else{ OPP_ROWCALL = true; }
				SN=SN+1;
		                              
				// Totals accumulate per row. For example, qty 2 at 4.00 plus qty 1 at 3.50 gives a
				// total qty of 3 and a total amount of 11.50.
				TOTAL_QTY=(TOTAL_QTY+RS.getDouble("Qty"));
				TOTAL_AMOUNT=(TOTAL_AMOUNT+(RS.getDouble("UnitCostPrice")*RS.getDouble("Qty")));
		                  //Stock Movement Information
		                  appendString(X,("<tr><td class=\"left\">"+SN+"</td>"+"<td>"+RS.getString("Product")+" "+RS.getString("Notes")+"</td>"+"<td>"+RS.getString("StockID")+"</td>"+"<td>"+(formatAmountUnit(RS.getDouble("Qty"),RS.getString("Measure")))+"</td>"+"<td class=\""+SCRIPT_NAME+"_prem\">"+formatNumber(RS.getDouble("UnitCostPrice"),2)+"</td>"+"<td class=\""+SCRIPT_NAME+"_prem\">"
		                               +(formatDoubleWithPrefix(RS.getDouble("UnitCostPrice")*RS.getDouble("Qty"),userContext.getCurrencyEntityById(CURRENCY)))+"</td>"+"</tr>"));
			}
		   
			// The remove link deletes all elements with the "_prem" class, taking the price and
			// amount columns and the total amount label off the page.
			appendString(X,("</tbody></table>"+"    <div class=\"thankyou_totals right\"  style=\"width:100%; \">     <label>"+translateLabel(userContext,"Total Qty:  ")+"<span  class=\"bold bold2\">  "+formatNumber(TOTAL_QTY,2)+"</span>            </label>"+"     <br/><label class=\""+SCRIPT_NAME+"_prem\" >"+translateLabel(userContext,"Total Amount")+": <span  class=\"bold bold2\">  "+userContext.getCurrencyEntityById(CURRENCY)+formatNumber(TOTAL_AMOUNT,2)+"</span>            </label>"
			+"     <br/><a class=\"hideonprint noaclickevent "+SCRIPT_NAME+"_prem\" onclick=\"$('."+SCRIPT_NAME+"_prem').remove()\">"+translateLabel(userContext,"Remove Prices and Amount")+"</a>"+"    </div>"+"    \n")
					);//End Of Footer
		   
			// Closed once all rows have been listed and the footer written.
			RS.close();  	
			appendString(X,"    <hr class=\"clear\" width=\"100%\" />");
		          
		}catch(SQLException E){  logSqlError(db.getLastQuery(),E,userContext,getServletName());  }			
		catch(Exception E){ userContext.setError(E.getMessage());}
	
		
		
		// The title joins the batch type label with the translated "Printer"; this runs on success
		// and on failure.
		renderResponse(request,response,db,userContext,(SERVLET_NAME_STR+" "+translateLabel(userContext,"Printer")),X,rpMode);
	

	}

	@Override
	public String getServletInfo()
	{
	return "Servlet/Page Sales_InvoicePrinter";
	}

}
