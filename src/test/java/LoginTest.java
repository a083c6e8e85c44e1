/*
 * Exercises login, the session check, logout, two-factor login, password change and the
 * subscription and desktop licence pages over HTTP, and checks the tables behind each step. One
 * tenant with four users is set up once in start and shared by all tests. User 2 is used only for
 * TOTP and user 3 only for the password change, and user 4's second factor is reset in a finally
 * block. Each test opens its own browser.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.net.http.HttpResponse;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.warrenstrange.googleauth.GoogleAuthenticator;

/** Login, the session check, logout, two-factor, password change and the licence checks. */
class LoginTest {

    static final int ORG = 9701;
    static AppTestSupport app;

    @BeforeAll
    static void start() throws Exception {
        app = new AppTestSupport("t_login").createDatabases();
        app.addOrganisation(ORG, "Test Shop", java.time.LocalDate.now().plusDays(30).toString(), "127.0.0.1");
        // Four users with their own passwords, so a test that changes one user's state can leave
        // the others alone.
        app.addUser(1, "Secret-1a");
        app.addUser(2, "Secret-2b");
        app.addUser(3, "Secret-3c");
        app.addUser(4, "Secret-4d");
        app.start(true);
    }

    @AfterAll
    static void stop() throws Exception {
        app.close();
    }

    @Test
    void rightPasswordOpensSessionAndHome() throws Exception {
        AppTestSupport.Browser b = app.browser();
        AppTestSupport.Reply r = b.login(1, "Secret-1a");
        // A good login returns status 1 with home.jsp as the next URL. It writes one tenant
        // session row, one global_session row for this organisation and user, and a Logged In
        // event.
        assertEquals("1", r.status(), r.toString());
        assertEquals("home.jsp", r.url());
        assertEquals("1", AppTestSupport.value("SELECT COUNT(*) FROM `" + app.tenant + "`.`session` WHERE `UID`=1"));
        assertEquals("1", AppTestSupport.value("SELECT COUNT(*) FROM `erprev_posrev`.`global_session` WHERE `CID`=" + ORG + " AND `UID`=1"));
        assertNotNull(AppTestSupport.value("SELECT `Event` FROM `" + app.tenant + "`.`act_log` WHERE `UserID`=1 AND `Event` LIKE 'Logged In%'"));
        String home = b.get("/home.jsp").body();
        assertTrue(home.contains("Account_Create"), home);
    }

    @Test
    void wrongPasswordIsRefusedAndTheFourthTryNeedsTheCaptcha() throws Exception {
        AppTestSupport.Browser b = app.browser();
        // After three refusals in the same browser the login page adds the captcha, and the right
        // password is then refused because no security code is sent.
        for (int i = 0; i < 3; i++) {
            AppTestSupport.Reply r = b.login(1, "wrong");
            assertEquals("0", r.status(), r.toString());
            assertTrue(r.error().contains("Invalid User-ID or Password"), r.toString());
        }
        assertTrue(b.get("/login").body().contains("captcha.jsp"));
        AppTestSupport.Reply r = b.login(1, "Secret-1a");
        assertEquals("0", r.status(), r.toString());
        assertTrue(r.error().contains("security code"), r.toString());
    }

    @Test
    void anonymousPageRequestIsSentToLogin() throws Exception {
        HttpResponse<String> home = app.browser().get("/home.jsp");
        // The anonymous request is turned away both by the Location header and by a script in the
        // body that sets the top window to login.jsp.
        assertEquals("login.jsp", home.headers().firstValue("Location").orElse(null));
        assertTrue(home.body().contains("top.window.location=\"login.jsp\""), home.body());
    }

    @Test
    void menuPageSavesItsFormOnceAndRefusesTheSamePostAgain() throws Exception {
        AppTestSupport.Browser b = app.browser();
        assertEquals("1", b.login(4, "Secret-4d").status());
        assertTrue(b.get("/home.jsp").body().contains("Account_Create"));
        // The form's rpMode is an attribute, not an input, so it is added to the copied fields
        // along with _noUI. Posting the identical field set twice must store the account once,
        // with the second post refused with status 0.
        org.jsoup.nodes.Element form = org.jsoup.Jsoup.parse(b.get("/Account_Create?_noUI=1").body()).selectFirst("form[rpMode]");
        Map<String, String> fields = AppTestSupport.fields(form);
        fields.put("rpMode", form.attr("rpMode"));
        fields.put("_noUI", "1");
        fields.put("Code", "T-100");
        fields.put("Name", "Till float");
        AppTestSupport.Reply saved = new AppTestSupport.Reply(b.post("/Account_Create", fields).body());
        assertEquals("1", saved.status(), saved.toString());
        AppTestSupport.Reply again = new AppTestSupport.Reply(b.post("/Account_Create", fields).body());
        assertEquals("0", again.status(), again.toString());
        assertEquals("1", AppTestSupport.value("SELECT COUNT(*) FROM `" + app.tenant + "`.`accounts` WHERE `Code`='T-100'"));
    }

    @Test
    void pagesGiveTheirDatabaseConnectionsBack() throws Exception {
        AppTestSupport.Browser b = app.browser();
        assertEquals("1", b.login(4, "Secret-4d").status());
        // Thirty page loads in one session: if each page kept its connection, about thirty would
        // stay open for the bo_test user, against the limit of 10 checked below.
        for (int i = 0; i < 30; i++) {
            assertEquals(200, b.get("/Account_Create?_noUI=1").statusCode());
        }
        int open = Integer.parseInt(AppTestSupport.value("SELECT COUNT(*) FROM information_schema.PROCESSLIST WHERE `USER`='bo_test'"));
        assertTrue(open < 10, open + " connections left open");
    }

    @Test
    void logoutEndsTheSession() throws Exception {
        AppTestSupport.Browser b = app.browser();
        assertEquals("1", b.login(1, "Secret-1a").status());
        // The logout page shows the login form again, deletes the session row, and sends later
        // page requests to login.jsp.
        assertTrue(b.get("/logout").body().contains("loginform"));
        assertNull(AppTestSupport.value("SELECT `UID` FROM `" + app.tenant + "`.`session` WHERE `UID`=1"));
        assertEquals("login.jsp", b.get("/home.jsp").headers().firstValue("Location").orElse(null));
    }

    @Test
    void twoFactorNeedsTheTotpCode() throws Exception {
        GoogleAuthenticator totp = new GoogleAuthenticator();
        String secret = totp.createCredentials().getKey();
        // Setting twofa to 3 with this secret makes user 2's login stop at the TOTP page.
        AppTestSupport.sql("UPDATE `" + app.tenant + "`.`users_pw` SET `twofa`=3, `twofa_token`=? WHERE `UID`=2", secret);
        AppTestSupport.Browser b = app.browser();
        AppTestSupport.Reply r = b.login(2, "Secret-2b");
        assertEquals("User_2fa.jsp", r.url(), r.toString());
        assertTrue(b.get("/home.jsp").body().contains("User_2fa.jsp"));
        // Adding 500000 modulo 1000000 always gives a code different from the current one, e.g.
        // 123456 becomes 623456 and 700000 becomes 200000.
        int wrong = (totp.getTotpPassword(secret) + 500000) % 1000000;
        assertFalse(b.post("/User_2fa.jsp", Map.of("proceed", "1", "tokencode", wrong + "")).body().contains("\"home.jsp\""));
        // The right code, generated from the same secret, sends the browser home, after which home
        // no longer points back at the code page.
        String ok = b.post("/User_2fa.jsp", Map.of("proceed", "1", "tokencode", totp.getTotpPassword(secret) + "")).body();
        assertTrue(ok.contains("window.location=\"home.jsp\""), ok);
        assertFalse(b.get("/home.jsp").body().contains("User_2fa.jsp"));
    }

    @Test
    void mailSecondFactorIsSetOnlyWithTheCodeSent() throws Exception {
        AppTestSupport.Browser b = app.login(4, "Secret-4d");
        try {
            // Choosing the mail factor without the mailed code is refused.
            assertEquals("0", b.submit("/User_2faConfig.jsp", Map.of("twofa", "4")).status());
            org.jsoup.nodes.Document page = org.jsoup.Jsoup.parse(b.get("/User_2faConfig.jsp?_noUI=1").body());
            // The config page links to User_Mail.jsp with the sent code in its href, and the regex
            // keeps the digits between "code: " and the next &.
            String sent = page.selectFirst("a[href*=User_Mail.jsp]").attr("href").replaceAll(".*code: (\\d+)&.*", "$1");
            Map<String, String> fields = AppTestSupport.fields(page.selectFirst("form[rpMode]"));
            // The copied form is posted with rpMode 5 and the code as test_token_mail, which
            // stores twofa as 4.
            fields.putAll(Map.of("rpMode", "5", "_noUI", "1", "twofa", "4", "test_token_mail", sent));
            AppTestSupport.Reply r = new AppTestSupport.Reply(b.post("/User_2faConfig.jsp", fields).body());
            assertEquals("1", r.status(), r.toString());
            assertEquals("4", AppTestSupport.value("SELECT `twofa` FROM `" + app.tenant + "`.`users_pw` WHERE `UID`=4"));
        } finally {
            // Resets user 4 to no second factor whether or not the checks pass, since other tests
            // log user 4 in with its password alone.
            AppTestSupport.sql("UPDATE `" + app.tenant + "`.`users_pw` SET `twofa`=0 WHERE `UID`=4");
        }
    }

    @Test
    void passwordChangeTakesTheNewPassword() throws Exception {
        AppTestSupport.Browser b = app.browser();
        assertEquals("1", b.login(3, "Secret-3c").status());
        AppTestSupport.Reply r = b.submit("/User_Cpass.jsp", Map.of("OPassword", "Secret-3c", "NPassword", "Changed-3d!"));
        assertEquals("1", r.status(), r.toString());
        // Fresh browsers check that the old password is now refused and the new one accepted.
        assertEquals("0", app.browser().login(3, "Secret-3c").status());
        assertEquals("1", app.browser().login(3, "Changed-3d!").status());
    }

    @Test
    void expiredSubscriptionIsShownInsteadOfLogin() throws Exception {
        // A second organisation whose subscription ended yesterday: a browser bound to it gets the
        // expiry notice instead of the login form.
        app.addOrganisation(ORG + 1, "Old Shop", java.time.LocalDate.now().minusDays(1).toString(), null);
        String page = app.new Browser(ORG + 1).get("/login").body();
        assertTrue(page.contains("Your subscription to use this online-software has expired"), page);
        assertFalse(page.contains("loginform"));
    }

    @Test
    void desktopModeShowsTheLicenceError() throws Exception {
        // A second instance built on t_login without createDatabases and started with false, which
        // try-with-resources closes after the checks. Its login page only embeds ApplicationError,
        // which reports the software manager as not running.
        try (AppTestSupport desktop = new AppTestSupport("t_login").start(false)) {
            AppTestSupport.Browser b = desktop.browser();
            assertTrue(b.get("/login").body().contains("<iframe src=\"ApplicationError\""));
            assertTrue(b.get("/ApplicationError").body().contains("Software Manager Not Running"));
        }
    }
}
