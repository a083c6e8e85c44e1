/*
 * Returns an HTML fragment listing up to five unpaid or partly paid invoices for one customer at
 * the user's location. A customer ID in offline form is first resolved to the stored ID. The rows
 * are then queried and written as a table. Messages are appended, and the fragment is written with
 * HTML and no-cache headers, whether or not the query succeeded.
 */
import java.sql.SQLException;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet(name = "Sales_InvoiceViewUnpaidByCustomer", urlPatterns = {"/Sales_InvoiceViewUnpaidByCustomer",
        "/Sales_InvoiceViewUnpaidByCustomer.jsp"})
public class SalesInvoiceViewUnpaidByCustomerServlet extends BankedCashServlet {

    
    @Override
    public void processRequest(HttpServletRequest request, HttpServletResponse response,
            MySqlDatabase db, UserContext user) throws java.io.IOException {

        renderPage(request, response, user, db, 5);

        this.hasModuleAccess(request, user, db, "13", false);
                
        final StringBuilder sb = new StringBuilder();

        try {


                 final String customerID = this.getSanitizedParam(request, "CustomerID");
                 
                 
                 

                 // IDs longer than three characters that start with "OF" are looked up through
                 // `OF_ID`. For example, "OF123" is replaced by the matching `ID`, while "OF1" is
                 // used as it is.
                 String resolvedCusId = customerID;
                 if (resolvedCusId.length()>3 && resolvedCusId.substring(0, 2).equals("OF")) {
                     QueryResult x = db.executeQuery("select `ID` from `customers` where `OF_ID`='"+resolvedCusId + "'");

                     // Anything other than exactly one match throws. That skips the query, and the
                     // exception ends in the general catch below.
                     if (x.getRowCount()!=1) throw new Exception(translateLabel(user, "Could not find") + " " + translateLabel(user, user.getCustomerLabel())+" "+translateLabel(user, " with specified offline ID:"+ resolvedCusId));

                     x.next();
                     resolvedCusId = x.getString("ID");
                     x.close();}

                 // Amount is Total+Vat and Balance is Amount minus Paid. With Total 100, Vat 7.5
                 // and Paid 50, Amount is 107.5 and Balance is 57.5. Only rows with Paid below
                 // Amount and at least one receipt ID equal to 0 are kept, newest written first.
                 QueryResult ex = db.executeQuery("select `ID`, `DateTime`, `Currency`,(`Total`+`Vat`) as `Amount` "
                         + ",`Paid`,(`Total`+`Vat`-`Paid`) as `Balance` from `invoice` where `CustomerID`='"+resolvedCusId +"' and `LocationID`="+user.getLocationId()+""
                                         + " and `Paid` < (`Total`+`Vat`) and (`ReceiptID`=0 OR `ReceiptID2`=0) order by `DateTimeWritten` desc limit 5");

                 // The heading and table are written only when rows are found. Otherwise the
                 // fragment holds only the messages.
                 if (ex.getRowCount()>0) {
                     this.appendString(sb,"<h3>Most recent unpaid/partly paid "+user.getInvoiceLabel()+" for the selected "+user.getCustomerLabel()+"</h3>"
                             + "<div  class=\"scrolldiv table-responsive\">"
                             + "<table class=\"table table-condensed table-striped table-hover\" >"
                             + "<thead>"
                             + "<tr>"
                             + "<th>"+user.getInvoiceLabel()+"-ID</th>"
                             + "<th>"+translateLabel(user, "Date")+"</th>"
                             + "<th>"+user.getInvoiceLabel()+" "+translateLabel(user, "Amount")+"</th>"
                             + "<th>"+translateLabel(user, "Paid Amount")+"</th>"
                             + "<th>"+translateLabel(user, "Balance Topay")+"</th>"
                             + "</tr>"
                             + "</thead>"
                             + "<tbody>");

                     while (ex.next()) {
                         // Each amount is formatted with the currency entity named by that
                         // invoice's own Currency column.
                         this.appendString(sb,"<tr><td>" + ex.getString("ID") + "</td>"
                                 + "<td>" + ex.getString("DateTime") + "</td>"
                                 + "<td>" + formatDoubleWithPrefix(ex.getDouble("Amount"),user.getCurrencyEntityById(ex.getInt("Currency"))) + "</td>"
                                 + "<td>" + formatDoubleWithPrefix(ex.getDouble("Paid"),user.getCurrencyEntityById(ex.getInt("Currency"))) + "</td>"
                                 + "<td>" + formatDoubleWithPrefix(ex.getDouble("Balance"),user.getCurrencyEntityById(ex.getInt("Currency"))) + "</td>"
                                 + "</tr>");
                     }

                     this.appendString(sb,"</tbody>"
                                 + "</table>"
                             + "</div>");
                 }
        }
        catch (SQLException e) {
            this.logSqlError(db.getLastQuery(), e, user, this.getServletName());
        }
         catch (Exception e) {
        }
        // These steps run after either catch too, so a response is always written.
        setHtmlHeaders(response);
        setNoCacheHeaders(response);
        appendMessages(sb, user);
        printObject(response.getWriter(), sb);    
    }

    
    /**
     * Returns a short description of the servlet.
     * @return a String containing servlet description
     */
    @Override
    public String getServletInfo() {
        return "Servlet/Page Sales_InvoiceViewUnpaidByCustomer";
    }
}
