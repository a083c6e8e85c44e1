/*
 * Renders the stock-intake view page in one of several modes chosen by the rpMode request
 * parameter. Mode 1 draws an HTML table and mode 2 writes an XML document. Modes 1, 2 and 3 read
 * the filter parameters, build a map from the non-blank ones, and run the stock-intake query with
 * a paging prefix and limit. Modes 4 and 5 add nothing, and any other value renders the search
 * form. Users with access id 243 also get unit price and amount columns plus per-currency quantity
 * and amount totals. Every mode ends by passing the built content to renderResponse.
 */
import java.util.HashMap;
import java.util.Map;
import java.util.function.BiConsumer;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet(name = "StockIntakeView", urlPatterns = { "/StockIntakeView", "/StockIntakeView.jsp" })
public class StockIntakeViewServlet extends BankedCashServlet {
    @Override
    public void processRequest(final HttpServletRequest request, final HttpServletResponse response, final MySqlDatabase database, final UserContext ctx) {
        // Page rendering setup runs first, and the module access check for ids 90, 92, 91 and 93
        // follows it.
        this.renderPage(request, response, ctx, database);
        hasAnyModuleAccess(request, ctx, database, "90,92,91,93", true);
        final String scriptName = getScriptName(request);
        StringBuilder htmlBuilder = new StringBuilder();
        QueryResult rs = null;
        // rpMode 1 renders an HTML table, 2 renders XML data; any other mode shows the search form
        final int rpMode = getIntParam(request, "rpMode");
        String startDate;
        String stopDate;
        String locationFilter;
        int showCurrencySymbol;
        String dateObjectType;
        int si;
        switch (rpMode) {
            default:
                // The autosubmit flag becomes "1" only when the autosubmit parameter is non-blank.
                // The form id is the script name followed by "Stockintakeviewform".
                this.writeSearchBox(htmlBuilder, ctx, scriptName, new String[] { "autosubmit", (isNotBlank(getParamString(request, "autosubmit"))) ? "1" : "", "id", scriptName + "Stockintakeviewform" });
                this.renderBlankDateRange(htmlBuilder, ctx);
                // DateRegistered is checked by default, which matches the default dateObjectType
                // used when the query runs.
                this.writeFormGroupField(htmlBuilder, ctx, this.translateLabel(ctx, "Date") + " " + this.translateLabel(ctx, "parameter") + " " + this.translateLabel(ctx, "to") + " " + this.translateLabel(ctx, "use"), "<input rbig=\"1\" type=\"radio\" name=\"DateObject\" value=\"DateRegistered\"  checked    />Date Registered &nbsp;&nbsp;&nbsp;&nbsp;<input rbig=\"1\" type=\"radio\" name=\"DateObject\" value=\"DatePurchased\"  />Date Supplied \n");
                // Each field is prefilled with the sanitized request value when the parameter is
                // present, or with an empty string otherwise.
                this.appendCurrencyOption(htmlBuilder, ctx, (isNotNullString(getParamString(request, "Currency"))) ? getSanitizedParam(request, "Currency") : "");
                this.renderLocationSelect(htmlBuilder, ctx, "90,92");
                this.renderPopupPicker(htmlBuilder, ctx, "warehousepicker", "WareHouseID", (isNotNullString(getParamString(request, "WareHouseID"))) ? getSanitizedParam(request, "WareHouseID") : "", this.translateLabel(ctx, ctx.getWareHouseLabel()), new String[0]);
                this.renderTextInput(htmlBuilder, ctx, "ID", (isNotNullString(getParamString(request, "ID"))) ? getSanitizedParam(request, "ID") : "", this.translateLabel(ctx, "Stock-Intake") + "-ID");
                this.renderTextInput(htmlBuilder, ctx, "StockID", (isNotNullString(getParamString(request, "StockID"))) ? getSanitizedParam(request, "StockID") : "", this.translateLabel(ctx, "Stock") + "-ID");
                this.renderTextInput(htmlBuilder, ctx, "BatchRefNo", (isNotNullString(getParamString(request, "BatchRefNo"))) ? getSanitizedParam(request, "BatchRefNo") : "", this.translateLabel(ctx, "Batch/Ref-No"));
                this.renderTextInput(htmlBuilder, ctx, "Notes", (isNotNullString(getParamString(request, "Notes"))) ? getSanitizedParam(request, "Notes") : "", this.translateLabel(ctx, "Notes"));
                this.renderPopupPicker(htmlBuilder, ctx, "productpicker", "ProductID", (isNotNullString(getParamString(request, "ProductID"))) ? getSanitizedParam(request, "ProductID") : "", this.translateLabel(ctx, ctx.getProductLabel()), new String[0]);
                this.renderPopupPicker(htmlBuilder, ctx, "supplierpicker", "SupplierID", (isNotNullString(getParamString(request, "SupplierID"))) ? getSanitizedParam(request, "SupplierID") : "", this.translateLabel(ctx, ctx.getSupplierLabel()), new String[0]);
                // The user picker always starts empty, unlike the other pickers, which echo their
                // request value.
                this.renderPopupPicker(htmlBuilder, ctx, "userpicker", "UserID", "", this.translateLabel(ctx, ctx.getUserLabel()) + "-ID", new String[0]);
                this.writeFetchDataForm(htmlBuilder, ctx, scriptName);
                break;
            // Modes 4 and 5 append nothing, so renderResponse receives an empty builder.
            case 5:
                break;
            case 4:
                break;
            // Mode 3 shares this branch. It runs the query and walks every row, but every output
            // step below checks for mode 1 or 2, so it appends nothing.
            case 3:
            case 2:
            case 1:
                startDate = this.getStartDateFilter(request, ctx);
                stopDate = this.getStopDateFilter(request, ctx);
                locationFilter = this.buildLocationFilter(request, ctx, database, "90,92");
                showCurrencySymbol = this.getCurrencyOption(request);
                dateObjectType = "DateRegistered";
                // The DateObject value replaces the DateRegistered default only when it is
                // non-blank.
                if (isNotBlank(getParamString(request, "DateObject"))) {
                    dateObjectType = getSanitizedParam(request, "DateObject");
                }
                String intakeid = "";
                // Presence is tested with isNotNullString when reading. The later map-building
                // step uses isNotBlank, so a value that is present but blank is read and then
                // dropped.
                if (isNotNullString(getParamString(request, "ID"))) {
                    intakeid = getSanitizedParam(request, "ID");
                }
                String stockid = "";
                if (isNotNullString(getParamString(request, "StockID"))) {
                    stockid = getSanitizedParam(request, "StockID");
                }
                String supplierid = "";
                if (isNotNullString(getParamString(request, "SupplierID"))) {
                    supplierid = getSanitizedParam(request, "SupplierID");
                }
                String product = "";
                // Product and WareHouse are read as text filters, although the search form renders
                // only the ProductID and WareHouseID pickers.
                if (isNotNullString(getParamString(request, "Product"))) {
                    product = getSanitizedParam(request, "Product");
                }
                String productid = "";
                if (isNotNullString(getParamString(request, "ProductID"))) {
                    productid = getSanitizedParam(request, "ProductID");
                }
                String warehouse = "";
                if (isNotNullString(getParamString(request, "WareHouse"))) {
                    warehouse = getSanitizedParam(request, "WareHouse");
                }
                String warehouseid = "";
                if (isNotNullString(getParamString(request, "WareHouseID"))) {
                    warehouseid = getSanitizedParam(request, "WareHouseID");
                }
                String currency = "";
                if (isNotNullString(getParamString(request, "Currency"))) {
                    currency = getSanitizedParam(request, "Currency");
                }
                String notes = "";
                if (isNotNullString(getParamString(request, "Notes"))) {
                    notes = getSanitizedParam(request, "Notes");
                }
                String batchrefno = "";
                if (isNotNullString(getParamString(request, "BatchRefNo"))) {
                    batchrefno = getSanitizedParam(request, "BatchRefNo");
                }
                String userID = "";
                if (isNotNullString(getParamString(request, "UserID"))) {
                    userID = getSanitizedParam(request, "UserID");
                }
                // A key is added only for a non-blank value, so an untouched field puts no entry
                // in the map passed to stockIntakeQuery.
                final Map params = new HashMap();
                if (isNotBlank(intakeid)) {
                    params.put("ID", intakeid);
                }
                if (isNotBlank(stockid)) {
                    params.put("StockID", stockid);
                }
                if (isNotBlank(supplierid)) {
                    params.put("SupplierID", supplierid);
                }
                if (isNotBlank(locationFilter)) {
                    params.put("LocationID", locationFilter);
                }
                if (isNotBlank(productid)) {
                    params.put("ProductID", productid);
                }
                if (isNotBlank(product)) {
                    params.put("Product", product);
                }
                if (isNotBlank(warehouse)) {
                    params.put("WareHouse", warehouse);
                }
                if (isNotBlank(warehouseid)) {
                    params.put("WareHouseID", warehouseid);
                }
                // WareHouseEnabled is set to "1" on every request, whatever filters are given.
                params.put("WareHouseEnabled", "1");
                if (isNotBlank(notes)) {
                    params.put("Notes", notes);
                }
                if (isNotBlank(batchrefno)) {
                    params.put("BatchRefNo", batchrefno);
                }
                if (isNotBlank(userID)) {
                    params.put("UserID", userID);
                }
                if (isNotBlank(currency)) {
                    params.put("Currency", currency + "");
                }
                if (isNotBlank(startDate)) {
                    params.put("startDate", startDate);
                }
                if (isNotBlank(stopDate)) {
                    params.put("stopDate", stopDate);
                }
                if (isNotBlank(dateObjectType)) {
                    params.put("DateObject", dateObjectType);
                }
                // cc counts the rows read in this page. It supplies each XML row's SN attribute
                // and the Total Records value.
                int cc = 0;
                // createPageInfo supplies both the select prefix placed after SELECT and the limit
                // clause appended to the end, so the query returns a single page of rows.
                final QueryParts segmentQuery = this.createPageInfo(request, ctx);
                // sqlOut is kept whole after the limit is added because the pagination builders
                // below receive it together with segmentQuery.
                String sqlOut = "SELECT " + segmentQuery.getSelectPrefix() + SqlQueries.stockIntakeQuery(ctx.getSettingTextOrZero("StockIntakeEditLimit"), params);
                sqlOut += " " + segmentQuery.limitClause;
                rs = database.executeQuery(sqlOut);
                // rMode 1 turns on price and amount output and the per-currency totals. It
                // requires access id 243.
                int rMode = 0;
                if (ctx.hasAccessId(243)) {
                    rMode = 1;
                }
                if (rpMode == 1) {
                    // The header cells must line up with the row cells written later. Unit Price
                    // and Amount depend on rMode 1 and the office-location column depends on
                    // getMultiOfficeLocation() == 1, using the same conditions as the row.
                    this.appendString(htmlBuilder, "<div  class=\"scrolldiv table-responsive\"><table class=\"advtablesorter table table-condensed table-striped table-hover\" ><thead><tr>             <th class=\"notaggregateable\" st=\"1\">ID</th><th  st=\"4\">" + this.translateLabel(ctx, "Date Registered") + "</th>" + "<th st=\"3\">" + this.translateLabel(ctx, "Date Supplied") + "</th>" + "<th st=\"1\">" + this.translateLabel(ctx, "Stock") + " ID</th>" + "<th  st=\"0\">" + this.translateLabel(ctx, ctx.getSupplierLabel()) + "</th>" + "<th st=\"0\">" + this.translateLabel(ctx, ctx.getProductLabel()) + "</th>" + "<th class=\"aggregateable\" st=\"2\" >" + this.translateLabel(ctx, "Qty") + "</th>" + ((rMode == 1) ? ("<th st=\"2\">" + this.translateLabel(ctx, "Unit Price") + "</th>" + "<th  class=\"aggregateable\" st=\"2\">" + this.translateLabel(ctx, "Amount") + "</th>") : "") + "<th  st=\"0\">" + this.translateLabel(ctx, ctx.getWareHouseLabel()) + "</th>" + "<th st=\"0\">" + this.translateLabel(ctx, "Batch/Ref") + "</th>" + ((ctx.getMultiOfficeLocation() == 1) ? ("<th st=\"0\">" + this.translateLabel(ctx, ctx.getOfficeLocationLabel()) + "</th>") : "") + "<th st=\"5\">" + this.translateLabel(ctx, "Reg By") + "</th>" + "<th st=\"0\">" + this.translateLabel(ctx, "Notes") + "</th>" + "</tr>" + "</thead>" + "<tbody>");
                }
                if (rpMode == 2) {
                    // This opens the <data> root with pagination, the multi-office flag as MO and
                    // rMode as CanPrice. It is closed only after the totals.
                    this.appendString(htmlBuilder, "<data>" + this.buildPaginationXml(ctx, database, segmentQuery, sqlOut) + "<MO>" + ctx.getMultiOfficeLocation() + "</MO>" + "<CanPrice>" + rMode + "</CanPrice>");
                }
                int editAllowed = 0;
                si = 0;
                // Edit and delete links require access id 184, and each row must also report
                // Editable = 1.
                if (ctx.hasAccessId(184)) {
                    editAllowed = 1;
                }
                int canEdit = 0;
                // per-currency sums of quantity (slot 1) and amount (slot 2)
                final Map currencyTotals = new HashMap();
                while (rs.next()) {
                    ++cc;
                    canEdit = ((editAllowed == 1 && rs.getInt("Editable") == 1) ? 1 : 0);
                    // si and ExchRate are reset for every row. Without rMode 1 they stay at 0 and
                    // 1.0, and those values feed the currency lookups in the row output.
                    si = 0;
                    float ExchRate = 1.0f;
                    if (rMode == 1) {
                        // Option 1 converts each price with the row's ToGCRate and leaves si at 0,
                        // so all rows land under key 0. Any other option keeps the row's own
                        // Currency with a rate of 1. For example, rows in currencies 3 and 5 give
                        // two totals entries under option 0 but a single converted entry under
                        // option 1.
                        switch (showCurrencySymbol) {
                            default: {
                                si = rs.getInt("Currency");
                                break;
                            }
                            case 1: {
                                ExchRate = rs.getFloat("ToGCRate");
                                break;
                            }
                        }
                        CurrencyTotals thcurr = (CurrencyTotals) currencyTotals.get(si);
                        if (thcurr == null) {
                            thcurr = new CurrencyTotals(si);
                            currencyTotals.put(si, thcurr);
                        }
                        // Slot 1 adds the signed Qty, and slot 2 adds UnitCostPrice × Qty ×
                        // ExchRate, also signed. For example, Qty -2 at price 10 adds -20 to slot
                        // 2, while the row shows an amount of 20 because it uses absDouble.
                        thcurr.add(1, rs.getDouble("Qty"));
                        final double UnitPrice = rs.getDouble("UnitCostPrice");
                        thcurr.add(2, UnitPrice * rs.getDouble("Qty") * ExchRate);
                    }
                    if (rpMode == 1) {
                        // Edit and delete links appear only when canEdit is 1. The supplied date
                        // falls back to the registration time through formatDateWithFallback. The
                        // Batch/Ref link title reads Production-Intakes when isProduction is 1,
                        // otherwise Stock-Intakes.
                        this.appendString(htmlBuilder, "<tr><td>" + rs.getString("ID") + ((canEdit == 1) ? ("                   <a href=\"StockIntakeEdit.jsp?_durl=1&ID=" + rs.getString("ID") + "\" " + "title=\"Edit  StockIntake: ID=" + rs.getString("ID") + "\">" + "                   <i class=\"taskicon fa fa-pencil\"/>" + "                   </a>" + "<a   href=\"StockIntakeDel?ID=" + rs.getString("ID") + "\"   " + "title=\"" + this.translateLabel(ctx, "Delete  StockIntake with") + " ID:" + rs.getString("ID") + "\">" + "                   <i class=\"taskicon red fa fa-times \"  />" + "</a>") : "") + "\t</td>" + "<td>" + this.formatDateAmPm(ctx.timeZoneOffset, rs.getString("DateRegistered") + " " + rs.getString("DateRegistered_")) + "</td>" + "\t\t<td>" + this.formatDateWithFallback(ctx.timeZoneOffset, rs.getString("DatePurchased"), rs.getString("DateRegistered_")) + "</td>" + "<td>" + "<a href=\"StockCard.jsp?_durl=1&ID=" + rs.getString("StockID") + "\" " + "title=\"" + this.translateLabel(ctx, "View Stock Card/History") + "\">" + "" + rs.getString("StockID") + "                      </a>" + "</td>" + "<td><a  href=\"Supp_Details.jsp?_durl=1&ID=" + rs.getString("SupplierID") + "\" " + "title=\"" + this.translateLabel(ctx, ctx.getSupplierLabel()) + " " + this.translateLabel(ctx, "Details with") + " ID:" + rs.getString("SupplierID") + "\">" + "" + rs.getString("SupplierName") + "" + "</a>" + "</td>" + "<td>" + rs.getString("Product") + "</td>" + "<td>" + this.formatAmountUnit(rs.getDouble("Qty"), rs.getString("Measure")) + "</td>" + ((rMode == 1) ? ("<td>" + this.formatDoubleWithPrefix(rs.getDouble("UnitCostPrice") * ExchRate, ctx.getCurrencyEntityById(si)) + "</td>" + "<td>" + this.formatDoubleWithPrefix(rs.getDouble("UnitCostPrice") * this.absDouble(rs.getDouble("Qty")) * ExchRate, ctx.getCurrencyEntityById(si)) + "</td>") : "") + "<td>" + rs.getString("WareHouse") + "</td>" + "<td>" + "<a href=\"StockIntakePrinter.jsp?_durl=1&ID=" + rs.getString("BatchRefNo") + "\" " + "title=\"" + ((rs.getInt("isProduction") == 1) ? "Production-Intakes" : "Stock-Intakes") + " - " + rs.getString("BatchRefNo") + "\" >" + "" + rs.getString("BatchRefNo") + "</a>" + "</td>" + ((ctx.getMultiOfficeLocation() == 1) ? ("<td>" + rs.getString("OfficeLocation") + "</td>") : "") + "<td>" + rs.getString("UserID") + " : " + ctx.getStaffNameByIndex(rs.getInt("UserID")) + "</td>" + "<td>" + rs.getString("Notes") + "</td>" + "</tr>");
                    }
                    if (rpMode == 2) {
                        // Each row becomes one self-closing Result element. Price, amount and
                        // currency attributes are present only for rMode 1, and Qty and prices are
                        // formatted to 2 decimals.
                        this.appendString(htmlBuilder, "<Result SN=\"" + cc + "\" " + "ID=\"" + rs.getString("ID") + "\" " + "isProduction=\"" + rs.getInt("isProduction") + "" + "\" " + "DatePurchased=\"" + this.formatDateWithFallback(ctx.timeZoneOffset, rs.getString("DatePurchased"), rs.getString("DateRegistered_")) + "\" " + "StockID=\"" + rs.getString("StockID") + "\" " + "SupplierID=\"" + rs.getString("SupplierID") + "\" " + "Supplier=\"" + rs.getString("Supplier") + "\" " + "SupplierName=\"" + rs.getString("SupplierName") + "\" " + "Product=\"" + rs.getString("Product") + "\" " + "Measure=\" " + rs.getString("Measure") + "\" " + "ProductID=\"" + rs.getString("ProductID") + "\" " + "Qty=\"" + this.formatNumber(rs.getDouble("Qty"), 2) + "\" " + "Notes=\"" + rs.getString("Notes") + "\" " + "BatchRefNo=\"" + rs.getString("BatchRefNo") + "\" " + "WareHouse=\"" + rs.getString("WareHouse") + "\" " + "OfficeLocation=\"" + rs.getString("OfficeLocation") + "\" " + "DateRegistered=\"" + this.formatDateAmPm(ctx.timeZoneOffset, rs.getString("DateRegistered") + " " + rs.getString("DateRegistered_")) + "\" " + "CanEdit=\"" + canEdit + "\" " + "UserID=\"" + rs.getString("UserID") + " : " + ctx.getStaffNameByIndex(rs.getInt("UserID")) + "\" " + ((rMode == 1) ? ("UnitCostPrice=\"" + this.formatNumber(rs.getDouble("UnitCostPrice") * ExchRate, 2) + "\" " + "Amount=\"" + this.formatNumber(rs.getDouble("UnitCostPrice") * this.absDouble(rs.getDouble("Qty")) * ExchRate, 2) + "\" " + "Currency=\"" + ctx.getCurrencyEntityById(si) + "\" ") : "") + "/>");
                    }
                }
                // The result set is closed before the footer and totals are written.
                rs.close();
                if (rpMode == 1) {
                    this.appendString(htmlBuilder, "</tbody></table></div>");
                    this.appendString(htmlBuilder, this.buildPaginationNav(ctx, database, segmentQuery, sqlOut));
                    // The record total is cc, the number of rows in the current page, not the full
                    // match count.
                    this.appendString(htmlBuilder, this.buildTotalsHtml(ctx, segmentQuery, this.translateLabel(ctx, "Total") + " " + this.translateLabel(ctx, "Records"), this.formatDouble((double) cc)));
                }
                if (rpMode == 2) {
                    this.appendString(htmlBuilder, "<Totals Currency=\"\" Name=\"Total Stock-Intakes\" Value=\"" + this.formatDouble((double) cc) + "\"/>");
                }
                if (rMode == 1) {
                    // The cast is needed because the map is raw. HashMap gives no fixed order, so
                    // currency totals may appear in any order. Each entry writes its Sum (Qty),
                    // plus its Sum (Amount) with that currency's prefix.
                    currencyTotals.forEach((BiConsumer<Integer, CurrencyTotals>) (id, thecurr) -> {
                        if (rpMode == 1) {
                            this.appendString(htmlBuilder, this.buildTotalsHtml(ctx, this.translateLabel(ctx, "Sum (Qty)"), this.formatDouble(thecurr.getTotal(1))));
                            this.appendString(htmlBuilder, this.buildTotalsHtml(ctx, this.translateLabel(ctx, "Sum (Amount)"), this.formatDoubleWithPrefix(thecurr.getTotal(2), ctx.getCurrencyEntityById(thecurr.getCurrencyId()))));
                        }
                        if (rpMode == 2) {
                            this.appendString(htmlBuilder, "<Totals    Name=\"Sum (Qty)\" Value=\"" + this.formatNumber(thecurr.getTotal(1), 2) + "\" />" + "<Totals    Name=\"Sum (Amount)\" " + " Currency=\"" + ctx.getCurrencyEntityById(thecurr.getCurrencyId()) + " \""+ " Value=\"" + this.formatNumber(thecurr.getTotal(2), 2) + "\"/> \n");
                        }
                        // Each entry is reset and the map is then cleared once all totals have
                        // been written.
                        thecurr.reset();
                    });
                    currencyTotals.clear();
                }
                if (rpMode == 2) {
                    this.appendString(htmlBuilder, "</data>");
                }
                break;
        }
        // Runs for every mode, including the search form and the empty modes 4 and 5, and passes
        // rpMode so the response can be rendered to match.
        this.renderResponse(request, response, database, ctx, this.translateLabel(ctx, "View Stock-Intakes"), htmlBuilder, rpMode);
    }

    @Override
    public String getServletInfo() {
        return "Servlet/Page Whou_View";
    }
}
