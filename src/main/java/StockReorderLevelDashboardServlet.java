/*
 * Builds a table of active stock flagged for reorder at one location, lowest stock first. The
 * location comes from the request filter or, failing that, the user's own location. It drives both
 * the location selector, whose change handler reloads this page with the new LocationID, and the
 * query parameters. SqlQueries.buildStockQuery receives Status and Reorder keys, its result is
 * sorted ascending by units in stock, and each row is striped and rendered with a supplier link.
 */
import java.util.HashMap;
import java.util.Map;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet(name = "Dash_StockReoderLevel", urlPatterns = {"/Dash_StockReoderLevel", "/Dash_StockReoderLevel.jsp"})
public class StockReorderLevelDashboardServlet extends BankedCashServlet {
    @Override
    public void processRequest(HttpServletRequest request, HttpServletResponse response,
                               MySqlDatabase database, UserContext userContext) throws java.io.IOException {

        renderPage(request, response, userContext, database);
        hasAnyModuleAccess(request, userContext, database, "102,103", false, false);

        final StringBuilder _OutInstance = new StringBuilder();

        final String cpage = getScriptName(request);
        String LOC = buildLocationFilter(request, userContext, database, "102");

        if (isBlank(LOC)) {
            LOC = userContext.getLocationId() + "";
        }

        // The onchange script reloads this fragment with the chosen value as LocationID, so the
        // table follows the selector.
        renderLocationSelect(_OutInstance, userContext, LOC, "102", "pU.getData(this,'Dash_StockReoderLevel.jsp?LocationID='+this.value); ");

        appendString(_OutInstance, "\t\t<table  class=\"table table-condensed table-striped table-hover advtablesorter  removeifemptybody\"   >  \n"
                + "<thead>   \t <tr>\t\t\t\t\n"
                + "<th>" + translateLabel(userContext, "Stock ID") + "</th>"
                + "<th  >" + userContext.getProductLabel() + "</th>"
                + "<th  >" + userContext.getWareHouseLabel() + "</th>"
                + "<th>" + translateLabel(userContext, "Units In Stock") + "</th>"
                + "<th>" + translateLabel(userContext, "Re-Order Level") + "</th>"
                + "<th>" + userContext.getSupplierLabel() + "</th>"
                + "    \n"
                + "</tr> \n"
                + "       </thead>"
                + "       <tbody>");

        final Map<String, String> params = new HashMap<String, String>();
        int slip_no = 0;
        if (isNotBlank(LOC)) {
            params.put("LocationID", LOC);
        }
        // Both keys are read by SqlQueries.buildStockQuery; this servlet only sets them to "1".
        params.put("Reorder", "1");
        params.put("Status", "1");

        // Ascending order on units in stock puts items closest to running out at the top; rows
        // with 0, 3 and 12 units appear in that order.
        final QueryResult rs = database.query("SELECT  " + SqlQueries.buildStockQuery(params) + " order by `stocks`.`UnitsInStock` asc ");
        int rowParity = 0;

        String strclr[] = {"odd", "even"};
        while (rs.next()) {
            // The parity flips before each row, so the first row takes strclr[1], "even".
            if (rowParity == 1) {
                rowParity = 0;
            } else {
                rowParity = 1;
            }
            slip_no++;

            appendString(_OutInstance, "<tr class=\"" + strclr[rowParity] + "\">"
                    + "\t\t\t\t\t\t<td>" + rs.getString("ID") + "</td>"
                    + "\t\t\t\t\t\t<td>" + rs.getString("Product") + "</td>"
                    + "\t\t\t\t\t\t<td>" + rs.getString("WareHouse") + "</td>"
                    + "\t\t\t\t\t\t<td>" + formatNumber(rs.getDouble("UnitsInStock"), 2) + "</td>"
                    + "\t\t\t\t\t\t<td>" + rs.getString("ReOderLevel") + "</td>"
                    + "<td><a href=\"Supp_Details.jsp?_durl=1&ID=" + rs.getString("SupplierID") + "\"  title=\"" + userContext.getSupplierLabel() + " Details: ID=" + rs.getString("SupplierID") + "\"> " + rs.getString("Supplier") + "</a></td>"
                    + "\t\t\t\t\t\t</tr>       ");
        }
        rs.close();

        appendString(_OutInstance, "</tbody>   \n     </table>  \n");
        setHtmlHeaders(response);
        if (userContext.cacheDynamic) {
            setCacheFiveMinutes(response);
        }
        printObject(response.getWriter(), _OutInstance);

    }

    @Override
    public String getServletInfo() {
        return "Servlet/Page Reports_PeriodicFsummaryDetails";
    }

}
