/*
 * Serves a user picker popup in two stages, chosen by the integer request parameter rpMode. Any
 * mode other than 1 to 5 writes a search form with user ID, location, department, level, name and
 * mobile fields. Modes 1 to 3 read those same fields back, turn the non-blank ones into a filter
 * map for SqlQueries.usersDetailsQuery, and run one paged query ordered by UID. Mode 1 renders the
 * rows as an HTML table whose rows call the client-side picker on click, and mode 2 renders them
 * as XML Result elements, each followed by a totals block. renderPage runs before the switch and
 * renderResponse after it, whichever branch ran.
 */
import java.util.HashMap;
import java.util.Map;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Users popup picker.
 * rpMode 1 writes an HTML table, rpMode 2 writes XML.
 */
@WebServlet(name = "Admin_UserpopJS", urlPatterns = { "/Admin_UserpopJS", "/Admin_UserpopJS.jsp" })
public class AdminUserPopJsServlet extends BaseServlet {

    @Override
    public void processRequest(HttpServletRequest request, HttpServletResponse response,
                               MySqlDatabase db, UserContext userCtx) {
        renderPage(request, response, userCtx, db);

        getScriptName(request);
        String sql = "";
        StringBuilder sb = new StringBuilder();
        // retType picks the branch below and is also passed on to renderResponse, so the final
        // output is built for the same mode.
        int retType = getIntParam(request, "rpMode");

        switch (retType) {
            case 1:
            case 2:
            case 3:
                String locationIDs = buildLocationFilter(request, userCtx, db, "21");

                // The raw parameter is read only to test whether it is present; the sanitized
                // value is what enters the filter, and an absent field becomes an empty string.
                String userId = isNotNullString(getParamString(request, "ID")) ? getSanitizedParam(request, "ID") : "";

                String deptID = isNotNullString(getParamString(request, "DeptID")) ? getSanitizedParam(request,
                        "DeptID") : "";
                String userLevel = isNotNullString(getParamString(request, "Level")) ? getSanitizedParam(request,
                        "Level") : "";
                String mobileNo = isNotNullString(getParamString(request, "MobileNumber")) ? getSanitizedParam(request,
                        "MobileNumber") : "";
                String firstName = isNotNullString(getParamString(request, "FirstName")) ? getSanitizedParam(request,
                        "FirstName") : "";
                String lastName = isNotNullString(getParamString(request, "LastName")) ? getSanitizedParam(request,
                        "LastName") : "";

                // Only non-blank values become keys, so a field left empty in the search form
                // places no condition through this map. The location value comes from
                // buildLocationFilter for module "21" rather than straight from a request field.
                Map<String, String> filters = new HashMap<>();
                if (isNotBlank(userId)) filters.put("UID", userId);
                if (isNotBlank(deptID)) filters.put("DeptID", deptID);
                if (isNotBlank(userLevel)) filters.put("Level", userLevel);
                if (isNotBlank(locationIDs)) filters.put("LocationID", locationIDs);
                if (isNotBlank(mobileNo)) filters.put("MobileNumber", mobileNo);
                if (isNotBlank(firstName)) filters.put("FirstName", firstName);
                if (isNotBlank(lastName)) filters.put("LastName", lastName);

                // The statement is assembled as SELECT, then the page prefix, then the filtered
                // user query, then the UID ordering and the limit clause. The finished sql is also
                // handed to the pagination builders below.
                QueryParts params = createPageInfo(request, userCtx);
                sql = "SELECT " + params.getSelectPrefix() + SqlQueries.usersDetailsQuery(filters);
                sql += " order by `UID` asc ";
                sql += " " + params.limitClause;

                QueryResult rs = db.query(sql);
                // Counts only the rows returned for this page, because the limit clause is already
                // applied. It numbers the XML Result elements and feeds the totals, so a page of
                // 25 rows reports 25.
                int snCount = 0;
                if (retType == 1) {
                    // The office location header appears only when multi-office is 1. The row
                    // cells further down test the same flag, which keeps the columns aligned.
                    appendString(sb, "<div  class=\"scrolldiv table-responsive\"><table class=\"advtablesorter table table-condensed table-striped table-hover\" >" + "<thead>" + "<tr><th st=\"1\">ID</th>"
                            + "<th  st=\"0\">" + translateLabel(userCtx, userCtx.getDepartmentLabel()) + "</th>"
                            + "<th st=\"0\">" + translateLabel(userCtx, "Designation") + "</th>"
                            + "<th st=\"0\">" + translateLabel(userCtx, "Name") + "</th> "
                            + (userCtx.getMultiOfficeLocation() == 1 ? ("<th st=\"0\">" + translateLabel(userCtx, userCtx.getOfficeLocationLabel()) + "</th>") : "")
                            + "</tr>" + "</thead>" + "<tbody>");
                }
                if (retType == 2) {
                    // The MO element passes the multi-office flag to the client, so the XML
                    // consumer can decide whether to show the location.
                    appendString(sb, "<data>" + buildPaginationXml(userCtx, db, params, sql) + "<MO>" + userCtx.getMultiOfficeLocation() + "</MO>");
                }
                while (rs.next()) {
                    snCount++;

                    if (retType == 1) {
                        // UID is written as is, while the text columns go through
                        // escapeHtmlEntities. The name cell is ordered Title, LastName, FirstName.
                        appendString(sb, "<tr onclick=\"pU.userpicker.setSelectedValue_Hide(this)\" class=\"link\">" + "<td>" + rs.getString("UID") + "</td>"
                                + "<td>" + escapeHtmlEntities(rs.getString("Depts")) + "</td>"
                                + "<td>" + escapeHtmlEntities(rs.getString("Designation")) + "</td>"
                                + "<td>" + escapeHtmlEntities(rs.getString("Title")) + " " + escapeHtmlEntities(rs.getString("LastName")) + " " + escapeHtmlEntities(rs.getString("FirstName")) + "</td>"
                                + (userCtx.getMultiOfficeLocation() == 1 ? ("<td>" + escapeHtmlEntities(rs.getString("OfficeLocation")) + "</td>") : "")
                                + "</tr>");
                    }
                    if (retType == 2) {
                        // Unlike the HTML table, the XML always carries OfficeLocation, whatever
                        // the multi-office setting.
                        appendString(sb, "<Result SN=\"" + snCount + "\" " + "ID=\"" + rs.getString("UID") + "\" "
                                + "OfficeLocation=\"" + escapeHtmlEntities(rs.getString("OfficeLocation")) + "\" "
                                + "Depts=\"" + escapeHtmlEntities(rs.getString("Depts")) + "\" "
                                + "Designation=\"" + escapeHtmlEntities(rs.getString("Designation")) + "\" "
                                + "Name=\"" + escapeHtmlEntities(rs.getString("Title")) + " " + escapeHtmlEntities(rs.getString("LastName")) + " "
                                + escapeHtmlEntities(rs.getString("FirstName")) + "\" "
                                + " \t\t\t\t/>\t"

                        );
                    }
                }
                // The table is closed first, and the pagination navigation and record total are
                // appended after it.
                if (retType == 1) {
                    appendString(sb, "</tbody></table></div>");
                    appendString(sb, buildPaginationNav(userCtx, db, params, sql));
                    appendString(sb, buildTotalsHtml(userCtx, params, translateLabel(userCtx, "Total") + " " + translateLabel(userCtx, "Records"), formatDouble(snCount)));
                }
                if (retType == 2) {
                    appendString(sb, "<Totals TotalUsers=\"" + formatDouble(snCount) + "  \"/>" + "</data>");
                }
                rs.close();
                break;
            // Modes 4 and 5 add nothing, so an empty builder reaches renderResponse.
            case 4:
            case 5:
                break;
            default:
                // The search box posts to Admin_UserpopJS.jsp, and each input name below matches a
                // parameter read in modes 1 to 3, so submitting the form feeds the listing branch.
                writePopupSearchBox(sb, userCtx, "userpicker", "userpop", "Admin_UserpopJS.jsp", null);

                renderTextInput(sb, userCtx, "ID", translateLabel(userCtx, "User-ID"));
                renderLocationSelect(sb, userCtx, "21");
                renderDeptSelect(sb, userCtx);
                renderLevelSelect(sb, userCtx);
                renderTextInput(sb, userCtx, "FirstName", translateLabel(userCtx, "First Name"));
                renderTextInput(sb, userCtx, "LastName", translateLabel(userCtx, "Last Name"));

                renderTextInput(sb, userCtx, "MobileNumber", translateLabel(userCtx, "Mobile Number"));

                writeFetchDataFooter(sb, userCtx);
                break;
        }
        // Runs after every branch, with an empty label as the title and an extra argument of 1.
        renderResponse(request, response, db, userCtx, translateLabel(userCtx, ""), sb, retType, 1);
    }

    @Override
    public String getServletInfo() {
        return "Servlet/Page Cust_Pop";
    }
}
