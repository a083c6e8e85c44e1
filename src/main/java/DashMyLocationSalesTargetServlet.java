/*
 * Embeds this month's sales target view for the user's location in a dashboard panel. It sets
 * Year, Month, LocationID, rpMode 1 and _noUI 1 as request attributes and dispatches
 * Target_Location_View.jsp into a CapturingResponse. The captured HTML is then written out with
 * HTML headers and an optional five-minute cache.
 */
import java.util.Calendar;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet(
        name = "Dash_MyLocationSalesTarget",
        urlPatterns = {"/Dash_MyLocationSalesTarget", "/Dash_MyLocationSalesTarget.jsp"}
    )

public class DashMyLocationSalesTargetServlet extends BaseServlet{

	@Override
	public void processRequest(HttpServletRequest request, HttpServletResponse response, MySqlDatabase db, UserContext userContext)
 throws java.io.IOException {
		
	//Call this method to start our page rendering. 
	renderPage(request, response, userContext, db, 2);

	hasModuleAccess(request, userContext, db, "225", false, false);
	
	StringBuilder pageBuffer = new StringBuilder();
	
	// Calendar.MONTH counts from 0, hence the +1. Month and year come from the JVM default time
	// zone, not the user's offset.
	int month = Calendar.getInstance().get(Calendar.MONTH);
	month = month + 1;
	
	int year = Calendar.getInstance().get(Calendar.YEAR);
	
	request.setAttribute("Year", year+"");
	
	// Pads to two digits: 3 becomes 03, and 11 stays 11.
	request.setAttribute("Month", (month<10? "0": "") +month+"");
	
	request.setAttribute("LocationID", userContext.getLocationId()+"");
	
	request.setAttribute("rpMode", "1");
	request.setAttribute("_noUI", "1");
	
	//Capture the output of the location target page
	CapturingResponse c = new CapturingResponse(response);
	
	dispatchPage(request, c, db, userContext, "/Target_Location_View.jsp", TargetLocationView.class);
	
	appendString(pageBuffer, c.getContent());
	
	setHtmlHeaders(response);
	if(userContext.cacheDynamic) setCacheFiveMinutes(response);
	printObject(response.getWriter(),pageBuffer);
	
	}
	
	@Override 
	public String getServletInfo() {
		return "Servlet/Page Dash_MyLocationSalesTarget";
	}
}
