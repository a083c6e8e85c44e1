/*
 * Lets staff write a payment receipt for an unpaid invoice in two requests. The first request,
 * with only an ID, loads the invoice, checks that it has no receipt and belongs to the user's
 * location, and renders its details with a payment form. Submitting that form adds payinvoice=1,
 * which takes the write path: inside one database transaction it inserts one receipt (cash or
 * bank) or two (split), then sets the invoice's Paid amount. All HTML goes into one buffer, and
 * every path ends in renderResponse, with failures shown as error messages.
 */
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Both the bare path and the .jsp path reach this servlet, so the forms below can post to
 * Sales_ReceiptWriteInvoice.jsp and come back here.
 */
@WebServlet(name = "Sales_ReceiptWriteInvoice", urlPatterns = {"/Sales_ReceiptWriteInvoice", "/Sales_ReceiptWriteInvoice.jsp"})
public class ReceiptWriteInvoiceServlet extends InvoiceWriteBase {

    @Override
    public void processRequest(HttpServletRequest request, HttpServletResponse response, MySqlDatabase db, UserContext lookAndFeel) {
        renderPage(request, response, lookAndFeel, db);
        this.hasAnyModuleAccess(request, lookAndFeel, db, "16", true);
        String scriptName;
        scriptName = getScriptName(request);
        StringBuilder logContent = new StringBuilder();
        int rpMode = getIntParam(request, "rpMode");
        // The scriptname request parameter replaces the value from getScriptName, stripped to word
        // characters and '$'. It is used as a prefix for element ids and in the onchange scripts
        // of the generated form.
        scriptName = getParam(request, "scriptname").replaceAll("[^\\w$]", "");
        // rpMode values 1 to 5 add nothing here and go straight to renderResponse; any other value
        // renders the lookup form and, when an ID is present, the invoice workflow.
        switch (rpMode) {
            case 5:
            case 4:
            case 3:
            case 2:
            case 1:

                break;
            default: {

                String ID = "";

                if (isNotNullString(getParam(request, "ID"))) {
                    ID = getParam(request, "ID");
                }
                // The lookup form posts back to this page with the entered ID. It echoes the
                // current ID HTML-escaped so the field keeps its value after submission.
                appendString(logContent, ""
                        + "<div   style=\"display:block; margin:0\">"
                        + "<form  method=\"post\" class=\"left \" targetcontainer=\"1\"  action=\"Sales_ReceiptWriteInvoice.jsp\" >"
                        + "<input type=\"hidden\" name=\"scriptname\" value=\"" + scriptName + "\" />"
                        + "<label> Enter the UNPAID " + lookAndFeel.getInvoiceLabel() + "-ID:  <input id=\"" + scriptName + "codeinput\" type=\"text\" name=\"ID\" value=\"" + escapeHtmlEntities(ID) + "\"/> <input type=\"submit\"  class=\"btn btn-primary\" value=\"Open\"  /></label>"
                        + "</form>"
                        + "</div>"
                        + "    </div>          \n"
                );

                try {

                    // With a blank ID only the lookup form is shown and nothing is queried.
                    if (isNotBlank(ID)) {

                        Map params = new HashMap();
                        // IDs prefixed with "OF" are looked up by the OF_ID column
                        if (ID.length() > 3 && ID.substring(0, 2).equals("OF")) {
                            params.put("OF_ID", escapeSql(ID));

                        } else {
                            params.put("ID", escapeSql(ID));
                        }
                        // Amount is computed as Total plus Vat. The rest of the select list, the
                        // source table and the filter come from buildInvoiceListSelect, which gets
                        // the InvoiceRevertionLimit setting and the single-entry params map.
                        QueryResult invoiceTransaction = db.executeQuery("select ((`Total`+`Vat`)) as `Amount` , "
                                + SqlQueries.buildInvoiceListSelect(lookAndFeel.getSettingTextOrZero("InvoiceRevertionLimit"), false, false, params));

                        // Only the first matching row is used. No rows ends in the "Transaction
                        // Record not found" error in the else branch below.
                        if (db.rowCount(invoiceTransaction) > 0) {
                            invoiceTransaction.next();
                            // These two checks run on both the display and the write request, so a
                            // receipt cannot be written for an invoice that already has one or
                            // that belongs to a different location.
                            if (invoiceTransaction.getInt("ReceiptID") != 0) {
                                throw new Exception("The " + lookAndFeel.getInvoiceLabel() + " already has a RECEIPT associated with it");
                            }
                            if (invoiceTransaction.getInt("LocationID") != lookAndFeel.getLocationId()) {
                                throw new Exception("The transaction did not occur in your " + lookAndFeel.getOfficeLocationLabel() + "");
                            }

                            // payinvoice is set only by the hidden field in the form rendered in
                            // the else branch below, so its presence marks the second, submitting
                            // request.
                            if (isNotBlank(getParamString(request, "payinvoice"))) {

                                // checkResubmission runs before any write. logSubmission is called
                                // later inside the same transaction, just before commit.
                                checkResubmission(request, db, lookAndFeel);

                                // By default the receipt time is the SQL expression
                                // UTC_TIMESTAMP(). This changes only when a past date is supplied
                                // by a user with access 151.
                                String transDateTimeExpr = "UTC_TIMESTAMP()";
                                String transDateTime = "UTC_TIMESTAMP()";
                                int backDated = 0;
                                // 151: permission to backdate transactions
                                if (lookAndFeel.hasAccessId(151)) {
                                    if (isNotBlank(getParamString(request, "TransDate"))) {
                                        // The date parameter is turned into a quoted SQL string by
                                        // toSqlStringLiteral before it is used in the queries.
                                        String transDateTimeLiteral = toSqlStringLiteral(getHtmlEscapedParam(request, "TransDate"));

                                        QueryResult transDateTimeQ = db.executeQuery("select DATEDIFF(UTC_DATE()," + transDateTimeLiteral + ") as `Diff` , Date(" + transDateTimeLiteral + ") as `TransDate`");
                                        transDateTimeQ.next();
                                        // DATEDIFF(UTC_DATE(), date) is positive only for dates
                                        // before today in UTC. For example, yesterday gives Diff 1
                                        // and sets backDated, while today gives 0 and a future
                                        // date gives a negative value, both keeping
                                        // UTC_TIMESTAMP(). transDateTime then holds only the date
                                        // part.
                                        if (transDateTimeQ.getInt("Diff") > 0) {
                                            backDated = 1;
                                            transDateTimeExpr = transDateTimeLiteral;
                                            transDateTime = transDateTimeQ.getString("TransDate");
                                        }
                                        closeQuery(transDateTimeQ);
                                    }
                                }
                                int docID = 0;
                                int docID2 = 0;
                                double amount = invoiceTransaction.getDouble("Amount");
                                int invoiceID = invoiceTransaction.getInt("ID");
                                String customerID = (invoiceTransaction.getString("CustomerID"));
                                String customerIDA = (invoiceTransaction.getString("CustomerIDA"));
                                // PaidCASH and PaidBANK come from the submitted split-payment
                                // fields and are used only when Poption is 2.
                                double paidCASH = getAbsDoubleParam(request, "PaidCASH");
                                double paidBANK = getAbsDoubleParam(request, "PaidBANK");
                                int accountID = invoiceTransaction.getInt("Currency");
                                float gcRate = invoiceTransaction.getFloat("ToGCRate");
                                //retrieve the customer id and its current balance

                                QueryResult custQueryResult = db.executeQuery(" select `ID`,`CurrentBal`,`CreditLimit`,`LTID`,`LTType`,`Email`,`CanReceiveEmail`,`CanReceiveSMS`,`MobileNumber`,IF(LENGTH(`CompanyName`)>0,`CompanyName`,concat(`Title`,' ',`FirstName`)) as `ContactName` from `customers`  where  `ID`='" + customerID + "'");
                                custQueryResult.next();
                                // A missing customer aborts before db.begin, so nothing is
                                // written.
                                if (isNullObject(custQueryResult.getString("ID"))) {
                                    throw new Exception("" + lookAndFeel.getCustomerLabel() + " Account Not Found for ID:" + customerID);
                                } else {
                                    int ltID = custQueryResult.getInt("LTID");
                                    int ltType = custQueryResult.getInt("LTType");
                                    double custCurBal = custQueryResult.getDouble("CurrentBal");
                                    if (isNullObject(custCurBal)) {
                                        custCurBal = 0;
                                    }
                                    // The receipt inserts, the invoice update and logSubmission
                                    // all run between begin and commit. An exception thrown here
                                    // jumps to the catch blocks without reaching commit.
                                    db.begin();
                                    // When the amount is zero or less, no receipt is inserted and
                                    // Paid is left unchanged. The submission is still logged and
                                    // committed, and the notice reports receipt ID 0.
                                    if (amount > 0) {

                                        int paymentFormID = getAbsIntValue(request, "Poption");
                                        // Poption 2 (BOTH) requires paidCASH + paidBANK to equal
                                        // amount exactly. For an amount of 100, cash 60 with bank
                                        // 40 passes, but cash 60 with bank 30 throws. Values 0 and
                                        // 1 write a single receipt for the full amount.
                                        if (paymentFormID == 2 && (paidCASH + paidBANK) != amount) {
                                            throw new Exception("Amount paid to BANK/POS and CASH exceeds the total amount to be paid");
                                        } else if (paymentFormID != 2) {
                                            docID = insertReceipt(request, logContent, lookAndFeel, db, scriptName, 0, paymentFormID, "", invoiceID, customerID, customerIDA, accountID, amount, ltID, ltType, transDateTimeExpr, null, transDateTime, gcRate, lookAndFeel.getUserId() + "", "");
                                        } else {
                                            // split payment: one receipt for the cash part, one for the bank part
                                            docID = insertReceipt(request, logContent, lookAndFeel, db, scriptName, 0, 0, "", invoiceID, customerID, customerIDA, accountID, paidCASH, ltID, ltType, transDateTimeExpr, null, transDateTime, gcRate, lookAndFeel.getUserId() + "", "");
                                            // The bank part is written with payment form 1 and
                                            // "2". Where the single-receipt call passes the
                                            // customer's LTID and LTType, this call passes the
                                            // first receipt's ID (docID) and 2.
                                            docID2 = insertReceipt(request, logContent, lookAndFeel, db, scriptName, 0, 1, "2", invoiceID, customerID, customerIDA, accountID, paidBANK, docID, 2, transDateTimeExpr, null, transDateTime, gcRate, lookAndFeel.getUserId() + "", "");
                                        }
                                        // Paid is set to the full invoice amount in every case. In
                                        // a split payment the two parts already add up to that
                                        // amount because of the check above.
                                        db.executeUpdate("update `invoice` set `Paid`=" + amount + "  where  `ID`='" + invoiceID + "'");
                                    }

                                    logSubmission(request, db, lookAndFeel);

                                    // A failed commit is turned into an error through throwError,
                                    // which passes db.getLastError().
                                    if (!db.commit()) {
                                        throwError(db.getLastError());
                                    }
                                    String act = translate2(lookAndFeel, "Wrote") + " ";
                                    // The activity text gains "Backdated" only when a past
                                    // TransDate was accepted above.
                                    if (backDated != 0) {
                                        act = act + (translate2(lookAndFeel, "Backdated")) + " ";
                                    }

                                    // The activity log lists both receipt IDs when a split
                                    // produced a second receipt (docID2 > 0), for example "ID:41,
                                    // 42".
                                    logActivity(request, lookAndFeel, db, act + (translate2(lookAndFeel, "Payment Receipt")) + " " + translate2(lookAndFeel, "with") + " ID:" + docID + ((docID2 > 0) ? ", " + docID2 : "") + " " + translate2(lookAndFeel, "for") + " " + translate2(lookAndFeel, lookAndFeel.getInvoiceLabel()) + ": " + invoiceID);
                                    // The notification to users mentions only the first receipt
                                    // ID, but shows the full invoice amount with its currency
                                    // symbol.
                                    notifyUsers(lookAndFeel, db, 5, translate2(lookAndFeel, "Payment Receipt") + " " + translate2(lookAndFeel, "with") + " ID: " + docID + " " + translate2(lookAndFeel, "Written") + " " + translate2(lookAndFeel, "Amount") + ":" + lookAndFeel.getCurrencyEntityById(accountID) + amount);

                                    // The notice links to the invoice printer and the receipt
                                    // printer. A second receipt link is added only when docID2 is
                                    // positive.
                                    lookAndFeel.setNotice("" + translateLabel(lookAndFeel, "Receipt") + " " + translateLabel(lookAndFeel, "with") + " ID: " + docID + ((docID2 > 0) ? ", " + docID2 : "") + " " + translateLabel(lookAndFeel, "For") + " " + lookAndFeel.getInvoiceLabel() + ": " + invoiceID
                                            + " " + translateLabel(lookAndFeel, "Written") + "! "
                                            + "<br/><a  onclick='loadPrintPop(\"Sales_InvoicePrinter.jsp?_pp=1&rto=1&ID=" + invoiceID + "\",\"" + translateLabel(lookAndFeel, "Print") + " " + lookAndFeel.getInvoiceLabel() + ":" + invoiceID + "\"); return false;'>" + translateLabel(lookAndFeel, "Open") + " " + lookAndFeel.getInvoiceLabel() + " " + translateLabel(lookAndFeel, "for print") + " </a>"
                                            + "<br/><a  onclick='loadPrintPop(\"Sales_ReceiptPrinter.jsp?_durl=1&ID=" + docID + "\",\"" + translateLabel(lookAndFeel, "Print Receipt") + ":" + docID + "\"); return false;'>" + translateLabel(lookAndFeel, "Open Receipt for print ") + "</a>" + ((docID2 > 0) ? "<br/><a   onclick='loadPrintPop(\"Sales_ReceiptPrinter.jsp?_durl=1&ID=" + docID2 + "\",\"" + translateLabel(lookAndFeel, "Print Second Receipt") + ":" + docID2 + "\"); return false;'>" + translateLabel(lookAndFeel, "Open second Receipt for print ") + "</a>" : ""));

                                }
                            } else {
                                //display the transaction details here
                                int custID = invoiceTransaction.getInt("CustomerID");
                                // Display path: loads the registered customer's contact details
                                // for the transaction table.
                                QueryResult custQueryResult = db.executeQuery(" select `Title`,TRIM(concat(`FirstName`,' ',`MiddleName`,' ',`LastName`)) as `CustName`,`Address`,`State_Region`,`Country`,`CompanyName`, `MobileNumber`,`PhoneNumber` from `customers`   where  `ID`='" + custID + "'");
                                custQueryResult.next();
                                String recName = custQueryResult.getString("CustName");
                                String recCompany = custQueryResult.getString("CompanyName");
                                String recTitle = asNonNull(custQueryResult.getString("Title"));
                                // The mobile number is preferred; if it is empty, the landline
                                // PhoneNumber is used instead.
                                String recPhone = isNotNullString(custQueryResult.getString("MobileNumber")) ? custQueryResult.getString("MobileNumber") : custQueryResult.getString("PhoneNumber");
                                String recAddress = custQueryResult.getString("Address") + " " + custQueryResult.getString("State_Region") + " " + custQueryResult.getString("Country");
                                custQueryResult.close();
                                // A CustomerID of 0 means the invoice has no registered customer,
                                // so details come from customers1 using CustomerIDA. If no
                                // customers1 row matches, the values read above are kept.
                                if (equalsIntString(custID, "0")) {
                                    // no registered customer: use the record from customers1
                                    int customerIDA = invoiceTransaction.getInt("CustomerIDA");
                                    QueryResult customers1E = db.executeQuery("select * from `customers1`   where  `ID`='" + customerIDA + "'");

                                    if (customers1E.next()) {
                                        recName = customers1E.getString("Name");
                                        recPhone = customers1E.getString("Mobile");
                                        recAddress = customers1E.getString("Address");
                                        recCompany = null;
                                        recTitle = "";
                                    }
                                    customers1E.close();

                                }

                                // The details table escapes the customer fields and Notes. The
                                // amount is shown with two decimals and the invoice's currency,
                                // and the writer is shown by ID and staff name.
                                appendString(logContent,
                                        "<h3 class=\"underline\">" + lookAndFeel.getInvoiceLabel() + "  Transaction Details</h3>"
                                        + "     <table class=\"table table-condensed table-striped\">"
                                        + "       <tbody>"
                                        + "<tr><td class=\"bold2\">" + lookAndFeel.getInvoiceLabel() + " ID:</td><td class=\"username bold2\">" + invoiceTransaction.getInt("ID") + "</td></tr>"
                                        + "<tr><td>" + lookAndFeel.getCustomerLabel() + " ID:</td><td>" + invoiceTransaction.getInt("CustomerID") + "</td></tr>"
                                        + "<tr><td>" + translateLabel(lookAndFeel, "Phone Number") + ": </td> <td>" + escapeHtmlEntities(recPhone) + "</td></tr>"
                                        + "<tr><td>" + lookAndFeel.getContactNameLabel() + ":</td><td>" + escapeHtmlEntities(recTitle) + " " + escapeHtmlEntities(recName) + "</td></tr>"
                                        + "<tr><td>" + lookAndFeel.getCompanyNameLabel() + ":</td><td>" + escapeHtmlEntities(recCompany) + "</td></tr>"
                                        + "<tr><td>" + translateLabel(lookAndFeel, "Address") + ": </td><td>" + escapeHtmlEntities(recAddress) + "</td> </tr>"
                                        + "     <tr><td>" + translateLabel(lookAndFeel, "Date/Time") + ": </td><td>" + formatDateAmPm(lookAndFeel.timeZoneOffset, invoiceTransaction.getString("DateTime")) + "</td></tr>"
                                        + "     <tr><td>" + translateLabel(lookAndFeel, "Date/Time Written") + ": </td><td>" + formatDateAmPm(lookAndFeel.timeZoneOffset, invoiceTransaction.getString("DateTimeWritten")) + "</td></tr>"
                                        + "<tr><td>" + lookAndFeel.getOfficeLocationLabel() + " ID:</td><td>" + invoiceTransaction.getString("LocationID") + "</td></tr>"
                                        + "<tr><td class=\"bold2\">" + translateLabel(lookAndFeel, "Amount") + ": </td><td class=\"username bold2\">" + lookAndFeel.getCurrencyEntityById(invoiceTransaction.getInt("Currency")) + " " + formatNumber(invoiceTransaction.getDouble("Amount"), 2) + "</td></tr>"
                                        + "<tr><td>" + translateLabel(lookAndFeel, "Written By") + "(" + lookAndFeel.getUserLabel() + " ID):</td><td>" + invoiceTransaction.getString("UserID") + " : " + lookAndFeel.getStaffNameByIndex(invoiceTransaction.getInt("UserID")) + "</td></tr>"
                                        + "<tr><td>" + translateLabel(lookAndFeel, "Notes/Remarks") + ": </td><td>" + escapeHtmlEntities(invoiceTransaction.getString("Notes")) + "</td></tr>"
                                        + "</tbody>"
                                        + "</table>"
                                        + "<hr class=\"clear\" width=\"100%\" />"
                                        + "<form class=\"dataentryform form-horizontal hideonprint\"  method=\"post\"  action=\"Sales_ReceiptWriteInvoice.jsp\" targetcontainer=\"1\" >"
                                );
                                writeHiddenTokens(logContent, scriptName, lookAndFeel);
                                // These hidden fields make the next submission carry payinvoice=1
                                // and the same ID, which sends it into the write branch above.
                                appendString(logContent, "<input  type=\"hidden\" name=\"payinvoice\" value=\"1\"/><input  type=\"hidden\" name=\"ID\" value=\"" + escapeHtmlEntities(ID) + "\"/>");

                                // The amount to pay is fixed to the invoice total and cannot be
                                // edited. Only the method, the split amounts and the bank details
                                // are entered.
                                writeFormGroupField(logContent, lookAndFeel, translateLabel(lookAndFeel, "Amount to PAY"), "<span class=\"bold2\">" + formatDoubleWithPrefix(invoiceTransaction.getDouble("Amount"), lookAndFeel.getCurrencyEntityById(invoiceTransaction.getInt("Currency"))) + "</span>");

                                writeFundPicker(logContent, lookAndFeel, db, scriptName, translateLabel(lookAndFeel, "Fund"), "23", "39");
                                // The radio values 0 (CASH), 1 (BANK) and 2 (BOTH) become Poption,
                                // read as paymentFormID in the write branch. Their onchange
                                // handlers show or hide the bank-info and split-payment sections.
                                // Only CASH or BANK can be pre-checked, based on the default
                                // payment method.
                                writeFormGroupField(logContent, lookAndFeel, translateLabel(lookAndFeel, "Method of payment"),
                                        "<span style=\"padding-left:10px;\">"
                                        + "    <input style=\"margin:0;\" rbig=\"1\" type=\"radio\" name=\"Poption\" value=\"0\" id=\"" + scriptName + "Poption_0\"  " + ((lookAndFeel.getDefaultPaymentMethod() == 0 ? " checked=\"checked\" " : ""))
                                        + "   onchange=\"toggleHide('" + scriptName + "bankinfodisplay','');toggleHide('" + scriptName + "SplitPayment','')\"/>"
                                        + "    " + translateLabel(lookAndFeel, "CASH")
                                        + "</span>"
                                        + "<span style=\"padding-left:10px;\">"
                                        + "    <input style=\"margin:0;\" rbig=\"1\" type=\"radio\" name=\"Poption\" value=\"1\" id=\"" + scriptName + "Poption_1\" " + ((lookAndFeel.getDefaultPaymentMethod() == 1 ? " checked=\"checked\" " : "")) + "  onchange=\"toggleShow('" + scriptName + "bankinfodisplay','');toggleHide('" + scriptName + "SplitPayment','')\"/>"
                                        + "    " + translateLabel(lookAndFeel, "BANK")
                                        + "</span>"
                                        + "<span style=\"padding-left:10px;\">"
                                        + "                   <input style=\"margin:0;\" rbig=\"1\" type=\"radio\" name=\"Poption\" value=\"2\" id=\"" + scriptName + "Poption_2\"  onchange=\"toggleShow('" + scriptName + "bankinfodisplay','');toggleShow('" + scriptName + "SplitPayment','')\"/>"
                                        + "    " + translateLabel(lookAndFeel, "BOTH")
                                        + "</span>");
                                // The split-payment amount fields start hidden and are revealed
                                // only by the BOTH option.
                                appendString(logContent, "<div id=\"" + scriptName + "SplitPayment\"  style=\"display:none\">");
                                writeDatalistFormGroup(logContent, lookAndFeel, "PaidCASH", "0", lookAndFeel.getCurrencyEntityById(invoiceTransaction.getInt("Currency")), translateLabel(lookAndFeel, "Amount Paid in CASH"), true, scriptName,
                                        new String[]{"id", scriptName + "PaidCASH"}
                                );
                                writeDatalistFormGroup(logContent, lookAndFeel, "PaidBANK", "0", lookAndFeel.getCurrencyEntityById(invoiceTransaction.getInt("Currency")), translateLabel(lookAndFeel, "Amount Paid to BANK"), true, scriptName,
                                        new String[]{"id", scriptName + "PaidBANK"}
                                );
                                // The bank details section starts hidden when the default payment
                                // method is CASH.
                                appendString(logContent, "     </div>"
                                        + "<div id=\"" + scriptName + "bankinfodisplay\" style=\"" + (lookAndFeel.getDefaultPaymentMethod() == 0 ? " display:none " : "") + "\" >");
                                renderPopupPickerWithoutValue(logContent, lookAndFeel, "bankaccountpicker", "BankAccID", translateLabel(lookAndFeel, "Bank Account"), new String[]{"id", scriptName + "BankAccID"});
                                // The bank payment type options are 0 (blank), 1 POS, 2 Transfer,
                                // 3 Deposit and 4 Cheque.
                                writeFormGroupField(logContent, lookAndFeel, translateLabel(lookAndFeel, "Payment Type"),
                                        "<select name=\"BankPType\" >"
                                        + "<option value='0'> </option>"
                                        + "<option value='1'>" + translateLabel(lookAndFeel, "POS") + "</option>"
                                        + "<option value='2'>" + translateLabel(lookAndFeel, "Transfer") + "</option>"
                                        + "<option value='3'>" + translateLabel(lookAndFeel, "Deposit") + "</option>"
                                        + "<option value='4'>" + translateLabel(lookAndFeel, "Cheque") + "</option>"
                                        + "</select>");
                                renderTextInput(logContent, lookAndFeel, "BankBranch", "N/A", translateLabel(lookAndFeel, "Bank Branch"), scriptName + "BankBranch");
                                renderDateDropdown(logContent, lookAndFeel, "BankDate", "", "", translateLabel(lookAndFeel, "Date of Bank Transaction"));
                                renderTextInput(logContent, lookAndFeel, "BankDepositor", "N/A", translateLabel(lookAndFeel, "Payer/Depositor"), scriptName + "BankDepositor");
                                renderTextInput(logContent, lookAndFeel, "RefNo", "N/A", translateLabel(lookAndFeel, "Transaction RefNo"), scriptName + "RefNo");
                                appendString(logContent, "</div>");
                                // The date/time field is offered only with access 151, the same
                                // check that decides whether TransDate is read in the write
                                // branch. It defaults to the current time adjusted by the user's
                                // time-zone offset.
                                if (lookAndFeel.hasAccessId(151)) {
                                    renderDateTime(logContent, lookAndFeel, "TransDate", formatDateMinutes(lookAndFeel.timeZoneOffset), "Date/Time", false);
                                }

                                appendString(logContent, "<p class=\"pull-right\"><input class=\"btn btn-primary\" type=\"submit\" value=\"Mark Paid\"/></p></form>");
                            }
                        } else {
                            // Reaching this branch means the ID matched no invoice row, which is
                            // reported to the user as an error message.
                            throw new Exception("Transaction Record not found");
                        }
                    }
                } catch (SQLException e) {
                    // SQL failures are logged together with the last executed query. Any other
                    // exception, including the validation errors thrown above, becomes the page's
                    // error message. In both cases rendering continues with whatever logContent
                    // already holds.
                    logSqlError(db.getLastQuery(), e, lookAndFeel, getServletName());
                } catch (Exception f) {
                    lookAndFeel.setError(f.getMessage());
                }

            }

        }
        // Every path, including the rpMode 1 to 5 cases and errors, ends here with the titled page
        // and the buffered content.
        renderResponse(request, response, db, lookAndFeel, translateLabel(lookAndFeel, "Write Receipt for Unpaid " + lookAndFeel.getInvoiceLabel()), logContent, rpMode);

    }

    // Wraps a value in single quotes for use as an SQL string literal. Backslashes are doubled
    // first, then single quotes are doubled, and null becomes ''. For example, O'Neil becomes
    // 'O''Neil'.
    private static String toSqlStringLiteral(String value) {
        String text = value == null ? "" : value;
        return "'" + text.replace("\\", "\\\\").replace("'", "''") + "'";
    }

    @Override
    public String getServletInfo() {
        // Returns a short fixed description naming this page.
        return "Servlet/Page Sales_ReceiptWriteInvoice";
    }

}
