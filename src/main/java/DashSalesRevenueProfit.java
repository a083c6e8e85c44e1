/*
 * Renders a one-row summary of sales, cost of sales, gross profit, approved expenses and net
 * profit for a chosen period, optionally for one location. The Duration parameter picks the start
 * and end dates from the periods loaded by DateRangeBuilder. Three aggregate queries, over product
 * lines, service lines and expenses, then fill in the figures. Profits are derived in Java from
 * those sums, and the row is shown only when the totals are non-zero.
 */
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet(name = "Dash_SalesRevenueProfit", urlPatterns = {"/Dash_SalesRevenueProfit", "/Dash_SalesRevenueProfit.jsp"})
public class DashSalesRevenueProfit extends BaseServlet {

    @Override
    public void processRequest(HttpServletRequest request, HttpServletResponse response, MySqlDatabase mysqlTx, UserContext user) throws java.io.IOException {
        renderPage(request, response, user, mysqlTx);

        hasModuleAccess(request, user, mysqlTx, "85", false, false);

        StringBuilder sbf = new StringBuilder();

        QueryResult Rs;


        String _SQL;

        getScriptName(request);

        // A blank location filter leaves every aggregate query unrestricted by location.
        String LocationID = buildLocationFilter( request, user, mysqlTx);

        double totalSale, openExpenses;
        
        final int duration = getAbsIntParam(request, "Duration");
        
        String stDate="", endDate="",durationstr="";
        
        DateRanges dateRange= DateRangeBuilder.loadPeriods(mysqlTx);
        
        // Duration 0 to 4 selects today, week, month, quarter or year; any other value leaves both
        // dates and the label as empty strings.
        switch(duration){
             case 0:
                   stDate = dateRange.today;
                    endDate = dateRange.today;
                    durationstr = "Today";
                 break;
             case 1:
                stDate = dateRange.weekStartDate;
                endDate = dateRange.weekStopDate;
                durationstr = "This Week";
                break;
             case 2:
                stDate = dateRange.monthStartDate;
                endDate = dateRange.monthStopDate;
                durationstr = "This Month";
                break;
             case 3:
                stDate = dateRange.quarterStartDate;
                endDate = dateRange.quarterStopDate;
                durationstr = "This Quarter";
                break;
             case 4:
                stDate = dateRange.yearStartDate;
                endDate = dateRange.yearStopDate;
                durationstr = "This Year";
                break;
         }

        // Every summed amount is multiplied by the row's ToGCRate, and all totals are shown with
        // the user's currency entity.
        double SalesMade=0, CostOfSales=0;
                 
        openExpenses=0;
        
        appendString(sbf, "\t\t<table  class=\"table table-condensed table-striped table-hover\"   >  \n"
                + "<thead> <tr>\t\t\t\t\n"
                + "<th class='hide'>Period</th><th class='remove_c_ifempty'>Sales-Made</th>"
                + "<th class='remove_c_ifempty'>Cost-of-Sales</th>"
                + "<th class='remove_c_ifempty'>Gross-Profit</th>"
                + "<th class='remove_c_ifempty'>Expenses</th>"
                + "<th class='remove_c_ifempty'>Net-Profit</th></tr> \n"
                + "</thead><tbody>");

        // Product lines give both revenue and cost: a line with price 10, discount 1, rate 2 and
        // qty 3 adds (10 - 1) × 2 × 3 = 54 to sales, and its cost price × 2 × 3 to cost.
        _SQL= "select sum( (`UnitPriceA`-`ItemDiscount`)*`ToGCRate`*`Qty` )  as `SalesMade` ,sum( `UnitCostPrice`*`ToGCRate`*`Qty` )  as `CostOfSales`  from `productsitems`,`invoice` "
                + "where `productsitems`.`InvoiceID` = `invoice`.`ID` "
                + "and `DateTime` BETWEEN '" + stDate + "' and '" + endDate + "'";
        if(isNotBlank(LocationID)) _SQL+=" and `LocationID`='" + (LocationID) + "'";
        
        Rs = mysqlTx.executeQuery(_SQL);
        
        // An aggregate query without GROUP BY returns exactly one row, so next() is called without
        // checking its result.
        Rs.next();
        
        // Both product sums are read now, because Rs is reassigned by the next query.
        SalesMade = Rs.getDouble("SalesMade");
        CostOfSales = Rs.getDouble("CostOfSales");

        // Service lines add revenue only; their cost is not part of CostOfSales.
        _SQL= "select sum( (`UnitPriceA`-`ItemDiscount`)*`ToGCRate`*`Qty` )  as `SalesMade`  from `servicesitems`,`invoice` "
                + "where `servicesitems`.`InvoiceID` = `invoice`.`ID` "
                + "and `DateTime` BETWEEN '" + stDate + "' and '" + endDate + "'";
        if(isNotBlank(LocationID)) _SQL+=" and `LocationID`='" + (LocationID) + "'";
        
        Rs = mysqlTx.executeQuery(_SQL);
        
        Rs.next();
        
        totalSale=SalesMade+Rs.getDouble("SalesMade");
        

        // Only expenses with Approved = 1 in the same date range count.
        _SQL= "select  sum( `Amount`*`ToGCRate` )  as `OpeExpenses`  from `expensies` "
                    + "where `DateTime` BETWEEN '" + stDate + "' and '" + endDate + "' and `Approved`=1 ";
        
        
        if(isNotBlank(LocationID)) _SQL+=" and `LocationID`='" + (LocationID) + "'";
        
        Rs = mysqlTx.executeQuery(_SQL);

        Rs.next();
        
        openExpenses=Rs.getDouble("OpeExpenses");
        

        // The row is skipped when the three totals add up to zero, as for a period with no sales,
        // cost or expenses; the Period cell is hidden by its class.
        if((totalSale+CostOfSales+openExpenses)!=0){
            
            // Gross profit is totalSale - CostOfSales, and net profit subtracts expenses too; for
            // example, sales 100, cost 60 and expenses 15 give 40 gross and 25 net.
            appendString(sbf, " <tr><td class=\"hide\">"+durationstr+" (" + user.getCurrencyHtmlEntity() + ")" + "</td>" + 
                                    "<td>"+formatDoubleWithPrefix(totalSale,user.getCurrencyHtmlEntity())+"</td>" +
                                    "<td>"+formatDoubleWithPrefix(CostOfSales,user.getCurrencyHtmlEntity())+"</td>" +
                                    "<td>"+formatDoubleWithPrefix(totalSale-CostOfSales,user.getCurrencyHtmlEntity())+"</td>" +
                                    "<td>"+formatDoubleWithPrefix(openExpenses,user.getCurrencyHtmlEntity())+"</td>" +
                                    "<td>"+formatDoubleWithPrefix(totalSale-CostOfSales-openExpenses,user.getCurrencyHtmlEntity())+"</td>" +
                                     "</tr> \n");
            
        }

        appendString(sbf, "</tbody>    </table>  \n");

        super.setHtmlHeaders(response);
        if (user.cacheDynamic) {
            super.setCacheFiveMinutes(response);
        }

        super.printObject(response.getWriter(), sbf);
    }

    @Override
    public String getServletInfo() {
        return "Servlet/Page Reports_PeriodicFsummaryDetails";
    }

}
