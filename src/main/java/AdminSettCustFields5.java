/*
 * Lets a user with module access manage the extra columns of the suppliers_cust table, keeping one
 * description row per column in suppliers_cust_fields. With rpMode 4 or 5, flags in the request
 * choose the actions: drop one column, add or change columns in batches, set one property of a
 * definition row, or return the field list as an HTML table. Any rpMode other than 1 to 5 renders
 * the add and edit forms plus the JavaScript that drives them. That script loads the list through
 * getfields, fills the edit form from a row's edit link and posts deletions, expecting an XML
 * reply element with a Status attribute. Column changes run as ALTER TABLE on suppliers_cust
 * before the matching definition rows are written, so the two tables are kept in step by field
 * name.
 */
import java.sql.ResultSetMetaData;
import java.sql.SQLException;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import lombok.SneakyThrows;

@WebServlet(name = "Admin_Sett_CustFields5", urlPatterns = {"/Admin_Sett_CustFields5", "/Admin_Sett_CustFields5.jsp"})
public class AdminSettCustFields5 extends BaseServlet {

    @Override
    public void processRequest(final HttpServletRequest request, final HttpServletResponse response, final  MySqlDatabase Database,final  UserContext UserContext) {
        // The page frame is prepared and module access is checked before any mode runs; every
        // branch collects its output in builder, which is handed on only at the end.
        renderPage(request, response,UserContext, Database);
        hasModuleAccess(request, UserContext, Database, "171", true);
        // jsPrefix goes in front of every generated element id and JavaScript function name; the
        // getfields branch may replace it with the prefix sent by the page that loads the list.
        String jsPrefix = getScriptName(request);
        StringBuilder builder = new StringBuilder();

        // rpMode selects the branch: 1 to 3 add nothing, 4 and 5 run whichever action flags are
        // present in the request, and any other value renders the full editor page.
        int displayMode = getIntParam(request, "rpMode");

        // Custom values live as columns of suppliers_cust; appending _fields to this name gives
        // the table holding one definition row per column: label, name, type, length, list values,
        // display flags and order.
        String Table_From = "suppliers_cust";
        // Heading is used only in the activity log messages.
        String Heading = UserContext.getSupplierLabel() + " Add Fields";
        String table = Table_From;

        // reply Variable
        String reply = "";

        switch (displayMode) {
            case 1:
            case 2:
            case 3:
                // Modes 1 to 3 go straight to renderResponse with an empty builder.
                break;
            case 4:
            case 5:
                // The action blocks below are not exclusive: each is guarded only by its own
                // request flag, so a request carrying several flags reaches each matching block in
                // this order.
                if (isNotNullString(getParamString(request, "deletefield"))) {
                    try {
                        String field = getSanitizedParam(request, "Field");

                        // A blank name aborts through the generic catch, which writes a Status 0
                        // reply carrying the message.
                        if (isBlank(field)) {
                            throwException("No Field  Provided");
                        }

                        // The column is dropped first and its definition row is removed second; if
                        // the DROP fails with an SQLException, the DELETE is never reached and the
                        // row stays listed.
                        Database.executeUpdate("ALTER TABLE `" + table + "` DROP `" + escapeIdentifier(field) + "`");
                        Database.executeUpdate("DELETE FROM `" + table + "_fields` WHERE `FieldName` = '" + escapeLiteral(field) + "' ");

                        logActivity(request, UserContext, Database, translate2(UserContext, "Removed") + " " + translate2(UserContext, "Field") + " " + field + " " + translate2(UserContext, "from") + ":" + Heading);

                        UserContext.setNotice("Specified Field  Deleted");
                        // This reply element is what the page's deldatasourcefield callback
                        // parses: Status 1 makes it reload the field list, and any other status
                        // shows the Error attribute.
                        reply = "<reply ";
                        reply += "Status=\"1\" ";
                        reply += "Msg=\"Specified Field  Deleted\" ";
                        reply += " />";
                    } catch (SQLException Ex) {
                        // SQL failures are only logged here; reply keeps its empty initial value,
                        // so no reply element is written.
                        logSqlError(Database.getLastQuery(), Ex, UserContext, getServletName());
                    } catch (Exception Ex) {
                        // Non-SQL failures, including the blank-name check, produce Status 0 with
                        // the exception message in both Error and Msg.
                        reply = "<reply ";
                        reply += "Status=\"0\" ";
                        reply += "Error=\"" + Ex.getMessage() + "\" ";
                        reply += "Msg=\"" + Ex.getMessage() + "\" ";
                        reply += " />";
                    }

                    appendString(builder, reply);
                    finishResponse(response, builder);
                }

                // Batch add: the form posts parallel arrays with one entry per row of the add
                // table, and the row count comes from field[]. Every other array is read at the
                // same index, so a shorter one ends in an index exception that the generic catch
                // reports as an error.
                if (isNotNullString(getParamString(request, "addfieldstotable"))) {
                    try {
                        // _tType is reassigned on every branch for each row before it is used, so
                        // no value carries over between rows.
                        String _tType = "";
                        int _totFields = 0;

                        String[] fields = getParamValues(request, "field[]");
                        String[] types = getParamValues(request, "field_type[]");
                        String[] lengths = getParamValues(request, "length[]");
                        String[] searchables = getParamValues(request, "ShowSearch[]");
                        String[] showViews = getParamValues(request, "ShowView[]");
                        String[] showOnPrintOuts = getParamValues(request, "ShowOnPrintOut[]");
                        String[] listvalues = getParamValues(request, "ListValues[]");

                        _totFields = lengthOf(fields);

                        if (_totFields > 0) {
                            //construct alter table statement
                            String alterTable = "  ALTER TABLE `" + table + "` ";
                            // Both statements are built in one pass: each kept row appends one ADD
                            // clause to alterTable and one value tuple to insert, so the added
                            // columns and the inserted definition rows match one to one.
                            String insert = "INSERT INTO `" + table + "_fields` (`FieldLabel` ,`FieldName` ,`DataType` ,`Length` ,`ShowSearch` ,`ShowView`,`ShowOnPrintOut`,`ListValues`) VALUES ";

                            for (int count = 0; count < _totFields; count++) {
                                // The submitted name is HTML-escaped, then backtick-escaped
                                // wherever it becomes a column identifier; the same HTML-escaped
                                // form is stored as FieldName.
                                String field = htmlEscape(fields[count]);

                                // the ID column is never added
                                if (equalsIgnoreCaseNullable(toUpper(field), "ID")) {
                                    continue;
                                }

                                // The stored label is derived from the name through replaceIn on
                                // underscore and space.
                                String fieldlabel = replaceIn("_", " ", field);
                                String type = htmlEscape(types[count]);
                                String length = htmlEscape(lengths[count]);
                                // sqlLength reduces a non-blank length to a plain integer; text
                                // that does not parse throws NumberFormatException, which the
                                // generic catch turns into an error message before any SQL runs.
                                if (isNotBlank(length)) {
                                    length = sqlLength(length);
                                }

                                // DECIMAL, BOOL and THREESTATES get fixed NOT NULL definitions
                                // that ignore the length, and LIST becomes a VARCHAR of the given
                                // length. Any other name must pass sqlType and takes the length
                                // when one is given. For example, VARCHAR with 30 gives
                                // VARCHAR(30) NULL, DATE with no length gives DATE NULL, and LIST
                                // with 30 gives VARCHAR( 30) NOT NULL DEFAULT ''.
                                if (equalsIgnoreCaseNullable(type, "DECIMAL")) {
                                    _tType = " DECIMAL(14,2) NOT NULL DEFAULT '0'";
                                } else if (equalsIgnoreCaseNullable(type, "BOOL")) {
                                    _tType = " TINYINT( 1 ) NOT NULL DEFAULT '0'";
                                } else if (equalsIgnoreCaseNullable(type, "THREESTATES")) {
                                    _tType = " TINYINT( 1 ) NOT NULL DEFAULT -1";
                                } else if (equalsIgnoreCaseNullable(type, "LIST")) {
                                    _tType = " VARCHAR( " + length + ") NOT NULL DEFAULT ''";
                                } else if (isNotBlank(length)) {
                                    _tType = sqlType(type) + "(" + length + ") NULL";
                                } else {
                                    _tType = sqlType(type) + " NULL";
                                }

                                // Every clause ends in a comma; the last comma is stripped after
                                // the loop.
                                alterTable += "ADD `" + escapeIdentifier(field) + "` " + _tType + " ,";

                                String _ShowSearch2 = htmlEscape(searchables[count]);
                                String _ShowView2 = htmlEscape(showViews[count]);
                                String _ShowOnPrintOut2 = htmlEscape(showOnPrintOuts[count]);
                                String _ListValues2 = htmlEscape(listvalues[count]);

                                // Blank flags are stored as the string 0, so each of the three
                                // display flags gets a value.
                                if (isBlank(_ShowSearch2)) {
                                    _ShowSearch2 = "0";
                                }

                                if (isBlank(_ShowView2)) {
                                    _ShowView2 = "0";
                                }

                                if (isBlank(_ShowOnPrintOut2)) {
                                    _ShowOnPrintOut2 = "0";
                                }

                                // DataType stores the submitted type name, for example BOOL or
                                // LIST, not the SQL definition built above; the getfields listing
                                // maps it for display.
                                String _DBtype = htmlEscape(types[count]);
                                // Length is written unquoted into the VALUES list, so a blank
                                // length becomes SQL NULL. This runs after _tType was built, so
                                // the column definition is not affected.
                                if (isBlank(length)) {
                                    length = "NULL";
                                }

                                //insert update fields
                                insert += "('" + escapeLiteral(fieldlabel) + "','" + escapeLiteral(field) + "', '" + escapeLiteral(_DBtype) + "', " + length + ", '" + escapeLiteral(_ShowSearch2) + "', '" + escapeLiteral(_ShowView2) + "','" + escapeLiteral(_ShowOnPrintOut2) + "', '" + escapeLiteral(_ListValues2) + "') ,";
                            }
                            // Both trailing commas are removed before execution. The ALTER runs
                            // first, so the columns exist before their definition rows are
                            // inserted.
                            alterTable = removeTrailingChar(alterTable, ',');
                            insert = removeTrailingChar(insert, ',');
                            Database.executeUpdate(alterTable);
                            // An INSERT that reports zero affected rows is turned into an
                            // exception, which the generic catch records as the error shown to the
                            // user.
                            if (Database.executeUpdate(insert) == 0) {
                                throwException("Could Not Alter Table Reason: ");
                            }

                            logActivity(request, UserContext, Database, translate2(UserContext, "Added") + " " + translate2(UserContext, "Fields") + " " + translate2(UserContext, "to") + ":" + Heading);
                            UserContext.setNotice("Specified Fields added");

                        } else {
                            // An empty field[] never reaches the database and is reported as an
                            // error.
                            throwException("No Additional Fields Provided");
                        }
                    } catch (SQLException Ex) {
                        // SQL failures from either statement are logged together with the last
                        // executed query instead of being set as a user error.
                        logSqlError(Database.getLastQuery(), Ex, UserContext, getServletName());
                    } catch (Exception Ex) {
                        UserContext.setError(Ex.getMessage());
                    }
                    // appendReply is given the UserContext on which the notice or error was just
                    // set.
                    appendReply(builder, UserContext, null);

                }

                // Batch edit: oldfield[] carries each column's current name and field[] its
                // possibly new name, alongside the new type, length and list values. The display
                // flags are not part of this form and stay as stored.
                if (isNotNullString(getParamString(request, "edittablefields"))) {
                    String oldfields[], oldField;
                    String fields[], oldField1;
                    try {
                        String alterfields = "";
                        int _totFields = 0;

                        oldfields = getParamValues(request, "oldfield[]");
                        fields = getParamValues(request, "field[]");
                        String[] types = getParamValues(request, "field_type[]");
                        String[] lengths = getParamValues(request, "length[]");
                        String[] listvalues = getParamValues(request, "ListValues[]");

                        _totFields = lengthOf(fields);

                        if (_totFields > 0) {
                            //construct alter table statement
                            alterfields += "                ALTER TABLE `" + table + "` ";

                            for (int count = 0; count < _totFields; count++) {
                                oldField1 = htmlEscape(fields[count]);
                                // Rows whose new name is ID are skipped here and again in the
                                // second loop, which keeps the changed columns and the updated
                                // definition rows in step.
                                if (equalsIgnoreCaseNullable(toUpper(oldField1), "ID")) {
                                    continue;
                                }

                                oldField = htmlEscape(oldfields[count]);
                                String type = htmlEscape(types[count]);
                                String length = htmlEscape(lengths[count]);
                                if (isNotBlank(length)) {
                                    length = sqlLength(length);
                                }

                                // This is the same type mapping as in the add branch, so an edited
                                // column gets the definition it would have been given if it were
                                // added with these values.
                                String updateStructure = "";
                                if (equalsIgnoreCaseNullable(type, "DECIMAL")) {
                                    updateStructure = " DECIMAL(14,2) NOT NULL DEFAULT '0'";
                                } else if (equalsIgnoreCaseNullable(type, "BOOL")) {
                                    updateStructure = " TINYINT( 1 ) NOT NULL DEFAULT '0'";
                                } else if (equalsIgnoreCaseNullable(type, "THREESTATES")) {
                                    updateStructure = " TINYINT( 1 ) NOT NULL DEFAULT -1";
                                } else if (equalsIgnoreCaseNullable(type, "LIST")) {
                                    updateStructure = " VARCHAR( " + length + ") NOT NULL DEFAULT ''";
                                } else if (isNotBlank(length)) {
                                    updateStructure = sqlType(type) + "(" + length + ") NULL";
                                } else {
                                    updateStructure = sqlType(type) + " NULL";
                                }
                                // CHANGE renames and retypes in one clause. For example, old name
                                // Notes, new name Remarks and type TEXT with no length give CHANGE
                                // Notes Remarks TEXT NULL, with backtick-quoted names. When the
                                // name is unchanged, both identifiers are the same.
                                alterfields += "CHANGE `" + escapeIdentifier(oldField) + "` `" + escapeIdentifier(htmlEscape(oldField1)) + "` " + updateStructure + " ,";
                            }
                            alterfields = removeTrailingChar(alterfields, ',');
                            // All columns change in a single ALTER; if it throws an SQLException,
                            // the definition rows below are not touched.
                            Database.executeUpdate(alterfields);

                            // update the field definitions to match the altered columns
                            for (int count = 0; count < _totFields; count++) {
                                oldField1 = htmlEscape(fields[count]);
                                if (equalsIgnoreCaseNullable(toUpper(oldField1), "ID")) {
                                    continue;
                                }
                                // The old name locates the definition row, because the row still
                                // holds that name until this UPDATE sets FieldName to the new one.
                                oldField = htmlEscape(oldfields[count]);
                                String fieldlabel = replaceIn("_", " ", oldField1);
                                String type = htmlEscape(types[count]);
                                String length = htmlEscape(lengths[count]);
                                String listvalue = htmlEscape(listvalues[count]);

                                // A blank length is stored as SQL NULL; otherwise it is stored in
                                // the same integer form used in the column definition.
                                if (isBlank(length)) {
                                    length = "NULL";
                                } else {
                                    length = sqlLength(length);
                                }

                                // Only label, name, type, length and list values are rewritten;
                                // ShowSearch, ShowView, ShowOnPrintOut and DisplayOrder keep their
                                // stored values.
                                String sql2 = "UPDATE `" + table + "_fields` SET " + "`FieldLabel` = '" + escapeLiteral(fieldlabel) + "'," + "`FieldName` = '" + escapeLiteral(oldField1) + "'," + "`DataType` = '" + escapeLiteral(type) + "'," + "`Length` = " + length + "," + "`ListValues` = '" + escapeLiteral(listvalue) + "'" + " where `FieldName` = '" + escapeLiteral(oldField) + "'  ";
                                Database.executeUpdate(sql2);
                            }
                            logActivity(request, UserContext, Database, translate2(UserContext, "Updated") + " " + translate2(UserContext, "Fields") + " " + translate2(UserContext, "in") + ":" + Heading);
                            UserContext.setNotice("Specified Fields updated");
                        } else {
                            // An empty field[] is reported without touching either table.
                            throwException("Fields not provided");
                        }
                    } catch (SQLException Ex) {
                        logSqlError(Database.getLastQuery(), Ex, UserContext, getServletName());
                    } catch (Exception Ex) {
                        UserContext.setError(Ex.getMessage());
                    }
                    appendReply(builder, UserContext, null);
                }

                // update a single property (e.g. ShowSearch, DisplayOrder) of a field
                if (isNotNullString(getParamString(request, "efp")) || isNotNullString(getParamString(request, "editfieldorder"))) {
                    try {
                        // fieldname picks the definition row, fu names the column of that row to
                        // set, and val carries the new value, falling back to the order parameter
                        // when blank. The checkboxes and order inputs in the getfields table send
                        // these with efp=1.
                        String Field = getCleanParam(request, "fieldname");
                        String editvfield = getCleanParam(request, "fu");
                        String Value = getCleanParam(request, "val");

                        if (isBlank(Value)) {
                            Value = getCleanParam(request, "order");
                        }

                        // A fieldname equal to the column name, ignoring case, is rejected before
                        // any SQL runs.
                        if (Field.equalsIgnoreCase(editvfield)) {
                            throw new Exception("Wrong data entry");
                        }

                        // Example: fu=ShowSearch, fieldname=Notes and val=1 give UPDATE
                        // suppliers_cust_fields SET ShowSearch = '1' where FieldName = 'Notes'.
                        // The column name is backtick-escaped and both values are quote-escaped.
                        String sql2 = "UPDATE `" + table + "_fields` SET " + "`" + escapeIdentifier(editvfield) + "` = '" + escapeLiteral(Value) + "'" + " where `FieldName` = '" + escapeLiteral(Field) + "'  ";
                        Database.executeUpdate(sql2);
                    } catch (SQLException Ex) {
                        logSqlError(Database.getLastQuery(), Ex, UserContext, getServletName());
                    } catch (Exception Ex) {
                        UserContext.setError(Ex.getMessage());
                    }

                    appendReply(builder, UserContext, null);
                }

                // list the existing custom fields
                if (isNotNullString(getParamString(request, "getfields"))) {
                    // The loader passes its own prefix as scriptname, so the edit and delete links
                    // in the returned rows call functions defined on that page.
                    if (isNotNullString(getParamString(request, "scriptname"))) {
                        jsPrefix = getSanitizedParam(request, "scriptname");
                    }

                    QueryResult result;
                    String length;
                    String type;
                    String fieldsTable = "";

                    try {
                        // Rows come back sorted by DisplayOrder, which the order inputs in this
                        // same table change through the efp branch.
                        String sql = "SELECT * FROM `" + table + "_fields` order by `DisplayOrder` asc";

                        result = Database.executeQuery(sql);

                        // The first, unlabelled column holds the edit and delete icons of each
                        // row.
                        fieldsTable += "<div class=\"scrolldiv table-responsive\"><table class=\"table table-condensed table-striped table-hover\" ><thead><tr><th></th>"
                                + "             <th>" + translateLabel(UserContext, "Field Name") + "</th>"
                                + "    <th>" + translateLabel(UserContext, "Data Type") + "</th>"
                                + "    <th>" + translateLabel(UserContext, "Length") + "</th>"
                                + "<th>" + translateLabel(UserContext, "List Values") + "</th>"
                                + "       <th title=\"Show In Search Forms\">" + translateLabel(UserContext, "In Search") + "</th>"
                                + "<th title=\"Show When View the table data\">" + translateLabel(UserContext, "In Views") + "</th>"
                                + "<th title=\"Show On Transaction Printouts\">" + translateLabel(UserContext, "On Print Outs") + "</th>"
                                + "<th>" + translateLabel(UserContext, "Display Order") + "</th>"
                                + "</tr>"
                                + "             </thead>"
                                + "<tbody>";

                        while (result.next()) {
                            length = "";
                            type = result.getString("DataType");

                            // Only a positive stored Length is shown; otherwise the length cell
                            // and the length argument of the edit link stay empty.
                            if (result.getInt("Length") > 0) {
                                length = result.getString("Length");
                            }

                            // Stored type names are mapped for display: BOOL loses its length,
                            // VARCHAR is shown as STRING and real as DECIMAL. The result is
                            // upper-cased wherever it is written out.
                            if (equalsIgnoreCaseNullable(toUpper(type), "BOOL")) {
                                type = "bool";
                                length = "";
                            }

                            //replace varchar with STRING
                            if (equalsIgnoreCaseNullable(type, "VARCHAR")) {
                                type = "STRING";
                            }
                            if (equalsIgnoreCaseNullable(type, "real")) {
                                type = "DECIMAL";
                            }

                            // The edit link removes its own row and calls editdatasourcefield with
                            // name, display type, length and list values; that function turns
                            // STRING back into VARCHAR for the type select. The delete link calls
                            // deldatasourcefield. Each checkbox posts efp with fu set to its flag
                            // column and val 1 or 0, and the order input posts its typed value
                            // under fu=DisplayOrder, all with rpMode 5.
                            fieldsTable += "<tr><td><a onclick=\"$(this).parent().parent().remove(); " + jsPrefix + "editdatasourcefield('" + result.getString("FieldName") + "','" + toUpper(type) + "','" + length + "','" + result.getString("ListValues") + "');\" title=\"Edit Field: " + result.getString("FieldName") + "\">"
                                    + "<i class=\"taskicon fa fa-pencil\"/>"
                                    + "</a>"
                                    + "<a onclick=\"" + jsPrefix + "deldatasourcefield('" + result.getString("FieldName") + "','" + toUpper(type) + "','" + length + "');\" title=\"Delete Field: " + result.getString("FieldName") + "\">"
                                    + "<i class=\"taskicon red fa fa-times \"  />" + "</a>"
                                    + "</td>"
                                    + "<td>" + result.getString("FieldName") + "</td>"
                                    + "<td>" + toUpper(type) + "</td>"
                                    + "<td>" + length + "</td>"
                                    + "<td>" + result.getString("ListValues") + "</td>"
                                    + "<td><input cbig=\"1\" type=\"checkbox\" value=\"1\" onchange=\"$.ajax('Admin_Sett_CustFields5.jsp?efp=1&fu=ShowSearch&rpMode=5&fieldname=" + result.getString("FieldName") + "&val='+(this.checked?1:0))\" "
                                    + (result.getInt("ShowSearch") == 1 ? " checked " : "") + " /></td>"
                                    + "<td><input cbig=\"1\" type=\"checkbox\" value=\"1\" onchange=\"$.ajax('Admin_Sett_CustFields5.jsp?efp=1&fu=ShowView&rpMode=5&fieldname=" + result.getString("FieldName") + "&val='+(this.checked?1:0))\" "
                                    + (result.getInt("ShowView") == 1 ? " checked " : "") + " /></td>"
                                    + "<td><input cbig=\"1\" type=\"checkbox\" value=\"1\" onchange=\"$.ajax('Admin_Sett_CustFields5.jsp?efp=1&fu=ShowOnPrintOut&rpMode=5&fieldname=" + result.getString("FieldName") + "&val='+(this.checked?1:0))\" "
                                    + (result.getInt("ShowOnPrintOut") == 1 ? " checked " : "") + " /></td>"
                                    + "<td><input type=\"text\"  value=\"" + result.getString("DisplayOrder") + "\" onchange=\"$.ajax('Admin_Sett_CustFields5.jsp?efp=1&fu=DisplayOrder&rpMode=5&fieldname=" + result.getString("FieldName") + "&val='+this.value)\"  size=\"2\" maxlength=\"2\" /></td>"
                                    + "</tr>";
                        }

                        // The table is appended only after every row has been read; a failure
                        // part-way leaves fieldsTable unwritten and sets the error instead.
                        fieldsTable += "</tbody></table></div>";
                        appendString(builder, fieldsTable);
                    } catch (Exception Ex) {
                        // Unlike the other branches, SQL errors here are not passed to
                        // logSqlError; any exception only becomes the user error.
                        UserContext.setError(Ex.getMessage());
                    }
                }
                break;
            default:

                appendString(builder, "");

                // Two forms are written here. The visible add form posts addfieldstotable; its +
                // Add field link appends a row with field[], the type select held in a script
                // variable, length[], ListValues[] and the three flag checkboxes. The hidden edit
                // form posts edittablefields, and editdatasourcefield builds its rows. The
                // exisitngfields container is filled by loadtablestructure. The string ends by
                // opening the script element that the next two appends fill and close.
                appendString(builder, "<div id=\"" + jsPrefix + "datasourceedit\" class=\"datasourcedivs\" >" + "<h3>" + translateLabel(UserContext, "Existing Fields") + "</h3>" + " \t<div id=\"" + jsPrefix + "exisitngfields\" >" + "</div>"
                        + "<form id=\"" + jsPrefix + "editid\"   rpMode=\"4\" id=\"" + jsPrefix + "regeditform\" resetHandler=\"" + jsPrefix + "createreset2\"  action=\"Admin_Sett_CustFields5.jsp\" method=\"post\" class=\"hideonprint \" >"
                        + "<input name=\"addfieldstotable\" type=\"hidden\" value=\"1\" />"
                        + "<input name=\"Table\" type=\"hidden\" id=\"" + jsPrefix + "tablenameedit\" value=\"Table\" />"
                        + "<input id=\"" + jsPrefix + "Description\" value=\"\" name=\"Description\" type=\"hidden\" />"
                        + "<label class='right'>" + translateLabel(UserContext, "Additional Fields ") + "<a "
                        + " onclick=\"$('#" + jsPrefix + "tablefields2').append('<tr> <td><input maxlength=\\'60\\' name=\\'field[]\\' class=\\'valid\\' required errmsg=\\'Enter A field name\\'  type=\\'text\\' onchange=\\'" + jsPrefix + "checkexistingfields(this)\\' /></td> <td>'+" + jsPrefix + "type+'</td><td class=\\'datatypelenght\\'><input name=\\'length[]\\' type=\\'text\\' size=\\'4\\'  class=\\'datatypelenghtinput\\'  /></td><td class=\\'listvalues\\'><input name=\\'ListValues[]\\' type=\\'text\\' size=\\'4\\'  class=\\'listvaluesinput\\'  /></td>  <td>" + renderCheckbox("ShowSearch[]") + "</td><td>" + renderCheckbox("ShowView[]") + "</td> <td>" + renderCheckbox("ShowOnPrintOut[]") + "</td> <td><span class=\\'link underline redcolor\\' onclick=\\'$(this).parent().parent().remove()\\'><i class=\\'taskicon red fa fa-times \\'  /></span></td> </tr>')\">+ Add field</a></label>"
                        + "\t<div >"
                        + "<table class=\"table table-condensed table-striped\" >" + "<thead>" + "<tr>" + "<th>" + translateLabel(UserContext, "Field Name") + "</th>" + "<th>"
                        + translateLabel(UserContext, "Data Type") + "</th>" + "<th>" + translateLabel(UserContext, "Length") + "</th>" + "<th>"
                        + translateLabel(UserContext, "List Values") + "</th>"
                        + "<th title=\"Show In Search Forms\">" + translateLabel(UserContext, "In Search") + "</th>"
                        + "<th title=\"Show When View the table data\">" + translateLabel(UserContext, "In Views") + "</th>"
                        + "<th title=\"Show On Transaction Printouts\">" + translateLabel(UserContext, "On Print Outs") + "</th>"
                        + "<th></th>"
                        + "</tr>" + "</thead>" + "<tbody  id=\"" + jsPrefix + "tablefields2\">" + "</tbody>" + "</table>" + "</div>"
                        + "<p > <input  class=\"btn btn-primary pull-right\" type=\"submit\" value=\"Save Added Fields\" /></p>"
                        + "</form>"
                        + "<form style=\" display: none;\" id=\"" + jsPrefix + "editfiled\"   rpMode=\"4\"  id=\"" + jsPrefix + "regeditform\" resetHandler=\"" + jsPrefix + "createreset3\"  action=\"Admin_Sett_CustFields5.jsp\" method=\"post\" class=\"hideonprint \" >"
                        + "<input name=\"edittablefields\" type=\"hidden\" value=\"1\" />"
                        + "<input name=\"Table\" type=\"hidden\" id=\"" + jsPrefix + "tablenameedit3\" value=\"\" />"
                        + "<input id=\"" + jsPrefix + "Description3\" value=\"\" name=\"Description\" type=\"hidden\" />"
                        + "\t<div >"
                        + "<table class=\"table table-condensed table-striped\" >" + "<thead>" + "<tr>" + "<th>" + translateLabel(UserContext, "Field Name") + "</th>" + "<th>"
                        + translateLabel(UserContext, "Data Type") + "</th>" + "<th>" + translateLabel(UserContext, "Length") + "</th>"
                        + "<th>" + translateLabel(UserContext, "List Values") + "</th>"
                        + "</tr>" + "</thead>" + "<tbody  id=\"" + jsPrefix + "tablefields3\">" + "</tbody>" + "</table>" + "</div>"
                        + "<p > <input  class=\"btn btn-primary pull-right\" type=\"submit\" value=\"Save Edited Field(s)\" /></p>"
                        + "</form>"
                        + "</div>" + "     \n" + "   \n" + "   \n"
                        + "<script> ");

                // Writes the upper-cased column names of suppliers into the existingfields array
                // that checkexistingfields compares new names against.
                writeExistingFieldsScript(builder, jsPrefix, Database);

                // The VARCHAR and LIST options carry a default length of 30, which defaultdatatpe
                // copies into an empty length box. For options without a default it clears the
                // box, and it allows a length only for DECIMAL, VARCHAR and LIST and list values
                // only for LIST. checkexistingfields rejects an upper-cased name already among the
                // suppliers columns. editdatasourcefield fills both oldfield[] and field[] with
                // the current name, so a rename shows as a difference between them.
                // deldatasourcefield posts deletefield with rpMode 5 and reads the reply Status,
                // also showing the login lock for -1. The final call loads the list on page open.
                appendString(builder,
                        "\tvar " + jsPrefix + "type='<select class=\"valid\" required onchange=\"" + jsPrefix + "defaultdatatpe(this)\" errmsg=\"Select The Fields DataType\" name=\"field_type[]\"> <option value=\"\">" + translateLabel(UserContext, "Select") + "</option>"
                        + "<optgroup label=\"DATE and TIME\"><option value=\"DATE\">" + translateLabel(UserContext, "Date") + "</option><option value=\"DATETIME\">" + translateLabel(UserContext, "DateTime") + "</option></optgroup>"
                        + "<optgroup label=\"TEXT/STRING\"><option value=\"VARCHAR\" default=\"30\">" + translateLabel(UserContext, "Text") + "</option><option value=\"TEXT\">" + translateLabel(UserContext, "Large Text") + "</option><option value=\"LIST\" default=\"30\">" + translateLabel(UserContext, "List") + "</option></optgroup>"
                        + "<optgroup label=\"NUMERIC\"><option value=\"INT\">" + translateLabel(UserContext, "Integer") + "</option><option value=\"DECIMAL\">" + translateLabel(UserContext, "Decimal") + "</option></optgroup>"
                        + "<optgroup label=\"BOOLEAN\"><option value=\"BOOL\">Boolean(YES/NO)</option><option value=\"THREESTATES\">" + translateLabel(UserContext, "Three States") + "</option></optgroup>"
                        + "</select>';\n"
                        + "function " + jsPrefix + "checkexistingfields(caller)\n"
                        + "{\n"
                        + "  if($.inArray($(caller).val().toUpperCase(), " + jsPrefix + "existingfields)!=-1)\n"
                        + "      {\n"
                        + " alert(\"Field \"+$(caller).val()+\" already exist in   " + UserContext.getSupplierLabel() + " Main Table\")\n"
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
                        + "}\n" + "    " + jsPrefix + "lenghtfiled=['DECIMAL','VARCHAR','LIST'];\n"
                        + "\tfunction " + jsPrefix + "defaultdatatpe(obj)\n"
                        + "\t {\n"
                        + "\t//get the child\n" + "\tvar data=$(obj.options[obj.selectedIndex]).attr('default');\n"
                        + "\tif(data && data!='undefined'); else data=\"\";\n"
                        + "  var leninput=$(obj).parent().parent().children('.datatypelenght').eq(0).children('.datatypelenghtinput');\n"
                        + " if(data=='' ) leninput.val(data);\n"
                        + " if(leninput.val()=='' && data!='' ) leninput.val(data);\n"
                        + " var labea=$(obj.options[obj.selectedIndex]).attr('value');"
                        + " if($.inArray(labea, " + jsPrefix + "lenghtfiled)!=-1) $(obj).parent().parent().children('td').eq(2).children('input').removeAttr('readonly');"
                        + " else $(obj).parent().parent().children('td').eq(2).children('input').attr('readonly','readonly');"
                        + "   if(labea=='LIST') $(obj).parent().parent().children('td').eq(3).children('input').removeAttr('readonly');"
                        + "   else $(obj).parent().parent().children('td').eq(3).children('input').attr('readonly','readonly');"
                        + "\t // alert(data);\n"
                        + "\t }\n"
                        + "\t\n"
                        + "function "
                        + jsPrefix
                        + "createreset2()\n"
                        + "\t {\n"
                        + "$('#"
                        + jsPrefix
                        + "tablefields2').empty();\n"
                        + " " + jsPrefix + "loadtablestructure();\n"
                        + "\t }\n"
                        + "function " + jsPrefix + "createreset3()\n"
                        + "\t {\n"
                        + "$('#" + jsPrefix + "tablefields3').empty();\n"
                        + " " + jsPrefix + "loadtablestructure();\n"
                        + "$('#" + jsPrefix + "editid').show();\n"
                        + "  //show edit form\n"
                        + " $('#" + jsPrefix + "editfiled').hide();\n"
                        + "\t }\n"
                        + "function "
                        + jsPrefix
                        + "loadtablestructure()\n"
                        + "     {\n"
                        + "pU.geturl('Admin_Sett_CustFields5.jsp?getfields=1&rpMode=5&scriptname="
                        + jsPrefix
                        + "'" + "     ,'" + jsPrefix + "exisitngfields');\n"
                        + "     }\n"
                        + "function " + jsPrefix + "editdatasourcefield(field,type,len,listvalues)\n"
                        + "{//hide adfield form\n"
                        + "$('#" + jsPrefix + "editid').hide();\n"
                        + "  //show edit form\n"
                        + " $('#" + jsPrefix + "editfiled').show();\n"
                        + " //$(this).parent().parent().remove();\n"
                        + "  //update form\n"
                        + "   //\"" + jsPrefix + "tablenameedit3\"\n"
                        + "    // \"" + jsPrefix + "Description3\"\n"
                        + "    tablrow=$('<tr> <td><input name=\\'oldfield[]\\'  type=\\'hidden\\' /><input  name=\\'field[]\\' class=\\'valid\\' required errmsg=\\'Enter A field name\\'  type=\\'text\\' maxlength=\\'60\\' onchange=\\'" + jsPrefix + "checkexistingfields(this)\\' /></td> <td>'+" + jsPrefix + "type+'</td><td class=\\'datatypelenght\\'><input name=\\'length[]\\' type=\\'text\\' size=\\'4\\' class=\\'datatypelenghtinput\\'  /></td><td class=\\'listvalues\\'><input name=\\'ListValues[]\\' type=\\'text\\' size=\\'4\\'  class=\\'listvaluesinput\\'  /></td>  </tr>');\n"
                        + "$('#" + jsPrefix + "tablefields3').append(tablrow);\n"
                        + "  //inputs=$('input','#" + jsPrefix + "tablefields3');\n"
                        + "  inputs=$('input',tablrow);\n"
                        + " // alert(inputs.size());\n"
                        + "  $(inputs[0]).val(field);\n"
                        + "  $(inputs[1]).val(field);\n"
                        + "  $(inputs[2]).val(len);\n"
                        + "  $(inputs[3]).val(listvalues);\n"
                        + "  // inputs=$('select','#" + jsPrefix + "tablefields3').eq(0);\n"
                        + "   inputs=$('select',tablrow).eq(0);\n"
                        + "   if(type=='STRING') type='VARCHAR';\n"
                        + "   inputs.val(type);\n"
                        + "   inputs.change();\n"
                        + "}\n"
                        + "   function " + jsPrefix + "deldatasourcefield(field,type,len)\n"
                        + "   {\n"
                        + " if(confirm('Are you sure you want to delete the Field Coloum: '+field+' ? \\nthis will delete the entire data in that coloum for all records in the table'))\n"
                        + " {\n"
                        + "var obj={\n"
                        + "\t\tField:field,\n"
                        + "save:1,\n"
                        + "deletefield:'1',\n"
                        + "rpMode:'5'\n"
                        + "}\n"
                        + "$.post('Admin_Sett_CustFields5.jsp', obj,\n"
                        + "function(data)\n"
                        + "{\n"
                        + "     //alert(data);\n"
                        + "     var root = data.getElementsByTagName('reply').item(0);\n"
                        + "     //OrgDetails\n"
                        + "     if(root!=null)\n"
                        + "     {\n"
                        + "     status=root.getAttribute('Status');\n"
                        + "     if(status!=\"1\")\n"
                        + "     {\n"
                        + "  pU.showErrorAlert(root.getAttribute('Error'));\n"
                        + "                          if(status==-1) pU.showScreenLoginLock();\n"
                        + "             return;\n"
                        + "     }\n"
                        + "     alert('Specified Coloum  Deleted');\n"
                        + "     " + jsPrefix + "loadtablestructure();\n"
                        + "     }\n"
                        + "     else {pU.showErrorAlert(\"Error Occured Accessing The Server\")}\n"
                        + "  },\"xml\"\n"
                        + ");\n"
                        + " }\n"
                        + "   }\n" + "   \n"
                        + "      " + jsPrefix + "loadtablestructure();\n"
                        + "</script>");

                break;
        }

        // renderResponse runs for every mode with whatever the branches appended; displayMode is
        // passed along with the translated page title.
        renderResponse(request, response,Database, UserContext, translateLabel(UserContext, "Manage") + " " + UserContext.getSupplierLabel() + " " + translateLabel(UserContext, "Additional Information Fields"), builder, displayMode);
    }

    // writes a JavaScript array with the upper-cased column names of the suppliers table
    @SneakyThrows
    public void writeExistingFieldsScript(StringBuilder builder, String ajaxp, MySqlDatabase Database) {
        int _totFields = 0;

        // Names are read from the main suppliers table, not suppliers_cust, so the script can turn
        // away custom fields that repeat a main column name.
        String tablename = "`suppliers`";

        appendString(builder, "    var " + ajaxp + "existingfields=[];\n"
                + "  " + ajaxp + "existingfields.push('__ID');//ID\n"
                + "   \n");

        // Only the column metadata of the result is used, and the one-row limit keeps the fetched
        // data small. Any SQLException leaves the method unchecked through @SneakyThrows.
        QueryResult rslst = Database.executeQuery("SELECT * FROM " + tablename + " limit 0,1");
        ResultSetMetaData rsmd = rslst.getMetaData();
        _totFields = rsmd.getColumnCount();

        // JDBC column indexes start at 1, so the loop runs from 1 to the column count inclusive.
        // Each name is upper-cased to match the upper-cased comparison in the script.
        for (int i = 1; i <= _totFields; i++) {
            String fieldname = rsmd.getColumnName(i);
            appendString(builder, ajaxp + "existingfields.push('" + fieldname.toUpperCase() + "');\n");
        }
    }

    // Doubles every backtick so a name stays inside its backtick-quoted identifier; for example,
    // a`b becomes a``b. Null passes through as null.
    private static String escapeIdentifier(String name) {
        return name == null ? null : name.replace("`", "``");
    }

    // Doubles backslashes, then doubles single quotes, for splicing into a single-quoted string.
    // For example, O'Hara followed by one backslash becomes O''Hara followed by two backslashes.
    // Null passes through as null.
    private static String escapeLiteral(String value) {
        return value == null ? null : value.replace("\\", "\\\\").replace("'", "''");
    }

    // Normalizes a length to its integer text: " 30 " becomes 30 and 007 becomes 7. Non-numeric
    // input or a value beyond the int range throws NumberFormatException, which callers meet
    // inside their try blocks.
    private static String sqlLength(String length) {
        return String.valueOf(Integer.parseInt(length.trim()));
    }

    // Accepts only a non-empty run of ASCII letters, such as VARCHAR or INT. Anything else,
    // including null or VARCHAR(30), throws IllegalArgumentException with the message Invalid data
    // type, which the callers' generic catch shows as the error.
    private static String sqlType(String type) {
        if (type == null || !type.matches("[A-Za-z]+")) {
            throw new IllegalArgumentException("Invalid data type");
        }
        return type;
    }

    @Override
    public String getServletInfo() {
        return "Servlet/Page Admin_Sett_CustFields5";
    }
}
