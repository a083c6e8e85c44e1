/*
 * Builds the detail HTML fragment for the daily financial summary as nine removable panels. Each
 * panel holds an empty div and a script that, once the document is ready, passes a view URL and
 * that div's id to pU.geturl. The request's startDate, stopDate, UserID and LocationID are read
 * once and joined into one query suffix. That suffix is appended to every view URL, so all panels
 * carry the same filters. A final script adds hover behaviour to the panels, then the headers are
 * set and the buffer is written to the response.
 */
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet(name = "Reports_DailyFsummaryDetails", urlPatterns = { "/Reports_DailyFsummaryDetails",
		"/Reports_DailyFsummaryDetails.jsp" })
public class DailyFinancialSummaryDetailsServlet extends BaseServlet {

	// The summary page's startDetails script posts its form values here through the
	// Reports_DailyFsummaryDetails.jsp pattern and inserts the returned HTML into its details
	// holder.
	@Override
	public void processRequest(HttpServletRequest request, HttpServletResponse response, MySqlDatabase db,
			UserContext user) throws java.io.IOException {

		renderPage(request, response, user, db);

		// Called with "51,52" and false, where the summary servlet passes true for the same
		// modules; it runs after renderPage and before any HTML is built.
		hasAnyModuleAccess(request, user, db, "51,52", false);

		// scriptName prefixes every element id below, so each geturl call names its own div, e.g.
		// the datadiv_quot and datadiv_invo suffixes stay apart.
		String scriptName = getScriptName(request);
		StringBuilder sb = new StringBuilder();

		// Each filter stays empty unless isNotNullString accepts the raw parameter; the value kept
		// is the sanitized one from getSanitizedParam, not the raw string.
		String startDate="", stopDate="", UserID="", LocationID="";
		
		if (isNotNullString(getParamString(request, "startDate"))) {
			 startDate = getSanitizedParam(request, "startDate");
		}
		if (isNotNullString(getParamString(request, "stopDate"))) {
			 stopDate = getSanitizedParam(request, "stopDate");
		}
		if (isNotNullString(getParamString(request, "UserID"))) {
			 UserID = getSanitizedParam(request, "UserID");
		}
		if (isNotNullString(getParamString(request, "LocationID"))) {
			 LocationID = getSanitizedParam(request, "LocationID");
		}
		
		// query string passed on to every embedded view
		String addstr = "";
		
		// Each part starts with '&' because every view URL below already carries
		// '?rpMode=1&RowLimit=-1'. Example: UserID=7 and LocationID=3 with no dates give
		// '&UserID=7&LocationID=3', so the invoice panel requests
		// 'Sales_InvoiceView.jsp?rpMode=1&RowLimit=-1&UserID=7&LocationID=3'; empty filters add
		// nothing.
		if (isNotBlank(startDate)) {
			addstr += ("&startDate=" + startDate);
		}
		if (isNotBlank(stopDate)) {
			addstr += ("&stopDate=" + stopDate);
		}
		if (isNotBlank(UserID)) {
			addstr += ("&UserID=" + UserID);
		}
		if (isNotBlank(LocationID)) {
			addstr += ("&LocationID=" + LocationID);
		}

		// Panel shell: the hidden reportcentercontrol bar holds a remove icon whose click climbs
		// two parents, from the span to the bar to the reportcenterobject div, and removes that
		// whole panel. The panel div stays open until the closing div appended after its script.
		appendString(sb, "<div class='reportcenterobject" + " dailysummarydetails" + "' "
				+ "style='margin-top:10px;'>"
				+ " <div class='reportcentercontrol' style=' text-align:right;display:none;"
				+ " width:100%; background-color:#ccc;'> <span "
				+ " title='Remove' class='link' "
				+ "onclick='$(this).parent().parent().remove()'>"
				+ "<i class=\"taskicon red fa fa-times \"  /></span></div>");
		// Headings come from the user's configured labels with an 's' appended, e.g. a label
		// 'Quotation' becomes 'Quotations'.
		appendString(sb, "\t\t\t  <h3 class='pagetitle'>" + user.getQuotationLabel() + "s</h3>");
		// The target div is written before its script, and the ready handler hands this view URL
		// plus the div's id to pU.geturl.
		appendString(sb, "<div id='" + scriptName + "datadiv_quot" + "'></div>"
				+ "<script> "
				+ "$(document).ready(function(){"
				+ "pU.geturl("
				+ "'Sales_PInvoiceView.jsp?rpMode=1&RowLimit=-1" + addstr + "'"
				+ ","
				+ "'" + scriptName + "datadiv_quot" + "'"
				+ ");"
				+ "});"
				+ "</script>");

		appendString(sb, "</div>");

		appendString(sb, "<div class='reportcenterobject" + " dailysummarydetails" + "' "
				+ "style='margin-top:10px;'>"
				+ " <div class='reportcentercontrol' style=' text-align:right;display:none;"
				+ " width:100%; background-color:#ccc;'> <span "
				+ " title='Remove' class='link' "
				+ "onclick='$(this).parent().parent().remove()'>"
				+ "<i class=\"taskicon red fa fa-times \"  /></span></div>");
		appendString(sb, "\t\t\t  <h3 class='pagetitle'>" + user.getInvoiceLabel() + "s</h3>");
		appendString(sb, "<div id='" + scriptName + "datadiv_invo" + "'></div>"
				+ "<script> "
				+ "$(document).ready(function(){"
				+ "pU.geturl("
				+ "'Sales_InvoiceView.jsp?rpMode=1&RowLimit=-1" + addstr + "'"
				+ ","
				+ "'" + scriptName + "datadiv_invo" + "'"
				+ ");"
				+ "});"
				+ "</script>");

		appendString(sb, "</div>");

		appendString(sb, "<div class='reportcenterobject" + " dailysummarydetails" + "' "
				+ "style='margin-top:10px;'>"
				+ " <div class='reportcentercontrol' style=' text-align:right;display:none;"
				+ " width:100%; background-color:#ccc;'> <span "
				+ " title='Remove' class='link' "
				+ "onclick='$(this).parent().parent().remove()'>"
				+ "<i class=\"taskicon red fa fa-times \"  /></span></div>");
		appendString(sb, "\t\t\t   <h3 class='pagetitle'>Receipts(" + "Cash Received" + ")</h3>");
		// The two receipt panels differ only in PaymentMode, 0 under 'Cash Received' and 1 under
		// 'Paid To Bank'. They use the suffixes recpt and recpt1 so their ids do not collide.
		appendString(sb, "<div id='" + scriptName + "datadiv_recpt'></div><script> "
				+ "$(document).ready(function(){"
				+ "pU.geturl("
				+ "'Sales_ReceiptView.jsp?rpMode=1&RowLimit=-1&PaymentMode=0" + addstr + "'"
				+ ","
				+ "'" + scriptName + "datadiv_recpt'"
				+ ");"
				+ "});"
				+ "</script>");

		appendString(sb, "</div>");

		appendString(sb, "<div class='reportcenterobject" + " dailysummarydetails" + "' "
				+ "style='margin-top:10px;'>"
				+ " <div class='reportcentercontrol' style=' text-align:right;display:none;"
				+ " width:100%; background-color:#ccc;'> <span "
				+ " title='Remove' class='link' "
				+ "onclick='$(this).parent().parent().remove()'>"
				+ "<i class=\"taskicon red fa fa-times \"  /></span></div>");
		appendString(sb, "\t\t\t   <h3 class='pagetitle'>Receipts(" + "Paid To Bank" + ")</h3>");
		appendString(sb, "<div id='" + scriptName + "datadiv_recpt1'></div><script> "
				+ "$(document).ready(function(){"
				+ "pU.geturl("
				+ "'Sales_ReceiptView.jsp?rpMode=1&RowLimit=-1&PaymentMode=1" + addstr + "'"
				+ ","
				+ "'" + scriptName + "datadiv_recpt1'"
				+ ");"
				+ "});"
				+ "</script>");

		appendString(sb, "</div>");

		appendString(sb, "<div class='reportcenterobject" + " dailysummarydetails" + "' "
				+ "style='margin-top:10px;'>"
				+ " <div class='reportcentercontrol' style=' text-align:right;display:none;"
				+ " width:100%; background-color:#ccc;'> <span "
				+ " title='Remove' class='link' "
				+ "onclick='$(this).parent().parent().remove()'>"
				+ "<i class=\"taskicon red fa fa-times \"  /></span></div>");
		appendString(sb,
				"\t\t\t   <h3 class='pagetitle'>" + translateLabel(user, "Credit") + " " + user.getFundNoteLabel() + "s</h3>");
		// The journal view is requested twice, with Type=1 under the Credit heading here and
		// Type=0 under Debit next. The ids differ as jour and jour0.
		appendString(sb, "<div id='" + scriptName + "datadiv_jour'></div><script> "
				+ "$(document).ready(function(){"
				+ "pU.geturl("
				+ "'Sales_JournalView.jsp?rpMode=1&RowLimit=-1&Type=1" + addstr + "'"
				+ ","
				+ "'" + scriptName + "datadiv_jour'"
				+ ");"
				+ "});"
				+ "</script>");

		appendString(sb, "</div>");

		appendString(sb, "<div class='reportcenterobject" + " dailysummarydetails" + "' "
				+ "style='margin-top:10px;'>"
				+ " <div class='reportcentercontrol' style=' text-align:right;display:none;"
				+ " width:100%; background-color:#ccc;'> <span "
				+ " title='Remove' class='link' "
				+ "onclick='$(this).parent().parent().remove()'>"
				+ "<i class=\"taskicon red fa fa-times \"  /></span></div>");
		appendString(sb,
				"\t\t\t   <h3 class='pagetitle'>" + translateLabel(user, "Debit") + " " + user.getFundNoteLabel() + "s</h3>");
		appendString(sb, "<div id='" + scriptName + "datadiv_jour0'></div><script> "
				+ "$(document).ready(function(){"
				+ "pU.geturl("
				+ "'Sales_JournalView.jsp?rpMode=1&RowLimit=-1&Type=0" + addstr + "'"
				+ ","
				+ "'" + scriptName + "datadiv_jour0'"
				+ ");"
				+ "});"
				+ "</script>");

		appendString(sb, "</div>");

		appendString(sb, "<div class='reportcenterobject" + " dailysummarydetails" + "' "
				+ "style='margin-top:10px;'>"
				+ " <div class='reportcentercontrol' style=' text-align:right;display:none;"
				+ " width:100%; background-color:#ccc;'> <span "
				+ " title='Remove' class='link' "
				+ "onclick='$(this).parent().parent().remove()'>"
				+ "<i class=\"taskicon red fa fa-times \"  /></span></div>");
		appendString(sb, "\t\t\t   <h3 class='pagetitle'>" + translateLabel(user, "Expenses") + "</h3>");
		// Expenses and, below, bank lodgement use their own views with only the shared filters and
		// no extra mode parameter.
		appendString(sb, "<div id='" + scriptName + "datadiv_exp'></div><script> "
				+ "$(document).ready(function(){"
				+ "pU.geturl("
				+ "'Fin_ExpenseView.jsp?rpMode=1&RowLimit=-1" + addstr + "'"
				+ ","
				+ "'" + scriptName + "datadiv_exp'"
				+ ");"
				+ "});"
				+ "</script>");

		appendString(sb, "</div>");

		appendString(sb, "<div class='reportcenterobject" + " dailysummarydetails" + "' "
				+ "style='margin-top:10px;'>"
				+ " <div class='reportcentercontrol' style=' text-align:right;display:none;"
				+ " width:100%; background-color:#ccc;'> <span "
				+ " title='Remove' class='link' "
				+ "onclick='$(this).parent().parent().remove()'>"
				+ "<i class=\"taskicon red fa fa-times \"  /></span></div>");
		appendString(sb,
				"\t\t\t   <h3 class='pagetitle'>" + translateLabel(user, "Bank Lodgement") + "</h3>");
		appendString(sb, "<div id='" + scriptName + "datadiv_bankc'></div><script> "
				+ "$(document).ready(function(){"
				+ "pU.geturl("
				+ "'Fin_BankedCashView.jsp?rpMode=1&RowLimit=-1" + addstr + "'"
				+ ","
				+ "'" + scriptName + "datadiv_bankc'"
				+ ");"
				+ "});"
				+ "</script>");

		appendString(sb, "</div>");

		appendString(sb, "<div class='reportcenterobject" + " dailysummarydetails" + "' "
				+ "style='margin-top:10px;'>"
				+ " <div class='reportcentercontrol' style=' text-align:right;display:none;"
				+ " width:100%; background-color:#ccc;'> <span "
				+ " title='Remove' class='link' "
				+ "onclick='$(this).parent().parent().remove()'>"
				+ "<i class=\"taskicon red fa fa-times \"  /></span></div>");
		appendString(sb, "\t\t\t   <h3 class='pagetitle'>Payment Voucher(" + "Cash" + ")</h3>");
		// PMode=0 goes with the Cash voucher heading here and PMode=1 with the Bank heading in the
		// next panel.
		appendString(sb, "<div id='" + scriptName + "datadiv_pvc'></div><script> "
				+ "$(document).ready(function(){"
				+ "pU.geturl("
				+ "'PVoucher_View.jsp?rpMode=1&RowLimit=-1&PMode=0" + addstr + "'"
				+ ","
				+ "'" + scriptName + "datadiv_pvc'"
				+ ");"
				+ "});"
				+ "</script>");

		appendString(sb, "</div>");

		appendString(sb, "<div class='reportcenterobject" + " dailysummarydetails" + "' "
				+ "style='margin-top:10px;'>"
				+ " <div class='reportcentercontrol' style=' text-align:right;display:none;"
				+ " width:100%; background-color:#ccc;'> <span "
				+ " title='Remove' class='link' "
				+ "onclick='$(this).parent().parent().remove()'>"
				+ "<i class=\"taskicon red fa fa-times \"  /></span></div>");
		appendString(sb, "\t\t\t   <h3 class='pagetitle'>Payment Voucher(" + "Bank" + ")</h3>");
		appendString(sb, "<div id='" + scriptName + "datadiv_pvb'></div><script> "
				+ "$(document).ready(function(){"
				+ "pU.geturl("
				+ "'PVoucher_View.jsp?rpMode=1&RowLimit=-1&PMode=1" + addstr + "'"
				+ ","
				+ "'" + scriptName + "datadiv_pvb'"
				+ ");"
				+ "});"
				+ "</script>");

		appendString(sb, "</div>");

		// Appended after all nine panels, so the class selector matches every one of them.
		// Entering a panel shows its remove bar and a border, and leaving hides both again.
		appendString(sb, "<script> $('.dailysummarydetails').hover(" + "\n"
				+ "function(){" + "\n"
				+ "    $('> .reportcentercontrol',this).show();" + "\n"
				+ "    $(this).css({'border':'solid 1px #ccc'});" + "\n"
				+ "},"+ "\n"
				+ "function(){" + "\n"
				+ "    $('> .reportcentercontrol',this).hide();" + "\n"
				+ "    $(this).css({'border':'none'});" + "\n"
				+ "}" + "\n"
				+ ");</script>");
		// Headers, including the optional five-minute cache, are set before getWriter is used,
		// because headers cannot change once the body is committed.
		setHtmlHeaders(response);
		if (user.cacheDynamic) {
			setCacheFiveMinutes(response);
		}
		printObject(response.getWriter(), sb);

	}

	@Override
	public String getServletInfo() {
		// Returns a fixed description that names the servlet from the annotation.
		return "Servlet/Page Reports_DailyFsummaryDetails";
	}
}
