/*
 * Serves the production-participants report: rpMode 1 builds an HTML table, 2 builds an XML
 * document, 3 runs the same query without emitting rows, 4 and 5 do nothing, and any other value
 * renders the search form. In the report branch, request parameters and core date and location
 * filters are gathered into a map, which SqlQueries.prodParticipantsQuery turns into the query
 * body. That body sits between the paging select prefix and limit clause from createPageInfo. Each
 * result row is appended as markup, then totals follow, and renderResponse wraps whatever
 * contentHTML holds.
 */
import java.util.HashMap;
import java.util.Map;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet(name = "ProdParticipants_View", urlPatterns = {"/ProdParticipants_View", "/ProdParticipants_View.jsp"})
public class ProdParticipantsViewServlet extends BankedCashServlet {

	//ProdParticipants_View.jsp
	@Override
	public void processRequest(HttpServletRequest request, HttpServletResponse response, MySqlDatabase db,
			UserContext user) {

		// Page setup and the check for modules 238 and 239 run before any parameter is read or any
		// query is built.
		renderPage(request, response, user, db);
		this.hasAnyModuleAccess(request, user, db, "238,239", true);

		String formUrl = this.getScriptName(request);
		String sql = "";
		StringBuilder contentHTML = new StringBuilder();
		// Stays null outside the report branch; only modes 1 to 3 create the map.
		Map<String, String> qpFilters = null;

		// Any value other than 1 to 5, including whatever getIntParam yields for an absent
		// parameter, reaches the default branch and shows the search form.
		int rpMode = this.getIntParam(request, "rpMode");
		switch (rpMode) {
			case 1: //HTML report
			case 2: //XML report
			// Mode 3 shares this branch, so the query runs and rows are counted, but only modes 1
			// and 2 append markup, leaving the content empty.
			case 3:
				//get Core filters
				String startDate = this.getStartDateFilter(request, user);
				String stopDate = this.getStopDateFilter(request, user);
				String branchID = this.buildLocationFilter(request, user, db);

				//get Other Filter parameters
				String by = "";
				// Defaults to DatePurchased so the date filter names a column even when the form's
				// radio value is not submitted.
				String dateobj = "DatePurchased";
				if (this.isNotBlank(this.getParam(request, "DateObject"))) {
					dateobj = this.getParam(request, "DateObject");
				}
				// Blankness is tested on the raw parameter, then the sanitized value is kept; an
				// absent parameter becomes an empty string.
				String stockintakeid = (this.isNotBlank(this.getParam(request, "StockIntakeID")) ? this.getSanitizedParam(request, "StockIntakeID") : "");
				String staffid = (this.isNotBlank(this.getParam(request, "StaffID")) ? this.getSanitizedParam(request, "StaffID") : "");
				String staffids = (this.isNotBlank(this.getParam(request, "StaffIDs")) ? this.getSanitizedParam(request, "StaffIDs") : "");
				String productname = (this.isNotBlank(this.getParam(request, "Product")) ? this.getSanitizedParam(request, "Product") : "");
				String productid = (this.isNotBlank(this.getParam(request, "ProductID")) ? this.getSanitizedParam(request, "ProductID") : "");
				String warehouseid = (this.isNotBlank(this.getParam(request, "WareHouseID")) ? this.getSanitizedParam(request, "WareHouseID") : "");
				String notes = (this.isNotBlank(this.getParam(request, "Notes")) ? this.getSanitizedParam(request, "Notes") : "");

				//build Query Filter Map List
				qpFilters = new HashMap<String, String>();
				// Only non-blank values become entries, so prodParticipantsQuery receives a key
				// only when a value was supplied.
				if (this.isNotBlank(stockintakeid)) {
					qpFilters.put("StockIntakeID", stockintakeid);
				}
				if (this.isNotBlank(staffid)) {
					qpFilters.put("StaffID", staffid);
				}
				if (this.isNotBlank(staffids)) {
					qpFilters.put("StaffIDs", staffids);
				}

				if (this.isNotBlank(branchID)) {
					qpFilters.put("LocationID", branchID);
				}
				if (this.isNotBlank(productid)) {
					qpFilters.put("ProductID", productid);
				}
				if (this.isNotBlank(productname)) {
					qpFilters.put("Product", productname);
				}
				if (this.isNotBlank(warehouseid)) {
					qpFilters.put("WareHouseID", warehouseid);
				}

				if (this.isNotBlank(notes)) {
					qpFilters.put("Notes", notes);
				}

				if (this.isNotBlank(startDate)) {
					qpFilters.put("startDate", startDate);
				}
				if (this.isNotBlank(stopDate)) {
					qpFilters.put("stopDate", stopDate);
				}
				// dateobj is either the default or a non-blank request value, so this entry is
				// always added.
				if (this.isNotBlank(dateobj)) {
					qpFilters.put("DateObject", dateobj);
				}

				qpFilters.put("orderby", "1");

				// Supplies the select prefix and limit clause; the statement is assembled as
				// SELECT, prefix, query body, then limit.
				QueryParts queryParts = this.createPageInfo(request, user);

				sql = "SELECT " + queryParts.getSelectPrefix()
						+ SqlQueries.prodParticipantsQuery(user.getSettingText("StockIntakeEditLimit"), qpFilters);
				sql += " " + queryParts.limitClause;

				QueryResult rs = db.executeQuery(sql);
				// Row counter, used as the XML SN attribute and as the total-records figure.
				int n = 0;

				// The office-location header uses the same getMultiOfficeLocation() == 1 test as
				// the row cells, keeping header and columns aligned.
				if (rpMode == 1) {
					this.appendString(contentHTML, "<div  class=\"scrolldiv table-responsive\"><table class=\"advtablesorter table table-condensed table-striped table-hover\" >"
							+ "<thead><tr>"
							+ "<th class=\"notaggregateable\" st=\"1\">ID</th> " + "<th st=\"3\">" + this.translateLabel(user, "Date Produced") + "</th>"
							+ "<th st=\"1\">" + this.translateLabel(user, "Stock-Intake") + " ID</th>"
							+ "<th st=\"2\">" + this.translateLabel(user, user.getStaffLabel()) + "</th>"
							+ "<th st=\"2\">" + this.translateLabel(user, user.getProductLabel()) + "</th>"
							+ "<th class=\"aggregateable\" st=\"2\" >" + this.translateLabel(user, "Qty") + "</th>"
							+ "<th  st=\"0\">" + this.translateLabel(user, user.getWareHouseLabel()) + "</th>"
							+ (user.getMultiOfficeLocation() == 1 ? "<th st=\"0\">" + this.translateLabel(user, user.getOfficeLocationLabel()) + "</th>" : "")
							+ "<th st=\"0\">" + this.translateLabel(user, "Notes") + "</th>"
							+ "<th st=\"5\">" + this.translateLabel(user, "Reg By") + "</th>"
							+ "<th  st=\"4\">" + this.translateLabel(user, "Date Registered") + "</th>"
							+ "</tr>" + "</thead>"
							+ "<tbody>");
				}

				// Opens the data element that is closed after the totals; pagination XML is built
				// from the same queryParts and sql, and MO carries the multi-office flag.
				if (rpMode == 2) {
					this.appendString(contentHTML, "<data>"
							+ this.buildPaginationXml(user, db, queryParts, sql)
							+ "<MO>" + user.getMultiOfficeLocation() + "</MO>"
					);
				}

				// The delete link needs both access id 238 and a row whose Editable column equals
				// 1.
				boolean CanDelChq = false;
				boolean CanEditChq = false;
				if (user.hasAccessId(238)) {
					CanDelChq = true;
				}

				while (rs.next()) {

					boolean editable = false;
					if (CanDelChq && rs.getInt("Editable") == 1) {
						editable = true;
					}
					
					n++;

					if (rpMode == 1) {
						this.appendString(contentHTML, "<tr><td>"
								+ "                    " + rs.getString("ID") + ""
								+ (editable
										? ("<a "
												+ " href=\"ProdParticipants_Del.jsp?_durl=1&" + "ID=" + rs.getString("ID") + "\""
												+ " title=\"Delete  Record with ID:" + rs.getString("ID") + "\""
												+ ">"
												+ "                   <i class=\"taskicon red fa fa-times \"  />"
												+ "</a>") : "")
								+ "\t\t</td>"
								+ "\t\t<td>"
								+ this.formatDateWithFallback(
										user.timeZoneOffset,
										rs.getString("DatePurchased"),
										rs.getString("DateRegistered_")
								) + "</td>"
								+ "<td>" + rs.getString("StockIntakeID") + "</td>"
								+ "<td>"
								+ "<a"
								+ " href=\"Admin_StaffDetails.jsp?_durl=1&ID=" + escapeHtml(rs.getString("StaffID")) + "\" "
								+ " title=\"Details of " + user.getStaffLabel() + " with ID:" + escapeHtml(rs.getString("StaffID")) + "\" "
								+ ">"
								+ "                    " + escapeHtml(rs.getString("StaffID")) + " " + ": " + escapeHtml(rs.getString("StaffName")) + ""
								+ "</a>" + ""
								+ "\t\t</td>"
								+ "<td>" + escapeHtml(rs.getString("ProductID")) + " : " + escapeHtml(rs.getString("Product")) + "</td>"
								+ "<td>" + this.formatAmountUnit(rs.getDouble("Qty"), rs.getString("Measure")) + "</td>"
								+ "<td>" + escapeHtml(rs.getString("WareHouse")) + "</td>"
								+ (user.getMultiOfficeLocation() == 1 ? "<td>" + escapeHtml(rs.getString("OfficeLocation")) + "</td>" : "")
								+ "<td>" + escapeHtml(rs.getString("Notes")) + "</td>"
								+ "<td>" + escapeHtml(rs.getString("RegisterdBy")) + "</td>"
								+ "<td>" + this.formatDateAmPm(user.timeZoneOffset, rs.getString("DateRegistered") + " " + rs.getString("DateRegistered_")) + "</td>"
								+ "</tr>"
						);
					}
					//Excel XML output
					if (rpMode == 2) {
						// Qty is formatted to two decimals here, while the HTML view uses
						// formatAmountUnit; OfficeLocation is written whatever the MO flag is, and
						// CanEdit is 1 or 0 from editable.
						this.appendString(contentHTML, "<Result"
								+ " SN=\"" + n + "\" "
								+ "ID=\"" + rs.getString("ID") + "\" "
								+ "StockIntakeID=\"" + rs.getString("StockIntakeID") + "\" "
								+ "DatePurchased=\"" + this.formatDateWithFallback(
										user.timeZoneOffset,
										rs.getString("DatePurchased"),
										rs.getString("DateRegistered_")
								) + "\" "
								+ "Product=\"" + escapeHtml(rs.getString("Product")) + "\" "
								+ "Measure=\" " + escapeHtml(rs.getString("Measure")) + "\" "
								+ "ProductID=\"" + escapeHtml(rs.getString("ProductID")) + "\" "
								+ "Qty=\"" + this.formatNumber(rs.getDouble("Qty"), 2) + "\" "
								+ "Notes=\"" + escapeHtml(rs.getString("Notes")) + "\" "
								+ "WareHouse=\"" + escapeHtml(rs.getString("WareHouse")) + "\" "
								+ "OfficeLocation=\"" + escapeHtml(rs.getString("OfficeLocation")) + "\" "
								+ "DateRegistered=\"" + this.formatDateAmPm(user.timeZoneOffset, rs.getString("DateRegistered") + " " + rs.getString("DateRegistered_")) + "\" "
								+ "CanEdit=\"" + (editable ? 1 : 0) + "\" "
								+ "StaffID=\"" + escapeHtml(rs.getString("StaffID")) + "\" "
								+ "StaffName=\"" + escapeHtml(rs.getString("StaffName")) + "\" "
								+ "RegisterdBy=\"" + escapeHtml(rs.getString("RegisterdBy")) + "\" "
								+ "/>"
								+ "\t");
					}
				}

				// The result set is closed before the pagination helpers, which receive db and the
				// same sql.
				rs.close();

				// Pagination navigation and the totals block follow the closed table, so they
				// render beneath it.
				if (rpMode == 1) {
					this.appendString(contentHTML, "</tbody></table></div>");
					//append report totals
					this.appendString(contentHTML, this.buildPaginationNav(user, db, queryParts, sql));

					//Append Total Records
					this.appendString(contentHTML,
							this.buildTotalsHtml(
									user,
									queryParts,
									this.translateLabel(user, "Total") + " " + this.translateLabel(user, "Records"),
									this.formatDouble((double) n)
							)
					);
				}

				// Example: 25 rows give a Value formatted from 25.0; the closing data tag ends the
				// document opened before the row loop.
				if (rpMode == 2) {
					this.appendString(contentHTML, "<Totals"
							+ " Currency=\"" + "" + "\" "
							+ "Name=\"" + "Total Records" + "\" "
							+ "Value=\"" + this.formatDouble((double) n) + "\""
							+ "/>");
					this.appendString(contentHTML, "</data>");
				}

				break;
			// Modes 4 and 5 append nothing, so renderResponse receives an empty body.
			case 4:
			case 5:
				break;
			default: //Present Input Search Form default

				// The autosubmit flag is carried into the form as "1" whenever the request already
				// had it.
				this.writeSearchBox(contentHTML, user, formUrl,
						"autosubmit", (this.isNotBlank(this.getParam(request, "autosubmit")) ? "1" : "")
				);
				this.renderBlankDateRange(contentHTML, user);

				// DatePurchased is checked by default, matching the default the report branch
				// falls back to.
				this.writeFormGroupField(contentHTML, user,
						this.translateLabel(user, "Date") + " " + this.translateLabel(user, "parameter") + " " + this.translateLabel(user, "to") + " " + this.translateLabel(user, "use"),
						"<input rbig=\"1\" type=\"radio\" name=\"DateObject\" value=\"DatePurchased\"  checked    />Date of Production "
						+ "&nbsp;&nbsp;&nbsp;&nbsp;<input rbig=\"1\" type=\"radio\" name=\"DateObject\" value=\"DateRegistered\"  />Date Registered \n"
				);

				this.renderBlankDateRange(contentHTML, user);
				// Feeds the StaffIDs filter; the single StaffID filter has no field in this form.
				this.renderMultiSelectPicker(contentHTML, user, "staffpicker", "StaffIDs", "", this.translateLabel(user, user.getStaffLabel()), false);
				this.renderTextInput(contentHTML, user, "StockIntakeID", (this.isNotBlank(this.getParam(request, "StockIntakeID")) ? this.getParam(request, "StockIntakeID") : ""), this.translateLabel(user, "Stock-Intake") + "-ID");
				this.renderTextInput(contentHTML, user, "Notes", (this.isNotBlank(this.getParam(request, "Notes")) ? this.getParam(request, "Notes") : ""), this.translateLabel(user, "Notes"));

				this.renderPopupPicker(contentHTML, user, "warehousepicker",
						"WareHouseID", (this.isNotBlank(this.getParam(request, "WareHouseID")) ? this.getParam(request, "WareHouseID") : ""),
						this.translateLabel(user, user.getWareHouseLabel())
				);

				this.renderPopupPicker(contentHTML, user, "productpicker",
						"ProductID", (this.isNotBlank(this.getParam(request, "ProductID")) ? this.getParam(request, "ProductID") : ""),
						this.translateLabel(user, user.getProductLabel())
				);

				this.writeFetchDataForm(contentHTML, user, formUrl);

				break;
		}//end switch

		// Whichever branch ran, its contentHTML and rpMode are passed on together with the
		// translated page title.
		this.renderResponse(request, response, db, user,
				this.translateLabel(user, "View Production Participants"), contentHTML, rpMode);

	}

	// Encodes text for use in HTML/XML content and attribute values
	private static String escapeHtml(String value) {
		// Ampersand is replaced first so entities produced by later replacements are not escaped
		// again; for example a<b becomes a&lt;b, and null passes through as null.
		return value == null ? null : value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
				.replace("\"", "&quot;").replace("'", "&#39;");
	}

	// Returns a fixed label string.
	@Override
	public String getServletInfo() {
		return "Servlet/Page Whou_View";
	}
}
