/*
 * Serves the journal listing page, and the request parameter rpMode picks what it produces. Any
 * value other than 1 to 5 builds a search form whose fields are pre-filled from the request. Modes
 * 1 to 3 gather the non-blank filters into a conditions map and run one paged journal query. While
 * reading the rows they keep per-currency amount totals. Mode 1 writes an HTML table and mode 2
 * writes an XML document; mode 3 runs the query and totals but appends nothing. Every mode
 * finishes by handing the shared message buffer and the mode to renderResponse.
 */
import java.util.HashMap;
import java.util.function.BiConsumer;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet(name = "Sales_JournalView", urlPatterns = {"/Sales_JournalView", "/Sales_JournalView.jsp"})
public class SalesJournalView extends BankedCashServlet {

    @Override
    public void processRequest(HttpServletRequest request, HttpServletResponse response, MySqlDatabase db, UserContext user) {
        renderPage(request, response, user, db);
        // Each request must pass the module access check for id "19". Deleted mode additionally
        // requires id "227".
        hasModuleAccess( request, user, db,"19", true);
        // Any non-blank del parameter turns on deleted mode. That mode is passed to the query
        // builder, turns off reverting, adds a "1" to print links and the XML del element, and
        // adds a hidden del field to the search form.
        final boolean ViewDeletedMode = isNotBlank(getParam(request, "del"));
        if (ViewDeletedMode) {
      hasModuleAccess( request, user, db,"227", true);
        }

        final String script = getScriptName(request);
        final StringBuilder response_message = new StringBuilder();
        // Values 1, 2 and 3 share the query block below, 4 and 5 append nothing, and every other
        // value renders the search form.
        final int outputFormat = getIntParam(request, "rpMode");
        switch (outputFormat) {
            case 1:
            case 2:
            case 3:
                final String startd = getStartDateFilter(request, user);
                final String stopd = getStopDateFilter(request, user);
                final String searchloc_ = buildLocationFilter(request, user, db);
                final int currencyformat = getCurrencyOption(request);
                final String aggregatecurrencyfieldname = getCurrencyColumnSql(currencyformat);
                String amount = "";
                String id = "";
                String custid = "";
                String curr = "";
                String remarks = "";
                String type = "";
                String issuedby = "";
                // A filter is read only when its raw parameter is a non-null string. Otherwise it
                // stays "" and the isNotBlank checks below keep it out of the conditions.
                if (isNotNullString(getParamString(request, "ID"))) {
                    id = getSanitizedParam(request, "ID");
                }
                if (isNotNullString(getParamString(request, "CustomerID"))) {
                    custid = getSanitizedParam(request, "CustomerID");
                }
                if (isNotNullString(getParamString(request, "Currency"))) {
                    curr = getSanitizedParam(request, "Currency");
                }
                if (isNotNullString(getParamString(request, "Amount"))) {
                    amount = getSanitizedParam(request, "Amount");
                }
                if (isNotNullString(getParamString(request, "Remarks"))) {
                    remarks = getSanitizedParam(request, "Remarks");
                }
                if (isNotNullString(getParamString(request, "Type"))) {
                    type = getSanitizedParam(request, "Type");
                }
                if (isNotNullString(getParamString(request, "Issuedby"))) {
                    issuedby = getSanitizedParam(request, "Issuedby");
                }
                // Only non-blank filters become conditions for SqlQueries.buildJournalSelect, so
                // an empty field applies no restriction. The location comes from
                // buildLocationFilter instead of a raw parameter.
                HashMap conditions = new HashMap<>();
                if (isNotBlank(id)) {
                    conditions.put("ID", id);
                }
                if (isNotBlank(custid)) {
                    conditions.put("CustomerID", custid);
                }
                if (isNotBlank(searchloc_)) {
                    conditions.put("LocationID", searchloc_);
                }
                if (isNotBlank(amount)) {
                    conditions.put("Amount", amount);
                }
                if (isNotBlank(issuedby)) {
                    conditions.put("Issuedby", issuedby);
                }
                if (isNotBlank(type)) {
                    conditions.put("Type", type);
                }
                if (isNotBlank(remarks)) {
                    conditions.put("Remarks", remarks);
                }
                if (isNotBlank(curr)) {
                    conditions.put("Currency", curr + "");
                }
                if (isNotBlank(startd)) {
                    conditions.put("startDate", startd);
                }
                if (isNotBlank(stopd)) {
                    conditions.put("stopDate", stopd);
                }
                // The orderby entry is added unconditionally, whatever filters were supplied.
                conditions.put("orderby", "1");

                final QueryParts queryParts = createPageInfo(request, user);
                // The page-specific select prefix goes straight after SELECT. The
                // JournalRevertionLimit setting and the deleted flag go to the shared journal
                // builder. The limit clause is appended last, and the pagination helpers later
                // receive this same query2.
                final String query = "SELECT " + queryParts.getSelectPrefix() + SqlQueries.buildJournalSelect(user.getSettingTextOrZero("JournalRevertionLimit"), ViewDeletedMode, conditions);
                final String query2 = query + " " + queryParts.limitClause;
                
                final QueryResult rst = db.runQuery(query2);
                int totalCount = 0;
                int shade = 0;
                // Page-level revert permission needs access id 149 and is forced off in deleted
                // mode. Each row below narrows it further.
                final boolean hasaccesstorevert = user.hasAccessId(149);
                int canrevert = 0;
                if (hasaccesstorevert) {
                    canrevert = 1;
                }
                if (ViewDeletedMode) {
                    canrevert = 0;
                }
                if (outputFormat == 1) {
                    // The office-location header cell appears only when getMultiOfficeLocation()
                    // is 1, which matches the optional last cell written for each row.
                    this.appendString(response_message, "<div  class=\"scrolldiv table-responsive\"><table class=\"advtablesorter table table-condensed table-striped table-hover\" ><thead><tr><th class=\"notaggregateable\" st=\"1\">ID</th><th class=\"aggdate\" st=\"4\">"+ translateLabel(user,"Date/Time") +"</th>"
                            + "<th st=\"0\">"+translateLabel(user,""+user.getCustomerLabel()+"")+"</th>"
                            + "<th class=\"aggdate\" st=\"4\">"+translateLabel(user,"Date")+"</th>"
                            + "<th st=\"0\">"+translateLabel(user,"Type")+"</th>"
                            + "<th class=\"aggregateable\" st=\"2\">"+translateLabel(user,"Amount")+"</th>"
                            + "<th st=\"0\">"+translateLabel(user,"Remarks")+"</th>"
                            + "<th st=\"5\">"+translateLabel(user,"Issued by")+"</th>" + ((user.getMultiOfficeLocation() == 1) ? "<th  st=\"1\">" + user.getOfficeLocationLabel() + "</th>" : "") + "</tr>" + "</thead>" + "<tbody>");

                }
                if (outputFormat == 2) {
                    // Opens the XML root with pagination data, the page-level revert flag, the
                    // multi-office flag and the del marker. The root is closed after the totals.
                    this.appendString(response_message, "<data>" + buildPaginationXml(user, db, queryParts, query2) + "<CanRevertTransactions>" + canrevert + "</CanRevertTransactions><MO>" + user.getMultiOfficeLocation() + "</MO><del>" + ((ViewDeletedMode) ? "1" : "") + "</del>");
                }
                HashMap sumMap = new HashMap();
                int tmpCurr = 0;
                while (rst.next()) {
                    if (shade == 1) {
                        shade = 0;
                    } else {
                        shade = 1;
                    }
                    totalCount++;
                    int canRevert = 0;
                    // A row can be reverted only when the page flag is 1, the row's LocationID
                    // equals the user's location or the user id is 1, and the row's Editable
                    // column is 1.
                    if ((canrevert == 1) && (rst.getInt("LocationID") == user.getLocationId() || user.getUserId() == 1) && rst.getInt("Editable") == 1) {
                        canRevert = 1;
                    } else {
                        canRevert = 0;
                    }
                    if (ViewDeletedMode) {
                        canRevert = 0;
                    }
                    // Currency option 1 converts each amount by its ToGCRate and pools every row
                    // under key 0. Any other option keeps exch at 1 and groups by the row's
                    // Currency id. For example, rows of 10 and 5 in currency 2 give one total of
                    // 15 under key 2. With option 1, a row of 10 at rate 0.5 adds 5 to key 0.
                    tmpCurr = 0;
                    float exch = 1f;
                    switch (currencyformat) {
                        case 1:
                            exch = rst.getFloat("ToGCRate");
                            break;
                        default:
                            tmpCurr = rst.getInt("Currency");
                            break;
                    }
                    CurrencyTotals myCurr = (CurrencyTotals) sumMap.get(tmpCurr);
                    if (myCurr == null) {
                        myCurr = new CurrencyTotals(tmpCurr);
                        sumMap.put(tmpCurr, myCurr);
                    }
                    // Amounts go into slot 1 of the currency's totals, and the same slot is read
                    // back with getTotal(1) when totals are written.
                    myCurr.add(1, rst.getDouble("Amount") * exch);


                    if (outputFormat == 1) {

                        // The ID cell holds a print link and, when the row can be reverted, a
                        // cancel link. A customer ID of 0 shows as plain text rather than a
                        // details link. Type 0 shows DEBIT and any other value CREDIT. The amount
                        // shown is the converted one.
                        appendString(response_message, "<tr>"
                                + "<td>" + rst.getString("ID") + ""
                                + "              \t <a onclick=\"loadPrintPop('Sales_JournalPrinter.jsp?_durl=1&ID=" + rst.getString("ID") + "&del=" + ((ViewDeletedMode) ? "1" : "") + "','Print " + user.getFundNoteLabel() + " with ID:" + rst.getString("ID") + "')\" title=\"Print " + user.getFundNoteLabel() + " with ID:" + rst.getString("ID") + "\">"
                                + "<i class=\"taskicon fa fa-print\"  /></a>"
                                + ((canRevert == 1) ? "<a href=\"Cust_TransRevert6.jsp?t=1&ID=" + rst.getString("ID") + "\" title=\"Cancel this " + user.getFundNoteLabel() + "\">"
                                        + "                     <i class=\"taskicon red fa fa-times \"  />" + "</a>" : "") + "</td>" + "\t    <td>" + formatDateAmPm(user.timeZoneOffset, rst.getString("DateTime") + " " + rst.getString("DateTime_")) + "</td>"
                                + "<td>" + ((rst.getInt("CustomerID") == 0) ? rst.getString("CustomerID") + " : " + rst.getString("CustomerNameMerged") : "                     <a href=\"Cust_Details.jsp?_durl=1&ID=" + rst.getString("CustomerID") + "\" title=\"Details of " + user.getCustomerLabel() + " with ID:" + rst.getString("CustomerID") + "\">" + rst.getString("CustomerNameMerged") + "</a>") + "</td>\t\n"
                                + "<td>" + formatDateWithFallback(user.timeZoneOffset, rst.getString("Date"),rst.getString("DateTime_")) + "</td>"
                                + "<td>" + ((rst.getInt("Type") == 0) ? "DEBIT" : "CREDIT") + "</td>"
                                + "\t\t<td>" + formatDoubleWithPrefix(rst.getDouble("Amount") * exch, user.getCurrencyEntityById(tmpCurr)) + "</td>"
                                + "<td>" + rst.getString("Remarks") + "</td>"
                                + "<td>" + rst.getString("Issuedby") + " : " + user.getStaffNameByIndex(rst.getInt("Issuedby")) + "</td>" + ((user.getMultiOfficeLocation() == 1) ? "<td>" + rst.getString("LocationID") + " : " + rst.getString("OfficeLocation") + "</td>" : "") + "</tr>");

                    }
                    if (outputFormat == 2) {

                        // SN is the running row count within this page, starting at 1. Unlike the
                        // HTML row, LocationID is always written here whatever the multi-office
                        // flag, and Amount is formatted to 2 decimals.
                        this.appendString(response_message, "<Result SN=\"" + (totalCount) + "\" "
                                + "ID=\"" + rst.getString("ID") + "\" "
                                + "Date=\"" + rst.getString("Date") + "\" "
                                + "DateTime=\"" + formatDateAmPm(user.timeZoneOffset, rst.getString("DateTime") + " " + rst.getString("DateTime_")) + "\" "
                                + "CustomerID=\"" + rst.getString("CustomerID") + "\" "
                                + "CustomerName=\"" + rst.getString("CustomerNameMerged") + "\" "
                                + "Type=\"" + rst.getString("Type") + "\" "
                                + "CanRevert=\"" + canRevert + "\" "
                                + "Currency=\"" + user.getCurrencyEntityById(tmpCurr) + "\" "
                                + "Amount=\"" + formatNumber(rst.getDouble("Amount") * exch, 2) + "\" "
                                + "Remarks=\"" + rst.getString("Remarks") + "\" "
                                + "Issuedby=\"" + rst.getString("Issuedby") + " : " + user.getStaffNameByIndex(rst.getInt("Issuedby")) + "\" " + "LocationID=\"" + rst.getString("LocationID") + " : " + rst.getString("OfficeLocation") + "\" " + "/>\t");
                    }

                }
                // The result set is closed once every row has been read and before any footer is
                // written.
                rst.close();
                if (outputFormat == 1) {
                    this.appendString(response_message, "</tbody></table></div>");
                    // The HTML footer adds pagination built from the same query and the number of
                    // rows shown on this page.
                    this.appendString(response_message, buildPaginationNav(user, db, queryParts, query2));
                    this.appendString(response_message, buildTotalsHtml(user, queryParts, translateLabel(user, "Total") + " " + translateLabel(user, "Records"), formatDouble((double) totalCount)));

                }
                if (outputFormat == 2) {
                    this.appendString(response_message, "<Totals Currency=\"\" Name=\"Total Records\" Value=\"" + formatDouble((double) totalCount) + "\"/>");
                }
                // One totals line is written per currency key. HashMap iteration order is
                // unspecified, so the currencies may appear in any order.
                sumMap.forEach(
                        (BiConsumer<Integer, CurrencyTotals>) (t, u) -> {
                            if (outputFormat == 1) {
                                this.appendString(response_message, buildTotalsHtml(user, translateLabel(user, "Total"),
                                        formatDoubleWithPrefix(u.getTotal(1), user.getCurrencyEntityById(u.getCurrencyId()))));
                            }
                            if (outputFormat == 2) {
                                this.appendString(response_message, "<Totals    "
                                        + "Name=\"Sum (Amount)\" "
                                        + " Currency=\"" + user.getCurrencyEntityById(u.getCurrencyId()) + " \""
                                        + " Value=\"" + formatNumber(u.getTotal(1), 2) + "\"/> \n");
                            }
                            // Each currency's totals are reset after being written.
                            u.reset();
                            u = null;
                        });
                sumMap.clear();
                sumMap = null;
                if (outputFormat == 2) {
                    this.appendString(response_message, "</data>");
                }
                break;
            case 4:
            case 5:
                break;
            default:
                // The search form re-fills each field from the request, so a repeated search keeps
                // its previous values. The autosubmit flag is passed as "1" only when that
                // parameter is non-blank.
                this.writeSearchBox(response_message, user, script, "autosubmit", isNotBlank(getParamString(request, "autosubmit")) ? "1" : "");
                this.appendString(response_message, "" + ((ViewDeletedMode) ? "<input type=\"hidden\" name=\"del\" value=\"1\" />" : ""));
                renderDateRange(request, response_message, user);

                appendCurrencyOption(response_message, user, isNotNullString(getParamString(request, "Currency")) ? getSanitizedParam(request, "Currency") : "");

                renderLocationSelect(response_message, user);
                renderTextInput(response_message, user, "ID", isNotNullString(getParamString(request, "ID")) ? getSanitizedParam(request, "ID") : "", translateLabel(user, user.getFundNoteLabel()) + "-ID");
                renderPopupPicker(response_message, user, "userpicker", "Issuedby", isNotNullString(getParamString(request, "Issuedby")) ? getSanitizedParam(request, "Issuedby") : "", translateLabel(user, "Issuedby"));
                renderPopupPicker(response_message, user, "customerpicker", "CustomerID", isNotNullString(getParamString(request, "CustomerID")) ? getSanitizedParam(request, "CustomerID") : "", translateLabel(user, user.getCustomerLabel()) + "-ID");
                renderTextInput(response_message, user, "Remarks", isNotNullString(getParamString(request, "Remarks")) ? getSanitizedParam(request, "Remarks") : "", translateLabel(user, "Remarks"));
                renderTextInput(response_message, user, "Amount", isNotNullString(getParamString(request, "Amount")) ? getSanitizedParam(request, "Amount") : "", translateLabel(user, "Amount"));
                // The Type choices mirror the row rendering: empty for any type, 0 for DEBIT and 1
                // for CREDIT. The option matching the request's Type is marked selected.
                this.writeFormGroupField(response_message, user, translateLabel(user, "Type"), "<select class=\"form-control\" name=\"Type\"><option value=\"\">" + translateLabel(user, "Any") + "</option>"
                        + "<option value=\"0\" " + ((isNotNullString(getParamString(request, "Type")) && equalsIgnoreCaseNullable(getSanitizedParam(request, "Type"), "0")) ? " selected=\" selected\"" : "") + " >" + translateLabel(user, "DEBIT") + "</option>"
                        + "<option value=\"1\" " + ((isNotNullString(getParamString(request, "Type")) && equalsIgnoreCaseNullable(getSanitizedParam(request, "Type"), "1")) ? " selected=\" selected\"" : "") + "  >" + translateLabel(user, "CREDIT") + "</option>" + "</select>");

                this.writeFetchDataForm(response_message, user, script);
                break;
        }
        // The title gains a translated DELETED label in deleted mode. The output mode is passed so
        // the buffer is wrapped to suit the chosen format.
        renderResponse(request, response, db, user, translateLabel(user, "View") + " " + (((ViewDeletedMode) ? " " + translateLabel(user, "DELETED") + " " : "")) + "" + user.getFundNoteLabel() + "s",
                response_message, outputFormat);
    }

    @Override
    public String getServletInfo() {
        return "Servlet/Page Sales_JournalView";
    }
}
