/*
 * Serves a page comparing sales figures across selected users over time. For rpMode 1–3 with a
 * well-formed UserID list, it builds a table with one row per period from DateRangeBuilder and one
 * column per matching user. CompareBy decides whether each cell sums invoice, invoicep or receipts
 * amounts, and a DateObject choice picks which date column bounds the periods. Any other mode
 * except 4 and 5 writes the form: a user picker, the date-column radios, the CompareBy select, the
 * date range and grouping, plus a script that draws a line chart from the table.
 */
import java.util.HashMap;
import java.util.Map;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet(name = "Fin_UserSalesCompare", urlPatterns = { "/Fin_UserSalesCompare", "/Fin_UserSalesCompare.jsp" })
public class UserSalesCompareServlet extends BaseServlet {

    @Override
    public void processRequest(final HttpServletRequest request, final HttpServletResponse response, final MySqlDatabase db, final UserContext user) {
        renderPage(request, response, user, db);
        hasModuleAccess(request, user, db, "72", true);
        final String SrcName = this.getScriptName(request);
        final StringBuilder mysb = new StringBuilder();
        final int rpMode = this.getIntParam(request, "rpMode");
        switch (rpMode) {
            case 1:
            case 2:
            case 3:
                final String sd = this.getStartDateFilter(request, user);
                final String ed = this.getStopDateFilter(request, user);
                // The currency column expression is fixed at option 1 here; no CurrencyOption
                // parameter is read.
                final String mysqlCurOption = this.getCurrencyColumnSql(1);
                final String strUserID = this.getParamString(request, "UserID");
                String startDate = sd;
                String endDate = ed;
                final String sysdat = this.getUtcDateString();
                // Blank dates default to today's UTC date, and an end date later than today is
                // clamped to today.
                if (this.isBlank(startDate)) {
                    startDate = sysdat;
                }
                if (this.isBlank(endDate)) {
                    endDate = sysdat;
                }
                if (DateRangeBuilder.isBefore(sysdat, endDate)) {
                    endDate = sysdat;
                }
                // The date column name is concatenated into SQL as an identifier, so only DateTime
                // and DateTimeWritten are accepted. Any other value leaves DateTime in place.
                String mysqlDateField = "DateTime";
                if (this.isNotBlank(this.getParamString(request, "DateObject"))) {
                    final String dateObject = this.getSanitizedParam(request, "DateObject");
                    if ("DateTime".equals(dateObject) || "DateTimeWritten".equals(dateObject)) {
                        mysqlDateField = dateObject;
                    }
                }
                if (this.isNotNullString(this.getParamString(request, "Currency"))) {
                    this.getAbsIntParam(request, "Currency");
                }
                // A CompareBy of 0, as for a missing value, becomes 1 (invoice). In the branch
                // below, 3 selects invoicep, 1 selects invoice and every other value selects
                // receipts. For example, 2 or 7 both select receipts.
                int compareby = this.getAbsIntParam(request, "CompareBy") * 1;
                if (compareby == 0) {
                    compareby = 1;
                }
                user.getCurrencyId();
                // UserID is a comma-separated list of numeric ids that goes straight into the SQL
                if (this.isNotBlank(strUserID) && strUserID.matches("\\s*\\d+\\s*(,\\s*\\d+\\s*)*")) {
                    // A UserID value such as "3, 17,42" passes this check and "3;17" does not. A
                    // failing or blank list reaches the outer break, and this mode then adds
                    // nothing to mysb.
                    final String sd2 = startDate;
                    final String ed2 = endDate;
                    String grouptype = this.getParamString(request, "Grouping");
                    if (this.isBlank(grouptype)) {
                        grouptype = "0";
                    }
                    final DateRangeBuilder drb = new DateRangeBuilder(sd2, ed2, grouptype, db);
                    final String[] dateNames = drb.getLabels();
                    final String[] dStartDates = drb.getStartDates();
                    final String[] dEndDates = drb.getEndDates();
                    drb.clear();
                    int gi = 0;
                    final int gcnt = this.lengthOf(dateNames);
                    // The column count comes from how many ids exist in users. An id missing from
                    // that table gets no column, and a repeated id matches its row only once.
                    QueryResult usersnum = db.executeQuery(" select ifnull(count(`UID`),0) as `Data` from `users` where `UID` in (" + strUserID + ")");
                    usersnum.next();
                    final int unum = usersnum.getInt("Data");
                    // xtarr keeps the UIDs in the order the details query returns them, so
                    // xtarr[i] is the user whose name heads column i+1. Both arrays are sized from
                    // unum, so that query must not return more rows than the count.
                    final String[][] datatable = new String[gcnt + 1][unum + 1];
                    final String[] xtarr = new String[unum];
                    datatable[0][0] = "Dates";
                    final Map<String, String> map = new HashMap<>();
                    map.put("UIDs", strUserID);
                    final String sqlstr = " select `UID`, concat(`FirstName`,' ',`LastName`) as `Name` , " + SqlQueries.usersDetailsQuery(map);
                    usersnum = db.executeQuery(sqlstr);
                    // In this loop, gi is incremented and the UID stored in the body, and the name
                    // is written to row 0 in the update step. For example, the first row sets gi
                    // to 0, stores xtarr[0], then sets datatable[0][1].
                    for (gi = -1; usersnum.next(); datatable[0][gi + 1] = usersnum.getString("Name")) {
                        ++gi;
                        xtarr[gi] = usersnum.getString("UID");
                    }
                    usersnum.close();
                    // One query runs per period and user, with both bounds of the period included
                    // by BETWEEN on the chosen date column.
                    for (int sj = 0; sj < gcnt; ++sj) {
                        datatable[sj + 1][0] = dateNames[sj];
                        for (gi = 0; gi < unum; ++gi) {
                            String wheresql = "";
                            final String uhidden = xtarr[gi];
                            wheresql = wheresql + " and `UserID`='" + uhidden + "'";
                            wheresql = wheresql + " and `" + mysqlDateField + "` BETWEEN '" + dStartDates[sj] + "'  and '" + dEndDates[sj] + "'";
                            String mysQl = "";
                            // The CompareBy value selects the source table. Invoices and invoicep
                            // sum Total plus Vat, while receipts sum Amount. All three wrap the
                            // sum in ifnull so an empty period reads 0.
                            if (compareby == 3) {
                                mysQl = " select ifnull(sum((`Total`+`Vat`)" + mysqlCurOption + "),0) AS `Amount` FROM `invoicep` where 1 >0 " + wheresql;
                            }
                            else if (compareby == 1) {
                                mysQl = " select ifnull(sum((`Total`+`Vat`)" + mysqlCurOption + "),0) AS `Amount` FROM `invoice` where 1 >0 " + wheresql;
                            }
                            else {
                                mysQl = " select ifnull(sum(`Amount`" + mysqlCurOption + "),0) AS `Amount` FROM `receipts` where 1 >0 " + wheresql;
                            }
                            final QueryResult qsel = db.executeQuery(mysQl);
                            qsel.next();
                            // Each cell is formatted to 2 decimals.
                            datatable[sj + 1][gi + 1] = this.formatNumber(qsel.getDouble("Amount"), 2);
                            qsel.close();
                        }
                    }
                    // This break ends the case after the table is written; the break that follows
                    // handles the rejected-list path.
                    this.appendTable(mysb, removeZeroRows(datatable));
                    break;
                }
                break;
            case 4:
            case 5:
                break;
            default:
                final String[] extraccparams = { "callback", "pU.ps." + SrcName + ".drawchart" };
                this.writeSearchBox(mysb, user, SrcName, extraccparams);
                this.appendCurrencyLabel(mysb, user, SrcName);
                String fieldHtml = "";
                // The multi-select picker submits the UserID list checked by the pattern above.
                this.renderMultiSelectPicker(mysb, user, "userpicker", "UserID", "", this.translateLabel(user, user.getUserLabel()) + "(s)", false, new String[0]);
                // The radio values are exactly the two date columns accepted by the whitelist
                // above.
                fieldHtml = "<input rbig=\"1\" type=\"radio\" name=\"DateObject\" value=\"DateTime\"  checked    />" + this.translateLabel(user, "Value") + " " + this.translateLabel(user, "Date") + "  &nbsp;&nbsp;&nbsp;&nbsp;" + "<input rbig=\"1\" type=\"radio\" name=\"DateObject\" value=\"DateTimeWritten\"  />" + this.translateLabel(user, "Date") + " " + this.translateLabel(user, "Written") + " \n";
                this.writeFormGroupField(mysb, user, this.translateLabel(user, "Date") + " " + this.translateLabel(user, "parameter") + " " + this.translateLabel(user, "to") + " " + this.translateLabel(user, "use"), fieldHtml);
                // Option values 1, 2 and 3 line up with the CompareBy branches: invoice, receipts
                // and invoicep. The label attribute always holds the invoice label plus "Amount",
                // and the script uses it as the Y-axis title.
                fieldHtml = "<select class=\"form-control\" name=\"CompareBy\" id=\"" + SrcName + "CompareBy\" label=\"" + user.getInvoiceLabel() + "Amount\"" + ">" + "<option value=\"1\">" + user.getInvoiceLabel() + " Amount</option>" + "<option value=\"2\">" + this.translateLabel(user, "Payment Received") + "</option>" + "<option value=\"3\">" + user.getQuotationLabel() + " Amount</option>" + "</select>";
                this.writeFormGroupField(mysb, user, this.translateLabel(user, "Compare Using"), fieldHtml);
                this.renderBlankDateRange(mysb, user);
                final String aggby = "<select class=\"form-control\" name=\"Grouping\" id=\"" + SrcName + "Grouping\">" + this.buildFrequencyOptions(user) + "</select>";
                this.writeFormGroupField(mysb, user, this.translateLabel(user, "Aggregate By"), aggby);
                this.writeFetchDataForm(mysb, user, SrcName);
                // The chart width is 96% of the enclosing container with a minimum of 700, and the
                // height is 500. When a currency is selected, its name is appended to the Y title.
                this.appendString(mysb, "\n     <script> \t\t\t\t   pU.ps." + SrcName + ".drawchart=function()\n" + "\t{\t\t\t\n" + "\t//alert('Draw chart caled');\n" + "\t//return;\n" + "var " + "\ttitleY=$('#" + SrcName + "CompareBy').attr('label');\n" + "\tif($$$('" + SrcName + "CurrencyID')!=\"\") titleY+=' ('+getelementattr($$('" + SrcName + "CurrencyID'),'valuename')+')';\n" + "\t\n" + "var par=$('#" + SrcName + "charttarget');\n" + "var ctable=$('#" + SrcName + "datatarget');\n" + "ctable.prepend('                      <h3 class=\"name underline\">" + this.translateLabel(user, "Chart Table") + "</h3>  ');\n" + "var ccc='.mdicell-body';" + "if(pU.isbhtml) ccc='.content';" + "var w=filter(par.parents(ccc).eq(0).css('width'))*0.96;" + " if(w<700) w=700;" + "var h=500;" + " drawLineChart(\n" + "\t\t\t\t$('table',$('#" + SrcName + "datatarget')).eq(0)\n" + "\t\t\t\t,par.attr('id')\n" + "\t\t\t\t,w\n" + "\t\t\t\t,h\n" + "\t\t\t\n" + "\t\t\t\t,titleY\n" + "\t\t\t\t,'Date'\n" + "\t\t\t\t,UserPreferences['UserLabel']+'s '+UserPreferences[\"SalesLabel\"]+'  Comparison'\n" + "\t\t\t\t\n" + "\t\t\t\t);\n" + "\t\t}\n" + "</script>  \n");
                break;
        }
        // The page title combines the user label, pluralised with "s", and the translated "Sales
        // Comparison".
        this.renderResponse(request, response, db, user, user.getUserLabel() + "s " + this.translateLabel(user, "Sales Comparison"), mysb, rpMode);
    }
    
    @Override
    public String getServletInfo() {
        return "Servlet/Page Fin_UserSalesCompare";
    }
}
