import java.io.IOException;
import java.sql.SQLException;

import javax.servlet.ServletException;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

@WebServlet(name = "User_TodoView", urlPatterns = {"/User_TodoView", "/User_TodoView.jsp"})
public class TodoViewServlet extends BaseServlet {

    @Override
    public void processRequest(HttpServletRequest request, HttpServletResponse resp, MySqlDatabase db,  UserContext uc) throws ServletException, IOException, SQLException {
        renderPage(request, resp, uc, db);
        hasModuleAccess(request, uc, db, "48", true);
        String _pn = getScriptName(request);

        StringBuilder resps = new StringBuilder();
        int cnt;

        int rpMode = getIntParam(request, "rpMode");

        switch (rpMode) {

            case 1:
            case 2:
            case 3:
            {

                // The stop date is later used with " 23:59:59" appended, so a stop date D covers
                // items up to 'D 23:59:59', which is the whole final day.
                String startDate = getStartDateFilter(request, uc), stopDate = getStopDateFilter(request, uc);
                String todoStr = "";
                if (isNotNullString(getParamString(request, "Todo"))) {
                    todoStr = getSanitizedParam(request, "Todo");
                }

                // Supplies the select prefix and the limit clause that page the results.
                QueryParts query = createPageInfo(request, uc);



                // The MySQL DATE_FORMAT pattern gives 12-hour time with AM/PM, weekday, month, day
                // and year. These formatted columns are used only by the rpMode 2 output.
                String sql = "SELECT " + query.getSelectPrefix()
                        + " `ID`, DATE_FORMAT(`Date`,'%I:%i %p %a, %b %d %Y') as `DateTime`,`Date`,"
                        + "DATE_FORMAT(`EndDate`,'%I:%i %p %a, %b %d %Y') as `EndDateTime`,`EndDate`, `Todo`"
                        + " FROM `todo` where  `UserID`='" + uc.getUserId() + "' and `DateDone` is null ";

                // For the calendar view an item matches when either its start or its end falls in
                // the range, so an item that starts before the range but ends inside it is still
                // shown.
                if (rpMode == 3) {
                    // view range is restricted to todos within the range
                    sql += " and   (         (`Date` >= '" + startDate + "' and   `Date` <= '" + stopDate + " 23:59:59')" +
                            "    or (`EndDate` >= '" + startDate + "' and   `EndDate` <= '" + stopDate + " 23:59:59')" +
                            ")";
                }else{

                // The other modes match on start date only; BETWEEN includes both ends.
                sql += "and   `Date` BETWEEN '" + startDate + "' and '" + stopDate + " 23:59:59'";
                }
                // for search by task
                if (isNotBlank(todoStr)) {
                    // Wildcards on both sides make this a substring match on the task text.
                    sql += " and  `Todo` LIKE '%" + todoStr + "%'";
                }
                // Newest start first; the paging limit is added last, after the ORDER BY, as SQL
                // requires.
                sql += " order by   `Date` DESC";
                sql += " " + query.limitClause;

                QueryResult rset = db.executeQuery(sql);

                cnt = 0;
                boolean regClr = false;

                if (rpMode == 1) {
                    appendString(resps, "<div  class=\"scrolldiv table-responsive\"><table class=\"advtablesorter table table-condensed table-striped table-hover\" >"
                            + "<thead><tr>"
                            + "<th st=\"1\">ID</th>"
                            + "<th class=\"aggdate\" st=\"4\">" + translateLabel(uc, "Start Date/Time") + "</th>"
                            + "<th class=\"aggdate\" st=\"4\">" + translateLabel(uc, "End: Date/Time") + "</th>"
                            + "<th st=\"0\">" + translateLabel(uc, "Task") + "</th>"
                            + "</tr>"
                            + "</thead>"
                            + "<tbody>");
                }// eof: if ( rpMode==1)

                if (rpMode == 2) {
                    appendString(resps, "<data>");
                }
                // Created only for rpMode 3, the only mode that adds to it.
                JSONArray aggArray = null;

                if (rpMode == 3) {
                    aggArray = new JSONArray();
                }
                while (rset.next()) {
                    if (regClr) {
                        regClr = false;
                    } else {
                        regClr = true;
                    }
                    // cnt starts at 1 for the first row; it serves as the SN serial number in
                    // rpMode 2 and as the record total after the loop.
                    cnt++;

                    if (rpMode == 1) {

                        // The Done and Cancel links both open User_TodoDone; cancel adds can=true,
                        // which takes that page's delete branch, while Edit opens User_TodoPPone.
                        appendString(resps, "<tr><td>" + rset.getString("ID")

                                + "<a href=\"User_TodoDone.jsp?_durl=1&ID=" + rset.getString("ID") + "\" "
                                + " title=\"" + translateLabel(uc, "Mark as Done") + " " + translateLabel(uc, "Todo") + " with ID:" + rset.getString("ID") + "\">"
                                + "<img class=\"taskicon\" src=\"res/img/tick.gif\" alt=\"Done\" /></a>"
                                + "</a>"
                                + "<a href=\"User_TodoPPone.jsp?_durl=1&ID=" + rset.getString("ID") + "\" "
                                + " title=\"" + translateLabel(uc, "Edit") + " " + translateLabel(uc, "Todo") +" with ID:"+rset.getString("ID") + "\">"
                                + "<i class=\"taskicon fa fa-pencil\"/>"
                                + "</a>"
                                + "<a href=\"User_TodoDone.jsp?_durl=1&ID=" + rset.getString("ID") + "&can=true\""
                                + " title=\"" + translateLabel(uc, "Cancel") + " " + translateLabel(uc, "Todo") + " with ID:" + rset.getString("ID") + "\">"
                                + "<i class=\"taskicon red fa fa-times\"/>"
                                + "</a>"
                                + "</td>"
                                + "<td>" + formatDateAmPm(uc.timeZoneOffset, rset.getString("Date")) + "</td>"
                                + "<td>" + formatDateAmPm(uc.timeZoneOffset, rset.getString("EndDate")) + "</td><td>" + rset.getString("Todo") + "</td>"
                                + "</tr>");

                    }
                    if (rpMode == 2) {
                        // Uses the DATE_FORMAT columns from the query rather than formatting the
                        // dates in the user's offset.
                        appendString(resps, "<Result SN=\"" + cnt + "\" "
                                + "ID=\"" + rset.getString("ID") + "\" "
                                + "DateTime=\"" + rset.getString("DateTime") + "\" "
                                + "EndDateTime=\"" + rset.getString("EndDateTime") + "\" "
                                + "Todo=\"" + rset.getString("Todo") + "\" "
                                + " \t\t\t\t/>\t");
                    }
                    if (rpMode == 3) {
                        // Each event carries id, title, start, end, an empty url and allDay false;
                        // start and end are formatted in the user's offset.
                        JSONObject rsetObj = new JSONObject();
                        rsetObj.put("id", rset.getString("ID"));
                        rsetObj.put("title", rset.getString("Todo"));
                        rsetObj.put("start", formatDateTimeSeconds(uc.timeZoneOffset, rset.getString("Date")));
                        rsetObj.put("end", formatDateTimeSeconds(uc.timeZoneOffset, rset.getString("EndDate")));
                        rsetObj.put("url", "");
                        rsetObj.put("allDay", false);
                        aggArray.add(rsetObj);

                    }
                }
                // Closed before the pagination helper runs.
                rset.close();

                if (rpMode == 1) {
                    appendString(resps, "</tbody></table></div>");
                    // Gets the same query parts and SQL so it can build page links for this
                    // result.
                    appendString(resps, this.buildPaginationNav(uc, db, query, sql));
                    // The total is cnt, which counts the rows this query returned.
                    appendString(resps, this.buildTotalsHtml(uc, query, translateLabel(uc, "Total") + " " + translateLabel(uc, "Records"), formatDouble(cnt)));
                }
                if (rpMode == 2) {
                    // Closes the <data> element opened before the loop.
                    appendString(resps, "<Totals   Name=\"Total Todo(s)\" Value=\"" + formatDouble(cnt) + "\"/>';\n"
                            + " \t\t\n"
                            + " \t\t\t \n"
                            + "     </data>");
                }
                if (rpMode == 3) {
                    // The JSON array becomes the whole rpMode 3 body.
                    appendObject(resps, aggArray);
                }
            }
            break;
            case 4:
            case 5:

                break;
            default:
                writeSearchBox(resps, uc, _pn, new String[]{});
                renderBlankDateRange(resps, uc);
                renderTextInput(resps, uc, "Todo", ((isNotNullString(getParamString(request, "Todo")) ? getSanitizedParam(request, "Todo") : "")), translateLabel(uc, "Todo"));

                // Adds the form that loads the data for the search fields above.
                writeFetchDataForm(resps, uc, _pn);
                break;
        }



        // Every branch ends here, with rpMode passed on.
        renderResponse(request, resp, db, uc, translateLabel(uc, "View ToDo List"), resps, rpMode);



    }

    @Override
    public String getServletInfo() {
        return "Servlet/Page User_TodoView";
    }
}
