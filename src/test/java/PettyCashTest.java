/*
 * Drives the petty cash and requisition screens end to end, against one server and tenant that are
 * set up once and shared. User 1 adds funds for a chosen user, and that user's expenses lower his
 * balance; tests then read the balance in pettycash, the running balance stored on each
 * pettycashitem row, and the ledger and list pages. Requisitions are written singly or in bulk,
 * then approved or cancelled, and their notices land in notificationqueue. Because the database is
 * shared, each petty cash test works with its own user and each requisition test with its own
 * descriptions or deadline, so counts and lookups see only their own rows.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Petty cash (funds, expenses, edits, cancels, ledger, lists) and requisitions (write, list, approve). */
class PettyCashTest {

    /**
     * Differs from PayrollTest's organisation ID.
     */
    static final int ORG = 9816;
    static AppTestSupport app;
    static AppTestSupport.Browser b;

    @BeforeAll
    static void start() throws Exception {
        app = new AppTestSupport("t_p16").createDatabases();
        app.addOrganisation(ORG, "Petty Shop", java.time.LocalDate.now().plusDays(30).toString(), "127.0.0.1");
        app.addUser(1, "Secret-1a");
        app.addUser(2, "Secret-2b");
        app.addUser(3, "Secret-3c");
        // entries stay editable for a week; user 3 hears of new requisitions (products-only shop)
        AppTestSupport.sql("UPDATE `" + app.tenant + "`.`companypref` SET `ExpenseEditLimit`=7, `RenderServices`=0");
        AppTestSupport.sql("INSERT INTO `" + app.tenant + "`.`notifiableevents_subscription` (`UserID`,`EventID`) VALUES (3,21)");
        app.start(true);
        b = app.browser();
        // Every helper acts through this user 1 session.
        assertEquals("1", b.login(1, "Secret-1a").status());
    }

    @AfterAll
    static void stop() throws Exception {
        app.close();
    }

    static String q(String sql) throws Exception {
        return AppTestSupport.value(sql.replace("{t}", app.tenant));
    }

    /**
     * Submitted by user 1 for whichever user uid names; the reply is returned unchecked so a test
     * can expect refusal.
     */
    static AppTestSupport.Reply fund(int uid, String amount) throws Exception {
        return b.submit("/Fin_PettyCashAddFund", Map.of("UserID", uid + "", "Amount", amount, "Purpose1", "float", "Date", "2026-03-02"));
    }

    /**
     * Registers an expense by user 1 against his own balance.
     */
    static AppTestSupport.Reply expense(String amount, String purpose) throws Exception {
        return b.submit("/Fin_PettyCashRegExpense", Map.of("Amount", amount, "Purpose", purpose, "Date", "2026-03-03"));
    }

    @Test
    void fundingAndExpensesKeepTheBalanceAndTheLedger() throws Exception {
        AppTestSupport.Browser u2 = app.browser();
        assertEquals("1", u2.login(2, "Secret-2b").status());
        // User 1 funds user 2 with 300.
        assertEquals("1", fund(2, "300").status());
        // User 2 spends from his own session.
        AppTestSupport.Reply r = u2.submit("/Fin_PettyCashRegExpense", Map.of("Amount", "120.5", "Purpose", "taxi", "Date", "2026-03-03"));
        assertEquals("1", r.status(), r.toString());
        // 200 exceeds the 179.5 left, so it is refused with an error naming funds and nothing is
        // recorded.
        r = u2.submit("/Fin_PettyCashRegExpense", Map.of("Amount", "200", "Purpose", "too much", "Date", "2026-03-03"));
        assertEquals("0", r.status(), r.toString());
        assertTrue(r.error().contains("sufficient funds"), r.toString());
        // 179.5 = 300 − 120.5.
        assertEquals("179.5", q("SELECT `CurrentBal` FROM `{t}`.`pettycash` WHERE `UserID`=2"));
        // The taxi row holds the balance left after it.
        assertEquals("179.5", q("SELECT `CurrentBal` FROM `{t}`.`pettycashitem` WHERE `UserID`=2 AND `Purpose`='taxi'"));
        // The funding queues exactly one notice for user 2, with the amount printed to one
        // decimal.
        assertEquals("1", q("SELECT COUNT(*) FROM `{t}`.`notificationqueue` WHERE `UserID`=2 AND `Message` LIKE '%300.0 added to your petty cash%'"));
        // A blank amount is refused.
        assertEquals("0", fund(2, "").status());

        String ledger = AppTestSupport.text(u2.submit("/Fin_PettyCashLedger", Map.of()).body);
        // Two transactions, the fund and the taxi; the refused expense is absent, and carried down
        // is 300 credit − 120.5 debit.
        assertTrue(ledger.contains("Total Transactions: 2 Total Debit: $120.5 Total Credit: $300 Balance Carried Down: $179.5"), ledger);
    }

    @Test
    void editingOrCancellingAnEntryShiftsTheLaterBalances() throws Exception {
        assertEquals("1", fund(1, "500").status());
        assertEquals("1", expense("100", "paper").status());
        assertEquals("1", expense("50", "ink").status());
        String paper = q("SELECT `ID` FROM `{t}`.`pettycashitem` WHERE `Purpose`='paper'");
        // EditFund also edits expense rows; paper drops from 100 to 80.
        AppTestSupport.Reply r = b.submit("/Fin_PettyCashEditFund?ID=" + paper, Map.of("Amount", "80"));
        assertEquals("1", r.status(), r.toString());
        // 500 − 80 − 50 = 370.
        assertEquals("370", q("SELECT `CurrentBal` FROM `{t}`.`pettycash` WHERE `UserID`=1"));
        // Ink, entered after paper, has its running balance raised by the same 20.
        assertEquals("370", q("SELECT `CurrentBal` FROM `{t}`.`pettycashitem` WHERE `Purpose`='ink'"));

        String body = b.submit("/Fin_PettyCashDelFund?ID=" + paper, Map.of()).body;
        assertTrue(body.contains("reverted"), body);
        // After cancelling paper, 500 − 50 = 450, on both the balance and the ink row.
        assertEquals("450", q("SELECT `CurrentBal` FROM `{t}`.`pettycash` WHERE `UserID`=1"));
        assertEquals("450", q("SELECT `CurrentBal` FROM `{t}`.`pettycashitem` WHERE `Purpose`='ink'"));
        assertEquals("0", q("SELECT COUNT(*) FROM `{t}`.`pettycashitem` WHERE `Purpose`='paper'"));
    }

    @Test
    void anExpenditureIsCancelledByItsOwnerAndNotByAnotherUser() throws Exception {
        app.addUser(5, "Secret-5e");
        app.addUser(6, "Secret-6f");
        // Both users get the same access, so the refusal below rests on who owns the entry.
        AppTestSupport.sql("UPDATE `" + app.tenant + "`.`users` SET `Access`='0:502:' WHERE `UID` IN (5,6)");
        AppTestSupport.Browser u5 = app.login(5, "Secret-5e"), u6 = app.login(6, "Secret-6f");
        assertEquals("1", fund(5, "60").status());
        assertEquals("1", u5.submit("/Fin_PettyCashRegExpense", Map.of("Amount", "25", "Purpose", "stamps", "Date", "2026-03-03")).status());
        String stamps = q("SELECT `ID` FROM `{t}`.`pettycashitem` WHERE `Purpose`='stamps'");
        // User 6 opening the delete page is told the entry is not his to delete.
        String refused = AppTestSupport.text(u6.get("/Fin_PettyCashDelFund?t=1&_noUI=1&ID=" + stamps).body());
        assertTrue(refused.contains("cannot be deleted by you"), refused);
        // Posting the cancellation straight to the page must have no effect either.
        u6.post("/Fin_PettyCashDelFund.jsp", Map.of("rpMode", "4", "_noUI", "1", "ID", stamps, "revertinvoice", "1"));
        // 35 = 60 − 25, so the stamps expense still stands.
        assertEquals("35", q("SELECT `CurrentBal` FROM `{t}`.`pettycash` WHERE `UserID`=5"));
        String body = u5.submit("/Fin_PettyCashDelFund?ID=" + stamps, Map.of()).body;
        assertTrue(body.contains("reverted"), body);
        // The owner's cancel restores the full 60.
        assertEquals("60", q("SELECT `CurrentBal` FROM `{t}`.`pettycash` WHERE `UserID`=5"));
    }

    @Test
    void entriesAreListedAndBrokenDownByCategory() throws Exception {
        // Category 7 with subcategory 9 under it, inserted straight into the tenant tables.
        AppTestSupport.sql("INSERT INTO `" + app.tenant + "`.`expense_category` (`ID`,`Name`) VALUES (7,'Transport')");
        AppTestSupport.sql("INSERT INTO `" + app.tenant + "`.`expense_subcategory` (`ID`,`Name`,`CategoryID`) VALUES (9,'Fuel',7)");
        AppTestSupport.Browser u3 = app.browser();
        assertEquals("1", u3.login(3, "Secret-3c").status());
        assertEquals("1", fund(3, "100").status());
        assertEquals("1", u3.submit("/Fin_PettyCashRegExpense", Map.of("Amount", "40", "Purpose", "diesel", "Date", "2026-03-03",
                "CategoryID", "7", "SubCategoryID", "9")).status());
        // An expense with no category.
        assertEquals("1", u3.submit("/Fin_PettyCashRegExpense", Map.of("Amount", "15", "Purpose", "tea", "Date", "2026-03-03")).status());

        String list = AppTestSupport.text(u3.submit("/Fin_PettyCashViewEntries", Map.of("UserID", "3")).body);
        // Three records: the fund and both expenses; the categorised one shows category and
        // subcategory, the other shows General.
        assertTrue(list.contains("Transport - Fuel diesel") && list.contains("General tea") && list.contains("Total Records: 3"), list);
        String breakdown = AppTestSupport.text(u3.submit("/Fin_PettyCashViewEntriesBreakdown", Map.of("UserID", "3")).body);
        // Only expenses are summed per category, so the 100 fund does not appear.
        assertTrue(breakdown.contains("Fund-Category Amount General $15 Transport $40"), breakdown);
    }

    static AppTestSupport.Reply requisition(String description, String qty, String price) throws Exception {
        // Sent through user 1's session.
        return b.submit("/Fin_RequisitionWrite", Map.of("DeadLine", "2026-04-01", "Description", description, "Qty", qty, "UnitPrice", price));
    }

    @Test
    void requisitionsAreWrittenOneOrManyAndListed() throws Exception {
        // Toner is the requisition whose notice user 3 should receive.
        assertEquals("1", requisition("toner", "3", "45").status());
        // ItemsData holds each item as three lines, quantity, unit price and description followed
        // by an underscore: 2 × 15.5 A4 paper and 1 × 99 stapler.
        AppTestSupport.Reply r = b.submit("/Fin_RequisitionWriteBulk", Map.of("DeadLine", "2026-04-02", "Items", "3",
                "ItemsData", "2\n15.5\nA4 paper_\n1\n99\nstapler_"));
        assertEquals("1", r.status(), r.toString());
        // The clips quantity is 0, so the whole batch is refused, and the count below shows pens
        // was not kept either.
        r = b.submit("/Fin_RequisitionWriteBulk", Map.of("DeadLine", "2026-04-02", "Items", "3", "ItemsData", "2\n1\npens_\n0\n5\nclips_"));
        assertEquals("0", r.status(), r.toString());
        // An empty deadline is refused.
        assertEquals("0", b.submit("/Fin_RequisitionWriteBulk", Map.of("DeadLine", "", "ItemsData", "2\n1\npens_")).status());
        assertEquals("0", q("SELECT COUNT(*) FROM `{t}`.`requisition` WHERE `Description` IN ('pens','clips')"));
        // Only the two accepted bulk items carry this deadline.
        assertEquals("2", q("SELECT COUNT(*) FROM `{t}`.`requisition` WHERE `DeadLine`='2026-04-02'"));
        // Waits a moment before looking for user 3's notice, so one queued shortly after the reply
        // still counts.
        Thread.sleep(1500);
        assertTrue(q("SELECT `Message` FROM `{t}`.`notificationqueue` WHERE `UserID`=3 AND `Message` LIKE '%Requisition%toner%'") != null);

        String list = AppTestSupport.text(b.submit("/Fin_RequisitionView", Map.of("Description", "")).body);
        // $31 = 2 × 15.5, the A4 paper line total.
        assertTrue(list.contains("A4 paper") && list.contains("stapler") && list.contains("$31"), list);
    }

    @Test
    void requisitionWithoutARequesterIsWrittenAndEditedUnderAnApostrophedName() throws Exception {
        app.addUser(4, "Secret-4d");
        // Gives user 4's staff record an apostrophed surname.
        AppTestSupport.sql("UPDATE `" + app.tenant + "`.`staff` SET `LastName`='O''Brien' WHERE `ID`=4");
        AppTestSupport.Browser u4 = app.browser();
        assertEquals("1", u4.login(4, "Secret-4d").status());
        // A blank Requester is filled with the logged-in user's title and names.
        AppTestSupport.Reply r = u4.submit("/Fin_RequisitionWrite", Map.of("DeadLine", "2026-04-03", "Description", "kettle", "Qty", "1", "UnitPrice", "20", "Requester", ""));
        assertEquals("1", r.status(), r.toString());
        assertEquals("Mr Test O'Brien", q("SELECT `Requester` FROM `{t}`.`requisition` WHERE `Description`='kettle'"));
        String kettle = q("SELECT `ID` FROM `{t}`.`requisition` WHERE `Description`='kettle'");
        // Editing with a blank Requester keeps the same name while the quantity changes.
        r = u4.submit("/Fin_RequisitionEdit?ID=" + kettle, Map.of("Qty", "2", "Requester", ""));
        assertEquals("1", r.status(), r.toString());
        assertEquals("2 Mr Test O'Brien", q("SELECT CONCAT_WS(' ',`Qty`,`Requester`) FROM `{t}`.`requisition` WHERE `ID`=" + kettle));
    }

    @Test
    void requisitionIsApprovedOnceAndThenNoLongerEditable() throws Exception {
        assertEquals("1", requisition("chairs", "4", "60").status());
        assertEquals("1", requisition("desks", "2", "80").status());
        assertEquals("1", requisition("lamps", "5", "12").status());
        String chairs = q("SELECT `ID` FROM `{t}`.`requisition` WHERE `Description`='chairs'");
        String desks = q("SELECT `ID` FROM `{t}`.`requisition` WHERE `Description`='desks'");
        String lamps = q("SELECT `ID` FROM `{t}`.`requisition` WHERE `Description`='lamps'");

        // A pending requisition can still be edited.
        AppTestSupport.Reply r = b.submit("/Fin_RequisitionEdit?ID=" + lamps, Map.of("Qty", "6"));
        assertEquals("1", r.status(), r.toString());
        assertEquals("6", q("SELECT `Qty` FROM `{t}`.`requisition` WHERE `ID`=" + lamps));

        // save2 with Type 1 approves chairs.
        String page = b.post("/Fin_RequisitionViewDetails?_noUI=1", Map.of("ID", chairs, "save2", "1", "Type", "1", "Comment", "go")).body();
        assertTrue(AppTestSupport.text(page).contains("Requisition with id:" + chairs + " Approved"), page);
        // IDs go in a comma-wrapped list with empty slots; Type -1 cancels, so desks becomes -1
        // while the already approved chairs stays 1.
        b.post("/Fin_RequisitionBatchUpdate.jsp", Map.of("rpMode", "5", "RequisitionIDS", "," + chairs + ",," + desks + ",", "Type", "-1", "Comment", "no"));
        assertEquals("1", q("SELECT `Status` FROM `{t}`.`requisition` WHERE `ID`=" + chairs));
        assertEquals("-1", q("SELECT `Status` FROM `{t}`.`requisition` WHERE `ID`=" + desks));
        // Exactly one notice for desks, with the message text matched exactly.
        assertEquals("1", q("SELECT COUNT(*) FROM `{t}`.`notificationqueue` WHERE `Message`='Requisition with ID:" + desks + " has been Cancled. Comment: no'"));

        // The edit page refuses the approved requisition.
        String edit = AppTestSupport.text(b.get("/Fin_RequisitionEdit?ID=" + chairs + "&_noUI=1").body());
        assertTrue(edit.contains("not found or has been approved/canceled"), edit);
    }

    @Test
    void requisitionDetailsOfAnIdHoldingAnApostropheAnswerWithThePage() throws Exception {
        // An ID holding an apostrophe must still get the details page.
        String page = b.post("/Fin_RequisitionViewDetails", Map.of("ID", "O'Neil")).body();
        assertTrue(page.contains("Requisitions Details"), page);
    }
}
