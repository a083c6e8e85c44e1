/*
 * Runs a three-step web flow that closes the books for an accounting period into account 28. With
 * no period ending chosen, it shows a form to pick the period and a description. With a period but
 * no postjournal flag, it reads each account's latest balance up to that date and shows a preview
 * table of closing entries. Posting that preview sends the postjournal flag. The final step
 * reloads every listed account's balance and writes one journal header, one line per account and a
 * balancing line on account 28, all in a single database transaction.
 */
import java.util.GregorianCalendar;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import lombok.SneakyThrows;

/**
 * Both URL patterns map here, and the preview form posts to the .jsp pattern, so that mapping must
 * stay.
 */
@WebServlet(name = "Account_DoClosingEntry", urlPatterns = {"/Account_DoClosingEntry", "/Account_DoClosingEntry.jsp"})
public class AccountClosingEntryServlet extends AccountBasePage {

    // Picks one of three branches from the request parameters and builds its HTML in reply. Every
    // branch ends in the same renderResponse call, including a posting request that carried no
    // accounts.
    @Override
    @SneakyThrows
    public void processRequest(final HttpServletRequest request, final HttpServletResponse response, MySqlDatabase db, UserContext userContext) {
        renderPage(request, response, userContext, db);
        hasModuleAccess(request, userContext, db, "515", true);
        String scriptName = getScriptName(request);

        StringBuilder reply = new StringBuilder();
        // Only forwarded to renderResponse at the end; no branch reads it.
        int rpMode = getIntParam(request, "rpMode");

        String periodEnding = "";
        // The zoned conversion runs only when the raw parameter is non-blank, so an absent field
        // leaves periodEnding empty and selects the first-step form.
        if (isNotBlank(getParamString(request, "PeriodEnding"))) {
            periodEnding = getZonedDateParam(request, userContext, "PeriodEnding");
        }

        // A period ending later than today is pulled back to today's UTC date. For example, a
        // period ending three months ahead is posted with today's date, and balances after today
        // are not read.
        if (isNotBlank(periodEnding)) {
            String today = getUtcDateString();
            if (DateRangeBuilder.isBefore(today, periodEnding)) {
                periodEnding = today;
            }
        }

        String description = getHtmlEscapedParam(request, "Description");
        // The first step runs when no usable period ending exists.
        if (isBlank(periodEnding)) {
            writeSearchBox(reply, userContext, scriptName);
            
            // Fills userContext.stringList with period values; entry 0 is never offered as a
            // choice.
            initAccountingPeriods(db, userContext);           
            // With zero or one entry there are no real periods to choose from, so a free date
            // picker is shown instead of a select.
            if (userContext.stringList.size() <= 1) {
                renderDateDropdown(reply, userContext, "PeriodEnding", "-1", "", translateLabel(userContext, "Period Ending"), true);
            } else {
                String multiplePeriods = "";
                // Joins entries from index 1 on with commas. For a list of three entries x, a, b
                // this gives "a,b", which serves as both the option values and the labels.
                for (int i = 1; i < userContext.stringList.size(); i++) {
                    if ( multiplePeriods.isEmpty()) {
                        multiplePeriods =userContext.stringList.get(i);
                    }else{
                          multiplePeriods = multiplePeriods +","  +userContext.stringList.get(i);
                    }
                
                }
                // Pre-selects the entry at index 1, the first period offered.
                writeSelectFormGroupLabeled(reply, userContext, "PeriodEnding", userContext.stringList.get(1),
                        translateLabel(userContext, "Period Ending"), true, multiplePeriods,multiplePeriods);
                
            }

            // The placeholder suggests the previous calendar year; in any year Y it reads "e.g Y-1
            // Fiscal Year".
            renderLabeledInput(reply, userContext, true, translateLabel(userContext, "Period Description"), "name", "Description", "value", "", 
                                "placeholder", "e.g " + (new GregorianCalendar().get(GregorianCalendar.YEAR) - 1) + " Fiscal Year");

            writeFetchDataForm(reply, userContext, scriptName);

        } else if (isNotBlank(getParamString(request, "postjournal"))) {
            // Runs before any write, and logSubmission is recorded later inside the same
            // transaction before commit.
            checkResubmission(request, db, userContext);

            // summed from the lines below, whose amounts are read from the ledger as the form reads them
            double retainedPost = 0;

            String[] accid = getParamValues(request, "accid[]");

            // A post with no accid[] values writes nothing and sets no notice, but the page still
            // renders.
            if ((accid != null) && (accid.length > 0)) {
                double transactionAmount = 0;
                db.begin();

                // The header is written first so that each line can reference its ID. Its amount
                // starts at the zero held by retainedPost and is replaced with the signed net once
                // all lines are summed.
                db.executeUpdate("insert into `account_journal` set `ID`=seq_next_val('account_journal'),"
                        + "`TransactionAmount`='" + retainedPost + "'"
                        + ",`Description`='Closing entry for period: " + description + " ending: " + periodEnding + "'"
                        + ",`ValueDate`='" + periodEnding + "'"
                        + ",`ClosingEntry`=1"
                        + ",`DateTimeEntry`=UTC_TIMESTAMP()");

                // Every line inserted below, including the account 28 line, is tied to this header
                // ID.
                int lastAccountJournalId = db.getLastSequenceInsertId();

                for (int d = 0; d < accid.length; d++) {
                    // entry side: 0 = debit, 1 = credit
                    int drcr = -1;
                    // set from the account's base type
                    int balanceDirection = -1;
                    double txnAmount = 0;
                    // A non-numeric id parses to 0, which the check below rejects.
                    int accountid = parseIntSafe(accid[d]);
                    // an account of the types the form lists, its balance at the period's end and its side (revenue and other equity are debited)
                    QueryResult rsAccount = db.query("SELECT `BaseType`,`AccountType` in (13,14,16) as `IsDebit`,(select `Balance` from `account_bal` where `AccountID`=`accounts`.`ID` and `Date`<=? order by `Date` desc limit 1) as `Balance`"
                            + " FROM `accounts`,`accounttypes` where `accounts`.`AccountType`=`accounttypes`.`TypeID` and `AccountType` in (10,11,13,14,16,17,18,19,20,21) and `ID`!=28 and `ID`=?", periodEnding, accountid);
                    // BaseType falls back to 0 when no row matches. The query's filters therefore
                    // turn account 28, unknown IDs and accounts of unlisted types into an "Invalid
                    // account-id" error.
                    int accounttype = rsAccount.next() ? rsAccount.getInt("BaseType") : 0;


                    if (accountid == 0 || accounttype == 0) {
                        throw new Exception("Invalid account-id");
                    }
                    // The debit side applies to types 13, 14 and 16, the same accounts the preview
                    // shows in its closing Debit column. All other listed types are credited.
                    if (rsAccount.getInt("IsDebit") == 1) {
                        // On the debit side, base types 1, 5 and 7 take direction 1 and base types
                        // 2, 3, 4 and 6 take direction 0. Any other base type keeps -1.
                        switch (accounttype) {
                            case 1:
                            case 5:
                            case 7:
                                balanceDirection = 1;
                                break;
                            case 2:
                            case 3:
                            case 4:
                            case 6:
                                balanceDirection = 0;
                                break;
                            default:
                                break;
                        }

                        drcr = 0;
                        // The stored balance is used as it is, sign included; no absolute value is
                        // taken.
                        txnAmount = rsAccount.getDouble("Balance");
                    } else {
                        // On the credit side each base type takes the opposite direction to the
                        // debit side. Any other base type keeps -1.
                        switch (accounttype) {
                            case 1:
                            case 5:
                            case 7:
                                balanceDirection = 0;
                                break;
                            case 2:
                            case 3:
                            case 4:
                            case 6:
                                balanceDirection = 1;
                                break;
                            default:
                                break;
                        }

                        drcr = 1;
                        txnAmount = rsAccount.getDouble("Balance");
                    }
                    // An account with no balance row, or a zero balance, aborts the post with an
                    // exception. The preview omits zero-balance rows, so its form normally does
                    // not submit them.
                    if (txnAmount == 0) {
                        throw new Exception("Invalid Amount");
                    }
                    transactionAmount = txnAmount;
                    // Debits add and credits subtract. For example, a revenue balance of 500
                    // (debit) and an expense balance of 300 (credit) give +500 - 300 = 200.
                    retainedPost += drcr == 0 ? txnAmount : -txnAmount;
                    // Write the entry 
                    insertJournalEntry(db, userContext, lastAccountJournalId, accountid, balanceDirection, drcr, transactionAmount, periodEnding);

                }
                // The header now carries the signed net, so it can be negative.
                db.update("update `account_journal` set `TransactionAmount`=? where `ID`=?", retainedPost, lastAccountJournalId);
                // Prepost the re-tained Earnings (account 28)
                if (retainedPost > 0) {
                    // A positive net such as 200 is credited to account 28 with direction 1.
                    insertJournalEntry(db, userContext, lastAccountJournalId, 28, 1, 1, retainedPost, periodEnding); 
                } else if (retainedPost < 0) {
                    // A negative net such as -150 is debited to account 28 as a positive 150 with
                    // direction 0. An exact zero adds no account 28 line.
                    insertJournalEntry(db, userContext, lastAccountJournalId, 28, 0, 0, retainedPost * -1, periodEnding);
                }
                // log submission
                logSubmission(request, db, userContext);
                // A failed commit passes the database's last error to throwError.
                if (!db.commit()) {
                    throwError(db.getLastError());
                }

                // The activity log and the notice come after the commit check, so they follow a
                // successful commit.
                logActivity(request, userContext, db, translate2(userContext, "Posted") + " " + translate2(userContext, "Closing Journal Entries") + " for Period: "
                        + description + " ending:" + periodEnding);

                userContext.setNotice("Closing entry for period: " + description + " ending: " + periodEnding + " completed");
            }
        } else {
            // The preview branch runs when a period is known but postjournal is absent. Its form
            // posts back to this servlet.
            appendString(reply, "<form  method=\"post\"  action=\"Account_DoClosingEntry.jsp\" targetcontainer=\"1\" >"
                    + "<h3 class='underline'>" + description + " <em>" + translateLabel(userContext, "ending") + " : " + periodEnding + "</em></h3>"
                    + "<div  class=\"scrolldiv table-responsive\" id=\"" + scriptName + "revenue-expense\">"
                    + "<table class=\"advtablesorter1 table table-condensed table-striped table-hover table-bordered\" >"
                    + "<thead>"
                    + "<tr>"
                    + "<th></th>"
                    + "<th colspan='2' class='center'></th>"
                    + "<th colspan='2' class='center'>" + translateLabel(userContext, "Closing Entries") + "</th>"
                    + "</tr>"
                    + "<tr>"
                    + "<th></th>"
                    + "<th>" + translateLabel(userContext, "Debit") + "</th>"
                    + "<th>" + translateLabel(userContext, "Credit") + "</th>"
                    + "<th>" + translateLabel(userContext, "Debit") + "</th>"
                    + "<th>" + translateLabel(userContext, "Credit") + "</th>"
                    + "</tr>"
                    + "</thead>"
                    + "<tbody>");

            // REVENUE ACCOUNTS

            double totalRevenue = 0;
            appendString(reply, "<tr><th colspan='5'>" + translateLabel(userContext, "Revenue Accounts") + "</th>"
                    + "</tr>");
            // Types 14 and 13 make up the revenue section. Each of these accounts is debited in
            // the closing columns, matching the IsDebit flag used when posting.
            QueryResult rsAccounts = db.executeQuery("SELECT `ID`,`Code`,`Name`,`BaseType` FROM `accounts`,`accounttypes` where `accounts`.`AccountType`=`accounttypes`.`TypeID` and `AccountType` in (14,13)");
            while (rsAccounts.next()) {
                double accountBalance = 0;

                // Reads the most recent balance dated on or before the period ending. An account
                // without such a row counts as 0 and gets no table row.
                QueryResult rsLatestBalance = db.executeQuery("select  `Balance` from `account_bal` where `AccountID`= " + rsAccounts.getString("ID") + " and `Date`<='" + periodEnding + "' order by `Date` desc limit 1");
                if (rsLatestBalance.getRowCount() > 0) {
                    rsLatestBalance.next();
                    accountBalance = rsLatestBalance.getDouble("Balance");
                    totalRevenue = totalRevenue + accountBalance;
                    rsLatestBalance.close();
                }
                // The closing amount goes in DR[], with CR[] left empty, matching the debit column
                // shown.
                String entries = "<input  type=\"hidden\" name=\"DR[]\" value=\"" + accountBalance + "\"/>"
                        + "<input  type=\"hidden\" name=\"CR[]\" value=\"\"/>";
                // Zero balances are skipped here, so they also submit no accid[] and are never
                // posted.
                if (accountBalance != 0) {
                    appendString(reply, "<tr><td class='in20'>" + rsAccounts.getString("Name") + " - " + rsAccounts.getString("Code")
                            + "<input  type=\"hidden\" name=\"accid[]\" value=\"" + rsAccounts.getString("ID") + "\"/>"
                            + "<input  type=\"hidden\" name=\"accidtype[]\" value=\"" + rsAccounts.getString("BaseType") + "\"/>"
                            + "</td>"
                            + "<td></td>"
                            + "<td>" + formatDoubleWithPrefix(accountBalance, userContext.getCurrencyHtmlEntity()) + "</td>"
                            + "<td>" + formatDoubleWithPrefix(accountBalance, userContext.getCurrencyHtmlEntity()) + entries + "</td>"
                            + "<td></td>"
                            + "</tr>");
                }
            }

            // Expense Accounts
            appendString(reply, "<tr><th colspan='5'>" + translateLabel(userContext, "Expense Accounts") + "</th>"
                    + "</tr>");

            double totalExpenses = 0;

            // These types form the expense section. Each is shown in the Debit column and closed
            // in the closing Credit column.
            rsAccounts = db.executeQuery("SELECT `ID`,`Code`,`Name`,`BaseType` FROM `accounts`,`accounttypes` where `accounts`.`AccountType`=`accounttypes`.`TypeID` and  `AccountType` in (10,11,17,18,20,21)");
            while (rsAccounts.next()) {
                double accountBalance = 0;

                QueryResult rsLatestBalance = db.executeQuery("select  `Balance` from `account_bal` where `AccountID`= " + rsAccounts.getString("ID") + " and `Date`<='" + periodEnding + "' order by `Date` desc limit 1");
                if (rsLatestBalance.getRowCount() > 0) {
                    rsLatestBalance.next();
                    accountBalance = rsLatestBalance.getDouble("Balance");
                    totalExpenses = totalExpenses + accountBalance;
                    rsLatestBalance.close();
                }

                // Mirror of the revenue inputs: the amount goes in CR[] and DR[] is left empty.
                String entries = "<input  type=\"hidden\" name=\"DR[]\" value=\"\"/>"
                        + "<input  type=\"hidden\" name=\"CR[]\" value=\"" + accountBalance + "\"/>";
                if (accountBalance != 0) {

                    appendString(reply, "<tr><td class='in20'>" + rsAccounts.getString("Name") + " - " + rsAccounts.getString("Code")
                            + "<input  type=\"hidden\" name=\"accid[]\" value=\"" + rsAccounts.getString("ID") + "\"/>"
                            + "<input  type=\"hidden\" name=\"accidtype[]\" value=\"" + rsAccounts.getString("BaseType") + "\"/>"
                            + "</td>"
                            + "<td>" + formatDoubleWithPrefix(accountBalance, userContext.getCurrencyHtmlEntity()) + "</td>"
                            + "<td></td>"
                            + "<td></td>"
                            + "<td>" + formatDoubleWithPrefix(accountBalance, userContext.getCurrencyHtmlEntity()) + entries + "</td>"
                            + "</tr>");
                }
            }
            //NET Income
            double netEarnings = totalRevenue - totalExpenses;

            // The net is revenue minus expenses. For example, 500 - 300 = 200 shows as a closing
            // credit of 200, while 300 - 500 shows as a closing debit of 200.
            if (netEarnings != 0) {
                appendString(reply, "<tr><th colspan='3'>" + translateLabel(userContext, "Net-Income transfered to") + " "
                        + translateLabel(userContext, "Retained Earnings") + ":</th>"
                        + "<th style='border-top: 2px solid #000;'>" + (netEarnings < 0 ? formatDoubleWithPrefix(netEarnings * -1, userContext.getCurrencyHtmlEntity()) : "") + "</th>"
                        + "<th style='border-top: 2px solid #000;'>" + (netEarnings > 0 ? formatDoubleWithPrefix(netEarnings, userContext.getCurrencyHtmlEntity()) : "") + "</th>"
                        + "</tr>");
            }
            appendString(reply, "<tr><th colspan='5'>&nbsp;</th></tr>");            
            
            //Drawings / Dividend PAid accounts
            appendString(reply, "<tr><th colspan='5'>" + translateLabel(userContext, "Dividends Paid/Owners Withdrawals Accounts") + "</th>"
                    + "</tr>");
            double totalDividends = 0;
            // Type 19 is laid out like the expense rows, with a closing credit equal to its
            // balance.
            rsAccounts = db.executeQuery("SELECT `ID`,`Code`,`Name`,`BaseType` FROM `accounts`,`accounttypes` where `accounts`.`AccountType`=`accounttypes`.`TypeID` and  `AccountType` =19");
            while (rsAccounts.next()) {
                double accountBalance = 0;

                QueryResult rsLatestBalance = db.executeQuery("select  `Balance` from `account_bal` where `AccountID`= " + rsAccounts.getString("ID") + " and `Date`<='" + periodEnding + "' order by `Date` desc limit 1");
                if (rsLatestBalance.getRowCount() > 0) {
                    rsLatestBalance.next();
                    accountBalance = rsLatestBalance.getDouble("Balance");
                    totalDividends = totalDividends + accountBalance;
                    rsLatestBalance.close();
                }
                String entries = "<input  type=\"hidden\" name=\"DR[]\" value=\"\"/>"
                        + "<input  type=\"hidden\" name=\"CR[]\" value=\"" + accountBalance + "\"/>";
                if (accountBalance != 0) {
                    appendString(reply, "<tr><td class='in20'>" + rsAccounts.getString("Name") + " - " + rsAccounts.getString("Code")
                            + "<input  type=\"hidden\" name=\"accid[]\" value=\"" + rsAccounts.getString("ID") + "\"/>"
                            + "<input  type=\"hidden\" name=\"accidtype[]\" value=\"" + rsAccounts.getString("BaseType") + "\"/>"
                            + "</td>"
                            + "<td>" + formatDoubleWithPrefix(accountBalance, userContext.getCurrencyHtmlEntity()) + "</td>"
                            + "<td></td>"
                            + "<td></td>"
                            + "<td>" + formatDoubleWithPrefix(accountBalance, userContext.getCurrencyHtmlEntity()) + entries + "</td>"
                            + "</tr>");
                }
            }
            //Other Retained Earnings Accounts
            appendString(reply, "<tr><th colspan='5'>" + translateLabel(userContext, "Other Temporal Retained Earnings Account") + "</th>"
                    + "</tr>");
            double totalRetainedEarnings = 0;
            // Type 16 accounts are closed on the debit side. Account 28 is left out because it
            // receives the transfer.
            rsAccounts = db.executeQuery("SELECT `ID`,`Code`,`Name`,`BaseType` FROM `accounts`,`accounttypes` where `accounts`.`AccountType`=`accounttypes`.`TypeID` and  `AccountType` =16 AND `ID`!=28");
            while (rsAccounts.next()) {
                double accountBalance = 0;

                QueryResult rsLatestBalance = db.executeQuery("select  `Balance` from `account_bal` where `AccountID`= " + rsAccounts.getString("ID") + " and `Date`<='" + periodEnding + "' order by `Date` desc limit 1");
                if (rsLatestBalance.getRowCount() > 0) {
                    rsLatestBalance.next();
                    accountBalance = rsLatestBalance.getDouble("Balance");
                    totalRetainedEarnings = totalRetainedEarnings + accountBalance;
                    rsLatestBalance.close();
                }
                String entries = "<input  type=\"hidden\" name=\"DR[]\" value=\"" + accountBalance + "\"/>"
                        + "<input  type=\"hidden\" name=\"CR[]\" value=\"\"/>";
                if (accountBalance != 0) {
                    appendString(reply, "<tr><td class='in20'>" + rsAccounts.getString("Name") + " - " + rsAccounts.getString("Code")
                            + "<input  type=\"hidden\" name=\"accid[]\" value=\"" + rsAccounts.getString("ID") + "\"/>"
                            + "<input  type=\"hidden\" name=\"accidtype[]\" value=\"" + rsAccounts.getString("BaseType") + "\"/>"
                            + "</td>"
                            + "<td></td>"
                            + "<td>" + formatDoubleWithPrefix(accountBalance, userContext.getCurrencyHtmlEntity()) + "</td>"
                            + "<td>" + formatDoubleWithPrefix(accountBalance, userContext.getCurrencyHtmlEntity()) + entries + "</td>"
                            + "<td></td>"
                            + "</tr>");
                }
            }
            //Post the differences

            double compositeDifferences = (-1 * totalDividends) + totalRetainedEarnings;
            // The combined difference is the type 16 total minus the type 19 total. A value of 0
            // prints no difference row.
            if (compositeDifferences != 0) {
                appendString(reply, "<tr><th colspan='3'> Differences transfered to "
                        + translateLabel(userContext, "Retained Earnings") + ":</th>"
                        + "<th style='border-top: 2px solid #000;'>" + (compositeDifferences < 0 ? formatDoubleWithPrefix(compositeDifferences * -1, userContext.getCurrencyHtmlEntity()) : "") + "</th>"
                        + "<th style='border-top: 2px solid #000;'>" + (compositeDifferences > 0 ? formatDoubleWithPrefix(compositeDifferences, userContext.getCurrencyHtmlEntity()) : "") + "</th>"
                        + "</tr>");
            }

            appendString(reply, "</tbody></table></div>");

            // The expected total posted to account 28 is the net plus the combined difference. For
            // example, 200 + (-50) = 150.
            double retainedPostTotal = netEarnings + compositeDifferences;
            writeHiddenTokens(reply, scriptName, userContext);
            // Carrying PeriodEnding and Description back makes the next request skip the first
            // step and enter the posting branch with the same period.
            appendString(reply, "<input  type=\"hidden\" name=\"postjournal\" value=\"1\"/>"
                    + "<input  type=\"hidden\" name=\"PeriodEnding\" value=\"" + periodEnding + "\"/>"
                    + "<input  type=\"hidden\" name=\"Description\" value=\"" + description + "\"/>"
                    + "<input  type=\"hidden\" name=\"retainedpost\" value=\"" + retainedPostTotal + "\"/>"
                    + "<input class=\"btn btn-primary\" type=\"submit\" value=\"CLOSE ACCOUNTS FOR THE PERIOD\"/>"
                    + "</form>");
        }

        // The page title is built from two translated labels, and the branch-specific HTML in
        // reply becomes the page body.
        renderResponse(request, response, db, userContext, translateLabel(userContext, "Do") + " " + translateLabel(userContext, "Period's Closing Entries"), reply, rpMode);

    }

    // Returns a fixed label naming this page.
    @Override
    public String getServletInfo() {
        return "Servlet/Page Account_DoClosingEntry";
    }

}
