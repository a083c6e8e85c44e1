/*
 * Lists memos received by the signed-in user, behind a filter form. For any rpMode other than 1 to
 * 5 it renders that form, whose fields SenderID, Subject and nodate are the parameters the result
 * modes read. Modes 1, 2 and 3 share one query on `message`, limited to ReceiverID equal to the
 * current user and narrowed by sender, subject and date. Mode 1 renders an HTML table with paging
 * links and a total, mode 2 writes XML Result elements wrapped in a data element, and mode 3 runs
 * the query without output. Modes 4 and 5 leave the body empty.
 */
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet(name = "IMail_view", urlPatterns = { "/IMail_view", "/IMail_view.jsp" })
public class MailInboxListServlet extends BaseServlet {

	@Override
	public void processRequest(HttpServletRequest request, HttpServletResponse response, MySqlDatabase mysql,
			UserContext user) {

		renderPage(request, response, user, mysql);

		// check for access to functionality of this servlet
		hasModuleAccess(request, user, mysql, "46", true);

		// RetBlank holds the script name, which the search box and fetch-data form in the filter
		// view receive.
		String RetBlank;
		RetBlank = getScriptName(request);
		StringBuilder strRsp = new StringBuilder();

		int rpMode = getIntParam(request, "rpMode");

		switch (rpMode) {
		case 5:
			break;
		case 4:
			break;
		case 3:
		case 2:
		case 1:
			// Start Result View
			String c_date_1, c_date_2;
			c_date_1 = getStartDateFilter(request, user);
			c_date_2 = getStopDateFilter(request, user);


			String gSenderID;
			String gSubject;

			// A filter counts only if getParamString returns a non-null value, and the text used
			// is then taken from getSanitizedParam. An absent parameter leaves the filter as an
			// empty string, so its condition is left out of the query below.
			if (isNotNullString(getParamString(request, "SenderID"))) {
				gSenderID = getSanitizedParam(request, "SenderID");
			} else {
				gSenderID = "";
			}
			if (isNotNullString(getParamString(request, "Subject"))) {
				gSubject = getSanitizedParam(request, "Subject");
			} else {
				gSubject = "";
			}

			// pageInfoCache supplies both the select prefix and the limit clause. The resulting
			// pageFullQuery is also handed to the pagination builders, so the query text and the
			// page info must come from the same object.
			QueryParts pageInfoCache = createPageInfo(request, user);
			String queryString = "SELECT " + pageInfoCache.getSelectPrefix() + "* FROM `message` where `ReceiverID`="
					+ user.getUserId() + "";
			if (isNotBlank(gSenderID)) {
				// The sender must match exactly, while the subject matches anywhere in the text:
				// Subject=memo adds LIKE '%memo%'.
				queryString = queryString + " and  `SenderID` = '" + gSenderID + "'";
			}
			if (isNotBlank(gSubject)) {
				queryString = queryString + " and   `Subject` LIKE '%" + gSubject + "%' ";
			}
			// the date range applies unless "Ignore Date" is checked
			if (isBlank(getParamString(request, "nodate"))) {
				// BETWEEN includes both bounds, which come from getStartDateFilter and
				// getStopDateFilter.
				queryString = queryString + " and   `DateTime` BETWEEN '" + c_date_1 + "' and '" + c_date_2 + "'";
			}

			String pageFullQuery = queryString + " " + pageInfoCache.limitClause;
			QueryResult rs1;
			rs1 = mysql.query(pageFullQuery);

			// cTotalFound counts the rows returned by pageFullQuery, which ends with
			// pageInfoCache.limitClause, so the total reflects only what that clause lets through.
			// In mode 2 it also numbers each Result as SN 1, 2, 3.
			int cTotalFound = 0;
			int step = 0;

			if (rpMode == 1) {
				appendString(strRsp, "<div  class=\"scrolldiv table-responsive\"><table class=\"advtablesorter table table-condensed table-striped table-hover\" ><thead><tr>"
						+ "<th  st=\"0\">" + translateLabel(user, "Subject") + "</th>" + "<th  class=\"aggdate\" st=\"4\">"
						+ translateLabel(user, "Date/Time") + "</th>" + "<th  st=\"0\">" + translateLabel(user, "Sender") + "</th>" + "</tr>"
						+ "</thead>" + "<tbody>");
			}
			if (rpMode == 2) {
				// The data element opened here, with the pagination XML first inside it, is closed
				// only after the Totals element following the loop.
				appendString(strRsp, "<data>" + buildPaginationXml(user, mysql, pageInfoCache, pageFullQuery));
			}

			while (rs1.next()) {

				if (step == 1) {
					step = 0;
				} else {
					step = 1;
				}
				cTotalFound++;
				if (rpMode == 1) {
					// Unread rows (Status 0) get the munread class, and the link opens the details
					// page for this ID, which marks the memo read. The subject is written twice:
					// once as print-only text and once as a link hidden on print.
					appendString(strRsp, "<tr><td><span class=\"showonprint\">" + escapeHtml(rs1.getString("Subject"))
							+ "</span> <a class=\"hideonprint " + (rs1.getInt("Status") == 0 ? "munread" : "")
							+ "\" href=\"IMail_inboxdetails.jsp?_durl=1"
							+ "&ID=" + rs1.getString("ID") + "\" >" + escapeHtml(rs1.getString("Subject")) + "</a></td>" + "<td>"
							+ formatDateAmPm(user.timeZoneOffset, rs1.getString("DateTime") + " " + rs1.getString("DateTime_")) + "</td>"
							+ "<td>" + escapeHtml(rs1.getString("SenderID")) + " : " + escapeHtml(rs1.getString("Name")) + "</td>" + "</tr>");
				}
				if (rpMode == 2) {
					// Name is passed through substringRange with 0 and 15 and Subject with 0 and
					// 70 before escaping. ID and Status are written as read.
					appendString(strRsp, "<Result SN=\"" + cTotalFound + "\" " + "\t\t\t\t\tID=\""
							+ rs1.getString("ID") + "\" " + "\t\t\t\t\tStatus=\""
							+ rs1.getString("Status") + "\" " + "\t\t\t\t\tSenderID=\""
							+ escapeHtml(rs1.getString("SenderID")) + "\" " + "\t\t\t\t\tName=\""
							+ escapeHtml(substringRange(rs1.getString("Name"), 0, 15)) + "\" "
							+ "\t\t\t\t\tDateTime=\""
							+ formatDateAmPm(user.timeZoneOffset, rs1.getString("DateTime") + " " + rs1.getString("DateTime_"))
							+ "\" " + "\t\t\t\t\tSubject=\""
							+ escapeHtml(substringRange(rs1.getString("Subject"), 0, 70)) + "\" " + "\t\t\t\t\t\n"
							+ "\t\t\t\t/>\t");
				}
			}

			if (rpMode == 1) {
				appendString(strRsp, "</tbody></table></div>");
				// Paging links and the record total follow the closed table, and both use the same
				// pageInfoCache and query as the rows.
				appendString(strRsp, buildPaginationNav(user, mysql, pageInfoCache, pageFullQuery));

				appendString(strRsp, buildTotalsHtml(user, pageInfoCache,
						translateLabel(user, "Total") + " " + translateLabel(user, "Records"), formatDouble((double) cTotalFound)));
			}
			if (rpMode == 2) {
				appendString(strRsp, "<Totals TotalMemos=\"" + formatDouble((double) cTotalFound)
						+ "\"/>" + "</data>");
			}

			rs1.close();
			// End Result View
			break;
		default:
			// Filter form
			writeSearchBox(strRsp, user, RetBlank, new String[0]);
			renderPopupPickerWithoutValue(strRsp, user, "userpicker", "SenderID", translateLabel(user, "Sender"), new String[0]);
			renderTextInput(strRsp, user, "Subject", translateLabel(user, "Subject"));
			renderBlankDateRange(strRsp, user);
			// Ticking Ignore Date sends nodate=1, and any non-blank nodate makes the result modes
			// drop the date condition.
			renderCheckboxWithScript(strRsp, user, "nodate", "1", "", false, translateLabel(user, "Ignore Date"), null, new String[0]);
			writeFetchDataForm(strRsp, user, RetBlank);
			break;
		}

		// renderResponse runs for every mode, including the empty bodies of modes 4 and 5, under a
		// title translated for the user.
		renderResponse(request, response, mysql, user, translateLabel(user, "View Received Memos"), strRsp, rpMode);

	}

	// Escapes one character at a time, and the buffer grows past value.length() as entities are
	// added: "x" turns into &quot;x&quot;. A null value is returned unchanged.
	private static String escapeHtml(String value) {
		if (value == null) {
			return null;
		}
		StringBuilder out = new StringBuilder(value.length());
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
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

		return "Servlet/Page IMail_view";

	}// end of getServletInfo() method

}
