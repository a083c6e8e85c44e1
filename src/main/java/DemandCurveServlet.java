/*
 * Serves a product demand-curve page, where rpMode picks what is built. Modes 1 to 3 build an HTML
 * table of invoiced quantity for one product, either per date or per grouping period. Modes 4 and
 * 5 add nothing, and any other value builds a search form plus a script that draws an area chart
 * from that table. ProductID, the location filter, the date range and Grouping shape the queries.
 * All markup goes into one StringBuilder, which renderResponse receives at the end together with
 * the mode.
 */
import java.util.HashMap;
import java.util.Map;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Both the plain path and the .jsp path are mapped here, so either URL reaches this same handler.
 */
@WebServlet(name = "Prod_DemandCurve", urlPatterns = {"/Prod_DemandCurve", "/Prod_DemandCurve.jsp"})
public class DemandCurveServlet extends BankedCashServlet {

    @Override
    public void processRequest(final HttpServletRequest request, final HttpServletResponse response, MySqlDatabase mysql, final UserContext userContext) {
        renderPage(request, response, userContext, mysql);

        hasModuleAccess(request, userContext, mysql, "96", true);
        // The script name prefixes element ids such as charttable, Grouping, charttarget and
        // datatarget, and also the pU.ps namespace of drawchart, so the form, the table and the
        // script can find each other.
        String tab = getScriptName(request);
        String HTML = "";
        StringBuilder sb = new StringBuilder();
        final int COUNTER = getIntParam(request, "rpMode");

        switch (COUNTER) {
            case 1:
            case 2:
            case 3:
                HTML = "";

                String fetchSku = getSanitizedParam(request, "ProductID");
                String locationID = buildLocationFilter(request, userContext, mysql);

                String startTempDate = getStartDateFilter(request, userContext);
                String stopTempDate = getStopDateFilter(request, userContext);

                // A blank start or stop date falls back to the SQL expression UTC_DATE(). The
                // ungrouped branch swaps this marker for a literal date, while the grouped branch
                // hands it to DateRangeBuilder unchanged.
                if (isBlank(startTempDate)) {
                    startTempDate = "UTC_DATE()";
                }
                if (isBlank(stopTempDate)) {
                    stopTempDate = "UTC_DATE()";
                }
                if (isNotNullString(getParamString(request, "Currency"))) {
                    getAbsIntParam(request, "Currency");
                }
                // ADD HTML CODE OF THE TABLE
                appendString(sb, "<table class=\"table table-condensed table-striped table-hover\" id=\"" + tab + "charttable\">"
                        + "<thead>"
                        + "<tr>"
                        + "    <th>" + translateLabel(userContext, "Date") + "</th>"
                        + "    <th>" + translateLabel(userContext, userContext.getInvoiceLabel()) + " Qty" + "</th>"
                        + "</tr>"
                        + "</thead>"
                        + "<tbody>"
                );

                // No grouping selected: one row per date in the range
                if (isBlank(getParamString(request, "Grouping"))) {
                    // The comparison ignores case and accepts null, and the marker is replaced by
                    // getUtcDateString so the query parameters get a concrete date.
                    String startDate = equalsIgnoreCaseNullable(startTempDate, "UTC_DATE()") ? getUtcDateString() : startTempDate;
                    String stopDate = equalsIgnoreCaseNullable(stopTempDate, "UTC_DATE()") ? getUtcDateString() : stopTempDate;

                    // LocationID is added only when non-blank, so a blank location value never
                    // reaches the query builder. DateObject names DateTime, the same column the
                    // select groups and orders by.
                    Map previousIDsParams = new HashMap();
                    if (isNotBlank(locationID)) {
                        previousIDsParams.put("LocationID", locationID);
                    }
                    previousIDsParams.put("ProductID", fetchSku);
                    previousIDsParams.put("startDate", startDate);
                    previousIDsParams.put("stopDate", stopDate);
                    previousIDsParams.put("DateObject", "DateTime");

                    // buildProformaAmountQuery supplies the rest of the statement after the Qty
                    // column. Rows are grouped by the full DateTime but labelled with Date(), so
                    // two invoices on one day at 09:00 and 14:00 give two rows with the same date
                    // label.
                    QueryResult c = mysql.executeQuery(
                            "select  Date( `invoice`.`DateTime` ) AS `Date` ,"
                             + "  ifnull(sum( `Qty` ),0) AS `Qty` , "
                             + SqlQueries.buildProformaAmountQuery(false, false, previousIDsParams) + " and 1 >0"
                             + " GROUP BY `invoice`.`DateTime`"
                             + " ORDER BY `invoice`.`DateTime` ASC\t ");

                    while (c.next()) {
                        // Rows with zero quantity are skipped, so days without demand leave gaps
                        // rather than zero points in the chart.
                        if (c.getInt("Qty") == 0) {
                            continue;
                        }
                        appendString(sb, "<tr><td>" + c.getString("Date") + "</td><td>" + c.getString("Qty") + "</td></tr>");
                    }
                    c.close();
                } else {
                    // One row per period of the selected grouping
                    String startDate = startTempDate;
                    String stopDate = stopTempDate;
                    String groupby = getParamString(request, "Grouping");

                    // Labels, start dates and end dates are parallel arrays read by the same
                    // index, and all three are fetched before clear() is called.
                    DateRangeBuilder dateRanges = new DateRangeBuilder(startDate, stopDate, groupby, mysql);
                    String daterange[] = dateRanges.getLabels();
                    String sdate[] = dateRanges.getStartDates();
                    String edate[] = dateRanges.getEndDates();
                    dateRanges.clear();

                    QueryResult c = null;
                    // One aggregate query runs per period, so three periods give three queries and
                    // at most three table rows.
                    for (int index = 0, m = lengthOf(daterange); index < m; index++) {
                        Map previousIDsParams = new HashMap();
                        if (isNotBlank(locationID)) {
                            previousIDsParams.put("LocationID", locationID);
                        }
                        previousIDsParams.put("ProductID", fetchSku);
                        previousIDsParams.put("startDate", sdate[index]);
                        previousIDsParams.put("stopDate", edate[index]);
                        previousIDsParams.put("DateObject", "DateTime");
                        c = mysql.executeQuery(
                                        " select "
                                         + "ifnull(sum( `Qty` ),0) AS `Qty`"
                                         + " , "
                                         + SqlQueries.buildProformaAmountQuery(false, false, previousIDsParams));
                        // An aggregate with no GROUP BY returns exactly one row, so a single
                        // next() reaches it. ifnull turns a period with no invoices into 0, which
                        // the next check skips.
                        c.next();
                        if (c.getInt("Qty") == 0) {
                            continue;
                        }
                        // The first cell holds the period label from DateRangeBuilder rather than
                        // a calendar date.
                        appendString(sb, "<tr><td>" + daterange[index] + "</td><td>" + c.getInt("Qty") + "</td></tr>");
                        c.close();
                    }
                }
                // The chart script later reads this closed table from datatarget.
                appendString(sb, "</tbody></table>");
                break;

            case 4:
            case 5:
                break;

            default:
                // The search box gets the name of the drawchart function, defined in the script
                // below, as its callback.
                writeSearchBox(sb, userContext, tab, new String[]{
                                "callback", "pU.ps." + tab + ".drawchart"
                            }
                );

                // The product picker is pre-filled with the sanitized ProductID when one was sent,
                // and otherwise starts empty.
                renderPopupPicker(sb, userContext, "productpicker", "ProductID", isNotNullString(getParamString(request, "ProductID")) ? getSanitizedParam(request, "ProductID") : "", translateLabel(userContext, userContext.getProductLabel()) + "-ID", new String[0]);
                appendCurrencyFields(sb, userContext, tab);
                renderBlankDateRange(sb, userContext);

                // The selected value comes back as the Grouping parameter, and that parameter
                // decides between per-date and per-period tables.
                writeFormGroupField(sb, userContext, translateLabel(userContext, "Aggregate By"),
                        "<select class=\"form-control\" name=\"Grouping\" id=\"" + tab + "Grouping\">"
                         + buildFrequencyOptions(userContext) + "</select>");

                writeFetchDataForm(sb, userContext, tab);
                // The Y title gains the currency name when a currency is chosen. Chart width is
                // 96% of the enclosing panel (.mdicell-body, or .content when pU.isbhtml is set)
                // with a floor of 700, so a 600px panel gives 576, raised to 700. Height is fixed
                // at 500.
                appendString(sb, "                  <script> \t\t\t\t   pU.ps." + tab + ".drawchart=function()\n"
                        + "\t{\t\t\t\n"
                        + "\t//alert('Draw chart caled');\n"
                        + "var \ttitleY='Qty';\n"
                        + "\tif($$$('" + tab + "CurrencyID')!=\"\") titleY+=' Invoiced ('+getelementattr($$('" + tab + "CurrencyID'),'valuename')+')';\n"
                        + "var par=$('#" + tab + "charttarget');\n"
                        + "var ctable=$('#" + tab + "datatarget');\n"
                        + "ctable.prepend('                      <h3 class=\"name underline\">" + translateLabel(userContext, "Chart Table") + "</h3>  ');\n"
                        + "var ccc='.mdicell-body';"
                        + "if(pU.isbhtml) ccc='.content';"
                        + "var w=filter(par.parents(ccc).eq(0).css('width'))*0.96;"
                        + " if(w<700) w=700;"
                        + "var h=500;"
                        + "  drawAreaChart(\n"
                        + "\t\t\t\t$('table',$('#" + tab + "datatarget')).eq(0)\n"
                        + "\t\t\t\t,par.attr('id')\n"
                        + "\t\t\t\t,w\n"
                        + "\t\t\t\t,h\n"
                        + "\t\t\t\t,titleY\n"
                        + "\t\t\t\t,'Date'\n"
                        + "\t\t\t\t,'" + userContext.getProductLabel() + " Demand Curve'\n"
                        + "\t\t\t\t\n"
                        + "\t\t\t\t);\n"
                        + "\t\t}\n"
                        + "</script> \n"
                );
                break;
        }
        // The page title joins the product label with the translated " Demand Curve", and the mode
        // is passed along with the collected markup.
        renderResponse(request, response, mysql, userContext, userContext.getProductLabel() + translateLabel(userContext, " Demand Curve"), sb, COUNTER);
    }

    @Override
    public String getServletInfo() {
        // The returned text identifies this servlet by its page name.
        return "Servlet/Page Prod_DemandCurve";
    }
}
