/*
 * Drives the accounting pages of a running app over HTTP, one logged-in browser per test, and
 * checks each effect by querying the tenant database directly. All tests share one tenant set up
 * once in start. Accounts therefore get distinct codes, and journals get distinct dates or
 * descriptions, so each check reads only its own rows. The helpers account, journal and balance
 * wrap the create-account form, the journal form and the dated balance table. Report checks turn
 * the returned HTML into text with Jsoup. Only the opening-balance test sets @Order, and its
 * maximum value places it after every other test.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Element;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** Chart of accounts, journal entries, ledger reports, closing entries, fixed assets and budgets. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class LedgerTest {

    /**
     * Organisation number registered for this tenant in start, with its subscription end set
     * thirty days ahead of today.
     */
    static final int ORG = 9804;
    static AppTestSupport app;
    /**
     * Taken once for the class, so every test and helper dates its entries against the same day
     * even if the run crosses midnight.
     */
    static final LocalDate TODAY = LocalDate.now();

    @BeforeAll
    static void start() throws Exception {
        // The databases must exist before the organisation, user and preference rows are written,
        // and app.start comes last so the server comes up on the finished data.
        app = new AppTestSupport("t_p04").createDatabases();
        app.addOrganisation(ORG, "Ledger Shop", TODAY.plusDays(30).toString(), null);
        app.addUser(1, "Ledger-1a");
        // the preference that makes the operational pages post their journals
        AppTestSupport.sql("UPDATE `" + app.tenant + "`.`companypref` SET `AccrualAccounting`=1");
        app.start(true);
    }

    @AfterAll
    static void stop() throws Exception {
        app.close();
    }

    static AppTestSupport.Browser login() throws Exception {
        return app.login(1, "Ledger-1a");
    }

    /**
     * Runs a query on the tenant database and returns its first value as text, or null when no row
     * matches, as the assertNull checks rely on; {t} in the SQL stands for the tenant schema.
     */
    static String q(String sql, Object... values) throws Exception {
        return app.tenantValue(sql, values);
    }

    /**
     * Creates the account through its form and returns its ID by looking it up by Code, so each
     * code must be new to the shared tenant. A refused create fails the test here, with the reply
     * in the message.
     */
    static int account(AppTestSupport.Browser b, String code, String name, int type) throws Exception {
        AppTestSupport.Reply r = b.submit("/Account_Create", Map.of("Code", code, "Name", name, "AccountType", type + ""));
        assertEquals("1", r.status(), r.toString());
        return Integer.parseInt(q("SELECT `ID` FROM {t}.`accounts` WHERE `Code`=?", code));
    }

    /**
     * Joins the account to its account type to read the BaseType, which journal sends with each
     * row as the form does.
     */
    static String baseType(int account) throws Exception {
        return q("SELECT `BaseType` FROM {t}.`accounts`,{t}.`accounttypes` WHERE `AccountType`=`TypeID` AND `ID`=?", account);
    }

    /** Posts a journal entry as its form does: one row per {account, debit, credit} and the empty row the form keeps. */
    static AppTestSupport.Reply journal(AppTestSupport.Browser b, LocalDate date, String description, String amount, Object[]... lines) throws Exception {
        // Repeated field names go into an ordered list of entries rather than a map, so the nth
        // accid[], accidtype[], DR[] and CR[] stay together as row n; a blank string in a line
        // stands for an empty debit or credit cell.
        List<Map.Entry<String, String>> rows = new ArrayList<>();
        for (Object[] l : lines) {
            rows.add(Map.entry("accid[]", l[0] + ""));
            rows.add(Map.entry("accidtype[]", baseType((Integer) l[0])));
            rows.add(Map.entry("DR[]", l[1] + ""));
            rows.add(Map.entry("CR[]", l[2] + ""));
        }
        for (String n : new String[]{"accid[]", "accidtype[]", "DR[]", "CR[]"}) {
            rows.add(Map.entry(n, ""));
        }
        // A null date is sent as an empty ValueDate, which the server refuses with status 0, as
        // the balancing test shows.
        return b.submit("/Account_Journal_Write", Map.of("ValueDate", date == null ? "" : date.toString(),
                "Description", description, "TransactionAmount", amount), rows);
    }

    static double balance(int account, LocalDate asAt) throws Exception {
        // account_bal holds dated running balances, so the balance at a date is the newest row on
        // or before it; an account with no row yet counts as 0.
        String v = q("SELECT `Balance` FROM {t}.`account_bal` WHERE `AccountID`=? AND `Date`<=? ORDER BY `Date` DESC LIMIT 1", account, asAt.toString());
        return v == null ? 0 : Double.parseDouble(v);
    }

    static String text(String html) {
        return Jsoup.parse(html).text();
    }

    @Test
    void accountIsCreatedAndEdited() throws Exception {
        AppTestSupport.Browser b = login();
        // An empty Code is refused with its message before any account is stored.
        assertEquals("Code not provided", b.submit("/Account_Create", Map.of("Code", "", "Name", "Wages")).error());
        int id = account(b, "6100", "Wages", 11);
        // Edit takes the ID in the query string and the changed fields in the body; the CONCAT
        // check shows both Code and Name were replaced.
        AppTestSupport.Reply r = b.submit("/Account_Edit?ID=" + id, Map.of("Code", "6110", "Name", "Wages and Salaries"));
        assertEquals("1", r.status(), r.toString());
        assertEquals("6110 Wages and Salaries", q("SELECT CONCAT(`Code`,' ',`Name`) FROM {t}.`accounts` WHERE `ID`=?", id));
        assertEquals("Account Name not provided", b.submit("/Account_Edit?ID=" + id, Map.of("Name", "")).error());
        assertTrue(text(b.submit("/Account_View", Map.of("rpMode", "1")).body).contains("Wages and Salaries"));
    }

    @Test
    void journalEntryMustBalanceAndMovesBothSides() throws Exception {
        AppTestSupport.Browser b = login();
        int till = account(b, "1010", "Till", 6);
        int loan = account(b, "2510", "Bank Loan", 9);
        LocalDate d = TODAY.minusDays(20);
        // Journal count before the three refused posts; it must be unchanged afterwards, proving
        // none of them wrote a journal.
        String before = q("SELECT COUNT(*) FROM {t}.`account_journal`");
        // Debits of 900 against credits of 800 break the balance rule. The next post balances at
        // 900 but declares 800 as the transaction amount, and the third is balanced but has no
        // date.
        AppTestSupport.Reply r = journal(b, d, "Loan", "900", new Object[]{till, "900", ""}, new Object[]{loan, "", "800"});
        assertEquals("Total Debit amount must be the same as total Credit amount", r.error());
        r = journal(b, d, "Loan", "800", new Object[]{till, "900", ""}, new Object[]{loan, "", "900"});
        assertEquals("Total Debit amount is different from specified transaction amount", r.error());
        r = journal(b, null, "Loan", "900", new Object[]{till, "900", ""}, new Object[]{loan, "", "900"});
        assertEquals("0", r.status(), r.toString());
        assertEquals(before, q("SELECT COUNT(*) FROM {t}.`account_journal`"));

        // A balanced post creates one journal with one entry per line, two here.
        r = journal(b, d, "Loan received", "900", new Object[]{till, "900", ""}, new Object[]{loan, "", "900"});
        assertEquals("1", r.status(), r.toString());
        String id = q("SELECT `ID` FROM {t}.`account_journal` WHERE `Description`='Loan received'");
        assertEquals("2", q("SELECT COUNT(*) FROM {t}.`account_entries` WHERE `JournalID`=?", id));
        // Both balances read 900 although the till was debited and the loan credited, so balances
        // are kept as positive amounts on each account's own side.
        assertEquals(900, balance(till, d));
        assertEquals(900, balance(loan, d));
        // The ledger window starts a day before the entry and ends today, so the balance carried
        // down is the single 900 entry.
        String ledger = text(b.submit("/Account_Ledger", Map.of("rpMode", "1", "AccountID", till + "",
                "startDate", d.minusDays(1).toString(), "stopDate", TODAY.toString())).body);
        assertTrue(ledger.contains("Loan received") && ledger.contains("Balance Carried Down: $900"), ledger);
    }

    @Test
    void reportsReadThePostedEntries() throws Exception {
        AppTestSupport.Browser b = login();
        // an earlier period of its own, so that the other tests' entries are not in its figures
        LocalDate d = TODAY.minusDays(800);
        // The cash flow report runs to the end of d's calendar year and is expected to start on 1
        // January of that year.
        LocalDate yearEnd = LocalDate.of(d.getYear(), 12, 31);
        int cash = account(b, "1020", "Safe", 6);
        int capital = account(b, "3010", "Owner Capital", 12);
        int sales = account(b, "4010", "Shop Sales", 14);
        int rent = account(b, "5010", "Shop Rent", 11);
        // Capital puts 1000 in the safe. The second journal adds 300 to it and 200 of rent,
        // against 500 of sales.
        assertEquals("1", journal(b, d, "Capital", "1000", new Object[]{cash, "1000", ""}, new Object[]{capital, "", "1000"}).status());
        assertEquals("1", journal(b, d.plusDays(2), "Sales less rent", "500", new Object[]{rent, "200", ""},
                new Object[]{cash, "300", ""}, new Object[]{sales, "", "500"}).status());

        // Trial balance at d+2: the debit side is Safe 1000 + 300 = 1300 plus Rent 200, giving
        // 1500; the credit side is Capital 1000 plus Sales 500, also 1500.
        String trial = text(b.submit("/Account_TrialBalance", Map.of("rpMode", "1", "Date", d.plusDays(2).toString())).body);
        assertTrue(trial.contains("1020 Safe $1,300") && trial.contains("5010 Shop Rent $200")
                && trial.contains("Totals $1,500 $1,500"), trial);
        // Profit is sales of 500 less rent of 200, which is 300, and the same 300 must be found in
        // account_netincome for that date.
        String pl = text(b.submit("/Account_ProfitLoss", Map.of("rpMode", "1", "Date", d.plusDays(2).toString(), "ShowAccounts", "1")).body);
        assertTrue(pl.contains("Shop Sales - 4010 500") && pl.contains("Total Operational Expenses: 200")
                && pl.contains("NET INCOME/PROFIT: 300"), pl);
        assertEquals("300", q("SELECT ROUND(`Balance`) FROM {t}.`account_netincome` WHERE `Date`=?", d.plusDays(2).toString()));
        // Assets of 1300 equal capital of 1000 plus the period's 300 of earnings.
        String sheet = text(b.submit("/Account_BalanceSheet", Map.of("rpMode", "1", "Date", d.plusDays(2).toString(), "ShowAccounts", "1")).body);
        assertTrue(sheet.contains("Total ASSETS: $1,300") && sheet.contains("Period's Earnings/Net-Income $300")
                && sheet.contains("Total LIABILITIES and EQUITY: $1,300"), sheet);
        String flow = text(b.submit("/Account_CashFlow", Map.of("rpMode", "1", "stopDate", yearEnd.toString())).body);
        assertTrue(flow.contains(d.getYear() + "-01-01 to " + yearEnd) && flow.contains("Net Income: $300"), flow);
        // The comparison report is posted with no date and must still show the column ending on
        // d's year end with the 500 of sales.
        String compare = text(b.submit("/Account_ProfitLossCompare", Map.of("rpMode", "1", "ShowAccounts", "1")).body);
        assertTrue(compare.contains(yearEnd + " REVENUES: Shop Sales - 4010 500"), compare);
        // The window from d to d+3 holds exactly this test's two journals.
        String view = text(b.submit("/Account_Journal_View", Map.of("rpMode", "1", "startDate", d.toString(), "stopDate", d.plusDays(3).toString())).body);
        assertTrue(view.contains("Sales less rent") && view.contains("Total Records: 2"), view);
    }

    /**
     * Inserts 105 journals straight into the table, one per row of the tenant's seq_1_to_105
     * table. Their IDs run from 100001 to 100105 and their date is 2001-01-01, which no other test
     * uses.
     */
    @Test
    void journalListPagesPastAHundredEntries() throws Exception {
        // one day with more entries than a page shows
        AppTestSupport.sql("INSERT INTO `" + app.tenant + "`.`account_journal` (`ID`,`TransactionAmount`,`Description`,`ValueDate`,`DateTimeEntry`)"
                + " SELECT 100000+`seq`,1,'Paged','2001-01-01','2001-01-01' FROM `" + app.tenant + "`.`seq_1_to_105`");
        try {
            String view = text(login().submit("/Account_Journal_View", Map.of("rpMode", "1", "startDate", "2001-01-01", "stopDate", "2001-01-01")).body);
            // The list stops at 100 rows per page: the pager reports all 105 rows, while the
            // record total counts only the rows shown.
            assertTrue(view.contains("Showing rows 1 to 100 of 105") && view.contains("Total Records: 100"), view);
        } finally {
            // Removes the inserted rows by their ID range even when the check fails, so later
            // counts and reports don't include them.
            AppTestSupport.sql("DELETE FROM `" + app.tenant + "`.`account_journal` WHERE `ID`>100000");
        }
    }

    @Test
    void revertedJournalRestoresTheBalances() throws Exception {
        AppTestSupport.Browser b = login();
        int a = account(b, "1030", "Petty Till", 6);
        int c = account(b, "4020", "Tips", 13);
        LocalDate d = TODAY.minusDays(10);
        // Two tip journals on consecutive days: before the delete, the till reads 70 at d and 70 +
        // 30 = 100 at d+1.
        journal(b, d, "Tips kept", "70", new Object[]{a, "70", ""}, new Object[]{c, "", "70"});
        journal(b, d.plusDays(1), "More tips", "30", new Object[]{a, "30", ""}, new Object[]{c, "", "30"});
        String id = q("SELECT `ID` FROM {t}.`account_journal` WHERE `Description`='Tips kept'");
        // Deleting takes two requests: a GET that shows the journal by its description, then a
        // POST carrying the Reason.
        assertTrue(text(b.get("/Account_Journal_Del?_noUI=1&ID=" + id).body()).contains("Tips kept"));
        b.submit("/Account_Journal_Del?ID=" + id, Map.of("Reason", "posted twice"));
        assertNull(q("SELECT `ID` FROM {t}.`account_journal` WHERE `ID`=?", id));
        assertEquals("0", q("SELECT COUNT(*) FROM {t}.`account_entries` WHERE `JournalID`=?", id));
        // At d the till falls back to 0, and at d+1 to the 30 of the later journal, so the
        // balances after the removed entry were recalculated and not just the day itself.
        assertEquals(0, balance(a, d));
        assertEquals(30, balance(a, d.plusDays(1)));
        assertEquals(30, balance(c, d.plusDays(1)));
    }

    @Test
    void closingEntryMovesIncomeAndExpensesToRetainedEarnings() throws Exception {
        AppTestSupport.Browser b = login();
        int cash = account(b, "1040", "Drawer", 6);
        int fees = account(b, "4030", "Fees", 14);
        int power = account(b, "5020", "Power", 11);
        journal(b, TODAY.minusDays(3), "Fees less power", "400", new Object[]{cash, "250", ""},
                new Object[]{power, "150", ""}, new Object[]{fees, "", "400"});
        // Starting balance of account 28, which must rise by exactly the amount closed.
        double retained = balance(28, TODAY);
        // Net adds the balances of all accounts of types 13 and 14 and subtracts those of types
        // 10, 11, 17, 18, 20 and 21. It covers every account in the tenant, so entries from tests
        // run before this one count too. With only this test's accounts it would be 400 − 150 =
        // 250.
        double net = 0;
        for (String id : q("SELECT GROUP_CONCAT(`ID`) FROM {t}.`accounts` WHERE `AccountType` IN (13,14)").split(",")) {
            net += balance(Integer.parseInt(id), TODAY);
        }
        for (String id : q("SELECT GROUP_CONCAT(`ID`) FROM {t}.`accounts` WHERE `AccountType` IN (10,11,17,18,20,21)").split(",")) {
            net -= balance(Integer.parseInt(id), TODAY);
        }
        // The closing page is fetched with _noUI and parsed for its form, and every named input is
        // copied with its value, so the post sends back exactly what the page offered.
        String page = b.get("/Account_DoClosingEntry?_noUI=1&rpMode=1&Description=Year&PeriodEnding=" + TODAY).body();
        Element form = Jsoup.parse(page).selectFirst("form");
        List<Map.Entry<String, String>> fields = new ArrayList<>();
        for (Element e : form.select("input[name]")) {
            fields.add(Map.entry(e.attr("name"), e.attr("value")));
        }
        // net + "" gives Java's text for a double, for example "250.0", which the form's
        // retainedpost value must match exactly.
        assertTrue(fields.contains(Map.entry("retainedpost", net + "")), fields.toString());
        // fees earned while the form is open are closed with the rest
        journal(b, TODAY.minusDays(1), "Late fees", "100", new Object[]{cash, "100", ""}, new Object[]{fees, "", "100"});
        // The post follows the late journal, so the closing must use balances at posting time.
        // Fees and power end at 0, and account 28 and the closing journal both carry net + 100,
        // e.g. 250 + 100 = 350 in the example above.
        b.post("/" + form.attr("action"), fields);
        assertEquals("1", q("SELECT `ClosingEntry` FROM {t}.`account_journal` WHERE `Description` LIKE 'Closing entry for period: Year%'"));
        assertEquals(0, balance(fees, TODAY));
        assertEquals(0, balance(power, TODAY));
        assertEquals(retained + net + 100, balance(28, TODAY), 0.001);
        assertEquals(net + 100, Double.parseDouble(q("SELECT `TransactionAmount` FROM {t}.`account_journal` WHERE `ClosingEntry`=1")), 0.001);
    }

    @Test
    void fixedAssetIsRegisteredDepreciatedEditedAndDisposed() throws Exception {
        AppTestSupport.Browser b = login();
        int depreciation = account(b, "6200", "Depreciation", 20);
        // Parallel arrays read by position: journal type 25 maps debit account 1 and credit
        // account 5, and type 26 maps the new depreciation account as debit and account 27 as
        // credit.
        List<Map.Entry<String, String>> mapping = List.of(Map.entry("JournalType[]", "25"), Map.entry("Debit[]", "1"), Map.entry("Credit[]", "5"),
                Map.entry("JournalType[]", "26"), Map.entry("Debit[]", depreciation + ""), Map.entry("Credit[]", "27"));
        assertEquals("1", b.submit("/Account_Mapping", Map.of(), mapping).status());
        assertEquals("1", q("SELECT `DebitMode` FROM {t}.`account_mapping` WHERE `JournalType`=26 AND `Debit`=?", depreciation));

        LocalDate bought = TODAY.minusDays(200);
        String past = TODAY.minusDays(30).toString();
        String future = TODAY.plusDays(100).toString();
        // A missing purchase date is refused even with the other fields present.
        AppTestSupport.Reply r = b.submit("/Fin_FixedAssetsReg", Map.of("MakeModel", "Van", "DatePurchased", "", "Amount", "1200"));
        assertEquals("Date Purchased not provided", r.error());
        // Registered at 1200 with two scheduled depreciations of 200, one thirty days back and one
        // a hundred days ahead. The purchase posts a type 25 journal for 1200, and each
        // depreciation row gets its own journal.
        r = b.submit("/Fin_FixedAssetsReg", Map.of("DeptID", "1", "AssetClass", "Vehicles", "MakeModel", "Van", "DatePurchased", bought.toString(),
                "Amount", "1200", "ApprDepr", "1", "Method", "0", "UsefullLIfeSpanYears", "3"),
                List.of(Map.entry("DepreDate[]", past), Map.entry("DepAmount[]", "200"), Map.entry("DepreDate[]", future), Map.entry("DepAmount[]", "200")));
        assertEquals("1", r.status(), r.toString());
        String id = q("SELECT MAX(`ID`) FROM {t}.`fixedassets`");
        assertEquals("1200", q("SELECT ROUND(`TransactionAmount`) FROM {t}.`account_journal` WHERE `JournalType`=25 AND `SourceID`=?", id));
        assertEquals("2", q("SELECT COUNT(*) FROM {t}.`fixedassets_depre` d JOIN {t}.`account_journal` j ON j.`ID`=d.`JournalID` WHERE `AssetID`=?", id));
        // Current value counts only the depreciation already past: 1200 − 200 = 1000.
        assertTrue(text(b.get("/Fin_FixedAssetsDetails?_noUI=1&ID=" + id).body()).contains("Current Value: $1,000"));

        // Editing to 1500 with two rows of 300 rewrites the journals: the purchase journal becomes
        // 1500 and the depreciation journals sum to 600. Balances as of today or yesterday count
        // only the past row, so 300 shows on account 27 and on the depreciation account.
        r = b.submit("/Fin_FixedAssetsEdit?ID=" + id, Map.of("Amount", "1500", "Method", "0"),
                List.of(Map.entry("DepreDate[]", past), Map.entry("DepAmount[]", "300"), Map.entry("DepreDate[]", future), Map.entry("DepAmount[]", "300")));
        assertEquals("1", r.status(), r.toString());
        assertEquals("1500", q("SELECT ROUND(`TransactionAmount`) FROM {t}.`account_journal` WHERE `JournalType`=25 AND `SourceID`=?", id));
        assertEquals("600", q("SELECT ROUND(SUM(`TransactionAmount`)) FROM {t}.`account_journal` WHERE `JournalType`=26 AND `SourceID`=?", id));
        assertEquals(300, balance(27, TODAY));
        assertEquals(300, balance(depreciation, TODAY.minusDays(1)));
        assertTrue(text(b.submit("/Fin_FixedAssetsView", Map.of("rpMode", "1")).body).contains("Van"));

        // sold above its book value of 1200: the gain is 100, the depreciation not yet due is reverted
        r = b.submit("/Fin_FixedAssetsDispose?ID=" + id, Map.of("Doption", "1", "SoldValue", "1300"));
        assertEquals("0", q("SELECT `Status` FROM {t}.`fixedassets` WHERE `ID`=?", id));
        // Only the past depreciation row is left after the sale.
        assertEquals("1", q("SELECT COUNT(*) FROM {t}.`fixedassets_depre` WHERE `AssetID`=?", id));
        String disposal = q("SELECT `ID` FROM {t}.`account_journal` WHERE `Description`=?", "Sale/Disposal of Fixed Asset with ID: " + id);
        // The four amounts balance as 1300 + 300 = 1500 + 100. These are the sale value and the
        // 300 already on account 27, against the 1500 cost on account 1 and the 100 on account 19.
        // Accounts 1 and 27 then read 0.
        assertEquals("1:1500 7:1300 19:100 27:300", q("SELECT GROUP_CONCAT(`AccountID`,':',ROUND(`Amount`) ORDER BY `AccountID` SEPARATOR ' ') "
                + "FROM {t}.`account_entries` WHERE `JournalID`=?", disposal));
        assertEquals(0, balance(1, TODAY));
        assertEquals(0, balance(27, TODAY));
        assertEquals(100, balance(19, TODAY));
    }

    @Test
    void budgetIsWrittenListedPrintedAndEdited() throws Exception {
        AppTestSupport.Browser b = login();
        // The budget period is the current calendar month, from its first day to the day before
        // the next month's first day.
        String start = TODAY.withDayOfMonth(1).toString();
        String stop = TODAY.withDayOfMonth(1).plusMonths(1).minusDays(1).toString();
        // ItemsData is newline-separated with four lines per item; the stored rows show the first
        // line of each group as the Type and the fourth as the Amount, e.g. 2,0,0,2000 becomes
        // 2:2000.
        assertEquals("Description not provided", b.submit("/Fin_BudgetWrite", Map.of("Description", "", "Items", "0", "ItemsData", "2\n0\n0\n2000")).error());
        AppTestSupport.Reply r = b.submit("/Fin_BudgetWrite", Map.of("Description", "Month plan", "startDate", start, "stopDate", stop,
                "TargetSales", "5000", "TargetExpense", "800", "Items", "1", "ItemsData", "2\n0\n0\n2000\n0\n1\n0\n500"));
        assertEquals("1", r.status(), r.toString());
        String id = q("SELECT `ID` FROM {t}.`company_budget` WHERE `Description`='Month plan'");
        assertEquals("2:2000 0:500", q("SELECT GROUP_CONCAT(`Type`,':',ROUND(`Amount`) ORDER BY `ID` SEPARATOR ' ') FROM {t}.`company_budgetitem` WHERE `BID`=?", id));
        String list = text(b.submit("/Fin_BudgetView", Map.of("rpMode", "1", "startDate", start, "stopDate", stop)).body);
        assertTrue(list.contains("Month plan") && list.contains("$5,000"), list);
        String print = text(b.get("/Fin_BudgetPrinter?_noUI=1&ID=" + id).body());
        assertTrue(print.contains("Type: Global") && print.contains("BUDGET: $ 5,000"), print);
        // Editing replaces the item list: after one 2500 item is posted, the 2000 and 500 rows are
        // gone.
        r = b.submit("/Fin_BudgetEdit?ID=" + id, Map.of("Description", "Month plan B", "Items", "0", "ItemsData", "2\n0\n0\n2500"));
        assertEquals("1", r.status(), r.toString());
        assertEquals("2:2500", q("SELECT GROUP_CONCAT(`Type`,':',ROUND(`Amount`)) FROM {t}.`company_budgetitem` WHERE `BID`=?", id));
        assertEquals("Month plan B", q("SELECT `Description` FROM {t}.`company_budget` WHERE `ID`=?", id));
    }

    @Test
    void budgetItemKeepsTheCentsOfItsAmount() throws Exception {
        AppTestSupport.Reply r = login().submit("/Fin_BudgetWrite", Map.of("Description", "Cents plan", "startDate", TODAY.toString(),
                "stopDate", TODAY.toString(), "Items", "1", "ItemsData", "2\n0\n0\n1250.75"));
        assertEquals("1", r.status(), r.toString());
        // The stored amount keeps its two decimals, so the item amount is not rounded to whole
        // units.
        assertEquals("1250.75", q("SELECT `Amount` FROM {t}.`company_budgetitem` WHERE `BID`=(SELECT `ID` FROM {t}.`company_budget` WHERE `Description`='Cents plan')"));
    }

    /** Last: the opening-balance job starts the ledger over. */
    @Test
    @Order(Integer.MAX_VALUE)
    void openingBalancesAreTakenFromTheOperationalRecords() throws Exception {
        AppTestSupport.Browser b = login();
        // A bank account holding 2500 and 400 of banked cash at rate 1 against bank account 1 are
        // written directly, so the job has operational records to read.
        AppTestSupport.sql("INSERT INTO `" + app.tenant + "`.`bankacc` (`Currency`,`CurrentBal`) VALUES (0,2500)");
        AppTestSupport.sql("INSERT INTO `" + app.tenant + "`.`bankedcash` (`Currency`,`Amount`,`ToGCRate`,`BankAccID`) VALUES (0,400,1,1)");
        // The GET alone runs the job, and its results are read from the tenant tables.
        b.get("/Account_Journal_Initial?_noUI=1");
        assertEquals("2500", q("SELECT ROUND(`TransactionAmount`) FROM {t}.`account_journal` WHERE `Description`='Current Balances in Bank Accounts'"));
        assertEquals("-400", q("SELECT ROUND(`TransactionAmount`) FROM {t}.`account_journal` WHERE `Description`='Current Cash at Hand'"));
        // Account 5 takes the bank's 2500, account 4 the −400 of cash, and account 15 their sum,
        // 2500 − 400 = 2100.
        assertEquals(2500, balance(5, TODAY));
        assertEquals(-400, balance(4, TODAY));
        assertEquals(2100, balance(15, TODAY));
        assertNotEquals("0", q("SELECT COUNT(*) FROM {t}.`account_journal`"));
        // The depreciation row left by the fixed asset test is gone, while new journals were still
        // written.
        assertEquals("0", q("SELECT COUNT(*) FROM {t}.`fixedassets_depre`"));
    }
}
