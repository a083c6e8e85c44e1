/*
 * Runs a multi-step merged-mail workflow. The user picks a data source (a saved custom query
 * module or an uploaded CSV), previews it, and composes a message with {field} placeholders. The
 * servlet then either builds one personalised mail per row and hands them to a background sender,
 * or stores a schedule row. processRequest dispatches on the "action" parameter to uploadCsvData,
 * sendMergedMail, renderDataPreview or renderDataSourceForm, and each of these appends HTML to one
 * shared StringBuilder that is written out at the end. The chosen source is carried between
 * requests in the user setting "tempmergetable" (plus "tempmergetabledesc"), which holds either a
 * module path or the backtick-quoted name of a temp table filled from the CSV. Temp tables are
 * recognised by isTempTableName and are dropped after their rows are read for sending, or when a
 * newer CSV upload replaces them.
 */
import com.csvreader.CsvReader;

import java.io.File;
import java.io.PrintWriter;
import java.sql.ResultSetMetaData;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.annotation.MultipartConfig;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import lombok.SneakyThrows;

/**
 * Multipart is needed because both the source form (CSV file) and the compose form (attachments)
 * post multipart/form-data. Each file may be up to 10 MB and the whole request up to 50 MB, and
 * parts larger than 2 MB are buffered to disk.
 */
@MultipartConfig(
        maxFileSize = 1024 * 1024 * 10,      // 10 MB 
        maxRequestSize = 1024 * 1024 * 50,   // 50 MB
        fileSizeThreshold = 1024 * 1024 * 2  // 2 MB
)
@WebServlet(name = "User_Mail_Merged", urlPatterns = {"/User_Mail_Merged", "/User_Mail_Merged.jsp"})
public class MergedMailServlet extends BaseServlet {

    // Entry point for every request. It shows the module page, checks access to module 82, then
    // picks one of four branches from the action code and the stored data source.
    @Override
    @SneakyThrows
    public void processRequest(HttpServletRequest request, HttpServletResponse response, MySqlDatabase db, UserContext uctx) {
        renderPage(request, response, uctx, db);
        hasModuleAccess(request, uctx, db, "82", true);

        getScriptName(request);
        String text = "";
        StringBuilder outstring = new StringBuilder();
        getIntParam(request, "rpMode");

        // A mail-enabled value of 0 is reported as an error and flushed to the response through
        // finishResponse.
        if (uctx.getMailEnabled() == 0) {
            uctx.setError("Email sending not enabled");
            appendMessages(outstring, uctx);
            finishResponse(response, outstring);
        }
        // Provider code 5 is refused for direct mails.
        if (uctx.getMailProvider() == 5) {
            uctx.setError("Specified Mail Provider is not allowed to be used for direct mails");
            appendMessages(outstring, uctx);
            finishResponse(response, outstring);
        }

        // Wraps the real response so includePage can run a custom-query module without its output
        // reaching the client. The module's SQL and field list are then read back from the request
        // attributes CoreSQL and Fields.
        CapturingResponse cres = new CapturingResponse(response);

        //Requet paramters 
        String action = "";
        int actionCode = 0;  //0=show form , 1=parsecsv data , 2=sendmergedmail , 3=preview data source
        // The action is read only when the parameter is present. Its absolute integer value
        // selects the branch, and any value other than 1, 2 or 3 falls to the source form in the
        // switch default.
        if (isNotNullString(getParamString(request, "action"))) {
            action = getHtmlEscapedParam(request, "action");
            actionCode = getAbsIntValue(request, "action");

        }
        int DataSourceOption = getAbsIntValue(request, "DataSourceOption");
        String Description = getHtmlEscapedParam(request, "Description");

        // With no action at all but a source stored by an earlier request, the page reopens the
        // preview instead of the empty form. The option is inferred from the stored name: a
        // temp-table name means CSV (1), anything else is a module path (0).
        if (action.isEmpty()) {
            if (isNotBlank(uctx.getSettingText("tempmergetable"))) {
                actionCode = 3;
                DataSourceOption = isTempTableName(uctx.getSettingText("tempmergetable")) ? 1 : 0;
                if (isBlank(Description)) {
                    // Appending "" turns the stored setting into a String for the description.
                    Description = uctx.getSettingText("tempmergetabledesc") + "";
                }
            }
        }

        switch (actionCode) {
            case 1:
                uploadCsvData(DataSourceOption, Description, request, outstring, cres, db, uctx);
                break;

            case 2:
                // Sending needs a stored source; the table or module name never comes from the
                // compose form itself.
                if (isNotBlank(uctx.getSettingText("tempmergetable"))) {
                    sendMergedMail(uctx.getSettingText("tempmergetable").toString(), DataSourceOption, Description, request, outstring, cres, db, uctx);
                } else {
                    uctx.setError("No datasource specified. Please start afresh");
                    appendReply(outstring, uctx, null);
                    appendMessages(outstring, uctx);
                }
                break;
            case 3:
                // The preview reads the stored source directly, which is set by uploadCsvData or
                // by an earlier request.
                renderDataPreview(uctx.getSettingText("tempmergetable").toString(), DataSourceOption, Description, request, outstring, cres, db, uctx);
                break;
            default:
                renderDataSourceForm(request, outstring, db, uctx);
        }

        // Headers are set only after the chosen branch has built the whole page in outstring,
        // which is then printed in one piece.
        setHtmlHeaders(response);
        setNoCacheHeaders(response);

        PrintWriter out = response.getWriter();
        printObject(out, outstring);

    }

    /**
     * Creates the merged mails and sends or schedules them
     *
     * @param tablename The custom query module path (DataSourceOption 0) or
     * the temporary table holding the uploaded data (DataSourceOption 1)
     * @param DataSourceOption The DataSourceOption (0=Custom Query,1=CSV File
     * Upload)
     * @param Description The description of the datasource
     * @param request The HttpServletRequest
     * @param outstring The StringBuilder to be used for output
     * @param cres The CapturingResponse
     * @param db The MySqlDatabase object for database interaction
     * @param uctx The UserContext
     */
    public void sendMergedMail(String tablename, int DataSourceOption, String Description, HttpServletRequest request, StringBuilder outstring, CapturingResponse cres,
            MySqlDatabase db, UserContext uctx) {
        try {

            int SendUsing = 0; //0=defaultmail or 1= personal mil 
            // SendUsing stays 0 unless the form sent the radio button, which renderComposeForm
            // only shows when per-user mail is enabled.
            if (isNotNullString(getParamString(request, "SendUsing"))) {
                SendUsing = getAbsIntValue(request, "SendUsing");
            }

            // To is the name of the result column holding each recipient's address, chosen in the
            // compose form's select, not an address itself.
            String To = getHtmlEscapedParam(request, "To");
            String Subject = getHtmlEscapedParam(request, "Subject");
            // The body is rich HTML, so it is sanitised rather than escaped; this keeps the markup
            // and the {field} placeholders for substitution.
            String Message = sanitizeRichHtml(getParamText(request, "body"));

            // Values come from the compose form: 0 sends at once, 1 schedules one date/time, 2
            // schedules a repeating frequency.
            int scheduled = getAbsIntValue(request, "scheduled");
            /*
             Validations 
             */
            if (isBlank(To)) {
                // Validation failures throw; the catch block shows the message and re-renders the
                // preview and compose form for the same source.
                throw new Exception("Field for Email Address not selected");
            }
            if (isBlank(Subject)) {
                throw new Exception("Subject or To not provided");
            }
            if (isBlank(Message)) {
                // An empty body is replaced by the translated EMPTY label in a div, so no mail
                // goes out blank.
                Message = "<div>" + translateLabel(uctx, "EMPTY") + "</div>";
            }

            if ((getAbsIntValue(request, "CSSfiles") == 1)) {

            }
            // invalidemail gathers one heading per row whose address fails validation. tos gathers
            // one ColumnDef per valid row, used here as an (address, merged message) pair.
            StringBuilder invalidemail = new StringBuilder();
            ArrayList<ColumnDef> tos = new ArrayList();

            // Only the custom-query source can be scheduled, because the schedule row stores the
            // query itself; CSV rows are always sent at once.
            if (DataSourceOption == 0) {
                // Scheduling also needs SMSScheduleEnabled to be non-zero; otherwise the request
                // falls through to immediate sending.
                if (scheduled != 0 && uctx.getSettingInt("SMSScheduleEnabled") != 0) {

                    String ScheduleDate = "";
                    // The "NULL" strings are placed unquoted into the SQL, so unused columns are
                    // stored as SQL NULL. A one-off schedule leaves the five cron-style fields
                    // NULL, and a frequency schedule leaves ScheduleDateTime NULL.
                    String ScheduleDateTime = "NULL";
                    String Min = "NULL", Hou = "NULL", Day = "NULL", WeD = "NULL", Mon = "NULL";

                    String Description2 = "";

                    if (scheduled == 1) {
                        Description2 = getHtmlEscapedParam(request, "ST_Description");
                        ScheduleDate = getZonedDateTimeParam(request, uctx, "ScheduleDateTime");
                        if (isBlank(ScheduleDate)) {
                            throw new Exception("Schedule Date/Time not specified");
                        } else {
                            // The zoned date string is wrapped in a TimeStamp(...) call so the
                            // database converts it when inserting.
                            ScheduleDateTime = " TimeStamp('" + ScheduleDate + "') ";
                        }
                    } else {
                        Description2 = getHtmlEscapedParam(request, "SF_Description");

                        // Selected values are joined with commas and each field is stored as a
                        // quoted list. No selection gives '*', a lone "*" stays '*', a list
                        // containing "*," has that prefix removed, and any other list is quoted as
                        // is. For example, "0,15,30,45" gives '0,15,30,45'.
                        Min = htmlEscape(joinArray(",", getParamValues(request, "Minute[]")));//params separated by ',' 
                        if (isBlank(Min)) {
                            Min = "'*'";
                        } else if (Min.equals("*")) {
                            Min = "'" + Min + "'";
                        } else if (Min.contains("*")) {
                            Min = "'" + Min.replace("*,", "") + "'";
                        } else {
                            Min = "'" + Min + "'";
                        }

                        // Same rules as minutes. Selecting Every Hour and 3 AM submits "*,3",
                        // which is stored as '3'.
                        Hou = htmlEscape(joinArray(",", getParamValues(request, "Hour[]")));//params separated by ',' 
                        if (isBlank(Hou)) {
                            Hou = "'*'";
                        } else if (Hou.equals("*")) {
                            Hou = "'" + Hou + "'";
                        } else if (Hou.contains("*")) {
                            Hou = "'" + Hou.replace("*,", "") + "'";
                        } else {
                            Hou = "'" + Hou + "'";
                        }

                        // Same rules for day of month; only Every Day selected stays '*'.
                        Day = htmlEscape(joinArray(",", getParamValues(request, "Day[]")));//params separated by ',' 
                        if (isBlank(Day)) {
                            Day = "'*'";
                        } else if (Day.equals("*")) {
                            Day = "'" + Day + "'";
                        } else if (Day.contains("*")) {
                            Day = "'" + Day.replace("*,", "") + "'";
                        } else {
                            Day = "'" + Day + "'";
                        }
                        // Same rules for weekdays, whose values are three-letter names such as
                        // Mon.
                        WeD = htmlEscape(joinArray(",", getParamValues(request, "Weekday[]")));//params separated by ',' 
                        if (isBlank(WeD)) {
                            WeD = "'*'";
                        } else if (WeD.equals("*")) {
                            WeD = "'" + WeD + "'";
                        } else if (WeD.contains("*")) {
                            WeD = "'" + WeD.replace("*,", "") + "'";
                        } else {
                            WeD = "'" + WeD + "'";
                        }

                        // Same rules for months, whose values are three-letter names such as Jan.
                        Mon = htmlEscape(joinArray(",", getParamValues(request, "Month[]")));//params separated by ',' 
                        if (isBlank(Mon)) {
                            Mon = "'*'";
                        } else if (Mon.equals("*")) {
                            Mon = "'" + Mon + "'";
                        } else if (Mon.contains("*")) {
                            Mon = "'" + Mon.replace("*,", "") + "'";
                        } else {
                            Mon = "'" + Mon + "'";
                        }
                    }

                    // The module runs only to obtain its SQL. No mails are built in this branch,
                    // so tos stays empty and the schedule notice below is shown.
                    includePage(request, cres, db, "/" + tablename);
                    String SQL = (String) request.getAttribute("CoreSQL");

                    // The stored description combines the task description with the source
                    // description, e.g. "Weekly (Customers)". The message is SQL-escaped and the
                    // query is base64-encoded, so quotes inside them stay within their string
                    // literals.
                    String inQy = "insert into `mailschedules` set  "
                            + "`ID`=null  "
                            + ",`UserID`=" + uctx.getUserId() + "  "
                            + ",`Description`='" + Description2 + " (" + Description + ")" + "'" + "  "
                            + ",`ScheduleDateTime`=" + ScheduleDateTime + "  "
                            + ",`Min`=" + Min + "  "
                            + ",`Hou`=" + Hou + "  "
                            + ",`Day`=" + Day + "  "
                            + ",`WeD`=" + WeD + "  "
                            + ",`Mon`=" + Mon + "  "
                            + ",`SendUsing`='" + SendUsing + "'" + "  "
                            + ",`Subject`='" + htmlEscape(Subject) + "'" + "  "
                            + ",`Message`='" + escapeSql(Message) + "'" + "  "
                            + ",`ToField`='" + To + "'" + "  "
                            + ",`CustomQuery`='" + base64EncodeUtf8(SQL) + "'";
                    System.out.println(inQy);
                    db.execute(inQy);

                } else {
                    // Immediate send from a custom query: run the module, then execute its SQL
                    // here.
                    String PagePath = "";

                    PagePath = "/" + tablename;
                    includePage(request, cres, db, PagePath);

                    String SQL = (String) request.getAttribute("CoreSQL");
                    // Fields is the module's list of ColumnDef. The loop below pairs field i-1
                    // with result column i, so the list order must match the SQL's column order.
                    List field_names = (List) request.getAttribute("Fields");

                    int total_fields = field_names.size();

                    QueryResult p1 = db.executeQuery(SQL);
                    while (p1.next()) {

                        // The recipient address is read by the column name chosen as To.
                        String to = p1.getString(To);
                        if (!MailSender.isValidAddress(to)) {
                            invalidemail.append("<h3>" + to + "is an invalid email address</h3>");
                        } else {
                            String message = Message;

                            // Every {name} occurrence in the body is replaced by this row's value
                            // for that field. For example, "Hi {First}" with First = Ann becomes
                            // "Hi Ann".
                            for (int i = 1; i <= total_fields; i++) {
                                String currentVar = ((ColumnDef) field_names.get(i - 1)).name;
                                String value = p1.getString(i);

                                message = message.replace("{" + currentVar + "}", value);

                            }

                            tos.add(new ColumnDef(to, message));
                        }
                    }

                    p1.close();

                }
            }//end direct create and send 
            else {
                //else means its from data src
                if (!isTempTableName(tablename)) {
                    throw new Exception("No datasource specified. Please start afresh");
                }
                // Column names come from the table metadata, which includes the __ID key, so
                // {__ID} is substituted as well.
                QueryResult p1 = db.executeQuery(" select *  from " + tablename);
                ResultSetMetaData md = p1.getMetaData();
                int count = md.getColumnCount();

                while (p1.next()) {
                    String to = p1.getString(To);
                    if (!MailSender.isValidAddress(to)) {
                        invalidemail.append("<h3>" + to + "is an invalid email address</h3>");
                    } else {
                        String message = Message;

                        // Same substitution as the custom-query branch, but by metadata column
                        // name and position.
                        for (int i = 1; i <= count; i++) {
                            String currentVar = md.getColumnName(i);
                            String value = p1.getString(i);
                            message = message.replace("{" + currentVar + "}", value);
                        }

                        tos.add(new ColumnDef(to, message));
                    }

                }
                p1.close();
                // The temp table is dropped once its rows are read, so a CSV source can be sent
                // only once and sending again needs a new upload.
                db.executeUpdate(" drop table " + tablename);

            }

            // Mails are dispatched only when at least one valid row exists and mail is enabled
            // with exactly 1. Attachments from the attach[] inputs and the list of pairs go to a
            // background runner, and the request returns without waiting for delivery.
            if (tos.size() > 0 && uctx.getMailEnabled() == 1) {

                ArrayList<String[]> attachList = getUploadedFiles(request, uctx, "attach[]");
                runInBackground(new BackgroundMailRunner(this, tos, db, uctx, SendUsing, Subject, attachList));
                uctx.setNotice("Total of: " + tos.size() + "merged mail  is been processed/sent on the background ");
            } else if (scheduled > 0) {
                uctx.setNotice("Merged mail scheduled");
            } else {
                uctx.setError("No merged mail was sent");
            }
            // The stored source is cleared so the next visit starts at the source form instead of
            // the auto-preview.
            uctx.setSetting("tempmergetable", "");
            uctx.setSetting("tempmergetabledesc", "");

            appendReply(outstring, uctx, null);
            renderSendWarning(request, outstring, db, uctx);

            appendMessages(outstring, uctx);

            // Invalid addresses are listed after the notices.
            appendObject(outstring, invalidemail);

        } catch (Exception ex) {
            ex.printStackTrace(System.out);
            uctx.setError(ex.getMessage());
            renderDataPreview(tablename, DataSourceOption, Description, request, outstring, cres, db, uctx);
        }
    }

    // Renders the first step: a multipart form posting action 1. Two radio buttons toggle between
    // the custom-query selector and the CSV upload block, both sharing the script-name class.
    public void renderDataSourceForm(HttpServletRequest request, StringBuilder outstring, MySqlDatabase db, UserContext uctx) {
        renderSendWarning(request, outstring, db, uctx);
        appendMessages(outstring, uctx);

        String script_name = getScriptName(request);
        // The hidden Description starts as "Uploaded Data"; the select's onchange overwrites it
        // with the chosen option's text, so a query's own description becomes the source
        // description.
        appendString(outstring, "<form  action=\"User_Mail_Merged.jsp\"   enctype=\"multipart/form-data\"  method=\"post\"    "
                + "rpMode=\"4\"  id=\"" + script_name + "regeditform\" targetcontainer=\"1\" >"
                + "     <input type=\"hidden\" name=\"action\" value=\"1\" />"
                + "<p>Datasource Option: "
                + "<input rbig=\"1\" type=\"radio\" name=\"DataSourceOption\" value=\"0\" checked onchange=\"$('." + script_name + "datasourcedivs').toggle()\">Custom Queries &nbsp;&nbsp;&nbsp;&nbsp;"
                + "<input rbig=\"1\" type=\"radio\" name=\"DataSourceOption\" value=\"1\" onchange=\"$('." + script_name + "datasourcedivs').toggle()\">CSV File Upload "
                + "</p>"
                + "<div  class=\"" + script_name + "datasourcedivs cquery \" >"
                + "<p>Select Custom Query to use:\n"
                + "<input  type=\"hidden\" name=\"Description\" value=\"Uploaded Data\" />"
                + "<select name=\"ModulePath\" onchange=\"$(this).prev().val(this.options[this.selectedIndex].text)\" >"
                + "<option value=\"\" ></option>");

        //To change for both class
        QueryResult p1 = db.executeQuery("SELECT 0 as `Mode`,`DS`      ,`ID`,`Type`,`ModulePath`,`Description` FROM `customquery` WHERE   `UID`=" + uctx.getUserId() + "  "
                + "union SELECT 1 as `Mode`,'-1' as `DS`,`ID`,`Type`,'DataQueryBaseM' as `ModulePath`,`Description` FROM `customquery_m` WHERE   `UID`=" + uctx.getUserId() + "");

        // Lists the user's queries from customquery (Mode 0, with its own DS and module path) and
        // from customquery_m (Mode 1, DS '-1', fixed module DataQueryBaseM). Each option value is
        // the module path with its query string, joined with & when DS is 0 and ? otherwise; e.g.
        // customquery_m ID 7 gives "DataQueryBaseM?action=6&qid1=7". This value is later stored as
        // tempmergetable and included as "/" plus the value.
        while (p1.next()) {
            appendString(outstring, "<option value=\"" + p1.getString("ModulePath") + (p1.getInt("DS") == 0 ? "&" : "?")
                    + "action=6&qid" + p1.getString("Mode") + "=" + p1.getString("ID") + "\" >" + p1.getString("Description") + "</option>");

        }
        p1.close();

        // The CSV block starts hidden. The rowheader checkbox sends 1 when the first row holds
        // column names.
        appendString(outstring, "</select>    </p>       <input type=\"reset\" class=\"btn btn-default\" value=\"Cancel\" />       <input type=\"submit\"   class=\"btn btn-primary\" value=\"Proceed\" />"
                + "</div>"
                + "<div  class=\"" + script_name + "datasourcedivs csvupload\" style=\"display:none\" >"
                + "<p>Select the CSV file to use:\n"
                + "     <input type=\"file\" name=\"file_csv\" >"
                + "     </p>"
                + "     <p><input name=\"rowheader\" cbig=\"1\" type=\"checkbox\" value=\"1\" /> Check if  First Row is the Header( if checked the first row of your uploaded data will be used as Header )\n"
                + "     </p>"
                + "       <input type=\"reset\" class=\"btn btn-default\" value=\"Cancel\" />"
                + "       <input type=\"submit\"   class=\"btn btn-primary pull-right\" value=\"Upload Data\" />"
                + "</div>"
                + "</form>"
        );

    }

    /**
     * Stores the selected custom query as data source, or imports uploaded csv
     * data into a temporary table to be used for mail sending
     *
     * @param DataSourceOption The DataSourceOption(0=Custom Query,1=CSV File
     * Upload)
     * @param Description The description of the datasource
     * @param request The HttpServletRequest
     * @param outstring The StringBuilder used for output
     * @param cres The CapturingResponse
     * @param db The MySqlDatabase objecr
     * @param uctx The UserContext object
     */
    public void uploadCsvData(int DataSourceOption, String Description, HttpServletRequest request, StringBuilder outstring,
            CapturingResponse cres, MySqlDatabase db, UserContext uctx) {
        // Stays empty for the custom-query path; for CSV it becomes the backtick-quoted temp table
        // name passed to the preview.
        String tablename = "";
        try {

            if (DataSourceOption == 0) {//Original Query

                // A custom query is not copied anywhere; only its module path and description are
                // stored, and the preview runs the module itself.
                tablename = getParam(request, "ModulePath");
                uctx.setSetting("tempmergetable", tablename);
                uctx.setSetting("tempmergetabledesc", Description);

            } else {
                // The result's first element is the uploaded file's name and the second is its
                // path on disk, which is read and then deleted below.
                String files[] = getUploadedFile(request, uctx, "file_csv");

                if (files == null) {
                    throwException("No CSV or Excel  File Uploaded");
                }
                String filename = files[0];
                // Compares the last three characters of the name, so "list.csv" passes.
                if (!substringFrom(filename, stringLength(filename) - 3).equals("csv")) {
                    throwException("The File is not a CSV file: " + filename);
                }

                CsvReader p1 = new CsvReader(files[1], ',');

                // headerRow becomes 1 when the checkbox was ticked; otherwise the first record is
                // treated as data.
                int headerRow = 0;
                if (isNotBlank(getParamString(request, "rowheader"))) {
                    headerRow = getAbsIntParam(request, "rowheader");
                }
                int rowcounter = 0;
                int newrecord = 0;
                int cstealthheader = 0;
                int startColumn = 0;
                int total = 0;
                // The first record is always read. It supplies the column names when headerRow is
                // 1 and is otherwise the first data row.
                p1.readRecord();
                String headers[] = p1.getValues();
                if (headers == null) {
                    throwException("Could not process data");
                }
                // The copy is needed because headers is overwritten with column names below;
                // without it the first data row would be lost when no header row is used.
                String currentValues[] = headers.clone();
                // The first record's column count fixes the table's width. Shorter later rows get
                // '' for missing values, and extra values are ignored.
                int cfields = p1.getColumnCount();

                if (cfields <= 0) {
                    throwException("Could not process data");
                }

                // column names: the header row with spaces replaced, or generated names
                for (int i = 0; i < cfields; i++) {
                    if (headerRow == 1) {
                        // Spaces become underscores and backticks are doubled so the name stays
                        // inside its quoted identifier, e.g. "First Name" becomes First_Name.
                        // Without a header the names are Column_1, Column_2 and so on.
                        headers[i] = replaceIn(" ", "_", headers[i]).replace("`", "``");
                    } else {
                        headers[i] = "Column_" + (i + 1);
                    }
                }
                if (headerRow == 1) {
                    // The header row holds names, not data, so it is not inserted.
                    currentValues = null;
                }

                // A previous upload's table is dropped before the new one is made, but only if its
                // name passes isTempTableName.
                if (isNotBlank(uctx.getSettingText("tempmergetable"))) {
                    String previousTable = uctx.getSettingText("tempmergetable").toString();
                    if (isTempTableName(previousTable)) {
                        db.executeUpdate(" drop table " + previousTable);
                    }
                    uctx.setSetting("tempmergetable", "");
                    uctx.setSetting("tempmergetabledesc", "");
                }

                // The random name is wrapped in backticks to match the `temp_...` pattern that
                // isTempTableName checks.
                tablename = "`temp_" + randomString() + "`";
                // An auto-increment __ID key is always column 1 and every CSV column is TEXT NULL;
                // renderDataPreview skips column 1 for this reason.
                String qy = "create table " + tablename + "" + "("
                        + "`__ID` BIGINT NOT NULL AUTO_INCREMENT ,";
                for (int i = 0; i < cfields; i++) {

                    qy = qy + " `" + headers[i] + "` TEXT NULL ,";

                }

                qy = qy + "PRIMARY KEY ( `__ID` )"
                        + ") ENGINE=MYISAM";

                // A result of -1 or below means the create failed, for example when a CSV column
                // is also named __ID and duplicates the key column.
                if (db.executeUpdate(qy) <= -1) {
                    throwException("Could not create temp table ensure that the file does not have any coloumn like __ID ");
                }

                // Stored immediately so later requests and the send step can find the table.
                uctx.setSetting("tempmergetable", tablename);

                // Builds the quoted column list, e.g. `A`, `B`, in the same order as the values
                // below.
                String colns = "";
                for (int i = 0; i < cfields; i++) {
                    String field = headers[i];

                    if (i == 0) {
                        colns = colns + "`" + field + "`";
                    } else if (i > 0) {
                        colns = colns + ", `" + field + "`";
                    }
                }
                // cstealthheader is 0, so every column from the first one is inserted.
                startColumn = cstealthheader;
                total = cfields;

                // Inserts the pending row (the first record only when there is no header), then
                // reads the next record. The loop ends once readRecord finds no more records.
                do {

                    if (currentValues != null) {
                        String val = "";
                        for (int i = startColumn; i < total; i++) {
                            if (i == startColumn) {
                                // Each value is HTML-escaped and single-quoted; a row shorter than
                                // the header gets '' for the missing trailing columns.
                                val = val + "'" + htmlEscape(i < currentValues.length ? currentValues[i] : "") + "'";
                            } else {
                                val = val + ", '" + htmlEscape(i < currentValues.length ? currentValues[i] : "") + "'";
                            }
                        }
                        // newrecord counts only rows the database reports as inserted.
                        int inserted = db.executeUpdate("INSERT ignore INTO " + tablename + "(" + colns + ") VALUES (" + val + ")");
                        if (inserted > 0) {
                            newrecord++;
                        }

                    }

                    rowcounter++;
                    currentValues = null;
                    if (p1.readRecord()) {
                        currentValues = p1.getValues();
                    }
                } while (currentValues != null);

                p1.close();
                // The uploaded file is removed from disk once its rows are in the table.
                new File(files[1]).delete();
                renderSendWarning(request, outstring, db, uctx);
                appendMessages(outstring, uctx);
                // The notice is shown by the appendMessages call inside renderDataPreview.
                uctx.setNotice("Total records of : " + newrecord + " from the uploaded data has been  saved into a temp location ");
                deleteTempFiles(uctx);

            }
            // Both paths end by previewing the source and showing the compose form.
            renderDataPreview(tablename, DataSourceOption, Description, request, outstring, cres, db, uctx);

        } catch (Exception ex) {
            // Any failure removes the temp upload files and returns to the source form with the
            // error.
            deleteTempFiles(uctx);
            uctx.setError(ex.getMessage());
            renderDataSourceForm(request, outstring, db, uctx);
        }

    }

    /*
     Renders the data source header, a preview of uploaded data and the compose form
     */
    @SneakyThrows
    public void renderDataPreview(String tablename, int DataSourceOption, String Description, HttpServletRequest request, StringBuilder outstring, CapturingResponse cres,
            MySqlDatabase db, UserContext uctx) {

        renderSendWarning(request, outstring, db, uctx);

        appendMessages(outstring, uctx);

        // "Change datasource" posts action 0. Because the action is then non-empty, processRequest
        // skips the auto-preview and shows the source form.
        appendString(outstring, "<h3> Data Source: " + Description + "    <form    action=\"" + getFileName(getRequestUri(request)) + "\"  method=\"post\"  targetcontainer=\"1\" >"
                + "<input type=\"hidden\" name=\"action\" value=\"0\" />"
                + "<input type=\"submit\"   class=\"btn btn-primary \" value=\"Change datasource\" />"
                + "    </form>"
                + "</h3>"
        );

        String PagePath = "";
        List field_names = null;
        String[] fieldNames = null;
        String[] fieldLabels = null;
        int total_fields = 0;
        // Custom query: the module is run to get its fields. Names become placeholders and select
        // values, and labels are what the user sees.
        if (DataSourceOption == 0) {
            PagePath = "/" + tablename;
            includePage(request, cres, db, PagePath);
            field_names = (List) request.getAttribute("Fields");
            total_fields = field_names.size();
            fieldNames = new String[total_fields];
            fieldLabels = new String[total_fields];
            for (int i = 0; i < total_fields; i++) {
                ColumnDef field = (ColumnDef) field_names.get(i);
                fieldNames[i] = field.name;//where the stored var resides
                fieldLabels[i] = field.label; //actual ui tag 

            }

        } else {
            // CSV: the name must match the temp-table pattern before it is queried.
            if (!isTempTableName(tablename)) {
                throwException("No datasource specified. Please start afresh");
            }
            appendString(outstring, "<br/> Displaying the first five rows of your uploaded data:");
            QueryResult p1 = db.executeQuery("select * from  " + tablename + " limit 5");
            ResultSetMetaData md = p1.getMetaData();
            int count = md.getColumnCount();
            // Column 1 is __ID, so field names start at column 2. A table with __ID, Name and
            // Email has count 3 and gives the fields Name and Email.
            fieldNames = new String[count - 1];
            for (int i = 2; i <= count; i++) {
                fieldNames[i - 2] = md.getColumnName(i);
            }
            fieldLabels = fieldNames;
            appendString(outstring, "<table class=\"table table-condensed table-striped\">"
                    + "<thead><tr><th>" + translateLabel(uctx, "SN") + "</th>");
            for (int i = 2; i <= count; i++) {
                appendString(outstring, "<th>" + md.getColumnName(i) + "</th>");
            }
            appendString(outstring, "</tr></thead><tbody>");
            boolean altrnate = false;
            while (p1.next()) {
                if (!altrnate) {
                    altrnate = true;
                } else {
                    altrnate = false;
                }
                // The SN column shows the row's __ID value.
                appendString(outstring, "<tr>  <td>" + p1.getString("__ID") + "</td>");
                for (int i = 2; i <= count; i++) {
                    appendString(outstring, "<td>" + p1.getString(i) + "</td>");
                }

                appendString(outstring, "</tr>");
            }
            appendString(outstring, "</tbody></table>");
            // Matches the length of fieldNames, which excludes __ID.
            total_fields = count - 1;
        }
        // Both sources end with the same compose form, fed with their field names and labels.
        renderComposeForm(request, outstring, db, uctx, total_fields, fieldNames, fieldLabels, DataSourceOption);

    }

    // True only for a backtick-quoted name starting with `temp_ that has at least one more
    // character and no backtick before the closing one. "`temp_x`" (length 8) passes, while
    // "`temp_`" (length 7) and "`temp_a`b`" fail.
    static boolean isTempTableName(String name) {
        return name != null && name.length() > 7 && name.startsWith("`temp_") && name.endsWith("`")
                && name.indexOf('`', 1) == name.length() - 1;
    }

    // Adds a translated warning to check the internet connection before sending, unless isWeb is
    // set.
    public void renderSendWarning(HttpServletRequest request, StringBuilder outstring, MySqlDatabase db, UserContext uctx) {
        appendString(outstring, "" + (isWeb ? ""
                : "<p  class=\"redcolor center\">"
                + translateLabel(uctx, "Ensure your Server is connected to the internet  before sending emails ") + "</p>"));
    }

    /**
     * Renders the compose message interface for composing the merged mail
     *
     * @param request
     * @param outstring
     * @param db
     * @param uctx
     * @param total_fields
     * @param fieldNames
     * @param fieldLabels
     * @param DataSourceOption The Datasource option used for Sending
     */
    public void renderComposeForm(HttpServletRequest request, StringBuilder outstring, MySqlDatabase db, UserContext uctx, int total_fields, String[] fieldNames, String[] fieldLabels, int DataSourceOption) {
        getScriptName(request);
        String scriptName = getScriptName(request);
        // Registers client functions under pU.ps.<scriptName>. Validate requires body, To and
        // Subject. resetform clears the body and the attachment list. insertHTML wraps a field
        // name in braces and inserts it at the cursor in the body, which is the same {name} form
        // that sendMergedMail replaces.
        appendString(outstring, "    <hr/> \n" + "<script type=\"text/javascript\">pU.ps." + scriptName + "={};"
                + " pU.ps." + scriptName + ".Validate=function()\n"
                + "{\n"
                + " if ($$('" + scriptName + "body').value==\"\") {alert('Please Enter Message');return false;}\n"
                + " if ($$('" + scriptName + "To').value==\"\") {alert('Please select the To field');return false;}\n"
                + " if ($$('" + scriptName + "Subject').value==\"\") {alert('Please enter the subject');return false;}\n"
                + "\t//$$('mailcomposer').submit();\n"
                + "\treturn true;\n"
                + "};\n"
                + " pU.ps." + scriptName + ".resetform=function()\n"
                + "{\n"
                + " $$('" + scriptName + "body').value='';"
                + "$('#" + scriptName + "filaAttdiv').empty();"
                + "};\n"
                + " pU.ps." + scriptName + ".insertHTML=function(data)"
                + "{"
                + " pU.ps." + scriptName + ".insertHTML2(data);"
                + "};\n"
                + " pU.ps." + scriptName + ".insertHTML2=function(data)"
                + "{"
                + "var content ='{'+data+'}';"
                + "var myQuery = $$('" + scriptName + "body');"
                + "if (document.selection) {"
                + "   myQuery.focus();"
                + "   sel = document.selection.createRange();"
                + "   sel.text = content;"
                + "   myQuery.insert.focus();"
                + "}"
                + "else if (myQuery.selectionStart || myQuery.selectionStart == '0') {"
                + "   var startPos = myQuery.selectionStart;"
                + "   var endPos = myQuery.selectionEnd;"
                + "   var chainesql= myQuery.value;"
                + "   myQuery.value = chainesql.substring(0, startPos) + content + chainesql.substring(endPos, chainesql.length);"
                + "   myQuery.focus();"
                + "   startPos+=content.length;"
                + "   myQuery.selectionStart=startPos;"
                + "   myQuery.selectionEnd=startPos;"
                + "} else {"
                + "   myQuery.value += content;"
                + "}"
                + "};\n"
                + "</script>");

        // Attributes are given as key/value pairs; the form posts back multipart with the
        // validator and reset hooks above.
        writeDataEntryForm(outstring, uctx, scriptName, new String[]{"rpMode", "4", "action", "User_Mail_Merged.jsp", "enctype", "multipart/form-data", "validator", "pU.ps." + scriptName + ".Validate", "onpostformreset", "pU.ps." + scriptName + ".resetform", "targetcontainer", "1"});

        // The SendUsing choice appears only when per-user mail accounts are enabled; without it
        // sendMergedMail uses 0.
        if (uctx.getSettingInt("MailByUsersAcctEnabled") == 1) {
            writeFormGroupField(outstring, uctx, translateLabel(uctx, "Send using"), "<input name=\"SendUsing\" rbig=\"1\" type=\"radio\" value=\"0\"/>" + translateLabel(uctx, "Default E-Mail") + " &nbsp;&nbsp;&nbsp;&nbsp;<input name=\"SendUsing\" rbig=\"1\" type=\"radio\" value=\"1\" checked />" + translateLabel(uctx, "Personal E-Mail"));

        }

        // Action 2 triggers sendMergedMail. The source option is carried back, while the table or
        // module name comes from the stored setting.
        appendString(outstring, "     <input type=\"hidden\" name=\"action\" value=\"2\" />"
                + "     <input type=\"hidden\" name=\"DataSourceOption\" value=\"" + DataSourceOption + "\" />");
        writeFormGroupStart(outstring, uctx, translateLabel(uctx, "To(the field containing the email address)"));
        appendString(outstring, "<select class=\"form-control\" name=\"To\" id=\"" + scriptName + "To\" required=\"required\" >"
                + "<option value=''></option>");

        // Option values are field names, which sendMergedMail uses as the column to read the
        // address from.
        for (int i = 0; i < total_fields; i++) {

            appendString(outstring, "<option value='" + fieldNames[i] + "'>" + fieldLabels[i] + "</option>");

        }
        appendString(outstring, "</select>");
        writeFormGroupEnd(outstring, uctx);

        // The subject is pre-filled from the request when the page is re-rendered after a failed
        // send.
        renderTextArea(outstring, uctx, "Subject", isNotBlank(getParamString(request, "Subject")) ? getSanitizedParam(request, "Subject") : "", translateLabel(uctx, "Subject"), null, true, new String[]{"rows", "1", "id", scriptName + "Subject"});

        // Each click adds an attach[] file input, the name getUploadedFiles reads when sending.
        writeFormGroupField(outstring, uctx, translateLabel(uctx, "Attach Files"),
                "<span class=\"link underline redcolor\" "
                + "onclick=\"$('#" + scriptName + "filaAttdiv').append('<p><input class=\\'inline\\' name=\\'attach[]\\' type=\\'file\\' /><span class=\\'ml10 link underline\\' onclick=\\'$(this).parent().remove()\\'>" + translateLabel(uctx, "Remove") + "</span></p>')\">"
                + translateLabel(uctx, "Attach File") + "</span>"
                + "<div id=\"" + scriptName + "filaAttdiv\" style=\" width:100%; max-height:200px; overflow:auto\"></div>"
        );

        appendString(outstring, "<div class=\"mtb10\" ><div class=\"col-xs-4\"> <h3 >" + translateLabel(uctx, "Merge Fields") + "</h3>"
                + "<table class=\"table table-condensed table-striped\" >");

        // Each row inserts {name} for its field into the body at the cursor.
        for (int i = 0; i < total_fields; i++) {
            appendString(outstring, "<tr class=\"link\" title=\"insert field: " + fieldLabels[i] + "into the message\" onclick=\"pU.ps." + scriptName + ".insertHTML('" + fieldNames[i] + "')\">"
                    + "<td>" + fieldLabels[i] + "</td></tr>");
        }

        // The schedule block is hidden for CSV sources or when SMSScheduleEnabled is 0, matching
        // the server-side test in sendMergedMail.
        appendString(outstring, "</table>"
                + "</div>"
                + "<div class=\"col-xs-8\">"
                + "<h3 >" + translateLabel(uctx, "Message") + "</h3>"
                + "<textarea id=\"" + scriptName + "body\"  name=\"body\" rows=\"8\" style=\"width:100%\" ></textarea>"
                + "</div>  \n"
                + "</div>"
                + "<hr/>"
                + "<div style=\"clear: both;" + ((DataSourceOption == 1 || uctx.getSettingInt("SMSScheduleEnabled") == 0) ? "display:none" : "") + "\">");
        // Values 0, 1 and 2 become the scheduled parameter; the onchange shows the one-off block
        // for 1 and the frequency block for 2.
        writeFormGroupField(outstring, uctx, translateLabel(uctx, "Schedule Option"),
                "<select  class=\"form-control\" name=\"scheduled\"  onchange=\"if(this.value==1){$('#" + scriptName + "schedulediv').show();$('#" + scriptName + "scheduledivfre').hide();}else if(this.value==2){$('#" + scriptName + "schedulediv').hide();$('#" + scriptName + "scheduledivfre').show();}else{$('#" + scriptName + "schedulediv').hide();$('#" + scriptName + "scheduledivfre').hide();}\">"
                + "<option value='0'>" + translateLabel(uctx, "Send Immediately") + "</option>"
                + "<option value='1'>" + translateLabel(uctx, "Send at a scheduled time") + "</option>"
                + "<option value='2'>" + translateLabel(uctx, "Send at a scheduled frequency") + "</option>"
                + "</select>"
        );
        // Fields for a one-off schedule: ST_Description and ScheduleDateTime.
        appendString(outstring, "</div><div id=\"" + scriptName + "schedulediv\" style=\"display:none;\">");
        renderTextInput(outstring, uctx, "ST_Description", translateLabel(uctx, "Schedule Task Description"));
        renderDateTime(outstring, uctx, "ScheduleDateTime", "", "Date/Time", false);
        // Fields for a repeating schedule, each a multi-select joined with commas on the server.
        appendString(outstring, "</div><div id=\"" + scriptName + "scheduledivfre\" style=\"display:none;\">");
        renderTextInput(outstring, uctx, "SF_Description", translateLabel(uctx, "Schedule Task Description"));
        // Option values may already be lists. Selecting Every Twenty Minutes and 5 submits
        // "0,20,40" and "5", which are stored as '0,20,40,5'.
        writeFormGroupField(outstring, uctx, translateLabel(uctx, "Minute(s)"),
                "<select  class=\"select2\" name=\"Minute[]\" size=\"12\" multiple=\"multiple\" ><option value=\"0,15,30,45\" selected > Every Fifteen Minutes</option>"
                + "<option  value=\"0,20,40\"> Every Twenty Minutes</option>"
                + "<option  value=\"0\"> 0\n</option>"
                + "<option  value=\"5\"> 5\n</option>"
                + "<option  value=\"10\"> 10\n</option>"
                + "<option  value=\"15\"> 15\n</option>"
                + "<option  value=\"20\"> 20\n</option>"
                + "<option  value=\"25\"> 25\n</option>"
                + "<option  value=\"30\"> 30\n</option>"
                + "<option  value=\"35\"> 35\n</option>"
                + "<option  value=\"40\"> 40\n</option>"
                + "<option  value=\"45\"> 45\n</option>"
                + "<option  value=\"50\"> 50\n</option>"
                + "<option  value=\"55\"> 55</option></select> \n");
        // Every Hour sends "*", which on its own is stored as '*'; combined with specific hours
        // the "*," prefix is dropped.
        writeFormGroupField(outstring, uctx, translateLabel(uctx, "Hour(s)"),
                ""
                + "    <select  class=\"select2\" name=\"Hour[]\" size=\"23\" multiple=\"multiple\" ><option  value=\"*\" selected > Every Hour      \n</option>"
                + "<option  value=\"0,2,4,6,8,10,12,14,16,18,20,22\"> Every Two Hours\n</option>"
                + "<option  value=\"0,4,8,12,16,20\"> Every Four Hours\n</option>"
                + "<option  value=\"0,6,12,18\" > Every Six Hours\n</option>"
                + "<option  value=\"0,12\"> Every Twelve Hours\n</option>"
                + "<option  value=\"0\"> 12 AM/Midnight\n</option>"
                + "<option  value=\"1\"> 1 AM\n</option>"
                + "<option  value=\"2\"> 2 AM\n</option>"
                + "<option  value=\"3\"> 3 AM\n</option>"
                + "<option  value=\"4\"> 4 AM\n</option>"
                + "<option  value=\"5\"> 5 AM\n</option>"
                + "<option  value=\"6\"> 6 AM\n</option>"
                + "<option  value=\"7\"> 7 AM\n</option>"
                + "<option  value=\"8\"> 8 AM\n</option>"
                + "<option  value=\"9\"> 9 AM\n</option>"
                + "<option  value=\"10\">10 AM\n</option>"
                + "<option  value=\"11\">11 AM\n</option>"
                + "<option  value=\"12\">12 PM/Noon\n</option>"
                + "<option  value=\"13\">1 PM\n</option>"
                + "<option  value=\"14\">2 PM\n</option>"
                + "<option  value=\"15\">3 PM\n</option>"
                + "<option  value=\"16\">4 PM\n</option>"
                + "<option  value=\"17\">5 PM\n</option>"
                + "<option  value=\"18\">6 PM\n</option>"
                + "<option  value=\"19\">7 PM\n</option>"
                + "<option  value=\"20\">8 PM\n</option>"
                + "<option  value=\"21\">9 PM\n</option>"
                + "<option  value=\"22\">10 PM\n</option>"
                + "<option  value=\"23\">11 PM\n</option></select>"
        );
        // Days of the month 1 to 31, with "*" for every day.
        writeFormGroupField(outstring, uctx, translateLabel(uctx, "Day(s)"),
                "<select  class=\"select2\" name=\"Day[]\" size=\"23\" multiple=\"multiple\" ><option  value=\"*\" selected>  Every Day</option><option  value=\"1\"> 1\n</option><option  value=\"2\"> 2\n</option><option  value=\"3\"> 3\n</option><option  value=\"4\"> 4\n</option><option  value=\"5\"> 5\n</option><option  value=\"6\"> 6\n</option><option  value=\"7\"> 7\n</option><option  value=\"8\"> 8\n</option><option  value=\"9\"> 9\n</option><option  value=\"10\"> 10\n</option><option  value=\"11\"> 11\n</option><option  value=\"12\"> 12\n</option><option  value=\"13\"> 13\n</option><option  value=\"14\"> 14\n</option><option  value=\"15\"> 15\n</option><option  value=\"16\"> 16\n</option><option  value=\"17\"> 17\n</option><option  value=\"18\"> 18\n</option><option  value=\"19\"> 19\n</option><option  value=\"20\"> 20\n</option><option  value=\"21\"> 21\n</option><option  value=\"22\"> 22\n</option><option  value=\"23\"> 23\n</option><option  value=\"24\"> 24\n</option><option  value=\"25\"> 25\n</option><option  value=\"26\"> 26\n</option><option  value=\"27\"> 27\n</option><option  value=\"28\"> 28\n</option><option  value=\"29\"> 29\n</option><option  value=\"30\"> 30\n</option><option  value=\"31\"> 31\n</option></select>"
        );

        // Weekday values are three-letter names, with "*" for every day.
        writeFormGroupField(outstring, uctx, translateLabel(uctx, "Weekday(s)"),
                "<select class=\"select2\" name=\"Weekday[]\" size=\"8\" multiple=\"multiple\" ><option   value=\"*\" selected> Every Week Day\n</option><option  value=\"Sun\"> Sunday\n</option><option  value=\"Mon\"> Monday\n</option><option  value=\"Tue\"> Tuesday\n</option><option  value=\"Wed\"> Wednesday\n</option><option  value=\"Thu\"> Thursday\n</option><option  value=\"Fri\"> Friday\n</option><option  value=\"Sat\"> Saturday\n</option></select>"
        );

        // Month values are three-letter names, with "*" for every month.
        writeFormGroupField(outstring, uctx, translateLabel(uctx, "Months(s)"),
                "<select  class=\"select2\" name=\"Month[]\" size=\"13\" multiple=\"multiple\" ><option  value=\"*\" selected > Every Month\n</option><option  value=\"Jan\"> January\n</option><option  value=\"Feb\"> February\n</option><option  value=\"Mar\"> March\n</option><option  value=\"Apr\"> April\n</option><option  value=\"May\"> May\n</option><option  value=\"Jun\"> June\n</option><option  value=\"Jul\"> July\n</option><option  value=\"Aug\"> August\n</option><option  value=\"Sep\"> September\n</option><option  value=\"Oct\"> October\n</option><option  value=\"Nov\"> November\n</option><option  value=\"Dec\"> December\n</option></select>"
        );
        appendString(outstring, "</div>");

        // Adds the reset and send buttons; the reset runs the resetform hook registered above.
        writeDefaultFormControls(outstring, uctx, scriptName, translateLabel(uctx, "Cancel/Reset"), translateLabel(uctx, "Send"));

    }

    /**
     * Returns a short description of the servlet.
     *
     * @return a String containing servlet description
     */
    @Override
    public String getServletInfo() {
        return "Servlet/Page User_Mail_Merged";
    }

}
