/*
 * Renders a side-by-side profit and loss comparison, one column per accounting period end date.
 * The default mode builds the request form: a search box, a checkbox for showing individual
 * accounts and the fetch form. Modes 1 to 3 build the columns, and modes 4 and 5 add nothing. Both
 * working branches read userContext.stringList after calling initAccountingPeriods, and every mode
 * ends in the same renderResponse call.
 */
import java.sql.SQLException;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Servlet to compare the profit and loss statement across accounting periods
 */
@WebServlet(name = "Account_ProfitLossCompare", urlPatterns = { "/Account_ProfitLossCompare",
		"/Account_ProfitLossCompare.jsp" })
public class AccountProfitLossCompareServlet extends AccountBasePage {
	public AccountProfitLossCompareServlet() {
		super();
	}

	@Override
	public void processRequest(HttpServletRequest request, HttpServletResponse response, MySqlDatabase db,
			UserContext userContext) {
		renderPage(request, response, userContext, db);
		hasModuleAccess(request, userContext, db, "511", true);

		String page = getScriptName(request);
		StringBuilder html = new StringBuilder();
		int rpMode = getIntParam(request, "rpMode");
		switch (rpMode) {
		case 1:
		case 2:
		case 3:
			initAccountingPeriods(db, userContext);
			// A single period, or none, leaves nothing to compare. The message is set, no columns
			// are built, and the page is still rendered below.
			if (userContext.stringList.size() <= 1) {
				userContext.setMessage("Accounting Periods not enabled, so no comparison doable");
				break;
			}
			boolean showAccounts = getIntParam(request, "ShowAccounts") == 1;
			String maxDate = getUtcDateString();
			appendString(html, "<div class=\"row\">");
			for (int i = 0; i < userContext.stringList.size(); i++) {
				String asAt = userContext.stringList.get(i);
				// A period end later than today's UTC date is clamped to today. So a future period
				// end shows today's date in its column heading, and its statement is built as at
				// today.
				if (DateRangeBuilder.isBefore(maxDate, asAt))
					asAt = maxDate;
				appendString(html, "<div class=\"col-sm-4 col-md-3\"><h3 class='underline'>" + asAt + "</h3>");
					// Uses the six-argument variant with true, the same call the single-period
					// page falls back to when the profit comes out as zero.
					writeIncomeStatement(html, db, userContext, asAt, showAccounts, true);
				appendString(html, "</div>");
			}
			appendString(html, "</div>");
			break;
		case 4:
		case 5:
			break;
		default:
			writeSearchBox(html, userContext, page);
			initAccountingPeriods(db, userContext);
			if (userContext.stringList.size() <= 1)
				userContext.setMessage("Accounting Periods not enabled, so no comparison doable");
			renderCheckboxWithScript(html, userContext, "ShowAccounts", "1", "0", false,
					"Show Individual Accounts", null);
			writeFetchDataForm(html, userContext, page);
			break;
		}

		renderResponse(request, response, db, userContext,
				translateLabel(userContext, "Compare ") + " " + translateLabel(userContext, "Profit and Loss Statement"), html,
				rpMode);
	}

	@Override
	public String getServletInfo() {
		return "Servlet/Page Account_ProfitLossCompare";
	}
}
