/*
 * Serves a paged list of quotations, labelled with the user's quotation label, in one of four
 * forms chosen by rpMode: an HTML table, XML, JSON, or a search form. processRequest reads the
 * sanitized request filters into a map and builds one SELECT from ReportQueries.invoicePrintQuery,
 * custom-field filter text, an ID ordering and a pagination limit. It walks the result once,
 * appending each row to a single StringBuilder and adding its amounts to per-currency
 * CurrencyTotals buckets. After the loop it appends the record count, each bucket's sums and the
 * closing envelope, then hands the buffer and page title to renderResponse. escapeMarkupText
 * escapes database text before it goes into HTML or XML output.
 */
import java.util.HashMap;
import java.util.Map;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet(name = "Sales_PInvoiceView", urlPatterns = {"/Sales_PInvoiceView", "/Sales_PInvoiceView.jsp"})
public class SalesPInvoiceViewServlet extends BankedCashServlet {


    // Key passed first to every custom-field helper here (buildCustomFieldFilters,
    // hasCustomFields, getCustomFieldColumns, appendCustomFields), so filters, headers, row cells
    // and search inputs all address the same field set; only the integer second argument differs
    // between those calls.
    private static final String periodical = "invoicep";

    // Everything is written into one StringBuilder, and renderResponse receives it whatever the
    // mode, so the output is whatever the chosen branch appended. Page rendering and the module
    // access check run before any request parameter is read.
    @Override
    public void processRequest(final HttpServletRequest request, final HttpServletResponse response, final MySqlDatabase db, final UserContext user) {
        renderPage(request, response, user, db);
        hasModuleAccess(request, user, db, "15", true);
        final String scriptName = getScriptName(request);
        final StringBuilder st = new StringBuilder();
        final int rpMode = getIntParam(request, "rpMode");  //1=html table, 2=xml, 3=json, 4 and 5 render nothing, otherwise the search form
        // Modes 1 to 3 share one body and differ only by per-mode append guards. Modes 4 and 5
        // append nothing. Mode 0 falls through into default, so any value other than 1 to 5 shows
        // the search form.
        switch (rpMode) {
            case 1:
            case 2:
            case 3:
                // Start and stop dates come from helpers that also take the user, and they only
                // become filters when non-blank.
                final String startDate = getStartDateFilter(request, user);
                final String stopDate = getStopDateFilter(request, user);
                final int currency = getCurrencyOption(request);
                getCurrencyColumnSql(currency);
                final QueryParts queryParts;
                final String sLocationID = buildLocationFilter(request, user, db);
                String query, amountStr, sNotes, sCustomerId = "", total = "", vat = "", sUserID = "", sCurrency = "", sID;
                // Each filter reads the raw parameter to test presence, then reads its sanitized
                // form for the value. A missing parameter becomes "", and the isNotBlank checks
                // below drop it from the filter map.
                sID = isNotNullString(getParamString(request, "ID")) ? getSanitizedParam(request, "ID") : "";
                sCustomerId = isNotNullString(getParamString(request, "CustomerID")) ? getSanitizedParam(request, "CustomerID") : "";
                sCurrency = isNotNullString(getParamString(request, "Currency")) ? getSanitizedParam(request, "Currency") : "";
                total = isNotNullString(getParamString(request, "Total")) ? getSanitizedParam(request, "Total") : "";
                vat = isNotNullString(getParamString(request, "Vat")) ? getSanitizedParam(request, "Vat") : "";
                sUserID = isNotNullString(getParamString(request, "UserID")) ? getSanitizedParam(request, "UserID") : "";
                sNotes = isNotNullString(getParamString(request, "Notes")) ? getSanitizedParam(request, "Notes") : "";
                final String sOF_ID = isNotNullString(getParamString(request, "OF_ID")) ? getSanitizedParam(request, "OF_ID") : "";
                boolean anon = false;
                String sAnonymousName = "";
                // A walk-in name overrides any customer choice. Example:
                // CustomerID=17&AnonymousName=Ann gives CustomerID "0", AnonymousName "Ann" and
                // anon=true, which is passed to the query builder.
                if (isNotBlank(getParamString(request, "AnonymousName"))) {
                    sAnonymousName = getSanitizedParam(request, "AnonymousName");
                    sCustomerId = "0";
                    anon = true;
                }
                // Only filters the user filled in are put, so the query builder sees just those
                // keys. HashMap gives no key order.
                final Map<String, String> filterMap = new HashMap<>();
                if (isNotBlank(sID)) filterMap.put("ID", sID);
                if (isNotBlank(sCustomerId)) filterMap.put("CustomerID", sCustomerId);
                if (isNotBlank(sAnonymousName)) filterMap.put("AnonymousName", sAnonymousName);
                if (isNotBlank(sLocationID)) filterMap.put("LocationID", sLocationID);
                if (isNotBlank(total)) filterMap.put("Total", total);
                if (isNotBlank(vat)) filterMap.put("Vat", vat);
                if (isNotBlank(sUserID)) filterMap.put("UserID", sUserID);
                if (isNotBlank(sNotes)) filterMap.put("Notes", sNotes);
                if (isNotBlank(sOF_ID)) filterMap.put("OF_ID", sOF_ID);

                if (isNotBlank(sCurrency)) filterMap.put("Currency", sCurrency + "");
                if (isNotBlank(startDate)) filterMap.put("startDate", startDate);
                if (isNotBlank(stopDate)) filterMap.put("stopDate", stopDate);
                // Without access id 244 the caller sees only their own records: this put replaces
                // any UserID taken from the request on the earlier line, because it runs after it
                // and uses the same key.
                if (!user.hasAccessId(244)) filterMap.put("UserID", user.getUserId() + "");
                // queryParts provides both the select prefix and the limit clause, and the same
                // object goes later to the pagination and totals builders, so they describe the
                // same page.
                queryParts = createPageInfo(request, user);
                query = "SELECT " + queryParts.getSelectPrefix() + ReportQueries.invoicePrintQuery(user.getSettingTextOrZero("InvoiceRevertionLimit"), anon, filterMap);


                // The appends run in a fixed order: custom-field filter text, then ordering by ID
                // ascending, then the limit. SQL requires ORDER BY before LIMIT, so the filter
                // text must sit ahead of both.
                query += buildCustomFieldFilters(periodical, 4, null, request, st, user, db);
                query += " order by `ID` asc";

                query += " " + queryParts.limitClause; //append pagination limit
                final QueryResult queryResults = db.executeQuery(query);
                // Access 149 enables cancel links and 230 enables edit links. Both are combined
                // per row with the row's Editable flag and location below.
                boolean canEdit = user.hasAccessId(149);
                boolean canEditOwnLoc = user.hasAccessId(230);
                // initialized sessions get no edit or cancel links
                if (user.initialized) {
                    canEdit = false;
                    canEditOwnLoc = false;
                }
                boolean canRevert = false;

                // sN counts the rows read. It serves as each row's serial number, as the record
                // count after the loop, and as the test that keeps a comma off the first JSON
                // record.
                int i = 0;
                int sN = 0;

                CurrencyTotals totals;


                computeTotals(user, db, queryParts, query);
                String[] dynamicFields = null;
                String[] dynamicTypes = null;
                // Checked once. When false, dynamicFields stays null and the per-row custom-field
                // loop is never entered.
                final boolean customFieldsEnabled = hasCustomFields(periodical, 55, null, request, st, user, db);


                // Header columns depend on three settings, and the row cells appended in the
                // currency switch and after it test the same settings so cells stay under their
                // headers. Example: TaxEnabled=1, discount off, single location gives ID,
                // Date/Time, Valid Till, customer, Total, VAT, Total & VAT, user, Notes, nine
                // fixed columns before any custom ones.
                if (rpMode == 1) {
                    appendString(st, "<div  class=\"scrolldiv table-responsive\"><table class=\"advtablesorter table table-condensed table-striped table-hover\" >" +
                            "<thead><tr><th class=\"notaggregateable\" st=\"1\" >ID</th>" +
                            "<th class=\"aggdate\" st=\"4\">" + translateLabel(user, "Date/Time") + "</th>" +
                            "<th class=\"aggdate\" st=\"4\">" + translateLabel(user, "Valid Till") + "</th>" +
                            "<th st=\"0\" >" + translateLabel(user, user.getCustomerLabel()) + "</th>" +
                            (user.getSettingInt("TaxEnabled") == 1 ? "<th class=\"aggregateable\" st=\"2\">" + translateLabel(user, "Total") + "</th>" + "<th class=\"aggregateable\" st=\"2\">" + translateLabel(user, "VAT") + "</th>" + "<th class=\"aggregateable\" st=\"2\">" + translateLabel(user, "Total & VAT") + "</th>" + "" : "<th class=\"aggregateable\" st=\"2\">" + translateLabel(user, "Total") + "</th>")
                            + (user.getSettingInt("CustomersCanGetDiscountDuringInvoicing") == 1 ? "<th class=\"aggregateable\" st=\"2\">" + translateLabel(user, "Discount") + "</th>" + "<th st=\"1\">%</th>" + "" : "")
                            + (user.getMultiOfficeLocation() == 1 ? "<th title='" + translateLabel(user, user.getOfficeLocationLabel()) + "' st=\"1\">" + translateLabel(user, "Loc") + "</th>" + "" : "")
                            + "<th st=\"5\" >" + translateLabel(user, user.getUserLabel()) + "-ID</th>" + "" + "<th st=\"0\" >" + translateLabel(user, "Notes") + "</th>" + "");
                    // getCustomFieldColumns returns two parallel arrays, field names at index 0
                    // and type codes at index 1. The row loop reads both by the same index.
                    if (customFieldsEnabled) {
                        final String[][] temp = getCustomFieldColumns(periodical, 52, null, request, st, user, db);
                        dynamicFields = temp[0];
                        dynamicTypes = temp[1];
                    }
                    // The header row closes only after the custom-field step, which receives st,
                    // has run.
                    appendString(st, "</tr></thead><tbody>");
                }
                if (rpMode == 2) {
                    // The XML root opens with pagination data and the tax and multi-location
                    // flags, so a client can tell which amount and location attributes matter.
                    appendString(st, "<data>" + buildPaginationXml(user, db, queryParts, query) + "<Tax>" + user.getSettingInt("TaxEnabled") + "</Tax>" + "<MO>" + user.getMultiOfficeLocation() + "</MO>");
                    if (customFieldsEnabled) {
                        final String[][] temp = getCustomFieldColumns(periodical, 51, null, request, st, user, db);
                        dynamicFields = temp[0];
                        dynamicTypes = temp[1];
                    }
                }

                if (rpMode == 3) {

                    // The JSON object opens with status and pagination, then leaves the records
                    // array open for the row loop to fill.
                    appendString(st, "{\"status\":\"1\"," + buildPaginationJson(user, db, queryParts, query) + ",\"records\":[");
                    if (customFieldsEnabled) {
                        final String[][] temp = getCustomFieldColumns(periodical, 50, null, request, st, user, db);
                        dynamicFields = temp[0];
                        dynamicTypes = temp[1];
                    }


                }
                // Buckets are keyed by currency id. In converted mode (currency 1) every row keeps
                // currencyID 0, so all rows land in one bucket. Otherwise each row goes to the
                // bucket of its own Currency column.
                final Map<Integer, CurrencyTotals> grandTotals = new HashMap<>();


                while (queryResults.next()) {
                    if (i == 1) {
                        i = 0;
                    } else {
                        i = 1;
                    }
                    sN++;
                    // A cancel link needs access 149, an Editable row, and either the row's
                    // location equal to the user's or user id 1. Example: a user at location 3
                    // sees cancel only on editable rows of location 3.
                    canRevert = (canEdit && queryResults.getInt("Editable") == 1 && (queryResults.getInt("LocationID") == user.getLocationId() || user.getUserId() == 1));
                    // Edit is stricter than cancel. It needs access 230 and the same location,
                    // with no user-id-1 exception.
                    final boolean canEditRow = canEditOwnLoc && queryResults.getInt("Editable") == 1 && queryResults.getInt("LocationID") == user.getLocationId();

                    if (rpMode == 1) {
                        // Print, convert, edit and cancel icons are omitted for initialized
                        // sessions. Customer names link to details only when the session is not
                        // initialized and CustomerID is non-zero, so walk-in rows (ID 0) show
                        // plain text. Valid Till falls back to DateTime_.
                        appendString(st, "<tr><td>" + queryResults.getString("ID")
                                + (user.initialized ? "" : "<a onclick=\"loadPrintPop('Sales_InvoicePrinter.jsp?_durl=1&ID=" + queryResults.getString("ID") + "&type=p','Print " + translateLabel(user, user.getQuotationLabel()) + " :" + queryResults.getString("ID") + "') \" title=\"" + translateLabel(user, "View Details/Print") + " " + translateLabel(user, user.getQuotationLabel()) + " ID:" + queryResults.getString("ID") + "\"><i class=\"taskicon fa fa-print\"/></a><a href=\"Sales_InvoiceWrite.jsp?_cs=1&ID=" + queryResults.getString("ID") + "&CustomerID=" + queryResults.getString("CustomerID") + "\" title=\"" + translateLabel(user, "Convert") + " " + translateLabel(user, user.getQuotationLabel()) + " ID:" + queryResults.getString("ID") + " " + translateLabel(user, "to") + " " + translateLabel(user, user.getInvoiceLabel()) + "\"><i class=\"taskicon glyphicon glyphicon-tag\"/></a>")
                                + (canEditRow ? "<a href=\"Sales_PInvoiceEdit.jsp?t=1&ID=" + queryResults.getString("ID") + "\" title=\"" + translateLabel(user, "Edit ") + " " + translateLabel(user, user.getQuotationLabel()) + " ID:" + queryResults.getString("ID") + "\"><i class=\"taskicon fa fa-pencil\"/></a>" : "")
                                + (canRevert ? "<a href=\"Cust_TransRevert2.jsp?t=1&ID=" + queryResults.getString("ID") + "\" title=\"" + translateLabel(user, "Cancel") + " " + translateLabel(user, user.getQuotationLabel()) + " ID:" + queryResults.getString("ID") + "\"><i class=\"taskicon red fa fa-times\"/></a>" : "")
                                + "</td><td>" + formatDateAmPm(user.timeZoneOffset, queryResults.getString("DateTime") + " " + queryResults.getString("DateTime_")) + "</td><td>" + formatDateWithFallback(user.timeZoneOffset, queryResults.getString("QValidTo"), queryResults.getString("DateTime_")) + "</td><td>" + (user.initialized || queryResults.getInt("CustomerID") == 0 ? queryResults.getString("CustomerID") + " : " + escapeMarkupText(queryResults.getString("CustomerNameMerged")) : "<a href=\"Cust_Details.jsp?_durl=1&ID=" + queryResults.getString("CustomerID") + "\" title=\"" + translateLabel(user, "View Details of ") + " " + translateLabel(user, user.getCustomerLabel()) + " ID:" + queryResults.getString("CustomerID") + "\">" + escapeMarkupText(queryResults.getString("CustomerNameMerged")) + "</a>") + "</td>" + "");
                    }
                    if (rpMode == 2) {
                        // The Result start tag is left open here. The currency branch adds amount
                        // attributes, and the attribute block after the switch writes the closing
                        // '>'.
                        appendString(st, "<Result SN=\"" + sN + "\" " + "ID=\"" + queryResults.getString("ID") + "\" "
                                + "DateTime=\"" + formatDateAmPm(user.timeZoneOffset, queryResults.getString("DateTime") + " " + queryResults.getString("DateTime_")) + "\" "
                                + "QValidTo=\"" + formatDateWithFallback(user.timeZoneOffset, queryResults.getString("QValidTo"), queryResults.getString("DateTime_")) + "\" "
                                + "CustomerID=\"" + queryResults.getString("CustomerID") + "\" "
                                + "CustomerName=\"" + escapeMarkupText(queryResults.getString("CustomerNameMerged")) + "\" ");
                    }
                    if (rpMode == 3) {
                        // Every record except the first (sN==1) starts with a comma, which keeps
                        // the records array valid JSON.
                        appendString(st, ((sN == 1) ? "" : ",") + "{" + "\"SN\":\"" + sN + "\" "
                                + ",\"ID\":\"" + queryResults.getString("ID") + "\" "
                                + ",\"DateTime\":\"" + formatDateAmPm(user.timeZoneOffset, queryResults.getString("DateTime") + " " + queryResults.getString("DateTime_")) + "\" "
                                + ",\"QValidTo\":\"" + formatDateWithFallback(user.timeZoneOffset, queryResults.getString("QValidTo"), queryResults.getString("DateTime_")) + "\" "
                                + ",\"CustomerID\":\"" + queryResults.getString("CustomerID") + "\" "
                                + ",\"CustomerName\":\"" + escapeJsString(queryResults.getString("CustomerNameMerged")) + "\" ");
                    }

                    // With these defaults the default branch sums native amounts unscaled, because
                    // curr stays 1.0. Case 1 replaces curr with the row's ToGCRate.
                    int currencyID = 0;
                    float curr = 1.0F;
                    // Option 1 converts amounts with the row's ToGCRate and shows the user's own
                    // currency entity. Any other value shows the row's own amounts and currency.
                    // Example: Total 100, ToGCRate 0.5, VatInclusive 0 shows 50.00.
                    switch (currency) {
                        case 1:

                            if (rpMode == 1) {

                                // Cells follow the header rules: three amount cells with tax on,
                                // otherwise one Total_Vat cell, then Discount and DPercent when
                                // discounts are enabled.
                                appendString(st, (user.getSettingInt("TaxEnabled") == 1 ? "<td>" + formatDoubleWithPrefix(((queryResults.getInt("VatInclusive") == 1) ? queryResults.getDouble("Total_Vat") : queryResults.getDouble("Total") * queryResults.getFloat("ToGCRate")), user.getCurrencyHtmlEntity()) + "</td>" + "<td>" + formatDoubleWithPrefix(queryResults.getDouble("Vat") * queryResults.getFloat("ToGCRate"), user.getCurrencyHtmlEntity()) + "</td>" + "<td>" + formatDoubleWithPrefix(queryResults.getDouble("Total_Vat") * queryResults.getFloat("ToGCRate"), user.getCurrencyHtmlEntity()) + "</td>" : "<td>" + formatDoubleWithPrefix(queryResults.getDouble("Total_Vat") * queryResults.getFloat("ToGCRate"), user.getCurrencyHtmlEntity()) + "</td>")
                                        + (user.getSettingInt("CustomersCanGetDiscountDuringInvoicing") == 1 ? "<td>" + formatDoubleWithPrefix(queryResults.getDouble("Discount") * queryResults.getFloat("ToGCRate"), user.getCurrencyHtmlEntity()) + "</td>" + "<td>" + formatDouble(queryResults.getDouble("DPercent")) + "</td>" : "") + "");

                            }
                            if (rpMode == 2) {

                                appendString(st, "Currency=\"" + user.getCurrencyHtmlEntity() + "\" " + "Total=\"" + formatNumber(((queryResults.getInt("VatInclusive") == 1) ? queryResults.getDouble("Total_Vat") : queryResults.getDouble("Total") * queryResults.getFloat("ToGCRate")), 2) + "\" " + "Vat=\"" + formatNumber(queryResults.getDouble("Vat") * queryResults.getFloat("ToGCRate"), 2) + "\" " + "Discount=\"" + formatNumber(queryResults.getDouble("Discount") * queryResults.getFloat("ToGCRate"), 2) + "\" " + "Total_Vat=\"" + formatNumber(queryResults.getDouble("Total_Vat") * queryResults.getFloat("ToGCRate"), 2) + "\" ");

                            }
                            if (rpMode == 3) {

                                appendString(st, ",\"Currency\":\"" + user.getCurrencyHtmlEntity() + "\" " + ",\"Total\":\"" + formatNumber(((queryResults.getInt("VatInclusive") == 1) ? queryResults.getDouble("Total_Vat") : queryResults.getDouble("Total") * queryResults.getFloat("ToGCRate")), 2) + "\" " + ",\"Vat\":\"" + formatNumber(queryResults.getDouble("Vat") * queryResults.getFloat("ToGCRate"), 2) + "\" " + ",\"Discount\":\"" + formatNumber(queryResults.getDouble("Discount") * queryResults.getFloat("ToGCRate"), 2) + "\" " + ",\"Total_Vat\":\"" + formatNumber(queryResults.getDouble("Total_Vat") * queryResults.getFloat("ToGCRate"), 2) + "\" ");

                            }
                            // The rate is kept so the totals below scale by the same factor that
                            // was shown.
                            curr = queryResults.getFloat("ToGCRate");
                            break;
                        default:

                            if (rpMode == 1) {

                                appendString(st, (user.getSettingInt("TaxEnabled") == 1 ? "<td>" + formatDoubleWithPrefix(((queryResults.getInt("VatInclusive") == 1) ? queryResults.getDouble("Total_Vat") : queryResults.getDouble("Total")), user.getCurrencyEntityById(queryResults.getInt("Currency"))) + "</td>" + "<td>" + formatDoubleWithPrefix(queryResults.getDouble("Vat"), user.getCurrencyEntityById(queryResults.getInt("Currency"))) + "</td>" + "<td>" + formatDoubleWithPrefix(queryResults.getDouble("Total_Vat"), user.getCurrencyEntityById(queryResults.getInt("Currency"))) + "</td>" : "<td>" + formatDoubleWithPrefix(queryResults.getDouble("Total_Vat"), user.getCurrencyEntityById(queryResults.getInt("Currency"))) + "</td>")
                                        + (user.getSettingInt("CustomersCanGetDiscountDuringInvoicing") == 1 ? "<td>" + formatDoubleWithPrefix(queryResults.getDouble("Discount"), user.getCurrencyEntityById(queryResults.getInt("Currency"))) + "</td>" + "<td>" + formatDouble(queryResults.getDouble("DPercent")) + "</td>" : "") + "");

                            }
                            if (rpMode == 2) {

                                appendString(st, "Currency=\"" + user.getCurrencyEntityById(queryResults.getInt("Currency")) + "\" " + "Total=\"" + formatNumber(((queryResults.getInt("VatInclusive") == 1) ? queryResults.getDouble("Total_Vat") : queryResults.getDouble("Total")), 2) + "\" " + "Vat=\"" + formatNumber(queryResults.getDouble("Vat"), 2) + "\" " + "Discount=\"" + formatNumber(queryResults.getDouble("Discount"), 2) + "\" " + "Total_Vat=\"" + formatNumber(queryResults.getDouble("Total_Vat"), 2) + "\" ");

                            }
                            if (rpMode == 3) {

                                appendString(st, ",\"Currency\":\"" + user.getCurrencyEntityById(queryResults.getInt("Currency")) + "\" " + ",\"Total\":\"" + formatNumber(((queryResults.getInt("VatInclusive") == 1) ? queryResults.getDouble("Total_Vat") : queryResults.getDouble("Total")), 2) + "\" " + ",\"Vat\":\"" + formatNumber(queryResults.getDouble("Vat"), 2) + "\" " + ",\"Discount\":\"" + formatNumber(queryResults.getDouble("Discount"), 2) + "\" " + ",\"Total_Vat\":\"" + formatNumber(queryResults.getDouble("Total_Vat"), 2) + "\" ");

                            }
                            // The row's currency selects the totals bucket, so sums are never
                            // mixed across currencies in this mode.
                            currencyID = queryResults.getInt("Currency");
                            break;
                    }

                    if (rpMode == 1) {

                        // The closing fixed cells are location (multi-location only), user id with
                        // staff name, and notes. asNonNull ensures a missing note goes to escaping
                        // as a non-null value.
                        appendString(st, ((user.getMultiOfficeLocation() == 1 ? "<td>" + queryResults.getString("LocationID") + " : " + escapeMarkupText(queryResults.getString("OfficeLocation")) + "</td>" : "")) + "<td>" + queryResults.getString("UserID") + " : " + user.getStaffNameByIndex(queryResults.getInt("UserID")) + "</td>" + "<td>" + escapeMarkupText(asNonNull(queryResults.getString("Notes"))) + "</td>" + "");

                    }

                    if (rpMode == 2) {
                        // This attribute block ends with '>' and closes the Result start tag
                        // opened earlier. AFD children for custom fields follow, then the closing
                        // Result tag.
                        appendString(st, "LocationID=\"" + queryResults.getString("LocationID") + " : " + escapeMarkupText(queryResults.getString("OfficeLocation")) + "\" " + "UserID=\"" + queryResults.getString("UserID") + " : " + user.getStaffNameByIndex(queryResults.getInt("UserID")) + "\" " + "CanRevert=\"" + (canRevert ? (1) : (0)) + "\" " + "Notes=\"" + escapeMarkupText(asNonNull(queryResults.getString("Notes"))) + "\" " + ">\t");
                    }

                    if (rpMode == 3) {
                        appendString(st, ",\"LocationID\":\"" + queryResults.getString("LocationID") + " : " + queryResults.getString("OfficeLocation") + "\" " + ",\"UserID\":\"" + queryResults.getString("UserID") + " : " + user.getStaffNameByIndex(queryResults.getInt("UserID")) + "\" " + ",\"Notes\":\"" + escapeJsString(queryResults.getString("Notes")) + "\" ");
                    }


                    // Get-or-create: the first row of a currency makes its bucket, and later rows
                    // add to it.
                    if ((totals = grandTotals.get(currencyID)) == null) {
                        totals = new CurrencyTotals(currencyID);
                        grandTotals.put(currencyID, totals);
                    }
                    // Slots are 1 Total (Total_Vat for VAT-inclusive rows), 2 Vat, 3 Total_Vat and
                    // 4 Discount, each scaled by curr. Example: two currency-2 rows with Vat 5 and
                    // 7 leave 12 in slot 2 of bucket 2.
                    totals.add(1, ((queryResults.getInt("VatInclusive") == 1) ? queryResults.getDouble("Total_Vat") : queryResults.getDouble("Total") * curr));/*Sum(Total)*/
                    totals.add(2, queryResults.getDouble("Vat") * curr);/*Sum(Vat)*/
                    totals.add(3, queryResults.getDouble("Total_Vat") * curr);/*Sum(TotalVat) TotalVat*/
                    totals.add(4, queryResults.getDouble("Discount") * curr);

                    if (customFieldsEnabled) {
                        // The bound comes from the names array, and dynamicTypes is read at the
                        // same index.
                        for (int z = 0, amount = lengthOf(dynamicFields); z < amount; z++) {

                            // Type codes: 1 is a number with two decimals, 2 a yes/no flag, 3 a
                            // date falling back to DateTimeWritten_, 4 a time, and 5 a three-state
                            // status. Any other code passes the raw string through.
                            switch (dynamicTypes[z]) {
                                case "1":
                                    amountStr = formatNumber(queryResults.getDouble(dynamicFields[z]), 2);
                                    break;
                                case "2":
                                    amountStr = queryResults.getString(dynamicFields[z]);
                                    if ((rpMode == 1)) {

                                        // Icons replace the flag only in HTML. XML and JSON keep
                                        // the raw value.
                                        amountStr = amountStr.equals("1") ? "<i class=\"taskicon fa fa-check \" alt=\"1\" />" : "<i class=\"taskicon fa fa-times-circle \" alt=\"0\" />";
                                    }

                                    break;
                                case "3":
                                    amountStr = formatDateWithFallback(user.timeZoneOffset, queryResults.getString(dynamicFields[z]), queryResults.getString("DateTimeWritten_"));
                                    break;
                                case "4":
                                    amountStr = formatTimeAmPmDateValue(user.timeZoneOffset, queryResults.getString(dynamicFields[z]));
                                    break;
                                case "5":
                                    amountStr = queryResults.getString(dynamicFields[z]);
                                    if ((rpMode == 1)) {
                                        // "1" shows as completed, "0" as in progress, and any
                                        // other value as not yet.
                                        amountStr = amountStr.equals("1") ? "<i class=\"taskicon green fa fa-check \" alt=\"Completed\" />" : amountStr.equals("0") ? "<i class=\"taskicon fa fa-gears \" alt=\"In Progress\" />" : "<i class=\"taskicon pending fa fa-exclamation-triangle \" alt=\"Not Yet\" />";
                                    }
                                    break;
                                default:
                                    amountStr = queryResults.getString(dynamicFields[z]);
                            }

                            if (rpMode == 1) {
                                // Each HTML cell carries its field name and type code as
                                // attributes next to the value.
                                appendString(st, "<td" + " header=" + "\"" + dynamicFields[z] + "\"" + " type=" + "\"" + dynamicTypes[z] + "\"" + " >" + ((amountStr)) + "</td>");
                            }

                            if (rpMode == 2) {
                                // The XML element records only the type code. Values appear in
                                // field order, matching the headers.
                                appendString(st, "<AFD" + " dt=" + "\"" + dynamicTypes[z] + "\"" + ">" + ((amountStr)) + "</AFD>");
                            }
                            if (rpMode == 3) {
                                // The JSON key is the custom field's name, and the value passes
                                // through escapeJsString.
                                appendString(st, ",\"" + dynamicFields[z] + "\":\"" + escapeJsString(amountStr) + "\" ");
                            }

                        }
                    }

                    if (rpMode == 1) {
                        appendString(st, "</tr>");
                    }

                    if (rpMode == 2) {
                        appendString(st, "</Result>\t");
                    }

                    if (rpMode == 3) {
                        appendString(st, "}");
                    }
                }

                // The cursor can close here because everything after this point reads only sN and
                // the totals map.
                queryResults.close();

                if (rpMode == 1) {
                    appendString(st, "</tbody></table></div>");
                    appendString(st, buildPaginationNav(user, db, queryParts, query));
                    // The record count is sN, the number of rows on this page after the limit
                    // clause.
                    appendString(st, buildTotalsHtml(user, queryParts, translateLabel(user, "Total") + " " + translateLabel(user, "Records"), formatDouble(sN + 0d)));
                }

                if (rpMode == 2) {
                    appendString(st, "<Totals" + " Currency=\"\"" + " Name=\"Total Records\"" + " Value=\"" + formatDouble(sN + 0d) + "\"" + "/>");
                }
                if (rpMode == 3) {
                    // The records array closes here. The per-currency sums that follow become
                    // further keys of the same object, which is why each begins with a comma.
                    appendString(st, "],\"recordcount\":\"" + sN + "\" ");
                }

                // One block is written per currency bucket, in HashMap iteration order, which is
                // not fixed. With tax off, HTML shows only slot 3 under the label Sum (Total). XML
                // writes three Totals elements without discount. JSON suffixes each key with the
                // currency id, for example Sum_Total_0 in converted mode.
                grandTotals.forEach((integer, totals1) -> {
                    if (rpMode == 1) {


                        if (user.getSettingInt("TaxEnabled") == 1) {
                            appendString(st, buildTotalsHtml(user, translateLabel(user, "Sum (Total)"), formatDoubleWithPrefix(totals1.getTotal(1), user.getCurrencyEntityById(totals1.getCurrencyId()))));/*Sum(Total)*/
                            appendString(st, buildTotalsHtml(user, translateLabel(user, "Sum (VAT)"), formatDoubleWithPrefix(totals1.getTotal(2), user.getCurrencyEntityById(totals1.getCurrencyId()))));/*Sum(Vat)*/
                            appendString(st, buildTotalsHtml(user, translateLabel(user, "Sum (Total & VAT)"), formatDoubleWithPrefix(totals1.getTotal(3), user.getCurrencyEntityById(totals1.getCurrencyId()))));/*Sum(TotalVat)*/
                        } else {
                            appendString(st, buildTotalsHtml(user, translateLabel(user, "Sum (Total)"), formatDoubleWithPrefix(totals1.getTotal(3), user.getCurrencyEntityById(totals1.getCurrencyId()))));/*Sum(TotalVat)*/
                        }
                        if (user.getSettingInt("CustomersCanGetDiscountDuringInvoicing") == 1)
                            appendString(st, buildTotalsHtml(user, translateLabel(user, "Sum (Discount)"), formatDoubleWithPrefix(totals1.getTotal(4), user.getCurrencyEntityById(totals1.getCurrencyId()))));/*Sum(Discount)*/

                    }
                    if (rpMode == 2) {
                        appendString(st, "<Totals" + "    Name=\"Sum (Total)\""
                                + "  Currency=\"" + user.getCurrencyEntityById(totals1.getCurrencyId()) + " \"" + " Value=\"" + formatNumber(totals1.getTotal(1), 2) + "\"" + "/> \n" +
                                "<Totals" + "    Name=\"Sum (Vat)\" " + " Currency=\"" + user.getCurrencyEntityById(totals1.getCurrencyId()) + " \"" +
                                " Value=\"" + formatNumber(totals1.getTotal(2), 2) + "\"" + "/> \n" +
                                "<Totals" + "    Name=\"Sum (Total & Vat)\" " + " Currency=\"" + user.getCurrencyEntityById(totals1.getCurrencyId()) + " \""
                                + " Value=\"" + formatNumber(totals1.getTotal(3), 2) + "\"/> \n");
                    }

                    if (rpMode == 3) {
                        appendString(st, ",\"Sum_Total_" + totals1.getCurrencyId() + "\":\"" + formatDoubleWithPrefix(totals1.getTotal(1), user.getCurrencyEntityById(totals1.getCurrencyId())) + "\" "
                                + ",\"Sum_Vat_" + totals1.getCurrencyId() + "\":\"" + formatDoubleWithPrefix(totals1.getTotal(2), user.getCurrencyEntityById(totals1.getCurrencyId())) + "\" "
                                + ",\"Sum_Total_Vat_" + totals1.getCurrencyId() + "\":\"" + formatDoubleWithPrefix(totals1.getTotal(3), user.getCurrencyEntityById(totals1.getCurrencyId())) + "\" ");
                        if (user.getSettingInt("CustomersCanGetDiscountDuringInvoicing") == 1)
                            appendString(st, ",\"Sum_Discount_" + totals1.getCurrencyId() + "\":\"" + formatDoubleWithPrefix(totals1.getTotal(4), user.getCurrencyEntityById(totals1.getCurrencyId())) + "\" ");
                    }
                    // Each bucket is reset after its output is written, and the map is cleared
                    // once every bucket is done.
                    totals1.reset();
                    totals1 = null;
                });
                grandTotals.clear();
                totals = null;
                // The envelopes close last so the totals sit inside the XML data element and
                // inside the JSON object.
                if (rpMode == 2) {
                    appendString(st, "</data>");
                }
                if (rpMode == 3) {
                    appendString(st, "}");
                }
                break;
            case 4:
            case 5:
                break;
            case 0:


            default:
                // The autosubmit flag is "1" only when the request carries a non-blank autosubmit
                // value.
                writeSearchBox(st, user, scriptName, "autosubmit", (isNotBlank(getParamString(request, "autosubmit")) ? "1" : ""));

                final boolean customSearchFields = hasCustomFields(periodical, 22, null, request, st, user, db);
                // With custom search fields the form is split into two half-width columns. The
                // wrapper opened here is closed after appendCustomFields.
                if (customSearchFields) {
                    appendString(st, "<div class=\"col-xs-12\">" + "<div class='addfieldsearchdivs col-sm-6 hideonprint'>");
                }
                renderBlankDateRange(st, user);
                // Inputs are prefilled from the same request parameters the list mode reads, so a
                // returned form keeps the user's choices. The Offline ID input always starts
                // empty.
                appendCurrencyOption(st, user, isNotNullString(getParamString(request, "Currency")) ? getSanitizedParam(request, "Currency") : "");
                renderLocationSelect(st, user);

                renderTextInput(st, user, "ID", isNotNullString(getParamString(request, "ID")) ? getSanitizedParam(request, "ID") : "", translateLabel(user, user.getQuotationLabel()) + "-ID");
                renderPopupPicker(st, user, "customerpicker", "CustomerID", isNotNullString(getParamString(request, "CustomerID")) ? getSanitizedParam(request, "CustomerID") : "", translateLabel(user, user.getCustomerLabel()) + "-ID");

                renderTextInput(st, user, "AnonymousName", isNotNullString(getParamString(request, "AnonymousName")) ? getSanitizedParam(request, "AnonymousName") : "", translateLabel(user, "Walk-In") + " " + translateLabel(user, user.getContactNameLabel()));
                renderTextInput(st, user, "Total", isNotNullString(getParamString(request, "Total")) ? getSanitizedParam(request, "Total") : "", translateLabel(user, "Total"));
                renderPopupPicker(st, user, "userpicker", "UserID", isNotNullString(getParamString(request, "UserID")) ? getSanitizedParam(request, "UserID") : "", translateLabel(user, user.getUserLabel()) + "-ID");
                renderTextInput(st, user, "Notes", isNotNullString(getParamString(request, "Notes")) ? getSanitizedParam(request, "Notes") : "", translateLabel(user, "Notes"));
                renderTextInput(st, user, "OF_ID", "", translateLabel(user, "Offline ID"));


                if (customSearchFields) {
                    appendString(st, "</div>" + "<div class='addfieldsearchdivs col-sm-6 hideonprint' " + ">");
                    appendCustomFields(periodical, 2, null, request, st, user, db);
                    appendString(st, "</div></div>");
                }
                // The fetch-data form is written after every input, including the custom ones.
                writeFetchDataForm(st, user, scriptName);
                break;
        }

        // The title is the translated word View plus the quotation label with an added "s". It is
        // passed for every mode, including 4 and 5.
        final String pageTitle = translateLabel(user, "View") + " " + user.getQuotationLabel() + "s";
        renderResponse(request, response, db, user, pageTitle, st, rpMode);
    }


    // Escapes the five markup-special characters so text is safe both as element content and
    // inside quoted attributes. Example: a<"b" becomes a&lt;&quot;b&quot;. Null input returns
    // null, not an empty string.
    private static String escapeMarkupText(final String text) {
        if (text == null) {
            return null;
        }
        // The capacity is only a starting size; the builder grows when characters expand into
        // entities.
        final StringBuilder out = new StringBuilder(text.length());
        for (int k = 0; k < text.length(); k++) {
            final char c = text.charAt(k);
            switch (c) {
                case '&': out.append("&amp;"); break;
                case '<': out.append("&lt;"); break;
                case '>': out.append("&gt;"); break;
                case '"': out.append("&quot;"); break;
                case '\'': out.append("&#39;"); break;
                default: out.append(c);
            }
        }
        return out.toString();
    }

    // Returns a fixed description string naming this page.
    @Override
    public String getServletInfo() {
        return "Servlet/Page Sales_PInvoiceView";
    }

}
