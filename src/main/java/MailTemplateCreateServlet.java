/*
 * Creates an e-mail template for the current user. The default branch renders a form with a
 * required name and a hidden rich-text body editor that posts rpMode 4. Modes 4 and 5 write the
 * sanitized body to a new text file in the ClientRes folder under the ClientResPath setting, then
 * insert a mailtemplate row that holds the sender, the name and that file's name. The details and
 * edit pages read the body back from the same folder using the stored name.
 */
import java.sql.SQLException;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet(name = "User_MailTemplate_Create", urlPatterns = { "/User_MailTemplate_Create",
        "/User_MailTemplate_Create.jsp" })
public class MailTemplateCreateServlet extends BaseServlet {

    @Override
    public void processRequest(HttpServletRequest request,
            HttpServletResponse response, MySqlDatabase db, UserContext user) {
        renderPage(request, response, user, db);
        hasModuleAccess(request, user, db, "82", true);
        String sn = getScriptName(request), functionName = "";
        StringBuilder sb = new StringBuilder();
        int rpMode = getIntParam(request, "rpMode");
        String action = getScriptName(request);

        switch (rpMode) {

            case 1:
            case 2:
            case 3:
                break;
            case 4:
            case 5:
                try {
                    loadConfiguration(request, db, user);
                    String Name = getHtmlEscapedParam(request, "Name");
                    String body = sanitizeRichHtml(getParamText(request, "body"));
                    if (isBlank(Name) || isBlank(body)) {
                        throw new Exception("Either  Body, or Name not provided");
                    }
                    String path = user.serverConfig.getProperty("ClientResPath") + "/ClientRes/";
                    // The file name runs together the user id, an underscore, the current millis
                    // and a rounded random number from 0 to 10000: user 12 at 1000 ms with random
                    // 0.5 gives "12_10005000.txt".
                    String key = user.getUserId() + "_" + nowMillis() + Math.round(Math.random() * 10000.0) + ".txt";
                    // The body is written first; the row then stores only the file name, not the
                    // body itself.
                    writeTextFile(path + key, body);

                    db.executeUpdate("INSERT INTO `mailtemplate` (`DateTime`,`SenderID`,  `Name`, `Path`) VALUES "
                            + "(UTC_TIMESTAMP(),'" + user.getUserId() + "', '" + sqlText(Name) + "','" + key + "')");
                    logSubmission(request, db, user);
                    user.setNotice("Email Template with name:  '" + Name + "'<br/> Created");
                } catch (SQLException se) {
                    logSqlError(db.getLastQuery(), se, user, getServletName());
                } catch (Exception ex) {
                    user.setError(ex.getMessage());
                }
                appendReply(sb, user, null);
                break;
            default:
                writeDataEntryForm(sb, user, sn, new String[] { "rpMode", "4" });
                renderRequiredTextInput(
                        sb,
                        user,
                        "Name",
                        isNotNullString(getParamString(request, "Name")) ? getSanitizedParam(request,
                                "Name") : "", translateLabel(user, "Template Name"));

                appendString(sb, " \n<textarea id=\"" + sn
                        + "body\" class=\"htmleditable\" name=\"body\"  style=\"display:none\"></textarea>");
                writeDefaultFormControls(sb, user, sn);
                break;

        }
        renderResponse(request, response, db, user, translateLabel(user, "Create E-Mail Templates"), sb, rpMode);
    }

    // Doubles backslashes and single quotes so the value stays inside its quoted SQL literal:
    // O'Neil\x becomes O''Neil\\x, and null is returned as null.
    private static String sqlText(String value) {
        return value == null ? null : value.replace("\\", "\\\\").replace("'", "''");
    }

    @Override
    public String getServletInfo() {
        return "Servlet/Page IMail_compose";
    }

}
