/*
 * Renders one invoice's sales receipt through the email transaction page on a background thread,
 * capturing the output in a response wrapper. It opens its own database connection from the server
 * configuration. It swaps in request parameters that name the receipt page and invoice, then
 * commits and closes the connection.
 */
import java.util.TreeMap;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

class EmailTransactionJob implements Runnable {

    final UserContext appState;
    final HttpServletResponse response;
    final HttpServletRequest request;
    final int invoiceId;
    final ServletContext servletContext;

    final SalesReceiptWriteServlet runner;

    EmailTransactionJob(SalesReceiptWriteServlet runner, UserContext appState, int invoiceId, HttpServletResponse response, HttpServletRequest request, ServletContext servletContext) {
        this.runner = runner;
        this.appState = appState;
        this.invoiceId = invoiceId;
        this.response = response;
        this.request = request;
        this.servletContext = servletContext;
    }

    @Override
    public void run() {
        try {
            MySqlDatabase db = new MySqlDatabase(appState.serverConfig.getProperty("DBHost"), appState.serverConfig.getProperty("DBPort"), appState.serverConfig.getProperty("DBName"), "");
            // Password and user are set only when the runner is in web mode.
            if (runner.isWeb) {
                db.setPassword(appState.serverConfig.getProperty("DBPass"));
                db.setUser(appState.serverConfig.getProperty("DBUser"));
            }
            // These pairs replace the request's parameters, with each value held as a String array
            // in the same shape as servlet parameter maps.
            TreeMap newParams = new TreeMap();
            newParams.put("a", new String[]{"Sales_ReceiptPrinter.jsp"});
            newParams.put("ID", new String[]{invoiceId + ""});

            CapturingResponse localOut = new CapturingResponse(response);
            runner.dispatchPageWithContext(new ParameterOverrideRequest(request, newParams), localOut, db, appState, "/emailtransaction.jsp", EmailTransactionPage.class, servletContext);
            // The captured output is printed only when debug logging is on.
            if (appState.debugLogging) {
                System.out.println(localOut);
            }
            // An exception at any step skips commit and close and is only printed to standard
            // output.
            db.commit();
            db.close();
        } catch (Exception ex) {
            ex.printStackTrace(System.out);

        }

    }

}
