/*
 * Shows one bank account as an HTML table of its ID, status, number, bank, type, name, currency
 * and, for multi-location users, location. For rpMode 1, 2, 4 or 5 nothing is added, so
 * renderResponse gets an empty reply under the same title; any other value reads the ID parameter,
 * loads that bankacc row and fills the table.
 */
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet(name = "Fin_BankAccDetails", urlPatterns = {"/Fin_BankAccDetails", "/Fin_BankAccDetails.jsp"})
public class BankAccountDetailsServlet extends BaseServlet {

    @Override
    public void processRequest(HttpServletRequest request, HttpServletResponse response, MySqlDatabase db, UserContext user) {
        renderPage(request, response, user, db);        
        String nextpage = getScriptName(request);
        StringBuilder reply = new StringBuilder();
        int rpmode = getIntParam(request, "rpMode");
        QueryResult rs;
       String id;
        switch (rpmode) {
            case 1:
            case 2:
            case 4:
            case 5:
                break;
            default:
                // The ID reaches the SQL as the decimal text of the int from getIntParam.
                id = String.valueOf(getIntParam(request, "ID"));
                String sql = "SELECT * FROM `bankacc` where `ID`=" + id;
                rs = db.query(sql);
                rs.next();
                
                // Row values are written into the table as stored; only the labels go through
                // translateLabel.
                appendString(reply, "<table class=\"table table-condensed table-striped\">"
                        + "<tr><td>ID:</td>"
                        + "<td>" + rs.getString("ID") + "</td>"
                        + "</tr>"
                        + "<tr>"
                        + "<td>" + translateLabel(user,"Status")+ ": </td>"
                        + "<td>");
                // Shows Enabled only when hasIntValue(Status, 1) holds; any other stored status
                // shows Disabled.
                if(hasIntValue(rs.getString("Status"),1)){
                    appendString(reply,translateLabel(user,"Enabled"));
                }else{
                    appendString(reply,translateLabel(user,"Disabled"));
                }
                
                appendString(reply,"       </td></tr>"+
                        "<tr><td>" + translateLabel(user, "Account Number") + ":</td>"
                        + "<td>" + rs.getString("AccNumber") + "</td>"
                        + "</tr>"
                        + "<tr>"
                        + "<td>" + translateLabel(user, "Bank Name") + ":</td>"
                        + "<td>" + rs.getString("BankName") + "</td>"
                        + "</tr>"
                        + "<tr>"
                        + "<td>" + translateLabel(user, "Account Type") + ":</td>"
                        + "<td>" + rs.getString("AccType") + "</td>"
                        + "</tr>"
                        + "<tr>"
                        + "<td>" + translateLabel(user, "Account Name") + ":</td>"
                        + "<td>" + rs.getString("AccName") + "</td>"
                        + "</tr>"
                        + "<tr>"
                        + "<td>" + translateLabel(user, "Currency") + ":</td>"
                        + "<td>" + user.getCurrencyEntityById(rs.getInt("Currency")) + "</td>"
                        + "</tr>"
                );
                // Shown only for multi-location users, and as the raw LocationID number.
                if (user.isMultiOfficeLocation()) {
                    appendString(reply, ""
                            + "<tr><td>" + user.getOfficeLocationLabel() + " ID:</td>"
                            + "<td>" + rs.getString("LocationID") + "</td>"
                            + "</tr>");
                }
                appendString(reply, "</table>  \n");
                // Closed before renderResponse, which runs for every mode.
                rs.close();
                break;
        }
        renderResponse(request, response, db, user,
                translateLabel(user, "Bank Account") + " " + translateLabel(user, "Details"),
                reply,
                rpmode
        );
    }

    @Override
    public String getServletInfo() {
        return "Servlet/Page Fin_BankAccDetails";
    }

}
