/*
 * Runs the session check and reduces the requested printer page to a bare name. It then runs that
 * printer servlet into a CapturingResponse, so its HTML becomes the mail body instead of reaching
 * the client. While rendering, the printer is expected to set the request attribute __email. That
 * address, the chosen label and the ID make up the mail. The outcome, either success or the reason
 * for failure, goes back to the client as plain text.
 */
import java.io.PrintWriter;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

// Mails a transaction's printout to its customer: renders the print page named in param "a"
// (with its ID/type) into a buffer and sends it to the address the printer leaves in "__email".
@WebServlet(name = "emailtransaction", urlPatterns = {"/emailtransaction", "/emailtransaction.jsp"})
public class EmailTransactionPage extends BaseServlet {

    @Override
    public void processRequest(HttpServletRequest request, HttpServletResponse response, MySqlDatabase db, UserContext user) {

        renderPage(request, response, user, db);

        StringBuilder sb = new StringBuilder();
        String page = getParamString(request, "a");
        // Strips leading slashes, any query string and a .jsp suffix, so
        // "/Sales_InvoicePrinter.jsp?ID=5" becomes "Sales_InvoicePrinter"; null becomes empty and
        // falls to the default case.
        page = page == null ? "" : page.replaceAll("^/+|[?&].*$", "").replaceAll("\\.jsp$", "");
        String id = getSanitizedParam(request, "ID");
        String label;
        CapturingResponse printout = new CapturingResponse(response);
        // Cleared before dispatch so only an address set by this rendering is used; a value left
        // on the request would otherwise receive the mail.
        request.removeAttribute("__email");
        switch (page) {
            case "Sales_InvoicePrinter":
                // Type "p" takes the quotation label; any other value takes the invoice label.
                label = "p".equals(getParamString(request, "type")) ? user.getQuotationLabel() : user.getInvoiceLabel();
                dispatchPage(request, printout, db, user, "/Sales_InvoicePrinter.jsp", InvoicePrinterServlet.class);
                break;
            case "Sales_ReceiptPrinter":
                label = "Receipt";
                dispatchPage(request, printout, db, user, "/Sales_ReceiptPrinter.jsp", SalesReceiptPrinterServlet.class);
                break;
            case "Sales_JournalPrinter":
                label = user.getFundNoteLabel();
                dispatchPage(request, printout, db, user, "/Sales_JournalPrinter.jsp", SalesJournalPrinter.class);
                break;
            case "PVoucher_Printer":
                label = "Payment Voucher";
                dispatchPage(request, printout, db, user, "/PVoucher_Printer.jsp", PaymentVoucherPrinter.class);
                break;
            case "POrder_Printer":
                label = "Purchase Order";
                dispatchPage(request, printout, db, user, "/POrder_Printer.jsp", PurchaseOrderPrinterServlet.class);
                break;
            default:
                label = null;
        }

        // Read after the dispatch, since the printer sets it while rendering.
        Object email = request.getAttribute("__email");
        // An unknown page is reported first, because no printer ran and there is no address to
        // check.
        if (label == null) {
            appendString(sb, translateLabel(user, "Unknown transaction printout") + ": " + page);
        } else if (email == null || isBlank(email.toString()) || !MailSender.isValidAddress(email.toString())) {
            appendString(sb, translateLabel(user, "No e-mail address that can receive mails"));
        } else if (sendMailWithLog(db, user, 0, email.toString(), user.getCompanyName() + ": " + translate2(user, label) + " ID:" + id,
                printout.getContent(), null, false, true, sb)) {
            appendString(sb, translateLabel(user, "Mail Went Successfully"));
        } else {
            appendString(sb, translateLabel(user, "Error Sending Mail"));
        }

        try {
            PrintWriter out = response.getWriter();
            setPlainTextHeaders(response);
            setNoCacheHeaders(response);
            printObject(out, sb);
        } catch (Exception e) {
            e.printStackTrace(System.out);
        }
    }

    @Override
    public String getServletInfo() {
        return "Servlet/Page emailtransaction";
    }
}
