/*
 * Seeds a tenant with a customer, tax settings, two products and their stock, one service, two
 * receipts, an expense and two unpaid invoices, all on the current UTC day. Each test submits one
 * report's search form and compares table rows with sums worked out from that data. The receipts
 * come to 350.5 and the invoices to 1,746 with 120 tax. report fills the form for today, and row
 * picks one table row by its first cell. Two tests add rows dated on other days.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.HashMap;
import java.util.Map;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Element;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The financial reports and analyzers, read back over receipts and an expense written through their pages. */
class ReportsTest {

    static final int ORG = 9821;
    /**
     * Today in UTC, used for both ends of the range and as the first cell of the day's row.
     */
    static final String TODAY = LocalDate.now(ZoneOffset.UTC).toString();
    static AppTestSupport app;
    static AppTestSupport.Browser b;

    @BeforeAll
    static void start() throws Exception {
        app = new AppTestSupport("t_p21").createDatabases();
        app.addOrganisation(ORG, "Report Shop", LocalDate.now().plusDays(30).toString(), "127.0.0.1");
        app.addUser(1, "Secret-1a");
        AppTestSupport.sql("INSERT INTO `" + app.tenant + "`.`customers` (`Title`,`FirstName`,`LastName`,`Status`,`LocationID`,`UserID`) VALUES ('Mr','Ada','Obi',1,1,1)");
        String t = "`" + app.tenant + "`.";
        // VAT of 7.5% is added on top of prices, and invoice discounts are allowed. The invoice
        // sums the tests expect depend on these settings.
        AppTestSupport.sql("UPDATE " + t + "`companypref` SET `TaxEnabled`=1,`VatRate`=7.5,`VatInclusive`=0,`CustomersCanGetDiscountDuringInvoicing`=1,`DirectDiscountEntryAllowed`=1");
        // Each customer gets a matching customers_cust row keyed by __ID.
        AppTestSupport.sql("INSERT INTO " + t + "`customers_cust` (`__ID`) SELECT `ID` FROM " + t + "`customers` WHERE `ID`>0");
        AppTestSupport.sql("INSERT INTO " + t + "`products` (`ID`,`CategoryID`,`ClassID`,`Name`,`Price`,`CPrice`,`Taxable`) VALUES (1,1,1,'Rice',50,40,1),(2,1,1,'Beans',12,8,0)");
        AppTestSupport.sql("INSERT INTO " + t + "`products_cust` (`__ID`) VALUES (1),(2)");
        // The stock costs of 40 and 8 are what the cost-of-sales figures multiply by the
        // quantities sold.
        AppTestSupport.sql("INSERT INTO " + t + "`stocks` (`ID`,`PID`,`WID`,`SupplierID`,`UnitsInStock`,`UnitCostPrice`,`SellingPrice`,`ToGCRate`) VALUES (1,1,1,1,20,40,50,1),(2,2,1,1,30,8,12,1)");
        AppTestSupport.sql("INSERT INTO " + t + "`services` (`ID`,`CategoryID`,`Name`,`Price`,`Taxable`) VALUES (1,1,'Fitting',1500,1)");
        AppTestSupport.sql("INSERT INTO " + t + "`services_cust` (`__ID`) VALUES (1)");
        app.start(true);
        b = app.browser();
        assertEquals("1", b.login(1, "Secret-1a").status());
        for (String[] r : new String[][] {{"100", "Rent"}, {"250.5", "Goods"}}) {
            // Receipts of 100 and 250.5 for customer 1, giving 350.5 for the day.
            AppTestSupport.Reply reply = b.submit("/Sales_ReceiptWrite.jsp", Map.of("CustomerID", "1", "Amount", r[0], "Purpose", r[1]));
            assertEquals("1", reply.status(), reply.toString());
        }
        // An expense of 40, registered through its page.
        AppTestSupport.Reply reply = b.submit("/Fin_ExpensesReg.jsp", Map.of("Amount", "40", "Beneficiary", "Cleaner", "Purpose", "Cleaning"));
        assertEquals("1", reply.status(), reply.toString());
        // two unpaid invoices: 2 Rice at 50 (taxed) and 3 Beans at 12, less 10; one Fitting at 1500 (taxed)
        for (String[] inv : new String[][] {{"1\n1\n2\n50\n1\n50\n0\n_\n1\n2\n3\n12\n0\n12\n0\n_", "2", "10"},
                {"0\n1\n1\n1500\n1\n1500\n0\n_", "1", "0"}}) {
            // Items gives the number of item groups in ItemsData, each group ended by "_".
            reply = b.submit("/Sales_InvoiceWrite.jsp?CustomerID=1", Map.of("ItemsData", inv[0], "Items", inv[1], "Discount", inv[2], "Paid", "0"));
            assertEquals("1", reply.status(), reply.toString());
        }
    }

    @AfterAll
    static void stop() throws Exception {
        app.close();
    }

    /** A report's search form sent for today, one row a day. */
    static String report(String page, String... more) throws Exception {
        // Copied into a HashMap because Map.of is immutable. The extra name/value pairs are put
        // after the defaults, so they can replace them.
        Map<String, String> values = new HashMap<>(Map.of("startDate", TODAY, "stopDate", TODAY, "Grouping", "0"));
        for (int i = 0; i < more.length; i += 2) {
            values.put(more[i], more[i + 1]);
        }
        return b.submit(page, values).body;
    }

    /** The cells of the table row whose first cell reads first. */
    static String row(String html, String first) {
        for (Element tr : Jsoup.parse(html).select("tr")) {
            if (tr.child(0).text().equals(first)) {
                // Returns the row's whole text, with cells joined by spaces.
                return tr.text();
            }
        }
        // When no row matches, the returned message carries the HTML, so a failed assertion shows
        // the page.
        return "no row " + first + " in " + html;
    }

    @Test
    void paymentReceiptsAnalyzerSumsTheDaysReceipts() throws Exception {
        // 100 + 250.5 = 350.5 in today's row.
        assertEquals(TODAY + " 350.5", row(report("/Fin_CashINAnalyzer.jsp"), TODAY));
    }

    @Test
    void weeklyAnalyzerFromASundayKeepsThatSundaysReceipts() throws Exception {
        // 2026-03-01 is a Sunday: its week is the one from Monday 2026-02-23
        AppTestSupport.sql("INSERT INTO `" + app.tenant + "`.`receipts` (`Amount`,`ToGCRate`,`DateTime`,`LocationID`,`UserID`,`Purpose`) VALUES (25,1,'2026-03-01',1,1,'Sunday')");
        // Grouping 1 groups by week, and the Sunday's receipt of 25 must appear in the week 9 row.
        String html = b.submit("/Fin_CashINAnalyzer.jsp", Map.of("startDate", "2026-03-01", "stopDate", "2026-03-07", "Grouping", "1")).body;
        assertTrue(Jsoup.parse(html).select("tr").text().contains("Week 9- Mar 2026 25"), html);
    }

    @Test
    void receiptsVersusExpensesAnalyzerPutsEachBesideTheOther() throws Exception {
        // receipts, expenses, payment vouchers (none: a blank cell)
        assertEquals(TODAY + " 350.5 40", row(report("/Fin_CashIN_ExpenseAnalyzer.jsp"), TODAY));
    }

    @Test
    void cashBookListsEachReceiptAndTotalsThem() throws Exception {
        String html = report("/Reports_CashBook.jsp", "showeachtransaction", "1");
        assertTrue(html.contains("Payment Receipt Cash/Rent") && html.contains("Payment Receipt Cash/Goods"), html);
        // The footer sums the day's two receipts.
        assertEquals("SUMS( " + TODAY + " TO " + TODAY + "): $350.5", Jsoup.parse(html).selectFirst("tfoot tr").text(), html);
    }

    @Test
    void cashBookBringsForwardEqualCashPayoutsOfTwoBooks() throws Exception {
        // an expense and a petty-cash payout of 40 each, paid in cash on a day long before the others
        String t = "`" + app.tenant + "`.";
        AppTestSupport.sql("INSERT INTO " + t + "`expensies` (`Amount`,`ToGCRate`,`FundFrom`,`Approved`,`LocationID`,`DateTime`) VALUES (40,1,0,1,1,'2001-01-01')");
        AppTestSupport.sql("INSERT INTO " + t + "`pettycashitem` (`Amount`,`ToGCRate`,`Type`,`LocationID`,`DateTime`) VALUES (40,1,2,1,'2001-01-01')");
        // The range starts the day after both payouts, so both are brought forward: -40 - 40 =
        // -80.
        String html = b.submit("/Reports_CashBook.jsp", Map.of("startDate", "2001-01-02", "stopDate", "2001-01-02")).body;
        assertEquals("Net B/F: $ -80", Jsoup.parse(html).select("tr:contains(Net B/F)").text(), html);
    }

    @Test
    void locationComparisonShowsTheReceiptsOfTheOffice() throws Exception {
        String html = report("/Reports_PeriodicFsummaryCompareLocation.jsp");
        // The office's receipts row starts with 350.5.
        assertTrue(row(html, "Receipts").startsWith("Receipts $350.5"), html);
    }

    @Test
    void userSalesComparisonReadsTheChosenUsersReceipts() throws Exception {
        assertEquals(TODAY + " 350.5", row(report("/Fin_UserSalesCompare.jsp", "UserID", "1", "CompareBy", "2"), TODAY));
        // Without a UserID the page returns an empty body.
        assertEquals("", report("/Fin_UserSalesCompare.jsp", "CompareBy", "2").trim());
    }

    @Test
    void incomeStatementCountsReceiptsAndOnlyApprovedExpenses() throws Exception {
        String html = report("/Reports_IncomeStatementReceiptExpense.jsp");
        // Profit equals the 350.5 received, so the 40 expense registered in start is not
        // subtracted.
        assertTrue(row(html, "TOTAL PAYMENT RECEIVED:").endsWith("$ 350.5"), html);
        assertTrue(row(html, "PROFIT:").endsWith("$ 350.5"), html);
    }

    @Test
    void invoiceAnalyzersTotalTheInvoicesTheirTaxAndDiscounts() throws Exception {
        // 126 + 7.5 tax and 1500 + 112.5 tax
        assertEquals(TODAY + " 1,746", row(report("/Fin_InvoiceAnalyzer.jsp"), TODAY));
        // Tax for the day is 7.5 + 112.5 = 120.
        assertEquals(TODAY + " 120", row(report("/Fin_VATAnalyzer.jsp"), TODAY));
        // 10 of 1,746 is 0.57%
        assertEquals(TODAY + " 10 0.57", row(report("/Fin_DiscountAnalyzer.jsp"), TODAY));
        // Invoiced and received totals for the day, side by side.
        assertEquals(TODAY + " 1,746 350.5", row(report("/Fin_CashIN_InvoiceAnalyzer.jsp"), TODAY));
    }

    @Test
    void profitAndLossBySalesTakesTheCostOfTheStockSold() throws Exception {
        String html = report("/Reports_IncomeStatementSales.jsp");
        // Sales made are 1,746 less the 120 tax. Gross profit is 1,626 - 104 = 1,522.
        assertTrue(row(html, "SALES MADE").startsWith("SALES MADE $1,626"), html);
        // 2 x 40 + 3 x 8
        assertTrue(row(html, "COST OF SALES").startsWith("COST OF SALES $104"), html);
        assertTrue(row(html, "GROSS PROFIT").startsWith("GROSS PROFIT $1,522"), html);
    }

    @Test
    void profitAndLossBySalesAndStockCountsTheSalesOfAllOffices() throws Exception {
        // the page's form sends no office: every office's sales count
        String html = report("/Reports_IncomeStatementSalesStock.jsp");
        // 1,636 equals the item totals 100 + 36 + 1500, before the discount of 10.
        assertEquals("SALES MADE $ 1,636", row(html, "SALES MADE"), html);
        assertEquals("COST OF GOODS SOLD $ 104", row(html, "COST OF GOODS SOLD"), html);
    }

    @Test
    void userSalesCurveTakesTheCommissionOfEachAmount() throws Exception {
        // no quotations; 10% of 1,746 invoiced and of 350.5 received
        assertEquals(TODAY + " 1,746 174.6 350.5 35.05", row(report("/Fin_UserSalesCurve.jsp", "UserID", "1", "Commission", "10"), TODAY));
    }
}
