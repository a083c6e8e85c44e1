/*
 * Lists customer price-level reductions. Only when rpMode is outside 1 to 5 does it query every
 * customer_dlevel row by ascending ID. It renders them as a table with an edit link per row,
 * framed above and below by an Add link that opens the edit page with ID 0. Modes 1 to 5 append
 * nothing before renderResponse writes the titled page.
 */
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet(name = "PriceDiscountLevel_Manage", urlPatterns = {"/PriceDiscountLevel_Manage", "/PriceDiscountLevel_Manage.jsp"})
public class PriceDiscountLevelServlet extends BankedCashServlet {
    @Override
    public void processRequest(HttpServletRequest request, HttpServletResponse response, MySqlDatabase db, UserContext user) {
        renderPage(request, response, user, db);
        // Checks access for module 209 before anything is built.
        hasModuleAccess(request, user, db, "209", true);
        getScriptName(request);
        StringBuilder buffer = new StringBuilder();
        int rpMode = getIntParam(request, "rpMode");
        switch (rpMode) {
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
                break;
            default:
                // The Add link opens the same edit page as the row links but passes ID 0.
                appendString(buffer, "<p class=\"left\"><a href=\"PriceDiscountLevel_Edit.jsp?_durl=1&ID=0\">" + translateLabel(user, "Add") + " " + user.getCustomerLabel() + " " + translateLabel(user, "Price Level Reduction") + "</a></p>");
                // No filter or limit is applied, so every level is listed, lowest ID first.
                String sql = "select * from `customer_dlevel`  order by `ID` asc  ";
                QueryResult rst = db.executeQuery(sql);
                appendString(buffer, "<table class=\"table table-condensed table-striped\"><thead><tr><th>ID</th><th>" + translateLabel(user, "Name") + "</th>" +
                        "<th>" + translateLabel(user, "Percent Reduction") + "</th>" +
                        "</tr>" +
                        "</thead><tbody>");
                int i = 0;
                while (rst.next()) {
                    i++;
                    // The ID cell also holds the edit link for that row's ID.
                    appendString(buffer, "<tr><td>" + rst.getString("ID") +
                            "<a title=\"" + translateLabel(user, "Edit") + " " + user.getCustomerLabel() + " " + translateLabel(user, "Price Level Reduction") + "\" href=\"PriceDiscountLevel_Edit.jsp?_durl=1&ID=" + rst.getString("ID") + "\"><i class=\"taskicon fa fa-pencil\"/></a></td>" +
                            "<td>" + rst.getString("Name") + "</td>" +
                            "<td>" + formatDouble(rst.getDouble("PercentDiscount")) + "</td>" +
                            "</tr>");
                }

                appendString(buffer, "</tbody></table>");
                // Repeats the Add link below the table so it can be reached from either end of a
                // long list.
                appendString(buffer, "<p class=\"left\"><a href=\"PriceDiscountLevel_Edit.jsp?_durl=1&ID=0\">" + translateLabel(user, "Add") + " " + user.getCustomerLabel() + " " + translateLabel(user, "Price Level Reduction") + "</a></p>");
                break;
        }
        // The title joins the translated words with the customer label, which is used as returned
        // without translation.
        renderResponse(request, response, db, user, translateLabel(user, "Manage") + " " + user.getCustomerLabel() + " " + translateLabel(user, "Price Level Reduction"), buffer, rpMode);
    }


    @Override
    public String getServletInfo() {
        return "Servlet/Page PriceDiscountLevel_Manage";
    }
}
