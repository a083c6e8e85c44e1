/*
 * Records a debit or credit journal entry against a supplier account and renders the form used to
 * enter it. With rpMode 4 or 5 the request is validated, a row is inserted into supp_journals
 * carrying the supplier's balance after the entry, and the supplier's balance and last-transaction
 * link are updated. Optionally an expense registration and an account journal are chained in. The
 * page can run standalone with its own transaction, or nested inside a caller's transaction when
 * the caller sets the TransactionCommit attribute to false; in that case results come back through
 * the TransactionSuccess and NewSuppJournalID attributes.
 */
import java.sql.SQLException;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import lombok.SneakyThrows;

/**
 * Servlet/Page Supp_JournalWrite
 */
@WebServlet(name = "Supp_JournalWrite", urlPatterns = {"/Supp_JournalWrite", "/Supp_JournalWrite.jsp"})
public class SuppJournalWrite extends BaseServlet {

    @Override
    @SneakyThrows
    public void processRequest(HttpServletRequest request, HttpServletResponse response, MySqlDatabase db, UserContext uD) {
        renderPage(request, response, uD, db);
        // The access check for module "109" runs before rpMode is read, so it applies to both the
        // form and the submit branches.
        hasModuleAccess(request, uD, db, "109", true);

        String sName = getScriptName(request);
        StringBuilder sb = new StringBuilder();
        // Modes 1 to 3 add nothing to the reply, 4 and 5 write the entry, and any other value
        // renders the entry form.
        int rpMode = getIntParam(request, "rpMode");
        switch (rpMode) {
            case 1:
            case 2:
            case 3:
                break;
            case 4:
            case 5: {
                StringBuilder sXML = new StringBuilder();

                // The page owns the transaction unless a caller passed TransactionCommit. When it
                // is false, begin, commit, the notice and the XML reply are all skipped, because
                // the caller commits.
                boolean isTXN = true;
                if (isNotNull(request.getAttribute("TransactionCommit"))) {
                    isTXN = isTrueObject(request.getAttribute("TransactionCommit"));
                }

                try {
                    if (isTXN) {
                        loadConfiguration(request, db, uD);
                    }
                    // This runs before any parameter is read or any write is made, so a failure
                    // here is caught below the same way as a validation error.
                    enforceEntryLimit2(db, uD, "`supp_journals`", uD.getFundNoteLabel());
                    String piSupplierID = getHtmlEscapedParam(request, "SupplierID");
                    double piAmount = getAbsDoubleParam(request, "Amount");
                    int piType = getIntParam(request, "Type");
                    // Only 0 means debit. Every other value is treated as a credit in the labels
                    // and the balance arithmetic, but the raw number is what gets stored in
                    // `Type`.
                    String piTypeStr = (piType == 0) ? "Debit" : "Credit";

                    String piRemarks = getHtmlEscapedParam(request, "Remarks");
                    int PiCurrency = getIntParam(request, "Currency");
                    if (isBlankObject(PiCurrency)) {
                        throw new Exception(translateLabel(uD, "Transaction Currency  not provided"));
                    }
                    // The rate converts the entry currency to the base currency. For example, an
                    // Amount of 100 with a rate of 1.5 gives a baseAmount of 150, which is used
                    // for balances and journals.
                    float crate = uD.getCurrencyRateById(PiCurrency);
                    String piDate = getZonedDateParam(request, uD, "Date");
                    // An empty or missing Date falls back to the current UTC date.
                    if (piDate.isEmpty()) {
                        piDate = getUtcDateString();
                    }

                    if (isBlank(piSupplierID)) {
                        throw new Exception(translateLabel(uD, uD.getSupplierLabel()) + " " + translateLabel(uD, "not provided"));
                    }
                    if (isBlankObject(piAmount) || piAmount <= 0) {
                        throw new Exception(translateLabel(uD, "Amount   not provided"));
                    }
                    if (isBlank(piRemarks)) {
                        throw new Exception(translateLabel(uD, "Remarks  not provided"));
                    }

                    // The transaction starts only after every input check has passed, so a
                    // rejected request never leaves a transaction open.
                    if (isTXN) {
                        db.begin();
                    }
                    QueryResult rs = null;
                    rs = db.executeQuery(" select `ID`,`SLTID`,`SLTType`,`SCurrentBal`,`CompanyName` from `suppliers`  where  `ID`='" + escapeSqlString(piSupplierID) + "'");
                    rs.next();

                    // A null ID from the lookup is reported as a missing supplier account before
                    // anything is written.
                    if (isNullObject(rs.getString("ID"))) {
                        throw new Exception(translateLabel(uD, uD.getSupplierLabel()) + " " + translateLabel(uD, "Account not found for") + " ID:" + piSupplierID);
                    }
                    int SLTID = rs.getInt("SLTID");
                    int SLTType = rs.getInt("SLTType");
                    String companyName = rs.getString("CompanyName");//for auto expense
                    double cbal = rs.getDouble("SCurrentBal");
                    if (isNullObject(cbal)) {
                        cbal = 0;
                    }

                    //convert to base currency
                    double baseAmount = piAmount * crate;
                    // This is the running balance after this entry: a debit subtracts and a credit
                    // adds. With a current balance of 500, a debit of base 150 gives 350, which is
                    // stored on the journal row.
                    double cbal2 = (piType == 0) ? (cbal - baseAmount) : (cbal + baseAmount);
                    String timestampString = "UTC_TIMESTAMP()";
                    // When PatchSeconds is set, both timestamps are pushed one second ahead. The
                    // attribute is cleared so only this one insert is shifted.
                    if (isNotNull(request.getAttribute("PatchSeconds"))) {
                        timestampString = "ADDTIME(UTC_TIMESTAMP(),'00:00:01')";
                        request.setAttribute("PatchSeconds", null);// for one time use only
                    }
                    // SLTID and SLTType still hold the supplier's previous last-transaction
                    // values, so each journal row points back to the entry that came before it.
                    // ToGCRate keeps the rate that was used.
                    db.executeUpdate("INSERT INTO `supp_journals` (`ID` ,`Date`,`DateTime` ,`DateTime_` ,`SupplierID` ,`Type` ,`Currency`,`Amount` ,`Issuedby` ,`Remarks` ,`SCurrentBal`,`LocationID`,`ToGCRate`,`SLTID`,`SLTType`)VALUES (seq_next_val('supp_journals') ,'" + escapeSqlString(piDate) + "', " + timestampString + " ," + timestampString + " , '" + escapeSqlString(piSupplierID) + "', '" + piType + "', '" + PiCurrency + "','" + piAmount + "', '" + uD.getUserId() + "',  '" + escapeSqlString(piRemarks) + "', '" + cbal2 + "','" + uD.getLocationId() + "' ," + crate + "," + SLTID + "," + SLTType + ")");
                    int piId = db.getLastSequenceInsertId();
                    // The supplier now points at the new journal, with type 3. The balance is
                    // adjusted relative to the column's current value rather than overwritten with
                    // cbal2.
                    db.executeUpdate("update `suppliers` set `SLTID`=" + piId + ",`SLTType`='" + 3 + "', `SCurrentBal`=`SCurrentBal` " + ((piType == 0) ? "-" : "+") + " " + baseAmount + "   where  `ID`='" + escapeSqlString(piSupplierID) + "'");
                    //check if auto expense is activated
                    String piExpense = getHtmlEscapedParam(request, "WriteExpense");
                    if (isBlank(piExpense)) {
                        piExpense = "0";
                    }
                    // These conditions match the ones used to show the expense checkbox on the
                    // form, and they add the rule that the entry must be a debit.
                    if (piType == 0 && piExpense.equals("1") && uD.hasAccessId(10) && uD.getSettingInt("AccrualAccounting") == 0) {
                        request.setAttribute("Beneficiary", "" + uD.getSupplierLabel() + " " + piSupplierID + "");
                        request.setAttribute("Purpose", translate2(uD, ("DEBIT " + uD.getFundNoteLabel() + " with")) + " ID:" + piId + " " + translate2(uD, ("for")) + " " + translate2(uD, (uD.getSupplierLabel())) + ": " + piSupplierID + " (" + companyName + ") " + piRemarks);
                        request.setAttribute("DateTime", piDate);
                        // Setting this to false makes the expense page join the current
                        // transaction instead of committing its own. Its output is captured so
                        // nothing is written to this response.
                        request.setAttribute("TransactionCommit", false);//transfer the txn
                        dispatchPageSafely(request, new CapturingResponse(response), db, uD, "/Fin_ExpensesReg.jsp", ExpensesRegistrationServlet.class);
                        boolean isDEBThrough = isTrueObject(request.getAttribute("TransactionSuccess"));
                        // A failed expense registration is raised as an exception. The catch
                        // blocks below then turn it into an error or pass it up to a nested
                        // caller.
                        if (!isDEBThrough) {
                            throwException(translateLabel(uD, "Transfered Execution For Expense Registration Failed -- " + uD.getError()));
                        }
                        debugLog(uD, (translateLabel(uD, "Transaction Status") + ":" + isDEBThrough));
                    }

                    //check for account entry
                    if (getIntParam(request, "directjounaltentry") == 1) {
                        // The journal type is 11 for a credit and 12 for a debit, and it posts the
                        // base-currency amount. The form always sends directjounaltentry=1 as a
                        // hidden field.
                        AccountBasePage.createJournal(db, uD, piId, (piType == 1 ? 11 : 12), baseAmount, piDate, "" + translate2(uD, uD.getSupplierLabel()) + " Direct " + piTypeStr + " " + translate2(uD, uD.getFundNoteLabel()) + " " + translate2(uD, "with") + " ID:" + piId);
                    }

                    if (isTXN) {
                        logSubmission(request, db, uD);
                        if (!db.commit()) {
                            throwError(db.getLastError());
                        }
                    } else {
                        // A nested caller reads the new journal ID from this attribute, because it
                        // gets no XML reply.
                        request.setAttribute("NewSuppJournalID", piId);
                    }

                    logActivity(request, uD, db, translate2(uD, ("Wrote")) + " " + piTypeStr + " " + translate2(uD, (uD.getFundNoteLabel())) + " " + translate2(uD, ("with")) + " ID:" + piId + " " + translate2(uD, ("for")) + " " + translate2(uD, (uD.getSupplierLabel())) + ": " + piSupplierID + " Amount:" + uD.getCurrencyEntityById(PiCurrency) + piAmount);

                    if (isTXN) {
                        uD.setNotice(piTypeStr + " " + uD.getFundNoteLabel() + " " + translateLabel(uD, "with") + " ID: " + piId + "  " + translateLabel(uD, "Written"));

                        sXML.append("<TransactionID val=\"" + piId + "\" " + ">");
                        String LastUpdate = getParamString(request, "LastUpdate");
                        // only a numeric unix time is placed into the query
                        rs = db.executeQuery("SELECT `ID`,`LastTransDate`,`SCurrentBal`,`CreditLimit` FROM `suppliers` where  `LastUpdate`>=" + ((LastUpdate.isEmpty() || !LastUpdate.matches("\\d+(\\.\\d+)?")) ? "CURRENT_TIMESTAMP" : "FROM_UNIXTIME(" + LastUpdate + ")"));
                        while (rs.next()) {
                            sXML.append("<USU I=\"" + rs.getString("ID") + "\" " + "LD=\"" + rs.getString("LastTransDate") + "\" " + "CB=\"" + formatDoubleWithPrefix(rs.getDouble("SCurrentBal"), uD.getCurrencyHtmlEntity()) + "\" " + "CL=\"" + formatDoubleWithPrefix(rs.getDouble("CreditLimit"), uD.getCurrencyHtmlEntity()) + "\" " + "IDC=\"" + ((rs.getDouble("SCurrentBal") < 0) ? "red" : "green") + "\" " + "/>");
                        }
                        rs.close();

                        sXML.append("</TransactionID>");
                    }
                    rs.close();
                } catch (SQLException ex) {
                    logSqlError(db.getLastQuery(), ex, uD, getServletName());
                    if (!isTXN) {//if not standalone transaction, throw exception
                        request.setAttribute("TransactionSuccess", false);
                        throw ex;
                    }
                } catch (Exception e) {
                    // Any other failure stores its message as the user's error. A standalone
                    // request then still reaches appendReply, carrying whatever XML was built
                    // before the failure.
                    uD.setError(e.getMessage());
                    if (!isTXN) {//if not standalone transaction, throw exception
                        request.setAttribute("TransactionSuccess", false);
                        throw e;
                    }
                }
                if (isTXN) {
                    appendReply(sb, uD, sXML.toString());
                } else {
                    request.setAttribute("TransactionSuccess", true);
                }
                break;
            }
            case 0:
            default: {
                // The form posts with rpMode 4 and registers the client-side validator, confirm
                // message and print handler under pU.ps.<script name>. These functions are defined
                // in the script block further down.
                writeDataEntryForm(sb, uD, sName, new String[]{"rpMode", "4", "validator", "pU.ps." + sName + ".Validate", "confirmmessage", "pU.ps." + sName + ".confirmmessage", "printpophandler", "pU.ps." + sName + ".callprint"});
                renderHiddenField(sb, uD, "directjounaltentry", "1");

                renderDateDropdown(sb, uD, "Date", "", "", translateLabel(uD, "Date"), true);
                appendSupplierPicker(sb, uD, db, sName);
                // Choosing DEBIT (0) shows the expense section and choosing CREDIT hides it. This
                // mirrors the server rule that only debits can become expenses.
                writeFormGroupField(sb, uD, translateLabel(uD, "Type"), "<select class=\"form-control\" id=\"" + sName + "Type\"  val=\"0\" name=\"Type\" " + "  onchange=\"if(this.value=='0') $('#" + sName + "AsExpense').show(); else $('#" + sName + "AsExpense').hide();\" >" + "<option value=\"0\" selected=\" selected\">" + translateLabel(uD, "DEBIT") + "</option>" + "<option value=\"1\">" + translateLabel(uD, "CREDIT") + "</option>" + "</select>");
                appendCurrencyFields(sb, uD, sName);

                appendToGcRate(sb, uD, sName);

                writeDatalistFormGroup(sb, uD, "Amount", "", uD.getCurrencyHtmlEntity(), translateLabel(uD, "Amount"), true, sName, new String[]{"id", "" + sName + "Amount"});
                renderTextArea(sb, uD, "Remarks", "", translateLabel(uD, "Remarks"), null, true, new String[]{"maxlength", "250", "rows", "3"});
                // record as expenditure
                appendString(sb, "<div id=\"" + sName + "AsExpense\">");
                // The checkbox starts ticked when SupplierJournalAutoExpense is 1, and the fund
                // picker div starts hidden unless that setting is 1.
                if (uD.getSettingInt("AccrualAccounting") == 0 && uD.hasAccessId(10)) {
                    renderCheckboxWithScript(sb, uD, "WriteExpense", "1", "", uD.getSettingInt("SupplierJournalAutoExpense") == 1, translateLabel(uD, "Also Register the amount as Expenditure(Optional)"), "if(this.checked)$('#" + sName + "AsExpense2').show(); else $('#" + sName + "AsExpense2').hide();", new String[]{});
                    appendString(sb, "<div id=\"" + sName + "AsExpense2\" style=\"" + ((uD.getSettingInt("SupplierJournalAutoExpense") == 1) ? "" : "display:none;") + "\">");
                    appendString(sb, "<input type=\"hidden\" name=\"FundFrom\" value=\"0\" id=\"" + sName + "FundFrom\" />");
                    writeFundPicker(sb, uD, db, sName, translateLabel(uD, "Expense"));
                    appendString(sb, "</div>");
                }
                appendString(sb, "</div>");

                // The confirm message is built from the selected type label, the currency symbol,
                // the amount and the supplier. Validate blocks an empty supplier or an amount of 0
                // or less, and callprint opens the printer page for the new ID.
                appendString(sb, "\t\t\t\t\t\t<script type=\"text/javascript\">" + "\t  pU.ps." + sName + ".confirmmessage=function()\n{\n"
                        + " return '" + translateLabel(uD, "About to execute  a") + " '+getcombolabel($$('" + sName + "Type'))+' " + uD.getFundNoteLabel() + " " + translateLabel(uD, "Transaction of Amount") + ": '+getcomboattr($$('" + sName + "CurrencyID'),'valuesymbol')+' '+$$$('" + sName + "Amount')+'"
                        + "<br/> " + translateLabel(uD, "for") + " " + uD.getSupplierLabel() + ":<br/> ID: '+$$$('" + sName + "SupplierID')+'<br/>'+$('#" + sName + "SupplierID').parents('.contol-holder').eq(0).find('.keyname').eq(0).text()+'<br/> " + translateLabel(uD, "SHOULD I CONTINUE") + "?';};\n"
                        + "\t  pU.ps." + sName + ".Validate=function()\n{\n"
                        + "if ($$$('" + sName + "SupplierID')==\"\" ) {alert('" + translateLabel(uD, "select a registered") + " " + uD.getSupplierLabel() + "');return false;}\n"
                        + "if($$$('" + sName + "Amount')<=0) {alert('" + translateLabel(uD, "Amount cannot be 0") + "'); return false;}\n return true;};\n"
                        + " pU.ps." + sName + ".callprint=function(nid)\n{\n"
                        + "loadPrintPop(\"Supp_JournalPrinter.jsp?_durl=1&ID=\"+nid,'Print " + uD.getFundNoteLabel() + "'+nid);\n}\n"
                        + "</script>");
                writeDefaultFormControls(sb, uD, sName);
            }
        }//switch
        // Every mode ends here, so the form HTML or the XML reply in sb is sent under one page
        // title.
        renderResponse(request, response, db, uD, translateLabel(uD, "Write " + uD.getSupplierLabel() + "'s " + uD.getFundNoteLabel()), sb, rpMode);
    }

    /**
     * Escapes a value for use inside a single-quoted SQL string literal.
     */
    private static String escapeSqlString(String value) {
        // Null passes straight through, so callers get null back rather than an escaped string.
        if (value == null) {
            return null;
        }
        // Backslashes are doubled first so that the quotes added afterwards are not escaped again.
        // A single quote is doubled, so O'Brien becomes O''Brien.
        return value.replace("\\", "\\\\").replace("'", "''");
    }

    /**
     * Returns a short description of the servlet.
     *
     */
    @Override
    public String getServletInfo() {
        return "Servlet/Page Supp_JournalWrite";
    }

}
