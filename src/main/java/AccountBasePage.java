/*
 * Computes accounting period end dates, renders an income statement as HTML, and posts, changes
 * and reverses double-entry journals against a running balance table. Period ends come from a user
 * setting and are worked out with MySQL date queries, then cached in the user context's string
 * list. The income statement reads each account's latest balance on or before a date. Unless it
 * runs as a closing preview, it stores the resulting net profit. Journal methods keep
 * account_entries and account_bal in step: each posting adjusts the balance row for its value date
 * and all later rows.
 */
import java.util.ArrayList;

import lombok.SneakyThrows;

/**
 * Holds no fields; every method receives the database handle and user context, so the only shared
 * state is user.stringList and the account tables.
 */
public class AccountBasePage extends BaseServlet {

    /**
     * Computes the period list only while user.stringList is null, so later calls on the same
     * context reuse the cached list.
     */
    public void initAccountingPeriods(MySqlDatabase db, UserContext user){
        if (user.stringList == null) {
            try {
                //load accounting dates
                loadAccountingPeriods(db, user);
            } catch (Exception ex) {
            }
        }
    }

    /**
     * Wraps a SQL date expression in MySQL LAST_DAY when periods end on a month end, so shifted
     * dates snap to that month's last day: April 30 plus one month gives May 30, and LAST_DAY
     * turns it into May 31. Otherwise the expression is returned unchanged.
     */
    public String wrapLastDay(String value, boolean lastDayMonth) {
        if (lastDayMonth) {
            return "LAST_DAY(" + value + ")";
        }
        return value;
    }

    /**
     * Reads the AccountingPeriodEnds setting, a dash-separated string of period type, month and
     * day, and builds the period list from it.
     */
    public void loadAccountingPeriods(MySqlDatabase db, UserContext user) {
        String period = user.getSettingText("AccountingPeriodEnds");
        buildPeriodRanges(db, user, period);
    }
    /**
     * Fills user.stringList with period end dates, newest first. The first query resolves anchor
     * dates for the configured month and the current month. The second shifts the anchor backwards
     * and forwards by the period length. Type 2000 skips both steps and stores only today's date.
     */
    public void buildPeriodRanges(MySqlDatabase db, UserContext user, String period){
        //get last periods
        String parts[] = period.split("-");
        int $periodType = parseIntSafe(parts[0]);
        int $month = parseIntSafe(parts[1]);
        int $Day = parseIntSafe(parts[2]);

        boolean lastDayMonth = false;

        // Days 30 and up, or 28 and up in February, count as month end: the day becomes 31 and
        // LAST_DAY is applied to shifted dates. Example: type 2001, month 06, day 30 gives $Day 31
        // and lastDayMonth true.
        if ($Day >= 30) {
            $Day = 31;
            lastDayMonth = true;
        } else if ($month == 2 && $Day >= 28) {
            $Day = 31;
            lastDayMonth = true;
        }
        // Data is the configured month and day in the current year, and Data2 is the configured
        // day in the current month. Each tries $Day, then $Day-1 and $Day-2, and finally $Day-3
        // without a fallback, taking the first candidate MySQL accepts as a date. With $Day 31 in
        // a 28-day February, 31, 30 and 29 give NULL and 28 is used.
        String sql = "select  CURDATE() as `Today`," +
                "ifnull( date(concat(YEAR(CURDATE()),'-" + parts[1] + "-" + $Day + "')) " +
                ",ifnull(" +
                "date(concat(YEAR(CURDATE())," + "'-" + parts[1] + "-" + ($Day - 1) + "'))" +
                ",ifnull(" +
                "date(concat(YEAR(CURDATE())," + "'-" + parts[1] + "-" + ($Day - 2) + "'))" +
                ",date(concat(YEAR(CURDATE())," + "'-" + parts[1] + "-" + ($Day - 3) + "'))" +
                ")" +
                ")" +
                ") as `Data`" + ",ifnull(" +
                " date(concat(YEAR(CURDATE()),'-',MONTH(CURDATE()),'-" + $Day + "'))" +
                ",ifnull(" +
                "date(concat(YEAR(CURDATE()),'-',MONTH(CURDATE()),'-" + ($Day - 1) + "'))" +
                ",ifnull(" +
                "date(concat(YEAR(CURDATE()),'-',MONTH(CURDATE()),'-" + ($Day - 2) + "'))" +
                ",date(concat(YEAR(CURDATE()),'-',MONTH(CURDATE()),'-" + ($Day - 3) + "'))" +
                ")" +
                ")" +
                ") as `Data2`";

        // Today comes from the database clock, so period comparisons use the server's current
        // date.
        QueryResult rs = db.query(sql);
        rs.next();
        String dataDate = rs.getString("Data");
        String dataDate2 = rs.getString("Data2");
        String today = rs.getString("Today");

        // Each case builds a query with five earlier ends (min1 to min5) and four later ends (add1
        // to add4), spaced by the period length: 1, 3 or 6 months, or 1 year.
        switch ($periodType) {
            case 2001:
                //monthly
                dataDate=dataDate2;
                sql = " select  " + wrapLastDay("date_add('" + dataDate + "',interval -1 month)", lastDayMonth) + " as `min1`"
                        + "," + wrapLastDay("date_add('" + dataDate + "',interval -2 month)", lastDayMonth) + " as `min2`"
                        + "," + wrapLastDay("date_add('" + dataDate + "',interval -3 month)", lastDayMonth) + " as `min3`"
                        + "," + wrapLastDay("date_add('" + dataDate + "',interval -4 month)", lastDayMonth) + " as `min4`"
                        + "," + wrapLastDay("date_add('" + dataDate + "',interval -5 month)", lastDayMonth) + " as `min5`"
                        + "," + wrapLastDay("date_add('" + dataDate + "',interval 1 month)", lastDayMonth) + " as `add1`"
                        + "," + wrapLastDay("date_add('" + dataDate + "',interval 2 month)", lastDayMonth) + " as `add2`"
                        + "," + wrapLastDay("date_add('" + dataDate + "',interval 3 month)", lastDayMonth) + " as `add3`"
                        + "," + wrapLastDay("date_add('" + dataDate + "',interval 4 month)", lastDayMonth) + " as `add4`";
                break;
            case 2002:
                //quarterly
                sql = " select  " + wrapLastDay("date_add('" + dataDate + "',interval -3 month)", lastDayMonth) + " as `min1`"
                        + "," + wrapLastDay("date_add('" + dataDate + "',interval -6 month)", lastDayMonth) + " as `min2`"
                        + "," + wrapLastDay("date_add('" + dataDate + "',interval -9 month)", lastDayMonth) + " as `min3`"
                        + "," + wrapLastDay("date_add('" + dataDate + "',interval -12 month)", lastDayMonth) + " as `min4`"
                        + "," + wrapLastDay("date_add('" + dataDate + "',interval -15 month)", lastDayMonth) + " as `min5`"
                        + "," + wrapLastDay("date_add('" + dataDate + "',interval 3 month)", lastDayMonth) + " as `add1`"
                        + "," + wrapLastDay("date_add('" + dataDate + "',interval 6 month)", lastDayMonth) + " as `add2`"
                        + "," + wrapLastDay("date_add('" + dataDate + "',interval 9 month)", lastDayMonth) + " as `add3`"
                        + "," + wrapLastDay("date_add('" + dataDate + "',interval 12 month)", lastDayMonth) + " as `add4`";
                break;
            case 2003:
                //halfyearly
                sql = " select  " + wrapLastDay("date_add('" + dataDate + "',interval -6 month)", lastDayMonth) + " as `min1`"
                        + "," + wrapLastDay("date_add('" + dataDate + "',interval -12 month)", lastDayMonth) + " as `min2`"
                        + "," + wrapLastDay("date_add('" + dataDate + "',interval -18 month)", lastDayMonth) + " as `min3`"
                        + "," + wrapLastDay("date_add('" + dataDate + "',interval -24 month)", lastDayMonth) + " as `min4`"
                        + "," + wrapLastDay("date_add('" + dataDate + "',interval -30 month)", lastDayMonth) + " as `min5`"
                        + "," + wrapLastDay("date_add('" + dataDate + "',interval 6 month)", lastDayMonth) + " as `add1`"
                        + "," + wrapLastDay("date_add('" + dataDate + "',interval 12 month)", lastDayMonth) + " as `add2`"
                        + "," + wrapLastDay("date_add('" + dataDate + "',interval 18 month)", lastDayMonth) + " as `add3`"
                        + "," + wrapLastDay("date_add('" + dataDate + "',interval 24 month)", lastDayMonth) + " as `add4`";
                break;
            // Yearly offsets are not wrapped in LAST_DAY, so a whole-year shift keeps the anchor's
            // month and day.
            case 2004:
                //yearly
                sql = " select  date_add('" + dataDate + "',interval -1 year) as `min1`"
                        + ",date_add('" + dataDate + "',interval -2 year) as `min2`"
                        + ",date_add('" + dataDate + "',interval -3 year) as `min3`"
                        + ",date_add('" + dataDate + "',interval -4 year) as `min4`"
                        + ",date_add('" + dataDate + "',interval -5 year) as `min5`"
                        + ",date_add('" + dataDate + "',interval 1 year) as `add1`"
                        + ",date_add('" + dataDate + "',interval 2 year) as `add2`"
                        + ",date_add('" + dataDate + "',interval 3 year) as `add3`"
                        + ",date_add('" + dataDate + "',interval 4 year) as `add4`";
                break;
        }
        // A fresh list replaces any earlier one, so the list holds only dates from this call.
        user.stringList = new ArrayList<String>();

        // period type 2000: only today
        if ($periodType == 2000) {
            user.stringList.add(today);
        } else {
            rs = db.query(sql);
            rs.next();
            // Walks forward from the anchor to the first end that isBefore does not place before
            // today. That end heads the list, and every earlier end down to min5 follows in
            // descending order, giving six to ten dates. Example, yearly with anchor March 31 and
            // today in June: the anchor is before today but add1 is not, so the list is add1,
            // anchor, min1 to min5.
            if (!DateRangeBuilder.isBefore(dataDate, today)) {
                user.stringList.add(dataDate);
                user.stringList.add(rs.getString("min1"));
                user.stringList.add(rs.getString("min2"));
                user.stringList.add(rs.getString("min3"));
                user.stringList.add(rs.getString("min4"));
                user.stringList.add(rs.getString("min5"));
            } else if (!DateRangeBuilder.isBefore(rs.getString("add1"), today)) {
                user.stringList.add(rs.getString("add1"));
                user.stringList.add(dataDate);
                user.stringList.add(rs.getString("min1"));
                user.stringList.add(rs.getString("min2"));
                user.stringList.add(rs.getString("min3"));
                user.stringList.add(rs.getString("min4"));
                user.stringList.add(rs.getString("min5"));
            } else if (!DateRangeBuilder.isBefore(rs.getString("add2"), today)) {
                user.stringList.add(rs.getString("add2"));
                user.stringList.add(rs.getString("add1"));
                user.stringList.add(dataDate);
                user.stringList.add(rs.getString("min1"));
                user.stringList.add(rs.getString("min2"));
                user.stringList.add(rs.getString("min3"));
                user.stringList.add(rs.getString("min4"));
                user.stringList.add(rs.getString("min5"));
            } else if (!DateRangeBuilder.isBefore(rs.getString("add3"), today)) {
                user.stringList.add(rs.getString("add3"));
                user.stringList.add(rs.getString("add2"));
                user.stringList.add(rs.getString("add1"));
                user.stringList.add(dataDate);
                user.stringList.add(rs.getString("min1"));
                user.stringList.add(rs.getString("min2"));
                user.stringList.add(rs.getString("min3"));
                user.stringList.add(rs.getString("min4"));
                user.stringList.add(rs.getString("min5"));
            } else {
                user.stringList.add(rs.getString("add4"));
                user.stringList.add(rs.getString("add3"));
                user.stringList.add(rs.getString("add2"));
                user.stringList.add(rs.getString("add1"));
                user.stringList.add(dataDate);
                user.stringList.add(rs.getString("min1"));
                user.stringList.add(rs.getString("min2"));
                user.stringList.add(rs.getString("min3"));
                user.stringList.add(rs.getString("min4"));
                user.stringList.add(rs.getString("min5"));
            }
        }
    }

    /**
     * Same as the full form with closing false, so the net profit is also stored.
     */
    public double writeIncomeStatement(StringBuilder out, MySqlDatabase db, UserContext user, final String date, boolean withAccounts) {
        return writeIncomeStatement(out, db, user, date, withAccounts,false);
    }
    /**
     * Writes the income statement as HTML rows into out for the balances as of date and returns
     * net profit. Each of six sections sums the balances of its account types. With closing set,
     * each balance also gets the closing-entry change on date, and zero lines are still shown.
     * Example: revenue 1000, cost 400, operating expenses 300, other income 50, other expenses 20
     * and tax 60 give gross profit 600, operating income 300, profit before tax 330 and net 270.
     */
    public double writeIncomeStatement(StringBuilder out, MySqlDatabase db, UserContext user, final String date, boolean withAccounts, boolean closing) {

        QueryResult curRS = null;
        QueryResult subRS = null;
        double balance;

        //section totals
        double totalRevenue = 0;
        double totalCOGS = 0;
        double totalExp = 0;
        double totalOtherIncome = 0;
        double totalOtherExp = 0;
        double Tax = 0;

        appendString(out, "<div  class=\"scrolldiv table-responsive\"><table class=\"advtablesorter1 table table-condensed table-striped table-hover\" ><tbody>");

        //=======================================
        //REVENUES
        //=======================================
        appendString(out, "<tr><td colspan='2'>" + translateLabel(user, "REVENUES") + ": </td></tr>");
        curRS = db.query("SELECT `ID`,`Code`,`Name` FROM `accounts` where `AccountType`=14");

        while (curRS.next()) {
            // The newest account_bal row dated on or before date holds the running balance as of
            // date, so one row per account is enough; an account with no such row counts as zero.
            subRS = db.query("select  `Balance` from `account_bal` where `AccountID`= " + curRS.getString("ID") + " and `Date`<='" + escapeSqlText(date) + "' order by `Date` desc limit 1");
            balance = 0;
            if (subRS.getRowCount() > 0) {
                subRS.next();
                balance = subRS.getDouble("Balance");
                // The closing change is added only to accounts that already have a balance row; an
                // account without one stays at zero even in closing mode.
                if(closing){
                    balance+=getClosingEntryChange(db, date, curRS.getInt("ID"));
                }
                totalRevenue += balance;
                subRS.close();
            }
            // Account lines appear only when withAccounts is set, and zero balances are hidden
            // except in closing mode.
            if (withAccounts && (balance != 0 || closing)) {
                appendString(out, "<tr><td class='in20'>" + curRS.getString("Name") + " - " + curRS.getString("Code") + "</td>"
                        + "<td>" + formatNumber(balance, 2) + "</td>"
                        + "</tr>");
            }
        }
        // A zero section total is hidden unless closing is set.
        if (totalRevenue != 0 || closing) {
            appendString(out, "<tr><td class='in20'>" + translateLabel(user, "Total Revenues") + ": </td><td class='bold'>" + formatNumber(totalRevenue, 2) + "</td></tr>");
        }
        //=======================================
        //Cost of Sales/Cost of Good Solds/Cost of Revenue
        //=======================================
        appendString(out, "<tr><td colspan='2'>" + translateLabel(user, "COST OF REVENUES") + ": </td></tr>");
        curRS = db.query("SELECT `ID`,`Code`,`Name` FROM `accounts` where `AccountType`=10");

        while (curRS.next()) {
            subRS = db.query("select  `Balance` from `account_bal` where `AccountID`= " + curRS.getString("ID") + " and `Date`<='" + escapeSqlText(date) + "' order by `Date` desc limit 1");
            balance = 0;
            if (subRS.getRowCount() > 0) {
                subRS.next();
                balance = subRS.getDouble("Balance");
                if(closing){
                    balance+=getClosingEntryChange(db, date, curRS.getInt("ID"));
                }
                totalCOGS += balance;
                subRS.close();
            }
            if (withAccounts && (balance != 0 || closing)) {
                appendString(out, "<tr><td class='in20'>" + curRS.getString("Name") + " - " + curRS.getString("Code") + "</td>"
                        + "<td>" + formatNumber(balance, 2) + "</td>"
                        + "</tr>");
            }
        }
        if (totalCOGS != 0 || closing) {
            appendString(out, "<tr><td class='in20'>" + translateLabel(user, "Total Cost of Revenue") + ": </td><td class='bold'>" + formatNumber(totalCOGS, 2) + "</td></tr>");
        }
        //=======================================
        //GROSS PROFIT
        //=======================================
        appendString(out, "<tr><td>" + translateLabel(user, "GROSS PROFIT") + ": </td><td class='bold'>" + formatNumber(totalRevenue - totalCOGS, 2) + "</td></tr>");
        appendString(out, "<tr><td>&nbsp;</td><td>&nbsp;</td></tr>");

        //=======================================
        //OPERATIONAL EXPENSES
        //=======================================
        appendString(out, "<tr><td colspan='2'>" + translateLabel(user, "OPERATIONAL EXPENSES") + ": </td></tr>");
        // Three account types share one section and one total.
        curRS = db.query("SELECT `ID`,`Code`,`Name` FROM `accounts` where `AccountType` in (11,20,21)");

        while (curRS.next()) {
            subRS = db.query("select  `Balance` from `account_bal` where `AccountID`= " + curRS.getString("ID") + " and `Date`<='" + escapeSqlText(date) + "' order by `Date` desc limit 1");
            balance = 0;
            if (subRS.getRowCount() > 0) {
                subRS.next();
                balance = subRS.getDouble("Balance");
                if(closing){
                    balance+=getClosingEntryChange(db, date, curRS.getInt("ID"));
                }
                totalExp += balance;
                subRS.close();
            }
            if (withAccounts && (balance != 0 || closing)) {
                appendString(out, "<tr><td class='in20'>" + curRS.getString("Name") + " - " + curRS.getString("Code") + "</td>"
                        + "<td>" + formatNumber(balance, 2) + "</td>"
                        + "</tr>");
            }
        }
        if (totalExp != 0 || closing) {
            appendString(out, "<tr><td class='in20'>" + translateLabel(user, "Total Operational Expenses") + ": </td><td class='bold'>" + formatNumber(totalExp, 2) + "</td></tr>");
        }

        //=======================================
        //OPERATING INCOME
        //=======================================
        appendString(out, "<tr><td>&nbsp;</td><td>&nbsp;</td></tr>");
        // Operating income is gross profit minus operational expenses.
        appendString(out, "<tr><td>" + translateLabel(user, "OPERATING INCOME") + ": </td><td class='bold'>" + formatNumber(totalRevenue - totalCOGS - totalExp, 2) + "</td></tr>");

        //=======================================
        //OTHER INCOMES
        //=======================================
        appendString(out, "<tr><td>&nbsp;</td><td>&nbsp;</td></tr>");
        appendString(out, "<tr><td colspan='2'>" + translateLabel(user, "OTHER INCOMES/REVENUE") + ": </td></tr>");
        curRS = db.query("SELECT `ID`,`Code`,`Name` FROM `accounts` where `AccountType`=13");

        while (curRS.next()) {
            subRS = db.query("select  `Balance` from `account_bal` where `AccountID`= " + curRS.getString("ID") + " and `Date`<='" + escapeSqlText(date) + "' order by `Date` desc limit 1");
            balance = 0;
            if (subRS.getRowCount() > 0) {
                subRS.next();
                balance = subRS.getDouble("Balance");
                if(closing){
                    balance+=getClosingEntryChange(db, date, curRS.getInt("ID"));
                }
                totalOtherIncome += balance;
                subRS.close();
            }
            if (withAccounts && (balance != 0 || closing)) {
                appendString(out, "<tr><td class='in20'>" + curRS.getString("Name") + " - " + curRS.getString("Code") + "</td>"
                        + "<td>" + formatNumber(balance, 2) + "</td>"
                        + "</tr>");
            }
        }
        if (totalOtherIncome != 0 || closing) {
            appendString(out, "<tr><td class='in20'>" + translateLabel(user, "Total of other Income/Revenues") + ": </td><td class='bold'>" + formatNumber(totalOtherIncome, 2) + "</td></tr>");
        }

        //=======================================
        //OTHER EXPENSES
        //=======================================
        appendString(out, "<tr><td colspan='2'>" + translateLabel(user, "OTHER EXPENSES") + ": </td></tr>");
        curRS = db.query("SELECT `ID`,`Code`,`Name` FROM `accounts` where `AccountType`=17");

        while (curRS.next()) {
            subRS = db.query("select  `Balance` from `account_bal` where `AccountID`= " + curRS.getString("ID") + " and `Date`<='" + escapeSqlText(date) + "' order by `Date` desc limit 1");
            balance = 0;
            if (subRS.getRowCount() > 0) {
                subRS.next();
                balance = subRS.getDouble("Balance");
                if(closing){
                    balance+=getClosingEntryChange(db, date, curRS.getInt("ID"));
                }
                totalOtherExp += balance;
                subRS.close();
            }
            if (withAccounts && (balance != 0 || closing)) {
                appendString(out, "<tr><td class='in20'>" + curRS.getString("Name") + " - " + curRS.getString("Code") + "</td>"
                        + "<td>" + formatNumber(balance, 2) + "</td>"
                        + "</tr>");
            }
        }
        if (totalOtherExp != 0 || closing) {
            appendString(out, "<tr><td class='in20'>" + translateLabel(user, "Total of other Expenses") + ": </td><td class='bold'>" + formatNumber(totalOtherExp, 2) + "</td></tr>");
        }

            //=======================================
            //PROFIT BEFORE TAX
            //=======================================
            appendString(out, "<tr><td>&nbsp;</td><td>&nbsp;</td></tr>");
        // Other income is added and other expenses subtracted from operating income.
        appendString(out, "<tr><td>" + translateLabel(user, "PROFIT BEFORE TAX") + ": </td><td class='bold'>" + formatNumber(totalRevenue - totalCOGS - totalExp + totalOtherIncome - totalOtherExp, 2) + "</td></tr>");

    //=======================================
    //TAX EXPENSES
    //=======================================
        appendString(out, "<tr><td>&nbsp;</td><td>&nbsp;</td></tr>");
        appendString(out, "<tr><td colspan='2'>" + translateLabel(user, "TAX EXPENSES") + ": </td></tr>");
        curRS = db.query("SELECT `ID`,`Code`,`Name` FROM `accounts` where `AccountType`=18");

        while (curRS.next()) {
            subRS = db.query("select  `Balance` from `account_bal` where `AccountID`= " + curRS.getString("ID") + " and `Date`<='" + escapeSqlText(date) + "' order by `Date` desc limit 1");
            balance = 0;
            if (subRS.getRowCount() > 0) {
                subRS.next();
                balance = subRS.getDouble("Balance");
                if(closing){
                    balance+=getClosingEntryChange(db, date, curRS.getInt("ID"));
                }
                Tax += balance;
                subRS.close();
            }
            if (withAccounts && (balance != 0 || closing)) {
                appendString(out, "<tr><td class='in20'>" + curRS.getString("Name") + " - " + curRS.getString("Code") + "</td>"
                        + "<td>" + formatNumber(balance, 2) + "</td>"
                        + "</tr>");
            }
        }
        if (Tax != 0 || closing) {
            appendString(out, "<tr><td class='in20'>" + translateLabel(user, "Total of Tax Expenses") + ": </td><td class='bold'>" + formatNumber(Tax, 2) + "</td></tr>");
        }

    //=======================================
    //NET PROFIT
    //=======================================
        appendString(out, "<tr><td>&nbsp;</td><td>&nbsp;</td></tr>");
        appendString(out, "<tr><td>" + translateLabel(user, "NET INCOME/PROFIT") + ": </td><td class='bold'>" + formatNumber(totalRevenue - totalCOGS - totalExp + totalOtherIncome - totalOtherExp - Tax, 2) + "</td></tr>");
        // Uses the same formula as the printed line above, so the stored and returned value
        // matches what is shown.
        double netProfit = totalRevenue - totalCOGS - totalExp + totalOtherIncome - totalOtherExp - Tax;
        // A closing preview leaves account_netincome untouched. Otherwise the value for date is
        // written with MySQL replace into, which replaces a row clashing on a unique key instead
        // of failing.
        if(!closing) {
            db.execute("replace into `account_netincome` set `Date`='" + escapeSqlText(date) + "', `Balance`=" + netProfit + "");
        }

    appendString(out,"</tbody></table></div>");
    curRS.close();

    return netProfit;

    }
    /**
     * Sums this account's movement from closing-entry journals whose value date equals date
     * exactly. At most one entry row is read per journal; a Mode 1 entry counts as minus its
     * amount and any other mode as plus. Example: one journal with a Mode 1 entry of 200 and
     * another with a Mode 0 entry of 50 give -150.
     */
    public double getClosingEntryChange(MySqlDatabase db, String date,int accountID){
        double change = 0;
        QueryResult journal = db.query("select `ID` from `account_journal` where `ValueDate`='" + escapeSqlText(date) + "' and `ClosingEntry`=1");
        while(journal.next()){
            QueryResult je = db.query("SELECT IF(`Mode` = 1, -1*`Amount`,`Amount`) as `Change`  FROM `account_entries` where `JournalID`=" + journal.getString("ID") + " and `AccountID`=" + accountID + "");
            if(je.next()) {
                change += je.getDouble("Change");
            }
            je.close();
        }
        journal.close();
        return change;
    }

    /**
     * Reverses by journal ID alone; SourceID 0 skips the source lookup.
     */
    public static boolean  reverseJournalById(MySqlDatabase db, UserContext user, int ID){ return reverseJournal(db, user,  ID, 0, 0);}
    /**
     * Removes a journal and undoes its balance effect. With JournalID 0 and a nonzero SourceID,
     * the journal is found by source and type; otherwise the given ID's value date is read.
     * Returns false when no journal is found and true after deletion.
     */
    public static boolean reverseJournal(MySqlDatabase db, UserContext user, int JournalID, int SourceID, int JournalType) {
        // Stays 1 unless the source lookup already supplied both the ID and the value date, in
        // which case the second lookup is skipped.
        int bypassValidation = 1;
        String Date="";
        if (JournalID == 0 && SourceID != 0) {
            // If several journals share the source and type, only the first row returned is used.
            QueryResult rsj = db.query("select `ID`,`ValueDate` from `account_journal` where `SourceID`='" + SourceID + "' and `JournalType`=" + JournalType + "");
            if (rsj.getRowCount() > 0) {
                rsj.next();
                JournalID = rsj.getInt("ID");
                Date=rsj.getString("ValueDate");
                bypassValidation=0;
            }
            rsj.close();
        }
        if (JournalID == 0) {
            return false;
        }
        if(bypassValidation!=0) {
            // The value date decides which balance rows get restored.
            QueryResult rsj = db.query("select `ValueDate` from `account_journal` where `ID`=" + JournalID + "");
            if (rsj.getRowCount() == 0) {
                return false;
            }else{
                rsj.next();
                Date=rsj.getString("ValueDate") ;
            }
        }


        QueryResult rs = db.query("select * from `account_entries`  where `JournalID`=" + JournalID);
        // Each entry's effect is undone on every balance row from the value date on. Posting
        // subtracts Mode 0 amounts, so reversing adds them back, and Mode 1 amounts the other way
        // round. Balance rows created by the posting stay in place with their restored values.
        while (rs.next()) {
            int Account = rs.getInt("AccountID");
            int Mode = rs.getInt("Mode");
            double Amount = rs.getDouble("Amount");
            db.execute("update `account_bal` set `Balance`=`Balance` " + (Mode == 0 ? "+" : "-") + " '" + Amount + "'   where  `AccountID`='" + Account + "' and `Date`>='" + escapeSqlText(Date) + "'");
        }

        // The deletes come after the loop because the loop reads the entries being deleted.
        db.execute("delete from `account_journal` where `ID`=" + JournalID + "");
        db.execute("delete from `account_entries` where `JournalID`=" + JournalID + "");
        return true;
    }

    /**
     * Moves an existing journal, found by source and type, to a new amount and value date,
     * shifting its balance effect. Returns false without writing when accrual accounting is off,
     * no journal exists, or the amount and date are unchanged. It never creates a journal.
     */
    public static boolean updateJournal(MySqlDatabase db, UserContext user,  int SourceID, int JournalType, double Amount, String Date) {
        if (user.getSettingInt("AccrualAccounting") == 0) {
            return false;
        }
        int JournalID=0;
        String lastDate="";
        double lastAmount=0;
        QueryResult rsj = db.query("select `ID`,`ValueDate`,`TransactionAmount` from `account_journal` where `SourceID`='" + SourceID + "' and `JournalType`=" + JournalType + "");
        if (rsj.getRowCount() > 0) {
            rsj.next();
            JournalID = rsj.getInt("ID");
            lastDate=rsj.getString("ValueDate");
            lastAmount=rsj.getDouble("TransactionAmount");
        }
        rsj.close();
        if (JournalID == 0) {
            return false;
        }

        // Amounts are compared as exact doubles.
        if(lastAmount==Amount && DateRangeBuilder.isSameDate(lastDate,Date)){
            return false;
        }

        // For each entry the old amount is undone from lastDate onward, then the new amount is
        // posted at Date the way insertJournalEntry does. Example, Mode 0, old 100 on day 10, new
        // 150 on day 5: rows from day 10 gain 100, then day 5 and later rows lose 150. Rows from
        // day 10 end 50 lower, and rows for days 5 to 9 end 150 lower.
        QueryResult rs = db.query("select * from `account_entries`  where `JournalID`=" + JournalID);
        while (rs.next()) {
            int Account = rs.getInt("AccountID");
            int Mode = rs.getInt("Mode");

            db.execute("update `account_bal` set `Balance`=`Balance` " + (Mode == 0 ? "+" : "-") + " '" + lastAmount + "'   where  `AccountID`='" + Account + "' and `Date`>='" + escapeSqlText(lastDate) + "'");
            // The newest row on or before the new date decides between adjusting that row and
            // inserting a new one seeded from it, or from zero when there is none.
            rsj = db.query("SELECT `Date`,`Balance` from `account_bal` where   `AccountID`='" + Account + "' and `Date`<='" + escapeSqlText(Date) + "' order by `Date` desc limit 1");
            if(rsj.getRowCount()>0) {
                rsj.next();
                if (DateRangeBuilder.isSameDate(rsj.getString("Date"), Date)) {
                    db.execute("update `account_bal` set `Balance`=`Balance` " + (Mode == 0 ? "-" : "+") + " '" + Amount + "'   where  `AccountID`='" + Account + "' and `Date`='" + escapeSqlText(Date) + "'");
                } else {
                    double value = rsj.getDouble("Balance");
                    db.execute("insert into `account_bal` set `AccountID`=" + Account + ", `Date`='" + escapeSqlText(Date) + "', `Balance`=" + value + (Mode == 0 ? "-" : "+") + " '" + Amount + "'");
                }
            }else{
                db.execute("insert into `account_bal` set `AccountID`=" + Account + ", `Date`='" + escapeSqlText(Date) + "', `Balance`=" + (Mode == 0 ? "-" : "+") + " '" + Amount + "'");
            }
            db.execute("update `account_bal` set `Balance`=`Balance` " + (Mode == 0 ? "-" : "+") + " '" + Amount + "'   where  `AccountID`='" + Account + "' and `Date`>'" + escapeSqlText(Date) + "'");
        }

        // Every entry of the journal gets the same new amount, matching the two equal-amount
        // entries createJournal writes.
        db.execute("update `account_entries` set `Amount`='"+Amount+"' where `JournalID`="+JournalID+"");
        db.execute("update `account_journal` set `TransactionAmount`='"+Amount+"',`ValueDate`='"+escapeSqlText(Date)+"' where `ID`="+JournalID+"");

        return true;
    }

    /**
     * Books Amount as a two-entry journal using the debit and credit accounts and modes mapped to
     * JournalType, and returns the new journal ID. Returns 0 and writes nothing when accrual
     * accounting is off, Amount is zero, or the mapping is missing or lacks either account.
     */
    public static int createJournal(MySqlDatabase db, UserContext user, int SourceID, int JournalType, double Amount, String Date, String Description) {
        if (user.getSettingInt("AccrualAccounting") == 0) {
            return 0;
        }
        if (Amount == 0) {
            return 0;
        }
        int Debit = 0;
        int Credit = 0;
        int DebitMode = 0;
        int CreditMode = 0;
        QueryResult rs = db.query("SELECT * from `account_mapping`  where   `JournalType`='" + JournalType + "'");
        if (rs.getRowCount() > 0) {
            rs.next();
            Debit = rs.getInt("Debit");
            DebitMode = rs.getInt("DebitMode");
            Credit = rs.getInt("Credit");
            CreditMode = rs.getInt("CreditMode");
        }
        if (Debit == 0 || Credit == 0) {
            return 0;
        }


        // a negative amount is booked as a positive one with debit and credit swapped
        if (Amount < 0) {
            // Only the accounts swap; DebitMode and CreditMode stay with their lines. Example: -80
            // books 80 with the mapped credit account on the debit line.
            Amount = -1 * Amount;
            int swap = Debit;
            Debit = Credit;
            Credit = swap;
        }

        // The ID is drawn from the database sequence function seq_next_val inside the insert
        // itself.
        String sql = "insert into `account_journal` set `ID`=seq_next_val('account_journal'),`TransactionAmount`='" + Amount + "'"
                + ",`Description`='" + escapeSqlText(Description) + "'"
                + ",`ValueDate`='" + escapeSqlText(Date) + "'"
                + ",`JournalType`='" + JournalType + "'"
                + ",`SourceID`='" + SourceID + "'"
                + ",`DateTimeEntry`=UTC_TIMESTAMP()";

        db.execute(sql);
        // Read straight after the insert so it returns this journal's ID, which both entries
        // reference.
        int JournalID = db.getLastSequenceInsertId();

        // The debit line is written with CType 0 and the credit line with CType 1, both for the
        // same positive amount.
        insertJournalEntry(db, user, JournalID, Debit, DebitMode, 0, Amount, Date);
        insertJournalEntry(db, user, JournalID, Credit, CreditMode, 1, Amount, Date);

        return JournalID;
    }

    /**
     * Writes one journal entry and folds its amount into the account's running balance table,
     * where each row holds the balance as of its date; Mode 0 subtracts Amount and any other mode
     * adds it. Lombok's SneakyThrows lets the checked exception below propagate without a throws
     * clause.
     */
    @SneakyThrows
    public static void insertJournalEntry(MySqlDatabase db, UserContext user, int JournalID, int AccountID, int Mode, int CType, double Amount, String Date) {
        // An empty date is rejected before any row is written, since balances are kept per date.
        if (Date.isEmpty()) {
            throw new Exception("Journal Entry Date is empty");
        }
        String sql = "insert into `account_entries` set "
                + "`JournalID`='" + JournalID + "'"
                + ",`AccountID`='" + AccountID + "'"
                + ",`Mode`='" + Mode + "'"
                + ",`CType`='" + CType + "'"
                + ",`Amount`='" + Amount + "'";
        db.execute(sql);

        // The newest balance row on or before Date is the balance in force on that day.
        QueryResult rsj = db.query("SELECT `Date`,`Balance` from `account_bal` where   `AccountID`='" + AccountID + "' and `Date`<='" + escapeSqlText(Date) + "' order by `Date` desc limit 1");
        if (rsj.getRowCount() > 0) {
            rsj.next();
            // On the same day the row is adjusted in place. From an earlier day, a row for Date is
            // inserted and seeded from it, so earlier days keep their balance. Example: rows of
            // 500 on day 1 and 700 on day 9, and a Mode 1 entry of 50 on day 5, give a new day 5
            // row of 550; the step below raises day 9 to 750.
            if (DateRangeBuilder.isSameDate(rsj.getString("Date"), Date)) {
                db.execute("update `account_bal` set `Balance`=`Balance` " + (Mode == 0 ? "-" : "+") + " '" + Amount + "'   where  `AccountID`='" + AccountID + "' and `Date`='" + escapeSqlText(Date) + "'");
            } else {
                double value = rsj.getDouble("Balance");
                db.execute("insert into `account_bal` set `AccountID`=" + AccountID + ", `Date`='" + escapeSqlText(Date) + "', `Balance`=" + value + (Mode == 0 ? "-" : "+") + " '" + Amount + "'");
            }
        } else {
            // With no earlier row, the new row starts from zero; a Mode 0 entry of 50 gives -50.
            db.execute("insert into `account_bal` set `AccountID`=" + AccountID + ", `Date`='" + escapeSqlText(Date) + "', `Balance`=" + (Mode == 0 ? "-" : "+") + " '" + Amount + "'");
        }
        // Rows strictly after Date carry the same change, keeping later running balances
        // consistent; the row for Date was already handled above.
        db.execute("update `account_bal` set `Balance`=`Balance` " + (Mode == 0 ? "-" : "+") + " '" + Amount + "'   where  `AccountID`='" + AccountID + "' and `Date`>'" + escapeSqlText(Date) + "'");
    }

    /**
     * Makes text fit inside a single-quoted SQL literal by doubling backslashes and single quotes,
     * so it's becomes it''s; null is returned as null.
     */
    private static String escapeSqlText(String value) {
        if (value == null) {
            return null;
        }
        return value.replace("\\", "\\\\").replace("'", "''");
    }

    @Override
    public String getServletInfo() {
        return "Servlet/Page Account_Base";
    }
}
