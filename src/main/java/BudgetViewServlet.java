/*
 * Serves a budget listing page whose output depends on the integer rpMode parameter. Modes 1 to 3
 * run one filtered, paged query over company budgets. Mode 1 turns the rows into an HTML table
 * with pagination and a record total, mode 2 turns them into an XML data document, and mode 3 runs
 * the query but appends nothing. Modes 4 and 5 append nothing, and any other value renders a
 * search form of location, date range and description. Each branch only appends to the buffer,
 * which renderResponse then writes together with the title and rpMode.
 */
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet(name = "Fin_BudgetView", urlPatterns = {"/Fin_BudgetView", "/Fin_BudgetView.jsp"})
public class BudgetViewServlet extends BaseServlet {
    @Override
    public void processRequest(HttpServletRequest request, HttpServletResponse response, MySqlDatabase db, UserContext user) {
        renderPage(request, response, user, db);
        // Checks access for modules 62 and 63 before any query or form is built.
        hasAnyModuleAccess(request, user, db, "62,63", true);
        String scriptName = getScriptName(request);
        StringBuilder buffer = new StringBuilder();
        // Any value other than 1 to 5, including 0, falls through to the search form in the
        // default branch.
        int rpMode = getIntParam(request, "rpMode");
        switch (rpMode) {
            case 4:
            case 5:
                break;
            case 1:
            case 2:
            case 3:
                String dateAFormated = getStartDateFilter(request, user);
                String dateBFormated = getStopDateFilter(request, user);
                String descriptionFilter = "";
                // The description filter stays empty unless the raw parameter is present, and only
                // then is the sanitized value read.
                if (isNotNullString(getParamString(request, "Description")))
                    descriptionFilter = getSanitizedParam(request, "Description");
                // Location filter for module 63; when it comes back blank, no location clause is
                // added below.
                String officeLocation = buildLocationFilter(request, user, db, "63");

                // pageInfo supplies both the select prefix and the limit clause, and is passed
                // again with the same sql to the pagination helpers so they describe the page that
                // was queried.
                QueryParts pageInfo = createPageInfo(request, user);
                String sql = "SELECT " + pageInfo.getSelectPrefix() + SqlQueries.buildCompanyBudgetSelect();
                // A budget must both start on or after the start filter and stop on or before the
                // stop filter, so one that overlaps the window but runs past either bound is left
                // out.
                sql += " and  ( `StartDate` >='" + dateAFormated + "' and `StopDate` <='" + dateBFormated + "' )";
                if (isNotBlank(descriptionFilter)) sql += " and  `Description` LIKE '%" + descriptionFilter + "%'";
                // Rows with LocationID 0 are always kept alongside the chosen location.
                if (isNotBlank(officeLocation)) sql += " and  `LocationID` in (0,'" + officeLocation + "')";
                // Newest IDs come first, and the limit is applied after ordering, so the first
                // page holds the highest IDs.
                sql += " order by `ID` DESC";
                sql += " " + pageInfo.limitClause;
                QueryResult rst = db.executeQuery(sql);
                int counter = 0;
                int rowIndex = 0;
                if (rpMode == 1) {
                    // Type and location columns appear only when multi-office location is 1, and
                    // this header must stay in step with the cells each row emits below.
                    appendString(buffer, "<div  class=\"scrolldiv table-responsive\"><table class=\"advtablesorter table table-condensed table-striped table-hover\" >" +
                            "<thead><tr><th st=\"1\">ID</th>" +
                            (user.getMultiOfficeLocation() == 1 ? "<th st=\"0\">" + translateLabel(user, "Type") + "</th>" : "") +
                            "<th st=\"0\">" + translateLabel(user, "Description") + "</th>" +
                            (user.getMultiOfficeLocation() == 1 ? "<th st=\"0\">" + translateLabel(user, user.getOfficeLocationLabel()) + "</th>" : "") +
                            "<th st=\"3\">" + translateLabel(user, "Start Date") + "</th>" +
                            "<th st=\"3\">" + translateLabel(user, "Stop Date") + "</th>" +
                            "<th st=\"2\">" + translateLabel(user, "Target Sales") + "</th>" +
                            "<th st=\"2\">" + translateLabel(user, "Target Payment-Receipts") + "</th>" +
                            "<th st=\"2\">" + translateLabel(user, "Target Payment-Vouchers") + "</th>" +
                            "<th st=\"2\">" + translateLabel(user, "Target Expense") + "</th>" +
                            "</tr></thead>" +
                            "<tbody>");
                }
                if (rpMode == 2) {
                    // Opens the data root, which is closed only after the totals, then adds
                    // pagination XML built from the same sql plus the multi-office flag as MO.
                    appendString(buffer, "<data>" + buildPaginationXml(user, db, pageInfo, sql) + "<MO>" + user.getMultiOfficeLocation() + "</MO>");
                }
                rowIndex = 0;
                // Evaluated once, the edit access flag controls the pencil link in every HTML row
                // and the CanEdit attribute in every XML row.
                boolean filter2 = user.hasAnyAccess("60,61");
                while (rst.next()) {
                    // The counter counts rows on this page only, because the query is limited, and
                    // it serves as the serial number and the total.
                    counter++;
                    if (rpMode == 1) {
                        // ID cell carries a printer link and, with edit access, an edit link, both
                        // keyed by the row ID.
                        appendString(buffer, "<tr><td>" + rst.getString("ID") + "" +
                                "             \t <a  href=\"Fin_BudgetPrinter.jsp?_durl=1&ID=" + rst.getString("ID") + "\" title=\"" + rst.getString("Description") + "\">" +
                                "<i class=\"taskicon fa fa-info-circle\"/></a>" + (filter2 ?
                                "               \t <a  href=\"Fin_BudgetEdit.jsp?_durl=1&ID=" + rst.getString("ID") + "\" title=\"" + translateLabel(user, "Edit") + " " + translateLabel(user, "Budget") + " ID:" + rst.getString("ID") + "\" >" +
                                        "<i class=\"taskicon fa fa-pencil\"/></a>" : "") +
                                "</td>" + (user.getMultiOfficeLocation() == 1 ?
                                "                   <td>\n" + (rst.getInt("Type") == 0 ? translateLabel(user, "Global") : translateLabel(user, user.getOfficeLocationLabel()) + " " + translateLabel(user, "Specific")) + "</td>" : "") +
                                "<td>" + rst.getString("Description") + "</td>" +
                                (user.getMultiOfficeLocation() == 1 ? "<td>" + rst.getString("Location") + "</td>" : "") +
                                "<td>" + formatDateWithFallback(user.timeZoneOffset, rst.getString("StartDate"), "") + "</td>\t\n" +
                                "<td>" + formatDateWithFallback(user.timeZoneOffset, rst.getString("StopDate"), "") + "</td>\t\t\n" +
                                "<td class=\"green\" >" + formatDoubleWithPrefix(rst.getDouble("TargetSales"), user.getCurrencyEntityById(rst.getInt("Currency"))) + "</td>" +
                                "<td class=\"green\" >" + formatDoubleWithPrefix(rst.getDouble("TargetIncome"), user.getCurrencyEntityById(rst.getInt("Currency"))) + "</td>" +
                                "<td class=\"red\" >" + formatDoubleWithPrefix(rst.getDouble("TargetPVoucher"), user.getCurrencyEntityById(rst.getInt("Currency"))) + "</td>" +
                                "<td class=\"red\" >" + formatDoubleWithPrefix(rst.getDouble("TargetExpense"), user.getCurrencyEntityById(rst.getInt("Currency"))) + "</td>" +
                                "\t\t</tr>");
                    }
                    if (rpMode == 2) {
                        // SN is the 1-based position on this page, so the third row gets SN="3".
                        appendString(buffer, "<Result SN=\"" + counter + "\" " +
                                "    \t\t\tID=\"" + rst.getString("ID") + "\" " +
                                "Description=\"" + rst.getString("Description") + "\" " +
                                "StartDate=\"" + formatDateWithFallback(user.timeZoneOffset, rst.getString("StartDate"), "") + "\" " +
                                "StopDate=\"" + formatDateWithFallback(user.timeZoneOffset, rst.getString("StopDate"), "") + "\" " +
                                "TargetSales=\"" + formatNumber(rst.getDouble("TargetSales"), 2) + "\" " +
                                "TargetIncome=\"" + formatNumber(rst.getDouble("TargetIncome"), 2) + "\" " +
                                "TargetPVoucher=\"" + formatNumber(rst.getDouble("TargetPVoucher"), 2) + "\" " +
                                "TargetExpense=\"" + formatNumber(rst.getDouble("TargetExpense"), 2) + "\" " +
                                "Currency=\"" + user.getCurrencyEntityById(rst.getInt("Currency")) + "\" " +
                                "LocationID=\"" + rst.getString("LocationID") + "\" " +
                                "Location=\"" + rst.getString("Location") + "\" " +
                                "Type=\"" + rst.getString("Type") + "\" " +
                                "CanEdit=\"" + (filter2 ? 1 : 0) + "\" " +
                                "/>\t");
                    }
                }
                if (rpMode == 1) {
                    appendString(buffer, "</tbody></table></div>");
                    appendString(buffer, buildPaginationNav(user, db, pageInfo, sql));
                    // The total shown is the page's row count, so with a limit it reports the rows
                    // shown rather than every match.
                    appendString(buffer, buildTotalsHtml(user, pageInfo, translateLabel(user, "Total") + " " + translateLabel(user, "Records"), formatDouble(counter)));
                }
                if (rpMode == 2) {
                    // The Totals element is written only when at least one row came back, but the
                    // data root is always closed.
                    if (counter > 0) appendString(buffer, "<Totals " +
                            "   Name=\"Total Budgets\"" +
                            " Value=\"" + formatDouble(counter) + "\"" +
                            "/>");
                    appendString(buffer, "</data>");
                }
                // The result is closed before leaving the case.
                rst.close();
                break;
            default:
                writeSearchBox(buffer, user, scriptName, new String[0]);
                renderLocationSelect(buffer, user, "60,63");
                // Date range defaults come from formatDateOffset with -1 and 1 as the first
                // argument.
                renderDateRange(buffer, user, "", "", formatDateOffset(-1, 0, 0), "", formatDateOffset(1, 0, 0), "", false, false);
                // Any sanitized description already in the request pre-fills the field, so the
                // form keeps it.
                renderTextInput(buffer, user, "Description", (isNotNullString(getParamString(request, "Description")) ? getSanitizedParam(request, "Description") : ""), translateLabel(user, "Description"));
                writeFetchDataForm(buffer, user, scriptName);
                break;
        }
        // The title is the translated View and Budgets, and rpMode is passed so the response can
        // fit the mode.
        renderResponse(request, response, db, user, translateLabel(user, "View") + " " + translateLabel(user, "Budgets"), buffer, rpMode);
    }

    @Override
    public String getServletInfo() {
        return "Servlet/Page Fin_BudgetView";
    }
}
