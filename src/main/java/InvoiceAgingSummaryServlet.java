/*
 * Builds an HTML aging summary of unpaid invoices whose payment due date lies within a chosen
 * number of days before an as-at date. It shows one row per customer, with amounts spread over
 * day-range columns. rpMode 1 to 3 runs the query and writes the table, 4 and 5 add nothing, and
 * any other value writes the search form. Query rows are grouped into AgingBucket objects in a
 * HashMap keyed by customer ID. The map is then written out, and renderResponse sends the page
 * with its title in every mode.
 */
import java.util.HashMap;
import java.util.Map;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet(name = "Sales_InvoiceAgingSummary", urlPatterns = { "/Sales_InvoiceAgingSummary", "/Sales_InvoiceAgingSummary.jsp" })
public class InvoiceAgingSummaryServlet extends BankedCashServlet {
	@Override
	public void processRequest(HttpServletRequest request, HttpServletResponse response, MySqlDatabase db, UserContext user) {
		this.renderPage(request, response,  user, db );	
		this.hasModuleAccess(request, user, db, "13", true);
		String scriptName = this.getScriptName(request);
		StringBuilder out = new StringBuilder();
		int rpMode = getIntParam(request, "rpMode");	switch( rpMode ) {
		case 1:
		case 2:
		case 3:
			String locationId = this.buildLocationFilter(request, user, db );
			
	        String currentDate = getZonedDateParam(request, user,  "CurrentDate");
	        // Without an as-at date the report uses the current UTC date.
	        if(isBlank(currentDate)) currentDate = getUtcDateString();
			int daysPast = getAbsIntValue (request, "DaysPast");
			int groupDays = getAbsIntValue (request, "GroupDays");
			// Zero values fall back to 30 days past and groups of 7. If the group size still
			// exceeds daysPast, it becomes 1, so there is at least one column.
			if(daysPast==0)daysPast=30;
			if(groupDays==0)groupDays=7;
			//do a sanity check incase dayspast < group days
			if(groupDays>daysPast ) groupDays= 1;
			
			// Amount is Total plus Vat multiplied by ToGCRate. DaysPastDue counts days from
			// DPaymentDue to the as-at date. Only rows with ReceiptID 0 and a due date within the
			// last daysPast days are kept, so DaysPastDue runs from 0 to daysPast.
			String q="select `CustomerID` ,(`Total`+`Vat`)*`ToGCRate` as `Amount`, datediff('"+currentDate+"',`DPaymentDue`) as `DaysPastDue`"
					+ ReportQueries.customerNameMergedColumns(false)
						+ " from `invoice`"+ " ,`customers`"
							+ " where 1" 
						+" and `invoice`.`CustomerID`=`customers`.`ID`" 
						+" and `DPaymentDue` is not null " 
						+" and `DPaymentDue` between date_sub('"+currentDate+"', interval "+daysPast+" day) and '"+currentDate+"'"
						+" and `ReceiptID`=0 "
						;
			if(isNotBlank(locationId)) q+=" and `invoice`.`LocationID`="+locationId;
			// Users without access id 244 see only invoices carrying their own user ID.
			if(!user.hasAccessId(244)) q+=" and `invoice`.`UserID`="+user.getUserId();
			// The column count is daysPast / groupDays rounded up. For example, 30 and 7 give 4 +
			// 1 = 5 columns.
			int maxColumns = daysPast/groupDays + ((daysPast%groupDays)>0? 1:0 );
			Map<String, AgingBucket> cached=new HashMap<String, AgingBucket>();
			QueryResult res = db.executeQuery(q);	while(res.next()){
				// Invoices due on the as-at date itself are skipped; without this, the cell
				// formula below would yield -1.
				if( res.getInt("DaysPastDue") == 0 ) continue; 
				AgingBucket aged;
				if(cached.containsKey(res.getString("CustomerID")) ) {
					aged = cached.get(res.getString("CustomerID") );
				} else {
					aged=  new AgingBucket(maxColumns);
					cached.put(res.getString("CustomerID"), aged);
				}
				// column of the group the overdue days fall into
				int cell = (res.getInt("DaysPastDue")/groupDays) - ((res.getInt("DaysPastDue")%groupDays)==0?1:0);
				// With groups of 7, 7 days gives 1 - 1 = 0 (column 1-7), 8 gives 1 - 0 = 1, and 30
				// gives 4 - 0 = 4, the last of 5 columns. Since DaysPastDue never exceeds
				// daysPast, cell stays below maxColumns.
				aged.amounts[ cell ] = aged.amounts[ cell ] + res.getDouble("Amount");
				// Name and balance are overwritten by every row of the same customer, so the last
				// row read supplies them.
				aged.customerName = res.getString("CustomerNameMerged");
				aged.balance = res.getDouble("CustomerCurrentBal");
				}
			res.close();
				
				this.appendString(out, "<h3>"+daysPast+" days past due as at: "+formatDateWithDefault(user.timeZoneOffset,currentDate )+"</h3>"
								+ "<div  class=\"scrolldiv table-responsive\">"
								+ "<table class=\"advtablesorter table table-condensed table-striped table-hover\" >"
								+ "<thead>"
								+ "<tr><th class=\"notaggregateable\" st=\"1\" >" + user.getCustomerLabel() + "-ID</th>"
								+ "<th class=\"notaggregateable\" >" + translateLabel(user, "Name") + "</th>");
				for( int z=1; z<=maxColumns; z++) {
					// Headings run from groupDays*(z-1)+1 up to groupDays*z, capped at daysPast.
					// For 30 days in groups of 7, z=1 gives "1 - 7" and z=5 gives "29 - 30".
					this.appendString(out, "<th class=\"notaggregateable remove_c_ifempty\" st=\"2\" >"+((groupDays*(z-1))+1)+" - "+ ( (groupDays*z) > daysPast ? daysPast : (groupDays*z)) +"</th>");
					}
				this.appendString(out, "<th class=\"notaggregateable\" >" + translateLabel(user, "Current Balance") + "</th>");
				this.appendString(out, "</tr></thead><tbody>");
	
				// Rows follow HashMap iteration order, not customer ID or amount order.
				cached.forEach( (id, agedbucket) -> {
				this.appendString(out, "<tr><td>"+id+"</td>"+
						"<td><a href=\"Cust_Details.jsp?_durl=1&ID="+id+"\" title=\""+
						translateLabel(user, "Details of")+" "+translateLabel(user, user.getCustomerLabel())+" with ID:"+id+
						"\">"+agedbucket.customerName+"</a>"+
						"</td>" );
				// Every bucket was created with maxColumns slots, so each row has as many cells as
				// there are day-range headings.
				for(int s=0;s<maxColumns;s++)this.appendString(out,"<td>"+formatDoubleWithPrefix(agedbucket.amounts[s], user.getCurrencyHtmlEntity())+"</td>");
				this.appendString(out,"<td>"+formatDoubleWithPrefix(agedbucket.balance, user.getCurrencyHtmlEntity())+"</td>");
				this.appendString(out, "</tr>");
				});
				this.appendString(out, "</tbody></table></div>" );
		// Modes 1 to 3 fall through to this break after writing the table.
		case 4:
		case 5:
			break;
		default: {
			// The search form offers the as-at date, days past (default 30), group size (default
			// 7) and a location choice.
			this.writeSearchBox(out, user, scriptName, "autosubmit",
					isNotBlank(getParamString(request, "autosubmit")) ? "1" : "" );
			this.renderDateSelectRequired(out, user,   "CurrentDate", translateLabel(user, "As At"));
			this.renderIntegerInput(out, user, "DaysPast", "30", translateLabel(user, "Days Past Due"));
			this.renderIntegerInput(out, user, "GroupDays", "7", translateLabel(user, "Group Days By"));
			this.renderLocationSelect(out, user);
			this.writeFetchDataForm(out, user, scriptName);
			} break;
		}
		this.renderResponse(request, response, db, user, translateLabel(user, "Unpaid")+"-"+user.getInvoiceLabel()+" "+translateLabel(user, "Aging Summary"), out, rpMode);
	}
	
	@Override
	public String getServletInfo() {
		return "Servlet/Page Sales_InvoiceAgingSummary";
	}
	
}
