/*
 * Adjusts the quantity held in a single stock record. With no recognised rpMode it loads the
 * record by ID or SUID, shows its details and renders a form that posts back with rpMode 4. Modes
 * 4 and 5 check for resubmission, validate the inputs and re-read the record. Then, inside one
 * transaction, they change UnitsInStock, insert a stocks_adj row, create a journal entry and log
 * the submission before committing. After the commit an activity entry, notifications and a notice
 * go out, and errors are caught into the user's error message for appendReply.
 */
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet(name = "StockAdj", urlPatterns = {"/StockAdj", "/StockAdj.jsp"})
public class StockAdjServlet extends BankedCashServlet {

	//StockAdj.jsp
	@Override
	public void processRequest(HttpServletRequest request, HttpServletResponse response, MySqlDatabase db,
			UserContext user) {

		renderPage(request, response, user, db);
		// Module 197 is checked before any branch runs.
		this.hasModuleAccess(request, user, db, "197", true);

		String formUrl = this.getScriptName(request);
		String sql = "";
		StringBuilder contentHTML = new StringBuilder();

		int rpMode = this.getIntParam(request, "rpMode");
		switch (rpMode) {
			case 1:
			case 2:
			case 3:
				break;
			case 4:
			case 5: //Process the submitted data
				try {

					// The resubmission check runs before any input is read, ahead of every write.
					this.checkResubmission(request, db, user);

					String SUID = this.getParamString(request, "SUID");
					String Remarks = this.getParamString(request, "Remarks");
					int type = this.getIntParam(request, "Type");
					double AdjQty = this.getDoubleParam(request, "Qty");

					// AdQty is the signed change: Qty 5 with Type 1 gives -5, and any other Type
					// gives +5.
					double AdQty = AdjQty;
					if (type == 1) {//Deduct
						AdQty = -1 * AdjQty;
					}
					
					// Each throwError is caught by the generic handler below, which stores its
					// message via user.setError.
					if (isBlank(SUID)) {
						throwError("Stock Record Not Found");
					}

					if (isBlank(Remarks)) {
						throwError("Remarks not provided");
					}

					if (AdjQty <= 0) {
						throwError("Quantity to be adjusted not provided");
					}

					// Without access id 102, the lookup is limited to the user's own location, so
					// records elsewhere fail the ID check.
					Map<String, String> qpFilters = new HashMap<String, String>();

					if (this.isNotBlank(SUID)) {
						qpFilters.put("StockID", escapeSql(SUID));
					}

					if (!user.hasAccessId(102)) {
						qpFilters.put("LocationID", "" + user.getLocationId());
					}

					sql = "SELECT " + SqlQueries.buildStockQuery(qpFilters);
					QueryResult rs = db.executeQuery(sql);
					rs.next();
					// A blank ID rejects the request before any write happens.
					if (isBlank(rs.getString("ID"))) {
						throwError("The Specified Stock Record Not Found");
					}

					// Deductions must be covered: with UnitsInStock 3 and Qty 5, 3 - 5 is below
					// zero and the request is refused.
					if (AdQty < 0 && (rs.getDouble("UnitsInStock") - AdjQty) < 0) {
						throwError("The Specified Stock does not have up to the specified Quantity:" + AdjQty + " for reduction. It has: " + rs.getString("UnitsInStock") + " Units");
					}

					// The update, insert, journal and submission log share one transaction; a
					// false commit turns the database's last error into a thrown error.
					db.begin();
					// Adds the signed AdQty, so a deduction of 5 is applied as +(-5.0).
					sql = "UPDATE `stocks` SET `UnitsInStock` = `UnitsInStock`+(" + AdQty + ") "
							+ " WHERE `ID` ='" + escapeSql(SUID) + "' ";
					db.executeUpdate(sql);

					// The adjustment row stores the unsigned AdjQty together with Type; direction
					// is recovered from Type.
					sql = "INSERT INTO `stocks_adj` set "
							+ "`ID` =seq_next_val('stocks_adj')"
							+ ",`StockID`= '" + escapeSql(SUID) + "'"
							+ ",`Type`= '" + type + "'"
							+ ",`DateTime`=UTC_TIMESTAMP() "
							+ ",`DateTime_`=UTC_TIMESTAMP() "
							+ ",`Qty`= '" + AdjQty + "'"
							+ ",`Remarks`= '" + escapeSql(Remarks) + "'"
							+ ",`UserID`='" + user.getUserId() + "'";

					db.executeUpdate(sql);
					// The new sequence id links the journal entry and its description to this
					// adjustment.
					int entityID = db.getLastSequenceInsertId();

					// Amount is sign × AdjQty × UnitCostPrice × ToGCRate: deducting 5 at cost 2
					// and rate 1 gives 10, adding gives -10.
					AccountBasePage.createJournal(
							db,
							user,
							entityID,
							23,
							((type == 1 ? 1 : -1) * AdjQty * rs.getDouble("UnitCostPrice") * rs.getDouble("ToGCRate")),
							this.getUtcDateString(),
							this.translate2(user, "Stock Adjustment") + " " + this.translate2(user, "with") + " ID:" + entityID
							+ " Qty:" + AdQty
							+ " on Stock-ID:" + SUID + ""
					);

					this.logSubmission(request, db, user);

					if (!db.commit()) {
						this.throwError(db.getLastError());
					}

					// Built after the commit, so the activity log, notification 18 and notice
					// describe only committed adjustments.
					String logMsg = this.translate2(user, "Stock") + " "
							+ this.translate2(user, "Adjustment") + " "
							+ this.translate2(user, "of") + " "
							+ AdQty + " " + this.translate2(user, "Units") + " "
							+ this.translate2(user, "of") + " " + ":" + rs.getString("Product") + " "
							+ this.translate2(user, "from") + " "
							+ this.translate2(user, "Stock") + " "
							+ this.translate2(user, "Record") + ":" + SUID
							+ "";

					this.logActivity(request, user, db, logMsg);
					this.notifyUsers(user, db, 18, logMsg);
					user.setNotice("Stock Adjustment of  " + AdQty + " Units of :" + rs.getString("Product") + " from Stock Record:" + SUID + " ");

				} catch (SQLException e) {
					this.logSqlError(db.getLastQuery(), e, user, this.getServletName());
				} catch (Exception e) {
					user.setError(e.getMessage());
					this.debugLog(user, sql);
				}

				// Reports the outcome stored on user, success notice or error.
				this.appendReply(contentHTML, user, null);
				break;
			default: //Present input form

				// The ID parameter takes priority and SUID is the fallback, so the form can be
				// re-shown after a post.
				String SUIID = this.getParam(request, "ID");
				if (isBlank(SUIID)) {
					SUIID = this.getParamString(request, "SUID");
				}

				Map<String, String> qpFilters = new HashMap<String, String>();

				if (this.isNotBlank(SUIID)) {
					qpFilters.put("StockID", escapeSql(SUIID));
				}

				if (!user.hasAccessId(102)) {
					qpFilters.put("LocationID", "" + user.getLocationId());
				}

				sql = "SELECT " + SqlQueries.buildStockQuery(qpFilters);

				QueryResult rs = db.executeQuery(sql);
				rs.next();

				// The unit cost row is shown only with access id 243.
				int PriceSeen = 0;
				if (user.hasAccessId(243)) {
					PriceSeen = 1;
				}

				// The form posts rpMode 4, which routes the submission into the processing branch.
				this.writeDataEntryForm(contentHTML, user, formUrl,
						"rpMode", "4"
				);
				appendString(contentHTML, ""
						+ "<div><table class=\"table table-condensed table-striped\">"
						+ "<tbody>"
						+ "<tr><td>" + user.getSupplierLabel() + "</td><td>" + escapeHtml(rs.getString("Supplier")) + "</td></tr>"
						+ "<tr><td>" + user.getProductLabel() + "</td><td>" + escapeHtml(rs.getString("Product")) + "</td></tr>"
						+ "<tr><td>" + this.translateLabel(user, "Units In Stock") + "</td><td>" + this.formatNumber(rs.getDouble("UnitsInStock"), 2) + "</td></tr>"
						+ (PriceSeen == 1 ? "<tr><td>" + this.translateLabel(user, "Unit Cost Price") + "</td><td>" + user.getCurrencyEntityById(rs.getInt("Currency")) + " " + this.formatNumber(rs.getDouble("UnitCostPrice"), 2) + "</td></tr>" : "")
						+ "<tr><td>" + this.translateLabel(user, "Selling Price") + "</td><td>" + user.getCurrencyEntityById(rs.getInt("Currency")) + " " + this.formatNumber(rs.getDouble("SellingPrice"), 2) + "</td></tr>"
						+ "<tr><td>" + user.getWareHouseLabel() + "</td><td>" + escapeHtml(rs.getString("WareHouse")) + "</td></tr>"
						+ "<tr><td>" + user.getOfficeLocationLabel() + "</td><td>" + escapeHtml(rs.getString("OfficeLocation")) + "</td></tr>"
						+ "</tbody>"
						+ "</table>"
						+ "</div>"
				);

				this.appendString(contentHTML, "<hr class=\"clear\" width=\"100%\" />");

				// The read-only SUID field carries the loaded record's ID into the processing
				// branch.
				this.renderReadonlyInput(contentHTML, user, "SUID", rs.getString("ID"), "Stock ID", formUrl + "_ID");

				this.renderDecimalInput(contentHTML, user, "Qty", "", this.translateLabel(user, "Quantity to adjust"), true);

				// Values 1 and 0 match the Type test in the processing branch; Deduct is
				// preselected.
				this.writeFormGroupField(contentHTML, user,
						"Adjustment Type",
						"     <input name=\"Type\"   rbig=\"1\" type=\"radio\" value=\"1\" checked />Deduct Specified Qty\n"
						+ "     <br/>     <input name=\"Type\"   rbig=\"1\" type=\"radio\"  value=\"0\"  />Add Specified Qty\n"
				);

				// Remarks are required and capped at 250 characters, and the processing branch
				// also rejects blank remarks.
				this.renderTextArea(contentHTML, user, "Remarks", "", this.translateLabel(user, "Remarks"), null, true, new String[]{"rows", "2", "maxlength", "250"});

				this.writeDefaultFormControls(contentHTML, user, formUrl);

				break;
		}//end switch

		this.renderResponse(request, response, db, user, this.translateLabel(user, "Do Stock Adjustments"), contentHTML, rpMode);
	}

	// Escapes a value for use inside a single-quoted SQL literal
	protected String escapeSql(String value) {
		// Backslashes are doubled before quotes are escaped, so the backslash added before a quote
		// is not doubled again; O'Brien becomes O\'Brien.
		return value == null ? null : value.replace("\\", "\\\\").replace("'", "\\'");
	}

	// Encodes text for use in HTML content and attribute values
	private static String escapeHtml(String value) {
		// Ampersand is replaced first to avoid re-escaping generated entities; null is returned
		// unchanged.
		return value == null ? null : value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
				.replace("\"", "&quot;").replace("'", "&#39;");
	}

	@Override
	public String getServletInfo() {
		return "Servlet/Page StockAdj";
	}
}
