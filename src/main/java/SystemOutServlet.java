/*
 * Writes a "System.out contents:" heading followed by the text of the System.out file at the web
 * app's real path. readTextFileOrEmpty yields empty text when the file cannot be read.
 */
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet(
        name = "system_out",
        urlPatterns = {"/system.out"})
public class SystemOutServlet extends BaseServlet {

    @Override
    public void processRequest(HttpServletRequest request, HttpServletResponse response, MySqlDatabase db, UserContext user) throws java.io.IOException {

        String path = getRealPathOrSlash(getContext(), "System.out");
        response.getWriter().append("System.out contents:\n" + readTextFileOrEmpty(path));

    }

    @Override
    public String getServletInfo() {
        return "System.out";
    }

}
