/*
 * Exercises the supplier pages of a running app against its own tenant database. start() builds
 * the databases, one organisation, one logged-in user and two products, and all tests reuse that
 * single browser session. Each test submits forms through it and checks the reply status, rows
 * read back with SQL, or the text of the rendered page. supplier() registers a fresh supplier per
 * test so each works on its own account balance. Lookups by MAX(`ID`) run right after the insert,
 * so they assume nothing else writes to that table in between.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import org.jsoup.Jsoup;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Suppliers, their fund notes, ledgers and service invoices, and purchase orders. */
class SuppliersTest {

    static final int ORG = 9807;
    /**
     * Shared by every test; set once in start() and closed in stop().
     */
    static AppTestSupport app;
    /**
     * Logged in once as user 1 in start(); every test submits through this same session.
     */
    static AppTestSupport.Browser b;

    @BeforeAll
    static void start() throws Exception {
        app = new AppTestSupport("t_p07").createDatabases();
        // The date argument is 30 days after today, written as an ISO string.
        app.addOrganisation(ORG, "Supplier Shop", java.time.LocalDate.now().plusDays(30).toString(), null);
        app.addUser(1, "Secret-1a");
        // Back-quoted tenant schema prefix, so table names resolve in the test tenant rather than
        // the connection's default schema.
        String t = "`" + app.tenant + "`.";
        // fund notes revertible and purchase orders editable for a week; two products to order
        AppTestSupport.sql("UPDATE " + t + "`companypref` SET `JournalRevertionLimit`=7, `StockIntakeEditLimit`=7");
        // Rice costs 40 and Beans 8; the purchase order tests refer to products 1 and 2 and use
        // these figures as unit prices.
        AppTestSupport.sql("INSERT INTO " + t + "`products` (`ID`,`CategoryID`,`ClassID`,`Name`,`Price`,`CPrice`) VALUES (1,1,1,'Rice',50,40),(2,1,1,'Beans',12,8)");
        // Each product also gets a companion products_cust row keyed by __ID, the same pairing the
        // supplier test checks in suppliers_cust.
        AppTestSupport.sql("INSERT INTO " + t + "`products_cust` (`__ID`) VALUES (1),(2)");
        app.start(true);
        b = app.browser();
        // Status "1" means the login succeeded; every later request depends on this session.
        assertEquals("1", b.login(1, "Secret-1a").status());
    }

    @AfterAll
    static void stop() throws Exception {
        app.close();
    }

    static Map<String, String> form(String... kv) {
        // Delegates to the customer tests' builder, so keys and values alternate in kv as they do
        // there.
        return CustomersTest.form(kv);
    }

    static String q(String sql, Object... values) throws Exception {
        // Every "T." in the SQL becomes the tenant prefix, e.g. "FROM T.`suppliers`" becomes "FROM
        // `<tenant>`.`suppliers`". This is a plain replace, so any other literal "T." in the text
        // is rewritten too; values are passed separately as parameters.
        return AppTestSupport.value(sql.replace("T.", "`" + app.tenant + "`."), values);
    }

    static String text(String html) {
        // Jsoup's text() drops tags and joins cells with single spaces, which lets assertions
        // match phrases such as "Total Debit: $1,200 Total Credit: ..." that span table cells.
        return Jsoup.parse(html).text();
    }

    /** Registers a supplier through its page; returns its ID. */
    static String supplier(String company, String mobile) throws Exception {
        // An address is always sent, because the first test shows a form without one is refused.
        AppTestSupport.Reply r = b.submit("/Supp_Create", form("ContactName", "Contact of " + company, "CompanyName", company,
                "MobileNumber", mobile, "Address", "Depot 3", "State_Region", "Kano"));
        assertEquals("1", r.status(), r.toString());
        // The highest ID is taken to be the supplier just created.
        return q("SELECT MAX(`ID`) FROM T.`suppliers`");
    }

    static String balance(String id) throws Exception {
        // Current balance as text; credits raise it and debits lower it, as the fund note tests
        // show.
        return q("SELECT `SCurrentBal` FROM T.`suppliers` WHERE `ID`=?", id);
    }

    @Test
    void registerRefusesAMissingAddressAndSavesTheSupplier() throws Exception {
        AppTestSupport.Reply r = b.submit("/Supp_Create", form("ContactName", "Musa", "CompanyName", "No Address Ltd"));
        // Contact and company alone are refused: status "0".
        assertEquals("0", r.status());
        String id = supplier("Bello Foods", "08050000001");
        // CONCAT_WS joins the fields with '|' so one comparison checks all four; a new supplier
        // has Status 1.
        assertEquals("Bello Foods|08050000001|Depot 3|1", q("SELECT CONCAT_WS('|',`CompanyName`,`MobileNumber`,`Address`,`Status`) FROM T.`suppliers` WHERE `ID`=?", id));
        // Registration also creates a suppliers_cust row with the same ID.
        assertEquals(id, q("SELECT `__ID` FROM T.`suppliers_cust` WHERE `__ID`=?", id));
    }

    @Test
    void editSavesTheAccountAndCreditLimit() throws Exception {
        String id = supplier("Edit Foods", "08050000002");
        // Blank contact and company names are refused.
        assertEquals("0", b.submit("/Supp_Edit?ID=" + id, form("ContactName", "", "CompanyName", "")).status());
        // A form carrying only Address is accepted, so an edit does not require the name fields to
        // be resent.
        assertEquals("1", b.submit("/Supp_Edit?ID=" + id, form("Address", "Depot 4")).status());
        assertEquals("Depot 4", q("SELECT `Address` FROM T.`suppliers` WHERE `ID`=?", id));
        // An empty credit limit is refused.
        assertEquals("0", b.submit("/Supp_EditCreditLimit?ID=" + id, form("NewLimit", "")).status());
        assertEquals("1", b.submit("/Supp_EditCreditLimit?ID=" + id, form("NewLimit", "8000")).status());
        assertEquals("8000", q("SELECT `CreditLimit` FROM T.`suppliers` WHERE `ID`=?", id));
        // The details page formats 8000 as "$8,000".
        assertTrue(text(b.get("/Supp_Details?_noUI=1&ID=" + id).body()).contains("Credit Limit: $8,000"));
    }

    @Test
    void listPickerAndQueryFindTheSupplier() throws Exception {
        String id = supplier("Findable Packaging", "08050000003");
        String list = text(b.submit("/Supp_View", form("CompanyName", "Findable")).body);
        // "Findable" is a partial name match; Total Records: 1 holds only while no other
        // supplier's name contains that word.
        assertTrue(list.contains("Findable Packaging") && list.contains("Total Records: 1"), list);
        // The picker is posted with rpMode=1 and _noUI=1, as the other list requests in these
        // tests are.
        assertTrue(text(b.post("/Supp_PopJS", form("rpMode", "1", "_noUI", "1", "CompanyName", "Findable")).body()).contains("Findable Packaging"));
        String fields = text(b.get("/Supp_View_Query?_noUI=1").body());
        // Either the column name or a label counts as the field being offered.
        assertTrue(fields.contains("CompanyName") || fields.contains("Company"), fields);
        assertTrue(Integer.parseInt(id) > 0);
    }

    @Test
    void fundNotesMoveTheBalanceTheLedgerShowsThemAndAReversalRestoresIt() throws Exception {
        String id = supplier("Ledger Foods", "08050000004");
        // An empty amount is refused.
        assertEquals("0", b.submit("/Supp_JournalWrite", form("SupplierID", id, "Type", "1", "Amount", "", "Remarks", "x")).status());
        // Type 1 is a credit and Type 0 a debit, so the balance becomes 5000 - 1200 = 3800.
        assertEquals("1", b.submit("/Supp_JournalWrite", form("SupplierID", id, "Type", "1", "Amount", "5000", "Remarks", "Goods on credit")).status());
        // The credit's journal ID is kept so it can be reverted below.
        String credit = q("SELECT MAX(`ID`) FROM T.`supp_journals`");
        assertEquals("1", b.submit("/Supp_JournalWrite", form("SupplierID", id, "Type", "0", "Amount", "1200", "Remarks", "Returned crates")).status());
        assertEquals("3800", balance(id));
        String ledger = text(b.submit("/Supp_Ledger", form("SupplierID", id)).body);
        assertTrue(ledger.contains("Total Debit: $1,200 Total Credit: $5,000 Balance Carried Down: $3,800"), ledger);
        String list = text(b.submit("/Supp_JournalView", form("SupplierID", id)).body);
        assertTrue(list.contains("CREDIT $5,000 Goods on credit") && list.contains("DEBIT $1,200 Returned crates"), list);
        // Reverting is allowed because start() set JournalRevertionLimit to 7 and the note is new.
        // Removing the 5000 credit leaves 0 - 1200 = -1200, and the journal row is deleted.
        assertTrue(text(b.submit("/Supp_TransRevert6?ID=" + credit, form()).body).contains("Transaction Reverted"));
        assertEquals("-1200", balance(id));
        assertEquals("0", q("SELECT COUNT(*) FROM T.`supp_journals` WHERE `ID`=?", credit));
    }

    @Test
    void bulkFundNotesPostEachEntry() throws Exception {
        String a = supplier("Bulk One", "08050000005");
        String c = supplier("Bulk Two", "08050000006");
        // Entries are dated with the UTC date.
        String today = java.time.LocalDate.now(java.time.ZoneOffset.UTC).toString();
        // ItemsData holds five newline-separated fields per entry: date, supplier ID, amount,
        // remarks, and type followed by "_". Empty remarks give this exact error text.
        assertEquals("Remarks  not provided", b.submit("/Supp_JournalWriteBulk", form("Items", "1", "ItemsData", today + "\n" + a + "\n700\n\n1_")).error());
        // Two entries: a 700 credit for a and a 300 debit (type 0) for c, giving balances 700 and
        // -300.
        AppTestSupport.Reply r = b.submit("/Supp_JournalWriteBulk", form("Items", "2",
                "ItemsData", today + "\n" + a + "\n700\nTransport refund\n1_\n" + today + "\n" + c + "\n300\nShort supply\n0_"));
        assertEquals("1", r.status(), r.toString());
        assertEquals("700|-300", balance(a) + "|" + balance(c));
    }

    @Test
    void serviceInvoiceCreditsTheSupplierAndItsPaymentDebitsIt() throws Exception {
        String id = supplier("Service Printers", "08050000007");
        // An empty amount is refused.
        assertEquals("0", b.submit("/Supp_SInvoiceWrite", form("SupplierID", id, "Amount", "", "BatchRefNo", "INV-1", "Description", "Labels")).status());
        AppTestSupport.Reply r = b.submit("/Supp_SInvoiceWrite", form("SupplierID", id, "Amount", "2500", "BatchRefNo", "INV-889", "Description", "Printing of labels"));
        assertEquals("1", r.status(), r.toString());
        // The reply carries the new invoice ID in the val attribute of its TransactionID element.
        String inv = r.reply.selectFirst("TransactionID").attr("val");
        assertEquals("2500", balance(id));
        assertTrue(text(b.submit("/Supp_SInvoiceView", form()).body).contains("INV-889 Printing of labels"));
        // The test expects opening the invoice details to record the payment. After it, the
        // balance returns to 0, PaymentStatus is 1, and an expense of 2500 whose Purpose contains
        // the batch reference exists.
        String paid = text(b.submit("/Supp_SInvoiceViewDetails?ID=" + inv, form()).body);
        assertTrue(paid.contains("Marked Paid"), paid);
        assertEquals("0|1", balance(id) + "|" + q("SELECT `PaymentStatus` FROM T.`supplier_invoice` WHERE `ID`=?", inv));
        assertEquals("2500", q("SELECT `Amount` FROM T.`expensies` WHERE `Purpose` LIKE '%INV-889%'"));
        // Written already paid, the 800 credit is offset by its payment, so the balance stays 0.
        r = b.submit("/Supp_SInvoiceWrite", form("SupplierID", id, "Amount", "800", "BatchRefNo", "INV-890", "Description", "Design", "PaymentStatus", "1"));
        assertEquals("1", r.status(), r.toString());
        assertEquals("0", balance(id));
    }

    @Test
    void purchaseOrderIsWrittenListedAndEdited() throws Exception {
        String id = supplier("Order Foods", "08050000008");
        String today = java.time.LocalDate.now(java.time.ZoneOffset.UTC).toString();
        // An empty order date is refused. Each item is five newline-separated fields ending in
        // "_"; the listing below reads the first as product ID, the third as quantity and the
        // fourth as unit price.
        assertEquals("0", b.submit("/POrder_Write", form("SupplierID", id, "DateofOrder", "", "Items", "1", "ItemsData", "1\n1\n2\n40\n_", "Total", "80")).status());
        // Total 20 × 40 + 30 × 8 = 800 + 240 = 1040.
        AppTestSupport.Reply r = b.submit("/POrder_Write", form("SupplierID", id, "DateofOrder", today, "ANotes", "Monthly order",
                "Items", "2", "ItemsData", "1\n1\n20\n40\n_\n2\n1\n30\n8\n_", "Total", "1040"));
        assertEquals("1", r.status(), r.toString());
        String po = q("SELECT MAX(`ID`) FROM T.`porder_b`");
        String list = text(b.submit("/POrder_View", form("SupplierID", id)).body);
        // The space after the ID keeps it from matching a longer ID that starts with the same
        // digits.
        assertTrue(list.contains(po + " ") && list.contains("$1,040 Order Foods"), list);
        String items = text(b.submit("/POrder_ViewItems", form("SupplierID", id)).body);
        assertTrue(items.contains("Rice 20 $40 $800") && items.contains("Beans 30 $8 $240"), items);
        // Rice rises to 25: 25 × 40 + 240 = 1240. The fifth field now carries the item name.
        r = b.submit("/POrder_Edit?ID=" + po, form("DateofOrder", today, "ANotes", "More rice", "Items", "2",
                "ItemsData", "1\n1\n25\n40\nRice_\n2\n1\n30\n8\nBeans_", "Total", "1240"));
        assertEquals("1", r.status(), r.toString());
        // GROUP_CONCAT ordered by ItemID lists the quantities in product order, giving "25,30".
        assertEquals("1240|More rice|25,30", q("SELECT CONCAT_WS('|',`Amount`,`ANotes`,(SELECT GROUP_CONCAT(`Qty` ORDER BY `ItemID`) FROM T.`porder_items` WHERE `POrderID`=?)) FROM T.`porder_b` WHERE `ID`=?", po, po));
    }

    @Test
    void purchaseOrderEditShowsATypedItemNameAsText() throws Exception {
        String id = supplier("Named Foods", "08050000013");
        String today = java.time.LocalDate.now(java.time.ZoneOffset.UTC).toString();
        assertEquals("1", b.submit("/POrder_Write", form("SupplierID", id, "DateofOrder", today, "Items", "1", "ItemsData", "1\n1\n2\n40\n_", "Total", "80")).status());
        String po = q("SELECT MAX(`ID`) FROM T.`porder_b`");
        // an item without a product id keeps the name the form sends
        assertEquals("1", b.submit("/POrder_Edit?ID=" + po, form("DateofOrder", today, "Items", "1", "ItemsData", "0\n1\n2\n40\n<b>Pens</b> R&D_", "Total", "80")).status());
        String page = b.get("/POrder_Edit?_noUI=1&ID=" + po).body();
        // The stored name must not come back as live markup; only its text may appear on the edit
        // page.
        assertTrue(!page.contains("<b>") && text(page).contains("Pens /b R&D"), page);
    }

    @Test
    void globalCurrencyListSumsAnOrderInASecondCurrencyAtItsRate() throws Exception {
        String id = supplier("Pound Foods", "08050000012");
        String today = java.time.LocalDate.now(java.time.ZoneOffset.UTC).toString();
        // 600 in a second currency at rate 1.25, written without notes
        AppTestSupport.Reply r = b.submit("/POrder_Write", form("SupplierID", id, "DateofOrder", today, "Currency", "1", "ToGCRate", "1.25",
                "Items", "1", "ItemsData", "1\n1\n20\n30\n_", "Total", "600"));
        assertEquals("1", r.status(), r.toString());
        String list = text(b.submit("/POrder_View", form("SupplierID", id, "CurrencyOption", "1")).body);
        assertTrue(list.contains("$750 Pound Foods") && list.contains("Sum (Amount): $750"), list);
    }

    @Test
    void supplierCustomerLedgerJoinsBothAccounts() throws Exception {
        String id = supplier("Contract Foods", "08050000009");
        // The customer is made through the customer tests' helper using this class's browser.
        String customer = CustomersTest.customer(b, "Contract Customer", "08050000010");
        b.submit("/Supp_JournalWrite", form("SupplierID", id, "Type", "1", "Amount", "900", "Remarks", "Contract supply"));
        // A customer debit of 400 against the supplier's 900 credit gives the joint balance 900 -
        // 400 = 500.
        b.submit("/Sales_JournalWrite", form("CustomerID", customer, "Type", "0", "Amount", "400", "Remarks", "Contract charge"));
        String ledger = text(b.submit("/Supp_Cust_Ledger", form("SupplierID", id, "CustomerID", customer)).body);
        assertTrue(ledger.contains("Contract supply") && ledger.contains("Contract charge"), ledger);
        assertTrue(ledger.contains("Total Debit: $400 Total Credit: $900 Balance Carried Down: $500"), ledger);
    }
    @Test
    void purchaseAndPaymentMoveTheSupplierBalanceAndTheLedgerShowsThem() throws Exception {
        String id = supplier("Purchase Foods", "08050000011");
        // The new product gets a stock record; its ID comes back in the ProductID element.
        AppTestSupport.Reply p = b.submit("/Prod_Create", form("Name", "Sugar", "CPrice", "1", "Price", "2", "CreateStockRecord", "1"));
        String sugar = p.reply.selectFirst("ProductID").attr("val");
        String today = java.time.LocalDate.now(java.time.ZoneOffset.UTC).toString();
        // SupplierPurchase 900 matches 100 × 9 from the item fields and is credited to the
        // supplier.
        AppTestSupport.Reply r = b.submit("/StockIntakeReg", form("SupplierID", id, "DatePurchased", today, "BatchRefNo", "PUR-1",
                "SupplierPurchase", "900", "ItemsData", String.join("\n", sugar, "100", "9", "18", "A")));
        assertTrue(r.body.contains("BatchRefNo=\"PUR-1\""), r.toString());
        assertEquals("900", balance(id));
        // A payment voucher to this supplier (ReceiverType 0) debits 400, leaving 900 - 400 = 500.
        r = b.submit("/PVoucher_Write", form("Date", today, "ReceiverType", "0", "SupplierID", id, "Receiver", "Purchase Foods", "Amount", "400",
                "Purpose", "Part settlement", "CategoryID", "0", "SubCategoryID", "0"));
        assertEquals("1", r.status(), r.toString());
        assertEquals("500", balance(id));
        String ledger = text(b.submit("/Supp_Ledger", form("SupplierID", id)).body);
        assertTrue(ledger.contains("PUR-1") && ledger.contains("Part settlement"), ledger);
        assertTrue(ledger.contains("Total Debit: $400 Total Credit: $900 Balance Carried Down: $500"), ledger);
        // The rating page is expected to reflect the 900 purchase.
        String rate = text(b.submit("/Supp_Rate", form("SupplierID", id)).body);
        assertTrue(rate.contains("900"), rate);
    }
}
