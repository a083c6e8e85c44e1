/*
 * Drives the user administration and personal pages of the app against its own tenant. start()
 * seeds four users with known passwords and staff records 12–17. Tests turn those staff records
 * into new accounts, each test using a different staff ID so the StaffID lookup in createUser
 * finds a single row. Each login opens a fresh browser and session. Tests check stored rows in
 * users, users_cust, users_pw, prepriv and the notification tables, or page text. The two tests
 * that switch TimeRestrictedAccess on turn it off again in finally, so later logins are not
 * restricted.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** User accounts, access ids, privilege groups, login restrictions, settings and the activity log. */
class UsersTest {

    static final int ORG = 9802;
    static AppTestSupport app;
    /**
     * Back-quoted tenant schema prefix placed before table names.
     */
    static String db;

    @BeforeAll
    static void start() throws Exception {
        app = new AppTestSupport("t_p02").createDatabases();
        app.addOrganisation(ORG, "Users Shop", java.time.LocalDate.now().plusDays(30).toString(), null);
        db = "`" + app.tenant + "`.";
        // users' ids run from 1 without gaps, as the pages make them (the user list is indexed by UID)
        app.addUser(1, "Secret-1a");
        // User 2's first password, which the reset test replaces.
        app.addUser(2, "Old-Pass-2");
        app.addUser(3, "Secret-3c");
        app.addUser(4, "Secret-4d");
        // Six staff rows, 12 to 17 inclusive, with last names "No12" to "No17" that the lists and
        // details pages are checked for.
        for (int staff = 12; staff <= 17; staff++) {
            AppTestSupport.sql("INSERT INTO " + db + "`staff` (`ID`,`LocationID`,`DeptID`,`Level`,`Title`,`FirstName`,`LastName`,`Sex`,`Status`)"
                    + " VALUES (?,1,1,1,'Ms','Staff',?,'F',1)", staff, "No" + staff);
        }
        app.start(true);
    }

    @AfterAll
    static void stop() throws Exception {
        app.close();
    }

    static AppTestSupport.Browser as(int uid, String password) throws Exception {
        // A new browser per call, so each login is its own session and cannot reuse another test's
        // cookies.
        AppTestSupport.Browser b = app.browser();
        AppTestSupport.Reply r = b.login(uid, password);
        assertEquals("1", r.status(), r.toString());
        return b;
    }

    static AppTestSupport.Reply save(AppTestSupport.Browser b, String page, Map<String, String> values) throws Exception {
        return b.submit(page, values);
    }

    /** Registers a user for a staff record through Admin_UserCreate and returns the new UID. */
    static String createUser(AppTestSupport.Browser b, int staff, String access, String group) throws Exception {
        // PreDefinedPriv "0" creates the user without a privilege group.
        AppTestSupport.Reply r = save(b, "/Admin_UserCreate", Map.of("StaffID", staff + "", "Access", access, "PreDefinedPriv", group));
        assertEquals("1", r.status(), r.toString());
        // Finds the new UID by its staff record, so each staff ID may be used by only one
        // creation.
        return AppTestSupport.value("SELECT `UID` FROM " + db + "`users` WHERE `StaffID`=?", staff);
    }

    static String user(String column, String uid) throws Exception {
        // The column name is spliced into the SQL text; only the UID is bound as a parameter.
        return AppTestSupport.value("SELECT `" + column + "` FROM " + db + "`users` WHERE `UID`=?", uid);
    }

    @Test
    void registeredUserGetsTheGrantedAccessAndTheDefaultPassword() throws Exception {
        AppTestSupport.Browser admin = as(1, "Secret-1a");
        String uid = createUser(admin, 12, "1:2:20", "0");
        // The requested "1:2:20" is stored with a leading 0 and a trailing colon: "0:1:2:20:".
        assertEquals("0:1:2:20:", user("Access", uid));
        assertEquals("1", AppTestSupport.value("SELECT COUNT(*) FROM " + db + "`users_cust` WHERE `ID`=?", uid));
        String list = admin.get("/Admin_UserView?rpMode=1&_noUI=1").body();
        assertTrue(list.contains("No12"), list);
        // the new user holds module 20 (users) but not module 34 (password reset)
        AppTestSupport.Browser created = as(Integer.parseInt(uid), "admin");
        assertTrue(created.get("/Admin_UserCreate?_noUI=1").body().contains("StaffID"));
        assertFalse(created.get("/Admin_UserResetPass?_noUI=1").body().contains("Pword"));
        // a user grants only the ids that user holds
        String granted = createUser(created, 13, "1:5:20:34", "0");
        assertEquals("0:1:20:", user("Access", granted));
        // each account's first password is hashed with a salt of its own
        String salt = "SELECT `Sa` FROM " + db + "`users_pw` WHERE `UID`=?";
        // Equal salts would fail; the message shows the first salt.
        assertFalse(AppTestSupport.value(salt, uid).equals(AppTestSupport.value(salt, granted)), AppTestSupport.value(salt, uid));

        assertEquals("StaffID not provided", save(admin, "/Admin_UserCreate", Map.of("StaffID", "", "Access", "1")).error());
        // An Access value of only a space counts as no privileges.
        assertEquals("Privileges not specified", save(admin, "/Admin_UserCreate", Map.of("StaffID", "14", "Access", " ")).error());
    }

    @Test
    void userListAndPickerShowAStoredDesignationAsText() throws Exception {
        // The designation holds markup; both pages must show its text without the raw tag.
        AppTestSupport.sql("UPDATE " + db + "`staff` SET `Designation`='<b>Lead</b>' WHERE `ID`=4");
        AppTestSupport.Browser admin = as(1, "Secret-1a");
        for (String page : new String[]{"/Admin_UserView", "/Admin_UserpopJS"}) {
            String list = admin.get(page + "?rpMode=1&_noUI=1").body();
            assertTrue(list.contains("Lead") && !list.contains("<b>Lead</b>"), list);
        }
    }

    @Test
    void editRevokesAccessAndDisablingEndsTheLogins() throws Exception {
        AppTestSupport.Browser admin = as(1, "Secret-1a");
        String uid = createUser(admin, 14, "1:2:21", "0");
        AppTestSupport.Browser other = as(Integer.parseInt(uid), "admin");
        // "Fetch Data" on the user list shows the user can open it while holding module 21.
        assertTrue(other.get("/Admin_UserView?_noUI=1").body().contains("Fetch Data"));
        AppTestSupport.Reply r = save(admin, "/Admin_UserEdit?ID=" + uid, Map.of("Access", "0:1:2:", "Enabled", "1"));
        assertEquals("1", r.status(), r.toString());
        assertEquals("0:1:2:", user("Access", uid));
        // the edited user's session must log in afresh, and the new login no longer opens user pages
        assertFalse(other.get("/Admin_UserView?_noUI=1").body().contains("Fetch Data"));
        assertFalse(as(Integer.parseInt(uid), "admin").get("/Admin_UserView?_noUI=1").body().contains("Fetch Data"));

        assertEquals("1", save(admin, "/Admin_UserEdit?ID=" + uid, Map.of("Enabled", "0")).status());
        // A fresh browser, so the refusal comes from the disabled account and not from an existing
        // session.
        AppTestSupport.Reply refused = app.browser().login(Integer.parseInt(uid), "admin");
        assertEquals("0", refused.status());
        assertTrue(refused.error().contains("disabled"), refused.toString());
        // An empty Access value is refused.
        assertEquals("0", save(admin, "/Admin_UserEdit?ID=" + uid, Map.of("Access", "")).status());
    }

    @Test
    void privilegeGroupGivesItsModulesAndItsEditReachesTheMappedUsers() throws Exception {
        AppTestSupport.Browser admin = as(1, "Secret-1a");
        assertEquals("1", save(admin, "/Admin_UserPriv_Create", Map.of("Description", "Cashiers", "Access", "1:2:3")).status());
        assertEquals("0", save(admin, "/Admin_UserPriv_Create", Map.of("Description", "", "Access", "1")).status());
        String group = AppTestSupport.value("SELECT `ID` FROM " + db + "`prepriv` WHERE `Description`='Cashiers'");
        // The group's "1:2:3" is stored in the same normalised form as a user's Access.
        assertEquals("0:1:2:3:", AppTestSupport.value("SELECT `Modules` FROM " + db + "`prepriv` WHERE `ID`=?", group));
        // The create page offers the group as an option whose code attribute carries its modules.
        assertTrue(admin.get("/Admin_UserCreate?_noUI=1").body().contains("code=\"0:1:2:3:\" value=\"" + group + "\""));
        String uid = createUser(admin, 15, "0:1:2:3:", group);
        assertEquals(group, user("AccessGroupID", uid));

        // UpdateUsers 1 pushes the group's new modules to the users mapped to it, so the user's
        // Access becomes "0:1:4:".
        AppTestSupport.Reply r = save(admin, "/Admin_UserPriv_Edit?ID=" + group,
                Map.of("Description", "Senior cashiers", "Access", "0:1:4:", "UpdateUsers", "1"));
        assertEquals("1", r.status(), r.toString());
        assertEquals("0:1:4:", user("Access", uid));
        String details = admin.get("/Admin_UserPriv_Details?ID=" + group + "&_noUI=1").body();
        assertTrue(details.contains("Senior cashiers") && details.contains("Ms Staff No15"), details);
        assertTrue(admin.get("/Admin_UserPriv_View?rpMode=1&_noUI=1").body().contains("Senior cashiers"));
    }

    @Test
    void loginsAreHeldToTheAllowedAddressesAndDays() throws Exception {
        AppTestSupport.sql("UPDATE " + db + "`companypref` SET `TimeRestrictedAccess`=1");
        try {
            AppTestSupport.Browser admin = as(1, "Secret-1a");
            String uid = createUser(admin, 16, "1:2", "0");
            // WEEKDAY gives 0 for Monday through 6 for Sunday, taken from the database's UTC date
            // so it matches the day the server checks.
            int today = Integer.parseInt(AppTestSupport.value("SELECT WEEKDAY(UTC_DATE())"));
            Map<String, String> limits = new java.util.HashMap<>(Map.of("AccessStartTime", "00:00", "AccessEndTime", "23:59",
                    "AccessDays", "0,1,2,3,4,5,6", "IP1", "10.1.2.0/24", "IP2", "192.168.7.7", "Access", "0:1:2:", "Enabled", "1"));
            assertEquals("1", save(admin, "/Admin_UserEdit?ID=" + uid, limits).status());
            // The two address entries are stored comma-joined.
            assertEquals("10.1.2.0/24,192.168.7.7", user("AccessIPs", uid));
            AppTestSupport.Reply refused = app.browser().login(Integer.parseInt(uid), "admin");
            assertTrue(refused.error().contains("not allowed to log in from this address"), refused.toString());

            // Adding the loopback range lets the client's address pass.
            limits.put("IP2", "127.0.0.0/8");
            // Allows only tomorrow, e.g. today 6 (Sunday) gives (6 + 1) % 7 = 0 (Monday). Login
            // still succeeds, but the details page then lacks "UserID:".
            limits.put("AccessDays", (today + 1) % 7 + "");
            assertEquals("1", save(admin, "/Admin_UserEdit?ID=" + uid, limits).status());
            AppTestSupport.Browser b = as(Integer.parseInt(uid), "admin");
            assertFalse(b.get("/User_Details?_noUI=1").body().contains("UserID:"));

            // With today allowed, the same page shows the user's details.
            limits.put("AccessDays", today + "");
            assertEquals("1", save(admin, "/Admin_UserEdit?ID=" + uid, limits).status());
            assertTrue(as(Integer.parseInt(uid), "admin").get("/User_Details?_noUI=1").body().contains("UserID:"));
        } finally {
            // Runs even when an assertion fails, so the restriction never carries over to other
            // tests.
            AppTestSupport.sql("UPDATE " + db + "`companypref` SET `TimeRestrictedAccess`=0");
        }
    }

    @Test
    void detailsOfAUserRestrictedByDaysOnlyShowEmptyAddressLists() throws Exception {
        AppTestSupport.sql("UPDATE " + db + "`companypref` SET `TimeRestrictedAccess`=1");
        try {
            AppTestSupport.Browser admin = as(1, "Secret-1a");
            AppTestSupport.Reply r = save(admin, "/Admin_UserCreate", Map.of("StaffID", "17", "Access", "1:2",
                    "AccessStartTime", "08:00", "AccessEndTime", "18:00", "AccessDays", "0,1,2,3,4"));
            assertEquals("1", r.status(), r.toString());
            String uid = AppTestSupport.value("SELECT `UID` FROM " + db + "`users` WHERE `StaffID`=17");
            String details = AppTestSupport.text(admin.get("/Admin_UserDetails?ID=" + uid + "&_noUI=1").body());
            // Days 0 to 4 are listed as Mon to Fri with trailing commas, and the address and
            // device lists are empty.
            assertTrue(details.contains("No17") && details.contains("Allowed Days: Mon,Tue,Wed,Thur,Fri, Allowed IP Addresses: Allowed Devices/Browsers:"), details);
        } finally {
            AppTestSupport.sql("UPDATE " + db + "`companypref` SET `TimeRestrictedAccess`=0");
        }
    }

    @Test
    void administratorResetsAPassword() throws Exception {
        AppTestSupport.Browser admin = as(1, "Secret-1a");
        AppTestSupport.Reply r = save(admin, "/Admin_UserResetPass", Map.of("ID", "2", "Pword", "New-Pass-22"));
        assertEquals("1", r.status(), r.toString());
        // After the reset, the old password is refused and the new one accepted.
        assertEquals("0", app.browser().login(2, "Old-Pass-2").status());
        assertEquals("1", app.browser().login(2, "New-Pass-22").status());
        // An empty new password is refused.
        assertEquals("0", save(admin, "/Admin_UserResetPass", Map.of("ID", "2", "Pword", "")).status());
    }

    @Test
    void personalSettingsAndSubscriptionsAreSaved() throws Exception {
        AppTestSupport.Browser b = as(3, "Secret-3c");
        AppTestSupport.Reply r = save(b, "/User_Settings_Edit", Map.of("WareHouseID", "1", "UITheme", "skin-green",
                "AutoLoad", "Dash_WhoIsOnline", "NotificationItems[]", "24", "NotificationSMSs[]", "7", "NotificationEMAILs[]", "25"));
        assertEquals("1", r.status(), r.toString());
        // Saving subscriptions leaves NotificationAllowed at 1 alongside the theme, autoload page
        // and warehouse.
        assertEquals("skin-green|Dash_WhoIsOnline|1|1", AppTestSupport.value("SELECT CONCAT_WS('|',`UITheme`,`AutoLoad`,`WareHouseID`,"
                + "`NotificationAllowed`) FROM " + db + "`users_cust` WHERE `ID`=3"));
        // A fresh login renders the chosen skin in the body class of the home page.
        assertTrue(as(3, "Secret-3c").get("/home.jsp").body().contains("<body class=\"hold-transition skin-green sidebar-mini\">"));
        assertEquals("24", AppTestSupport.value("SELECT `EventID` FROM " + db + "`notifiableevents_subscription` WHERE `UserID`=3"));
        assertEquals("7", AppTestSupport.value("SELECT `EventID` FROM " + db + "`notifiableevents_sms` WHERE `UserID`=3"));
        assertEquals("25", AppTestSupport.value("SELECT `EventID` FROM " + db + "`notifiableevents_email` WHERE `UserID`=3"));
        assertTrue(b.get("/User_Details?_noUI=1").body().contains("Test"));
    }

    @Test
    void activityLogListsAndCountsTheUsersEvents() throws Exception {
        as(4, "Secret-4d");
        as(4, "Secret-4d");
        AppTestSupport.Browser admin = as(1, "Secret-1a");
        String log = admin.get("/Admin_UserActivitylog?rpMode=1&_noUI=1&UserID=4").body();
        // Splitting with limit -1 keeps trailing empty pieces, so pieces minus one counts every
        // "Logged In", even one at the very end: two logins give 2.
        assertEquals(2, log.split("Logged In", -1).length - 1, log);
        String curve = admin.get("/Admin_UserActivityCurve?rpMode=1&_noUI=1&UserID=4").body();
        // Tags become spaces and (?s) lets .* cross newlines; today's UTC date must be followed by
        // the count 2.
        assertTrue(curve.replaceAll("<[^>]*>", " ").matches("(?s).*" + java.time.LocalDate.now(java.time.ZoneOffset.UTC) + "\\s+2\\s.*"), curve);
        String online = admin.get("/Dash_WhoIsOnline?_noUI=1").body();
        // User 4 is expected on the who-is-online panel.
        assertTrue(online.contains("User4"), online);
    }
}
