/*
 * Builds an income statement report that, for each date period, sums receipts, approved expenses
 * plus petty cash items, and payment vouchers, then shows profit as receipts minus the other two.
 * The rpMode request parameter picks the output: 1 to 3 build the results table, 4 and 5 build
 * nothing, and any other value builds the filter form and a client-side chart script. The table
 * path clamps the dates, splits the range into periods with DateRangeBuilder, runs one summing
 * query per source table per period, and fills parallel arrays indexed by period. Either way the
 * view goes to renderResponse under a translated title.
 */
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Both the plain path and the .jsp path reach this servlet, so either URL serves the same report.
 */
@WebServlet(name = "Reports_IncomeStatementReceiptExpense",
        urlPatterns = {"/Reports_IncomeStatementReceiptExpense",
            "/Reports_IncomeStatementReceiptExpense.jsp"})
public class IncomeStatementReceiptExpenseServlet extends BaseServlet {

    @Override
    public void processRequest(HttpServletRequest request,
            HttpServletResponse response,
            MySqlDatabase db,
            UserContext user) {
        renderPage(request, response, user, db);
        hasAnyModuleAccess(request, user, db, "86", true);
        String scriptName = getScriptName(request);
        StringBuilder view = new StringBuilder();
        // The switch below branches on this value; any value other than 1 to 5 falls to the
        // form-and-chart branch.
        int rpMode = getIntParam(request, "rpMode");
        switch (rpMode) {
            case 4:
            case 5:
                break;
            case 1:
            case 2:
            case 3:


                int i;


                // A start or stop date later than today's UTC date is pulled back to today, so
                // future periods never get queried; for example, a stop date one week ahead
                // becomes today.
                String sdate = getStartDateFilter(request, user),
                        edate = getStopDateFilter(request, user);
                String today = this.getUtcDateString();
                if (DateRangeBuilder.isBefore(today, sdate)) {
                    sdate = today;
                }

                if (DateRangeBuilder.isBefore(today, edate)) {
                    edate = today;
                }


                // Defaults to option 2 and is only replaced when a CurrencyOption parameter is
                // present; the option picks the SQL fragment that getCurrencyColumnSql returns for
                // the queries.
                int currencyOption = 2;
                if (isNotBlank(getParamString(request,"CurrencyOption"))) {
                    currencyOption = getCurrencyOption(request);
                }
                String scriptPrefix = getScriptName(request);
                int currencyId = 0;
                // If a filter gave no date, today's UTC date is used instead, so an empty request
                // covers a single day.
                if (isBlank((sdate))) {
                    sdate = this.getUtcDateString();
                }

                if (isBlank((edate))) {
                    edate = this.getUtcDateString();
                }
                // currencyId is used only to pick the currency label shown before each amount; it
                // stays 0 when no Currency parameter is sent.
                if (isNotBlank(getParamString(request,"Currency"))) {
                    currencyId = getIntParam(request, "Currency");
                }
                // An empty result means no location condition is added, so every location is
                // summed.
                String locationID = buildLocationFilter(request, user, db);
                // The fragment is spliced directly after `Amount` inside each sum(), so whatever
                // expression it yields is applied to each row's amount before summing.
                String currencyField = this.getCurrencyColumnSql(currencyOption);

                // The Grouping select of the form supplies this value; a missing one becomes "0"
                // before it is handed to DateRangeBuilder.
                String frequency = this.getParamString(request, "Grouping");
                if (isBlank(frequency)) {
                    frequency = "0";
                }

                // Labels, start dates and end dates are read as three parallel arrays; position i
                // in each describes the same period, and clear() is called only after all three
                // are read.
                DateRangeBuilder dateRange = new DateRangeBuilder(sdate, edate, frequency, db);

                String[] date_name = dateRange.getLabels();
                String[] date1 = dateRange.getStartDates();
                String[] date2 = dateRange.getEndDates();
                dateRange.clear();

                QueryResult rs = null;


                // Every loop below runs over this count and indexes date1 and date2 with it, so
                // those arrays must be at least as long as the label array.
                int perday = lengthOf(date_name);

                // Java starts these arrays at zero; each gets one slot per period and the queries
                // add into them with +=.
                double[] tincomestatementreceipts = new double[perday],
                        tincomestatementexpences = new double[perday],
                        totalpvoucher = new double[perday],
                        texpencies = new double[perday];
                int dposition = 0;

                appendString(view, "<div class=\"clear\"></div>\n"
                        + " <div  class=\"scrolldiv table-responsive\">\n"
                        + "    <table class=\"table table-condensed table-striped\" id=\""
                        + scriptPrefix + "charttable \">\n"
                        + "    <thead>\n"
                        + "    <tr><th class=\"left\">" + translateLabel(user, "Descriptions") + "</th> \n");

                // One header cell per period, in the same order the sums are later written, so
                // each column lines up with its period.
                for (i = 0; i < perday; i++) {
                    appendString(view, "<th>");
                    tincomestatementreceipts[i] = 0;
                    tincomestatementexpences[i] = 0;
                    appendString(view, date_name[i] + "</th>");
                }


                appendString(view, "</tr>\n"
                        + "    </thead>\n"
                        + "    <tbody>\n");
                String qwhere = "";
                // total payments received per period
                for (i = 0; i < perday; i++) {
                    // Reset on each pass so the location condition is added once per query and
                    // never piles up across periods.
                    qwhere = "";
                    if (isNotBlank(locationID)) {
                        qwhere += " and   `LocationID` = '" + locationID + "'";
                    }
                    String sd = date1[i];
                    String ed = date2[i];
                    // BETWEEN includes both ends, so a receipt stamped exactly on a period's start
                    // or end date counts in that period.
                    rs = db.runQuery(" select ifnull(sum(`Amount`" + currencyField + "),0) as `CashReceived` "
                            + "from `receipts` where  "
                            + " `DateTime` BETWEEN '"
                            + sd + "'"
                            + "  and '"
                            + ed
                            + "' "
                            + qwhere);

                    // ifnull(...,0) makes the aggregate return one row even when nothing matches,
                    // so next() lands on a row and getDouble reads 0 rather than failing.
                    rs.next();
                    tincomestatementreceipts[i] += rs.getDouble("CashReceived");
                    rs.close();
                }//end lop i
                // The finaltotals class marks this row as one the chart script keeps when it
                // strips the table down.
                appendString(view, "<tr class=\" finaltotals totalassets\">"
                        + "<td class=\"header left\">" + this.translateLabel(user, "TOTAL PAYMENT RECEIVED") + ": </td>");


                for (dposition = 0; dposition < perday; dposition++) {
                    appendString(view, "<td class=\" total1 green\">");
                    // A zero sum leaves the cell empty instead of printing a currency label and
                    // 0.00.
                    if (tincomestatementreceipts[dposition] != 0) {
                        appendString(view, user.getCurrencyEntityById(currencyId) + " "
                                + this.formatNumber(tincomestatementreceipts[dposition], 2));
                    }
                    appendString(view, "  </td> ");
                }
                appendString(view, "</tr>");


                // total approved expenses plus petty cash expenditure per period
                for (i = 0; i < perday; i++) {
                    qwhere = "";
                    if (isNotBlank(locationID)) {
                    qwhere += " and   `LocationID` = '" + locationID + "'";
                }
                    String sd = date1[i];
                    String ed = date2[i];
                    // Only expense rows with Approved equal to 1 are summed.
                    rs = db.runQuery(" select ifnull(sum(`Amount`" + currencyField + "),0) as `CashExpended` "
                            + "from `expensies` where  `Approved`=1 and "
                            + " `DateTime` BETWEEN '"
                            + sd + "'"
                            + "  and '"
                            + ed
                            + "' "
                            + qwhere);
                    rs.next();
                    tincomestatementexpences[i] += rs.getDouble("CashExpended");
                    rs.close();

                    // Petty cash rows whose Type is 2 are summed over the same period and location
                    // and added into the same expenditure slot, so the column shows both sources
                    // together.
                    rs = db.runQuery(" select ifnull(sum(`Amount`" + currencyField + "),0) as `CashExpended` "
                            + "from `pettycashitem` where  `Type`=2 and "
                            + " `DateTime` BETWEEN '"
                            + sd + "'"
                            + "  and '"
                            + ed
                            + "' "
                            + qwhere);

                    rs.next();
                    tincomestatementexpences[i] += rs.getDouble("CashExpended");
                    rs.close();
                }//end lop i

                appendString(view, "<tr class=\"  "
                        + "finaltotals totalliabilities\"><td class=\"header left\"> "
                        + "TOTAL EXPENDITURE:</td> ");




                dposition = 0;
                for (dposition = 0; dposition < perday; dposition++) {
                    appendString(view, "<td class=\" total1 red\">");
                    if (tincomestatementexpences[dposition] != 0) {
                        appendString(view, user.getCurrencyEntityById(currencyId) + " "
                                + this.formatNumber(tincomestatementexpences[dposition], 2));
                    }
                    appendString(view, "</td>");
                }

                appendString(view, "</tr>");
                // The spacer lacks finaltotals, so the chart script drops it; colspan perday + 1
                // spans the description column plus one column per period.
                appendString(view, "<tr class=\"  "
                        + "\"><td colspan=\" "
                        + (perday + 1) + "\">&nbsp; </td> "
                        + "</tr>");

                // total payment vouchers per period
                for (i = 0; i < perday; i++) {
                    qwhere = "";
                    if (isNotBlank(locationID)) {
                    qwhere += " and   `LocationID` = '" + locationID + "'";
                }
                    String sd = date1[i];
                    String ed = date2[i];
                    // Payment vouchers are filtered on the `Date` column rather than `DateTime`,
                    // with the same inclusive range and location condition.
                    rs = db.runQuery(" select ifnull(sum(`Amount`" + currencyField + "),0) as `Payouts` "
                            + "from `pvoucher` where "
                            + " `Date` BETWEEN '"
                            + sd + "'"
                            + "  and '"
                            + ed
                            + "' "
                            + qwhere);
                    rs.next();
                    totalpvoucher[i] += rs.getDouble("Payouts");
                    rs.close();
                }//end lop i
                appendString(view, "<tr class=\"  "
                        + "finaltotals totalliabilities\"><td class=\"header left\"> "
                        + "TOTAL PAYOUTS:</td> ");




                dposition = 0;
                for (dposition = 0; dposition < perday; dposition++) {
                    appendString(view, "<td class=\" total1 red\">");
                    if (totalpvoucher[dposition] != 0) {
                        appendString(view, user.getCurrencyEntityById(currencyId) + " " + this.formatNumber(totalpvoucher[dposition], 2));
                    }
                    appendString(view, "</td>");
                }


                appendString(view, "</tr>");


                // empty spacer row
                appendString(view, "<tr class=\"  "
                        + "\"><td colspan=\" "
                        + (perday + 1) + "\">&nbsp; </td> "
                        + "</tr>");


                appendString(view, "<tr class=\"  "
                        + "finaltotals profitbeforetax\"><td class=\"header left\"> "
                        + "PROFIT:</td> ");


                for (dposition = 0; dposition < perday; dposition++) {
                    appendString(view, "<td class=\"  \">" + " ");

                    // Profit is computed per period from the three arrays; for example, receipts
                    // 1000, expenditure 300 and payouts 200 give 500, and a result of exactly 0
                    // leaves the cell empty.
                    double profit = tincomestatementreceipts[dposition] - tincomestatementexpences[dposition] - totalpvoucher[dposition];
                    if (profit != 0) {
                        appendString(view, user.getCurrencyEntityById(currencyId) + " "
                                + this.formatNumber(profit, 2));
                    }

                    appendString(view, "</td>");
                }




                appendString(view, "</tr>");




                appendString(view, "</tbody></table></div>");

                break;
            default:

                // The callback name ties the search to the drawchart function defined in the
                // script below, so the chart is drawn after results arrive.
                writeSearchBox(view, user, scriptName, new String[]{"callback", "pU.ps." + scriptName + ".drawchart"});
                appendCurrencyFields(view, user, scriptName);
                renderBlankDateRange(view, user);
                // This select produces the Grouping parameter read by the table branch, using the
                // options that buildFrequencyOptions emits.
                writeFormGroupField(view, user, this.translateLabel(user, "Aggregate By"),
                        "  <select class=\"form-control\" name=\"Grouping\" id=\"" + scriptName + "Grouping\">\n"
                        + this.buildFrequencyOptions(user)
                        + "</select>"
                );

                writeChartDataTargets(view, user, scriptName);
                // The script clones the first table in the data target, drops every body row
                // without finaltotals, then transposes it: each header cell after the first
                // becomes a row of a new table whose later cells are filled from the kept total
                // rows, using the row counter as the column index. With three periods and four
                // total rows, it yields three date rows whose receipts, expenditure, payouts and
                // profit cells come from those rows. The chart width is 96% of the enclosing panel
                // with a floor of 700, the height is fixed at 500, and the Y title gets the
                // selected currency name when one is chosen.
                appendString(view, "                  <script> \n "
                        + "pU.ps." + scriptName + ".drawchart=function(){\n"
                        + "\t\t//charttable=$('#" + scriptName + "charttable').clone().removeAttr('id');\n"
                        + "\t\tvar charttable=$('table',$('#" + scriptName + "datatarget')).eq(0).clone().removeAttr('id');\n"
                        + "\t\t//alert(charttable.html());\n"
                        + "\t\t$('tbody tr:not(.finaltotals)',charttable).remove();\n"
                        + "\t\t\n"
                        + "\t\t\t$('*',charttable).removeAttr('id').removeAttr('class');\n"
                        + "\t\t\t/*$posi=-1;\n"
                        + "\t\t\t$('tr',charttable).each(function()\n"
                        + "\t\t\t\t\t\t\t\t\t\t\t{\n"
                        + "\t\t\t\t\t\t\t\t\t\t\t\t$posi=-1;\n"
                        + "\t\t\t\t\t\t\t\t\t\t$('td',$(this)).each(function()\n"
                        + "\t\t\t\t\t\t\t\t\t\t\t{\n"
                        + "\t\t\t\t\t\t\t\t\t\t\t\t$posi++;\n"
                        + "\t\t\t\t\t\t\t\t\t\t\t\tif($posi>0) \n"
                        + "\t\t\t\t\t\t\t\t\t\t\t\t{\n"
                        + "\t\t\t\t\t\t\t\t\t\t\t\tif($(this).text().trim()==\"\" ) $(this).text('0');\n"
                        + "\t\t\t\t\t\t\t\t\t\t\t\t//else $(this).text(filter($(this).text()));\n"
                        + "\t\t\t\t\t\t\t\t\t\t\t\telse filterNum2($(this));\n"
                        + "\t\t\t\t\t\t\t\t\t\t\t\t}\n"
                        + "\t\t\t\t\t\t\t\t\t\t\t});\n"
                        + "\t\t\t\t\t\t\t\t\t\t\t\n"
                        + "\t\t\t\t\t\t\t\t\t\t\t});*/\n"
                        + "//alert(charttable.html());\n"
                        + "\t\t\tvar temptable=$(\"<table class='table table-condensed table-striped' ><thead><tr><th>"
                        + translateLabel(user, "Dates") + "</th><th>" + translateLabel(user, "TOTAL PAYMENT RECEIVED") + "</th><th>" + translateLabel(user, "TOTAL EXPENDITURE") + "</th><th>" + translateLabel(user, "TOTAL PAYOUTS") + "</th><th>" + translateLabel(user, "PROFIT ") + "</th></tr></thead><tbody></tbody></table>\");\n"
                        + "\t\t\t\n"
                        + "\t\t\t$posi=-1;\n"
                        + "\t\t\t$('thead tr',charttable).each(function()\n"
                        + "\t\t\t\t\t\t\t\t\t\t\t{\n"
                        + "\t\t\t\t\t\t\t\t\t\t\t\t$posi=-1;\n"
                        + "\t\t\t\t\t\t\t\t\t\t$('th',$(this)).each(function()\n"
                        + "\t\t\t\t\t\t\t\t\t\t\t{\n"
                        + "\t\t\t\t\t\t\t\t\t\t\t\t$posi++;\n"
                        + "\t\t\t\t\t\t\t\t\t\t\t\tif($posi>0) \n"
                        + "\t\t\t\t\t\t\t\t\t\t\t\t{\n"
                        + "\t\t\t\t\t\t\t\t\t\t\t\t$('tbody',temptable).eq(0).append('<tr><td>'+$(this).text()+'</td><td>'+$posi+'</td><td>'+$posi+'</td><td>'+$posi+'</td><td>'+$posi+'</td><td>'+$posi+'</td><td>'+$posi+'</td></tr>');\n"
                        + "\t\t\t\t\t\t\t\t\t\t\t\t}\n"
                        + "\t\t\t\t\t\t\t\t\t\t\t});\n"
                        + "\t\t\t\t\t\t\t\t\t\t\t\n"
                        + "\t\t\t\t\t\t\t\t\t\t\t});\t\n"
                        + "\t\t\t\t\t\t\t\t\t\t\trow=0;\n"
                        + "\t\t\t$('tbody tr',charttable).each(function()\n"
                        + "\t\t\t\t\t\t\t\t\t\t\t{\n"
                        + "\t\t\t\t\t\t\t\t\t\t\t\t$posi=-1;\n"
                        + "\t\t\t\t\t\t\t\t\t\t\t\trow++;\n"
                        + "\t\t\t\t\t\t\t\t\t\t$('td',$(this)).each(function()\n"
                        + "\t\t\t\t\t\t\t\t\t\t\t{\n"
                        + "\t\t\t\t\t\t\t\t\t\t\t\t$posi++;\n"
                        + "\t\t\t\t\t\t\t\t\t\t\t\tif($posi>0) \n"
                        + "\t\t\t\t\t\t\t\t\t\t\t\t{\n"
                        + "\t\t\t\t\t\t\t\t\t\t\t\t//alert('row:'+row +' coloum:'+$posi+' '+$(this).text()+'\\n ='+$('tbody tr',temptable).eq($posi).children('td').eq(row).html());\n"
                        + "\t\t\t\t\t\t\t\t\t\t\t\t\n"
                        + "\t\t\t\t\t\t\t\t\t\t\t\t$('tbody tr',temptable).eq($posi-1).children('td').eq(row).text($(this).text());\n"
                        + "\t\t\t\t\t\t\t\t\t\t\t\t}\n"
                        + "\t\t\t\t\t\t\t\t\t\t\t});\n"
                        + "\t\t\t\t\t\t\t\t\t\t\t\n"
                        + "\t\t\t\t\t\t\t\t\t\t\t});\t\t\t\t\t\t\t\t\t\t\n"
                        + "\t\t\t\n"
                        + "\t\t\n"
                        + "\t\t//alert(temptable.html());\n"
                        + "\t\tcharttable=temptable;\n"
                        + "\t//\t$('#" + scriptName + "datatarget2').append(charttable);\n"
                        + "\t\t\n"
                        + "\t\ttitleY='Amount';\n"
                        + "\tif($$$('" + scriptName + "CurrencyID')!=\"\") titleY+=' ('+getelementattr($$('" + scriptName + "CurrencyID'),'valuename')+')';\n"
                        + "par=$('#" + scriptName + "charttarget');\n"
                        + "var ccc='.mdicell-body';"
                        + "if(pU.isbhtml) ccc='.content';"
                        + "var w=filter(par.parents(ccc).eq(0).css('width'))*0.96;"
                        + " if(w<700) w=700;"
                        + "var h=500;"
                        + "  drawLineChart(\n"
                        + "\t\t\t\t\n"
                        + "\t\t\t\tcharttable\n"
                        + "\t\t\t\t,par.attr('id')\n"
                        + "\t\t\t\t,w\n"
                        + "\t\t\t\t,h\n"
                        + "\t\t\t\n"
                        + "\t\t\t\t,titleY\n"
                        + "\t\t\t\t,'Date'\n"
                        + "\t\t\t\t,'Income Statement  Comparison'\n"
                        + "\t\t\t\t\n"
                        + "\t\t\t\t);\n"
                        + "\t//});\n"
                        + "\t}\n"
                        + "\t\t\n"
                        + "    </script>  \n"
                );


                break;

        }//end switch
        // Runs after every branch, so modes 4 and 5 still produce a response, carrying an empty
        // view and the same title.
        this.renderResponse(request, response, db, user, translateLabel(user, "View") + " " + user.getCompanyLabel() + " " + translateLabel(user, "Income Statement Receipts/Expenses"), view, rpMode);

    }

    @Override
    public String getServletInfo() {
        // Returns a fixed description naming this report page.
        return "Servlet/Page Reports_IncomeStatementReceiptExpense";
    }
}
