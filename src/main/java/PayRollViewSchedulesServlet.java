/*
 * Serves the payroll schedules page: either a search form, or one row per schedule showing gross
 * pay, deductions, net pay and bank details, as an HTML table or XML. rpMode selects the path in
 * the same way as the scheduled-items page. 1 gives HTML, 2 gives XML, 3 queries but writes
 * nothing for the rows, 4 and 5 write nothing, and other values show the form. Net pay is derived
 * per row as gross pay minus total deductions, and all three are summed over the rows returned.
 * Each HTML row links to the payslip print page by schedule ID.
 */
import java.util.HashMap;
import java.util.Map;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet(name = "Fin_PayRollViewSchedules", urlPatterns = {"/Fin_PayRollViewSchedules", "/Fin_PayRollViewSchedules.jsp"})
public class PayRollViewSchedulesServlet extends BaseServlet {

    @Override
    public void processRequest(HttpServletRequest request, HttpServletResponse response, MySqlDatabase db, UserContext userContext) {
        renderPage(request, response, userContext, db);
        hasModuleAccess(request, userContext, db, "506", true);
        String scriptName = getScriptName(request);
        StringBuilder out = new StringBuilder();
        int rpMode = getIntParam(request, "rpMode");
        switch (rpMode) {
            case 4: {
                break;
            }
            case 5: {
                break;
            }
            default: {
                // The extra search-box pair carries an autosubmit flag: "1" when the request has a
                // non-blank autosubmit parameter, otherwise an empty string.
                writeSearchBox(out, userContext, scriptName, new String[]{"autosubmit", isNotBlank(getParamString(request, "autosubmit")) ? "1" : ""});
                renderLocationSelect(out, userContext);
                renderBlankDateRange(out, userContext);
                // Pre-fills the staff and user pickers from the sanitized request values, so a
                // form shown again keeps what was entered.
                renderPopupPicker(out, userContext, "staffpicker", "StaffID", isNotNullString(getParamString(request, "StaffID")) ? getSanitizedParam(request, "StaffID") : "", translateLabel(userContext, userContext.getStaffLabel()) + "-ID", new String[0]);
                renderPopupPicker(out, userContext, "userpicker", "UserID", isNotNullString(getParamString(request, "UserID")) ? getSanitizedParam(request, "UserID") : "", translateLabel(userContext, "Registered By") + "(" + translateLabel(userContext, userContext.getUserLabel()) + "-ID)", new String[0]);
                writeFetchDataForm(out, userContext, scriptName);
                break;
            }
            case 1:
            case 2:
            case 3: {
                String startDateTime = getStartDateFilter(request, userContext);
                String stopDateTime = getStopDateFilter(request, userContext);
                String locationID = buildLocationFilter(request, userContext, db);
                String UserID = null;
                String StaffID = null;
                // A missing parameter becomes an empty string, and the isNotBlank checks below
                // then leave it out of the filter map.
                UserID = isNotNullString(getParamString(request, "UserID")) ? getSanitizedParam(request, "UserID") : ""; 
                StaffID = isNotNullString(getParamString(request, "StaffID")) ? getSanitizedParam(request, "StaffID") : "";

                // Only location, user, staff and the date range can filter schedules; there is no
                // status, item or remark filter as on the scheduled-items page. orderby is always
                // "1".
                Map<String, String> parameters = new HashMap<>();
                if (isNotBlank(locationID)) parameters.put("LocationID", locationID);
                if (isNotBlank(UserID)) parameters.put("UserID", UserID);
                if (isNotBlank(StaffID)) parameters.put("StaffID", StaffID);
                if (isNotBlank(startDateTime)) parameters.put("startDate", startDateTime);
                if (isNotBlank(stopDateTime)) parameters.put("stopDate", stopDateTime);
                parameters.put("orderby", "1");
                
                QueryParts pageInfo = this.createPageInfo(request, userContext);
                // The builder returns the query without SELECT, so the paging prefix and limit
                // clause are wrapped around it on the next line. That same sql string feeds both
                // pagination helpers.
                String sqlBody = SqlQueries.buildPayrollScheduleQuery(parameters);
                String sql = "SELECT "+pageInfo.getSelectPrefix()+sqlBody+ " "+ pageInfo.limitClause;
                QueryResult rs = db.executeQuery(sql);
                

                int rowCount = 0;
                int i = 0;
                
                if (rpMode == 1) {
                    // The header has 9 columns, matching the 9 cells each row writes. Gross Pay,
                    // Deductions and NetPay are the columns marked aggregateable.
                    appendString(out, "<div  class=\"scrolldiv table-responsive\"><table class=\"advtablesorter table table-condensed table-striped table-hover\" >"
                            + "<thead><tr><th class=\"notaggregateable\" st=\"1\">ID</th><th class=\"aggdate\" st=\"4\">" + translateLabel(userContext, "Date") + "</th>"
                            + "<th st=\"0\">" + translateLabel(userContext, userContext.getStaffLabel()) + "</th> "
                            + "<th class=\"aggregateable\" st=\"2\">" + translateLabel(userContext, "Gross Pay") + "</th>"
                            + "<th class=\"aggregateable\" st=\"2\">" + translateLabel(userContext, "Deductions") + "</th>"
                            + "<th class=\"aggregateable\" st=\"2\">" + translateLabel(userContext, "NetPay") + "</th>"
                            + "<th st=\"0\">" + translateLabel(userContext, "Bank Name") + "</th>"
                            + "<th st=\"0\">" + translateLabel(userContext, "Bank Account") + "</th>"
                            + "<th st=\"0\">" + translateLabel(userContext, "Sort Code") + "</th>"
                            + "</tr>"
                            + "</thead>"
                            + "<tbody>");
                } else if (rpMode == 2) {
                    appendString(out, "<data>" + buildPaginationXml(userContext, db, pageInfo, sql));
                }
                // The three sums cover only the rows of the current page, because the query
                // carries the limit clause.
                double GrossPay = 0;
                double TotalDeductions = 0;
                double NetPay = 0;
                while (rs.next()) {
                    if (i == 1) {
                        i = 0;
                    } else {
                        i = 1;
                    }
                    rowCount++;
                    GrossPay = GrossPay + rs.getDouble("GrossPay");
                    TotalDeductions = TotalDeductions + rs.getDouble("TotalDeductions");
                    // Net pay is not read from a column; it is computed as GrossPay −
                    // TotalDeductions for each row. For example, 1200.00 gross and 150.50
                    // deductions add 1049.50. The net sum therefore equals the gross sum minus the
                    // deduction sum, apart from floating-point rounding.
                    NetPay = NetPay + (rs.getDouble("GrossPay") - rs.getDouble("TotalDeductions"));
                    if (rpMode == 1) {//HTML
                        // Every row gets the payslip link. No access id is checked per row, unlike
                        // the edit links on the scheduled-items page.
                        appendString(out, "<tr>       <td>                    " + rs.getString("ID")
                                + "\t                <a  href=\"Fin_PayRollPrintSlip.jsp?_durl=1&ID=" + rs.getString("ID") + "\" title=\"View/Print PaySlip ID:" + rs.getString("ID") + "" + "\">"
                                + "<i class=\"taskicon fa fa-info-circle\"/></a>"
                                + "</td><td>" + convertDateTimeZone(userContext.timeZoneOffset, rs.getString("DateTime") + " " + rs.getString("DateTime_")) + "</td>\t\t\n"
                                + "<td>" + escapeMarkup(rs.getString("StaffID")) + " : " + escapeMarkup(rs.getString("FullName")) + "</td>                "
                                + "<td>" + formatDoubleWithPrefix(rs.getDouble("GrossPay"), userContext.getCurrencyHtmlEntity()) + "</td>"
                                + "<td>" + formatDoubleWithPrefix(rs.getDouble("TotalDeductions"), userContext.getCurrencyHtmlEntity()) + "</td>"
                                + "<td>" + formatDoubleWithPrefix(rs.getDouble("GrossPay") - rs.getDouble("TotalDeductions"), userContext.getCurrencyHtmlEntity()) + "</td>"
                                + "<td>" + escapeMarkup(rs.getString("BankName")) + "</td>"
                                + "<td>" + escapeMarkup(rs.getString("BankAccount")) + "</td>"
                                + "<td>" + escapeMarkup(rs.getString("SortCode")) + "</td>"
                                + "</tr>");
                    }// end if HTML
                    else if (rpMode == 2) {//XML
                        // Writes one Result element per row, with SN counting from 1. Money fields
                        // are the currency entity followed by two decimals. UserID appears here
                        // even though the HTML table has no column for it.
                        appendString(out, "<Result SN=\"" + rowCount + "\" " + "ID=\"" + rs.getString("ID") + "\" "
                                + "DateTime=\"" + convertDateTimeZone(userContext.timeZoneOffset, rs.getString("DateTime") + " " + rs.getString("DateTime_")) + "\" "
                                + "GrossPay=\"" + userContext.getCurrencyHtmlEntity() + " " + formatNumber(rs.getDouble("GrossPay"), 2) + "\" "
                                + "TotalDeductions=\"" + userContext.getCurrencyHtmlEntity() + " " + formatNumber(rs.getDouble("TotalDeductions"), 2) + "\" "
                                + "NetPay=\"" + userContext.getCurrencyHtmlEntity() + " " + formatNumber(rs.getDouble("GrossPay") - rs.getDouble("TotalDeductions"), 2) + "\" "
                                + "StaffID=\"" + escapeMarkup(rs.getString("StaffID")) + "\" "
                                + "FullName=\"" + escapeMarkup(rs.getString("FullName")) + "\" "
                                + "UserID=\"" + escapeMarkup(rs.getString("UserID")) + "\" "
                                + "BankName=\"" + escapeMarkup(rs.getString("BankName")) + "\" "
                                + "BankAccount=\"" + escapeMarkup(rs.getString("BankAccount")) + "\" "
                                + "SortCode=\"" + escapeMarkup(rs.getString("SortCode")) + "\" "
                                + "/>\t");
                    }//end if XML
                }
                // Closed after the loop. Mode 3 reaches this point having written nothing for the
                // rows.
                rs.close();
                if (rpMode == 1) {//HTML
                    appendString(out, "</tbody></table></div>");
                    appendString(out, buildPaginationNav(userContext, db, pageInfo, sql));
                    // The record count is the number of rows on this page. The three money totals
                    // that follow use the same currency prefix as the row cells.
                    appendString(out, buildTotalsHtml(userContext, pageInfo, translateLabel(userContext, "Total") + " " + translateLabel(userContext, "Records"), formatDouble(rowCount)));
                    appendString(out, buildTotalsHtml(userContext, translateLabel(userContext, "Sum Gross Pay"), formatDoubleWithPrefix(GrossPay, userContext.getCurrencyHtmlEntity())));
                    appendString(out, buildTotalsHtml(userContext, translateLabel(userContext, "Sum Deductions"), formatDoubleWithPrefix(TotalDeductions, userContext.getCurrencyHtmlEntity())));
                    appendString(out, buildTotalsHtml(userContext, translateLabel(userContext, "Sum NetPay"), formatDoubleWithPrefix(NetPay, userContext.getCurrencyHtmlEntity())));
                } else if (rpMode == 2) {//XML
                    // The count total has an empty Currency attribute, while the three sums carry
                    // the user's currency entity and two decimals.
                    appendString(out, "<Totals Currency=\"\" Name=\"Total Records\" Value=\"" + formatDouble(rowCount) + "\"/>");
                    appendString(out, "<Totals Currency=\"" + userContext.getCurrencyHtmlEntity() + "\" Name=\"Sum Gross Pay\" Value=\"" + formatNumber(GrossPay, 2) + "\"/>");
                    appendString(out, "<Totals Currency=\"" + userContext.getCurrencyHtmlEntity() + "\" Name=\"Sum Deductions\" Value=\"" + formatNumber(TotalDeductions, 2) + "\"/>");
                    appendString(out, "<Totals Currency=\"" + userContext.getCurrencyHtmlEntity() + "\" Name=\"Sum NetPay\" Value=\"" + formatNumber(NetPay, 2) + "\"/>");
                    appendString(out, "</data>");
                }//end if XML
                break;
            }
        }
        // Called on every path, with whatever out holds, so modes 4 and 5 send an empty body to
        // the page wrapper.
        renderResponse(request, response, db, userContext, translateLabel(userContext, "View Payroll Schedules"), out, rpMode);
    }

    // Same as the scheduled-items page's copy: it entity-encodes &, <, >, " and ', and returns
    // null for a null input, which concatenation prints as "null".
    private static String escapeMarkup(String value) {
        if (value == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(value.length());
        for (int k = 0; k < value.length(); k++) {
            char c = value.charAt(k);
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&#39;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    @Override
    public String getServletInfo() {
        return "Servlet/Page Fin_PayRollViewSchedules";
    }
}
