/*
 * Builds a raw-material usage comparison. In the default mode it outputs a search form (material
 * multi-picker, location, currency, date range and grouping) plus a script that draws a line chart
 * from the returned table. In modes 1 to 3, given a comma-separated list of numeric material IDs,
 * it splits the date range into periods with DateRangeBuilder, then counts and names the
 * materials. It then runs one summed-quantity query per period and material. The result is a grid
 * with period labels down the first column and material names across the first row, passed through
 * removeZeroRows and written as a table.
 */
import java.util.HashMap;
import java.util.Map;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet(name = "RawM_DemandCompare", urlPatterns = {
		"/RawM_DemandCompare",
		"/RawM_DemandCompare.jsp"
})
public class RawMaterialDemandCompareServlet extends BaseServlet {

    @Override
    public void processRequest(HttpServletRequest request, HttpServletResponse response, MySqlDatabase mdb, UserContext user) {

        renderPage(request, response, user, mdb);

        hasModuleAccess(request, user, mdb, "123", true);

        String pagename = getScriptName(request);
        String sql = "";
        StringBuilder results = new StringBuilder();
        int rpMode = getIntParam(request, "rpMode");

        switch (rpMode) {
            case 1:
            case 2:
            case 3:
                //Serve user

                String RawMaterialID = getParamString(request, "RawMaterialID");

                int linecount = 0;

                // This location filter is replaced at the next check whenever a LocationID
                // parameter is present.
                String LocationID = buildLocationFilter(request, user, mdb);

                String startDate = getStartDateFilter(request, user);
                String stopDate = getStopDateFilter(request, user);  // Use current day if not set

                // A missing start or stop date defaults to today's UTC date, so with neither given
                // both ends fall on the same day.
                if (isBlank(startDate)) {
                    startDate = getUtcDateString();
                }
                if (isBlank(stopDate)) {
                    stopDate = getUtcDateString();
                }

                //Process Currency
                int CurrencyID = 0;

                if (isNotNullString(getParamString(request, "Currency"))) {
                    CurrencyID = getAbsIntParam(request, "Currency");
                }

                // An explicit LocationID parameter overrides the value from buildLocationFilter,
                // and it is read through the sanitizing getter.
                if (isNotNullString(getParamString(request, "LocationID"))) {
                    LocationID = getSanitizedParam(request, "LocationID");
                }

                // Only a plain list of numeric IDs is put into the queries
                if (isNotBlank(RawMaterialID) && RawMaterialID.matches("[0-9,\\s]+")) {


                    String startDate_ = (startDate);
                    String stopDate_ = (stopDate);

                    // Grouping defaults to "0". Its options come from buildFrequencyOptions in the
                    // form.
                    String grouping = getParamString(request, "Grouping");
                    if (isBlank(grouping)) {
                        grouping = "0";
                    }

                    // The three arrays are parallel, so index a in each refers to the same period.
                    // They are read before clear() is called.
                    DateRangeBuilder dates = new DateRangeBuilder(startDate_, stopDate_, grouping, mdb);
                    String[] dateTitles = dates.getLabels();
                    String[] ssd = dates.getStartDates();
                    String[] esd = dates.getEndDates();
                    dates.clear();



                    QueryResult rs;
                    int itemscount;
                    int timeframes;
                    // The count sizes the arrays. IN matches each existing row once, so for the
                    // list "3,3,9" where only 3 exists, itemscount is 1.
                    sql = " select count(`ID`) as `Data` from `rawmaterials` where `ID` in (" + RawMaterialID + ")";
                    rs = mdb.query(sql);
                    rs.next();
                    itemscount = rs.getInt("Data");
                    timeframes = lengthOf(dateTitles);
                    rs.close();

                    // Row 0 holds headers and column 0 holds period labels. For example, 4 periods
                    // and 2 materials give a 5×3 grid.
                    String[][] sData = new String[timeframes + 1][itemscount + 1];

                    String itemname = "";
                    String[] items = new String[itemscount];
                    sData[0][0] = "Dates";
                    // floor starts at -1 and is incremented before each use, so the first name
                    // lands in column 1. It relies on this query returning as many rows as the
                    // count above, since both use the same IN list.
                    int floor;
                    floor = -1;

                    sql = " select `ID`, `Name`" +
                            " from `rawmaterials` where `ID` in (" + RawMaterialID + ")";
                    rs = mdb.query(sql);
                    while (rs.next()) {
                        floor++;
                        items[floor] = rs.getString("ID");
                        sData[0][floor + 1] = rs.getString("Name");

                    }
                    rs.close();

                    // One query runs per period and material; for example, 12 periods and 5
                    // materials mean 60 queries.
                    for (int a = 0; a < timeframes; a++) {
                        sData[a + 1][0] = dateTitles[a];

                        for (int a2 = 0; a2 < itemscount; a2++) {
                            itemname = items[a2];

                            // The LocationID key is added only when the filter is non-blank. The
                            // other four keys are always set for the current period and material.
                            Map qsconfig = new HashMap<>();
                            if (isNotBlank(LocationID)) {
                                qsconfig.put("LocationID", LocationID);
                            }
                            qsconfig.put("RawMaterialID", itemname);
                            qsconfig.put("startDate", ssd[a]);
                            qsconfig.put("stopDate", esd[a]);
                            qsconfig.put("DateObject", "DateTime");
                            // ifnull turns a period with no matching rows into 0 rather than NULL.
                            // The rest of the query comes from buildRawMaterialsUsedQuery.
                            sql = "select ifnull(sum( `Qty` ),0) AS `Qty`  " + SqlQueries.buildRawMaterialsUsedQuery(false, "0", qsconfig);


                            rs = mdb.query(sql);
                            rs.next();

                            double q2 = (rs.getDouble("Qty"));
                            q2 = 1 * q2;

                            // The double is stored as text, so 0 becomes "0.0" and 12.5 becomes
                            // "12.5".
                            sData[a + 1][a2 + 1] = "" + q2;

                            rs.close();
                        }
                    }

                    appendTable(results, removeZeroRows(sData));
                }

            // Cases 1 to 3 fall through to this shared break. When the ID list failed the pattern,
            // for example "3;7", they add nothing to results.
            case 4:
            case 5:

                break;
            //render
            default:

                // The search box is given the name of the chart function that the script appended
                // below defines.
                writeSearchBox(results, user, pagename, new String[]{"callback", "pU.ps." + pagename + ".drawchart"});
                renderMultiSelectPicker(results, user, "rawmaterialpicker", "RawMaterialID", "", translateLabel(user, user.getMaterialLabel()) + "(s)", false);
                renderLocationSelect(results, user);

                appendCurrencyFields(results, user, pagename);
                renderBlankDateRange(results, user);

                writeFormGroupField(results, user, translateLabel(user, "Aggregate By"), "<select class=\"form-control\" name=\"Grouping\" " +
                        "id=\"" + pagename + "Grouping\">" +
                        buildFrequencyOptions(user) +
                        "</select>");

                writeFetchDataForm(results, user, pagename);

                // The script charts the first table inside the data target. Its width is 96% of
                // the enclosing cell, raised to at least 700: a 1000px cell gives 960, while a
                // 600px cell gives 576 and is raised to 700. The height is fixed at 500. The Y
                // title gets " Used " appended when the currency field is not empty.
                appendString(results, "                  <script> " +
                        "\t\t\t\t   pU.ps." + pagename + ".drawchart=function()\n" +
                        "\t{\t\t\t\n" +
                        "\t//alert('Draw chart caled');\n" +
                        "\t//return;\n" +
                        "\tvar titleY='Qty';\n" +
                        "\tif($$$('" + pagename + "CurrencyID')!=\"\") titleY+=' Used ';\n" +
                        "var par=$('#" + pagename + "charttarget');\n" +
                        "var ctable=$('#" + pagename + "datatarget');\n" +
                        "ctable.prepend('<h3 class=\"name underline\">" + translateLabel(user, "Chart Table") + "</h3>  ');\n"
                        + "var ccc='.mdicell-body';"
                        + "if(pU.isbhtml) ccc='.content';"
                        + "var w=filter(par.parents(ccc).eq(0).css('width'))*0.96;"
                        + " if(w<700) w=700;"
                        + "var h=500;"
                        + "  drawLineChart(\n" +
                        "\t\t\t\t$('table',$('#" + pagename + "datatarget')).eq(0)\n" +
                        "\t\t\t\t," + "par.attr('id')\n" +
                        "\t\t\t\t,w\n" +
                        "\t\t\t\t,h\n" +
                        "\t\t\t\n" +
                        "\t\t\t\t,titleY\n" +

                        "\t\t\t\t,'" + "Date" + "'\n" +
                        "\t\t\t\t,'" + translateLabel(user, user.getMaterialLabel()) + " Usage Comparison'\n" +
                        "\t\t\t\t\n" +
                        "\t\t\t\t);\n" +
                        "\t\t}\n" +
                        "</script>  \n");

                break;
        }

        // Every branch renders here, with the translated material label joined to the translated
        // title text.
        renderResponse(request, response, mdb, user, translateLabel(user, user.getMaterialLabel()) + translateLabel(user, "Usage Comparison"), results, rpMode);

    }

    @Override
    public String getServletInfo() {
        return "Servlet/Page RawM_DemandCompare";
    }

}
