/*
 * Renders a dashboard table of up to twenty customers whose current balance is below zero, most
 * negative first. The filter map carries Status "1", a CurrentBal condition of "<0" and, for users
 * without access ID 80, their own user ID; SqlQueries.customersQuery turns it into the query body.
 * The table, header included, appears only when rows come back, and the company column gets a hide
 * class unless the CustomerCoyNameUse setting is 1.
 */
import java.util.HashMap;
import java.util.Map;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet(name = "Dash_CustomerOwing", urlPatterns = { "/Dash_CustomerOwing", "/Dash_CustomerOwing.jsp" })
public class CustomerOwingServlet extends BaseServlet {

 @Override
 public void processRequest(HttpServletRequest request, HttpServletResponse response, MySqlDatabase db, UserContext user) throws java.io.IOException {

  renderPage(request, response, user, db, 2);
  hasModuleAccess(request, user, db, "5", false, false); //Modules ID
  StringBuilder html = new StringBuilder();
  String sql = "";
  getScriptName(request);

  Map p = new HashMap();
  p.put("Status", "1");

  if (!user.hasAccessId(80)) {
   p.put("UserID", (user.getUserId()) + "");
  }
  // CurrentBal holds an operator together with its value, "<0", rather than a plain value to
  // match.
  p.put("CurrentBal", "<0");
  String[] evenodd = new String[] {
    "odd", "even"};
  int counter = 0;
  int even = 0;

  sql = "SELECT " + SqlQueries.customersQuery(p);
  // Ascending order on negative balances puts the largest debts first: -500, -20 and -3 appear in
  // that order, and the limit keeps the first twenty.
  QueryResult st_ = db.query(sql + " order by `CurrentBal` asc limit 20 ");
  if (st_.getRowCount() > 0) {

   appendString(html, "<table class=\" table table-condensed table-striped table-hover\" >"
     + "  \t<thead><tr><th>"
     + user.getContactNameLabel() + "</th>"
     + "<th class='"
     + (user.getSettingInt("CustomerCoyNameUse") == 1 ? "" : "hide")
     + "'>"
     + translateLabel( user,user.getCompanyNameLabel()) + "</th>"
     + "<th st=\"3\" title='" + translateLabel( user,"Last Transaction Date") + "'>" + translateLabel( user,"LT Date") + "</th>"
     + "<th st=\"2\">" + translateLabel( user,"Current Balance") + "</th>"
     + "<th st=\"2\">" + translateLabel( user,"Credit Limit") + "</th>"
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

    appendString(html, "<tr class=\"" + evenodd[even] + "\">"
      + "<td><a href='Cust_Details.jsp?_durl=1&ID=" + st_.getString("ID") + "' title='View Info'>" + escapeHtmlEntities(st_.getString("CustName")) + "</a></td>"
      + "<td class='" + (user.getSettingInt("CustomerCoyNameUse") == 1 ? "" : "hide") + "'>" + escapeHtmlEntities(st_.getString("CompanyName")) + "</td>"
      + "<td>" + st_.getString("LastTransDate") + "</td>"
      + "<td class='red'>" + formatDoubleWithPrefix(st_.getDouble("CurrentBal"), user.getCurrencyHtmlEntity()) + "</td>"
      + "<td>" + (st_.getDouble("CreditLimit") != 0 ? formatDoubleWithPrefix(st_.getDouble("CreditLimit"), user.getCurrencyHtmlEntity()) : "") + "</td>"
      + "\t\t   </tr>");
   }
   st_.close();

   appendString(html, "</tbody>    </table>");
  }

  setHtmlHeaders(response);
  if (user.cacheDynamic) {
   setCacheFiveMinutes(response);
  }
  printObject(response.getWriter(), html);

 }

 @Override
 public String getServletInfo() {
  return "Servlet/Page Dash_CustomerOwing";
 }
}
