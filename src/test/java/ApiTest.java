import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Element;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The external API (/api/…) with a token made on the API-access pages, its hit counters and usage log; the CSV import wizard. */
class ApiTest {

    static final int ORG = 9824;
    static AppTestSupport app;
    static String key;
    static String secret;

    @BeforeAll
    static void start() throws Exception {
        app = new AppTestSupport("t_p24").createDatabases();
        app.addOrganisation(ORG, "Api Shop", java.time.LocalDate.now().plusDays(30).toString(), null);
        app.addUser(1, "Secret-1a");
        app.addUser(2, "Secret-2b");
        SalesInvoiceWriteTest.shop(app);
        AppTestSupport.sql("UPDATE `" + app.tenant + "`.`companypref` SET `AllowAccessAPI`=1");
        app.start(true);
        // the token as the API-access page shows it once, then saves it
        AppTestSupport.Browser b = app.login(1, "Secret-1a");
        Element form = Jsoup.parse(b.get("/EditAccessAPI.jsp?_durl=1&ID=0&_noUI=1").body()).selectFirst("form[rpMode]");
        Map<String, String> fields = AppTestSupport.fields(form);
        key = fields.get("api_key");
        secret = fields.get("api_secret");
        fields.putAll(Map.of("rpMode", "5", "_noUI", "1", "Status", "1", "uid", "1", "desc", "web shop"));
        AppTestSupport.Reply r = new AppTestSupport.Reply(b.post("/EditAccessAPI.jsp", fields).body());
        assertEquals("1", r.status(), r.toString());
    }

    @AfterAll
    static void stop() throws Exception {
        app.close();
    }

    static String get(String path) throws Exception {
        return HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + app.port + "/api/1/" + path + "?_OID=" + ORG)).build(),
                HttpResponse.BodyHandlers.ofString()).body();
    }

    static JSONObject post(String service, JSONObject body) throws Exception {
        return new JSONObject(HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + app.port + "/api/1/" + service + "/json/webshop?_OID=" + ORG))
                .POST(HttpRequest.BodyPublishers.ofString(body.toString())).build(), HttpResponse.BodyHandlers.ofString()).body());
    }

    static String hits() throws Exception {
        return app.tenantValue("SELECT CONCAT_WS('|',`month_hitcount`,(SELECT COUNT(*) FROM {t}.`api_hits`)) FROM {t}.`api_access` WHERE `api_key`=?", key);
    }

    @Test
    void tokenIsSavedWithItsSecretHashedAndListed() throws Exception {
        assertEquals("1|1", app.tenantValue("SELECT CONCAT_WS('|',`uid`,`status`) FROM {t}.`api_access` WHERE `api_key`=? AND `api_secret`=SHA1(?)", key, secret));
        assertTrue(app.login(1, "Secret-1a").get("/ManAcessAPI?_noUI=1").body().contains(key));
    }

    @Test
    void callWithTheKeyAnswersAndIsCountedWrongKeyIsRefused() throws Exception {
        String before = hits();
        JSONObject customers = new JSONObject(get("get-customers/json/webshop/" + key + "/" + secret));
        assertEquals("1", customers.getString("status"), customers.toString());
        assertEquals("Ada", customers.getJSONArray("records").getJSONObject(0).getString("FirstName"));
        String[] b = before.split("\\|");
        assertEquals((Integer.parseInt(b[0]) + 1) + "|" + (Integer.parseInt(b[1]) + 1), hits());
        assertEquals("get-customers|json|webshop", app.tenantValue("SELECT CONCAT_WS('|',`service`,`rpmode`,`agent`) FROM {t}.`api_hits` ORDER BY `hittime` DESC LIMIT 1"));

        JSONObject refused = new JSONObject(get("get-customers/json/webshop/" + key + "/wrong-secret"));
        assertEquals("0", refused.getString("status"));
        assertTrue(refused.getString("error").contains("credentials are invalid"), refused.toString());
        assertEquals((Integer.parseInt(b[0]) + 1) + "|" + (Integer.parseInt(b[1]) + 1), hits());
        assertTrue(app.login(1, "Secret-1a").post("/AccessAPIUsageLogView.jsp", Map.of("rpMode", "1", "_noUI", "1")).body().contains("get-customers"));
    }

    @Test
    void writeInvoiceHandsTheItemsToTheInvoiceWriter() throws Exception {
        JSONObject item = new JSONObject(Map.of("type", "1", "sid", "1", "qty", "2", "soldprice", "50", "taxable", "1", "sellingprice", "50", "itemdiscount", "0", "itemnotes", ""));
        Map<String, Object> parameters = new HashMap<>(Map.of("CustomerID", "1", "customertype", "1", "Currency", "0", "Paid", "0", "Notes", "web order"));
        parameters.put("items", new JSONArray().put(item));
        JSONObject body = new JSONObject().put("auth", new JSONObject().put("key", key).put("secret", secret)).put("parameters", new JSONObject(parameters));
        JSONObject r = post("write-invoice", body);
        assertEquals("1", r.getString("status"), r.toString());
        String id = r.getString("TransactionID");
        assertEquals("100|7.5|web order|1", app.tenantValue("SELECT CONCAT_WS('|',`Total`,`Vat`,`Notes`,(SELECT COUNT(*) FROM {t}.`productsitems` WHERE `InvoiceID`=`invoice`.`ID`)) FROM {t}.`invoice` WHERE `ID`=?", id));

        body.getJSONObject("parameters").put("items", new JSONArray());
        r = post("write-invoice", body);
        assertEquals("0", r.getString("status"));
        assertTrue(r.getString("error").contains("No items"), r.toString());
    }

    @Test
    void organisationThatDoesNotAllowTheApiIsRefused() throws Exception {
        AppTestSupport.sql("UPDATE `" + app.tenant + "`.`companypref` SET `AllowAccessAPI`=0");
        try {
            JSONObject r = new JSONObject(get("about/json/webshop/" + key + "/" + secret));
            assertEquals("0", r.getString("status"));
            assertTrue(r.getString("error").contains("Access-API is not allowed"), r.toString());
        } finally {
            AppTestSupport.sql("UPDATE `" + app.tenant + "`.`companypref` SET `AllowAccessAPI`=1");
        }
    }

    static final String CUSTOMERS_CSV = "First,Last,Company,Addr,Mobile,Limit,Balance\n"
            + "Chidi,Okafor,Okafor Stores,5 Main Rd,0801111,-500,-120\n"
            + ",,,,,,\n"
            + "Amaka,Eze,Eze Foods,7 Side St,0802222,-200,\n";

    @Test
    void customersCsvIsStagedMappedAndImportedWithOpeningBalance() throws Exception {
        AppTestSupport.Browser b = app.login(1, "Secret-1a");
        String staged = b.postFile("/Cust_Create_Import.jsp", Map.of("action", "1", "rowheader", "1", "rpMode", "4", "_noUI", "1"), "file_csv", "customers.csv", CUSTOMERS_CSV.getBytes()).body();
        assertTrue(staged.contains("Total records of : 2 from the uploaded data"), staged);
        assertTrue(staged.contains("<option value='Company'>"), staged);
        Map<String, String> map = new HashMap<>(Map.of("action", "2", "rpMode", "4", "_noUI", "1", "FirstName", "First", "LastName", "Last", "CompanyName", "Company",
                "Address", "Addr", "MobileNumber", "Mobile", "CreditLimit", "Limit"));
        map.put("CurrentBal", "Balance");
        String done = b.post("/Cust_Create_Import.jsp", map).body();
        assertTrue(done.contains("Total records of 2 imported."), done);
        String chidi = app.tenantValue("SELECT `ID` FROM {t}.`customers` WHERE `FirstName`='Chidi'");
        assertEquals("Okafor Stores|-500|-120|1", app.tenantValue("SELECT CONCAT_WS('|',`CompanyName`,`CreditLimit`,`CurrentBal`,(SELECT COUNT(*) FROM {t}.`customers_cust` WHERE `__ID`=`ID`)) FROM {t}.`customers` WHERE `ID`=?", chidi));
        // the opening balance is posted as the customer's fund note
        assertEquals("120", app.tenantValue("SELECT `Amount` FROM {t}.`journals` WHERE `CustomerID`=?", chidi));
        assertEquals("0|1", app.tenantValue("SELECT CONCAT_WS('|',`CurrentBal`,(SELECT COUNT(*) FROM {t}.`customers_cust` WHERE `__ID`=`ID`)) FROM {t}.`customers` WHERE `FirstName`='Amaka'"));
        // without a balance column mapped
        b.postFile("/Cust_Create_Import.jsp", Map.of("action", "1", "rowheader", "1", "rpMode", "4", "_noUI", "1"), "file_csv", "more.csv", "First,Last,Company,Addr,Mobile\nBola,Ade,Ade Ltd,9 Road,0805\n".getBytes());
        map.remove("CurrentBal");
        map.remove("CreditLimit");
        done = b.post("/Cust_Create_Import.jsp", map).body();
        assertTrue(done.contains("Total records of 1 imported."), done);
    }

    @Test
    void onlyTheFirstUserMayImport() throws Exception {
        String before = app.tenantValue("SELECT COUNT(*) FROM {t}.`customers`");
        AppTestSupport.Browser b = app.login(2, "Secret-2b");
        String page = b.postFile("/Cust_Create_Import.jsp", Map.of("action", "1", "rowheader", "1", "rpMode", "4", "_noUI", "1"), "file_csv", "customers.csv", CUSTOMERS_CSV.getBytes()).body();
        assertTrue(!page.contains("Total records of"), page);
        assertEquals(before, app.tenantValue("SELECT COUNT(*) FROM {t}.`customers`"));
    }

    /** Stages a CSV on an import page and imports it with the given mapping and form values; returns the page shown. */
    static String importCsv(AppTestSupport.Browser b, String page, String csv, Map<String, String> mapping) throws Exception {
        String staged = b.postFile(page, Map.of("action", "1", "rowheader", "1", "rpMode", "4", "_noUI", "1"), "file_csv", "data.csv", csv.getBytes()).body();
        assertTrue(staged.contains("from the uploaded data has been"), staged);
        // the mapping form as shown, with the columns picked
        Map<String, String> fields = AppTestSupport.fields(Jsoup.parse(staged).selectFirst("input[name=action][value=2]").closest("form"));
        fields.putAll(mapping);
        fields.putAll(Map.of("rpMode", "4", "_noUI", "1"));
        return b.post(page, fields).body();
    }

    @Test
    void freshStockImportRegistersProductsAndTakesTheirStockIn() throws Exception {
        AppTestSupport.Browser b = app.login(1, "Secret-1a");
        Map<String, String> map = new HashMap<>(Map.of("Name", "Name", "Qty", "Qty", "CPrice", "Cost", "Price", "Price", "DatePurchased",
                java.time.LocalDate.now().toString(), "SupplierID", "1", "Currency", "0", "ToGCRate", "1", "WareHouseID", "1"));
        String done = importCsv(b, "/FreshProductStockImport.jsp", "Name,Qty,Cost,Price\nPepper,40,2,3\nCurry,25,1,2\n", map);
        assertTrue(done.contains("registered and stock intaked"), done);
        assertEquals("1|1|40|2|3", app.tenantValue("SELECT CONCAT_WS('|',`CategoryID`,`ClassID`,`UnitsInStock`,`UnitCostPrice`,`SellingPrice`) FROM {t}.`products`,{t}.`stocks`"
                + " WHERE `stocks`.`PID`=`products`.`ID` AND `Name`='Pepper' AND `WID`=1"));
    }

    @Test
    void importedProductTakesTheGeneralCategoryAndClass() throws Exception {
        String done = importCsv(app.login(1, "Secret-1a"), "/Prod_Create_Import.jsp", "Name,Price,Cost\nSugar,9,6\n", Map.of("Name", "Name", "Price", "Price", "CPrice", "Cost"));
        assertTrue(done.contains("Total records of 1 imported."), done);
        assertEquals("1|1|9", app.tenantValue("SELECT CONCAT_WS('|',`CategoryID`,`ClassID`,`Price`) FROM {t}.`products` WHERE `Name`='Sugar'"));
    }

    @Test
    void databaseDownloadAnswersTheDumpInItsArchive() throws Exception {
        byte[] zip = app.login(1, "Secret-1a").getBytes("/OnlineDatabaseDownload?rpMode=7").body();
        Map<String, Long> entries = new HashMap<>();
        try (java.util.zip.ZipInputStream in = new java.util.zip.ZipInputStream(new java.io.ByteArrayInputStream(zip))) {
            for (java.util.zip.ZipEntry e; (e = in.getNextEntry()) != null; ) {
                entries.put(e.getName().replaceAll("^\\d+", ""), (long) in.readAllBytes().length);
            }
        }
        assertTrue(entries.keySet().containsAll(java.util.List.of(".pre", ".bku", ".var", "bku.name")), entries.toString());
        assertTrue(entries.get(".bku") > 1000, entries.toString());
    }
}
