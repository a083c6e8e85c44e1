/*
 * Renders an HTML fragment listing the ten most recent banked-cash records for a dashboard panel.
 * processRequest first calls the shared page and module-access helpers, builds a table header from
 * translated labels, then queries rows through SqlQueries.bankedCashQuery, optionally narrowed to
 * one location, and appends one table row per record. The finished buffer is written to the
 * response after the HTML headers and, when the user's cacheDynamic flag allows it, a five-minute
 * cache header are set.
 */
import java.util.HashMap;
import java.util.Map;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet(name = "Dash_BankedCash_View", urlPatterns = { "/Dash_BankedCash_View", "/Dash_BankedCash_View.jsp" })
public class BankedCashViewServlet extends BaseServlet {

 @Override
 public void processRequest(HttpServletRequest request, HttpServletResponse response, MySqlDatabase db, UserContext user) throws java.io.IOException {

  renderPage(request, response, user, db, 2);
  hasModuleAccess(request, user, db, "9", false, false); //Modules ID
  StringBuilder html = new StringBuilder();
  String sql = "";
  getScriptName(request);


  appendString(html, "<div class=\"table-responsive\"><table   class=\"table table-condensed table-striped table-hover\" ><thead>       <tr><th>"
    + translateLabel( user,"Bank Name") + "</th>" +
    "<th>" + translateLabel( user,"Bank Account") + "</th>" +
    "<th>" + translateLabel( user,"Amount") + "</th>" +
    "<th>" + translateLabel( user,"Status") + "</th>" +
    "<th>" + translateLabel( user,"Date") + "</th>" +
    "<th>" + translateLabel( user,"Depositor") + "</th>" +
    "<th>" + translateLabel( user,"RefNo") + "</th>" +
    "<th>UID</th>" +
    "       </tr>" +
    "</thead>" +
    "       <tbody>");
  Map p = new HashMap();
  // The location filter goes into the query parameters only when it passes isValidId; otherwise
  // the map stays empty and the query is built with no LocationID key.
  String _location = buildLocationFilter( request,  user,  db);
  if (isValidId(_location)) {
   p.put("LocationID", _location);
  }

  // SqlQueries supplies the query body from the user's BankTransRevertionLimit setting and the
  // filter map; the SELECT keyword is prefixed here and ordering and limit are appended next, so
  // the body must accept a trailing ORDER BY.
  sql = "SELECT " + SqlQueries.bankedCashQuery(user.getSettingTextOrZero("BankTransRevertionLimit"),  p);
  // Descending ID with limit 10 keeps the ten highest IDs, so with IDs 1 to 25 matching, rows 25
  // down to 16 are shown.
  QueryResult rs = db.query(sql + " order by `ID` desc limit 10 ");
  int counter = 0;
  int even = 0;
  while (rs.next()) {
   if (even == 1) {
    even = 0;
   } else {
    even = 1;
   }

   counter++;

   appendString(html, "<tr><td>" + escapeHtmlEntities(rs.getString( "BankName" )) + "/" + escapeHtmlEntities(rs.getString( "BankBranch")) + "</a></td>"
     + "<td>" + rs.getString("BankAccID") + " : " + escapeHtmlEntities(rs.getString("AccName")) + "</td>"
     + "<td>" + user.getCurrencyEntityById(rs.getInt("Currency")) + " " + formatNumber(rs.getDouble("Amount"), 2) + "</td>"
     + "<td>");
   // Approved maps to three icons: 1 shows approved, -1 shows canceled, and any other value, 0
   // included, shows pending.
   if (rs.getInt("Approved") == 1) {

    appendString(html, "<i class=\"taskicon green fa fa-check \" title=\"Approved\"/>");
   } else if (rs.getInt("Approved") == -1) {
    appendString(html, "<i class=\"taskicon red fa fa-times-circle \" title=\"Canceled\" />");
   }
   else {
    appendString(html, "<i class=\"taskicon pending fa fa-exclamation-triangle\" title=\"Pending\"/>");
   }
   // The date cell is formatted with the user's time-zone offset from DateDeposited, with
   // DateTime_ passed as the fallback value.
   appendString(html, "</td>"
     + "<td>" + formatDateWithFallback(user.timeZoneOffset, rs.getString("DateDeposited"), rs.getString("DateTime_")) + "</td>"
     + "<td>" + escapeHtmlEntities(rs.getString("Depositor")) + "</td>"
     + "<td>" + escapeHtmlEntities(rs.getString("RefNo")) + "</td>"
     + "<td>" + rs.getString("UserID") + "</td>"
     + "       </tr>");
  }
  rs.close();

  appendString(html, "</tbody>     </table></div>");

  setHtmlHeaders(response);
  // Caching is only added when cacheDynamic is on; the HTML headers are set first in every case.
  if (user.cacheDynamic) {
   setCacheFiveMinutes(response);
  }
  printObject(response.getWriter(), html);

 }

 @Override
 public String getServletInfo() {
  return "Servlet/Page Dash_BankedCash_View";
 }
}
