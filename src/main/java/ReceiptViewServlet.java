/*
 * Serves the receipt listing page. With no recognised rpMode it builds a search form; with rpMode
 * 1, 2 or 3 it reads filter parameters, runs one filtered, paged receipts query and writes the
 * rows as an HTML table, an XML document or a JSON object. The filters are collected into a map
 * passed to SqlQueries.receiptsFilteredQuery, and the inherited helpers handle paging, formatting,
 * label translation and the final response. A non-blank "del" parameter switches the whole request
 * to the deleted-receipts view and removes edit and revert links. Row amounts are summed per
 * currency in CurrencyTotals and written after the rows in the same format.
 */
import java.util.HashMap;
import java.util.Map;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The page answers on both the plain path and the .jsp path, so links built elsewhere with either
 * form reach the same handler.
 */
@WebServlet(name = "Sales_ReceiptView", urlPatterns = {"/Sales_ReceiptView", "/Sales_ReceiptView.jsp"})
public class ReceiptViewServlet extends BankedCashServlet {


    // Handles one request end to end: a permission check, then one of three branches chosen by
    // rpMode (data output, no output, or the search form), then one renderResponse call that
    // receives the StringBuilder and rpMode together so it can wrap the body for the right format.
    @Override
    public void processRequest(final HttpServletRequest request, final HttpServletResponse response, final MySqlDatabase db, final UserContext userContext) {
        this.renderPage(request, response, userContext, db);
        // Module access "17" is checked for every request. The extra check "221" below runs only
        // when the deleted view is requested, so asking for deleted receipts needs both.
        hasModuleAccess(request, userContext, db, "17", true);
        // del is true as soon as "del" has any non-blank value, not only "1". It is passed into
        // the query builder, disables edit and revert links, is echoed into the XML, the print
        // link and the search form, and changes the page title.
        boolean del = false;
        if (isNotBlank(getParam(request, "del"))) {
            hasModuleAccess(request, userContext, db, "221", true);
            del = true;
        }

        // The script name is used only by the search form branch, where it names the form and
        // prefixes the bank account picker id.
        final String ScriptName = this.getScriptName(request);
        final StringBuilder builder = new StringBuilder();
        // rpMode selects the output: 1 gives an HTML table, 2 gives XML, 3 gives JSON, 4 and 5
        // give an empty body, and any other value, including a missing parameter, gives the search
        // form.
        final int rpMode = this.getIntParam(request, "rpMode");
        switch (rpMode) {
            case 1:
            case 2:
            case 3: {
                // The start and stop dates come from the base class's date filter helpers and may
                // be cleared further down when the date filter is turned off.
                String startDate = this.getStartDateFilter(request, userContext);
                String stopDate = this.getStopDateFilter(request, userContext);
                final String locIdList = this.buildLocationFilter(request, userContext, db);

                // toGC decides how amounts are reported. When it is 1, each row is converted with
                // its ToGCRate column and all rows fall into one total; otherwise each row keeps
                // its own currency and gets its own total.
                final int toGC = this.getCurrencyOption(request);
                final String mm_CroupBy = this.getCurrencyColumnSql(toGC);


                // DateObject defaults to "DateTime" and is overwritten by the request value from
                // the search form's radio group. The value "-1" means the date range is ignored.
                String DateObject = "DateTime";
                String ID = "";
                String UserID = "";
                String CategoryID = "";
                String SubCategoryID = "";
                String CustomerID = "";
                String Currency = "";
                String Amount = "";
                String Purpose = "";
                String PaymentMode = "";
                String BankPType = "";
                String BankAccID = "";
                String BankBranch = "";
                String RefNo = "";
                String OF_ID = "";
                boolean boolAnonymous = false;

                String AnonymousName = "";
                if (isNotBlank(getParamString(request, "DateObject"))) {
                    DateObject = getSanitizedParam(request, "DateObject");
                }
                // When the date filter is off, both dates are blanked, so the isNotBlank checks
                // further down leave startDate and stopDate out of the map. DateObject itself is
                // still added to the map as "-1".
                if (DateObject.equalsIgnoreCase("-1")) {
                    startDate = "";
                    stopDate = "";
                }

                // Each optional filter follows the same pattern: it is read only when the raw
                // parameter passes isNotNullString, and it is stored in its sanitized form. Unset
                // filters stay empty strings and are therefore left out of the filter map.
                if (isNotNullString(getParamString(request, "ID"))) {
                    ID = getSanitizedParam(request, "ID");
                }

                if (isNotNullString(getParamString(request, "UserID"))) {
                    UserID = getSanitizedParam(request, "UserID");
                }
                if (isNotNullString(getParamString(request, "CategoryID"))) {
                    CategoryID = getSanitizedParam(request, "CategoryID");
                }
                if (isNotNullString(getParamString(request, "SubCategoryID"))) {
                    SubCategoryID = getSanitizedParam(request, "SubCategoryID");
                }
                if (isNotNullString(getParamString(request, "CustomerID"))) {
                    CustomerID = getSanitizedParam(request, "CustomerID");
                }
                if (isNotNullString(getParamString(request, "Currency"))) {
                    Currency = getSanitizedParam(request, "Currency");
                }
                if (isNotNullString(getParamString(request, "Amount"))) {
                    Amount = getSanitizedParam(request, "Amount");
                }
                if (isNotNullString(getParamString(request, "Purpose"))) {
                    Purpose = getSanitizedParam(request, "Purpose");
                }
                if (isNotNullString(getParamString(request, "PaymentMode"))) {
                    PaymentMode = getSanitizedParam(request, "PaymentMode");
                }
                if (isNotNullString(getParamString(request, "BankPType"))) {
                    BankPType = getSanitizedParam(request, "BankPType");
                }
                if (isNotNullString(getParamString(request, "BankAccID"))) {
                    BankAccID = getSanitizedParam(request, "BankAccID");
                }
                if (isNotNullString(getParamString(request, "BankBranch"))) {
                    BankBranch = getSanitizedParam(request, "BankBranch");
                }
                if (isNotNullString(getParamString(request, "RefNo"))) {
                    RefNo = getSanitizedParam(request, "RefNo");
                }

                if (isNotNullString(getParamString(request, "OF_ID"))) {
                    OF_ID = getSanitizedParam(request, "OF_ID");
                }

                // A walk-in name takes priority over any CustomerID given. CustomerID is forced to
                // "0" and the anonymous flag is set, so the query looks for receipts without a
                // registered customer that match that name.
                if (isNotBlank(getParamString(request, "AnonymousName"))) {
                    AnonymousName = getSanitizedParam(request, "AnonymousName");
                    CustomerID = "0";
                    boolAnonymous = true;
                }
                // The map holds only the filters that were actually set, keyed by the names the
                // query builder expects. Keys are unique, so a later put with the same key
                // replaces an earlier value.
                final Map<String, String> mapValues = new HashMap<>();
                if (isNotBlank(ID)) {
                    mapValues.put("ID", ID);
                }
                if (isNotBlank(CustomerID)) {
                    mapValues.put("CustomerID", CustomerID);
                }
                if (isNotBlank(SubCategoryID)) {
                    mapValues.put("SubCategoryID", SubCategoryID);
                }
                if (isNotBlank(CategoryID)) {
                    mapValues.put("CategoryID", CategoryID);
                }
                if (isNotBlank(AnonymousName)) {
                    mapValues.put("AnonymousName", AnonymousName);
                }
                // locIdList is the location filter built by the base class and is passed under the
                // LocationID key as one string.
                if (isNotBlank(locIdList)) {
                    mapValues.put("LocationID", locIdList);
                }

                if (isNotBlank(Amount)) {
                    mapValues.put("Amount", Amount);
                }
                if (isNotBlank(PaymentMode)) {
                    mapValues.put("PaymentMode", PaymentMode);
                }
                if (isNotBlank(UserID)) {
                    mapValues.put("UserID", UserID);
                }
                if (isNotBlank(Purpose)) {
                    mapValues.put("Purpose", Purpose);
                }

                if (isNotBlank(Currency)) {
                    mapValues.put("Currency", Currency + "");
                }
                if (isNotBlank(BankPType)) {
                    mapValues.put("BankPType", BankPType);
                }
                if (isNotBlank(BankAccID)) {
                    mapValues.put("BankAccID", BankAccID);
                }
                if (isNotBlank(BankBranch)) {
                    mapValues.put("BankBranch", BankBranch);
                }
                if (isNotBlank(RefNo)) {
                    mapValues.put("RefNo", RefNo);
                }
                if (isNotBlank(OF_ID)) {
                    mapValues.put("OF_ID", OF_ID);
                }

                if (isNotBlank(startDate)) {
                    mapValues.put("startDate", startDate);
                }
                if (isNotBlank(stopDate)) {
                    mapValues.put("stopDate", stopDate);
                }

                // DateObject is always non-blank at this point, because it defaults to "DateTime",
                // so this key is always present.
                if (isNotBlank(DateObject)) {
                    mapValues.put("DateObject", DateObject);
                }
                // without this access users only see their own receipts
                if (!userContext.hasAccessId(244)) {
                    // This put runs after the requested UserID was stored and replaces it. For
                    // example, a user with id 7 who searches with UserID=3 still gets UserID "7"
                    // in the map.
                    mapValues.put("UserID", userContext.getUserId() + "");
                }
                // orderby is fixed at "1" for every mode; the caller cannot change it.
                mapValues.put("orderby", "1");
                // pageInfo provides both the SELECT prefix and the limit clause. The full query
                // without the limit is not kept; instead the limited text mysqlqx is what the
                // pagination builders receive below.
                final QueryParts pageInfo = this.createPageInfo(request, userContext);
                // The ReceiptRevertionLimit setting, the anonymous flag and the del flag go to the
                // query builder together with the filter map.
                final String sqlx = "SELECT " + pageInfo.getSelectPrefix() + SqlQueries.receiptsFilteredQuery(userContext.getSettingTextOrZero("ReceiptRevertionLimit"), boolAnonymous, del, mapValues);
                final String mysqlqx = sqlx + " " + pageInfo.limitClause;
                final QueryResult result = db.executeQuery(mysqlqx);

                // mycount counts the rows written. It numbers each XML and JSON record (SN),
                // controls where JSON commas go, and is reported as the total record count.
                int mycount = 0;
                int myclick = 0;
                // Access 149 enables edit mode, which in turn enables the revert links. Access 229
                // enables the customer-edit link on each row.
                boolean boolEdit = userContext.hasAccessId(149);
                boolean boolCustomerEdit = userContext.hasAccessId(229);
                boolean boolRevert = false;
                // When userContext.initialized is set, all three link permissions are switched off
                // no matter what the access checks said. The same flag also hides the print,
                // customer and some bank-account links in the HTML rows.
                if (userContext.initialized) {
                    boolEdit = false;
                    boolCustomerEdit = false;
                    boolRevert = false;
                }
                if (boolEdit) {
                    boolRevert = true;
                }
                // The deleted view never offers revert, even to users who could otherwise edit.
                if (del) {
                    boolRevert = false;
                }
                if (rpMode == 1) {

                    // Writes the opening of the HTML table and its header. The st and aggregate
                    // CSS classes mark each column for the client-side table sorter. The
                    // office-location column appears only when multi-office is on, which must
                    // match the cell added in each row.
                    this.appendString(
                            builder,
                            "<div  class=\"scrolldiv table-responsive\"><table class=\"advtablesorter table table-condensed table-striped table-hover\" >" + "<thead><tr>"
                                    + "<th class=\"notaggregateable\" st=\"1\">ID</th><th class=\"aggdate\" st=\"4\">"
                                    + this.translateLabel(userContext, "Date/Time") + "</th>"
                                    + "<th st=\"0\">"
                                    + this.translateLabel(userContext, userContext.getCustomerLabel()) + "</th>" + "<th class=\"aggregateable\" st=\"2\">"
                                    + this.translateLabel(userContext, "Amount") + "</th>" + "<th st=\"0\">" + this.translateLabel(userContext, "Purpose")
                                    + "</th>  " + "<th st=\"0\">"
                                    + this.translateLabel(userContext, "Payment Mode") + "</th>" + "<th st=\"1\" >"
                                    + this.translateLabel(userContext, "Bank Account") + "</th>" + "<th st=\"5\">"
                                    + this.translateLabel(userContext, userContext.getUserLabel()) + "</th>  "
                                    + (userContext.getMultiOfficeLocation() == 1 ? "<th st=\"0\" >" + this.translateLabel(userContext, userContext.getOfficeLocationLabel()) + "</th>" : "")
                                    + "<th st=\"0\">" + this.translateLabel(userContext, "Category")
                                    + "</th>  " + "<th class=\"aggdate\" st=\"4\" >"
                                    + this.translateLabel(userContext, "Date/Time Written") + "</th> " + "</tr>" + "</thead>" + "<tbody>"
                                    + "");
                }
                if (rpMode == 2) {
                    // Opens the XML document with the pagination block and the page-level flags:
                    // revert permission as 1 or 0, the multi-office setting, and del as "1" or
                    // empty. The root element is closed only after the totals are written.
                    this.appendString(builder, "<data>" + this.buildPaginationXml(userContext, db, pageInfo, mysqlqx) + "<CanRevertTransactions>" + (boolRevert ? "1" : "0") + "</CanRevertTransactions>" + "<MO>" + userContext.getMultiOfficeLocation() + "</MO>" + "<del>" + (del ? "1" : "") + "</del>");
                }
                if (rpMode == 3) {
                    // Opens the JSON object with status and the pagination fields and starts the
                    // records array. The closing bracket and brace are added after the loop.
                    this.appendString(builder, "{\"status\":\"1\"," + this.buildPaginationJson(userContext, db, pageInfo, mysqlqx) + ",\"records\":[");
                }
                // Totals are kept per currency index, with one CurrencyTotals object created the
                // first time a currency appears.
                Map<Integer, CurrencyTotals> mapTotals = new HashMap<>();
                while (result.next()) {
                    if (myclick == 1) {
                        myclick = 0;
                    } else {
                        myclick = 1;
                    }
                    mycount++;

                    // A row can be reverted when revert is allowed for the page, the receipt's
                    // location matches the user's location (or the user id is 1), and the row is
                    // marked Editable = 1.
                    boolean canRevert = boolRevert && (result.getInt("LocationID") == userContext.getLocationId() || userContext.getUserId() == 1) && result.getInt("Editable") == 1;
                    // Editing needs the customer-edit right, an editable row, a location matching
                    // the user's, and a CustomerID above 0. Walk-in receipts, which have customer
                    // 0, never get an edit link, and user id 1 gets no location exception here.
                    boolean canEdit = boolCustomerEdit && result.getInt("Editable") == 1 && result.getInt("LocationID") == userContext.getLocationId() && result.getInt("CustomerID") > 0;
                    if (del) {
                        canEdit = false;
                        canRevert = false;
                    }
                    int currencyIndex = 0;
                    float usdToGc = 1;

                    // In the conversion case the currency index stays 0 and the amount is
                    // multiplied by the row's rate. For example, rows of 10 at rate 1 and 5 at
                    // rate 0.5 give one total of 12.5. In the default case the factor stays 1, so
                    // the same rows in two currencies give two totals, 10 and 5.
                    switch (toGC) {
                        case 1: {
                            usdToGc = result.getFloat("ToGCRate");
                        }
                        break;
                        default: {
                            currencyIndex = result.getInt("Currency");
                        }
                        break;
                    }
                    CurrencyTotals thisCurrencyTotals = mapTotals.get(currencyIndex);
                    if (thisCurrencyTotals == null) {
                        thisCurrencyTotals = new CurrencyTotals(currencyIndex);
                        mapTotals.put(currencyIndex, thisCurrencyTotals);
                    }
                    // Each amount goes into slot 1 of its currency's totals, and the same slot is
                    // read back with getTotal(1) when the totals are written.
                    thisCurrencyTotals.add(1, result.getDouble("Amount") * usdToGc);

                    String bankPType = "";
                    // The bank payment type becomes a suffix shown after "BANK". Codes 1 to 4 map
                    // to POS, Transfer, Deposit and Cheque; any other code gives no suffix.
                    switch (result.getInt("BankPType")) {
                        case 1:
                            bankPType = "-POS";
                            break;
                        case 2:
                            bankPType = "-Transfer";
                            break;
                        case 3:
                            bankPType = "-Deposit";
                            break;
                        case 4:
                            bankPType = "-Cheque";
                            break;
                    }

                    if (rpMode == 1) {
                        // Builds one HTML row. The ID cell holds the print link (unless
                        // initialized) plus the edit and cancel links the row is allowed. The
                        // customer is a link only when not initialized and the CustomerID is
                        // non-zero; otherwise it is shown as plain "id : name". The bank account
                        // cell is empty only when initialized and BankAccID is at most 0. Category
                        // is shown alone when it equals SubCategory ignoring case, and as
                        // "Category - SubCategory" otherwise.
                        this.appendString(
                                builder,
                                "<tr><td>" + result.getString("ID")
                                        + (userContext.initialized ? "" : "<a  onclick=\"loadPrintPop('Sales_ReceiptPrinter.jsp?_durl=1&ID=" + result.getString("ID")
                                        + "&del=" + (del ? "1" : "")
                                        + "','Print Receipt:" + result.getString("ID") + "')\" title=\""
                                        + this.translateLabel(userContext, "Print Payment Receipt") + " with ID:"
                                        + result.getString("ID") + "\">"
                                        + "<i class=\"taskicon fa fa-print\"  />"
                                        + "                         </a>")
                                        + (canEdit ? "<a href=\"Sales_ReceiptEdit.jsp?t=1&ID=" + result.getString("ID") + "\" title=\"" + this.translateLabel(userContext, "Edit ") + " Receipt ID:" + result.getString("ID") + "\"><i class=\"taskicon fa fa-pencil\"/></a>" : "")
                                        + (canRevert ? "                   <a href=\"Cust_TransRevert4.jsp?t=" + "1" + "&ID=" + result.getString("ID") + "\" title=\"" + this.translateLabel(userContext, "Cancel this Receipt") + "\">"
                                                + "                   <i class=\"taskicon red fa fa-times \"  />"
                                                + "                   </a>" : "")
                                        + "</td>" + "\t\t<td>"
                                        + this.formatDateAmPm(userContext.timeZoneOffset, result.getString("DateTime") + " " + result.getString("DateTime_")) + "</td>"
                                        + "<td>"
                                        + (!userContext.initialized && result.getInt("CustomerID") != 0
                                        ? "                     <a href=\"Cust_Details.jsp?_durl=1&ID=" + result.getString("CustomerID")
                                        + "\" title=\"" + "Details of " + userContext.getCustomerLabel() + " with ID:" + result.getString("CustomerID") + "\">" + this.sanitizeSimpleHtml(result.getString("CustomerNameMerged")) + "</a>"
                                        : result.getString("CustomerID") + " : " + this.sanitizeSimpleHtml(result.getString("CustomerNameMerged")))
                                        + "</td>\t\n"
                                        + "\t\t<td>" + this.formatDoubleWithPrefix(result.getDouble("Amount") * usdToGc, userContext.getCurrencyEntityById(currencyIndex)) + "</td>" + "<td>" + this.sanitizeSimpleHtml(result.getString("Purpose")) + "</td>" + "<td>" + (result.getInt("PaymentMode") == 1 ? "BANK" + bankPType : "CASH") + "</td>" + "<td>"
                                        + (
                                        userContext.initialized && result.getInt("BankAccID") <= 0 ? ""
                                                : "<a href=\"Fin_BankAccDetails.jsp?_durl=1&ID=" + result.getString("BankAccID") + "\" title=\"Branch:" + this.escapeHtmlEntities(result.getString("BankBranch")) + ", RefNo:" + this.escapeHtmlEntities(result.getString("RefNo")) + "\">"
                                                + ""
                                                + result.getString("BankAccID") + ""
                                                + "</a>"
                                ) + "</td>"
                                        + "<td>" + result.getString("UserID") + " : " + userContext.getStaffNameByIndex(result.getInt("UserID")) + "</td>"
                                        + (userContext.getMultiOfficeLocation() == 1 ? "<td>" + result.getString("LocationID") + " : " + result.getString("OfficeLocation") + "</td>" : "") + "<td>" + (result.getString("Category").equalsIgnoreCase(result.getString("SubCategory")) ? result.getString("Category") : result.getString("Category") + " - " + result.getString("SubCategory"))
                                        + "</td>"
                                        + "<td>"
                                        + this.formatDateAmPm(userContext.timeZoneOffset, result.getString("DateTimeWritten") + " " + result.getString("DateTimeWritten_")) + "</td>" + ""
                                        + "</tr>"
                                        + "");

                    }

                    if (rpMode == 2) {
                        // One self-closing Result element per row. The attributes hold the same
                        // converted amount to two decimals, the revert flag as 1 or 0, and
                        // BankAccID left blank when it is 0 or negative. Branch and reference are
                        // passed through escapeHtmlEntities.
                        this.appendString(
                                builder,
                                "<Result"
                                        + " SN=\"" + mycount + "\" "
                                        + "ID=\"" + result.getString("ID") + "\" "
                                        + "DateTime=\"" + this.formatDateAmPm(userContext.timeZoneOffset, result.getString("DateTime") + " " + result.getString("DateTime_")) + "\" "
                                        + "DateTimeWritten=\"" + this.formatDateAmPm(userContext.timeZoneOffset, result.getString("DateTimeWritten") + " " + result.getString("DateTimeWritten_")) + "\" "
                                        + "CustomerID=\"" + result.getString("CustomerID") + "\" "
                                        + "CustomerName=\"" + this.sanitizeSimpleHtml(result.getString("CustomerNameMerged")) + "\" "
                                        + "CanRevert=\"" + (canRevert ? "1" : "0") + "\" "
                                        + "Currency=\"" + userContext.getCurrencyEntityById(currencyIndex) + "\" "

                                        + "Amount=\"" + this.formatNumber(result.getDouble("Amount") * usdToGc, 2) + "\" "

                                        + "Purpose=\"" + this.sanitizeSimpleHtml(result.getString("Purpose")) + "\" "
                                        + "PaymentMode=\"" + result.getString("PaymentMode") + "\" "
                                        + "BankPType=\"" + bankPType + "\" "
                                        + "BankAccID=\"" + (result.getInt("BankAccID") > 0 ? result.getInt("BankAccID") : "") + "\" "
                                        + "BankBranch=\"" + this.escapeHtmlEntities(result.getString("BankBranch")) + "\" "
                                        + "RefNo=\"" + this.escapeHtmlEntities(result.getString("RefNo")) + "\" "
                                        + "UserID=\"" + result.getString("UserID") + " : " + userContext.getStaffNameByIndex(result.getInt("UserID")) + "\" "

                                        + "LocationID=\"" + result.getString("LocationID") + " : " + result.getString("OfficeLocation") + "\" "
                                        + "Category=\"" + result.getString("Category") + "\" "
                                        + "SubCategory=\"" + result.getString("SubCategory") + "\" "
                                        + "/>\t"
                        );

                    }
                    if (rpMode == 3) {
                        // The first record is written without a leading comma and every later one
                        // with one, so the records array stays valid JSON whether it has zero, one
                        // or many records. Every value is written as a string.
                        this.appendString(
                                builder,
                                (mycount == 1 ? "" : ",")
                                        + "{"
                                        + "\"SN\":\"" + mycount + "\" "
                                        + ",\"ID\":\"" + result.getString("ID") + "\" "
                                        + ",\"DateTime\":\"" + this.formatDateAmPm(userContext.timeZoneOffset, result.getString("DateTime") + " " + result.getString("DateTime_")) + "\" "
                                        + ",\"DateTimeWritten\":\"" + this.formatDateAmPm(userContext.timeZoneOffset, result.getString("DateTimeWritten") + " " + result.getString("DateTimeWritten_")) + "\" "
                                        + ",\"CustomerID\":\"" + result.getString("CustomerID") + "\" "
                                        + ",\"CustomerName\":\"" + this.sanitizeSimpleHtml(result.getString("CustomerNameMerged")) + "\" "

                                        + ",\"Currency\":\"" + userContext.getCurrencyEntityById(currencyIndex) + "\" "

                                        + ",\"Amount\":\"" + this.formatNumber(result.getDouble("Amount") * usdToGc, 2) + "\" "

                                        + ",\"Purpose\":\"" + this.sanitizeSimpleHtml(result.getString("Purpose")) + "\" "
                                        + ",\"PaymentMode\":\"" + result.getString("PaymentMode") + "\" "
                                        + ",\"BankPType\":\"" + bankPType + "\" "
                                        + ",\"BankAccID\":\"" + (result.getInt("BankAccID") > 0 ? result.getInt("BankAccID") : "") + "\" "
                                        + ",\"BankBranch\":\"" + result.getString("BankBranch") + "\" "
                                        + ",\"RefNo\":\"" + result.getString("RefNo") + "\" "
                                        + ",\"UserID\":\"" + result.getString("UserID") + " : " + userContext.getStaffNameByIndex(result.getInt("UserID")) + "\" "

                                        + ",\"LocationID\":\"" + result.getString("LocationID") + " : " + result.getString("OfficeLocation") + "\" "
                                        + ",\"Category\":\"" + result.getString("Category") + "\" "
                                        + ",\"SubCategory\":\"" + result.getString("SubCategory") + "\" "
                                        + "}"
                        );

                    }

                }

                // The result is closed before the footers and totals are written; nothing below
                // reads from it again.
                result.close();
                // The HTML footer closes the table, then adds the page navigation and a "Total
                // Records" line built from mycount.
                if (rpMode == 1) {
                    this.appendString(builder, "</tbody></table></div>");
                    this.appendString(builder, this.buildPaginationNav(userContext, db, pageInfo, mysqlqx));
                    this.appendString(
                            builder,
                            this.buildTotalsHtml(userContext, pageInfo, this.translateLabel(userContext, "Total") + " " + this.translateLabel(userContext, "Records"), this.formatDouble((double) mycount))
                    );
                }
                // The XML record-count Totals element has an empty Currency attribute; the
                // per-currency Totals elements that follow carry one.
                if (rpMode == 2) {
                    this.appendString(
                            builder,
                            "<Totals" + " Currency=\"\" Name=\"Total Records\" Value=\"" + this.formatDouble((double) mycount) + "\"/>"
                    );
                }
                // Closes the records array and adds recordcount as a sibling key. The per-currency
                // total keys below have to come after this and before the final brace.
                if (rpMode == 3) {
                    this.appendString(
                            builder,
                            "],\"recordcount\":\"" + mycount + "\" "
                    );
                }

                // Writes one total per currency. Because the map is a HashMap, the order of
                // several currency totals is not fixed. In JSON each total gets its own key,
                // Total_ plus the currency id, so two currencies give two distinct keys.
                mapTotals.forEach((k, v) -> {

                    if (rpMode == 1) {
                        this.appendString(builder, this.buildTotalsHtml(userContext, this.translateLabel(userContext, "Total"), this.formatDoubleWithPrefix(v.getTotal(1), userContext.getCurrencyEntityById(v.getCurrencyId()))));
                    }

                    if (rpMode == 2) {
                        this.appendString(builder, "<Totals "
                                + "   Name=\"Total\"  "
                                + "Currency=\"" + userContext.getCurrencyEntityById(v.getCurrencyId()) + " \""
                                + " Value=\"" + this.formatNumber(v.getTotal(1), 2) + "\"/> \n");
                    }
                    if (rpMode == 3) {
                        this.appendString(
                                builder,
                                ",\"Total_" + v.getCurrencyId() + "\":\"" + (this.formatDoubleWithPrefix(v.getTotal(1), userContext.getCurrencyEntityById(v.getCurrencyId()))) + "\" "
                        );
                    }
                    // Each accumulator is reset after its total is written, and the map is then
                    // emptied.
                    v.reset();
                    v = null;
                });
                mapTotals.clear();
                mapTotals = null;
                // The XML root is closed only after all the totals are written, so the totals sit
                // inside the data element.
                if (rpMode == 2) {
                    this.appendString(builder, "</data>");
                }
                if (rpMode == 3) {
                    this.appendString(builder, "}");
                }
                break;
            }
            // rpMode 4 and 5 add nothing to the body; only the renderResponse call below runs for
            // them.
            case 4:
            case 5: {
                break;
            }
            default: {
                // The search form's hidden autosubmit value is "1" only when the incoming request
                // already carried a non-blank autosubmit parameter.
                this.writeSearchBox(
                        builder,
                        userContext,
                        ScriptName,
                        new String[]{"autosubmit", ((isNotBlank(this.getParamString(request, "autosubmit"))) ? "1" : "")}
                );
                // Carries the deleted-view flag into the form so that searches submitted from it
                // stay in the deleted view and keep the extra access check.
                this.appendString(builder,
                        "" + (del ? "<input type=\"hidden\" name=\"del\" value=\"1\" />" : "")
                );

                this.renderBlankDateRange(builder, userContext);
                // The three radio values match what the data branch reads: DateTime (the default,
                // checked here), DateTimeWritten, and -1, which clears the date range.
                this.writeFormGroupField(
                        builder,
                        userContext,
                        this.translateLabel(userContext, "Date") + " " + this.translateLabel(userContext, "parameter") + " " + this.translateLabel(userContext, "to") + " " + this.translateLabel(userContext, "use"),
                        "<input rbig=\"1\" type=\"radio\" name=\"DateObject\" value=\"DateTime\"  checked    />" + this.translateLabel(userContext, "Value") + " " + this.translateLabel(userContext, "Date") + "  &nbsp;&nbsp;&nbsp;&nbsp;<input rbig=\"1\" type=\"radio\" name=\"DateObject\" value=\"DateTimeWritten\"  />" + this.translateLabel(userContext, "Date") + " " + this.translateLabel(userContext, "Written") + " \n"
                                + " &nbsp;&nbsp;&nbsp;&nbsp;<input rbig=\"1\" type=\"radio\" name=\"DateObject\" value=\"-1\"  /> " + this.translateLabel(userContext, "None") + "/" + this.translateLabel(userContext, "Ignore") + " " + this.translateLabel(userContext, "Date") + " \n"
                );

                // The currency, ID, customer, walk-in name, purpose, amount and user fields are
                // prefilled from the current request where the raw parameter passes
                // isNotNullString. This lets a reloaded form show the last search.
                renderOptionalCurrencySelect(builder, userContext,
                        isNotNullString(getParamString(request, "Currency")) ? this.getSanitizedParam(request, "Currency") : ""
                );

                this.renderLocationSelect(builder, userContext);

                renderTextInput(builder, userContext,
                        "ID",
                        isNotNullString(getParamString(request, "ID")) ? this.getSanitizedParam(request, "ID") : "",
                        this.translateLabel(userContext, "Receipt") + "-ID");

                this.renderPopupPicker(
                        builder,
                        userContext,
                        "customerpicker",
                        "CustomerID",
                        isNotNullString(getParamString(request, "CustomerID")) ? this.getSanitizedParam(request, "CustomerID") : "",
                        this.translateLabel(userContext, userContext.getCustomerLabel()) + "-ID",
                        new String[0]
                );
                this.renderTextInput(
                        builder,
                        userContext,
                        "AnonymousName",
                        isNotNullString(getParamString(request, "AnonymousName")) ? this.getSanitizedParam(request, "AnonymousName") : "",
                        this.translateLabel(userContext, "Walk-In") + " " + this.translateLabel(userContext, userContext.getContactNameLabel())
                );
                this.renderTextInput(
                        builder,
                        userContext,
                        "Purpose",
                        isNotNullString(getParamString(request, "Purpose")) ? this.getSanitizedParam(request, "Purpose") : "",
                        this.translateLabel(userContext, "Purpose")
                );
                this.renderTextInput(
                        builder,
                        userContext,
                        "Amount",
                        isNotNullString(getParamString(request, "Amount")) ? this.getSanitizedParam(request, "Amount") : "",
                        this.translateLabel(userContext, "Amount")
                );

                this.writeFundPicker(builder, userContext, db, ScriptName);

                // The payment mode options match the codes used in the row output: an empty value
                // means no filter, 0 is shown as CASH and 1 as BANK. An option is marked selected
                // only when the request value matches it ignoring case.
                this.writeFormGroupField(builder, userContext,
                        this.translateLabel(userContext, "Payment Mode"),

                        "<select class=\"form-control\" name=\"PaymentMode\">"
                                + "<option value=\"\">" + this.translateLabel(userContext, "Any") + "</option>"
                                + "<option value=\"0\" " + ((isNotNullString(getParamString(request, "PaymentMode")) && equalsIgnoreCaseNullable(getSanitizedParam(request, "PaymentMode"), "0")) ? " selected=\" selected\"" : "") + " >" + this.translateLabel(userContext, "CASH") + "</option>"
                                + "<option value=\"1\" " + ((isNotNullString(getParamString(request, "PaymentMode")) && equalsIgnoreCaseNullable(getSanitizedParam(request, "PaymentMode"), "1")) ? " selected=\" selected\"" : "") + "  >" + this.translateLabel(userContext, "BANK") + "</option>"
                                + "</select>"

                                + "</label>"
                );
                // Unlike the other pickers, the bank account picker is not prefilled. Its element
                // id is the script name plus "BankAccID".
                this.renderPopupPickerWithoutValue(
                        builder,
                        userContext,
                        "bankaccountpicker",
                        "BankAccID",
                        this.translateLabel(userContext, "Bank Account"),
                        new String[]{"id", ScriptName + "BankAccID"}
                );

                this.renderPopupPicker(
                        builder,
                        userContext,
                        "userpicker",
                        "UserID",
                        isNotNullString(getParamString(request, "UserID")) ? this.getSanitizedParam(request, "UserID") : "",
                        this.translateLabel(userContext, userContext.getUserLabel()) + "-ID",
                        new String[0]
                );

                // The Offline ID field always starts empty, even when the request carried an OF_ID
                // value.
                renderTextInput(
                        builder,
                        userContext,
                        "OF_ID",
                        "",
                        this.translateLabel(userContext, "Offline ID")
                );
                this.writeFetchDataForm(builder, userContext, ScriptName);
            }
        }
        // The title adds "DELETED" when del is set. rpMode is passed so the response can be
        // wrapped for HTML, XML or JSON to match the body built above.
        this.renderResponse(request, response, db, userContext, this.translateLabel(userContext, "View") + " " + (del ? " " + this.translateLabel(userContext, "DELETED") + " " : "") + this.translateLabel(userContext, "Receipts"), builder, rpMode);
    }

    /**
     * Returns a short description of the servlet.
     *
     * @return a String containing servlet description
     */
    @Override
    public String getServletInfo() {
        return "Servlet/Page Sales_ReceiptView";
    }
}
