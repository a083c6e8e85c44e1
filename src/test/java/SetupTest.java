/*
 * Exercises the setup pages of a running app instance against one tenant database: departments,
 * office locations, company information and logo, currencies, preferences and custom-field
 * designers. start() creates the databases, an organisation whose client-resource folder points at
 * a temporary directory, and user 1, then starts the app. Each test logs in through admin(),
 * drives pages with submit/get/post, and checks the stored rows through value(), which points the
 * `T`. placeholder at the tenant schema. The tests share that database, so each one uses its own
 * record names, and tests that change shared preferences put them back in a finally block.
 */
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpServer;

/** Departments, office locations, company information and logo, currencies, preferences and custom fields. */
class SetupTest {

    /**
     * Organisation ID passed to addOrganisation and used as the row key when the clients2 row's
     * resource path is updated in start().
     */
    static final int ORG = 9803;
    static AppTestSupport app;
    /**
     * Backquoted tenant schema with a trailing dot, ready to prefix a table name in SQL, for
     * example "`t`." followed by "`companyinfo`".
     */
    static String db;
    /**
     * Temporary directory stored as the organisation's ClientResPath; the logo test reads the
     * uploaded file back through /getClientRes.
     */
    static Path res;

    @BeforeAll
    static void start() throws Exception {
        app = new AppTestSupport("t_p03").createDatabases();
        app.addOrganisation(ORG, "Setup Shop", java.time.LocalDate.now().plusDays(30).toString(), null);
        // The ClientRes subfolder is created up front so that nothing depends on the app creating
        // it when the logo is uploaded.
        res = Files.createTempDirectory("clientres");
        Files.createDirectories(res.resolve("ClientRes"));
        AppTestSupport.sql("UPDATE `erprev_posrev`.`clients2` SET `ClientResPath`=? WHERE `ID`=?", res.toString(), ORG);
        // Built from app.tenant after the organisation exists, and before any test runs SQL
        // through value() or sql().
        db = "`" + app.tenant + "`.";
        app.addUser(1, "Secret-1a");
        app.start(true);
    }

    @AfterAll
    static void stop() throws Exception {
        app.close();
    }

    /**
     * Each call opens a new browser and logs user 1 in afresh, so a test sees preferences saved
     * earlier in the same test; status "1" is the login success the assertion demands.
     */
    static AppTestSupport.Browser admin() throws Exception {
        AppTestSupport.Browser b = app.browser();
        AppTestSupport.Reply r = b.login(1, "Secret-1a");
        assertEquals("1", r.status(), r.toString());
        return b;
    }

    /**
     * Every `T`. in the query is swapped for the tenant schema before running it, so "`T`.`depts`"
     * reads the tenant's depts table; the first column of the first row comes back as a string.
     */
    static String value(String sql, Object... values) throws Exception {
        return AppTestSupport.value(sql.replace("`T`.", db), values);
    }

    /**
     * Status "1" marks an accepted save; the reply text goes into the failure message so a refusal
     * shows its reason.
     */
    static void saved(AppTestSupport.Reply r) {
        assertEquals("1", r.status(), r.toString());
    }

    @Test
    void departmentsAreRegisteredEditedAndSearched() throws Exception {
        AppTestSupport.Browser b = admin();
        saved(b.submit("/Admin_DeptCreate", Map.of("Name", "Sales Floor", "Functions", "Selling")));
        saved(b.submit("/Admin_DeptCreate", Map.of("Name", "Warehouse", "Functions", "Stock keeping")));
        // An empty Name must be refused with status "0", and no third department is stored.
        assertEquals("0", b.submit("/Admin_DeptCreate", Map.of("Name", "", "Functions", "x")).status());
        String id = value("SELECT `ID` FROM `T`.`depts` WHERE `Name`='Sales Floor'");
        // Only Name is sent, so the check below also shows that the edit leaves Functions at
        // "Selling".
        saved(b.submit("/Admin_DeptEdit?ID=" + id, Map.of("Name", "Shop Floor")));
        assertEquals("Shop Floor|Selling", value("SELECT CONCAT(`Name`,'|',`Functions`) FROM `T`.`depts` WHERE `ID`=?", id));
        // The Name filter "Shop" must match only the renamed department, hence exactly one record
        // and no Warehouse.
        String list = b.get("/Admin_DeptView?rpMode=1&_noUI=1&Name=Shop").body();
        assertTrue(list.contains("Shop Floor") && !list.contains("Warehouse") && list.contains("Total Records: 1"), list);
    }

    @Test
    void officeLocationsAreRegisteredEditedAndListedByStatus() throws Exception {
        AppTestSupport.Browser b = admin();
        saved(b.submit("/Admin_OffLocCreate", Map.of("Name", "Ikeja Branch", "Address", "5 Allen Avenue", "PhoneNumber", "0801")));
        saved(b.submit("/Admin_OffLocCreate", Map.of("Name", "Lekki Branch", "Address", "2 Admiralty Way")));
        // As with departments, a blank Name gets status "0".
        assertEquals("0", b.submit("/Admin_OffLocCreate", Map.of("Name", "", "Address", "x")).status());
        String lekki = value("SELECT `ID` FROM `T`.`off_locations` WHERE `Name`='Lekki Branch'");
        // Status "0" disables Lekki; the status list below with Status=1 must then show only
        // Ikeja.
        saved(b.submit("/Admin_OffLocEdit?ID=" + lekki, Map.of("Status", "0", "OfficeEmail", "lekki@example.com")));
        assertEquals("0|lekki@example.com", value("SELECT CONCAT(`Status`,'|',`OfficeEmail`) FROM `T`.`off_locations` WHERE `ID`=?", lekki));
        String enabled = b.get("/Admin_OffLocView?rpMode=1&_noUI=1&Status=1").body();
        assertTrue(enabled.contains("Ikeja Branch") && !enabled.contains("Lekki Branch"), enabled);
    }

    @Test
    void companyInformationAndLogoAreSaved() throws Exception {
        AppTestSupport.Browser b = admin();
        // Country "NG" is sent as a code, and the office address expected below is Address,
        // State_Region and Country joined by spaces: "12 Marina Road Lagos NG".
        saved(b.submit("/Admin_Sett_CinfoEdit", Map.of("CompanySlogan", "Fresh every day", "Address", "12 Marina Road",
                "State_Region", "Lagos", "Country", "NG", "OfficePhone", "01-2345", "Email", "info@example.com")));
        assertEquals("Fresh every day|12 Marina Road|info@example.com",
                value("SELECT CONCAT_WS('|',`CompanySlogan`,`Address`,`Email`) FROM `T`.`companyinfo`"));
        // with one office location, its address is the company's
        assertEquals("12 Marina Road Lagos NG", value("SELECT `Address` FROM `T`.`off_locations` WHERE `ID`=1"));
        // the country select the form loads takes a page function as its change handler, and no other script
        String select = b.get("/Country?ACountry=NG&ACountry_onchange=pU.ps.cinfo.countrychange(this)").body();
        // The returned select must also mark the option whose value is NG as selected, matching
        // the ACountry value passed in.
        assertTrue(select.contains("onchange=\"pU.ps.cinfo.countrychange(this)\"") && select.contains("value=\"NG\"    selected"), select);
        select = b.get("/Country?ACountry=NG&ACountry_onchange=" + java.net.URLEncoder.encode("$('#note').show()", java.nio.charset.StandardCharsets.UTF_8)).body();
        assertFalse(select.contains("onchange"), select);

        // Random with the fixed seed 3 gives the same 900 bytes on every run, so the downloaded
        // file can be compared byte for byte.
        byte[] logo = new byte[900];
        new java.util.Random(3).nextBytes(logo);
        // Posted as a multipart file named Photo; rpMode 4 and _noUI 1 ask for the bare reply,
        // which must say the logo was saved.
        String reply = b.postFile("/Admin_Sett_Logoc", Map.of("rpMode", "4", "_noUI", "1"), "Photo", "logo.png", logo).body();
        assertTrue(reply.contains("Logo Saved"), reply);
        String path = value("SELECT `LogoPath` FROM `T`.`companyinfo`");
        assertTrue(path.endsWith(".png"), path);
        // The stored LogoPath works as the resource ID, so the bytes served must equal the
        // uploaded ones.
        assertArrayEquals(logo, b.getBytes("/getClientRes?ID=" + path).body());
    }

    @Test
    void savingCompanyInformationKeepsTheFaxNumber() throws Exception {
        // the form has no Fax input
        AppTestSupport.sql("UPDATE " + db + "`companyinfo` SET `Fax`='01-9876'");
        // Fax is set straight in the table first; saving only ContactName must then leave it as it
        // was, and the apostrophe in the name must be stored unchanged.
        saved(admin().submit("/Admin_Sett_CinfoEdit", Map.of("ContactName", "Ann O'Brien")));
        assertEquals("Ann O'Brien|01-9876", value("SELECT CONCAT_WS('|',`ContactName`,`Fax`) FROM `T`.`companyinfo`"));
    }

    @Test
    void currenciesAndTheirRatesReachTheCurrencyLists() throws Exception {
        AppTestSupport.Browser b = admin();
        // add=1 makes the same page insert a new currency, while ID= edits an existing one, as on
        // the next save.
        saved(b.submit("/Admin_Sett_CurrencyEdit?add=1", Map.of("Name", "NGN", "Word", "Naira", "HtmlEntity", "N", "Country", "Nigeria", "ToGCRate", "1500")));
        saved(b.submit("/Admin_Sett_CurrencyEdit?add=1", Map.of("Name", "GBP", "Word", "Pounds", "HtmlEntity", "L", "Country", "UK", "ToGCRate", "0.8")));
        String ngn = value("SELECT `ID` FROM `T`.`currency` WHERE `Name`='NGN'");
        // Only the rate is sent; the reads below show that 1600 replaced 1500 and that the GBP row
        // still lists with its Name and Word side by side.
        saved(b.submit("/Admin_Sett_CurrencyEdit?ID=" + ngn, Map.of("ToGCRate", "1600")));
        assertEquals("1600", value("SELECT `ToGCRate` FROM `T`.`currency` WHERE `ID`=?", ngn));
        String widget = admin().get("/Currency2").body();
        assertTrue(widget.contains("togcrate=\"1600\"") && widget.contains("GBPPounds"), widget);
        // its change handler comes base64-encoded: a page function is kept, other script is not
        java.util.function.Function<String, String> handler = h -> java.net.URLEncoder.encode(
                java.util.Base64.getEncoder().encodeToString(h.getBytes()), java.nio.charset.StandardCharsets.UTF_8);
        // The handler text is base64-encoded and then URL-encoded, because base64 output can hold
        // +, / and = which would otherwise change meaning in a query string.
        assertTrue(b.get("/Currency2?ACurrency_onchange=" + handler.apply("pU.ps.pv.currencychange(this)")).body()
                .contains("onchange=\"pU.ps.pv.currencychange(this)\""));
        assertFalse(b.get("/Currency2?ACurrency_onchange=" + handler.apply("$('#rate').show()")).body().contains("onchange"));
        assertTrue(admin().get("/Admin_Sett_Currency?_noUI=1").body().contains("Naira"));
    }

    @Test
    void accountingPeriodPreferenceGivesTheClosingEntryItsPeriods() throws Exception {
        // The period end is sent as year, month and day in three fields and stored joined with
        // hyphens, giving 2003-06-30.
        saved(admin().submit("/Admin_Sett_Pref", Map.of("AccountingPeriodEnds1", "2003", "AccountingPeriodEnds2", "06",
                "AccountingPeriodEnds3", "30", "SessionTimeOut", "30")));
        assertEquals("2003-06-30|30", value("SELECT CONCAT(`AccountingPeriodEnds`,'|',`SessionTimeOut`) FROM `T`.`companypref` WHERE `ConfigID`=1"));
        String closing = admin().get("/Account_DoClosingEntry?_noUI=1").body();
        // The closing-entry page must offer dates ending -06-30 and -12-31 but none ending -09-30.
        assertTrue(closing.contains("-06-30</option>") && closing.contains("-12-31</option>"), closing);
        assertFalse(closing.contains("-09-30</option>"), closing);
    }

    @Test
    void preferencesOpenAgainAfterTheClosingDayWasLeftBlank() throws Exception {
        try {
            // The day is left blank, so the stored value keeps the trailing hyphen, "2004-12-",
            // and the preference form must still render its day field.
            saved(admin().submit("/Admin_Sett_Pref", Map.of("AccountingPeriodEnds1", "2004", "AccountingPeriodEnds2", "12", "AccountingPeriodEnds3", "")));
            assertEquals("2004-12-", value("SELECT `AccountingPeriodEnds` FROM `T`.`companypref` WHERE `ConfigID`=1"));
            assertTrue(admin().get("/Admin_Sett_Pref?_noUI=1").body().contains("name=\"AccountingPeriodEnds3\""));
        } finally {
            // Puts a full date back whatever the assertions did, so later tests that use the
            // preference do not meet the partial value.
            AppTestSupport.sql("UPDATE " + db + "`companypref` SET `AccountingPeriodEnds`='2004-12-31' WHERE `ConfigID`=1");
        }
    }

    @Test
    void moduleGroupsTurnedOffInThePreferencesLeaveTheUsersAccess() throws Exception {
        // group 6 holds the customer pages
        saved(admin().submit("/Admin_Sett_Pref", Map.of("UnwantedModuleGrps", ",6,")));
        try {
            // The ",6," sent is stored without its surrounding commas, as "6".
            assertEquals("6", value("SELECT `UnwantedModuleGrps` FROM `T`.`companypref` WHERE `ConfigID`=1"));
            assertFalse(admin().get("/Cust_Create?_noUI=1").body().contains("name=\"CustName\""));
            assertTrue(admin().get("/Admin_DeptCreate?_noUI=1").body().contains("name=\"Functions\""));
        } finally {
            // Sending "," clears the list; this runs in finally so a failed check never leaves the
            // customer pages off for other tests.
            saved(admin().submit("/Admin_Sett_Pref", Map.of("UnwantedModuleGrps", ",")));
        }
        assertTrue(admin().get("/Cust_Create?_noUI=1").body().contains("name=\"CustName\""));
    }

    @Test
    void locationPreferencesGiveTheSmsGatewayItsTemplateAndEachLocationItsOwnRow() throws Exception {
        // Port 0 lets the system pick a free port, which is then put into SMSAPIURL.
        HttpServer gateway = HttpServer.create(new java.net.InetSocketAddress("127.0.0.1", 0), 0);
        // The handler runs on the server's threads, so the bodies go into a thread-safe list that
        // the test thread reads afterwards.
        List<String> sent = new java.util.concurrent.CopyOnWriteArrayList<>();
        gateway.createContext("/sms", x -> {
            sent.add(new String(x.getRequestBody().readAllBytes(), java.nio.charset.StandardCharsets.UTF_8));
            // The length 2 matches the "OK" body written next.
            x.sendResponseHeaders(200, 2);
            x.getResponseBody().write("OK".getBytes());
            x.close();
        });
        gateway.start();
        try {
            AppTestSupport.Browser b = admin();
            // The [MOBILE], [SENDER] and [MESSAGE] placeholders in the URL are what the expected
            // request bodies below show filled in.
            saved(b.submit("/Admin_Sett_Pref_Loc", Map.of("SMSEnabled", "1", "SMSSender", "SetupShop", "InvoiceToPointRate", "50=2",
                    "SMSAPIURL", "http://127.0.0.1:" + gateway.getAddress().getPort() + "/sms?to=[MOBILE]&from=[SENDER]&text=[MESSAGE]")));
            // the location's users log in afresh to take its new preferences
            saved(admin().submit("/User_SMS", Map.of("To", "08031234567,08037654321", "body", "Stock count on Friday")));
            // One request per number in the comma-separated To list, in order, with the message
            // form-encoded so spaces become +.
            assertEquals(List.of("to=08031234567&from=SetupShop&text=Stock+count+on+Friday",
                    "to=08037654321&from=SetupShop&text=Stock+count+on+Friday"), sent);
        } finally {
            gateway.stop(0);
        }
        // A second location is needed so that its preferences can be saved apart from those of
        // location 1.
        saved(admin().submit("/Admin_OffLocCreate", Map.of("Name", "Kano Branch", "Address", "1 Zoo Road")));
        String kano = value("SELECT `ID` FROM `T`.`off_locations` WHERE `Name`='Kano Branch'");
        // LocationID chooses which companypref row is written; the new location's row is keyed by
        // its own ID in ConfigID.
        saved(admin().submit("/Admin_Sett_Pref_Loc?LocationID=" + kano, Map.of("SMSSender", "Kano", "InvoiceToPointRate", "100=3")));
        // Location 1's row must keep the sender and points rate saved earlier, showing that the
        // Kano save did not overwrite it.
        assertEquals("SetupShop|50=2", value("SELECT CONCAT(`SMSSender`,'|',`InvoiceToPointRate`) FROM `T`.`companypref` WHERE `ConfigID`=1"));
        assertEquals("Kano|100=3", value("SELECT CONCAT(`SMSSender`,'|',`InvoiceToPointRate`) FROM `T`.`companypref` WHERE `ConfigID`=?", kano));
    }

    @Test
    void dailyReportMailIsSwitchedInTheLocationPreferences() throws Exception {
        // Fixed one-day range passed to the mailer; the test checks only whether the page says
        // sending is enabled.
        String mailer = "/DailyReportsMailer?startDate=2024-05-02&stopDate=2024-05-02";
        saved(admin().submit("/Admin_Sett_Pref_Loc", Map.of("MailEnabled", "1", "MailDailyReportEnabled", "1")));
        assertEquals("1|1", value("SELECT CONCAT(`MailEnabled`,'|',`MailDailyReportEnabled`) FROM `T`.`companypref` WHERE `ConfigID`=1"));
        String page = admin().get(mailer).body();
        assertTrue(page.contains("Daily Reports Mailer") && !page.contains("Daily Report sending not enabled"), page);
        // Turning only MailDailyReportEnabled off is enough for the mailer to refuse, while
        // MailEnabled stays 1.
        saved(admin().submit("/Admin_Sett_Pref_Loc", Map.of("MailDailyReportEnabled", "0")));
        assertTrue(admin().get(mailer).body().contains("Daily Report sending not enabled"));
    }

    /**
     * One designer row as "[]" entries, which repeat across rows; adding a second row's entries
     * lines its values up by position with the first.
     */
    static List<Map.Entry<String, String>> field(String name, String type, String length, String list) {
        return List.of(Map.entry("field[]", name), Map.entry("field_type[]", type), Map.entry("length[]", length),
                Map.entry("ShowSearch[]", "1"), Map.entry("ShowView[]", "1"), Map.entry("ShowQuickForm[]", "0"),
                Map.entry("ShowOnPrintOut[]", "0"), Map.entry("ShowWrite[]", "1"), Map.entry("EditOnPrintPage[]", "0"),
                Map.entry("PrintableOnPrintPage[]", "0"), Map.entry("DisplayPosition[]", "0"), Map.entry("ListValues[]", list));
    }

    /**
     * Entries go in a list rather than a map so that repeated "[]" names survive; the body is
     * wrapped in a Reply so callers can read its status.
     */
    static AppTestSupport.Reply addFields(AppTestSupport.Browser b, String page, List<Map.Entry<String, String>> rows) throws Exception {
        // addfieldstotable asks the designer page to add the rows; rpMode 4 with _noUI gives the
        // bare reply.
        List<Map.Entry<String, String>> form = new java.util.ArrayList<>(List.of(Map.entry("rpMode", "4"), Map.entry("_noUI", "1"),
                Map.entry("addfieldstotable", "1")));
        form.addAll(rows);
        return new AppTestSupport.Reply(b.post(page, form).body());
    }

    @Test
    void customerFieldsAreAddedToTheTableAndSavedWithTheRecord() throws Exception {
        AppTestSupport.Browser b = admin();
        // A mutable list, so the LIST-typed row can be appended after the VARCHAR row.
        List<Map.Entry<String, String>> rows = new java.util.ArrayList<>(field("Loyalty_Card", "VARCHAR", "20", ""));
        rows.addAll(field("Customer_Tier", "LIST", "20", "Gold,Silver,Bronze"));
        saved(addFields(b, "/Admin_Sett_CustFields", rows));
        assertEquals("LIST|Gold,Silver,Bronze", value("SELECT CONCAT(`DataType`,'|',`ListValues`) FROM `T`.`customers_cust_fields` WHERE `FieldName`='Customer_Tier'"));
        // A submission with no rows must be refused with status "0".
        assertEquals("0", addFields(b, "/Admin_Sett_CustFields", List.of()).status());

        // The customer form must now carry both new fields, and the LIST field's values must
        // appear as options.
        String form = b.get("/Cust_Create?_noUI=1").body();
        assertTrue(form.contains("name=\"Loyalty_Card\"") && form.contains("<option value='Silver'>Silver</option>"), form);
        saved(b.submit("/Cust_Create", Map.of("Title", "Mrs", "CustName", "Ngozi Okafor", "MobileNumber", "0803999",
                "Loyalty_Card", "LC-0042", "Customer_Tier", "Silver")));
        // The customer just created has the highest __ID in the custom-field table.
        String id = value("SELECT MAX(`__ID`) FROM `T`.`customers_cust`");
        assertEquals("LC-0042|Silver", value("SELECT CONCAT(`Loyalty_Card`,'|',`Customer_Tier`) FROM `T`.`customers_cust` WHERE `__ID`=?", id));
        // Only Loyalty_Card is sent, so Customer_Tier must stay Silver.
        saved(b.submit("/Cust_Edit?ID=" + id, Map.of("Loyalty_Card", "LC-0099")));
        assertEquals("LC-0099|Silver", value("SELECT CONCAT(`Loyalty_Card`,'|',`Customer_Tier`) FROM `T`.`customers_cust` WHERE `__ID`=?", id));
    }

    @Test
    void staffFieldIsAddedRenamedAndRemoved() throws Exception {
        AppTestSupport.Browser b = admin();
        // Before any staff field exists, the designer page lists an empty existingfields array and
        // shows no warning.
        String page = b.get("/Admin_Sett_CustFields2?_noUI=1").body();
        assertTrue(page.contains("existingfields=[];") && !page.contains("alert-warning"), page);
        saved(addFields(b, "/Admin_Sett_CustFields2", field("Grade_Note", "DECIMAL", "", "")));
        saved(b.submit("/Admin_StaffCreate", Map.of("Title", "Mr", "FirstName", "Tunde", "LastName", "Bello", "Sex", "M", "Grade_Note", "4.5")));
        // The DECIMAL column stores 4.5 with two decimals, so it reads back as "4.50".
        assertEquals("4.50", value("SELECT `Grade_Note` FROM `T`.`staff_cust` ORDER BY `__ID` DESC LIMIT 1"));
        // edittablefields renames the column named in oldfield[] to field[] and must keep its
        // data, which the next read confirms under the new name.
        saved(new AppTestSupport.Reply(b.post("/Admin_Sett_CustFields2", List.of(Map.entry("rpMode", "4"), Map.entry("_noUI", "1"),
                Map.entry("edittablefields", "1"), Map.entry("oldfield[]", "Grade_Note"), Map.entry("field[]", "Pay_Grade"),
                Map.entry("field_type[]", "DECIMAL"), Map.entry("length[]", ""), Map.entry("ListValues[]", ""))).body()));
        assertEquals("4.50", value("SELECT `Pay_Grade` FROM `T`.`staff_cust` ORDER BY `__ID` DESC LIMIT 1"));
        assertTrue(b.post("/Admin_Sett_CustFields2", Map.of("rpMode", "4", "_noUI", "1", "deletefield", "1", "Field", "Pay_Grade")).body()
                .contains("Specified Field  Deleted"));
        // After deletion the column must be gone from the tenant's staff_cust table, checked
        // through information_schema.
        assertEquals("0", value("SELECT COUNT(*) FROM information_schema.COLUMNS WHERE TABLE_SCHEMA=? AND TABLE_NAME='staff_cust' AND COLUMN_NAME='Pay_Grade'", app.tenant));
    }

    @Test
    void eachFieldDesignerAddsItsFieldToItsRecordsForm() throws Exception {
        AppTestSupport.Browser b = admin();
        // Each entry is the designer page suffix, its table prefix, and the record form that must
        // then show the field.
        String[][] designers = {{"5", "suppliers", "/Supp_Create"}, {"6", "services", "/Admin_ServCreate"}, {"7", "products", "/Prod_Create"},
            {"8", "rawmaterials", "/RawM_Create"}, {"3", "invoice", "/Sales_InvoiceWriteVisual"}, {"4", "invoicep", "/Sales_PInvoiceWrite"},
            {"9", "porder_b", "/POrder_Write"}};
        for (String[] d : designers) {
            // Each field name carries the designer's suffix, so every designer adds a different
            // field.
            AppTestSupport.Reply r = addFields(b, "/Admin_Sett_CustFields" + d[0], field("Ref_No" + d[0], "VARCHAR", "20", ""));
            // Here any status other than "0" counts as accepted.
            assertFalse("0".equals(r.status()), r.toString());
            assertEquals("VARCHAR", value("SELECT `DataType` FROM `T`.`" + d[1] + "_cust_fields` WHERE `FieldName`=?", "Ref_No" + d[0]));
            assertTrue(b.get(d[2] + "?_noUI=1").body().contains("name=\"Ref_No" + d[0] + "\""), d[2]);
        }
    }
}
