/*
 * Builds a page comparing invoiced totals against payments received for each date period. With
 * rpMode 1 to 3 it normalises the date range and splits it into periods with DateRangeBuilder. For
 * each period it sums (`Total`+`Vat`) from `invoice` and `Amount` from `receipts`, two queries per
 * period, and writes a three-column table. With rpMode 4 or 5 it adds nothing. Any other mode
 * writes the filter form and a drawchart script, which the search box calls to chart that table.
 * Both paths end in renderResponse.
 */
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet(name = "Fin_CashIN_InvoiceAnalyzer", urlPatterns = {"/Fin_CashIN_InvoiceAnalyzer", "/Fin_CashIN_InvoiceAnalyzer.jsp"})
public class CashInInvoiceAnalyzerServlet extends BaseServlet {

    @Override
    public void processRequest(HttpServletRequest request, HttpServletResponse response, MySqlDatabase db, UserContext userContext) {
        renderPage(request, response, userContext, db);
        hasModuleAccess(request, userContext, db, "147", true);
        String scriptName = getScriptName(request);
        StringBuilder builder = new StringBuilder();
        // rpMode 1 to 3 compute the table, 4 and 5 leave the body empty, and every other value
        // renders the form.
        int rpMode = getIntParam(request, "rpMode");

        switch (rpMode) {
            case 4:
            case 5:
                break;
            case 1:
            case 2:
            case 3:
                String startDate = getStartDateFilter(request, userContext);
                String stopDate = getStopDateFilter(request, userContext);
                // The currency option defaults to 2 unless CurrencyOption is sent. Its SQL
                // fragment from getCurrencyColumnSql is placed right after each value expression
                // inside SUM.
                int currencyOption = 2;
                if (isNotNullString(getParamString(request, "CurrencyOption"))) {
                    currencyOption = getCurrencyOption(request);
                }
                scriptName = getScriptName(request);
                String[][] table = null;
                String where = null;
                // A blank start or stop date falls back to today's UTC date, and a stop date
                // beyond today is clamped to today just below.
                if (isBlank(startDate)) {
                    startDate = getUtcDateString();
                }
                if (isBlank(stopDate)) {
                    stopDate = getUtcDateString();
                }
                String currentDate = getUtcDateString();
                if (DateRangeBuilder.isBefore(currentDate, stopDate)) {
                    stopDate = currentDate;
                }
                if (isNotNullString(getParamString(request, "Currency"))) {
                    getAbsIntParam(request, "Currency");
                }
                String location = buildLocationFilter(request, userContext, db);
                int homeCurrencyID = userContext.getCurrencyId();
                String targetColumn = getCurrencyColumnSql(currencyOption);
                String grouping = getParamString(request, "Grouping");
                if (isBlank(grouping)) {
                    grouping = "0";
                }
                // The Grouping value, "0" when absent, controls the split. Labels, starts and ends
                // are parallel arrays with one entry per row.
                DateRangeBuilder dateRange = new DateRangeBuilder(startDate, stopDate, grouping, db);
                String[] periodLabels = dateRange.getLabels();
                String[] periodStarts = dateRange.getStartDates();
                String[] periodEnds = dateRange.getEndDates();
                dateRange.clear();
                dateRange = null;
                // sourceCount counts the "Dates" column, leaving two value columns: invoices in
                // column 1 and receipts in column 2.
                int sourceCount = 3;
                int rowCount = lengthOf(periodLabels);
                table = new String[rowCount + 1][sourceCount];
                String[] sourceNames = new String[sourceCount - 1];
                String[] valueExpressions = new String[sourceCount - 1];
                String sourceName = null;
                String valueExpression = null;
                table[0][0] = "Dates";
                sourceNames[0] = "invoice";
                table[0][1] = userContext.getInvoiceLabel() + "(" + userContext.getCurrencyEntityById(homeCurrencyID) + ")";
                // valueExpressions runs parallel to sourceNames and gives the summed expression
                // for each table. Invoices add `Total` and `Vat` together, while receipts use
                // `Amount` alone.
                valueExpressions[0] = "(`Total`+`Vat`)";
                sourceNames[1] = "receipts";
                table[0][2] = "Payment Received (" + userContext.getCurrencyEntityById(homeCurrencyID) + ")";
                valueExpressions[1] = "(`Amount`)";
                int resultSize = lengthOf(sourceNames);

                // Both tables are filtered on `DateTime` over the same period bounds, so each row
                // compares like with like. Twelve periods give 24 queries.
                for (int portionIndex = 0; portionIndex < rowCount; portionIndex++) {
                    table[portionIndex + 1][0] = periodLabels[portionIndex];
                    for (int resultIndex = 0; resultIndex < resultSize; resultIndex++) {
                        where = "";
                        sourceName = sourceNames[resultIndex];
                        valueExpression = valueExpressions[resultIndex];
                        where += " and `DateTime` BETWEEN '" + periodStarts[portionIndex] + "'" + " and '" + periodEnds[portionIndex] + "'";
                        // A non-blank location adds a `LocationID` equality, and every condition
                        // starts with " and" to follow "where 1 >0".
                        if (isNotBlank(location)) {
                            where += " and   `LocationID` = '" + location + "'";
                        }
                        // ifnull turns an empty period into 0, and the single-row aggregate result
                        // is read with one next() call.
                        QueryResult totalResult = db.executeQuery(" select ifnull(sum( " + valueExpression + targetColumn + ") ,0) AS `Amount` FROM `" + sourceName + "` where 1 >0 " + where);
                        totalResult.next();
                        table[portionIndex + 1][resultIndex + 1] = formatNumber(totalResult.getDouble("Amount"), 2);
                        totalResult.close();
                    }
                }
                // The finished table, header included, goes through removeZeroRows before being
                // appended for the chart to read.
                table = removeZeroRows(table);
                appendTable(builder, table);
                break;

            default:
                // The search box is given drawchart as its callback, and that function is assigned
                // by the script appended below.
                writeSearchBox(builder, userContext, scriptName, new String[]{"callback", "pU.ps." + scriptName + ".drawchart"});
                renderBlankDateRange(builder, userContext);//write date selector
                renderLocationSelect(builder, userContext);
                appendCurrencyFields(builder, userContext, scriptName);//write the currency selector
                writeFormGroupField(builder, userContext, translateLabel(userContext, "Aggregate By"),
                        "<select class=\"form-control\" name=\"Grouping\" id=\"" + scriptName + "Grouping\">"
                        + buildFrequencyOptions(userContext)
                        + "</select>");
                writeChartDataTargets(builder, userContext, scriptName);//add the chart table.
                // drawchart charts the first table in the data target at 96% of the container
                // width, with a minimum of 700, and a height of 500. The chart title is built in
                // the browser from UserPreferences['InvoiceLabel'].
                appendString(builder,
                        "                       <script> \t\t\t\t   pU.ps." + scriptName + ".drawchart=function()\n"
                        + "\t{\t\t\t\n"
                        + "\t//alert('Draw chart caled');\n"
                        + "\t//return;\n"
                        + "\tvar titleY='Amount';\n"
                        + "\tif($$$('" + scriptName + "CurrencyID')!=\"\") titleY+=' ('+getelementattr($$('" + scriptName + "CurrencyID'),'valuename')+')';\n"
                        + "var par=$('#" + scriptName + "charttarget');\n"
                        + "var ctable=$('#" + scriptName + "datatarget');\n"
                        + "ctable.prepend('                      <h3 class=\"name underline\">" + translateLabel(userContext, "Chart Table") + "</h3>  ');\n"
                        + "var ccc='.mdicell-body';"
                        + "if(pU.isbhtml) ccc='.content';"
                        + "var w=filter(par.parents(ccc).eq(0).css('width'))*0.96;"
                        + " if(w<700) w=700;"
                        + "var h=500;"
                        + " drawLineChart(\n"
                        + "\t\t\t\t$('table',$('#" + scriptName + "datatarget')).eq(0)\n"
                        + "\t\t\t\t,par.attr('id')\n"
                        + "\t\t\t\t,w\n"
                        + "\t\t\t\t,h\n"
                        + "\t\t\t\n"
                        + "\t\t\t\t,titleY\n"
                        + "\t\t\t\t,'Date'\n"
                        + "\t\t\t\t,UserPreferences['InvoiceLabel']+'" + "/CashIn Analyzer'\n"
                        + "\t\t\t\t\n"
                        + "\t\t\t\t);\n"
                        + "\t\t}\n"
                        + "</script>    \n");
                break;
        }
        // The page title starts with the user's invoice label, matching the column 1 header built
        // in the data branch.
        renderResponse(request, response, db, userContext, userContext.getInvoiceLabel() + "/ " + translateLabel(userContext, "Payment Receipts Comparison"), builder, rpMode);
    }

    @Override
    public String getServletInfo() {
        return "Servlet/Page Fin_CashIN_InvoiceAnalyzer";
    }
}
