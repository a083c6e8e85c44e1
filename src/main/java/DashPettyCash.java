/*
 * Renders the petty-cash dashboard panel for the logged-in user. It shows two links that reload it
 * for today or for the current week, a summary of the last transaction date and current balance,
 * and a placeholder that loads the ledger for the chosen range. The range ends today in UTC. With
 * a wk parameter, two MySQL queries move its start back to that week's Monday; otherwise it starts
 * today too.
 */
import java.util.HashMap;
import java.util.Map;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet(name = "Dash_PettyCash", urlPatterns = {"/Dash_PettyCash", "/Dash_PettyCash.jsp"})
public class DashPettyCash extends BaseServlet {

    @Override
    public void processRequest(HttpServletRequest request, HttpServletResponse response, MySqlDatabase mysqlTx, UserContext user) throws java.io.IOException {
        renderPage(request, response, user, mysqlTx, 2);

        hasModuleAccess(request, user, mysqlTx, "502", false, false);

        StringBuilder sbf = new StringBuilder();

        QueryResult Rs;


        String _SQL;

        String IsBeta = getScriptName(request);

        // Both ends default to the same UTC date, so without wk the ledger covers a single day.
        String fdate = getUtcDateString();
        String edate = fdate;

        if (isNotNullString(getParamString(request, "wk"))) {

            // MySQL does the weekday lookup on the date string, rather than Java date code.
            _SQL = "SELECT DAYOFWEEK('" + edate + "') as `data`";
            Rs = mysqlTx.executeQuery(_SQL);
            Rs.next();
            int x = Rs.getInt("data");
            // DAYOFWEEK returns 1 for Sunday; convert to the number of days since Monday
            switch (x) {
                case 1:
                    x = 6;
                    break;
                case 2:
                    x = 0;
                    break;
                case 3:
                    x = 1;
                    break;
                case 4:
                    x = 2;
                    break;
                case 5:
                    x = 3;
                    break;
                case 6:
                    x = 4;
                    break;
                case 7:
                    x = 5;
                    break;

            }
            // Subtracting the offset lands on Monday: a Wednesday has DAYOFWEEK 4, which becomes x
            // = 2, and two days back is Monday; a Sunday has 1, which becomes 6.
            _SQL = "SELECT DATE_SUB('" + edate + "', INTERVAL " + x + " DAY) as `data`";
            Rs = mysqlTx.executeQuery(_SQL);
            Rs.next();
            fdate = Rs.getString("data");
        }

        appendString(sbf, "<p ><a   onclick=\"pU.getData(this,'Dash_PettyCash.jsp?wk=1');return false;\" class=\"noaclickevent\" >"
                + translateLabel(user, "This Week")
                + "</a><a   onclick=\"pU.getData(this,'Dash_PettyCash.jsp');return false;\" class=\"noaclickevent\" style=\"margin-left:20px; margin-right:10px;\">"
                + translateLabel(user, "Today") + "</a></p>");

        Map<String, String> mappedVals = new HashMap<>();
        // The petty-cash summary is scoped to the current user's ID.
        mappedVals.put("UID", user.getUserId() + "");
        
        _SQL = "SELECT " + SqlQueries.buildPettyCashQuery(mappedVals);
        Rs = mysqlTx.executeQuery(_SQL);
        // The summary table is emitted only when the query yields a row; with none, the panel
        // shows just the links and the ledger.
        if (Rs.next()) {
            appendString(sbf, "<table class=\"table table-condensed table-striped\"><tbody>"
                    + "<tr><td>" + translateLabel(user, "Last Transaction Date") + ": </td> <td><span >   " + formatDateAmPm(user.dateFormat, Rs.getString("LastTransDate")) + "</span> </td> </tr>     \n"
                    + "<tr><td>" + translateLabel(user, "Current Balance") + ": </td> <td><span >  " + user.getCurrencyHtmlEntity()
                    + " " + formatNumber(Rs.getDouble("CurrentBal"), 2) + "</span> </td> </tr>     \n"
                    + "</tbody>" + "</table>");
        }

        // The placeholder id is prefixed with the getScriptName result, and the inline script
        // fills that same id from the ledger page, passing the user ID and fdate and edate as
        // startDate and stopDate.
        appendString(sbf, "<div id=\"" + IsBeta + "ledgercontents\" class=\"datatarget\" ></div><script> pU.geturl('Fin_PettyCashLedger.jsp?rpMode=1&getdata=1&ID=" + user.getUserId() + "&stopDate=" + edate + "&startDate=" + fdate + "','" + IsBeta + "ledgercontents')</script>");

        super.setHtmlHeaders(response);
        if (user.cacheDynamic) {
            super.setCacheFiveMinutes(response);
        }

        super.printObject(response.getWriter(), sbf);
    }

    @Override
    public String getServletInfo() {
        return "Servlet/Page Dash_PettyCash";
    }

}
