/*
 * Embeds the signed-in user's own sales target view for the current month as a dashboard fragment.
 * Year, Month, UserID, rpMode 1 and _noUI 1 reach Target_User_View.jsp as request attributes.
 */
import java.util.Calendar;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet(
        name = "Dash_MySalesTarget",
        urlPatterns = {"/Dash_MySalesTarget", "/Dash_MySalesTarget.jsp"}
    )
public class DashMySalesTargetServlet extends BaseServlet {

    @Override 
	public void processRequest(HttpServletRequest request, HttpServletResponse response, MySqlDatabase db, UserContext userContext) 
 throws java.io.IOException {    
		 
	//Call this method to start our page rendering. 
	renderPage(request, response, userContext, db, 2);

	hasModuleAccess(request, userContext, db, "79", false, false);
	
	StringBuilder pageBuffer = new StringBuilder();
	
	// The zero-based month from the JVM default calendar is shifted to the range 1 to 12.
	int month = Calendar.getInstance().get(Calendar.MONTH);
	month = month + 1;
	
	int year = Calendar.getInstance().get(Calendar.YEAR);
	
	request.setAttribute("Year", year+"");
	
	// A two-digit month string, so 9 becomes 09.
	request.setAttribute("Month", (month<10? "0": "") +month+"");
	
	request.setAttribute("UserID", userContext.getUserId()+"");
	
	request.setAttribute("rpMode", "1");
	request.setAttribute("_noUI", "1");
	
	//Capture the output of the user target page
	CapturingResponse c = new CapturingResponse(response);
	
	// The target page writes into the CapturingResponse rather than the real response. Its HTML is
	// then copied into pageBuffer and sent once, after the headers are set.
	dispatchPage(request, c, db, userContext, "/Target_User_View.jsp", UserSalesTargetsServlet.class);
	
	appendString(pageBuffer, c.getContent());
	
	setHtmlHeaders(response);
	if(userContext.cacheDynamic) setCacheFiveMinutes(response);
	printObject(response.getWriter(),pageBuffer);
	 }
	
	@Override 
	 public String getServletInfo() {
			 return "Servlet/Page Dash_MySalesTarget";
		}
    
}
