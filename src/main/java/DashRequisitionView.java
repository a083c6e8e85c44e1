/*
 * Renders a table of the ten most recent requisitions, newest ID first, for a dashboard panel.
 * Which rows appear depends on the user's access codes. A location filter from the request, a
 * restriction to the user's own requisitions, and a forced restriction to the user's own location
 * go into a map that SqlQueries turns into the select. Each row shows the description linked to
 * its details, a computed amount, a status icon, priority, deadline, department, requester and
 * user ID.
 */
import java.util.HashMap;
import java.util.Map;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet(name = "Dash_Requisitionview", urlPatterns = {"/Dash_Requisitionview", "/Dash_Requisitionview.jsp"})
public class DashRequisitionView extends BaseServlet {

    @Override
    public void processRequest(HttpServletRequest request, HttpServletResponse response, MySqlDatabase mysqlTx, UserContext user) throws java.io.IOException {
        renderPage(request, response, user, mysqlTx, 2);

        hasAnyModuleAccess(request, user, mysqlTx, "56,57,58,64", false, false);

        StringBuilder sbf = new StringBuilder();

        QueryResult Rs;


        String _SQL;

        getScriptName(request);

        appendString(sbf, "<div class=\"table-responsive\"><table   class=\"table table-condensed table-striped table-hover\" >"
                + "<thead>       <tr><th>" + translateLabel(user, "Description") + "</th>");
        appendString(sbf, "<th>" + translateLabel(user, "Amount") + "</th>");
        appendString(sbf, "<th>" + translateLabel(user, "Status") + "</th>");

        appendString(sbf, "<th>" + translateLabel(user, "Priority") + "</th>");
        appendString(sbf, "<th>" + translateLabel(user, "DeadLine") + "</th>");
        appendString(sbf, "<th>" + translateLabel(user, "Dept") + "</th>");

        appendString(sbf, "<th>" + translateLabel(user, "Requester") + "</th>");
        appendString(sbf, "<th>UID</th>" + "       </tr>" + "</thead>");
        appendString(sbf, "       <tbody>");

        Map<String,String> mappedVals=new HashMap<>();
        
        // The request's location filter is used only when it is not blank, and it may be replaced
        // below.
        String LocationID = buildLocationFilter( request, user, mysqlTx, "64,57");
        if(isNotBlank(LocationID)) mappedVals.put("LocationID", LocationID);
        // Without any of codes 64, 57 or 58, the user sees only requisitions carrying their own
        // UserID.
        if (!user.hasAnyAccess("64,57,58")) {
            mappedVals.put("UserID", "" + user.getUserId());
        }
        // Without 64 or 57, the LocationID key is overwritten with the user's own location, so a
        // location chosen in the request is ignored for such users; this step must come after the
        // filter is put in.
        if (!user.hasAnyAccess("64,57")) {
            mappedVals.put("LocationID", "" + user.getLocationId());
        }
        
        String rqry=SqlQueries.buildRequisitionSelect(mappedVals);

        _SQL = "SELECT "+rqry;

        // ID descending with limit 10 keeps the ten newest rows.
        Rs = mysqlTx.executeQuery(_SQL + " order by `ID` desc limit 10 ");
        int Y = 0;
        int textcolorcounter = 0;
        while (Rs.next()) {
            if (textcolorcounter == 1) {
                textcolorcounter = 0;
            } else {
                textcolorcounter = 1;
            }

            Y = Y + 1;

            appendString(sbf, "<tr><td><a title=\"Details\" href=\"Fin_RequisitionViewDetails.jsp?_durl=1&ID=" + Rs.getString("ID") + "\">" + Rs.getString("Description") + "</a></td>");

            // The amount is computed per row as UnitPrice times Qty, for example 2.5 × 4 = 10.00,
            // and shown with the row's currency.
            appendString(sbf, "<td>" + user.getCurrencyEntityById(Rs.getInt("Currency")) + " " + formatNumber(Rs.getDouble("UnitPrice") * Rs.getInt("Qty"), 2) + "</td>");
            appendString(sbf, "<td>");

            // Status 1 is approved and -1 is canceled; anything else shows as pending.
            if (Rs.getInt("Status") == 1) {
                appendString(sbf, "<i class=\"taskicon green fa fa-check \" title=\"Approved\"/>");
            } else if (Rs.getInt("Status") == -1) {
                appendString(sbf, "<i class=\"taskicon red fa fa-times-circle \" title=\"Canceled\" />");
            } else {
                appendString(sbf, "<i class=\"taskicon pending fa fa-exclamation-triangle\" title=\"Pending\"/>");
            }
            appendString(sbf, "</td>");

            // Priority 1 is Low and 2 is Medium; any other value, including 0 or 3, shows High.
            appendString(sbf, "<td>" + (Rs.getInt("Priority") == 1 ? "Low" : Rs.getInt("Priority") == 2 ? "Medium" : "High") + "</td>");
            appendString(sbf, "<td>" + formatDateWithFallback(user.dateFormat, Rs.getString("DeadLine"),Rs.getString("DateTime_")) + "</td>");
            appendString(sbf, "<td>" + Rs.getString("Depts") + "</td>");

            appendString(sbf, "<td>" + Rs.getString("Requester") + "</td>");
            appendString(sbf, "<td>" + Rs.getString("UserID") + "</td>");

            appendString(sbf, "       </tr>");
        }

        Rs.close();

        appendString(sbf, "</tbody>     </table></div>");

        super.setHtmlHeaders(response);
        if (user.cacheDynamic) {
            super.setCacheFiveMinutes(response);
        }

        super.printObject(response.getWriter(), sbf);
    }

    @Override
    public String getServletInfo() {
        return "Servlet/Page Dash_Requisitionview";
    }

}
