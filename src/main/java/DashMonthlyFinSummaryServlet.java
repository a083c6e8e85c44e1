/*
 * Works out the span from the first day of the current UTC month to today. It forwards to
 * Dash_PFinSummary.jsp with that span as the startDate and stopDate request attributes, rendering
 * nothing itself.
 */
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet(
        name = "Dash_MnthlyFinSummary",
        urlPatterns = {"/Dash_MnthlyFinSummary", "/Dash_MnthlyFinSummary.jsp"}
    )
public class DashMonthlyFinSummaryServlet extends BaseServlet {

	 @Override 
	 public void processRequest(HttpServletRequest request, HttpServletResponse response, MySqlDatabase db, UserContext userContext) 
	 {    
		 
	//Call this method to start our page rendering. 
	renderPage(request, response, userContext, db);
	
	
	QueryResult date = db.query("SELECT DAYOFMONTH(UTC_DATE()) as `data2`, UTC_DATE() as `data`");
	
	date.next();
	
	String val = date.getString("data");
	String val2 = val;
	
	int day = date.getInt("data2");
	
	//Step back to the first day of the current month
	if(day != 1) {
		// Subtracting day-1 days lands on day 1; for example, on day 17 the query subtracts 16
		// days. On day 1 this is skipped and val2 keeps today's value.
		date = db.query("SELECT DATE_SUB('"+val+"', INTERVAL "+ (day-1) +" DAY) as `Data`");
		date.next();
		val2 = date.getString("Data");
	}
	
	// Both ends pass through convertDateFromZone with the user's timeZoneOffset before the target
	// page reads them.
	request.setAttribute("startDate", convertDateFromZone(userContext.timeZoneOffset, val2, ""));
	request.setAttribute("stopDate", convertDateFromZone(userContext.timeZoneOffset, val, ""));
	
	//Forward to the financial summary dashboard page
	dispatchPageSafely(request, response, db, userContext, "/Dash_PFinSummary.jsp", PFinSummaryDashboardServlet.class);
	
	}
	
	 @Override 
	 public String getServletInfo() {
			 return "Servlet/Page Dash_MnthlyFinSummary";
		}
}
