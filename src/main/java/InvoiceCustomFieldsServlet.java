/*
 * Runs an admin page for user-defined extra columns on the `invoicep_cust` table, and keeps one
 * descriptive row per column in `invoicep_cust_fields`. With rpMode 4 or 5 it runs whichever
 * action flags are present: delete a column, add columns, rename or retype columns, change one
 * metadata setting, or return the current fields as an HTML table. Any mode other than 1 to 5
 * emits the add and edit forms plus the page script. That script loads the field table through the
 * getfields action and sends changes back through the other actions, so parameter names must match
 * on both sides. The method finishes by calling renderResponse.
 */
import java.sql.ResultSetMetaData;
import java.sql.SQLException;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Both the bare path and the .jsp path map here. The generated forms, geturl, $.post and $.ajax
 * calls all target Admin_Sett_CustFields4.jsp, so dropping that pattern would cut the page off
 * from its own actions.
 */
@WebServlet(name = "Admin_Sett_CustFields4", urlPatterns = {"/Admin_Sett_CustFields4", "/Admin_Sett_CustFields4.jsp"})
public class InvoiceCustomFieldsServlet extends BaseServlet {

    // Dispatches on rpMode and collects all output in one StringBuilder, which renderResponse
    // receives at the end. In modes 4 and 5 the action checks are separate if statements, not
    // else-ifs, so one request carrying several flags runs several actions and appends each of
    // their outputs.
    @Override
    public void processRequest(HttpServletRequest request, HttpServletResponse response, MySqlDatabase database, UserContext userContext) {
        renderPage(request, response, userContext, database);
        // The fixed code "183" and the flag true are passed through unchanged. The return value is
        // ignored, so this method never branches on the result.
        hasModuleAccess(request, userContext, database, "183", true);
        // Prefix for every generated element id and JavaScript function name. The getfields branch
        // may replace it from the request so the returned table calls the functions of the page
        // that asked for it.
        String scriptName = getScriptName(request);
        StringBuilder builder = new StringBuilder();
        // 1, 2 and 3 fall through to an empty break. 4 and 5 share the action handlers. Every
        // other value reaches default and renders the full page with its script.
        int requestMode = getIntParam(request, "rpMode");
        // Used only inside the activity log messages written by the delete, add and edit actions.
        String pageHeading = translateLabel(userContext, userContext.getQuotationLabel()) + " " + translateLabel(userContext, "Additional") + " " + translateLabel(userContext, "Fields");
        // TABLE holds the actual data columns. About holds the matching metadata rows, keyed by
        // FieldName, which the getfields table and the edit actions read and update.
        String TABLE = "invoicep_cust";
        String About = "invoicep_cust_fields";
        switch (requestMode) {
            case 1:
            case 2:
            case 3:
                break;
            case 5:
            case 4:
                // Sent by deldatasourcefield in the page script with Field, deletefield=1 and
                // rpMode=5. The reply here is XML, not the appendReply output the other actions
                // use.
                if (isNotNullString(getParamString(request, "deletefield"))) {
                    String responseXml = "";
                    try {
                        // A blank name never reaches the ALTER below. If throwException raises,
                        // the generic catch turns its message into a Status 0 reply.
                        String fieldName = getSanitizedParam(request, "Field");
                        if (isBlank(fieldName)) {
                            throwException(translateLabel(userContext, "No Field  Provided"));
                        }
                        // The column is dropped first and the metadata row removed second. A
                        // failing DROP raises SQLException before the DELETE runs, so the metadata
                        // row for that column stays.
                        database.executeUpdate("ALTER TABLE `" + TABLE + "` DROP " + quoteIdentifier(fieldName));
                        database.executeUpdate("DELETE FROM `" + About + "` WHERE `FieldName` = '" + escapeLiteral(fieldName) + "' ");
                        logActivity(request, userContext, database, translate2(userContext, "Removed") + " " + translate2(userContext, "Field") + " " + fieldName + " " + translate2(userContext, "from") + ":" + pageHeading);
                        userContext.setNotice("Specified Field  Deleted");
                        // deldatasourcefield reads this reply element. Status "1" makes it alert
                        // and reload the field list; any other Status shows the Error attribute,
                        // and -1 also triggers the login lock screen.
                        responseXml = responseXml + "<reply ";
                        responseXml = responseXml + "Status=\"1\" ";
                        responseXml = responseXml + "Msg=\"" + translateLabel(userContext, "Specified Field  Deleted") + "\" ";
                        responseXml = responseXml + " />";
                    } catch (SQLException ex) {
                        // responseXml stays empty here, so no reply element is appended for an SQL
                        // failure.
                        logSqlError(database.getLastError(), ex, userContext, this.getServletName());
                    } catch (Exception error) {
                        // Error and Msg both carry the exception message. The script displays the
                        // Error attribute.
                        responseXml = "<reply " +
                                "Status=\"0\" ";
                        responseXml += "Error=\"" + error.getMessage() + "\" ";
                        responseXml += "Msg=\"" + error.getMessage() + "\" ";
                        responseXml += " />";
                    }
                    appendString(builder, responseXml);
                    finishResponse(response, builder);
                }
                // Sent by the add form built in the default branch, one table row per new field.
                // The form names every input with [] so the arrays below stay aligned by row
                // index.
                if (isNotNullString(getParamString(request, "addfieldstotable"))) {
                    try {
                        // The arrays are parallel and read at index i. Each must have at least as
                        // many entries as field[]; an index past a shorter array throws, and the
                        // generic catch reports it through setError.
                        String[] fieldNames = getParamValues(request, "field[]");
                        String[] dataTypes = getParamValues(request, "field_type[]");
                        String[] lengths = getParamValues(request, "length[]");
                        String[] fieldsInSearch = getParamValues(request, "ShowSearch[]");
                        String[] fieldsInView = getParamValues(request, "ShowView[]");
                        String[] listValues = getParamValues(request, "ListValues[]");
                        String[] fieldsInWrite = getParamValues(request, "ShowWrite[]");
                        String[] editOnPrintPage = getParamValues(request, "EditOnPrintPage[]");
                        String[] printableOnPrintPage = getParamValues(request, "PrintableOnPrintPage[]");
                        String[] displayPositions = getParamValues(request, "DisplayPosition[]");
                        // Zero rows skips all SQL and reports "No additional fields provided"
                        // through the else branch below.
                        int fieldCount = lengthOf(fieldNames);
                        if (fieldCount > 0) {
                            // One ALTER with a comma-separated ADD clause per field, so all new
                            // columns are added in a single statement.
                            String sqlAlter = "  ALTER TABLE `" + TABLE + "` ";
                            // One multi-row INSERT, with one value tuple appended per field inside
                            // the loop.
                            String sqlInsert = "INSERT INTO `" + About + "` (`FieldLabel` ," +
                                    "`FieldName` ," +
                                    "`DataType` ," +
                                    "`Length` ," +
                                    "`ShowSearch` ," +
                                    "`ShowView`," +
                                    "`ListValues`," +
                                    "`ShowWrite` ," +
                                    "`EditOnPrintPage`," +
                                    "`PrintableOnPrintPage`," +
                                    "`DisplayPosition`) VALUES ";
                            for (int i = 0; i < fieldCount; i++) {
                                String fieldName = htmlEscape(fieldNames[i]);
                                // A name equal to "ID" in any case, such as "id" or "Id", is
                                // skipped for both the ALTER and the INSERT.
                                if (!equalsIgnoreCaseNullable(toUpper(fieldName), "ID")) {
                                    String fieldLabel = replaceIn("_", " ", fieldName);
                                    String dataType = htmlEscape(dataTypes[i]);
                                    // Length must be blank or digits only. "30" passes, "30a"
                                    // throws IllegalArgumentException before any SQL has run, so a
                                    // bad row leaves both tables unchanged.
                                    String length = requireDigits(htmlEscape(lengths[i]));
                                    String sqlFragment = "";
                                    // DECIMAL, BOOL and THREESTATES ignore the submitted length
                                    // and use fixed definitions. THREESTATES defaults to -1 where
                                    // BOOL defaults to 0, giving it a third unset value besides 0
                                    // and 1.
                                    if (equalsIgnoreCaseNullable(dataType, "DECIMAL")) {
                                        sqlFragment = " DECIMAL(14,2) NOT NULL DEFAULT '0'";
                                    } else if (equalsIgnoreCaseNullable(dataType, "BOOL")) {
                                        sqlFragment = " TINYINT( 1 ) NOT NULL DEFAULT '0'";
                                    } else if (equalsIgnoreCaseNullable(dataType, "THREESTATES")) {
                                        sqlFragment = " TINYINT( 1 ) NOT NULL DEFAULT -1";
                                    } else if (equalsIgnoreCaseNullable(dataType, "LIST")) {
                                        sqlFragment = " VARCHAR( " + length + ") NOT NULL DEFAULT ''";
                                    } else if (isNotBlank(length)) {
                                        sqlFragment = requireTypeName(dataType) + "(" + length + ") NULL";
                                    } else {
                                        sqlFragment = requireTypeName(dataType) + " NULL";
                                    }
                                    // The trailing comma after each clause is removed once after
                                    // the loop, not per field.
                                    sqlAlter += "ADD " + quoteIdentifier(fieldName) + " " + sqlFragment + " ,";
                                    String showSearch = htmlEscape(fieldsInSearch[i]);
                                    String showView = htmlEscape(fieldsInView[i]);
                                    String listValue = htmlEscape(listValues[i]);
                                    String showWrite = htmlEscape(fieldsInWrite[i]);
                                    String editOnPrint = htmlEscape(editOnPrintPage[i]);
                                    String printableOnPrintValue = htmlEscape(printableOnPrintPage[i]);
                                    String displayPosition = htmlEscape(displayPositions[i]);
                                    // Blank flag values become "0", so a row whose flag input sent
                                    // an empty value is stored as not shown.
                                    if (isBlank(showSearch)) {
                                        showSearch = "0";
                                    }
                                    if (isBlank(showView)) {
                                        showView = "0";
                                    }
                                    if (isBlank(showWrite)) {
                                        showWrite = "0";
                                    }
                                    if (isBlank(editOnPrint)) {
                                        editOnPrint = "0";
                                    }
                                    if (isBlank(printableOnPrintValue)) {
                                        printableOnPrintValue = "0";
                                    }
                                    if (isBlank(displayPosition)) {
                                        displayPosition = "0";
                                    }
                                    // The type word is stored as submitted, not the SQL fragment.
                                    // getfields later maps stored values such as "VARCHAR" back to
                                    // its display names.
                                    String dataTypeForInsert = (htmlEscape(dataTypes[i]));
                                    // A blank length becomes SQL NULL, written without quotes.
                                    // Otherwise the digits from requireDigits go in unquoted as a
                                    // number.
                                    if (isBlank(length)) {
                                        length = "NULL";
                                    }
                                    sqlInsert += "('" + escapeLiteral(fieldLabel) + "','" + escapeLiteral(fieldName) + "', '" + escapeLiteral(dataTypeForInsert) + "', " + length + ", '" + escapeLiteral(showSearch) + "', '" + escapeLiteral(showView) + "', '" + escapeLiteral(listValue) + "','" + escapeLiteral(showWrite) + "' ,'" + escapeLiteral(editOnPrint) + "','" + escapeLiteral(printableOnPrintValue) + "','" + escapeLiteral(displayPosition) + "') ,";
                                }
                            }
                            // Strips the last separator from both statements so the final ADD
                            // clause and the final value tuple end cleanly.
                            String sqlAlter2 = removeTrailingChar(sqlAlter, ',');
                            String sqlInsert2 = removeTrailingChar(sqlInsert, ',');
                            // The ALTER runs before the INSERT. An INSERT that reports zero
                            // affected rows is treated as failure and reported as "Could not alter
                            // table".
                            database.executeUpdate(sqlAlter2);
                            if (database.executeUpdate(sqlInsert2) == 0) {
                                throwException(translateLabel(userContext, "Could not alter table"));
                            }
                            logActivity(request, userContext, database, translate2(userContext, "Added") + " " + translate2(userContext, "Field") + " " + translate2(userContext, "to") + ":" + pageHeading);
                            userContext.setNotice(translateLabel(userContext, "Specified Fields added"));
                        } else {

                            // Reached when field[] has no entries.
                            throwException(translateLabel(userContext, "No additional fields provided"));
                        }

                    } catch (SQLException ex) {
                        // SQL failures are logged through logSqlError and set no notice here.
                        // Other exceptions set the error message that appendReply sends back.
                        logSqlError(database.getLastError(), ex, userContext, this.getServletName());
                    } catch (Exception error) {
                        userContext.setError(error.getMessage());
                    }
                    // Builds the reply from whatever notice or error the steps above left on
                    // userContext.
                    appendReply(builder, userContext, null);
                }
                // Sent by the edit form. editdatasourcefield fills one row with a hidden
                // oldfield[] holding the current name and a field[] holding the new name.
                if (isNotNullString(getParamString(request, "edittablefields"))) {
                    try {
                        String sqlx = "";
                        // oldfield[] must line up with field[] by index. Row i renames
                        // oldFieldNames[i] to fieldNames[i].
                        String[] oldFieldNames = getParamValues(request, "oldfield[]");
                        String[] fieldNames = getParamValues(request, "field[]");
                        String[] dataTypes = getParamValues(request, "field_type[]");
                        String[] lengths = getParamValues(request, "length[]");
                        String[] listValues = getParamValues(request, "ListValues[]");
                        String sqlAlter = "";
                        int fieldCount = lengthOf(fieldNames);
                        if (fieldCount > 0) {
                            sqlAlter = "                ALTER TABLE `" + TABLE + "` ";
                            for (int i = 0; i < fieldCount; i++) {
                                String fieldName = htmlEscape(fieldNames[i]);
                                // The ID check uses the new name, so a row being renamed to "ID"
                                // in any case is skipped in both passes.
                                if (!equalsIgnoreCaseNullable(toUpper(fieldName), "ID")) {
                                    String oldFieldName = htmlEscape(oldFieldNames[i]);
                                    String dataType = htmlEscape(dataTypes[i]);
                                    // Same digits-only rule as the add path. A bad length throws
                                    // before the ALTER runs.
                                    String length = requireDigits(htmlEscape(lengths[i]));
                                    String sQLFragment = "";
                                    if (equalsIgnoreCaseNullable(dataType, "DECIMAL")) {
                                        sQLFragment = " DECIMAL(14,2) NOT NULL DEFAULT '0'";
                                    } else if (equalsIgnoreCaseNullable(dataType, "BOOL")) {
                                        sQLFragment = " TINYINT( 1 ) NOT NULL DEFAULT '0'";
                                    } else if (equalsIgnoreCaseNullable(dataType, "THREESTATES")) {
                                        sQLFragment = " TINYINT( 1 ) NOT NULL DEFAULT -1";
                                    } else if (equalsIgnoreCaseNullable(dataType, "LIST")) {
                                        sQLFragment = " VARCHAR( " + length + ") NOT NULL DEFAULT ''";
                                    } else if (isNotBlank(length)) {
                                        sQLFragment = requireTypeName(dataType) + "(" + length + ") NULL";
                                    } else {
                                        sQLFragment = requireTypeName(dataType) + " NULL";
                                    }
                                    // CHANGE renames and retypes in one clause. Renaming Po_Ref to
                                    // PoRef as VARCHAR 40 adds "CHANGE `Po_Ref` `PoRef`
                                    // VARCHAR(40) NULL ,". An unchanged name repeats the same
                                    // identifier.
                                    sqlAlter += "CHANGE " + quoteIdentifier(oldFieldName) + " " + quoteIdentifier(htmlEscape(fieldName)) + " " + sQLFragment + " ,";
                                }
                            }
                            sqlAlter = removeTrailingChar(sqlAlter, ',');
                            // All column changes run in this single statement before any metadata
                            // row is touched.
                            database.executeUpdate(sqlAlter);
                            // Second pass, after the ALTER: each metadata row is found by its old
                            // name and rewritten. ShowSearch, ShowView and the other flag columns
                            // are not in the SET list, so they keep their values across a rename.
                            for (int i = 0; i < fieldCount; i++) {
                                String fieldName = htmlEscape(fieldNames[i]);
                                if (!equalsIgnoreCaseNullable(toUpper(fieldName), "ID")) {
                                    String oldFieldName = htmlEscape(oldFieldNames[i]);
                                    String fieldLabel = replaceIn("_", " ", fieldName);
                                    String dataType = htmlEscape(dataTypes[i]);
                                    String length = requireDigits(htmlEscape(lengths[i]));
                                    String listValue = htmlEscape(listValues[i]);
                                    // A blank length is stored as SQL NULL, the same as on insert.
                                    if (isBlank(length)) {
                                        length = "NULL";
                                    }
                                    sqlx = "UPDATE `" + About + "` SET " +
                                            "`FieldLabel` = '" + escapeLiteral(fieldLabel) + "'," +
                                            "`FieldName` = '" + escapeLiteral(fieldName) + "'," +
                                            "`DataType` = '" + escapeLiteral(dataType) + "'," +
                                            "`Length` = " + length + "," +
                                            "`ListValues` = '" + escapeLiteral(listValue) + "'" +
                                            " where `FieldName` = '" + escapeLiteral(oldFieldName) + "'  ";
                                    database.executeUpdate(sqlx);
                                }
                            }
                            logActivity(request, userContext, database, translate2(userContext, "Updated") + " " + translate2(userContext, "Field") + " " + translate2(userContext, "in") + ":" + pageHeading);
                            userContext.setNotice(translateLabel(userContext, "Specified Fields updated"));
                        } else {
                            throwException(translateLabel(userContext, "Fields not provided"));
                        }

                    } catch (SQLException ex) {

                        logSqlError(database.getLastError(), ex, userContext, this.getServletName());
                    } catch (Exception error) {
                        userContext.setError(error.getMessage());
                    }
                    appendReply(builder, userContext, null);
                }
                // Either flag updates one metadata column for one field. The checkboxes and the
                // order box built by getfields send efp with fu set to the column name.
                if (isNotNullString(getParamString(request, "efp"))
                        || isNotNullString(getParamString(request, "editfieldorder"))) {
                    try {
                        String fieldName = getCleanParam(request, "fieldname");
                        String fieldUpdateCol = getCleanParam(request, "fu");
                        String value = getCleanParam(request, "val");
                        // val takes priority. order is read only when val is blank.
                        if (isBlank(value)) {
                            value = getCleanParam(request, "order");
                        }
                        // Rejects a request whose target column equals the field name, ignoring
                        // case. For example, fieldname=ShowView with fu=showview gives "Wrong data
                        // entry".
                        if (fieldName.equalsIgnoreCase(fieldUpdateCol)) {
                            throw new Exception(translateLabel(userContext, "Wrong data entry"));
                        }
                        // fu becomes the column to set, quoted by quoteIdentifier. The value is
                        // always written as a quoted literal, including the 1 or 0 from the
                        // checkboxes and the typed DisplayOrder.
                        String sqlUpdate = "UPDATE `" + About + "` SET " +
                                quoteIdentifier(fieldUpdateCol) + " = '" + escapeLiteral(value) + "'" +
                                " where `FieldName` = '" + escapeLiteral(fieldName) + "'  ";
                        database.executeUpdate(sqlUpdate);
                    } catch (SQLException ex) {
                        logSqlError(database.getLastError(), ex, userContext, this.getServletName());
                    } catch (Exception error) {
                        userContext.setError(error.getMessage());
                    }
                    appendReply(builder, userContext, null);
                }
                // Requested by loadtablestructure in the page script through pU.geturl, with
                // rpMode=5 and the page's own scriptname. The HTML returned here fills the
                // existing-fields div.
                if (isNotNullString(getParamString(request, "getfields"))) {
                    // The links in the returned rows call functions with this prefix, so it must
                    // match the requesting page.
                    if (isNotNullString(getParamString(request, "scriptname"))) {
                        scriptName = getSanitizedParam(request, "scriptname");
                    }

                    String responseXml = "";
                    try {

                        // Rows are listed by the DisplayOrder column, which the last text input in
                        // each row edits.
                        String sqlQuerry = "SELECT * FROM `" + About + "` order by `DisplayOrder` asc";
                        QueryResult results = database.query(sqlQuerry);
                        String dataType = "";
                        String showInSearch = "";
                        String showInWrite = "";
                        String showInView = "";
                        String editOnPrintPage = "";
                        String printableOnPrintPage = "";
                        String displayPosition = "";
                        // Twelve header cells, matching the twelve cells each row writes below:
                        // actions, name, type, length, list values, six checkboxes and the order
                        // box.
                        responseXml += "<div class=\"scrolldiv table-responsive\"><table class=\"table table-condensed table-striped table-hover\" ><thead><tr><th></th> " +
                                "            <th>" + translateLabel(userContext, "Field") + " " + translateLabel(userContext, "Name") + "</th>" +
                                "    <th>" + translateLabel(userContext, "Data Type") + "</th>" +
                                "    <th>" + translateLabel(userContext, "Length") + "</th>" +
                                "<th>" + translateLabel(userContext, "List Values") + "</th>" +
                                "       <th title=\"" + translateLabel(userContext, "Show In Search Forms") + "\">" + translateLabel(userContext, "In Search") + "</th>" +
                                "<th title=\"" + translateLabel(userContext, "Show When Viewing the table data") + "\">" + translateLabel(userContext, "In Views") + "</th>" +
                                "            \n" +
                                "<th title=\"" + translateLabel(userContext, "Show During " + userContext.getInvoiceLabel() + " Writing") + "\">" + translateLabel(userContext, "Show Write") + "</th>" +
                                "<th title=\"" + translateLabel(userContext, "Editable On " + userContext.getInvoiceLabel() + " Print Page") + "\">" + translateLabel(userContext, "Edit On Print Page") + "</th>" +
                                "<th title=\"" + translateLabel(userContext, "Printable On " + userContext.getInvoiceLabel() + " Print Page") + "\">" + translateLabel(userContext, "Printable") + "</th>" +
                                "<th title=\"" + translateLabel(userContext, "Display Position  On " + userContext.getInvoiceLabel() + " Print Page") + "\">" + translateLabel(userContext, "Display at Top") + "</th>" +
                                "<th>" + translateLabel(userContext, "Display Order") + "</th>" +
                                "</tr>" +
                                "             </thead><tbody>";
                        while (results.next()) {
                            String strLenght = "";
                            dataType = results.getString("DataType");
                            // A stored Length of zero or less shows as blank, in both the cell and
                            // the values passed to the edit and delete links.
                            if (results.getInt("Length") > 0) {
                                strLenght = results.getString("Length");
                            }
                            // Boolean fields display no length. The later toUpper turns "bool"
                            // into "BOOL" for display.
                            if (equalsIgnoreCaseNullable(toUpper(dataType), "BOOL")) {
                                dataType = "bool";
                                strLenght = "";
                            }
                            // Stored VARCHAR shows as STRING. editdatasourcefield maps STRING back
                            // to VARCHAR when it preselects the type.
                            if (equalsIgnoreCaseNullable(dataType, "VARCHAR")) {
                                dataType = "STRING";
                            }

                            // Stored "real" in any case displays as DECIMAL.
                            if (equalsIgnoreCaseNullable(dataType, "real")) {
                                dataType = "DECIMAL";
                            }
                            // A checkbox starts checked only when the stored flag is exactly 1.
                            // Any other value, including -1, shows unchecked.
                            showInSearch = results.getInt("ShowSearch") == 1 ? " checked " : "";
                            showInView = results.getInt("ShowView") == 1 ? " checked " : "";
                            showInWrite = results.getInt("ShowWrite") == 1 ? " checked " : "";
                            editOnPrintPage = results.getInt("EditOnPrintPage") == 1 ? " checked " : "";
                            printableOnPrintPage = results.getInt("PrintableOnPrintPage") == 1 ? " checked " : "";
                            displayPosition = results.getInt("DisplayPosition") == 1 ? " checked " : "";

                            // The edit link removes its own row and opens the edit form with name,
                            // upper-cased type, length and list values. The delete link calls
                            // deldatasourcefield. Each checkbox posts efp with its column in fu
                            // and 1 or 0 in val.
                            responseXml += "<tr><td><a onclick=\"$(this).parent().parent().remove(); " + scriptName + "editdatasourcefield('" + results.getString("FieldName") + "','" + toUpper(dataType) + "','" + strLenght + "','" + results.getString("ListValues") + "');\" title=\"" + translateLabel(userContext, "Edit Field") + ": " + results.getString("FieldName") + "\">" +
                                    "<i class=\"taskicon fa fa-pencil\"/>" +
                                    "</a><a onclick=\"" + scriptName + "deldatasourcefield('" + results.getString("FieldName") + "','" + toUpper(dataType) + "','" + strLenght + "');\" title=\"" + translateLabel(userContext, "Delete Field") + ": " + results.getString("FieldName") + "\">" +
                                    "<i class=\"taskicon red fa fa-times \"  />" +
                                    "</a></td><td>" + results.getString("FieldName") + "</td>" +
                                    "<td>" + toUpper(dataType) + "</td>" +
                                    "<td>" + strLenght + "</td>" +
                                    "<td>" + results.getString("ListValues") + "</td>" +
                                    "<td><input cbig=\"1\" type=\"checkbox\" value=\"1\" onchange=\"$.ajax('Admin_Sett_CustFields4.jsp?efp=1&fu=ShowSearch&rpMode=5&fieldname=" + results.getString("FieldName") + "&val='+(this.checked?1:0))\" " + showInSearch + " /></td>" +
                                    "<td><input cbig=\"1\" type=\"checkbox\" value=\"1\" onchange=\"$.ajax('Admin_Sett_CustFields4.jsp?efp=1&fu=ShowView&rpMode=5&fieldname=" + results.getString("FieldName") + "&val='+(this.checked?1:0))\" " + showInView + " /></td>" +
                                    "<td><input cbig=\"1\" type=\"checkbox\" value=\"1\" onchange=\"$.ajax('Admin_Sett_CustFields4.jsp?efp=1&fu=ShowWrite&rpMode=5&fieldname=" + results.getString("FieldName") + "&val='+(this.checked?1:0))\" " + showInWrite + " /></td>" +
                                    "<td><input cbig=\"1\" type=\"checkbox\" value=\"1\" onchange=\"$.ajax('Admin_Sett_CustFields4.jsp?efp=1&fu=EditOnPrintPage&rpMode=5&fieldname=" + results.getString("FieldName") + "&val='+(this.checked?1:0))\" " + editOnPrintPage + " /></td>" +
                                    "<td><input cbig=\"1\" type=\"checkbox\" value=\"1\" onchange=\"$.ajax('Admin_Sett_CustFields4.jsp?efp=1&fu=PrintableOnPrintPage&rpMode=5&fieldname=" + results.getString("FieldName") + "&val='+(this.checked?1:0))\" " + printableOnPrintPage + " /></td>" +
                                    "<td><input cbig=\"1\" type=\"checkbox\" value=\"1\" onchange=\"$.ajax('Admin_Sett_CustFields4.jsp?efp=1&fu=DisplayPosition&rpMode=5&fieldname=" + results.getString("FieldName") + "&val='+(this.checked?1:0))\" " + displayPosition + " /></td>" +
                                    "<td><input type=\"text\"  value=\"" + results.getString("DisplayOrder") + "\" onchange=\"$.ajax('Admin_Sett_CustFields4.jsp?efp=1&fu=DisplayOrder&rpMode=5&fieldname=" + results.getString("FieldName") + "&val='+this.value)\"  size=\"2\" maxlength=\"2\" /></td>" +
                                    "</tr>";

                        }
                        responseXml += "</tbody></table></div>";
                        appendString(builder, responseXml);
                    } catch (Exception E) {
                        userContext.setError(E.getMessage());

                    }
                }
                break;
            default:
                // The add form starts with an empty body; each "Add field" click appends a row of
                // field[], type, length, ListValues and the six flag checkboxes. The hidden second
                // form holds edit rows with oldfield[] and is shown only by editdatasourcefield.
                // Each form names a reset handler that clears its rows and reloads the field list.
                appendString(builder, "<div id=\"" + scriptName + "datasourceedit\" class=\"datasourcedivs\" >" +
                        "<h3>" + translateLabel(userContext, "Existing Fields") + "</h3>" +
                        " \t<div id=\"" + scriptName + "exisitngfields\" >" +
                        "</div><form id=\"" + scriptName + "editid\"   rpMode=\"4\"  id=\"" + scriptName + "regeditform\" resetHandler=\"" + scriptName + "createreset2\"  action=\"Admin_Sett_CustFields4.jsp\"" +
                        " method=\"post\" class=\"hideonprint \" >" +
                        "<input name=\"addfieldstotable\" type=\"hidden\" value=\"1\" />" +
                        "<input name=\"Table\" type=\"hidden\" id=\"" + scriptName + "tablenameedit\" value=\"Table\" />" +
                        "<input id=\"" + scriptName + "Description\" value=\"\" name=\"Description\" type=\"hidden\" />" +
                        "<label class='right'>" + translateLabel(userContext, "Additional Fields") + "<a  onclick=\"$('#" + scriptName + "tablefields2').append('<tr> <td><input maxlength=\\'60\\' name=\\'field[]\\' class=\\'valid\\' required errmsg=\\'Enter A field name\\'  type=\\'text\\' onchange=\\'" + scriptName + "checkexistingfields(this)\\' /></td> <td>'+" + scriptName + "type+'</td><td class=\\'datatypelenght\\'><input name=\\'length[]\\' type=\\'text\\' size=\\'4\\'  class=\\'datatypelenghtinput\\'  /></td><td class=\\'listvalues\\'><input name=\\'ListValues[]\\' type=\\'text\\' size=\\'4\\'  class=\\'listvaluesinput\\'  /></td> <td>" + renderCheckbox("ShowSearch[]") + "</td><td>" + renderCheckbox("ShowView[]") + "</td><td>" + renderCheckbox("ShowWrite[]") + "</td><td>" + renderCheckbox("EditOnPrintPage[]") + "</td><td>" + renderCheckbox("PrintableOnPrintPage[]") + "</td><td>" + renderCheckbox("DisplayPosition[]") + "</td> <td><span class=\\'link underline redcolor\\' onclick=\\'$(this).parent().parent().remove()\\'><i class=\\'taskicon red fa fa-times \\'  /></span></td> </tr>')\">+ " + translateLabel(userContext, "Add field") + "</a></label>" +
                        "\t<div >" +
                        "<table class=\"table table-condensed table-striped\" >" +
                        "<thead>" +
                        "<tr>" +
                        "<th>" + translateLabel(userContext, "Field Name") + "</th>" +
                        "<th>" + translateLabel(userContext, "Data Type") + "</th>" +
                        "<th>" + translateLabel(userContext, "Length") + "</th>" +
                        "<th>" + translateLabel(userContext, "List Values") + "</th>" +
                        "<th title=\"" + translateLabel(userContext, "Show In Search Forms") + "\">" + translateLabel(userContext, "In Search") + "</th>" +
                        "<th title=\"" + translateLabel(userContext, "Show When View the table data") + "\">" + translateLabel(userContext, "In Views") + "</th>" +
                        "<th title=\"" + translateLabel(userContext, "Show In During " + userContext.getInvoiceLabel() + " Writing") + "\">" + translateLabel(userContext, "Show Write") + "</th>" +
                        "<th title=\"" + translateLabel(userContext, "Editable On " + userContext.getInvoiceLabel() + " Print Page") + "\">" + translateLabel(userContext, "Edit On Print Page") + "</th>" +
                        "<th title=\"" + translateLabel(userContext, "Printable On " + userContext.getInvoiceLabel() + " Print Page") + "\">" + translateLabel(userContext, "Printable") + "</th>" +
                        "<th title=\"" + translateLabel(userContext, "Display Position  On " + userContext.getInvoiceLabel() + " Print Page") + "\">" + translateLabel(userContext, "Display at Top") + "</th>" +
                        "<th></th>" +
                        "</tr>" +
                        "</thead>" +
                        "<tbody  id=\"" + scriptName + "tablefields2\">" +
                        "</tbody>" +
                        "</table>" +
                        "</div>" +
                        "<p > <input  class=\"btn btn-primary pull-right\" type=\"submit\" value=\"" + translateLabel(userContext, "Save Added Fields") + "\" /></p>" +
                        "</form>" +

                        "<form style=\" display: none;\" id=\"" + scriptName + "editfiled\"   rpMode=\"4\"  id=\"" + scriptName + "regeditform\" resetHandler=\"" + scriptName + "createreset3\"  action=\"Admin_Sett_CustFields4.jsp\" method=\"post\" class=\"hideonprint \" >" +
                        "<input name=\"edittablefields\" type=\"hidden\" value=\"1\" />" +
                        "<input name=\"Table\" type=\"hidden\" id=\"" + scriptName + "tablenameedit3\" value=\"\" />" +
                        "<input id=\"" + scriptName + "Description3\" value=\"\" name=\"Description\" type=\"hidden\" />" +
                        "\t<div >" +
                        "<table class=\"table table-condensed table-striped\" >" +
                        "<thead>" +
                        "<tr>" +
                        "<th>" + translateLabel(userContext, "Field Name") + "</th>" +
                        "<th>" + translateLabel(userContext, "Data Type") + "</th>" +
                        "<th>" + translateLabel(userContext, "Length") + "</th>" +
                        "<th>" + translateLabel(userContext, "List Values") + "</th>" +
                        "</tr>" +
                        "</thead>" +
                        "<tbody  id=\"" + scriptName + "tablefields3\">" +
                        "</tbody>" +
                        "</table>" +
                        "</div>" +
                        "<label > <input  class=\"btn btn-primary pull-right\" type=\"submit\" value=\"" + translateLabel(userContext, "Save Edited Field(s)") + "\" /></label>" +
                        "</form>" +
                        "</div><script> ");
                // Writes the existingfields array into the script opened just before, ahead of the
                // functions that read it.
                appendExistingFieldNames(builder, scriptName, database);
                // The type select offers DATE, DATETIME, VARCHAR, TEXT, LIST, INT, DECIMAL, BOOL
                // and THREESTATES; VARCHAR and LIST carry default 30. checkexistingfields clears a
                // name already present among the upper-cased existing columns. defaultdatatpe
                // fills the default length, enables the length input only for DECIMAL, VARCHAR and
                // LIST, and enables list values only for LIST. editdatasourcefield swaps to the
                // edit form and prefills one row; deldatasourcefield confirms, posts deletefield
                // and reloads on Status 1.
                appendString(builder, "\tvar " + scriptName + "type='<select class=\"valid\" required  onchange=\"" + scriptName + "defaultdatatpe(this)\"  name=\"field_type[]\"> <option value=\"\">" + translateLabel(userContext, "Select") + "</option><optgroup label=\"" + translateLabel(userContext, "DATE and TIME") + "\"><option value=\"DATE\">" + translateLabel(userContext, "Date") + "</option><option value=\"DATETIME\">" + translateLabel(userContext, "DateTime") + "</option></optgroup><optgroup label=\"" + translateLabel(userContext, "TEXT/STRING") + "\"><option value=\"VARCHAR\" default=\"30\">" + translateLabel(userContext, "Text") + "</option><option value=\"TEXT\">" + translateLabel(userContext, "Large Text") + "</option><option value=\"LIST\" default=\"30\">" + translateLabel(userContext, "List") + "</option></optgroup><optgroup label=\"" + translateLabel(userContext, "NUMERIC") + "\"><option value=\"INT\">" + translateLabel(userContext, "Integer") + "</option><option value=\"DECIMAL\">" + translateLabel(userContext, "Decimal") + "</option></optgroup><optgroup label=\"" + translateLabel(userContext, "BOOLEAN") + "\"><option value=\"BOOL\">" + translateLabel(userContext, "Boolean(YES/NO)") + "</option><option value=\"THREESTATES\">" + translateLabel(userContext, "Three States") + "</option></optgroup></select>';\n"
                        + "function " + scriptName + "checkexistingfields(caller)\n"
                        + "{\n"
                        + "  if($.inArray($(caller).val().toUpperCase(), " + scriptName + "existingfields)!=-1)\n"
                        + "      {\n"
                        + " alert(\"Field \"+$(caller).val()+\" already exist in the main table\")\n"
                        + " $(caller).val('');\n"
                        + "      }\n"
                        + "    else\n"
                        + "{\n"
                        + "   var sdata=$(caller).val();\n"
                        + "sdata=sdata.ATOZatoz_0to9()\n"
                        + "   $(caller).val(sdata);\n"
                        + "  // alert(sdata);\n"
                        + "}\n"
                        + "    \n"
                        + "}\n"
                        + "    " + scriptName + "lenghtfiled=['DECIMAL','VARCHAR','LIST'];\n"
                        + "\tfunction " + scriptName + "defaultdatatpe(obj)\n"
                        + "\t {\n"
                        + "\t//get the child\n"
                        + "\tvar data=$(obj.options[obj.selectedIndex]).attr('default');\n"
                        + "\tif(data && data!='undefined'); else data=\"\";\n"
                        + "  var leninput=$(obj).parent().parent().children('.datatypelenght').eq(0).children('.datatypelenghtinput');\n"
                        + " if(data=='' ) leninput.val(data);\n"
                        + " if(leninput.val()=='' && data!='' ) leninput.val(data);\n"
                        + " var labea=$(obj.options[obj.selectedIndex]).attr('value');"
                        + " if($.inArray(labea, " + scriptName + "lenghtfiled)!=-1) $(obj).parent().parent().children('td').eq(2).children('input').removeAttr('readonly');"
                        + " else $(obj).parent().parent().children('td').eq(2).children('input').attr('readonly','readonly');"
                        + "   if(labea=='LIST') $(obj).parent().parent().children('td').eq(3).children('input').removeAttr('readonly');"
                        + "   else $(obj).parent().parent().children('td').eq(3).children('input').attr('readonly','readonly');"
                        + "\t // alert(data);\n"
                        + "\t }\n"
                        + "\t\n"
                        + "function " + scriptName + "createreset2()\n"
                        + "\t {\n"
                        + "$('#" + scriptName + "tablefields2').empty();\n"
                        + " " + scriptName + "loadtablestructure();\n"
                        + "\t }\n"
                        + "function " + scriptName + "createreset3()\n"
                        + "\t {\n"
                        + "$('#" + scriptName + "tablefields3').empty();\n"
                        + " " + scriptName + "loadtablestructure();\n"
                        + "$('#" + scriptName + "editid').show();\n"
                        + "  //show edit form\n"
                        + " $('#" + scriptName + "editfiled').hide();\n"
                        + "\t }\n"
                        + "function " + scriptName + "loadtablestructure()\n"
                        + "     {\n"
                        + "pU.geturl('Admin_Sett_CustFields4.jsp?getfields=1&rpMode=5&scriptname=" + scriptName + "'"
                        + "     ,'" + scriptName + "exisitngfields');\n"
                        + "     }\n"
                        + "function " + scriptName + "editdatasourcefield(field,type,len,listvalues)\n"
                        + "{//hide adfield form\n"
                        + "$('#" + scriptName + "editid').hide();\n"
                        + "  //show edit form\n"
                        + " $('#" + scriptName + "editfiled').show();\n"
                        + " //$(this).parent().parent().remove();\n"
                        + "  //update form\n"
                        + "   //\"" + scriptName + "tablenameedit3\"\n"
                        + "    // \"" + scriptName + "Description3\"\n"
                        + "    tablrow=$('<tr> <td><input name=\\'oldfield[]\\'  type=\\'hidden\\' /><input required name=\\'field[]\\' class=\\'valid\\' errmsg=\\'Enter A field name\\'  type=\\'text\\' maxlength=\\'60\\' onchange=\\'" + scriptName + "checkexistingfields(this)\\' /></td> <td>'+" + scriptName + "type+'</td><td class=\\'datatypelenght\\'><input name=\\'length[]\\' type=\\'text\\' size=\\'4\\' class=\\'datatypelenghtinput\\'  /></td><td class=\\'listvalues\\'><input name=\\'ListValues[]\\' type=\\'text\\' size=\\'4\\'  class=\\'listvaluesinput\\'  /></td>  </tr>');\n"
                        + "$('#" + scriptName + "tablefields3').append(tablrow);\n"
                        + "  //inputs=$('input','#" + scriptName + "tablefields3');\n"
                        + "  inputs=$('input',tablrow);\n"
                        + " // alert(inputs.size());\n"
                        + "  $(inputs[0]).val(field);\n"
                        + "  $(inputs[1]).val(field);\n"
                        + "  $(inputs[2]).val(len);\n"
                        + "  $(inputs[3]).val(listvalues);\n"
                        + "  // inputs=$('select','#" + scriptName + "tablefields3').eq(0);\n"
                        + "   inputs=$('select',tablrow).eq(0);\n"
                        + "   if(type=='STRING') type='VARCHAR';\n"
                        + "   inputs.val(type);\n"
                        + "   inputs.change();\n"
                        + "}\n"
                        + "   function " + scriptName + "deldatasourcefield(field,type,len)\n"
                        + "   {\n"
                        + " if(confirm('Are you sure you want to delete the Field Coloum: '+field+' ? \\nthis will delete the entire data in that coloum for all records in the table'))\n"
                        + " {\n"
                        + "var obj={\n"
                        + "\t\tField:field,\n"
                        + "save:1,\n"
                        + "deletefield:'1',\n"
                        + "rpMode:'5'\n"
                        + "}\n"
                        + "$.post('Admin_Sett_CustFields4.jsp', obj,\n"
                        + "function(data)\n"
                        + "{\n"
                        + "     //enable buttons controls\n"
                        + "     //alert(data);\n"
                        + "     var root = data.getElementsByTagName('reply').item(0);\n"
                        + "     //OrgDetails\n"
                        + "     if(root!=null)\n"
                        + "     {\n"
                        + "     status=root.getAttribute('Status');\n"
                        + "     if(status!=\"1\")\n"
                        + "     {\n"
                        + "                          pU.showErrorAlert(root.getAttribute('Error'));\n"
                        + "                          if(status==-1) pU.showScreenLoginLock();\n"
                        + "             return;\n"
                        + "     }\n"
                        + "     alert('Specified Coloum  Deleted');\n"
                        + "     " + scriptName + "loadtablestructure();\n"
                        + "     }\n"
                        + "     else {pU.showErrorAlert(\"Error Occured Accessing The Server\")}\n"
                        + "  },\"xml\"\n"
                        + ");\n"
                        + " }\n"
                        + "   }\n"
                        + "   \n"
                        + "      " + scriptName + "loadtablestructure();\n"
                        + "</script>");
                // The script ends by calling loadtablestructure, so the existing-fields table is
                // requested as soon as the page script runs.
                break;
        }
        // Runs for every mode, including the action modes, with the title and requestMode passed
        // along.
        renderResponse(request, response, database, userContext, translateLabel(userContext, "Manage") + " " + userContext.getQuotationLabel() + " " + translateLabel(userContext, "Additional Information Fields"), builder, requestMode);

    }

    // Emits JavaScript that declares the existingfields array and pushes every column name of
    // `invoicep` in upper case, plus '__ID'. checkexistingfields compares typed names against this
    // list.
    public void appendExistingFieldNames(StringBuilder builder, String scriptName, MySqlDatabase database) {
        try {
            String TABLE = "`invoicep`";
            appendString(builder, "    var " + scriptName + "existingfields=[];\n"
                    + "  " + scriptName + "existingfields.push('__ID');//ID\n"
                    + "   \n");

            // Only the result metadata is used, so one row at most is requested.
            String sqlQuerry = "SELECT * FROM " + TABLE + " limit 0,1";
            QueryResult resultx = database.query(sqlQuerry);
            final ResultSetMetaData rsMetaData = resultx.getMetaData();
            final int numberOfColumns = rsMetaData.getColumnCount();
            // Retrieve the column names.
            for (int i = 1; i <= numberOfColumns; i++) {
                final String columnName = rsMetaData.getColumnName(i);
                // Names are upper-cased to match checkexistingfields, which upper-cases the typed
                // value before $.inArray.
                appendString(builder, scriptName + "existingfields.push('" + columnName.toUpperCase() + "');\n");
            }
        } catch (Throwable __tmp) {
            // Any failure, including checked SQLException, leaves this method unchecked through
            // rethrow, and no catch in processRequest handles it.
            throw rethrow(__tmp);
        }
    }

    // Returns a fixed description string.
    @Override
    public String getServletInfo() {
        return "Servlet/Page Admin_Sett_CustFields4";
    }

    // Generic throw trick: the unchecked cast to T is erased, so the original Throwable is thrown
    // unchanged while the compiler infers T as an unchecked type. Callers write "throw rethrow(t)"
    // so the compiler sees the statement end.
    private static <T extends Throwable> RuntimeException rethrow(Throwable t1) throws T {
        throw (T) t1;
    }

    // Wraps the name in backticks and doubles any backtick inside. For example a`b becomes `a``b`.
    // A null name becomes `null` through String.valueOf.
    private static String quoteIdentifier(String name) {
        return "`" + String.valueOf(name).replace("`", "``") + "`";
    }

    // Doubles backslashes and then single quotes, for use inside '...' literals. O'Brien becomes
    // O''Brien, and C:\x becomes C:\\x. Null becomes the text null.
    private static String escapeLiteral(String value) {
        return String.valueOf(value).replace("\\", "\\\\").replace("'", "''");
    }

    // Null passes through. Otherwise the trimmed value must be empty or all digits, yet the
    // untrimmed value is returned: " 30 " passes and comes back as " 30 ", "" passes, "3a" throws
    // with "3a" as its message.
    private static String requireDigits(String value) {
        if (value != null && !value.trim().matches("\\d*")) {
            throw new IllegalArgumentException(value);
        }
        return value;
    }

    // Null throws. Otherwise the trimmed value must be one or more ASCII letters: "VARCHAR"
    // passes, while "VARCHAR(30)" or "" throws. The untrimmed value is returned.
    private static String requireTypeName(String value) {
        if (value == null || !value.trim().matches("[A-Za-z]+")) {
            throw new IllegalArgumentException(value);
        }
        return value;
    }
}
