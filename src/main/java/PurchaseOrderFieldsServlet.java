/*
 * Manages the extra columns of the purchase-order custom table. It adds, renames, retypes and
 * drops columns on porder_b_cust with ALTER TABLE, and keeps one metadata row per column in
 * porder_b_cust_fields in step with them. processRequest dispatches on rpMode: the default branch
 * emits the HTML forms and a script block whose functions post back to this servlet, while modes 4
 * and 5 test the deletefield, addfieldstotable, edittablefields, efp/editfieldorder and getfields
 * flags in turn, and each flag that is present runs its action and appends its reply to one shared
 * buffer. appendExistingFieldNames gives that script the upper-cased column names of porder_b so
 * the browser can refuse clashing names. After the switch, renderResponse receives whatever the
 * buffer holds.
 */
import java.sql.ResultSetMetaData;
import java.sql.SQLException;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The servlet answers on both the bare path and the .jsp path, and the generated forms and script
 * calls all target Admin_Sett_CustFields9.jsp, so the page's own requests depend on the second
 * pattern.
 */
@WebServlet(name = "Admin_Sett_CustFields9", urlPatterns = { "/Admin_Sett_CustFields9", "/Admin_Sett_CustFields9.jsp" })
public class PurchaseOrderFieldsServlet extends BaseServlet {

    // Builds one reply per request in buff and hands it to renderResponse at the end; several
    // action flags may be present together, and their outputs are concatenated in the order they
    // are tested.
    @Override
    public void processRequest(HttpServletRequest request, HttpServletResponse response, MySqlDatabase db, UserContext usrCtx) {
        renderPage(request, response, usrCtx, db);
        // Module code "171" and the flag true are passed to the access check; its boolean result
        // is not examined here, so any gating happens inside the call itself.
        hasModuleAccess(request, usrCtx, db, "171", true);
        // scriptName prefixes every element id and script function generated below; the getfields
        // branch may replace it from the request so the table it returns calls the same prefixed
        // functions.
        String scriptName = getScriptName(request);
        // Shared output for every branch; action replies, the field table or the full page markup
        // are appended here and passed to renderResponse after the switch.
        StringBuilder buff = new StringBuilder();
        // tName is the table whose columns are physically altered; tfField holds one descriptive
        // row per custom column, keyed by FieldName, with its label, type, length, list values and
        // display flags.
        String tName = "porder_b_cust";
        String tfField = "porder_b_cust_fields";
        // Used only to name the table in activity log entries.
        String DBTitle = "Purchase-Order Add Fields";
        // Values 1 to 3 produce no output, 4 and 5 run the action checks below, and any other
        // value, 0 included, renders the full management page.
        int rp = getIntParam(request, "rpMode");
        switch (rp) {
            case 1:
            case 2:
            case 3:
                break;
            // Mode 4 falls through into mode 5, so both run exactly the same flag checks; the
            // forms carry rpMode 4 and the script's AJAX calls send 5.
            case 4://///save fields
            case 5:
                // Drops one column: the physical column in tName goes first, then its metadata row
                // in tfField, and an XML reply element is written whose Status and Error
                // attributes the deldatasourcefield script reads.
                if (isNotNullString(getParamString(request, "deletefield"))) {
                    String retVal = "";
                    try {
                        // The name read here is placed inside the backticks of the DROP and inside
                        // the quotes of the DELETE, with no further processing.
                        String FieldName = getSanitizedParam(request, "Field");
                        if (isBlank(FieldName)) {
                            // When throwException throws, control jumps to the generic catch
                            // below, which turns this message into a Status 0 reply.
                            throwException("No Field  Provided");
                        }
                        // The DROP runs before the DELETE; if it raises a SQLException the DELETE
                        // is skipped, so the metadata row stays while the column still exists.
                        db.executeUpdate("ALTER TABLE `" + tName + "` DROP `" + FieldName + "`");
                        db.executeUpdate("DELETE FROM `" + tfField + "` WHERE `FieldName` = '" + FieldName + "' ");
                        logActivity(request, usrCtx, db, translate2(usrCtx, "Removed") + " " + translate2(usrCtx, "Field") + " "
                                + FieldName + " " + translate2(usrCtx, "from") + ":" + DBTitle);
                        // The success message is stored on the user context as well as being sent
                        // in the reply's Msg attribute.
                        usrCtx.setMessage("Specified Field  Deleted");
                        // Status 1 is the value deldatasourcefield treats as success, after which
                        // it alerts and reloads the field list.
                        retVal = "<reply ";
                        retVal += "Status=\"1\" ";
                        retVal += "Msg=\"Specified Field  Deleted\" ";
                        retVal += " />";
                    } catch (SQLException e) {
                        // On this path retVal is still the empty string, so no reply element is
                        // appended for a SQL failure.
                        logSqlError(db.getLastQuery(), e, usrCtx, getServletName());
                    } catch (Exception e) {
                        // Any other exception becomes a Status 0 reply carrying the exception
                        // message in both Error and Msg; the script shows the Error attribute.
                        retVal = "<reply ";
                        retVal += "Status=\"0\" ";
                        retVal += "Error=\"" + e.getMessage() + "\" ";
                        retVal += "Msg=\"" + e.getMessage() + "\" ";
                        retVal += " />";
                    }//end catch
                    // The reply is appended and finishResponse is called at once; unless that call
                    // throws, control goes on to the later flag checks and to renderResponse after
                    // the switch.
                    appendString(buff, retVal);
                    finishResponse(response, buff);
                }
                // Adds one or more columns with a single ALTER TABLE holding several ADD clauses,
                // then inserts their metadata with a single multi-row INSERT. The request arrays
                // are parallel: index i of field[], field_type[], length[] and each flag array
                // describes the same new column, as built by the rows the add form appends.
                if (isNotNullString(getParamString(request, "addfieldstotable"))) {

                    try {
                        //NB: field is the fieldname and will be used as it is on the 
                        //alter table
                        String[] fields = getParamValues(request, "field[]");
                        // Each of these arrays is indexed by the positions of field[], so each
                        // must have at least as many entries; a shorter or absent one makes the
                        // indexing throw, which lands in the generic catch and becomes the user
                        // error.
                        String[] fieldtype = getParamValues(request, "field_type[]");
                        String[] fieldlenghts = getParamValues(request, "length[]");
                        String[] ShowSearch = getParamValues(request, "ShowSearch[]");
                        String[] ShowView = getParamValues(request, "ShowView[]");
                        String[] ListValues = getParamValues(request, "ListValues[]");
                        String[] ShowWrite = getParamValues(request, "ShowWrite[]");
                        String[] EditOnPrintPage = getParamValues(request, "EditOnPrintPage[]");
                        String[] PrintableOnPrintPage = getParamValues(request, "PrintableOnPrintPage[]");
                        String[] DisplayPosition = getParamValues(request, "DisplayPosition[]");
                        // Zero names means nothing to add, and the else branch reports "No
                        // Additional Fields Provided".
                        int numOfNewFields = lengthOf(fields);

                        if (numOfNewFields > 0) {
                            //sql builders
                            String sql = "  ALTER TABLE `" + tName + "` ";
                            // Both builders accumulate pieces that each end in a comma: sql gets
                            // one ADD clause per column and sql2 one value tuple per column, and
                            // the last comma of each is stripped after the loop.
                            String sql2 = "INSERT INTO `" + tfField + "` "
                                    + "(`FieldLabel` ,`FieldName` ,`DataType` ,`Length` ,`ShowSearch` ,`ShowView`,`ListValues`,`ShowWrite` ,`EditOnPrintPage`,`PrintableOnPrintPage`,`DisplayPosition`) VALUES ";

                            //database field type
                            String dbfType = "";
                            //end of sql builders
                            for (int i = 0; i < numOfNewFields; i++) {
                                // The name is escaped first and then compared with ID ignoring
                                // case, so id, Id or ID is skipped and never added or described.
                                String fieldname = htmlEscape(fields[i]);
                                if (equalsIgnoreCaseNullable(toUpper(fieldname), "ID")) {
                                    continue; //skipe the ID field
                                }

                                //the Label
                                String fieldLabel = replaceIn("_", " ", fieldname); //allow empty string
                                String StrFieldType = htmlEscape(fieldtype[i]);
                                String StrFieldLen = htmlEscape(fieldlenghts[i]);
                                // The name must be letters, digits and underscores, the type
                                // letters only, and a non-blank length digits only after trimming.
                                // For example name ship_date, type DATE and empty length pass,
                                // while type VARCHAR(30) fails on its parentheses. A failure
                                // aborts the whole batch before anything runs, since both
                                // statements execute only after the loop.
                                if (!matchesAll(fieldname, "[A-Za-z0-9_]+") || !matchesAll(StrFieldType, "[A-Za-z]+")
                                        || (isNotBlank(StrFieldLen) && !matchesAll(StrFieldLen.trim(), "[0-9]+"))) {
                                    throwException("Invalid Field Definition");
                                }

                                // Maps the posted type to a column definition: DECIMAL always
                                // becomes DECIMAL(14,2) whatever length was sent, BOOL a
                                // TINYINT(1) defaulting to 0, THREESTATES a TINYINT(1) defaulting
                                // to -1, LIST a VARCHAR of the given length with an empty default,
                                // and any other type is used as written. For example VARCHAR with
                                // length 30 yields VARCHAR(30) NULL, and DATE with no length
                                // yields DATE NULL.
                                if (equalsIgnoreCaseNullable(StrFieldType, "DECIMAL")) {
                                    dbfType = " DECIMAL(14,2) NOT NULL DEFAULT '0'";
                                } else if (equalsIgnoreCaseNullable(StrFieldType, "BOOL")) {
                                    dbfType = " TINYINT( 1 ) NOT NULL DEFAULT '0'";
                                } else if (equalsIgnoreCaseNullable(StrFieldType, "THREESTATES")) {
                                    dbfType = " TINYINT( 1 ) NOT NULL DEFAULT -1";
                                } else if (equalsIgnoreCaseNullable(StrFieldType, "LIST")) {
                                    dbfType = " VARCHAR( " + StrFieldLen + ") NOT NULL DEFAULT ''";
                                } else if (isNotBlank(StrFieldLen)) {
                                    dbfType = StrFieldType + "(" + StrFieldLen + ") NULL";
                                } else {
                                    dbfType = StrFieldType + " NULL";
                                }

                                // With two columns a and b the statement grows to ALTER TABLE
                                // `porder_b_cust` ADD `a` ... ,ADD `b` ... , and the final comma
                                // is removed after the loop.
                                sql += "ADD `" + fieldname + "` " + dbfType + " ,";
                                ////sql for fields info

                                String Str_ShowSearch = htmlEscape(ShowSearch[i]);
                                String Str_ShowView = htmlEscape(ShowView[i]);
                                String Str_ListValues = htmlEscape(ListValues[i]);
                                String Str_ShowWrite = htmlEscape(ShowWrite[i]);
                                String Str_EditOnPrintPage = htmlEscape(EditOnPrintPage[i]);
                                String Str_PrintableOnPrintPage = htmlEscape(PrintableOnPrintPage[i]);
                                String Str_DisplayPosition = htmlEscape(DisplayPosition[i]);
                                // Blank flags default to "0" so every flag column in the metadata
                                // row gets a value; ListValues is not defaulted and may be stored
                                // empty.
                                if (isBlank(Str_ShowSearch)) {
                                    Str_ShowSearch = "0";
                                }
                                if (isBlank(Str_ShowView)) {
                                    Str_ShowView = "0";
                                }
                                if (isBlank(Str_ShowWrite)) {
                                    Str_ShowWrite = "0";
                                }
                                if (isBlank(Str_EditOnPrintPage)) {
                                    Str_EditOnPrintPage = "0";
                                }
                                if (isBlank(Str_PrintableOnPrintPage)) {
                                    Str_PrintableOnPrintPage = "0";
                                }
                                if (isBlank(Str_DisplayPosition)) {
                                    Str_DisplayPosition = "0";
                                }
                                // The stored DataType is the type name as posted, not the column
                                // definition built above, so LIST, BOOL and THREESTATES stay
                                // distinguishable in tfField even though two of them share
                                // TINYINT(1).
                                String Str_FieldType = htmlEscape(fieldtype[i]);
                                // Length goes into the INSERT unquoted, so a blank length must
                                // become the SQL keyword NULL; a non-blank one has already passed
                                // the digits-only check.
                                if (isBlank(StrFieldLen)) // Length can be null
                                {
                                    StrFieldLen = "NULL";
                                }

                                // Column order matches the INSERT header. For field ship_date,
                                // type DATE, no length, In Search sent as 1 and the other flags
                                // blank, the tuple is ('ship date','ship_date', 'DATE', NULL, '1',
                                // '0', '','0' ,'0','0','0') ,. DisplayOrder is not listed, so it
                                // takes the table's own default.
                                sql2 += "('" + fieldLabel + "','" + fieldname + "', '" + Str_FieldType + "', " + StrFieldLen
                                        + ", '" + Str_ShowSearch + "', '" + Str_ShowView + "', '" + Str_ListValues + "','" + Str_ShowWrite + "' ,'" + Str_EditOnPrintPage + "','" + Str_PrintableOnPrintPage + "','" + Str_DisplayPosition + "') ,";

                            }//end for loop
                            // Trailing commas are stripped from both builders; the ALTER runs
                            // first, so metadata rows are inserted only after the columns exist.
                            String finS2 = removeTrailingChar(sql, ',');
                            String sql3 = removeTrailingChar(sql2, ',');
                            db.executeUpdate(finS2);
                            // An INSERT that reports zero rows is treated as failure; the ALTER
                            // has already run at this point and is not undone by this check.
                            if (db.executeUpdate(sql3) == 0) {
                                throwException("Could Not Alter Table Reason: ");
                            }
                            // The log entry and user message are written only when both statements
                            // completed.
                            logActivity(request, usrCtx, db, translate2(usrCtx, "Added") + " " + translate2(usrCtx, "Fields") + " " + translate2(usrCtx, "to") + ":" + DBTitle);
                            usrCtx.setMessage("Specified Fields added");
                        } else {
                            throwException("No Additional Fields Provided");
                        }
                    } catch (SQLException e) {
                        // SQL errors are logged with the last statement the database handle ran;
                        // other exceptions set their message as the user error, and appendReply
                        // then receives usrCtx with whichever outcome was stored.
                        logSqlError(db.getLastQuery(), e, usrCtx, getServletName());
                    } catch (Exception e) {
                        usrCtx.setError(e.getMessage());
                    }//end catch
                    appendReply(buff, usrCtx, null);
                }
                // Renames and retypes existing columns: one ALTER TABLE with a CHANGE clause per
                // row, then one UPDATE per row on tfField matched by the old name. oldfield[]
                // holds the name before editing, filled into a hidden input by
                // editdatasourcefield, and field[] the new one, index for index.
                if (isNotNullString(getParamString(request, "edittablefields"))) {

                    try {
                        String retVal = "";

                        String[] oldfields = getParamValues(request, "oldfield[]");
                        String[] fields = getParamValues(request, "field[]");
                        String[] fieldtype = getParamValues(request, "field_type[]");
                        String[] fieldlenghts = getParamValues(request, "length[]");
                        String[] ListValues = getParamValues(request, "ListValues[]");
                        // Zero rows leads to "Fields not provided" through the else branch.
                        int numOfNewFields = lengthOf(fields);

                        if (numOfNewFields > 0) {
                            //sql builders
                            String sql = "                ALTER TABLE `" + tName + "` ";

                            //database field type
                            String dbfType = "";
                            //end of sql builders
                            for (int i = 0; i < numOfNewFields; i++) {
                                String fieldname = htmlEscape(fields[i]);
                                if (equalsIgnoreCaseNullable(toUpper(fieldname), "ID")) {
                                    continue; //skipe the ID field
                                }
                                // The old name is read only for rows that passed the ID check, so
                                // its index stays paired with the same field[] entry.
                                String oldfieldname = htmlEscape(oldfields[i]);

                                String StrFieldType = htmlEscape(fieldtype[i]);
                                String StrFieldLen = htmlEscape(fieldlenghts[i]);
                                // Only the length is validated here; for example "12a" is
                                // rejected, while a blank length passes and later becomes NULL in
                                // the metadata.
                                if (isNotBlank(StrFieldLen) && !matchesAll(StrFieldLen.trim(), "[0-9]+")) {
                                    throwException("Invalid Length");
                                }

                                // Same mapping as when adding, so an edited column gets exactly
                                // the definition a new column of that type would.
                                if (equalsIgnoreCaseNullable(StrFieldType, "DECIMAL")) {
                                    dbfType = " DECIMAL(14,2) NOT NULL DEFAULT '0'";
                                } else if (equalsIgnoreCaseNullable(StrFieldType, "BOOL")) {
                                    dbfType = " TINYINT( 1 ) NOT NULL DEFAULT '0'";
                                } else if (equalsIgnoreCaseNullable(StrFieldType, "THREESTATES")) {
                                    dbfType = " TINYINT( 1 ) NOT NULL DEFAULT -1";
                                } else if (equalsIgnoreCaseNullable(StrFieldType, "LIST")) {
                                    dbfType = " VARCHAR( " + StrFieldLen + ") NOT NULL DEFAULT ''";
                                } else if (isNotBlank(StrFieldLen)) {
                                    dbfType = StrFieldType + "(" + StrFieldLen + ") NULL";
                                } else {
                                    dbfType = StrFieldType + " NULL";
                                }

                                // CHANGE `old` `new` both renames and redefines the column; when
                                // the name is unchanged both names are equal and only the
                                // definition is applied.
                                sql += "CHANGE `" + oldfieldname + "` `" + htmlEscape(fieldname) + "` " + dbfType + " ,";

                            }//end for loop
                            // All CHANGE clauses run in one statement before any metadata row is
                            // touched; if it throws, the SQL catch skips the whole UPDATE loop.
                            db.executeUpdate(removeTrailingChar(sql, ','));
                            //edit the custom fields table
                            for (int i = 0; i < numOfNewFields; i++) {
                                // The second loop repeats the ID skip so it walks exactly the rows
                                // the ALTER changed.
                                String fieldname = htmlEscape(fields[i]);
                                if (equalsIgnoreCaseNullable(toUpper(fieldname), "ID")) {
                                    continue; //skipe the ID field
                                }
                                String oldfieldname = htmlEscape(oldfields[i]);
                                // As when adding, underscores in the new name become spaces in the
                                // label, so ship_date becomes "ship date".
                                String fieldLabel = replaceIn("_", " ", fieldname); //allow empty string
                                String StrFieldType = htmlEscape(fieldtype[i]);
                                String StrFieldLen = htmlEscape(fieldlenghts[i]);

                                String Str_ListValues = htmlEscape(ListValues[i]);

                                if (isBlank(StrFieldLen)) {// Length can be null
                                    StrFieldLen = "NULL";
                                }
                                // Each row is matched by its old name, so FieldName moves to the
                                // new name together with label, type, length and list values; the
                                // display flags and DisplayOrder keep their stored values. The
                                // update count is not checked.
                                db.executeUpdate("UPDATE `" + tfField + "` SET "
                                        + "`FieldLabel` = '" + fieldLabel + "',"
                                        + "`FieldName` = '" + fieldname + "',"
                                        + "`DataType` = '" + StrFieldType + "',"
                                        + "`Length` = " + StrFieldLen + ","
                                        + "`ListValues` = '" + Str_ListValues + "'"
                                        + " where `FieldName` = '" + oldfieldname + "'  "
                                );
                            }//for

                            logActivity(request, usrCtx, db, translate2(usrCtx, "Updated") + " " + translate2(usrCtx, "Fields") + " " + translate2(usrCtx, "in") + ":" + DBTitle);
                            usrCtx.setMessage("Specified Fields updated");
                        } else {
                            throwException("Fields not provided");
                        }
                    } catch (SQLException e) {
                        logSqlError(db.getLastQuery(), e, usrCtx, getServletName());
                    } catch (Exception e) {
                        usrCtx.setError(e.getMessage());
                    }//end catch
                    appendReply(buff, usrCtx, null);
                }

                // Updates one metadata column of one field, as sent by the checkboxes and the
                // Display Order box of the getfields table: fu names the column, fieldname the row
                // and val the value. For example ticking In Views for ship_date sends fu=ShowView,
                // fieldname=ship_date, val=1.
                if (isNotNullString(getParamString(request, "efp")) || isNotNullString(getParamString(request, "editfieldorder"))) {
                    try {
                        String fName = getCleanParam(request, "fieldname");
                        String fopt = getCleanParam(request, "fu");
                        String fval = getCleanParam(request, "val");
                        //use order as valid field
                        if (isBlank(fval)) {
                            // When val is empty, the order parameter supplies the value instead.
                            fval = getCleanParam(request, "order");
                        }
                       
                        // The request is refused when the column name in fu equals the field name,
                        // compared ignoring case; any other fu value is used as the column in the
                        // SET clause.
                        if (fName.equalsIgnoreCase(fopt)) {
                            throw new Exception("Wrong data entry");

                        }

                        db.executeUpdate("UPDATE `" + tfField + "` SET "
                                + "`" + fopt + "` = '" + fval + "'"
                                + " where `FieldName` = '" + fName + "'  "
                        );

                    } catch (SQLException e) {
                        logSqlError(db.getLastQuery(), e, usrCtx, getServletName());
                    } catch (Exception e) {
                        usrCtx.setError(e.getMessage());
                    }//end catch
                    appendReply(buff, usrCtx, null);
                }

                // Returns only the HTML table of existing custom fields, which loadtablestructure
                // loads into the exisitngfields div; the scriptname parameter resets the prefix so
                // the table's links call the functions that page defined.
                if (isNotNullString(getParamString(request, "getfields"))) {
                    if (isNotNullString(getParamString(request, "scriptname"))) {
                        scriptName = getSanitizedParam(request, "scriptname");
                    }
                    String retVal = "";
                    try {
                        // Rows are sorted by DisplayOrder ascending, the value edited in the
                        // table's last column.
                        QueryResult rs = db.executeQuery("SELECT * FROM `" + tfField + "` order by `DisplayOrder` asc");
                        //table head
                        retVal += "<div class=\"scrolldiv table-responsive\">"
                                + "<table class=\"table table-condensed table-striped table-hover\" >"
                                + "<thead><tr><th></th>             "
                                + "<th>" + translateLabel(usrCtx, "Field Name") + "</th>"
                                + "    <th>" + translateLabel(usrCtx, "Data Type") + "</th>"
                                + "    <th>" + translateLabel(usrCtx, "Length") + "</th>"
                                + "<th>" + translateLabel(usrCtx, "List Values") + "</th>"
                                + "       <th title=\"Show In Search Forms\">" + translateLabel(usrCtx, "In Search") + "</th>"
                                + "<th title=\"Show When View the table data\">" + translateLabel(usrCtx, "In Views") + "</th>"
                                + "            \n"
                                + "<th title=\"Show In During Purchase-Order Writing\">" + translateLabel(usrCtx, "Show Write") + "</th>"
                                + "<th title=\"Editable On Purchase-Order Print Page\">" + translateLabel(usrCtx, "Edit On Print Page") + "</th>"
                                + "<th title=\"Printable On Purchase-Order Print Page\">" + translateLabel(usrCtx, "Printable") + "</th>"
                                + "<th title=\"Display Position  On Purchase-Order Print Page\">" + translateLabel(usrCtx, "Display at Top") + "</th>"
                                + "<th>" + translateLabel(usrCtx, "Display Order") + "</th>"
                                + "</tr>"
                                + "             </thead>"
                                + "<tbody>";
                        while (rs.next()) {
                            String fType = rs.getString("DataType");
                            String fSize = "";
                            // A length is shown only when getInt gives a value above 0; otherwise
                            // the cell and the size passed to the edit call stay empty.
                            if (rs.getInt("Length") > 0) {
                                fSize = rs.getString("Length");
                            }
                            // Display names are normalised: BOOL in any case shows with no length,
                            // VARCHAR as STRING and real as DECIMAL, and toUpper then prints them
                            // as BOOL, STRING and DECIMAL. editdatasourcefield turns STRING back
                            // into VARCHAR when it preselects the type.
                            if (equalsIgnoreCaseNullable(toUpper(fType), "BOOL")) {
                                fType = "bool";
                                fSize = "";
                            }

                            if (equalsIgnoreCaseNullable(fType, "VARCHAR")) {
                                fType = "STRING";
                            }

                            if (equalsIgnoreCaseNullable(fType, "real")) {
                                fType = "DECIMAL";
                            }
                            // Each row has an edit link that removes the row and calls
                            // editdatasourcefield with name, upper-cased type, length and list
                            // values, single quotes escaped for the inline script, and a delete
                            // link that calls deldatasourcefield. Each checkbox is checked when
                            // its stored flag is exactly 1 and posts 1 or 0 through the efp action
                            // on change; the Display Order box posts its text.
                            retVal
                                    += "<tr>"
                                    + "<td>"
                                    + "<a onclick=\"$(this).parent().parent().remove(); " + scriptName + "editdatasourcefield('" + rs.getString("FieldName") + "','" + toUpper(fType) + "','" + fSize + "','" + escapeSingleQuotes(asNonNull(rs.getString("ListValues"))) + "');\" title=\"Edit Field: " + rs.getString("FieldName") + "\">"
                                    + "<i class=\"taskicon fa fa-pencil\"/>"
                                    + "</a>"
                                    + "<a onclick=\"" + scriptName + "deldatasourcefield('" + rs.getString("FieldName") + "','" + toUpper(fType) + "','" + fSize + "');\" title=\"Delete Field: " + rs.getString("FieldName") + "\">"
                                    + "<i class=\"taskicon red fa fa-times \"  />"
                                    + "</a>"
                                    + "</td>"
                                    + "<td>" + rs.getString("FieldName") + "</td>" //field Name
                                    + "<td>" + toUpper(fType) + "</td>" //field type
                                    + "<td>" + fSize + "</td>" //field length
                                    + "<td>" + rs.getString("ListValues") + "</td>" //List Values
                                    //Show Search
                                    + "<td>"
                                    + "<input cbig=\"1\" type=\"checkbox\" value=\"1\" onchange=\"$.ajax('Admin_Sett_CustFields9.jsp?efp=1&fu=ShowSearch&rpMode=5&fieldname="
                                    + rs.getString("FieldName") + "&val='+(this.checked?1:0))\" " + (rs.getInt("ShowSearch") == 1 ? " checked " : "") + " /></td>"
                                    //ShowView
                                    + "<td>"
                                    + "<input cbig=\"1\" type=\"checkbox\" value=\"1\" onchange=\"$.ajax('Admin_Sett_CustFields9.jsp?efp=1&fu=ShowView&rpMode=5&fieldname="
                                    + rs.getString("FieldName") + "&val='+(this.checked?1:0))\" " + (rs.getInt("ShowView") == 1 ? " checked " : "") + " /></td>"
                                    // ShowWrite
                                    + "<td>"
                                    + "<input cbig=\"1\" type=\"checkbox\" value=\"1\" onchange=\"$.ajax('Admin_Sett_CustFields9.jsp?efp=1&fu=ShowWrite&rpMode=5&fieldname="
                                    + rs.getString("FieldName") + "&val='+(this.checked?1:0))\" " + (rs.getInt("ShowWrite") == 1 ? " checked " : "") + " /></td>"
                                    // EditOnPrintPage
                                    + "<td>"
                                    + "<input cbig=\"1\" type=\"checkbox\" value=\"1\" onchange=\"$.ajax('Admin_Sett_CustFields9.jsp?efp=1&fu=EditOnPrintPage&rpMode=5&fieldname="
                                    + rs.getString("FieldName") + "&val='+(this.checked?1:0))\" " + (rs.getInt("EditOnPrintPage") == 1 ? " checked " : "") + " /></td>"
                                    //PrintableOnPrintPage
                                    + "<td>"
                                    + "<input cbig=\"1\" type=\"checkbox\" value=\"1\" onchange=\"$.ajax('Admin_Sett_CustFields9.jsp?efp=1&fu=PrintableOnPrintPage&rpMode=5&fieldname="
                                    + rs.getString("FieldName") + "&val='+(this.checked?1:0))\" " + (rs.getInt("PrintableOnPrintPage") == 1 ? " checked " : "") + " /></td>"
                                    // DisplayPosition
                                    + "<td>"
                                    + "<input cbig=\"1\" type=\"checkbox\" value=\"1\" onchange=\"$.ajax('Admin_Sett_CustFields9.jsp?efp=1&fu=DisplayPosition&rpMode=5&fieldname="
                                    + rs.getString("FieldName") + "&val='+(this.checked?1:0))\" " + (rs.getInt("DisplayPosition") == 1 ? " checked " : "") + " /></td>"
                                    //DisplayOrder
                                    + "<td><input type=\"text\"  value=\"" + rs.getString("DisplayOrder") + "\" "
                                    + "onchange=\"$.ajax('Admin_Sett_CustFields9.jsp?efp=1&fu=DisplayOrder&rpMode=5&fieldname="
                                    + rs.getString("FieldName") + "&val='+this.value)\" "
                                    + " size=\"2\" maxlength=\"2\" /></td>"
                                    //end Display order
                                    + "</tr>";
                        }

                        // The table is closed and appended only after every row was read.
                        retVal += "</tbody></table></div>";
                        appendString(buff, retVal);

                    } catch (Exception e) {
                        // Any failure while reading becomes the user error; since retVal is
                        // appended only after the loop, a partly built table is never output.
                        usrCtx.setError(e.getMessage());
                    }
                }

                break;
            // Full page: an Existing Fields placeholder filled later by script, the add form, a
            // hidden edit form and a script block. The add form posts addfieldstotable, and each
            // client-added row names its inputs with [] so the servlet receives parallel arrays.
            default:
                appendString(buff, "");
                // The forms name resetHandler functions createreset2 and createreset3, defined in
                // the script below, which clear their row tables and reload the field list; the
                // edit form starts hidden and only editdatasourcefield shows it.
                appendString(buff, "<div id=\"" + scriptName + "datasourceedit\" class=\"datasourcedivs\" >"
                        + "<h3>" + translateLabel(usrCtx, "Existing Fields") + "</h3>"
                        + " \t<div id=\"" + scriptName + "exisitngfields\" >"
                        + "</div>"
                        + "<form id=\"" + scriptName + "editid\"   rpMode=\"4\" id=\"" + scriptName + "regeditform\" resetHandler=\"" + scriptName + "createreset2\"  action=\"Admin_Sett_CustFields9.jsp\" method=\"post\" class=\"hideonprint \" >"
                        + "<input name=\"addfieldstotable\" type=\"hidden\" value=\"1\" />"
                        + "<input name=\"Table\" type=\"hidden\" id=\"" + scriptName + "tablenameedit\" value=\"Table\" />"
                        + "<input id=\"" + scriptName + "Description\" value=\"\" name=\"Description\" type=\"hidden\" />"
                        + "<label class='right'>" + translateLabel(usrCtx, "Additional Fields")
                        + " <a  onclick=\"$('#" + scriptName + "tablefields2').append('<tr> <td>"
                        + "<input maxlength=\\'60\\' name=\\'field[]\\' class=\\'valid\\' required errmsg=\\'Enter A field name\\'  type=\\'text\\' onchange=\\'" + scriptName + "checkexistingfields(this)\\' /></td> "
                        + "<td>'+" + scriptName + "type+'</td>"
                        + "<td class=\\'datatypelenght\\'><input name=\\'length[]\\' type=\\'text\\' size=\\'4\\'  class=\\'datatypelenghtinput\\'  /></td>"
                        + "<td class=\\'listvalues\\'><input name=\\'ListValues[]\\' type=\\'text\\' size=\\'4\\'  class=\\'listvaluesinput\\'  /></td> "
                        + "<td>" + renderCheckbox("ShowSearch[]") + "</td>"
                        + "<td>" + renderCheckbox("ShowView[]") + "</td>"
                        + "<td>" + renderCheckbox("ShowWrite[]") + "</td>"
                        + "<td>" + renderCheckbox("EditOnPrintPage[]") + "</td>"
                        + "<td>" + renderCheckbox("PrintableOnPrintPage[]") + "</td>"
                        + "<td>" + renderCheckbox("DisplayPosition[]") + "</td>"
                        + " <td><span class=\\'link underline redcolor\\' onclick=\\'$(this).parent().parent().remove()\\'><i class=\\'taskicon red fa fa-times \\'  /></span></td> "
                        + "</tr>')\">+ " + translateLabel(usrCtx, "Add field") + "</a></label>"
                        + "\t<div >"
                        + "<table class=\"table table-condensed table-striped\" >"
                        + "<thead>"
                        + "<tr>"
                        + "<th>" + translateLabel(usrCtx, "Field Name") + "</th>"
                        + "<th>" + translateLabel(usrCtx, "Data Type") + "</th>"
                        + "<th>" + translateLabel(usrCtx, "Length") + "</th>"
                        + "<th>" + translateLabel(usrCtx, "List Values") + "</th>"
                        + "<th title=\"Show In Search Forms\">" + translateLabel(usrCtx, "In Search") + "</th>"
                        + "<th title=\"Show When View the table data\">" + translateLabel(usrCtx, "In Views") + "</th>"
                        + "<th title=\"Show In During Purchase-Order Writing\">" + translateLabel(usrCtx, "Show Write") + "</th>"
                        + "<th title=\"Editable On Purchase-Order Print Page\">" + translateLabel(usrCtx, "Edit On Print Page") + "</th>"
                        + "<th title=\"Printable On Purchase-Order Print Page\">" + translateLabel(usrCtx, "Printable") + "</th>"
                        + "<th title=\"Display Position  On Purchase-Order Print Page\">" + translateLabel(usrCtx, "Display at Top") + "</th>"
                        + "<th></th>"
                        + "</tr>"
                        + "</thead>"
                        + "<tbody  id=\"" + scriptName + "tablefields2\">"
                        + "</tbody></table>"
                        + "</div>"
                        + "<p > <input  class=\"btn btn-primary pull-right\" type=\"submit\" value=\"Save Added Fields\" /></p>"
                        + "</form>"
                        + "<form style=\" display: none;\" id=\"" + scriptName + "editfiled\"   rpMode=\"4\"  id=\"" + scriptName + "regeditform\" resetHandler=\"" + scriptName + "createreset3\"  action=\"Admin_Sett_CustFields9.jsp\" method=\"post\" class=\"hideonprint \" >"
                        + "<input name=\"edittablefields\" type=\"hidden\" value=\"1\" />"
                        + "<input name=\"Table\" type=\"hidden\" id=\"" + scriptName + "tablenameedit3\" value=\"\" />"
                        + "<input id=\"" + scriptName + "Description3\" value=\"\" name=\"Description\" type=\"hidden\" />"
                        + "\t<div >"
                        + "<table class=\"table table-condensed table-striped\" >"
                        + "<thead>"
                        + "<tr>"
                        + "<th>" + translateLabel(usrCtx, "Field Name") + "</th>"
                        + "<th>" + translateLabel(usrCtx, "Data Type") + "</th>"
                        + "<th>" + translateLabel(usrCtx, "Length") + "</th>"
                        + "<th>" + translateLabel(usrCtx, "List Values") + "</th>"
                        + "</tr>"
                        + "</thead>"
                        + "<tbody  id=\"" + scriptName + "tablefields3\">"
                        + "</tbody></table>"
                        + "</div>"
                        + "<label > <input  class=\"btn btn-primary pull-right\" type=\"submit\" value=\"Save Edited Field(s)\" /></label>"
                        + "</form>"
                        + "</div>"
                        + "     \n"
                        + "   \n"
                        + "   \n"
                        + "<script> ");

                //existing field names
                appendExistingFieldNames(buff, scriptName, db);

                // The type select is kept as a string shared by both row templates; options with a
                // default attribute, VARCHAR and LIST at 30, prefill the length box.
                // checkexistingfields clears a name matching an upper-cased porder_b column,
                // defaultdatatpe makes Length editable only for DECIMAL, VARCHAR and LIST and List
                // Values only for LIST, and loadtablestructure refreshes the list through
                // getfields. deldatasourcefield confirms, posts deletefield with rpMode 5 and
                // reads the reply's Status.
                appendString(buff, "\tvar " + scriptName + "type='<select class=\"valid\" required "
                        + " onchange=\"" + scriptName + "defaultdatatpe(this)\" errmsg=\"Select The Fields DataType\" name=\"field_type[]\"> <option value=\"\">" + translateLabel(usrCtx, "Select") + "</option>"
                        + "<optgroup label=\"DATE and TIME\">"
                        + "<option value=\"DATE\">" + translateLabel(usrCtx, "Date") + "</option>"
                        + "<option value=\"DATETIME\">" + translateLabel(usrCtx, "DateTime") + "</option>"
                        + "</optgroup>"
                        + "<optgroup label=\"TEXT/STRING\">"
                        + "<option value=\"VARCHAR\" default=\"30\">" + translateLabel(usrCtx, "Text") + "</option>"
                        + "<option value=\"TEXT\">" + translateLabel(usrCtx, "Large Text") + "</option>"
                        + "<option value=\"LIST\" default=\"30\">" + translateLabel(usrCtx, "List") + "</option>"
                        + "</optgroup>"
                        + "<optgroup label=\"NUMERIC\">"
                        + "<option value=\"INT\">" + translateLabel(usrCtx, "Integer") + "</option>"
                        + "<option value=\"DECIMAL\">" + translateLabel(usrCtx, "Decimal") + "</option>"
                        + "</optgroup>"
                        + "<optgroup label=\"BOOLEAN\">"
                        + "<option value=\"BOOL\">Boolean(YES/NO)</option>"
                        + "<option value=\"THREESTATES\">" + translateLabel(usrCtx, "Three States") + "</option>"
                        + "</optgroup>"
                        + "</select>';\n"
                        + "function " + scriptName + "checkexistingfields(caller)\n"
                        + "{\n"
                        + "  if($.inArray($(caller).val().toUpperCase(), " + scriptName + "existingfields)!=-1)\n"
                        + "      {\n"
                        + " alert(\"Field \"+$(caller).val()+\" already exist in the Main Table\")\n"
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
                        + "pU.geturl('Admin_Sett_CustFields9.jsp?getfields=1&rpMode=5&scriptname=" + scriptName + "'"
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
                        + "    tablrow=$('<tr> <td>"
                        + "<input name=\\'oldfield[]\\'  type=\\'hidden\\' /><input  name=\\'field[]\\' class=\\'valid\\' required errmsg=\\'Enter A field name\\'  type=\\'text\\' maxlength=\\'60\\' onchange=\\'" + scriptName + "checkexistingfields(this)\\' /></td> "
                        + "<td>'+" + scriptName + "type+'</td>"
                        + "<td class=\\'datatypelenght\\'><input name=\\'length[]\\' type=\\'text\\' size=\\'4\\' class=\\'datatypelenghtinput\\'  /></td>"
                        + "<td class=\\'listvalues\\'><input name=\\'ListValues[]\\' type=\\'text\\' size=\\'4\\'  class=\\'listvaluesinput\\'  /></td> "
                        + "</tr>');\n"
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
                        + "$.post('Admin_Sett_CustFields9.jsp', obj,\n"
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
                break;
        }

        // Every path through the switch reaches this call, so the buffer with any action replies
        // is handed on together with the rpMode value; for a delete this comes after the earlier
        // finishResponse.
        renderResponse(request, response, db, usrCtx, translateLabel(usrCtx, "Manage") + " "
                + "Purchase-Order" + " " + translateLabel(usrCtx, "Additional Information Fields"), buff, rp);
    }

    // Writes script statements that declare an array named after scriptName and push __ID plus
    // every column name of porder_b, upper-cased, so checkexistingfields can refuse a custom name
    // that repeats a main-table column. The names come from the result set's metadata rather than
    // its rows. Any error, checked SQLException included, is rethrown unchecked, so the page
    // render stops instead of emitting a partial list.
    public void appendExistingFieldNames(StringBuilder buff, String scriptName, MySqlDatabase db) {
        try {
            //fetch fields from main table
            appendString(buff, "    var " + scriptName + "existingfields=[];\n"
                    + "  " + scriptName + "existingfields.push('__ID');//ID\n"
                    + "   \n");
            // Clashes are checked against the columns of porder_b, not against the custom table
            // held in tName.
            String mainTable = "`porder_b`";

            // limit 0,1 fetches at most one row; only the column metadata of the result is read.
            QueryResult rs2 = db.executeQuery("SELECT * FROM " + mainTable + " limit 0,1");
            ResultSetMetaData metaData = rs2.getMetaData();
            int numOfColoums = metaData.getColumnCount();
            // Metadata columns are numbered from 1, so the loop runs from 1 up to and including
            // the count.
            for (int i = 1; i <= numOfColoums; i++) {
                String attr = metaData.getColumnName(i);
                // Names are upper-cased to match checkexistingfields, which upper-cases the typed
                // name before looking it up.
                appendString(buff, scriptName + "existingfields.push('" + attr.toUpperCase() + "');\n");
            }
        } catch (Throwable thrown) {
            // Passes the original throwable on unchanged through the generic helper below.
            throw rethrowUnchecked(thrown);
        }

    }

    @Override
    public String getServletInfo() {
        return "Servlet/Page Admin_Sett_CustFields9";
    }

    // Tells whether the whole text matches the given pattern
    private static boolean matchesAll(String text, String pattern) {
        // String.matches requires the whole string to match, so "ab-c" fails [A-Za-z0-9_]+ while
        // "ab_c" passes; null gives false instead of throwing, and an empty string fails because +
        // needs at least one character.
        return text != null && text.matches(pattern);
    }

    // Rethrows any throwable without wrapping it in a checked exception
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        // The cast to the type variable T is erased and unchecked, so the throwable, checked or
        // not, propagates as it is while the compiler sees only an unchecked throw. The
        // RuntimeException return type lets callers write throw rethrowUnchecked(x); the method
        // always throws and never returns.
        throw (T) thrown;
    }
}
