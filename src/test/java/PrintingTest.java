/*
 * Checks the printable pages of one tenant end to end. A setup that runs once creates an
 * organisation and two users, then creates a customer, a receipt, fund notes, a supplier, a
 * payment voucher, two products, a purchase order and an invoice through the app's own entry
 * pages. Each test then fetches printouts as HTML, XML or PDF and searches their text. All tests
 * share the static app, user1 and these records, each at ID 1. Any change a test makes to
 * preferences, users or tables stays for the tests that run after it unless the test undoes it.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Printouts of receipts, fund notes, vouchers and purchase orders, print CSS/JS, XSL templates, PDF. */
class PrintingTest {

    /**
     * Organisation number under which the tenant is registered; the clients2 update in start uses
     * it as the row ID.
     */
    static final int ORG = 9814;
    static AppTestSupport app;
    static AppTestSupport.Browser user1;
    /**
     * Temporary directory stored as the organisation's ClientResPath in the master clients2 table
     * before the app is started.
     */
    static Path clientRes;

    @BeforeAll
    static void start() throws Exception {
        app = new AppTestSupport("t_p14").createDatabases();
        app.addOrganisation(ORG, "Print Shop", java.time.LocalDate.now().plusDays(30).toString(), "127.0.0.1");
        clientRes = Files.createTempDirectory("clientres");
        // The path is written to the master database directly, bound as parameters, rather than
        // through a page.
        AppTestSupport.sql("UPDATE `" + AppTestSupport.MASTER + "`.`clients2` SET `ClientResPath`=? WHERE `ID`=?", clientRes.toString(), ORG);
        app.addUser(1, "Secret-1a");
        app.addUser(2, "Secret-2b");
        // Users and the organisation row are in place before start(true), and every login below
        // follows it.
        app.start(true);
        user1 = app.browser();
        assertEquals("1", user1.login(1, "Secret-1a").status());
        // the records the printouts show, made through their own pages
        save("/Cust_Create", "CustName", "Ada Obi", "MobileNumber", "08030000001");
        // Receipt 1 for customer 1, the customer just created; the receipt tests expect its 2500
        // back as 2,500 and in words.
        save("/Sales_ReceiptWrite", "TransDate", "2026-12-12", "CustomerID", "1", "Amount", "2500", "Purpose", "Part payment");
        save("/Sales_JournalWrite", "Date", "2026-12-12", "CustomerID", "1", "Amount", "700", "Remarks", "Damaged goods");
        save("/Supp_Create", "ContactName", "Ben Ade", "CompanyName", "Ade Supplies", "Address", "2 Marina", "State_Region", "Lagos");
        save("/Supp_JournalWrite", "Date", "2026-12-12", "SupplierID", "1", "Amount", "1200", "Remarks", "Returns");
        save("/PVoucher_Write", "Date", "2026-12-12", "ReceiverType", "0", "SupplierID", "1", "Receiver", "Ben Ade", "Amount", "4500",
                "Purpose", "Office cleaning");
        save("/Prod_Create", "Name", "Rice 50kg", "Measure", "Bag", "CPrice", "20000", "Price", "25000", "Barcode", "6151234567890", "CreateStockRecord", "1");
        save("/Prod_Create", "Name", "Palm Oil 5L", "Measure", "Keg", "CPrice", "6000", "Price", "7500", "Barcode", "6151234567906", "CreateStockRecord", "1");
        // Two order lines, each closed by '_'; the third and fourth values of each line multiply
        // to the sent total: 10 × 20000 + 5 × 6000 = 230000, which the printout test expects as
        // 230,000.
        save("/POrder_Write", "DateofOrder", "2026-12-12", "SupplierID", "1", "ANotes", "Deliver by Friday", "Items", "2",
                "ItemsData", "1\n0\n10\n20000\n_\n2\n0\n5\n6000\n_", "Total", "230000");
        // Every stock row is set to 40 units so the invoice below has stock to draw on; the QR
        // test later expects 38 and 37, the 40 less the 2 and 3 invoiced.
        AppTestSupport.sql("UPDATE `" + app.tenant + "`.`stocks` SET `UnitsInStock`=40");
        // an invoice of two stock items: type 1, stock id, qty, price, taxable, base price, discount
        user1.submit("/Sales_InvoiceWrite.jsp?CustomerID=1", Map.of("Items", "2", "Notes", "Two items",
                "ItemsData", "1\n1\n2\n25000\n0\n25000\n0\n_\n1\n2\n3\n7500\n0\n7500\n0\n_"));
    }

    @AfterAll
    static void stop() throws Exception {
        app.close();
    }

    /**
     * Builds a form from name/value pairs and expects status "1"; values must come in pairs, since
     * an odd count makes values[i + 1] run past the end, and a repeated name keeps its last value.
     */
    static void save(String page, String... values) throws Exception {
        Map<String, String> fields = new HashMap<>();
        for (int i = 0; i < values.length; i += 2) {
            fields.put(values[i], values[i + 1]);
        }
        AppTestSupport.Reply r = user1.submit(page, fields);
        // The page name and the whole reply go into the failure message, so a rejected save shows
        // which page refused it.
        assertEquals("1", r.status(), page + ": " + r);
    }

    /**
     * Reduces HTML to its visible text with Jsoup, so assertions match words that sit across tags
     * and entities.
     */
    static String text(String html) {
        return org.jsoup.Jsoup.parse(html).text();
    }

    @Test
    void receiptPrintoutShowsTheReceiptItsDataAndItsPdf() throws Exception {
        String page = text(user1.get("/Sales_ReceiptPrinter?ID=1").body());
        assertTrue(page.contains("PAYMENT RECEIPT") && page.contains("2,500") && page.contains("two thousand, five hundred Dollars")
                && page.contains("Ada Obi") && page.contains("Part payment"), page);
        // getxmldata=1 returns the data the printout is built from, with the amount already
        // formatted as 2,500.
        String xml = user1.get("/Sales_ReceiptPrinter?ID=1&getxmldata=1").body();
        assertTrue(xml.contains("<Amount>2,500</Amount>") && xml.contains("<Remarks>Part payment</Remarks>"), xml);
        // ppdf=1 returns the same receipt as a PDF, checked only by its %PDF header.
        assertTrue(user1.get("/Sales_ReceiptPrinter?ID=1&ppdf=1").body().startsWith("%PDF"));
    }

    @Test
    void fundNotesVoucherAndPurchaseOrderPrintouts() throws Exception {
        String note = text(user1.get("/Sales_JournalPrinter?ID=1").body());
        assertTrue(note.contains("FUND NOTE") && note.contains("700") && note.contains("Ada Obi") && note.contains("Damaged goods"), note);
        String supp = text(user1.get("/Supp_JournalPrinter?ID=1").body());
        assertTrue(supp.contains("FUND NOTE") && supp.contains("1,200") && supp.contains("Returns"), supp);
        String voucher = text(user1.get("/PVoucher_Printer?ID=1").body());
        assertTrue(voucher.contains("PAYMENT VOUCHER") && voucher.contains("4,500") && voucher.contains("Ben Ade")
                && voucher.contains("Office cleaning"), voucher);
        String order = text(user1.get("/POrder_Printer?ID=1").body());
        // 230,000 is the purchase order's total from start; the two product names come from its
        // lines.
        assertTrue(order.contains("Rice 50kg") && order.contains("Palm Oil 5L") && order.contains("230,000")
                && order.contains("Deliver by Friday"), order);
    }

    @Test
    void printCssAndJsAreSavedAndPutOnEveryPrintout() throws Exception {
        // The CSS and JS are saved into companypref, as the next query confirms.
        save("/Print_CSSJS_Edit", "PrintCSS", ".coyname{letter-spacing:2px}", "PrintJS", "document.title='Printed';");
        assertEquals(".coyname{letter-spacing:2px}", AppTestSupport.value("SELECT `PrintCSS` FROM `" + app.tenant + "`.`companypref`"));
        // A second browser logs in after the save and prints a voucher, a different kind of
        // printout from the one edited.
        AppTestSupport.Browser b = app.browser();
        assertEquals("1", b.login(1, "Secret-1a").status());
        String page = b.get("/PVoucher_Printer?ID=1").body();
        assertTrue(page.contains(".coyname{letter-spacing:2px}") && page.contains("document.title='Printed';"), page);
    }

    @Test
    void templateSavedInTheEditorPrintsTheReceiptsOfAUserWhoChoseIt() throws Exception {
        String xsl = "<?xml version=\"1.0\"?><xsl:stylesheet version=\"1.0\" xmlns:xsl=\"http://www.w3.org/1999/XSL/Transform\">"
                + "<xsl:output method=\"html\"/><xsl:template match=\"/data\"><p id=\"t\">Received <xsl:value-of select=\"transaction/Amount\"/>"
                + " from <xsl:value-of select=\"customer/ContactName\"/></p></xsl:template></xsl:stylesheet>";
        // The editor is posted to with the save button's value, which the reply acknowledges with
        // its saved message.
        String reply = user1.post("/Print_Templates_Edit", Map.of("filename", "Receipt.xsl", "savexslt", "Save Template", "content", xsl)).body();
        assertTrue(reply.contains("Print Page Template Saved"), reply);
        // Reading the template back as plain text must give the exact string sent.
        assertEquals(xsl, user1.get("/getClientPrintTemplate?ID=Receipt.xsl&ctype=text/plain").body());
        // a user's own print-out type "Custom Print Template" (2); user 1 keeps the company's default
        AppTestSupport.sql("UPDATE `" + app.tenant + "`.`users_cust` SET `UserPrintLayout2`=2 WHERE `ID`=2");
        AppTestSupport.Browser b = app.browser();
        assertEquals("1", b.login(2, "Secret-2b").status());
        // The template writes transaction/Amount and customer/ContactName from the receipt data,
        // so the whole page text is that one sentence, with the amount as 2,500.
        assertEquals("Received 2,500 from Ada Obi", text(b.get("/Sales_ReceiptPrinter?ID=1").body()));
        assertTrue(text(user1.get("/Sales_ReceiptPrinter?ID=1").body()).contains("PAYMENT RECEIPT"));
    }

    @Test
    void pageContentIsSavedAsPdf() throws Exception {
        // printpdf turns posted HTML and a title into a PDF; option 1 is sent as the page's form
        // would send it.
        String pdf = user1.post("/printpdf", Map.of("option", "1", "title", "Stock list",
                "html", "<table><tr><th>Item</th><th>Qty</th></tr><tr><td>Rice 50kg</td><td>10</td></tr></table>")).body();
        assertTrue(pdf.startsWith("%PDF"), pdf);
    }

    @Test
    void onlyAUserWithThePrintPrivilegeCanPrintTheDocument() throws Exception {
        // Opening of the CSS rule that hides the page container; its presence means the document
        // itself is not shown.
        String hidden = "#Container { display: none !important";
        assertFalse(user1.get("/Sales_ReceiptPrinter?ID=1").body().contains(hidden));
        // Removing ':32:' from user 2's access string is expected to make the next printout come
        // with the container hidden.
        AppTestSupport.sql("UPDATE `" + app.tenant + "`.`users` SET `Access`=REPLACE(`Access`, ':32:', ':') WHERE `UID`=2");
        AppTestSupport.Browser b = app.browser();
        assertEquals("1", b.login(2, "Secret-2b").status());
        assertTrue(b.get("/Sales_JournalPrinter?ID=1").body().contains(hidden));
    }

    @Test
    void invoiceAndItsWaybillPrintTheItems() throws Exception {
        // PL=0 picks a print layout; the line totals are 2 × 25000 = 50,000 and 3 × 7500 = 22,500,
        // together 72,500, which is the amount printed in words.
        String invoice = text(user1.get("/Sales_InvoicePrinter.jsp?ID=1&PL=0").body());
        assertTrue(invoice.contains("INVOICE") && invoice.contains("Rice 50kg") && invoice.contains("50,000") && invoice.contains("Palm Oil 5L")
                && invoice.contains("22,500") && invoice.contains("seventy two thousand, five hundred Dollars"), invoice);
        String waybill = text(user1.get("/Sales_InvoicePrinterWayBill?ID=1").body());
        // Each waybill line shows the item, the warehouse and the quantity joined to the measure
        // in upper case, as 2BAG and 3KEG.
        assertTrue(waybill.contains("WAYBILL") && waybill.contains("Rice 50kg Main Warehouse 2BAG")
                && waybill.contains("Palm Oil 5L Main Warehouse 3KEG"), waybill);
        // An invoice ID with no record gives a page that says "not found" rather than an error.
        assertTrue(text(user1.get("/Sales_InvoicePrinter.jsp?ID=99").body()).contains("not found"));
    }

    @Test
    void customerFieldLeftEmptyIsLeftOffTheInvoiceAndItsWaybill() throws Exception {
        // a printable customer field added after the customer was saved: the customer has no value in it
        String t = "`" + app.tenant + "`.";
        // A nullable column added after the customer was saved leaves that customer with NULL in
        // it, while the field row marks it as printable.
        AppTestSupport.sql("ALTER TABLE " + t + "`customers_cust` ADD `Gate_Code` VARCHAR(20) NULL");
        AppTestSupport.sql("INSERT INTO " + t + "`customers_cust_fields` (`FieldLabel`,`FieldName`,`DataType`,`Length`,`ShowOnPrintOut`) VALUES ('Gate Code','Gate_Code','VARCHAR',20,1)");
        try {
            String invoice = text(user1.get("/Sales_InvoicePrinter.jsp?ID=1&PL=0").body());
            String waybill = text(user1.get("/Sales_InvoicePrinterWayBill?ID=1").body());
            assertTrue(invoice.contains("Ada Obi") && !invoice.contains("Gate Code"), invoice);
            assertTrue(waybill.contains("Ada Obi") && !waybill.contains("Gate Code"), waybill);
        } finally {
            AppTestSupport.sql("DELETE FROM " + t + "`customers_cust_fields` WHERE `FieldName`='Gate_Code'");
            AppTestSupport.sql("ALTER TABLE " + t + "`customers_cust` DROP `Gate_Code`");
        }
    }

    @Test
    void authenticityCodeOfAPrintoutIsVerifiedAndReopensIt() throws Exception {
        // Enabling authenticity codes before a fresh login makes the receipt carry a code in its
        // remakeQRBarcode call.
        AppTestSupport.sql("UPDATE `" + app.tenant + "`.`companypref` SET `PrintedTransactionAuthenticity`=1");
        AppTestSupport.Browser b = app.browser();
        assertEquals("1", b.login(1, "Secret-1a").status());
        // The code is cut from the page's script text with a regular expression, taking everything
        // between the quotes.
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("remakeQRBarcode\\('([^']+)'\\)").matcher(b.get("/Sales_ReceiptPrinter?ID=1").body());
        assertTrue(m.find());
        String key = m.group(1);
        String valid = b.get("/Sales_PrintersAuthenticate?_noUI=1&Code=" + key).body();
        assertTrue(text(valid).contains("CODE IS VALID! Type: Payment Receipt"), valid);
        // A valid code also gives the script call that reopens the receipt it came from.
        assertTrue(valid.contains("loadPrintPop(\"Sales_ReceiptPrinter.jsp?_durl=1&ID=1\""), valid);
        // Changing only the first character to a different digit keeps the code's form while
        // making it one that was never issued.
        String forged = (key.charAt(0) == '1' ? "2" : "1") + key.substring(1);
        assertTrue(text(b.get("/Sales_PrintersAuthenticate?_noUI=1&Code=" + forged).body()).contains("INVALID BARCODE"));
        // the same code, or a type and an id, opens the printout
        assertTrue(b.get("/Sales_PrintersAutoload?_noUI=1&Code=" + key).body().contains("loadPrintPop(\"Sales_ReceiptPrinter.jsp?_durl=1&ID=1\""));
        // Without a code, TTYpe 3 with Code 1 is expected to open fund note 1.
        assertTrue(b.get("/Sales_PrintersAutoload?_noUI=1&TTYpe=3&Code=1").body().contains("loadPrintPop(\"Sales_JournalPrinter.jsp?_durl=1&ID=1\""));
    }

    @Test
    void stockListAsQrCodesAndProductsForBarcodeLabels() throws Exception {
        String qr = user1.get("/StocksViewExportQRCode?_noUI=1&WID=1").body();
        // The QR data lists each stock line of warehouse 1 with its units, 38 and 37 after the
        // invoice, between '|' marks.
        assertTrue(qr.contains("makeCode('|1,1:38:Rice 50kg,2:37:Palm Oil 5L|')"), qr);
        // The Name filter narrows the barcode labels to products whose names match Rice.
        String labels = text(user1.post("/Prod_BarcodePrint", Map.of("rpMode", "1", "_noUI", "1", "Name", "Rice")).body());
        assertTrue(labels.contains("Rice 50kg") && labels.contains("6151234567890") && !labels.contains("Palm Oil"), labels);
        // a stored name with markup is listed as text
        AppTestSupport.sql("INSERT INTO `" + app.tenant + "`.`products` (`ID`,`CategoryID`,`ClassID`,`Name`,`Measure`,`Price`) VALUES (9,1,1,'<b>Beans</b>','Tin',10)");
        AppTestSupport.sql("INSERT INTO `" + app.tenant + "`.`products_cust` (`__ID`) VALUES (9)");
        String beans = user1.post("/Prod_BarcodePrint", Map.of("rpMode", "1", "_noUI", "1", "Name", "Beans")).body();
        assertTrue(text(beans).contains("Beans") && !beans.contains("<b>"), beans);
        String frame = user1.get("/Prod_BarcodeFrame.jsp").body();
        assertTrue(frame.contains("function generateLabels(pc)") && frame.contains(".items_30"), frame);
        // The barcode script is served as a static resource; only its 200 status is checked.
        assertEquals(200, user1.get("/res/js/JsBarcode.code128.min.js").statusCode());
    }

    @Test
    void aWarehouseWithoutStockGivesAnEmptyQrCodePage() throws Exception {
        // A warehouse with no stock rows still gets the page with its QR library but no makeCode
        // call.
        AppTestSupport.sql("INSERT INTO `" + app.tenant + "`.`warehouses` (`ID`,`Name`,`LocationID`,`Enabled`) VALUES (4,'Empty Store',1,1)");
        String qr = user1.get("/StocksViewExportQRCode?_noUI=1&WID=4").body();
        assertTrue(qr.contains("qrcode.min.js") && !qr.contains("makeCode"), qr);
    }

    @Test
    void aUserKeptToHisLocationGetsNoQrCodesOfAnotherLocationsWarehouse() throws Exception {
        String t = "`" + app.tenant + "`.";
        AppTestSupport.sql("INSERT INTO " + t + "`off_locations` (`ID`,`Name`,`LCurrency`,`Status`) VALUES (2,'Branch',0,1)");
        AppTestSupport.sql("INSERT INTO " + t + "`warehouses` (`ID`,`Name`,`LocationID`,`Enabled`) VALUES (5,'Branch Store',2,1)");
        // Copies stock row 1's product and supplier into the branch warehouse with 3 units.
        AppTestSupport.sql("INSERT INTO " + t + "`stocks` (`PID`,`WID`,`SupplierID`,`UnitsInStock`) SELECT `PID`,5,`SupplierID`,3 FROM " + t + "`stocks` WHERE `ID`=1");
        assertTrue(user1.get("/StocksViewExportQRCode?_noUI=1&WID=5").body().contains("Rice 50kg"));
        app.addUser(3, "Secret-3c");
        // user 3 may list stock (103) but only of his own location (no 102)
        AppTestSupport.sql("UPDATE " + t + "`users` SET `Access`=REPLACE(`Access`,':102:',':') WHERE `UID`=3");
        // app.login gives a browser already logged in as user 3.
        String qr = app.login(3, "Secret-3c").get("/StocksViewExportQRCode?_noUI=1&WID=5").body();
        assertTrue(qr.contains("qrcode.min.js") && !qr.contains("Rice 50kg"), qr);
    }
}
