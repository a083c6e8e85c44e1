/*
 * Lists activity log entries, filtered by date range, location, user, event, IP and
 * browser/system. Without a report mode it renders the filter form. Modes 1, 2 and 3 run one paged
 * query and write the same rows as an HTML table, an XML document or a JSON object. The filters go
 * into a map that SqlQueries.buildActivityLogQuery turns into SQL, and createPageInfo supplies the
 * select prefix and the trailing clause that pages the result. Every branch ends in renderResponse
 * with the collected output.
 */
import java.util.HashMap;
import java.util.Map;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet(name = "Admin_UserActivitylog", urlPatterns = { "/Admin_UserActivitylog", "/Admin_UserActivitylog.jsp" })
public class UserActivityLogServlet extends BaseServlet {

	@Override
	public void processRequest(HttpServletRequest request, HttpServletResponse response, MySqlDatabase db, UserContext userContext) {
		renderPage(request, response, userContext, db);
		hasModuleAccess(request, userContext, db, "23", true);
		String FRMNAME = getScriptName(request);
		StringBuilder out = new StringBuilder();
		int RPMODE = getIntParam(request, "rpMode");

		switch (RPMODE) {
		case 1: case 2: case 3: {
			QueryResult rstACTLog;

			String LOCATIONID=buildLocationFilter(request, userContext, db);
		
			String startDate = "";
			String stopDate = "";
			startDate = getStartDateFilter(request, userContext);
			stopDate = getStopDateFilter(request, userContext);
			
			String UserID = "";
			
			String IP = "";
			String SystemName = "";
			String Event = "";
			
			// Each text filter is read sanitized only when the raw parameter is present. Otherwise
			// it stays "", and being blank it is left out of the map below.
			if (isNotNullString(getParamString(request, "UserID"))) {
				UserID = getSanitizedParam(request, "UserID");
			}
			
			
			if (isNotNullString(getParamString(request, "Event"))) {
				Event = getSanitizedParam(request, "Event");
			}
			if (isNotNullString(getParamString(request, "IP"))) {
				IP = getSanitizedParam(request, "IP");
			}
			if (isNotNullString(getParamString(request, "SystemName"))) {
				SystemName = getSanitizedParam(request, "SystemName");
			}
			
			// Only non-blank filters enter the map, so an empty form gives an unfiltered query;
			// orderby is set to "1" in every case.
			Map params = new HashMap<>();
			if (isNotBlank(startDate))
				params.put("startDate", startDate);
			if (isNotBlank(stopDate))
				params.put("stopDate", stopDate);
			if (isNotBlank(LOCATIONID))
				params.put("LocationID", LOCATIONID);
			if (isNotBlank(UserID))
				params.put("UserID", UserID);
			if (isNotBlank(Event))
				params.put("Event", Event);
			if (isNotBlank(IP))
				params.put("IP", IP);
			if (isNotBlank(SystemName))
				params.put("SystemName", SystemName);
			// When the TrackGeoLocation setting is 1, getgeo requests geo data. The HTML header
			// and rows then add a Geo Location column read from AreaCity, kept in step by the same
			// setting check in both places.
			if (userContext.getSettingInt("TrackGeoLocation")==1)
				params.put("getgeo", "1");
			params.put("orderby", "1");
			
			QueryParts pdetails = createPageInfo(request, userContext);

			// The page's select prefix comes right after SELECT and its limit clause after the
			// whole query. The same full SQL goes to the pagination helpers, so their figures
			// match the rows listed.
			String SQL_Query  ="SELECT " + pdetails.getSelectPrefix();
			SQL_Query+= SqlQueries.buildActivityLogQuery(params);
			String SQL_Full = SQL_Query + " " + pdetails.limitClause;
			
			rstACTLog = db.query(SQL_Full);
			if (RPMODE == 1) {
				appendString(out, "<div  class=\"scrolldiv table-responsive\"><table class=\"advtablesorter table table-condensed table-striped table-hover\" ><thead><tr>" + "<th  st=\"1\">ID</th>" + "<th  class=\"aggdate\" st=\"3\">" + translateLabel(userContext, "Date") + "</th>" + "<th  class=\"aggdate\" st=\"4\">" + translateLabel(userContext, "Start Time") + "</th>" + "<th  class=\"aggdate\" st=\"4\">" + translateLabel(userContext, "Finish Time") + "</th>" + "  " + "<th  st=\"5\">" + translateLabel(userContext, userContext.getUserLabel()) + "</th>" + "<th  st=\"0\">" + translateLabel(userContext, "IP") + "</th>" + "<th  st=\"0\">" + translateLabel(userContext, "Event") + "</th>" + "<th  st=\"0\">" + translateLabel(userContext, "Browser/System") + "</th>" + ((userContext.getSettingInt("TrackGeoLocation")==1) ?"<th  st=\"0\">" + translateLabel(userContext, "Geo Location") + "</th>" + "":"") + "</tr>" + "</thead>" + "<tbody>");
			}
			if (RPMODE == 2) {
				// XML mode opens a data element here, and the Totals element written after the
				// loop closes it.
				appendString(out, "<data>" + buildPaginationXml(userContext, db, pdetails, SQL_Full));
			}
			if (RPMODE == 3) {
				// JSON mode opens the records array here; the closing bracket and recordcount are
				// written after the loop.
				appendString(out, "{\"status\":\"1\"" + "," + buildPaginationJson(userContext, db, pdetails, SQL_Full) + ",\"records\":[");
			}
			// CUS_JOB_COUNT counts the rows read in this response. It is the serial number in XML
			// and JSON and the total in every mode.
			int CUS_JOB_COUNT = 0;
			int chk = 0;
			// Access id 24 turns the user cell into a link to the user details page and sets
			// CanViewDetails to 1 in XML. Without it the cell is plain "UserID:StaffName".
			boolean canViewDetails = userContext.hasAccessId(24);

			if (canViewDetails) {
				chk = 1;
			}
			while (rstACTLog.next()) {
				CUS_JOB_COUNT = CUS_JOB_COUNT + 1;

				if (RPMODE == 1) {
					// The date cell is formatted from DateTime with StartTime passed as the
					// fallback, both shifted by the user's time zone offset.
					appendString(out, "<tr><td>" + rstACTLog.getString("ID") + "</td>" 
							+ "<td>"
							+ formatDateWithFallback(userContext.timeZoneOffset, rstACTLog.getString("DateTime"), rstACTLog.getString("StartTime"))
							+ 
							"</td>" + "<td>" + formatTimeSeconds(userContext.timeZoneOffset, rstACTLog.getString("StartTime"))
							+ "</td>" + "<td>"
							+ formatTimeSeconds(userContext.timeZoneOffset, rstACTLog.getString("FinishTime")) + "</td>" + "<td>"
							+ ((chk == 0)
									? rstACTLog.getString("UserID") + ":" + rstACTLog.getString("StaffName")
											: "<a href='Admin_UserDetails.jsp?_durl=1&ID="
													+ rstACTLog.getString("UserID") + "' title='Details of "
													+ userContext.getUserLabel() + " with ID=" + rstACTLog.getString("UserID") + "'>"
													+ rstACTLog.getString("UserID") + ":"
													+ rstACTLog.getString("StaffName") + "</a>")
							+ "</td>" + "<td>" + rstACTLog.getString("IP") + "</td>" + "<td>"
							+ rstACTLog.getString("Event") + "</td>    " + "<td>"
							+ escapeHtmlNumeric(rstACTLog.getString("SystemName")) + "</td>    "
							+ ((userContext.getSettingInt("TrackGeoLocation")==1)?"<td>" + rstACTLog.getString("AreaCity") + "</td>"
							+ "":"")
							+ "</tr>");
				}
				if (RPMODE == 2) {
					// Each XML row is a self-closing Result element that also carries Duration,
					// which the HTML table does not show.
					appendString(out,
							"<Result SN=\"" + (CUS_JOB_COUNT) + "\" " + "ID=\""
									+ rstACTLog.getString("ID")
									+ "\" " + "Date=\""
									+ formatDateWithFallback(userContext.timeZoneOffset,
											rstACTLog.getString("DateTime"), rstACTLog.getString("StartTime"))
									+ "\" " + "StartTime=\""
									+ formatTimeSeconds(userContext.timeZoneOffset,
											rstACTLog.getString("StartTime"))
									+ "\" " + "FinishTime=\""
									+ formatTimeSeconds(userContext.timeZoneOffset,
											rstACTLog.getString("FinishTime"))
									+ "\" " + "Duration=\"" + rstACTLog.getString("Duration")
									+ "\" " + "UserID=\""
									+ rstACTLog.getString("UserID") + "\" "
									+ "StaffName=\"" + rstACTLog.getString("StaffName") + "\" "
									+ "IP=\"" + rstACTLog.getString("IP") + "\" "
									+"SystemName=\"" + escapeHtmlNumeric(rstACTLog.getString("SystemName")) + "\" "
									+ "Event=\"" + rstACTLog.getString("Event") + "\" "

									+ "CanViewDetails=\"" + chk
									+ "\" " + "/>\t");
				}
				if (RPMODE == 3)
					appendString(out,
							((CUS_JOB_COUNT == 1) ? "" : ",") + "{" + "\"SN\":\"" + (CUS_JOB_COUNT) + "\" "
									+ ",\"ID\":\"" + rstACTLog.getString("ID") + "\" " + ",\"Date\":\""
									+ formatDateWithFallback(userContext.timeZoneOffset, rstACTLog.getString("DateTime"),
											rstACTLog.getString("StartTime"))
									+ "\" " + ",\"StartTime\":\""
									+ formatTimeSeconds(userContext.timeZoneOffset, rstACTLog.getString("StartTime")) + "\" "
									+ ",\"FinishTime\":\""
									+ formatTimeSeconds(userContext.timeZoneOffset, rstACTLog.getString("FinishTime"))
									+ "\" " + ",\"Duration\":\""
									+ rstACTLog.getString("Duration") + "\" " + ",\"UserID\":\"" + rstACTLog.getString("UserID") + "\" "
									+  ",\"StaffName\":\"" +escapeJsString(rstACTLog.getString("StaffName")) + "\" "
									+ ",\"IP\":\"" +rstACTLog.getString("IP") + "\" "
									 +",\"SystemName\":\"" +escapeJsString(rstACTLog.getString("SystemName")) + "\" "
									 +",\"Event\":\"" +escapeJsString(rstACTLog.getString("Event")) + "\" "
									

									+ "}");

			}

			if (RPMODE == 1) {
				appendString(out, "</tbody></table></div>");
				// The pagination bar and the total follow the table; the total is the row counter,
				// formatted with formatDouble.
				appendString(out, buildPaginationNav(userContext, db, pdetails, SQL_Full));
				appendString(out, buildTotalsHtml(userContext, pdetails, translateLabel(userContext, "Total Records"), formatDouble(CUS_JOB_COUNT)));
			}
			if (RPMODE == 2) {
				appendString(out,
						"<Totals TotalEvents=\"" + formatDouble(CUS_JOB_COUNT) + "\"/>"
								+ "</data>");
			}
			if (RPMODE == 3) {
				// recordcount is written as a quoted string, like the other JSON values.
				appendString(out, "],\"recordcount\":\"" + CUS_JOB_COUNT + "\" " + "}");
			}
			// The result set is closed after the output for any of the three modes is complete.
			rstACTLog.close();
			break;
		}
		default: {
			// The default mode renders the empty filter form, and writeFetchDataForm adds the
			// fetch form for the same FRMNAME.
			writeSearchBox(out, userContext, FRMNAME, new String[0]);
			renderBlankDateRange(out, userContext);
			renderLocationSelect(out, userContext);
			renderPopupPickerWithoutValue(out, userContext, "userpicker", "UserID", translateLabel(userContext, userContext.getUserLabel()) + "-ID", new String[0]);
			renderTextInput(out, userContext, "IP", "IP");
			renderTextInput(out, userContext, "SystemName", translateLabel(userContext, "Browser/System"));
			renderTextInput(out, userContext, "Event", translateLabel(userContext, "Event"));
			writeFetchDataForm(out, userContext, FRMNAME);
			break;
		}
		}		
		renderResponse(request, response, db, userContext, translateLabel(userContext, "View") + " "
				+ translateLabel(userContext, userContext.getUserLabel()) + "s " + translateLabel(userContext, "Activity Log"), out, RPMODE);

	}

	

	@Override
	public String getServletInfo() {
		return "Servlet/Page Admin_UserActivitylog";
	}
}
