/*
 * Builds a profit-and-loss table by location for a date range. When rpMode is 1, 2 or 3, it first
 * clamps the start and stop dates to the current UTC date. It then sums product and service sales,
 * cost of sales, approved operating expenses and type-2 petty-cash items, either for the one
 * selected location or for every active location, and renders rows of amounts and margins.
 * Per-location figures live in four parallel arrays indexed in the order of the location query
 * result. Every table row rewinds that result with beforeFirst so the index i lines up with its
 * column. Other modes except 4 and 5 render the search form, and whatever markup was built is
 * handed to renderResponse.
 */
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet(name = "Reports_IncomeStatementSales", urlPatterns = {"/Reports_IncomeStatementSales", "/Reports_IncomeStatementSales.jsp"})
public class IncomeStatementSalesServlet extends StockLedgerSql {

    // renderPage and hasModuleAccess run before any report markup is built; the markup collected
    // in sb is passed to renderResponse at the end together with mode.
    @Override
    public void processRequest(HttpServletRequest req, HttpServletResponse res, final MySqlDatabase db, final UserContext u) {
        renderPage(req, res, u, db);
        // The boolean result is not used here, so what happens without access depends on the true
        // argument inside hasModuleAccess.
        hasModuleAccess(req, u, db, "85", true);
        String pn = getScriptName(req);
        final StringBuilder sb = new StringBuilder();
        // Values 1 to 3 build the report, 4 and 5 leave sb empty, and any other value falls to the
        // search form.
        final int mode = this.getIntParam(req, "rpMode");
        switch (mode) {
            case 1:
            case 2:
            case 3: {
                String sd = getStartDateFilter(req, u);
                String ed = getStopDateFilter(req, u);
                String today = getUtcDateString();
                // A bound that lies after today's UTC date is pulled back to today, so a range
                // ending next month is cut at today, and a start date in the future also becomes
                // today.
                if (DateRangeBuilder.isBefore(today, sd)) {
                    sd = today;
                }
                if (DateRangeBuilder.isBefore(today, ed)) {
                    ed = today;
                }
                // A blank result means all locations; otherwise locID holds one location's ID and
                // the queries below filter on it.
                String locID = buildLocationFilter(req, u, db);
                QueryResult li = null;
                int count = 1;
                // count stays 1 for a single location so every array has exactly one slot; in
                // all-locations mode it equals the number of active locations with ID above zero,
                // and it is also the divisor for every Average column.
                if (isBlank(locID)) {
                    li = db.query(" select `ID`, `Name`  from `off_locations` where `Status`=1 and `ID`>0");
                    count = li.getRowCount();
                }
                // Parallel arrays: slot i of each belongs to the i-th row of li, or slot 0 when
                // one location is selected.
                double[] SalesMade = new double[count];
                double[] CostOfSales = new double[count];
                double[] OpE = new double[count];
                double[] PetE = new double[count];
                QueryResult r;
                int i = 0;
                if (isNotBlank(locID)) {
                    // Each invoice line contributes (UnitPriceA − ItemDiscount) × ToGCRate × Qty
                    // to sales and UnitCostPrice × ToGCRate × Qty to cost; for example price 10,
                    // discount 2, rate 1.5 and qty 3 adds 36 to sales.
                    r = db.query("select sum( (`UnitPriceA`-`ItemDiscount`)*`ToGCRate`*`Qty` )  as `SalesMade` ,sum( `UnitCostPrice`*`ToGCRate`*`Qty` )  as `CostOfSales` "
                            + " from `productsitems`,`invoice` where `productsitems`.`InvoiceID` = `invoice`.`ID` and `DateTime` BETWEEN '"
                            + sd + "' and '" + ed + "' and `LocationID`='" + locID + "'");
                    // Both sums come back as one aggregate row, so a single next() positions on
                    // it.
                    r.next();
                    SalesMade[0] = r.getDouble("SalesMade");
                    CostOfSales[0] = r.getDouble("CostOfSales");
                    // Service lines add to sales only; no cost of sales is taken from them.
                    r = db.query("select sum( (`UnitPriceA`-`ItemDiscount`)*`ToGCRate`*`Qty` )  as `SalesMade` "
                            + " from `servicesitems`,`invoice` where `servicesitems`.`InvoiceID` = `invoice`.`ID` and `DateTime` BETWEEN '"
                            + sd + "' and '" + ed + "' and `LocationID`='" + locID + "'");
                    r.next();
                    SalesMade[0] += r.getDouble("SalesMade");
                    // Only expenses with Approved=1 inside the date range are counted.
                    r = db.query("select  sum( `Amount`*`ToGCRate` )  as `OpeExpenses` "
                            + " from `expensies` where `DateTime` BETWEEN '" + sd + "' and '" + ed + "' and `LocationID`='" + locID + "' and `Approved`=1");
                    r.next();
                    OpE[0] = r.getDouble("OpeExpenses");
                    // Only petty-cash items with Type=2 are counted as expenses.
                    r = db.query("select  sum( `Amount`*`ToGCRate` )  as `PettyExpenses` "
                            + " from `pettycashitem` where `DateTime` BETWEEN '" + sd + "' and '" + ed + "' and `LocationID`='" + locID + "' and `Type`=2");
                    r.next();
                    PetE[0] = r.getDouble("PettyExpenses");
                    r.close();
                } else {
                    //	collect locations summaries
                    li.beforeFirst();
                    // i starts at -1 and is incremented at the top of the loop, so the first
                    // location fills index 0; the rendering loops below repeat this pattern.
                    i = -1;
                    while (li.next()) {
                        i++;
                        r = db.query("select sum( (`UnitPriceA`-`ItemDiscount`)*`ToGCRate`*`Qty` )  as `SalesMade` ,sum( `UnitCostPrice`*`ToGCRate`*`Qty` )  as `CostOfSales`"
                                + " from `productsitems`,`invoice` where `productsitems`.`InvoiceID` = `invoice`.`ID` and `DateTime` BETWEEN '"
                                + sd + "' and '" + ed + "' and `LocationID`='" + li.getInt("ID") + "'");
                        r.next();
                        SalesMade[i] = r.getDouble("SalesMade");
                        CostOfSales[i] = r.getDouble("CostOfSales");
                        r = db.query("select sum( (`UnitPriceA`-`ItemDiscount`)*`ToGCRate`*`Qty` )  as `SalesMade` "
                                + " from `servicesitems`,`invoice` where `servicesitems`.`InvoiceID` = `invoice`.`ID` and `DateTime` BETWEEN '"
                                + sd + "' and '" + ed + "' and `LocationID`='" + li.getInt("ID") + "'");
                        r.next();
                        SalesMade[i] += r.getDouble("SalesMade");

                        r = db.query("select  sum( `Amount`*`ToGCRate` )  as `OpeExpenses` "
                                + " from `expensies` where `DateTime` BETWEEN '" + sd + "' and '" + ed + "' and `LocationID`='" + li.getInt("ID") + "' and `Approved`=1");
                        r.next();
                        OpE[i] = r.getDouble("OpeExpenses");

                        r = db.query("select  sum( `Amount`*`ToGCRate` )  as `PettyExpenses` "
                                + " from `pettycashitem` where `DateTime` BETWEEN '" + sd + "' and '" + ed + "' and `LocationID`='" + li.getInt("ID") + "' and `Type`=2");
                        r.next();
                        PetE[i] = r.getDouble("PettyExpenses");
                        r.close();
                    }
                }

                //		location WISE SALES			
                appendString(sb, "<div  class=\"scrolldiv table-responsive\"><table class=\"advtablesorter1 table table-condensed table-striped table-hover\" ><thead><tr><th st=\"0\"></th>");
                if (isNotBlank(locID)) {
                    // With one location there is a single data column, named through the user
                    // context rather than from li, which is null in this case.
                    appendString(sb, "<th st=\"0\" >" + u.getLocationName(parseIntSafe(locID)) + "</th>");
                } else {
                    li.beforeFirst();
                    while (li.next()) {
                        appendString(sb, "<th st=\"0\" >" + li.getString("Name") + "</th>");
                    }
                    appendString(sb, "<th st=\"0\" class=\"ital\">" + translateLabel(u, "Total") + "</th>  "
                            + "<th st=\"0\" class=\"ital\">" + translateLabel(u, "Average") + "</th>  ");
                }
                appendString(sb, "</tr></thead><tbody>");
                appendString(sb, "<tr><td>SALES MADE</td>");
                if (isNotBlank(locID)) {
                    appendString(sb,
                            "<td>" + formatDoubleWithPrefix(SalesMade[0], u.getCurrencyHtmlEntity()) + "</td>");
                } else {
                    // gt totals the row across locations and the Average cell is gt / count; for
                    // example sales of 100, 200 and 300 give a total of 600 and an average of 200.
                    double gt = 0;
                    li.beforeFirst();
                    i = -1;
                    while (li.next()) {
                        i++;
                        appendString(sb,
                                "<td>" + formatDoubleWithPrefix(SalesMade[i], u.getCurrencyHtmlEntity()) + "</td>");
                        gt += SalesMade[i];
                    }
                    appendString(sb,
                            "<td class=\"ital\">" + formatDoubleWithPrefix(gt, u.getCurrencyHtmlEntity()) + "</td>");
                    appendString(sb,
                            "<td class=\"ital\">" + formatDoubleWithPrefix((gt / count), u.getCurrencyHtmlEntity()) + "</td>");
                }
                appendString(sb, "</tr>");

                appendString(sb, "<tr><td>COST OF SALES</td>");
                if (isNotBlank(locID)) {
                    appendString(sb,
                            "<td>" + formatDoubleWithPrefix(CostOfSales[0], u.getCurrencyHtmlEntity()) + "</td>");
                } else {
                    double gt = 0;
                    li.beforeFirst();
                    i = -1;
                    while (li.next()) {
                        i++;
                        appendString(sb,
                                "<td>" + formatDoubleWithPrefix(CostOfSales[i], u.getCurrencyHtmlEntity()) + "</td>");
                        gt += CostOfSales[i];
                    }
                    appendString(sb,
                            "<td class=\"ital\">" + formatDoubleWithPrefix(gt, u.getCurrencyHtmlEntity()) + "</td>");
                    appendString(sb,
                            "<td class=\"ital\">" + formatDoubleWithPrefix((gt / count), u.getCurrencyHtmlEntity()) + "</td>");
                }
                appendString(sb, "</tr>");

                // Gross profit is sales minus cost of sales for each column, computed again here
                // from the arrays rather than stored.
                appendString(sb, "<tr><td>GROSS PROFIT</td>");
                if (isNotBlank(locID)) {
                    appendString(sb,
                            "<td>" + formatDoubleWithPrefix(SalesMade[0] - CostOfSales[0], u.getCurrencyHtmlEntity()) + "</td>");
                } else {
                    double gt = 0;
                    li.beforeFirst();
                    i = -1;
                    while (li.next()) {
                        i++;
                        appendString(sb,
                                "<td>" + formatDoubleWithPrefix(SalesMade[i] - CostOfSales[i], u.getCurrencyHtmlEntity()) + "</td>");
                        gt += SalesMade[i] - CostOfSales[i];
                    }
                    appendString(sb,
                            "<td class=\"ital\">" + formatDoubleWithPrefix(gt, u.getCurrencyHtmlEntity()) + "</td>");
                    appendString(sb,
                            "<td class=\"ital\">" + formatDoubleWithPrefix((gt / count), u.getCurrencyHtmlEntity()) + "</td>");
                }
                appendString(sb, "</tr>");

                appendString(sb, "<tr><td>GROSS MARGIN</td>");
                // Margin is 100 × (sales − cost) / sales, and 0 when sales are not positive; for
                // example sales 200 and cost 150 give 25%.
                if (isNotBlank(locID)) {
                    appendString(sb,
                            "<td>" + formatAmountUnit(SalesMade[0] > 0 ? 100 * (SalesMade[0] - CostOfSales[0]) / SalesMade[0] : 0, "%") + "</td>");
                } else {
                    // The Total cell here adds up the per-location percentages rather than
                    // dividing total profit by total sales, so margins of 25% and 10% show 35%
                    // total and 17.5% average.
                    double gt = 0;
                    li.beforeFirst();
                    i = -1;
                    while (li.next()) {
                        i++;
                        appendString(sb,
                                "<td>" + formatAmountUnit(SalesMade[i] > 0 ? 100 * (SalesMade[i] - CostOfSales[i]) / SalesMade[i] : 0, "%") + "</td>");
                        gt += SalesMade[i] > 0 ? 100 * (SalesMade[i] - CostOfSales[i]) / SalesMade[i] : 0;
                    }
                    appendString(sb,
                            "<td class=\"ital\">" + formatAmountUnit(gt, "%") + "</td>");
                    appendString(sb,
                            "<td class=\"ital\">" + formatAmountUnit((gt / count), "%") + "</td>");
                }
                appendString(sb, "</tr>");

                appendString(sb, "<tr><td>OPERATING EXPENSES</td>");
                if (isNotBlank(locID)) {
                    appendString(sb,
                            "<td>" + formatDoubleWithPrefix(OpE[0], u.getCurrencyHtmlEntity()) + "</td>");
                } else {
                    double gt = 0;
                    li.beforeFirst();
                    i = -1;
                    while (li.next()) {
                        i++;
                        appendString(sb,
                                "<td>" + formatDoubleWithPrefix(OpE[i], u.getCurrencyHtmlEntity()) + "</td>");
                        gt += OpE[i];
                    }
                    appendString(sb,
                            "<td class=\"ital\">" + formatDoubleWithPrefix(gt, u.getCurrencyHtmlEntity()) + "</td>");
                    appendString(sb,
                            "<td class=\"ital\">" + formatDoubleWithPrefix((gt / count), u.getCurrencyHtmlEntity()) + "</td>");
                }
                appendString(sb, "</tr>");

                appendString(sb, "<tr><td>PETTY-CASH EXPENSES</td>");
                if (isNotBlank(locID)) {
                    appendString(sb,
                            "<td>" + formatDoubleWithPrefix(PetE[0], u.getCurrencyHtmlEntity()) + "</td>");
                } else {
                    double gt = 0;
                    li.beforeFirst();
                    i = -1;
                    while (li.next()) {
                        i++;
                        appendString(sb,
                                "<td>" + formatDoubleWithPrefix(PetE[i], u.getCurrencyHtmlEntity()) + "</td>");
                        gt += PetE[i];
                    }
                    appendString(sb,
                            "<td class=\"ital\">" + formatDoubleWithPrefix(gt, u.getCurrencyHtmlEntity()) + "</td>");
                    appendString(sb,
                            "<td class=\"ital\">" + formatDoubleWithPrefix((gt / count), u.getCurrencyHtmlEntity()) + "</td>");
                }
                appendString(sb, "</tr>");

                // Net profit subtracts cost of sales, operating expenses and petty-cash expenses
                // from sales; for example 500 − 300 − 80 − 20 gives 100.
                appendString(sb, "<tr><td>NET PROFIT</td>");
                if (isNotBlank(locID)) {
                    appendString(sb,
                            "<td>" + formatDoubleWithPrefix(SalesMade[0] - CostOfSales[0] - OpE[0] - PetE[0], u.getCurrencyHtmlEntity()) + "</td>");
                } else {
                    double gt = 0;
                    li.beforeFirst();
                    i = -1;
                    while (li.next()) {
                        i++;
                        appendString(sb,
                                "<td>" + formatDoubleWithPrefix(SalesMade[i] - CostOfSales[i] - OpE[i] - PetE[i], u.getCurrencyHtmlEntity()) + "</td>");
                        gt += SalesMade[i] - CostOfSales[i] - OpE[i] - PetE[i];
                    }
                    appendString(sb,
                            "<td class=\"ital\">" + formatDoubleWithPrefix(gt, u.getCurrencyHtmlEntity()) + "</td>");
                    appendString(sb,
                            "<td class=\"ital\">" + formatDoubleWithPrefix((gt / count), u.getCurrencyHtmlEntity()) + "</td>");
                }
                appendString(sb, "</tr>");

                // Net margin uses the same zero-sales guard as gross margin, and its Total cell is
                // likewise a sum of percentages.
                appendString(sb, "<tr><td>NET MARGIN</td>");
                if (isNotBlank(locID)) {
                    appendString(sb,
                            "<td>" + formatAmountUnit(SalesMade[0] > 0 ? 100 * (SalesMade[0] - CostOfSales[0] - OpE[0] - PetE[0]) / SalesMade[0] : 0, "%") + "</td>");
                } else {
                    double gt = 0;
                    li.beforeFirst();
                    i = -1;
                    while (li.next()) {
                        i++;
                        appendString(sb,
                                "<td>" + formatAmountUnit(SalesMade[i] > 0 ? 100 * (SalesMade[i] - CostOfSales[i] - OpE[i] - PetE[i]) / SalesMade[i] : 0, "%") + "</td>");
                        gt += SalesMade[i] > 0 ? 100 * (SalesMade[i] - CostOfSales[i] - OpE[i] - PetE[i]) / SalesMade[i] : 0;
                    }
                    appendString(sb,
                            "<td class=\"ital\">" + formatAmountUnit(gt, "%") + "</td>");
                    appendString(sb,
                            "<td class=\"ital\">" + formatAmountUnit((gt / count), "%") + "</td>");
                }
                appendString(sb, "</tr>");

                appendString(sb, "</tbody></table></div>");

                //rank by margin and profit...only if all locations present
                if (isBlank(locID)) {
                    appendString(sb, "<h3 class=\"underline\">Most Profitable</h3><div  class=\"scrolldiv table-responsive\"><table class=\"advtablesorter table table-condensed table-striped table-hover\" ><thead><tr>"
                            + "<th></th><th st=\"2\" class=\"autosortdesc\" >NET MARGIN</th><th st=\"2\" >NET PROFIT</th>"
                            + "</tr></thead><tbody>");
                    li.beforeFirst();
                    i = -1;
                    while (li.next()) {
                        i++;
                        // The row label comes from u.getLocationName for the ID rather than from
                        // the Name column used in the main header.
                        appendString(sb, "<tr><td >" + u.getLocationName(li.getInt("ID")) + "</td>"
                                + "<td>" + formatAmountUnit(SalesMade[i] > 0 ? 100 * (SalesMade[i] - CostOfSales[i] - OpE[i] - PetE[i]) / SalesMade[i] : 0, "%") + "</td>"
                                + "<td>" + formatDoubleWithPrefix(SalesMade[i] - CostOfSales[i] - OpE[i] - PetE[i], u.getCurrencyHtmlEntity()) + "</td>"
                                + "</tr>");
                    }
                    appendString(sb, "</tbody></table></div>");
                }
                // li is null whenever a single location was chosen, because the location query
                // then never runs.
                if (li != null) {
                    li.close();
                }
            }
            break;
            // Modes 4 and 5 add nothing, so the response carries an empty body under the page
            // title.
            case 4:
            case 5:
                break;
            default: {
                // The form has a search box, a location select and an empty date range, and
                // writeFetchDataForm points it at pn, this page's own script name.
                writeSearchBox(sb, u, pn, new String[0]);
                renderLocationSelect(sb, u);
                renderBlankDateRange(sb, u);
                writeFetchDataForm(sb, u, pn);
            }
            break;
        }

        // The title combines the translated labels with the company label from the user context.
        renderResponse(req, res, db, u, translateLabel(u, "View") + " " + u.getCompanyLabel() + " " + translateLabel(u, "Profit and Loss Statement by Sales"), sb, mode);
    }

    @Override
    public String getServletInfo() {
        return "Servlet/Page Reports_IncomeStatementSales";
    }
}
