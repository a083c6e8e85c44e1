/*
 * Works out the current week from Monday up to today and hands that range to the periodic
 * financial summary page. Both dates come from the database's UTC clock, and the start is found by
 * stepping back from today by the number of days since Monday. The two dates are converted to the
 * user's time zone and stored as the startDate and stopDate request attributes before the request
 * is dispatched.
 */
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet(name = "Dash_WklyFinSummary", urlPatterns = {"/Dash_WklyFinSummary", "/Dash_WklyFinSummary.jsp"})
public class WeeklyFinSummaryServlet extends BaseServlet {
    public WeeklyFinSummaryServlet() {
    }

    @Override
    public void processRequest(HttpServletRequest request
            , HttpServletResponse response, MySqlDatabase database, UserContext userContext)
    {
        this.renderPage(request, response,userContext,database);
        String startDate, stopDate;
        int dayoffset;

        // Today's date comes from the database's UTC clock, not the application server's clock.
        QueryResult rs = database.executeQuery("SELECT UTC_DATE() as `data`");
        rs.next();
        stopDate = rs.getString("data");
        rs = database.executeQuery("SELECT DAYOFWEEK('" + stopDate + "') as `data`");
        rs.next();
        dayoffset = rs.getInt("data");
        // DAYOFWEEK gives 1 for Sunday through 7 for Saturday; the switch turns this into days
        // since Monday, so Monday maps to 0 and Sunday to 6.
        switch (dayoffset)
        {
            case 1:
                dayoffset = 6;
                break;
            case 2:
                dayoffset = 0;
                break;
            case 3:
                dayoffset = 1;
                break;
            case 4:
                dayoffset = 2;
                break;
            case 5:
                dayoffset = 3;
                break;
            case 6:
                dayoffset = 4;
                break;
            case 7:
                dayoffset = 5;
                break;
        }

        // For example, on a Wednesday (DAYOFWEEK 4) the offset is 2, so the start date is two days
        // back, on Monday.
        rs = database.executeQuery("SELECT DATE_SUB('" + stopDate + "', INTERVAL " + dayoffset + " DAY) as `data`");
        rs.next();
        startDate = rs.getString("data");

        // Both dates are converted to the user's zone using timeZoneOffset before the summary page
        // reads them.
        request.setAttribute("startDate", convertDateFromZone(userContext.timeZoneOffset, startDate, ""));
        request.setAttribute("stopDate", convertDateFromZone(userContext.timeZoneOffset, stopDate, ""));
        this.dispatchPage(request, response, database, userContext, "/Dash_PFinSummary.jsp",PFinSummaryDashboardServlet.class );
    }

    @Override
    public String getServletInfo() {
        return "Servlet/Page Reports_PeriodicFsummaryDetails";
    }
}
