/*
 * Cancels (reverts) a stored transaction after an access check and a lookup limited by the
 * revertion-limit setting. A plain request renders the transaction's details plus a reason form
 * that posts back to itself. A post carrying revertinvoice deletes the record's service items,
 * product items, invoice row and, by default, its invoicep_cust row. When the TransactionCommit
 * request attribute is false, the caller owns the database transaction. In that mode this servlet
 * skips the resubmission check, begin/commit, logging and rendering, reports through the
 * TransactionSuccess attribute and rethrows non-SQL errors.
 */
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import lombok.SneakyThrows;

@WebServlet(name = "Cust_TransRevert2", urlPatterns = {"/Cust_TransRevert2", "/Cust_TransRevert2.jsp"})
public class CustTransRevert2Servlet extends BankedCashServlet {

    @Override
    @SneakyThrows
   public void processRequest(HttpServletRequest request, HttpServletResponse response, MySqlDatabase db, UserContext userContext){
        renderPage(request, response, userContext, db);
        {
            // The module check runs against the database unless a caller has set
            // ign_pre_called_amodule to a true value, which turns dbCheck off.
            boolean dbCheck = true;
            if (isNotNull(request.getAttribute("ign_pre_called_amodule")) && isTrueObject(request.getAttribute("ign_pre_called_amodule"))) {
                dbCheck = false;
            }
            this.hasAnyModuleAccess(request, userContext, db, "149", dbCheck);
        }
        String responseFile = getScriptName(request);
        StringBuilder transRecord = new StringBuilder();
        {
            // Defaults to managing the transaction itself; a TransactionCommit attribute, when
            // present, replaces the default with its truth value.
            boolean transactionCommit = true;
            if (isNotNull(request.getAttribute("TransactionCommit"))){
                transactionCommit = isTrueObject(request.getAttribute("TransactionCommit"));
            }
            try {
                QueryResult transRecs;
                int id = getIntParam(request, "ID");
                String id_ = "";
                id_ = getParam(request, "ID_");
                // A non-blank ID_ wins over ID; for example ID=5 and ID_=7 reverts record 7.
                if (isNotBlank(id_)) {
                    id = getIntParam(request, "ID_");
                }
                Map userData;
                userData = new HashMap();
                userData.put("ID", "" + id);
                userData.put("Editable", "1");
                // The selected Amount is (Total+Vat)*ToGCRate, e.g. Total 100, Vat 15, rate 2
                // gives 230. Editable=1 and the revertion limit are passed into the query builder,
                // so records outside them return no rows.
                transRecs = db.executeQuery("select ((`Total`+`Vat`)*`ToGCRate`) as `Amount` , " + ReportQueries.invoicePrintQuery(userContext.getSettingTextOrZero("InvoiceRevertionLimit"), false, userData));
                // An empty result becomes an exception whose message the catch below shows as the
                // user's error.
                if (db.rowCount(transRecs) <= 0) {
                    throwException("Transaction Record not found or no longer reverseable");
                }
                transRecs.next();

                // User id 1 may revert records from any location; every other user must match the
                // record's location.
                if (transRecs.getInt("LocationID") != userContext.getLocationId() && userContext.getUserId() != 1) {
                    throw new Exception("The transaction did not occur in your " + userContext.getOfficeLocationLabel() + " ");
                }

                // The presence of revertinvoice selects the revert branch; without it only the
                // confirmation form is built.
                if (isNotBlank(getParamString(request, "revertinvoice"))) {
                    if (transactionCommit){
                        checkResubmission(request, db, userContext);
                    }

                    String reason = getSanitizedParam(request, "Reason");
                    if (reason == null) {
                        reason = "";
                    }
                    // A reason is required unless the nosavedeleted attribute is set, the same
                    // flag that keeps the invoicep_cust row below.
                    if (!isNotNull(request.getAttribute("nosavedeleted")) && reason.isEmpty()) {
                        throw new Exception("You did not specify your reason for canceling this transaction");
                    }

                    int cid = transRecs.getInt("CustomerID");
                    double amt = transRecs.getDouble("Amount");

                    if (transactionCommit){
                        db.begin();
                    }

                    // The log text is assembled from the row fetched before any delete runs. It is
                    // written to the activity log only after a successful commit.
                    String record = translate2(userContext, userContext.getCustomerLabel()) + "-ID:" + cid + " " + translate2(userContext, "Type") + ": " + translate2(userContext, transactionTypes[4]) + " ID:" + id + " " + translate2(userContext, "Date") + ": " + transRecs.getString("DateTime") + " " + translate2(userContext, "Amount") + ": " + userContext.getCurrencyEntityById(transRecs.getInt("Currency")) + " " + amt + " " + translate2(userContext, userContext.getUserLabel()) + ": " + transRecs.getString("UserID") + " " + translate2(userContext, "Notes") + ": " + transRecs.getString("Notes") + " " + translate2(userContext, "Reason") + ": " + reason;

                    // Service item rows are deleted only when the lookup finds some for this
                    // invoice id.
                    QueryResult prec1 = db.executeQuery("select * from `servicesitemsp` where `PInvoiceID`=" + id);
                        if (db.rowCount(prec1) > 0) {
                            db.execute("delete from `servicesitemsp` where `PInvoiceID`=" + id);
                        }
                    closeQuery(prec1);
                    // This join needs the invoicep row, so it must run before that row is deleted
                    // a few lines further down.
                    prec1 = db.executeQuery("select `StockID`,`Qty` from `productsitemsp`,`invoicep` where `productsitemsp`.`PInvoiceID`=`invoicep`.`ID` and `productsitemsp`.`PInvoiceID`=" + id);

                    if (db.rowCount(prec1) > 0) {
                        db.execute("delete from `productsitemsp` where `PInvoiceID`=" + id);
                    }
                    closeQuery(prec1);

                    db.execute("delete from `invoicep` where `ID`=" + id);

                    // invoicep_cust keeps its copy of the record when nosavedeleted is set.
                    if (!isNotNull(request.getAttribute("nosavedeleted"))) {
                        db.execute("delete from `invoicep_cust` where `__ID`=" + id);
                    }
                    
                    if (transactionCommit) {
                        logSubmission(request, db, userContext);
                        // A failed commit is raised with the database's last error, so no notice
                        // or activity log is written.
                        if (!db.commit()) {
                            throwError(db.getLastError());
                        }
                    }

                   // Logging and the success notice belong to the commit-managing mode; an
                   // embedding caller handles its own reporting.
                   if (transactionCommit){
                        logActivity(request, userContext, db, translate2(userContext, "Reverted") + " " + translate2(userContext, "Transaction") + ":" + record);
                        userContext.setNotice("Reverted Transaction");
                    }
                } else {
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
                        // Customer details come from customers by CustomerID; the mobile number is
                        // preferred and the landline is used when the mobile is empty.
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
                                if (isNotNullString(custinfo.getString("MobileNumber"))) {
                                    phone = custinfo.getString("MobileNumber");
                                } else {
                                    phone = custinfo.getString("PhoneNumber");
                                }
                                address = custinfo.getString("Address") + " " + custinfo.getString("State_Region") + " " + custinfo.getString("Country");
                            }
                            custinfo.close();
                        }
                        // A customer id of 0 falls back to customers1 keyed by CustomerIDA. That
                        // lookup replaces name, phone and address, and clears company and title.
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
                    // Customer-supplied fields are passed through escapeHtmlEntities; the form
                    // posts back to this same page.
                    appendString(transRecord, "<h3 class=\"underline\">" + userContext.getQuotationLabel() + "  Transaction Details</h3>"
                            + "<table class=\"table table-condensed table-striped\">"
                            + "       <tbody>"
                            + "<tr><td>" + userContext.getCustomerLabel() + " ID:</td><td>" + transRecs.getInt("CustomerID") + "</td></tr>"
                            + "<tr><td>" + translateLabel(userContext, "Phone Number") + ": </td> <td>" + escapeHtmlEntities(phone) + "</td></tr>"
                            + "<tr><td>" + userContext.getContactNameLabel() + ":</td><td>" + escapeHtmlEntities(brand + " " + customer) + "</td></tr>"
                            + "<tr><td>" + userContext.getCompanyNameLabel() + ":</td><td>" + escapeHtmlEntities(company) + "</td></tr>"
                            + "<tr><td>" + translateLabel(userContext, "Address") + ": </td><td>" + escapeHtmlEntities(address) + "</td> </tr>"
                            + "<tr><td>" + userContext.getQuotationLabel() + " ID:</td><td>" + transRecs.getInt("ID") + "</td></tr>"
                            + "     <tr><td>" + translateLabel(userContext, "Date/Time") + ": </td><td>" + formatDateAmPm(userContext.timeZoneOffset, transRecs.getString("DateTime")) + "</td></tr>"
                            + "<tr><td>" + userContext.getOfficeLocationLabel() + " ID:</td><td>" + transRecs.getString("LocationID") + "</td></tr>"
                            + "<tr><td>" + translateLabel(userContext, "Amount") + ": </td><td>" + userContext.getCurrencyHtmlEntity() + " " + formatNumber(transRecs.getDouble("Amount"), 2) + "</td></tr>"
                            + "<tr><td>" + userContext.getUserLabel() + " ID:</td><td>" + transRecs.getString("UserID") + "</td></tr>"
                            + "<tr><td>" + translateLabel(userContext, "Notes/Remarks") + ": </td><td>" + transRecs.getString("Notes") + "</td></tr>"
                            + "</tbody>"
                            + "</table>"
                            + "<form  method=\"post\"   action=\"Cust_TransRevert2.jsp\" targetcontainer=\"1\" >");

                    // Hidden tokens are written inside the form, after its opening tag and before
                    // its fields.
                    writeHiddenTokens(transRecord, responseFile, userContext);
                    // The reason is refilled from the sanitized request value, if any. The hidden
                    // revertinvoice and ID fields make the resubmitted form take the revert branch
                    // for the same record id.
                    appendString(transRecord, "<p>" + translateLabel(userContext, "Reason/Purpose for canceling") + ": <textarea    name=\"Reason\" required  rows=\"3\" cols=\"20\" >" + (isNotBlank(getParamString(request, "Reason")) ? getSanitizedParam(request, "Reason") : "") + "</textarea></p>"
                            + "<input  type=\"hidden\" name=\"revertinvoice\" value=\"1\"/>"
                            + "<input  type=\"hidden\" name=\"ID\" value=\"" + id + "\"/>"
                            + "<input class=\"btn btn-primary\" type=\"submit\" value=\"Cancel Transaction\"/>"
                            + "</form>");
                }//end else
            } catch (SQLException e) {
                // SQL failures are logged with the last query and not rethrown, so control
                // continues to the response step below.
                logSqlError(db.getLastQuery(), e, userContext, getServletName());
            } catch (Exception e) {
                // Other failures become the user's error. In caller-managed mode they also set
                // TransactionSuccess to false and are rethrown so the caller can roll back.
                userContext.setError(e.getMessage());
                if (!transactionCommit) {
                    request.setAttribute("TransactionSuccess", false);
                    throw e;
                }
            }

            // In the revert branch transRecord stays empty, so the page carries only the notice or
            // error. In caller-managed mode nothing is rendered, and TransactionSuccess is set
            // true after no exception escaped.
            if (transactionCommit){
                renderResponse(request, response, db, userContext, translateLabel(userContext, ""), transRecord, 0);
            } else{
                request.setAttribute("TransactionSuccess", true);
            }
        }
   }

    @Override
   public String getServletInfo() {
        return "Servlet/Page Cust_TransRevert2";
    }
}
