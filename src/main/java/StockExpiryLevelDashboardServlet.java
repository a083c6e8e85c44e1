/*
 * Lists in-stock items at a location that expire within a chosen number of days, newest form state
 * echoed back for reloading. The location comes from the request filter, falling back to the
 * user's own location. The day count comes from the dt parameter, defaulting to 60, and it feeds
 * both the reload form and the SQL condition. The stock query from SqlQueries is extended with
 * unit, expiry-date and DATEDIFF conditions, and each result row becomes a table row with a
 * supplier link.
 */
import java.util.HashMap;
import java.util.Map;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet(name = "Dash_StockExpiryLevel", urlPatterns = {"/Dash_StockExpiryLevel", "/Dash_StockExpiryLevel.jsp"})
public class StockExpiryLevelDashboardServlet extends BankedCashServlet {
    @Override
    public void processRequest(HttpServletRequest request, HttpServletResponse response,
                               MySqlDatabase database, UserContext userContext) throws java.io.IOException {
        renderPage(request, response, userContext, database);
        hasAnyModuleAccess(request, userContext, database, "102,103", false, false);

        final StringBuilder html = new StringBuilder();

        final String cpage = getScriptName(request);
        String LOC = buildLocationFilter(request, userContext, database, "102");

        // With no location filter, the user's own location id is used, turned into a string by
        // concatenation.
        if (isBlank(LOC)) {
            LOC = userContext.getLocationId() + "";
        }
        final String defaultDays = "60";
        String days;
        // dt is kept only if it is an optionally negative whole number. For example, "abc" falls
        // back to "60" and "-5" is kept. The value is concatenated into the SQL condition below.
        if (isNotNullString(getParamString(request, "dt"))) {
            days = getSanitizedParam(request, "dt");
            if (days == null || !days.matches("-?\\d+")) {
                days = defaultDays;
            }
        } else {
            days = defaultDays;
        }

        // The submit handler builds "dt=" + the days input + "&LocationID=" + the selected
        // location into the reload URL, so both parameters arrive together. It then returns false
        // so the browser does not submit the form itself.
        appendString(html, "<form class=\"form-inline noformitevent\" onsubmit=\"var data=$$$('stockexpirelevel_input')+'&LocationID='+$(this).find('select.LocationID').val();pU.getData(this,'Dash_StockExpiryLevel.jsp?dt='+data); return false;\" style=\"margin:0;padding:0;display: inline;float:right;\">");
        renderLocationSelect(html, userContext, LOC, "102");
        appendString(html, "Days To Expire: <input type=\"text\" id=\"stockexpirelevel_input\" value=\"" + days + "\" size=\"3\" /> "
                + "<input type=\"submit\" class=\"btn btn-primary hide1\" value=\"Fetch\"/>"
                + "</form>"
                + "\t\t<table class=\"table table-condensed table-striped table-hover advtablesorter  removeifemptybody\">  \n"
                + "<thead>   \t <tr>\t\t\t\t\n"
                + "<th>" + translateLabel(userContext, "Stock ID") + "</th>"
                + "<th  >" + userContext.getProductLabel() + "</th>"
                + "<th  >" + userContext.getWareHouseLabel() + "</th>"
                + "<th>" + translateLabel(userContext, "Units In Stock") + "</th>"
                + "<th>" + translateLabel(userContext, "Exp Date") + "</th>"
                + "<th>" + translateLabel(userContext, "Exp Days") + "</th>"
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
        params.put("Status", "1");

        // DATEDIFF(ExpireDate_, UTC_DATE()) <= days keeps items expiring within that many days of
        // today's UTC date, including items already past expiry. With days=60, an item 45 days out
        // and one expired yesterday (-1) both appear; with days=-5, only items expired five or
        // more days ago appear.
        final QueryResult rs = database.query("SELECT " + SqlQueries.buildStockQuery(params)
                + " and   `UnitsInStock`>0 and `ExpireDate_`  is not null  and DATEDIFF(`ExpireDate_`,UTC_DATE())<=" + days);

        int shade = 0;

        String strclr[] = {"odd", "even"};
        // Striping flips before each row, so the first row is "even".
        while (rs.next()) {
            if (shade == 1) {
                shade = 0;
            } else {
                shade = 1;
            }
            slip_no++;

            appendString(html, "<tr class=\"" + strclr[shade] + "\">"
                    + "\t\t\t\t\t\t<td>" + rs.getString("ID") + "</td>"
                    + "\t\t\t\t\t\t<td>" + rs.getString("Product") + "</td>"
                    + "\t\t\t\t\t\t<td>" + rs.getString("WareHouse") + "</td>"
                    + "\t\t\t\t\t\t<td>" + formatNumber(rs.getDouble("UnitsInStock"), 2) + "</td>"
                    + "\t\t\t\t\t\t<td>" + rs.getString("ExpireDate") + "</td>"
                    + "\t\t\t\t\t\t<td>" + rs.getString("DaysToExpire") + "</td>"
                    + "<td><a href=\"Supp_Details.jsp?_durl=1&ID=" + rs.getString("SupplierID") + "\"  title=\"" + userContext.getSupplierLabel() + " Details: ID=" + rs.getString("SupplierID") + "\"> " + rs.getString("Supplier") + "</a></td>"
                    + "\t\t\t\t\t\t</tr>       ");
        }
        rs.close();

        // The tbody is closed even when no row was written, leaving an empty body for the
        // removeifemptybody table.
        appendString(html, "</tbody>   \n     </table>  \n");
        setHtmlHeaders(response);
        if (userContext.cacheDynamic) {
            setCacheFiveMinutes(response);
        }
        printObject(response.getWriter(), html);

    }

    @Override
    public String getServletInfo() {
        return "Servlet/Page Reports_PeriodicFsummaryDetails";
    }

}
