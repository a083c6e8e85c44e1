/*
 * Builds a page that shows, for one user, the summed quotation, invoice and payment received
 * amounts over a date range, with a commission figure beside each. processRequest reads rpMode.
 * Modes 1 to 3 return an HTML table filled from the invoicep, invoice and receipts tables, with
 * either one row per date or one row per period from DateRangeBuilder. Modes 4 and 5 add nothing,
 * and any other value renders the search form plus a script that charts that table. Every path
 * ends in renderResponse with the same title, and escapeSqlValue quotes each request or period
 * value placed inside SQL literals.
 */
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * User sales curve - Lists per date or per period the quotation, invoice and
 * payment received amounts of one user, together with the commission on each.
 */
@WebServlet(name = "Fin_UserSalesCurve", urlPatterns = { "/Fin_UserSalesCurve", "/Fin_UserSalesCurve.jsp" })
public class UserSalesCurveServlet extends BaseServlet {
	// The page is rendered and access is checked before any content is built; the HTML collected
	// in salexInnerHtml is handed to renderResponse at the end.
	@Override
	public void processRequest(final HttpServletRequest request, final HttpServletResponse response,
			final MySqlDatabase salexDb, final UserContext salexUser) {
		// Page basic Information

		renderPage(request, response, salexUser, salexDb);
		// Check the permission
		hasModuleAccess(request, salexUser, salexDb, "71", true);
		// Basic parameters (variables)
		final String salexpageName = getScriptName(request);
		// Collects the body HTML for whichever mode runs; it stays empty for modes 4 and 5.
		final StringBuilder salexInnerHtml = new StringBuilder();

		// rpMode 4 and 5 produce no body, 1 to 3 produce the data table, and any other value falls
		// through to the search form.
		final int rpMode = getIntParam(request, "rpMode");
		switch (rpMode) {
			case 4:
			case 5:
				break;
			case 1:
			case 2:
			case 3: {
				// Data table mode

				final String salexStartDate = getStartDateFilter(request, salexUser);
				final String salexStopDate = getStopDateFilter(request, salexUser);
				// Currency option 1 is used unless the request supplies CurrencyOption.
				int salexCurrencyOption = 1;
				if (isNotNullString(getParamString(request, "CurrencyOption"))) {
					salexCurrencyOption = getCurrencyOption(request);
				}

				// The script name serves as the id prefix of the result table, so the table id is
				// the page name followed by charttable.
				final String salexCurrencyInput = getScriptName(request);

				// SQL fragment appended right after each summed amount expression in the queries
				// below, so the currency option shapes every total.
				final String salexPtableCurrencyID = getCurrencyColumnSql(salexCurrencyOption);

				// Percentage commission; it stays 0 when no Commission parameter is given, which
				// makes every commission column show 0.00.
				double salexCommission = 0;
				if (isNotNullString(getParamString(request, "Commission"))) {
					salexCommission = getAbsDoubleParam(request, "Commission");
				}

				// Escaped here because it is embedded between single quotes in every filter below.
				final String salexUserID = escapeSqlValue(getParamString(request, "UserID"));

				String salexRfilter = "";
				String salexRangeStart;
				// A blank start or stop date falls back to the marker UTC_DATE(); the per-date
				// branch replaces the marker with the actual current UTC date before quoting it.
				if (isBlank(salexStartDate)) {
					salexRangeStart = "UTC_DATE()";
				} else {
					salexRangeStart = salexStartDate;
				}
				String salexRangeStop;
				if (isBlank(salexStopDate)) {
					salexRangeStop = "UTC_DATE()";
				} else {
					salexRangeStop = salexStopDate;
				}

				// Date column used for filtering (value date or written date)
				String salexRemode = "DateTime";
				// Only the exact value DateTimeWritten switches the filter column; anything else
				// keeps DateTime, so the column name inserted unquoted into the SQL is always one
				// of these two.
				if (isNotBlank(getParamString(request, "DateObject"))
						&& "DateTimeWritten".equals(getSanitizedParam(request, "DateObject"))) {
					salexRemode = "DateTimeWritten";
				}

				if (isNotNullString(getParamString(request, "Currency"))) {
					getAbsIntParam(request, "Currency");
				}

				salexUser.getCurrencyId();

				// The header order fixes the cell order of every row below: date, then quotation
				// amount and commission, invoice amount and commission, and payment received
				// amount and commission.
				appendString(salexInnerHtml, "<table class=\"table table-condensed table-striped table-hover\" id=" + "\"" + salexCurrencyInput + "charttable" + "\">" + "<thead>" + "<tr>"
								+ "<th>" + translateLabel(salexUser, "Date") + "</th>"
								+ "<th>" + translateLabel(salexUser, salexUser.getQuotationLabel()) + " "
								+ translateLabel(salexUser, "Amount") + "</th>"
								+ "<th>" + translateLabel(salexUser, "Commission on") + " "
								+ translateLabel(salexUser, salexUser.getQuotationLabel()) + "</th>"
								+ "<th>" + translateLabel(salexUser, salexUser.getInvoiceLabel()) + " "
								+ translateLabel(salexUser, "Amount") + "</th>"
								+ "<th>" + translateLabel(salexUser, "Commission on") + " "
								+ translateLabel(salexUser, salexUser.getInvoiceLabel()) + "</th>"
								+ "<th>" + translateLabel(salexUser, "Payment Received") + " "
								+ translateLabel(salexUser, "Amount") + "</th>"
								+ "<th>" + translateLabel(salexUser, "Commission on") + " "
								+ translateLabel(salexUser, "Payment Received") + "</th>"
								+ "</tr>"
								+ "</thead>"
								+ "<tbody>");
				// A blank Grouping parameter means one row per date from a single query; otherwise
				// one query runs for each period.
				if (isBlank(getParamString(request, "Grouping"))) {
					// No grouping: one row per date
					QueryResult la;
					// Without this swap, the literal text UTC_DATE() would be placed inside quotes
					// in the BETWEEN filter and compared as a string.
					if (equalsIgnoreCaseNullable(salexRangeStart, "UTC_DATE()")) {
						salexRangeStart = getUtcDateString();
					}
					if (equalsIgnoreCaseNullable(salexRangeStop, "UTC_DATE()")) {
						salexRangeStop = getUtcDateString();
					}

					// COMMIT MAIN FILTERS:
					salexRfilter = " and `UserID`='" + salexUserID + "'" + " and `" + salexRemode + "` BETWEEN '"
							+ escapeSqlValue(salexRangeStart) + "' and '" + escapeSqlValue(salexRangeStop) + "'";

					// Each inner select puts its sum in its own column and zero in the other two.
					// After the union, the outer sums therefore keep the invoicep, invoice and
					// receipts totals apart, grouped by date in ascending order. The condition
					// where 1 >0 lets the filter begin with and.
					la = salexDb.query("\t select `Date`"
							+ "\t\t\t,ifnull(sum(`Data`.`Amount0`),0) AS `Amount0`"
							+ "\t\t\t,ifnull(sum( `Data`.`Amount` ),0) AS `Amount`"
							+ "\t\t\t,ifnull(sum(`Data`.`Amount2`),0) AS `Amount2`" + " from (select" + "`ID`,"
							+ "ifnull(sum((`Total`+`Vat`)" + salexPtableCurrencyID + "),0) AS `Amount0`," + "0 AS `Amount`, "
							+ "0 AS `Amount2`, " + "Date( `" + salexRemode + "` ) AS `Date` " + " from `" + "invoicep" + "`"
							+ " where 1 >0 " + salexRfilter + "" + "union select" + "`ID`," + "0 AS `Amount0`, "
							+ "ifnull(sum((`Total`+`Vat`)" + salexPtableCurrencyID + "),0) AS `Amount`,"
							+ "0 AS `Amount2`, " + "Date( `" + salexRemode + "` ) AS `Date` " + " from `" + "invoice" + "`"
							+ " where 1 >0 " + salexRfilter + "" + "union SELECT\t" + "`ID`," + "0 AS `Amount0`, "
							+ "0 AS `Amount`," + "ifnull(sum(`Amount`" + salexPtableCurrencyID + "),0)  AS `Amount2`, "
							+ "Date( `" + salexRemode + "` ) AS `Date` " + " from `" + "receipts" + "`" + " where 1 >0 "
							+ salexRfilter + "" + "\t\t\t) as `Data` GROUP BY `Data`.`Date`\t  "
							+ "     ORDER BY `Data`.`Date` ASC\t ");
					// Dates whose three totals are all zero are skipped; each commission is the
					// amount times Commission/100, so an invoice total of 1500 with Commission 5
					// shows 1500.00 and 75.00.
					while (la.next()) {
						if (la.getDouble("Amount0") != 0.0D || la.getDouble("Amount") != 0.0D
								|| la.getDouble("Amount2") != 0.0D) {
							appendString(salexInnerHtml, "<tr><td>" + la.getString("Date") + "</td>"
									+ "<td>" + formatNumber(la.getDouble("Amount0"),2) + "</td>"
									+ "<td>" + formatNumber(la.getDouble("Amount0") * (salexCommission / 100),2) + "</td>"
									+ "<td>" +  formatNumber(la.getDouble("Amount"),2) + "</td>"
									+ "<td>" + formatNumber(la.getDouble("Amount") * (salexCommission / 100),2)  + "</td>"
									+ "<td>" + formatNumber(la.getDouble("Amount2"),2) + "</td>"
									+ "<td>" + formatNumber(la.getDouble("Amount2") * (salexCommission / 100),2)  + "</td>"
									+ "</tr>");

						}
					}
					// Releases the result after all dates have been read.
					la.close();
				}

				else {
					// Grouping selected: one row per period
					QueryResult la;
					String lfilter;

					DateRangeBuilder labels;
					String grouping;
					String[] finalLabels;
					String[] finalStartDates;
					String[] finalEndDates;
					grouping = getParamString(request, "Grouping");

					// DateRangeBuilder splits the range by the chosen grouping into three parallel
					// arrays, holding a label, a start date and an end date for each period, which
					// the loop below reads by the same index.
					labels = new DateRangeBuilder(salexRangeStart, salexRangeStop, grouping, salexDb);
					finalLabels = labels.getLabels();
					finalStartDates = labels.getStartDates();
					finalEndDates = labels.getEndDates();
					// clear runs only after the three arrays have been fetched; everything below
					// reads just these local references.
					labels.clear();
					// The label count bounds the loop and is used to index the start and end
					// arrays as well.
					final int finalLabelCount = lengthOf(finalLabels);

					for (int labelIndex = 0; labelIndex < finalLabelCount; labelIndex++) {
						// Same user and date-column filter as the per-date branch, but bounded by
						// this period's start and end dates.
						lfilter = " and `UserID`='" + salexUserID + "'" + " and `" + salexRemode + "` BETWEEN '"
								+ escapeSqlValue(finalStartDates[labelIndex]) + "'" + "  and '" + escapeSqlValue(finalEndDates[labelIndex]) + "'";

						// With no GROUP BY, the outer select folds the whole period into one
						// aggregate row, which is labelled with the period label rather than a
						// date.
						la = salexDb.query("\t select "
								+ "\t\t\tifnull(sum(`Data`.`Amount0`),0) AS `Amount0`"
								+ "\t\t\t,ifnull(sum( `Data`.`Amount` ),0) AS `Amount`"
								+ "\t\t\t,ifnull(sum(`Data`.`Amount2`),0) AS `Amount2`" + " from (select" + "`ID`,"
								+ "ifnull(sum((`Total`+`Vat`)" + salexPtableCurrencyID + "),0) AS `Amount0`," + "0 AS `Amount`, "
								+ "0 AS `Amount2`, " + "Date( `" + salexRemode + "` ) AS `Date` " + " from `" + "invoicep" + "`"
								+ " where 1 >0 " + lfilter + "" + "union select" + "`ID`," + "0 AS `Amount0`, "
								+ "ifnull(sum((`Total`+`Vat`)" + salexPtableCurrencyID + "),0) AS `Amount`,"
								+ "0 AS `Amount2`, " + "Date( `" + salexRemode + "` ) AS `Date` " + " from `" + "invoice" + "`"
								+ " where 1 >0 " + lfilter + "" + "union SELECT\t" + "`ID`," + "0 AS `Amount0`, "
								+ "0 AS `Amount`," + "ifnull(sum(`Amount`" + salexPtableCurrencyID + "),0)  AS `Amount2`, "
								+ "Date( `" + salexRemode + "` ) AS `Date` " + " from `" + "receipts" + "`" + " where 1 >0 "
								+ lfilter + "" + "\t\t\t) as `Data`  ");
						// Reads that single aggregate row; ifnull makes each sum 0 instead of null
						// when the period has no records.
						la.next();
						// A period whose three totals are all zero adds no row, the same rule as
						// in the per-date branch.
						if (la.getDouble("Amount0") != 0.0D || la.getDouble("Amount") != 0.0D
								|| la.getDouble("Amount2") != 0.0D) {
							appendString(salexInnerHtml, "<tr><td>" + finalLabels[labelIndex] + "</td>"
									+ "<td>" + formatNumber(la.getDouble("Amount0"),2) + "</td>"
									+ "<td>" + formatNumber(la.getDouble("Amount0") * (salexCommission / 100),2) + "</td>"
									+ "<td>" +  formatNumber(la.getDouble("Amount"),2) + "</td>"
									+ "<td>" + formatNumber(la.getDouble("Amount") * (salexCommission / 100),2)  + "</td>"
									+ "<td>" + formatNumber(la.getDouble("Amount2"),2) + "</td>"
									+ "<td>" + formatNumber(la.getDouble("Amount2") * (salexCommission / 100),2)  + "</td>"
									+ "</tr>");
						}
						// Each period's result is closed before the next period's query opens.
						la.close();
					}
				}
				
				// Closes the table in both branches, even when no row was added.
				appendString(salexInnerHtml, "</tbody></table>");
				
				break;
			}

			// Form mode: the search box receives a callback naming pU.ps.<page>.drawchart, the
			// function defined by the script at the end of this branch.
			default:
				// Search box in action

				writeSearchBox(salexInnerHtml, salexUser, salexpageName, new String[] { "callback", "pU.ps." + salexpageName + ".drawchart" });
				appendCurrencyOption(salexInnerHtml, salexUser, salexpageName);
				// The user picker and the Commission field are prefilled from the request when
				// those parameters are present; otherwise they start empty.
				renderPopupPicker(salexInnerHtml, salexUser, "userpicker", "UserID",
						isNotNullString(getParamString(request, "UserID")) ? getSanitizedParam(request, "UserID") : "",
						translateLabel(salexUser, salexUser.getUserLabel()) + "-ID", new String[0]);
				renderTextInput(
						salexInnerHtml, 
						salexUser, 
						"Commission", 
						isNotNullString(getParamString(request, "Commission")) ? getSanitizedParam(request, "Commission") : "", 
						translateLabel(salexUser, "Percentage Commission"));
				renderBlankDateRange(salexInnerHtml, salexUser);
				// A radio pair that feeds the DateObject parameter, which the data mode reads into
				// salexRemode; DateTime is checked by default.
				writeFormGroupField(
						salexInnerHtml, 
						salexUser, 
						translateLabel(salexUser, "Date") + " " + translateLabel(salexUser, "parameter") + " "+ translateLabel(salexUser, "to") + " " + translateLabel(salexUser, "use"), 
						"<input rbig=\"1\" type=\"radio\" name=\"DateObject\" value=\"DateTime\"  checked    />" + translateLabel(salexUser, "Value") + " " + translateLabel(salexUser, "Date") + "  &nbsp;&nbsp;&nbsp;&nbsp;"
			                       +"<input rbig=\"1\" type=\"radio\" name=\"DateObject\" value=\"DateTimeWritten\"  />" + translateLabel(salexUser, "Date") + " " + translateLabel(salexUser, "Written") + " \n"
						
						);
				// The selected value returns to the data mode as the Grouping parameter, where a
				// blank value means one row per date.
				writeFormGroupField(
						salexInnerHtml, 
						salexUser, 
						translateLabel(salexUser, "Aggregate By"), 
						"<select class=\"form-control\" name=\"Grouping\" id=\"" + salexpageName + "Grouping\">"
								+ buildFrequencyOptions(salexUser)
								+ "</select>"
						);
				writeFetchDataForm(salexInnerHtml, salexUser, salexpageName);
				// drawchart draws an area chart from the first table inside the page's datatarget
				// element into its charttarget element. The width is 96 percent of the enclosing
				// container, with a floor of 700, so a 1000 pixel container gives 960 and a 600
				// pixel one gives 700. The height is 500, and the y title gains the currency name
				// when the CurrencyID field is non-empty.
				appendString(salexInnerHtml, "\n" + 
				     "     <script> \t\t\t\t   pU.ps."+salexpageName+".drawchart=function()\n"
				    +"\t{\t\t\t\n"
				    +"\t//alert('Draw chart caled');\n"
				    +"var titleY='Amount';\n"
				    +"\tif($$$('"+salexpageName+"CurrencyID')!=\"\") titleY+=' "+salexUser.getInvoiceLabel()+"('+getelementattr($$('"+salexpageName+"CurrencyID'),'valuename')+')';\n" 
				    +"\t\n"
				    +"var par=$('#"+salexpageName+"charttarget');\n"
				    +"var ctable=$('#"+salexpageName+"datatarget');\n"
				    +"ctable.prepend('                      <h3 class=\"name underline\">"+translateLabel(salexUser, "Chart Table")+"</h3>  ');\n"
				    +"var ccc='.mdicell-body';" +
				    "if(pU.isbhtml) ccc='.content';" +
				    "var w=filter(par.parents(ccc).eq(0).css('width'))*0.96;" +
				    " if(w<700) w=700;" +
				    "var h=500;" +
				    " drawAreaChart(\n"
				    +"\t\t\t\t$('table',$('#"+salexpageName+"datatarget')).eq(0)\n"
				    +"\t\t\t\t,par.attr('id')\n"
				    +"\t\t\t\t,w\n"
				    +"\t\t\t\t,h\n"
				    +"\t\t\t\t,titleY\n"
				    +"\t\t\t\t,'Date'\n"
				    +"\t\t\t\t,'User '+UserPreferences[\"SalesLabel\"]+' Curve'\n"
				    +"\t\t\t\t\n"
				    +"\t\t\t\t);\n"
				    +"\t\t}\n"
				    +"</script>  \n"
						);
				
			break;
		}

		// Shared by every mode; for example, a user label of Agent gives Agents followed by the
		// translated Sales Curve.
		final String pageTitle = salexUser.getUserLabel() + "s " + translateLabel(salexUser, "Sales Curve");
		renderResponse(request, response, salexDb, salexUser, pageTitle, salexInnerHtml, rpMode);
	}

	/**
	 * Escapes a value for use inside a single-quoted SQL literal.
	 */
	private static String escapeSqlValue(final String value) {
		// A null value is returned unchanged, as null.
		if (value == null) {
			return null;
		}
		// Backslashes are doubled first and then single quotes, so a'b becomes a''b and a\b
		// becomes a\\b, which keeps the value inside its single-quoted literal.
		return value.replace("\\", "\\\\").replace("'", "''");
	}
	 
	/**
	 * Gets a short description of the servlet.
	 *
	 * @return A {@code String} containing the servlet description.
	 */
	@Override
	public String getServletInfo() {
		// Fixed description that matches the servlet name in the annotation.
		return "Servlet/Page Fin_UserSalesCurve";
	}
	 
}
