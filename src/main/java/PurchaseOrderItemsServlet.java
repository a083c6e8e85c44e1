/*
 * Lists purchase order items for the filters on the request, once the access check has run. For
 * modes 1 to 3 it reads the date, location, order, supplier, item and currency filters, builds one
 * paged SQL query from them, and walks the rows. Each row's item name and measure come from the
 * rawmaterials or products table, and its quantity and amount are added to a per-currency total.
 * Mode 1 writes an HTML table, mode 2 an XML document, and mode 3 runs the query but appends
 * nothing. Modes 4 and 5 leave the buffer empty, and any other mode writes the filter form. Every
 * path ends by passing the shared buffer to renderResponse.
 */
import java.util.HashMap;
import java.util.Map;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Lists purchase order items. The "rpMode" parameter selects an HTML table (1),
 * an XML document (2), nothing (4, 5) or the filter form (any other value).
 */
@WebServlet(
        name = "POrder_ViewItems",
        urlPatterns = {"/POrder_ViewItems", "/POrder_ViewItems.jsp"}
)
public class PurchaseOrderItemsServlet extends BankedCashServlet {

    @Override
    public void processRequest(HttpServletRequest request, HttpServletResponse response, MySqlDatabase db, UserContext userContext) {
        // Page setup runs before anything else, so it happens for every mode, even one whose
        // buffer stays empty.
        renderPage(request, response, userContext, db);
        StringBuilder buffer = new StringBuilder();
        String query = "";
        String startDate = "";
        String stopDate = "";
        String csCondition = "";
        String office = "";
        String objectId = "";
        String supplierId = "";
        String filterItem = "";
        String filterCurrency = "";

        QueryParts pageOptions = null;

        // The per-row currency key and conversion rate are kept at method scope but reset at the
        // start of each row.
        int columnCurrency = 0;
        double rate = 1.00D;
        // Running totals per currency id, each built the first time a row with that id appears and
        // written out once all rows are read.
        Map<Integer, CurrencyTotals> currencyTotals = new HashMap<>();
        // The module access check runs before any filter is read or any query is built.
        hasModuleAccess(request, userContext, db, "155", true);
        String filename = getScriptName(request);

        // The value of rpMode picks the branch below, and the same value is later handed to
        // renderResponse.
        int mode = getIntParam(request, "rpMode");

        switch (mode) {
            case 1:
            case 2:
            case 3:
                {
                    int count;
                    // Dates, location and currency option are read first; the location filter is
                    // also added to the query map as LocationID.
                    startDate = getStartDateFilter(request, userContext);
                    stopDate = getStopDateFilter(request, userContext);
                    office = buildLocationFilter(request, userContext, db);
                    int currencyMode = getCurrencyOption(request);
                    getCurrencyColumnSql(currencyMode);
                    csCondition = "";

                    // Only the exact value "DateofOrder" switches the date column. Any other
                    // DateObject value, such as "Foo", keeps DateRegistered, so the query never
                    // gets a column name taken straight from the request.
                    String dateFilterField = "DateRegistered";
                    if (isNotBlank(getParamString(request, "DateObject"))) {
                        String requestedDateField = getSanitizedParam(request, "DateObject");
                        if ("DateofOrder".equals(requestedDateField)) {
                            dateFilterField = "DateofOrder";
                        }
                    }

                    // Each optional filter falls back to an empty string, which keeps it out of
                    // the query map below.
                    if (isNotNullString(getParamString(request, "ID"))) {
                        objectId = getSanitizedParam(request, "ID");
                    } else {
                        objectId = "";
                    }

                    if (isNotNullString(getParamString(request, "SupplierID"))) {
                        supplierId = getSanitizedParam(request, "SupplierID");
                    } else {
                        supplierId = "";
                    }

                    if (isNotNullString(getParamString(request, "Item"))) {
                        filterItem = getSanitizedParam(request, "Item");
                    } else {
                        filterItem = "";
                    }

                    if (isNotNullString(getParamString(request, "Currency"))) {
                        filterCurrency = getSanitizedParam(request, "Currency");
                    } else {
                        filterCurrency = "";
                    }
                    Map<String, String> query_params = new HashMap<>();

                    // Only non-blank filters reach purchaseOrderItemsQuery, so an empty form lists
                    // all items within the paging limit.
                    if (isNotBlank(objectId)) {
                        query_params.put("ID", objectId);
                    }
                    if (isNotBlank(supplierId)) {
                        query_params.put("SupplierID", supplierId);
                    }
                    if (isNotBlank(office)) {
                        query_params.put("LocationID", office);
                    }
                    if (isNotBlank(filterItem)) {
                        query_params.put("Item", filterItem);
                    }
                    if (isNotBlank(filterCurrency)) {
                        query_params.put("Currency", filterCurrency + "");
                    }
                    if (isNotBlank(startDate)) {
                        query_params.put("startDate", startDate);
                    }
                    if (isNotBlank(stopDate)) {
                        query_params.put("stopDate", stopDate);
                    }
                    // dateFilterField is never blank, so DateObject is always in the map, set to
                    // either DateRegistered or DateofOrder.
                    if (isNotBlank(dateFilterField)) {
                        query_params.put("DateObject", dateFilterField);
                    }

                    // The paging info adds a select prefix before the generated query and a limit
                    // clause after it, so only one page of rows is read.
                    pageOptions = createPageInfo(request, userContext);
                    query = "SELECT " + pageOptions.getSelectPrefix() + "" + SqlQueries.purchaseOrderItemsQuery(query_params);
                    query = query + " " + pageOptions.limitClause;
                    QueryResult rs = db.query(query);
                    // count counts rows on this page only, numbers the XML rows from 1 and gives
                    // the record total.
                    count = 0;
                    if (mode == 1) {
                        // The header has an office column only when the multi-office setting is 1,
                        // the same test the row cells use, so headers and cells stay aligned.
                        appendString(buffer, new StringBuilder().append("<div  class=\"scrolldiv table-responsive\"><table class=\"advtablesorter table table-condensed table-striped table-hover\" ><thead><tr>"
                                + "             <th class=\"notaggregateable\" st=\"1\">").append(translateLabel(userContext, "Order ID")).append("</th>")
                                .append("<th  st=\"4\">").append(translateLabel(userContext, "Date Registered")).append("</th>")
                                .append("<th st=\"3\">").append(translateLabel(userContext, "Date of Order")).append("</th>")
                                .append("<th st=\"0\">").append(translateLabel(userContext, "Item")).append("</th>")
                                .append("<th class=\"aggregateable\" st=\"2\" >").append(translateLabel(userContext, "Qty")).append("</th>")
                                .append("<th st=\"2\">").append(translateLabel(userContext, "Unit Price")).append("</th>")
                                .append("<th  class=\"aggregateable\" st=\"2\">").append(translateLabel(userContext, "Amount")).append("</th>")
                                .append("<th  st=\"0\">").append(translateLabel(userContext, userContext.getSupplierLabel())).append("</th>")
                                .append(userContext.getMultiOfficeLocation() == 1 ? "<th st=\"0\">" + translateLabel(userContext, userContext.getOfficeLocationLabel()) + "</th>" : "")
                                .append("<th st=\"5\">").append(translateLabel(userContext, "Reg By")).append("</th>")
                                .append("</tr>").append("</thead>").append("<tbody>").toString());
                    }
                    if (mode == 2) {
                        // The XML root opens with pagination data built from the main query and
                        // the multi-office flag; it is closed at the end of mode 2.
                        appendString(buffer, "<data>" + buildPaginationXml(userContext, db, pageOptions, query) + "<MO>" + userContext.getMultiOfficeLocation() + "</MO>");
                    }
                    while (rs.next()) {
                        count++;
                        // The currency key and rate are reset for every row, so one row's currency
                        // or rate can't carry over to the next.
                        columnCurrency = 0;
                        rate = 1.00D;
                        // With currency option 1, the row's ToGCRate scales prices and the key
                        // stays 0, so all rows fall into one totals bucket. With any other option
                        // the rate is 1 and rows are grouped by their Currency column: rows with
                        // currencies 1, 1 and 3 give two buckets.
                        switch (currencyMode) {
                            case 1:
                                rate = rs.getFloat("ToGCRate");
                                break;
                            default:
                                columnCurrency = rs.getInt("Currency");
                                break;
                        }
                        // A bucket is created the first time its currency key appears and then
                        // reused for later rows with that key.
                        CurrencyTotals subtotal = currencyTotals.get(columnCurrency);
                        if (subtotal == null) {
                            subtotal = new CurrencyTotals(columnCurrency);
                            currencyTotals.put(columnCurrency, subtotal);
                        }

                        // Slot 1 adds up quantity and slot 2 adds up converted amount. For
                        // example, UnitCostPrice 2.5, Qty 4 and rate 1 add 4 and 10.
                        subtotal.add(1, rs.getDouble("Qty"));
                        // The total uses the signed Qty, so a row with Qty -4 takes 10 off Sum
                        // (Amount), while the HTML amount cell uses the absolute quantity and
                        // shows 10.
                        subtotal.add(2, rs.getDouble("UnitCostPrice") * rs.getDouble("Qty") * rate);

                        // The row's own Item and UOM values are used unless ItemID is positive, in
                        // which case name and measure come from the item's master table.
                        String item = rs.getString("Item");
                        String measure = rs.getString("UOM");
                        if (rs.getInt("ItemID") > 0) {
                            // ItemType 2 reads from rawmaterials; every other type, 1 included,
                            // reads from products.
                            if (rs.getInt("ItemType") == 2) {
                                query = "select `Name`,`Measure` from `rawmaterials` where `ID`=" + rs.getString("ItemID");
                                QueryResult rs_1 = db.query(query);
                                rs_1.next();
                                item = rs_1.getString("Name");
                                measure = rs_1.getString("Measure");
                                rs_1.close();
                            } else {
                                query = "select `Name`,`Measure` from `products` where `ID`=" + rs.getString("ItemID");
                                QueryResult rs_1 = db.query(query);
                                rs_1.next();
                                item = rs_1.getString("Name");
                                measure = rs_1.getString("Measure");
                                rs_1.close();
                            }
                        }
                        if (mode == 1) {
                            // The order ID cell opens a print popup for that order, and the
                            // supplier cell links to its details page. Date of Order is formatted
                            // with DateRegistered_ as the fallback. The office cell appears under
                            // the same multi-office test as the header.
                            appendString(buffer, new StringBuilder().append("<tr><td><a onclick=\"loadPrintPop('POrder_Printer.jsp?_durl=1&ID=").append(rs.getString("POrderID")).append("','Print Purchase Order with ID:").append(rs.getString("POrderID")).append("')\" title=\"Print Purchase Order with ID:").append(rs.getString("POrderID")).append("\">").append(rs.getString("POrderID")).append("</a>").append("</td>").append("<td>").append(formatDateAmPm(userContext.timeZoneOffset, rs.getString("DateRegistered") + " " + rs.getString("DateRegistered_"))).append("</td>").append("<td>").append(formatDateWithFallback(userContext.timeZoneOffset, rs.getString("DateofOrder"), rs.getString("DateRegistered_"))).append("</td>").append("<td>").append(item).append("</td>").append("<td>").append(formatAmountUnit(rs.getDouble("Qty"), measure)).append("</td>").append("<td>").append(formatDoubleWithPrefix(rs.getDouble("UnitCostPrice") * rate, userContext.getCurrencyEntityById(columnCurrency))).append("</td>").append("<td>").append(formatDoubleWithPrefix(rs.getDouble("UnitCostPrice") * absDouble(rs.getDouble("Qty")) * rate, userContext.getCurrencyEntityById(columnCurrency))).append("</td>").append("<td><a  href=\"Supp_Details.jsp?_durl=1&ID=").append(rs.getString("SupplierID")).append("\" title=\"").append(translateLabel(userContext, userContext.getSupplierLabel())).append(" ").append(translateLabel(userContext, "Details with")).append(" ID:").append(rs.getString("SupplierID")).append("\">").append("").append(rs.getString("SupplierName")).append("").append("</a>").append("</td>").append(userContext.getMultiOfficeLocation() == 1 ? "<td>" + rs.getString("OfficeLocation") + "</td>" : "").append("<td>").append(rs.getString("UserID")).append(" : ").append(userContext.getStaffNameByIndex(rs.getInt("UserID"))).append("</td>").append("</tr>").toString());
                        }
                        if (mode == 2) {
                            // Each row becomes a self-closing Result element whose attributes
                            // carry the raw IDs and type along with the formatted dates, quantity,
                            // unit price, amount and currency.
                            appendString(buffer, new StringBuilder().append("<Result SN=\"").append(count).append("\" ").append("ID=\"").append(rs.getString("ID_")).append("\" ").append("POrderID=\"").append(rs.getString("POrderID")).append("\" ").append("DateofOrder=\"").append(formatDateWithFallback(userContext.timeZoneOffset, rs.getString("DateofOrder"), rs.getString("DateRegistered_"))).append("\" ").append("SupplierID=\"").append(rs.getString("SupplierID")).append("\" ").append("Supplier=\"").append(rs.getString("Supplier")).append("\" ").append("SupplierName=\"").append(rs.getString("SupplierName")).append("\" ").append("Item=\"").append(item).append("\" ").append("Measure=\" ").append(measure).append("\" ").append("ItemID=\"").append(rs.getString("ItemID")).append("\" ").append("ItemType=\"").append(rs.getString("ItemType")).append("\" ").append("Qty=\"").append(formatNumber(rs.getDouble("Qty"), 2)).append("\" ").append("OfficeLocation=\"").append(rs.getString("OfficeLocation")).append("\" ").append("DateRegistered=\"").append(formatDateAmPm(userContext.timeZoneOffset, rs.getString("DateRegistered") + " " + rs.getString("DateRegistered_"))).append("\" ").append("UserID=\"").append(rs.getString("UserID")).append(" : ").append(userContext.getStaffNameByIndex(rs.getInt("UserID"))).append("\" ").append("UnitCostPrice=\"").append(formatNumber(rs.getDouble("UnitCostPrice") * rate, 2)).append("\" ").append("Amount=\"").append(formatNumber(rs.getDouble("UnitCostPrice") * rs.getDouble("Qty") * rate, 2)).append("\" ").append("Currency=\"").append(userContext.getCurrencyEntityById(columnCurrency)).append("\" ").append("/>").toString());
                        }
                    }
                    // The main result set is closed before totals are written; the per-item
                    // lookups closed their own results inside the loop.
                    rs.close();
                    if (mode == 1) {
                        appendString(buffer, "</tbody></table></div>");
                        // The pagination control and record count come after the table, inside the
                        // same buffer.
                        appendString(buffer, buildPaginationNav(userContext, db, pageOptions, query));
                        appendString(buffer, buildTotalsHtml(userContext, pageOptions, translateLabel(userContext, "Total") + " " + translateLabel(userContext, "Records"), formatDouble(count)));
                    }
                    if (mode == 2) {
                        // The XML record total carries an empty Currency attribute, since it
                        // counts rows, not money.
                        appendString(buffer, "<Totals Currency=\"\" Name=\"Total Purchase Order\" Value=\"" + formatDouble(count) + "\"/>");
                    }
                    // Each currency bucket adds its own Sum (Qty) and Sum (Amount) line, with the
                    // amount prefixed by that bucket's currency. HashMap iteration means the
                    // buckets come out in no set order.
                    currencyTotals.forEach((columnCurrency1, subtotal) -> {
                        if (mode == 1) {
                            appendString(buffer, buildTotalsHtml(userContext, translateLabel(userContext, "Sum (Qty)"), formatDouble(subtotal.getTotal(1))));
                            appendString(buffer, buildTotalsHtml(userContext, translateLabel(userContext, "Sum (Amount)"), formatDoubleWithPrefix(subtotal.getTotal(2), userContext.getCurrencyEntityById(subtotal.getCurrencyId()))));
                        }
                        if (mode == 2) {
                            appendString(buffer, new StringBuilder().append("<Totals    Name=\"Sum (Qty)\" Value=\"").append(formatNumber(subtotal.getTotal(1), 2)).append("\" />").append("<Totals    Name=\"Sum (Amount)\" ").append(" Currency=\"").append(userContext.getCurrencyEntityById(subtotal.getCurrencyId())).append(" \"").append(" Value=\"").append(formatNumber(subtotal.getTotal(2), 2)).append("\"/> \n").toString());
                        }
                        // Each bucket is reset once its totals have been written.
                        subtotal.reset();
                        subtotal = null;
                    });
                    currencyTotals.clear();
                    currencyTotals = null;
                    // The XML root is closed only after all Result and Totals elements are
                    // written.
                    if (mode == 2) {
                        appendString(buffer, "</data>");
                    }
                }
                break;
            // Modes 4 and 5 add nothing, but they still go through renderResponse with an empty
            // buffer.
            case 4:
            case 5:
                break;
            default:
                // The form carries an autosubmit flag when the request had one, and an id built
                // from the script name.
                writeSearchBox(buffer, userContext, filename,
                        new String[]{
                            "autosubmit", (isNotBlank(getParamString(request, "autosubmit")) ? "1" : ""),
                            "id", filename + "Stockintakeviewform"
                        });
                renderBlankDateRange(buffer, userContext);
                // The radio buttons send DateObject, and DateRegistered is checked by default, the
                // same default the query branch uses.
                writeFormGroupField(buffer, userContext, translateLabel(userContext, "Date") + " " + translateLabel(userContext, "parameter") + " " + translateLabel(userContext, "to") + " " + translateLabel(userContext, "use"),
                        "<input rbig=\"1\" type=\"radio\" name=\"DateObject\" value=\"DateRegistered\"  checked    />Date Registered &nbsp;&nbsp;&nbsp;&nbsp;<input rbig=\"1\" type=\"radio\" name=\"DateObject\" value=\"DateofOrder\"  />Date of Order \n");

                // The currency selector is preselected from the request's Currency parameter, or
                // left at an empty default.
                String defaultCurrency = "";
                if (isNotNullString(getParamString(request, "Currency"))) {
                    defaultCurrency = getSanitizedParam(request, "Currency");
                }
                appendCurrencyOption(buffer, userContext, defaultCurrency);
                renderLocationSelect(buffer, userContext);
                String param6;
                // The order ID, item and supplier fields are prefilled from the request, so the
                // form keeps its filters between submissions.
                if (isNotNullString(getParamString(request, "ID"))) {
                    param6 = getSanitizedParam(request, "ID");
                } else {
                    param6 = "";
                }
                renderTextInput(buffer, userContext, "ID", param6,
                        translateLabel(userContext, "Purchase Order") + "-ID");

                String param2;
                if (isNotNullString(getParamString(request, "Item"))) {
                    param2 = getSanitizedParam(request, "Item");
                } else {
                    param2 = "";
                }
                renderTextInput(buffer, userContext, "Item", param2,
                        translateLabel(userContext, "Item"));
                String param;
                if (isNotNullString(getParamString(request, "SupplierID"))) {
                    param = getSanitizedParam(request, "SupplierID");
                } else {
                    param = "";
                }
                // The supplier field is a popup picker that writes the chosen supplier into the
                // SupplierID parameter that the query branch reads.
                renderPopupPicker(buffer, userContext, "supplierpicker", "SupplierID",
                        param, translateLabel(userContext, userContext.getSupplierLabel()), new String[0]
                );

                // The fetch form is the last part added to the filter form.
                writeFetchDataForm(buffer, userContext, filename);
                break;
        }
        // The translated page title, the buffer and the mode go to renderResponse on every path.
        renderResponse(request, response, db, userContext, translateLabel(userContext, "View Purchase Order Items"), buffer, mode);
    }

    @Override
    public String getServletInfo() {
        // A fixed description string, the same for every request.
        return "Servlet/Page Whou_View";
        
    }
}
