/*
 * Lists every API access token, and only the user with id 1 passes without a throwFinished call.
 * Only the default mode renders anything, while rpMode 1 through 5 leave the body empty. Each row
 * links to EditAccessAPI by token id and shows a status icon, the attached user, the description,
 * the key, this month's hit count and the last hit time. A final link with ID=0 opens the same
 * edit page to add a token.
 */
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet(
    name = "ManAcessAPI",
    urlPatterns = {"/ManAcessAPI"}
)
public class ManageAccessApiServlet extends BaseServlet {
  
  @Override
  public String getServletInfo() {
    return "Servlet/Page ManAcessAPI";
  }

  @Override
  public void processRequest(HttpServletRequest req, HttpServletResponse response, MySqlDatabase db, UserContext user) {
    renderPage(req, response, user, db);
    if (user.getUserId() != 1) {
      this.throwFinished();
    }

    this.getScriptName(req);
    StringBuilder builder = new StringBuilder();
    int rpMode = this.getIntParam(req, "rpMode");
    switch (rpMode) {
      case 1:
      case 2:
      case 3:
      case 4:
      case 5:
        break;
      default:
        String query = "select * from `api_access` ";
        QueryResult rs2 = db.executeQuery(query);
        this.appendString(builder, "<table class=\"advtablesorter table table-condensed table-striped  table-hover\"><thead><tr><th>ID</th><th>" + this.translateLabel(user, "Status") + "</th>" + "<th>" + user.getUserLabel() + " attached to</th>" + "<th>" + this.translateLabel(user, "Desc") + "</th>" + "<th>" + this.translateLabel(user, "Key") + "</th>" + "<th>" + this.translateLabel(user, "Usage Hits this month") + "</th>" + "<th>" + this.translateLabel(user, "Last Used") + "</th>" + "</tr>" + "</thead><tbody>");
        int cnt = 0;

        while (rs2.next()) {
          // cnt is the row number shown in the first column, while the edit link uses the stored
          // id.
          ++cnt;
          // Status 1 shows a green check and any other value a red cross, with alt set to 1 or 0.
          // lasthit is formatted with the user's time zone offset.
          this.appendString(builder, "<tr><td>" + cnt + "<a title=\"Edit Access API Record\" href=\"EditAccessAPI.jsp?_durl=1&ID=" + rs2.getString("id") + "\"><i class=\"taskicon fa fa-pencil\"/></a></td>" + "<td>" + (rs2.getInt("Status") == 1 ? "<i class=\"taskicon green fa fa-check \" alt=\"1\"/>" : "<i class=\"taskicon red fa fa-times-circle \" alt=\"0\"/>") + "</td>" + "<td><a href=\"Admin_UserDetails.jsp?_durl=1&ID=" + rs2.getString("uid") + "\" title=\"" + this.translateLabel(user, "Details of") + " " + this.translateLabel(user, user.getUserLabel()) + " with ID:" + rs2.getString("uid") + "\">" + rs2.getString("uid") + " : " + user.getStaffTitleByIndex(rs2.getInt("uid")) + "</a></td>" + "<td>" + rs2.getString("desc") + "</td>" + "<td>" + rs2.getString("api_key") + "</td>" + "<td>" + this.formatAmount(rs2.getString("month_hitcount")) + "</td>" + "<td>" + this.formatTimeAmPmDateValue(user.timeZoneOffset, rs2.getString("lasthit")) + "</td>" + "</tr>");
        }

        this.appendString(builder, "</tbody></table>");
        // Passing ID=0 makes EditAccessAPI show its new-token form with a generated key and
        // secret.
        this.appendString(builder, "<p class=\"left\"><a href=\"EditAccessAPI.jsp?_durl=1&ID=0\">" + this.translateLabel(user, "Add Access API Token") + "</a></p>");
    }

    this.renderResponse(req, response, db, user, this.translateLabel(user, "Manage") + this.translateLabel(user, "Access API Token"), builder, rpMode, false);
  }
  
}
