/*
 * Lists walk-in customers from customers1 within a date range, optionally narrowed by location and
 * by substrings of name, address and mobile. rpMode 1 renders a sortable HTML table with
 * pagination and a record count. rpMode 2 writes the same rows as XML with pagination data and
 * totals. rpMode 3 runs the query without writing rows, modes 4 and 5 add nothing, and any other
 * mode renders the search form. createPageInfo supplies the select prefix and limit clause, and
 * the pagination helpers reuse them with the same query string.
 */
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet(name = "Cust_ViewWalkin", urlPatterns = { "/Cust_ViewWalkin",
		"/Cust_ViewWalkin.jsp" })
public class CustomerWalkinViewServlet extends BankedCashServlet {

	@Override
	public void processRequest(HttpServletRequest request,
			HttpServletResponse response, MySqlDatabase db, UserContext user) {
		renderPage(request, response, user, db);
		hasAnyModuleAccess(request, user, db, "80", true);

		final String scriptName = getScriptName(request);
		StringBuilder sb = new StringBuilder();
		int rpMode = getIntParam(request, "rpMode");

		switch (rpMode) {
		case 4:
		case 5:
			break;
		case 1: // View
		case 2:
		case 3:
			// A location condition is applied only when CustomerAttachedToLocation is 1; otherwise
			// the blank id adds nothing.
			String myLocationId = "";
			if (user.getSettingInt("CustomerAttachedToLocation") == 1) {
				myLocationId = buildLocationFilter(request, user, db);
			}

			String startDate, stopDate;

			startDate = getStartDateFilter(request, user);
			stopDate = getStopDateFilter(request, user);
			// Each text filter is read only when the raw parameter is present, and the sanitized
			// value is what goes into the LIKE pattern.
			String name = "";
			if (isNotNullString(getParamString(request, "Name"))) {
				name = getSanitizedParam(request, "Name");
			} // if
			String address = "";
			if (isNotNullString(getParamString(request, "Address"))) {
				address = getSanitizedParam(request, "Address");
			} // if
			String mobile = "";
			if (isNotNullString(getParamString(request, "Mobile"))) {
				mobile = getSanitizedParam(request, "Mobile");
			} // if

			String queryStr = null;
			QueryResult result = null;
			QueryParts r = createPageInfo(request, user);
			// The stop bound gets 23:59:59 appended, so for a stop date D every time on day D is
			// included.
			queryStr = ""
					+ "SELECT "
					+ r.getSelectPrefix()
					+ "* FROM `customers1` "
					+ " where   `DateTime`>= '"
					+ startDate
					+ "' and "
					+ "  `DateTime`<= '" + stopDate + " 23:59:59'";

			if (isNotBlank(myLocationId)) {
				queryStr += " and   `LocationID` ='" + myLocationId + "' ";
			} // if
			if (isNotBlank(name)) {
				queryStr += " and   `Name` LIKE '%" + name + "%' ";
			} // if
			if (isNotBlank(address)) {
				queryStr += " and   `Address` LIKE '%" + address + "%' ";
			} // if
			if (isNotBlank(mobile)) {
				queryStr += " and   `Mobile` LIKE '%" + mobile + "%' ";
			} // if

			// The limit clause goes last, after all conditions, and the complete queryStr is also
			// what the pagination builders receive.
			queryStr += " " + r.limitClause;

			result = db.executeQuery(queryStr);
			int sn = 0;
			int toggle = 0;
			// sn and totalRecords both count the rows returned; sn numbers the XML results from 1.
			int totalRecords = 0;

			// The location header is emitted only when the setting is 1, matching the optional
			// first cell in each row.
			if (rpMode == 1) { // View
				appendString(sb, "<div  class=\"scrolldiv table-responsive\">"
								+ "<table class=\"advtablesorter table table-condensed table-striped table-hover\" >"
								+ "<thead>" 
								+ "<tr>"
								+ (user.getSettingInt("CustomerAttachedToLocation") == 1 ? ("<th st=\"0\">"
										+ user.getOfficeLocationLabel() + "</th>")
										: "")
								+ "<th st=\"4\">"
								+ this.translateLabel(user, "Date/Time")
								+ "</th>"
								+ "<th st=\"0\">"
								+ this.translateLabel(user, "Name")
								+ "</th>"
								+ "<th st=\"0\">"
								+ this.translateLabel(user, "Mobile Number")
								+ "</th>" 
								+ "<th st=\"0\">"
								+ this.translateLabel(user, "Address")
								+ "</th>" 
								+ "</tr>"
								+ "</thead>"
								+ "<tbody>");
			} // if

			if (rpMode == 2) { // XML data
				// CAL reports the CustomerAttachedToLocation setting value alongside the rows.
				appendString(sb, "<data>"
						+ buildPaginationXml(user, db, r, queryStr)
						+ "<CAL>"
						+ user.getSettingInt("CustomerAttachedToLocation")
						+ "</CAL>");
			} // if
			while (result.next()) {
				if (toggle == 1) {
					toggle = 0;
				} else {
					toggle = 1;
				}
				sn++;
				totalRecords++;
				if (rpMode == 1) { // View
					// Text values are HTML-escaped. The mobile number is URL-encoded for the SMS
					// link and is linked only when non-blank; otherwise the cell is left empty.
					appendString(
							sb,
							"<tr>"
									+ (user.getSettingInt("CustomerAttachedToLocation") == 1 ? ("<td>"
											+ result.getString("LocationID") + "</td>")
											: "")

									+ "<td>"
									+ formatDateAmPm(user.timeZoneOffset,
											result.getString("DateTime"))
									+ "</td>" + "<td>"
									+ escapeHtmlEntities(result.getString("Name")) + "</td>"
									+ "<td>"
									+ (isNotBlank(result.getString("Mobile")) ? ("<a href='User_SMS.jsp?To="
											+ escapeUrlComponent(result.getString("Mobile"))
											+ "' title='"
											+ this.translateLabel(user,
													"Send SMS to Walking")
											+ "-"
											+ this.translateLabel(user,user.getCustomerLabel())
											+ "'>" + escapeHtmlEntities(result
											.getString("Mobile")) + "</a>")
											: "") + "</td>" + "<td>"
									+ escapeHtmlEntities(result.getString("Address")) + "</td>"
									+ "</tr>");
				} // if
				if (rpMode == 2) { // XML data
					// Each row becomes an empty Result element whose attributes carry the values.
					appendString(sb,
									"<Result SN=\"" + (sn) + "\" "
											+ "ID=\"" + result.getString("ID")
											+ "\" " + "LocationID=\""
											+ result.getString("LocationID")
											+ "\" " + "Name=\""
											+ escapeHtmlEntities(result.getString("Name")) + "\" "
											+ "Address=\""
											+ escapeHtmlEntities(result.getString("Address"))
											+ "\" " + "Mobile=\""
											+ escapeHtmlEntities(result.getString("Mobile"))
											+ "\" " + "DateTime=\""
											+ formatDateAmPm(user.timeZoneOffset,
															result.getString("DateTime"))	+ "\" "
											+ "\t\t\t\t>\t");
					appendString(sb, "</Result>\t");
				} // if
			} // while
			if (rpMode == 1) { // View
				appendString(sb, "</tbody></table></div>");
				appendString(sb, buildPaginationNav(user, db, r, queryStr));
				// The total counts only the rows this query returned, and the query already
				// carries the limit clause.
				appendString(sb, buildTotalsHtml(user, r, this.translateLabel(user, "Total") + " "
											+ this.translateLabel(user, "Records"),	formatDouble(totalRecords)));
			} // end if
			if (rpMode == 2) { // XML data
				appendString(sb, "<Totals Name=\"Total Records\" Value=\""
						+ formatDouble(totalRecords) + "\"/>" + "</data>");
			} // if
			result.close();
			break;
		default:
			// The search form offers a date range, a location picker when the setting is 1, and
			// the three text filters used by the listing modes.
			writeSearchBox(sb, user, scriptName, new String[] {});
			this.renderBlankDateRange(sb, user);
			// start locations
			if (user.getSettingInt("CustomerAttachedToLocation") == 1) {
				renderLocationSelect(sb, user, (user.getLocationId() + ""),
						null, "");
			}// end locations
			renderTextInput(sb, user, "Name",
					this.translateLabel(user, "Name"));
			renderTextInput(sb, user, "Mobile",
					this.translateLabel(user, "Mobile Number"));
			renderTextInput(sb, user, "Address",
					this.translateLabel(user, "Address"));
			writeFetchDataForm(sb, user, scriptName);
			break;
		} // end switch(rpMode)

		renderResponse(request, response, db, user,
				this.translateLabel(user, "View Walking") + "- "
						+ user.getCustomerLabel() + "s", sb, rpMode);
	}

	@Override
	public String getServletInfo() {
		return "Servlet/Page Cust_ViewWalkin";
	}
}
