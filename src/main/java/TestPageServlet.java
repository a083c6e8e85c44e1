/*
 * Writes the user context's latLon and geoAddress as two labelled plain-text lines, with caching
 * turned off. Values that have not been set print as they stand on the user object, null included.
 */
import java.io.PrintWriter;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet(
        name = "testpage",
        urlPatterns = {"/testpage","/testpage.jsp"})
public class TestPageServlet extends BaseServlet {
    @Override
    public void processRequest(HttpServletRequest request, HttpServletResponse response, MySqlDatabase db, UserContext user) throws java.io.IOException {
        setPlainTextHeaders(response);
        setNoCacheHeaders(response);
        PrintWriter out = response.getWriter();
    

        printString(out,"Lat/Lon: " + user.latLon +"\n");
        printString(out,"Area: " + user.geoAddress +"\n");
        

    }

    @Override
    public String getServletInfo() {
        return "Servlet/Page testpage";
    }
}
