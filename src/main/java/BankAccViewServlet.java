/*
 * Renders a dashboard table of active bank accounts, with each balance and its currency, account
 * number and bank name, written straight to the response with HTML headers and optional
 * five-minute caching.
 */
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet(name = "Dash_BankAccView", urlPatterns = {"/Dash_BankAccView", "/Dash_BankAccView.jsp"})
public class BankAccViewServlet extends BaseServlet {

    @Override
    public void processRequest(HttpServletRequest request, HttpServletResponse response, MySqlDatabase db, UserContext user) throws java.io.IOException {
        renderPage(request, response, user, db, 2);
        hasModuleAccess(request, user, db, "7", false, false);

        StringBuilder sb = new StringBuilder();
        String nx = getScriptName(request);
        sb.append("<table class=\" table table-condensed table-striped table-hover\" >" + "  \t").append("<thead><tr>");
        sb.append("<th>").append(translateLabel(user, "Balance")).append("</th>");
        sb.append("<th>").append(translateLabel(user, "Acc Number")).append("</th>");
        sb.append("<th>").append(translateLabel(user, "Bank Name")).append("</th>");
        sb.append("</tr>").append("</thead>").append("<tbody>");
        // Only rows with Status 1 are listed, highest ID first; an empty result still produces the
        // header row and an empty body.
        QueryResult rs = db.runQuery("SELECT * FROM `bankacc` where `Status`=1  order by `ID` DESC");
        int h = 0;
        int odd = 0;
        String[] zss = {"odd", "even"};
        while (rs.next()) {
            // odd starts at 0 and flips before each row, so the first row gets zss[1] ("even"),
            // the second zss[0] ("odd"), and so on.
            if (odd == 1) {
                odd = 0;
            } else {
                odd = 1;
            }
            h++;
            sb.append("<tr class=\"").append(zss[odd]).append("\">");
            // The currency prefix comes from the user context's lookup of the row's Currency ID,
            // followed by the formatted CurrentBal.
            sb.append("<td>").append(user.getCurrencyEntityById(rs.getInt("Currency"))).append(" ").append(formatDouble(rs.getDouble("CurrentBal"))).append("</td>");
            sb.append("<td>").append(rs.getString("AccNumber")).append("</td>");
            sb.append("<td>").append(rs.getString("BankName")).append("</td>\t\t \n");

            sb.append("\t\t   </tr>");

        }
        rs.close();
        sb.append("</tbody>    </table>");
        setHtmlHeaders(response);
        // Caching is allowed only when the user context enables dynamic caching.
        if (user.cacheDynamic) {
            setCacheFiveMinutes(response);
        }

        printObject(response.getWriter(), sb);
    }

    @Override
    public String getServletInfo() {
        return "Servlet/Page Dash_BankAccView";
    }

}
