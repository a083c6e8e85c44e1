/*
 * Serves a sold-items report over invoice lines, either as a search form, an HTML table or an XML
 * document, chosen by the rpMode request parameter. For modes 1 to 3 it gathers filters from the
 * request into a map, hands them with two flags to SqlQueries.buildProformaAmountQuery, wraps the
 * result with the paging prefix and limit from createPageInfo, and walks the rows once. That one
 * pass both writes each row and adds its quantity, amount and discount into per-currency
 * CurrencyTotals, which are written as summary lines after the rows. The StringBuilder is filled
 * in document order and handed to renderResponse at the end, whichever branch ran.
 */
import java.util.HashMap;
import java.util.Map;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Both the bare path and the path ending in .jsp map to this servlet, so links built either way
 * reach the same handler.
 */
@WebServlet(name = "Sales_InvoiceViewItems_Pro", urlPatterns = {"/Sales_InvoiceViewItems_Pro", "/Sales_InvoiceViewItems_Pro.jsp"})
public class SalesInvoiceViewItemsProServlet extends BankedCashServlet {

    // Checks access, reads rpMode and fills one StringBuilder; modes 1 and 2 append a table or XML
    // built from the query, 4 and 5 append nothing, and any other value appends the search form.
    // Every path falls through to the single renderResponse call, so nothing is written to the
    // response before the switch ends.
    @Override
    public void processRequest(HttpServletRequest request, HttpServletResponse response, MySqlDatabase db, UserContext userContext) {
        renderPage(request, response, userContext, db);

        // Module check with id 13 applies to every mode; the deleted-items view below needs a
        // second check with id 220 on top of it.
        hasModuleAccess(request, userContext, db, "13", true);
        // A non-blank del parameter switches the report to deleted items; the flag is passed to
        // the query builder, added to printer links and the XML, keeps revert off, adds a hidden
        // field to the form and changes the page title.
        boolean del = false;
        if (isNotBlank(getParam(request, "del"))) {
            hasModuleAccess(request, userContext, db, "220", true);
            del = true;
        }
        // The script name is used only by the search-form branch, as the target of the category
        // and class pickers and of the fetch form.
        String pageUrl = this.getScriptName(request);
        StringBuilder sb = new StringBuilder();
        // Values 1 to 3 run the report, 4 and 5 produce an empty body, and any other value,
        // including whatever getIntParam yields for a missing parameter, shows the search form.
        int rpMode = getIntParam(request, "rpMode");

        // Cases 1, 2 and 3 share one block, so every filter and the query run the same way for all
        // three; only the output appended depends on the exact mode.
        switch (rpMode) {
            case 1:
            case 2:
            case 3: {
                // Start and stop dates come from the shared helpers and are only added to the
                // filter map when non-blank, so an empty result leaves that side of the range
                // open.
                String startDate = this.getStartDateFilter(request, userContext);
                String stopDate = this.getStopDateFilter(request, userContext);

                // The location filter string goes into the map under LocationID, so the query is
                // narrowed by the issuer locations this helper returns for the user.
                String issuerLocationIds = this.buildLocationFilter(request, userContext, db);
                // The currency option decides, in the row loop, whether amounts are converted with
                // ToGCRate and pooled under one total (option 1) or kept in the row's own currency
                // and totalled per currency.
                int baseCurrencyId = this.getCurrencyOption(request);
                this.getCurrencyColumnSql(baseCurrencyId);

                String stockId = "";
                String userId = "";
                String qty = "";
                String supplierId = "";

                // DateObject names the date column to filter on and defaults to DateTime; the
                // search form offers DateTime, DateTimeWritten and -1.
                String dateObject = "DateTime";
                if (isNotBlank(this.getParamString(request, "DateObject"))) {
                    dateObject = this.getSanitizedParam(request, "DateObject");
                }
                // With -1 both dates are cleared, so neither startDate nor stopDate reaches the
                // map and no date range is applied, while DateObject itself is still passed as -1.
                if (dateObject.equalsIgnoreCase("-1")) {
                    startDate = "";
                    stopDate = "";
                }
                String warehouse = "";
                String warehouseId = "";
                String customerId = "";
                String invoiceId = "";
                String currency = "";
                String productId = "";
                String note = "";
                String unitPrice = "";
                String suppliedStatus = "";
                String categoryId = "";
                String classId = "";
                String paid_tb = "";
                String anonymousName = "";

                // Each filter below follows one pattern: read only when the raw parameter passes
                // isNotNullString, sanitized, otherwise left as the empty string, so the
                // isNotBlank checks further down skip it.
                if (this.isNotNullString(this.getParamString(request, "WareHouse"))) {
                    warehouse = this.getSanitizedParam(request, "WareHouse");
                }
                if (this.isNotNullString(this.getParamString(request, "WareHouseID"))) {
                    warehouseId = this.getSanitizedParam(request, "WareHouseID");
                }
                if (this.isNotNullString(this.getParamString(request, "CustomerID"))) {
                    customerId = this.getSanitizedParam(request, "CustomerID");
                }
                if (this.isNotNullString(this.getParamString(request, "InvoiceID"))) {
                    invoiceId = this.getSanitizedParam(request, "InvoiceID");
                }
                if (this.isNotNullString(this.getParamString(request, "Currency"))) {
                    currency = this.getSanitizedParam(request, "Currency");
                }
                if (this.isNotNullString(this.getParamString(request, "ProductID"))) {
                    productId = this.getSanitizedParam(request, "ProductID");
                }
                if (this.isNotNullString(this.getParamString(request, "StockID"))) {
                    stockId = this.getSanitizedParam(request, "StockID");
                }
                if (this.isNotNullString(this.getParamString(request, "UserID"))) {
                    userId = this.getSanitizedParam(request, "UserID");
                }
                if (this.isNotNullString(this.getParamString(request, "Note"))) {
                    note = this.getSanitizedParam(request, "Note");
                }
                if (this.isNotNullString(this.getParamString(request, "Qty"))) {
                    qty = this.getSanitizedParam(request, "Qty");
                }
                if (this.isNotNullString(this.getParamString(request, "UnitPrice"))) {
                    unitPrice = this.getSanitizedParam(request, "UnitPrice");
                }
                if (this.isNotNullString(this.getParamString(request, "Supplied"))) {
                    suppliedStatus = this.getSanitizedParam(request, "Supplied");
                }
                if (this.isNotNullString(this.getParamString(request, "SupplierID"))) {
                    supplierId = this.getSanitizedParam(request, "SupplierID");
                }
                if (this.isNotNullString(this.getParamString(request, "CategoryID"))) {
                    categoryId = this.getSanitizedParam(request, "CategoryID");
                }
                if (this.isNotNullString(this.getParamString(request, "ClassID"))) {
                    classId = this.getSanitizedParam(request, "ClassID");
                }
                if (this.isNotNullString(this.getParamString(request, "Paid"))) {
                    paid_tb = this.getSanitizedParam(request, "Paid");
                }

                // A walk-in name turns the search to anonymous customers: CustomerID is forced to
                // 0 whatever was typed, and the customer flag tells the query builder to use the
                // anonymous-name form of the query.
                boolean customer = false;
                if (this.isNotBlank(this.getParamString(request, "AnonymousName"))) {
                    anonymousName = this.getSanitizedParam(request, "AnonymousName");
                    customerId = "0";
                    customer = true;
                }

                // Ordering is passed as the literal 1, so rows come back sorted on the first
                // selected column, whatever that is in the built query.
                String orderBy = "1";

                // The raw map carries only the filters that are non-blank; a key that is absent
                // means no condition for that field, so adding a filter here also requires the
                // query builder to read the same key.
                Map repmap = new HashMap();

                if (isNotBlank(invoiceId)) {
                    repmap.put("InvoiceID", invoiceId);
                }

                if (isNotBlank(customerId)) {
                    repmap.put("CustomerID", customerId);
                }

                if (isNotBlank(anonymousName)) {
                    repmap.put("AnonymousName", anonymousName);
                }

                if (isNotBlank(suppliedStatus)) {
                    repmap.put("Supplied", suppliedStatus);
                }

                if (isNotBlank(supplierId)) {
                    repmap.put("SupplierID", supplierId);
                }

                if (isNotBlank(issuerLocationIds)) {
                    repmap.put("LocationID", issuerLocationIds);
                }

                if (isNotBlank(stockId)) {
                    repmap.put("StockID", stockId);
                }

                if (isNotBlank(userId)) {
                    repmap.put("UserID", userId);
                }

                if (isNotBlank(productId)) {
                    repmap.put("ProductID", productId);
                }

                if (isNotBlank(note)) {
                    repmap.put("Note", note);
                }
                if (isNotBlank(currency)) {
                    repmap.put("Currency", currency + "");
                }

                if (isNotBlank(qty)) {
                    repmap.put("Qty", qty);
                }
                if (isNotBlank(unitPrice)) {
                    repmap.put("UnitPrice", unitPrice);
                }
                if (isNotBlank(warehouse)) {
                    repmap.put("WareHouse", warehouse);
                }
                if (isNotBlank(warehouseId)) {
                    repmap.put("WareHouseID", warehouseId);
                }
                if (isNotBlank(startDate)) {
                    repmap.put("startDate", startDate);
                }
                if (isNotBlank(stopDate)) {
                    repmap.put("stopDate", stopDate);
                }

                if (isNotBlank(dateObject)) {
                    repmap.put("DateObject", dateObject);
                }

                if (isNotBlank(categoryId)) {
                    repmap.put("CategoryID", categoryId);
                }
                if (isNotBlank(classId)) {
                    repmap.put("ClassID", classId);
                }

                if (isNotBlank(paid_tb)) {
                    repmap.put("Paid", paid_tb);
                }

                // A user without access id 244 is limited to their own lines: the put replaces any
                // UserID taken from the request, so the filter cannot be widened to other staff.
                if (!userContext.hasAccessId(244)) {
                    repmap.put("UserID", userContext.getUserId() + "");
                }
                repmap.put("orderby", orderBy);
                // The page info supplies both the SELECT prefix and the limit clause, so the
                // paging parts wrap the built query on both sides.
                QueryParts qp = this.createPageInfo(request, userContext);
                // The builder returns the query body without the word SELECT, which is why the
                // keyword and the paging prefix are placed in front of it here.
                String qry = "SELECT " + qp.getSelectPrefix() + SqlQueries.buildProformaAmountQuery(customer, del, repmap);

                // The limit goes last, after the whole built query, and this limited text is also
                // what the pagination helpers receive.
                qry = qry + " " + qp.limitClause;
                QueryResult rs = db.executeQuery(qry);
                // rno counts the rows read; it numbers each XML row as SN and gives the Total
                // Records figure after the loop.
                int rno = 0;
                int rc = 0;
                // The revert permission comes from access id 149 and is sent only in the XML
                // header as 1 or 0.
                boolean canRevert = userContext.hasAccessId(149);
                String canRevertTransactions = "0";
                if (canRevert) {
                    canRevertTransactions = "1";
                }

                // When invoiced items are marked supplied automatically, the Supplied column is
                // left out of the table header, each table row and the XML flag, and hidden in the
                // search form.
                boolean shouldShowSupplied = true;

                if (userContext.getInvoicedItemsAutoSupplied() == 1) {
                    shouldShowSupplied = false;
                }

                // Deleted lines are never offered for revert, whatever the user's access.
                if (del) {
                    canRevertTransactions = "0";
                }

                // The header columns must match the cells appended per row below: Supplied,
                // Discount with %, and Category with Class appear only under the same conditions
                // that add their cells, so changing one side without the other shifts every later
                // column.
                if (rpMode == 1) {
                    this.appendString(sb, "<div  class=\"scrolldiv table-responsive\"><table class=\"advtablesorter table table-condensed table-striped table-hover\" >"
                            + "<thead><tr><th class=\"notaggregateable\" st=\"1\" >" + this.translateLabel(userContext, userContext.getInvoiceLabel()) + " ID</th>"
                            + "<th st=\"0\">" + this.translateLabel(userContext, userContext.getCustomerLabel()) + "</th>"
                            + "<th class=\"aggdate\" st=\"4\">" + this.translateLabel(userContext, "Date/Time") + "</th>"
                            + (shouldShowSupplied ? "<th title=\"" + this.translateLabel(userContext, "Supplied") + "\" st=\"0\" >" + this.translateLabel(userContext, "Sup") + "</th>" : "")
                            + "<th title=\"" + this.translateLabel(userContext, "Paid") + "\" st=\"0\">PD</th>"
                            + "<th st=\"0\">" + this.translateLabel(userContext, "Name") + "</th>"
                            + "<th class=\"aggregateable\" st=\"2\" >" + this.translateLabel(userContext, "Qty") + "</th>"
                            + (userContext.getSettingInt("CustomersCanGetDiscountDuringInvoicing") == 1 ? "<th class=\"aggregateable\" st=\"2\">" + this.translateLabel(userContext, "Discount") + "</th>" + "<th st=\"1\">%</th>" : "")
                            + "<th st=\"2\">" + this.translateLabel(userContext, "Unit Price") + "</th>"
                            + "<th class=\"aggregateable\" st=\"2\" >" + this.translateLabel(userContext, "Amount") + "</th>"
                            + "<th st=\"1\">" + this.translateLabel(userContext, "Stock") + " ID</th>"
                            + "<th title=\"" + this.translateLabel(userContext, userContext.getProductLabel()) + " ID\" st=\"1\">PID</th>"
                            + "<th  st=\"0\">" + this.translateLabel(userContext, userContext.getWareHouseLabel()) + "</th>"
                            + "<th class=\"aggdate\" st=\"4\">" + this.translateLabel(userContext, "Date/Time Written") + "</th>"
                            + "<th title=\"" + this.translateLabel(userContext, "Written By") + "\" st=\"1\" >UID</th>"
                            + (userContext.getSettingInt("UseProductsAttributes") == 1 ? "<th st=\"0\">" + this.translateLabel(userContext, userContext.getCategoryLabel()) + "</th>"
                            + "<th st=\"0\">" + this.translateLabel(userContext, userContext.getClassLabel()) + "</th> \n" : "") + "<th title=\"" + this.translateLabel(userContext, userContext.getSupplierLabel()) + " ID\" st=\"0\">SID</th>"
                            + "</tr></thead><tbody>");

                }

                // The XML opens with the paging data and settings the client needs to lay out
                // rows: SD and PA mirror the discount and attributes settings, and del is 1 or
                // empty; the data element is closed only after the totals.
                if (rpMode == 2) {
                    this.appendString(sb, "<data>" + buildPaginationXml(userContext, db, qp, qry)
                            + "<SD>" + userContext.getSettingInt("CustomersCanGetDiscountDuringInvoicing") + "</SD>"
                            + "<PA>" + userContext.getSettingInt("UseProductsAttributes") + "</PA>"
                            + "<CanRevertTransactions>" + canRevertTransactions + "</CanRevertTransactions>"
                            + "<CanViewSupplied>" + (shouldShowSupplied == true ? "1" : "0") + "</CanViewSupplied>"
                            + "<del>" + (del ? "1" : "") + "</del>");
                }

                // Totals are keyed by currency id; under currency option 1 every row uses key 0,
                // so there is a single group.
                HashMap<Integer, CurrencyTotals> currencyTotalsMap = new HashMap<>();

                while (rs.next()) {
                    if (rc == 1) {
                        rc = 0;
                    } else {
                        rc = 1;
                    }
                    rno++;

                    int stockv = 0;
                    int currencyId = 0;
                    // The rate stays 1.0 unless option 1 is chosen, so in per-currency mode
                    // amounts are shown and summed unconverted.
                    float gcurrencyRate = 1.0f;

                    // Option 1 converts amounts to the global currency; otherwise totals are kept per currency
                    switch (baseCurrencyId) {
                        case 1:
                            gcurrencyRate = rs.getFloat("ToGCRate");
                            break;
                        default:
                            currencyId = rs.getInt("Currency");
                            break;
                    }

                    // Get-or-create: the first row of a currency makes its totals object, later
                    // rows of that currency add into it.
                    CurrencyTotals currencyTotals = currencyTotalsMap.get(currencyId);
                    if (currencyTotals == null) {
                        currencyTotals = new CurrencyTotals(currencyId);
                        currencyTotalsMap.put(currencyId, currencyTotals);
                    }

                    // Slot 1 sums Qty, slot 2 sums the Amount column times the rate, slot 3 sums
                    // discount per item times Qty times the rate; for example a row with Qty 3,
                    // ItemDiscount 2 and rate 1.5 adds 9 to slot 3.
                    currencyTotals.add(1, rs.getDouble("Qty"));
                    currencyTotals.add(2, rs.getDouble("Amount") * gcurrencyRate);
                    currencyTotals.add(3, rs.getDouble("ItemDiscount") * rs.getDouble("Qty") * gcurrencyRate);

                    // Each table row repeats the header's conditions; walk-in rows with CustomerID
                    // 0 show the id and name as plain text, others link to the customer details
                    // page.
                    if (rpMode == 1) {

                        this.appendString(sb, "<tr><td><a onclick=\"loadPrintPop('Sales_InvoicePrinter" + '.' + "jsp?_durl=1&" + "ID=" + rs.getString("InvoiceID")
                                + "&rto=1&del=" + (del ? "1" : "") + "','Print " + userContext.getInvoiceLabel()
                                + ":" + rs.getString("InvoiceID") + "')\" title=\"" + "View Details/Print  ID:" + rs.getString("InvoiceID") + "\">"
                                + "" + rs.getString("InvoiceID") + "" + "</a></td>" + "<td>" + ((rs.getInt("CustomerID") == 0) ? rs.getString("CustomerID") + " : " + rs.getString("CustomerNameMerged")
                                + "" : "<a href=\"Cust_Details" + '.' + "jsp?_durl=1&ID=" + rs.getString("CustomerID") + "\" title=\"" + this.translateLabel(userContext, "Details of") + " "
                                + this.translateLabel(userContext, userContext.getCustomerLabel())
                                + " with ID:" + rs.getString("CustomerID") + "\">" + rs.getString("CustomerNameMerged") + "</a>") + "</td>"
                                + "<td>" + this.formatDateAmPm(userContext.timeZoneOffset, rs.getString("DateTime") + " " + rs.getString("DateTime_")) + "</td>"
                                + "" + (shouldShowSupplied == true ? "<td>" + (rs.getInt("Supplied") == 1 ? "<i class=\"taskicon green fa fa-check \" title=\"Supplied\" alt=\"1\"/>"
                                : "<i class=\"taskicon pending fa fa-exclamation-triangle\" title=\"Pending\"  alt=\"0\"/>") + "</td>" : "") + "<td>" + ((rs.getInt("Paid") == 1) ? "<i class=\"taskicon green fa fa-check \" title=\"Yes\"  alt=\"Yes\"/>"
                                : "<i class=\"taskicon pending fa fa-exclamation-triangle\" title=\"Pending\"  alt=\"No\"/>") + "</td>"
                                + "<td>" + rs.getString("Product") + " " + this.escapeHtmlNumeric(rs.getString("Note")) + "</td>\t\n"
                                + "<td>" + this.formatAmountUnit(rs.getDouble("Qty"), rs.getString("Measure")) + "</td>"
                                + (userContext.getSettingInt("CustomersCanGetDiscountDuringInvoicing") == 1 ? "<td>" + this.formatDoubleWithPrefix(rs.getDouble("ItemDiscount") * rs.getDouble("Qty")
                                * gcurrencyRate, userContext.getCurrencyEntityById(currencyId)) + "</td>" + "<td>" + this.formatDouble(rs.getDouble("DPercent")) + "</td>" : "")
                                + "<td>" + this.formatDoubleWithPrefix(rs.getDouble("UnitPriceE") * gcurrencyRate, userContext.getCurrencyEntityById(currencyId)) + "</td>" + "<td>" + this.formatDoubleWithPrefix(rs.getDouble("UnitPriceE")
                                * rs.getDouble("Qty") * gcurrencyRate, userContext.getCurrencyEntityById(currencyId)) + "</td>" + "<td>" + "<a href=\"StockCard" + '.' + "jsp?_durl=1&ID=" + rs.getString("StockID") + "\" title=\"View Stock Card/History\">" + "" + rs.getString("StockID")
                                + "" + "</a>" + "</td>"
                                + "<td>" + "<a href=\"Prod_ViewDetails" + '.' + "jsp?_durl=1&ID=" + rs.getString("ProductID") + "\" title=\"Details of Product with ID:" + rs.getString("ProductID") + "\">"
                                + "" + rs.getString("ProductID") + "" + "</a>" + "</td>"
                                + "<td>" + rs.getString("WareHouse") + "</td>"
                                + "<td>" + this.formatDateAmPm(userContext.timeZoneOffset, rs.getString("DateTimeWritten") + " " + rs.getString("DateTimeWritten_")) + "</td>"
                                + "<td>" + rs.getString("UserID") + " : " + userContext.getStaffNameByIndex(rs.getInt("UserID")) + "</td>"
                                + (userContext.getSettingInt("UseProductsAttributes") == 1 ? "<td>" + rs.getString("Category") + "</td>" + "<td>" + rs.getString("Class") + "</td>" : "")
                                + "<td><a  href=\"Supp_Details" + '.' + "jsp?_durl=1&ID=" + rs.getString("SupplierID") + "\" title=\"Details of " + userContext.getSupplierLabel() + " with ID:" + rs.getString("SupplierID") + "\">" + "" + rs.getString("SupplierID")
                                + "" + "</a>" + "</td>\t" + "</tr>");
                    }

                    // XML rows carry the same data as table cells plus raw unit prices and ids;
                    // every price is multiplied by the rate and formatted to two decimals, and
                    // Amount is UnitPriceE times Qty times the rate.
                    if (rpMode == 2) {
                        this.appendString(sb, "<Result "
                                + "SN=\"" + rno + "\" "
                                + "ID=\"" + rs.getString("ID") + "\" "
                                + "Supplied=\"" + rs.getInt("Supplied") + "\" "
                                + "Paid=\"" + rs.getInt("Paid") + "\" "
                                + "CustomerID=\"" + rs.getString("CustomerID") + "\" "
                                + "CustomerName=\"" + rs.getString("CustomerNameMerged") + "\" "
                                + "InvoiceID=\"" + rs.getString("InvoiceID") + "\" "
                                + "StockID=\"" + rs.getString("StockID") + "\" "
                                + "DateTime=\"" + this.formatDateAmPm(userContext.timeZoneOffset, rs.getString("DateTime") + ' ' + rs.getString("DateTime_")) + "\" "
                                + "DateTimeWritten=\"" + this.formatDateAmPm(userContext.timeZoneOffset, rs.getString("DateTimeWritten") + ' ' + rs.getString("DateTimeWritten_")) + "\" "
                                + "ProductID=\"" + rs.getString("ProductID") + "\" "
                                + "Measure=\" " + rs.getString("Measure") + "\" "
                                + "Note=\"" + this.escapeHtmlNumeric(rs.getString("Note")) + "\" "
                                + "Product=\"" + rs.getString("Product") + "\" "
                                + "Qty=\"" + this.formatNumber(rs.getDouble("Qty"), 2) + "\" "
                                + "CanRevert=\"" + stockv + "\" "
                                + "WareHouse=\"" + rs.getString("WareHouse") + "\" "
                                + "UserID=\"" + rs.getString("UserID") + " : " + userContext.getStaffNameByIndex(rs.getInt("UserID")) + "\" "
                                + "CategoryID=\"" + rs.getString("CategoryID") + "\" "
                                + "ClassID=\"" + rs.getString("ClassID") + "\" "
                                + "Category=\"" + rs.getString("Category") + "\" "
                                + "Class=\"" + rs.getString("Class") + "\" "
                                + "SupplierID=\"" + rs.getString("SupplierID") + "\" "
                                + "Currency=\"" + (userContext.getCurrencyEntityById(currencyId)) + " \" \n"
                                + "Discount=\"" + this.formatNumber(rs.getDouble("ItemDiscount") * rs.getDouble("Qty") * gcurrencyRate, 2) + "\" "
                                + "UnitPrice=\"" + this.formatNumber(rs.getDouble("UnitPrice") * gcurrencyRate, 2) + "\" "
                                + "UnitPriceE=\"" + this.formatNumber(rs.getDouble("UnitPriceE") * gcurrencyRate, 2) + "\" "
                                + "UnitPriceA=\"" + this.formatNumber(rs.getDouble("UnitPriceA") * gcurrencyRate, 2) + "\" "
                                + "Amount=\"" + this.formatNumber(rs.getDouble("UnitPriceE") * rs.getDouble("Qty") * gcurrencyRate, 2) + "\" " + "/>\t");
                    }
                }

                // The result set is closed before the footer is written, since everything after
                // the loop works only from rno and the totals map.
                rs.close();
                // Order matters in the table footer: the table body is closed first, then
                // pagination, then the record count, then the per-currency sums appended below.
                if (rpMode == 1) {
                    this.appendString(sb, "</tbody></table></div>");
                    this.appendString(sb, buildPaginationNav(userContext, db, qp, qry));
                    this.appendString(sb, this.buildTotalsHtml(userContext, qp, this.translateLabel(userContext, "Total") + " " + this.translateLabel(userContext, "Records"), this.formatDouble((double) rno)));
                }

                // The record count is written with an empty Currency so it is told apart from the
                // currency sums that follow.
                if (rpMode == 2) {
                    this.appendString(sb, "<Totals Currency=\"\" Name=\"" + "Total Records" + "\" Value=\"" + this.formatDouble((double) rno) + "\"/>");
                }
                // One block of sums is written per currency group; HashMap iteration has no fixed
                // order, so with several currencies the groups may appear in any order.
                currencyTotalsMap.forEach((currencyId, currencyTotal) -> {
                    if (rpMode == 1) {
                        this.appendString(sb, this.buildTotalsHtml(userContext, this.translateLabel(userContext, "Sum (Qty)"), this.formatNumber(currencyTotal.getTotal(1), 2)));
                        this.appendString(sb, this.buildTotalsHtml(userContext, this.translateLabel(userContext, "Sum (Amount)"),
                                this.formatDoubleWithPrefix(currencyTotal.getTotal(2), userContext.getCurrencyEntityById(currencyTotal.getCurrencyId()))));

                        if (userContext.getSettingInt("CustomersCanGetDiscountDuringInvoicing") == 1) {
                            this.appendString(sb, this.buildTotalsHtml(userContext,
                                    this.translateLabel(userContext, "Sum (Discount)"),
                                    this.formatDoubleWithPrefix(currencyTotal.getTotal(3), userContext.getCurrencyEntityById(currencyTotal.getCurrencyId()))));
                        }
                    }

                    // In XML the quantity sum carries no Currency attribute, while the amount and
                    // discount sums name their currency, and the discount sum appears only when
                    // the discount setting is 1.
                    if (rpMode == 2) {
                        this.appendString(sb, "<Totals   "
                                + " Name=\"" + "Sum (Qty)\" "
                                + "Value=\"" + this.formatNumber(currencyTotal.getTotal(1), 2) + "\" " + "/>"
                                + "<Totals   "
                                + " Name=\"" + "Sum (Amount)\" "
                                + " Currency=\"" + userContext.getCurrencyEntityById(currencyTotal.getCurrencyId()) + " \""
                                + " Value=\"" + this.formatNumber(currencyTotal.getTotal(2), 2) + "\"/> \n");

                        if (userContext.getSettingInt("CustomersCanGetDiscountDuringInvoicing") == 1) {

                            this.appendString(sb, "<Totals   "
                                    + " Name=\"" + "Sum (Discount)\" "
                                    + " Currency=\"" + userContext.getCurrencyEntityById(currencyTotal.getCurrencyId()) + " \""
                                    + " Value=\"" + this.formatNumber(currencyTotal.getTotal(3), 2) + "\"/> \n"
                            );
                        }

                    }
                    // Each totals object is reset after its lines are written, and the map is
                    // cleared below, so nothing carries over once the report is built.
                    currencyTotal.reset();
                    currencyTotal = null;
                });

                currencyTotalsMap.clear();

                // Closing data comes last so the totals sit inside the same root element as the
                // rows.
                if (rpMode == 2) {
                    this.appendString(sb, "</data>");
                }
                break;
            }
            // These modes append nothing here, so renderResponse is called with an empty body.
            case 4:
            case 5:
                break;
            // The search form is built in field order; fields are prefilled from the matching
            // request parameters using the same isNotNullString and sanitize pattern as the report
            // branch.
            default: {
                this.writeSearchBox(sb, userContext, pageUrl, new String[]{"autosubmit", ((this.isNotBlank(this.getParamString(request, "autosubmit"))) ? "1" : "")});
                // Carrying del as a hidden field keeps a deleted-items search on the deleted view
                // when the form is submitted.
                this.appendString(sb, "" + ((del == true) ? "<input type=\"hidden\" name=\"del\" value=\"1\" />" : ""));
                this.renderBlankDateRange(sb, userContext);
                // The radio group defaults to DateTime and is checked from the current DateObject
                // parameter, matching the default used by the report branch.
                String dateObject_ = "DateTime";
                if (this.isNotBlank(this.getParamString(request, "DateObject"))) {
                    dateObject_ = this.getSanitizedParam(request, "DateObject");
                }
                this.writeFormGroupField(sb, userContext, this.translateLabel(userContext, "Date") + " " + this.translateLabel(userContext, "parameter") + " " + this.translateLabel(userContext, "to") + " " + this.translateLabel(userContext, "use"),
                        "<input rbig=\"1\" type=\"radio\" name=\"DateObject\" value=\"DateTime\"  " + ((this.equalsIgnoreCaseNullable(dateObject_, "DateTime")) ? "checked" : "")
                        + "    />" + this.translateLabel(userContext, "Value") + " " + this.translateLabel(userContext, "Date")
                        + "  &nbsp;&nbsp;&nbsp;&nbsp;<input rbig=\"1\" type=\"radio\" name=\"DateObject\" value=\"DateTimeWritten\" " + ((this.equalsIgnoreCaseNullable(dateObject_, "DateTimeWritten")) ? "checked" : "")
                        + " />" + this.translateLabel(userContext, "Date") + " " + this.translateLabel(userContext, "Written") + " \n"
                        + " &nbsp;&nbsp;&nbsp;&nbsp;<input rbig=\"1\" type=\"radio\" name=\"DateObject\" value=\"-1\"  /> " + this.translateLabel(userContext, "None") + "/" + this.translateLabel(userContext, "Ignore") + " " + this.translateLabel(userContext, "Date") + " \n");

                // The current Currency parameter is kept in a hidden field so the chosen currency
                // option survives a new search.
                this.appendHiddenCurrency(sb, userContext, this.isNotNullString(this.getParamString(request, "Currency")) ? this.getSanitizedParam(request, "Currency") : "");

                this.renderLocationSelect(sb, userContext);
                this.renderPopupPicker(sb, userContext, "warehousepicker", "WareHouseID", this.isNotNullString(this.getParamString(request, "WareHouseID")) ? this.getSanitizedParam(request, "WareHouseID") : "", this.translateLabel(userContext, userContext.getWareHouseLabel()));
                this.renderPopupPicker(sb, userContext, "customerpicker", "CustomerID", this.isNotNullString(this.getParamString(request, "CustomerID")) ? this.getSanitizedParam(request, "CustomerID") : "", this.translateLabel(userContext, userContext.getCustomerLabel()) + "-" + "ID");
                this.renderTextInput(sb, userContext, "AnonymousName", this.isNotNullString(this.getParamString(request, "AnonymousName")) ? this.getSanitizedParam(request, "AnonymousName") : "", this.translateLabel(userContext, "Walk-In") + " " + this.translateLabel(userContext, userContext.getContactNameLabel()));
                this.renderTextInput(sb, userContext, "InvoiceID", this.isNotNullString(this.getParamString(request, "InvoiceID")) ? this.getSanitizedParam(request, "InvoiceID") : "", this.translateLabel(userContext, userContext.getInvoiceLabel()) + "-ID");
                this.renderPopupPicker(sb, userContext, "productpicker", "ProductID", this.isNotNullString(this.getParamString(request, "ProductID")) ? this.getSanitizedParam(request, "ProductID") : "", this.translateLabel(userContext, userContext.getProductLabel()));
                this.renderTextInput(sb, userContext, "StockID", this.isNotNullString(this.getParamString(request, "StockID")) ? this.getSanitizedParam(request, "StockID") : "", this.translateLabel(userContext, "Stock") + "-" + "ID");
                this.renderTextInput(sb, userContext, "Note", this.isNotNullString(this.getParamString(request, "Note")) ? this.getSanitizedParam(request, "Note") : "", this.translateLabel(userContext, "Name/Description"));
                // Category and class pickers appear only when product attributes are in use,
                // matching the CategoryID and ClassID filters and columns of the report.
                if (userContext.getSettingInt("UseProductsAttributes") == 1) {

                    this.writeProductCategoryPicker(sb, pageUrl, userContext);

                    this.writeProductClassPicker(sb, pageUrl, userContext);

                }
                this.renderTextInput(sb, userContext, "Qty", this.isNotNullString(this.getParamString(request, "Qty")) ? this.getSanitizedParam(request, "Qty") : "", this.translateLabel(userContext, "Qty"));

                this.writeFormGroupField(sb, userContext, this.translateLabel(userContext, "Paid"), "<select class=\"form-control\" name=\"Paid\" >"
                        + "<option value=\"\">" + this.translateLabel(userContext, "Any") + "</option>"
                        + "<option value=\"1\">" + this.translateLabel(userContext, "YES") + "</option>"
                        + "<option value=\"0\">" + this.translateLabel(userContext, "Pending") + "</option>"
                        + "</select>");

                // The Supplied selector is always written but hidden by style when items are
                // supplied automatically, so the form keeps the same fields in both cases.
                this.appendString(sb, "<div style=\"" + ((userContext.getInvoicedItemsAutoSupplied() == 1) ? "display:none;" : "") + "\">");
                this.writeFormGroupField(sb, userContext, this.translateLabel(userContext, "Supplied"),
                        "<select class=\"form-control\" name=\"Supplied\"  >"
                        + "<option value='' >" + this.translateLabel(userContext, "Any") + "</option>"
                        + "<option value='1' >" + this.translateLabel(userContext, "YES") + "</option>"
                        + "<option value='0'>" + this.translateLabel(userContext, "NO") + "</option>"
                        + "</select>");
                this.appendString(sb, "</div>");
                this.renderTextInput(sb, userContext, "UnitPrice", this.isNotNullString(this.getParamString(request, "UnitPrice")) ? this.getSanitizedParam(request, "UnitPrice") : "", this.translateLabel(userContext, "Unit Price"));
                this.renderPopupPicker(sb, userContext, "supplierpicker", "SupplierID", this.isNotNullString(this.getParamString(request, "SupplierID")) ? this.getSanitizedParam(request, "SupplierID") : "", this.translateLabel(userContext, userContext.getSupplierLabel()));
                this.renderPopupPicker(sb, userContext, "userpicker", "UserID", this.isNotNullString(this.getParamString(request, "UserID")) ? this.getSanitizedParam(request, "UserID") : "", this.translateLabel(userContext, userContext.getUserLabel()) + "-" + "ID");
                // The fetch form posts back to this page's own script name, so the report modes
                // are served by the same servlet.
                this.writeFetchDataForm(sb, userContext, pageUrl);
                break;
            }
        }
        // The page title gains DELETED when the deleted view is active; the body and rpMode are
        // handed on for rendering.
        this.renderResponse(request, response, db, userContext,
                this.translateLabel(userContext, " View") + " " + (del ? " " + this.translateLabel(userContext, "DELETED") + " " : "") + " "
                + this.translateLabel(userContext, "Sold Products"), sb, rpMode);
    }

    // Returns a fixed description string for the container.
    @Override
    public String getServletInfo() {
        return "Servlet/Page Sales_InvoiceViewItems";
    }

}
