/*
 * Answers requests to accp_sim and accp_sim.jsp with a plain-text body of 30 lines, each an index
 * from 0 to 29 followed by the value randomNumberWithDigits(6) returns.
 */
import java.io.PrintWriter;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet(name = "accp_sim", urlPatterns = { "/accp_sim", "/accp_sim.jsp" })
public class BarCodeCallerServlet extends AccountBasePage {
	@Override
	public void processRequest(HttpServletRequest request, HttpServletResponse response, MySqlDatabase db, UserContext uc) throws java.io.IOException {
		StringBuilder ret = new StringBuilder();
		// All 30 lines are collected in ret first and then written with a single printObject call.
		for (int i = 0; i < 30; i++) {
			appendString(ret, i + ": " + randomNumberWithDigits(6) + "\n");
		}
		PrintWriter out = response.getWriter();
		response.setContentType("text/plain");
		printObject(out, ret);
	}

	@Override
     public String getServletInfo() {
		return "Bar code caller";

	}

}
