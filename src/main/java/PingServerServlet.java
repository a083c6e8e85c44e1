/*
 * Answers a session ping in plain text with no caching. When validateSession succeeds, the reply
 * is the CSRF parameter name and token as name=token. If validation or building that pair throws
 * anything, the reply is just "1".
 */
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet(
        name = "pingserver",
        urlPatterns = {"/pingserver"})
public class PingServerServlet extends BaseServlet {

    @Override
    public void processRequest(HttpServletRequest request, HttpServletResponse response, MySqlDatabase db, UserContext user) throws java.io.IOException {

        String xml = "1";
        try {
            validateSession(request, response, user, db, 5, false);
            xml = user.csrfParam + '=' + user.csrfToken;
        } catch (Exception ignore) {
        }

        setPlainTextHeaders(response);
        setNoCacheHeaders(response);
        response.getWriter().write(xml);

    }

}
