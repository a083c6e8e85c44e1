/*
 * Builds an invoice breakdown report for a date range, optionally narrowed by location and user,
 * as HTML tables, or shows the filter form when no report mode is requested. For report modes 1 to
 * 3, one filter map is built from the request and passed to each query builder. Four grouped sums
 * then run in turn: invoice totals by location, by user and by hour of day, then item amounts by
 * category. Location and user rows link their amount to the invoice list with the same dates plus
 * that location or user. The form's inline script draws a pie chart from each table placed in the
 * data target.
 */
import java.util.HashMap;
import java.util.Map;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet(name = "Sales_InvoiceViewBreakdown", urlPatterns = {"/Sales_InvoiceViewBreakdown",
    "/Sales_InvoiceViewBreakdown.jsp"})
public class InvoiceBreakdownServlet extends BankedCashServlet {

    @Override
    public void processRequest(HttpServletRequest request, HttpServletResponse response,
            MySqlDatabase Database, UserContext UserObjects) {

        renderPage(request, response, UserObjects, Database);
        hasModuleAccess(request, UserObjects, Database, "146", true);
        String scriptname = getScriptName(request);
        StringBuilder ReturnString = new StringBuilder();
        // Modes 1, 2 and 3 produce the report tables, 4 and 5 leave the body empty, and any other
        // value renders the filter form whose callback draws the charts.
        int rpMode = getIntParam(request, "rpMode");
        switch (rpMode) {
            case 1:
            case 2:
            case 3: {
                String StartDate = getStartDateFilter(request, UserObjects);
                String StopDate = getStopDateFilter(request, UserObjects);
                String LocationID = buildLocationFilter(request, UserObjects, Database);
                // DateTime is the default date column; the chosen name later gets an underscore
                // suffix to form the hour column, e.g. DateTimeWritten gives
                // HOUR(`invoice`.`DateTimeWritten_`).
                String DateObject = "DateTime";
                if (isNotBlank(getParamString(request, "DateObject"))) {
                    String requestedDateObject = getSanitizedParam(request, "DateObject");
                    // A requested name is kept only if it is made of letters, digits and
                    // underscores, because it is spliced directly into the hour query's column
                    // name; anything else leaves the DateTime default.
                    if (requestedDateObject != null && requestedDateObject.matches("[A-Za-z0-9_]+")) {
                        DateObject = requestedDateObject;
                    }
                }

                String UserID = "";
                if (isNotNullString(getParamString(request, "UserID"))) {
                    UserID = getSanitizedParam(request, "UserID");
                }

                // One filter map serves all four queries, so each table covers the same location,
                // dates, date column and user; request filters are added only when non-blank.
                Map Param = new HashMap();

                if (isNotBlank(LocationID)) {
                    Param.put("LocationID", LocationID);
                }

                if (isNotBlank(StartDate)) {
                    Param.put("startDate", StartDate);
                }

                if (isNotBlank(StopDate)) {
                    Param.put("stopDate", StopDate);
                }
                if (isNotBlank(DateObject)) {
                    Param.put("DateObject", DateObject);
                }

                if (isNotBlank(UserID)) {
                    Param.put("UserID", UserID);
                }
                // Users without access id 244 are limited to their own invoices. This runs after
                // any requested UserID is stored, so it overwrites it: e.g. user 3 asking for
                // UserID 7 still gets user 3's figures.
                if (!UserObjects.hasAccessId(244)) {
                    Param.put("UserID", UserObjects.getUserId() + "");
                }
                // Dates in the drill-down links go through convertDateFromZone with the user's
                // offset, while the heading below shows the filter dates as read.
                String UrlStartDate = convertDateFromZone(UserObjects.timeZoneOffset, StartDate, "");
                String UrlStopDate = convertDateFromZone(UserObjects.timeZoneOffset, StopDate, "");
                String balanceURL = "Sales_InvoiceView.jsp?autosubmit=1&startDate=" + UrlStartDate + "&stopDate=" + UrlStopDate;

                appendString(ReturnString, "<h3 >" + UserObjects.getInvoiceLabel() + " between " + StartDate + " and " + StopDate + "</h3>");

                // Each invoice's Total plus Vat is multiplied by its ToGCRate before summing per
                // location; the rest of the query comes from buildInvoiceSelect with the
                // InvoiceRevertionLimit setting and the shared filter map.
                String qry1 = "SELECT sum((`Total`+`Vat`)*`ToGCRate`) as `data`,`invoice`.`LocationID` " + SqlQueries.buildInvoiceSelect(false, UserObjects.getSettingTextOrZero("InvoiceRevertionLimit"), false, false, Param) + " group by `LocationID` ";
                appendString(ReturnString, "<div ><h3 class=\"underline\">Distribution of " + UserObjects.getInvoiceLabel() + " by " + UserObjects.getOfficeLocationLabel() + "</h3>" + "<table class=\" table table-condensed table-striped table-hover\" >" + "<thead>" + "<tr><th>" + UserObjects.getOfficeLocationLabel() + "</th><th>Amount</th></tr>" + "</thead>" + "<tbody>");

                QueryResult RS = Database.query(qry1);

                String balanceURL1 = "";
                while (RS.next()) {
                    // The link is rebuilt from the base URL on every row so one row's LocationID
                    // is not carried into the next.
                    balanceURL1 = balanceURL + "&LocationID=" + RS.getInt("LocationID");
                    appendString(ReturnString, "<tr><td>" + (UserObjects.getLocationName(RS.getInt("LocationID"))) + "</td><td><a href='" + balanceURL1 + "' title='View Details'>" + formatAmountPrefix(RS.getString("data"), UserObjects.getCurrencyHtmlEntity()) + "</a></td></tr>");

                }
                RS.close();
                appendString(ReturnString, "</tbody>" + "    </table></div>");

                // Same sum as the location table, now grouped per UserID; the row label comes from
                // getStaffNameByIndex with that id.
                qry1 = "SELECT sum((`Total`+`Vat`)*`ToGCRate`) as `data`,`invoice`.`UserID` " + SqlQueries.buildInvoiceSelect(false, UserObjects.getSettingTextOrZero("InvoiceRevertionLimit"), false, false, Param) + " group by `UserID` ";
                appendString(ReturnString, "<div ><h3 class=\"underline\">Distribution of " + UserObjects.getInvoiceLabel() + " by " + UserObjects.getUserLabel() + "-Registration</h3>" + "<table class=\" table table-condensed table-striped table-hover\" >" + "<thead>" + "<tr><th>" + UserObjects.getUserLabel() + "</th><th>Amount</th></tr>" + "</thead>" + "<tbody>");

                RS = Database.query(qry1);

                while (RS.next()) {

                    balanceURL1 = balanceURL + "&UserID=" + RS.getInt("UserID");
                    appendString(ReturnString, "<tr><td>" + (UserObjects.getStaffNameByIndex(RS.getInt("UserID"))) + "</td><td><a href='" + balanceURL1 + "' title='View Details'>" + formatAmountPrefix(RS.getString("data"), UserObjects.getCurrencyHtmlEntity()) + "</a></td></tr>");

                }
                RS.close();
                appendString(ReturnString, "</tbody>" + "    </table></div>");

                // Groups by the hour of the chosen date column as stored; the shift into the
                // user's time zone happens only when each row is displayed.
                qry1 = "SELECT sum((`Total`+`Vat`)*`ToGCRate`) as `data`,HOUR(`invoice`.`" + DateObject + "_`) as `Hour` " + SqlQueries.buildInvoiceSelect(false, UserObjects.getSettingTextOrZero("InvoiceRevertionLimit"), false, false, Param) + " group by `Hour` ";
                appendString(ReturnString, "<div ><h3 class=\"underline\">Distribution of " + UserObjects.getInvoiceLabel() + " by Hour of Transaction</h3>" + "<table class=\" table table-condensed table-striped table-hover\" >" + "<thead>" + "<tr><th>Hour</th><th>Amount</th></tr>" + "</thead>" + "<tbody>");

                RS = Database.query(qry1);

                // Only the text before the first colon is used as the hour shift, so for an offset
                // such as -05:30 only the -05 part counts and the minutes are dropped.
                String[] tzParts = UserObjects.timeZoneOffset.split(":");
                int timezoneoffset = parseIntSafe(tzParts[0]);
                int localHour = 0;
                while (RS.next()) {

                    // shift to the user's time zone and keep the hour within one day
                    localHour = ((RS.getInt("Hour") + timezoneoffset) % 24 + 24) % 24;
                    // Prints a 12-hour label, e.g. stored hour 2 with offset -5 gives ((-3 % 24) +
                    // 24) % 24 = 21, shown as 9PM; 12 prints 12PM, 13 prints 1PM, 11 prints 11AM
                    // and 0 prints 0AM.
                    appendString(ReturnString, "<tr><td>" + (localHour > 11 ? (localHour > 12 ? (localHour % 12) : localHour) + "PM" : localHour + "AM") + "</td><td>" + formatAmountPrefix(RS.getString("data"), UserObjects.getCurrencyHtmlEntity()) + "</td></tr>");

                }
                RS.close();
                appendString(ReturnString, "</tbody>" + "    </table></div>");

                // Category totals sum the AmountGlobal column of the item view built by
                // buildInvoiceItemsViewQuery with the same filter map, rather than the invoice
                // totals used above.
                qry1 = "SELECT sum(`AmountGlobal`) as `data`, `CategoryID` from " + SqlQueries.buildInvoiceItemsViewQuery(Param) + " group by `CategoryID` ";
                appendString(ReturnString, "<div ><h3 class=\"underline\">Distribution of " + UserObjects.getInvoiceLabel() + "-Items by " + UserObjects.getCategoryLabel() + "</h3>" + "<table class=\" table table-condensed table-striped table-hover\" >" + "<thead>" + "<tr><th>" + UserObjects.getCategoryLabel() + "</th><th>Amount</th></tr>" + "</thead>" + "<tbody>");

                RS = Database.query(qry1);

                while (RS.next()) {
                    // Each category row runs its own lookup for the display name, so n categories
                    // cost n extra queries; the name is read from the first matching row.
                    QueryResult tmp = Database.query("SELECT `Name` FROM `categories` where `CategoryID`=" + RS.getInt("CategoryID"));
                    tmp.next();
                    String Name = tmp.getString("Name");
                    tmp.close();
                    appendString(ReturnString, "<tr><td>" + Name + "</td><td>" + formatAmountPrefix(RS.getString("data"), UserObjects.getCurrencyHtmlEntity()) + "</td></tr>");

                }
                RS.close();
                appendString(ReturnString, "</tbody>" + "    </table></div>");
                break;
            }
            case 4:
            case 5:
                break;
            default:
                // Without a report mode the page shows the filter form; its callback is
                // pU.ps.<scriptname>.drawchart, which the script at the end of this branch
                // defines.
                writeSearchBox(ReturnString, UserObjects, scriptname, new String[]{"callback",
                    "pU.ps." + scriptname + ".drawchart"});
                renderLocationSelect(ReturnString, UserObjects);
                renderBlankDateRange(ReturnString, UserObjects);
                // This radio pair supplies the DateObject parameter read in report mode, with
                // DateTime checked by default and DateTimeWritten as the alternative.
                writeFormGroupField(ReturnString, UserObjects, translateLabel(UserObjects, "Date") + " " + translateLabel(UserObjects, "parameter") + " " + translateLabel(UserObjects, "to") + " " + translateLabel(UserObjects, "use"), "<input rbig=\"1\" type=\"radio\" name=\"DateObject\" value=\"DateTime\"  checked    />" + translateLabel(UserObjects, "Value") + " " + translateLabel(UserObjects, "Date") + "  &nbsp;&nbsp;&nbsp;&nbsp;" + "<input rbig=\"1\" type=\"radio\" name=\"DateObject\" value=\"DateTimeWritten\"  />" + translateLabel(UserObjects, "Date") + " " + translateLabel(UserObjects, "Written") + " \n");

                String UserID = "";
                if (isNotNullString(getParamString(request, "UserID"))) {
                    UserID = getSanitizedParam(request, "UserID");
                }

                // The user picker is prefilled with any UserID already on the request.
                renderPopupPicker(ReturnString, UserObjects, "userpicker", "UserID", UserID, translateLabel(UserObjects, UserObjects.getUserLabel()) + "-ID", new String[0]);

                writeFetchDataForm(ReturnString, UserObjects, scriptname);

                // drawchart gives each table in the data target its own numbered div and pie
                // chart, 500 px high and 96% of the enclosing cell or content width with a 700 px
                // floor; e.g. a 600 px container gives 576, which is raised to 700.
                appendString(ReturnString, "                       <script>   pU.ps." + scriptname + ".drawchart=function()\n" + "\t{" + "var par=$('#" + scriptname + "charttarget');\n" + "var ccc='.mdicell-body';" + "if(pU.isbhtml) ccc='.content';" + "var w=filter(par.parents(ccc).eq(0).css('width'))*0.96;" + " if(w<700) w=700;" + "var h=500;" + " var chartc=0;" + "$('table',$('#" + scriptname + "datatarget')).each(function(){" + "  chartc++;" + "  var tab_=$(this);" + "  var tt='';" + "tab_.parent().append('<div id=\"" + scriptname + "chart_'+chartc+'\"></div>');\n" + "drawPieChart(tab_,'" + scriptname + "chart_'+chartc,w,h,tt);" + "});\n" + "\t}" + "</script>    \n");
                break;
        }

        // Both the report and the form go out through renderResponse with rpMode, titled View
        // <invoice label> Breakdown.
        renderResponse(request, response, Database, UserObjects, translateLabel(UserObjects, "View") + " " + translateLabel(UserObjects, UserObjects.getInvoiceLabel()) + " Breakdown ", ReturnString, rpMode);
    }

    @Override
    public String getServletInfo() {
        return "Servlet/Page Sales_InvoiceViewBreakdown";
    }
}
