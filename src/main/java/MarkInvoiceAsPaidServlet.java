/*
 * Marks an unpaid invoice as paid by linking it to one or two receipts, in two passes through the
 * same servlet. On the first request the entered ID is looked up and, if it has no receipt yet and
 * belongs to the user's location, the invoice and customer details are shown with a form for
 * receipt numbers and amounts. That form posts back with payinvoice set, so the second request
 * repeats the lookup and checks, validates each given receipt against the invoice's location,
 * customer and currency, then updates the invoice row and logs the activity. Every validation
 * failure is raised as an exception whose message becomes the user's error.
 */
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Both URL patterns reach this servlet, and every form it renders posts to the .jsp pattern, so
 * the lookup and payment passes arrive here again.
 */
@WebServlet(name = "Sales_ReceiptMarkInvoiceAsPaid", urlPatterns = {"/Sales_ReceiptMarkInvoiceAsPaid", "/Sales_ReceiptMarkInvoiceAsPaid.jsp"})
public class MarkInvoiceAsPaidServlet extends InvoiceWriteBase {

    @Override
    public void processRequest(HttpServletRequest request, HttpServletResponse response, MySqlDatabase db, UserContext user) {
        renderPage(request, response, user, db);
        // The module access check runs with module "16" and the flag true before any parameter is
        // read or any query runs.
        hasAnyModuleAccess(request, user, db, "16", true);

        getScriptName(request);
        StringBuilder htmlCodeBuff = new StringBuilder();
        int rpMode = getIntParam(request, "rpMode");
        final String scriptname = getParam(request, "scriptname");
        // rpMode values 1 to 5 add nothing to the buffer; only other values, including an absent
        // parameter read as whatever getIntParam returns, run the lookup and payment flow.
        switch (rpMode) {
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
                break;
            default:
                String code = "";
                // A missing ID leaves code empty, so only the search form is rendered and the
                // lookup at the isNotBlank check is skipped.
                if (isNotNullString(getParam(request, "ID"))) {
                    code = getParam(request, "ID");
                }
                // The search form is always shown first, prefilled with the escaped ID so the user
                // can correct it after an error.
                appendString(htmlCodeBuff, "<div   style=\"display:block; margin:0\">"
                        + "<form  method=\"post\" class=\"left \" targetcontainer=\"1\"  action=\"Sales_ReceiptMarkInvoiceAsPaid.jsp\" ><input type=\"hidden\" name=\"scriptname\" value=\"" + escapeHtml(scriptname) + "\" />"
                        + "<label> Enter the UNPAID " + user.getInvoiceLabel() + "-ID: "
                        + " <input id=\"" + escapeHtml(scriptname) + "codeinput\" type=\"text\" name=\"ID\" value=\"" + escapeHtml(code) + "\"/> "
                        + "<input type=\"submit\"  class=\"btn btn-primary\" value=\"Open\"  /></label>"
                        + "</form>" + "</div>" + "    </div>          \n");
                try {
                    if (isNotBlank(code)) {
                        Map params = new HashMap();
                        // IDs longer than three characters that start with "OF" are filtered on
                        // OF_ID and all others on ID; for example "OF1234" uses OF_ID, while "OF1"
                        // (length 3) and "1234" both use ID.
                        if (code.length() > 3) {
                            if (code.substring(0, 2).equals("OF")) {
                                params.put("OF_ID", escapeSql(code));
                            } else {
                                params.put("ID", escapeSql(code));
                            }
                        } else {
                            params.put("ID", escapeSql(code));
                        }
                        // Amount is computed as Total plus Vat in the query, e.g. 100 plus 15
                        // gives 115, and is later shown and offered as the amount to pay.
                        QueryResult res = db.executeQuery("select ((`Total`+`Vat`)) as `Amount` , " + SqlQueries.buildInvoiceListSelect(user.getSettingTextOrZero("InvoiceRevertionLimit"), false, false, params));

                        if (db.rowCount(res) > 0) {

                            // Only the first matching row is used, even if the filter matches
                            // several.
                            res.next();
                            // An invoice with a non-zero ReceiptID is rejected, and the update
                            // below sets ReceiptID, so one that has been marked paid is rejected
                            // on a later attempt.
                            if (res.getInt("ReceiptID") != 0) {
                                throw new Exception("The " + user.getInvoiceLabel() + " already has a RECEIPT associated with it");
                            } else if (res.getInt("LocationID") != user.getLocationId()) {

                                throw new Exception("The transaction did not occur in your " + user.getOfficeLocationLabel() + "");
                            } else {
                                // Without payinvoice the details and payment form are rendered;
                                // the form adds payinvoice=1 and the same ID, so submitting it
                                // re-runs the lookup and both checks above before any write.
                                if (isNotBlank(getParamString(request, "payinvoice"))) {

                                    // checkResubmission runs before any receipt is read or the
                                    // invoice is written; logSubmission is called only after the
                                    // update step.
                                    checkResubmission(request, db, user);

                                    final int ID = res.getInt("ID");
                                    final int ReceiptID1 = getAbsIntParam(request, "ReceiptID1");
                                    final int ReceiptID2 = getAbsIntParam(request, "ReceiptID2");
                                    // The total paid is the sum of both amounts, e.g. Paid1 60 and
                                    // Paid2 40 give ToPay 100; Paid2 defaults to "0" in the form
                                    // when there is no second receipt.
                                    final double ToPay = getAbsDoubleParam(request, "Paid1") + getAbsDoubleParam(request, "Paid2");
                                    final int CurrencyID = res.getInt("Currency");
                                    final int CustomerID = res.getInt("CustomerID");
                                    QueryResult resPrevReceipt = null;
                                    // The receipt checks and the invoice update only run when a
                                    // first receipt number and a positive total are both given.
                                    if (ReceiptID1 > 0 && ToPay > 0) {

                                        if (ReceiptID1 > 0) {

                                            // Each referenced receipt must exist as exactly one
                                            // row and match the invoice on LocationID (the user's
                                            // location), CustomerID and Currency; the first
                                            // mismatch found throws and stops the update.
                                            resPrevReceipt = db.executeQuery("select * from `receipts` where `ID`='" + ReceiptID1 + "'");

                                            if (resPrevReceipt.getRowCount() != 1) {

                                                throw new Exception(translateLabel(user, "Specified") + " " + translateLabel(user, "Receipt") + ": " + ReceiptID1 + translateLabel(user, " does not exist or maybe it has been deleted"));
                                            } else {
                                                resPrevReceipt.next();
                                                if (resPrevReceipt.getInt("LocationID") != user.getLocationId()) {

                                                    throw new Exception(translateLabel(user, "Specified") + " " + translateLabel(user, "Receipt") + ": " + ReceiptID1 + translateLabel(user, " was not issued in your") + " " + translateLabel(user, user.getOfficeLocationLabel()));
                                                } else if (resPrevReceipt.getInt("CustomerID") != CustomerID) {
                                                    throw new Exception(translateLabel(user, "Specified") + " " + translateLabel(user, "Receipt") + ": " + ReceiptID1 + translateLabel(user, " does not belong to the specifed") + " " + translateLabel(user, user.getCustomerLabel()));

                                                } else if (resPrevReceipt.getInt("Currency") != CurrencyID) {

                                                    throw new Exception(translateLabel(user, "Specified") + " " + translateLabel(user, "Receipt") + ": " + ReceiptID1 + translateLabel(user, " was issued using a different Currency"));
                                                }
                                            }
                                        }
                                        // The second receipt is optional and is checked the same
                                        // way only when its number is positive.
                                        if (ReceiptID2 > 0) {
                                            resPrevReceipt = db.executeQuery("select * from `receipts` where `ID`='" + ReceiptID2 + "'");

                                            if (resPrevReceipt.getRowCount() != 1) {

                                                throw new Exception(translateLabel(user, "Specified") + " " + translateLabel(user, "Receipt") + ": " + ReceiptID2 + translateLabel(user, " does not exist or maybe it has been deleted"));
                                            } else {
                                                resPrevReceipt.next();
                                                if (resPrevReceipt.getInt("LocationID") != user.getLocationId()) {

                                                    throw new Exception(translateLabel(user, "Specified") + " " + translateLabel(user, "Receipt") + ": " + ReceiptID2 + translateLabel(user, " was not issued in your") + " " + translateLabel(user, user.getOfficeLocationLabel()));
                                                } else if (resPrevReceipt.getInt("CustomerID") != CustomerID) {
                                                    throw new Exception(translateLabel(user, "Specified") + " " + translateLabel(user, "Receipt") + ": " + ReceiptID2 + translateLabel(user, " does not belong to the specifed") + " " + translateLabel(user, user.getCustomerLabel()));

                                                } else if (resPrevReceipt.getInt("Currency") != CurrencyID) {

                                                    throw new Exception(translateLabel(user, "Specified") + " " + translateLabel(user, "Receipt") + ": " + ReceiptID2 + translateLabel(user, " was issued using a different Currency"));
                                                }
                                            }
                                        }

                                        // Paid, ReceiptID and ReceiptID2 are written together in
                                        // one statement; ReceiptID2 stays 0 when no second receipt
                                        // was given.
                                        db.executeUpdate(
                                                new StringBuilder()
                                                .append("update `invoice` set `Paid`=").append(ToPay).append("")
                                                .append(" ,`ReceiptID`=").append(ReceiptID1).append("")
                                                .append(" ,`ReceiptID2`=").append(ReceiptID2).append("")
                                                .append("  where  `ID`='").append(ID).append("'")
                                                .toString()
                                        );
                                    }

                                    logSubmission(request, db, user);

                                    // The message lists the second receipt only when it is
                                    // positive, e.g. "Marked Invoice ID:42 as Paid using
                                    // Receipt-Number:7 , 9" with the invoice label "Invoice"; it
                                    // is both logged and shown to the user as a notice.
                                    final String Log = "Marked " + user.getInvoiceLabel() + " ID:" + ID + " as Paid using Receipt-Number:" + ReceiptID1 + ((ReceiptID2 > 0) ? " , " + ReceiptID2 : "");
                                    logActivity(request, user, db, Log);
                                    user.setNotice(Log);
                                } else {
                                    String CustomerTitle = "";
                                    String CustomerName = "";
                                    String CustomerPhoneNumber = "";
                                    String CustomerAddress = "";
                                    String CustomerCompanyName = "";
                                    String CustomerStreet = "";
                                    final int CustomerID = res.getInt("CustomerID");
                                    // The customer's name is built by joining first, middle and
                                    // last name with spaces and trimming the result.
                                    final QueryResult resCustomer = db.executeQuery(" select `Title`,TRIM(concat(`FirstName`,' ',`MiddleName`,' ',`LastName`)) as `CustName`,`Address`,`State_Region`,`Country`,`CompanyName`, `MobileNumber`,`PhoneNumber` from `customers`   where  `ID`='" + CustomerID + "'");
                                    resCustomer.next();
                                    CustomerName = resCustomer.getString("CustName");
                                    CustomerCompanyName = resCustomer.getString("CompanyName");
                                    CustomerStreet = "";
                                    CustomerTitle = asNonNull(resCustomer.getString("Title"));
                                    // The mobile number is preferred and the phone number used
                                    // only when the mobile is a null string.
                                    CustomerPhoneNumber = (isNotNullString(resCustomer.getString("MobileNumber"))) ? resCustomer.getString("MobileNumber") : resCustomer.getString("PhoneNumber");
                                    // The address joins Address, State_Region and Country with
                                    // single spaces.
                                    CustomerAddress = resCustomer.getString("Address") + " " + resCustomer.getString("State_Region") + " " + resCustomer.getString("Country");
                                    resCustomer.close();
                                    // walk-in customers are stored separately in `customers1`
                                    if (equalsIntString(CustomerID, "0")) {
                                        final int CustomerIDA = res.getInt("CustomerIDA");
                                        final QueryResult resCustomerA = db.executeQuery("select * from `customers1`   where  `ID`='" + CustomerIDA + "'");
                                        if (resCustomerA.next()) {
                                            CustomerName = resCustomerA.getString("Name");
                                            CustomerPhoneNumber = resCustomerA.getString("Mobile");
                                            CustomerAddress = resCustomerA.getString("Address");
                                            CustomerCompanyName = null;
                                            CustomerTitle = "";
                                        }
                                        resCustomerA.close();
                                    }
                                    // Every customer text and the notes are escaped before being
                                    // written into the table, while labels, IDs and formatted
                                    // numbers are appended as they are.
                                    appendString(htmlCodeBuff, new StringBuilder().append("<h3 class=\"underline\">").append(user.getInvoiceLabel()).append("  Transaction Details</h3>")
                                            .append("     <table class=\"table table-condensed table-striped\">")
                                            .append("       <tbody>")
                                            .append("<tr><td class=\"bold2\">").append(user.getInvoiceLabel()).append(" ID:</td><td class=\"username bold2\">").append(res.getInt("ID")).append("</td></tr>")
                                            .append("<tr><td>").append(user.getCustomerLabel()).append(" ID:</td><td>").append(res.getInt("CustomerID")).append("</td></tr>")
                                            .append("<tr><td>").append(translateLabel(user, "Phone Number")).append(": </td> <td>").append(escapeHtml(CustomerPhoneNumber)).append("</td></tr>")
                                            .append("<tr><td>").append(user.getContactNameLabel()).append(":</td><td>").append(escapeHtml(CustomerTitle)).append(" ").append(escapeHtml(CustomerName)).append("</td></tr>")
                                            .append("<tr><td>").append(user.getCompanyNameLabel()).append(":</td><td>").append(escapeHtml(CustomerCompanyName)).append("</td></tr>")
                                            .append("<tr><td>").append(translateLabel(user, "Address")).append(": </td><td>").append(escapeHtml(CustomerAddress)).append("</td> </tr>")
                                            .append("     <tr><td>").append(translateLabel(user, "Date/Time")).append(": </td><td>").append(formatDateAmPm(user.timeZoneOffset, res.getString("DateTime"))).append("</td></tr>")
                                            .append("     <tr><td>").append(translateLabel(user, "Date/Time Written")).append(": </td><td>").append(formatDateAmPm(user.timeZoneOffset, res.getString("DateTimeWritten"))).append("</td></tr>")
                                            .append("<tr><td>").append(user.getOfficeLocationLabel()).append(" ID:</td><td>").append(res.getString("LocationID")).append("</td></tr>")
                                            .append("<tr><td class=\"bold2\">").append(translateLabel(user, "Amount")).append(": </td><td class=\"username bold2\">").append(user.getCurrencyEntityById(res.getInt("Currency"))).append(" ").append(formatNumber(res.getDouble("Amount"), 2)).append("</td></tr>")
                                            .append("<tr><td>").append(translateLabel(user, "Written By")).append("(").append(user.getUserLabel()).append(" ID):</td><td>").append(res.getString("UserID")).append(" : ").append(user.getStaffNameByIndex(res.getInt("UserID"))).append("</td></tr>")
                                            .append("<tr><td>").append(translateLabel(user, "Notes/Remarks")).append(": </td><td>").append(escapeHtml(res.getString("Notes"))).append("</td></tr>")
                                            .append("</tbody>")
                                            .append("</table>")
                                            .append("<hr class=\"clear\" width=\"100%\" />")
                                            .append("<form class=\"dataentryform form-horizontal hideonprint\"  method=\"post\"  action=\"Sales_ReceiptMarkInvoiceAsPaid.jsp\" targetcontainer=\"1\" >")
                                            .toString());

                                    // The hidden tokens are written inside the payment form so
                                    // they are posted back with the payinvoice request.
                                    writeHiddenTokens(htmlCodeBuff, scriptname, user);

                                    // The ID is resent as originally typed, not the numeric ID
                                    // from the row, so the second pass repeats the same OF_ID or
                                    // ID lookup.
                                    appendString(htmlCodeBuff, "<input  type=\"hidden\" name=\"payinvoice\" value=\"1\"/>"
                                            + "<input  type=\"hidden\" name=\"ID\" value=\"" + escapeHtml(code) + "\"/>");
                                    writeFormGroupField(htmlCodeBuff, user, translateLabel(user, "Amount to PAY"), "<span class=\"bold2\">" + formatDoubleWithPrefix(res.getDouble("Amount"), user.getCurrencyEntityById(res.getInt("Currency"))) + "</span>");

                                    // The first receipt number and amount are marked required with
                                    // empty defaults; the second pair is optional and defaults to
                                    // "0", matching the ReceiptID2 and Paid2 handling on
                                    // submission.
                                    renderIntegerInput(htmlCodeBuff, user, "ReceiptID1", "", translateLabel(user, "Payment Receipt Number"), true);
                                    writeDatalistFormGroup(htmlCodeBuff, user, "Paid1", "", user.getCurrencyEntityById(res.getInt("Currency")), translateLabel(user, "Amount From Receipt"), true, scriptname, new String[0]);
                                    renderIntegerInput(htmlCodeBuff, user, "ReceiptID2", "0", translateLabel(user, "Second Payment Receipt Number(if applicable)"), false);
                                    writeDatalistFormGroup(htmlCodeBuff, user, "Paid2", "0", user.getCurrencyEntityById(res.getInt("Currency")), translateLabel(user, "Amount From Second Receipt "), false, scriptname, new String[0]);
                                    appendString(htmlCodeBuff, "<p class=\"pull-right\"><input class=\"btn btn-primary\" type=\"submit\" value=\"Mark Paid\"/></p></form>");
                                }
                            }
                        } else {
                            throw new Exception("Transaction Record not found");
                        }
                    }

                } catch (SQLException ex) {
                    // SQL errors are logged with the last query executed and no error text is set
                    // here; all other exceptions, including the validation ones thrown above, put
                    // their message on the user as an error.
                    logSqlError(db.getLastQuery(), ex, user, getServletName());
                } catch (Exception ex) {
                    user.setError(ex.getMessage());
                }
                break;
        }

        // The page title is built from translated words around the invoice label, and rpMode is
        // passed through to the response.
        renderResponse(request, response, db, user, translateLabel(user, "Mark") + " " + user.getInvoiceLabel() + " " + translateLabel(user, "as paid"), htmlCodeBuff, rpMode);

    }

    // escapes request and stored values before they are written into HTML
    private static String escapeHtml(String value) {
        // A null value is returned as null rather than an empty string.
        if (value == null) {
            return null;
        }
        // The ampersand is replaced first so entities produced by later replacements are not
        // escaped twice; for example "<" becomes "&lt;" rather than "&amp;lt;".
        return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("'", "&#39;");
    }

    @Override
    public String getServletInfo() {
        return "Servlet/Page Sales_ReceiptMarkInvoiceAsPaid";
    }
}
