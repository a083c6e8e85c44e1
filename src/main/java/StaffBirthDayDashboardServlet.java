/*
 * Builds an HTML fragment with two tables of active staff: those whose birthday is today, and
 * those born in the current month. Both lookups use one parameter map holding status, an optional
 * location filter, and today's month-day and month. Each table is written only when its query
 * returns rows, so the fragment can be empty. Names link to the staff details page only for users
 * holding access id 175, and the buffer is written out once the headers are set.
 */
import java.util.HashMap;
import java.util.Map;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet(name = "Dash_StaffBirthDay", urlPatterns = {"/Dash_StaffBirthDay", "/Dash_StaffBirthDay.jsp"})
public class StaffBirthDayDashboardServlet extends BaseServlet {

    @Override
    public void processRequest(HttpServletRequest request, HttpServletResponse response,
                               MySqlDatabase database, UserContext userContext) throws java.io.IOException {

        renderPage(request, response, userContext, database, 2);
        // Runs after renderPage and before any query, with module code "173".
        hasModuleAccess(request, userContext, database, "173", false, false);

        final StringBuilder html = new StringBuilder();


        final String cpage = getScriptName(request);
        final String locationIds = buildLocationFilter(request, userContext, database);

        // One map feeds both queries below, so a key added here changes both the today list and
        // the month list.
        final Map<String, String> params = new HashMap<String, String>();
        params.put("Status", "1");
        // LocationID is added only when the location filter is non-blank; otherwise the queries
        // get no location key at all.
        if (isNotBlank(locationIds)) {
            params.put("LocationID", locationIds);
        }
        // Today's date is formatted twice: "MM-dd" for the same-day match and "MM" for the month
        // match. On 14 March these are "03-14" and "03".
        params.put("MonthDay", formatTodayWith("MM-dd"));
        params.put("Month", formatTodayWith("MM"));

        final boolean allowed = userContext.hasAccessId(175);

        // shade indexes strclr and flips before each row. The first row gets 1 ("even"), the
        // second 0 ("odd"), and so on.
        String strclr[] = {"odd", "even"};
        int shade = 0;
        int slip_no = 0;
        String st = null;
        // The builder supplies the text after SELECT, so the keyword is prefixed here.
        final QueryResult rs = database.query("SELECT " + SqlQueries.staffBirthdaysOnDayQuery(params));
        // The header, rows and footer are emitted only for at least one row, and the result is
        // closed only inside this branch.
        if (rs.getRowCount() > 0) {
            appendString(html, "<h3 class=\"left\">" + translateLabel(userContext, "Today") + "</h3>"
                    + "<table class=\" table table-condensed table-striped table-hover\" >"
                    + "   \t<thead>"
                    + "       <tr>"
                    + "<th>" + translateLabel(userContext, "Name") + "</th>"
                    + "<th>" + translateLabel(userContext, "Dept") + "</th>"
                    + "       </tr>"
                    + "       </thead>"
                    + "       <tbody>");
            while (rs.next()) {
                if (shade == 1) {
                    shade = 0;
                } else {
                    shade = 1;

                }
                slip_no++;
                st = "<a href='Admin_StaffDetails.jsp?_durl=1&ID=" + rs.getString("ID") + "' title='View Info'>" + rs.getString("FullName") + "</a>";
                // Without access id 175 the plain name replaces the link built on the line above.
                if (!allowed) {
                    st = rs.getString("FullName");
                }
                appendString(html, "<tr class=\"" + strclr[shade]
                                + "\">"
                                + "<td>" + st + "</td>"
                                + "<td>" + rs.getString("Depts") + "</td>"
                                + "\t\t   </tr>"
                );
            }
            rs.close();
            // The footer's second cell shows slip_no, the number of rows printed in this table.
            appendString(html, "</tbody>   \t<tfoot>       <tr><th>"
                    + translateLabel(userContext, "Total") + "</th>"
                    + "<th>" + slip_no + "</th>"
                    + "       </tr>"
                    + "       </tfoot>"
                    + "     </table>");
        }

        // The counter is reset so the month table totals only its own rows, and shade2 restarts
        // the striping at "even".
        slip_no = 0;
        int shade2 = 0;

        // Uses the same params map, so the month list applies the same status and location filter
        // as today's list.
        final QueryResult rs2 = database.query("SELECT " + SqlQueries.staffBirthdaysInMonthQuery(params));
        if (rs2.getRowCount() > 0) {
            appendString(html, "<h3 class=\"left\">" + translateLabel(userContext, "This Month") + "</h3>"
                    + "<table class=\" table table-condensed table-striped table-hover\" >"
                    + "   \t<thead>"
                    + "       <tr>"
                    + "<th>" + translateLabel(userContext, "Date") + "</th>"
                    + "<th>" + translateLabel(userContext, "Name") + "</th>"
                    + "<th>" + translateLabel(userContext, "Dept") + "</th>"
                    + "       </tr>"
                    + "       </thead>"
                    + "       <tbody>");
            while (rs2.next()) {
                if (shade2 == 1) {
                    shade2 = 0;
                } else {
                    shade2 = 1;

                }
                slip_no++;
                st = "<a href='Admin_StaffDetails.jsp?_durl=1&ID=" + rs2.getString("ID") + "' title='View Info'>" + rs2.getString("FullName") + "</a>";
                if (!allowed) {
                    st = rs2.getString("FullName");
                }
                appendString(html, "<tr class=\"" + strclr[shade2]
                                + "\">"
                                + "<td>" + rs2.getString("DayOfBirth") + "</td>"
                                + "<td>" + st + "</td>"
                                + "<td>" + rs2.getString("Depts") + "</td>"
                                + "\t\t   </tr>"
                );
            }
            rs2.close();
            appendString(html, "</tbody>   \t<tfoot>       <tr><th>"
                    + translateLabel(userContext, "Total") + "</th>"
                    + "<th colspan=\"2\" >" + slip_no + "</th>"
                    + "       </tr>"
                    + "       </tfoot>"
                    + "     </table>");
        }
        setHtmlHeaders(response);
        // Five-minute caching headers are added only when the user context's cacheDynamic flag is
        // set.
        if (userContext.cacheDynamic) {
            setCacheFiveMinutes(response);
        }
        printObject(response.getWriter(), html);

    }


    @Override
    public String getServletInfo() {
        return "Servlet/Page Dash_StaffBirthDay";
    }

}
