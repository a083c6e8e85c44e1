/*
 * Serves a printable payslip: after page setup and a module 506 access check, it builds payslip
 * HTML for the sanitized ID parameter and writes it out with HTML headers and a thirty-minute
 * cache.
 */
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet(name = "Fin_PayRollPrintSlip", urlPatterns = {"/Fin_PayRollPrintSlip", "/Fin_PayRollPrintSlip.jsp"})
public class PayRollPrintSlipServlet extends PayRollSchedulePageBase {
	 
	@Override
	public void processRequest( HttpServletRequest request, HttpServletResponse response, MySqlDatabase db, UserContext user )
 throws java.io.IOException {
            renderPage( request, response, user, db );
            hasModuleAccess(request, user, db, "506", true);
            StringBuilder html = new StringBuilder();
            this.appendString(html, buildPayslipHtml(db, user, this.getSanitizedParam(request, "ID"), false));
            this.setHtmlHeaders(response);
            this.setCacheThirtyMinutes(response);
            // Output goes straight to the response writer, unlike the manage-items page, which
            // hands its HTML to renderResponse.
            this.printObject(response.getWriter(), html);
        }

	@Override
	public String getServletInfo()
	{
		return "Servlet/Page Fin_PayRollPrintSlip";
	}

}
