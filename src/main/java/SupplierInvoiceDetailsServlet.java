/*
 * Shows one supplier service invoice as a details table and, when the user holds access id 231 and
 * the invoice is unpaid, adds a form that marks it paid. A post carrying save2 is handled first.
 * Inside one database transaction it dispatches the journal-write page and then the
 * expense-register page, checks the TransactionSuccess attribute each leaves, sets the invoice row
 * to paid and commits. Request attributes are the only channel to those dispatched pages, so each
 * group of attributes must be set before its dispatch. The invoice is then reloaded by ID and
 * rendered, so a payment made in the same request already shows as Paid.
 */
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet(name = "Supp_SInvoiceViewDetails", urlPatterns = {"/Supp_SInvoiceViewDetails", "/Supp_SInvoiceViewDetails.jsp"})
public class SupplierInvoiceDetailsServlet extends BaseServlet {
    
	@Override
	public void processRequest(HttpServletRequest request, HttpServletResponse response, MySqlDatabase database, UserContext userContext) {
		renderPage(request, response, userContext, database);
		hasModuleAccess(request, userContext, database, "232", true);
		final String pageUrl = this.getScriptName(request);
		final StringBuilder listContent = new StringBuilder();
		// The mode is fixed at 0, so renderResponse always gets the same mode for this page.
		final int rpMode = 0;
        if (isNotNullString(this.getParamString(request, "save2"))) {
            try {
            	// This runs before any read or write. If it throws, the generic catch below stores
            	// the message as the user's error and the page still renders.
            	checkResubmission(request, database, userContext);
                final String locId = this.getHtmlEscapedParam(request, "ID");
                this.getHtmlEscapedParam(request, "Type");
                final Map<String, String> params = new HashMap<String, String>();
                params.put("ID", locId);
                final QueryResult srs = database.executeQuery( "SELECT " + SqlQueries.buildSupplierInvoiceSelect(params));
                srs.next();
            	// Payment goes ahead only with access id 231 and PaymentStatus 0. Once a row is at
            	// 1, a repeated post skips straight to close and changes nothing.
            	if (userContext.hasAccessId(231) && srs.getInt("PaymentStatus") == 0) {
            		// The transaction opened here spans both dispatched pages and the status
            		// update. TransactionCommit is set to false before each dispatch, which leaves
            		// the commit below as the one this method issues.
            		database.begin();
            		request.setAttribute("SupplierID", srs.getString("SupplierID"));
            		request.setAttribute("Currency", srs.getString("Currency"));
            		request.setAttribute("Amount", srs.getString("Amount"));
            		request.setAttribute("Remarks", "Payment on Service Invoice :" + srs.getString("BatchRefNo") + " " + srs.getString("Description"));
            		request.setAttribute("directjounaltentry", "1");
            		request.setAttribute("Type", "0");
            		request.setAttribute("TransactionCommit", false);
            		this.debugLog(userContext, "calling debit journal");                			
                	// The journal page writes into a separate CapturingResponse rather than the
                	// live response. Its outcome comes back only through the TransactionSuccess
                	// request attribute.
                	dispatchPageSafely(request, new CapturingResponse(), database, userContext, "/Supp_JournalWrite.jsp", SuppJournalWrite.class);
        			final boolean debitTransactionStatus = isTrueObject(request.getAttribute("TransactionSuccess"));
        			if (!debitTransactionStatus) {
        				// Throwing jumps to the generic catch, so the expense registration, the
        				// status update and the commit are all skipped.
        				throwException("Transfered Execution For debit " + userContext.getFundNoteLabel() + " Failed -- " + userContext.getError());
        			}   
        			debugLog(userContext, "Transaction Status:" + debitTransactionStatus);
        			//EXPENSE REGISTER
                	request.setAttribute("Beneficiary", "" + userContext.getSupplierLabel() + " " + srs.getString("SupplierID") + "");
                	request.setAttribute("Purpose", "Payment on Service Invoice :" + srs.getString("BatchRefNo") + " " + srs.getString("Description"));
                	request.setAttribute("TransactionCommit", false);
                	dispatchPageSafely(request, new CapturingResponse(), database, userContext, "/Fin_ExpensesReg.jsp", ExpensesRegistrationServlet.class);
        			final boolean creditTransactionStatus = isTrueObject(request.getAttribute("TransactionSuccess"));
        			if (!creditTransactionStatus) {
        				throwException(translateLabel(userContext, "Transfered Execution For Expense Registration Failed -- " + userContext.getError()));
        			}   
        			debugLog(userContext, translateLabel(userContext, "Transaction Status") + ":" + creditTransactionStatus);
                	
                	// The invoice is flagged paid only after both dispatched steps have reported
                	// success.
                	database.executeUpdate( "UPDATE `supplier_invoice` SET `PaymentStatus` = 1 where `ID` ='" + srs.getString("ID") + "'  ");
        			logSubmission(request, database, userContext);
                	// A false commit result becomes an error carrying the database's last error.
                	// The activity log and the notice are reached only after a successful commit.
                	if (!database.commit()) {
                		throwError(database.getLastError());
                	}
                    final String successMsg = "Marked Paid  " + translate2(userContext, "Service Invoice") + " " + translate2(userContext, "with") + " ID:" + locId;
                    logActivity(request, userContext, database, successMsg);
                    userContext.setNotice("Service Invoice with id:" + locId + " Marked Paid");
            	}
            	srs.close();

            }
            catch (SQLException e) {
                // SQL failures are logged together with the last query run, and rendering
                // continues.
                logSqlError(database.getLastQuery(), e, userContext, this.getServletName());
            }
            catch (Exception e2) {
                userContext.setError(e2.getMessage());
            }
        }
		// The invoice is reloaded after the optional payment, so a row set to paid above now
		// renders as Paid and the form is left out.
		final String locId = this.getSanitizedParam(request, "ID");
		final Map<String, String> params = new HashMap<String, String>();
		params.put("ID", locId);
		final QueryResult rs = database.executeQuery( "SELECT " + SqlQueries.buildSupplierInvoiceSelect(params));
		rs.next();
	 	// The table is built only when the loaded row has a non-empty ID. Otherwise nothing is
	 	// appended and renderResponse gets empty content.
	 	final boolean isEditMode = isNotNullString(rs.getString("ID"));
	 	if (isEditMode) {
			appendString(listContent, "<table class=\"table table-condensed table-striped\">     <tr><td>" + this.translateLabel(userContext, "ID") + ": </td>" + "<td>" + rs.getString("ID") + "</td>" + "     </tr>" + "<tr>" + "<td>" + this.translateLabel(userContext, "Payment Status") + "</td>" + "<td>\n");
			// Status 1 shows the paid check icon, and any other value shows the pending icon.
			if (rs.getInt("PaymentStatus") == 1) {
				appendString(listContent, "<i class=\"taskicon green fa fa-check \" title=\"Paid\"/>");
			}
			else {
				appendString(listContent, "<i class=\"taskicon pending fa fa-exclamation-triangle\" title=\"Pending\"/>");
			}
			// Both dates fall back to DateTime_ through formatDateWithFallback. Free-text fields
			// pass through escapeMarkup, and the amount gets two decimals after the currency
			// entity for the row's currency id.
			appendString(listContent, "\t </td>     </tr><tr><td>" + this.translateLabel(userContext, "Date") + "</td>" + "<td>" + this.formatDateWithFallback(userContext.timeZoneOffset, rs.getString("Date"), rs.getString("DateTime_")) + "</td>" + "     </tr>" + "<tr>" + "<td>" + this.translateLabel(userContext, "Payment Due sDate") + "</td>" + "<td>" + this.formatDateWithFallback(userContext.timeZoneOffset, rs.getString("PaymentDueDate"), rs.getString("DateTime_")) + "</td>" + "     </tr>" + "     <tr>" + "<td>" + userContext.getSupplierLabel() + ":</td>" + "<td>" + rs.getString("SupplierID") + " : " + escapeMarkup(rs.getString("SupplierName")) + "</td>" + "     </tr>" + "<tr>" + "<td>" + this.translateLabel(userContext, "Registered By") + "</td>" + "<td>" + rs.getString("UserID") + "::" + escapeMarkup(userContext.getStaffNameByIndex(rs.getInt("UserID"))) + "</td>" + "     </tr>" + "<tr>" + "<td>" + this.translateLabel(userContext, "DateTime Registered") + "</td>" + "<td>" + this.formatDateAmPm(userContext.timeZoneOffset, rs.getString("DateTime") + " " + rs.getString("DateTime_")) + "</td>" + "     </tr>" + "<tr>" + "<td>" + this.translateLabel(userContext, "Batch RefNo") + "</td>" + "<td>" + escapeMarkup(rs.getString("BatchRefNo")) + "</td>" + "     </tr>" + "<tr>" + "<td>" + this.translateLabel(userContext, "Description") + "</td>" + "<td>" + escapeMarkup(rs.getString("Description")) + "</td>" + "     </tr>" + "<tr>" + "<td>" + this.translateLabel(userContext, "Amount") + "</td>" + "<td>" + userContext.getCurrencyEntityById(rs.getInt("Currency")) + this.formatNumber(rs.getDouble("Amount"), 2) + "</td>" + "     </tr>" + "</table>");
	    // This is the same condition the save2 branch tests, so the form appears only when a post
	    // could act on it.
	    if (userContext.hasAccessId(231) && rs.getInt("PaymentStatus") == 0) {
			appendString(listContent, "<h3 class=\"underline\">" + this.translateLabel(userContext, "Mark Invoice as Paid") + "</h3>");
			// The hidden ID and save2=1 send the submission back through the payment branch at the
			// top of this method.
			appendString(listContent, "\t<form  class=\"dataentryform form-horizontal hideonprint\"  method=\"post\" targetcontainer=\"1\" rpMode=\"4\"  >" + "   \t<input name=\"ID\" type=\"hidden\" value=\"" + rs.getString("ID") + "\" />" + "       <input name=\"save2\" type=\"hidden\" value=\"1\" />");
			writeHiddenTokens(listContent, pageUrl, userContext);
			writeFundPicker(listContent, userContext, database, pageUrl, this.translateLabel(userContext, "Expense"));
			if (userContext.hasAccessId(36)) {
				// Choosing value 0 (cash) hides the BankInfo block, and any other value shows it.
				writeFormGroupField(listContent, userContext, this.translateLabel(userContext, "Source of fund"), "<select  class=\"form-control\" id=\"" + pageUrl + "FundFrom\"  name=\"FundFrom\" onchange=\"if(this.value==0) $('#" + pageUrl + "BankInfo').hide(); else $('#" + pageUrl + "BankInfo').show();\" >" + "<option value=\"0\" selected=\" selected\">" + this.translateLabel(userContext, "From Cash") + "</option>" + "<option value=\"1\">" + this.translateLabel(userContext, "From Bank") + "</option>" + "     </select>");
				appendString(listContent, "<div id=\"" + pageUrl + "BankInfo\" style=\"display:none;\">");
				renderPopupPickerWithoutValue(listContent, userContext, "bankaccountpicker", "BankAccID", this.translateLabel(userContext, "Source Bank Account"), new String[] { "id", pageUrl + "BankAccID" });
				renderTextInput(listContent, userContext, "RefNo", "", translateLabel(userContext, "Transaction Info/Ref No / Cheque No."), 100);
				appendString(listContent, "</div>");
			}
			else {
				// Without access id 36 the fund source is fixed to 0 (cash) through a hidden
				// field.
				appendString(listContent, "<input type=\"hidden\" name=\"FundFrom\" value=\"0\" id=\"" + pageUrl + "FundFrom\" />");
			}
			appendString(listContent, "<p class='pull-right'> <input  class=\"btn btn-primary\" type=\"submit\" value=\"Mark Paid\" /></p></form>\t\t   \n");
		}
	 	}
	 	rs.close();
	 	renderResponse(request, response, database, userContext, translateLabel(userContext, "View Service Invoice Details"), listContent, rpMode);
	}

	
	// Replaces the five markup characters with entities in one pass and returns null for null. For
	// example, a<b & "c" becomes a&lt;b &amp; &quot;c&quot;, and text that is already escaped gets
	// escaped again (&amp; becomes &amp;amp;).
	private static String escapeMarkup(final String value) {
		if (value == null) {
			return null;
		}
		final StringBuilder out = new StringBuilder(value.length());
		for (int i = 0; i < value.length(); i++) {
			final char c = value.charAt(i);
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
        return "Servlet/Page Supp_SInvoiceViewDetails";
    }
}
