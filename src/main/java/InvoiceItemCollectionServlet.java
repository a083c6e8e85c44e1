/*
 * Sets the WHApproved value of one productsitems row from the request, logs the change as
 * Collected or Pending, and answers with an HTML image tag for the new status. Session errors are
 * turned into a ConfigException asking for a new login. A SQL error is only logged, and any other
 * exception answers with "-1".
 */
import java.sql.SQLException;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet(name = "Sales_InvoiceItemCollection", urlPatterns = { "/Sales_InvoiceItemCollection", "/Sales_InvoiceItemCollection.jsp" })
public class InvoiceItemCollectionServlet extends BankedCashServlet {
	@Override @lombok.SneakyThrows
	protected void sendSessionError(HttpServletRequest request, HttpServletResponse response, UserContext user,MySqlDatabase db, int op, boolean isRawResponse) {
		// session errors always ask for a new login
			throw new ConfigException("Relogin");
	}
	@Override
	public void processRequest(HttpServletRequest request, HttpServletResponse response, MySqlDatabase db, UserContext user) throws java.io.IOException {
		try {
		this.renderPage(request, response,  user, db,1 );	
		this.hasAnyModuleAccess(request, user, db, "240", true);
		StringBuilder out = new StringBuilder();
		String invoiceItemId= getSanitizedParam(request, "ID");
		// The value is taken as an absolute integer and stored as sent. Only 1 counts as Collected
		// in the log and image; 0, 2 or any other value is shown as Pending.
		int sval= getAbsIntParam(request, "val");
		String ditem= getSanitizedParam(request, "desc");
		db.executeUpdate("UPDATE `productsitems`"
				+ " SET "
				+ " `WHApproved` ='"+sval+"'"
				+ " WHERE `ID` ='"+invoiceItemId+"' "
				);
		//activitylog
		this.logActivity(request, user, db
			, translate2(user, "Changed")+" "+translate2(user, user.getInvoiceLabel())+" "+translate2(user, "Item")+" "+translate2(user, "with")+" ID: "+invoiceItemId+" ("+ditem+") "+translate2(user, "Collected")+" "+translate2(user, "Status")+" "+translate2(user, "to")+":"+(sval==1?translate2(user, "Collected"):translate2(user, "Pending"))+" "
			);
		// The image tag is the whole reply body, sent as HTML with no-cache headers.
		if(sval==1) this.appendString(out,"<img class=\"itemstatus\" title=\"Colected\" src=\"res/img/yes.gif\" alt=\"Approved\" />");
		else this.appendString(out, "<img class=\"itemstatus\" title=\"Pending\" src=\"res/img/pending.png\" alt=\"Pending\" />");
		this.setHtmlHeaders(response);
		this.setNoCacheHeaders(response);
		this.printObject(response.getWriter(), out);
		} catch (SQLException sqle) {
			// After a SQL error nothing is written to the response here.
			this.logSqlError( db.getLastQuery(), sqle, user, this.getServletName());
			} catch (Exception ex) {
				// A fresh builder is used because out belongs to the try block. The reply is a
				// bare "-1" instead of image markup.
				StringBuilder out = new StringBuilder();
				this.appendString(out, "-1");
				this.setHtmlHeaders(response);
				this.setNoCacheHeaders(response);
				this.printObject(response.getWriter(), out);
			}
	}
	@Override
	public String getServletInfo() {
		return "Servlet/Page Sales_InvoiceItemCollection";
	}
}
