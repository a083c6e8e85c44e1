/*
 * Serves a service-booking calendar and its data from one URL, choosing its behaviour by the
 * rpMode parameter. A value of 4 or 5 moves or resizes a booking, 1 to 3 return the bookings in a
 * date range as a JSON array, and any other value emits a fullCalendar widget whose scripts call
 * back into this servlet with rpMode=3 for events and rpMode=5 after a drag or resize. Every
 * branch fills the same StringBuilder, which renderResponse sends together with a translated title
 * and the rpMode. Access ids 161, 162 and 163 decide who may edit bookings and whose bookings are
 * listed.
 */
import java.util.HashMap;
import java.util.Map;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet(name = "ServiceBooking_ViewChart", urlPatterns = {"/ServiceBooking_ViewChart", "/ServiceBooking_ViewChart.jsp"})
public class ServiceBookingChartServlet extends BankedCashServlet {

	@Override
	public void processRequest(HttpServletRequest request, HttpServletResponse response, MySqlDatabase out, final UserContext userContext) {
		renderPage(request, response, userContext, out);
		hasAnyModuleAccess(request, userContext, out, "162,163,164", true);
		final String Cpage = getScriptName(request);
		String title = "";
		StringBuilder rows = new StringBuilder();

		int rpMode = getIntParam(request, "rpMode");
		switch (rpMode) {
		case 4:// store date change
		case 5:
			// Changes are stored only for users holding access 161 with a non-blank dt; any other
			// request in this mode falls through with an empty buffer.
			if (userContext.hasAccessId(161) && isNotBlank(getParam(request, "dt"))) {
				int id = getAbsIntValue(request, "ID");
				String dateModified = getZonedDateTimeParam(request, userContext, "dt");
				// dm carries the duration in minutes, computed by the calendar script as (end -
				// start) / 60000, so a 90-minute event sends 5400000 / 60000 = 90.
				int minsDiff = getAbsIntValue(request, "dm");

				// Nothing is updated unless the id is positive and the zoned date converts to a
				// non-empty string.
				if (id > 0 && !dateModified.isEmpty()) {
					String dateLiteral = escapeSqlText(dateModified);
					// Both appointment date columns receive the same escaped literal, and the
					// duration is stored alongside them.
					out.execute("update `servicebooking` set `DateAppointment`='" + dateLiteral + "' "
							+ ",`DateAppointment_`='" + dateLiteral + "' "
							+ ",`DurationMinutes` ='" + minsDiff + "'"
							+ " where `ID`=" + id);

				}
			}

			break;
		case 1:
		case 2:
		case 3:
			String sdate = getHtmlEscapedParam(request, "start");
			String edate = getHtmlEscapedParam(request, "end");
			// Only the start value is tested for a T, and both values are then cut to the part
			// before it, so a value shaped like yyyy-MM-ddTHH:mm keeps just its date.
			if (sdate.contains("T")) {
				sdate = sdate.split("T")[0];
				edate = edate.split("T")[0];
			}
			// convert the requested range using the user's time zone
			sdate = convertDateToZone(userContext.timeZoneOffset, sdate, "");
			edate = convertDateToZone(userContext.timeZoneOffset, edate, "");
			String locids = "";
			{
				locids = buildLocationFilter(request, userContext, out, "162");
			}

			int byStaff = 0;
			String DateObject = "DateAppointment";
			String ID = "";
			String StaffID = "";
			if (isNotNullString(getParamString(request, "ID"))) {
				ID = getSanitizedParam(request, "ID");
			}
			if (isNotNullString(getParamString(request, "StaffID"))) {
				StaffID = getSanitizedParam(request, "StaffID");
			}

			// Users holding neither 162 nor 163 are limited to their own staff id, whatever
			// StaffID the request asked for.
			if (!userContext.hasAccessId(162) && !userContext.hasAccessId(163)) {
				StaffID = userContext.getStaffId() + "";
			}

			// The self flag both narrows the result to the caller's own bookings and switches the
			// title to the Service for Customer form.
			if (isNotNullString(getSanitizedParam(request, "self"))) {
				byStaff = 1;
				StaffID = userContext.getStaffId() + "";
			}
			// Only non-blank values become filters, so a missing parameter widens the query rather
			// than matching an empty value.
			Map<String, String> filters = new HashMap<>();
			if (isNotBlank(ID)) {
				filters.put("ID", ID);
			}
			if (isNotBlank(StaffID)) {
				filters.put("StaffID", StaffID);
			}
			if (isNotBlank(locids)) {
				filters.put("LocationID", locids);
			}
			if (isNotBlank(sdate)) {
				filters.put("startDate", sdate);
			}
			if (isNotBlank(edate)) {
				filters.put("stopDate", edate);
			}
			if (isNotBlank(DateObject)) {
				filters.put("DateObject", DateObject);
			}
			filters.put("orderby", "1");
			QueryParts queryJoinParts = createPageInfo(request, userContext);
			// The select prefix from createPageInfo is placed directly after SELECT, in front of
			// the body that serviceBookingQuery builds from the filters.
			QueryResult records = out.query("SELECT " + queryJoinParts.getSelectPrefix() + ReportQueries.serviceBookingQuery(filters));
			int count = 0;

			appendString(rows, "[");
			while (records.next()) {
				count++;
				String name = "";
				if (byStaff != 0) {
					name = records.getString("Service") + " for " + records.getString("CustomerName");
				} else {
					name = records.getString("Service") + " by " + records.getString("StaffName") + " @" + records.getString("Address");
				}
				String fullName = records.getString("Service") + " for " + records.getString("CustomerName") + " by " + records.getString("StaffName") + " @" + records.getString("Address");

				// A comma goes before every record after the first, so zero rows produce [] and
				// three rows give exactly two separators.
				if (count > 1) {
					appendString(rows, ",");
				}

				appendString(rows, "  {\n " + "\"id\": \"" + records.getString("ID") + "\" "
						+ ", \"title\": \"" + name + "\" "
						+ ", \"start\": \"" + (formatDateTimeSeconds(userContext.timeZoneOffset, records.getString("DateAppointment")
								+ " " + records.getString("DateAppointment_"))) + "\" "
						+ ", \"end\": \"" + (formatDateTimeSeconds(userContext.timeZoneOffset, records.getString("DateAppointmentEnd"))) + "\" "
						+ "  }");
			}
			appendString(rows, "]");
			break;
		default:

			// The element id is built from the script name and repeated in the jQuery selector, so
			// the two strings must stay in step.
			appendString(rows, "<div id='" + Cpage + "sbookcalendar'></div>" +

					"<script> \n"
					+ "$('#" + Cpage + "sbookcalendar').fullCalendar({\n"
					+ "\t\t\theader: {\n"
					+ "\t\t\t\tright: 'prev,next today month,agendaWeek,agendaDay,listWeek'\n"
					+ "\t\t\t}\n"

					+ (!userContext.canBackdate ? ",height: 'parent'\n" : "")

					+ "\t\t\t,defaultView: 'month'\n"
					+ ",nowIndicator:true\n"
					+ "\t\t\t,editable: " + (userContext.hasAccessId(161)) + "\n"
					+ "                       ,businessHours: true\n"
					+ "\t\t\t,navLinks: true \n" // can click day/week names to navigate views
					+ "\t\t\t,eventLimit: true \n"// allow "more" link when too many events

					+ "\t\t\t,events: {\n"
					+ "\t\t\t\turl: 'ServiceBooking_ViewChart.jsp?rpMode=3&_noUI=1&" + (isNotNullString(getSanitizedParam(request, "self")) ? "self=1" : "") + "',\n"
					+ "\t\t\t\terror: function() {\n"
					+ "\t\t\t\t}\n"
					+ "\t\t\t}\n"
					+ "                       ,eventClick: function(event) {\n"
					+ "            pU.load_atag_url('ServiceBooking_Details.jsp?_durl=1&ID='+event.id,event.title);\n"
					+ "            return false;\n"
					+ "    }\n"
					+ ",eventResize: function(event, delta, revertFunc) {\n"
					+ "  $.ajax('ServiceBooking_ViewChart.jsp?rpMode=5&_noUI=1&ID='+event.id+'&dt='+event.start.format()+'&dm='+((event.end-event.start)/60000));\n"
					+ "    }"

					+ ",eventDrop: function(event, delta, revertFunc) {\n"
					+ "  $.ajax('ServiceBooking_ViewChart.jsp?rpMode=5&_noUI=1&ID='+event.id+'&dt='+event.start.format()+'&dm='+((event.end-event.start)/60000));\n"
					+ "    }"
					+ "\t\t});\n"
					+

					"</script>");

			break;
		}

		renderResponse(request, response, out, userContext, translateLabel(userContext, ("View " + userContext.getApptLabel() + " Calender")), rows, rpMode);
	}

	// Backslashes are doubled and single quotes are doubled, so for example a'b\c becomes a''b\\c
	// before it is placed between quotes in the UPDATE.
	private static String escapeSqlText(String value) {
		return value.replace("\\", "\\\\").replace("'", "''");
	}

	@Override
	public String getServletInfo() {
		return "Servlet/Page ServiceBooking_ViewChart";
	}
}
