/*
 * Builds an HTML cash flow statement for a chosen period, or the form that picks that period. With
 * rpMode 1 to 3, processRequest settles the start and stop dates. It then adds net income and
 * per-type balance changes into a running operating total, followed by investing and financing
 * rows and the opening and closing balances of account type 6. sumAccountBalances and
 * getAccountBalance both read balances through queryLatestBalance: the first sums every account of
 * a type and the second reads a single account ID. Other rpModes except 4 and 5 write the period
 * selection form, and the built HTML then goes to renderResponse.
 */
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Calendar;
import java.util.GregorianCalendar;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet(name = "Account_CashFlow", urlPatterns = {"/Account_CashFlow", "/Account_CashFlow.jsp"})
public class AccountCashFlow extends AccountBasePage {

    @Override
    public void processRequest(HttpServletRequest request, HttpServletResponse response, MySqlDatabase db, UserContext ctx) {
        renderPage(request, response, ctx, db);
        hasModuleAccess(request, ctx, db, "512", true);
        String scriptName = getScriptName(request);
        StringBuilder builder = new StringBuilder();
        int rpMode = getIntParam(request, "rpMode");
        switch (rpMode) {
            case 1:
            case 2:
            case 3: {
                String startDate = getStartDateFilter(request, ctx);
                String stopDate = getStopDateFilter(request, ctx);

                // When more than one period exists, the default branch showed a stopDate select
                // instead of a date range. So stopDate comes from that select, and startDate is
                // one day after the entry that follows it in stringList. Example: list [D0, D1,
                // D2] and stopDate D0 give startDate D1 plus one day. If stopDate is not in the
                // list, indexOf returns -1 and the start is taken from the first entry.
                if (ctx.stringList.size() > 1) {// if multiple periods available
                    stopDate = getSanitizedParam(request, "stopDate");// get from request
                    startDate = DateRangeBuilder.addDays(ctx.stringList.get(ctx.stringList.indexOf(stopDate) + 1), 1, db);
                }
                String today = getUtcDateString();
                // A stop date later than today's UTC date is pulled back to today, so every
                // balance read below stops at the current day.
                if (DateRangeBuilder.isBefore(today, stopDate)) {//if end date is in the future
                    stopDate = today;
                }
                // This check runs after the clamp, so a period that starts in the future fails
                // here. The break skips the whole table, and only the error notice reaches
                // renderResponse.
                if (DateRangeBuilder.isBefore(stopDate, startDate)) {
                    ctx.setError("Period's startdate should be less than its end date");
                    appendNoticeAlert(builder, ctx);
                    break;//stop writing report
                }

                String description = getHtmlEscapedParam(request, "Description");
                int i = 0;
                appendString(builder, new StringBuilder().append("<h3 class='underline'>")
                        .append(translateLabel(ctx, "Period")).append(": ").append(description)
                        .append("<em>").append(startDate).append(" to ").append(stopDate)
                        .append("</em></h3>")
                        .append("<div  class=\"scrolldiv table-responsive\">")
                        .append("<table class=\"advtablesorter1 table table-condensed table-striped table-hover\" >")
                        .append("<tbody>")
                        .toString());

                // Net income is what writeIncomeStatement returns at stopDate minus what it
                // returns at the day before startDate, which leaves only the period's own share.
                // Both calls pass a null builder.
                double rollingTotal = 0, variance = 0;
                //get net income
                variance = writeIncomeStatement(null, db, ctx, stopDate, false)
                        - writeIncomeStatement(null, db, ctx, DateRangeBuilder.addDays(startDate, -1, db), false);
                rollingTotal += variance;
                appendString(builder, "<tr><td class='bold2' colspan='3' >"
                        + translateLabel(ctx, "Cash Flow from Operating Activities") + "</td></tr>");
                // A row is written only when its variance is non-zero, but rollingTotal has
                // already taken the value, so the total is the same either way.
                if (variance != 0) {
                    appendString(builder, "<tr><td class='in20'>"
                            + translateLabel(ctx, "Net Income") + ": </td><td class='bold'>"
                            + formatDoubleWithPrefix(variance, ctx.getCurrencyHtmlEntity()) + "</td><td></td></tr>");
                }
                //get Depreciation Expense
                variance = sumAccountBalances(db, 20, startDate, stopDate)[0];
                // Index 0 of sumAccountBalances is the change across all accounts of type 20, from
                // the balance before startDate to the balance at stopDate.
                rollingTotal += variance;
                if (variance != 0) {
                    appendString(builder, "<tr><td class='in20'>"
                            + translateLabel(ctx, "Depreciation Expense") + ": </td><td class='bold'>"
                            + formatDoubleWithPrefix(variance, ctx.getCurrencyHtmlEntity()) + "</td><td></td></tr>");
                }

                //get Amortization Expense
                variance = sumAccountBalances(db, 21, startDate, stopDate)[0];
                rollingTotal += variance;
                if (variance != 0) {
                    appendString(builder, "<tr><td class='in20'>"
                            + translateLabel(ctx, "Amortization Expense") + ": </td><td class='bold'>"
                            + formatDoubleWithPrefix(variance, ctx.getCurrencyHtmlEntity()) + "</td><td></td></tr>");
                }

                //get Loss on Disposal of Assets
                variance = getAccountBalance(db, 20, startDate, stopDate)[0];
                // getAccountBalance reads the single account whose ID is 20, unlike the type-based
                // sums above, and that account's change is added.
                rollingTotal += variance;
                if (variance != 0) {
                    appendString(builder, "<tr><td class='in20'>"
                            + translateLabel(ctx, "Loss on Disposal of Assets") + ": </td><td class='bold'>"
                            + formatDoubleWithPrefix(variance, ctx.getCurrencyHtmlEntity()) + "</td><td></td></tr>");
                }

                //get Gain on Disposal of Assets
                variance = getAccountBalance(db, 19, startDate, stopDate)[0];
                // This value is subtracted: a rise of 40 in account 19 between the two dates
                // lowers the operating total by 40, while the row shows 40.
                rollingTotal -= variance;
                if (variance != 0) {
                    appendString(builder, "<tr><td class='in20'>"
                            + translateLabel(ctx, "Gain on Disposal of Assets") + ": </td><td class='bold'>"
                            + formatDoubleWithPrefix(variance, ctx.getCurrencyHtmlEntity()) + "</td><td></td></tr>");
                }

                //get Change in  Receivables
                variance = sumAccountBalances(db, 4, startDate, stopDate)[0];
                // Asset-side changes for types 4, 2 and 5 reduce the total. If type 4 balances go
                // from 500 to 800, variance is 300, rollingTotal drops by 300 and the row shows
                // 300 in parentheses.
                rollingTotal -= variance;
                if (variance != 0) {
                    appendString(builder, "<tr><td class='in20'>"
                            + translateLabel(ctx, "Change in  Receivables") + ": </td><td class='bold'>("
                            + formatDoubleWithPrefix(variance, ctx.getCurrencyHtmlEntity()) + ")</td><td></td></tr>");
                }

                //get Change in  Current Assets
                variance = sumAccountBalances(db, 2, startDate, stopDate)[0];
                rollingTotal -= variance;
                if (variance != 0) {
                    appendString(builder, "<tr><td class='in20'>"
                            + translateLabel(ctx, "Change in  Current Assets") + ": </td><td class='bold'>("
                            + formatDoubleWithPrefix(variance, ctx.getCurrencyHtmlEntity()) + ")</td><td></td></tr>");
                }

                //get Change in Prepayments
                variance = sumAccountBalances(db, 5, startDate, stopDate)[0];
                rollingTotal -= variance;
                if (variance != 0) {
                    appendString(builder, "<tr><td class='in20'>"
                            + translateLabel(ctx, "Change in Prepayments") + ": </td><td class='bold'>("
                            + formatDoubleWithPrefix(variance, ctx.getCurrencyHtmlEntity()) + ")</td><td></td></tr>");
                }

                //get Change in Payables 
                variance = sumAccountBalances(db, 7, startDate, stopDate)[0];
                // Changes in types 7 and 8 are added, so growth in these balances raises the
                // operating total.
                rollingTotal += variance;
                if (variance != 0) {
                    appendString(builder, "<tr><td class='in20'>"
                            + translateLabel(ctx, "Change in Payables") + ": </td><td class='bold'>"
                            + formatDoubleWithPrefix(variance, ctx.getCurrencyHtmlEntity()) + "</td><td></td></tr>");
                }

                //get Change in Current Liabilities
                variance = sumAccountBalances(db, 8, startDate, stopDate)[0];
                rollingTotal += variance;
                if (variance != 0) {
                    appendString(builder, "<tr><td class='in20'>"
                            + translateLabel(ctx, "Change in Current Liabilities") + ": </td><td class='bold'>"
                            + formatDoubleWithPrefix(variance, ctx.getCurrencyHtmlEntity()) + "</td><td></td></tr>");
                }

                // Shows rollingTotal as it stands after the operating rows only, before the
                // investing and financing values are added to it.
                appendString(builder, "<tr><td>" + translateLabel(ctx, "Net Cash Flow from Operating Activities")
                        + ": </td><td style='border-top: 2px solid #000;'></td><td class='bold bold2' >"
                        + formatDoubleWithPrefix(rollingTotal, ctx.getCurrencyHtmlEntity()) + "</td></tr>");
                // Investing Activities
                variance = 0;

                // The investing and financing sections each add their variance to rollingTotal and
                // show that variance as the section's net figure.
                rollingTotal += variance;
                appendString(builder, "<tr><td class='bold2' colspan='3' >"
                        + translateLabel(ctx, "Cash Flow from Investing Activities") + "</td></tr>");

                appendString(builder, "<tr><td>" + translateLabel(ctx, "Net Cash Flow from Investing Activities")
                        + ": </td><td style='border-top: 2px solid #000;'></td><td class='bold bold2' >"
                        + formatDoubleWithPrefix(variance, ctx.getCurrencyHtmlEntity()) + "</td></tr>");
                //Financing Activities
                variance = 0;
                rollingTotal += variance;
                appendString(builder, "<tr><td class='bold2' colspan='3' >"
                        + translateLabel(ctx, "Cash Flow from Financing Activities") + "</td></tr>");
                appendString(builder, "<tr><td>" + translateLabel(ctx, "Net Cash Flow from Financing Activities")
                        + ": </td><td style='border-top: 2px solid #000;'></td><td class='bold bold2' >"
                        + formatDoubleWithPrefix(variance, ctx.getCurrencyHtmlEntity()) + "</td></tr>");
                // net change in cash 
                appendString(builder, "<tr><td colspan='2' class='bold2'>"
                        + translateLabel(ctx, "Net Change in Cash")
                        + ": </td><td class='bold bold2' style='border-top: 2px solid #000;'>"
                        + formatDoubleWithPrefix(rollingTotal, ctx.getCurrencyHtmlEntity()) + "</td></tr>");

                //Beginning Balance of Cash and cash equivalents
                double[] balance = sumAccountBalances(db, 6, startDate, stopDate);
                // balance holds {change, before startDate, at stopDate} for account type 6. The
                // beginning row uses index 1, read with Date < startDate, and the ending row uses
                // index 2, read with Date <= stopDate.
                appendString(builder, "<tr><td colspan='2' class='bold2'>"
                        + translateLabel(ctx, "Begining Balance of Cash and cash equivalents")
                        + ": </td><td class='bold bold2' >"
                        + formatDoubleWithPrefix(balance[1], ctx.getCurrencyHtmlEntity()) + "</td></tr>");
                //Ending  Balance of Cash and cash equivalents
                appendString(builder, "<tr><td colspan='2' class='bold2'>"
                        + translateLabel(ctx, "Ending Balance of Cash and cash equivalents")
                        + ": </td><td class='bold bold2' style='border-top: 2px solid #000;' >"
                        + formatDoubleWithPrefix(balance[2], ctx.getCurrencyHtmlEntity()) + "</td></tr>");
                // Closes the div, table and tbody opened in the heading block at the top of this
                // case.
                appendString(builder, "</tbody></table></div>");
                break;
            }
            // Modes 4 and 5 add nothing, so renderResponse receives an empty builder.
            case 4:
            case 5:
                break;
            default:
                writeSearchBox(builder, ctx, scriptName);
                // initAccountingPeriods is called before stringList is read, and the list's size
                // decides between a date range and a period select.
                initAccountingPeriods(db, ctx);

                // With at most one entry there is nothing to pick, so a labeled date range is
                // shown, and the report branch keeps the dates from getStartDateFilter and
                // getStopDateFilter.
                if (ctx.stringList.size() <= 1) {//if only one available, don't present option
                    renderLabeledDateRange(builder, ctx, "Period Between", true);
                } else {//let end date be selectable, join all but the last period with commas
                    String s = "";
                    // The last entry is left out because the report derives startDate from the
                    // entry after the chosen one. For [A, B, C] the options string is "A,B", and
                    // the empty check on s avoids a leading comma.
                    for (int i = 0; i < ctx.stringList.size() - 1; i++) {
                        if (s.isEmpty()) {
                            s = ctx.stringList.get(i);
                        } else {
                            s += "," + ctx.stringList.get(i);
                        }
                    }
                    writeSelectFormGroupLabeled(builder, ctx, "stopDate", ctx.stringList.get(0), translateLabel(ctx, "Period Ending"), true, s, s);
                }
                // The placeholder year is the current year minus one, read from a new
                // GregorianCalendar in the server's default time zone.
                renderLabeledInput(builder, ctx, true,
                        translateLabel(ctx, "Period Description"), "name", "Description",
                        "value", "",
                        "placeholder", "e.g " + (new GregorianCalendar().get(Calendar.YEAR) - 1) + " Fiscal Year");
                writeFetchDataForm(builder, ctx, scriptName);
        }

        // Runs after every branch, including the early break on a bad period, with whatever the
        // builder holds.
        renderResponse(request, response, db, ctx, translateLabel(ctx, "View") + " " + translateLabel(ctx, "Cash Flow Statement"), builder, rpMode);
    }

    // Returns {end minus start, start, end} summed over every account whose AccountType equals
    // accountType. The start side takes each account's latest balance dated strictly before
    // prevDate, and the end side takes its latest balance on or before endDate. Example: two
    // accounts at 100 and 50 before prevDate and 120 and 80 by endDate give {50, 150, 200}. With
    // no matching accounts all three values are 0.
    public double[] sumAccountBalances(MySqlDatabase db, int accountType, String prevDate, String endDate) {
        double previousBalance = 0;
        double currentBalance = 0;
        QueryResult accounts = db.executeQuery("SELECT `ID` FROM `accounts` where `AccountType`=" + accountType);
        // Each account costs two queries, one for each date.
        while (accounts.next()) {
            //get Bal at startdate
            previousBalance += queryLatestBalance(db, "select  `Balance` from `account_bal` where `AccountID`= ?"
                    + " and `Date`<? order by `Date` desc limit 1", accounts.getString("ID"), prevDate);

            //get bal at end date
            currentBalance += queryLatestBalance(db, "select  `Balance` from `account_bal` where `AccountID`= ?"
                    + " and `Date`<=? order by `Date` desc limit 1", accounts.getString("ID"), endDate);
        }

        return new double[]{currentBalance - previousBalance, previousBalance, currentBalance};
    }

    // Gives the same result layout as sumAccountBalances but for one account looked up by ID
    // rather than by type. The int accountId is autoboxed and bound with setObject.
    public double[] getAccountBalance(MySqlDatabase db, int accountId, String prevDate, String endDate) {
        double previousBalance = 0;
        double currentBalance = 0;
        previousBalance += queryLatestBalance(db, "select  `Balance` from `account_bal` where `AccountID`= ?"
                + " and `Date`<? order by `Date` desc limit 1", accountId, prevDate);

        //get bal at end date
        currentBalance += queryLatestBalance(db, "select  `Balance` from `account_bal` where `AccountID`= ?"
                + " and `Date`<=? order by `Date` desc limit 1", accountId, endDate);

        return new double[]{currentBalance - previousBalance, previousBalance, currentBalance};
    }

    // Binds accountId and date to the first and second parameters and returns the Balance of the
    // first row, or 0 when no row matches, so an account with no entry by that date counts as
    // zero. The statement and result set are closed here, but the connection from db stays open.
    // SQLException is rethrown as an unchecked IllegalStateException, which propagates out of
    // processRequest before renderResponse runs.
    private double queryLatestBalance(MySqlDatabase db, String sql, Object accountId, String date) {
        try (PreparedStatement ps = db.getConnection().prepareStatement(sql)) {
            ps.setObject(1, accountId);
            ps.setString(2, date);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? rs.getDouble("Balance") : 0;
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public String getServletInfo() {
        return "Servlet/Page Account_CashFlow";
    }

}
