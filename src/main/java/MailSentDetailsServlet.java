/*
 * Shows one memo the signed-in user sent, read from `messagesent` by numeric ID and limited to
 * rows whose SenderID is that user. The page shows the send time with an Edit/Resend link, then
 * the receiver list and subject. It appends the memo body from the file named by Path and passes
 * the result to renderResponse. Unlike the received-memo view, it changes no data. An rpMode from
 * 1 to 5 produces an empty body; any other value shows the memo.
 */
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet(name = "IMail_sentdetails", urlPatterns = { "/IMail_sentdetails", "/IMail_sentdetails.jsp" })
public class MailSentDetailsServlet extends BaseServlet {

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
			// Show a single sent memo
			int messageId;
			QueryResult rs1;

			// the ID is read as a number so it cannot alter the query
			messageId = getIntParam(request, "ID");
			// With no matching row, the result is closed and the body stays empty, but the page
			// title is still rendered.
			rs1 = mysql.query("SELECT * FROM `messagesent` where `SenderID`=" + user.getUserId() + " and `ID`=" + messageId + "");
			if (!rs1.next()) {
				rs1.close();
				break;
			}

			// Edit/Resend reopens the compose page with the stored ReceiverIDS as RID, plus
			// Subject and Path, each HTML-escaped. Unlike the reply link on received memos, it
			// adds no RE: prefix.
			appendString(strRsp, "<table class=\"table table-condensed table-striped\" ><tr>" + "<td>"
					+ translateLabel(user, "Date/Time Sent") + ": </td>" + "<td>"
					+ formatDateAmPm(user.timeZoneOffset, rs1.getString("DateTime") + " " + rs1.getString("DateTime_"))
					+ "<a href=\"IMail_compose.jsp?RID=" + escapeHtml(rs1.getString("ReceiverIDS")) + "&Subject="
					+ escapeHtml(rs1.getString("Subject")) + "&Path=" + escapeHtml(rs1.getString("Path")) + " \" title=\"Edit This Message\">"
					+ translateLabel(user, "Edit/Resend") + "</a>       </td>" + "</tr>" + "<tr>" + "<td>"
					+ translateLabel(user, "Receiver ID(S)") + ": </td>" + "<td>" + escapeHtml(rs1.getString("ReceiverIDS")) + "\n" + "</td>"
					+ "</tr>" + "<tr class=\"od\">" + "<td>" + translateLabel(user, "Subject") + ": </td>" + "<td>" + " "
					+ escapeHtml(rs1.getString("Subject")) + "\n" + "</td>" + "</tr>" + "<tr>" + "<td colspan='2'>"
					+ "<div  class=\"messageview\">" + "");
			// The body is read from the file ClientResPath + /ClientRes/ + Path and is wrapped by
			// the messageview div opened above and closed next.
			appendFile(strRsp, user.serverConfig.getProperty("ClientResPath") + "/ClientRes/" + rs1.getString("Path"));
			appendString(strRsp, "</div></td></tr></table>");

			rs1.close();
			break;
		}

		renderResponse(request, response, mysql, user, translateLabel(user, "Sent Memo Details"), strRsp, rpMode);

	}

	// Escapes the five HTML special characters, so O'Neil becomes O&#39;Neil. A null value stays
	// null.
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

		return "Servlet/Page IMail_sentdetails";

	}// end of getServletInfo() method

}
