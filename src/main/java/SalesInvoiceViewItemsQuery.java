/*
 * Serves a tabular listing of invoiced service lines by passing fixed settings to the inherited
 * DataQueryPage flow, which then calls back for the SQL text and the column definitions. runAction
 * sets the record type, object prefix and title. getExtraSql builds the filtered query, and
 * getFieldList describes each result column with a display label and a type code.
 */
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet(name = "Sales_InvoiceViewItems_Query", urlPatterns = { "/Sales_InvoiceViewItems_Query",
		"/Sales_InvoiceViewItems_Query.jsp" })
public class SalesInvoiceViewItemsQuery extends DataQueryPage {

	@Override
	public String runAction(HttpServletRequest request, HttpServletResponse response, StringBuilder out,
			MySqlDatabase db, UserContext uc, int recordType, String objectPrefix, String title, String startDate,
			String stopDate) {

		// The incoming recordType, objectPrefix and title are overwritten, so whatever the caller
		// passed is ignored and the inherited flow always receives these values.
		recordType = 6;
		objectPrefix = "Sales_InvoiceViewItems_Query";
		title = " Rendered " + uc.getServiceLabel();
		hasModuleAccess(request, uc, db, "13", true);
		return super.runAction(request, response, out, db, uc, recordType, objectPrefix, title, startDate, stopDate);
	}

	@Override
	public String getExtraSql(HttpServletRequest request, StringBuilder out, MySqlDatabase db, UserContext uc,
			String uniqueId) {

		String LocationID = buildLocationFilter(request, uc, db);
		Map map = new HashMap();
		if (this.isNotBlank(LocationID))
			map.put("LocationID", LocationID);
		// Without access ID 244 the listing is narrowed by putting the current user's own ID under
		// UserID; users who hold that access get no UserID key.
		if (!uc.hasAccessId(244))
			map.put("UserID", uc.getUserId() + "");
		map.put("orderby","1");
		// The builder returns the text that follows the SELECT keyword, so the keyword is prefixed
		// here, and its filter map holds only the keys set above.
		return "SELECT " + SqlQueries.buildServiceItemsAmountQuery(false, false, map);
	}

	@Override
	public List<ColumnDef> getFieldList(MySqlDatabase db, UserContext uc, String uniqueId) {
		// Each entry pairs a result column key with a header label and a type code; the service,
		// customer, location and category headers come from the user context, so they follow its
		// naming.
		List<ColumnDef> fields = new ArrayList();
		fields.add(new ColumnDef("ID", "ID", "N"));
		fields.add(new ColumnDef("InvoiceID", "InvoiceID", "N"));
		fields.add(new ColumnDef("ServiceID", uc.getServiceLabel() + " ID", "N"));
		fields.add(new ColumnDef("Supplied", "Rendered", "B"));
		fields.add(new ColumnDef("DateTime", "Value Date", "D"));
		fields.add(new ColumnDef("DateTimeWritten", "Date Written", "D"));
		fields.add(new ColumnDef("DateTimeWritten_", "Time Written", "DT"));
		fields.add(new ColumnDef("CustomerID", uc.getCustomerLabel() + " ID", "N"));
		fields.add(new ColumnDef("CustomerName", uc.getCustomerLabel() + " Name", "T"));
		fields.add(new ColumnDef("Service", uc.getServiceLabel(), "T"));
		fields.add(new ColumnDef("Note", "Note", "T"));
		fields.add(new ColumnDef("Qty", "Qty", "NS"));
		fields.add(new ColumnDef("UnitPriceA", "Unit Price", "NF"));
		fields.add(new ColumnDef("ItemDiscount", "Discount", "NF"));
		fields.add(new ColumnDef("UnitPriceE", "Unit Sold Price", "NF"));
		fields.add(new ColumnDef("Amount", "Amount", "NS"));
		fields.add(new ColumnDef("Currency", "Currency", "T"));
		fields.add(new ColumnDef("Paid", "Paid", "B"));
		fields.add(new ColumnDef("LocationID", uc.getOfficeLocationLabel() + " ID", "N"));
		fields.add(new ColumnDef("UserID", "Wriiten By", "N"));
		fields.add(new ColumnDef("CategoryID", uc.getCategoryLabel() + "-ID", "N"));
		return fields;
	}

	@Override
	public String getServletInfo() {
		return "Servlet/Page Sales_InvoiceViewItems_Query";
	}
}
