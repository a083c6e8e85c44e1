/*
 * Backs a tabular receipts query page whose rendering is left to DataQueryPage. runAction fixes
 * the action, table name and title and checks module access before delegating. getExtraSql
 * supplies the receipts SELECT, using the same location, user and revertion-limit filters as the
 * payment-method report but no date range. getFieldList declares the columns to show.
 */
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet(name = "Sales_ReceiptView_Query", urlPatterns = { "/Sales_ReceiptView_Query", "/Sales_ReceiptView_Query.jsp" })
public class ReceiptViewQuery extends DataQueryPage {

	@Override
	public String runAction(HttpServletRequest request, HttpServletResponse response,
			StringBuilder iOutputParameters, MySqlDatabase dbConnection, UserContext userContext, int action,
			String tableName, String title, String orderfield, String extraSql) {
		// The action, tableName and title passed in are overwritten, so callers cannot change them
		// for this page.
		action = 8;

		tableName = "Sales_ReceiptView_Query";
		title = "View Receipts";

		hasModuleAccess(request, userContext, dbConnection, "17", true);

		return super.runAction(request, response, iOutputParameters, dbConnection, userContext, action, tableName,
				title, orderfield, extraSql);
	}

	@Override
	public String getExtraSql(HttpServletRequest request, StringBuilder pageOuput, MySqlDatabase conn,
			UserContext userContext, String extraSql) {
		String iLocationID = this.buildLocationFilter(request, userContext, conn);

		Map<String, String> queries = new HashMap<String, String>();
		if (isNotBlank(iLocationID)) {
			queries.put("LocationID", iLocationID);
		}
		if (!userContext.hasAccessId(244)) {
			queries.put("UserID", userContext.getUserId() + "");
		}

		// Unlike the payment-method report, no startDate, stopDate or DateObject entries are
		// added, and ordering is requested through the orderby key instead of an appended ORDER
		// BY.
		queries.put("orderby", "1");

		return "SELECT " + SqlQueries.receiptsFilteredQuery(userContext.getSettingTextOrZero("ReceiptRevertionLimit"),
				false, false, queries);

	}

	// Each ColumnDef takes a result column name, a display label and a type code. Customer and
	// location labels come from the user's settings, so their headings follow those settings.
	@Override
	public List<ColumnDef> getFieldList(MySqlDatabase conn, UserContext userContext, String tableName) {
		List<ColumnDef> fieldList = new ArrayList<ColumnDef>();

		// ========================= setup the table column names
		fieldList.add(new ColumnDef("ID", "ID", "N"));
		fieldList.add(new ColumnDef("DateTime", "Value Date", "D"));
		fieldList.add(new ColumnDef("DateTimeWritten", "Date Written", "D"));
		fieldList.add(new ColumnDef("DateTimeWritten_", "Time Written", "DT"));
		fieldList.add(new ColumnDef("CustomerID", userContext.getCustomerLabel() + " ID", "N"));
		fieldList.add(new ColumnDef("CustomerName", userContext.getCustomerLabel() + " Name", "T"));
		fieldList.add(new ColumnDef("Currency", "Currency", "T"));
		fieldList.add(new ColumnDef("Amount", "Amount", "NS"));
		fieldList.add(new ColumnDef("PaymentMode", "Payment Mode", "N"));
		fieldList.add(new ColumnDef("Purpose", "Purpose", "T"));
		fieldList.add(new ColumnDef("CategoryID", "CategoryID", "N"));
		fieldList.add(new ColumnDef("Category", "Category", "T"));
		fieldList.add(new ColumnDef("SubCategoryID", "SubCategoryID", "N"));
		fieldList.add(new ColumnDef("SubCategory", "SubCategory", "T"));
		fieldList.add(new ColumnDef("BankAccID", "BankAccID", "N"));
		fieldList.add(new ColumnDef("BankBranch", "BankBranch", "T"));
		fieldList.add(new ColumnDef("RefNo", "RefNo", "T"));
		fieldList.add(new ColumnDef("BankPType", "Payment Type", "N"));
		fieldList.add(new ColumnDef("LocationID", userContext.getOfficeLocationLabel() + " ID", "N"));
		fieldList.add(new ColumnDef("UserID", "Wriiten By", "N"));

		return fieldList;

	}

	@Override
	public String getServletInfo() {
		return "Servlet/Page Sales_ReceiptView_Query";
	}

}
