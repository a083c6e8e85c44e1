/*
 * Backs the warehouse picker popup. When rpMode is not 1 to 5, it writes a search box that posts
 * to Whou_PopJS.jsp, with ID, location and name inputs. On rpMode 1 to 3 it runs a paged search
 * limited to enabled warehouses and writes the matches: as a clickable HTML table for 1, as XML
 * for 2, and as nothing for 3. Those cases fall through to the shared break of 4 and 5. The output
 * goes to renderResponse with an extra argument of 1.
 */
import java.util.HashMap;
import java.util.Map;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet(name = "Whou_PopJS", urlPatterns = {"/Whou_PopJS", "/Whou_PopJS.jsp"})
public class WarehousePopJsServlet extends BaseServlet {

    /**
     * Processes warehouse picker search requests.
     *
     * @param request  HTTP servlet request
     * @param response HTTP servlet response
     * @param db       database connection
     * @param ctx      user context
     */
    @Override
    public void processRequest(HttpServletRequest request,
            HttpServletResponse response,
            MySqlDatabase db,
            UserContext ctx) {
        renderPage(request, response, ctx, db);

        getScriptName(request);
        StringBuilder output = new StringBuilder();

        int rpMode = getIntParam(request, "rpMode");
        switch (rpMode) {
            default:
                // The box names warehousepicker and warehousepop, and Whou_PopJS.jsp is the target
                // that receives the search.
                writePopupSearchBox(output, ctx, "warehousepicker", "warehousepop", "Whou_PopJS.jsp", null);
                renderTextInput(output, ctx, "ID", translateLabel(ctx, ctx.getWareHouseLabel()) + "-ID");
                renderLocationSelect(output, ctx, "100");
                renderTextInput(output, ctx, "Name", translateLabel(ctx, "Name"));
                writeFetchDataFooter(output, ctx);
                break;
            case 1:
            case 2:
            case 3:
                // The location filter comes from buildLocationFilter with "100". A blank result
                // adds no location condition.
                String wouLocationId = buildLocationFilter(request, ctx, db, "100");

                String wouId = "";
                // The ID is only sanitized when the parameter is present. Otherwise it stays empty
                // and adds no filter.
                if (isNotNullString(getParamString(request, "ID"))) {
                    wouId = getSanitizedParam(request, "ID");
                }

                String wouName = "";
                if (isNotNullString(getParamString(request, "Name"))) {
                    wouName = getSanitizedParam(request, "Name");
                }

                // Only non-blank inputs become entries, so leaving a field empty does not narrow
                // the search. SqlQueries.buildWarehouseSelect builds the FROM and WHERE clauses
                // from these keys.
                Map<String, String> filteredParams = new HashMap<>();
                if (isNotBlank(wouId)) {
                    filteredParams.put("WareHouseID", wouId);
                }
                if (isNotBlank(wouLocationId)) {
                    filteredParams.put("LocationID", wouLocationId);
                }
                if (isNotBlank(wouName)) {
                    filteredParams.put("WareHouse", wouName);
                }
                // The picker always adds the enabled filter, so disabled warehouses cannot be
                // chosen, whatever the input.
                filteredParams.put("WareHouseEnabled", "1");

                // The page info supplies the select prefix and the limit clause for the current
                // page.
                QueryParts querySource = createPageInfo(request, ctx);

                String queryToExecute = "SELECT " + querySource.getSelectPrefix() + SqlQueries.buildWarehouseSelect(filteredParams);
                queryToExecute += " " + querySource.limitClause;

                QueryResult rs = db.executeQuery(queryToExecute);
                // The count covers only the rows on this page, since the query carries the limit
                // clause. It numbers the XML results and fills the totals.
                int countRecs = 0;

                // Open table structure in HTML mode
                if (rpMode == 1) {
                    appendString(output, "<div  class=\"scrolldiv table-responsive\"><table class=\"advtablesorter table table-condensed table-striped table-hover warehousepoptable\" >"
                            + "<thead><tr><th st=\"1\">ID</th>"
                            + "<th st=\"0\">" + translateLabel(ctx, "Name") + "</th>"
                            + "<th st=\"0\">" + translateLabel(ctx, ctx.getOfficeLocationLabel()) + "</th>"
                            + "</tr>"
                            + "</thead>"
                            + "<tbody>");
                }

                // Open XML mode
                if (rpMode == 2) {
                    // The XML root opens with pagination data computed from the same query and
                    // page info, plus two header elements.
                    appendString(output, "<data>"
                            + buildPaginationXml(ctx, db, querySource, queryToExecute)
                            + "<WareHouseLabel>" + translateLabel(ctx, "WareHouse") + "</WareHouseLabel>"
                            + "<MO>" + ctx.getMultiOfficeLocation() + "</MO>");
                }

                while (rs.next()) {
                    countRecs++;
                    if (rpMode == 1) {
                        // Clicking a row hands its cells to the picker's setSelectedValue_Hide.
                        appendString(output, "<tr onclick=\"pU.warehousepicker.setSelectedValue_Hide(this)\"  class=\"link \">"
                                + "        \t\t <td>" + rs.getString("ID") + "</td>"
                                + "<td>" + rs.getString("Name") + "</td>"
                                + "<td>" + rs.getString("OfficeLocation") + "</td>"
                                + "</tr>");
                    }
                    if (rpMode == 2) {
                        // SN is the running 1-based position within this page, for example 1, 2
                        // and 3 for three rows.
                        appendString(output, "<Result SN=\"" + countRecs + "\" "
                                + "ID=\"" + rs.getString("ID") + "\" "
                                + "OfficeLocation=\"" + rs.getString("OfficeLocation") + "\" "
                                + "Name=\"" + rs.getString("Name") + "\" "
                                + "LocationID=\"" + rs.getString("LocationID") + "\" "
                                + "/>\t");
                    }
                }

                // The result set is closed before the pagination and totals are built.
                rs.close();

                if (rpMode == 1) {
                    appendString(output, "</tbody></table></div>");
                    appendString(output, buildPaginationNav(ctx, db, querySource, queryToExecute));
                    appendString(output, buildTotalsHtml(ctx, querySource,
                            translateLabel(ctx, "Total") + " " + translateLabel(ctx, "Records"),
                            formatDouble(countRecs)));
                }

                if (rpMode == 2) {
                    // The Totals element closes the data root that was opened before the loop.
                    appendString(output, "<Totals TotalWareHouses=\"" + formatDouble(countRecs) + "  \"/>" + "</data>");
                }
            // Cases 1 to 3 fall through to here and reach the shared break.
            case 4:
            case 5:
                break;
        }

        // The title is an empty translated label.
        renderResponse(request, response, db, ctx, translateLabel(ctx, ""), output, rpMode, 1);
    }

    /**
     * @return a short description of this servlet.
     */
    @Override
    public String getServletInfo() {
        return "Servlet/Page Whou_PopJS";
    }
}
