/*
 * Builds a read-only details page for one pre-defined privilege group that belongs to the current
 * user. In the default mode it loads the `prepriv` row by ID and UserID and renders the group's ID
 * and description. It then lists the modules named in the group's Modules field, grouped by menu
 * group and sub-group, and ends with a table of users whose AccessGroupID points at this group.
 * Modes 1 to 5 add nothing to the body, so only the page wrapper and title are rendered. All
 * markup goes into one StringBuilder that renderResponse sends at the end.
 */
import java.util.HashMap;
import java.util.Map;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet(name = "Admin_UserPriv_Details", urlPatterns = {"/Admin_UserPriv_Details", "/Admin_UserPriv_Details.jsp"})
public class AdminUserPrivDetails extends BaseServlet {

    @Override
    public void processRequest(HttpServletRequest request, HttpServletResponse response, MySqlDatabase db, UserContext user) {
        renderPage(request, response, user, db);
        hasAnyModuleAccess(request, user, db, "20,22", true);
        String ts;
        getScriptName(request);
        ts = "";

        int rpMode;
        StringBuilder replyxml = new StringBuilder();
        // Any rpMode outside 1 to 5 falls to the default branch, which is the only one that
        // produces details.
        rpMode = getIntParam(request, "rpMode");
        switch (rpMode) {
            case 1:
            case 2:
            case 3:
                break;
            case 4:
            case 5:
                break;
            default:
                String id = getSanitizedParam(request, "ID");
                // The UserID condition limits the lookup to groups owned by the current user, so
                // another user's group ID gives "Record not found".
                QueryResult loginRS = db.query("SELECT * FROM `prepriv` where `ID`='" + id + "' and `UserID` =" + user.getUserId() + "");
                if (!loginRS.next()) {
                    loginRS.close();
                    appendString(replyxml, translateLabel(user, "Record not found"));
                    // Leaves the switch early with the row already closed; renderResponse still
                    // runs with just the message.
                    break;
                }
                //print info
                appendString(replyxml, "<label>    ID:<input type=\"text\" readonly=\"readonly\" name=\"ID\" value=\"  "
                        + loginRS.getString("ID") + "\" />             </label>"
                        + "<br/>"
                        + "   \t<label>" + translateLabel(user, "Name or Description") + ": <input name=\"Description\" value=\"   "
                        + escapeHtmlEntities(loginRS.getString("Description")) + "\"  type=\"text\"  /> </label>"
                        + "       <div class=\"scrolldiv \" >");

                //get modules enabled
                String modEnabled = removeTrailingChar(replaceIn(":", ",", loginRS.getString("Modules")), ',');
                // The Modules value is stored by the edit page as "0:" + list + ":", so once it is
                // turned into a comma list for the IN clause it starts with 0; the `modules`.`ID`
                // > 0 condition keeps that entry out of the results.
                QueryResult modulesRS = db.query("SELECT " + SqlQueries.modulesQuery(user.adminDbName) + " and `modules`.`ID` in ("
                        + modEnabled + " ) and `modules`.`ID` > 0   order by `modulemenu`.`ID` ASC  ");
                int fi = 0;
                String empgroup;
                empgroup = "";
                // Rows are ordered by menu group, so a group's table is opened only when
                // GroupMenuID differs from the previous row's; empgroup starts as "", so the first
                // row opens a table.
                while (modulesRS.next()) {
                    if (empgroup.equalsIgnoreCase(modulesRS.getString("GroupMenuID"))) {
                    } else {
                        empgroup = modulesRS.getString("GroupMenuID");
                        String emp_hgroup = user.translate(modulesRS.getString("GroupMenuLabel"));
                        String catlevel = modulesRS.getString("GroupMenuID");
                        fi = fi + 1;

                        appendString(replyxml, "<table class=\"table table-condensed table-striped span_userpref_apply\" >" + "\t<tr>"
                                + "\t<th></th>"
                                + "\t<th>  " + emp_hgroup + "</th>"
                                + "\t</tr>");

                        int oddev = 0;
                        // Starts at -1 so the first row of each group always writes a sub-group
                        // heading.
                        int inSubCat = -1;
                        // For each menu group, a second query fetches the same enabled modules
                        // limited to that group, ordered by GID and then Name, so each sub-group's
                        // modules come together under one heading.
                        QueryResult rst = db.query("SELECT " + SqlQueries.modulesQuery(user.adminDbName) + " and `modules`.`ID` in ("
                                + modEnabled + " ) and `modules`.`ID` > 0 and `modulemenu`.`ID`=" + catlevel
                                + "  order by `modulemenu`.`ID` ASC ,`GID` asc,`Name` asc");
                        while (rst.next()) {
                            // new sub-group heading whenever the GID changes
                            if (inSubCat != rst.getInt("GID")) {
                                inSubCat = rst.getInt("GID");
                                appendString(replyxml, "<tr>"
                                        + "<td colspan='2' class=\"center underline\">" + user.translate(rst.getString("GroupDescription")) + "</td>"
                                        + " </tr>");
                            }
                            if (oddev == 1) {
                                oddev = 0;
                            } else {
                                oddev = 1;
                            }
                            appendString(replyxml, "<tr>"
                                    + "<td></td>"
                                    + " <td>" + user.translate(rst.getString("Name")) + "</td>"
                                    + " </tr>");
                        }
                        // Each per-group result is closed before the outer loop moves on, and each
                        // group's table is closed right after.
                        rst.close();

                        appendString(replyxml, "</table>");
                    }
                }
                closeQuery(modulesRS);

                appendString(replyxml, "</div>");

                //START GET STAFF
                boolean userGetStaff = user.hasAccessId(24);

                // The group ID is passed as the AccessGroupID filter, so usersDetailsQuery returns
                // only users mapped to this group.
                Map<String, String> p = new HashMap<String, String>();
                p.put("AccessGroupID", id);
                QueryResult rs_users = db.query("SELECT " + SqlQueries.usersDetailsQuery(p));
                appendString(replyxml, "<h3>" + user.getUserLabel() + "(s) currently mapped to this group"
                        + "</h3>"
                        + "<table class=\"table table-condensed table-striped\">"
                        + "<thead>"
                        + "<tr>"
                        + "<th>" + user.getUserLabel() + "-ID</th>"
                        + "<th>" + translateLabel(user, "Name") + "</th>"
                        + "<th>" + user.getDepartmentLabel() + "</th>"
                        + "<th>" + user.getOfficeLocationLabel() + "</th>"
                        + "</tr>"
                        + "</thead>"
                        + "<tbody>");

                while (rs_users.next()) {
                    // The name links to the user details page only when the viewer holds access ID
                    // 24; otherwise the href is empty, and the UID and name still show.
                    appendString(replyxml,
                            "<tr>"
                                    + "<td>" + rs_users.getString("UID") + "</td>"
                                    + "<td><a href=\"" + ((userGetStaff) ? "Admin_UserDetails.jsp?_durl=1&ID=" + rs_users.getString("UID") : "") + "\" >" + rs_users.getString("FullName") + "</a></td>"
                                    + "<td>" + rs_users.getString("Depts") + "</td>"
                                    + "<td>" + rs_users.getString("OfficeLocation") + "</td>"
                                    + "</tr>");
                }

                appendString(replyxml, "</tbody>"
                        + "</table>");

                //END GET STAFF
                loginRS.close();
                break;
        }

        renderResponse(request, response, db, user, translateLabel(user, "Details of  Pre-defined Privilege Group"), replyxml, rpMode);
    }

    /**
     * Returns a short description of the servlet.
     *
     * @return a String containing servlet description
     */
    @Override
    public String getServletInfo() {
        return "Servlet/Page Admin_UserPriv_Details";
    }
}
