/*
 * Lists invoiced service line items, with the rpMode request parameter choosing the output: an
 * HTML table (1), an XML data document (2), a run that queries and tallies but writes no row or
 * totals markup (3), or, by default, a search form. The form's fields post the same parameter
 * names that the listing modes read back. In the listing modes, request parameters become a
 * criteria map and then one SQL statement. Each result row is appended to a shared output buffer
 * while quantity, amount and discount are summed per currency. Every path ends by passing that
 * buffer and the mode to renderResponse with a page title.
 */
import java.util.HashMap;
import java.util.Map;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Two URL patterns map here, so a request for the bare name and one for the name ending in .jsp
 * reach the same handler.
 */
@WebServlet(name = "Sales_InvoiceViewItems", urlPatterns = {"/Sales_InvoiceViewItems", "/Sales_InvoiceViewItems.jsp"})
public class SalesInvoiceViewItemsServlet extends BankedCashServlet {

    // Only appends to the local output builder inside the switch; the buffer reaches the client
    // through the single renderResponse call at the end, so a branch that appends nothing still
    // gets a rendered page with the computed title.
    @Override
    public void processRequest(HttpServletRequest request, HttpServletResponse response,
                                       MySqlDatabase db, UserContext user) {
        renderPage(request, response, user, db);
        hasModuleAccess(request, user, db, "13", true);

        // Any non-blank del parameter switches to deleted records, after a second module check
        // with id 220. The flag later turns off canRevert, adds del=1 to print links and the XML
        // del element, keeps a hidden del field in the search form, and adds DELETED to the title.
        boolean showdeleted = false;
        if (isNotBlank(getParam(request, "del"))) {
            hasModuleAccess(request, user, db, "220", true);
            showdeleted = true;
        }

        // Used only by the default branch, for the search box, the category picker and the fetch
        // form.
        String script_name = getScriptName(request);

        StringBuilder output = new StringBuilder();

        // 1 renders HTML rows, 2 renders XML, 3 shares the query and tally work without emitting
        // rows or totals, and any other value except 4 and 5 falls to the search form.
        int rpmode = getIntParam(request, "rpMode");

        switch (rpmode) {
            case 1, 2, 3 -> {
                String startDate = getStartDateFilter(request, user);
                String stopDate = getStopDateFilter(request, user);
                // When this is 1, each row's money values are multiplied by its ToGCRate and every
                // row is totalled under currency id 0. Otherwise the rate stays 1 and rows group
                // by their own Currency column.
                int currencyState = getCurrencyOption(request);
                getCurrencyColumnSql(currencyState);
                // Goes into criteria only when non-blank.
                String locationid = buildLocationFilter(request, user, db);
                String qry = "";
                // Defaults to the DateTime column. A value of "-1" clears both dates, so no
                // startDate or stopDate enters criteria, while "-1" itself is still passed on as
                // DateObject.
                String DateObject = "DateTime";
                if (isNotBlank(getParamString(request, "DateObject"))) {
                    DateObject = getSanitizedParam(request, "DateObject");
                }
                if (DateObject.equalsIgnoreCase("-1")) {
                    startDate = "";
                    stopDate = "";
                }
                // Each optional filter starts as an empty string and takes the sanitized parameter
                // only when isNotNullString accepts the raw value. Blank results are dropped when
                // criteria is built below.
                String CustomerID = "";
                if (isNotNullString(getParamString(request, "CustomerID"))) {
                    CustomerID = getSanitizedParam(request, "CustomerID");
                }
                String InvoiceID = "";
                if (isNotNullString(getParamString(request, "InvoiceID"))) {
                    InvoiceID = getSanitizedParam(request, "InvoiceID");
                }
                String Currency = "";
                if (isNotNullString(getParamString(request, "Currency"))) {
                    Currency = getSanitizedParam(request, "Currency");
                }
                String ServiceID = "";
                if (isNotNullString(getParamString(request, "ServiceID"))) {
                    ServiceID = getSanitizedParam(request, "ServiceID");
                }
                String Note = "";
                if (isNotNullString(getParamString(request, "Note"))) {
                    Note = getSanitizedParam(request, "Note");
                }
                String Qty = "";
                if (isNotNullString(getParamString(request, "Qty"))) {
                    Qty = getSanitizedParam(request, "Qty");
                }
                String UserID = "";
                if (isNotNullString(getParamString(request, "UserID"))) {
                    UserID = getSanitizedParam(request, "UserID");
                }
                String UnitPrice = "";
                if (isNotNullString(getParamString(request, "UnitPrice"))) {
                    UnitPrice = getSanitizedParam(request, "UnitPrice");
                }
                String Supplied = "";
                if (isNotNullString(getParamString(request, "Supplied"))) {
                    Supplied = getSanitizedParam(request, "Supplied");
                }
                String CategoryID = "";
                if (isNotNullString(getParamString(request, "CategoryID"))) {
                    CategoryID = getSanitizedParam(request, "CategoryID");
                }
                String Paid = "";
                if (isNotNullString(getParamString(request, "Paid"))) {
                    Paid = getSanitizedParam(request, "Paid");
                }
                boolean anonymous = false;
                String AnonymousName = "";

                // A non-blank walk-in name forces CustomerID to "0" over any CustomerID parameter
                // and sets the anonymous flag for the query builder. For example, CustomerID=57
                // together with a walk-in name yields criteria CustomerID "0" plus AnonymousName.
                if (isNotBlank(getParamString(request, "AnonymousName"))) {
                    AnonymousName = getSanitizedParam(request, "AnonymousName");
                    CustomerID = "0";
                    anonymous = true;
                }

                // Only non-blank values become entries. The key names here are what
                // buildServiceItemsQuery receives, so renaming a key changes which filter it
                // drives.
                Map<String, String> criteria = new HashMap<>();
                if (isNotBlank(InvoiceID)) {
                    criteria.put("InvoiceID", InvoiceID);
                }
                if (isNotBlank(CustomerID)) {
                    criteria.put("CustomerID", CustomerID);
                }
                if (isNotBlank(AnonymousName)) {
                    criteria.put("AnonymousName", AnonymousName);
                }
                if (isNotBlank(Supplied)) {
                    criteria.put("Supplied", Supplied);
                }

                if (isNotBlank(locationid)) {
                    criteria.put("LocationID", locationid);
                }
                if (isNotBlank(UserID)) {
                    criteria.put("UserID", UserID);
                }
                if (isNotBlank(ServiceID)) {
                    criteria.put("ServiceID", ServiceID);
                }
                if (isNotBlank(Note)) {
                    criteria.put("Note", Note);
                }
                if (isNotBlank(Currency)) {
                    criteria.put("Currency", Currency + "");
                }
                if (isNotBlank(Qty)) {
                    criteria.put("Qty", Qty);
                }
                if (isNotBlank(UnitPrice)) {
                    criteria.put("UnitPrice", UnitPrice);
                }

                if (isNotBlank(startDate)) {
                    criteria.put("startDate", startDate);
                }
                if (isNotBlank(stopDate)) {
                    criteria.put("stopDate", stopDate);
                }
                if (isNotBlank(DateObject)) {
                    criteria.put("DateObject", DateObject);
                }
                if (isNotBlank(CategoryID)) {
                    criteria.put("CategoryID", CategoryID);
                }
                if (isNotBlank(Paid)) {
                    criteria.put("Paid", Paid);
                }
                // Must stay after the UserID filter above, because it overwrites it. A user with
                // id 12 who lacks access id 244 and asks for UserID=7 still gets criteria UserID
                // "12".
                if (!user.hasAccessId(244)) {
                    criteria.put("UserID", user.getUserId() + "");
                }

                // The statement is built in a fixed order: select prefix, base query from
                // criteria, custom field filter text, ordering by ID, then the paging limit last.
                // Anything appended after the limit clause would follow it in the SQL.
                QueryParts pageInfo = createPageInfo(request, user);
                qry = "SELECT " + pageInfo.getSelectPrefix() + SqlQueries.buildServiceItemsQuery(anonymous, showdeleted, criteria);

                qry += buildCustomFieldFilters("invoice", 4, null, request, output, user, db);
                qry += " order by `ID` asc";
                qry += " " + pageInfo.limitClause;

                // The result set is read once by the loop below and closed before the totals are
                // written.
                QueryResult r = db.executeQuery(qry);
                int counter = 0;
                int oddRow = 0;
                // Starts as 1 only with access id 149 and is forced back to 0 when viewing deleted
                // records. This header-level value is what the XML CanRevertTransactions element
                // carries.
                int canRevert = 0;
                int CanViewSupplied = 0;
                boolean hasUndeletePermission = user.hasAccessId(149);
                if (hasUndeletePermission) {
                    canRevert = 1;
                }
                // The Rendered column, its cells and the XML CanViewSupplied flag are shown only
                // when the invoiced-items auto-supplied setting is not 1.
                if (user.getInvoicedItemsAutoSupplied() != 1) {
                    CanViewSupplied = 1;
                }
                if (showdeleted) {
                    canRevert = 0;
                }

                // Receives the finished query, limit clause included, and runs before any rows are
                // read.
                computeTotals(user, db, pageInfo, qry);
                String[] customFieldNames = null;
                String[] customFieldTypes = null;
                // Decides whether custom field columns are added. Their names and type codes are
                // loaded only in HTML mode.
                boolean hasCustomFields = hasCustomFields("invoice", 55, null, request, output, user, db);

                // The optional header columns must stay in step with the row cells written later.
                // Ren follows CanViewSupplied, Discount and % follow the discount setting, and
                // Category follows UseProductsAttributes. Custom field headers come last.
                if (rpmode == 1) {
                    appendString(output, ("<div  class=\"scrolldiv table-responsive\">"
                            + "<table class=\"advtablesorter table table-condensed table-striped table-hover\" ><thead>"
                            + "<tr><th class=\"notaggregateable\" st=\"1\">" + translateLabel(user, user.getInvoiceLabel()) + " ID</th>"
                            + "<th st=\"0\">" + translateLabel(user, user.getCustomerLabel()) + "</th>"
                            + "<th class=\"aggdate\" st=\"4\">" + translateLabel(user, "Date/Time") + "</th>"
                            + (CanViewSupplied == 1 ? "<th title=\"" + translateLabel(user, "Rendered") + "\" st=\"0\">Ren</th>" : "")
                            + "<th title=\"" + translateLabel(user, "Paid") + "\" st=\"0\">PD</th>  \n"
                            + "<th st=\"0\">" + translateLabel(user, "Name") + "</th>"
                            + "<th class=\"aggregateable\" st=\"2\">" + translateLabel(user, "Qty") + "</th>"
                            + (user.getSettingInt("CustomersCanGetDiscountDuringInvoicing") == 1 ? "<th class=\"aggregateable\" st=\"2\">"
                            + translateLabel(user, "Discount") + "</th><th st=\"1\">%</th>" : "") + "<th st=\"2\">"
                            + translateLabel(user, "Unit Price") + "</th><th class=\"aggregateable\" st=\"2\">"
                            + translateLabel(user, "Amount") + "</th><th title=\"" + translateLabel(user, user.getServiceLabel())
                            + "\" st=\"1\">SID</th><th class=\"aggdate\" st=\"4\">"
                            + translateLabel(user, "Date/Time Written") + "</th>"
                            + "<th title=\"" + translateLabel(user, "Written By") + "\" st=\"1\">UID</th>"
                            + (user.getSettingInt("UseProductsAttributes") == 1 ? "<th st=\"0\">"
                            + translateLabel(user, user.getCategoryLabel()) + "</th>" : "")));

                    if (hasCustomFields) {
                        // items[0] holds column names and items[1] the matching type codes. They
                        // are parallel arrays, indexed together in the row loop.
                        String items[][] = getCustomFieldColumns("invoice", 52, null, request, output, user, db);
                        customFieldNames = items[0];
                        customFieldTypes = items[1];
                    }

                    appendString(output, "</tr></thead><tbody>");
                }

                if (rpmode == 2) {
                    // Opens the data element with pagination data and the SD, PA,
                    // CanRevertTransactions, CanViewSupplied and del flags. Only the mode 2 check
                    // near the end closes it.
                    appendString(output, new StringBuilder() + "<data>" + buildPaginationXml(user, db, pageInfo, qry)
                            + "<SD>" + user.getSettingInt("CustomersCanGetDiscountDuringInvoicing") + "</SD>" +
                            "<PA>" + user.getSettingInt("UseProductsAttributes") + "</PA>" +
                            "<CanRevertTransactions>" + canRevert + "</CanRevertTransactions>" +
                            "<CanViewSupplied>" + CanViewSupplied + "</CanViewSupplied>" + "<del>"
                            + (showdeleted ? "1" : "") + "</del>");
                }

                // Keyed by currency id. Each CurrencyTotals holds slot 1 for quantity, slot 2 for
                // amount and slot 3 for discount.
                Map<Integer, CurrencyTotals> hm = new HashMap<>();
                while (r.next()) {
                    if (oddRow == 1) {
                        oddRow = 0;
                    } else {
                        oddRow = 1;
                    }
                    counter++;
                    canRevert = 0;
                    int currency = 0;
                    float GCRate = 1;
                    switch (currencyState) {
                        case 1:
                            GCRate = r.getFloat("ToGCRate");
                            break;
                        default:
                            currency = r.getInt("Currency");
                            break;
                    }
                    // A total is created the first time a currency id is seen. Accumulation
                    // happens in modes 1, 2 and 3 alike, before any mode-specific output.
                    CurrencyTotals t = hm.get(currency);
                    if (t == null) {
                        t = new CurrencyTotals(currency);
                        hm.put(currency, t);
                    }
                    t.add(1, r.getDouble("Qty"));
                    // Amount is UnitPriceE times Qty times the rate. With UnitPriceE 12.5, Qty 4
                    // and rate 1, this adds 50 to slot 2; an ItemDiscount of 0.5 adds 2 to slot 3.
                    t.add(2, r.getDouble("UnitPriceE") * r.getDouble("Qty") * GCRate);
                    t.add(3, r.getDouble("ItemDiscount") * r.getDouble("Qty") * GCRate);
                    if (rpmode == 1) {
                        // The invoice ID opens a print popup carrying the del flag. Customer ID 0
                        // is shown as plain "0 : name" text, and any other ID links to the
                        // customer details page. Each date is joined with its underscore-suffixed
                        // column and formatted with the user's timezone offset. The Amount cell
                        // uses the same expression as the running total.
                        appendString(output, new StringBuilder() + "<tr><td><a  onclick=\"loadPrintPop('Sales_InvoicePrinter.jsp?_durl=1&ID="
                                + r.getString("InvoiceID") + "&rto=1&del=" + (showdeleted ? "1" : "") + "','Print "
                                + user.getInvoiceLabel() + ":" + r.getString("InvoiceID")
                                + "')\" title=\"View Details/Print ID:" + r.getString("InvoiceID") + "\">" + ""
                                + r.getString("InvoiceID") + "</a>"
                                + "</td>" + "<td>"
                                + (r.getInt("CustomerID") == 0 ? r.getString("CustomerID") + " : "
                                + escapeHtmlEntities(r.getString("CustomerNameMerged")) : "<a href=\"Cust_Details.jsp?_durl=1&ID="
                                + r.getString("CustomerID") + "\" title=\"" + translateLabel(user, "Details of") + " " + translateLabel(user, user.getCustomerLabel()) + " with ID:"
                                + r.getString("CustomerID") + "\">" + escapeHtmlEntities(r.getString("CustomerNameMerged")) + "</a>")
                                + "</td>" + "<td>"
                                + formatDateAmPm(user.timeZoneOffset, r.getString("DateTime") + " " + r.getString("DateTime_"))
                                + "</td>"
                                + (CanViewSupplied == 1 ? "<td>"
                                + (r.getInt("Supplied") == 1 ? "<i class=\"taskicon green fa fa-check \" title=\"Rendered\" alt=\"1\"/>" : "<i class=\"taskicon pending fa fa-exclamation-triangle\" title=\"Pending\"  alt=\"0\"/>")
                                + "</td>" : "") + "<td>"
                                + (r.getInt("Paid") == 1 ? "<i class=\"taskicon green fa fa-check \" title=\"Yes\"  alt=\"Yes\"/>" : "<i class=\"taskicon pending fa fa-exclamation-triangle\" title=\"Pending\"  alt=\"No\"/>")
                                + "</td>"
                                + "<td>" + r.getString("Service") + " "
                                + escapeHtmlNumeric(r.getString("Note")) + "</td>\t\n" + "<td>" + formatDouble(r.getDouble("Qty")) + "</td>"
                                + (user.getSettingInt("CustomersCanGetDiscountDuringInvoicing") == 1 ? "<td>" + formatDoubleWithPrefix(
                                r.getDouble("ItemDiscount") * r.getDouble("Qty") * GCRate, user.getCurrencyEntityById(currency)) + "</td>"
                                + "<td>" + formatDouble(r.getDouble("DPercent")) + "</td>" : "") + "<td>"
                                + formatDoubleWithPrefix(r.getDouble("UnitPriceE") * GCRate, user.getCurrencyEntityById(currency)) + "</td>"
                                + "<td>" + formatDoubleWithPrefix(r.getDouble("UnitPriceE") * r.getDouble("Qty") * GCRate,
                                user.getCurrencyEntityById(currency)) + "</td>" + "<td>"
                                + r.getString("ServiceID") + "</td>" + "<td>"
                                + formatDateAmPm(user.timeZoneOffset, r.getString("DateTimeWritten") + " " + r.getString("DateTimeWritten_"))
                                + "</td>" + "<td>" + r.getString("UserID") + " : " + user.getStaffNameByIndex(r.getInt("UserID")) + "</td>"
                                + (user.getSettingInt("UseProductsAttributes") == 1 ? "<td>" + r.getString("Category") + "</td>" : ""));

                        if (hasCustomFields) {
                            // The count comes from the names array, and the same index reads the
                            // type array.
                            int fieldCount = lengthOf(customFieldNames);
                            for (int i = 0; i < fieldCount; i++) {
                                String cellcontent = "";

                                // Type code "1" is shown as a number with 2 decimals. Code "2" is
                                // a flag drawn as a check for "1" and a cross for anything else.
                                switch (customFieldTypes[i]) {
                                    case "1":
                                        cellcontent = formatNumber(r.getDouble(customFieldNames[i]), 2);
                                        break;
                                    case "2":
                                        cellcontent = r.getString(customFieldNames[i]);
                                        if (rpmode == 1) {
                                            if (cellcontent.equals("1")) {
                                                cellcontent = "<i class=\"taskicon fa fa-check \" alt=\"1\" />";
                                            } else {
                                                cellcontent = "<i class=\"taskicon fa fa-times-circle \" alt=\"0\" />";
                                            }
                                        }
                                        break;
                                    case "3":
                                        // Formats the field value, passing the row's
                                        // DateTimeWritten_ column as the fallback.
                                        cellcontent = formatDateWithFallback(user.timeZoneOffset, r.getString(customFieldNames[i]), r.getString("DateTimeWritten_"));
                                        break;
                                    case "4":
                                        // Date
                                        cellcontent = formatTimeAmPmDateValue(user.timeZoneOffset, r.getString(customFieldNames[i]));
                                        break;
                                    // A three-state value: "1" shows completed, "0" shows in
                                    // progress, and any other value shows not yet.
                                    case "5":
                                        // Task
                                        cellcontent = r.getString(customFieldNames[i]);
                                        if (rpmode == 1) {
                                            if (cellcontent.equals("1")) {
                                                cellcontent = "<i class=\"taskicon green fa fa-check \" alt=\"Completed\" />";
                                            } else if (cellcontent.equals("0")) {
                                                cellcontent = "<i class=\"taskicon fa fa-gears \" alt=\"In Progress\" />";
                                            } else {
                                                cellcontent = "<i class=\"taskicon pending fa fa-exclamation-triangle \" alt=\"Not Yet\" />";
                                            }
                                        }
                                        break;
                                    // Unknown type codes show the raw column text.
                                    default:
                                        cellcontent = r.getString(customFieldNames[i]);
                                        break;
                                }
                                if (rpmode == 1) {
                                    // Each custom cell carries its field name and type code as
                                    // attributes.
                                    appendString(output, "<td header=\"" + customFieldNames[i] + "\" type=\"" + customFieldTypes[i] + "\" >" + cellcontent
                                            + "</td>");
                                }
                            }
                        }
                        appendString(output, "</tr>");
                    }
                    if (rpmode == 2) {
                        // SN is the running counter, starting at 1. UnitPrice, UnitPriceE and
                        // UnitPriceA are all scaled by the same rate as Amount, and each number is
                        // formatted to 2 decimals.
                        appendString(output, new StringBuilder() + "<Result SN=\"" + counter + "\" " + "ID=\"" + r.getString("ID")
                                + "\" " + "Supplied=\"" + r.getInt("Supplied") + "\" " + "Paid=\"" + r.getInt("Paid")
                                + "\" " + "CustomerID=\"" + r.getString("CustomerID") + "\" "
                                + "CustomerName=\"" + escapeHtmlEntities(r.getString("CustomerNameMerged")) + "\" " + "InvoiceID=\""
                                + r.getString("InvoiceID") + "\" " + "DateTime=\""
                                + formatDateAmPm(user.timeZoneOffset, r.getString("DateTime") + " " + r.getString("DateTime_")) + "\" "
                                + "DateTimeWritten=\""
                                + formatDateAmPm(user.timeZoneOffset, r.getString("DateTimeWritten") + " " + r.getString("DateTimeWritten_"))
                                + "\" " + "ServiceID=\""
                                + r.getString("ServiceID") + "\" " + "Note=\"" + escapeHtmlNumeric(r.getString("Note")) + "\" "
                                + "Service=\"" + r.getString("Service") + "\" " + "Qty=\""
                                + formatNumber(r.getDouble("Qty"), 2) + "\" " + "CanRevert=\"" + canRevert + "\" " + "UserID=\""
                                + r.getString("UserID") + " : " + user.getStaffNameByIndex(r.getInt("UserID")) + "\" "
                                + "CategoryID=\"" + r.getString("CategoryID") + "\" "
                                + "Category=\"" + r.getString("Category") + "\" " + "Currency=\""
                                + user.getCurrencyEntityById(currency) + " \" \n" + "Discount=\""
                                + formatNumber(r.getDouble("ItemDiscount") * r.getDouble("Qty") * GCRate, 2)
                                + "\" " + "UnitPrice=\"" + formatNumber(r.getDouble("UnitPrice") * GCRate, 2) + "\" " + "UnitPriceE=\""
                                + formatNumber(r.getDouble("UnitPriceE") * GCRate, 2) + "\" " + "UnitPriceA=\""
                                + formatNumber(r.getDouble("UnitPriceA") * GCRate, 2)
                                + "\" " + "Amount=\""
                                + formatNumber(r.getDouble("UnitPriceE") * r.getDouble("Qty") * GCRate, 2)
                                + "\" " + "/>\t");
                    }
                }
                r.close();
                if (rpmode == 1) {
                    appendString(output, "</tbody></table></div>");
                    // The record total is the count of rows fetched for this page under the limit
                    // clause. If 25 rows come back, it reads 25.
                    appendString(output, buildPaginationNav(user, db, pageInfo, qry));
                    appendString(output, buildTotalsHtml(user, pageInfo, translateLabel(user, "Total") + " " + translateLabel(user, "Records") , formatDouble(counter)));
                }
                if (rpmode == 2) {
                    // The record count has no currency, so its Currency attribute is empty.
                    appendString(output, "<Totals Currency=\"\" Name=\"Total Records\" Value=\"" + formatDouble(counter) + "\"/>");
                }
                // iterate the hashmap
                hm.forEach((k, value) -> {
                    if (rpmode == 1) {
                        appendString(output, buildTotalsHtml(user, translateLabel(user, "Sum (Qty)"), formatNumber(value.getTotal(1), 2)));
                        appendString(output, buildTotalsHtml(user, translateLabel(user, "Sum (Amount)"), formatDoubleWithPrefix(value.getTotal(2),
                                user.getCurrencyEntityById(value.getCurrencyId()))));
                        if (user.getSettingInt("CustomersCanGetDiscountDuringInvoicing") == 1) {
                            appendString(output, buildTotalsHtml(user, translateLabel(user, "Sum (Discount)"), formatDoubleWithPrefix(value.getTotal(3),
                                    user.getCurrencyEntityById(value.getCurrencyId()))));
                        }
                    }

                    if (rpmode == 2) {
                        appendString(output, new StringBuilder() + "<Totals " + "   Name=\"Sum (Qty)\" Value=\""
                                + formatNumber(value.getTotal(1), 2) + "\" />"
                                + "<Totals    Name=\"Sum (Amount)\" " + " Currency=\""
                                + user.getCurrencyEntityById(value.getCurrencyId()) + " \"" + " Value=\"" + formatNumber(value.getTotal(2), 2)
                                + "\"/> \n");
                        if (user.getSettingInt("CustomersCanGetDiscountDuringInvoicing") == 1) {
                            appendString(output, new StringBuilder() + "<Totals " + "   Name=\"Sum (Discount)\" "
                                    + " Currency=\"" + user.getCurrencyEntityById(value.getCurrencyId()) + " \"" + " Value=\""
                                    + formatNumber(value.getTotal(3), 2) + "\"/> \n");
                        }
                    }
                    // Each total is cleared once it has been written out.
                    value.reset();
                    value = null;
                });
                hm.clear();
                hm = null;
                if (rpmode == 2) {
                    appendString(output, "</data>");
                }
            }
            case 4 -> {
            }
            case 5 -> {
            }
            default -> {
                // Builds the search form. Every input uses the parameter name that modes 1 to 3
                // read, so submitting it fills the same criteria.
                writeSearchBox(output, user, script_name, new String[]{});
                // When custom fields exist, the standard inputs go in a left column and the custom
                // inputs in a right one. The divs opened here are closed after the custom fields
                // are appended.
                boolean hasCustomFields = hasCustomFields("invoice", 22, null, request, output, user, db);
                if (hasCustomFields) {
                    appendString(output, "<div class=\"col-xs-12\"><div class='addfieldsearchdivs col-sm-6 hideonprint'>");
                }
                StringBuilder sb = new StringBuilder();
                // The hidden del field keeps deleted-record mode when the form is submitted.
                if (showdeleted) {
                    sb = sb.append("<input type=\"hidden\" name=\"del\" value=\"1\" />");
                }
                appendString(output, "" + (showdeleted ? sb : ""));
                renderBlankDateRange(output, user);
                // Pre-checks the radio that matches the current DateObject. The "-1" option, which
                // clears the date range in the listing modes, is never pre-checked.
                String dateobject = "DateTime";
                if (isNotBlank(getParamString(request, "DateObject"))) {
                    dateobject = getSanitizedParam(request, "DateObject");
                }
                writeFormGroupField(output, user, translateLabel(user, "Date") + " " + translateLabel(user, "parameter") + " "
                                + translateLabel(user, "to") + " " + translateLabel(user, "use"),
                        "<input rbig=\"1\" type=\"radio\" name=\"DateObject\" value=\"DateTime\"  "
                                + (equalsIgnoreCaseNullable(dateobject, "DateTime") ? "checked" : "") + "    />" + translateLabel(user, "Value") + " "
                                + translateLabel(user, "Date") + "  &nbsp;&nbsp;&nbsp;&nbsp;"
                                + "<input rbig=\"1\" type=\"radio\" name=\"DateObject\" value=\"DateTimeWritten\" "
                                + (equalsIgnoreCaseNullable(dateobject, "DateTimeWritten") ? "checked" : "") + " />" + translateLabel(user, "Date")
                                + " " + translateLabel(user, "Written") + " \n"
                                + " &nbsp;&nbsp;&nbsp;&nbsp;<input rbig=\"1\" type=\"radio\" name=\"DateObject\" value=\"-1\"  /> "
                                + translateLabel(user, "None") + "/" + translateLabel(user, "Ignore") + " " + translateLabel(user, "Date") + " \n");
                // Text inputs and pickers are prefilled from the same request parameters, read
                // with the same sanitizing rule as the listing modes.
                appendCurrencyOption(output, user, isNotNullString(getParamString(request, "Currency")) ? getSanitizedParam(request, "Currency") : "");
                renderLocationSelect(output, user);
                renderPopupPicker(output, user, "customerpicker", "CustomerID", isNotNullString(getParamString(request, "CustomerID")) ? getSanitizedParam(request, "CustomerID") : "", translateLabel(user, user.getCustomerLabel()) + "-ID", new String[]{});
                renderTextInput(output, user, "AnonymousName", isNotNullString(getParamString(request, "AnonymousName")) ? getSanitizedParam(request, "AnonymousName") : "", translateLabel(user, "Walk-In") + " " + translateLabel(user, user.getContactNameLabel()));
                renderTextInput(output, user, "InvoiceID", isNotNullString(getParamString(request, "InvoiceID")) ? getSanitizedParam(request, "InvoiceID") : "", translateLabel(user, user.getInvoiceLabel()) + "-ID");
                renderPopupPicker(output, user, "servicepicker", "ServiceID", isNotNullString(getParamString(request, "ServiceID")) ? getSanitizedParam(request, "ServiceID") : "", translateLabel(user, user.getServiceLabel()) + "-ID", new String[]{});
                renderTextInput(output, user, "Note", isNotNullString(getParamString(request, "Note")) ? getSanitizedParam(request, "Note") : "", translateLabel(user, user.getServiceLabel()) + translateLabel(user, "Name/Description"));
                // The category picker appears only under the same setting that adds the Category
                // column.
                if (user.getSettingInt("UseProductsAttributes") == 1) {
                    writeProductCategoryPicker(output, script_name, user);
                }
                renderTextInput(output, user, "Qty", isNotNullString(getParamString(request, "Qty")) ? getSanitizedParam(request, "Qty") : "", translateLabel(user, "Qty"));
                // An empty value means any. The choice is not preselected from the request.
                writeFormGroupField(output, user, translateLabel(user, "Paid"),
                        "<select class=\"form-control\" name=\"Paid\" ><option value=\"\">"
                                + translateLabel(user, "Any") + "</option><option value=\"1\">" + translateLabel(user, "YES")
                                + "</option><option value=\"0\">" + translateLabel(user, "Pending") + "</option>" + "</select>");
                // Hidden with display:none under the same auto-supplied setting that hides the
                // Rendered column, so the Supplied filter is still posted but not shown.
                appendString(output, "<div style=\"" + (user.getInvoicedItemsAutoSupplied() == 1 ? "display:none;" : "") + "\">");
                writeFormGroupField(output, user, translateLabel(user, "Rendered"),
                        "<select class=\"form-control\" name=\"Supplied\"  ><option value='' >"
                                + translateLabel(user, "Any") + "</option><option value='1' >" + translateLabel(user, "YES") + "</option><option value='0'>" + translateLabel(user, "NO") + "</option>"
                                + "</select>");
                appendString(output, "</div>");
                renderTextInput(output, user, "UnitPrice", isNotNullString(getParamString(request, "UnitPrice")) ? getSanitizedParam(request, "UnitPrice") : "", translateLabel(user, "Unit Price"));
                renderPopupPicker(output, user, "userpicker", "UserID", isNotNullString(getParamString(request, "UserID")) ? getSanitizedParam(request, "UserID") : "", translateLabel(user, user.getUserLabel()) + "-ID", new String[]{});

                if (hasCustomFields) {
                    appendString(output, "</div>" + "<div class='addfieldsearchdivs col-sm-6 hideonprint' >");
                    appendCustomFields("invoice", 2, null, request, output, user, db);
                    appendString(output, "</div>"
                            + "</div>");
                }
                writeFetchDataForm(output, user, script_name);
            }
        }
        // The title marks deleted mode and is passed with the buffer and rpMode, so each mode
        // renders through this one call.
        renderResponse(request, response, db, user, translateLabel(user, "View") + " "
                + (showdeleted ? " " + translateLabel(user, "DELETED") + " " : "") + " " + translateLabel(user, "Rendered") + " "
                + user.getServiceLabel() + "s", output, rpmode);
    }

    // Returns a fixed label naming this page.
    @Override
    public String getServletInfo() {
        return "Servlet/Page Sales_InvoiceViewItems";
    }
}
