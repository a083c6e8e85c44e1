/*
 * Takes a location report from the browser after validating the session at level 3. The cleaned ll
 * and address parameters go to resolveGeoLocation together with the client's remote address, but
 * only when isWeb is set; the raw acur value is used only in debug logging.
 */
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet(
        name = "updateGPSLoc",
        urlPatterns = {"/updateGPSLoc", "/updateGPSLoc.jsp"})
public class UpdateGpsLocServlet extends BaseServlet {

    @Override
    public void processRequest(HttpServletRequest request, HttpServletResponse response, MySqlDatabase db, UserContext user) throws java.io.IOException {

        validateSession(request, response, user, db, 3, false);
        String ll = getCleanParam(request, "ll");
        String address = getCleanParam(request, "address");

        String acur = getParam(request, "acur");

        if (user.debugLogging) {
            System.out.println("Location:" + ll + "-" + acur + " " + address);
        }

        if (isWeb) {
            resolveGeoLocation(db, user, request.getRemoteAddr(), ll, address, null);
        }
        setJsonHeaders(response);
        setNoCacheHeaders(response);

        // The reply is uncached JSON built after resolveGeoLocation, so it shows any address that
        // call stored; when isWeb is false it shows the earlier values.
        printString(response.getWriter(), ""
                + "{ "
                + "\"geoid\":\"" + user.sessionIndex + "\" "
                + ",\"address\":\"" + user.geoAddress + "\" "
                + "}");

    }

    @Override
    public String getServletInfo() {
        return "Servlet/Page updateGPSLoc";
    }

}
