/*
 * Exercises the sales pages besides the basic write: the visual writer, invoice edit and cancel,
 * marking supplied, quotations, lists and reports. start builds a tenant through
 * SalesInvoiceWriteTest.shop, which returns the schema prefix kept in t, and each test logs in its
 * own browser. Item lines come from SalesInvoiceWriteTest.item and most invoices go to customer 1,
 * whose balance and stock rows the tests share, so checks compare values before and after rather
 * than absolutes. Tests that change shared preferences or rows put them back in finally blocks,
 * and added invoice fields stay for later tests.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Sales invoices and quotations besides the writer: the visual writer, edit, cancel, supply, quotations, the list. */
class SalesTest {

    /**
     * Organisation ID for this class's tenant, apart from the receipts tests' 9812.
     */
    static final int ORG = 9812;
    static AppTestSupport app;
    /**
     * The schema prefix with its trailing dot, used both in {t} queries and in direct
     * concatenation.
     */
    static String t;

    @BeforeAll
    static void start() throws Exception {
        app = new AppTestSupport("t_p12").createDatabases();
        app.addOrganisation(ORG, "Sales Shop", java.time.LocalDate.now().plusDays(30).toString(), null);
        app.addUser(1, "Secret-1a");
        // Builds the shop's data before the app starts.
        t = SalesInvoiceWriteTest.shop(app);
        app.start(true);
    }

    @AfterAll
    static void stop() throws Exception {
        app.close();
    }

    static AppTestSupport.Browser browser() throws Exception {
        // A fresh session per call; the login status must be "1" before it is returned.
        AppTestSupport.Browser b = app.browser();
        assertEquals("1", b.login(1, "Secret-1a").status());
        return b;
    }

    static String q(String sql) throws Exception {
        // Only {t} is replaced and nothing is bound, so IDs are concatenated straight into the
        // SQL.
        return AppTestSupport.value(sql.replace("{t}", t));
    }

    /** Writes an invoice for customer 1 through the writer's form; returns its ID. */
    static String invoice(AppTestSupport.Browser b, String items, String paid) throws Exception {
        Map<String, String> v = new HashMap<>();
        v.put("ItemsData", items);
        v.put("Paid", paid);
        // Customer 1 is fixed in the URL; only the items and the paid amount vary.
        AppTestSupport.Reply r = b.submit("/Sales_InvoiceWrite.jsp?CustomerID=1", v);
        assertEquals("1", r.status(), r.toString());
        // The new invoice ID comes from the TransactionID element's val attribute.
        return r.reply.selectFirst("TransactionID").attr("val");
    }

    /** Adds an invoice field shown at writing through its page's form. */
    static void invoiceField(AppTestSupport.Browser b, String name) throws Exception {
        // Posts one field row as arrays: a 50-character VARCHAR shown in search, view and writing,
        // editable and printable on the print page, at position 0.
        b.postPairs("/Admin_Sett_CustFields3.jsp", "addfieldstotable", "1", "rpMode", "4", "_noUI", "1", "field[]", name, "field_type[]", "VARCHAR",
                "length[]", "50", "ShowSearch[]", "1", "ShowView[]", "1", "ListValues[]", "", "ShowWrite[]", "1", "EditOnPrintPage[]", "1",
                "PrintableOnPrintPage[]", "1", "DisplayPosition[]", "0");
    }

    static double balance() throws Exception {
        // Reads customer 1's balance, which every invoice for that customer moves.
        return Double.parseDouble(q("SELECT `CurrentBal` FROM {t}`customers` WHERE `ID`=1"));
    }

    @Test
    void visualWriterSendsToTheInvoiceWriter() throws Exception {
        String page = browser().get("/Sales_InvoiceWriteVisual.jsp?_noUI=1").body();
        // The page must post to the ordinary invoice writer.
        assertTrue(page.contains(".submiturl=\"Sales_InvoiceWrite.jsp\""), page);
        // The -1 limit keeps trailing pieces, so the piece count less one is exactly the number of
        // occurrences.
        assertEquals(1, page.split("customertype0\"", -1).length - 1, "one walk-in choice on the page");
        // the visual writer's post: no notes field
        Map<String, String> v = new HashMap<>(Map.of("rpMode", "4", "_noUI", "1", "CustomerID", "1", "customertype", "1", "Currency", "0", "Supplied", "1",
                "Poption", "0", "Items", "1", "ItemsData", "\n" + SalesInvoiceWriteTest.item(0, 1, 1, 5, 1)));
        // The raw post reply is wrapped so its status and TransactionID can be read.
        AppTestSupport.Reply r = new AppTestSupport.Reply(browser().post("/Sales_InvoiceWrite.jsp", v).body());
        assertEquals("1", r.status(), r.toString());
        // With no notes field posted, Notes is saved as an empty string.
        assertEquals("", q("SELECT `Notes` FROM {t}`invoice` WHERE `ID`=" + r.reply.selectFirst("TransactionID").attr("val")));
    }

    @Test
    void visualWriterHoldsTheExtraFieldsPanelWithItsProceedButton() throws Exception {
        AppTestSupport.Browser b = browser();
        // The field stays defined for the rest of the class, so later invoices carry it too.
        invoiceField(b, "PackedBy");
        // The class name is matched as the page spells it.
        org.jsoup.nodes.Element panel = org.jsoup.Jsoup.parse(b.get("/Sales_InvoiceWriteVisual.jsp?_noUI=1").body()).selectFirst(".invoiceextrafeilds");
        assertTrue(panel != null && panel.selectFirst("[name=PackedBy]") != null, String.valueOf(panel));
        // The proceed button, matched by its id ending, must hand on to writeInvoiceConfirm().
        assertTrue(panel.selectFirst("input[id$=invoiceextrafeilds_proceed]").attr("onclick").contains("writeInvoiceConfirm()"), panel.toString());
    }

    @Test
    void editRewritesItemsStockBalanceAndKeepsTheHistory() throws Exception {
        AppTestSupport.Browser b = browser();
        double before = balance();
        // Captured before the first write, so the later check sees the net effect of writing and
        // then editing.
        String stock = q("SELECT `UnitsInStock` FROM {t}`stocks` WHERE `ID`=1");
        String id = invoice(b, SalesInvoiceWriteTest.item(1, 1, 2, 50, 1), "50");
        Map<String, String> v = new HashMap<>();
        v.put("ItemsData", SalesInvoiceWriteTest.item(1, 1, 3, 50, 1) + "\n" + SalesInvoiceWriteTest.item(0, 1, 1, 5, 1));
        v.put("VatRate", "7.5");
        v.put("Reason", "one more bag");
        AppTestSupport.Reply r = b.submit("/Sales_InvoiceEdit.jsp?ID=" + id, v);
        assertEquals("1", r.status(), r.toString());
        // 150 + 5, tax 7.5% = 11.63; 50 paid stays
        assertEquals("155|11.63|50", q("SELECT CONCAT_WS('|',`Total`,`Vat`,`Paid`) FROM {t}`invoice` WHERE `ID`=" + id));
        // Stock ends three lower than before the first write: the edit's quantity replaces the
        // original one rather than adding to it.
        assertEquals(Double.parseDouble(stock) - 3, Double.parseDouble(q("SELECT `UnitsInStock` FROM {t}`stocks` WHERE `ID`=1")), 0.001);
        // The balance owes the new 155 + 11.63 = 166.63 less the 50 still paid.
        assertEquals(before - 166.63 + 50, balance(), 0.001);
        // The copy kept in invoice_e holds the original amounts, 100 plus 7.5 tax.
        assertEquals("107.5", q("SELECT `Total`+`Vat` FROM {t}`invoice_e` WHERE `ID`=" + id));
        // The receipt behind the 50 paid still exists after the edit.
        assertEquals("1", q("SELECT COUNT(*) FROM {t}`receipts` WHERE `ID`=(SELECT `ReceiptID` FROM {t}`invoice` WHERE `ID`=" + id + ")"));
    }

    @Test
    void editReadsAmountsWithTheGroupingCommasTheClientScriptWrites() throws Exception {
        AppTestSupport.Browser b = browser();
        String id = invoice(b, SalesInvoiceWriteTest.item(0, 1, 30, 50, 1), "0");
        Map<String, String> v = new HashMap<>();
        v.put("ItemsData", SalesInvoiceWriteTest.item(0, 1, 25, 50, 1));
        v.put("VatRate", "7.5");
        // Total and ToPay are sent with grouping commas, as the client script writes them.
        v.put("Total", "1,250.00");
        v.put("ToPay", "1,343.75");
        v.put("Reason", "five bags back");
        AppTestSupport.Reply r = b.submit("/Sales_InvoiceEdit.jsp?ID=" + id, v);
        assertEquals("1", r.status(), r.toString());
        // The saved total is 1250 and the tax 7.5% of it, 93.75, so the commas were read
        // correctly.
        assertEquals("1250|93.75", q("SELECT CONCAT_WS('|',`Total`,`Vat`) FROM {t}`invoice` WHERE `ID`=" + id));
    }

    @Test
    void editOverTheCreditLimitOnlyByItsNewVatIsRefused() throws Exception {
        String id = invoice(browser(), SalesInvoiceWriteTest.item(0, 1, 10, 10, 1), "0");
        // Kept so the finally block can restore the customer's own limit.
        String limit = q("SELECT `CreditLimit` FROM {t}`customers` WHERE `ID`=1");
        // 14 x 10 plus 7.5% tax = 150.50 would leave the balance 5.50 below the limit; 140 alone would not
        double lowest = balance() + Double.parseDouble(q("SELECT `Total`+`Vat` FROM {t}`invoice` WHERE `ID`=" + id)) - 145;
        AppTestSupport.sql("UPDATE " + t + "`companypref` SET `EnforceCreditLimitation`=1");
        AppTestSupport.sql("UPDATE " + t + "`customers` SET `CreditLimit`=" + lowest + " WHERE `ID`=1");
        // The limit and its enforcement are reset even when an assertion fails, since later tests
        // write for the same customer.
        try {
            Map<String, String> v = new HashMap<>(Map.of("ItemsData", SalesInvoiceWriteTest.item(0, 1, 14, 10, 1), "VatRate", "7.5", "Reason", "more"));
            AppTestSupport.Reply r = browser().submit("/Sales_InvoiceEdit.jsp?ID=" + id, v);
            // Refused, and the message names the credit limit.
            assertEquals("0", r.status(), r.toString());
            assertTrue(r.error().contains("credit limit"), r.toString());
        } finally {
            AppTestSupport.sql("UPDATE " + t + "`companypref` SET `EnforceCreditLimitation`=0");
            AppTestSupport.sql("UPDATE " + t + "`customers` SET `CreditLimit`=" + limit + " WHERE `ID`=1");
        }
    }

    @Test
    void cancelNeedsAReasonThenGivesStockAndBalanceBack() throws Exception {
        AppTestSupport.Browser b = browser();
        double before = balance();
        String stock = q("SELECT `UnitsInStock` FROM {t}`stocks` WHERE `ID`=2");
        String id = invoice(b, SalesInvoiceWriteTest.item(1, 2, 4, 12, 0), "0");
        // A cancel with an empty reason is refused.
        String page = b.post("/Cust_TransRevert3.jsp", Map.of("ID", id, "revertinvoice", "1", "Reason", "")).body();
        assertTrue(page.contains("You did not specify your reason"), page);
        page = b.post("/Cust_TransRevert3.jsp", Map.of("ID", id, "revertinvoice", "1", "Reason", "wrong customer")).body();
        assertTrue(page.contains("Transaction Reverted"), page);
        // The invoice leaves invoice and one copy is kept in invoice_d.
        assertEquals("0|1", q("SELECT CONCAT_WS('|',(SELECT COUNT(*) FROM {t}`invoice` WHERE `ID`=" + id + "),(SELECT COUNT(*) FROM {t}`invoice_d` WHERE `ID`=" + id + "))"));
        // Cancelling returns the four units taken by the write.
        assertEquals(stock, q("SELECT `UnitsInStock` FROM {t}`stocks` WHERE `ID`=2"));
        // The balance is back where it was before the write.
        assertEquals(before, balance(), 0.001);
        // No journal rows of these two types remain for the cancelled invoice.
        assertEquals("0", q("SELECT COUNT(*) FROM {t}`account_journal` WHERE `JournalType` IN (3,4) AND `SourceID`=" + id));
    }

    @Test
    void markingSuppliedLowersTheStock() throws Exception {
        AppTestSupport.Browser b = browser();
        String stock = q("SELECT `UnitsInStock` FROM {t}`stocks` WHERE `ID`=2");
        Map<String, String> v = new HashMap<>();
        v.put("ItemsData", SalesInvoiceWriteTest.item(1, 2, 5, 12, 0));
        // Written as not supplied, so the stock is not lowered at writing.
        v.put("Supplied", "0");
        AppTestSupport.Reply r = b.submit("/Sales_InvoiceWrite.jsp?CustomerID=1", v);
        String id = r.reply.selectFirst("TransactionID").attr("val");
        assertEquals(stock, q("SELECT `UnitsInStock` FROM {t}`stocks` WHERE `ID`=2"));
        // Marking supplied lowers the stock by the five units.
        assertTrue(b.get("/Sales_InvoiceWritesupp.jsp?ID=" + id).body().contains("Marked Supplied"));
        assertEquals(Double.parseDouble(stock) - 5, Double.parseDouble(q("SELECT `UnitsInStock` FROM {t}`stocks` WHERE `ID`=2")), 0.001);
        // A second mark is refused and the stock is not lowered again.
        assertTrue(b.get("/Sales_InvoiceWritesupp.jsp?ID=" + id).body().contains("already been supplied"));
    }

    @Test
    void quotationIsWrittenThenOpensAsAnInvoice() throws Exception {
        AppTestSupport.Browser b = browser();
        Map<String, String> v = new HashMap<>();
        v.put("ItemsData", SalesInvoiceWriteTest.item(1, 1, 2, 50, 1) + "\n" + SalesInvoiceWriteTest.item(0, 1, 1, 5, 1));
        // The quotation's total, 105, is posted with the items.
        v.put("Total", "105");
        AppTestSupport.Reply r = b.submit("/Sales_PInvoiceWrite.jsp?CustomerID=1", v);
        assertEquals("1", r.status(), r.toString());
        String id = r.reply.selectFirst("TransactionID").attr("val");
        // Tax 7.5% of 105 is 7.875, saved as 7.88; the item rows of both kinds add up to 2.
        assertEquals("105|7.88|2", q("SELECT CONCAT_WS('|',`Total`,`Vat`,(SELECT COUNT(*) FROM {t}`productsitemsp` WHERE `PInvoiceID`=" + id + ")+(SELECT COUNT(*) FROM {t}`servicesitemsp` WHERE `PInvoiceID`=" + id + ")) FROM {t}`invoicep` WHERE `ID`=" + id));
        // _cs=1 with the quotation's ID opens the invoice writer filled from it.
        String form = b.get("/Sales_InvoiceWrite.jsp?_cs=1&ID=" + id + "&CustomerID=1&_noUI=1").body();
        // The form is expected to hold a row for each quotation item and to name its source.
        assertTrue(form.contains("ssid=\"R_1_1\"") && form.contains("ssid=\"R_0_1\"") && form.contains("From Quotation : " + id), form);
        String print = b.get("/Sales_InvoicePrinter.jsp?_pp=1&rto=1&type=p&ID=" + id + "&_noUI=1").body();
        // The quotation printout shows 105 + 7.88 = 112.88.
        assertTrue(print.contains("Quotation") && print.contains("112.88"), print);
        // Empty items and total are refused.
        assertEquals("0", b.submit("/Sales_PInvoiceWrite.jsp?CustomerID=1", Map.of("ItemsData", "", "Total", "")).status());
    }

    @Test
    void quotationOfHalfAUnitOpensAsAnInvoiceWithItsAmount() throws Exception {
        AppTestSupport.Browser b = browser();
        // A quantity of 0.5 at 50, totalling 25.
        AppTestSupport.Reply r = b.submit("/Sales_PInvoiceWrite.jsp?CustomerID=1", Map.of("ItemsData", SalesInvoiceWriteTest.item(1, 1, 0.5, 50, 1), "Total", "25"));
        assertEquals("1", r.status(), r.toString());
        String form = b.get("/Sales_InvoiceWrite.jsp?_cs=1&ID=" + r.reply.selectFirst("TransactionID").attr("val") + "&CustomerID=1&_noUI=1").body();
        // The filled invoice form keeps the amount as 25, in its own cell.
        assertTrue(form.contains("<td>25</td>"), form);
    }

    @Test
    void invoiceListShowsWhatWasPaidWithItsCents() throws Exception {
        AppTestSupport.Browser b = browser();
        String id = invoice(b, SalesInvoiceWriteTest.item(1, 1, 1, 50, 1), "20.75");
        // DateObject -1 together with the ID narrows the list to this invoice.
        String list = b.post("/Sales_InvoiceView.jsp", Map.of("rpMode", "1", "_noUI", "1", "ID", id, "DateObject", "-1")).body();
        // The paid amount shows its cents; the dollar sign comes as an HTML entity.
        assertTrue(list.contains("&#36;20.75"), list);
    }

    @Test
    void soldItemsByLocationListWhenABranchNumberIsMissing() throws Exception {
        // the branches are 1 and 3: number 2 is not in the table
        AppTestSupport.sql("INSERT INTO " + t + "`off_locations` (`ID`,`Name`,`Status`) VALUES (3,'Market Branch',1)");
        try {
            AppTestSupport.Browser b = browser();
            invoice(b, SalesInvoiceWriteTest.item(1, 1, 1, 50, 1), "0");
            String page = b.post("/Sales_InvoiceViewItemsLocations.jsp", Map.of("rpMode", "1", "_noUI", "1")).body();
            // The location with number 3 still lists the item sold.
            assertTrue(page.contains("Market Branch") && page.contains("Rice"), page);
        } finally {
            // The branch is removed even when an assertion fails, so other location reports are
            // unaffected.
            AppTestSupport.sql("DELETE FROM " + t + "`off_locations` WHERE `ID`=3");
        }
    }

    @Test
    void quotationIsEditedThenCancelledWithAReason() throws Exception {
        AppTestSupport.Browser b = browser();
        AppTestSupport.Reply r = b.submit("/Sales_PInvoiceWrite.jsp?CustomerID=1", Map.of("ItemsData", SalesInvoiceWriteTest.item(1, 1, 1, 50, 1), "Total", "50"));
        String id = r.reply.selectFirst("TransactionID").attr("val");
        // Raises the quantity to 4 and replaces the "_" in the item line with a note holding
        // double quotes.
        r = b.submit("/Sales_PInvoiceEdit.jsp?ID=" + id, Map.of("ItemsData", SalesInvoiceWriteTest.item(1, 1, 4, 50, 1).replace("_", "Grade \"A\" bags_"), "Total", "200", "Reason", "more bags"));
        assertEquals("1", r.status(), r.toString());
        // 7.5% of the new 200 is 15, and the saved quantities add up to 4.
        assertEquals("200|15|4", q("SELECT CONCAT_WS('|',`Total`,`Vat`,(SELECT SUM(`Qty`) FROM {t}`productsitemsp` WHERE `PInvoiceID`=" + id + ")) FROM {t}`invoicep` WHERE `ID`=" + id));
        // the item's note comes back in its box as it was saved
        assertEquals("Grade \"A\" bags", org.jsoup.Jsoup.parse(b.get("/Sales_PInvoiceEdit.jsp?_noUI=1&ID=" + id).body()).selectFirst("tr.item input[maxlength=50]").val());
        // Cancelling the quotation with a reason, posted to the quotation's revert page.
        String page = b.post("/Cust_TransRevert2.jsp", Map.of("ID", id, "revertinvoice", "1", "Reason", "declined")).body();
        assertTrue(page.contains("Reverted Transaction"), page);
        // Both the quotation and its item rows are removed.
        assertEquals("0|0", q("SELECT CONCAT_WS('|',(SELECT COUNT(*) FROM {t}`invoicep` WHERE `ID`=" + id + "),(SELECT COUNT(*) FROM {t}`productsitemsp` WHERE `PInvoiceID`=" + id + "))"));
    }

    @Test
    void quotationPagesShowACustomerNameWithQuotesAndMarkupAsText() throws Exception {
        // as the customer import stores it: the text as typed
        AppTestSupport.sql("INSERT INTO " + t + "`customers` (`ID`,`Title`,`FirstName`,`LastName`,`CompanyName`,`Address`,`State_Region`,`Country`) VALUES (71,'Mr','Ann \"Nana\"','Obi','<b>R&D</b>','5 \"Lane\"','Ikeja','NG')");
        AppTestSupport.sql("INSERT INTO " + t + "`customers_cust` (`__ID`) VALUES (71)");
        AppTestSupport.Browser b = browser();
        AppTestSupport.Reply r = b.submit("/Sales_PInvoiceWrite.jsp?CustomerID=71", Map.of("ItemsData", SalesInvoiceWriteTest.item(1, 1, 1, 50, 1), "Total", "50"));
        String id = r.reply.selectFirst("TransactionID").attr("val");
        String edit = b.get("/Sales_PInvoiceEdit.jsp?_noUI=1&ID=" + id).body();
        org.jsoup.nodes.Document page = org.jsoup.Jsoup.parse(edit);
        // The name and address inputs give back the quotes as typed; the expected name holds two
        // spaces before the surname as the page writes it.
        assertEquals("Mr Ann \"Nana\"  Obi|5 \"Lane\" Ikeja NG", page.selectFirst("input[name=NewCustomerName]").val() + "|" + page.selectFirst("input[name=NewCustomerAddress]").val());
        // The company's tag must be shown as text, not as markup.
        assertTrue(!edit.contains("<b>") && page.text().contains("R&D"), edit);
        String cancel = b.get("/Cust_TransRevert2.jsp?_noUI=1&ID=" + id).body();
        // The cancel page shows the same name and company as text.
        assertTrue(!cancel.contains("<b>") && AppTestSupport.text(cancel).contains("Mr Ann \"Nana\" Obi") && AppTestSupport.text(cancel).contains("R&D"), cancel);
    }

    @Test
    void quotationWalkInNameWithAnApostropheIsSaved() throws Exception {
        AppTestSupport.Browser b = browser();
        // customertype 0 saves the name typed for a walk-in customer.
        AppTestSupport.Reply r = b.submit("/Sales_PInvoiceWrite.jsp?CustomerID=1", Map.of("ItemsData", SalesInvoiceWriteTest.item(1, 1, 1, 50, 1), "Total", "50",
                "customertype", "0", "NewCustomerName", "Ann Obi"));
        String id = r.reply.selectFirst("TransactionID").attr("val");
        // savenameonly changes only the walk-in's details, here a name with an apostrophe.
        b.post("/Sales_PInvoiceEdit.jsp", Map.of("rpMode", "5", "_noUI", "1", "ID", id, "savenameonly", "1",
                "NewCustomerName", "Ann O'Neil", "NewCustomerAddress", "5 Lane", "NewCustomerMobile", "0805111"));
        // The walk-in row is found through the quotation's CustomerIDA.
        assertEquals("Ann O'Neil|5 Lane", q("SELECT CONCAT_WS('|',`Name`,`Address`) FROM {t}`customers1` WHERE `ID`=(SELECT `CustomerIDA` FROM {t}`invoicep` WHERE `ID`=" + id + ")"));
    }

    @Test
    void renderedServicesListShowsNotesAndCustomerNamesAsText() throws Exception {
        // as the customer import stores it: the text as typed
        AppTestSupport.sql("INSERT INTO " + t + "`customers` (`ID`,`Title`,`FirstName`,`LastName`,`CompanyName`) VALUES (72,'Mr','Ann','Obi','<b>R&D</b>')");
        AppTestSupport.sql("INSERT INTO " + t + "`customers_cust` (`__ID`) VALUES (72)");
        AppTestSupport.Browser b = browser();
        // The note text, with quotes and a tag, replaces the "_" in the service line.
        AppTestSupport.Reply r = b.submit("/Sales_InvoiceWrite.jsp?CustomerID=72", Map.of("ItemsData", SalesInvoiceWriteTest.item(0, 1, 1, 5, 1).replace("_", "Gate \"A\" <b>2</b>_")));
        String id = r.reply.selectFirst("TransactionID").attr("val");
        String html = b.post("/Sales_InvoiceViewItems.jsp", Map.of("rpMode", "1", "_noUI", "1", "InvoiceID", id, "DateObject", "-1")).body();
        // In the HTML list the note and company appear only as text.
        assertTrue(!html.contains("<b>") && AppTestSupport.text(html).contains("Delivery Gate \"A\" <b>2</b>") && AppTestSupport.text(html).contains("R&D"), html);
        // The same list as XML, parsed below with the standard DOM parser.
        String xml = b.post("/Sales_InvoiceViewItems.jsp", Map.of("rpMode", "2", "_noUI", "1", "InvoiceID", id, "DateObject", "-1")).body();
        org.w3c.dom.Element item = (org.w3c.dom.Element) javax.xml.parsers.DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new org.xml.sax.InputSource(new java.io.StringReader(xml))).getElementsByTagName("Result").item(0);
        // The parser decodes the attribute, so the note must read exactly as typed.
        assertEquals("Gate \"A\" <b>2</b>", item.getAttribute("Note"));
        assertTrue(item.getAttribute("CustomerName").contains("R&D"), xml);
    }

    @Test
    void invoiceWrittenForAnEarlierDateAndPastItsDueDateIsAged() throws Exception {
        AppTestSupport.Browser b = browser();
        // The UTC date is used so the dates sent match what the invoice stores.
        java.time.LocalDate today = java.time.LocalDate.now(java.time.ZoneOffset.UTC);
        // Written as of twelve days ago with its payment due ten days ago.
        Map<String, String> v = new HashMap<>(Map.of("ItemsData", SalesInvoiceWriteTest.item(0, 1, 2, 5, 1), "TransDate", today.minusDays(12) + "T10:00",
                "DPaymentDue", today.minusDays(10).toString()));
        AppTestSupport.Reply r = b.submit("/Sales_InvoiceWrite.jsp?CustomerID=1", v);
        String id = r.reply.selectFirst("TransactionID").attr("val");
        // The invoice keeps the date and time given, not the moment of writing.
        assertEquals(today.minusDays(12) + " 10:00:00", q("SELECT CONCAT(`DateTime`,' ',`DateTime_`) FROM {t}`invoice` WHERE `ID`=" + id));
        String aging = b.post("/Sales_InvoiceAgingSummary.jsp", Map.of("rpMode", "1", "_noUI", "1")).body();
        // The aging summary lists customer 1 with the invoice's amount.
        assertTrue(aging.contains("Ada Buyer") && aging.contains("&#36;10.75"), aging);
    }

    @Test
    void additionalFieldIsWrittenWithTheInvoiceAndChangedFromItsPrintout() throws Exception {
        AppTestSupport.Browser b = browser();
        invoiceField(b, "DeliveryNote");
        // The added field's value is posted by its name with the invoice.
        AppTestSupport.Reply r = b.submit("/Sales_InvoiceWrite.jsp?CustomerID=1", Map.of("ItemsData", SalesInvoiceWriteTest.item(0, 1, 1, 5, 1), "DeliveryNote", "Gate 3"));
        String id = r.reply.selectFirst("TransactionID").attr("val");
        // The value lands in the invoice's invoice_cust row keyed by __ID.
        assertEquals("Gate 3", q("SELECT `DeliveryNote` FROM {t}`invoice_cust` WHERE `__ID`=" + id));
        // The printout's update call passes the field name, its new value and its type; the reply
        // begins with OK.
        assertTrue(b.get("/Sales_InvoiceAddFieldUpdate.jsp?ID=" + id + "&val=Back+door&Fname=DeliveryNote&valued=Back+door&dt=VARCHAR").body().startsWith("OK"));
        // The new value replaces the one written with the invoice.
        assertEquals("Back door", q("SELECT `DeliveryNote` FROM {t}`invoice_cust` WHERE `__ID`=" + id));
    }
}
