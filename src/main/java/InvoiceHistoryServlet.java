/*
 * Shows the saved edit history of one invoice from the invoice_e rows for the requested ID.
 * Callers without access id 244 see only their own invoices, and a location filter is added when
 * one applies. The first row supplies a small header with the invoice, customer and writing-user
 * ids. The cursor is then rewound so the history table lists every matching edit, each with its
 * reason, total plus VAT, paid amount and a print link. When nothing matches, a single heading
 * says the invoice has no saved edit history.
 */
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet(name = "Sales_InvoiceViewHistory", urlPatterns = {"/Sales_InvoiceViewHistory",
    "/Sales_InvoiceViewHistory.jsp"})
public class InvoiceHistoryServlet extends BaseServlet {

    @Override
    public void processRequest(HttpServletRequest request, HttpServletResponse response,
            MySqlDatabase Database, UserContext UserObjects) {

        renderPage(request, response, UserObjects, Database);
        hasModuleAccess(request, UserObjects, Database, "220", true);
        getScriptName(request);
        StringBuilder ReturnString = new StringBuilder();
        int rpMode = getIntParam(request, "rpMode");

        String ID = getSanitizedParam(request, "ID");

        String LocationID = buildLocationFilter(request, UserObjects, Database);
        String qry = " select * from `invoice_e` where `ID`='" + ID + "'";

        // Both restrictions are appended to the same WHERE clause, so they narrow the ID match
        // rather than widen it.
        if (!UserObjects.hasAccessId(244)) {
            qry += " and `UserID`=" + UserObjects.getUserId();
        }
        if (isNotBlank(LocationID)) {
            qry += " and `LocationID`=" + LocationID;
        }
        QueryResult RS = Database.query(qry);
        // Moves to the first row so that its ID decides which branch runs; a blank ID there means
        // no edit row matched.
        RS.next();

        if (isNotBlank(RS.getString("ID"))) {
            appendString(ReturnString, "<table class=\"table table-condensed table-striped\" >" + "<tr><td>" + UserObjects.getInvoiceLabel() + "-ID: </td><td>" + ID + "</td></tr>" + "<tr><td>" + UserObjects.getCustomerLabel() + "-ID: </td><td>" + RS.getString("CustomerID") + "</td></tr>" + "<tr><td>Written by " + UserObjects.getUserLabel() + ": </td><td>" + RS.getString("UserID") + "</td></tr>" + "</table> \n");

            // Rewinds before the loop so the first row, already read for the header, is also
            // listed as an edit.
            RS.beforeFirst();

            appendString(ReturnString, "<h3 class=\"underline\">" + translateLabel(UserObjects, "History of edits") + "</h3>" + "     <div class=\"scrolldiv table-responsive\">" + "     \n" + "       <table class=\"table table-condensed table-striped table-hover\" >" + "<thead>" + "       <tr>" + "<th>SN</th>" + "<th>" + translateLabel(UserObjects, "Reason") + "</th>" + "<th st=\"2\">" + translateLabel(UserObjects, "Total") + "</th>" + "<th  st=\"2\">" + translateLabel(UserObjects, "Paid") + "</th>" + "       </tr>" + "</thead>" + "       <tbody>");
            int n = 0;
            int newcolor = 0;
            while (RS.next()) {

                if (newcolor == 1) {
                    newcolor = 0;
                } else {
                    newcolor = 1;
                }
                n++;
                // The print link opens Sales_InvoicePrinter.jsp with the edit's EditSN as ID and
                // edited=1. Total plus Vat and Paid use the currency entity of that edit row's own
                // Currency, so edits in different currencies each show their own symbol.
                appendString(ReturnString, "<tr><td>" + RS.getString("EditSN") + "<a onclick=\"loadPrintPop('Sales_InvoicePrinter.jsp?_durl=1&ID=" + RS.getString("EditSN") + "&rto=1&edited=1','Print " + translateLabel(UserObjects, UserObjects.getInvoiceLabel()) + " Edit History :" + RS.getString("EditSN") + "') \" title=\"" + translateLabel(UserObjects, "Details/Print  ") + " " + translateLabel(UserObjects, UserObjects.getInvoiceLabel()) + " Edit History SN:" + RS.getString("EditSN") + "\"><i class=\"taskicon fa fa-print\"/></a>" + "</td>" + "<td>" + RS.getString("Reason") + "</td>" + "<td>" + formatDoubleWithPrefix(RS.getDouble("Total") + RS.getDouble("Vat"), UserObjects.getCurrencyEntityById(RS.getInt("Currency"))) + "</td>" + "<td>" + formatDoubleWithPrefix(RS.getDouble("Paid"), UserObjects.getCurrencyEntityById(RS.getInt("Currency"))) + "</td>" + "</tr>");

            }
            appendString(ReturnString, "</tbody>" + "       </table>     \n" + "     </div>");

        } else {
            appendString(ReturnString, "<h3>Specified " + UserObjects.getInvoiceLabel() + ": " + ID + " has no saved history of edits</h3>");
        }
        RS.close();

        renderResponse(request, response, Database, UserObjects, translateLabel(UserObjects, "View " + UserObjects.getInvoiceLabel() + " Edit History"), ReturnString, rpMode);
    }

    @Override
    public String getServletInfo() {
        return "Servlet/Page Sales_InvoiceViewHistory";
    }
}
