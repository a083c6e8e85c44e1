/*
 * Edits the date, reference, amount, beneficiary and notes of a bank withdrawal that the current
 * user registered and that is still within the reversion limit. A plain request renders the
 * prefilled form. Its post (rpMode 5) checks the fields, then in one transaction rewrites the row,
 * its journal entry and the balances of the bank account's later entries, and commits before
 * logging the activity. The bank account and currency are shown but not changed.
 */
import java.sql.SQLException;
import java.util.Map;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/** Edits a bank withdrawal as the lodgment edit does a lodgment, with its walk along the bank account's chain. */
@WebServlet(name = "Fin_BankWithdrawEdit", urlPatterns = { "/Fin_BankWithdrawEdit", "/Fin_BankWithdrawEdit.jsp"})
public class BankWithdrawEditPage extends BankedCashEditPage {
        @Override
        public void processRequest(HttpServletRequest request, HttpServletResponse response, MySqlDatabase db, UserContext uc) {
            renderPage(request, response, uc, db);
            hasModuleAccess(request, uc, db, "36", true);
            String scriptName = getScriptName(request);
            StringBuilder sb = new StringBuilder();
            int rpMode = getIntParam(request, "rpMode");
                switch (rpMode) {
                    case 1:
                    case 2:
                    case 3:
                            break;
                    case 4:
                    case 5:{
                            try{
                                    loadConfiguration(request, db, uc);
                                    // The ID comes from the read-only BID field the form renders,
                                    // not from the ID parameter the form was opened with.
                                    int ID = getAbsIntValue(request, "BID");
                                    String dateWithDrawn = getZonedDateParam(request, uc, "DateWithDrawn");
                                    String RefNo = getHtmlEscapedParam(request, "RefNo");
                                    double Amount = getAbsDoubleParam(request, "Amount");
                                    String Beneficiary = getHtmlEscapedParam(request, "Beneficiary");
                                    String Notes = getHtmlEscapedParam(request, "Notes");

                                    if(isBlankObject(Amount) || Amount<=0 ){
                                            throw new Exception(translateLabel(uc,"Amount")+" "+translateLabel(uc,"not provided"));
                                    }
                                    if(isBlank(Beneficiary)){
                                            throw new Exception(translateLabel(uc,"Beneficiary")+" "+translateLabel(uc,"not provided"));
                                    }
                                    // The check is true when the chosen date lies after the
                                    // current UTC date, and such a date is refused.
                                    if(DateRangeBuilder.isBefore(getUtcDateString(), dateWithDrawn)){
                                            throw new Exception(translateLabel(uc,"Specified date is in the future"));
                                    }
                                    // The row is looked up again on submit, so a withdrawal past
                                    // the limit or registered by another user is refused even when
                                    // the form was opened earlier.
                                    QueryResult qr = findEditable(db, uc, ID);
                                    if(!qr.next()){
                                            throw new Exception(notEditable(uc));
                                    }
                                    //the bank's balances move against the amount's difference
                                    double amtDiff = qr.getDouble("Amount") - Amount;
                                    db.begin();
                                    db.update("update `bankwithdraws` set `DateWithDrawn`=?,`Beneficiary`=?,`Amount`=?,`BCurrentBal`=`BCurrentBal`+?,"
                                            + "`RefNo`=?,`Notes`=? where `ID`=?", dateWithDrawn, Beneficiary, Amount, amtDiff, RefNo, Notes, ID);
                                    // The journal takes the new amount in the general currency,
                                    // using the rate stored on the row: 300 at a ToGCRate of 2 is
                                    // recorded as 600.
                                    AccountBasePage.updateJournal(db, uc, ID, 8, Amount*qr.getDouble("ToGCRate"), dateWithDrawn);
                                    shiftChain(db, uc, qr.getString("BankAccID"), ID, 6, amtDiff);
                                    logSubmission(request, db, uc);
                                    // commit() returns false and rolls back when a statement since
                                    // begin() failed; its last error then becomes the user's
                                    // message, and the log and notice below are skipped.
                                    if(!db.commit()){
                                            throwError(db.getLastError());
                                    }
                                    logActivity(request, uc, db, translate2(uc,"Edited")+" "+translate2(uc,"Bank Withdrawal")+" "+translate2(uc,"with")+" ID:"+ID);
                                    uc.setNotice(translateLabel(uc,"Bank Withdrawal")+" "+translateLabel(uc,"with")+" ID: "+ID+" "+translateLabel(uc,"updated"));

                            } catch(SQLException e){
                                    logSqlError(db.getLastQuery(), e, uc, getServletName());
                            } catch(Exception ex){
                                    uc.setError(ex.getMessage());
                            }
                            // This runs on success and on failure alike, writing the notice or
                            // error set above into the reply.
                            appendReply(sb, uc, null);
                            break;
                    }
                    default:{
                            QueryResult qr = findEditable(db, uc, getAbsIntParam(request, "ID"));
                            if(!qr.next()){
                                    uc.setError(notEditable(uc));
                                    appendMessages(sb, uc);
                                    finishResponse(response, sb);
                            }

                            // The hidden rpMode 5 sends the form's post to the save branch above.
                            writeDataEntryForm(sb, uc, scriptName, new String[]{"rpMode", "5"});
                            renderReadonlyInput(sb, uc, "BID", qr.getString("ID"), "ID", scriptName+"_ID");
                            // The stored date and the DateTime_ time are shifted into the user's
                            // time zone for display.
                            renderDateSelectRequired(sb, uc, "DateWithDrawn", convertDateFromZone(uc.timeZoneOffset, qr.getString("DateWithDrawn"), qr.getString("DateTime_")),
                                    formatTimeWithPattern(uc.timeZoneOffset, qr.getString("DateTime_")), translateLabel(uc,"Date")+" "+translateLabel(uc,"WithDrawn"));
                            renderReadonlyInput(sb, uc, "BankAccID", qr.getString("BankAccID"), translateLabel(uc,"Bank Account")+" ID", scriptName+"_BankAccID");
                            renderTextInput(sb, uc, "RefNo", qr.getString("RefNo"), translateLabel(uc,"Ref No")+"("+translateLabel(uc,"Cheque No")+","
                                    + translateLabel(uc,"Transaction")+" ID)", scriptName+"RefNo");
                            // The amount is shown with the row's currency, which the save does not
                            // change.
                            writeDatalistFormGroup(sb, uc, "Amount", qr.getDouble("Amount")+"", uc.getCurrencyEntityById(qr.getInt("Currency")), translateLabel(uc,"Amount"), true, scriptName, new String[]{"id", scriptName+"Amount"});
                            renderRequiredTextInput(sb, uc, "Beneficiary", qr.getString("Beneficiary"), translateLabel(uc,"Beneficiary"));
                            renderTextArea(sb, uc, "Notes", qr.getString("Notes"), translateLabel(uc,"Notes"), null, false, new String[]{"maxlength","500","rows","2"});
                            writeDefaultFormControls(sb, uc, scriptName);
                            qr.close();
                            break;
                    }
                }
                renderResponse(request, response, db, uc, translateLabel(uc,"Edit")+" "+translateLabel(uc,"Bank Withdrawal"), sb, rpMode);
	}

        /** The withdrawal if the list offers its edit: still editable and registered by this user. */
        private QueryResult findEditable(MySqlDatabase db, UserContext uc, int ID) {
            // This is the query the cancel page uses, with a UserID filter added; the ID and the
            // user id are bound as parameters.
            return db.query("SELECT "+SqlQueries.bankWithdrawsQuery(uc.getSettingTextOrZero("BankTransRevertionLimit"), Map.of("Editable", "1"))
                    + " and `bankwithdraws`.`ID`=? and `bankwithdraws`.`UserID`=?", ID, uc.getUserId());
        }

        private String notEditable(UserContext uc) {
            // One message covers both cases that findEditable cannot tell apart: no such editable
            // row, or a row registered by another user.
            return translateLabel(uc,"Bank Withdrawal")+" "+translateLabel(uc,"not found")+" "+translateLabel(uc,"or")+" "+translateLabel(uc,"Can only be edited by the")+" "
                    + translateLabel(uc,uc.getUserLabel())+" "+translateLabel(uc,"that registered it");
        }

        @Override
        public String getServletInfo() {
            return "Servlet/Page Fin_BankWithdrawEdit";
        }
}
