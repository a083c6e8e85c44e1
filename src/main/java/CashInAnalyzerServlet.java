/*
 * Builds a payment-receipts analysis page that works in two passes. With rpMode 1 to 3 it splits
 * the requested date range into periods and sums `receipts`.`Amount` for each period. The sum goes
 * into one total column, or into one column per chosen expense category or subcategory, and the
 * result is written out as a table. With rpMode 4 or 5 it adds nothing. With any other mode it
 * writes the filter form and a script defining pU.ps.<scriptName>.drawchart, which the search box
 * receives as its callback and which charts that table. toQuotedList turns the multi-select ID
 * values into the list used in the SQL IN clauses.
 */
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet(name = "Fin_CashINAnalyzer", urlPatterns = {"/Fin_CashINAnalyzer", "/Fin_CashINAnalyzer.jsp"})
public class CashInAnalyzerServlet extends BaseServlet {

    @Override
    public void processRequest(HttpServletRequest request, HttpServletResponse response, MySqlDatabase db, UserContext userContext) {
        renderPage(request, response, userContext, db);
        hasModuleAccess(request, userContext, db, "68", true);
        String scriptName = getScriptName(request);
        StringBuilder builder = new StringBuilder();
        // rpMode picks the branch: 1 to 3 compute the data table, 4 and 5 produce an empty body,
        // and every other value renders the filter form.
        int rpMode = getIntParam(request, "rpMode");

        switch (rpMode) {
            case 4:
            case 5:
                break;
            case 1:
            case 2:
            case 3:
                String startDate = getStartDateFilter(request, userContext);
                String stopDate = getStopDateFilter(request, userContext);
                // The currency option defaults to 2 unless a CurrencyOption parameter is sent, and
                // getCurrencyColumnSql turns it into the fragment placed right after `Amount`
                // inside each SUM.
                int currencyOption = 2;
                if (isNotNullString(getParamString(request, "CurrencyOption"))) {
                    currencyOption = getCurrencyOption(request);
                }
                scriptName = getScriptName(request);
                String[][] table = null;
                int colCount = 0;
                String query = null;
                String where = null;
                // A blank start or stop date becomes today's UTC date, so a request with neither
                // covers just the current day.
                if (isBlank(startDate)) {
                    startDate = getUtcDateString();
                }
                if (isBlank(stopDate)) {
                    stopDate = getUtcDateString();
                }
                String currentDate = getUtcDateString();
                // A stop date later than today is pulled back to today, so no periods after the
                // current date are generated or queried.
                if (DateRangeBuilder.isBefore(currentDate, stopDate)) {
                    stopDate = currentDate;
                }
                if (isNotNullString(getParamString(request, "Currency"))) {
                    getAbsIntParam(request, "Currency");
                }
                // When the location filter comes back non-blank, every SUM query below is
                // restricted to that `LocationID`.
                String location = buildLocationFilter(request, userContext, db);
                int homeCurrencyID = userContext.getCurrencyId();
                String targetColumn = getCurrencyColumnSql(currencyOption);
                String grouping = getParamString(request, "Grouping");
                if (isBlank(grouping)) {
                    grouping = "0";
                }
                // The builder splits the range by the Grouping value, which is "0" when absent.
                // The labels, start dates and end dates arrays are parallel, with one entry per
                // table row.
                DateRangeBuilder dateRange = new DateRangeBuilder(startDate, stopDate, grouping, db);
                String[] portionLabels = dateRange.getLabels();
                String[] portionStarts = dateRange.getStartDates();
                String[] portionEnds = dateRange.getEndDates();
                dateRange.clear();
                dateRange = null;
                // This is the default layout: a header row plus one row per period, the "Dates"
                // label column plus one amount column, and a single slot in catIDArray.
                colCount = 2;
                int rowCount = lengthOf(portionLabels);
                table = new String[rowCount + 1][colCount];
                String[] catIDArray = new String[colCount - 1];
                table[0][0] = "Dates";
                boolean perCategory = false;

                // Per-category mode starts on whenever isNotNullString accepts the
                // Category_SubCategoryName value. It is switched off again below if that value is
                // neither CategoryID nor SubCategoryID, or if no IDs were picked.
                if (isNotNullString(getParamString(request, "Category_SubCategoryName"))) {
                    perCategory = true;
                }
                String groupingField = null;
                String catColumn = null;
                if (perCategory) {
                    // groupingField is used twice: it is compared against CategoryID or
                    // SubCategoryID, and it is then used as the `receipts` column name in each
                    // cell's WHERE clause.
                    groupingField = getSanitizedParam(request, "Category_SubCategoryName");
                    if (equalsIgnoreCaseNullable(groupingField, "CategoryID")) {
                        catColumn = "expense_category";
                        query = toQuotedList(getParamValues(request, "CategoryIDs[]"));
                    } else if (equalsIgnoreCaseNullable(groupingField, "SubCategoryID")) {
                        catColumn = "expense_subcategory";
                        query = toQuotedList(getParamValues(request, "SubCategoryIDs[]"));
                    } else {
                        perCategory = false;
                    }
                    // An unrecognised grouping leaves query null, and no selected IDs leaves it
                    // empty; either way the page falls back to the single total column.
                    if (isBlank(query)) {
                        perCategory = false;
                    }
                    if (perCategory) {
                        // The count query sizes the table before the names are read. For example,
                        // three selected IDs that all exist give colCount 3, a table with 4
                        // columns ("Dates" plus three names) and a catIDArray of length 3.
                        QueryResult categoryResult = db.executeQuery(" select count(`ID`) as `Data` from `" + catColumn + "` where `ID` in (" + query + ")");
                        categoryResult.next();
                        colCount = categoryResult.getInt("Data");
                        categoryResult.close();
                        table = new String[rowCount + 1][colCount + 1];
                        catIDArray = new String[colCount];
                        table[0][0] = "Dates";
                        QueryResult nameResult = db.executeQuery(" select `ID`, `Name` from `" + catColumn + "` where `ID` in (" + query + ")");
                        // catIndex starts at -1 and is incremented before use, so the first row
                        // fills catIDArray[0] and header column 1. Both arrays share the row
                        // order, which is how each column is later paired with its ID.
                        int catIndex = -1;
                        while (nameResult.next()) {
                            catIndex++;
                            catIDArray[catIndex] = nameResult.getString("ID");
                            table[0][catIndex + 1] = nameResult.getString("Name");
                        }
                        nameResult.close();
                    }
                }
                // Outside per-category mode, catIDArray[0] holds the currency entity only so that
                // the inner loop runs once. The ID is not read in that case, since the category
                // condition is added only when perCategory is true.
                if (!perCategory) {
                    catIDArray[0] = userContext.getCurrencyEntityById(homeCurrencyID);
                    table[0][1] = "Amount (" + userContext.getCurrencyEntityById(homeCurrencyID) + ")";
                }
                int resultSize = lengthOf(catIDArray);
                // One SUM query runs per period and value column, so 12 periods with 3 categories
                // issue 36 queries.
                for (int portionIndex = 0; portionIndex < rowCount; portionIndex++) {
                    table[portionIndex + 1][0] = portionLabels[portionIndex];
                    for (int resultIndex = 0; resultIndex < resultSize; resultIndex++) {
                        where = "";
                        if (perCategory) {
                            String selectedCategoryID = catIDArray[resultIndex];
                            where += " and `" + groupingField + "`='" + selectedCategoryID + "'";
                        }
                        where += " and `DateTime` BETWEEN '" + portionStarts[portionIndex] + "'" + " and '" + portionEnds[portionIndex] + "'";
                        if (isNotBlank(location)) {
                            where += " and   `LocationID` = '" + location + "'";
                        }
                        // ifnull turns a period with no matching receipts into 0 instead of NULL,
                        // so every cell gets a number.
                        QueryResult receiptResult = db.executeQuery(" select ifnull(sum( `Amount`" + targetColumn + ") ,0) AS `Amount` FROM `receipts` where 1 >0 " + where);
                        // An aggregate query without GROUP BY returns exactly one row, so a single
                        // next() call is enough before reading it.
                        receiptResult.next();
                        table[portionIndex + 1][resultIndex + 1] = formatNumber(receiptResult.getDouble("Amount"), 2);
                        receiptResult.close();
                    }
                }
                // The whole array, header row included, goes through removeZeroRows before
                // appendTable writes it into the builder for the chart script to read.
                table = removeZeroRows(table);
                appendTable(builder, table);
                break;

            default:
                // The callback pair names the drawchart function that the script at the end of
                // this branch assigns.
                writeSearchBox(builder, userContext, scriptName, new String[]{"callback", "pU.ps." + scriptName + ".drawchart"});
                renderDateRange(request, builder, userContext);//write date selector
                renderLocationSelect(builder, userContext);
                appendCurrencyFields(builder, userContext, scriptName);//write the currency selector
                // The radio values "", CategoryID and SubCategoryID are the strings the data
                // branch tests. Each click shows the matching grouping div and hides the other
                // one.
                writeFormGroupField(builder, userContext, translateLabel(userContext, "Group By"),
                        "<span>"
                        + "<input rbig=\"1\" type=\"radio\" name=\"Category_SubCategoryName\" value=\"\" checked=\"checked\" onclick=\"$('#" + scriptName + "SubCategoryGrouping').hide('slow');$('#" + scriptName + "CategoryGrouping').hide('slow')\" />"
                        + translateLabel(userContext, "None")
                        + "</span>"
                        + "&nbsp;&nbsp;&nbsp;&nbsp;"
                        + "<span>"
                        + "<input rbig=\"1\" type=\"radio\" name=\"Category_SubCategoryName\" value=\"CategoryID\" onclick=\"$('#" + scriptName + "SubCategoryGrouping').hide('slow');$('#" + scriptName + "CategoryGrouping').show('slow')\" />"
                        + translateLabel(userContext, "Category")
                        + "</span>"
                        + "&nbsp;&nbsp;&nbsp;&nbsp;"
                        + "<span>"
                        + "<input rbig=\"1\" type=\"radio\" name=\"Category_SubCategoryName\" value=\"SubCategoryID\" onclick=\"$('#" + scriptName + "CategoryGrouping').hide('slow'); $('#" + scriptName + "SubCategoryGrouping').show('slow')\"  />"
                        + translateLabel(userContext, "SubCategory") + "</span>");

                // This hidden block holds the CategoryIDs[] multi-select, which the Category radio
                // reveals and which Fin_ExpensesCategorygetter.jsp fills.
                appendString(builder, "          <div id=\"" + scriptName + "CategoryGrouping\"  style=\"display:none;\">");

                writeFormGroupField(builder, userContext, translateLabel(userContext, "Select Categories"),
                        "<select class=\"form-control select2\" name=\"CategoryIDs[]\" id=\"" + scriptName + "CategoryID2\" multiple=\"multiple\" size=\"10\"></select><script> pU.geturl('Fin_ExpensesCategorygetter.jsp?rpMode=1','" + scriptName + "CategoryID2')</script>");

                appendString(builder,
                        "          </div>"
                        + "     \n"
                        + "<div id=\"" + scriptName + "SubCategoryGrouping\" style=\"display:none;\">");

                // This category select has no name attribute, so it is not submitted. Its onchange
                // loads the subcategory multi-select, whose SubCategoryIDs[] name is the parameter
                // the server reads.
                writeFormGroupField(builder, userContext, translateLabel(userContext, "Category"),
                        "<select class=\"form-control\" id=\"" + scriptName + "CategoryID\"\n"
                        + "onchange=\"pU.geturl('Fin_ExpensesSubCategorygetter.jsp?rpMode=1&CategoryID='+this.value,'" + scriptName + "SubCategoryID');\"\n"
                        + " ></select><script> pU.geturl('Fin_ExpensesCategorygetter.jsp?rpMode=1','" + scriptName + "CategoryID')</script>");

                writeFormGroupField(builder, userContext, translateLabel(userContext, "Select SubCategories"),
                        "<select class=\" form-control select2\" name=\"SubCategoryIDs[]\" id=\"" + scriptName + "SubCategoryID\" multiple=\"multiple\" size=\"10\" ></select>");

                appendString(builder,
                        "</div>");
                // The chosen frequency is sent as Grouping and passed to DateRangeBuilder.
                writeFormGroupField(builder, userContext, translateLabel(userContext, "Aggregate By"),
                        "<select class=\"form-control\" name=\"Grouping\" id=\"" + scriptName + "Grouping\">"
                        + buildFrequencyOptions(userContext)
                        + "</select>");

                writeChartDataTargets(builder, userContext, scriptName);//add the chart table.
                // drawchart charts the first table inside the data target. The width is 96% of the
                // enclosing container with a minimum of 700, so a 1000px container gives 960 and a
                // 600px one gives 576, which is raised to 700. The height is fixed at 500, and the
                // Y title gains the currency valuename when a currency is chosen.
                appendString(builder,
                        "                     \n"
                        + "     <script> \t\t\t\t   pU.ps." + scriptName + ".drawchart=function()\n"
                        + "\t{\t\t\t\n"
                        + "\tvar titleY='Amount';\n"
                        + "\tif($$$('" + scriptName + "CurrencyID')!=\"\") titleY+=' Received ('+getelementattr($$('" + scriptName + "CurrencyID'),'valuename')+')';\n"
                        + "var par=$('#" + scriptName + "charttarget');\n"
                        + "var ctable=$('#" + scriptName + "datatarget');\n"
                        + "ctable.prepend('                      <h3 class=\"name underline\">" + translateLabel(userContext, "Chart Table") + "</h3>  ');\n"
                        + "var ccc='.mdicell-body';"
                        + "if(pU.isbhtml) ccc='.content';"
                        + "var w=filter(par.parents(ccc).eq(0).css('width'))*0.96;"
                        + " if(w<700) w=700;"
                        + "var h=500;"
                        + " drawLineChart(\n"
                        + "\t\t\t\t$('table',$('#" + scriptName + "datatarget')).eq(0)\n"
                        + "\t\t\t\t,par.attr('id')\n"
                        + "\t\t\t\t,w\n"
                        + "\t\t\t\t,h\n"
                        + "\t\t\t\t,titleY\n"
                        + "\t\t\t\t,'Date'\n"
                        + "\t\t\t\t,'" + "Payment Received Analyzer'\n"
                        + "\t\t\t\t\n"
                        + "\t\t\t\t);\n"
                        + "\t\t}\n"
                        + "</script>  \n");
                break;
        }
        // Every branch ends here, including the empty 4 and 5 case, passing the builder and the
        // translated page title.
        renderResponse(request, response, db, userContext, translateLabel(userContext, "Payment Receipts Analyzer"), builder, rpMode);
    }

    // Each value is passed through escapeSql, wrapped in single quotes and joined with commas. For
    // example {"3","7"} becomes '3','7', while a null or empty array gives an empty string, which
    // turns per-category mode off.
    private String toQuotedList(String[] values) {
        StringBuilder list = new StringBuilder();
        if (values != null) {
            for (String value : values) {
                if (list.length() > 0) {
                    list.append(",");
                }
                list.append("'").append(escapeSql(value)).append("'");
            }
        }
        return list.toString();
    }

    @Override
    public String getServletInfo() {
        return "Servlet/Page Fin_CashINAnalyzer";
    }
}
