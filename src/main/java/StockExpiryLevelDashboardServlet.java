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

        final StringBuilder _OutInstance = new StringBuilder();
        String _stmt = "";

        final String cpage = getScriptName(request);
        String LOC = buildLocationFilter(request, userContext, database, "102");

        if (isBlank(LOC)) {
            LOC = userContext.getLocationId() + "";
        }
        final String defaultDays = "60";
        String days;
        if (isNotNullString(getParamString(request, "dt"))) {
            days = getSanitizedParam(request, "dt");
            if (days == null || !days.matches("-?\\d+")) {
                days = defaultDays;
            }
        } else {
            days = defaultDays;
        }

        appendString(_OutInstance, "<form class=\"form-inline noformitevent\" onsubmit=\"var data=$$$('stockexpirelevel_input')+'&LocationID='+$(this).find('select.LocationID').val();pU.getData(this,'Dash_StockExpiryLevel.jsp?dt='+data); return false;\" style=\"margin:0;padding:0;display: inline;float:right;\">");
        renderLocationSelect(_OutInstance, userContext, LOC, "102");
        appendString(_OutInstance, "Days To Expire: <input type=\"text\" id=\"stockexpirelevel_input\" value=\"" + days + "\" size=\"3\" /> "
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

        final QueryResult _QueryResult = database.query("SELECT " + SqlQueries.buildStockQuery(params)
                + " and   `UnitsInStock`>0 and `ExpireDate_`  is not null  and DATEDIFF(`ExpireDate_`,UTC_DATE())<=" + days);

        int __1 = 0;

        String strclr[] = {"odd", "even"};
        while (_QueryResult.next()) {
            if (__1 == 1) {
                __1 = 0;
            } else {
                __1 = 1;
            }
            slip_no++;

            appendString(_OutInstance, "<tr class=\"" + strclr[__1] + "\">"
                    + "\t\t\t\t\t\t<td>" + _QueryResult.getString("ID") + "</td>"
                    + "\t\t\t\t\t\t<td>" + _QueryResult.getString("Product") + "</td>"
                    + "\t\t\t\t\t\t<td>" + _QueryResult.getString("WareHouse") + "</td>"
                    + "\t\t\t\t\t\t<td>" + formatNumber(_QueryResult.getDouble("UnitsInStock"), 2) + "</td>"
                    + "\t\t\t\t\t\t<td>" + _QueryResult.getString("ExpireDate") + "</td>"
                    + "\t\t\t\t\t\t<td>" + _QueryResult.getString("DaysToExpire") + "</td>"
                    + "<td><a href=\"Supp_Details.jsp?_durl=1&ID=" + _QueryResult.getString("SupplierID") + "\"  title=\"" + userContext.getSupplierLabel() + " Details: ID=" + _QueryResult.getString("SupplierID") + "\"> " + _QueryResult.getString("Supplier") + "</a></td>"
                    + "\t\t\t\t\t\t</tr>       ");
        }
        _QueryResult.close();

        appendString(_OutInstance, "</tbody>   \n     </table>  \n");
        setHtmlHeaders(response);
        if (userContext.canDelete) {
            setCacheFiveMinutes(response);
        }
        printObject(response.getWriter(), _OutInstance);

    }

    @Override
    public String getServletInfo() {
        return "Servlet/Page Reports_PeriodicFsummaryDetails";
    }

}
