/*
 * Builds a profit-and-loss page that sets stock values against sales, expenses and payouts over a
 * series of date periods. processRequest reads the filters from the request and splits the
 * requested range into periods with DateRangeBuilder. For each period it values opening and
 * closing stock item by item through computeTotals, then sums stock intakes, product and service
 * sales, approved expenses and payouts with SQL built by ReportQueries. Those sums fill parallel
 * arrays indexed by period, and a second pass renders them as one HTML table with a column per
 * period, adding nested detail tables in the detailed view. Without a report mode the request gets
 * the search form and a script that redraws the totals as a line chart; every mode ends in
 * renderResponse.
 */
import java.util.HashMap;
import java.util.Map;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Both the plain path and the .jsp path reach this servlet, so links of either form work.
 */
@WebServlet(name = "Reports_IncomeStatementSalesStock", urlPatterns = {"/Reports_IncomeStatementSalesStock","/Reports_IncomeStatementSalesStock.jsp"})
  public class  IncomeStatementSalesStockServlet  extends StockLedgerSql {
    
  // Serves the report output, an empty body or the search form, chosen by rpMode, and always
  // finishes through renderResponse.
  @Override
  public void processRequest(HttpServletRequest request,HttpServletResponse response,
    MySqlDatabase db,UserContext userContext) {
    renderPage(request,response,userContext,db);
    // The module code is checked for the current user before any report data is queried.
    String stdModule = "85";
    hasModuleAccess(request,userContext,db,stdModule,true);
    String scriptName = getScriptName(request);
    StringBuilder html=new StringBuilder();
    // Modes 1 to 3 build the report, modes 4 and 5 add nothing to the body, and any other value
    // falls to the default branch, which draws the search form.
    int rpMode=getIntParam(request,"rpMode");
    switch (rpMode) {
      case 1:   
      case 2:                       
      case 3: {
      
          String fromDate=getStartDateFilter(request,userContext);
          String toDate=getStopDateFilter(request,userContext);
          String today=getUtcDateString();
          // Neither end of the range may pass the current UTC date. A range that ends next month
          // is cut off at today, so no period reaches into the future.
          if(DateRangeBuilder.isBefore(today,fromDate)) fromDate=today;
          if(DateRangeBuilder.isBefore(today,toDate)) toDate=today;
          String actionName = getScriptName(request);
          int currencyId=0;
  
          // The currency is read only when the parameter is non-empty; otherwise 0 is used. The id
          // only picks the label shown before each amount, because every sum below is converted
          // with ToGCRate whatever currency is chosen.
          if(isNotNullString(getParamString(request,"Currency")))
              currencyId = getAbsIntParam(request,"Currency");
            
          String locationID=buildLocationFilter(request,userContext,db);
          // The form offers 1 (summarized) and 2 (detailed). Every branch tests only for 2, so any
          // other value behaves as the summarized view.
          int viewType=1;
          if(isNotNullString(getParamString(request,"ViewType"))) viewType = getAbsIntParam(request,"ViewType");         
          
          String startDate=fromDate;
          String stopDate=toDate;
          String grouping=getParamString(request,"Grouping");
          // A blank grouping becomes "0" so that DateRangeBuilder always receives a value when it
          // splits the range.
          if(isBlank(grouping)) grouping="0";
          // Labels, start dates and end dates come back as parallel arrays, so index i means the
          // same period in all three. They are fetched before clear() is called.
          DateRangeBuilder dRange = new DateRangeBuilder(startDate, stopDate, grouping, db); 
          String categoryDesc[] = dRange.getLabels();
          String startDates[] = dRange.getStartDates();
          String stopDates[] = dRange.getEndDates();
          dRange.clear();
          String table=null;
          // Every per-period array is sized to the number of periods. When there are none, the
          // loops are skipped and the table holds only the description column.
          int len=lengthOf(categoryDesc);
          // Each total array is indexed by period and reset to 0 inside the loop before it is
          // summed.
          double openingStock[]=new double[len];
          double purchaseStock[]=new double[len];
          double closingStock[]=new double[len];
          double salesMade[]=new double[len];
          double expensesMade[]=new double[len];
          double payoutsMade[]=new double[len];
          double costOfGoodsAvailable[]=new double[len];
          double costOfGoodsSold[]=new double[len];
          double grossProfit[]=new double[len];
          double netProfit[]=new double[len];
          // The detail builders exist only in the detailed view and stay null otherwise, so each
          // use of them sits behind a viewType==2 test.
          StringBuilder openingStockHtml[]=null;
          StringBuilder closingStockHtml[]=null;
          StringBuilder purchaseStockHtml[]=null;
          StringBuilder salesMadeHtml[]=null;
          StringBuilder expensesMadeHtml[]=null;
          if(viewType==2){
              openingStockHtml=new StringBuilder[len];
              closingStockHtml=new StringBuilder[len];
              purchaseStockHtml=new StringBuilder[len];
              salesMadeHtml=new StringBuilder[len];
              expensesMadeHtml=new StringBuilder[len];
          }
          QueryResult rs,rs2;
          
          // Per-item scratch values, overwritten for every stock row of every period.
          double openingQty=0;
          double receivedQty=0;
          double sentQty=0;
          double closingQty=0;
          double stockSalesPrice=0;
          double stockReceivedPrice=0;
          // One filter map is shared by every query. LocationID is set once, startDate and
          // stopDate are replaced each period, and DateObject is switched before each family of
          // queries. Each query therefore sees whatever the map holds at the moment it is built,
          // which makes the order of the put calls significant.
          Map stockFilters=new HashMap();
          if(isNotBlank(locationID)) stockFilters.put("LocationID",locationID);
          // The item list is fetched once, before the loop, with only the location filter in the
          // map, and is then reused for every period.
          rs=db.query("SELECT "+ReportQueries.buildStockQuery(stockFilters));
         
          // Each pass computes every total for period i and fills its detail tables when the
          // detailed view is on.
          for(int i=0;i<len;i++){
              stockFilters.put("startDate",startDates[i]);
              stockFilters.put("stopDate",stopDates[i]);
              openingStock[i]=0;
              closingStock[i]=0;
              if(viewType==2){
                 openingStockHtml[i]=new StringBuilder();
                 openingStockHtml[i].append("<table class=\"table table-condensed table-striped\"><tr><th>"+translateLabel(userContext,"Product Name")+"</th>")
                        .append("<th>"+translateLabel(userContext,"StockID")+"</th>")
                        .append("<th>"+userContext.getWareHouseLabel()+"</th>")
                        .append("<th>"+translateLabel(userContext,"Opening Qty")+"</th>")
                        .append("<th>"+translateLabel(userContext,"Opening Stock Value")+"</th>")
                        .append("</tr>");
                 closingStockHtml[i]=new StringBuilder();
                 closingStockHtml[i].append("<table class=\"table table-condensed table-striped\"><tr><th>"+translateLabel(userContext,"Product Name")+"</th>")
                        .append("<th>"+translateLabel(userContext,"StockID")+"</th>")
                        .append("<th>"+userContext.getWareHouseLabel()+"</th>")
                        .append("<th>"+translateLabel(userContext,"Closing Qty")+"</th>")
                        .append("<th>"+translateLabel(userContext,"Closing Stock Value")+"</th>")
                        .append("</tr>");
              }
          
              // The same result is walked once per period, so it has to be rewound first; without
              // the rewind every period after the first would find no rows.
              rs.beforeFirst();
              while (rs.next()) {
                  // The returned array is read as opening, received, sent and closing quantities
                  // at indexes 0 to 3. Only the opening and closing figures feed the stock values.
                  double[] openingItemStock = computeTotals(db,userContext,rs.getString("ID"), startDates[i], stopDates[i]);
                  openingQty=openingItemStock[0];
                  receivedQty=openingItemStock[1];
                  sentQty=openingItemStock[2];
                  closingQty=openingItemStock[3];
                  // Value is quantity × UnitCostPrice × ToGCRate; 10 units at 2.5 with a rate of
                  // 1.2 gives 30. stockSalesPrice holds the opening value and stockReceivedPrice
                  // the closing value.
                  stockSalesPrice=openingQty*rs.getDouble("UnitCostPrice")*rs.getFloat("ToGCRate");
                  stockReceivedPrice=closingQty*rs.getDouble("UnitCostPrice")*rs.getFloat("ToGCRate");
                  openingStock[i]+=stockSalesPrice;
                  closingStock[i]+=stockReceivedPrice;
                  if(viewType==2){
                    // Only items with a positive quantity get a detail row, but zero and negative
                    // quantities still count toward the period totals above.
                    if(openingQty>0){
                        openingStockHtml[i].append("<tr>")
                            .append("<td>"+rs.getString("Product")+"</td>")
                            .append("<td>"+rs.getString("ID")+"</td>")
                            .append("<td>"+rs.getString("WareHouse")+"</td>")
                            .append("<td>"+formatNumber(openingQty,2)+"</td>")
                            .append("<td>"+userContext.getCurrencyEntityById(currencyId)+" "+formatNumber(stockSalesPrice,2)+"</td>")
                            .append("</tr>");
                    }
                    if(closingQty>0){
                        closingStockHtml[i].append("<tr>")
                            .append("<td>"+rs.getString("Product")+"</td>")
                            .append("<td>"+rs.getString("ID")+"</td>")
                            .append("<td>"+rs.getString("WareHouse")+"</td>")
                            .append("<td>"+formatNumber(closingQty,2)+"</td>")
                            .append("<td>"+userContext.getCurrencyEntityById(currencyId)+" "+formatNumber(stockReceivedPrice,2)+"</td>")
                            .append("</tr>");
                    }
                  }
              }
              if(viewType==2){
                openingStockHtml[i].append("</table>");
                closingStockHtml[i].append("</table>");
              }
              
              // DateObject names the date column that the intake query filters on for the period.
              stockFilters.put("DateObject","DateRegistered");
              purchaseStock[i]=0;
              if(viewType==2){
                 purchaseStockHtml[i]=new StringBuilder();
                 purchaseStockHtml[i].append("<table class=\"table table-condensed table-striped\"><tr><th>"+translateLabel(userContext,"Product Name")+"</th>")
                        .append("<th>"+translateLabel(userContext,"StockID")+"</th>")
                        .append("<th>"+userContext.getWareHouseLabel()+"</th>")
                        .append("<th>"+translateLabel(userContext,"Qty")+"</th>")
                        .append("<th>"+translateLabel(userContext,"Stock Value")+"</th>")
                        .append("</tr>");
              }
              // Both forms count only intakes with a positive Qty. The detailed form groups by
              // StockID and returns one row per item, which the loop below adds up; the summary
              // form returns a single row, with ifnull turning an empty sum into 0.
              String stockSql=(viewType==2)?"SELECT "+" sum(`Qty`) as `StockQty`"
                            +",sum(`UnitCostPrice`*`Qty`*`ToGCRate`) as `StockValue`"
                            +" , "+ReportQueries.stockIntakeQuery("0",stockFilters)+" and `Qty`>0"
                            +" group by `StockID`":"SELECT ifnull(sum(`UnitCostPrice`* (`Qty`) *`ToGCRate`),0) as `StockValue` "
                                                 +" , "+ReportQueries.stockIntakeQuery("0",stockFilters)+ "   and  `Qty`>0";
              // rs2 is reused for every per-period query, and each loop reads it completely before
              // the next query replaces it.
              rs2=db.query(stockSql);
              while (rs2.next()) {
                  purchaseStock[i]+=rs2.getDouble("StockValue");
                  if(viewType==2){
                     purchaseStockHtml[i].append("<tr>")
                         .append("<td>"+rs2.getString("Product")+"</td>")
                         .append("<td>"+rs2.getString("StockID")+"</td>")
                         .append("<td>"+rs2.getString("WareHouse")+"</td>")
                         .append("<td>"+formatNumber(rs2.getDouble("StockQty"),2)+"</td>")
                         .append("<td>"+userContext.getCurrencyEntityById(currencyId)+" "+formatNumber(rs2.getDouble("StockValue"),2)+"</td>")
                         .append("</tr>");
                  }
              }
              if(viewType==2){
                purchaseStockHtml[i].append("</table>");
              }
              
              if(viewType==2){
                salesMadeHtml[i]=new StringBuilder();
                salesMadeHtml[i].append("<table class=\"table table-condensed table-striped\"><tr><th>"+translateLabel(userContext,"Name")+"</th>")
                        .append("<th>"+translateLabel(userContext,"Qty")+"</th>")
                        .append("<th>"+translateLabel(userContext,"Amount")+"</th>")
                        .append("</tr>");
              }
          
              // Sales are filtered by the DateTime column. The value is Qty × UnitPrice × the
              // invoice's ToGCRate.
              stockFilters.put("DateObject","DateTime");
              salesMade[i]=0;
              // The detailed form groups product sales by product id and adds the name and
              // quantity for the detail rows; the summary form returns one row.
              String x =(viewType==2)?"SELECT `products`.`Name` "
                     +" as `ItemName`, ifnull(sum(`Qty`*`UnitPrice`*`invoice`.`ToGCRate`),0)"
                     +" as `SalesAmount`,ifnull(sum(`Qty`),0)"
                     +" as `SalesQty`"
                     +" , "+ReportQueries.buildProformaAmountQuery(false,false,stockFilters)+"group by `stocks`.`PID` ":
                              "SELECT  ifnull(sum(`Qty`*`UnitPrice`*`invoice`.`ToGCRate`),0)"
                              +" as `SalesAmount`"
                              +" , "+ReportQueries.buildProformaAmountQuery(false,false,stockFilters);
              rs2=db.query(x);
              while (rs2.next()) {
                  salesMade[i]+=rs2.getDouble("SalesAmount");
                  if(viewType==2){
                      salesMadeHtml[i].append("<tr>")
                            .append("<td>"+rs2.getString("ItemName")+"</td>")
                            .append("<td>"+formatNumber(rs2.getDouble("SalesQty"),2)+"</td>")
                            .append("<td>"+userContext.getCurrencyEntityById(currencyId)+" "+formatNumber(rs2.getDouble("SalesAmount"),2)+"</td>")
                            .append("</tr>");
                  }
              }
              // Service sales go into the same salesMade total and the same detail table, so a
              // period's sales are products plus services.
              String y = (viewType==2)?" SELECT `services`.`Name`"
                        +" as `ItemName`, ifnull(sum(`Qty`*`UnitPrice`*`invoice`.`ToGCRate`),0)"
                        +" as `SalesAmount` "
                        +" ,ifnull(sum(`Qty`),0)"
                        +" as `SalesQty`"
                        +" , "+ReportQueries.buildServiceItemsAmountQuery(false,false,stockFilters)
                        +" group by `ServiceID`":
                        "  SELECT ifnull(sum(`Qty`*`UnitPrice`*`invoice`.`ToGCRate`),0)"
                        +" as `SalesAmount`  , "+ReportQueries.buildServiceItemsAmountQuery(false,false,stockFilters);
              rs2=db.query(y);
              while (rs2.next()) {
                  salesMade[i]+=rs2.getDouble("SalesAmount");
                  if(viewType==2){
                      salesMadeHtml[i].append("<tr>").append("<td>" +rs2.getString("ItemName")+"</td>")
                            .append("<td>"+formatNumber(rs2.getDouble("SalesQty"),2)+"</td>")
                            .append("<td>"+userContext.getCurrencyEntityById(currencyId)+" "+formatNumber(rs2.getDouble("SalesAmount"),2)+"</td>")
                            .append("</tr>");
                  }
              }
              if(viewType==2){
                 salesMadeHtml[i].append("</table>");
              }
              // Expenses are also filtered on the DateTime column.
              stockFilters.put("DateObject","DateTime");
              expensesMade[i]=0;
              if(viewType==2){
                expensesMadeHtml[i]=new StringBuilder();
                expensesMadeHtml[i].append("<table class=\"table table-condensed table-striped\"><tr><th>"+translateLabel(userContext,"Category")+"</th>")
                        .append("<th>"+translateLabel(userContext,"Amount")+"</th>")
                        .append("</tr>");
              }
              // Only expenses with Approved=1 are counted. The detailed form gives one row per
              // CategoryID, and those rows are summed into the period total.
              String expSql=(viewType==2)?"SELECT"+" sum(`Amount`*`ToGCRate`) as `ExpenseAmount` , "
                    +ReportQueries.expensesQuery("0",stockFilters)+"and `Approved`=1"
                    +" group by `CategoryID`"
                    :"SELECT ifnull(sum(`Amount`*`ToGCRate`),0) as `ExpenseAmount` , "
                    +ReportQueries.expensesQuery("0",stockFilters)+" and `Approved`=1";
              rs2=db.query(expSql);
              while (rs2.next()) {
                  expensesMade[i]+=rs2.getDouble("ExpenseAmount");
                  if(viewType==2){
                    expensesMadeHtml[i].append("<tr>")
                            .append("<td>"+rs2.getString("Category")+"</td>")
                            .append("<td>"+userContext.getCurrencyEntityById(currencyId)+" "+formatNumber(rs2.getDouble("ExpenseAmount"),2)+"</td>")
                            .append("</tr>");
                  }
              }
              if(viewType==2){
                  expensesMadeHtml[i].append("</table>");
              }
              // Payouts filter on the Date column and have no detail table in either view.
              stockFilters.put("DateObject","Date");
              payoutsMade[i]=0;
              rs2=db.query("SELECT ifnull(sum(`Amount`*`ToGCRate`),0) as `PayoutAmount` , "+ReportQueries.pVoucherQuery("0",stockFilters));
              while (rs2.next()) {
                  payoutsMade[i]+=rs2.getDouble("PayoutAmount");
              }
              // Worked example: opening 100, purchases 50 and closing 30 give 150 available and
              // 120 cost of goods sold. With sales of 200, gross profit is 80; with expenses 20
              // and payouts 10, net profit is 50.
              costOfGoodsAvailable[i]=openingStock[i]+purchaseStock[i];
              costOfGoodsSold[i]=openingStock[i]+purchaseStock[i]-closingStock[i];
              // The cost expression is written out again here instead of reading
              // costOfGoodsSold[i], so it must stay in step with the line above.
              grossProfit[i]=salesMade[i]-(openingStock[i]+purchaseStock[i]-closingStock[i]);
              netProfit[i]=salesMade[i]-(openingStock[i]+purchaseStock[i]-closingStock[i])-expensesMade[i]-payoutsMade[i];
         }
          // Opens the summary table. The chart script finds it as the first table in the page's
          // datatarget container rather than by this id.
          appendString(html,"<div class=\"clear\"></div>"
                                 +"<div  class=\"scrolldiv table-responsive\">"
                                 +"    <table  class=\"table table-condensed table-striped\" id=\"" + actionName + "charttable \">"
                                 +"    <thead>"
                                 +"    <tr><th class=\"left\">" + translateLabel(userContext,"Descriptions") + "</th> \n");
         // One header cell per period label, in the same order as the total arrays.
         for(int i=0;i<len;i++)  appendString(html,"<th>"+categoryDesc[i]+"</th>");
         appendString(html,"</tr>"
                                 +"    </thead>"
                                 +"    <tbody>");
         // Rows marked finaltotals are the only ones the chart script keeps. The unmarked detail
         // rows are left out of the chart.
         appendString(html,"<tr class='finaltotals'><td class=\"header left\">"+translateLabel(userContext,"OPENING STOCK")+"</td>");                   
         // A zero total renders as an empty cell; any other value is shown after the currency
         // label, formatted by formatDouble.
         for(int i=0;i<len;i++)  appendString(html,"<td class=' bold2'>"+ (openingStock[i]!=0 ? userContext.getCurrencyEntityById(currencyId)+" "+formatDouble(openingStock[i]) : "" ) +"</td>");
         appendString(html,"</tr>");
         // The detail row starts with an empty first cell, and each period cell holds that
         // period's nested table.
         if(viewType==2){
              appendString(html,"<tr><td class=\"header left\"></td>");
              for(int i=0;i<len;i++)  appendString(html,"<td>"+openingStockHtml[i]+"</td>");
              appendString(html,"</tr>");
          }
         appendString(html,"<tr class='finaltotals'><td class=\"header left\">"+translateLabel(userContext,"PURCHASES")+"</td>");                   
         for(int i=0;i<len;i++)  appendString(html,"<td class=' bold2'>"+ (purchaseStock[i]!=0 ? userContext.getCurrencyEntityById(currencyId)+" "+formatDouble(purchaseStock[i]) : "" ) +"</td>");
         appendString(html,"</tr>");
         if(viewType==2){
              appendString(html,"<tr><td class=\"header left\"></td>");
              for(int i=0;i<len;i++)  appendString(html,"<td>"+purchaseStockHtml[i]+"</td>");
              appendString(html,"</tr>");
         }
         // Cost of goods available and cost of goods sold are derived figures, so they get no
         // detail row.
         appendString(html,"<tr class='finaltotals'><td class=\"header left\">"+translateLabel(userContext,"COST OF GOODS AVAILABLE FOR SALE ")+"</td>");                   
         for(int i=0;i<len;i++)  appendString(html,"<td class=' bold2'>"+ (costOfGoodsAvailable[i]!=0 ? userContext.getCurrencyEntityById(currencyId)+" "+formatDouble(costOfGoodsAvailable[i]) : "" ) +"</td>");
         appendString(html,"</tr>");
         appendString(html,"<tr class='finaltotals'><td class=\"header left\">"+translateLabel(userContext,"CLOSING STOCK")+"</td>");                   
         for(int i=0;i<len;i++)  appendString(html,"<td class=' bold2'>"+ (closingStock[i]!=0 ? userContext.getCurrencyEntityById(currencyId)+" "+formatDouble(closingStock[i]) : "" ) +"</td>");
         appendString(html,"</tr>");
         if(viewType==2){
              appendString(html,"<tr><td class=\"header left\"></td>");
              for(int i=0;i<len;i++)  appendString(html,"<td>"+closingStockHtml[i]+"</td>");
              appendString(html,"</tr>");
         }
         appendString(html,"<tr class='finaltotals'><td class=\"header left\">"+translateLabel(userContext,"COST OF GOODS SOLD")+"</td>");                   
         for(int i=0;i<len;i++)  appendString(html,"<td class=' bold2'>"+ (costOfGoodsSold[i]!=0 ? userContext.getCurrencyEntityById(currencyId)+" "+formatDouble(costOfGoodsSold[i]) : "" ) +"</td>");
         appendString(html,"</tr>");
         appendString(html,"<tr class='finaltotals'><td class=\"header left\">"+translateLabel(userContext,"SALES MADE")+"</td>");                   
         for(int i=0;i<len;i++)  appendString(html,"<td class=' bold2'>"+ (salesMade[i]!=0 ? userContext.getCurrencyEntityById(currencyId)+" "+formatDouble(salesMade[i]) : "" ) +"</td>");
         appendString(html,"</tr>");
         if(viewType==2){
              appendString(html,"<tr><td class=\"header left\"></td>");
              for(int i=0;i<len;i++)  appendString(html,"<td>"+salesMadeHtml[i]+"</td>");
              appendString(html,"</tr>");
          }
         appendString(html,"<tr class='finaltotals'><td class=\"header left\">"+translateLabel(userContext,"GROSS PROFIT")+"</td>");                   
         for(int i=0;i<len;i++)  appendString(html,"<td class=' bold2'>"+ (grossProfit[i]!=0 ? userContext.getCurrencyEntityById(currencyId)+" "+formatDouble(grossProfit[i]) : "" ) +"</td>");
         appendString(html,"</tr>");
         appendString(html,"<tr class='finaltotals'><td class=\"header left\">"+translateLabel(userContext,"EXPENSES")+"</td>");                   
         for(int i=0;i<len;i++)  appendString(html,"<td class=' bold2'>"+ (expensesMade[i]!=0 ? userContext.getCurrencyEntityById(currencyId)+" "+formatDouble(expensesMade[i]) : "" ) +"</td>");
         appendString(html,"</tr>");
         if(viewType==2){
              appendString(html,"<tr><td class=\"header left\"></td>");
              for(int i=0;i<len;i++)  appendString(html,"<td>"+expensesMadeHtml[i]+"</td>");
              appendString(html,"</tr>");
         }
         appendString(html,"<tr class='finaltotals'><td class=\"header left\">"+translateLabel(userContext,"PAYOUTS")+"</td>");                   
         for(int i=0;i<len;i++)  appendString(html,"<td class=' bold2'>"+ (payoutsMade[i]!=0 ? userContext.getCurrencyEntityById(currencyId)+" "+formatDouble(payoutsMade[i]) : "" ) +"</td>");
         appendString(html,"</tr>");
         appendString(html,"<tr class='finaltotals'><td class=\"header left\">"+translateLabel(userContext,"NET PROFIT")+"</td>");                   
         for(int i=0;i<len;i++)  appendString(html,"<td class=' bold2'>"+ (netProfit[i]!=0 ? userContext.getCurrencyEntityById(currencyId)+" "+formatDouble(netProfit[i]) : "" ) +"</td>");
         appendString(html,"</tr>");                 
         appendString(html,"</tbody></table></div>");
         // A legend under the table spells out the four formulas used for the totals.
         appendString(html,"<div class=\"clear\"></div>"+
                           "    <table class=\"table table-condensed table-striped\"><tr><td>"+translateLabel(userContext,"Formula")+"</td></tr>"
                          +"<tr><td>1. "+translateLabel(userContext,"Opening Stock")+"    +   "+translateLabel(userContext,"Purchases/Productions")+" ( "+translateLabel(userContext,"stock-intakes")+")   =  "+translateLabel(userContext,"Cost of goods available")+"</td></tr>"
                          +"<tr><td>2. "+translateLabel(userContext,"Cost of goods Available")+"   -   "+translateLabel(userContext,"Closing Stock")+"  =  "+translateLabel(userContext,"Cost of goods sold")+"</td></tr>"
                          +"<tr><td>3. "+translateLabel(userContext,"Sales Made")+"("+translateLabel(userContext,"Turnover")+")"+" - "+translateLabel(userContext,"Cost of Goods sold")+" = "+translateLabel(userContext,"Gross Profit")+"</td></tr>"
                          +"<tr><td>4. "+translateLabel(userContext,"Gross Profit")+" - "+translateLabel(userContext,"Expenses")+" - "+translateLabel(userContext,"Payouts")+" =     "+translateLabel(userContext,"Net profit")+"</td></tr>"
                          +"</table>");
        break;
        }
      // These modes leave the body empty but still pass through renderResponse below.
      case 4:
      case 5:
        break;
    // With no report mode, the search form is drawn. The callback name passed here,
    // pU.ps.<scriptName>.drawchart, is the function defined by the script further down.
    default: {
        writeSearchBox(html,userContext,scriptName,new String[]{"callback","pU.ps."+scriptName+".drawchart"});
        appendReply(html,userContext,scriptName);
        renderBlankDateRange(html,userContext);
        // The Grouping choice goes to DateRangeBuilder, and the ViewType values 1 and 2 match the
        // viewType tests in the report branch.
        writeFormGroupField(html,userContext,translateLabel(userContext,"Aggregate By"),"<select class=\"form-control\" name=\"Grouping\" id=\""+scriptName+"Grouping\">"+buildFrequencyOptions(userContext)+"</select>");
          writeFormGroupField(html,userContext,translateLabel(userContext,"View Type") , "<select class=\"form-control\" name=\"ViewType\" >"+
                    "<option value=\"1\">"+translateLabel(userContext,"Summarized")+"</option>"+
                    "<option value=\"2\">"+translateLabel(userContext,"Detailed ")+"</option>"+
                    "</select>"); 
        appendCurrencyFields(html,userContext,scriptName);
        // The script clones the first table in the datatarget container, drops every row that is
        // not marked finaltotals and transposes what is left. Each header cell after the first
        // becomes a date row whose ten value cells are first filled with the column index. The
        // body cell in column p of the r-th row then overwrites cell r of row p-1, so each date
        // row ends up holding the ten totals in the order of the new header. The chart is at least
        // 700 pixels wide, 500 high, and its Y title adds the currency name when one is selected.
        appendString(html,"                  <script>  pU.ps."+scriptName+".drawchart=function(){\n"
                          +"\t\t//charttable=$('#"+scriptName+"charttable').clone().removeAttr('id');\n"
                          +"\t\tvar charttable=$('table',$('#"+scriptName+"datatarget')).eq(0).clone().removeAttr('id');\n"
                          +"\t\t//alert(charttable.html());\n"
                          +"\t\t$('tbody tr:not(.finaltotals)',charttable).remove();\n"
                          +"\t\t\n"
                          +"\t\t\t$('*',charttable).removeAttr('id').removeAttr('class');\n"
                          +"//alert(charttable.html());\n"
                          +"\t\t\tvar temptable=$(\"<table class='table table-condensed table-striped' ><thead><tr><th>"+translateLabel(userContext,"Dates")+"</th><th>"+translateLabel(userContext,"OPENING STOCK")+"</th><th>"+translateLabel(userContext,"PURCHASES")+"</th><th>"+translateLabel(userContext,"COST OF GOODS AVAILABLE FOR SALE")+"</th><th>"+translateLabel(userContext,"CLOSING STOCK")+"</th><th>"+translateLabel(userContext,"COST OF GOODS SOLD")+"</th><th>"+translateLabel(userContext,"SALES MADE")+"</th><th> GROSS PROFIT</th><th> EXPENSES</th><th> PAYOUTS</th><th> NET PROFIT</th></tr></thead><tbody></tbody></table>\");\n"
                          +"\t\t\t\n"
                          +"\t\t\t$posi=-1;\n"
                          +"\t\t\t$('thead tr',charttable).each(function()\n"
                          +"\t\t\t\t\t\t\t\t\t\t\t{\n"
                          +"\t\t\t\t\t\t\t\t\t\t\t\t$posi=-1;\n"
                          +"\t\t\t\t\t\t\t\t\t\t$('th',$(this)).each(function()\n"
                          +"\t\t\t\t\t\t\t\t\t\t\t{\n"
                          +"\t\t\t\t\t\t\t\t\t\t\t\t$posi++;\n"
                          +"\t\t\t\t\t\t\t\t\t\t\t\tif($posi>0) \n"
                          +"\t\t\t\t\t\t\t\t\t\t\t\t{\n"
                          +"\t\t\t\t\t\t\t\t\t\t\t\t$('tbody',temptable).eq(0).append('<tr><td>'+$(this).text()+'</td><td>'+$posi+'</td><td>'+$posi+'</td><td>'+$posi+'</td><td>'+$posi+'</td><td>'+$posi+'</td><td>'+$posi+'</td><td>'+$posi+'</td><td>'+$posi+'</td><td>'+$posi+'</td><td>'+$posi+'</td></tr>');\n"
                          +"\t\t\t\t\t\t\t\t\t\t\t\t}\n"
                          +"\t\t\t\t\t\t\t\t\t\t\t});\n"
                          +"\t\t\t\t\t\t\t\t\t\t\t\n"
                          +"\t\t\t\t\t\t\t\t\t\t\t});\t\n"
                          +"\t\t\t\t\t\t\t\t\t\t\trow=0;\n"
                          +"\t\t\t$('tbody tr',charttable).each(function()\n"
                          +"\t\t\t\t\t\t\t\t\t\t\t{\n"
                          +"\t\t\t\t\t\t\t\t\t\t\t\t$posi=-1;\n"
                          +"\t\t\t\t\t\t\t\t\t\t\t\trow++;\n"
                          +"\t\t\t\t\t\t\t\t\t\t$('td',$(this)).each(function()\n"
                          +"\t\t\t\t\t\t\t\t\t\t\t{\n"
                          +"\t\t\t\t\t\t\t\t\t\t\t\t$posi++;\n"
                          +"\t\t\t\t\t\t\t\t\t\t\t\tif($posi>0) \n"
                          +"\t\t\t\t\t\t\t\t\t\t\t\t{\n"
                          +"\t\t\t\t\t\t\t\t\t\t\t\t//alert('row:'+row +' coloum:'+$posi+' '+$(this).text()+'\\n ='+$('tbody tr',temptable).eq($posi).children('td').eq(row).html());\n"
                          +"\t\t\t\t\t\t\t\t\t\t\t\t\n"
                          +"\t\t\t\t\t\t\t\t\t\t\t\t$('tbody tr',temptable).eq($posi-1).children('td').eq(row).text($(this).text());\n"
                          +"\t\t\t\t\t\t\t\t\t\t\t\t}\n"
                          +"\t\t\t\t\t\t\t\t\t\t\t});\n"
                          +"\t\t\t\t\t\t\t\t\t\t\t\n"
                          +"\t\t\t\t\t\t\t\t\t\t\t});\t\t\t\t\t\t\t\t\t\t\n"             
                          +"\t\t\t\n"
                          +"\t\t\n"
                          +"\t\t//alert(temptable.html());\n"
                          +"\t\tcharttable=temptable;\n"
                          +"\t//\t$('#"+scriptName+"datatarget2').append(charttable);\n"
                          +"\t\t\n"
                          +"\t\ttitleY='Amount';\n"
                          +"\tif($$$('"+scriptName+"CurrencyID')!=\"\") titleY+=' ('+getelementattr($$('"+scriptName+"CurrencyID'),'valuename')+')';\n"
                          +"par=$('#"+scriptName+"charttarget');\n"
                          +"var ccc='.mdicell-body';"
                          +"if(pU.isbhtml) ccc='.content';"
                          +"var w=filter(par.parents(ccc).eq(0).css('width'))*0.96;"
                          +" if(w<700) w=700;"
                          +"var h=500;"
                          +"  drawLineChart(\n"
                          +"\t\t\t\t\n"
                          +"\t\t\t\tcharttable\n"
                          +"\t\t\t\t,par.attr('id')\n"
                          +"\t\t\t\t,w\n"
                          +"\t\t\t\t,h\n"
                          +"\t\t\t\n"
                          +"\t\t\t\t,titleY\n"
                          +"\t\t\t\t,'Date'\n"
                          +"\t\t\t\t,'"+translateLabel(userContext,"Profit and Loss Statement by Sales/Stock Comparison")+"'\n"
                          +"\t\t\t\t\n"
                          +"\t\t\t\t);\n"
                          +"\t//});\n"
                          +"\t}\n"
                          +"\t\t\n"
                          +"    </script>  \n");
        break;
        }
    }
    // Every mode ends here with the same page title. rpMode is passed along with the body built
    // above, whether that is the report, the form or nothing.
    renderResponse(request,response,db,userContext,translateLabel(userContext,"View")+" "+userContext.getCompanyName()+" "+translateLabel(userContext,"Profit and Loss Statement by Sales/Stock"),html,rpMode);
  }

    // Returns a fixed description string for this servlet.
    @Override
    public String getServletInfo() {
        return "Servlet/Page Reports_IncomeStatementSalesStock";
    }
}
