/*
 * Renders a participants report for services sold on invoices, either as a filter form, an HTML
 * table or an XML document, chosen by the rpMode parameter. processRequest renders the page shell
 * and requires module 40 or 41. It then either writes the form, or for rpMode 1 to 3 it reads the
 * filters into a map, builds the query through ReportQueries.serviceItemsQuery plus the paging
 * prefix and limit from createPageInfo, and reads each row. While rows are read, allocation sums
 * are kept per currency in CurrencyTotals objects and written after the rows. Every path ends in
 * renderResponse with the built text and the rpMode.
 */
import java.util.HashMap;
import java.util.Map;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet(name = "Sales_ServiceParticipantsView", urlPatterns = {"/Sales_ServiceParticipantsView","/Sales_ServiceParticipantsView.jsp"})
public class ParticipantsViewServlet extends BankedCashServlet {
    @Override
    public void processRequest(HttpServletRequest request, HttpServletResponse response, MySqlDatabase db, UserContext context) {
       renderPage(request, response, context, db);
        QueryResult result = null;

       
       final String sec = "40,41";
	  // Either module 40 or 41 opens the page. Module 40 matters again further down, where users
	  // without it see only their own rows.
	  hasAnyModuleAccess(request, context, db, sec, true);
	   
       String scriptName  = getScriptName(request);
       StringBuilder stringBuilder = new StringBuilder();
       // rpMode 1 writes an HTML table and 2 writes XML. 3 runs the query and sums totals but
       // appends no output in this method. 4 and 5 write nothing, and any other value shows the
       // filter form.
       int actionId = getIntParam(request, "rpMode");
       switch (actionId) {
            case 4:
            case 5:
                break;
            default: {
                //report form
                writeSearchBox(stringBuilder, context, scriptName, "autosubmit", isNotBlank(getParamString(request, "autosubmit"))?"1":"");
				renderBlankDateRange(stringBuilder, context);
				String dateObject = "DateTime";
				// The date radio group defaults to DateTime and keeps the submitted choice. The -1
				// option, which ignores dates, is never pre-checked.
				if(isNotBlank(getParamString(request, "DateObject")))
				dateObject = getSanitizedParam(request, "DateObject");
				writeFormGroupField(stringBuilder, context, translateLabel(context, "Date") + " " + translateLabel(context,"parameter")+" " + translateLabel(context,"to") + " " + translateLabel(context,"use"), "<input rbig=\"1\" type=\"radio\" name=\"DateObject\" value=\"DateTime\"  "+ 
							(equalsIgnoreCaseNullable(dateObject,"DateTime")?"checked":"")  + "    />"+ translateLabel(context,"Value")+" "+translateLabel(context,"Date")+ "  &nbsp;&nbsp;&nbsp;&nbsp;"+
							"<input rbig=\"1\" type=\"radio\" name=\"DateObject\" value=\"DateTimeWritten\" "+ (equalsIgnoreCaseNullable(dateObject,"DateTimeWritten")?"checked":"")  +" />" + translateLabel(context, "Date")+" "+translateLabel(context,"Written") +" \n"+
							" &nbsp;&nbsp;&nbsp;&nbsp;<input rbig=\"1\" type=\"radio\" name=\"DateObject\" value=\"-1\"  /> "+translateLabel(context,"None")+"/"+translateLabel(context,"Ignore")+" "+translateLabel(context,"Date")+" \n");
				  // Previously submitted filter values are echoed back into the inputs, each
				  // sanitized and defaulting to an empty string.
				  appendHiddenCurrency(stringBuilder, context, isNotNullString(getParamString(request, "Currency")) ? getSanitizedParam(request, "Currency"): "");
					
		renderLocationSelect(stringBuilder, context);
				
					renderPopupPicker(stringBuilder, context, "customerpicker", "CustomerID", isNotNullString(getParamString(request, "CustomerID")) ? getSanitizedParam(request, "CustomerID") : "", translateLabel(context, context.getCustomerLabel())+"-ID");
					
                renderTextInput(stringBuilder, context, "AnonymousName",  isNotNullString(getParamString(request, "AnonymousName")) ? getSanitizedParam(request, "AnonymousName") : "", translateLabel(context, "Walk-In")+ " "+translateLabel(context,context.getContactNameLabel()));
				renderTextInput(stringBuilder, context, "InvoiceID",  isNotNullString(getParamString(request, "InvoiceID")) ? getSanitizedParam(request, "InvoiceID") : "", translateLabel(context, context.getInvoiceLabel())+"-ID");
				
				renderPopupPicker(stringBuilder, context, "servicepicker", "ServiceID", isNotNullString(getParamString(request, "ServiceID")) ? getSanitizedParam(request, "ServiceID") : "", translateLabel(context, context.getServiceLabel())+"-ID");
				
				
				renderTextInput(stringBuilder, context, "Note", isNotNullString(getParamString(request, "Note")) ? getSanitizedParam(request, "Note") : "", translateLabel(context, context.getServiceLabel())+ translateLabel(context," Name/Description"));
				
				writeFormGroupField(stringBuilder, context, translateLabel(context,"Paid"), "<select class=\"form-control\" name=\"Paid\" ><option value=\"\">"+translateLabel(context,"Any")+"</option><option value=\"1\">"+translateLabel(context,"YES")+"</option><option value=\"0\">"+translateLabel(context,"Pending")+"</option></select>");
				
				// The Rendered filter is hidden when invoiced items are auto-supplied. This
				// matches canView below, which drops the Ren column in that same case.
				appendString(stringBuilder, "<div style=\"" + ((context.getInvoicedItemsAutoSupplied() == 1)?"display:none;":"")+"\">");
                writeFormGroupField(stringBuilder, context, translateLabel(context,"Rendered"), "<select class=\"form-control\"  name=\"Supplied\"  ><option value='' >"+translateLabel(context,"Any")+"</option><option value='1' >"+translateLabel(context,"YES")+"</option><option value='0'>"+ translateLabel(context,"NO")+"</option></select>");
                // In self mode the form carries hidden StaffID and self fields, so the submitted
                // report stays limited to the current user; otherwise a staff multi-select is
                // offered instead.
                appendString(stringBuilder, "</div>"+(isNotNullString(getParamString(request, "self"))?"<input name=\"StaffID\" type=\"hidden\" value=\""+ context.getStaffId()+"\" />":"")+ (isNotNullString(getParamString(request, "self"))?"<input name=\"self\" type=\"hidden\" value=\"1\" />":""));
                if(isBlank(getParamString(request, "self")))renderMultiSelectPicker(stringBuilder, context, "staffpicker", "StaffIDs", "", translateLabel(context, context.getStaffLabel()), false);
                
                renderTextInput(stringBuilder, context, "PercentAllocation", "", translateLabel(context, "Percent Allocation")+" %");
				
                
				writeFetchDataForm(stringBuilder, context, scriptName);
                break;
            }
            case 1:
            case 2:
            case 3: {
		
		
		String _data_sdate = getStartDateFilter(request, context);
		String _data_edate = getStopDateFilter(request, context);
		// Currency option 1 switches the amounts to rate conversion in the row loop; every other
		// value keeps each row's own currency.
		final int reportCurrency = getCurrencyOption(request);
		String _data_currencyField = getCurrencyColumnSql(reportCurrency);
		String _data_locationid = buildLocationFilter(request, context, db);
		String sqlQuery="";
		String _data_customerid="",_data_invoiceid ="";
		String _data_name = "",_data_currency="",_data_staffid="",_data_note="",_data_svcid="";
		// Share of each allocation shown in the percent column and its total. It is 30 unless a
		// PercentAllocation parameter arrives, and a value of 0 drops the HTML percent column and
		// its HTML total.
		float _data_percent = 30;
		String _data_supplied = "", _data_paid  = "";
		String _data_staffids = "";
		// The column that the start and stop dates apply to. The form offers DateTime,
		// DateTimeWritten or -1.
		String _data_dtfield = "DateTime";
		boolean isAnon = false;	
		
		
		
		
		
		
		
				if(isNotBlank(getParamString(request, "DateObject"))){
					_data_dtfield = getSanitizedParam(request, "DateObject");
				}
				// -1 means the dates are ignored: both bounds are cleared, so no startDate or
				// stopDate key is added, although DateObject still goes into the map as -1.
				if(_data_dtfield.equalsIgnoreCase("-1")){
					_data_sdate ="";
					_data_edate ="";
				}
					
				if(isNotNullString(getParamString(request, "CustomerID"))){
					_data_customerid = getSanitizedParam(request, "CustomerID");
				}else {
				  _data_customerid = "";}
				if(isNotNullString(getParamString(request, "InvoiceID"))){
					_data_invoiceid = getSanitizedParam(request, "InvoiceID");
				} else{
					_data_invoiceid ="";
				}
			
				if(isNotNullString(getParamString(request, "Currency"))){
					_data_currency = getSanitizedParam(request, "Currency") ;
				}
				if(isNotNullString(getParamString(request, "ServiceID"))){
					_data_svcid = getSanitizedParam(request, "ServiceID") ;
				}if(isNotNullString(getParamString(request, "Note"))){
					_data_note =  getSanitizedParam(request, "Note");
				}
				if(isNotNullString(getParamString(request, "StaffID"))){
					_data_staffid = getSanitizedParam(request, "StaffID") ;
				}
				// The order of these overrides matters. A StaffID from the request is replaced by
				// the user's own ID when access 40 is missing. Self mode then also forces the
				// user's ID and drops the location filter, whatever was set before.
				if(!context.hasAccessId(40)){
					_data_staffid = (context.getStaffId()+"");
				}
				if(isNotNullString(getParamString(request, "self"))) {
					_data_staffid = (context.getStaffId()+"");
					_data_locationid ="";
				}
				
				
				// StaffIDs comes from the multi-select and is passed as its own key, separate from
				// the single StaffID.
				if(isNotNullString(getParamString(request, "StaffIDs"))){
					_data_staffids = getSanitizedParam(request, "StaffIDs") ;
				}
				
				if(isNotNullString(getParamString(request, "PercentAllocation"))){
					_data_percent = getAbsFloatParam(request, "PercentAllocation") ;
				}if(isNotNullString(getParamString(request, "Supplied"))){
					_data_supplied    =  getSanitizedParam(request,"Supplied")	;
				}
					if(isNotNullString(getParamString(request, "Paid"))){
					_data_paid    =  getSanitizedParam(request,"Paid")	;
				}
					
				//filter customer
				if(isNotBlank(getParamString(request, "AnonymousName"))) {
				 	_data_name = getSanitizedParam(request,"AnonymousName");
					          isAnon=true;
					          _data_customerid = "0";
					}
                                    
                
                
               
                // Only non-blank filters become keys, so an empty filter adds nothing to the query
                // map.
                Map<String, String> dataMap = new HashMap<String, String>();
                if(isNotBlank(_data_invoiceid))dataMap.put("InvoiceID", _data_invoiceid );
                if(isNotBlank(_data_customerid))dataMap.put("CustomerID", _data_customerid);
                if(isNotBlank(_data_name))dataMap.put("AnonymousName", _data_name);
                if(isNotBlank(_data_supplied))dataMap.put("Supplied", _data_supplied);
                     if(isNotBlank(_data_locationid))dataMap.put("LocationID", _data_locationid);
                     if(isNotBlank(_data_staffid))dataMap.put("StaffID", _data_staffid);
                    if(isNotBlank(_data_staffids))dataMap.put("StaffIDs", _data_staffids);
                   
                    if(isNotBlank(_data_svcid))dataMap.put("ServiceID", _data_svcid);
                    if(isNotBlank(_data_note))dataMap.put("Note", _data_note);
                   
                   
                    if(isNotBlank(_data_currency))dataMap.put("Currency", _data_currency+"");
                    if(isNotBlank(_data_sdate))dataMap.put("startDate", _data_sdate);
                    if(isNotBlank(_data_edate))dataMap.put("stopDate", _data_edate);
                    if(isNotBlank(_data_dtfield))dataMap.put("DateObject", _data_dtfield);
                    
                    if(isNotBlank(_data_paid))dataMap.put("Paid",_data_paid);
									
		// serviceItemsQuery returns the text after SELECT. The paging prefix is inserted right
		// after the keyword and the limit clause is appended, and this full text is what the
		// pagination builders receive.
		sqlQuery = ReportQueries.serviceItemsQuery(context.getSettingTextOrZero("InvoiceRevertionLimit" ), isAnon, dataMap);
                QueryParts p2 = createPageInfo(request, context);
				sqlQuery  = "SELECT " + p2.getSelectPrefix() + sqlQuery;
		
		sqlQuery = sqlQuery 
						+ " " + p2.limitClause;
		result = db.query(sqlQuery);
		int s=0;
		int pg=0;
		
		// Revert rights come from access id 150. The rendered status is shown only when items are
		// not auto-supplied. Both flags drive the headers, the row cells and the XML header.
		int canRevert = context.hasAccessId(150)?1:0;
		int canView = context.getInvoicedItemsAutoSupplied() == 1?0:1;
		//page header
		
		if(actionId == 1){
			// The percent header is added only when the percent is above zero, in step with the
			// matching row cell, so the columns stay aligned.
			appendString(stringBuilder, "<div  class=\"scrolldiv table-responsive\"><table class=\"" + "advtablesorter" + " table table-condensed table-striped table-hover\" >" + "<thead><tr>    <th class=\"notaggregateable\" st=\"1\">"+translateLabel(context, "SN")+"</th>"+ 
		     "<th  st=\"1\">"+translateLabel(context, context.getInvoiceLabel())+" ID</th><th st=\"0\">" + translateLabel(context,context.getCustomerLabel()) + "</th><th class=\"aggdate\" st=\"4\">"+translateLabel(context, "Date/Time")+"</th>" 
		+(canView==1?("<th title=\"" + translateLabel(context, "Rendered") + "\" st=\"0\">Ren</th>"):"")
		+"<th title=\""+ translateLabel(context,"Has Been Paid For")+"\" st=\"0\">PD</th>  \n"+ 
		   "<th st=\"5\">"+translateLabel(context, "Item ID/Description")+"</th>"
		    + "<th st=\"1\" title=\"" + translateLabel(context, context.getServiceLabel()) + " ID\">SID</th>  "+
						   
					
						   "<th st=\"1\" title=\""+ translateLabel(context, "No of participants")+"\">" + translateLabel(context, "NP")+"</th>  "+
						   (_data_percent > 0?"<th class=\"aggregateable\" st=\"2\">"+_data_percent+"% "+ translateLabel(context,"Allocation") + "</th>":"")+
						   "<th class=\"aggregateable\" st=\"2\">"+ translateLabel(context, "Allocation")+"</th>"+
						   
						   "<th class=\"aggregateable\" st=\"2\">"+ translateLabel(context, "Item Amount")+"</th>"+
						   "<th  st=\"5\">"+ translateLabel(context, context.getStaffLabel())+" ID/" + translateLabel(context, "Name") +"</th>"+
						   "<th class=\"aggdate\" st=\"4\">"+translateLabel(context, "DateTime Written")+"</th>" +
		  "</tr>"+
		  "</thead>" +
		  "<tbody>");
		}
		if(actionId == 2){
			// XML output opens a data element holding the pagination block and the page-wide
			// flags; it is closed after the totals.
			final String pagination = buildPaginationXml(context, db, p2, sqlQuery);
			appendString(stringBuilder, "<data>" + 
			
				pagination+
				"<CanRevertTransactions>"+canRevert+"</CanRevertTransactions>"+
				"<CanViewSupplied>"+canView+"</CanViewSupplied>"+
				"<PercentAllocation>" + _data_percent + "</PercentAllocation>"
			);
		}
		// Totals are kept per currency ID. Because this is a HashMap, the per-currency totals come
		// out in its iteration order, not in the order the rows were read.
		HashMap <Integer,CurrencyTotals> currencyVsRow = new HashMap <Integer,CurrencyTotals>();
		CurrencyTotals curGroup = null;
		while(result.next()) {
			if(s==1)s=0;else s=1;
			pg++;
			int editable = 0;
			// A row is editable only with revert rights and an Editable flag of 1, and only when
			// the row belongs to the user's location or the user ID is 1.
			editable = ( canRevert == 1 && (result.getInt("LocationID") == context.getLocationId() || context.getUserId() == 1) && (result.getInt("Editable") == 1) ? 1 : 0);
			int currencyQuidInt = 0;
			float exchangeRate = 1f;
			// Option 1 multiplies each amount by the row's ToGCRate and groups everything under
			// currency 0. Any other option keeps the row's own currency at a rate of 1. For
			// example, an Allocation of 200 at rate 0.5 counts as 100.
			switch (reportCurrency){
			case 1:
					exchangeRate =  result.getFloat("ToGCRate");
					break;
		
			default:
					currencyQuidInt =  result.getInt("Currency");
					break;
		}
		curGroup =currencyVsRow.get(currencyQuidInt);
		if(curGroup  == null){
			curGroup = new CurrencyTotals(currencyQuidInt);
			currencyVsRow.put(currencyQuidInt,curGroup);
		}
		// Slot 1 sums the percent share and slot 2 the full allocation. With the default 30 and an
		// allocation of 200 at rate 1, the row adds 60 to slot 1 and 200 to slot 2.
		curGroup.add(1, (_data_percent/100) * result.getDouble("Allocation") * exchangeRate);
		curGroup.add(2, result.getDouble("Allocation") * exchangeRate);
			if(actionId == 1){
				appendString(stringBuilder, "<tr><td>"+
				pg+"</td>"+
				"\t\t\t"+     "<td>");
				// The invoice ID opens a print popup. The pencil link to the participants register
				// is added only when the row is editable.
				appendString(stringBuilder, "<a " + " onclick=\"loadPrintPop('Sales_InvoicePrinter.jsp?_durl=1&ID=" + result.getString("InvoiceID") + "&rto=1','Print "+context.getInvoiceLabel()+":" + result.getString("InvoiceID") + "')\"" + " title=\"View Details/Print ID:" + result.getString("InvoiceID") + "\">" + 
													result.getString("InvoiceID") + "</a>"+
													   (editable == 1 ? ("<a href=\"Sales_ServiceParticipantsRegister.jsp?edit=1&ID=" + result.getString("InvoiceID") + "\" title=\"Edit the participants entry for this  "+context.getInvoiceLabel()+"\" >"+
														
					"<i class=\"taskicon fa fa-pencil\"/>" + 
					"                                    </a>"): "") +
					"</td>");
				// Customer ID 0 marks a walk-in customer, which is shown as plain text without a
				// details link.
				appendString(stringBuilder, "<td>" + 
				(result.getInt("CustomerID") == 0 ?
												(result.getString("CustomerID") + " : " +  escapeMarkup(result.getString("CustomerNameMerged")))
												:
												("<a" + " href=\"Cust_Details.jsp?_durl=1&ID=" + result.getString("CustomerID") + "\"" + " title=\"" + translateLabel(context, "Details of") + " " + translateLabel(context, context.getCustomerLabel()) + " with ID:" + result.getString("CustomerID") + "\">" + 
												escapeMarkup(result.getString("CustomerNameMerged")) + "</a>"))+
				"</td>"+
				"<td>"+
	
				convertDateToZone(context.timeZoneOffset, result.getString("DateTime"), result.getString("DateTimeWritten_"))  +
				"</td>");
				
				// The Ren cell is written only when canView is 1, matching the header. The percent
				// cell below follows the same above-zero rule as its header.
				appendString(stringBuilder, (canView == 1?("<td>"+(result.getInt("Supplied") == 1? ("<i class=\"taskicon green fa fa-check \" title=\"Rendered\" alt=\"1\"/>"):(( "<i class=\"taskicon pending fa fa-exclamation-triangle\" title=\"Pending\"  alt=\"0\"/>")))+"</td>"):"")+ "<td>"+ (result.getInt("Paid") == 1? ("<i class=\"taskicon green fa fa-check \" title=\"Yes\"  alt=\"Yes\"/>"):(( "<i class=\"taskicon pending fa fa-exclamation-triangle\" title=\"Pending\"  alt=\"No\"/>")))+"</td>"+
				"<td>" +
				result.getString("ID")+" : "+  escapeMarkup(result.getString("Service"))  +" "+
				escapeMarkup(result.getString("Note")) + "</td>"+	
							"\t   " +	
				"<td>" +  result.getString("ServiceID") + "</td>"+	
							"\t   " +			
				"<td>" +  result.getString("Participants") + "</td>"+	
						"\t   " +		
							 
						(_data_percent > 0?"<td>" +formatDoubleWithPrefix((_data_percent/100) * result.getDouble("Allocation") * exchangeRate,  context.getCurrencyEntityById(currencyQuidInt))+"</td>":"")+
				"<td>" + formatDoubleWithPrefix(result.getDouble("Allocation") * exchangeRate,  context.getCurrencyEntityById(currencyQuidInt))+"</td>"+
							"<td>" + formatDoubleWithPrefix(result.getDouble("Amount") * exchangeRate,  context.getCurrencyEntityById(currencyQuidInt))+"</td>"+
							
							
							
							"<td>" + 
								"<a"+
								" href=\"Admin_StaffDetails.jsp?_durl=1&ID=" + 
								result.getString("ParticipantID") + 
								"\" "+
								" title=\"Details of "+
								context.getStaffLabel() + 
								" with ID:"+
								result.getString("ParticipantID")+
								"\" " + 	
								">"+
								
						"                    "+
								result.getString("ParticipantID") + " : " + escapeMarkup(result.getString("StaffName"))+
								"</a>"+
								
								"\t\t"+
							"</td>" +
							
												
							"<td>" + formatDateAmPm(context.timeZoneOffset, result.getString("DateTimeWritten") + " " +result.getString("DateTimeWritten_"))  + "</td>"+
							
							"</tr>");
							
						}
		// XML mode emits one self-closing Result element per row, with the same converted amounts
		// formatted to two decimals and the editable flag as CanRevert.
		if(actionId == 2){
			appendString(stringBuilder, "<Result SN=\"" + pg + "\" "+
				"SID=\"" + 
					result.getString("ID") + "\" "+
				"Supplied=\"" + 
					result.getInt("Supplied") + "\" "+
				"Paid=\"" +
					result.getInt("Paid") + "\" "+
				"CustomerID=\"" + 
					result.getString("CustomerID") + "\" "+
				"CustomerName=\"" + 
						escapeMarkup(result.getString("CustomerNameMerged"))  + "\" "+
				"InvoiceID=\"" + 
					result.getString("InvoiceID") + "\" "+
				"DateTime=\"" + 
					convertDateToZone(context.timeZoneOffset, result.getString("DateTime"), result.getString("DateTimeWritten_")) + "\" "+
				"DateTimeWritten=\"" + 
					formatDateAmPm(context.timeZoneOffset, result.getString("DateTimeWritten") + " " +result.getString("DateTimeWritten_"))  + "\" "+	
				"ServiceID=\"" + 
					result.getString("ServiceID") + "\" "+
				"Note=\"" +  
					escapeMarkup(result.getString("Note")) + "\" " +
				"Service=\"" + 
					escapeMarkup(result.getString("Service"))  + "\" "+
					"Qty=\"" + formatNumber(result.getDouble("Qty"), 2)  + "\" "+
					"CanRevert=\"" + editable  + "\" "+
					"ParticipantID=\"" + 
								result.getString("ParticipantID") + "\" "+
					"Participants=\"" + 
									result.getString("Participants") + "\" "+
							"StaffName=\"" + 
								escapeMarkup(result.getString("StaffName"))  + "\" "+					
					"Currency=\"" + context.getCurrencyEntityById(currencyQuidInt) + " \" \n" +
					"Allocation=\"" + (formatNumber((result.getDouble("Allocation") * exchangeRate),2)) + "\" "+  
					"PercentAllocation=\"" + (formatNumber((_data_percent/100) * result.getDouble("Allocation") * exchangeRate,2)) + "\" "+
					"Amount=\"" + formatNumber(result.getDouble("Amount") * exchangeRate, 2) + "\" "+  
					
					"/>\t");
			}
		}
		result.close();
		
		// Total Records is pg, the number of rows read from the limited query, so it counts the
		// rows on this page.
		if(actionId == 1){
			appendString(stringBuilder, "</tbody></table></div>");
			appendString(stringBuilder, buildPaginationNav(context, db, p2, sqlQuery));
			appendString(stringBuilder, buildTotalsHtml(context, p2, translateLabel(context,"Total")+" "+translateLabel(context,"Records"), formatDouble(pg)));
		} if(actionId == 2){
			appendString(stringBuilder, "<Totals Currency=\"\" Name=\"Total Records\" Value=\"" + formatDouble(pg) + "\"/>");
		
		}
		// The lambda cannot capture _data_percent because that variable is reassigned above, so an
		// effectively final copy is taken here.
		final float percentAlloc = _data_percent;
		// For each currency, HTML shows the percent sum only when the percent is above zero, while
		// XML always writes both sums.
		currencyVsRow.forEach((curId,cGroupLoop)->{
			if(actionId == 1){
				if(percentAlloc > 0){
					appendString(stringBuilder, buildTotalsHtml(context, translateLabel(context, "Sum")+" ("+percentAlloc+"% "+translateLabel(context,"Allocation") + ")", formatDoubleWithPrefix(cGroupLoop.getTotal(1), context.getCurrencyEntityById( cGroupLoop.getCurrencyId()))));
				}
				appendString(stringBuilder, buildTotalsHtml(context, translateLabel(context, "Sum")+" ("+translateLabel(context,"Allocation") + ")", formatDoubleWithPrefix(cGroupLoop.getTotal(2), context.getCurrencyEntityById( cGroupLoop.getCurrencyId()))));
		}if(actionId == 2){
				appendString(stringBuilder, "<Totals    Name=\"Sum ("+percentAlloc+" %Allocation)\" "+ 
				" Currency=\"" + context.getCurrencyEntityById(cGroupLoop.getCurrencyId())+" \""+  
					" Value=\"" + (formatNumber(cGroupLoop.getTotal(1),2)) + "\"/> \n" +	  
						"<Totals    Name=\"Sum (Allocation)\" "+ 
						" Currency=\"" + context.getCurrencyEntityById(cGroupLoop.getCurrencyId())+" \""+  
							" Value=\"" + (formatNumber(cGroupLoop.getTotal(2),2)) + "\"/> \n" 
						
						);
				}
				// Each group is reset once its totals are written, and the map itself is cleared
				// after the loop.
				cGroupLoop.reset();
				cGroupLoop = null;
		});

		currencyVsRow.clear();
		currencyVsRow = null;
		curGroup = null;
		// Closes the data element opened before the rows.
		if(actionId == 2)appendString(stringBuilder, "</data>");
				} break;
	  }
			// The title depends on self mode: "My ... Participation" for the current user,
			// otherwise "Rendered ... Participants". rpMode is passed along with the built text.
			renderResponse(request, response, db, context, translateLabel(context, "View") + " " + (isNotNullString(getParamString(request, "self")) ? (translateLabel(context,  "My") + " " + context.getServiceLabel() +" "+ translateLabel(context,  "Participation")) : (translateLabel(context, "Rendered") + " " + context.getServiceLabel() + " " + translateLabel(context, "Participants"))), stringBuilder,actionId);
}


	// Replaces the five markup-significant characters with entities, so names and notes can sit in
	// HTML text and in XML attribute values. A null input stays null. For example, Tom & "Jo"
	// becomes Tom &amp; &quot;Jo&quot;.
	private static String escapeMarkup(String value) {
		if (value == null) {
			return null;
		}
		StringBuilder out = new StringBuilder(value.length());
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			switch (c) {
				case '&': out.append("&amp;"); break;
				case '<': out.append("&lt;"); break;
				case '>': out.append("&gt;"); break;
				case '"': out.append("&quot;"); break;
				case '\'': out.append("&#39;"); break;
				default: out.append(c);
			}
		}
		return out.toString();
	}

	@Override
	public String getServletInfo() {
		return "Servlet/Page Sales_ServiceParticipantsView";
	}
}
