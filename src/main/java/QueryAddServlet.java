/*
 * Lets a user choose one datasource to build a query on. Each option's value is the page path to
 * open, and a posted ModulePath is forwarded to with a leading slash. The list holds shared
 * database tables, given access ID 44 and a matching location and user assignment, and admin
 * datasources whose MID matches the user's access list.
 */
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet(name = "Query_Add", urlPatterns = {"/Query_Add", "/Query_Add.jsp"})
public class QueryAddServlet extends DataQueryPage {

    @Override @lombok.SneakyThrows
    public String runAction(HttpServletRequest request, HttpServletResponse response, StringBuilder sb, MySqlDatabase db, UserContext user, int proceedPage, String str, String str2, String regEdit_, String xId) {

        if (isNotNullString(getParamString(request, "ModulePath"))) {
            String u = getSanitizedParam(request, "ModulePath");
            if (isNotBlank(u)) {
                // For example, choosing a shared table with ID 5 forwards to
                // /CustomModule_Records_Query?SDID=5.
                forwardPage(request, response, "/" + u);
                finishResponse(response, sb);
            }
        }
        sb.append("<form method=\"post\" " + "    action=\"").append("Query_Add.jsp").append("\" rpMode=\"4\" ").append(" id=\"").append(regEdit_).append("regeditform\" targetcontainer=\"1\" ").append(">");
        writeHiddenTokens(sb, regEdit_, user);
        sb.append("<label>").append("<select name=\"ModulePath\" ").append(">");

        sb.append("<option value=\"\" >").append(translateLabel(user, "Select datasource")).append("</option>");
        String options = "";

        if (user.hasAccessId(44)) {
            // Shared tables are listed only for the user's location or location 0, and only when
            // UserIDS is null or contains the user's ID as a whole comma-separated entry.
            String rd = "SELECT * FROM `shareddatabase` where  1 >0";
            rd += " and (`LocationID`=" + user.getLocationId() + " OR `LocationID`=0)";
            QueryResult rss = db.runQuery(rd + " and (`UserIDS` is null or concat(',',`UserIDS`,',') like '%," + user.getUserId() + ",%' )");
            while (rss.next()) {
                options += "<option value=\"" + "CustomModule_Records_Query?SDID=" + rss.getString("ID") + "\" >" + rss.getString("Description") + "</option>";
            }
        }
        // The access string's colons are turned into commas so it can be compared as a comma list
        // against each datasource's MID.
        String g = replaceIn(":", ",", user.getAccess());
        QueryResult rs = db.runQuery("SELECT * FROM `" + user.adminDbName + "`.`cquery_datasource`   order by `ID` ASC  ");
        while (rs.next()) {
            if (anyInCommaList(rs.getString("MID"), g)) {
                String moduleName = user.replaceSpanElements(rs.getString("Description"));
                options += "<option value=\"" + rs.getString("ModulePath") + "\" >" + moduleName + "</option>";
            }
        }
        sb.append(options);
        rs.close();

        sb.append("</select></label>");
        sb.append("<div class=\"\">").append("<input type=\"submit\" class=\"btn btn-primary \"  value=\"Compose\"    /></div></form>");

        return "Create Query/Report";
    }

    @Override
    public String getServletInfo() {
        return "Servlet/Page Query_Add";
    }

}
