/*
 * Reports the value of stock received from one supplier over a date range and offers a form that
 * charts it. Modes 1 to 3 escape the supplier ID and date bounds, then build a two-column table of
 * dates and amounts. Without Grouping, one query sums non-returned intake lines per purchase day.
 * With Grouping, DateRangeBuilder splits the range into labelled periods and one sum query runs
 * for each period. The default mode writes the search form and a drawchart script that reads the
 * rendered table and draws an area chart from it.
 */
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet(name = "Supp_Rate", urlPatterns = {"/Supp_Rate", "/Supp_Rate.jsp"})
public class SupplierRateServlet extends BaseServlet {

    @Override
    public String getServletInfo() {
        return "Servlet/Page Supp_Rate";
    }

    @Override
    public void processRequest(HttpServletRequest request, HttpServletResponse response, MySqlDatabase db, UserContext uctx) {
        renderPage(request, response, uctx, db);

        // The module check with "111" runs before the switch, so it applies to every mode,
        // including the form.
        hasModuleAccess(request, uctx, db, "111", true);

        String sn = getScriptName(request);
        StringBuilder sb = new StringBuilder();
        int rpMode = getIntParam(request, "rpMode");
        switch (rpMode) {
            case 1:
            case 2:
            case 3:
            {
                String SupplierID = getParamString(request, "SupplierID");
                if (SupplierID != null) {
                    // escape for use inside a quoted SQL literal
                    SupplierID = escapeSqlLiteral(SupplierID);
                }

                // Blank bounds are replaced by the MySQL function UTC_DATE() only after escaping.
                // This keeps the function text out of escapeSqlLiteral, and a missing start or
                // stop defaults to today in UTC.
                String startDate = escapeSqlLiteral(getStartDateFilter(request, uctx));
                String stopDate = escapeSqlLiteral(getStopDateFilter(request, uctx));

                if (isBlank(startDate)) {
                    startDate = "UTC_DATE()";
                }
                if (isBlank(stopDate)) {
                    stopDate = "UTC_DATE()";
                }

                appendString(sb, "<table class=\"table table-condensed table-striped table-hover\" id=\"" + sn + "charttable\">" + "<thead>" + "<tr>" + "    <th>" + translateLabel(uctx, "Date") + "</th>" + "    <th>" + translateLabel(uctx, "Stock Value Supplied") + "</th>" + "</tr>" + "</thead>" + "<tbody>");

                if (isBlank(getParamString(request, "Grouping"))) {
                    // A bound equal to UTC_DATE() is inserted bare so MySQL evaluates it, and any
                    // other bound is wrapped in quotes as a date literal.
                    String extraFilter = " and `SupplierID`='" + SupplierID + "' " + "and Date(`DatePurchased`)>=" + (equalsIgnoreCaseNullable(startDate, "UTC_DATE()") ? startDate : ("'" + startDate + "'")) + " " + " and Date(`DatePurchased`)<=" + (equalsIgnoreCaseNullable(stopDate, "UTC_DATE()") ? stopDate : ("'" + stopDate + "'")) + "";
                    // Each amount is Qty × UnitCostprice × ToGCRate, summed per purchase day over
                    // intake lines whose batch row has Isreturned=0. For example, 3 × 10.00 × 1.5
                    // adds 45.00. ifnull turns an empty sum into 0.
                    QueryResult rs = db.executeQuery("\t\t\t " + "select " + " Date( `DatePurchased` ) AS `Date` , " + "ifnull(sum( `Qty` * `UnitCostprice`*`ToGCRate` ),0) AS `Amount` " + "FROM `stockintakes`,`stockintakes_b` where `stockintakes_b`.`Isreturned`=0 and `stockintakes`.`BatchID`=`stockintakes_b`.`ID_` " + extraFilter + "" + " GROUP BY Date( `DatePurchased` )" + " ORDER BY `DatePurchased` ASC\t ");
                    while (rs.next()) {
                        // Days whose Amount reads as 0 get no table row.
                        if (rs.getInt("Amount") == 0) {
                            continue;
                        }
                        appendString(sb, "<tr><td>" + rs.getString("Date") + "</td><td>" + formatNumber(rs.getDouble("Amount"), 2) + "</td></tr>");
                    }
                    rs.close();
                } else {
                    String firstDate = startDate;
                    String lastDate = stopDate;
                    String grouping = getParamString(request, "Grouping");
                    // The builder receives the same bounds, so a blank bound arrives as the text
                    // UTC_DATE().
                    DateRangeBuilder drb = new DateRangeBuilder(firstDate, lastDate, grouping, db);
                    String[] names = drb.getLabels();
                    String[] firstDates = drb.getStartDates();
                    String[] lastDates = drb.getEndDates();
                    // The label and date arrays are read before clear is called. Index r in the
                    // loop pairs each label with its own start and end dates.
                    drb.clear();
                    QueryResult rs = null;
                    int nl = lengthOf(names);
                    for (int r = 0; r < nl; r++) {
                        // Period bounds come from the builder and are always quoted, unlike the
                        // ungrouped path.
                        String extraFilter = " and `SupplierID`='" + SupplierID + "' " + "and Date(`DatePurchased`)>='" + escapeSqlLiteral(firstDates[r]) + "'" + " and Date(`DatePurchased`)<='" + escapeSqlLiteral(lastDates[r]) + "'";
                        rs = db.executeQuery(" select " + "ifnull(sum( `Qty` * `UnitCostprice`*`ToGCRate` ),0) AS `Amount` " + "FROM `stockintakes`,`stockintakes_b` where `stockintakes_b`.`Isreturned`=0 and " + " `stockintakes`.`BatchID`=`stockintakes_b`.`ID_` " + extraFilter);
                        // An aggregate with no GROUP BY yields exactly one row, so a single next()
                        // is enough. Because of ifnull, that row holds 0 rather than NULL when no
                        // lines match.
                        rs.next();
                        if (rs.getInt("Amount") != 0) {
                            appendString(sb, "<tr><td>" + names[r] + "</td><td>" + formatNumber(rs.getDouble("Amount"), 2) + "</td></tr>");
                        }
                        rs.close();
                    }
                }

                appendString(sb, "</tbody></table>");

                break;
            }
            case 4:
            case 5:
                break;
            default:
                // The callback named here is the drawchart function defined by the script written
                // at the end of this branch.
                writeSearchBox(sb, uctx, sn, new String[]{"callback", "pU.ps." + sn + ".drawchart"});
                // The picker is prefilled with the sanitized SupplierID when one was passed,
                // otherwise it starts empty.
                renderPopupPicker(sb, uctx, "supplierpicker", "SupplierID", isNotNullString((getParamString(request, "SupplierID"))) ? getSanitizedParam(request, "SupplierID") : "", translateLabel(uctx, uctx.getSupplierLabel()) + "-ID", new String[0]);
                renderBlankDateRange(sb, uctx);
                // Choosing a Grouping value switches the data request to the per-period path.
                writeFormGroupField(sb, uctx, translateLabel(uctx, "Aggregate By"), "<select class=\"form-control\" name=\"Grouping\" id=\"" + sn + "Grouping\">" + buildFrequencyOptions(uctx) + "</select>");
                writeFetchDataForm(sb, uctx, sn);
                // The chart is sized from the enclosing container at 96% of its width, with a
                // minimum of 700 and a fixed height of 500. For example, a 900px container gives
                // 864. It reads the first table inside the datatarget element.
                appendString(sb, "                  <script> \t\t\t\t   pU.ps." + sn + ".drawchart=function()\n" + "\t{\t\t\t\n" + "\t//alert('Draw chart caled');\n" + "var par=$('#" + sn + "charttarget');\n" + "var ctable=$('#" + sn + "datatarget');\n" + "ctable.prepend('                      <h3 class=\"name underline\">" + translateLabel(uctx, "Chart Table") + "</h3>  ');\n" + "var ccc='.mdicell-body';" + "if(pU.isbhtml) ccc='.content';" + "var w=filter(par.parents(ccc).eq(0).css('width'))*0.96;" + " if(w<700) w=700;" + "var h=500;" + "  drawAreaChart(\n" + "\t\t\t\t$('table',$('#" + sn + "datatarget')).eq(0)\n" + "\t\t\t\t,par.attr('id')\n" + "\t\t\t\t,w\n" + "\t\t\t\t,h\n" + "\t\t\t\t,'Amount ('+$$$('" + sn + "SupplierCurrency')+')'\n" + "\t\t\t\t,'Date'\n" + "\t\t\t\t,'Supply Rate Analysis  '\n" + "\t\t\t\t);\n" + "\t\t}\n" + "</script>  \n");
                break;
        }

        renderResponse(request, response, db, uctx, translateLabel(uctx, uctx.getSupplierLabel() + "'s Supply Rate Analysis"), sb, rpMode);
    }

    // Backslashes are doubled first, so the backslashes added for quotes and NUL are not doubled
    // again. For example, it's becomes it\'s, and null passes through as null.
    private static String escapeSqlLiteral(String value) {
        if (value == null) {
            return null;
        }
        return value.replace("\\", "\\\\").replace("'", "\\'").replace("\0", "\\0");
    }
}
