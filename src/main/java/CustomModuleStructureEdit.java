/*
 * Serves the page for viewing and changing the column layout of one user-defined data table, whose
 * `shareddatabase` record is looked up by the TableID parameter. rpMode 4 or 5 handles background
 * requests: changing one attribute of a field definition row, or dropping a column from both the
 * physical table and `shareddatabase_fields`. Any other mode first applies a posted add-field or
 * edit-field form, then renders the list of existing fields, an add form, a hidden edit form and
 * inline script. That script fills the edit form or posts a delete request back to this same
 * servlet. All page output is gathered in one StringBuilder and handed to renderResponse at the
 * end.
 */
import java.sql.PreparedStatement;
import java.sql.SQLException;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Both the plain path and the .jsp path map here; the forms, checkbox handlers and script
 * generated below all post to the .jsp path.
 */
@WebServlet(urlPatterns = {"/CustomModule_StructureEdit",
    "/CustomModule_StructureEdit.jsp"},name="CustomModule_StructureEdit")
public class CustomModuleStructureEdit extends BaseServlet {

    @Override
    public void processRequest(HttpServletRequest request,
            HttpServletResponse response, MySqlDatabase db,
            UserContext userContext) {
        // Page setup and the access check for module "43" run before the table record is read or
        // anything is changed.
        renderPage(request, response, userContext, db);
        hasModuleAccess(request, userContext, db, "43", true);
        String scriptname = getScriptName(request);
        StringBuilder strbuf = new StringBuilder();
        int rpMode = getIntParam(request, "rpMode");
        // The script name prefixes every generated element id and script function name below, so
        // the markup and the inline script must be built with the same value.
        if (isNotBlank(getParamString(request, "scriptname"))) {
            scriptname = getParamString(request, "scriptname");
        }

        String ID = "", LocationID = "";
        // TableID is an int here, so it goes into SQL text as a number and is also bound as an int
        // in the prepared statements.
        int TableID = getAbsIntParam(request, "TableID");
        // The table record supplies the physical table name used in every ALTER and DROP, and the
        // description shown in the delete confirmation alert.
        QueryResult moduledata = db.executeQuery("SELECT * FROM `shareddatabase` where `ID`=" + TableID);
        moduledata.next();
        String TableName = moduledata.getString("TableName");
        String description2 = moduledata.getString("Description");
        LocationID = moduledata.getString("LocationID");
        // Modes 1 to 3 produce no output here, modes 4 and 5 are the background handlers, and
        // every other value renders the full structure editor.
        switch (rpMode) {
            case 1:
            case 2:
            case 3:
                break;
            case 4:
            case 5:
                String fieldupdate, fieldname, fieldvalue;
                // The efp request is sent by the checkbox and display-order inputs rendered below,
                // with fu naming the column (Required, Editable, Searchable or DisplayOrder), fn
                // the field and val the new value.
                if (isNotNullString(getParamString(request, "efp"))) {
                    try {
                        fieldname = getCleanParam(request, "fn");
                        fieldupdate = getCleanParam(request, "fu");
                        fieldvalue = getCleanParam(request, "val");
                        if (fieldupdate.equalsIgnoreCase("FieldName")) {
                            // Thrown into the generic catch, so the message ends up as the user
                            // context's error and no update runs.
                            throw new Exception("wrong entry");
                            //we dont want anyone changing the fieldname, use re-create differnent field instead
                        }
                        // The column to set comes from the request, so it goes through
                        // quoteIdentifier while the value, table id and field name are bound; for
                        // example fu=Required gives SET `Required` = ? with three bound values.
                        String sql = "UPDATE `shareddatabase_fields` SET " + quoteIdentifier(fieldupdate) + " = ?" + " where "
                                + "`TableID`=?" + " and `FieldName` = ?  ";
                        try (PreparedStatement ps = db.getConnection().prepareStatement(sql)) {
                            ps.setString(1, fieldvalue);
                            ps.setInt(2, TableID);
                            ps.setString(3, fieldname);
                            ps.executeUpdate();
                        }
                    } catch (SQLException se) {
                        logSqlError(db.getLastQuery(), se, userContext, getServletName());
                    } catch (Exception e) {
                        userContext.setError(e.getMessage());
                    }
                    // Runs after success and after either catch, so whenever efp is present a
                    // reply is appended.
                    appendReply(strbuf, userContext, null);
                }
                // Sent by the deldatasourcefield script with rpMode 5, TableID and the field name
                // in Field.
                if (isNotNullString(getParamString(request, "deletefield"))) {
                    String reply = "";
                    try {
                        String Field = getHtmlEscapedParam(request, "Field");
                        // The column is dropped from the physical table first; its definition row
                        // is deleted only if that ALTER did not throw.
                        db.executeUpdate("ALTER TABLE `" + TableName + "` DROP " + quoteIdentifier(Field));
                        try (PreparedStatement ps = db.getConnection().prepareStatement("delete  from `shareddatabase_fields` where  `TableID`=? and "
                                + " `FieldName`= ?")) {
                            ps.setInt(1, TableID);
                            ps.setString(2, Field);
                            ps.executeUpdate();
                        }
                        // A single XML element; the client script treats Status "1" as success
                        // and, for any other status, shows the Error attribute.
                        reply = "<reply ";
                        reply += "Status=\"1\" ";
                        reply += "Msg=\"Specified Field Deleted\" ";
                        reply += " />";
                    } catch (SQLException se) {
                        // On an SQL error the reply stays empty, so no reply element is written
                        // for the script to read.
                        logSqlError(db.getLastQuery(), se, userContext, getServletName());
                    } catch (Exception ex) {
                        reply = "<reply " + "Status=\"0\" ";
                        reply += "Error=\"" + ex.getMessage() + "\" ";
                        reply += "Msg=\"" + ex.getMessage() + "\" ";
                        reply += " />";
                    }
                    appendString(strbuf, reply);
                    // Unlike the efp branch, the buffer is passed to finishResponse right after
                    // the reply is added.
                    finishResponse(response, strbuf);
                }
                break;
            default:
                // The add-field post comes from the Add Field form rendered further down.
                if (isNotNullString(getParamString(request, "addfieldstotable"))) {
                    try {
                        // The form carries the tokens from writeHiddenTokens; the resubmission
                        // check runs before any statement does.
                        checkResubmission(request, db, userContext);
                        // The column name is not typed by the user: the form's hidden input holds
                        // "F" plus randomHashed(8), and only the label is user-entered.
                        String FieldName = getHtmlEscapedParam(request, "FieldName");
                        String FieldLabel = getHtmlEscapedParam(request, "FieldLabel");
                        int DataType = getAbsIntValue(request, "DataType");
                        String ListValues = getHtmlEscapedParam(request, "ListValues");
                        String Required = getHtmlEscapedParam(request, "Required");
                        String Editable = getHtmlEscapedParam(request, "Editable");
                        String Searchable = getHtmlEscapedParam(request, "Searchable");
                        String ListValues2 = "";
                        // Only types 4 and 15 keep a list, matching the types for which the form
                        // shows the list box. Items are split on underscores, trimmed and joined
                        // with commas, so "Red_ Blue " becomes ",Red,Blue" and then "Red,Blue".
                        // Every other type stores an empty list.
                        if (DataType == 4 || DataType == 15) {
                            String[] listitems = ListValues.split("_");
                            for (String list1 : listitems) {
                                list1 = trimString(list1);
                                ListValues2 += "," + list1;
                            }
                            ListValues = removeLeadingChar(ListValues2, ',');
                        } else {
                            ListValues = "";
                        }
                        String sql = "";
                        // The numeric type code is mapped to the column type used in the ALTER
                        // statement.
                        String sqlType = ModuleFieldList.getSqlType(DataType);
                        sql = " ALTER TABLE `" + TableName + "` ADD `" + FieldName + "` " + sqlType + "  ";
                        // A result of -1 is treated as failure, so the definition row is inserted
                        // only after the column has been added.
                        int cont = db.executeUpdate(sql);
                        if (cont == -1) {
                            throwException("Could Not Alter Table Reason: ");
                        }

                        // Required, Editable and Searchable arrive as the "1" or "0" values given
                        // to the checkboxes on the add form.
                        sql = "insert  into `shareddatabase_fields` set  `TableID`=" + TableID + "" + ",`FieldName`= '" + FieldName + "'" + ",`FieldLabel`= '" + FieldLabel + "'" + ",`DataType`= '" + DataType + "'" + ",`Required`= '" + Required + "'" + ",`Editable`= '" + Editable + "'" + ",`Searchable`= '" + Searchable + "'" + ",`ListValues`= '" + ListValues + "'";
                        db.executeUpdate(sql);

                        userContext.setNotice("Specified Field added");
                    } catch (SQLException se) {
                        logSqlError(db.getLastQuery(), se, userContext, getServletName());
                    } catch (Exception e) {
                        userContext.setError(e.getMessage());
                    }
                }

                // The edit post comes from the hidden edit form, whose FieldName and DataTypeOld
                // inputs are filled by editdatasourcefield.
                if (isNotNullString(getParamString(request, "edittablefields"))) {
                    try {
                        checkResubmission(request, db, userContext);
                        String FieldName = getHtmlEscapedParam(request, "FieldName");
                        String FieldLabel = getHtmlEscapedParam(request, "FieldLabel");
                        int DataType = getAbsIntValue(request, "DataType");
                        int DataTypeOld = getAbsIntValue(request, "DataTypeOld");
                        String ListValues = getHtmlEscapedParam(request, "ListValues");
                        String ListValues2 = "";
                        // Same list handling as the add branch: underscore-separated items become
                        // a comma-joined list for types 4 and 15, and an empty list otherwise.
                        if (DataType == 4 || DataType == 15) {
                            String[] listitems = ListValues.split("_");
                            for (String list1 : listitems) {
                                list1 = trimString(list1);
                                ListValues2 += "," + list1;
                            }
                            ListValues = removeLeadingChar(ListValues2, ',');
                        } else {
                            ListValues = "";
                        }
                        String sql = "";
                        String sqlType = ModuleFieldList.getSqlType(DataType);
                        // The column is altered only when the type changed. CHANGE uses the same
                        // name as both old and new name, so only the type changes; the label and
                        // list are updated either way.
                        if (DataType != DataTypeOld) {
                            sql = " ALTER TABLE `" + TableName + "` CHANGE `" + FieldName + "` `" + FieldName + "` " + sqlType + "  ";
                            int cont = db.executeUpdate(sql);
                            if (cont == -1) {
                                throwException("Could Not Alter Table Reason: ");
                            }
                        }

                        // Required, Editable and Searchable are not touched here; they are changed
                        // one at a time through the efp checkboxes in the field list.
                        sql = "update `shareddatabase_fields` set  `FieldLabel`= '" + FieldLabel + "'" + ",`DataType`= '" + DataType + "'" + ",`ListValues`= '" + ListValues + "'" + " where "
                                + "`TableID`=" + TableID + "" + " and `FieldName`= '" + FieldName + "'";
                        db.executeUpdate(sql);
                        userContext.setNotice("Specified Field updated");
                    } catch (SQLException se) {
                        logSqlError(db.getLastQuery(), se, userContext, getServletName());
                    } catch (Exception e) {
                        userContext.setError(e.getMessage());
                    }
                }
                // This id, spelling included, is what editdatasourcefield hides when the edit form
                // opens.
                appendString(strbuf, "<div id=\"" + scriptname + "exisitngfields\" >");
                appendString(strbuf, "<h3>" + translateLabel(userContext, "Existing Fields") + "</h3>");
                appendString(strbuf, "<div class=\"scrolldiv table-responsive\">");
                appendString(strbuf, "<table class=\"table table-condensed table-striped table-hover\" >");
                appendString(strbuf, "<thead>");
                appendString(strbuf, "<tr>");
                appendString(strbuf, "<th></th>");
                appendString(strbuf, "<th>" + translateLabel(userContext, "Field Name") + "</th>");
                appendString(strbuf, "<th>" + translateLabel(userContext, "Data Type") + "</th>");
                appendString(strbuf, "<th>" + translateLabel(userContext, "List Values") + "</th>");
                appendString(strbuf, "<th>" + translateLabel(userContext, "Compulsory") + "</th>");
                appendString(strbuf, "<th>" + translateLabel(userContext, "Editable") + "</th>");
                appendString(strbuf, "<th>" + translateLabel(userContext, "Searchable") + "</th>");
                appendString(strbuf, "<th>" + translateLabel(userContext, "Display Order") + "</th>");
                appendString(strbuf, "</tr>");
                appendString(strbuf, "             </thead>");
                appendString(strbuf, "<tbody>");
                // Fields are listed by display order, with ties broken by data type.
                String query = "select *  from `shareddatabase_fields` where  `TableID`=" + TableID + " order by `DisplayOrder` asc ,`DataType` asc";
                QueryResult formfiedls = db.executeQuery(query);
                int cnt = 0;
                for (ModuleField fieldsetup : new ModuleFieldList(formfiedls, userContext).fields) {
                    if (fieldsetup.position == 0) {
                        //skip the field at position 0
                        continue;
                    }

                    appendString(strbuf, "<tr  ");
                    // The pencil removes this row from the list and opens the edit form with the
                    // field's name, label, type code and list. These values are placed as they are
                    // inside single-quoted script arguments.
                    appendString(strbuf,
                            " ><td>\n<a onclick=\"$(this).parent().parent().remove();  " + scriptname + "editdatasourcefield('" + fieldsetup.fieldName + "','" + fieldsetup.label + "','" + fieldsetup.dataType + "','" + fieldsetup.listValues + "');\" "
                            + "                title=\"Edit Field: " + fieldsetup.label + "\" >"
                            + "<i class=\"taskicon fa fa-pencil\"/>"
                            + "</a>"
                            + "<a "
                            + " onclick=\"" + scriptname + "deldatasourcefield(this,'" + fieldsetup.fieldName + "','" + fieldsetup.label + "');\" "
                            + "title=\"Delete Field: " + fieldsetup.label + "\" >"
                            + "<i class=\"taskicon red fa fa-times \"  />"
                            + "</a>"
                            + "</td>"
                    );

                    appendString(strbuf, "<td>" + fieldsetup.label + "</td>");
                    appendString(strbuf, "<td>" + fieldsetup.sqlType + "</td>");
                    appendString(strbuf, "<td>" + fieldsetup.listValues + "</td>");
                    // Each tick or untick sends an efp request with rpMode 5. For example,
                    // unticking Required on field F1 of table 7 sends
                    // fu=Required&rpMode=5&fn=F1&TableID=7&val=0.
                    appendString(strbuf, "<td>"
                            + "<input cbig=\"1\" type=\"checkbox\" value=\"1\" "
                            + "onchange=\"$.ajax('CustomModule_StructureEdit.jsp?efp=1&fu=Required&rpMode=5&fn="
                            + fieldsetup.fieldName + "&TableID=" + TableID + "&val='+(this.checked?1:0))\" "
                            + (fieldsetup.required ? " checked " : "") + " /></td>");

                    appendString(strbuf, "<td>"
                            + "<input cbig=\"1\" type=\"checkbox\" value=\"1\" "
                            + "onchange=\"$.ajax('CustomModule_StructureEdit.jsp?efp=1&fu=Editable&rpMode=5&fn="
                            + fieldsetup.fieldName + "&TableID=" + TableID + "&val='+(this.checked?1:0))\" "
                            + (fieldsetup.editable ? " checked " : "") + " /></td>");
                    appendString(strbuf, "<td>"
                            + "<input cbig=\"1\" type=\"checkbox\" value=\"1\" "
                            + "onchange=\"$.ajax('CustomModule_StructureEdit.jsp?efp=1&fu=Searchable&rpMode=5&fn="
                            + fieldsetup.fieldName + "&TableID=" + TableID + "&val='+(this.checked?1:0))\" "
                            + (fieldsetup.searchable ? " checked " : "") + " /></td>");
                    // The display order box sends its raw text as val, and its maxlength of 2
                    // limits typed entries to two characters.
                    appendString(strbuf, "<td><input type=\"text\"  value=\"" + fieldsetup.displayOrder + "\" "
                            + "onchange=\"$.ajax('CustomModule_StructureEdit.jsp?efp=1&fu=DisplayOrder&rpMode=5&fn="
                            + fieldsetup.fieldName + "&TableID=" + TableID + "&val='+this.value)\" "
                            + " size=\"2\" maxlength=\"2\" /></td>");

                    appendString(strbuf, "</tr>");
                }

                // The add form posts back to this servlet without an rpMode, so the default branch
                // handles it and redraws the list.
                appendString(strbuf, "</tbody></table></div></div>"
                        + "<hr/>             <form id=\"" + scriptname + "editid\"   "
                        + "targetcontainer=\"1\" action=\"CustomModule_StructureEdit.jsp\" method=\"post\" class=\"dataentryform form-horizontal hideonprint \" >");
                writeHiddenTokens(strbuf, scriptname, userContext);
                // A fresh random column name is generated on every render, so each add gets a new
                // name.
                appendString(strbuf, ""
                        + "<h3>" + translateLabel(userContext, "Add Field") + "</h3>"
                        + "    <input name=\"addfieldstotable\" type=\"hidden\" value=\"1\" />"
                        + "    <input name=\"TableID\" type=\"hidden\"  value=\"" + TableID + "\" />"
                        + "    <input name=\"FieldName\" type=\"hidden\"  value=\"F" + randomHashed(8) + "\" />");
                renderTextInput(strbuf, userContext, "FieldLabel", "", translateLabel(userContext, "Field Name"), 64);

                writeFormGroupStart(strbuf, userContext, translateLabel(userContext, "Data Type"));
                // The list box is shown for types 4 and 15, the same codes the server keeps list
                // values for.
                appendString(strbuf, "<select class=\"form-control\"   name=\"DataType\" "
                        + "required  "
                        + "onchange=\"if(this.value==4 || this.value==15) $('#" + scriptname + "listvaluesadd').show(); else $('#" + scriptname + "listvaluesadd').hide();\" >"
                        + "<option value=\"\">" + translateLabel(userContext, "Select") + "</option>"
                );
                // The array index is the numeric type code. Empty names are skipped, so option
                // values keep their array positions; for example, if index 3 is empty the options
                // run 0, 1, 2, 4.
                String[] dataTypes = ModuleFieldList.getDataTypeNames(userContext);
                for (cnt = 0; cnt < dataTypes.length; cnt++) {
                    if (dataTypes[cnt].isEmpty()) {
                        continue;
                    }
                    appendString(strbuf, "<option value=\"" + cnt + "\">" + dataTypes[cnt] + "</option>");
                }
                appendString(strbuf, "</select>");
                writeFormGroupEnd(strbuf, userContext);
                // This block is shown or hidden by the select's onchange above.
                appendString(strbuf, "<div id=\"" + scriptname + "listvaluesadd\">");
                renderTextArea(strbuf, userContext, "ListValues", "", translateLabel(userContext, "List Values(Separated by coma, max of 20 items)"), null, false, new String[]{"maxlength", "500", "rows", "3"});
                appendString(strbuf, "</div>");

                // On a new field, Compulsory starts unticked while Editable and Searchable start
                // ticked.
                renderCheckboxWithScript(strbuf, userContext, "Required", "1", "0", false, "Compulsory during record entry", null, new String[0]);
                renderCheckboxWithScript(strbuf, userContext, "Editable", "1", "0", true, "Editable during record edit", null, new String[0]);
                renderCheckboxWithScript(strbuf, userContext, "Searchable", "1", "0", true, "Searchable during record view", null, new String[0]);

                // The second form starts hidden and is shown only by editdatasourcefield.
                appendString(strbuf, "    <p class='right'>"
                        + " <input  class=\"btn btn-primary\" type=\"submit\" value=\"Save  Field\" /></p>    </form>     <form style=\" display: none;\" id=\"" + scriptname + "editfiled\" "
                        + "targetcontainer=\"1\"   action=\"CustomModule_StructureEdit.jsp\" method=\"post\" class=\"dataentryform form-horizontal hideonprint \" >");
                writeHiddenTokens(strbuf, scriptname, userContext);
                appendString(strbuf, ""
                        + "<h3>" + translateLabel(userContext, "Edit Specified Field") + "</h3>"
                        + "    <input name=\"edittablefields\" type=\"hidden\" value=\"1\" />"
                        + "    <input name=\"TableID\" type=\"hidden\"  value=\"" + TableID + "\" />"
                        + "    <input name=\"FieldName\" type=\"hidden\"  value=\"\" id=\"" + scriptname + "FieldName_\" />"
                        + "    <input name=\"DataTypeOld\" type=\"hidden\"  value=\"\" id=\"" + scriptname + "DataTypeOld_\" />"
                );
                // The ids ending in an underscore are the ones editdatasourcefield fills.
                renderRequiredTextInput(strbuf, userContext, "FieldLabel", "", translateLabel(userContext, "Field Name"), scriptname + "FieldLabel_", 64);

                writeFormGroupStart(strbuf, userContext, translateLabel(userContext, "Data Type"));
                appendString(strbuf, "<select class=\"form-control\"   "
                        + "name=\"DataType\" "
                        + "required "
                        + "id=\"" + scriptname + "DataType_\""
                        + " onchange=\"if(this.value==4 || this.value==15) $('#" + scriptname + "listvaluesedit').show(); else $('#" + scriptname + "listvaluesedit').hide();\" >"
                        + "<option value=\"\">" + translateLabel(userContext, "Select") + "</option>"
                );

                // Same options as the add form, so a stored type code selects the matching entry
                // when the edit form is filled.
                for (cnt = 0; cnt < dataTypes.length; cnt++) {
                    if (dataTypes[cnt].isEmpty()) {
                        continue;
                    }
                    appendString(strbuf, "<option value=\"" + cnt + "\">" + dataTypes[cnt] + "</option>");
                }
                appendString(strbuf, "</select>");
                writeFormGroupEnd(strbuf, userContext);
                appendString(strbuf, "<div id=\"" + scriptname + "listvaluesedit\">");

                renderTextArea(strbuf, userContext, "ListValues", "", translateLabel(userContext, "List Values(Separated by coma, max of 20 items)"), null, false, new String[]{"maxlength", "500", "rows", "3", "id", scriptname + "ListValues_"});

                // editdatasourcefield hides the list and the add form, shows the edit form and
                // copies the type into both DataType and DataTypeOld, so the server alters the
                // column only if the user picks a different type. The change() call then sets list
                // box visibility for that type. deldatasourcefield confirms, posts the delete and
                // removes the row on Status "1"; Status -1 also locks the screen for login.
                appendString(strbuf, "</div>"
                        + "    <p class='right'>"
                        + " <input  class=\"btn btn-primary\" type=\"submit\" value=\"Save Edited Field\" /></p>    </form>    <script>        \n"
                        + "         function " + scriptname + "editdatasourcefield(fieldname,fieldlabel,datatype,listvalues)\n"
                        + "         {"
                        + "           $('#" + scriptname + "exisitngfields').hide();\n"
                        + "           $('#" + scriptname + "editid').hide();\n"
                        + "            $('#" + scriptname + "editfiled').show();\n"
                        + "$$('" + scriptname + "FieldName_').value=fieldname;\n"
                        + "$$('" + scriptname + "FieldLabel_').value=fieldlabel;\n"
                        + "$$('" + scriptname + "DataType_').value=datatype;\n"
                        + "$$('" + scriptname + "DataTypeOld_').value=datatype;\n"
                        + "$$('" + scriptname + "ListValues_').value=listvalues;\n"
                        + "$('#" + scriptname + "DataType_').change();\n"
                        + " "
                        + "         }\n"
                        + "       \n"
                        + "     function " + scriptname + "deldatasourcefield(ele,field,fieldlabel)\n"
                        + "     {\n"
                        + "            if(confirm('Are you sure you want to delete the Field Coloum: '+fieldlabel+'? \\nthis will delete the entire data in that coloum for all records in the module'))\n"
                        + "            {\n"
                        + "             var     obj={\n"
                        + "\t\tTableID:'" + TableID + "',"
                        + "                Field:field,"
                        + "                save:1,"
                        + "                deletefield:'1',"
                        + "                rpMode:'5'"
                        + "                 }\n"
                        + "                $.post('CustomModule_StructureEdit.jsp', obj,\n"
                        + "                          function(data)\n"
                        + "                          {"
                        + "                                var root = data.getElementsByTagName('reply').item(0);"
                        + "                                if(root!=null)"
                        + "                                {"
                        + "                                      var  status=root.getAttribute('Status');"
                        + "                                        if(status!=\"1\")"
                        + "                                        {"
                        + "                                                pU.showErrorAlert(root.getAttribute('Error'));\n"
                        + "                                               if(status==-1) pU.showScreenLoginLock();\n"
                        + "                                                return;\n"
                        + "                                        }\n"
                        + "                                        alert('Specified coloum in module: " + description2 + " deleted');\n"
                        + "                               $(ele).parent().parent().remove();"
                        + "                                }"
                        + "                                else {pU.showErrorAlert(\"Error Occured Accessing The Server\")}\n"
                        + "                    },\"xml\" "
                        + "                  );\n"
                        + "            }\n"
                        + "     }\n"
                        + "    </script>");

                break;
        }

        // Reached for every mode, including the background modes 4 and 5.
        renderResponse(request, response, db, userContext,
                translateLabel(userContext, "Custom Module - Modify Structure"), strbuf, rpMode, false);

    }

    // Wraps a name in backticks and doubles any backtick inside it, so a`b becomes `a``b`.
    private static String quoteIdentifier(String name) {
        return "`" + name.replace("`", "``") + "`";
    }

    @Override
    public String getServletInfo() {
        return "Servlet/Page CustomModule_StructureEdit";
    }
}
