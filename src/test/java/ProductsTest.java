/*
 * Exercises a tenant's product pages through a logged-in browser. The tests cover products and
 * classes, stock prices changed singly, in bulk and by variation or wholesale rates, special
 * discounts, and demand charts. start turns on price variation, wholesale switching and special
 * and item discounts, starts the app and adds a second warehouse. As a result, each product made
 * with a stock record gets rows in warehouses 1 and 2. Tests share one session and tenant, each
 * makes its own products, and q reads the tenant tables.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Product master, classes, stock prices, special discounts and the demand charts. */
class ProductsTest {

    static final int ORG = 9808;
    static AppTestSupport app;
    static AppTestSupport.Browser b;
    static String db;

    @BeforeAll
    static void start() throws Exception {
        app = new AppTestSupport("t_p08").createDatabases();
        app.addOrganisation(ORG, "Product Shop", java.time.LocalDate.now().plusDays(30).toString(), null);
        app.addUser(1, "Secret-1a");
        db = "`" + app.tenant + "`.";
        // Written before app.start. The variation, wholesale and discount tests use these options.
        AppTestSupport.sql("UPDATE " + db + "`companypref` SET `AllowSellingPriceVariation`=1, `AllowWholeSalePriceSwitching`=1,"
                + " `SpecialDiscountAllowed`=1, `AllowItemDiscountsOnWrite`=1");
        app.start(true);
        b = app.browser();
        assertEquals("1", b.login(1, "Secret-1a").status());
        // After this warehouse is added, the tests look up stock rows for each product in
        // warehouses 1 and 2.
        assertEquals("1", b.submit("/Whou_Create", Map.of("Name", "Back Store")).status());
    }

    @AfterAll
    static void stop() throws Exception {
        app.close();
    }

    static String q(String sql, Object... values) throws Exception {
        return AppTestSupport.value(sql.replace("#", db), values);
    }

    /** Registers a product with a stock record in each warehouse; returns its ID. */
    static String product(String name, String cost, String price) throws Exception {
        // Returns the ID from the reply's ProductID element. A refusal fails the test with the
        // reply shown.
        AppTestSupport.Reply r = b.submit("/Prod_Create", Map.of("Name", name, "Measure", "pcs", "CPrice", cost, "Price", price,
                "ReOderLevel", "3", "CreateStockRecord", "1"));
        assertEquals("1", r.status(), r.toString());
        return r.reply.selectFirst("ProductID").attr("val");
    }

    static String stock(String pid, int wid) throws Exception {
        // Returns the stock row ID of a product in one warehouse.
        return q("SELECT `ID` FROM #`stocks` WHERE `PID`=? AND `WID`=?", pid, wid);
    }

    @Test
    void registerCreatesAStockRowPerWarehouseAndNeedsAName() throws Exception {
        String pid = product("Sugar", "10", "15");
        // Two stock rows, one per warehouse, and both carry the product's cost 10, price 15 and
        // supplier 1.
        assertEquals("2", q("SELECT COUNT(*) FROM #`stocks` WHERE `PID`=? AND `SellingPrice`=15 AND `UnitCostPrice`=10 AND `SupplierID`=1", pid));
        // The product also gets exactly one row in products_cust, keyed by __ID.
        assertEquals("1", q("SELECT COUNT(*) FROM #`products_cust` WHERE `__ID`=?", pid));
        // An empty name is refused, and the error names the field.
        AppTestSupport.Reply r = b.submit("/Prod_Create", Map.of("Name", "", "CPrice", "1", "Price", "2"));
        assertEquals("0", r.status());
        assertTrue(r.error().contains("Name"), r.toString());
        // the form's name check, as the name field loses focus
        assertTrue(b.get("/checkentitynameexists.jsp?e=1&n=Sugar").body().contains("(ID: " + pid + ")"));
        // A name that is not in use is reported as available.
        assertTrue(b.get("/checkentitynameexists.jsp?e=1&n=Honey").body().contains("available"));
    }

    @Test
    void editedProductIsListedPickedAndShown() throws Exception {
        String pid = product("Rice", "20", "30");
        // The name and price are stored on the products row, read back as "Name|Price".
        AppTestSupport.Reply r = b.submit("/Prod_Edit?ID=" + pid, Map.of("Name", "Brown Rice", "Price", "32", "Status", "1"));
        assertEquals("1", r.status(), r.toString());
        assertEquals("Brown Rice|32", q("SELECT CONCAT(`Name`,'|',`Price`) FROM #`products` WHERE `ID`=?", pid));
        // Clearing the name on edit is refused with status 0.
        assertEquals("0", b.submit("/Prod_Edit?ID=" + pid, Map.of("Name", "", "Status", "1")).status());
        // Filtered by the name part "Brown" and status 1, the list must count exactly one record.
        // This only holds while no other product in this tenant has that part in its name.
        String list = b.post("/Prod_View", Map.of("rpMode", "1", "_noUI", "1", "Name", "Brown", "Status", "1")).body();
        assertTrue(list.contains("Brown Rice") && list.contains("Total Records: 1"), list);
        // The picker reports the price as a decimal attribute, 32.0.
        assertTrue(b.post("/Prod_PopJS.jsp", Map.of("rpMode", "2", "_noUI", "1", "Name", "Brown")).body().contains("Price=\"32.0\""));
        assertTrue(b.get("/Prod_ViewDetails?_noUI=1&ID=" + pid).body().contains("Brown Rice"));
    }

    @Test
    void detailsOfAMissingProductSayNotFound() throws Exception {
        // An ID with no product behind it gives the not-found text.
        assertTrue(b.get("/Prod_ViewDetails?_noUI=1&ID=999999").body().contains("Record not found"));
    }

    @Test
    void classIsRenamedEnabledAndPicked() throws Exception {
        // Class 2 is renamed and enabled, and class 3 is refused for an empty name. The stored row
        // is then read back as "Name|Status".
        assertEquals("1", b.submit("/Prod_ClaEdit?ClassID=2", Map.of("Name", "Beverages", "Status", "1")).status());
        assertEquals("0", b.submit("/Prod_ClaEdit?ClassID=3", Map.of("Name", "", "Status", "1")).status());
        assertEquals("Beverages|1", q("SELECT CONCAT(`Name`,'|',`Status`) FROM #`class` WHERE `ClassID`=2"));
        assertTrue(b.post("/Prod_ClaPopJS.jsp", Map.of("rpMode", "1", "_noUI", "1")).body().contains("Beverages"));
        assertTrue(b.post("/Prod_ClaView", Map.of("rpMode", "1", "_noUI", "1")).body().contains("Beverages"));
    }

    @Test
    void sellingAndCostPriceOfOneStockRecord() throws Exception {
        String pid = product("Salt", "4", "6");
        String s1 = stock(pid, 1);
        String s2 = stock(pid, 2);
        // UpdateProduct 1 also copies the new selling price of 7 to the product, while the cost
        // stays 4.
        assertEquals("1", b.submit("/StockPriceEdit?ID=" + s1, Map.of("NewPrice", "7", "UpdateProduct", "1")).status());
        // This page changes the unit cost instead: stock 2 goes from cost 4 to 5 and keeps its
        // selling price of 6.
        assertEquals("1", b.submit("/StockPriceEdit3?ID=" + s2, Map.of("NewPrice", "5")).status());
        assertEquals("7|4", q("SELECT CONCAT(`SellingPrice`,'|',`UnitCostPrice`) FROM #`stocks` WHERE `ID`=?", s1));
        assertEquals("6|5", q("SELECT CONCAT(`SellingPrice`,'|',`UnitCostPrice`) FROM #`stocks` WHERE `ID`=?", s2));
        assertEquals("7", q("SELECT `Price` FROM #`products` WHERE `ID`=?", pid));
    }

    @Test
    void bulkPriceEditByPercentAndPerStockItem() throws Exception {
        String pid = product("Flour", "8", "10");
        // Both stock rows of the product get 4 units on hand.
        AppTestSupport.sql(("UPDATE #`stocks` SET `UnitsInStock`=4 WHERE `PID`=?").replace("#", db), pid);
        String s1 = stock(pid, 1);
        // The bulk page for warehouse 2 lists the product's stock row there as a form value.
        assertTrue(b.get("/StockPriceEditBulk.jsp?_noUI=1&rpMode=1&scriptname=x&WareHouseID=2").body().contains("value='" + stock(pid, 2) + "'"));
        // A 10 percent raise on warehouse 2 takes 10 to 11, while warehouse 1 stays at 10.
        assertEquals("1", b.submit("/StockPriceEditBulk", Map.of("WareHouseID", "2", "PercentAction", "1", "Percent", "10")).status());
        assertEquals("11", q("SELECT `SellingPrice` FROM #`stocks` WHERE `PID`=? AND `WID`=2", pid));
        assertEquals("10", q("SELECT `SellingPrice` FROM #`stocks` WHERE `ID`=?", s1));
        // Per-item form: SUID[] names the stock row and NewPrice[] gives its new price.
        Map<String, String> one = new HashMap<>(Map.of("WareHouseID", "1", "SUID[]", s1, "NewPrice[]", "12.5"));
        assertEquals("1", b.submit("/StockPriceEditBulk", one).status());
        assertEquals("12.5", q("SELECT `SellingPrice` FROM #`stocks` WHERE `ID`=?", s1));
        // A form with no warehouse is refused with status 0.
        assertEquals("0", b.submit("/StockPriceEditBulk", Map.of("WareHouseID", "", "PercentAction", "1", "Percent", "10")).status());
    }

    @Test
    void priceVariationsAndWholesaleRatesReachTheSalesItemPicker() throws Exception {
        String pid = product("Oil", "30", "40");
        String s1 = stock(pid, 1);
        // The warehouse 1 row gets units on hand before the picker is queried.
        AppTestSupport.sql(("UPDATE #`stocks` SET `UnitsInStock`=9 WHERE `ID`=?").replace("#", db), s1);
        // The leading comma of the variations sent is dropped when they are stored.
        assertEquals("1", b.submit("/StockPriceVariationEdit?ID=" + s1, Map.of("PriceVariations", ",Bulk:-10%,Promo:-2", "save2", "1")).status());
        // save2 "2" applies the wholesale rates to every stock row of the product, so both rows
        // carry them. The variations, sent with save2 "1", are only checked on this row.
        assertEquals("1", b.submit("/StockPriceWSaleEdit?ID=" + s1, Map.of("SDiscount", "10:38,50:35", "save2", "2")).status());
        assertEquals("Bulk:-10%,Promo:-2", q("SELECT `PriceVariations` FROM #`stocks` WHERE `ID`=?", s1));
        assertEquals("2", q("SELECT COUNT(*) FROM #`stocks` WHERE `PID`=? AND `SDiscount`='10:38,50:35'", pid));
        // Each entry in the stock picker carries the stock ID, a "p"-prefixed product ID, name,
        // selling price, wholesale rates and variations.
        String items = b.post("/InvoiceSalesItemsPopJS.jsp", Map.of("_noUI", "1", "rpMode", "2", "stockpop", "1", "Name", "Oil")).body();
        assertTrue(items.contains("ID=\"" + s1 + "\" PSID=\"p" + pid + "\" Name=\"Oil\""), items);
        assertTrue(items.contains("SellingPrice=\"40\" SDiscount=\"10:38,50:35\" PriceVariations=\"Bulk:-10%,Promo:-2\""), items);
    }

    @Test
    void wholesaleRatesPageOffersTheSaveForAllStockItems() throws Exception {
        String s1 = stock(product("Salt", "5", "8"), 1);
        // The page's ToGCRate input reads 1, and its save-for-all button sets a field to 2 on
        // click, the value used by the all-rows save above.
        org.jsoup.nodes.Document page = org.jsoup.Jsoup.parse(b.get("/StockPriceWSaleEdit?ID=" + s1 + "&_noUI=1").body());
        assertEquals("1", page.selectFirst("input[name=ToGCRate]").val());
        assertTrue(page.selectFirst("input[type=submit][value=\"Save  rates for ALL Stock-Items of this product\"]").attr("onclick").contains(".value='2'"));
    }

    @Test
    void specialDiscountsAreListedAndSentToTheInvoiceWriter() throws Exception {
        // An order discount of 5% from an amount of 100 with no dates. The next one is 20 off from
        // 500 within a date range.
        assertEquals("1", b.submit("/SpecialDiscount_Edit?ID=0", Map.of("Discount", "5%", "MinimumAmount", "100", "Desc", "Big basket")).status());
        assertEquals("1", b.submit("/SpecialDiscount_Edit?ID=0", Map.of("Discount", "20", "MinimumAmount", "500",
                "startDate", "2026-01-01", "stopDate", "2030-12-31")).status());
        // An empty discount is refused.
        assertEquals("0", b.submit("/SpecialDiscount_Edit?ID=0", Map.of("Discount", "", "MinimumAmount", "5")).status());
        // An item discount of 10% from 3 units, for items 1 and 2.
        assertEquals("1", b.submit("/SpecialItemDiscount_Edit?ID=0", Map.of("Discount", "10%", "MinimumQty", "3", "ItemType", "1",
                "ItemIDS", "1,2", "Desc", "Two items")).status());
        String list = b.get("/SpecialDiscount_Man?_noUI=1").body();
        assertTrue(list.contains("Big basket"));
        // The pattern looks for a time followed by ".0" anywhere in the page, across lines.
        assertFalse(list.matches("(?s).*\\d\\d:\\d\\d:\\d\\d\\.0.*"), "the last update is shown as a date, not the driver's raw text");
        assertTrue(b.get("/SpecialItemDiscount_Man?_noUI=1").body().contains("Two items"));
        // The discount of 20 is found by its stored text, then disabled with a new value of 15.
        String id = q("SELECT `ID` FROM #`special_discounts` WHERE `Discount`='20'");
        assertEquals("1", b.submit("/SpecialDiscount_Edit?ID=" + id, Map.of("Status", "0", "Discount", "15")).status());
        // The invoice writer embeds active discounts as script objects. Undated ones get 0 for
        // start, stop and times, and item IDs are wrapped in commas, ",1,2,".
        String writer = b.get("/Sales_InvoiceWriteVisual?_noUI=1").body();
        assertTrue(writer.contains("'StartDate':0,'StopDate':0,'StartTime':0,'StopTime':0,'MinimumAmount':100,'Discount':'5%'"), writer);
        assertTrue(writer.contains("'MinimumQty':3,'ItemType':1,'ItemIDS':',1,2,','Discount':'10%'"), writer);
        assertTrue(!writer.contains("'Discount':'15'"), "a disabled discount is not offered");
    }

    @Test
    void demandCurveAndComparisonCountTheInvoicedQuantity() throws Exception {
        String pid = product("Tea", "2", "3");
        String s1 = stock(pid, 1);
        // INSERT IGNORE keeps these seeds from failing when the rows already exist.
        AppTestSupport.sql(("INSERT IGNORE INTO #`customers` (`ID`) VALUES (1)").replace("#", db));
        AppTestSupport.sql(("INSERT IGNORE INTO #`customers1` (`ID`,`Name`) VALUES (1,'Walk in')").replace("#", db));
        // Three invoices on the warehouse 1 stock row: 4 units on one day, then 2 and 1 on a later
        // day.
        for (String[] inv : new String[][]{{"801", "2026-03-02", "4"}, {"802", "2026-03-05", "2"}, {"803", "2026-03-05", "1"}}) {
            AppTestSupport.sql(("INSERT INTO #`invoice` (`ID`,`Total`,`DateTime`,`LocationID`,`CustomerID`,`CustomerIDA`,`ToGCRate`) VALUES (?,1,?,1,1,1,1)").replace("#", db), inv[0], inv[1]);
            AppTestSupport.sql(("INSERT INTO #`productsitems` (`InvoiceID`,`StockID`,`Qty`,`UnitPrice`,`UnitPriceA`) VALUES (?,?,?,3,3)").replace("#", db), inv[0], s1, inv[2]);
        }
        Map<String, String> range = Map.of("ProductID", pid, "startDate", "2026-03-01", "stopDate", "2026-03-31");
        Map<String, String> daily = new HashMap<>(range);
        // An empty Grouping gives one row a day: 4, then 2 + 1 = 3.
        daily.put("Grouping", "");
        String curve = b.submit("/Prod_DemandCurve", daily).body;
        assertTrue(curve.contains("<td>2026-03-02</td><td>4</td>") && curve.contains("<td>2026-03-05</td><td>3</td>"), curve);
        // Without Grouping the whole range is one total, 4 + 2 + 1 = 7.
        assertTrue(b.submit("/Prod_DemandCurve", range).body.contains("<td>7</td>"));
        // The comparison shows the same 7 beside the product's name.
        String compare = b.submit("/Prod_DemandCompare", range).body;
        assertTrue(compare.contains("Tea") && compare.contains("<td >7</td>"), compare);
    }
}
