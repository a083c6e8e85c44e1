/*
 * Renders a location selector followed by a table of raw-material stock rows, lowest units in
 * stock first. The rows come from the stock query built with Status and Reorder flags. The
 * location comes from the request filter for module code 130, falling back to the user's own
 * location. The same value drives both the selector's current choice and the query. Each row links
 * its supplier to a details page.
 */
import java.util.HashMap;
import java.util.Map;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet(name = "Dash_RawMStockReoderLevel", urlPatterns = {"/Dash_RawMStockReoderLevel", "/Dash_RawMStockReoderLevel.jsp"})
public class DashRawMaterialReorderLevel extends BaseServlet {

    @Override
    public void processRequest(HttpServletRequest request, HttpServletResponse response, MySqlDatabase mysqlTx, UserContext user) throws java.io.IOException {
        renderPage(request, response, user, mysqlTx);

        hasAnyModuleAccess(request, user, mysqlTx, "130,131", false, false);

        StringBuilder sbf = new StringBuilder();

        QueryResult Rs;


        getScriptName(request);

        String locationfilterid = buildLocationFilter(request, user, mysqlTx, "130");
        // A blank request filter is replaced by the user's own location ID.
        if (isBlank(locationfilterid)) {
            locationfilterid = user.getLocationId() + "";
        }
        // Changing the selector reloads this panel with the picked LocationID as a request
        // parameter.
        renderLocationSelect(sbf, user, locationfilterid, "130", "pU.getData(this,'Dash_RawMStockReoderLevel.jsp?LocationID='+this.value); ");

        appendString(sbf, "\t\t<table    class=\"table table-condensed table-striped table-hover advtablesorter  removeifemptybody\" >  \n"
                + "<thead> "
                + "  \t <tr>\t\t\t\t\n"
                + "<th>" + translateLabel(user, "Stock ID") + "</th>"
                + "<th  >" + user.getMaterialLabel() + "</th>"
                + "<th  >" + user.getWareHouseLabel() + "</th>"
                + "<th>" + translateLabel(user, "Units In Stock") + "</th>"
                + "<th>" + translateLabel(user, "ReOrder Level") + "</th>"
                + "<th>" + user.getSupplierLabel() + "</th>"
                + "    \n" + "</tr> \n" + "       </thead>"
                + "       <tbody>");

        Map<String, String> mappedVals = new HashMap<>();
        if (isNotBlank(locationfilterid)) {
            mappedVals.put("LocationID", locationfilterid);
        }
        // Status and Reorder are both passed as "1" to the stock query builder, which returns the
        // text that follows SELECT.
        mappedVals.put("Status", "1");
        mappedVals.put("Reorder", "1");
        
        String _SQL = "SELECT  "+SqlQueries.buildRawMaterialStockQuery(mappedVals);

        // Ascending UnitsInStock puts the scarcest stock at the top.
        Rs = mysqlTx.executeQuery(_SQL + " order by `stocks_rawm`.`UnitsInStock` asc ");
        int Y = 0;
        int textcolorcounter = 0;
        String[] args = {"odd", "even"};
        while (Rs.next()) {

            // The counter flips before each row, so row 1 gets args[1] "even", row 2 gets args[0]
            // "odd", and so on, alternating.
            if (textcolorcounter == 1) {
                textcolorcounter = 0;
            } else {
                textcolorcounter = 1;
            }

            Y = Y + 1;

            // The supplier cell links to Supp_Details with the row's SupplierID; stock is
            // formatted to two decimals, while the reorder level is printed as stored.
            appendString(sbf, "<tr class=\"" + args[textcolorcounter] + "\">"
                    + "\t\t\t\t\t\t<td>" + Rs.getString("ID") + "</td>"
                    + "\t\t\t\t\t\t<td>" + Rs.getString("RawMaterial") + "</td>"
                    + "\t\t\t\t\t\t<td>" + Rs.getString("WareHouse") + "</td>"
                    + "\t\t\t\t\t\t<td>" + formatNumber(Rs.getDouble("UnitsInStock"), 2) + "</td>"
                    + "\t\t\t\t\t\t<td>" + Rs.getString("ReOderLevel") + "</td>"
                    + "<td><a href=\"Supp_Details.jsp?_durl=1&ID=" + Rs.getString("SupplierID") + "\"  title=\"" + user.getSupplierLabel() + " Details: ID=" + Rs.getString("SupplierID") + "\"> " + Rs.getString("Supplier") + "</a></td>"
                    + "\t\t\t\t\t\t</tr>       ");

        }

        Rs.close();

        appendString(sbf, "</tbody>   \n     </table>  \n");

        super.setHtmlHeaders(response);
        if (user.cacheDynamic) {
            super.setCacheFiveMinutes(response);
        }

        super.printObject(response.getWriter(), sbf);
    }

    @Override
    public String getServletInfo() {
        return "Servlet/Page Reports_PeriodicFsummaryDetails";
    }

}
