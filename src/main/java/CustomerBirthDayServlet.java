/*
 * Builds a dashboard fragment of customer birthdays with two tables, one matched on today's month
 * and day and one on the current month. Both queries share a single parameter map holding Status
 * "1", today's MM-dd and MM values and, unless the user holds access ID 80, the user's own ID.
 * Each table, heading and footer included, is emitted only when its query returns rows, so when
 * both come back empty the response body is empty. Each row links the customer name to
 * Cust_Details.jsp and each table ends with a footer giving its row count.
 */
import java.util.HashMap;
import java.util.Map;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet(name = "Dash_CustomerBirthDay", urlPatterns = { "/Dash_CustomerBirthDay", "/Dash_CustomerBirthDay.jsp" })
public class CustomerBirthDayServlet extends BaseServlet {

 @Override
 public void processRequest(HttpServletRequest request, HttpServletResponse response, MySqlDatabase db, UserContext user) throws java.io.IOException {

  renderPage(request, response, user, db, 2);
  hasModuleAccess(request, user, db, "4", false, false); //Modules ID
  StringBuilder html = new StringBuilder();
  String sql = "", sql2 = "";
  getScriptName(request);
  Map p = new HashMap();
  p.put("Status", "1");

  // Access ID 80 lifts the UserID restriction; without it the user's numeric ID is turned into a
  // string and added to the filter.
  if (!user.hasAccessId(80)) {
   p.put("UserID", (user.getUserId()) + "");
  }
  // Both date keys come from today's date, e.g. on 7 March MonthDay is 03-07 and Month is 03.
  p.put("MonthDay", formatTodayWith( "MM-dd"));
  p.put("Month", formatTodayWith( "MM"));
  // evenodd is indexed by the toggled flag: the first row sets even to 1, so rows get the classes
  // even, odd, even and so on.
  String[] evenodd = new String[] {
    "odd", "even"};
  int counter = 0;
  int even = 0;

  sql = "SELECT " + SqlQueries.customerBirthdaysByMonthDay(p);
  QueryResult st_ = db.query(sql);
  if (st_.getRowCount() > 0) {

   appendString(html, "<h3 class=\"left\">" + translateLabel( user,"Today") + "</h3>"
     + "<table class=\" table table-condensed table-striped table-hover\" >"
     + "  \t<thead>"
     + "<tr>"
     + "<th>" + user.getContactNameLabel() + "</th>"
     + "<th>" + user.getCompanyNameLabel() + "</th>"
     + "</tr>"
     + "</thead>"
     + "<tbody>");
   while (st_.next()) {
    if (even == 1) {
     even = 0;
    } else {
     even = 1;
    }

    counter++;
    String linker = "<a href='Cust_Details.jsp?_durl=1&ID=" + st_.getString("ID") + "' title='View Info'>" + escapeHtmlEntities(st_.getString("FullName")) + "</a>";
    appendString(html, "<tr class=\"" + evenodd[even] + "\">"
      + "<td>" + linker + "</td>"
      + "<td>" + escapeHtmlEntities(st_.getString("ClassName")) + "</td>"
      + "\t\t   </tr>");
   }
   st_.close();
   // The footer shows counter, the number of rows appended, e.g. three birthdays today gives Total
   // 3.
   appendString(html, "</tbody>  \t<tfoot><tr><th>" + translateLabel( user,"Total") + "</th>"
     + "<th>" + counter + "</th>"
     + "</tr>"
     + "</tfoot>"
     + "    </table>");
  }
  //month-------------------------------
  int counter2 = 0;
  // The month table uses its own counter and stripe flag so its count and striping start from
  // zero, not from where the first table ended.
  int even2 = 0;
  sql2 = "SELECT " + SqlQueries.customerBirthdaysInMonth(p);
  QueryResult st_2 = db.query(sql2);
  if (st_2.getRowCount() > 0) {

   appendString(html, "<h3 class=\"left\">" + translateLabel( user,"This Month") + "</h3>"
     + "<table class=\" table table-condensed table-striped table-hover\" >"
     + "  \t<thead>"
     + "<tr>"
     + "<th>" + translateLabel( user,"Date") + "</th>"
     + "<th>" + user.getContactNameLabel() + "</th>"
     + "<th>" + user.getCompanyNameLabel() + "</th>"
     + "</tr>"
     + "</thead>"
     + "<tbody>");
   while (st_2.next()) {
    if (even2 == 1) {
     even2 = 0;
    } else {
     even2 = 1;
    }

    counter2++;
    String linker = "<a href='Cust_Details.jsp?_durl=1&ID=" + st_2.getString("ID") + "' title='View Info'>" + escapeHtmlEntities(st_2.getString("FullName")) + "</a>";
    appendString(html, "<tr class=\"" + evenodd[even2] + "\">"
      + "<td>" + st_2.getString("DayOfBirth") + "</td>"
      + "<td>" + linker + "</td>"
      + "<td>" + escapeHtmlEntities(st_2.getString("ClassName")) + "</td>"
      + "\t\t   </tr>");
   }
   st_2.close();
   // colspan 2 stretches the count across the name and company columns, matching the three-column
   // header of this table.
   appendString(html, "</tbody>  \t<tfoot><tr><th>" + translateLabel( user,"Total") + "</th>"
     + "<th colspan=\"2\" >" + counter2 + "</th>"
     + "</tr>"
     + "</tfoot>"
     + "    </table>");
  }

  setHtmlHeaders(response);
  if (user.cacheDynamic) {
   setCacheFiveMinutes(response);
  }
  printObject(response.getWriter(), html);

 }

 @Override
 public String getServletInfo() {
  return "Servlet/Page Dash_CustomerBirthDay";
 }
}
