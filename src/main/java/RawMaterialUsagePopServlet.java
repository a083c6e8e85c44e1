/*
 * Serves a raw-material stock picker popup. With an rpMode outside 1 to 5 it writes a search form
 * for ID, Name and WareHouse. With rpMode 1 to 3 it builds a stock query from those fields and the
 * user's location, runs one page of it, and writes the rows as an HTML table (1), as XML (2) or
 * not at all (3). rpMode 4 and 5 write no body. In every case the builder is passed to
 * renderResponse at the end.
 */
import java.util.HashMap;
import java.util.Map;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet(name = "RawM_UsageItemsPop", urlPatterns = {"/RawM_UsageItemsPop", "/RawM_UsageItemsPop.jsp"})
public class RawMaterialUsagePopServlet extends BaseServlet {

    @Override
    public void processRequest(HttpServletRequest request, HttpServletResponse response, MySqlDatabase dB, UserContext userContext) {

        renderPage(request, response, userContext, dB);

        getScriptName(request);//Current Page info

        // Empty string used as the default for every absent search parameter, so the isNotBlank
        // checks below drop those filters.
        String sqlWhere = "";
        StringBuilder responseOutput = new StringBuilder();
        QueryResult rs = null;
        String id = "";
        String name = "";
        int rpMode = getIntParam(request, "rpMode");

        switch (rpMode) {
         case 1:
         case 2:
         case 3:
        {
            // Concatenation with an empty string turns the location id into text for the filter
            // map. When the result is non-blank it is added, which limits results to the user's
            // own location.
            String locationId = userContext.getLocationId() + "";

            /**
             * SEARCH PARAMETERS
             */
            if (isNotNullString(getParamString(request, "ID"))) {
                id = getSanitizedParam(request, "ID");
            } else {
                id = sqlWhere;
            }
            if (isNotNullString(getParamString(request, "Name"))) {
                name = getSanitizedParam(request, "Name");
            } else {
                name = sqlWhere;
            }

            //Custom Values
            String wareHouse = "";
            if (isNotNullString(getParamString(request, "WareHouse"))) {
                wareHouse = getSanitizedParam(request, "WareHouse");
            } else {
                wareHouse = sqlWhere;
            }

            String fullQuery = ""; //For Totals
            String sqlQuery = "";
            int recordCount = 0;
            // Only non-blank filters go into the map handed to buildRawMaterialStockQuery, so an
            // empty Name or WareHouse adds no condition.
            Map<String, String> values = new HashMap<>();
            if (isNotBlank(locationId)) {
                values.put("LocationID", locationId);
            }
            if (isNotBlank(name)) {
                values.put("RawMaterial", name);
            }
            if (isNotBlank(wareHouse)) {
                values.put("WareHouse", wareHouse);
            }

            // Get Page Info
            QueryParts qp = createPageInfo(request, userContext);
            
            // The select prefix from the page info is placed right after SELECT, ahead of the text
            // returned by buildRawMaterialStockQuery.
            sqlQuery = "SELECT " + qp.getSelectPrefix() + SqlQueries.buildRawMaterialStockQuery(values);
            
            // ID is not in the map; it is appended here as an exact match. Because the text starts
            // with and, it relies on the built query already ending inside a WHERE condition.
            if (isNotBlank(id)) {
                sqlQuery = sqlQuery + " and   `ID` = '" + id + "' ";
            }

            // Ordering is always appended, and it must come before the page's limit clause added
            // next.
            if (true) {
                sqlQuery += " order by `RawMaterial` asc ";
            }


            //GET THE FINAL QUERY
            fullQuery = sqlQuery + " " + qp.limitClause;
            // fullQuery, limit clause included, is also passed to buildPaginationNav later, so the
            // navigation works from the same text that produced these rows.
            rs =  dB.executeQuery(fullQuery);
            

            // Header cell order must match the cells written per row in the loop: ID, name, units,
            // warehouse, measure, cost price.
            if (rpMode == 1) {
                appendString(responseOutput, "<div  class=\"scrolldiv table-responsive\"><table class=\"advtablesorter table table-condensed table-striped table-hover stock_rawpoptable\" >"
                        + "<thead><tr><th st=\"1\">" + translateLabel(userContext, "Stock ID") + "</th>"
                        + "<th st=\"0\">" + translateLabel(userContext, "Name") + "</th>"
                        + "<th st=\"2\">" + translateLabel(userContext, "Units In Stock") + "</th>"
                        + "<th st=\"0\">" + translateLabel(userContext, userContext.getWareHouseLabel()) + "</th>"
                        + "<th st=\"0\">" + translateLabel(userContext, "Measure") + "</th>"
                        + "<th st=\"0\">" + translateLabel(userContext, "Cost Price")
                        + "</th>" + "</tr></thead>" + "<tbody>");
            }

            //Response for XML data

            if (rpMode == 2) {
                appendString(responseOutput, "<data>");
            }

            while (rs.next()) {
                recordCount++;
                if (rpMode == 1) {

                    // Clicking a row calls the picker's setSelectedValue_Hide with the row
                    // element, whose R__ and RID__ classes carry its ID and RID. UnitsInStock is
                    // shown with two decimals and CostPriceGlobal with the user's currency entity
                    // as prefix.
                    appendString(responseOutput, "<tr onclick=\"pU.rawmaterialusagepoppicker.setSelectedValue_Hide(this)\" class=\"link R__" + rs.getString("ID") + " RID__" + rs.getString("RID") + "\">"
                            + "        \t\t <td>"
                            + rs.getString("ID") + "</td>" + "<td>" + rs.getString("RawMaterial") + "</td>" + "<td>" + formatNumber(rs.getDouble("UnitsInStock"), 2) + "</td>"
                            + "<td>" + rs.getString("WareHouse") + "</td>"
                            + "<td>" + rs.getString("Measure") + "</td>"
                            + "<td>" + formatDoubleWithPrefix(rs.getDouble("CostPriceGlobal"), userContext.getCurrencyHtmlEntity()) + "</td>"
                            + "</tr>");

                }
                //==XML DATA PREPARATION (VERY SIMPLE FORMAT)
                if (rpMode == 2) {

                    // SN is the running recordCount, so the first result has SN 1. Unlike the HTML
                    // row, the XML carries OfficeLocation and omits the cost price.
                    appendString(responseOutput, "<Result SN=\"" + recordCount + "\" "
                            + "ID=\"" + rs.getString("ID") + "\" "
                            + "RID=\"" + rs.getString("RID") + "\" "
                            + "Name=\"" + rs.getString("RawMaterial") + "\" "
                            + "Measure=\"" + rs.getString("Measure") + "\" "
                            + "UnitsInStock=\"" + formatNumber(rs.getDouble("UnitsInStock"), 2) + "\" "
                            + "WareHouse=\"" + rs.getString("WareHouse") + "\" "
                            + "OfficeLocation=\"" + rs.getString("OfficeLocation") + "\" "
                            + "/>\t");

                }

            } //The End of While 

            if (rpMode == 1) {

                appendString(responseOutput, "</tbody></table></div>");
                // recordCount counts only the rows read in the loop above, so the total reflects
                // the rows returned by the limited query. For example, a page of 20 rows out of 75
                // matches reports 20.
                appendString(responseOutput, buildPaginationNav(userContext, dB, qp, fullQuery));
                //DISPLAY TOTATLS
                appendString(responseOutput, buildTotalsHtml(userContext, qp, translateLabel(userContext, "Total") + " " + translateLabel(userContext, "Records"), formatDouble((double) recordCount)));
            }
            if (rpMode == 2) {
                // The XML total uses the same page row count and leaves Currency empty.
                appendString(responseOutput, "<Totals Currency=\"\" Name=\"Total Items\" Value=\"" + formatDouble((double) recordCount) + "\"/>");
                appendString(responseOutput, "</data>");
            }
            // With rpMode 3 the loop only counts rows and writes nothing, but the result is still
            // closed here.
            rs.close();

            break;
        }//End of Alternate Case 1
         // rpMode 4 and 5 leave the builder empty, so renderResponse receives no body content.
         case 4:
         case 5:
        {
            break;//End of Alternate Case 2
        } 
         default:
        {
            /**
             * SEARCH FORM
             */
            writePopupSearchBox(responseOutput, userContext, "rawmaterialusagepoppicker", "rawmaterialusagepop", "RawM_UsageItemsPop.jsp", null);
            // Field names ID, Name and WareHouse must match the parameters read in the rpMode 1 to
            // 3 branch. The ID label nests two translateLabel calls around the material label.
            renderTextInput(responseOutput, userContext, "ID", translateLabel(userContext, translateLabel(userContext, userContext.getMaterialLabel()) + " Stock") + "-ID");
            renderTextInput(responseOutput, userContext, "Name", translateLabel(userContext, "Name"));
            renderTextInput(responseOutput, userContext, "WareHouse", translateLabel(userContext, userContext.getWareHouseLabel()));
            writeFetchDataFooter(responseOutput, userContext);

            break; //End of Default Case
        }
        }//End of Switch
        // Return Output Response
        renderResponse(request, response, dB, userContext, translateLabel(userContext, ""), responseOutput, rpMode, 1);

    }//The End of processRequest
}
