/*
 * Builds a petty-cash expense breakdown page. For rpMode 1, 2 or 3 it runs three grouped sums over
 * the same filtered expense rows and writes one HTML table for each: by location, by registering
 * user and by fund category. The filter map (the fixed Type, an optional location, the date range
 * and the user) is built once and shared by all three queries, so every table sums the same set of
 * rows. Modes 4 and 5 add nothing. Any other mode renders the search form plus a script that turns
 * each returned table into a pie chart, and the buffer goes to renderResponse at the end.
 */
import java.util.HashMap;
import java.util.Map;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet(name = "Fin_PettyCashViewEntriesBreakdown", urlPatterns = {
    "/Fin_PettyCashViewEntriesBreakdown", "/Fin_PettyCashViewEntriesBreakdown.jsp"})
public class PettyCashViewEntriesBreakdownServlet extends BankedCashServlet {



	@Override
	public void processRequest(HttpServletRequest request, HttpServletResponse response, MySqlDatabase database, UserContext userContext) {
		renderPage(request, response, userContext, database);
		hasModuleAccess(request, userContext, database, "501", true);
		// Page specific code starts here.
		String scriptName = getScriptName(request);
		int rpMode;
		StringBuilder sb = new StringBuilder();
		rpMode = getIntParam(request, "rpMode");
		QueryResult rs;
		// Modes 1 and 2 fall through to 3 and share one branch, so XML mode gets the same HTML
		// tables as mode 1.
		switch (rpMode) {
			case 1: //html
			case 2: //xml
			case 3:
				String start_date = (getStartDateFilter(request, userContext));
		String stop_date = (getStopDateFilter(request, userContext));
		String location = (buildLocationFilter(request, userContext, database));
		String userid = "";
		if (isNotNullString(getParamString(request, "UserID"))) {
			userid = (getSanitizedParam(request, "UserID"));
		}
		Map<String, String> pmap = new HashMap<>();
		// Type is fixed at 2, the code the entries listing labels Expense, so fund additions never
		// enter these sums.
		pmap.put("Type", "2");
		if (isNotBlank(location)) {
			pmap.put("LocationID", location);
		}
		if (isNotBlank(start_date)) {
			pmap.put("startDate", start_date);
		}
		if (isNotBlank(stop_date)) {
			pmap.put("stopDate", stop_date);
		}
		if (isNotBlank(userid)) {
			pmap.put("UserID", userid);
		}

		String sql;
		appendString(sb, "<h3 >Petty-Cash-Expense between " + start_date + " and " + stop_date + "</h3>");
		// Each Amount is multiplied by its ToGCRate before summing, so entries in different
		// currencies add up in one currency, and the cells use the user's base currency symbol.
		// For example, 10 at rate 3 plus 5 at rate 1 gives 35.
		sql = "SELECT sum(`Amount`*`ToGCRate`) as `data`,`pettycashitem`.`LocationID` " + SqlQueries.buildPettyCashItemQuery(false, userContext.getSettingText("ExpenseEditLimit"), pmap) + " group by `LocationID` ";
		appendString(sb, "<div ><h3 class=\"underline\">Distribution of Petty-Cash-Expense by " + userContext.getOfficeLocationLabel() + "</h3><table class=\" table table-condensed table-striped table-hover\" ><thead><tr><th>" + userContext.getOfficeLocationLabel() + "</th><th>Amount</th></tr></thead><tbody>");
		rs = database.query(sql);
		while (rs.next()) {
			appendString(sb, "<tr><td>" + userContext.getLocationName(rs.getInt("LocationID")) + "</td><td>" + formatAmountPrefix(rs.getString("data"), userContext.getCurrencyHtmlEntity()) + "</td></tr>");
		}
		rs.close();
		appendString(sb, "</tbody>    </table></div>");
		sql = "SELECT sum(`Amount`*`ToGCRate`) as `data`,`pettycashitem`.`UserID` " + SqlQueries.buildPettyCashItemQuery(false, userContext.getSettingText("ExpenseEditLimit"), pmap) + " group by `UserID` ";
		appendString(sb, "<div ><h3 class=\"underline\">Distribution of Petty-Cash-Expense by " + userContext.getUserLabel() + "-Registration</h3><table class=\" table table-condensed table-striped table-hover\" ><thead><tr><th>" + userContext.getUserLabel() + "</th><th>Amount</th></tr></thead><tbody>");
		rs = database.query(sql);
		while (rs.next()) {
			appendString(sb, "<tr><td>" + userContext.getStaffNameByIndex(rs.getInt("UserID")) + "</td><td>" + formatAmountPrefix(rs.getString("data"), userContext.getCurrencyHtmlEntity()) + "</td></tr>");
		}
		rs.close();
		appendString(sb, "</tbody>    </table></div>");
		sql = "SELECT sum(`Amount`*`ToGCRate`) as `data`,`pettycashitem`.`CategoryID` " + SqlQueries.buildPettyCashItemQuery(false, userContext.getSettingText("ExpenseEditLimit"), pmap) + " group by `CategoryID` ";
		appendString(sb, "<div ><h3 class=\"underline\">Distribution of Petty-Cash-Expense by Fund-Category</h3><table class=\" table table-condensed table-striped table-hover\" ><thead><tr><th>Fund-Category</th><th>Amount</th></tr></thead><tbody>");
		rs = database.query(sql);
		// The category name comes from one extra query per grouped row, so N categories cost N+1
		// queries for this table.
		while (rs.next()) {
			sql = "SELECT `Name` FROM `expense_category` where `ID`=" + rs.getInt("CategoryID");
			QueryResult categoryRs = database.query(sql);
			categoryRs.next();
			String levelLabel;
			levelLabel = categoryRs.getString("Name");
			categoryRs.close();
			appendString(sb, "<tr><td>" + escapeMarkup(levelLabel) + "</td><td>" + formatAmountPrefix(rs.getString("data"), userContext.getCurrencyHtmlEntity()) + "</td></tr>");
		}
		rs.close();
		appendString(sb, "</tbody>    </table></div>");
			break;
			case 4:
			case 5:
				break;
			default://search page
				// The search box is given the name of the drawchart function defined below as its
				// callback.
				writeSearchBox(sb, userContext, scriptName, new String[]{"callback", "pU.ps." + scriptName + ".drawchart"});
				renderLocationSelect(sb, userContext);
				renderBlankDateRange(sb, userContext);
				renderPopupPicker(sb, userContext, "userpicker", "UserID", (isNotNullString(getParamString(request, "UserID")) ? getSanitizedParam(request, "UserID") : ""), translateLabel(userContext, userContext.getUserLabel()) + "-ID", new String[]{});
				writeFetchDataForm(sb, userContext, scriptName);
				// The script sizes every chart at 96% of the enclosing panel's width, with 700 as
				// the minimum and a fixed height of 500. A 600-pixel panel gives 576, which is
				// raised to 700. It numbers the tables in the data target in order and appends a
				// chart_N div next to each one for drawPieChart.
				appendString(sb, "                       <script>   pU.ps." + scriptName + ".drawchart=function()\n" + "\t{" + "var par=$('#" + scriptName + "charttarget');\n" + "var ccc='.mdicell-body';" + "if(pU.isbhtml) ccc='.content';"
						+ "var w=filter(par.parents(ccc).eq(0).css('width'))*0.96;" + " if(w<700) w=700;" + "var h=500;" + " var chartc=0;" + "$('table',$('#" + scriptName + "datatarget')).each(function(){" + "  chartc++;" + "  var tab_=$(this);"
						+ "  var tt='';" + "tab_.parent().append('<div id=\"" + scriptName + "chart_'+chartc+'\"></div>');\n" + "drawPieChart(tab_,'" + scriptName + "chart_'+chartc,w,h,tt);" + "});\n" + "\t}" + "</script>    \n");
			break;
		}
		renderResponse(request, response, database, userContext, (translateLabel(userContext, "View") + " " + translateLabel(userContext, "Expense") + " Breakdown "), sb, rpMode);
	}

	// Replaces the five HTML-special characters, so the text can sit inside element content or a
	// quoted attribute. String.valueOf turns a null argument into the text null rather than
	// throwing. For example, a<b & 'c' becomes a&lt;b &amp; &#39;c&#39;.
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
		return "Servlet/Page Fin_PettyCashViewEntriesBreakdown";
	}

}
