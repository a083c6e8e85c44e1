/*
 * Sends a test e-mail to the address in the To parameter, attaching the server's 404.html page,
 * after rendering the page and checking access to any of the listed modules. For rpMode 1 through
 * 5 nothing is sent. Any other value builds a timestamped subject and HTML body and sends them
 * through sendMailWithLog. The success text or the exception message is collected in a buffer that
 * renderResponse then outputs with mode 6.
 */
import java.sql.SQLException;
import java.util.ArrayList;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet(name = "User_Mailtest", urlPatterns = {"/User_Mailtest", "/User_Mailtest.jsp"})
public class UserMailTestServlet extends BaseServlet {

    @Override
    public void processRequest(HttpServletRequest request, HttpServletResponse response, MySqlDatabase database, UserContext userContext) {
        String errmsg;
        renderPage(request, response, userContext, database);
        hasAnyModuleAccess(request,
                userContext,
                database,
                "82,213,216,218",
                true
        );
        getScriptName(request);
        errmsg = "";
        StringBuilder outx = new StringBuilder();
        // Modes 1 to 5 fall straight through to rendering, so only other rpMode values attempt a
        // send.
        switch (getIntParam(request, "rpMode")) {
            case 1:
            case 2:
            case 3:
            case 4:
            case 5: {
                break;
            }
            default: {
                // A zero mail flag records an error and flushes the collected messages through
                // finishResponse.
                if (userContext.getMailEnabled() == 0) {
                    userContext.setError("Email sending not enabled");
                    appendMessages(outx, userContext);
                    finishResponse(response, outx);
                }
                try {
                    String to = getHtmlEscapedParam(request, "To");
                    String subject = "TEST MAIL ON: " + formatDateTimeAmPm(userContext.timeZoneOffset);
                    String message = "TEST MAIL ON: <b>" + formatDateTimeAmPm(userContext.timeZoneOffset) + "</b>";
                    String f404File = getRealPathOrSlash(this.getContext(), "/") + "/404.html";
                    ArrayList<String[]> list = new ArrayList<>();
                    list.add(new String[]{"HTML File Attachment", f404File});
                    // The attachment list holds label and path pairs. A false result is turned
                    // into an exception, so the catch below writes its message in place of the
                    // success text.
                    if (!sendMailWithLog(database, userContext, 0, to, subject, message, list, true, true, outx)) {
                        throwException("Error Sending Mail! Please ensure your Internet Connection or Mail Server is reachable and  Mail Login Credentials valid");
                    }
                    appendString(outx, "MAIL SENT SUCCESSFULLY");
                } catch (Exception e) {
                    appendString(outx, e.getMessage());
                }
                appendString(outx, "");
            }
        }
        renderResponse(request, response, database, userContext, translateLabel(userContext, ""), outx, 6);
    }

    @Override
    public String getServletInfo() {
        return "Servlet/Page " + "IMail_composeexec";
    }
}
