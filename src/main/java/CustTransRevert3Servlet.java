/*
 * Cancels a customer invoice in two steps. A first request loads the invoice through a query
 * bounded by the reversion-limit setting, checks the user's location, and renders the details with
 * a form that asks for a reason. Posting that form back with revertinvoice set does the reversal:
 * it restores the customer balance, repairs the customer's linked transaction chain, archives and
 * deletes item rows and the invoice, reverses journals and points, and dispatches a nested
 * credit-journal reversion. The TransactionCommit request attribute decides whether this servlet
 * owns begin, commit, logging and rendering, or only reports TransactionSuccess to an outer
 * caller.
 */
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import lombok.SneakyThrows;

/**
 * Both the plain path and the .jsp path map here; the form built below posts back to the .jsp
 * path.
 */
@WebServlet(name = "Cust_TransRevert3", urlPatterns = {"/Cust_TransRevert3", "/Cust_TransRevert3.jsp"})
public class CustTransRevert3Servlet extends BankedCashServlet {

    // Handles both steps. The presence of the revertinvoice parameter selects between rendering
    // the confirmation form and performing the reversal.
    @Override
    @SneakyThrows
   public void processRequest(HttpServletRequest request, HttpServletResponse response, MySqlDatabase db, UserContext userContext){
        renderPage(request, response, userContext, db);
        {
            // The module access check reads the database unless a caller set
            // ign_pre_called_amodule to true, as this servlet does on its own nested dispatch
            // further down.
            boolean dbCheck = true;
            if (isNotNull(request.getAttribute("ign_pre_called_amodule")) && isTrueObject(request.getAttribute("ign_pre_called_amodule"))) {
                dbCheck = false;
            }
            this.hasAnyModuleAccess(request, userContext, db, "149", dbCheck);
        }
        String responseFile = getScriptName(request);
        String note = "";
        StringBuilder transRecord = new StringBuilder();
        {
            // Defaults to owning the transaction. A nested caller passes false so that it keeps
            // control of begin and commit, and the outcome is reported through TransactionSuccess
            // instead.
            boolean transactionCommit = true;
            if (isNotNull(request.getAttribute("TransactionCommit"))){
                transactionCommit = isTrueObject(request.getAttribute("TransactionCommit"));
            }
            try {
                QueryResult transRecs;
                int id = getIntParam(request, "ID");
                String id_ = "";
                id_ = getParam(request, "ID_");
                // A non-blank ID_ overrides ID. Nested dispatches pass the target that way, as
                // done below with ID_ for the journal reversion.
                if (isNotBlank(id_)) {
                    id = getIntParam(request, "ID_");
                }
                Map userData;
                // Limits the invoice list query to this ID and to editable rows.
                userData = new HashMap();
                userData.put("ID", "" + id);
                userData.put("Editable", "1");
                // Amount is computed as (Total+Vat)*ToGCRate; for example, Total 100, Vat 15 and
                // rate 2 give 230. The reversion limit is read as text, with zero used when the
                // setting is absent.
                transRecs = db.executeQuery("select ((`Total`+`Vat`)*`ToGCRate`) as `Amount` , " + SqlQueries.buildInvoiceListSelect(userContext.getSettingTextOrZero("InvoiceRevertionLimit"), false, false, userData));
                // An empty result covers both a missing invoice and one that the limit no longer
                // allows to be reverted.
                if (db.rowCount(transRecs) <= 0) {
                    throwException("Transaction Record not found or no longer reverseable");
                }
                transRecs.next();

                // User ID 1 skips the location match; every other user may only revert invoices
                // from their own location.
                if (transRecs.getInt("LocationID") != userContext.getLocationId() && userContext.getUserId() != 1) {
                    throw new Exception("The transaction did not occur in your " + userContext.getOfficeLocationLabel() + " ");
                }

                // Without revertinvoice, the first step runs: show the details and a reason form.
                if (!isNotBlank(getParamString(request, "revertinvoice"))) {
                    String brand = "";
                    String customer = "";
                    String address;
                    address = "";

                    String phone;
                    String company;
                    int cid;
                    String regionname;
                    {
                        phone = "";
                        cid = transRecs.getInt("CustomerID");
                        QueryResult custinfo;
                        {
                            custinfo = db.executeQuery(" select `Title`,TRIM(concat(`FirstName`,' ',`MiddleName`,' ',`LastName`)) as `CustName`,`Address`,`State_Region`,`Country`,`CompanyName`, `MobileNumber`,`PhoneNumber` from `customers`   where  `ID`='" + cid + "'");
                            custinfo.next();
                            customer = custinfo.getString("CustName");
                            company = custinfo.getString("CompanyName");
                            regionname = "";
                            brand = asNonNull(custinfo.getString("Title"));
                            {
                                // A non-null mobile number is preferred; otherwise the plain phone
                                // number is shown.
                                if (isNotNullString(custinfo.getString("MobileNumber"))) {
                                    phone = custinfo.getString("MobileNumber");
                                } else {
                                    phone = custinfo.getString("PhoneNumber");
                                }
                                address = custinfo.getString("Address") + " " + custinfo.getString("State_Region") + " " + custinfo.getString("Country");
                            }
                            custinfo.close();
                        }
                        // When CustomerID is 0, the contact details come from customers1, keyed by
                        // CustomerIDA. They replace the values read above, and company and brand
                        // are cleared.
                        if (equalsIntString(cid, "0")) {
                            int customerId = transRecs.getInt("CustomerIDA");
                            QueryResult rs = db.executeQuery("select * from `customers1`   where  `ID`='" + customerId + "'");
                            if (rs.next()) {
                                customer = rs.getString("Name");
                                phone = rs.getString("Mobile");
                                address = rs.getString("Address");
                                company = null;
                                brand = "";
                            }
                            rs.close();
                        }
                    }
                    // Values are written into the table as read. Only the Reason field below goes
                    // through the sanitizing getter.
                    appendString(transRecord, "<h3 class=\"underline\">" + userContext.getInvoiceLabel() + "  Transaction Details</h3>"
                            + "<table class=\"table table-condensed table-striped\">"
                            + "       <tbody>"
                            + "<tr><td>" + userContext.getCustomerLabel() + " ID:</td><td>" + transRecs.getInt("CustomerID") + "</td></tr>"
                            + "<tr><td>" + translateLabel(userContext, "Phone Number") + ": </td> <td>" + phone + "</td></tr>"
                            + "<tr><td>" + userContext.getContactNameLabel() + ":</td><td>" + brand + " " + customer + "</td></tr>"
                            + "<tr><td>" + userContext.getCompanyNameLabel() + ":</td><td>" + company + "</td></tr>"
                            + "<tr><td>" + translateLabel(userContext, "Address") + ": </td><td>" + address + "</td> </tr>"
                            + "<tr><td>" + userContext.getInvoiceLabel() + " ID:</td><td>" + transRecs.getInt("ID") + "</td></tr>"
                            + "     <tr><td>" + translateLabel(userContext, "Date/Time") + ": </td><td>" + formatDateAmPm(userContext.timeZoneOffset, transRecs.getString("DateTime")) + "</td></tr>"
                            + "<tr><td>" + userContext.getOfficeLocationLabel() + " ID:</td><td>" + transRecs.getString("LocationID") + "</td></tr>"
                            + "<tr><td>" + translateLabel(userContext, "Amount") + ": </td><td>" + userContext.getCurrencyHtmlEntity() + " " + formatNumber(transRecs.getDouble("Amount"), 2) + "</td></tr>"
                            + "<tr><td>" + userContext.getUserLabel() + " ID:</td><td>" + transRecs.getString("UserID") + "</td></tr>"
                            + "<tr><td>" + translateLabel(userContext, "Notes/Remarks") + ": </td><td>" + transRecs.getString("Notes") + "</td></tr>"
                            + "</tbody>"
                            + "</table>"
                            + "<form  method=\"post\"  action=\"Cust_TransRevert3.jsp\" targetcontainer=\"1\" >");

                    // The hidden tokens are written inside the form. The hidden revertinvoice=1
                    // sends the resubmission into the reversal branch, and a previously entered
                    // Reason is refilled when the form is shown again.
                    writeHiddenTokens(transRecord, responseFile, userContext);
                    appendString(transRecord, "<p>" + translateLabel(userContext, "Reason/Purpose for canceling") + ": <textarea    name=\"Reason\" required  rows=\"3\" cols=\"20\" >" + (isNotBlank(getParamString(request, "Reason")) ? getSanitizedParam(request, "Reason") : "") + "</textarea></p>"
                            + "<input  type=\"hidden\" name=\"revertinvoice\" value=\"1\"/>"
                            + "<input  type=\"hidden\" name=\"ID\" value=\"" + id + "\"/>"
                            + "<input class=\"btn btn-primary\" type=\"submit\" value=\"Cancel Transaction\"/>"
                            + "</form>");
                } else {
                    if (transactionCommit){
                        // The resubmission check runs only when this servlet owns the transaction;
                        // nested calls rely on the outer caller.
                        checkResubmission(request, db, userContext);
                    }

                    String reason = getSanitizedParam(request, "Reason");
                    if (reason == null) {
                        reason = "";
                    }
                    // A reason is mandatory for a plain cancellation. When nosavedeleted is set,
                    // which is the edit flow, it may be empty.
                    if (!isNotNull(request.getAttribute("nosavedeleted")) && reason.isEmpty()) {
                        throw new Exception("You did not specify your reason for canceling this transaction");
                    }
                    int receiptid = transRecs.getInt("ReceiptID");
                    int receiptid2 = transRecs.getInt("ReceiptID2");
                    int cid = transRecs.getInt("CustomerID");
                    int acid = cid;
                    double amt = transRecs.getDouble("Amount");
                    int ltid = transRecs.getInt("LTID");
                    int ltType = transRecs.getInt("LTType");
                    int jid = transRecs.getInt("CR_JournalID");

                    // The customer row's LTID and LTType form the head of a linked chain of the
                    // customer's transactions. Each row in the chain carries the LTID and LTType
                    // of the next one.
                    QueryResult rsa = db.executeQuery("SELECT `LTID`,`LTType` from  `customers` where `ID`=" + acid);
                    rsa.next();
                    int eltid = rsa.getInt("LTID");
                    int eltType = rsa.getInt("LTType");
                    closeQuery(rsa);
                    // Every write from here until the commit joins one transaction, but only when
                    // this servlet owns it.
                    if (transactionCommit){
                        db.begin();
                    }

                    // Built from transRecs before the invoice row is deleted. It is used
                    // afterwards for the activity log and the user notification.
                    String record = translate2(userContext, userContext.getCustomerLabel()) + "-ID: " + acid + " " + translate2(userContext, "Type") + ": " + translate2(userContext, transactionTypes[1]) + " ID:" + id + " " + translate2(userContext, "Date") + ": " + transRecs.getString("DateTime") + " " + translate2(userContext, "Amount") + ": " + userContext.getCurrencyEntityById(transRecs.getInt("Currency")) + " " + amt + " " + translate2(userContext, userContext.getUserLabel()) + ": " + transRecs.getString("UserID") + " " + translate2(userContext, "Notes") + ": " + transRecs.getString("Notes") + " " + translate2(userContext, "Reason") + ": " + reason;

                    // Adds the invoice amount back to the customer's current balance; a balance of
                    // 500 with an amount of 230 becomes 730.
                    db.execute("update `customers` set `CurrentBal`=`CurrentBal` +(" + amt + ") where  `ID`='" + cid + "'");

                    // Type 1 is an invoice, following the switch below. If the customer's head
                    // points straight at this invoice, the head takes the invoice's own link,
                    // which removes the invoice from the chain.
                    if ((eltid == id) && (eltType == 1)) {
                        db.execute("update `customers` set `LTID`='" + ltid + "',`LTType`='" + ltType + "'   where  `ID`='" + cid + "'");
                    } else {
                        if (cid > 0) {
                            // walk the customer's transaction chain, adjusting balances until this invoice's link is found
                            while ((eltid != 0) && (eltType != 0)) {
                                String trn = "";
                                // Maps the link type code to its table: 1 invoice, 2 receipts, 3
                                // journals, 10 pvoucher.
                                switch (eltType) {
                                    case 1: {
                                        trn = "invoice";
                                        break;
                                    }
                                    case 2: {
                                        trn = "receipts";
                                        break;
                                    }
                                    case 3: {
                                        trn = "journals";
                                        break;
                                    }
                                    case 10: {
                                        trn = "pvoucher";
                                        break;
                                    }
                                }
                                // Each step reads the next link, restricted to the same customer.
                                // If a link resolves to no row, the whole reversal aborts with an
                                // exception.
                                rsa = db.executeQuery("select  `LTID`,`LTType` from `" + trn + "` where `ID`=" + eltid + " and `CustomerID`=" + acid);
                                if (db.rowCount(rsa) <= 0) {
                                    throwException("Transaction Record(s) in chain not found");
                                }
                                rsa.next();
                                int eltida = rsa.getInt("LTID");
                                int eltTypeA = rsa.getInt("LTType");
                                closeQuery(rsa);
                                // Every row visited before reaching this invoice gets the same
                                // amount added to its CurrentBal, so the running balances stay
                                // consistent with the customer balance.
                                db.execute("update `" + trn + "` set `CurrentBal`=`CurrentBal`+(" + amt + ") where `ID`=" + eltid + " and `CustomerID`=" + acid);
                                // Once a row whose link points at this invoice is found, that row
                                // takes over the invoice's link and the walk stops. For example,
                                // with head R5 linking to J7 and J7 linking to invoice 12, both R5
                                // and J7 gain the amount, and J7 inherits invoice 12's link.
                                if ((id == eltida) && (eltTypeA == 1)) {
                                    db.execute("update `" + trn + "` set `LTID`='" + ltid + "',`LTType`='" + ltType + "'  where `ID`=" + eltid + " and `CustomerID`=" + acid);
                                    break;
                                }
                                // Advances along the chain. The loop ends when a link ID or type
                                // is 0.
                                eltid = eltida;
                                eltType = eltTypeA;
                            }
                        }
                    }
                    int editsn = 0;

                    // In the edit flow, the invoice is copied to invoice_e under a new EditSN
                    // taken from the sequence, with the note as Reason. That EditSN then tags the
                    // archived item rows; in a plain cancellation editsn stays 0.
                    if (isNotNull(request.getAttribute("nosavedeleted"))) {
                        note = "Edited by: " + userContext.getUserId() + " on: " + formatDateTimeAmPm(userContext.timeZoneOffset) + " Reason: " + reason;
                        db.execute("insert into `invoice_e` select * ,seq_next_val('invoice_e')  as `EditSN`,'" + escapeSqlText(note) + "' as `Reason` from `invoice` where `ID`=" + id);
                        editsn = db.getLastSequenceInsertId();
                        db.execute("update `invoice_e` set `Notes`=concat(`Notes`,' ','" + escapeSqlText(note) + "') where `EditSN`=" + editsn);
                    }
                    // Service items go to servicesitems_d for a cancellation or to servicesitems_e
                    // for an edit, and are then removed from the live table.
                    QueryResult uit = db.executeQuery("select * from `servicesitems` where `InvoiceID`=" + id);
                    if (db.rowCount(uit) > 0) {
                        if (!isNotNull(request.getAttribute("nosavedeleted"))) {
                            db.execute("insert into `servicesitems_d` select * from `servicesitems` where `InvoiceID`=" + id);
                        } else {
                            db.execute("insert into `servicesitems_e` select * ,'" + editsn + "' as `EditSN` from `servicesitems` where `InvoiceID`=" + id);
                        }
                        db.execute("delete from `servicesitems` where `InvoiceID`=" + id);
                    }
                    closeQuery(uit);

                    // The join on invoice works only because the invoice row is still present at
                    // this point. It is deleted further down.
                    uit = db.executeQuery("select `Supplied`,`StockID`,`Qty`,`DateTimeWritten` from `productsitems`,`invoice` where `productsitems`.`InvoiceID`=`invoice`.`ID` and `productsitems`.`InvoiceID`=" + id);

                    if (db.rowCount(uit) > 0) {
                        // Stock is returned only when the invoice was marked as supplied. Each
                        // item adds its Qty back to UnitsInStock and sets DateOfChange from the
                        // item's write date.
                        if ((transRecs.getInt("Supplied")) == 1) {
                            while (uit.next()) {
                                db.execute("update `stocks` set  `UnitsInStock`=`UnitsInStock`+" + uit.getString("Qty") + ",`DateOfChange`=date('" + uit.getString("DateTimeWritten") + "')" + " where `ID`=" + uit.getInt("StockID"));
                            }
                        }

                        if (!isNotNull(request.getAttribute("nosavedeleted"))) {
                            db.execute("insert into `productsitems_d` select * from `productsitems` where `InvoiceID`=" + id);
                        } else {
                            db.execute("insert into `productsitems_e` select * ,'" + editsn + "' as `EditSN` from `productsitems` where `InvoiceID`=" + id);
                        }
                        db.execute("delete from `productsitems` where `InvoiceID`=" + id);
                    }
                    closeQuery(uit);

                    // Only a cancellation archives the invoice into invoice_d with a deletion
                    // note. The live invoice row is deleted in both flows.
                    if (!isNotNull(request.getAttribute("nosavedeleted"))) {
                        db.execute("insert into `invoice_d` select * from `invoice` where `ID`=" + id);
                        note = "  Deleted by: " + userContext.getUserId() + " on: " + formatDateTimeAmPm(userContext.timeZoneOffset) + " Reason: " + reason;
                        db.execute("update `invoice_d` set `Notes`=concat(`Notes`,' ','" + escapeSqlText(note) + "') where `ID`=" + id);
                    }
                    db.execute("delete from `invoice` where `ID`=" + id);

                    // The journal reversal runs twice for this invoice ID, once with 3 and once
                    // with 4 as the last argument.
                    AccountBasePage.reverseJournal(db, userContext, 0, id, 3);
                    AccountBasePage.reverseJournal(db, userContext, 0, id, 4);

                   // Service participant rows exist only when that tracking setting is on.
                   if (userContext.getSettingInt("TrackServiceParticipants") == 1) {
                       db.execute("delete from `serviceparticipants` where `InvoiceID`=" + id);
                   }
                   if (userContext.getSettingInt("PointAccuSystem") == 1) {
                       // Each log row contributes -PType*Points; for example, PType 1 with 20
                       // points adds -20. lpid ends as the ID of the last row read.
                       double pointsTotal = 0.0;
                       int lpid = 0;
                       rsa = db.executeQuery("select `ID`,((-1)*`PType`*`Points`) as `AddValue` from `pointslog` where `InvoiceID`=" + id);
                       while (rsa.next()) {
                            pointsTotal = pointsTotal + rsa.getDouble("AddValue");
                            lpid = rsa.getInt("ID");
                       }
                       // When any point log rows existed, the customer's point balance takes the
                       // total. The invoice's log rows are removed, and every later log row for
                       // that customer, by ID, has its running Balance shifted by the same total.
                       if (lpid > 0) {
                           db.execute("update `customers` set `PointBal`=`PointBal`+(" + pointsTotal + ") where  `ID`='" + cid + "'");
                           db.execute("delete from `pointslog` where `InvoiceID`=" + id);
                           db.execute("update `pointslog` set `Balance`=`Balance`+(" + pointsTotal + ") where  `CustomerID`=" + cid + " and `ID`>'" + lpid + "'");
                       }
                   }

                    // If a credit journal exists, the journal revert page runs in-process with
                    // TransactionCommit false, so it joins this open transaction. It also skips
                    // the database access check, receives the same reason and edit flag, and has
                    // its output captured instead of sent.
                    if (jid > 0) {
                        ParameterOverrideRequest decpreq = new ParameterOverrideRequest(request, null);

                        decpreq.setAttribute("ign_pre_called_amodule", true);

                        decpreq.setAttribute("revertjournal", "1");
                        decpreq.setAttribute("ID_", jid);
                        if (isNonBlankObject(request.getAttribute("nosavedeleted"))) {
                            decpreq.setAttribute("nosavedeleted", "true");
                        }
                        if (isNotBlank(reason)) {
                            decpreq.setAttribute("Reason", reason);
                        }
                        decpreq.setAttribute("TransactionCommit", false);
                        debugLog(userContext, "calling credit journal revertion");
                        dispatchPageSafely(decpreq, new CapturingResponse(response), db, userContext, "/Cust_TransRevert6.jsp", TransactionRevertServlet.class);

                        // Decrements the customer's CommisionCount only on the credit-journal
                        // path.
                        db.execute("update `customers` set `CommisionCount`=`CommisionCount`-1  where `ID`=" + cid);

                    }
                    if (transactionCommit) {
                        // A failed commit surfaces the database's last error as an exception,
                        // which the Exception handler below reports.
                        logSubmission(request, db, userContext);
                        if (!db.commit()) {
                            throwError(db.getLastError());
                        }
                    }

                    if (transactionCommit){
                        // Logging and notification happen only after this servlet's own commit.
                        // For nested calls they are left to the outer caller.
                        logActivity(request, userContext, db, translate2(userContext, "Reverted") + " " + translate2(userContext, "Transaction") + ":" + record);
                        notifyUsers(userContext, db, 9, translate2(userContext, "Reverted") + " " + translate2(userContext, "Transaction") + ":" + record);


                        // If the invoice's receipt still exists, the user is forwarded to the
                        // receipt revert page with both receipt IDs and a notice. The return skips
                        // the normal render.
                        if (receiptid > 0) {
                            rsa = db.executeQuery("select * from `receipts` where `ID`=" + receiptid);
                            if (db.rowCount(rsa) > 0) {
                                userContext.setNotice("Transaction Reverted " + "<div class=\"callout callout-info\">You may also cancel/revert the associated receipt for the amount paid <br/> if the associated receipt is still within the allowed receipt cancellation period</div>");

                                forwardPage(request, response, "Cust_TransRevert4.jsp?t=1&ID=" + receiptid + "&IDR2=" + receiptid2);
                                return;
                            }
                        }
                        userContext.setNotice("Transaction Reverted");
                    }
                }//end else
            } catch (SQLException e) {
                // SQL failures are logged with the last query and are not rethrown, so the flow
                // continues to the render or success step below.
                logSqlError(db.getLastQuery(), e, userContext, getServletName());
            } catch (Exception e) {
                userContext.setError(e.getMessage());
                // For a nested call, failure is flagged and the exception is rethrown, which
                // @SneakyThrows allows without a declaration, so the outer caller's transaction
                // can react.
                if (!transactionCommit) {
                    request.setAttribute("TransactionSuccess", false);
                    throw e;
                }
            }
            // An owning call renders transRecord. It holds the form on the first step and stays
            // empty after a reversal, leaving only the notice or error. A nested call only records
            // success.
            if (transactionCommit){
                renderResponse(request, response, db, userContext, translateLabel(userContext, ""), transRecord, 0);
            } else{
                request.setAttribute("TransactionSuccess", true);
            }
        }

   }

    // Prepares text for embedding inside single-quoted SQL literals, and treats null as empty.
    private static String escapeSqlText(String value) {
        if (value == null) {
            return "";
        }
        // Backslashes are doubled first so that the quote doubling is not affected; O'Neil becomes
        // O''Neil, and a\b becomes a\\b.
        return value.replace("\\", "\\\\").replace("'", "''");
    }

    // <editor-fold defaultstate="collapsed" desc="HttpServlet methods. Click on the + sign on the left to edit the code.">
    @Override
   public String getServletInfo() {
        return "Servlet/Page Cust_TransRevert3";
    }// </editor-fold>
}
