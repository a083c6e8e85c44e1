/*
 * Checks the home page widgets and the sales target pages against a shop state built once in
 * start: two customers, one product sold at 50 with cost 40, and two invoices written through the
 * invoice page, one paid and one on credit and overdue. Most tests read a widget with _noUI=1 and
 * pick one table row with row, so the asserted figures follow from those 500 of sales. All tests
 * share that state, and the one that adds a customer deletes it again in a finally block.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.Map;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Element;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The home page's widgets and the sales targets, over invoices, a receipt and targets written through their pages. */
class DashboardTest {

    static final int ORG = 9822;
    /**
     * Dates here are taken in UTC for the birthday, due-date and month checks.
     */
    static final LocalDate TODAY = LocalDate.now(ZoneOffset.UTC);
    static AppTestSupport app;
    static AppTestSupport.Browser b;
    /**
     * Backquoted tenant schema followed by a dot, put in front of table names in direct SQL.
     */
    static String t;

    @BeforeAll
    static void start() throws Exception {
        app = new AppTestSupport("t_p22").createDatabases();
        app.addOrganisation(ORG, "Target Shop", LocalDate.now().plusDays(30).toString(), "127.0.0.1");
        app.addUser(1, "Secret-1a");
        t = "`" + app.tenant + "`.";
        AppTestSupport.sql("UPDATE " + t + "`companypref` SET `TaxEnabled`=0,`CustomersMakePaymentsDuringInvoicing`=1,`ExpenseAutoApproved`=1");
        // Customer 1's date of birth is exactly 30 years before today, so its birthday is today;
        // customer 2's is 1 January.
        AppTestSupport.sql("INSERT INTO " + t + "`customers` (`ID`,`Title`,`FirstName`,`LastName`,`Status`,`LocationID`,`UserID`,`DateOfBirth`)"
                + " VALUES (1,'Mr','Ada','Obi',1,1,1,?),(2,'Mrs','Bola','Eze',1,1,1,'1990-01-01')", TODAY.minusYears(30).toString());
        AppTestSupport.sql("INSERT INTO " + t + "`customers_cust` (`__ID`) VALUES (1),(2)");
        AppTestSupport.sql("INSERT INTO " + t + "`products` (`ID`,`CategoryID`,`ClassID`,`Name`,`Price`,`CPrice`,`Taxable`) VALUES (1,1,1,'Rice',50,40,0)");
        AppTestSupport.sql("INSERT INTO " + t + "`products_cust` (`__ID`) VALUES (1)");
        // 20 units in stock at cost 40 and price 50 cover the 10 sold below.
        AppTestSupport.sql("INSERT INTO " + t + "`stocks` (`ID`,`PID`,`WID`,`SupplierID`,`UnitsInStock`,`UnitCostPrice`,`SellingPrice`,`ToGCRate`) VALUES (1,1,1,1,20,40,50,1)");
        app.start(true);
        b = app.browser();
        assertEquals("1", b.login(1, "Secret-1a").status());
        // customer 1 buys 4 Rice and pays; customer 2 buys 6 Rice on credit, due 10 days ago
        for (String[] inv : new String[][] {{"1", "4", "200", ""}, {"2", "6", "0", TODAY.minusDays(10).toString()}}) {
            // Each row gives customer ID, quantity, amount paid and due date: 4 × 50 = 200 is paid
            // in full, and 6 × 50 = 300 is left owing with 0 paid.
            AppTestSupport.Reply r = b.submit("/Sales_InvoiceWrite.jsp?CustomerID=" + inv[0],
                    Map.of("ItemsData", "1\n1\n" + inv[1] + "\n50\n0\n50\n0\n_", "Items", "1", "Paid", inv[2], "DPaymentDue", inv[3]));
            assertEquals("1", r.status(), r.toString());
        }
    }

    @AfterAll
    static void stop() throws Exception {
        app.close();
    }

    /** The cells of the table row whose cell at index col reads text. */
    static String row(String html, int col, String text) {
        for (Element tr : Jsoup.parse(html).select("tr")) {
            // The size check skips rows too short to have a cell at col.
            if (tr.children().size() > col && tr.child(col).text().equals(text)) {
                return tr.text();
            }
        }
        // The fallback text starts with "no row", so a startsWith check on it fails instead of
        // throwing.
        return "no row " + text + " in " + html;
    }

    /** A target view's search form for this month, comparing invoice amounts. */
    static String targetView(String page) throws Exception {
        // The month is zero-padded to two digits, e.g. 3 becomes 03.
        return b.submit(page, Map.of("Month", String.format("%02d", TODAY.getMonthValue()), "Year", TODAY.getYear() + "", "CompareBy", "1")).body;
    }

    @Test
    void userTargetSetDailyIsTrackedAgainstTheMonthsInvoices() throws Exception {
        String page = b.submit("/Target_User_Manage.jsp", Map.of("MID", "1", "Daily", "100")).body;
        assertTrue(page.contains("Sales target for User with ID: 1  updated"), page);
        // weekly is 7 days of the daily target, monthly 4 weeks
        assertEquals("100,700,2800", AppTestSupport.value("SELECT `SalesTargets` FROM " + t + "`users` WHERE `UID`=1"));
        // month target 2,800, 500 invoiced: 18%, 2,300 to go
        String widget = row(b.get("/Dash_MySalesTarget.jsp?_noUI=1").body(), 0, "1");
        // The trailing 700 and 100 are the weekly and daily targets; 500 / 2,800 is 17.9 percent,
        // shown rounded.
        assertTrue(widget.startsWith("1 Mr Test User1 2,800 500 18 2,300 700 100"), widget);
        String view = row(targetView("/Target_User_View.jsp"), 0, "1");
        assertTrue(view.startsWith("1 Mr Test User1 2,800 500 18 2,300"), view);
    }

    @Test
    void customerTargetFromItsAddFormIsTrackedAgainstTheCustomersInvoices() throws Exception {
        String page = b.submit("/Target_Customer_Manage.jsp", Map.of("MID", "2", "Weekly", "700")).body;
        assertTrue(page.contains("with ID: 2  updated"), page);
        // Only the weekly 700 was given, yet the stored targets equal the daily-only case: 700 / 7
        // = 100 daily, 4 × 700 monthly. Customer 2's 300 / 2,800 is 10.7 percent, shown as 11.
        assertEquals("100,700,2800", AppTestSupport.value("SELECT `SalesTargets` FROM " + t + "`customers` WHERE `ID`=2"));
        // customer 2 bought 300 of the 500
        assertTrue(row(targetView("/Target_Customer_View.jsp"), 0, "2").startsWith("2 Mrs Bola Eze 2,800 300 11 2,500"));
    }

    @Test
    void officeTargetIsTrackedOnTheHomePageWidget() throws Exception {
        // Only the monthly figure is given; 35 and 245 match 1000 spread over 28 days with the
        // fraction dropped, and 7 such days.
        b.submit("/Target_Location_Manage.jsp", Map.of("LocationID", "1", "Monthly", "1000"));
        assertEquals("35,245,1000", AppTestSupport.value("SELECT `SalesTargets` FROM " + t + "`off_locations` WHERE `ID`=1"));
        // 500 invoiced against 1,000 gives 50 percent, with 500 to go.
        assertTrue(row(b.get("/Dash_MyLocationSalesTarget.jsp?_noUI=1").body(), 0, "1").startsWith("1 Head Office 1,000 500 50 500"));
    }

    @Test
    void owingAndBirthdayWidgetsListTheirCustomers() throws Exception {
        String owing = b.get("/Dash_CustomerOwing.jsp?_noUI=1").body();
        // The raw HTML is searched, so the name appears with two spaces and the amount with the
        // dollar entity; customer 1 paid in full and is not listed.
        assertTrue(owing.contains("Bola  Eze") && owing.contains("&#36; -300"), owing);
        assertTrue(!owing.contains("Ada Obi"), owing);
        // the unpaid invoice 10 days past its due date falls in the second week
        Element aged = Jsoup.parse(b.get("/Dash_AgingInvoiceSummary.jsp?_noUI=1").body()).selectFirst("tbody tr");
        assertEquals("2|$300", aged.child(0).text() + "|" + aged.child(3).text(), aged.outerHtml());
        String birthdays = b.get("/Dash_CustomerBirthDay.jsp?_noUI=1").body();
        assertTrue(row(birthdays, 0, "Mr Ada Obi").startsWith("Mr Ada Obi"), birthdays);
        // Customer 2's birthday, 1 January, can only be listed in January.
        assertTrue(!birthdays.contains("Bola") || TODAY.getMonthValue() == 1, birthdays);
    }

    @Test
    void owingAndBirthdayWidgetsShowNamesWithMarkupAsText() throws Exception {
        // as the customer import stores it: the text as typed
        AppTestSupport.sql("INSERT INTO " + t + "`customers` (`ID`,`Title`,`FirstName`,`LastName`,`CompanyName`,`Status`,`LocationID`,`UserID`,`CurrentBal`,`DateOfBirth`)"
                + " VALUES (3,'Mr','<b>Ann</b>','Obi','<b>R&D</b>',1,1,1,-50,?)", TODAY.minusYears(20).toString());
        AppTestSupport.sql("INSERT INTO " + t + "`customers_cust` (`__ID`) VALUES (3)");
        // The names and company carry raw tags and an ampersand; the pages must escape them, so no
        // <b> reaches the HTML while the text still reads R&D.
        try {
            String owing = b.get("/Dash_CustomerOwing.jsp?_noUI=1").body();
            assertTrue(!owing.contains("<b>") && AppTestSupport.text(owing).contains("R&D"), owing);
            String birthdays = b.get("/Dash_CustomerBirthDay.jsp?_noUI=1").body();
            assertTrue(!birthdays.contains("<b>") && AppTestSupport.text(birthdays).contains("R&D"), birthdays);
        } finally {
            // Customer 3 is removed so the customer count and owing list seen by the other tests
            // stay as start built them.
            AppTestSupport.sql("DELETE FROM " + t + "`customers` WHERE `ID`=3");
        }
    }

    @Test
    void salesRevenueAndStatisticsCountTheSales() throws Exception {
        // 10 Rice sold at 50, bought at 40
        assertEquals("Today ($) $500 $400 $100 $100", row(b.get("/Dash_SalesRevenueProfit.jsp?_noUI=1").body().replace("&#36;", "$"), 0, "Today ($)"));
        // The revenue row above reads revenue 500, cost 400 and profit 100, with the dollar entity
        // turned into $ first.
        String stats = b.get("/Dash_GenStatistics.jsp?_noUI=1").body();
        assertEquals("Total Customer: 2", row(stats, 0, "Total Customer:"), stats);
        String day = b.get("/Dash_DFinSummary.jsp?_noUI=1").body().replace("&#36;", "$");
        // The day summary shows the 500 of sales and the 200 actually received.
        assertTrue(day.contains("$500") && day.contains("$200"), day);
    }

    @Test
    void monthlySummaryCountsTheExpensesFromTheFirstOfTheMonth() throws Exception {
        // On the 1st this test is skipped.
        assumeTrue(TODAY.getDayOfMonth() > 1, "no day of this month before today");
        AppTestSupport.Reply r = b.submit("/Fin_ExpensesReg.jsp", Map.of("DateTime", TODAY.withDayOfMonth(1).toString(), "Amount", "45",
                "Beneficiary", "Cleaner", "Purpose", "Cleaning"));
        assertEquals("1", r.status(), r.toString());
        Element month = Jsoup.parse(b.get("/Dash_MnthlyFinSummary.jsp?_noUI=1").body()).selectFirst("tbody tr");
        // the expenses (cash) and cash balance cells, as the periodic summary shows them for the 1st to today
        assertEquals("$45 $155", month.child(8).text() + " " + month.child(14).text(), month.outerHtml());
        // The whole row must equal the first row of the periodic summary for the 1st to today.
        assertEquals(Jsoup.parse(b.get("/Dash_PFinSummary.jsp?_noUI=1&startDate=" + TODAY.withDayOfMonth(1) + "&stopDate=" + TODAY).body())
                .selectFirst("tbody tr").text(), month.text());
    }

    @Test
    void chartWidgetsOpenFromTheirDashboardEntries() throws Exception {
        for (String url : new String[] {"Dash_TFSChart.jsp?%", "Dash_TFSChart2.jsp?%"}) {
            // Each widget's URL, query string included, is read from the admin database's
            // dashboard entries by the LIKE pattern, so the stored entry is what gets opened.
            String entry = AppTestSupport.value("SELECT `Url` FROM `" + app.admin + "`.`dashboards` WHERE `Url` LIKE ?", url);
            String html = b.get("/" + entry).body().replace("&#36;", "$");
            assertTrue(html.contains("drawTFSChart(") && html.contains("$500"), html);
        }
    }

    @Test
    void bankAndRequisitionWidgetsShowWhatTheirPagesRegistered() throws Exception {
        assertEquals("1", b.submit("/Fin_BankAccCreate.jsp", Map.of("AccName", "Main", "AccNumber", "0123", "BankName", "First Bank", "CurrentBal", "1000")).status());
        assertEquals("1", b.submit("/Fin_BankedCashReg.jsp", Map.of("Amount", "300", "BankAccID", "1", "DateDeposited", TODAY.toString(),
                "Depositor", "<b>Cashier</b>", "RefNo", "R-1")).status());
        // The account opened with 1000 shows 1,300 after the 300 lodgment.
        assertEquals("Balance Acc Number Bank Name $ 1,300 0123 First Bank", Jsoup.parse(b.get("/Dash_BankAccView.jsp?_noUI=1").body()).text());
        // the depositor's text is shown as text, not as markup
        String lodgments = b.get("/Dash_BankedCash_View.jsp?_noUI=1").body();
        // The lodgment row is found by its second cell, which shows the account as ID and name.
        assertTrue(row(lodgments, 1, "1 : Main").contains("$ 300") && !lodgments.contains("<b>"), lodgments);
        assertEquals("1", b.submit("/Fin_RequisitionWrite.jsp", Map.of("Qty", "2", "UnitPrice", "30", "Amount", "60", "Description", "Paper",
                "DeadLine", TODAY.toString(), "Requester", "Clerk")).status());
        // 2 × 30 = 60 is shown for the requisition.
        assertTrue(row(b.get("/Dash_Requisitionview.jsp?_noUI=1").body(), 0, "Paper").startsWith("Paper $ 60"));
    }
}
