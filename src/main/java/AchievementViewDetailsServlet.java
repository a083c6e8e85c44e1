/*
 * Shows one achievement log as a detail table. If the post carries save2, it first appends a
 * timestamped comment to that log and queues a notification for the log's owner. The page needs
 * module 176 or 177. Both writing a comment and seeing the comment form need access id 178. The
 * comment step and the display step query the row separately, and the save runs first, so a
 * comment just saved appears in the same response. The display filters by ID, by the viewer's own
 * UserID when they lack access id 177, and by any location filter.
 */
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

// details page for achievement logs
@WebServlet(name = "Achievement_ViewDetails", urlPatterns = {
    "/Achievement_ViewDetails",
    "/Achievement_ViewDetails.jsp"
})
public class AchievementViewDetailsServlet extends BaseServlet {

    @Override
    public void processRequest(HttpServletRequest request, HttpServletResponse response, MySqlDatabase database, UserContext userContext) {
        renderPage(request, response, userContext, database);

        // verify access - this module can be accessed by either registration or view module
        hasAnyModuleAccess(request, userContext, database, "176,177", true);

        String servletName = getScriptName(request);
        QueryResult results;

        StringBuilder str = new StringBuilder();
        int reportRun = getIntParam(request, "rpMode");

        // handle comment submission
        if (isNotNullString(getParamString(request, "save2"))) {
            try {

                checkResubmission(request, database, userContext);
                String achievementlogid = getHtmlEscapedParam(request, "ID");

                String reply = sanitizeRichHtml(getParamText(request, "Comment"));

                // Header placed before every comment: the viewer's zoned time, user label and id,
                // then the reply on a new line.
                String comments_sent = "<br/><br/> On " + formatDateTimeWithZone(userContext.timeZoneOffset) + " " + userContext.getUserLabel() + "ID:" + userContext.getUserId() + "Commented:<br/>";

                // Header and reply are escaped together, because both go inside the quoted literal
                // of the concat in the UPDATE.
                String comments = escapeSql(comments_sent + reply);
                String sqlquery = "SELECT * FROM `achievements` where  ID='" + achievementlogid + "'";
                // Without access id 35 the lookup is limited to the viewer's own location, so a
                // log from another location yields no row to comment on.
                if (!userContext.hasAccessId(35)) {
                    sqlquery += " and   `LocationID` = '" + userContext.getLocationId() + "' ";
                }
                results = database.executeQuery(sqlquery);
                // Only the first matching row is used; its ID and UserID drive the update and the
                // notification.
                results.next();
                // Without access id 178 nothing is written, logged or noticed, even though the row
                // was looked up.
                if (userContext.hasAccessId(178)) {
                    // A NULL `Comments` column is treated as '' so the first comment still
                    // appends. Each comment is added after the earlier ones, preceded by a space.
                    database.executeUpdate("UPDATE `achievements` SET `Comments` =concat(if(`Comments` is Null ,'',`Comments`),' " + comments + "')"
                            + " where `ID` ='" + results.getString("ID") + "'  ");

                    // send notification
                    String link = "Achievement_ViewDetails.jsp?_durl=1&ID=" + achievementlogid + "";
                    // The notification goes to the log's owner, taken from the fetched row, not to
                    // the commenter.
                    String ids = results.getString("UserID");
                    String msg = escapeSql(userContext.getFullTitledName()) + "Commented on your achievement entry with ID:" + achievementlogid + "<br/>" + comments;

                    database.executeUpdate("insert into `notificationqueue`(`UserID`,`Message`,`DetailsLink`) "
                            + "VALUES ('" + ids + "','" + msg + "','" + link + "')");

                    logActivity(request, userContext, database, translate2(userContext, "Commented")
                            + " " + translate2(userContext, "on") + " "
                            + translate2(userContext, "Achievement") + " "
                            + translate2(userContext, "log") + " "
                            + translate2(userContext, "with")
                            + " ID:" + achievementlogid);
                    // The id and the word "Saved" are joined without a space, as in the
                    // registration notice.
                    userContext.setNotice("Comment on Achievement Log with id:" + achievementlogid + "Saved");
                }
            } catch (SQLException sqle) {
                logSqlError(database.getLastQuery(), sqle, userContext, getServletName());
            } catch (Exception e) {
                userContext.setError(e.getMessage());
            }
        }

        // display log details
        String logId = getSanitizedParam(request, "ID");

        // check access permissions
        String userId = "";
        // Viewers without access id 177 see only their own logs. Managers leave userId blank, so
        // no UserID filter is added.
        if (!userContext.hasAccessId(177)) {
            userId = userContext.getUserId() + "";
        }

        // location filter
        String locationId = buildLocationFilter(request, userContext, database);

        // ID is always a filter. UserID and LocationID are added only when non-blank, so
        // buildAchievementSelect receives just the constraints that apply.
        Map params = new HashMap();
        params.put("ID", logId);
        if (isNotBlank(userId)) {
            params.put("UserID", userId);
        }
        if (isNotBlank(locationId)) {
            params.put("LocationID", locationId);
        }

        String sql = "SELECT " + SqlQueries.buildAchievementSelect(params);
        results = database.executeQuery(sql);
        // Only the first row is shown; with no match, the ID check below keeps the table from
        // being built.
        results.next();

        // build detail table
        if (isNotNullString(results.getString("ID"))) {
            // Stored rich-text fields and accumulated comments are written straight into message
            // view cells. DateTime is converted from UTC to the viewer's offset.
            appendString(str,
                    "<table class=\"table table-condensed table-striped\">"
                    + "<tr><td>" + translateLabel(userContext, "Log ID") + ": </td>"
                    + "<td>" + results.getString("ID") + "</td></tr>"
                    + "<tr><td>" + userContext.getUserLabel() + "-ID:</td>"
                    + "<td>" + results.getString("UserID") + "</td></tr>"
                    + "<tr><td>" + translateLabel(userContext, "DateTime Registered") + "</td>"
                    + "<td>" + formatDateAmPm(userContext.timeZoneOffset, results.getString("DateTime")) + "</td></tr>"
                    + "<tr><td>" + translateLabel(userContext, "Date") + "</td>"
                    + "<td>" + results.getString("Date") + "</td></tr>"
                    + "<tr><td>" + translateLabel(userContext, "Achievements") + ": </td>"
                    + "<td><div class=\"messageview\"> " + results.getString("Achievements") + "</div></td></tr>"
                    + "<tr><td>" + translateLabel(userContext, "Challenges") + ": </td>"
                    + "<td><div class=\"messageview\"> " + results.getString("Challenges") + "</div></td></tr>"
                    + "<tr><td>" + translateLabel(userContext, "Proposed Solutions") + ": </td>"
                    + "<td><div class=\"messageview\">" + results.getString("ProposedSolutions") + "</div></td></tr>"
                    + "<tr><td>" + translateLabel(userContext, "Comments") + "</td>"
                    + "<td><div class=\"messageview\"> " + results.getString("Comments") + "</div></td></tr>");

            // comment form
            if (userContext.hasAccessId(178)) {
                // The form posts back to this page and carries save2 and the log ID, which
                // triggers the comment branch above on the next request.
                appendString(str,
                        "<tr><td>" + translateLabel(userContext, "Add a Comment") + "</td>"
                        + "<td>" + "<form   method=\"post\" targetcontainer=\"1\" >");

                // The servlet's hidden tokens are written inside the form so that they are
                // submitted along with the comment.
                writeHiddenTokens(str, servletName, userContext);

                appendString(str,
                        "<input name=\"ID\" type=\"hidden\" value=\"  " + results.getString("ID") + "\" />"
                        + "<input name=\"save2\" type=\"hidden\" value=\"1\" />");
                // maxlength 150 limits the comment length in the browser only; the server side
                // does not check it.
                renderTextArea(str, userContext, "Comment", "", translateLabel(userContext, "Comment"), null, true, new String[]{"rows", "3", "maxlength", "150"});
                appendString(str,
                        "     <label> <input class=\"btn btn-primary\"  type=\"submit\" value=\"Submit\" /></label></form></td>    </tr>      \n\t\t   \n");
            }
            appendString(str, "</table>");
        }
        // The result set is closed after the last read, including the case where no row matched.
        results.close();

        renderResponse(request, response, database, userContext, translateLabel(userContext, "View Daily Achievements Log's Details"), str, reportRun);
    }

    /**
     * @see HttpServlet#getServletInfo()
     */
    @Override
    public String getServletInfo() {
        return "Servlet/Page Achievement_ViewDetails";
    }

}
