/*
 * Builds an expense breakdown page that either draws a search form or, for rpMode 1 to 3, renders
 * four HTML tables of converted expense totals grouped by fund source, location, user and
 * category. Request parameters and the user's access feed one shared filter map, and the same map
 * is passed to SqlQueries.buildExpensesQuery for every table, so all four breakdowns cover the
 * same rows. Each amount links to Fin_ExpenseView.jsp filtered by the row's group key. The search
 * form's callback is the inline drawchart script, which turns every returned table into a pie
 * chart.
 */
import java.util.HashMap;
import java.util.Map;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet(name = "Fin_ExpenseViewBreakdown", urlPatterns = {
    "/Fin_ExpenseViewBreakdown", "/Fin_ExpenseViewBreakdown.jsp"})

/**
 * Shows a breakdown of expenses by fund type, location, user and category.
 *
 */
public class ExpenseViewBreakdownServlet extends BankedCashServlet {

    // Gathers filters, runs the grouped queries or writes the search form into one buffer, and
    // hands that buffer to renderResponse.
    @Override
    public void processRequest(HttpServletRequest request, HttpServletResponse response, MySqlDatabase db, UserContext uc) {
        renderPage(request, response, uc, db);
        hasModuleAccess(request, uc, db, "69", true);
        String puRoute = getScriptName(request);

        StringBuilder sb = new StringBuilder();

        // Modes 1 to 3 render the breakdown tables, 4 and 5 leave the buffer empty, and any other
        // value, including a missing parameter, shows the search form.
        int action = getIntParam(request, "rpMode");
        switch (action) {
            case 1:
            case 2:
            case 3:
                String startDate = getStartDateFilter(request, uc);
                String stopDate = getStopDateFilter(request, uc);

                String LocationID = buildLocationFilter(request, uc, db);
                String DateObject = "DateTime";// default when the parameter is blank

                // A blank request value keeps the default, so a request without DateObject filters
                // on the DateTime column.
                DateObject = isNotBlank(getParamString(request, "DateObject"))
                        ? getSanitizedParam(request, "DateObject") : DateObject;

                String UserID = "";
                // This test checks only for null, so an empty UserID gets through here; the
                // isNotBlank check below keeps it out of the map.
                UserID = isNotNullString(getParamString(request, "UserID"))
                        ? getSanitizedParam(request, "UserID") : "";

                // Only non-blank values are added, so buildExpensesQuery sees just the filters the
                // user actually set.
                Map idata = new HashMap();
                if (isNotBlank(LocationID)) {
                    idata.put("LocationID", LocationID);
                }
                if (isNotBlank(startDate)) {
                    idata.put("startDate", startDate);
                }
                if (isNotBlank(stopDate)) {
                    idata.put("stopDate", stopDate);
                }

                if (isNotBlank(DateObject)) {
                    idata.put("DateObject", DateObject);
                }

                if (isNotBlank(UserID)) {
                    idata.put("UserID", UserID);
                }

                // Without access id 244 the user's own id replaces any requested UserID, so such a
                // user sees only their own expenses.
                if (!uc.hasAccessId(244)) {
                    idata.put("UserID", uc.getUserId() + "");
                }

                // build queries parameters ends
                String dlStartDate = convertDateFromZone(uc.timeZoneOffset, startDate, "");
                String dlStopDate = convertDateFromZone(uc.timeZoneOffset, stopDate, "");

                // Each table row appends its own group key to this base URL, e.g. "&FundFrom=1".
                // The location, user and category filters used for the totals are not added to it.
                String dlUrl = "Fin_ExpenseView.jsp?autosubmit=1&startDate=" + dlStartDate + "&stopDate=" + dlStopDate;

                appendString(sb, "<h3 >Expense between " + startDate + " and " + stopDate + "</h3>");

                // Each group's total is the sum of Amount times ToGCRate, e.g. 100 at rate 1.5
                // plus 50 at rate 2 gives 250.
                String sql = "SELECT sum(`Amount`*`ToGCRate`) as `data`,`FundFrom` "
                        + SqlQueries.buildExpensesQuery(false, uc.getSettingTextOrZero("ExpenseEditLimit"), idata) + " group by `FundFrom` ";

                appendString(sb,
                        "<div ><h3 class=\"underline\">" + "Distribution of Expense by "
                        + "Fund Types" + "</h3><table class=\" table table-condensed table-striped table-hover\" >"
                        + "<thead><tr><th>Fund Type</th><th>Amount</th></tr></thead><tbody>");

                QueryResult rs = db.query(sql);
                while (rs.next()) {
                    String src = "";
                    // FundFrom 0 is shown as Cash and 1 as Bank; any other value leaves the label
                    // cell empty.
                    switch (rs.getInt("FundFrom")) {
                        case 0:
                            src = "Cash";
                            break;
                        case 1:
                            src = "Bank";
                            break;
                    }
                    String durl = dlUrl + ("&FundFrom=" + rs.getInt("FundFrom"));

                    appendString(sb,
                            "<tr><td>" + src + "</td><td><a href='" + durl + "' "
                            + "title='View Details'>" + formatAmountPrefix(rs.getString("data"), uc.getCurrencyHtmlEntity()) + "</a></td></tr>");
                }
                // Each result set is closed before rs is reused for the next query.
                rs.close();
                appendString(sb, "</tbody>    </table></div>");

                sql = "SELECT sum(`Amount`*`ToGCRate`) as `data`,`expensies`.`LocationID` "
                        + SqlQueries.buildExpensesQuery(false, uc.getSettingTextOrZero("ExpenseEditLimit"), idata) + " group by `LocationID` ";

                // query on location
                appendString(sb,
                        "<div ><h3 class=\"underline\">" + "Distribution of Expense by "
                        + uc.getOfficeLocationLabel() + "</h3>"
                        + "<table class=\" table table-condensed table-striped table-hover\" >"
                        + "<thead>"
                        + "<tr><th>" + uc.getOfficeLocationLabel() + "</th><th>Amount</th></tr>"
                        + "</thead>"
                        + "<tbody>");

                rs = db.query(sql);
                while (rs.next()) {
                    // Location ids are turned into names through the user context; the link keeps
                    // the numeric id.
                    String durl = dlUrl + ("&LocationID=" + rs.getInt("LocationID"));
                    appendString(sb,
                            "<tr><td>" + uc.getLocationName(rs.getInt("LocationID")) + "</td><td><a href='" + durl + "' "
                            + "title='View Details'>" + formatAmountPrefix(rs.getString("data"), uc.getCurrencyHtmlEntity()) + "</a></td></tr>");
                }
                rs.close();
                appendString(sb, "</tbody>    </table></div>");

                sql = "SELECT sum(`Amount`*`ToGCRate`) as `data`,`expensies`.`UserID` "
                        + SqlQueries.buildExpensesQuery(false, uc.getSettingTextOrZero("ExpenseEditLimit"), idata) + " group by `UserID` ";

                // query on Users
                appendString(sb,
                        "<div ><h3 class=\"underline\">" + "Distribution of Expense by "
                        + uc.getUserLabel() + "-Registration</h3>"
                        + "<table class=\" table table-condensed table-striped table-hover\" >"
                        + "<thead>"
                        + "<tr><th>" + uc.getUserLabel() + "</th><th>Amount</th></tr>"
                        + "</thead>"
                        + "<tbody>");

                rs = db.query(sql);
                while (rs.next()) {
                    // The link filters by the group's UserID, and the cell shows the staff title
                    // that the context returns for that id.
                    String durl = dlUrl + ("&UserID=" + rs.getInt("UserID"));
                    appendString(sb,
                            "<tr><td>" + uc.getStaffTitleByIndex(rs.getInt("UserID")) + "</td><td><a href='" + durl + "' "
                            + "title='View Details'>" + formatAmountPrefix(rs.getString("data"), uc.getCurrencyHtmlEntity()) + "</a></td></tr>");
                }
                rs.close();
                appendString(sb, "</tbody>    </table></div>");

                sql = "SELECT sum(`Amount`*`ToGCRate`) as `data`,`expensies`.`CategoryID` "
                        + SqlQueries.buildExpensesQuery(false, uc.getSettingTextOrZero("ExpenseEditLimit"), idata) + " group by `CategoryID` ";

                appendString(sb,
                        "<div ><h3 class=\"underline\">" + "Distribution of Expense by "
                        + "Fund-Category" + "</h3><table class=\" table table-condensed table-striped table-hover\" >"
                        + "<thead><tr><th>Fund-Category</th><th>Amount</th></tr></thead><tbody>");

                rs = db.query(sql);
                while (rs.next()) {
                    // Each category group runs its own lookup in expense_category, and the label
                    // is the Name column of the row that lookup returns.
                    QueryResult rs1 = db.query("SELECT `Name` FROM `expense_category` where `ID`=" + rs.getInt("CategoryID"));
                    rs1.next();
                    String cat = rs1.getString("Name");
                    rs1.close();
                    String durl = dlUrl + ("&CategoryID=" + rs.getInt("CategoryID"));

                    appendString(sb, "<tr><td>" + cat + "</td><td><a href='" + durl + "' "
                            + "title='View Details'>" + formatAmountPrefix(rs.getString("data"), uc.getCurrencyHtmlEntity()) + "</a></td></tr>");
                }
                rs.close();
                appendString(sb, "</tbody>    </table></div>");
                break;
            // These modes add nothing, so renderResponse gets an empty buffer.
            case 4:
            case 5:
                break;
            default:// search
                // The callback names pU.ps.<route>.drawchart, the function defined in the script
                // written below.
                writeSearchBox(sb, uc, puRoute, new String[]{"callback", "pU.ps." + puRoute + ".drawchart"});
                renderLocationSelect(sb, uc);
                renderBlankDateRange(sb, uc);
                // The radio buttons set the DateObject parameter; DateTime starts checked, which
                // matches the server-side default.
                writeFormGroupField(sb, uc, translateLabel(uc, "Date") + " " + translateLabel(uc, "parameter") + " " + translateLabel(uc, "to") + " " + translateLabel(uc, "use"),
                        "<input rbig=\"1\" type=\"radio\" name=\"DateObject\" value=\"DateTime\"  checked    />"
                        + translateLabel(uc, "Value") + " " + translateLabel(uc, "Date")
                        + "  &nbsp;&nbsp;&nbsp;&nbsp;<input rbig=\"1\" type=\"radio\" name=\"DateObject\" value=\"DateTimeRegistered\"  />"
                        + translateLabel(uc, "Date") + " " + translateLabel(uc, "Written") + " \n");

                // The picker is prefilled with any UserID already in the request, so the choice
                // survives a reload of the form.
                renderPopupPicker(sb, uc, "userpicker", // type
                        "UserID", // field id
                        isNotNullString(
                                getParamString(request, "UserID")) ? getSanitizedParam(request, "UserID") : "", // field value
                        translateLabel(uc, uc.getUserLabel()) + "-ID", // label 
                        new String[]{});

                writeFetchDataForm(sb, uc, puRoute);

                // For each table inside the route's datatarget, the script appends a numbered div
                // and draws a pie chart into it. Width is 96% of the enclosing panel's CSS width
                // but at least 700, e.g. a 600px panel gives 576, which is raised to 700. Height
                // is fixed at 500.
                appendString(sb, "                       <script>   pU.ps." + puRoute + ".drawchart=function()\n"
                        + "\t{var par=$('#" + puRoute + "charttarget');\n"
                        + "var ccc='.mdicell-body';if(pU.isbhtml) ccc='.content';"
                        + "var w=filter(par.parents(ccc).eq(0).css('width'))*0.96;"
                        + " if(w<700) w=700;"
                        + "var h=500;"
                        + " var chartc=0;"
                        + "$('table',$('#" + puRoute + "datatarget')).each(function(){"
                        + "  chartc++;"
                        + "  var tab_=$(this);"
                        + "  var tt='';"
                        + "tab_.parent().append('<div id=\"" + puRoute + "chart_'+chartc+'\"></div>');\n"
                        + "drawPieChart(tab_,'" + puRoute
                        + "chart_'+chartc,w,h,tt);"
                        + "});\n"
                        + "\t}"
                        + "</script>    \n");
                break;
        }
        // The action is passed on with the content, so the response can handle the search form and
        // the data modes differently.
        renderResponse(request, response, db, uc,
                translateLabel(uc, "View") + " " + translateLabel(uc, "Expense") + " Breakdown ", sb, action);
    }

    @Override
    public String getServletInfo() {
        return "Servlet/Page " + "Fin_ExpenseViewBreakdown";
    }
}
