/*
 * Exercises warehouses and stock records in a running app instance: stock adjustments, transfers
 * between warehouses, bins, reorder level and expiry, and the stock cards. start() creates the
 * tenant, sets stock preferences, logs one shared browser in and adds a second warehouse. Each
 * test builds its own product through stocked(), which receives a quantity into warehouse 1 and
 * returns that stock row's ID. It then drives pages through the shared browser and reads
 * UnitsInStock back with units(). Worked quantities in each test follow from the starting quantity
 * plus or minus each accepted movement, and deletions must undo their movement.
 */
import static org.junit.jupiter.api.Assertions.assertAll;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Warehouses, stock levels, adjustments, transfers, bins and the stock cards. */
class StockTest {

    /**
     * Organisation ID handed to addOrganisation for this test class's tenant.
     */
    static final int ORG = 9810;
    static AppTestSupport app;
    /**
     * One browser, logged in once in start(), is shared by every test and helper here.
     */
    static AppTestSupport.Browser b;
    static String db;

    @BeforeAll
    static void start() throws Exception {
        app = new AppTestSupport("t_p10").createDatabases();
        app.addOrganisation(ORG, "Stock Shop", java.time.LocalDate.now().plusDays(30).toString(), null);
        app.addUser(1, "Secret-1a");
        db = "`" + app.tenant + "`.";
        // Set through SQL before the app is started.
        AppTestSupport.sql("UPDATE " + db + "`companypref` SET `StockIntakeEditLimit`=30, `StockExpires`=1");
        app.start(true);
        b = app.browser();
        assertEquals("1", b.login(1, "Secret-1a").status());
        // Adds a second warehouse before any test runs; other() looks up each product's stock row
        // in warehouse 2.
        assertEquals("1", b.submit("/Whou_Create", Map.of("Name", "Back Store")).status());
    }

    @AfterAll
    static void stop() throws Exception {
        app.close();
    }

    /**
     * "#" in the query stands for the tenant schema prefix, so "#`stocks`" becomes the tenant's
     * stocks table.
     */
    static String q(String sql, Object... values) throws Exception {
        return AppTestSupport.value(sql.replace("#", db), values);
    }

    /** A product with stock records in both warehouses and qty received into the main one; returns its stock ID there. */
    static String stocked(String name, String qty) throws Exception {
        // CreateStockRecord asks for stock records along with the product; the new product ID is
        // read from the reply's ProductID element.
        AppTestSupport.Reply r = b.submit("/Prod_Create", Map.of("Name", name, "CPrice", "2", "Price", "3", "CreateStockRecord", "1"));
        String pid = r.reply.selectFirst("ProductID").attr("val");
        // ItemsData holds one item as newline-separated fields starting with the product ID and
        // the quantity; a reply carrying TransactionID marks an accepted intake.
        assertTrue(b.submit("/StockIntakeReg", Map.of("DatePurchased", java.time.LocalDate.now().toString(), "SupplierPurchase", "999999", "BatchRefNo", "IN-" + name,
                "ItemsData", pid + "\n" + qty + "\n2\n3\n_")).body.contains("TransactionID"));
        // The intake went to the stock row in warehouse 1, whose ID is returned.
        return q("SELECT `ID` FROM #`stocks` WHERE `PID`=? AND `WID`=1", pid);
    }

    /**
     * UnitsInStock is read as a double, so comparisons such as assertEquals(13, units(sid)) widen
     * the int.
     */
    static double units(String sid) throws Exception {
        return Double.parseDouble(q("SELECT `UnitsInStock` FROM #`stocks` WHERE `ID`=?", sid));
    }

    /**
     * Self-join on the product ID to find the same product's stock row in warehouse 2.
     */
    static String other(String sid) throws Exception {
        return q("SELECT o.`ID` FROM #`stocks` s JOIN #`stocks` o ON o.`PID`=s.`PID` AND o.`WID`=2 WHERE s.`ID`=?", sid);
    }

    /** The page's form fields followed by the given name/value pairs, posted as the client script posts a cart. */
    static String postCart(String page, String... pairs) throws Exception {
        // The page is loaded first so its form's own fields and its rpMode attribute can be sent
        // back with the cart.
        org.jsoup.nodes.Element form = org.jsoup.Jsoup.parse(b.get(page + "?_noUI=1").body()).selectFirst("form[rpMode]");
        Map<String, String> fields = AppTestSupport.fields(form);
        // Names that the caller supplies are dropped from the form fields so they are not sent
        // twice; repeated names such as SUID[] are only removed once and then sent in full from
        // pairs.
        for (int i = 0; i < pairs.length; i += 2) {
            fields.remove(pairs[i]);
        }
        List<String> all = new ArrayList<>();
        fields.forEach((k, v) -> { all.add(k); all.add(v); });
        // rpMode comes from the form's attribute, the same value the page's form declares.
        all.addAll(List.of("rpMode", form.attr("rpMode"), "_noUI", "1"));
        // Pairs are appended last and in order, so SUID[], Qty[] and Type[] entries line up by
        // position into one cart line each.
        all.addAll(List.of(pairs));
        return b.postPairs(page, all.toArray(new String[0])).body();
    }

    @Test
    void warehouseIsRegisteredEditedListedAndPicked() throws Exception {
        assertEquals("1", b.submit("/Whou_Create", Map.of("Name", "Shop Floor")).status());
        // A blank name is refused with status "0".
        assertEquals("0", b.submit("/Whou_Create", Map.of("Name", "")).status());
        String id = q("SELECT `ID` FROM #`warehouses` WHERE `Name`='Shop Floor'");
        assertEquals("1", b.submit("/Whou_Edit?ID=" + id, Map.of("Name", "Front Shop", "Enabled", "1")).status());
        assertTrue(b.post("/Whou_View", Map.of("_noUI", "1", "rpMode", "1")).body().contains("Front Shop"));
        // The popup script listing must also carry the renamed warehouse.
        assertTrue(b.post("/Whou_PopJS.jsp", Map.of("_noUI", "1", "rpMode", "1")).body().contains("Front Shop"));
    }

    @Test
    void adjustmentsAddAndDeductAndTheirDeletionRevertsThem() throws Exception {
        String sid = stocked("Beans", "10");
        // Type "0" adds and Type "1" deducts: 10 received, plus 5, minus 2, gives 13.
        assertEquals("1", b.submit("/StockAdj?ID=" + sid, Map.of("Qty", "5", "Type", "0", "Remarks", "found")).status());
        assertEquals("1", b.submit("/StockAdj?ID=" + sid, Map.of("Qty", "2", "Type", "1", "Remarks", "broken")).status());
        // Same deduction with empty Remarks is refused, so the stock stays at 13.
        assertEquals("0", b.submit("/StockAdj?ID=" + sid, Map.of("Qty", "2", "Type", "1", "Remarks", "")).status());
        assertEquals(13, units(sid));
        assertTrue(b.post("/StockAdjView", Map.of("_noUI", "1", "rpMode", "1")).body().contains("broken"));
        String broken = q("SELECT `ID` FROM #`stocks_adj` WHERE `Remarks`='broken'");
        // Deleting the 2-unit deduction gives the units back: 13 + 2 = 15.
        assertTrue(b.submit("/StockAdjDel?ID=" + broken, Map.of()).body.contains("Deleted"));
        assertEquals(15, units(sid));
        String sid2 = stocked("Peas", "4");
        // Two cart lines: deduct 1 from Beans (15 to 14) and add 6 to Peas (4 to 10).
        String reply = postCart("/StockAdjBulk", "WareHouseID", "1", "Remarks", "count",
                "SUID[]", sid, "Qty[]", "1", "Type[]", "1", "SUID[]", sid2, "Qty[]", "6", "Type[]", "0");
        assertTrue(reply.contains("Bulk Stock Adjustment Done"), reply);
        assertEquals(14, units(sid));
        assertEquals(10, units(sid2));
    }

    @Test
    void transfersKeepTheTotalAndTheirDeletionMovesStockBack() throws Exception {
        String sid = stocked("Lentils", "10");
        String dest = other(sid);
        // Moves 4 of 10 to warehouse 2; the next two calls are refused, one asking for 40 when
        // only 6 remain and one naming no warehouse.
        assertEquals("1", b.submit("/StockTransfer?ID=" + sid, Map.of("DateTransfered", "2026-03-01", "WareHouseID", "2", "Qty", "4", "Remarks", "to back")).status());
        assertEquals("0", b.submit("/StockTransfer?ID=" + sid, Map.of("DateTransfered", "2026-03-01", "WareHouseID", "2", "Qty", "40", "Remarks", "x")).status());
        assertEquals("0", b.submit("/StockTransfer?ID=" + sid, Map.of("DateTransfered", "2026-03-01", "WareHouseID", "", "Qty", "1", "Remarks", "x")).status());
        // Source falls 10 − 4 = 6 and the destination row rises from 0 to 4, keeping the total at
        // 10.
        assertEquals(6, units(sid));
        assertEquals(4, units(dest));
        String tid = q("SELECT `ID` FROM #`stocktransfer` WHERE `SSID`=?", sid);
        assertTrue(b.post("/StockTransferView", Map.of("_noUI", "1", "rpMode", "1")).body().contains("to back"));
        assertTrue(b.get("/StockTransferPrint?_noUI=1&ID=" + tid).body().contains("Lentils"));
        // Deleting the transfer moves the 4 units back, restoring 10 and 0.
        assertTrue(b.submit("/StockTransferDel?ID=" + tid, Map.of()).body.contains("Deleted"));
        assertEquals(10, units(sid));
        assertEquals(0, units(dest));
        String sid2 = stocked("Millet", "5");
        // ItemsData alternates stock ID and quantity per line: 3 of Lentils and all 5 of Millet
        // move from warehouse 1 to warehouse 2.
        assertEquals("1", b.submit("/StockTransferBulk", Map.of("DateTransfered", "2026-03-02", "WareHouseID", "1", "DestWareHouseID", "2",
                "Remarks", "move", "ItemsData", sid + "\n3\n" + sid2 + "\n5")).status());
        // Lentils 10 − 3 = 7 at the source and 0 + 3 = 3 at the destination, so the total stays
        // 10.
        assertEquals(7 + 3, units(sid) + units(dest));
        assertEquals(5, units(other(sid2)));
    }

    @Test
    void binsTakeStockOutAndGiveItBack() throws Exception {
        String sid = stocked("Corn", "10");
        // Putting 3 into a bin takes them out of stock: 10 − 3 = 7.
        assertEquals("1", b.submit("/StockBinReg?ID=" + sid, Map.of("Qty", "3", "Remarks", "Shelf A")).status());
        assertEquals(7, units(sid));
        String bin = q("SELECT `ID` FROM #`stocks_bin` WHERE `StockID`=?", sid);
        assertTrue(b.post("/StocksBinView", Map.of("_noUI", "1", "rpMode", "1")).body().contains("Shelf A"));
        // Lowering the bin quantity to 2 returns the difference of 1, giving 8.
        assertEquals("1", b.submit("/StockBinEdit?ID=" + bin, Map.of("Qty", "2", "Remarks", "Shelf B")).status());
        assertEquals(8, units(sid));
        // Deleting the bin returns its remaining 2, back to 10.
        assertTrue(b.submit("/StockBinDel?ID=" + bin, Map.of()).body.contains("Deleted"));
        assertEquals(10, units(sid));
    }

    @Test
    void stockCardRunsTheBalanceAndTheGeneralCardSumsInsAndOuts() throws Exception {
        String sid = stocked("Rye", "12");
        // The deduction of 2 and the transfer of 4 are the day's outs; their replies are not
        // checked here, only their effect on the card.
        b.submit("/StockAdj?ID=" + sid, Map.of("Qty", "2", "Type", "1", "Remarks", "spilt"));
        b.submit("/StockTransfer?ID=" + sid, Map.of("DateTransfered", "2026-03-01", "WareHouseID", "2", "Qty", "4", "Remarks", "r"));
        String today = java.time.LocalDate.now().toString();
        Map<String, String> range = new HashMap<>(Map.of("rpMode", "1", "startDate", today, "stopDate", today));
        // Tags are replaced by spaces so the totals can be matched in the page text.
        String card = b.submit("/StockCard?ID=" + sid, range).body.replaceAll("<[^>]*>", " ");
        // 12 received in, 2 + 4 = 6 out, leaving 12 − 6 = 6.
        assertTrue(card.matches("(?s).*Total In\\(s\\):\\s*12 .*Total Out\\(s\\):\\s*6 .*Balance Carried Down:\\s*6 .*"), card);
        range.put("SID", sid);
        range.put("rpMode", "2");
        // rpMode 2 returns XML, whose attributes carry the same totals for the product picked by
        // SID.
        String general = b.submit("/StockCardGeneral", range).body;
        assertTrue(general.contains("TotalIns=\"12\"") && general.contains("TotalOuts=\"6\"") && general.contains("ClosingBalance=\"6\""), general);
    }

    @Test
    void aStockCardAskedWithAQuoteInTheStockIdStillBringsTheBalanceForward() throws Exception {
        String sid = stocked("Spelt", "7");
        // The intake's batch is dated five days back, so today's range has no movement and the 7
        // units must come in as the balance brought forward.
        AppTestSupport.sql("UPDATE " + db + "`stockintakes_b` b JOIN " + db + "`stockintakes` i ON i.`BatchID`=b.`ID_` SET b.`DateRegistered`=UTC_TIMESTAMP() - INTERVAL 5 DAY WHERE i.`StockID`=?", sid);
        String today = java.time.LocalDate.now().toString();
        // The StockID parameter carries the stock ID with a quote appended, while ID holds the
        // plain ID.
        String card = b.submit("/StockCard?ID=" + sid, Map.of("rpMode", "1", "startDate", today, "stopDate", today, "StockID", sid + "'")).body;
        assertTrue(AppTestSupport.text(card).contains("Balance Carried Down: 7"), card);
    }

    @Test
    void reorderLevelExpiryAndTheLevelLists() throws Exception {
        String sid = stocked("Oats", "9");
        // The field name ReOderLevel is used as the page and table spell it.
        assertEquals("1", b.submit("/StockReorderLevelEdit?ID=" + sid, Map.of("ReOderLevel", "8", "UpdateProduct", "1")).status());
        assertEquals("1", b.submit("/StockExpiryDateEdit?ID=" + sid, Map.of("ExpireDate_", "2030-06-30")).status());
        assertEquals("8|2030-06-30", q("SELECT CONCAT(`ReOderLevel`,'|',`ExpireDate_`) FROM #`stocks` WHERE `ID`=?", sid));
        assertTrue(b.post("/StocksView", Map.of("_noUI", "1", "rpMode", "1", "Name", "Oats")).body().contains("Oats"));
        // The sheet lists stock per warehouse, so the product and the second warehouse's name must
        // both appear.
        String sheet = b.post("/StocksViewSheet", Map.of("_noUI", "1", "rpMode", "1")).body();
        assertTrue(sheet.contains("Oats") && sheet.contains("Back Store"), sheet);
    }

    @Test
    void aBinTransferIsJournaledUnderTheBinRecordAndItsDeletionReversesIt() throws Exception {
        String sid = stocked("Barley", "10");
        // Accrual accounting is switched on through SQL before the new login below, and switched
        // off again in finally so other tests run without journals.
        AppTestSupport.sql("UPDATE " + db + "`companypref` SET `AccrualAccounting`=1");
        try {
            AppTestSupport.Browser acc = app.browser();
            assertEquals("1", acc.login(1, "Secret-1a").status());
            // Maps journal type 24 to the given debit and credit accounts, so the bin move below
            // gets a journal row.
            assertEquals("1", acc.submit("/Account_Mapping", Map.of(), List.of(Map.entry("JournalType[]", "24"), Map.entry("Debit[]", "20"), Map.entry("Credit[]", "3"))).status());
            assertEquals("1", acc.submit("/StockBinReg?ID=" + sid, Map.of("Qty", "3", "Remarks", "Cracked")).status());
            String bin = q("SELECT `ID` FROM #`stocks_bin` WHERE `StockID`=?", sid);
            // 3 units at the cost price of 2 set in stocked() give a journal amount of 6, keyed by
            // the bin record's ID.
            assertEquals("6", q("SELECT ROUND(`TransactionAmount`) FROM #`account_journal` WHERE `JournalType`=24 AND `SourceID`=?", bin));
            assertTrue(acc.submit("/StockBinDel?ID=" + bin, Map.of()).body.contains("Deleted"));
            // Deleting the bin must remove its journal row, leaving no type 24 entries.
            assertEquals("0", q("SELECT COUNT(*) FROM #`account_journal` WHERE `JournalType`=24"));
        } finally {
            AppTestSupport.sql("UPDATE " + db + "`companypref` SET `AccrualAccounting`=0");
        }
    }

    /** The first Result row of a page's XML reply (rpMode 2), read as an XML parser reads it. */
    static org.w3c.dom.Element result(String body) throws Exception {
        // Parsing with a standard XML parser means the body must be well-formed XML; the first
        // Result element is returned, or null if there is none.
        return (org.w3c.dom.Element) javax.xml.parsers.DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new org.xml.sax.InputSource(new java.io.StringReader(body))).getElementsByTagName("Result").item(0);
    }

    @Test
    void aProductNamedWithMarkupIsListedAsText() throws Exception {
        String sid = stocked("Ann", "5");
        AppTestSupport.sql("UPDATE " + db + "`products` p JOIN " + db + "`stocks` s ON s.`PID`=p.`ID` SET p.`Name`='<b>Ann</b>' WHERE s.`ID`=?", sid);
        String today = java.time.LocalDate.now().toString();
        // assertAll runs all four checks and reports every failure; each must show the name as
        // text, with the tags gone from the HTML and, in the XML, the angle brackets turned to
        // spaces so the attribute trims to "b Ann /b".
        assertAll(
                () -> {
                    String h = b.post("/StocksView", Map.of("_noUI", "1", "rpMode", "1", "SID", sid)).body();
                    assertTrue(!h.contains("<b>") && AppTestSupport.text(h).contains("Ann"), h);
                },
                () -> assertEquals("b Ann /b", result(b.post("/StocksView", Map.of("_noUI", "1", "rpMode", "2", "SID", sid)).body()).getAttribute("Product").trim()),
                () -> {
                    String h = b.submit("/StockCardGeneral", Map.of("rpMode", "1", "startDate", today, "stopDate", today, "SID", sid)).body;
                    assertTrue(!h.contains("<b>") && AppTestSupport.text(h).contains("Ann"), h);
                },
                () -> assertEquals("b Ann /b", result(b.submit("/StockCardGeneral", Map.of("rpMode", "2", "startDate", today, "stopDate", today, "SID", sid)).body)
                        .getAttribute("Product").trim()));
    }
}
