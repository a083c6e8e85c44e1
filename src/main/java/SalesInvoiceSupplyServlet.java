/*
 * Marks one unsupplied invoice at the user's location as supplied and takes each of its item
 * quantities out of stock. The invoice is loaded and checked first. Then, inside one database
 * transaction, the invoice flag is set and every item row is checked against its stock row and
 * subtracted. After commit, a message is translated, logged, sent as a notification and set as the
 * user's notice. Every path ends in renderResponse, which shows any notice or error.
 */
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet(name = "Sales_InvoiceWritesupp", urlPatterns = {"/Sales_InvoiceWritesupp", "/Sales_InvoiceWritesupp.jsp"})
public class SalesInvoiceSupplyServlet extends BankedCashServlet {

    @Override
    public void processRequest(HttpServletRequest request, HttpServletResponse response,
            MySqlDatabase db, UserContext user) {

        renderPage(request, response, user, db,1);


        hasAnyModuleAccess(request, user, db, "192,193", true);

        final String scriptName = this.getScriptName(request);

        final StringBuilder sb = new StringBuilder();
        final int rpMode = 5;
        try {


              
            if (2 == 2) {
                // The ID is parsed as an int before it is joined into the SQL text.
                final int id = this.getAbsIntParam(request, "ID");
                // The `Supplied`=0 filter gives an invoice that was already supplied the same
                // empty result, and so the same error, as a missing one.
                final QueryResult in = db.executeQuery("select * from `invoice` where `Supplied`=0 and "
                + "`ID`= " + id);

                if (db.rowCount(in) <= 0) {
                    throwException("The Specified Record record not found or has already been supplied");
                }

                in.next();


                if (isBlank(in.getString("ID"))) {
                    throwException("The Specified Record Record Not Found or has already been supplied");
                }

                // An invoice written at another location is refused, even when it exists and is
                // unsupplied.
                if (in.getInt("LocationID") != user.getLocationId()) throwException("The Specified Record was not created  in your "+user.getOfficeLocationLabel()+"");

                final String invoiceID = in.getString("ID");
                final String customerID = in.getString("CustomerID");


                // The supplied flag and all stock changes run in one transaction, and the commit
                // below is reached only when every item passes its check.
                db.begin();
    
                db.executeUpdate("update  `invoice` set `Supplied`=1 where `ID`=" + invoiceID);
                final QueryResult resultu = db.executeQuery("select * from `productsitems` where `InvoiceID`=" + invoiceID);
                while (resultu.next()) {

                  Map tempmap = new HashMap();
                  tempmap.put("StockID", resultu.getString("StockID"));
                  tempmap.put("LocationID", user.getLocationId()+"");
                  // The stock row is looked up by the item's StockID, limited to the user's
                  // location.
                  QueryResult stocks = db.executeQuery("SELECT " + SqlQueries.buildStockQuery(tempmap));
          
                  stocks.next();
                  if (isBlank(stocks.getString("ID"))) throwException("The Specified Stock Record Not Found");

                  // An item whose quantity is larger than the units in stock is refused. With 10
                  // in stock, Qty 12 gives -2 and throws; Qty 10 gives 0 and passes.
                  if (stocks.getDouble("UnitsInStock") - parseDoubleSafe(resultu.getString("Qty"))  < 0) {
                  throwException("The Specified Stock "
                                    + "ID: "+ stocks.getInt("ID") + " " +user.getProductLabel()+": " + stocks.getString("Product") + " in " +user.getWareHouseLabel()+": " + stocks.getString("WareHouse") + " "
                                    + "does not have up to the specified"
                                    + " Quantity:" + resultu.getString("Qty") + ". It has: "
                                    + stocks.getString("UnitsInStock") + " Units");
                  }

                  // The stock is reduced by the item quantity, and its last-sold date is set to
                  // the database's current UTC date.
                  db.executeUpdate("UPDATE `stocks` "
                                  + "SET `UnitsInStock` = `UnitsInStock`-" + resultu.getString("Qty") +" "
                                  + ",`LastSoldDate`=UTC_DATE()"
                                  + " WHERE `ID` =" + resultu.getString("StockID") + " ");
              }     



            this.logSubmission(request, db, user);
            // A failed commit is turned into an exception carrying the database's last error, so
            // no success message follows.
            if (!db.commit()) {
                this.throwError(db.getLastError()); }

            
            // The message is built from translated labels, for example "Invoice with ID:42 for
            // Customer: 7 Marked Supplied", depending on the configured labels.
            final String actionMessage = this.translate2(user, user.getInvoiceLabel()) + " " + this.translate2(user, "with") + " ID:" + invoiceID + " " + this.translate2(user, "for") + " " + this.translate2(user, user.getCustomerLabel()) + ": " + customerID + " " + this.translate2(user, "Marked") + " " + this.translate2(user, "Supplied");

            this.logActivity(request, user, db, actionMessage);

            this.notifyUsers(user, db, 4, actionMessage);


            user.setNotice(actionMessage);

            resultu.close();
            }

        
              }catch (SQLException e) {
                    
                    // SQL failures are logged along with the last query run. Other exceptions,
                    // including the validation errors above, become the user's error text.
                    this.logSqlError(db.getLastQuery(), e, user, this.getServletName());

                  }
                 catch (Exception e) {

                    user.setError(e.getMessage());

                  }

              // This runs on success and on failure alike, so the user's notice or error is always
              // rendered.
              this.renderResponse(request, response, db, user, translateLabel(user, "") , 
                                                                sb, rpMode);

               
    }

    @Override
    public String getServletInfo() {
        return "Servlet/Page Sales_InvoiceWriteexec";
    }
}
