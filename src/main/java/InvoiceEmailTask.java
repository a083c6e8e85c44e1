/*
 * Runs in the background to build one invoice's printout and hand it to the email-transaction
 * page, using its own database connection built from the user's server configuration. The
 * constructor only stores the servlet, user, request, response and context. run() replaces the
 * request parameters with a fixed set that names the invoice, wraps the response and calls the
 * servlet's page dispatcher.
 */
import java.util.TreeMap;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

class InvoiceEmailTask implements Runnable {

    final UserContext user;
    final int invoiceId;
    final HttpServletResponse response;
    final HttpServletRequest request;
    final ServletContext servletContext;
    final SalesInvoiceWriteServlet mailer;

    InvoiceEmailTask(SalesInvoiceWriteServlet mailer, UserContext user,
            int invoiceId, final HttpServletResponse response, final HttpServletRequest request,
            ServletContext servletContext) {
        this.mailer = mailer;
        this.user = user;
        this.invoiceId = invoiceId;
        this.response = response;
        this.request = request;
        this.servletContext = servletContext;

    }

    @Override
    public void run() {

        try {
            MySqlDatabase db = new MySqlDatabase(user.serverConfig.getProperty("DBHost"), user.serverConfig.getProperty("DBPort"),
                    user.serverConfig.getProperty("DBName"), "");

            // Database user and password are set only when the servlet is in web mode; otherwise
            // only host, port and name are used.
            if (mailer.isWeb) {
                db.setPassword(user.serverConfig.getProperty("DBPass"));
                db.setUser(user.serverConfig.getProperty("DBUser"));
            }

            // These entries take the place of the incoming request's parameters: "a" names the
            // printer page and "ID" carries the invoice number as text.
            TreeMap params = new TreeMap();

            params.put("a", new String[]{"Sales_InvoicePrinter.jsp"});
            params.put("ID", new String[]{invoiceId + ""});
            params.put("_pp", new String[]{"1"});

            CapturingResponse respx = new CapturingResponse(response);

            mailer.dispatchPageWithContext(new ParameterOverrideRequest(request, params), respx, db, user, "/emailtransaction.jsp", EmailTransactionPage.class, this.servletContext);

            if (user.debugLogging) {
                // The wrapper's string form is printed here, so its contents appear on standard
                // output only when debug logging is on.
                System.out.println(respx);
            }

            db.close();
            db.close();

        } catch (Exception ex) {
            // Any failure is printed to standard output and swallowed, so the code that started
            // the task gets no error.
            ex.printStackTrace(System.out);
        }
    }

}
