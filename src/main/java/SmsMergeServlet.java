/*
 * Runs a multi-step flow for merged SMS: pick a data source, preview it, then fill each row's
 * values into a message template and queue or schedule the messages. processRequest reads the
 * action parameter and sends each request to one step. The chosen source is kept between requests
 * in the tempmergetable and tempmergetabledesc settings. That source is either an included query
 * page or a temp table loaded from an uploaded CSV. Both settings are cleared once a merge
 * finishes. All HTML builds up in one StringBuilder, which is written to the response at the end
 * of processRequest.
 */
import com.csvreader.CsvReader;

import java.io.File;
import java.io.IOException;
import java.sql.ResultSetMetaData;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.annotation.MultipartConfig;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Script To Manage Merged Sms
 * Script Modcode= 212
 */
@MultipartConfig(fileSizeThreshold = 1024 * 1024 * 2,
        maxFileSize = 1024 * 1024 * 10, maxRequestSize = 1024 * 1024 * 50)
@WebServlet(name = "User_SMS_Merged", urlPatterns = {"/User_SMS_Merged",
    "/User_SMS_Merged.jsp"})
public class SmsMergeServlet extends BaseServlet {

    // Entry point for every request. It checks settings and access, picks a step from the action
    // parameter, and finally writes the collected HTML with no-cache headers.
    @Override
    public void processRequest(HttpServletRequest paramRequest, HttpServletResponse paramResponse, MySqlDatabase database, UserContext uc) throws IOException {
        renderPage(paramRequest, paramResponse, uc, database);
        // Module access is checked with the code "212", the same Modcode given in the class
        // comment.
        hasModuleAccess(paramRequest, uc, database, "212", true);
        //<editor-fold defaultstate="collapsed" desc="script variables declaration">
        getScriptName(paramRequest);
        // Every step appends its HTML here, and nothing reaches the response until printObject at
        // the end.
        StringBuilder msg = new StringBuilder();
        //</editor-fold>  
        if (uc.getSettingInt("SMSEnabled") == 0) {
            uc.setError("SMS sending not enabled");
            appendMessages(msg, uc);
            finishResponse(paramResponse, msg);
        }
        if (uc.getSettingText("SMSAPIURL").isEmpty()) {
            uc.setError("SMS API not PROVIDED");
            appendMessages(msg, uc);
            finishResponse(paramResponse, msg);
        }
        // The wrapped response is only handed to includePage in the steps below, which include the
        // chosen query page with it.
        CapturingResponse captureResp = new CapturingResponse(paramResponse);
        //<editor-fold defaultstate="collapsed" desc="Prepare Action Variable">
        String action = "";
        int actionInt = 0;
        // The string form of action is used only to test whether the parameter was given; the
        // switch runs on its integer value.
        if (isNotNullString(getParamString(paramRequest, "action"))) {
            action = getHtmlEscapedParam(paramRequest, "action");
            actionInt = getAbsIntValue(paramRequest, "action");
        }
        int DataSourceOption = getAbsIntValue(paramRequest, "DataSourceOption");
        String Description = getHtmlEscapedParam(paramRequest, "Description");
        // With no action given but a source still stored in the settings, the request resumes at
        // the preview step instead of the upload form.
        if (action.isEmpty() && isNotBlank(uc.getSettingText("tempmergetable"))) {
            actionInt = 3;// a data source is still pending, show its preview
            // The source type is worked out from the stored name. A temp table name means an
            // uploaded CSV (option 1), and any other value is a query page path (option 0).
            DataSourceOption = MergedMailServlet.isTempTableName(uc.getSettingText("tempmergetable")) ? 1 : 0;
            if (isBlank(Description)) {
                Description = uc.getSettingText("tempmergetabledesc") + "";
            }
        }
        //</editor-fold>
        switch (actionInt) {
            // Step 1 is posted by the upload form, whose hidden action field is 1.
            case 1:// prepare the selected data source
                prepareDataSource(DataSourceOption, Description, paramRequest, msg, captureResp, database, uc);
                break;
            // Step 2 is posted by the merge form. It needs a stored source, because the merge
            // reads the datasource from the settings, not from the request.
            case 2:// merge and send the sms
                if (isNotBlank(uc.getSettingText("tempmergetable"))) {
                    mergeAndSend(uc.getSettingText("tempmergetable") + "", DataSourceOption, Description, paramRequest, msg, captureResp, database, uc);
                } else {
                    uc.setError("No datasource specified. Please start afresh");
                    this.appendReply(msg, uc, null);
                    this.appendMessages(msg, uc);
                }
                break;
            // Step 3 is only reached through the resume rule above, or by an explicit action of 3.
            case 3: //for preview of selected data source                
                this.showDataPreview(uc.getSettingText("tempmergetable") + "", DataSourceOption, Description, paramRequest, msg, captureResp, database, uc);
                break;
            // Any other value, including 0 from the "Change datasource" button, shows the source
            // selection form.
            default:// for selection of data source
                renderUploadForm(paramRequest, msg, captureResp, database, uc);

        }
        // Headers are set before the writer is fetched and the HTML is printed.
        setHtmlHeaders(paramResponse);
        setNoCacheHeaders(paramResponse);
        printObject(paramResponse.getWriter(), msg);
    }

    // Merges the message body with each row of the datasource and queues the results for a
    // background send. For a query source it can instead store a schedule. Any failure records the
    // error and shows the preview again, so the user can correct the form.
    public void mergeAndSend(String datasource, int DataSourceOption, String Description, HttpServletRequest paramRequest, StringBuilder msg, CapturingResponse captureResp, MySqlDatabase database, UserContext uc) {
        try {
            // <editor-fold defaultstate="collapsed" desc="Get Values of Parameters">
            int ToType = getAbsIntValue(paramRequest, "ToType");
            String ToField = getHtmlEscapedParam(paramRequest, "ToField");
            String To = getHtmlEscapedParam(paramRequest, "To");
            String body = getParamText(paramRequest, "body");
            // When SMSSender is empty, the fallback is the company name with spaces removed, cut
            // by substringRange(0, 11).
            String sender = uc.getSettingText("SMSSender");
            if (sender.isEmpty()) {
                sender = substringRange(uc.getCompanyName().replace(" ", ""), 0, 11);
            }
            // Non-ASCII characters are stripped from the body before any placeholders are
            // replaced.
            body = stripNonAscii(body);
            // </editor-fold>            
            if (isBlank(To) && isBlank(ToField)) {
                // Either a datasource field holding numbers (ToField) or typed numbers (To) must
                // be present.
                throw new Exception("Field for Mobile Numbers not selected");
            }
            if (isBlank(body)) {
                throw new Exception("Message Body not provided");
            }
            // scheduled is 0 to send now, 1 for a single date/time, or 2 for a repeating
            // frequency, matching the options of the merge form.
            int scheduled = getAbsIntValue(paramRequest, "scheduled");
            StringBuilder invalid = new StringBuilder();
            // Each entry pairs a mobile number with its fully merged message text.
            ArrayList<ColumnDef> msgList = new ArrayList<>();
            // Query sources (option 0) may be scheduled. CSV sources always take the immediate
            // path further down.
            if (DataSourceOption == 0) {//selected Queries
                // Scheduling only happens when the request asks for it and the SMSScheduleEnabled
                // setting is non-zero. Otherwise a query source is merged and queued now.
                if (scheduled != 0 && uc.getSettingInt("SMSScheduleEnabled") != 0) {
                    // Only the number source chosen by ToType is kept in the schedule row; the
                    // other one is blanked.
                    if (ToType == 0) {
                        To = "";
                    } else {
                        ToField = "";
                    }
                    //<editor-fold defaultstate="collapsed" desc="prepare Schedule time date">
                    String schDateStr = "NULL", ScheduleDateTime = "", Description2 = "", min = "NULL", hou = "NULL", day = "NULL", wed = "NULL", mon = "NULL";
                    // For a one-time schedule, the five frequency columns stay NULL. For a
                    // frequency schedule, ScheduleDateTime stays NULL.
                    if (scheduled == 1) {//scheduled for a particular time and date
                        Description2 = getHtmlEscapedParam(paramRequest, "ST_Description");
                        ScheduleDateTime = getZonedDateTimeParam(paramRequest, uc, "ScheduleDateTime");
                        if (isBlank(ScheduleDateTime)) {
                            throw new Exception("Schedule Date/Time not specified");
                        }
                        // The zoned date/time string becomes a SQL TimeStamp() call, not a quoted
                        // literal.
                        schDateStr = " TimeStamp('" + ScheduleDateTime + "') ";
                    } else {
                        Description2 = getHtmlEscapedParam(paramRequest, "SF_Description");
                        // The selected values are joined with commas, and each of the five fields
                        // follows the same rule. Nothing selected gives '*'. Otherwise the value
                        // is quoted, and when "*" is combined with other values, the "*," prefix
                        // is removed.
                        min = htmlEscape(joinArray(",", getParamValues(paramRequest, "Minute[]")));
                        if (isBlank(min)) {
                            min = "'*'";
                        } else {
                            // Example: Hour[] values "*" and "0,12" join to "*,0,12", which
                            // becomes '0,12'. A lone "*" stays as '*'.
                            if (!min.equals("*") && min.contains("*")) {
                                min = min.replace("*,", "");//remove the *
                                min = "'" + min + "'";
                            } else {
                                min = "'" + min + "'";
                            }
                        }
                        // Hours use the same rule as minutes. The form's "Every Hour" option sends
                        // "*".
                        hou = htmlEscape(joinArray(",", getParamValues(paramRequest, "Hour[]")));
                        if (isBlank(hou)) {
                            hou = "'*'";
                        } else if (!hou.equals("*") && hou.contains("*")) {
                            hou = hou.replace("*,", "");//remove the *
                            hou = "'" + hou + "'";
                        } else {
                            hou = "'" + hou + "'";
                        }
                        day = htmlEscape(joinArray(",", getParamValues(paramRequest, "Day[]")));
                        if (isBlank(day)) {
                            day = "'*'";
                        } else if (!day.equals("*") && day.contains("*")) {
                            day = day.replace("*,", "");//remove the *
                            day = "'" + day + "'";
                        } else {
                            day = "'" + day + "'";
                        }
                        wed = htmlEscape(joinArray(",", getParamValues(paramRequest, "Weekday[]")));
                        if (isBlank(wed)) {
                            wed = "'*'";
                        } else if (!wed.equals("*") && wed.contains("*")) {
                            wed = wed.replace("*,", "");//remove the *
                            wed = "'" + wed + "'";
                        } else {
                            wed = "'" + wed + "'";
                        }
                        mon = htmlEscape(joinArray(",", getParamValues(paramRequest, "Month[]")));
                        if (isBlank(mon)) {
                            mon = "'*'";
                        } else if (!mon.equals("*") && mon.contains("*")) {
                            mon = mon.replace("*,", "");//remove the *
                            mon = "'" + mon + "'";
                        } else {
                            mon = "'" + mon + "'";
                        }
                    }
                    //</editor-fold>
                    includePage(paramRequest, captureResp, database, "/" + datasource);
                    // The query is not run when scheduling. Its SQL text is read from the request
                    // attribute after the include and stored Base64-encoded in CustomQuery.
                    String CoreSQL = (String) paramRequest.getAttribute("CoreSQL");
                    // A schedule stores the template, not merged messages. msgList therefore stays
                    // empty, which produces the "Merged sms scheduled" notice below.
                    database.execute("insert into `smsschedules` set "
                            + " `ID`=null  "
                            + ",`UserID`=" + uc.getUserId()
                            + "  ,`Description`='" + Description2 + " (" + Description + ")" + "'"
                            + "  ,`ScheduleDateTime`=" + schDateStr
                            + "  ,`Min`=" + min
                            + "  ,`Hou`=" + hou
                            + "  ,`Day`=" + day
                            + "  ,`WeD`=" + wed
                            + "  ,`Mon`=" + mon
                            + "  ,`To`='" + To + "'"
                            + "  ,`Message`='" + htmlEscape(body) + "'"
                            + "  ,`ToField`='" + ToField + "'"
                            + "  ,`CustomQuery`='" + base64EncodeUtf8(CoreSQL) + "'");
                } else {
                    //<editor-fold defaultstate="collapsed" desc="No Schedule For this Merge and Send job">
                    includePage(paramRequest, captureResp, database, "/" + datasource);
                    // Immediate send for a query source. After the page is included, the SQL text
                    // and its field list are read from request attributes.
                    String CoreSQL = (String) paramRequest.getAttribute("CoreSQL");
                    List<ColumnDef> Fields = (List<ColumnDef>) paramRequest.getAttribute("Fields");
                    // Fields are matched to result columns by position: entry i-1 of Fields names
                    // column i of CoreSQL's result.
                    int SN = Fields.size();
                    final QueryResult qrr = database.query(CoreSQL);
                    while (qrr.next()) {
                        String to = "";
                        // ToType 0 takes the number from the selected column of each row. ToType 1
                        // sends every row to the same typed To text.
                        if (ToType == 0) {
                            to = qrr.getString(ToField);
                        } else {
                            to = To;
                        }
                        // Rows whose number fails isPhoneNumber are reported in the invalid list
                        // instead of being queued.
                        if (isPhoneNumber(to)) {
                            String msgStr = body;
                            // Every occurrence of {FieldName} is replaced with that row's value.
                            // For example, "Hi {Name}" with Name "Ada" becomes "Hi Ada".
                            for (int i = 1; i <= SN; i++) {
                                String FName = Fields.get(i - 1).name;
                                String FValue = qrr.getString(i);
                                msgStr = msgStr.replace("{" + FName + "}", FValue);
                            }
                            msgList.add(new ColumnDef(to, msgStr));
                        } else {
                            // Each rejected number becomes its own heading, shown after the
                            // notices.
                            invalid.append("<h3>" + to + " is an invalid number</h3>");
                        }
                    }
                    qrr.close();
                    // </editor-fold>
                }
            } else {//selected Datasource CSV
                // The datasource name is only used in SQL after it passes the temp table name
                // check.
                if (!MergedMailServlet.isTempTableName(datasource)) {
                    throw new Exception("Invalid datasource");
                }
                final QueryResult qrr = database.query(" select *  from " + datasource);
                // Column names come from the result metadata, so the CSV header names (or Column_n
                // names) serve as merge fields.
                ResultSetMetaData meta = qrr.getMetaData();
                int SN = meta.getColumnCount();
                while (qrr.next()) {
                    String to = "";
                    if (ToType == 0) {
                        to = qrr.getString(ToField);
                    } else {
                        to = To;
                    }
                    if (isPhoneNumber(to)) {
                        String msgStr = body;
                        // The loop starts at column 1, the generated __ID, so {__ID} is also
                        // replaced with the row's number.
                        for (int i = 1; i <= SN; i++) {
                            String FName = meta.getColumnName(i);
                            String FValue = qrr.getString(i);
                            msgStr = msgStr.replace("{" + FName + "}", FValue);
                        }
                        msgList.add(new ColumnDef(to, msgStr));
                    } else {
                        invalid.append("<h3>" + to + " is an invalid number</h3>");
                    }
                }
                qrr.close();
                // The CSV temp table is dropped once all its rows are read, so a CSV source can be
                // sent only once.
                database.executeUpdate(" drop table " + datasource);
            }
            // The background job receives the whole list. The notice only reports how many
            // messages were handed to it.
            if (msgList.size() > 0) {
                runInBackground(new SmsBackgroundJob(this, uc, msgList));
                uc.setNotice("Total of: " + msgList.size() + " merged sms  is been processed/sent on the background ");
            } else {
                // An empty list after a scheduled request is the normal result of scheduling, not
                // a failure.
                if (scheduled > 0) {
                    uc.setNotice("Merged sms scheduled");
                } else {
                    uc.setError("No merged sms was sent");
                }

            }
            // Clearing both settings ends the flow, so the next request without an action shows
            // the upload form again.
            uc.setSetting("tempmergetable", "");
            uc.setSetting("tempmergetabledesc", "");
            // Reply, SMS notice, messages and then the invalid number list are appended in this
            // order.
            appendReply(msg, uc, null);
            renderSmsNotice(paramRequest, msg, database, uc);
            appendMessages(msg, uc);
            appendObject(msg, invalid);
        } catch (Exception ex) {
            ex.printStackTrace(System.out);
            // The exception message becomes the user-facing error shown by the preview.
            uc.setError(ex.getMessage());
            // The same datasource and form values are reused, so the merge form is shown again for
            // the same source.
            this.showDataPreview(datasource, DataSourceOption, Description, paramRequest, msg, captureResp, database, uc);
        }
    }

    /**
     * Renders the form for choosing a custom query or uploading a CSV file as
     * the data source.
     */
    public void renderUploadForm(HttpServletRequest paramRequest, StringBuilder msg, CapturingResponse captureResp, MySqlDatabase database, UserContext uc) {
        // The SMS notice and any pending messages, such as a failed upload error, are shown above
        // the form.
        renderSmsNotice(paramRequest, msg, database, uc);
        appendMessages(msg, uc);
        String scriptName = getScriptName(paramRequest);
        // The form posts back to this page as a multipart request with action 1, so
        // prepareDataSource receives either ModulePath or the uploaded file_csv.
        appendString(msg, ""
                + "    <form    action=\"" + getFileName(getRequestUri(paramRequest)) + "\" enctype=\"multipart/form-data\" "
                + " method=\"post\" "
                + "   rpMode=\"4\"  "
                + "id=\"" + scriptName + "regeditform\" "
                + "targetcontainer=\"1\" >"
                + "<input type=\"hidden\" name=\"action\" value=\"1\" />"
                + "<p>Datasource Option: "
                + "<input rbig=\"1\" type=\"radio\" name=\"DataSourceOption\" value=\"0\" checked onchange=\"$('." + scriptName + "datasourcedivs').toggle()\">Custom Queries &nbsp;&nbsp;&nbsp;&nbsp;"
                + "<input rbig=\"1\" type=\"radio\" name=\"DataSourceOption\" value=\"1\" onchange=\"$('." + scriptName + "datasourcedivs').toggle()\">CSV File Upload "
                + "</p>"
                + "<div  class=\"" + scriptName + "datasourcedivs cquery \" >"
                + "<p>Select Custom Query to use:\n"
                + "<input  type=\"hidden\" name=\"Description\" value=\"Uploaded Data\" />"
                + "<select name=\"ModulePath\" onchange=\"$(this).prev().val(this.options[this.selectedIndex].text)\" >"
                + "<option value=\"\" ></option>");

        // Both saved query tables are listed for the current user. Mode 0 rows come from
        // customquery with their own DS value. Mode 1 rows come from customquery_m, with DS fixed
        // to '-1' and the path fixed to DataQueryBaseM.
        final QueryResult qrr = database.query(""
                + "SELECT 0 as `Mode`,`DS`      ,`ID`,`Type`,`ModulePath`,`Description` FROM `customquery` WHERE   `UID`=" + uc.getUserId() + "   "
                + " union SELECT 1 as `Mode`,'-1' as `DS`,`ID`,`Type`,'DataQueryBaseM' as `ModulePath`,`Description` FROM `customquery_m` WHERE   `UID`=" + uc.getUserId() + " ");
        while (qrr.next()) {
            // The option value is a page path with its query string. DS 0 appends with "&", any
            // other DS with "?". It then adds action=6 and qid0 or qid1 (after Mode) set to the
            // row ID.
            appendString(msg, "<option value=\"" + qrr.getString("ModulePath") + (qrr.getInt("DS") == 0 ? "&" : "?") + "action=6&qid" + qrr.getString("Mode") + "=" + qrr.getString("ID") + "\" >" + qrr.getString("Description") + "</option>");
        }
        qrr.close();

        // The CSV part starts hidden. The radio buttons toggle both datasourcedivs blocks, so only
        // one part shows at a time.
        appendString(msg, "" + "</select>     </p>"
                + "<input type=\"reset\" class=\"btn btn-default\" value=\"Cancel\" /><input type=\"submit\"   class=\"btn btn-primary\" value=\"Proceed\" />"
                + "</div>"
                + "<div  class=\"" + scriptName + "datasourcedivs csvupload\" style=\"display:none\" >"
                + "    <label>Select the CSV file to use:\n"
                + "<input type=\"file\" name=\"file_csv\" >"
                + "</label>"
                + "<p><input name=\"rowheader\" cbig=\"1\" type=\"checkbox\" value=\"1\" /> "
                + "Check if  First Row is the Header"
                + "( if checked the first row of your uploaded data will be used as Header )\n"
                + "</p>"
                + "<input type=\"reset\" class=\"btn btn-default\" value=\"Cancel\" /><input type=\"submit\"   class=\"btn btn-primary pull-right\" value=\"Upload Data\" />"
                + "</div>"
                + "    </form>");

    }

    /**
     * This methods prepares the dataSource. An uploaded CSV file is loaded
     * into a temp table. It prepares for merging
     */
    public void prepareDataSource(int DataSourceOption, String Description, HttpServletRequest paramRequest, StringBuilder msg, CapturingResponse captureResp, MySqlDatabase database, UserContext uc) {
        try {
            String DataSource = "";
            // Option 0 only stores the chosen page path and description; no data is copied.
            if (DataSourceOption == 0) {
                // ModulePath already carries the query string built in the upload form. It is
                // later included as "/" plus this value.
                DataSource = getParam(paramRequest, "ModulePath");                
                uc.setSetting("tempmergetable", DataSource);
                uc.setSetting("tempmergetabledesc", Description);
            } else {
                // Index 0 of the returned array is a name whose last three characters are checked
                // and which is deleted as a file afterwards. Index 1 is what CsvReader opens.
                String[] uploadedStr = getUploadedFile(paramRequest, uc, "file_csv");
                if (uploadedStr == null) {
                    throwException("No CSV or Excel  File Uploaded");
                }                
                //<editor-fold defaultstate="collapsed" desc="pickup the uploaded file">
                int length = stringLength(uploadedStr[0]);
                // The comparison is exact, so only a lowercase "csv" ending is accepted.
                String fext = substringFrom(uploadedStr[0], length - 3);
                if (!fext.equals("csv")) {
                    throwException("The File is not a CSV file: " + uploadedStr[0]);
                }
                // Fields are split on commas.
                CsvReader input = new CsvReader(uploadedStr[1], ',');
                int rowheader = 0;//0=no hearder    1 =has header
                // Any non-blank rowheader value is parsed as an integer. Only 1 counts as "first
                // row is the header".
                if (isNotBlank(getParamString(paramRequest, "rowheader"))) {
                    rowheader = getAbsIntParam(paramRequest, "rowheader");
                }
                int rowNum = 0;
                int startCol = 0, ckCol = 0;
                int count = 0;
                // The first record is read up front, both to get the column count and to take
                // names from it when it is a header.
                input.readRecord();
                String data0[] = input.getValues();
                if (data0 == null) {
                    throwException("Could not process data");
                }
                // The clone keeps the original first-row values, because the loop below overwrites
                // data0 with column names.
                String data[] = data0.clone();
                final int columnCount = input.getColumnCount();
                if (columnCount <= 0) {
                    throwException("Could not process data");
                }
                // With a header, spaces in names become underscores, so "First Name" becomes
                // First_Name. Without one, the columns are named Column_1, Column_2 and so on.
                for (int col = 0; col < columnCount; col++) {
                    if (rowheader == 1) {
                        data0[col] = replaceIn(" ", "_", data0[col]);
                    } else {
                        data0[col] = "Column_" + (col + 1);
                    }
                }
                // A header row must not be inserted as data, so data is cleared. Without a header,
                // the cloned first row is inserted first.
                if (rowheader == 1) {
                    data = null;
                }
                // A previously stored source is dropped only if it is a temp table; a stored query
                // path is just forgotten. Both settings are reset before the new table is made.
                if (isNotBlank(uc.getSettingText("tempmergetable"))) {
                    if (MergedMailServlet.isTempTableName(uc.getSettingText("tempmergetable"))) {
                        database.executeUpdate(" drop table " + uc.getSettingText("tempmergetable"));
                    }
                    uc.setSetting("tempmergetable", "");
                    uc.setSetting("tempmergetabledesc", "");
                }
                // A random name with the temp_ prefix, quoted with backticks, names the new table.
                String datasource = "`temp_" + (randomString()) + "`";
                String sql = "create table " + datasource + ""
                        + "("
                        + "`__ID` BIGINT NOT NULL AUTO_INCREMENT ,";
                for (int col = 0; col < columnCount; col++) {
                    String colName = data0[col];
                    sql += " " + quoteIdentifier(colName) + " TEXT NULL ,";
                }
                sql += " PRIMARY KEY ( `__ID` ) ) ENGINE=MYISAM";
                // A result of -1 or below is treated as a failed create, for example when the CSV
                // already has a column named __ID.
                int tr = database.executeUpdate(sql);
                if (tr <= -1) {
                    throwException("Could not create temp table ensure that the file does not have any coloumn like __ID ");
                }
                // The table is recorded before rows are inserted. If a later step fails, the
                // settings still point at this table.
                uc.setSetting("tempmergetable", datasource);
                String fNames = "";
                // The column list is built once and reused by every INSERT.
                for (int col = 0; col < columnCount; col++) {
                    String colName = data0[col];
                    if (col == 0) {
                        fNames += quoteIdentifier(colName);
                    } else if (col > 0) {
                        fNames += ", " + quoteIdentifier(colName);
                    }
                }
                // Only the first row's column count is used: extra fields in later rows are
                // ignored, and short rows are padded with empty strings.
                ckCol = columnCount;
                // The first pass handles the cloned first row, or nothing when it was a header.
                // Each pass then reads the next record, and the loop stops when readRecord returns
                // false.
                do {
                    if (data != null) {
                        String fValues = "";
                        for (int col = startCol; col < ckCol; col++) {
                            if (col == startCol) {
                                // Each value is HTML-escaped and single-quoted before it is put
                                // into the SQL.
                                fValues += "'" + (htmlEscape(col < data.length ? data[col] : "")) + "'";
                            } else {
                                fValues += ", '" + (htmlEscape(col < data.length ? data[col] : "")) + "'";
                            }
                        }//end for                                        
                        // INSERT IGNORE skips failing rows, and only rows reporting an insert are
                        // added to the saved count.
                        int inserted = database.executeUpdate("INSERT ignore INTO " + datasource + " "
                                + "(" + fNames + ")"
                                + " VALUES (" + fValues + ")");
                        if (inserted > 0) {
                            count++;
                        }
                    }//end if
                    rowNum++;
                    data = null;
                    if (input.readRecord()) {
                        data = input.getValues();
                    }
                } while (data != null);
                input.close();
                // The uploaded file at index 0 is deleted once all its records are stored.
                new File(uploadedStr[0]).delete();
                uc.setNotice("Total records of : " + count + " from the uploaded data has been  saved into a temp location ");
                //</editor-fold>                
                DataSource = datasource;
                // Temp files are removed on success and also in the catch below.
                deleteTempFiles(uc);
            }
            showDataPreview(DataSource, DataSourceOption, Description, paramRequest, msg, captureResp, database, uc);
        } catch (Exception e) {
            // Any failure returns to the upload form with the error message.
            deleteTempFiles(uc);
            uc.setError(e.getMessage());
            renderUploadForm(paramRequest, msg, captureResp, database, uc);
        }
    }

    /**
     * Displays The Data Source and Merge Field
     */
    public void showDataPreview(String datasource, int DataSourceOption, String Description, HttpServletRequest paramRequest, StringBuilder msg, CapturingResponse captureResp, MySqlDatabase database, UserContext uc) {
        try {
            renderSmsNotice(paramRequest, msg, database, uc);
            appendMessages(msg, uc);
            // The "Change datasource" button posts action 0, which leads back to the upload form.
            appendString(msg, "<h3> Data Source: " + Description + ""
                    + "    <form    action=\"" + getFileName(getRequestUri(paramRequest)) + "\"  method=\"post\"  targetcontainer=\"1\" ><input type=\"hidden\" name=\"action\" value=\"0\" />"
                    + "<input type=\"submit\"   class=\"btn btn-primary \" value=\"Change datasource\" />"
                    + "    </form></h3>");
            {
                int SN = 0;
                int columnCount2 = 0;
                String[] fields = null;
                String[] fieldsNames = null;
                // For a query source, the merge fields come from the Fields attribute after the
                // page is included. name is the placeholder key and label is the displayed text.
                if (DataSourceOption == 0) {
                    {
                        includePage(paramRequest, captureResp, database, "/" + datasource);
                        List<ColumnDef> Fields = (List<ColumnDef>) paramRequest.getAttribute("Fields");
                        SN = Fields.size();
                        fields = new String[SN];
                        fieldsNames = new String[SN];
                        for (int i = 0; i < SN; i++) {
                            fields[i] = Fields.get(i).name;
                            fieldsNames[i] = Fields.get(i).label;
                        }
                    }
                } else {
                    appendString(msg, "<br/> Displaying the first five rows of your uploaded data:");
                    // The temp table name must pass the check before it is used in the preview
                    // query.
                    if (!MergedMailServlet.isTempTableName(datasource)) {
                        throw new Exception("Invalid datasource");
                    }
                    // Only five rows are previewed, but all columns are shown.
                    final QueryResult qrr = database.query("select * from  " + datasource + " limit 5");
                    ResultSetMetaData meta = qrr.getMetaData();
                    columnCount2 = meta.getColumnCount();
                    // the first column is the generated __ID
                    fields = new String[columnCount2 - 1];
                    // Column 1 is the generated __ID, so the field arrays cover columns 2 to the
                    // last. For example, a 4-column table gives 3 fields.
                    for (int i = 2; i <= columnCount2; i++) {
                        fields[i - 2] = meta.getColumnName(i);
                    }
                    // CSV columns have no separate labels, so the names double as labels.
                    fieldsNames = fields;
                    appendString(msg, "<table class=\"table table-condensed table-striped\">"
                            + "<thead><tr>"
                            + "<th>" + translateLabel(uc, "SN") + "</th>");
                    for (int i = 2; i <= columnCount2; i++) {
                        String columnName = meta.getColumnName(i);
                        appendString(msg, "<th>" + columnName + "</th>");
                    }
                    appendString(msg, "</tr>"
                            + "</thead><tbody>");
                    int Offset = 0;
                    while (qrr.next()) {
                        if (Offset == 0) {
                            Offset = 1;
                        } else {
                            Offset = 0;
                        }
                        // The SN column shows the row's generated __ID, not a running counter.
                        appendString(msg, "<tr>"
                                + "  <td>" + qrr.getString("__ID") + "</td>");
                        for (int i = 2; i <= columnCount2; i++) {
                            appendString(msg, "<td>" + qrr.getString(i) + "</td>");
                        }
                        appendString(msg, "</tr>");
                    }
                    appendString(msg, "</tbody></table>");
                    // This makes SN the number of usable fields, matching the array length, for
                    // both source types.
                    SN = columnCount2 - 1;
                }
                // The merge form is rendered below the preview for both source types.
                renderMergeForm(paramRequest, msg, captureResp, database, uc, SN, fields, fieldsNames, DataSourceOption, Description);
            }
        } catch (Exception e) {
            // Checked exceptions leave unchanged through rethrow, as unchecked throws.
            throw rethrow(e);
        }
    }

    // Adds a red reminder to have an internet connection, but only when isWeb is false.
    public void renderSmsNotice(HttpServletRequest paramRequest, StringBuilder msg, MySqlDatabase database, UserContext uc) {
        appendString(msg, "" + (isWeb ? "" : "<p  class=\"redcolor center\">" + translateLabel(uc,("Ensure your Server is connected to the internet  before sending sms ")) + "</p>"));
    }

    // Builds the merge form, which posts action 2 with the source type and description. It
    // includes the number source choice, the clickable merge fields, the message box, the optional
    // schedule fields, and the client-side scripts they call.
    public void renderMergeForm(HttpServletRequest paramRequest, StringBuilder msg, CapturingResponse captureResp, MySqlDatabase database, UserContext uc, int columnCount2, String[] fields, String[] fieldsNames, int DataSourceOption, String Description) {
        String scriptName = getScriptName(paramRequest);
        appendString(msg, "     <hr/> \n");
        // The extra attributes tie the form to the Validate and resetform functions defined in the
        // script at the end.
        writeDataEntryForm(msg, uc, scriptName, new String[]{"rpMode", "4", "action", "User_SMS_Merged.jsp", "validator", "pU.ps." + scriptName + ".Validate", "onpostformreset", "pU.ps." + scriptName + ".resetform"});
        // Action 2 sends the submit to mergeAndSend. DataSourceOption and Description are carried
        // along because they are not stored with the source.
        appendString(msg, " \n"
                + "<input type=\"hidden\" name=\"action\" value=\"2\" />"
                + "<input type=\"hidden\" name=\"DataSourceOption\" value=\"" + DataSourceOption + "\" />"
                + "<input type=\"hidden\" name=\"Description\" value=\"" + Description + "\" />"
        );
        writeFormGroupField(msg, uc, translateLabel(uc,"Sender"), "<span >" + uc.getSettingText("SMSSender") + "</span>");
        // The select toggles between the field list and the typed-number box. Only the one
        // matching ToType is used by mergeAndSend.
        writeFormGroupField(msg, uc, translateLabel(uc,"Mobile Number Source"), "<select  class=\"form-control\" name=\"ToType\"  onchange=\"$('#" + scriptName + "ToFieldDiv').toggle();$('#" + scriptName + "ToDiv').toggle();\">"
                + "<option value='0'>" + translateLabel(uc,"A field from datasource") + "</option>"
                + "<option value='1'>Specific mobile number(s)</option>"
                + "</select>");

        appendString(msg, "<div id=\"" + scriptName + "ToFieldDiv\">");
        writeFormGroupStart(msg, uc, translateLabel(uc,"Field for mobile number"));
        appendString(msg, "<select id=\"" + scriptName + "ToField\" name=\"ToField\" class=\"form-control\" errmsg=\"Select the field that has the mobile number\" >"
                + "<option value=''></option>");
        // Option values are field names, the same keys that appear in {name} placeholders, while
        // the labels are shown to the user.
        for (int i = 0; i < columnCount2; i++) {
            appendString(msg, "<option value='" + fields[i] + "'>" + fieldsNames[i] + "</option>");
        }
        appendString(msg, "</select>");
        writeFormGroupEnd(msg, uc);
        appendString(msg, "</div><div id=\"" + scriptName + "ToDiv\" style=\"display:none;\">"
                + "<textarea class=\"form-control\" id=\"" + scriptName + "To\"  name=\"To\"  rows=\"3\"  placeholder=\"Enter the mobile numbers here separated by comma\"></textarea>"
                + "</div>          "
                + "<div >"
                + "<div class=\"col-xs-4\"> "
                + "<h3 >" + translateLabel(uc,"Merge Fields") + "</h3>"
                + "<table class=\"table table-condensed table-striped\" id=\"" + scriptName + "MergerTable\">");
        for (int i = 0; i < columnCount2; i++) {
            // Clicking a row inserts {field} at the cursor of the message box through insertHTML.
            appendString(msg, "<tr class=\"link\" title=\"insert field: " + fieldsNames[i] + " into the message\" onclick=\"pU.ps." + scriptName + ".insertHTML('" + fields[i] + "')\"><td>" + fieldsNames[i] + "</td></tr>");
        }
        appendString(msg, "</table></div>"
                + "<div class=\"col-xs-8\"><h3 >" + translateLabel(uc,"Message") + "</h3>"
                + "<p>"
                + "<textarea class=\"form-control\" onblur=\"pU.ps." + scriptName + ".checkrem(true)\" onkeypress=\"pU.ps." + scriptName + ".checkrem(false)\" class=\"valid1\" errmsg=\"Enter the message\" id=\"" + scriptName + "Message\" name=\"body\"  rows=\"4\" ></textarea>"
                + "<br/><span id=\"rem\">(" + translateLabel(uc,"Characters used") + " : <span id=\"" + scriptName + "remch\" class=\"name\">0</span>,  " + translateLabel(uc,"Messages") + " : <span id=\"" + scriptName + "remmsg\" class=\"name\">0</span>)</span>"
                + "     </p>"
                + "</div>  \n"
                + "</div><hr/>");
        // The schedule option is hidden for CSV sources and when SMSScheduleEnabled is 0. The
        // hidden select still posts its first option, 0, for an immediate send.
        appendString(msg, "<div style=\"" + (DataSourceOption != 1 && uc.getSettingInt("SMSScheduleEnabled") != 0 ? "" : "display:none") + "\">");

        // Option 1 shows the single date/time block and option 2 shows the frequency block,
        // matching the branches in mergeAndSend.
        writeFormGroupField(msg, uc, translateLabel(uc,"Schedule Option"), "<select  class=\"form-control\" name=\"scheduled\"  onchange=\"if(this.value==1){$('#" + scriptName + "schedulediv').show();$('#" + scriptName + "scheduledivfre').hide();}"
                + "else if(this.value==2){$('#" + scriptName + "schedulediv').hide();$('#" + scriptName + "scheduledivfre').show();}"
                + "else{$('#" + scriptName + "schedulediv').hide();$('#" + scriptName + "scheduledivfre').hide();}"
                + "\">"
                + "<option value='0'>" + translateLabel(uc,"Send Immediately") + "</option>"
                + "<option value='1'>" + translateLabel(uc,"Send at a scheduled time") + "</option>"
                + "<option value='2'>" + translateLabel(uc,"Send at a scheduled frequency") + "</option>"
                + "</select>");
        // ST_Description and ScheduleDateTime are read only when scheduled is 1.
        appendString(msg, "</div><div id=\"" + scriptName + "schedulediv\" style=\"display:none;\">");
        renderTextInput(msg, uc, "ST_Description", translateLabel(uc,"Schedule Task Description"));
        renderDateTime(msg, uc, "ScheduleDateTime", "", translateLabel(uc,"Date/Time"), false);

        // SF_Description and the five multi-selects are read only when scheduled is 2.
        appendString(msg, "</div><div id=\"" + scriptName + "scheduledivfre\" style=\"display:none;\">");
        renderTextInput(msg, uc, "SF_Description", translateLabel(uc,"Schedule Task Description"));
        // Preset options post comma lists such as "0,15,30,45". Selecting several options is
        // joined with commas again on the server.
        writeFormGroupField(msg, uc, translateLabel(uc,"Minute(s)"), "<select  class=\"select2\" name=\"Minute[]\" size=\"12\" multiple=\"multiple\" ><option value=\"0,15,30,45\" selected >" + translateLabel(uc,"Every Fifteen Minutes") + "</option>"
                + "<option  value=\"0,20,40\">" + translateLabel(uc,"Every Twenty Minutes") + "</option>"
                + "<option  value=\"0\"> 0\n"
                + "</option><option  value=\"5\"> 5\n"
                + "</option><option  value=\"10\"> 10\n"
                + "</option><option  value=\"15\"> 15\n"
                + "</option><option  value=\"20\"> 20\n"
                + "</option><option  value=\"25\"> 25\n"
                + "</option><option  value=\"30\"> 30\n"
                + "</option><option  value=\"35\"> 35\n"
                + "</option><option  value=\"40\"> 40\n"
                + "</option><option  value=\"45\"> 45\n"
                + "</option><option  value=\"50\"> 50\n"
                + "</option><option  value=\"55\"> 55</option>"
                + "</select> \n");

        // "*" is preselected here and for days, weekdays and months. Picking specific values as
        // well makes the server drop the "*," prefix.
        writeFormGroupField(msg, uc, translateLabel(uc,"Hour(s)"), "    <select  class=\"select2\" name=\"Hour[]\" size=\"23\" multiple=\"multiple\" ><option  value=\"*\" selected >" + translateLabel(uc,"Every Hour") + "</option>"
                + "<option  value=\"0,2,4,6,8,10,12,14,16,18,20,22\">" + translateLabel(uc,"Every Two Hours") + "</option>"
                + "<option  value=\"0,4,8,12,16,20\">" + translateLabel(uc,"Every Four Hours") + "</option>"
                + "<option  value=\"0,6,12,18\" >" + translateLabel(uc,"Every Six Hours") + "</option>"
                + "<option  value=\"0,12\">" + translateLabel(uc,"Every Twelve Hours") + "</option>"
                + "<option  value=\"0\"> 12 AM/Midnight\n"
                + "</option><option  value=\"1\"> 1 AM\n"
                + "</option><option  value=\"2\"> 2 AM\n"
                + "</option><option  value=\"3\"> 3 AM\n"
                + "</option><option  value=\"4\"> 4 AM\n"
                + "</option><option  value=\"5\"> 5 AM\n"
                + "</option><option  value=\"6\"> 6 AM\n"
                + "</option><option  value=\"7\"> 7 AM\n"
                + "</option><option  value=\"8\"> 8 AM\n"
                + "</option><option  value=\"9\"> 9 AM\n"
                + "</option><option  value=\"10\">10 AM\n"
                + "</option><option  value=\"11\">11 AM\n"
                + "</option><option  value=\"12\">12 PM/Noon\n"
                + "</option><option  value=\"13\">1 PM\n"
                + "</option><option  value=\"14\">2 PM\n"
                + "</option><option  value=\"15\">3 PM\n"
                + "</option><option  value=\"16\">4 PM\n"
                + "</option><option  value=\"17\">5 PM\n"
                + "</option><option  value=\"18\">6 PM\n"
                + "</option><option  value=\"19\">7 PM\n"
                + "</option><option  value=\"20\">8 PM\n"
                + "</option><option  value=\"21\">9 PM\n"
                + "</option><option  value=\"22\">10 PM\n"
                + "</option><option  value=\"23\">11 PM\n"
                + "</option></select>");

        writeFormGroupField(msg, uc, translateLabel(uc,"Day(s)"), "<select  class=\"select2\" name=\"Day[]\" size=\"23\" multiple=\"multiple\" ><option  value=\"*\" selected>  Every Day</option><option  value=\"1\"> 1\n</option><option  value=\"2\"> 2\n</option><option  value=\"3\"> 3\n</option><option  value=\"4\"> 4\n</option><option  value=\"5\"> 5\n</option><option  value=\"6\"> 6\n</option><option  value=\"7\"> 7\n</option><option  value=\"8\"> 8\n</option><option  value=\"9\"> 9\n</option><option  value=\"10\"> 10\n</option><option  value=\"11\"> 11\n</option><option  value=\"12\"> 12\n</option><option  value=\"13\"> 13\n</option><option  value=\"14\"> 14\n</option><option  value=\"15\"> 15\n</option><option  value=\"16\"> 16\n</option><option  value=\"17\"> 17\n</option><option  value=\"18\"> 18\n</option><option  value=\"19\"> 19\n</option><option  value=\"20\"> 20\n</option><option  value=\"21\"> 21\n</option><option  value=\"22\"> 22\n</option><option  value=\"23\"> 23\n</option><option  value=\"24\"> 24\n</option><option  value=\"25\"> 25\n</option><option  value=\"26\"> 26\n</option><option  value=\"27\"> 27\n</option><option  value=\"28\"> 28\n</option><option  value=\"29\"> 29\n</option><option  value=\"30\"> 30\n</option><option  value=\"31\"> 31\n</option></select>");

        writeFormGroupField(msg, uc, translateLabel(uc,"Weekday(s)"), "<select class=\"select2\" name=\"Weekday[]\" size=\"8\" multiple=\"multiple\" ><option   value=\"*\" selected> Every Week Day\n</option><option  value=\"Sun\"> Sunday\n</option><option  value=\"Mon\"> Monday\n</option><option  value=\"Tue\"> Tuesday\n</option><option  value=\"Wed\"> Wednesday\n</option><option  value=\"Thu\"> Thursday\n</option><option  value=\"Fri\"> Friday\n</option><option  value=\"Sat\"> Saturday\n</option></select>");

        writeFormGroupField(msg, uc, translateLabel(uc,"Months(s)"), "<select  class=\"select2\" name=\"Month[]\" size=\"13\" multiple=\"multiple\" ><option  value=\"*\" selected > Every Month\n</option><option  value=\"Jan\"> January\n</option><option  value=\"Feb\"> February\n</option><option  value=\"Mar\"> March\n</option><option  value=\"Apr\"> April\n</option><option  value=\"May\"> May\n</option><option  value=\"Jun\"> June\n</option><option  value=\"Jul\"> July\n</option><option  value=\"Aug\"> August\n</option><option  value=\"Sep\"> September\n</option><option  value=\"Oct\"> October\n</option><option  value=\"Nov\"> November\n</option><option  value=\"Dec\"> December\n</option></select>");
        appendString(msg, "</div>");

        // The default controls show Cancel/Reset and Send.
        writeDefaultFormControls(msg, uc, scriptName, translateLabel(uc,"Cancel/Reset"), translateLabel(uc,"Send"));
        // checkrem counts the message length, adding one on keypress for the key not yet in the
        // field. Up to 160 characters count as one message. Beyond that, the count is
        // ceil(length/150), so 310 characters show 3 messages.
        appendString(msg, "<script>         pU.ps." + scriptName + "={};"
                + "$('#" + scriptName + "Message').css({height:($('#" + scriptName + "MergerTable').height()-26) +'px'});"
                + "var chr=159;//number of charcter allowed in message\n"
                + "var $CPlain=150;"
                + "var $Plain=160;"
                + " pU.ps." + scriptName + ".checkrem=function(alt)"
                + "{"
                + "   if (chr==0)return;"
                + "chr=$Plain;"
                + "   var obj=$$('" + scriptName + "Message');"
                + "\tvar data=new String(obj.value);"
                + "data=data.length;"
                + "if(alt==false) data=data+1;"
                + "var msg=1;"
                + "if(data>chr)"
                + "    {"
                + "  chr=$CPlain;"
                + "msg=Math.ceil(data/chr);"
                + "    }"
                + "$$('" + scriptName + "remch').innerHTML= new String(data);"
                + "$$('" + scriptName + "remmsg').innerHTML= new String(msg);"
                + "};\n"
                + " pU.ps." + scriptName + ".resetform=function()\n"
                + "{\n"
                + " $$('" + scriptName + "Message').value='';"
                + "$('#" + scriptName + "scheduledivfre').hide();"
                + "$('#" + scriptName + "schedulediv').hide();"
                + "};\n"
                + "  pU.ps." + scriptName + ".Validate=function()\n"
                + " {\n"
                + "  if ($$('" + scriptName + "To').value==\"\" && $$('" + scriptName + "ToField').value==\"\" ) {alert('Please select the To field or enter the mobile numbers');return false;}\n"
                + "  if ($$('" + scriptName + "Message').value==\"\") {alert('Please enter the message');return false;}\n"
                + " \treturn true;\n"
                + " };\n"
                + " pU.ps." + scriptName + ".insertHTML=function(data)"
                + "{"
                + "var content ='{'+data+'}';"
                + "var myQuery = $$('" + scriptName + "Message');"
                + "if (document.selection) {"
                + "   myQuery.focus();"
                + "   sel = document.selection.createRange();"
                + "   sel.text = content;"
                + "   $$('" + scriptName + "Message').insert.focus();"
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
                + "\t</script>");
    }

    // Returns a fixed description of this servlet page.
    @Override
    public String getServletInfo() {
        return "Servlet/Page User_SMS_Merged";
    }

    // quotes a column name as a MySQL identifier
    private static String quoteIdentifier(String name) {
        // Backticks inside the name are doubled before wrapping, so a`b becomes `a``b`.
        return "`" + name.replace("`", "``") + "`";
    }

    // rethrows any throwable without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The unchecked cast lets any Throwable leave without a throws clause. Callers write throw
        // rethrow(e) so the compiler sees the branch end.
        throw (T) thrown;
    }
}
