/*
 * Serves a raw-material usage report whose behaviour is chosen by the rpMode parameter. The
 * default mode renders a search form (material picker, location, currency, date range and an
 * aggregation select) plus a script that draws an area chart from the returned table. Modes 1 to 3
 * build that table of used quantity and value. When Grouping is blank it holds one row per usage
 * timestamp; otherwise it holds one row per period from DateRangeBuilder. Modes 4 and 5 add
 * nothing, and every mode ends by passing the accumulated html to renderResponse.
 */
import java.util.HashMap;
import java.util.Map;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet(name = "RawM_DemandCurve", urlPatterns = {"/RawM_DemandCurve", "/RawM_DemandCurve.jsp"})
public class RawMaterialDemandCurve extends BaseServlet {

    @Override
    public void processRequest(final HttpServletRequest request, final HttpServletResponse response, final MySqlDatabase db, final UserContext user) {
        renderPage(request, response, user, db);

        hasModuleAccess(request, user, db, "122", true);
        // pRef prefixes the element ids used by the table, the Grouping select and the chart
        // script (charttable, Grouping, charttarget, datatarget), so the script can find the
        // elements this page produced.
        final String pRef = getScriptName(request);
        String query = "";

        final StringBuilder html = new StringBuilder();
        QueryResult result = null;

        final int rpMode = getIntParam(request, "rpMode");
        switch (rpMode) {
            case 1, 2, 3: {
                final String RawMaterialID = getSanitizedParam(request, "RawMaterialID");

                String officeIdFilter = buildLocationFilter(request, user, db);

                String fromDateFilter = getStartDateFilter(request, user);
                String tillDateFilter = getStopDateFilter(request, user);


                // Blank date filters fall back to the SQL expression UTC_DATE(). The ungrouped
                // branch later swaps that literal for a concrete date string, while the grouped
                // branch hands it to DateRangeBuilder unchanged.
                if (isBlank(fromDateFilter)) {
                    fromDateFilter = "UTC_DATE()";
                }
                if (isBlank(tillDateFilter)) {
                    tillDateFilter = "UTC_DATE()";
                }
                if (isNotNullString(getParamString(request, "Currency"))) {
                    getAbsIntParam(request, "Currency");

                }

                // The chart script reads this table's columns, so the header order (date,
                // quantity, value) matters; the value header carries the user's currency entity.
                appendString(html, "<table class=\"table table-condensed table-striped table-hover\" id=\"" + pRef + "charttable\">"
                        + "<thead>"
                        + "<tr>"
                        + "    <th>" + translateLabel(user, "Date") + "</th>"
                        + "    <th>" + translateLabel(user, "Used Qty") + "</th>"
                        + "    <th>" + translateLabel(user, "Value") + "(" + user.getCurrencyHtmlEntity() + ")</th>"
                        + "</tr>"
                        + "</thead>"
                        + "<tbody>");

                if (isBlank(getParamString(request, "Grouping"))) {

                    // The comparison is case-insensitive and replaces only the placeholder
                    // literal, so a date the user supplied passes through unchanged.
                    if (equalsIgnoreCaseNullable(fromDateFilter, "UTC_DATE()")) {
                        fromDateFilter = getUtcDateString();
                    }
                    if (equalsIgnoreCaseNullable(tillDateFilter, "UTC_DATE()")) {
                        tillDateFilter = getUtcDateString();
                    }
                    // These entries drive SqlQueries.buildRawMaterialsUsedQuery. LocationID is
                    // added only when a location filter exists, and DateObject names DateTime as
                    // the column that the start and stop dates apply to.
                    final Map<String, String> params4 = new HashMap();
                    if (isNotBlank(officeIdFilter)) {
                        params4.put("LocationID", officeIdFilter);
                    }
                    params4.put("RawMaterialID", RawMaterialID);
                    params4.put("startDate", fromDateFilter);
                    params4.put("stopDate", tillDateFilter);
                    params4.put("DateObject", "DateTime");
                    // Amount is the sum of Qty × UnitCostPrice × ToGCRate; for example, Qty 4,
                    // cost 2.5 and rate 1.2 give 12. Grouping is by the full DateTime value rather
                    // than the Date alias, so two uses on the same day at different times produce
                    // two rows with the same date label.
                    query = " select  Date( `DateTime` ) AS `Date` ,  ifnull(sum( `Qty` ),0) AS `Qty` , "
                            + "ifnull(sum( `Qty`*`rawmaterialsused`.`UnitCostPrice`*`rawmaterialsused`.`ToGCRate` ),0) AS `Amount` "
                            + SqlQueries.buildRawMaterialsUsedQuery(false, "0", params4) + " and 1 >0 "
                            + " GROUP BY `DateTime`"
                            + " ORDER BY `DateTime` ASC\t ";
                    result = db.executeQuery(query);
                    while (result.next()) {

                        // Rows whose summed quantity is zero are skipped, so only timestamps with
                        // usage reach the table and the chart.
                        if (result.getDouble("Qty") == 0) {
                            continue;
                        }

                        appendString(html, "<tr>"
                                + "<td>" + result.getString("Date") + "</td>"
                                + "<td>" + result.getString("Qty") + "</td>"
                                + "<td>" + result.getString("Amount") + "</td>"
                                + "</tr>");

                    }

                    result.close();

                } else {
                    String sql, sql1;
                    sql = fromDateFilter;
                    sql1 = tillDateFilter;
                    final String grouping = getParamString(request, "Grouping");
                    // DateRangeBuilder splits the range by the chosen grouping into three parallel
                    // arrays: labels, start dates and end dates. The same index i is used for all
                    // three, and clear() is called only after the arrays have been read.
                    final DateRangeBuilder rangeBuilder = new DateRangeBuilder(sql, sql1, grouping, db);

                    final String[] periods = rangeBuilder.getLabels();
                    final String[] startDates = rangeBuilder.getStartDates();
                    final String[] endDates = rangeBuilder.getEndDates();
                    rangeBuilder.clear();

                    QueryResult periodUsage = null;
                    // The loop length comes from the labels array alone, so startDates and
                    // endDates must be at least as long.
                    final int end = lengthOf(periods);
                    for (int i = 0; i < end; i++) {
                        final Map<String, String> params4 = new HashMap();
                        if (isNotBlank(officeIdFilter)) {
                            params4.put("LocationID", officeIdFilter);
                        }
                        params4.put("RawMaterialID", RawMaterialID);
                        params4.put("startDate", startDates[i]);
                        params4.put("stopDate", endDates[i]);
                        params4.put("DateObject", "DateTime");
                        // This aggregate has no GROUP BY, so it returns exactly one row per
                        // period; that is why next() is called without checking its result.
                        query = "select ifnull(sum( `Qty` ),0) AS `Qty`  , "
                                + "ifnull(sum( `Qty`*`rawmaterialsused`.`UnitCostPrice`*`rawmaterialsused`.`ToGCRate` ),0) AS `Amount` "
                                + SqlQueries.buildRawMaterialsUsedQuery(false, "0", params4);
                        periodUsage = db.executeQuery(query);
                        periodUsage.next();

                        // A period with zero usage has its result closed before it is skipped, so
                        // each per-period result is closed on both paths.
                        if (periodUsage.getDouble("Qty") == 0) {
                            periodUsage.close();
                            continue;
                        }

                        // Here the quantity is read with getDouble, so it prints as Java double
                        // text (for example 5.0), while the ungrouped branch prints the database
                        // string.
                        appendString(html, "<tr>"
                                + "<td>" + periods[i] + "</td>"
                                + "<td>" + periodUsage.getDouble("Qty") + "</td>"
                                + "<td>" + periodUsage.getString("Amount") + "</td>"
                                + "</tr>");
                        periodUsage.close();
                    }

                }

                appendString(html, "</tbody>"
                        + "</table>");
                break;
            }
            case 4, 5: {
                break;
            }
            default: {

                // The callback passed to the search box is pU.ps.<pRef>.drawchart, the function
                // defined by the script appended below, so the chart is redrawn once data arrives.
                writeSearchBox(html, user, pRef, new String[]{"callback", "pU.ps." + pRef + ".drawchart"});
                // A material id is preloaded into the picker only when the request carries a
                // RawMaterialID; otherwise the picker starts empty.
                final String preloadRawMatID = isNotNullString(getParamString(request, "RawMaterialID")) ? getSanitizedParam(request, "RawMaterialID") : "";
                renderPopupPicker(html, user, "rawmaterialpicker", "RawMaterialID", preloadRawMatID, translateLabel(user, user.getMaterialLabel()) + "-ID");

                renderLocationSelect(html, user);
                appendCurrencyFields(html, user, pRef);
                renderBlankDateRange(html, user);
                writeFormGroupField(html, user, translateLabel(user, "Aggregate By"), "<select class=\"form-control\" "
                        + "name=\"Grouping\" id=\"" + pRef + "Grouping\">"
                        + buildFrequencyOptions(user)
                        + "</select>");
                writeFetchDataForm(html, user, pRef);
                // The y-axis title is 'Qty', with ' Used ' added when the currency field is
                // non-empty. Chart width is 96% of the enclosing cell (.mdicell-body, or .content
                // when pU.isbhtml), with a floor of 700: a 1000px cell gives 960, a 600px cell
                // gives 576, which is raised to 700. Height is fixed at 500, and the data comes
                // from the first table inside datatarget.
                appendString(html, "                  <script> "
                        + "\t\t\t\t   pU.ps." + pRef + ".drawchart=function()\n"
                        + "\t{\t\t\t\n"
                        + "\t//alert('Draw chart caled');\n"
                        + "\tvar titleY='Qty';\n"
                        + "\tif($$$('" + pRef + "CurrencyID')!=\"\") titleY+=' Used ';\n"
                        + ""
                        + "var par=$('#" + pRef + "charttarget');\n"
                        + "var ctable=$('#" + pRef + "datatarget');\n"
                        + "ctable.prepend('"
                        + "                      <h3 class=\"name underline\">" + translateLabel(user, "Chart Table")
                        + "</h3>  ');\n"
                        + "var ccc='.mdicell-body';"
                        + "if(pU.isbhtml) ccc='.content';"
                        + ""
                        + "var w=filter(par.parents(ccc).eq(0).css('width'))*0.96;"
                        + " if(w<700) w=700;"
                        + "var h=500;"
                        + ""
                        + "  drawAreaChart(\n"
                        + "\t\t\t\t$('table',$('#" + pRef + "datatarget')).eq(0)\n"
                        + "\t\t\t\t,par.attr('id')\n"
                        + "\t\t\t\t,w\n"
                        + "\t\t\t\t,h\n"
                        + "\t\t\t\t,titleY\n"
                        + "\t\t\t\t,'Date'\n"
                        + "\t\t\t\t,'" + translateLabel(user, user.getMaterialLabel()) + " Usage Curve'\n"
                        + "\t\t\t\t\n"
                        + "\t\t\t\t);\n"
                        + "\t\t}\n"
                        + "</script> \n");
                break;
            }
        }
        // The page title joins the translated material label with the translated "Usage Curve",
        // and rpMode is passed on along with the html built by whichever case ran.
        renderResponse(request, response, db, user, translateLabel(user, user.getMaterialLabel()) + translateLabel(user, "Usage Curve"), html, rpMode);

    }

    @Override
    public String getServletInfo() {
        return "Servlet/Page RawM_DemandCurve";
    }

}
