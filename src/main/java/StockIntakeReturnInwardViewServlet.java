/*
 * Lists stock-intake return records as a search form, an HTML table or XML. It checks module
 * access first, then switches on the rpMode parameter. Modes 1, 2 and 3 build a filter map from
 * request parameters, run the returned-stock query for the current page, and walk its rows while
 * totalling quantity and amount per currency; mode 1 writes a table, mode 2 writes XML, and mode 3
 * appends neither. Modes 4 and 5 write nothing, and any other value renders the search form. Every
 * mode ends in renderResponse.
 */
import java.util.HashMap;
import java.util.Map;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet(name = "StockIntakeReturnInwardView", urlPatterns = {"/StockIntakeReturnInwardView", "/StockIntakeReturnInwardView.jsp"})
public class StockIntakeReturnInwardViewServlet extends BankedCashServlet {

    @Override
    public void processRequest(HttpServletRequest request, HttpServletResponse response, MySqlDatabase conn, UserContext user) {

        // initialiate fields 
        renderPage(request, response, user, conn);

        // Checks access to any of the listed modules, passing true, before anything is built.
        hasAnyModuleAccess(request, user, conn, "135,138,134,137", true);

        String formNames = getScriptName(request);

        StringBuilder htmlScript = new StringBuilder();

        // The value chooses the output: 1 gives the HTML table, 2 gives XML, 3 runs the query and
        // totals without appending anything, 4 and 5 give nothing, and any other value gives the
        // search form.
        int reportMode = getIntParam(request, "rpMode");

        switch (reportMode) {
            // Case 3 falls through, so it shares the report branch with modes 1 and 2.
            case 3:
            case 1: // in HTML view
            case 2: // XML

                String dateFilter = getStartDateFilter(request, user);
                String dateCel = getStopDateFilter(request, user);
                // Uses the same module list, 135,138, as the location select on the search form,
                // so keep the two in step.
                String locations = buildLocationFilter(request, user, conn, "135,138");
                // Currency option: value 1 converts each row into the group currency through
                // ToGCRate, while any other value keeps each row in its own currency (see the
                // totals loop).
                int reportSpecifics = getCurrencyOption(request);
                getCurrencyColumnSql(reportSpecifics);


                // Defaults to DateRegistered. The search form's radio offers DateRegistered or
                // DatePurchased, and the latter is labelled Date Returned.
                String dateFilterObject = "DateRegistered";

                if (isNotBlank(getParamString(request, "DateObject"))) {
                    dateFilterObject = getSanitizedParam(request, "DateObject");
                }

                // Each filter is taken sanitized only when the raw parameter is a non-null string,
                // and is empty otherwise. It enters sParams below only if non-blank, so the map
                // holds just the filters the caller supplied, under the keys the query builder
                // receives.
                String pluginId = (isNotNullString(getParamString(request, "ID")) ? getSanitizedParam(request, "ID") : "");
                String fieldsC = (isNotNullString(getParamString(request, "StockID")) ? getSanitizedParam(request, "StockID") : "");
                String fieldsD = (isNotNullString(getParamString(request, "CustomerID")) ? getSanitizedParam(request, "CustomerID") : "");
                String value = (isNotNullString(getParamString(request, "Product")) ? getSanitizedParam(request, "Product") : "");
                String value1 = (isNotNullString(getParamString(request, "ProductID")) ? getSanitizedParam(request, "ProductID") : "");
                String uids = (isNotNullString(getParamString(request, "WareHouseID")) ? getSanitizedParam(request, "WareHouseID") : "");
                String selectExtra = (isNotNullString(getParamString(request, "Currency")) ? getSanitizedParam(request, "Currency") : "");
                String notes = (isNotNullString(getParamString(request, "Notes")) ? getSanitizedParam(request, "Notes") : "");
                String commasID = (isNotNullString(getParamString(request, "BatchRefNo")) ? getSanitizedParam(request, "BatchRefNo") : "");
                // add to hashmap
                Map<String, String> sParams = new HashMap<String, String>();

                if (isNotBlank(pluginId)) {
                    sParams.put("ID", pluginId);
                }
                if (isNotBlank(fieldsC)) {
                    sParams.put("StockID", fieldsC);
                }

                if (isNotBlank(fieldsD)) {
                    sParams.put("CustomerID", fieldsD);
                }

                if (isNotBlank(locations)) {
                    sParams.put("LocationID", locations);
                }

                if (isNotBlank(value1)) {
                    sParams.put("ProductID", value1);
                }

                if (isNotBlank(value)) {
                    sParams.put("Product", value);
                }

                if (isNotBlank(uids)) {
                    sParams.put("WareHouseID", uids);
                }

                if (isNotBlank(notes)) {
                    sParams.put("Notes", notes);
                }

                if (isNotBlank(commasID)) {
                    sParams.put("BatchRefNo", commasID);
                }

                if (isNotBlank(selectExtra)) {
                    sParams.put("Currency", selectExtra + "");
                }

                // The start and stop dates and the date column go in under startDate, stopDate and
                // DateObject.
                if (isNotBlank(dateFilter)) {
                    sParams.put("startDate", dateFilter);
                }
                if (isNotBlank(dateCel)) {
                    sParams.put("stopDate", dateCel);
                }

                if (isNotBlank(dateFilterObject)) {
                    sParams.put("DateObject", dateFilterObject);
                }

                // createPageInfo supplies a select prefix placed after SELECT and the limit clause
                // appended below, so only the current page of rows is fetched.
                QueryParts queries = createPageInfo(request, user);

                // get first page records
                String queryGroup = "SELECT " + queries.getSelectPrefix() + SqlQueries.returnedStockIntakeQuery(
                        user.getSettingTextOrZero("StockIntakeEditLimit"),
                        sParams);

                // The StockIntakeEditLimit setting, or zero, goes to the query builder together
                // with the filter map. This limited string is used both to fetch the rows and to
                // build the pagination.
                String querysMainGroup = queryGroup + " " + queries.limitClause;

                // query 
                QueryResult components = conn.executeQuery(querysMainGroup);

                // Counts rows on this page only. The count gives the 1-based SN numbers in the XML
                // and the Total Records figure.
                int noOfRows = 0;
                int price;

                price = 0;
                // Access id 243 turns on the price flag. The unit price and amount columns, the
                // CanPrice XML value and the per-currency totals all depend on it.
                if (user.hasAccessId(243)) {
                    price = 1;
                }

                if (reportMode == 1) {

                    // Header columns that depend on the price flag and on multi-office location
                    // must mirror the row cells written in the loop below, or the columns would
                    // shift.
                    appendString(htmlScript, "<div  class=\"scrolldiv table-responsive\"><table"
                            + " class=\"advtablesorter table table-condensed table-striped table-hover\" >"
                            + "<thead><tr>"
                            + "<th class=\"notaggregateable\" st=\"1\">ID</th>"
                            + "<th  st=\"4\">"
                            + translateLabel(user, "Date Registered")
                            + "</th>"
                            + "<th st=\"3\">"
                            + translateLabel(user, "Date Returned")
                            + "</th>"
                            + "<th st=\"1\">"
                            + translateLabel(user, "Stock")
                            + " ID</th>"
                            + "<th  st=\"0\">"
                            + translateLabel(user, user.getCustomerLabel())
                            + "</th>"
                            + "<th st=\"0\">"
                            + translateLabel(user, user.getProductLabel())
                            + "</th>"
                            + "<th class=\"aggregateable\" st=\"2\" >"
                            + translateLabel(user, "Qty")
                            + "</th>"
                            + (price == 1
                                    ? ("<th st=\"2\">"
                                    + translateLabel(user, "Unit Price")
                                    + "</th>"
                                    + "<th  class=\"aggregateable\" st=\"2\">"
                                    + translateLabel(user, "Amount")
                                    + "</th>") : "")
                            + "<th  st=\"0\">"
                            + translateLabel(user, user.getWareHouseLabel())
                            + "</th>"
                            + "<th st=\"0\">"
                            + translateLabel(user, "Batch/Ref")
                            + "</th>"
                            + (user.getMultiOfficeLocation() == 1 ? ("<th st=\"0\">" + translateLabel(user, user.getOfficeLocationLabel()) + "</th>") : "")
                            + "<th st=\"5\">" + translateLabel(user, "Reg. By") + "</th> "
                            + "<th st=\"0\">"
                            + translateLabel(user, "Notes")
                            + "</th>"
                            + "</tr>"
                            + "</thead>"
                            + "<tbody>");
                }

                if (reportMode == 2) {

                    // XML output opens with <data>, then the pagination, the multi-office flag as
                    // MO and the price flag as CanPrice, all before any Result rows; the closing
                    // tag comes after the totals.
                    appendString(htmlScript, "<data>");

                    appendString(htmlScript, buildPaginationXml(user, conn, queries, querysMainGroup));

                    appendString(htmlScript, "<MO>" + user.getMultiOfficeLocation() + "</MO>");
                    appendString(htmlScript, "<CanPrice>" + price + "</CanPrice>");

                }


                // Access id 136 allows editing, but a row counts as editable only when its own
                // Editable column is also 1. Only then does the row get the delete link or
                // CanEdit=1.
                int editable = 0;

                if (user.hasAccessId(136)) {
                    editable = 1;
                }

                // currency gc
                float currencyGCRate = 1f;
                // maps/sums 
                Map<Integer, CurrencyTotals> cgrps = new HashMap<>();
                // column Sums/Totals 
                int referenceId;
                // With the price flag on, each row adds to cgrps, keyed by currency id, and a
                // CurrencyTotals is created the first time an id appears. Slot 1 sums the signed
                // Qty; slot 2 sums SellingPrice times the absolute Qty times the rate.
                while (components.next()) {

                    ++noOfRows;

                    int rowEditable = 0;
                    if ((editable == 1) && (components.getInt("Editable") == 1)) {
                        rowEditable = 1;
                    }

                    // Both are reset for each row so that a previous row's currency or rate never
                    // carries into this one; with the price flag off they stay 0 and 1.
                    referenceId = 0;
                    currencyGCRate = 1f;

                    if (price == 1) {

                        // Under option 1 the row's ToGCRate scales its prices and every row lands
                        // in group 0. Otherwise the rate stays 1 and the row's Currency column is
                        // the key. Example: Qty -3 and SellingPrice 4 in currency 7 add -3 to slot
                        // 1 and 12 to slot 2 of group 7; under option 1 with ToGCRate 2.5 the same
                        // row adds -3 and 30 to group 0.
                        switch (reportSpecifics) {
                            case 1:
                                currencyGCRate = components.getFloat("ToGCRate");
                                break;
                            default:
                                referenceId = components.getInt("Currency");
                                break;
                        }

                        CurrencyTotals currencyTotals = cgrps.get(referenceId);

                        if (currencyTotals == null) {
                            currencyTotals = new CurrencyTotals(referenceId);
                            cgrps.put(referenceId, currencyTotals);
                        }

                        // add totals 
                        currencyTotals.add(1, components.getDouble("Qty"));
                        currencyTotals.add(2, ((components.getDouble("SellingPrice") * absDouble(components.getDouble("Qty")))
                                * currencyGCRate));

                    }

                    // Cells follow the header order above. The ID cell gains a delete link to
                    // StockIntakeReturnInwardDel.jsp when the row is editable, and the batch
                    // number links to StockIntakeReturnInwardPrinter.jsp. Dates use the user's
                    // time-zone offset, and Date Returned passes DatePurchased with
                    // DateRegistered_ as its fallback argument.
                    if (reportMode == 1) {

                        appendString(htmlScript, "<tr>"
                                + "<td>" + components.getString("ID")
                                + ((rowEditable == 1) ? ("<a   href=\"StockIntakeReturnInwardDel.jsp?_durl=1&ID=" + components.getString("ID")
                                        + "\" title=\"Delete  Return Inwards Record with ID:" + components.getString("ID") + "\">"
                                        + "                   <i class=\"taskicon red fa fa-times \"  />"
                                        + "</a>") : "")
                                + "</td>"
                                + "<td>" + formatDateAmPm(user.timeZoneOffset, components.getString("DateRegistered") + " " + components.getString("DateRegistered_")) + "</td>"
                                + "\t\t<td>" + formatDateWithFallback(user.timeZoneOffset, components.getString("DatePurchased"), components.getString("DateRegistered_")) + "</td>"
                                + "<td>" + components.getString("StockID") + "</td>"
                                + "<td><a  href=\"Cust_Details.jsp?_durl=1&ID=" + components.getString("CustomerID") + "\" title=\"" + user.getCustomerLabel() + " Details with ID:" + components.getString("CustomerID") + "\">"
                                + "" + components.getString("CustomerNameMerged") + ""
                                + "</a></td>"
                                + "<td>" + components.getString("Product") + "</td>"
                                + "<td>" + formatAmountUnit(components.getDouble("Qty"), components.getString("Measure")) + "</td>"
                                + ((price == 1) ? ("<td>" + formatDoubleWithPrefix(components.getDouble("SellingPrice") * currencyGCRate, user.getCurrencyEntityById(referenceId))
                                        + "</td>"
                                        + "<td>" + formatDoubleWithPrefix(((components.getDouble("SellingPrice") * absDouble(components.getDouble("Qty"))) * currencyGCRate), user.getCurrencyEntityById(referenceId))
                                        + "</td>") : "")
                                + "<td>" + components.getString("WareHouse") + "</td>"
                                + "<td>"
                                + "<a  href=\"StockIntakeReturnInwardPrinter.jsp?_durl=1&ID=" + components.getString("BatchRefNo") + "\" "
                                + "title=\"" + user.getCustomerLabel() + " Returned-Inwards - " + components.getString("BatchRefNo") + "\" >"
                                + "" + components.getString("BatchRefNo") + "</a></td>"
                                + (user.getMultiOfficeLocation() == 1 ? ("<td>" + components.getString("OfficeLocation") + "</td>") : "")
                                + "<td>" + components.getString("UserID") + " : " + user.getStaffNameByIndex(components.getInt("UserID")) + "</td>"
                                + "<td>" + components.getString("Notes") + "</td>"
                                + "</tr>");
                    }

                    // Each Result element carries the row's fields as attributes, with SN as the
                    // running row number. The price attributes appear only when the price flag is
                    // on; they include UnitCostPrice, which the table does not show, and are
                    // formatted with 2 decimals.
                    if (reportMode == 2) {

                        appendString(htmlScript, "<Result SN=\"" + (noOfRows) + "\" "
                                + "ID=\"" + components.getString("ID") + "\" "
                                + "isProduction=\"" + components.getInt("isProduction") + "" + "\" "
                                + "DatePurchased=\"" + formatDateWithFallback(user.timeZoneOffset, components.getString("DatePurchased"), components.getString("DateRegistered_")) + "\" "
                                + "StockID=\"" + components.getString("StockID") + "\" "
                                + "CustomerID=\"" + components.getString("CustomerID") + "\" "
                                + "Customer=\"" + components.getString("Customer") + "\" "
                                + "CustomerName=\"" + components.getString("CustomerNameMerged") + "\" "
                                + "Product=\"" + components.getString("Product") + "\" "
                                + "Measure=\" " + components.getString("Measure") + "\" "
                                + "ProductID=\"" + components.getString("ProductID") + "\" "
                                + "Qty=\"" + formatNumber(components.getDouble("Qty"), 2) + "\" "
                                + "Notes=\"" + components.getString("Notes") + "\" "
                                + "BatchRefNo=\"" + components.getString("BatchRefNo") + "\" "
                                + "WareHouse=\"" + components.getString("WareHouse") + "\" "
                                + "OfficeLocation=\"" + components.getString("OfficeLocation") + "\" "
                                + "DateRegistered=\"" + formatDateAmPm(user.timeZoneOffset, components.getString("DateRegistered") + " " + components.getString("DateRegistered_")) + "\" "
                                + "CanEdit=\"" + rowEditable + "\" "
                                + "UserID=\"" + components.getString("UserID") + " : " + user.getStaffNameByIndex(components.getInt("UserID")) + "\" "
                                + ((price == 1) ? ("UnitCostPrice=\"" + formatNumber(components.getDouble("UnitCostPrice") * currencyGCRate, 2) + "\" "
                                        + "SellingPrice=\"" + formatNumber(components.getDouble("SellingPrice") * currencyGCRate, 2) + "\" "
                                        + "Amount=\"" + formatNumber(components.getDouble("SellingPrice") * absDouble(components.getDouble("Qty")) * currencyGCRate, 2) + "\" "
                                        + "Currency=\"" + user.getCurrencyEntityById(referenceId) + "\" ") : "")
                                + "/>");

                    }

                } // end while

                // The result set is closed once all rows are read and before any totals are
                // written.
                components.close();

                // The table footer adds the pagination links and a Total Records line with this
                // page's row count.
                if (reportMode == 1) { // report
                    appendString(htmlScript, "</tbody>"
                            + "</table></div>");

                    appendString(htmlScript, buildPaginationNav(user, conn, queries, querysMainGroup));

                    appendString(htmlScript, buildTotalsHtml(user,
                            queries,
                            translateLabel(user, "Total") + " " + translateLabel(user, "Records"),
                            formatDouble(noOfRows)));

                }

                // XML gets the same page count as a Totals element with an empty Currency.
                if (reportMode == 2) {
                    appendString(htmlScript,
                            "<Totals Currency=\"\" Name=\"Total Return Inwards\" "
                            + "Value=\"" + formatDouble(noOfRows) + "\"/>");
                }

                // Per-currency sums are written only when the price flag is on, as one Qty line
                // and one Amount line per group; HashMap gives no fixed order between currencies.
                // The lambda reads reportMode and htmlScript, so neither may be reassigned
                // anywhere in this method.
                if (price == 1) {
                    cgrps.forEach((k, currencyTotals) -> {
                        if (reportMode == 1) { // full report
                            appendString(htmlScript, buildTotalsHtml(user,
                                    translateLabel(user, "Sum (Qty)"),
                                    formatDouble(currencyTotals.getTotal(1))));

                            // The amount is labelled with the currency entity for the group's id,
                            // which is 0 under option 1.
                            appendString(htmlScript, buildTotalsHtml(user,
                                    translateLabel(user, "Sum (Amount)"),
                                    formatDoubleWithPrefix(currencyTotals.getTotal(2),
                                            user.getCurrencyEntityById(currencyTotals.getCurrencyId()))));

                        }

                        if (reportMode == 2) { // xml

                            appendString(htmlScript, "<Totals    Name=\"Sum (Qty)\""
                                    + " Value=\"" + formatNumber(currencyTotals.getTotal(1), 2) + "\" />");

                            appendString(htmlScript, "<Totals    Name=\"Sum (Amount)\" "
                                    + " Currency=\"" + user.getCurrencyEntityById(currencyTotals.getCurrencyId()) + " \""
                                    + " Value=\"" + formatNumber(currencyTotals.getTotal(2), 2) + "\"/> \n");
                        }

                        // reset 
                        currencyTotals.reset();
                        currencyTotals = null;

                    });

                    // clear for Gc
                    cgrps.clear();
                    cgrps = null;
                }

                // Closes the <data> element opened before the rows, after all Totals elements.
                if (reportMode == 2) {
                    appendString(htmlScript, "</data>");
                }

                break;
            // Modes 4 and 5 leave the buffer empty, but renderResponse still runs for them.
            case 4:

            case 5:
                break;
            // The form's field names (DateObject, Currency, ID, StockID, BatchRefNo, Notes,
            // CustomerID, WareHouseID, ProductID) are the parameters the report branch reads. Each
            // field is prefilled from the request with the same sanitizing used there.
            default: //    show search page
                // autosubmit is passed as 1 when the request carries a non-blank autosubmit, and
                // as empty otherwise. The form id is the script name plus Stockintakeviewform.
                writeSearchBox(htmlScript, user, formNames, new String[]{"autosubmit", (isNotBlank(getParamString(request, "autosubmit"))) ? "1" : "",
                    "id", formNames + "Stockintakeviewform"});

                renderBlankDateRange(htmlScript, user);

                // DateRegistered is checked by default, matching the default date column in the
                // report branch.
                writeFormGroupField(htmlScript, user, translateLabel(user, "Date") + " " + translateLabel(user, "parameter") + " " + translateLabel(user, "to") + " " + translateLabel(user, "use"),
                        "<input rbig=\"1\" type=\"radio\" name=\"DateObject\" value=\"DateRegistered\"  checked  "
                        + "  />Date Registered &nbsp;&nbsp;&nbsp;&nbsp;<input rbig=\"1\" type=\"radio\" name=\"DateObject\" value=\"DatePurchased\" "
                        + " />Date Returned \n");

                renderOptionalCurrencySelect(htmlScript, user,
                        (isNotNullString(getParamString(request, "Currency")) ? getSanitizedParam(request, "Currency") : ""));

                // Same 135,138 module list as buildLocationFilter above.
                renderLocationSelect(htmlScript, user, "135,138");

                renderTextInput(htmlScript, user, "ID",
                        (isNotNullString(getParamString(request, "ID")) ? getSanitizedParam(request, "ID") : ""), translateLabel(user, "Return Inwards") + "-ID");

                renderTextInput(htmlScript, user, "StockID",
                        (isNotNullString(getParamString(request, "StockID")) ? getSanitizedParam(request, "StockID") : ""),
                        translateLabel(user, "Stock") + "-ID");

                renderTextInput(htmlScript, user, "BatchRefNo",
                        (isNotNullString(getParamString(request, "BatchRefNo")) ? getSanitizedParam(request, "BatchRefNo") : ""),
                        translateLabel(user, "Batch/Ref-No"));

                renderTextInput(htmlScript, user, "Notes",
                        (isNotNullString(getParamString(request, "Notes")) ? getSanitizedParam(request, "Notes") : ""),
                        translateLabel(user, "Notes"));

                // Customer, warehouse and product ids come from the pickers named customerpicker,
                // warehousepicker and productpicker.
                renderPopupPicker(htmlScript, user, "customerpicker", "CustomerID",
                        (isNotNullString(getParamString(request, "CustomerID")) ? getSanitizedParam(request, "CustomerID") : ""),
                        translateLabel(user, user.getCustomerLabel()) + "-ID");

                renderPopupPicker(htmlScript, user, "warehousepicker", "WareHouseID",
                        (isNotNullString(getParamString(request, "WareHouseID")) ? getSanitizedParam(request, "WareHouseID") : ""),
                        translateLabel(user, user.getWareHouseLabel()));

                renderPopupPicker(htmlScript, user, "productpicker", "ProductID",
                        (isNotNullString(getParamString(request, "ProductID")) ? getSanitizedParam(request, "ProductID") : ""),
                        translateLabel(user, user.getProductLabel()));

                // Finishes with the fetch-data form for the same script name.
                writeFetchDataForm(htmlScript, user, formNames);
                break;

        } // end switch 

        // Every mode ends here with the translated title and the filled buffer, and reportMode is
        // passed along.
        renderResponse(request, response, conn, user, translateLabel(user,
                "View") + " " + user.getCustomerLabel() + "'s " + translateLabel(user, "Returned Inwards"),
                htmlScript, reportMode);
    }

    /**
     * Returns a short description of the servlet.
     *
     * @return a String containing servlet description
     */
    @Override
    public String getServletInfo() {
        return "Servlet/Page Whou_View";
    }

}
