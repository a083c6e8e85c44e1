/*
 * Overrides handleRequest, which gets only the request and response, and writes two fixed lines of
 * plain text with caching turned off. The first string carries no newline of its own.
 */
import java.io.PrintWriter;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet(
        name = "testpage2",
        urlPatterns = {"/testpage2","/testpage2.jsp"})
public class TestPage2Servlet extends BaseServlet {

    @Override
    public void handleRequest(HttpServletRequest request, HttpServletResponse response) throws java.io.IOException {
        setPlainTextHeaders(response);
        setNoCacheHeaders(response);
        PrintWriter out = response.getWriter();


        printString(out,"Sample page content");
        printString(out,"Content 2\n");
        

    }
}
