/*
 * Maps /UpgradeSharedDB to a servlet that overrides both the license check and request processing
 * with empty bodies, so neither does any work here; getServletInfo returns a fixed label.
 */
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet(name = "UpgradeSharedDB", urlPatterns = {"/UpgradeSharedDB"})

public class UpgradeSharedDbServlet extends BankedCashServlet {

    @Override
    protected void checkLicense(HttpServletRequest request, HttpServletResponse response, MySqlDatabase db, UserContext userContext) {

    }

    @Override
    public void processRequest(HttpServletRequest request, HttpServletResponse response, MySqlDatabase db, UserContext userContext) {


    }

    @Override
    public String getServletInfo() {
        return "Servlet/Page UpgradeSharedDB";
    }
}
