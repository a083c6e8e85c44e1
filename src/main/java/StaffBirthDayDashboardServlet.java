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
        hasModuleAccess(request, userContext, database, "173", false, false);

        final StringBuilder _OutInstance = new StringBuilder();
        String tdyeven = "";


        final String cpage = getScriptName(request);
        final String _SQL = buildLocationFilter(request, userContext, database);

        final Map<String, String> params = new HashMap<String, String>();
        params.put("Status", "1");
        if (isNotBlank(_SQL)) {
            params.put("LocationID", _SQL);
        }
        params.put("MonthDay", formatTodayWith("MM-dd"));
        params.put("Month", formatTodayWith("MM"));

        final boolean allowed = userContext.hasAccessId(175);

        String strclr[] = {"odd", "even"};
        int __1 = 0;
        int slip_no = 0;
        String st = null;
        final QueryResult _QueryResult = database.query("SELECT " + SqlQueries.staffBirthdaysOnDayQuery(params));
        if (_QueryResult.getRowCount() > 0) {
            appendString(_OutInstance, "<h3 class=\"left\">" + translateLabel(userContext, "Today") + "</h3>"
                    + "<table class=\" table table-condensed table-striped table-hover\" >"
                    + "   \t<thead>"
                    + "       <tr>"
                    + "<th>" + translateLabel(userContext, "Name") + "</th>"
                    + "<th>" + translateLabel(userContext, "Dept") + "</th>"
                    + "       </tr>"
                    + "       </thead>"
                    + "       <tbody>");
            while (_QueryResult.next()) {
                if (__1 == 1) {
                    __1 = 0;
                } else {
                    __1 = 1;

                }
                slip_no++;
                st = "<a href='Admin_StaffDetails.jsp?_durl=1&ID=" + _QueryResult.getString("ID") + "' title='View Info'>" + _QueryResult.getString("FullName") + "</a>";
                if (!allowed) {
                    st = _QueryResult.getString("FullName");
                }
                appendString(_OutInstance, "<tr class=\"" + strclr[__1]
                                + "\">"
                                + "<td>" + st + "</td>"
                                + "<td>" + _QueryResult.getString("Depts") + "</td>"
                                + "\t\t   </tr>"
                );
            }
            _QueryResult.close();
            appendString(_OutInstance, "</tbody>   \t<tfoot>       <tr><th>"
                    + translateLabel(userContext, "Total") + "</th>"
                    + "<th>" + slip_no + "</th>"
                    + "       </tr>"
                    + "       </tfoot>"
                    + "     </table>");
        }

        slip_no = 0;
        int __2 = 0;

        final QueryResult _QueryResult2 = database.query("SELECT " + SqlQueries.staffBirthdaysInMonthQuery(params));
        if (_QueryResult2.getRowCount() > 0) {
            appendString(_OutInstance, "<h3 class=\"left\">" + translateLabel(userContext, "This Month") + "</h3>"
                    + "<table class=\" table table-condensed table-striped table-hover\" >"
                    + "   \t<thead>"
                    + "       <tr>"
                    + "<th>" + translateLabel(userContext, "Date") + "</th>"
                    + "<th>" + translateLabel(userContext, "Name") + "</th>"
                    + "<th>" + translateLabel(userContext, "Dept") + "</th>"
                    + "       </tr>"
                    + "       </thead>"
                    + "       <tbody>");
            while (_QueryResult2.next()) {
                if (__2 == 1) {
                    __2 = 0;
                } else {
                    __2 = 1;

                }
                slip_no++;
                st = "<a href='Admin_StaffDetails.jsp?_durl=1&ID=" + _QueryResult2.getString("ID") + "' title='View Info'>" + _QueryResult2.getString("FullName") + "</a>";
                if (!allowed) {
                    st = _QueryResult2.getString("FullName");
                }
                appendString(_OutInstance, "<tr class=\"" + strclr[__2]
                                + "\">"
                                + "<td>" + _QueryResult2.getString("DayOfBirth") + "</td>"
                                + "<td>" + st + "</td>"
                                + "<td>" + _QueryResult2.getString("Depts") + "</td>"
                                + "\t\t   </tr>"
                );
            }
            _QueryResult2.close();
            appendString(_OutInstance, "</tbody>   \t<tfoot>       <tr><th>"
                    + translateLabel(userContext, "Total") + "</th>"
                    + "<th colspan=\"2\" >" + slip_no + "</th>"
                    + "       </tr>"
                    + "       </tfoot>"
                    + "     </table>");
        }
        setHtmlHeaders(response);
        if (userContext.canDelete) {
            setCacheFiveMinutes(response);
        }
        printObject(response.getWriter(), _OutInstance);

    }


    @Override
    public String getServletInfo() {
        return "Servlet/Page Dash_StaffBirthDay";
    }

}
