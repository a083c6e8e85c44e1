/*
 * Searches achievement logs. rpMode 1 returns an HTML table, rpMode 2 returns an XML data
 * document, and rpMode 3 runs and pages the query but appends nothing. Any mode other than 1 to 5
 * renders the search form, and modes 4 and 5 output nothing. Request fields and the date range
 * become a filter map for SqlQueries.buildAchievementSelect. createPageInfo adds a select prefix
 * and a limit clause. The same SQL string is then handed to the pagination helpers. Viewers
 * without access id 177 are always restricted to their own UserID, whatever they enter in the
 * form.
 */
import java.util.HashMap;
import java.util.Map;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

// achievement log viewing page - this handles both staff and manager views
@WebServlet(name = "Achievement_View", urlPatterns = {
    "/Achievement_View",
    "/Achievement_View.jsp"
})
public class AchievementViewServlet extends BaseServlet {

    @Override
    public void processRequest(HttpServletRequest request, HttpServletResponse response, MySqlDatabase database, UserContext userContext) {
        renderPage(request, response, userContext, database);

        // verify access - either registration (176) or management (177) module
        hasAnyModuleAccess(request, userContext, database, "176,177", true);

        String servletName = getScriptName(request);
        QueryResult results;

        StringBuilder str = new StringBuilder();
        int reportRun = getIntParam(request, "rpMode");

        switch (reportRun) {
            case 1:
            case 2:
            case 3:
                // These helpers give the date range. A blank start or stop adds no date
                // constraint, because of the checks below.
                String startingdate = getStartDateFilter(request, userContext);
                String endingdate = getStopDateFilter(request, userContext);

                String idsrc;
                // Each text filter is read only when its raw parameter is non-blank. Otherwise it
                // stays "" and is left out of the filter map.
                if (isNotBlank(getParamString(request, "ID"))) {
                    idsrc = getSanitizedParam(request, "ID");
                } else {
                    idsrc = "";
                }
                String useridsrc;
                if (isNotBlank(getParamString(request, "UserID"))) {
                    useridsrc = getSanitizedParam(request, "UserID");
                } else {
                    useridsrc = "";
                }
                String achievementssrc;
                if (isNotBlank(getParamString(request, "Achievements"))) {
                    achievementssrc = getSanitizedParam(request, "Achievements");
                } else {
                    achievementssrc = "";
                }
                String challengessrc;
                if (isNotBlank(getParamString(request, "Challenges"))) {
                    challengessrc = getSanitizedParam(request, "Challenges");
                } else {
                    challengessrc = "";
                }
                String proposedsolutionssrc;
                if (isNotBlank(getParamString(request, "ProposedSolutions"))) {
                    proposedsolutionssrc = getSanitizedParam(request, "ProposedSolutions");
                } else {
                    proposedsolutionssrc = "";
                }
                String commentssrc;
                if (isNotBlank(getParamString(request, "Comments"))) {
                    commentssrc = getSanitizedParam(request, "Comments");
                } else {
                    commentssrc = "";
                }

                // non-managers can only see their own logs
                if (!userContext.hasAccessId(177)) {
                    // This replaces any UserID typed into the form, so non-managers cannot search
                    // other users' logs.
                    useridsrc = userContext.getUserId() + "";
                }

                // location filter (multi-office support)
                String locationIdFilter = buildLocationFilter(request, userContext, database);
                // Keys mirror column names, plus startDate and stopDate for the range. Only
                // non-blank values are put, so an empty search gives a map without filter entries.
                Map selectParams = new HashMap();
                if (isNotBlank(idsrc)) {
                    selectParams.put("ID", idsrc);
                }
                if (isNotBlank(useridsrc)) {
                    selectParams.put("UserID", useridsrc);
                }
                if (isNotBlank(locationIdFilter)) {
                    selectParams.put("LocationID", locationIdFilter);
                }
                if (isNotBlank(achievementssrc)) {
                    selectParams.put("Achievements", achievementssrc);
                }
                if (isNotBlank(challengessrc)) {
                    selectParams.put("Challenges", challengessrc);
                }
                if (isNotBlank(commentssrc)) {
                    selectParams.put("Comments", commentssrc);
                }
                if (isNotBlank(proposedsolutionssrc)) {
                    selectParams.put("ProposedSolutions", proposedsolutionssrc);
                }

                if (isNotBlank(startingdate)) {
                    selectParams.put("startDate", startingdate);
                }
                if (isNotBlank(endingdate)) {
                    selectParams.put("stopDate", endingdate);
                }

                // pageinfo supplies both the select prefix placed before the columns and the limit
                // clause appended below.
                QueryParts pageinfo = createPageInfo(request, userContext);

                // The full SQL, including the limit, is also passed to buildPaginationXml and
                // buildPaginationNav.
                String sql = "SELECT " + pageinfo.getSelectPrefix() + SqlQueries.buildAchievementSelect(selectParams);
                sql += " " + pageinfo.limitClause;

                results = database.executeQuery(sql);


                // Counts only the rows of the current page, because the query is limited. For a
                // page of 25 rows the total shown is 25.
                int totalLogs = 0;
                int direction = 0;

                if (reportRun == 1) {

                    // The location column header appears only when getMultiOfficeLocation() is 1,
                    // the same condition used for the row cell.
                    appendString(str, "<div  class=\"scrolldiv table-responsive\"><table class=\"advtablesorter table table-condensed table-striped table-hover\" >"
                            + "<thead><tr><th class=\"notaggregateable\" st=\"1\">ID</th>"
                            + "<th st=\"5\">" + translateLabel(userContext, userContext.getUserLabel()) + " ID</th>"
                            + (userContext.getMultiOfficeLocation() == 1 ? "<th st=\"0\">" + translateLabel(userContext, userContext.getOfficeLocationLabel()) + " ID</th>" : "")
                            + "<th st=\"3\">" + translateLabel(userContext, "Date") + "</th>"
                            + "<th st=\"0\">" + translateLabel(userContext, "Achievements") + "</th>"
                            + "<th st=\"0\">" + translateLabel(userContext, "Challenges") + "</th>"
                            + "<th st=\"0\">" + translateLabel(userContext, "Proposed Solutions") + "</th>"
                            + "<th class=\"aggdate\" st=\"4\">" + translateLabel(userContext, "DateTime Registered") + "</th>"
                            + "</tr>" + "</thead>" + "<tbody>");
                }
                if (reportRun == 2) {
                    // Opens the <data> root with pagination data and the multi-office flag; it is
                    // closed after the totals.
                    appendString(str, "<data>" + buildPaginationXml(userContext, database, pageinfo, sql) + "<MO>" + userContext.getMultiOfficeLocation() + "</MO>");
                }
                while (results.next()) {
                    if (direction == 1) {
                        direction = 0;
                    } else {
                        direction = 1;
                    }

                    // Incremented before output, so SN attributes run 1, 2, 3 in row order.
                    totalLogs++;

                    if (reportRun == 1) {
                        // Text columns are cut to the first 100 characters by substringRange and
                        // always followed by " ... ", even when shorter.
                        appendString(str, "<tr><td>" + results.getString("ID") + "<a href=\"Achievement_ViewDetails.jsp?_durl=1&ID=" + results.getString("ID") + "\" title=\"" + translateLabel(userContext, "Details of") + " " + translateLabel(userContext, "Achievements Log") + " with ID: " + results.getString("ID") + "\"><i class=\"taskicon fa fa-info-circle\"/></a></td>"
                                + "<td>" + results.getString("UserID") + ": " + userContext.getStaffTitleByIndex(results.getInt("UserID")) + "</td>"
                                + (userContext.getMultiOfficeLocation() == 1 ? "                      <td>" + results.getString("LocationID") + "</td>" : "")
                                + "<td>" + results.getString("Date") + "</td>"
                                + "<td>" + substringRange(results.getString("Achievements"), 0, 100) + " ... </td>"
                                + "<td>" + substringRange(results.getString("Challenges"), 0, 100) + " ... </td>"
                                + "<td>" + substringRange(results.getString("ProposedSolutions"), 0, 100) + " ... </td>"
                                + "<td>" + formatDateAmPm(userContext.timeZoneOffset, results.getString("DateTime")) + "</td></tr>");

                    }

                    if (reportRun == 2) {
                        // Only the three text fields pass through escapeHtmlNumeric before going
                        // into attributes. ID, UserID, dates and LocationID are written as
                        // returned.
                        appendString(str, "<Result SN=\"" + totalLogs + "\" "
                                + "ID=\"" + results.getString("ID") + "\" "
                                + "UserID=\"" + results.getString("UserID") + "\" "
                                + "DateTime=\"" + formatDateAmPm(userContext.timeZoneOffset, results.getString("DateTime")) + "\" "
                                + "Date=\"" + results.getString("Date") + "\" "
                                + "Achievements=\"" + escapeHtmlNumeric(substringRange(results.getString("Achievements"), 0, 100)) + "\" "
                                + "Challenges=\"" + escapeHtmlNumeric(substringRange(results.getString("Challenges"), 0, 100)) + "\" "
                                + "ProposedSolutions=\"" + escapeHtmlNumeric(substringRange(results.getString("ProposedSolutions"), 0, 100)) + "\" "
                                + "LocationID=\"" + results.getString("LocationID") + "\" "
                                + "/>\t");
                    }
                }
                // The result set is closed before the pagination helpers run their own queries
                // from sql.
                results.close();

                if (reportRun == 1) {
                    appendString(str, "</tbody></table></div>");
                    appendString(str, buildPaginationNav(userContext, database, pageinfo, sql));
                    // The total comes from formatDouble applied to the row counter.
                    appendString(str, buildTotalsHtml(userContext, pageinfo, translateLabel(userContext, "Total") + " " + translateLabel(userContext, "Records"), formatDouble(totalLogs)));
                }
                if (reportRun == 2) {
                    appendString(str, "<Totals TotalLogs=\"" + totalLogs + "\"/>");
                    appendString(str, "</data>");
                }
                break;
            case 4:
            case 5:
                break;
            default:
                // The search form starts with an empty extra-parameter array. Its fields are named
                // after the request parameters read in modes 1 to 3.
                writeSearchBox(str, userContext, servletName, new String[]{});

                renderLocationSelect(str, userContext);
                // This adds the date range inputs that feed getStartDateFilter and
                // getStopDateFilter.
                renderRequiredDateRange(str, userContext);

                renderTextInput(str, userContext, "ID", translateLabel(userContext, "ID"));
                renderTextInput(str, userContext, "UserID", translateLabel(userContext, userContext.getUserLabel()) + "-ID");
                renderTextInput(str, userContext, "Achievements", translateLabel(userContext, "Achievements"));
                renderTextInput(str, userContext, "Challenges", translateLabel(userContext, "Challenges"));
                renderTextInput(str, userContext, "ProposedSolutions", translateLabel(userContext, "Proposed Solutions"));
                renderTextInput(str, userContext, "Comments", translateLabel(userContext, "Comments"));
                // This adds the output targets used by the rendered search form.
                writeChartDataTargets(str, userContext, servletName);

                break;
        }

        // reportRun is passed along so renderResponse can render the output to fit the mode, e.g.
        // the XML body of mode 2.
        renderResponse(request, response, database, userContext, translateLabel(userContext, "View Daily Achievements Log"), str, reportRun);
    }

    /**
     * @see HttpServlet#getServletInfo()
     */
    @Override
    public String getServletInfo() {
        return "Servlet/Page Achievement_View";
    }

}
