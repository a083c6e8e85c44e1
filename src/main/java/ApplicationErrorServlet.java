/*
 * Serves the application error page at two URL paths. It prepends a label to the inherited page
 * title and writes a heading followed by the ErrorMsg attribute read from the servlet context. The
 * processing and licence-check hooks are overridden with empty bodies, so handleRequest is the
 * only method here that writes output.
 */
import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet(name = "ApplicationError", urlPatterns = {
  "/ApplicationError", "/ApplicationError.jsp"
})
public class ApplicationErrorServlet extends BaseServlet {

    @Override
    public void processRequest(HttpServletRequest request, HttpServletResponse response,
      MySqlDatabase _db, UserContext _userContext) {          
        
    }

    @Override
    protected void checkLicense(HttpServletRequest request, HttpServletResponse response,
      MySqlDatabase _db, UserContext _userContext) {
                     
    }

    @Override
    protected void handleRequest(HttpServletRequest request, HttpServletResponse response) throws IOException {
        final PrintWriter out = response.getWriter();
        
        // The label is prepended rather than assigned, so any title already held in the inherited
        // field follows it.
        pageTitle = "Application Error " + pageTitle;
                             
        // ErrorMsg is whatever object was stored on the context; string concatenation turns a
        // missing attribute into the text null.
        printString(out, "<h3 class=\" name underline\">APPLICATION ERROR</h3><br/>" + getContext().getAttribute("ErrorMsg"));              
    }

    /**
     * Returns a short description of the servlet.
     *
     * @return a String containing servlet description
     */
    @Override
    public String getServletInfo() {
        return "About Page for the applcation";
    }

}
