/*
 * Drives a running app through one logged-in browser session and checks the receipt, fund-note and
 * receipt-report pages by reading the tenant database afterwards. start builds the databases,
 * organisation, user and preferences, then logs in; every test shares that app and browser. Each
 * test makes its own customer, so balances stay apart while the receipts table keeps growing
 * across tests. Invoices are inserted straight into the tables by invoice, mirroring the invoice
 * writer. Receipts, edits, reversals and fund notes go through form posts, and q rewrites a "T."
 * prefix into the tenant schema so assertions can query briefly.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Element;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Receipts, their edit and reversal, receipts for unpaid invoices, customer fund notes and the receipt reports. */
class ReceiptsTest {

    static final int ORG = 9813;
    /**
     * Set once in start and shared by every test; close in stop releases it.
     */
    static AppTestSupport app;
    /**
     * The one logged-in session every helper and test posts through; it depends on the login in
     * start having succeeded.
     */
    static AppTestSupport.Browser b;

    @BeforeAll
    static void start() throws Exception {
        // The databases must exist before the organisation and user rows are added into them.
        app = new AppTestSupport("t_p13").createDatabases();
        app.addOrganisation(ORG, "Receipt Shop", java.time.LocalDate.now().plusDays(30).toString(), null);
        app.addUser(1, "Secret-1a");
        // the office allows receipts and fund notes to be edited or reverted for a week
        AppTestSupport.sql("UPDATE `" + app.tenant + "`.`companypref` SET `ReceiptRevertionLimit`=7, `JournalRevertionLimit`=7");
        // Started only after the tenant rows and the revert-limit preferences are in place.
        app.start(true);
        b = app.browser();
        // A failed login stops the whole class here rather than in each test.
        assertEquals("1", b.login(1, "Secret-1a").status());
    }

    @AfterAll
    static void stop() throws Exception {
        app.close();
    }

    /**
     * Replaces every "T." in the text, so a literal containing "T." would be rewritten too; for
     * example "FROM T.`customers`" becomes "FROM `tenant`.`customers`", with the values bound as
     * parameters.
     */
    static String q(String sql, Object... values) throws Exception {
        return AppTestSupport.value(sql.replace("T.", "`" + app.tenant + "`."), values);
    }

    /**
     * Creates the customer through the customer pages with the shared session and returns its new
     * ID.
     */
    static String customer(String name, String mobile) throws Exception {
        return CustomersTest.customer(b, name, mobile);
    }

    /** An invoice as the invoice writer leaves it: its rows, and the customer's balance lowered by its total. */
    static String invoice(String customerId, double total) throws Exception {
        String t = "`" + app.tenant + "`.";
        // INSERT ... SELECT reads the customer row, so the invoice records the balance after it (0
        // less a 10500 total gives -10500) and copies the customer's LTID and LTType as the
        // transaction before it; Paid starts at 0.
        AppTestSupport.sql("INSERT INTO " + t + "`invoice` (`DateTime`,`DateTime_`,`CustomerID`,`Currency`,`Total`,`Paid`,"
                + "`CurrentBal`,`UserID`,`LocationID`,`ToGCRate`,`Notes`,`LTID`,`LTType`,`DateTimeWritten`,`DateTimeWritten_`,`DateLastEdited`)"
                + " SELECT UTC_DATE(),UTC_TIME(),`ID`,0,?,0,`CurrentBal`-?,1,1,1,'Goods',`LTID`,`LTType`,"
                + "UTC_DATE(),UTC_TIME(),UTC_TIMESTAMP() FROM " + t + "`customers` WHERE `ID`=?", total, total, customerId);
        // Takes the highest ID as the row just written, which holds while nothing else inserts
        // invoices at the same time.
        String id = AppTestSupport.value("SELECT MAX(`ID`) FROM " + t + "`invoice`");
        // Adds the matching invoice_cust row keyed by __ID, as the writer leaves one.
        AppTestSupport.sql("INSERT INTO " + t + "`invoice_cust` (`__ID`) VALUES (?)", id);
        // Lowers the customer balance by the same total and points LTID at this invoice with
        // LTType 1; the reversal test later expects exactly this pair back.
        AppTestSupport.sql("UPDATE " + t + "`customers` SET `CurrentBal`=`CurrentBal`-?, `LTID`=?, `LTType`=1 WHERE `ID`=?",
                total, id, customerId);
        return id;
    }

    /**
     * Returns only the visible text, so assertions match words without tags and with entities
     * decoded, "&amp;" reading as "&".
     */
    static String text(String html) {
        return Jsoup.parse(html).text();
    }

    static AppTestSupport.Reply receipt(String... kv) throws Exception {
        // The key/value pairs become a form map and are posted with the shared session.
        return b.submit("/Sales_ReceiptWrite", CustomersTest.form(kv));
    }

    /** Sends the payment form of a page that first asks for the invoice (it carries the payinvoice field). */
    static String pay(String page, String... kv) throws Exception {
        // Loads the page without its UI and picks the first form that holds a payinvoice input.
        Element form = Jsoup.parse(b.get(page + "&_noUI=1").body()).selectFirst("form:has(input[name=payinvoice])");
        // The form's own fields, hidden ones included, are kept so the page receives what it set
        // up; the given pairs then overwrite them.
        Map<String, String> fields = AppTestSupport.fields(form);
        fields.putAll(CustomersTest.form(kv));
        fields.put("_noUI", "1");
        // Posts to the form's action with a leading slash and returns the reply as plain text.
        return text(b.post("/" + form.attr("action"), fields).body());
    }

    @Test
    void receiptRaisesTheBalanceAndMarksItsInvoicePaid() throws Exception {
        String id = customer("Paying Customer", "08040000001");
        String inv = invoice(id, 10500);
        // An empty amount is refused with the page's message, double space included.
        assertEquals("Amount   not provided", receipt("CustomerID", id, "Amount", "", "Purpose", "Deposit").error());
        // An empty purpose is refused too.
        assertEquals("0", receipt("CustomerID", id, "Amount", "4000", "Purpose", "").status());
        AppTestSupport.Reply r = receipt("CustomerID", id, "Amount", "4000", "Purpose", "Deposit", "InvoiceID", inv);
        assertEquals("1", r.status(), r.toString());
        String rid = r.reply.selectFirst("TransactionID").attr("val");
        // Customer at -10500 after the invoice, plus the 4000 received, gives -6500.
        assertEquals("-6500", q("SELECT `CurrentBal` FROM T.`customers` WHERE `ID`=?", id));
        // The invoice records the 4000 as paid and links the new receipt.
        assertEquals("4000|" + rid, q("SELECT CONCAT(`Paid`,'|',`ReceiptID`) FROM T.`invoice` WHERE `ID`=?", inv));
        // The receipt stores the balance left after it.
        assertEquals("-6500", q("SELECT `CurrentBal` FROM T.`receipts` WHERE `ID`=?", rid));
        String list = text(b.submit("/Sales_ReceiptView", CustomersTest.form("CustomerID", id)).body);
        // The list filtered to this customer shows the invoice link and one record.
        assertTrue(list.contains("Invoice:" + inv + " Deposit") && list.contains("Total Records: 1"), list);
    }

    @Test
    void revertingAReceiptRestoresTheBalanceAndTheInvoice() throws Exception {
        String id = customer("Reverting Customer", "08040000002");
        String inv = invoice(id, 2000);
        String rid = receipt("CustomerID", id, "Amount", "2000", "Purpose", "Full", "InvoiceID", inv).reply.selectFirst("TransactionID").attr("val");
        // The 2000 receipt settles the 2000 invoice, leaving 0.
        assertEquals("0", q("SELECT `CurrentBal` FROM T.`customers` WHERE `ID`=?", id));
        // An empty reason is refused and the receipt remains for the next call.
        assertTrue(text(b.submit("/Cust_TransRevert4?ID=" + rid, CustomersTest.form("Reason", "")).body).contains("You did not specify your reason"));
        assertTrue(text(b.submit("/Cust_TransRevert4?ID=" + rid, CustomersTest.form("Reason", "Cheque bounced")).body).contains("Transaction Reverted"));
        // Undoing the 2000 puts the balance back at the invoice's -2000.
        assertEquals("-2000", q("SELECT `CurrentBal` FROM T.`customers` WHERE `ID`=?", id));
        // The invoice is unpaid again and no longer names a receipt.
        assertEquals("0|0", q("SELECT CONCAT(`Paid`,'|',`ReceiptID`) FROM T.`invoice` WHERE `ID`=?", inv));
        // The receipt leaves receipts; its copy in receipts_d carries the reason inside Purpose.
        assertEquals("0", q("SELECT COUNT(*) FROM T.`receipts` WHERE `ID`=?", rid));
        assertTrue(q("SELECT `Purpose` FROM T.`receipts_d` WHERE `ID`=?", rid).contains("Reason: Cheque bounced"));
        // The customer's last transaction points back at the invoice with the LTType the invoice
        // helper set.
        assertEquals(inv + "|1", q("SELECT CONCAT(`LTID`,'|',`LTType`) FROM T.`customers` WHERE `ID`=?", id));
    }

    @Test
    void bankReceiptNeedsItsReferenceAndMovesTheBankBalance() throws Exception {
        String id = customer("Bank Customer", "08040000003");
        // A bank account opened with a balance of 1000.
        AppTestSupport.Reply acc = b.submit("/Fin_BankAccCreate", CustomersTest.form("BankName", "Test Bank", "AccName", "Shop",
                "AccNumber", "0123456789", "AccType", "Current", "CurrentBal", "1000"));
        assertEquals("1", acc.status(), acc.toString());
        // The account just created is the highest ID.
        String bank = q("SELECT MAX(`ID`) FROM T.`bankacc`");
        // A bank receipt with an empty reference is refused; the message is matched as the page
        // spells it.
        assertTrue(receipt("CustomerID", id, "Amount", "1500", "Purpose", "Transfer", "Poption", "1", "BankAccID", bank, "RefNo", "")
                .error().contains("no Bank Transaction Refrence Number"));
        AppTestSupport.Reply r = receipt("CustomerID", id, "Amount", "1500", "Purpose", "Transfer", "Poption", "1", "BankAccID", bank,
                "RefNo", "TRF-77", "BankPType", "2");
        assertEquals("1", r.status(), r.toString());
        // 1000 opening plus the 1500 received gives 2500.
        assertEquals("2500", q("SELECT `CurrentBal` FROM T.`bankacc` WHERE `ID`=?", bank));
        assertEquals("1500", q("SELECT `CurrentBal` FROM T.`customers` WHERE `ID`=?", id));
        // The breakdown report is expected to show the amount with a dollar sign and thousands
        // comma under both the payment type and the account line.
        String breakdown = text(b.submit("/Sales_ReceiptViewBreakdown", CustomersTest.form()).body);
        assertTrue(breakdown.contains("Bank-Transfer $1,500") && breakdown.contains("Test Bank - Shop - 0123456789 $1,500"), breakdown);
        String rid = r.reply.selectFirst("TransactionID").attr("val");
        // The reversal reply is not checked here; the balances below show its effect.
        b.submit("/Cust_TransRevert4?ID=" + rid, CustomersTest.form("Reason", "Duplicate"));
        // Both balances return: the bank to its opening 1000, the customer to 0.
        assertEquals("1000", q("SELECT `CurrentBal` FROM T.`bankacc` WHERE `ID`=?", bank));
        assertEquals("0", q("SELECT `CurrentBal` FROM T.`customers` WHERE `ID`=?", id));
    }

    @Test
    void editingAReceiptMovesTheBalanceByTheDifference() throws Exception {
        String id = customer("Editing Customer", "08040000004");
        String rid = receipt("CustomerID", id, "Amount", "3000", "Purpose", "Part payment").reply.selectFirst("TransactionID").attr("val");
        // Editing with an empty amount is refused with the same message as writing.
        assertEquals("Amount   not provided", b.submit("/Sales_ReceiptEdit?ID=" + rid, CustomersTest.form("Amount", "")).error());
        // Lowering 3000 to 2500 should move the balance by the difference, -500.
        AppTestSupport.Reply r = b.submit("/Sales_ReceiptEdit?ID=" + rid, CustomersTest.form("Amount", "2500", "Purpose", "Part payment, corrected"));
        assertEquals("1", r.status(), r.toString());
        // CONCAT_WS joins amount, stored balance and purpose, so all three changes are checked at
        // once.
        assertEquals("2500|2500|Part payment, corrected", q("SELECT CONCAT_WS('|',`Amount`,`CurrentBal`,`Purpose`) FROM T.`receipts` WHERE `ID`=?", rid));
        assertEquals("2500", q("SELECT `CurrentBal` FROM T.`customers` WHERE `ID`=?", id));
    }

    @Test
    void receiptForAnUnpaidInvoicePaysItOnce() throws Exception {
        String id = customer("Unpaid Customer", "08040000005");
        String inv = invoice(id, 1200);
        // The page is opened without its UI and read as text.
        String open = text(b.get("/Sales_ReceiptWriteInvoice?_noUI=1&ID=" + inv).body());
        // Allows any non-word characters, such as a colon or a currency sign, between the label
        // and 1,200.
        assertTrue(open.matches(".*Amount to PAY\\W*1,200.*"), open);
        // Pays the whole 1200 in cash through the page's own form.
        String reply = pay("/Sales_ReceiptWriteInvoice?ID=" + inv, "PaidCASH", "1200");
        assertTrue(reply.contains("For Invoice: " + inv + " Written"), reply);
        // The reply is text, so the receipt ID is read from the invoice's link instead.
        String rid = q("SELECT `ReceiptID` FROM T.`invoice` WHERE `ID`=?", inv);
        // Checks the amount, the invoice's Paid and the receipt's fixed category and subcategory
        // values in one row.
        assertEquals("1200|1200|23|39", q("SELECT CONCAT_WS('|',`Amount`,(SELECT `Paid` FROM T.`invoice` WHERE `ID`=?),`CategoryID`,`SubCategoryID`)"
                + " FROM T.`receipts` WHERE `ID`=?", inv, rid));
        // -1200 after the invoice plus the 1200 paid leaves 0.
        assertEquals("0", q("SELECT `CurrentBal` FROM T.`customers` WHERE `ID`=?", id));
        // Opening the page again for the paid invoice is refused.
        assertTrue(text(b.get("/Sales_ReceiptWriteInvoice?_noUI=1&ID=" + inv).body()).contains("already has a RECEIPT"));
        String list = text(b.submit("/Sales_ReceiptView", CustomersTest.form("CustomerID", id)).body);
        assertTrue(list.contains("Sales - Invoice payments"), list);
    }

    @Test
    void receiptForAnUnpaidInvoiceShowsTheTypedIdAsText() throws Exception {
        // an invoice id typed with markup or an apostrophe, sent back with the form's script name
        String page = b.get("/Sales_ReceiptWriteInvoice?_noUI=1&scriptname=%3Cb%3Ex%3C/b%3E&ID=%3Cb%3E7'%3C/b%3E").body();
        // Neither the ID nor the script name comes back as a live tag, and the lookup fails to a
        // not-found message.
        assertTrue(!page.contains("<b>") && text(page).contains("Transaction Record not found"), page);
    }

    @Test
    void receiptForAnUnpaidInvoiceShowsTheCustomerAsText() throws Exception {
        // as the customer import stores it: the text as typed
        AppTestSupport.sql("INSERT INTO `" + app.tenant + "`.`customers` (`Title`,`FirstName`,`LastName`,`CompanyName`,`Status`,`LocationID`,`UserID`)"
                + " VALUES ('Mr','<b>Ann</b>','Obi','R&D',1,1,1)");
        String id = q("SELECT MAX(`ID`) FROM T.`customers`");
        // Adds the customer's companion customers_cust row keyed by __ID.
        AppTestSupport.sql("INSERT INTO `" + app.tenant + "`.`customers_cust` (`__ID`) VALUES (?)", id);
        String page = b.get("/Sales_ReceiptWriteInvoice?_noUI=1&ID=" + invoice(id, 500)).body();
        // The name's tag must appear only as text and the ampersand as typed.
        assertTrue(!page.contains("<b>") && text(page).contains("Company Name: R&D"), page);
    }

    @Test
    void markingAnInvoicePaidLinksAnEarlierReceipt() throws Exception {
        String id = customer("Marking Customer", "08040000006");
        // The 2000 receipt comes first, putting the customer at 2000 before the 2000 invoice
        // brings them to 0.
        String rid = receipt("CustomerID", id, "Amount", "2000", "Purpose", "Advance").reply.selectFirst("TransactionID").attr("val");
        String inv = invoice(id, 2000);
        // ReceiptID1 and Paid1 fill the first row of the form with the earlier receipt and its
        // amount.
        String reply = pay("/Sales_ReceiptMarkInvoiceAsPaid?ID=" + inv, "ReceiptID1", rid, "Paid1", "2000");
        assertTrue(reply.contains("Marked Invoice ID:" + inv + " as Paid using Receipt-Number:" + rid), reply);
        assertEquals("2000|" + rid, q("SELECT CONCAT(`Paid`,'|',`ReceiptID`) FROM T.`invoice` WHERE `ID`=?", inv));
        // An ID with an apostrophe only finds no record.
        assertTrue(text(b.get("/Sales_ReceiptMarkInvoiceAsPaid?_noUI=1&ID=O'Neil").body()).contains("Transaction Record not found"));
        // Marking links the receipt without moving the balance a second time.
        assertEquals("0", q("SELECT `CurrentBal` FROM T.`customers` WHERE `ID`=?", id));
    }

    @Test
    void fundNotesMoveTheBalanceAndTheirReversalRestoresIt() throws Exception {
        String id = customer("Noted Customer", "08040000007");
        // The fund-note page's message has a single space, unlike the receipt pages.
        assertEquals("Amount not provided", b.submit("/Sales_JournalWrite", CustomersTest.form("CustomerID", id, "Type", "1", "Amount", "", "Remarks", "x")).error());
        AppTestSupport.Reply credit = b.submit("/Sales_JournalWrite", CustomersTest.form("CustomerID", id, "Type", "1", "Amount", "300", "Remarks", "Returned goods"));
        // The credit note just written is the highest journal ID.
        String cid = q("SELECT MAX(`ID`) FROM T.`journals`");
        assertTrue(credit.msg().contains("Credit Fund Note with ID: " + cid), credit.toString());
        b.submit("/Sales_JournalWrite", CustomersTest.form("CustomerID", id, "Type", "0", "Amount", "120", "Remarks", "Delivery"));
        String did = q("SELECT MAX(`ID`) FROM T.`journals`");
        // 300 credit less 120 debit gives 180, and the debit note is now the customer's last
        // transaction with type 3.
        assertEquals("180|" + did + "|3", q("SELECT CONCAT_WS('|',`CurrentBal`,`LTID`,`LTType`) FROM T.`customers` WHERE `ID`=?", id));
        // The debit note keeps the credit note as the transaction before it.
        assertEquals(cid + "|3", q("SELECT CONCAT(`LTID`,'|',`LTType`) FROM T.`journals` WHERE `ID`=?", did));
        String list = text(b.submit("/Sales_JournalView", CustomersTest.form("CustomerID", id)).body);
        assertTrue(list.contains("CREDIT $300 Returned goods") && list.contains("DEBIT $120 Delivery"), list);
        // Reverts the earlier credit note while a later note still refers to it.
        assertTrue(text(b.submit("/Cust_TransRevert6?ID=" + cid, CustomersTest.form("Reason", "Issued in error")).body).contains("Transaction Reverted"));
        // 180 less the 300 credit gives -120; the last transaction stays the debit note.
        assertEquals("-120|" + did + "|3", q("SELECT CONCAT_WS('|',`CurrentBal`,`LTID`,`LTType`) FROM T.`customers` WHERE `ID`=?", id));
        // The later note's stored balance is rewritten to -120 and its link to the removed note
        // cleared to 0.
        assertEquals("-120|0", q("SELECT CONCAT_WS('|',`CurrentBal`,`LTID`) FROM T.`journals` WHERE `ID`=?", did));
        // The reverted credit note is kept in journals_d.
        assertEquals(cid, q("SELECT `ID` FROM T.`journals_d` WHERE `ID`=?", cid));
    }

    @Test
    void reportsAndQueryCountTheReceipts() throws Exception {
        String id = customer("Reported Customer", "08040000008");
        receipt("CustomerID", id, "Amount", "700", "Purpose", "Cash in");
        // The sum covers every receipt with this payment mode written by all tests so far, so the
        // expected total is computed at run time and formatted like "$12,345"; the cast drops any
        // cents.
        String total = String.format("$%,d", Long.parseLong(q("SELECT CAST(SUM(`Amount`) AS SIGNED) FROM T.`receipts` WHERE `PaymentMode`=0")));
        String methods = text(b.submit("/Sales_ReceiptViewPMethods", CustomersTest.form()).body);
        // The payment-methods report's totals row must show the same figure.
        assertTrue(methods.contains("TOTALS " + total), total + " in " + methods);
        String locations = text(b.submit("/Sales_ReceiptViewLocations", CustomersTest.form()).body);
        assertTrue(locations.contains("Head Office"), locations);
        // The query page's form is the one carrying an rpMode attribute.
        Element form = Jsoup.parse(b.get("/Sales_ReceiptView_Query?_noUI=1").body()).selectFirst("form[rpMode]");
        java.util.List<Map.Entry<String, String>> fields = new java.util.ArrayList<>();
        // Copies the form's single-valued fields, leaving out the array fields and action, which
        // are set below.
        AppTestSupport.fields(form).forEach((k, v) -> {
            if (!k.endsWith("[]") && !k.equals("action")) {
                fields.add(Map.entry(k, v));
            }
        });
        // A list of pairs keeps the repeated F[] and FF[] keys that a map would collapse; they are
        // sent in this order as two filter rows.
        for (String[] f : new String[][]{{"action", "1"}, {"F[]", "0"}, {"FF[]", "0"}, {"F[]", "3"}, {"FF[]", "0"}}) {
            fields.add(Map.entry(f[0], f[1]));
        }
        String result = text(b.post("/Sales_ReceiptView_Query?_noUI=1", fields).body());
        // Any count from 1 upward passes, since other tests add receipts too.
        assertTrue(result.matches(".*Total Records: [1-9].*"), result);
    }
}
