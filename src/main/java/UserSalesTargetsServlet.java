/*
 * Builds a sales-target report. The default mode shows a filter form, and modes 1 to 3 render a
 * table comparing each selected user's stored daily, weekly and monthly targets with what was
 * achieved in the chosen month. Targets come from the comma-separated `SalesTargets` of `users`
 * joined to `staff`. Achieved amounts are summed from `invoice`, `receipts` or `invoicep`
 * according to CompareBy: once for the whole month, then once per day column from
 * DateRangeBuilder. Day columns are grouped seven at a time into weeks, each followed by a
 * percentage cell. Modes 4 and 5 add nothing to the body.
 */
import java.sql.SQLException;
import java.util.Calendar;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet(name = "Target_User_View", urlPatterns = {"/Target_User_View", "/Target_User_View.jsp"})
public class UserSalesTargetsServlet extends BankedCashServlet {

    @Override
    public void processRequest(HttpServletRequest request, HttpServletResponse response, MySqlDatabase db, UserContext uc) {
        renderPage(request, response, uc, db);
        // Access requires either module 117 or 79. Further down, hasAccessId(117) decides whether
        // users other than the caller can be reported.
        hasAnyModuleAccess(request, uc, db, "117,79", true);
        String scriptName = this.getScriptName(request);
        StringBuilder sb = new StringBuilder();
        int rpMode = this.getIntParam(request, "rpMode");
        switch (rpMode) {
            case 4:
            case 5:
                //do nothing now
                break;
            case 3:
            case 2:
            case 1:
                try {
                    // The location filter limits both the user list and every sum query below.
                    String filter = this.buildLocationFilter(request, uc, db);
                    //get month and year
                    String dateTo = this.getSanitizedParam(request, "Year") + "-"
                            + this.getSanitizedParam(request, "Month") + "-01";
                    String dateFrom = DateRangeBuilder.lastDayOf(dateTo, db);
                    String today = this.getUtcDateString();
                    // When isBefore(today, dateFrom) holds, the upper bound is replaced by today's
                    // UTC date string.
                    if (DateRangeBuilder.isBefore(today, dateFrom)) {
                        dateFrom = today;
                    }
                    // This currency fragment is placed inside each sum(...) expression.
                    String currency = this.getCurrencyColumnSql(1);
                    // Without access 117 the posted UserID list is replaced by the caller's own
                    // ID, so such users only ever see their own row.
                    String userID = this.toIdList(this.getParamString(request, "UserID"));
                    if (!uc.hasAccessId(117)) {
                        userID = uc.getUserId() + "";
                    }
                    //get Sorting Field for Dates
                    String dateLabel = "DateTime";
                    if (this.isNotBlank(this.getParamString(request, "DateObject"))
                            && "DateTimeWritten".equalsIgnoreCase(this.getSanitizedParam(request, "DateObject").trim())) {
                        dateLabel = "DateTimeWritten";
                    }
                    if (this.isNotNullString(this.getParamString(request, "Currency"))) {
                        this.getAbsIntParam(request, "Currency");
                    }
                    //Find the Table Name to Use for comparison
                    int comparemode = this.getAbsIntParam(request, "CompareBy");
                    if (comparemode == 0) {
                        comparemode = 1;
                    }
                    uc.getCurrencyId();
                    // The four arrays are parallel and indexed by day column c. They are copied
                    // out before the builder is cleared and released.
                    DateRangeBuilder drb = new DateRangeBuilder(dateTo, dateFrom, "0", db);
                    //create columns of dates
                    String[] columns = drb.getValues();
                    String[] columnLabels = drb.getLabels();
                    String[] columnStart = drb.getStartDates();
                    String[] columnEnd = drb.getEndDates();
                    drb.clear();
                    drb = null;

                    int cc = lengthOf(columnLabels);
                    appendString(sb, "<div  class=\"scrolldiv table-responsive\">");
                    appendString(sb, "<table class='table table-condensed table-striped table-hover'><thead>"
                            + "<tr><th>ID</th><th>" + this.translateLabel(uc, "Name") + "</th>"
                            + "<th title='" + this.translateLabel(uc, "Monthly Target") + "'>" + this.translateLabel(uc, "MT") + "</th>"
                            + "<th title='" + this.translateLabel(uc, "Monthly Achieved") + "'>" + this.translateLabel(uc, "MA") + "</th>"
                            + "<th title='" + this.translateLabel(uc, "Percent achieved for the month") + "'>%</th>"
                            + "<th title='" + this.translateLabel(uc, "Monthly Bal To Go") + "'>" + this.translateLabel(uc, "MBG") + "</th>"
                            + "<th title='" + this.translateLabel(uc, "Weekly Target") + "'>" + this.translateLabel(uc, "WT") + "</th>"
                            + "<th title='" + this.translateLabel(uc, "Daily Target") + "'>" + this.translateLabel(uc, "DT") + "</th>"
                            + "");
                    
                    // wr counts full seven-day weeks, and the loop steps seven columns at a time.
                    // With cc=30, wr=4, so c=0,7,14,21,28 gives weeks 1 to 5 and week 5 spans
                    // 30-28=2 columns. With cc=28 the loop stops after week 4, so each week spans
                    // 7. Every week header is followed by a % header.
                    int wcount = 0, factor = 7;
                    int wr = cc / factor;
                    for (int c = 0; c < cc; c += factor) {
                        wcount++;
                        int factr = factor;
                        if (wcount == (wr + 1)) {
                            factr = cc - (factor * wr);
                        }
                        appendString(sb, "<th colspan='" + factr + "' class='center'>" + this.translateLabel(uc, "Week") + " " + wcount + "</th>"
                                + "<th title='"+this.translateLabel(uc, "Percent achieved for week")+" " + wcount + "'>%</th>");
                    }
                    // colspan 8 covers the fixed columns ID, Name, MT, MA, %, MBG, WT and DT.
                    appendString(sb, "</tr><tr><th colspan='8'></th>");
                    for (int c = 0; c < cc; c++) {
                        // Each label must be at least 10 characters long, or substring throws and
                        // the catch reports the error. An empty header follows every seventh
                        // column and the last column, and the else-if keeps it to one when both
                        // apply, so the headers line up with the weekly % cells.
                        appendString(sb, "<th>" + columns[c].substring(0, 3) + " " +columnLabels[c].substring(8, 10) + "</th>");
                        if (((c + 1) % factor) == 0 && c > 0) {
                            appendString(sb, "<th></th>");
                        } else if (c == (cc - 1)) {
                            appendString(sb, "<th></th>");
                        }
                    }
                    appendString(sb, "</tr></thead><tbody>");
                    // Only users with a non-empty SalesTargets are listed. The location and UID
                    // conditions are added only when their values are non-blank.
                    String sql = " select `UID` as `ID`,`SalesTargets` from `users`,`staff` "
                            + "where `users`.`StaffID`=`staff`.`ID` and  `SalesTargets` is not null and `SalesTargets`!=''"
                            + (this.isNotBlank(filter) ? " and `LocationID`=" + filter : "")
                            + (this.isNotBlank(userID) ? " and `UID` in (" + userID + ")" : "");
                    QueryResult rs = db.query(sql);
                    while (rs.next()) {
                        String staffID = rs.getString("ID");
                        // SalesTargets is read as day,week,month: index 0 is the daily target, 1
                        // the weekly and 2 the monthly, so at least three comma parts are needed.
                        String st[] = rs.getString("SalesTargets").split(",");
                        int daySalesTarget = this.parseIntSafe(st[0]);
                        int weekSalesTarget = this.parseIntSafe(st[1]);
                        int monthSalesTarget = this.parseIntSafe(st[2]);
                        appendString(sb, "<tr><td>" + staffID + "</td>"
                                + "<td>" + uc.getStaffTitleByIndex(rs.getInt("ID")) + "</td>"
                                + "<td>" + this.formatAmountDigits(st[2], 2) + "</td>");
                        //get monthly amount                               
                        String sqt = " and `UserID`='" + staffID + "' and `" + dateLabel + "` BETWEEN '" + dateTo + "'  and '" + dateFrom + "'";
                        if (this.isNotBlank(filter)) {
                            sqt += " and `LocationID`=" + filter;
                        }
                        switch (comparemode) {
                            case 1:
                                sql = " select ifnull(sum((`Total`+`Vat`)" + currency + "),0) AS `Amount` FROM `invoice` where 1 >0 " + sqt;
                                break;
                            case 2:
                                sql = " select ifnull(sum(`Amount`" + currency + "),0) AS `Amount` FROM `receipts` where 1 >0 " + sqt;
                                break;
                            case 3:
                                sql = " select ifnull(sum((`Total`+`Vat`)" + currency + "),0) AS `Amount` FROM `invoicep` where 1 >0 " + sqt;
                                break;
                        }
                        QueryResult rs2 = db.query(sql);
                        rs2.next();
                        double amount = rs2.getDouble("Amount");
                        // The balance to go is clamped at zero, and the cell turns green once the
                        // monthly target is reached. For example, target 1000 and amount 750 give
                        // 75%, 250 to go and red.
                        double toGo = (monthSalesTarget - amount);
                        if (toGo < 0) {
                            toGo = 0;
                        }
                        String tdColor = "red";
                        if (amount >= monthSalesTarget) {
                            tdColor = "green";
                        }
                        appendString(sb,
                                "<td class='" + tdColor + "'>" + this.formatNumber(amount, 2) + "</td>"
                                + "<td>" + this.formatNumber((amount / monthSalesTarget) * 100, 0) + "</td>"
                                + "<td>" + this.formatNumber(toGo, 2) + "</td>"
                                + "<td>" + this.formatAmountDigits(st[1], 2) + "</td><td>" + this.formatAmountDigits(st[0], 2) + "</td>" + "");
                        //calculate for the days targets
                        double weeksSales = 0;
                        // Each day column runs its own sum query over that column's start and end
                        // dates. A zero day gets no colour class, a day at or over the daily
                        // target is green and any other day is red.
                        for (int c = 0; c < cc; c++) {
                            sqt = " and `UserID`='" + staffID + "' and `" + dateLabel + "` BETWEEN '" + columnStart[c] + "'  and '" + columnEnd[c] + "'";
                            if (this.isNotBlank(filter)) {
                                sqt += " and `LocationID`=" + filter;
                            }
                            switch (comparemode) {
                                case 1:
                                    sql = " select ifnull(sum((`Total`+`Vat`)" + currency + "),0) AS `Amount` FROM `invoice` where 1 >0 " + sqt;
                                    break;
                                case 2:
                                    sql = " select ifnull(sum(`Amount`" + currency + "),0) AS `Amount` FROM `receipts` where 1 >0 " + sqt;
                                    break;
                                case 3:
                                    sql = " select ifnull(sum((`Total`+`Vat`)" + currency + "),0) AS `Amount` FROM `invoicep` where 1 >0 " + sqt;
                                    break;
                            }
                            QueryResult rs1 = db.query(sql);
                            rs1.next();
                            String tdColor2 = "red";
                            double amount2 = rs1.getDouble("Amount");
                            if (amount2 == 0) {
                                tdColor2 = "";
                            } else if (amount2 >= daySalesTarget) {
                                tdColor2 = "green";
                            }

                            appendString(sb, "<td class='" + tdColor2 + "'>" + this.formatNumber(amount2, 2) + "</td>");
                            // The running total is emitted as a percentage of the weekly target
                            // after every seventh column and after the last column, then reset.
                            // For example, weekly target 700 and day totals of 560 give 80.
                            weeksSales += amount2;
                            if (((c + 1) % factor) == 0 && c > 0) {
                                appendString(sb, "<td>" + this.formatNumber((weeksSales / weekSalesTarget) * 100, 0) + "</td>");
                                weeksSales = 0;
                            } else if ((c == (cc - 1))) {
                                appendString(sb, "<td>" + this.formatNumber((weeksSales / weekSalesTarget) * 100, 0) + "</td>");
                                weeksSales = 0;
                            }
                            rs1.close();
                        }
                        appendString(sb, "</tr>");
                    }
                    appendString(sb, "</tbody></table>");
                    appendString(sb, "</div>");
                } catch (Exception e) {
                    uc.setError(e.getMessage());
                    e.printStackTrace(System.out);
                }

                break;
            default:
                this.writeSearchBox(sb, uc, scriptName);
                this.appendCurrencyLabel(sb, uc, scriptName);
                this.renderLocationSelect(sb, uc);
                //Show the  Month Field
                int month = Calendar.getInstance().get(Calendar.MONTH);
                int year = Calendar.getInstance().get(Calendar.YEAR);
                this.writeFormGroupField(sb, uc, this.translateLabel(uc, "Month/Year"),
                        "<select name=\"Month\" >"
                        + "<option value=\"01\" " + ((month == 0) ? "selected" : "") + ">" + this.translateLabel(uc, "Jan") + "</option>"
                        + "<option value=\"02\" " + ((month == 1) ? "selected" : "") + ">" + this.translateLabel(uc, "Feb") + "</option>"
                        + "<option value=\"03\" " + ((month == 2) ? "selected" : "") + ">" + this.translateLabel(uc, "Mar") + "</option>"
                        + "<option value=\"04\" " + ((month == 3) ? "selected" : "") + ">" + this.translateLabel(uc, "Apr") + "</option>"
                        + "<option value=\"05\" " + ((month == 4) ? "selected" : "") + ">" + this.translateLabel(uc, "May") + "</option>"
                        + "<option value=\"06\" " + ((month == 5) ? "selected" : "") + ">" + this.translateLabel(uc, "Jun") + "</option>"
                        + "<option value=\"07\" " + ((month == 6) ? "selected" : "") + ">" + this.translateLabel(uc, "Jul") + "</option>"
                        + "<option value=\"08\" " + ((month == 7) ? "selected" : "") + ">" + this.translateLabel(uc, "Aug") + "</option>"
                        + "<option value=\"09\" " + ((month == 8) ? "selected" : "") + ">" + this.translateLabel(uc, "Sep") + "</option>"
                        + "<option value=\"10\" " + ((month == 9) ? "selected" : "") + ">" + this.translateLabel(uc, "Oct") + "</option>"
                        + "<option value=\"11\" " + ((month == 10) ? "selected" : "") + ">" + this.translateLabel(uc, "Nov") + "</option>"
                        + "<option value=\"12\" " + ((month == 11) ? "selected" : "") + ">" + this.translateLabel(uc, "Dec") + "</option>"
                        + "</select>"
                        + "<input type=\"number\" name=\"Year\" step=\"1\" value=\"" + year + "\" max=\"" + year + "\" />");
                //date will be either the value date or the date written
                this.writeFormGroupField(sb, uc, this.translateLabel(uc, "Date") + " " + this.translateLabel(uc, "parameter") + " " + this.translateLabel(uc, "to") + " " + this.translateLabel(uc, "use"),
                        "<input rbig=\"1\" type=\"radio\" name=\"DateObject\" value=\"DateTime\"  checked    />" + this.translateLabel(uc, "Value") + " " + this.translateLabel(uc, "Date") + " "
                        + " &nbsp;&nbsp;&nbsp;&nbsp;<input rbig=\"1\" type=\"radio\" name=\"DateObject\" value=\"DateTimeWritten\"  />" + this.translateLabel(uc, "Date") + " " + this.translateLabel(uc, "Written") + " \n");
                // The option values 1 to 3 match the comparemode cases in the report branch.
                this.writeFormGroupField(sb, uc, this.translateLabel(uc, "Compare Using"), "<select name=\"CompareBy\" id=\"" + scriptName + "CompareBy\""
                        + " label=\"" + uc.getInvoiceLabel() + " Amount\">"
                        + "<option value=\"1\">" + uc.getInvoiceLabel() + " Amount</option>"
                        + "<option value=\"2\">" + this.translateLabel(uc, "Payment Received") + "</option>"
                        + "<option value=\"3\">" + uc.getQuotationLabel() + " Amount</option></select>");
                // With a "self" parameter only the caller's own ID is posted, in a hidden field,
                // and the title says "My". Otherwise a multi-user picker is shown.
                if (this.isNotNullString(this.getParamString(request, "self"))) {
                    this.appendString(sb, "\n<input name=\"UserID\" type=\"hidden\" value=\"" + uc.getUserId() + "\" />");
                } else {
                    renderMultiSelectPicker(sb, uc, "userpicker", "UserID", "", this.translateLabel(uc, "Prefered") + " " + this.translateLabel(uc, uc.getUserLabel()) + "s", false);
                    appendString(sb, "\n");
                }
                this.writeFetchDataForm(sb, uc, scriptName);
        }
        renderResponse(request, response, db, uc,
                this.translateLabel(uc, "View") + " " + ((this.isNotNullString(this.getParamString(request, "self"))) ? this.translateLabel(uc, "My") : uc.getUserLabel()) + " " + this.translateLabel(uc, "Sales Targets"), sb, rpMode);
    }

    // The method splits on commas, trims each part, skips empty parts and parses the rest as
    // longs, so " 5, ,12" becomes "5,12". A null input gives "", which leaves out the UID
    // condition. A non-numeric part throws NumberFormatException, which the report branch's catch
    // turns into the page error.
    private String toIdList(String ids) {
        StringBuilder out = new StringBuilder();
        if (ids != null) {
            for (String part : ids.split(",")) {
                String p = part.trim();
                if (p.isEmpty()) {
                    continue;
                }
                if (out.length() > 0) {
                    out.append(",");
                }
                out.append(Long.parseLong(p));
            }
        }
        return out.toString();
    }

    @Override
    public String getServletInfo() {
        return "Servlet/Page Target_User_View";
    }
}
