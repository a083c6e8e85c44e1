/*
 * Produces a per-service summary of invoiced items, with quantity, discount and amount summed for
 * each service. It writes either an HTML table, an XML-style data block or, for other modes, the
 * search form that collects the filters. processRequest reads rpMode; for modes 1 to 3 it turns
 * request parameters into a filter map, runs one grouped query and walks its rows, accumulating
 * column totals in a CurrencyTotals. The default branch writes the form, whose field names match
 * the parameters read back in the query branch. Every path ends in renderResponse with the
 * buffered output and the mode.
 */
import java.util.HashMap;
import java.util.Map;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet(name = "Sales_InvoiceViewItems_Summary", urlPatterns = { "/Sales_InvoiceViewItems_Summary",
		"/Sales_InvoiceViewItems_Summary.jsp" })
public class SalesInvoiceViewItemsSummary extends BankedCashServlet {

	@Override
	public void processRequest(HttpServletRequest request, HttpServletResponse response, MySqlDatabase db,
			UserContext uc) {

		renderPage(request, response, uc, db);
		hasModuleAccess(request, uc, db, "13", true);
		String objectName = getScriptName(request);
		StringBuilder out = new StringBuilder();

		// Get action code
		int action = getIntParam(request, "rpMode");

		// rpMode selects the output: 1 writes an HTML table, 2 writes a data block of Result
		// elements, 4 and 5 leave the buffer empty, and any other value shows the search form.
		switch (action) {

		case 1:
		case 2:
		case 3:
			String startDate = getStartDateFilter(request, uc);
			String stopDate = getStopDateFilter(request, uc);
			String LocationID = buildLocationFilter(request, uc, db);
			boolean anonymous = false;
			String InvoiceID = "";
			String Note = "";
			String DateObject = "";
			String CustomerID = "";
			String ServiceID = "";
			String Qty = "";
			String UserID = "";
			String UnitPrice = "";
			String Supplied = "";
			String Paid = "";
			String AnonymousName = "";
			String CategoryID = "";

			// The value date is the default date column; a DateObject parameter replaces it, for
			// example DateTimeWritten from the form's second radio button.
			DateObject = "DateTime";
			if (this.isNotBlank(getParamString(request, "DateObject"))) {
				DateObject = getSanitizedParam(request, "DateObject");
			}

			// Choosing -1 (None/Ignore) blanks both dates, so the map below gets no startDate or
			// stopDate key, though DateObject is still passed as -1.
			if (DateObject.equalsIgnoreCase("-1")) {
				startDate = "";
				stopDate = "";
			}
			if (isNotNullString(getParamString(request, "CustomerID"))) {
				CustomerID = getSanitizedParam(request, "CustomerID");
			}

			if (isNotNullString(getParamString(request, "InvoiceID"))) {
				InvoiceID = getSanitizedParam(request, "InvoiceID");
			}
			if (isNotNullString(getParamString(request, "ServiceID"))) {
				ServiceID = getSanitizedParam(request, "ServiceID");
			}
			if (isNotNullString(getParamString(request, "Note"))) {
				Note = getSanitizedParam(request, "Note");
			}
			if (isNotNullString(getParamString(request, "Qty"))) {
				Qty = getSanitizedParam(request, "Qty");
			}
			if (isNotNullString(getParamString(request, "UserID"))) {
				UserID = getSanitizedParam(request, "UserID");
			}
			if (isNotNullString(getParamString(request, "UnitPrice"))) {
				UnitPrice = getSanitizedParam(request, "UnitPrice");
			}
			if (isNotNullString(getParamString(request, "Supplied"))) {
				Supplied = getSanitizedParam(request, "Supplied");
			}
			if (isNotNullString(getParamString(request, "CategoryID"))) {
				CategoryID = getSanitizedParam(request, "CategoryID");
			}
			if (isNotNullString(getParamString(request, "Paid"))) {
				Paid = getSanitizedParam(request, "Paid");
			}

			// A walk-in name takes precedence over any picked customer: CustomerID becomes 0 and
			// the anonymous flag is passed to the query builder.
			if (this.isNotBlank(getParamString(request, "AnonymousName"))) {
				AnonymousName = getSanitizedParam(request, "AnonymousName");
				CustomerID = "0";
				anonymous = true;
			}

			// Only non-blank values become map keys, so an empty form field leaves its key out of
			// the map; the keys use the same names as the form fields.
			Map map = new HashMap();
			if (this.isNotBlank(InvoiceID))
				map.put("InvoiceID", InvoiceID);
			if (this.isNotBlank(CustomerID))
				map.put("CustomerID", CustomerID);
			if (this.isNotBlank(AnonymousName))
				map.put("AnonymousName", AnonymousName);
			if (this.isNotBlank(Supplied))
				map.put("Supplied", Supplied);
			if (this.isNotBlank(LocationID))
				map.put("LocationID", LocationID);
			if (this.isNotBlank(UserID))
				map.put("UserID", UserID);
			if (this.isNotBlank(ServiceID))
				map.put("ServiceID", ServiceID);
			if (this.isNotBlank(Note))
				map.put("Note", Note);
			if (this.isNotBlank(Qty))
				map.put("Qty", Qty);
			if (this.isNotBlank(UnitPrice))
				map.put("UnitPrice", UnitPrice);
			if (this.isNotBlank(startDate))
				map.put("startDate", startDate);
			if (this.isNotBlank(stopDate))
				map.put("stopDate", stopDate);
			if (this.isNotBlank(DateObject))
				map.put("DateObject", DateObject);
			if (this.isNotBlank(CategoryID))
				map.put("CategoryID", CategoryID);
			if (this.isNotBlank(Paid))
				map.put("Paid", Paid);
			// Without access ID 244 the current user's ID is put last, replacing any UserID taken
			// from the request, so such users cannot point the filter at another user.
			if (!uc.hasAccessId(244))
				map.put("UserID", uc.getUserId() + "");
			// The query returns one row per service. Quantities are summed raw, while discount and
			// amount are multiplied by the invoice's ToGCRate. Example: unit price 10, discount 2,
			// qty 3 and rate 1.5 give SumDiscount 2*3*1.5 = 9 and SumAmount (10-2)*3*1.5 = 36. The
			// builder supplies the text between the select list and the appended group by.
			QueryResult rs = db.query("SELECT `ServiceID`, `services`.`Name` as `Service` ,sum(`Qty`) as `SumQty` "
					+ " ,sum( `ItemDiscount`*`Qty`*`invoice`.`ToGCRate`) as `SumDiscount` "
					+ " ,sum((`UnitPriceA`-`ItemDiscount`)*`Qty`*`invoice`.`ToGCRate`) as `SumAmount` "
					+ SqlQueries.buildInvoiceServiceQuery(false, anonymous, false, map) + " group by `ServiceID`");

			// sn counts result rows, that is distinct services, and is reported as the total
			// record count.
			int sn = 0;
			int rowStyle = 0;

			// The Discount header cell depends on the same setting as the row and footer cells
			// below, so the table's columns line up only while all three checks agree.
			if (action == 1)
				appendString(out,
						"<div  class=\"scrolldiv table-responsive\"><table class=\"advtablesorter table table-condensed table-striped table-hover\" ><thead>"
								+ "<tr>"
								+ "<th  st=\"1\" >" + translateLabel(uc, uc.getServiceLabel()) + " ID</th>"
								+ "<th st=\"0\">"
								+ translateLabel(uc, uc.getServiceLabel()) + "</th>"
								+ "<th  st=\"2\" >" + translateLabel(uc, "Qty") + "</th>"
								+ ((uc.getSettingInt("CustomersCanGetDiscountDuringInvoicing") == 1)
										? ("<th  st=\"2\">" + translateLabel(uc, "Discount") + "</th>")
										: "")
								+ "<th  st=\"2\" >" + translateLabel(uc, "Amount") + "</th>" + "</tr>" + "</thead>"
								+ ("<tbody>"));
			// Mode 2 opens the data element and reports the discount and product-attribute setting
			// values in SD and PA before the Result rows.
			if (action == 2)
				appendString(out,
						"<data><SD>" + uc.getSettingInt("CustomersCanGetDiscountDuringInvoicing") + "</SD>" + "<PA>"
								+ uc.getSettingInt("UseProductsAttributes") + "</PA>");
			// Slots 1, 2 and 3 accumulate quantity, discount and amount across all service rows
			// for the footer totals.
			CurrencyTotals rc = new CurrencyTotals(0);
			while (rs.next()) {
				if (rowStyle == 1)
					rowStyle = 0;
				else
					rowStyle = 1;
				sn++;

				rc.add(1, rs.getDouble("SumQty"));
				rc.add(2, rs.getDouble("SumDiscount"));
				rc.add(3, rs.getDouble("SumAmount"));

				if (action == 1)
					appendString(out,
							"<tr>" + "<td>" + rs.getString("ServiceID") + "</td>"
									+ "<td>" + rs.getString("Service") + "</td>" + "<td>"
									+ this.formatDouble(rs.getDouble("SumQty")) + "</td>"
									+ ((uc.getSettingInt("CustomersCanGetDiscountDuringInvoicing") == 1)
											? ("<td>" + this.formatDouble(rs.getDouble("SumDiscount"))
													+ "</td>")
											: "")
									+ "<td>" + this.formatDouble(rs.getDouble("SumAmount")) + "</td>"
									+ "</tr>");

				// Each service becomes one self-closing Result element with a running serial SN;
				// SumQty is formatted to two decimals through formatNumber, while the other sums
				// use formatDouble.
				if (action == 2)
					appendString(out, "<Result SN=\"" + sn + "\" " + ("ServiceID"
							+ "=\"" + rs.getString("ServiceID") + "\" ") + "Service=\""
							+ rs.getString("Service") + "\" " + "SumQty=\""
							+ (formatNumber(rs.getDouble("SumQty"), 2)) + "\" "
							+ "SumDiscount=\"" + this.formatDouble(rs.getDouble("SumDiscount")) + "\" "
							+ "SumAmount=\"" + this.formatDouble(rs.getDouble("SumAmount")) + "\" "
							+ "/>\t");
			}
			// The result set can be closed before the footer is written because the totals already
			// sit in rc.
			rs.close();

			if (action == 1) {
				// The Totals label spans the ID and name columns with colspan 2, so the quantity,
				// optional discount and amount totals sit under their own headers.
				appendString(out,
						"</tbody>"
								+ "<tfoot>" + "<tr>" + "<th colspan=2>" + translateLabel(uc, "Totals") + ": "
								+ "</th>" + "<th  >" + this.formatDouble(rc.getTotal(1)) + "</th>" + ((uc
										.getSettingInt("CustomersCanGetDiscountDuringInvoicing") == 1)
												? ("<th>" + this.formatDouble(rc.getTotal(2)) + "</th>")
												: "")
								+ "<th>" + this.formatDouble(rc.getTotal(3)) + "</th>" + "</tr>" + "</tfoot>"
								+ "</table>" + "</div>");
				appendString(out, buildTotalsHtml(uc, translateLabel(uc, "Total") + " "
						+ translateLabel(uc, "Records"), this.formatDouble(sn)));
			}
			// Mode 2 ends with a Totals element carrying the row count and an empty Currency
			// attribute, then closes the data element opened earlier.
			if (action == 2)
				appendString(out, "<Totals Currency=\"\" Name=\"Total Records\" Value=\""
						+ this.formatDouble(sn) + "\"/>");
			if (action == 2)
				appendString(out, "</data>");

			break;
		// Modes 4 and 5 write nothing, so renderResponse receives an empty buffer.
		case 4:
		case 5:
			break;
		default:

			// Builds the search form: each input below is named after the parameter the query
			// branch reads, and text fields are refilled from the current request.
			writeSearchBox(out, uc, objectName);
			this.renderBlankDateRange(out, uc);

			// DateObject is read again here only to mark the matching radio button as checked; the
			// -1 option is never prechecked.
			DateObject = "DateTime";
			if (this.isNotBlank(getParamString(request, "DateObject"))) {
				DateObject = getSanitizedParam(request, "DateObject");
			}

			this.writeFormGroupField(out, uc, translateLabel(uc, "Date") + " " + translateLabel(uc, "parameter") + " "
					+ translateLabel(uc, "to") + " " + translateLabel(uc, "use"),
					"<input rbig=\"1\" type=\"radio\" name=\"DateObject\" value=\"DateTime\"  "
							+ (this.equalsIgnoreCaseNullable(DateObject, "DateTime") ? "checked" : "")
							+ "    />" + translateLabel(uc, "Value") + " " + translateLabel(uc, "Date")
							+ "  &nbsp;&nbsp;&nbsp;&nbsp;" + "<input rbig=\"1\" type=\"radio\" name=\"DateObject\" value=\"DateTimeWritten\" "
							+ (this.equalsIgnoreCaseNullable(DateObject, "DateTimeWritten") ? "checked" : "") + " />"
							+ translateLabel(uc, "Date")
							+ " " + translateLabel(uc, "Written") + " \n" + " &nbsp;&nbsp;&nbsp;&nbsp;"
							+ "<input rbig=\"1\" type=\"radio\" name=\"DateObject\" value=\"-1\"  /> "
							+ translateLabel(uc, "None") + "/" + translateLabel(uc, "Ignore") + " "
							+ translateLabel(uc, "Date") + " " + "\n");
			this.renderLocationSelect(out, uc);
			this.renderPopupPicker(out, uc, "customerpicker", "CustomerID",
					(isNotNullString(getParamString(request, "CustomerID"))
							? getSanitizedParam(request, "CustomerID")
							: ""),
					translateLabel(uc, uc.getCustomerLabel()) + "-ID");

			this.renderTextInput(out, uc, "AnonymousName",
					(isNotNullString(getParamString(request, "AnonymousName"))
							? getSanitizedParam(request, "AnonymousName")
							: ""),
					translateLabel(uc, "Walk-In") + " " + translateLabel(uc, uc.getContactNameLabel()));
			this.renderTextInput(out, uc, "InvoiceID",
					(isNotNullString(getParamString(request, "InvoiceID"))
							? getSanitizedParam(request, "InvoiceID")
							: ""),
					translateLabel(uc, uc.getInvoiceLabel()) + "-ID");

			this.renderPopupPicker(out, uc, "servicepicker", "ServiceID",
					(isNotNullString(getParamString(request, "ServiceID"))
							? getSanitizedParam(request, "ServiceID")
							: ""),
					translateLabel(uc, uc.getServiceLabel()) + "-ID");

			this.renderTextInput(out, uc, "Note",
					(isNotNullString(getParamString(request, "Note"))
							? getSanitizedParam(request, "Note")
							: ""),
					translateLabel(uc, uc.getServiceLabel()) + translateLabel(uc, "Name/Description"));
			// The category picker appears only when product attributes are enabled, the same
			// setting reported as PA in mode 2.
			if (uc.getSettingInt("UseProductsAttributes") == 1)
				writeProductCategoryPicker(out, objectName, uc);

			this.writeFormGroupField(out, uc, translateLabel(uc, "Paid"),
					"<select class=\"form-control\" name=\"Paid\" ><option value=\"\">" + translateLabel(uc, "Any")
							+ "</option>" + "<option value=\"1\">" + translateLabel(uc, "YES") + "</option>"
							+ "<option value=\"0\">" + translateLabel(uc, "Pending") + "</option>" + "</select>");

			// When invoiced items are supplied automatically, the Rendered filter is hidden with
			// display:none, but its select stays in the form and defaults to the empty Any option,
			// so it adds no Supplied key.
			appendString(out, "<div style=\""
					+ (uc.getInvoicedItemsAutoSupplied() == 1 ? "display:none;" : "") + "\">");
			this.writeFormGroupField(out, uc, translateLabel(uc, "Rendered"),
					"<select class=\"form-control\" name=\"Supplied\"  ><option value='' >" + translateLabel(uc, "Any")
							+ "</option><option value='1' >" + translateLabel(uc, "YES")
							+ "</option><option value='0'>" + translateLabel(uc, "NO")
							+ "</option></select>");
			appendString(out, "</div>");
			this.renderTextInput(out, uc, "UnitPrice",
					(isNotNullString(getParamString(request, "UnitPrice"))
							? getSanitizedParam(request, "UnitPrice")
							: ""),
					translateLabel(uc, "Unit Price"));
			this.renderPopupPicker(out, uc, "userpicker", "UserID",
					(isNotNullString(getParamString(request, "UserID"))
							? getSanitizedParam(request, "UserID")
							: ""),
					translateLabel(uc, uc.getUserLabel()) + "-ID");
			writeFetchDataForm(out, uc, objectName);

			break;
		}

		// Render page
		renderResponse(request, response, db, uc,
				translateLabel(uc, "Rendered") + " " + uc.getServiceLabel() + "s "
						+ translateLabel(uc, "Summary"),
				out, action);
	}

	@Override
	public String getServletInfo() {
		return "Servlet/Page Sales_InvoiceViewItems_Summary";
	}
}
