/*
 * Renders one payment voucher record as printable HTML, or collects the same data in an XML
 * document when the XML layout is chosen. processRequest resolves the voucher ID and loads the
 * voucher row, limited by the caller's location filter. It then loads the issuing staff member,
 * the office location and the counterparty, which is a supplier when SupplierID is positive and a
 * customer otherwise. The inherited writeDocument, writeNothing and writeFooter surround the
 * voucher body, and all of it is appended to one StringBuilder. Failures are recorded on the user
 * context, and a response is still written.
 */
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet(name = "PVoucher_Printer", urlPatterns = {"/PVoucher_Printer", "/PVoucher_Printer.jsp"})
public class PaymentVoucherPrinter extends InvoicePrinter {

    @Override
    public void processRequest(HttpServletRequest request, HttpServletResponse response, MySqlDatabase db, UserContext user) {
        renderPage(request, response, user, db);
        hasModuleAccess(request, user, db, "158", true);  // validate user access
        getScriptName(request);
        StringBuilder sb = new StringBuilder();

        // Declared before the try block because the code after the catch reads printLayout, xmlDoc
        // and id to choose the XML or HTML response, even when loading failed part way.
        XmlDocument xmlDoc = null;
        int printLayout = 0;
        String customertitle = "", customername = "", customerdesc = "", customeraddress = "", customermobile = "",
                companyname = "";
        double customerbalance = 0;
        String QRBarcodeCode = "";
        long QRDatereceipt = 0;
        String CountryCode = "";
        List<ColumnDef> customDetails = null;
        int showsignature = 0;
        String signature = null, companylogo = "";
        String id = "";
        try {
            id = getSanitizedParam(request, "ID");
            // Without an ID, and only when getxmldata is 1, the ID is taken from the row named
            // 'pvoucher' in sequences_id. If that row is missing, id stays blank and the next
            // check throws.
            if (isBlank(id) && getIntParam(request, "getxmldata") == 1) {
                QueryResult seq_id = db.query(" select `ID` from `sequences_id` where `Name`=\'pvoucher\'");
                if (seq_id.next()) {
                    id = seq_id.getString("ID");
                }
                seq_id.close();
            }
            if (isBlank(id)) {
                throw new Exception("Record  reference not provided");
            }
            // A non-blank location filter is appended as an unquoted value. A blank filter leaves
            // the voucher unrestricted by location.
            String log = buildLocationFilter(request, user, db);
            String q = " select * from `pvoucher`  where  `ID`=\'" + id + "\'";
            if (isNotBlank(log)) {
                q += " and `LocationID`=" + log;
            }
            QueryResult qr = db.query(q);
            // The thrown message is caught below, stored through user.setError, and the page is
            // still written with whatever sb holds.
            if (!qr.next()) {
                throw new Exception("Record  not found ");
            }
            String date = qr.getString("Date");
            // datereg_time and timereg hold the same date-plus-time text. QRDatereceipt converts
            // that text to epoch milliseconds in the user's time zone offset, for the QR key built
            // near the end.
            String datereg_time = qr.getString("DateRegistered") + " " + qr.getString("DateRegistered_");
            QRDatereceipt = toEpochMillis(user.timeZoneOffset, qr.getString("DateRegistered") + " " + qr.getString("DateRegistered_"));
            String timereg = qr.getString("DateRegistered") + " " + qr.getString("DateRegistered_");
            String UID = qr.getString("UserID");
            String locationid = qr.getString("LocationID");
            int supplierid = qr.getInt("SupplierID");
            String customerid = qr.getString("CustomerID");
            // For a supplier voucher, customerid is replaced by the supplier ID. For example,
            // SupplierID 42 gives "42", so the balance check and the QR key carry the supplier ID.
            if (supplierid > 0) {
                customerid = supplierid + "";
            }
            int currency = qr.getInt("Currency");
            String currency_text = user.getCurrencyWordById(currency);
            String amountinwords = decimalToWords(qr.getString("Amount")) + " " + currency_text;
            String purpose = qr.getString("Purpose");
            int paymentmode = qr.getInt("Mode");
            String bankinfo = qr.getString("BankInfo");
            double amount = qr.getDouble("Amount");
            // ToGCRate scales the voucher amount when the brought-forward balance is derived
            // below.
            double scurrentbal_fxrate = qr.getDouble("ToGCRate");
            double scurrentbal = qr.getDouble("CurrentBal");
            // Supplier vouchers take their running balance from SCurrentBal instead of CurrentBal.
            if (supplierid > 0) {
                scurrentbal = qr.getDouble("SCurrentBal");
            }

            String receiver = qr.getString("Receiver");
            String approvedby = "";

            // An ApprovedBy value of 0 or less leaves the approver name empty.
            if (qr.getInt("ApprovedBy") > 0) {
                approvedby = user.getStaffNameByIndex(qr.getInt("ApprovedBy"));
            }
            String paymentmadeby = qr.getString("PaymentMadeBy");
            String empname = "";
            // Any failure in these three lookups, including an SQLException or a missing row, is
            // swallowed so the voucher still prints. Whatever was assigned before the failure
            // stays, and the rest keep their defaults: empty empname, showsignature 0, null
            // signature.
            try {
                QueryResult qrstaff = db.query(" select `StaffID` from `users`  where  `UID`=\'" + UID + "\'");
                qrstaff.next();
                // Staff details are reached in two steps: the StaffID comes from the users row of
                // the voucher's UserID, and is then looked up in staff.
                qrstaff = db.query(" select `Title`,`LastName`,`FirstName`,`LocationID` from `staff`  where  `ID`=\'" + qrstaff.getString("StaffID") + "\'");
                qrstaff.next();
                empname = trimString(qrstaff.getString("Title") + " " + qrstaff.getString("FirstName"));
                //get signatures
                qrstaff = db.query(" select `ShowSignature`,`Signature` from `users_cust`  where  `ID`=\'" + UID + "\'");
                qrstaff.next();
                showsignature = qrstaff.getInt("ShowSignature");
                signature = qrstaff.getString("Signature");
            } catch (Exception er) {
                
            }
            
            QueryResult loc = db.query(" select `Name`,`Address`,`PhoneNumber`,`OfficeEmail`,`OfficeWebsite` from `off_locations`  where  `ID`=\'" + locationid + "\'");
            loc.next();

            String contactlabel = "";
            QueryResult cust;
            // Supplier branch: suppliers is joined to suppliers_cust on __ID, so that
            // suppliers_cust columns can be read later by their configured field names.
            if (supplierid > 0) {

                cust = db.query(" select `ContactName`,`Address`,`State_Region`,`Country`,`CompanyName`, `MobileNumber`,`PhoneNumber`,`Email`, `suppliers_cust`.*  from `suppliers`,`suppliers_cust`   where  `ID`=\'" + supplierid + "\' and `suppliers`.`ID` = `suppliers_cust`.`__ID`");
                cust.next();
                customername = cust.getString("ContactName");
                companyname = cust.getString("CompanyName");
                customertitle = "";
                contactlabel = user.getSupplierLabel();
                customerdesc = "Contact Name";
                // Here customerdesc and companylogo get fixed label text, while the customer
                // branch takes them from the user's configured labels.
                companylogo = "Company Name";

                // The mobile number is preferred, and the phone number is used when the mobile is
                // a null string.
                if (isNotNullString(cust.getString("MobileNumber"))) {
                    customermobile = cust.getString("MobileNumber");
                } else {
                    customermobile = cust.getString("PhoneNumber");
                }
                customeraddress = cust.getString("Address") + " " + cust.getString("State_Region") + " " + cust.getString("Country");
                // These request attributes are set for every supplier. The customer branch sets
                // them only when CanReceiveEmail is 1.
                request.setAttribute("__email", cust.getString("Email"));
                request.setAttribute("__trdesc", "Payment Voucher");
                request.setAttribute("__cname", customertitle + " " + customername + (isNotBlank(companyname) ? " (" + companyname + ")" : ""));

                //get customizable fields
                String queryDetails = "SELECT * FROM `suppliers_cust_fields` where `ShowOnPrintOut`=1 order by `DisplayOrder` asc";
                QueryResult lquery = db.query(queryDetails);

                // customDetails stays null when no fields are marked ShowOnPrintOut. Otherwise it
                // becomes a list, which may stay empty if every value is blank.
                if (lquery.getRowCount() > 0) {
                    customDetails = new ArrayList<>();
                    while (lquery.next()) {
                        String fieldLabel = lquery.getString("FieldLabel");
                        // FieldName names a column of the joined supplier row, so each configured
                        // field reads its own value from cust.
                        String fieldValue = cust.getString(lquery.getString("FieldName")) + "";
                        fieldValue = fieldValue.trim();
                        if (!fieldValue.isEmpty()) {
                            // Converts values by type. DATETIME is formatted in the user's time
                            // zone. BOOL maps "0" to No and anything else to Yes. THREESTATES maps
                            // "1" to Completed, "-1" to Not Yet and any other value, such as "2",
                            // to In Progress. Other types print as stored.
                            switch (lquery.getString("DataType")) {
                                case "DATETIME":
                                    fieldValue = formatDateAmPm(user.timeZoneOffset, fieldValue);
                                    break;
                                case "BOOL":
                                    fieldValue = fieldValue.equals("0") ? "No" : "Yes";
                                    break;
                                case "THREESTATES":
                                    switch (fieldValue) {
                                        case "1":
                                            fieldValue = "Completed";
                                            break;
                                        case "-1":
                                            fieldValue = "Not Yet";
                                            break;
                                        default:
                                            fieldValue = "In Progress";
                                            break;
                                    }
                                    break;
                                default:
                                    break;
                            }
                            customDetails.add(new ColumnDef(fieldLabel, fieldValue));
                        }
                    }
                }
                lquery.close();
            } else {
                // Customer branch: the name is first, middle and last name joined and trimmed.
                // CurrentBal is read into customerbalance only here; suppliers leave it at 0.
                cust = db.query(" select `Title`,TRIM(concat(`FirstName`,\' \',`MiddleName`,\' \',`LastName`)) as `CustName`,`Address`,`State_Region`,`Country`,`CompanyName`, `MobileNumber`,`PhoneNumber`,`Email`,`CanReceiveEmail`,`CurrentBal` , `customers_cust`.* from `customers`,`customers_cust`   where  `ID`=\'" + customerid + "\' and `customers`.`ID` = `customers_cust`.`__ID`");
                cust.next();
                customerbalance = cust.getDouble("CurrentBal");

                customername = cust.getString("CustName");
                companyname = cust.getString("CompanyName");
                customertitle = nullToEmpty(cust.getString("Title"));
                customerdesc = user.getContactNameLabel();
                companylogo = user.getCompanyNameLabel();

                contactlabel = user.getCustomerLabel();
                if (isNotNullString(cust.getString("MobileNumber"))) {
                    customermobile = cust.getString("MobileNumber");
                } else {
                    customermobile = cust.getString("PhoneNumber");
                }
                customeraddress = cust.getString("Address") + " " + cust.getString("State_Region") + " " + cust.getString("Country");
                // Email attributes are set only for customers who can receive email.
                if (cust.getInt("CanReceiveEmail") == 1) {
                    request.setAttribute("__email", cust.getString("Email"));
                    request.setAttribute("__trdesc", "Payment Voucher");
                    request.setAttribute("__cname", customertitle + " " + customername + (isNotBlank(companyname) ? " (" + companyname + ")" : ""));
                }

                //get customizable fields
                String _query = "SELECT * FROM `customers_cust_fields` where `ShowOnPrintOut`=1 order by `DisplayOrder` asc";
                QueryResult lquery = db.query(_query);

                if (lquery.getRowCount() > 0) {
                    customDetails = new ArrayList<>();

                    while (lquery.next()) {
                        String fieldLabel = lquery.getString("FieldLabel");
                        String fieldValue = cust.getString(lquery.getString("FieldName")) + "";
                        fieldValue = fieldValue.trim();
                        if (!fieldValue.isEmpty()) {
                            switch (lquery.getString("DataType")) {
                                case "DATETIME":
                                    fieldValue = formatDateAmPm(user.timeZoneOffset, fieldValue);
                                    break;
                                case "BOOL":
                                    fieldValue = fieldValue.equals("0") ? "No" : "Yes";
                                    break;
                                case "THREESTATES":
                                    switch (fieldValue) {
                                        case "1":
                                            fieldValue = "Completed";
                                            break;
                                        case "-1":
                                            fieldValue = "Not Yet";
                                            break;
                                        default:
                                            fieldValue = "In Progress";
                                            break;
                                    }
                                    break;
                                default:
                                    break;
                            }
                            customDetails.add(new ColumnDef(fieldLabel, fieldValue));
                        }
                    }
                }
                lquery.close();
            }
            String reportheader = "PAYMENT VOUCHER";
            //check header settings
            printLayout = user.getPrintLayout5();
            if (getIntParam(request, "getxmldata") == 1) {
                printLayout = 2;//generate xml data stream
            }
            if (printLayout == 2) {
                xmlDoc = new XmlDocument();
            }
            if (isNotBlank(getParam(request, "PL"))) {
                printLayout = getIntParam(request, "PL");
            }

            // rendering for HTML e-mail
            boolean xhtml4mail = getParam(request, "html4mail") != null;
            writeDocument(sb, user, request, db, reportheader, loc.getString("Name"),
                    loc.getString("PhoneNumber"), loc.getString("Address"), loc.getString("OfficeEmail"),
                    loc.getString("OfficeWebsite"), empname, customername, customertitle, companyname, customermobile,
                    customeraddress, datereg_time, customerid, contactlabel, customerdesc, companylogo, customerbalance,
                    UID, currency_text, id, "", "Payment Voucher", printLayout, currency, timereg, customDetails, null,
                    null, xmlDoc);
            writeNothing(sb, datereg_time, UID);
            appendString(sb, "<div class=\"clear\">    <hr class=\"clear\" width=\"100%\" /></div>"
                    + "    <div  class=\"clear thankyou_totals_receipt \" style=\"" + ((xhtml4mail) ? "width:100%; margin-top:10px; float:left;" : "") + "\">"
                    + "<div  class=\"receipt_remarks\" style=\"" + ((xhtml4mail) ? "width:51%; float:left;" : "") + "\">"
                    + "    \t\n"
                    + "\t <h3 class=\"Remarks\">" + translateLabel(user, "Purpose") + ": </h3>"
                    + "    \t\t<p>  " + purpose + "</p>"
                    + "</div>"
                    + "<div  class=\"receipt_paydetails\" style=\"" + ((xhtml4mail) ? "width:48%;float:left;    text-align: right;" : "") + "\" >"
            );
            appendString(sb, "<label class=\"row\">" + translateLabel(user, "Date") + ":<span  class=\"bold\" >  " + date + "</span></label><br/>"
                    + "<label class=\"row\">" + translateLabel(user, "Payment Made By") + ":<span  class=\"bold\" >  " + paymentmadeby + "</span></label><br/>"
                    + "<label class=\"row\">" + translateLabel(user, "Payment Approved By") + ":<span  class=\"bold\" >  " + approvedby + "</span></label><br/>"
                    + "<label class=\"row\">" + translateLabel(user, "Payment Received By") + ":<span  class=\"bold\" >  " + receiver + "</span></label><br/>"
                    + "<label class=\"row\">" + translateLabel(user, "Payment Mode:  ")
                    + "<span  class=\"bold\" >  " + (paymentmode == 0 ? "CASH" : paymentmode == 1 ? "BANK TRANSFER" : "CHEQUE") + "</span></label><br/>"
            );
            // Bank details appear only for modes above 0, so a negative mode prints CHEQUE with no
            // bank line.
            if (paymentmode > 0) {//not cash
                appendString(sb, "<br/><label class=\"row\"><span  class=\"bold\" >  " + bankinfo + "</span> </label>");
            }

            // Converts the parsed double's string form, so a stored amount of 1500.50 reaches
            // decimalToWords as "1500.5".
            String amountinwords2 = decimalToWords(amount + "") + " " + currency_text;
            appendString(sb, "<br/><label class=\"row\">" + translateLabel(user, "Amount") + ": <strong>  " + user.getCurrencyEntityById(currency) + "</strong>     <span  class=\"bold bold2\" id=\"Total\">  " + formatNumber(amount, 2) + "</span>                   </label>");

            //only show balances if customer registered
            double bf = 0, cd = 0;
            // Balances are computed unless the counterparty ID is "0". For example, CurrentBal
            // 500, amount 200 and rate 1.5 give B/F 500 - 300 = 200 and C/D 500. The lines print
            // only when the setting is 1 and the voucher is not for a supplier, and each line is
            // hidden when its value is zero.
            if (!customerid.equalsIgnoreCase("0")) {
                bf = scurrentbal - (amount * scurrentbal_fxrate);
                cd = scurrentbal;
                if (user.getSettingInt("ShowCustomerBalanceBFCDOnPrintout") == 1
                        && supplierid == 0
                        ) {
                    if (bf != 0 && bf != -0) {

                        appendString(sb, "<label class=\"printpaid2 row\" style=\"border-top:#000 1px dotted;\"> <br/> <br/>" + translateLabel(user, "Balance B/F") + ": <strong>  " + user.getCurrencyHtmlEntity() + "</strong> <span  class=\"bold  \">  " + formatNumber(bf, 2) + "</span></label>");
                    }

                    if (cd != 0 && cd != -0) {
                        appendString(sb, "<label class=\"printpaid2 row\" id=\"printpaid2\"> <br/> Balance C/D: <strong>  " + user.getCurrencyHtmlEntity() + "</strong> <span  class=\"bold  \">  " + formatNumber(cd, 2) + "</span>            </label>");
                    }
                }
            }
            appendString(sb, "</div>"
                    + "    </div>"
                    + "    <div class=\"clear right amountinwords_receipt\" style=\"" + ((xhtml4mail) ? "text-align: right;width: 100%;float: left;" : "") + "\">  \n"
                    + "    \tAmount In Words:<span id=\"toword\"  class=\"bold\" style=\"" + ((xhtml4mail) ? "text-transform:lowercase; font-style:italic" : "") + "\">  " + amountinwords2 + "</span>"
                    + "<hr class=\"clear\" width=\"100%\" />"
                    + "     </div>");

            // Voucher fields are added under a single transaction element. BalanceBF and BalanceCD
            // are 0 when the ID was "0", and PaymentMode holds the raw number, not its label.
            if (xmlDoc != null) {
                xmlDoc.appendNode(xmlDoc.getOrCreateElement("transaction"), xmlDoc.createElementWithText("Date", date + ""));
                xmlDoc.appendNode(xmlDoc.getOrCreateElement("transaction"), xmlDoc.createElementWithText("PaymentMadeBy", paymentmadeby + ""));
                xmlDoc.appendNode(xmlDoc.getOrCreateElement("transaction"), xmlDoc.createElementWithText("PaymentApprovedBy", approvedby + ""));
                xmlDoc.appendNode(xmlDoc.getOrCreateElement("transaction"), xmlDoc.createElementWithText("Receiver", receiver + ""));
                xmlDoc.appendNode(xmlDoc.getOrCreateElement("transaction"), xmlDoc.createElementWithText("PaymentMode", paymentmode + ""));
                xmlDoc.appendNode(xmlDoc.getOrCreateElement("transaction"), xmlDoc.createElementWithText("Amount", formatNumber(amount, 2)));
                xmlDoc.appendNode(xmlDoc.getOrCreateElement("transaction"), xmlDoc.createElementWithText("BalanceBF", formatNumber(bf, 2)));
                xmlDoc.appendNode(xmlDoc.getOrCreateElement("transaction"), xmlDoc.createElementWithText("BalanceCD", formatNumber(cd, 2)));
                xmlDoc.appendNode(xmlDoc.getOrCreateElement("transaction"), xmlDoc.createElementWithText("Purpose", purpose));
                xmlDoc.appendNode(xmlDoc.getOrCreateElement("transaction"), xmlDoc.createElementWithText("AmountinWords", amountinwords2));
                xmlDoc.appendNode(xmlDoc.getOrCreateElement("transaction"), xmlDoc.createElementWithText("BankInfo", bankinfo));
            }
            // The QR text combines the voucher ID, counterparty ID, user ID, registration time,
            // amount and name, and is rendered by writeFooter.
            QRBarcodeCode = buildAuthKeyWithExtra(0, 2, id, customerid, UID, QRDatereceipt, amount, customername, user);
            writeFooter(sb, user, empname, signature, showsignature, customername, customertitle, QRBarcodeCode, CountryCode, printLayout, xhtml4mail);
            cust.close();
        } catch (SQLException e) {
            // SQL failures are logged with the last executed query, and other failures surface as
            // the user's error message. Neither stops the response below.
            logSqlError(db.getLastQuery(), e, user, getServletName());
        } catch (Exception e) {
            user.setError(e.getMessage());
        }
        // The XML path needs both layout 2 and a created xmlDoc. It hands the document over with
        // the PVoucher.xsl stylesheet name and returns before any HTML is written.
        if (printLayout == 2 && xmlDoc != null) {
            handlePrintRequest(request, response, db, user, "PAYMENT_VOUCHER__" + id, "PVoucher.xsl", xmlDoc);
            return;
        }

        writeResponse(request, response, db, user, "PAYMENT_VOUCHER__" + id, sb);
    }

    @Override
    public String getServletInfo() {
        return "Servlet/Page Sales_InvoicePrinter";
    }
    
}
