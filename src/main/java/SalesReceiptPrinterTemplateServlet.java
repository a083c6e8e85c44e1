/*
 * Renders a sample payment receipt filled with fixed placeholder values and the current user's
 * office location. It sets offlineMode, keeps the layout away from the XML form, and writes the
 * header, remarks, amount and footer through the same inherited helpers as the live receipt. It
 * then appends a script defining putContent(pc), which copies fields of pc into the elements
 * tagged with print_* and toword ids. Only the first putContent call fills anything; later calls
 * just count and log. An exception stores its message on the user context, and the partial
 * document is still written.
 */
import java.sql.SQLException;
import java.util.List;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Only the ".jsp" path is mapped here.
 */
@WebServlet(name="Sales_ReceiptPrinterTemplate", urlPatterns={"/Sales_ReceiptPrinterTemplate.jsp"})
public class SalesReceiptPrinterTemplateServlet extends InvoicePrinter {

    @Override
    public void processRequest(HttpServletRequest request, HttpServletResponse response, MySqlDatabase database, UserContext userContext) {
        renderPage(request, response, userContext, database);
        StringBuilder printDoc = new StringBuilder();

        XmlDocument printargs = null;



        // The staff name is the current user's, while the customer strings are placeholders meant
        // to be overwritten by putContent in the page.
        String staffname = userContext.getFirstAndLastName();
        String custtitle = "Mr.";
        String customername_ = "FirstName LastName";
        String custcoyname = "COYNAME HERE";
        String custphoneno = "23489084848";
        String custaddress = "";
        String reqondate_and_time = "";

        String OF_ID = "OF_1234557";
        String caption = "";
        String nextdestination = "";

        String remarks = "";
        double amount = 0;
        String registeredBy = userContext.getUserId() + "";

        String wrten_on = "";
        List customfields_on_print = null;
        int showsignature = 0;
        String signature = null;
        String transactionid = "";
        try {
            transactionid = "OF_123456";
            int currency = 0;
            String curname = userContext.getCurrencyWordById(currency);
            remarks = "Dummy Purpose";
            int paymentmode = 1;
            // The office comes from the current user's location, not from any receipt.
            String locationid = userContext.getLocationId() + "";
            QueryResult ofloc = database.query(" select `Name`,`Address`,`PhoneNumber`,`OfficeEmail`,`OfficeWebsite` from `off_locations`  where  `ID`='" + locationid + "'");
            ofloc.next();
            String loc_name = ofloc.getString("Name");
            String loc_address = ofloc.getString("Address");
            String loc_phone = ofloc.getString("PhoneNumber");
            String loc_email = ofloc.getString("OfficeEmail");
            String loc_website = ofloc.getString("OfficeWebsite");

            String coy = userContext.getCustomerLabel();
            String person = userContext.getContactNameLabel();
            String business = userContext.getCompanyNameLabel();
            String doctitle = "PAYMENT RECEIPT";
            // offlineMode is not a local variable, so it stays set on the servlet instance after
            // this request. It is set before the header and footer are written.
            offlineMode = true;
            int layout = userContext.getPrintLayout2();
            // the template is always rendered as HTML
            if (layout == 2) {
                layout = 0;
            }

            // Compared with the live receipt, the placeholder OF_ID goes in the customer-id
            // argument, the OF_ID argument is empty, the balance is 0 and printargs is null.
            writeDocument(printDoc, userContext, request, database, doctitle, loc_name, loc_phone, loc_address, loc_email, loc_website, staffname, customername_, custtitle, custcoyname, custphoneno, custaddress, reqondate_and_time, OF_ID, coy, person, business, 0, registeredBy, curname, transactionid, "", "Receipt", layout, currency, wrten_on, customfields_on_print, null, null, printargs);
            writeNothing(printDoc, reqondate_and_time, registeredBy);
            // The ids print_purpose, print_paymentmode and later print_currency, print_amount and
            // toword are the hooks the putContent script writes into.
            appendString(printDoc, "<div class=\"clear\">" +
                    "    <hr class=\"clear\" width=\"100%\" /></div>" +
                    "    <div  class=\"clear thankyou_totals_receipt \" ><div  class=\"receipt_remarks\" >    \t\n" +
                    "\t <h3 class=\"Remarks\">" + translateLabel(userContext, "Being Payment for") + ": </h3>" +
                    "    \t\t<p id=\"print_purpose\">  " + remarks + "</p>" +
                    "</div>" +
                    "<div  class=\"receipt_paydetails\" >" +
                    "<label class=\"row\">" + translateLabel(userContext, "Payment Mode:  ") + "<span  class=\"bold\" id=\"print_paymentmode\">  " + ((paymentmode == 1) ? "BANK" : "CASH") + "</span>" +
                    "                   </label><br/>");
            // With the amount fixed at 0, this yields decimalToWords("0.0") followed by the
            // currency word.
            caption = decimalToWords(amount + "") + " " + curname;
            appendString(printDoc, "             <br/>        \n<label class=\"row\">" + translateLabel(userContext, "Amount")
                    + ": <strong id=\"print_currency\">  " + userContext.getCurrencyEntityById(currency) + "</strong>" +
                    "     <span  class=\"bold bold2\" id=\"print_amount\">  " + formatNumber(amount, 2) + "</span>                   </label>"
            );
            appendString(printDoc, "</div>    </div>"
                    + "    <div class=\"clear right amountinwords_receipt \">  \n"
                    + "    \tAmount In Words:<span id=\"toword\"  class=\"bold\">  " + caption + "</span>"
                    + "<hr class=\"clear\" width=\"100%\" />"
                    + "     </div>"
            );
            // The authentication text is a fixed sample string when the authenticity setting is
            // on, and empty otherwise.
            writeFooter(printDoc, userContext, staffname, signature, showsignature, customername_, custtitle, ((userContext.isPrintedTransactionAuthenticity()) ? "78098_3_OF/343466_34" : ""), nextdestination, layout, false);
            // contentinserted guards putContent so a second call only increments the counter and
            // logs it. The QR call is emitted only when authenticity printing is on, and it
            // receives the current user's ID.
            appendString(printDoc, "<script type=\"text/javascript\"> var contentinserted=0;function putContent(pc){"
                    + "if(contentinserted>0) {contentinserted++; console.log('additional call:'+contentinserted); return;}"
                    + "$('#print_customerid').text(pc.customerid);"
                    + "$('#print_customername').text(pc.customername);"
                    + "$('#print_customernamesign').text(pc.customername);$('#print_customermobile').text(pc.mobile);if(pc.mobile=='') $('#print_customermobile').parent().remove();$('#print_customercoyname').text(pc.companyname);if(pc.companyname=='') $('#print_customercoyname').parent().remove();$('#print_tid').text(pc.tid);$('#print_tdatetime').text(pc.datetime);$('#print_purpose').text(pc.purpose);$('#print_paymentmode').text(pc.paymentmode);$('#print_currency').text(pc.currency);$('#print_amount').text(pc.amount);$('#toword').text(pc.amountinwords); contentinserted++;customcodeonready();\n"
                    + ((userContext.isPrintedTransactionAuthenticity()) ? ("generateQRBarcodeOffline(pc.tid,2," + userContext.getUserId() + ");\n") : "")
                    + "$('.timeprinted').text('Time Printed: '+(new Date()).toLocaleString());}</script><style> a.otherlinksnearprint{display:none;}</style>");
        } catch (Exception x) {
            // Every exception ends up as the context error, and the response below is still
            // written.
            userContext.setError(x.getMessage());
        }
        writeResponse(request, response, database, userContext, "PAYMENT_RECEIPT_" + transactionid, printDoc);
    }

    @Override
    public String getServletInfo() {
        return "Servlet/Page Sales_ReceiptPrinter";
    }

}
