/*
 * Builds a wide payroll schedule sheet with one column per payroll item, or the search form that
 * requests it. For rpMode 1 it writes an HTML table and for rpMode 2 an XML document. Mode 3 runs
 * the same queries but appends nothing, and modes 4 and 5 do nothing. The schedule filters become
 * a parameter map for SqlQueries.buildPayrollScheduleQuery, and one page of schedules is fetched
 * with the page's limit clause. The payrollitems table is read once to fix the item column order
 * and the per-item totals. Each schedule row then loads its own items to fill one cell per column,
 * and grand totals close the output.
 */
import java.util.HashMap;
import java.util.Map;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet(
    name = "Fin_PayRollViewSchedulesSheet",
    urlPatterns = { "/Fin_PayRollViewSchedulesSheet", "/Fin_PayRollViewSchedulesSheet.jsp" }
)
public class PayRollViewSchedulesSheetServlet extends BaseServlet {
  @Override public void processRequest(HttpServletRequest request, HttpServletResponse response, MySqlDatabase db, UserContext user) {
      renderPage(request, response, user, db);
      // The access check for module "506" runs after renderPage has been called, so the page setup
      // is already done when it runs.
      hasModuleAccess(request, user, db, "506", true);

      String scriptName = getScriptName(request);
      StringBuilder sb = new StringBuilder();

      // Values 1, 2 and 3 share the report branch and 4 and 5 share an empty branch. Any other
      // value renders the search form.
      int rpMode = getIntParam(request, "rpMode");
      switch (rpMode) {
      case 1:
      case 2:
      case 3:

          String StartDate_ = getStartDateFilter(request, user);

          String StopDate_ = getStopDateFilter(request, user);
          String LocationID_ = buildLocationFilter(request, user, db);

          String ID_ = null;
          String InvoiceID_ = null;
          // The sanitized value is used only when the raw parameter is a non-null string.
          // Otherwise the filter becomes an empty string, which the isNotBlank checks below leave
          // out of the query map.
          String UserID_ = isNotNullString(getParamString(request, "UserID")) ? getSanitizedParam(request, "UserID") : "";
          String StaffID_ = isNotNullString(getParamString(request, "StaffID")) ? getSanitizedParam(request, "StaffID") : "";

          // Only non-blank filters are put in the map, so an empty form gives an empty map and
          // leaves the schedule query without those filters.
          Map<String, String> params = new HashMap<String, String>();
          if (isNotBlank(LocationID_)) { params.put("LocationID", LocationID_); }
          if (isNotBlank(UserID_)) { params.put("UserID", UserID_); }
          if (isNotBlank(StaffID_)) { params.put("StaffID", StaffID_); }
          if (isNotBlank(StartDate_)) { params.put("startDate", StartDate_); }
          if (isNotBlank(StopDate_)) { params.put("stopDate", StopDate_); }

          QueryParts queryParts = createPageInfo(request, user);
          // The select prefix from createPageInfo goes before the built query. Appending
          // limitClause means rs holds only the current page, while computeTotals gets the same
          // limited query.
          String sql = "SELECT " + queryParts.getSelectPrefix() + SqlQueries.buildPayrollScheduleQuery(params);
          String baseListQuery = sql + " " + queryParts.limitClause;
          QueryResult rs = db.executeQuery(baseListQuery);
          computeTotals(user, db, queryParts, baseListQuery);

          int recordCount = 0;
          int oddRow = 0;
          if (rpMode == 1) {
              // The header opens with the ID, date and staff columns. The payroll item headers are
              // added in the item loop below, and the fixed trailing columns and tbody come after
              // it.
              appendString(sb, "<div  class=\"scrolldiv table-responsive\">" + "<table class=\"advtablesorter table table-condensed table-striped table-hover\" >" + "<thead>" + "<tr>" + "         <th class=\"notaggregateable\" st=\"1\">ID</th>"
                      + "<th class=\"aggdate\" st=\"4\">" + translateLabel(user, "Date") + "</th>" + " " + "<th st=\"0\">" + translateLabel(user, user.getStaffLabel()) + "</th> " + "");
          }

          if (rpMode == 2) {
              // The XML root is opened here with pagination data first. The item headers (PIFH),
              // one Result per schedule and the Totals elements follow, and the root is closed
              // only at the end of mode 2.
              appendString(sb, "<data>" + buildPaginationXml(user, db, queryParts, baseListQuery));
          }

          // Ordering by id fixes the item column order. Index c in the row loop and the total2
          // slots all follow this order, so headers, cells and totals stay aligned.
          sql = "SELECT * FROM `payrollitems` order by id asc";
          QueryResult rs2 = db.executeQuery(sql);

          // The arrays are sized from the row count. itemIndex starts at -1 so the first increment
          // in the loop writes slot 0.
          int itemCount = rs2.getRowCount();
          String[] id2 = new String[itemCount];
          String[] desc2 = new String[itemCount];
          double total2[] = new double[itemCount];
          int itemIndex = -1;

          while (rs2.next()) {
              itemIndex++;
              id2[itemIndex] = rs2.getString("ID");
              desc2[itemIndex] = rs2.getString("Name");
              total2[itemIndex] = 0;

              if (rpMode == 1) {
                  appendString(sb, "<th class=\"aggregateable\" st=\"2\">" + translateLabel(user, rs2.getString("Name")) + "</th>");
              }

              if (rpMode == 2) {
                  appendString(sb, "<PIFH>" + rs2.getString("Name") + "</PIFH>");
              }
          }
          rs2.close();

          if (rpMode == 1) {
              appendString(sb, "<th class=\"aggregateable\" st=\"2\">" + translateLabel(user, "Gross Pay") + "</th>" + "<th class=\"aggregateable\" st=\"2\">" + translateLabel(user, "Deductions") + "</th>" + "<th class=\"aggregateable\" st=\"2\">" + translateLabel(user, "NetPay") + "</th>" + "<th st=\"0\">" + translateLabel(user, "Bank Name") + "</th>" + "<th st=\"0\">" + translateLabel(user, "Bank Account") + "</th>" + "<th st=\"0\">" + translateLabel(user, "Sort Code") + "</th>"
                      + "</tr>" + "</thead>" + "<tbody>" + "");
          }

          // These running sums cover only the rows on this page. For example, two rows with gross
          // 1000 and 500 and deductions 150 and 50 give gross 1500, deductions 200 and net 1300.
          double _totpay = 0, _totded = 0, _totnet = 0;
          while (rs.next()) {
              if (oddRow == 1) {
                  oddRow = 0;
              }
              else { oddRow = 1; }

              recordCount++;
              _totpay += rs.getDouble("GrossPay");
              _totded += rs.getDouble("TotalDeductions");
              // Net pay is not read from the row but derived as gross minus deductions. For
              // example, 1000 - 150 = 850, and the same subtraction is repeated in each output
              // format.
              _totnet += (rs.getDouble("GrossPay") - rs.getDouble("TotalDeductions"));

              if (rpMode == 1) {
                  appendString(sb, "<tr>" + "       <td>" + "                    " + rs.getString("ID") + "\t" + "                <a  href=\"Fin_PayRollPrintSlip.jsp?_durl=1&ID=" + rs.getString("ID") + "\" title=\"View/Print PaySlip ID:" + rs.getString("ID") + "\">" + "<i class=\"taskicon fa fa-info-circle\"/></a>" + "</td>" + "<td>" + formatDateAmPm(user.timeZoneOffset, rs.getString("DateTime") + " " + rs.getString("DateTime_")) + "</td>" + "<td>" + rs.getString("StaffID") + " : " + rs.getString("FullName") + "</td>" + "");
              }
              if (rpMode == 2) {
                  appendString(sb, "<Result SN=\"" + recordCount + "\" " + "ID=\"" + rs.getString("ID") + "\" " + "DateTime=\"" + formatDateAmPm(user.timeZoneOffset, rs.getString("DateTime") + " " + rs.getString("DateTime_")) + "\" " + "GrossPay=\"" + user.getCurrencyHtmlEntity() + " " + formatNumber(rs.getDouble("GrossPay"), 2) + "\" " + "TotalDeductions=\"" + user.getCurrencyHtmlEntity() + " " + formatNumber(rs.getDouble("TotalDeductions"), 2) + "\" " + "NetPay=\"" + user.getCurrencyHtmlEntity() + " " + formatNumber((rs.getDouble("GrossPay") - rs.getDouble("TotalDeductions")), 2) + "\" " + "StaffID=\"" + rs.getString("StaffID") + "\" " + "FullName=\"" + rs.getString("FullName") + "\" " + "UserID=\"" + rs.getString("UserID") + "\" " + "BankName=\"" + rs.getString("BankName") + "\" " + "BankAccount=\"" + rs.getString("BankAccount") + "\" " + "SortCode=\"" + rs.getString("SortCode") + "\" " + ">");
              }

              // Each schedule's items are fetched separately, with MainAmount computed in SQL as
              // Qty*Amount. For example, a quantity of 3 at 200 gives 600.
              sql = "select `payrollscheduleditems`.`ItemID`,`payrollscheduleditems`.`Mode`,`payrollscheduleditems`.`Percent`,`payrollscheduleditems`.`Qty`*`payrollscheduleditems`.`Amount` as `MainAmount`  from `payrollscheduleditems` where  `payrollscheduleditems`.`ScheduleID`=" + rs.getString("ID") + " order by `payrollscheduleditems`.`ItemID` asc";

              QueryResult rs3 = db.executeQuery(sql);
              // Amounts are keyed by ItemID string so they can be matched against id2. If one
              // schedule has the same ItemID twice, HashMap.put keeps only the later row's amount.
              Map itemlst = new HashMap();
              while (rs3.next()) {
                  itemlst.put(rs3.getString("ItemID"), rs3.getDouble("MainAmount"));
              }
              rs3.close();

              // Every payroll item is visited in column order, so each row gets exactly itemCount
              // cells. An item the schedule lacks gets an empty cell, which keeps later cells
              // under the right header.
              for (int c = 0; c < itemCount; c++) {
                  if (itemlst.containsKey(id2[c])) {
                      if (rpMode == 1) {
                          appendString(sb, "<td>" + formatAmountPrefix(itemlst.get(id2[c]).toString(), user.getCurrencyHtmlEntity()) + "</td>");
                      }
                      if (rpMode == 2) {
                          appendString(sb, "<PIFD>" + user.getCurrencyHtmlEntity() + " " + formatAmountDigits(itemlst.get(id2[c]).toString(), 2) + "</PIFD>");
                      }
                      // The per-item total is built from the same string used for display, parsed
                      // back to a double. For example, cells of 600.0 and 250.0 for one item make
                      // its total 850.0.
                      total2[c] += parseDoubleSafe(itemlst.get(id2[c]).toString());
                  }

                  else {
                      if (rpMode == 1) {
                          appendString(sb, "<td>" + "" + "</td>");
                      }
                      if (rpMode == 2) {
                          appendString(sb, "<PIFD ></PIFD>");
                      }
                  }
              }

              if (rpMode == 1) {
                  appendString(sb, "<td>" + formatDoubleWithPrefix(rs.getDouble("GrossPay"), user.getCurrencyHtmlEntity()) + "" + "</td>" + "<td>" + formatDoubleWithPrefix(rs.getDouble("TotalDeductions"), user.getCurrencyHtmlEntity()) + "</td>" + "<td>" + formatDoubleWithPrefix((rs.getDouble("GrossPay") - rs.getDouble("TotalDeductions")), user.getCurrencyHtmlEntity()) + "</td>" + "<td>" + rs.getString("BankName") + "</td>" + "<td>" + rs.getString("BankAccount") + "</td>" + "<td>" + rs.getString("SortCode") + "</td>" + "</tr>" + "");
              }

              if (rpMode == 2) {
                  appendString(sb, "</Result>\t" + "");
              }
          }
          // After this close, sql holds the text of the last query run in this method, not the
          // schedule list query.
          rs.close();
          if (rpMode == 1) {
              appendString(sb, "</tbody></table></div>");

              appendString(sb, buildPaginationNav(user, db, queryParts, sql));

              // The record count is shown as a double-formatted number and counts only the rows
              // rendered on this page.
              appendString(sb, buildTotalsHtml(user, queryParts, translateLabel(user, "Total") + " " + translateLabel(user, "Records"), formatDouble((double) recordCount)));

              for (int m = 0; m < itemCount; m++) {

                  // Only items whose summed amount is above zero get a summary line. Items with a
                  // zero or negative total are omitted from the totals block.
                  if (total2[m] > 0) {
                      appendString(sb, buildTotalsHtml(user, translateLabel(user, "Sum") + " " + desc2[m], formatDoubleWithPrefix(total2[m], user.getCurrencyHtmlEntity())));
                  }
              }
              appendString(sb, buildTotalsHtml(user, translateLabel(user, "Sum Gross Pay"), formatDoubleWithPrefix(_totpay, user.getCurrencyHtmlEntity())));
              appendString(sb, buildTotalsHtml(user, translateLabel(user, "Sum Deductions"), formatDoubleWithPrefix(_totded, user.getCurrencyHtmlEntity())));
              appendString(sb, buildTotalsHtml(user, translateLabel(user, "Sum NetPay"), formatDoubleWithPrefix(_totnet, user.getCurrencyHtmlEntity())));
          }

          if (rpMode == 2) {
              // The record-count total has an empty Currency attribute, while the money totals
              // below carry the user's currency entity.
              appendString(sb, "<Totals Currency=\"" + "" + "\" Name=\"" + "Total Records" + "\" Value=\"" + formatDouble((double) recordCount) + "\"/>");

              for (int m = 0; m < itemCount; m++) {
                  if (total2[m] > 0) {
                      // The XML totals use the same positive-only rule as the HTML totals. Their
                      // Name is the raw item name with "Sum" in front and is not translated.
                      appendString(sb, "<Totals Currency=\"" + user.getCurrencyHtmlEntity() + "\" Name=\"Sum " + desc2[m] + "\" Value=\"" + formatNumber(total2[m], 2) + "\"/>");
                  }
              }

              appendString(sb, "<Totals Currency=\"" + user.getCurrencyHtmlEntity() + "\" Name=\"Sum Gross Pay\"" + " Value=\"" + formatNumber(_totpay, 2) + "\"/>");
              appendString(sb, "<Totals Currency=\"" + user.getCurrencyHtmlEntity() + "\" Name=\"Sum Deductions\"" + " Value=\"" + formatNumber(_totded, 2) + "\"/>");
              appendString(sb, "<Totals Currency=\"" + user.getCurrencyHtmlEntity() + "\" Name=\"Sum NetPay\"" + " Value=\"" + formatNumber(_totnet, 2) + "\"/>");
              appendString(sb, "</data>");
          }
          break;
          case 4:
          case 5:
          break;
      default:
          String emptyValue = "";
          // The search box carries an autosubmit value of "1" when the request already had a
          // non-blank autosubmit parameter, and an empty string otherwise.
          writeSearchBox(sb, user, scriptName, new String[] { "autosubmit", isNotBlank(getParamString(request, "autosubmit")) ? "1" : emptyValue });
          renderLocationSelect(sb, user);

          renderBlankDateRange(sb, user);
          renderPopupPicker(sb, user, "staffpicker", "StaffID", isNotNullString(getParamString(request, "StaffID")) ? getSanitizedParam(request, "StaffID") : "", translateLabel(user, user.getStaffLabel()) + "-ID", new String[0]);
          renderPopupPicker(sb, user, "userpicker", "UserID", isNotNullString(getParamString(request, "UserID")) ? getSanitizedParam(request, "UserID") : "", translateLabel(user, "Registered By") + "(" + translateLabel(user, user.getUserLabel()) + "-ID)", new String[0]);
          writeFetchDataForm(sb, user, scriptName);
      }

      // rpMode is passed on, so the shared renderer can pick how sb is wrapped. That is HTML for
      // the table, XML for mode 2, or the form page.
      renderResponse(request, response, db, user, translateLabel(user, "View Payroll Schedules Wide Sheet"), sb, rpMode);

  }

  @Override
  public String getServletInfo() {
      return "Servlet/Page Fin_PayRollViewSchedulesSheet";
  }
}
