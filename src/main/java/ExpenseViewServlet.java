/*
 * Serves a paged, filtered listing of expense records in a shape chosen by the rpMode parameter:
 * an HTML table for 1, an XML document for 2, no body for 4 and 5, and the search form for any
 * other value. For modes 1 to 3, request parameters are turned into a filter map, joined with
 * paging data from createPageInfo into one SQL string by SqlQueries.expensesQuery, and each result
 * row is written out while its amount is summed per currency in a CurrencyTotals object. Per-row
 * edit, revert and approve controls depend on the user's access ids, the row's Editable, Approved,
 * UserID and LocationID columns, and the expense auto-approve setting. All output goes into one
 * StringBuilder, which renderResponse receives at the end.
 */
import java.util.HashMap;
import java.util.Map;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Two URL patterns are mapped, so requests to the plain path and to the .jsp-style name both reach
 * this servlet.
 */
@WebServlet(name = "Fin_ExpenseView", urlPatterns = {"/Fin_ExpenseView", "/Fin_ExpenseView.jsp"})
public class ExpenseViewServlet extends BaseServlet {
    @Override
    public void processRequest(HttpServletRequest request, HttpServletResponse response, MySqlDatabase database,
                               UserContext user) {
        renderPage(request, response, user, database);
        hasModuleAccess(request, user, database, "11", true);
        // Kept once and reused by the search box, the currency option, the fund picker and the
        // hidden tokens of the batch form.
        final String scriptName = getScriptName(request);
        final StringBuilder builder = new StringBuilder();
        // Values 1 to 3 share the query branch, 4 and 5 render nothing, and every other value
        // falls to the default branch and renders the search form.
        final int rpMode = getIntParam(request, "rpMode");
        switch (rpMode) {
//Table
            case 1:
            // Mode 3 runs the same query, counting and totals as modes 1 and 2, but the row
            // writers below test only for 1 and 2, so its body gets only the closing data tag.
            case 2:
            case 3:
                String startDate = getStartDateFilter(request, user);
                String stopDate = getStopDateFilter(request, user);
                final String LocationIDFilter = buildLocationFilter(request, user, database);
                // A currency option of 1 converts each amount with the row's ToGCRate into the
                // user's currency; any other value shows each row in its own currency, as chosen
                // in the switch further down.
                final int CurrencyID = getCurrencyOption(request);
                getCurrencyColumnSql(CurrencyID);
                String categoryIDFilter = null;
                String subCategoryIDFilter = null;
                String fundFromFilter = null;
                String userIDFilter = null;
                String beneficiaryFilter = null;
                String purposeFilter = null;
                String ApprovedFilter = null;
                // Starting at DateTime means a DateObject entry always reaches the filter map,
                // even when the request has no DateObject parameter.
                String dateFilter = "DateTime";
                // Only three values can come out of this: DateTimeRegistered (matched
                // case-insensitively), -1, or DateTime for anything else, so an unknown value
                // never reaches the query.
                if (isNotBlank(getParamString(request, "DateObject"))) {
                    final String dateObject = getSanitizedParam(request, "DateObject");
                    if ("DateTimeRegistered".equalsIgnoreCase(dateObject))
                        dateFilter = "DateTimeRegistered";
                    else if ("-1".equals(dateObject))
                        dateFilter = "-1";
                    else
                        dateFilter = "DateTime";
                }
                // Blanking both dates keeps startDate and stopDate out of the filter map, while
                // DateObject is still sent as -1.
                if (dateFilter.equalsIgnoreCase("-1")) // no Date Filter
                {
                    startDate = "";
                    stopDate = "";
                }

                // Each optional filter is set to an empty string when its parameter is absent, so
                // the isNotBlank checks below decide inclusion the same way for all of them;
                // present values go through getSanitizedParam before they reach the map used to
                // build SQL.
                if (isNotNullString(getParamString(request, "Purpose")))
                    purposeFilter = getSanitizedParam(request, "Purpose");
                else purposeFilter = "";
                if (isNotNullString(getParamString(request, "UserID")))
                    userIDFilter = getSanitizedParam(request, "UserID");
                else userIDFilter = "";
                if (isNotNullString(getParamString(request, "CategoryID")))
                    categoryIDFilter = getSanitizedParam(request, "CategoryID");
                else categoryIDFilter = "";
                if (isNotNullString(getParamString(request, "SubCategoryID")))
                    subCategoryIDFilter = getSanitizedParam(request, "SubCategoryID");
                else subCategoryIDFilter = "";
                if (isNotNullString(getParamString(request, "FundFrom")))
                    fundFromFilter = getSanitizedParam(request, "FundFrom");
                else fundFromFilter = "";
                if (isNotNullString(getParamString(request, "Beneficiary")))
                    beneficiaryFilter = getSanitizedParam(request, "Beneficiary");
                else beneficiaryFilter = "";
                if (isNotNullString(getParamString(request, "Status")))
                    ApprovedFilter = getSanitizedParam(request, "Status");
                else ApprovedFilter = "";

                //----------------------------------------------------------------
                Map<String, String> filters = new HashMap<>();
                if (isNotBlank(categoryIDFilter))
                    filters.put("CategoryID", categoryIDFilter);
                if (isNotBlank(subCategoryIDFilter))
                    filters.put("SubCategoryID", subCategoryIDFilter);
                if (isNotBlank(LocationIDFilter))
                    filters.put("LocationID", LocationIDFilter);
                // The Status request parameter is stored under the key Approved, with the same 1,
                // 0 and -1 values that the status column shows.
                if (isNotBlank(ApprovedFilter))
                    filters.put("Approved", ApprovedFilter);
                if (isNotBlank(userIDFilter)) //NOTE User = Staff
                    filters.put("UserID", userIDFilter);
                if (isNotBlank(fundFromFilter))
                    filters.put("FundFrom", fundFromFilter);
                if (isNotBlank(beneficiaryFilter))
                    filters.put("Beneficiary", beneficiaryFilter);
                if (isNotBlank(purposeFilter))
                    filters.put("Purpose", purposeFilter);
                if (isNotBlank(startDate))
                    filters.put("startDate", startDate);
                if (isNotBlank(stopDate))
                    filters.put("stopDate", stopDate);
                if (isNotBlank(dateFilter))
                    filters.put("DateObject", dateFilter);
                // This runs after the UserID entry above and overwrites it, so a user without
                // access id 244 sees only records registered under their own user id, whatever
                // UserID they searched for.
                if (!user.hasAccessId(244)) // Will only view own records
                    filters.put("UserID", user.getUserId() + "");

                // The orderby entry is always set, so the query builder gets it on every request.
                filters.put("orderby", "1");
                //----------------------------------------------------------------
                final QueryParts queryParts = createPageInfo(request, user);

                // Besides the filters, the user's ExpenseEditLimit setting goes to the query
                // builder; the row loop below reads columns such as Editable, ToGCRate, Currency,
                // DateTimeRegistered_ and OfficeLocation from this statement.
                final String mysqlStatement = "SELECT " + queryParts.getSelectPrefix() + SqlQueries.expensesQuery(user.getSettingTextOrZero("ExpenseEditLimit"), filters);
                // The same limited statement is later handed to buildPaginationXml or
                // buildPaginationNav, so paging is built from the same filters as the listed rows.
                final String filteredTotalsQuery = mysqlStatement + " " + queryParts.limitClause;
                final QueryResult results = database.executeQuery(filteredTotalsQuery);
                // Counts only the rows on this page; it is the SN attribute in XML and the Total
                // Records figure.
                int counter = 0;
                int tableItemCount = 0;
                // Users with access id 203 get 1 here, others get 0; the value goes into the XML
                // header and also gates the per-row revert link.
                final boolean canViewOtherPerspectives = user.hasAccessId(203);
                int canRevertTransactions = 1;
                if (canViewOtherPerspectives)
                    canRevertTransactions = 1;
                else canRevertTransactions = 0;
                // Header cells must line up with the row cells written in three pieces below: the
                // Loc column appears only when multi-office is 1, and the four approval columns
                // only when auto-approve is 0, under the same conditions as the row cells.
                if (rpMode == 1) {
                    appendString(builder, "<div  class=\"scrolldiv table-responsive\"><table class=\"advtablesorter table table-condensed table-striped table-hover\" ><thead><tr>"
                            + "<th class=\"notaggregateable\" st=\"1\">ID</th><th st=\"3\">" + translateLabel(user, "Date") + "</th>"
                            + "<th st=\"4\">" + translateLabel(user, "Date Written") + "</th>"
                            + "<th class=\"aggregateable\" st=\"2\">" + translateLabel(user, "Amount") + "</th>"
                            + "             <th st=\"0\">" + translateLabel(user, "Source") + "</th>"
                            + "<th st=\"0\">" + translateLabel(user, "Category") + "</th>"
                            + "<th st=\"0\">" + translateLabel(user, "Beneficiary") + "</th>"
                            + "<th st=\"0\">" + translateLabel(user, "Purpose") + "</th>"
                            + "<th st=\"5\">" + translateLabel(user, "Reg. By") + "</th>" +
                            (user.getMultiOfficeLocation() == 1 ? "<th title='" + translateLabel(user, user.getOfficeLocationLabel()) + "' st=\"1\">" + translateLabel(user, "Loc") + "</th>" : "") +
                            (user.getExpenseAutoApproved() == 0 ? "<th st=\"0\">" + translateLabel(user, "Status") + "</th><th st=\"1\">" + translateLabel(user, "App. By")+"</th>"
                             + "<th st=\"3\">" + translateLabel(user, "Date Approved") + "</th><th st=\"0\">" + translateLabel(user, "Comment") + "</th>"
                                    : "")
                            + "</tr>"
                            + "</thead>" + "<tbody>");
                }

                // Opens the data element with pagination plus the CanRevertTransactions, MO and AA
                // flags, so a client can decide on location and approval columns as the HTML
                // header does; the element is closed after the totals.
                if (rpMode == 2) {
                    appendString(builder, "<data>"
                            + buildPaginationXml(user, database, queryParts, filteredTotalsQuery) + "<CanRevertTransactions>" + canRevertTransactions + "</CanRevertTransactions>"
                            + "<MO>" + user.getMultiOfficeLocation() + "</MO>" + "<AA>" + user.getExpenseAutoApproved() + "</AA>");
                }

//-------------------------------------------------------------------------
// Display of records

                boolean canEdit = false;
                // Access id 186 is needed before any edit link is offered; the row checks below
                // narrow it further.
                if (user.hasAccessId(186))
                    canEdit = true;
                boolean expenseAutoApprove = (user.getExpenseAutoApproved() == 1);
                // Approve checkboxes and the batch form appear only for users with access id 200
                // and only when expenses are not auto-approved.
                boolean prrevilageAppprove = false;
                if (user.hasAccessId(200) && !expenseAutoApprove)
                    prrevilageAppprove = true;
                // Totals are keyed by currency id; in convert mode every row uses key 0, so all
                // amounts land in one converted total.
                Map<Integer, CurrencyTotals> allCurrenciesTotals = new HashMap<>();
                // Each pass writes one record: ID and date cells first, then the amount from the
                // currency switch, then the remaining cells, so a row is built across several
                // appends.
                while (results.next()) {
                    if (tableItemCount == 1)
                        tableItemCount = 0;
                    else tableItemCount = 1;
                    counter++;
                    boolean isCurrentUserAllowedToEdit_ = false;
                    // Revert needs access id 203, an editable row, and either the row's LocationID
                    // equal to the user's location or a user id of 1. For example, a user with 203
                    // at location 4 gets the link on an editable row from location 4 but not on
                    // one from location 7.
                    if (canViewOtherPerspectives && (results.getInt("LocationID") == user.getLocationId()
                            || user.getUserId() == 1)
                            && results.getInt("Editable") == 1)
                        isCurrentUserAllowedToEdit_ = true;

                    // Only the author may edit an editable record
                    boolean isCurrentUserAllowedToEdit = canEdit
                            && results.getInt("Editable") == 1 && results.getInt("UserID") == user.getUserId();
                    // With approvals in use, a record marked approved (1) or cancelled (-1) loses
                    // its edit link; only pending (0) records stay editable by their author.
                    if (!expenseAutoApprove && results.getInt("Approved") != 0)
                        isCurrentUserAllowedToEdit = false;


                    // Writes the ID cell with its links and the two date cells; the row stays open
                    // for the amount and the other cells.
                    if (rpMode == 1) {

                        // The details link is always present; the edit link depends on the author
                        // rule and the revert link on the location rule computed above.
                        appendString(builder, "<tr><td>"
                                + results.getString("ID")
                                + "<a href=\"Fin_ExpenseViewDetails.jsp?_durl=1&ID=" + results.getString("ID") + "\" " + " title=\"Details of  Expense with ID:" + results.getString("ID") + "\" "
                                + "            ><i class=\"taskicon fa fa-info-circle\"/></a>"
                                + (isCurrentUserAllowedToEdit ? ("<a href=\"Fin_ExpensesEdit.jsp?_durl=1&ID=" + results.getString("ID") + "\" " + " title=\"Edit Expense with ID:" + results.getString("ID") + "\" "
                                + "            ><i class=\"taskicon fa fa-pencil\"/></a>") : "")
                                + (isCurrentUserAllowedToEdit_ ? ("<a href=\"Fin_ExpenseTransRevert.jsp?t=1&ID=" + results.getString("ID") + "\" " + " title=\"Cancel this record\""
                                + "            ><i class=\"taskicon red fa fa-times \"  /></a>") : "")
                                + "</td>"
                                + "\t\t<td>" + formatDateWithFallback(user.timeZoneOffset, results.getString("DateTime"), results.getString("DateTimeRegistered_")) + "</td>\t\n"
                                + "<td>" + formatDateAmPm(user.timeZoneOffset, results.getString("DateTimeRegistered") + " " + results.getString("DateTimeRegistered_")) + "</td>\t\t\t\n"
                        );
                    }

                    // The Result element is left open here: the currency switch adds Currency and
                    // Amount, and it is closed with a self-closing tag at the end of the loop.
                    // Editable and CanRevert carry the computed permissions, not the raw columns.
                    if (rpMode == 2) {
                        appendString(builder, "<Result SN=\"" + (counter) + "\" "
                                + "ID=\"" + results.getString("ID") + "\" "
                                + "Date=\"" + formatDateWithFallback(user.timeZoneOffset, results.getString("DateTime"), results.getString("DateTimeRegistered_")) + "\" "
                                + "DateTimeRegistered=\"" + formatDateAmPm(user.timeZoneOffset, results.getString("DateTimeRegistered") + " " + results.getString("DateTimeRegistered_")) + "\" "
                                + "OfficeLocation=\"" + results.getString("OfficeLocation") + "\" "
                                + "LocationID=\"" + results.getString("LocationID") + "\" "
                                + "SubCategory=\"" + results.getString("SubCategory") + "\" "
                                + "UserID=\"" + results.getString("UserID") + ": " + user.getStaffNameByIndex(results.getInt("UserID")) + "\" "
                                + "FundFrom=\"" + results.getString("FundFrom") + "\" "
                                + "Beneficiary=\"" + results.getString("Beneficiary") + "\" "
                                + "Purpose=\"" + results.getString("Purpose") + "\" "
                                + "Editable=\"" + (isCurrentUserAllowedToEdit ? 1 : 0) + "\" "
                                + "CanRevert=\"" + (isCurrentUserAllowedToEdit_ ? 1 : 0) + "\" "
                                + "Approved=\"" + results.getString("Approved") + "\" "
                                + "ApprovedBy=\"" + results.getString("ApprovedBy") + "\" "
                                + "DateApproved=\"" + formatDateAmPm(user.timeZoneOffset, results.getString("DateApproved")) + "\" "
                                + "Comment=\"" + results.getString("Comment") + "\" "
                        );

                    }

                    // With key 0 and rate 1 as defaults, the source-currency branch adds the raw
                    // amount under the row's own currency id.
                    int currencyIDforGrouping = 0;
                    float stdRate = 1;
                    // With option 1, an Amount of 50 and a ToGCRate of 0.2 display as 10.00 in the
                    // user's currency, and 10 is added to the key 0 total.
                    switch (CurrencyID) {
                        case 1: // Convert to default currency
                            if (rpMode == 1)
                                appendString(builder, "<td>" + formatDoubleWithPrefix((results.getDouble("Amount") * results.getFloat("ToGCRate")), user.getCurrencyHtmlEntity()) + "</td>"
                                        + "");

                            if (rpMode == 2)
                                appendString(builder, "Currency=\"" + user.getCurrencyHtmlEntity() + "\" " + "Amount=\"" + (formatNumber((results.getDouble("Amount") * results.getFloat("ToGCRate")), 2)) + "\" ");

                            // The total below multiplies by this same rate, so the summed figure
                            // matches the converted amounts shown in the rows.
                            stdRate = results.getFloat("ToGCRate");
                            break;
                        // Each row is shown with its own currency entity and grouped under its own
                        // Currency id, so every currency on the page gets a separate total.
                        default:// Display in source currency
                            if (rpMode == 1)
                                appendString(builder, "<td>" + formatDoubleWithPrefix(results.getDouble("Amount"), user.getCurrencyEntityById(results.getInt("Currency"))) + "</td>"
                                        + "");

                            if (rpMode == 2)
                                appendString(builder, "Currency=\"" + user.getCurrencyEntityById(results.getInt("Currency")) + "\" " + "Amount=\"" + formatNumber(results.getDouble("Amount"), 2) + "\" ");

                            currencyIDforGrouping = results.getInt("Currency");
                    }

                    // A totals object is created the first time a currency key appears and reused
                    // for later rows with the same key.
                    CurrencyTotals tots = allCurrenciesTotals.get(currencyIDforGrouping);
                    if (tots == null) {
                        tots = new CurrencyTotals(currencyIDforGrouping);
                        allCurrenciesTotals.put(currencyIDforGrouping, tots);
                    }
                    // Slot 2 collects the amount; the totals output reads the same slot with
                    // getTotal(2).
                    tots.add(2, results.getDouble("Amount") * stdRate);

                    // FundFrom 1 shows BANK and any other value CASH. Category is shown once when
                    // it equals SubCategory ignoring case, otherwise as Category - SubCategory.
                    // Approved 1 shows a check, 0 a pending icon plus, for approvers, a checkbox
                    // that calls ExpenditureIDS_update, and -1 a cancelled icon.
                    if (rpMode == 1)
                        appendString(builder, "\t\t<td>" + (results.getInt("FundFrom") == 1 ? translateLabel(user, "BANK") : translateLabel(user, "CASH")) + "</td>"
                                + "<td>" + (results.getString("Category").equalsIgnoreCase(results.getString("SubCategory")) ? results.getString("Category") : (results.getString("Category") + " - " + results.getString("SubCategory"))) + "</td>"

                                + "<td>" + results.getString("Beneficiary") + "</td><td>"
                                + results.getString("Purpose") + "</td><td>" + results.getString("UserID") + ": " + user.getStaffNameByIndex(results.getInt("UserID")) + "</td>"
                                + (user.getMultiOfficeLocation() == 1 ? "<td>" + results.getString("LocationID") + " : " + results.getString("OfficeLocation") + "</td>" : "")
                                + (user.getExpenseAutoApproved() == 0 ? "<td>" + ((results.getInt("Approved") == 1) ? "<i class=\"taskicon green fa fa-check \" alt=\"Approved\"/>" : "")
                                        + ((results.getInt("Approved") == 0) ? "<i class=\"taskicon pending fa fa-exclamation-triangle\" />" + (prrevilageAppprove ? ("<input class=\"acc\" value=\"" + results.getString("ID") + "\"  cbig=\"1\" type=\"checkbox\" onchange=\"ExpenditureIDS_update(this.checked,this.value)\"  />") : "") + "                          </a>             " : "")
                                        + ((results.getInt("Approved") == -1) ? "<i class=\"taskicon red fa fa-times-circle \"  />" : "")
                                        + "</td>"
                                        + "                   <td>" + results.getString("ApprovedBy") + "</td>"
                                        + "<td>" + formatDateAmPm(user.timeZoneOffset, results.getString("DateApproved")) + "</td>"
                                        + "<td>" + results.getString("Comment") + "</td>"
                                        + "" : "")

                                + "</tr>"
                        );

                    // Closes the Result element opened earlier in this pass.
                    if (rpMode == 2)
                        appendString(builder, " />\t");
                }

                // The result set is closed once all rows are read, before the totals are written.
                results.close();

                // The HTML table is closed and followed by page navigation and the record count
                // for this page.
                if (rpMode == 1) {
                    appendString(builder, "</tbody></table></div>");
                    appendString(builder, buildPaginationNav(user, database, queryParts, filteredTotalsQuery));
                    appendString(builder, buildTotalsHtml(user, queryParts, translateLabel(user, "Total") + " " + translateLabel(user, "Records"), formatDouble(counter)));
                }
                // The record count is a Totals element with an empty Currency, apart from the
                // per-currency totals that follow.
                if (rpMode == 2) {
                    appendString(builder, "<Totals Currency=\"\" Name=\"Total Records\" Value=\"" + formatDouble(counter) + "\"/>");
                }

                // One total is written per currency key; HashMap gives no order, so with several
                // currencies the totals can appear in any order. Each object is reset after being
                // written and the map is cleared afterwards.
                allCurrenciesTotals.forEach((currencyIDforGroupingv, tots) ->
                {
                    if (rpMode == 1)
                        appendString(builder, buildTotalsHtml(user, translateLabel(user, "Total"), formatDoubleWithPrefix(tots.getTotal(2), user.getCurrencyEntityById(tots.getCurrencyId()))));

                    if (rpMode == 2)
                        appendString(builder, "<Totals    Name=\"Total\"  Currency=\"" + user.getCurrencyEntityById(tots.getCurrencyId()) + "\" " + " Value=\"" + formatNumber(tots.getTotal(2), 2) + "\"/> \n");

                    tots.reset();
                    tots = null;
                });
                allCurrenciesTotals.clear();

                // This closing tag is appended for every mode that reaches this point, the HTML
                // table included.
                appendString(builder, "</data>");

                // The script keeps selected ids as a comma-wrapped list in the hidden
                // ExpenditureIDS field: ticking 12 then 15 gives ",12,,15,", and unticking 12
                // removes ",12," leaving ",15,". The form is shown only while that list is
                // non-empty.
                if (rpMode == 1
                        && prrevilageAppprove
                ) {
                    appendString(builder,
                            "<script>                     function ExpenditureIDS_update(isticked,val)\n"
                                    + "                    {\n"
                                    + "                     if(isticked) $$('ExpenditureIDS').value+=\",\"+val+\",\";\n"
                                    + "                     else $$('ExpenditureIDS').value=$$('ExpenditureIDS').value.replace(\",\"+val+\",\",\"\");\n"
                                    + "                     if($$$('ExpenditureIDS')==\"\") $(\"#ExpenditureIDS_form\").hide();\n"
                                    + "                     else $(\"#ExpenditureIDS_form\").show();\n"
                                    + "                    }\n"

                                    + "</script>"

                                    + "<form method=\"post\" \n"
                                    + "   id=\"ExpenditureIDS_form\" "
                                    + "   action=\"Fin_ExpenseBatchUpdate.jsp\" "
                                    + "   rpMode=\"5\"  "
                                    + " class=\"noformupdatedcheck  selected_record_form hideonprint m10\" style=\"display:none;\">");
                    // Hidden tokens go inside the form before its fields, so they are posted with
                    // the batch update.
                    writeHiddenTokens(builder, scriptName, user);
                    appendString(builder,
                            "<hr/>"
                                    + "<input type=\"hidden\" id=\"ExpenditureIDS\" name=\"ExpenditureIDS\" style=\"display:none\" /><h3 class=\"view_totals\">" + translateLabel(user, "With Selected/Checked") + "</h3>"
                                    + "");

                    // The Type values 1 and -1 are the same approved and cancelled codes shown in
                    // the status column.
                    writeFormGroupField(builder, user, "Approve/Cancel", "<select name=\"Type\" class=\"form-control\"><option value=\"1\">" + translateLabel(user, "Approve") + "</option>"
                            + "<option value=\"-1\">" + translateLabel(user, "Cancel") + "</option>"
                            + "</select>");
                    // The comment is limited to 150 characters in a three-row text area.
                    renderTextArea(builder, user, "Comment", "", translateLabel(user, "Write your Comment"), null, true, new String[]{"rows", "3", "maxlength", "150"});
                    appendString(builder,
                            "<label class='pull-right'> <input name=\"\" class=\"btn btn-primary\" type=\"submit\" value=\"Batch Update\" /></label>  \n"
                                    + "<hr/>"
                                    + "</form>");
                }
                break;
            // Modes 4 and 5 add no body, yet renderResponse below still runs with the empty
            // builder.
            case 4:
            case 5:
                break;
// Form
            default:
                // The autosubmit setting is "1" when the request carries a non-blank autosubmit
                // parameter and empty otherwise.
                writeSearchBox(builder, user, scriptName, new String[]{"autosubmit", isNotBlank(getParamString(request, "autosubmit")) ? "1" : ""});
                renderBlankDateRange(builder, user);
                // The three radio values match the three cases read from DateObject above, and
                // DateTime is always pre-checked, whatever the request sent.
                writeFormGroupField(builder, user, translateLabel(user, "Date") + " " + translateLabel(user, "parameter") + " " + translateLabel(user, "to") + " " + translateLabel(user, "use"), "<input rbig=\"1\" type=\"radio\" name=\"DateObject\" value=\"DateTime\"  checked    />"
                        + translateLabel(user, "Value") + " " + translateLabel(user, "Date") + "  &nbsp;&nbsp;&nbsp;&nbsp;"
                        + "<input rbig=\"1\" type=\"radio\" name=\"DateObject\" value=\"DateTimeRegistered\"  />"
                        + translateLabel(user, "Date") + " " + translateLabel(user, "Written") + " \n"
                        + "&nbsp;&nbsp;&nbsp;&nbsp;<input rbig=\"1\" type=\"radio\" name=\"DateObject\" value=\"-1\"  /> "
                        + translateLabel(user, "None") + "/" + translateLabel(user, "Ignore") + " " + translateLabel(user, "Date") + " \n"
                        + "\t\t\n");
                // Writes the control whose value getCurrencyOption reads on the next request.
                appendCurrencyOption(builder, user, scriptName);
                renderLocationSelect(builder, user);
//Source
                writeFormGroupField(builder, user, translateLabel(user, "Source"), "<select class=\"form-control\" name=\"FundFrom\"><option value=\"\">" + translateLabel(user, "Any") + "</option>"
                        + "<option value=\"0\" " + (isNotNullString(getParamString(request, "FundFrom")) && getAbsIntParam(request, "FundFrom") == 0 ? "selected" : "") + ">" + translateLabel(user, "CASH") + "</option>"
                        + "<option value=\"1\" " + (isNotNullString(getParamString(request, "FundFrom")) && getAbsIntParam(request, "FundFrom") == 1 ? "selected" : "") + ">" + translateLabel(user, "BANK") + "</option>"
                        + "     </select>"

                );
/*Beneficiary - Payee */
                renderTextInput(builder, user, "Beneficiary",
                        isNotNullString(getParamString(request, "Beneficiary")) ? getSanitizedParam(request, "Beneficiary") : "",
                        translateLabel(user, "Beneficiary"));

/*Purpose*/
                renderTextInput(builder, user, "Purpose",
                        isNotNullString(getParamString(request, "Purpose")) ? getSanitizedParam(request, "Purpose") : "",
                        translateLabel(user, "Purpose"));


/* Who Registered this Expense? [Staff ID] */
                renderPopupPicker(builder, user, "userpicker", "UserID",
                        isNotNullString(getParamString(request, "UserID")) ? getSanitizedParam(request, "UserID") : "",
                        (translateLabel(user, "Registered By") + "(" + translateLabel(user, user.getUserLabel()) + "-ID)"), new String[0]);

                // The status filter is offered only when approvals are in use, as with the
                // approval columns; its options reuse the 1, 0 and -1 codes, and the request's
                // current value is pre-selected.
                if (user.getExpenseAutoApproved() == 0) {
//Status
                    writeFormGroupField(builder, user, translateLabel(user, "Approval Status"), "<select class=\"form-control\" name=\"Status\"> \t        <option value=\"\">" + translateLabel(user, "Any") + "</option>"
                            + "<option value=\"1\" " + (isNotNullString(getParamString(request, "Status")) && getAbsIntParam(request, "Status") == 1 ? " selected" : "") + " >" + translateLabel(user, "Approved") + "</option>"
                            + "<option value=\"0\" " + (isNotNullString(getParamString(request, "Status")) && getAbsIntParam(request, "Status") == 0 ? " selected" : "") + " >" + translateLabel(user, "Pending") + "</option>"
                            + "<option value=\"-1\"   " + (isNotNullString(getParamString(request, "Status")) && getAbsIntParam(request, "Status") == -1 ? " selected" : "") + "  >" + translateLabel(user, "Canceled") + "</option>"
                            + "     </select>"
                    );
                }

                writeFundPicker(builder, user, database, scriptName);

                writeFetchDataForm(builder, user, scriptName);

                break;
        }

        // Runs for every mode, so each request is answered with the collected body, the translated
        // View Expenses title and the rpMode value.
        renderResponse(request, response, database, user, translateLabel(user, "View Expenses"), builder, rpMode);
    }

    @Override
    public String getServletInfo() {
        // Returns a fixed description naming the page.
        return "Servlet/Page Fin_ExpenseView";
    }
}
