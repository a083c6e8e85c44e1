/*
 * Serves the invoice item picker popup. For any rpMode other than 1 to 5 it writes a search form.
 * For rpMode 1, 2 or 3 it runs a filtered, paged search over stock and/or service records and
 * writes the matches as an HTML table, an XML document or a JSON object. The search path first
 * settles whether the request is a stock-only popup, checks access and resolves the location, then
 * picks the display mode and column labels from the user's render type and access ids 53 and 54.
 * It builds up to two subqueries through SqlQueries, unions them, and wraps them in a paged select
 * ordered by name. Every branch, including the empty one for rpMode 4 and 5, ends by passing the
 * built buffer to renderResponse.
 */
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Collectors;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import lombok.SneakyThrows;

/**
 * Mapped to both the bare path and a .jsp path, so callers using either URL reach the same
 * handler; the search form below posts to the .jsp form.
 */
@WebServlet(name = "InvoiceSalesItemsPopJS", urlPatterns = {"/InvoiceSalesItemsPopJS","/InvoiceSalesItemsPopJS.jsp"})
public class InvoiceSalesItemsPopJsServlet extends BankedCashServlet {
    // Handles one request. @SneakyThrows lets the checked exceptions from the access check and the
    // result-set calls propagate without a throws clause.
    @Override
    @SneakyThrows
    public void processRequest(HttpServletRequest request, HttpServletResponse response, MySqlDatabase database, UserContext userInfo) {
        renderPage(request, response, userInfo, database);
        getScriptName(request);

        StringBuilder output = new StringBuilder();
        // rpMode selects the branch. It is also passed to renderResponse at the end, so the same
        // value decides both what is built and how it is sent.
        int rpMode = getIntParam(request, ("rpMode"));

        switch (rpMode) {
            // Modes 1, 2 and 3 share the same filters and query. They differ only in how the
            // header, each row and the footer are written: 1 writes an HTML table, 2 an XML data
            // element, 3 a JSON object.
            case 1, 2, 3 -> {
                int showStockOnly = 0;
                // Any non-blank stockpop value turns on stock-only mode. The search form renders
                // stockpop as an empty hidden field, so a plain form submit stays in the normal
                // mode.
                if (isNotBlank(getParamString(request, "stockpop"))) {
                    showStockOnly = 1;
                }
                // The privilege check applies only outside stock-only mode. The user must hold
                // access 53 or 54 or both; otherwise an exception whose text names the product,
                // service and invoice labels is thrown.
                if (showStockOnly == 0) {
                    if (!userInfo.hasAccessId(53) && !userInfo.hasAccessId(54)) {
                        throw new Exception("You need to have priviledge to  use " + userInfo.getProductLabel() + " or " + userInfo.getServiceLabel() + " or both during " + userInfo.getInvoiceLabel() + " writing");
                    }
                }
                // Normal mode filters by the user's own location id. Stock-only mode replaces it
                // with whatever buildLocationFilter derives from the request, passing the fixed
                // code shown.
                String locationId = userInfo.getLocationId() + "";
                if (showStockOnly != 0) {
                    locationId = buildLocationFilter(request, userInfo, database, "102");
                }
                int showSoswUnits = 0;


                // Each filter is read only when its parameter is present, and then in sanitized
                // form. Absent parameters become empty strings, which the isNotBlank checks below
                // treat as no filter.
                String filterId = isNotNullString(getParamString(request, "ID")) ? getSanitizedParam(request, "ID") : "";
                String filterType = isNotNullString(getParamString(request, "Type")) ? getSanitizedParam(request, "Type") : "";
                String filterName = isNotNullString(getParamString(request, "Name")) ? getSanitizedParam(request, "Name") : "";
                String filterWarehouse = isNotNullString(getParamString(request, "WareHouse")) ? getSanitizedParam(request, "WareHouse") : "";
                String filterWarehouseId = isNotNullString(getParamString(request, "WareHouseID")) ? getSanitizedParam(request, "WareHouseID") : "";
                String filterProduct = isNotNullString(getParamString(request, "Product")) ? getSanitizedParam(request, "Product") : "";
                // SOSWUnits is read as an absolute value, and only a result of 1 later adds the
                // in-stock condition. For example, -1 becomes 1 and enables it, while 0 or 5 leave
                // it off.
                if (isNotNullString(getParamString(request, "SOSWUnits"))) {
                    showSoswUnits = getAbsIntParam(request, ("SOSWUnits"));
                }
                String filterBarcodeStockId = isNotNullString(getParamString(request, "BarcodeStockID")) ? getSanitizedParam(request, "BarcodeStockID") : "";
                // showMode comes from the user's render type, and stock-only mode forces it to 1.
                // Below, 0 means services, 1 means stock and 2 means both.
                int showMode = userInfo.getRenderType();
                if (showStockOnly != 0) showMode = 1;
                int display = 2; // 0 = services only, 1 = stock only, 2 = both
                String itemKindLabel = "";
                String itemKindShortLabel = "";
                // Labels start as Stock/St when access 53 is held. When 54 is also held, the
                // service label is appended after " /", giving for example "Stock /Service", and
                // the short label gets the first two characters of the service label in the same
                // way.
                if (userInfo.hasAccessId(53)) {
                    itemKindLabel = "Stock";
                    itemKindShortLabel = "St";
                }
                if (userInfo.hasAccessId(54)) {

                    if (!itemKindLabel.isEmpty()) itemKindLabel += " /";
                    itemKindLabel += userInfo.getServiceLabel();

                    if (!itemKindShortLabel.isEmpty()) itemKindShortLabel += " /";
                    itemKindShortLabel += substringRange(userInfo.getServiceLabel(), 0, 2);
                }


                // Services-only display is chosen for render type 0, or when the user holds 54 but
                // not 53. The showMode 1 check runs after this one, so a stock render type or a
                // stock-only popup still ends with display 1 even for a user holding only 54.
                if (showMode == 0 || (!userInfo.hasAccessId(53) && userInfo.hasAccessId(54))) {
                    display = 0;
                    itemKindLabel = userInfo.getServiceLabel();
                    itemKindShortLabel = substringRange(userInfo.getServiceLabel(), 0, 2);
                }

                if (showMode == 1) {
                    display = 1;
                    itemKindLabel = "Stock";
                    itemKindShortLabel = "St";
                }
                String stockSql = "";
                String serviceSql = "";

                // The stock subquery runs for render types 1 and 2 when the popup is stock-only or
                // the user holds 53. It also requires the Type filter to be empty or "1".
                if ((showMode == 1 || showMode == 2) && (showStockOnly != 0 || userInfo.hasAccessId(53)) && (filterType.isEmpty() || filterType.equals("1"))) {
                    Map<String, String> resourceParams = new HashMap<>();
                    // The ID filter is stored under the StockID key here, while the service
                    // subquery below uses ID. Each key in this map is read by
                    // buildStockSummaryQuery.
                    if (isNotBlank(filterId)) {
                        resourceParams.put("StockID", filterId);
                    }
                    if (isNotBlank(locationId)) resourceParams.put("LocationID", locationId);

                    if (isNotBlank(filterName)) resourceParams.put("Product", filterName);
                    // Product is put after Name under the same key. When both are given, the
                    // Product value replaces the Name value.
                    if (isNotBlank(filterProduct)) resourceParams.put("Product", filterProduct);
                    if (isNotBlank(filterWarehouse)) resourceParams.put("WareHouse", filterWarehouse);
                    if (isNotBlank(filterWarehouseId)) resourceParams.put("WareHouseID", filterWarehouseId);
                    if (showSoswUnits == 1) resourceParams.put("UnitsInStock", "1");
                    // This runs after the SOSWUnits check, so in stock-only mode UnitsInStock is
                    // "0" even if SOSWUnits asked for "1".
                    if (showStockOnly != 0) resourceParams.put("UnitsInStock", "0");

                    if (isNotBlank(filterBarcodeStockId)) {
                        resourceParams.put("BarcodeStockID", filterBarcodeStockId);
                    }
                    resourceParams.put("WareHouseEnabled", "1");

                    resourceParams.put("Status", "1");
                    // The per-user restriction applies only outside stock-only mode, and only when
                    // the UsersAttachedToWareHouse setting is 1.
                    if (showStockOnly == 0 && userInfo.getSettingInt("UsersAttachedToWareHouse") == 1) {
                        resourceParams.put("AllowedUserID", userInfo.getUserId() + "");
                    }

                    // The builder's text is prefixed with SELECT here. This keeps the subquery
                    // ready to be joined with the service one.
                    stockSql = " SELECT " + SqlQueries.buildStockSummaryQuery(resourceParams);
                }
                // The service subquery needs render type 0 or 2, access 54, and a Type filter that
                // is empty or "0". Name maps to the Name key rather than Product, and the user's
                // location is added only for multi-office setups.
                if ((showMode == 0 || showMode == 2) && userInfo.hasAccessId(54) && (filterType.isEmpty() || filterType.equals("0"))) {
                    Map<String, String> resourceParams = new HashMap<>();
                    if (isNotBlank(filterId)) {
                        resourceParams.put("ID", filterId);
                    }

                    if (isNotBlank(filterName)) resourceParams.put("Name", filterName);
                    if (userInfo.isMultiOfficeLocation()) resourceParams.put("LocationID", userInfo.getLocationId() + "");
                    serviceSql = " SELECT " + SqlQueries.buildServicesQuery(resourceParams);
                    // A barcode filter discards the service subquery after it is built. Barcode
                    // searches therefore return stock rows only.
                    if (isNotBlank(filterBarcodeStockId)) {
                        serviceSql = "";
                    }
                }


                String totalSql = "";
                // When both subqueries exist they are joined with UNION ALL, which keeps duplicate
                // rows and needs both to return the same columns. With only one, plain
                // concatenation yields just that one.
                if (!stockSql.isEmpty() && !serviceSql.isEmpty()) {
                    totalSql = stockSql + " union all " + serviceSql;
                } else {
                    totalSql = stockSql + serviceSql;
                }
                // With no subquery, break leaves the switch and the empty buffer still goes to
                // renderResponse. For example, a Type filter of "1" for a user with render type 0
                // builds neither subquery.
                if (totalSql.isEmpty()) break;

                // Paging details come from the request, with 3000 passed as the fixed argument.
                // The select prefix and limit clause from this object wrap the union below.
                QueryParts pageInfo = createPageInfo(request, userInfo, 3000);

                // The union is wrapped as a derived table named coresql. This way the ordering by
                // Name and the limit apply to the combined stock and service rows, not to each
                // subquery.
                String sql = "SELECT " + pageInfo.getSelectPrefix() + "* FROM (" + totalSql + ") as `coresql`";

                String expr = "`Name` asc ";
                sql += " order by " + expr;
                sql += " " + pageInfo.limitClause;

                QueryResult rSet = database.executeQuery(sql);
                // The header cells here must stay in the same order and count as the row cells
                // written in the loop. The Type column is hidden unless display is 2, and stock
                // and warehouse columns are hidden when display is 0.
                if (rpMode == 1) {
                    appendString(output, new StringBuilder()
                            .append("<div  class=\"scrolldiv table-responsive\"><table class=\"advtablesorter table table-condensed table-striped table-hover invoiceitempoptable\" ><thead><tr>")
                            .append("<th st=\"0\">").append(translateLabel(userInfo, "Name")).append("</th>")
                            .append("<th st=\"2\">").append(translateLabel(userInfo, "Price")).append("</th>")
                            .append("<th st=\"0\" class='").append(display == 0 || display == 1 ? "hide" : "").append("'>").append(translateLabel(userInfo, "Type")).append("</th>")
                            .append("<th st=\"1\" class='").append(itemKindLabel).append("-ID'>").append(itemKindShortLabel).append("-ID</th>")
                            .append("<th st=\"2\" class='").append(display == 0 ? "hide" : "").append("'>").append(translateLabel(userInfo, "Units In Stock")).append("</th>")
                            .append("<th st=\"0\" class='").append(display == 0 ? "hide" : "").append("'>").append(translateLabel(userInfo, userInfo.getWareHouseLabel())).append("</th>")
                            .append("<th st=\"0\" class='hide'>").append(translateLabel(userInfo, "Tax")).append("</th>")
                            .append("<th st=\"0\" class='hide'>").append(translateLabel(userInfo, "Unit")).append("</th>")
                            .append("<th st=\"0\" class='hide'>").append(translateLabel(userInfo, "SDiscount")).append("</th>")
                            .append("<th st=\"0\" class='hide'>").append(translateLabel(userInfo, "PSID")).append("</th>")
                            .append("<th st=\"0\" class='hide'>").append(translateLabel(userInfo, "Desc")).append("</th>")
                            .append("<th st=\"0\" class='").append(userInfo.getSettingInt("UseProductsAttributes") == 1 ? "" : "hide").append("'>").append(userInfo.getCategoryLabel()).append("</th>")
                            .append("<th st=\"0\" class='").append(userInfo.getSettingInt("BarcodeScanner") == 1 ? "" : "hide").append("'>Barcode</th>")
                            .append("<th st=\"0\" class='hide'>").append(translateLabel(userInfo, "PriceVariations")).append("</th>")
                            .append("</tr>")
                            .append("</thead>")
                            .append("<tbody>").toString());
                }
                // The XML header carries pagination built from the same sql, the XML-escaped
                // scriptname, the display mode, both item labels, the wholesale price switch and
                // the currency entity.
                if (rpMode == 2) {
                    appendString(output, new StringBuilder().append("<data>")
                            .append(buildPaginationXml(userInfo, database, pageInfo, sql))
                            .append("<Scriptname>").append(escapeXmlText(getParamString(request, "scriptname"))).append("</Scriptname>")
                            .append("<Stock>").append(display).append("</Stock>")
                            .append("<ItemCoulumn>").append(itemKindLabel).append("</ItemCoulumn>")
                            .append("<ItemCoulumn2>").append(itemKindShortLabel).append("</ItemCoulumn2>")
                            .append("<WSP>").append(userInfo.getAllowWholeSalePriceSwitching()).append("</WSP>")
                            .append("<Currency>").append(userInfo.getCurrencyHtmlEntity()).append("</Currency>")
                            .toString());
                }
                // The JSON object is left open inside the records array. Rows are appended in the
                // loop, and the array and object are closed after it.
                if (rpMode == 3) {
                    appendString(output, new StringBuilder().append("{\"status\":\"1\",")
                            .append(buildPaginationJson(userInfo, database, pageInfo, sql))
                            .append(",\"Currency\":\"").append(userInfo.getCurrencyId()).append("\" ")
                            .append(",\"CurrencySymbol\":\"").append(userInfo.getCurrencyHtmlEntity()).append("\" ")
                            .append(",\"records\":[").toString());

                }

                // i counts rows on this page. It numbers XML and JSON rows as SN, decides whether
                // a JSON row needs a leading comma, and feeds every footer total.
                int i = 0;
                while (rSet.next()) {
                    i++;
                    // BarcodeVaried holds a comma list that becomes space-separated tokens, each
                    // prefixed with bc_. For example, "A1, B2" becomes " bc_A1 bc_B2"; a blank
                    // value gives an empty string.
                    String barcodeVaried = isNotBlank(rSet.getString("BarcodeVaried")) ? " bc_" + Arrays.stream(rSet.getString("BarcodeVaried").split(",")).map(String::trim).collect(Collectors.joining(" bc_")) : "";
                    // Each HTML row gets class R_<Type>_<ID>, plus R_<Type>_<Barcode> when a
                    // barcode exists, plus the bc_ tokens, and repeats them as attributes. The
                    // click handler is added only when userInfo.initialized is false.
                    if (rpMode == 1) {
                        appendString(output, new StringBuilder().append("<tr ")
                                .append(userInfo.initialized ? "" : "onclick=\"pU.invoiceitempoppicker.setSelectedValue_Hide(this)\"").append("  ").append(" class=\"link ")
                                .append("R_").append(rSet.getString("Type")).append("_").append(rSet.getString("ID")).append(" ")
                                .append(isNotBlank(rSet.getString("Barcode")) ? (" R_" + rSet.getString("Type") + "_" + rSet.getString("Barcode")) : "")
                                .append(" ")
                                .append(barcodeVaried)
                                .append(" ")
                                .append("\" ")
                                .append(" barcodevaried=\"").append(barcodeVaried).append("\" ")
                                .append(" barcode=\"").append(isNotBlank(rSet.getString("Barcode")) ? ("R_" + rSet.getString("Type") + "_" + rSet.getString("Barcode")) : ("")).append("\" ")
                                .append(" ssid=\"").append("R_").append(rSet.getString("Type")).append("_").append(rSet.getString("ID")).append("\" ")
                                .append(" cid=\"").append(rSet.getString("CategoryID")).append("\" ")
                                .append(">")
                                .append("<td>").append(rSet.getString("Name")).append("</td>")
                                .append("<td>").append(formatDoubleWithPrefix(rSet.getDouble("SellingPriceGlobal"), userInfo.getCurrencyHtmlEntity())).append("</td>")
                                .append("<td class='").append(display == 0 || display == 1 ? "hide" : "").append("' type='").append(rSet.getInt("Type")).append("'>").append(translateLabel(userInfo, (rSet.getInt("Type") == 1 ? userInfo.getProductLabel() : userInfo.getServiceLabel()))).append("</td>")
                                .append("<td>").append(rSet.getString("ID")).append("</td>")
                                .append("<td class='").append(display == 0 ? "hide" : "").append("'>").append((rSet.getInt("Type") == 0 ? "" : formatNumber(rSet.getDouble("UnitsInStock"), 2))).append("</td>")
                                .append("<td class='").append(display == 0 ? "hide" : "").append("'>").append(rSet.getString("WareHouse")).append("</td>")
                                .append("<td class=\"hide\">").append(rSet.getString("Taxable")).append("</td>")
                                .append("<td class=\"hide\">").append(rSet.getString("Measure")).append("</td>")
                                .append("<td class=\"hide\">").append(rSet.getString("SDiscount")).append("</td>")
                                .append("<td class=\"hide\">").append(rSet.getString("PSID")).append("</td>")
                                .append("<td class=\"hide\">").append(rSet.getString("Description")).append("</td>")
                                .append("<td class=\"").append(userInfo.getSettingInt("UseProductsAttributes") == 1 ? "" : "hide").append("\">").append(rSet.getString("Category")).append("</td>")
                                .append("<td class=\"").append(userInfo.getSettingInt("BarcodeScanner") == 1 ? "" : "hide").append("\">").append(rSet.getString("Barcode")).append("</td>")
                                .append("<td class=\"hide\">").append(rSet.getString("PriceVariations")).append("</td>")
                                .append("</tr>")
                                .toString());
                    }
                    // XML rows carry every value as an attribute, with units and price formatted
                    // to 2 places. ThumbImage passes through asNonNull.
                    if (rpMode == 2) {
                        appendString(output, new StringBuilder().append("<Result SN=\"").append(i).append("\" ")
                                .append("Type=\"").append(rSet.getString("Type")).append("\" ")
                                .append("ID=\"").append(rSet.getString("ID")).append("\" ")
                                .append("PSID=\"").append(rSet.getString("PSID")).append("\" ")
                                .append("Name=\"").append(rSet.getString("Name")).append("\" ")
                                .append("Measure=\"").append(rSet.getString("Measure")).append("\" ")
                                .append("UnitsInStock=\"").append(formatNumber(rSet.getDouble("UnitsInStock"), 2)).append("\" ")
                                .append("SellingPrice=\"").append(formatNumber(rSet.getDouble("SellingPriceGlobal"), 2)).append("\" ")
                                .append("SDiscount=\"").append(rSet.getString("SDiscount")).append("\" ")
                                .append("PriceVariations=\"").append(rSet.getString("PriceVariations")).append("\" ")
                                .append("WareHouse=\"").append(rSet.getString("WareHouse")).append("\" ")
                                .append("OfficeLocation=\"").append(rSet.getString("OfficeLocation")).append("\" ")
                                .append("Barcode=\"").append(rSet.getString("Barcode")).append("\" ")
                                .append("BarcodeVaried=\"").append(barcodeVaried).append("\" ")
                                .append("Category=\"").append(rSet.getString("Category")).append("\" ")
                                .append("CategoryID=\"").append(rSet.getString("CategoryID")).append("\" ")
                                .append("SupplierID=\"").append(rSet.getString("SupplierID")).append("\" ")
                                .append("Taxable=\"").append(rSet.getString("Taxable")).append("\" ")
                                .append("ThumbImage=\"").append(asNonNull(rSet.getString("ThumbImage"))).append("\" ")
                                .append("Description=\"").append(rSet.getString("Description")).append("\" ")
                                .append("/>")
                                .toString());
                    }
                    // JSON rows put a comma before every row except the first and use SID for the
                    // ID. Text fields pass through escapeJsString, and every value, numbers
                    // included, is written as a quoted string.
                    if (rpMode == 3) {
                        appendString(output, new StringBuilder().append(i == 1 ? "" : ",").append("{")
                                .append("\"SN\":\"").append(i).append("\" ")
                                .append(",\"Type\":\"").append(rSet.getString("Type")).append("\" ")
                                .append(",\"SID\":\"").append(rSet.getString("ID")).append("\" ")
                                .append(",\"Name\":\"").append(escapeJsString(rSet.getString("Name"))).append("\" ")
                                .append(",\"Measure\":\"").append(escapeJsString(rSet.getString("Measure"))).append("\" ")
                                .append(",\"UnitsInStock\":\"").append(formatNumber(rSet.getDouble("UnitsInStock"), 2)).append("\" ")
                                .append(",\"SellingPrice\":\"").append(formatNumber(rSet.getDouble("SellingPriceGlobal"), 2)).append("\" ")
                                .append(",\"WareHouse\":\"").append(escapeJsString(rSet.getString("WareHouse"))).append("\" ")
                                .append(",\"Barcode\":\"").append(escapeJsString(rSet.getString("Barcode"))).append("\" ")
                                .append(",\"BarcodeVaried\":\"").append(escapeJsString(barcodeVaried)).append("\" ")
                                .append(",\"Category\":\"").append(escapeJsString(rSet.getString("Category"))).append("\" ")
                                .append(",\"CategoryID\":\"").append(rSet.getString("CategoryID")).append("\" ")
                                .append(",\"SupplierID\":\"").append(rSet.getString("SupplierID")).append("\" ")
                                .append(",\"Taxable\":\"").append(rSet.getString("Taxable")).append("\" ")
                                .append(",\"ThumbImage\":\"").append(asNonNull(rSet.getString("ThumbImage"))).append("\" ")
                                .append(",\"Description\":\"").append(escapeJsString(rSet.getString("Description"))).append("\" ")
                                .append("}")
                                .toString());
                    }
                }
                // The result set is closed before the footers are built. The pagination helpers
                // receive the sql text rather than this result.
                rSet.close();
                // Mode 1 closes the table, then appends pagination navigation built from the same
                // sql and a "Total Records" line holding this page's row count.
                if (rpMode == 1) {
                    appendString(output, "</tbody></table></div>");
                    appendString(output, buildPaginationNav(userInfo, database, pageInfo, sql));
                    appendString(output, buildTotalsHtml(userInfo, pageInfo, new StringBuilder().append(translateLabel(userInfo, "Total")).append(" ").append(translateLabel(userInfo, "Records")).toString(), formatDouble(i)));
                }
                if (rpMode == 2) {
                    // The XML total is the number of rows on this page, formatted by formatDouble,
                    // with an empty Currency attribute.
                    appendString(output, "<Totals Currency=\"\" Name=\"Total Items\" Value=\"" + formatDouble(i) + "\"/>");
                    appendString(output, "</data>");
                }
                if (rpMode == 3) {
                    // recordcount is i, the number of rows returned after the limit clause, not
                    // the full number of matches.
                    appendString(output, new StringBuilder().append("],\"recordcount\":\"").append(i).append("\" ")
                            .append("}")
                            .toString());
                }

            }
            // Modes 4 and 5 build nothing, so renderResponse receives an empty buffer.
            case 4, 5 -> {

            }

            default -> {
                {
                    // The form labels follow the render type. 0 shows only the service label, 1
                    // shows Stock and the product label, and any other value shows both, for
                    // example "Service/Stock" and "Service/Product".
                    int itemVar = userInfo.getRenderType();
                    String itemType = userInfo.getServiceLabel() + "/Stock";
                    String item = userInfo.getServiceLabel() + "/" + userInfo.getProductLabel();
                    if (itemVar == 0) {
                        itemType = userInfo.getServiceLabel();
                        item = userInfo.getServiceLabel();
                    }
                    if (itemVar == 1) {
                        itemType = "Stock";
                        item = userInfo.getProductLabel();
                    }

                    // The search box posts back to this servlet's .jsp path. The fields that
                    // follow supply ID, Name and stockpop, which the search branch reads.
                    writePopupSearchBox(output, userInfo, "invoiceitempoppicker", "invoiceitempop", ("InvoiceSalesItemsPopJS.jsp"),
                            null, new String[]{"id", "invoiceitempop_form"});
                    renderHiddenField(output, userInfo, "Ctype", "" + itemVar);
                    renderHiddenField(output, userInfo, "ItemCoulmn", "" + itemType);
                    renderTextInput(output, userInfo, "ID", translateLabel(userInfo, itemType) + " ID");
                    renderTextInput(output, userInfo, "Name", translateLabel(userInfo, item) + " Name");
                    renderHiddenField(output, userInfo, "stockpop", "", "id", "SaleItemPopShowStockOnly");

                    // Warehouse and stock-availability fields appear only for render types 1 and
                    // 2. WareHouseID is prefilled only when its setting is above 0, and the
                    // SOSWUnits select defaults to YES when ShowOnlyStockAvailableInInvoicing is
                    // 1.
                    if (itemVar == 1 || itemVar == 2) {
                        renderHiddenField(output, userInfo, "WareHouseID", userInfo.getSettingInt("WareHouseID") > 0 ? userInfo.getSettingInt("WareHouseID") + "" : "", "id", "SaleItemPopWareHouseID");
                        writeFormGroupField(output, userInfo, translateLabel(userInfo, "Show Only Stock Available")
                                , new StringBuilder().append("<select  name=\"SOSWUnits\"  ><option value='0'>").append(translateLabel(userInfo, "NO")).append("</option>")
                                        .append("<option value='1' ").append(userInfo.getSettingInt("ShowOnlyStockAvailableInInvoicing") == 1 ? "selected" : "").append(">").append(translateLabel(userInfo, "YES")).append("</option>")
                                        .append("</select>  ")
                                        .toString());
                    }

                    writeFetchDataFooter(output, userInfo);
                }
            }
        }
        // Every mode reaches this call. It passes the buffer, rpMode and the translation of an
        // empty label.
        renderResponse(request, response, database, userInfo, translateLabel(userInfo, ""), output, rpMode, 1);
    }

    // Escapes the five XML special characters one character at a time; null gives an empty string.
    // For example, a<b & "c" becomes a&lt;b &amp; &quot;c&quot;.
    private static String escapeXmlText(String value) {
        if (value == null) {
            return "";
        }
        StringBuilder escaped = new StringBuilder(value.length());
        for (char c : value.toCharArray()) {
            switch (c) {
                case '&' -> escaped.append("&amp;");
                case '<' -> escaped.append("&lt;");
                case '>' -> escaped.append("&gt;");
                case '"' -> escaped.append("&quot;");
                case '\'' -> escaped.append("&#39;");
                default -> escaped.append(c);
            }
        }
        return escaped.toString();
    }

    @Override
    public String getServletInfo() {
        return "Servlet/Page InvoiceSalesItemsPopJS";
    }
}
