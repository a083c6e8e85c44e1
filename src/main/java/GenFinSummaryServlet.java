/*
 * Builds a two-column HTML summary of outstanding customer and supplier balances and of stock
 * value for a dashboard. Six single-row aggregate queries run first, and each result is read once
 * into a local double before the table is built from those totals. Balances are split by sign:
 * positive balances are summed as credit, and the magnitudes of negative balances as debit. Stock
 * rows appear only when the user's settings enable product trading, production or raw materials,
 * but both stock totals are queried every time.
 */
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet(name = "Dash_GenFinSummary", urlPatterns = {"/Dash_GenFinSummary", "/Dash_GenFinSummary.jsp"})
public class GenFinSummaryServlet extends BaseServlet {

    @Override
    public void processRequest(HttpServletRequest request, HttpServletResponse response, MySqlDatabase db, UserContext user) throws java.io.IOException {

        renderPage(request, response, user, db);
        hasModuleAccess(request, user, db, "86", false, false); //Modules ID
        StringBuilder html = new StringBuilder();
        getScriptName(request);
        // The header cells are empty; the first column holds each label and the second its amount.
        appendString(html, "\t\t<table  class=\"table table-condensed table-striped table-hover\"   >  "
                + "\n<thead>  \t <tr>\t\t\t\t\n<th></th><th></th></tr> \n</thead><tbody>");

        //query db
        double customerCredit = 0.00, supplierPay = 0.00, rawStockValue = 0.00;
        double customerPay = 0.00, supplierCredit = 0.00, stockValue = 0.00;

        // ifnull turns the sum over no matching rows into 0, so each aggregate returns exactly one
        // non-null row and the single next() call always lands on it. Negative balances are summed
        // by magnitude: balances of -50 and -30 give CustomerPay 80.
        QueryResult rsCustPay = db.query(" select ifnull(sum(abs(`CurrentBal`)),0) as `CustomerPay` from `customers` where   `CurrentBal` < 0");
        rsCustPay.next();
        customerPay = rsCustPay.getDouble("CustomerPay");
        QueryResult rsSupPay = db.query(" select ifnull(sum(abs(`SCurrentBal`)),0) as `SupplierPay` from `suppliers` where   `SCurrentBal` < 0 ");
        rsSupPay.next();
        supplierPay = rsSupPay.getDouble("SupplierPay");
        // Only positive balances are summed here, so a customer at 120 and another at -40
        // contribute just 120 to CustomerCredit.
        QueryResult rsCustCreditCount = db.query(" select ifnull(sum(abs(`CurrentBal`)),0) as `CustomerCredit` from `customers` where   `CurrentBal` > 0 ");
        rsCustCreditCount.next();
        customerCredit = rsCustCreditCount.getDouble("CustomerCredit");
        QueryResult rsSupCreditCount = db.query(" select ifnull(sum(abs(`SCurrentBal`)),0) as `SupplierCredit` from `suppliers` where   `SCurrentBal` > 0 ");
        rsSupCreditCount.next();
        supplierCredit = rsSupCreditCount.getDouble("SupplierCredit");
        // Each stock row contributes UnitCostPrice times UnitsInStock times ToGCRate, for example
        // 2.5 * 10 * 1.2 = 30. The builder, called with null, supplies the text after the comma
        // that completes the statement.
        QueryResult rsStockValue = db.query("SELECT ifnull(sum(`stocks`.`UnitCostPrice`*`stocks`.`UnitsInStock`*`stocks`.`ToGCRate`),0) as `StockValue`  , " + SqlQueries.buildStockQuery(null));
        rsStockValue.next();
        stockValue = rsStockValue.getDouble("StockValue");
        // Same calculation over stocks_rawm; its alias is also StockValue, but it is read from
        // this separate result.
        QueryResult rsRawStockValue = db.query("SELECT ifnull(sum(`stocks_rawm`.`UnitCostPrice`*`stocks_rawm`.`UnitsInStock`*`stocks_rawm`.`ToGCRate`),0) as `StockValue`  , " + SqlQueries.buildRawMaterialStockQuery(null));
        rsRawStockValue.next();
        rawStockValue = rsRawStockValue.getDouble("StockValue");

        // One currency entity, taken from the user, prefixes every amount in the table.
        String currCode = user.getCurrencyHtmlEntity();
        // The customer label gets a plural s appended, while the supplier label below is used as
        // is. Positive customer balances appear under the Credit heading.
        appendString(html, "<tr><td>" + translateLabel( user,"Total") + " " + user.getCustomerLabel() + "s " + translateLabel( user,"Credit") + "(" + user.getCustomerLabel() + "s " + translateLabel( user,"been owed") + "):</td><td>");
        appendString(html, formatDoubleWithPrefix(customerCredit, currCode));
        appendString(html, "</td></tr>");

        // Negative customer balances appear under the Debit heading as the positive total read
        // from CustomerPay.
        appendString(html, "<tr><td>" + translateLabel( user,"Total") + " " + user.getCustomerLabel() + "s " + translateLabel( user,"Debit") + " (" + user.getCustomerLabel() + "s  " + translateLabel( user,"owing") + "):</td><td>");
        appendString(html, formatDoubleWithPrefix(Math.abs(customerPay), currCode));
        appendString(html, "</td></tr>");

        appendString(html, "<tr><td>" + translateLabel( user,"Total") + " " + user.getSupplierLabel() + " " + translateLabel( user,"Credit") + "(" + user.getSupplierLabel() + " " + translateLabel( user,"been owed") + "):</td><td>");
        appendString(html, formatDoubleWithPrefix(supplierCredit, currCode));
        appendString(html, "</td></tr>");

        appendString(html, "<tr><td>" + translateLabel( user,"Total") + " " + user.getSupplierLabel() + " " + translateLabel( user,"Debit") + "(" + user.getSupplierLabel() + " " + translateLabel( user,"owing") + "):</td><td>");
        appendString(html, formatDoubleWithPrefix(Math.abs(supplierPay), currCode));
        appendString(html, "</td></tr>");

        // Shown when either the buy/sell setting or the produce setting equals 1; any other values
        // hide the row.
        if (user.getBuySellProducts() == 1 || user.getProduceProducts() == 1) {
            appendString(html, "<tr><td>" + translateLabel( user,"Total Stock Value") + ":</td><td>");
            appendString(html, formatDoubleWithPrefix(stockValue, currCode));
            appendString(html, "</td></tr>");
        }
        // The raw material row depends only on the raw materials setting, separately from the
        // stock row above.
        if (user.getUseRawMaterials() == 1) {
            appendString(html, "<tr><td>" + translateLabel( user,"Total") + " " + user.getMaterialLabel() + " " + translateLabel( user,"Stock Value") + ":</td><td>");
            appendString(html, formatDoubleWithPrefix(rawStockValue, currCode));
            appendString(html, "</td></tr>");
        }

        appendString(html, "</tbody>    </table>  \n");
        setHtmlHeaders(response);
        if (user.cacheDynamic) {
            setCacheFiveMinutes(response);
        }
        printObject(response.getWriter(), html);
    }

    @Override
    public String getServletInfo() {
        return "Servlet/Page Reports_PeriodicFsummaryDetails";
    }
}
