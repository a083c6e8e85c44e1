/*
 * Serves a report of stock returned outward to suppliers, along with the search form that drives
 * it. processRequest first renders the page and checks module access, then reads rpMode. Mode 1
 * emits an HTML table, mode 2 emits the same rows as XML attributes, and mode 3 runs the query and
 * sums totals but appends nothing. Modes 4 and 5 append nothing, and any other value builds the
 * filter form. Modes 1 to 3 share one path: request filters become a parameter map, a paged query
 * is built from that map, and each row is written and, when prices are visible, summed per
 * currency before the collected output goes to renderResponse.
 */
import java.util.HashMap;
import java.util.Map;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Both the bare path and the same path ending in .jsp map to this servlet, so links written either
 * way reach the same handler.
 */
@WebServlet(name = "RawM_StockIntakeReturnOutwardView", urlPatterns = {
    "/RawM_StockIntakeReturnOutwardView",
    "/RawM_StockIntakeReturnOutwardView.jsp"
})
public class RawMStockIntakeReturnOutwardView extends BankedCashServlet {

    // Builds the whole response in one StringBuilder and hands it to renderResponse at the end;
    // every branch, including the empty ones, falls through to that call.
    @Override
    public void processRequest(HttpServletRequest request, HttpServletResponse response,
            MySqlDatabase db, UserContext user) {
        renderPage(request, response, user, db);

        hasAnyModuleAccess(
                request, user, db,
                "166,167", true);

        // scriptName is used only by the search-form branch, where it is passed to the search box,
        // currency select and fetch form helpers.
        String scriptName = getScriptName(request);
        // msg stays empty throughout and serves as the fallback value for form fields whose
        // request parameter is absent.
        String msg = "";
        StringBuilder output = new StringBuilder();

        // rpMode picks the output: 1 to 3 run the report, 4 and 5 do nothing, and any other value
        // shows the search form.
        int rpMode = getIntParam(request, "rpMode");

        switch (rpMode) {
            case 1:
            case 2:
            case 3:

                // The location filter comes from a helper tied to module 166 rather than straight
                // from the request, and it is the only source of the LocationID criterion.
                String startDate = getStartDateFilter(request, user);
                String stopDate = getStopDateFilter(request, user);
                String locationId = buildLocationFilter(request, user, db, "166");
                int showIn = getCurrencyOption(request);
                getCurrencyColumnSql(showIn);

                // msg3 is an empty string used as the else-branch of every optional column or
                // attribute, so a hidden column adds nothing to the markup.
                String msg3 = "";

                // Each filter starts as an empty string and is replaced by the sanitized value
                // only when the raw parameter is present, so absent parameters stay empty rather
                // than null.
                String id = "";
                if (isNotNullString(getParamString(request, "ID"))) {
                    id = getSanitizedParam(request, "ID");
                }
                String stockId = "";
                if (isNotNullString(getParamString(request, "StockID"))) {
                    stockId = getSanitizedParam(request, "StockID");
                }
                String supplier = "";
                if (isNotNullString(getParamString(request, "Supplier"))) {
                    supplier = getSanitizedParam(request, "Supplier");
                }
                String supplierId = "";
                if (isNotNullString(getParamString(request, "SupplierID"))) {
                    supplierId = getSanitizedParam(request, "SupplierID");
                }
                String material = "";
                if (isNotNullString(getParamString(request, "Material"))) {
                    material = getSanitizedParam(request, "Material");
                }
                String materialId = "";
                if (isNotNullString(getParamString(request, "MaterialID"))) {
                    materialId = getSanitizedParam(request, "MaterialID");
                }
                String wareHouseId = "";
                if (isNotNullString(getParamString(request, "WareHouseID"))) {
                    wareHouseId = getSanitizedParam(request, "WareHouseID");
                }
                String currency = "";
                if (isNotNullString(getParamString(request, "Currency"))) {
                    currency = getSanitizedParam(request, "Currency");
                }

                // Only non-blank filters are added, so the query builder sees just the criteria
                // supplied. The material id goes under the key RID, while the start and stop dates
                // come from the date helpers above.
                Map<String, String> params = new HashMap<String, String>();

                if (isNotBlank(id)) {
                    params.put("ID", id);
                }
                if (isNotBlank(stockId)) {
                    params.put("StockID", stockId);
                }
                if (isNotBlank(supplierId)) {
                    params.put("SupplierID", supplierId);
                }
                if (isNotBlank(locationId)) {
                    params.put("LocationID", locationId);
                }
                if (isNotBlank(materialId)) {
                    params.put("RID", materialId);
                }
                if (isNotBlank(supplier)) {
                    params.put("Supplier", supplier);
                }
                if (isNotBlank(material)) {
                    params.put("Material", material);
                }
                if (isNotBlank(currency)) {
                    params.put("Currency", currency + "");
                }
                if (isNotBlank(wareHouseId)) {
                    params.put("WareHouseID", wareHouseId);
                }
                if (isNotBlank(startDate)) {
                    params.put("startDate", startDate);
                }
                if (isNotBlank(stopDate)) {
                    params.put("stopDate", stopDate);
                }

                // pageInfo provides both the select prefix placed before the built query and the
                // limit clause placed after it; the same pageInfo and the finished query string
                // are later passed to the pagination helpers.
                QueryParts pageInfo = createPageInfo(request, user);

                String query3 = "SELECT " + pageInfo.getSelectPrefix()
                        + SqlQueries.buildRawMaterialReturnQuery(params);
                // The limit clause is appended after the whole built query, so it always ends the
                // statement.
                query3 = query3 + " " + pageInfo.limitClause;

                QueryResult rs = db.executeQuery(query3);

                // j counts rows read from the result; it numbers each XML row and becomes the
                // total-records figure.
                int j = 0;

                // Access id 243 decides price visibility: with it, unit price and amount appear
                // and per-currency totals are collected; without it, those parts are left out
                // entirely.
                int showPrice = 0;
                if (user.hasAccessId(243)) {
                    showPrice = 1;
                }

                // The price headers and the office-location header use the same conditions as the
                // row cells below, so header and body columns line up.
                if (rpMode == 1) {

                    appendString(output, "<div  class=\"scrolldiv table-responsive\"><table class=\"advtablesorter table table-condensed table-striped table-hover\" >"
                            + "<thead><tr>"
                            + "             <th class=\"notaggregateable\" st=\"1\">ID</th>"
                            + "<th class=\"aggdate\" st=\"4\">" + translateLabel(user, "Date/Time") + "</th>"
                            + "<th  st=\"1\">" + translateLabel(user, "Stock") + " ID</th>"
                            + "<th st=\"2\">" + translateLabel(user, user.getMaterialLabel()) + "</th>"
                            + "<th  class=\"aggregateable\" st=\"2\">" + translateLabel(user, "Qty") + "</th>"
                            + (showPrice == 1 ? "<th st=\"2\">"
                                    + translateLabel(user, "Unit Price") + "</th>"
                            + "<th  class=\"aggregateable\" st=\"2\">" + translateLabel(user, "Amount") + "</th>" : msg3)
                            + "<th  st=\"0\">" + translateLabel(user, user.getSupplierLabel()) + "</th>"
                            + "<th class=\"notaggregateable\" st=\"0\">" + translateLabel(user, "Remarks") + "</th>"
                            + "<th  st=\"0\">" + translateLabel(user, user.getWareHouseLabel()) + "</th>"
                            + (user.getMultiOfficeLocation() == 1 ? "     <th st=\"0\">"
                                            + translateLabel(user, user.getOfficeLocationLabel()) + "</th>"
                                    : msg3)
                            + "<th  st=\"1\">" + translateLabel(user, "Reg By") + "</th>"
                            + ""
                            + "</tr>" + "</thead>" + "<tbody>");

                }
                // Opens the data element with pagination info, the multi-office flag and the price
                // flag, so the client can tell which optional attributes to expect.
                if (rpMode == 2) {

                    appendString(output, "<data>" + buildPaginationXml(user, db, pageInfo, query3)
                            + "<MO>" + user.getMultiOfficeLocation() + "</MO>" + "<CanPrice>" + showPrice + "</CanPrice>");
                }

                int tattr = 0;
                boolean hasViewAccess = false;
                // Access id 165 is the first half of the per-row cancel rule below.
                if (user.hasAccessId(165)) {
                    hasViewAccess = true;
                }

                // Keyed by currency number; each key gets one CurrencyTotals, created the first
                // time that currency is seen.
                Map<Integer, CurrencyTotals> currencyTotalsMap = new HashMap<Integer, CurrencyTotals>();

                while (rs.next()) {
                    j++;

                    int canEdit = 0;

                    // A row is cancellable when the user holds access 165 and either the row's
                    // LocationID equals the user's location or the user id is 1. Example: access
                    // held, user at location 2, row at location 3, user id 7 gives canEdit 0.
                    if (hasViewAccess
                            && (rs.getInt("LocationID") == user.getLocationId()
                            || user.getUserId() == 1)) {
                        canEdit = 1;
                    }

                    // crate and currNo decide how prices are shown and grouped. With showIn 1,
                    // prices are multiplied by the row's ToGCRate and currNo stays 0, so all rows
                    // share one bucket; otherwise crate stays 1 and rows are grouped by their own
                    // Currency column.
                    float crate = 1.00f;
                    int currNo = 0;

                    if (showPrice == 1) {
                        switch (showIn) {
                            case 1:
                                crate = rs.getFloat("ToGCRate");
                                break;
                            default:
                                currNo = rs.getInt("Currency");
                                break;
                        }

                        CurrencyTotals totals = currencyTotalsMap.get(currNo);
                        if (totals == null) {
                            totals = new CurrencyTotals(currNo);
                            currencyTotalsMap.put(currNo, totals);
                        }

                        // Slot 1 sums quantity and slot 2 sums unit price times quantity times
                        // rate. Example: Qty 3, UnitCostPrice 2.5, crate 1 adds 3 to slot 1 and
                        // 7.5 to slot 2.
                        totals.add(1, rs.getDouble("Qty"));
                        totals.add(2, rs.getDouble("UnitCostPrice") * rs.getDouble("Qty") * crate);
                    }

                    if (rpMode == 1) {

                        // The first cell shows the record id plus, when canEdit is 1, a cancel
                        // link to the delete page for that id. The stock id links to its stock
                        // card and the supplier name to its details page. Row text passes through
                        // escapeMarkup before entering markup or attributes. The amount cell uses
                        // the absolute quantity, so Qty -3 at price 2.5 shows 7.5.
                        appendString(output, "<tr> " + "    <td>" + escapeMarkup(rs.getString(
                                "ID")) + (canEdit == 1
                                ? "<a  href=\"RawM_StockIntakeReturnOutwardDel.jsp?_durl=1&ID=" + escapeMarkup(rs.getString(
                                        "ID")) + "\" title=\"" + translateLabel(user, "Cancel  Returned-Stock-Record")
                                + " with ID:" + escapeMarkup(rs.getString(
                                        "ID")) + "\">"
                                + "                   <i class=\"taskicon red fa fa-times \"  />"
                                + "                   </a>"
                                : msg3) + "     </td>"
                                + "                                 <td>" + formatDateAmPm(
                                        user.timeZoneOffset, rs.getString(
                                                "DateTime") + " " + rs.getString("DateTime_")) + "</td>"
                                + "<td>"
                                + "         <a  href=\"RawM_StockCard.jsp?_durl=1&ID=" + escapeMarkup(rs.getString(
                                        "StockID")) + "\" title=\"View Stock Card/History"
                                + " with ID:" + escapeMarkup(rs.getString(
                                        "StockID")) + "\">" + escapeMarkup(rs.getString(
                                                "StockID"))
                                + "         </a>" + "</td>" + "<td>" + escapeMarkup(rs.getString(
                                                "Material"))
                                + "</td>" + "<td>" + formatAmountUnit(
                                        rs.getDouble("Qty"), escapeMarkup(rs.getString("Measure")))
                                + "</td>" + (showPrice == 1 ? "<td>" + formatDoubleWithPrefix(
                                        rs.getDouble("UnitCostPrice") * crate, user.getCurrencyEntityById(
                                                currNo))
                                        + "</td>" + "<td>"
                                        + formatDoubleWithPrefix(
                                                rs.getDouble("UnitCostPrice") * absDouble(
                                                        rs.getDouble("Qty")) * crate, user.getCurrencyEntityById(
                                                        currNo))
                                        + "</td>" : msg3)
                                + "<td><a  href=\"Supp_Details.jsp?_durl=1&ID=" + escapeMarkup(rs.getString(
                                        "SupplierID")) + "\" title=\"" + user.getSupplierLabel()
                                + " Details with  ID:" + escapeMarkup(rs.getString(
                                        "SupplierID")) + "\">"
                                + "" + escapeMarkup(rs.getString(
                                        "SupplierName"))
                                + "" + "</a>" + "</td>" + "<td>" + escapeMarkup(rs.getString(
                                                "Remarks"))
                                + "</td>" + "<td>"
                                + escapeMarkup(rs.getString("WareHouse")) + "</td>" + (user.getMultiOfficeLocation() == 1
                                ? "<td>" + escapeMarkup(rs.getString(
                                        "OfficeLocation")) + "</td>"
                                : msg3) + "<td>"
                                + escapeMarkup(rs.getString("UserID")) + " : " + escapeMarkup(user.getStaffNameByIndex(
                                        rs.getInt("UserID"))) + "</td>"
                                + "</tr>");

                    }
                    // Each XML row carries SN from j, the scriptname parameter echoed from the
                    // request, and CanEdit; unit price, amount and currency are added only when
                    // showPrice is 1. Qty and prices are formatted to two decimals.
                    if (rpMode == 2) {
                        appendString(output, "<Result SN=\""
                                + j + "\" "
                                + "scriptname=\"" + getSanitizedParam(request, "scriptname")
                                + "\" "
                                + "ID=\"" + escapeMarkup(rs.getString(
                                        "ID"))
                                + "\" " + "DateTime=\""
                                + formatDateAmPm(
                                        user.timeZoneOffset, rs.getString(
                                                "DateTime") + " " + rs.getString(
                                                        "DateTime_"))
                                + "\" "
                                + "StockID=\"" + escapeMarkup(rs.getString("StockID"))
                                + "\" "
                                + "SupplierID=\"" + escapeMarkup(rs.getString("SupplierID"))
                                + "\" "
                                + "Supplier=\"" + escapeMarkup(rs.getString("Supplier"))
                                + "\" "
                                + "SupplierName=\"" + escapeMarkup(rs.getString("SupplierName"))
                                + "\" "
                                + "Material=\"" + escapeMarkup(rs.getString("Material"))
                                + "\" "
                                + "MaterialID=\"" + escapeMarkup(rs.getString("RID"))
                                + "\" "
                                + "Measure=\" " + escapeMarkup(rs.getString("Measure"))
                                + "\" "
                                + "Qty=\"" + formatNumber(
                                        rs.getDouble("Qty"), 2) + "\" "
                                + "Remarks=\"" + escapeMarkup(rs.getString("Remarks"))
                                + "\" "
                                + "WareHouse=\"" + escapeMarkup(rs.getString("WareHouse"))
                                + "\" "
                                + "OfficeLocation=\""
                                + escapeMarkup(rs.getString("OfficeLocation"))
                                + "\" " + "CanEdit=\"" + canEdit + "\" "
                                + "UserID=\"" + escapeMarkup(rs.getString("UserID"))
                                + " : " + escapeMarkup(user.getStaffNameByIndex(
                                        rs.getInt("UserID")))
                                + "\" "
                                + (showPrice == 1 ? "UnitCostPrice=\"" + formatNumber(
                                        rs.getDouble("UnitCostPrice") * crate, 2)
                                        + "\" " + "Amount=\"" + formatNumber(
                                                rs.getDouble("UnitCostPrice") * absDouble(
                                                        rs.getDouble("Qty"))
                                                * crate, 2)
                                        + "\" " + "Currency=\"" + user.getCurrencyEntityById(
                                                currNo)
                                        + "\" " : msg3)
                                + "/>");
                    }
                }
                // The result is closed once every row has been written and summed, before any
                // totals are emitted.
                rs.close();

                // Closes the table, then adds page navigation built from the same pageInfo and
                // query, and a total-records line taken from j, the number of rows this limited
                // query returned.
                if (rpMode == 1) {
                    appendString(output, "</tbody></table></div>");

                    appendString(output, buildPaginationNav(user, db, pageInfo, query3));

                    appendString(output, buildTotalsHtml(user, pageInfo,
                            translateLabel(user, "Total") + " " + translateLabel(user, "Records"),
                            formatDouble(j)));

                }

                // The XML total-records element carries an empty Currency attribute, since the
                // count has no currency.
                if (rpMode == 2) {
                    appendString(output, "<Totals Currency=\"\" Name=\"Total  Records\" Value=\"" + formatDouble(j)
                            + "\"/>");
                }

                // One quantity sum and one amount sum are written per currency bucket; as the map
                // is a HashMap, buckets appear in no fixed order. In mode 3 the sums are built but
                // nothing is written here.
                if (showPrice == 1) {
                    currencyTotalsMap.forEach((key, totals) -> {
                        if (rpMode == 1) {
                            appendString(output, buildTotalsHtml(user, translateLabel(user, "Sum (Qty)"),
                                    formatDouble(totals.getTotal(1))));

                            appendString(output, buildTotalsHtml(user, translateLabel(user, "Sum (Amount)"),
                                    formatDoubleWithPrefix(totals.getTotal(2),
                                            user.getCurrencyEntityById(totals.getCurrencyId()))));

                        }

                        if (rpMode == 2) {
                            appendString(output, "<Totals    Name=\"Sum (Qty)\" Value=\""
                                    + formatNumber(totals.getTotal(1), 2) + "\" />"
                                    + "<Totals    Name=\"Sum (Amount)\" "
                                    + " Currency=\"" + user.getCurrencyEntityById(totals.getCurrencyId()) + " \""
                                    + " Value=\"" + formatNumber(totals.getTotal(2), 2) + "\"/> \n");
                        }

                        // Each bucket is reset after its totals are written, and the map is
                        // cleared afterwards, so no sums carry past this request.
                        totals.reset();

                        totals = null;
                    });

                    currencyTotalsMap.clear();
                    currencyTotalsMap = null;
                }

                // Closes the data element opened for mode 2 after all rows and totals.
                if (rpMode == 2) {
                    appendString(output, "</data>");
                }
                break;

            // Modes 4 and 5 append nothing; renderResponse still runs with the empty output.
            case 4:
            case 5:
                break;

            // Builds the search form. The autosubmit value is "1" when that parameter is non-blank
            // and empty otherwise.
            default:

                writeSearchBox(output, user, scriptName,
                        new String[]{"autosubmit", isNotBlank(getParamString(request, "autosubmit")) ? "1" : msg});
                // The date range inputs are rendered blank rather than prefilled from the request.
                renderBlankDateRange(output, user);

                appendCurrencySelect(output, user, scriptName);

                renderLocationSelect(output, user, "166");

                // Each text and picker field is prefilled with the sanitized request value when
                // present, else empty, so earlier filters reappear; the field names match the
                // parameters read in modes 1 to 3.
                renderTextInput(output, user, "ID",
                        (isNotNullString(getParamString(request, "ID")) ? getSanitizedParam(request, "ID") : msg),
                        translateLabel(user, "Record") + "-ID");

                renderTextInput(output, user, "StockID",
                        (isNotNullString(getParamString(request, "StockID")) ? getSanitizedParam(request, "StockID")
                                : msg),
                        translateLabel(user, "Stock") + "-ID");

                renderPopupPicker(output, user, "warehousepicker", "WareHouseID",
                        (isNotNullString(getParamString(request, "WareHouseID")) ? getSanitizedParam(request,
                                "WareHouseID") : msg),
                        translateLabel(user, user.getWareHouseLabel()), new String[0]);

                // The material picker posts MaterialID, which the report stores in the query map
                // under RID.
                renderPopupPicker(output, user, "rawmaterialpicker", "MaterialID",
                        (isNotNullString(getParamString(request, "MaterialID")) ? getSanitizedParam(request,
                                "MaterialID") : msg),
                        translateLabel(user, user.getMaterialLabel()), new String[0]);
                
                renderPopupPicker(output, user, "supplierpicker", "SupplierID",
                        (isNotNullString(getParamString(request, "SupplierID")) ? getSanitizedParam(request,
                                "SupplierID") : msg),
                        translateLabel(user, user.getSupplierLabel()), new String[0]);

                // The fetch form is written last, after every filter field has been added.
                writeFetchDataForm(output, user, scriptName);
                break;
        }

        // The title joins translated text with the user's supplier label; rpMode is passed so the
        // response can match the format built above.
        renderResponse(request, response, db, user,
                translateLabel(user, "View Stock Returned to " + user.getSupplierLabel()),
                output, rpMode);
    }

    // Replaces the five characters <, >, &, double quote and single quote with entities and copies
    // all others. String.valueOf turns null into the text "null". Example: A & B's becomes A &amp;
    // B&#39;s.
    private static String escapeMarkup(Object value) {
        String s = String.valueOf(value);
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '<':
                    sb.append("&lt;");
                    break;
                case '>':
                    sb.append("&gt;");
                    break;
                case '&':
                    sb.append("&amp;");
                    break;
                case '"':
                    sb.append("&quot;");
                    break;
                case '\'':
                    sb.append("&#39;");
                    break;
                default:
                    sb.append(c);
                    break;
            }
        }
        return sb.toString();
    }

    // Returns a fixed description string naming this page.
    @Override
    public String getServletInfo() {
        return "Servlet/Page RawM_StockIntakeReturnOutwardView";
    }
}
