import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.ServerSocket;
import java.nio.file.Files;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.mail.internet.MimeMessage;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.icegreen.greenmail.configuration.GreenMailConfiguration;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

/** Memos, e-mail through the company's SMTP server, SMS through its gateway, scheduled SMS sent by the daemon. */
class MessagingTest {

    /**
     * Organisation ID used when the organisation is added, when its clients2 row is updated and
     * when its ClientResPath is read back in the attachment test.
     */
    static final int ORG = 9819;
    /**
     * Application under test, shared by every test in the class and closed once in stop.
     */
    static AppTestSupport app;
    /**
     * SMTP server with authentication disabled, so the user name and password written into
     * companypref are accepted without being checked.
     */
    static GreenMail mail;
    /**
     * SMS gateway stub; its received() list is not cleared between tests, so each test slices from
     * the size it recorded before sending.
     */
    static SmsGateway sms;
    /**
     * Session of user 1, logged in once in start and reused by send and by most tests.
     */
    static AppTestSupport.Browser user1;
    /**
     * Backquoted tenant schema plus a dot, put in front of table names: for a tenant x, t +
     * "`message`" gives `x`.`message`.
     */
    static String t;

    /**
     * Opens a server socket on port 0 so the system assigns a free port, then closes it and
     * returns that number for GreenMail to bind to.
     */
    static int freePort() throws Exception {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    @BeforeAll
    static void start() throws Exception {
        mail = new GreenMail(new ServerSetup(freePort(), "127.0.0.1", "smtp"))
                .withConfiguration(GreenMailConfiguration.aConfig().withDisabledAuthentication());
        mail.start();
        sms = new SmsGateway(0, null);
        // createDatabases returns the support object itself, so construction and database creation
        // fit in one assignment.
        app = new AppTestSupport("t_p19").createDatabases();
        // The organisation's third argument is the date thirty days from today, as an ISO date
        // string.
        app.addOrganisation(ORG, "Message Shop", java.time.LocalDate.now().plusDays(30).toString(), "127.0.0.1");
        // Built only after createDatabases, because app.tenant names the schema those calls set
        // up.
        t = "`" + app.tenant + "`.";
        // the organisation's files, and the server whose schedule daemon serves it (online.config's serverid)
        java.nio.file.Path clientRes = Files.createTempDirectory("clientres");
        Files.createDirectories(clientRes.resolve("ClientRes"));
        // Client and server rows both get ServerGID 19, which ties this organisation to the server
        // 'local' that the birthday test's daemon names as its serverid.
        AppTestSupport.sql("UPDATE `" + AppTestSupport.MASTER + "`.`clients2` SET `ClientResPath`=?, `ServerGID`=19 WHERE `ID`=?",
                clientRes.toString(), ORG);
        // INSERT IGNORE creates the 'local' row if it is missing, and the UPDATE then sets GID and
        // status on a row that already existed with other values, so both cases end in the same
        // state.
        AppTestSupport.sql("INSERT IGNORE INTO `" + AppTestSupport.MASTER + "`.`servers` (`ServerID`,`ServerGID`,`Status`) VALUES ('local',19,1)");
        AppTestSupport.sql("UPDATE `" + AppTestSupport.MASTER + "`.`servers` SET `ServerGID`=19, `Status`=1 WHERE `ServerID`='local'");
        // Mail goes to GreenMail's port and SMS goes to the stub through a URL template whose
        // [MOBILE], [SENDER] and [MESSAGE] placeholders become the to, from and text the tests
        // compare; SMSSender is the expected from value.
        AppTestSupport.sql("UPDATE " + t + "`companypref` SET `MailEnabled`=1,`MailHost`='127.0.0.1',`MailPort`=?,`MailUserName`='shop@shop.example',"
                + "`MailPassword`='secret',`SMSEnabled`=1,`SMSScheduleEnabled`=1,`SMSSender`='MsgShop',`SMSAPIURL`=?",
                mail.getSmtp().getPort(), "http://127.0.0.1:" + sms.port() + "/send?to=[MOBILE]&from=[SENDER]&text=[MESSAGE]");
        // Three users whose passwords the later logins repeat; user 4 is added only by the
        // apostrophe test.
        app.addUser(1, "Secret-1a");
        app.addUser(2, "Secret-2b");
        app.addUser(3, "Secret-3c");
        // Started only after the preferences are written, since the tests below note that settings
        // are read at login.
        app.start(true);
        user1 = app.browser();
        // A status of "1" is what every successful login and submit in these tests returns.
        assertEquals("1", user1.login(1, "Secret-1a").status());
    }

    @AfterAll
    static void stop() throws Exception {
        app.close();
        mail.stop();
        sms.stop();
    }

    @BeforeEach
    void clear() throws Exception {
        // Emptying every mailbox makes getReceivedMessages count only this test's mails; the SMS
        // stub has no such reset.
        mail.purgeEmailFromAllMailboxes();
    }

    /**
     * Submits a page as the shared user 1, with the field values given as name, value pairs.
     */
    static AppTestSupport.Reply send(String page, String... values) throws Exception {
        return user1.submit(page, map(values));
    }

    /** A mail part's decoded text, its parts' texts one after another. */
    static String content(javax.mail.Part part) throws Exception {
        // getContent returns a Multipart for a multi-part message; any other part adds
        // String.valueOf of the object it returns, which for a text part is its decoded string.
        Object c = part.getContent();
        if (c instanceof javax.mail.Multipart) {
            StringBuilder all = new StringBuilder();
            // Recurses into each body part in order, so a message with an HTML part inside a
            // nested multipart still yields that HTML.
            for (int i = 0; i < ((javax.mail.Multipart) c).getCount(); i++) {
                all.append(content(((javax.mail.Multipart) c).getBodyPart(i)));
            }
            return all.toString();
        }
        return String.valueOf(c);
    }

    static String text(String html) {
        // Parses the HTML and returns its visible text with whitespace collapsed, so
        // "<p>a</p><p>b</p>" becomes "a b"; the table checks below rely on cells joined by single
        // spaces.
        return org.jsoup.Jsoup.parse(html).text();
    }

    @Test
    void memoReachesEachReceiverWhoReadsIt() throws Exception {
        // An empty Subject is refused with this exact error text, and nothing is stored.
        assertEquals("Either Message Body, or Subject or recievers not provided",
                send("/IMail_compose", "RID", "2", "Subject", "", "body", "<p>x</p>").error());
        // RID takes a comma-separated list of receiver IDs.
        AppTestSupport.Reply r = send("/IMail_compose", "RID", "2,3", "Subject", "Stock count", "body", "<p>Count the rice on Friday.</p>");
        assertEquals("1", r.status(), r.toString());
        // One message row per receiver, two here, each from user 1 with Status 0 before it is
        // read.
        assertEquals("2", AppTestSupport.value("SELECT COUNT(*) FROM " + t + "`message` WHERE `Subject`='Stock count' AND `SenderID`=1 AND `Status`=0"));
        // Only one sent row is kept, with the receiver list exactly as it was given.
        assertEquals("2,3", AppTestSupport.value("SELECT `ReceiverIDS` FROM " + t + "`messagesent` WHERE `Subject`='Stock count'"));
        // Receiver 2 needs a session of its own, because user1's session stays logged in for the
        // other tests.
        AppTestSupport.Browser b = app.browser();
        assertEquals("1", b.login(2, "Secret-2b").status());
        String inbox = b.post("/IMail_view", Map.of("rpMode", "1", "_noUI", "1")).body();
        String id = AppTestSupport.value("SELECT `ID` FROM " + t + "`message` WHERE `ReceiverID`=2");
        // The inbox must list the subject and link to the details page with this receiver's own
        // message ID.
        assertTrue(text(inbox).contains("Stock count") && inbox.contains("IMail_inboxdetails.jsp?_durl=1&ID=" + id), inbox);
        // _noUI=1 asks for the page without its surrounding interface, so the text holds just the
        // memo's fields.
        String memo = text(b.get("/IMail_inboxdetails.jsp?_durl=1&_noUI=1&ID=" + id).body());
        assertTrue(memo.contains("Subject: Stock count") && memo.contains("Count the rice on Friday."), memo);
        // Opening the memo changes its Status from 0 to 1.
        assertEquals("1", AppTestSupport.value("SELECT `Status` FROM " + t + "`message` WHERE `ID`=?", id));
        String sent = text(user1.post("/IMail_sent", Map.of("rpMode", "1", "_noUI", "1")).body());
        // In the sent list the receivers cell and subject cell read as "2,3 Stock count" once
        // text() joins them with a space.
        assertTrue(sent.contains("2,3 Stock count"), sent);
        String sid = AppTestSupport.value("SELECT `ID` FROM " + t + "`messagesent` WHERE `Subject`='Stock count'");
        assertTrue(text(user1.get("/IMail_sentdetails.jsp?_noUI=1&ID=" + sid).body()).contains("Count the rice on Friday."));
    }

    @Test
    void memoFromASenderWithAnApostropheInTheNameReachesTheReceiver() throws Exception {
        app.addUser(4, "Secret-4d");
        // The doubled quote in the SQL literal stores the name O'Brien.
        AppTestSupport.sql("UPDATE " + t + "`staff` SET `LastName`='O''Brien' WHERE `ID`=4");
        AppTestSupport.Browser b = app.browser();
        assertEquals("1", b.login(4, "Secret-4d").status());
        AppTestSupport.Reply r = b.submit("/IMail_compose", map("RID", "1", "Subject", "O'Brien's count", "body", "<p>Count the beans.</p>"));
        assertEquals("1", r.status(), r.toString());
        // CONCAT_WS with '|' joins the stored sender name and subject into one value, so a single
        // comparison shows that both kept their apostrophes.
        assertEquals("Mr Test O'Brien|O'Brien's count", AppTestSupport.value("SELECT CONCAT_WS('|',`Name`,`Subject`) FROM " + t + "`message` WHERE `SenderID`=4 AND `ReceiverID`=1"));
    }

    @Test
    void mailGoesToEachRecipientThroughTheCompanyServer() throws Exception {
        // A blank subject is refused before any mail is sent.
        assertTrue(send("/User_Mail", "To", "ada@example.com", "Subject", "", "body", "<p>x</p>").error().contains("not provided"));
        AppTestSupport.Reply r = send("/User_Mail", "To", "ada@example.com,ben@example.com", "Subject", "Price list", "body", "<p>New prices from Monday.</p>");
        assertEquals("1", r.status(), r.toString());
        // Each address in To gets a message of its own, in the order the list gives them.
        MimeMessage[] got = mail.getReceivedMessages();
        assertEquals(2, got.length);
        assertEquals("ada@example.com", got[0].getAllRecipients()[0].toString());
        assertEquals("ben@example.com", got[1].getAllRecipients()[0].toString());
        assertEquals("Price list", got[1].getSubject());
        // The body reaches the recipient as the HTML that was typed, tags included.
        assertTrue(content(got[0]).contains("<p>New prices from Monday.</p>"), content(got[0]));
    }

    @Test
    void smsGoesToEachNumberThroughTheGateway() throws Exception {
        // Remembered first, so the slice below holds only this test's gateway calls.
        int before = sms.received().size();
        // An empty body is refused with this error text.
        assertEquals("Message Body not provided", send("/User_SMS", "To", "08030000001", "body", "").error());
        assertEquals("1", send("/User_SMS", "To", "08030000001,08031111111", "body", "Your order is ready").status());
        // Two numbers lead to two gateway calls, each with the configured sender and the same
        // text.
        List<Map<String, String>> got = sms.received().subList(before, sms.received().size());
        assertEquals(List.of(Map.of("to", "08030000001", "from", "MsgShop", "text", "Your order is ready"),
                Map.of("to", "08031111111", "from", "MsgShop", "text", "Your order is ready")), got);
    }

    @Test
    void scheduledSmsIsSentOnceByTheDaemon() throws Exception {
        // A time two minutes past in UTC, to the minute, so the schedule is already due when the
        // daemon runs; at 10:07 UTC it reads as today's date followed by 10:05.
        String due = LocalDateTime.now(ZoneOffset.UTC).minusMinutes(2).format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm"));
        // Asking for a schedule without a date and time is refused.
        assertEquals("Schedule Date/Time not specified",
                send("/User_SMS", "To", "08032222222", "body", "Late opening", "scheduled", "1", "ScheduleDateTime", "").error());
        int before = sms.received().size();
        AppTestSupport.Reply r = send("/User_SMS", "To", "08032222222,08033333333", "body", "We open late tomorrow", "scheduled", "1",
                "ST_Description", "Late opening", "ScheduleDateTime", due);
        // Scheduling only stores the SMS: the gateway count has not changed.
        assertEquals("SMS Scheduled", r.msg(), r.toString());
        assertEquals(before, sms.received().size());
        // Running the daemon twice and still getting just two calls, one per number, shows that a
        // due schedule is sent once and then removed.
        assertTrue(user1.get("/TestScheduleSMSDaemon").body().endsWith("Finished"));
        assertTrue(user1.get("/TestScheduleSMSDaemon").body().endsWith("Finished"));
        List<Map<String, String>> got = sms.received().subList(before, sms.received().size());
        assertEquals(2, got.size(), got.toString());
        assertEquals("08032222222|We open late tomorrow", got.get(0).get("to") + "|" + got.get(0).get("text"));
        assertEquals("08033333333", got.get(1).get("to"));
        // The schedule table is empty once the daemon has sent everything.
        assertEquals("0", AppTestSupport.value("SELECT COUNT(*) FROM " + t + "`smsschedules`"));
    }

    @Test
    void mailTemplateIsCreatedEditedListedAndShown() throws Exception {
        assertEquals("1", send("/User_MailTemplate_Create", "Name", "Welcome", "body", "<p>Dear customer, welcome.</p>").status());
        String id = AppTestSupport.value("SELECT `ID` FROM " + t + "`mailtemplate` WHERE `Name`='Welcome'");
        // The list row reads as the template's ID, a space and its name.
        assertTrue(text(user1.post("/User_MailTemplate_View", Map.of("rpMode", "1", "_noUI", "1")).body()).contains(id + " Welcome"));
        // The edit page takes the ID in its URL, with _durl=1, and the new fields in the posted
        // form.
        AppTestSupport.Reply r = send("/User_MailTemplate_Edit.jsp?_durl=1&ID=" + id, "Name", "Welcome back", "body", "<p>Dear customer, welcome back.</p>");
        assertEquals("1", r.status(), r.toString());
        String shown = text(user1.get("/User_MailTemplate_Details.jsp?_durl=1&_noUI=1&ID=" + id).body());
        // The details page shows the edited name and the body's text, tags removed by text().
        assertTrue(shown.contains("Name: Welcome back Body: Dear customer, welcome back."), shown);
    }

    @Test
    void templateUsedFromTheListFillsTheComposeBodyOfItsOwnerOnly() throws Exception {
        assertEquals("1", send("/User_MailTemplate_Create", "Name", "Hours", "body", "<p>We open at nine.</p>").status());
        String id = AppTestSupport.value("SELECT `ID` FROM " + t + "`mailtemplate` WHERE `Name`='Hours'");
        String list = user1.post("/User_MailTemplate_View", Map.of("rpMode", "1", "_noUI", "1")).body();
        // The selector finds the link starting with User_Mail.jsp?TID=<id>&; the trailing & keeps
        // TID=1 from matching TID=12, and a leading / and &_noUI=1 are added to the href.
        String use = "/" + org.jsoup.Jsoup.parse(list).selectFirst("a[href^=User_Mail.jsp?TID=" + id + "&]").attr("href") + "&_noUI=1";
        // The compose page puts the template's HTML into the body textarea as text.
        assertEquals("<p>We open at nine.</p>", org.jsoup.Jsoup.parse(user1.get(use).body()).selectFirst("textarea[name=body]").text());
        AppTestSupport.Browser b = app.browser();
        assertEquals("1", b.login(2, "Secret-2b").status());
        // User 2 opening the same link gets an empty body, since the template belongs to user 1.
        assertEquals("", org.jsoup.Jsoup.parse(b.get(use).body()).selectFirst("textarea[name=body]").text());
    }

    @Test
    void memoRepliedToFillsTheComposeBodyOfItsSenderAndReceiverOnly() throws Exception {
        // User 1 sends the memo to user 3 only.
        assertEquals("1", send("/IMail_compose", "RID", "3", "Subject", "Float", "body", "<p>Leave fifty in the till.</p>").status());
        String id = AppTestSupport.value("SELECT `ID` FROM " + t + "`message` WHERE `Subject`='Float'");
        AppTestSupport.Browser b = app.browser();
        assertEquals("1", b.login(3, "Secret-3c").status());
        String details = b.get("/IMail_inboxdetails.jsp?_durl=1&_noUI=1&ID=" + id).body();
        // The reply link is read from the receiver's details page by its title.
        String reply = "/" + org.jsoup.Jsoup.parse(details).selectFirst("a[title=Reply To This Message]").attr("href") + "&_noUI=1";
        // The receiver's reply form quotes the original memo in its body.
        assertTrue(text(org.jsoup.Jsoup.parse(b.get(reply).body()).selectFirst("textarea[name=body]").text()).contains("Leave fifty in the till."));
        // The sender opening the same reply link also gets the quoted memo.
        assertTrue(text(org.jsoup.Jsoup.parse(user1.get(reply).body()).selectFirst("textarea[name=body]").text()).contains("Leave fifty in the till."));
        AppTestSupport.Browser other = app.browser();
        assertEquals("1", other.login(2, "Secret-2b").status());
        // A user who neither sent nor received the memo gets a reply form without its text.
        assertTrue(!other.get(reply).body().contains("Leave fifty"));
    }

    @Test
    void editorBodySentUrlEncodedIsStoredAsTyped() throws Exception {
        // the client script sends an HTML editor's body as encodeURIComponent does
        String typed = "<p>10% + tax</p>";
        // URLEncoder writes a space as +, so turning + into %20 gives encodeURIComponent's form;
        // the typed + was already %2B and is left alone: "<p>10% + tax</p>" becomes
        // %3Cp%3E10%25%20%2B%20tax%3C%2Fp%3E.
        String sent = java.net.URLEncoder.encode(typed, java.nio.charset.StandardCharsets.UTF_8).replace("+", "%20");
        assertEquals("1", send("/User_MailTemplate_Create", "Name", "Tax note", "body", sent).status());
        String id = AppTestSupport.value("SELECT `ID` FROM " + t + "`mailtemplate` WHERE `Name`='Tax note'");
        String shown = text(user1.get("/User_MailTemplate_Details.jsp?_durl=1&_noUI=1&ID=" + id).body());
        // The stored body is decoded once, giving back both the % and the +.
        assertTrue(shown.contains("Body: 10% + tax"), shown);
    }

    @Test
    void receiptIsMailedToItsCustomerAndDailyReportsToTheirUser() throws Exception {
        assertEquals("1", send("/Cust_Create", "CustName", "Ada Obi", "Email", "ada@example.com").status());
        String customer = AppTestSupport.value("SELECT MAX(`ID`) FROM " + t + "`customers`");
        // The flag is set directly in the table because the create page was given only a name and
        // an address.
        AppTestSupport.sql("UPDATE " + t + "`customers` SET `CanReceiveEmail`=1 WHERE `ID`=?", customer);
        AppTestSupport.Reply r = send("/Sales_ReceiptWrite", "TransDate", java.time.LocalDate.now().toString(), "CustomerID", customer,
                "Amount", "2500", "Purpose", "Part payment");
        // The write page's reply element TransactionID carries the new receipt's ID in its val
        // attribute.
        String receipt = r.reply.selectFirst("TransactionID").attr("val");
        // Purged again so the count below holds only what the emailtransaction page sends.
        mail.purgeEmailFromAllMailboxes();
        // The page takes the printer page to render in a and the receipt in ID, and mails the
        // result to the receipt's customer.
        user1.get("/emailtransaction.jsp?a=/Sales_ReceiptPrinter&ID=" + receipt);
        MimeMessage[] got = mail.getReceivedMessages();
        assertEquals(1, got.length);
        assertEquals("ada@example.com", got[0].getAllRecipients()[0].toString());
        // The subject is the organisation's name, then "Receipt ID:" and the receipt number.
        assertEquals("Message Shop: Receipt ID:" + receipt, got[0].getSubject());
        // The amount 2500 appears formatted as 2,500.
        assertTrue(content(got[0]).contains("2,500") && content(got[0]).contains("Part payment"), content(got[0]));

        AppTestSupport.sql("UPDATE " + t + "`companypref` SET `MailDailyReportEnabled`=1");
        // User 3 is given report items here, and the run below is expected to send one mail.
        AppTestSupport.sql("UPDATE " + t + "`users_cust` SET `DailyReportItems`='2' WHERE `ID`=3");
        mail.purgeEmailFromAllMailboxes();
        // Today's UTC date as both start and stop gives the mailer a one-day range.
        String today = java.time.LocalDate.now(ZoneOffset.UTC).toString();
        // the mailer runs in a session of its own: it takes the session over for each user it reports to
        AppTestSupport.Browser b = app.browser();
        // Logging in as user 1 in this new session keeps the shared user1 session apart from the
        // one the mailer takes over.
        assertEquals("1", b.login(1, "Secret-1a").status());
        // The page lists each user it processes; user 3's line is checked below.
        String page = text(b.get("/DailyReportsMailer?startDate=" + today + "&stopDate=" + today).body());
        assertTrue(page.contains("Processing daily reports for user: Mr Test User3"), page);
        got = mail.getReceivedMessages();
        assertEquals(1, got.length, page);
        assertEquals("user@example.com", got[0].getAllRecipients()[0].toString());
        assertTrue(content(got[0]).contains("Payment Receipts"), content(got[0]));
        // the receipts page's rows and total, as that user's page shows them
        assertTrue(text(content(got[0])).contains("Ada Obi $2,500 Part payment") && text(content(got[0])).contains("Total: $2,500"), content(got[0]));
    }

    @Test
    void mailMergeSendsOneMailEachAndAScheduledOneIsSentOnce() throws Exception {
        // Two customers with addresses, so the merge below has two rows to send.
        for (String[] c : new String[][]{{"Chi Eze", "chi@example.com"}, {"Dayo Bello", "dayo@example.com"}}) {
            assertEquals("1", send("/Cust_Create", "CustName", c[0], "Email", c[1]).status());
        }
        // the merge pages run the saved query's page inside the session: a session of their own
        AppTestSupport.Browser user1 = app.browser();
        assertEquals("1", user1.login(1, "Secret-1a").status());
        // a saved query of the customers' first names and addresses (fields 4 and 13 of the customer query)
        user1.post("/Cust_View_Query?_noUI=1", List.of(Map.entry("rpMode", "4"), Map.entry("action", "2"), Map.entry("Type", "0"),
                Map.entry("Description", "Mailing list"), Map.entry("F[]", "4"), Map.entry("FF[]", "0"), Map.entry("F[]", "13"), Map.entry("FF[]", "0")));
        // The saved query's ID is read back by its description to build the data source URL.
        String qid = AppTestSupport.value("SELECT `ID` FROM " + t + "`customquery` WHERE `Description`='Mailing list'");
        String source = "Cust_View_Query?action=6&qid0=" + qid;
        // Either form is accepted, since the page may write the & of the URL as &amp; in its HTML.
        assertTrue(user1.get("/User_Mail_Merged?_noUI=1").body().contains(source.replace("&", "&amp;")) || user1.get("/User_Mail_Merged?_noUI=1").body().contains(source));
        // The staging request, action 1, sent again before the scheduled send below.
        String[] merge = {"_noUI", "1", "rpMode", "4", "action", "1", "DataSourceOption", "0", "Description", "Mailing list", "ModulePath", source};
        mail.purgeEmailFromAllMailboxes();
        // Staging answers with the send form, whose choices come from the query's columns.
        org.jsoup.nodes.Document form = org.jsoup.Jsoup.parse(user1.post("/User_Mail_Merged.jsp", map(merge)).body());
        assertEquals("Email Address", form.selectFirst("select[name=To] option[value=Email]").text());
        // The header row of the preview lists the two fields the saved query picked.
        assertEquals("First Name Email Address", form.select("tr.link td").text());
        // Action 2 sends to the column chosen as To, and {FirstName} is replaced by each row's
        // value.
        AppTestSupport.Reply r = new AppTestSupport.Reply(user1.post("/User_Mail_Merged.jsp", map("_noUI", "1", "rpMode", "4", "action", "2",
                "DataSourceOption", "0", "To", "Email", "Subject", "Prices", "body", "<p>Dear {FirstName}, new prices.</p>")).body());
        // The reply reports how many mails were sent, starting with "Total of: 2".
        assertTrue(r.msg().startsWith("Total of: 2"), r.toString());
        // Waits up to ten seconds for both mails, as they may arrive after the reply.
        assertTrue(mail.waitForIncomingEmail(10000, 2));
        Map<String, String> got = receivedByRecipient();
        assertEquals(2, got.size(), got.toString());
        // Each recipient's body has its own first name put in for the placeholder.
        assertTrue(got.get("chi@example.com").contains("Dear Chi, new prices.") && got.get("dayo@example.com").contains("Dear Dayo, new prices."), got.toString());

        String due = LocalDateTime.now(ZoneOffset.UTC).minusMinutes(2).format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm"));
        // Staged again as the data source of the scheduled send.
        user1.post("/User_Mail_Merged.jsp", map(merge));
        r = new AppTestSupport.Reply(user1.post("/User_Mail_Merged.jsp", map("_noUI", "1", "rpMode", "4", "action", "2", "DataSourceOption", "0",
                "To", "Email", "Subject", "Weekend sale", "body", "<p>Dear {FirstName}, the sale starts Saturday.</p>",
                "scheduled", "1", "ST_Description", "Sale notice", "ScheduleDateTime", due)).body());
        // A schedule with a due time is stored and not sent right away.
        assertEquals("Merged mail scheduled", r.msg(), r.toString());
        // Purged so only mails sent by the daemon runs below are counted.
        mail.purgeEmailFromAllMailboxes();
        user1.get("/TestScheduleSMSDaemon");
        user1.get("/TestScheduleSMSDaemon");
        // Only mails with this subject are counted, so other messages in the mailbox do not change
        // the result.
        int sale = 0;
        for (MimeMessage m : mail.getReceivedMessages()) {
            sale += "Weekend sale".equals(m.getSubject()) ? 1 : 0;
        }
        // Two daemon runs and two mails, one per customer, show that the schedule is sent once.
        assertEquals(2, sale);
        // The mail schedule table is empty after the runs.
        assertEquals("0", AppTestSupport.value("SELECT COUNT(*) FROM " + t + "`mailschedules`"));
    }

    /**
     * Pairs up the arguments as name, value; a repeated name keeps its last value, and an odd
     * count throws at values[i + 1]. For example, map("a","1","b","2") gives {a=1, b=2}.
     */
    static Map<String, String> map(String... values) {
        Map<String, String> fields = new HashMap<>();
        for (int i = 0; i < values.length; i += 2) {
            fields.put(values[i], values[i + 1]);
        }
        return fields;
    }

    @Test
    void smsMergeSendsEachCustomerTheirOwnText() throws Exception {
        assertEquals("1", send("/Cust_Create", "CustName", "Femi Ola", "MobileNumber", "08036666666").status());
        // A fresh session, as in the mail merge test, since the merge pages run the saved query's
        // page inside the session.
        AppTestSupport.Browser user1 = app.browser();
        assertEquals("1", user1.login(1, "Secret-1a").status());
        // a saved query of the customers' first names and mobile numbers (fields 4 and 11 of the customer query)
        user1.post("/Cust_View_Query?_noUI=1", List.of(Map.entry("rpMode", "4"), Map.entry("action", "2"), Map.entry("Type", "0"),
                Map.entry("Description", "Mobiles"), Map.entry("F[]", "4"), Map.entry("FF[]", "0"), Map.entry("F[]", "11"), Map.entry("FF[]", "0")));
        String qid = AppTestSupport.value("SELECT `ID` FROM " + t + "`customquery` WHERE `Description`='Mobiles'");
        // Action 1 stages the saved query as the data source and answers with the send form.
        String form = user1.post("/User_SMS_Merged.jsp", map("_noUI", "1", "rpMode", "4", "action", "1", "DataSourceOption", "0", "Description", "Mobiles",
                "ModulePath", "Cust_View_Query?action=6&qid0=" + qid)).body();
        // The ToField choices are named after the query's columns.
        assertEquals("First Name", org.jsoup.Jsoup.parse(form).selectFirst("select[name=ToField] option[value=FirstName]").text());
        int before = sms.received().size();
        AppTestSupport.Reply r = new AppTestSupport.Reply(user1.post("/User_SMS_Merged.jsp", map("_noUI", "1", "rpMode", "4", "action", "2",
                "DataSourceOption", "0", "ToType", "0", "ToField", "MobileNumber", "body", "Hi {FirstName}, your order is ready")).body());
        // The reply only reports that the merged SMS were accepted.
        assertTrue(r.msg().contains("merged sms"), r.toString());
        // Polls up to 50 times, 100 ms apart, about five seconds, until a gateway call with this
        // customer's name has arrived.
        for (int i = 0; i < 50 && !sms.received().subList(before, sms.received().size()).toString().contains("Femi"); i++) {
            Thread.sleep(100);
        }
        // Compares the whole map, so number, sender and text with the name put in are all checked.
        assertTrue(sms.received().subList(before, sms.received().size())
                .contains(Map.of("to", "08036666666", "from", "MsgShop", "text", "Hi Femi, your order is ready")), sms.received().toString());
    }

    @Test
    void smsMergeTakesACsvAfterAQueryWasChosen() throws Exception {
        AppTestSupport.Browser user1 = app.browser();
        assertEquals("1", user1.login(1, "Secret-1a").status());
        // A saved query is staged first as the data source.
        user1.post("/User_SMS_Merged.jsp", map("_noUI", "1", "rpMode", "4", "action", "1", "DataSourceOption", "0", "Description", "Customers",
                "ModulePath", "Cust_View_Query?action=6&qid0=0"));
        // The CSV then replaces it; with rowheader=1 the first line is read as column names,
        // leaving one record.
        String preview = user1.postFile("/User_SMS_Merged.jsp", map("_noUI", "1", "rpMode", "4", "action", "1", "DataSourceOption", "1", "rowheader", "1"),
                "file_csv", "numbers.csv", "Name,Mobile\nAda,08031111111\n".getBytes(java.nio.charset.StandardCharsets.UTF_8)).body();
        assertTrue(AppTestSupport.text(preview).contains("Total records of : 1 "), preview);
    }

    @Test
    void appointmentReminderIsSentByTheDaemonOnce() throws Exception {
        // The booking page is used here with RenderServices switched on.
        AppTestSupport.sql("UPDATE " + t + "`companypref` SET `RenderServices`=1");
        // Staff 2, who is booked below, needs a mobile number for the staff reminder.
        AppTestSupport.sql("UPDATE " + t + "`staff` SET `MobileNumber`='08037777777' WHERE `ID`=2");
        assertEquals("1", send("/Cust_Create", "CustName", "Gbenga Ade", "MobileNumber", "08038888888", "Email", "gbenga@example.com").status());
        String customer = AppTestSupport.value("SELECT MAX(`ID`) FROM " + t + "`customers`");
        // Both flags are set so the customer gets the reminder by SMS and by mail.
        AppTestSupport.sql("UPDATE " + t + "`customers` SET `CanReceiveSMS`=1,`CanReceiveEmail`=1 WHERE `ID`=?", customer);
        assertEquals("1", send("/Admin_ServCreate", "Name", "Braiding", "Price", "30").status());
        String service = AppTestSupport.value("SELECT `ID` FROM " + t + "`services` WHERE `Name`='Braiding'");
        // booked for this UTC minute, reminders 5 minutes before: the reminder time, 5 minutes ago, is inside the window of this run
        // of the 20-minute daemon (10 minutes before to 9 after), and the booking is on today's UTC date, which the daemon reads, at any hour
        String at = LocalDateTime.now(ZoneOffset.UTC).format(DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm"));
        // Staff and customer are each reminded 5 minutes before the appointment, with separate SMS
        // and mail texts.
        AppTestSupport.Reply r = send("/ServiceBooking_Reg", "CustomerID", customer, "ServiceID", service, "StaffID", "2", "DateAppointment", at,
                "DurationMinutes", "60", "Address", "Shop", "Status", "Confirmed", "remindStaff", "1", "MinB4StaffNotify", "5",
                "StaffNotifySMS", "Braiding for Gbenga soon", "StaffNotifyEmail", "<p>Braiding for Gbenga soon.</p>",
                "remindCustomer", "1", "MinB4CustomerNotify", "5", "CustomerNotifySMS", "Your braiding is in 30 minutes",
                "CustomerNotifyEmail", "<p>Your braiding is in 30 minutes.</p>");
        assertEquals("1", r.status(), r.toString());
        // Noted after booking and before the daemon run, so the slice holds only the reminders.
        int before = sms.received().size();
        mail.purgeEmailFromAllMailboxes();
        // A single daemon run sends all four reminders.
        assertTrue(user1.get("/TestScheduleSMSDaemon").body().endsWith("Finished"));
        // each run of the daemon in the 20 minutes before the reminder time sends it: the other tests' runs must not
        AppTestSupport.sql("DELETE FROM " + t + "`servicebooking`");
        AppTestSupport.sql("DELETE FROM " + t + "`customers` WHERE `ID`=?", customer);
        List<Map<String, String>> got = sms.received().subList(before, sms.received().size());
        // The staff SMS comes before the customer SMS, each with the configured sender.
        assertEquals(List.of(Map.of("to", "08037777777", "from", "MsgShop", "text", "Braiding for Gbenga soon"),
                Map.of("to", "08038888888", "from", "MsgShop", "text", "Your braiding is in 30 minutes")), got);
        Map<String, String> mails = new HashMap<>();
        for (MimeMessage m : mail.getReceivedMessages()) {
            // Keyed on recipient and subject, since both mails could otherwise share a key.
            mails.put(m.getAllRecipients()[0].toString() + " " + m.getSubject(), content(m));
        }
        assertEquals(2, mails.size(), mails.toString());
        // The customer's reminder has the organisation's name in its subject and the customer's
        // mail text in its body.
        assertTrue(mails.get("gbenga@example.com Message Shop Appointment Reminder").contains("Your braiding is in 30 minutes."), mails.toString());
    }

    @Test
    void birthdayGreetingIsSentByTheSixOClockRunOfTheDaemon() throws Exception {
        // The templates use [FirstName], [LastName] and [DayOfBirth] placeholders, which the
        // daemon fills from the customer.
        AppTestSupport.sql("UPDATE " + t + "`companypref` SET `SendSMSCustomerBirthday`=1,`SMSCustomerBirthday`='Happy birthday [FirstName]!',"
                + "`SendMailCustomerBirthday`=1,`MailCustomerBirthdaySubject`='Happy birthday, [FirstName] [LastName]',`MailCustomerBirthday`='<p>Dear [FirstName], best wishes on [DayOfBirth].</p>'");
        // A date of birth in 1990 on today's month and day.
        String born = "1990-" + java.time.LocalDate.now().format(DateTimeFormatter.ofPattern("MM-dd"));
        assertEquals("1", send("/Cust_Create", "CustName", "Halima Musa", "MobileNumber", "08039999999", "Email", "halima@example.com",
                "DateOfBirth", born).status());
        // the daemon of this server, as the start runs it, at 06:05 UTC (greetings go in its first run after 06:00)
        java.time.LocalTime[] now = {java.time.LocalTime.of(6, 5)};
        // The database settings match the test database, and serverid names the 'local' server
        // given this organisation's GID in start.
        ConfigFile config = new ConfigFile();
        config.putAll(Map.of("DBHost", "127.0.0.1", "DBPort", "3306", "DBUser", AppTestSupport.DB_USER, "DBPass", AppTestSupport.DB_PASS,
                "DBAdmin", AppTestSupport.MASTER, "serverid", "local"));
        // Overriding getUtcTime gives the daemon a clock the test sets, in place of the real time.
        ScheduleDaemon daemon = new ScheduleDaemon(config, 20, true, "") {
            @Override
            public java.time.LocalTime getUtcTime() {
                return now[0];
            }
        };
        daemon.liveRun = true;
        int before = sms.received().size();
        // Runs in the test's own thread, so its sends are done when it returns.
        daemon.run();
        List<Map<String, String>> got = sms.received().subList(before, sms.received().size());
        // Only the customer whose birthday is today is greeted, with the first name filled in.
        assertEquals(List.of(Map.of("to", "08039999999", "from", "MsgShop", "text", "Happy birthday Halima!")), got);
        MimeMessage[] mails = mail.getReceivedMessages();
        assertEquals(1, mails.length);
        // The subject's placeholders are filled with first and last name.
        assertEquals("halima@example.com Happy birthday, Halima Musa", mails[0].getAllRecipients()[0] + " " + mails[0].getSubject());
        // Only the text before [DayOfBirth] is checked.
        assertTrue(content(mails[0]).contains("Dear Halima, best wishes on "), content(mails[0]));
        // the runs of the rest of the day send none: the next one is at 06:25
        now[0] = java.time.LocalTime.of(6, 25);
        daemon.run();
        // The gateway count stays at one more than before, so the 06:25 run sends nothing.
        assertEquals(before + 1, sms.received().size());
        // Removed so that daemon runs in other tests do not greet this customer.
        AppTestSupport.sql("DELETE FROM " + t + "`customers` WHERE `FirstName`='Halima'");
    }

    @Test
    void invoiceWrittenNotifiesTheUserSubscribedToInvoices() throws Exception {
        // Switches the shop to products only; the login below reads these settings.
        AppTestSupport.sql("UPDATE " + t + "`companypref` SET `RenderServices`=0,`BuySellProducts`=1");
        AppTestSupport.Browser b = app.browser();
        assertEquals("1", b.login(3, "Secret-3c").status());
        // NotificationItems[] is sent twice as list entries, and both values are stored as user
        // 3's subscriptions.
        AppTestSupport.Reply r = b.submit("/User_Settings_Edit", Map.of(), List.of(Map.entry("NotificationItems[]", "3"), Map.entry("NotificationItems[]", "5")));
        assertEquals("1", r.status(), r.toString());
        assertEquals("3,5", AppTestSupport.value("SELECT GROUP_CONCAT(`EventID` ORDER BY `EventID`) FROM " + t + "`notifiableevents_subscription` WHERE `UserID`=3"));
        // a shop of products only: its settings are read at login
        AppTestSupport.Browser user1 = app.browser();
        assertEquals("1", user1.login(1, "Secret-1a").status());
        // The created customer's ID comes back in the CustomerID element's val.
        r = user1.submit("/Cust_Create", map("CustName", "Ifeoma Nnadi"));
        String customer = r.reply.selectFirst("CustomerID").attr("val");
        assertEquals("1", user1.submit("/Admin_ServCreate", map("Name", "Delivery", "Price", "15")).status());
        String service = AppTestSupport.value("SELECT `ID` FROM " + t + "`services` WHERE `Name`='Delivery'");
        // One invoice item, as Items says, built from the service just created, with its fields
        // separated by newlines.
        r = user1.submit("/Sales_InvoiceWrite.jsp?CustomerID=" + customer, map("Items", "1", "ItemsData", "0\n" + service + "\n1\n15\n1\n15\n0\n_"));
        assertEquals("1", r.status(), r.toString());
        String invoice = r.reply.selectFirst("TransactionID").attr("val");
        String sql = "SELECT CONCAT(`Message`,' | ',`DetailsLink`) FROM " + t + "`notificationqueue` WHERE `UserID`=3";
        // Polls up to 50 times, 100 ms apart, until a notification row for user 3 appears.
        for (int i = 0; i < 50 && AppTestSupport.value(sql) == null; i++) {
            Thread.sleep(100);
        }
        String note = AppTestSupport.value(sql);
        // The message names the acting user, and the link to the invoice is stored with & written
        // as &amp;.
        assertTrue(note != null && note.startsWith("User:1 Mr Test User1 ACTION: ") && note.contains("Sales_InvoicePrinter.jsp?rto=1&amp;ID=" + invoice), note);
        // Users without the subscription get no notification rows.
        assertEquals("0", AppTestSupport.value("SELECT COUNT(*) FROM " + t + "`notificationqueue` WHERE `UserID`!=3"));
    }

    @Test
    void mailCarriesItsUploadedAttachment() throws Exception {
        byte[] file = "Item,Price\nRice,40\n".getBytes();
        // The file goes up in the attach[] field of a multipart form.
        String reply = user1.postFile("/User_Mail.jsp", Map.of("rpMode", "4", "_noUI", "1", "To", "ada@example.com", "Subject", "Price sheet",
                "body", "<p>The sheet is attached.</p>"), "attach[]", "prices.csv", file).body();
        assertEquals("1", new AppTestSupport.Reply(reply).status(), reply);
        MimeMessage[] got = mail.getReceivedMessages();
        assertEquals(1, got.length);
        // A message with an attachment is a Multipart; its part with the file name is kept.
        javax.mail.Multipart parts = (javax.mail.Multipart) got[0].getContent();
        javax.mail.BodyPart attached = null;
        for (int i = 0; i < parts.getCount(); i++) {
            attached = "prices.csv".equals(parts.getBodyPart(i).getFileName()) ? parts.getBodyPart(i) : attached;
        }
        assertTrue(attached != null, content(got[0]));
        // CRLF is turned back into LF before comparing, so line-end conversion in transit does not
        // fail the check.
        assertEquals(new String(file), new String(attached.getInputStream().readAllBytes()).replace("\r\n", "\n"));
    }

    @Test
    void mailMergeFromAnUploadedCsvSendsEachRowItsMail() throws Exception {
        AppTestSupport.Browser b = app.browser();
        assertEquals("1", b.login(1, "Secret-1a").status());
        // With DataSourceOption=1 the uploaded CSV is the data source, and rowheader=1 makes its
        // first line the column names.
        String staged = b.postFile("/User_Mail_Merged.jsp", Map.of("_noUI", "1", "action", "1", "DataSourceOption", "1", "rowheader", "1",
                "Description", "Fair list"), "file_csv", "fair.csv", "Name,Mail\nKemi,kemi@example.com\nTunde,tunde@example.com\n".getBytes()).body();
        assertTrue(text(staged).contains("Total records of : 2"), staged);
        // To names the CSV column Mail, and {Name} is filled from the Name column of each row.
        AppTestSupport.Reply r = new AppTestSupport.Reply(b.post("/User_Mail_Merged.jsp", map("_noUI", "1", "rpMode", "4", "action", "2",
                "DataSourceOption", "1", "To", "Mail", "Subject", "Trade fair", "body", "<p>Dear {Name}, see you at the fair.</p>")).body());
        assertTrue(r.msg().startsWith("Total of: 2"), r.toString());
        // Waits up to ten seconds for both mails.
        assertTrue(mail.waitForIncomingEmail(10000, 2));
        Map<String, String> got = receivedByRecipient();
        assertEquals(2, got.size(), got.toString());
        assertTrue(got.get("kemi@example.com").contains("Dear Kemi, see you") && got.get("tunde@example.com").contains("Dear Tunde, see you"), got.toString());
    }

    @Test
    void mailMergeCsvKeepsARowWithFewerCellsThanTheHeader() throws Exception {
        // The second data row has two cells under a three-column header.
        byte[] csv = "Name,Mail,Town\nKemi,kemi@example.com,Ibadan\nTunde,tunde@example.com\n".getBytes();
        String staged = app.login(1, "Secret-1a").postFile("/User_Mail_Merged.jsp", Map.of("_noUI", "1", "action", "1", "DataSourceOption", "1",
                "rowheader", "1", "Description", "Town list"), "file_csv", "towns.csv", csv).body();
        // Both rows are counted, the short one included.
        assertTrue(text(staged).contains("Total records of : 2"), staged);
    }

    @Test
    void memoAttachmentIsDownloadedByItsReceiver() throws Exception {
        // The bytes include 0, 200, 255, CR and LF, so any text conversion of the file would show
        // up in the byte comparison below.
        byte[] file = {'P', 'K', 0, 1, (byte) 200, (byte) 255, '\r', '\n'};
        String reply = user1.postFile("/IMail_compose.jsp", Map.of("rpMode", "4", "_noUI", "1", "RID", "3", "Subject", "Price file",
                "body", "<p>The file is attached.</p>"), "attach[]", "prices.zip", file).body();
        assertEquals("1", new AppTestSupport.Reply(reply).status(), reply);
        AppTestSupport.Browser b = app.browser();
        assertEquals("1", b.login(3, "Secret-3c").status());
        String id = AppTestSupport.value("SELECT MAX(`ID`) FROM " + t + "`message` WHERE `ReceiverID`=3");
        // The details page lists the attachment in a dtag element whose src is the download link.
        String link = org.jsoup.Jsoup.parse(b.get("/IMail_inboxdetails.jsp?_durl=1&_noUI=1&ID=" + id).body()).selectFirst("dtag:contains(prices.zip)").attr("src");
        // The | in the link is percent-encoded as %7C, as a URI does not allow it unencoded.
        java.net.http.HttpResponse<byte[]> got = b.getBytes("/" + link.replace("|", "%7C"));
        org.junit.jupiter.api.Assertions.assertArrayEquals(file, got.body());
        // The file is sent as a download under its original name.
        assertEquals("attachment; filename=\"prices.zip\"", got.headers().firstValue("Content-Disposition").orElse(""));
        // a file beside the ClientRes folder is not served
        String base = AppTestSupport.value("SELECT `ClientResPath` FROM `" + AppTestSupport.MASTER + "`.`clients2` WHERE `ID`=?", ORG);
        Files.writeString(java.nio.file.Path.of(base, "beside.txt"), "not for memos");
        // The ID names the file just written, one level above ClientRes, and the request is
        // answered with 404.
        assertEquals(404, b.getBytes("/download.jsp?ID=..%7Cbeside.txt").statusCode());
    }

    @Test
    void fundNotesAreMailedToTheirCustomer() throws Exception {
        assertEquals("1", send("/Cust_Create", "CustName", "Uche Okoro", "Email", "uche@example.com").status());
        String customer = AppTestSupport.value("SELECT MAX(`ID`) FROM " + t + "`customers`");
        AppTestSupport.sql("UPDATE " + t + "`customers` SET `CanReceiveEmail`=1 WHERE `ID`=?", customer);
        // Enabled before the login below and disabled right after it, to show that the value read
        // at login is the one that counts.
        AppTestSupport.sql("UPDATE " + t + "`companypref` SET `EmailCustomerTransaction`=1");
        // the settings are read at login
        AppTestSupport.Browser b = app.browser();
        assertEquals("1", b.login(1, "Secret-1a").status());
        AppTestSupport.sql("UPDATE " + t + "`companypref` SET `EmailCustomerTransaction`=0");
        // Two fund notes for the customer, Type 1 and Type 0, with different amounts and remarks.
        assertEquals("1", b.submit("/Sales_JournalWrite", map("CustomerID", customer, "Type", "1", "Amount", "300", "Remarks", "Returned goods")).status());
        assertEquals("1", b.submit("/Sales_JournalWrite", map("CustomerID", customer, "Type", "0", "Amount", "120", "Remarks", "Delivery charge")).status());
        // Waits up to ten seconds for one mail per note.
        assertTrue(mail.waitForIncomingEmail(10000, 2));
        Map<String, String> got = new HashMap<>();
        for (MimeMessage m : mail.getReceivedMessages()) {
            got.put(m.getAllRecipients()[0] + " " + m.getSubject(), text(content(m)));
        }
        String note = AppTestSupport.value("SELECT MAX(`ID`) FROM " + t + "`journals`");
        // The two notes were written one after another, so the credit note's ID is one below the
        // highest journal ID.
        String credit = got.get("uche@example.com Message Shop: Fund Note ID:" + (Integer.parseInt(note) - 1));
        String debit = got.get("uche@example.com Message Shop: Fund Note ID:" + note);
        // The body states the note's kind, its remarks and its amount in words.
        assertTrue(credit != null && credit.contains("CREDIT FUND NOTE") && credit.contains("Returned goods") && credit.contains("three hundred"), got.toString());
        assertTrue(debit != null && debit.contains("DEBIT FUND NOTE") && debit.contains("Delivery charge") && debit.contains("one hundred and twenty"), got.toString());
        // the merge tests mail every customer with an address
        AppTestSupport.sql("DELETE FROM " + t + "`customers` WHERE `ID`=?", customer);
    }

    @Test
    void mailTestSendsTheNotFoundPageAttached() throws Exception {
        // The page sends a test mail to the address given in To.
        String page = user1.get("/User_Mailtest?To=owner@example.com").body();
        assertTrue(page.contains("MAIL SENT SUCCESSFULLY"), page);
        MimeMessage[] got = mail.getReceivedMessages();
        assertEquals(1, got.length);
        // The subject starts with TEST MAIL ON:, and the body contains a page-not-found page.
        assertTrue(got[0].getSubject().startsWith("TEST MAIL ON: ") && content(got[0]).contains("Page not found"), content(got[0]));
    }

    /** The mails GreenMail received, each recipient's body. */
    private static Map<String, String> receivedByRecipient() throws Exception {
        // Keyed on each message's first recipient, so a second mail to the same address replaces
        // the first.
        Map<String, String> got = new HashMap<>();
        for (MimeMessage m : mail.getReceivedMessages()) {
            got.put(m.getAllRecipients()[0].toString(), content(m));
        }
        return got;
    }
}
