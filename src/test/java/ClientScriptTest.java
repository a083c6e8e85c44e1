/*
 * Tests the server side of offline work in the client script: the home shell, the JSON picker
 * lists it caches, and saving a post kept offline. Setup gives the tenant two users and turns the
 * offline flag on for user 1 only. It adds three customers, one with Status 0, and two active
 * services. Each test logs in through a fresh browser, so sessions never carry over between tests.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The server side of the client script's offline work: the shell's cache script, the picker lists it syncs, a kept post. */
class ClientScriptTest {

    static final int ORG = 9791;
    static AppTestSupport app;

    @BeforeAll
    static void start() throws Exception {
        app = new AppTestSupport("t_client").createDatabases();
        app.addOrganisation(ORG, "Client Shop", java.time.LocalDate.now().plusDays(30).toString(), "127.0.0.1");
        app.addUser(1, "Secret-1a");
        app.addUser(2, "Secret-2b");
        // Only user 1 may work offline, so the first test can contrast the two users' home pages.
        AppTestSupport.sql("UPDATE `" + app.tenant + "`.`users_cust` SET `PartlyWorkOffline`=1 WHERE `ID`=1");
        AppTestSupport.sql("INSERT INTO `" + app.tenant + "`.`customers` (`Title`,`FirstName`,`LastName`,`MobileNumber`,`Status`,`LocationID`,`UserID`)"
                + " VALUES ('Mr','Ada','Obi','0801',1,1,1),('Mrs','Bola','Eze','0802',1,1,1),('Mr','Gone','Away','0803',0,1,1)");
        AppTestSupport.sql("INSERT INTO `" + app.tenant + "`.`services` (`Name`,`Price`,`CategoryID`,`Status`) VALUES ('Car Wash',1500,1,1),('Oil Change',4200,1,1)");
        app.start(true);
    }

    @AfterAll
    static void stop() throws Exception {
        app.close();
    }

    @Test
    void shellOpensTheOfflineCacheOnlyForAUserSetToWorkOffline() throws Exception {
        AppTestSupport.Browser b = app.browser();
        assertEquals("1", b.login(1, "Secret-1a").status());
        String home = b.get("/home.jsp").body();
        // The offline user's shell must load Dexie and declare stores for sales items and
        // customers.
        assertTrue(home.contains("res/js/dexie.js") && home.contains("new Dexie(CACHE_NAME,dexieOptions)"), home);
        assertTrue(home.contains("storename:'salesitems'") && home.contains("storename:'customers'"), home);
        AppTestSupport.Browser other = app.browser();
        assertEquals("1", other.login(2, "Secret-2b").status());
        // The other user's shell must not open the cache at all.
        assertFalse(other.get("/home.jsp").body().contains("new Dexie("));
    }

    @Test
    void pickerListsForTheCacheHoldTheActiveRows() throws Exception {
        AppTestSupport.Browser b = app.browser();
        assertEquals("1", b.login(1, "Secret-1a").status());
        JSONArray customers = new JSONArray(b.get("/Cust_PopJS_offline.jsp").body());
        assertEquals(2, customers.length(), customers.toString());
        // The expected name has two spaces between first and last name, so the page's joined
        // format must match exactly.
        assertEquals("Mr Ada  Obi", customers.getJSONObject(0).getString("n"));
        assertEquals("0802", customers.getJSONObject(1).getString("m"));
        JSONArray items = new JSONArray(b.get("/InvoiceSalesItemsPopJS_offline.jsp").body());
        assertEquals(2, items.length(), items.toString());
        JSONObject wash = items.getJSONObject(0);
        assertEquals("0_1", wash.getString("i"));
        assertEquals("Car Wash", wash.getString("n"));
        // The price must be shown with a thousands separator, as 1,500.
        assertTrue(wash.getString("p").contains("1,500"), wash.toString());
    }

    @Test
    void postKeptOfflineIsSavedWithItsOfflineId() throws Exception {
        AppTestSupport.Browser b = app.browser();
        assertEquals("1", b.login(1, "Secret-1a").status());
        AppTestSupport.Reply r = b.submit("/Sales_ReceiptWrite.jsp", Map.of("CustomerID", "2", "Amount", "1234.5",
                "Purpose", "Paid while offline", "offlineid", "1088089687"));
        assertEquals("1", r.status(), r.toString());
        // The receipt is found by that ID in OF_ID together with the customer, and must keep the
        // amount as sent.
        assertEquals("1234.5", AppTestSupport.value("SELECT `Amount` FROM `" + app.tenant + "`.`receipts` WHERE `OF_ID`=1088089687 AND `CustomerID`=2"));
    }
}
