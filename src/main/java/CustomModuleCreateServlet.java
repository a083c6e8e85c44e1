/*
 * Creates a custom module. Without a submit, it renders a form with a name box, an optional
 * location picker and a grid of staff users with add, edit and delete checkboxes. The form posts
 * back with rpMode 4 and createtable set. On that submit the servlet inserts a shareddatabase row
 * with a generated table name, creates that physical table with only an ID key, then writes one
 * shareddatabase_users row per selected user. Both paths append to the pageHtml buffer, which
 * renderResponse emits at the end together with any notice or error stored on the user context.
 */
import java.sql.SQLException;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet(name = "CustomModule_Create", urlPatterns = { "/CustomModule_Create", "/CustomModule_Create.jsp" })
/**
 * Creates a new Custom Module (shared database table) and configures access.
 *
 * RULES:
 *  - rpMode 1,2,3 : No business logic (no-op flows).
 *  - rpMode 4,5   : Insert metadata + CREATE TABLE + save access list.
 *  - rpMode default (else): Render the create-module form UI and access-assignment grid.
 */
public class CustomModuleCreateServlet extends BaseServlet {
    @Override
    public void processRequest(HttpServletRequest request, HttpServletResponse response, MySqlDatabase db, UserContext user) {
        /* common page header */
        renderPage(request, response, user, db);
        // Runs after the page header and before any branch, with module ID "43", so form display
        // and submit go through the same access check.
        hasModuleAccess(request, user, db, "43", true);
        String pageOwnerName = getScriptName(request);
        StringBuilder pageHtml = new StringBuilder();
        // rpMode picks the branch: 1 to 3 do nothing, 4 and 5 process a submit, and any other
        // value shows the form.
        int pageState = getIntParam(request, "rpMode");
        switch (pageState) {
        case 1:
            break;
        case 2:
            break;
        case 3:
            break;
        case 4:
        case 5: {/* User submits the form */
            // The form always posts a hidden createtable field, so a request with rpMode 4 or 5
            // but without it skips creation and renders an empty page body.
            if (isNotNullString(getParamString(request, "createtable"))) {
                try {
                    setupRequestDefaults(request, db, user);
                    /* retrieve submitted field values */
                    String addUsername, pageDescription, usersList = "NULL";
                    int pageUsersAttached;
                    pageDescription = getHtmlEscapedParam(request, "Description");
                    String pageLocationEnabled = buildLocationFilter(request, user, db, "-1");
                    // An empty location result is stored as 0, which the import and query servlets
                    // accept for any location.
                    if (pageLocationEnabled == null || pageLocationEnabled.isEmpty()) {
                        pageLocationEnabled = "0";
                    }
                    pageUsersAttached = getAbsIntValue(request, "UsersAttached");

                    String[] associatedUsers = null;
                    // With Yes chosen, the ticked A[] values are joined, escaped and quoted, so
                    // IDs 3 and 7 become '3,7'.
                    if (pageUsersAttached == 1) {
                        associatedUsers = getParamValues(request, "A[]");
                        if (associatedUsers != null && associatedUsers.length > 0) {
                            usersList = "'" + escapeSql(joinArray(",", associatedUsers)) + "'";
                        } else {
                            /* no users selected -> treat as none */
                            pageUsersAttached = 0;
                        }
                    }
                    // The table name takes the range 0 to 12 of ds_ plus the millisecond clock,
                    // that is ds_ and nine digits: a clock value of 1234567890123 gives
                    // ds_123456789.
                    String randomCode = substringRange("ds_" + nowMillis(), 0, 12);
                    
                    // The metadata row is written first because its sequence ID is needed for the
                    // access rows and for the notice link.
                    db.executeUpdate("INSERT INTO `shareddatabase` set `ID`=seq_next_val('shareddatabase'), `LocationID`=" + pageLocationEnabled + ", `DateCreated`=UTC_TIMESTAMP()" + ", `TableName`='" + randomCode + "'" + ", `Description`='" + pageDescription + "'" + ",`UserIDS` = " + usersList + "" + "" + "");
                    int recordId = db.getLastSequenceInsertId();
                    // A zero ID means no row was saved. throwException then ends the step, and the
                    // generic catch turns its message into the page error, so no table or access
                    // rows are created.
                    if (recordId == 0) {
                        throwException("Could Not Save Record");
                    }
                    // The new table has only an auto-increment ID primary key; fields are added
                    // later on the structure edit page linked in the notice.
                    db.executeUpdate("CREATE TABLE IF NOT EXISTS `" + randomCode + "` (" + "`ID` int unsigned NOT NULL auto_increment," + "PRIMARY KEY  (`ID`)" + ") ENGINE=InnoDB");
                    if (pageUsersAttached == 1) {
                        // associatedUsers is non-null here, because pageUsersAttached stays 1 only
                        // when A[] had entries.
                        for (String selectedUsername : associatedUsers) {
                            String addAllowed = "", addEdit = "", addDelete = "";

                            addUsername = selectedUsername;
                            int iUsername = parseIntSafe(addUsername);
                            // Values that do not parse to a positive ID are skipped, so a blank or
                            // text entry in A[] writes no row.
                            if (!(iUsername > 0)) {
                                continue;
                            }
                            // Each permission comes from the per-user checkbox named by prefix
                            // plus UID, such as A7, E7 and D7 for user 7. An unchecked box sends
                            // no parameter at all.
                            addAllowed = getAbsIntValue(request, "A" + addUsername) + "";
                            addEdit = getAbsIntValue(request, "E" + addUsername) + "";
                            addDelete = getAbsIntValue(request, "D" + addUsername) + "";
                            db.executeUpdate("insert into `shareddatabase_users` set `TableID`=" + recordId + "," + "`UID`=" + iUsername + "," + "`A`=" + addAllowed + "," + "`E`=" + addEdit + "," + "`D`=" + addDelete + "");
                        }// END users assigned
                    }//END if users to get attached
                    loadConfiguration(request, db, user);
                    logActivity(request, user, db, translate2(user, "Created") + " " + translate2(user, "Custom Module") + " " + translate2(user, "with") + " ID:" + recordId);
                    // The notice links to CustomModule_StructureEdit.jsp for the new ID and also
                    // embeds a script that opens that page at once through pU.load_atag_url.
                    user.setNotice("Custom Module with ID:" + recordId + " created" + "<br/><a  href='CustomModule_StructureEdit.jsp?TableID=" + recordId + "' " + "title='Add/Remove Fields : " + pageDescription + "'>" + "" + translateLabel(user, "Click here to add/remove fields in the module") + "</a>" + "<script> pU.load_atag_url('CustomModule_StructureEdit.jsp?TableID=" + recordId + "','Add/Remove Fields : " + pageDescription + "');</script>");
                } catch (SQLException ex) {
                    // SQL failures are logged with the last executed query; statements that
                    // already ran before the failure stay in place.
                    logSqlError(db.getLastQuery(), ex, user, getServletName());
                } catch (Exception ex) {
                    user.setError(ex.getMessage());
                }
            }
            break;
        }
        default: {/* Show Add/Edit form */
            /*
             * ==================================================
             * USER INPUT FORM
             * ==================================================
             */
            writeDataEntryForm(pageHtml, user, pageOwnerName, new String[] { "rpMode", "4" });
            // This hidden flag, together with rpMode 4 from the form writer, is what sends the
            // next post into the create branch.
            appendString(pageHtml, "<input  type=\"hidden\" name=\"createtable\" value=\"1\"/>");
            renderTextInput(pageHtml, user, "Description", "", translateLabel(user, "Name"), 100);
            if (user.getMultiOfficeLocation() == 1) {
                appendString(pageHtml, "<hr/><div class=\"callout callout-info\"><p>" + translateLabel(user, "If the module is to be used only in a particular") + " " + user.getOfficeLocationLabel() + " " + translateLabel(user, "then select it") + ""
                        +"</p>" + "</div>");
                // The location picker appears only for multi-location accounts; its posted value
                // is what buildLocationFilter reads in the submit branch.
                renderLocationSelect(pageHtml, user, "", "-1");
            }
            appendString(pageHtml, "<hr/><div class=\"callout callout-info\"><p>" + translateLabel(user, "If the module is to be used only by specific") + " " + user.getUserLabel() + "s " + translateLabel(user, "then specify all the allowed") + " " + user.getUserLabel() + "s " + translateLabel(user, "and the actions they are allowed to do") +""
                        +"</p>" + "</div>");
            // Choosing an option hides every div with class <owner>AddUsers and shows the one
            // whose id ends in the chosen value, so 1 reveals the user grid and 0 shows an empty
            // div.
            writeFormGroupField(
                    pageHtml,
                    user, translateLabel(user, "To be used by only specific") + " " + user.getUserLabel(),
                    "<select class=\"form-control\"  name=\"UsersAttached\"  onchange=\" $('." + pageOwnerName + "AddUsers').hide(); $('#" + pageOwnerName + "AddUsers'+this.value).show();\" >" + "<option value=\"0\" selected >" + translateLabel(user, "No") + "</option>" + "<option value=\"1\" > " + translateLabel(user, "Yes") + "</option>" + "     </select>");
            /* Load users */
            appendString(pageHtml, "<div class=\""+pageOwnerName + "AddUsers\" style=\"display:none;\" id=\"" + pageOwnerName + "AddUsers0\"></div>" + "<div class=\""+pageOwnerName + "AddUsers\" style=\"display:none;\" id=\"" + pageOwnerName + "AddUsers1\">");
            String usersAllowedQuery = SqlQueries.usersStaffQuery(null);
            String usersQuery = "SELECT " + usersAllowedQuery;
            // Users come from SqlQueries.usersStaffQuery with SELECT prefixed, sorted by UID.
            QueryResult usersRs = db.executeQuery(usersQuery + " order by `UID` asc ");
            appendString(pageHtml, "<div  class=\"scrolldiv table-responsive\"><table class=\"table table-condensed table-striped table-hover\" ><thead><tr><th>" + translateLabel(user, "Allowed") + "</th>" + "<th st=\"1\">ID</th>" + "<th st=\"0\">" + translateLabel(user, "Name") + "</th>" + "<th>" + translateLabel(user, "Add Records") + "</th>" + "<th>" + translateLabel(user, "Edit Records") + "</th>" + "<th>" + translateLabel(user, "Delete Records") + "</th>" + "</tr>" + "</thead>" + "<tbody>");
            while (usersRs.next()) {
                // Each row posts its UID in A[] when Allowed is ticked, plus separate A, E and D
                // checkboxes named with the UID, matching the names the submit branch reads.
                appendString(pageHtml, "<tr>" + "<td><input cbig=\"1\" type=\"checkbox\" name=\"A[]\" value=\"" + usersRs.getString("UID") + "\"/>" + "</td>" + "<td>" + usersRs.getString("UID") + "</td>" + "<td>" + usersRs.getString("FullName") + "</td>" + "<td><input cbig=\"1\" type=\"checkbox\" name=\"A" + usersRs.getString("UID") + "\" value=\"1\"/>" + "</td>" + "<td><input cbig=\"1\" type=\"checkbox\" name=\"E" + usersRs.getString("UID") + "\" value=\"1\"/>" + "</td>" + "<td><input cbig=\"1\" type=\"checkbox\" name=\"D" + usersRs.getString("UID") + "\" value=\"1\"/>" + "</td>" + "</tr>");
            }
            appendString(pageHtml, "</tbody></table></div>");
            appendString(pageHtml, "</div>");
            writeDefaultFormControls(pageHtml, user, pageOwnerName);
            break;//END default
        }
        }
        // Both branches end here, and the page title is the same for the form and the submit.
        renderResponse(request, response, db, user, translateLabel(user, "Custom Modules") + " - " + translateLabel(user, "Create"), pageHtml, pageState);
    }

    @Override
    public String getServletInfo() {
        return "Servlet/Page CustomModule_Create";
    }
}
