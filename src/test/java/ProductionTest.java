/*
 * Drives the raw-material and production pages of one tenant over HTTP and checks their effects by
 * reading the database. Each test creates its own materials, brings them in with an intake, then
 * moves stock by usage, transfer, return or bin and reads units and supplier balances back with
 * SQL. The admin browser b does the work. clerk, a user whose access lacks code 243, is used to
 * check that XML lists leave cost prices out. The static helpers hold the tenant prefix and the
 * newline-joined line formats that the pages' scripts send.
 */
import static org.junit.jupiter.api.Assertions.assertAll;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.jsoup.Jsoup;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Raw materials, their intakes, usage, transfers, returns and bins; production requirements and intake. */
class ProductionTest {

    /**
     * Organisation number under which the tenant is registered.
     */
    static final int ORG = 9811;
    static AppTestSupport app;
    static AppTestSupport.Browser b;
    static AppTestSupport.Browser clerk;
    /**
     * Backquoted tenant schema with a trailing dot, put in front of table names by q.
     */
    static String db;
    /**
     * Taken once when the class loads; every dated form and report range uses it, so all records
     * fall inside today's range.
     */
    static final String TODAY = java.time.LocalDate.now().toString();

    @BeforeAll
    static void start() throws Exception {
        app = new AppTestSupport("t_p11").createDatabases();
        app.addOrganisation(ORG, "Production Works", java.time.LocalDate.now().plusDays(30).toString(), null);
        app.addUser(1, "Secret-1a");
        db = "`" + app.tenant + "`.";
        // The company preference is written before start(true); the intake test edits a line on
        // the day it is made.
        AppTestSupport.sql("UPDATE " + db + "`companypref` SET `StockIntakeEditLimit`=30");
        app.start(true);
        b = app.browser();
        assertEquals("1", b.login(1, "Secret-1a").status());
        // A second warehouse; the transfer test uses it as WareHouseID 2, while intakes fill
        // warehouse 1.
        assertEquals("1", b.submit("/Whou_Create", Map.of("Name", "Back Store")).status());
        app.addUser(2, "Secret-2b");
        // user 2 may see the raw-material lists but not their cost prices (no 243)
        AppTestSupport.sql("UPDATE " + db + "`users` SET `Access`=REPLACE(`Access`,':243:',':') WHERE `UID`=2");
        // clerk logs in after the access change, so it works with the reduced rights.
        clerk = app.login(2, "Secret-2b");
    }

    @AfterAll
    static void stop() throws Exception {
        app.close();
    }

    /**
     * Replaces every # in the SQL, even one inside a literal, with the tenant prefix, then returns
     * the first value through AppTestSupport.value with the bound values.
     */
    static String q(String sql, Object... values) throws Exception {
        return AppTestSupport.value(sql.replace("#", db), values);
    }

    static String material(String name, String price) throws Exception {
        // Reorder level 5 and the kg measure are the same for every material; only the name and
        // price vary.
        assertEquals("1", b.submit("/RawM_Create", Map.of("Name", name, "Measure", "kg", "Price", price, "ReOderLevel", "5")).status());
        return q("SELECT `ID` FROM #`rawmaterials` WHERE `Name`=?", name);
    }

    /** Raw-material intake lines as the page's script sends them: material, qty, unit cost, amount. */
    static AppTestSupport.Reply intake(String ref, String total, String lines) throws Exception {
        // Lines are groups of four newline-joined values with no terminator; SupplierPurchase
        // carries the batch total that the supplier balance is raised by.
        return b.submit("/RawM_StockIntakeReg", Map.of("DatePurchased", TODAY, "BatchRefNo", ref, "SupplierPurchase", total, "ItemsData", lines));
    }

    /**
     * ID of the raw-material stock row of material rid in warehouse wid.
     */
    static String stock(String rid, int wid) throws Exception {
        return q("SELECT `ID` FROM #`stocks_rawm` WHERE `RID`=? AND `WID`=?", rid, wid);
    }

    /**
     * Returns a double, so the tests' int counts such as 100 are compared as 100.0.
     */
    static double units(String sid) throws Exception {
        return Double.parseDouble(q("SELECT `UnitsInStock` FROM #`stocks_rawm` WHERE `ID`=?", sid));
    }

    @Test
    void materialIsRegisteredEditedListedAndPicked() throws Exception {
        String id = material("Sugar cane", "1");
        // A blank name is refused with status "0".
        assertEquals("0", b.submit("/RawM_Create", Map.of("Name", "", "Price", "1")).status());
        assertEquals("1", b.submit("/RawM_Edit?ID=" + id, Map.of("Name", "Cane", "Price", "1.5", "Status", "1")).status());
        // Name and price are read back together, as Cane|1.5, to check that both edits were
        // stored.
        assertEquals("Cane|1.5", q("SELECT CONCAT(`Name`,'|',`Price`) FROM #`rawmaterials` WHERE `ID`=?", id));
        assertTrue(b.post("/RawM_View", Map.of("_noUI", "1", "rpMode", "1")).body().contains("Cane"));
        assertTrue(b.post("/RawM_PopJS.jsp", Map.of("_noUI", "1", "rpMode", "1")).body().contains("Cane"));
    }

    @Test
    void intakeRaisesStockAndSupplierBalanceAndIsEditedListedPrintedAndCancelled() throws Exception {
        String flour = material("Flour", "2");
        String salt = material("Salt", "1");
        double before = Double.parseDouble(q("SELECT `SCurrentBal` FROM #`suppliers` WHERE `ID`=1"));
        // 100 × 2 + 50 × 1 = 250, the sent total; the reply carrying a TransactionID marks it as
        // accepted.
        assertTrue(intake("RM-1", "250", flour + "\n100\n2\n200\n" + salt + "\n50\n1\n50").body.contains("TransactionID"));
        assertEquals(100, units(stock(flour, 1)));
        // The supplier balance rises by exactly the intake total.
        assertEquals(before + 250, Double.parseDouble(q("SELECT `SCurrentBal` FROM #`suppliers` WHERE `ID`=1")));
        // A line with zero quantity is refused.
        assertEquals("0", intake("RM-2", "1", flour + "\n0\n2\n0").status());
        String line = q("SELECT `ID` FROM #`stockintakes_rawm` WHERE `RawMaterialID`=?", flour);
        // Editing the line's quantity to 110 moves the stock row to 110 too.
        assertEquals("1", b.submit("/RawM_StockIntakeEdit?ID=" + line, Map.of("Qty", "110", "UnitCostPrice", "2.2")).status());
        assertEquals(110, units(stock(flour, 1)));
        assertTrue(b.post("/RawM_StockIntakeView", Map.of("_noUI", "1", "rpMode", "1")).body().contains("RM-1"));
        assertTrue(b.post("/RawM_StockIntakeView", Map.of("_noUI", "1", "rpMode", "2")).body().contains("UnitCostPrice=\"2.2"));
        // The same XML list for clerk still names the batch but has no UnitCostPrice attribute.
        String xml = clerk.post("/RawM_StockIntakeView", Map.of("_noUI", "1", "rpMode", "2")).body();
        assertTrue(xml.contains("RM-1") && !xml.contains("UnitCostPrice="), xml);
        // postPairs is used because F[] and FF[] repeat, which a Map cannot hold.
        String query = b.postPairs("/RawM_StockIntakeView_Query?_noUI=1", "rpMode", "4", "action", "1", "scriptname", "q", "Type", "0",
                "qid0", "0", "F[]", "0", "FF[]", "0", "F[]", "1", "FF[]", "0").body();
        assertTrue(query.contains("RM-1"), query);
        // After the edit the batch is 110 × 2.2 = 242 plus 50 of salt, 292, printed with the HTML
        // dollar entity.
        assertTrue(b.get("/RawM_StockIntakePrinter?_noUI=1&ID=RM-1").body().contains("&#36;292"));
        String curve = b.submit("/RawM_StockIntakeCurve", Map.of("RawMaterialID", salt, "startDate", TODAY, "stopDate", TODAY)).body;
        assertTrue(curve.contains("<td>50</td>"), curve);
        String saltLine = q("SELECT `ID` FROM #`stockintakes_rawm` WHERE `RawMaterialID`=?", salt);
        // A GET shows the delete confirmation naming the material; the following submit performs
        // the deletion.
        assertTrue(b.get("/RawM_StockIntakeDel?_noUI=1&ID=" + saltLine).body().contains("Salt"));
        assertTrue(b.submit("/RawM_StockIntakeDel?ID=" + saltLine, Map.of()).body.contains("Deleted"));
        // Deleting salt's only intake line takes its 50 units back out of stock.
        assertEquals(0, units(stock(salt, 1)));
    }

    @Test
    void usageConsumesRawMaterialAndItsEditAndDeletionMoveItBack() throws Exception {
        String malt = material("Malt", "3");
        String hops = material("Hops", "4");
        // 100 × 3 + 30 × 4 = 420 for the batch.
        intake("RM-3", "420", malt + "\n100\n3\n300\n" + hops + "\n30\n4\n120");
        String sMalt = stock(malt, 1);
        String sHops = stock(hops, 1);
        // Usage lines are stock row ID, quantity and a note; the DateTime uses the HTML
        // datetime-local form.
        AppTestSupport.Reply r = b.submit("/RawM_StockUsageReg", Map.of("DateTime", TODAY + "T10:00", "BatchRefNo", "USE-1",
                "ItemsData", sMalt + "\n10\nmash\n" + sHops + "\n2\nboil"));
        assertEquals("1", r.status(), r.toString());
        assertEquals(90, units(sMalt));
        assertEquals(28, units(sHops));
        // Malt's intake line is refused deletion once part of its stock has been used.
        assertTrue(b.submit("/RawM_StockIntakeDel?ID=" + q("SELECT `ID` FROM #`stockintakes_rawm` WHERE `RawMaterialID`=?", malt), Map.of())
                .body.contains("can not be deleted"));
        String used = q("SELECT `ID` FROM #`rawmaterialsused` WHERE `StockID`=?", sMalt);
        assertTrue(b.post("/RawM_StockUsageView", Map.of("_noUI", "1", "rpMode", "1")).body().contains("USE-1"));
        assertTrue(b.post("/RawM_StockUsageView", Map.of("_noUI", "1", "rpMode", "2")).body().contains("UnitCostPrice=\"3"));
        String xml = clerk.post("/RawM_StockUsageView", Map.of("_noUI", "1", "rpMode", "2")).body();
        assertTrue(xml.contains("USE-1") && !xml.contains("UnitCostPrice="), xml);
        assertTrue(b.get("/RawM_StockUsagePrinter?_noUI=1&ID=USE-1").body().contains("mash"));
        String query = b.postPairs("/RawM_StockUsageView_Query?_noUI=1", "rpMode", "4", "action", "1", "scriptname", "q", "Type", "0",
                "qid0", "0", "F[]", "0", "FF[]", "0", "F[]", "1", "FF[]", "0").body();
        assertTrue(query.contains("USE-1"), query);
        // Raising the usage from 10 to 12 takes 2 more units, 90 to 88.
        assertEquals("1", b.submit("/RawM_StockUsageEdit?ID=" + used, Map.of("Qty", "12")).status());
        assertEquals(88, units(sMalt));
        // A HashMap copy is needed for the empty Grouping value passed with the range.
        Map<String, String> range = new HashMap<>(Map.of("RawMaterialID", malt, "startDate", TODAY, "stopDate", TODAY, "Grouping", ""));
        String curve = b.submit("/RawM_DemandCurve", range).body;
        assertTrue(curve.contains("<td>12.0</td>"), curve);
        assertTrue(b.submit("/RawM_DemandCompare", Map.of("RawMaterialID", malt, "startDate", TODAY, "stopDate", TODAY)).body.contains(">12.0<"));
        // Deleting the usage returns all 12 units, back to the full 100.
        assertTrue(b.submit("/RawM_StockUsageDel?ID=" + used, Map.of()).body.contains("Deleted"));
        assertEquals(100, units(sMalt));
    }

    @Test
    void usageEditedDownGivesTheFreedUnitsBack() throws Exception {
        String oats = material("Oats", "2");
        intake("RM-O", "100", oats + "\n50\n2\n100");
        String sOats = stock(oats, 1);
        assertEquals("1", b.submit("/RawM_StockUsageReg", Map.of("DateTime", TODAY + "T08:00", "BatchRefNo", "USE-O", "ItemsData", sOats + "\n10\nporridge")).status());
        String used = q("SELECT `ID` FROM #`rawmaterialsused` WHERE `StockID`=?", sOats);
        // 50 less 10 used leaves 40; lowering the usage to 6 returns 4, giving 44.
        assertEquals("1", b.submit("/RawM_StockUsageEdit?ID=" + used, Map.of("Qty", "6")).status());
        assertEquals(44, units(sOats));
    }

    @Test
    void demandReportsAddDecimalQuantities() throws Exception {
        String yeast = material("Yeast", "6.5");
        // One line of 10 units at 6.5 makes a batch of 65.
        intake("RM-Y", "65", yeast + "\n10\n6.5\n65");
        String sYeast = stock(yeast, 1);
        // Two usage lines on the same stock row, 1.5 and 0.4.
        assertEquals("1", b.submit("/RawM_StockUsageReg", Map.of("DateTime", TODAY + "T09:00", "BatchRefNo", "USE-Y",
                "ItemsData", sYeast + "\n1.5\ndough\n" + sYeast + "\n0.4\nstarter")).status());
        Map<String, String> range = Map.of("RawMaterialID", yeast, "startDate", TODAY, "stopDate", TODAY, "Grouping", "2");
        String curve = b.submit("/RawM_DemandCurve", range).body;
        // Both reports must sum the decimals to 1.9 with Grouping 2, not round them to whole
        // units.
        assertTrue(curve.contains("<td>1.9</td>"), curve);
        String compare = b.submit("/RawM_DemandCompare", range).body;
        assertTrue(compare.contains(">1.9<"), compare);
    }

    @Test
    void productionRequirementIsCalculatedAndProductionAddsProductsWithItsStaff() throws Exception {
        String wheat = material("Wheat", "2");
        String yeast = material("Yeast", "5");
        AppTestSupport.Reply p = b.submit("/Prod_Create", Map.of("Name", "Bread", "CPrice", "1", "Price", "3", "CreateStockRecord", "1"));
        // The new product's ID is read from the val attribute of the ProductID element in the
        // reply.
        String bread = p.reply.selectFirst("ProductID").attr("val");
        // 10 loaves need 5 of wheat and 0.2 of yeast.
        assertEquals("1", b.submit("/ProdReq_Create", Map.of("ProductID", bread, "BaseQty", "10", "ItemsData", wheat + "\n5\n" + yeast + "\n0.2")).status());
        // An empty BaseQty is refused.
        assertEquals("0", b.submit("/ProdReq_Create", Map.of("ProductID", bread, "BaseQty", "", "ItemsData", wheat + "\n5")).status());
        assertTrue(b.post("/ProdReq_View", Map.of("_noUI", "1", "rpMode", "1")).body().contains("Bread"));
        // Tags are replaced by spaces so the regex can match across table cells.
        String need = b.submit("/ProdReq_Use", Map.of("ProductID", bread, "Qty", "20")).body.replaceAll("<[^>]*>", " ");
        // For 20 loaves the need doubles: 10 kg of wheat at 2 is $20 and 0.4 kg of yeast at 5 is
        // $2.
        assertTrue(need.matches("(?s).*Wheat\\s+10\\s+kg\\s+\\&#36;20 .*Yeast\\s+0\\.4\\s+kg\\s+\\&#36;2 .*"), need);
        // A production intake line ends with '_' and adds 20 loaves to the product's stock in
        // warehouse 1.
        AppTestSupport.Reply made = b.submit("/StockIntakeReg_Prod", Map.of("DatePurchased", TODAY, "BatchRefNo", "PROD-1",
                "ItemsData", bread + "\n20\n1.2\n3\n_"));
        assertEquals("1", made.status(), made.toString());
        assertEquals("20", q("SELECT `UnitsInStock` FROM #`stocks` WHERE `PID`=? AND `WID`=1", bread));
        // The join finds the intake line of the PROD-1 batch flagged as production, which
        // participants are attached to.
        String siid = q("SELECT i.`ID` FROM #`stockintakes` i JOIN #`stockintakes_b` h ON i.`BatchID`=h.`ID_` WHERE h.`isProduction`=1 AND h.`BatchRefNo`='PROD-1'");
        assertEquals("1", b.submit("/ProdParticipants_Reg?SIIDS=" + siid, Map.of("StaffIDS", "1")).status());
        // Registering with no staff is refused.
        assertEquals("0", b.submit("/ProdParticipants_Reg?SIIDS=" + siid, Map.of("StaffIDS", "")).status());
        assertTrue(b.post("/ProdParticipants_View", Map.of("_noUI", "1", "rpMode", "1")).body().contains("Bread"));
        String part = q("SELECT `ID` FROM #`prodparticipans` WHERE `StockIntakeID`=?", siid);
        assertTrue(b.submit("/ProdParticipants_Del?ID=" + part, Map.of()).body.contains("Deleted"));
        // After the delete, the participant table is expected to be empty.
        assertEquals("0", q("SELECT COUNT(*) FROM #`prodparticipans`"));
    }

    @Test
    void participantsAreFoundByAProductNameWithAnApostrophe() throws Exception {
        String loaf = b.submit("/Prod_Create", Map.of("Name", "Baker's Loaf", "CPrice", "1", "Price", "3", "CreateStockRecord", "1"))
                .reply.selectFirst("ProductID").attr("val");
        assertEquals("1", b.submit("/StockIntakeReg_Prod", Map.of("DatePurchased", TODAY, "BatchRefNo", "PROD-A", "ItemsData", loaf + "\n4\n1\n3\n_")).status());
        String siid = q("SELECT `ID` FROM #`stockintakes` WHERE `ProductID`=?", loaf);
        assertEquals("1", b.submit("/ProdParticipants_Reg?SIIDS=" + siid, Map.of("StaffIDS", "1")).status());
        // The product filter carries an apostrophe, and the list must still find the loaf.
        String list = b.post("/ProdParticipants_View", Map.of("_noUI", "1", "rpMode", "1", "Product", "Baker's", "StaffIDs", "1")).body();
        assertTrue(list.contains("Loaf"), list);
    }

    @Test
    void transfersReturnsBinsAndTheStockCardMoveRawStock() throws Exception {
        String rice = material("Paddy", "2");
        intake("RM-5", "200", rice + "\n100\n2\n200");
        String s1 = stock(rice, 1);
        // Moving 30 of 100 leaves 70 in warehouse 1 and creates a 30-unit row in warehouse 2.
        assertEquals("1", b.submit("/RawM_StockTransfer?ID=" + s1, Map.of("DateTransfered", TODAY, "WareHouseID", "2", "Qty", "30")).status());
        assertEquals(70, units(s1));
        assertEquals(30, units(stock(rice, 2)));
        assertTrue(b.post("/RawM_StockTransferView", Map.of("_noUI", "1", "rpMode", "1")).body().contains("Paddy"));
        assertTrue(b.post("/MaterialStockItemsPopJS.jsp", Map.of("_noUI", "1", "rpMode", "1")).body().contains("Paddy"));
        // The bulk transfer sends 10 from warehouse 2 back to 1, giving 80 and 20.
        assertEquals("1", b.submit("/RawM_StockTransferBulk", Map.of("DateTransfered", TODAY, "WareHouseID", "2", "DestWareHouseID", "1",
                "ItemsData", stock(rice, 2) + "\n10")).status());
        assertEquals(80, units(s1));
        assertEquals(20, units(stock(rice, 2)));
        double bal = Double.parseDouble(q("SELECT `SCurrentBal` FROM #`suppliers` WHERE `ID`=1"));
        // Returning 5 units at the unit cost of 2 takes 75 left and lowers the supplier balance by
        // 10.
        assertTrue(b.submit("/RawM_StockIntakeReturnOutward?ID=" + s1, Map.of("NewQty", "5", "Notes", "spoilt")).body.contains("Registered"));
        assertEquals(75, units(s1));
        assertEquals(bal - 10, Double.parseDouble(q("SELECT `SCurrentBal` FROM #`suppliers` WHERE `ID`=1")));
        assertTrue(b.post("/RawM_StockIntakeReturnOutwardView", Map.of("_noUI", "1", "rpMode", "1")).body().contains("spoilt"));
        String ret = q("SELECT `ID` FROM #`stocks_rawm_returned` WHERE `StockID`=?", s1);
        // Deleting the return reverts it, putting the 5 units back to 80.
        assertTrue(b.submit("/RawM_StockIntakeReturnOutwardDel?ID=" + ret, Map.of()).body.contains("Reverted"));
        assertEquals(80, units(s1));
        // Binning 4 leaves 76; editing the bin to 3 gives 1 back (77), and deleting it restores
        // 80.
        assertEquals("1", b.submit("/RawM_StockBinReg?ID=" + s1, Map.of("Qty", "4", "Remarks", "Bin 1")).status());
        String bin = q("SELECT `ID` FROM #`stocks_rawm_bin` WHERE `StockID`=?", s1);
        assertTrue(b.post("/RawM_StocksBinView", Map.of("_noUI", "1", "rpMode", "1")).body().contains("Bin 1"));
        assertEquals("1", b.submit("/RawM_StockBinEdit?ID=" + bin, Map.of("Qty", "3", "Remarks", "Bin 2")).status());
        assertEquals(77, units(s1));
        assertTrue(b.submit("/RawM_StockBinDel?ID=" + bin, Map.of()).body.contains("Deleted"));
        assertEquals(80, units(s1));
        assertEquals("1", b.submit("/RawM_StockPriceEdit3?ID=" + s1, Map.of("NewPrice", "2.5")).status());
        // The new cost price is stored on the stock row itself.
        assertEquals("2.5", q("SELECT `UnitCostPrice` FROM #`stocks_rawm` WHERE `ID`=?", s1));
        String card = b.submit("/RawM_StockCard?ID=" + s1, Map.of("startDate", TODAY, "stopDate", TODAY)).body.replaceAll("<[^>]*>", " ");
        // The stock card's closing balance for today is the 80 units left after all the moves.
        assertTrue(card.matches("(?s).*Balance Carried Down:\\s*80 .*"), card);
        // %22 is a URL-encoded double quote; the form must keep it as part of the field's text.
        assertEquals(s1 + "\"", Jsoup.parse(b.get("/RawM_StockCard?_noUI=1&ID=" + s1 + "%22").body()).selectFirst("input[name=StockID]").val());
        // In the XML reply the StockID comes back with its angle brackets gone, so the text reads
        // b, the ID, /b.
        assertEquals("b " + s1 + " /b", xml(b.post("/RawM_StockCard", Map.of("_noUI", "1", "rpMode", "2", "StockID", "<b>" + s1 + "</b>")).body())
                .getElementsByTagName("StockID").item(0).getTextContent().trim());
        assertTrue(b.post("/RawM_StocksView", Map.of("_noUI", "1", "rpMode", "1")).body().contains("Paddy"));
    }

    /** A page's XML reply (rpMode 2), read as an XML parser reads it. */
    static org.w3c.dom.Document xml(String body) throws Exception {
        // Uses the default DocumentBuilderFactory, so a reply that is not well-formed XML makes
        // the call throw and the test fail.
        return javax.xml.parsers.DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new org.xml.sax.InputSource(new java.io.StringReader(body)));
    }

    @Test
    void aMaterialNamedWithMarkupIsListedAsText() throws Exception {
        String rid = material("Ann", "1");
        intake("RM-A", "10", rid + "\n5\n2\n10");
        String s = stock(rid, 1);
        // The name is set straight in the table, since the create form is not what is being
        // tested.
        AppTestSupport.sql("UPDATE " + db + "`rawmaterials` SET `Name`='<b>Ann</b>' WHERE `ID`=?", rid);
        // assertAll runs all four checks and reports every failure, not only the first.
        assertAll(
                () -> {
                    String h = b.post("/MaterialStockItemsPopJS.jsp", Map.of("_noUI", "1", "rpMode", "1", "ID", s)).body();
                    assertTrue(!h.contains("<b>") && AppTestSupport.text(h).contains("Ann"), h);
                },
                () -> {
                    String h = b.post("/RawM_PopJS.jsp", Map.of("_noUI", "1", "rpMode", "1", "ID", rid)).body();
                    assertTrue(!h.contains("<b>") && AppTestSupport.text(h).contains("Ann"), h);
                },
                () -> assertEquals("b Ann /b", ((org.w3c.dom.Element) xml(b.post("/RawM_PopJS.jsp", Map.of("_noUI", "1", "rpMode", "2", "ID", rid)).body())
                        .getElementsByTagName("Result").item(0)).getAttribute("Name").trim()),
                () -> {
                    String h = b.get("/RawM_StockCard?_noUI=1&ID=" + s).body();
                    assertTrue(!h.contains("<b>") && AppTestSupport.text(h).contains("Ann"), h);
                });
    }
}
