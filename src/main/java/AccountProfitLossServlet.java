/*
 * Shows a profit and loss statement as at one chosen date. In the default mode it builds the form.
 * With at most one accounting period the user gets a free date picker; otherwise they get a
 * dropdown of the period end dates with the first one preselected, plus a checkbox for showing
 * individual accounts. Modes 1 to 3 read the chosen Date, clamp it to today and write the
 * statement into the page. Modes 4 and 5 render nothing extra.
 */
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Servlet to present account module functionality Accounts_ProfitLoss
 */
@WebServlet(name = "Account_ProfitLoss", urlPatterns = { "/Account_ProfitLoss", "/Account_ProfitLoss.jsp" })
public class AccountProfitLossServlet extends AccountBasePage
{
	public AccountProfitLossServlet()
	{
		super();
	}		

	@Override
	public void processRequest(
			HttpServletRequest request, 
			HttpServletResponse response,
			MySqlDatabase db, 
			UserContext userContext)
	{			
		renderPage(request,  response, userContext, db);
		hasModuleAccess(request, userContext, db, "511", true);
		
		String page = getScriptName(request);
		StringBuilder html = new StringBuilder();			
		int rpMode = getIntParam(request, "rpMode");			
		switch(rpMode)
		{
		
			
		case 1:
		case 2:
		case 3:
			// Any Date string is accepted here; it is changed only when it falls after today's UTC
			// date.
			String asAt = getParam(request, "Date");
			String maxDate = getUtcDateString();
			if (DateRangeBuilder.isBefore(maxDate, asAt))
				asAt = maxDate;
			boolean showAccounts = getIntParam(request, "ShowAccounts") == 1;
			appendString(html, "<h3 class='underline'>As at " + asAt + "</h3>");				
			StringBuilder data = new StringBuilder();
			// The statement goes into its own builder first, so the output can be thrown away
			// without touching html. writeIncomeStatement returns the profit figure.
			double currentProfit = writeIncomeStatement(data, db, userContext, asAt, showAccounts);				
			// Only an exact zero triggers the rebuild. The first output is discarded, and the
			// six-argument variant is written into a fresh builder.
			if (currentProfit == 0)
			{
				// no profit figure, so show the detailed statement instead
				data = new StringBuilder();
				writeIncomeStatement(data, db, userContext, asAt, showAccounts, true);				
			}
			appendObject(html, data);
			break;										
		case 4:
		case 5:
			break;					
		default:
			writeSearchBox(html, userContext, page);			
			initAccountingPeriods(db, userContext);
			if (userContext.stringList.size() <= 1)
				renderDateDropdown(html, userContext, "Date", "", "", translateLabel(userContext, "Period Ending"), true);				
			else
			{
				// Joins the period dates into one comma-separated string, so entries A, B and C
				// give "A,B,C". The same string is passed below as both the option values and the
				// labels.
				String dropDownList = "";
				for (int i=0;i < userContext.stringList.size();i++)
				{
					if (dropDownList.isEmpty())
						dropDownList = userContext.stringList.get(i);	
					else
						dropDownList = dropDownList + "," + userContext.stringList.get(i);
				}
				writeSelectFormGroupLabeled(html, userContext, "Date", userContext.stringList.get(0), translateLabel(userContext, "Period Ending"), true, dropDownList, dropDownList);
			}				
			renderCheckboxWithScript(html, userContext, "ShowAccounts", "1", "0", false, "Show Individual Accounts", null);			
			writeFetchDataForm(html, userContext, page);			
			break;
		}
		
		renderResponse(request, response, db, userContext, translateLabel(userContext, "View") + " " + 
				translateLabel(userContext, "Profit and Loss Statement"), html, rpMode);		
	}			
	
	@Override
	public String getServletInfo() {
		return "Servlet/Page Account_ProfitLoss";
	}
}
