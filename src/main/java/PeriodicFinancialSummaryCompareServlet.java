/*
 * Serves the periodic financial summary comparison report. The default mode renders a search form
 * plus a client-side chart function, and modes 1 to 3 split the chosen date range into periods and
 * fill a table with thirteen money totals for each period. Request parameters become date, user,
 * location and currency conditions that are spliced as text into one UNION query per period, and
 * each query's single result row becomes one table row. Modes 4 and 5 add no content, and every
 * mode ends by handing the collected HTML, the translated title and the mode to renderResponse.
 */
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Both the bare path and the .jsp path map to this servlet, so links using either form reach the
 * same handler.
 */
@WebServlet(name = "Reports_PeriodicFsummaryCompare", urlPatterns = {"/Reports_PeriodicFsummaryCompare", "/Reports_PeriodicFsummaryCompare.jsp"})
public class PeriodicFinancialSummaryCompareServlet
        extends BaseServlet {

    // Each switch branch appends its output into reportHtml, and the single renderResponse call
    // after the switch sends that buffer, whichever mode ran.
    @Override
    public void processRequest(HttpServletRequest request, HttpServletResponse response, MySqlDatabase database, UserContext userContext) {

        // Passed together with isView to hasModuleAccess as the section code for this report; its
        // value is not interpreted anywhere in this method.
        final String sectionPassword = "52";
        // Handed unchanged to hasModuleAccess next to the section code.
        final boolean isView = true;
        // renderPage receives the same request, response, user context and database before the
        // access check and before any mode handling.
        renderPage(request, response, userContext, database);

        // Runs after renderPage and before any report content is built into reportHtml.
        hasModuleAccess(request, userContext, database, sectionPassword, isView);

        // scriptName prefixes every element id and the JavaScript namespace used below, so the
        // form fields, the chart target and the data target share one stem, e.g. scriptName +
        // "Grouping" for the grouping select and scriptName + "CurrencyID" for the currency list.
        String scriptName = getScriptName(request);
        // Holds the HTML of whichever branch runs; it stays empty for modes 4 and 5 and is passed
        // to renderResponse at the end.
        StringBuilder reportHtml = new StringBuilder();

        // Chooses the branch: 1, 2 and 3 build the data table, 4 and 5 produce nothing, and any
        // other value falls to the default branch that renders the search form.
        final int rpMode = getIntParam(request, "rpMode");

        switch (rpMode) {

            // The default label is written first, but Java takes it only when no case label
            // matches, so its position does not affect modes 1 to 5.
            default:
                // The extra name/value pair registers pU.ps.<scriptName>.drawchart as the search
                // box callback; that is the function defined by the script appended further down,
                // so the two names must stay in step.
                writeSearchBox(reportHtml, userContext,
                        scriptName, new String[]{
                            "callback", "pU.ps." + scriptName + ".drawchart"});

                // Multi-currency users get a selectable currency list whose element id is
                // scriptName + "CurrencyID"; the chart script reads that id to add the chosen
                // currency name to the Y-axis title.
                if (userContext.isMultiCurrency()) {
                    renderCurrencySelect(reportHtml, userContext, "", "", false, translateLabel(userContext, "Transacted Currency"), null, scriptName + "CurrencyID");
                } else {
                    // Single-currency users see a currency label in place of a choice.
                    appendCurrencyLabel(reportHtml, userContext, scriptName);
                }

                // Empty date fields are allowed: the data branch replaces a blank start or stop
                // date with the current UTC date.
                renderBlankDateRange(reportHtml, userContext);

                // The select is named Grouping, which the data branch reads as rangeGrouping and
                // passes to DateRangeBuilder to decide how the range is cut into periods; its
                // options come from buildFrequencyOptions.
                writeFormGroupField(reportHtml, userContext, translateLabel(userContext, "Aggregate By"), "<select class=\"form-control\" name=\"Grouping\" id=\"" + scriptName + "Grouping\">" + buildFrequencyOptions(userContext) + "</select>");

                writeTableFilter(reportHtml, userContext);
                // The user picker is prefilled only when the request already carries a non-empty
                // UserID, using the sanitized form of that value; otherwise it starts empty. Its
                // id follows the same scriptName stem as the other fields.
                renderPopupPicker(reportHtml, userContext, "userpicker", "UserID",
                        isNotNullString(getParamString(request, "UserID")) ? getSanitizedParam(request, "UserID") :
                        "",
                        translateLabel(userContext, userContext.getUserLabel()),
                        new String[]{"id", scriptName + "UserID"});

                // Appended after all field controls and before the chart script.
                writeFetchDataForm(reportHtml, userContext, scriptName);

                // The script defines drawchart, which prepends a heading to the
                // <scriptName>datatarget element and draws a line chart from its first table into
                // <scriptName>charttarget. Width is 96% of the nearest .mdicell-body ancestor, or
                // .content when pU.isbhtml is set, with a floor of 700: a 600px container gives
                // 576, raised to 700, while 1000px gives 960. Height is fixed at 500 and the Y
                // title is Amount, plus the currency name when one is selected.
                appendString(reportHtml, "\n     <script> \t\t\t\t   pU.ps." + scriptName + ".drawchart=function()\n"
                        + "\t{\t\t\t\n"
                        + "var \ttitleY='Amount';\n"
                        + "\tif($$$('" + scriptName + "CurrencyID')!=\"\") titleY+=' ('+getelementattr($$('" + scriptName + "CurrencyID'),'valuename')+')';\n"
                        + "\t\n"
                        + "var par=$('#" + scriptName + "charttarget');\n"
                        + "var ctable=$('#" + scriptName + "datatarget');\n"
                        + "ctable.prepend('                      <h3 class=\"name underline\">" + translateLabel(userContext, "Periodic Financial Summary Comparison") + "</h3>  ');\n"
                        + "var ccc='.mdicell-body';"
                        + "if(pU.isbhtml) ccc='.content';"
                        + "var w=filter(par.parents(ccc).eq(0).css('width'))*0.96;"
                        + " if(w<700) w=700;"
                        + "var h=500;"
                        + " drawLineChart(\n"
                        + "\t\t\t\t$('table',$('#" + scriptName + "datatarget')).eq(0)\n"
                        + "\t\t\t\t,par.attr('id')\n"
                        + "\t\t\t\t,w\n"
                        + "\t\t\t\t,h\n"
                        + "\t\t\t\n"
                        + "\t\t\t\t,titleY\n"
                        + "\t\t\t\t,'Date'\n"
                        + "\t\t\t\t,'Periodic Financial Summary Comparison'\n"
                        + "\t\t\t\t\n"
                        + "\t\t\t\t);\n"
                        + "\t\t}\n"
                        + "</script>  \n");

                // Ends the form branch so control does not continue into the case 4 label.
                break;

            // Mode 4 adds nothing to reportHtml; renderResponse still runs afterwards with the
            // empty buffer.
            case 4:
                break;

            // Modes 1, 2 and 3 share the same table-building code; the mode value itself is only
            // used again when passed to renderResponse.
            case 1:
            case 2:
            case 3:

                // Start and stop dates come back from the shared filter helpers as strings;
                // DateRangeBuilder.isBefore and the BETWEEN clauses below work on them in that
                // form.
                String startDate = getStartDateFilter(request, userContext);

                String endDate = getStopDateFilter(request, userContext);
                // Current UTC date, used as the default for either bound and as the upper cap on
                // the end date.
                String currentDate = getUtcDateString();
                // A blank start becomes today; with both bounds blank the range collapses to today
                // alone.
                if (isBlank(startDate)) {
                    startDate = currentDate;
                }

                if (isBlank(endDate)) {
                    endDate = currentDate;
                }

                // An end date after today is pulled back to today, so no period later than the
                // current date is generated. The start date is not capped here.
                if (DateRangeBuilder.isBefore(currentDate, endDate)) {
                    endDate = currentDate;
                }

                /*---------------  Filter  ---------------------------------------------------*/
                String filter = "";

                // The user id is placed unquoted in the query, so only whole numbers are accepted.
                if (isNotNullString(getParamString(request, "UserID"))
                        && getParamString(request, "UserID").matches("-?\\d+")) {

                    // filter keeps the raw numeric text, e.g. "42" or "-7"; any other UserID, such
                    // as "12a", leaves it empty and no user condition is added to any sub-select.
                    filter = getParamString(request, "UserID");
                }
                String locationID;
                // buildLocationFilter supplies the location restriction from the request, user
                // context and database; an empty result means no LocationID condition is added.
                locationID = buildLocationFilter(request, userContext, database);
                // When the request has a non-empty l parameter, the user's own location id
                // replaces whatever buildLocationFilter returned, regardless of the value of l.
                if (isNotNullString(getParamString(request, "l"))) {
                    // Concatenating with "" turns the location id into text for the query.
                    locationID = userContext.getLocationId() + "";
                }

                // Single-currency users always keep this empty, so no Currency condition is added
                // and every amount is multiplied by ToGCRate.
                String currency = "";

                if (userContext.isMultiCurrency()) {
                    currency = getSanitizedParam(request, "Currency");
                }

                // Without a currency filter, amounts are converted with the stored rate.
                String gcExchange = "";
                if (isBlank(currency)) {
                    // The fragment is spliced right after each summed expression, e.g. sum(
                    // `Amount`*`ToGCRate` ) or sum( (`Total` + `Vat`)*`ToGCRate` ); with a
                    // currency chosen it stays empty and raw amounts are summed in that currency.
                    gcExchange = "*`ToGCRate`";
                }

                boolean compareBy = getAbsIntParam(request, "CompareBy") == 0;

                String rangeStart = startDate;
                String rangeEnd = endDate;
                String rangeGrouping = getParamString(request, "Grouping");
                // A blank Grouping becomes "0", so DateRangeBuilder always receives a grouping
                // value.
                if (isBlank(rangeGrouping)) {
                    rangeGrouping = "0";
                }

                // DateRangeBuilder splits rangeStart to rangeEnd into periods according to
                // rangeGrouping, with access to the database.
                DateRangeBuilder rangeBuilder = new DateRangeBuilder(rangeStart, rangeEnd, rangeGrouping, database);

                // The loop indexes dateLabels, startDates and endDates with the same k and counts
                // periods by dateLabels, so startDates and endDates must have at least as many
                // entries as dateLabels.
                String[] dateLabels = rangeBuilder.getLabels();

                String[] startDates = rangeBuilder.getStartDates();

                String[] endDates = rangeBuilder.getEndDates();
                // All three arrays are fetched before clear() is called on the builder; the loop
                // below reads only those arrays.
                rangeBuilder.clear();

                // Reassigned once per period and closed at the end of each iteration.
                QueryResult qry = null;
                // One label column plus thirteen totals; the header and data assignments fill
                // indexes 0 to 13, so adding a measure means raising this count and adding a
                // header, a sub-select column in every branch of the UNION and a row assignment.
                int colCount = 14;
                int rowCount = lengthOf(dateLabels);
                // Row 0 is the header and period k lives in row k + 1, so the array has rowCount +
                // 1 rows.
                String[][] table = new String[rowCount + 1][colCount];

                // The column order fixed here must match the row assignments below, where each
                // query alias maps to the same index, e.g. TotalQuotations to 1 and TotalPVBank to
                // 13.
                table[0][0] = "Dates";

                // Quotation, invoice and fund note labels come from the user context rather than
                // fixed text; the other headers go through translateLabel.
                table[0][1] = userContext.getQuotationLabel();
                table[0][2] = userContext.getInvoiceLabel();
                table[0][3] = translateLabel(userContext, "Receipts");
                table[0][4] = translateLabel(userContext, "Cash Received");
                table[0][5] = translateLabel(userContext, "Paid To Bank");
                // The fund note label is inserted before translation, so translateLabel receives
                // the whole phrase "Credit " + label + "s" as one string.
                table[0][6] = translateLabel(userContext, "Credit " + userContext.getFundNoteLabel() + "s");
                table[0][7] = translateLabel(userContext, "Debit " + userContext.getFundNoteLabel() + "s");
                table[0][8] = translateLabel(userContext, "Expenses (Cash)");
                table[0][9] = translateLabel(userContext, "Expenses (Bank)");

                table[0][10] = translateLabel(userContext, "Bank Lodg.");
                table[0][11] = translateLabel(userContext, "Bank Withd.");
                table[0][12] = translateLabel(userContext, "PV Cash");
                table[0][13] = translateLabel(userContext, "PV Bank");

                // One query per period: rowCount periods mean rowCount round trips, each summing
                // all thirteen measures for that period.
                for (int k = 0; k < rowCount; k++) {

                    // Column 0 carries the label of period k.
                    table[k + 1][0] = dateLabels[k];

                    // Condition fragments are rebuilt for each period; optional holds the currency
                    // and location parts shared by every sub-select, and the four others prefix it
                    // with a date condition on a different column.
                    String optional = "";
                    String optional2 = "";
                    String optional1 = "";
                    String optional3 = "";
                    String forExpenses = "";
                    // The same currency chosen above; single-currency users never get this
                    // condition because currency stays empty for them.
                    if (!currency.isEmpty()) {
                        optional += " and `Currency`= '" + currency + "'";
                    }

                    // isNotBlank means a location id made only of spaces adds no condition.
                    if (isNotBlank(locationID)) {
                        optional += " and `LocationID`='" + locationID + "'";
                    }

                    // optional2 filters on DateTime and serves quotations, invoices, all three
                    // receipts selects, both journal types and both expense types; BETWEEN
                    // includes both period bounds.
                    optional2 = " and `DateTime` BETWEEN '" + startDates[k] + "' and '" + endDates[k] + "'" + optional;
                    // optional1 filters on DateDeposited and is used only by the bankedcash
                    // sub-select.
                    optional1 = " and `DateDeposited` BETWEEN '" + startDates[k] + "' and '" + endDates[k] + "'" + optional;
                    // forExpenses filters on DateWithDrawn and is used only by the bankwithdraws
                    // sub-select.
                    forExpenses = " and `DateWithDrawn` BETWEEN '" + startDates[k] + "' and '" + endDates[k] + "'" + optional;
                    // optional3 filters on Date and is used by both pvoucher sub-selects. Each
                    // sub-select also restricts its rows: cash received takes receipts with
                    // PaymentMode '0' and paid to bank those with '1', credit journals take Type 1
                    // and debit Type 0, expensies and pvoucher count only Approved=1 rows split by
                    // FundFrom or Mode, and bankedcash needs Approved=1 and FundSource 0. The user
                    // condition uses Issuedby for journals and UserID elsewhere.
                    optional3 = " and `Date` BETWEEN '" + startDates[k] + "' and '" + endDates[k] + "'" + optional;

                    // Each sub-select below fills one column; the outer select sums them for the period.
                    qry = database.query(""
                            + "\t\t\t select "
                            + "\t\t\tifnull(sum( `Data`.`TotalQuotations` ),0) AS `TotalQuotations`"
                            + "\t\t\t,ifnull(sum( `Data`.`TotalInvoices` ),0) as `TotalInvoices`"
                            + "\t\t\t,ifnull(sum(`Data`.`TotalReceipts`),0) as `TotalReceipts`"
                            + "\t\t\t,ifnull(sum(`Data`.`TotalCashReceived`),0) AS `TotalCashReceived`"
                            + "\t\t\t,ifnull(sum(`Data`.`TotalPaidToBank`),0) AS `TotalPaidToBank`"
                            + "\t\t\t,ifnull(sum( `Data`.`TotalCreditJournals` ),0) as `TotalCreditJournals`"
                            + "\t\t\t,ifnull(sum(`Data`. `TotalDebitJournals` ),0) as `TotalDebitJournals`"
                            + "\t\t\t,ifnull(sum( `Data`.`TotalExpenses` ),0) as `TotalExpenses` "
                            + "\t\t\t,ifnull(sum( `Data`.`TotalExpensesBank` ),0) as `TotalExpensesBank` "
                            + "\t\t\t,ifnull(sum( `Data`.`TotalBankedCash`),0)  as `TotalBankedCash`"
                            + "\t\t\t\t,ifnull(sum( `Data`.`TotalBankWithdrawn`),0)  as `TotalBankWithdrawn`"
                            + "\t\t\t\t\t\t\t\t,ifnull(sum( `Data`.`TotalPVCash`),0)  as `TotalPVCash`"
                            + "\t\t\t\t,ifnull(sum( `Data`.`TotalPVBank`),0)  as `TotalPVBank`"
                            /**************BELOW IS THE CONCATENATION OF QUERIES************/
                            + "\t\t\t\t\t from ("
                            /*********************************Quotations******************************/
                            + "\t\t\t                      select "
                            + "\t\t\tifnull(sum( (`Total` + `Vat`)" + gcExchange + " ) ,0) AS `TotalQuotations` "
                            + "\t\t\t,0 AS `TotalInvoices`"
                            + "\t\t\t,0 AS `TotalReceipts`"
                            + "\t\t\t,0 AS `TotalCashReceived`"
                            + "\t\t\t,0 AS `TotalPaidToBank`"
                            + "\t\t\t,0 AS `TotalCreditJournals` "
                            + "\t\t\t,0 AS `TotalDebitJournals` "
                            + "\t\t\t,0 AS `TotalExpenses` "
                            + "\t\t\t,0 AS `TotalExpensesBank` "
                            + "\t\t\t,0 AS `TotalBankedCash` "
                            + "    ,0 AS `TotalBankWithdrawn`\t\t\t\t\t\t\t\t"
                            + "\t\t\t,0 AS `TotalPVCash` "
                            + "  \t\t        ,0 AS `TotalPVBank`\t\t\t\t\t\t\t\t"
                            + "\t\t\tFROM `invoicep`"
                            + "\t\t\twhere 1 >0 " + optional2 + ""
                            + (isNotBlank(filter) ? " and `UserID`=" + filter + "" : "") + "\t\t\t"
                            /*********************************Invoices******************************/
                            + "                      union  select "
                            + "\t\t\t0 AS `TotalQuotations`"
                            + "\t\t\t,ifnull(sum( (`Total` + `Vat`)" + gcExchange + " ),0) as `TotalInvoices` "
                            + "\t\t\t,0 AS `TotalReceipts`"
                            + "\t\t\t,0 AS `TotalCashReceived`"
                            + "\t\t\t,0 AS `TotalPaidToBank`"
                            + "\t\t\t,0 AS `TotalCreditJournals` "
                            + "\t\t\t,0 AS `TotalDebitJournals` "
                            + "\t\t\t,0 AS `TotalExpenses` "
                            + "\t\t\t,0 AS `TotalExpensesBank` "
                            + "\t\t\t,0 AS `TotalBankedCash` "
                            + "      \t\t,0 AS `TotalBankWithdrawn`"
                            + "\t\t\t,0 AS `TotalPVCash` "
                            + "  \t\t        ,0 AS `TotalPVBank` "
                            + "\t\t\tFROM `invoice`"
                            + "\t\t\twhere 1 >0 " + optional2 + ""
                            + (isNotBlank(filter) ? " and `UserID`=" + filter + "" : "") + "\t\t\t"
                            /*********************************Receipts******************************/
                            + "\t\t\tunion  select "
                            + "\t\t\t0 AS `TotalQuotations`"
                            + "\t\t\t,0 AS `TotalInvoices` "
                            + "\t\t\t,ifnull(sum( `Amount`" + gcExchange + " ),0) as `TotalReceipts`"
                            + "\t\t\t,0 AS `TotalCashReceived`"
                            + "\t\t\t,0 AS `TotalPaidToBank`"
                            + "\t\t\t,0 AS `TotalCreditJournals` "
                            + "\t\t\t,0 AS `TotalDebitJournals` "
                            + "\t\t\t,0 AS `TotalExpenses` "
                            + "\t\t\t,0 AS `TotalExpensesBank` "
                            + "\t\t\t,0 AS `TotalBankedCash` "
                            + "\t\t\t,0 AS `TotalBankWithdrawn`\t\t\t"
                            + "\t\t\t,0 AS `TotalPVCash` "
                            + "  \t\t        ,0 AS `TotalPVBank`\t\t\t\t\t\t\t\t"
                            + "\t\t\tFROM `receipts`"
                            + "\t\t\twhere 1 >0 " + optional2 + ""
                            + (isNotBlank(filter) ? " and `UserID`=" + filter + "" : "") + "\t\t\t"
                            /*******************Cash Received ***********************/
                            + "\t\t\tunion  select "
                            + "\t\t\t0 AS `TotalQuotations`"
                            + "\t\t\t,0 AS `TotalInvoices` "
                            + "\t\t\t,0 AS `TotalReceipts`"
                            + "\t\t\t,ifnull(sum( `Amount`" + gcExchange + " ) ,0) AS `TotalCashReceived`"
                            + "\t\t\t,0 AS `TotalPaidToBank`"
                            + "\t\t\t,0 AS `TotalCreditJournals` "
                            + "\t\t\t,0 AS `TotalDebitJournals` "
                            + "\t\t\t,0 AS `TotalExpenses` "
                            + "\t\t\t,0 AS `TotalExpensesBank` "
                            + "\t\t\t,0 AS `TotalBankedCash` "
                            + "\t\t\t,0 AS `TotalBankWithdrawn`\t\t\t"
                            + "\t\t\t,0 AS `TotalPVCash` "
                            + "  \t\t        ,0 AS `TotalPVBank`\t\t\t\t\t\t\t\t"
                            + "\t\t\tFROM `receipts`"
                            + "\t\t\twhere `PaymentMode`='0' " + optional2 + ""
                            + (isNotBlank(filter) ? " and `UserID`=" + filter + "" : "")
                            /*__________                   ________________ PAID TO BANK ___________                                                    */
                            + "\t\t\tunion  select "
                            + "\t\t\t0 AS `TotalQuotations`"
                            + "\t\t\t,0 AS `TotalInvoices` "
                            + "\t\t\t,0 AS `TotalReceipts`"
                            + "\t\t\t,0 AS `TotalCashReceived`"
                            + "\t\t\t,ifnull(sum( `Amount`" + gcExchange + " ) ,0) AS `TotalPaidToBank`"
                            + "\t\t\t,0 AS `TotalCreditJournals` "
                            + "\t\t\t,0 AS `TotalDebitJournals` "
                            + "\t\t\t,0 AS `TotalExpenses` "
                            + "\t\t\t,0 AS `TotalExpensesBank` "
                            + "\t\t\t,0 AS `TotalBankedCash` "
                            + "\t\t\t,0 AS `TotalBankWithdrawn`\t\t\t"
                            + "\t\t\t,0 AS `TotalPVCash` "
                            + "  \t\t        ,0 AS `TotalPVBank`\t\t\t\t\t\t\t\t"
                            + "\t\t\tFROM `receipts`"
                            + "\t\t\twhere `PaymentMode`='1' " + optional2 + ""
                            + (isNotBlank(filter) ? " and `UserID`=" + filter + "" : "")
                            /*********************************Credit Journals******************************/
                            + "\t\t\tunion SELECT "
                            + "\t\t\t0 AS `TotalQuotations`"
                            + "\t\t\t,0 AS `TotalInvoices` "
                            + "\t\t\t,0 AS `TotalReceipts`"
                            + "\t\t\t,0 AS `TotalCashReceived`"
                            + "\t\t\t,0 AS `TotalPaidToBank`"
                            + "\t\t\t,ifnull(sum( `Amount`" + gcExchange + " ),0) as `TotalCreditJournals` "
                            + "\t\t\t,0 AS `TotalDebitJournals` "
                            + "\t\t\t,0 AS `TotalExpenses` "
                            + "\t\t\t,0 AS `TotalExpensesBank` "
                            + "\t\t\t,0 AS `TotalBankedCash` "
                            + "\t\t\t,0 AS `TotalBankWithdrawn`\t\t\t"
                            + "\t\t\t,0 AS `TotalPVCash` "
                            + "  \t\t        ,0 AS `TotalPVBank`\t\t\t\t\t\t\t\t"
                            + "\t\t\tFROM `journals`"
                            + "\t\t\tWHERE `Type`=1 " + optional2 + ""
                            + (isNotBlank(filter) ? " and `Issuedby`=" + filter + "" : "") + "\t\t\t"
                            /*********************************Debit Journals******************************/
                            + "\t\t\tunion SELECT "
                            + "\t\t\t0 AS `TotalQuotations`"
                            + "\t\t\t,0 AS `TotalInvoices` "
                            + "\t\t\t,0 AS `TotalReceipts`"
                            + "\t\t\t,0 AS `TotalCashReceived`"
                            + "\t\t\t,0 AS `TotalPaidToBank`"
                            + "\t\t\t,0 AS `TotalCreditJournals` "
                            + "\t\t\t,ifnull(sum( `Amount`" + gcExchange + " ),0) as `TotalDebitJournals`"
                            + "\t\t\t,0 AS `TotalExpenses` "
                            + "\t\t\t,0 AS `TotalExpensesBank` "
                            + "\t\t\t,0 AS `TotalBankedCash` "
                            + "\t\t\t,0 AS `TotalBankWithdrawn`\t\t\t"
                            + "\t\t\t,0 AS `TotalPVCash` "
                            + "  \t\t        ,0 AS `TotalPVBank`\t\t\t\t\t\t\t\t"
                            + "\t\t\tFROM `journals`"
                            + "\t\t\tWHERE `Type`=0 " + optional2 + ""
                            + (isNotBlank(filter) ? " and `Issuedby`=" + filter + "" : "") + "\t\t\t\t\t\t"
                            /*************************************Cash Expenses**************************/
                            + "\t\t\tunion SELECT "
                            + "\t\t\t0 AS `TotalQuotations`"
                            + "\t\t\t,0 AS `TotalInvoices` "
                            + "\t\t\t,0 AS `TotalReceipts`"
                            + "\t\t\t,0 AS `TotalCashReceived`"
                            + "\t\t\t,0 AS `TotalPaidToBank`"
                            + "\t\t\t,0 AS `TotalCreditJournals` "
                            + "\t\t\t,0 AS `TotalDebitJournals` "
                            + "\t\t\t,ifnull(sum( `Amount`" + gcExchange + " ),0) as `TotalExpenses`"
                            + "\t\t\t,0 AS `TotalExpensesBank` "
                            + "\t\t\t,0 AS `TotalBankedCash` "
                            + "\t\t\t,0 AS `TotalBankWithdrawn`\t\t\t"
                            + "\t\t\t,0 AS `TotalPVCash` "
                            + "  \t\t        ,0 AS `TotalPVBank`\t\t\t\t\t\t\t\t"
                            + "\t\t\tFROM `expensies`"
                            + "\t\t\twhere `Approved`=1 and `FundFrom`=0 " + optional2 + ""
                            + (isNotBlank(filter) ? " and `UserID`=" + filter + "" : "")
                            //___________________________ Bank Expenses ____________________________________
                            + "\t\t\tunion SELECT "
                            + "\t\t\t0 AS `TotalQuotations`"
                            + "\t\t\t,0 AS `TotalInvoices` "
                            + "\t\t\t,0 AS `TotalReceipts`"
                            + "\t\t\t,0 AS `TotalCashReceived`"
                            + "\t\t\t,0 AS `TotalPaidToBank`"
                            + "\t\t\t,0 AS `TotalCreditJournals` "
                            + "\t\t\t,0 AS `TotalDebitJournals` "
                            + "\t\t\t,0 AS `TotalExpenses` "
                            + "\t\t\t,ifnull(sum( `Amount`" + gcExchange + " ) ,0) AS `TotalExpensesBank`"
                            + "\t\t\t,0 AS `TotalBankedCash` "
                            + "\t\t\t,0 AS `TotalBankWithdrawn`\t\t\t"
                            + "\t\t\t,0 AS `TotalPVCash` "
                            + "  \t\t        ,0 AS `TotalPVBank`\t\t\t\t\t\t\t\t"
                            + "\t\t\tFROM `expensies`"
                            + "\t\t\twhere `Approved`=1 and `FundFrom`=1 " + optional2 + ""
                            + (isNotBlank(filter) ? " and `UserID`=" + filter + "" : "")
                            /********************************Bank Lodgements*******************************/
                            + "\t\t\tunion SELECT\t"
                            + "\t\t\t0 AS `TotalQuotations`"
                            + "\t\t\t,0 AS `TotalInvoices` "
                            + "\t\t\t,0 AS `TotalReceipts`"
                            + "\t\t\t,0 AS `TotalCashReceived`"
                            + "\t\t\t,0 AS `TotalPaidToBank`"
                            + "\t\t\t,0 AS `TotalCreditJournals` "
                            + "\t\t\t,0 AS `TotalDebitJournals` "
                            + "\t\t\t,0 AS `TotalExpenses`"
                            + "\t\t\t,0 AS `TotalExpensesBank` "
                            + "\t\t\t, ifnull(sum( `Amount`" + gcExchange
                            + " ),0) as `TotalBankedCash`"
                            + "\t\t\t,0 AS `TotalBankWithdrawn` \t\t\t"
                            + "\t\t\t,0 AS `TotalPVCash` "
                            + "  \t\t        ,0 AS `TotalPVBank`\t\t\t\t\t\t\t\t"
                            + "\t\t\tFROM `bankedcash`" + "\t\t\twhere `Approved`=1 and `FundSource`=0  " + optional1 + ""
                            + (isNotBlank(filter) ? " and `UserID`=" + filter + "" : "")
                            /********************************Bank Withdrawn*******************************/
                            + "\t\t\tunion SELECT\t"
                            + "\t\t\t0 AS `TotalQuotations`"
                            + "\t\t\t,0 AS `TotalInvoices` "
                            + "\t\t\t,0 AS `TotalReceipts`"
                            + "\t\t\t,0 AS `TotalCashReceived`"
                            + "\t\t\t,0 AS `TotalPaidToBank`"
                            + "\t\t\t,0 AS `TotalCreditJournals` "
                            + "\t\t\t,0 AS `TotalDebitJournals` "
                            + "\t\t\t,0 AS `TotalExpenses`"
                            + "\t\t\t,0 AS `TotalExpensesBank` "
                            + "\t\t\t,0 AS `TotalBankedCash`"
                            + "\t\t\t,ifnull(sum( `Amount`" + gcExchange + " ),0) as `TotalBankWithdrawn` \t\t\t"
                            + "\t\t\t,0 AS `TotalPVCash` "
                            + "  \t\t        ,0 AS `TotalPVBank`\t\t\t\t\t\t\t\t"
                            + "\t\t\tFROM `bankwithdraws`"
                            + "\t\t\twhere 1 >0 " + forExpenses + ""
                            + (isNotBlank(filter) ? " and `UserID`=" + filter + "" : "")
                            /*___________________________________________Payment Vouchers (Cash)_________________________________*/
                            + "\t\t\tunion  select "
                            + "\t\t\t0 AS `TotalQuotations`"
                            + "\t\t\t,0 AS `TotalInvoices` "
                            + "\t\t\t,0 AS `TotalReceipts`"
                            + "\t\t\t,0 AS `TotalCashReceived` "
                            + "\t\t\t,0 AS `TotalPaidToBank`"
                            + "\t\t\t,0 AS `TotalCreditJournals` "
                            + "\t\t\t,0 AS `TotalDebitJournals` "
                            + "\t\t\t,0 AS `TotalExpenses` "
                            + "\t\t\t,0 AS `TotalExpensesBank` "
                            + "\t\t\t,0 AS `TotalBankedCash` "
                            + "\t\t\t,0 AS `TotalBankWithdrawn`"
                            + "\t\t\t,ifnull(sum( `Amount`" + gcExchange + " ) ,0) AS `TotalPVCash`"
                            + "  \t\t        ,0 AS `TotalPVBank` "
                            + "\t\t\tFROM `pvoucher`"
                            + "\t\t\twhere `Approved`=1 and `Mode`='0' " + optional3 + ""
                            + (isNotBlank(filter) ? " and `UserID`=" + filter + "" : "")
                            /*___________________________________________Payment Vouchers (Bank)_________________________________*/
                            + "\t\t\tunion  select "
                            + "\t\t\t0 AS `TotalQuotations`"
                            + "\t\t\t,0 AS `TotalInvoices` "
                            + "\t\t\t,0 AS `TotalReceipts`"
                            + "\t\t\t,0 AS `TotalCashReceived` "
                            + "\t\t\t,0 AS `TotalPaidToBank`"
                            + "\t\t\t,0 AS `TotalCreditJournals` "
                            + "\t\t\t,0 AS `TotalDebitJournals` "
                            + "\t\t\t,0 AS `TotalExpenses` "
                            + "\t\t\t,0 AS `TotalExpensesBank` "
                            + "\t\t\t,0 AS `TotalBankedCash` "
                            + "\t\t\t,0 AS `TotalBankWithdrawn`\t\t\t"
                            + "  \t\t        ,0 AS `TotalPVCash` "
                            + "\t\t\t,ifnull(sum( `Amount`" + gcExchange + " ) ,0) AS `TotalPVBank`"
                            + "\t\t\tFROM `pvoucher`"
                            + "\t\t\twhere `Approved`=1 and `Mode`!='0' " + optional3 + ""
                            + (isNotBlank(filter) ? " and `UserID`=" + filter + "" : "") + "\t\t\t"
                            + "\t\t\t) as `Data` ");

                    // The outer select contains only aggregates and no GROUP BY, so it yields
                    // exactly one row and next() moves onto it. Plain UNION drops duplicate rows,
                    // but each sub-select puts its sum in a different column, so only all-zero
                    // rows can coincide, and dropping those leaves every outer sum unchanged.
                    qry.next();

                    // Populate report data for this period.
                    table[k + 1][1] = defaultIfBlank(qry.getString("TotalQuotations"), userContext.getCurrencyHtmlEntityByText(currency));
                    // Each cell reads the alias of the same measure, with the currency entity for
                    // currency passed to defaultIfBlank as the fallback. Because every sum is
                    // wrapped in ifnull(...,0), a period with no matching rows yields 0 rather
                    // than NULL.
                    table[k + 1][2] = defaultIfBlank(qry.getString("TotalInvoices"), userContext.getCurrencyHtmlEntityByText(currency));
                    table[k + 1][3] = defaultIfBlank(qry.getString("TotalReceipts"), userContext.getCurrencyHtmlEntityByText(currency));
                    table[k + 1][4] = defaultIfBlank(qry.getString("TotalCashReceived"), userContext.getCurrencyHtmlEntityByText(currency));
                    table[k + 1][5] = defaultIfBlank(qry.getString("TotalPaidToBank"), userContext.getCurrencyHtmlEntityByText(currency));
                    table[k + 1][6] = defaultIfBlank(qry.getString("TotalCreditJournals"), userContext.getCurrencyHtmlEntityByText(currency));
                    table[k + 1][7] = defaultIfBlank(qry.getString("TotalDebitJournals"), userContext.getCurrencyHtmlEntityByText(currency));
                    table[k + 1][8] = defaultIfBlank(qry.getString("TotalExpenses"), userContext.getCurrencyHtmlEntityByText(currency));

                    table[k + 1][9] = defaultIfBlank(qry.getString("TotalExpensesBank"), userContext.getCurrencyHtmlEntityByText(currency));
                    // Column 10 reads TotalBankedCash, the bankedcash total shown under the Bank
                    // Lodg. header.
                    table[k + 1][10] = defaultIfBlank(qry.getString("TotalBankedCash"), userContext.getCurrencyHtmlEntityByText(currency));

                    /*-------------------------------------     Bank Withdrawn ------------------------------------------*/
                    table[k + 1][11] = defaultIfBlank(qry.getString("TotalBankWithdrawn"), userContext.getCurrencyHtmlEntityByText(currency));

                    /*-------------------------------------     PV Cash ------------------------------------------*/
                    table[k + 1][12] = defaultIfBlank(qry.getString("TotalPVCash"), userContext.getCurrencyHtmlEntityByText(currency));
                    /*-------------------------------------     PV Bank ------------------------------------------*/
                    table[k + 1][13] = defaultIfBlank(qry.getString("TotalPVBank"), userContext.getCurrencyHtmlEntityByText(currency));

                    // Closing inside the loop releases each period's result before the next
                    // period's query is built.
                    qry.close();
                }

                // removeZeroRows is applied to the finished array, header included, before
                // appendTable renders it, so any period it removes never reaches the page.
                appendTable(reportHtml, removeZeroRows(table));
                break;

            // Mode 5, like mode 4, leaves reportHtml empty.
            case 5:
                break;

        }

        // Runs for every mode, passing the translated report title, the collected HTML and rpMode.
        renderResponse(request, response, database, userContext, translateLabel(userContext, "Periodic Financial Summary Comparison"), reportHtml, rpMode);
    }

    @Override
    public String getServletInfo() {
        // Returns a fixed description that repeats the servlet name used in the annotation.
        return "Servlet/Page Reports_PeriodicFsummaryCompare";
    }
}
