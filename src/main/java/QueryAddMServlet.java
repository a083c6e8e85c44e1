/*
 * Lets a user pick several datasources to combine into one joined query. When the posted
 * ModuleIDs[] holds more than one value, the request is forwarded to /DataQueryBaseM with the IDs
 * comma-joined in DSIDS. Otherwise a multi-select form that posts back to Query_AddM.jsp is
 * rendered. It lists the shared database tables the user may see and the admin datasources
 * matching the user's access.
 */
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet(name = "Query_AddM", urlPatterns = {"/Query_AddM", "/Query_AddM.jsp"})
public class QueryAddMServlet extends DataQueryPage {

    @Override @lombok.SneakyThrows
    public String runAction(HttpServletRequest request, HttpServletResponse response, StringBuilder sb, MySqlDatabase db, UserContext user, int proceedPage, String str, String str2, String regEdit_, String xId) {

        if (isNotNullString(getParamString(request, "ModuleIDs[]"))) {
            String[] d = getParamValues(request, "ModuleIDs[]");
            // With a single selection this check fails and the form is shown again, in line with
            // its 2-or-more prompt; for example, IDs 3 and 05 forward to DSIDS=3,05.
            if (d != null && d.length > 1) {
                String h = joinArray(",", d);
                forwardPage(request, response, "/DataQueryBaseM?DSIDS=" + h);
                return "Create Joined Query/Report";
            }
        }
        sb.append("<form method=\"post\" " + "    action=\"").append("Query_AddM.jsp").append("\" rpMode=\"4\" ").append(" id=\"").append(regEdit_).append("regeditform\" targetcontainer=\"1\" ").append(">");
        writeHiddenTokens(sb, regEdit_, user);
        sb.append("<h3>").append(translateLabel(user, "Select 2 or more datasources")).append("</h3>");
        sb.append("<label>").append("<select class=\"select2\" name=\"ModuleIDs[]\" multiple ").append(">");

        sb.append("<option value=\"\" >").append(translateLabel(user, "Select ")).append("</option>");
        String options = "";

        if (user.hasAccessId(44)) {
            String rd = "SELECT * FROM `shareddatabase` where  1 >0";
            rd += " and (`LocationID`=" + user.getLocationId() + " OR `LocationID`=0)";
            // Wrapping UserIDS in commas matches whole IDs: for user 3, ",2,13," does not match
            // "%,3,%" but ",2,3," does. A null UserIDS lists the table for every user.
            QueryResult rss = db.runQuery(rd + " and (`UserIDS` is null or concat(',',`UserIDS`,',') like '%," + user.getUserId() + ",%' )");
            while (rss.next()) {
                // Shared table IDs are sent with a leading "0", so table 5 is posted as "05".
                options += "<option value=\"" + "0" + rss.getString("ID") + "\" >" + rss.getString("Description") + "</option>";
            }
        }
        String g = replaceIn(":", ",", user.getAccess());
        QueryResult rs = db.runQuery("SELECT * FROM `" + user.adminDbName + "`.`cquery_datasource`   order by `ID` ASC  ");
        while (rs.next()) {
            if (anyInCommaList(rs.getString("MID"), g)) {
                String moduleName = user.replaceSpanElements(rs.getString("Description"));
                options += "<option value=\"" + rs.getString("ID") + "\" >" + moduleName + "</option>";
            }
        }
        sb.append(options);
        rs.close();

        sb.append("</select></label>");
        sb.append("<div class=\"\">").append("<input type=\"submit\" class=\"btn btn-primary\"  value=\"Compose\"    /></div></form>");

        return "Create Joined Query/Report";
    }

    @Override
    public String getServletInfo() {
        return "Servlet/Page Query_AddM";
    }

}
