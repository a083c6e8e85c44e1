/*
 * Serves the change-password page. With no save mode it builds an entry form and a client-side
 * validator. With rpMode 4 or 5 it checks the old password against the stored salted hash and then
 * writes a new hash and salt. Both paths fill one StringBuilder, which renderResponse sends at the
 * end; renderPage runs before either branch. The form posts back to the same page with rpMode 4,
 * so the view and save branches form a round trip, and a failed old-password check clears the user
 * id and sends the browser to login.jsp.
 */
import java.sql.SQLException;
import java.security.SecureRandom;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet(name = "User_Cpass", urlPatterns = {"/User_Cpass", "/User_Cpass.jsp"})
public class ChangePasswordServlet extends BaseServlet {

    @Override
    public String getServletInfo() {
        return "Servlet/Page User_Cpass";
    }

    // Returns true unconditionally, whatever the state of the given user context.
    @Override
    protected boolean isUnlocked(UserContext user) {
        return true;
    }

    @Override
    public void processRequest(HttpServletRequest request, HttpServletResponse response, MySqlDatabase db, UserContext user) {
        renderPage(request, response, user, db);
        String scriptName = getScriptName(request);
        String strScriptName = "";
        StringBuilder sb = new StringBuilder();

        // rpMode 1 to 3 add nothing to the body, 4 and 5 save, and any other value renders the
        // form.
        int mode = getIntParam(request, "rpMode");
        switch (mode) {
            case 1:
            case 2:
            case 3:
                break;
            case 4: //Save Data
            case 5:
                try {
                    loadConfiguration(request, db, user);
                    String oldPwd = getQuoteEscapedParam(request, "OPassword");
                    String NewPwd = getQuoteEscapedParam(request, "NPassword");

                    // A row matches only when the stored Password equals SHA-256 of sha1(sha1(old
                    // password)) joined with that row's own Sa column, so the check reuses the
                    // salt saved by the update below.
                    String alr = ("SELECT `UID`  from `users_pw` where `UID`=" + user.getUserId() + " and `Password`=sha2(concat( sha1(sha1('" + oldPwd + "')),`Sa`),256) ");
                    QueryResult rs = db.executeQuery(alr);
                    try {
                        // Both a missing row and any exception from first() become the single
                        // "Invalid Password" message, which the generic catch below turns into a
                        // logout.
                        if (!rs.first()) {
                            throw new Exception("");
                        }
                    } catch (Exception e) {
                        throw new Exception("Invalid Password <br/> Change Denied <br/> You have been logged out of the system.");
                    }
                    // The salt's decimal text wraps the new password on both sides. For example,
                    // salt 42 and password "Ab1!" give sha1('42Ab1!42'). That value is stored in
                    // Sa and also appended to sha1(sha1(NewPwd)) before the SHA-256, which is the
                    // same shape the old-password query rebuilds from Sa.
                    long salt = new SecureRandom().nextLong();
                    String uquery = ("update `users_pw` set  `Password` = sha2( concat(sha1(sha1('" + NewPwd + "')),sha1('" + salt + NewPwd + salt + "')) ,256)");
                    uquery = (uquery + " ,`Sa`=sha1('" + salt + NewPwd + salt + "')");
                    // LastChanged takes the database server's UTC clock, not the application's.
                    uquery = (uquery + " ,`LastChanged`=UTC_TIMESTAMP()");
                    uquery = (uquery + " where `UID`= '" + user.getUserId() + "'");
                    db.executeUpdate(uquery);
                    // Clears the in-memory flag so the view no longer shows the forced-change
                    // warning.
                    user.forcePasswordChange = false;
                    logSubmission(request, db, user);
                    logActivity(request, user, db, translate2(user, "Changed") + " " + translate2(user, "Password"));
                    user.setNotice("Password changed<br/><br/><a href='User_2faConfig.jsp'>Configure or change your second factor for authentication</a>");
                } catch (SQLException ex) {
                    logSqlError(db.getLastQuery(), ex, user, getServletName());
                } catch (Exception e) {
                    user.setUserId(0);
                    user.setPrintTitle(e.getMessage());
                    user.setError("<script type='text/javascript'> alert('Reloading Page'); window.location='login.jsp';</script>");
                }
                // Runs after either outcome, so the reply carries whichever notice or error was
                // set above.
                appendReply(sb, user, null);
                break;
            default: //View Mode
                strScriptName = scriptName;
                // The emitted Validate function rejects a new password whose password_score
                // attribute is below 50, and one equal to the current password.
                appendString(sb, "<script type=\"text/javascript\">\t  pU.ps.");
                appendString(sb, strScriptName);
                appendString(sb, ".Validate=function()\n");
                appendString(sb, "{\n");
                appendString(sb, "if($('#");
                appendString(sb, strScriptName);
                appendString(sb, "NPassword').attr('password_score')<50) ");
                appendString(sb, " {alert('The password is not strong enough');return false;}\n");

                appendString(sb, "\t\tif($$$('");
                appendString(sb, strScriptName);
                appendString(sb, "OPassword')==$$$('");
                appendString(sb, strScriptName);
                appendString(sb, "NPassword') ) {alert('Old and new passwords are thesame');return false;}\n");

                appendString(sb, "\t\treturn true;\n");
                appendString(sb, "}\n");
                appendString(sb, "</script>");

                // The form posts rpMode 4 to User_Cpass.jsp and names the Validate function above
                // as its validator.
                writeDataEntryForm(sb, user, scriptName, new String[]{
                    "rpMode", "4", "action", "User_Cpass.jsp", "validator", "pU.ps." + scriptName + ".Validate"
                });
                if (user.forcePasswordChange) {
                    appendString(sb, "<div class=\"callout callout-warning\">          <p >");
                    appendString(sb, translateLabel(user, "You have to change your password before you can proceed with anything else!"));
                    appendString(sb, "</p>");
                    appendString(sb, "</div>");
                }
                appendString(sb, "<div class=\"callout callout-info\">          <p >");
                appendString(sb, translateLabel(user, "Your password should be at least 8 characters long. "));
                appendString(sb, "<br/>");
                appendString(sb, translateLabel(user, "It should contain at least one CAPITAL letter, one small letter, one NUMBER, and "
                        + " one special character. "));
                appendString(sb, "<br/>");
                appendString(sb, translateLabel(user, "Special characters such as "));
                appendString(sb, "<code>, . [ ] { } ! @ # $ % ^ * ( ) - _ + ; : </code>");
                appendString(sb, translateLabel(user, "can be used"));
                appendString(sb, "</p>");
                appendString(sb, "</div>");
                // Inline handlers that return false block paste, drop, drag and copy on the
                // current-password input.
                renderLabeledInput(sb, user, true, translateLabel(user, "Current Password"), new String[]{"id", "" + strScriptName + "OPassword", "name", "OPassword", "type", "password", "autocomplete", "off", "onpaste", "return false", "ondrop", "return false", "ondrag", "return false", "oncopy", "return false"});

                // Blur and keyup both call checkPasswordVal with the selector of the complexity
                // span, which is written directly after the input.
                writeFormGroupField(sb, user, translateLabel(user, "New Password"), "<input class=\"form-control\" onblur=\"checkPasswordVal(this,'span."
                        + strScriptName + "complexity')\"" + " onkeyup=\"checkPasswordVal(this,'span."
                        + strScriptName + "complexity')\"" + " name=\"NPassword\"" + " type=\"text\"" + " id=\"" + strScriptName + "NPassword\" "
                        + getAutocompleteOffAttrs() + " required" + " /> <span class=\"" + strScriptName + "complexity default\"></span>");

                writeDefaultFormControls(sb, user, scriptName);
                break;
        }
        renderResponse(request, response, db, user, translateLabel(user, "Change Password"), sb, mode);
    }

}
