/*
 * Streams a stored resource file from the ClientRes folder under the configured ClientResPath
 * root, after renderPage has run for the request. The ID parameter is turned into a single flat
 * file name by safeName. Requests that arrive through /getClientPrintTemplate look in the
 * PrintTemplates subfolder. The file is copied out unchanged, with optional cache headers and
 * content type taken from request parameters, and a request naming no existing file gets a 404
 * with no body.
 */
import java.io.File;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet(
        name = "getClientRes",
        urlPatterns = {"/getClientRes", "/getClientRes.jsp", "/getClientPrintTemplate"})
public class ClientResServlet extends BaseServlet {

    @Override
    public void processRequest(HttpServletRequest request, HttpServletResponse response, MySqlDatabase db, UserContext user) throws java.io.IOException {

        renderPage(request, response, user, db);

        File doc = new File(user.serverConfig.getProperty("ClientResPath") + "/ClientRes/" + clientResKey(request, response));
        if (doc.isFile()) {
            // The ch and chl checks are independent, so when both parameters are sent both cache
            // calls run: 31 days first, then 7 days.
            if (isNotNullString(getParam(request, "ch"))) {
                setCacheHeaders(response, 31, 24, 60);
            }
            if (isNotNullString(getParam(request, "chl"))) {
                setCacheHeaders(response, 7, 24, 60);
            }

            if (isNotNullString(getParam(request, "ctype"))) {
                response.setContentType(getParam(request, "ctype"));
            }

            copyFileToWriter(response.getWriter(), doc);
        } else {
            response.setStatus(HttpServletResponse.SC_NOT_FOUND);
        }

    }

    /** The file's path under ClientRes/, from its ID with what would lead out of the folder taken out; a page that names the file for the browser sets that header here. */
    protected String clientResKey(HttpServletRequest request, HttpServletResponse response) {
        // The subfolder is chosen by servlet path, not by a parameter; for example, ID "a/b.png"
        // sent to /getClientPrintTemplate resolves to "PrintTemplates/a-b.png".
        return (request.getServletPath().equals("/getClientPrintTemplate") ? "PrintTemplates/" : "") + safeName(getParamString(request, "ID"));
    }

    // Removes "../" and "..\" first, then turns any remaining slash or backslash into a dash, so
    // the result holds no path separator; for example, "../img/x.png" becomes "img/x.png" and then
    // "img-x.png".
    protected static String safeName(String key) {
        return key
                .replace("../", "")
                .replace("..\\", "")
                .replace('/', '-')
                .replace('\\', '-');
    }

    @Override
    public String getServletInfo() {
        return "Servlet/Page getClientRes";
    }
}
