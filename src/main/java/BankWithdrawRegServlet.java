/*
 * Registers a bank withdrawal. When rpMode is not 1 to 5 it builds an entry form; with rpMode 4 or
 * 5 it validates the posted fields, debits the bank account, inserts the withdrawal row and links
 * it into the account's BLTID/BLTType chain. It then either dispatches to the expense registration
 * page or writes a journal entry. The request attribute "TransactionCommit" decides who owns the
 * database transaction: when it is absent or true this servlet begins, commits and replies itself;
 * when it is false a calling servlet owns the transaction, and the outcome is reported back
 * through the "TransactionSuccess" attribute. All output collects in one StringBuilder that
 * renderResponse receives together with the mode.
 */
import java.sql.SQLException;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import lombok.SneakyThrows;

@WebServlet(name = "Fin_BankWithdrawReg", urlPatterns = { "/Fin_BankWithdrawReg", "/Fin_BankWithdrawReg.jsp" })
public class BankWithdrawRegServlet extends BaseServlet {
    @Override
    @SneakyThrows
    public void processRequest(HttpServletRequest request, HttpServletResponse response, MySqlDatabase database, UserContext user) {
        renderPage(request, response, user, database);
        // Access to module "36" is checked before any form is built or any row is written.
        hasModuleAccess(request, user, database, "36", true);
        // The prefix namespaces element ids and the pU.ps callback name, so the script below only
        // touches this form's elements.
        String prefix = getScriptName(request);
        StringBuilder builder = new StringBuilder();
        // Any value other than 1 to 5 shows the entry form, 1 to 3 add nothing, and 4 or 5 save.
        int mode = getIntParam(request, "rpMode");
        switch (mode) {
            default:
                // The form posts back with rpMode 4, so submitting it reaches the save branch
                // below.
                writeDataEntryForm(builder, user, prefix, new String[] { "rpMode", "4" });
                renderDateSelectRequired(builder, user, "DateWithDrawn", translateLabel(user, "Date") + " " + translateLabel(user, "WithDrawn"));
                // The picker calls pU.ps.<prefix>.bankaccselected, which the script appended
                // further down defines, whenever an account row is chosen.
                renderPopupPickerWithoutValue(builder, user, "bankaccountpicker", "BankAccID", translateLabel(user, "Bank Account"), new String[] { "popupcallback",
                        "pU.ps." + prefix + ".bankaccselected" });
                renderTextInput(builder, user, "RefNo", "", translateLabel(user, "Ref No") + "(" + translateLabel(user, "Cheque No") + ","
                        + translateLabel(user, "Transaction") + " ID)", prefix + "RefNo");
                writeDatalistFormGroup(builder, user, "Amount", "", user.getCurrencyHtmlEntity(), translateLabel(user, "Amount"), true, prefix,
                        new String[] { "id", prefix + "Amount" });
                renderRequiredTextInput(builder, user, "Beneficiary", "", translateLabel(user, "Beneficiary"));
                renderTextArea(builder, user, "Notes", "", translateLabel(user, "Notes"), null, false, new String[] { "maxlength", "500", "rows", "2" });
                appendString(builder, "<hr class=\"clear\" width=\"100%\" />");
                // Ticking the box shows the AsExpense block with its FundFrom field and fund
                // picker; the value "1" is what the save branch tests to route the amount to
                // expense registration.
                renderCheckboxWithScript(builder, user, "WriteExpense4BW", "1", "", false, translateLabel(user, "Register the amount as general") + " "
                        + translateLabel(user, "expenditure"), "if(this.checked)$('#" + prefix + "AsExpense').show(); else $('#" + prefix + "AsExpense').hide();",
                        new String[0]);
                appendString(builder, "<div id=\"" + prefix + "AsExpense\" style=\"display:none;\">" + "<input type=\"hidden\" name=\"FundFrom\" value=\"1\" />");
                writeFundPicker(builder, user, database, prefix, translateLabel(user, "Expense"));
                appendString(builder, "</div><hr class=\"clear\" width=\"100%\" />");
                // BankCurrency starts as the user's currency id. Picking an account copies the
                // text of the row's seventh cell (index 6) into it and the second cell (index 1)
                // into every tcurrency span, and the save branch later rejects a value that
                // differs from the account's Currency column.
                appendString(builder, "<input type=\"hidden\" name=\"BankCurrency\" id=\"" + prefix + "BankCurrency\" value=\"" + user.getCurrencyId() + "\"/>"
                        + "<script type=\"text/javascript\">pU.ps." + prefix + ".bankaccselected=function(elem,trobj)\n{\n$('#" + prefix + "BankCurrency').val($(trobj).children().eq(6).text());\nvar symbol=$(trobj).children().eq(1).text();\n$('span." + prefix + "tcurrency').html(symbol);\n}\n</script>");
                writeDefaultFormControls(builder, user, prefix);
            // The form case falls through to here and leaves the switch, so the form is the only
            // output for that mode.
            case 1:
            case 2:
            case 3:
                break;
            case 4:
            case 5:
                // Without a TransactionCommit attribute the servlet owns its own transaction; the
                // expense page is entered below with this attribute set to false.
                boolean useTransaction = true;
                if (isNotNull(request.getAttribute("TransactionCommit"))) {
                    useTransaction = isTrueObject(request.getAttribute("TransactionCommit"));
                }
                try {
                    // The resubmission check runs only for a direct submission, not when another
                    // servlet calls in inside its own transaction.
                    if (useTransaction)
                        checkResubmission(request, database, user);
                    enforceEntryLimit2(database, user, "`bankwithdraws`", translateLabel(user, "Bank Withdrawal"));
                    String dateWithDrawn = getZonedDateParam(request, user, "DateWithDrawn");
                    String bankAccId = getHtmlEscapedParam(request, "BankAccID");
                    String refNo = getHtmlEscapedParam(request, "RefNo");
                    double amount = getAbsDoubleParam(request, "Amount");
                    int currencyId = getAbsIntValue(request, "BankCurrency");
                    String notes = getHtmlEscapedParam(request, "Notes");
                    String beneficiary = getHtmlEscapedParam(request, "Beneficiary");
                    // Checks run in this order: amount, bank account, beneficiary, future date.
                    // The first one to fail throws, and its message becomes the user's error in
                    // the catch below.
                    if (isBlankObject(amount) || amount <= 0) {
                        throw new Exception(translateLabel(user, "Amount") + " " + translateLabel(user, "not provided"));
                    }
                    if (isBlank(bankAccId)) {
                        throw new Exception(translateLabel(user, "Bank Account") + " " + translateLabel(user, "not provided"));
                    }
                    if (isBlank(beneficiary)) {
                        throw new Exception(translateLabel(user, "Beneficiary") + " " + translateLabel(user, "not provided"));
                    }
                    // The withdrawal date must not come after the current UTC date.
                    if (DateRangeBuilder.isBefore(getUtcDateString(), dateWithDrawn)) {
                        throw new Exception(translateLabel(user, "Specified date is in the future"));
                    }
                    // The rate is looked up before the transaction starts; it is stored as
                    // ToGCRate and converts the amount for the journal entry.
                    float rate = user.getCurrencyRateById(currencyId);
                    if (useTransaction)
                        database.begin();
                    // The account row supplies the current balance, the currency to match and the
                    // previous BLTID/BLTType link.
                    QueryResult result = database.query(" select `ID`,`CurrentBal`,`Currency`,`BLTID`,`BLTType` from `bankacc` " + " where " + " `ID`='" + escapeSqlLiteral(bankAccId) + "'");
                    result.next();
                    // An unknown account id is reported through the null ID check.
                    if (isNullObject(result.getString("ID"))) {
                        throw new Exception(translateLabel(user, "Bank Account") + " " + translateLabel(user, "not found") + " " + translateLabel(user, "for") + " ID:"
                                + bankAccId);
                    } else {
                        if (currencyId != result.getInt("Currency")) {
                            throw new Exception(translateLabel(user, "Bank Account") + " " + translateLabel(user, "Currency") + " "
                                    + translateLabel(user, " is different from specified transaction currency"));
                        }
                        // newBalance comes from the balance just read, for example 500 - 120 =
                        // 380, and is saved as BCurrentBal on the withdrawal. The account itself
                        // is debited by a database-side CurrentBal - amount expression.
                        double balance = result.getDouble("CurrentBal");
                        if (isNullObject(balance))
                            balance = 0;
                        double newBalance = balance - amount;
                        int bltId = result.getInt("BLTID");
                        int bltType = result.getInt("BLTType");
                        database.execute("update `bankacc` set `CurrentBal`=`CurrentBal`-" + amount + "   where " + " `ID`='" + escapeSqlLiteral(bankAccId) + "'");
                        // The ID comes from seq_next_val('bankwithdraws'), and both DateTime and
                        // DateTime_ take the same UTC_TIMESTAMP().
                        database.execute("INSERT INTO `bankwithdraws` (`ID` ,`DateTime` ,`DateTime_`,`DateWithDrawn` ," + "`Currency`,`ToGCRate` ,`Amount`,`Beneficiary` ,"
                                + "`BankAccID` ,`RefNo` ,`UserID` ,`Notes`,`LocationID`,`BCurrentBal`)VALUES (seq_next_val('bankwithdraws') , UTC_TIMESTAMP() ,UTC_TIMESTAMP() , '"
                                + dateWithDrawn + "', '" + currencyId + "','" + rate + "' ,'" + amount + "','" + escapeSqlLiteral(beneficiary) + "' , '" + escapeSqlLiteral(bankAccId) + "', '" + escapeSqlLiteral(refNo) + "',  '"
                                + user.getUserId() + "', '" + escapeSqlLiteral(notes) + "','" + user.getLocationId() + "','" + newBalance + "')");
                        int insertId = database.getLastSequenceInsertId();
                        // The new withdrawal stores the account's previous link, read before the
                        // next statement overwrites it; the account then points at this withdrawal
                        // with type 6. Swapping the two updates would make the withdrawal point at
                        // itself.
                        database.execute("update `bankwithdraws` set `BLTID`='" + bltId + "',`BLTType`='" + bltType + "'   where " + " `ID`=" + insertId + "");
                        database.execute("update `bankacc` set `BLTID`=" + insertId + ",`BLTType`='" + 6 + "'   where " + " `ID`='" + escapeSqlLiteral(bankAccId) + "'");
                        // On the expense path the details go into request attributes for the
                        // expense page. Its TransactionCommit is set to false so it runs inside
                        // this transaction and reports back through TransactionSuccess. It
                        // receives a CapturingResponse instead of the real response.
                        if (getAbsIntValue(request, "WriteExpense4BW") == 1) {
                            request.setAttribute("Purpose", translate2(user, "Bank Withdrawal") + " " + translate2(user, "with") + " ID:" + insertId + " "
                                    + translate2(user, "Beneficiary") + ": " + beneficiary + " " + notes);
                            request.setAttribute("Currency", currencyId);
                            request.setAttribute("DateTime", convertDateFromZone(user.timeZoneOffset, dateWithDrawn, ""));
                            request.setAttribute("FundFrom", "1");
                            request.setAttribute("TransactionCommit", false);
                            debugLog(user, "calling expense registration");
                            dispatchPageSafely(request, new CapturingResponse(), database, user, "/Fin_ExpensesReg.jsp", ExpensesRegistrationServlet.class);
                            // A missing TransactionSuccess counts as failure, and throwError then
                            // carries the expense page's error text up with it.
                            boolean success = isTrueObject(request.getAttribute("TransactionSuccess"));
                            if (!success) {
                                throwError(translateLabel(user, "Transfered Execution") + " " + translateLabel(user, "for") + " " + translateLabel(user, "Expense") + " "
                                        + translateLabel(user, "Registration") + " " + translateLabel(user, "Failed") + " -- " + user.getError());
                            }
                            debugLog(user, "Transaction Status:" + success);
                        } else { // write journal entry...
                            // Without the expense option a journal entry of type 8 is written for
                            // amount * rate, for example 120 * 1.5 = 180, unless
                            // IgnoreAcctJournalEntry is nonzero.
                            if (getAbsIntValue(request, "IgnoreAcctJournalEntry") == 0) {
                                AccountBasePage.createJournal(database, user, insertId, 8, amount * rate, dateWithDrawn, "Bank Widthrawal with ID:" + insertId + " ref no:"
                                        + refNo);
                            }
                        }
                        // Only the transaction owner logs the submission and commits; a false
                        // return from commit is raised with the database's last error.
                        if (useTransaction) {
                            logSubmission(request, database, user);
                            if (!database.commit()) {
                                throwError(database.getLastError());
                            }
                        }
                        logActivity(request, user, database, translate2(user, "Registered") + " " + translate2(user, "Bank Withdrawal") + " "
                                + translate2(user, "with") + " ID:" + insertId);
                        // The notice is only set for a direct submission; a calling servlet
                        // produces its own.
                        if (useTransaction) {
                            user.setNotice(translateLabel(user, "Bank Withdrawal") + " " + translateLabel(user, "of") + " :" + user.getCurrencyEntityById(currencyId) + " "
                                    + amount + " " + translateLabel(user, "registered"));
                        }
                        result.close();
                    }
                } catch (SQLException sqlEx) {
                    // SQL errors are logged together with the last query text.
                    logSqlError(database.getLastQuery(), sqlEx, user, getServletName());
                } catch (Exception ex) {
                    // For a direct submission the message stays on the user for the reply. When
                    // called by another servlet, TransactionSuccess is set to false and the
                    // exception is rethrown, so the caller's success check sees the failure.
                    user.setError(ex.getMessage());
                    if (useTransaction) {
                    } else {
                        request.setAttribute("TransactionSuccess", false);
                        throw ex;
                    }
                }
                // A direct submission appends the reply, which carries the notice or error set
                // above; a nested call only signals success to its caller.
                if (useTransaction) {
                    appendReply(builder, user, null);
                } else {
                    request.setAttribute("TransactionSuccess", true);
                }
                break;
        }
        renderResponse(request, response, database, user, translateLabel(user, "Register") + " " + translateLabel(user, "Bank Withdrawal"), builder, mode);
    }

    // Backslashes are doubled before quotes are escaped, so the backslash added in front of a
    // quote is not itself doubled: O'Brien becomes O\'Brien and a\ becomes a\\. Null is returned
    // unchanged.
    private static String escapeSqlLiteral(String value) {
        return value == null ? null : value.replace("\\", "\\\\").replace("'", "\\'");
    }

    @Override
    public String getServletInfo() {
        return "Servlet/Page Fin_BankWithdrawReg";
    }
}
