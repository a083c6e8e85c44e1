/*
 * Lists the current user's pre-defined privilege groups, filtered by ID and by part of the
 * description. The default mode renders a search form whose fields keep earlier values. Mode 1
 * returns an HTML table with details and edit links on each row, and mode 2 returns the same rows
 * as `<Result>` elements inside `<data>` with pagination and a totals element. Mode 3 runs the
 * query but appends nothing. Modes 1 to 3 share one SQL string built from the filters and the
 * paging parts given by createPageInfo, and the same string feeds the pagination helpers.
 */
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet(name = "Admin_UserPriv_View", urlPatterns = {"/Admin_UserPriv_View", "/Admin_UserPriv_View.jsp"})
public class AdminUserPrivView extends BaseServlet {

    @Override
    public void processRequest(HttpServletRequest request, HttpServletResponse response, MySqlDatabase db, UserContext user) {
        renderPage(request, response, user, db);
        hasAnyModuleAccess(request, user, db, "20,22", true);

        String reqscript, ts;
        reqscript = getScriptName(request);
        ts = "";
        StringBuilder replyxml = new StringBuilder();

        int rpMode = getIntParam(request, "rpMode");
        switch (rpMode) {
            case 1:
            case 2:
            case 3:
                String id, Description;
                // A missing ID leaves id as "", and the isNotBlank check below then adds no ID
                // condition.
                if (isNotNullString(getParamString(request, "ID"))) {
                    id = getSanitizedParam(request, "ID");
                } else {
                    id = "";
                }
                if (isNotNullString(getParamString(request, "Description"))) {
                    Description = getSanitizedParam(request, "Description");
                } else {
                    Description = "";
                }
                QueryParts p = createPageInfo(request, user);
                // The UserID condition always applies, so only the current user's groups are
                // listed, whatever filters are given.
                String sql = "SELECT " + p.getSelectPrefix() + "* FROM `prepriv` where   `UserID` =" + user.getUserId() + "";
                if (isNotBlank(id)) {
                    sql += " and   `ID` = '" + id + "' ";
                }

                if (isNotBlank(Description)) {
                    // The match is on a substring, so "Fin" matches "Finance Staff".
                    sql += " and   `Description` LIKE '%" + Description + "%' ";
                }
                // The limit clause goes last, after all WHERE conditions, so it pages the filtered
                // rows.
                sql += " " + p.limitClause;
                QueryResult rs = db.query(sql);
                // walkSN counts only the rows this page returns, and it serves both as the per-row
                // SN and as the total shown; with a page limit of 20 and 45 matches, the total
                // reads 20.
                int walkSN = 0;

                if (rpMode == 1) {
                    appendString(replyxml,
                            "<div  class=\"scrolldiv table-responsive\"><table class=\"advtablesorter table table-condensed table-striped table-hover\" >"
                                    + "<thead>"
                                    + "<tr>"
                                    + "<th st=\"1\">ID</th>"
                                    + "<th st=\"0\">" + translateLabel(user, "Description") + "</th>"
                                    + "<th st=\"3\">" + translateLabel(user, "Date Created") + "</th>"
                                    + "             "
                                    + "</tr>"
                                    + "</thead>"
                                    + "<tbody>");

                }
                if (rpMode == 2) {
                    // The pagination block is built from the same SQL as the rows, so the paging
                    // matches the filters.
                    appendString(replyxml, "<data>" + buildPaginationXml(user, db, p, sql));
                }
                while (rs.next()) {
                    walkSN = walkSN + 1;
                    if (rpMode == 1) {
                        appendString(replyxml,
                                "<tr>"
                                        + "<td>" + rs.getString("ID")
                                        + "<a href=\"Admin_UserPriv_Details.jsp?_durl=1&ID=" + rs.getString("ID") + "\""
                                        + " title=\"" + translateLabel(user, "Details") + " " + translateLabel(user, "Pre-defined Privileges") + " with ID:" + rs.getString("ID") + "\">"
                                        + "<i class=\"taskicon fa fa-info-circle\"/></a>"
                                        + "<a href=\"Admin_UserPriv_Edit.jsp?_durl=1&ID=" + rs.getString("ID") + "\""
                                        + " title=\"" + translateLabel(user, "Edit") + " " + translateLabel(user, "Pre-defined Privileges") + " ID=" + rs.getString("ID") + "\">"
                                        + "<i class=\"taskicon fa fa-pencil\"/></a>"
                                        + "</td>"
                                        + "\t\t\t\t<td>" + rs.getString("Description") + "</td>"
                                        + "<td>" + formatDateAmPm(user.dateFormat, rs.getString("DateTimeCreated")) + "</td>"
                                        + "</tr>");

                    }
                    if (rpMode == 2) {
                        appendString(replyxml,
                                "<Result SN=\"" + walkSN + "\" "
                                        + "ID=\"" + rs.getString("ID") + "\" "
                                        + "Description=\"" + rs.getString("Description") + "\" "
                                        + "DateTimeCreated=\"" + formatDateAmPm(user.dateFormat, rs.getString("DateTimeCreated")) + "\" "
                                        + "/>\t");
                    }
                }//END WHILE
                rs.close();
                if (rpMode == 1) {
                    appendString(replyxml, "</tbody></table></div>");
                    // The pagination links come after the table is closed, followed by the record
                    // count.
                    appendString(replyxml, buildPaginationNav(user, db, p, sql));

                    appendString(replyxml, buildTotalsHtml(user, p, translateLabel(user, "Total") + " " + translateLabel(user, "Records"), formatDouble(walkSN)));

                }

                if (rpMode == 2) {
                    // The XML total uses the same per-page count as the HTML total.
                    String totals = "<Totals TotalPriv=\"" + walkSN + "\"/>";
                    appendString(replyxml, totals + "</data>");
                }

                break;
            case 4:
            case 5:
                break;
            default:

                writeSearchBox(replyxml, user, reqscript);
                // The search fields are filled again with any earlier request values, so a search
                // keeps its filters.
                renderTextInput(replyxml, user, "ID", (isNotNullString(getParamString(request, "ID"))) ? getSanitizedParam(request, "ID") : "", translateLabel(user, "ID"));
                renderTextInput(replyxml, user, "Description", (isNotNullString(getParamString(request, "Description"))) ? getSanitizedParam(request, "Description") : "", translateLabel(user, "Description"));
                writeFetchDataForm(replyxml, user, reqscript);
                break;
        }
        renderResponse(request, response, db, user, translateLabel(user, "View Pre-defined Privileges"), replyxml, rpMode);
    }

    /**
     * Returns a short description of the servlet.
     *
     * @return a String containing servlet description
     */
    @Override
    public String getServletInfo() {
        return "Servlet/Page Admin_UserPriv_View";
    }
}
