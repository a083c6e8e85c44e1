/*
 * Searches and lists departments. With no result mode it shows a search form with ID, Name and
 * Functions inputs, each refilled from the request. Modes 1 to 3 build one SELECT on `depts` with
 * an optional condition per non-blank input, newest ID first, limited by the page info. The rows
 * are then written as an HTML table for mode 1 or as XML for mode 2. Module "28" is checked before
 * any branch runs, and every mode ends in renderResponse.
 */
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Servlet implementation class Admin_DeptViewServlet
 */
@WebServlet(name = "Admin_DeptView", urlPatterns = {"/Admin_DeptView", "/Admin_DeptView.jsp"})
public class AdminDeptViewServlet extends BaseServlet {

    /**
     * Main request processing entry point.
     *
     * @param request     The HttpServletRequest object relating to the client
     *                    request.
     * @param response    Servlet response mapping to the client request.
     * @param db          Database connection object.
     * @param userContext The current user's session context.
     */
    @Override
    public void processRequest(HttpServletRequest request, HttpServletResponse response, MySqlDatabase db, UserContext userContext) {
        renderPage(request, response, userContext, db);
        hasModuleAccess(request, userContext, db, "28", true);
        String scriptName = getScriptName(request);
        StringBuilder PageContent = new StringBuilder();
        int rpMode = getIntParam(request, "rpMode");
        switch (rpMode) {
            // Case 0 and any unlisted value, such as 6, show the search form; default's place
            // before case 1 does not affect matching, and its break keeps it out of the query
            // branch.
            case 0://display form options for quaery  

            default:
                writeSearchBox(PageContent, userContext, scriptName, new String[]{});
                // Each input is refilled with the sanitized value of the same parameter when one
                // is present, so a repeated search shows its terms again; an absent parameter
                // gives an empty box.
                renderTextInput(PageContent, userContext, "ID", isNotNullString(getParamString(request, "ID")) ? getSanitizedParam(request, "ID") : "", translateLabel(userContext, userContext.getDepartmentLabel()) + "-ID");
                renderTextInput(PageContent, userContext, "Name", isNotNullString(getParamString(request, "Name")) ? getSanitizedParam(request, "Name") : "", translateLabel(userContext, "Name"));
                renderTextInput(PageContent, userContext, "Functions", isNotNullString(getParamString(request, "Functions")) ? getSanitizedParam(request, "Functions") : "", translateLabel(userContext, "Functions"));
                writeFetchDataForm(PageContent, userContext, scriptName);
                break;
            case 1:

            case 2:

            case 3:

                // Missing parameters become "", and the isNotBlank checks below then leave their
                // conditions out.
                String nID = isNotNullString(getParamString(request, "ID")) ? getSanitizedParam(request, "ID") : "";
                String nName = isNotNullString(getParamString(request, "Name")) ? getSanitizedParam(request, "Name") : "";
                String nFunctions = isNotNullString(getParamString(request, "Functions")) ? getSanitizedParam(request, "Functions") : "";

                // pi supplies both the select prefix and the limit clause, and it is passed to the
                // pagination builders, so it is shared by every output step below.
                QueryParts pi = createPageInfo(request, userContext);
                // "1>0" always holds, so each optional condition can start with " and". For
                // example, only Name=ops gives "... where 1>0 and `Name` LIKE '%ops%' order by
                // `ID` DESC" followed by the limit clause.
                String query = "SELECT " + pi.getSelectPrefix() + "* FROM `depts` where   1>0";
                if (isNotBlank(nID)) {
                    query = query + " and   `ID` = '" + nID + "%' ";
                }
                if (isNotBlank(nName)) {
                    // Name and Functions match anywhere in the text because the value is wrapped
                    // in % on both sides.
                    query = query + " and   `Name` LIKE '%" + nName + "%' ";
                }
                if (isNotBlank(nFunctions)) {
                    query = query + " and   `Functions` LIKE '%" + nFunctions + "%' ";
                }
                query = query + " order by `ID` DESC";
                query = query + " " + pi.limitClause;
                QueryResult rst = db.executeQuery(query);
                // rh counts only the rows returned for this page, after the limit. It serves as
                // the XML serial number and as the total in both formats.
                int rh = 0;
                if (rpMode == 1) {
                    // For mode 1 the table header is opened here, before the row loop.
                    appendString(PageContent, "<div  class=\"scrolldiv table-responsive\"><table class=\"advtablesorter table table-condensed table-striped table-hover\" ><thead><tr><th st=\"1\">ID</th><th st=\"0\">" + translateLabel(userContext, "Name") + "</th>"
                            + "<th st=\"0\">" + translateLabel(userContext, "Functions") + "</th>"
                            + "</tr></thead><tbody>");
                }
                if (rpMode == 2) {
                    // For mode 2 the pagination XML is built from pi and the full query and placed
                    // at the start of the <data> element, before the rows.
                    String pagination = buildPaginationXml(userContext, db, pi, query);
                    appendString(PageContent, "<data>" + pagination + "<DepartmentLabel> " + userContext.getDepartmentLabel() + "</DepartmentLabel>");
                }
                // Mode 3 runs the query and this loop too, but none of the output blocks match it,
                // so it adds no content.
                while (rst.next()) {
                    rh++;
                    if (rpMode == 1) {
                        // Each row carries an edit link that passes its ID as the ID parameter
                        // that AdminDeptEditServlet reads.
                        appendString(PageContent, "<tr>"
                                + "<td>" + rst.getString("ID") + "<a href=\"Admin_DeptEdit.jsp?_durl=1&ID=" + rst.getString("ID") + "\" title=\"" + translateLabel(userContext, "Edit") + " " + translateLabel(userContext, userContext.getDepartmentLabel()) + " with ID:" + rst.getString("ID") + "\"><i class=\"taskicon fa fa-pencil\"/></a></td>"
                                + "\t\t\t\t<td>" + rst.getString("Name") + "</td>"
                                + "\t\t\t\t<td>" + rst.getString("Functions") + "</td>"
                                + "</tr>");
                    }
                    if (rpMode == 2) {
                        // SN is the 1-based position on this page; the third row gets SN="3".
                        appendString(PageContent, "<Result SN=\"" + rh + "\" "
                                + "ID=\"" + rst.getString("ID") + "\" "
                                + "Name=\"" + rst.getString("Name") + "\" "
                                + "Functions=\"" + rst.getString("Functions") + "\" "
                                + "/>\t\n");
                    }
                }

                // After the rows come the closing table tags, then the navigation and a totals
                // line showing rh through formatDouble.
                if (rpMode == 1) {
                    appendString(PageContent, "</tbody></table></div>");
                    String pagination = buildPaginationNav(userContext, db, pi, query);
                    appendString(PageContent, pagination);
                    appendString(PageContent, buildTotalsHtml(userContext, pi, translateLabel(userContext, "Total") + " " + translateLabel(userContext, "Records"), formatDouble(rh)));
                }
                if (rpMode == 2) {
                    // Closes the <data> element opened before the loop.
                    appendString(PageContent, "<Totals TotalDepts=\"" + rh + "\"/>" + "</data>");
                }
                // Closed once all rows have been written.
                rst.close();
                break;
            case 4:
            // 4 and 5 produce no content on this page.
            case 5:
                break;
        }
        // The whole "View " plus label string goes through translateLabel as a single key.
        renderResponse(request, response, db, userContext, translateLabel(userContext, "View " + userContext.getDepartmentLabel()), PageContent, rpMode);

    }

    @Override
    public String getServletInfo() {
        return "Servlet/Page Admin_DeptView";
    }
}
