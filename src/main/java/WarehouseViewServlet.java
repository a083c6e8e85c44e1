/*
 * Serves the warehouse listing page, guarded by the module check "100,101". When rpMode is not 1
 * to 5, it writes a search form with ID, location, name and status filters. On rpMode 1 to 3 it
 * runs a paged, filtered query and writes the results: as an HTML table for 1, as XML for 2, and
 * as nothing for 3. Whether the location and assigned-users columns appear depends on the
 * multi-office flag and the UsersAttachedToWareHouse setting. Users who pass hasAnyAccess("98,99")
 * also get edit links that lead to Whou_Edit.jsp.
 */
import java.util.HashMap;
import java.util.Map;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet(name = "Whou_View", urlPatterns = {"/Whou_View", "/Whou_View.jsp"})
public class WarehouseViewServlet extends BaseServlet {

    /**
     * Processes requests for warehouse viewing.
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
        hasAnyModuleAccess(request, ctx,db, "100,101", true);

        String scriptName = getScriptName(request);
        StringBuilder output = new StringBuilder();

        int rpMode = getIntParam(request, "rpMode");
        switch (rpMode) {
            default:
                writeSearchBox(output, ctx, scriptName, new String[]{});
                renderTextInput(output, ctx, "ID", "ID");
                renderLocationSelect(output, ctx, "100");
                renderTextInput(output, ctx, "Name", translateLabel(ctx, "Name"));
                // The empty "Any" option sends a blank Enabled value, which adds no status filter.
                // "Enabled" is preselected when HideDisabledRecordsinViews is 1.
                writeFormGroupField(output, ctx, translateLabel(ctx, "Status"), ""
                    + "<select class=\"form-control\" name=\"Enabled\"><option value=\"\">" + translateLabel(ctx, "Any") + "</option>"
                    + "     <option value=\"1\" " + ((ctx.getSettingInt("HideDisabledRecordsinViews") == 1) ? "selected" : "") + " >" + translateLabel(ctx, "Enabled") + "</option>"
                    + "     <option value=\"0\" >" + translateLabel(ctx, "Disabled") + "</option>"
                    + "</select>");
                writeFetchDataForm(output, ctx, scriptName);
                break;
            case 1:
            case 2:
            case 3:
                // Each text filter is sanitized only when its parameter is present, and otherwise
                // stays empty.
                String wouId = "";
                if (isNotNullString(getParamString(request, "ID"))) {
                    wouId = getSanitizedParam(request, "ID");
                }

                String wouName = "";
                if (isNotNullString(getParamString(request, "Name"))) {
                    wouName = getSanitizedParam(request, "Name");
                }

                String wouEnabled = "";
                if (isNotNullString(getParamString(request, "Enabled"))) {
                    wouEnabled = getSanitizedParam(request, "Enabled");
                }
                // Location filtering goes through buildLocationFilter with "100", the same as the
                // picker popup.
                String wouLocationId = buildLocationFilter(request, ctx, db, "100");

                // Only non-blank filters become entries for SqlQueries.buildWarehouseSelect.
                // Unlike the picker, WareHouseEnabled comes from the status choice, so choosing
                // "Any" lists both enabled and disabled warehouses.
                Map<String, String> filteredParams = new HashMap<>();
                if (isNotBlank(wouId)) {
                    filteredParams.put("WareHouseID", wouId);
                }
                if (isNotBlank(wouEnabled)) {
                    filteredParams.put("WareHouseEnabled", wouEnabled);
                }
                if (isNotBlank(wouLocationId)) {
                    filteredParams.put("LocationID", wouLocationId);
                }
                if (isNotBlank(wouName)) {
                    filteredParams.put("WareHouse", wouName);
                }

                // The page info supplies the select prefix and the limit clause, so each request
                // returns one page of rows.
                QueryParts querySource = createPageInfo(request, ctx);

                String queryToExecute = "SELECT " + querySource.getSelectPrefix() + SqlQueries.buildWarehouseSelect(filteredParams);
                queryToExecute += " " + querySource.limitClause;

                QueryResult rs = db.executeQuery(queryToExecute);
                // This counts the rows on the current page only, and gives both the XML sequence
                // numbers and the displayed total.
                int countRecs = 0;
                // Edit rights are computed once per request and used for every row, both as the
                // edit link in HTML and as the CanEdit attribute in XML.
                int canEdit = (ctx.hasAnyAccess("98,99")) ? 1 : 0;

                // Open table structure in HTML mode
                if (rpMode == 1) {
                    // The optional header cells use the same two conditions as the row cells
                    // below. Any change to a column must be made in both places, or the header and
                    // body will not line up.
                    appendString(output, "<div  class=\"scrolldiv table-responsive\"><table class=\"advtablesorter table table-condensed table-striped table-hover\" >"
                            + "<thead><tr>"
                            + "             <th st=\"1\">ID</th>"
                            + "<th st=\"0\">" + translateLabel(ctx, "Status") + "</th>"
                            + "<th st=\"0\">" + translateLabel(ctx, "Name") + "</th>"
                            + ((ctx.getMultiOfficeLocation() == 1) ? ("<th st=\"0\">" + translateLabel(ctx, ctx.getOfficeLocationLabel()) + "</th>") : "")
                            + ((ctx.getSettingInt("UsersAttachedToWareHouse") == 1) ? ("          <th st=\"0\">" + translateLabel(ctx, "Assigned") + " " + translateLabel(ctx, ctx.getUserLabel()) + "(s)</th>") : "")
                            + "<th st=\"0\"></th>"
                            + "</tr>"
                            + "</thead>"
                            + "<tbody>");
                }
                // Open XML mode
                if (rpMode == 2) {
                    // The XML header carries the multi-office flag and the
                    // UsersAttachedToWareHouse setting once, instead of once per row.
                    appendString(output, "<data>"
                            + buildPaginationXml(ctx, db, querySource, queryToExecute)
                            + "<MO>" + ctx.getMultiOfficeLocation() + "</MO>"
                            + "<UAW>" + ctx.getSettingInt("UsersAttachedToWareHouse") + "</UAW>");
                }
                while (rs.next()) {
                    countRecs++;
                    if (rpMode == 1) {
                        // The edit link passes the row ID as the ID parameter, which is the one
                        // the edit page reads first. A blank UserIDS is shown as "All-in-"
                        // followed by the location label.
                        appendString(output, "<tr><td>" + rs.getString("ID") + ((canEdit == 1) ? ("<a href=\"Whou_Edit.jsp?_durl=1&ID=" + rs.getString("ID") + "\" title=\"" + translateLabel(ctx, "Edit") + " " + translateLabel(ctx, ctx.getWareHouseLabel()) + " with ID:" + rs.getString("ID") + "\"><i class=\"taskicon fa fa-pencil\"/></a>") : "")
                                + "</td>"
                                + "<td>" + ((rs.getInt("Enabled") == 1) ? ("<i class=\"taskicon green fa fa-check \" alt=\"1\"/>") : ("<i class=\"taskicon red fa fa-times-circle \" alt=\"0\"/>")) + "</td>"
                                + "\t\t<td>" + rs.getString("Name") + "</td>"
                                + ((ctx.getMultiOfficeLocation() == 1) ? ("<td>" + rs.getString("OfficeLocation") + "</td>") : "")
                                + ((ctx.getSettingInt("UsersAttachedToWareHouse") == 1) ? ("\t\t<td>" + ((isBlank(rs.getString("UserIDS"))) ? ("All-in-" + ctx.getOfficeLocationLabel()) : rs.getString("UserIDS")) + "</td>") : "")
                                // Add QR Export link
                                + "<td><a href='StocksViewExportQRCode.jsp?WID=" + rs.getString("ID") + "' title='Export this " + ctx.getWareHouseLabel() + " stock info in QRCode'>" + translateLabel(ctx, "QRCode Export") + "</a></td>"
                                + "</tr>");
                    }
                    if (rpMode == 2) {
                        // XML rows carry every attribute whatever the settings are, including
                        // Enabled as its raw string and the shared canEdit value.
                        appendString(output, "<Result SN=\"" + countRecs + "\" "
                                + "ID=\"" + rs.getString("ID") + "\" "
                                + "Enabled=\"" + rs.getString("Enabled") + "\" "
                                + "OfficeLocation=\"" + rs.getString("OfficeLocation") + "\" "
                                + "Name=\"" + rs.getString("Name") + "\" "
                                + "LocationID=\"" + rs.getString("LocationID") + "\" "
                                + "UserIDS=\"" + rs.getString("UserIDS") + "\" "
                                + "CanEdit=\"" + canEdit + "\" "
                                + "/>\t");

                    }
                }

                // The result set is closed before the pagination navigation and the totals are
                // built.
                rs.close();

                // In HTML mode the table is closed first. The pagination navigation and the record
                // total for this page then follow it.
                if (rpMode == 1) {
                    appendString(output, "</tbody></table></div>");
                    appendString(output, buildPaginationNav(ctx, db, querySource, queryToExecute));
                    appendString(output, buildTotalsHtml(ctx, querySource, 
                        translateLabel(ctx, "Total") + " " + translateLabel(ctx, "Records"), formatDouble(countRecs)));
                }
                // The Totals element closes the data root that was opened before the loop.
                if (rpMode == 2) {
                    appendString(output, "<Totals TotalWareHouses=\"" + formatDouble(countRecs) + "\"/>" + "</data>");
                }

            // Cases 1 to 3 fall through to here and reach the shared break.
            case 4:
            case 5:
                break;
        }

        // The title is the translated "View", then the warehouse label with an "s" added.
        renderResponse(request, response, db, ctx, translateLabel(ctx, "View") + " " + ctx.getWareHouseLabel() + "s", output, rpMode);
    }

    /**
     * @return a short description of this servlet.
     */
    @Override
    public String getServletInfo() {
        return "Servlet/Page Whou_View";
    }

}
