/*
 * Serves the product list view, choosing by the rpMode request parameter. For modes 1 to 3 it runs
 * a paged product query and writes the rows as an HTML table, an XML document or a JSON object;
 * for any other mode except 4 and 5 it writes a search form. Request filter values are sanitized
 * and collected into a map holding only the non-blank ones, which SqlQueries.buildProductQuery
 * turns into the query body; custom-field filters and the page's limit clause are then appended.
 * All three result formats share one pass over the result, and a running row counter drives the
 * serial numbers, JSON comma placement and closing totals. Everything goes into one StringBuilder,
 * which renderResponse receives at the end along with the mode.
 */
import java.util.HashMap;
import java.util.Map;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Both the bare path and the .jsp-style path are mapped here, so either URL reaches the same
 * handler.
 */
@WebServlet(name = "Prod_View", urlPatterns = {"/Prod_View", "/Prod_View.jsp"})
public class ProductViewServlet extends ProductPickers {

    // Writes nothing to the response directly; every branch appends to buffer, and the single
    // renderResponse call at the end sends it.
    @Override
    public void processRequest(HttpServletRequest request, HttpServletResponse response, MySqlDatabase db, UserContext user) {
        // Runs before the access check and before any branch, so it happens for every mode.
        renderPage(request, response, user, db);

        // Checked against the listed module identifiers before any query runs; the returned value
        // is not used here.
        hasAnyModuleAccess(request, user, db, "94,95", true);
        // Passed to the form writers in the default branch.
        String fileName = getScriptName(request);
        // Shared by every branch and also handed to the custom-field helpers, which receive it as
        // a parameter.
        StringBuilder buffer = new StringBuilder();
        // Selects the branch below: 1, 2 and 3 pick the result format, 4 and 5 add nothing, and
        // any other value shows the search form.
        int action = getIntParam(request, "rpMode");
        // Modes 1 to 3 share one query-building block, and the format-specific output is chosen
        // inside it by comparing action again.
        switch (action) {
            case 1: // HTML table
            case 2: // XML
            case 3: // JSON
            {
                // Stays empty for single-office users, so no LocationID filter is added for them.
                String office = "";
                if (user.isMultiOfficeLocation()) {
                    // The "-1" argument is passed through as given.
                    office = buildLocationFilter(request, user, db, "-1");
                }

                // Each filter field follows the same pattern: an absent or null-string parameter
                // becomes "", and otherwise the sanitized value is used.
                String ID = isNotNullString(getParam(request, "ID")) ? getSanitizedParam(request, "ID") : "";
                String Name = isNotNullString(getParam(request, "Name")) ? getSanitizedParam(request, "Name") : "";
                String Description = isNotNullString(getParam(request, "Description")) ? getSanitizedParam(request, "Description") : "";
                String Barcode = isNotNullString(getParam(request, "Barcode")) ? getSanitizedParam(request, "Barcode") : "";
                String Price = isNotNullString(getParam(request, "Price")) ? getSanitizedParam(request, "Price") : "";
                String Status = isNotNullString(getParam(request, "Status")) ? getSanitizedParam(request, "Status") : "";
                String CategoryID = isNotNullString(getParam(request, "CategoryID")) ? getSanitizedParam(request, "CategoryID") : "";
                String ClassID = isNotNullString(getParam(request, "ClassID")) ? getSanitizedParam(request, "ClassID") : "";

                // Only non-blank filters are put in the map, so a field the user left empty adds
                // no condition to the product query.
                Map params = new HashMap();
                if (isNotBlank(ID)) {
                    params.put("ID", ID);
                }
                if (isNotBlank(Status)) {
                    params.put("Status", Status);
                }
                if (isNotBlank(Price)) {
                    params.put("Price", Price);
                }
                if (isNotBlank(Name)) {
                    params.put("Name", Name);
                }
                if (isNotBlank(Barcode)) {
                    params.put("Barcode", Barcode);
                }
                if (isNotBlank(Description)) {
                    params.put("Description", Description);
                }
                if (isNotBlank(CategoryID)) {
                    params.put("CategoryID", CategoryID);
                }
                if (isNotBlank(ClassID)) {
                    params.put("ClassID", ClassID);
                }
                // The location filter is stored under the key LocationID, not under the name of
                // the local variable.
                if (isNotBlank(office)) {
                    params.put("LocationID", office);
                }
                // Added unconditionally, so the map is never empty even when no filter was given.
                params.put("orderby", "1");

                // Supplies both the select prefix placed before the product query and the limit
                // clause placed after it.
                QueryParts qp = createPageInfo(request, user);
                // The product query body is appended directly after the prefix, with no separator
                // added here.
                String sub = qp.getSelectPrefix() + SqlQueries.buildProductQuery(params);
                // Appends custom-field filter conditions after the product query, so they apply to
                // the same row set.
                sub += buildCustomFieldFilters("products", 4, null, request, buffer, user, db);
                // The full paged SQL string is also passed later to the totals and pagination
                // helpers, so they all work from the same query text.
                String oPagedList = "SELECT " + sub + " " + qp.limitClause;
                // The rows are read once in the loop below and closed after it.
                QueryResult resultQry = db.executeQuery(oPagedList);
                // Counts only the rows on the current page; it supplies SN values, decides JSON
                // commas and gives the totals at the end.
                int counted = 0;
                // Set to 1 only when the user holds access id 243; it gates every cost-price
                // header, cell, attribute and JSON field below.
                int CanPrice = 0;
                if (user.hasAccessId(243)) {
                    CanPrice = 1;
                }
                // Receives the same query string that was just executed.
                computeTotals(user, db, qp, oPagedList);
                // Both arrays stay null unless custom fields exist, and every loop that reads them
                // is guarded by hasCustomFields.
                String[] aryColumnNames = null, aryDataTypes = null;
                // One check decides custom-field handling for all three formats, though each
                // format then fetches its columns with its own numeric argument.
                boolean hasCustomFields = hasCustomFields("products", 55, null, request, buffer, user, db);
                // The header must list the same optional columns, under the same settings, as each
                // data row below (TaxEnabled, CanPrice, UseProductsAttributes for three columns,
                // BuyNXqtyGetNFree, multi-office); if one side changes without the other, the
                // cells shift under the wrong headings.
                if (action == 1) {
                    appendString(buffer,
                            "<div  class=\"scrolldiv table-responsive\">"
                            + "<table class=\"advtablesorter table table-condensed table-striped table-hover\" >"
                            + "<thead><tr>"
                            + "             <th st=\"1\">ID</th>"
                            + "<th st=\"0\">" + translateLabel(user, "Status") + "</th>"
                            + ((user.getSettingInt("TaxEnabled") == 1) ? ("<th st=\"0\" title='" + translateLabel(user, "taxable") + "'>" + translateLabel(user, "Tax") + "</th>") : "")
                            + "<th st=\"0\">" + translateLabel(user, "Name") + "</th>"
                            + "<th title=\"" + translateLabel(user, "Unit of measure") + "\">" + translateLabel(user, "UOM") + "</th>"
                            + "<th title=\"" + translateLabel(user, "Default Selling Price") + "\"  st=\"2\" >" + translateLabel(user, "Selling Price") + "</th>"
                            + ((CanPrice == 1) ? ("<th title=\"" + translateLabel(user, "Default Cost Price") + "\"  st=\"2\" >" + translateLabel(user, "Cost Price") + "</th>") : "")
                            + "<th st=\"1\" title=\"" + translateLabel(user, "Re-Order Level") + "\">R/L</th>"
                            + "<th  st=\"0\" class='remove_c_ifempty' >" + translateLabel(user, "Barcode") + "</th>"
                            + ((user.getSettingInt("UseProductsAttributes") == 1) ? ("<th title=\"" + translateLabel(user, "Thumb nail") + "\" st=\"0\">" + translateLabel(user, "TN") + "</th>"
                            + "<th st=\"0\">" + translateLabel(user, user.getCategoryLabel()) + "</th>"
                            + "<th st=\"0\">" + translateLabel(user, user.getClassLabel()) + "</th>") : "")
                            + ((user.getSettingInt("BuyNXqtyGetNFree") == 1) ? ("<th st=\"0\">" + translateLabel(user, "FREE Qty") + "</th>") : "")
                            + ((user.isMultiOfficeLocation()) ? ("<th  title=\"" + translateLabel(user, user.getOfficeLocationLabel()) + " -ID\" st=\"0\">" + translateLabel(user, "LID") + "</th>") : "")
                            + "");
                    // Fetched after the fixed header cells and before the thead closes, and buffer
                    // is passed in too.
                    if (hasCustomFields) {
                        // Index 0 holds column names and index 1 the matching data-type codes; the
                        // two arrays are read in parallel by position.
                        String[][] aryX = getCustomFieldColumns("products", 52, null, request, buffer, user, db);
                        aryColumnNames = aryX[0];
                        aryDataTypes = aryX[1];
                    }
                    // Closing the header row here means any header output from the custom-field
                    // call lands inside it.
                    appendString(buffer, "</tr></thead><tbody>");
                }
                // Opens the data element, which stays open until the Totals element after the
                // loop; the flag elements tell the client which optional attributes to expect.
                if (action == 2) {
                    appendString(buffer,
                            "<data>"
                            + buildPaginationXml(user, db, qp, oPagedList)
                            + "<WSP>" + user.getAllowWholeSalePriceSwitching() + "</WSP>"
                            + "<PA>" + user.getSettingInt("UseProductsAttributes") + "</PA>"
                            + "<FG>" + user.getSettingInt("BuyNXqtyGetNFree") + "</FG>"
                            + "<Tax>" + user.getSettingInt("TaxEnabled") + "</Tax>"
                            + "<CanPrice>" + CanPrice + "</CanPrice>");
                    if (hasCustomFields) {
                        String[][] aryX = getCustomFieldColumns("products", 51, null, request, buffer, user, db);
                        aryColumnNames = aryX[0];
                        aryDataTypes = aryX[1];
                    }
                }

                // Opens the JSON object and its records array, both closed after the loop.
                if (action == 3) {
                    appendString(buffer,
                            "{\"status\":\"1\","
                            + buildPaginationJson(user, db, qp, oPagedList) + ",\"records\":[");
                    if (hasCustomFields) {
                        String[][] aryX = getCustomFieldColumns("products", 50, null, request, buffer, user, db);
                        aryColumnNames = aryX[0];
                        aryDataTypes = aryX[1];
                    }
                }

                // Set in every switch branch, including default, so it always holds a value before
                // it is appended.
                String cellValue;
                // Reads each row once, with the row counter advanced first so the first row has
                // counted == 1.
                while (resultQry.next()) {
                    counted++;
                    // Text fields are escaped through escapeMarkup, while ID, ReOderLevel and
                    // prices are written as returned or formatted.
                    if (action == 1) {
                        appendString(buffer,
                                "<tr>"
                                + "<td>" + resultQry.getString("ID") + "<a href=\"Prod_ViewDetails.jsp?_durl=1&ID=" + resultQry.getString("ID") + "\" title=\"" + translateLabel(user, "Details of") + " " + translateLabel(user, user.getProductLabel()) + " with ID:" + resultQry.getString("ID") + "\"><i class=\"taskicon fa fa-info-circle\"/></a><a href=\"Prod_Edit.jsp?_durl=1&ID=" + resultQry.getString("ID") + "\" title=\"" + translateLabel(user, "Edit") + " " + translateLabel(user, user.getProductLabel()) + " with ID:" + resultQry.getString("ID") + "\"><i class=\"taskicon fa fa-pencil\"/></a>" + ("</td>")
                                + "<td>" + ((resultQry.getInt("Status") == 1) ? "<i class=\"taskicon green fa fa-check \" alt=\"1\"/>" : "<i class=\"taskicon red fa fa-times-circle \" alt=\"0\"/>") + "</td>"
                                + ((user.getSettingInt("TaxEnabled") == 1) ? ("<td>" + ((resultQry.getInt("Taxable") == 1) ? "<i class=\"taskicon fa fa-check \" alt=\"1\"/>" : "<i class=\"taskicon fa fa-times-circle \" alt=\"0\"/>") + "</td>") : "")
                                + "<td>" + escapeMarkup(resultQry.getString("Name")) + "</td>"
                                + "<td>" + escapeMarkup(resultQry.getString("Measure")) + "</td>"
                                + "                   <td>" + formatDoubleWithPrefix(resultQry.getDouble("Price"), user.getCurrencyHtmlEntity()) + "</td>"
                                + ((CanPrice == 1) ? ("                   <td>" + formatDoubleWithPrefix(resultQry.getDouble("CPrice"), user.getCurrencyHtmlEntity()) + "</td>") : "")
                                + "<td>" + resultQry.getString("ReOderLevel") + "</td>"
                                + "<td>" + escapeMarkup(asNonNull(resultQry.getString("BarcodeG"))) + "</td>"
                                + ((user.getSettingInt("UseProductsAttributes") == 1) ? ("<td>"
                                + (isNotNullString(resultQry.getString("ThumbImage")) ? "<img  alt=\"\" class=\"img-square ThumbImage\" src=\"res/img/items/" + escapeMarkup(resultQry.getString("ThumbImage")) + "\" />" : "")
                                + "</td>"
                                + "<td>" + escapeMarkup(resultQry.getString("Category")) + "</td>"
                                + "<td>" + escapeMarkup(resultQry.getString("Class")) + "</td>") : "")
                                + ((user.getSettingInt("BuyNXqtyGetNFree") == 1) ? ("<td>" + escapeMarkup(asNonNull(resultQry.getString("NXgetNFree")).replace(":", "=>")) + "</td>") : "")
                                + ((user.isMultiOfficeLocation()) ? ("<td>" + ((resultQry.getInt("LocationID") != 0) ? user.getLocationName(resultQry.getInt("LocationID")) : "") + "</td>") : "")
                                + "");
                        // Custom cells follow the fixed cells in the same order as aryColumnNames.
                        if (hasCustomFields) {
                            // Takes its bound from the names array, while each cell indexes
                            // aryDataTypes by the same position.
                            int mlength = lengthOf(aryColumnNames);
                            for (int loopR = 0; loopR < mlength; loopR++) {
                                // Type codes: "1" becomes a number with two decimals, "3" a date,
                                // "4" a time, "2" a check or cross icon, "5" a three-way icon, and
                                // anything else escaped text.
                                switch (aryDataTypes[loopR]) {
                                    case "1":
                                        cellValue = formatNumber(resultQry.getDouble(aryColumnNames[loopR]), 2);
                                        break;
                                    // The fallback argument is the time part of this row's
                                    // DateTime column.
                                    case "3":
                                        cellValue = formatDateWithFallback(user.timeZoneOffset, resultQry.getString(aryColumnNames[loopR]), getTimePart(resultQry.getString("DateTime")));
                                        break;
                                    case "4":
                                        cellValue = formatTimeAmPmDateValue(user.timeZoneOffset, resultQry.getString(aryColumnNames[loopR]));
                                        break;
                                    // Only the exact string "1" shows a check; "0", null and any
                                    // other value show a cross.
                                    case "2":
                                        if ("1".equals(resultQry.getString(aryColumnNames[loopR]))) {
                                            cellValue = "<i class=\"taskicon fa fa-check \" alt=\"1\" />";
                                        } else {
                                            cellValue = "<i class=\"taskicon fa fa-times-circle \" alt=\"0\" />";
                                        }
                                        break;
                                    // "1" shows the completed icon and "0" the in-progress icon;
                                    // null and every other value fall to the third icon.
                                    case "5":
                                        String temp = resultQry.getString(aryColumnNames[loopR]);
                                        if ("1".equals(temp)) {
                                            cellValue = "<i class=\"taskicon green fa fa-check \" alt=\"Completed\" />";
                                        } else if ("0".equals(temp)) {
                                            cellValue = "<i class=\"taskicon fa fa-gears \" alt=\"In Progress\" />";
                                        } else {
                                            cellValue = "<i class=\"taskicon pending fa fa-exclamation-triangle \" alt=\"Not Yet\" />";
                                        }
                                        break;
                                    // Unknown type codes are shown as escaped text, so new codes
                                    // still render.
                                    default:
                                        cellValue = escapeMarkup(resultQry.getString(aryColumnNames[loopR]));
                                        break;
                                }
                                // Each cell carries its column name and type code as attributes,
                                // so a client can identify it without relying on position.
                                appendString(buffer, "<td header=\"" + aryColumnNames[loopR] + "\" type=\"" + aryDataTypes[loopR] + "\" >" + cellValue + "</td>");
                            }
                        }
                        // Closes the row only after any custom cells have been added.
                        appendString(buffer, "</tr>");
                    }

                    // Unlike the table, the XML record always includes Taxable, Barcode,
                    // Description, category and class values, whatever the settings.
                    if (action == 2) {
                        appendString(buffer,
                                "<Result SN=\"" + (counted) + "\" "
                                + "ID=\"" + resultQry.getString("ID") + "\" "
                                + "Status=\"" + resultQry.getString("Status") + "\" "
                                + "Taxable=\"" + resultQry.getString("Taxable") + "\" "
                                + "Name=\"" + escapeMarkup(resultQry.getString("Name")) + "\" "
                                + "Measure=\"" + escapeMarkup(resultQry.getString("Measure")) + "\" "
                                + "Currency=\"" + " " + user.getCurrencyHtmlEntity() + "  \" \n"
                                + "Price=\"" + formatNumber(resultQry.getDouble("Price"), 2) + "\" "
                                + ((CanPrice == 1) ? ("\t\tCPrice=\"" + formatNumber(resultQry.getDouble("CPrice"), 2) + "\" ") : "")
                                + "ReOderLevel=\"" + resultQry.getString("ReOderLevel") + "\" "
                                + "Barcode=\"" + escapeMarkup(asNonNull(resultQry.getString("Barcode"))) + "\" "
                                + "Description=\"" + escapeMarkup(asNonNull(resultQry.getString("Description"))) + "\" "
                                + ((user.getSettingInt("BuyNXqtyGetNFree") == 1) ? ("NXgetNFree=\"" + escapeMarkup(asNonNull(resultQry.getString("NXgetNFree")).replace(":", "=>")) + "\" ") : "")
                                + "CategoryID=\"" + resultQry.getString("CategoryID") + "\" "
                                + "ClassID=\"" + resultQry.getString("ClassID") + "\" "
                                + "Category=\"" + escapeMarkup(resultQry.getString("Category")) + "\" "
                                + "Class=\"" + escapeMarkup(resultQry.getString("Class")) + "\" "
                                + "ThumbImage=\"" + escapeMarkup(asNonNull(resultQry.getString("ThumbImage"))) + "\" "
                                + ">\t");

                        // Each custom value is written as an AFD child element, in column order,
                        // carrying its type code.
                        if (hasCustomFields) {
                            int mlength = lengthOf(aryColumnNames);
                            for (int loopR = 0; loopR < mlength; loopR++) {
                                // For XML, types "2" and "5" keep the raw stored value rather than
                                // an icon.
                                switch (aryDataTypes[loopR]) {
                                    case "1":
                                        cellValue = formatNumber(resultQry.getDouble(aryColumnNames[loopR]), 2);
                                        break;
                                    case "3":
                                        cellValue = formatDateWithFallback(user.timeZoneOffset, resultQry.getString(aryColumnNames[loopR]), getTimePart(resultQry.getString("DateTime")));
                                        break;
                                    case "4":
                                        cellValue = formatTimeAmPmDateValue(user.timeZoneOffset, resultQry.getString(aryColumnNames[loopR]));
                                        break;
                                    case "2":
                                    case "5":
                                        cellValue = resultQry.getString(aryColumnNames[loopR]);
                                        break;
                                    default:
                                        cellValue = resultQry.getString(aryColumnNames[loopR]);
                                        break;
                                }
                                // Escaping happens here for every type, so formatted dates and raw
                                // values are all escaped once.
                                appendString(buffer,
                                        "<AFD dt=\"" + aryDataTypes[loopR] + "\">"
                                        + escapeMarkup(cellValue)
                                        + "</AFD>");
                            }
                        }
                        // Closes the Result element opened above after any AFD children.
                        appendString(buffer, "</Result>\t");
                    }

                    // Mirrors the XML record field by field, with escapeJsString in place of
                    // markup escaping.
                    if (action == 3) {
                        // The comma goes before every record but the first; for three rows counted
                        // runs 1, 2, 3 and gives "{...},{...},{...}" with no trailing comma.
                        appendString(buffer,
                                (counted == 1 ? "" : ",") + "{"
                                + "\"SN\":\"" + (counted) + "\" "
                                + ",\"ID\":\"" + resultQry.getString("ID") + "\" "
                                + ",\"Status\":\"" + resultQry.getString("Status") + "\" "
                                + ",\"Taxable\":\"" + resultQry.getString("Taxable") + "\" "
                                + ",\"Name\":\"" + escapeJsString(resultQry.getString("Name")) + "\" "
                                + ",\"Measure\":\"" + escapeJsString(resultQry.getString("Measure")) + "\" "
                                + ",\"Currency\":\"" + " " + user.getCurrencyHtmlEntity() + "  \" \n"
                                + ",\"Price\":\"" + formatNumber(resultQry.getDouble("Price"), 2) + "\" "
                                + ((CanPrice == 1) ? (",\"CPrice\":\"" + formatNumber(resultQry.getDouble("CPrice"), 2) + "\" ") : "")
                                + ",\"ReOderLevel\":\"" + resultQry.getString("ReOderLevel") + "\" "
                                + ",\"Barcode\":\"" + escapeJsString(asNonNull(resultQry.getString("Barcode"))) + "\" "
                                + ",\"Description\":\"" + escapeJsString(asNonNull(resultQry.getString("Description"))) + "\" "
                                + ((user.getSettingInt("BuyNXqtyGetNFree") == 1) ? (",\"NXgetNFree\":\"" + escapeJsString(asNonNull(resultQry.getString("NXgetNFree")).replace(":", "=>")) + "\" ") : "")
                                + ",\"CategoryID\":\"" + resultQry.getString("CategoryID") + "\" "
                                + ",\"ClassID\":\"" + resultQry.getString("ClassID") + "\" "
                                + ",\"Category\":\"" + escapeJsString(resultQry.getString("Category")) + "\" "
                                + ",\"Class\":\"" + escapeJsString(resultQry.getString("Class")) + "\" "
                                + ",\"ThumbImage\":\"" + escapeJsString(resultQry.getString("ThumbImage")) + "\" "
                                + "");

                        // Custom values become extra properties of the same record object, named
                        // by their column names.
                        if (hasCustomFields) {
                            int mlength = lengthOf(aryColumnNames);
                            for (int loopR = 0; loopR < mlength; loopR++) {
                                switch (aryDataTypes[loopR]) {
                                    case "1":
                                        cellValue = formatNumber(resultQry.getDouble(aryColumnNames[loopR]), 2);
                                        break;
                                    case "3":
                                        // Unlike the table and XML, the JSON date fallback is an
                                        // empty string instead of the row's DateTime time part.
                                        cellValue = formatDateWithFallback(user.timeZoneOffset, resultQry.getString(aryColumnNames[loopR]), "");
                                        break;
                                    case "4":
                                        cellValue = formatTimeAmPmDateValue(user.timeZoneOffset, resultQry.getString(aryColumnNames[loopR]));
                                        break;
                                    case "2":
                                    case "5":
                                        cellValue = resultQry.getString(aryColumnNames[loopR]);
                                        break;
                                    default:
                                        cellValue = resultQry.getString(aryColumnNames[loopR]);
                                        break;
                                }
                                // Both the key and the value go through escapeJsString, so a
                                // column name with a quote cannot break the object.
                                appendString(buffer, ",\"" + escapeJsString(aryColumnNames[loopR]) + "\" :\"" + escapeJsString((cellValue)) + "\" ");
                            }
                        }
                        // Closes the record object opened above.
                        appendString(buffer,
                                "}");
                    }
                }

                // Closed once the loop ends, before the footer helpers run.
                resultQry.close();

                // The table footer is written after the rows: the closing tags, then page
                // navigation built from the same query, then a total.
                if (action == 1) {
                    appendString(buffer,
                            "</tbody></table>"
                            + "</div>");
                    appendString(buffer, buildPaginationNav(user, db, qp, oPagedList));
                    // The total shows counted, which covers only the rows on this page and not the
                    // full match count.
                    appendString(buffer, buildTotalsHtml(user, qp, translateLabel(user, "Total") + " " + translateLabel(user, "Records"), formatDouble((double) (counted))));
                }
                // Closes the data element opened before the loop; TotalProducts is also the page
                // row count.
                if (action == 2) {
                    appendString(buffer,
                            "<Totals TotalProducts=\"" + formatDouble((double) (counted)) + "\"/>"
                            + "</data>");
                }

                // Closes the records array and the outer object; recordcount again counts only
                // this page's rows.
                if (action == 3) {
                    appendString(buffer,
                            "]"
                            + ",\"recordcount\":\"" + counted + "\" "
                            + "}");
                }
                // Ends the shared block for modes 1 to 3.
                break;
            }
            // These modes add nothing to the buffer, so renderResponse gets an empty one.
            case 4:
            case 5:
            {
                break;
            }
            // The form is pre-filled from the same request parameters the query branch reads, so a
            // search keeps its values when the form is shown again.
            default: {
                writeSearchBox(buffer, user, fileName, new String[0]);

                // Decides whether the form splits into two columns, with the standard fields on
                // the left and custom-field inputs on the right.
                boolean hasCustomFields = hasCustomFields("products", 22, null, request, buffer, user, db);
                // The opened outer div and first column stay open until the matching close below,
                // so the fields in between land in the left column.
                if (hasCustomFields) {
                    appendString(buffer,
                            "<div class=\"col-xs-12\">"
                            + "<div class='addfieldsearchdivs col-sm-6 hideonprint'>");
                }
                // The label is the translated product label followed by "-ID".
                renderTextInput(buffer, user, "ID", (isNotNullString(getParam(request, "ID")) ? getSanitizedParam(request, "ID") : ""), translateLabel(user, user.getProductLabel()) + "-ID");
                renderTextInput(buffer, user, "Name", isNotNullString(getParam(request, "Name")) ? getSanitizedParam(request, "Name") : "", translateLabel(user, "Name"));
                renderTextInput(buffer, user, "Description", isNotNullString(getParam(request, "Description")) ? getSanitizedParam(request, "Description") : "", translateLabel(user, "Description"));
                renderTextInput(buffer, user, "Price", isNotNullString(getParam(request, "Price")) ? getSanitizedParam(request, "Price") : "", translateLabel(user, "Selling Price"));
                // The barcode input appears only when the barcode scanner setting equals 1, though
                // the query branch accepts a Barcode parameter either way.
                if (user.getBarcodeScanner() == 1) {
                    renderTextInput(buffer, user, "Barcode", isNotNullString(getParam(request, "Barcode")) ? getSanitizedParam(request, "Barcode") : "", translateLabel(user, "Barcode"));
                }

                // Empty means any status; Enabled is preselected only when
                // HideDisabledRecordsinViews equals 1.
                writeFormGroupField(buffer, user, translateLabel(user, "Status"),
                        "<select class=\"form-control\" name=\"Status\">"
                        + "<option value=\"\">" + translateLabel(user, "Any") + "</option>"
                        + "     <option value=\"1\" " + (user.getSettingInt("HideDisabledRecordsinViews") == 1 ? "selected" : "") + " >" + translateLabel(user, "Enabled") + "</option>"
                        + "     <option value=\"0\"  >" + translateLabel(user, "Disabled") + "</option>"
                        + "</select>");

                // Adds the location choice only for multi-office users, matching the query branch,
                // which only then builds a location filter.
                if (user.isMultiOfficeLocation()) {
                    renderLocationSelect(buffer, user, "", "-1");
                }
                // The hidden tokens and class picker are written only when product attributes are
                // on, the same setting that shows category and class columns in the table.
                if (user.getSettingInt("UseProductsAttributes") == 1) {
                    writeHiddenTokens(buffer, fileName, user);
                    writeProductClassPicker(buffer, fileName, user);
                }
                // Closes the left column, opens the right one for custom-field inputs, then closes
                // both it and the outer wrapper.
                if (hasCustomFields) {
                    appendString(buffer,
                            "</div>"
                            + "<div class='addfieldsearchdivs col-sm-6 hideonprint' >");
                    appendCustomFields("products", 2, null, request, buffer, user, db);
                    appendString(buffer,
                            "</div>"
                            + "</div>");
                }
                // Written last, after all inputs.
                writeFetchDataForm(buffer, user, fileName);
                break;
            }
        }
        // Called for every mode; the title is built from the translated "View " and the user's
        // product label, and action is passed on.
        renderResponse(request, response, db, user, translateLabel(user,"View ") + user.getProductLabel(), buffer, action);
    }

    // Returns null for null input, and callers wrap nullable columns in asNonNull where text is
    // needed.
    private static String escapeMarkup(String s) {
        if (s == null) {
            return s;
        }
        // The ampersand is replaced first so the entities added by later replacements are not
        // escaped again; "a<b" becomes "a&lt;b", whereas replacing & last would give "a&amp;lt;b".
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("'", "&#39;");
    }

    // Returns a fixed description string.
    @Override
    public String getServletInfo() {
        return "Servlet/Page Prod_View";
    }
}
