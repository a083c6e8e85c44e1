import java.io.IOException;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Answers "1" at the secure address: the insecure-request page asks it from the plain http page
 * (another origin) to learn that the browser reaches the application over https.
 */
@WebServlet(name = "ping", urlPatterns = {"/ping.jsp"})
public class PingServlet extends HttpServlet {

    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
        // The asking page is the plain-http origin. Without this header the browser would hide the
        // answer from its script.
        response.setHeader("Access-Control-Allow-Origin", "*");
        // The body is the single character "1", which the asking page checks for.
        response.setContentType("text/plain; charset=UTF-8");
        response.getWriter().write("1");
    }
}
