/*
 * Edits one department row. Without a save mode it loads the `depts` row named by the ID parameter
 * and fills a form with its current values. That form posts back with rpMode 5 and the key in a
 * read-only DID field. Modes 4 and 5 read DID, Name and Functions, update that row, log the change
 * and set a notice, or record an error. Output for every mode goes through renderResponse.
 */
import java.sql.SQLException;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Servlet implementation class Admin_DeptEditServlet
 */
@WebServlet(name = "Admin_DeptEdit", urlPatterns = {"/Admin_DeptEdit", "/Admin_DeptEdit.jsp"})
public class AdminDeptEditServlet extends BaseServlet {

    /**
     * Main request processing entry point.
     *
     * @param request     The HttpServletRequest object relating to the client
     *                    request.
     * @param response    Servlet response mapping to the client request.
     * @param db          Database connection object.
     * @param userContext The current user's session context.
     */
    @Override
    public void processRequest(HttpServletRequest request, HttpServletResponse response, MySqlDatabase db, UserContext userContext) {
        // Page setup and the module "27" access check run before any branch, so they apply to both
        // the form and the update.
        renderPage(request, response, userContext, db);
        hasModuleAccess(request, userContext, db, "27", true);
        String scriptName = getScriptName(request);
        StringBuilder PageContent = new StringBuilder();
        // 1 to 3 add nothing, 4 and 5 update, and 0 or any other value shows the prefilled form.
        int rpMode = getIntParam(request, "rpMode");
        switch (rpMode) {
            case 1:

            case 2:

            case 3:

                break;
            case 4:

            case 5:

                try {
                    loadConfiguration(request, db, userContext);
                    // DID passes through getIntParam and back to text, so only a number reaches
                    // the WHERE clause.
                    String DID = String.valueOf(getIntParam(request, "DID"));
                    // Name and Functions are taken through getHtmlEscapedParam before they are
                    // placed in the update.
                    String Name = getHtmlEscapedParam(request, "Name");
                    String Functions = getHtmlEscapedParam(request, "Functions");
                    // If either value is blank, the update is skipped and the message becomes the
                    // user's error.
                    if (isBlank(Name) || isBlank(Functions)) {
                        throw new Exception("Either Name, OR Functions  not provided");
                    }
                    // The affected-row count is not read here; the notice below is set whenever
                    // this statement completes without an exception.
                    db.executeUpdate("update  `depts` set  `Name`='" + Name + "' ,"
                            + "`Functions`='" + Functions + "'"
                            + " where `ID`=" + DID);
                    setupRequestDefaults(request, db, userContext);
                    logActivity(request, userContext, db, translate2(userContext, "Updated") + " " + translate2(userContext, userContext.getDepartmentLabel()) + " " + translate2(userContext, "with") + " ID:" + DID);
                    // The notice shows the ID in quotes, for example "with ID: '7'  Updated".
                    userContext.setNotice(userContext.getDepartmentLabel() + " with ID: '" + DID + "'  Updated");
                } catch (SQLException ex) {
                    // SQL failures are logged with the last query and set no user error; other
                    // exceptions set their message as the error.
                    logSqlError(db.getLastQuery(), ex, userContext, getServletName());
                } catch (Exception ex) {
                    userContext.setError(ex.getMessage());
                }
                // Appended after either outcome, so the reply carries the notice or the error.
                appendReply(PageContent, userContext, null);
                break;
            case 0:

            default:
                // ID comes from the query string, for example the view page's edit link
                // "Admin_DeptEdit.jsp?_durl=1&ID=7", and is reduced to a number.
                String ID = String.valueOf(getIntParam(request, "ID"));
                QueryResult rst = db.executeQuery("SELECT * FROM `depts` where `ID`=" + ID);
                // Only the first row returned is used to prefill the form.
                rst.next();
                // rpMode 5 sends the submitted form into the update branch, which 4 shares.
                writeDataEntryForm(PageContent, userContext, scriptName, new String[]{"rpMode", "5"});
                // The key is shown read-only under the name DID, which is the name the update
                // branch reads back.
                renderReadonlyInput(PageContent, userContext, "DID", rst.getString("ID"), "ID");
                renderRequiredTextInput(PageContent, userContext, "Name", rst.getString("Name"), translateLabel(userContext, "Name"));
                renderTextArea(PageContent, userContext, "Functions", rst.getString("Functions"), translateLabel(userContext, "Functions"), null, true, new String[]{"rows", "2", "maxlength", "200"});
                writeDefaultFormControls(PageContent, userContext, scriptName);
                // Closed only after every field has been copied into the form.
                rst.close();
        }
        // Runs for every mode; the title appends "s" to the department label.
        renderResponse(request, response, db, userContext, translateLabel(userContext, "Edit") + " " + userContext.getDepartmentLabel() + "s", PageContent, rpMode);

    }

    @Override
    public String getServletInfo() {
        return "Servlet/Page Admin_DeptEdit";
    }
}
