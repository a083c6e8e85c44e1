/*
 * Registers a bank lodgment, a deposit into a bank account, and renders the form that posts it.
 * With no register mode the servlet writes the entry form, which posts back with rpMode 4. Modes 4
 * and 5 validate the posted fields and check the bank account's currency. In one database
 * transaction they raise the account's balance, insert a `bankedcash` row, link that row to the
 * account's previous BLTID/BLTType and, for fund source 0, create a journal. After the commit they
 * log, notify users and set a notice. Errors become a user error message, and the page is rendered
 * in every mode.
 */
import java.sql.SQLException;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet(name = "Fin_BankedCashReg", urlPatterns = {"/Fin_BankedCashReg", "/Fin_BankedCashReg.jsp"})
public class BankedCashRegServlet extends BaseServlet {

    // Dispatches on rpMode: 1 to 3 add nothing to the reply, 4 and 5 register a lodgment, and any
    // other value writes the entry form.
    @Override
    public void processRequest(HttpServletRequest request, HttpServletResponse response, MySqlDatabase db, UserContext user) {
        renderPage(request, response, user, db);
        hasModuleAccess(request, user, db, "8", true);
        String scriptName = getScriptName(request);
        StringBuilder reply = new StringBuilder();
        // The form written by the default branch carries a hidden rpMode of 4, so submitting it
        // lands in the register branch.
        int mode = getIntParam(request, "rpMode");
        switch (mode) {
            case 1:
            case 2:
            case 3:
                break;
            case 4:
            case 5:
                try {
                    setupRequestDefaults(request, db, user);
                    enforceEntryLimit(db, user, "`bankedcash`", translateLabel(user, "Bank Lodgment"));
                    String DateDeposited = getZonedDateParam(request, user, "DateDeposited");

                    // Users without access id 76 cannot pick a date, because the form only shows
                    // the date dropdown for them, so the deposit date is forced to today's UTC
                    // date.
                    if (!user.hasAccessId(76)) {
                        DateDeposited = getUtcDateString();
                    }
                    String BankAccID = getParam(request, "BankAccID");
                    String RefNo = getParam(request, "RefNo");
                    String BankBranch = getParam(request, "BankBranch");
                    double Amount = getDoubleParam(request, "Amount");
                    int BankCurrency = getIntParam(request, "BankCurrency");
                    String Depositor = getParam(request, "Depositor");
                    String Notes = getParam(request, "Notes");
                    int UserID = getIntParam(request, "UserID");
                    int

                            FundSource = getIntParam(request, "FundSource");
                    // A UserID of 0 falls back to the logged-in user, so the row always records a
                    // user.
                    if (UserID == 0) {
                        UserID = user.getUserId();
                    }
                    // Checks run in this order and stop at the first failure: amount above zero,
                    // bank account, reference number, depositor, then date. BankBranch and Notes
                    // may be blank.
                    if (isBlankObject(Amount) || Amount <= 0) {
                        throw new Exception(translateLabel(user, "Amount") + " " + translateLabel(user, "not provided"));
                    } else if (isBlank(BankAccID)) {
                        throw new Exception(translateLabel(user, "Bank Account") + " " + translateLabel(user, "not provided"));
                    } else if (isBlank(RefNo)) {
                        throw new Exception(translateLabel(user, "Transaction") + " " + translateLabel(user, "Reference") + " " + translateLabel(user, "Number") + " " + translateLabel(user, "not provided"));
                    } else if (isBlank(Depositor)) {
                        throw new Exception(translateLabel(user, "Depositor") + " " + translateLabel(user, "not provided"));
                    } else if (DateRangeBuilder.isBefore(getUtcDateString(), DateDeposited)) {
                        throw new Exception(translateLabel(user, "Specified date is in the future"));
                    }
                    // The currency's rate to the general currency is stored on the row and scales
                    // the journal amount below.
                    float ToGCRate = user.getCurrencyRateById(BankCurrency);
                    // Everything from here to the commit is one transaction, so the balance
                    // update, the insert, the link updates and the journal stand or fall together.
                    db.begin();
                    String isappr = "0";
                    String apprby = "NULL";
                    String DateApproved = "NULL";

                    // With auto-approval on, the row is approved by the current user at insert
                    // time. Otherwise the unquoted NULL strings put SQL NULLs into ApprovedBy and
                    // DateApproved, and Approved is 0.
                    if (user.getSettingInt("BankLodgementAutoApproved") == 1) {
                        isappr = "1";
                        apprby = "'" + user.getUserId() + "'";
                        DateApproved = "UTC_TIMESTAMP()";
                    }

                    double BCurrentBal = 0;
                    int BLTID = 0;
                    int BLTType = 0;
                    // Reads the account that is about to change. Its currency, balance and
                    // last-transaction link are all needed before the row is written.
                    QueryResult rsh = db.executeQuery(" select `ID`,`CurrentBal`,`Currency`,`BLTID`,`BLTType` from `bankacc`  where  `ID`='" + sqlText(BankAccID) + "'");
                    rsh.next();
                    String id_ = rsh.getString("ID");
                    // An account ID that reads back null is reported as not found for the given
                    // BankAccID.
                    if (isNullObject(id_)) {
                        throw new Exception(translateLabel(user, "Bank Account") + " " + translateLabel(user, "not found") + " " + translateLabel(user, "for") + " ID:" + BankAccID);
                    }
                    // The posted BankCurrency must equal the account's own currency. The form
                    // fills it from the picked account row.
                    if (BankCurrency != rsh.getInt("Currency")) {
                        throw new Exception(translateLabel(user, "Bank Account") + " " + translateLabel(user, "Currency") + " " + translateLabel(user, " is different from specified transaction currency"));
                    }
                    BCurrentBal = rsh.getDouble("CurrentBal");
                    if (isNullObject(BCurrentBal)) {
                        BCurrentBal = 0;
                    }
                    // The balance after this lodgment is stored on the new row, for example
                    // CurrentBal 250 and Amount 100 give BCurrentBal 350.
                    BCurrentBal += Amount;
                    BLTID = rsh.getInt("BLTID");
                    BLTType = rsh.getInt("BLTType");
                    // The account balance is raised in SQL by adding Amount to the stored value,
                    // not by writing the Java total back.
                    db.execute("update `bankacc` set `CurrentBal`=`CurrentBal`+" + Amount + "   where  `ID`='" + sqlText(BankAccID) + "'");
                    db.execute("INSERT INTO `bankedcash` set `ID`=seq_next_val('bankedcash'),`DateTime`=UTC_TIMESTAMP(),`DateTime_`=UTC_TIMESTAMP(),`DateDeposited`='" + sqlText(DateDeposited) + "'"
                            + ",`Currency`='" + BankCurrency + "'"
                            + ",`ToGCRate`='" + ToGCRate + "'"
                            + ",`Amount`='" + Amount + "'"
                            + ",`Depositor`='" + sqlText(Depositor) + "'"
                            + ",`BankAccID`='" + sqlText(BankAccID) + "'"
                            + ",`RefNo`='" + sqlText(RefNo) + "'"
                            + ",`BankBranch`='" + sqlText(BankBranch) + "'"
                            + ",`RegBy`='" + user.getUserId() + "'"
                            + ",`Notes`='" + sqlText(Notes) + "'"
                            + ",`LocationID`='" + user.getLocationId() + "'"
                            + ",`BCurrentBal`='" + BCurrentBal + "'"
                            + ",`FundSource`='" + FundSource + "'"
                            + ",`UserID`='" + UserID + "'"
                            + ",`Approved`=" + isappr
                            + ",`ApprovedBy`=" + apprby
                            + ",`DateApproved`=" + DateApproved
                    );
                    // The new row's ID is read right after the insert, before the following
                    // updates, so that it names this lodgment.
                    int lastid = db.getLastSequenceInsertId();
                    // The new row keeps the account's previous BLTID and BLTType, and the next
                    // statement points the account at this row with type 5. The two updates form a
                    // back-linked chain of the account's transactions.
                    db.execute("update `bankedcash` set `BLTID`='" + BLTID + "',`BLTType`='" + BLTType + "'   where  `ID`=" + lastid + "");
                    db.execute("update `bankacc` set `BLTID`=" + lastid + ",`BLTType`='" + 5 + "'   where  `ID`='" + sqlText(BankAccID) + "'");
                    if (FundSource == 0) { // fund source 0: cash received from sales/services
                        // The journal amount is in the general currency, for example Amount 100 at
                        // ToGCRate 2.0 gives 200.
                        AccountBasePage.createJournal(db, user, lastid, 7, Amount * ToGCRate, DateDeposited, translate2(user, "Bank Lodgment") + " with ID:" + lastid + " ref no:" + RefNo);
                    }
                    logSubmission(request, db, user);
                    // A failed commit is raised as an error carrying the database's last error
                    // text, and it lands in the catch below.
                    if (!db.commit()) {
                        throwError(db.getLastError());
                    }
                    // Activity logging, notification and the success notice run only after a
                    // successful commit.
                    logActivity(request, user, db, translate2(user, "Registered") + " " + translate2(user, "Bank Lodgment") + " " + translate2(user, "with") + " " + "ID:" + lastid + " " + translate2(user, "Amount") + ":" + user.getCurrencyEntityById(BankCurrency) + Amount);
                    notifyUsers(user, db, 15, translate2(user, "Registered") + " " + translate2(user, "Bank Lodgment") + " " + translate2(user, "with") + " " + "ID:" + lastid + " " + translate2(user, "Amount") + ":" + user.getCurrencyEntityById(BankCurrency) + Amount, "", Notes);
                    user.setNotice(translateLabel(user, "Bank Lodgment") + " " + translateLabel(user, "of") + " : " + user.getCurrencyEntityById(BankCurrency) + " " + Amount + " " + translateLabel(user, "registered"));
                    rsh.close();
                } catch (SQLException se) {
                    String sqlError = db.getLastError();
                    logSqlError(sqlError, se, user, getServletName());
                } catch (Exception ex) {
                    user.setError(ex.getMessage());
                }
                // The reply is built whether the registration succeeded or failed, so it carries
                // either the notice or the error.
                appendReply(reply, user, null);
                break;
            default:
                writeDataEntryForm(reply, user, scriptName, new String[]{"rpMode", "4"});
                // The date field is offered only to access id 76, the same rule the register
                // branch uses to allow a chosen date.
                if (user.hasAccessId(76)) {
                    renderDateDropdown(reply, user, "DateDeposited", translateLabel(user, "Date") + " " + translateLabel(user, "Deposited"));
                }
                // Fund source 0 is preselected, and that value triggers the journal on
                // registration. Value 1 skips the journal.
                writeFormGroupField(reply, user, translateLabel(user, "Source of fund"),
                        "<select  class=\"form-control\" id=\"" + scriptName + "FundSource\"  val=\"0\" name=\"FundSource\" >"
                        + "<option value=\"0\" selected=\" selected\">" + translateLabel(user, "Cash Received from Sales/Services") + "</option>"
                        + "<option value=\"1\">" + translateLabel(user, "Others") + "</option>"
                        + "     </select>");
                // Picking an account calls the bankaccselected script defined below through the
                // popupcallback attribute.
                renderPopupPickerWithoutValue(reply, user, "bankaccountpicker", "BankAccID", translateLabel(user, "Bank Account"), new String[]{"popupcallback", "pU.ps." + scriptName + ".bankaccselected"});
                renderTextInput(reply, user, "BankBranch", "", translateLabel(user, "Bank Branch"));
                renderTextInput(reply, user, "RefNo", "", translateLabel(user, "Ref No") + "(" + translateLabel(user, "Teller No") + ")", scriptName + "RefNo");
                writeDatalistFormGroup(reply, user, "Amount", "", user.getCurrencyHtmlEntity(), translateLabel(user, "Amount"), true, scriptName, new String[]{"id", scriptName + "Amount"});
                renderRequiredTextInput(reply, user, "Depositor", "", translateLabel(user, "Depositor"));
                renderTextArea(reply, user, "Notes", "", translateLabel(user, "Notes"), null, false, new String[]{"maxlength", "500", "rows", "2"});
                // the picked bank account's currency: its symbol next to the amount, its ID sent as BankCurrency
                appendString(reply, "<input type=\"hidden\" name=\"BankCurrency\" id=\"" + scriptName + "BankCurrency\" value=\"" + user.getCurrencyId() + "\"/>"
                        + "<script type=\"text/javascript\">pU.ps." + scriptName + ".bankaccselected=function(elem,trobj)\n"
                        + "{\n"
                        + "$('#" + scriptName + "BankCurrency').val($(trobj).children().eq(6).text());\n"
                        + "var symbol=$(trobj).children().eq(1).text();\n"
                        + "$('span." + scriptName + "tcurrency').html(symbol);\n"
                        + "}\n"
                        + "</script>");
                writeDefaultFormControls(reply, user, scriptName);
                break;
        }
        // Runs for every mode, after whichever branch built the reply.
        renderResponse(request, response, db, user, translateLabel(user, "Register") + " " + translateLabel(user, "Bank Lodgement"), reply, mode);
    }

    // Returns null for null input. Otherwise it doubles each backslash and each single quote, so
    // O'Brien becomes O''Brien and a\b becomes a\\b.
    private static String sqlText(String value) {
        if (value == null) {
            return null;
        }
        return value.replace("\\", "\\\\").replace("'", "''");
    }

    // Returns a fixed label naming this page.
    @Override
    public String getServletInfo() {
        return "Servlet/Page Fin_BankedCashReg";
    }
}
