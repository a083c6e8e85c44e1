/*
 * Serves the memo compose form and handles its submission. processRequest renders the page and
 * checks module access, then branches on rpMode: 4 and 5 save a posted memo, 1 to 3 add nothing,
 * and any other value builds the form. On send, the body is cleaned and uploads are moved into a
 * new folder under the ClientResPath setting. A list of attachment links is put before the body
 * and written to a text file; that file's relative path is stored in one messagesent row and in
 * one message row per recipient, each of which also queues a notification. All output collects in
 * one StringBuilder that renderResponse sends with the mode.
 */
import java.io.File;
import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;

import javax.servlet.annotation.MultipartConfig;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

// handles composing and sending internal messages with attachments
@MultipartConfig(fileSizeThreshold = 2097152, maxFileSize = 10485760, maxRequestSize = 52428800)
@WebServlet(name = "IMail_compose", urlPatterns = {
    "/IMail_compose",
    "/IMail_compose.jsp"
})
public class IMailComposeServlet extends BaseServlet {

    @Override
    public void processRequest(HttpServletRequest request, HttpServletResponse response, MySqlDatabase database, UserContext userContext) {
        renderPage(request, response, userContext, database);

        // verify access
        hasModuleAccess(request, userContext, database, "46", true);

        String servletName = getScriptName(request);
        String message = "";
        int reportRun;

        StringBuilder str = new StringBuilder();
        // A missing or non-numeric rpMode falls to the default branch, so a plain page request
        // shows the form.
        reportRun = getIntParam(request, "rpMode");
        switch (reportRun) {
            case 1:
            case 2:
            case 3:
                break;
            case 4:
            case 5:
                try {
                    // Runs before any file or row is written, so a failure it raises skips the
                    // whole send.
                    checkResubmission(request, database, userContext);
                    String userIds = getHtmlEscapedParam(request, "RID");
                    String subject = getHtmlEscapedParam(request, "Subject");
                    String rawBody = getParamText(request, "body");
                    if (isBlank(rawBody)) {
                        throw new Exception("Message body not provided");
                    }
                    // The body is checked again after cleaning, because HTML that sanitizes to
                    // nothing must count as an empty body.
                    String msg = sanitizeRichHtml(rawBody);
                    if (isBlank(userIds) || isBlank(subject) || isBlank(msg)) {
                        throw new Exception("Either Message Body, or Subject or recievers not provided");
                    }
                    // One random code names the folder that holds both the attachments and the
                    // body file, tying them to one memo.
                    String clientResCode = randomString();

                    // Every stored path is kept relative to this ClientRes base, which is also
                    // where the form's prefill looks for memo files.
                    String clientResPath = userContext.serverConfig.getProperty("ClientResPath") + "/ClientRes/";

                    // prepare folder to save attachment(s) and message body
                    File folder = new File(clientResPath + clientResCode + "/");
                    if (!folder.exists()) {
                        folder.mkdirs();
                    }

                    // handle attachment(s)
                    String attachList = "";
                    // Each entry holds the uploaded name at index 0 and the temporary file path at
                    // index 1, as they are used below.
                    ArrayList<String[]> files = getUploadedFiles(request, userContext, "attach[]");
                    if (files != null && files.size() > 0) {
                        for (String[] aFile : files) {
                            File filea = new File(aFile[1]);
                            // Zero-length uploads, such as an empty file input, are skipped and
                            // get no link.
                            if (filea.length() > 0) {
                                // Spaces and the listed symbols become underscores, so an upload
                                // named "a b?.pdf" is stored and shown as "a_b_.pdf".
                                String filename = stripNonAscii(aFile[0]).replace(" ", "_").replace("|", "_").replace("&", "_").replace("+", "_").replace("=", "_").replace("?", "_").replace("<", "_").replace(">", "_").replace("\"", "_").replace("'", "_");
                                // User id, the current millis and a random 0 to 100 are joined
                                // with no separator between the last two: user 7, millis 5000 and
                                // random 42 give "7_500042_a_b_.pdf".
                                String newFileNaming = userContext.getUserId() + "_" + (nowMillis()) + Math.round(Math.random() * 100) + "_" + filename;

                                //keep record of attached files
                                renameFile(aFile[1], clientResPath + clientResCode + "/" + newFileNaming);
                                // Because '|' was replaced in the name, the pipe in ID is the only
                                // one, and it separates the folder code from the file name.
                                attachList += "<p><dtag onclick=\"pU.dodtagclick(this)\" src=\"download.jsp?_durl=1&ID=" + clientResCode + "|" + newFileNaming + "\">" + filename + "</dtag></p>";
                            }

                        }

                    }

                    // The heading is added only when at least one non-empty file was kept.
                    if (isNotBlank(attachList)) {
                        attachList = "<div><p class='redcolor'>" + translateLabel(userContext, "Attached Files") + ": </p>" + attachList + "</div>";
                    }

                    //store message to file
                    String sendClientnResPath = clientResCode + "/" + (nowMillis()) + Math.round(Math.random() * 10000) + ".txt";
                    // The attachment list goes before the cleaned body in the same file, and only
                    // the path relative to ClientRes is stored in the tables.
                    writeTextFile(clientResPath + sendClientnResPath, attachList + msg);

                    //keep track of sent memo
                    database.executeUpdate("INSERT INTO `messagesent` (`DateTime`,`DateTime_`,`SenderID`, `ReceiverIDS`, `Subject`, `Path`)"
                            + "VALUES (UTC_TIMESTAMP(),UTC_TIMESTAMP(),'" + userContext.getUserId() + "', '" + userIds + "', '" + subject + "','" + sendClientnResPath + "')");

                    // save a copy of memo for each recipient
                    for (String id : splitString(",", userIds)) {
                        // Runs once per comma-separated id in RID, so each recipient gets a row
                        // pointing at the same shared body file.
                        database.executeUpdate("INSERT INTO `message` (`ID` ,`DateTime` ,`DateTime_`,`SenderID`, `Name`,`ReceiverID`, `Subject`, `Path`)"
                                + "\tVALUES (NULL ,UTC_TIMESTAMP() ,UTC_TIMESTAMP(), '" + userContext.getUserId() + "', '" + escapeSingleQuotes(userContext.getFullTitledName()) + "','" + id + "', '" + subject + "','" + sendClientnResPath + "')");

                        // Read right after the insert so the inbox link points at this recipient's
                        // new row.
                        String detailsLink = "IMail_inboxdetails.jsp?_durl=1&ID=" + database.getLastInsertId() + "";

                        queueNotifications(userContext, database, 24, 0, id, "MEMO from " + userContext.getFullTitledName() + ": " + subject, detailsLink, msg, false);
                    }

                    // Runs only after every row and notification has been written, so a failure
                    // part-way through skips it.
                    logSubmission(request, database, userContext);

                    userContext.setNotice("Memo with subject: '" + subject + "' sent");
                    logActivity(request, userContext, database, translate2(userContext, "sent") + " " + translate2(userContext, "memo") + " " + translate2(userContext, "with") + " " + translate2(userContext, "subject") + " :" + subject + " " + translate2(userContext, "to") + " " + userIds);
                    deleteTempFiles(userContext);
                } catch (SQLException sqle) {
                    // SQL failures are logged with the last query, and no error text is set for
                    // the user on this path.
                    logSqlError(database.getLastQuery(), sqle, userContext, getServletName());
                } catch (Exception e) {
                    e.printStackTrace(System.out);
                    // Other failures, including the blank-input checks above, are shown to the
                    // user as their message.
                    userContext.setError(e.getMessage());
                }
                // The reply is appended whether the send succeeded or failed, carrying any notice
                // or error set above.
                appendReply(str, userContext, null);
                break;
            default:
                // The client-side check refuses an empty body, and the reset clears the body and
                // the added file inputs; both are keyed by servletName.
                appendString(str,
                        "<script type=\"text/javascript\"> pU.ps." + servletName + ".Validate=function()\n"
                        + "{\n"
                        + " if ($$('" + servletName + "body').value==\"\") {alert('Please Enter Message');return false;}\n"
                        + "\treturn true;\n"
                        + "}\n"
                        + " pU.ps." + servletName + ".resetform=function()\n"
                        + "{\n"
                        + " $$('" + servletName + "body').value='';"
                        + "$('#" + servletName + "filaAttdiv').empty();"
                        + "}\n"
                        + "</script>");

                // The form posts back to this page with rpMode 4 as multipart, so the attach[]
                // files reach getUploadedFiles.
                writeDataEntryForm(str, userContext, servletName, new String[]{"rpMode", "4", "action", "IMail_compose.jsp", "enctype", "multipart/form-data", "validator", "pU.ps." + servletName + ".Validate", "onpostformreset", "pU.ps." + servletName + ".resetform"});
                renderMultiSelectPicker(str, userContext, "userpicker", "RID", (isNotBlank(getParamString(request, "RID")) ? getSanitizedParam(request, "RID") : ""), translateLabel(userContext, "Recipients"), true, new String[0]);

                renderTextArea(str, userContext, "Subject", (isNotBlank(getParamString(request, "Subject")) ? getSanitizedParam(request, "Subject") : ""), translateLabel(userContext, "Subject"), null, true, new String[]{"rows", "1", "maxlength", "150"});

                // handle dynamic attachments
                writeFormGroupField(str, userContext, translateLabel(userContext, "Attach Files"), "<span class=\"link underline redcolor\" onclick=\"$('#" + servletName + "filaAttdiv').append('<p><input class=\\'inline\\' name=\\'attach[]\\' type=\\'file\\' /><span class=\\'ml10 link underline\\' onclick=\\'$(this).parent().remove()\\'>" + translateLabel(userContext, "Remove") + "</span></p>')\">" + translateLabel(userContext, "Attach File") + "</span>" + "<div id=\"" + servletName + "filaAttdiv\" style=\" width:100%; max-height:200px; overflow:auto\"></div>");

                // handle dynamic forward or reply or new
                appendString(str, " \n<textarea id=\"" + servletName + "body\" class=\"htmleditable\" name=\"body\"  style=\"display:none\">");
                // A posted body takes priority; a stored memo is loaded only when no body was sent
                // but a Path was.
                if (isNotNullString(getParamString(request, "body"))) {
                    appendString(str, escapeHtmlNumeric(sanitizeRichHtml(getParamString(request, "body"))));
                } else if (isNotNullString(getParamString(request, "Path"))) {
                    // From marks a forward and Reply marks a reply; either one adds a header above
                    // the quoted text, and neither adds none.
                    if (isNotNullString(getParamString(request, "From"))) {
                        appendString(str, "<b>" + translateLabel(userContext, "Forwarded Message") + "</b> <br/> <b>" + translateLabel(userContext, "From") + ": </b> " + getSanitizedParam(request, "From") + "<br/><b>" + translateLabel(userContext, "Date/Time Sent") + ": </b> " + getSanitizedParam(request, "Date") + "<br/>");
                    } else if (isNotNullString(getParamString(request, "Reply"))) {
                        appendString(str, "<b>" + translateLabel(userContext, "From") + ": </b> " + getSanitizedParam(request, "Reply") + "<br/><b>" + translateLabel(userContext, "Date/Time Sent") + ": </b> " + getSanitizedParam(request, "Date") + "<br/>");
                    }
                    // Removing "../" and "..\\" is not relied on alone; the canonical check below
                    // also confines the path.
                    String sendClientnResPath = getSanitizedParam(request, "Path").replace("../", "").replace("..\\", "");
                    String clientResFolder = userContext.serverConfig.getProperty("ClientResPath") + "/ClientRes/";
                    String messageFilePath = clientResFolder + sendClientnResPath;
                    // only the file of a memo the user received or sent, as the inbox and sent details pages find it
                    QueryResult ownMessage = database.query("SELECT `ID` FROM `message` where `ReceiverID`=? and `Path`=? union SELECT `ID` FROM `messagesent` where `SenderID`=? and `Path`=?",
                            userContext.getUserId(), sendClientnResPath, userContext.getUserId(), sendClientnResPath);
                    // Both conditions are required: a Path like "abc/1.txt" that resolves inside
                    // the folder but has no row for this user adds nothing.
                    if (isInsideFolder(clientResFolder, messageFilePath) && ownMessage.next()) {
                        appendString(str, readTextFileOrEmpty(messageFilePath));
                    }
                }
                // The textarea is always closed, even when no text was added.
                appendString(str, "</textarea>");

                writeDefaultFormControls(str, userContext, servletName, translateLabel(userContext, "Cancel/Reset"), translateLabel(userContext, "Send"));

                break;
        }
        // The mode is passed on so renderResponse can tell a form page from a submit reply.
        renderResponse(request, response, database, userContext, translateLabel(userContext, "Write/Compose Memo"), str, reportRun);
    }

    /**
     * @see HttpServlet#getServletInfo()
     */
    @Override
    public String getServletInfo() {
        return "Servlet/Page IMail_compose";
    }

    // Both paths are made canonical, which resolves ".." and links, and Path.startsWith compares
    // whole name elements, so "/x/ClientRes2/f" is not inside "/x/ClientRes". A resolution error
    // returns false, which denies access.
    private static boolean isInsideFolder(String baseFolder, String path) {
        try {
            File base = new File(baseFolder).getCanonicalFile();
            File target = new File(path).getCanonicalFile();
            return target.toPath().startsWith(base.toPath());
        } catch (IOException e) {
            return false;
        }
    }
}
