import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Serves as a static page denoting the intention for assigning other page contents.
 */
@WebServlet(name = "blankpage", urlPatterns = {"/blankpage.html"})
public class BlankPageServlet extends BaseServlet {

    /**
     * Function that wouldn't be called in this page.
     *
     * @param request      The HttpServletRequest object relating to the client request.
     * @param response     The HttpServletResponse to the client request
     * @param userContext  Instance containing the user session details and configuration settings etc
     * @param db           Database connection object
     * @param resultPageId Numeric argument passed by the base servlet; unused here.
     */
    @Override
    protected void renderPage(HttpServletRequest request, HttpServletResponse response, UserContext userContext, MySqlDatabase db, int resultPageId) {
        //do nothing since un needed
    }

    /**
     * Generates fixed html for this blankpage
     *
     * @param request     The HttpServletRequest object relating to the client request.
     * @param response    Servlet response mapping to the client request.
     * @param db          Database connection object.
     * @param userContext The current user's session context.
     */
    @Override
    public void processRequest(HttpServletRequest request, HttpServletResponse response, MySqlDatabase db, UserContext userContext) throws java.io.IOException {
        // The page is fixed HTML, so it is sent as HTML and may be cached for a week.
        setHtmlHeaders(response);
        setCacheOneWeek(response);

        StringBuilder html = new StringBuilder();
        appendString(html, "<!DOCTYPE html><html>\n"
                + "<head>");
        // The script defines functions callable on this window. writePage replaces the whole
        // document, and setHeadHtml replaces the head markup. putContent and setBodyHtml only log
        // to the console.
        appendString(html, "<script type=\"text/javascript\">"
                + "function writePage(content){"
                + "console.log('Blankpage WritePage called');\n"
                + "document.open('text/html', 'replace');"
                + "document.write(content);"
                + "document.close();"
                + "}"
                + "function putContent(pc){"
                + "console.log('Blankpage putContent called');\n"
                + "}"
                + "function setHeadHtml(content){"
                + "console.log('Blankpage setHeadHTMLContent called');\n"
                + "document.getElementsByTagName(\"head\")[0].innerHTML=content;"
                + "}"
                + "function setBodyHtml(content){"
                + "console.log('Blankpage setBodyHTMLContent called');\n"
                + "}"
                + "</script></head>"
                + "<body>"
                + "<p>This is a blank Page Intented for replacement</p>"
                + "</body></html>");
        // The assembled page is written directly to the response writer. No database work happens
        // here.
        printObject(response.getWriter(), html);
    }

    /**
     * @return the servlet info.
     */
    @Override
    public String getServletInfo() {
        // This info string identifies the servlet in container listings.
        return "blankpage form";
    }

}
