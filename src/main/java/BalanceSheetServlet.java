/*
 * Renders a balance sheet as an HTML table for a chosen date, or a form for choosing that date.
 * processRequest first calls renderPage and hasModuleAccess, then branches on the rpMode
 * parameter. For modes 1 to 3 it lists the accounts of each AccountType from the accounts table
 * and reads each account's latest account_bal row on or before the date. It sums those balances
 * per section and appends asset, liability and equity rows into one StringBuilder. That builder is
 * passed to renderResponse on every branch, and encodeHtmlText escapes the date shown in the
 * heading.
 */
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Both /Account_BalanceSheet and /Account_BalanceSheet.jsp map to this servlet, so either URL
 * reaches processRequest.
 */
@WebServlet(name = "Account_BalanceSheet", urlPatterns = {"/Account_BalanceSheet", "/Account_BalanceSheet.jsp"})
public class BalanceSheetServlet extends AccountBasePage {

    // Builds the page body in theHTML and ends by passing it to renderResponse. Every branch of
    // the switch reaches that call, so a branch that appends nothing still produces a page with
    // the translated View Balance Sheet title.
    @Override
    public void processRequest(HttpServletRequest request, HttpServletResponse response, MySqlDatabase db1, UserContext userContext) {
        // renderPage runs before the access check, and hasModuleAccess is then called with module
        // code "513" and a true flag.
        renderPage(request, response, userContext, db1);
        hasModuleAccess(request, userContext, db1, "513", true);

        // servletPath is used only by the form branch, where it is passed to writeSearchBox and
        // writeFetchDataForm.
        String servletPath = getScriptName(request);
        // theHTML collects all body markup, both from appendString calls and from the form writers
        // in the default branch.
        StringBuilder theHTML = new StringBuilder();

        // rpMode selects the output: 1, 2 and 3 share the report code, 4 and 5 append nothing, and
        // any other value renders the date form. For example, rpMode=2 builds exactly the same
        // balance sheet as rpMode=1.
        int appId = getIntParam(request, "rpMode");
        switch (appId) {
            case 1:
            case 2:
            case 3:
                // showAccounts stays 0 unless ShowAccounts reads as 1, so any other value, such as
                // 2, limits the report to section headings and totals.
                int showAccounts = 0;
                String asAt = null;
                asAt = getParam(request, "Date");
                if (getAbsIntValue(request, "ShowAccounts") == 1) showAccounts = 1;

                // cannot be later than current date
                String today = getUtcDateString();
                // The comparison runs on the raw parameter, before any quote escaping. From here
                // on asAt holds the value used both in every balance query and in the heading.
                if (DateRangeBuilder.isBefore(today, asAt)) {
                    asAt = today;
                }

                // escape quotes before the date is placed into SQL
                if (asAt != null) {
                    // Backslashes are doubled first and single quotes second, so a'b becomes a''b
                    // and a\b becomes a\\b. The guard keeps a missing date from throwing on
                    // replace. The same escaped string is later shown in the heading, where
                    // encodeHtmlText turns each remaining quote into &#39;.
                    asAt = asAt.replace("\\", "\\\\").replace("'", "''");
                }

                // Opens the single two-column table that every section writes into. It stays open
                // until the closing tags after Total LIABILITIES and EQUITY, so every report row
                // must be appended between these two points.
                appendString(theHTML, "<h3 class='underline'>As at " + encodeHtmlText(asAt) + "</h3>"
                        + "<div  class=\"scrolldiv table-responsive\">"
                        + "<table class=\"advtablesorter1 table table-condensed table-striped table-hover\" >"
                        + "<tbody>");

                //ASSETS
                appendString(theHTML, "<tr><td colspan='2'>" + translateLabel(userContext, "ASSETS") + ": </td></tr>");

                //Bank-and-Cash Accounts (AccountType = 6)
                appendString(theHTML, "<tr><td class='in20' colspan='2'>" + translateLabel(userContext, "Bank and Cash Accounts") + ": </td></tr>");
                // Each section follows one pattern: list the accounts of one AccountType, then run
                // a second query per account for its balance. bankCA accumulates the type-6
                // balances for this section's total.
                QueryResult bankCA1 = db1.query("SELECT `ID`,`Code`,`Name` FROM `accounts` where `AccountType`=6");
                double bankCA = 0;
                // acBal1 and actBal are reset inside the loop for each account, so an account
                // without a balance row cannot carry over the previous account's figure.
                while (bankCA1.next()) {
                    QueryResult acBal1 = null;
                    double actBal = 0;
                    // Takes the most recent balance row dated on or before asAt: ordering by Date
                    // descending with limit 1 keeps only the latest snapshot. For example, rows on
                    // day 10 and day 20 with asAt on day 25 yield the day-20 balance.
                    acBal1 = db1.query("select  `Balance` from `account_bal` where `AccountID`= " + bankCA1.getString("ID") + " and `Date`<='" + asAt + "' order by `Date` desc limit 1");
                    // An account with no row on or before asAt keeps actBal at 0. It adds nothing
                    // to the total and, because of the non-zero test below, is never listed.
                    if (acBal1.getRowCount() > 0) {
                        // next() must run before getDouble to move onto the single row that limit
                        // 1 allows.
                        acBal1.next();
                        actBal = acBal1.getDouble("Balance");
                        bankCA = bankCA + actBal;
                        acBal1.close();
                    }

                    // Individual account lines appear only when requested and only for non-zero
                    // balances, so an exact 0 stays hidden even with ShowAccounts on. Each line
                    // reads Name - Code, followed by the amount with the user's currency prefix.
                    if (showAccounts == 1 && actBal != 0) {
                        appendString(theHTML, "<tr><td class='in60'>" + bankCA1.getString("Name") + " - " + bankCA1.getString("Code") + "</td><td>"
                                + formatDoubleWithPrefix(actBal, userContext.getCurrencyHtmlEntity())
                                + "</td></tr>");
                    }

                }

                // The section heading above is always written, but this total line is skipped when
                // the sum is exactly 0. A section with no balances therefore shows only its
                // heading.
                if (bankCA != 0) {
                    appendString(theHTML, "<tr><td class='in40'>" + translateLabel(userContext, "Total Bank and Cash Accounts") + ": </td><td class='bold'>"
                            + formatDoubleWithPrefix(bankCA, userContext.getCurrencyHtmlEntity()) + "</td></tr>");
                }

                //Accounts Receivable (AccountType = 4)
                appendString(theHTML, "<tr><td class='in20' colspan='2'>" + translateLabel(userContext, "Receivables") + ": </td></tr>");
                // Receivables repeat the bank pattern for AccountType 4 and sum into acClient,
                // which later joins Total ASSETS.
                QueryResult acClient1 = db1.query("SELECT `ID`,`Code`,`Name` FROM `accounts` where `AccountType`=4");
                double acClient = 0;
                while (acClient1.next()) {
                    QueryResult acBal1 = null;
                    double actBal = 0;
                    acBal1 = db1.query("select  `Balance` from `account_bal` where `AccountID`= " + acClient1.getString("ID") + " and `Date`<='" + asAt + "' order by `Date` desc limit 1");
                    if (acBal1.getRowCount() > 0) {
                        acBal1.next();
                        actBal = acBal1.getDouble("Balance");
                        acClient = acClient + actBal;
                        acBal1.close();
                    }
                    if (showAccounts == 1 && actBal != 0) {
                        appendString(theHTML, "<tr><td class='in60'>" + acClient1.getString("Name") + " - " + acClient1.getString("Code") + "</td><td>"
                                + formatDoubleWithPrefix(actBal, userContext.getCurrencyHtmlEntity())
                                + "</td></tr>");
                    }
                }

                if (acClient != 0) {
                    appendString(theHTML, "<tr><td class='in40'>" +translateLabel(userContext, "Total Receivables") + ": </td><td class='bold'>"
                            + formatDoubleWithPrefix(acClient, userContext.getCurrencyHtmlEntity()) + "</td></tr>");
                }

                //Current Assets (AccountType = 2)
                //Assets that are realizable in a short period of time (usually under one year), typically in the form of cash, checks, deposits, liquid stocks and bonds
                appendString(theHTML, "<tr><td class='in20' colspan='2'>" + translateLabel(userContext, "Current Assets") + ": </td></tr>");
                // Current assets use AccountType 2. crntAsst feeds Total ASSETS whether or not its
                // own total line is printed.
                QueryResult crntAsstc1 = db1.query("SELECT `ID`,`Code`,`Name` FROM `accounts` where `AccountType`=2");
                double crntAsst = 0;

                while (crntAsstc1.next()) {
                    QueryResult acBal1 = null;
                    double actBal = 0;
                    acBal1 = db1.query("select  `Balance` from `account_bal` where `AccountID`= " + crntAsstc1.getString("ID") + " and `Date`<='" + asAt + "' order by `Date` desc limit 1");
                    if (acBal1.getRowCount() > 0) {
                        acBal1.next();
                        actBal = acBal1.getDouble("Balance");
                        crntAsst = crntAsst + actBal;
                        acBal1.close();
                    }
                    if (showAccounts == 1 && actBal != 0) {
                        appendString(theHTML, "<tr><td class='in60'>" + crntAsstc1.getString("Name") + " - " + crntAsstc1.getString("Code") + "</td><td>"
                                + formatDoubleWithPrefix(actBal, userContext.getCurrencyHtmlEntity())
                                + "</td></tr>");
                    }

                }
                if (crntAsst != 0) {
                    appendString(theHTML, "<tr><td class='in40'>" + translateLabel(userContext, "Total Current Assets") + ": </td><td class='bold'>"
                            + formatDoubleWithPrefix(crntAsst, userContext.getCurrencyHtmlEntity()) + "</td></tr>");
                }

                //Prepayments (AccountType = 5)
                appendString(theHTML, "<tr><td class='in20' colspan='2'>" + translateLabel(userContext, "Prepayments") + ": </td></tr>");
                // Prepayments read AccountType 5, summed into acSup, which is the fourth term of
                // Total ASSETS.
                QueryResult acSup1 = db1.query("SELECT `ID`,`Code`,`Name` FROM `accounts` where `AccountType`=5");
                double acSup = 0;

                while (acSup1.next()) {
                    QueryResult acBal1 = null;
                    double actBal = 0;
                    acBal1 = db1.query("select  `Balance` from `account_bal` where `AccountID`= " + acSup1.getString("ID") + " and `Date`<='" + asAt + "' order by `Date` desc limit 1");
                    if (acBal1.getRowCount() > 0) {
                        acBal1.next();
                        actBal = acBal1.getDouble("Balance");
                        acSup = acSup + actBal;
                        acBal1.close();
                    }
                    if (showAccounts == 1 && actBal != 0) {
                        appendString(theHTML, "<tr><td class='in60'>" + acSup1.getString("Name") + " - " + acSup1.getString("Code") + "</td><td>"
                                + formatDoubleWithPrefix(actBal, userContext.getCurrencyHtmlEntity())
                                + "</td></tr>");
                    }

                }
                if (acSup != 0) {
                    appendString(theHTML, "<tr><td class='in40'>" + translateLabel(userContext, "Total Prepayments") + ": </td><td class='bold'>"
                            + formatDoubleWithPrefix(acSup, userContext.getCurrencyHtmlEntity()) + "</td></tr>");
                }

                //Fixed Assets /Property, plant and equipment (AccountType = 1)
                // Assets which cannot be realized in under a year like : land and building.
                appendString(theHTML, "<tr><td class='in20' colspan='2'>" + translateLabel(userContext, "Fixed Assets") + ": </td></tr>");
                // Fixed assets (type 1) are summed into FixedA but get no total line of their own.
                // The printed total combines them with the type-15 deductions that follow.
                QueryResult FixedA1 = db1.query("SELECT `ID`,`Code`,`Name` FROM `accounts` where `AccountType`=1");
                double FixedA = 0;

                while (FixedA1.next()) {
                    QueryResult acBal1 = null;
                    double actBal = 0;
                    acBal1 = db1.query("select  `Balance` from `account_bal` where `AccountID`= " + FixedA1.getString("ID") + " and `Date`<='" + asAt + "' order by `Date` desc limit 1");
                    if (acBal1.getRowCount() > 0) {
                        acBal1.next();
                        actBal = acBal1.getDouble("Balance");
                        FixedA = FixedA + actBal;
                        acBal1.close();
                    }
                    if (showAccounts == 1 && actBal != 0) {
                        appendString(theHTML, "<tr><td class='in60'>" + FixedA1.getString("Name") + " - " + FixedA1.getString("Code") + "</td><td>"
                                + formatDoubleWithPrefix(actBal, userContext.getCurrencyHtmlEntity())
                                + "</td></tr>");
                    }

                }

                // Deductions from fixed assets (AccountType = 15)
                QueryResult dep = db1.query("SELECT `ID`,`Code`,`Name` FROM `accounts` where `AccountType`=15");
                // Type-15 balances are summed as read into depa and listed in parentheses. The
                // subtraction happens in tFixedAsset, so a stored positive balance lowers fixed
                // assets.
                double depa = 0;
                while (dep.next()) {
                    QueryResult acBal1 = null;
                    double actBal = 0;
                    acBal1 = db1.query("select  `Balance` from `account_bal` where `AccountID`= " + dep.getString("ID") + " and `Date`<='" + asAt + "' order by `Date` desc limit 1");
                    if (acBal1.getRowCount() > 0) {
                        acBal1.next();
                        actBal = acBal1.getDouble("Balance");
                        depa = depa + actBal;
                        acBal1.close();
                    }
                    if (showAccounts == 1 && actBal != 0) {
                        appendString(theHTML, "<tr><td class='in60'>" + dep.getString("Name") + " - " + dep.getString("Code") + "</td><td class='in40'>("
                                + formatDoubleWithPrefix(actBal, userContext.getCurrencyHtmlEntity())
                                + ")</td></tr>");
                    }
                }
                // Net fixed assets: for example, FixedA 5000 and depa 1200 give tFixedAsset 3800,
                // and that net figure is what both the total line and Total ASSETS use.
                double tFixedAsset = FixedA - depa;

                // Skipped when gross fixed assets exactly equal the deductions, for example 1200 -
                // 1200 = 0, even if both types have listed accounts.
                if (tFixedAsset != 0) {
                    appendString(theHTML, "<tr><td class='in40'>" + translateLabel(userContext, "Total Fixed Assets") + ": </td><td class='bold'>"
                            + formatDoubleWithPrefix(tFixedAsset, userContext.getCurrencyHtmlEntity()) + "</td></tr>");
                }

                //Non-current Assets (AccountType = 3)
                // Assets those are realizable in a long period of time (more than a year)
                appendString(theHTML, "<tr><td class='in20' colspan='2'>" + translateLabel(userContext, "Non-current Assets") + ": </td></tr>");
                // Non-current assets use AccountType 3 and are the last asset section added into
                // Total ASSETS.
                QueryResult nnCrntAsst1 = db1.query("SELECT `ID`,`Code`,`Name` FROM `accounts` where `AccountType`=3");
                double nnCrntAsst = 0;

                while (nnCrntAsst1.next()) {
                    QueryResult acBal1 = null;
                    double actBal = 0;
                    acBal1 = db1.query("select  `Balance` from `account_bal` where `AccountID`= " + nnCrntAsst1.getString("ID") + " and `Date`<='" + asAt + "' order by `Date` desc limit 1");
                    if (acBal1.getRowCount() > 0) {
                        acBal1.next();
                        actBal = acBal1.getDouble("Balance");
                        nnCrntAsst = nnCrntAsst + actBal;
                        acBal1.close();
                    }
                    if (showAccounts == 1 && actBal != 0) {
                        appendString(theHTML, "<tr><td class='in60'>" + nnCrntAsst1.getString("Name") + " - " + nnCrntAsst1.getString("Code") + "</td><td>"
                                + formatDoubleWithPrefix(actBal, userContext.getCurrencyHtmlEntity())
                                + "</td></tr>");
                    }
                }
                if (nnCrntAsst != 0) {
                    appendString(theHTML, "<tr><td class='in40'>" + translateLabel(userContext, "Total Non-current Assets") + ": </td><td class='bold'>"
                            + formatDoubleWithPrefix(nnCrntAsst, userContext.getCurrencyHtmlEntity()) + "</td></tr>");

                }

                // Total ASSETS is always printed, even at 0, and adds the six section sums with
                // fixed assets taken net. Example: bank 1000, receivables 500, current 0,
                // prepayments 200, net fixed 3800 and non-current 0 give 5500.
                appendString(theHTML, "<tr><td class=''>" + translateLabel(userContext, "Total ASSETS") + ": </td><td class='bold bold2'>"
                        + formatDoubleWithPrefix(bankCA + acClient + crntAsst + acSup + tFixedAsset + nnCrntAsst, userContext.getCurrencyHtmlEntity()) + "</td></tr>");

                // Two blank rows separate the asset block from the liabilities block.
                appendString(theHTML, "<tr><td>&nbsp;</td><td>&nbsp;</td></tr>");
                appendString(theHTML, "<tr><td>&nbsp;</td><td>&nbsp;</td></tr>");
                //LIABILITIES
                appendString(theHTML, "<tr><td colspan='2'>" + translateLabel(userContext, "LIABILITIES") + ": </td></tr>");

                // Current Liabilities (AccountType = 8)
                //  the liability portion of a business's balance sheet, which is composed of the business's liabilities that are due within one year.
                appendString(theHTML, "<tr><td class='in20' colspan='2'>" + translateLabel(userContext, "Current Liabilities") + ": </td></tr>");
                // Liabilities use the same latest-balance lookup in three sections: current (type
                // 8), payables (type 7) and non-current (type 9), each summed separately.
                QueryResult crrlaiab1 = db1.query("SELECT `ID`,`Code`,`Name` FROM `accounts` where `AccountType`=8");
                double crntlaib = 0;

                while (crrlaiab1.next()) {
                    QueryResult acBal1 = null;
                    double actBal = 0;
                    acBal1 = db1.query("select  `Balance` from `account_bal` where `AccountID`= " + crrlaiab1.getString("ID") + " and `Date`<='" + asAt + "' order by `Date` desc limit 1");
                    if (acBal1.getRowCount() > 0) {
                        acBal1.next();
                        actBal = acBal1.getDouble("Balance");
                        crntlaib = crntlaib + actBal;
                        acBal1.close();
                    }
                    if (showAccounts == 1 && actBal != 0) {
                        appendString(theHTML, "<tr><td class='in60'>" + crrlaiab1.getString("Name") + " - " + crrlaiab1.getString("Code") + "</td><td>"
                                + formatDoubleWithPrefix(actBal, userContext.getCurrencyHtmlEntity())
                                + "</td></tr>");
                    }
                }
                if (crntlaib != 0) {
                    appendString(theHTML, "<tr><td class='in40'>" + translateLabel(userContext, "Total Current Liabilities") + ": </td><td class='bold'>"
                            + formatDoubleWithPrefix(crntlaib, userContext.getCurrencyHtmlEntity()) + "</td></tr>");

                }

                // payables (AccountType = 7)
                appendString(theHTML, "<tr><td class='in20' colspan='2'>" + translateLabel(userContext, "Payables") + ": </td></tr>");
                // Payables read AccountType 7 into payables, the second term of tLiabilities.
                QueryResult payable1 = db1.query("SELECT `ID`,`Code`,`Name` FROM `accounts` where `AccountType`=7");
                double payables = 0;

                while (payable1.next()) {
                    QueryResult acBal1 = null;
                    double actBal = 0;
                    acBal1 = db1.query("select  `Balance` from `account_bal` where `AccountID`= " + payable1.getString("ID") + " and `Date`<='" + asAt + "' order by `Date` desc limit 1");
                    if (acBal1.getRowCount() > 0) {
                        acBal1.next();
                        actBal = acBal1.getDouble("Balance");
                        payables = payables + actBal;
                        acBal1.close();
                    }
                    if (showAccounts == 1 && actBal != 0) {
                        appendString(theHTML, "<tr><td class='in60'>" + payable1.getString("Name") + " - " + payable1.getString("Code") + "</td><td>"
                                + formatDoubleWithPrefix(actBal, userContext.getCurrencyHtmlEntity())
                                + "</td></tr>");
                    }
                }
                if (payables != 0) {
                    appendString(theHTML, "<tr><td class='in40'>" + translateLabel(userContext, "Total Payables") + ": </td><td class='bold'>"
                            + formatDoubleWithPrefix(payables, userContext.getCurrencyHtmlEntity()) + "</td></tr>");

                }

                // Non-current Liabilities (long term) (AccountType = 9)
                // the liability portion of a business's balance sheet and is composed of those liabilities due after one year's time
                appendString(theHTML, "<tr><td class='in20' colspan='2'>" + translateLabel(userContext, "Non-current Liabilities") + ": </td></tr>");
                // Non-current liabilities read AccountType 9 into nncrntlaib, the last term of
                // tLiabilities.
                QueryResult nnCrrlaiab1 = db1.query("SELECT `ID`,`Code`,`Name` FROM `accounts` where `AccountType`=9");
                double nncrntlaib = 0;

                while (nnCrrlaiab1.next()) {
                    QueryResult acBal1 = null;
                    double actBal = 0;
                    acBal1 = db1.query("select  `Balance` from `account_bal` where `AccountID`= " + nnCrrlaiab1.getString("ID") + " and `Date`<='" + asAt + "' order by `Date` desc limit 1");
                    if (acBal1.getRowCount() > 0) {
                        acBal1.next();
                        actBal = acBal1.getDouble("Balance");
                        nncrntlaib = nncrntlaib + actBal;
                        acBal1.close();
                    }
                    if (showAccounts == 1 && actBal != 0) {
                        appendString(theHTML, "<tr><td class='in60'>" + nnCrrlaiab1.getString("Name") + " - " + nnCrrlaiab1.getString("Code") + "</td><td>"
                                + formatDoubleWithPrefix(actBal, userContext.getCurrencyHtmlEntity())
                                + "</td></tr>");
                    }
                }
                if (nncrntlaib != 0) {
                    appendString(theHTML, "<tr><td class='in40'>" + translateLabel(userContext, "Total Non-current Liabilities") + ": </td><td class='bold'>"
                            + formatDoubleWithPrefix(nncrntlaib, userContext.getCurrencyHtmlEntity()) + "</td></tr>");
                }

                // Total LIABILITIES adds the three sums and, like Total ASSETS, is printed even at
                // 0. For example, 700 + 300 + 1000 gives 2000.
                double tLiabilities = crntlaib + payables + nncrntlaib;
                appendString(theHTML, "<tr><td class=''>" + translateLabel(userContext, "Total LIABILITIES") + ": </td><td class='bold bold2'>"
                        + formatDoubleWithPrefix(tLiabilities, userContext.getCurrencyHtmlEntity()) + "</td></tr>");
                appendString(theHTML, "<tr><td>&nbsp;</td><td>&nbsp;</td></tr>");
                appendString(theHTML, "<tr><td>&nbsp;</td><td>&nbsp;</td></tr>");
                //EQUITY

                appendString(theHTML, "<tr><td colspan='2'>" + translateLabel(userContext, "EQUITY") + ": </td></tr>");

                //capital (AccountType = 12)
                QueryResult Capital1 = db1.query("SELECT `ID`,`Code`,`Name` FROM `accounts` where `AccountType`=12");
                // capital collects type-12 balances. Unlike the asset and liability sections,
                // equity has no per-type heading or subtotal, and its account lines use the in40
                // class directly under EQUITY.
                double capital = 0;

                while (Capital1.next()) {
                    QueryResult acBal1 = null;
                    double actBal = 0;
                    acBal1 = db1.query("select  `Balance` from `account_bal` where `AccountID`= " + Capital1.getString("ID") + " and `Date`<='" + asAt + "' order by `Date` desc limit 1");
                    if (acBal1.getRowCount() > 0) {
                        acBal1.next();
                        actBal = acBal1.getDouble("Balance");
                        capital = capital + actBal;
                        acBal1.close();
                    }
                    if (showAccounts == 1 && actBal != 0) {
                        appendString(theHTML, "<tr><td class='in40'>" + Capital1.getString("Name") + " - " + Capital1.getString("Code") + "</td><td>"
                                + formatDoubleWithPrefix(actBal, userContext.getCurrencyHtmlEntity())
                                + "</td></tr>");
                    }
                }

                //Optional/ Additional Equity Accounts (AccountType = 16)
                QueryResult newEqcapital = db1.query("SELECT `ID`,`Code`,`Name` FROM `accounts` where `AccountType`=16");
                // Type-16 balances add to newcapital, which is netted against the drawings below
                // before it joins equity.
                double newcapital = 0;

                while (newEqcapital.next()) {
                    QueryResult acBal1 = null;
                    double actBal = 0;
                    acBal1 = db1.query("select  `Balance` from `account_bal` where `AccountID`= " + newEqcapital.getString("ID") + " and `Date`<='" + asAt + "' order by `Date` desc limit 1");
                    if (acBal1.getRowCount() > 0) {
                        acBal1.next();
                        actBal = acBal1.getDouble("Balance");
                        newcapital = newcapital + actBal;
                        acBal1.close();
                    }
                    if (showAccounts == 1 && actBal != 0) {
                        appendString(theHTML, "<tr><td class='in40'>" + newEqcapital.getString("Name") + " - " + newEqcapital.getString("Code") + "</td><td>"
                                + formatDoubleWithPrefix(actBal, userContext.getCurrencyHtmlEntity())
                                + "</td></tr>");

                    }
                }
                //Deductions (drawings) (AccountType = 19)
                QueryResult adjs = db1.query("SELECT `ID`,`Code`,`Name` FROM `accounts` where `AccountType`=19");
                // Type-19 balances are summed into adj and, like fixed-asset deductions, are shown
                // in parentheses and subtracted rather than added.
                double adj = 0;

                while (adjs.next()) {
                    QueryResult acBal1 = null;
                    double actBal = 0;
                    acBal1 = db1.query("select  `Balance` from `account_bal` where `AccountID`= " + adjs.getString("ID") + " and `Date`<='" + asAt + "' order by `Date` desc limit 1");
                    if (acBal1.getRowCount() > 0) {
                        acBal1.next();
                        actBal = acBal1.getDouble("Balance");
                        adj = adj + actBal;
                        acBal1.close();
                    }
                    if (showAccounts == 1 && actBal != 0) {
                        appendString(theHTML, "<tr><td class='in40'>" + adjs.getString("Name") + " - " + adjs.getString("Code") + "</td><td class='in40'>("
                                + formatDoubleWithPrefix(actBal, userContext.getCurrencyHtmlEntity())
                                + ")</td></tr>");
                    }

                }
                // Example: newcapital 2000 and adj 500 give tnewEdj 1500.
                double tnewEdj = newcapital - adj;

                // Show Period Earnings/Loss(-), as part of EQuity
                double totIncome = writeIncomeStatement(null, db1, userContext, asAt, false);
                // The earnings line is listed only with ShowAccounts on and a non-zero figure, but
                // the figure enters Total EQUITY either way.
                if (showAccounts == 1 && totIncome != 0) {
                    appendString(theHTML, "<tr><td class='in40'>" + translateLabel(userContext, "Period's Earnings/Net-Income") + "</td><td>"
                            + formatDoubleWithPrefix(totIncome, userContext.getCurrencyHtmlEntity())
                            + "</td></tr>");
                }

                // Example: capital 10000, tnewEdj 1500 and totIncome 300 give tNetEquity 11800.
                double tNetEquity = capital + tnewEdj + totIncome;
                appendString(theHTML, "<tr><td class=''>" + translateLabel(userContext, "Total EQUITY") + ": </td><td class='bold bold2'>"
                        + formatDoubleWithPrefix(tNetEquity, userContext.getCurrencyHtmlEntity()) + "</td></tr>");

                appendString(theHTML, "<tr><td>&nbsp;</td><td>&nbsp;</td></tr>");
                // Sums liabilities and equity so this line can be read against Total ASSETS. For
                // example, 2000 + 11800 gives 13800.
                appendString(theHTML, "<tr><td class=''>" + translateLabel(userContext, "Total LIABILITIES and EQUITY") + ": </td><td class='bold bold2'>"
                        + formatDoubleWithPrefix(tLiabilities + tNetEquity, userContext.getCurrencyHtmlEntity()) + "</td></tr>");

                // Closes the table body, table and scroll div opened before the ASSETS heading.
                appendString(theHTML, "</tbody></table>"
                        + "</div>");

                // Closes the type-19 account list once the report markup is complete.
                adjs.close();
                break;

            // Modes 4 and 5 add nothing to theHTML, so renderResponse receives an empty body for
            // them.
            case 4:
            case 5:
                break;
            default:
                // Any other mode shows the input form: a search box, a Date dropdown, a
                // ShowAccounts checkbox, and then the fetch form.
                writeSearchBox(theHTML, userContext, servletPath, new String[0]);
              
                // The dropdown is named Date, the same name the report branch reads back with
                // getParam.
                renderDateDropdown(theHTML, userContext, "Date", "", "", translateLabel(userContext, "Date"), true);
                // The checkbox is given the values 1 and 0, matching the == 1 test the report
                // branch applies to ShowAccounts.
                renderCheckboxWithScript(theHTML, userContext, "ShowAccounts", "1","0" , false, "Show Individual Accounts",null, new String[0]);
                writeFetchDataForm(theHTML, userContext, servletPath);
                break;
        }
        // The title joins two translated labels with a space, and appId is passed along with the
        // body.
        renderResponse(request, response, db1, userContext, translateLabel(userContext, "View") + " " + translateLabel(userContext, "Balance Sheet"), theHTML, appId);
    }

    @Override
    public String getServletInfo() {
        // Returns a fixed description string naming this servlet's page.
        return "Servlet/Page Account_BalanceSheet";
    }

    // Replaces the five HTML-special characters with entities and copies every other character
    // unchanged. For example, <a href='x'> becomes &lt;a href=&#39;x&#39;&gt;. A null input
    // returns null.
    private static String encodeHtmlText(String value) {
        if (value == null) {
            return null;
        }
        // The input length is only a starting capacity; each escaped character grows the builder
        // as needed.
        StringBuilder out = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            switch (c) {
                case '&': out.append("&amp;"); break;
                case '<': out.append("&lt;"); break;
                case '>': out.append("&gt;"); break;
                case '"': out.append("&quot;"); break;
                case '\'': out.append("&#39;"); break;
                default: out.append(c);
            }
        }
        return out.toString();
    }
}
