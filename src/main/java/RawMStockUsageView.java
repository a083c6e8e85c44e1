/*
 * Serves the raw-material stock usage report. A missing or unrecognised rpMode renders a search
 * form. Modes 1 to 3 turn the request parameters into a filter map, add a paging prefix and limit
 * to the SELECT from SqlQueries.rawMaterialsUsedSelect, and walk the rows. Mode 1 writes an HTML
 * table, mode 2 writes an XML document, and mode 3 runs the same query but takes neither output
 * branch. Price columns and per-currency amount totals appear only with access 243. Every branch
 * writes into one buffer, which renderResponse sends at the end.
 */
import java.util.HashMap;
import java.util.Map;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Both the plain path and the .jsp path map to this servlet, so links ending in .jsp still reach
 * it.
 */
@WebServlet(name = "RawM_StockUsageView", urlPatterns = {"/RawM_StockUsageView", "/RawM_StockUsageView.jsp"})
public class RawMStockUsageView extends BaseServlet {

    // Builds the whole page body in responseBuilder and hands it, with rpMode, to renderResponse
    // once at the very end. No branch writes to the response directly.
    @Override
    public void processRequest(HttpServletRequest request, HttpServletResponse response, MySqlDatabase db, UserContext userCtx) {

        renderPage(request, response, userCtx, db);

//check  module Access
        hasAnyModuleAccess(request, userCtx, db, "128,129", true);
        // Used only by the search-form helpers in the default branch.
        String requestUrl = getScriptName(request);

        StringBuilder responseBuilder = new StringBuilder();

        // Modes 1, 2 and 3 run the query and modes 4 and 5 leave the body empty. Any other value,
        // for example 0, shows the filter form.
        int rpMode = getIntParam(request, "rpMode");
        switch (rpMode) {
            case 1:
            case 2:
            case 3:
                 {
                    /*
 Report modes 1/ tabular html  2/ xml
                     */

 /*
prepare query parametres
                     */
                    String expr;
                    // These become the startDate and stopDate filters further down, and only when
                    // they are non-blank.
                    String dFromFilter = getStartDateFilter(request, userCtx);
                    String dToFilter = getStopDateFilter(request, userCtx);
//get optional location filter
                    String locationFilter = buildLocationFilter(request, userCtx, db);
//currency
                    int currCode = getCurrencyOption(request);
                    getCurrencyColumnSql(currCode);

//initialize variables
                    String usageId = "";
                    // Starting each value as "" means a parameter that was not sent stays blank,
                    // and the isNotBlank checks below then leave it out of filters.
                    String stockId = "";
                    String warehouseId = "";
                    String qty = "";
                    String rawMaterialID = "", materialIDs = "", description = "";
                    String refNo = "";
                    String currency = "";
                    String unitCostPrice = "";

//fixed filter parameters
                    if (isNotNullString(getParamString(request, "ID"))) {
                        // Each parameter is tested in raw form through getParamString, but the
                        // value stored is the getSanitizedParam version.
                        usageId = getSanitizedParam(request, "ID");
                    }

                    if (isNotNullString(getParamString(request, "StockID"))) {
                        stockId = getSanitizedParam(request, "StockID");
                    }

                    if (isNotNullString(getParamString(request, "Currency"))) {
                        currency = getSanitizedParam(request, "Currency");
                    }

                    if (isNotNullString(getParamString(request, "RawMaterialID"))) {
                        rawMaterialID = getSanitizedParam(request, "RawMaterialID");
                    }

                    if (isNotNullString(getParamString(request, "RawMaterialIDs"))) {
                        // Filled from the multi-select picker named RawMaterialIDs in the search
                        // form.
                        materialIDs = getSanitizedParam(request, "RawMaterialIDs");
                    }

                    if (isNotNullString(getParamString(request, "Note"))) {
                        description = getSanitizedParam(request, "Note");
                    }

                    if (isNotNullString(getParamString(request, "WareHouseID"))) {
                        warehouseId = getSanitizedParam(request, "WareHouseID");
                    }
                    if (isNotNullString(getParamString(request, "Qty"))) {
                        qty = getSanitizedParam(request, "Qty");
                    }
                    if (isNotNullString(getParamString(request, "UnitCostPrice"))) {
                        unitCostPrice = getSanitizedParam(request, "UnitCostPrice");
                    }
                    if (isNotNullString(getParamString(request, "BatchRefNo"))) {
                        refNo = getSanitizedParam(request, "BatchRefNo");
                    }
//Map Params
                    Map<String, String> filters = new HashMap<>();
                    // Only non-blank values get a key, so an empty form field adds nothing to
                    // filters.
                    if (isNotBlank(usageId)) {
                        filters.put("StockUsageID", usageId + "");
                    }
                    if (isNotBlank(stockId)) {
                        filters.put("StockID", stockId);
                    }

                    // The location restriction from buildLocationFilter is sent under the key
                    // LocationID.
                    if (isNotBlank(locationFilter)) {
                        filters.put("LocationID", locationFilter);
                    }
                    if (isNotBlank(rawMaterialID)) {
                        filters.put("RawMaterialID", rawMaterialID);
                    }
                    if (isNotBlank(materialIDs)) {
                        filters.put("RawMaterialIDs", materialIDs);
                    }
                    if (isNotBlank(warehouseId)) {
                        filters.put("WareHouseID", warehouseId);
                    }
                    if (isNotBlank(description)) {
                        filters.put("Note", description);
                    }
                    if (isNotBlank(refNo)) {
                        filters.put("BatchRefNo", refNo);
                    }
                    if (isNotBlank(qty)) {
                        filters.put("Qty", qty);
                    }
                    if (isNotBlank(unitCostPrice)) {
                        filters.put("UnitCostPrice", unitCostPrice);
                    }
//currency
                    if (isNotBlank(currency)) {
                        filters.put("Currency", currency + "");
                    }
                    if (isNotBlank(dFromFilter)) {
                        filters.put("startDate", dFromFilter);
                    }
                    if (isNotBlank(dToFilter)) {
                        filters.put("stopDate", dToFilter);

                    }
//sort
                    filters.put("orderby", "1");
//pagination
                    QueryParts pageInfo = createPageInfo(request, userCtx);
                    // The page-info select prefix goes directly after SELECT, and its limit clause
                    // is added on the next line. The StockIntakeEditLimit setting is passed to the
                    // query builder along with the filters, and the rows it returns carry the
                    // Editable column read in the loop.
                    expr = "SELECT " + pageInfo.getSelectPrefix() + SqlQueries.rawMaterialsUsedSelect(userCtx.getSettingText("StockIntakeEditLimit"), filters);
                    String sql = expr + " " + pageInfo.limitClause;
//execute query

                    QueryResult rs = db.runQuery(sql);
                    // recordCount counts only the rows on this page, because the limit clause has
                    // already cut the result. qtySum adds Qty with its sign.
                    int recordCount = 0, shade = 0;
                    double qtySum = 0;
                    int canSeePrice = 0;
//check if user has cost price view right
                    if (userCtx.hasAccessId(243)) {
                        canSeePrice = 1;
                    }
                    // The header cells must line up with the row cells at 213. The two price
                    // headers follow canSeePrice, and the office-location header follows
                    // getMultiOfficeLocation() == 1, exactly as the row cells do.
                    if (rpMode == 1) {
                        expr = "<div  class=\"scrolldiv table-responsive\"><table class=\"advtablesorter table table-condensed table-striped table-hover\" ><thead><tr><th class=\"notaggregateable\" st=\"1\">ID</th><th st=\"1\">" + translateLabel(userCtx, "Stock") + " ID</th>"
                                + "<th class=\"aggdate\" st=\"4\">" + translateLabel(userCtx, "Date/Time") + "</th>"
                                + "<th st=\"5\">" + translateLabel(userCtx, userCtx.getMaterialLabel()) + "</th>"
                                + "<th class=\"aggregateable\" st=\"2\">" + translateLabel(userCtx, "Qty") + "</th>"
                                + "  " + (canSeePrice == 1 ? "<th   st=\"2\" >" + translateLabel(userCtx, "Cost Price") + "</th>"
                                + "<th class=\"aggregateable\" st=\"2\">" + translateLabel(userCtx, "Amount") + "</th>" : "")
                                + "<th st=\"0\">" + translateLabel(userCtx, userCtx.getWareHouseLabel()) + "</th>"
                                + "<th st=\"0\">" + translateLabel(userCtx, "Batch/Ref") + "</th>" + (userCtx.getMultiOfficeLocation() == 1 ? "<th st=\"0\">" + translateLabel(userCtx, userCtx.getOfficeLocationLabel()) + "</th>" : "") + "</tr>";

                        expr += "</thead>" + "<tbody>";
                        appendString(responseBuilder, expr);
                    }
                    if (rpMode == 2) {
                        // Opens the <data> root, which is closed at 287. MO and CanPrice tell the
                        // reader of the XML whether OfficeLocation values and the price attributes
                        // are meaningful.
                        appendString(responseBuilder, "<data>" + buildPaginationXml(userCtx, db, pageInfo, sql) + "<MO>" + userCtx.getMultiOfficeLocation() + "</MO>" + "<CanPrice>" + canSeePrice + "</CanPrice>");
                    }
                    int canEditRate = 0, canEdit = 0;

                    // Access 128 lets a row be edited, but only when that row's Editable column is
                    // also 1. canEdit is worked out again for every row.
                    if (userCtx.hasAccessId(128)) {
                        canEditRate = 1;
                    }
                    // Amount totals are grouped by currency code. When currCode is 1, every row
                    // falls under key 0 with its price scaled by ToGCRate. For example,
                    // UnitCostPrice 10, Qty 3 and ToGCRate 0.5 add 15 to key 0. For any other
                    // currCode, the row goes under its own Currency code at rate 1, so the same
                    // row adds 30 to that code.
                    Map<Integer, CurrencyTotals> groups = new HashMap<>(); //classify amounts per currency
                    while (rs.next()) {
                        if (shade == 1) {
                            shade = 0;
                        } else {
                            shade = 1;
                        }
                        recordCount++;
                        qtySum += rs.getDouble("Qty");
                        // canEdit is set back to 0 explicitly so that an editable row does not
                        // carry its links over to the next row.
                        if (canEditRate == 1 && rs.getInt("Editable") == 1) {
                            canEdit = 1;
                        } else {
                            canEdit = 0;
                        }

                        /*
                        The following section is for currency conversion
                         */
                        int displayCode = 0;
                        // The rate stays 1.0 unless prices are visible and currCode is 1, so
                        // prices are then shown as stored.
                        float rate = 1.0f;
                        if (canSeePrice == 1) {
                            switch (currCode) {
                                case 1:
                                    rate = rs.getFloat("ToGCRate");
                                    break;
                                default:
                                    displayCode = rs.getInt("Currency");
                                    break;
                            }

                            // A group is created the first time its currency code appears, so only
                            // currencies present in the page's rows are totalled.
                            CurrencyTotals _item = groups.get(displayCode);
                            if (_item == null) {
                                _item = new CurrencyTotals(displayCode);
                                groups.put(displayCode, _item);
                            }

                            // The total uses Qty with its sign, multiplied by unit price and rate.
                            _item.add(2, rs.getDouble("UnitCostPrice") * rs.getDouble("Qty") * rate);
                        }
//end of currency
                        if (rpMode == 1) {
                            // Edit and delete links are added only when canEdit is 1. The date
                            // cell joins DateTime and DateTime_ with a space before formatting. In
                            // the HTML, the Amount cell uses the absolute Qty, and the batch
                            // number links to the usage printer page.
                            expr = "<tr>" + "<td>" + encodeMarkupText(rs.getString("ID")) + (canEdit == 1 ? ""
                                    + "                   <a href=\"RawM_StockUsageEdit.jsp?_durl=1&ID=" + encodeMarkupText(rs.getString("ID")) + "\" title=\"Edit  " + userCtx.getMaterialLabel() + " Usage with ID:" + encodeMarkupText(rs.getString("ID")) + "\">"
                                    + "                   <i class=\"taskicon fa fa-pencil\"/>"
                                    + "                   </a>"
                                    + "<a   href=\"RawM_StockUsageDel?ID=" + encodeMarkupText(rs.getString("ID")) + "\"   title=\"" + translateLabel(userCtx, "Delete  " + userCtx.getMaterialLabel() + " Intake with") + " ID:" + encodeMarkupText(rs.getString("ID")) + "\">"
                                    + "                   <i class=\"taskicon red fa fa-times \"  />"
                                    + "</a>" : "") + "\t</td>"
                                    + "<td>"
                                    + "<a href=\"RawM_StockCard.jsp?_durl=1&ID=" + encodeMarkupText(rs.getString("StockID")) + "\" title=\"View Stock Card/History with ID:" + encodeMarkupText(rs.getString("StockID")) + "\">" + encodeMarkupText(rs.getString("StockID")) + "</a>"
                                    + "</td>"
                                    + "<td>" + formatDateAmPm(userCtx.dateFormat, rs.getString("DateTime") + " " + rs.getString("DateTime_")) + "</td>"
                                    + "<td>" + encodeMarkupText(rs.getString("RawMaterialID")) + " : " + encodeMarkupText(rs.getString("Note")) + "</td>"
                                    + "<td>" + formatAmountUnit(rs.getDouble("Qty"), encodeMarkupText(rs.getString("Measure"))) + "</td>"
                                    + (canSeePrice == 1 ? "<td>" + formatDoubleWithPrefix(rs.getDouble("UnitCostPrice") * rate, userCtx.getCurrencyNameById(displayCode)) + "</td>"
                                    + "<td>" + formatDoubleWithPrefix(rs.getDouble("UnitCostPrice") * absDouble(rs.getDouble("Qty")) * rate, userCtx.getCurrencyNameById(displayCode)) + "</td>" : "")
                                    + "<td>" + encodeMarkupText(rs.getString("WareHouse")) + "</td>"
                                    + "<td>"
                                    + "<a href=\"RawM_StockUsagePrinter.jsp?_durl=1&ID=" + encodeMarkupText(rs.getString("BatchRefNo")) + "\" title=\"" + userCtx.getMaterialLabel() + " Usage" + " - " + encodeMarkupText(rs.getString("BatchRefNo")) + "\" >" + "" + encodeMarkupText(rs.getString("BatchRefNo")) + "</a>"
                                    + "</td>"
                                    + (userCtx.getMultiOfficeLocation() == 1 ? "<td>" + encodeMarkupText(rs.getString("OfficeLocation")) + "</td>" : "")
                                    + "" + "</tr>";
                            // Each row is appended as soon as it is built, so the table grows in
                            // the same order as the query results.
                            appendString(responseBuilder, expr);
                        }
                        if (rpMode == 2) {
                            // SN is the running recordCount, starting at 1 and counted within this
                            // page. Here Amount uses Qty with its sign, and the UnitCostPrice and
                            // Amount attributes appear only when canSeePrice is 1.
                            expr = "<Result SN=\"" + recordCount + "\" "
                                    + "ID=\"" + encodeMarkupText(rs.getString("ID")) + "\" "
                                    + "StockID=\"" + encodeMarkupText(rs.getString("StockID")) + "\" "
                                    + "DateTime=\"" + formatDateAmPm(userCtx.dateFormat, rs.getString("DateTime") + " " + rs.getString("DateTime_")) + "\" "
                                    + "RawMaterialID=\"" + encodeMarkupText(rs.getString("RawMaterialID")) + "\" "
                                    + "Measure=\" " + encodeMarkupText(rs.getString("Measure")) + "\" "
                                    + "Note=\"" + encodeMarkupText(rs.getString("Note")) + "\" "
                                    + "Qty=\"" + formatNumber(rs.getDouble("Qty"), 2) + "\" "
                                    + "OfficeLocation=\"" + encodeMarkupText(rs.getString("OfficeLocation")) + "\" "
                                    + "WareHouse=\"" + encodeMarkupText(rs.getString("WareHouse")) + "\" "
                                    + "BatchRefNo=\"" + encodeMarkupText(rs.getString("BatchRefNo")) + "\" "
                                    + "CanEdit=\"" + canEdit + "\" "
                                    + "Currency=\"" + userCtx.getCurrencyNameById(displayCode) + " \" " + "\n"
                                    + (canSeePrice == 1 ? "UnitCostPrice=\"" + formatNumber((rs.getDouble("UnitCostPrice") * rate), 2) + "\" "
                                    + "Amount=\"" + formatNumber((rs.getDouble("UnitCostPrice") * rs.getDouble("Qty") * rate), 2) + "\" " : "")
                                    + "/>"
                                    + "\t";
                            appendString(responseBuilder, expr);
                        }
                    }
                    // Closed once the loop has read every row and before the totals are written,
                    // because the totals need only the counters already gathered.
                    rs.close();

//show totals
                    if (rpMode == 1) {
                        // The table has to be closed before the pagination navigation and the
                        // totals blocks are appended under it.
                        appendString(responseBuilder, "</tbody></table></div>");
                        appendString(responseBuilder, buildPaginationNav(userCtx, db, pageInfo, sql));
                        // Only this first totals call receives pageInfo. The quantity total below
                        // it uses the shorter overload.
                        appendString(responseBuilder, buildTotalsHtml(userCtx, pageInfo, translateLabel(userCtx, "Total") + " " + translateLabel(userCtx, "Records"), formatDouble((double) recordCount)));
                        appendString(responseBuilder, buildTotalsHtml(userCtx, translateLabel(userCtx, "Total Qty"), formatDouble(qtySum)));
                    }
                    if (rpMode == 2) {
                        // The record and quantity totals are not tied to a currency, so their
                        // Currency attribute is empty.
                        appendString(responseBuilder, "<Totals Currency=\"\" Name=\"Total Records\" Value=\"" + formatDouble((double) recordCount) + "\"/>");
                        appendString(responseBuilder, "<Totals Currency=\"\" Name=\"Total Qty\" Value=\"" + formatNumber(qtySum, 2) + "\"/>");
                    }

                    // Writes one Sum (Amount) line per currency group. The groups come from a
                    // HashMap, so their order is not fixed.
                    if (canSeePrice == 1) {
                        groups.forEach((t, u) -> {
                            if (rpMode == 1) {
                                appendString(responseBuilder, buildTotalsHtml(userCtx, translateLabel(userCtx, "Sum (Amount)"), formatDoubleWithPrefix(u.getTotal(2), userCtx.getCurrencyNameById(u.getCurrencyId()))));
                            }
                            if (rpMode == 2) {
                                appendString(responseBuilder, "<Totals    Name=\"Sum (Amount)\"  Currency=\"" + userCtx.getCurrencyNameById(u.getCurrencyId()) + " \""
                                        + " Value=\"" + formatNumber(u.getTotal(2), 2) + "\"/> \n");
                            }
                            // Each group is reset only after its value has been written out.
                            u.reset();
                            u = null;
                        });
                        groups.clear();
                        groups = null;
                    }
                    if (rpMode == 2) {
                        // Closes the <data> element opened at 166. It is written after the
                        // currency totals so that they sit inside the root.
                        appendString(responseBuilder, "</data>");
                    }

                }
                break;
            // These modes skip both the query and the form, so renderResponse receives an empty
            // buffer.
            case 4:
            case 5:
                break;
            default:
                 {   //Show Search Filter
                    // The autosubmit option is passed on as "1" only when the request already
                    // carried a non-blank autosubmit value.
                    writeSearchBox(responseBuilder, userCtx, requestUrl, new String[]{"autosubmit", isNotBlank(getParamString(request, "autosubmit")) ? "1" : ""});
                    renderBlankDateRange(responseBuilder, userCtx);
                    appendCurrencySelect(responseBuilder, userCtx, requestUrl);
                    renderLocationSelect(responseBuilder, userCtx);

                    /*
 fixed filters
                     */
                    renderTextInput(responseBuilder, userCtx, "ID", isNotNullString(getParamString(request, "ID")) ? getSanitizedParam(request, "ID") : "", translateLabel(userCtx, "Usage Entry") + "-ID");
                    renderTextInput(responseBuilder, userCtx, "StockID", isNotNullString(getParamString(request, "StockID")) ? getSanitizedParam(request, "StockID") : "", translateLabel(userCtx, userCtx.getMaterialLabel()) + " " + translateLabel(userCtx, "Stock") + "-ID");
                    // Unlike the other fields, the material picker is always drawn with an empty
                    // value, so earlier selections are not filled back in.
                    renderMultiSelectPicker(responseBuilder, userCtx, "rawmaterialpicker", "RawMaterialIDs", "", translateLabel(userCtx, userCtx.getMaterialLabel()) + "(s)", false, new String[]{});
                    renderTextInput(responseBuilder, userCtx, "Qty", isNotNullString(getParamString(request, "Qty")) ? getSanitizedParam(request, "Qty") : "", translateLabel(userCtx, "Qty"));
                    renderTextInput(responseBuilder, userCtx, "BatchRefNo", isNotNullString(getParamString(request, "BatchRefNo")) ? getSanitizedParam(request, "BatchRefNo") : "", translateLabel(userCtx, "Batch/Ref-No"));
                    renderTextInput(responseBuilder, userCtx, "Note", isNotNullString(getParamString(request, "Note")) ? getSanitizedParam(request, "Note") : "", translateLabel(userCtx, "Notes"));
                    renderPopupPicker(responseBuilder, userCtx, "warehousepicker", "WareHouseID", isNotNullString(getParamString(request, "WareHouseID")) ? getSanitizedParam(request, "WareHouseID") : "", translateLabel(userCtx, userCtx.getWareHouseLabel()), new String[]{});
                    // The fetch form gets the same requestUrl as the search box, so it submits
                    // back to this servlet.
                    writeFetchDataForm(responseBuilder, userCtx, requestUrl);
                }
                break;
        }

        // The translated page title, the buffer built by whichever branch ran, and rpMode are all
        // handed over together.
        renderResponse(request, response, db, userCtx, translateLabel(userCtx, "View RawMaterials Usage"), responseBuilder, rpMode);

    }  // end of processing request

    // Escapes &, <, >, the double quote and the single quote, so one routine serves both HTML cell
    // text and XML attribute values. Because of String.valueOf, a null column comes out as the
    // text "null". Example: a<b "x" becomes a&lt;b &quot;x&quot;.
    private static String encodeMarkupText(String value) {
        String text = String.valueOf(value);
        StringBuilder out = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
                case '&':
                    out.append("&amp;");
                    break;
                case '<':
                    out.append("&lt;");
                    break;
                case '>':
                    out.append("&gt;");
                    break;
                case '"':
                    out.append("&quot;");
                    break;
                case '\'':
                    out.append("&#39;");
                    break;
                default:
                    out.append(c);
                    break;
            }
        }
        return out.toString();
    }

    @Override
    public String getServletInfo() {
        return "Servlet/Page RawM_StockUsageView";
    }

}
