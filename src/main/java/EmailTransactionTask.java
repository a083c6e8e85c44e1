/*
 * Renders and sends the transaction email for one journal entry on a background thread, after the
 * write request that created the entry has returned. It opens its own database connection from the
 * server configuration and overrides the request parameters so the page sees
 * a=Sales_JournalPrinter.jsp and ID=noteId. It then dispatches /emailtransaction.jsp through the
 * owning servlet. Any exception is printed to standard output and not rethrown, so a failed email
 * never reaches the user.
 */
import java.util.TreeMap;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

class EmailTransactionTask implements Runnable {
    final HttpServletRequest request;

    final HttpServletResponse response;

    final int noteId;

    final UserContext userContext;

    final ServletContext context;

    final SalesJournalWriteServlet servlet;

    EmailTransactionTask(SalesJournalWriteServlet salesJournalWriteServlet, HttpServletRequest request1, HttpServletResponse response1, int noteId1, UserContext userContext1, ServletContext context1) {
        servlet = salesJournalWriteServlet;
        request = request1;
        response = response1;
        noteId = noteId1;
        userContext = userContext1;
        context = context1;
    }

    @Override
    public void run() {
        try {
            // the request's own connection is closed by now: the task opens its own
            MySqlDatabase db = new MySqlDatabase(userContext.serverConfig.getProperty("DBHost"), userContext.serverConfig.getProperty("DBPort"), userContext.serverConfig.getProperty("DBName"), "");
            // Credentials are set only when the servlet runs in web mode; otherwise the connection
            // uses just host, port and database name.
            if (servlet.isWeb) {
                db.setPassword(userContext.serverConfig.getProperty("DBPass"));
                db.setUser(userContext.serverConfig.getProperty("DBUser"));
            }
            TreeMap<String, String[]> params = new TreeMap<>();
            params.put("a", new String[]{"Sales_JournalPrinter.jsp"});
            params.put("ID", new String[]{noteId + ""});
            servlet.dispatchPageWithContext(new ParameterOverrideRequest(request, params), new CapturingResponse(response), db, userContext, "/emailtransaction.jsp", EmailTransactionPage.class, context);
            db.close();
        } catch (Exception e) {
            e.printStackTrace(System.out);
        }
    }
}
