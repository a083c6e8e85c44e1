/*
 * Builds a JSON array of active customers for an offline popup, narrowed by an optional
 * last-update time, the user's location and the registering user. The filters are added to one
 * SELECT, the query runs once and each row is written as an object with short keys. "[" opens the
 * array, every record after the first is preceded by a comma, and "]" closes it, so an empty
 * result still gives a valid "[ ]"-style array.
 */
import java.io.PrintWriter;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet(name = "Cust_PopJS_offline", urlPatterns = { "/Cust_PopJS_offline",
		"/Cust_PopJS_offline.jsp" })
public class CustomerPopupOfflineServlet extends BankedCashServlet {

	@Override
	public void processRequest(HttpServletRequest request,
			HttpServletResponse response, MySqlDatabase db, UserContext user) throws java.io.IOException {
		String queryStr = null;
		QueryResult result = null;
		StringBuilder sb = new StringBuilder();
		String myLocationId = null;
		renderPage(request, response, user, db);
		if (user.hasAnyAccess("4,80")) {
			// the access result is not used here
		}
		// A value of 0 adds no LastUpdate condition to the query.
		int dateMs = 0;
		if (isNotNullString(getParamString(request, "lastupdate"))) {
			dateMs = getAbsIntParam(request, "lastupdate");// Unix timestamp
		}
		// Only when the setting is 1 are results limited to the user's own location; the blank id
		// otherwise skips that condition.
		if (user.getSettingInt("CustomerAttachedToLocation") == 1) {
			myLocationId = "" + user.getLocationId();
		} else {
			myLocationId = "";
		}
		String myUserId = "";
		// Users without access id 80 see only customers whose UserID is theirs; holders of 80 get
		// no user condition.
		if (!user.hasAccessId(80)) {
			myUserId = user.getUserId() + "";
		}

		queryStr = "SELECT `ID`,"
				+ "TRIM(concat(`customers`.`Title`,' ',`customers`.`FirstName`,' ',`customers`.`MiddleName`,' ',`customers`.`LastName`)) as `CustName`,"
				+ "`Address`,"
				+ "`State_Region`,"
				+ "`Country`,"
				+ "`CompanyName`,"
				+ "`MobileNumber`,"
				+ "`SDiscount`,"
				+ "`IADiscount`,"
				+ "`PriceDiscountPercent`"
				+ " FROM `customers` WHERE `Status`=1 and `ID`>0 ";
		// Example: a lastupdate of 100 appends and `LastUpdate`>=FROM_UNIXTIME(100).
		if (dateMs > 0) {
			queryStr += " and `LastUpdate`>=FROM_UNIXTIME(" + dateMs + ")";
		} // if
		if (isNotBlank(myLocationId)) {
			queryStr += " and `LocationID`=" + myLocationId;
		}
		if (isNotBlank(myUserId)) {
			queryStr += " and `UserID`=" + myUserId;
		}

		result = db.executeQuery(queryStr);

		int sn = 0;
		appendString(sb, "[");

		while (result.next()) {
			sn++;

			// The separator goes before each record after the first, so the array never ends in a
			// comma.
			if (sn != 1) {
				appendString(sb, ",");
			} else {
				appendString(sb, " ");
			}
			// Display this record
			appendString(
					sb,
					"{\"i\":\"" + result.getString("ID") + "\" ,"
							+ "\"n\":\"" + escapeJsString(result.getString("CustName")) + "\" ,"
							+ "\"c\":\"" + escapeJsString(result.getString("CompanyName")) + "\" ,"
							+ "\"m\":\"" + result.getString("MobileNumber") + "\" ,"
							+ "\"a\":\""
							+ escapeJsString(result.getString("Address")
									+ " " + result.getString("State_Region")
									+ " " + result.getString("Country")) + "\" ,"
							+ "\"sd\":\"" + result.getString("SDiscount") + "\" ,"
							+ "\"ia\":\"" + result.getString("IADiscount") + "\" ,"
							+ "\"pp\":\"" + result.getString("PriceDiscountPercent") + "\" " + "}");
		}
		// JSON headers are set before getWriter is called, since servlet headers must be in place
		// before output starts.
		result.close();
		appendString(sb, "]");
		setJsonHeaders(response);
		PrintWriter out;
		out = response.getWriter();
		printObject(out, sb);
	} // processRequest

	@Override
	public String getServletInfo() {
		return "Servlet/Page Cust_Pop";
	}// getServletInfo

}
