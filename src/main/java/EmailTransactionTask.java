import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

class EmailTransactionTask implements Runnable {
    final HttpServletRequest request;

    final HttpServletResponse response;

    final MySqlDatabase db;

    final UserContext userContext;

    final SalesJournalWriteServlet servlet;

    EmailTransactionTask(SalesJournalWriteServlet salesJournalWriteServlet, HttpServletRequest request1, HttpServletResponse response1, MySqlDatabase database, UserContext userContext1) {
        servlet = salesJournalWriteServlet;
        request = request1;
        response = response1;
        db = database;
        userContext = userContext1;
    }

    @Override
    public void run() {
        try {
            servlet.dispatchPage(request, new CapturingResponse(response), db, userContext, "/emailtransaction.jsp", EmailTransactionPage.class);
        } catch (Exception e) {
            e.printStackTrace(System.out);
        }
    }
}
