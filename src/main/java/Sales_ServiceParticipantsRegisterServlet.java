/*
 * Lets a user pick which staff members took part in each service line of a sales invoice, and then
 * saves those choices. Every request first loads and checks the invoice named by the ID parameter.
 * When rpMode is not 1 to 5, the servlet either shows a form asking for an invoice ID or builds
 * the participants form, with one row per service item. When rpMode is 4 or 5, it reads the posted
 * per-item staff selections and writes them to serviceparticipants inside one transaction, then
 * flags the invoice with SRPartReg=1. That flag is what later requests use to switch into edit
 * mode and prefill the earlier choices.
 */
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import lombok.SneakyThrows;

/**
 * ServiceParticipants Register
 */
@javax.servlet.annotation.WebServlet(name = "Sales_ServiceParticipantsRegister", urlPatterns = {"/Sales_ServiceParticipantsRegister", "/Sales_ServiceParticipantsRegister.jsp"})
public class Sales_ServiceParticipantsRegisterServlet extends BankedCashServlet {

    @Override
    @SneakyThrows
    public void processRequest(HttpServletRequest request, HttpServletResponse response, MySqlDatabase db, UserContext session) {
        this.renderPage(request, response, session, db);
        // The access check for module "87" runs before any invoice data is read or written.
        this.hasModuleAccess(request, session, db, "87", true);
        final String sessionId = this.getSessionId(request);

        final StringBuilder responseText = new StringBuilder();

        // Selects the branch of the switch below: 1 to 3 do nothing, 4 and 5 save, and any other
        // value (including a missing one) renders a form.
        final int paramRpMode = this.getIntParam(request, "rpMode");

        //---------------------------------------------------------------2. Validation
        int edit = 0;
        // A value of zero or below means no invoice was chosen. Validation is then skipped, and
        // the default branch shows the ID entry form.
        final int editId = this.getIntParam(request, "ID");
        QueryResult originalInvoice = null;

        if (editId > 0) {
            QueryResult er = null;
            Map fieldW = new HashMap();
            fieldW.put("ID", editId + "");
            // Amount is the invoice total plus VAT, converted by ToGCRate. For example, Total 100,
            // Vat 15 and rate 2 give 230. The shared invoice-list select is built with the
            // session's InvoiceRevertionLimit and is filtered to this ID only.
            er = db.query("select ((`Total`+`Vat`)*`ToGCRate`) as `Amount` , " + SqlQueries.buildInvoiceListSelect(session.getSettingTextOrZero("InvoiceRevertionLimit"), false, false, fieldW));
            if (db.rowCount(er) <= 0) {
                // These validation failures happen outside the try blocks below, so they leave
                // processRequest instead of being turned into session errors.
                this.throwException("Transaction Record not found or no longer reverseable");
            }
            er.next();
            // The row stays positioned on its first record and is read again later, both for
            // customer details and for the rendered summary.
            originalInvoice = er;
            // An invoice from a different location is refused, even when its ID exists.
            if (er.getInt("LocationID") != session.getLocationId()) {
                throw new Exception("The specified " + session.getInvoiceLabel() + " transaction:" + editId + " did not occur in your " + session.getOfficeLocationLabel() + " ");
            }
            // An invoice that already has registered participants can only be reopened by users
            // with access ID 150. Everyone else gets an exception here.
            if (er.getInt("SRPartReg") == 1) {
                if (session.hasAccessId(150)) {
                    edit = 1;
                } else {
                    throw new Exception("You dont have the privilege to edit " + session.getInvoiceLabel() + " so Particpants records for the specified " + session.getInvoiceLabel() + " with ID:" + editId + " cannot be edited");
                }
            }
            if (edit != 0) {
                // The Editable column is checked only in edit mode. A first-time registration goes
                // ahead whatever its value.
                if (er.getInt("Editable") == 0) {
                    throw new Exception("Particpants records for the specified " + session.getInvoiceLabel() + " with ID:" + editId + " Can no longer be edited");
                }
            }
        }

        //--------------------------------------------------------------------3. Execution
        switch (paramRpMode) {
            // Modes 1 to 3 fall through to a bare break, so they only reach the final
            // renderResponse call with an empty body.
            case 1:
            case 2:
            case 3:
                break;
            default: {
                try {

                    if (editId > 0) {
                        String clientName = "";
                        String clientPhone = "";
                        String clientAddr = "";

                        // Customer details come from the customers table first. The customers1
                        // lookup below overrides them when the invoice has no regular customer.
                        final int customerId = originalInvoice.getInt("CustomerID");

                        QueryResult er1 = null;
                        er1 = db.query(" select `Title`,TRIM(concat(`FirstName`,' ',`MiddleName`,' ',`LastName`)) as `CustName`,`Address`,`State_Region`,`Country`,`CompanyName`, `MobileNumber`,`PhoneNumber` from `customers`  " +
                                " where  `ID`='" + customerId + "'");
                        er1.next();
                        clientName = er1.getString("CustName");
                        String custComp = er1.getString("CompanyName");
                        String clientTitle = asNonNull(er1.getString("Title"));
                        // A mobile number is preferred. The landline is used only when
                        // isNotNullString rejects the mobile value.
                        if (isNotNullString(er1.getString("MobileNumber"))) {
                            clientPhone = er1.getString("MobileNumber");
                        } else {
                            clientPhone = er1.getString("PhoneNumber");
                        }
                        clientAddr = er1.getString("Address") + " " + er1.getString("State_Region") + " " + er1.getString("Country");
                        er1.close();
                        // When the customer ID matches "0", the contact is taken from customers1
                        // through CustomerIDA. If that row exists, the company is cleared and the
                        // title is blanked, because that table is read only for Name, Mobile and
                        // Address.
                        if (equalsIntString(customerId, "0")) {
                            final int opcId = originalInvoice.getInt("CustomerIDA");
                            er1 = db.query("select * from `customers1`  " +
                                    " where  `ID`='" + opcId + "'");
                            if (er1.next()) {
                                clientName = er1.getString("Name");
                                clientPhone = er1.getString("Mobile");

                                clientAddr = er1.getString("Address");
                                custComp = null;
                                clientTitle = "";
                            }
                            er1.close();
                        }

                        // Renders the invoice summary, then opens the participants form. The form
                        // posts back to this servlet and carries an rpMode attribute of 5, which
                        // matches the save branch.
                        appendString(responseText, "<div id=\"" + sessionId + "responsetarget\" class=\"responsetarget\" > </div> \n"
                                + "<h3 class=\"underline\">" + session.getInvoiceLabel() + "  Transaction Details</h3>"
                                + "     <table class=\"table table-condensed table-striped\">" + "       <tbody>" + "<tr><td>" + session.getCustomerLabel() + " ID:</td><td>" + originalInvoice.getInt("CustomerID") + "</td></tr>" + "<tr><td>" + translateLabel(session, "Phone Number") + ": </td> <td>" + toHtmlText(clientPhone) + "</td></tr>" + "<tr><td>" + session.getContactNameLabel() + ":</td><td>" + toHtmlText(clientTitle) + " " + toHtmlText(clientName) + "</td></tr>" + "<tr><td>" + session.getCompanyNameLabel() + ":</td><td>" + toHtmlText(custComp) + "</td></tr>" + "<tr><td>" + translateLabel(session, "Address") + ": </td><td>" + toHtmlText(clientAddr) + "</td> </tr>" + "<tr><td>" + session.getInvoiceLabel() + " ID:</td><td>" + originalInvoice.getInt("ID") + "</td></tr>" + "     <tr><td>" + translateLabel(session, "Date/Time") + ": </td><td>" + formatDateAmPm(session.timeZoneOffset, originalInvoice.getString("DateTime")) + "</td></tr>" + "<tr><td>" + translateLabel(session, "Amount") + ": </td><td>" + session.getCurrencyHtmlEntity() + " " + formatNumber(originalInvoice.getDouble("Amount"), 2) + "</td></tr>" + "<tr><td>" + translateLabel(session, "Notes/Remarks") + ": </td><td>" + toHtmlText(originalInvoice.getString("Notes")) + "</td></tr>" + "</tbody>" + "</table>" + "<h3 class=\"underline\">" + session.getServiceLabel() + "(s) Rendered</h3>"
                                + "<form  method=\"post\"  action=\"Sales_ServiceParticipantsRegister.jsp\" rpMode=\"" + "5" + "\" target=\"#" + sessionId + "responsetarget\">");

                        // Hidden tokens are written into the form so that the save branch's
                        // checkResubmission and logSubmission can pair up with this render.
                        writeHiddenTokens(responseText, sessionId, session);

                        appendString(responseText, "<table id=\"" + sessionId + "entrytable\" class=\"table table-condensed table-striped\">"
                                + "<thead>"
                                + "<tr>"
                                + "<th>S/N</th>"
                                + "<th>" + session.getServiceLabel() + " Descripton</th>"
                                + "<th>" + translateLabel(session, "Participants") + "</th>"
                                + "<th></th>"
                                + "</tr>"
                                + "</thead>"
                                + "<tbody>");

                        // Lists each service item of the invoice with its service name. The inner
                        // join drops any item whose ServiceID has no matching service row.
                        String sqlItems = "select `servicesitems`.*,`services`.`Name` from `servicesitems`,`services` where `servicesitems`.`ServiceID`=`services`.`ID` and `servicesitems`.`InvoiceID`=" + editId;
                        QueryResult er2 = db.query(sqlItems);
                        int serialNum = 0;
                        while (er2.next()) {
                            serialNum++;
                            appendString(responseText, "<tr>"
                                    + "<td>" + serialNum + "</td>"
                                    + "<td>" + toHtmlText(er2.getString("Name")) + " " + toHtmlText(er2.getString("Note")) + "</td>"
                                    + "<td class='SID_ SID_" + er2.getString("ID") + "'></td>"
                                    + "<td>"
                                    + "<a " +
                                    " onclick='" + sessionId + "addParticipant($(this).parent().prev()," + er2.getString("ID") + ",\"\"); return false;'>" + translateLabel(session, "Add") + "</a>"
                                    + "</td>"
                                    + "</tr>");
                        }
                        er2.close();
                        appendString(responseText, "</tbody></table>");
                        // The save button and the script are only emitted when at least one
                        // service item was listed. Otherwise the user sees a short message
                        // instead.
                        if (serialNum > 0) {
                            appendString(responseText, "<input  type=\"hidden\" name=\"registerparticipants\" value=\"1\"/>"
                                    + "<input  type=\"hidden\" name=\"ID\" value=\"" + editId + "\"/>"
                                    + ((edit != 0) ? "<input  type=\"hidden\" name=\"edit\" value=\"1\"/>" : "")
                                    + "<input class=\"btn btn-primary pull-right\" type=\"submit\" value=\"Save Participants\"/>"
                                    + "<script> "
                                    + "var " + sessionId + "staffdropdown=\"<option value=''></option>");

                            QueryResult staffLister = db.query("select `ID`,`FirstName`,`LastName` from `staff`  order by `FirstName` asc");
                            while (staffLister.next()) {
                                // Option labels read "First Last - ID". Escaping quotes and
                                // backslashes keeps each value from ending the surrounding
                                // JavaScript string early.
                                appendString(responseText, "<option value='" + toHtmlText(staffLister.getString("ID")) + "'>" + toHtmlText(staffLister.getString("FirstName"))
                                        + " " + toHtmlText(staffLister.getString("LastName")) + " - " + toHtmlText(staffLister.getString("ID")) + "</option>");
                            }
                            staffLister.close();
                            // addParticipant appends a removable dropdown whose name is SID_
                            // followed by the item ID and []. This is the exact parameter name the
                            // save branch reads for that item. A non-empty val preselects that
                            // staff member.
                            appendString(responseText, "\";"
                                    + "function " + sessionId + "addParticipant(ele,sid,val)"
                                    + "{"
                                    + " var txt2=$(\"<div class='closeableele'>"
                                    + "<select "
                                    + " name='SID_\"+sid+\"[]'>\"+" + sessionId + "staffdropdown+\"</select> "
                                    + "<span title='Remove' onclick='$(this).parent().remove()'>X</span>"
                                    + "</div>\");"
                                    + "if(val!=''){txt2.children('select').eq(0).val(val);}"
                                    + "ele.append(txt2);"
                                    + "}\n");
                            // In edit mode, each saved participant row is replayed as a call to
                            // addParticipant. Each call targets the first cell for its item and
                            // preselects the stored StaffID.
                            if (edit != 0) {
                                QueryResult er3 = db.query("select * from `serviceparticipants` where `InvoiceID`=" + editId);
                                while (er3.next()) {
                                    appendString(responseText, sessionId + "addParticipant($('#" + sessionId + "entrytable td.SID_" + er3.getString("SID") + "').eq(0)," + er3.getString("SID") + ",'" + er3.getString("StaffID") + "');\n");
                                }
                                er3.close();
                            }
                            appendString(responseText, "</script><style>"
                                    + " div.closeableele { border:1px dotted; margin:5px;padding:5px; display:inline;}"
                                    + " div.closeableele select { width:100px; margin:0;padding:0;border:0;}"
                                    + " div.closeableele span{  cursor:pointer; }"
                                    + " td.SID_{padding:10px;}"
                                    + "</style>");

                        } else {
                            appendString(responseText, "The " + session.getInvoiceLabel() + " has no rendered " + session.getServiceLabel() + " in it");
                        }
                        appendString(responseText, "</form>");
                    } else {
                        // Without an invoice ID, only this small form is shown. Submitting it
                        // reloads the page with the entered ID.
                        appendString(responseText, "<hr class=\"clear mtb10\"/><form  method=\"post\"  action=\"Sales_ServiceParticipantsRegister.jsp\" targetcontainer=\"1\" >"
                                + "<p> " + session.getInvoiceLabel() + "-ID:<input  type=\"text\" class=\"numeric\" name=\"ID\" value=\"\"/>"
                                + "<input class=\"btn btn-primary\" type=\"submit\" value=\"Open Form\"/>"
                                + "</p>"
                                + "</form>");
                    }
                } catch (Exception ex) {
                    // Errors while building the form are stored on the session rather than thrown,
                    // and the page still renders with whatever HTML was appended so far.
                    session.setError(ex.getMessage());
                }
                break;
            }
            case 4:
            case 5: {
                try {
                    if (editId > 0) {
                        String regparticipants = getParamString(request, "registerparticipants");
                        // Nothing is saved unless the registerparticipants hidden field was
                        // posted. That field is only emitted when the form had service items.
                        if (isNotBlank(regparticipants)) {
                            // The resubmission check runs before the transaction starts, so a
                            // repeated post is stopped before any delete or insert.
                            checkResubmission(request, db, session);
                            db.begin();

                            if (edit != 0) {
                                // In edit mode, every existing participant row for the invoice is
                                // removed first, so the inserts below replace the old set
                                // entirely.
                                db.executeUpdate("delete from `serviceparticipants` where `InvoiceID`=" + editId);
                            }
                            QueryResult itemsList = db.query("select * from `servicesitems` where `InvoiceID`=" + editId);
                            while (itemsList.next()) {
                                // Reads all dropdown values posted for this service item. It is
                                // null or empty when no Add link was used for it, and then the
                                // item gets no rows.
                                String[] toAddFromThisServiceItem = getParamValues(request, "SID_" + itemsList.getString("ID") + "[]");
                                if (toAddFromThisServiceItem != null && toAddFromThisServiceItem.length > 0) {
                                    final String theSiId = itemsList.getString("ID");
                                    // de-duplicate the selected staff IDs
                                    Map tmpParticipantsMap = new HashMap();
                                    for (int jt = 0; jt < toAddFromThisServiceItem.length; jt++) {
                                        // Only all-digit staff IDs are kept. The blank first
                                        // option and any non-numeric value are dropped. Duplicates
                                        // collapse because the ID is the map key.
                                        if (!toAddFromThisServiceItem[jt].isEmpty() && toAddFromThisServiceItem[jt].matches("\\d+")) {
                                            tmpParticipantsMap.put(toAddFromThisServiceItem[jt], toAddFromThisServiceItem[jt]);
                                        }
                                    }
                                    // Each inserted row records the number of distinct staff on
                                    // its item. For example, posted values 7, 7, "" and 12 give
                                    // two rows, each with Participants=2.
                                    final int sizeOfParticipants = tmpParticipantsMap.size();
                                    tmpParticipantsMap.forEach((staffId, supperfluous) -> {
                                        try {
                                            db.executeUpdate("insert into `serviceparticipants` set `ID`=null,`InvoiceID`=" + editId + ",`SID`=" + itemsList.getString("ID") + ",`StaffID`=" + staffId.toString() + ",`Participants`=" + sizeOfParticipants);
                                        } catch (SQLException ex) {
                                        }
                                    });

                                }
                            }
                            itemsList.close();

                            // Marks the invoice as registered. Later loads of this invoice
                            // therefore require access ID 150 and go through the edit path.
                            db.executeUpdate("update `invoice` set `SRPartReg`=1 where `ID`=" + editId);
                            logSubmission(request, db, session);

                            // The activity log and notice are written only after a successful
                            // commit. A failed commit raises the database's last error instead.
                            if (!db.commit()) {
                                throwError(db.getLastError());
                            }

                            //Activity log
                            logActivity(request, session, db, translate2(session, "Registered") + " " + translate2(session, "rendered") + " " + translate2(session, session.getServiceLabel()) + " " + translate2(session, "participants") + " " + translate2(session, "for") + " " + translate2(session, session.getInvoiceLabel()) + ":" + editId);

                            session.setNotice("Rendered " + session.getServiceLabel() + " participants for " + session.getInvoiceLabel() + ":" + editId + " saved");
                        }
                    }
                } catch (SQLException ex) {
                    // SQL failures are logged together with the last query run. Other failures,
                    // including those from throwError and checkResubmission, become a session
                    // error message.
                    logSqlError(db.getLastQuery(), ex, session, getServletName());
                } catch (Exception ex) {
                    session.setError(ex.getMessage());
                }
                // The reply is appended whether saving succeeded, failed, or was skipped, so the
                // session notice or error reaches the response.
                this.appendReply(responseText, session, null);
                break;
            }
        }

        //Page rendering
        this.renderResponse(request, response, db, session, translateLabel(session, "Register  Rendered") + " " + translateLabel(session, session.getServiceLabel()) + " " + translateLabel(session, "Participants"), responseText, paramRpMode);
    }

    // <editor-fold defaultstate="collapsed" desc="HttpServlet methods. Click on the + sign on the left to edit the code.">
    /**
     * Returns a short description of the servlet.
     *
     * @return a String containing servlet description
     */
    @Override
    public String getServletInfo() {
        return "Servlet/Page Sales_ServiceParticipantsRegister";
    }// </editor-fold>

    // This escapes the five HTML-special characters and the backslash, so values sit safely in
    // text, attributes and quoted script strings. For example, a<b becomes a&lt;b.
    private static String toHtmlText(String value) {
        // String.valueOf turns a null value into the text "null", so missing database values show
        // up as that word rather than as blanks.
        final String text = String.valueOf(value);
        final StringBuilder out = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            final char c = text.charAt(i);
            switch (c) {
                case '&': out.append("&amp;"); break;
                case '<': out.append("&lt;"); break;
                case '>': out.append("&gt;"); break;
                case '"': out.append("&quot;"); break;
                case '\'': out.append("&#39;"); break;
                // The backslash is escaped as well, because several values are placed inside
                // JavaScript string literals as well as HTML.
                case '\\': out.append("&#92;"); break;
                default: out.append(c);
            }
        }
        return out.toString();
    }

}
