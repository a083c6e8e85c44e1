/*
 * Lists petty cash entries one page at a time: as an HTML table for rpMode 1, or as an XML data
 * document for rpMode 2. rpMode 3 runs the same query but writes nothing, and modes 4 and 5 skip
 * the query as well. Request parameters become a filter map for the shared petty-cash query. Each
 * row's amount is shown either in the entry's own currency or converted with ToGCRate, depending
 * on the currency option. Totals are kept per currency and written after the rows, together with
 * the record count. Any other mode renders the search form whose fields supply those parameters.
 */
import java.util.HashMap;
import java.util.Map;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet(name = "Fin_PettyCashViewEntries", urlPatterns = {
    "/Fin_PettyCashViewEntries", "/Fin_PettyCashViewEntries.jsp"})
public class PettyCashViewEntriesServlet extends BaseServlet {



	@Override
	public void processRequest(HttpServletRequest request, HttpServletResponse response, MySqlDatabase database, UserContext userContext) {
		renderPage(request, response, userContext, database);
		hasModuleAccess(request, userContext, database, "501", true);
		// Page specific code starts here.
		String scriptName = getScriptName(request);
		int rpMode;
		StringBuilder html = new StringBuilder();
		rpMode = getIntParam(request, "rpMode");
		QueryResult rs;
		switch (rpMode) {
			case 1: //html
			case 2: //xml
			case 3:
				String start_date = (getStartDateFilter(request, userContext));
		String stop_date = (getStopDateFilter(request, userContext));
		String location = (buildLocationFilter(request, userContext, database));
		// cx chooses how amounts are shown. 1 converts each amount with its ToGCRate into the
		// user's base currency, while 0 or any other value keeps the entry's own currency.
		int cx = getCurrencyOption(request);
		getCurrencyColumnSql(cx);
		String sql;

		String purpose = "";
		if (isNotNullString(getParamString(request, "Purpose"))) {
			purpose = (getSanitizedParam(request, "Purpose"));
		}
		String userid = "";
		if (isNotNullString(getParamString(request, "UserID"))) {
			userid = (getSanitizedParam(request, "UserID"));
		}
		String category = "";
		if (isNotNullString(getParamString(request, "CategoryID"))) {
			category = (getSanitizedParam(request, "CategoryID"));
		}
		String subcategory = "";
		if (isNotNullString(getParamString(request, "SubCategoryID"))) {
			subcategory = (getSanitizedParam(request, "SubCategoryID"));
		}
		String kind = "";
		if (isNotNullString(getParamString(request, "Type"))) {
			kind = (getSanitizedParam(request, "Type"));
		}


		// Only non-blank values go into the map, so an absent or empty parameter leaves that
		// column unfiltered.
		Map<String, String> pmap = new HashMap<>();
		if (isNotBlank(category)) {
			pmap.put("CategoryID", category);
		}
		if (isNotBlank(subcategory)) {
			pmap.put("SubCategoryID", subcategory);
		}
		if (isNotBlank(location)) {
			pmap.put("LocationID", location);
		}
		if (isNotBlank(kind)) {
			pmap.put("Type", kind);
		}
		if (isNotBlank(userid)) {
			pmap.put("UserID", userid);
		}
		if (isNotBlank(purpose)) {
			pmap.put("Purpose", purpose);
		}
		if (isNotBlank(start_date)) {
			pmap.put("startDate", start_date);
		}
		if (isNotBlank(stop_date)) {
			pmap.put("stopDate", stop_date);
		}
		pmap.put("orderby", "1");
		// The paging info provides both a prefix placed right after SELECT and the limit clause
		// appended at the end. The finished sql is then passed to the pagination builders as well.
		QueryParts pi = createPageInfo(request, userContext);
		sql = "SELECT " + pi.getSelectPrefix() + SqlQueries.buildPettyCashItemQueryForDays(userContext.getSettingText("ExpenseEditLimit"), pmap);
		sql += " " + pi.limitClause;
		rs = database.query(sql);
		int rcc = 0;
		int altr = 0;
		// Users holding either permission may cancel or edit rows; canRevertTransactions reports this to the XML
		// client as 0 or 1.
		boolean canCancelOrEdit = userContext.hasAnyAccess("500,502");
		int canRevertTransactions = 0;
		if (canCancelOrEdit) {
			canRevertTransactions = 1;
		}
		if (rpMode == 1) {
			appendString(html, "<div  class=\"scrolldiv table-responsive\"><table class=\"advtablesorter table table-condensed table-striped table-hover\" ><thead><tr><th class=\"notaggregateable\" st=\"1\">ID</th><th st=\"4\">" + translateLabel(userContext, "Date/Time") + "</th>");
			appendString(html, "<th st=\"3\">" + translateLabel(userContext, "Date") + "</th>");
			appendString(html, "<th st=\"5\">" + translateLabel(userContext, "UserID") + "</th>");
			appendString(html, "<th class=\"aggregateable\" st=\"2\">" + translateLabel(userContext, "Amount") + "</th>");
			appendString(html, "<th st=\"0\">" + translateLabel(userContext, "Category") + "</th>");
			appendString(html, "<th st=\"0\">" + translateLabel(userContext, "Purpose") + "</th>");
			appendString(html, "<th st=\"0\">" + translateLabel(userContext, "Type") + "</th>" + (userContext.getMultiOfficeLocation() == 1 ? "<th title='" + translateLabel(userContext, userContext.getOfficeLocationLabel()) + "' st=\"1\">" + translateLabel(userContext, "Loc") + "</th>" : ""));
			appendString(html, "</tr></thead><tbody>");
		}
		if (rpMode == 2) {
			appendString(html, "<data>");
			appendString(html, buildPaginationXml(userContext, database, pi, sql));
			appendString(html, "<CanRevertTransactions>" + canRevertTransactions + "</CanRevertTransactions><MO>" + userContext.getMultiOfficeLocation() + "</MO>");
		}
		// running totals keyed by currency (0 when amounts are converted to the base currency)
		Map<Integer, CurrencyTotals> currencyTotals = new HashMap<>();
		// Cells are written in the same order as the header above: ID with action links,
		// date/time, date, user, amount, category, purpose, type, then location when
		// multi-location is on.
		while (rs.next()) {
			altr = altr == 0 ? 1 : 0;
			rcc += 1;
			int rowEditable = 0;
			// A row is editable only when three things hold: the user has cancel/edit access, the
			// row's Editable flag is 1, and the row belongs to the user's own location, a check
			// skipped for user id 1.
			if ((canCancelOrEdit && (rs.getInt("LocationID") == userContext.getLocationId() || userContext.getUserId() == 1) && rs.getInt("Editable") == 1)) {
				rowEditable = 1;
			}
			if (rpMode == 1) {
				// The pencil (edit) link also requires Type 2 and the current user as the row's
				// UserID. The cancel link requires only rowEditable.
				appendString(html, "<tr><td>" + rs.getString("ID")
						+ ("" + (rowEditable == 1 && rs.getInt("Type") == 2 && rs.getInt("UserID") == userContext.getUserId() ? ""
								+ "<a href=\"Fin_PettyCashEditFund.jsp?_durl=1&ID=" + rs.getString("ID") + "\" "
								+ " title=\"Edit Petty Cash Entry with ID:" + rs.getString("ID") + "\" "
								+ "            >"
								+ "<i class=\"taskicon fa fa-pencil\"/></a>"
								+ "" : "") + ""
						+ "" + (rowEditable == 1 ? ""
								+ "<a href=\"Fin_PettyCashDelFund.jsp?t=1&ID=" + rs.getString("ID") + "\" "
								+ " title=\"Cancel this record\""
								+ "            >"
								+ "<i class=\"taskicon red fa fa-times \"  /></a>" : "") + "</td>" + "\t\t\t    <td>"
						+ formatDateAmPm(userContext.timeZoneOffset, rs.getString("DateTime") + " " + rs.getString("DateTime_")) + "</td>" + "<td>" + formatDateWithFallback(userContext.timeZoneOffset, rs.getString("Date"), rs.getString("DateTime_")) + "</td>" + "<td>" + rs.getString("UserID") + " : " + userContext.getStaffNameByIndex(rs.getInt("UserID")) + "</td>\t\t\n" + ""));
			}
			if (rpMode == 2) {
				// In XML mode the Result element is left open here so the currency switch below
				// can add Currency and Amount attributes. It is closed by the append after the
				// category cell, so these appends must stay in this order.
				appendString(html, "<Result SN=\"" + (rcc) + "\" " + "ID=\"" + rs.getString("ID") + "\" " + "DateTime=\"" + formatDateAmPm(userContext.timeZoneOffset, rs.getString("DateTime") + " " + rs.getString("DateTime_")) + "\" " + "Date=\"" + formatDateWithFallback(userContext.timeZoneOffset, rs.getString("Date"), rs.getString("DateTime_")) + "\" " + "LocationID=\"" + rs.getString("LocationID") + "\" " + "SubCategory=\"" + escapeMarkup(rs.getString("SubCategory")) + "\" " + "UserID=\"" + rs.getString("UserID") + "\" " + "Type=\"" + (rs.getInt("Type") == 1 ? "Fund Added" : "Expense") + "\" " + "Purpose=\"" + escapeMarkup(rs.getString("Purpose")) + "\" " + "Editable=\"" + rowEditable + "\" " + "CanRevert=\"" + rowEditable + "\" ");
			}
			int cy = 0;
			float rate = 1;
			// default comes before case 0 and falls into it, so only cx 1 takes the converted
			// path. cy becomes the totals key: the row's currency id in native mode, or 0 in
			// converted mode, where rate also takes the ToGCRate.
			switch (cx) {
				default:
				case 0:
					if (rpMode == 1) {
						appendString(html, ""
								+ "<td>" + formatDoubleWithPrefix(rs.getDouble("Amount"), userContext.getCurrencyEntityById(rs.getInt("Currency"))) + "</td>"
								+ "");
					}
					if (rpMode == 2) {
						appendString(html, ""
								+ "Currency=\"" + userContext.getCurrencyEntityById(rs.getInt("Currency")) + "\" "
								+ "Amount=\"" + formatDouble(rs.getDouble("Amount")) + "\" "
								+ "");
					}
					cy = rs.getInt("Currency");
					break;
				case 1:
					if (rpMode == 1) {
						appendString(html, ""
								+ "<td>" + formatDoubleWithPrefix(rs.getDouble("Amount") * rs.getFloat("ToGCRate"), userContext.getCurrencyHtmlEntity()) + "</td>"
								+ "");
					}
					if (rpMode == 2) {
						appendString(html, ""
								+ "Currency=\"" + userContext.getCurrencyHtmlEntity() + "\" "
								+ "Amount=\"" + formatDouble(rs.getDouble("Amount") * rs.getFloat("ToGCRate")) + "\" "
								+ "");
					}
					rate = rs.getFloat("ToGCRate");
					break;

			}
			CurrencyTotals rt = currencyTotals.get(cy);
			if (rt == null) {
				rt = new CurrencyTotals(cy);
				currencyTotals.put(cy, rt);
			}
			// In converted mode, an Amount of 50 with ToGCRate 2 adds 100 to the key-0 total. In
			// native mode the same row adds 50 to the total for its own currency id.
			rt.add(1, (rs.getDouble("Amount") * rate));
			if (rpMode == 1) {
				// Category and subcategory are shown as Category - SubCategory unless they match
				// ignoring case, in which case one name is shown. For example, Travel and travel
				// give Travel, while Travel and Taxi give Travel - Taxi.
				appendString(html, "<td>" + (rs.getString("Category").equalsIgnoreCase(rs.getString("SubCategory")) ? escapeMarkup(rs.getString("Category")) : escapeMarkup(rs.getString("Category")) + " - " + escapeMarkup(rs.getString("SubCategory"))) + "</td>" + ""
						+ "<td>" + escapeMarkup(rs.getString("Purpose")) + "</td>" + "\t\t<td>" + (rs.getInt("Type") == 1 ? translateLabel(userContext, "Fund Added") : translateLabel(userContext, "Expense")) + "</td>" + ("" + (userContext.getMultiOfficeLocation() == 1 ? "<td>" + rs.getString("LocationID") + " : " + escapeMarkup(rs.getString("OfficeLocation")) + "</td>" : "") + "") + "</tr>");
			}
			if (rpMode == 2) {
				appendString(html, " />\t");
			}
		}
		rs.close();
		if (rpMode == 1) {
			appendString(html, "</tbody></table></div>");
			appendString(html, buildPaginationNav(userContext, database, pi, sql));
			// rcc counts only the rows fetched for this page under the limit clause.
			appendString(html, buildTotalsHtml(userContext, pi, translateLabel(userContext, "Total") + " " + translateLabel(userContext, "Records"), formatDouble(rcc)));
		}
		if (rpMode == 2) {
			appendString(html, "<Totals Currency=\"\" Name=\"Total Records\" Value=\"" + formatDouble(rcc) + "\"/>");
		}
		// One Total line per currency key follows the record count, in HashMap iteration order.
		// Each total is reset once written.
		currencyTotals.forEach((k, rt) -> {
			if (rpMode == 1) {
				appendString(html, buildTotalsHtml(userContext, translateLabel(userContext, "Total"), formatDoubleWithPrefix(rt.getTotal(1), userContext.getCurrencyEntityById(rt.getCurrencyId()))));
			}
			if (rpMode == 2) {
				appendString(html, "<Totals    Name=\"Total\"  Currency=\"" + userContext.getCurrencyEntityById(rt.getCurrencyId()) + " \"" + " Value=\"" + formatNumber(rt.getTotal(1), 2) + "\"/> \n");
			}
			rt.reset();
			rt = null;

		});
		currencyTotals.clear();
		currencyTotals = null;
		if (rpMode == 2) {
			appendString(html, "</data>");
		}
			break;
			case 4:
			case 5:
				break;
			default://search page
				// autosubmit is forwarded as 1 when the request has a non-blank value for it, and
				// as empty otherwise.
				writeSearchBox(html, userContext, scriptName, new String[]{"autosubmit", isNotBlank(getParamString(request, "autosubmit")) ? "1" : ""});
				appendCurrencySelect(html, userContext, scriptName);
				renderLocationSelect(html, userContext);
				renderBlankDateRange(html, userContext);
				renderPopupPicker(html, userContext, "userpicker", "UserID", (isNotNullString(getParamString(request, "UserID")) ? getSanitizedParam(request, "UserID") : ""), translateLabel(userContext, userContext.getUserLabel()) + "-ID", new String[]{});
				// The option matching the current Type parameter is marked selected, so the form
				// keeps the choice. Codes 1 and 2 are the ones the rows label Fund Added and
				// Expense.
				writeFormGroupField(html, userContext, translateLabel(userContext, "Type"), "<select name=\"Type\"><option value=\"\">" + translateLabel(userContext, "Any") + "</option>" + "<option value=\"1\" " + (isNotNullString(getParamString(request, "Type")) && equalsIgnoreCaseNullable(getSanitizedParam(request, "Type"), "1") ? " selected=\" selected\"" : "") + " >" + translateLabel(userContext, "Fund Added") + "</option>"
						+ "<option value=\"2\" " + (isNotNullString(getParamString(request, "Type")) && equalsIgnoreCaseNullable(getSanitizedParam(request, "Type"), "2") ? " selected=\" selected\"" : "") + "  >" + translateLabel(userContext, "Expense") + "</option>" + "</select>");
				writeFundPicker(html, userContext, database, scriptName);
				renderTextInput(html, userContext, "Purpose", isNotNullString(getParamString(request, "Purpose")) ? getSanitizedParam(request, "Purpose") : "", translateLabel(userContext, "Purpose"));
				writeFetchDataForm(html, userContext, scriptName);
				break;
		}

		renderResponse(request, response, database, userContext, translateLabel(userContext, "View Petty Cash Entries"), html, rpMode);

	}

	// Used for category, subcategory and purpose text in both the HTML and XML output. A null
	// value becomes the text null.
	private static String escapeMarkup(String s) {
		String v = String.valueOf(s);
		StringBuilder out = new StringBuilder(v.length());
		for (char c : v.toCharArray()) {
			switch (c) {
				case '&': out.append("&amp;"); break;
				case '<': out.append("&lt;"); break;
				case '>': out.append("&gt;"); break;
				case '"': out.append("&quot;"); break;
				case '\'': out.append("&#39;"); break;
				default: out.append(c);
			}
		}
		return out.toString();
	}

	@Override
	public String getServletInfo() {
		return "Servlet/Page Fin_PettyCashViewEntries";
	}

}
