/*
 * Registers one daily achievement entry per submission. When rpMode is not 1 to 5, the page shows
 * an entry form whose hidden rpMode=4 posts back to the same servlet. Modes 4 and 5 validate the
 * posted date and rich-text fields, insert one row into `achievements`, record the activity and
 * set a notice or error. Modes 1 to 3 append nothing. Every branch writes into one StringBuilder,
 * which renderResponse wraps under a translated title after the module 176 access check.
 */
import java.sql.SQLException;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

// achievement log registration page - for registering daily achievements
@WebServlet(name = "Achievement_Reg", urlPatterns = {
    "/Achievement_Reg",
    "/Achievement_Reg.jsp"
})
public class AchievementRegServlet extends BaseServlet {

    @Override
    public void processRequest(HttpServletRequest request, HttpServletResponse response, MySqlDatabase database, UserContext userContext) {
        renderPage(request, response, userContext, database);

        // verify access - achievements module (176)
        hasModuleAccess(request, userContext, database, "176", true);

        String servletName = getScriptName(request);

        StringBuilder str = new StringBuilder();
        // The switch treats every value other than 1 to 5 as the default form branch.
        int reportRun = getIntParam(request, "rpMode");

        switch (reportRun) {
            case 1:
            case 2:
            case 3:
                // These modes leave the body empty, so only the page frame from renderResponse is
                // sent.
                break;
            case 4:
            case 5:
                try {
                    // Every call in this try block, this one included, aborts the rest of the save
                    // if it throws. Control then goes to the matching catch below, so no row is
                    // inserted.
                    checkResubmission(request, database, userContext);

                    // submit new achievement log
                    enforceEntryLimit2(database, userContext, "`achievements`", translateLabel(userContext, "Achievement Log"));

                    String date = getZonedDateParam(request, userContext, "Date");
                    // Each rich-text field is sanitized as HTML first and then escaped for SQL,
                    // because the result is embedded inside a quoted literal in the INSERT.
                    String achievements = escapeSql(sanitizeRichHtml(getParamText(request, "Achievements")));
                    String challenges = escapeSql(sanitizeRichHtml(getParamText(request, "Challenges")));
                    String proposedSolutions = escapeSql(sanitizeRichHtml(getParamText(request, "ProposedSolutions")));
                    // Only Date and Achievements are required; Challenges and ProposedSolutions
                    // may be blank. The exception message becomes the user's error through the
                    // catch below.
                    if (isBlank(date)) {
                        throw new Exception("No Date Specified ");
                    }
                    if (isBlank(achievements)) {
                        throw new Exception("No Achievements Specified ");
                    }

                    // `ID`=NULL lets the database assign the key. `DateTime` is stamped by the
                    // server in UTC, while `Date` is the zoned date the user picked.
                    database.executeUpdate("INSERT INTO `achievements` set `ID`=NULL, `UserID`=" + userContext.getUserId()
                            + ", `LocationID`=" + userContext.getLocationId() + ", `Date`='" + date + "'"
                            + ", `DateTime`=UTC_TIMESTAMP()"
                            + ", `Achievements`='" + achievements + "'"
                            + ", `Challenges`='" + challenges + "'"
                            + ", `ProposedSolutions`='" + proposedSolutions + "'"
                            + "");
                    int logId = database.getLastInsertId();
                    // An insert id of 0 counts as a failed save, and throwException routes it to
                    // the error catch.
                    if (logId == 0) {
                        throwException("Could Not Save Record");
                    }

                    logSubmission(request, database, userContext);

                    logActivity(request, userContext, database, translate2(userContext, "Registered")
                            + " " + translate2(userContext, "Achievement") + " " + translate2(userContext, "Log")
                            + " " + translate2(userContext, "with") + " ID:" + logId);

                    // The pieces are joined without spaces, e.g. id 42 gives "Achievement Log with
                    // ID:42Registered".
                    userContext.setNotice("Achievement Log with ID:" + logId + "Registered");
                } catch (SQLException sqle) {
                    // SQL failures are logged together with the last query text instead of being
                    // set as the user's error message.
                    logSqlError(database.getLastQuery(), sqle, userContext, getServletName());
                } catch (Exception e) {
                    userContext.setError(e.getMessage());
                }

                // This runs after both success and failure, so the body carries whichever notice
                // or error was set.
                appendReply(str, userContext, null);
                break;
            default:

                writeDataEntryForm(str, userContext, servletName, new String[]{"rpMode", "4"});

                // Date and Achievements are flagged as required here, which matches the
                // server-side checks in the save branch.
                renderDateDropdown(str, userContext, "Date", "-1", "", "Date", true);
                renderTextArea(str, userContext, "Achievements", "", translateLabel(userContext, "Achievements"), "htmleditable", true, new String[]{"rows", "3"});
                renderTextArea(str, userContext, "Challenges", "", translateLabel(userContext, "Challenges"), "htmleditable", false, new String[]{"rows", "3"});
                renderTextArea(str, userContext, "ProposedSolutions", "", translateLabel(userContext, "Proposed Solutions"), "htmleditable", false, new String[]{"rows", "3"});

                writeDefaultFormControls(str, userContext, servletName);

                break;
        }

        renderResponse(request, response, database, userContext, translateLabel(userContext, "Register Daily Achievements"), str, reportRun);
    }

    /**
     * @see HttpServlet#getServletInfo()
     */
    @Override
    public String getServletInfo() {
        return "Servlet/Page Achievement_Reg";
    }
}
