/*
 * Edits one row of the `accounts` table, choosing what to do from the rpMode request parameter.
 * Modes 4 and 5 validate the posted ID, Code and Name, update the row, log the submission and
 * activity, and set a notice; modes 1 and 2 build an empty reply. Any other mode loads the row by
 * ID and renders a form that posts back with rpMode 5. Every branch ends by passing the built
 * reply and the mode to renderResponse.
 */
import java.sql.SQLException;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet(name = "Account_Edit", urlPatterns = {"/Account_Edit", "/Account_Edit.jsp"})
public class AccountEditServlet extends BaseServlet {

    @Override
    public void processRequest(final HttpServletRequest request, final HttpServletResponse response, MySqlDatabase db, UserContext userContext) {
        renderPage(request, response, userContext, db);
        hasModuleAccess(request, userContext, db, "509", true);
        
        String scriptName = getScriptName(request);

        StringBuilder reply = new StringBuilder();
        // Any value other than 1, 2, 4 or 5 falls to the default branch, which shows the edit
        // form.
        int rpMode = getIntParam(request, "rpMode");
        switch (rpMode) {
            case 1:
            case 2:
                break;
            case 4:
            case 5:
                try {
                    // This runs inside the try, so anything it throws becomes the user's error
                    // message and the update is skipped.
                    checkResubmission(request, db, userContext);
                    String ID = getHtmlEscapedParam(request, "ID");
                    String Code = getHtmlEscapedParam(request, "Code");
                    String Name = getHtmlEscapedParam(request, "Name");
                   
                   
                    // The fields are checked in the order ID, Code, Name, and only the first blank
                    // one is reported, with its label translated for the user.
                    if (isBlank(ID)) {
                        throw new Exception(translateLabel(userContext, "Record") + "-ID " + translateLabel(userContext, "not provided"));
                    } else if (isBlank(Code)) {
                        throw new Exception(translateLabel(userContext, "Code") + " " + translateLabel(userContext, "not provided"));
                    } else if (isBlank(Name)) {
                        throw new Exception(translateLabel(userContext, "Account Name") + " " + translateLabel(userContext, "not provided"));
                    }                   
                    // Normalises the ID before it goes into the SQL text, so " 0012 " becomes
                    // "12". A non-numeric ID throws NumberFormatException, which the generic catch
                    // turns into an error message before any update runs.
                    ID = String.valueOf(Long.parseLong(ID.trim()));

                    // Code and Name were HTML-escaped when read, so the escaped forms are what get
                    // stored.
                    db.executeUpdate(
                            "update  `accounts` set `Code`='" + Code + "'"
                            + ", `Name`='" + Name + "'"                                                   
                            + "  where `ID`=" + ID);

                    // Logging and the notice are reached only if the update did not throw.
                    logSubmission(request, db, userContext);

                    logActivity(request, userContext, db, translate2(userContext, "Updated") + " " + translate2(userContext, "Account")
                            + " " + translate2(userContext, "with") + " ID:" + ID);
                    userContext.setNotice(translateLabel(userContext, "Account") + " " + translateLabel(userContext, "with") + " ID: " + ID
                    + " " + translateLabel(userContext, "updated"));
                } catch (SQLException ex) {
                    // SQL failures go to logSqlError together with the text of the last query run.
                    logSqlError(db.getLastQuery(), ex, userContext, getServletName());
                } catch (Exception ex) {
                    userContext.setError(ex.getMessage());
                    
                }

                // This runs whether the update succeeded or failed.
                appendReply(reply, userContext, null);  
                break;
            default:
                String accountid = String.valueOf(getIntParam(request, "ID"));
                QueryResult rsAccount = db.executeQuery("SELECT * FROM `accounts` where `ID`=" + accountid);                                     
                rsAccount.next();
                // The hidden rpMode of 5 routes the submitted form into the update branch.
                writeDataEntryForm(reply, userContext, scriptName, "rpMode", "5");
                renderReadonlyInput(reply, userContext, "ID", rsAccount.getString("ID"), "ID");

                renderRequiredTextInput(reply, userContext, "Code", rsAccount.getString("Code"), translateLabel(userContext, "Code")); 
                renderRequiredTextInput(reply, userContext, "Name", rsAccount.getString("Name"), translateLabel(userContext, "Account Name"));
                writeDefaultFormControls(reply, userContext, scriptName);
                rsAccount.close();
                
                break;
        }

        renderResponse(request, response, db, userContext, translateLabel(userContext, "Edit") + " " + translateLabel(userContext, "Account"), reply, rpMode);
    }

    @Override
    public String getServletInfo() {
        return "Servlet/Page Account_Edit";
    }

}
