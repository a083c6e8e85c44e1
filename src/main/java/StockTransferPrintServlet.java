/*
 * Renders a read-only detail table for one stock-transfer record chosen by the ID parameter. The
 * record is fetched through the same query builder as the delete page, but only the TransferID
 * filter is passed. No Editable flag or source-location restriction is added, and the
 * StockIntakeEditLimit setting still goes to the builder. Access is checked with
 * hasAnyModuleAccess for code 106, no form is offered, and the result set is closed before the
 * response is rendered with the requested rpMode.
 */
import java.util.HashMap;
import java.util.Map;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet(name = "StockTransferPrint", urlPatterns = {
    "/StockTransferPrint",
    "/StockTransferPrint.jsp"
})
public class StockTransferPrintServlet extends BankedCashServlet {

    // Only the first row of the query result is read. Quantity is formatted to two decimals, and
    // both DateTime and DateTime_ are shown side by side.
    @Override
    public void processRequest(HttpServletRequest request,
            HttpServletResponse response,
            MySqlDatabase db,
            UserContext user) {
        renderPage(request, response, user, db);
        hasAnyModuleAccess(request, user, db, "106", true);
        getScriptName(request);
        StringBuilder html_ = new StringBuilder();
        QueryResult rs;

        int rpMode = getIntParam(request, "rpMode");
        String formID = getSanitizedParam(request, "ID");
        // Unlike the delete page, tranParams gets neither Editable=1 nor the user's location,
        // whoever the user is.
        Map<String, String> tranParams = new HashMap<>();
        tranParams.put("TransferID", formID);
        String lastSql1 = SqlQueries.buildStockTransferQuery(user.getSettingTextOrZero("StockIntakeEditLimit"), tranParams);
        rs = db.executeQuery("SELECT " + lastSql1);
        rs.next();

        // Office-location rows are added only when getMultiOfficeLocation() is 1. Transfered By
        // shows the raw UserID without the staff title the delete page adds, and the spacer rows
        // hold empty cells.
        appendString(html_,
                new StringBuilder().
                append("<table class=\"table table-condensed table-striped\" ><tr><td>").
                append(translateLabel(user, "Stock Transfer ID")).
                append(": </td><td><span >").
                append(rs.getString("ID")).
                append("</span> </td></tr>").
                append("<tr><td>").
                append(user.getProductLabel()).
                append(":</td><td><span >").
                append(rs.getString("Product")).
                append("</span></td></tr>").
                append("<tr><td>").
                append(translateLabel(user, "Quantity:  ")).
                append("</td><td><span >").
                append(formatNumber(rs.getDouble("Qty"), 2)).
                append("</span></td></tr>").
                append("<tr><td>").
                append(translateLabel(user, "Date/Time")).
                append(": </td><td><span >").
                append(rs.getString("DateTime")).append(" ").
                append(rs.getString("DateTime_")).
                append("</span></td></tr>").
                append("<tr><td></td><td></td></tr>").
                append("<tr><td>").
                append(translateLabel(user, "Source")).append(" ").append(translateLabel(user, "Stock ID")).
                append(":</td><td><span >  ").
                append(rs.getString("SSID")).
                append("</span></td></tr>").
                append("<tr><td>").append(translateLabel(user, "Source")).append(" ").
                append(user.getWareHouseLabel()).
                append(":</td><td><span >").
                append(rs.getString("SourceWareHouse")).
                append("</span></td></tr>").
                append(user.getMultiOfficeLocation() == 1 ? "<tr><td>" + translateLabel(user, "Source") + " " + user.getOfficeLocationLabel() + ":</td><td><span >" + rs.getString("SourceOfficeLocation") + "</span></td></tr>" : "").
                append("<tr><td></td><td></td></tr>").
                append("<tr><td>").append(translateLabel(user, "Destination")).append(" ").append(translateLabel(user, "Stock ID")).
                append(":</td><td><span >  ").
                append(rs.getString("DSID")).
                append("</span></td></tr>").
                append("<tr><td>").append(translateLabel(user, "Destination")).append(" ").
                append(user.getWareHouseLabel()).
                append(":</td><td><span >").
                append(rs.getString("DestWareHouse")).
                append("</span></td></tr>").
                append(user.getMultiOfficeLocation() == 1 ? "<tr><td>" + translateLabel(user, "Destination") + " " + user.getOfficeLocationLabel() + ":</td><td><span >" + rs.getString("DestOfficeLocation") + "</span></td></tr>" : "").
                append("<tr><td></td><td></td></tr>").
                append("<tr><td>").
                append(translateLabel(user, "Remarks")).
                append(": </td><td><span >").
                append(rs.getString("Remarks")).
                append("</span></td></tr>").
                append("<tr><td>").
                append(translateLabel(user, "Transfered By")).
                append(": </td><td><span >").
                append(rs.getString("UserID")).
                append("</span></td></tr>").
                append("</table> \n").
                toString());

        // The result set is closed here because nothing after this point reads from it.
        rs.close();
        // rpMode is used only to pass it on to renderResponse.
        renderResponse(request, response, db, user, translateLabel(user, "Stock Transfer Details"), html_, rpMode);
    }

    @Override
    public String getServletInfo() {
        return "Servlet/Page StockTransferPrint";
    }
}
