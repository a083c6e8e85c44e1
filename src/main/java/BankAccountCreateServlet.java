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
        int rpmode = getIntParam(request, "rpMode");
        switch (rpmode) {
            case 1:
            case 2:
                break;
            case 4:
            case 5:
                try {
                    prepareDatabase(request, db, user);
                    enforceEntryLimit(db, user, "`bankacc`",
                            translateText(user, "Bank Accounts"));
                    int currency = getAbsIntValue(request, "Currency");
                    String banknam = getHtmlEscapedParam(request, "BankName");
                    String accname = getHtmlEscapedParam(request, "AccName");
                    String accnum = getHtmlEscapedParam(request, "AccNumber");
                    String acctype = getHtmlEscapedParam(request, "AccType");
                    double curbal = getAbsDoubleValue(request, "CurrentBal");
                    String locationid = "0";
                    if (user.isMultiOfficeLocation()) {
                        locationid = buildLocationFilter(request, user, db, "-1");
                    }
                    locationid = isBlank(locationid) ? "0" : locationid;
                    //check required params
                    if (isBlank(banknam)) {
                        throw new Exception(translateText(user, "Bank Name") + " " + translateText(user, "not provided"));
                    }
                    if (isBlank(accnum)) {
                        throw new Exception(translateText(user, "Account Number") + " " + translateText(user, "not provided"));
                    }
                    if (isBlank(accname)) {
                        throw new Exception(translateText(user, "Account Name") + " " + translateText(user, "not provided"));
                    }
                    if (isBlankObject(currency)) {
                        throw new Exception(translateText(user, "Currency") + " " + translateText(user, "not provided"));
                    }
                    //register the bank account
                    String bonsol = "INSERT INTO "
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
                    db.executeUpdate(bonsol);
                    int newid = db.getLastInsertId();
                    if (curbal > 0 && user.getSettingInt("AccrualAccounting") == 1) {
                        String valueDate = getUtcDateString();
                        //insert the journal
                        bonsol = "insert into `account_journal` set "
                                + "`ID`=seq_next_val('account_journal')"
                                + ",`TransactionAmount`='" + curbal + "'"
                                + ",`Description`='" + "Opening Balance on Bank Account ID:"+newid + "'"
                                + ",`ValueDate`='" + valueDate + "'"
                                + ",`DateTimeEntry`=UTC_TIMESTAMP()";
                        db.executeUpdate(bonsol);
                        int transid = db.getLastSequenceInsertId();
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
                    logUsage(request, db, user);
                    logActivity(request, user, db, translateWord(user, "Registered") + " " + translateWord(user, "Bank Account") + " " + translateWord(user, "with") + " ID:" + newid);
                    user.setNotice(translateText(user, "Bank account") + " " + translateText(user, "with") + " ID: " + newid + " " + translateText(user, "registered") + "<script> pU.refreshPop('bankaccountpicker');</script>");
                } catch (SQLException e) {
                    logSqlError(db.getLastError(), e, user, getServletName());
                } catch (Exception e) {
                    user.setError(e.getMessage());
                }
                appendReply(reply, user, null);
                break;
            default:
                //display the forms
                appendHiddenParams(reply, user, nextpage, new String[]{"rpMode", "4"});
                renderOptionalCurrencySelect(reply, user);
                renderTextInput(reply, user, "BankName", "", translateText(user, "Bank Name"));
                renderTextInput(reply, user, "AccName", "", translateText(user, "Account Name"));
                renderTextInput(reply, user, "AccNumber", "", translateText(user, "Account Number"));
                renderTextInput(reply, user, "AccType", "", translateText(user, "Account Type"));
                renderDecimalInput(reply, user, "CurrentBal", "", translateText(user,"Current")+" "+ translateText(user, "Balance"));
                if (user.isMultiOfficeLocation()) {
                    appendRaw(reply, "<div class=\"callout callout-info\"><p>" + translateText(user, "If the Bank-Account is for a particular " + user.getOfficeLocationLabel() + " then specify the " + user.getOfficeLocationLabel() + "") + "</p></div>");
                    renderLocationSelect(reply, user, "", "-1");
                }
                appendFormFooter(reply, user, nextpage);
                break;
        }
        renderResponse(request, response, db, user,
                translateText(user, "Register") + " " + translateText(user, "Bank Account"),
                reply,
                rpmode
        );
    }

    @Override
    public String getServletInfo() {
        return "Servlet/Page Fin_BankAccCreate";
    }

}
