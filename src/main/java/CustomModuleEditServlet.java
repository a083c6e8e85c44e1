/*
 * Edits an existing custom module. It first loads the shareddatabase row for TableID, then either
 * renders a form prefilled from that row and from the current access rows, or saves a submitted
 * form. The form posts back with rpMode 5, assignusers and TableID, and lists every enabled staff
 * user with Allowed, View, Add, Edit and Delete checkboxes. On save, the module row's description,
 * user list and location are updated and all of its shareddatabase_users rows are deleted. One row
 * is then reinserted per selected user, so the access list is replaced as a whole rather than
 * merged.
 */
import java.sql.SQLException;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet(name = "CustomModule_Edit", urlPatterns = { "/CustomModule_Edit", "/CustomModule_Edit.jsp" })
/**
 * Shared Database Module - edits user access and users attached to a module.
 * Business logic executed only on mode 4 or 5 when submit flag is present.
 */
public class CustomModuleEditServlet extends BaseServlet {
    @Override
    public void processRequest(HttpServletRequest request, HttpServletResponse response, MySqlDatabase db, UserContext user) {
        /* common page header */
        renderPage(request, response, user, db);
        hasModuleAccess(request, user, db, "43", true);
        String pageOwnerName = getScriptName(request);
        StringBuilder pageHtml = new StringBuilder();
        int pageState = getIntParam(request, "rpMode");
        // A scriptname parameter replaces the owner name only when it consists of word characters,
        // dots and hyphens. Mod_Edit.jsp passes, but a value with a quote or space is ignored; the
        // name is later written into element classes, ids and inline script.
        if (isNotBlank(getParamString(request, "scriptname")) && getParamString(request, "scriptname").matches("[\\w.-]+")) {
            pageOwnerName = getParamString(request, "scriptname");
        }
        String pageLocationEnabled = "", pageDescription = "";
        // The module row is read before the switch so the form can be prefilled; both branches
        // work on this TableID.
        int pageTableID = getAbsIntParam(request, "TableID");
        int pageUsersAttached = 0;
        QueryResult usersRs = null;
        String tableQuery = "SELECT * FROM `shareddatabase` where `ID`=" + pageTableID;
        usersRs = db.executeQuery(tableQuery);
        usersRs.next();
        String tableName = usersRs.getString("TableName");
        String tableDescription = usersRs.getString("Description");
        String tableLocation = usersRs.getString("LocationID");
        String allowedUsers = usersRs.getString("UserIDS");
        // A non-blank stored UserIDS means the module is limited to listed users, which preselects
        // Yes and shows the grid in the form.
        if (isNotBlank(allowedUsers)) {
            pageUsersAttached = 1;
        }
        switch (pageState) {
        case 1:
            break;
        case 2:
            break;
        case 3:
            break;
        case 4:
        case 5: {/* User submits the form */
            // Only posts carrying the hidden assignusers field save, and the form always includes
            // it.
            if (isNotNullString(getParamString(request, "assignusers"))) {
                try {
                    setupRequestDefaults(request, db, user);
                    pageLocationEnabled = buildLocationFilter(request, user, db, "-1");
                    // An empty location result is stored as 0, the value the import and query
                    // servlets accept for every location.
                    if (pageLocationEnabled == null || pageLocationEnabled.isEmpty()) {
                        pageLocationEnabled = "0";
                    }
                    String addUsername, usersList = "NULL";
                    pageDescription = getHtmlEscapedParam(request, "Description");
                    pageUsersAttached = getAbsIntValue(request, "UsersAttached");
                    String[] associatedUsers = null;
                    // Selected IDs are joined into a quoted list such as '3,7'. If Yes was chosen
                    // with nothing ticked, the list stays NULL.
                    if (pageUsersAttached == 1) {
                        associatedUsers = getParamValues(request, "A[]");
                        if (associatedUsers != null && associatedUsers.length > 0) {
                            usersList = "'" + escapeSql(joinArray(",", associatedUsers)) + "'";
                        } else {
                            /* no users selected -> treat as none */
                            pageUsersAttached = 0;
                        }
                    }
                    db.executeUpdate("UPDATE `shareddatabase` SET `Description` = '" + pageDescription + "'" + ",`UserIDS` = " + usersList + "" + ",`LocationID`=" + pageLocationEnabled + " " + " WHERE `ID` =" + pageTableID + "  ");
                    // Every existing access row for this module is removed before reinserting.
                    // Users left unticked therefore lose access, and choosing No leaves the module
                    // with no access rows.
                    db.executeUpdate("delete  from `shareddatabase_users` where  `TableID`=" + pageTableID + " ");
                    if (pageUsersAttached == 1) {
                        // associatedUsers is set whenever this loop runs, since pageUsersAttached
                        // is 1 here only after A[] had entries.
                        for (String pageUsername2 : associatedUsers) {
                            String addView = "", addAdd = "", addEdit = "", addDelete = "";
                            addUsername = pageUsername2;
                            int iUsername = parseIntSafe(addUsername);
                            // Values that do not parse to a positive ID are skipped and get no
                            // access row.
                            if (!(iUsername > 0)) {
                                continue;
                            }
                            // Permissions come from checkboxes named by prefix plus UID, e.g. V7,
                            // A7, E7 and D7 for user 7; unlike the create page, this one also
                            // stores V.
                            addView = getAbsIntValue(request, "V" + addUsername) + "";
                            addAdd = getAbsIntValue(request, "A" + addUsername) + "";
                            addEdit = getAbsIntValue(request, "E" + addUsername) + "";
                            addDelete = getAbsIntValue(request, "D" + addUsername) + "";
                            db.executeUpdate("insert into `shareddatabase_users` set `TableID`=" + pageTableID + "," + "`UID`=" + iUsername + "," + "`A`=" + addAdd + "," + "`E`=" + addEdit + "," + "`D`=" + addDelete + ",`V`=" + addView + "");
                        }//END for
                    }
                    user.setNotice("Module Info saved");
                } catch (SQLException ex) {
                    logSqlError(db.getLastQuery(), ex, user, getServletName());
                } catch (Exception ex) {
                    user.setError(ex.getMessage());
                }// END catch
                // The reply is appended after every submit, whether or not the save succeeded.
                appendReply(pageHtml, user, null);
            }
            break;
        }
        default: {/* Show Add/Edit form */
            /*
             * ==================================================
             * USER INPUT FORM
             * ==================================================
             */
            writeDataEntryForm(pageHtml, user, pageOwnerName, new String[] { "rpMode", "5" });
            // The form carries the tokens written by writeHiddenTokens for this owner name, which
            // the create form does not add.
            writeHiddenTokens(pageHtml, pageOwnerName, user);
            // assignusers switches the next post into the save branch, and TableID tells it which
            // module to update.
            appendString(pageHtml, "<input name=\"assignusers\" type=\"hidden\" value=\"1\" /><input name=\"TableID\" type=\"hidden\"  value=\"" + pageTableID + "\" />" + "");
            renderTextInput(pageHtml, user, "Description", tableDescription, translateLabel(user, "Module Name"), 100);
            if (user.getMultiOfficeLocation() == 1) {
                appendString(pageHtml, "<hr/><div class=\"callout callout-info\"><p>" + translateLabel(user, "If the module is to be used only in a particular") + " " + user.getOfficeLocationLabel() + " " + translateLabel(user, "then select it") + "" +
                        "</p>"
                        + "</div>");
                // The picker is preselected with the stored LocationID.
                renderLocationSelect(pageHtml, user, tableLocation, "-1");
            }
            appendString(pageHtml, "<hr/><div class=\"callout callout-info\"><p>" + translateLabel(user, "If the module is to be used only by specific") + " " + user.getUserLabel() + "s " + translateLabel(user, "then specify all the allowed") + " " + user.getUserLabel() + "s " + translateLabel(user, "and the actions they are allowed to do") + ""
                        +"</p>" + "</div>");
            // The select is preset from pageUsersAttached, and the two AddUsers divs below start
            // with the matching one visible, so a module with a stored user list opens with the
            // grid shown.
            writeFormGroupField(
                    pageHtml,
                    user, translateLabel(user, "To be used by only specific") + " " + user.getUserLabel() + "(s)",
                    "<select class=\"form-control\"  name=\"UsersAttached\"  onchange=\" $('." + pageOwnerName + "AddUsers').hide(); $('#" + pageOwnerName + "AddUsers'+this.value).show();\" >" + "<option value=\"0\"  " + ((pageUsersAttached == 0) ? "selected" : "") + " >" + translateLabel(user, "No") + "</option>" + "<option value=\"1\" " + ((pageUsersAttached == 1) ? "selected" : "") + " > " + translateLabel(user, "Yes") + "</option>" + "     </select>");
            appendString(pageHtml, "<div class=\""+pageOwnerName + "AddUsers\" style=\"" + ((pageUsersAttached == 0) ? "" : "display:none;")+"\" id=\"" + pageOwnerName + "AddUsers0\"></div>" + "<div class=\""+pageOwnerName + "AddUsers\" style=\"" + ((pageUsersAttached == 1) ? "" : "display:none;")+"\" id=\"" + pageOwnerName + "AddUsers1\">");
            appendString(pageHtml, "<div  class=\"scrolldiv table-responsive\"><table class=\"table table-condensed table-striped table-hover\" ><thead><tr><th>" + translateLabel(user, "Allowed") + "</th>" + "<th st=\"1\">ID</th>" + "<th st=\"0\">" + translateLabel(user, "Name") + "</th>" + "<th>" + translateLabel(user, "View Records") + "</th>" + "<th>" + translateLabel(user, "Add Records") + "</th>" + "<th>" + translateLabel(user, "Edit Records") + "</th>" + "<th>" + translateLabel(user, "Delete Records") + "</th>" + "</tr>" + "</thead>" + "<tbody>");
            /* Load users assigned */
            String usersAllowedQuery = "  select  `users`.`UID`   ,concat(`staff`.`Title`,IFNULL(concat(' ',`staff`.`FirstName`),''),' ',`staff`.`LastName`  ) as `FullName`  ," + "`shareddatabase_users`.`UID`>0 as `Allowed`,`A`,`E`,`D`,`V` from `users` join `staff` on `users`.`StaffID`=`staff`.`ID` and `users`.`Enabled`=1 " + "left join `shareddatabase_users` on `shareddatabase_users`.`UID`=`users`.`UID` and `shareddatabase_users`.`TableID`=" + pageTableID + "";
            usersRs = db.executeQuery(usersAllowedQuery + " order by `UID` asc ");
            while (usersRs.next()) {
                // Existing access rows tick the Allowed box and each stored permission equal to 1;
                // the checkbox names match those read in the save branch.
                appendString(pageHtml, "<tr>" + "<td><input cbig=\"1\" type=\"checkbox\" name=\"A[]\" " + ((usersRs.getInt("Allowed") == 1) ? "checked" : "") + " value=\"" + usersRs.getString("UID") + "\"/>" + "</td>" + "<td>" + usersRs.getString("UID") + "</td>" + "<td>" + usersRs.getString("FullName") + "</td>" + "<td><input cbig=\"1\" type=\"checkbox\" name=\"V" + usersRs.getString("UID") + "\" " + ((usersRs.getInt("V") == 1) ? "checked" : "") + " value=\"1\"/>" + "</td>" + "<td><input cbig=\"1\" type=\"checkbox\" name=\"A" + usersRs.getString("UID") + "\" " + ((usersRs.getInt("A") == 1) ? "checked" : "") + " value=\"1\"/>" + "</td>" + "<td><input cbig=\"1\" type=\"checkbox\" name=\"E" + usersRs.getString("UID") + "\" " + ((usersRs.getInt("E") == 1) ? "checked" : "") + " value=\"1\"/>" + "</td>" + "<td><input cbig=\"1\" type=\"checkbox\" name=\"D" + usersRs.getString("UID") + "\" " + ((usersRs.getInt("D") == 1) ? "checked" : "") + " value=\"1\"/>" + "</td>" + "</tr>");
            }
            appendString(pageHtml, "</tbody></table></div>");
            appendString(pageHtml, "</div>");
            writeDefaultFormControls(pageHtml, user, pageOwnerName);
            break;//END default
        }
        }
        renderResponse(request, response, db, user, translateLabel(user, "Custom Module") + " - " + translateLabel(user, "Add/Remove Users"), pageHtml, pageState, false);
    }

    @Override
    public String getServletInfo() {
        return "Servlet/Page CustomModule_Edit";
    }
}
