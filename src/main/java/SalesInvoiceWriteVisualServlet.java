/*
 * Renders the visual invoice-writing form after a module access check and a check that previous
 * balances are closed. When balances are still open, the user's error is set from the
 * SpecialException setting and the method returns before renderResponse. Otherwise scripts, the
 * visual invoice body and the invoice extra fields are added to one buffer in that order and
 * rendered.
 */
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet(name = "Sales_InvoiceWriteVisual", urlPatterns = {"/Sales_InvoiceWriteVisual",
        "/Sales_InvoiceWriteVisual.jsp"})
public class SalesInvoiceWriteVisualServlet extends InvoiceVisualWriter {

    
    
    
    
    @Override
    public void processRequest(HttpServletRequest request, HttpServletResponse response, MySqlDatabase db, UserContext user) {

        renderPage(request, response, user, db);

        hasModuleAccess(request, user, db, "12", true);
        
        final String scriptName = this.getScriptName(request);
        
        final StringBuilder sb = new StringBuilder();
        
        // The render mode comes from the request, unlike pages that use a fixed mode.
        final int rpMode = getIntParam(request, "rpMode");
        
        if (!BalanceCheck.checkPreviousBalancesClosed(request, sb, db, user)) {
            user.setError(user.getSettingText("SpecialException"));
            // Returning here skips renderResponse, so this method writes nothing for this request
            // itself.
            return;
        }

        writeScripts(request, sb, user, db, scriptName, true);
        
        this.writeVisualInvoice(request, sb, db, user, scriptName, true);

        writeExtraFields(request, sb, user, db, scriptName, "invoice");
        
        this.renderResponse(request, response, db, user, translateLabel(user, "Write " + user.getInvoiceLabel()) , sb, rpMode);
           

                
    }

    @Override
    public String getServletInfo() {
        return "Servlet/Page Sales_InvoiceWriteVisual";
    }
}
