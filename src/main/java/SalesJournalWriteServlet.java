/*
 * Writes a debit or credit fund-note entry against a customer account, or renders the form that
 * submits one, chosen by rpMode. Modes 4 and 5 validate the input, adjust the customer's balance,
 * insert the journal row and link it back to the customer. They can also register an expense,
 * create an accounting journal, log and notify, build an XML reply and queue email and SMS
 * messages. The request attribute TransactionCommit lets another page call this inside its own
 * transaction. In that case the ID and outcome go back through request attributes and errors are
 * rethrown. Every mode ends in renderResponse with whatever the writer holds.
 */
import java.sql.SQLException;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import lombok.SneakyThrows;

/**
 * Both the bare path and the .jsp alias map here, so links in either form reach this servlet.
 */
@WebServlet(name = "Sales_JournalWrite", urlPatterns = {"/Sales_JournalWrite", "/Sales_JournalWrite.jsp"})
public class SalesJournalWriteServlet extends BankedCashServlet {
    @Override
    @SneakyThrows
    public void processRequest(HttpServletRequest request, HttpServletResponse response,
                               MySqlDatabase db, UserContext userContext) {

        renderPage(request, response, userContext, db);
        // A caller that already checked access can set ign_pre_called_amodule to a true value;
        // access to module 18 is then checked with checkOtherModuleAccess false.
        boolean checkOtherModuleAccess = true;
        if (isNotNull(request.getAttribute("ign_pre_called_amodule")))
            if (isTrueObject(request.getAttribute("ign_pre_called_amodule")))
                checkOtherModuleAccess = false;
        hasModuleAccess(request, userContext, db, "18", checkOtherModuleAccess);

        String jspFileName = getScriptName(request);
        String requestParameter = "";
        StringBuilder writer = new StringBuilder();
        int rpM = getIntParam(request, "rpMode");

        // Any rpMode other than 1 to 5, including an absent one, falls to the default branch and
        // renders the entry form.
        switch (rpM) { //Response modes
            // Modes 1 to 3 write nothing, so renderResponse receives an empty body.
            case 3:
            case 2:
            case 1:
                break;

            case 5:
            case 4: //data write/modify mode

                StringBuilder trans_IDsb = new StringBuilder();
                // True means this call owns the transaction: it loads configuration, begins,
                // commits and writes the XML reply. A dispatching page sets TransactionCommit to
                // false to keep its own transaction open. An absent attribute counts as true.
                boolean doneOrError = true;
                if (isNotNull(request.getAttribute("TransactionCommit"))) {
                    doneOrError = isTrueObject(request.getAttribute("TransactionCommit"));
                }
                try {
                    if(doneOrError) {
                        loadConfiguration(request,db,userContext);
                    }
                    enforceEntryLimit(db, userContext, "`journals`", userContext.getFundNoteLabel());
                    String customerID = getHtmlEscapedParam(request, "CustomerID");
                    double Amount = getAbsDoubleParam(request, "Amount");
                    int Type = getAbsIntValue(request, "Type");
                    String TypeStr = "";
                    // Only Type 0 is a debit; every other value is treated as a credit, both for
                    // the label and for the sign of the balance change.
                    if (Type == 0)
                        TypeStr = "Debit";
                    else
                        TypeStr = "Credit";

                    String Remarks = getHtmlEscapedParam(request, "Remarks");
                    int cID = getAbsIntValue(request, "Currency");
                    float currencyRate;
                    if (isBlankObject(cID))
                        throw new Exception(translateLabel(userContext, "Transaction Currency  not provided"));
                    currencyRate = userContext.getCurrencyRateById(cID);
                    String Date = "", UserName = "";
                    Date = getZonedDateParam(request, userContext, "Date");
                    // Without a date the entry is stamped with the current UTC date.
                    if (Date.isEmpty())
                        Date = getUtcDateString();
                    if (isBlank(customerID))
                        throw new Exception(translateLabel(userContext, userContext.getCustomerLabel()) + " ID " + translateLabel(userContext, "not provided"));
                    // A zero amount is rejected here, so no entry with a zero amount is written.
                    if (isBlankObject(Amount) || Amount <= 0)
                        throw new Exception(translateLabel(userContext, "Amount") + " " + translateLabel(userContext, "not provided"));
                    if (isBlank(Remarks))
                        throw new Exception(translateLabel(userContext, "Remarks") + " " + translateLabel(userContext, "not provided"));

                    // A nested call relies on the caller's open transaction, so no begin is
                    // issued.
                    if (doneOrError)
                        db.begin();
                    QueryResult rs = db.query(" select `ID`,`CurrentBal`,`LTID`,`LTType`,`Email`,`CanReceiveEmail`,`CanReceiveSMS`,`MobileNumber`," +
                            "IF(LENGTH(`CompanyName`)>0,`CompanyName`,concat(`Title`,' ',`FirstName`)) as `ContactName` from `customers`  where  `ID`='" + customerID + "'");
                    rs.next();
                    // A missing customer is detected by a null ID column, not by the return value
                    // of next().
                    if (isNullObject(rs.getString("ID")))
                        throw new Exception(translateLabel(userContext, userContext.getCustomerLabel()) + " " + translateLabel(userContext, "account not found for") + " ID:" + customerID);
                    int canReceiveEmail = rs.getInt("CanReceiveEmail");
                    String Email = rs.getString("Email");
                    int canReceiveSMS = rs.getInt("CanReceiveSMS");
                    String MobileNumber = rs.getString("MobileNumber");
                    String contactName = rs.getString("ContactName");
                    int LTID = rs.getInt("LTID");
                    int LTType = rs.getInt("LTType");
                    double newBal = rs.getDouble("CurrentBal");
                    if (isNullObject(newBal))
                        newBal = 0d;
                    // The amount is converted by the currency rate, for example 50 at rate 2.0
                    // gives 100. Starting from a stored balance of 300, a debit then yields newBal
                    // 200 and a credit 400. newBal is only used for the journal's CurrentBal
                    // column and the SMS text. The update below applies the same delta to the
                    // stored value in the database.
                    double accamount = (Amount * currencyRate);
                    if (Type == 0)//Dt
                        newBal -= (accamount);
                    else
                        newBal += (accamount);

                    db.execute("update `customers` set `CurrentBal`=`CurrentBal` " + (Type == 0 ? "-" : "+") + " " + (accamount) +
                            "   where  `ID`='" + customerID + "'");

                    // A positive JournalID_ inserts the row under that ID and makes the log say
                    // "Edited". Otherwise the next value of the journals sequence is used, and the
                    // new ID is read back with getLastSequenceInsertId.
                    int jid = getAbsIntValue(request, "JournalID_");

                    db.execute("INSERT INTO `journals` (`ID` ,`Date`,`DateTime` ,`DateTime_` ,`CustomerID` ,`Type` ,`Currency`,`Amount` ,`Issuedby` " +
                            ",`Remarks` ,`CurrentBal`,`LocationID`,`ToGCRate`,`LTID`,`LTType`)VALUES (" + (jid > 0 ? jid : "seq_next_val('journals')") + " ,'" + Date + "', " +
                            "UTC_TIMESTAMP() ,UTC_TIMESTAMP() , '" + customerID + "', '" + Type + "', '" + cID + "','" + Amount + "', '" + userContext.getUserId() + "'," +
                            "  '" + Remarks + "', '" + newBal + "','" + userContext.getLocationId() + "'," + currencyRate + "," + LTID + "," + LTType + ")");

                    int jid2 = jid > 0 ? jid : db.getLastSequenceInsertId();

                    // The LTID and LTType read earlier were stored on the new journal row,
                    // chaining it to the customer's previous transaction. The customer now points
                    // at this entry with type 3.
                    db.execute("update `customers` set `LTID`=" + jid2 + ",`LTType`='" + 3 + "'   where  `ID`='" + customerID + "'");

                    String ExpReg = getHtmlEscapedParam(request, "WriteExpense");
                    if (isBlank(ExpReg)) {
                        ExpReg = "0";
                    }
                    // An expense is registered only for a debit with WriteExpense=1, access id 10
                    // and cash accounting (AccrualAccounting 0). These are the same conditions
                    // under which the form shows the checkbox.
                    if (Type == 0)
                        if (ExpReg.equals("1"))
                            if (userContext.hasAccessId( 10)) {
                                if (userContext.getSettingInt("AccrualAccounting") == 0) {
                                    request.setAttribute("Beneficiary", "" + userContext.getCustomerLabel() + " " + customerID + "");
                                    request.setAttribute("Purpose", translate2(userContext, "DEBIT " + userContext.getFundNoteLabel() + " with") +
                                            " ID:" + jid2 + " " + translate2(userContext, "for") + " " + translate2(userContext, userContext.getCustomerLabel()) + ": " + customerID + " " + Remarks);
                                    request.setAttribute("DateTime", Date);
                                    // Setting this to false makes the expenses page join this
                                    // transaction instead of committing on its own. Its success
                                    // comes back through the TransactionSuccess attribute, and a
                                    // false value throws into the catch below.
                                    request.setAttribute("TransactionCommit", false);

                                    dispatchPageSafely(request, new CapturingResponse(response), db, userContext, "/Fin_ExpensesReg.jsp", ExpensesRegistrationServlet.class);

                                    boolean pass1 = isTrueObject(request.getAttribute("TransactionSuccess"));
                                    if (!pass1)
                                        throwException(translateLabel(userContext, "Transfered Execution For Expense Registration Failed -- " + userContext.getError()));
                                    debugLog(userContext, translateLabel(userContext, "Transaction Status") + ":" + pass1);
                                }
                            }
                    // The entry form always sends this as a hidden 1. Journal code 9 is used when
                    // Type is 1 and 10 for any other type.
                    if (getAbsIntValue(request, "directjounaltentry") == 1)
                        AccountBasePage.createJournal(db, userContext, jid2, Type == 1 ? 9 : 10, accamount,
                                Date, translate2(userContext, userContext.getCustomerLabel()) + " Direct " + TypeStr + " " +
                                        translate2(userContext, userContext.getFundNoteLabel()) + " " + translate2(userContext, "with") + " ID:" + jid2);

                    // The owner logs the submission and commits, and a failed commit throws with
                    // the database's last error. A nested caller instead receives the new ID in
                    // NewCustomerJournalID and commits itself.
                    if (doneOrError) {
                        logSubmission(request, db, userContext);
                        if (!db.commit())
                            throwError(db.getLastError());

                    } else {
                        request.setAttribute("NewCustomerJournalID", jid2);
                    }
                    // Activity logging and user notification run in both modes. When this call
                    // owns the transaction, they run after the commit.
                    logActivity(request, userContext, db, translate2(userContext, (jid > 0 ? "Edited" : "Wrote")) + " " + TypeStr + " "
                            + translate2(userContext, userContext.getFundNoteLabel()) + " " + translate2(userContext, "with") + " ID:" + jid2 +
                            " " + translate2(userContext, "for") + " " + translate2(userContext, userContext.getCustomerLabel()) + ": " + customerID + " "
                            + translate2(userContext, "Amount") + ":" + userContext.getCurrencyEntityById(cID) + Amount);
                    notifyUsers(userContext, db, 6, translate2(userContext, (jid > 0 ? "Edited" : "Wrote")) + " " + TypeStr + " "
                            + translate2(userContext, userContext.getFundNoteLabel()) + " " + translate2(userContext, "with") + " ID:" + jid2 +
                            " " + translate2(userContext, "for") + " " + translate2(userContext, userContext.getCustomerLabel()) + ": " + customerID + " "
                            + translate2(userContext, "Amount") + ":" + userContext.getCurrencyEntityById(cID) + Amount, "", Remarks);

                    if (doneOrError) {
                        {
                            userContext.setNotice(TypeStr + " " + userContext.getFundNoteLabel() + " " + translateLabel(userContext, "with") + " ID: " + jid2 +
                                    "  " + translateLabel(userContext, "Written"));

                            // The reply is a TransactionID element for the new ID. It holds one UC
                            // element per customer whose LastUpdate is at or after the client's
                            // LastUpdate time, or the current timestamp when that time is absent
                            // or not numeric. IDC is red for a negative balance and green
                            // otherwise.
                            trans_IDsb.append("<TransactionID val=\"" + jid2 + "\" " + ">");
                            requestParameter = getParamString(request, "LastUpdate");
                            // only a numeric unix time goes into the query
                            rs = db.query("SELECT `ID`,`LastTransDate`,`CurrentBal`,`CreditLimit` FROM `customers` where " +
                                    " `LastUpdate`>=" + (requestParameter.isEmpty() || !requestParameter.matches("\\d+(\\.\\d+)?") ? "CURRENT_TIMESTAMP" : ("FROM_UNIXTIME(" + requestParameter + ")")));
                            while (rs.next())
                                trans_IDsb.append("<UC " + "I=\"" + rs.getString("ID") + "\" "
                                        + "LD=\"" + rs.getString("LastTransDate") + "\" "
                                        + "CB=\"" + formatDoubleWithPrefix(rs.getDouble("CurrentBal"), userContext.getCurrencyHtmlEntity()) + "\" "
                                        + "CL=\"" + formatDoubleWithPrefix(rs.getDouble("CreditLimit"), userContext.getCurrencyHtmlEntity()) + "\" "
                                        + "IDC=\"" + ((rs.getDouble("CurrentBal") < 0 ? "red" : "green")) + "\"" + " "
                                        + "/>");
                            rs.close();
                            trans_IDsb.append("</TransactionID>");
                        }
                    }
                    if (canReceiveEmail == 1)
                        if (userContext.getMailEnabled() == 1)
                            if (userContext.getSettingInt("EmailCustomerTransaction") == 1)
                                if (isNotBlank(Email) && MailSender.isValidAddress(Email)) {
                                    // An email is queued only if the customer accepts email, mail
                                    // is enabled, EmailCustomerTransaction is 1 and the address is
                                    // valid. The task receives jid2 so the printer page renders
                                    // this entry.
                                    runInBackground(new EmailTransactionTask(this, request, response, jid2, userContext, getContext()));
                                }
                    // In the SMS template, the amount uses the chosen currency's name while the
                    // balance uses the default currency name. AMOUNTPAID is always "0", and a
                    // balance of exactly zero is sent as "0".
                    if (canReceiveSMS == 1)
                        queueSmsTask(userContext,/*sms message sending*/MobileNumber, userContext.getSettingText("SMSFundNote").replace("[CONTACTNAME]", contactName).replace("[TRANSACTIONTYPE]", TypeStr + " " + userContext.getFundNoteLabel()).replace("[TRANSACTIONID]", jid2 + "").replace("[AMOUNT]", userContext.getCurrencyNameById(cID) + formatNumber(Amount, 2)).replace("[CUSTOMERID]", customerID).replace("[DESCRIPTION]", Remarks).replace("[AMOUNTPAID]", "0").replace("[CURRENTBALANCE]", newBal != 0d ? userContext.getCurrencyName() + formatNumber(newBal, 2) : "0"));

                    rs.close();
                } catch (SQLException sqe) {
                    // The failed query is logged. A nested call marks failure and rethrows. An
                    // owning call carries on to the reply block with whatever trans_IDsb holds,
                    // which is empty if the failure came before the reply was built.
                    logSqlError(db.getLastQuery(), sqe, userContext, getServletName());
                    if (!doneOrError) {
                        request.setAttribute("TransactionSuccess", false);
                        throw sqe;
                    }
                } catch (Exception e) {
                    // The message is kept as the user's error. A nested call also records failure
                    // and rethrows, so the dispatching page's check on TransactionSuccess sees
                    // false.
                    userContext.setError(e.getMessage());
                    if (!doneOrError) {
                        request.setAttribute("TransactionSuccess", false);
                        throw e;
                    }
                }
                {
                    // This is reached only when nothing was rethrown, so a nested caller sees
                    // TransactionSuccess true only after every step above succeeded.
                    if (doneOrError) {
                        appendReply(writer, userContext, trans_IDsb.toString());
                    } else
                        request.setAttribute("TransactionSuccess", true);
                }
                break;

            default://new data mode
                // The form submits with rpMode 4. Its validator, confirm message and print handler
                // name the JavaScript functions defined below under pU.ps plus the script name.
                writeDataEntryForm(writer, userContext, jspFileName, new String[]{
                        "rpMode", "4", "validator", ("pU.ps." + jspFileName + ".Validate"),
                        "confirmmessage", ("pU.ps." + jspFileName + ".confirmmessage"),
                        "printpophandler", ("pU.ps." + jspFileName + ".callprint")});
                // Submissions from this form always request the accounting journal entry.
                renderHiddenField(writer, userContext, "directjounaltentry", "1");
                renderDateDropdown(writer, userContext, "Date", "", "", translateLabel(userContext, "Date"), true);
                appendCustomerPicker(writer, userContext, db, jspFileName, true, true);
                // Switching the type shows the expense section only for debit (value 0), which
                // matches the server rule that only debits can register an expense.
                writeFormGroupField(writer, userContext, translateLabel(userContext, "Type"),
                        "<select class=\"form-control\" id=\"" + jspFileName + "Type\" " + " " + "val=\"0\" name=\"Type\" " + "     " + "" +
                                "onchange=\"if(this.value=='0') $('#" + jspFileName + "AsExpense').show(); else $('#" + jspFileName + "AsExpense').hide();\" >"
                                + ("<option value=\"0\" selected=\" selected\">" + translateLabel(userContext, "DEBIT") + "</option>")
                                + ("<option value=\"1\">" + translateLabel(userContext, "CREDIT") + "</option>")
                                + "</select>");

                appendCurrencyPicker(writer, userContext, jspFileName);
                appendToGcRate(writer, userContext, jspFileName);
                writeDatalistFormGroup(writer, userContext, "Amount", "", userContext.getCurrencyHtmlEntity(),
                        translateLabel(userContext, "Amount"), true, jspFileName, new String[]{
                                "id", jspFileName + "Amount",});
                renderTextArea(writer, userContext, "Remarks", "", translateLabel(userContext, "Remarks"), null, true, new String[]{"maxlength", "250", "rows", "3"});
                appendString(writer, "<div id=\"" + jspFileName + "AsExpense\">");
                // The expense checkbox and fund picker appear only under cash accounting with
                // access id 10. FundFrom is sent as a hidden 0.
                if (userContext.getSettingInt("AccrualAccounting") == 0)
                    if (userContext.hasAccessId(10)) {
                        renderCheckboxWithScript(writer, userContext, "WriteExpense", "1", "", false,
                                translateLabel(userContext, "Also Register the amount as Expenditure(Optional)"), "" +
                                        "if(this.checked)$('#" + jspFileName + "AsExpense2').show(); else $('#" + jspFileName + "AsExpense2').hide();", new String[]{});
                        appendString(writer, "<div id=\"" + jspFileName + "AsExpense2\" style=\"display:none;\">");
                        appendString(writer, "<input type=\"hidden\" name=\"FundFrom\" value=\"0\" " + "id=\"" + jspFileName + "FundFrom\" />");
                        writeFundPicker(writer, userContext, db, jspFileName, translateLabel(userContext, "Expense"));
                        appendString(writer, "     </div>");
                    }
                appendString(writer, "</div>");

                // confirmmessage builds the summary shown before submitting, with type, currency
                // symbol, amount and the customer's ID and name. Validate rejects an empty
                // customer and an amount of zero or less. callprint requests the email page for
                // the new ID when EmailCustomerTransaction is 1, then opens the print popup.
                appendString(writer, "" +
                        "\t\t\t\t\t  \n" +
                        "\t\t\t\t\t\t<script type=\"text/javascript\">"
                        + "\t  pU." + "ps." + jspFileName + ".confirmmessage=function()\n"
                        + "{\n"
                        + " return '" + (translateLabel(userContext, "About to execute a")) + " '"
                        + "+getcombolabel($$('" + jspFileName + "Type'))+' "
                        + translateLabel(userContext, userContext.getFundNoteLabel()) + " " + translateLabel(userContext, "Transaction of Amount") + ": '"
                        + "+getcomboattr($$('" + jspFileName + "CurrencyID'),'valuesymbol')+' '+$$$('" + jspFileName + "Amount')"
                        + "+'<br/> " + translateLabel(userContext, "for") + " " + (userContext.getCustomerLabel()) + ":<br/> ID: '"
                        + "+$$$('" + jspFileName + "CustomerID')+'<br/>'"
                        + "+$('#" + jspFileName + "CustomerID').parents('.contol-holder').eq(0).find('.keyname').eq(0).text()+'<br/> "
                        + translateLabel(userContext, "SHOULD I CONTINUE") + "?'"
                        + ";"
                        + "};\n"
                        + ""
                        + "\t  pU." + "ps." + jspFileName + ".Validate=function()\n"
                        + "{\n"
                        + "" + "  if ($$$('" + jspFileName + "CustomerID')==\"\" ) {alert('"
                        + (translateLabel(userContext, "select a registered")) + " " + (userContext.getCustomerLabel())
                        + "');return false;}\n"
                        + "     if($$$('" + jspFileName + "Amount')<=0) {alert('"
                        + translateLabel(userContext, "Amount cannot be 0") + "'); return false;}\n"
                        + " return true;"
                        + "};\n"
                        + " pU." + "ps." + jspFileName + ".callprint=function(nid)\n"
                        + "{\n"
                        + (userContext.getSettingInt("EmailCustomerTransaction") == 1 ? ("$.get('emailtransaction.jsp?a=Sales_JournalPrinter.jsp" +
                        "&ID='+nid);\n") : "")
                        + "loadPrintPop(\"Sales_JournalPrinter.jsp?_pp=1&ID=\"+nid,'Print "
                        + userContext.getFundNoteLabel() + "'+nid);\n"
                        + "}\n"
                        + "</script>"
                );

                writeDefaultFormControls(writer, userContext, jspFileName);

                break;
        } //switch
        String tabName = translateLabel(userContext, ("Write " + userContext.getFundNoteLabel()));
        // The tab title and rpM go to renderResponse, which sends the writer's content in the form
        // that mode needs.
        renderResponse(request, response, db, userContext, tabName, writer, rpM);
    }

    @Override
    public String getServletInfo() {
        return "Servlet/Page Sales_JournalWrite";
    }
}
