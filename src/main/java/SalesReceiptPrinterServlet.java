/*
 * Builds a printable payment receipt for one stored receipt record, either as HTML or, in layout
 * 2, as an XmlDocument handed to an XSL print step. processRequest reads the receipt row, taking
 * it from the deleted-records table when "del" is given. It then looks up the bank account, the
 * registering user's staff name and signature settings, the office location and the customer.
 * These values go to the inherited writeDocument and writeFooter helpers, while the method appends
 * its own remarks, payment-mode, amount and balance markup to one shared StringBuilder and mirrors
 * the same values into the XmlDocument when one exists. After the error handling, the collected
 * output is sent through handlePrintRequest or writeResponse.
 */
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import lombok.SneakyThrows;

/**
 * The servlet answers both the plain path and the ".jsp" path.
 */
@WebServlet(name="Sales_ReceiptPrinter", urlPatterns={"/Sales_ReceiptPrinter", "/Sales_ReceiptPrinter.jsp"})
public class SalesReceiptPrinterServlet extends InvoicePrinter {

    // @SneakyThrows lets the rethrow in the last catch block pass a checked Exception out, even
    // though the overridden signature declares none.
    @Override
    @SneakyThrows
    public void processRequest(HttpServletRequest request, HttpServletResponse response, MySqlDatabase database, UserContext userContext) {
        renderPage(request, response, userContext, database);

        // The boolean result is discarded, so the only effect here is whatever the helper itself
        // does for module "83" with the trailing true flag.
        hasModuleAccess(request, userContext, database, "83", true);
        StringBuilder printDoc = new StringBuilder();

        String scriptname = getScriptName(request);


        // printargs stays null unless layout is 2 at the point where it is checked below. Being
        // non-null later decides both whether XML nodes are added and whether the XSL print path
        // is taken.
        XmlDocument printargs = null;
        int layout = 0;
        int deletedrec = 0;
        // Any non-blank "del" value switches to the deleted table and also runs a second module
        // check. It then adds "DELETED" to the title and the hideonprint class to the totals
        // blocks.
        if (isNotBlank(getParam(request, "del"))) {
            hasModuleAccess(request, userContext, database, "221", true);
            deletedrec = 1;
        }

        String customername = "";
        String OF_ID = "";
        String staffname = "";
        String caption = "";

        String remarks = "";
        double amount = 0;
        String nextdestination = "";

        long timestamp = 0;
        // customfields_on_print stays null when the customer ID is "0" or no fields are flagged
        // for printing, and it is passed to writeDocument either way.
        List customfields_on_print = null;
        int showsignature = 0;
        String signature = null;
        String transactionid = "";
        try {
            transactionid = getParamText(request, "ID");
            // When the ID is blank and getxmldata=1, the ID is taken from the "receipts" row of
            // sequences_id and used as it stands. If that also yields nothing, the blank check
            // below throws.
            if (isBlank(transactionid) && getIntParam(request, "getxmldata") == 1) {
                QueryResult guessid = database.query(" select `ID` from `sequences_id` where `Name`='receipts'");
                if (guessid.next()) {
                    transactionid = guessid.getString("ID");
                }
                guessid.close();
            }
            if (isBlank(transactionid)) {
                throw new Exception("Reference number  not provided");
            }
            // With "del", an ID of "57" gives "select * from receipts_d where ID='57'"; without
            // it, the table is receipts.
            String sqlx = " select * from `receipts" + (deletedrec != 0 ? "_d" : "") + "`  where  `ID`='" + transactionid + "'";
            // Without access id 244 the query also requires UserID to match the current user, so
            // another user's receipt surfaces as "not found".
            if (!userContext.hasAccessId(244)) {
                sqlx += " and `UserID`=" + userContext.getUserId();
            }
            QueryResult transaction = database.query(sqlx);
            if (!transaction.next()) {
                throw new Exception("Receipt not found for ID:" + transactionid);
            }
            // A row whose ID column reads as 0 is treated the same as a missing row.
            if (transaction.getInt("ID") == 0) {
                throw new Exception("Receipt  Not Found for ID:" + transactionid);
            }
            OF_ID = transaction.getString("OF_ID");

            String reqondate_and_time = transaction.getString("DateTime") + " " + transaction.getString("DateTime_");
            // The same date-and-time string is turned into epoch milliseconds with the user's
            // time-zone offset; the result only feeds the authentication key given to writeFooter.
            timestamp = toEpochMillis(userContext.timeZoneOffset, transaction.getString("DateTime") + " " + transaction.getString("DateTime_"));
            String wrten_on = transaction.getString("DateTimeWritten") + " " + transaction.getString("DateTimeWritten_");
            String customerid = transaction.getString("CustomerID");
            String customeridA = transaction.getString("CustomerIDA");
            int currency = transaction.getInt("Currency");
            String curname = userContext.getCurrencyWordById(currency);
            amount = transaction.getDouble("Amount");
            // amountpaid is read from the same Amount column and is used only in the
            // balance-brought-forward arithmetic.
            double amountpaid = transaction.getDouble("Amount");
            double oldcustbal = transaction.getDouble("CurrentBal");
            double gcrate = transaction.getDouble("ToGCRate");
            remarks = transaction.getString("Purpose");
            int paymentmode = transaction.getInt("PaymentMode");
            int bankid = transaction.getInt("BankAccID");
            int bp = transaction.getInt("BankPType");
            String paidtype = "";
            // BankPType picks the suffix shown after "BANK", e.g. 2 gives "BANK-Transfer". Any
            // other value gives plain "BANK", and the suffix is shown only when paymentmode is 1.
            switch (bp) {
                case 1:
                    paidtype = "-POS";
                    break;
                case 2:
                    paidtype = "-Transfer";
                    break;
                case 3:
                    paidtype = "-Deposit";
                    break;
                case 4:
                    paidtype = "-Cheque";
                    break;
                default:
                    paidtype = "";
            }
            String bankbranch = transaction.getString("BankBranch");
            String bankrefno = transaction.getString("RefNo");
            String bankdepositor =transaction.getString("BankDepositor") ;
            String bankdate = transaction.getString("BankDate");
            String registeredby = transaction.getString("UserID");
            String locationid = transaction.getString("LocationID");
            String bankname = "";
            // With bankid 0 or below, every bank field is set to null. The bank block below is
            // then skipped, and the XML nodes for these fields receive nulls.
            if (bankid > 0) {
                QueryResult bankacc = database.query(" select `BankName` from `bankacc`  where  `ID`='" + bankid + "'");
                bankacc.next();
                bankname = bankacc.getString("BankName");
            } else {
                bankbranch = null;
                bankrefno = null;
                bankdepositor =null;
                bankname = null;
                bankdate = null;
            }
            // Any exception in these lookups is swallowed so the receipt still prints. Values
            // assigned before the failing step remain, and the rest keep their defaults: an empty
            // staff name, showsignature 0 and a null signature.
            try {
                QueryResult staffids = database.query(" select `StaffID` from `users`  where  `UID`='" + registeredby + "'");
                staffids.next();
                // Two steps map the receipt's UserID to a staff row: users.UID gives StaffID, then
                // staff.ID gives the name columns.
                staffids = database.query(" select `Title`,`LastName`,`FirstName`,`LocationID` from `staff`  where  `ID`='" + staffids.getString("StaffID") + "'");
                staffids.next();
                // Only Title and FirstName make up the printed staff name.
                staffname = trimString(staffids.getString("Title") + " " + staffids.getString("FirstName"));
                // Signature settings are keyed by the registering user's ID, not the current
                // user's.
                QueryResult selected_customer = database.query(" select `ShowSignature`,`Signature` from `users_cust`  where  `ID`='" + registeredby + "'");
                selected_customer.next();
                showsignature = selected_customer.getInt("ShowSignature");
                signature = selected_customer.getString("Signature");
            } catch (Exception x) {
            }
            // Office details come from the receipt's own LocationID.
            QueryResult ofloc = database.query(" select `Name`,`Address`,`PhoneNumber`,`OfficeEmail`,`OfficeWebsite` from `off_locations`  where  `ID`='" + locationid + "'");
            ofloc.next();
            String loc_name = ofloc.getString("Name");
            String loc_address = ofloc.getString("Address");
            String loc_phone = ofloc.getString("PhoneNumber");
            String loc_email = ofloc.getString("OfficeEmail");
            String loc_website = ofloc.getString("OfficeWebsite");

            // The join on customers_cust.__ID brings every custom-field column into this row, so
            // the loop below can read each one by its FieldName.
            sqlx = " select `Title`,TRIM(concat(`FirstName`,' ',`MiddleName`,' ',`LastName`)) as `CustName`,`Address`,`State_Region`,`Country`,`CompanyName`, `MobileNumber`,`PhoneNumber`,`Email`,`CanReceiveEmail`,`CurrentBal` , `customers_cust`.* from `customers`,`customers_cust`   where  `ID`='" + customerid + "' and `customers`.`ID` = `customers_cust`.`__ID`";
            QueryResult customerrs = database.query(sqlx);
            customerrs.next();
            double custbal = customerrs.getDouble("CurrentBal");
            customername = customerrs.getString("CustName");
            String custcoyname = customerrs.getString("CompanyName");
            String custtitle = asNonNull(customerrs.getString("Title"));
            String custphoneno = "";

            // The mobile number is preferred, and PhoneNumber is used when isNotNullString rejects
            // it.
            if (isNotNullString(customerrs.getString("MobileNumber"))) {
                custphoneno = customerrs.getString("MobileNumber");
            } else {
                custphoneno = customerrs.getString("PhoneNumber");
            }
            String custaddress = customerrs.getString("Address") + " " + customerrs.getString("State_Region") + " " + customerrs.getString("Country");
            // Only customers with CanReceiveEmail = 1 get the email attributes set on the request.
            // A title "Mr.", name "A B" and company "C Ltd" give the name "Mr. A B (C Ltd)", and
            // the parentheses are left out for a blank company.
            if (customerrs.getInt("CanReceiveEmail") == 1) {
                request.setAttribute("__email", customerrs.getString("Email"));
                request.setAttribute("__trdesc", "Payment Receipt");
                request.setAttribute("__cname", custtitle + " " + customername + (isNotBlank(custcoyname) ? " (" + custcoyname + ")" : ""));
            }
            // Custom fields are collected only for a customer ID other than "0", in DisplayOrder.
            // A field whose trimmed value is empty is dropped.
            if (!customerid.equals("0")) {
                QueryResult customfields = database.query("SELECT * FROM `customers_cust_fields` where `ShowOnPrintOut`=1 order by `DisplayOrder` asc");
                if (customfields.getRowCount() > 0) {
                    customfields_on_print = new ArrayList();
                    while (customfields.next()) {
                        String value = customfields.getString("FieldLabel");
                        // the field's value is read from the customer's own row
                        String val = ((customerrs.getString(customfields.getString("FieldName"))) + "").trim();
                        if (!val.isEmpty()) {
                            // DATETIME values are reformatted with the user offset. BOOL "0"
                            // becomes "No" and anything else "Yes". THREESTATES "1" becomes
                            // "Completed", "-1" becomes "Not Yet" and any other value, e.g. "0",
                            // becomes "In Progress". Other types pass through unchanged.
                            switch (customfields.getString("DataType")) {
                                case "DATETIME":
                                    val = formatDateAmPm(userContext.timeZoneOffset, val);
                                    break;
                                case "BOOL":
                                    val = ((val.equals("0")) ? "No" : "Yes");
                                    break;
                                case "THREESTATES":
                                    switch (val) {
                                        case "1":
                                            val = "Completed";
                                            break;
                                        case "-1":
                                            val = "Not Yet";
                                            break;
                                        default:
                                            val = "In Progress";
                                    }
                                    break;
                                default:
                            }
                            customfields_on_print.add(new ColumnDef(value, val));
                        }
                    }
                }
                customfields.close();
            }
            // Customer "0" switches the details to the customers1 row keyed by CustomerIDA, and
            // the balance becomes 0. customerrs is reassigned here, so the close near the end acts
            // on this second result.
            if (equalsIgnoreCaseNullable(customerid, "0")) {
                custbal = 0;
                customerrs = database.query("select * from `customers1`   where  `ID`='" + customeridA + "'");
                if (customerrs.next()) {
                    customername = customerrs.getString("Name");
                    custphoneno = customerrs.getString("Mobile");
                    custaddress = customerrs.getString("Address");
                    custcoyname = null;
                    custtitle = "";
                }
            }
            String coy = userContext.getCustomerLabel();
            String person = userContext.getContactNameLabel();
            String business = userContext.getCompanyNameLabel();
            String doctitle = "" + (deletedrec != 0 ? " DELETED " : "") + "PAYMENT RECEIPT";
            // Layout starts from the user setting and is forced to 2 by getxmldata or getjsondata,
            // and printargs is created only at that point. PL is applied afterwards:
            // getxmldata=1&PL=0 creates printargs but ends with layout 0, so the HTML path is
            // taken, while PL=2 alone leaves printargs null and also ends in HTML.
            layout = userContext.getPrintLayout2();
            if (getIntParam(request, "getxmldata") == 1) {
                layout = 2;
            }
            if (getIntParam(request, "getjsondata") == 1) {
                layout = 2;
            }
            if (layout == 2) {
                printargs = new XmlDocument();
            }
            if (isNotBlank(getParam(request, "PL"))) {
                layout = getIntParam(request, "PL");
            }
            // html4mail counts as present even with an empty value, and it switches on the inline
            // width and float styles in the blocks below.
            boolean ishtml4mail = getParam(request, "html4mail") != null;
            writeDocument(printDoc, userContext, request, database, doctitle, loc_name, loc_phone, loc_address, loc_email, loc_website, staffname, customername, custtitle, custcoyname, custphoneno, custaddress, reqondate_and_time, customerid, coy, person, business, custbal, registeredby, curname, transactionid, OF_ID, "Receipt", layout, currency, wrten_on, customfields_on_print, null, null, printargs);
            writeNothing(printDoc, reqondate_and_time, registeredby);
            // Remarks pass through sanitizeSimpleHtml before being placed in the paragraph.
            appendString(printDoc, "<div class=\"clear\">" +
                    "    <hr class=\"clear\" width=\"100%\" /></div>" +
                    "    <div  class=\"clear thankyou_totals_receipt " + (deletedrec != 0 ? "hideonprint" : "") + "\" style=\"" + (ishtml4mail ? "width:100%; margin-top:10px; float:left;" : "") + "\">" +
                    "<div  class=\"receipt_remarks\" style=\"" + (ishtml4mail ? "width:51%; float:left;" : "") + "\">" +
                    "    \t\n" +
                    "\t <h3 class=\"Remarks\">" + translateLabel(userContext, "Being Payment for") + ": </h3>" +
                    "    \t\t<p>  " + sanitizeSimpleHtml(remarks) + "</p>" +
                    "</div>" +
                    "<div  class=\"receipt_paydetails\" style=\"" + (ishtml4mail ? "width:48%;float:left;    text-align: right;" : "") + "\" >" +
                    "<label class=\"row\">" + translateLabel(userContext, "Payment Mode:  ") + "<span  class=\"bold\" >  " + ((paymentmode == 1) ? "BANK" + paidtype : "CASH") + "</span>" +
                    "                   </label><br/>");
            if (bankid > 0) {
                appendString(printDoc, "                   <br/><label class=\"row\">" + translateLabel(userContext, "Bank Name:  ") + "<span  class=\"bold\" >  " + bankname + " " + bankbranch + "</span>" +
                        "                   </label>     ");
                // Within the bank block, the date line is added only when bankdate passes
                // isNotNullString.
                if ( isNotNullString(bankdate) ) {
                    appendString(printDoc, "<br/><label class=\"row\">" +translateLabel(userContext, "Date:  ")+ "<span  class=\"bold\" >  " + bankdate + "</span>                   </label>");
                }
                appendString(printDoc, "<br/><label class=\"row\">" + translateLabel(userContext, "Payer:  ") + "<span  class=\"bold\" >  " + bankdepositor + "</span>                   </label>");
                appendString(printDoc, "<br/><label class=\"row\">" + translateLabel(userContext, "RefNo:  ") + "<span  class=\"bold\" >  " + bankrefno + "</span>                   </label>");


            }
            // The words come from the double's string form, e.g. 1500.0 gives
            // decimalToWords("1500.0") followed by the currency word.
            caption = decimalToWords(amount + "") + " " + curname;

            appendString(printDoc, "             <br/>        \n<label class=\"row\">" + translateLabel(userContext, "Amount")
                    + ": <strong>  " + userContext.getCurrencyEntityById(currency) + "</strong>     <span  class=\"bold bold2\" id=\"Total\">  "
                    + formatNumber(amount, 2) + "</span>                   </label>"
            );
            // For customer "0" both balances stay 0, and those zeros are still written to the XML
            // nodes.
            double balbf = 0, balcd = 0;
            if (customerid.equalsIgnoreCase("0")) {

            } else {
                // For example, CurrentBal 5000, Amount 1000 and ToGCRate 1 give a B/F of 4000 and
                // a C/D of 5000. Each line is printed only when the
                // ShowCustomerBalanceBFCDOnPrintout setting is 1 and its value is non-zero.
                balbf = oldcustbal - (amountpaid * gcrate);
                balcd = oldcustbal;
                if ( userContext.getSettingInt("ShowCustomerBalanceBFCDOnPrintout")==1  ) {
                    if (balbf != 0 && balbf != 0) {
                        appendString(printDoc, "<label class=\"printpaid2 row\" style=\"border-top:#000 1px dotted;\"> <br/> <br/>" + translateLabel(userContext, "Balance B/F") + ": <strong>  " + (userContext.getCurrencyHtmlEntity()) + "</strong> <span  class=\"bold  \">  " + formatNumber(balbf, 2) + "</span></label>");
                    }
                    if (balcd != 0 && balcd != 0) {
                        appendString(printDoc, "<label class=\"printpaid2 row\" id=\"printpaid2\"> <br/> Balance C/D: <strong>  " + (userContext.getCurrencyHtmlEntity()) + "</strong> <span  class=\"bold  \">  " + formatNumber((balcd), 2) + "</span>"
                                + "            </label>"
                        );
                    }
                }
            }
            appendString(printDoc, "</div>"
                    + "    </div>"
                    + "    <div class=\"clear right amountinwords_receipt " + (deletedrec != 0 ? "hideonprint" : "") + "\" style=\"" + (ishtml4mail ? "text-align: right;width: 100%;float: left;" : "") + "\">  \n"
                    + "    \tAmount In Words:<span id=\"toword\"  class=\"bold\" style=\"" + (ishtml4mail ? "text-transform:lowercase; font-style:italic" : "") + "\">  " + caption + "</span>"
                    + "<hr class=\"clear\" width=\"100%\" />"
                    + "     </div>"
            );
            // Each value becomes a child of the "transaction" element fetched by name on every
            // call, and amounts are formatted to 2 decimals.
            if (printargs != null) {
                printargs.appendNode(printargs.getOrCreateElement("transaction"), printargs.createElementWithText("PaymentMode", paymentmode + ""));
                printargs.appendNode(printargs.getOrCreateElement("transaction"), printargs.createElementWithText("BankPType", paidtype + ""));
                printargs.appendNode(printargs.getOrCreateElement("transaction"), printargs.createElementWithText("Amount", formatNumber(amount, 2)));
                printargs.appendNode(printargs.getOrCreateElement("transaction"), printargs.createElementWithText("BalanceBF", formatNumber(balbf, 2)));
                printargs.appendNode(printargs.getOrCreateElement("transaction"), printargs.createElementWithText("BalanceCD", formatNumber(balcd, 2)));
                printargs.appendNode(printargs.getOrCreateElement("transaction"), printargs.createElementWithText("Remarks", remarks));
                printargs.appendNode(printargs.getOrCreateElement("transaction"), printargs.createElementWithText("AmountinWords", caption));
                printargs.appendNode(printargs.getOrCreateElement("transaction"), printargs.createElementWithText("BankName", bankname));
                printargs.appendNode(printargs.getOrCreateElement("transaction"), printargs.createElementWithText("BankDate", bankdate));
                printargs.appendNode(printargs.getOrCreateElement("transaction"), printargs.createElementWithText("BankBranch", bankbranch));
                printargs.appendNode(printargs.getOrCreateElement("transaction"), printargs.createElementWithText("BankRefNo", bankrefno));
            }
            // The authentication key combines the receipt ID, customer, registering user,
            // timestamp, amount and customer name.
            writeFooter(printDoc, userContext, staffname, signature, showsignature, customername, custtitle, buildAuthKeyWithExtra(0, 2, transactionid, customerid, registeredby, timestamp, amount, customername, userContext), nextdestination, layout, ishtml4mail);
            customerrs.close();
        } catch (SQLException sqlEx) {
            // SQL errors are logged with the last query and then swallowed, so whatever part of
            // the document was built is still sent below.
            logSqlError(database.getLastQuery(), sqlEx, userContext, getServletName());
        } catch (Exception x) {
            // With an initialized context the exception leaves the method before any response is
            // written here. Otherwise its message becomes the context error and the page
            // continues.
            if (userContext.initialized) {
                throw x;
            } else {
                userContext.setError(x.getMessage());
            }
        }

        // The XSL path needs both layout 2 and an existing printargs; every other case writes the
        // HTML document.
        if (layout == 2 && printargs != null) {
            handlePrintRequest(request, response, database, userContext, "PAYMENT_RECEIPT__" + transactionid, "Receipt.xsl", printargs);
        } else {
            writeResponse(request, response, database, userContext, "PAYMENT_RECEIPT_" + transactionid, printDoc);
        }
    }

    @Override
    public String getServletInfo() {
        return "Servlet/Page Sales_ReceiptPrinter";
    }

}
