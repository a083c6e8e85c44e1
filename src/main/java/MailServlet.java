/*
 * Sends a fixed test mail and reports the outcome as plain text. The session is validated first,
 * the recipient defaults to a fixed address unless a non-blank "to" parameter is given, and
 * sendMailWithLog gets the same builder that collects the response. Any exception, including one
 * from validation, turns into its message plus a stack trace in the body. The headers and the body
 * are written only after all of this, so every path ends with one plain-text, no-cache response.
 */
import java.io.IOException;
import java.io.PrintWriter;
import java.sql.SQLException;

import javax.servlet.ServletException;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet(name = "mail", urlPatterns = {"/mail", "/mail.jsp"})
public class MailServlet extends BankedCashServlet {

    @Override
    public void processRequest(HttpServletRequest request, HttpServletResponse resp, MySqlDatabase db, UserContext uc) throws ServletException, IOException, SQLException {
        StringBuilder resps = new StringBuilder();

        try {
            // Inside the try, so an exception thrown here skips the mail and appears in the
            // response body instead.
            validateSession(request, resp, uc, db, 5, false);
            appendString(resps, "About to trigger mailer");

            String mailTo = "recipient@mail.example", sub, msgs;

            // A missing or blank "to" leaves the default recipient in place.
            String to = getParam(request,"to");
            if (isNotBlank(to)) {
                mailTo = to;
            }


            sub = "Test Mail With Custom Mail Server";

            msgs = "Hello this mail is from custom mail sever;";

            // The response builder is passed in as well, so the mailer's own output lands in the
            // same body; only a false return adds the error text below.
            if (!sendMailWithLog(db, uc,
                    0, mailTo, sub, msgs, null, true, true, resps)) {
                // The fixed sentence has no separator before the subject, so the subject follows
                // "valid" directly, and a newline follows the subject and then the message.
                appendString(resps, new StringBuilder().append("Error Sending Mail! Please ensure your Internet Connection or Mail Server is reachable and  Mail Login Credentials valid").
                        append(sub).append("\n").append("").append(msgs).append("\n").toString());
            } else {
                appendString(resps, "Mail Went Successfully");
            }

        } catch (Exception e) {
            appendString(resps, e.getMessage());
            printStackToBuilder(e, resps);
        }

        // Placed after the try/catch so that success, mail failure and exceptions all produce a
        // response.
        PrintWriter out = resp.getWriter();
        setPlainTextHeaders(resp);
        setNoCacheHeaders(resp);
        printObject(out, resps);
    }

    @Override
    public String getServletInfo() {
        return "Bar code caller";
    }

}
