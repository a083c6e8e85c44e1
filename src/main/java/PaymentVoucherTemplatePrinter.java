/*
 * Renders an empty payment voucher layout for client-side filling. It uses placeholder customer
 * data and a zero amount, and its detail spans carry print_* IDs. Only the current user's office
 * location row is read from the database, for the header. The appended putContent script copies
 * fields from an object into those spans and removes rows whose mobile, company name or bank info
 * is empty. Only its first call fills the page; later calls just count and log. After filling, it
 * calls customcodeonready, which must exist on the page.
 */
import java.sql.SQLException;
import java.util.List;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet(name = "PVoucher_PrinterTemplate", urlPatterns = {"/PVoucher_PrinterTemplate.jsp",})
public class PaymentVoucherTemplatePrinter extends InvoicePrinter {

    @Override
    public void processRequest(HttpServletRequest request, HttpServletResponse response, MySqlDatabase db, UserContext user) {
        renderPage(request, response, user, db);
        StringBuilder sb = new StringBuilder();
        XmlDocument xmlDoc = null;
        int printLayout = 0;
        String customertitle = "", customername = "", customerdesc = "", customeraddress = "", customermobile = "", customeremail = "",
                companyname = "", companymobile = "", companyaddress = "", companyemail = "", companywebsite = "";
        double customerbalance = 0;
        // The user's own name is passed where the real voucher passes the issuing staff name, both
        // to writeDocument and to writeFooter.
        String UID = user.getFirstAndLastName();
        customertitle = "Mr.";
        customername = "FirstName LastName";
        companyname = "COYNAME HERE";
        customermobile = "23489084848";
        customeraddress = "";
        customeremail = "";
        companymobile = "OF_1234557";
        companyaddress = "";
        companyemail = "";
        companywebsite = "";
        customerbalance = 0;
        // The user ID text fills the argument position the real voucher uses for its UserID, and
        // is also passed to writeNothing.
        String locationid = user.getUserId() + "";
        String QRBarcodeCode = "";
        String CountryCode = "";
        List<ColumnDef> customDetails = null;
        int showsignature = 0;
        String signature = null;
        String id = "";
        try {
            id = "OF_123456";

            int currency = 0;
            String currency_text = user.getCurrencyWordById(currency);
            double amount = 0;

            String purpose = "Dummy Purpose";
            // Mode 1 makes the placeholder read BANK until putContent replaces it.
            int paymentmode = 1;
            String officeid = user.getLocationId() + "";

            QueryResult loc = db.query(" select `Name`,`Address`,`PhoneNumber`,`OfficeEmail`,`OfficeWebsite` from `off_locations`  where  `ID`=\'" + officeid + "\'");
            loc.next();

            String contactlabel = "";
            customerdesc = user.getContactNameLabel();
            String companylogo = user.getCompanyNameLabel();

            String reportheader = "PAYMENT VOUCHER";
            // Layout 2 (XML data) is mapped to 0, so the template is always HTML and xmlDoc stays
            // null.
            printLayout = user.getPrintLayout2();
            if (printLayout == 2) {
                printLayout = 0;
            }
            
            // Placeholder mobile and company values are passed through writeDocument. The header
            // office comes from the user's location ID, not from a voucher.
            writeDocument(sb, user, request, db, reportheader, loc.getString("Name"),
                    loc.getString("PhoneNumber"), loc.getString("Address"), loc.getString("OfficeEmail"),
                    loc.getString("OfficeWebsite"), UID, customername, customertitle, companyname, customermobile,
                    customeraddress, "", companymobile, contactlabel, customerdesc, companylogo, customerbalance,
                    locationid, currency_text, id, "", "Payment Voucher", printLayout, currency, "", customDetails, null,
                    null, xmlDoc);
            writeNothing(sb, "", locationid);
            appendString(sb, "<div class=\"clear\">    <hr class=\"clear\" width=\"100%\" /></div>"
                    + "    <div  class=\"clear thankyou_totals_receipt \" >"
                    + "<div  class=\"receipt_remarks\" >"
                    + "    \t\n"
                    + "\t <h3 class=\"Remarks\">" + translateLabel(user, "Purpose") + ": </h3>"
                    + "    \t\t<p id=\"print_purpose\">  " + purpose + "</p>"
                    + "</div>"
                    + "<div  class=\"receipt_paydetails\" >"
                    + "<label class=\"row\">" + translateLabel(user, "Date") + ":<span  class=\"bold\" id=\"print_date\" ></span></label><br/>"
                    + "<label class=\"row\">" + translateLabel(user, "Payment Made By") + ":<span  class=\"bold\" id=\"print_paymentmadeby\"></span></label><br/>"
                    + "<label class=\"row\">" + translateLabel(user, "Payment Approved By") + ":<span  class=\"bold\" id=\"print_paymentapprovedby\"></span></label><br/>"
                    + "<label class=\"row\">" + translateLabel(user, "Payment Received By") + ":<span  class=\"bold\" id=\"print_receiver\" ></span></label><br/>"
                    + "<label class=\"row\">" + translateLabel(user, "Payment Mode:  ")
                    + "<span  class=\"bold\" id=\"print_paymentmode\">  " + (paymentmode == 1 ? "BANK" : "CASH") + "</span>                   </label><br/>"
            );
            // The bank info row is always emitted here. putContent removes its parent label when
            // pc.bankinfo is empty.
            appendString(sb, "<br/><label class=\"row\"><span  class=\"bold\" id=\"print_bankinfo\"> </span> </label>");

            String amountinwords2 = decimalToWords(amount + "") + " " + currency_text;
            appendString(sb, "             <br/>        \n"
                    + "<label class=\"row\">" + translateLabel(user, "Amount") + ": <strong id=\"print_currency\">  " + user.getCurrencyEntityById(currency) + "</strong>     <span  class=\"bold bold2\" id=\"print_amount\">  " + formatNumber(amount, 2) + "</span>                   </label>");

            appendString(sb, "</div>"
                    + "    </div>"
                    + "    <div class=\"clear right amountinwords_receipt \">  \n"
                    + "    \tAmount In Words:<span id=\"toword\"  class=\"bold\">  " + amountinwords2 + "</span>"
                    + "<hr class=\"clear\" width=\"100%\" />"
                    + "     </div>");

            writeFooter(sb, user, UID, signature, showsignature, customername, customertitle, QRBarcodeCode, CountryCode, printLayout, false);
            // The contentinserted counter makes putContent take effect only once. The hidden
            // otherlinksnearprint style removes those links from the template view.
            appendString(sb, "<script type=\"text/javascript\"> var contentinserted=0;"
                    + "function putContent(pc){"
                    + "if(contentinserted>0) {contentinserted++; console.log('additional call:'+contentinserted); return;}"
                    + "$('#print_customerid').text(pc.customerid);"
                    + "$('#print_customername').text(pc.customername);"
                    + "$('#print_customernamesign').text(pc.customername);"
                    + "$('#print_customermobile').text(pc.mobile);"
                    + "if(pc.mobile=='') $('#print_customermobile').parent().remove();"
                    + "$('#print_customercoyname').text(pc.companyname);"
                    + "if(pc.companyname=='') $('#print_customercoyname').parent().remove();"
                    + "if(pc.bankinfo=='') $('#print_bankinfo').parent().remove();"
                    + "$('#print_bankinfo').text(pc.bankinfo);"
                    + "$('#print_date').text(pc.date);"
                    + "$('#print_paymentmadeby').text(pc.paymentmadeby);"
                    + "$('#print_paymentapprovedby').text(pc.paymentapprovedby);"
                    + "$('#print_receiver').text(pc.receiver);"
                    + "$('#print_tid').text(pc.tid);"
                    + "$('#print_tdatetime').text(pc.datetime);"
                    + "$('#print_purpose').text(pc.purpose);"
                    + "$('#print_paymentmode').text(pc.paymentmode);"
                    + "$('#print_currency').text(pc.currency);"
                    + "$('#print_amount').text(pc.amount);"
                    + "$('#toword').text(pc.amountinwords);"
                    + " contentinserted++;customcodeonready();\n"
                    + "}"
                    + "</script>"
                    + "<style> a.otherlinksnearprint{display:none;}</style>");
        } catch (Exception e) {
            // Errors only set the user's message. The page is still written under the
            // PAYMENT_RECEIPT_ prefix with the placeholder ID.
            user.setError(e.getMessage());
        }
        writeResponse(request, response, db, user, "PAYMENT_RECEIPT_" + id, sb);
    }

    @Override
    public String getServletInfo() {
        return "Servlet/Page PVoucher_Printer";
    }

}
