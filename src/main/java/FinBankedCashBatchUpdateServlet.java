/*
 * Sets the approval state on a batch of bank lodgement records inside one transaction. Only modes
 * 4 and 5 do work; every other mode renders an empty response. The servlet reads the
 * comma-separated IDs and queries the matching records. For each record not yet approved, it
 * writes the Type flag, the current UTC time, the user and the comment, and logs the change. It
 * then commits and sets a notice. SQL errors go to logSqlError, and any other exception becomes
 * the user's error message.
 */
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Servlet for batch approval of bank lodgements
 */
@WebServlet(name = "Fin_BankedCash_BatchUpdate", urlPatterns = { "/Fin_BankedCash_BatchUpdate",
		"/Fin_BankedCash_BatchUpdate.jsp" })
public class FinBankedCashBatchUpdateServlet extends BaseServlet {
	public FinBankedCashBatchUpdateServlet() {
		super();
	}

	@Override
	public void processRequest(HttpServletRequest request, HttpServletResponse response, MySqlDatabase db,
			UserContext userContext) {
		renderPage(request, response, userContext, db);
		hasModuleAccess(request, userContext, db, "228", true);

		getScriptName(request);

		StringBuilder html = new StringBuilder();

		int rpMode = getIntParam(request, "rpMode");
		switch (rpMode) {
		case 4:
		case 5:
			// sets the approval type on every not yet approved record within the comma delimited BLODGEMENTIDS
			try {
				// Runs before any parameter is read or any record is touched.
				checkResubmission(request, db, userContext);
				// Collapses doubled commas and trims the ends, so ",5,,7," becomes ",5,7," and
				// then "5,7".
				String whereList = trimChar(getHtmlEscapedParam(request, "BLODGEMENTIDS").replace(",,", ","), ',');
				if (isBlank(whereList))
					throw new Exception("No Bank-Lodgement record was specified");
				String revReason = getHtmlEscapedParam(request, "Comment");
				String approvalFlag = getHtmlEscapedParam(request, "Type");
				String action ="";
				// Only a Type of "1" counts as approval; any other value, including a missing one,
				// is reported as a cancellation. The Type value itself is still written into the
				// Approved column as given.
				if (equalsIgnoreCaseNullable(approvalFlag, "1"))
				{
					action ="Approved";
				}else
				{
					action ="Cancled"; 
				}
				Map<String, String> conditions = new HashMap<String, String>();
				conditions.put("IDs", whereList);
				// Users without access ID 35 are limited to records at their own location.
				if (!userContext.hasAccessId(35))
					conditions.put("LocationID", "" + userContext.getLocationId());
				QueryResult bcRs = db
						.query("SELECT " + SqlQueries.bankedCashQuery(userContext.getSettingTextOrZero("BankTransRevertionLimit"), conditions));
				// The transaction starts after the select, so all the updates below are committed
				// together by the single commit that follows.
				db.begin();
				while (bcRs.next()) {
					// only records that are not already approved
					if (bcRs.getInt("Approved")==0) {
						db.executeUpdate("UPDATE `bankedcash` SET `Approved` = '" + approvalFlag
								+ "' ," + "`DateApproved` = UTC_TIMESTAMP() ,"
								+ "`ApprovedBy` = '" + userContext.getUserId()
								+ "'," + "`Comment` = '" + revReason + "' "
								+ " where `bankedcash`.`ID` ='" + bcRs.getString("ID") + "'  ");
						logActivity(request, userContext, db, translate2(userContext, "Approved")+ " " + translate2(userContext, "Bank-Lodgement")+" "+ translate2(userContext,"with")+ " ID:" + bcRs.getString("ID"));
					} 
				}
				bcRs.close();
				logSubmission(request, db, userContext);
				// A failed commit is passed to throwError along with the database's last error
				// text.
				if (!db.commit())
					throwError(db.getLastError());				
				userContext.setNotice(translateLabel(userContext, "Specified") + " " + translateLabel(userContext, "Bank-Lodgement") + " " + translateLabel(userContext, "updated") + " " + translateLabel(userContext, "to") + ": "+ translateLabel(userContext, action));
			} catch (SQLException e) {
				logSqlError(db.getLastQuery(), e, userContext, getServletName());
			} catch (Exception e) {
				userContext.setError(e.getMessage());
			}
			break;
		default:
			break;
		}
		renderResponse(request, response, db, userContext, translateLabel(userContext, ""),
				html, rpMode);

	}

	@Override
	public String getServletInfo() {
		return "Servlet/Page Fin_BankedCash_BatchUpdate";
	}
}
