/*
 * Renders the ten newest expense records, ordered by descending ID, as an HTML table for a
 * dashboard, optionally narrowed to one location. A location filter map is built from the request
 * and passed, with the user's ExpenseEditLimit setting, to the shared expenses query builder. Each
 * result row becomes a table row with a details link, amount, status icon, date, beneficiary and
 * user id. The table frame is written even when no rows come back.
 */
import java.util.HashMap;
import java.util.Map;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet(name = "Dash_ExpenseView", urlPatterns = { "/Dash_ExpenseView", "/Dash_ExpenseView.jsp" })
public class DashExpenseViewServlet extends BaseServlet {

 @Override
 public void processRequest(HttpServletRequest request, HttpServletResponse response, MySqlDatabase db, UserContext user) throws java.io.IOException {

  renderPage(request, response, user, db, 2);
  // Checks access against module id 11 before any data is read.
  hasModuleAccess(request, user, db, "11", false, false); //Modules ID
  StringBuilder html = new StringBuilder();
  String sql = "";
  getScriptName(request);


  appendString(html, "<div class=\"table-responsive\"><table   class=\"table table-condensed table-striped table-hover\" ><thead>       <tr><th>"
    + translateLabel( user,"Purpose") + "</th>" +
    "<th>" + translateLabel( user,"Amount") + "</th>" +
    "<th>" + translateLabel( user,"Status") + "</th>" +
    "<th>" + translateLabel( user,"Date") + "</th>" +
    "<th>" + translateLabel( user,"Beneficiary") + "</th>" +
    "<th>UID</th>" +
    "       </tr>" +
    "</thead>" +
    "       <tbody>");
  Map p = new HashMap();
  String _location = buildLocationFilter( request,  user,  db);
  // Only an id that passes isValidId is added as LocationID. Otherwise the map stays empty and the
  // query is built with no location filter.
  if (isValidId(_location)) {
   p.put("LocationID", _location);
  }

  // The builder returns everything after SELECT, so the order and limit clauses are appended to
  // its text.
  sql = "SELECT " + SqlQueries.expensesQuery(user.getSettingTextOrZero("ExpenseEditLimit"),  p);
  QueryResult st_ = db.query(sql + " order by `ID` desc limit 10 ");
  int counter = 0;
  int even = 0;
  while (st_.next()) {
   if (even == 1) {
    even = 0;
   } else {
    even = 1;
   }

   counter++;

   // The amount cell is the currency entity looked up by the row's Currency id, followed by Amount
   // formatted to two decimal places.
   appendString(html, "<tr><td><a title=\"Details\" href=\"Fin_ExpenseViewDetails.jsp?_durl=1&ID=" + st_.getString( "ID") + "\">"
     + st_.getString("Purpose") + "</a></td>"
     + "<td>" + user.getCurrencyEntityById(st_.getInt("Currency")) + " " + formatNumber(st_.getDouble("Amount"), 2) + "</td>"
     + "<td>");
   // Approved 1 shows a green check, -1 a red cancel icon, and any other value, such as 0, the
   // pending icon.
   if (st_.getInt("Approved") == 1) {

    appendString(html, "<i class=\"taskicon green fa fa-check \" title=\"Approved\"/>");
   } else if (st_.getInt("Approved") == -1) {
    appendString(html, "<i class=\"taskicon red fa fa-times-circle \" title=\"Canceled\" />");
   }
   else {
    appendString(html, "<i class=\"taskicon pending fa fa-exclamation-triangle\" title=\"Pending\"/>");
   }
   // The date cell gets DateTime and DateTimeRegistered_ together with the user's time zone
   // offset.
   appendString(html, "</td><td>" + formatDateWithFallback(user.timeZoneOffset, st_.getString("DateTime"), st_.getString("DateTimeRegistered_")) + "</td>"
     + "<td>" + st_.getString("Beneficiary") + "</td>"
     + "<td>" + st_.getString("UserID") + "</td>"
     + "       </tr>");
  }
  st_.close();

  appendString(html, "</tbody>     </table></div>");

  setHtmlHeaders(response);
  if (user.cacheDynamic) {
   setCacheFiveMinutes(response);
  }
  printObject(response.getWriter(), html);

 }

 @Override
 public String getServletInfo() {
  return "Servlet/Page Dash_ExpenseView";
 }
}
