import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import nl.captcha.Captcha;

/**
 * The login handler that res/js/login.js sends the login form to. It checks the user's password,
 * loads the user's context, opens the session that validateSession reads and answers with a
 * reply whose url names the next page: User_2fa.jsp when the user has a second factor set, else
 * home.jsp.
 */
@WebServlet(name = "LoginExec", urlPatterns = {"/LoginExec", "/LoginExec.jsp"})
public class LoginExecServlet extends BaseServlet {

    @Override
    public void processRequest(HttpServletRequest request, HttpServletResponse response, MySqlDatabase db, UserContext user) {
        StringBuilder sb = new StringBuilder();
        HttpSession session = request.getSession(true);
        // String.valueOf turns a missing attribute into the text "null" rather than null.
        int repeated = parseIntSafe(String.valueOf(session.getAttribute("loginrepeated")));
        String next = null;
        try {
            // after three failed attempts the login page shows the captcha, and its code is needed
            if (repeated > 2) {
                Captcha captcha = (Captcha) session.getAttribute("simpleCaptcha");
                // The captcha is removed before the check, so each code can be tried only once and
                // a new one is needed after a wrong entry.
                session.removeAttribute("simpleCaptcha");
                if (captcha == null || !captcha.isCorrect(getParam(request, "CAPTCHA"))) {
                    throw new Exception(translateLabel(user, "Wrong security code! You may try again"));
                }
            }
            int uid = getAbsIntParam(request, "ID");
            // The salted hash is computed in SQL with the row's own `Sa`. A wrong UID and a wrong
            // password both return no row and the same message.
            QueryResult rs = query(db, "SELECT `twofa`,`twofa_token` FROM `users_pw` WHERE `UID`=?"
                    + " AND `Password`=SHA2(CONCAT(SHA1(SHA1(?)),`Sa`),256)", uid, String.valueOf(getParam(request, "Password")));
            if (!rs.first()) {
                // Only a bad password raises the count. A wrong captcha throws before this point
                // and leaves it unchanged.
                session.setAttribute("loginrepeated", repeated + 1);
                throw new Exception(translateLabel(user, "Invalid User-ID or Password"));
            }
            int twofa = rs.getInt("twofa");
            String twofaToken = rs.getString("twofa_token");
            // Closed before the context loads, which also closes its statement.
            rs.close();
            loadUserContext(db, user, uid);
            loadSessionData(db, user);
            // the addresses an administrator allowed this user (Admin_UserEdit: single IPs or subnets);
            // the allowed days and hours are checked by validateSession on every page
            if (uid != 1 && user.getSettingInt("TimeRestrictedAccess") == 1 && !isBlank(user.accessIps)
                    && !isAddressAllowed(user.accessIps, request.getRemoteAddr())) {
                // User 1, and users with an empty address list, are never stopped here.
                throw new Exception(translateLabel(user, "You are not allowed to log in from this address"));
            }
            if (user.getSettingInt("TrackGeoLocation") == 1) {
                // A positive relogin_geoid reuses that stored record instead of resolving the
                // address again.
                if (getAbsIntParam(request, "relogin_geoid") > 0) {
                    loadGeoLocation(db, user, getAbsIntParam(request, "relogin_geoid"));
                } else {
                    resolveGeoLocation(db, user, request.getRemoteAddr(), getParam(request, "locip"),
                            getParam(request, "cityregionip"), getParam(request, "ispip"));
                }
            }
            // the session row that validateSession looks for on every page
            update(db, "DELETE FROM `session` WHERE `SessionID`=?", getSessionId(request));
            // LID: a location's preference change makes its users log in afresh
            update(db, "INSERT INTO `session` (`SessionID`,`UID`,`IP`,`BrowserID`,`Browser`,`LID`,`LastUpdated`)"
                    + " VALUES (?,?,?,?,?,?,UTC_TIMESTAMP())", getSessionId(request), uid, request.getRemoteAddr(),
                    getClientHash(request, user), getUserAgentHeader(request), user.getLocationId());
            saveGlobalSession(user, db);
            logActivity(request, user, db, translate2(user, "Logged In"));
            // The failure count is cleared only after every step above has succeeded.
            session.removeAttribute("loginrepeated");
            // the second factor, as TwoFactorConfigServlet keeps it in memory
            user.failedLogins = twofa;
            user.userAgent = twofaToken == null ? "" : twofaToken;
            user.loginAttempts = 0;
            // Any nonzero twofa marks the context locked and sends the user on to User_2fa.jsp.
            user.accountLocked = twofa != 0;
            next = twofa != 0 ? "User_2fa.jsp" : "home.jsp";
        } catch (Exception e) {
            // Every failure ends here, including a captcha failure and a malformed address entry,
            // and the reply carries the error with no url.
            user.setError(e.getMessage());
        }
        // next is set only as the last step of the try, so null means some step failed.
        if (next == null) {
            appendReply(sb, user, null);
        } else {
            appendString(sb, "<reply status=\"1\" error=\"\" msg=\"\" url=\"" + next + "\"></reply>");
        }
        renderResponse(request, response, db, user, "", sb, 4);
    }

    /** Loads the user's company, settings, currencies, details, department and own settings. */
    public void loadUserContext(MySqlDatabase db, UserContext user, int uid) throws Exception {
        // Only the first row of companyinfo, and later of companypref, is read.
        QueryResult rs = db.executeQuery(" select * from  `companyinfo` limit 1");
        rs.first();
        user.loadCompany(rs);

        rs = db.executeQuery("SELECT * FROM `companypref`  limit 1");
        rs.first();
        user.loadSettings(rs);
        datePattern = user.getSettingText("DateFormart");

        user.loadCurrencies(db.executeQuery("SELECT * FROM `currency` order by `ID` asc "));

        Map<String, String> param = new HashMap<String, String>();
        param.put("UID", uid + "");
        param.put("Enabled", "1");
        // Enabled=1 restricts the lookup to enabled users, so a disabled or unknown UID returns no
        // row.
        rs = db.executeQuery("SELECT 0  as `UsingDefaultPassword`," + SqlQueries.usersDetailsQuery(param));
        if (!rs.first()) {
            throw new Exception(translateLabel(user, "User account is disabled"));
        }
        user.loadUser(rs);
        // the modules the organisation's key level allows
        if (user.serverConfig.getInt("appkeylevel") > 0) {
            user.restrictAccess(user.serverConfig.getProperty("AllowedModules"));
        }
        // the module groups the company turned off in its preferences (Admin_Sett_Pref)
        if (!isBlank(user.getSettingText("UnwantedModuleGrps"))) {
            // Starting with "-1" keeps the list non-empty. For example, groups holding modules 4
            // and 7 give "-1,4,7".
            StringBuilder unwanted = new StringBuilder("-1");
            rs = query(db, "SELECT `ID` FROM `" + user.adminDbName + "`.`modules` WHERE FIND_IN_SET(`GID`,?)",
                    user.getSettingText("UnwantedModuleGrps"));
            while (rs.next()) {
                unwanted.append(',').append(rs.getInt("ID"));
            }
            user.revokeAccess(unwanted.toString());
        }

        // The department ID comes from loadUser above, so this must run after it.
        rs = query(db, "SELECT * FROM `depts` where `ID`=?", user.getDeptId());
        rs.first();
        user.setDeptName(rs.getString("Name"));

        rs = query(db, "SELECT * FROM `users_cust` where `ID`=?", user.getUserId());
        rs.first();
        user.loadUserSettings(rs);
    }

    /** Loads the lists the pages read from the user's context: locations, departments, staff. */
    public void loadSessionData(MySqlDatabase db, UserContext user) throws Exception {
        user.loadLocations(db.executeQuery("SELECT `ID`, `Name`,`Status` FROM `off_locations` where `ID`>0 order by `ID`"));
        // Copied from the list just loaded, so it matches the number of locations with ID > 0.
        user.locationCount = user.locations.size();
        user.loadDeptNames(db.executeQuery("SELECT `ID`, `Name` FROM `depts` order by `ID`"));
        user.loadStaff(db.executeQuery("SELECT `users`.`UID`,`users`.`StaffID`,`staff`.`Title`,`staff`.`FirstName`,"
                + "`staff`.`LastName`,`staff`.`LocationID` FROM `users`,`staff` where `users`.`StaffID`=`staff`.`ID` order by `UID`"));
    }

    private static PreparedStatement prepare(MySqlDatabase db, String sql, Object... values) throws SQLException {
        PreparedStatement ps = db.getConnection().prepareStatement(sql);
        for (int i = 0; i < values.length; i++) {
            // The values fill the placeholders in order, and JDBC indexes start at 1.
            ps.setObject(i + 1, values[i]);
        }
        return ps;
    }

    private static QueryResult query(MySqlDatabase db, String sql, Object... values) throws SQLException {
        // The statement stays open until the JdbcQueryResult is closed, and closing the result
        // closes the statement too.
        return new JdbcQueryResult(prepare(db, sql, values).executeQuery());
    }

    private static void update(MySqlDatabase db, String sql, Object... values) throws SQLException {
        // try-with-resources closes the statement even if the update throws.
        try (PreparedStatement ps = prepare(db, sql, values)) {
            ps.executeUpdate();
        }
    }

    /** Whether an IPv4 address is one of a comma list of addresses and subnets (a.b.c.d/bits). */
    static boolean isAddressAllowed(String list, String address) {
        // -1 means the address is not four dotted parts, for example an IPv6 address, and it never
        // matches any entry.
        long ip = ipv4(address);
        for (String entry : list.split(",")) {
            String[] parts = entry.trim().split("/");
            // An entry without "/bits" has to match the address exactly.
            int bits = parts.length > 1 ? Integer.parseInt(parts[1].trim()) : 32;
            long mask = (0xFFFFFFFFL << (32 - bits)) & 0xFFFFFFFFL;
            long net = ipv4(parts[0].trim());
            if (ip >= 0 && net >= 0 && (ip & mask) == (net & mask)) {
                return true;
            }
        }
        return false;
    }

    private static long ipv4(String address) {
        String[] octets = address.split("\\.");
        if (octets.length != 4) {
            return -1;
        }
        long ip = 0;
        for (String octet : octets) {
            ip = ip * 256 + Integer.parseInt(octet);
        }
        return ip;
    }

    @Override
    public String getServletInfo() {
        return "login";
    }
}
