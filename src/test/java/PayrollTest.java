/*
 * Drives the staff and payroll screens end to end against one server and tenant database that are
 * set up once and shared by every test. Each test sends forms through a browser session logged in
 * as user 1, then checks the outcome in the rendered pages and by reading tenant tables directly
 * through q. The staff and item helpers create records and look their IDs up again by last name or
 * item name, so each test picks names no other test uses. A reply status of "1" marks an accepted
 * submission and "0" a refused one.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.LocalDate;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Staff records, levels with pay items, payroll runs and their manual items, payslips, leave requests. */
class PayrollTest {

    /**
     * Organisation ID for this class's tenant; PettyCashTest registers a different one.
     */
    static final int ORG = 9817;
    /**
     * Payroll run date ten days ahead: a manual item entered without a date falls inside the run,
     * while one dated twenty days ahead stays out. It is also both ends of the schedule sheet's
     * date range.
     */
    static final String RUN = LocalDate.now().plusDays(10).toString();
    /**
     * Shared by all tests; built in start and closed in stop.
     */
    static AppTestSupport app;
    /**
     * User 1's session; every test that does not log in its own user acts through it.
     */
    static AppTestSupport.Browser b;

    @BeforeAll
    static void start() throws Exception {
        // The argument names the test databases, and the chained call leaves the built support
        // object in app.
        app = new AppTestSupport("t_p17").createDatabases();
        app.addOrganisation(ORG, "Payroll Shop", LocalDate.now().plusDays(30).toString(), "127.0.0.1");
        app.addUser(1, "Secret-1a");
        app.addUser(2, "Secret-2b");
        app.addUser(3, "Secret-3c");
        // Gives staff record 3 a surname with an apostrophe, doubled here to escape it in SQL; the
        // leave test logs in as user 3 and expects that name in the stored HR comment.
        AppTestSupport.sql("UPDATE `" + app.tenant + "`.`staff` SET `LastName`='O''Brien' WHERE `ID`=3");
        // the organisation's resource folder, where staff photos are kept
        java.nio.file.Path res = java.nio.file.Files.createTempDirectory("p17res");
        // Only the folder path goes into the master schema; the photo test later reads the
        // uploaded file back through getClientRes and compares its size.
        java.nio.file.Files.createDirectories(res.resolve("ClientRes"));
        // Set in the master schema by organisation ID rather than in the tenant schema.
        AppTestSupport.sql("UPDATE `" + AppTestSupport.MASTER + "`.`clients2` SET `ClientResPath`=? WHERE `ID`=?", res.toString(), ORG);
        // Runs after every direct setup write, so the server starts against the finished tenant
        // and master data.
        app.start(true);
        b = app.browser();
        // A failed login here stops the whole class, since every test relies on b.
        assertEquals("1", b.login(1, "Secret-1a").status());
    }

    @AfterAll
    static void stop() throws Exception {
        app.close();
    }

    /**
     * Returns the single value of a query after swapping each {t} for the tenant schema name.
     */
    static String q(String sql) throws Exception {
        return AppTestSupport.value(sql.replace("{t}", app.tenant));
    }

    /**
     * Fails the test at once, printing the whole reply, if creation is refused. The ID is read
     * back by last name, so callers give each staff member a last name used nowhere else.
     */
    static String staff(String first, String last, String level, String basic) throws Exception {
        AppTestSupport.Reply r = b.submit("/Admin_StaffCreate", Map.of("Title", "Mr", "FirstName", first, "LastName", last, "Sex", "M",
                "DateOfBirth", "1990-05-04", "Level", level, "BasicSalary", basic));
        assertEquals("1", r.status(), r.toString());
        return q("SELECT `ID` FROM `{t}`.`staff` WHERE `LastName`='" + last + "'");
    }

    /**
     * Posts the manage-items page directly with rpMode 5 and the Addpayrollitem flag. Unlike
     * staff, the reply is not checked; the lookup by name is the only sign the item was saved.
     */
    static String item(String type, String mode, String amount, String percent, String name) throws Exception {
        b.post("/Fin_PayRollManageItems.jsp", Map.of("rpMode", "5", "Addpayrollitem", "1", "Type", type, "Mode", mode, "Amount", amount,
                "Percent", percent, "Qty", "1", "Name", name, "Description", name));
        return q("SELECT `ID` FROM `{t}`.`payrollitems` WHERE `Name`='" + name + "'");
    }

    @Test
    void staffIsRegisteredEditedAndListed() throws Exception {
        String id = staff("John", "Doe", "1", "1000");
        // A blank first name must be refused.
        AppTestSupport.Reply r = b.submit("/Admin_StaffCreate", Map.of("FirstName", "", "LastName", "Nobody"));
        assertEquals("0", r.status(), r.toString());
        // The edit sends only the fields to change; the SQL check also confirms the record's
        // Status is 1.
        r = b.submit("/Admin_StaffEdit?ID=" + id, Map.of("LastName", "Doe-Smith", "MobileNumber", "0244000111"));
        assertEquals("1", r.status(), r.toString());
        assertEquals("Doe-Smith 0244000111 1", q("SELECT CONCAT_WS(' ',`LastName`,`MobileNumber`,`Status`) FROM `{t}`.`staff` WHERE `ID`=" + id));
        // Searching by the new last name must show title, first name and edited last name
        // together, plus the new mobile number.
        String list = AppTestSupport.text(b.submit("/Admin_StaffView", Map.of("LastName", "Doe-Smith")).body);
        assertTrue(list.contains("Mr John Doe-Smith") && list.contains("0244000111"), list);
        // The staff popup data, fetched without the UI wrapper, must carry the new ID as an
        // attribute.
        assertTrue(b.get("/Admin_StaffpopJS?rpMode=2&_noUI=1").body().contains("ID=\"" + id + "\""));
    }

    @Test
    void staffOfAnotherLocationIsNotSavedByAUserKeptToHisOwn() throws Exception {
        String id = staff("Abena", "Far", "1", "0");
        // Moves the staff member to location 2 directly in the database.
        AppTestSupport.sql("UPDATE `" + app.tenant + "`.`staff` SET `LocationID`=2 WHERE `ID`=" + id);
        // Drops the ':172:' entry from user 2's access string; the test then expects user 2 to be
        // unable to save this record.
        AppTestSupport.sql("UPDATE `" + app.tenant + "`.`users` SET `Access`=REPLACE(`Access`,':172:',':') WHERE `UID`=2");
        AppTestSupport.Browser branch = app.browser();
        assertEquals("1", branch.login(2, "Secret-2b").status());
        // Posts the save straight to the edit page with rpMode 5 rather than through the form.
        branch.post("/Admin_StaffEdit", Map.of("rpMode", "5", "_noUI", "1", "ID", id, "FirstName", "Abena", "LastName", "Moved"));
        // Both last name and location must be unchanged after the attempt.
        assertEquals("Far 2", q("SELECT CONCAT_WS(' ',`LastName`,`LocationID`) FROM `{t}`.`staff` WHERE `ID`=" + id));
    }

    @Test
    void staffPhotoIsUploadedAndShown() throws Exception {
        // Bytes of the uploaded file; only their length is compared later.
        byte[] png = java.util.Base64.getDecoder().decode("iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR4nGNgYGBgAAAABQABpfZFQAAAAABJRU5ErkJggg==");
        // Multipart post with rpMode 4; success is read from the page body, not from a status.
        String body = b.postFile("/Admin_StaffCreate", Map.of("rpMode", "4", "_noUI", "1", "Title", "Ms", "FirstName", "Akua", "LastName", "Photo",
                "Level", "1"), "Photo", "akua.png", png).body();
        assertTrue(body.contains("registered"), body);
        String photo = q("SELECT `Photo` FROM `{t}`.`staff` WHERE `LastName`='Photo'");
        // The stored photo name keeps the upload's extension.
        assertTrue(photo.endsWith(".png"), photo);
        String id = q("SELECT `ID` FROM `{t}`.`staff` WHERE `LastName`='Photo'");
        assertTrue(b.get("/Admin_StaffDetails?ID=" + id + "&_noUI=1").body().contains("getClientRes?ID=" + photo));
        // Downloading that link returns exactly as many bytes as were uploaded.
        assertEquals(png.length, b.getBytes("/getClientRes?ID=" + photo).body().length);
    }

    @Test
    void payrollRunTakesLevelItemsAndManualItemsUpToItsDate() throws Exception {
        // Per the slip checked below, Transport adds a fixed 350, Tax takes 10 percent, Loan takes
        // a fixed 50, and Bonus starts at zero with its amount coming from manual entries.
        String transport = item("1", "0", "350", "", "Transport");
        String tax = item("-1", "1", "", "10", "Tax");
        String loan = item("-1", "0", "50", "", "Loan");
        String bonus = item("1", "0", "0", "", "Bonus");
        // Item 1 exists before the test and is ticked on the level below, so it is one of the five
        // scheduled items.
        assertEquals("1", q("SELECT `Type` FROM `{t}`.`payrollitems` WHERE `ID`=1"));
        // the pencil fills the editor's amount by its id, which the Add form's amount must not hold too
        org.jsoup.nodes.Document items = org.jsoup.Jsoup.parse(b.get("/Fin_PayRollManageItems?_noUI=1").body());
        // Swapping the editor form's id suffix for "Amount" gives the editor's amount field id,
        // which exactly one element may carry.
        String editor = items.selectFirst("form[id$=payrollitemeditor]").id();
        assertEquals(1, items.select("[id=\"" + editor.replace("payrollitemeditor", "Amount") + "\"]").size(), editor);
        // the level's items, as its form sends the ticked boxes, with each item's value
        String ticked = "?PayrollItems%5B%5D=1&PayrollItems%5B%5D=" + transport + "&PayrollItems%5B%5D=" + tax + "&PayrollItems%5B%5D=" + loan;
        AppTestSupport.Reply r = b.submit("/Admin_LevelCreate" + ticked, Map.of("Description", "Senior", "Grade", "S1", "BasicSalary", "3000",
                transport + "_V", "350", tax + "_V", "10", loan + "_V", "50"));
        assertEquals("1", r.status(), r.toString());
        String level = q("SELECT `ID` FROM `{t}`.`level` WHERE `Description`='Senior'");
        // Basic 3000 on the new level feeds every total checked below.
        String sid = staff("Ama", "Mensah", level, "3000");

        // No TransDate, so the entry falls before RUN and is taken: 2 × 100 gives the 200 bonus on
        // the slip.
        r = b.submit("/Fin_PayRollAddScheduleItem", Map.of("StaffID", sid, "ItemID", bonus, "Amount", "100", "Qty", "2", "Remark", "december"));
        assertEquals("1", r.status(), r.toString());
        // Dated after RUN, so the run leaves it out.
        r = b.submit("/Fin_PayRollAddScheduleItem", Map.of("StaffID", sid, "ItemID", bonus, "Amount", "999", "Qty", "1",
                "TransDate", LocalDate.now().plusDays(20) + "T09:00"));
        assertEquals("1", r.status(), r.toString());
        // A manual item without a staff ID is refused.
        assertEquals("0", b.submit("/Fin_PayRollAddScheduleItem", Map.of("StaffID", "", "ItemID", bonus, "Amount", "5")).status());

        // Runs payroll on RUN without preparing or emailing slips.
        String body = b.submit("/Fin_PayRollExecute", Map.of("TransDate", RUN, "PreparePrintPaySlip", "0", "EmailPaySlip", "0")).body;
        assertTrue(AppTestSupport.text(body).contains("Completed"), body);
        String schedule = q("SELECT `ID` FROM `{t}`.`payrollschedules` WHERE `StaffID`=" + sid);
        // 3550 = 3000 basic + 350 transport + 200 bonus; 350 = 300 tax + 50 loan, the 300 being 10
        // percent of the 3000 basic rather than of gross.
        assertEquals("3550 350", q("SELECT CONCAT(ROUND(`GrossPay`),' ',ROUND(`TotalDeductions`)) FROM `{t}`.`payrollschedules` WHERE `ID`=" + schedule));
        // Four ticked level items plus the in-range bonus entry.
        assertEquals("5", q("SELECT COUNT(*) FROM `{t}`.`payrollscheduleditems` WHERE `ScheduleID`=" + schedule));
        // ScheduleID 0 marks the later bonus entry as not taken into this run.
        assertEquals("999", q("SELECT `Amount` FROM `{t}`.`payrollscheduleditems` WHERE `ScheduleID`=0 AND `StaffID`=" + sid));

        String sheet = AppTestSupport.text(b.submit("/Fin_PayRollViewSchedulesSheet", Map.of("startDate", RUN, "stopDate", RUN)).body);
        // Net 3200 = 3550 − 350.
        assertTrue(sheet.contains("Sum Gross Pay: $3,550 Sum Deductions: $350 Sum NetPay: $3,200"), sheet);
        // The slip is fetched by schedule ID; its text lists earnings, gross, deductions, their
        // total and net in that order.
        String slip = AppTestSupport.text(b.get("/Fin_PayRollPrintSlip?ID=" + schedule + "&_noUI=1").body());
        assertTrue(slip.contains("Bonus: $200 GROSS PAY: $3,550 Tax (10%): $300 Loan: $50 TOTAL DEDUCTIONS: $350 NET PAY: $3,200"), slip);
    }

    @Test
    void levelKeepsItsTickedItemsAsSent() throws Exception {
        // the ticked boxes' values are stored as the form sends them, a quote too
        AppTestSupport.Reply r = b.submit("/Admin_LevelCreate", Map.of("Description", "Junior", "Grade", "J1", "O'Brien_V", "5"),
                java.util.List.of(Map.entry("PayrollItems[]", "1"), Map.entry("PayrollItems[]", "O'Brien")));
        assertEquals("1", r.status(), r.toString());
        // Items and values are joined with commas in tick order; item 1 sent no value field and is
        // stored as 0, the apostrophed item keeps its 5.
        assertEquals("1,O'Brien 0,5", q("SELECT CONCAT_WS(' ',`PayrollItems`,`PayrollValues`) FROM `{t}`.`level` WHERE `Description`='Junior'"));
    }

    @Test
    void payrollItemListShowsAFractionalAmount() throws Exception {
        // A fractional amount must survive into the item list.
        String id = item("1", "0", "12.5", "", "Meals");
        org.jsoup.nodes.Document items = org.jsoup.Jsoup.parse(b.get("/Fin_PayRollManageItems?_noUI=1").body());
        // Picks the table row whose first cell is the new ID; orElseThrow fails the test if it is
        // missing.
        org.jsoup.nodes.Element row = items.select("table[id$=itemtable] tr:has(td)").stream()
                .filter(tr -> tr.child(0).text().equals(id)).findFirst().orElseThrow();
        // the pencil copies this cell into the editor, which saves it back
        assertEquals("12.5", row.child(3).text());
    }

    @Test
    void manualItemIsEditedAndDeletedBeforeItsRun() throws Exception {
        String sid = staff("Kofi", "Boateng", "1", "800");
        String extra = item("1", "0", "0", "", "Overtime");
        // No TransDate, so the entry waits for a future run and stays editable.
        assertEquals("1", b.submit("/Fin_PayRollAddScheduleItem", Map.of("StaffID", sid, "ItemID", extra, "Amount", "40")).status());
        // The only manual item for this staff member.
        String id = q("SELECT `ID` FROM `{t}`.`payrollscheduleditems` WHERE `StaffID`=" + sid);
        AppTestSupport.Reply r = b.submit("/Fin_PayRollEditScheduleItem?ID=" + id, Map.of("Qty", "3", "Amount", "45"));
        assertEquals("1", r.status(), r.toString());
        assertEquals("3 45", q("SELECT CONCAT(`Qty`+0,' ',`Amount`+0) FROM `{t}`.`payrollscheduleditems` WHERE `ID`=" + id));
        String list = AppTestSupport.text(b.submit("/Fin_PayRollViewScheduleItems", Map.of("StaffID", sid)).body);
        // Line total 135 = 3 × 45.
        assertTrue(list.contains("Overtime 3 $45 $135"), list);
        // The reply is not checked; the count below proves removal.
        b.submit("/Fin_PayRollDelScheduleItem?ID=" + id, Map.of());
        assertEquals("0", q("SELECT COUNT(*) FROM `{t}`.`payrollscheduleditems` WHERE `ID`=" + id));
    }

    @Test
    void leaveIsRequestedEditedFoundAndApproved() throws Exception {
        String sid = staff("Efua", "Asante", "1", "900");
        AppTestSupport.Reply r = b.submit("/Staff_Leave_Register", Map.of("StaffID", sid, "DateOfRequest", "2026-03-02", "LeaveType", "1",
                "DaysRequested", "5", "StartDate", "2026-03-09", "EndDate", "2026-03-13", "ReasonForLeave", "family visit", "HOD_Supervisor_Remarks", "ok"));
        assertEquals("1", r.status(), r.toString());
        String id = q("SELECT `ID` FROM `{t}`.`staffleave` WHERE `StaffID`=" + sid);
        // Shortens the request to four days ending one day earlier.
        assertEquals("1", b.submit("/Staff_Leave_Edit?ID=" + id, Map.of("DaysRequested", "4", "EndDate", "2026-03-12")).status());

        // Matches on date range plus a substring of the reason; exactly one record must come back.
        String found = AppTestSupport.text(b.submit("/Staff_Leave_View", Map.of("startDate", "2026-03-01", "stopDate", "2026-03-31", "ReasonForLeave", "family")).body);
        assertTrue(found.contains("family visit") && found.contains("Total Records: 1"), found);
        // A word absent from the reason must not find it.
        String none = AppTestSupport.text(b.submit("/Staff_Leave_View", Map.of("startDate", "2026-03-01", "stopDate", "2026-03-31", "ReasonForLeave", "holiday")).body);
        assertTrue(!none.contains("family visit"), none);

        // save2 with Type 1 approves; the comment's apostrophe must be kept.
        String page = AppTestSupport.text(b.post("/Staff_Leave_ViewDetails?_noUI=1", Map.of("ID", id, "save2", "1", "Type", "1", "Comment", "you've earned it")).body());
        assertTrue(page.contains("Leave-Request with id:" + id + " Approved"), page);
        // After approval a direct save of 9 days must be ignored, as the check below shows 4 days
        // and the edited end date.
        b.post("/Staff_Leave_Edit", Map.of("rpMode", "5", "ID", id, "DaysRequested", "9"));
        assertEquals("1 4 2026-03-12 you've earned it", q("SELECT CONCAT_WS(' ',`ApprovalStatus`,`DaysRequested`,`EndDate`,`Approval_Denial_Comment`) FROM `{t}`.`staffleave` WHERE `ID`=" + id));

        // the HR office's comment, from a user whose name holds an apostrophe, is added as typed
        AppTestSupport.Browser hr = app.browser();
        // User 3's staff record holds the apostrophed surname set in start.
        assertEquals("1", hr.login(3, "Secret-3c").status());
        hr.post("/Staff_Leave_ViewDetails?_noUI=1", Map.of("ID", id, "save3", "1", "Comment", "can't wait"));
        String comment = q("SELECT `HR_Office_Comment` FROM `{t}`.`staffleave` WHERE `ID`=" + id);
        // The stored HR comment ends with the user's names, "ID: 3", "Added:" and the text as
        // typed; only that end is checked.
        assertTrue(comment.endsWith(" Test O'BrienID: 3 Added: can't wait"), comment);
    }
}
