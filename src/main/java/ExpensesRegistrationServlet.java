/*
 * Registers expense records and renders the form that submits them. When rpMode is 4 or 5, posted
 * fields are validated and one row is inserted into `expensies`. A bank withdrawal and a customer
 * or supplier debit journal can then be dispatched inside the same database transaction, and an
 * accounting journal is created for auto-approved expenses. Modes 1 to 3 produce no content, and
 * any other mode builds the entry form, which posts back with rpMode 4. The request attributes
 * TransactionCommit and TransactionSuccess let another servlet call this one inside its own open
 * transaction and learn the outcome.
 */
import java.sql.SQLException;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import lombok.SneakyThrows;

/**
 * Servlet that registers expenses.
 */
@WebServlet(name = "Fin_ExpensesReg", urlPatterns = {"/Fin_ExpensesReg", "/Fin_ExpensesReg.jsp"})
public class ExpensesRegistrationServlet extends BaseServlet {

    @Override
    @SneakyThrows
    public void processRequest(HttpServletRequest request, HttpServletResponse response, MySqlDatabase db, UserContext userCon) {

        renderPage(request, response, userCon, db);
        hasModuleAccess(request, userCon, db, "10", true);
        String pageName = getScriptName(request);
        StringBuilder content = new StringBuilder();

        // Any mode other than 1 to 5 reaches the default branch, which draws the form. The form's
        // hidden rpMode field carries 4, so a submit comes back to the registration branch.
        int mode = getIntParam(request, "rpMode");
        switch (mode) {
            case 4:
            case 5:
                // A request runs as its own transaction unless a dispatching caller has set
                // TransactionCommit. When that attribute is false, the caller has already begun
                // the transaction and owns the commit.
                boolean newTransaction = true;
                if (isNotNull(request.getAttribute("TransactionCommit"))) {
                    newTransaction = isTrueObject(request.getAttribute("TransactionCommit"));
                }
                try {
                    if (newTransaction) {
                        // The resubmission check only runs for a top-level request. A nested call
                        // would otherwise be judged against the caller's own submission.
                        checkResubmission(request, db, userCon);
                    }

                    //check if entries are full
                    enforceEntryLimit2(db, userCon, "`expensies`", translateLabel(userCon, "Expense"));

                    //without a given date, register with the current date
                    String dTime = getZonedDateParam(request, userCon, "DateTime");
                    // An empty posted date falls back to the current UTC time.
                    if (dTime.isEmpty()) {
                        dTime = getUtcDateString();
                    }

                    //if user has no access to change date items, always present date when recording
                    if (!userCon.hasAccessId(47)) {
                        // Without access id 47, any posted date is replaced with the current time.
                        // The form only shows the date dropdown to users with that same id.
                        dTime = getUtcDateString();
                    }

                    // The branch comes from the user's location and never from the request.
                    String branchId = userCon.getLocationId() + "";
                    String categoryId = getCleanParam(request, "CategoryID");
                    String subCategoryId = getCleanParam(request, "SubCategoryID");
                    String benef = getCleanParam(request, "Beneficiary");

                    // The form offers 0 for cash and 1 for bank. When the field is not shown, the
                    // value comes from getAbsIntParam's handling of a missing parameter.
                    int fundSource = getAbsIntParam(request, "FundFrom");

                    double amount = getAbsDoubleParam(request, "Amount");
                    int currency = getAbsIntParam(request, "Currency");

                    // Whether a currency of 0 counts as blank depends on isBlankObject's handling
                    // of the boxed int.
                    if (isBlankObject(currency)) {
                        throw new Exception("Transaction Currency  not provided");
                    }

                    String purpose = getCleanParam(request, "Purpose");

                    // The amount check also rejects zero and negative values.
                    if (isBlankObject(amount) || amount <= 0) {
                        throw new Exception("Amount not provided");
                    }

                    // The rate is read once and used twice: it is stored as ToGCRate and
                    // multiplied into the base amount for the auto-approval journal.
                    float rate = userCon.getCurrencyRateById(currency);

                    // A category is kept only when a subcategory comes with it. For example,
                    // CategoryID=5 with an empty SubCategoryID becomes 0 and 0, while 5 and 7 stay
                    // 5 and 7.
                    if (isBlank(subCategoryId) && isNotBlank(categoryId)) {
                        subCategoryId = "0";
                        categoryId = "0";
                    }

                    // An empty category resets both values, so a subcategory of 7 on its own also
                    // becomes 0 and 0.
                    if (isBlank(categoryId)) {
                        subCategoryId = "0";
                        categoryId = "0";
                    }

                    // Parsing turns " 007" into "7" before both ids go into the SQL as bare
                    // numbers. A non-numeric value throws NumberFormatException, which the general
                    // handler below catches.
                    categoryId = String.valueOf(Long.parseLong(categoryId.trim()));
                    subCategoryId = String.valueOf(Long.parseLong(subCategoryId.trim()));

                    //now validate if all entries are populated
                    if (isBlankObject(amount) || isBlank(purpose)) {
                        throw new Exception("Either Purpose, or Amount  not provided");
                    }

                    // A date later than the current UTC time is rejected before any database
                    // write.
                    if (DateRangeBuilder.isBefore(getUtcDateString(), dTime)) {
                        throw new Exception(translateLabel(userCon, "Specified date is in the future"));
                    }

                    // Only a top-level request opens the transaction. Everything from the insert
                    // to the commit, including the dispatched servlets, runs inside it.
                    if (newTransaction) {
                        db.begin();
                    }

                    boolean autoApprove = userCon.getExpenseAutoApproved() == 1;

                    // These values are SQL fragments, not plain values: "NULL" is unquoted, the
                    // user id is quoted, and UTC_TIMESTAMP() runs in the database. Without
                    // auto-approval, ApprovedBy and DateApproved stay NULL.
                    String approved = "0";
                    String approvBy = "NULL";
                    String dateAppv = "NULL";

                    if (autoApprove) {
                        approved = "1";
                        approvBy = "'" + userCon.getUserId() + "'";
                        dateAppv = "UTC_TIMESTAMP()";
                    }

                    // The ID comes from seq_next_val('expensies'), and both registration
                    // timestamps use the database's UTC_TIMESTAMP().
                    String sql = "INSERT INTO `expensies` (`ID` ,`DateTime`," + "`DateTimeRegistered` ,`DateTimeRegistered_` ,`LocationID` ,"
                            + "`Amount` ,`Currency`" + ",`Purpose` ,`UserID`"
                            + ",`CategoryID`,`SubCategoryID`,`Approved`,`ApprovedBy`"
                            + ",`DateApproved`,`ToGCRate`,`FundFrom`,`Beneficiary`"
                            + ")VALUES (seq_next_val('expensies') ,'" + dTime + "'"
                            + ",UTC_TIMESTAMP() ,UTC_TIMESTAMP(), '"
                            + branchId + "', '" + amount + "','" + currency + "', '" + purpose + "',  '" + userCon.getUserId() + "',"
                            + "" + categoryId + "," + subCategoryId + "," + approved + "," + approvBy + "," + dateAppv + "," + rate + ",'" + fundSource + "','" + benef + "')";

                    db.query(sql);

                    // The sequence id of the new row names it in the journal description, the
                    // activity log, the notification and the details URL.
                    int insertUnits = db.getLastSequenceInsertId();

                    // A bank-funded expense also records a bank withdrawal unless WriteExpense4BW
                    // is non-zero. The same request, with these attributes added, is handed to the
                    // withdrawal servlet.
                    if (fundSource == 1 && getAbsIntParam(request, "WriteExpense4BW") == 0) {

                        request.setAttribute("IgnoreAcctJournalEntry", "1");
                        request.setAttribute("BankCurrency", currency);
                        request.setAttribute("Notes", "Expense using fund from bank for: " + purpose);
                        request.setAttribute("DateWithDrawn", dTime);

                        // TransactionCommit false makes the withdrawal join this transaction
                        // instead of committing on its own.
                        request.setAttribute("TransactionCommit", false);
                        //register the bank withdrawal within this transaction
                        dispatchPageSafely(request, new CapturingResponse(response), db, userCon, "/Fin_BankWithdrawReg.jsp", BankWithdrawRegServlet.class);
                        // The flag is removed right after the dispatch, so the journal dispatches
                        // below do not see it.
                        request.removeAttribute("IgnoreAcctJournalEntry");
                        // The dispatched servlet reports its outcome through TransactionSuccess. A
                        // false value aborts this registration through the exception handler
                        // below.
                        boolean success = isTrueObject(request.getAttribute("TransactionSuccess"));

                        if (!success) {
                            throwException("Transfered Execution For Bank Withdrawal Failed -- " + userCon.getError());
                        }
                        debugLog(userCon, "Transaction Status:" + success);

                    }
                    //if allowed, also write the amount to a customer or supplier journal
                    if (userCon.hasAccessId(194) && isNotBlank(getParamText(request, "JournalWrite"))) {
                        int custSuppWrite = getAbsIntParamAlt(request, "JournalWrite");
                        if (custSuppWrite == 1) {       //write to cust
                            int custId = getAbsIntParamAlt(request, "CustomerID");
                            // A missing or zero customer id skips the debit without raising an
                            // error. The supplier branch follows the same rule.
                            if (custId > 0) {
                                // The customer and supplier branches set the same attributes and
                                // differ only in the target page, the servlet and which id they
                                // check.
                                request.setAttribute("Remarks", "Debited:" + purpose);

                                request.setAttribute("Type", "0");

                                request.setAttribute("PatchSeconds", "true");
                                request.setAttribute("Date", dTime);
                                request.setAttribute("TransactionCommit", false);
                                debugLog(userCon, "calling debit journal");
                                dispatchPageSafely(request, new CapturingResponse(response), db, userCon, "/Sales_JournalWrite.jsp", SalesJournalWriteServlet.class);
                                boolean success = isTrueObject(request.getAttribute("TransactionSuccess"));

                                if (!success) {
                                    throwException("Transfered Execution For debit " + userCon.getFundNoteLabel() + " Failed -- " + userCon.getError());
                                }
                                debugLog(userCon, "Transaction Status:" + success);

                            }//write to suppl
                        } else if (custSuppWrite == 2) {
                            int suppId = getAbsIntParamAlt(request, "SupplierID");
                            if (suppId > 0) {
                                request.setAttribute("Remarks", "Debited:" + purpose);
                                request.setAttribute("Type", "0");
                                request.setAttribute("PatchSeconds", "true");
                                request.setAttribute("Date", dTime);
                                request.setAttribute("TransactionCommit", false);
                                debugLog(userCon, "calling debit journal");
                                dispatchPageSafely(request, new CapturingResponse(response), db, userCon, "/Supp_JournalWrite.jsp", SuppJournalWrite.class);
                                boolean success = isTrueObject(request.getAttribute("TransactionSuccess"));

                                if (!success) {
                                    throwException("Transfered Execution For Debit " + userCon.getFundNoteLabel() + " Failed -- " + userCon.getError());
                                }
                                debugLog(userCon, "Transaction Status:" + success);

                            }
                        }
                    }

                    if (autoApprove) {
                        // The journal amount is in base terms. For example, 100 at a rate of 1.5
                        // gives 150.
                        double baseAmount = (amount * rate);
                        int flow = 1;
                        // Flow is 1 for cash (fund source 0) and 2 for any other source.
                        if (fundSource == 0) {
                            // from cash
                            flow = 1;
                        } else {
                            ///from bank
                            flow = 2;
                        }
                        AccountBasePage.createJournal(db, userCon, insertUnits, flow, baseAmount, dTime, translate2(userCon, "Expense") + " " + translate2(userCon, "with") + " ID:" + insertUnits);
                    }

                    // Submission logging and the commit only run for a top-level request. A nested
                    // call leaves the commit to its caller.
                    if (newTransaction) {
                        logSubmission(request, db, userCon);
                        //if there were any errors, they must be noted down and handled as any other error

                        if (!db.commit()) {
                            throwError(db.getLastError());
                        }
                    }

                    // The activity log and the user notification run after the commit block, in
                    // both top-level and nested calls.
                    logActivity(request, userCon, db, translate2(userCon, "Registered") + " " + translate2(userCon, "Expense") + " " + translate2(userCon, "with") + " ID:" + insertUnits + " " + translate2(userCon, "Amount") + ": " + userCon.getCurrencyEntityById(currency) + amount);
                    String pageUrl = "Fin_ExpenseViewDetails.jsp?_durl=1&ID=" + insertUnits + "";

                    notifyUsers(userCon, db, 7, translate2(userCon, "Registered") + " " + translate2(userCon, "Expense") + " " + translate2(userCon, "with") + " ID: " + insertUnits + " " + translate2(userCon, "Amount") + ": " + userCon.getCurrencyEntityById(currency) + amount, pageUrl, purpose);
                    if (newTransaction) {
                        userCon.setNotice("Expense of  '" + userCon.getCurrencyEntityById(currency) + " " + amount + "'  registered");
                    }
                } catch (SQLException ex) {
                    // SQL errors are logged here and not rethrown. Control carries on to the reply
                    // code below.
                    logSqlError(db.getLastQuery(), ex, userCon, getServletName());
                } catch (Exception ex) {
                    // The message is saved as the user error. A nested call marks
                    // TransactionSuccess false and rethrows so its caller fails, while a top-level
                    // request shows the error in the reply.
                    userCon.setError(ex.getMessage());
                    if (!newTransaction) {
                        request.setAttribute("TransactionSuccess", false);
                        throw ex;
                    }
                }

                // A top-level request writes the notice or error into the page. A nested call only
                // reports success to its caller.
                if (newTransaction) {
                    appendReply(content, userCon, null);
                } else {
                    request.setAttribute("TransactionSuccess", true);
                }

                break;
            // Modes 1 to 3 leave the content empty.
            case 1:
            case 2:
            case 3:
                break;
            default:

                // The form posts rpMode 4 back to this same page.
                writeDataEntryForm(content, userCon, pageName, "rpMode", "4");
                writeFundPicker(content, userCon, db, pageName);

                // The date picker is shown only to access id 47, matching the server-side override
                // of the date.
                if (userCon.hasAccessId(47)) {
                    renderDateDropdown(content, userCon, "DateTime", translateLabel(userCon, "Date of Expenditure"));
                }

                appendCurrencyPicker(content, userCon, pageName);
                appendToGcRate(content, userCon, pageName);

                writeDatalistFormGroup(content, userCon, "Amount", "", userCon.getCurrencyHtmlEntity(), translateLabel(userCon, "Amount"), true, pageName, "id", pageName + "Amount");

                // The fund source selector needs access id 36. Choosing 0 hides the bank details
                // block and any other value shows it.
                if (userCon.hasAccessId(36)) {
                    StringBuilder sb = new StringBuilder();
                    sb.append("<select  class=\"form-control\" id=\"" + pageName + "FundFrom\"  name=\"FundFrom\" onchange=\"if(this.value==0) $('#" + pageName + "BankInfo').hide(); else $('#" + pageName + "BankInfo').show();\" >");
                    sb.append("<option value=\"0\" selected=\" selected\">" + translateLabel(userCon, "From Cash") + "</option>");
                    sb.append("<option value=\"1\">" + translateLabel(userCon, "From Bank") + "</option>");
                    sb.append("     </select>");
                    writeFormGroupField(content, userCon, translateLabel(userCon, "Source of fund"), sb.toString());

                    appendString(content, "<div id=\"" + pageName + "BankInfo\" style=\"display:none;\">");

                    // BankAccID and RefNo are not read in this method. They reach the withdrawal
                    // servlet because the whole request is passed to that dispatch.
                    renderPopupPickerWithoutValue(content, userCon, "bankaccountpicker", "BankAccID", translateLabel(userCon, "Source Bank Account"), "id", pageName + "BankAccID");

                    renderTextInput(content, userCon, "RefNo", "", translateLabel(userCon, "Transaction Info/Ref No / Cheque No."), 100);
                    appendString(content, "</div>");
                }

                renderTextInput(content, userCon, "Beneficiary", "", translateLabel(userCon, "Beneficiary"));

                renderTextArea(content, userCon, "Purpose", "", translateLabel(userCon, "Purpose"), null, true, "maxlength", "500", "rows", "3");

                // The journal option appears only when the AccrualAccounting setting is 0 and the
                // user has access id 194, the same id checked before writing the journal.
                if (userCon.getSettingInt("AccrualAccounting") == 0 && userCon.hasAccessId(194)) {
                    appendString(content, "     <hr class=\"clear\"  />");
                    String fn = "";
                    // On change, every AsExpense block is hidden and only the one whose id ends in
                    // the chosen value is shown. For example, 2 shows AsExpense2 with the supplier
                    // picker, and 0 shows an empty block.
                    fn = "<select class=\"form-control\" id=\"" + pageName + "Type\"   name=\"JournalWrite\" " + " onchange=\" $('." + pageName + "AsExpense').hide(); $('#" + pageName + "AsExpense'+this.value).show();\" >"
                            + "<option value=\"0\" selected=\" selected\">" + translateLabel(userCon, "Ignore") + "</option>"
                            + "<option value=\"1\" >" + translateLabel(userCon, userCon.getCustomerLabel()) + " " + translateLabel(userCon, "Debit") + " " + userCon.getFundNoteLabel() + "</option><option value=\"2\">" + translateLabel(userCon, userCon.getSupplierLabel()) + " "
                            + translateLabel(userCon, "Debit") + " " + userCon.getFundNoteLabel() + "</option>"
                            + "     </select>";

                    writeFormGroupField(content, userCon, translateLabel(userCon, "Register the amount as") + " " + userCon.getCustomerLabel() + "/" + userCon.getSupplierLabel() + " " + translateLabel(userCon, "Debit") + " " + userCon.getFundNoteLabel() + "(" + translateLabel(userCon, "Optional") + ")", fn);

                    appendString(content, "<div class=\"" + pageName + "AsExpense\" style=\"display:none;\" id=\"" + pageName + "AsExpense0\"></div>"
                            + "<div class=\"" + pageName + "AsExpense\" style=\"display:none;\" id=\"" + pageName + "AsExpense1\">");
                    appendCustomerPicker(content, userCon, db, pageName, false, false);
                    appendString(content, "</div><div  class=\"" + pageName + "AsExpense\" style=\"display:none;\" id=\"" + pageName + "AsExpense2\" >");
                    renderPopupPickerWithoutValue(content, userCon, "supplierpicker", "SupplierID", translateLabel(userCon, userCon.getSupplierLabel()));
                    appendString(content, "</div>     <hr class=\"clear\" width=\"100%\" />");
                }

                writeDefaultFormControls(content, userCon, pageName);
                break;

        }
        // Every mode ends here, so both the registration reply and the entry form are rendered
        // with the same title.
        renderResponse(request, response, db, userCon, translateLabel(userCon, "Register") + " " + translateLabel(userCon, "Expenditure"), content, mode);
    }

    @Override
    public String getServletInfo() {
        return "Servlet/Page Fin_ExpensesReg";
    }
}
