/*
 * Serves an admin page that creates a named pre-defined privilege group. The default branch
 * renders a Description field and the module access panel and posts back with rpMode 4. Modes 4
 * and 5 insert the group into prepriv, owned by the caller. The session check and the module 20 or
 * 22 check run first, and every path ends in renderResponse.
 */
import java.sql.SQLException;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * User Privilege Create Servlet.
 * 
 * Allows creation of pre-defined privilege groups that can be
 * assigned to users. Privileges are selected via module access checkboxes.
 */
@WebServlet(name = "Admin_UserPriv_Create", urlPatterns = {"/Admin_UserPriv_Create", "/Admin_UserPriv_Create.jsp"})
public class AdminUserPrivCreateServlet extends BaseServlet {

    @Override
    public void processRequest(HttpServletRequest request, HttpServletResponse response,
            MySqlDatabase db, UserContext user) {
        this.validateSession(request, response, user, db);
        this.hasAnyModuleAccess(request, user, db, "20,22", true);
        String scriptName = this.getScriptName(request);

        StringBuilder reply = new StringBuilder();

        int mode = this.getIntParam(request, "rpMode");

        switch (mode) {
            case 1:
            case 2:
            case 3:
                break;

            case 4:
            case 5:
                //submited
                try {
                    this.loadConfiguration(request, db, user);
                    String Description = this.getParam(request, "Description");

                    String InAccess = this.getParam(request, "Access");


                    // A blank Description stops the save before any database work; the submitted
                    // Access value is not checked for blankness here.
                    if (this.isBlank(Description)) {
                        throw new Exception("Name or Description not provided");
                    }
                    // Submitted codes pass through user.intersectAccess and are stored as "0:" +
                    // result + ":", the same shape the user edit page writes to users.Access.
                    String Access = user.intersectAccess(InAccess);
                    Access = "0:" + Access + ":";

                    //creating the privilege group
                    String i = " INSERT INTO";
                    i += " `prepriv` set  `ID`=null ";
                    // The group is owned by the caller, and the user edit page lists groups by
                    // this UserID.
                    i += " ,`UserID` =" + user.getUserId() + "";

                    i += " ,`Description`=" + sqlQuote(Description);
                    i += " ,`Modules` =" + sqlQuote(Access);
                    i += " ,`DateTimeCreated`=UTC_TIMESTAMP()";
                    db.execute(i);
                    // The new key is read back after the insert, and a value of 0 is reported as a
                    // failed save.
                    int registeredID = db.getLastInsertId();

                    if (registeredID == 0) {
                        this.throwException("Could Not Save Record");
                    }
                    this.logSubmission(request, db, user);
                    user.setNotice("Pre-defined set of privileges  with ID: " + registeredID + " registered");

                } catch (SQLException ex) {
                    // SQL failures are logged with the last executed query; other exceptions
                    // become the user's error text, and both fall through to appendReply.
                    this.logSqlError(db.getLastQuery(), ex, user, this.getServletName());
                } catch (Exception ex) {
                    user.setError(ex.getMessage());
                }

                appendReply(reply, user, null);
                break;
            default:
                this.writeDataEntryForm(reply, user, scriptName, new String[]{"rpMode", "4"});

                this.renderRequiredTextInput(reply, user, "Description", "", translateLabel(user, "Description"));
                // The hidden Access field starts as a single space, and its value at submit time
                // is what the insert branch reads as Access.
                this.appendString(reply, "<input name=\"Access\" id=\"" + scriptName + "Access\" type=\"hidden\" value=\" \" />"
                        + "       <div class=\"scrolldiv removeifmobile\" id=\"" + scriptName + "garntedpri\">"
                        + "<h3 class=\"header left\">" + this.translateLabel(user, "Select Privileges ") + "</h3>");

                AccessPrivilegeWriter.writeAccessPanel(reply, user, scriptName, db);

                this.appendString(reply, "</div>\n");
                this.writeDefaultFormControls(reply, user, scriptName);
                break;
        }

        this.renderResponse(request, response, db, user, this.translateLabel(user, "Create Pre-defined Privilege Group"), reply, mode);
    }

    /** Quotes a value as an SQL string literal, escaping backslashes and quotes; null becomes NULL. */
    private static String sqlQuote(String value) {
        // Null becomes the unquoted keyword NULL; otherwise backslashes are doubled before quotes,
        // e.g. O'Brien becomes 'O''Brien'.
        if (value == null) {
            return "NULL";
        }
        return "'" + value.replace("\\", "\\\\").replace("'", "''") + "'";
    }

    @Override
    public String getServletInfo() {
        return "Servlet/Page Admin_UserPriv_Create";
    }
}
