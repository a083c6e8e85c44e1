/*
 * Builds a receipts breakdown page in two stages. For rpMode values outside 1 to 5 it writes a
 * filter form and a chart script. For rpMode 1 to 3 it reads the same filters back, runs four
 * grouped sum queries over the receipts and writes one HTML table per grouping. All four queries
 * come from ReportQueries.receiptsQuery with one shared clause map, so every table covers the same
 * date range, locations, date column and user. Each amount cell links to Sales_ReceiptView.jsp
 * with the date range plus that row's own filter, and the drawchart script turns each rendered
 * table into a pie chart.
 */
import java.util.HashMap;
import java.util.Map;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet(name = "Sales_ReceiptViewBreakdown", urlPatterns = {"/Sales_ReceiptViewBreakdown", "/Sales_ReceiptViewBreakdown.jsp"})
public class ReceiptViewBreakdownServlet extends BankedCashServlet {

    //<singlerecord>

    @Override
    public void processRequest(HttpServletRequest request, HttpServletResponse response, MySqlDatabase agent, UserContext user) {

        renderPage(request, response, user, agent);

        hasModuleAccess(request, user, agent, "17", true);
        String sid = getScriptName(request);

        StringBuilder strBuilder = new StringBuilder();
        // rpMode selects the stage: 1 to 3 render the result tables, 4 and 5 render nothing, and
        // every other value renders the filter form.
        int rpMode = getIntParam(request, "rpMode");

        switch (rpMode) {
            case 1:
            case 2:
            case 3: {

                String startDate = getStartDateFilter(request, user);
                String stopDate = getStopDateFilter(request, user);
                String locationId = buildLocationFilter(request, user, agent);
                String dateObject = "DateTime";
                // DateObject is accepted only when it is exactly DateTime or DateTimeWritten;
                // anything else keeps the DateTime default, so the clause map only ever carries
                // one of these two column names.
                if (isNotBlank(getParamString(request, "DateObject"))) {
                    String requestedDateObject = getSanitizedParam(request, "DateObject");
                    if ("DateTime".equals(requestedDateObject) || "DateTimeWritten".equals(requestedDateObject)) {
                        dateObject = requestedDateObject;
                    }
                }

                // UserID is read from the request only when present; an empty string is then
                // dropped by the isNotBlank check below.
                String userId = isNotNullString(getParamString(request, "UserID")) ? getSanitizedParam(request, "UserID") : "";

                // Only non-blank filters enter the map, so an absent location or date leaves that
                // condition out of every query built from it rather than passing an empty value.
                Map<String, String> clauseMap = new HashMap<>();
                if (isNotBlank(locationId)) {
                    clauseMap.put("LocationID", locationId);
                }
                if (isNotBlank(startDate)) {
                    clauseMap.put("startDate", startDate);
                }
                if (isNotBlank(stopDate)) {
                    clauseMap.put("stopDate", stopDate);
                }
                if (isNotBlank(dateObject)) {
                    clauseMap.put("DateObject", dateObject);
                }
                if (isNotBlank(userId)) {
                    clauseMap.put("UserID", userId);
                }
                // Without access id 244 the user's own id overwrites any requested UserID, so such
                // a user sees only receipts under their own id in all four tables.
                if (!user.hasAccessId(244)) {
                    clauseMap.put("UserID", user.getUserId() + "");
                }

                // The link dates pass through convertDateFromZone with the user's time zone
                // offset, while the heading below shows startDate and stopDate as they came in;
                // every row link adds its own filter to this base, and autosubmit=1 is part of
                // each link.
                String encodeSDate = convertDateFromZone(user.timeZoneOffset, startDate, "");
                String endDate = convertDateFromZone(user.timeZoneOffset, stopDate, "");
                String baseRedirectMessage = "Sales_ReceiptView.jsp?autosubmit=1&startDate=" + encodeSDate + "&stopDate=" + endDate;

                appendString(strBuilder, "<h3 >Payment-Receipts between " + startDate + " and " + stopDate + "</h3>");

                //distribution by Payment Type
                String pieChartQuery = "SELECT sum(`Amount`*`ToGCRate`) as `data`,(`PaymentMode`+`BankPType`) as `PType` " + ReportQueries.receiptsQuery(false, user.getSettingTextOrZero("ReceiptRevertionLimit"), false, false, clauseMap) + " group by `PType` ";
                // Payment type is keyed by the sum PaymentMode + BankPType, and each group's
                // amount is the sum of Amount times ToGCRate; for example PaymentMode 1 with
                // BankPType 2 gives PType 3, shown as Bank-Transfer.
                appendString(strBuilder, "<div ><h3 class=\"underline\">Distribution of Payment-Receipts by Payment Types</h3><table class=\" table table-condensed table-striped table-hover\" ><thead><tr><th>Payment Type</th><th>Amount</th></tr></thead><tbody>");
                QueryResult q = agent.query(pieChartQuery);
                while (q.next()) {
                    String ptype = "";
                    // Only PType 0 to 5 have a label; any other sum leaves ptype and the link
                    // empty but still writes a row.
                    switch (q.getInt("PType")) {
                        case 0: {
                            ptype = "Cash";
                            break;
                        }
                        case 1: {
                            ptype = "Bank";
                            break;
                        }
                        case 2: {
                            ptype = "Bank-POS";
                            break;
                        }
                        case 3: {
                            ptype = "Bank-Transfer";
                            break;
                        }
                        case 4: {
                            ptype = "Bank-Deposit";
                            break;
                        }
                        case 5: {
                            ptype = "Bank-Cheque";
                            break;
                        }

                    }
                    String redirectMessage = "";
                    // Each PType is mapped back to the pair of request filters that produce it,
                    // e.g. PType 3 links with PaymentMode=1&BankPType=2, so the detail page
                    // filters on both columns rather than on their sum.
                    switch (q.getInt("PType")) {
                        case 0: {
                            redirectMessage = baseRedirectMessage + "&PaymentMode=0&BankPType=0";
                            break;
                        }
                        case 1: {
                            redirectMessage = baseRedirectMessage + "&PaymentMode=1&BankPType=0";
                            break;
                        }
                        case 2: {
                            redirectMessage = baseRedirectMessage + "&PaymentMode=1&BankPType=1";
                            break;
                        }
                        case 3: {
                            redirectMessage = baseRedirectMessage + "&PaymentMode=1&BankPType=2";
                            break;
                        }
                        case 4: {
                            redirectMessage = baseRedirectMessage + "&PaymentMode=1&BankPType=3";
                            break;
                        }
                        case 5: {
                            redirectMessage = baseRedirectMessage + "&PaymentMode=1&BankPType=4";
                            break;
                        }
                    }
                    appendString(strBuilder, "<tr><td>" + ptype + "</td><td><a href='" + redirectMessage + "' title='View Details'>" + formatAmountPrefix(q.getString("data"), user.getCurrencyHtmlEntity()) + "</a></td></tr>");
                }
                // Each result is closed before q is reassigned to the next query.
                q.close();

                appendString(strBuilder, "</tbody>    </table></div>");

                //distribution by LocationID
                pieChartQuery = "SELECT sum(`Amount`*`ToGCRate`) as `data`,`receipts`.`LocationID` " + ReportQueries.receiptsQuery(false, user.getSettingTextOrZero("ReceiptRevertionLimit"), false, false, clauseMap) + " group by `LocationID` ";

                // This table groups the same filtered receipts by receipts.LocationID;
                // user.getLocationName gives the row label and the link filters on that id.
                appendString(strBuilder, "<div ><h3 class=\"underline\">Distribution of Payment-Receipts by " + user.getOfficeLocationLabel() + "</h3>"
                        + "<table class=\" table table-condensed table-striped table-hover\" >"
                        + "<thead>"
                        + "<tr><th>" + user.getOfficeLocationLabel() + "</th><th>Amount</th></tr>"
                        + "</thead>"
                        + "<tbody>");
                q = agent.query(pieChartQuery);
                while (q.next()) {
                    String redirectMessage = baseRedirectMessage + "&LocationID=" + q.getInt("LocationID");
                    appendString(strBuilder, "<tr><td>" + user.getLocationName(q.getInt("LocationID")) + "</td><td><a href='" + redirectMessage + "' title='View Details'>" + formatAmountPrefix(q.getString("data"), user.getCurrencyHtmlEntity()) + "</a></td></tr>");
                }
                q.close();
                appendString(strBuilder, "</tbody>    </table></div>");

                //distribution by UserID
                pieChartQuery = "SELECT sum(`Amount`*`ToGCRate`) as `data`,`receipts`.`UserID` " + ReportQueries.receiptsQuery(false, user.getSettingTextOrZero("ReceiptRevertionLimit"), false, false, clauseMap) + " group by `UserID` ";

                // This table groups by UserID; for a user without access 244 the clause map
                // already limits it to at most one row.
                appendString(strBuilder, "<div ><h3 class=\"underline\">Distribution of Payment-Receipts by " + user.getUserLabel() + "-Registration</h3>"
                        + "<table class=\" table table-condensed table-striped table-hover\" >"
                        + "<thead>"
                        + "<tr><th>" + user.getUserLabel() + "</th><th>Amount</th></tr>"
                        + "</thead>"
                        + "<tbody>");
                q = agent.query(pieChartQuery);
                while (q.next()) {
                    String redirectMessage = baseRedirectMessage + "&UserID=" + q.getInt("UserID");
                    appendString(strBuilder, "<tr><td>" + user.getStaffTitleByIndex(q.getInt("UserID")) + "</td><td><a href='" + redirectMessage + "' title='View Details'>" + formatAmountPrefix(q.getString("data"), user.getCurrencyHtmlEntity()) + "</a></td></tr>");
                }
                q.close();
                appendString(strBuilder, "</tbody>    </table></div>");

//distribution by Bank Accounts
                pieChartQuery = "SELECT sum(`Amount`*`ToGCRate`) as `data`,`BankAccID` " + ReportQueries.receiptsQuery(false, user.getSettingTextOrZero("ReceiptRevertionLimit"), false, false, clauseMap) + " and `BankAccID`>0"
                        + " group by `BankAccID` ";
                // This is the only query that adds a condition after receiptsQuery's text,
                // appending and BankAccID>0 so receipts without a bank account are left out.
                appendString(strBuilder, "<div ><h3 class=\"underline\">Distribution of Payment-Receipts by Bank-Accounts</h3><table class=\" table table-condensed table-striped table-hover\" ><thead><tr><th>Bank Account</th><th>Amount</th></tr></thead><tbody>");
                q = agent.query(pieChartQuery);
                while (q.next()) {
                    // Each bank account group runs its own lookup in bankacc to build the label
                    // from bank name, account name and number, so this table issues one extra
                    // query per group.
                    QueryResult bankDetails = agent.query("SELECT concat(`BankName`,' - ',`AccName`,' - ',`AccNumber`) as `BankInfo` FROM `bankacc` where `ID`=" + q.getInt("BankAccID"));
                    bankDetails.next();
                    String redirectMessage = baseRedirectMessage + "&BankAccID=" + q.getInt("BankAccID");
                    appendString(strBuilder, "<tr><td>" + bankDetails.getString("BankInfo") + "</td><td><a href='" + redirectMessage + "' title='View Details'>" + formatAmountPrefix(q.getString("data"), user.getCurrencyHtmlEntity()) + "</a></td></tr>");
                    bankDetails.close();
                }
                q.close();
                appendString(strBuilder, "</tbody>    </table></div>");

                break;
            }

            // rpMode 4 and 5 leave strBuilder empty, so renderResponse gets no body content from
            // this servlet.
            case 4:
            case 5: {

                break;
            }

            //data selector
            default: {

                // jsAdd hands writeSearchBox a callback naming pU.ps.<sid>.drawchart, the function
                // defined by the script written at the end of this branch.
                String[] jsAdd = new String[]{"callback", "pU.ps." + sid + ".drawchart"};

                writeSearchBox(strBuilder, user, sid, jsAdd);
                renderBlankDateRange(strBuilder, user);
                renderLocationSelect(strBuilder, user);

                // The radio group posts DateObject with DateTime checked by default, the same two
                // values the result stage accepts.
                String dateApplicabilityOptions = "";
                dateApplicabilityOptions += "<input rbig=\"1\" type=\"radio\" name=\"DateObject\" value=\"DateTime\"  checked    />" + translateLabel(user, "Value") + " " + translateLabel(user, "Date") + "  &nbsp;&nbsp;&nbsp;&nbsp;"
                        + "<input rbig=\"1\" type=\"radio\" name=\"DateObject\" value=\"DateTimeWritten\"  />" + translateLabel(user, "Date") + " " + translateLabel(user, "Written") + " \n";

                writeFormGroupField(strBuilder, user, (translateLabel(user, "Date") + " " + translateLabel(user, "parameter") + " " + translateLabel(user, "to") + " " + translateLabel(user, "use")), dateApplicabilityOptions);
                // The user picker is prefilled with any UserID already present in the request.
                renderPopupPicker(strBuilder, user, "userpicker", "UserID", isNotNullString(getParamString(request, "UserID")) ? getSanitizedParam(request, "UserID") : "", translateLabel(user, user.getUserLabel()) + "-ID");
                writeChartDataTargets(strBuilder, user, sid);
                

                // drawchart sizes charts from the enclosing .mdicell-body, or .content when
                // pU.isbhtml is set, at 96% of its width with a floor of 700 and a fixed height of
                // 500: a 600px container gives 576, which is raised to 700. Each table inside the
                // sid datatarget element gets a numbered div, chart_1, chart_2 and so on, appended
                // to its parent, which drawPieChart fills from that table.
                appendString(strBuilder, 
                        ""
                        + "                       <script>"
                        + "   pU.ps." + sid + ".drawchart=function()\n"
                        + "	{"
                        
                        + "var par=$('#" + sid + "charttarget');\n"
                        + "var ccc='.mdicell-body';"
                        + "if(pU.isbhtml) ccc='.content';"
                        + "var w=filter(par.parents(ccc).eq(0).css('width'))*0.96;"
                        + " if(w<700) w=700;"
                        + "var h=500;"
                         
                        + " var chartc=0;"
                        + "$('table',$('#" + sid + "datatarget')).each(function(){"
                        + "  chartc++;"
                        + "  var tab_=$(this);"
                        
                        + "  var tt='';"
                        
                        + "tab_.parent().append('<div id=\""+sid+"chart_'+chartc+'\"></div>');\n"
                        + "drawPieChart(tab_,'"+sid+"chart_'+chartc,w,h,tt);"
                        
                        + "});\n"
                        + "	}"
                        + "</script>    \n"
                        + "");
        }
    }

        // The title is built from translated labels, and rpMode is passed along so renderResponse
        // knows the current stage.
        renderResponse(request, response, agent, user, (translateLabel(user, "View") + " " + translateLabel(user, "Receipts") + " Breakdown "), strBuilder, rpMode);
    }

//</singlerecord>
    @Override
    public String getServletInfo() {
        return "Servlet/Page Sales_ReceiptViewBreakdown";

    }
}
