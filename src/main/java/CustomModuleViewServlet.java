/*
 * Lists custom module tables stored in `shareddatabase`, gated by access ID 43. The rpMode
 * parameter picks the output: 1 builds an HTML table with per-row action links, 2 builds an XML
 * document with pagination data and one Result element per row, 4 and 5 add nothing, and any other
 * value renders the search form. That form's fields (ID, Description, and location when
 * multi-office is on) feed the filters of modes 1–3. Whatever was built is passed to
 * renderResponse together with rpMode.
 */
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet(name = "CustomModule_View", urlPatterns = {"/CustomModule_View", "/CustomModule_View.jsp"})
public class CustomModuleViewServlet extends BaseServlet {

    @Override
    public void processRequest(HttpServletRequest request, HttpServletResponse response, MySqlDatabase db, UserContext user) {
        renderPage(request, response, user, db);
        hasModuleAccess(request, user, db, "43", true);
        String scriptName = getScriptName(request);
        StringBuilder sb = new StringBuilder();
        // rpMode decides both whether the SQL runs and how the rows are written; values outside
        // 1–5 fall through to the search form.
        int rpMode = getIntParam(request, "rpMode");
        switch (rpMode) {
            case 1:
            case 2:
            case 3: {
                String moduleId = "";
                // Each filter is read only when its raw parameter is non-blank, but the sanitized
                // value is what goes into the SQL.
                if (isNotBlank(getParamString(request, "ID"))) {
                    moduleId = getSanitizedParam(request, "ID");
                }
                String description = "";
                if (isNotBlank(getParamString(request, "Description"))) {
                    description = getSanitizedParam(request, "Description");
                }
                String locationId = "";
                // The location filter exists only in multi-office setups; buildLocationFilter gets
                // "-1" as its default.
                if (user.getMultiOfficeLocation() == 1) {
                    locationId = buildLocationFilter(request, user, db, "-1");
                }
                QueryParts queryParts = createPageInfo(request, user);
                // `1 >0` is always true, so each optional filter below can be appended with a
                // leading `and`; the select prefix and the limit clause come from the paging info.
                String sql = "SELECT " + queryParts.getSelectPrefix() + "* FROM `shareddatabase` where  1 >0";
                if (isNotBlank(moduleId)) {
                    sql += " and   `ID` = '" + moduleId + "' ";
                }
                if (isNotBlank(locationId)) {
                    sql += " and  `LocationID` = '" + locationId + "'";
                }
                if (isNotBlank(description)) {
                    // Description is a substring match: entering "pay" becomes `LIKE '%pay%'`.
                    sql += " and   `Description` LIKE '%" + description + "%' ";
                }
                // The limit clause goes last, after every WHERE condition, so paging applies to
                // the filtered rows.
                sql += " " + queryParts.limitClause;
                QueryResult rs = db.runQuery(sql);
                int count = 0;
                int odd = 0;
                // canModify is 1 only when the user holds access ID 43. It controls the edit,
                // structure, export, empty and delete links in HTML and is reported to the client
                // in XML.
                int canModify = user.hasAccessId(43) ? 1 : 0;
                if (rpMode == 1) {
                    // HTML columns are Actions, ID, Name, Assigned Users, an office location
                    // column only in multi-office mode, and creation date. The location header
                    // here must match the conditional location cell written for each row.
                    sb.append("<div  class=\"scrolldiv table-responsive\"><table class=\"advtablesorter table table-condensed table-striped table-hover\" >");
                    sb.append("<thead><tr>");
                    sb.append("<th  st=\"0\">").append(translateLabel(user, "Actions")).append("</th>");
                    sb.append("<th  class=\"notaggregateable\" st=\"1\">").append("ID").append("</th>");
                    sb.append("<th st=\"0\">").append(translateLabel(user, "Name")).append("</th>");
                    sb.append("<th st=\"0\">").append(translateLabel(user, "Assigned Users")).append("</th>");
                    sb.append(user.getMultiOfficeLocation() == 1 ? "<th  st=\"0\">" + translateLabel(user, user.getOfficeLocationLabel()) + "</th>" : "");
                    sb.append("<th class=\"aggdate\" st=\"4\">").append(translateLabel(user, "DateTime Created")).append("</th>");
                    sb.append("</tr>");
                    sb.append("</thead>");
                    sb.append("<tbody>");
                }
                if (rpMode == 2) {
                    sb.append("<data>");
                    // The pagination block receives the same assembled SQL string, with its
                    // filters and limit, that was executed above.
                    sb.append(buildPaginationXml(user, db, queryParts, sql));
                    sb.append("<MO>").append(user.getMultiOfficeLocation()).append("</MO>");
                    sb.append("<CanModifyStructure>").append(canModify).append("</CanModifyStructure>");
                }
                while (rs.next()) {
                    if (odd == 1) {
                        odd = 0;
                    } else {
                        odd = 1;
                    }
                    // count is incremented before the row is written, so the first row gets SN 1
                    // in XML and the final value equals the number of rows read.
                    count++;
                    //Html
                    if (rpMode == 1) {
                        sb.append("<tr>");
                        sb.append("<td>                 \t ");
                        // The first action always links to the module's records page by TableID,
                        // whatever canModify is.
                        sb.append("<a href=\"").append("CustomModule_Records.jsp?TableID=").append(rs.getString("ID")).append("\" title=\"Go to ").append(rs.getString("Description")).append(" \">").append("<i class=\"taskicon fa fa-table\"/>").append("                         </a>");
                        // Only when canModify is set are five more links added: edit, structure
                        // edit, and SuperTask actions 2 (export), 3 (empty) and 4 (delete). The
                        // last three open in a new tab after a browser confirm prompt.
                        sb.append(canModify == 1 ? "<a " + "                       href=\"" + "CustomModule_Edit.jsp?TableID=" + rs.getString("ID") + "\"   " + "                       title=\"" + "Edit Module: " + rs.getString("ID") + "-" + rs.getString("Description") + "\" " + ">" + "<i class=\"taskicon  fa fa-pencil \" />" + "                         </a>" + "<a " + "                       href=\"" + "CustomModule_StructureEdit.jsp?TableID=" + rs.getString("ID") + "\"   " + "                       title=\"" + "Add/Remove Fields: " + rs.getString("ID") + "-" + rs.getString("Description") + "\" " + ">" + "<i class=\"taskicon fa fa-gears \" />" + "                         </a>" + "                     <a class='noaclickevent' target='_blank'" + "             onclick=\"return confirm('Are you sure you want to EXPORT the data in this Table?');\"" + "                       href=\"" + "CustomModule_SuperTask.jsp?action=2&TableID=" + rs.getString("ID") + "\"   " + "                       title=\"" + "Export All Data From Table: " + rs.getString("ID") + "-" + rs.getString("Description") + "\" " + ">" + "<i class=\"taskicon fa fa-download\" />" + "                         </a>" + "                         <a class='noaclickevent' target='_blank' " + "             onclick=\"return confirm('Are you sure you want to EMPTY this Table? Action can not be reverted');\"" + "                       href=\"" + "CustomModule_SuperTask.jsp?action=3&TableID=" + rs.getString("ID") + "\"   " + "                       title=\"" + "Delete all records in  table: " + rs.getString("ID") + "-" + rs.getString("Description") + "\" " + " >" + "<img class=\"taskicon\" src=\"res/img/ico_deletedata.gif\" alt=\"Empty Table\" />" + "                " + "                         </a>" + "                         <a class='noaclickevent' target='_blank' " + "             onclick=\"return confirm('Are you sure you want to DELETE completely this Table? Action can not be reverted');\"" + "                       href=\"" + "CustomModule_SuperTask.jsp?action=4&TableID=" + rs.getString("ID") + "\"   " + "                       title=\"" + "Delete/Remove  Table: " + rs.getString("ID") + "-" + rs.getString("Description") + "\" " + ">" + "<img class=\"taskicon\" src=\"res/img/ico_deletedb.gif\" alt=\"Del\" />" + "                         </a>" + "       " : "");
                        sb.append("                     </td>");
                        sb.append("<td>").append(rs.getString("ID")).append("</td>");
                        sb.append("<td>").append(rs.getString("Description")).append("</td>");
                        sb.append("<td>").append(rs.getString("UserIDS")).append("</td>");
                        // A LocationID of 0 is shown as an empty cell rather than 0; this cell
                        // appears under the same multi-office condition as its header.
                        sb.append(user.getMultiOfficeLocation() == 1 ? "                      <td>" + (rs.getInt("LocationID") == 0 ? "" : rs.getString("LocationID")) + "</td>" : "");
                        sb.append("<td>").append(formatDateAmPm(user.timeZoneOffset, rs.getString("DateCreated"))).append("</td>");
                        sb.append("</tr>");
                    }
                    //xml
                    if (rpMode == 2) {
                        sb.append("<Result SN=\"").append(count).append("\" ");
                        sb.append("ID=\"").append(rs.getString("ID")).append("\" ");
                        sb.append("DateCreated=\"").append(formatDateAmPm(user.timeZoneOffset, rs.getString("DateCreated"))).append("\" ");
                        sb.append("Description=\"").append(rs.getString("Description")).append("\" ");
                        sb.append("UserIDS=\"").append(rs.getString("UserIDS")).append("\" ");
                        // XML uses the same rule for LocationID: 0 becomes an empty attribute.
                        sb.append("LocationID=\"").append(rs.getInt("LocationID") == 0 ? "" : rs.getString("LocationID")).append("\" ");
                        sb.append("/>\t");
                    }
                }
                rs.close();
                if (rpMode == 1) {
                    sb.append("</tbody></table></div>");
                    // HTML mode closes the table, then appends the pagination navigation and a
                    // totals line with this page's row count as formatted by formatDouble, e.g. 25
                    // rows read gives the translated "Total Modules" label followed by 25.
                    sb.append(buildPaginationNav(user, db, queryParts, sql));
                    sb.append(buildTotalsHtml(user, queryParts, translateLabel(user, "Total") + " " + translateLabel(user, "Modules"), formatDouble(count)));
                }
                if (rpMode == 2) {
                    // TotalTable counts only the rows this query returned, which the limit clause
                    // bounds.
                    sb.append("<Totals TotalTable=\"").append(count).append("\"/>");
                    sb.append("</data>");
                }
                break;
            }
            case 4:
            // Modes 4 and 5 leave sb empty, so renderResponse receives nothing to display.
            case 5: {
                break;
            }
            default:
                // The search form has a location selector only in multi-office mode, then ID and
                // Name inputs whose names (ID, Description) match the parameters read by modes
                // 1–3.
                writeSearchBox(sb, user, scriptName);
                if (user.getMultiOfficeLocation() == 1) {
                    renderLocationSelect(sb, user, "", "-1");
                }
                renderTextInput(sb, user, "ID", translateLabel(user, "Module") + "-ID");
                renderTextInput(sb, user, "Description", translateLabel(user, "Name"));
                writeFetchDataForm(sb, user, scriptName);
                break;
        }
        // This runs for every mode, with the translated "View Database Tables" as the title.
        renderResponse(request, response, db, user, translateLabel(user, "View Database Tables"), sb, rpMode);
    }

    @Override
    public String getServletInfo() {
        return "Servlet/Page CustomModule_View";
    }
}
