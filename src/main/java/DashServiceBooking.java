/*
 * Renders a service-booking calendar panel as an empty div plus an inline script that turns it
 * into a fullCalendar view. No query is built here: the calendar fetches its own events from
 * ServiceBooking_ViewChart.jsp and opens booking details on click.
 */
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet(name = "Dash_ServiceBooking", urlPatterns = {"/Dash_ServiceBooking", "/Dash_ServiceBooking.jsp"})
public class DashServiceBooking extends BankedCashServlet {

    @Override
    public void processRequest(HttpServletRequest request, HttpServletResponse response, MySqlDatabase mysqlTx, UserContext user) throws java.io.IOException {
        renderPage(request, response, user, mysqlTx, 2);

        hasModuleAccess(request, user, mysqlTx, "164", false, false);

        StringBuilder sbf = new StringBuilder();


        String IsBeta = getScriptName(request);

        // The div id and the jQuery selector share the getScriptName prefix, so the two must stay
        // in step. Events come from the ViewChart page with self=1. Editable false keeps drag and
        // resize off, and the empty error callback means a failed fetch shows no message. Clicking
        // an event opens the details page for event.id, titled with the event's title.
        appendString(sbf, "<div id='" + IsBeta + "sbookcalendar'></div><script> \n"
                + "$('#" + IsBeta + "sbookcalendar').fullCalendar({\n"
                + "\t\t\theader: {\n"
                + "\t\t\t\tright: 'month,agendaWeek,agendaDay,listWeek'\n"
                + "\t\t\t}\n"
                + "\t\t\t,defaultView: 'agendaWeek'\n"
                + ",nowIndicator:true\n"
                + "\t\t\t,editable: false\n"
                + "                       ,businessHours: true\n"
                + "\t\t\t,navLinks: true \n"
                + "\t\t\t,eventLimit: true \n"
                + "\t\t\t,events: {\n"
                + "\t\t\t\turl: 'ServiceBooking_ViewChart.jsp?rpMode=3&_noUI=1&self=1',\n"
                + "\t\t\t\terror: function() {\n"
                + "\t\t\t\t}\n"
                + "\t\t\t}\n"
                +"                       ,eventClick: function(event) {\n"
                + "            pU.load_atag_url('ServiceBooking_Details.jsp?_durl=1&ID='+event.id,event.title);\n"
                + "            return false;\n"
                + "    }\n"
                + "\t\t});\n"
                + "</script>");

        // The response is cached for five minutes only when the user's cacheDynamic flag is set.
        super.setHtmlHeaders(response);
        if (user.cacheDynamic) {
            super.setCacheFiveMinutes(response);
        }

        super.printObject(response.getWriter(), sbf);
    }

    @Override
    public String getServletInfo() {
        return "Servlet/Page Dash_ServiceBooking";
    }

}
