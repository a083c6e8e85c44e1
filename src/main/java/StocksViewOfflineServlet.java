/*
 * Answers with a JSON array. Users without access to any of the module codes "102,103" get "[]".
 * For everyone else, a stock query runs, filtered by location, an optional last-update value,
 * enabled warehouses and status 1. Separators are written between the brackets, one per result
 * row.
 */
import java.util.HashMap;
import java.util.Map;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet(name = "StocksView_offline", urlPatterns = {"/StocksView_offline", "/StocksView_offline.jsp"})
public class StocksViewOfflineServlet extends BankedCashServlet {

    @Override
    public void processRequest(HttpServletRequest request, HttpServletResponse response, MySqlDatabase database, UserContext userZ) throws java.io.IOException {

        renderPage(request, response, userZ, database);
        StringBuilder sb = new StringBuilder();

        appendString(sb, "[");

        // Returns before any parameter is read or any query runs, closing the array at once so the
        // reply is still valid JSON.
        if (!userZ.hasAnyAccess("102,103")) {
            appendString(sb, "]");
            setJsonHeaders(response);
            printObject(response.getWriter(), sb);
            return;
        }

        int lastUpdate = 0;
        // lastUpdate stays 0 when the parameter is missing or empty, and a value of 0 keeps the
        // LastUpdate filter out of the query.
        if (isNotNullString(getParamString(request, "lastupdate"))) {
            lastUpdate = getAbsIntParam(request, "lastupdate");
        }

        String locID = buildLocationFilter(request, userZ, database, "102");

        Map<String, String> params = new HashMap<>();
        // A blank location filter adds no LocationID key, so the stock query is not narrowed by
        // location.
        if (isNotBlank(locID)) {
            params.put("LocationID", locID);
        }
        if (lastUpdate > 0) {
            params.put("LastUpdate", lastUpdate + "");
        }
        // These two filters are set on every request, whatever parameters arrive.
        params.put("WareHouseEnabled", "1");
        params.put("Status", "1");

        QueryResult qry = database.executeQuery("SELECT " + SqlQueries.buildStockQuery(params));

        int cH = 0;
        while (qry.next()) {
            cH++;
            if (cH != 1) {
                appendString(sb, ",");
            } else {
                appendString(sb, " ");
            }
        }
        // The result set is closed before the closing bracket and the headers are written.
        qry.close();

        appendString(sb, "]");

        setJsonHeaders(response);
        printObject(response.getWriter(), sb);
    }

    @Override
    public String getServletInfo() {
        return "Servlet/Page Cust_Pop";
    }
}
