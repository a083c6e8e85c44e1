/*
 * Serves the compose-email page and sends what it posts. With no rpMode the default branch renders
 * a multipart form posting rpMode 4, with an optional sending-account choice, To, hidden IDS,
 * Subject, attachment inputs and a rich-text body that a TID can prefill from a template. Modes 4
 * and 5 turn To into a comma-separated address string, either the typed list or addresses read
 * from staff, users or customers for the group keywords, then pass it with the uploaded attach[]
 * files to sendMailWithLog. Results are stored on user as error or notice and written by
 * appendReply.
 */
import java.sql.SQLException;

import javax.servlet.annotation.MultipartConfig;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet(name = "User_Mail", urlPatterns = { "/User_Mail", "/User_Mail.jsp" })
@MultipartConfig(fileSizeThreshold = 1024 * 1024 * 2, // 2MB
        maxFileSize = 1024 * 1024 * 10, // 10MB
        maxRequestSize = 1024 * 1024 * 50)
public class ComposeMailServlet extends BaseServlet {

    @Override
    public void processRequest(HttpServletRequest request,
            HttpServletResponse response, MySqlDatabase db, UserContext user) {
        renderPage(request, response, user, db);
        // The page is gated on this id list; each recipient group below then checks its own id
        // with hasModuleAccess (218 staff, 216 users, 213 customers), and 210 decides whether
        // ALLCUSTOMERSGLOBALLY is limited to the user's location.
        hasAnyModuleAccess(request, user, db, "82,210,213,216,218", true);
        String sn = getScriptName(request);
        StringBuilder sb = new StringBuilder();
        int rpMode = getIntParam(request, "rpMode");
        // Any non-blank debug value skips loading configuration, the submission and activity logs
        // and the sent notice, is passed on to sendMailWithLog, and makes the page render as mode
        // 5.
        boolean debug = isNotBlank(getParam(request, "debug"));
        if (user.getMailEnabled() == 0) {
            user.setError("Email sending not enabled");
            appendMessages(sb, user);
            finishResponse(response, sb);
        }

        switch (rpMode) {

            case 1:
            case 2:
            case 3:
                break;
            case 4:
            case 5:
                try {
                    if (!debug) {
                        loadConfiguration(request, db, user);
                    }
                    // Stays 0 when the post has no SendUsing field, which is the case when the
                    // form was drawn without the radio buttons.
                    int sendUsing = 0;
                    if (isNotNullString(getParamString(request, "SendUsing"))) {
                        sendUsing = getIntParam(request, "SendUsing");
                    }
                    String to = getHtmlEscapedParam(request, "To");
                    // Kept as typed so the activity log names the keyword or list the user entered
                    // rather than the resolved addresses.
                    String toOriginal = to;
                    String subject = getHtmlEscapedParam(request, "Subject");
                    String body = sanitizeRichHtml(getParamText(request, "body"));
                    String recipients;
                    // Keywords are compared case-insensitively; any To value that matches none of
                    // them is taken as a literal address list.
                    if (!equalsIgnoreCaseNullable(to, "ALLCUSTOMERSGLOBALLY") && !equalsIgnoreCaseNullable(to, "ALLCUSTOMERS")
                            && !equalsIgnoreCaseNullable(to, "SELECTEDCUSTOMERS")) {
                        if (equalsIgnoreCaseNullable(to, "ALLWALKIN")) {
                            recipients = "";
                        } else if (!equalsIgnoreCaseNullable(to, "ALLUSERS") && !equalsIgnoreCaseNullable(to, "SELECTEDUSERS")) {
                            if (!equalsIgnoreCaseNullable(to, "ALLSTAFF") && !equalsIgnoreCaseNullable(to, "SELECTEDSTAFF")) {
                                // free-form list: one address per line or comma separated
                                recipients = trimChar(
                                        to.replace('\n', ',').replace(",,", ",").replace(",,", ","), ',');
                            } else {
                                // SELECTEDSTAFF must carry IDS; ALLSTAFF without IDS takes every
                                // staff row with Status 1, and with IDS only those IDs.
                                hasModuleAccess(request, user, db, "218", true);
                                String ids = getHtmlEscapedParam(request, "IDS");
                                if (equalsIgnoreCaseNullable(to, "SELECTEDSTAFF") && isBlank(ids)) {
                                    throw new Exception("No records was specified");
                                }
                                // IDS is pasted into the SQL in (...) list, so only digits, commas
                                // and whitespace are accepted: "3, 7" passes and "3;7" is
                                // rejected.
                                if (isNotBlank(ids) && !ids.matches("[0-9,\\s]*")) {
                                    throw new Exception("Invalid record IDs");
                                }
                                String query = "select distinct `ExMail` from `staff` where `Status`=1 ";
                                if (isNotBlank(ids)) {
                                    query = query + " and `ID` in (" + ids + ")";
                                }
                                QueryResult rs = db.executeQuery(query);
                                String list = "";
                                // Blank addresses are skipped and the rest are joined with commas;
                                // distinct in the query already drops repeated addresses.
                                while (rs.next()) {
                                    if (isBlank(rs.getString("ExMail"))) {
                                        continue;
                                    }
                                    if (list.isEmpty()) {
                                        list = rs.getString("ExMail");
                                        continue;
                                    }
                                    list = list + "," + rs.getString("ExMail");
                                }
                                rs.close();
                                recipients = trimChar(list, ',');
                            }
                        } else {
                            // The users group resolves to the ExMail of staff records linked from
                            // enabled users; here IDS filters users by UID, not staff by ID.
                            hasModuleAccess(request, user, db, "216", true);
                            String ids = getHtmlEscapedParam(request, "IDS");
                            if (equalsIgnoreCaseNullable(to, "SELECTEDUSERS") && isBlank(ids)) {
                                throw new Exception("No records was specified");
                            }
                            if (isNotBlank(ids) && !ids.matches("[0-9,\\s]*")) {
                                throw new Exception("Invalid record IDs");
                            }
                            String query = "select distinct `ExMail` from `staff` where `ID` in ( select `StaffID` from `users` where `Enabled`=1";
                            if (isNotBlank(ids)) {
                                query = query + " and `UID` in (" + ids + ")";
                            }
                            // The subquery's closing parenthesis is added only here, so the
                            // optional UID filter ends up inside it.
                            QueryResult rs = db.executeQuery(query + ")");
                            String list = "";
                            while (rs.next()) {
                                if (isBlank(rs.getString("ExMail"))) {
                                    continue;
                                }
                                if (list.isEmpty()) {
                                    list = rs.getString("ExMail");
                                    continue;
                                }
                                list = list + "," + rs.getString("ExMail");
                            }
                            rs.close();
                            recipients = trimChar(list, ',');
                        }
                    } else {
                        // Only customers with CanReceiveEmail=1 are included, and IDS filters by
                        // customer ID.
                        hasModuleAccess(request, user, db, "213", true);
                        String ids = getHtmlEscapedParam(request, "IDS");
                        if (equalsIgnoreCaseNullable(to, "SELECTEDCUSTOMERS") && isBlank(ids)) {
                            throw new Exception("No records was specified");
                        }
                        if (isNotBlank(ids) && !ids.matches("[0-9,\\s]*")) {
                            throw new Exception("Invalid record IDs");
                        }
                        String query = "select distinct `Email` from `customers` where `CanReceiveEmail`=1";
                        if (isNotBlank(ids)) {
                            query = query + " and `ID` in (" + ids + ")";
                        }
                        // && binds tighter than ||, so the location filter applies to ALLCUSTOMERS
                        // in every case, to ALLCUSTOMERSGLOBALLY only when the user lacks access
                        // id 210, and never to SELECTEDCUSTOMERS.
                        if (equalsIgnoreCaseNullable(to, "ALLCUSTOMERS") || equalsIgnoreCaseNullable(to, "ALLCUSTOMERSGLOBALLY") && !user.hasAccessId(210)) {
                            query = query + " and `LocationID`=" + user.getLocationId();
                        }
                        QueryResult rs = db.executeQuery(query);
                        String list = "";
                        while (rs.next()) {
                            if (isBlank(rs.getString("Email"))) {
                                continue;
                            }
                            if (list.isEmpty()) {
                                list = rs.getString("Email");
                                continue;
                            }
                            list = list + "," + rs.getString("Email");
                        }
                        rs.close();
                        recipients = trimChar(list, ',');
                    }
                    // A group that yields no addresses arrives here as a blank recipients string
                    // and stops the send with this message.
                    if (isBlank(recipients) || isBlank(subject)) {
                        throw new Exception("Either Subject or To not provided");
                    }
                    // An empty body is not refused; it is replaced by the translated EMPTY label
                    // inside a div.
                    if (isBlank(body)) {
                        body = "<div>" + translateLabel(user, "EMPTY") + "</div>";
                    }
                    if (getIntParam(request, "CSSfiles") == 1) {}
                    if (!sendMailWithLog(db, user, sendUsing, recipients, subject, body,
                            getUploadedFiles(request, user, "attach[]"), true, debug, sb)) {
                        throwError("Error Sending Mail! Please ensure your Internet Connection or Mail Server is reachable and  Mail Login Credentials valid");
                    }
                    // In debug mode the mail is still sent, but nothing is logged and no sent
                    // notice is set.
                    if (!debug) {
                        logSubmission(request, db, user);
                        user.setNotice("Email with Subject:  '" + subject + "'<br/> Sent");
                        logActivity(request, user, db,
                                translate2(user, "sent") + " " + translate2(user, "mail") + " "
                                        + translate2(user, "with") + " " + translate2(user, "subject")
                                        + ": " + subject + " " + translate2(user, "to") + " " + toOriginal);
                    }
                    deleteTempFiles(user);
                } catch (SQLException se) {
                    // SQL failures are logged with the last executed query; any other exception's
                    // message becomes the user's error, which appendReply then writes.
                    logSqlError(db.getLastQuery(), se, user, getServletName());
                } catch (Exception ex) {
                    user.setError(ex.getMessage());
                }
                appendReply(sb, user, null);
                break;
            default:
                if (user.getMailEnabled() == 0) {
                    user.setError("Email sending not enabled");
                    appendMessages(sb, user);
                    finishResponse(response, sb);
                }
                if (user.getMailProvider() == 5 && !debug) {
                    user.setError("Specified Mail Provider is not allowed to be used for direct mails");
                    appendMessages(sb, user);
                    finishResponse(response, sb);
                }
                // The connectivity reminder appears only when isWeb is false.
                appendString(
                        sb,
                        "" + (isWeb ? ""
                                : "<p  class=\"redcolor center\">"
                                        + translateLabel(user,
                                                "Ensure your Server is connected to the internet  before sending emails ") + "</p>"));
                // Client-side hooks for the form: Validate blocks submission while the editor
                // whose id is the script name plus "body" is empty, and resetform clears that
                // editor and removes every added attachment row.
                appendString(
                        sb,
                        "<script type=\"text/javascript\"> "
                                + "if(!pU.ps."
                                + sn
                                + ") pU.ps."
                                + sn
                                + "={};"
                                + " pU.ps."
                                + sn
                                + ".Validate=function()\n"
                                + "{\n"
                                + " if ($$('"
                                + sn
                                + "body').value==\"\") {alert('Please Enter Message');return false;}\n"
                                + "	return true;\n" + "}\n" + " pU.ps." + sn + ".resetform=function()\n" + "{\n"
                                + " $$('" + sn + "body').value='';" + "$('#" + sn + "filaAttdiv').empty();" + "}\n"
                                + "</script>");

                // Posts to User_Mail.jsp as multipart with rpMode 4, and wires the two script
                // functions above in as the validator and the reset handler.
                writeDataEntryForm(sb, user, sn, new String[] { "rpMode", "4", "action", "User_Mail.jsp", "enctype",
                        "multipart/form-data", "validator", "pU.ps." + sn + ".Validate", "onpostformreset",
                        "pU.ps." + sn + ".resetform" });
                // The account choice is shown only when MailByUsersAcctEnabled is 1, with Personal
                // E-Mail (value 1) preselected.
                if (user.getSettingInt("MailByUsersAcctEnabled") == 1) {
                    writeFormGroupField(
                            sb,
                            user,
                            translateLabel(user, "Send using"),
                            "<input name=\"SendUsing\" rbig=\"1\" type=\"radio\" value=\"0\"/>"
                                    + translateLabel(user, "Default E-Mail")
                                    + " &nbsp;&nbsp;&nbsp;&nbsp;<input name=\"SendUsing\" rbig=\"1\" type=\"radio\" value=\"1\" checked />"
                                    + translateLabel(user, "Personal E-Mail") + "");
                }
                renderTextArea(sb, user, "To", isNotBlank(getParamString(request, "To")) ? getSanitizedParam(request, "To") : "",
                        translateLabel(user, "To(separated by comma or each on its own line)"), null,
                        true, new String[] { "rows", "2" });
                // IDS is carried through as a hidden field so a record selection passed in with
                // the page reaches the SELECTED* keywords on submit.
                appendString(
                        sb,
                        "<input  name=\"IDS\" type=\"hidden\" value=\""
                                + (isNotBlank(getParamString(request, "IDS")) ? getSanitizedParam(request,
                                        "IDS") : "") + "\" /> ");
                renderTextArea(sb, user, "Subject",
                        isNotBlank(getParamString(request, "Subject")) ? getSanitizedParam(request,
                                "Subject") : "", translateLabel(user, "Subject"), null, true, new String[]{"rows","1"});

                // Each click appends a file input named attach[] with its own Remove link into the
                // scrolling div that resetform empties.
                writeFormGroupField(
                        sb,
                        user,
                        translateLabel(user, "Attach Files"),
                        "<span class=\"link underline redcolor\" onclick=\"$('#"
                                + sn
                                + "filaAttdiv')."
                                + "append('<p><input class=\\'inline\\' name=\\'attach[]\\' type=\\'file\\' /><span class=\\'ml10 link underline \\' onclick=\\'$(this).parent().remove()\\'>"
                                + translateLabel(user, "Remove") + "</span></p>')\">"
                                + translateLabel(user, "Attach File") + "</span>"
                                + "<div id=\"" + sn + "filaAttdiv\" style=\" width:100%; max-height:200px; overflow:auto\"></div>");

                // A TID naming one of the user's templates (the template list's "Use" link) puts its body in the editor.
                QueryResult template = db.query("SELECT `Path` FROM `mailtemplate` where `SenderID`=? and `ID`=?",
                        user.getUserId(), getParamString(request, "TID"));
                // When no template row matches, template.next() is false and the editor starts
                // empty.
                appendString(sb, "<textarea id=\"" + sn
                        + "body\" class=\"htmleditable\" name=\"body\"  style=\"display:none\">"
                        + (template.next() ? asIs(readMailTemplateBody(user, template)) : "") + "</textarea>");

                writeDefaultFormControls(sb, user, sn, translateLabel(user, "Cancel/Reset"),
                        translateLabel(user, "Send"));
                break;

        }
        // Debug responses are rendered as mode 5 whatever rpMode was requested.
        if (debug)
            rpMode = 5;
        renderResponse(request, response, db, user, translateLabel(user, "Compose E-Mail"), sb, rpMode);
    }

    @Override
    public String getServletInfo() {
        return "Servlet/Page IMail_compose";
    }

}
