/*
 * Returns an HTML page with an empty log textarea and a script that defines logdata, which appends
 * a line to that textarea. On load the script checks whether the browser exposes fetch on window
 * and logs 'fetch not found' if it does not. No database or request data is used.
 */
import java.io.IOException;
import java.io.PrintWriter;
import java.sql.SQLException;

import javax.servlet.ServletException;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet(name = "test_offline", urlPatterns = {"/test_offline", "/test_offline.jsp"})
public class OfflineTestServlet extends AccountBasePage {

    @Override
    public void processRequest(HttpServletRequest request, HttpServletResponse resp, MySqlDatabase db,  UserContext uc) throws ServletException, IOException, SQLException {
        StringBuilder resps = new StringBuilder();
        // The Java literal '\\n' becomes '\n' in the JavaScript, so each logdata call starts a new
        // line in the textarea.
        appendString(resps, "<textarea id='logarea' rows='20' style='width:100%'></textarea>"+
                "<script> function logdata(data){document.getElementById('logarea').value=document.getElementById('logarea').value+'\\n'+data;}"
                + "if(!('fetch' in window)) logdata('fetch not found');</script>");
        PrintWriter out = resp.getWriter();



        resp.setContentType("text/html");
        printObject(out, resps);
    }

    @Override
    public String getServletInfo() {
        return "Bar code caller";
    }

}
