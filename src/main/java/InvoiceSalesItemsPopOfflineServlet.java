/*
 * Writes a JSON array holding every stock and/or service row the user may use. It chooses the
 * stock and service subqueries from the render type and access ids 53 and 54, with no request
 * filter other than an optional lastupdate value, and with no paging or ordering. Each row becomes
 * an object with short keys. The array is printed directly to the response with JSON headers.
 */
import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Collectors;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet(name = "InvoiceSalesItemsPopJS_offline", urlPatterns = {"/InvoiceSalesItemsPopJS_offline","/InvoiceSalesItemsPopJS_offline.jsp",})
public class InvoiceSalesItemsPopOfflineServlet extends BankedCashServlet {
    @Override
    public void processRequest(HttpServletRequest request, HttpServletResponse response, MySqlDatabase database, UserContext userInfo) throws IOException {
        renderPage(request, response, userInfo, database);
        StringBuilder output = new StringBuilder();
        appendString(output, "[");

        String locationId = userInfo.getLocationId() + "";

        // lastupdate is read as an absolute value, and only a positive result adds LastUpdate to
        // both subqueries. A value of 0 or a missing parameter returns all rows.
        int lastUpdate = 0;
        if (isNotNullString(getParamString(request, "lastupdate"))) {
            lastUpdate = getAbsIntParam(request, ("lastupdate"));
        }


        int showMode = userInfo.getRenderType();
        int display = 2; // 0 = services only, 1 = stock only, 2 = both

        if (showMode == 0 || (!userInfo.hasAccessId(53) && userInfo.hasAccessId(54))) {
            display = 0;
        }

        if (showMode == 1) {
            display = 1;
        }
        String stockSql = "";
        String serviceSql = "";

        // Stock rows need render type 1 or 2 and access 53. The user's location is always applied,
        // and the per-user restriction follows the UsersAttachedToWareHouse setting.
        if ((showMode == 1 || showMode == 2) && userInfo.hasAccessId(53)) {
            Map<String, String> resourceParams = new HashMap<>();
            resourceParams.put("LocationID", locationId);
            resourceParams.put("WareHouseEnabled", "1");
            resourceParams.put("Status", "1");
            if (userInfo.getSettingInt("UsersAttachedToWareHouse") == 1) {
                resourceParams.put("AllowedUserID", userInfo.getUserId() + "");
            }
            if (lastUpdate > 0) {
                resourceParams.put("LastUpdate", lastUpdate + "");
            }
            stockSql = " SELECT " + SqlQueries.buildStockSummaryQuery(resourceParams);
        }
        // Service rows need render type 0 or 2 and access 54. Location is added only for
        // multi-office setups.
        if ((showMode == 0 || showMode == 2) && userInfo.hasAccessId(54)) {
            Map<String, String> resourceParams = new HashMap<>();
            if (userInfo.isMultiOfficeLocation()) resourceParams.put("LocationID", userInfo.getLocationId() + "");
            if (lastUpdate > 0) {
                resourceParams.put("LastUpdate", lastUpdate + "");
            }
            serviceSql = " SELECT " + SqlQueries.buildServicesQuery(resourceParams);
        }


        String totalSql = "";
        if (!stockSql.isEmpty() && !serviceSql.isEmpty()) {
            totalSql = stockSql + " union all " + serviceSql;
        } else {
            totalSql = stockSql + serviceSql;
        }
        // With neither subquery the query is skipped and the response is just "[]".
        if (!totalSql.isEmpty()) {


            String sql = "SELECT * FROM (" + totalSql + ") as `coresql`";

            QueryResult rSet = database.executeQuery(sql);

            int i = 0;
            while (rSet.next()) {
                i++;
                // The first row is preceded by a space instead of a comma, so the array never
                // starts with a comma.
                if (i == 1) {
                    appendString(output, " ");
                } else {
                    appendString(output, ",");
                }
                // i joins Type and ID with an underscore, bv uses the same bc_ token form as the
                // search picker, p is the price with the currency prefix, u is the stock count via
                // formatDouble, and w takes the WID column.
                appendString(output, new StringBuilder().append("{\"i\":\"").append(rSet.getString("Type")).append("_").append(rSet.getString("ID")).append("\" ")
                        .append(",\"b\":\"").append(escapeJsString(rSet.getString("Barcode"))).append("\" ")
                        .append(",\"bv\":\"").append(isNotBlank(rSet.getString("BarcodeVaried")) ? " bc_" + Arrays.stream(rSet.getString("BarcodeVaried").split(",")).map(String::trim).collect(Collectors.joining(" bc_")) : "").append("\" ")
                        .append(",\"n\":\"").append(escapeJsString(rSet.getString("Name"))).append("\" ")
                        .append(",\"p\":\"").append(formatDoubleWithPrefix(rSet.getDouble("SellingPriceGlobal"), userInfo.getCurrencyHtmlEntity())).append("\" ")
                        .append(",\"u\":\"").append(formatDouble(rSet.getDouble("UnitsInStock"))).append("\" ")
                        .append(",\"w\":\"").append(rSet.getString("WID")).append("\" ")
                        .append(",\"wh\":\"").append(rSet.getString("WareHouse")).append("\" ")
                        .append(",\"t\":\"").append(rSet.getString("Taxable")).append("\" ")
                        .append(",\"m\":\"").append(escapeJsString(rSet.getString("Measure"))).append("\" ")
                        .append(",\"s\":\"").append(rSet.getString("SDiscount")).append("\" ")
                        .append(",\"pv\":\"").append(rSet.getString("PriceVariations")).append("\" ")
                        .append(",\"ps\":\"").append(rSet.getString("PSID")).append("\" ")
                        .append(",\"ti\":\"").append(rSet.getString("ThumbImage")).append("\" ")
                        .append(",\"d\":\"").append(escapeJsString(rSet.getString("Description"))).append("\" ")
                        .append(",\"c\":\"").append(escapeJsString(rSet.getString("Category"))).append("\" ")
                        .append(",\"cid\":\"").append(rSet.getString("CategoryID")).append("\" ")
                        .append("}")
                        .toString());
            }
            rSet.close();
        }


        appendString(output, "]");

        // Headers are set before the writer is obtained and the buffer printed.
        setJsonHeaders(response);
        printObject(response.getWriter(), output);
    }

    @Override
    public String getServletInfo() {
        return "Servlet/Page InvoiceSalesItemsPopJS_offline";
    }

}
