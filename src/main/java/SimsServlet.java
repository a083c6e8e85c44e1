/*
 * Redirects every GET and POST on the /sims paths with a 302. It rebuilds the full request URL
 * from scheme, host, explicit port, path and query, then swaps one fixed host name for another and
 * deletes every "/sims" in it. For example, path "/sims/sp?x=1" becomes "/sp?x=1", and a bare
 * "/sims" leaves an empty path after the port.
 */
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet(
        name = "sims",
        urlPatterns = {"/sims", "/sims/", "/sims/sp", "/sims/sp/"})
public class SimsServlet extends HttpServlet {

    protected void redirectToPortal(HttpServletRequest request, HttpServletResponse response) {
        String fullRequestUrl = request.getScheme() + "://" + request.getServerName() + ":" + request.getServerPort() + request.getRequestURI() + (request.getQueryString() != null ? "?" + request.getQueryString() : "");
        String portalUrl = fullRequestUrl.replace("legacy.example", "portal.example").replace("/sims", "");
        response.setStatus(HttpServletResponse.SC_FOUND);
        response.setHeader("Location", portalUrl);
    }

    protected void doGet(HttpServletRequest request, HttpServletResponse response) {
        redirectToPortal(request, response);
    }

    protected void doPost(HttpServletRequest request, HttpServletResponse response) {
        redirectToPortal(request, response);
    }

    public String getServletInfo() {
        return "Main Page/Application Layout structure";
    }

}
