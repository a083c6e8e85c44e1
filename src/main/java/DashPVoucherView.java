/*
 * Renders an HTML table fragment of the ten most recent payment vouchers, newest ID first, for a
 * dashboard panel. processRequest calls the page and access helpers first, then builds the header
 * row. It asks SqlQueries for the voucher select, passing the user's ExpenseEditLimit setting and
 * an optional location filter, and appends one row per result. Headers and optional five-minute
 * caching are set before the buffered markup is written to the response.
 */
import java.util.HashMap;
import java.util.Map;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet(name = "Dash_PVoucher_View", urlPatterns = {"/Dash_PVoucher_View", "/Dash_PVoucher_View.jsp"})
public class DashPVoucherView extends BaseServlet {

    @Override
    public void processRequest(HttpServletRequest request, HttpServletResponse response, MySqlDatabase mysqlTx, UserContext user) throws java.io.IOException {
        renderPage(request, response, user, mysqlTx, 2);

        hasModuleAccess(request, user, mysqlTx, "158", false, false);

        StringBuilder sbf = new StringBuilder();

        QueryResult Rs;


        String _SQL;

        getScriptName(request);

        appendString(sbf, "<div class=\"table-responsive\"><table   class=\"table table-condensed table-striped table-hover\" >"
                + "<thead>       <tr><th>" + translateLabel(user, "Purpose") + "</th>");
        appendString(sbf, "<th>" + translateLabel(user, "Amount") + "</th>");
        appendString(sbf, "<th>" + translateLabel(user, "Status") + "</th>");
        appendString(sbf, "<th>" + translateLabel(user, "Date") + "</th>");
        appendString(sbf, "<th>" + translateLabel(user, "Receiver") + "</th>");
        appendString(sbf, "<th>" + translateLabel(user, "Mode") + "</th>");
        appendString(sbf, "<th>UID</th>" + "       </tr>" + "</thead>");
        appendString(sbf, "       <tbody>");
        
        // Only a non-blank location is put in the map, so an empty filter leaves the query builder
        // without a LocationID key.
        Map<String,String> mappedVals=new HashMap<>();
        String LocationID = buildLocationFilter( request, user, mysqlTx);
        if(isNotBlank(LocationID)) mappedVals.put("LocationID", LocationID);
                
        // The builder returns the text that follows SELECT, and the ExpenseEditLimit user setting
        // is handed to it as is.
        String pvquery= SqlQueries.pVoucherQuery( user.getSettingText("ExpenseEditLimit"),mappedVals);
        _SQL = "SELECT "+pvquery;
        
        // Descending ID with limit 10 keeps only the ten highest IDs; for example, IDs 1 to 25
        // give rows 25 down to 16.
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

            // Clicking the purpose opens the print page for this voucher's ID in a popup titled
            // with the same ID.
            appendString(sbf, "<tr><td><a  onclick=\"loadPrintPop('PVoucher_Printer.jsp?_durl=1&ID=" + Rs.getString("ID") + "','Print Payment Voucher:" + Rs.getString("ID") + "')\" title=\"" + translateLabel(user, "Print Payment Voucher") + " with ID:" + Rs.getString("ID") + "\">" + Rs.getString("Purpose") + "</a></td>");
            appendString(sbf, "<td>" + user.getCurrencyEntityById(Rs.getInt("Currency")) + " " + formatNumber(Rs.getDouble("Amount"), 2) + "</td>");
            appendString(sbf, "<td>");
            
            // Approved 1 shows a check and -1 a cancel mark; any other value, such as 0, falls
            // through to pending.
            if (Rs.getInt("Approved") == 1) {
                appendString(sbf, "<i class=\"taskicon green fa fa-check \" title=\"Approved\"/>");
            } else if (Rs.getInt("Approved") == -1) {
                appendString(sbf, "<i class=\"taskicon red fa fa-times-circle \" title=\"Canceled\" />");
            } else {
                appendString(sbf, "<i class=\"taskicon pending fa fa-exclamation-triangle\" title=\"Pending\"/>");
            }
                    
            appendString(sbf, "</td><td>" + formatDateWithFallback(user.dateFormat, Rs.getString("Date"),Rs.getString("DateRegistered_")) + "</td>");
            appendString(sbf, "<td>" + Rs.getString("Receiver") + "</td>");
            // Mode 0 is cash and 1 is bank transfer; every other value shows CHEQUE.
            appendString(sbf, "<td>" + (Rs.getInt("Mode") == 0 ? translateLabel(user, "CASH") : Rs.getInt("Mode") == 1 ? translateLabel(user, "BANK TRANSFER") : "CHEQUE") + "</td>");
            appendString(sbf, "<td>" + Rs.getString("UserID") + "</td>");

            appendString(sbf, "       </tr>");
        }

        Rs.close();

        appendString(sbf, "</tbody>     </table></div>");

        // Headers are set before the body is printed, since a servlet response cannot change its
        // headers once writing has committed it.
        super.setHtmlHeaders(response);
        if (user.cacheDynamic) {
            super.setCacheFiveMinutes(response);
        }

        super.printObject(response.getWriter(), sbf);
    }

    @Override
    public String getServletInfo() {
        return "Servlet/Page Dash_PVoucher_View";
    }

}
