/*
 * Serves a read-only view of stock returned outward to suppliers, chosen by the integer request
 * parameter rpMode. Modes 1 to 3 share one path: request filters are gathered into a map, turned
 * into a paged SQL query, and each row is written as an HTML table row (mode 1) or an XML Result
 * element (mode 2). While rows are read, priced quantities and amounts are summed per currency
 * into CurrencyTotals objects, which are emitted after the row count once the rows are done. Any
 * other value outside 4 and 5 builds the search form instead. Every branch fills one
 * StringBuilder, which renderResponse finally wraps with the page title.
 */
import java.util.HashMap;
import java.util.Map;
import java.util.function.BiConsumer;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet(name = "StockIntakeReturnOutwardView", urlPatterns = {"/StockIntakeReturnOutwardView", "/StockIntakeReturnOutwardView.jsp"})
public class StockIntakeReturnOutwardViewServlet extends BankedCashServlet {

    @Override
    public void processRequest(HttpServletRequest request, HttpServletResponse response, MySqlDatabase database, UserContext user) {
        renderPage(request, response, user, database);
        hasAnyModuleAccess(request, user, database, "140,141", true);
        String scriptName = getScriptName(request);
        StringBuilder body = new StringBuilder();
        // rpMode picks the branch: 1 to 3 run the query, 4 and 5 leave the body empty, and any
        // other value reaches the default search form.
        int renderMode = getIntParam(request, "rpMode");
        switch (renderMode) {
            case 1:
            case 2:
            case 3: {
                String dateFrom = getStartDateFilter(request, user);
                String dateTo = getStopDateFilter(request, user);
                String locationID = buildLocationFilter(request, user, database, "140");
                int currencyDisplayMode = getCurrencyOption(request);
                getCurrencyColumnSql(currencyDisplayMode);
                // Each filter becomes its sanitized value when the parameter is present, otherwise
                // an empty string, so the isNotBlank checks below never meet null.
                String id = isNotNullString(getParamString(request, "ID")) ? getSanitizedParam(request, "ID") : "";
                String stockId = isNotNullString(getParamString(request, "StockID")) ? getSanitizedParam(request, "StockID") : "";
                String supplier = isNotNullString(getParamString(request, "Supplier")) ? getSanitizedParam(request, "Supplier") : "";
                String supplierId = isNotNullString(getParamString(request, "SupplierID")) ? getSanitizedParam(request, "SupplierID") : "";
                String product = isNotNullString(getParamString(request, "Product")) ? getSanitizedParam(request, "Product") : "";
                String productId = isNotNullString(getParamString(request, "ProductID")) ? getSanitizedParam(request, "ProductID") : "";
                String wareHouseId = isNotNullString(getParamString(request, "WareHouseID")) ? getSanitizedParam(request, "WareHouseID") : "";
                String currencyId = isNotNullString(getParamString(request, "Currency")) ? getSanitizedParam(request, "Currency") : "";
                // Only non-blank filters are put in, so an absent filter adds no key and
                // buildStockReturnedQuery sees just the criteria given. Note the key changes:
                // ProductID is stored as "PID", and the dates as startDate and stopDate.
                Map stockReturnedsSeachParams = new HashMap();
                if (isNotBlank(id)) {
                    stockReturnedsSeachParams.put("ID", id);
                }
                if (isNotBlank(stockId)) {
                    stockReturnedsSeachParams.put("StockID", stockId);
                }
                if (isNotBlank(supplierId)) {
                    stockReturnedsSeachParams.put("SupplierID", supplierId);
                }
                if (isNotBlank(locationID)) {
                    stockReturnedsSeachParams.put("LocationID", locationID);
                }
                if (isNotBlank(productId)) {
                    stockReturnedsSeachParams.put("PID", productId);
                }
                if (isNotBlank(supplier)) {
                    stockReturnedsSeachParams.put("Supplier", supplier);
                }
                if (isNotBlank(product)) {
                    stockReturnedsSeachParams.put("Product", product);
                }
                if (isNotBlank(currencyId)) {
                    stockReturnedsSeachParams.put("Currency", currencyId + "");
                }
                if (isNotBlank(wareHouseId)) {
                    stockReturnedsSeachParams.put("WareHouseID", wareHouseId);
                }
                if (isNotBlank(dateFrom)) {
                    stockReturnedsSeachParams.put("startDate", dateFrom);
                }
                if (isNotBlank(dateTo)) {
                    stockReturnedsSeachParams.put("stopDate", dateTo);
                }
                QueryParts queryParts = createPageInfo(request, user);
                // The select prefix from the page info goes between SELECT and the text from
                // buildStockReturnedQuery.
                String stockReturnedQuery = "SELECT " + queryParts.getSelectPrefix() + SqlQueries.buildStockReturnedQuery(stockReturnedsSeachParams);
                // Only the displayed query carries the limit clause, and this same string is
                // handed to the pagination builders further down.
                String displayquery = stockReturnedQuery + " " + queryParts.limitClause;

                QueryResult rs = database.executeQuery(displayquery);
                int i = 0;
                // Access id 243 gates everything price related: the two price columns, the price
                // attributes in XML, CanPrice, and the per-currency totals.
                int canPrice = user.hasAccessId(243) ? 1 : 0;
                // The header cells must stay in step with the row cells written below: the Unit
                // Price and Amount pair appears only when canPrice is 1, and the office location
                // column only when getMultiOfficeLocation() is 1.
                if (renderMode == 1) {
                    appendString(body, "<div  class=\"scrolldiv table-responsive\"><table class=\"advtablesorter table table-condensed table-striped table-hover\" ><thead><tr>             <th class=\"notaggregateable\" st=\"1\">ID</th>"
                            + "<th class=\"aggdate\" st=\"4\">" + translateLabel(user, "Date/Time") + "</th>"
                            + "<th  st=\"1\">" + translateLabel(user, "Stock") + " ID</th>"
                            + "<th st=\"2\">" + translateLabel(user, user.getProductLabel()) + "</th>"
                            + "<th  class=\"aggregateable\" st=\"2\">" + translateLabel(user, "Qty") + "</th>"
                            + ((canPrice == 1) ? "<th st=\"2\">" + translateLabel(user, "Unit Price") + "</th><th  class=\"aggregateable\" st=\"2\">" + translateLabel(user, "Amount") + "</th>" : "")
                            + "<th  st=\"0\">" + translateLabel(user, user.getSupplierLabel()) + "</th>"
                            + "<th class=\"notaggregateable\" st=\"0\">" + translateLabel(user, "Remarks") + "</th>"
                            + "<th  st=\"0\">" + translateLabel(user, user.getWareHouseLabel()) + "</th>"
                            + ((user.getMultiOfficeLocation() == 1) ? "     <th st=\"0\">" + translateLabel(user, user.getOfficeLocationLabel()) + "</th>" : "")
                            + "<th  st=\"1\">" + translateLabel(user, "Reg By") + "</th>"
                            + ""
                            + "</tr>" + "</thead>" + "<tbody>");
                }
                // Opens the data element that is closed after the totals. Pagination, MO and
                // CanPrice come before any Result element.
                if (renderMode == 2) {
                    appendString(body, "<data>"
                            + buildPaginationXml(user, database, queryParts, displayquery)
                            + "<MO>" + user.getMultiOfficeLocation() + "</MO>"
                            + "<CanPrice>" + canPrice + "</CanPrice>");
                }

                // Access id 139 is needed for editing, and each row also needs its LocationID to
                // equal the user's location, or the user id to be 1, before its cancel link or
                // CanEdit flag is set.
                int canEditAll = 0;
                if (user.hasAccessId(139)) {
                    canEditAll = 1;
                }

                // price totals per currency id (0 when amounts are converted with ToGCRate)
                Map normaReportsPriceSummaryMaps = new HashMap();
                while (rs.next()) {
                    i += 1;
                    int canEdit = 0;
                    if ((canEditAll == 1) && ((rs.getInt("LocationID") == user.getLocationId()) || (user.getUserId() == 1))) {
                        canEdit = 1;
                    }
                    // With currency mode 1 the amount is scaled by the row's ToGCRate and the key
                    // stays 0, so every row pools into one total. Any other mode keeps factor 1
                    // and keys by the row's Currency. Example: Qty 2, UnitCostPrice 5, ToGCRate 3
                    // in mode 1 adds 2 to the quantity total and 30 to the amount total under key
                    // 0.
                    int normalReportCurrencyReportPriceSummaryKey = 0;
                    float currencyFactor = 1;
                    if (canPrice == 1) {
                        switch (currencyDisplayMode) {
                            case 1:
                                currencyFactor = rs.getFloat("ToGCRate");
                                break;
                            default:
                                normalReportCurrencyReportPriceSummaryKey = rs.getInt("Currency");
                                break;
                        }
                        // The raw map stores keys autoboxed from int, so get and put on the same
                        // int value find the same entry.
                        CurrencyTotals priceSummary = (CurrencyTotals) normaReportsPriceSummaryMaps.get(normalReportCurrencyReportPriceSummaryKey);
                        if (priceSummary == null) {
                            priceSummary = new CurrencyTotals(normalReportCurrencyReportPriceSummaryKey);
                            normaReportsPriceSummaryMaps.put(normalReportCurrencyReportPriceSummaryKey, priceSummary);
                        }
                        // Index 1 holds the quantity sum and index 2 the amount sum; getTotal(1)
                        // and getTotal(2) read them back. The sum uses the signed Qty, so a Qty of
                        // -2 at price 5 adds -10, while the row's Amount cell shows 10 through
                        // absDouble.
                        priceSummary.add(1, rs.getDouble("Qty"));
                        priceSummary.add(2, rs.getDouble("UnitCostPrice") * rs.getDouble("Qty") * currencyFactor);
                    }
                    if (renderMode == 1) {
                        // The cancel link is written only when canEdit is 1. The shown time joins
                        // the DateTime and DateTime_ columns with a space, then shifts them by the
                        // user's time zone offset.
                        appendString(body, "<tr>"
                                + "     <td>" + rs.getString("ID")
                                + ((canEdit == 1) ? ("<a  href=\"StockIntakeReturnOutwardDel.jsp?_durl=1&ID=" + rs.getString("ID") + "\" title=\"" + translateLabel(user, "Cancel  Returned-Stock-Record") + " with ID:" + rs.getString("ID") + "\">"
                                        + "                   <i class=\"taskicon red fa fa-times \"  />"
                                        + "                   </a>") : "")
                                + "     </td>"
                                + "                                 <td>" + (convertTimeZone(user.timeZoneOffset, rs.getString("DateTime") + " " + rs.getString("DateTime_"))) + "</td>"
                                + "<td>"
                                + "         <a  href=\"StockCard.jsp?_durl=1&ID=" + rs.getString("StockID") + "\" title=\"View Stock Card/History with ID:" + rs.getString("StockID") + "\">" + rs.getString("StockID") + "         </a>"
                                + "</td>"
                                + "<td>" + escapeMarkup(rs.getString("Product")) + "</td>"
                                + "<td>" + (formatAmountUnit(rs.getDouble("Qty"), escapeMarkup(rs.getString("Measure")))) + "</td>"
                                + ((canPrice == 1) ? ("<td>" + (formatDoubleWithPrefix(((rs.getDouble("UnitCostPrice") * currencyFactor)), user.getCurrencyEntityById(normalReportCurrencyReportPriceSummaryKey))) + "</td><td>" + (formatDoubleWithPrefix(((rs.getDouble("UnitCostPrice") * absDouble(rs.getDouble("Qty"))) * currencyFactor), user.getCurrencyEntityById(normalReportCurrencyReportPriceSummaryKey))) + "</td>") : "")
                                + "<td><a  href=\"Supp_Details.jsp?_durl=1&ID=" + rs.getString("SupplierID") + "\" title=\"" + user.getSupplierLabel() + " Details with  ID:" + rs.getString("SupplierID") + "\">" + ""
                                + escapeMarkup(rs.getString("SupplierName")) + "" + "</a>" + "</td>"
                                + "<td>" + escapeMarkup(rs.getString("Remarks")) + "</td>"
                                + "<td>" + escapeMarkup(rs.getString("WareHouse")) + "</td>"
                                + ((user.getMultiOfficeLocation() == 1) ? ("<td>" + escapeMarkup(rs.getString("OfficeLocation")) + "</td>") : "")
                                + "<td>" + escapeMarkup(rs.getString("UserID")) + " : " + escapeMarkup(String.valueOf(user.getStaffNameByIndex(rs.getInt("UserID")))) + "</td>"
                                + "</tr>");
                    }

                    if (renderMode == 2) {
                        // SN is the running counter, starting at 1 for the first row of this page.
                        // The scriptname attribute echoes the request parameter of that name after
                        // escaping.
                        appendString(body, "<Result SN=\"" + i + "\" "
                                + "scriptname=\"" + escapeMarkup(getSanitizedParam(request, "scriptname")) + "\" "
                                + "ID=\"" + rs.getString("ID") + "\" "
                                + "DateTime=\"" + (convertTimeZone(user.timeZoneOffset, rs.getString("DateTime") + " " + rs.getString("DateTime_"))) + "\" "
                                + "StockID=\"" + rs.getString("StockID") + "\" "
                                + "SupplierID=\"" + rs.getString("SupplierID") + "\" "
                                + "Supplier=\"" + escapeMarkup(rs.getString("Supplier")) + "\" "
                                + "SupplierName=\"" + escapeMarkup(rs.getString("SupplierName")) + "\" "
                                + "Product=\"" + escapeMarkup(rs.getString("Product")) + "\" "
                                + "ProductID=\"" + escapeMarkup(rs.getString("PID")) + "\" "
                                + "Measure=\" " + escapeMarkup(rs.getString("Measure")) + "\" "
                                + "Qty=\"" + (formatNumber(rs.getDouble("Qty"), 2)) + "\" "
                                + "Remarks=\"" + escapeMarkup(rs.getString("Remarks")) + "\" "
                                + "WareHouse=\"" + escapeMarkup(rs.getString("WareHouse")) + "\" "
                                + "OfficeLocation=\"" + escapeMarkup(rs.getString("OfficeLocation")) + "\" "
                                + "CanEdit=\"" + canEdit + "\" "
                                + "UserID=\"" + escapeMarkup(rs.getString("UserID")) + " : " + escapeMarkup(String.valueOf(user.getStaffNameByIndex(rs.getInt("UserID")))) + "\" "
                                + ((canPrice == 1) ? ("UnitCostPrice=\"" + (formatNumber(((rs.getDouble("UnitCostPrice") * currencyFactor)), 2)) + "\" "
                                        + "Amount=\"" + (formatNumber(((rs.getDouble("UnitCostPrice") * absDouble(rs.getDouble("Qty"))) * currencyFactor), 2)) + "\" "
                                        + "Currency=\"" + user.getCurrencyEntityById(normalReportCurrencyReportPriceSummaryKey) + "\" ") : "") + "/>");
                    }
                }
                // After the loop, i holds the number of rows on this page, which the limit clause
                // bounds, and this count is the one reported as the total of records.
                rs.close();
                if (renderMode == 1) {
                    appendString(body, "</tbody></table></div>");
                    // Pagination and the record total follow the closed table, and the
                    // per-currency sums come after them.
                    appendString(body, buildPaginationNav(user, database, queryParts, displayquery));
                    appendString(body, buildTotalsHtml(user, queryParts, translateLabel(user, "Total") + " " + translateLabel(user, "Records"), (formatDouble(i))));
                }
                if (renderMode == 2) {
                    appendString(body, "<Totals Currency=\"\" Name=\"Total  Records\" Value=\"" + (formatDouble(i)) + "\"/>");
                }
                if (canPrice == 1) {
                    // The cast is needed because the map is raw. Each currency key yields one Sum
                    // (Qty) and one Sum (Amount) pair, formatted with that key's currency entity.
                    // In currency mode 1 there is only the pooled key 0.
                    normaReportsPriceSummaryMaps.forEach((BiConsumer<Integer, CurrencyTotals>) (key, summary) -> {
                        if (renderMode == 1) {
                            appendString(body, buildTotalsHtml(user, translateLabel(user, "Sum (Qty)"), (formatDouble(summary.getTotal(1)))));
                            appendString(body, buildTotalsHtml(user, translateLabel(user, "Sum (Amount)"), formatDoubleWithPrefix(summary.getTotal(2), user.getCurrencyEntityById(summary.getCurrencyId()))));
                        }
                        if (renderMode == 2) {
                            appendString(body, "<Totals    Name=\"Sum (Qty)\" Value=\"" + (formatNumber(summary.getTotal(1), 2)) + "\" />"
                                    + "<Totals    Name=\"Sum (Amount)\" "
                                    + " Currency=\"" + user.getCurrencyEntityById(summary.getCurrencyId()) + " \""
                                    + " Value=\"" + (formatNumber(summary.getTotal(2), 2)) + "\"/> \n");
                        }
                        // Each summary is reset once it has been written, and the map is cleared
                        // after the loop. Assigning null here changes only the lambda's own
                        // parameter.
                        summary.reset();
                        summary = null;
                    });
                    normaReportsPriceSummaryMaps.clear();
                    normaReportsPriceSummaryMaps = null;
                }
                if (renderMode == 2) {
                    appendString(body, "</data>");
                }
                break;
            }
            case 4:
            case 5:
                break;
            default:
                // The autosubmit value is "1" when the request carried a non-blank autosubmit
                // parameter, otherwise empty.
                writeSearchBox(body, user, scriptName,
                        new String[]{"autosubmit", (isNotBlank(getParamString(request, "autosubmit")) ? "1" : "")});
                renderBlankDateRange(body, user);
                appendCurrencySelect(body, user, scriptName);
                renderLocationSelect(body, user, "140");
                // The form fields are filled from the same parameters the query branch reads, so a
                // form shown again keeps the filters that were entered.
                String id = isNotNullString(getParamString(request, "ID")) ? getSanitizedParam(request, "ID") : "";
                renderTextInput(body, user, "ID", id, translateLabel(user, "Record") + "-ID");
                String stockId = isNotNullString(getParamString(request, "StockID")) ? getSanitizedParam(request, "StockID") : "";
                renderTextInput(body, user, "StockID", stockId, translateLabel(user, "Stock") + "-ID");
                String wareHouseId = isNotNullString(getParamString(request, "WareHouseID")) ? getSanitizedParam(request, "WareHouseID") : "";
                renderPopupPicker(body, user, "warehousepicker", "WareHouseID", wareHouseId, translateLabel(user, user.getWareHouseLabel()));
                String productId = isNotNullString(getParamString(request, "ProductID")) ? getSanitizedParam(request, "ProductID") : "";
                renderPopupPicker(body, user, "productpicker", "ProductID", productId, translateLabel(user, user.getProductLabel()));
                String supplierId = isNotNullString(getParamString(request, "SupplierID")) ? getSanitizedParam(request, "SupplierID") : "";
                renderPopupPicker(body, user, "supplierpicker", "SupplierID", supplierId, translateLabel(user, user.getSupplierLabel()));
                writeFetchDataForm(body, user, scriptName);
                break;
        }
        // This runs for every branch. For modes 4 and 5 the body is empty, and renderMode tells
        // renderResponse how to wrap the HTML or XML body.
        renderResponse(request, response, database, user, translateLabel(user, "View Stock Returned to " + user.getSupplierLabel()), body, renderMode);
    }

    // This escapes the five characters that are special in HTML and XML text and in quoted
    // attributes: & < > " and '. The & is handled in the same pass, so existing entities are
    // escaped again: "&amp;" becomes "&amp;amp;". A null input returns null, which string
    // concatenation then prints as "null".
    private static String escapeMarkup(String value) {
        if (value == null) {
            return null;
        }
        // The initial capacity is the input length. The builder grows when an entity replaces a
        // single character.
        StringBuilder escaped = new StringBuilder(value.length());
        // The input is scanned one char at a time. Only ASCII characters are matched, so surrogate
        // pairs and other non-ASCII text pass through unchanged.
        for (int k = 0; k < value.length(); k++) {
            char ch = value.charAt(k);
            switch (ch) {
                case '&': escaped.append("&amp;"); break;
                case '<': escaped.append("&lt;"); break;
                case '>': escaped.append("&gt;"); break;
                case '"': escaped.append("&quot;"); break;
                case '\'': escaped.append("&#39;"); break;
                default: escaped.append(ch); break;
            }
        }
        return escaped.toString();
    }

    @Override
    public String getServletInfo() {
        // Returns a fixed descriptive string that does not depend on any request.
        return "Servlet/Page StockIntakeReturnOutwardView";
    }

}
