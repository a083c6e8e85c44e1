/*
 * Embeds the invoice aging summary in a dashboard. After the page setup and the access check for
 * module 13, it runs /Sales_InvoiceAgingSummary.jsp through InvoiceAgingSummaryServlet into a
 * capturing response, then writes the captured HTML out as its own response.
 */
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet(name = "Dash_AgingInvoiceSummary", urlPatterns = {"/Dash_AgingInvoiceSummary", "/Dash_AgingInvoiceSummary.jsp"})
public class AgingInvoiceSummaryServlet extends BaseServlet {

    @Override
    public void processRequest(HttpServletRequest request, HttpServletResponse response, MySqlDatabase db, UserContext user) throws java.io.IOException {
        renderPage(request, response, user, db, 2);
        hasModuleAccess(request, user, db, "13", false, false);
        StringBuilder sb = new StringBuilder();
        // Both attributes are set before the dispatch so that the dispatched page can read them
        // while it produces its output.
        request.setAttribute("rpMode", "1");
        request.setAttribute("_noUI", "1");
        CapturingResponse resp = new CapturingResponse(response);
        dispatchPage(request, resp, db, user, "/Sales_InvoiceAgingSummary.jsp", InvoiceAgingSummaryServlet.class);
        sb.append(resp.getContent());
        setHtmlHeaders(response);
        if (user.cacheDynamic) {
            setCacheFiveMinutes(response);
        }

        printObject(response.getWriter(), sb);
    }

    @Override
    public String getServletInfo() {
        return "Servlet/Page Dash_AgingInvoiceSummary";
    }

}
