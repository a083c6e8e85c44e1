/*
 * Echoes the current request's parameters in an alert and renders a POST form of ten text fields
 * that submits back to this same URL. Submitting the form therefore shows the values just sent,
 * and the value of name_0 is also passed to debugLog.
 */
import java.io.IOException;
import java.io.PrintWriter;
import java.sql.SQLException;

import javax.servlet.ServletException;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet(name = "get_post", urlPatterns = {"/get_post", "/get_post.jsp"})
public class GetPostServlet extends BaseServlet {

    @Override
    public void processRequest(HttpServletRequest request, HttpServletResponse resp, MySqlDatabase db,  UserContext uc) throws ServletException, IOException, SQLException {
        StringBuilder resps = new StringBuilder();
        // name_0 is the first field the loop below renders, so a submitted form sends a value for
        // it.
        debugLog(uc, getParamString(request,"name_0"));
        PrintWriter out = resp.getWriter();

        resp.setContentType("text/html");

        appendAlert(resps, dumpParameters(request).toString());
        appendString(resps, "<form method='post'>");

        int i = 0;

        // Produces fields name_0 through name_9, each with the matching label_0 through label_9.
        while (i < 10) {
            renderTextInput(resps, uc, "name_" + i, "label_" + i);
            i++;
        }

        appendString(resps, "<input type='submit' value='submit'/></form>");

        // The whole page is built in the builder and written in one call, after the content type
        // has been set.
        printObject(out, resps);
    }

    @Override
    public String getServletInfo() {
        return "Bar code caller";
    }

}
