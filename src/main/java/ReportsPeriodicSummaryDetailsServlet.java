/*
 * Builds an HTML table of daily financial totals, one row per currency per day, for the date range
 * a request gives. Only the default branch of the rpMode switch builds it; the mode numbers 1 to 5
 * leave the output empty. The code first resolves an optional user filter and a location filter.
 * It then expands the start and stop dates into a list of days with database date functions. For
 * each day it runs one UNION query over thirteen sources and turns each result row into a table
 * row with drill-down links. Finally it passes the HTML to renderResponse.
 */
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Two URL patterns point at this one servlet, so the bare path and the same path ending in .jsp
 * reach the same processRequest.
 */
@WebServlet(name = "Reports_PeriodicFsummaryDetails", urlPatterns = {"/Reports_PeriodicFsummaryDetails", "/Reports_PeriodicFsummaryDetails.jsp"})
public class ReportsPeriodicSummaryDetailsServlet extends BaseServlet {

    // Builds the whole report in one pass into rawDataString and then hands it to renderResponse
    // with rpMode. The report is built only in the default case of the switch. For any other mode
    // the builder is still empty when it is rendered.
    @Override
    public void processRequest(HttpServletRequest request, HttpServletResponse response, MySqlDatabase database, UserContext userContext) {
        renderPage(request, response, userContext, database);
        hasModuleAccess(request, userContext, database, "52", true);
        getScriptName(request);
        // Every fragment of the page is appended here in order: the table head, one row per day
        // and currency, and then the closing tags. Because the rows are emitted while result sets
        // are being read, the row order follows the day loop and then the order the database
        // returns.
        StringBuilder rawDataString = new StringBuilder();

        // rpMode picks the branch of the switch below and is passed on to renderResponse at the
        // end, so it affects both the content and the final rendering.
        int rpMode = getIntParam(request, "rpMode");

        // extraSql holds the location condition shared by all thirteen sub-selects through the
        // QueryStr strings. locID is reused in every drill-down link, so both are declared outside
        // the switch.
        String extraSql = "";
        String locID = "";

        // Cases 1 to 5 break straight away with no output, so only a value outside 1 to 5 produces
        // the report table.
        switch (rpMode) {
            case 1: {
                break;
            }
            case 2: {
                break;
            }
            case 3: {
                break;
            }
            case 4: {
                break;
            }
            case 5: {
                break;
            }
            default: {
                // Stays empty unless a numeric UserID was sent. An empty value means every
                // sub-select runs without a user condition and every link carries an empty UserID
                // or Issuedby.
                String userIDStrSql = "";
                // the user id is put into the SQL unquoted, so only whole numbers are taken
                if (isNotNullString(getParamString(request, "UserID"))
                        && getParamString(request, "UserID").matches("-?\\d+")) {
                    userIDStrSql = getParamString(request, "UserID");
                }

                // buildLocationFilter supplies the starting location. A non-empty "l" parameter
                // then replaces it with the location held in the user context, so that parameter
                // takes priority.
                locID = buildLocationFilter(request, userContext, database);

                if (isNotNullString(getParamString(request, "l"))) {
                    locID = userContext.getLocationId() + "";
                }
                // When a location is present, each date condition becomes, for example, "and
                // `DateTime`='…' and `LocationID`='7'" for location 7. This means every table in
                // the UNION must have a LocationID column.
                if (isNotBlank(locID)) {
                    extraSql = " and `LocationID`='" + locID + "'";
                } else {
                    extraSql = "";
                }

                // Both dates come back as strings and are put straight into the DATEDIFF, DATE_ADD
                // and per-day equality conditions below. The day list and every filter therefore
                // use the form these strings take.
                String startDate = getZonedDateParam(request, userContext, "startDate");
                String stopDate = getZonedDateParam(request, userContext, "stopDate");

                // Writes fifteen header cells: Date, thirteen totals and Cash Balance. Each data
                // row below writes exactly fifteen cells in the same order, so a column added or
                // moved here must also be added or moved in the row builder. All headers except
                // Date carry the remove_c_ifempty class.
                appendString(rawDataString, new StringBuilder().append("<h3 class='underline'>").append(translateLabel(userContext, "Financial details for the specified duration")).
                        append("</h3>").append("    <div class=\"scrolldiv table-responsive\">")
                        .append("\t\t<table   class=\"advtablesorter table table-condensed table-striped table-hover\"   >  \n")
                        .append("    <thead>").append("    \t <tr>\t\t\t\t\n")

                        .append("<th>").append(translateLabel(userContext, "Date")).append("</th>")
                        .append("<th class='remove_c_ifempty'>").append(userContext.getQuotationLabel()).append("</th>")
                        .append("<th class='remove_c_ifempty'>").append(userContext.getInvoiceLabel()).append("</th>")
                        .append("<th class='remove_c_ifempty'>").append(translateLabel(userContext, "Receipts")).append("</th>")
                        .append("<th class='remove_c_ifempty'>").append(translateLabel(userContext, "Cash Received")).append("</th>")
                        .append("<th class='remove_c_ifempty'>").append(translateLabel(userContext, "Paid To Bank")).append("</th>")
                        .append("<th class='remove_c_ifempty' title=\"Credit ").append(userContext.getFundNoteLabel()).append("\" >C. ").append(userContext.getFundNoteLabel()).append("</th>")
                        .append("<th class='remove_c_ifempty' title=\"Debit ").append(userContext.getFundNoteLabel()).append("\" >D. ").append(userContext.getFundNoteLabel()).append("</th>")
                        .append("<th class='remove_c_ifempty'>Expenses (Cash)</th>")
                        .append("<th class='remove_c_ifempty'>Expenses (Bank)</th>")
                        .append("<th class='remove_c_ifempty'  title=\"Bank Lodgements\">").append(translateLabel(userContext, "Bank  Lodg.")).append("</th>")
                        .append("<th class='remove_c_ifempty' title=\"Bank Withdrawals\" >").append(translateLabel(userContext, "Bank Withd.")).append("</th>")
                        .append("<th class='remove_c_ifempty'  title=\"Payment Voucher Cash\">").append(translateLabel(userContext, "PVC")).append("</th>")
                        .append("<th class='remove_c_ifempty' title=\"Payment Voucher Bank\" >").append(translateLabel(userContext, "PVB")).append("</th>")
                        .append("<th class='remove_c_ifempty'>").append(translateLabel(userContext, "Cash Balance")).append("</th>  \n")

                        .append("     \n")
                        .append("</tr> \n")
                        .append("</thead>")
                        .append("<tbody>").toString());

                // The database computes stop minus start in days. For example, a stop date two
                // days after the start date gives 2. The result is read once and the cursor is
                // closed before the day list is built.
                QueryResult cResult = database.executeQuery("SELECT DATEDIFF('" + stopDate + "','" + startDate + "') as `data`");
                cResult.next();
                int dF = cResult.getInt("data");
                cResult.close();
                // A stop date earlier than the start date gives a negative difference. The loop is
                // then skipped, and the page shows the header and the closing tags with no rows.
                if (dF > -1) {
                    // The array has dF + 1 slots so that both end dates are included. With a
                    // difference of 2 there are three days: start, start + 1 and start + 2.
                    String[] dueDt = new String[dF + 1];

                    dueDt[0] = startDate;

                    // Each later day is computed by DATE_ADD in MySQL, so month and year rollovers
                    // are handled by the database. Each day costs a round trip: a difference of 29
                    // means 29 DATE_ADD queries here and then 30 aggregate queries below.
                    for (int i = 1; i < (dF + 1); i++) {
                        cResult = database.executeQuery("SELECT DATE_ADD('" + startDate + "', INTERVAL " + i + " DAY) as `Data`");
                        cResult.next();
                        dueDt[i] = cResult.getString("Data");
                        cResult.close();
                    }

                    int dueCount = lengthOf(dueDt);
                    // Visits the days in ascending order, so the table rows are grouped by day.
                    // Within a day there is one row for each currency that had activity.
                    for (int LoopA = 0; LoopA < dueCount; LoopA++) {
                        String dateX = dueDt[LoopA];

                        // Four date conditions exist because the source tables name their date
                        // column differently. DateTime is used for quotations, invoices, receipts,
                        // journals and expenses; DateDeposited for banked cash; DateWithDrawn for
                        // withdrawals; and Date for payment vouchers. Each condition matches the
                        // day string by plain equality, and each has the location condition
                        // appended.
                        String QueryStr2 = " and `DateTime`='" + dateX + "'" + extraSql;
                        String QueryStr2v = " and `DateDeposited`='" + dateX + "'" + extraSql;
                        String QueryStr2vv = " and `DateWithDrawn`='" + dateX + "'" + extraSql;

                        String QueryStr3 = " and `Date`='" + dateX + "'" + extraSql;// Payment Vouchers

                        // Each inner branch sums one measure per currency for the day and puts
                        // zero in the other twelve columns. The outer GROUP BY Currency then
                        // merges them into one row per currency. Because each branch fills a
                        // different column, UNION's removal of duplicates can only merge rows that
                        // are zero everywhere, and that leaves the sums unchanged. The branches
                        // cover quotations and invoices (Total + Vat), all receipts, receipts with
                        // PaymentMode '0' and '1', journals of Type 1 and 0 filtered by Issuedby,
                        // and approved expenses with FundFrom 0 and 1. They also cover approved
                        // banked cash with FundSource 0, all withdrawals, and approved vouchers
                        // with Mode '0' and any other Mode. A currency with no rows in any branch
                        // for that day gives no output row.
                        cResult = database.executeQuery("\t\t\t select \t\t\t`Currency`" +
                                "\t\t\t,ifnull(sum( `Data`.`TotalQuotations` ),0) AS `TotalQuotations`" +
                                "\t\t\t,ifnull(sum( `Data`.`TotalInvoices` ),0) AS `TotalInvoices`" +
                                "\t\t\t,ifnull(sum(`Data`.`TotalReceipts`),0) AS `TotalReceipts`" +
                                "\t\t\t,ifnull(sum(`Data`.`TotalCashReceived`),0) AS `TotalCashReceived`" +
                                "\t\t\t,ifnull(sum(`Data`.`TotalPaidToBank`),0) AS `TotalPaidToBank`" +
                                "\t\t\t,ifnull(sum( `Data`.`TotalCreditJournals` ) ,0) AS `TotalCreditJournals`" +
                                "\t\t\t,ifnull(sum(`Data`. `TotalDebitJournals` ) ,0) AS `TotalDebitJournals`" +
                                "\t\t\t,ifnull(sum( `Data`.`TotalExpenses` ) ,0) AS `TotalExpenses` " +
                                "\t\t\t,ifnull(sum( `Data`.`TotalExpensesBank` ),0) as `TotalExpensesBank` " +
                                "\t\t\t,ifnull(sum( `Data`.`TotalBankedCash`),0)  as `TotalBankedCash`" +
                                "\t\t\t\t,ifnull(sum( `Data`.`TotalBankWithdrawn`),0)  as `TotalBankWithdrawn`" +
                                "\t\t\t\t\t\t\t\t,ifnull(sum( `Data`.`TotalPVCash`),0)  as `TotalPVCash`" +
                                "\t\t\t\t,ifnull(sum( `Data`.`TotalPVBank`),0)  as `TotalPVBank`" +
                                "\t\t\t\t\t from (" +
                                "\t\t\t                      select                       `Currency`" +
                                "\t\t\t,ifnull(sum( `Total` + `Vat` ) ,0) AS `TotalQuotations` " +
                                "\t\t\t,0 AS `TotalInvoices`" +
                                "\t\t\t,0 AS `TotalReceipts`" +
                                "\t\t\t,0 AS `TotalCashReceived`" +
                                "\t\t\t,0 AS `TotalPaidToBank`" +
                                "\t\t\t,0 AS `TotalCreditJournals` " +
                                "\t\t\t,0 AS `TotalDebitJournals` " +
                                "\t\t\t,0 AS `TotalExpenses` " +
                                "\t\t\t,0 AS `TotalExpensesBank` " +
                                "\t\t\t,0 AS `TotalBankedCash`" +
                                "     ,0 AS `TotalBankWithdrawn`" +
                                "\t\t\t\t\t\t\t\t\t\t\t,0 AS `TotalPVCash`" +
                                "   \t\t        ,0 AS `TotalPVBank`" +
                                "\t\t\t\t\t\t\t\t\t\t\tFROM `invoicep`" +
                                "\t\t\twhere 1 >0 " + QueryStr2 + "" + (isNotBlank(userIDStrSql) ? " and `UserID`=" + userIDStrSql + "" : "") +
                                "\t\t\tGROUP BY `Currency`\t\t" +
                                "\t\t\t" +
                                "                       union  select " +
                                "                      `Currency`" +
                                "\t\t\t,0 AS `TotalQuotations`" +
                                "\t\t\t,ifnull(sum( `Total` + `Vat` ) ,0) AS `TotalInvoices` " +
                                "\t\t\t,0 AS `TotalReceipts`" +
                                "\t\t\t,0 AS `TotalCashReceived`" +
                                "\t\t\t,0 AS `TotalPaidToBank`" +
                                "\t\t\t,0 AS `TotalCreditJournals` " +
                                "\t\t\t,0 AS `TotalDebitJournals` " +
                                "\t\t\t,0 AS `TotalExpenses` " +
                                "\t\t\t,0 AS `TotalExpensesBank` " +
                                "\t\t\t,0 AS `TotalBankedCash` " +
                                "  \t\t        ,0 AS `TotalBankWithdrawn`\t\t\t\t\t\t\t\t" +
                                "\t\t\t,0 AS `TotalPVCash` " +
                                "  \t\t        ,0 AS `TotalPVBank`\t\t\t\t\t\t\t\t" +
                                "\t\t\tFROM `invoice`" +
                                "\t\t\twhere 1 >0 " + QueryStr2 + "" + (isNotBlank(userIDStrSql) ? " and `UserID`=" + userIDStrSql + "" : "") +
                                "\t\t\tGROUP BY `Currency`\t\t" +
                                "\t\t\t" +
                                "\t\t\tunion  select " +
                                "\t\t\t`Currency`" +
                                "\t\t\t,0 AS `TotalQuotations`" +
                                "\t\t\t,0 AS `TotalInvoices` " +
                                "\t\t\t,ifnull(sum( `Amount` ) ,0) AS `TotalReceipts`" +
                                "\t\t\t,0 AS `TotalCashReceived`" +
                                "\t\t\t,0 AS `TotalPaidToBank`" +
                                "\t\t\t,0 AS `TotalCreditJournals` " +
                                "\t\t\t,0 AS `TotalDebitJournals` " +
                                "\t\t\t,0 AS `TotalExpenses` " +
                                "\t\t\t,0 AS `TotalExpensesBank` " +
                                "\t\t\t,0 AS `TotalBankedCash` " +
                                "\t\t\t,0 AS `TotalBankWithdrawn`\t\t\t" +
                                "\t\t\t,0 AS `TotalPVCash` " +
                                "  \t\t        ,0 AS `TotalPVBank`\t\t\t\t\t\t\t\t" +
                                "\t\t\tFROM `receipts`" +
                                "\t\t\twhere 1 >0 " + QueryStr2 + "" + (isNotBlank(userIDStrSql) ? " and `UserID`=" + userIDStrSql + "" : "") +
                                "\t\t\tGROUP BY `Currency`\t\t\t" +
                                "\t\t\t" +
                                "\t\t\tunion  select " +
                                "\t\t\t`Currency`" +
                                "\t\t\t,0 AS `TotalQuotations`" +
                                "\t\t\t,0 AS `TotalInvoices` " +
                                "\t\t\t,0 AS `TotalReceipts`" +
                                "\t\t\t,ifnull(sum( `Amount` ) ,0) AS `TotalCashReceived`" +
                                "\t\t\t,0 AS `TotalPaidToBank`" +
                                "\t\t\t,0 AS `TotalCreditJournals` " +
                                "\t\t\t,0 AS `TotalDebitJournals` " +
                                "\t\t\t,0 AS `TotalExpenses` " +
                                "\t\t\t,0 AS `TotalExpensesBank` " +
                                "\t\t\t,0 AS `TotalBankedCash` " +
                                "\t\t\t,0 AS `TotalBankWithdrawn`\t\t\t" +
                                "\t\t\t,0 AS `TotalPVCash` " +
                                "  \t\t        ,0 AS `TotalPVBank`\t\t\t\t\t\t\t\t" +
                                "\t\t\tFROM `receipts`" +
                                "\t\t\twhere `PaymentMode`='0' " + QueryStr2 + "" + (isNotBlank(userIDStrSql) ? " and `UserID`=" + userIDStrSql + "" : "") +
                                "\t\t\tGROUP BY `Currency`\t\t\t" +
                                "\t\t\tunion  select " +
                                "\t\t\t`Currency`" +
                                "\t\t\t,0 AS `TotalQuotations`" +
                                "\t\t\t,0 AS `TotalInvoices` " +
                                "\t\t\t,0 AS `TotalReceipts`" +
                                "\t\t\t,0 AS `TotalCashReceived`" +
                                "\t\t\t,ifnull(sum( `Amount` ) ,0) AS `TotalPaidToBank`" +
                                "\t\t\t,0 AS `TotalCreditJournals` " +
                                "\t\t\t,0 AS `TotalDebitJournals` " +
                                "\t\t\t,0 AS `TotalExpenses` " +
                                "\t\t\t,0 AS `TotalExpensesBank` " +
                                "\t\t\t,0 AS `TotalBankedCash` " +
                                "\t\t\t,0 AS `TotalBankWithdrawn`\t\t\t" +
                                "\t\t\t,0 AS `TotalPVCash` " +
                                "  \t\t        ,0 AS `TotalPVBank`\t\t\t\t\t\t\t\t" +
                                "\t\t\tFROM `receipts`" +
                                "\t\t\twhere `PaymentMode`='1' " + QueryStr2 + "" + (isNotBlank(userIDStrSql) ? " and `UserID`=" + userIDStrSql + "" : "") +
                                "\t\t\tGROUP BY `Currency`\t\t\t" +
                                "\t\t\tunion SELECT " +
                                "\t\t\t\t\t\t" +
                                "\t\t\t`Currency`" +
                                "\t\t\t,0 AS `TotalQuotations`" +
                                "\t\t\t,0 AS `TotalInvoices` " +
                                "\t\t\t,0 AS `TotalReceipts`" +
                                "\t\t\t,0 AS `TotalCashReceived`" +
                                "\t\t\t,0 AS `TotalPaidToBank`" +
                                "\t\t\t,ifnull(sum( `Amount` ) ,0) AS `TotalCreditJournals` " +
                                "\t\t\t,0 AS `TotalDebitJournals` " +
                                "\t\t\t,0 AS `TotalExpenses` " +
                                "\t\t\t,0 AS `TotalExpensesBank` " +
                                "\t\t\t,0 AS `TotalBankedCash` " +
                                "\t\t\t,0 AS `TotalBankWithdrawn`\t\t\t" +
                                "\t\t\t,0 AS `TotalPVCash` " +
                                "  \t\t        ,0 AS `TotalPVBank`\t\t\t\t\t\t\t\t" +
                                "\t\t\tFROM `journals`" +
                                "\t\t\tWHERE `Type`=1 " + QueryStr2 + "" + (isNotBlank(userIDStrSql) ? " and `Issuedby`=" + userIDStrSql + "" : "") +
                                "\t\t\tGROUP BY `Currency`" +
                                "\t\t\t" +
                                "\t\t\tunion SELECT " +
                                "\t\t\t\t\t" +
                                "\t\t\t`Currency`" +
                                "\t\t\t,0 AS `TotalQuotations`" +
                                "\t\t\t,0 AS `TotalInvoices` " +
                                "\t\t\t,0 AS `TotalReceipts`" +
                                "\t\t\t,0 AS `TotalCashReceived`" +
                                "\t\t\t,0 AS `TotalPaidToBank`" +
                                "\t\t\t,0 AS `TotalCreditJournals` " +
                                "\t\t\t,ifnull(sum( `Amount` ) ,0) AS `TotalDebitJournals`" +
                                "\t\t\t,0 AS `TotalExpenses` " +
                                "\t\t\t,0 AS `TotalExpensesBank` " +
                                "\t\t\t,0 AS `TotalBankedCash` " +
                                "\t\t\t,0 AS `TotalBankWithdrawn`\t\t\t" +
                                "\t\t\t,0 AS `TotalPVCash` " +
                                "  \t\t        ,0 AS `TotalPVBank`\t\t\t\t\t\t\t\t" +
                                "\t\t\tFROM `journals`" +
                                "\t\t\tWHERE `Type`=0 " + QueryStr2 + "" + (isNotBlank(userIDStrSql) ? " and `Issuedby`=" + userIDStrSql + "" : "") +
                                "\t\t\tGROUP BY `Currency`" +
                                "\t\t\t\t\t\t" +
                                "\t\t\tunion SELECT " +
                                "\t\t\t\t\t" +
                                "\t\t\t`Currency`" +
                                "\t\t\t,0 AS `TotalQuotations`" +
                                "\t\t\t,0 AS `TotalInvoices` " +
                                "\t\t\t,0 AS `TotalReceipts`" +
                                "\t\t\t,0 AS `TotalCashReceived`" +
                                "\t\t\t,0 AS `TotalPaidToBank`" +
                                "\t\t\t,0 AS `TotalCreditJournals` " +
                                "\t\t\t,0 AS `TotalDebitJournals` " +
                                "\t\t\t,ifnull(sum( `Amount` ) ,0) AS `TotalExpenses`" +
                                "\t\t\t,0 AS `TotalExpensesBank` " +
                                "\t\t\t,0 AS `TotalBankedCash` " +
                                "\t\t\t,0 AS `TotalBankWithdrawn`\t\t\t" +
                                "\t\t\t,0 AS `TotalPVCash` " +
                                "  \t\t        ,0 AS `TotalPVBank`\t\t\t\t\t\t\t\t" +
                                "\t\t\tFROM `expensies`" +
                                "\t\t\twhere `Approved`=1 and `FundFrom`=0 " + QueryStr2 + "" + (isNotBlank(userIDStrSql) ? " and `UserID`=" + userIDStrSql + "" : "") +
                                "\t\t\tGROUP BY `Currency`" +
                                "\t\t\tunion SELECT " +
                                "\t\t\t`Currency`" +
                                "\t\t\t,0 AS `TotalQuotations`" +
                                "\t\t\t,0 AS `TotalInvoices` " +
                                "\t\t\t,0 AS `TotalReceipts`" +
                                "\t\t\t,0 AS `TotalCashReceived`" +
                                "\t\t\t,0 AS `TotalPaidToBank`" +
                                "\t\t\t,0 AS `TotalCreditJournals` " +
                                "\t\t\t,0 AS `TotalDebitJournals` " +
                                "\t\t\t,0 AS `TotalExpenses` " +
                                "\t\t\t,ifnull(sum( `Amount` ) ,0) AS `TotalExpensesBank`" +
                                "\t\t\t,0 AS `TotalBankedCash` " +
                                "\t\t\t,0 AS `TotalBankWithdrawn`\t\t\t" +
                                "\t\t\t,0 AS `TotalPVCash` " +
                                "  \t\t        ,0 AS `TotalPVBank`\t\t\t\t\t\t\t\t" +
                                "\t\t\tFROM `expensies`" +
                                "\t\t\twhere `Approved`=1 and `FundFrom`=1 " + QueryStr2 + "" + (isNotBlank(userIDStrSql) ? " and `UserID`=" + userIDStrSql + "" : "") +
                                "\t\t\tGROUP BY `Currency`" +
                                "\t\t\t" +
                                "\t\t\tunion SELECT\t" +
                                "\t\t\t\t\t" +
                                "\t\t\t`Currency`" +
                                "\t\t\t,0 AS `TotalQuotations`" +
                                "\t\t\t,0 AS `TotalInvoices` " +
                                "\t\t\t,0 AS `TotalReceipts`" +
                                "\t\t\t,0 AS `TotalCashReceived`" +
                                "\t\t\t,0 AS `TotalPaidToBank`" +
                                "\t\t\t,0 AS `TotalCreditJournals` " +
                                "\t\t\t,0 AS `TotalDebitJournals` " +
                                "\t\t\t,0 AS `TotalExpenses`" +
                                "\t\t\t,0 AS `TotalExpensesBank` " +
                                "\t\t\t, ifnull(sum( `Amount` ) ,0) AS `TotalBankedCash`" +
                                "\t\t\t,0 AS `TotalBankWithdrawn` \t\t\t" +
                                "\t\t\t,0 AS `TotalPVCash` " +
                                "  \t\t        ,0 AS `TotalPVBank`\t\t\t\t\t\t\t\t" +
                                "\t\t\tFROM `bankedcash`" +
                                "\t\t\twhere `Approved`=1 and `FundSource`=0  " + QueryStr2v + "" + (isNotBlank(userIDStrSql) ? " and `UserID`=" + userIDStrSql + "" : "") +
                                "\t\t\tGROUP BY `Currency`" +
                                "\t\t\t" +
                                "\t\t\tunion SELECT\t" +
                                "\t\t\t\t\t" +
                                "\t\t\t`Currency`" +
                                "\t\t\t,0 AS `TotalQuotations`" +
                                "\t\t\t,0 AS `TotalInvoices` " +
                                "\t\t\t,0 AS `TotalReceipts`" +
                                "\t\t\t,0 AS `TotalCashReceived`" +
                                "\t\t\t,0 AS `TotalPaidToBank`" +
                                "\t\t\t,0 AS `TotalCreditJournals` " +
                                "\t\t\t,0 AS `TotalDebitJournals` " +
                                "\t\t\t,0 AS `TotalExpenses`" +
                                "\t\t\t,0 AS `TotalExpensesBank` " +
                                "\t\t\t,0 AS `TotalBankedCash`" +
                                "\t\t\t,ifnull(sum( `Amount` ) ,0) AS `TotalBankWithdrawn` \t\t\t" +
                                "\t\t\t,0 AS `TotalPVCash` " +
                                "  \t\t        ,0 AS `TotalPVBank`\t\t\t\t\t\t\t\t" +
                                "\t\t\tFROM `bankwithdraws`" +
                                "\t\t\twhere 1 >0 " + QueryStr2vv + "" + (isNotBlank(userIDStrSql) ? " and `UserID`=" + userIDStrSql + "" : "") +
                                "\t\t\tGROUP BY `Currency`" +
                                "\t\t\tunion  select " +
                                "\t\t\t`Currency`" +
                                "\t\t\t,0 AS `TotalQuotations`" +
                                "\t\t\t,0 AS `TotalInvoices` " +
                                "\t\t\t,0 AS `TotalReceipts`" +
                                "\t\t\t,0 AS `TotalCashReceived` " +
                                "\t\t\t,0 AS `TotalPaidToBank`" +
                                "\t\t\t,0 AS `TotalCreditJournals` " +
                                "\t\t\t,0 AS `TotalDebitJournals` " +
                                "\t\t\t,0 AS `TotalExpenses` " +
                                "\t\t\t,0 AS `TotalExpensesBank` " +
                                "\t\t\t,0 AS `TotalBankedCash` " +
                                "\t\t\t,0 AS `TotalBankWithdrawn`\t\t\t" +
                                "\t\t\t,ifnull(sum( `Amount` ) ,0) AS `TotalPVCash`" +
                                "  \t\t        ,0 AS `TotalPVBank` " +
                                "\t\t\tFROM `pvoucher`" +
                                "\t\t\twhere `Approved`=1 and `Mode`='0' " + QueryStr3 + "" + (isNotBlank(userIDStrSql) ? " and `UserID`=" + userIDStrSql + "" : "") +
                                "\t\t\tGROUP BY `Currency`\t\t\t" +
                                "\t\t\tunion  select " +
                                "\t\t\t`Currency`" +
                                "\t\t\t,0 AS `TotalQuotations`" +
                                "\t\t\t,0 AS `TotalInvoices` " +
                                "\t\t\t,0 AS `TotalReceipts`" +
                                "\t\t\t,0 AS `TotalCashReceived` " +
                                "\t\t\t,0 AS `TotalPaidToBank`" +
                                "\t\t\t,0 AS `TotalCreditJournals` " +
                                "\t\t\t,0 AS `TotalDebitJournals` " +
                                "\t\t\t,0 AS `TotalExpenses` " +
                                "\t\t\t,0 AS `TotalExpensesBank` " +
                                "\t\t\t,0 AS `TotalBankedCash` " +
                                "\t\t\t,0 AS `TotalBankWithdrawn`\t\t\t" +
                                "  \t\t        ,0 AS `TotalPVCash` " +
                                "\t\t\t,ifnull(sum( `Amount` ) ,0) AS `TotalPVBank`" +
                                "\t\t\tFROM `pvoucher`" +
                                "\t\t\twhere `Approved`=1 and `Mode`!='0' " + QueryStr3 + "" + (isNotBlank(userIDStrSql) ? " and `UserID`=" + userIDStrSql + "" : "") +
                                "\t\t\tGROUP BY `Currency`\t\t\t" +
                                "\t\t\t" +
                                "\t\t\t) as `Data` GROUP BY `Data`.`Currency`\t  ");

                        int rowCount = 0;
                        int index = 0;
                        // Each row returned here is one currency on the current day. A day with no
                        // activity in any source adds nothing to the table.
                        while (cResult.next()) {
                            if (index == 1) {
                                index = 0;
                            } else {
                                index = 1;
                            }
                            rowCount++;
                            // The cash balance is cash receipts minus cash expenses, minus cash
                            // taken to the bank, minus cash payment vouchers. Bank-side columns
                            // and withdrawals are not included. For example, 500 received, 120
                            // spent, 300 banked and 30 in vouchers give 50. The balance covers
                            // only this day and currency and is not carried over to the next row.
                            double b = cResult.getDouble("TotalCashReceived") - cResult.getDouble("TotalExpenses") - cResult.getDouble("TotalBankedCash") - cResult.getDouble("TotalPVCash");

                            // The query day is passed through convertDateFromZone with the user's
                            // offset. The result is both the displayed date and the start and stop
                            // values of every link, so each link is scoped to a single day.
                            String dateXt = convertDateFromZone(userContext.timeZoneOffset, dateX, "");
                            // The currency id is resolved once per row. It is used as the prefix
                            // for all fourteen amounts formatted in this row, including the
                            // balance.
                            String cur = userContext.getCurrencyEntityById(cResult.getInt("Currency"));
                            // The numeric currency id is carried in every link. The drill-down
                            // pages then receive the same currency filter that grouped this row.
                            String link = "&Currency=" + cResult.getInt("Currency");


                            // Each of the thirteen total cells links to a view page with the same
                            // currency, the same single day, the user filter and the location.
                            // Split columns add their discriminator so the target page matches the
                            // branch of the query: PaymentMode 0 or 1, Type 1 or 0, FundFrom 0 or
                            // 1, and PMode 0 or 1. The journal links send the user as Issuedby
                            // because the journal branches filter on that column.
                            appendString(rawDataString, new StringBuilder().append("<tr>").append("<td>").append(dateXt).append("</td>")
                                    .append("<td><a href='Sales_PInvoiceView.jsp?autosubmit=1").append(link).append("&startDate=").append(dateXt).append("&stopDate=").append(dateXt).append("&UserID=").append(userIDStrSql).append("&LocationID=").append(locID).append("' title='View Details'>").append(formatDoubleWithPrefix(cResult.getDouble("TotalQuotations"), cur)).append("</a></td>")
                                    .append("<td><a href='Sales_InvoiceView.jsp?autosubmit=1").append(link).append("&startDate=").append(dateXt).append("&stopDate=").append(dateXt).append("&UserID=").append(userIDStrSql).append("&LocationID=").append(locID).append("' title='View Details'>").append(formatDoubleWithPrefix(cResult.getDouble("TotalInvoices"), cur)).append("</a></td>")
                                    .append("<td><a href='Sales_ReceiptView.jsp?autosubmit=1").append(link).append("&startDate=").append(dateXt).append("&stopDate=").append(dateXt).append("&UserID=").append(userIDStrSql).append("&LocationID=").append(locID).append("' title='View Details'>").append(formatDoubleWithPrefix(cResult.getDouble("TotalReceipts"), cur)).append("</a></td>")
                                    .append("<td><a href='Sales_ReceiptView.jsp?autosubmit=1").append(link).append("&PaymentMode=0&startDate=").append(dateXt).append("&stopDate=").append(dateXt).append("&UserID=").append(userIDStrSql).append("&LocationID=").append(locID).append("' title='View Details'>").append(formatDoubleWithPrefix(cResult.getDouble("TotalCashReceived"), cur)).append("</a></td>")
                                    .append("<td><a href='Sales_ReceiptView.jsp?autosubmit=1").append(link).append("&PaymentMode=1&startDate=").append(dateXt).append("&stopDate=").append(dateXt).append("&UserID=").append(userIDStrSql).append("&LocationID=").append(locID).append("' title='View Details'>").append(formatDoubleWithPrefix(cResult.getDouble("TotalPaidToBank"), cur)).append("</a></td>")
                                    .append("<td><a href='Sales_JournalView.jsp?autosubmit=1").append(link).append("&Type=1&startDate=").append(dateXt).append("&stopDate=").append(dateXt).append("&Issuedby=").append(userIDStrSql).append("&LocationID=").append(locID).append("' title='View Details'>").append(formatDoubleWithPrefix(cResult.getDouble("TotalCreditJournals"), cur)).append("</a></td>")
                                    .append("<td><a href='Sales_JournalView.jsp?autosubmit=1").append(link).append("&Type=0&startDate=").append(dateXt).append("&stopDate=").append(dateXt).append("&Issuedby=").append(userIDStrSql).append("&LocationID=").append(locID).append("' title='View Details'>").append(formatDoubleWithPrefix(cResult.getDouble("TotalDebitJournals"), cur)).append("</a></td>")
                                    .append("<td><a href='Fin_ExpenseView.jsp?autosubmit=1").append(link).append("&FundFrom=0&startDate=").append(dateXt).append("&stopDate=").append(dateXt).append("&UserID=").append(userIDStrSql).append("&LocationID=").append(locID).append("' title='View Details'>").append(formatDoubleWithPrefix(cResult.getDouble("TotalExpenses"), cur)).append("</a></td>")
                                    .append("<td><a href='Fin_ExpenseView.jsp?autosubmit=1").append(link).append("&FundFrom=1&startDate=").append(dateXt).append("&stopDate=").append(dateXt).append("&UserID=").append(userIDStrSql).append("&LocationID=").append(locID).append("' title='View Details'>").append(formatDoubleWithPrefix(cResult.getDouble("TotalExpensesBank"), cur)).append("</a></td>")
                                    .append("<td><a href='Fin_BankedCashView.jsp?autosubmit=1").append(link).append("&startDate=").append(dateXt).append("&stopDate=").append(dateXt).append("&UserID=").append(userIDStrSql).append("&LocationID=").append(locID).append("' title='View Details'>").append(formatDoubleWithPrefix(cResult.getDouble("TotalBankedCash"), cur)).append("</a></td>")
                                    .append("<td><a href='Fin_BankWithdrawView.jsp?autosubmit=1").append(link).append("&startDate=").append(dateXt).append("&stopDate=").append(dateXt).append("&UserID=").append(userIDStrSql).append("&LocationID=").append(locID).append("' title='View Details'>").append(formatDoubleWithPrefix(cResult.getDouble("TotalBankWithdrawn"), cur)).append("</a></td>")
                                    .append("<td><a href='PVoucher_View.jsp?autosubmit=1").append(link).append("&PMode=0&startDate=").append(dateXt).append("&stopDate=").append(dateXt).append("&UserID=").append(userIDStrSql).append("&LocationID=").append(locID).append("' title='View Details'>").append(formatDoubleWithPrefix(cResult.getDouble("TotalPVCash"), cur)).append("</a></td>")
                                    .append("<td><a href='PVoucher_View.jsp?autosubmit=1").append(link).append("&PMode=1&startDate=").append(dateXt).append("&stopDate=").append(dateXt).append("&UserID=").append(userIDStrSql).append("&LocationID=").append(locID).append("' title='View Details'>").append(formatDoubleWithPrefix(cResult.getDouble("TotalPVBank"), cur)).append("</a></td>")
                                    .append("<td>").append(formatDoubleWithPrefix(b, cur)).append("</td>")
                                    .append("</tr>").toString());


                        }

                        // Closes the per-day result set before the next day reuses cResult for a
                        // new query.
                        cResult.close();
                    }
                }
                // Always appended in the default branch, even when no day rows were produced, so
                // the table opened in the header is always closed.
                appendString(rawDataString, "</tbody>    \n"
                        + "</table>  \n"
                        + "    </div> \n");
            }
        }

        // Runs for every rpMode, including the modes that built nothing. rawDataString is passed
        // as the page body along with rpMode.
        renderResponse(request, response, database, userContext, translateLabel(userContext, ""), rawDataString, rpMode);
    }


    // Returns a fixed description string containing the servlet's mapped name.
    @Override
    public String getServletInfo() {
        return "Servlet/Page Reports_PeriodicFsummaryDetails";
    }
}
