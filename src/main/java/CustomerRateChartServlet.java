/*
 * Serves a customer's invoice totals by date for charting. With rpMode 1 to 3 it validates the
 * customer id and, without access id 244, checks that the user registered that customer. It then
 * renders an HTML table of date and amount rows, either one row per invoice DateTime over a single
 * range or one row per labelled period from DateRangeBuilder. Modes 4 and 5 add nothing, and any
 * other mode renders the search form plus a script that draws an area chart from that table. All
 * output goes into one buffer passed to renderResponse, and any Throwable is rethrown unchecked.
 */
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet(name = "Cust_Rate", urlPatterns = { "/Cust_Rate", "/Cust_Rate.jsp" })
public class CustomerRateChartServlet extends BankedCashServlet {

	@Override
	public void processRequest(HttpServletRequest request,
			HttpServletResponse response, MySqlDatabase db, UserContext user) {
		try {
			renderPage(request, response, user, db);
			hasModuleAccess(request, user, db, "67", true);

			final String scriptName = getScriptName(request);
			StringBuilder sb = new StringBuilder();
			int rpMode = getIntParam(request, "rpMode");

			switch (rpMode) {
			case 1:
			case 2:
			case 3:
				String t = "0";
				if (isNotNullString(getParamString(request, "t"))) {
					t = getParamString(request, "t");
				} else if (isBlank(t)) {
					t = "0";
				}
				// A blank id and a non-numeric id raise the same message, which is caught at the
				// end of the method and rethrown.
				final String customerId = getParamString(request, "CustomerID");
				if (isBlank(customerId)) {
					throw new Exception(user.getCustomerLabel() + " not specified");
				}
				// Only a numeric id may go into the queries
				if (!customerId.trim().matches("-?\\d+")) {
					throw new Exception(user.getCustomerLabel() + " not specified");
				}
				// When no customer row matches both the id and the user's UserID, an error reply
				// is appended and the method returns without calling renderResponse.
				if (!user.hasAccessId(244)) {
					// Check that the customer was registered by this user
					String myQuery = "SELECT * FROM `customers`"
							+ " where `ID`=" + customerId + ""
							+ " and `UserID`=" + user.getUserId();
					QueryResult myResult = db.executeQuery(myQuery);
					if (!myResult.next()) {
						user.setError("You are not allowed to view info for the specified record");
						appendReply(sb, user, null);
						return;
					}
				} // End ownership validation

				// Blank filters fall back to the SQL token UTC_DATE(). In the ungrouped path that
				// token is replaced by a date string before quoting; in the grouped path it is
				// handed to DateRangeBuilder as is.
				String startDate, stopDate;
				startDate = getStartDateFilter(request, user);
				stopDate = getStopDateFilter(request, user);
				if (isBlank(startDate)) {
					startDate = "UTC_DATE()";
				}
				if (isBlank(stopDate)) {
					stopDate = "UTC_DATE()";
				}

				appendString(sb, "<table class=\"table table-condensed table-striped table-hover\" id=\""
						+ scriptName + "charttable\">" + "<thead>" + "<tr>"
						+ "    <th>" + this.translateLabel(user, "Date") + "</th>"
						+ "    <th>" + this.translateLabel(user, user.getInvoiceLabel()) + " "
						+ this.translateLabel(user, "Amount") + "</th>" + "</tr>"
						+ "</thead>" + "<tbody>");

				if (isBlank(getParamString(request, "Grouping"))) { // Not grouping
																	// but one range
					if (equalsIgnoreCaseNullable(startDate, "UTC_DATE()")) {
						startDate = getUtcDateString();
					} // if
					if (equalsIgnoreCaseNullable(stopDate, "UTC_DATE()")) {
						stopDate = getUtcDateString();
					} // if
					final String condition = "" + " and `CustomerID`='"
							+ customerId + "' and `DateTime` BETWEEN '"
							+ startDate + "' and '" + stopDate + "'";

					// Amounts are (Total + Vat) multiplied by ToGCRate and summed. Grouping is by
					// the full DateTime, so two invoices at different times on the same day give
					// two rows with the same Date label.
					QueryResult qR = db.executeQuery("" + "\t\t\t"
							+ " select Date( `DateTime` ) AS `Date` ,"
							+ "ifnull(sum( (`Total` + `Vat`)*`ToGCRate` ),0) "
							+ "AS `Amount` from `invoice` where 1 >0 " + condition
							+ "" + "GROUP BY `DateTime`" + "" + ""
							+ "ORDER BY `DateTime` ASC\t ");
					while (qR.next()) {
						// Rows whose Amount reads as 0 through getInt are left out of the table.
						if (qR.getInt("Amount") == 0) {
							continue;
						}
						appendString(
								sb,
								"<tr><td>"
										+ qR.getString("Date")
										+ "</td><td>"
										+ this.formatNumber(
												qR.getDouble("Amount"), 2)
										+ "</td></tr>");
					} // while
					qR.close();
				} else { // User selected grouping option(for multiple ranges)
					String grouping = getParamString(request, "Grouping");
					DateRangeBuilder drG = null;
					// The three arrays are read before clear() and are indexed in step, so
					// labels[i] belongs to the range from startDates[i] to endDates[i].
					drG = new DateRangeBuilder(startDate, stopDate, grouping, db);
					String[] labels = drG.getLabels();
					String[] startDates = drG.getStartDates();
					String[] endDates = drG.getEndDates();
					drG.clear();
					for (int sn = 0, sn2 = lengthOf(labels); sn < sn2; sn++) {
						String condition = "" + " and `CustomerID`='"
								+ customerId + "' and `DateTime` BETWEEN '"
								+ startDates[sn] + "'" + " and '" + endDates[sn]
								+ "'";

						// Each period needs its own aggregate query. With SUM and no GROUP BY, SQL
						// returns exactly one row, which is why next() is called without a check.
						QueryResult qR = db.executeQuery(" select "
								+ "ifnull(sum( (`Total` + `Vat`)*`ToGCRate` ),0) "
								+ "AS `Amount` FROM `invoice` where 1 >0 "
								+ condition);
						qR.next();
						if (qR.getInt("Amount") != 0) {
							appendString(
									sb,
									"<tr><td>"
											+ labels[sn]
											+ "</td><td>"
											+ this.formatNumber(
													qR.getDouble("Amount"), 2)
											+ "</td></tr>");
							qR.close();
						}
					} // for
				} // end else
				appendString(sb, "</tbody></table>");
				break;
			case 4:
			case 5:
				break;
			default:
				// Passes pU.ps.<scriptName>.drawchart as the callback, the same function the
				// script further down defines.
				writeSearchBox(sb, user, scriptName, new String[] { "callback",
						"pU.ps." + scriptName + ".drawchart", });

				// Pre-fills the picker with the sanitized ID parameter when one is sent, otherwise
				// leaves it empty.
				renderPopupPicker(sb, user, "customerpicker", "CustomerID",
						(isNotNullString(getParamString(request, "ID")) ? getSanitizedParam(
								request, "ID") : ""), this.translateLabel(user,
								user.getCustomerLabel())
								+ "-ID", new String[] {});

				renderBlankDateRange(sb, user);
				this.writeFormGroupField(
								sb,
								user,
								this.translateLabel(user, "Aggregate By"),
								"<select class=\"form-control\" name=\"Grouping\" id=\""
										+ scriptName
										+ "Grouping\">"
										+ buildFrequencyOptions(user)
										+ "</select>");

				writeFetchDataForm(sb, user, scriptName);
				// The script charts the first table inside the datatarget element. It uses 96% of
				// the enclosing panel's width with a 700 px minimum and a 500 px height, so a 600
				// px panel gives 576, which is raised to 700.
				appendString(sb,
								"                      <script> \t\t\t\t   pU.ps."
										+ scriptName
										+ ".drawchart=function()\n"
										+ "\t{\t\t\t\n"
										+ "\t//alert('Draw chart caled');\n"
										+ "var par=$('#"
										+ scriptName
										+ "charttarget');\n"
										+ "var ctable=$('#"
										+ scriptName
										+ "datatarget');\n"
										+ "ctable.prepend('                      <h3 class=\"name underline\">"
										+ this.translateLabel(user, "Chart Table")
										+ "</h3>  ');\n"
										+ "var ccc='.mdicell-body';"
										+ "if(pU.isbhtml) ccc='.content';"
										+ "var w=filter(par.parents(ccc).eq(0).css('width'))*0.96;"
										+ " if(w<700) w=700;"
										+ "var h=500;"
										+ "drawAreaChart(\n"
										+ "\t\t\t\t$('table',$('#"
										+ scriptName
										+ "datatarget')).eq(0)\n"
										+ "\t\t\t\t,par.attr('id')\n"
										+ "\t\t\t\t,w\n"
										+ "\t\t\t\t,h\n"
										+ "\t\t\t\t,'Amount ("
										+ user.getCurrencyName()
										+ ")'\n"
										+ "\t\t\t\t,'Date'\n"
										+ "\t\t\t\t,'"
										+ user.getPatronizationLabel()
										+ "Rate Analysis  '\n"
										+ "\t\t\t\t);\n"
										+ "\t\t}\n"
										+ "</script>  \n");
				break;
			} // end switch

			renderResponse(request, response, db, user, user.getCustomerLabel()
					+ " " + user.getPatronizationLabel() + " "
					+ this.translateLabel(user, "Rate Analysis"), sb, rpMode);
		} catch (Throwable undeclared) {
			// processRequest declares no checked exceptions, so checked and unchecked failures
			// alike leave through this rethrow.
			throw sneakyRethrow(undeclared);
		}
	}

	@Override
	public String getServletInfo() {
		return "Servlet/Page Cust_Rate";
	}

	// Rethrows a checked exception without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyRethrow(Throwable thrown) throws T {
		// The cast to the type variable T is unchecked and erased, so no cast happens at runtime
		// and the original throwable propagates. The RuntimeException return type only lets
		// callers write throw sneakyRethrow(...).
		throw (T) thrown;
	}
}
