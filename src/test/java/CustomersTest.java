/*
 * Drives the customer pages of a running app through one browser session logged in as user 1, and
 * checks each page's reply and the tenant rows it changes. start sets up one organisation and user
 * before the server starts, with credit limits, loyalty points and walk-in customers switched on
 * and one service priced at 1000. Each test creates its own customer through customer, writes
 * invoices through sell and reads values back with q. All tests share one database, so each finds
 * its rows by the ID or name it created.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.LinkedHashMap;
import java.util.Map;

import org.jsoup.Jsoup;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Customers, their balances, ledgers, points, walk-in customers, price levels and analysis pages. */
class CustomersTest {

    static final int ORG = 9806;
    /**
     * Shared by every test: the app under test and the one session that start logs in as user 1.
     */
    static AppTestSupport app;
    static AppTestSupport.Browser b;

    @BeforeAll
    static void start() throws Exception {
        // The databases are created first, then the organisation, whose expiry is 30 days ahead,
        // and user 1 are added before any tenant SQL runs.
        app = new AppTestSupport("t_p06").createDatabases();
        app.addOrganisation(ORG, "Customer Shop", java.time.LocalDate.now().plusDays(30).toString(), null);
        app.addUser(1, "Secret-1a");
        // the organisation's resource folder, where customer photos are kept
        java.nio.file.Path res = java.nio.file.Files.createTempDirectory("p06res");
        java.nio.file.Files.createDirectories(res.resolve("ClientRes"));
        AppTestSupport.sql("UPDATE `" + AppTestSupport.MASTER + "`.`clients2` SET `ClientResPath`=? WHERE `ID`=?", res.toString(), ORG);
        // credit limits enforced, loyalty points of 1 per 100 invoiced, walk-in customers on invoices; one service to sell
        AppTestSupport.sql("UPDATE `" + app.tenant + "`.`companypref` SET `EnforceCreditLimitation`=1, `PointAccuSystem`=1,"
                + " `InvoiceToPointRate`='100=1', `UseWalkinCustomer`=1");
        // Service 1 costs 1000, so a sell of n units invoices n × 1000, and the credit, ledger and
        // points figures below all follow from this price.
        AppTestSupport.sql("INSERT INTO `" + app.tenant + "`.`services` (`ID`,`CategoryID`,`Name`,`Price`) VALUES (1,1,'Repair',1000)");
        // Each base row inserted directly gets its matching _cust row keyed by __ID, the same
        // pairing the registration test checks for customers.
        AppTestSupport.sql("INSERT INTO `" + app.tenant + "`.`services_cust` (`__ID`) VALUES (1)");
        app.start(true);
        b = app.browser();
        assertEquals("1", b.login(1, "Secret-1a").status());
    }

    @AfterAll
    static void stop() throws Exception {
        app.close();
    }

    /**
     * Builds an ordered form from alternating keys and values, e.g. form("a","1","b","2") gives
     * {a=1, b=2}. An odd count throws ArrayIndexOutOfBoundsException on the last key, and a
     * repeated key keeps its first position with the later value.
     */
    static Map<String, String> form(String... kv) {
        Map<String, String> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) {
            m.put(kv[i], kv[i + 1]);
        }
        return m;
    }

    /**
     * Every "T." in the SQL is rewritten to the backquoted tenant schema, so a query must not
     * contain that text anywhere else.
     */
    static String q(String sql, Object... values) throws Exception {
        return AppTestSupport.value(sql.replace("T.", "`" + app.tenant + "`."), values);
    }

    /** Registers a customer through its page; returns its ID. */
    static String customer(String name, String mobile) throws Exception {
        return customer(b, name, mobile);
    }

    /**
     * The new ID comes from the val attribute of the reply's CustomerID element; a failed creation
     * stops at the status check before that lookup.
     */
    static String customer(AppTestSupport.Browser b, String name, String mobile) throws Exception {
        AppTestSupport.Reply r = b.submit("/Cust_Create", form("Title", "Mr", "CustName", name, "MobileNumber", mobile));
        assertEquals("1", r.status(), r.toString());
        return r.reply.selectFirst("CustomerID").attr("val");
    }

    /** Writes an invoice of the service through the invoice writer; returns its reply. */
    static AppTestSupport.Reply sell(String customerId, int units, String... kv) throws Exception {
        // ItemsData is put after the caller's pairs, so it replaces any ItemsData given in kv; the
        // customer travels in the URL, not the form.
        Map<String, String> v = form(kv);
        v.put("ItemsData", SalesInvoiceWriteTest.item(0, 1, units, 1000, 0));
        return b.submit("/Sales_InvoiceWrite.jsp?CustomerID=" + customerId, v);
    }

    static String text(String html) {
        // Pages are compared by visible text, with tags dropped and entities decoded.
        return Jsoup.parse(html).text();
    }

    @Test
    void registerRefusesAMissingNameAndSavesTheCustomer() throws Exception {
        // The empty name is refused first; the next registration must store the name split into
        // first and last name, with status 1.
        AppTestSupport.Reply r = b.submit("/Cust_Create", form("CustName", "", "MobileNumber", "08030000001"));
        assertEquals("0", r.status());
        assertEquals("Contact Name not provided", r.error());
        String id = customer("John Doe", "08030000002");
        assertEquals("John|Doe|08030000002|1", q("SELECT CONCAT_WS('|',`FirstName`,`LastName`,`MobileNumber`,`Status`) FROM T.`customers` WHERE `ID`=?", id));
        assertEquals(id, q("SELECT `__ID` FROM T.`customers_cust` WHERE `__ID`=?", id));
    }

    @Test
    void registerKeepsANameAndAPhotoNamedWithAnApostrophe() throws Exception {
        // A multipart upload whose photo file name has an apostrophe; only the ending of the
        // stored Photo value is checked.
        AppTestSupport.Reply r = new AppTestSupport.Reply(b.postFile("/Cust_Create", form("rpMode", "4", "_noUI", "1", "CustName", "Ada O'Brien",
                "MobileNumber", "08030000021"), "Photo", "Ada's", new byte[] {1, 2, 3}).body());
        assertEquals("1", r.status(), r.toString());
        String id = r.reply.selectFirst("CustomerID").attr("val");
        assertEquals("Ada|O'Brien", q("SELECT CONCAT_WS('|',`FirstName`,`LastName`) FROM T.`customers` WHERE `ID`=?", id));
        assertTrue(q("SELECT `Photo` FROM T.`customers` WHERE `ID`=?", id).endsWith("a's"));
    }

    @Test
    void editSavesTheAccountAndRefusesAnEmptyName() throws Exception {
        String id = customer("Ada Obi", "08030000003");
        // The form without a first name is refused, then the full form saves the new first name
        // and address while the last name is kept.
        AppTestSupport.Reply r = b.submit("/Cust_Edit?ID=" + id, form("Status", "1", "FirstName", "", "Address", "5 Lane"));
        assertEquals("0", r.status());
        r = b.submit("/Cust_Edit?ID=" + id, form("Status", "1", "FirstName", "Adaeze", "Address", "5 Lane"));
        assertEquals("1", r.status(), r.toString());
        assertEquals("Adaeze|Obi|5 Lane|1", q("SELECT CONCAT_WS('|',`FirstName`,`LastName`,`Address`,`Status`) FROM T.`customers` WHERE `ID`=?", id));
    }

    @Test
    void editOfAnotherUsersCustomerIsRefusedWithoutAccessToAll() throws Exception {
        String id = customer("Kept Owner", "08030000013");
        app.addUser(2, "Secret-2b");
        // user 2 may edit customers (49) but only its own (no 244)
        AppTestSupport.sql("UPDATE `" + app.tenant + "`.`users` SET `Access`=REPLACE(`Access`,':244:',':') WHERE `UID`=2");
        AppTestSupport.Browser other = app.login(2, "Secret-2b");
        // User 2 tries both to rename the customer and to take it over with UserID 2; after the
        // refusal the row must still show the old first name and owner 1.
        AppTestSupport.Reply r = new AppTestSupport.Reply(other.post("/Cust_Edit", form("rpMode", "5", "_noUI", "1", "ID", id,
                "Status", "1", "FirstName", "Taken", "UserID", "2")).body());
        assertEquals("0", r.status(), r.toString());
        assertEquals("Kept|1", q("SELECT CONCAT_WS('|',`FirstName`,`UserID`) FROM T.`customers` WHERE `ID`=?", id));
    }

    @Test
    void creditLimitIsKeptAsTheLowestBalanceAllowed() throws Exception {
        String id = customer("Credit Customer", "08030000004");
        // An empty limit is refused; 5000 is stored negated, as -5000, and the edit page shows it
        // back as 5,000.
        assertEquals("0", b.submit("/Cust_EditCreditLimit?ID=" + id, form("NewLimit", "")).status());
        AppTestSupport.Reply r = b.submit("/Cust_EditCreditLimit?ID=" + id, form("NewLimit", "5000"));
        assertEquals("1", r.status(), r.toString());
        assertEquals("-5000", q("SELECT `CreditLimit` FROM T.`customers` WHERE `ID`=?", id));
        assertEquals("5,000", Jsoup.parse(b.get("/Cust_EditCreditLimit?_noUI=1&ID=" + id).body()).selectFirst("input[name=NewLimit]").val());
        // Worked case: 4 units bring the balance to -4000, within -5000; 2 more would reach -6000,
        // so that invoice is refused with the credit-limit message and the balance stays at -4000.
        assertEquals("1", sell(id, 4).status());
        AppTestSupport.Reply over = sell(id, 2);
        assertEquals("0", over.status(), over.toString());
        assertTrue(over.error().contains("will exceed the Customer credit limit"), over.toString());
        assertEquals("-4000", q("SELECT `CurrentBal` FROM T.`customers` WHERE `ID`=?", id));
    }

    @Test
    void listFindsCustomersByName() throws Exception {
        customer("Kemi Searchable", "08030000005");
        customer("Tunde Other", "08030000006");
        String list = text(b.submit("/Cust_View", form("CustName", "Searchable")).body);
        // No other customer in these tests has Searchable in its name, so the count must be
        // exactly 1.
        assertTrue(list.contains("Kemi Searchable") && list.contains("Total Records: 1"), list);
    }

    @Test
    void invoiceAndReceiptMoveTheBalanceTheLedgerAndDetailsShowIt() throws Exception {
        String id = customer("Ledger Customer", "08030000007");
        b.submit("/Cust_EditCreditLimit?ID=" + id, form("NewLimit", "20000"));
        AppTestSupport.Reply sale = sell(id, 10, "Notes", "Ten repairs");
        assertEquals("1", sale.status(), sale.toString());
        String inv = sale.reply.selectFirst("TransactionID").attr("val");
        // The 4000 receipt is tied to the invoice: 0 - 10000 + 4000 gives the -6000 that the
        // customer row, its ledger, the general ledger and the details page each show.
        AppTestSupport.Reply r = b.submit("/Sales_ReceiptWrite", form("CustomerID", id, "Amount", "4000", "Purpose", "Deposit", "InvoiceID", inv));
        assertEquals("1", r.status(), r.toString());
        assertEquals("-6000", q("SELECT `CurrentBal` FROM T.`customers` WHERE `ID`=?", id));
        // LastTransDate is compared with today's date in UTC, not the machine's zone.
        assertEquals(java.time.LocalDate.now(java.time.ZoneOffset.UTC).toString(), q("SELECT `LastTransDate` FROM T.`customers` WHERE `ID`=?", id));
        String ledger = text(b.submit("/Cust_Ledger?ID=" + id, form()).body);
        assertTrue(ledger.contains("Total Debit: $10,000 Total Credit: $4,000 Balance Carried Down: $ -6,000"), ledger);
        String general = text(b.submit("/Cust_LedgerGeneral", form()).body);
        assertTrue(general.contains("Ledger Customer $10,000 $4,000 $ -6,000"), general);
        String details = text(b.get("/Cust_Details?_noUI=1&ID=" + id).body());
        assertTrue(details.contains("Current Balance: $ -6,000"), details);
    }

    @Test
    void invoicesEarnLoyaltyPointsThatTheHistoryShows() throws Exception {
        String id = customer("Points Customer", "08030000008");
        b.submit("/Cust_EditCreditLimit?ID=" + id, form("NewLimit", "20000"));
        // At 100=1, invoices of 3000 and 2000 earn 30 and 20 points, so PointBal is 50 and the
        // history lists the first invoice as $3,000 earning 30.
        assertEquals("1", sell(id, 3).status());
        assertEquals("1", sell(id, 2).status());
        assertEquals("50", q("SELECT `PointBal` FROM T.`customers` WHERE `ID`=?", id));
        String page = text(b.submit("/Cust_PointHistory?ID=" + id, form()).body);
        assertTrue(page.contains("Total Additions: 50 Total Subtractions: Balance Carried Down: 50"), page);
        assertTrue(page.contains("$100 = 1 Point(s) $3,000 30"), page);
    }

    @Test
    void pointHistoryOfAnUnknownCustomerSaysSo() throws Exception {
        // An ID with no customer behind it is refused with the not-allowed message instead of
        // showing an empty history.
        AppTestSupport.Reply r = b.submit("/Cust_PointHistory?ID=9999", form());
        assertEquals("0", r.status(), r.toString());
        assertEquals("You are not allowed to view info for the specified record", r.error());
    }

    @Test
    void walkInCustomersOfTodayAreListed() throws Exception {
        for (String name : new String[]{"Walk In Jane", "Walk In Joe"}) {
            // Customer ID 0 with customertype 0 makes a walk-in sale: name and mobile come with
            // the invoice, and the full 1000 of one unit is paid.
            AppTestSupport.Reply r = sell("0", 1, "customertype", "0", "NewCustomerName", name, "NewCustomerMobile", "0805111", "Paid", "1000");
            assertEquals("1", r.status(), r.toString());
        }
        String all = text(b.submit("/Cust_ViewWalkin", form()).body);
        assertTrue(all.contains("Walk In Jane") && all.contains("Walk In Joe"), all);
        String one = text(b.submit("/Cust_ViewWalkin", form("Name", "Jane")).body);
        assertTrue(one.contains("Walk In Jane") && !one.contains("Walk In Joe"), one);
    }

    @Test
    void priceLevelChangeReachesItsCustomers() throws Exception {
        // ID=0 creates a new level each time; the Gold ID is then looked up by name.
        assertEquals("1", b.submit("/PriceDiscountLevel_Edit?ID=0", form("Name", "Gold", "PercentDiscount", "10")).status());
        assertEquals("1", b.submit("/PriceDiscountLevel_Edit?ID=0", form("Name", "Silver", "PercentDiscount", "5")).status());
        String gold = q("SELECT `ID` FROM T.`customer_dlevel` WHERE `Name`='Gold'");
        String id = customer("Level Customer", "08030000009");
        // The customer is put on Gold at 10 percent directly in the table, so the row can only
        // read 12 afterwards through the level edit.
        AppTestSupport.sql("UPDATE `" + app.tenant + "`.`customers` SET `PriceDiscountLevel`=?, `PriceDiscountPercent`=10 WHERE `ID`=?", gold, id);
        assertEquals("1", b.submit("/PriceDiscountLevel_Edit?ID=" + gold, form("Name", "Gold", "PercentDiscount", "12")).status());
        assertEquals("12", q("SELECT `PriceDiscountPercent` FROM T.`customers` WHERE `ID`=?", id));
        String page = text(b.get("/PriceDiscountLevel_Manage?_noUI=1").body());
        assertTrue(page.contains("Gold 12") && page.contains("Silver 5"), page);
    }

    @Test
    void customPricesAreKeptAsTheirList() throws Exception {
        String id = customer("Rate Customer", "08030000010");
        // The trailing comma of the submitted list is not kept in the stored SDiscount.
        AppTestSupport.Reply r = b.submit("/Cust_CustomPriceRate?ID=" + id, form("SDiscount", "p1:-100,s2:5%,"));
        assertEquals("1", r.status(), r.toString());
        assertEquals("p1:-100,s2:5%", q("SELECT `SDiscount` FROM T.`customers` WHERE `ID`=?", id));
    }

    @Test
    void detailsTakeASpecialNote() throws Exception {
        String id = customer("Noted Customer", "08030000011");
        // The note goes in as HTML in the body field; the stored notes and the details page are
        // only checked to contain its text.
        b.submit("/Cust_Details?ID=" + id, form("body", "<p>Delivers on Fridays</p>"));
        assertTrue(q("SELECT `Notes` FROM T.`customers` WHERE `ID`=?", id).contains("Delivers on Fridays"));
        assertTrue(text(b.get("/Cust_Details?_noUI=1&ID=" + id).body()).contains("Delivers on Fridays"));
    }

    @Test
    void pickerAndAnalysisPagesCountTheCustomer() throws Exception {
        String id = customer("Picked Customer", "08030000012");
        b.submit("/Cust_EditCreditLimit?ID=" + id, form("NewLimit", "20000"));
        assertEquals("1", sell(id, 2).status());
        // Both the picker search and the offline list must include the new customer; the offline
        // JSON holds the name under key n, with two spaces before the last name.
        assertTrue(text(b.post("/Cust_PopJS", form("rpMode", "1", "_noUI", "1", "CustName", "Picked")).body()).contains("Picked Customer"));
        assertTrue(b.get("/Cust_PopJS_offline").body().contains("\"n\":\"Mr Picked  Customer\""));
        String rate = text(b.submit("/Cust_Rate?ID=" + id, form()).body);
        // 2 units at 1000 give the 2,000 the rate page shows.
        assertTrue(rate.contains("2,000"), rate);
        String breakdown = text(b.submit("/Cust_CustomerBreakdown", form()).body);
        // The Not-Transacted part is optional and both counts accept any digits, because other
        // tests add customers to the same database.
        assertTrue(breakdown.matches(".*Distribution of Customer That Transacted #Customer( Not-Transacted \\d+)? Transacted \\d+.*"), breakdown);
    }
}
