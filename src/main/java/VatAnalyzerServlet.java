/*
 * Builds a VAT analysis page that sums the Vat column of the invoice table for each period of a
 * date range, optionally limited to one location. processRequest switches on rpMode. Modes 1 to 3
 * fill a two-column table of period label and VAT amount, running one query per period. Modes 4
 * and 5 add nothing, and any other value shows the search form and a script that draws a line
 * chart from that table. The stop date is capped at today's UTC date, and DateRangeBuilder
 * supplies the periods, whose dates pass through escapeSqlValue before entering the SQL.
 */
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * VAT Analyzer
 */
@WebServlet(name = "Fin_VATAnalyzer", urlPatterns = { "/Fin_VATAnalyzer", "/Fin_VATAnalyzer.jsp" })
public class VatAnalyzerServlet extends BaseServlet {
	
	/**
	 * Processes the incoming HTTP request and builds the Fin_VATAnalyzer page response.
	 *
	 * @param salexRequest a request for a resource from a web-page-based client (e.g. browser).
	 * @param salexResponse a response from an HTTP server (e.g. the GET response for a GET request)
	 */
	@Override
	public void processRequest(final HttpServletRequest  salexRequest, final HttpServletResponse salexResponse, 
		                                     final MySqlDatabase salexDb, final UserContext  salexUser) {
		// Page basic Information

		renderPage(salexRequest, salexResponse, salexUser, salexDb);
		// Check the permission
		hasModuleAccess(salexRequest, salexUser, salexDb, "73", true);
		// Basic parameters (variables)
		final String salexpageName = getScriptName(salexRequest);
		// Body HTML for the chosen mode; it stays empty for modes 4 and 5.
		final StringBuilder salexInnerHtml = new StringBuilder();

		// Modes 4 and 5 build nothing, 1 to 3 build the table, and any other value builds the
		// search form.
		final int rpMode = getIntParam(salexRequest, "rpMode");
		switch (rpMode) {
			case 4:
			case 5:
				break;
			case 1:
			case 2:
			case 3: {

				// Getting the right parameters dates
				String salexStartDate = getStartDateFilter(salexRequest, salexUser);
				String salexStopDate = getStopDateFilter(salexRequest, salexUser);

				// Currency option 2 is the default on this page unless CurrencyOption is given.
				int salexCurrencyOption = 2;
				if (isNotNullString(getParamString(salexRequest, "CurrencyOption"))) {
					salexCurrencyOption = getCurrencyOption(salexRequest);
				}

				getScriptName(salexRequest);

				// A blank start or stop date becomes today's UTC date, so an empty form covers
				// just today.
				if (isBlank(salexStartDate)) {
					salexStartDate = getUtcDateString();
				}
				if (isBlank(salexStopDate)) {
					salexStopDate = getUtcDateString();
				}

				// The stop date never goes past today
				final String todayDate = getUtcDateString();
				// When isBefore reports today as earlier than the stop date, the stop date is
				// replaced by today; for example, a stop date a month ahead becomes today, while a
				// past stop date is kept.
				if (DateRangeBuilder.isBefore(todayDate, salexStopDate)) {
					salexStopDate = todayDate;
				}

				if (isNotNullString(getParamString(salexRequest, "Currency"))) {
					getAbsIntParam(salexRequest, "Currency");
				}

				// ONLY if user selected one specific location
				final String loc_id = buildLocationFilter(salexRequest, salexUser, salexDb);

				// The user's currency id, used here only to name the currency in the amount
				// header.
				final int myCurrency = salexUser.getCurrencyId();
				// SQL fragment appended to the summed Vat expression, chosen by the currency
				// option.
				final String pt_ID1 = getCurrencyColumnSql(salexCurrencyOption);

				final String startDate = salexStartDate;
				final String stopDate = salexStopDate;
				String grouping = getParamString(salexRequest, "Grouping");
				// A blank grouping is passed to DateRangeBuilder as 0.
				if (isBlank(grouping)) {
					grouping = "0";
				}

				DateRangeBuilder labels;
				String[] finalLabels;
				String[] finalStartDates;
				String[] finalEndDates;
				// Returns parallel arrays of labels, start dates and end dates for the periods;
				// they are fetched before clear is called and are indexed together below.
				labels = new DateRangeBuilder(startDate, stopDate, grouping, salexDb);
				finalLabels = labels.getLabels();
				finalStartDates = labels.getStartDates();
				finalEndDates = labels.getEndDates();
				labels.clear();
				final int labels_length = lengthOf(finalLabels);

				// Table data: header row plus one row per period; first column holds the period label
				final int columnCount = 2;
				// One header row plus one row per period, so 3 periods give 4 rows of 2 cells;
				// column 0 holds the labels and each later column holds one entry of sourceTables.
				final String[][] tableData = new String[labels_length + 1][columnCount];
				// One source table per data column; with columnCount 2, the single entry is
				// invoice.
				final String[] sourceTables = new String[columnCount - 1];
				tableData[0][0] = "Dates";
				sourceTables[0] = "invoice";
				tableData[0][1] = "Amount (" + salexUser.getCurrencyNameById(myCurrency) + ")";
				final int sourceCount = lengthOf(sourceTables);

				// The outer loop walks the periods and the inner loop walks the source tables, and
				// each cell is filled by its own query.
				for (int labelIndex = 0; labelIndex < labels_length; labelIndex++) {
					tableData[labelIndex + 1][0] = finalLabels[labelIndex];
					for (int sourceIndex = 0; sourceIndex < sourceCount; sourceIndex++) {
						final String vaT = "";
						final String sourceTable = sourceTables[sourceIndex];
						// vaT is an empty prefix, so the filter begins with the period's BETWEEN
						// on DateTime; the condition where 1 >0 lets it start with and.
						String full_whichever = vaT + " and `DateTime` BETWEEN '" + escapeSqlValue(finalStartDates[labelIndex]) + "'"
								+ " and '" + escapeSqlValue(finalEndDates[labelIndex]) + "'";
						// The location condition is added only when buildLocationFilter returned a
						// non-blank value, which limits each sum to that location.
						if (isNotBlank(loc_id)) {
							full_whichever = full_whichever + " and   `LocationID` = '" + loc_id + "'";
						}

						// Sums Vat, with the currency fragment appended, over the period; ifnull
						// turns a period with no rows into 0.
						final QueryResult la = salexDb.query(" select ifnull(sum( `Vat`" + pt_ID1 + "),0) AS `Amount` FROM `"
								+ sourceTable + "` where 1 >0 " + full_whichever);
						la.next();
						// Stored as text with two decimals; a zero sum still fills its cell, so
						// every period keeps its row.
						tableData[labelIndex + 1][sourceIndex + 1] = formatNumber(la.getDouble("Amount"), 2);
						// Each result is closed before the next cell's query runs.
						la.close();
					}
				}

				// buildHtmlTable turns the header row and the period rows into the HTML table that
				// the chart script later reads.
				appendString(salexInnerHtml, buildHtmlTable(tableData));

				break;
			}
		// Form mode: the search box receives a callback naming pU.ps.<page>.drawchart, which is
		// defined by the script at the end of this branch.
		default:
				// Search box in action

				writeSearchBox(salexInnerHtml, salexUser, salexpageName,
						new String[] { "callback", "pU.ps." + salexpageName + ".drawchart" });
				writeDefaultFormControls(salexInnerHtml, salexUser, salexpageName);
				renderBlankDateRange(salexInnerHtml, salexUser);
				renderLocationSelect(salexInnerHtml, salexUser);
				// The value selected here reaches the data mode as Grouping, where a blank choice
				// becomes 0.
				writeFormGroupField(
						salexInnerHtml, 
						salexUser, 
						translateLabel(salexUser, "Aggregate By"), 
						"<select class=\"form-control\" name=\"Grouping\" id=\"" + salexpageName + "Grouping\">"
								+ buildFrequencyOptions(salexUser)
								+ "</select>"
						);
				writeFetchDataForm(salexInnerHtml, salexUser, salexpageName);
				
				// drawchart draws a line chart from the first table in datatarget. The width is 96
				// percent of the container with a floor of 700, so a 900 pixel container gives
				// 864, and the height is 500. The y title gains the currency name when CurrencyID
				// has a value.
				appendString(salexInnerHtml, "                       <script> \t\t\t\t   pU.ps."+salexpageName+".drawchart=function()\n"
				    +"\t{\t\t\t\n"
				    +"\t//alert('Draw chart caled');\n"
				    +"\t//return;\n"
				    +"\tvar titleY='Amount';\n"
				    +"\tif($$$('"+salexpageName+"CurrencyID')!=\"\") titleY+=' ('+getelementattr($$('"+salexpageName+"CurrencyID'),'valuename')+')';\n" 
				    +"var par=$('#"+salexpageName+"charttarget');\n"
				    +"var ctable=$('#"+salexpageName+"datatarget');\n"
				    +"ctable.prepend('                      <h3 class=\"name underline\">"+translateLabel(salexUser, "Chart Table")+"</h3>  ');\n"
				    +"var ccc='.mdicell-body';" +
				    "if(pU.isbhtml) ccc='.content';" +
				    "var w=filter(par.parents(ccc).eq(0).css('width'))*0.96;" +
				    " if(w<700) w=700;" +
				    "var h=500;" +
				    " drawLineChart(\n"
				    +"\t\t\t\t$('table',$('#"+salexpageName+"datatarget')).eq(0)\n"
				    +"\t\t\t\t,par.attr('id')\n"
				    +"\t\t\t\t,w\n"
				    +"\t\t\t\t,h\n"
				    +"\t\t\t\n"
				    +"\t\t\t\t,titleY\n"
				    +"\t\t\t\t,'Date'\n"
				    +"\t\t\t\t,'VAT Analyzer'\n"
				    +"\t\t\t\t\n"
				    +"\t\t\t\t);\n"
				    +"\t\t}\n"
				    +"</script>    \n"
				    );

			break;
		}

	// The same translated title is used for every mode.
	final String pageTitle = translateLabel(salexUser, "VAT Analysis");

		renderResponse(salexRequest, salexResponse, salexDb, salexUser, pageTitle, salexInnerHtml, rpMode);
		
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
		// becomes a\\b inside the quoted literal.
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
		return "Servlet/Page Fin_VATAnalyzer";
	}
}
