/*
 * Sets up the generic data-query page for petty cash entries. runAction checks module access and
 * passes the base class a fixed form id, name and title. getExtraSql supplies the SELECT the base
 * page runs. getFieldList describes the columns that SELECT returns.
 */
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Query Generating Servlet.
 */
@WebServlet(name = "Fin_PettyCashViewEntries_Query", urlPatterns = {
    "/Fin_PettyCashViewEntries_Query", "/Fin_PettyCashViewEntries_Query.jsp"})
public class PettyCashViewEntriesQueryServlet extends DataQueryPage {



	@Override
	public String runAction(HttpServletRequest request, HttpServletResponse response, StringBuilder sb, MySqlDatabase database, UserContext userContext, int formid, String formname, String pagetitle, String submode, String appname) {
		// The formid, formname and pagetitle passed in are ignored, and these fixed values go to
		// the base class instead.
		int formid0 = 26;
		String formname0 = "Fin_PettyCashViewEntries_Query";
		String pagetitle0 = "View Petty Cash Entries";
		hasModuleAccess(request, userContext, database, "501", true);
		return super.runAction(request, response, sb, database, userContext, formid0, formname0, pagetitle0, submode, appname);
	}

	@Override
	public String getExtraSql(HttpServletRequest request, StringBuilder sb, MySqlDatabase database, UserContext userContext, String scriptName) {
		// Only the location filter and ordering are applied. Unlike the entries listing, this
		// query adds no date, user, type or purpose filter.
		String location = (buildLocationFilter(request, userContext, database));
		Map<String, String> pmap = new HashMap<>();
		if (isNotBlank(location)) {
			pmap.put("LocationID", location);
		}
		pmap.put("orderby", "1");
		return "SELECT " + SqlQueries.buildPettyCashItemQueryForDays(userContext.getSettingText("ExpenseEditLimit"), pmap);
	}

	@Override
	public List<ColumnDef> getFieldList(MySqlDatabase database, UserContext userContext, String scriptName) {
		// Each column pairs a result column with its label and a type code; the names must match
		// columns produced by SqlQueries.buildPettyCashItemQueryForDays.
		List<ColumnDef> fields = new ArrayList<>();
		fields.add(new ColumnDef("ID", "ID", "N"));
		fields.add(new ColumnDef("Date", "Value Date", "D"));
		fields.add(new ColumnDef("DateTime", "Date Written", "D"));
		fields.add(new ColumnDef("DateTime_", "Time Written", "DT"));
		fields.add(new ColumnDef("UserID", "UserID", "N"));
		fields.add(new ColumnDef("Currency", "Currency", "N"));
		fields.add(new ColumnDef("Amount", "Amount", "NS"));
		fields.add(new ColumnDef("Type", "Type", "N"));
		fields.add(new ColumnDef("SubCategory", "SubCategory", "T"));
		fields.add(new ColumnDef("Purpose", "Purpose", "T"));
		// The label follows the user's configured location label, so it reads as that label
		// followed by ID.
		fields.add(new ColumnDef("LocationID", userContext.getOfficeLocationLabel() + " ID", "N"));
		return fields;
	}

	@Override
	public String getServletInfo() {
		return "Servlet/Page " + "Fin_PettyCashViewEntries_Query";
	}

}
