/*
 * Registers a new department. A request without a save mode gets an entry form that posts back to
 * this servlet with rpMode 4. Modes 4 and 5 check the submitted Name and Functions, insert a
 * `depts` row, read back its generated ID, log the activity and set a notice. Any failure becomes
 * an error on the user context instead. Every mode ends in the same renderResponse call.
 */
import java.sql.SQLException;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Servlet implementation class Admin_DeptCreateServlet
 */
@WebServlet(name = "Admin_DeptCreate", urlPatterns = {"/Admin_DeptCreate", "/Admin_DeptCreate.jsp"})
public class AdminDeptCreateServlet extends BaseServlet {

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
        // Page setup and the module "27" access check run before the rpMode switch, so they apply
        // to the form and the save alike.
        renderPage(request, response, userContext, db);
        hasModuleAccess(request, userContext, db, "27", true);
        String scriptName = getScriptName(request);
        StringBuilder PageContent = new StringBuilder();
        // rpMode picks the branch: 1 to 3 add nothing, 4 and 5 save, and 0 or any other value (for
        // example 9) shows the form.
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
                    String NName = getCleanParam(request, "Name");
                    String NFunctions = getCleanParam(request, "Functions");
                    // No insert is attempted unless both values are non-blank; the thrown message
                    // reaches the user through setError in the generic catch.
                    if (isBlank(NName) || isBlank(NFunctions)) {
                        throw new Exception("Either Name, OR Functions  not provided");
                    }
                    // `ID` is given as NULL so the database assigns the key, which getLastInsertId
                    // then reads back.
                    int writeCount = db.executeUpdate("INSERT INTO `depts` (`ID` ,`Name` ,`Functions`) VALUES ( NULL , '"
                            + NName + "', '" + NFunctions + "')");
                    // A row count of zero or less is treated as failure and reported through the
                    // same generic catch.
                    if (writeCount <= 0) {
                        throw new Exception("Database Transaction failed");
                    }
                    // Read straight after the insert, before any other statement; the same ID is
                    // used in both the activity log and the notice.
                    int insertId = db.getLastInsertId();
                    setupRequestDefaults(request, db, userContext);
                    logActivity(request, userContext, db, translate2(userContext, "Registered") + " " + translate2(userContext, userContext.getDepartmentLabel()) + " " + translate2(userContext, "with") + " ID:" + insertId);
                    userContext.setNotice(userContext.getDepartmentLabel() + " with ID: " + insertId + "  registered");
                } catch (SQLException ex) {
                    // SQL failures are only logged together with the last query and set no user
                    // error; other exceptions set their message as the error.
                    logSqlError(db.getLastQuery(), ex, userContext, getServletName());
                } catch (Exception ex) {
                    userContext.setError(ex.getMessage());
                }
                // Runs whether the save worked or not, so the reply carries whichever notice or
                // error was set above.
                appendReply(PageContent, userContext, null);
                break;
            case 0:

            default:
                // The import link is shown only to the user whose ID is 1.
                appendString(PageContent, "" + (userContext.getUserId() == 1 ? "<p class=\"left\">  <a    href=\"Admin_DeptCreate_Import.jsp\" ><i class=\"taskicon fa fa-upload\"/>       Import Data </a>        </p> " : ""));

                // The hidden rpMode 4 sends the submitted form into the save branch of this same
                // servlet.
                writeDataEntryForm(PageContent, userContext, scriptName, new String[]{"rpMode", "4"});
                renderRequiredTextInput(PageContent, userContext, "Name", "", translateLabel(userContext, "Name"));
                renderTextArea(PageContent, userContext, "Functions", "", translateLabel(userContext, "Functions"), null, true, new String[]{"rows", "2", "maxlength", "200"});
                writeDefaultFormControls(PageContent, userContext, scriptName);
        }
        // Runs for every mode, including 1 to 3 where PageContent stays empty; the title appends
        // "s" to the department label.
        renderResponse(request, response, db, userContext, translateLabel(userContext, "Register") + " " + userContext.getDepartmentLabel() + "s", PageContent, rpMode);
    }

    @Override
    public String getServletInfo() {
        return "Short description";
    }

}
