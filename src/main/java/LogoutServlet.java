/*
 * Logs the caller out on /logout and /logout.jsp. It deletes session rows from the per-user
 * database's session table and records the logout when a user is signed in. It then builds a new
 * UserContext that keeps only the client, device and password-state fields of the old one and
 * stores it in the HTTP session under "user". It ends by forwarding to the login page with
 * fromlogout=1.
 */
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

@WebServlet(name = "Logout", urlPatterns = {"/logout", "/logout.jsp"})
public class LogoutServlet extends BaseServlet {

    /**
     * Main Method for processing Http Post and Get Requests.
     *
     * @param request
     * @param response
     * @param conn
     * @param user
     */
    @Override
    public void processRequest(HttpServletRequest request,
            HttpServletResponse response, MySqlDatabase conn, UserContext user) throws javax.servlet.ServletException, java.io.IOException {

        String filter = "";

        // For a signed-in user, rows for the user's UID are deleted as well as this session's row,
        // so the account's other session rows go too. Both branches also purge rows whose
        // LastUpdated is older than the timeout: a timeout of 20 builds
        // SUBTIME(UTC_TIMESTAMP(),'00:20:00').
        if (user.hasUser()) {//remove the session flag                
            filter = "delete from  `" + user.dbName + "`.`session`  where  "
                    + "`SessionID`='" + quoteLiteral(getSessionId(request)) + "'  or "
                    + "`UID`=" + user.getUserId()
                    + "  or `LastUpdated` < SUBTIME(UTC_TIMESTAMP(),'00:" + user.getSessionTimeout() + ":00')";
            conn.execute(filter);
            logActivity(request, user, conn, translate2(user, "Logged Out"));
        } else {//remove the session flag
            filter = "delete from  `" + user.dbName + "`.`session`  where  "
                    + "`SessionID`='" + quoteLiteral(getSessionId(request)) + "'"
                    + "   or `LastUpdated` < SUBTIME(UTC_TIMESTAMP(),'00:" + user.getSessionTimeout() + ":00')";
            conn.execute(filter);
        }

        deleteGlobalSession(user, conn);

        // Only these fields carry over to the new context; every other field keeps whatever a new
        // UserContext starts with.
        boolean pwdrchanged = user.passwordReset;
        boolean usingAppClient = user.usingAppClient;
        boolean pwdexpired = user.expired;
        boolean allowremember = user.allowRemember;
        String ip = user.ipAddress;
        String timeVal = user.timestamp;
        String deviceName = user.deviceName;
        int sessionIndex = user.sessionIndex;
        String latLon = user.latLon;
        String geoAddress = user.geoAddress;
        String userIsp = user.isp;

        UserContext temp = new UserContext();
        temp.passwordReset = pwdrchanged;
        temp.usingAppClient = usingAppClient;
        temp.expired = pwdexpired;
        temp.allowRemember = allowremember;
        temp.ipAddress = ip;
        temp.timestamp = timeVal;
        temp.deviceName = deviceName;
        temp.sessionIndex = sessionIndex;
        temp.latLon = latLon;
        temp.geoAddress = geoAddress;
        temp.isp = userIsp;

        // get session else create 
        HttpSession ses = request.getSession(true);
        if (ses != null) {

            // remove all unwanted keys
            ses.removeAttribute("user");
            // Objects stored under config and conn are dropped before the reduced context replaces
            // the old user entry.
            ses.removeAttribute("config");
            ses.removeAttribute("conn");
            ses.setAttribute("user", temp);

        }

        String justReloaded = getParam(request, "_wsrl");

        // A non-blank _wsrl parameter puts a settings-changed title on the new context before the
        // login page is shown.
        if (isNotBlank(justReloaded)) {
            temp.setPrintTitle(translateLabel(temp, "System settings was changed! Please login afresh"));
        }

        forwardPage(request, response, "/login.jsp?fromlogout=1");

    }

    // Has no body; processRequest does all the work and ends by forwarding.
    @Override
    protected void renderPage(HttpServletRequest request,
            HttpServletResponse response,
            UserContext user, MySqlDatabase conn, int action2) {
    }

    // Doubles each backslash and each single quote so the session id fits inside the quoted SQL
    // literal above, e.g. ab'c becomes ab''c; null comes back as null.
    private static String quoteLiteral(String value) {
        if (value == null) {
            return null;
        }
        return value.replace("\\", "\\\\").replace("'", "''");
    }

    /**
     * Returns a short description of the servlet.
     *
     * @return a String containing servlet description
     */
    @Override
    public String getServletInfo() {
        return "Short description";
    }

}
