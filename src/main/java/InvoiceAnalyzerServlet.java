/*
 * Serves an invoice analysis page whose output depends on rpMode. For modes 1–3 it splits the
 * requested date range into periods with DateRangeBuilder and sums invoice Total plus Vat for each
 * period, optionally limited to one location. It writes the result as a two-column table. Modes 4
 * and 5 add nothing to the page. Any other mode writes the search form and a script that defines
 * pU.ps.<script name>.drawchart, which draws a line chart from the first table in the data target.
 * All of this content is collected in mysb and passed to renderResponse together with rpMode.
 */
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet(name = "Fin_InvoiceAnalyzer", urlPatterns = { "/Fin_InvoiceAnalyzer", "/Fin_InvoiceAnalyzer.jsp" })
public class InvoiceAnalyzerServlet extends BaseServlet {

    @Override
    public void processRequest(final HttpServletRequest request, final HttpServletResponse response, final MySqlDatabase db, final UserContext user) {
        renderPage(request, response, user, db);
        hasModuleAccess(request, user, db, "146", true);
        String SrcName = getScriptName(request);
        final StringBuilder mysb = new StringBuilder();
        // rpMode picks the branch: 1–3 build the data table, 4 and 5 add nothing, and every other
        // value, including whatever getIntParam returns for an absent parameter, renders the form.
        final int rpMode = this.getIntParam(request, "rpMode");
        switch (rpMode) {
            case 1:
            case 2:
            case 3:
                final String sd = this.getStartDateFilter(request, user);
                final String ed = this.getStopDateFilter(request, user);
                // Currency option 2 is the default. It is replaced only when a CurrencyOption
                // parameter is present, and the chosen option becomes the SQL fragment appended
                // inside sum(...) in each query below.
                int curropt = 2;
                if (this.isNotNullString(this.getParamString(request, "CurrencyOption"))) {
                    curropt = this.getCurrencyOption(request);
                }
                SrcName = this.getScriptName(request);
                String startDate = sd;
                String endDate = ed;
                // A blank start or end date falls back to today's UTC date, so an empty form still
                // yields a one-day range.
                if (this.isBlank(startDate)) {
                    startDate = this.getUtcDateString();
                }
                if (this.isBlank(endDate)) {
                    endDate = this.getUtcDateString();
                }
                final String today = this.getUtcDateString();
                // An end date after today is pulled back to today, so later periods are never
                // generated.
                if (DateRangeBuilder.isBefore(today, endDate)) {
                    endDate = today;
                }
                if (this.isNotNullString(this.getParamString(request, "Currency"))) {
                    this.getAbsIntParam(request, "Currency");
                }
                final String locWhere = this.buildLocationFilter(request, user, db);
                final int currid = user.getCurrencyId();
                final String mysqlCurOption = this.getCurrencyColumnSql(curropt);
                String startDate2 = startDate;
                String endDate2 = endDate;
                String grouptype = this.getParamString(request, "Grouping");
                if (this.isBlank(grouptype)) {
                    grouptype = "0";
                }
                // DateRangeBuilder returns three parallel arrays: a label, a start and an end for
                // each period. The arrays are read first and the builder is cleared afterwards.
                final DateRangeBuilder drb = new DateRangeBuilder(startDate2, endDate2, grouptype, db);
                final String[] dateNames = drb.getLabels();
                final String[] dStartDates = drb.getStartDates();
                final String[] dEndDates = drb.getEndDates();
                drb.clear();
                // The table has one header row plus one row per period, and two columns: the label
                // and the amount. With columnCount 2, tableNames holds the single entry "invoice".
                // For example, four periods give a 5×2 table.
                final int dateCount = this.lengthOf(dateNames);
                final int columnCount = 2;
                final String[][] datatable = new String[dateCount + 1][columnCount];
                final String[] tableNames = new String[columnCount - 1];
                datatable[0][0] = "Dates";
                tableNames[0] = "invoice";
                datatable[0][1] = "Amount (" + user.getCurrencyEntityById(currid) + ")";
                int gi = 0;
                final int tableCount = this.lengthOf(tableNames);
                int sj = 0;
                while (sj < dateCount) {
                    datatable[sj + 1][0] = dateNames[sj];
                    gi = 0;
                    while (gi < tableCount) {
                        String wheresql = "";
                        final String mytbl = tableNames[gi];
                        // BETWEEN includes both bounds of each period. The location condition is
                        // appended only when buildLocationFilter returned a non-blank value.
                        String dwsql = " and `DateTime` BETWEEN '" + dStartDates[sj] + "'" + " and '" + dEndDates[sj] + "'";
                        if (this.isNotBlank(locWhere)) {
                            dwsql = dwsql + " and   `LocationID` = '" + locWhere + "'";
                        }
                        wheresql = wheresql + dwsql;
                        // ifnull turns the NULL sum of a period with no invoices into 0, so the
                        // single result row always carries a number.
                        final QueryResult sumRs = db.executeQuery(" select ifnull(sum( (`Total`+`Vat`)" + mysqlCurOption + "),0) AS `Amount` FROM `" + mytbl + "` where 1 >0 " + wheresql);
                        sumRs.next();
                        datatable[sj + 1][gi + 1] = this.formatNumber(sumRs.getDouble("Amount"), 2);
                        sumRs.close();
                        ++gi;
                    }
                    ++sj;
                }
                // The table passes through removeZeroRows before appendTable writes it into mysb.
                this.appendTable(mysb, removeZeroRows(datatable));
                break;
            case 4:
            case 5:
                break;
            default:
                // The "callback" pair names the function that the script below defines, so that
                // function can be invoked once data is fetched.
                final String[] extraccparams = { "callback", "pU.ps." + SrcName + ".drawchart" };
                this.writeSearchBox(mysb, user, SrcName, extraccparams);
                this.renderBlankDateRange(mysb, user);
                this.renderLocationSelect(mysb, user);
                this.appendCurrencyFields(mysb, user, SrcName);
                final String aggby = "<select class=\"form-control\" name=\"Grouping\" id=\"" + SrcName + "Grouping\">" + this.buildFrequencyOptions(user) + "</select>";
                this.writeFormGroupField(mysb, user, this.translateLabel(user, "Aggregate By"), aggby);
                this.writeFetchDataForm(mysb, user, SrcName);
                // The chart width is 96% of the enclosing .mdicell-body, or .content when
                // pU.isbhtml is set, but never less than 700. For example, a 600px container gives
                // 576, which is raised to 700. The height is fixed at 500, and the Y title gets
                // the selected currency name appended when a currency is chosen.
                this.appendString(mysb, "     <script> \t\t\t\t   pU.ps." + SrcName + ".drawchart=function()\n" + "\t{\t\t\t\n" + "\t//alert('Draw chart caled');\n" + "\t//return;\n" + "\ttitleY='Amount';\n" + "\tif($$$('" + SrcName + "CurrencyID')!=\"\") titleY+=' ('+getelementattr($$('" + SrcName + "CurrencyID'),'valuename')+')';\n" + "var par=$('#" + SrcName + "charttarget');\n" + "var ctable=$('#" + SrcName + "datatarget');\n" + "ctable.prepend('                      <h3 class=\"name underline\">" + this.translateLabel(user, "Chart Table") + "</h3>  ');\n" + "var ccc='.mdicell-body';" + "if(pU.isbhtml) ccc='.content';" + "var w=filter(par.parents(ccc).eq(0).css('width'))*0.96;" + " if(w<700) w=700;" + "var h=500;" + " drawLineChart(\n" + "\t\t\t\t$('table',$('#" + SrcName + "datatarget')).eq(0)\n" + "\t\t\t\t,par.attr('id')\n" + "\t\t\t\t,w\n" + "\t\t\t\t,h\n" + "\t\t\t\n" + "\t\t\t\t,titleY\n" + "\t\t\t\t,'Date'\n" + "\t\t\t\t,UserPreferences['InvoiceLabel']+' Analyzer'\n" + "\t\t\t\t\n" + "\t\t\t\t);\n" + "\t\t}\n" + "</script>    \n");
                break;
        }
        // The page title combines the user's invoice label with the translated word "Analysis".
        this.renderResponse(request, response, db, user, user.getInvoiceLabel() + " " + this.translateLabel(user, "Analysis"), mysb, rpMode);
    }
    
    @Override
    public String getServletInfo() {
        return "Servlet/Page Fin_InvoiceAnalyzer";
    }
}
