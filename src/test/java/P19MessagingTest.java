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

/** Part P19: memos, e-mail through the company's SMTP server, SMS through its gateway, scheduled SMS sent by the daemon. */
class P19MessagingTest {

    static final int ORG = 9819;
    static AppTestSupport app;
    static GreenMail mail;
    static SmsGateway sms;
    static AppTestSupport.Browser user1;
    static String t;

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
        app = new AppTestSupport("t_p19").createDatabases();
        app.addOrganisation(ORG, "Message Shop", java.time.LocalDate.now().plusDays(30).toString(), "127.0.0.1");
        t = "`" + app.tenant + "`.";
        // the organisation's files, and the server whose schedule daemon serves it (online.config's serverid)
        java.nio.file.Path clientRes = Files.createTempDirectory("clientres");
        Files.createDirectories(clientRes.resolve("ClientRes"));
        AppTestSupport.sql("UPDATE `" + AppTestSupport.MASTER + "`.`clients2` SET `ClientResPath`=?, `ServerGID`=19 WHERE `ID`=?",
                clientRes.toString(), ORG);
        AppTestSupport.sql("INSERT IGNORE INTO `" + AppTestSupport.MASTER + "`.`servers` (`ServerID`,`ServerGID`,`Status`) VALUES ('local',19,1)");
        AppTestSupport.sql("UPDATE `" + AppTestSupport.MASTER + "`.`servers` SET `ServerGID`=19, `Status`=1 WHERE `ServerID`='local'");
        AppTestSupport.sql("UPDATE " + t + "`companypref` SET `MailEnabled`=1,`MailHost`='127.0.0.1',`MailPort`=?,`MailUserName`='shop@shop.example',"
                + "`MailPassword`='secret',`SMSEnabled`=1,`SMSScheduleEnabled`=1,`SMSSender`='MsgShop',`SMSAPIURL`=?",
                mail.getSmtp().getPort(), "http://127.0.0.1:" + sms.port() + "/send?to=[MOBILE]&from=[SENDER]&text=[MESSAGE]");
        app.addUser(1, "Secret-1a");
        app.addUser(2, "Secret-2b");
        app.addUser(3, "Secret-3c");
        app.start(true);
        user1 = app.browser();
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
        mail.purgeEmailFromAllMailboxes();
    }

    static AppTestSupport.Reply send(String page, String... values) throws Exception {
        Map<String, String> fields = new HashMap<>();
        for (int i = 0; i < values.length; i += 2) {
            fields.put(values[i], values[i + 1]);
        }
        return user1.submit(page, fields);
    }

    /** A mail part's decoded text, its parts' texts one after another. */
    static String content(javax.mail.Part part) throws Exception {
        Object c = part.getContent();
        if (c instanceof javax.mail.Multipart) {
            StringBuilder all = new StringBuilder();
            for (int i = 0; i < ((javax.mail.Multipart) c).getCount(); i++) {
                all.append(content(((javax.mail.Multipart) c).getBodyPart(i)));
            }
            return all.toString();
        }
        return String.valueOf(c);
    }

    static String text(String html) {
        return org.jsoup.Jsoup.parse(html).text();
    }

    @Test
    void memoReachesEachReceiverWhoReadsIt() throws Exception {
        assertEquals("Either Message Body, or Subject or recievers not provided",
                send("/IMail_compose", "RID", "2", "Subject", "", "body", "<p>x</p>").error());
        AppTestSupport.Reply r = send("/IMail_compose", "RID", "2,3", "Subject", "Stock count", "body", "<p>Count the rice on Friday.</p>");
        assertEquals("1", r.status(), r.toString());
        assertEquals("2", AppTestSupport.value("SELECT COUNT(*) FROM " + t + "`message` WHERE `Subject`='Stock count' AND `SenderID`=1 AND `Status`=0"));
        assertEquals("2,3", AppTestSupport.value("SELECT `ReceiverIDS` FROM " + t + "`messagesent` WHERE `Subject`='Stock count'"));
        AppTestSupport.Browser b = app.browser();
        assertEquals("1", b.login(2, "Secret-2b").status());
        String inbox = b.post("/IMail_view", Map.of("rpMode", "1", "_noUI", "1")).body();
        String id = AppTestSupport.value("SELECT `ID` FROM " + t + "`message` WHERE `ReceiverID`=2");
        assertTrue(text(inbox).contains("Stock count") && inbox.contains("IMail_inboxdetails.jsp?_durl=1&ID=" + id), inbox);
        String memo = text(b.get("/IMail_inboxdetails.jsp?_durl=1&_noUI=1&ID=" + id).body());
        assertTrue(memo.contains("Subject: Stock count") && memo.contains("Count the rice on Friday."), memo);
        assertEquals("1", AppTestSupport.value("SELECT `Status` FROM " + t + "`message` WHERE `ID`=?", id));
        String sent = text(user1.post("/IMail_sent", Map.of("rpMode", "1", "_noUI", "1")).body());
        assertTrue(sent.contains("2,3 Stock count"), sent);
        String sid = AppTestSupport.value("SELECT `ID` FROM " + t + "`messagesent` WHERE `Subject`='Stock count'");
        assertTrue(text(user1.get("/IMail_sentdetails.jsp?_noUI=1&ID=" + sid).body()).contains("Count the rice on Friday."));
    }

    @Test
    void mailGoesToEachRecipientThroughTheCompanyServer() throws Exception {
        assertTrue(send("/User_Mail", "To", "ada@example.com", "Subject", "", "body", "<p>x</p>").error().contains("not provided"));
        AppTestSupport.Reply r = send("/User_Mail", "To", "ada@example.com,ben@example.com", "Subject", "Price list", "body", "<p>New prices from Monday.</p>");
        assertEquals("1", r.status(), r.toString());
        MimeMessage[] got = mail.getReceivedMessages();
        assertEquals(2, got.length);
        assertEquals("ada@example.com", got[0].getAllRecipients()[0].toString());
        assertEquals("ben@example.com", got[1].getAllRecipients()[0].toString());
        assertEquals("Price list", got[1].getSubject());
        assertTrue(content(got[0]).contains("<p>New prices from Monday.</p>"), content(got[0]));
    }

    @Test
    void smsGoesToEachNumberThroughTheGateway() throws Exception {
        int before = sms.received().size();
        assertEquals("Message Body not provided", send("/User_SMS", "To", "08030000001", "body", "").error());
        assertEquals("1", send("/User_SMS", "To", "08030000001,08031111111", "body", "Your order is ready").status());
        List<Map<String, String>> got = sms.received().subList(before, sms.received().size());
        assertEquals(List.of(Map.of("to", "08030000001", "from", "MsgShop", "text", "Your order is ready"),
                Map.of("to", "08031111111", "from", "MsgShop", "text", "Your order is ready")), got);
    }

    @Test
    void scheduledSmsIsSentOnceByTheDaemon() throws Exception {
        String due = LocalDateTime.now(ZoneOffset.UTC).minusMinutes(2).format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm"));
        assertEquals("Schedule Date/Time not specified",
                send("/User_SMS", "To", "08032222222", "body", "Late opening", "scheduled", "1", "ScheduleDateTime", "").error());
        int before = sms.received().size();
        AppTestSupport.Reply r = send("/User_SMS", "To", "08032222222,08033333333", "body", "We open late tomorrow", "scheduled", "1",
                "ST_Description", "Late opening", "ScheduleDateTime", due);
        assertEquals("SMS Scheduled", r.msg(), r.toString());
        assertEquals(before, sms.received().size());
        assertTrue(user1.get("/TestScheduleSMSDaemon").body().endsWith("Finished"));
        assertTrue(user1.get("/TestScheduleSMSDaemon").body().endsWith("Finished"));
        List<Map<String, String>> got = sms.received().subList(before, sms.received().size());
        assertEquals(2, got.size(), got.toString());
        assertEquals("08032222222|We open late tomorrow", got.get(0).get("to") + "|" + got.get(0).get("text"));
        assertEquals("08033333333", got.get(1).get("to"));
        assertEquals("0", AppTestSupport.value("SELECT COUNT(*) FROM " + t + "`smsschedules`"));
    }

    @Test
    void mailTemplateIsCreatedEditedListedAndShown() throws Exception {
        assertEquals("1", send("/User_MailTemplate_Create", "Name", "Welcome", "body", "<p>Dear customer, welcome.</p>").status());
        String id = AppTestSupport.value("SELECT `ID` FROM " + t + "`mailtemplate` WHERE `Name`='Welcome'");
        assertTrue(text(user1.post("/User_MailTemplate_View", Map.of("rpMode", "1", "_noUI", "1")).body()).contains(id + " Welcome"));
        AppTestSupport.Reply r = send("/User_MailTemplate_Edit.jsp?_durl=1&ID=" + id, "Name", "Welcome back", "body", "<p>Dear customer, welcome back.</p>");
        assertEquals("1", r.status(), r.toString());
        String shown = text(user1.get("/User_MailTemplate_Details.jsp?_durl=1&_noUI=1&ID=" + id).body());
        assertTrue(shown.contains("Name: Welcome back Body: Dear customer, welcome back."), shown);
    }

    @Test
    void receiptIsMailedToItsCustomerAndDailyReportsToTheirUser() throws Exception {
        assertEquals("1", send("/Cust_Create", "CustName", "Ada Obi", "Email", "ada@example.com").status());
        String customer = AppTestSupport.value("SELECT MAX(`ID`) FROM " + t + "`customers`");
        AppTestSupport.sql("UPDATE " + t + "`customers` SET `CanReceiveEmail`=1 WHERE `ID`=?", customer);
        AppTestSupport.Reply r = send("/Sales_ReceiptWrite", "TransDate", java.time.LocalDate.now().toString(), "CustomerID", customer,
                "Amount", "2500", "Purpose", "Part payment");
        String receipt = r.reply.selectFirst("TransactionID").attr("val");
        mail.purgeEmailFromAllMailboxes();
        user1.get("/emailtransaction.jsp?a=/Sales_ReceiptPrinter&ID=" + receipt);
        MimeMessage[] got = mail.getReceivedMessages();
        assertEquals(1, got.length);
        assertEquals("ada@example.com", got[0].getAllRecipients()[0].toString());
        assertEquals("Message Shop: Receipt ID:" + receipt, got[0].getSubject());
        assertTrue(content(got[0]).contains("2,500") && content(got[0]).contains("Part payment"), content(got[0]));

        AppTestSupport.sql("UPDATE " + t + "`companypref` SET `MailDailyReportEnabled`=1");
        AppTestSupport.sql("UPDATE " + t + "`users_cust` SET `DailyReportItems`='2' WHERE `ID`=3");
        mail.purgeEmailFromAllMailboxes();
        String today = java.time.LocalDate.now(ZoneOffset.UTC).toString();
        // the mailer runs in a session of its own: it takes the session over for each user it reports to
        AppTestSupport.Browser b = app.browser();
        assertEquals("1", b.login(1, "Secret-1a").status());
        String page = text(b.get("/DailyReportsMailer?startDate=" + today + "&stopDate=" + today).body());
        assertTrue(page.contains("Processing daily reports for user: Mr Test User3"), page);
        got = mail.getReceivedMessages();
        assertEquals(1, got.length, page);
        assertEquals("user@example.com", got[0].getAllRecipients()[0].toString());
        assertTrue(content(got[0]).contains("Payment Receipts"), content(got[0]));
    }
}
