/*
 * Builds a bank account statement for one account over a date range, or the search form that asks
 * for one. processRequest reads rpMode and branches. Modes 1 to 3 load the account row, fetch one
 * page of a six-way UNION of receipts, deposits, withdrawals, transfers and payment vouchers, then
 * walk it to build debit, credit and balance rows plus totals. Mode 1 writes an HTML table with a
 * summary. Mode 2 writes XML. Every mode adds to the shared StringBuilder, which goes to
 * renderResponse at the end.
 */
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import lombok.SneakyThrows;

/**
 * Both URL patterns map to this one servlet, so the plain path and the .jsp path give the same
 * page.
 */
@WebServlet(name = "Fin_BankStatement", urlPatterns = {"/Fin_BankStatement", "/Fin_BankStatement.jsp"})
public class BankStatementServlet extends BaseServlet {

    // Lombok's SneakyThrows lets checked exceptions, such as the one thrown for a missing account,
    // leave this method without a throws clause.
    @Override
    @SneakyThrows
    public void processRequest(HttpServletRequest request, HttpServletResponse response, MySqlDatabase db, UserContext userContext) {
        renderPage(request, response, userContext, db);
        hasModuleAccess(request, userContext, db, "38", true);
        // The script name prefixes element IDs in the search form, so the account picker's
        // callback can find the matching datatarget element.
        String ViewIDPrefix = getScriptName(request);
        // Every branch appends its markup here, and the one buffer is handed to renderResponse
        // after the switch.
        StringBuilder Rs = new StringBuilder();
        // 1 gives the HTML statement, 2 gives XML, and 3 runs the same queries and totals without
        // appending rows. 4 and 5 add nothing, and any other value, such as a missing parameter,
        // shows the search form.
        int rpMode = getIntParam(request, "rpMode");
        switch (rpMode) {
            case 1:
            case 2:
            case 3:
            {
                // An account is required for every statement mode. A blank value stops the request
                // with a translated message before any query runs.
                String BankAccID = getSanitizedParam(request, "BankAccID");
                if (isBlank(BankAccID)) {
                    throw new Exception(translateLabel(userContext, "Bank Account") + " " + translateLabel(userContext, "not provided"));
                }
                // Both filter dates are strings that are placed directly into the query text
                // below.
                String startDate = getStartDateFilter(request, userContext);
                String stopDate = getStopDateFilter(request, userContext);
                // The account row gives the currency for formatting and the opening balance, which
                // is the fallback brought-forward figure.
                QueryResult bankAcc = db.query(" select * from `bankacc`  where  `ID`='" + BankAccID + "'");
                // Moves onto the account row. The same cursor is read again for the summary table,
                // so it stays open until the end of the branch.
                bankAcc.next();
                int iAccCurr = bankAcc.getInt("Currency");
                double dBal = bankAcc.getDouble("OpeningBal");
                String aDescription = translateLabel(userContext, "Opening") + " " + translateLabel(userContext, "Balance");
                QueryParts aQ = createPageInfo(request, userContext);
                // Each SELECT maps its table onto the same eleven columns so UNION can stack them.
                // Receipts, cash deposits and Type 0 transfers fill Credit. Withdrawals, Type 1
                // transfers and payment vouchers fill Debit. Balance is each record's stored
                // BCurrentBal. Receipts filter on DateLastEdited and add 23:59:59 to the stop
                // date, while the other tables compare their own date column to the bare stop
                // date. Rows are ordered by date and then time.
                String query = " select " + aQ.getSelectPrefix() + "* from ( "
                        + " select `BLTID`,`BLTType`,`ID`,Date(`DateLastEdited`) as `DateTime`,Time(`DateLastEdited`) as `DateTime_`, Date(`DateLastEdited`) as `Date`, CONCAT('Reciept: ',`ID`,' (Paid to Bank ',ifnull(`BankDate`,''),')' ,' By ',`BankDepositor`) as `Description`, `RefNo`, 0 as `Debit`,  `Amount` as  `Credit`, `BCurrentBal` as `Balance` "
                        + " from `receipts` where `BankAccID`=  '" + BankAccID + "' and `DateLastEdited` BETWEEN '" + startDate + "'  and '" + stopDate + " 23:59:59'"
                        + " Union "
                        + " select `BLTID`,`BLTType`,`ID`,`DateTime`,`DateTime_`, `DateDeposited` as `Date`, CONCAT('Cash Deposit(',`ID`,') By ',`Depositor`,'/',`Notes`) as `Description`, `RefNo`, 0 as `Debit`,  `Amount` as  `Credit`, `BCurrentBal` as `Balance`"
                        + " from `bankedcash` where `BankAccID`= '" + BankAccID + "' and `DateTime` BETWEEN '" + startDate + "'  and '" + stopDate + "'"
                        + " Union "
                        + " select `BLTID`,`BLTType`, `ID`,`DateTime`,`DateTime_`, `DateWithDrawn` as `Date`, CONCAT('Withdrawal(',`ID`,') By ',`Beneficiary`,'/',`Notes`) as `Description`, `RefNo`, `Amount` as `Debit`,  0 as  `Credit`, `BCurrentBal` as `Balance`"
                        + " from `bankwithdraws` where `BankAccID`= '" + BankAccID + "' and `DateTime` BETWEEN '" + startDate + "'  and '" + stopDate + "'"
                        + " Union "
                        + " select  `BLTID`,`BLTType`,`ID`,`DateTime`,`DateTime_`, `DateTransfered` as `Date`, CONCAT('Transfer OUT(',`ID`,') ',`Notes`) as `Description`, `RefNo`, `Amount` as `Debit`,  0 as  `Credit`, `BCurrentBal` as `Balance`"
                        + " from `banktransfers` where `Type`=1 and `BankAccID`= '" + BankAccID + "' and `DateTime` BETWEEN '" + startDate + "'  and '" + stopDate + "'"
                        + " Union "
                        + " select  `BLTID`,`BLTType`,`ID`,`DateTime`,`DateTime_`, `DateTransfered` as `Date`, CONCAT('Transfer IN (',`ID`,') ',`Notes`) as `Description`, `RefNo`, 0 as `Debit`,  `Amount` as  `Credit`, `BCurrentBal` as `Balance`"
                        + " from `banktransfers` where `Type`=0 and `BankAccID`= '" + BankAccID + "' and `DateTime` BETWEEN '" + startDate + "'  and '" + stopDate + "'"
                        + " Union "
                        + " select `BLTID`,`BLTType`, `ID`,`DateRegistered` as `DateTime`,`DateRegistered_` as `DateTime_`,  `Date`, CONCAT('Payment Voucher(',`ID`,') To ',`Receiver`,'/',`Purpose`) as `Description`, `BankInfo` as `RefNo`, `Amount` as `Debit`,  0 as  `Credit`, `BCurrentBal` as `Balance`"
                        + " from `pvoucher` where `BankAccID`= '" + BankAccID + "' and `DateRegistered` BETWEEN '" + startDate + "'  and '" + stopDate + "'"
                        + " ) as `Data` order by `Data`.`DateTime` ASC,`Data`.`DateTime_` ASC";
                // The limit clause from createPageInfo goes after the ORDER BY, so only the
                // current page of the merged, sorted rows is fetched.
                String query2 = query + " " + aQ.limitClause;

                QueryResult rsTXTS = db.query(query2);
                // count the rows now: the balance queried below would answer FOUND_ROWS() instead
                computeTotals(userContext, db, aQ, query2);
                // SN counts rows on this page only, and the totals below add up just those rows,
                // not the whole period.
                int SN = 0;
                double dTotalDebit = 0;
                double dTotalCredit = 0;
                double dClosingBal = 0;
                // The header row is written only for HTML. Mode 2 opens its data element instead.
                if (rpMode == 1) {
                    appendString(Rs, "<div  class=\"scrolldiv table-responsive\">"
                            + "<table class=\"advtablesorter table table-condensed table-striped table-hover\" >"
                            + "<thead><tr>"
                            + "<th st=\"3\">" + translateLabel(userContext, "Date") + "</th>"
                            + "<th st=\"0\">" + translateLabel(userContext, "Description") + "</th>"
                            + "<th st=\"0\">" + translateLabel(userContext, "Ref No") + "</th>"
                            + "<th st=\"2\">" + translateLabel(userContext, "Debit") + "</th>"
                            + "<th st=\"2\">" + translateLabel(userContext, "Credit") + "</th>"
                            + "<th st=\"2\">" + translateLabel(userContext, "Balance") + "</th>"
                            + "</tr>"
                            + "</thead>"
                            + "<tbody>"
                            + "");
                }
                if (rpMode == 2) {
                    // The data element opened here is closed inside the Totals element at the end
                    // of mode 2.
                    appendString(Rs, "<data>" + buildPaginationXml(userContext, db, aQ, query2));
                }
                //Getting Reliable Balance CO;
                if (rsTXTS.next() && rsTXTS.getInt("BLTID") > 0) {
                    int BLID = rsTXTS.getInt("BLTID");
                    int BLType = rsTXTS.getInt("BLTType");
                    String tblN = "";
                    // BLTType picks which source table holds the record: 2 receipts, 5 bankedcash,
                    // 6 bankwithdraws, 8 and 9 banktransfers, 10 pvoucher.
                    switch (BLType) {
                        case 2:
                            tblN = "receipts";
                            break;
                        case 5:
                            tblN = "bankedcash";
                            break;
                        case 6:
                            tblN = "bankwithdraws";
                            break;
                        case 8:
                        case 9:
                            tblN = "banktransfers";
                            break;
                        case 10:
                            tblN = "pvoucher";
                            break;
                        default:
                            break;
                    }
                    // Looks up the record whose ID equals the first row's BLTID within this
                    // account and takes its stored BCurrentBal as the brought-forward figure.
                    query2 = "select  `BCurrentBal` from `" + tblN + "` where `ID`=" + BLID + " and `BankAccID`='" + BankAccID + "'";
                    QueryResult aRs = db.query(query2);
                    aRs.next();
                    dBal = aRs.getDouble("BCurrentBal");
                    aRs.close();
                }
                // The check above used up the first row. Rewinding makes the loop below start from
                // that row instead of skipping it.
                rsTXTS.beforeFirst();
                String BalColor = "";
                // Only a negative balance shows red. Zero and positive balances show green.
                if (dBal < 0) {
                    BalColor = "red";
                } else {
                    BalColor = "green";
                }
                if (rpMode == 1) {
                    // The opening row has no date, debit or credit. A zero balance leaves the
                    // balance cell empty here, while the XML row below writes "0".
                    appendString(Rs, "<tr><td></td><td>" + aDescription + "</td>"
                            + "\t          <td></td>"
                            + "\t\t  <td class=\"red\"></td> \n"
                            + "<td class=\"green\"></td> \n"
                            + "<td class=\"" + BalColor + "\">" + (dBal != 0 ? formatDoubleWithPrefix(dBal, userContext.getCurrencyNameById(iAccCurr)) : "") + "</td>   "
                            + "</tr>");
                } else if (rpMode == 2) {
                    // The opening row is numbered 0. SN goes up before each data row is written,
                    // so transactions are numbered from 1.
                    appendString(Rs, "<Result SN=\"" + SN + "\" "
                            + "Date=\"\" \n"
                            + "Description=\"" + aDescription + "\" "
                            + "RefNo=\"\" \n"
                            + "Debit=\"\" \n"
                            + "Credit=\"\"\n"
                            + "Currency=\"\" \n"
                            + "Balance=\"" + (dBal != 0 ? formatDoubleWithPrefix(dBal, userContext.getCurrencyNameById(iAccCurr)) : "0") + "\" "
                            + "class=\"" + BalColor + "\" "
                            + "/>\t");
                }
                // With no rows on the page, the carried-down balance equals the brought-forward
                // balance.
                dClosingBal = dBal;
                while (rsTXTS.next()) {
                    SN++;
                    dTotalCredit = dTotalCredit + rsTXTS.getDouble("Credit");
                    dTotalDebit = dTotalDebit + rsTXTS.getDouble("Debit");
                    // The closing balance is the stored Balance of the last row on the page, not
                    // dBal plus credits minus debits. For example, rows with Balance 500 then 460
                    // give 460 whatever the sums are.
                    dClosingBal = rsTXTS.getDouble("Balance");
                    if (dClosingBal < 0) {
                        BalColor = "red";
                    } else {
                        BalColor = "green";
                    }
                    if (rpMode == 1) {
                        // Text columns are escaped before going into the cell. Amounts carry the
                        // account currency name as a prefix.
                        appendString(Rs, "<tr><td>" + formatDateWithFallback(userContext.dateFormat, rsTXTS.getString("Date"), rsTXTS.getString("DateTime_")) + "</td>"
                                + "<td>" + escapeHtmlEntities(rsTXTS.getString("Description")) + "</td>"
                                + "\t          <td>" + escapeHtmlEntities(rsTXTS.getString("RefNo")) + "</td>"
                                + "\t\t  <td class=\"red\">" + formatDoubleWithPrefix(rsTXTS.getDouble("Debit"), userContext.getCurrencyNameById(iAccCurr)) + "</td> \n"
                                + "<td class=\"green\">" + formatDoubleWithPrefix(rsTXTS.getDouble("Credit"), userContext.getCurrencyNameById(iAccCurr)) + "</td> \n"
                                + "<td class=\"" + BalColor + "\">" + formatDoubleWithPrefix(rsTXTS.getDouble("Balance"), userContext.getCurrencyNameById(iAccCurr)) + "</td>   "
                                + "</tr>");
                    } else if (rpMode == 2) {
                        // The XML rows hold plain numbers to two decimals, with the currency in
                        // its own attribute, where the HTML cells use currency-prefixed amounts.
                        appendString(Rs, "<Result SN=\"" + SN + "\" "
                                + "Date=\"" + formatDateWithFallback(userContext.dateFormat, rsTXTS.getString("Date"), rsTXTS.getString("DateTime_")) + "\" "
                                + "Description=\"" + escapeHtmlEntities(rsTXTS.getString("Description")) + "\" "
                                + "RefNo=\"" + escapeHtmlEntities(rsTXTS.getString("RefNo")) + "\" "
                                + "Debit=\"" + formatNumber(rsTXTS.getDouble("Debit"), 2) + "\" "
                                + "Credit=\"" + formatNumber(rsTXTS.getDouble("Credit"), 2) + "\" "
                                + "Currency=\" " + userContext.getCurrencyNameById(iAccCurr) + "\" "
                                + "Balance=\"" + formatNumber(rsTXTS.getDouble("Balance"), 2) + "\" "
                                + "class=\"" + BalColor + "\" "
                                + "/>\t");
                    }
                }
                // The HTML output closes the table, adds pagination controls, and then adds a
                // two-column summary of the account and the period.
                if (rpMode == 1) {
                    appendString(Rs, "</tbody></table>"
                            + "</div>");
                    appendString(Rs, buildPaginationNav(userContext, db, aQ, query2));

                    // The left table lists the account's stored details. The right one shows the
                    // period, and the brought-forward row only when dBal is nonzero. Then come the
                    // page's transaction count, total debit, total credit and carried-down
                    // balance. For example, credits of 100 and debits of 40 show as 100 and 40.
                    appendString(Rs, "<div class=\"col-sm-6\" >"
                            + "          <table class=\"table table-condensed table-striped table-hover\" >"
                            + "<tr><td>" + translateLabel(userContext, "Bank Account") + "-ID" + ":</td><td>" + bankAcc.getString("ID") + "</td></tr>"
                            + "<tr><td>" + translateLabel(userContext, "Account Number") + ":</td><td>" + asNonNull(bankAcc.getString("AccNumber")) + "</td></tr>"
                            + "<tr><td>" + translateLabel(userContext, "Bank Name") + ":</td><td>" + asNonNull(bankAcc.getString("BankName")) + "</td></tr>"
                            + "<tr><td>" + translateLabel(userContext, "Account Type") + ":</td><td>" + bankAcc.getString("AccType") + "</td></tr>"
                            + "<tr><td>" + translateLabel(userContext, "Account Name") + ":</td><td>" + bankAcc.getString("AccName") + "</td></tr>"
                            + "<tr><td>" + translateLabel(userContext, "Currency") + ":</td><td>" + userContext.getCurrencyNameById(bankAcc.getInt("Currency")) + "</td></tr>"
                            + "</table>"
                            + "</div>"
                            + "<div class=\"col-sm-6\" >"
                            + "          <table class=\"table table-condensed table-striped table-hover\" >"
                            + "<tr><td    >" + translateLabel(userContext, "Duration of time") + ":</td><td class=\"bold\" >"
                            + formatDateWithFallback(userContext.dateFormat, startDate, "") + "  TO  " + formatDateWithFallback(userContext.dateFormat, stopDate, "")
                            + "</td></tr>"
                            + (dBal != 0 ? "             <tr><td>" + translateLabel(userContext, "Balance") + " " + translateLabel(userContext, "Brought Forward") + ":</td><td class=\"bold\" >" + formatDoubleWithPrefix(dBal, userContext.getCurrencyNameById(iAccCurr)) + "</td></tr>" : "")
                            + "<tr><td    >" + translateLabel(userContext, "Total") + " " + translateLabel(userContext, "Transactions") + ":</td><td class=\"bold\" >" + formatDouble(SN) + "</td></tr>"
                            + "<tr><td>" + translateLabel(userContext, "Total") + " " + translateLabel(userContext, "Debit") + ":</td><td class=\"bold\" >" + formatDoubleWithPrefix(dTotalDebit, userContext.getCurrencyNameById(iAccCurr)) + "</td></tr>"
                            + "<tr><td>" + translateLabel(userContext, "Total") + " " + translateLabel(userContext, "Credit") + ":</td><td class=\"bold\" >" + formatDoubleWithPrefix(dTotalCredit, userContext.getCurrencyNameById(iAccCurr)) + "</td></tr>"
                            + "<tr><td>" + translateLabel(userContext, "Balance") + " " + translateLabel(userContext, "Carried Down") + ":</td><td class=\"bold\" >" + formatDoubleWithPrefix(dClosingBal, userContext.getCurrencyNameById(iAccCurr)) + "</td></tr>"
                            + "</table>"
                            + "</div>");
                }
                if (rpMode == 2) {
                    // The XML totals always include brought forward, even when it is 0, and the
                    // element ends the data document.
                    appendString(Rs, "<Totals \n"
                            + " \t\tbaalancebroughtforward=\"" + formatNumber(dBal, 2) + "\" "
                            + " \t\tTotalTransactions=\"" + formatDouble(SN) + "\" "
                            + "      TotalDebit=\"" + formatNumber(dTotalDebit, 2) + "\" "
                            + "      TotalCredit=\"" + formatNumber(dTotalCredit, 2) + "\" "
                            + "      BalanceC_O=\"" + formatNumber(dClosingBal, 2) + "\" "
                            + "      Currency=\"" + userContext.getCurrencyNameById(iAccCurr) + "\" "
                            + "     \n"
                            + " />"
                            + "</data>");
                }
                // bankAcc is closed only here because the summary above still reads its columns.
                rsTXTS.close();
                bankAcc.close();

                break;
            }
            // These modes produce no content in this servlet, so an empty buffer reaches
            // renderResponse.
            case 4:
            case 5:
                break;
            default: {
                // The form has a search box, a required bank account picker that empties the
                // result area when its value changes, a blank date range, and the data target
                // whose label reads Get Statement.
                writeSearchBox(Rs, userContext, ViewIDPrefix);
                //Bank Account
                renderRequiredPopupPicker(Rs, userContext, "bankaccountpicker", "BankAccID", translateLabel(userContext, "Bank Account") + "-ID", "onchangecallback", "$('#" + ViewIDPrefix + "datatarget').empty();");
                renderBlankDateRange(Rs, userContext);
                writeChartDataTargets(Rs, userContext, ViewIDPrefix, translateLabel(userContext, "Get") + " " + translateLabel(userContext, "Statement"));
                break;
            }
        }
        // The title is built from translated labels, and rpMode is passed on with the buffer to
        // renderResponse.
        renderResponse(request, response, db, userContext, translateLabel(userContext, "Bank Account") + " " + translateLabel(userContext, "Statement"), Rs, rpMode);
    }

    // Returns a fixed label naming this servlet's page.
    @Override
    public String getServletInfo() {
        return "Servlet/Page Fin_BankStatement";
    }
}
