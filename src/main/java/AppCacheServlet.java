/*
 * Serves a fixed HTML page at /appcache.html whose html element names login.appcache as its cache
 * manifest. The response carries HTML headers and a one-year cache lifetime. renderPage is left
 * empty, so all output comes from processRequest.
 */
import java.io.PrintWriter;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet(name = "appcache", urlPatterns = {"/appcache.html"})
public class AppCacheServlet extends BaseServlet {

    @Override
    public String getServletInfo() {
        return "login form";
    }
 
    @Override
     protected void renderPage(HttpServletRequest request, HttpServletResponse response, UserContext user, MySqlDatabase db, int mode) {
        //do nothing here
    }

    @Override
    public void processRequest(HttpServletRequest request, HttpServletResponse response, MySqlDatabase db, UserContext user) throws java.io.IOException {

        // Headers are set before getWriter is called so they are part of the response before any
        // body is written.
        setHtmlHeaders(response);
        setCacheOneYear(response);
        PrintWriter out = response.getWriter();
        printString(out, "<html manifest=\"login.appcache\">\n<body>Empty content</body></html>");
    }

}
