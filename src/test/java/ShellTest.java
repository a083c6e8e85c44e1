import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The shell's system pages, the session ping, GPS capture, file serving and licence pages. */
class ShellTest {

    static final int ORG = 9801;
    static AppTestSupport app;
    static Path res;

    @BeforeAll
    static void start() throws Exception {
        app = new AppTestSupport("t_p01").createDatabases();
        app.addOrganisation(ORG, "Shell Shop", java.time.LocalDate.now().plusDays(30).toString(), null);
        res = Files.createTempDirectory("clientres");
        // Points organisation 9801's resource folder at the temp directory, before the app starts.
        // The file test writes products/ and ClientRes/ under it.
        AppTestSupport.sql("UPDATE `erprev_posrev`.`clients2` SET `ClientResPath`=? WHERE `ID`=?", res.toString(), ORG);
        app.addUser(1, "Secret-1a");
        app.addUser(2, "Secret-2b");
        app.start(true);
    }

    @AfterAll
    static void stop() throws Exception {
        app.close();
    }

    /**
     * Each call opens a new browser, so each is a separate session with its own CSRF token. A
     * login status other than "1" fails the calling test here.
     */
    static AppTestSupport.Browser as(int uid, String password) throws Exception {
        AppTestSupport.Browser b = app.browser();
        assertEquals("1", b.login(uid, password).status());
        return b;
    }

    @Test
    void pingKeepsTheSessionAndAnswersItsCsrfToken() throws Exception {
        AppTestSupport.Browser b = as(1, "Secret-1a");
        String ping = b.get("/pingserver").body();
        // The token is at least 16 lowercase hex digits. It repeats unchanged within one session
        // and differs after a second login by the same user. Without a session the ping answers
        // just "1".
        assertTrue(ping.matches("csrf=[0-9a-f]{16,}"), ping);
        assertEquals(ping, b.get("/pingserver").body());
        assertNotEquals(ping, as(1, "Secret-1a").get("/pingserver").body());
        assertEquals("1", app.browser().get("/pingserver").body());
    }

    @Test
    void gpsLocationIsStoredAndANearbyFixFindsIt() throws Exception {
        AppTestSupport.Browser b = as(1, "Secret-1a");
        String first = b.post("/updateGPSLoc", Map.of("ll", "6.4541,3.3947", "acur", "20",
                "address", "12 Marina Road, Lagos Island, Lagos, Nigeria")).body();
        // Coordinates are stored as integers scaled by 10,000: 6.4541 becomes 64541 and 3.3947
        // becomes 33947.
        String id = AppTestSupport.value("SELECT `id` FROM `erprev_geoloc`.`location` WHERE `lat`=64541 AND `lon`=33947");
        assertTrue(first.contains("\"geoid\":\"" + id + "\""), first);
        assertTrue(b.get("/testpage").body().contains("Lat/Lon: 6.4541,3.3947"));
        // This fix is 0.0002 away on each axis and sends no address. The reply must reuse the
        // first row's geoid and address, and the count below confirms no second row was added.
        String near = b.post("/updateGPSLoc", Map.of("ll", "6.4543,3.3945", "acur", "20")).body();
        assertTrue(near.contains("\"geoid\":\"" + id + "\"") && near.contains("Marina Road"), near);
        assertEquals("1", AppTestSupport.value("SELECT COUNT(*) FROM `erprev_geoloc`.`location` WHERE `id`=?", id));
        // Deleted so the location table keeps no row from this test.
        AppTestSupport.sql("DELETE FROM `erprev_geoloc`.`location` WHERE `id`=?", id);
    }

    @Test
    void clientFilesAndItemImagesAreServedAsStored() throws Exception {
        byte[] image = new byte[700];
        // A fixed seed and a byte-for-byte comparison: the served body must be the stored file
        // unchanged.
        new java.util.Random(7).nextBytes(image);
        Files.createDirectories(res.resolve("products"));
        Files.createDirectories(res.resolve("ClientRes"));
        Files.write(res.resolve("products/item-9.jpg"), image);
        Files.write(res.resolve("ClientRes/logo.png"), image);
        AppTestSupport.Browser b = as(1, "Secret-1a");
        assertArrayEquals(image, bytes(b, "/res/img/items/item-9.jpg"));
        assertArrayEquals(image, bytes(b, "/getClientRes?ID=logo.png&ctype=image/png"));
        // The file exists under products/, yet a ../ path through getClientRes must answer 404, as
        // must a missing item image.
        assertEquals(404, b.get("/getClientRes?ID=../products/item-9.jpg").statusCode());
        assertEquals(404, b.get("/res/img/items/none.jpg").statusCode());
    }

    static byte[] bytes(AppTestSupport.Browser b, String path) throws Exception {
        return b.getBytes(path).body();
    }

    @Test
    void licenceDetailsShowTheSubscriptionToUserOneOnly() throws Exception {
        String page = as(1, "Secret-1a").get("/OnlineLicenseDetails?_noUI=1").body();
        // The user count of 2 is the two users added in start().
        assertTrue(page.contains("<td>Shell Shop</td>") && page.contains("System users registered:</td><td>2</td>"), page);
        assertTrue(page.contains("Package:</td><td>Ultimate</td>"), page);
        // Only user 1 is shown the subscription.
        assertFalse(as(2, "Secret-2b").get("/OnlineLicenseDetails?_noUI=1").body().contains("Shell Shop"));
    }

    @Test
    void licenceManagerPingShowsTheStandInsRefusal() throws Exception {
        AppTestSupport.Browser b = as(1, "Secret-1a");
        // The refusal is not in this reply; it is read from the ApplicationError page of the same
        // session.
        assertEquals(200, b.get("/TalkToManager").statusCode());
        assertTrue(b.get("/ApplicationError").body().contains("Software Manager Not Running"));
    }

    @Test
    void insecureRequestPageSendsToTheConfiguredSslPort() throws Exception {
        HttpResponse<String> page = app.browser().get("/InsecureRequestErrorPage");
        assertEquals(200, page.statusCode(), page.body());
        assertTrue(page.body().contains("https://127.0.0.1:8443"), page.body());
        HttpResponse<String> ping = app.browser().get("/ping.jsp");
        assertEquals("1", ping.body());
        assertEquals("*", ping.headers().firstValue("Access-Control-Allow-Origin").orElse(""));
    }

    @Test
    void siteRootOpensTheLoginPage() throws Exception {
        String root = app.browser().get("/").body();
        assertTrue(root.contains("id=\"loginform\""), root);
    }

    @Test
    void passwordResetRequestNeedsTheCaptchaAndIsForUserOne() throws Exception {
        AppTestSupport.Browser b = as(1, "Secret-1a");
        String empty = b.post("/ResetUserOnePassword", Map.of("proceed", "1", "contactname", "Ada")).body();
        assertTrue(empty.contains("please enter the codes specified by the image"), empty);
        // Fetching captcha.jsp gives the session a code, so the next post is judged as a wrong
        // code rather than a missing one.
        b.get("/captcha.jsp");
        String wrong = b.post("/ResetUserOnePassword", Map.of("proceed", "1", "CAPTCHA", "00000", "contactname", "Ada",
                "contactaddress", "1 Road", "contactmobile", "0803", "contactemail", "a@example.com")).body();
        assertTrue(wrong.contains("Wrong security code"), wrong);
        // User 2 is sent to the system admin instead of getting the form.
        assertTrue(as(2, "Secret-2b").get("/ResetUserOnePassword").body().contains("Contact your system-admin"));
    }

    @Test
    void systemOutViewerAndSupportAndUpgradePagesAnswer() throws Exception {
        AppTestSupport.Browser b = as(1, "Secret-1a");
        assertTrue(b.get("/system.out").body().startsWith("System.out contents:"));
        String sent = b.post("/OnlineSupport", Map.of("email", "a@example.com", "mobile", "0803", "message", "Till is slow")).body();
        assertTrue(sent.contains("Your enquiry/request has been received"), sent);
        // An empty message is not accepted.
        assertFalse(b.post("/OnlineSupport", Map.of("message", "")).body().contains("has been received"));
        assertEquals("Nothing was done for 30_105", b.get("/RunUpgrades?ov=30&ob=105").body());
        assertEquals("", b.get("/RunUpgrades?ov=29&ob=1").body());
    }
}
