/*
 * Serves a page on which the account with user id 1 can ask for its password to be reset, and
 * handles the form that page posts back. A post carrying proceed is checked against the captcha
 * held in the HTTP session and for four non-blank contact fields, then mailed to the configured
 * admin address. Its outcome becomes a notice or an error on the user context. The page is then
 * written as a login-style HTML document whose message area shows that outcome, followed by the
 * form for user id 1 or a callout for anyone else. Nothing is written when isWeb is false.
 */
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import nl.captcha.Captcha;

@WebServlet(name = "ResetUserOnePassword", urlPatterns = {"/ResetUserOnePassword", "/ResetUserOnePassword.jsp"})
public class ResetUserOnePasswordServlet extends BaseServlet {

    @Override
    public void processRequest(HttpServletRequest request, HttpServletResponse response, MySqlDatabase conn, UserContext user) throws java.io.IOException {

        StringBuilder htmlScript = new StringBuilder();

        if (this.isWeb) {

            // The hidden proceed field in the form below marks a submission; a plain visit skips
            // straight to rendering.
            if (isNotBlank(getParam(request, "proceed"))) {
                // Each failed check below throws an Exception carrying a translated message, which
                // the catch turns into the page's error. The mail is therefore sent only after
                // every check passes.
                try {

                    HttpSession ses = request.getSession(true);
                    // validate the captcha 

                    String captchaCode = getParam(request, "CAPTCHA");
                    // A missing code fails at once. This path and every later one first removes
                    // the stored captcha, so each stored captcha is checked at most once.
                    if (!isNotBlank(captchaCode)) {
                        ses.removeAttribute("simpleCaptcha");
                        throw new Exception(translateLabel(user, "please enter the codes specified by the image in the box below it"));
                    }

                    Captcha captcha = (Captcha) ses.getAttribute("simpleCaptcha");

                    // A null attribute, such as one left after an earlier attempt removed it,
                    // fails the same way as a wrong code.
                    if (captcha == null || !captcha.isCorrect(captchaCode)) {
                        ses.removeAttribute("simpleCaptcha");
                        throw new Exception(translateLabel(user, "Wrong security code! You may try again"));
                    }

                    // remove from session
                    ses.removeAttribute("simpleCaptcha");

                    // Read through getHtmlEscapedParam because each value is placed into the HTML
                    // mail body below; all four must be non-blank.
                    String contactEmail = getHtmlEscapedParam(request, "contactemail");
                    String contactMobile = getHtmlEscapedParam(request, "contactmobile");
                    String contactName = getHtmlEscapedParam(request, "contactname");
                    String contactAddress = getHtmlEscapedParam(request, "contactaddress");

                    if (isBlank(contactAddress) || isBlank(contactName)
                            || isBlank(contactMobile) || isBlank(contactEmail)) {
                        throw new Exception(translateLabel(user, "Please fill the form completely"));
                    }

                    // The body joins the OrgName and ClientID server properties, the device
                    // timestamp, name and IP, and the four given contact values, separated by
                    // <br/> tags. It goes to the adminemail server property through sendMailFull.
                    // htmlScript is still empty when it is passed there.
                    String messgVal = "<br/>Company Name: " + user.serverConfig.getProperty("OrgName")
                            + "<br/>Client-ID: " + user.serverConfig.getProperty("ClientID")
                            + "<br/>System: " + user.timestamp + "-" + user.deviceName
                            + "<br/>IP: " + user.ipAddress
                            + "<br/><br/>Given Contact Name: " + contactName
                            + "<br/>Given Contact Address: " + contactAddress
                            + "<br/>Given Contact Mobile: " + contactMobile
                            + "<br/>Given Contact Email: " + contactEmail
                            + "<br/><br/>Please verify the contact info given "
                            + "with what is on file, contact the owner to confirm , before reseting the root password";


                    // send request
                    sendMailFull(conn, user, 0,
                            user.serverConfig.getProperty("adminemail"), // email receipent 
                            "Root Password Reset Request from portal.example",
                            messgVal, // email body 
                            null,
                            true,
                            false,
                            5,
                            htmlScript);

                    // Reached only when the mail call returned without throwing.
                    user.setNotice("The provided info will be verified and you may be contacted for confirmation before your password is reset");
                } catch (Exception ex) {
                    // Any exception lands here, including one from sendMailFull. Its message
                    // becomes the user's error and is printed to standard output only when
                    // debugLogging is on.
                    if (user.debugLogging) {
                        System.out.println(ex.getMessage());
                    }
                    user.setError(ex.getMessage());
                }
            }

            // write like html outer
            writeDoctype(htmlScript, user);
            // write title
            writeTitle(htmlScript, user, "Password Reset Request");
            // write meta tags
            writeMetaTags(htmlScript, user);

            // boostrap CSS scripts
            writeBootstrapCss(htmlScript, user);

            // The head is closed only after the doctype, title, meta tags and Bootstrap CSS have
            // been written above.
            writeHeadEnd(htmlScript, user);

            appendString(htmlScript, "<body class=\"hold-transition login-page\"><div class=\"login-box\">");

            writeLoginHeader(htmlScript, user);

            appendString(htmlScript, "<div class=\"login-box-body\">");
            // the request's outcome, set above, is shown on the page it answers
            StringBuilder alerts = new StringBuilder();
            appendMessages(alerts, user);
            appendString(htmlScript, alerts.toString());

            // Only user id 1 gets the request form. It has no action attribute, so it posts back
            // to this same URL with proceed=1. Its field names must match the parameters read
            // above: contactaddress, contactemail, contactmobile, contactname and CAPTCHA.
            if (user.getUserId() == 1) {// only admin  

                appendString(htmlScript, "    <h3 class='center'>"
                        + translateLabel(user, "Password Reset Request") + "</h3>"
                        + "    <form   method=\"post\" >"
                        + "<input type=\"hidden\" name=\"proceed\" value=\"1\" >"
                        + "<p>"
                        + translateLabel(user, "Provide accurately the information requested below as was given when the account was setup. ")
                        + "<br/>"
                        + translateLabel(user, "Your account password will be reset after verification of the info provided")
                        + "</p>"
                        + "<div class=\"form-group has-feedback\">"
                        + "<input   name=\"contactaddress\"   class=\"form-control\" placeholder=\"" + translateLabel(user, "Company Address") + "\"  required "
                        + getAutocompleteOffAttrs()
                        + ">"
                        + "<span class=\"glyphicon form-control-feedback\"></span>"
                        + "</div>"
                        + "<div class=\"form-group has-feedback\">"
                        + "<input   name=\"contactemail\" type=\"email\"  class=\"form-control\" placeholder=\"" + translateLabel(user, "Email Address") + "\"  required "
                        + getAutocompleteOffAttrs()
                        + ">"
                        + "<span class=\"glyphicon form-control-feedback\"></span>"
                        + "</div>"
                        + "<div class=\"form-group has-feedback\">"
                        + "<input   name=\"contactmobile\"  type=\"text\"  class=\"form-control\" placeholder=\"" + translateLabel(user, "Mobile Number") + "\"  required "
                        + getAutocompleteOffAttrs()
                        + ">"
                        + "<span class=\"glyphicon form-control-feedback\"></span>"
                        + "</div>"
                        + "<div class=\"form-group has-feedback\">"
                        + "<input   name=\"contactname\"  type=\"text\"  class=\"form-control\" placeholder=\"" + translateLabel(user, "Contact Name") + "\"  required "
                        + getAutocompleteOffAttrs()
                        + ">"
                        + "<span class=\"glyphicon  form-control-feedback\"></span>"
                        + "</div>"
                        + "<div class=\"form-group text-center\">"
                        + "<img src='captcha.jsp' />"
                        + "</div>"
                        // captcha drawer
                        + "<div class=\"form-group has-feedback\">"
                        + "          <input name=\"CAPTCHA\"   id=\"catpcha\" type=\"text\" class=\"form-control\" placeholder=\"" + translateLabel(user, "Enter the code displayed above") + "\" title=\"" + translateLabel(user, "Enter Codes Displayed by the image") + "\" required "
                        + getAutocompleteOffAttrs()
                        + ">"
                        + "<span class=\"glyphicon glyphicon-sunglasses form-control-feedback\"></span>"
                        + "</div>"
                        + "<div class=\"row\">"
                        + "<div class=\"col-xs-8\">"
                        + "</div>"
                        + "<div class=\"col-xs-4\">"
                        // submit button
                        + "          <button id=\"submitbuton\"  type=\"submit\" class=\"btn btn-primary btn-block btn-flat\">" + translateLabel(user, "Proceed") + "</button>"
                        + "</div>"
                        + "</div>"
                        + "    </form>"
                        + "</div>"
                        + "");
            } else {
                // Every other user sees only a callout that points them to an administrator.
                appendString(htmlScript, "<div class='callout callout-info'> Contact your system-admin or any other admin-user that has priviledge to reset user-password. <br/>"
                        + translateLabel(user, "So that he/she can reset your password.")
                        + "</div>");
            }

            appendString(htmlScript, "</div><!-- /.login-box -->");

            // jQuery is written after the login box closes, followed by an empty script block and
            // the end of the body.
            writeJQuery(htmlScript, user);

            // HTML and no-cache headers are set only once the whole page is built. The buffer then
            // goes to the response writer in one call.
            appendString(htmlScript, "<script type=\"text/javascript\" language=\"JavaScript\"></script>");

            // template end
            writeBodyEnd(htmlScript, user);

            // headers
            setHtmlHeaders(response);
            // no cache html headers
            setNoCacheHeaders(response);

            // objects
            printObject(response.getWriter(), htmlScript);

            htmlScript = null;
        }

    }

    // Has no body; processRequest builds and prints the whole page itself.
    @Override
    protected void renderPage(HttpServletRequest request,
            HttpServletResponse response,
            UserContext user, MySqlDatabase conn, int action2) {
    }

    /**
     * Returns a short description of the servlet.
     *
     * @return a String containing servlet description
     */
    @Override
    public String getServletInfo() {
        return "login form";
    }

}
