/*
 * Serves an admin page for adding, redefining and dropping extra columns on the services_cust
 * table, and keeps one descriptor row per column in services_cust_fields. When rpMode is 4 or 5,
 * every action whose trigger parameter is present runs in a fixed order: delete, add, edit, flag
 * or order update, then the field listing. Any other unhandled rpMode builds the page: two forms
 * and a script that loads the listing and posts each action back to the same URL. Each action
 * changes the table before it writes the descriptor rows. Results reach the client through
 * userContext notices or errors, or an XML reply element, and all text gathered in Response_Text
 * goes to renderResponse at the end.
 */
import java.sql.ResultSetMetaData;
import java.sql.SQLException;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import lombok.SneakyThrows;

/**
 * Both URL patterns reach this servlet, and the generated script posts to the .jsp form of the
 * address.
 */
@WebServlet(name = "Admin_Sett_CustFields6", urlPatterns = {"/Admin_Sett_CustFields6",
            "/Admin_Sett_CustFields6.jsp"})
public class CustomFieldsServlet extends BaseServlet {

    
    
    @Override
    public void processRequest(HttpServletRequest request,
        HttpServletResponse response, MySqlDatabase Database, UserContext userContext)
    {
        // Page rendering runs before the module check; the check gets module code "170" and the
        // flag true, and processing continues after it in this method whatever it returns.
        renderPage(request,  response, userContext,Database);
        hasModuleAccess(request,userContext, Database, "170", true);
         
           
        // Prefixes every generated element id and script function name. The getfields action may
        // replace it with the caller's scriptname parameter, so the listing's links call the same
        // prefixed functions as the page script.
        String scriptname = getScriptName(request);
        StringBuilder Response_Text = new StringBuilder();
        // Modes 1 to 3 add no content, 4 and 5 run the actions, and any other value builds the
        // form page.
        int rpMode = getIntParam(request, "rpMode");
        // Used only to build the activity log messages written after a successful add, edit or
        // delete.
        String PageTitle = userContext.getServiceLabel()+" Add Fields";

        
        // Table holds the custom columns themselves; TableFields holds one descriptor row per
        // custom column, found by its FieldName value.
        String Table = "services_cust";
        String TableFields = Table + "_fields";
        // Whichever branch runs, control reaches the renderResponse call after the switch.
        switch (rpMode) {
            // Modes 1, 2 and 3 break at once, so renderResponse gets an empty Response_Text.
            case 1: {
                break;
            }
            case 2: {
                break;
            }
            case 3: {
                break;
            }
            // No break here, so mode 5 falls through into case 4 and runs the same parameter
            // checks; the page script sends rpMode 5 for its AJAX calls, and the forms carry
            // rpMode 4.
            case 5: {
            }
            case 4: {
                String reply;
                // The delete action answers only with an XML reply element. The deldatasourcefield
                // script reads its Status and Error attributes: any Status other than "1" shows
                // Error, and -1 also locks the screen.
                if (isNotNullString(getParamString(request, "deletefield"))) {


                    // Starting from an empty string means the SQLException path below sends an
                    // empty reply instead of a Status element.
                    reply = "";
                    try {


                        String fieldname = getSanitizedParam(request, "Field");
                        // A blank field name ends the action before any statement runs; the
                        // generic catch turns the exception message into a Status 0 reply.
                        if (isBlank(fieldname)) {
                            throwException("No Field  Provided");
                        }
                        // The column is dropped before its descriptor row is deleted. If the DROP
                        // throws, the descriptor row stays and the field still appears in the
                        // listing.
                        Database.executeUpdate("ALTER TABLE `" + Table + "` DROP `" + fieldname + "`");

                        Database.executeUpdate("DELETE FROM `" + TableFields + "` WHERE `FieldName` = '" + fieldname + "' ");


                        logActivity( request,  userContext, Database, translate2(userContext,"Removed")+" "+translate2(userContext,"Field")+" " + fieldname + " " + translate2(userContext,"from")+":" + PageTitle);
                        userContext.setNotice("Specified Field  Deleted");
                        // Status 1 is the only value the client script treats as success; it then
                        // reloads the listing.
                        reply = "<reply ";
                        reply += "Status=\"1\" ";
                        reply += "Msg=\"" + "Specified Field  Deleted" + "\" ";
                        reply += " />";

                    } catch (SQLException e) {
                        // Only the SQL error is logged here; reply keeps the empty string set
                        // before the try.
                        logSqlError(Database.getLastError(), e, userContext, getServletName());
                    } catch (Exception e) {
                        reply = "<reply ";
                        reply += "Status=\"0\" ";
                        reply += "Error=\"" + e.getMessage() + "\" ";
                        reply += "Msg=\"" + e.getMessage() + "\" ";
                        reply += " />";
                    }
                    appendString(Response_Text, reply);
                     // Writes the XML reply here. Execution then goes on through the other
                     // parameter checks and the final renderResponse call.
                     finishResponse(response,Response_Text);
                    
                }



                // The add action reads parallel arrays, one entry per form row, indexed by the
                // same i. If any array is shorter than field[], the loop throws
                // ArrayIndexOutOfBoundsException, which the generic catch reports through
                // setError.
                if (isNotNullString(getParamString(request, "addfieldstotable"))) {

                    try {

                        String[] field = getParamValues(request, "field[]");
                        String[] field_type = getParamValues(request, "field_type[]");
                        String[] length = getParamValues(request, "length[]");
                        String[] showSearch = getParamValues(request, "ShowSearch[]");
                        String[] showView = getParamValues(request, "ShowView[]");
                        String[] showprintout = getParamValues(request, "ShowOnPrintOut[]");
                        String[] au_listValues = getParamValues(request, "ListValues[]");

                        int fieldCount = lengthOf(field);
                        if (fieldCount > 0) {
                            // One ALTER statement with comma-separated ADD clauses, and one
                            // multi-row INSERT, so each set of new columns is applied with two
                            // statements.
                            String AlterFields = "  ALTER TABLE `" + Table + "` ";
                            String LoadFields = "INSERT INTO `" + TableFields + "`"
                                + " (`FieldLabel` ,`FieldName` ,`DataType` ,`Length` ,`ShowSearch` ,`ShowView`,`ShowOnPrintOut`,`ListValues`"
                                + ") VALUES ";

                            for (int i = 0; i < fieldCount; i++) {
                                String coloumhname = htmlEscape(field[i]);
                                // A column named ID in any case (for example "id" upper-cases to
                                // "ID") is skipped in both statements. It gets neither an ADD
                                // clause nor a descriptor row.
                                if (equalsIgnoreCaseNullable(toUpper(coloumhname), "ID")) {
                                    continue;
                                }


                                // The stored label is the column name with underscores turned into
                                // spaces; for example, Due_Date gives "Due Date".
                                String labeltext = replaceIn("_", " ", coloumhname);
                                String type_field = htmlEscape(field_type[i]);
                                String ColoumLength = htmlEscape(length[i]);


                                // Keyword types map to fixed definitions. DECIMAL always becomes
                                // DECIMAL(14,2) and ignores the length, BOOL and THREESTATES
                                // become TINYINT(1) with defaults 0 and -1, and LIST becomes a
                                // VARCHAR of the given length. Other types get "(length) NULL" or
                                // just " NULL"; for example, VARCHAR with 30 gives "VARCHAR(30)
                                // NULL" and DATE with no length gives "DATE NULL".
                                if (equalsIgnoreCaseNullable(type_field, "DECIMAL")) {
                                    type_field = " DECIMAL(14,2) NOT NULL DEFAULT '0'";
                                } else if (equalsIgnoreCaseNullable(type_field, "BOOL")) {
                                    type_field = " TINYINT( 1 ) NOT NULL DEFAULT '0'";
                                } else if (equalsIgnoreCaseNullable(type_field, "THREESTATES")) {
                                    type_field = " TINYINT( 1 ) NOT NULL DEFAULT -1";
                                } else if (equalsIgnoreCaseNullable(type_field, "LIST")) {
                                    type_field = " VARCHAR( " + ColoumLength + ") NOT NULL DEFAULT ''";
                                } else if (isNotBlank(ColoumLength)) {
                                    type_field = type_field + "(" + ColoumLength + ") NULL";
                                } else {
                                    type_field = type_field + " NULL";
                                }
                                // The raw type must be letters only and a non-blank length must be
                                // digits only after trimming; for example, "INT" and "30" pass,
                                // but "10,2" fails. The check runs inside the loop before anything
                                // executes, so one bad row stops the whole batch with no table
                                // change.
                                if ((field_type[i] != null && !field_type[i].matches("[A-Za-z]*"))
                                    || (isNotBlank(ColoumLength) && !ColoumLength.trim().matches("\\d+"))) {
                                    throwException("Invalid Field Type or Length");
                                }
                                // Each clause ends with a comma, and removeTrailingChar strips the
                                // last comma after the loop.
                                AlterFields = AlterFields + "ADD `" + coloumhname + "` " + type_field + " ,";

                                String _ShowSearch = htmlEscape(showSearch[i]);
                                String _ShowView = htmlEscape(showView[i]);
                                String _showprintout = htmlEscape(showprintout[i]);
                                String _listValues=htmlEscape(au_listValues[i]);
                                // A blank or missing flag value is stored as "0".
                                if (isBlank(_ShowSearch)) {
                                    _ShowSearch = "0";
                                }
                                if (isBlank(_ShowView)) {
                                    _ShowView = "0";
                                }
                                if (isBlank(_showprintout)) {
                                    _showprintout = "0";
                                }
                                // The descriptor keeps the requested type keyword, such as LIST or
                                // BOOL, and not the expanded SQL definition; the listing maps it
                                // back for display.
                                String dtype = htmlEscape(field_type[i]);


                                // A blank length is written as unquoted SQL NULL, and a given
                                // length is written unquoted as a number.
                                if (isBlank(ColoumLength)) {
                                    ColoumLength = "NULL";
                                }

                                // The values follow the column order of the INSERT header: label,
                                // name, type, length, the three flags, then list values.
                                LoadFields = LoadFields
                                    + "('" + labeltext
                                    + "','" + coloumhname // the field name
                                    + "', '" + dtype // data type
                                    + "', " + ColoumLength  // length
                                    + ", '" + _ShowSearch // show search
                                    + "', '" + _ShowView // show view
                                    + "','" + _showprintout//show printout
                                    +"', '"+_listValues
                                   + "') ,";

                            }
                            AlterFields = removeTrailingChar(AlterFields, ',');
                            LoadFields = removeTrailingChar(LoadFields, ',');
                            // The ALTER runs first. If it throws, the INSERT never runs, so
                            // descriptor rows are only written after the columns exist.
                            Database.executeUpdate(AlterFields);
                            // Zero inserted rows is treated as failure. The columns from the ALTER
                            // already exist at that point.
                            if (Database.executeUpdate(LoadFields) == 0) {
                                throwException("Could Not Alter Table Reason: ");
                            }
                            logActivity( request,  userContext, Database, translate2(userContext,"Added")+" "+translate2(userContext,"Fields")+" "+translate2(userContext,"to")+":" + PageTitle);
                            userContext.setNotice("Specified Fields added");
                        } else {
                            // An empty field[] array is reported as an error, and no statement
                            // runs.
                            throwException("No Additional Fields Provided");
                        }



                    } catch (SQLException e) {
                        logSqlError(Database.getLastError(), e, userContext, getServletName());
                    } catch (Exception e) {
                        // Non-SQL failures, including the validation exceptions raised above, end
                        // up as the userContext error.
                        userContext.setError(e.getMessage());
                    }
                    // Gets userContext, which now carries the notice or error set by this action.
                    appendReply(Response_Text, userContext, null);
                    
                }


                // The edit action works in two passes. The first builds and runs one ALTER of
                // CHANGE clauses from old name to new definition, and the second updates each
                // descriptor row found by its old name. oldfield[] holds the name the column had
                // when the edit form was filled, and field[] holds the new name.
                if (isNotNullString(getParamString(request, "edittablefields"))) {


                    try {

                        String[] oldfield = getParamValues(request, "oldfield[]");
                        String[] field = getParamValues(request, "field[]");
                        String[] field_type = getParamValues(request, "field_type[]");
                        String[] length = getParamValues(request, "length[]");
                        String[] au_listValues = getParamValues(request, "ListValues[]");

                        int fieldCount = lengthOf(field);
                        if (fieldCount > 0) {
                            String AlterFields = "                ALTER TABLE `" + Table + "` ";

                            for (int i = 0; i < fieldCount; i++) {



                                String coloumhname = htmlEscape(field[i]);
                                // Rows whose new name is ID in any case are skipped, in this pass
                                // and in the descriptor pass below.
                                if (equalsIgnoreCaseNullable(toUpper(coloumhname), "ID")) {
                                    continue;
                                }
                                // Here labeltext is the column's current name, the first operand
                                // of CHANGE.
                                String labeltext = htmlEscape(oldfield[i]);
                                String type_field = htmlEscape(field_type[i]);
                                String ColoumLength = htmlEscape(length[i]);


                                if (equalsIgnoreCaseNullable(type_field, "DECIMAL")) {
                                    type_field = " DECIMAL(14,2) NOT NULL DEFAULT '0'";
                                } else if (equalsIgnoreCaseNullable(type_field, "BOOL")) {
                                    type_field = " TINYINT( 1 ) NOT NULL DEFAULT '0'";
                                } else if (equalsIgnoreCaseNullable(type_field, "THREESTATES")) {
                                    type_field = " TINYINT( 1 ) NOT NULL DEFAULT -1";
                                } else if (equalsIgnoreCaseNullable(type_field, "LIST")) {
                                    type_field = " VARCHAR( " + ColoumLength + ") NOT NULL DEFAULT ''";
                                } else if (isNotBlank(ColoumLength)) {
                                    type_field = type_field + "(" + ColoumLength + ") NULL";
                                } else {
                                    type_field = type_field + " NULL";
                                }
                                // The same validation as the add action, and again all rows are
                                // checked before the ALTER runs.
                                if ((field_type[i] != null && !field_type[i].matches("[A-Za-z]*"))
                                    || (isNotBlank(ColoumLength) && !ColoumLength.trim().matches("\\d+"))) {
                                    throwException("Invalid Field Type or Length");
                                }
                                // For example, old Notes, new Remarks and VARCHAR 40 give "CHANGE
                                // `Notes` `Remarks` VARCHAR(40) NULL ,".
                                AlterFields = AlterFields + "CHANGE `" + labeltext + "` `" + htmlEscape(coloumhname) + "` " + type_field + " ,";
                            }

                            AlterFields = removeTrailingChar(AlterFields, ',');


                            // If this ALTER throws, the descriptor loop never runs, so no
                            // descriptor row is changed.
                            Database.executeUpdate(AlterFields);
                            // A second loop is needed because the first replaced type_field with
                            // the SQL definition, while DataType stores the plain keyword.
                            for (int i = 0; i < fieldCount; i++) {

                                String coloumhname = htmlEscape(field[i]);
                                if (equalsIgnoreCaseNullable(toUpper(coloumhname), "ID")) {
                                    continue;
                                }
                                // The old name finds the descriptor row, and FieldName is then set
                                // to the new name in the same statement.
                                String Label = htmlEscape(oldfield[i]);
                                String labeltext = replaceIn("_", " ", coloumhname);
                                String type_field = htmlEscape(field_type[i]);
                                String ColoumLength = htmlEscape(length[i]);
                                String _listValues=htmlEscape(au_listValues[i]);
                                if (isBlank(ColoumLength)) {
                                    ColoumLength = "NULL";
                                }
                                // ShowSearch, ShowView, ShowOnPrintOut and DisplayOrder are left
                                // as they were, so an edit keeps a field's flags and position.
                                Database.executeUpdate("UPDATE `" + TableFields + "` SET "
                                    + "`FieldLabel` = '" + labeltext + "',"
                                    + "`FieldName` = '" + coloumhname + "',"
                                    + "`DataType` = '" + type_field + "',"
                                    + "`Length` = " + ColoumLength + ","
                                    + "`ListValues` = '" + _listValues + "'"
                                    + " where `FieldName` = '" + Label + "'  ");
                            }
                            logActivity( request,  userContext, Database, translate2(userContext,"Updated")+" "+translate2(userContext,"Fields")+" "+translate2(userContext,"in")+":" + PageTitle);
                            userContext.setNotice("Specified Fields updated");
                        } else {
                            throwException("Fields not provided");
                        }

                    } catch (SQLException e) {
                        logSqlError(Database.getLastError(), e, userContext, getServletName());
                    } catch (Exception e) {
                        userContext.setError(e.getMessage());
                    }
                    appendReply(Response_Text, userContext, null);
                    
                }
                // Handles the listing's checkboxes and order boxes: fu names the descriptor
                // column, val is its new value, and fieldname picks the row. If val is blank, the
                // order parameter is used instead.
                if (isNotNullString(getParamString(request, "efp")) ||
                        isNotNullString(getParamString(request, "editfieldorder"))) {

                    try {
                        String table_fields = "`" + TableFields + "`";

                        String fieldname = getCleanParam(request, "fieldname");
                        String fu = getCleanParam(request, "fu");
                        String val = getCleanParam(request, "val");
                        if (isBlank(val)) {
                            val = getCleanParam(request, "order");
                        }
                        // A request whose column name equals the field name is refused. If
                        // fieldname is null, the call throws NullPointerException, which the
                        // generic catch reports through setError.
                        if (fieldname.equalsIgnoreCase(fu)) {
                            throw new Exception("Wrong data entry");
                        }
                        // Sets the descriptor column named by fu to val on the row whose FieldName
                        // matches; checkboxes send 1 or 0, and the order box sends its text.
                        Database.executeUpdate("UPDATE " + table_fields + " SET ".replace(";", "") + "`" + fu + "` = '" + val + "'" + " where `FieldName` = '" + fieldname + "'  ");
                    } catch (SQLException e) {
                        logSqlError(Database.getLastError(), e, userContext, getServletName());
                    } catch (Exception e) {
                        userContext.setError(e.getMessage());
                    }
                    appendReply(Response_Text, userContext, null);
                    
                }
                // Builds the HTML table of existing fields that loadtablestructure loads into the
                // exisitngfields div.
                if (isNotNullString(getParamString(request, "getfields"))) {
                    // The page script passes its own prefix, so links in the rows call functions
                    // that exist on the page.
                    if (isNotNullString(getParamString(request, "scriptname"))) {
                        scriptname = getSanitizedParam(request, "scriptname");
                    }
                    String text = "";
                    try {
                        // Rows come out in DisplayOrder ascending, the value edited in the last
                        // column of each row.
                        QueryResult rs = Database.executeQuery(
                            "SELECT * FROM `" + TableFields + "` order by `DisplayOrder` asc");
                        text += "<div class=\"scrolldiv table-responsive\"><table class=\"table table-condensed table-striped table-hover\" ><thead><tr><th></th>             <th>" + translateLabel(userContext,"Field Name")
                            + "</th>"
                            + "    <th>" + translateLabel(userContext,"Data Type") + "</th>"
                            + "    <th>" + translateLabel(userContext,"Length") + "</th>"
                            + "<th>" + translateLabel(userContext,"List Values")+"</th>"     
                            + "       <th title=\"Show In Search Forms\">" + translateLabel(userContext,"In Search") + "</th>"
                            + "<th title=\"Show When View the table data\">" + translateLabel(userContext,"In Views") + "</th>"

                            + "<th title=\"Show On Transaction Printouts\">" + translateLabel(userContext,"On Print Outs") + "</th>"
                            + "<th>" + translateLabel(userContext,"Display Order") + "</th>" + "</tr>"
                            + "             </thead>"
                            + "<tbody>";

                        while (rs.next()) {
                            String length2 = "";
                            String fieldname = rs.getString("DataType");
                            // A length only shows when it is positive, so a NULL or zero length
                            // displays blank.
                            if (rs.getInt("Length") > 0) {
                                length2 = rs.getString("Length");
                            }
                            // Maps stored types to display names: BOOL shows as BOOL with no
                            // length, VARCHAR as STRING and real as DECIMAL. The edit script turns
                            // STRING back into VARCHAR before it selects the type.
                            if (equalsIgnoreCaseNullable(toUpper(fieldname), "BOOL")) {
                                fieldname = "bool";
                                length2 = "";

                            }
                            if (equalsIgnoreCaseNullable(fieldname, "VARCHAR")) {
                                fieldname = "STRING";
                            }
                            if (equalsIgnoreCaseNullable(fieldname, "real")) {
                                fieldname = "DECIMAL";
                            }
                            // The edit link removes its own row and calls editdatasourcefield with
                            // name, type, length and list values; the delete link calls
                            // deldatasourcefield. Each checkbox and the order box sends an efp
                            // request with rpMode 5 that writes one descriptor column.
                            text += "<tr><td>"
                                + "<a onclick=\"" + "$(this).parent().parent().remove(); " + scriptname + "" + "editdatasourcefield('" + rs.getString("FieldName") + "','" + toUpper(fieldname) + "','" + length2 + "','"+ htmlEscape(rs.getString("ListValues"))+ "');\" title=\"Edit Field: " + rs.getString("FieldName") + "\">"
                                + "<i class=\"taskicon fa fa-pencil\"/>"
                                + "</a>"
                                + "<a onclick=\"" + scriptname + "" + "deldatasourcefield('" + rs.getString("FieldName") + "','" + toUpper(fieldname) + "','" + length2 + "');\" title=\"Delete Field: " + rs.getString("FieldName") + "\">"
                                + "<i class=\"taskicon red fa fa-times \"  />"
                                + "</a>"
                                + "</td>"
                                + "<td>" + rs.getString("FieldName") + "</td>"
                                + "<td>" + toUpper(fieldname) + "</td>"
                                + "<td>" + length2 + "</td>"
                                +"<td>"+rs.getString("ListValues")+"</td>"
                                + "<td><input cbig=\"1\" type=\"checkbox\" value=\"1\" onchange=\"$.ajax('Admin_Sett_CustFields6.jsp?efp=1&fu=ShowSearch&rpMode=5&fieldname=" + rs.getString("FieldName") + "&val='+(this.checked?1:0))\" " + (rs.getInt("ShowSearch") == 1 ? " checked " : "") + " /></td>"
                                + "<td><input cbig=\"1\" type=\"checkbox\" value=\"1\" onchange=\"$.ajax('Admin_Sett_CustFields6.jsp?efp=1&fu=ShowView&rpMode=5&fieldname=" + rs.getString("FieldName") + "&val='+(this.checked?1:0))\" " + (rs.getInt("ShowView") == 1 ? " checked " : "") + " /></td>"
                                + "<td><input cbig=\"1\" type=\"checkbox\" value=\"1\" onchange=\"$.ajax('Admin_Sett_CustFields6.jsp?efp=1&fu=ShowOnPrintOut&rpMode=5&fieldname=" + rs.getString("FieldName") + "&val='+(this.checked?1:0))\" " + (rs.getInt("ShowOnPrintOut") == 1 ? " checked " : "") + " /></td>"
                                + "<td><input type=\"text\"  value=\"" + rs.getString("DisplayOrder") + "\" onchange=\"$.ajax('Admin_Sett_CustFields6.jsp?efp=1&fu=DisplayOrder&rpMode=5&fieldname=" + rs.getString("FieldName") + "&val='+this.value)\"  size=\"2\" maxlength=\"2\" /></td>"
                                + "</tr>";
                        }

                        // Closing tags and content are appended only when the loop finishes. On an
                        // exception, nothing built so far is sent and the message goes to the
                        // userContext error.
                        appendString(Response_Text, text + "</tbody></table></div>");
                    } catch (Exception e) {
                        userContext.setError(e.getMessage());
                    }

                }












                break;
            }
            default: {

                // Appends an empty string; the page output starts with the next append.
                appendString(Response_Text,"");
              // The add form sends addfieldstotable and starts with no rows; each "+ Add field"
              // click appends a row with field[], the type select, length[], ListValues[] and
              // three checkboxes. The edit form sends edittablefields and stays hidden until
              // editdatasourcefield fills it.
              appendString(Response_Text,"<div id=\"" + scriptname + "datasourceedit\" class=\"datasourcedivs\" >"
                    + "<h3>" + translateLabel(userContext,"Existing Fields") + "</h3>"
                    + " \t<div id=\"" + scriptname + "exisitngfields\" >"
                    + "</div>"
                    + "<form id=\"" + scriptname + "editid\"   rpMode=\"4\" id=\"" + scriptname + "regeditform\" resetHandler=\"" + scriptname + "createreset2\"  action=\"Admin_Sett_CustFields6.jsp\" method=\"post\" class=\"hideonprint \" >"
                    + "<input name=\"addfieldstotable\" type=\"hidden\" value=\"1\" />"
                    + "<input name=\"Table\" type=\"hidden\" id=\"" + scriptname + "tablenameedit\" value=\"Table\" />"
                    + "<input id=\"" + scriptname + "Description\" value=\"\" name=\"Description\" type=\"hidden\" />"
                    + "<label class='right'>" + translateLabel(userContext,"Additional Fields ") + "<a  onclick=\"$('#" + scriptname + "tablefields2').append('<tr> <td><input maxlength=\\'60\\' name=\\'field[]\\' class=\\'valid\\' required errmsg=\\'Enter A field name\\'  type=\\'text\\' onchange=\\'" + scriptname + "checkexistingfields(this)\\' /></td> <td>'+" + scriptname + "type+'</td><td class=\\'datatypelenght\\'><input name=\\'length[]\\' type=\\'text\\' size=\\'4\\'  class=\\'datatypelenghtinput\\'  /></td><td class=\\'listvalues\\'><input name=\\'ListValues[]\\' type=\\'text\\' size=\\'4\\'  class=\\'listvaluesinput\\'  /></td>  <td>" + renderCheckbox("ShowSearch[]") + "</td><td>" + renderCheckbox("ShowView[]") + "</td><td>" + renderCheckbox("ShowOnPrintOut[]") + "</td>  <td><span class=\\'link underline redcolor\\' onclick=\\'$(this).parent().parent().remove()\\'><i class=\\'taskicon red fa fa-times \\'  /></span></td> </tr>')\">+ Add field</a></label>"
                    + "\t<div >"
                    + "<table class=\"table table-condensed table-striped\" >"
                    + "<thead>"
                    + "<tr>"
                    + "<th>" + translateLabel(userContext,"Field Name") + "</th>"
                    + "<th>" + translateLabel(userContext,"Data Type") + "</th>"
                    + "<th>" + translateLabel(userContext,"Length") + "</th>"
                    +"<th>" + translateLabel(userContext,"List Values") + "</th>"     
                    + "<th title=\"Show In Search Forms\">" + translateLabel(userContext,"In Search") + "</th>"
                    + "<th title=\"Show When View the table data\">" + translateLabel(userContext,"In Views") + "</th>"
                    + "<th title=\"Show On Transaction Printouts\">" + translateLabel(userContext,"On Print Outs") + "</th>"

                    + "<th></th>"

                    + "</tr>"
                    + "</thead>"
                    + "<tbody  id=\"" + scriptname + "tablefields2\">"
                    + "</tbody>"
                    + "</table>"
                    + "</div>"
                    + "<p > <input  class=\"btn btn-primary pull-right\" type=\"submit\" value=\"Save Added Fields\" /></p>"
                    + "</form>"
                    + "<form style=\" display: none;\" id=\"" + scriptname + "editfiled\"   rpMode=\"4\"  id=\"" + scriptname + "regeditform\" resetHandler=\"" + scriptname + "createreset3\"  action=\"Admin_Sett_CustFields6.jsp\" method=\"post\" class=\"hideonprint \" >"
                    + "<input name=\"edittablefields\" type=\"hidden\" value=\"1\" />"
                    + "<input name=\"Table\" type=\"hidden\" id=\"" + scriptname + "tablenameedit3\" value=\"\" />"
                    + "<input id=\"" + scriptname + "Description3\" value=\"\" name=\"Description\" type=\"hidden\" />"
                    + "\t<div >"
                    + "<table class=\"table table-condensed table-striped\" >"
                    + "<thead>"
                    + "<tr>"
                    + "<th>" + translateLabel(userContext,"Field Name") + "</th>"
                    + "<th>" + translateLabel(userContext,"Data Type") + "</th>"
                    + "<th>" + translateLabel(userContext,"Length") + "</th>"
                    + "<th>" + translateLabel(userContext,"List Values") + "</th>"
                    + "</tr>"
                    + "</thead>"
                    + "<tbody  id=\"" + scriptname + "tablefields3\">"
                    + "</tbody>"
                    + "</table>"
                    + "</div>"
                    + "<p > <input  class=\"btn btn-primary pull-right\" type=\"submit\" value=\"Save Edited Field(s)\" /></p>"
                    + "</form>"
                    + "</div>"
                    + "     \n"
                    + "   \n"
                    + "   \n"
                    + "<script> ");
                // Goes inside the opened script element, before the other script code, and defines
                // the existingfields array that checkexistingfields checks against.
                writeExistingFieldsScript(Response_Text,scriptname,  Database) ;
                // checkexistingfields clears a new name already found, upper-cased, among the
                // services columns, and otherwise passes it through ATOZatoz_0to9. defaultdatatpe
                // fills the 30 default for VARCHAR and LIST, allows a length only for DECIMAL,
                // VARCHAR and LIST, and allows list values only for LIST. editdatasourcefield
                // fills oldfield and field with the same name, and deldatasourcefield asks for
                // confirmation before posting deletefield with rpMode 5. The script ends by
                // calling loadtablestructure, so the listing loads when the page opens.
                appendString(Response_Text,"\tvar " + scriptname + "" + "type='"
                    + "<select class=\"valid\" required onchange=\"" + scriptname + "" + "defaultdatatpe(this)\" errmsg=\"Select The Fields DataType\" name=\"field_type[]\"> <option value=\"\">"+
                    translateLabel(userContext,"Select")+"</option>"
                    + "<optgroup label=\"DATE and TIME\"><option value=\"DATE\">"+translateLabel(userContext,"Date")+"</option><option value=\"DATETIME\">"+translateLabel(userContext,"DateTime")+"</option></optgroup>"
                    + "<optgroup label=\"TEXT/STRING\"><option value=\"VARCHAR\" default=\"30\">"+translateLabel(userContext,"Text")+"</option><option value=\"TEXT\">"+translateLabel(userContext,"Large Text")+"</option><option value=\"LIST\" default=\"30\">"+translateLabel(userContext,"List")+"</option></optgroup>"
                    + "<optgroup label=\"NUMERIC\"><option value=\"INT\">"+translateLabel(userContext,"Integer")+"</option><option value=\"DECIMAL\">"+translateLabel(userContext,"Decimal")+"</option></optgroup>"
                    + "<optgroup label=\"BOOLEAN\"><option value=\"BOOL\">Boolean(YES/NO)</option><option value=\"THREESTATES\">"+translateLabel(userContext,"Three States")+"</option></optgroup></select>';\n" 
                    + "function " + scriptname + "checkexistingfields(caller)\n"
                    + "{\n"
                    + "  if($.inArray($(caller).val().toUpperCase(), " + scriptname + "" + "existingfields)!=-1)\n"
                    + "      {\n"
                    + " alert(\"Field \"+$(caller).val()+\" already exist in   "+userContext.getServiceLabel()+" Main Table\")\n"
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
                    + "    " + scriptname + "" + "lenghtfiled=['DECIMAL','VARCHAR','LIST'];\n"
                    + "\tfunction " + scriptname + "" + "defaultdatatpe(obj)\n"
                    + "\t {\n"
                    + "\t//get the child\n"
                    + "\tvar data=$(obj.options[obj.selectedIndex]).attr('default');\n"
                    + "\tif(data && data!='undefined'); else data=\"\";\n"
                    + "  var leninput=$(obj).parent().parent().children('.datatypelenght').eq(0).children('.datatypelenghtinput');\n"
                    + " if(data=='' ) leninput.val(data);\n"
                    + " if(leninput.val()=='' && data!='' ) leninput.val(data);\n"
                    + " var labea=$(obj.options[obj.selectedIndex]).attr('value');"
                    + " if($.inArray(labea, " + scriptname + "" + "lenghtfiled)!=-1) $(obj).parent().parent().children('td').eq(2).children('input').removeAttr('readonly');"
                    + " else $(obj).parent().parent().children('td').eq(2).children('input').attr('readonly','readonly');"
                    +"   if(labea=='LIST') $(obj).parent().parent().children('td').eq(3).children('input').removeAttr('readonly');"
                    +"   else $(obj).parent().parent().children('td').eq(3).children('input').attr('readonly','readonly');"
                    + "\t // alert(data);\n"
                    + "\t }\n"
               
                    +"\t\n"
                    + "function " + scriptname + "createreset2()\n"
                    + "\t {\n"
                    + "$('#" + scriptname + "tablefields2').empty();\n"
                    + " " + scriptname + "loadtablestructure();\n"
                    + "\t }\n"
                    + "function " + scriptname + "createreset3()\n"
                    + "\t {\n"
                    + "$('#" + scriptname + "tablefields3').empty();\n"
                    + " " + scriptname + "loadtablestructure();\n"
                    + "$('#"+scriptname+"editid').show();\n"
                    + "  //show edit form\n"
                    + " $('#"+scriptname+"editfiled').hide();\n"
                    + "\t }\n"
                    + "function " + scriptname + "loadtablestructure()\n"
                    + "     {\n"
                    + "pU.geturl('Admin_Sett_CustFields6.jsp?getfields=1&rpMode=5&scriptname=" + scriptname + "'"
                    + "     ,'" + scriptname + "exisitngfields');\n"
                    + "     }\n"
                    + "function " + scriptname + "editdatasourcefield(field,type,len,listvalues)\n"
                    + "{//hide adfield form\n"
                    + "$('#"+scriptname+"editid').hide();\n"
                    + "  //show edit form\n"
                    + " $('#"+scriptname+"editfiled').show();\n"
                    + " //$(this).parent().parent().remove();\n"
                    + "  //update form\n"
                    + "   //\"" + scriptname + "tablenameedit3\"\n"
                    + "    // \"" + scriptname + "Description3\"\n"
                    + "    tablrow=$('<tr> <td><input name=\\'oldfield[]\\'  type=\\'hidden\\' /><input  name=\\'field[]\\' class=\\'valid\\' required errmsg=\\'Enter A field name\\'  type=\\'text\\' maxlength=\\'60\\' onchange=\\'" + scriptname + "checkexistingfields(this)\\' /></td> <td>'+" + scriptname + "" + "type+'</td><td class=\\'datatypelenght\\'><input name=\\'length[]\\' type=\\'text\\' size=\\'4\\' class=\\'datatypelenghtinput\\'  /></td><td class=\\'listvalues\\'><input name=\\'ListValues[]\\' type=\\'text\\' size=\\'4\\'  class=\\'listvaluesinput\\'  /></td>  </tr>');\n"
                    + "$('#" + scriptname + "tablefields3').append(tablrow);\n"
                    + "  //inputs=$('input','#" + scriptname + "tablefields3');\n"
                    + "  inputs=$('input',tablrow);\n"
                    + " // alert(inputs.size());\n"
                    + "  $(inputs[0]).val(field);\n"
                    + "  $(inputs[1]).val(field);\n"
                    + "  $(inputs[2]).val(len);\n"
                    +"  $(inputs[3]).val(listvalues);\n"
                    + "  // inputs=$('select','#" + scriptname + "tablefields3').eq(0);\n"
                    + "   inputs=$('select',tablrow).eq(0);\n"
                    + "   if(type=='STRING') type='VARCHAR';\n"
                    + "   inputs.val(type);\n"
                    + "   inputs.change();\n"

                    + "}\n"
                    + "   function " + scriptname + "deldatasourcefield(field,type,len)\n"
                    + "   {\n"
                    + " if(confirm('Are you sure you want to delete the Field Coloum: '+field+' ? \\nthis will delete the entire data in that coloum for all records in the table'))\n"
                    + " {\n"
                    + "var obj={\n"
                    + "\t\tField:field,\n"
                    + "save:1,\n"
                    + "deletefield:'1',\n"
                    + "rpMode:'5'\n"
                    + "}\n"
                    + "$.post('Admin_Sett_CustFields6.jsp', obj,\n"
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
                    + "     "+scriptname + "loadtablestructure();\n"
                    + "     }\n"
                    + "     else {pU.showErrorAlert(\"Error Occured Accessing The Server\")}\n"

                    + "  },\"xml\"\n"
                    + ");\n"
                    + " }\n"
                    + "   }\n"
                    + "   \n"
                    + "      " + scriptname + "loadtablestructure();\n"
                    + "</script>"
                    );
                break;
            }



        }
        // Runs for every rpMode, including after the delete action has already written its XML
        // reply, and passes the gathered text together with rpMode.
        renderResponse( request,  response,  Database,  userContext,translateLabel(userContext,"Manage")+" "+userContext.getServiceLabel()+" "+translateLabel(userContext,"Additional Information Fields"), Response_Text, rpMode);
    }

    // Emits a JS array of the upper-cased column names of the main services table.
    @SneakyThrows
    public void writeExistingFieldsScript(StringBuilder Response_Text,String scriptname,MySqlDatabase Database)
    {
        // Reads the columns of the main services table, not the services_cust table this page
        // alters.
        String Table = "`services`";
        // '__ID' goes into the array before any real column names.
        appendString(Response_Text,"    var "+scriptname+"existingfields=[];\n"+
            "  "+scriptname+"existingfields.push('__ID');//ID\n"
            + "   \n");

        // Only the result metadata is used, and at most one row is fetched. If the query throws,
        // @SneakyThrows lets the checked SQLException leave this method without a throws clause.
        ResultSetMetaData metaData = Database.executeQuery("SELECT * FROM " + Table + " limit 0,1").getMetaData();
        int count = metaData.getColumnCount();
        String columnName;
        // JDBC column indexes start at 1, so the loop runs from 1 to count inclusive.
        for (int i = 1; i <= count; i++) {
            columnName = metaData.getColumnName(i);
            // Names are upper-cased because checkexistingfields compares the upper-cased input
            // against this array.
            appendString(Response_Text,scriptname+"existingfields.push('" + columnName.toUpperCase() + "');\n");
        }
    }
   
    // Returns a fixed description string.
    @Override
    public String getServletInfo() {
        return "Servlet/Page Admin_Sett_CustFields6";
    }
}
