/*
 * Serves a petty-cash expense analysis page. For rpMode 1–3 it builds a matrix with one row per
 * active expense category and a final TOTAL row, and one column pair per active location, plus an
 * All/Global pair when more than one location is listed. Each cell is filled by a query summing
 * Amount*ToGCRate for Type 2 items in the date range. The code then adds column totals, row totals
 * across locations and percentage shares before formatting every cell. Any other mode except 4 and
 * 5 writes the search form and a script that splits that table into one pie chart per location.
 */
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet(name = "Fin_PettyExpensesAnalytics", urlPatterns = { "/Fin_PettyExpensesAnalytics", "/Fin_PettyExpensesAnalytics.jsp" })
public class PettyExpensesAnalyticsServlet extends BaseServlet {

    @Override
    public void processRequest(final HttpServletRequest request, final HttpServletResponse response, final MySqlDatabase db, final UserContext user) {
        renderPage(request, response, user, db);
        hasModuleAccess(request, user, db, "501", true);
        String SrcName = getScriptName(request);
        final StringBuilder mysb = new StringBuilder();
        final int rpMode = this.getIntParam(request, "rpMode");
        switch (rpMode) {
            case 1:
            case 2:
            case 3:
                final String sd = this.getStartDateFilter(request, user);
                final String ed = this.getStopDateFilter(request, user);
                String startDate = sd;
                String endDate = ed;
                final String sysdat = this.getUtcDateString();
                // Start and end dates later than today's UTC date are clamped to today. Unlike the
                // other ranges, blank dates are not replaced here.
                if (DateRangeBuilder.isBefore(sysdat, startDate)) {
                    startDate = sysdat;
                }
                if (DateRangeBuilder.isBefore(sysdat, endDate)) {
                    endDate = sysdat;
                }
                final String locWhere = this.buildLocationFilter(request, user, db);
                boolean plusall = true;
                QueryResult qlocationlist = null;
                int totalcol = 0;
                // Only active locations with ID above 0 are listed. When a location filter is set,
                // the list is narrowed to that single ID.
                qlocationlist = db.executeQuery(" select `ID`, `Name`  from `off_locations` where `Status`=1 and `ID`>0 " + (this.isNotBlank(locWhere) ? (" and `ID`=" + locWhere) : ""));
                final int totalloc = qlocationlist.getRowCount();
                // each location takes two columns: the amount and its percentage share
                if (totalloc == 1) {
                    // With exactly one location, the All/Global pair is dropped, because it would
                    // only repeat that location. For example, three locations give (3+1)*2 = 8
                    // columns, while one location gives 2.
                    plusall = false;
                    totalcol = totalloc * 2;
                }
                else {
                    totalcol = (totalloc + 1) * 2;
                }
                QueryResult qcategories = null;
                qcategories = db.executeQuery(" select `ID`, `Name`  from `expense_category` where `Status`=1");
                final int totalCategory = qcategories.getRowCount();
                final int bcx = 2;
                // Rows are the header, one per category and TOTAL (bcx = 2). Columns are the label
                // column plus totalcol. For example, 5 categories and 3 locations give a 7×9
                // table.
                final String[][] datatable = new String[totalCategory + bcx][totalcol + 1];
                datatable[0][0] = "";
                datatable[totalCategory + 1][0] = "TOTAL";
                int locIndex = -1;
                qlocationlist.beforeFirst();
                while (qlocationlist.next()) {
                    // Because locIndex is pre-incremented from -1, location i gets its name in
                    // column 2i+1 and a blank percentage header in column 2i+2.
                    datatable[0][++locIndex * bcx + 1] = qlocationlist.getString("Name");
                    datatable[0][locIndex * bcx + bcx] = "";
                }
                if (plusall) {
                    // The All/Global pair takes the next pair slot, after the last location.
                    datatable[0][++locIndex * bcx + 1] = "All/Global";
                    datatable[0][locIndex * bcx + bcx] = "";
                }
                int catIndex = -1;
                qcategories.beforeFirst();
                while (qcategories.next()) {
                    datatable[++catIndex + 1][0] = qcategories.getString("Name");
                    final int hiddencat = qcategories.getInt("ID");
                    locIndex = -1;
                    qlocationlist.beforeFirst();
                    while (qlocationlist.next()) {
                        // One query runs per category and location over the whole date range, and
                        // it fills only the odd amount column of the pair. Values are stored as
                        // strings, then parsed again by parseDoubleSafe in the totalling loops.
                        final QueryResult qselsub = db.executeQuery("select  sum( `Amount`*`ToGCRate` )  as `OpeExpenses`  from `pettycashitem` where `DateTime` BETWEEN '" + startDate + "' and '" + endDate + "' and `LocationID`='" + qlocationlist.getInt("ID") + "' and `CategoryID`='" + hiddencat + "' and `Type`=2");
                        qselsub.next();
                        datatable[catIndex + 1][++locIndex * 2 + 1] = qselsub.getDouble("OpeExpenses") + "";
                        qselsub.close();
                    }
                }
                qcategories.close();
                qlocationlist.close();
                // Each amount column (odd k) is summed over the category rows into the TOTAL row.
                // The All/Global column still holds nothing at this point and is overwritten by
                // the next step.
                for (int k = 1; k < totalcol; k += 2) {
                    double total = 0.0;
                    for (int s = 1; s < totalCategory + bcx - 1; ++s) {
                        total += this.parseDoubleSafe(datatable[s][k]);
                    }
                    datatable[totalCategory + 1][k] = total + "";
                }
                // Each category row and the TOTAL row get the sum of their location amount columns
                // in the All/Global column totalcol-1. For example, with 8 columns, columns 1, 3
                // and 5 are summed into 7.
                if (plusall) {
                    for (int k = 1; k < totalCategory + 2; ++k) {
                        double total = 0.0;
                        for (int s = 1; s < totalcol - 1; s += 2) {
                            total += this.parseDoubleSafe(datatable[k][s]);
                        }
                        datatable[k][totalcol - 1] = total + "";
                    }
                }
                // Each percentage column k gets the category amount in column k-1 divided by that
                // column's TOTAL, times 100. For example, 25 out of 200 gives 12.5. A zero total
                // leaves the cells blank to avoid dividing by zero. The TOTAL row's own percentage
                // cell is not filled.
                for (int k = 2; k < totalcol + 2; k += 2) {
                    double total = this.parseDoubleSafe(datatable[totalCategory + 1][k - 1]);
                    for (int s = 1; s < totalCategory + bcx - 1; ++s) {
                        if (total == 0.0) {
                            datatable[s][k] = "";
                        }
                        else {
                            datatable[s][k] = this.parseDoubleSafe(datatable[s][k - 1]) / total * 100.0 + "";
                        }
                    }
                }
                // Formatting comes last because the totals and percentages above must parse raw
                // numbers. Amount columns get the currency entity prefix and percentage columns
                // get a "%" unit, including on the TOTAL row.
                for (int k = 1; k < totalCategory + 2; ++k) {
                    for (int s = 1; s < totalcol; s += 2) {
                        datatable[k][s] = this.formatAmountPrefix(datatable[k][s], user.getCurrencyHtmlEntity());
                    }
                    for (int s = 2; s < totalcol + 2; s += 2) {
                        datatable[k][s] = this.formatStringWithUnit(datatable[k][s], "%");
                    }
                }
                // The table passes through removeZeroRows before appendTableFull writes it into
                // mysb.
                this.appendTableFull(mysb, removeZeroRows(datatable), false, true, true, 1);
                break;
            case 4:
            case 5:
                break;
            default:
                // The "callback" pair names the drawchart function that the script below defines.
                final String[] extraccparams = { "callback", "pU.ps." + SrcName + ".drawchart" };
                this.writeSearchBox(mysb, user, SrcName, extraccparams);
                this.renderLocationSelect(mysb, user);
                this.renderBlankDateRange(mysb, user);
                this.writeFetchDataForm(mysb, user, SrcName);
                // For every odd column of the first data table, the script builds a two-column
                // Category/amount table from rows 2 up to the row before the last, which leaves
                // out TOTAL. It then draws that table as a pie chart in a div whose id comes from
                // pU.hashCode of the location name. The width rule is 96% of the container with a
                // minimum of 700, and the height is 500.
                this.appendString(mysb, "                       <script>   pU.ps." + SrcName + ".drawchart=function()\n" + "\t{" + "var par=$('#" + SrcName + "charttarget');\n" + "" + "var ccc='.mdicell-body';" + "if(pU.isbhtml) ccc='.content';" + "var w=filter(par.parents(ccc).eq(0).css('width'))*0.96;" + " if(w<700) w=700;" + "var h=500;" + "par.empty();\n" + "var st= $('table',$('#" + SrcName + "datatarget')).eq(0)[0];\n" + " var rowcount=st.rows.length;\n" + " var colcount=st.rows[0].cells.length;\n" + " for (var j = 1; j < colcount; j=j+2) {\n" + "    var locname=st.rows[0].cells[j].innerHTML;\n" + "    var newTable = '<table><thead><tr><th>Category</th><th>'+locname+'</th></tr></thead><tbody>'; \n" + "     for (var i = 2; i < rowcount-1; i++) {\n" + "        var cells = st.rows[i].cells;\n" + "       newTable += '<tr><td>' + cells[0].innerHTML + '</td><td>' + filter(cells[j].innerHTML) + '</td></tr>'; \n" + "   }\n" + "   newTable+='</tbody></table>';\n" + "   var locid=pU.hashCode(locname);\n" + "par.append('<div id=\"" + SrcName + "chart_'+locid+'\"></div>');\n" + "drawPieChart($(newTable),'" + SrcName + "chart_'+locid,w,h,'Petty-Cash Expense Chart for '+locname);" + "}\n" + "\t}" + "</script>    \n");
                break;
        }
        this.renderResponse(request, response, db, user, this.translateLabel(user, "Petty Expense Analytics"), mysb, rpMode);
    }
    
    @Override
    public String getServletInfo() {
        return "Servlet/Page Fin_PettyExpensesAnalytics";
    }
}
