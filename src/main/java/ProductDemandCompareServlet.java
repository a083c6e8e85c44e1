/*
 * Compares how many units of each chosen product were in demand across a date range split into
 * periods. The default mode renders the search form and a script that draws a line chart from the
 * returned table. Modes 1 to 3 build that table, with one row per period and one column per
 * product, where each cell is a summed quantity. Modes 4 and 5 produce no content. All output
 * collects in bud and is sent by renderResponse.
 */
import java.util.HashMap;
import java.util.Map;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet(name = "Prod_DemandCompare", urlPatterns = {"/Prod_DemandCompare", "/Prod_DemandCompare.jsp"})

public class ProductDemandCompareServlet extends BankedCashServlet {

    @Override
    public void processRequest(HttpServletRequest request, HttpServletResponse response, MySqlDatabase db, UserContext user) {

        renderPage(request, response, user, db);
        hasModuleAccess(request, user, db, "97", true);
        String scriptname = this.getScriptName(request);
        StringBuilder bud = new StringBuilder();

        int rpMode = this.getIntParam(request, "rpMode");

        switch (rpMode) {

            case 1:
            case 2:
            case 3: {

                // ProductID is reduced to a comma list of digit-only IDs, so " 4, x,17" becomes
                // "4,17". The list is pasted into the IN clauses below.
                String ProductID = joinNumericIds(getParamString(request, "ProductID"));


                // A LocationID request parameter, when present, replaces this filter value.
                String LocationID = this.buildLocationFilter(request, user, db);

                String startDate = this.getStartDateFilter(request, user);
                String stopDate = this.getStopDateFilter(request, user);

                // A blank start or stop date becomes today's UTC date, so with both blank the
                // range is a single day.
                if (isBlank(startDate)) {
                    startDate = getUtcDateString();
                }
                if (isBlank(stopDate)) {
                    stopDate = getUtcDateString();
                }

                if (isNotNullString(getParamString(request, "Currency"))) {
                    getAbsIntParam(request, "Currency");
                }
                if (isNotNullString(getParamString(request, "LocationID"))) {
                    LocationID = getSanitizedParam(request, "LocationID");
                }

                // With no valid product IDs the branch emits nothing.
                if (isNotBlank(ProductID)) {

                    String StartDate = startDate;
                    String StopDate = stopDate;
                    // A blank Grouping becomes "0". DateRangeBuilder turns the range and grouping
                    // into three parallel arrays of labels, start dates and end dates, which are
                    // read before clear() is called.
                    String Grouping = getParamString(request, "Grouping");
                    if (isBlank(Grouping)) {
                        Grouping = "0";
                    }

                    DateRangeBuilder dd = new DateRangeBuilder(StartDate, StopDate, Grouping, db);
                    String[] startDatesArray = dd.getLabels();
                    String[] StartDatesArray = dd.getStartDates();
                    String[] StopDatesArray = dd.getEndDates();
                    dd.clear();

                    QueryResult ChkDD = null;

                    // The count sizes the table as [periods + 1][products + 1]. For 3 periods and
                    // 2 products that is 4 by 3, with row 0 holding headers and column 0 holding
                    // date labels.
                    ChkDD = db.executeQuery(" select count(`ID`) as `Data` from `products` where `ID` in (" + (ProductID) + ")");
                    ChkDD.next();
                    int chks = ChkDD.getInt("Data");
                    int cols = lengthOf(startDatesArray);
                    ChkDD.close();

                    String[][] myTable_Str;
                    myTable_Str = new String[cols + 1][chks + 1];
                    String[] myTable_ProductID;
                    myTable_ProductID = new String[chks];
                    String cLabel = "Dates";

                    myTable_Str[0][0] = cLabel;

                    {

                        // Headers and IDs are filled in the order the rows arrive. pcount starts
                        // at -1 so the first product lands at index 0. This relies on this query
                        // returning as many rows as the count above.
                        ChkDD = db.executeQuery(" select `ID`, `Name` from `products` where `ID` in (" + (ProductID) + ")");
                        int pcount = -1;
                        while (ChkDD.next()) {
                            pcount += 1;
                            myTable_ProductID[pcount] = ChkDD.getString("ID");
                            String PName = ChkDD.getString("Name");
                            myTable_Str[0][pcount + 1] = PName;
                        }
                        ChkDD.close();
                    }

                    // One query runs per cell, so 3 periods and 2 products mean 6 queries.
                    for (int index = 0; index < cols; index++) {

                        myTable_Str[index + 1][0] = startDatesArray[index];

                        for (int index2 = 0; index2 < chks; index2++) {

                            String item = myTable_ProductID[index2];
                            String ItemID = item;

                            // LocationID goes into the filter map only when non-blank. Each query
                            // is narrowed to one product and one period's start and stop dates.
                            Map map = new HashMap<>();
                            if (isNotBlank(LocationID)) {
                                map.put("LocationID", LocationID);
                            }

                            map.put("ProductID", ItemID);
                            map.put("startDate", StartDatesArray[index]);
                            map.put("stopDate", StopDatesArray[index]);
                            map.put("DateObject", "DateTime");

                            // ifnull makes a period with no matching rows yield 0 instead of NULL.
                            QueryResult ChkD = db.executeQuery("select ifnull(sum( `Qty` ),0) AS `Qty` , " + SqlQueries.buildProformaAmountQuery(false, false, map));

                            ChkD.next();

                            myTable_Str[index + 1][index2 + 1] = (ChkD.getInt("Qty") * 1) + "";

                            ChkD.close();

                        }
                    }

                    this.appendTable(bud, removeZeroRows(myTable_Str));
                }

                break;
            }
            case 4:
            case 5:
                break;
            default: {

                // The search box callback names pU.ps.<scriptname>.drawchart, which is defined by
                // the script below.
                writeSearchBox(bud, user, scriptname, new String[]{"callback", "pU.ps." + scriptname + ".drawchart"});

                this.renderMultiSelectPicker(bud, user, "productpicker", "ProductID", "", this.translateLabel(user, user.getProductLabel()) + "(s)", false, new String[]{});

                this.appendCurrencyFields(bud, user, scriptname);

                this.renderBlankDateRange(bud, user);
                this.writeFormGroupField(bud, user, translateLabel(user, "Aggregate By"),
                        "<select class=\"form-control\" name=\"Grouping\" id=\"" + scriptname + "Grouping\">"
                                + this.buildFrequencyOptions(user)
                                + "</select>");

                this.writeFetchDataForm(bud, user, scriptname);
                // The Y title is "Qty", plus the chosen currency's name when one is selected. The
                // chart width is 96% of the enclosing container but at least 700 pixels, the
                // height is 500, and the data comes from the first table in the data target.
                this.appendString(bud, "                  <script> \t\t\t\t   pU.ps." + scriptname + ".drawchart=function()\n"
                        + "\t{\t\t\t\n"
                        + "\t//alert('Draw chart caled');\n"
                        + "\t//return;\n"
                        + "\tvar titleY='Qty';\n"
                        + "\tif($$$('" + scriptname + "CurrencyID')!=\"\") titleY+=' Invoiced ('+getelementattr($$('" + scriptname + "CurrencyID'),'valuename')+')';\n"
                        + "var par=$('#" + scriptname + "charttarget');\n"
                        + "var ctable=$('#" + scriptname + "datatarget');\n"
                        + "ctable.prepend('                      <h3 class=\"name underline\">" + translateLabel(user, "Chart Table") + "</h3>  ');\n"
                        + "var ccc='.mdicell-body';if(pU.isbhtml) ccc='.content';var w=filter(par.parents(ccc).eq(0).css('width'))*0.96; if(w<700) w=700;"
                        + "var h=500;"
                        + "  drawLineChart(\n"
                        + "\t\t\t\t$('table',$('#" + scriptname + "datatarget')).eq(0)\n"
                        + "\t\t\t\t,par.attr('id')\n"
                        + "\t\t\t\t,w\n"
                        + "\t\t\t\t,h\n"
                        + "\t\t\t\n"
                        + "\t\t\t\t,titleY\n"
                        + "\t\t\t\t,'Date'\n"
                        + "\t\t\t\t,'" + user.getProductLabel() + "s Demand Comparison'\n"
                        + "\t\t\t\t\n"
                        + "\t\t\t\t);\n"
                        + "\t\t}\n"
                        + "</script>  \n");
            }//default
        }//switch

        this.renderResponse(request, response, db, user, "" + user.getProductLabel() + "s " + translateLabel(user, " Demand Comparison"), bud, rpMode);

    }
    // Splits on commas, trims each part and keeps only digit-only parts, joined with commas. For
    // example "3, 07 ,a,12" gives "3,07,12", keeping leading zeros. Null or no valid parts gives
    // an empty string.
    private static String joinNumericIds(String ids) {
        StringBuilder sb = new StringBuilder();
        if (ids != null) {
            for (String part : ids.split(",")) {
                String id = part.trim();
                if (id.matches("\\d+")) {
                    if (sb.length() > 0) {
                        sb.append(',');
                    }
                    sb.append(id);
                }
            }
        }
        return sb.toString();
    }

    @Override
    public String getServletInfo() {
        return "Servlet/Page Prod_DemandCompare";
    }
}
