/*
 * Sets one column of a document's row in the matching "_cust" table from request values, logs the
 * change and replies with a plain-text "OK" or "OOPS" line. The tname parameter picks invoice,
 * invoicep or porder_b. Each of these passes a module access check and supplies the document label
 * used in the activity log. Any other name gives an error reply. A DATETIME value is read again in
 * the user's time zone, and a blank value is written as NULL.
 */
import java.sql.SQLException;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet(name = "Sales_InvoiceAddFieldUpdate", urlPatterns = { "/Sales_InvoiceAddFieldUpdate", "/Sales_InvoiceAddFieldUpdate.jsp" })
public class InvoiceAddFieldUpdateServlet extends BankedCashServlet {
	@Override
	public void processRequest(HttpServletRequest request, HttpServletResponse response, MySqlDatabase db, UserContext user) throws java.io.IOException {
		this.renderPage(request, response,  user, db );	
		
		String invoiceTableName = getSanitizedParam(request, "tname");
		// A missing or blank tname falls back to the invoice table, so callers may omit it.
		if (isBlank(invoiceTableName)) invoiceTableName = "invoice" ;
		String docLabel="";
		switch( invoiceTableName ) {
			case "invoice": this.hasAnyModuleAccess(request, user, db, "195", true);  docLabel=user.getInvoiceLabel(); break;
			case "invoicep":  this.hasAnyModuleAccess(request, user, db, "196", true);  docLabel=user.getQuotationLabel(); break;
			case "porder_b":  this.hasAnyModuleAccess(request, user, db, "156", true);  docLabel="Purchase Order";break;
			// An unknown table name becomes null so that the try block below throws before any
			// update runs, giving an "OOPS" reply.
			default: invoiceTableName = null; break;
			}
		String scriptName = this.getScriptName(request);
		StringBuilder out = new StringBuilder();
		String invoiceId= getSanitizedParam(request, "ID");
		String sval= getSanitizedParam(request, "val");
		String fieldName= getSanitizedParam(request, "Fname");
		String displayValue= getSanitizedParam(request, "valued");
		String dataType= getSanitizedParam(request, "dt");
		try {
			if (invoiceTableName == null) throw new IllegalArgumentException("Unknown document type");
			String sValueParam = "";
			// For DATETIME the stored text comes from getZonedDateTimeParam on "val", not from the
			// raw sval, so the value is converted for the user's zone before quoting.
			if(dataType.equalsIgnoreCase("DATETIME") && isNotBlank(sval) ) {
				sValueParam = "'"+getZonedDateTimeParam(request, user, "val")+"'";
			} else {
				if(isNotBlank(sval)) sValueParam = "'"+sval+"'";
				else sValueParam = "NULL";
			}
			
			// The table is one of the three accepted names plus "_cust". Backticks in the field
			// name are doubled so it stays a single quoted identifier. The row is matched by its
			// `__ID` column.
			db.executeUpdate("UPDATE `"+invoiceTableName+"_cust`"
					+ " SET "
					+ " `"+fieldName.replace("`", "``")+"` ="+sValueParam+""
					+ " WHERE `__ID` ='"+invoiceId+"'  ");
			this.logActivity(request, user, db,
					translate2(user, "Changed")+" "+docLabel+" "+translate2(user,  "Additional")+" "+translate2(user,  "Feild") +" ID: "+invoiceId+" ("+fieldName+")  "+translate2(user, "to")+":"+displayValue 
					);
			this.appendString(out,("OK\n " + fieldName + " \n changed to " + displayValue));
			} catch (SQLException sqle) {
			this.logSqlError( db.getLastQuery(), sqle, user, this.getServletName());
			} catch (Exception ex) {
			this.appendString(out,"OOPS\n " + fieldName + " " + displayValue+ex.getMessage());
			}
		// Headers and output run after the try, so the success reply and both failure replies go
		// out the same way.
		this.setPlainTextHeaders(response);
		this.setNoCacheHeaders(response);
		this.printObject(response.getWriter(), out);
	}

	@Override
	public String getServletInfo() {
		return "Servlet/Page Sales_InvoiceAddFieldUpdate";
	}
	
	
	
}
