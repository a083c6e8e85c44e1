/*
 * Lets a user choose a second authentication factor. The view creates a fresh TOTP secret, shows
 * it as a QR code for apps, offers links that send that secret's current code by mail or SMS, and
 * stores the code in the session. The save branch checks the submitted token for the chosen type,
 * then writes twofa and twofa_token to users_pw. Data reaches the save step only through the
 * hidden twofa_token field and the session attribute twofa_test_code, so the mail and SMS options
 * pass only after a view in the same session. After saving, the in-memory fields failedLogins and
 * userAgent take the new type and secret, and a recovery phrase derived from them is shown.
 */
import com.warrenstrange.googleauth.GoogleAuthenticator;
import com.warrenstrange.googleauth.GoogleAuthenticatorKey;
import com.warrenstrange.googleauth.GoogleAuthenticatorQRGenerator;
import java.sql.SQLException;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet(name = "User_2faConfig", urlPatterns = {"/User_2faConfig",   "/User_2faConfig.jsp"})
public class TwoFactorConfigServlet extends BaseServlet {

    @Override
    public String getServletInfo() {
        return "Servlet/Page User_2faConfig";
    }

    @Override
    public void processRequest(HttpServletRequest request, HttpServletResponse response, MySqlDatabase db, UserContext user) {
         
        renderPage(request, response, user, db);
        String scriptName = getScriptName(request);
        String strScriptName = "";
        StringBuilder sb = new StringBuilder();

        // The view's form posts rpMode 5; both 4 and 5 reach the save branch.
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
                    String v = getHtmlEscapedParam(request, "twofa");
                    // A blank twofa value ends the save with "no option was provided" before
                    // anything is written.
                    if (isBlank(v)) {
                        throw new Exception("no option was provided");
                    }
                    // A code that matches none of the cases below leaves n empty and goes straight
                    // on to the update with no token check.
                    int twofa = parseIntSafe(v);
                    String v_token = getHtmlEscapedParam(request, "twofa_token");
                    String n = "";
                    switch (twofa) {
                        case 3:
                            n = "Authentication-Apps";
                            // For app authentication, getAbsIntValue returning 0 counts as no
                            // code. Otherwise authorize checks the code against the secret posted
                            // back in twofa_token.
                            int topt_token = getAbsIntValue(request, "test_token");
                            if (topt_token == 0) {
                                throw new Exception("App Generated Token code was not provided");
                            }
                            GoogleAuthenticator totpGen = new GoogleAuthenticator();

                            if (!totpGen.authorize(v_token, topt_token)) {
                                throw new Exception("Could not validate the given token code. You may try again");
                            }
                            break;
                        case 4:
                            n = "EMail-Authentication-Code";
                            String mail = user.getExMail();
                            if (!MailSender.isValidAddress(mail)) {
                                throw new Exception("Your email: " + mail + " is invalid and thus cannot be used");
                            }
                            // The posted code is boxed to Integer and compared with the session
                            // attribute the view stored. equals fails when the attribute is absent
                            // or holds a different value.
                            if (!Integer.valueOf(getAbsIntValue(request, "test_token_mail")).equals(request.getSession(true).getAttribute("twofa_test_code"))) {
                                throw new Exception("Could not validate the given token code. You may try again");
                            }
                            break;
                        case 5:
                            n = "SMS-Authentication-Code";
                            // Repeats the view's four SMS availability checks (SMSEnabled setting,
                            // non-empty SMSAPIURL, access id 212, a valid phone number) before
                            // comparing test_token_sms with the session code.
                            if (user.getSettingInt("SMSEnabled") == 0) {
                                throw new Exception("SMS sending not enabled and thus cannot be used");
                            }
                            if (user.getSettingText("SMSAPIURL").isEmpty()) {
                                throw new Exception("SMS API not PROVIDED and thus cannot be used");
                            }
                            if (!user.hasAccessId(212)) {
                                throw new Exception("You dont have the priviledge for sending SMS thus cannot be used");
                            }
                            String mobile = user.getMobileNumber();
                            if (!isPhoneNumber(mobile)) {
                                throw new Exception("Your mobile: " + mobile + " is invalid and thus cannot be used");
                            }
                            if (!Integer.valueOf(getAbsIntValue(request, "test_token_sms")).equals(request.getSession(true).getAttribute("twofa_test_code"))) {
                                throw new Exception("Could not validate the given token code. You may try again");
                            }
                            break;
                        // Disabling skips every token check, and the twofa_token sent with the
                        // form is still stored.
                        case 0:
                            n = "NONE/DISABLED";
                            break;
                    }

                    // twofa is an int, so it is written as plain digits. The secret goes through
                    // escapeSqlLiteral, and the user id is written as given.
                    String q = "update `users_pw` set `twofa`='" + twofa + "'" + ",`twofa_token`='" + escapeSqlLiteral(v_token) + "'" + " where `UID`= '" + user.getUserId() + "'";
                    db.executeUpdate(q);
                    // These two fields hold the new type code and secret in memory; the view reads
                    // failedLogins to mark the current type.
                    user.failedLogins = twofa;//update in memory
                    user.userAgent = v_token;
                    String recovery = "";
                    // The recovery phrase is produced only when a factor is enabled; for 0 the
                    // notice omits it.
                    if (twofa != 0) {
                        // recovery phrase: upper-case hash split into dash-separated groups
                        StringBuilder sb_recovery = new StringBuilder(sha1Hex(user.failedLogins + " " + user.userAgent).toUpperCase());
                        int len = sb_recovery.length();
                        // len is read before any insert, and each insert shifts later text by one.
                        // For example, "ABCDEFGHIJKLM" (13 chars) gets inserts at 5 and 10, giving
                        // "ABCDE-FGHI-JKLM": a first group of five, then groups of four.
                        for (int a = 4; a < len; a += 5) {
                            sb_recovery.insert(a + 1, "-");
                        }
                        recovery = sb_recovery.toString();
                    }
                    logSubmission(request, db, user);
                    logActivity(request, user, db, translate2(user, "Changed") + " " + translate2(user, "2FA info"));
                    // The notice carries a script that removes the twofa_container_removeable
                    // block, so the old form disappears after a save.
                    user.setNotice("Second factor for authentication changed to "  + n+"<script>$('#twofa_container_removeable').remove();</script>"+ (twofa!=0 ? "<br/><br/>Your recovery phrase: <code>" + recovery + "</code>"
                            + "<br/>Keep it in a safe/secure place. Should you loose access to your 2fa authentication device, you will need this to access your account and reset your 2fa" : ""));

                } catch (SQLException ex) {
                    // SQL failures are only logged, and the reply then has no notice from this
                    // branch.
                    logSqlError(db.getLastQuery(), ex, user, getServletName());
                } catch (Exception e) {
                    // Validation messages go back as an error; unlike the password page, the user
                    // stays logged in.
                    user.setError(e.getMessage());
                }
                appendReply(sb, user, null);
                break;
            default: //View Mode
                strScriptName = scriptName;
                appendString(sb, "<script type=\"text/javascript\">\t  pU.ps.");
                appendString(sb, strScriptName);
                appendString(sb, ".Validate=function()\n");
                appendString(sb, "{\n");
                // The emitted Validate function reads the selector as a number. For types 3 to 5
                // it requires a non-empty token, and for mail and SMS it also compares the token
                // with local_token, the code written into the page further down.
                appendString(sb, "var c=$$$('");
                appendString(sb, strScriptName);
                appendString(sb, "twofa_selector')*1;");
                appendString(sb, "switch(c){");
                appendString(sb, "     case 3:");
                appendString(sb, "if($$$('");
                appendString(sb, strScriptName);
                appendString(sb, "test_token_topt')==''){alert('Enter token code generated by the app');return false;}\n");
                appendString(sb, "     break;\n");

                appendString(sb, "     case 4:\n");
                appendString(sb, "             if($$$('");
                appendString(sb, strScriptName);
                appendString(sb, "test_token_mail')==''){alert('Enter token code sent to your email');return false;}\n");
                appendString(sb, "             if($$$('");
                appendString(sb, strScriptName);
                appendString(sb, "test_token_mail')!=local_token){alert('Entered token code is not correct');return false;}\n");
                appendString(sb, "     break;\n");

                appendString(sb, "     case 5:\n");
                appendString(sb, "             if($$$('");
                appendString(sb, strScriptName);
                appendString(sb, "test_token_sms')==''){alert('Enter token code sent to mobile number');return false;}\n");

                appendString(sb, "             if($$$('");
                appendString(sb, strScriptName);
                appendString(sb, "test_token_sms')!=local_token){alert('Entered token code is not correct');return false;}\n");
                appendString(sb, "     break;\n");

                appendString(sb, "}");

                appendString(sb, "\t\treturn true;\n");
                appendString(sb, "}\n");
                appendString(sb, "</script>");

                // The form posts rpMode 5 to User_2faConfig.jsp with the Validate function above
                // as its validator.
                writeDataEntryForm(sb, user, scriptName, new String[]{
                    "rpMode", "5", "action", "User_2faConfig.jsp", "validator", "pU.ps." + scriptName + ".Validate"
                });
                appendString(sb, "<div id=\"twofa_container_removeable\"><div class=\"callout callout-info\">          <p >");
                appendString(sb, translateLabel(user, "Second Factor Authentication(2FA)"
                        + " adds an extra layer of security/protection from un-authorized access of your account "));
                appendString(sb, "</p>");
                appendString(sb, "</div>");

                // Reflects user.failedLogins. A value with no matching option, such as 2, marks
                // nothing, so the disabled select shows its first option.
                writeFormGroupField(sb,user, translateLabel(user, "Current Authentication Type"),
                        ("<select class=\"form-control\" disabled><option " + (user.failedLogins == 0 ? "selected" : "") + ">None/Disabled</option>"
                        + "<option " + (user.failedLogins == 1 ? "selected" : "") + " >" + translateLabel(user, "Hardware Token") + "</option>"
                        + "<option " + (user.failedLogins == 3 ? "selected" : "") + " >" + translateLabel(user, "Authentication Apps( Google-Authenticator, Authy, LastPass etc)") + "</option>"
                        + "<option " + (user.failedLogins == 4 ? "selected" : "") + " >" + translateLabel(user, "E-Mail Authentication Code") + "</option>"
                        + "<option " + (user.failedLogins == 5 ? "selected" : "") + " >" + translateLabel(user, "SMS Authentication Code") + "</option>"
                        + "</select>"));

                // onchange hides every twofactor_config block and shows the one whose class ends
                // in the chosen value; for example, 4 shows twofactor_config4. The empty "Select"
                // option combined with required forces a choice.
                writeFormGroupField(sb, user, translateLabel(user, "Switch to"),
                        ("<select class=\"form-control\" name=\"twofa\" required id=\"" + strScriptName + "twofa_selector\" "
                        + "onchange=\"$('.twofactor_config').hide();$('.twofactor_config'+this.value).show();\""
                        + " >"
                        + "<option value=\"\" >Select</option>"
                        + "<option value=\"0\" >None/Disabled</option>"
                        + "<option value=\"1\" disabled >" + translateLabel(user, "Hardware Token") + "</option>"
                        + "<option value=\"3\" >" + translateLabel(user, "Authentication Apps( Google-Authenticator, Authy, LastPass etc)") + "</option>"
                        + "<option value=\"4\" >" + translateLabel(user, "E-Mail Authentication Code") + "</option>"
                        + "<option value=\"5\" >" + translateLabel(user, "SMS Authentication Code") + "</option>"
                        + "</select>"));

                appendString(sb, "<div class=\"twofactor_config twofactor_config0 twofactor_config_na \"></div>");
                appendString(sb, "<div class=\"twofactor_config twofactor_config1\" style=\"display:none;\"><p>Hardware token config not yet available</p></div>");
                appendString(sb, "<div class=\"twofactor_config twofactor_config2\" style=\"display:none;\"><p>ERPRev Authentication App</p></div>");

                appendString(sb, "<div class=\"twofactor_config twofactor_config3\" style=\"display:none;text-align:center;\">");
                // A new secret is created on every view, so each reload gives a new QR code,
                // hidden secret and test code. Saving uses whichever secret the submitted page
                // carried.
                GoogleAuthenticator generator = new GoogleAuthenticator();
                String mySecretTokenKey;
                String qrCodeText;
                GoogleAuthenticatorKey secret = generator.createCredentials();
                mySecretTokenKey = secret.getKey();
                // The issuer label is substringRange(company name, 0, 15) and the account label is
                // userId-clientId. The URL is encoded because it travels in the iframe's query
                // string.
                qrCodeText = urlEncode(GoogleAuthenticatorQRGenerator.getOtpAuthTotpURL(substringRange(user.getCompanyName(), 0, 15), user.getUserId() + "-" + user.getClientId(), secret));
                // The current TOTP code for the new secret. The same number goes into the session,
                // into local_token, and into the mail and SMS links, so any of them can be checked
                // on save.
                int myToken = generator.getTotpPassword(mySecretTokenKey);
                // the code sent by mail or SMS, checked again when the form is saved
                request.getSession(true).setAttribute("twofa_test_code", myToken);
                appendString(sb, "<script>var local_token='" + (myToken) + "';</script>");
                appendString(sb, "<input type=\"hidden\" name=\"twofa_token\" value=\"" + mySecretTokenKey + "\"/>");
                appendString(sb, "<iframe src=\"qrcodeframe.jsp?w=200&h=200&qr=" + qrCodeText + "\" style=\"width:220px;height:220px;border:none;\" ></iframe>");
                appendString(sb, "<p>Install on your mobile-device any TOTP compatible app like Google-Authenticator, Authy, LastPass etc</p>");
                appendString(sb, "<p>Using the app, add an account and scan the QR code displayed above</p>");
                appendString(sb, "<p>Enter the code generated by the app into the box below </p>");
                // The input name test_token is what the app case reads on save.
                renderIntegerInput(sb, user, "test_token", "", "Enter token code", strScriptName + "test_token_topt", false);
                appendString(sb, "</div>");

                appendString(sb, "<div class=\"twofactor_config twofactor_config4\" style=\"display:none;text-align:right;\">");
                // The send link and code input appear only when the address passes isValidAddress;
                // otherwise only a warning is shown.
                boolean mail_ok = true;
                String mail = user.getExMail();
                appendString(sb, ("<p>Email: " + (mail) + "</p>"));

                if (!MailSender.isValidAddress(mail)) {
                    mail_ok = false;
                    appendString(sb, ("<p class='text-warning'>Your email: " + (mail) + " is invalid and thus cannot be used</p>"));
                }
                if (mail_ok) {
                    appendString(sb, "<a class=\"btn btn-success\" target=\"blank\" href=\"User_Mail.jsp?Subject=Authentication Test code&body=Authentication Test code: " + (myToken)
                            + "&To=" + mail + "&rpMode=4\">Click here to send a test Mail to your EMail address</a>");
                    appendString(sb, "<p>Enter the code sent to your email into the box below </p>");
                    renderIntegerInput(sb, user, "test_token_mail", "", "Enter EMail token code", strScriptName + "test_token_mail", false);
                }
                appendString(sb, "</div>");

                appendString(sb, "<div class=\"twofactor_config twofactor_config5\" style=\"display:none;text-align:right;\">");
                // sms_ok starts true, and each failed check clears it and adds its own warning, so
                // several warnings can appear together. The link and input appear only if all four
                // checks pass.
                boolean sms_ok = true;

                if (user.getSettingInt("SMSEnabled") == 0) {
                    sms_ok = false;
                    appendString(sb, "<p class='text-warning'>SMS sending not enabled and thus cannot be used</p>");
                }
                if (user.getSettingText("SMSAPIURL").isEmpty()) {
                    sms_ok = false;
                    appendString(sb, "<p class='text-warning'>SMS API not PROVIDED and thus cannot be used</p>");
                }
                if (!user.hasAccessId(212)) {
                    sms_ok = false;
                    appendString(sb, "<p class='text-warning'>You dont have the priviledge for sending SMS thus cannot be used</p>");
                }
                String mobile = user.getMobileNumber();
                appendString(sb, ("<p>Mobile Number: " + (mobile) + "</p>"));
                if (!isPhoneNumber(mobile)) {
                    sms_ok = false;
                    appendString(sb, ("<p class='text-warning'>Your mobile: " + (mobile) + " is invalid and thus cannot be used</p>"));
                }
                if (sms_ok) {
                    appendString(sb, "<a class=\"btn btn-success\"  target=\"blank\" href=\"User_SMS.jsp?body=SMS Authentication Test code: " + (myToken)
                            + "&To=" + mobile + "&rpMode=4\">Click here to send a test SMS to your number</a>");
                    appendString(sb, "<p>Enter the code sent to your mobile number into the box below </p>");
                    renderIntegerInput(sb, user, "test_token_sms", "", "Enter SMS token code", strScriptName + "test_token_sms", false);
                }
                appendString(sb, "</div>");
                appendString(sb, "<div>");
                writeDefaultFormControls(sb, user, scriptName);
                break;
        }
        renderResponse(request, response, db, user, translateLabel(user, "Second Factor Authentication(2FA)"), sb, mode, false);
    }

    // Builds the escaped text one character at a time. Each backslash is doubled, each single
    // quote becomes two quotes, and NUL becomes backslash-0; every other character is copied
    // unchanged. For example, a'b\c becomes a''b\\c. A null input returns null.
    private static String escapeSqlLiteral(String value) {
        if (value == null) {
            return null;
        }
        StringBuilder out = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            switch (c) {
                case '\\':
                    out.append("\\\\");
                    break;
                case '\'':
                    out.append("''");
                    break;
                case '\0':
                    out.append("\\0");
                    break;
                default:
                    out.append(c);
            }
        }
        return out.toString();
    }
}
