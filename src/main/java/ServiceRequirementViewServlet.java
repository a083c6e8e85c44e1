/*
 * Lists service material requirements, filtered by service ID and name, and provides the search
 * form that requests them. Modes 1 to 3 run a paged query built from createPageInfo's select
 * prefix, SqlQueries.buildServiceRequirementQuery and the limit clause. Mode 1 writes an HTML
 * table with a nested table of materials and quantities per row. Mode 2 writes Result elements
 * inside a data element, and mode 3 appends nothing. Modes 4 and 5 do nothing, and any other mode
 * renders the search box. Each HTML row links to ServiceReq_Create.jsp with ServiceID and BaseQty,
 * which opens that servlet's edit view.
 */
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet(name = "ServiceReq_View", urlPatterns = { "/ServiceReq_View",
		"/ServiceReq_View.jsp" })
public class ServiceRequirementViewServlet extends BankedCashServlet {

	@Override
	public void processRequest(HttpServletRequest req,
			HttpServletResponse response, MySqlDatabase db, UserContext _userctx) {
		this.renderPage(req, response, _userctx, db);
		// Viewing is allowed with access to either module 236 or module 237.
		this.hasAnyModuleAccess(req, _userctx, db, "236,237", true);

		String SQL = "";
		QueryResult rs;

		String pageName = this.getScriptName(req);

		StringBuilder sb = new StringBuilder();
		int mode = this.getIntParam(req, "rpMode");

		switch (mode) {
		case 1:
		case 2:
		case 3:

			// Place any fetched parameters into variables
			String ServiceID;
			if (isNotNullString(this.getParamString(req, "ServiceID"))) {
				ServiceID = this.getSanitizedParam(req, "ServiceID");
			} else {
				ServiceID = "";
			}

			// all string values
			String Name;
			if (isNotNullString(this.getParamString(req, "Name"))) {
				Name = this.getSanitizedParam(req, "Name");
			} else {
				Name = "";
			}

			// Only non-blank values enter the filter, so an empty search lists every requirement
			// within the page limit.
			Map<String, String> filter = new HashMap<>();
			if (isNotBlank(ServiceID)) {
				filter.put("ServiceID", ServiceID);
			}
			if (isNotBlank(Name)) {
				filter.put("Name", Name);
			}
			QueryParts qparts = this.createPageInfo(req, _userctx);

			String tablesCols = "SELECT "
					+ qparts.getSelectPrefix()
					+ SqlQueries
							.buildServiceRequirementQuery(filter);

			// The limit clause from createPageInfo is appended last, so only one page of rows is
			// fetched.
			SQL = tablesCols + " " + qparts.limitClause;

			rs = db.query(SQL);
			// Totals are computed from the same SQL string, including the limit.
			this.computeTotals(_userctx, db, qparts, SQL);

			// i counts rows on this page. It supplies the SN attribute and the reported record
			// total.
			int i = 0;

			// table
			if (mode == 1) {
				this.appendString(
						sb,
						"<div "
								+ " class=\"scrolldiv table-responsive\""
								+ "><table"
								+ " class=\"advtablesorter table table-condensed table-striped table-hover\" "
								+ "><thead>"
								+ "<tr>"
								+ "<th st=\"1\">"
								+ _userctx.getServiceLabel()
								+ " ID</th>  "
								+ "<th st=\"0\"> Name</th>             "
								+ "<th st=\"2\">"
								+ this.translateLabel(_userctx, "Base Qty")
								+ "</th>"
								+ "<th st=\"0\">"
								+ _userctx.getMaterialLabel()
								+ " -Qty </th>"
								+ "<th st=\"1\">"
								+ this.translateLabel(_userctx, "Registered By")
								+ "</th>"
								+ "<th st=\"4\"> Date/Time</th>"
								+ "</tr>"
								+ "</thead>"
								+ "<tbody>"
								+ ""
								+ ""

				);
			}

			// The data element opened here is closed together with the Totals element after the
			// loop.
			if (mode == 2) {
				this.appendString(sb, "<data>"
						+ this.buildPaginationXml(_userctx, db, qparts, SQL));
			}

			String RIDs, RQtys;
			String[] idsArr;
			String[] qtysArr;

			// find ----------------
			while (rs.next()) {
				++i;

				if (mode == 1) {
					this.appendString(
							sb,
							"<tr>"
									+ "<td>"
									+ rs.getString("ServiceID")
									+ "<a href=\""
									+ "ServiceReq_Create.jsp?ServiceID="
									+ rs.getString("ServiceID")
									+ "&BaseQty="
									+ rs.getString("BaseQty")
									+ "\" title=\"Edit "
									+ this.translateLabel(_userctx,
											_userctx.getServiceLabel() + " " + _userctx.getMaterialLabel()
													+ " Requirement  for " + _userctx.getServiceLabel())
									+ " ID:" + rs.getString("ServiceID")
									+ "\"><i class=\"taskicon fa fa-pencil\"/></a></td>"
									+ "<td>" + rs.getString("Name") + "</td>" + ""
									+ "<td>" + rs.getString("BaseQty") + "</td>"
									+ ""
									+ "<td>"

					);

					// get all raw mat ids
					this.appendString(
							sb,
							"       <table  class=\"table table-condensed table-striped\"  "
									+ " "
									+ ">"
									+ "       	<tbody>");
					// The same parallel-list decoding as the create servlet is used: position k of
					// RIDs pairs with position k of RQtys.
					RIDs = rs.getString("RIDs");
					RQtys = rs.getString("RQtys");
					idsArr = this.splitString(",", RIDs);
					qtysArr = this.splitString(",", RQtys);
					int j = 0;
					int len = this.lengthOf(idsArr);
					Map<String, String> QIDs = new HashMap<>();
					for (j = 0; j < len; ++j) {
						QIDs.put(idsArr[j], qtysArr[j]);
					}
					// One bound "?" is built per ID, and every ID comes from the stored RIDs
					// string.
					SQL = "select * from `rawmaterials` where `ID` in (" + String.join(",", Collections.nCopies(len, "?"))
							+ ")";
					QueryResult rs1 = db.query(SQL, (Object[]) idsArr);
					while (rs1.next()) {
						++j;
						this.appendString(
								sb,
								"<tr>"
										+ "<td>"
										+ rs1.getString("Name")
										+ "</td>"
										+ "<td>"
										+ this.formatStringWithUnit(
												QIDs.get(rs1.getString("ID")),
												rs1.getString("Measure"))
										+ "</td>" + "</tr>	\n");
					}

					// Each row's inner material query is closed before the next outer row is read.
					rs1.close();
					rs1 = null;
					this.appendString(sb, "</tbody></table>");
					// The registering user is shown as the ID followed by the staff name looked up
					// by that ID.
					this.appendString(
							sb,
							"</td>"
									+ "<td>"
									+ rs.getString("UserID")
									+ " : "
									+ _userctx.getStaffNameByIndex(rs
											.getInt("UserID"))
									+ "</td>"
									+ "<td>"
									+ this.formatDateWithFallback(
											_userctx.timeZoneOffset,
											rs.getString("DateTime"), "")
									+ "</td>" + "</tr>");
				}

				if (mode == 2) {
					// XML mode emits only the row's summary fields, without the material list.
					this.appendString(
							sb,
							"<Result SN=\""
									+ (i)
									+ "\" "
									+

									"ServiceID=\""
									+ rs.getString("ServiceID")
									+ "\" "
									+

									"Name=\""
									+ rs.getString("Name")
									+ "\" "
									+

									"DateTime=\""
									+ this.formatDateAmPm(
											_userctx.timeZoneOffset,
											rs.getString("DateTime"))
									+ "\" "
									+ "BaseQty=\""
									+ rs.getString("BaseQty")
									+ "\" "
									+ "UserID=\""
									+ rs.getString("UserID")
									+ "\" "
									+ "/>	");

				}
			}// rs
			// The HTML table is closed, followed by pagination and a total-records line for this
			// page.
			if (mode == 1) {
				this.appendString(sb, "</tbody></table></div>");
				this.appendString(sb,
						this.buildPaginationNav(_userctx, db, qparts, SQL));
				this.appendString(
						sb,
						this.buildTotalsHtml(_userctx, qparts,
								this.translateLabel(_userctx, "Total") + " "
										+ this.translateLabel(_userctx, "Records"),
								this.formatDouble(((double) (i)))));
			}
			if (mode == 2) {
				this.appendString(
						sb,
						"<Totals TotalRecords=\""
								+ this.formatDouble(((double) (i))) + "\"/>"
								+ "</data>");
			}

			// The outer result is closed once every row has been written.
			rs.close();
			rs = null;

			break;
		case 4:
		case 5:
			break;

		// Default mode shows the search form, pre-filled from any ServiceID or Name in the
		// request.
		default:

			// Display the interface
			this.writeSearchBox(sb, _userctx, pageName, new String[] {});

			// Place any fetched parameters into variables
			// For combo select
			String selectedServiceId = (isNotNullString(this
					.getParamString(req, "ServiceID"))) ? this
					.getSanitizedParam(req, "ServiceID") : "";

			this.renderPopupPicker(sb, _userctx, "servicepicker", "ServiceID",
					selectedServiceId, this.translateLabel(_userctx, _userctx.getServiceLabel()), new String[] {});

			String Name2 = (isNotNullString(this.getParamString(req, "Name"))) ? this
					.getSanitizedParam(req, "Name") : "";

			this.renderTextInput(sb, _userctx, "Name", Name2,
					this.translateLabel(_userctx, "Name"));

			// The fetch form submits the picker and name values back to this servlet to load the
			// listing.
			this.writeFetchDataForm(sb, _userctx, pageName);

			break;
		}

		String pagetitle = this.translateLabel(_userctx, "View") + " " + _userctx.getServiceLabel()
		+ " " + _userctx.getMaterialLabel() + " "
				+ this.translateLabel(_userctx, "Requirements");

		// The mode decides how renderResponse delivers the HTML, the XML or the search form.
		this.renderResponse(req, response, db, _userctx, pagetitle, sb, mode);
	}

	/* Get Servlet Info */
	@Override
	public String getServletInfo() {
		return "Servlet/Page ServiceReq_View";
	}
}
