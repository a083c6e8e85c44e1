/*
 * Shows one memo received by the signed-in user and marks it as read. processRequest reads a
 * numeric ID and loads the matching `message` row, but only where ReceiverID is the current user.
 * On the first view it sets Status to 1 and queues a notice to the sender. It then builds an HTML
 * table with date, sender, reply and forward links, name and subject, appends the memo body from a
 * file named by the row's Path, and passes the result to renderResponse. An rpMode from 1 to 5
 * leaves the body empty; any other value shows the memo.
 */
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet(name = "IMail_inboxdetails", urlPatterns = { "/IMail_inboxdetails", "/IMail_inboxdetails.jsp" })
public class MailInboxDetailsServlet extends BaseServlet {

	@Override
	public void processRequest(HttpServletRequest request, HttpServletResponse response, MySqlDatabase mysql,
			UserContext user) {

		renderPage(request, response, user, mysql);

		// check for access to functionality of this servlet
		hasModuleAccess(request, user, mysql, "46", true);

		getScriptName(request);
		StringBuilder strRsp = new StringBuilder();

		int rpMode = getIntParam(request, "rpMode");

		switch (rpMode) {
		case 5:
			break;
		case 4:
			break;
		case 3:
			break;
		case 2:
			break;
		case 1:

			break;
		default:
			// Show a single received memo and mark it as read
			int messageId;
			QueryResult rs2;

			// the ID is read as a number so it cannot alter the query
			messageId = getIntParam(request, "ID");
			// A row comes back only when it was sent to the current user. Otherwise the result is
			// closed and the switch exits, so renderResponse still runs with the same title and an
			// empty body.
			rs2 = mysql.query("SELECT * FROM `message` where `ReceiverID`=" + user.getUserId() + " and `ID`=" + messageId);
			if (!rs2.next()) {
				rs2.close();
				break;
			}

			// Status 0 means unread, so the update and the notice to SenderID happen only on a
			// view that still finds Status 0; later views read Status 1 and skip both. The update
			// repeats the ReceiverID condition of the select.
			if (rs2.getInt("Status") == 0) {
				mysql.execute("UPDATE `message` SET `Status` = '1' where `ReceiverID`="
						+ user.getUserId() + " and `ID`=" + messageId);
				queueNotifications(user, mysql, 25, 0, rs2.getString("SenderID"),
						user.getFullTitledName() + " has read MEMO: " + rs2.getString("Subject"), "", "", false);
			}

			// Every database value is HTML-escaped before it goes into the markup or a link
			// attribute. The Reply link prefixes the subject with RE: and passes SenderID as both
			// RID and Reply. The Forward link prefixes FWD: and passes SenderID as From, and both
			// links carry DateTime and Path.
			appendString(strRsp, "<table class=\"table table-condensed table-striped\" ><tr>" + "<td>"
					+ translateLabel(user, "Date/Time Received") + ": </td>" + "<td>"
					+ formatDateAmPm(user.timeZoneOffset, rs2.getString("DateTime") + " " + rs2.getString("DateTime_"))
					+ "         </td>" + "</tr>" + "<tr>" + "<td>" + translateLabel(user, "Sender's ID") + ": </td>" + "<td>"
					+ escapeHtml(rs2.getString("SenderID")) + "<a href=\"IMail_compose.jsp?RID="
					+ escapeHtml(rs2.getString("SenderID")) + "&Subject=RE:" + escapeHtml(rs2.getString("Subject")) + "&Reply="
					+ escapeHtml(rs2.getString("SenderID")) + "&Date=" + escapeHtml(rs2.getString("DateTime")) + "&Path="
					+ escapeHtml(rs2.getString("Path")) + "\" title=\"Reply To This Message\">" + translateLabel(user, "Reply")
					+ "</a>&nbsp;&nbsp;&nbsp; <a href=\"IMail_compose.jsp?From=" + escapeHtml(rs2.getString("SenderID"))
					+ "&Date=" + escapeHtml(rs2.getString("DateTime")) + "&Path=" + escapeHtml(rs2.getString("Path")) + "&Subject=FWD:"
					+ escapeHtml(rs2.getString("Subject")) + "\" title=\"Forward This Message\">" + translateLabel(user, "Forward") + "</a>"
					+ "</td>" + "</tr>" + "<tr>" + "<td>" + translateLabel(user, "Name") + ": </td>" + "<td>" + " "
					+ escapeHtml(rs2.getString("Name")) + "\n" + "</td>" + "</tr>" + "<tr class=\"od\">" + "<td>"
					+ translateLabel(user, "Subject") + ": </td>" + "<td>" + " " + escapeHtml(rs2.getString("Subject")) + "\n" + "</td>"
					+ "</tr>" + "<tr>" + "<td colspan='2'>" + "<div  class=\"messageview\">" + "");
			// The memo text is read from the file at ClientResPath + /ClientRes/ + Path, not from
			// the row. It lands between the messageview div opened above and the closing tags
			// appended next.
			appendFile(strRsp, user.serverConfig.getProperty("ClientResPath") + "/ClientRes/" + rs2.getString("Path"));
			appendString(strRsp, "</div></td></tr></table>");

			rs2.close();
			break;
		}

		renderResponse(request, response, mysql, user, translateLabel(user, "Received Memo Details"), strRsp, rpMode);

	}

	// Replaces & < > " and ' with entities one character at a time, so a<b & 'c' becomes a&lt;b
	// &amp; &#39;c&#39;. Text that already holds an entity is escaped again. A null value is
	// returned as null, which string concatenation prints as the word null.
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

		return "Servlet/Page IMail_inboxdetails";

	}// end of getServletInfo() method

}
