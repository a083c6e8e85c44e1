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
                id = String.valueOf(getIntParam(request, "ID"));
                String sql = "SELECT * FROM `bankacc` where `ID`=" + id;
                rs = db.query(sql);
                rs.next();
                
                appendRaw(reply, "<table class=\"table table-condensed table-striped\">"
                        + "<tr><td>ID:</td>"
                        + "<td>" + rs.getString("ID") + "</td>"
                        + "</tr>"
                        + "<tr>"
                        + "<td>" + translateText(user,"Status")+ ": </td>"
                        + "<td>");
                if(hasIntValue(rs.getString("Status"),1)){
                    appendRaw(reply,translateText(user,"Enabled"));
                }else{
                    appendRaw(reply,translateText(user,"Disabled"));
                }
                
                appendRaw(reply,"       </td></tr>"+
                        "<tr><td>" + translateText(user, "Account Number") + ":</td>"
                        + "<td>" + rs.getString("AccNumber") + "</td>"
                        + "</tr>"
                        + "<tr>"
                        + "<td>" + translateText(user, "Bank Name") + ":</td>"
                        + "<td>" + rs.getString("BankName") + "</td>"
                        + "</tr>"
                        + "<tr>"
                        + "<td>" + translateText(user, "Account Type") + ":</td>"
                        + "<td>" + rs.getString("AccType") + "</td>"
                        + "</tr>"
                        + "<tr>"
                        + "<td>" + translateText(user, "Account Name") + ":</td>"
                        + "<td>" + rs.getString("AccName") + "</td>"
                        + "</tr>"
                        + "<tr>"
                        + "<td>" + translateText(user, "Currency") + ":</td>"
                        + "<td>" + user.getCurrencyEntityById(rs.getInt("Currency")) + "</td>"
                        + "</tr>"
                );
                if (user.isMultiOfficeLocation()) {
                    appendRaw(reply, ""
                            + "<tr><td>" + user.getOfficeLocationLabel() + " ID:</td>"
                            + "<td>" + rs.getString("LocationID") + "</td>"
                            + "</tr>");
                }
                appendRaw(reply, "</table>  \n");
                rs.close();
                break;
        }
        renderResponse(request, response, db, user,
                translateText(user, "Bank Account") + " " + translateText(user, "Details"),
                reply,
                rpmode
        );
    }

    @Override
    public String getServletInfo() {
        return "Servlet/Page Fin_BankAccDetails";
    }

}
