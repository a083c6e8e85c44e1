/*
 * Configures a generic data query page for customers on top of DataQueryPage. runAction fixes the
 * menu, template path and title, checks module access, then hands control to the parent.
 * getExtraSql builds the base customer SELECT, restricted by registering user and by location when
 * those apply, and appends custom-field conditions. getFieldList describes the queryable columns,
 * adding balance columns for access id 5, then custom fields read from customers_cust_fields, then
 * the location id.
 */
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet(name = "Cust_View_Query", urlPatterns = { "/Cust_View_Query",
		"/Cust_View_Query.jsp" })
public class CustomerViewQueryServlet extends DataQueryPage {

	@Override
	public String runAction(HttpServletRequest request,
			HttpServletResponse response, StringBuilder sb, MySqlDatabase db,
			UserContext user, int menu, String tempPath, String pageTitle,
			String action, String rpMode) {
		// The incoming menu, tempPath and pageTitle arguments are overwritten, so whatever the
		// caller passed is replaced.
		menu = 1;
		tempPath = "Cust_View_Query";
		pageTitle = "View " + user.getCustomerLabel();
		// Checks the user against modules 4 and 80 before the parent runs.
		hasAnyModuleAccess(request, user, db, "4,80", true);

		return super.runAction(request, response, sb, db, user, menu,
				tempPath, pageTitle, action, rpMode);
	}

	@Override
	public String getExtraSql(HttpServletRequest request, StringBuilder sb,
			MySqlDatabase db, UserContext user, String scriptName) {
		// Entries in customerParams are passed to SqlQueries.customersQuery. A key is added only
		// when its value is non-blank, so a holder of access id 80 without the location setting
		// gets an empty map.
		String myUserId = "";
		if (!user.hasAccessId(80)) {
			myUserId = user.getUserId() + "";
		}
		Map<String,String> customerParams=new HashMap<String,String>();
		if (isNotBlank(myUserId)) {
			customerParams.put("UserID",myUserId);
		} // if
		if (user.getSettingInt("CustomerAttachedToLocation") == 1) {
			String myLocationId = "";
			// The location value comes from buildLocationFilter using the request and user.
			myLocationId = buildLocationFilter(request, user, db);
			if (isNotBlank(myLocationId)) {
				customerParams.put("LocationID",myLocationId);
			} // if
		}//end location logic
		
		String sql = "" + "SELECT "+SqlQueries.customersQuery(customerParams);
		// Conditions for custom fields of type 4 are appended directly after the customer query
		// text.
		sql += buildCustomFieldFilters(4, null,
				request, sb, user, db);
			
		return sql;
	} // end getExtraSql

	@Override
	public List<ColumnDef> getFieldList(MySqlDatabase db, UserContext user,
			String scriptName) {
		List<ColumnDef> list = new ArrayList<ColumnDef>();

		list.add(new ColumnDef("ID", "ID",
				"N"));
		list.add(new ColumnDef("Title", "Title",
				"T"));
		list.add(new ColumnDef("Sex", "Sex/Gender",
				"C"));
		list.add(new ColumnDef("CustName", "Full " + user.getContactNameLabel(),
				"T"));
		list.add(new ColumnDef("FirstName", "First Name",
				"T"));
		list.add(new ColumnDef("MiddleName", "Middle Name",
				"T"));
		list.add(new ColumnDef("LastName", "Last Name",
				"T"));
		list.add(new ColumnDef("CompanyName", user.getCompanyNameLabel(),
				"T"));
		list.add(new ColumnDef("Address", "Address",
				"T"));
		list.add(new ColumnDef("State_Region", "State/Region",
				"T"));
		list.add(new ColumnDef("Country", "Country",
				"T"));
		list.add(new ColumnDef("MobileNumber", "Mobile Number",
				"T"));
		list.add(new ColumnDef("PhoneNumber", "Phone Number",
				"T"));
		list.add(new ColumnDef("Email", "Email Address",
				"T"));
		list.add(new ColumnDef("Website", user.getWebsiteLabel(),
				"T"));
		list.add(new ColumnDef("DateReg", "Date Registered",
				"DT"));
		list.add(new ColumnDef("Status", "Status",
				"B"));
		list.add(new ColumnDef("UserID", "Registerd By",
				"N"));
		list.add(new ColumnDef("DateOfBirth", "Date Of Birth",
				"D"));
		list.add(new ColumnDef("TodayIsBirthDay", "Today Is Birth Day",
				"B"));
		// Credit limit, current balance and last transaction date are listed only for users with
		// access id 5.
		if (user.hasAccessId(5)) {
			list.add(new ColumnDef("CreditLimit", "Credit Limit",
					"N"));
			list.add(new ColumnDef("CurrentBal", "Current Balance",
					"NS"));
			list.add(new ColumnDef("LastTransDate", "Last Transaction Date",
					"D"));
		}

		// Add custom fields to the list of fields
		QueryResult locationsv = db
				.executeQuery("SELECT `FieldName`,`DataType` FROM `customers_cust_fields`  "
						+ " order by `DataType` asc");
		String dataType;
		// Custom field types are matched case-insensitively and mapped to the codes used above:
		// VARCHAR and TEXT to T, NUMBER to N, DATE to D, DATETIME to DT. Any other type string is
		// passed through unchanged.
		while (locationsv.next()) {
			dataType = locationsv.getString("DataType");
			if (dataType.equalsIgnoreCase("VARCHAR"))
				dataType = "T";
			if (dataType.equalsIgnoreCase("TEXT"))
				dataType = "T";
			if (dataType.equalsIgnoreCase("NUMBER"))
				dataType = "N";
			if (dataType.equalsIgnoreCase("DATE"))
				dataType = "D";
			if (dataType.equalsIgnoreCase("DATETIME"))
				dataType = "DT";
			// The field name serves as both the column name and its label.
			list.add(new ColumnDef(locationsv.getString("FieldName"),
					locationsv.getString("FieldName"), dataType));
		}

		// Add location id to the list of fields
		list.add(new ColumnDef("LocationID", user.getOfficeLocationLabel() + "ID",
				"N"));

		return list;
	} // end getFieldList

} // end class
