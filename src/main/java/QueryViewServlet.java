/*
 * Lists the current user's saved custom queries from `customquery` (Mode 0) and joined queries
 * from `customquery_m` (Mode 1), each with an open link and a delete link. It also handles that
 * delete link: when del is present, the row with the given ID is deleted from the table chosen by
 * Mode, restricted to the user's own UID. The delete runs before the list is built, so the deleted
 * row no longer appears.
 */
import java.sql.SQLException;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet(name = "Query_View", urlPatterns = {"/Query_View", "/Query_View.jsp"})
public class QueryViewServlet extends DataQueryPage {

    @Override
    public String runAction(HttpServletRequest request, HttpServletResponse response, StringBuilder sb, MySqlDatabase db, UserContext user, int proceedPage, String str, String str2, String regEdit_, String xId) {
        if (isNotNullString(getParamString(request, "del"))) {
            try {
                // the ID is inserted into the SQL unquoted, so only a number is accepted
                String u = String.valueOf(Long.parseLong(getHtmlEscapedParam(request, "ID")));
                String sm = "";
                // Mode 0 selects `customquery`; any other value selects `customquery_m`.
                if (getAbsIntValue(request, "Mode") == 0) {
                    sm = "delete from  `customquery` where `UID`=" + user.getUserId() + " and `ID`=" + u;
                } else {
                    sm = "delete from  `customquery_m` where `UID`=" + user.getUserId() + " and `ID`=" + u;
                }
                db.executeUpdate(sm);
                user.setNotice(" Custom Query with ID: " + u + "  Deleted ");
            } catch (SQLException e) {
                logSqlError(db.getLastQuery(), e, user, getServletName());
            } catch (Exception e) {
                user.setError(e.getMessage());
            }
        }
        // The union gives both tables the same columns: joined queries get DS '-1' and ModulePath
        // 'DataQueryBaseM', and all rows are ordered by Type.
        QueryResult rs = db.runQuery("select * from (" + "select 0 as `Mode`,      `DS`,`ID`,`Type`,`ModulePath`,`Description` from `customquery` where `UID`=" + user.getUserId() + " " + "union "
                + " select 1 as `Mode`,'-1' as `DS`,`ID`,`Type`, 'DataQueryBaseM' as `ModulePath`,`Description` from `customquery_m` where `UID`=" + user.getUserId() + " " + ") as `datatable` order by `Type` asc");
        sb.append("<div  class=\"scrolldiv table-responsive\"><table class=\"advtablesorter table table-condensed table-striped table-hover\">");
        sb.append("<thead><tr>");
        sb.append("<th>").append("S/N").append("</th>");
        sb.append("<th>").append(translateLabel(user, "Type")).append("</th>");
        sb.append("<th>").append(translateLabel(user, "Description")).append("</th>");
        sb.append("</tr>");
        sb.append("</thead><tbody>");
        int h = 0;

        while (rs.next()) {
            h++;
            sb.append("<tr>");
            // The open link appends qid plus the Mode, joined with "&" when DS is 0 and "?"
            // otherwise; for example, a joined query with ID 7 links to DataQueryBaseM?qid1=7.
            sb.append("<td>").append(h).append("<a title=\"Manage Custom Query\" href=\"").append(rs.getString("ModulePath")).append(rs.getInt("DS") == 0 ? "&" : "?").append("qid").append(rs.getString("Mode")).append("=").append(rs.getString("ID")).append("\">").append("<i class=\"taskicon fa fa-info-circle\"/>").append("</a> ").append("<a title=\"Delete This Custom Query\" href=\"Query_View.jsp?del=1&Mode=").append(rs.getString("Mode")).append("&ID=").append(rs.getString("ID")).append("\">").append("<i class=\"taskicon red fa fa-times \" />").append("</a>").append("</td>");
            // Type 0 shows as a general view and any other value as a dashboard gadget.
            sb.append("<td>").append(rs.getInt("Type") == 0 ? "General View" : " Dash Board Gadget").append("</td>");
            sb.append("<td>").append(rs.getString("Description")).append("</td>");
            sb.append("</tr>");
        }
        // h counts the listed rows, so the total covers only this user's queries.
        sb.append("</tbody></table></div><h2  class=\"redcolor view_totals\">").append("Total Records: ").append(formatDouble((double) h)).append("</h2>");

        return "Manage  Queries/Reports";
    }

    @Override
    public String getServletInfo() {
        return "Servlet/Page Query_View";
    }

}
