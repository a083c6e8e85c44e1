/*
 * Exercises the expense and payment-voucher pages through logged-in sessions and checks the tenant
 * rows, bank balances and ledger balances they change. start turns on accrual accounting, adds the
 * expense account and maps the journal types used by expenses and vouchers, then starts the server
 * and creates one expense category whose sub-category every expense here uses. The helpers create
 * bank accounts, suppliers and expenses through their pages and look each new row up again by a
 * value the caller makes distinct, since all tests share one database. ledger reads an account's
 * latest balance so tests can compare it before and after.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.LocalDate;
import java.util.Map;

import org.jsoup.Jsoup;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Expenses, their categories and approval, and payment vouchers. */
class ExpensesTest {

    static final int ORG = 9815;
    /**
     * Account ID of the expense account added in start, the debit of journal types 1 and 2.
     */
    static final int EXPENSES = 40;
    static AppTestSupport app;
    /**
     * IDs of the category created in start and of the sub-category read back for it; every expense
     * helper call files under these.
     */
    static String category;
    static String subcategory;
    /**
     * Today's date in the machine's zone, in ISO form, used as every form date.
     */
    static final String TODAY = LocalDate.now().toString();

    @BeforeAll
    static void start() throws Exception {
        app = new AppTestSupport("t_p15").createDatabases();
        app.addOrganisation(ORG, "Spend Shop", LocalDate.now().plusDays(30).toString(), null);
        app.addUser(1, "Spend-1a");
        String t = "`" + app.tenant + "`";
        AppTestSupport.sql("UPDATE " + t + ".`companypref` SET `AccrualAccounting`=1");
        AppTestSupport.sql("INSERT INTO " + t + ".`accounts` (`ID`,`Code`,`Name`,`AccountType`) VALUES (?,'5100','Expenses',11)", EXPENSES);
        // expenses debit the expense account and credit cash (1) or the bank (2); vouchers to suppliers debit the payables
        AppTestSupport.sql("UPDATE " + t + ".`account_mapping` SET `Debit`=?,`DebitMode`=1,`Credit`=4,`CreditMode`=0 WHERE `JournalType`=1", EXPENSES);
        AppTestSupport.sql("UPDATE " + t + ".`account_mapping` SET `Debit`=?,`DebitMode`=1,`Credit`=5,`CreditMode`=0 WHERE `JournalType`=2", EXPENSES);
        AppTestSupport.sql("UPDATE " + t + ".`account_mapping` SET `Debit`=6,`DebitMode`=0,`Credit`=4,`CreditMode`=0 WHERE `JournalType`=13");
        AppTestSupport.sql("UPDATE " + t + ".`account_mapping` SET `Debit`=6,`DebitMode`=0,`Credit`=5,`CreditMode`=0 WHERE `JournalType`=14");
        app.start(true);
        // The category is added through its page; the sub-category is then found by its
        // CategoryID, so the page must create one along with the category.
        login().post("/Fin_ExpensesCategory", Map.of("_noUI", "1", "Addcategory", "1", "Name", "Running costs"));
        category = q("SELECT `ID` FROM {t}.`expense_category` WHERE `Name`='Running costs'");
        subcategory = q("SELECT `ID` FROM {t}.`expense_subcategory` WHERE `CategoryID`=?", category);
    }

    @AfterAll
    static void stop() throws Exception {
        app.close();
    }

    static AppTestSupport.Browser login() throws Exception {
        return app.login(1, "Spend-1a");
    }

    static String q(String sql, Object... values) throws Exception {
        return app.tenantValue(sql, values);
    }

    static String bankAccount(AppTestSupport.Browser b, String number, String balance) throws Exception {
        assertEquals("1", b.submit("/Fin_BankAccCreate", Map.of("BankName", "Bank", "AccName", "Shop", "AccNumber", number,
                "CurrentBal", balance)).status());
        // The new account is found by its AccNumber, so each caller passes a number no other test
        // uses.
        return q("SELECT `ID` FROM {t}.`bankacc` WHERE `AccNumber`=?", number);
    }

    static String bank(String account) throws Exception {
        // The balance is rounded to a whole number, so checks compare strings such as 920.
        return q("SELECT ROUND(`CurrentBal`) FROM {t}.`bankacc` WHERE `ID`=?", account);
    }

    static String supplier(AppTestSupport.Browser b, String name) throws Exception {
        assertEquals("1", b.submit("/Supp_Create", Map.of("ContactName", "Sam", "CompanyName", name, "Address", "1 Road",
                "State_Region", "North", "Country", "NG")).status());
        return q("SELECT `ID` FROM {t}.`suppliers` WHERE `CompanyName`=?", name);
    }

    static String expense(AppTestSupport.Browser b, String purpose, String amount, String fundFrom, String account) throws Exception {
        AppTestSupport.Reply r = b.submit("/Fin_ExpensesReg", Map.of("CategoryID", category, "SubCategoryID", subcategory, "DateTime", TODAY,
                "Amount", amount, "FundFrom", fundFrom, "BankAccID", account, "RefNo", "R-" + purpose, "Beneficiary", "Power Co", "Purpose", purpose));
        assertEquals("1", r.status(), r.toString());
        // The expense ID is found by Purpose, so purposes must differ across tests; FundFrom 0
        // takes cash, 1 the bank account given.
        return q("SELECT `ID` FROM {t}.`expensies` WHERE `Purpose`=?", purpose);
    }

    static double ledger(int account) throws Exception {
        // The newest row by Date holds the account's running balance; an account with no rows
        // counts as 0.
        String v = q("SELECT `Balance` FROM {t}.`account_bal` WHERE `AccountID`=? ORDER BY `Date` DESC LIMIT 1", account);
        return v == null ? 0 : Double.parseDouble(v);
    }

    @Test
    void categoriesAreAddedAndEdited() throws Exception {
        AppTestSupport.Browser b = login();
        for (String name : new String[]{"Utilities", "Transport"}) {
            // Each category added also gets a sub-category of the same name, as the check on
            // Transport shows.
            assertTrue(b.post("/Fin_ExpensesCategory", Map.of("_noUI", "1", "Addcategory", "1", "Name", name)).body().contains("Added"));
        }
        String id = q("SELECT `ID` FROM {t}.`expense_category` WHERE `Name`='Transport'");
        assertEquals(id, q("SELECT `CategoryID` FROM {t}.`expense_subcategory` WHERE `Name`='Transport'"));
        // the category pickers reload a category's sub-categories from the getter
        assertTrue(b.get("/Fin_ExpensesSubCategorygetter?_noUI=1&rpMode=1&CategoryID=" + id).body().contains(">Transport</option>"));
        // The update renames the category and sets Status to 0; the getter list is then only
        // checked to still include Utilities.
        b.post("/Fin_ExpensesCategory", Map.of("_noUI", "1", "updatecategory", "1", "MID", id, "Name", "Travel", "Status", "0"));
        assertEquals("Travel 0", q("SELECT CONCAT(`Name`,' ',`Status`) FROM {t}.`expense_category` WHERE `ID`=?", id));
        assertTrue(Jsoup.parse(b.get("/Fin_ExpensesCategorygetter?_noUI=1&rpMode=1").body()).text().contains("Utilities"));
    }

    @Test
    void expenseLowersTheFundAndPostsItsJournalWhenApproved() throws Exception {
        AppTestSupport.Browser b = login();
        String acc = bankAccount(b, "E-1", "1000");
        // Without a Purpose the expense is refused with this message.
        assertEquals("Either Purpose, or Amount  not provided", b.submit("/Fin_ExpensesReg", Map.of("Amount", "5", "Purpose", "")).error());
        // Ledger balances are read before the expenses, so the changes can be checked as
        // differences.
        double cash = ledger(4);
        double bankLedger = ledger(5);
        String fromCash = expense(b, "Electricity", "120", "0", "");
        String fromBank = expense(b, "Water", "80", "1", acc);
        // 1000 - 80 = 920: the bank-funded expense lowers the account at once and logs the
        // withdrawal with a note, but neither expense has a journal until it is approved.
        assertEquals("920", bank(acc));
        assertEquals("80 Expense using fund from bank for: Water", q("SELECT CONCAT(ROUND(`Amount`),' ',`Notes`) FROM {t}.`bankwithdraws` WHERE `BankAccID`=?", acc));
        assertNull(q("SELECT `ID` FROM {t}.`account_journal` WHERE `JournalType` IN (1,2) AND `SourceID` IN (?,?)", fromCash, fromBank));

        // One expense is approved from its details page, the other through the batch page with a
        // comma-terminated ID list; each approval posts its journal, type 1 for cash and 2 for
        // bank.
        b.submit("/Fin_ExpenseViewDetails?ID=" + fromCash, Map.of("Type", "1", "Comment", "ok"));
        assertEquals("1 ok", q("SELECT CONCAT(`Approved`,' ',`Comment`) FROM {t}.`expensies` WHERE `ID`=?", fromCash));
        b.post("/Fin_ExpenseBatchUpdate", Map.of("rpMode", "4", "_noUI", "1", "LastUpdate", System.currentTimeMillis() + "",
                "ExpenditureIDS", fromBank + ",", "Type", "1", "Comment", "batch"));
        assertEquals("1", q("SELECT `Approved` FROM {t}.`expensies` WHERE `ID`=?", fromBank));
        assertEquals("120", q("SELECT ROUND(`TransactionAmount`) FROM {t}.`account_journal` WHERE `JournalType`=1 AND `SourceID`=?", fromCash));
        assertEquals("80", q("SELECT ROUND(`TransactionAmount`) FROM {t}.`account_journal` WHERE `JournalType`=2 AND `SourceID`=?", fromBank));
        // Crediting cash 120 and the bank 80 lowers those ledgers by the same amounts.
        assertEquals(cash - 120, ledger(4), 0.001);
        assertEquals(bankLedger - 80, ledger(5), 0.001);

        String list = Jsoup.parse(b.submit("/Fin_ExpenseView", Map.of("rpMode", "1", "startDate", TODAY, "stopDate", TODAY)).body).text();
        assertTrue(list.contains("Electricity") && list.contains("Water"), list);
        String byCategory = Jsoup.parse(b.submit("/Fin_ExpenseViewBreakdown", Map.of("rpMode", "1", "startDate", TODAY, "stopDate", TODAY)).body).text();
        assertTrue(byCategory.contains("Distribution of Expense by Fund Types"), byCategory);

        // the revert deletes the expense and takes its journal back
        b.submit("/Fin_ExpenseTransRevert?ID=" + fromCash, Map.of());
        assertNull(q("SELECT `ID` FROM {t}.`expensies` WHERE `ID`=?", fromCash));
        assertNull(q("SELECT `ID` FROM {t}.`account_journal` WHERE `JournalType`=1 AND `SourceID`=?", fromCash));
        // Only the cash expense was reverted, so only the cash ledger returns to its starting
        // balance.
        assertEquals(cash, ledger(4), 0.001);
    }

    @Test
    void expenseOfAnotherLocationIsNotShownWithoutAccessToAllLocations() throws Exception {
        String id = expense(login(), "Branch rent", "90", "0", "");
        // Location 2 is created and the expense moved into it by direct SQL.
        AppTestSupport.sql("INSERT INTO `" + app.tenant + "`.`off_locations` (`ID`,`Name`,`LCurrency`,`Status`) VALUES (2,'Branch',0,1)");
        AppTestSupport.sql("UPDATE `" + app.tenant + "`.`expensies` SET `LocationID`=2 WHERE `ID`=?", id);
        app.addUser(2, "Secret-2b");
        // user 2 sees every user's expenses (244) but only those of its own location (no 35)
        AppTestSupport.sql("UPDATE `" + app.tenant + "`.`users` SET `Access`=REPLACE(`Access`,':35:',':') WHERE `UID`=2");
        String page = app.login(2, "Secret-2b").get("/Fin_ExpenseViewDetails?_noUI=1&ID=" + id).body();
        assertFalse(page.contains("Branch rent"), page);
    }

    @Test
    void expenseIsEditedAndBulkExpensesAreRegistered() throws Exception {
        AppTestSupport.Browser b = login();
        String acc = bankAccount(b, "E-2", "500");
        String id = expense(b, "Stamps", "30", "0", "");
        // Only amount and purpose change, the amount from 30 to 35.
        AppTestSupport.Reply r = b.submit("/Fin_ExpensesEdit?ID=" + id, Map.of("Amount", "35", "Purpose", "Stamps and paper"));
        assertEquals("1", r.status(), r.toString());
        assertEquals("35 Stamps and paper", q("SELECT CONCAT(ROUND(`Amount`),' ',`Purpose`) FROM {t}.`expensies` WHERE `ID`=?", id));

        // Each bulk item is a block of lines with date, amount, purpose and beneficiary, the first
        // also giving category-subcategory; both are paid from the 500 account, leaving 400.
        r = b.submit("/Fin_ExpensesRegBulk", Map.of("FundFrom", "1", "BankAccID", acc, "RefNo", "B-1", "Items", "1",
                "ItemsData", TODAY + "\n40\nFuel\nStation\n" + category + "-" + subcategory + "\n" + TODAY + "\n60\nParking\nCity\n_"));
        assertEquals("1", r.status(), r.toString());
        assertEquals("40 Station,60 City", q("SELECT GROUP_CONCAT(ROUND(`Amount`),' ',`Beneficiary` ORDER BY `ID`) FROM {t}.`expensies` WHERE `Purpose` IN ('Fuel','Parking')"));
        assertEquals("400", bank(acc));
    }

    @Test
    void paymentVoucherPaysTheSupplierAndItsRevertRestoresTheBalances() throws Exception {
        AppTestSupport.Browser b = login();
        String acc = bankAccount(b, "V-1", "1000");
        String sup = supplier(b, "Paper Ltd");
        // An empty Receiver is refused first.
        assertEquals("Receiver not provided", b.submit("/PVoucher_Write", Map.of("SupplierID", sup, "Amount", "5", "Purpose", "x", "Receiver", "")).error());
        double payables = ledger(6);
        // Mode 0 pays 150 in cash and Mode 1 pays 250 by cheque from the account, which drops from
        // 1000 to 750; the supplier goes to -(150 + 250) = -400, payables fall by 400, and the
        // vouchers post journal types 13 and 14.
        AppTestSupport.Reply r = b.submit("/PVoucher_Write", Map.of("Date", TODAY, "ReceiverType", "0", "SupplierID", sup, "Receiver", "Sam",
                "Amount", "150", "Mode", "0", "Purpose", "Paper"));
        assertEquals("1", r.status(), r.toString());
        r = b.submit("/PVoucher_Write", Map.of("Date", TODAY, "ReceiverType", "0", "SupplierID", sup, "Receiver", "Sam",
                "Amount", "250", "Mode", "1", "BankAccID", acc, "BankInfo", "CHQ-1", "Purpose", "Toner"));
        assertEquals("1", r.status(), r.toString());
        String cash = q("SELECT `ID` FROM {t}.`pvoucher` WHERE `Purpose`='Paper'");
        String cheque = q("SELECT `ID` FROM {t}.`pvoucher` WHERE `Purpose`='Toner'");
        assertEquals("750", bank(acc));
        assertEquals("-400", q("SELECT ROUND(`SCurrentBal`) FROM {t}.`suppliers` WHERE `ID`=?", sup));
        assertEquals(payables - 400, ledger(6), 0.001);
        assertEquals("13 14", q("SELECT GROUP_CONCAT(`JournalType` ORDER BY `JournalType` SEPARATOR ' ') FROM {t}.`account_journal` WHERE `SourceID` IN (?,?) AND `JournalType` IN (13,14)", cash, cheque));

        String list = Jsoup.parse(b.submit("/PVoucher_View", Map.of("rpMode", "1", "startDate", TODAY, "stopDate", TODAY)).body).text();
        assertTrue(list.contains("Paper") && list.contains("Total: $400"), list);
        b.post("/PVoucher_BatchUpdate", Map.of("rpMode", "4", "_noUI", "1", "LastUpdate", System.currentTimeMillis() + "",
                "PVoucherIDS", cash + "," + cheque, "Type", "1", "Comment", "ok"));
        // Batch approval sets Approved to 1 on both vouchers, a sum of 2.
        assertEquals("2", q("SELECT SUM(`Approved`) FROM {t}.`pvoucher` WHERE `ID` IN (?,?)", cash, cheque));

        // the earlier voucher is reverted from the middle of the supplier's chain, then the later one
        b.submit("/PVoucher_Del?ID=" + cash, Map.of("Reason", "paid twice"));
        assertNull(q("SELECT `ID` FROM {t}.`pvoucher` WHERE `ID`=?", cash));
        // Removing the earlier voucher lifts the supplier to -250 and rewrites the later voucher's
        // stored balance to -250, with its link to an earlier transaction cleared to 0.
        assertEquals("-250", q("SELECT ROUND(`SCurrentBal`) FROM {t}.`suppliers` WHERE `ID`=?", sup));
        assertEquals("-250 0 0", q("SELECT CONCAT(ROUND(`SCurrentBal`),' ',`SLTID`,' ',`SLTType`) FROM {t}.`pvoucher` WHERE `ID`=?", cheque));
        b.submit("/PVoucher_Del?ID=" + cheque, Map.of("Reason", "cancelled"));
        // Removing the cheque voucher returns its 250 to the bank and leaves supplier and payables
        // where they started.
        assertEquals("1000", bank(acc));
        assertEquals("0", q("SELECT ROUND(`SCurrentBal`) FROM {t}.`suppliers` WHERE `ID`=?", sup));
        assertEquals(payables, ledger(6), 0.001);
    }

    @Test
    void bulkVouchersChainTheBankAndPostTheirJournals() throws Exception {
        AppTestSupport.Browser b = login();
        String acc = bankAccount(b, "V-2", "500");
        String sup = supplier(b, "Ink Ltd");
        // Two items of 40 and 60 to the same supplier, both paid from the 500 account.
        AppTestSupport.Reply r = b.submit("/PVoucher_WriteBulk", Map.of("Mode", "1", "BankAccID", acc, "BankInfo", "CHQ-2", "Items", "2",
                "ItemsData", TODAY + "\n0\n" + sup + "\n0\n40\nInk\nSam\n1-1_\n" + TODAY + "\n0\n" + sup + "\n0\n60\nRibbon\nSam\n_"));
        assertEquals("1", r.status(), r.toString());
        String ink = q("SELECT `ID` FROM {t}.`pvoucher` WHERE `Purpose`='Ink'");
        String ribbon = q("SELECT `ID` FROM {t}.`pvoucher` WHERE `Purpose`='Ribbon'");
        assertEquals("400", bank(acc));
        // The bank side is chained: the later voucher records the balance after it, 500 - 40 - 60
        // = 400, and points back to the earlier one with type 10, while the account points to the
        // later voucher.
        assertEquals(acc + " 400 " + ink + " 10", q("SELECT CONCAT(`BankAccID`,' ',ROUND(`BCurrentBal`),' ',`BLTID`,' ',`BLTType`) FROM {t}.`pvoucher` WHERE `ID`=?", ribbon));
        assertEquals(ribbon + " 10", q("SELECT CONCAT(`BLTID`,' ',`BLTType`) FROM {t}.`bankacc` WHERE `ID`=?", acc));
        // The supplier owes -(40 + 60) = -100, and each voucher posts its own type 14 journal.
        assertEquals("-100", q("SELECT ROUND(`SCurrentBal`) FROM {t}.`suppliers` WHERE `ID`=?", sup));
        assertEquals("40,60", q("SELECT GROUP_CONCAT(ROUND(`TransactionAmount`) ORDER BY `SourceID`) FROM {t}.`account_journal` WHERE `JournalType`=14 AND `SourceID` IN (?,?)", ink, ribbon));
    }

    @Test
    void bulkVoucherWhoseFirstDateIsClearedIsStillWritten() throws Exception {
        AppTestSupport.Browser b = login();
        String sup = supplier(b, "Glue Ltd");
        // The item's first line, its date, is empty; the voucher is still saved with a non-null
        // Date and with the supplier and receiver from the item.
        AppTestSupport.Reply r = b.submit("/PVoucher_WriteBulk", Map.of("Mode", "0", "Items", "1", "ItemsData", "\n0\n" + sup + "\n0\n70\nGlue\nSam\n_"));
        assertEquals("1", r.status(), r.toString());
        assertEquals("70 Sam " + sup, q("SELECT CONCAT(ROUND(`Amount`),' ',`Receiver`,' ',`SupplierID`) FROM {t}.`pvoucher` WHERE `Purpose`='Glue' AND `Date` IS NOT NULL"));
    }
}
