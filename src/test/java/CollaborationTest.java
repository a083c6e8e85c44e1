/*
 * Covers to-dos, the notice board, the achievements log, field work reports and the chat
 * WebSocket. One browser, logged in as user 1 during setup, is shared by every test; user 2 logs
 * in separately where ownership matters. Results are read back with single-value tenant queries.
 * Several assertions name fixed row IDs or read tables without a filter, so they depend on those
 * tables holding only this class's rows.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.WebSocket;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** To-dos, the notice board, the achievements log, the field work reports and the /chat WebSocket. */
class CollaborationTest {

    static final int ORG = 9820;
    /**
     * UTC date used for the dashboard test's to-dos and the notice board's display window.
     */
    static final String TODAY = LocalDate.now(ZoneOffset.UTC).toString();
    static AppTestSupport app;
    /**
     * Shared session of user 1, created once in setup and reused by all tests.
     */
    static AppTestSupport.Browser b;

    @BeforeAll
    static void start() throws Exception {
        app = new AppTestSupport("t_p20").createDatabases();
        app.addOrganisation(ORG, "Field Team", LocalDate.now().plusDays(30).toString(), "127.0.0.1");
        app.addUser(1, "Secret-1a");
        app.addUser(2, "Secret-2b");
        app.start(true);
        b = app.login(1, "Secret-1a");
    }

    @AfterAll
    static void stop() throws Exception {
        app.close();
    }

    /**
     * Takes no parameters; callers splice IDs straight into the SQL.
     */
    static String q(String sql) throws Exception {
        return app.tenantValue(sql);
    }

    /**
     * Dates use the browser's datetime-local form, for example 2026-03-02T09:30. The new to-do is
     * taken as the highest ID, read right after it is saved.
     */
    static String todo(String start, String stop, String task) throws Exception {
        AppTestSupport.Reply r = b.submit("/User_TodoNew", Map.of("startDate", start, "stopDate", stop, "Todo", task));
        assertEquals("1", r.status(), r.toString());
        return q("SELECT MAX(`ID`) FROM {t}.`todo`");
    }

    @Test
    void todosAreRegisteredPostponedAndListedWithTheirTimes() throws Exception {
        String call = todo("2026-03-02T09:30", "2026-03-02T11:00", "Call the supplier");
        String count = todo("2026-03-02T14:00", "2026-03-03T10:00", "Count the stock");
        // The datetime-local input is stored as a full timestamp with seconds.
        assertEquals("2026-03-02 14:00:00 2026-03-03 10:00:00", q("SELECT CONCAT(`Date`,' ',`EndDate`) FROM {t}.`todo` WHERE `ID`=" + count));

        String form = b.get("/User_TodoPPone?ID=" + count + "&_noUI=1").body();
        assertTrue(form.contains("value=\"2026-03-02T14:00\"") && form.contains("Count the stock</textarea>"), form);
        // Postponing sends only new start and stop times; the task text is kept.
        assertEquals("1", b.submit("/User_TodoPPone?ID=" + count, Map.of("startDate", "2026-03-05T14:00", "stopDate", "2026-03-05T16:00")).status());

        String list = AppTestSupport.text(b.submit("/User_TodoView", Map.of("startDate", "2026-03-01", "stopDate", "2026-03-31")).body);
        // The list shows times on a 12-hour clock, with the postponed to-do on Mar 05.
        assertTrue(list.contains(count + " Mar 05, 2026 02:00 PM Mar 05, 2026 04:00 PM Count the stock")
                && list.contains(call + " Mar 02, 2026 09:30 AM Mar 02, 2026 11:00 AM Call the supplier"), list);
        String calendar = b.get("/User_TodoView?rpMode=3&startDate=2026-03-01&stopDate=2026-03-31&_noUI=1").body();
        // The calendar mode returns event data whose start is the stored timestamp.
        assertTrue(calendar.contains("\"start\":\"2026-03-05 14:00:00\""), calendar);
    }

    @Test
    void todoIsMarkedDoneOnceByItsOwnerAndShownInTheDoneList() throws Exception {
        String task = todo("2026-04-06T08:00", "2026-04-06T09:00", "Pay the rent");
        AppTestSupport.Browser other = app.login(2, "Secret-2b");
        // the page shows another user's to-do as not found; sent anyway, it is refused
        assertEquals("Item Not Found or Has been marked as Done",
                other.submit("/User_TodoDone?ID=" + task, Map.of("rpMode", "5", "ID", task, "Date", "2026-04-06T08:10")).error());
        // The owner's first completion stores the done time and comment.
        AppTestSupport.Reply r = b.submit("/User_TodoDone?ID=" + task, Map.of("Date", "2026-04-06T08:45", "Comment", "Paid by transfer"));
        assertEquals("1", r.status(), r.toString());
        assertEquals("2026-04-06 08:45:00 Paid by transfer", q("SELECT CONCAT(`DateDone`,' ',`Comment`) FROM {t}.`todo` WHERE `ID`=" + task));
        // A second completion is refused, so a to-do is marked done only once.
        assertEquals("Item Not Found or Has been marked as Done",
                b.submit("/User_TodoDone?ID=" + task, Map.of("rpMode", "5", "ID", task, "Date", "2026-04-06T09:00", "Comment", "again")).error());

        // The done list takes two date ranges, both set to the whole month here.
        String done = AppTestSupport.text(b.submit("/User_TodoViewDone", Map.of("startDate", "2026-04-01", "stopDate", "2026-04-30",
                "startDate2", "2026-04-01", "stopDate2", "2026-04-30")).body);
        assertTrue(done.contains(task + " Apr 06, 2026 08:00 AM Apr 06, 2026 09:00 AM Apr 06, 2026 08:45 AM Pay the rent Paid by transfer"), done);

        String cancelled = todo("2026-04-07T08:00", "2026-04-07T09:00", "Visit the bank");
        // A GET with can=true removes the to-do row instead of marking it done.
        b.get("/User_TodoDone?ID=" + cancelled + "&can=true&_noUI=1");
        assertEquals("0", q("SELECT COUNT(*) FROM {t}.`todo` WHERE `ID`=" + cancelled));
    }

    @Test
    void dashboardShowsTodaysOpenTodos() throws Exception {
        String open = todo(TODAY + "T07:30", TODAY + "T08:00", "Open the shop");
        todo(TODAY + "T18:30", TODAY + "T19:00", "Lock the shop");
        // The old to-do lies outside today, so the widget must not show it.
        todo("2026-01-05T07:30", "2026-01-05T08:00", "Old task");
        String widget = AppTestSupport.text(b.get("/Dash_TodoView?_noUI=1").body());
        // The widget's times include seconds; both of today's open to-dos appear, each with a Done
        // control.
        assertTrue(widget.contains("06:30:00 PM Lock the shop Done") && widget.contains("07:30:00 AM Open the shop Done")
                && !widget.contains("Old task"), widget);
        // Once marked done, the to-do drops out of the widget.
        b.submit("/User_TodoDone?ID=" + open, Map.of("Date", TODAY + "T07:45", "Comment", "ok"));
        assertTrue(!AppTestSupport.text(b.get("/Dash_TodoView?_noUI=1").body()).contains("Open the shop"));
    }

    @Test
    void noticeBoardItemsAreWrittenEditedAndShownWhileCurrent() throws Exception {
        // The window runs from yesterday to a week ahead, so it covers today; the second item's
        // 2030 window does not.
        String from = LocalDate.now(ZoneOffset.UTC).minusDays(1).toString(), to = LocalDate.now(ZoneOffset.UTC).plusDays(7).toString();
        AppTestSupport.Reply r = b.submit("/Coy_EditAnnounce?ID=0", Map.of("ShowFrom", from, "ShowTo", to, "Subject", "Stock count", "Body", "On Friday, all staff"));
        assertEquals("1", r.status(), r.toString());
        // Saving with ID 0 creates the item; the reply names it ID 1, which assumes the table was
        // empty.
        assertEquals("Specified  Company announcement with ID:1 Updated", r.msg());
        assertEquals("1", b.submit("/Coy_EditAnnounce?ID=0", Map.of("ShowFrom", "2030-01-01", "ShowTo", "2030-01-31", "Subject", "New prices", "Body", "From January")).status());

        String form = b.get("/Coy_EditAnnounce?ID=1&_noUI=1").body();
        assertTrue(form.contains("name=\"ShowFrom\" value=\"" + from + "\"") && form.contains("name=\"ShowTo\" value=\"" + to + "\""), form);
        // An edit sending only Subject keeps the stored ShowFrom, read back with a midnight time.
        assertEquals("1", b.submit("/Coy_EditAnnounce?ID=1", Map.of("Subject", "Stock count moved")).status());
        assertEquals("Stock count moved " + from + " 00:00:00", q("SELECT CONCAT(`Subject`,' ',`ShowFrom`) FROM {t}.`userannouncements` WHERE `ID`=1"));

        String manage = AppTestSupport.text(b.get("/Coy_ManAnnounce?_noUI=1").body());
        // The manage page lists both items, each shown with Head Office.
        assertTrue(manage.contains("New prices From January Head Office") && manage.contains("Stock count moved On Friday, all staff Head Office"), manage);
        String widget = AppTestSupport.text(b.get("/Dash_CoyAnnounce?_noUI=1").body());
        // The dashboard widget shows only the item whose window includes today.
        assertTrue(widget.contains("Stock count moved On Friday, all staff") && !widget.contains("New prices"), widget);
    }

    @Test
    void achievementIsLoggedListedAndCommentedWithANotice() throws Exception {
        // The saved text must keep the paragraph tag but drop the script element.
        AppTestSupport.Reply r = b.submit("/Achievement_Reg", Map.of("Date", "2026-02-10", "Achievements", "<p>Closed 3 sales</p><script>x()</script>",
                "Challenges", "Late delivery", "ProposedSolutions", "Call earlier"));
        assertEquals("1", r.status(), r.toString());
        assertEquals("1", b.submit("/Achievement_Reg", Map.of("Date", "2026-02-11", "Achievements", "Trained two new staff")).status());
        // An empty achievement is refused; the message ends with a space.
        assertEquals("No Achievements Specified ", b.submit("/Achievement_Reg", Map.of("Date", "2026-02-11", "Achievements", "")).error());
        assertEquals("<p>Closed 3 sales</p>", q("SELECT `Achievements` FROM {t}.`achievements` WHERE `ID`=1"));

        String list = AppTestSupport.text(b.submit("/Achievement_View", Map.of("startDate", "2026-02-01", "stopDate", "2026-02-28")).body);
        // The list shortens each text with an ellipsis and shows the user as ID and name.
        assertTrue(list.contains("1 1: Mr Test User1 2026-02-10 Closed 3 sales ... Late delivery ... Call earlier ...")
                && list.contains("2 1: Mr Test User1 2026-02-11 Trained two new staff") && list.contains("Total Records: 2"), list);

        // Posting a comment appends it to the log's Comments. It also queues one notification for
        // user 1 that links to the details page.
        AppTestSupport.Reply c = b.submit("/Achievement_ViewDetails?ID=1", Map.of("Comment", "Well done"));
        assertTrue(c.body.contains("Comment on Achievement Log with id:1Saved"), c.body);
        String details = AppTestSupport.text(b.get("/Achievement_ViewDetails?ID=2&_noUI=1").body());
        assertTrue(details.contains("Comments Add a Comment"), details);
        assertTrue(q("SELECT `Comments` FROM {t}.`achievements` WHERE `ID`=1").endsWith("Commented:<br/>Well done"));
        // Read without a filter, so notificationqueue must hold exactly this one row.
        assertEquals("1 Achievement_ViewDetails.jsp?_durl=1&ID=1", q("SELECT CONCAT(`UserID`,' ',`DetailsLink`) FROM {t}.`notificationqueue`"));
    }

    @Test
    void workReportsAreRegisteredAndSummedByDayAndWeek() throws Exception {
        // Each report can carry doctor fields, counted in c_doctors_covered, and pharmacy fields,
        // counted in c_pxpmv_covered.
        AppTestSupport.Reply r = b.submit("/WorkReportRegister", Map.of("StaffID", "2", "DateDone", "2026-12-10", "Name_HCP", "Dr Mensah",
                "Specialty", "Paediatrics", "Class", "A", "Products", "Amoxil", "Name_PXPMV", "City Pharmacy", "Sales_N", "1500.5",
                "Inv_No", "INV-7", "Recovery_N", "200"));
        assertEquals("1", r.status(), r.toString());
        assertEquals("1", b.submit("/WorkReportRegister", Map.of("StaffID", "2", "DateDone", "2026-12-11", "Name_HCP", "Dr Owusu",
                "Specialty", "Surgery", "Products", "Ibuprofen", "Name_PXPMV", "Ridge Chemists", "Sales_N", "800", "Recovery_N", "50.25")).status());
        // a day with doctors only (the first tab) is a report; one with neither name is refused
        assertEquals("1", b.submit("/WorkReportRegister", Map.of("StaffID", "2", "DateDone", "2026-12-09", "Name_HCP", "Dr Boateng", "Name_PXPMV", "")).status());
        assertEquals("Name Info not provided", b.submit("/WorkReportRegister", Map.of("DateDone", "2026-12-11", "Name_HCP", "", "Name_PXPMV", "")).error());
        // Three doctor days but only two pharmacy rows, since the third report has no pharmacy
        // name.
        assertEquals("3 2", q("SELECT CONCAT((SELECT COUNT(*) FROM {t}.`c_doctors_covered`),' ',(SELECT COUNT(*) FROM {t}.`c_pxpmv_covered`))"));

        // ViewType 1 lists the doctors covered and ViewType 0 the pharmacies.
        String doctors = AppTestSupport.text(b.submit("/WorkReportView", Map.of("startDate", "2026-12-01", "stopDate", "2026-12-31", "StaffID", "2", "ViewType", "1")).body);
        assertTrue(doctors.contains("1 Dec 10, 2026 Dr Mensah Paediatrics A Amoxil 2 : Mr Test User2") && doctors.contains("Total Records: 3"), doctors);
        String pharmacies = AppTestSupport.text(b.submit("/WorkReportView", Map.of("startDate", "2026-12-01", "stopDate", "2026-12-31", "StaffID", "2", "ViewType", "0")).body);
        assertTrue(pharmacies.contains("2 Dec 11, 2026 Ridge Chemists 800 50.25"), pharmacies);

        // The requested Sunday to Saturday range is reported as Monday 7 to Friday 11 December.
        // The doctor count is expected as 1 plus 2 brought forward, a total of 3.
        String week = AppTestSupport.text(b.submit("/WorkReportView2", Map.of("startDate", "2026-12-06", "stopDate", "2026-12-12", "StaffID", "2")).body);
        assertTrue(week.contains("From 2026-12-07 To 2026-12-11") && week.contains("1 City Pharmacy 1,500.5 INV-7 200 Totals 1,500.5 200")
                && week.contains("No of Doctors covered: 1 Brought Forward: 2 Total: 3"), week);
    }

    @Test
    void chatEndpointAcceptsAWebSocketHandshake() throws Exception {
        // An empty listener is enough; opening the socket and closing it normally within 10
        // seconds each is the whole check.
        WebSocket ws = HttpClient.newHttpClient().newWebSocketBuilder()
                .buildAsync(URI.create("ws://127.0.0.1:" + app.port + "/chat"), new WebSocket.Listener() { }).get(10, TimeUnit.SECONDS);
        ws.sendClose(WebSocket.NORMAL_CLOSURE, "").get(10, TimeUnit.SECONDS);
    }
}
