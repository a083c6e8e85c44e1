import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet(name = "Dash_TodoView", urlPatterns = {"/Dash_TodoView", "/Dash_TodoView.jsp"})
public class TodoViewDashboardServlet extends BaseServlet {


    @Override
    public void processRequest(HttpServletRequest request, HttpServletResponse response,
                               MySqlDatabase database, UserContext userContext) throws java.io.IOException {
        renderPage(request, response, userContext, database, 2);
        hasModuleAccess(request, userContext, database, "48", false, false);

        final StringBuilder _OutInstance = new StringBuilder();

        final String cpage = getScriptName(request);

        appendString(_OutInstance, "<table  class=\"table table-condensed table-striped table-hover advtablesorter  removeifemptybody\"  >"
                + "<thead>"
                + "       <tr><th>" + translateLabel(userContext, "Time") + "</th>"
                + "<th colspan=\"2\" >" + translateLabel(userContext, "Task") + "</th>"
                + "       </tr>"
                + "</thead>"
                + "       <tbody>");

        // Selects only this user's rows with no DateDone and whose Date falls on UTC_DATE().
        // DATE_FORMAT with %r gives a 12-hour hh:mm:ss time with AM or PM.
        String _tQuery = "SELECT `ID`, DATE_FORMAT(`Date`,'%r') as `DateTime`, `Todo` FROM `todo` where "
                + " `UserID`='" + userContext.getUserId() + "' and `DateDone` is null and   Date(`Date`) = UTC_DATE() ";


        // DESC puts the latest time of day first.
        final QueryResult rs = database.query(_tQuery + " order by   `Date` DESC");
        int _tdy = 0;
        int rowParity = 0;

        String strclr[] = {"odd", "even"};
        while (rs.next()) {
            if (rowParity == 1) {
                rowParity = 0;
            } else {
                rowParity = 1;
            }
            _tdy++;

            // Striping flips before each row, so the first row is "even".
            appendString(_OutInstance, "<tr class=\"" + strclr[rowParity] + "\">"
                    + "<td>" + rs.getString("DateTime") + "</td>"
                    + "<td>" + rs.getString("Todo") + "</td>"
                    + "<td class=\"hideonprint\"><a href=\"User_TodoDone.jsp?_durl=1&ID=" + rs.getString("ID") + "\">" + translateLabel(userContext, "Done ") + "</a></td>"
                    + "\t   </tr>");
        }
        rs.close();
        appendString(_OutInstance, "</tbody>     </table>");

        setHtmlHeaders(response);
        if (userContext.cacheDynamic) {
            setCacheFiveMinutes(response);
        }
        printObject(response.getWriter(), _OutInstance);

    }

    @Override
    public String getServletInfo() {
        return "Servlet/Page Dash_TodoView";
    }
}
