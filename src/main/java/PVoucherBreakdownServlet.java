/*
 * Builds a payment-voucher breakdown report whose content depends on rpMode. For modes 1 to 3 it
 * reads the date, location, date-column and user filters from the request and collects them into
 * one map. It then runs four grouped sum queries, each framed by SqlQueries.buildPVoucherQuery.
 * Each query becomes an HTML table whose amounts link to the voucher list narrowed to that group.
 * Modes 4 and 5 add nothing, and any other mode writes the filter form plus a pie-chart script;
 * every mode ends in renderResponse with the same builder.
 */
import java.util.HashMap;
import java.util.Map;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet(name = "PVoucher_ViewBreakdown", urlPatterns = {"/PVoucher_ViewBreakdown", "/PVoucher_ViewBreakdown.jsp"})
public class PVoucherBreakdownServlet extends BankedCashServlet {

    @Override
    public void processRequest(HttpServletRequest rqst, HttpServletResponse resp, MySqlDatabase dbconn, UserContext uc) {
        renderPage(rqst, resp, uc, dbconn);
        hasModuleAccess(rqst, uc, dbconn, "158", true);

        String scriptname = getScriptName(rqst);
        StringBuilder builder = new StringBuilder();

        // rpMode picks the branch, and any value outside 1 to 5 reaches the default branch, which
        // draws the filter form rather than data.
        int rpMode = getIntParam(rqst, "rpMode");
        String locationID = "";
        String sStartDate;
        String sStopDate;
        switch (rpMode) {
            // report modes that render the breakdown tables
            case 1:
            case 2:
            case 3:
                sStartDate = getStartDateFilter(rqst, uc);
                sStopDate = getStopDateFilter(rqst, uc);
                locationID = buildLocationFilter(rqst, uc, dbconn);
                // The date column defaults to DateTime and changes only when the request names
                // exactly Date or DateRegistered, so a value such as DateObject=Foo is dropped and
                // DateTime stays.
                String dateObject = "DateTime";
                if (isNotBlank(getParamString(rqst, "DateObject"))) {
                    String requestedDateObject = getSanitizedParam(rqst, "DateObject");
                    if ("Date".equals(requestedDateObject) || "DateRegistered".equals(requestedDateObject)) {
                        dateObject = requestedDateObject;
                    }
                }                
                String sUserID = "";
                // UserID is kept only when the request holds a non-null string for it; otherwise
                // the blank value adds no user filter below.
                if (isNotNullString(getParamString(rqst, "UserID"))) {
                    sUserID = getSanitizedParam(rqst, "UserID");
                }
                String sSql;
                // Only non-blank filters become keys, so a missing filter simply widens the query.
                // DateObject is never blank here, so that key is always present. The same map
                // feeds all four queries, so every table covers the same vouchers.
                Map whereParams = new HashMap();
                if (isNotBlank(locationID)) {
                    whereParams.put("LocationID", locationID);
                }
                if (isNotBlank(sStartDate)) {
                    whereParams.put("startDate", sStartDate);
                }
                if (isNotBlank(sStopDate)) {
                    whereParams.put("stopDate", sStopDate);
                }
                if (isNotBlank(dateObject)) {
                    whereParams.put("DateObject", dateObject);
                }
                if (isNotBlank(sUserID)) {
                    whereParams.put("UserID", sUserID);
                }
                // The link dates are converted using the user's time zone offset, while the
                // heading below shows the unconverted sStartDate and sStopDate.
                String tmpStartDate = convertDateFromZone(uc.timeZoneOffset, sStartDate, "");
                String tmpStopDate = convertDateFromZone(uc.timeZoneOffset, sStopDate, "");
                // Base link to the voucher list with autosubmit; each table row appends its own
                // group key, for example &Mode=2 for the cheque row.
                String viewPVUrl = "PVoucher_View.jsp?autosubmit=1&startDate=" + tmpStartDate + "&stopDate=" + tmpStopDate;
                appendString(builder, "<h3 >Payment Vouchers between " + sStartDate + " and " + sStopDate + "</h3>");
                // Each voucher's Amount is multiplied by its ToGCRate before summing, then grouped
                // by payment mode. buildPVoucherQuery supplies the rest of the statement from the
                // ExpenseEditLimit setting and the shared filter map.
                sSql = "SELECT sum(`Amount`*`ToGCRate`) as `data`,`Mode` " + SqlQueries.buildPVoucherQuery(false, uc.getSettingText("ExpenseEditLimit"), whereParams) + " group by `Mode` ";
                appendString(builder, "<div ><h3 class=\"underline\">Distribution of Payment Vouchers by Payment Mode</h3><table class=\" table table-condensed table-striped table-hover\" >"
                        + "<thead><tr><th>Payment Mode</th><th>Amount</th></tr></thead><tbody>");

                QueryResult rSet = dbconn.executeQuery(sSql);
                while (rSet.next()) {
                    String sMod = "";
                    // Only modes 0, 1 and 2 have labels; any other mode value leaves the name cell
                    // empty, though its link still carries the numeric mode.
                    switch (rSet.getInt("Mode")) {
                        case 0:
                            sMod = "Cash";
                            break;
                        case 1:
                            sMod = "Bank Transfer";
                            break;
                        case 2:
                            sMod = "Cheque";
                            break;
                    }
                    String ledgerLink = viewPVUrl + "&Mode=" + rSet.getInt("Mode");
                    appendString(builder, "<tr><td>" + sMod + "</td><td><a href='" + ledgerLink + "' title='View Details'>" + formatAmountPrefix(rSet.getString("data"), uc.getCurrencyHtmlEntity()) + "</a></td></tr>");
                }
                rSet.close();
                appendString(builder, "</tbody>    </table></div>");

                // Same filters and sum, grouped by location; the row name comes from
                // uc.getLocationName for each LocationID.
                sSql = "SELECT sum(`Amount`*`ToGCRate`) as `data`,`pvoucher`.`LocationID` " + SqlQueries.buildPVoucherQuery(false, uc.getSettingText("ExpenseEditLimit"), whereParams) + " group by `LocationID` ";

                appendString(builder, "<div ><h3 class=\"underline\">Distribution of Payment-Voucher by " + uc.getOfficeLocationLabel() + "</h3>"
                        + "<table class=\" table table-condensed table-striped table-hover\" >"
                        + "<thead>"
                        + "<tr><th>" + uc.getOfficeLocationLabel() + "</th><th>Amount</th></tr>"
                        + "</thead>"
                        + "<tbody>");
                rSet = dbconn.executeQuery(sSql);
                while (rSet.next()) {
                    String ledgerLink = viewPVUrl + "&LocationID=" + rSet.getInt("LocationID");
                    appendString(builder, "<tr><td>" + uc.getLocationName(rSet.getInt("LocationID")) + "</td><td><a href='" + ledgerLink + "' title='View Details'>" + formatAmountPrefix(rSet.getString("data"), uc.getCurrencyHtmlEntity()) + "</a></td></tr>");
                }
                rSet.close();
                appendString(builder, "</tbody>    </table></div>");

                // Same filters and sum, grouped by the user who registered the voucher, named
                // through uc.getStaffNameByIndex.
                sSql = "SELECT sum(`Amount`*`ToGCRate`) as `data`,`pvoucher`.`UserID` " + SqlQueries.buildPVoucherQuery(false, uc.getSettingText("ExpenseEditLimit"), whereParams) + " group by `UserID` ";
                appendString(builder, "<div ><h3 class=\"underline\">Distribution of Payment-Vouchers by " + uc.getUserLabel() + "-Registration</h3>"
                        + "<table class=\" table table-condensed table-striped table-hover\" >"
                        + "<thead>"
                        + "<tr><th>" + uc.getUserLabel() + "</th><th>Amount</th></tr>"
                        + "</thead>"
                        + "<tbody>"
                );
                rSet = dbconn.executeQuery(sSql);
                while (rSet.next()) {
                    String ledgerLink = viewPVUrl + "&UserID=" + rSet.getInt("UserID");
                    appendString(builder, "<tr><td>" + uc.getStaffNameByIndex(rSet.getInt("UserID")) + "</td><td><a href='" + ledgerLink + "' title='View Details'>" + formatAmountPrefix(rSet.getString("data"), uc.getCurrencyHtmlEntity()) + "</a></td></tr>");
                }
                rSet.close();
                appendString(builder, "</tbody>    </table></div>");

                // Same filters and sum, grouped by category; category names are not part of this
                // result and are looked up row by row below.
                sSql = "SELECT sum(`Amount`*`ToGCRate`) as `data`,`pvoucher`.`CategoryID` " + SqlQueries.buildPVoucherQuery(false, uc.getSettingText("ExpenseEditLimit"), whereParams) + " group by `CategoryID` ";
                appendString(builder, "<div ><h3 class=\"underline\">Distribution of Payment-Vouchers by Fund-Category</h3>"
                        + "<table class=\" table table-condensed table-striped table-hover\" >"
                        + "<thead>"
                        + "<tr><th>Fund-Category</th><th>Amount</th></tr>"
                        + "</thead>"
                        + "<tbody>"
                );
                rSet = dbconn.executeQuery(sSql);
                while (rSet.next()) {
                    // One extra query per category row fetches its Name from expense_category, and
                    // the first row's Name becomes the cell label.
                    QueryResult rRate = dbconn.executeQuery("SELECT `Name` FROM `expense_category` where `ID`=" + rSet.getInt("CategoryID"));
                    rRate.next();
                    String sCat = rRate.getString("Name");
                    rRate.close();
                    String ledgerLink = viewPVUrl + "&CategoryID=" + rSet.getInt("CategoryID");
                    appendString(builder, "<tr><td>" + sCat + "</td><td><a href='" + ledgerLink + "' title='View Details'>" + formatAmountPrefix(rSet.getString("data"), uc.getCurrencyHtmlEntity()) + "</a></td></tr>");
                }
                rSet.close();
                appendString(builder, "</tbody>    </table></div>");
                break;
            // report modes with no output here
            case 4:
            case 5:

                break;
            default:
                // The search box's callback names pU.ps.<scriptname>.drawchart, which the script
                // written at the end of this branch defines under that exact name. Renaming one
                // without the other breaks chart drawing.
                writeSearchBox(builder, uc, scriptname, new String[]{"callback", "pU.ps." + scriptname + ".drawchart"});
                renderLocationSelect(builder, uc);
                //Reset Start and Stop-date
                renderBlankDateRange(builder, uc);
                // The radio values Date (checked by default) and DateRegistered are the only two
                // that the report branch accepts for DateObject.
                String pmtrKeyMsg = translateLabel(uc, "Date") + " " + translateLabel(uc, "parameter") + " " + translateLabel(uc, "to") + " " + translateLabel(uc, "use");
                String pamtrKeyVal = ""
                        + "<input rbig=\"1\" type=\"radio\" name=\"DateObject\" value=\"Date\"  checked    />" + translateLabel(uc, "Value") + " " + translateLabel(uc, "Date") + "  &nbsp;&nbsp;&nbsp;&nbsp;"
                        + "<input rbig=\"1\" type=\"radio\" name=\"DateObject\" value=\"DateRegistered\"  />" + translateLabel(uc, "Date") + " " + translateLabel(uc, "Written") + " \n";
                writeFormGroupField(builder, uc, pmtrKeyMsg, pamtrKeyVal);

                // The user picker is pre-filled with the UserID already in the request, so a
                // refreshed form keeps the chosen user.
                renderPopupPicker(builder, uc, "userpicker", "UserID",
                        (isNotNullString(getParamString(rqst, "UserID")) ? getSanitizedParam(rqst, "UserID") : ""),
                        ((translateLabel(uc, uc.getUserLabel()) + "-ID")), new String[]{});

                writeFetchDataForm(builder, uc, scriptname);

                // The chart width is 96% of the enclosing panel, which is .mdicell-body or
                // .content when pU.isbhtml is set, with a floor of 700 and a fixed height of 500.
                // For example, a 1000px panel gives 960, while a 600px panel gives 576, which is
                // raised to 700. Each table in the data target gets its own numbered chart div and
                // pie chart.
                appendString(builder, "                       <script>   pU.ps." + scriptname + ".drawchart=function()\n"
                        + "\t{"
                        + "var par=$('#" + scriptname + "charttarget');\n"
                        + "var ccc='.mdicell-body';"
                        + "if(pU.isbhtml) ccc='.content';"
                        + "var w=filter(par.parents(ccc).eq(0).css('width'))*0.96;"
                        + " if(w<700) w=700;"
                        + "var h=500;"
                        + " var chartc=0;"
                        + "$('table',$('#" + scriptname + "datatarget')).each(function(){"
                        + "  chartc++;"
                        + "  var tab_=$(this);"
                        + "  var tt='';"
                        + "tab_.parent().append('<div id=\"" + scriptname + "chart_'+chartc+'\"></div>');\n"
                        + "drawPieChart(tab_,'" + scriptname + "chart_'+chartc,w,h,tt);"
                        + "});\n"
                        + "\t}"
                        + "</script>    \n");
                break;
        }
        renderResponse(rqst, resp, dbconn, uc, translateLabel(uc, "View") + " " + translateLabel(uc, "Payment Vouchers") + " Breakdown ", builder, rpMode);
    }

    @Override
    public String getServletInfo() {
        return "Servlet/Page PVoucher_ViewBreakdown";
    }

}
