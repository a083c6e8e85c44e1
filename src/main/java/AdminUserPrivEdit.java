/*
 * Shows and saves the edit form for a pre-defined privilege group owned by the current user. The
 * default mode loads the group row and writes a form that posts back with rpMode 5. That form
 * holds the Description field, an UpdateUsers checkbox, a hidden Access field seeded with the
 * stored Modules string, and the privilege panel from AccessPrivilegeWriter. Modes 4 and 5 store
 * the submitted Description and Access in `prepriv` and can copy the new module list to every user
 * mapped to the group. The outcome is reported through the user's notice or error and then
 * appendReply.
 */
import java.sql.SQLException;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet(name = "Admin_UserPriv_Edit", urlPatterns = {"/Admin_UserPriv_Edit", "/Admin_UserPriv_Edit.jsp"})
public class AdminUserPrivEdit extends BaseServlet {

    @Override
    public void processRequest(HttpServletRequest request, HttpServletResponse response, MySqlDatabase db, UserContext user) {
        renderPage(request, response, user, db);
        hasAnyModuleAccess(request, user, db, "20,22", true);
        String reqscript, ts;
        String id = getSanitizedParam(request, "ID");
        reqscript = getScriptName(request);
        ts = "";
        StringBuilder replyxml = new StringBuilder();
        int rpMode = getIntParam(request, "rpMode");
        switch (rpMode) {
            case 1:
            case 2:
            case 3:
                break;
            case 4:
            case 5:
                try {
                    loadConfiguration(request, db, user);
                    String name = getHtmlEscapedParam(request, "Description");
                    String permission = getHtmlEscapedParam(request, "Access");
                    // UpdateUsers comes from the checkbox rendered with checked value "1" and
                    // unchecked value "0"; only 1 starts the copy to mapped users.
                    int updatePrivToStaffWithPreDefPrivModel = getAbsIntValue(request, "UpdateUsers");
                    // A blank name stops the save before any SQL runs; the message reaches
                    // setError through the generic catch.
                    if (isBlank(name)) {
                        throw new Exception("Name or Description not provided");
                    }

                    // A missing or non-numeric ID fails here with NumberFormatException, caught
                    // below, so no update runs.
                    long privId = Long.parseLong(String.valueOf(id).trim());

                    String profile_modules = user.intersectAccess(permission);

                    // stored as a colon-delimited module list
                    profile_modules = "0:" + profile_modules + ":";

                    String sql = " update `prepriv` set "
                            + "    `Description`='" + name + "'"
                            + "  ,`Modules` ='" + profile_modules + "'"
                            + "  where `ID`=" + privId + " and `UserID` =" + user.getUserId() + "";

                    int rec_updated = db.executeUpdate(sql);
                    // Users are updated only when the group update touched a row, so an ID that is
                    // missing or owned by someone else changes no users.
                    if ((updatePrivToStaffWithPreDefPrivModel == 1) && (rec_updated > 0)) {
                        // update all users mapped to this pre-defined privilege group
                        sql = "update `users` set `Access`='" + profile_modules + "' where `UID`!=1 and `AccessGroupID`=" + privId;
                        // The `UID`!=1 condition leaves user 1's Access unchanged even when that
                        // user is mapped to the group.
                        db.executeUpdate(sql);
                    }
                    // Logging and the saved notice run only when every earlier step succeeded.
                    logSubmission(request, db, user);
                    user.setNotice("Pre-defined set of privileges  with ID: " + id + " Saved");
                } catch (SQLException ex) {
                    // SQL failures are logged with the last query run, and other failures become
                    // the user's error; either way appendReply below reports the result.
                    logSqlError(db.getLastQuery(), ex, user, getServletName());
                } catch (Exception ex) {
                    user.setError(ex.getMessage());
                }

                appendReply(replyxml, user, null);
                break;
            default:
                QueryResult loginRS = db.query("SELECT * FROM `prepriv` where `ID`='" + id + "' and `UserID` =" + user.getUserId() + "");
                loginRS.next();
                // Posting with rpMode 5 sends the submitted form to the save branch above.
                writeDataEntryForm(replyxml, user, reqscript,
                        "rpMode", "5");

                renderReadonlyInput(replyxml, user, "ID", loginRS.getString("ID"));
                renderTextInput(replyxml, user, "Description", loginRS.getString("Description"), translateLabel(user, "Description"));
                renderCheckboxWithScript(replyxml, user, "UpdateUsers", "1", "0", false, "Update all " + user.getUserLabel() + "'s that are  mapped to this pre-defined privilege group", null);
                // The hidden Access field starts with the stored colon-separated module list, and
                // its id carries the script-name prefix.
                appendString(replyxml, "<input name=\"Access\" id=\"" + reqscript + "Access\" type=\"hidden\" value=\"   "
                        + loginRS.getString("Modules") + "\" />"
                        + "       <div class=\"scrolldiv \" id=\"" + reqscript + "garntedpri\">"
                        + " \n<h3 class=\"header left\">" + translateLabel(user, "Select Privileges ") + "</h3>");

                // START ACCESS PRIVILEGE WRITER
                AccessPrivilegeWriter.writeAccessPanel(replyxml, user, reqscript, db);

                // END ACCESS PRIVILEGE WRITER
                appendString(replyxml, "</div>\n");

                writeDefaultFormControls(replyxml, user, reqscript
                );
        }

        renderResponse(request, response, db, user, translateLabel(user, "Edit Pre-defined Privilege Group"), replyxml, rpMode);
    }

    /**
     * Returns a short description of the servlet.
     *
     * @return a String containing servlet description
     */
    @Override
    public String getServletInfo() {
        return "Servlet/Page Admin_UserPriv_Edit";
    }
}
