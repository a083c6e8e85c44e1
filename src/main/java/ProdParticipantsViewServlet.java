import java.util.HashMap;
import java.util.Map;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet(name = "ProdParticipants_View", urlPatterns = {"/ProdParticipants_View", "/ProdParticipants_View.jsp"})
public class ProdParticipantsViewServlet extends BankedCashServlet {

	//ProdParticipants_View.jsp
	@Override
	public void handleRequest(HttpServletRequest request, HttpServletResponse response, MySqlDatabase db,
			UserContext user) {

		setupPage(request, response, user, db);
		this.checkPermissions(request, user, db, "238,239", true);

		String formUrl = this.getPageUrl(request);
		String sql = "";
		StringBuilder contentHTML = new StringBuilder();
		Map<String, String> qpFilters = null;

		int rpMode = this.getIntParam(request, "rpMode");
		switch (rpMode) {
			case 1: //HTML report
			case 2: //XML report
			case 3:
				//get Core filters
				String startDate = this.getDateFrom(request, user);
				String stopDate = this.getDateTo(request, user);
				String branchID = this.buildLocationFilter(request, user, db);

				//get Other Filter parameters
				String by = "";
				String dateobj = "DatePurchased";
				if (this.isNonBlank(this.getParam(request, "DateObject"))) {
					dateobj = this.getParamValue(request, "DateObject");
				}
				String stockintakeid = (this.isPresent(this.getParam(request, "StockIntakeID")) ? this.getParamValue(request, "StockIntakeID") : "");
				String staffid = (this.isPresent(this.getParam(request, "StaffID")) ? this.getParamValue(request, "StaffID") : "");
				String staffids = (this.isPresent(this.getParam(request, "StaffIDs")) ? this.getParamValue(request, "StaffIDs") : "");
				String productname = (this.isPresent(this.getParam(request, "Product")) ? this.getParamValue(request, "Product") : "");
				String productid = (this.isPresent(this.getParam(request, "ProductID")) ? this.getParamValue(request, "ProductID") : "");
				String warehouseid = (this.isPresent(this.getParam(request, "WareHouseID")) ? this.getParamValue(request, "WareHouseID") : "");
				String notes = (this.isPresent(this.getParam(request, "Notes")) ? this.getParamValue(request, "Notes") : "");

				//build Query Filter Map List
				qpFilters = new HashMap<String, String>();
				if (this.isNonBlank(stockintakeid)) {
					qpFilters.put("StockIntakeID", stockintakeid);
				}
				if (this.isNonBlank(staffid)) {
					qpFilters.put("StaffID", staffid);
				}
				if (this.isNonBlank(staffids)) {
					qpFilters.put("StaffIDs", staffids);
				}

				if (this.isNonBlank(branchID)) {
					qpFilters.put("LocationID", branchID);
				}
				if (this.isNonBlank(productid)) {
					qpFilters.put("ProductID", productid);
				}
				if (this.isNonBlank(productname)) {
					qpFilters.put("Product", productname);
				}
				if (this.isNonBlank(warehouseid)) {
					qpFilters.put("WareHouseID", warehouseid);
				}

				if (this.isNonBlank(notes)) {
					qpFilters.put("Notes", notes);
				}

				if (this.isNonBlank(startDate)) {
					qpFilters.put("startDate", startDate);
				}
				if (this.isNonBlank(stopDate)) {
					qpFilters.put("stopDate", stopDate);
				}
				if (this.isNonBlank(dateobj)) {
					qpFilters.put("DateObject", dateobj);
				}

				qpFilters.put("orderby", "1");

				QueryParts queryParts = this.buildQueryParts(request, user);

				sql = "SELECT " + queryParts.getSelectPrefix()
						+ SqlQueries.prodParticipantsQuery(user.getSettingText("StockIntakeEditLimit"), qpFilters);
				sql += " " + queryParts.limitClause;

				QueryResult rs = db.executeQuery(sql);
				int n = 0;

				if (rpMode == 1) {
					this.appendText(contentHTML, "<div  class=\"scrolldiv table-responsive\"><table class=\"advtablesorter table table-condensed table-striped table-hover\" >"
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

				if (rpMode == 2) {
					this.appendText(contentHTML, "<data>"
							+ this.buildXmlHeader(user, db, queryParts, sql)
							+ "<MO>" + user.getMultiOfficeLocation() + "</MO>"
					);
				}

				boolean CanDelChq = false;
				boolean CanEditChq = false;
				if (user.hasAccessId(238)) {
					CanDelChq = true;
				}

				while (rs.next()) {

					boolean editable = false;
					if (CanDelChq == true && rs.getInt("Editable") == 1) {
						editable = true;
					}
					
					n++;

					if (rpMode == 1) {
						this.appendText(contentHTML, "<tr><td>"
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
								+ this.formatDateRange(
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
								+ "<td>" + this.formatQuantity(rs.getDouble("Qty"), rs.getString("Measure")) + "</td>"
								+ "<td>" + escapeHtml(rs.getString("WareHouse")) + "</td>"
								+ (user.getMultiOfficeLocation() == 1 ? "<td>" + escapeHtml(rs.getString("OfficeLocation")) + "</td>" : "")
								+ "<td>" + escapeHtml(rs.getString("Notes")) + "</td>"
								+ "<td>" + escapeHtml(rs.getString("RegisterdBy")) + "</td>"
								+ "<td>" + this.formatDateTime(user.timeZoneOffset, rs.getString("DateRegistered") + " " + rs.getString("DateRegistered_")) + "</td>"
								+ "</tr>"
						);
					}
					//Excel XML output
					if (rpMode == 2) {
						this.appendText(contentHTML, "<Result"
								+ " SN=\"" + n + "\" "
								+ "ID=\"" + rs.getString("ID") + "\" "
								+ "StockIntakeID=\"" + rs.getString("StockIntakeID") + "\" "
								+ "DatePurchased=\"" + this.formatDateRange(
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
								+ "DateRegistered=\"" + this.formatDateTime(user.timeZoneOffset, rs.getString("DateRegistered") + " " + rs.getString("DateRegistered_")) + "\" "
								+ "CanEdit=\"" + (editable ? 1 : 0) + "\" "
								+ "StaffID=\"" + escapeHtml(rs.getString("StaffID")) + "\" "
								+ "StaffName=\"" + escapeHtml(rs.getString("StaffName")) + "\" "
								+ "RegisterdBy=\"" + escapeHtml(rs.getString("RegisterdBy")) + "\" "
								+ "/>"
								+ "\t");
					}
				}

				rs.close();

				if (rpMode == 1) {
					this.appendText(contentHTML, "</tbody></table></div>");
					//append report totals
					this.appendText(contentHTML, this.buildReportTotals(user, db, queryParts, sql));

					//Append Total Records
					this.appendText(contentHTML,
							this.buildTotalsRow(
									user,
									queryParts,
									this.translateLabel(user, "Total") + " " + this.translateLabel(user, "Records"),
									this.formatNumber((double) n)
							)
					);
				}

				if (rpMode == 2) {
					this.appendText(contentHTML, "<Totals"
							+ " Currency=\"" + "" + "\" "
							+ "Name=\"" + "Total Records" + "\" "
							+ "Value=\"" + this.formatNumber((double) n) + "\""
							+ "/>");
					this.appendText(contentHTML, "</data>");
				}

				break;
			case 4:
			case 5:
				break;
			default: //Present Input Search Form default

				this.writeSearchHiddenFields(contentHTML, user, formUrl,
						"autosubmit", (this.isNonBlank(this.getParam(request, "autosubmit")) ? "1" : "")
				);
				this.writeSearchHeader(contentHTML, user);

				this.writeSection(contentHTML, user,
						this.translateLabel(user, "Date") + " " + this.translateLabel(user, "parameter") + " " + this.translateLabel(user, "to") + " " + this.translateLabel(user, "use"),
						"<input rbig=\"1\" type=\"radio\" name=\"DateObject\" value=\"DatePurchased\"  checked    />Date of Production "
						+ "&nbsp;&nbsp;&nbsp;&nbsp;<input rbig=\"1\" type=\"radio\" name=\"DateObject\" value=\"DateRegistered\"  />Date Registered \n"
				);

				this.renderBlankDateRange(contentHTML, user);
				this.renderMultiSelectPicker(contentHTML, user, "staffpicker", "StaffIDs", "", this.translateLabel(user, user.getStaffLabel()), false);
				this.renderTextInput(contentHTML, user, "StockIntakeID", (this.isPresent(this.getParam(request, "StockIntakeID")) ? this.getParamValue(request, "StockIntakeID") : ""), this.translateLabel(user, "Stock-Intake") + "-ID");
				this.renderTextInput(contentHTML, user, "Notes", (this.isPresent(this.getParam(request, "Notes")) ? this.getParamValue(request, "Notes") : ""), this.translateLabel(user, "Notes"));

				this.renderPopupPicker(contentHTML, user, "warehousepicker",
						"WareHouseID", (this.isPresent(this.getParam(request, "WareHouseID")) ? this.getParamValue(request, "WareHouseID") : ""),
						this.translateLabel(user, user.getWareHouseLabel())
				);

				this.renderPopupPicker(contentHTML, user, "productpicker",
						"ProductID", (this.isPresent(this.getParam(request, "ProductID")) ? this.getParamValue(request, "ProductID") : ""),
						this.translateLabel(user, user.getProductLabel())
				);

				this.writeSearchNavigation(contentHTML, user, formUrl);

				break;
		}//end switch

		this.writePage(request, response, db, user,
				this.translateLabel(user, "View Production Participants"), contentHTML, rpMode);

	}

	// Encodes text for use in HTML/XML content and attribute values
	private static String escapeHtml(String value) {
		return value == null ? null : value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
				.replace("\"", "&quot;").replace("'", "&#39;");
	}

	@Override
	public String getServletInfo() {
		return "Servlet/Page Whou_View";
	}
}
