/*
 * Renders a date-range form and, once a start date is submitted, emails each qualifying user an
 * HTML digest of report gadget pages, with a PDF copy attached when conversion succeeds. Company
 * info and preferences are loaded into the shared UserContext, and one MailSender is configured.
 * Gadget definitions are read, and then each matching user is loaded into that same UserContext
 * and given a session row and an HTTP session. Each permitted gadget's content loader is included
 * through a capturing response, and the result is mailed. Any exception ends all processing and is
 * printed as an error div, and the HTTP session is invalidated afterwards.
 */
import java.io.File;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

@WebServlet(name = "DailyReportsMailer", urlPatterns = {
    "/DailyReportsMailer",
    "/DailyReportsMailer.jsp"
})
public class DailyReportsMailer extends BaseServlet {

    @Override
    public void processRequest(HttpServletRequest request, HttpServletResponse response, MySqlDatabase db, UserContext user) throws Exception {
        PrintWriter out = response.getWriter();

        // Both values are echoed back into the form escaped, so a submitted range stays filled in
        // after processing.
        String startDate = getParamString(request, "startDate");
        String stopDate = getParamString(request, "stopDate");

        printString(out, "<h1>" + translateLabel(user, "Daily Reports Mailer") + "</h1>");
        printString(out, "<form  method=\"post\" >");
        printString(out, ("")
                + "<h3>" + translateLabel(user, "Select Date Range") + ": </h3>"
                + "<h3>" + translateLabel(user, "Start Date") + ": <input type=\"date\"  name=\"startDate\"  value=\"" + escapeHtmlNumeric(startDate) + "\" placeholder=\"YYYY-MM-DD\" pattern=\"[0-9]{4}-[0-9]{1,2}-[0-9]{1,2}\" required /></h3>"
                + "<h3>" + translateLabel(user, "Stop Date") + ": <input type=\"date\"  name=\"stopDate\"  value=\"" + escapeHtmlNumeric(stopDate) + "\" placeholder=\"YYYY-MM-DD\" pattern=\"[0-9]{4}-[0-9]{1,2}-[0-9]{1,2}\"  required /></h3>"
                + "<input type=\"submit\"    value=\"PROCESS\" />"
                + "             "
                + "</form>");

        // The form is always printed, and mailing runs only when a start date is present; the stop
        // date is not checked here.
        if (isBlank(startDate)) {
            return;
        }

        // Only the first row is used, and the company data must be loaded before the sender name
        // and settings are read below.
        QueryResult rs = db.executeQuery(" select * from  `companyinfo` limit 1");
        rs.first();
        user.loadCompany(rs);

        rs = db.executeQuery("SELECT * FROM `companypref`  limit 1");
        rs.first();
        user.loadSettings(rs);

        // datePattern is not declared in this class; it is set from the company preference before
        // any gadget page is included.
        datePattern = user.getSettingText("DateFormart");

        HttpSession session = null;
        try {
            // Throwing jumps to the catch at the end, so with either flag at zero no mailer is
            // built and no user is processed.
            if (user.getMailEnabled() == 0) {
                throw new Exception("Email sending not enabled");
            }
            if (user.getMailDailyReportEnabled() == 0) {
                throw new Exception("Daily Report sending not enabled");
            }

            MailSender mailer = new MailSender();
            // In debug mode the mailer's trace is written into this page's response.
            if (user.debugLogging) {
                mailer.debug = true;
                mailer.debugOut = new PrintStream(new WriterOutputStream(out));
            }

            // A positive provider value selects a preset; otherwise host, port and SSL come from
            // settings, and authentication is always on.
            if (user.getMailProvider() > 0) {
                mailer.applyPreset(user.getMailProvider());
            } else {
                mailer.setHost(user.getMailHost());
                mailer.setPort(user.getMailPort());
                mailer.setUseSsl(user.getMailUseSsl() == 1);
                mailer.setUseAuth(true);
            }
            mailer.setUsername(user.getMailUserName());
            mailer.setPassword(user.getMailPassword());
            mailer.setFrom(user.getCompanyName() + "<" + user.getMailUserName() + ">");
            mailer.addHeader("X-Mailer", appName + " " + version + "." + build);
            // A failed test aborts only when debug logging is off; in debug mode the error is
            // printed and sending is still attempted.
            if (!mailer.testConnection()) {
                if (!user.debugLogging) {
                    throw new Exception("No Internet Connection or Mail Server not reachable or Mail Login Credentials invalid"
                            + "<br/>" + mailer.lastError);
                }
                printString(out, "Exception Occured: " + mailer.lastError);
            }

            //load all currencies
            rs = db.executeQuery("SELECT * FROM `currency` order by `ID` asc ");
            user.loadCurrencies(rs);

            // Wraps the real response so that output from included gadget pages is collected into
            // a buffer instead of reaching the browser.
            CapturingResponse response2 = new CapturingResponse(response);

            // Each entry holds ID, MID, Title, XSLT and Contentloader in that order, and the loop
            // below reads indexes 0, 1, 2 and 4.
            List<String[]> gadgets = new ArrayList<String[]>();
            rs = db.executeQuery("SELECT * FROM `" + user.adminDbName + "`.`dailyreport_gadg`  order by `ID` ASC  ");
            while (rs.next()) {
                gadgets.add(new String[]{
                    rs.getString("ID"),
                    rs.getString("MID"),
                    rs.getString("Title"),
                    rs.getString("XSLT"),
                    rs.getString("Contentloader")
                });
            }
            rs.close();
            request.setAttribute("_noUI", "1");
            request.setAttribute("rpMode", "1");
            request.setAttribute("startDate", startDate);
            request.setAttribute("stopDate", stopDate);
            request.setAttribute("RowLimit", -1);

            // Selects users who have report items, a mail address and the :191: access entry.
            String sql = " select  " + SqlQueries.usersWithCustomQuery(null)
                    + " and `DailyReportItems` is not null and `DailyReportItems` !='' and `ExMail` is not null and `ExMail` !='' and `Access` like '%:191:%' ";

            QueryResult rs2 = db.executeQuery(sql);

            // Each user's message starts with the inlined mail.css, so styling travels inside the
            // HTML body.
            while (rs2.next()) {
                StringBuilder html = new StringBuilder();

                appendString(html, "<style  type=\"text/css\" >");
                appendFileContent(html, "res/css/mail.css", true);
                appendString(html, "</style>");

                printString(out, "<br/><br/>Processing daily reports for user: " + rs2.getString("Title") + " " + rs2.getString("FirstName") + " " + rs2.getString("LastName"));

                // An invalid address is skipped before the user is loaded, so no session row or
                // HTTP session is created for that record.
                if (!MailSender.isValidAddress(rs2.getString("ExMail"))) {
                    printString(out, "<br>Invalid Email Address: " + rs2.getString("ExMail") + " skipping this record... ");
                    continue;
                }
                user.clearPrintTitle();
                Map<String, String> param = new HashMap<String, String>();
                param.put("UID", rs2.getString("UID"));

                // Loading the target user replaces the previous user's identity in the shared
                // UserContext, so the gadget pages render with this user's data.
                QueryResult rs3 = db.executeQuery("SELECT 0  as `UsingDefaultPassword`," + SqlQueries.usersDetailsQuery(param));
                rs3.first();
                user.loadUser(rs3);

                rs3 = db.executeQuery("SELECT * FROM `depts` where `ID`='" + user.getDeptId() + "'");
                rs3.first();
                user.setDeptName(rs3.getString("Name"));

                rs3 = db.executeQuery("SELECT * FROM `users_cust` where `ID`='" + user.getUserId() + "'");
                rs3.first();
                user.loadUserSettings(rs3);

                //add new session
                db.executeUpdate("delete from  `session`  where  `SessionID`='" + sqlText(getSessionId(request)) + "'  ");
                String browser = getUserAgentHeader(request);
                String clientId = getClientHash(request, user);
                db.executeUpdate("INSERT INTO `session` (`SessionID` ,`UID`,`IP`,`BrowserID`,`Browser` ,`LastUpdated`) VALUES ('" + sqlText(getSessionId(request)) + "', '" + user.getUserId() + "','" + sqlText(request.getRemoteAddr()) + "','" + sqlText(clientId) + "','" + sqlText(browser) + "',NOW())");

                // Included gadget pages read the "user" attribute from this session, so it must be
                // set before the includes.
                session = request.getSession(true);
                session.setAttribute("user", user);

                // Turns the Access value into a comma list so anyInCommaList can match it against
                // a gadget's MID.
                String access = replaceIn(":", ",", rs2.getString("Access"));

                int x = 0;

                printString(out, "<br/>User Gadget IDs: "+rs2.getString("DailyReportItems"));

                for (String[] g : gadgets) {
                    // A gadget is included only when its ID is among the user's items and its MID
                    // shares an entry with the access list. For example, items "3,7", a gadget
                    // with ID "7" and MID "12", and access containing 12 include it.
                    if (isInCommaList(rs2.getString("DailyReportItems"), g[0]) && anyInCommaList(g[1], access)) {
                        x++;

                        // The regex matches a backslash followed by a quote, so a stored title
                        // such as Sales\'s becomes Sales's.
                        html.append("<hr/><h1 class=\"moduletitle\">")
                                .append(g[2].replaceAll("\\\\'", "'"))
                                .append("</h1> ");

                        // These are set again before every include so that each gadget receives
                        // the submitted range, whatever a previous include left in the request.
                        request.setAttribute("startDate", startDate);
                        request.setAttribute("stopDate", stopDate);

                        // included as the page itself: includePage marks it as run for another module, and such a page writes nothing
                        request.getRequestDispatcher("/" + g[4]).include(request, response2);

                        // Clearing the buffer after copying keeps one gadget's output from being
                        // repeated in the next gadget's section.
                        html.append(response2.getContent());
                        response2.clearBuffer();

                    }
                }

                printIfDebug(out, user, html.toString());
                mailer.setTo(rs2.getString("ExMail"));
                mailer.setSubject("Daily Reports from " + startDate + " to " + stopDate);
                mailer.setHtml(html.toString());

                //add attachment
                String fileName = getRealPathOrSlash(getContext(), "tmp/") + "/" + "Daily_Reports_from_" + startDate + "_to_" + stopDate + "_" + Math.round(Math.random() * 1000000) + ".pdf";

                // When conversion fails, the mail still goes out, just without the attachment.
                if (cleanHtmlToFile(html, fileName)) {
                    mailer.addAttachment(fileName);
                }

                // A send failure is only printed, and the loop moves on to the next user.
                if (!mailer.send()) {
                    printString(out, "<br> Error:" + mailer.lastError);
                }
                // The reset happens after every send, whether or not it succeeded, before the next
                // user's recipient, subject and body are set.
                mailer.reset();

                if (fileName != null && !fileName.isEmpty()) {
                    //delete the temporary file
                    try {
                        // Any failure to delete the temporary PDF is ignored.
                        File f = new File(fileName);
                        f.delete();
                    } catch (Exception z) {
                    }
                }

                //delete current session data and expired sessions
                db.executeUpdate("delete from  `session`  where  `SessionID`='" + sqlText(getSessionId(request)) + "' "
                        + "   or `LastUpdated` < SUBTIME(NOW(),'00:" + user.getSessionTimeout() + ":00')");
            }
            // This line is reached only when every user was processed without an exception.
            printString(out, "<br/><h1>" + translateLabel(user, "Finished Processing and Sending of todays reports") + "</h1>");
        } catch (Exception ex1) {
            // The connection-failure message includes a <br/> that renders as a line break here.
            printString(out, "<div class='error'>" + ex1.getMessage() + "</div>");
        }

        // The session is non-null only if at least one user got as far as session creation; its
        // attributes are removed before it is invalidated.
        if (session != null) {
            session.removeAttribute("user");
            session.removeAttribute("conn");
            session.removeAttribute("config");
            session.invalidate();
        }

    }

    // String.valueOf turns null into "null", then backslashes and single quotes are doubled, so
    // O'Neil\x becomes O''Neil\\x.
    private static String sqlText(String value) {
        return String.valueOf(value).replace("\\", "\\\\").replace("'", "''");
    }

    @Override
    public String getServletInfo() {
        return "About Page for the applcation";
    }
}
