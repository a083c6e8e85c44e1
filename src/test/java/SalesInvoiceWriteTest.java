import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The sales invoice writer (/Sales_InvoiceWrite): the invoice, its items, stock, the customer's account, receipt and journals. */
class SalesInvoiceWriteTest {

    static final int ORG = 9790;
    static AppTestSupport app;
    static String t;

    @BeforeAll
    static void start() throws Exception {
        app = new AppTestSupport("t_invw").createDatabases();
        app.addOrganisation(ORG, "Invoice Shop", java.time.LocalDate.now().plusDays(30).toString(), null);
        app.addUser(1, "Secret-1a");
        // The shop is written before start. t is the tenant prefix that q puts in place of {t}.
        t = shop(app);
        app.start(true);
    }

    /** A shop to sell from (customer 1; stocks 1 and 2 of a taxed and an untaxed product; service 1) and its settings; returns the tenant prefix. */
    static String shop(AppTestSupport app) throws Exception {
        String t = "`" + app.tenant + "`.";
        // tax 7.5% added on, discounts and payments while invoicing, journals posted to mapped accounts, a week to edit or cancel
        AppTestSupport.sql("UPDATE " + t + "`companypref` SET `TaxEnabled`=1,`VatRate`=7.5,`VatInclusive`=0,`CustomersCanGetDiscountDuringInvoicing`=1,"
                + "`DirectDiscountEntryAllowed`=1,`CustomersMakePaymentsDuringInvoicing`=1,`UseWalkinCustomer`=1,`AccrualAccounting`=1,`InvoiceRevertionLimit`=7");
        // JournalType 3, 4 and 5 are the sale, its cost of goods and the receipt, all read in the
        // first test; each posts to debit account 1 and credit account 2.
        AppTestSupport.sql("UPDATE " + t + "`account_mapping` SET `Debit`=1,`Credit`=2 WHERE `JournalType` IN (3,4,5)");
        AppTestSupport.sql("INSERT INTO " + t + "`customers` (`ID`,`Title`,`FirstName`,`LastName`) VALUES (1,'Mrs','Ada','Buyer')");
        AppTestSupport.sql("INSERT INTO " + t + "`customers_cust` (`__ID`) VALUES (1)");
        // REPLACE works whether or not a supplier 1 already exists.
        AppTestSupport.sql("REPLACE INTO " + t + "`suppliers` (`ID`,`CompanyName`) VALUES (1,'Wholesale Ltd')");
        AppTestSupport.sql("INSERT INTO " + t + "`products` (`ID`,`CategoryID`,`ClassID`,`Name`,`Price`,`CPrice`,`Taxable`) VALUES (1,1,1,'Rice',50,40,1),(2,1,1,'Beans',12,8,0)");
        AppTestSupport.sql("INSERT INTO " + t + "`products_cust` (`__ID`) VALUES (1),(2)");
        AppTestSupport.sql("INSERT INTO " + t + "`stocks` (`ID`,`PID`,`WID`,`SupplierID`,`UnitsInStock`,`UnitCostPrice`,`SellingPrice`,`ToGCRate`) VALUES (1,1,1,1,20,40,50,1),(2,2,1,1,30,8,12,1)");
        AppTestSupport.sql("INSERT INTO " + t + "`services` (`ID`,`CategoryID`,`Name`,`Price`,`Taxable`) VALUES (1,1,'Delivery',5,1)");
        AppTestSupport.sql("INSERT INTO " + t + "`services_cust` (`__ID`) VALUES (1)");
        return t;
    }

    @AfterAll
    static void stop() throws Exception {
        app.close();
    }

    /** One cart line as the form's script sends it: type (1 stock, 0 service), id, qty, price, taxable, base price, discount, note. */
    static String item(int type, int id, double qty, double price, int taxable) {
        // The price is sent again as the base price, with discount 0 and note _. A double qty of 2
        // goes out as 2.0. Several items are joined by one more newline.
        return type + "\n" + id + "\n" + qty + "\n" + price + "\n" + taxable + "\n" + price + "\n0\n_";
    }

    static AppTestSupport.Browser browser() throws Exception {
        // Each call logs in a browser of its own.
        AppTestSupport.Browser b = app.browser();
        assertEquals("1", b.login(1, "Secret-1a").status());
        return b;
    }

    static AppTestSupport.Reply write(Map<String, String> values) throws Exception {
        return browser().submit("/Sales_InvoiceWrite.jsp?CustomerID=1", values);
    }

    static String q(String sql) throws Exception {
        return AppTestSupport.value(sql.replace("{t}", t));
    }

    @Test
    void writesInvoiceOfProductsAndServiceWithDiscountTaxAndPayment() throws Exception {
        // The balance is read first because other tests also charge customer 1, in no fixed order.
        double balance = Double.parseDouble(q("SELECT `CurrentBal` FROM {t}`customers` WHERE `ID`=1"));
        Map<String, String> v = new HashMap<>();
        v.put("ItemsData", item(1, 1, 2, 50, 1) + "\n" + item(1, 2, 3, 12, 0) + "\n" + item(0, 1, 1, 5, 1));
        v.put("Items", "3");
        v.put("Discount", "10");
        v.put("Paid", "50");
        v.put("Notes", "First sale");
        AppTestSupport.Browser b = browser();
        AppTestSupport.Reply r = b.submit("/Sales_InvoiceWrite.jsp?CustomerID=1", v);
        assertEquals("1", r.status(), r.toString());
        String id = r.reply.selectFirst("TransactionID").attr("val");
        // 100 + 36 + 5 = 141, less 10 discount; tax 7.5% of the taxable 105
        assertEquals("131|7.88|10|50|1|First sale", q("SELECT CONCAT_WS('|',`Total`,`Vat`,`Discount`,`Paid`,`Supplied`,`Notes`) FROM {t}`invoice` WHERE `ID`=" + id));
        assertEquals("2", q("SELECT COUNT(*) FROM {t}`productsitems` WHERE `InvoiceID`=" + id));
        // The cost price is copied from stock 1 onto the item.
        assertEquals("40", q("SELECT `UnitCostPrice` FROM {t}`productsitems` WHERE `InvoiceID`=" + id + " AND `StockID`=1"));
        assertEquals("1", q("SELECT COUNT(*) FROM {t}`servicesitems` WHERE `InvoiceID`=" + id + " AND `ServiceID`=1"));
        // 20 - 2 and 30 - 3. No other test here moves stock: refused and unsupplied invoices leave
        // it, and the rest sell only the service.
        assertEquals("18|27", q("SELECT GROUP_CONCAT(`UnitsInStock` ORDER BY `ID` SEPARATOR '|') FROM {t}`stocks`"));
        // charged 138.88, paid 50: the receipt follows the invoice in the customer's chain
        assertEquals(balance - 88.88, Double.parseDouble(q("SELECT `CurrentBal` FROM {t}`customers` WHERE `ID`=1")), 0.001);
        String receipt = q("SELECT `ReceiptID` FROM {t}`invoice` WHERE `ID`=" + id);
        // The receipt points back to the invoice (type 1) and becomes the customer's last
        // transaction (type 2).
        assertEquals("50|" + id + "|1", q("SELECT CONCAT_WS('|',`Amount`,`LTID`,`LTType`) FROM {t}`receipts` WHERE `ID`=" + receipt));
        assertEquals(receipt + "|2", q("SELECT CONCAT_WS('|',`LTID`,`LTType`) FROM {t}`customers` WHERE `ID`=1"));
        // the sale, its cost of goods (2x40 + 3x8) and the cash received
        assertEquals("138.88", q("SELECT `TransactionAmount` FROM {t}`account_journal` WHERE `JournalType`=3 AND `SourceID`=" + id));
        assertEquals("104", q("SELECT `TransactionAmount` FROM {t}`account_journal` WHERE `JournalType`=4 AND `SourceID`=" + id));
        // The receipt's journal is found by the receipt id, not the invoice's.
        assertEquals("50", q("SELECT `TransactionAmount` FROM {t}`account_journal` WHERE `JournalType`=5 AND `SourceID`=" + receipt));

        // the invoice list and the print page show it
        String list = b.post("/Sales_InvoiceView.jsp", Map.of("rpMode", "1", "_noUI", "1", "ID", id, "DateObject", "-1")).body();
        assertTrue(list.contains("Ada Buyer") && list.contains("138.88"), list);
        String print = b.get("/Sales_InvoicePrinter.jsp?_pp=1&ID=" + id).body();
        assertTrue(print.contains("Rice") && print.contains("Delivery") && print.contains("138.88"), print);
    }

    @Test
    void taxIncludedInThePricesIsTakenOutOfTheTotal() throws Exception {
        Map<String, String> v = new HashMap<>();
        v.put("ItemsData", item(0, 1, 2, 53.75, 1));
        v.put("VatInclusive", "1");
        AppTestSupport.Reply r = write(v);
        assertEquals("1", r.status(), r.toString());
        String id = r.reply.selectFirst("TransactionID").attr("val");
        // 2 x 53.75 = 107.5 with the tax inside. 7.5% of 107.5 = 8.06 is taken out, leaving 99.44.
        assertEquals("99.44|8.06", q("SELECT CONCAT_WS('|',ROUND(`Total`,2),`Vat`) FROM {t}`invoice` WHERE `ID`=" + id));
    }

    @Test
    void emptyInvoiceIsRefused() throws Exception {
        String before = q("SELECT COUNT(*) FROM {t}`invoice`");
        // No lines and a count of 0 are refused, and the invoice count stays the same.
        AppTestSupport.Reply r = write(Map.of("ItemsData", "", "Items", "0"));
        assertEquals("0", r.status(), r.toString());
        assertTrue(r.error().contains("cannot be 0"), r.toString());
        assertEquals(before, q("SELECT COUNT(*) FROM {t}`invoice`"));
    }

    @Test
    void moreThanTheStockHoldsIsRefusedAndNothingIsWritten() throws Exception {
        // Invoice count, total stock and balance are joined into one string, taken before and
        // after.
        String before = q("SELECT CONCAT_WS('|',(SELECT COUNT(*) FROM {t}`invoice`),(SELECT SUM(`UnitsInStock`) FROM {t}`stocks`),(SELECT `CurrentBal` FROM {t}`customers` WHERE `ID`=1))");
        // The first line alone would be accepted. The 500 of stock 1, far more than it holds,
        // refuses the whole invoice, and the beans are not taken either.
        AppTestSupport.Reply r = write(Map.of("ItemsData", item(1, 2, 1, 12, 0) + "\n" + item(1, 1, 500, 50, 1)));
        assertEquals("0", r.status(), r.toString());
        assertTrue(r.error().contains("does not have up to the specified Quantity"), r.toString());
        assertEquals(before, q("SELECT CONCAT_WS('|',(SELECT COUNT(*) FROM {t}`invoice`),(SELECT SUM(`UnitsInStock`) FROM {t}`stocks`),(SELECT `CurrentBal` FROM {t}`customers` WHERE `ID`=1))"));
    }

    @Test
    void itemsNotYetSuppliedLeaveTheStock() throws Exception {
        String stock = q("SELECT `UnitsInStock` FROM {t}`stocks` WHERE `ID`=2");
        // Supplied 0 records the sale without taking the 4 out of stock 2.
        AppTestSupport.Reply r = write(Map.of("ItemsData", item(1, 2, 4, 12, 0), "Supplied", "0"));
        assertEquals("1", r.status(), r.toString());
        assertEquals("0", q("SELECT `Supplied` FROM {t}`invoice` WHERE `ID`=" + r.reply.selectFirst("TransactionID").attr("val")));
        assertEquals(stock, q("SELECT `UnitsInStock` FROM {t}`stocks` WHERE `ID`=2"));
    }

    @Test
    void walkInCustomerPaysInFullAndIsNamedOnTheInvoice() throws Exception {
        Map<String, String> v = new HashMap<>();
        v.put("customertype", "0");
        v.put("NewCustomerName", "Bola Walker");
        v.put("ItemsData", item(0, 1, 2, 5, 1));
        // 2 x 5 = 10, plus 7.5% tax, is 10.75. Paying 10 leaves a debt that a walk-in customer may
        // not carry.
        v.put("Paid", "10");
        AppTestSupport.Reply r = write(v);
        assertEquals("0", r.status(), r.toString());
        assertTrue(r.error().contains("should pay completely"), r.toString());
        v.put("Paid", "10.75");
        r = write(v);
        assertEquals("1", r.status(), r.toString());
        String id = r.reply.selectFirst("TransactionID").attr("val");
        // A walk-in invoice has CustomerID 0 and keeps the name in customers1, joined through
        // CustomerIDA.
        assertEquals("0|Bola Walker|10.75", q("SELECT CONCAT_WS('|',`CustomerID`,`Name`,`Paid`) FROM {t}`invoice`,{t}`customers1` WHERE `customers1`.`ID`=`CustomerIDA` AND `invoice`.`ID`=" + id));
    }
}
