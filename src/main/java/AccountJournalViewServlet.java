/*
 * Lists account journal rows that match request filters, each followed by its debit and credit
 * entries, or shows the filter form. rpMode picks the branch: modes 1, 2 and 3 run the search,
 * mode 1 writing an HTML table, mode 2 XML and mode 3 no rows; modes 4 and 5 write nothing; any
 * other value shows the form. The search turns request parameters into a filter map for
 * SqlQueries.buildAccountJournalQuery, adds the paging prefix and limit from createPageInfo, and
 * runs a further query per journal row for its entries. Every branch ends in renderResponse with
 * the chosen mode.
 */
import java.util.HashMap;
import java.util.Map;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet(name = "Account_Journal_View",   urlPatterns = {"/Account_Journal_View", "/Account_Journal_View.jsp"})
public class AccountJournalViewServlet extends AccountBasePage {

	@Override
	public void processRequest(HttpServletRequest request, HttpServletResponse response, MySqlDatabase dbHelper, UserContext user) {
		// any user currently logged into the system
		renderPage(request, response, user, dbHelper);
		// check if user can do this specific page under this specific module ..
		hasModuleAccess(request, user, dbHelper, "514", true);

		final String currentScriptName = getScriptName(request);
		StringBuilder strBuToRet = new StringBuilder();
		String fullSqlToReturn = "";

		final int WHAT_TO_SHOW = getIntParam(request,  "rpMode");// 1 - html list, 2 - xml data, 3 - query only
		// 4, 5 - nothing, anything else - the search form

		switch (WHAT_TO_SHOW) {
			case 3:
			case 2:
			case 1: {

				String startDate = getStartDateFilter(request, user);
				String stopDate = getStopDateFilter(request, user);


				String DateObject = "ValueDate";
				if (isNotBlank(getParamString(request, "DateObject"))) {
					DateObject = getSanitizedParam(request, "DateObject");
				}
				// "-1" drops both date limits; any value other than DateTimeEntry falls back to
				// ValueDate, so only those two column names reach the query, e.g. "Foo" becomes
				// ValueDate.
				if (DateObject.equalsIgnoreCase("-1")) {
					startDate = "";
					stopDate = "";
				} else if (DateObject.equalsIgnoreCase("DateTimeEntry")) {
					DateObject = "DateTimeEntry";
				} else {
					DateObject = "ValueDate";
				}
				String ID = "";
				if (isNotNullString(getParamString(request, "ID"))) {
					ID = getSanitizedParam(request, "ID");
				}
				String JournalType = "";
				if (isNotNullString(getParamString(request, "JournalType"))) {
					JournalType = getSanitizedParam(request, "JournalType");
				}
				String Description = "";
				if (isNotNullString(getParamString(request, "Description"))) {
					Description = getSanitizedParam(request, "Description");
				}


				// Blank filters are left out of the map; DateObject is never blank by now, so it
				// is always added, and orderby is fixed at "1".
				Map filterMap = new HashMap();
				if (isNotBlank(ID)) {
					filterMap.put("ID", ID);
				}
				if (isNotBlank(JournalType)) {
					filterMap.put("JournalType", JournalType);
				}
				if (isNotBlank(Description)) {
					filterMap.put("Description", Description);
				}

				if (isNotBlank(startDate)) {
					filterMap.put("startDate", startDate);
				}
				if (isNotBlank(stopDate)) {
					filterMap.put("stopDate", stopDate);
				}
				if (isNotBlank(DateObject)) {
					filterMap.put("DateObject", DateObject);
				}
				filterMap.put("orderby", "1");
				QueryParts pageInfo = createPageInfo(request, user);

				// The select prefix and limit clause from pageInfo make the result one page of the
				// full match.
				String queryToReturn = "SELECT " + pageInfo.getSelectPrefix() + SqlQueries.buildAccountJournalQuery(filterMap);
				fullSqlToReturn = queryToReturn + " " + pageInfo.limitClause;
				QueryResult rs = dbHelper.executeQuery(fullSqlToReturn);
				// count the rows now: the entries queried for each row below would answer FOUND_ROWS() instead
				computeTotals(user, dbHelper, pageInfo, fullSqlToReturn);

				int count = 0;
				int rowNo = 0;

				if (WHAT_TO_SHOW == 1) {

					appendString(strBuToRet, "<div  class=\"scrolldiv table-responsive\">" + "<table class=\"advtablesorter1 table table-condensed table-striped table-hover\" >" + "<thead>" + "<tr><th st=\"1\">" + translateLabel(user, "Ref No.") + "</th>" + "<th st=\"3\">" + translateLabel(user, "Date") + "</th>" + "<th st=\"4\">" + translateLabel(user, "Date/Time Entered") + "</th>" + "<th st=\"0\">" + translateLabel(user, "Description") + "</th>" + "<th st=\"2\">" + translateLabel(user, "Debit") + "</th>" + "<th st=\"2\">" + translateLabel(user, "Credit") + "</th>" + "</tr>" + "</thead>" + "<tbody>");
				}
				if (WHAT_TO_SHOW == 2) {
					// Pagination XML is built from the journal query before the loop reassigns
					// fullSqlToReturn.
					appendString(strBuToRet, "<data>" + buildPaginationXml(user, dbHelper, pageInfo, fullSqlToReturn));
				}

				boolean CanRevert = false;
				// Access ID 516 decides whether a revert link is offered; it appears only on rows
				// whose SourceID is 0.
				CanRevert = user.hasAccessId(516);

				while (rs.next()) {
					if (rowNo == 1) {
						rowNo = 0;
					} else {
						rowNo = 1;
					}
					// Counts journal rows on this page only; entry lines are not counted, and this
					// is the figure shown as total records.
					count++;

					if (WHAT_TO_SHOW == 1) {
						// The journal row leaves its debit and credit cells empty; the amounts
						// appear on the entry rows below it.
						appendString(strBuToRet, "<tr>" + "<td>" + rs.getString("ID")
								+ ((CanRevert && rs.getInt("SourceID") == 0) ? ("<a href=\"Account_Journal_Del.jsp?_durl=1&ID=" + rs.getString("ID") + "\" title=\"" + translateLabel(user, "Cancel/Revert Journal Entries") + " with ID:" + rs.getString("ID") + "\"><i class=\"taskicon red fa fa-times\"/></a>") : "") + "</td>"
								+ "<td>" + formatDateWithDefault(user.timeZoneOffset, rs.getString("ValueDAte")) + "</td>"
								+ "<td>" + formatDateAmPm(user.timeZoneOffset, rs.getString("DateTimeEntry")) + "</td>\t\t\t\n"
								+ "<td>" + rs.getString("Description") + "</td>"
								+ "<td></td>"
								+ "<td></td>"
								+ "</tr>");


						//	the entries 
						fullSqlToReturn = "select `account_entries`.* ,`accounts`.`Code` ,`accounts`.`Name`  ,`accounts`.`AccountType`  FROM `account_entries`,`accounts` WHERE `account_entries`.`JournalID`=" + rs.getString("ID") + " and `account_entries`.`AccountID`=`accounts`.`ID`" + " order by `CType` asc";
						// Entries are sorted by CType ascending, so CType 0 lines come before
						// CType 1 lines under each journal row.
						QueryResult rsb = dbHelper.executeQuery(fullSqlToReturn);
						while (rsb.next()) {
							appendString(strBuToRet, "<tr>"
									+ "<td></td>"
									+ "<td></td>"
									+ "<td></td>"
									+ "<td class='" + ((rsb.getInt("CType") == 0) ? "in40" : "in60") + "'>" + rsb.getString("Name") + " - " + rsb.getString("Code") + "</td>"
									+ "<td>" + ((rsb.getInt("CType") == 0) ? formatDoubleWithPrefix(rsb.getDouble("Amount"), user.getCurrencyHtmlEntity()) : "") + "</td>"
									+ "<td>" + ((rsb.getInt("CType") == 1) ? formatDoubleWithPrefix(rsb.getDouble("Amount"), user.getCurrencyHtmlEntity()) : "") + "</td>"
									+ "</tr>");

						}
						rsb.close();
					}
				}



				if (WHAT_TO_SHOW == 1) {
					appendString(strBuToRet, "</tbody></table></div>");
					appendString(strBuToRet, buildPaginationNav(user, dbHelper, pageInfo, fullSqlToReturn));
					appendString(strBuToRet, buildTotalsHtml(user, pageInfo, translateLabel(user, "Total") + " " + translateLabel(user, "Records"), formatDouble(count)));
				}
				if (WHAT_TO_SHOW == 2) {
					// XML mode closes the data element with the same page row count.
					appendString(strBuToRet, "<Totals TotalRecords=\"" + formatDouble(count) + "\"/>" + "</data>");
				}

				// Closed in all three search modes, including mode 3, where rows are read and
				// counted but nothing is written.
				rs.close();
				break;
			}
			case 5:
			// Nothing is built, but renderResponse below still runs with this mode.
			case 4: {
				break;
			}
			default: {
				writeSearchBox(strBuToRet, user, currentScriptName);
				renderBlankDateRange(strBuToRet, user);

				// which date the filter applies to

				writeFormGroupField(strBuToRet, user, translateLabel(user, "Date") + " " + translateLabel(user, "parameter") + " " + translateLabel(user, "to") + " " + translateLabel(user, "use"), "<input rbig=\"1\" type=\"radio\" name=\"DateObject\" value=\"ValueDate\"  checked    />" + translateLabel(user, "Value") + " " + translateLabel(user, "Date") + "  &nbsp;&nbsp;&nbsp;&nbsp;<input rbig=\"1\" type=\"radio\" name=\"DateObject\" value=\"DateTimeEntry\"  />" + translateLabel(user, "Date") + " " + translateLabel(user, "Written") + " \n");

				renderTextInput(strBuToRet, user, "ID", translateLabel(user, "Journal ID"));

				renderTextInput(strBuToRet, user, "Description", translateLabel(user, "Description"));

				writeFormGroupStart(strBuToRet, user, translateLabel(user, "Post Type"));

				appendString(strBuToRet, "<select class=\"form-control\"  name=\"JournalType\" >");

				// "Any" sends an empty JournalType, which is left out of the filter; "0" selects
				// direct entries and the remaining options come from account_mapping.
				appendString(strBuToRet, "<option value=\"\">" + translateLabel(user, "Any") + "</option>");
				appendString(strBuToRet, "<option value=\"0\">" + translateLabel(user, "Direct/Manual Entry") + "</option>");
				QueryResult rsMapping = dbHelper.executeQuery("SELECT * FROM `account_mapping` order by `JournalType`  asc");
				while (rsMapping.next()) {
					appendString(strBuToRet, "<option value=\"" + rsMapping.getString("JournalType") + "\">" + rsMapping.getString("TypeDescription") + "</option>");
				}
				rsMapping.close();
				appendString(strBuToRet, "</select>");

				writeFormGroupEnd(strBuToRet, user);

				writeFetchDataForm(strBuToRet, user, currentScriptName);
				break;
			}
		}

		renderResponse(request, response, dbHelper, user, translateLabel(user, "View") + " " + translateLabel(user, "Journal Entries"), strBuToRet, WHAT_TO_SHOW);
	}


	@Override
	public String getServletInfo() {
		return "Servlet/Page Account_Journal_View";
	}
}
