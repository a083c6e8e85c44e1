/*
 * Manages custom columns on the staff_cust table and keeps one descriptor row per column in
 * staff_cust_fields. The rpMode parameter selects the behavior: modes 4 and 5 run action handlers
 * that alter the table and its descriptors or return an HTML listing of them, and any other value
 * except 1 to 3 renders the editor page, whose generated script posts back to this same servlet.
 * That script first receives the staff table's column names from writeExistingFields so clashing
 * names are rejected in the browser, then loads the listing with getfields. Descriptor writes run
 * only after the ALTER TABLE statement has returned without throwing. Every branch appends to one
 * StringBuilder that renderResponse receives together with the mode.
 */
import java.sql.ResultSetMetaData;
import java.sql.SQLException;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import lombok.SneakyThrows;

/**
 * Mapped under both the bare name and the .jsp name; every URL built by the page and its script
 * uses the .jsp form.
 */
@WebServlet(name = "Admin_Sett_CustFields2", urlPatterns = {"/Admin_Sett_CustFields2", "/Admin_Sett_CustFields2.jsp"})
public class CustomFieldsSettingsServlet extends BaseServlet {

    // Handles every request to this servlet. Within modes 4 and 5, each action flag is tested on
    // its own, so a request carrying several flags runs each matching action in the order delete,
    // add, edit, reorder, list, and all of them write into the same Output.
    @Override
    public void processRequest(HttpServletRequest request, HttpServletResponse response, MySqlDatabase db, UserContext user) {
        renderPage(request, response, user, db);
        hasModuleAccess(request, user, db, "182", true);

        // The script name prefixes every element id and JavaScript function the page emits, so
        // each generated name can be found again by the callbacks that refer to it.
        String datasourcever = getScriptName(request);

        StringBuilder Output = new StringBuilder();
        // Values 1 to 3 produce no body, 4 and 5 run the actions, and any other value renders the
        // editor page.
        int RpMode = getIntParam(request, "rpMode");

        // FunctionName appears only in activity-log text.
        String FunctionName = user.getStaffLabel() + " Add Fields";
        // DataTable holds the actual custom columns; FieldsTable holds one descriptor row per
        // column, matched to it by FieldName.
        String DataTable = "staff_cust";
        String FieldsTable = "staff_cust_fields";
        switch (RpMode) {
            case 1:
            case 2:
            // These modes append nothing, so renderResponse gets only the title and an empty
            // Output.
            case 3: {
                break;
            }
            // field actions: delete, add, edit, reorder and list
            case 4:
            case 5: {

                // Drops the column first and its descriptor row second, then answers with a single
                // reply element whose Status and Error attributes the page's delete callback
                // reads.
                if (isNotNullString(getParamString(request, "deletefield"))) {
                    String Msg = "";
                    try {
                        String Field = getParam(request, "Field");
                        if (isBlank(Field)) {
                            // A blank Field goes to throwException; the generic catch below turns
                            // any non-SQL exception into a Status 0 reply carrying the message as
                            // both Error and Msg.
                            throwException("No Field  Provided");
                        }
                        // If the DROP raises SQLException, the DELETE after it never runs, so the
                        // descriptor row stays in place.
                        db.executeUpdate("ALTER TABLE `" + DataTable + "` DROP `" + escapeName(Field) + "`");
                        db.executeUpdate("DELETE FROM `" + FieldsTable + "` WHERE `FieldName` = '" + escapeText(Field) + "' ");

                        logActivity(request, user, db, translate2(user, "Removed") + " " + translate2(user, "Field") + " " + Field + " " + translate2(user, "from") + ":" + FunctionName);

                        user.setNotice("Specified Field  Deleted");
                        Msg = "<reply ";
                        Msg += "Status=\"1\" ";
                        Msg += "Msg=\"Specified Field  Deleted\" ";
                        Msg += " />";
                    } catch (SQLException ex) {
                        // SQL failures are only logged here, and Msg keeps its empty initial
                        // value, so appendAlert receives an empty string.
                        logSqlError(db.getLastQuery(), ex, user, getServletName());
                    } catch (Exception ex) {
                        Msg = "<reply ";
                        Msg += "Status=\"0\" ";
                        Msg += "Error=\"" + (ex.getMessage()) + "\" ";
                        Msg += "Msg=\"" + (ex.getMessage()) + "\" ";
                        Msg += " />";
                    }
                    appendAlert(Output, Msg);
                    // The reply is finished here, but control continues through the remaining flag
                    // checks and on to renderResponse.
                    finishResponse(response, Output);
                }

                // Adds several columns at once: the parallel arrays are read by index, all ADD
                // clauses go into one ALTER TABLE, and all descriptor rows go into one multi-row
                // INSERT.
                if (isNotNullString(getParamString(request, "addfieldstotable"))) {
                    try {
                        String[] FieldName = getParamValues(request, "field[]");
                        String[] DataType = getParamValues(request, "field_type[]");
                        String[] Length = getParamValues(request, "length[]");
                        String[] ShowSearch = getParamValues(request, "ShowSearch[]");
                        String[] ShowView = getParamValues(request, "ShowView[]");
                        String[] ListValues = getParamValues(request, "ListValues[]");

                        // The count comes from field[] alone; every other array is indexed with
                        // the same k, so each must have at least as many entries.
                        int NumberOf = lengthOf(FieldName);
                        if (NumberOf > 0) {
                            String qry1 = "  ALTER TABLE `" + DataTable + "` ";
                            String qry2 = "INSERT INTO `" + FieldsTable + "` (`FieldLabel` ,`FieldName` ,`DataType` ,`Length` ,`ShowSearch` ,`ShowView`,`ListValues`) VALUES ";
                            String FName = "";
                            for (int k = 0; k < NumberOf; k++) {
                                FieldName[k] = htmlEscape(FieldName[k]);
                                // FName becomes the FieldLabel stored in the descriptor row, while
                                // FieldName[k] names the column itself.
                                FName = replaceIn("_", " ", FieldName[k]);
                                // A field named ID in any letter case is skipped entirely, so it
                                // gets neither an ADD clause nor a descriptor row.
                                if (equalsIgnoreCaseNullable(toUpper(FieldName[k]), "ID")) {
                                    continue;
                                }
                                // sqlLength throws IllegalArgumentException for a non-digit length
                                // such as "12a", while "12" passes. Both queries run only after
                                // the loop, so a bad length in any row stops the action before any
                                // SQL executes.
                                Length[k] = sqlLength(htmlEscape(Length[k]));
                                // DECIMAL, BOOL and THREESTATES ignore the submitted length and
                                // use fixed definitions; THREESTATES differs from BOOL only in its
                                // -1 default. Example: name Shoe_Size, type INT, length 3 falls to
                                // the generic branch and adds "ADD `Shoe_Size` INT(3) NULL ,".
                                if (equalsIgnoreCaseNullable(htmlEscape(DataType[k]), "DECIMAL")) {
                                    qry1 += "ADD `" + escapeName(FieldName[k]) + "` " + " DECIMAL(14,2) NOT NULL DEFAULT '0'" + " ,";
                                } else if (equalsIgnoreCaseNullable(htmlEscape(DataType[k]), "BOOL")) {
                                    qry1 += "ADD `" + escapeName(FieldName[k]) + "` " + " TINYINT( 1 ) NOT NULL DEFAULT '0'" + " ,";
                                } else if (equalsIgnoreCaseNullable(htmlEscape(DataType[k]), "THREESTATES")) {
                                    qry1 += "ADD `" + escapeName(FieldName[k]) + "` " + " TINYINT( 1 ) NOT NULL DEFAULT -1" + " ,";
                                } else if (equalsIgnoreCaseNullable(htmlEscape(DataType[k]), "LIST")) {
                                    qry1 += "ADD `" + escapeName(FieldName[k]) + "` " + " VARCHAR( " + Length[k] + ") NOT NULL DEFAULT ''" + " ,";
                                } else if (isNotBlank(Length[k])) {
                                    // Any other type name must pass sqlType, which allows letters
                                    // only, before it is placed in the statement.
                                    qry1 += "ADD `" + escapeName(FieldName[k]) + "` " + sqlType(htmlEscape(DataType[k])) + "(" + Length[k] + ") NULL" + " ,";
                                } else {
                                    qry1 += "ADD `" + escapeName(FieldName[k]) + "` " + sqlType(htmlEscape(DataType[k])) + " NULL" + " ,";
                                }

                                ShowSearch[k] = htmlEscape(ShowSearch[k]);
                                ShowView[k] = htmlEscape(ShowView[k]);
                                ListValues[k] = htmlEscape(ListValues[k]);
                                // A blank flag is stored as "0", so each descriptor row gets a
                                // value for both columns.
                                if (isBlank(ShowSearch[k])) {
                                    ShowSearch[k] = "0";
                                }
                                if (isBlank(ShowView[k])) {
                                    ShowView[k] = "0";
                                }
                                DataType[k] = htmlEscape(DataType[k]);
                                // A blank length becomes the SQL literal NULL, which is why Length
                                // is concatenated unquoted in the VALUES tuple below; any other
                                // value has already passed the digits-only check.
                                if (isBlank(Length[k])) {
                                    Length[k] = "NULL";
                                }
                                qry2 += "('" + escapeText(FName) + "','" + escapeText(FieldName[k]) + "', '" + escapeText(DataType[k]) + "', " + Length[k] + ", '" + escapeText(ShowSearch[k]) + "', '" + escapeText(ShowView[k]) + "', '" + escapeText(ListValues[k]) + "') ,";
                            }
                            // Each clause and each tuple ends in a comma, so the last one is
                            // trimmed before execution.
                            qry1 = removeTrailingChar(qry1, ',');
                            qry2 = removeTrailingChar(qry2, ',');
                            db.executeUpdate(qry1);
                            // An INSERT affecting zero rows is reported as a failure, although the
                            // ALTER has already been applied by then.
                            if (db.executeUpdate(qry2) == 0) {
                                throwException("Could Not Alter Table Reason: ");
                            }

                            logActivity(request, user, db, translate2(user, "Added") + " " + translate2(user, "Fields") + " " + translate2(user, "to") + ":" + FunctionName);
                            user.setNotice("Specified Fields added");
                        } else {
                            throwException("No Additional Fields Provided");
                        }
                    } catch (SQLException e) {
                        // SQL errors are logged; every other exception, including the validation
                        // errors from sqlLength and sqlType, is stored as the user's error
                        // message.
                        logSqlError(db.getLastQuery(), e, user, getServletName());
                    } catch (Exception e) {
                        user.setError(e.getMessage());
                    }

                    // The add, edit and reorder actions reply through appendReply with the user
                    // context instead of a hand-built reply element like the delete action's.
                    appendReply(Output, user, null);
                }

                // Renames and retypes existing columns. oldfield[] carries each column's current
                // name at the same index as its new definition, and the edit form fills it with
                // the name the field had when loaded.
                if (isNotNullString(getParamString(request, "edittablefields"))) {
                    try {
                        String Msg = "";
                        String[] oldFieldName = getParamValues(request, "oldfield[]");
                        String[] FieldName = getParamValues(request, "field[]");
                        String[] DataType = getParamValues(request, "field_type[]");
                        String[] Length = getParamValues(request, "length[]");
                        String[] ListValues = getParamValues(request, "ListValues[]");

                        int NumberOf = lengthOf(FieldName);
                        if (NumberOf > 0) {
                            //Update Table First
                            String qry1 = "                ALTER TABLE `" + DataTable + "` ";
                            String qry2 = "";
                            String FName = "";
                            // Builds one CHANGE clause per field, renaming oldFieldName[k] to
                            // FieldName[k] and applying the same type mapping as the add action.
                            // Example: old Notes, new Remarks, type TEXT, blank length gives
                            // "CHANGE `Notes` `Remarks` TEXT NULL ,".
                            for (int k = 0; k < NumberOf; k++) {
                                FieldName[k] = htmlEscape(FieldName[k]);
                                if (equalsIgnoreCaseNullable(toUpper(FieldName[k]), "ID")) {
                                    continue;
                                }
                                oldFieldName[k] = htmlEscape(oldFieldName[k]);
                                if (equalsIgnoreCaseNullable(htmlEscape(DataType[k]), "DECIMAL")) {
                                    qry1 += "CHANGE `" + escapeName(oldFieldName[k]) + "` `" + escapeName(htmlEscape(FieldName[k])) + "` " + " DECIMAL(14,2) NOT NULL DEFAULT '0'" + " ,";
                                } else if (equalsIgnoreCaseNullable(htmlEscape(DataType[k]), "BOOL")) {
                                    qry1 += "CHANGE `" + escapeName(oldFieldName[k]) + "` `" + escapeName(htmlEscape(FieldName[k])) + "` " + " TINYINT( 1 ) NOT NULL DEFAULT '0'" + " ,";
                                } else if (equalsIgnoreCaseNullable(htmlEscape(DataType[k]), "THREESTATES")) {
                                    qry1 += "CHANGE `" + escapeName(oldFieldName[k]) + "` `" + escapeName(htmlEscape(FieldName[k])) + "` " + " TINYINT( 1 ) NOT NULL DEFAULT -1" + " ,";
                                } else if (equalsIgnoreCaseNullable(htmlEscape(DataType[k]), "LIST")) {
                                    qry1 += "CHANGE `" + escapeName(oldFieldName[k]) + "` `" + escapeName(htmlEscape(FieldName[k])) + "` " + " VARCHAR( " + sqlLength(htmlEscape(Length[k])) + ") NOT NULL DEFAULT ''" + " ,";
                                } else if (isNotBlank(htmlEscape(Length[k]))) {
                                    qry1 += "CHANGE `" + escapeName(oldFieldName[k]) + "` `" + escapeName(htmlEscape(FieldName[k])) + "` " + sqlType(htmlEscape(DataType[k])) + "(" + sqlLength(htmlEscape(Length[k])) + ") NULL" + " ,";
                                } else {
                                    qry1 += "CHANGE `" + escapeName(oldFieldName[k]) + "` `" + escapeName(htmlEscape(FieldName[k])) + "` " + sqlType(htmlEscape(DataType[k])) + " NULL" + " ,";
                                }
                            }
                            qry1 = removeTrailingChar(qry1, ',');
                            // The column changes are applied before any descriptor row is touched,
                            // so an SQLException here leaves every descriptor row as it was.
                            db.executeUpdate(qry1);
                            //Update table Now
                            for (int k = 0; k < NumberOf; k++) {
                                if (equalsIgnoreCaseNullable(toUpper(FieldName[k]), "ID")) {
                                    continue;
                                }
                                FName = replaceIn("_", " ", FieldName[k]);
                                DataType[k] = htmlEscape(DataType[k]);
                                Length[k] = sqlLength(htmlEscape(Length[k]));
                                ListValues[k] = htmlEscape(ListValues[k]);
                                if (isBlank(Length[k])) {
                                    Length[k] = "NULL";
                                }
                                // Only the label, name, type, length and list values are
                                // rewritten; ShowSearch, ShowView and DisplayOrder keep their
                                // stored values because the single-column action below edits them.
                                qry2 = "UPDATE `" + FieldsTable + "` SET "
                                        + "`FieldLabel` = '" + escapeText(FName) + "',"
                                        + "`FieldName` = '" + escapeText(FieldName[k]) + "',"
                                        + "`DataType` = '" + escapeText(DataType[k]) + "',"
                                        + "`Length` = " + (Length[k]) + ","
                                        + "`ListValues` = '" + escapeText(ListValues[k]) + "'"
                                        + " where `FieldName` = '" + escapeText(oldFieldName[k]) + "'  ";
                                db.executeUpdate(qry2);
                            }
                            logActivity(request, user, db, translate2(user, "Updated") + " " + translate2(user, "Fields") + " " + translate2(user, "in") + ":" + FunctionName);
                            user.setNotice("Specified Fields updated");
                        } else {
                            throwException("Fields not provided");
                        }

                    } catch (SQLException e) {
                        logSqlError(db.getLastQuery(), e, user, getServletName());
                    } catch (Exception e) {
                        user.setError(e.getMessage());
                    }

                    appendReply(Output, user, null);
                }

                // Sets one descriptor column on one row: fu names the column, val gives its value
                // and fieldname picks the row. The listing's checkboxes send ShowSearch or
                // ShowView with 1 or 0, and its order box sends DisplayOrder with the typed text.
                if (isNotNullString(getParamString(request, "efp")) || isNotNullString(getParamString(request, "editfieldorder"))) {
                    try {
                        String ID = getCleanParam(request, "fieldname");
                        String fu = getCleanParam(request, "fu");
                        String val = getCleanParam(request, "val");
                        // Callers using the editfieldorder form can supply the value as order
                        // instead of val.
                        if (isBlank(val)) {
                            val = getCleanParam(request, "order");
                        }
                        // Throws when the column name equals the row's field name, ignoring case;
                        // for example, fieldname=Notes with fu=notes is refused.
                        if (ID.equalsIgnoreCase(fu)) {
                            throw new Exception("Wrong data entry");
                        }
                        String qry = "UPDATE `" + FieldsTable + "` SET "
                                + "`" + escapeName(fu) + "` = '" + escapeText(val) + "'"
                                + " where `FieldName` = '" + escapeText(ID) + "'  ";
                        db.execute(qry);
                    } catch (SQLException e) {
                        logSqlError(db.getLastQuery(), e, user, getServletName());
                    } catch (Exception e) {
                        user.setError(e.getMessage());
                    }

                    appendReply(Output, user, null);
                }

                // Returns the descriptor listing as an HTML table ordered by DisplayOrder; the
                // page's loadtablestructure function loads it into the exisitngfields container.
                if (isNotNullString(getParamString(request, "getfields"))) {
                    // The scriptname override is taken only when it consists of letters, digits,
                    // underscores and dollar signs, because it becomes the prefix of the
                    // JavaScript function names called from the rows below.
                    if (isNotNullString(getParamString(request, "scriptname")) && String.valueOf(getParam(request, "scriptname")).matches("[A-Za-z0-9_$]*")) {
                        datasourcever = getParam(request, "scriptname");
                    }
                    String cols = "";
                    try {
                        QueryResult rs = db.executeQuery("SELECT * FROM `" + FieldsTable + "` order by `DisplayOrder` asc");
                        cols = "<div class=\"scrolldiv table-responsive\"><table class=\"table table-condensed table-striped table-hover\" >"
                                + "<thead><tr>"
                                + "<th></th>  "
                                + "           <th>" + (translateLabel(user, "Field Name")) + "</th>"
                                + "    <th>" + (translateLabel(user, "Data Type")) + "</th>"
                                + "    <th>" + (translateLabel(user, "Length")) + "</th>"
                                + "<th>" + (translateLabel(user, "List Values")) + "</th>"
                                + "       <th title=\"Show In Search Forms\">" + (translateLabel(user, "In Search")) + "</th>"
                                + "<th title=\"Show When View the table data\">" + (translateLabel(user, "In Views")) + "</th>"
                                + "<th>" + (translateLabel(user, "Display Order")) + "</th>"
                                + "</tr>"
                                + "             </thead>"
                                + "<tbody>";

                        while (rs.next()) {
                            String Length = "";
                            String DataType = rs.getString("DataType");
                            // Length is shown only when the stored value is above zero, so a NULL
                            // or 0 length shows as blank.
                            if (rs.getInt("Length") > 0) {
                                Length = rs.getString("Length");
                            }
                            // These steps map stored types to display names. For example, a row
                            // with type varchar and length 30 is listed as STRING with 30, and
                            // editdatasourcefield maps STRING back to VARCHAR when it loads the
                            // edit form. BOOL hides its length, and real is shown as DECIMAL.
                            if (equalsIgnoreCaseNullable(toUpper(DataType), "BOOL")) {
                                DataType = "bool";
                                Length = "";
                            }
                            if (equalsIgnoreCaseNullable(DataType, "VARCHAR")) {
                                DataType = "STRING";
                            }
                            if (equalsIgnoreCaseNullable(DataType, "real")) {
                                DataType = "DECIMAL";
                            }
                            // The edit link removes its own row from the listing and passes name,
                            // type, length and list values to editdatasourcefield. The delete link
                            // calls deldatasourcefield, and each checkbox or order box posts an
                            // efp request with rpMode=5 as soon as it changes.
                            cols += "<tr>"
                                    + "<td>"
                                    + "<a onclick=\"$(this).parent().parent().remove(); " + datasourcever + "editdatasourcefield('" + (rs.getString("FieldName")) + "','" + (toUpper(DataType)) + "','" + (Length) + "','" + rs.getString("ListValues") + "');\" title=\"Edit Field: " + (rs.getString("FieldName")) + "\">"
                                    + "<i class=\"taskicon fa fa-pencil\"/>"
                                    + "</a>"
                                    + "<a onclick=\"" + datasourcever + "deldatasourcefield('" + (rs.getString("FieldName")) + "','" + (toUpper(DataType)) + "','" + (Length) + "');\" title=\"Delete Field: " + (rs.getString("FieldName")) + "\">"
                                    + "<i class=\"taskicon red fa fa-times \"  />"
                                    + "</a></td>"
                                    + "<td>" + (rs.getString("FieldName")) + "</td>"
                                    + "<td>" + (toUpper(DataType)) + "</td>"
                                    + "<td>" + (Length) + "</td>"
                                    + "<td>" + (rs.getString("ListValues")) + "</td>"
                                    + "<td><input cbig=\"1\" type=\"checkbox\" value=\"1\" onchange=\"$.ajax('Admin_Sett_CustFields2.jsp?efp=1&fu=ShowSearch&rpMode=5&fieldname=" + (rs.getString("FieldName")) + "&val='+(this.checked?1:0))\" " + (rs.getInt("ShowSearch") == 1 ? " checked " : "") + " /></td>"
                                    + "<td><input cbig=\"1\" type=\"checkbox\" value=\"1\" onchange=\"$.ajax('Admin_Sett_CustFields2.jsp?efp=1&fu=ShowView&rpMode=5&fieldname=" + (rs.getString("FieldName")) + "&val='+(this.checked?1:0))\" " + (rs.getInt("ShowView") == 1 ? " checked " : "") + " /></td>"
                                    + "<td><input type=\"text\"  value=\"" + (rs.getString("DisplayOrder")) + "\" onchange=\"$.ajax('Admin_Sett_CustFields2.jsp?efp=1&fu=DisplayOrder&rpMode=5&fieldname=" + (rs.getString("FieldName")) + "&val='+this.value)\"  size=\"2\" maxlength=\"2\" /></td>"
                                    + "</tr>";
                        }
                        // The table is closed only after every row has been added; any exception
                        // skips this append, so no listing is written and the message is stored as
                        // the user's error.
                        appendString(Output, cols + "</tbody></table></div>");
                    } catch (Exception ex) {
                        user.setError(ex.getMessage());
                    }
                }

                break;
            }
            // field editor page
            default: {
                appendString(Output, ""
                        + "");

                // Emits the editor markup with three parts. The first is the existing-fields
                // container. The second is the add form, which posts addfieldstotable and whose "+
                // Add field" link appends rows with inputs named field[], length[], ListValues[],
                // ShowSearch[] and ShowView[] to match the arrays the add action reads. The third
                // is the hidden edit form, which posts edittablefields. The script block opened at
                // the end is filled in by the calls below.
                appendString(Output, ""
                        + "<div id=\"" + (datasourcever) + "datasourceedit\" class=\"datasourcedivs\" >"
                        + "<h3>" + (translateLabel(user, "Existing Fields")) + "</h3>"
                        + " \t<div id=\"" + (datasourcever) + "exisitngfields\" >"
                        + "</div>"
                        + "<form id=\"" + (datasourcever) + "editid\"   rpMode=\"4\" id=\"" + (datasourcever) + "regeditform\" resetHandler=\"" + (datasourcever) + "createreset2\"  action=\"Admin_Sett_CustFields2.jsp\" method=\"post\" class=\"hideonprint \" >"
                        + "<input name=\"addfieldstotable\" type=\"hidden\" value=\"1\" />"
                        + "<input name=\"Table\" type=\"hidden\" id=\"" + (datasourcever) + "tablenameedit\" value=\"Table\" />"
                        + "<input id=\"" + (datasourcever) + "Description\" value=\"\" name=\"Description\" type=\"hidden\" />"
                        + "<label class='right'>" + (translateLabel(user, "Additional Fields ")) + "<a  onclick=\"$('#" + (datasourcever) + "tablefields2').append('<tr> <td><input maxlength=\\'60\\' name=\\'field[]\\' class=\\'valid\\' required errmsg=\\'Enter A field name\\'  type=\\'text\\' onchange=\\'" + (datasourcever) + "checkexistingfields(this)\\' /></td> <td>'+" + (datasourcever) + "type+'</td><td class=\\'datatypelenght\\'><input name=\\'length[]\\' type=\\'text\\' size=\\'4\\'  class=\\'datatypelenghtinput\\'  /></td><td class=\\'listvalues\\'><input name=\\'ListValues[]\\' type=\\'text\\' size=\\'4\\'  class=\\'listvaluesinput\\'  /></td>  <td>" + (renderCheckbox("ShowSearch[]")) + "</td><td>" + (renderCheckbox("ShowView[]")) + "</td> <td><span class=\\'link underline redcolor\\' onclick=\\'$(this).parent().parent().remove()\\'><i class=\\'taskicon red fa fa-times \\'  /></span></td> </tr>')\">+ Add field</a></label>"
                        + "\t<div >"
                        + "<table class=\"table table-condensed table-striped\" >"
                        + "<thead>"
                        + "<tr>"
                        + "<th>" + (translateLabel(user, "Field Name")) + "</th>"
                        + "<th>" + (translateLabel(user, "Data Type")) + "</th>"
                        + "<th>" + (translateLabel(user, "Length")) + "</th>"
                        + "<th>" + (translateLabel(user, "List Values")) + "</th>"
                        + "<th title=\"Show In Search Forms\">" + (translateLabel(user, "In Search")) + "</th>"
                        + "<th title=\"Show When View the table data\">" + (translateLabel(user, "In Views")) + "</th>"
                        + "<th></th>"
                        + "</tr>"
                        + "</thead>"
                        + "<tbody  id=\"" + (datasourcever) + "tablefields2\">"
                        + "</tbody>"
                        + "</table>"
                        + "</div>"
                        + "<p > <input  class=\"btn btn-primary pull-right\" type=\"submit\" value=\"Save Added Fields\" /></p>"
                        + "</form>"
                        + "<form style=\" display: none;\" id=\"" + (datasourcever) + "editfiled\"   rpMode=\"4\"  id=\"" + (datasourcever) + "regeditform\" resetHandler=\"" + (datasourcever) + "createreset3\"  action=\"Admin_Sett_CustFields2.jsp\" method=\"post\" class=\"hideonprint \" >"
                        + "<input name=\"edittablefields\" type=\"hidden\" value=\"1\" />"
                        + "<input name=\"Table\" type=\"hidden\" id=\"" + (datasourcever) + "tablenameedit3\" value=\"\" />"
                        + "<input id=\"" + (datasourcever) + "Description3\" value=\"\" name=\"Description\" type=\"hidden\" />"
                        + "\t<div >"
                        + "<table class=\"table table-condensed table-striped\" >"
                        + "<thead>"
                        + "<tr>"
                        + "<th>" + (translateLabel(user, "Field Name")) + "</th>"
                        + "<th>" + (translateLabel(user, "Data Type")) + "</th>"
                        + "<th>" + (translateLabel(user, "Length")) + "</th>"
                        + "<th>" + (translateLabel(user, "List Values")) + "</th>"
                        + "</tr>"
                        + "</thead>"
                        + "<tbody  id=\"" + (datasourcever) + "tablefields3\">"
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

                // The existingfields array has to be emitted before the functions that read it and
                // before the initial listing load at the end of the script.
                writeExistingFields(Output, datasourcever, db);
                // Completes the page script. The type options' values match the branches of the
                // add and edit actions, and the default attribute prefills a length of 30 for
                // VARCHAR and LIST. checkexistingfields compares the upper-cased entry with
                // existingfields and blanks it on a match. defaultdatatpe keeps the length input
                // editable only for DECIMAL, VARCHAR and LIST, and the list-values input editable
                // only for LIST. The two reset functions reload the listing after a submit, and
                // deldatasourcefield treats a reply Status of -1 as a lost session.
                appendString(Output, "\tvar " + (datasourcever) + "type='<select class=\"valid\" required onchange=\"" + (datasourcever) + "defaultdatatpe(this)\" errmsg=\"Select The Fields DataType\" name=\"field_type[]\"> "
                        + "<option value=\"\">" + translateLabel(user, "Select") + "</option>"
                        + "<optgroup label=\"DATE and TIME\"><option value=\"DATE\">" + translateLabel(user, "Date") + "</option><option value=\"DATETIME\">" + translateLabel(user, "DateTime") + "</option></optgroup><optgroup label=\"TEXT/STRING\"><option value=\"VARCHAR\" default=\"30\">" + translateLabel(user, "Text") + "</option><option value=\"TEXT\">" + translateLabel(user, "Large Text") + "</option><option value=\"LIST\" default=\"30\">" + translateLabel(user, "List") + "</option></optgroup><optgroup label=\"NUMERIC\"><option value=\"INT\">" + translateLabel(user, "Integer") + "</option><option value=\"DECIMAL\">" + translateLabel(user, "Decimal") + "</option></optgroup><optgroup label=\"BOOLEAN\"><option value=\"BOOL\">Boolean(YES/NO)</option><option value=\"THREESTATES\">" + translateLabel(user, "Three States") + "</option></optgroup></select>';\n"
                        + "function " + (datasourcever) + "checkexistingfields(caller)\n"
                        + "{\n"
                        + "  if($.inArray($(caller).val().toUpperCase(), " + (datasourcever) + "existingfields)!=-1)\n"
                        + "      {\n"
                        + " alert(\"Field \"+$(caller).val()+\" already exist in   " + (user.getStaffLabel()) + " Main Table\")\n"
                        + " $(caller).val('');\n"
                        + "      }\n"
                        //correct data entry
                        + "    else\n"
                        + "{\n"
                        + "   var sdata=$(caller).val();\n"
                        + "sdata=sdata.ATOZatoz_0to9()\n"
                        + "   $(caller).val(sdata);\n"
                        + "  // alert(sdata);\n"
                        + "}\n"
                        + "    \n"
                        + "}\n"
                        + "    " + (datasourcever) + "lenghtfiled=['DECIMAL','VARCHAR','LIST'];\n"
                        + "\tfunction " + (datasourcever) + "defaultdatatpe(obj)\n"
                        + "\t {\n"
                        + "\t//get the child\n"
                        + "\tvar data=$(obj.options[obj.selectedIndex]).attr('default');\n"
                        + "\tif(data && data!='undefined'); else data=\"\";\n"
                        + "  var leninput=$(obj).parent().parent().children('.datatypelenght').eq(0).children('.datatypelenghtinput');\n"
                        + " if(data=='' ) leninput.val(data);\n"
                        //Only change if value == ''
                        + " if(leninput.val()=='' && data!='' ) leninput.val(data);\n"
                        //recognise data tpe lenght
                        + " var labea=$(obj.options[obj.selectedIndex]).attr('value');"
                        + " if($.inArray(labea, " + (datasourcever) + "lenghtfiled)!=-1) $(obj).parent().parent().children('td').eq(2).children('input').removeAttr('readonly');"
                        + " else $(obj).parent().parent().children('td').eq(2).children('input').attr('readonly','readonly');"
                        // list handler
                        + "   if(labea=='LIST') $(obj).parent().parent().children('td').eq(3).children('input').removeAttr('readonly');"
                        + "   else $(obj).parent().parent().children('td').eq(3).children('input').attr('readonly','readonly');"
                        + "\t // alert(data);\n"
                        + "\t }\n"
                        + "\t\n"
                        + "function " + (datasourcever) + "createreset2()\n"
                        + "\t {\n"
                        + "$('#" + (datasourcever) + "tablefields2').empty();\n"
                        + " " + (datasourcever) + "loadtablestructure();\n"
                        + "\t }\n"
                        + "function " + (datasourcever) + "createreset3()\n"
                        + "\t {\n"
                        + "$('#" + (datasourcever) + "tablefields3').empty();\n"
                        + " " + (datasourcever) + "loadtablestructure();\n"
                        //show add form
                        + "$('#" + (datasourcever) + "editid').show();\n"
                        + "  //show edit form\n"
                        + " $('#" + (datasourcever) + "editfiled').hide();\n"
                        + "\t }\n"
                        + "function " + (datasourcever) + "loadtablestructure()\n"
                        + "     {\n"
                        + "pU.geturl('Admin_Sett_CustFields2.jsp?getfields=1&rpMode=5&scriptname=" + (datasourcever) + "'" + "     ,'" + (datasourcever) + "exisitngfields');\n"
                        + "     }\n"
                        //load an existing field into the edit form
                        + "function " + (datasourcever) + "editdatasourcefield(field,type,len,listvalues)\n"
                        + "{//hide adfield form\n"
                        + "$('#" + (datasourcever) + "editid').hide();\n"
                        + "  //show edit form\n"
                        + " $('#" + (datasourcever) + "editfiled').show();\n"
                        + " //$(this).parent().parent().remove();\n"
                        + "  //update form\n"
                        + "   //\"" + (datasourcever) + "tablenameedit3\"\n"
                        + "    // \"" + (datasourcever) + "Description3\"\n"
                        + "    tablrow=$('<tr> <td><input name=\\'oldfield[]\\'  type=\\'hidden\\' /><input  name=\\'field[]\\' class=\\'valid\\' required errmsg=\\'Enter A field name\\'  type=\\'text\\' maxlength=\\'60\\' onchange=\\'" + (datasourcever) + "checkexistingfields(this)\\' /></td> <td>'+" + (datasourcever) + "type+'</td><td class=\\'datatypelenght\\'><input name=\\'length[]\\' type=\\'text\\' size=\\'4\\' class=\\'datatypelenghtinput\\'  /></td><td class=\\'listvalues\\'><input name=\\'ListValues[]\\' type=\\'text\\' size=\\'4\\'  class=\\'listvaluesinput\\'  /></td>  </tr>');\n"
                        + "$('#" + (datasourcever) + "tablefields3').append(tablrow);\n"
                        + "  //inputs=$('input','#" + (datasourcever) + "tablefields3');\n"
                        + "  inputs=$('input',tablrow);\n"
                        + " // alert(inputs.size());\n"
                        + "  $(inputs[0]).val(field);\n"
                        + "  $(inputs[1]).val(field);\n"
                        + "  $(inputs[2]).val(len);\n"//Length
                        + "  $(inputs[3]).val(listvalues);\n"
                        + "  // inputs=$('select','#" + (datasourcever) + "tablefields3').eq(0);\n"
                        + "   inputs=$('select',tablrow).eq(0);\n"
                        + "   if(type=='STRING') type='VARCHAR';\n"
                        + "   inputs.val(type);\n"
                        + "   inputs.change();\n"
                        + "}\n"
                        //datasourcefield delete
                        + "   function " + (datasourcever) + "deldatasourcefield(field,type,len)\n"
                        + "   {\n"
                        + " if(confirm('Are you sure you want to delete the Field Coloum: '+field+' ? \\nthis will delete the entire data in that coloum for all records in the table'))\n"
                        + " {\n"
                        + "var obj={\n"
                        + "\t\tField:field,\n"
                        + "save:1,\n"
                        + "deletefield:'1',\n"
                        + "rpMode:'5'\n"
                        + "}\n"
                        + "$.post('Admin_Sett_CustFields2.jsp', obj,\n"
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
                        + "     " + (datasourcever) + "loadtablestructure();\n"
                        + "     }\n"
                        + "     else {pU.showErrorAlert(\"Error Occured Accessing The Server\")}\n"
                        + "  },\"xml\"\n"
                        + ");\n"
                        + " }\n"
                        + "   }\n"
                        + "   \n"
                        + "      " + (datasourcever) + "loadtablestructure();\n"
                        + "</script>");
            }
            break;
        }

        // Every branch reaches this call, including the delete action after it has already called
        // finishResponse.
        renderResponse(request, response, db, user, translateLabel(user, "Manage") + " " + user.getStaffLabel() + " " + translateLabel(user, "Additional Information Fields"), Output, RpMode);
    }

    // Writes a JavaScript array of the staff table's column names in upper case, preceded by
    // '__ID'. The column list comes from the result metadata of a LIMIT 0,1 select, which
    // describes the columns even when the table has no rows. Example: columns id and Name push
    // 'ID' and 'NAME'. Since checkexistingfields upper-cases what is typed, the browser check
    // ignores letter case. @SneakyThrows lets the SQLException propagate without being declared.
    @SneakyThrows
    public void writeExistingFields(StringBuilder Output, String datasourcver, MySqlDatabase db) {
        String TName = "`" + ("staff") + "`";
        appendString(Output, "    var " + (datasourcver) + "existingfields=[];\n"
                + "  " + (datasourcver) + "existingfields.push('__ID');//ID\n"
                + "   \n"
        );
        //Get the column names of the staff table
        ResultSetMetaData mdrs = db.executeQuery("SELECT * FROM " + TName + " limit 0,1").getMetaData();
        // JDBC column indexes start at 1 and run up to getColumnCount inclusive.
        for (int j = 1, k = mdrs.getColumnCount(); j <= k; j++) {
            String FName = mdrs.getColumnName(j);
            appendString(Output, datasourcver + "existingfields.push('" + (FName.toUpperCase()) + "');\n");
        }
    }

    // Doubles each backtick so the name can sit inside backtick quotes; for example, a`b becomes
    // a``b. String.valueOf turns null into the text "null".
    private static String escapeName(String name) {
        return String.valueOf(name).replace("`", "``");
    }

    // Backslashes are doubled before quotes are prefixed; in the reverse order, the backslash
    // added before each quote would itself be doubled. Example: O'Brien becomes O\'Brien.
    private static String escapeText(String value) {
        return String.valueOf(value).replace("\\", "\\\\").replace("'", "\\'");
    }

    // Null and blank input are returned unchanged, which lets callers map them to NULL. Any other
    // value must be all digits once trimmed, but the original string is returned untrimmed, so "
    // 30 " passes with its spaces intact.
    private static String sqlLength(String length) {
        if (length != null && !length.trim().isEmpty() && !length.trim().matches("\\d+")) {
            throw new IllegalArgumentException("Invalid Length: " + length);
        }
        return length;
    }

    // Letters only, with null and the empty string let through unchanged; for example, VARCHAR
    // passes and INT(5) throws IllegalArgumentException.
    private static String sqlType(String type) {
        if (type != null && !type.matches("[A-Za-z]*")) {
            throw new IllegalArgumentException("Invalid Data Type: " + type);
        }
        return type;
    }

    @Override
    public String getServletInfo() {
        return "Servlet/Page Admin_Sett_CustFields2";
    }

}
