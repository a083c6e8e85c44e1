/*
 * Drives the stock intake and return pages of one tenant through a logged-in test browser, then
 * checks the results directly in the tenant's tables. start builds the databases, an organisation,
 * user 1, an intake edit limit and customer 1, then starts the app and logs in. Every test reuses
 * that one browser session. Each test makes its own products through product so their stock rows
 * stay apart, and reads values back through q, where "#" stands for the tenant schema prefix held
 * in db.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Stock intakes from suppliers, their edit, cancel, list, print and curve; returns inward and outward. */
class IntakeTest {

    static final int ORG = 9809;
    static AppTestSupport app;
    static AppTestSupport.Browser b;
    static String db;

    @BeforeAll
    static void start() throws Exception {
        app = new AppTestSupport("t_p09").createDatabases();
        app.addOrganisation(ORG, "Intake Shop", java.time.LocalDate.now().plusDays(30).toString(), null);
        app.addUser(1, "Secret-1a");
        // Backquoted schema name with a trailing dot, put before table names in raw SQL and
        // substituted for "#" by q.
        db = "`" + app.tenant + "`.";
        AppTestSupport.sql("UPDATE " + db + "`companypref` SET `StockIntakeEditLimit`=30");
        // Customer 1 is the one the return-inward test credits, and whose name its cancel page
        // must show.
        AppTestSupport.sql("INSERT INTO " + db + "`customers` (`ID`,`CompanyName`) VALUES (1,'Ada Buyer')");
        app.start(true);
        b = app.browser();
        // Status "1" means the login was accepted, and every later request runs in this session.
        assertEquals("1", b.login(1, "Secret-1a").status());
    }

    @AfterAll
    static void stop() throws Exception {
        app.close();
    }

    /**
     * Runs one query and returns a single value as text after replacing "#" with the schema
     * prefix, so "#`stocks`" reads the tenant's stocks table.
     */
    static String q(String sql, Object... values) throws Exception {
        return AppTestSupport.value(sql.replace("#", db), values);
    }

    static String product(String name) throws Exception {
        // The new ID comes back in the reply's ProductID element. A refused create fails here with
        // the whole reply shown.
        AppTestSupport.Reply r = b.submit("/Prod_Create", Map.of("Name", name, "CPrice", "1", "Price", "2", "CreateStockRecord", "1"));
        assertEquals("1", r.status(), r.toString());
        return r.reply.selectFirst("ProductID").attr("val");
    }

    /** Lines of the intake cart as the page's script sends them: product, qty, cost, selling price, note. */
    static AppTestSupport.Reply intake(String ref, String total, String... lines) throws Exception {
        // ItemsData joins the arguments with newlines, five per item. So intake("X", "270", a,
        // "10", "9", "18", "A") sends one item of 10 units at cost 9 and selling price 18.
        // SupplierPurchase is the amount the test expects to be added to supplier 1's balance.
        return b.submit("/StockIntakeReg", Map.of("DatePurchased", "2026-03-10", "BatchRefNo", ref, "SupplierPurchase", total,
                "ItemsData", String.join("\n", lines)));
    }

    static String stock(String pid) throws Exception {
        // Reads units, unit cost and selling price of the product in warehouse 1 as one
        // "units|cost|price" string, such as "10|9|18".
        return q("SELECT CONCAT(`UnitsInStock`,'|',`UnitCostPrice`,'|',`SellingPrice`) FROM #`stocks` WHERE `PID`=? AND `WID`=1", pid);
    }

    @Test
    void intakeRaisesStockCostAndSupplierBalanceAndIsListedPrintedAndCharted() throws Exception {
        String sugar = product("Sugar");
        String rice = product("Rice");
        // The balance is read first because supplier 1 may already carry amounts from other tests.
        double before = Double.parseDouble(q("SELECT `SCurrentBal` FROM #`suppliers` WHERE `ID`=1"));
        // Two items: 10 sugar at 9 is 90, and 6 rice at 30 is 180, which sums to the 270 declared.
        AppTestSupport.Reply r = intake("INV-1", "270", sugar, "10", "9", "18", "A", rice, "6", "30", "33", "B");
        assertTrue(r.body.contains("BatchRefNo=\"INV-1\""), r.toString());
        assertEquals("10|9|18", stock(sugar));
        assertEquals("6|30|33", stock(rice));
        // The whole declared total of 270 is added to supplier 1.
        assertEquals(before + 270, Double.parseDouble(q("SELECT `SCurrentBal` FROM #`suppliers` WHERE `ID`=1")));
        // One batch header with two item rows, joined on BatchID.
        assertEquals("2", q("SELECT COUNT(*) FROM #`stockintakes` i JOIN #`stockintakes_b` h ON i.`BatchID`=h.`ID_` WHERE h.`BatchRefNo`='INV-1'"));
        // A reference number that has already been used is refused.
        assertTrue(intake("INV-1", "1", sugar, "1", "1", "2", "_").error().contains("used before"));
        // LastUpdate is a timestamp in seconds, set one minute in the past.
        Map<String, String> late = new HashMap<>(Map.of("DatePurchased", "2026-03-10", "BatchRefNo", "LATE-1", "SupplierPurchase", "2",
                "ItemsData", sugar + "\n1\n2\n3\n_", "LastUpdate", (System.currentTimeMillis() / 1000 - 60) + ""));
        assertTrue(b.submit("/StockIntakeReg", late).body.contains("<USU I=\"1\""), "the reply names the supplier whose balance changed");
        // A product ID of 0 is refused with its own message.
        assertTrue(intake("INV-2", "1", "0", "1", "1", "2", "_").error().contains("Product ID not given"));
        String list = b.post("/StockIntakeView", Map.of("_noUI", "1", "rpMode", "1")).body();
        assertTrue(list.contains("INV-1") && list.contains("StockIntakeEdit.jsp"), list);
        // postPairs takes repeated keys, which a Map cannot hold: two F[]/FF[] pairs, for field 0
        // and field 1.
        String query = b.postPairs("/StockIntakeView_Query?_noUI=1", "rpMode", "4", "action", "1", "scriptname", "q", "Type", "0",
                "qid0", "0", "F[]", "0", "FF[]", "0", "F[]", "1", "FF[]", "0").body();
        assertTrue(query.contains("INV-1"), query);
        // The print page is looked up by the batch reference number, not by the row ID.
        String print = b.get("/StockIntakePrinter?_noUI=1&ID=INV-1").body();
        assertTrue(print.contains("Sugar") && print.contains("&#36;270"), print);
        // Rice's intake of 6 falls inside the month's range and shows as a cell of 6.
        Map<String, String> curve = new HashMap<>(Map.of("rpMode", "1", "ProductID", rice, "startDate", "2026-03-01", "stopDate", "2026-03-31"));
        assertTrue(b.submit("/StockIntakeCurve", curve).body.contains("<td>6</td>"));
    }

    @Test
    void editAndCancelOfAnIntakeMoveTheStockBack() throws Exception {
        String oil = product("Oil");
        intake("INV-3", "100", oil, "10", "10", "15", "_");
        // Oil is made in this test, so its single intake row can be found by product ID.
        String id = q("SELECT `ID` FROM #`stockintakes` WHERE `ProductID`=?", oil);
        // Editing the line to 12 units at cost 11 and price 16 replaces the stock figures, since
        // only this intake filled that stock.
        assertEquals("1", b.submit("/StockIntakeEdit?ID=" + id, Map.of("Qty", "12", "UnitCostPrice", "11", "SellingPrice", "16")).status());
        assertEquals("12|11|16", stock(oil));
        // An empty quantity is refused with status 0.
        assertEquals("0", b.submit("/StockIntakeEdit?ID=" + id, Map.of("Qty", "")).status());
        // A GET shows the confirmation page naming the product. The submit below does the
        // deletion.
        assertTrue(b.get("/StockIntakeDel?_noUI=1&ID=" + id).body().contains("Oil"));
        assertTrue(b.submit("/StockIntakeDel?ID=" + id, Map.of()).body.contains("Deleted"));
        // Cancelling takes the 12 units back out, leaving 0, and removes the batch header too.
        assertEquals("0", q("SELECT `UnitsInStock` FROM #`stocks` WHERE `PID`=? AND `WID`=1", oil));
        assertEquals("0", q("SELECT COUNT(*) FROM #`stockintakes_b` WHERE `BatchRefNo`='INV-3'"));
    }

    @Test
    void returnsInwardAndOutwardMoveStockAndBalancesAndAreCancelled() throws Exception {
        String salt = product("Salt");
        // Salt starts at 10 units in warehouse 1.
        intake("INV-4", "50", salt, "10", "5", "8", "_");
        // Two salt come back from customer 1 at the selling price of 8.
        AppTestSupport.Reply in = b.submit("/StockIntakeReturnInward", Map.of("DatePurchased", "2026-03-12", "CustomerID", "1",
                "BatchRefNo", "RET-1", "ItemsData", salt + "\n2\n5\n8\n_"));
        assertEquals("1", in.status(), in.toString());
        // 10 + 2 = 12 units, and the customer's balance becomes 2 x 8 = 16.
        assertEquals("12", q("SELECT `UnitsInStock` FROM #`stocks` WHERE `PID`=? AND `WID`=1", salt));
        assertEquals("16", q("SELECT `CurrentBal` FROM #`customers` WHERE `ID`=1"));
        // A return with no customer is refused.
        assertEquals("0", b.submit("/StockIntakeReturnInward", Map.of("DatePurchased", "2026-03-12", "CustomerID", "",
                "ItemsData", salt + "\n1\n5\n8\n_")).status());
        String rid = q("SELECT i.`ID` FROM #`stockintakes` i JOIN #`stockintakes_b` h ON i.`BatchID`=h.`ID_` WHERE h.`BatchRefNo`='RET-1'");
        assertTrue(b.post("/StockIntakeReturnInwardView", Map.of("_noUI", "1", "rpMode", "1")).body().contains("RET-1"));
        assertTrue(b.get("/StockIntakeReturnInwardPrinter?_noUI=1&ID=RET-1").body().contains("Salt"));
        // The cancel page shows the customer's name before the submit below reverses the return.
        assertTrue(b.get("/StockIntakeReturnInwardDel?_noUI=1&ID=" + rid).body().contains("Ada Buyer"));
        assertTrue(b.submit("/StockIntakeReturnInwardDel?ID=" + rid, Map.of()).body.contains("Deleted"));
        // Cancelling the return takes the 2 units off again.
        assertEquals("10", q("SELECT `UnitsInStock` FROM #`stocks` WHERE `PID`=? AND `WID`=1", salt));

        String sid = q("SELECT `ID` FROM #`stocks` WHERE `PID`=? AND `WID`=1", salt);
        String before = q("SELECT `SCurrentBal` FROM #`suppliers` WHERE `ID`=1");
        // Sends 3 units from this stock row back to the supplier. At cost 5 the supplier balance
        // falls by 15, and units go from 10 to 7.
        assertTrue(b.submit("/StockIntakeReturnOutward?ID=" + sid, Map.of("NewQty", "3", "Notes", "damaged")).body.contains("Registered"));
        assertEquals("7", q("SELECT `UnitsInStock` FROM #`stocks` WHERE `ID`=?", sid));
        assertEquals(Double.parseDouble(before) - 15, Double.parseDouble(q("SELECT `SCurrentBal` FROM #`suppliers` WHERE `ID`=1")));
        // 30 is more than the 7 left, so the return is refused.
        assertTrue(b.submit("/StockIntakeReturnOutward?ID=" + sid, Map.of("NewQty", "30")).body.contains("exceeds"));
        String list = b.post("/StockIntakeReturnOutwardView", Map.of("_noUI", "1", "rpMode", "1")).body();
        assertTrue(list.contains("damaged"), list);
        String ret = q("SELECT `ID` FROM #`stocks_returned` WHERE `StockID`=?", sid);
        // Reverting the outward return puts the 3 units back, giving 10.
        assertTrue(b.submit("/StockIntakeReturnOutwardDel?ID=" + ret, Map.of()).body.contains("Reverted"));
        assertEquals("10", q("SELECT `UnitsInStock` FROM #`stocks` WHERE `ID`=?", sid));
    }
}
