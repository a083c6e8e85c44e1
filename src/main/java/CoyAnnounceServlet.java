/*
 * Renders an HTML table of the announcements currently visible at the user's location, newest
 * update first, for use in a dashboard. The query result decides both whether the table is written
 * and what its rows are. With no matching rows, the response body is empty.
 */
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet(name = "Dash_CoyAnnounce", urlPatterns = { "/Dash_CoyAnnounce", "/Dash_CoyAnnounce.jsp" })
public class CoyAnnounceServlet extends BaseServlet {

 @Override
 public void processRequest(HttpServletRequest request, HttpServletResponse response, MySqlDatabase db, UserContext user) throws java.io.IOException {

  renderPage(request, response, user, db, 2);

  StringBuilder html = new StringBuilder();
  String sql = "";
  getScriptName(request);

  // A row counts if its location is 0 or the user's own location, and only while the UTC clock is
  // inside the inclusive ShowFrom to ShowTo window.
  sql = "SELECT `Subject`, `Body` FROM `userannouncements` where (`LocationID`=0 OR `LocationID`=" + user.getLocationId() + ") and `ShowFrom`<=UTC_TIMESTAMP() and UTC_TIMESTAMP()<=`ShowTo` ";
  QueryResult st_ = db.query(sql + " order by   `LastUpdate` DESC");
  int counter = 0;
  int even = 0;
  String[] evenodd = new String[] {
    "odd", "even"};

  if (st_.getRowCount() > 0) {

   appendString(html, "<table   class=\"table table-condensed table-striped table-hover\" >"
     + "     <thead><tr><th>"
     + translateLabel( user,"Subject") + "</th>"
     + "<th>"
     + translateLabel( user,"Message") + "</th>"
     + "</tr>"
     + "</thead>"
     + "<tbody>"
     );
   while (st_.next()) {
    // Flips before each row, so the first row gets class even, the second odd, the third even
    // again.
    if (even == 1) {
     even = 0;
    } else {
     even = 1;
    }

    counter++;

    appendString(html, "<tr class=\"" + evenodd[even] + "\">"
      + "     <td>" + st_.getString("Subject") + "</td>"
      + "<td>" + st_.getString("Body") + "</td>"
      + "\t   </tr>"
      );
   }
   appendString(html, "</tbody>    </table>");
  }
  st_.close();

  // Headers and caching are set before getWriter is called and anything is written, because
  // headers set after the response is committed have no effect.
  setHtmlHeaders(response);
  if (user.cacheDynamic) {
   setCacheFiveMinutes(response);
  }
  printObject(response.getWriter(), html);

 }

 @Override
 public String getServletInfo() {
  return "Servlet/Page Dash_SchoolAnnounce";
 }
}
