/*
 * Sets up the activity log report on the generic DataQueryPage. runAction pins the report mode,
 * name and title, checks module access and then delegates to the parent. The parent calls back
 * getExtraSql for the base query and getFieldList for the column set.
 */
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet(name = "Admin_UserActivitylog_Query", urlPatterns = { "/Admin_UserActivitylog_Query", "/Admin_UserActivitylog_Query.jsp" })
public class UserActivityLogQueryServlet extends DataQueryPage {

	@Override
	public String runAction(HttpServletRequest request, HttpServletResponse response, StringBuilder out, MySqlDatabase db, UserContext userContext,
			int RPT_Mode, String RPT_Name, String UpRTitle, String SQLQuery, String WHEREQUERY) {
		// The incoming mode, name and title arguments are overwritten here, so callers cannot
		// change them for this page.
		RPT_Mode = 3;
		RPT_Name = "Admin_UserActivitylog_Query";
		UpRTitle = (userContext.getUserLabel() + " Activity Log");
		hasModuleAccess(request, userContext, db, "23", true);
		SQLQuery = super.runAction(request, response, out, db, userContext, RPT_Mode, RPT_Name, UpRTitle, SQLQuery, WHEREQUERY);
		return SQLQuery;
	}

	@Override
	public String getExtraSql(HttpServletRequest request, StringBuilder out, MySqlDatabase db, UserContext userContext, String WHERESQL) {
		// Only a location filter feeds the query; it is added when non-blank, otherwise the query
		// is built from an empty map.
		String LOCATIONID=buildLocationFilter(request, userContext, db);
		Map params = new HashMap<>();
		if (isNotBlank(LOCATIONID))
			params.put("LocationID", LOCATIONID);
		return "SELECT " + SqlQueries.buildActivityLogQuery(params);
	}

	@Override
	public List<ColumnDef> getFieldList(MySqlDatabase db, UserContext userContext, String WHERESQL) {
		List<ColumnDef> fields = new ArrayList<>();
		// Each ColumnDef pairs a result column with a display label and a type code. The location,
		// user and staff labels come from the user's configured names.
		fields.add(new ColumnDef("ID", "ID", "N"));
		fields.add(new ColumnDef("LocationID", userContext.getOfficeLocationLabel() + " ID", "N"));
		fields.add(new ColumnDef("UserID", userContext.getUserLabel() + " ID", "N"));
		fields.add(new ColumnDef("DateTime", "Date", "D"));
		fields.add(new ColumnDef("StartTime", "Start Time", "DT"));
		fields.add(new ColumnDef("FinishTime", "Finish Time", "DT"));
		fields.add(new ColumnDef("Duration", "Duration", "N"));
		fields.add(new ColumnDef("StaffName", userContext.getStaffLabel() + "Name", "T"));
		fields.add(new ColumnDef("IP", "IP Address", "T"));
		fields.add(new ColumnDef("SystemName", "Browser/System", "T"));
		fields.add(new ColumnDef("Event", "Event", "T"));
		return fields;
	}

	@Override
	public String getServletInfo() {
		return "Servlet/Page Admin_UserView";
	}
}
