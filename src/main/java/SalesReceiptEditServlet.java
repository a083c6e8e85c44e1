/*
 * Shows an edit form for an existing receipt and, on submission in mode 4 or 5, replaces that
 * receipt inside one database transaction. The stored row is fetched with the same filter the form
 * uses. The old receipt is reverted by dispatching to ReceiptRevertServlet on the same request and
 * database. A new row is then inserted under the same ID, keeping the old customer, currency, rate
 * and dates but taking the edited amount, purpose and payment fields. Customer and, for bank
 * payments, bank-account balances are raised, a journal entry is created, and the work is
 * committed. Any error is stored on the user and reported through appendReply. The form's hidden
 * fields route its submission to mode 5, and its client-side handlers are named after the script
 * path.
 */
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet(name = "Sales_ReceiptEdit", urlPatterns = {"/Sales_ReceiptEdit", "/Sales_ReceiptEdit.jsp"})
public class SalesReceiptEditServlet extends BankedCashServlet {

    @Override
    public void processRequest(HttpServletRequest request, HttpServletResponse response, MySqlDatabase db, UserContext user) {
        renderPage(request, response, user, db);
        // PAGE Security Check
        hasModuleAccess(request, user, db, "229", true);

        String requestUrl = getScriptName(request);
        StringBuilder messages = new StringBuilder();

        // Modes 1 to 3 render an empty page, 4 and 5 save, and every other value shows the form.
        int transactionmode = getIntParam(request, "rpMode");
        switch (transactionmode) {
            case 1:
            case 2:
            case 3:
                break;
            case 4:
            case 5: {
                StringBuilder resBuilder = new StringBuilder();
                try {
                    //SETUP ENV AND VARIABLES
                    setupRequestDefaults(request, db, user);
                    // Amount is read as an absolute value, so -50 becomes 50, and only zero is
                    // rejected below. The free-text fields arrive HTML-escaped and are later
                    // quoted directly into SQL.
                    int ReceiptID = (getAbsIntValue(request, "ReceiptID"));
                    double Amount = getAbsDoubleParam(request, "Amount");
                    String Purpose = (getHtmlEscapedParam(request, "Purpose"));
                    int Poption = (getAbsIntValue(request, "Poption"));
                    String BankBranch = (getHtmlEscapedParam(request, "BankBranch"));
                    String RefNo = (getHtmlEscapedParam(request, "RefNo"));
                    String BankDepositor = (getHtmlEscapedParam(request, "BankDepositor"));
                    int BankAccID = (getAbsIntValue(request, "BankAccID"));
                    int BankPType = (getAbsIntValue(request, "BankPType"));
                    String bd = (getZonedDateParam(request, user, "BankDate"));
                    // A non-blank date becomes a quoted SQL literal, while a blank one becomes the
                    // bare keyword NULL, so it can be concatenated into the insert either way.
                    String BankDate = (isNotBlank(bd) ? ("'" + (bd) + "'") : ("NULL"));
                    // Checks run in this order: amount, purpose, then the reference number and the
                    // bank account, both only when Poption is 1. The first failure aborts before
                    // any database work.
                    if (isBlankObject(Amount) || Amount <= 0) {
                        throw new Exception(translateLabel(user,"Amount   not provided"));
                    }
                    if (isBlank(Purpose)) {
                        throw new Exception(translateLabel(user,"Purpose  not provided"));
                    }
                    if ((Poption == 1) && isBlank(RefNo)) {
                        throw new Exception(translateLabel(user,"Payment Mode: BANK specified, but no Bank Transaction Refrence Number Provided"));
                    }
                    if ((Poption == 1) && BankAccID == 0) {
                        throw new Exception(translateLabel(user,"Payment Mode: BANK specified, but no Bank Account was specified"));
                    }
                    String qBankBranch;
                    String qRefNo;
                    String qBankDepositor;
                    // Cash (0) stores NULL for branch, reference, depositor and bank date. Any
                    // other Poption quotes the submitted values. BankAccID and BankPType are not
                    // cleared here.
                    if (Poption == 0) {
                        qBankBranch = "NULL";
                        qRefNo = "NULL";
                        qBankDepositor = "NULL";
                        BankDate = "NULL";
                    } else {
                        qBankBranch = "'" + (BankBranch) + "'";
                        qRefNo = "'" + (RefNo) + "'";
                        qBankDepositor = "'" + (BankDepositor) + "'";
                    }

                    // This filter matches the one used to display the form. A UserID filter with
                    // the current user is added unless the user holds access ID 244, and the
                    // ReceiptRevertionLimit setting is passed to the query builder.
                    Map qs = new HashMap();
                    qs.put("ID", ReceiptID + "");
                    if (!user.hasAccessId(244)) {
                        qs.put("UserID", user.getUserId() + "");
                    }
                    qs.put("LocationID", user.getLocationId() + "");
                    qs.put("Editable", "1");
                    QueryResult rq = db.executeQuery("SELECT " + SqlQueries.receiptsFilteredQuery(user.getSettingTextOrZero("ReceiptRevertionLimit"), false, false, qs));
                    rq.next();

                    // A missing or filtered-out receipt is detected by a null ID and aborts before
                    // the transaction starts.
                    if (isNullObject(rq.getString("ID"))) {
                        throw new Exception(translateLabel(user,"Receipt") + " " + translateLabel(user,"not found or no longer editable"));
                    }
                    // Everything from here to commit runs in one transaction, including the
                    // dispatched revert.
                    db.begin();
                    int InvoiceID = ((ReceiptID));
                    //get needed vals here
                    int CurrencyID = rq.getInt("Currency");
                    double AmountOng = rq.getDouble("Amount");
                    float ToGCRate = rq.getFloat("ToGCRate");
                    int CustomerID = rq.getInt("CustomerID");
                    int CategoryID = rq.getInt("CategoryID");
                    int SubCategoryID = rq.getInt("SubCategoryID");
                    String DateTime = rq.getString("DateTime");
                    String qDateTime = ("'" + rq.getString("DateTime") + " " + rq.getString("DateTime_") + "'");
                    String qDateTimeReg = ("'" + rq.getString("DateTimeWritten") + " " + rq.getString("DateTimeWritten_") + "'");
                    String qof = rq.getString("OF_ID");
                    qof = isNotBlank(qof) ? ("'" + qof + "'") : ("NULL");
                    //delete the receipt debts first then continue
                    debugLog(user,"calling for deletion of entire receipt");
                    // Besides the shared database and user, these request attributes are the only
                    // inputs handed to the revert. ID_ carries the receipt ID, and
                    // TransactionSuccess is the only result read back.
                    request.setAttribute("ign_pre_called_amodule", true);
                    request.setAttribute("CheckEditableLImit", false);
                    request.setAttribute("TransactionCommit", false);
                    request.setAttribute("ID_", ReceiptID);
                    request.setAttribute("revertreceipt", "true");
                    request.setAttribute("nosavedeleted", "true");
                    dispatchPageSafely(request, new CapturingResponse(response), db, user, "/Cust_TransRevert4.jsp", ReceiptRevertServlet.class);
                    // A false or absent TransactionSuccess aborts with the error text the revert
                    // left on the user.
                    if (!isTrueObject(request.getAttribute("TransactionSuccess"))) {
                        throwError(translateLabel(user,"Transfered execution") + " " + translateLabel(user,"for") + " " + translateLabel(user,"receipt") + " " + translateLabel(user,"cancelation failed") + " -- " + user.getError());
                    }

                    // The customer is read after the revert has run. The new stored balance is
                    // that value plus Amount times ToGCRate, so a balance of 100, an amount of 50
                    // and a rate of 2 gives 200. The customer's previous LTID and LTType are
                    // stored on the new receipt.
                    QueryResult balanceRq = db.executeQuery(" select `ID`,`CurrentBal`,`LTID`,`LTType` from `customers`  where  `ID`='" + CustomerID + "'");
                    balanceRq.next();
                    if (isNullObject(balanceRq.getString("ID"))) {
                        throw new Exception(translateLabel(user, user.getCustomerLabel()) + " " + translateLabel(user,"Account not found for") + " ID:" + CustomerID);
                    }
                    int LTID = balanceRq.getInt("LTID");
                    int LTType = balanceRq.getInt("LTType");
                    double CurrentBal = balanceRq.getDouble("CurrentBal");
                    if (isNullObject(CurrentBal)) {
                        CurrentBal = 0.0;
                    }
                    CurrentBal += (Amount * ToGCRate);
                    double BCurrentBal = 0.0;
                    int BLTID = 0;
                    int BLTType = 0;
                    // In bank mode the account balance grows by the unconverted Amount, and the
                    // account's previous BLTID and BLTType are captured for the receipt. The
                    // account currency must equal the receipt currency. This is checked before any
                    // bank update, so a mismatch changes nothing on the account.
                    if (Poption == 1) {
                        balanceRq = db.executeQuery(" select `ID`,`CurrentBal`,`Currency`,`BLTID`,`BLTType` from `bankacc`  where  `ID`='" + BankAccID + "'");
                        balanceRq.next();
                        if (isNullObject(balanceRq.getString("ID"))) {
                            throw new Exception(translateLabel(user,"Bank Account") +" "+translateLabel(user,"not found") +" "+translateLabel(user,"for")+ " ID:" + BankAccID);
                        }
                        int ThisCurrency = balanceRq.getInt("Currency");
                        BCurrentBal = balanceRq.getDouble("CurrentBal");
                        if (isNullObject(BCurrentBal)) {
                            BCurrentBal = 0.0;
                        }
                        BCurrentBal += Amount;
                        BLTID = balanceRq.getInt("BLTID");
                        BLTType = balanceRq.getInt("BLTType");
                        //check if they are same currency
                        if (ThisCurrency != CurrencyID) {
                            throw new Exception(translateLabel(user,"Transaction  Currency")+": " + (CurrencyID) + " "+translateLabel(user,"is Different from the Specified Bank Account Currency")+": " + (ThisCurrency) + "");
                        }
                    }
                    //credit the bank account
                    if (Poption == 1) {
                        // The balance is incremented in SQL, while BCurrentBal stores the value
                        // computed from the earlier read. Cash receipts store 0 instead.
                        db.executeUpdate("update `bankacc` set `CurrentBal`=`CurrentBal`+'" + Amount + "'   where  `ID`='" + BankAccID + "'");
                    } else {
                        //not using bank so change to zero intead
                        BCurrentBal = 0.0;
                    }

                    // The insert reuses ReceiptID, so the edited receipt keeps its ID. DateTime
                    // and DateTime_ both receive the full datetime literal, as do the two
                    // written-time columns. BankAccID is written whenever it is positive, whatever
                    // the payment mode.
                    db.executeUpdate("INSERT INTO `receipts` set `ID`="+ReceiptID+",`OF_ID`="+qof+",`CustomerID` ='" + CustomerID + "'" + ",`Amount`='" + Amount + "' " + ",`Currency`='" + CurrencyID + "' " + ",`Purpose` ='" + Purpose + "'" + ",`PaymentMode` ='" + Poption + "'" + ((BankAccID > 0) ? (",`BankAccID` =" + BankAccID + "") : ("")) + ",`BankPType` =" + BankPType + "" + ",`BankBranch` =" + qBankBranch + "" + ",`RefNo`=" + qRefNo + " " + ",`BankDepositor`=" + qBankDepositor + " " + ",`BankDate`=" + BankDate + "" + ",`CurrentBal`='" + (CurrentBal) + "' " + ",`UserID`='" + user.getUserId() + "' " + ",`DateTime`=" + qDateTime + "" + ",`DateTime_`=" + qDateTime + "" + ",`LocationID`='" + user.getLocationId() + "'" + ",`BCurrentBal`='" + (BCurrentBal) + "'" + ",`CategoryID`=" + CategoryID + "" + ",`SubCategoryID`=" + SubCategoryID + "" + ",`ToGCRate`=" + ToGCRate + "" + ",`LTID`=" + LTID + "" + ",`LTType`=" + LTType + "" + ",`DateTimeWritten`=" + qDateTimeReg + "" + ",`DateTimeWritten_`=" + qDateTimeReg + "" + ",`DateLastEdited`=UTC_TIMESTAMP()");
                    // The customer balance gets the same converted amount added in SQL that was
                    // used for the stored CurrentBal. The customer's last-transaction pointer
                    // becomes this receipt with LTType 2.
                    db.executeUpdate("update `customers` set `CurrentBal`=`CurrentBal`+'" + (Amount * ToGCRate) + "', `LTID`=" + InvoiceID + ",`LTType`='" + 2 + "'" + "   where  `ID`='" + CustomerID + "'");
                    if (Poption == 1) {
                        // The bank account's last-transaction chain is updated the same way as the
                        // customer's: the receipt keeps the previous pointer, and the account
                        // points at this receipt.
                        db.executeUpdate("update `receipts` set `BLTID`='" + BLTID + "',`BLTType`='" + BLTType + "'   where  `ID`=" + InvoiceID + "");
                        db.executeUpdate("update `bankacc` set `BLTID`=" + InvoiceID + ",`BLTType`='" + 2 + "'" + "   where  `ID`='" + BankAccID + "'");
                    }
                    // The journal type is 5 for cash and 6 for bank. The amount is converted with
                    // ToGCRate, and the entry is dated by the original value date.
                    AccountBasePage.createJournal(db, user, InvoiceID, (Poption == 0 ? 5 : 6), (Amount * ToGCRate), getDatePart(DateTime), translate2(user,"Payment Receipt") + " " + translate2(user,"with") + " ID:" + InvoiceID);
                    //finalize.
                    logSubmission(request, db, user);
                    // A failed commit becomes an exception, so the activity log and success notice
                    // below are written only after a successful commit.
                    if (!db.commit()) {
                        throwError(db.getLastError());
                    }
                    String logmsg = (translate2(user,"Edited") + " ");
                    logActivity(request, user, db, logmsg + translate2(user,"Payment Receipt") + " " + translate2(user,"with") + " ID:" + InvoiceID + " " + translate2(user,"for") + " " + translate2(user, user.getCustomerLabel()) + ": " + CustomerID + " " + translate2(user,"Amount") + ": " + user.getCurrencyEntityById(CurrencyID) + Amount);

                    user.setNotice(translateLabel(user,"Payment Receipt with") + " ID: " + InvoiceID + "  " + translateLabel(user,"Updated! Amount") + ": " + user.getCurrencyEntityById(CurrencyID) + Amount);

                    rq.close();
                    balanceRq.close();
                    resBuilder.append("<TransactionID val=\"" + InvoiceID + "\" " + " />");
                } catch (SQLException e) {
                    // SQL failures are logged with the last executed query. Every other failure's
                    // message becomes the user error shown by appendReply.
                    logSqlError(db.getLastQuery(), e, user, getServletName());
                } catch (Exception e) {
                    user.setError(e.getMessage());
                }
                appendReply(messages, user, null);
                break;
            }
            default:
                // The ID goes through the same filter as the save path, so only receipts that
                // would pass the save lookup are shown as editable.
                String url = getSanitizedParam(request,"ID");

                Map qs = new HashMap();
                qs.put("ID", (url) + "");
                if (!user.hasAccessId(244)) {
                    qs.put("UserID", user.getUserId() + "");
                }
                qs.put("LocationID", user.getLocationId() + "");
                qs.put("Editable", "1");
                QueryResult rq = db.executeQuery("SELECT " + SqlQueries.receiptsFilteredQuery(user.getSettingTextOrZero("ReceiptRevertionLimit"), false, false, qs));
                rq.next();

                // A receipt with CustomerID 0 is also rejected here, although the save path checks
                // only the ID.
                if (isNullObject(rq.getString("ID")) || rq.getInt("CustomerID") == 0) {
                    user.setError(translateLabel(user,"Receipt") + " " + translateLabel(user,"not found or no longer editable"));
                    appendMessages(messages, user);
                    rq.close();
                    finishResponse(response, messages);
                }
                String prefix = requestUrl;
                // Hidden fields set rpMode 5, so submitting runs the save branch. They also name
                // the Validate and callprint functions defined in the script below under pU.ps
                // plus the prefix.
                writeDataEntryForm(messages, user, prefix, new String[]{"rpMode", "5", "validator", "pU.ps." + prefix + ".Validate", "printpophandler", "pU.ps." + prefix + ".callprint"});
                renderReadonlyInput(messages, user, "ReceiptID", rq.getString("ID"), "Receipt-ID");
                writeFormGroupField(messages, user, user.getCustomerLabel(), "" + rq.getString("CustomerID") + " : " + rq.getString("CustomerNameMerged"));
                // Both times are shown converted by the user's time-zone offset and are read-only.
                // On save, the stored values are reused instead.
                writeFormGroupField(messages, user, "Value Date/Time", "" + (convertTimeZone(user.timeZoneOffset, rq.getString("DateTime") + " " + rq.getString("DateTime_"))));
                writeFormGroupField(messages, user, "Date/Time Written", "" + (convertTimeZone(user.timeZoneOffset, rq.getString("DateTimeWritten") + " " + rq.getString("DateTimeWritten_"))));
                writeDatalistFormGroup(messages, user, "Amount", (rq.getDouble("Amount")) + "", user.getCurrencyEntityById(rq.getInt("Currency")), translateLabel(user,"Amount"), true, requestUrl, new String[]{"id", (prefix + "Amount")});
                renderTextArea(messages, user, "Purpose", rq.getString("Purpose"), translateLabel(user,"Purpose"), null, true, new String[]{"maxlength", "500", "rows", "3", "id", (prefix + "Purpose")});

                // The radio buttons show or hide the bank section. Its initial visibility follows
                // the stored PaymentMode, and it is hidden for cash.
                writeFormGroupField(messages, user, translateLabel(user,"Method of payment"), ""
                        + "<span>"
                        + "    <input rbig=\"1\" type=\"radio\" name=\"Poption\" value=\"0\" id=\"" + (prefix + "Poption_0") + "\"  " + (((rq.getInt("PaymentMode") == 0) ? (" checked=\"checked\" ") : ("")) + "   onchange=\"$('#" + (prefix + "bankinfodisplay") + "').hide()\"") + "/>"
                        + "    " + (translateLabel(user,"CASH")) + "</span>"
                        + "<span>"
                        + "    <input rbig=\"1\" type=\"radio\" name=\"Poption\" value=\"1\" id=\"" + (prefix + "Poption_1") + "\"  " + (((rq.getInt("PaymentMode") == 1) ? (" checked=\"checked\" ") : ("")) + ((" onchange=\"$('#" + (prefix + "bankinfodisplay") + "').show()\""))) + "/>"
                        + "    " + (translateLabel(user,"BANK")) + "</span>");
                appendString(messages, ""
                        + "<div id=\"" + prefix + "bankinfodisplay\" style=\"" + (rq.getInt("PaymentMode") == 0 ? (" display:none ") : ("")) + "\" >");
                renderPopupPicker(messages, user, "bankaccountpicker", "BankAccID", (rq.getString("BankAccID")), translateLabel(user,"Bank Account"), new String[]{"id", (prefix + "BankAccID")});
                //Payment types.
                writeFormGroupField(messages, user, translateLabel(user,"Payment Type"), "<select name=\"BankPType\" >"
                        + "<option value='0' " + (rq.getInt("BankPType") == 0 ? "selected" : "") + " > </option>"
                        + "<option value='1' " + (rq.getInt("BankPType") == 1 ? "selected" : "") + " >" + translateLabel(user,"POS") + "</option>"
                        + "<option value='2' " + (rq.getInt("BankPType") == 2 ? "selected" : "") + " >" + translateLabel(user,"Transfer") + "</option>"
                        + "<option value='3' " + (rq.getInt("BankPType") == 3 ? "selected" : "") + " >" + translateLabel(user,"Deposit") + "</option>"
                        + "<option value='4' " + (rq.getInt("BankPType") == 4 ? "selected" : "") + " >" + translateLabel(user,"Cheque") + "</option>"
                        + "</select>");
                renderTextInput(messages, user, "BankBranch", (rq.getString("BankBranch")), translateLabel(user,"Bank Branch"));
                renderDateDropdown(messages, user, "BankDate", (rq.getString("BankDate")), "", translateLabel(user,"Date of Bank Transaction"));
                renderTextInput(messages, user, "BankDepositor", (rq.getString("BankDepositor")), translateLabel(user,"Payer/Depositor"), (prefix + "BankDepositor"));
                renderTextInput(messages, user, "RefNo", (rq.getString("RefNo")), translateLabel(user,"Transaction Ref No"), (prefix + "RefNo"));
                appendString(messages, ""
                        + "</div>");

                // Validate requires a positive amount and, in bank mode, a bank account, depositor
                // and reference. The server also requires the bank account and the reference, but
                // not the depositor. callprint opens the receipt printer for the ID it is given.
                appendString(messages, "<script type=\"text/javascript\">"
                        + "\t  pU.ps." + prefix + ".Validate=function()\n"
                        + "{\n"
                        + "if($$$('" + (prefix + "Amount") + "')<=0) {alert('Amount cannot be 0'); return false;}\n"
                        + " if($$('" + (prefix + "Poption_1") + "').checked && $$$('" + (prefix + "BankAccID") + "')==\"\") {alert('" + (translateLabel(user,"Select the Bank Account")) + "');return false;}\n"
                        + " if($$('" + (prefix + "Poption_1") + "').checked && $$$('" + (prefix + "BankDepositor") + "')==\"\") {alert('" + (translateLabel(user,"Enter the name of the payer or depositor of the bank related transaction")) + "');return false;}\n"
                        + " if($$('" + (prefix + "Poption_1") + "').checked && $$$('" + (prefix + "RefNo") + "')==\"\") {alert('" + (translateLabel(user,"Enter the Reference/Teller/Cheque number of the bank related transaction")) + "');return false;}\n"
                        + " return true;"
                        + "};\n"
                        + " pU.ps." + prefix + ".callprint=function(nid)\n"
                        + "{\n"
                        + "loadPrintPop(\"Sales_ReceiptPrinter.jsp?_durl=1&ID=\"+nid,\"Print Receipt\");\n"
                        + "}\n");
                appendString(messages, "</script>    ");
                writeDefaultFormControls(messages, user, prefix);
                break;
        }
        // Every mode ends here, with the "Edit Receipt" title and the mode passed through.
        renderResponse(request, response, db, user, translateLabel(user, "Edit Receipt"), messages, transactionmode);

    }

    @Override
    public String getServletInfo() {
        return "Servlet/Page Sales_ReceiptEdit";
    }
}
