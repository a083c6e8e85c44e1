/*
 * Renders a bulk payment-voucher entry form and, when that form is posted, writes one voucher for
 * each row of the submitted grid. processRequest branches on rpMode. Modes 4 and 5 read the
 * serialized ItemsData. For each eight-line group they insert a pvoucher row, create its journal,
 * and adjust the bank account and the supplier or customer balance, all inside one transaction
 * that is committed only after every row succeeds. Modes outside 1 to 5 build the form from
 * renderPaymentFields, renderItemsTable, renderHiddenInputs and renderScript; the generated
 * Validate function produces ItemsData in the field order the server loop reads. Every branch ends
 * in renderResponse with the shared output buffer.
 */
import java.sql.SQLException;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Both the servlet path and the .jsp path reach this class; the form built below posts to
 * PVoucher_WriteBulk.jsp.
 */
@WebServlet(name = "PVoucher_WriteBulk", urlPatterns = {"/PVoucher_WriteBulk", "/PVoucher_WriteBulk.jsp"})
public class PVoucherWriteBulkServlet extends BaseServlet {

    @Override
    public String getServletInfo() {
        return "Servlet/Page PVoucher_WriteBulk";
    }

    // Handles both showing the form and processing its submission. The generated form posts back
    // with rpMode set to 4, which selects the write branch; any mode other than 1 to 5 renders the
    // blank form. Modes 1 to 3 add nothing to out before it is passed to renderResponse.
    @Override
    public void processRequest(HttpServletRequest request, HttpServletResponse response, MySqlDatabase dbc, UserContext session) {

        renderPage(request, response, session, dbc);
        hasModuleAccess(request, session, dbc, "157", true);
        String scriptName = getScriptName(request);
        // Collects either the form markup or the write reply, and is handed to renderResponse at
        // the end in every mode.
        StringBuilder out = new StringBuilder();

        // Modes 4 and 5 both write; 1 to 3 fall into an empty branch.
        int rndMode = getIntParam(request, "rpMode");
        if (1 == rndMode || 2 == rndMode || 3 == rndMode) {
        } else if (4 == rndMode || 5 == rndMode) {
            // Stays empty unless the commit succeeds, so an error produces an empty reply.
            StringBuilder reply = new StringBuilder();
            try {
                // Runs before the entry limit and before dbc.begin, so a repeated submission is
                // rejected before any voucher is written; logSubmission near the commit is the
                // matching step once all rows are written.
                checkResubmission(request, dbc, session);
                // Evaluated once for the whole batch, before any row is inserted.
                enforceEntryLimit2(dbc, session, "`pvoucher`", translateLabel(session, "Payment") + " " + translateLabel(session, "Voucher"));
                int Currency = getAbsIntValue(request, "Currency");
                if (isBlankObject(Currency)) {
                    throw new Exception(translateLabel(session, "Transaction Currency  not provided"));
                }
                // Journals and supplier or customer balances use Amount * ToGCRate, while the bank
                // account is reduced by the unconverted Amount. Example: Amount 100 at rate 1.5
                // posts 150 to the journal and the supplier balance but takes 100 from the bank
                // balance.
                float ToGCRate = session.getCurrencyRateById(Currency);
                // Mode is shared by every row. 0 is the Cash option of the form and 1 and 2 are
                // bank transfer and cheque; any non-zero value requires BankAccID and triggers the
                // bank update.
                int Mode = getAbsIntValue(request, "Mode");
                // PaymentMadeBy and BankInfo are form-level values copied onto every voucher in
                // the batch.
                String PaymentMadeBy = getHtmlEscapedParam(request, "PaymentMadeBy");
                String BankInfo = getHtmlEscapedParam(request, "BankInfo");
                int BankAccID = getAbsIntValue(request, "BankAccID");
                // Every insert and update for all rows runs in this one transaction. A thrown
                // exception skips the commit below, so no row of the batch is committed when any
                // row fails.
                dbc.begin();
                getHtmlEscapedParam(request, "Items");
                String itemsdata = getParamText(request, "ItemsData");
                // Validate joins eight values per row with newlines, so N rows give 8N lines, and
                // the last value of each row carries a trailing underscore. Example: two rows
                // produce 16 lines, read as indexes 0 to 7 and 8 to 15.
                String[] itemsarray = splitString("\n", itemsdata);
                int inslen = lengthOf(itemsarray);

                // Declared outside the loop but reassigned at the start of every iteration, so
                // each row's values come only from its own eight lines.
                String Date = "";
                int ReceiverType = 0;
                int SupplierID = 0;
                int CustomerID = 0;
                double Amount = 0;
                String Purpose = "";
                String Receiver = "";
                String CategoryID = "";
                String SubCategoryID = "";
                int i = 0;

                // each entry spans 8 lines of the items data
                for (; i < inslen; i += 8) {

                    // The fields of a row arrive in this order: date, receiver type, supplier ID,
                    // customer ID, amount, purpose, receiver, category. This matches the order in
                    // which Validate appends them. The date is converted with the session's
                    // timezone offset, and an empty result is replaced with the current UTC date
                    // further down.
                    Date = convertDateToZone(session.timeZoneOffset, htmlEscape(itemsarray[i]), "");
                    ReceiverType = parseIntSafe(htmlEscape(itemsarray[i + 1]));
                    SupplierID = parseIntSafe(htmlEscape(itemsarray[i + 2]));
                    CustomerID = parseIntSafe(htmlEscape(itemsarray[i + 3]));
                    Amount = parseDoubleSafe(htmlEscape(itemsarray[i + 4]));
                    Purpose = htmlEscape(itemsarray[i + 5]);
                    Receiver = htmlEscape(itemsarray[i + 6]);
                    String CategorySubcategoryID = htmlEscape(itemsarray[i + 7]);
                    // Strips the underscore that Validate appends after the category value;
                    // without this it would stay attached to the subcategory number.
                    CategorySubcategoryID = removeTrailingChar(CategorySubcategoryID, '_');
                    if (isNotBlank(CategorySubcategoryID)) {
                        // The value is expected as two numbers joined by a hyphen, so "3-7" gives
                        // CategoryID "3" and SubCategoryID "7". Both are kept as strings because
                        // the insert writes them unquoted. An empty selection sets both to "0".
                        CategoryID = parseIntSafe(CategorySubcategoryID.split("-")[0]) + "";
                        SubCategoryID = parseIntSafe(CategorySubcategoryID.split("-")[1]) + "";
                    } else {
                        CategoryID = SubCategoryID = "0";
                    }

                    if (isBlank(Date)) {
                        Date = getUtcDateString();
                    }
                    //set the supplier/customer completed
                    //set 0 for the other
                    if (ReceiverType == 0) {
                        // Receiver type 0 is the supplier option of the row's Type select. Only
                        // the matching party ID is kept, so a value left in the hidden picker
                        // cannot set both IDs.
                        CustomerID = 0;
                    } else {
                        // Any type other than 0 clears SupplierID, but only types 0 and 1 reach a
                        // balance update further down.
                        SupplierID = 0;
                    }
                    // After the clearing above, the chosen party must be set; for example, type 1
                    // with only a supplier chosen fails here.
                    if (SupplierID == 0 && CustomerID == 0) {
                        throw new Exception("Select  the " + session.getSupplierLabel() + " or " + session.getCustomerLabel());
                    }
                    // Zero and negative amounts are rejected, so every voucher reduces the
                    // balances it touches.
                    if (isBlankObject(Amount) || Amount <= 0) {
                        throw new Exception("Amount not provided");
                    }
                    // Only non-cash modes need a bank account; cash vouchers skip the bank query
                    // and update entirely.
                    if (Mode != 0 && BankAccID == 0) {
                        throw new Exception("Bank Account not provided");
                    }
                    if (isBlank(Purpose)) {
                        throw new Exception("Purpose not provided");
                    }
                    if (isBlank(Receiver)) {
                        throw new Exception("Receiver not provided");
                    }
                    // Although this value is form-level, it is checked inside the loop, so an
                    // empty value fails on the first row. A batch with no rows runs none of these
                    // checks.
                    if (isBlank(PaymentMadeBy)) {
                        throw new Exception("Payment Made By not provided");
                    }

                    // Read for each row. When the setting is 1, the voucher is stored as approved
                    // by the current user at insert time; otherwise Approved stays 0 with a NULL
                    // approver and date. ApprovedBy and DateApproved are SQL fragments, not
                    // values, which is why the quoted user ID, the NULL keyword and
                    // UTC_TIMESTAMP() go into the insert without surrounding quotes.
                    boolean Autoapproved = session.getSettingInt("PVoucherAutoApproved") == 1;
                    String Approved = "0";
                    String ApprovedBy = "NULL";
                    String DateApproved = "NULL";
                    if (Autoapproved) {
                        Approved = "1";
                        ApprovedBy = "'" + session.getUserId() + "'";
                        DateApproved = "UTC_TIMESTAMP()";
                    }
                    //create the payment Voucher
                    String pvoucher = "insert into `pvoucher` set  `ID`=seq_next_val('pvoucher') "
                            + ",`SupplierID`='" + SupplierID + "'"
                            + ",`CustomerID`='" + CustomerID + "'"
                            + ",`Date`='" + escapeSqlString(Date) + "'"
                            + ",`Purpose`='" + escapeSqlString(Purpose) + "'"
                            + ",`Receiver`='" + escapeSqlString(Receiver) + "'"
                            + ",`PaymentMadeBy`='" + escapeSqlString(PaymentMadeBy) + "'"
                            + ",`Mode`='" + Mode + "'"
                            + ",`BankInfo`='" + escapeSqlString(BankInfo) + "'"
                            + ",`Currency`='" + Currency + "'"
                            + ",`Amount`='" + Amount + "'"
                            + ",`UserID`='" + session.getUserId() + "'"
                            + ",`LocationID`='" + session.getLocationId() + "'"
                            + ",`ToGCRate`='" + ToGCRate + "'"
                            + ",`CategoryID`=" + CategoryID + ""
                            + ",`SubCategoryID`=" + SubCategoryID + ""
                            + ",`DateRegistered`=UTC_TIMESTAMP()"
                            + ",`DateRegistered_`=UTC_TIMESTAMP()"
                            + ",`Approved`=" + Approved + ""
                            + ",`ApprovedBy`=" + ApprovedBy + ""
                            + ",`DateApproved`=" + DateApproved + "";
                    dbc.execute(pvoucher);
                    // The ID that seq_next_val gave the new voucher, read right after the insert.
                    // It is the journal source, the BLTID, SLTID or LTID written onto the bank,
                    // supplier or customer row, and the key for the follow-up voucher updates.
                    int BLTID = dbc.getLastSequenceInsertId();

                    //create journaling based on the pVoucher
                    if (ReceiverType == 0) {
                        //journaling for supplier and bank
                        //create a journal for the pvoucher, typed by the payment mode
                        AccountBasePage.createJournal(dbc, session,
                                BLTID,
                                Mode == 0 ? 13 : 14,
                                Amount * ToGCRate,
                                Date, translate2(session, "Payment") + " " + translate2(session, "Voucher") + " " + translate2(session, "with") + " ID:" + BLTID);
                    } else {
                        //journaling for customer and bank
                        //create a journal for the pvoucher, typed by the payment mode
                        AccountBasePage.createJournal(dbc, session,
                                BLTID,
                                Mode == 0 ? 27 : 28,
                                Amount * ToGCRate,
                                Date,
                                translate2(session, "Payment") + " " + translate2(session, "Voucher") + " " + translate2(session, "with") + " ID:" + BLTID);
                    }

                    //update bank if payment Mode is not cash
                    if (Mode != 0) {
                        int BTLType = 0;
                        int BTLID = 0;
                        double CurrentBal = 0;
                        // The account must exist and use the transaction currency. Both checks run
                        // after the voucher insert and journal, so a failure relies on the
                        // transaction not being committed.
                        QueryResult dbrsb = dbc.query(" select `ID`,`CurrentBal`,`Currency`,`BLTID`,`BLTType`"
                                + " from `bankacc`  where  `ID`='" + BankAccID + "'");
                        // A missing account is detected through the ID column read below.
                        dbrsb.next();
                        if (isNullObject(dbrsb.getString("ID"))) {
                            throw new Exception(translateLabel(session, "Bank Account") + " " + translateLabel(session, "not found") + translateLabel(session, "for") + " ID:" + BankAccID);
                        }

                        int BankcurrencyID = dbrsb.getInt("Currency");
                        CurrentBal = dbrsb.getDouble("CurrentBal");
                        if (isNullObject(CurrentBal)) {
                            CurrentBal = 0;
                        }
                        // The bank balance after this payment, stored on the voucher; for example,
                        // a balance of 1000 and an Amount of 100 give 900. The bank row itself is
                        // updated relative to its stored value rather than set to this figure.
                        double BCurrentBal = CurrentBal - Amount;
                        // The bank's current BLTID and BLTType are read before the update replaces
                        // them with this voucher's ID and type 10. They are then stored on the
                        // voucher, so each voucher keeps the bank's previous pointer.
                        BTLID = dbrsb.getInt("BLTID");
                        BTLType = dbrsb.getInt("BLTType");

                        // Bank balances move by the raw Amount, so the account currency must equal
                        // the transaction currency.
                        if (BankcurrencyID != Currency) {
                            throw new Exception(translateLabel(session, "Transaction  Currency") + ": " + Currency + " " + translateLabel(session, "is Different from the Specified Bank Account Currency") + ": " + BankcurrencyID + "");
                        }
                        //adjust the bankacc
                        dbc.execute("update `bankacc` set `CurrentBal`=`CurrentBal`-'" + Amount + "', `BLTID`=" + BLTID
                                + ",`BLTType`='" + 10 + "' "
                                + "  where  `ID`='" + BankAccID + "'");
                        //update the pVoucher with some bank acc info
                        dbc.execute("update `pvoucher` set `BLTID`='" + BTLID + "'"
                                + ",`BLTType`='" + BTLType + "' "
                                + ",`BankAccID` =" + BankAccID + ""
                                + ",`BCurrentBal`='" + BCurrentBal + "'"
                                + "  where  `ID`=" + BLTID + "");
                    }
                    // update supplier or customer
                    if (ReceiverType == 0) {
                        int SLTID = 0;
                        int SLTType = 0;
                        double SCurrentBal = 0;
                        // Same pattern as the bank: read the prior balance and pointers, then
                        // point the supplier at this voucher with type 10 and copy the prior
                        // pointers onto the voucher.
                        QueryResult dbrss = dbc.query(" select `ID`,`SCurrentBal`,`SLTID`,`SLTType` from `suppliers`  where  `ID`='" + SupplierID + "'");
                        dbrss.next();
                        if (isNullObject(dbrss.getString("ID"))) {
                            throw new Exception(session.getSupplierLabel() + " " + translateLabel(session, "not found") + translateLabel(session, "for") + " ID:" + SupplierID);
                        }
                        // Supplier balances move by the converted amount; for example, Amount 100
                        // at rate 1.5 subtracts 150.
                        double Amt2GC = Amount * ToGCRate;

                        SCurrentBal = dbrss.getDouble("SCurrentBal");
                        if (isNullObject(SCurrentBal)) {
                            SCurrentBal = 0;
                        }
                        // The balance after payment, stored on the voucher as SCurrentBal; with a
                        // balance of 500 and the 150 above it is 350.
                        SCurrentBal -= Amt2GC;

                        // The prior pointers, saved onto the voucher before the supplier row is
                        // repointed to BLTID.
                        SLTID = dbrss.getInt("SLTID");
                        SLTType = dbrss.getInt("SLTType");

                        //adjust the supplier balance
                        dbc.execute("update `suppliers` set `SCurrentBal`=`SCurrentBal`-'" + Amt2GC + "', `SLTID`=" + BLTID
                                + ",`SLTType`='" + 10 + "' "
                                + "  where  `ID`='" + SupplierID + "'");
                        //update the pVoucher with the supplier ledger info
                        dbc.execute("update `pvoucher` set `SLTID`='" + SLTID + "'"
                                + ",`SLTType`='" + SLTType + "' "
                                + ",`SCurrentBal`='" + SCurrentBal + "'"
                                + "  where  `ID`=" + BLTID + "");//this is the id of pvoucher
                    } else if (ReceiverType == 1) {
                        int LTID = 0;
                        int LTType = 0;
                        double CurrentBal = 0;
                        // Mirrors the supplier branch on the customers table, using CurrentBal,
                        // LTID and LTType.
                        QueryResult dbrsc = dbc.query(" select `ID`,`CurrentBal`,`LTID`,`LTType` from `customers`  where  `ID`='" + CustomerID + "'");
                        dbrsc.next();
                        if (isNullObject(dbrsc.getString("ID"))) {
                            throw new Exception(session.getCustomerLabel() + " " + translateLabel(session, "not found") + translateLabel(session, "for") + " ID:" + CustomerID);
                        }
                        // The customer balance also moves by the converted amount, and the
                        // post-payment figure computed below is written to the voucher's
                        // CurrentBal column.
                        double Amt2GC = Amount * ToGCRate;

                        CurrentBal = dbrsc.getDouble("CurrentBal");
                        if (isNullObject(CurrentBal)) {
                            CurrentBal = 0;
                        }
                        CurrentBal -= Amt2GC;

                        LTID = dbrsc.getInt("LTID");
                        LTType = dbrsc.getInt("LTType");

                        //adjust the customer balance
                        dbc.execute("update `customers` set `CurrentBal`=`CurrentBal`-'" + Amt2GC + "', `LTID`=" + BLTID
                                + ",`LTType`='" + 10 + "' "
                                + "  where  `ID`='" + CustomerID + "'");
                        //update the pVoucher with the customer ledger info
                        dbc.execute("update `pvoucher` set `LTID`='" + LTID + "'"
                                + ",`LTType`='" + LTType + "' "
                                + ",`CurrentBal`='" + CurrentBal + "'"
                                + "  where  `ID`=" + BLTID + "");//this is the id of pvoucher
                    }

                    // Logged, and then notified, once per row, showing the transaction's currency
                    // entity followed by the unconverted Amount.
                    logActivity(request, session, dbc, translate2(session, "Registered") + " " + translate2(session, "Payment")
                            + " " + translate2(session, "Voucher") + " " + translate2(session, "with")
                            + " ID:" + BLTID + " " + translate2(session, "Amount") + ":" + session.getCurrencyEntityById(Currency) + Amount);

                    //send notification
                    //notify other officers
                    notifyUsers(session, dbc, 33, translate2(session, "Registered") + " " + translate2(session, "Payment")
                            + " " + translate2(session, "Voucher") + " " + translate2(session, "with")
                            + " ID:" + BLTID + " " + translate2(session, "Amount") + ":" + session.getCurrencyEntityById(Currency) + Amount,
                            "", Purpose);
                }
                // Runs after the loop and before the commit, as the counterpart of
                // checkResubmission at the start.
                logSubmission(request, dbc, session);
                // When the commit reports failure, the last database error is passed to throwError
                // instead of the success notice being set.
                if (!dbc.commit()) {
                    throwError(dbc.getLastError());
                }
                // Reached only after a successful commit; the reply element carries the current
                // user's ID.
                session.setNotice(translateLabel(session, "Bulk Payment Voucher Written"));
                reply.append("<TransactionID ");
                reply.append("UserID=\"").append(session.getUserId()).append("\" ");
                reply.append(" />");
            } catch (SQLException sqle) {
                // SQL failures are logged with the last executed query; unlike other exceptions,
                // they do not set a session error here.
                logSqlError(dbc.getLastQuery(), sqle, session, getServletName());
            } catch (Exception ex) {
                // Validation messages thrown from the loop reach the user through the session
                // error.
                session.setError(ex.getMessage());
            }
            // Appended even after an error, in which case the reply is empty.
            appendReply(out, session, reply.toString());

        } else {
            // The hidden rpMode 4 makes the next post take the write branch. The resetform and
            // Validate names refer to functions defined by renderScript below.
            writeDataEntryForm(out, session, scriptName, new String[]{"rpMode", "4",
                "onpostformreset", "pU.ps." + scriptName + ".resetform",
                "action", "PVoucher_WriteBulk.jsp",
                "validator", "pU.ps." + scriptName + ".Validate"
            });
            // Chooses between two collapsible panels and a flat layout separated by rules. The
            // first panel holds the payment fields; the second holds the bulk entries and hidden
            // inputs. Both layouts emit the same fields.
            if (session.passwordReset) {

                appendString(out, "<div class=\"panel-group\" id=\"" + scriptName + "accordion\" role=\"tablist\" aria-multiselectable=\"true\">"
                        + "<div class=\"panel panel-default\">"
                        + "    <div class=\"panel-heading\" role=\"tab\" id=\"" + scriptName + "headingOne\">"
                        + "<h4 class=\"panel-title\">"
                        + "<a  class=\"noaclickevent\" role=\"button\" data-toggle=\"collapse\" data-parent=\"#" + scriptName + "accordion\" "
                        + "href=\"#" + scriptName + "collapseOne\" aria-expanded=\"true\" aria-controls=\"" + scriptName + "collapseOne\">"
                        + "          " + translateLabel(session, "Transaction Info")
                        + "</a>"
                        + "</h4>"
                        + "    </div>"
                        + "    <div id=\"" + scriptName + "collapseOne\" class=\"panel-collapse collapse in\" role=\"tabpanel\" aria-labelledby=\"" + scriptName + "headingOne\">"
                        + "<div class=\"panel-body\">"
                        + "");

                renderPaymentFields(request, out, session, dbc, scriptName);
                appendString(out, "</div>"
                        + "    </div></div>"
                        + "<div class=\"panel panel-default\">"
                        + "    <div class=\"panel-heading\" role=\"tab\" id=\"" + scriptName + "headingTwo\">"
                        + "<h4 class=\"panel-title\">"
                        + "<a class=\"collapsed noaclickevent\" role=\"button\" data-toggle=\"collapse\" data-parent=\"#" + scriptName + "accordion\" "
                        + "href=\"#" + scriptName + "collapseTwo\" aria-expanded=\"false\" aria-controls=\"" + scriptName + "collapseTwo\">"
                        + "          " + translateLabel(session, "Bulk Entries") + ""
                        + "</a>"
                        + "</h4>"
                        + "    </div>"
                        + "    <div id=\"" + scriptName + "collapseTwo\" class=\"panel-collapse collapse\" role=\"tabpanel\" aria-labelledby=\"" + scriptName + "headingTwo\">"
                        + "<div class=\"panel-body\">"
                        + "");
                renderItemsTable(request, out, session, dbc, scriptName);
                appendString(out, "<hr class=\"clear\" width=\"100%\"/>");
                renderHiddenInputs(request, out, session, dbc, scriptName);
                appendString(out, "</div>"
                        + "    </div></div></div>");
            } else {
                renderPaymentFields(request, out, session, dbc, scriptName);
                appendString(out, "<hr class=\"clear\" width=\"100%\"/>");
                renderItemsTable(request, out, session, dbc, scriptName);
                appendString(out, "<hr class=\"clear\" width=\"100%\"/>");
                appendString(out, "<div class=\"col-sm-6 pull-right\" >");
                renderHiddenInputs(request, out, session, dbc, scriptName);
                appendString(out, "</div>");
            }

            // Emitted after the table markup because the script ends by calling addcartrow, which
            // appends the first row to that table.
            renderScript(request, out, session, dbc, scriptName);
            writeDefaultFormControls(out, session, scriptName);

        }
        // Every mode ends here with the shared buffer, whether it holds the form, the reply or
        // nothing.
        renderResponse(request, response, dbc, session, translateLabel(session, "Write Payment Voucher Bulk"), out, rndMode);
    }    

    // Doubles backslashes and single quotes so a value can sit inside a single-quoted SQL literal;
    // for example, a'b\c becomes a''b\\c. A null input returns null.
    private static String escapeSqlString(String value) {
        if (value == null) {
            return null;
        }
        return value.replace("\\", "\\\\").replace("'", "''");
    }

    protected void renderPaymentFields(HttpServletRequest request, StringBuilder out, UserContext session, MySqlDatabase dbc, String scriptName) {
        this.appendCurrencyPicker(out, session, scriptName);
        this.appendToGcRate(out, session, scriptName);
        
        // Option values 0, 1 and 2 are what the server reads as Mode; choosing anything but Cash
        // shows the bank section.
        this.writeFormGroupField(out, session, translateLabel(session, "Mode of payment"),
                "<select  class=\"form-control\" id=\"" + scriptName + "Mode\"  val=\"0\" name=\"Mode\""
                + " onchange=\"if(this.value==0) $('#" + scriptName + "BankInfo').hide(); else $('#" + scriptName + "BankInfo').show();\" >"
                + "<option value=\"0\" selected=\" selected\">" + translateLabel(session, "Cash") + "</option>"
                + "<option value=\"1\">" + translateLabel(session, "Bank Transfer") + "</option>"
                + "<option value=\"2\">" + translateLabel(session, "Cheque") + "</option>"
                + "     </select>");
        // Hidden at first because Cash is preselected; resetform hides it again.
        appendString(out, "<div id=\"" + scriptName + "BankInfo\" style=\"display:none;\">");
        renderPopupPickerWithoutValue(out, session, "bankaccountpicker", "BankAccID", translateLabel(session, "Source Bank Account"),
                new String[]{"id", scriptName + "BankAccID"});
        renderTextInput(out, session, "BankInfo", "", translateLabel(session, "Bank / Transaction Info / Cheque No."), scriptName + "BankInfo", 100);
        appendString(out, "</div>");
        // A required field, prefilled with the current user's first and last name.
        this.renderRequiredTextInput(out, session, "PaymentMadeBy", session.getFirstAndLastName(),
                translateLabel(session, "Payment Made By"), scriptName + "PaymentMadeBy", 50);

    }

    // Only the header row is written; rows are added in the browser by addcartrow. The column
    // order sets the cell indexes Validate reads: 1 date, 2 type, 3 supplier and customer pickers,
    // 4 amount, 5 purpose, 6 category, 7 received by.
    protected void renderItemsTable(HttpServletRequest request, StringBuilder out, UserContext session, MySqlDatabase dbc, String scriptName) {

        appendString(out, "<div  class=\"scrolldiv table-responsive\">"
                + "       <table class=\"table table-condensed table-striped SalesDescriptions\"  id=\"" + scriptName + "SalesDescriptions\"  >"
                + "       \t<thead>"
                + "<tr>"
                + "<th>" + translateLabel(session, "S/N") + "</th>"
                + "<th>" + translateLabel(session, "Date") + "</th>"
                + "<th>" + translateLabel(session, "Type") + "</th>"
                + "<th>" + translateLabel(session, session.getSupplierLabel()) + "/" + translateLabel(session, session.getCustomerLabel()) + "</th>"
                + "<th>" + translateLabel(session, "Amount") + "</th>"
                + "<th>" + translateLabel(session, "Purpose") + "</th>  "
                + "<th>" + translateLabel(session, "Category") + "</th>"
                + "<th>" + translateLabel(session, "Received By") + "</th>"
                + "<th></th>"
                + "</tr>"
                + "</thead>"
                + "<tbody>"
                + "</tbody>"
                + "</table>"
                + "</div>");
    }

    // Items receives the row count and ItemsData the newline-joined row values; Validate fills in
    // both before submission.
    protected void renderHiddenInputs(HttpServletRequest request, StringBuilder out, UserContext session, MySqlDatabase dbc, String scriptName) {
        renderHiddenField(out, session, "Items", "", new String[]{"id", scriptName + "Items"});
        renderHiddenField(out, session, "ItemsData", "", new String[]{"id", scriptName + "ItemsData"});
    }

    // Generates browser functions under pU.ps.<scriptName> that share the activerow variable.
    // addcartrow appends a row whenever the last row has an amount, and Validate serializes the
    // rows before the last. The closing call creates the first row when the page loads.
    protected void renderScript(HttpServletRequest request, StringBuilder out, UserContext session, MySqlDatabase dbc, String scriptName) {
        appendString(out, "<script type=\"text/javascript\">");
        // Validate loops from 1 to len-2, skipping the header row and the last row left for new
        // input, so Items is len-2. Example: a header, three filled rows and the last row give len
        // 5, Items 3 and 24 lines of ItemsData. Category is appended last with an underscore even
        // though it sits in column 6, matching the index order the server reads.
        appendString(out, ""
                + "pU.ps." + scriptName + ".activerow=null;\n"
                + " pU.ps." + scriptName + ".Validate=function()\n"
                + "{\n"
                + "\tvar items=  $(\"#" + scriptName + "SalesDescriptions\").find(\"tr\")\n"
                + "\tvar len=items.length;\n"
                + "\tvar itemsdata=\"\";\n"
                + "\tvar i=1;\n"
                + "\tfor(i=1;i<len-1;i++)//i=1 because of the table header it self\n"
                + "\t{\n"
                + "\t\tvar sitem=$(items[i]).children();\n"
                + "      if(sitem.eq(3).children().eq(0).children().eq(0).children().eq(0).val()=='' && sitem.eq(3).children().eq(1).children().eq(0).children().eq(0).val()=='') {alert('Select a " + session.getSupplierLabel() + " or a " + session.getCustomerLabel() + "');return false;}\n"
                + "      if(sitem.eq(4).children().eq(0).val()=='') {sitem.eq(4).children().eq(0).focus();alert('Enter the amount');return false;}\n"
                + "      if(sitem.eq(5).children().eq(0).val()=='') {sitem.eq(5).children().eq(0).focus();alert('Enter the purpose');return false;}\n"
                + "      if(sitem.eq(7).children().eq(0).val()=='') {sitem.eq(7).children().eq(0).focus();alert('Enter the receiver');return false;}\n"
                + "\t\tif(itemsdata!=\"\") itemsdata+=\"\\n\";//new line\n"
                + "\t\titemsdata+=\"\" + sitem.eq(1).children().eq(0).val()+\"\\n\";\n"
                + "\t\titemsdata+=\"\" + sitem.eq(2).children().eq(0).val()+\"\\n\";\n"
                + "\t\titemsdata+=\"\" + sitem.eq(3).children().eq(0).children().eq(0).children().eq(0).val()+\"\\n\";\n"
                + "\t\titemsdata+=\"\" + sitem.eq(3).children().eq(1).children().eq(0).children().eq(0).val()+\"\\n\";\n"
                + "\t\titemsdata+=\"\" + filter(sitem.eq(4).children().eq(0).val())+\"\\n\";\n"
                + "\t\titemsdata+=\"\" + sitem.eq(5).children().eq(0).val()+\"\\n\";\n"
                + "\t\titemsdata+=\"\" + sitem.eq(7).children().eq(0).val()+\"\\n\";\n"
                + "\t\titemsdata+=\"\" + sitem.eq(6).children().eq(0).val()+\"_\";\n" + "\t}\n"
                + "$$('" + scriptName + "Items').value=(len-2);"
                + "$$('" + scriptName + "ItemsData').value=itemsdata;"
                + "if(itemsdata=='') {alert('" + translateLabel(session, "No entry was made") + "'); return false;}"
                + "\tif(!confirm('" + translateLabel(session, "About to write bulk") + " " + session.getSupplierLabel() + " "
                + translateLabel(session, session.getFundNoteLabel()) + " " + translateLabel(session, "Transaction") + "'+'\\n"
                + translateLabel(session, "SHOULD I CONTINUE") + "?')) return false;\n"
                + "return true;"
                + "}\n"
                + " pU.ps." + scriptName + ".addcartrow=function(fromblur)\n" + "{\n"
                + "\tvar len= $(\"#" + scriptName + "SalesDescriptions\").find(\"tr\").length;\n"
                + "var textval='1';\n"
                + "if(len>1) try{textval= $(\"#" + scriptName + "SalesDescriptions\").find('tr').eq(len-1).children('td').eq(4).children().eq(0).val();}catch(exception){}\n"
                + "if( textval!=''){" + " var cartitem='<tr class=\"item\" >';\n"
                + " cartitem +='<td>'+len+'</td>';//S/N\n" + " cartitem +='<td >");
        // The date input markup is written into the JavaScript string, defaulting to the current
        // date in the session's timezone.
        renderDateInput(out, session, "", currentDateInZone(session.timeZoneOffset), "", true);
        // The Type select toggles both picker containers in the next cell, so only one of supplier
        // and customer is visible at a time.
        appendString(out, "</td>';//Date\n"
                + " cartitem +='<td><select style=\"max-width: 100px;\" onchange=\"$(this).parent().next().children().toggle();\">"
                + "<option value=\"0\">" + translateLabel(session, session.getSupplierLabel()) + "</option>"
                + "<option value=\"1\" >" + translateLabel(session, session.getCustomerLabel()) + "</option>"
                + "</select>"
                + "</td>';//ReceiverType\n"
                + " cartitem +='<td><div>");
        // The supplier picker is visible by default to match type 0; the customer picker is
        // wrapped in a hidden div.
        renderReadonlyPopupPicker(out, session, "supplierpicker", "SupplierID", "", true, false, "", new String[]{"style", "max-width: 100px;"});
        appendString(out, "</div>';//SupplierID\n" + " cartitem +='<div style=\"display:none;\">");
        renderReadonlyPopupPicker(out, session, "customerpicker", "CustomerID", "", true, false, "", new String[]{"style", "max-width: 100px;"});
        // Changing the amount calls addcartrow(true), which appends a new blank row once the last
        // row has an amount.
        appendString(out, "</div>'//CustomerID\n"
                + "+'</td>';"
                + " cartitem +='<td><input class=\"inlineeditor  numeric\"  value=\"\"  "
                + "onchange=\"pU.ps." + scriptName + ".addcartrow(true)\"  /></td>';//Amount\n"
                + " cartitem +='<td><input class=\"inlineeditor \"  value=\"\"  maxlength=\"250\"  /></td>';//Purpose\n"
                + " cartitem +='<td>" + "<select style=\"max-width: 100px;\"><option value=\"\">" + translateLabel(session, "Select") + "</option>");
        // The options are written into the JavaScript string inside the Category select, after the
        // empty Select option that yields an empty category.
        writeCategoryOptions(out, session, dbc, -1, -1);
        // After appending, popup behaviour is attached to both pickers in the new row, which sits
        // at index len because len was counted before the append. deletecartitem re-runs
        // addcartrow so that a blank row remains. sortcartitem renumbers the S/N cells and records
        // the last row as activerow.
        appendString(out, ""
                + "</select></td>';//CategorySubcategory\n"
                + " cartitem +='<td><input class=\"inlineeditor \"  value=\"\"  maxlength=\"50\"  /></td>';//Received By\n"
                + " cartitem +='<td><a  onclick=\"pU.ps." + scriptName + ".deletecartitem(this)\"><i class=\"taskicon red fa fa-times \"  /></a></td>';\n"
                + " cartitem +='</tr>';\t\n"
                + " $(\"#" + scriptName + "SalesDescriptions\").append(cartitem);\n"
                + "cartitem=null;  \n"
                + "pU.attachPopupClass($(\"#" + scriptName + "SalesDescriptions\").find('tr').eq(len).children('td').eq(3).children().eq(0).children().eq(0).children().eq(0));"
                + "pU.attachPopupClass($(\"#" + scriptName + "SalesDescriptions\").find('tr').eq(len).children('td').eq(3).children().eq(1).children().eq(0).children().eq(0));"
                + " }\n"
                + "pU.ps." + scriptName + ".sortcartitem();\n"
                + "};\n"
                + " pU.ps." + scriptName + ".deletecartitem=function(ind)\n"
                + "{\n"
                + "\t$(ind).parents('tr').eq(0).remove();\n"
                + "\tpU.ps." + scriptName + ".addcartrow();\n"
                + "\treturn false;\n"
                + "\t\n"
                + "};\n"
                + " pU.ps." + scriptName + ".resetform=function()\n"
                + "{\n"
                + "\t//alert('called');\n"
                + " $('#" + scriptName + "BankInfo').hide();"
                + "\t$(\" .item\",$(\"#" + scriptName + "SalesDescriptions\")).remove();\n"
                + "pU.ps." + scriptName + ".addcartrow();"
                + "};\n"
                + " pU.ps." + scriptName + ".sortcartitem=function()\n"
                + "{\n"
                + "//get number of children in SaleDescriptions\n"
                + "\tvar obj= $(\"#" + scriptName + "SalesDescriptions\").find(\"tr\")\n"
                + "\tvar len=obj.length;\n"
                + "\tvar i=1;\n"
                + "      var $j=0;\n"
                + "\tfor(i=1;i<len;i++)//i=1 because of the tble header it self\n"
                + "\t{\n"
                + "\t\t$(obj[i]).children()[0].innerHTML=(i);\n"
                + "\t}\n"
                + "pU.ps." + scriptName + ".activerow=$(obj[len-1]);"
                + "};\n"
                + "pU.ps." + scriptName + ".addcartrow();\n"
                + "</script> \n");

    }
}
