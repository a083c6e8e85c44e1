/*
 * Registers a bank account from a form and, when the opening balance is positive and accrual
 * accounting is on, records that balance as a journal transaction. processRequest picks its branch
 * from rpMode: 4 and 5 validate and save the submitted fields, 1 and 2 add nothing, and any other
 * value shows the entry form, which posts back with rpMode 4. Validation errors go to
 * user.setError and SQL failures to logSqlError, and appendReply then builds the reply either way;
 * renderResponse sends whatever the chosen branch built under one title.
 */
import java.sql.SQLException;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet(name = "Fin_BankAccCreate", urlPatterns = {"/Fin_BankAccCreate", "/Fin_BankAccCreate.jsp"})
public class BankAccountCreateServlet extends BaseServlet {

    @Override
    public void processRequest(HttpServletRequest request, HttpServletResponse response, MySqlDatabase db, UserContext user) {
        renderPage(request, response, user, db);
        hasModuleAccess(request, user, db, "6", true);
        String nextpage = getScriptName(request);
        StringBuilder reply = new StringBuilder();
        // Anything other than 1, 2, 4 or 5 falls to the form branch.
        int rpmode = getIntParam(request, "rpMode");
        switch (rpmode) {
            case 1:
            case 2:
                break;
            case 4:
            case 5:
                try {
                    // The resubmission check and the per-table entry limit both run before any
                    // insert; logSubmission, which pairs with checkResubmission, is reached only
                    // when every write below has succeeded.
                    checkResubmission(request, db, user);
                    enforceEntryLimit(db, user, "`bankacc`",
                            translateLabel(user, "Bank Accounts"));
                    int currency = getAbsIntValue(request, "Currency");
                    String banknam = getHtmlEscapedParam(request, "BankName");
                    String accname = getHtmlEscapedParam(request, "AccName");
                    String accnum = getHtmlEscapedParam(request, "AccNumber");
                    String acctype = getHtmlEscapedParam(request, "AccType");
                    double curbal = getAbsDoubleValue(request, "CurrentBal");
                    // Location stays 0 unless the user works with several office locations; a
                    // blank filter result also falls back to 0.
                    String locationid = "0";
                    if (user.isMultiOfficeLocation()) {
                        locationid = buildLocationFilter(request, user, db, "-1");
                    }
                    locationid = isBlank(locationid) ? "0" : locationid;
                    //check required params
                    if (isBlank(banknam)) {
                        throw new Exception(translateLabel(user, "Bank Name") + " " + translateLabel(user, "not provided"));
                    }
                    if (isBlank(accnum)) {
                        throw new Exception(translateLabel(user, "Account Number") + " " + translateLabel(user, "not provided"));
                    }
                    if (isBlank(accname)) {
                        throw new Exception(translateLabel(user, "Account Name") + " " + translateLabel(user, "not provided"));
                    }
                    if (isBlankObject(currency)) {
                        throw new Exception(translateLabel(user, "Currency") + " " + translateLabel(user, "not provided"));
                    }
                    //register the bank account
                    String sql = "INSERT INTO "
                            + "`bankacc` set "
                            + "`ID`=NULL "
                            + ",`BankName`='" + banknam + "' "
                            + ",`AccName` ='" + accname + "'"
                            + ",`AccNumber` ='" + accnum + "'"
                            + ",`AccType` ='" + acctype + "'"
                            + ",`LocationID`='" + locationid + "'"
                            + ",`DateTime`=UTC_TIMESTAMP() "
                            + ",`Currency`='" + currency + "'"
                            + ",`CurrentBal`=" + curbal + ""
                            + ",`OpeningBal`=" + curbal + ""
                            + "";
                    db.executeUpdate(sql);
                    // The new bankacc ID goes into the journal description, the activity log and
                    // the notice.
                    int newid = db.getLastInsertId();
                    // With a balance of 500 and AccrualAccounting set to 1, one account_journal
                    // row for 500 is added with two entries under it; a zero balance or any other
                    // setting skips the journal entirely.
                    if (curbal > 0 && user.getSettingInt("AccrualAccounting") == 1) {
                        String valueDate = getUtcDateString();
                        //insert the journal
                        sql = "insert into `account_journal` set "
                                + "`ID`=seq_next_val('account_journal')"
                                + ",`TransactionAmount`='" + curbal + "'"
                                + ",`Description`='" + "Opening Balance on Bank Account ID:"+newid + "'"
                                + ",`ValueDate`='" + valueDate + "'"
                                + ",`DateTimeEntry`=UTC_TIMESTAMP()";
                        db.executeUpdate(sql);
                        int transid = db.getLastSequenceInsertId();
                        // The two entries share the transaction ID, amount and value date and
                        // differ only in the second argument (5, then 15) and the fourth (0, then
                        // 1).
                        AccountBasePage.insertJournalEntry(db, user, transid,
                                5,
                                1,
                                0,
                                curbal,
                                valueDate);
                        AccountBasePage.insertJournalEntry(db, user, transid,
                                15,
                                1,
                                1,
                                curbal,
                                valueDate);
                    }
                    logSubmission(request, db, user);
                    logActivity(request, user, db, translate2(user, "Registered") + " " + translate2(user, "Bank Account") + " " + translate2(user, "with") + " ID:" + newid);
                    user.setNotice(translateLabel(user, "Bank account") + " " + translateLabel(user, "with") + " ID: " + newid + " " + translateLabel(user, "registered") + "<script> pU.refreshPop('bankaccountpicker');</script>");
                } catch (SQLException e) {
                    logSqlError(db.getLastError(), e, user, getServletName());
                } catch (Exception e) {
                    user.setError(e.getMessage());
                }
                appendReply(reply, user, null);
                break;
            default:
                //display the forms
                writeDataEntryForm(reply, user, nextpage, new String[]{"rpMode", "4"});
                renderOptionalCurrencySelect(reply, user);
                renderTextInput(reply, user, "BankName", "", translateLabel(user, "Bank Name"));
                renderTextInput(reply, user, "AccName", "", translateLabel(user, "Account Name"));
                renderTextInput(reply, user, "AccNumber", "", translateLabel(user, "Account Number"));
                renderTextInput(reply, user, "AccType", "", translateLabel(user, "Account Type"));
                renderDecimalInput(reply, user, "CurrentBal", "", translateLabel(user,"Current")+" "+ translateLabel(user, "Balance"));
                // The location picker appears only for multi-location users, matching the save
                // branch, which reads a location only for them; both pass -1 as the extra
                // argument.
                if (user.isMultiOfficeLocation()) {
                    appendString(reply, "<div class=\"callout callout-info\"><p>" + translateLabel(user, "If the Bank-Account is for a particular " + user.getOfficeLocationLabel() + " then specify the " + user.getOfficeLocationLabel() + "") + "</p></div>");
                    renderLocationSelect(reply, user, "", "-1");
                }
                writeDefaultFormControls(reply, user, nextpage);
                break;
        }
        renderResponse(request, response, db, user,
                translateLabel(user, "Register") + " " + translateLabel(user, "Bank Account"),
                reply,
                rpmode
        );
    }

    @Override
    public String getServletInfo() {
        return "Servlet/Page Fin_BankAccCreate";
    }

}
