/*
 * Serves a popup picker for raw-material stock items. A request with rpMode 1, 2 or 3 builds a
 * filtered, paged stock query from request parameters and runs it. Mode 1 writes the rows as an
 * HTML table with pagination and a total. Mode 2 writes them as XML `Result` elements inside a
 * `data` root. Mode 3 runs the query and counts rows but appends nothing. Any other mode writes
 * the search form whose fields feed those filters. Every mode passes its buffer and rpMode to
 * `renderResponse`.
 */
import java.util.HashMap;
import java.util.Map;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet(name = "MaterialStockItemsPopJS", urlPatterns = {"/MaterialStockItemsPopJS", "/MaterialStockItemsPopJS.jsp"})
public class MaterialStockItemsPopServlet extends BankedCashServlet {

    // Page setup and the access check for module ids 130 and 131 run before any query. The chosen
    // branch then fills `sd`, which is handed to `renderResponse` once at the end.
    @Override
    public void processRequest(HttpServletRequest request, HttpServletResponse response, MySqlDatabase db, UserContext c) {

        renderPage(request, response, c, db);

        hasAnyModuleAccess(request, c, db, "130,131", true);

        getScriptName(request);
        StringBuilder sd = new StringBuilder();
        // Values 1 to 3 query stock, 4 and 5 produce nothing, and any other value, for example 0,
        // falls to the search form.
        final int rpMode = getIntParam(request, "rpMode");

        switch (rpMode) {
            case 1:
            case 2:
            case 3:
                String InvoicebranchIds = c.getLocationId() + "";
                // The location filter is built for module 130 and is added as `LocationID` only
                // when it is non-blank.
                String branchesIds = buildLocationFilter(request, c, db, "130");

                String ItemCoulumn = "Stock";
                Map params = new HashMap();
                // A filter is read only when its raw parameter is non-null, and then its sanitized
                // value is used. An absent parameter becomes "", which the `isNotBlank` checks
                // below skip, so that key never reaches the query map.
                String StringItemID = (isNotNullString(getParamString(request, "ID"))) ? getSanitizedParam(request, "ID") : "";
                String StringName = (isNotNullString(getParamString(request, "Name"))) ? getSanitizedParam(request, "Name") : "";
                String StringWareHouse = (isNotNullString(getParamString(request, "WareHouse"))) ? getSanitizedParam(request, "WareHouse") : "";
                String StringWareHouseID = (isNotNullString(getParamString(request, "WareHouseID"))) ? getSanitizedParam(request, "WareHouseID") : "";
                String StringMaterial = (isNotNullString(getParamString(request, "Material"))) ? getSanitizedParam(request, "Material") : "";
                String StringWithoutUnits = (isNotNullString(getParamString(request, "SOSWUnits"))) ? getSanitizedParam(request, "SOSWUnits") : "";
                if (isNotBlank(StringItemID)) {
                    params.put("StockID", StringItemID);
                }
                if (isNotBlank(branchesIds)) {
                    params.put("LocationID", branchesIds);
                }

                if (isNotBlank(StringName)) {
                    params.put("Material", StringName);
                }
                // `Material` is written after `Name`, so when both are sent, for example
                // Name=steel and Material=iron, the query filters on iron.
                if (isNotBlank(StringMaterial)) {
                    params.put("Material", StringMaterial);
                }
                if (isNotBlank(StringWareHouse)) {
                    params.put("WareHouse", StringWareHouse);
                }
                if (isNotBlank(StringWareHouseID)) {
                    params.put("WareHouseID", StringWareHouseID);
                }
                if (isNotBlank(StringWithoutUnits)) {
                    params.put("UnitsInStock", "1");
                }
                params.put("UnitsInStock", "0");
                params.put("WareHouseEnabled", "1");
                params.put("Status", "1");

                // `qp` supplies both the select prefix and the limit clause, so all three query
                // strings below share one paging state.
                QueryParts qp = createPageInfo(request, c, 3000);
                // The string order matters: the ORDER BY is added before the limit clause, so each
                // page is a slice of the name-sorted list. The pagination builders are given that
                // same paged query.
                String masterQuery = " SELECT " + qp.getSelectPrefix() + SqlQueries.buildRawMaterialStockQuery(params);
                String masterQueryOrder = masterQuery + " order by `rawmaterials`.`Name` asc ";
                String masterPagedDataQuery = masterQueryOrder + " " + qp.limitClause;
                QueryResult rs = db.runQuery(masterPagedDataQuery);

                // The five header cells match the five cells each row writes below, and the last
                // one is hidden and holds the unit.
                if (rpMode == 1) {
                    String Column = "";
                    Column = "<div " + " class=\"scrolldiv table-responsive\"><table class=\"advtablesorter table table-condensed table-striped table-hover materialstockitempoptable\" ><thead>"
                            + "<tr>"
                            + "<th st=\"0\">" + translateLabel(c, "Name") + "</th>"
                            + "<th st=\"1\" class='" + ItemCoulumn + "-ID'>" + ItemCoulumn + "-ID</th>"
                            + "<th st=\"2\" class=''>" + translateLabel(c, "Units In Stock") + "</th>"
                            + "<th st=\"0\" class=''>" + translateLabel(c, c.getWareHouseLabel()) + "</th>"
                            + "<th st=\"0\" class='hide'>" + translateLabel(c, "Unit") + "</th>"
                            + "</tr>"
                            + "</thead>"
                            + "<tbody>"
                            + "";
                    appendString(sd, Column);
                }
                if (rpMode == 2) {
                    // The `data` root opened here is closed only after the `Totals` element at the
                    // end. The echoed `scriptname` goes through `escapeXml`, and `String.valueOf`
                    // keeps that argument non-null.
                    String Column = "<data>"
                            + buildPaginationXml(c, db, qp, masterPagedDataQuery)
                            + "<Scriptname>" + escapeXml(String.valueOf(getParamString(request, "scriptname"))) + "</Scriptname>"
                            + "<ItemCoulumn>" + ItemCoulumn + "</ItemCoulumn>"
                            + "<Currency>" + c.getCurrencyHtmlEntity() + "</Currency>";
                    appendString(sd, Column);
                }

                // `i` counts the rows returned on this page. It gives each XML result a 1-based
                // `SN` and is also the reported total.
                int i = 0;
                while (rs.next()) {
                    i++;

                    String data = "";
                    if (rpMode == 1) {
                        // Each row gets a class `R_<ID>`, plus `R_<Barcode>` when a barcode
                        // exists, and clicking it passes the row to the picker's
                        // `setSelectedValue_Hide`. For example, ID 17 with barcode ABC gives class
                        // "link R_17  R_ABC".
                        data = "<tr"
                                + " onclick=\"pU.materialstockitempoppicker.setSelectedValue_Hide(this)\" "
                                + "  class=\"link R_" + rs.getString("ID") + " " + (isNotBlank(rs.getString("Barcode")) ? " R_" + rs.getString("Barcode") : "") + "\" "
                                + " ssid=\"R_" + rs.getString("ID") + "\" "
                                + ">"
                                + "<td>" + escapeHtmlEntities(rs.getString("RawMaterial")) + "</td>"
                                + "<td>" + rs.getString("ID") + "</td>"
                                + "<td class=''>" + formatNumber(rs.getDouble("UnitsInStock"), 2) + "</td>"
                                + "<td class=''>" + escapeHtmlEntities(rs.getString("WareHouse")) + "</td>"
                                + "<td class=\"hide\">" + escapeHtmlEntities(rs.getString("Measure")) + "</td>"
                                + "</tr>";
                        appendString(sd, data);
                    }
                    if (rpMode == 2) {
                        // The first row gets `SN="1"` because `i` is incremented before this line.
                        data = "<Result SN=\"" + (i) + "\" "
                                + "Type=\"" + rs.getString("Type") + "\" "
                                + "ID=\"" + rs.getString("ID") + "\" "
                                + "Name=\"" + rs.getString("RawMaterial") + "\" "
                                + "Measure=\"" + rs.getString("Measure") + "\" "
                                + "UnitsInStock=\"" + formatNumber(rs.getDouble("UnitsInStock"), 2) + "\" "
                                + "WareHouse=\"" + rs.getString("WareHouse") + "\" "
                                + "OfficeLocation=\"" + rs.getString("OfficeLocation") + "\" "
                                + "Barcode=\"" + rs.getString("Barcode") + "\" "
                                + "/>";
                        appendString(sd, data);
                    }
                }
                // The result set is closed only after all rows have been written, in every query
                // mode.
                rs.close();

                // The table is closed before the navigation and totals are appended, so both sit
                // outside it. A page of 25 rows reports `formatDouble(25.0)` under "Total
                // Records".
                if (rpMode == 1) {
                    appendString(sd, "</tbody></table></div>");
                    appendString(sd, buildPaginationNav(c, db, qp, masterPagedDataQuery));
                    appendString(sd, buildTotalsHtml(c, qp, translateLabel(c, "Total") + " " + translateLabel(c, "Records"), formatDouble((double) i)));
                }

                if (rpMode == 2) {
                    // The total counts only the rows on this page, and `</data>` must come last to
                    // close the root.
                    String data = "<Totals Currency=\"\" Name=\"Total Items\" Value=\"" + formatDouble((double) i) + "\"/>";
                    appendString(sd, data);
                    data = "</data>";
                    appendString(sd, data);
                }
                break;
            // Modes 4 and 5 leave `sd` empty, so `renderResponse` receives an empty body.
            case 4:
                break;
            case 5:
                break;
            default:
                //Get Search
                String ItemsLabel = "Stock";

                // The search box is tied to the `materialstockitempoppicker` script object and
                // posts back to this page under the form id `materialstockitempop_form`.
                writePopupSearchBox(sd, c, "materialstockitempoppicker", "materialstockitempop", "MaterialStockItemsPopJS.jsp", null, new String[]{"id", "materialstockitempop_form"});

                renderHiddenField(sd, c, "ItemCoulmn", ItemsLabel + "");
                renderTextInput(sd, c, "ID", translateLabel(c, ItemsLabel) + " ID");
                renderTextInput(sd, c, "Name", translateLabel(c, " Name"));
                // The hidden field starts empty and is sent as `WareHouseID`, which the query
                // modes turn into a warehouse filter when it is non-blank.
                renderHiddenField(sd, c, "WareHouseID", "", new String[]{"id", "MaterialItemPopWareHouseID"});
                // Choosing YES sends SOSWUnits=1, and choosing NO sends an empty value that the
                // query modes skip. YES is preselected when the
                // `ShowOnlyStockAvailableInInvoicing` setting is 1.
                writeFormGroupField(sd, c, translateLabel(c, "Show Only Stock Available"), "<select  name=\"SOSWUnits\"  ><option value=''>" + translateLabel(c, "NO") + "</option>"
                        + "<option value='1' " + (c.getSettingInt("ShowOnlyStockAvailableInInvoicing") == 1 ? "selected" : "") + ">" + translateLabel(c, "YES") + "</option>"
                        + "</select>  ");

                writeFetchDataFooter(sd, c);
                break;
        }

        // `sd` is passed in every mode, together with rpMode and an empty translated title.
        renderResponse(request, response, db, c, translateLabel(c, ""), sd, rpMode, 1);
    }

    @Override
    public String getServletInfo() {
        return "Servlet/Page MaterialStockItemsPopJS";
    }

    // Each of the five characters & < > " ' is replaced with its entity, and all other characters
    // are copied unchanged. For example, a<b&"c" becomes a&lt;b&amp;&quot;c&quot;. A null argument
    // would throw at `value.length()`.
    private static String escapeXml(String value) {
        StringBuilder out = new StringBuilder(value.length());
        for (int k = 0; k < value.length(); k++) {
            char ch = value.charAt(k);
            switch (ch) {
                case '&': out.append("&amp;"); break;
                case '<': out.append("&lt;"); break;
                case '>': out.append("&gt;"); break;
                case '"': out.append("&quot;"); break;
                case '\'': out.append("&#39;"); break;
                default: out.append(ch);
            }
        }
        return out.toString();
    }
}
