/*
 * Maps /RunUpgradesSpecial to a servlet that overrides request processing and the license check
 * with empty bodies, so neither runs any upgrade work here; getServletInfo returns a fixed label.
 */
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet(name = "RunUpgradesSpecial", urlPatterns = {"/RunUpgradesSpecial"})

public class SpecialUpgradeRunnerServlet extends BankedCashServlet {

    @Override
    public void processRequest(HttpServletRequest request, HttpServletResponse response, MySqlDatabase db, UserContext userContext) {


    }

    @Override
    protected void checkLicense(HttpServletRequest request, HttpServletResponse response, MySqlDatabase db, UserContext userContext) {

    }

    @Override
    public String getServletInfo() {
        return "Servlet/Page RunUpgradesSpecial";
    }
}
