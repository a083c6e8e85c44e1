/*
 * Drives the banking pages over HTTP as one user and checks the outcome directly in the tenant
 * tables. Tests verify each account's balance, the running balance stored on every lodgment or
 * withdrawal, and the account's last-transaction pointer (BLTID and BLTType). They also check the
 * journal rows and the ledger balances of accounts 4 and 5. Setup runs once and starts the app
 * only after the direct SQL has set accrual accounting and the mappings for journal types 7 and 8.
 * Tests share that app, so each uses its own account number, and they read shared ledger balances
 * first and assert only the change.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.LocalDate;
import java.util.List;
import java.util.Map;

import org.jsoup.Jsoup;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Bank accounts, lodgments, withdrawals, transfers and the bank statement. */
class BankingTest {

    /**
     * Organisation number for this class's tenant; the other test classes register different
     * numbers.
     */
    static final int ORG = 9805;
    static AppTestSupport app;
    /**
     * Fixed once for the class, so every date sent and every listing range is built from the same
     * day even if the run crosses midnight.
     */
    static final LocalDate TODAY = LocalDate.now();

    @BeforeAll
    static void start() throws Exception {
        app = new AppTestSupport("t_p05").createDatabases();
        app.addOrganisation(ORG, "Bank Shop", TODAY.plusDays(30).toString(), null);
        app.addUser(1, "Bank-1a");
        AppTestSupport.sql("UPDATE `" + app.tenant + "`.`companypref` SET `AccrualAccounting`=1");
        // lodgments debit the bank and credit the cash at hand; withdrawals the other way round
        AppTestSupport.sql("UPDATE `" + app.tenant + "`.`account_mapping` SET `Debit`=5,`DebitMode`=1,`Credit`=4,`CreditMode`=0 WHERE `JournalType`=7");
        AppTestSupport.sql("UPDATE `" + app.tenant + "`.`account_mapping` SET `Debit`=4,`DebitMode`=1,`Credit`=5,`CreditMode`=0 WHERE `JournalType`=8");
        app.start(true);
    }

    @AfterAll
    static void stop() throws Exception {
        app.close();
    }

    static AppTestSupport.Browser login() throws Exception {
        return app.login(1, "Bank-1a");
    }

    /**
     * Returns the query's single value as text, or null when no row matches, which the delete
     * tests rely on with assertNull.
     */
    static String q(String sql, Object... values) throws Exception {
        return app.tenantValue(sql, values);
    }

    /**
     * The account ID is looked up by account number, so every test must use a number not used
     * elsewhere in the class. The balance given becomes the opening balance, which the first test
     * sees as a journal row and a rise in ledger account 5.
     */
    static String bankAccount(AppTestSupport.Browser b, String number, String balance) throws Exception {
        AppTestSupport.Reply r = b.submit("/Fin_BankAccCreate", Map.of("BankName", "Bank " + number, "AccName", "Shop",
                "AccNumber", number, "AccType", "Current", "CurrentBal", balance));
        assertEquals("1", r.status(), r.toString());
        return q("SELECT `ID` FROM {t}.`bankacc` WHERE `AccNumber`=?", number);
    }

    static String balance(String account) throws Exception {
        // Rounded so balances compare as whole-number strings such as "500", whatever decimal
        // scale the column keeps.
        return q("SELECT ROUND(`CurrentBal`) FROM {t}.`bankacc` WHERE `ID`=?", account);
    }

    static String lodge(AppTestSupport.Browser b, String account, String ref, String amount) throws Exception {
        // Lodgments are dated yesterday, so listing ranges that end today, or start two days back,
        // include them.
        AppTestSupport.Reply r = b.submit("/Fin_BankedCashReg", Map.of("DateDeposited", TODAY.minusDays(1).toString(), "FundSource", "0",
                "BankAccID", account, "RefNo", ref, "Amount", amount, "Depositor", "Ann"));
        assertEquals("1", r.status(), r.toString());
        // The new row is found by its reference, so references must also be unique within the
        // class.
        return q("SELECT `ID` FROM {t}.`bankedcash` WHERE `RefNo`=?", ref);
    }

    static double ledger(int account) throws Exception {
        // Latest balance row for a ledger account by date; a missing row reads as 0 so a
        // before-reading on a fresh tenant still works.
        String v = q("SELECT `Balance` FROM {t}.`account_bal` WHERE `AccountID`=? ORDER BY `Date` DESC LIMIT 1", account);
        return v == null ? 0 : Double.parseDouble(v);
    }

    @Test
    void bankAccountIsRegisteredEditedAndListed() throws Exception {
        AppTestSupport.Browser b = login();
        // A form without BankName is refused with this message before any account exists.
        assertEquals("Bank Name not provided", b.submit("/Fin_BankAccCreate", Map.of("AccName", "x", "AccNumber", "9")).error());
        double bank = ledger(5);
        String id = bankAccount(b, "100-1", "1000");
        assertEquals("1000", balance(id));
        // Opening balance 1000 must raise bank ledger account 5 by exactly 1000; compared without
        // a tolerance.
        assertEquals(bank + 1000, ledger(5));
        assertEquals("1000", q("SELECT ROUND(`TransactionAmount`) FROM {t}.`account_journal` WHERE `Description`=?", "Opening Balance on Bank Account ID:" + id));
        // The edit sends only BankName and Status, and the CONCAT below reads both back as one
        // string.
        AppTestSupport.Reply r = b.submit("/Fin_BankAccEdit?ID=" + id, Map.of("BankName", "Renamed Bank", "Status", "1"));
        assertEquals("1", r.status(), r.toString());
        assertEquals("Renamed Bank 1", q("SELECT CONCAT(`BankName`,' ',`Status`) FROM {t}.`bankacc` WHERE `ID`=?", id));
        assertTrue(Jsoup.parse(b.submit("/Fin_BankAccView", Map.of("rpMode", "1")).body).text().contains("Renamed Bank"));
        // The popup list shows each account as number followed by bank name.
        assertTrue(Jsoup.parse(b.get("/Fin_BankAccPopJS?_noUI=1&rpMode=1").body()).text().contains("100-1 Renamed Bank"));
        assertTrue(Jsoup.parse(b.get("/Fin_BankAccDetails?_noUI=1&ID=" + id).body()).text().contains("Account Number: 100-1"));
    }

    @Test
    void lodgmentRaisesTheBankAndItsRevertRestoresTheChain() throws Exception {
        AppTestSupport.Browser b = login();
        String acc = bankAccount(b, "200-1", "0");
        // fields reads the inputs of the registration form that carries an rpMode attribute; it
        // must offer a BankCurrency field.
        assertTrue(AppTestSupport.fields(Jsoup.parse(b.get("/Fin_BankedCashReg?_noUI=1").body()).selectFirst("form[rpMode]")).containsKey("BankCurrency"));
        assertEquals("Transaction Reference Number not provided", b.submit("/Fin_BankedCashReg", Map.of("BankAccID", acc, "RefNo", "",
                "Amount", "10", "Depositor", "Ann")).error());
        double cash = ledger(4);
        // From 0, lodging 300 then 200 gives stored running balances 300 and 500. Cash account 4
        // falls by the 500 total.
        String first = lodge(b, acc, "L-1", "300");
        String second = lodge(b, acc, "L-2", "200");
        assertEquals("500", balance(acc));
        assertEquals("300 500", q("SELECT GROUP_CONCAT(ROUND(`BCurrentBal`) ORDER BY `ID` SEPARATOR ' ') FROM {t}.`bankedcash` WHERE `BankAccID`=?", acc));
        assertEquals(cash - 500, ledger(4), 0.001);

        // the later lodgment's amount is corrected, then the earlier one is reverted from the middle of the chain
        AppTestSupport.Reply r = b.submit("/Fin_BankedCashEdit?ID=" + second, Map.of("Amount", "250"));
        assertEquals("1", r.status(), r.toString());
        assertEquals("550", balance(acc));
        // A GET with _noUI only shows the confirmation page with the amount; the row is deleted by
        // the POST that follows.
        assertTrue(Jsoup.parse(b.get("/Fin_BankedCashDel?_noUI=1&ID=" + first).body()).text().contains("Amount: $300"));
        b.submit("/Fin_BankedCashDel?ID=" + first, Map.of());
        assertNull(q("SELECT `ID` FROM {t}.`bankedcash` WHERE `ID`=?", first));
        // Bank 550 less the reverted 300 leaves 250, the balance the rewritten chain must end on.
        assertEquals("250", balance(acc));
        // With its predecessor gone, the surviving lodgment's running balance is recomputed to 250
        // and its back-link is cleared to 0 0.
        assertEquals("250 0 0", q("SELECT CONCAT(ROUND(`BCurrentBal`),' ',`BLTID`,' ',`BLTType`) FROM {t}.`bankedcash` WHERE `ID`=?", second));
        // The account's pointer names the surviving lodgment with type 5, the type lodgments
        // carry.
        assertEquals(second + " 5", q("SELECT CONCAT(`BLTID`,' ',`BLTType`) FROM {t}.`bankacc` WHERE `ID`=?", acc));
        assertNull(q("SELECT `ID` FROM {t}.`account_journal` WHERE `JournalType`=7 AND `SourceID`=?", first));
        // Only the corrected 250 lodgment still reduces cash, since the reverted one's journal is
        // gone.
        assertEquals(cash - 250, ledger(4), 0.001);
    }

    @Test
    void lodgmentEditFormOpenedBeforeAnotherEditMovesTheBankFromTheStoredAmount() throws Exception {
        AppTestSupport.Browser b = login();
        String acc = bankAccount(b, "210-1", "0");
        String id = lodge(b, acc, "S-1", "200");
        // the same lodgment's edit form open twice: the first saves 250, the second, opened before, saves 300
        org.jsoup.nodes.Element form = Jsoup.parse(b.get("/Fin_BankedCashEdit?_noUI=1&ID=" + id).body()).selectFirst("form[rpMode]");
        Map<String, String> stale = AppTestSupport.fields(form);
        assertEquals("1", b.submit("/Fin_BankedCashEdit?ID=" + id, Map.of("Amount", "250")).status());
        // The stale form's fields are kept, with only the amount overridden. rpMode is copied from
        // the form attribute and _noUI is added, as submit would.
        stale.putAll(Map.of("Amount", "300", "rpMode", form.attr("rpMode"), "_noUI", "1"));
        // Posted directly rather than through submit so the stale field values are sent as they
        // are.
        AppTestSupport.Reply r = new AppTestSupport.Reply(b.post("/Fin_BankedCashEdit", stale).body());
        assertEquals("1", r.status(), r.toString());
        assertEquals("300", balance(acc));
        assertEquals("300", q("SELECT ROUND(`BCurrentBal`) FROM {t}.`bankedcash` WHERE `ID`=?", id));
    }

    @Test
    void lodgmentsAreListedApprovedAndQueried() throws Exception {
        AppTestSupport.Browser b = login();
        String acc = bankAccount(b, "300-1", "0");
        String one = lodge(b, acc, "A-1", "40");
        String two = lodge(b, acc, "A-2", "60");
        String list = Jsoup.parse(b.submit("/Fin_BankedCashView", Map.of("rpMode", "1", "BankAccID", acc,
                "startDate", TODAY.minusDays(2).toString(), "stopDate", TODAY.toString())).body).text();
        // 40 plus 60 gives the listed total of $100.
        assertTrue(list.contains("A-1") && list.contains("Total: $100"), list);
        AppTestSupport.Reply r = new AppTestSupport.Reply(b.post("/Fin_BankedCash_BatchUpdate", Map.of("rpMode", "4", "_noUI", "1",
                "LastUpdate", System.currentTimeMillis() + "", "BLODGEMENTIDS", one + "," + two + ",", "Type", "1", "Comment", "seen")).body());
        // Both rows must end approved by user 1 with the batch comment, so the sum of Approved is
        // 2.
        assertEquals("2", q("SELECT SUM(`Approved`) FROM {t}.`bankedcash` WHERE `ID` IN (?,?) AND `ApprovedBy`=1 AND `Comment`='seen'", one, two));
        // A list of entries is used because the query form repeats F[] and FF[], which a Map
        // cannot hold twice.
        String query = Jsoup.parse(b.post("/Fin_BankedCashView_Query?_noUI=1", List.of(Map.entry("rpMode", "4"), Map.entry("action", "1"),
                Map.entry("Type", "0"), Map.entry("F[]", "0"), Map.entry("FF[]", "0"), Map.entry("F[]", "3"), Map.entry("FF[]", "0"))).body()).text();
        assertTrue(query.contains("ID Date Deposited") && query.contains("Total Records:"), query);
    }

    @Test
    void withdrawalLowersTheBankAndPostsItsJournal() throws Exception {
        AppTestSupport.Browser b = login();
        // Opening balance 800 less the 300 withdrawal gives the expected 500.
        String acc = bankAccount(b, "400-1", "800");
        // An empty beneficiary is refused with this message before any withdrawal is stored.
        assertEquals("Beneficiary not provided", b.submit("/Fin_BankWithdrawReg", Map.of("BankAccID", acc, "Amount", "50", "Beneficiary", "")).error());
        double cash = ledger(4);
        AppTestSupport.Reply r = b.submit("/Fin_BankWithdrawReg", Map.of("DateWithDrawn", TODAY.toString(), "BankAccID", acc,
                "RefNo", "W-1", "Amount", "300", "Beneficiary", "Till"));
        assertEquals("1", r.status(), r.toString());
        assertEquals("500", balance(acc));
        String id = q("SELECT `ID` FROM {t}.`bankwithdraws` WHERE `RefNo`='W-1'");
        assertEquals("500", q("SELECT ROUND(`BCurrentBal`) FROM {t}.`bankwithdraws` WHERE `ID`=?", id));
        // Withdrawals set the account's pointer with type 6, unlike lodgments' 5.
        assertEquals(id + " 6", q("SELECT CONCAT(`BLTID`,' ',`BLTType`) FROM {t}.`bankacc` WHERE `ID`=?", acc));
        // The withdrawal mapping debits cash account 4, so cash rises by the 300 withdrawn.
        assertEquals(cash + 300, ledger(4), 0.001);
        String list = Jsoup.parse(b.submit("/Fin_BankWithdrawView", Map.of("rpMode", "1", "startDate", TODAY.toString(), "stopDate", TODAY.toString())).body).text();
        assertTrue(list.contains("W-1 Till"), list);
    }

    /**
     * Same pattern as lodge, but dated today, with a fixed beneficiary and the row found by its
     * reference.
     */
    static String withdraw(AppTestSupport.Browser b, String account, String ref, String amount) throws Exception {
        AppTestSupport.Reply r = b.submit("/Fin_BankWithdrawReg", Map.of("DateWithDrawn", TODAY.toString(), "BankAccID", account,
                "RefNo", ref, "Amount", amount, "Beneficiary", "Till"));
        assertEquals("1", r.status(), r.toString());
        return q("SELECT `ID` FROM {t}.`bankwithdraws` WHERE `RefNo`=?", ref);
    }

    @Test
    void withdrawalEditMovesTheBankByTheDifferenceAlongTheChain() throws Exception {
        AppTestSupport.Browser b = login();
        // 1000 less 300 leaves 700 on the first withdrawal, less 120 leaves 580 on the second.
        String acc = bankAccount(b, "410-1", "1000");
        String first = withdraw(b, acc, "E-1", "300");
        String second = withdraw(b, acc, "E-2", "120");
        double cash = ledger(4);
        assertEquals("Amount not provided", b.submit("/Fin_BankWithdrawEdit?ID=" + first, Map.of("Amount", "")).error());
        // the earlier withdrawal, in the middle of the chain, is raised by 50
        AppTestSupport.Reply r = b.submit("/Fin_BankWithdrawEdit?ID=" + first, Map.of("Amount", "350"));
        assertEquals("1", r.status(), r.toString());
        assertEquals("530", balance(acc));
        assertEquals("650 530", q("SELECT GROUP_CONCAT(ROUND(`BCurrentBal`) ORDER BY `ID` SEPARATOR ' ') FROM {t}.`bankwithdraws` WHERE `BankAccID`=?", acc));
        assertEquals("350", q("SELECT ROUND(`TransactionAmount`) FROM {t}.`account_journal` WHERE `JournalType`=8 AND `SourceID`=?", first));
        assertEquals(cash + 50, ledger(4), 0.001);
        // The pointer still names the later withdrawal, because editing an earlier one does not
        // reorder the chain.
        assertEquals(second + " 6", q("SELECT CONCAT(`BLTID`,' ',`BLTType`) FROM {t}.`bankacc` WHERE `ID`=?", acc));
    }

    @Test
    void withdrawalCancelRestoresTheBankTheChainAndTheJournal() throws Exception {
        AppTestSupport.Browser b = login();
        String acc = bankAccount(b, "420-1", "1000");
        String first = withdraw(b, acc, "C-1", "300");
        String second = withdraw(b, acc, "C-2", "120");
        double cash = ledger(4);
        assertTrue(Jsoup.parse(b.get("/Fin_BankWithdrawDel?_noUI=1&ID=" + first).body()).text().contains("Amount: $300"));
        // the earlier withdrawal is cancelled from the middle of the chain
        b.submit("/Fin_BankWithdrawDel?ID=" + first, Map.of());
        assertNull(q("SELECT `ID` FROM {t}.`bankwithdraws` WHERE `ID`=?", first));
        assertEquals("880", balance(acc));
        assertEquals("880 0 0", q("SELECT CONCAT(ROUND(`BCurrentBal`),' ',`BLTID`,' ',`BLTType`) FROM {t}.`bankwithdraws` WHERE `ID`=?", second));
        assertNull(q("SELECT `ID` FROM {t}.`account_journal` WHERE `JournalType`=8 AND `SourceID`=?", first));
        // Cash falls by the cancelled 300 once its journal row is removed.
        assertEquals(cash - 300, ledger(4), 0.001);
        // The listing is filtered by account only, and must show the surviving reference but not
        // the cancelled one.
        String list = Jsoup.parse(b.submit("/Fin_BankWithdrawView", Map.of("rpMode", "1", "BankAccID", acc)).body).text();
        assertTrue(list.contains("C-2") && !list.contains("C-1"), list);
    }

    @Test
    void transferMovesBothAccountsAndItsRevertRestoresThem() throws Exception {
        AppTestSupport.Browser b = login();
        // Transfer of 400 takes the source from 1000 to 600 and the target from 100 to 500.
        String from = bankAccount(b, "500-1", "1000");
        String to = bankAccount(b, "500-2", "100");
        assertEquals("Transaction Reference Number not provided", b.submit("/Fin_BankTransferReg", Map.of("SBankAccID", from,
                "BankAccID", to, "RefNo", "", "Amount", "5")).error());
        AppTestSupport.Reply r = b.submit("/Fin_BankTransferReg", Map.of("DateTransfered", TODAY.toString(), "SBankAccID", from,
                "BankAccID", to, "RefNo", "T-1", "Amount", "400"));
        assertEquals("1", r.status(), r.toString());
        assertEquals("600", balance(from));
        assertEquals("500", balance(to));
        // The transfer is kept as more than one row under the same reference; this picks the Type
        // 0 row by which it is later reverted.
        String in = q("SELECT `ID` FROM {t}.`banktransfers` WHERE `RefNo`='T-1' AND `Type`=0");
        String statement = Jsoup.parse(b.submit("/Fin_BankStatement", Map.of("rpMode", "1", "BankAccID", from,
                "startDate", TODAY.toString(), "stopDate", TODAY.toString())).body).text();
        // The source account's statement must label the movement as outgoing and carry down 600.
        assertTrue(statement.contains("Transfer OUT") && statement.contains("Balance Carried Down: Dollar600"), statement);
        String list = Jsoup.parse(b.submit("/Fin_BankTransferView", Map.of("rpMode", "1", "startDate", TODAY.toString(), "stopDate", TODAY.toString())).body).text();
        assertTrue(list.contains("IN") && list.contains("OUT") && list.contains("T-1"), list);

        // Deleting through one row must remove every row with reference T-1 and put both balances
        // back. It also clears the source account's pointer to 0 0.
        r = b.submit("/Fin_BankTransferDel?ID=" + in, Map.of());
        assertTrue(r.body.contains("Reverted Bank Transfer"), r.body);
        assertEquals("1000", balance(from));
        assertEquals("100", balance(to));
        assertEquals("0", q("SELECT COUNT(*) FROM {t}.`banktransfers` WHERE `RefNo`='T-1'"));
        assertEquals("0 0", q("SELECT CONCAT(`BLTID`,' ',`BLTType`) FROM {t}.`bankacc` WHERE `ID`=?", from));
    }
}
