/*
 * Serves a receipts report that totals amounts per date across six payment-method columns, or the
 * filter form that requests that report. processRequest branches on the rpMode parameter. Modes 1
 * to 3 read the filters, run one ordered receipts query and write every row into a single HTML
 * table in iBuffer. Modes 4 and 5 leave the buffer empty, and any other value writes the form. Two
 * accumulator arrays are kept side by side: one is reset at each date change and the other holds
 * the grand totals for the footer. Every branch ends in renderResponse with the same buffer.
 */
import java.util.HashMap;
import java.util.Map;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Mapped to both the plain path and the .jsp path, so either URL reaches this servlet.
 */
@WebServlet(name = "Sales_ReceiptViewPMethods", urlPatterns = {"/Sales_ReceiptViewPMethods", "/Sales_ReceiptViewPMethods.jsp"})
public class ReceiptViewByPaymentMethods extends BankedCashServlet {

	// Builds the whole page body into a StringBuilder and hands it to renderResponse once at the
	// end, whatever branch ran.
	@Override
	public void processRequest(HttpServletRequest request, HttpServletResponse response, MySqlDatabase dbConnection,
			UserContext userContext) {

		String iDateObject;

		renderPage(request, response, userContext, dbConnection);

		// Module "17" is checked here and by ReceiptViewQuery, so both receipt views are gated by
		// the same module.
		hasModuleAccess(request, userContext, dbConnection, "17", true);

		final String iScriptURL = getScriptName(request);
		final StringBuilder iBuffer = new StringBuilder();

		/* On Retrieve */
		final int iRPMode = getIntParam(request, "rpMode");
		// Modes 1, 2 and 3 produce the same report; this method reads no other difference between
		// them.
		switch (iRPMode) {
			case 1:
			case 2:
			case 3:
				String iStartDate = getStartDateFilter(request, userContext);
				String iStopDate = getStopDateFilter(request, userContext);

				String iLocationID = this.buildLocationFilter(request, userContext, dbConnection);

				// From date parameter
				iDateObject = "DateTime";
				// The requested value is accepted only if it is exactly DateTime or
				// DateTimeWritten, and any other value keeps DateTime. The chosen name is pasted
				// into the ORDER BY clause and used as the result column for grouping, so it must
				// stay a known column name.
				if (isNotBlank(getParamString(request, "DateObject"))) {
					String iRequestedDateObject = getSanitizedParam(request, "DateObject");
					if ("DateTime".equals(iRequestedDateObject) || "DateTimeWritten".equals(iRequestedDateObject)) {
						iDateObject = iRequestedDateObject;
					}
				}

				// Only the value 1 turns on per-transaction rows; a missing or other value gives
				// one row per date.
				boolean showEachTransaction = (getIntParam(request, "showeachtransaction") == 1);

				// Filters are added only when non-blank, so an empty location or date bound leaves
				// that condition out of the query.
				Map<String, String> queries = new HashMap<String, String>();
				if (isNotBlank(iLocationID)) {
					queries.put("LocationID", iLocationID);
				}
				if (isNotBlank(iStartDate)) {
					queries.put("startDate", iStartDate);
				}
				if (isNotBlank(iStopDate)) {
					queries.put("stopDate", iStopDate);
				}
				if (isNotBlank(iDateObject)) {
					queries.put("DateObject", iDateObject);
				}
				// Users without access id 244 see only receipts carrying their own user ID.
				if (!userContext.hasAccessId(244)) {
					queries.put("UserID", userContext.getUserId() + "");
				}

				// limit to the revertion period
				QueryResult rs = dbConnection.executeQuery("SELECT "
						+ SqlQueries.receiptsFilteredQuery(userContext.getSettingTextOrZero("ReceiptRevertionLimit"), false, false,
								queries)
						+ "order by `" + iDateObject + "` asc");

				// ============================================
				// write out the headers
				// ============================================
				appendString(
						iBuffer,
						"<div  class=\"scrolldiv table-responsive\"><table class=\"advtablesorter1 table table-condensed table-striped table-hover\" ><thead><tr><th class=\"aggdate\" st=\"4\">"
								+ translateLabel(userContext, "Date")
								+

								"</th>"
								+

								"<th st=\"0\">Day</th>"
								+

								(showEachTransaction ? ("<th st=\"0\">" + translateLabel(userContext, "Purpose") + "</th>  "
										+

										"<th st=\"0\">" + translateLabel(userContext, userContext.getCustomerLabel()) + "</th>"
										+

										"<th st=\"0\" >" + translateLabel(userContext, userContext.getOfficeLocationLabel()) + "</th>")
										: "")

								+

								"<th st=\"0\">" + translateLabel(userContext, "Cash") + "</th>  "
								+

								"<th st=\"0\">" + translateLabel(userContext, "Bank") + "</th>  " +

								"<th st=\"0\">" + translateLabel(userContext, "Bank-POS") + "</th>  " +

								"<th st=\"0\">" + translateLabel(userContext, "Bank-Transfer") + "</th>  " +

								"<th st=\"0\">" + translateLabel(userContext, "Bank-Deposit") + "</th>  " +

								"<th st=\"0\">" + translateLabel(userContext, "Bank-Cheque") + "</th>  "
								+

								"<th st=\"0\">" + translateLabel(userContext, "Total") + "</th>  "
								+

								"</tr>"
								+

								"</thead>"
								+

								"<tbody>");

				// Grand totals per payment column for the footer; index i holds rows where
				// PaymentMode + BankPType equals i.
				double[] iTotals = new double[6];
				iTotals[0] = 0;
				iTotals[1] = 0;
				iTotals[2] = 0;
				iTotals[3] = 0;
				iTotals[4] = 0;
				iTotals[5] = 0;

				// Same six columns as iTotals, but cleared whenever the date changes, so each
				// subtotal row covers one date only.
				double[] iDateTotals = new double[6];
				iDateTotals[0] = 0;
				iDateTotals[1] = 0;
				iDateTotals[2] = 0;
				iDateTotals[3] = 0;
				iDateTotals[4] = 0;
				iDateTotals[5] = 0;
				// Sum of every row's converted amount for the current date, added whether or not
				// the row matched one of the six columns.
				double iDateRowTotal = 0;

				// write out the data

				String iLastDate = "";

				// Rows arrive sorted by the chosen date column, so all receipts of one date are
				// adjacent and a single pass can subtotal them; unsorted rows would split a date
				// into several subtotal rows.
				while (rs.next()) {
					// The empty check skips the first row, which has no previous date to close;
					// later, a changed date writes the subtotal row for iLastDate before this row
					// is counted.
					if (!iLastDate.isEmpty() && !iLastDate.equals(rs.getString(iDateObject))) {

						appendString(
								iBuffer,
								"<tr class=\""
										+ (showEachTransaction ? "bold1 ital" : "")
										+ "\">"
										+

										"<td>"
										+ (showEachTransaction ? "" : (toDisplayDate(iLastDate)))
										+ "</td>"
										+
										"<td>"
										+ (showEachTransaction ? "" : (DateRangeBuilder.dayNameOf(iLastDate, dbConnection) + ""))
										+ "</td>"
										+
										((showEachTransaction) ? ("<td>Total</td>"
												+ "<td></td><td></td>") : "")

										+

										"<td>"
										+ formatDoubleWithPrefix(iDateTotals[0], userContext.getCurrencyHtmlEntity())
										+ "</td>"
										+ "<td>"
										+ formatDoubleWithPrefix(iDateTotals[1], userContext.getCurrencyHtmlEntity())
										+ "</td>"
										+ "<td>"
										+ formatDoubleWithPrefix(iDateTotals[2],
												userContext.getCurrencyHtmlEntity())
										+ "</td>"
										+ "<td>"
										+ formatDoubleWithPrefix(iDateTotals[3],
												userContext.getCurrencyHtmlEntity())
										+ "</td>"
										+ "<td>"
										+ formatDoubleWithPrefix(iDateTotals[4],
												userContext.getCurrencyHtmlEntity())
										+ "</td>"
										+ "<td>"
										+ formatDoubleWithPrefix(iDateTotals[5], userContext.getCurrencyHtmlEntity())
										+ "</td>"
										+

										"<td>"
										+ formatDoubleWithPrefix(iDateRowTotal, userContext.getCurrencyHtmlEntity())
										+

										"</td>"
										+

										"</tr>");

						// mark off the new lines of this date
						if (showEachTransaction) {
							// The separator has 12 cells: five for Date, Day, Purpose, customer
							// and location, six for the payment columns, and one for Total.
							appendString(
									iBuffer,
									"<tr><td> </td><td> </td><td> </td><td> </td><td> </td>"
											+ "<td></td><td></td><td></td><td></td><td></td><td></td><td></td></tr>");
						}

						// null totals
						iDateRowTotal = 0;
						// Clearing happens after the subtotal row is written, so the current row
						// starts the new date's counts from zero.
						iDateTotals[0] = 0;
						iDateTotals[1] = 0;
						iDateTotals[2] = 0;
						iDateTotals[3] = 0;
						iDateTotals[4] = 0;
						iDateTotals[5] = 0;
					}
					// Set after the date-change check, so the comparison above always looks at the
					// previous row's date.
					iLastDate = rs.getString(iDateObject);

					// The transaction row opens with five descriptive cells, and the loop below
					// adds the six payment cells before the empty Total cell closes it.
					if (showEachTransaction) {
						appendString(
								iBuffer,
								"<tr><td>"
										+ formatDateWithFallback(userContext.timeZoneOffset, rs.getString(iDateObject), rs.getString("DateTime_"))
										+ "</td>"
										+

										"<td>"
										+ (DateRangeBuilder.dayNameOf((rs.getString(iDateObject)), dbConnection) + "")
										+ "</td>"
										+

										"<td>"
										+ sanitizeSimpleHtml(rs.getString("Purpose"))
										+ "</td>"
										+

										"<td>"
										+ rs.getString("CustomerID") + " : " + rs.getString("CustomerNameMerged")
										+ "</td>"
										+

										"<td>"
										+ rs.getString("LocationID") + " : " + rs.getString("OfficeLocation")
										+ "</td>");
					}

					// A row lands in exactly one column only when PaymentMode + BankPType falls in
					// 0 to 5. For example, PaymentMode 1 and BankPType 2 give index 3, the
					// Bank-Transfer column, and Amount 100 at ToGCRate 1.5 adds 150 there.
					for (int i = 0; i < 6; i++) {
						if (showEachTransaction) {
							appendString(
									iBuffer,
									"<td>"
											+ (i == rs.getInt("PaymentMode") + rs.getInt("BankPType")
													? formatDoubleWithPrefix(rs.getDouble("Amount") * rs.getFloat("ToGCRate"),
															userContext.getCurrencyHtmlEntity())
													: "") + "</td>");
						}

						// total balances
						if (i == rs.getInt("PaymentMode") + rs.getInt("BankPType")) {
							// Amounts are converted with ToGCRate before both totals, so every
							// column sums in the same converted currency.
							iTotals[i] += rs.getDouble("Amount") * rs.getFloat("ToGCRate");
							iDateTotals[i] += rs.getDouble("Amount") * rs.getFloat("ToGCRate");
						}
					}
					if (showEachTransaction) {
						appendString(iBuffer, "<td></td></tr>");
					}

					// Because this is outside the column loop, a row whose index is outside 0 to 5
					// still raises the date total but appears in no column.
					iDateRowTotal += rs.getDouble("Amount") * rs.getFloat("ToGCRate");
				}

				// one for the end
				appendString(
						iBuffer,
						"<tr class=\""
								+ (showEachTransaction ? "bold1 ital" : "")
								+ "\">"
								+

								"<td>"
								+ (showEachTransaction ? "" : toDisplayDate(iLastDate))
								+ "</td>"
								+
								"<td>"
								+ (showEachTransaction ? "" : DateRangeBuilder.dayNameOf(iLastDate, dbConnection) + "")
								+ "</td>"
								+
								((showEachTransaction) ? ("<td>Total</td>"
										+ "<td></td><td></td>") : "")

								+

								"<td>"
								+ formatDoubleWithPrefix(iDateTotals[0], userContext.getCurrencyHtmlEntity())
								+ "</td>"
								+
								"<td>"
								+ formatDoubleWithPrefix(iDateTotals[1], userContext.getCurrencyHtmlEntity())
								+ "</td>"
								+
								"<td>"
								+ formatDoubleWithPrefix(iDateTotals[2], userContext.getCurrencyHtmlEntity())
								+ "</td>"
								+
								"<td>"
								+ formatDoubleWithPrefix(iDateTotals[3], userContext.getCurrencyHtmlEntity())
								+ "</td>"
								+
								"<td>"
								+ formatDoubleWithPrefix(iDateTotals[4], userContext.getCurrencyHtmlEntity())
								+ "</td>"
								+
								"<td>"
								+ formatDoubleWithPrefix(iDateTotals[5], userContext.getCurrencyHtmlEntity())
								+ "</td>" +

								"<td>"
								+ formatDoubleWithPrefix(iDateRowTotal, userContext.getCurrencyHtmlEntity())
								+ "</td>" +

								"</tr>");

				// The closing subtotal is written even when the query returned no rows, and then
				// all its counters are still zero. The footer's last cell sums the six iTotals
				// only.
				rs.close();

				// write footer
				appendString(
						iBuffer,
						"</tbody>"
								+ "<tfoot><tr class=\"total\"><td>TOTALS</td><td></td>"
								+

								(showEachTransaction ? "<td></td><td></td><td></td>" : "")

								+

								"<td>"
								+ formatDoubleWithPrefix(iTotals[0], userContext.getCurrencyHtmlEntity())
								+ "</td>" + "<td>"
								+ formatDoubleWithPrefix(iTotals[1], userContext.getCurrencyHtmlEntity())
								+ "</td>" + "<td>"
								+ formatDoubleWithPrefix(iTotals[2], userContext.getCurrencyHtmlEntity())
								+ "</td>" + "<td>"
								+ formatDoubleWithPrefix(iTotals[3], userContext.getCurrencyHtmlEntity())
								+ "</td>"
								+ "<td>"
								+ formatDoubleWithPrefix(iTotals[4], userContext.getCurrencyHtmlEntity())
								+ "</td>" + "<td>"
								+ formatDoubleWithPrefix(iTotals[5], userContext.getCurrencyHtmlEntity())
								+ "</td>" + "<td>"
								+ formatDoubleWithPrefix(
										iTotals[0] + iTotals[1]
												+ iTotals[2]
												+ iTotals[3]
												+ iTotals[4]
												+ iTotals[5], userContext.getCurrencyHtmlEntity())
								+ "</td></tr>" + "</tfoot>" + "</table>" + "</div>");

				break;

			// These modes write nothing into iBuffer, so renderResponse gets an empty body.
			case 4:
			case 5:
				break;

			// The form's DateObject radios and showeachtransaction checkbox use the same parameter
			// names that modes 1 to 3 read back.
			default:

				writeSearchBox(iBuffer, userContext, iScriptURL);

				renderLocationSelect(iBuffer, userContext);

				// write the Start and stopdate input
				renderBlankDateRange(iBuffer, userContext);

				writeFormGroupField(iBuffer, userContext,
						translateLabel(userContext, "Date") + " " + translateLabel(userContext, "parameter") + " "
								+ translateLabel(userContext, "to") + " " + translateLabel(userContext, "use"),
						"<input rbig=\"1\" type=\"radio\" name=\""
								+ "DateObject"
								+ "\" value=\"DateTime\"  checked    />"
								+ translateLabel(userContext, "Value")
								+ " " + translateLabel(userContext, "Date")
								+ "  &nbsp;&nbsp;&nbsp;&nbsp;"
								+ "<input rbig=\"1\" type=\"radio\" name=\""
								+ "DateObject" + "\" value=\"DateTimeWritten\"  />"
								+ translateLabel(userContext, "Date") + " " + translateLabel(userContext, "Written") + " \n");

				renderCheckboxWithScript(iBuffer, userContext, "showeachtransaction", "1", "0", false,
						"Show transaction entries", null);

				writeFetchDataForm(iBuffer, userContext, iScriptURL);

		}

		// The page title is built from translated labels plus untranslated literal text, and
		// iRPMode is passed so the response knows which branch ran.
		renderResponse(request, response, dbConnection, userContext,
				translateLabel(userContext, "View") + " " + translateLabel(userContext, "Receipts")
						+ " By Payment Methods",
				iBuffer, iRPMode);
		return;
	}

	@Override
	public String getServletInfo() {
		return "Servlet/Page Sales_ReceiptViewPMethods";
	}

}
