/*
 * Shows supplier journals either as a listing or as a search form, depending on rpMode. Modes 1 to
 * 3 collect filters from request parameters and build the query with
 * SqlQueries.buildSupplierJournalSelect, adding the page prefix and limit clause. The rows are
 * written as an HTML table in mode 1 or an XML data document in mode 2; mode 3 runs the query and
 * totals but writes no rows. Amounts are summed into CurrencyTotals buckets, either per row
 * currency or converted, and emitted after the rows. Modes 4 and 5 write nothing, any other mode
 * renders the prefilled search form, and renderResponse wraps the result with the page title.
 */
import java.util.HashMap;
import java.util.Map;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet(name="Supp_JournalView", urlPatterns={"/Supp_JournalView","/Supp_JournalView.jsp"})
public class SupplierJournalView extends BaseServlet {

    @Override
    public void processRequest(HttpServletRequest req, HttpServletResponse res,
                               MySqlDatabase MySqlDatabase, UserContext uCtx) {
        final boolean canView = true;
        renderPage(req, res, uCtx, MySqlDatabase);
        hasModuleAccess(req, uCtx, MySqlDatabase, "110",canView);

        // The script name is reused as the action target for the search form and appendReply in
        // the default branch.
        final String uploadActionPage = getScriptName(req);

        final StringBuilder repBuilder = new StringBuilder();
        final int rpMode = getIntParam(req, "rpMode");
        QueryParts parts;

        switch(rpMode) {
            case 1://Html mode
            case 2://Xml mode
            // Mode 3 shares the query and totals loop, but every append below is guarded by mode 1
            // or 2, so it emits nothing.
            case 3:
            {
                final String sDate = getStartDateFilter(req, uCtx);
                final String eDate = getStopDateFilter(req, uCtx);
                final String locationIDs = buildLocationFilter(req, uCtx, MySqlDatabase);

                // TotalOption 1 converts every amount by ToGCRate into one bucket; any other
                // option groups amounts by each row's own currency.
                final int TotalOption = getCurrencyOption(req);
                getCurrencyColumnSql(TotalOption);
                // Each parameter is read only when present; otherwise it becomes an empty string,
                // and the blank checks below then leave it out of the filters.
                final String ID = isNotNullString(getParamString(req, "ID"))
                        ? getSanitizedParam(req, "ID")
                        : "";
                final String SupplierID = isNotNullString(getParamString(req, "SupplierID"))
                        ? getSanitizedParam(req, "SupplierID")
                        : "";
                String Currency = isNotNullString(getParamString(req, "Currency"))
                        ? getSanitizedParam(req, "Currency")
                        : "";
				String Amount = isNotNullString(getParamString(req, "Amount"))
                        ? getSanitizedParam(req, "Amount")
                        : "";
				String Remarks = isNotNullString(getParamString(req, "Remarks"))
                        ? getSanitizedParam(req, "Remarks")
                        : "";
				String Type = isNotNullString(getParamString(req, "Type"))
                        ? getSanitizedParam(req, "Type")
                        : "";
				String Issuedby = isNotNullString(getParamString(req, "Issuedby"))
                        ? getSanitizedParam(req, "Issuedby")
                        : "";
                // Only non-blank values become keys, so an absent field adds nothing. The keys go
                // unchanged to buildSupplierJournalSelect, along with startDate and stopDate.
                final Map<String, String> filters = new HashMap<>();
                if(isNotBlank(ID)){
                    filters.put("ID", ID);
                }
                if(isNotBlank(SupplierID)){
                    filters.put("SupplierID", SupplierID);
                }
                if(isNotBlank(locationIDs)){
                    filters.put("LocationID", locationIDs);
                }
				if(isNotBlank(Amount)){
                    filters.put("Amount", Amount);
                }
				if(isNotBlank(Issuedby)){
                    filters.put("Issuedby", Issuedby);
                }
				if(isNotBlank(Type)){
                    filters.put("Type", Type);
                }
				if(isNotBlank(Remarks)){
                    filters.put("Remarks", Remarks);
                }
                if(isNotBlank(Currency)){
                    filters.put("Currency", Currency + "");
                }

                if(isNotBlank(sDate)){
                    filters.put("startDate", sDate);
                }
                if(isNotBlank(eDate)){
                    filters.put("stopDate", eDate);
                }

                // parts supplies both the select prefix and the limit clause for the requested
                // page.
                parts = createPageInfo(req, uCtx);

                final String journalRevertionLimit = uCtx.getSettingTextOrZero("JournalRevertionLimit");

                final String selectSQL = "SELECT " + parts.getSelectPrefix()
                        + SqlQueries.buildSupplierJournalSelect(
                            journalRevertionLimit, filters);

                // The same limited statement is later passed to the pagination builders.
                final String sqlStmt = selectSQL + " " + parts.limitClause;

                final QueryResult rs = MySqlDatabase.query(sqlStmt);
                int c = 0;
                int odd = 0;
                // Access id 202 gates reverting. The value computed here before the loop feeds the
                // XML CanRevertTransactions flag; inside the loop it is recomputed for each row.
                boolean canRevert = uCtx.hasAccessId(202);
                int btnEditActive = canRevert?1:0;

                if(rpMode == 1)
                {
					// The office column header appears only in multi-office mode, and the row
					// cells below use the same test so the columns stay aligned.
					appendString(repBuilder, "<div  class=\"scrolldiv table-responsive\">"
							 + "<table class=\"advtablesorter table table-condensed table-striped table-hover\" >"
							 + "<thead><tr>"
							 + "<th class=\"notaggregateable\" st=\"1\">" + "ID" + "</th>"
							 + "<th class=\"aggdate\" st=\"4\">" + translateLabel(uCtx, "Date/Time") + "</th>"
							 + "<th st=\"2\">" + translateLabel(uCtx, uCtx.getSupplierLabel()) + "</th>"
							 + "<th class=\"aggdate\" st=\"4\">" + translateLabel(uCtx, "Date") + "</th>"
							 + "<th st=\"1\">" + translateLabel(uCtx, "Type") + "</th>"
							 + "<th class=\"aggregateable\" st=\"2\">" + translateLabel(uCtx, "Amount") + "</th>"
							 + "<th st=\"0\">" + translateLabel(uCtx, "Remarks") + "</th>  "
							 + "<th st=\"5\">" + translateLabel(uCtx, "Issued by") + "</th>  "
							 + "    " +
                                (uCtx.getMultiOfficeLocation() == 1
                                 ? "<th  st=\"1\" >" +  translateLabel(uCtx, uCtx.getOfficeLocationLabel()) + "</th> "
                                 : "") + "</tr>"
							 + "</thead>"
							 + "<tbody>");
				}
				if(rpMode == 2)
				{
					// The XML root opened here is closed after the totals, only in mode 2.
					appendString(repBuilder, "<data>"
							 + buildPaginationXml(uCtx, MySqlDatabase, parts, sqlStmt)
                        +"<SupplierLabel1>" +  translateLabel(uCtx, "Supp") + "</SupplierLabel1>"
                        +"<SupplierLabel>" +  translateLabel(uCtx, "Supplier") + "</SupplierLabel>"
						+"<CanRevertTransactions>"+ btnEditActive + "</CanRevertTransactions>"
						+"<MO>"+ uCtx.getMultiOfficeLocation() + "</MO>");
				}

			// The map is keyed by currency id, or by 0 for every row when amounts are converted.
			Map<Integer, CurrencyTotals> currencyTotals = new HashMap<>();
			while(rs.next()){
                if(odd==1) {
                    odd=0;
                } else {
                    odd=1;
                }
                // c counts only the rows of the current page, because the query carries the limit
                // clause; it feeds SN and the record total.
                c++;

                // Revertable only with the access right, in the user's own location (or for user 1), and when the row is editable
                if(canRevert && (rs.getInt("LocationID") == uCtx.getLocationId() || uCtx.getUserId() == 1) && rs.getInt("Editable") == 1) {
                    btnEditActive = 1;
                } else {
                    btnEditActive = 0;
                }

                // With option 1, ToGCRate 0.5 and Amount 200, the code adds 100 to bucket 0.
                // Otherwise the rate stays 1: two rows in currency 3 with amounts 100 and 50 give
                // bucket 3 a total of 150.
                int currency = 0;
                float rate = 1;
                switch(TotalOption){
					case 1:
						rate = rs.getFloat("ToGCRate");
						break;
                    default:
                        currency = rs.getInt("Currency");
                        break;
                }
                CurrencyTotals currencyTotal = currencyTotals.get(currency);

                if(currencyTotal == null) {
                    currencyTotal = new CurrencyTotals(currency);
                    currencyTotals.put(currency,currencyTotal);
                }

				// Slot 2 of CurrencyTotals holds the amount sum; getTotal(2) reads it back after
				// the loop.
				currencyTotal.add(2, rs.getDouble("Amount")*rate);
				if(rpMode == 1)
				{
				// The print icon opens Supp_JournalPrinter for this ID, and the cancel link to
				// Supp_TransRevert6 is added only when this row's revert flag is set.
				appendString(repBuilder, "<tr>"
						+ "<td>"+ rs.getString("ID")
						+ "              \t <a onclick=\"loadPrintPop('Supp_JournalPrinter.jsp?_durl=1&ID=" + rs.getString("ID") + "',"
                        + "'Print " + uCtx.getFundNoteLabel() + " with ID:" + rs.getString("ID") + "')\""
                        + " title=\"Print " + uCtx.getFundNoteLabel() + " with ID:" + rs.getString("ID") + "\">"
                        + "<i class=\"taskicon fa fa-print\"  /></a>"
                            + (btnEditActive == 1
								?   "                     <a href=\"Supp_TransRevert6.jsp?t=1&ID=" + rs.getString("ID")
								+ "\" title=\"Cancel this " + uCtx.getFundNoteLabel() + "\">"
								+ "                      <i class=\"taskicon red fa fa-times \"  />"
								+ "                     </a>"
								: "")
								+ "</td>"
						+ "\t\t<td>" + convertTimeZone(uCtx.timeZoneOffset, rs.getString("DateTime") + " " +rs.getString("DateTime_"))+ "</td>"
						+ "<td>"
						+ "<a  href=\"Supp_Details.jsp?_durl=1&ID="+ rs.getString("SupplierID")
						+ "\" title=\"Details of "+ uCtx.getSupplierLabel() +" with ID:"+ rs.getString("SupplierID") +"\">"
						+ ""+ rs.getString("SupplierID")+" : "+ rs.getString("SupplierName")
						+ "</a>"
						+ "</td>"
						+ "<td>"+ convertDateToZone(uCtx.timeZoneOffset, rs.getString("Date"), rs.getString("DateTime_"))+ "</td>"
						+ "<td>"+ (rs.getInt("Type")==0?"DEBIT":"CREDIT")+ "</td>"
						+ "\t\t<td>"+ formatDoubleWithPrefix(rs.getDouble("Amount")*rate,uCtx.getCurrencyEntityById(currency))
						+ "</td>"
						+ "<td>"+ rs.getString("Remarks")+ "</td>"
						+ "<td>"+ rs.getString("Issuedby") +" : "+uCtx.getStaffNameByIndex(rs.getInt("Issuedby"))+ "</td>"
						+ (uCtx.getMultiOfficeLocation()==1?
						"<td>"+ rs.getString("LocationID")+" : "+rs.getString("OfficeLocation")+ "</td>"
						: "")
						+ "</tr>");
				}
				if(rpMode == 2)
				{
					// Unlike the HTML row, Type stays the raw number and LocationID is always
					// written, whatever the multi-office mode.
					appendString(repBuilder, "<Result SN=\""+ (c)+ "\" "
						+ "ID=\""+ rs.getString("ID")+ "\" "
						+ "Date=\""+ convertDateToZone(uCtx.timeZoneOffset, rs.getString("Date"), rs.getString("DateTime_")) + "\" "
						+ "DateTime=\""+ convertTimeZone(uCtx.timeZoneOffset, rs.getString("DateTime") + " " +rs.getString("DateTime_"))
						+ "\" "
						+ "SupplierID=\""+ rs.getString("SupplierID")+ "\" "
						+ "SupplierName=\""+ rs.getString("SupplierName")+ "\" "
						+ "Type=\""+ rs.getString("Type")+ "\" "
						+ "CanRevert=\""+ btnEditActive+ "\" "
						+ "Currency=\""+ uCtx.getCurrencyEntityById(currency)+ "\" "
						+ "Amount=\""+ formatNumber(rs.getDouble("Amount")*rate,2)
						+ "\" "
						+ "Remarks=\""+ rs.getString("Remarks")+ "\" "
						+ "Issuedby=\""+ rs.getString("Issuedby") +" : "+uCtx.getStaffNameByIndex(rs.getInt("Issuedby")) + "\" "
						+ "LocationID=\""+ rs.getString("LocationID")+" : "+rs.getString("OfficeLocation")+ "\" "
						+ "/>\t");
				}
			}
			rs.close();
				if(rpMode == 1)
				{
					appendString(repBuilder, "</tbody></table></div>");
					// The navigation and the "Total Records" line come after the table; the count
					// shown is this page's row count c.
					appendString(repBuilder, buildPaginationNav(uCtx, MySqlDatabase, parts,
							sqlStmt));
					appendString(repBuilder, buildTotalsHtml(uCtx, parts,
							translateLabel(uCtx, "Total")+" "+translateLabel(uCtx,"Records"), formatDouble((double) c)));
				}
				if(rpMode == 2)
				{
					// The XML record count has an empty Currency attribute, which sets it apart
					// from the currency totals that follow.
					appendString(repBuilder,
						"<Totals Currency=\"\" Name=\"Total Records\" Value=\""+ formatDouble((double) c)+"\"/>");
				}
				// One totals line is written per bucket. HashMap gives no iteration order, so with
				// several currencies the order of these lines is not fixed.
				currencyTotals.forEach((currency, totals) -> {
					if(rpMode == 1)
					{
						appendString(repBuilder, buildTotalsHtml(uCtx, translateLabel(uCtx, "Total"),
								formatDoubleWithPrefix(totals.getTotal(2), uCtx.getCurrencyEntityById(totals.getCurrencyId()))));
					}
					if(rpMode == 2)
					{
						appendString(repBuilder, "<Totals   "
								+ " Name=\"Total\" "
								+ " Currency=\"" + uCtx.getCurrencyEntityById(totals.getCurrencyId()) + " \""
								+ " Value=\"" + formatNumber(totals.getTotal(2),2)
								+ "\"/> "
							+"\n");
					}

					// Each bucket is reset and then the map is cleared, so nothing is carried past
					// this request.
					totals.reset();
				});
				currencyTotals.clear();
				currencyTotals = null;

				if(rpMode == 2) {
                    appendString(repBuilder, "</data>");
                }

				break;
            }
        // Modes 4 and 5 leave the builder empty before renderResponse.
        case 4:
        case 5:
        	break;
            default:
                // Every form field is prefilled from the matching request parameter, so a search
                // can be refined and resubmitted.
                writeSearchBox(repBuilder, uCtx, uploadActionPage, new String[0]);

                renderBlankDateRange(repBuilder, uCtx);
                appendCurrencyOption(repBuilder, uCtx, isNotNullString(getParamString(req, "Currency"))
                        ? getSanitizedParam(req, "Currency")
                        : "");

                renderLocationSelect(repBuilder, uCtx);

                renderTextInput(repBuilder, uCtx, "ID", isNotNullString(getParamString(req, "ID")) ? getSanitizedParam(req, "ID") : "",
                                 translateLabel(uCtx, "ID"));
                renderPopupPicker(repBuilder, uCtx, "userpicker", "Issuedby", isNotNullString(getParamString(req, "Issuedby")) ? getSanitizedParam(req, "Issuedby") : "",
                                 translateLabel(uCtx, "Issuedby"), new String[0]);
                renderPopupPicker(repBuilder, uCtx, "supplierpicker", "SupplierID", isNotNullString(getParamString(req, "SupplierID")) ? getSanitizedParam(req, "SupplierID") : "",
                                 translateLabel(uCtx, uCtx.getSupplierLabel()), new String[0]);
                renderTextInput(repBuilder, uCtx, "Remarks", isNotNullString(getParamString(req, "Remarks")) ? getSanitizedParam(req, "Remarks") : "",
                                 translateLabel(uCtx, "Remarks"));
                renderTextInput(repBuilder, uCtx, "Amount", isNotNullString(getParamString(req, "Amount")) ? getSanitizedParam(req, "Amount") : "",
                                 translateLabel(uCtx, "Amount"));

				//Type Dropdown
				writeFormGroupField(repBuilder, uCtx, translateLabel(uCtx, "Type"), ""
					+"<select class=\"form-control\" name=\"Type\">"
					+"<option value=\"\">"+ translateLabel(uCtx, "Select") + "</option>"
					+ "<option value=\"0\" " + (isNotNullString(getParamString(req, "Type")) && equalsIgnoreCaseNullable( getSanitizedParam(req, "Type"), "0") ? " selected=\" selected\"": "") + " >" +  translateLabel(uCtx, "DEBIT") + "</option>"
					+ "<option value=\"1\"  " + (isNotNullString(getParamString(req, "Type")) && equalsIgnoreCaseNullable( getSanitizedParam(req, "Type"), "1") ? " selected=\" selected\"": "") + " >" +  translateLabel(uCtx, "CREDIT") + "</option>"
					+"</select>");

                appendReply(repBuilder, uCtx, uploadActionPage);

                break;
        }//End Of  printing to browser

        // The title follows the pattern "View", then the supplier label, then the fund note label
        // with an "s" appended.
        final String pageTitle = translateLabel(uCtx, "View") + " " + uCtx.getSupplierLabel() + " " + uCtx.getFundNoteLabel() + "s";
        renderResponse(req, res, MySqlDatabase, uCtx, pageTitle,
                repBuilder, rpMode);
    }//End of processRequest

    @Override
    public String getServletInfo() {
        return "Servlet/Page Supp_JournalView";
    }
}
