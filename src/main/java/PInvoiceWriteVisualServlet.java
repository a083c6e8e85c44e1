/*
 * Renders the visual proforma entry page: scripts, the visual invoice layout and the extra fields
 * of `invoicep`, then the shared response. Module access is checked first, and the page is
 * produced only once previous balances are closed.
 */
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet(name = "Sales_PInvoiceWriteVisual", urlPatterns = { "/Sales_PInvoiceWriteVisual","/Sales_PInvoiceWriteVisual.jsp" })
public class PInvoiceWriteVisualServlet extends InvoiceVisualWriter { 

	@Override
	public void processRequest(HttpServletRequest request, HttpServletResponse response,  MySqlDatabase db, UserContext user) {

		renderPage(request, response,   user, db);
		hasModuleAccess(request,user, db,  "14" , true);

		final String pg = getScriptName(request);

		StringBuilder builder= new StringBuilder();
		
		final int rpMode = getIntParam(request, "rpMode");

		// check previous balances should be closed before you can make any transaction
		if (!BalanceCheck.checkPreviousBalancesClosed(request, builder, db ,user)) {
			user.setError(user.getSettingText("SpecialException"));
			// Returning here skips renderResponse, so a blocked request gets no page from this
			// method; only the error set on the user remains.
			return;
		}
		writeScripts( request,  builder, user, db, pg , false);
		writeVisualInvoice( request,  builder, db, user, pg , false);
		writeExtraFields( request,  builder, user, db,  pg  , "invoicep");
		
		renderResponse(request, response, db, user, translateLabel(user,"Write "+user.getQuotationLabel() ), builder , rpMode );

	}

	@Override
	public String getServletInfo() {
		return "Servlet/Page Sales_PInvoiceWriteVisual";
	}

}
