/*
 * Edits one of the current user's e-mail templates. The default branch loads the row by ID and
 * SenderID and renders a form posting rpMode 5, with the ID read-only, the name editable and the
 * editor prefilled with the stored body. On save the row is looked up again to get its file name.
 * The sanitized body then overwrites that file in place and only the Name column is updated, so
 * the Path value stays the same.
 */
import java.sql.SQLException;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet(name = "User_MailTemplate_Edit", urlPatterns = { "/User_MailTemplate_Edit", "/User_MailTemplate_Edit.jsp" })
public class MailTemplateEditServlet extends BaseServlet {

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
                    String ID = getHtmlEscapedParam(request, "ID");
                    String Name = getHtmlEscapedParam(request, "Name");
                    String body = sanitizeRichHtml(getParamText(request, "body"));
                    // All three fields are required; a blank body is refused here, unlike the
                    // compose page, which substitutes a placeholder.
                    if (isBlank(ID) || isBlank(Name) || isBlank(body)) {
                        throw new Exception("Either  ID or Body or Name not provided");
                    }

                    String path = user.serverConfig.getProperty("ClientResPath") + "/ClientRes/";
                    // The lookup exists only to learn which file in the ClientRes folder holds
                    // this template's body.
                    QueryResult rs = db.executeQuery("SELECT * FROM `mailtemplate` where `SenderID`="
                            + user.getUserId() + " and `ID`='" + sqlText(ID) + "'");
                    rs.next();
                    // The file is rewritten before the name is updated.
                    writeTextFile(path + rs.getString("Path"), body);
                    // The update filters on SenderID as well as ID, matching the lookup above.
                    db.executeUpdate("update  `mailtemplate` set  `Name`= '" + sqlText(Name) + "' where `SenderID`="
                            + user.getUserId() + " and `ID`='" + sqlText(ID) + "'");
                    logSubmission(request, db, user);
                    user.setNotice("Email Template with name:  '" + Name + "'<br/> Saved");

                } catch (SQLException se) {
                    logSqlError(db.getLastQuery(), se, user, getServletName());
                } catch (Exception ex) {
                    user.setError(ex.getMessage());
                }
                appendReply(sb, user, null);
                break;
            default:

                String ID = getHtmlEscapedParam(request, "ID");
                QueryResult rs = db.executeQuery("SELECT * FROM `mailtemplate` where `SenderID`="
                        + user.getUserId() + " and `ID`='" + sqlText(ID) + "'");
                rs.next();
                // The form posts rpMode 5, which the save branch handles in the same way as rpMode
                // 4.
                writeDataEntryForm(sb, user, sn, new String[] { "rpMode", "5" });
                renderReadonlyInput(sb, user, "ID", rs.getString("ID"), "ID");

                renderRequiredTextInput(sb, user, "Name",
                        rs.getString("Name"), translateLabel(user, "Template Name"));

                appendString(sb, "<textarea id=\"" + sn
                        + "body\" class=\"htmleditable\" name=\"body\"  style=\"display:none\">");
                // The stored body goes into the hidden textarea that the rich-text editor is built
                // from, and is posted back as body.
                appendString(sb, asIs(readMailTemplateBody(user, rs)));
                appendString(sb, "</textarea>");
                writeDefaultFormControls(sb, user, sn);
                break;

        }
        renderResponse(request, response, db, user, translateLabel(user, "Edit E-Mail Template"), sb, rpMode);
    }

    // Doubles backslashes and single quotes so the value stays inside its quoted SQL literal; null
    // is returned as null.
    private static String sqlText(String value) {
        return value == null ? null : value.replace("\\", "\\\\").replace("'", "''");
    }

    @Override
    public String getServletInfo() {
        return "Servlet/Page IMail_compose";
    }

}
