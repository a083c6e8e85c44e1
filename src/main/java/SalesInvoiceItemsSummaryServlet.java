/*
 * Builds a summary of sold products from invoice items and returns it as a search form, an HTML
 * table or an XML-like feed, chosen by the rpMode request parameter. Filter parameters are read,
 * kept only when non-blank, and stored under fixed keys in a map that
 * SqlQueries.buildInvoiceItemsQuery turns into the rest of an aggregate query grouped by stock
 * product id. Each result row adds to grand totals and, when product attributes are on, to
 * per-category subtotals that rely on rows arriving ordered by CategoryID. Access rights 244 and
 * 105 decide whether results are limited to the current user and whether cost and profit figures
 * appear. All output is collected in one buffer and passed to renderResponse at the end.
 */
import java.util.HashMap;
import java.util.Map;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Both URL patterns, with and without the .jsp suffix, reach this same handler, so links using
 * either path keep working.
 */
@WebServlet(name = "Sales_InvoiceViewItems_Pro_Summary", urlPatterns = {"/Sales_InvoiceViewItems_Pro_Summary",
                "/Sales_InvoiceViewItems_Pro_Summary.jsp"})
public class SalesInvoiceItemsSummaryServlet extends BankedCashServlet{

        // Builds every response in the response2 buffer and only hands it over at the end. rpMode
        // 1 yields an HTML table and 2 an XML-like feed. Mode 3 runs the same query and totals,
        // but none of the mode-specific output blocks apply to it. Modes 4 and 5 leave the buffer
        // empty, and any other value renders the search form.
        @Override
        public void processRequest(HttpServletRequest request, HttpServletResponse response, MySqlDatabase database,
                        UserContext u) {
                // Page setup and the check for module "13" happen before any parameter is read or
                // any query is run, so every branch, including the search form, goes through them.
                renderPage(request, response, u, database);
                hasModuleAccess(request, u, database, "13", true);
                // servletPath is only used by the search form branch, where it is passed to the
                // search box, the category and class pickers and the fetch form.
                String servletPath = getScriptName(request);
                String StartDate = "";
                String StopDate = "";
                // All branches append to this buffer. No branch writes to the response itself, so
                // the order of appendString calls is the order of the output.
                StringBuilder response2 = new StringBuilder();
                // The same rpMode value is tested again inside case 1 to 3 to choose between table
                // rows, feed elements or no output.
                int rpMode = getIntParam(request, "rpMode");
                switch (rpMode) {
                        case 1:
                        case 2:
                        case 3: {
                                // customCosts closes the cost section in both arms of every
                                // viewProductCosts choice. Header, data, subtotal and footer rows
                                // therefore end with the same tail, and any columns added here
                                // must be added to all four to keep cells under their headings.
                                final String customCosts = "";
                                // Both dates come from helpers and can still be cleared below when
                                // DateObject is -1. A blank date never reaches the filter map
                                // because of the isNotBlank checks further down.
                                StartDate = getStartDateFilter(request, u);
                                StopDate = getStopDateFilter(request, u);
                                // LocationID comes from buildLocationFilter, not from a raw
                                // parameter. It enters the filter map only when it is non-blank.
                                String LocationID = buildLocationFilter(request, u, database);
                                String WareHouse = "";
                                String WareHouseID = "";
                                String Unit = "";
                                String StockID = "";
                                String UserID = "";
                                String Qty = "";
                                String UnitPrice = "";
                                String SupplierID = "";
                                // DateObject defaults to DateTime. The form offers DateTime,
                                // DateTimeWritten and -1, and whichever value arrives is stored
                                // under the "DateObject" key, -1 included.
                                String DateObject = "DateTime";
                                if (isNotBlank(getParamString(request, "DateObject"))) {
                                        DateObject = getSanitizedParam(request, "DateObject");
                                }
                                // "-1" means the date range is ignored
                                if (DateObject.equalsIgnoreCase("-1")) {
                                        // Clearing both dates makes the startDate and stopDate
                                        // checks below skip them, while DateObject itself still
                                        // goes into the map as -1.
                                        StartDate = "";
                                        StopDate = "";
                                }
                                // Fields tested with isNotNullString are read in sanitized form
                                // when present. Whatever is read enters searchTermsMap only if
                                // isNotBlank accepts it, so reading a value does not by itself add
                                // a filter.
                                if (isNotNullString(getParamString(request, "WareHouse"))) {
                                        WareHouse = getSanitizedParam(request, "WareHouse");
                                } else {
                                        // The else branches assign the same empty string that the
                                        // declarations already hold, so they leave the outcome
                                        // unchanged.
                                        WareHouse = "";
                                }
                                if (isNotNullString(getParamString(request, "WareHouseID"))) {
                                        WareHouseID = getSanitizedParam(request, "WareHouseID");
                                } else {
                                        WareHouseID = "";
                                }
                                // CustomerID can still be overwritten below when a walk-in name is
                                // given.
                                String CustomerID = "";
                                if (isNotNullString(getParamString(request, "CustomerID"))) {
                                        CustomerID = getSanitizedParam(request, "CustomerID");
                                }
                                String InvoiceID = "";
                                if (isNotNullString(getParamString(request, "InvoiceID"))) {
                                        InvoiceID = getSanitizedParam(request, "InvoiceID");
                                }
                                String ProductID = "";
                                if (isNotNullString(getParamString(request, "ProductID"))) {
                                        ProductID = getSanitizedParam(request, "ProductID");
                                }
                                if (isNotNullString(getParamString(request, "StockID"))) {
                                        StockID = getSanitizedParam(request, "StockID");
                                }
                                if (isNotNullString(getParamString(request, "UserID"))) {
                                        UserID = getSanitizedParam(request, "UserID");
                                }
                                // Note is the value of the Name/Description field on the form. How
                                // it is matched is left to buildInvoiceItemsQuery; here it is only
                                // put under the "Note" key.
                                String Note = "";
                                if (isNotNullString(getParamString(request, "Note"))) {
                                        Note = getSanitizedParam(request, "Note");
                                }
                                if (isNotNullString(getParamString(request, "Qty"))) {
                                        Qty = getSanitizedParam(request, "Qty");
                                }
                                if (isNotNullString(getParamString(request, "UnitPrice"))) {
                                        UnitPrice = getSanitizedParam(request, "UnitPrice");
                                }
                                // Supplied and Paid take "", "1" or "0" from the form's selects.
                                // "" is the Any option and adds no filter.
                                String Supplied = "";
                                if (isNotNullString(getParamString(request, "Supplied"))) {
                                        Supplied = getSanitizedParam(request, "Supplied");
                                }
                                if (isNotNullString(getParamString(request, "SupplierID"))) {
                                        SupplierID = getSanitizedParam(request, "SupplierID");
                                }
                                String CategoryID = "";
                                if (isNotNullString(getParamString(request, "CategoryID"))) {
                                        CategoryID = getSanitizedParam(request, "CategoryID");
                                }
                                String ClassID = "";
                                if (isNotNullString(getParamString(request, "ClassID"))) {
                                        ClassID = getSanitizedParam(request, "ClassID");
                                }
                                String Paid = "";
                                if (isNotNullString(getParamString(request, "Paid"))) {
                                        Paid = getSanitizedParam(request, "Paid");
                                }

                                // A non-blank AnonymousName switches to walk-in mode. CustomerID
                                // is forced to "0", replacing any picked customer, and
                                // includeAnonymous becomes the second argument of
                                // buildInvoiceItemsQuery. For example, CustomerID=57 together with
                                // a walk-in name leaves CustomerID=0 and the name in the map.
                                boolean includeAnonymous = false;
                                String AnonymousName = "";
                                if (isNotBlank(getParamString(request, "AnonymousName"))) {
                                        AnonymousName = getSanitizedParam(request, "AnonymousName");
                                        CustomerID = "0";
                                        includeAnonymous = true;
                                }
                                // A raw map from fixed filter keys to sanitized strings. The date
                                // keys are the lowercase startDate and stopDate, unlike the
                                // request parameters, and buildInvoiceItemsQuery reads the map by
                                // these keys. A key that is left out means this code sets no
                                // filter of that kind.
                                Map searchTermsMap = new HashMap();
                                if (isNotBlank(InvoiceID)) {
                                        searchTermsMap.put("InvoiceID", InvoiceID);
                                }
                                if (isNotBlank(CustomerID)) {
                                        searchTermsMap.put("CustomerID", CustomerID);
                                }
                                if (isNotBlank(AnonymousName)) {
                                        searchTermsMap.put("AnonymousName", AnonymousName);
                                }
                                if (isNotBlank(Supplied)) {
                                        searchTermsMap.put("Supplied", Supplied);
                                }
                                if (isNotBlank(SupplierID)) {
                                        searchTermsMap.put("SupplierID", SupplierID);
                                }
                                if (isNotBlank(LocationID)) {
                                        searchTermsMap.put("LocationID", LocationID);
                                }
                                if (isNotBlank(StockID)) {
                                        searchTermsMap.put("StockID", StockID);
                                }
                                if (isNotBlank(UserID)) {
                                        searchTermsMap.put("UserID", UserID);
                                }
                                if (isNotBlank(ProductID)) {
                                        searchTermsMap.put("ProductID", ProductID);
                                }
                                if (isNotBlank(Note)) {
                                        searchTermsMap.put("Note", Note);
                                }
                                if (isNotBlank(Qty)) {
                                        searchTermsMap.put("Qty", Qty);
                                }
                                if (isNotBlank(UnitPrice)) {
                                        searchTermsMap.put("UnitPrice", UnitPrice);
                                }
                                if (isNotBlank(WareHouse)) {
                                        searchTermsMap.put("WareHouse", WareHouse);
                                }
                                if (isNotBlank(WareHouseID)) {
                                        searchTermsMap.put("WareHouseID", WareHouseID);
                                }
                                // Skipped when DateObject is -1 or when the date helper returned a
                                // blank value.
                                if (isNotBlank(StartDate)) {
                                        searchTermsMap.put("startDate", StartDate);
                                }
                                if (isNotBlank(StopDate)) {
                                        searchTermsMap.put("stopDate", StopDate);
                                }
                                if (isNotBlank(DateObject)) {
                                        searchTermsMap.put("DateObject", DateObject);
                                }
                                if (isNotBlank(CategoryID)) {
                                        searchTermsMap.put("CategoryID", CategoryID);
                                }
                                if (isNotBlank(ClassID)) {
                                        searchTermsMap.put("ClassID", ClassID);
                                }
                                if (isNotBlank(Paid)) {
                                        searchTermsMap.put("Paid", Paid);
                                }
                                // without this right the summary is limited to the user's own sales
                                if (!u.hasAccessId(244)) {
                                        searchTermsMap.put("UserID", u.getUserId() + "");
                                }

                                // Each product row sums the line values, with the money amounts
                                // converted by invoice.ToGCRate and quantity left unconverted. For
                                // example, a line with UnitPriceA 10, ItemDiscount 2, Qty 3 and
                                // ToGCRate 1.5 adds 3 to SumQty, 9 to SumDiscount and 36 to
                                // SumAmount. The averages are per line, not weighted by Qty: lines
                                // sold at 8 and 12 give AvgSoldPrice 10 whatever their quantities.
                                String sqlQuery = "SELECT `stocks`.`PID` as `ProductID`, `products`.`Name` as `Product`,`products`.`Measure`"
                                                + (u.getSettingInt("UseProductsAttributes") == 1
                                                                ? ",`categories`.`Name` as `Category`,`products`.`CategoryID`"
                                                                : "")
                                                + " ,sum(`Qty`) as `SumQty` "
                                                + " ,sum( `ItemDiscount`*`Qty`*`invoice`.`ToGCRate`) as `SumDiscount` "
                                                + " ,sum((`UnitPriceA`-`ItemDiscount`)*`Qty`*`invoice`.`ToGCRate`) as `SumAmount` "
                                                + " ,sum(`productsitems`.`UnitCostPrice`*`Qty`*`invoice`.`ToGCRate`) as `SumCostOfGoods` "
                                                + " ,avg(`productsitems`.`UnitCostPrice`*`invoice`.`ToGCRate`) as `AvgCostPrice` "
                                                + " ,avg((`UnitPriceA`-`ItemDiscount`)*`invoice`.`ToGCRate`) as `AvgSoldPrice` "
                                                + SqlQueries.buildInvoiceItemsQuery(false, includeAnonymous, false, searchTermsMap)
                                                + " group by `stocks`.`PID`"
                                                + (u.getSettingInt("UseProductsAttributes") == 1 ? " order by `CategoryID` asc " : "");

                                // The result is read forward once by the loop below and closed
                                // right after it.
                                QueryResult rs = database.executeQuery(sqlQuery);
                                // rc counts result rows, one per grouped product id. It numbers
                                // the feed's Result elements and supplies the Total Records value.
                                int rc = 0;
                                int bgColor = 0;
                                // Right 105 adds Cost Of Goods, Profit Margin, Avg. Cost Price and
                                // Avg. Sold Price to the table, and cost and average attributes to
                                // the feed.
                                boolean viewProductCosts = u.hasAccessId(105);
                                // Header cells follow the same conditions as the data rows: the
                                // discount column only when CustomersCanGetDiscountDuringInvoicing
                                // is 1, and the four cost columns only with right 105. The
                                // advtablesorter class is dropped when product attributes are on,
                                // since category heading and subtotal rows then sit inside tbody.
                                if (rpMode == 1) {
                                        appendString(response2,
                                                        "<div  class=\"scrolldiv table-responsive\"><table class=\""
                                                                        + (u.getSettingInt("UseProductsAttributes") == 1
                                                                                        ? ""
                                                                                        : "advtablesorter")
                                                                        + " table table-condensed table-striped table-hover\" >"
                                                                        + "<thead>"
                                                                        + "<tr>"
                                                                        + "<th  st=\"1\" >"
                                                                        + translateLabel(u, u.getProductLabel()) + " ID"
                                                                        + "</th>"
                                                                        + "<th st=\"0\">"
                                                                        + translateLabel(u, u.getProductLabel())
                                                                        + "</th>"
                                                                        + "<th  st=\"2\" >"
                                                                        + translateLabel(u, "Qty")
                                                                        + "</th>"
                                                                        + (u.getSettingInt("CustomersCanGetDiscountDuringInvoicing") == 1
                                                                                        ? "<th  st=\"2\">"
                                                                                                        + translateLabel(u, "Discount")
                                                                                                        + "</th>"
                                                                                        : "")
                                                                        + "<th  st=\"2\" >"
                                                                        + translateLabel(u, "Amount")
                                                                        + "</th>"
                                                                        + (viewProductCosts
                                                                                        ? "<th  st=\"2\" >"
                                                                                                        + translateLabel(u, "Cost Of Goods")
                                                                                                        + "</th>"
                                                                                                        + "<th  st=\"2\" >"
                                                                                                        + translateLabel(u, "Profit Margin")
                                                                                                        + "</th>"
                                                                                                        + "<th  st=\"2\" >"
                                                                                                        + translateLabel(u, "Avg. Cost Price")
                                                                                                        + "</th>"
                                                                                                        + "<th  st=\"2\" >"
                                                                                                        + translateLabel(u, "Avg. Sold Price")
                                                                                                        + "</th>"
                                                                                                        + customCosts
                                                                                        : customCosts)
                                                                        + "</tr>" + "</thead>" + "<tbody>");
                                }
                                // The feed opens with the raw values of the discount and
                                // product-attribute settings, ahead of any Result element.
                                if (rpMode == 2) {
                                        appendString(response2, "<data>"
                                                        + "<SD>" + (u.getSettingInt("CustomersCanGetDiscountDuringInvoicing"))
                                                        + "</SD>" + "<PA>" + (u.getSettingInt("UseProductsAttributes"))
                                                        + "</PA>");
                                }

                                // Slots 1 to 5 hold quantity, discount, amount, cost of goods and
                                // amount minus cost. totals covers every row, while categoryTotals
                                // covers only the current category and is reset each time its
                                // subtotal is written.
                                CurrencyTotals totals = new CurrencyTotals(0);
                                CurrencyTotals categoryTotals = new CurrencyTotals(0);
                                // These hold the category of the previous row, so a change can be
                                // detected and the finished group can be labelled in its subtotal
                                // row.
                                int categoryId = 0;
                                String categoryName = "";

                                // Grand totals are added before any output, for every mode that
                                // reaches this loop, including 3.
                                while (rs.next()) {
                                        bgColor = (bgColor == 1) ? 0 : 1;
                                        rc++;
                                        totals.add(1, rs.getDouble("SumQty"));
                                        totals.add(2, rs.getDouble("SumDiscount"));
                                        totals.add(3, rs.getDouble("SumAmount"));
                                        totals.add(4, rs.getDouble("SumCostOfGoods"));
                                        // Slot 5 takes profit per row. For example, SumAmount 36
                                        // and SumCostOfGoods 20 add 16, so the final slot 5 equals
                                        // slot 3 minus slot 4.
                                        totals.add(5, (rs.getDouble("SumAmount") -
                                                        rs.getDouble("SumCostOfGoods")));

                                        if (rpMode == 1) {
                                                if (u.getSettingInt("UseProductsAttributes") == 1) {

                                                        // Detecting a group by comparing with the previous
                                                        // row only works because the query orders by
                                                        // CategoryID when attributes are on. Without that
                                                        // order, one category could appear in several
                                                        // groups, each with its own heading and subtotal.
                                                        if (categoryId != rs.getInt("CategoryID")) {
                                                                // The subtotal of the finished category is written
                                                                // only when categoryTotals reports a non-zero count.
                                                                // Its cells match the header: an empty ID cell, the
                                                                // label, quantity, optional discount and amount,
                                                                // then cost and profit with two empty cells under
                                                                // the average columns. Quantity here uses
                                                                // formatDouble, so no measure unit is shown.
                                                                if (categoryTotals.getCount() != 0) {
                                                                        appendString(response2, "<tr>"
                                                                                        + "<td></td>"
                                                                                        + "<td  class='in20'>Total " + categoryName
                                                                                                        + "</td>"
                                                                                        + "<td class='total'>"
                                                                                                        + formatDouble(categoryTotals.getTotal(1))
                                                                                                        + "</td>"
                                                                                        + (u.getSettingInt("CustomersCanGetDiscountDuringInvoicing") == 1
                                                                                                        ? "<td class='total'>"
                                                                                                                        + formatDouble(categoryTotals.getTotal(2))
                                                                                                                        + "</td>"
                                                                                                        : "")
                                                                                        + "<td class='total'>"
                                                                                                        + formatDouble(categoryTotals.getTotal(3))
                                                                                                        + "</td>"
                                                                                        + (viewProductCosts
                                                                                                        ? "<td class='total'>"
                                                                                                                        + formatDouble(categoryTotals.getTotal(4))
                                                                                                                        + "</td>"
                                                                                                                        + "<td class='total'>"
                                                                                                                        + formatDouble(categoryTotals.getTotal(5))
                                                                                                                        + "</td>"
                                                                                                                        + "<td></td>"
                                                                                                                        + "<td></td>"
                                                                                                                        + customCosts
                                                                                                        : customCosts)
                                                                                        + "</tr>");
                                                                        // Reset before the current row is added, so that row
                                                                        // counts toward the new category and not toward the
                                                                        // old one.
                                                                        categoryTotals.reset();
                                                                }
                                                                // The heading row uses the current row's Category
                                                                // and spans 9 columns from the product column.
                                                                appendString(response2, "<tr>" + "<td></td>" + "<td colspan='9'>"
                                                                                + rs.getString("Category") + "</td>"
                                                                                + "</tr>");
                                                        }
                                                        // Updated on every row, not only on a change, so
                                                        // after the loop categoryName still names the last
                                                        // category for the final subtotal. setKey passes the
                                                        // same id to categoryTotals.
                                                        categoryId = rs.getInt("CategoryID");
                                                        categoryName = rs.getString("Category");
                                                        categoryTotals.setKey(categoryId);
                                                        categoryTotals.add(1, rs.getDouble("SumQty"));
                                                        categoryTotals.add(2, rs.getDouble("SumDiscount"));
                                                        categoryTotals.add(3, rs.getDouble("SumAmount"));
                                                        categoryTotals.add(4, rs.getDouble("SumCostOfGoods"));
                                                        categoryTotals.add(5, (rs.getDouble("SumAmount")
                                                                        - rs.getDouble("SumCostOfGoods")));
                                                }
                                        }
                                        // The product row shows quantity with its unit through
                                        // formatAmountUnit and Measure. Profit is computed inline
                                        // the same way as totals slot 5.
                                        if (rpMode == 1) {
                                                appendString(response2, "<tr>" + "<td>" + rs.getString("ProductID")
                                                                + "</td>"
                                                                + "<td class='in40'>" + rs.getString("Product")
                                                                + "</td>" + "<td>"
                                                                + formatAmountUnit(rs.getDouble("SumQty"),
                                                                                rs.getString("Measure"))
                                                                + "</td>"
                                                                + (u.getSettingInt("CustomersCanGetDiscountDuringInvoicing") == 1
                                                                                ? "<td>"
                                                                                                + formatDouble(rs.getDouble("SumDiscount"))
                                                                                                + "</td>"
                                                                                : "")
                                                                + "<td>" + formatDouble(rs.getDouble("SumAmount"))
                                                                + "</td>"
                                                                + (viewProductCosts
                                                                                ? "<td>"
                                                                                                + formatDouble(rs.getDouble("SumCostOfGoods"))
                                                                                                + "</td>"
                                                                                                + "<td>"
                                                                                                + formatDouble((rs.getDouble("SumAmount")
                                                                                                                - rs.getDouble("SumCostOfGoods")))
                                                                                                + "</td>"
                                                                                                + "<td>"
                                                                                                + formatDouble(rs.getDouble("AvgCostPrice"))
                                                                                                + "</td>"
                                                                                                + "<td>"
                                                                                                + formatDouble(rs.getDouble("AvgSoldPrice"))
                                                                                                + "</td>"
                                                                                                + customCosts
                                                                                : customCosts)
                                                                + "</tr>");

                                        }
                                        // SN carries rc, so feed rows are numbered from 1 in
                                        // result order. SumQty goes through formatNumber with 2
                                        // decimals. There is no profit attribute, and a tab
                                        // follows each element.
                                        if (rpMode == 2) {

                                                appendString(response2, "<Result SN=\"" + rc + "\" "
                                                                + "ProductID=\"" + rs.getString("ProductID") + "\" "
                                                                + "Product=\"" + rs.getString("Product") + "\" "
                                                                + "Measure=\" " + rs.getString("Measure") + "\" "
                                                                + "SumQty=\"" + formatNumber(rs.getDouble("SumQty"),
                                                                                2) + "\" "
                                                                + "SumDiscount=\""
                                                                + formatDouble(rs.getDouble("SumDiscount"))
                                                                + "\" "
                                                                + "SumAmount=\""
                                                                + formatDouble(rs.getDouble("SumAmount")) + "\" "
                                                                + (viewProductCosts
                                                                                ? "SumCostOfGoods=\"" + formatDouble(
                                                                                                rs.getDouble("SumCostOfGoods"))
                                                                                                + "\" "
                                                                                                + "AvgCostPrice=\""
                                                                                                + formatDouble(rs.getDouble("AvgCostPrice"))
                                                                                                + "\" "
                                                                                                + "AvgSoldPrice=\"" + formatDouble(
                                                                                                                rs.getDouble("AvgSoldPrice"))
                                                                                                + "\" "
                                                                                : "")
                                                                + "/>\t");
                                        }

                                }

                                // Closed after the loop, which is the only reader of the result.
                                rs.close();
                                if (rpMode == 1) {
                                        if (u.getSettingInt("UseProductsAttributes") == 1) {
                                                // The loop writes a subtotal only when a new
                                                // category starts, so the last category is flushed
                                                // here. Without this, its total row would be
                                                // missing.
                                                if (categoryTotals.getCount() != 0) {
                                                        appendString(response2, "<tr>"
                                                                        + "<td></td>"
                                                                        + "<td class='in20'>Total " + categoryName + "</td>"
                                                                        + "<td class='total'>" + formatDouble(categoryTotals.getTotal(1))
                                                                        + "</td>"
                                                                        + (u.getSettingInt("CustomersCanGetDiscountDuringInvoicing") == 1
                                                                                        ? "<td class='total'>"
                                                                                                        + formatDouble(categoryTotals.getTotal(2))
                                                                                                        + "</td>"
                                                                                        : "")
                                                                        + "<td class='total'>"
                                                                        + formatDouble(categoryTotals.getTotal(3))
                                                                        + "</td>"
                                                                        + (viewProductCosts
                                                                                        ? "<td class='total'>"
                                                                                                        + formatDouble(categoryTotals.getTotal(4))
                                                                                                        + "</td>"
                                                                                                        + "<td class='total'>"
                                                                                                        + formatDouble(categoryTotals.getTotal(5))
                                                                                                        + "</td>"
                                                                                                        + "<td></td>"
                                                                                                        + "<td></td>"
                                                                                                        + customCosts
                                                                                        : customCosts)
                                                                        + "</tr>");
                                                        categoryTotals.reset();
                                                }
                                        }

                                        // The grand-total footer spans the ID and product columns
                                        // with the Totals label. Its remaining cells follow the
                                        // same discount and cost conditions as the header, so each
                                        // total stays under its column.
                                        appendString(response2, "</tbody>" + "<tfoot>"
                                                        + "<tr><th colspan=2>" + translateLabel(u, "Totals") + ": </th>"
                                                        + "<th  >" + formatDouble(totals.getTotal(1))
                                                        + "</th>"
                                                        + (u.getSettingInt("CustomersCanGetDiscountDuringInvoicing") == 1
                                                                        ? "<th>" + formatDouble(totals.getTotal(2))
                                                                                        + "</th>"
                                                                        : "")
                                                        + "<th>" + formatDouble(totals.getTotal(3))
                                                        + "</th>"
                                                        + (viewProductCosts
                                                                        ? "<th>" + formatDouble(totals.getTotal(4))
                                                                                        + "</th>"
                                                                                        + "<th>" + formatDouble(totals.getTotal(5))
                                                                                        + "</th>"
                                                                                        + "<th></th>"
                                                                                        + "<th></th>"
                                                                                        + customCosts
                                                                        : customCosts)

                                                        + "</tr>" + "</tfoot>" + "</table>" + "</div>");
                                        // The record count block is added only when product
                                        // attributes are off, so it is never shown in grouped
                                        // mode.
                                        if (u.getSettingInt("UseProductsAttributes") == 0) {
                                                appendString(response2,
                                                                buildTotalsHtml(u,
                                                                                translateLabel(u, "Total") + " "
                                                                                                + translateLabel(u, "Records"),
                                                                                formatDouble(rc)));
                                        }
                                }
                                // The feed ends with a single Totals element naming Total Records
                                // with the count formatted by formatDouble, and it leaves Currency
                                // empty.
                                if (rpMode == 2) {
                                        appendString(response2, "<Totals Currency=\"" + "" + "\" "
                                                        + "Name=\"Total Records\" "
                                                        + "Value=\"" + formatDouble(rc) + "\"/>");
                                }

                                // The closing data tag comes after the Totals element, which keeps
                                // all feed elements inside the element opened before the loop.
                                if (rpMode == 2) {
                                        appendString(response2, "</data>");
                                }

                                // Without this break, control would fall into case 4, which only
                                // breaks, so the output would stay the same.
                                break;
                        }
                        // Modes 4 and 5 append nothing, yet they still reach renderResponse with
                        // an empty buffer.
                        case 4:
                        case 5:
                                break;
                        // The search form uses field names that match the parameters read by the
                        // report branch. Each field is prefilled from the current request when
                        // that parameter is present, so a repeated search keeps its earlier
                        // values.
                        default: {
                                writeSearchBox(response2, u, servletPath);
                                renderBlankDateRange(response2, u);
                                // DateObject is read again here only to decide which radio button
                                // is pre-checked. With no parameter, DateTime is checked.
                                String DateObject = "DateTime";
                                if (isNotBlank(getParamString(request, "DateObject"))) {
                                        DateObject = getSanitizedParam(request, "DateObject");
                                }
                                // The three radio values, DateTime, DateTimeWritten and -1, are
                                // the DateObject values the report branch handles. -1 clears the
                                // date range.
                                writeFormGroupField(response2, u,
                                                translateLabel(u, "Date") + " " + translateLabel(u, "parameter") + " "
                                                + translateLabel(u, "to") + " "
                                                + translateLabel(u, "use"),
                                                "<input rbig=\"1\" type=\"radio\" name=\"DateObject\" value=\"DateTime\"  "
                                                                + (equalsIgnoreCaseNullable(DateObject, "DateTime")
                                                                                ? "checked"
                                                                                : "")
                                                                + "    />" + translateLabel(u, "Value") + " "
                                                                + translateLabel(u, "Date")
                                                                + "  &nbsp;&nbsp;&nbsp;&nbsp;<input rbig=\"1\" type=\"radio\" name=\"DateObject\" value=\"DateTimeWritten\" "
                                                                + (equalsIgnoreCaseNullable(DateObject, "DateTimeWritten")
                                                                                ? "checked"
                                                                                : "")
                                                                + " />" + translateLabel(u, "Date") + " "
                                                                + translateLabel(u, "Written") + " \n"
                                                                + " &nbsp;&nbsp;&nbsp;&nbsp;<input rbig=\"1\" type=\"radio\" name=\"DateObject\" value=\"-1\"  /> "
                                                                + translateLabel(u, "None") + "/"
                                                                + translateLabel(u, "Ignore") + " "
                                                                + translateLabel(u, "Date") + " \n");

                                // The location select gets no request value here. The report
                                // branch reads it through buildLocationFilter.
                                renderLocationSelect(response2, u);

                                renderPopupPicker(response2, u, "warehousepicker", "WareHouseID",
                                                (isNotNullString(getParamString(request, "WareHouseID"))
                                                                ? getSanitizedParam(request, "WareHouseID")
                                                                : ""),
                                                translateLabel(u, u.getWareHouseLabel()));
                                renderPopupPicker(response2, u, "customerpicker", "CustomerID",
                                                (isNotNullString(getParamString(request, "CustomerID"))
                                                                ? getSanitizedParam(request, "CustomerID")
                                                                : ""),
                                                translateLabel(u, u.getCustomerLabel()) + "-ID");
                                // Filling in the walk-in name overrides any picked customer in the
                                // report, because CustomerID is then forced to "0".
                                renderTextInput(response2, u, "AnonymousName",
                                                isNotNullString(getParamString(request, "AnonymousName"))
                                                                ? getSanitizedParam(request, "AnonymousName")
                                                                : "",
                                                translateLabel(u, "Walk-In") + " " + translateLabel(u, u.getContactNameLabel()));
                                renderTextInput(response2, u, "InvoiceID",
                                                isNotNullString(getParamString(request, "InvoiceID"))
                                                                ? getSanitizedParam(request, "InvoiceID")
                                                                : "",
                                                translateLabel(u, u.getInvoiceLabel()) + "-ID");

                                // The product picker fills the ProductID field, which becomes the
                                // "ProductID" filter key.
                                renderPopupPicker(response2, u, "productpicker", "ProductID",
                                                (isNotNullString(getParamString(request, "ProductID"))
                                                                ? getSanitizedParam(request, "ProductID")
                                                                : ""),
                                                translateLabel(u, u.getProductLabel()));
                                renderTextInput(response2, u, "StockID",
                                                isNotNullString(getParamString(request, "StockID"))
                                                                ? getSanitizedParam(request, "StockID")
                                                                : "",
                                                translateLabel(u, "Stock") + "-ID");
                                renderTextInput(response2, u, "Note",
                                                isNotNullString(getParamString(request, "Note"))
                                                                ? getSanitizedParam(request, "Note")
                                                                : "",
                                                translateLabel(u, "Name/Description"));

                                // The category and class pickers appear only when product
                                // attributes are on, the same setting that turns on category
                                // grouping in the table.
                                if (u.getSettingInt("UseProductsAttributes") == 1) {
                                        writeProductCategoryPicker(response2, servletPath, u);
                                        writeProductClassPicker(response2, servletPath, u);
                                }

                                // Paid offers Any ("" and so no filter), YES ("1") or Pending
                                // ("0"). The select is not prefilled from the request.
                                writeFormGroupField(response2, u, translateLabel(u, "Paid"),
                                                "<select class=\"form-control\" name=\"Paid\" "
                                                                + "><option value=\"\">"
                                                                + translateLabel(u, "Any")
                                                                + "</option>"

                                                                + "<option value=\"1\">" + translateLabel(u, "YES") + "</option>"
                                                                + "<option value=\"0\">" + translateLabel(u, "Pending") + "</option>"
                                                                + "</select>");

                                // The Supplied select is hidden with CSS when invoiced items are
                                // auto-supplied. It stays in the form, and its default Any value
                                // adds no filter.
                                appendString(response2,
                                                "<div style=\""
                                                                + (u.getInvoicedItemsAutoSupplied() == 1
                                                                                ? "display:none;"
                                                                                : "")
                                                                + "\">");
                                writeFormGroupField(response2, u,
                                                translateLabel(u, "Supplied"),
                                                "<select class=\"form-control\" name=\"Supplied\"  >"
                                                                + "<option value='' >" + translateLabel(u, "Any")
                                                                + "</option>"
                                                                + "<option value='1' >" + translateLabel(u, "YES") + "</option>"
                                                                + "<option value='0'>" + translateLabel(u, "NO") + "</option>"
                                                                + "</select>");
                                appendString(response2, "</div>");
                                // UnitPrice is matched as given, under the "UnitPrice" key, by
                                // buildInvoiceItemsQuery.
                                renderTextInput(response2, u, "UnitPrice",
                                                isNotNullString(getParamString(request, "UnitPrice"))
                                                                ? getSanitizedParam(request, "UnitPrice")
                                                                : "",
                                                translateLabel(u, "Unit Price"));
                                renderPopupPicker(response2, u, "supplierpicker", "SupplierID",
                                                (isNotNullString(getParamString(request, "SupplierID"))
                                                                ? getSanitizedParam(request, "SupplierID")
                                                                : ""),
                                                translateLabel(u, u.getSupplierLabel()));
                                // For users lacking right 244, any value chosen here is replaced
                                // by their own id when the report runs.
                                renderPopupPicker(response2, u, "userpicker", "UserID",
                                                (isNotNullString(getParamString(request, "UserID"))
                                                                ? getSanitizedParam(request, "UserID")
                                                                : ""),
                                                translateLabel(u, u.getUserLabel()) + "-ID");
                                // The fetch form is written last, after every filter field.
                                writeFetchDataForm(response2, u, servletPath);
                                break;
                        }
                }
                // Every branch ends here. The title is translated as one phrase built around the
                // product label, and rpMode is passed through with the buffer.
                renderResponse(request, response, database, u,
                                translateLabel(u, "Sold " + u.getProductLabel() + "s Summary"),
                                response2, rpMode);
        }



        // Returns a fixed description string for the servlet container.
        @Override
        public String getServletInfo() {
                return "Servlet/Page Sales_InvoiceViewItems";
        }

}
