/*
 * Lists raw-material stock transfers. For rpMode 1, 2 or 3 it reads the filter parameters into a
 * map for SqlQueries.buildRawMaterialTransferQuery and runs the paged query. Mode 1 writes an HTML
 * table, mode 2 writes an XML data block, and mode 3 runs the query but writes nothing. Modes 4
 * and 5 do nothing. Any other value renders the search form, whose field names are the parameters
 * the query branch reads. All output collects in one StringBuilder, which renderResponse sends at
 * the end with the page title and the mode.
 */
import java.util.HashMap;
import java.util.Map;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet(name = "RawM_StockTransferView", urlPatterns = {"/RawM_StockTransferView", "/RawM_StockTransferView.jsp"})
public class RawMStockTransferViewServlet extends BaseServlet {

    @Override
    public void processRequest(HttpServletRequest request, HttpServletResponse response, MySqlDatabase database, UserContext userContext) {
        // renderPage runs before the module "133" access check. Both run before any parameter is
        // read.
        renderPage(request, response, userContext, database);
        hasModuleAccess(request, userContext, database, "133", true);
        String scriptName = getScriptName(request);
        StringBuilder responseBuffer = new StringBuilder();
        int responseMode = getIntParam(request, "rpMode");
        // Values 1–5 have their own cases. Every other value, including whatever getIntParam gives
        // when rpMode is absent, falls to the search form.
        switch (responseMode) {
            case 1:
            case 2:
            case 3:
                String startDate = getStartDateFilter(request, userContext);
                String stopDate = getStopDateFilter(request, userContext);
                // The date column to filter on defaults to "DateTime", the registration date. The
                // search form's radio buttons send either this value or "DateTransfered".
                String dateObject = "DateTime";
                if (isNotBlank(getParamString(request, "DateObject"))) {
                    dateObject = getSanitizedParam(request, "DateObject");
                }
                // Each optional ID filter becomes "" when its parameter is absent. The isNotBlank
                // checks below then leave its key out of the map, so an absent or blank parameter
                // adds no filter.
                String transferId;
                if (isNotNullString(getParamString(request, "ID"))) {
                    transferId = getSanitizedParam(request, "ID");
                } else {
                    transferId = "";
                }
                String ssid;
                if (isNotNullString(getParamString(request, "SSID"))) {
                    ssid = getSanitizedParam(request, "SSID");
                } else {
                    ssid = "";
                }
                String dsid;
                if (isNotNullString(getParamString(request, "DSID"))) {
                    dsid = getSanitizedParam(request, "DSID");
                } else {
                    dsid = "";
                }
                String rawMaterialId;
                if (isNotNullString(getParamString(request, "RawMaterialID"))) {
                    rawMaterialId = getSanitizedParam(request, "RawMaterialID");
                } else {
                    rawMaterialId = "";
                }
                String sourceWareHouseId;
                if (isNotNullString(getParamString(request, "SourceWareHouseID"))) {
                    sourceWareHouseId = getSanitizedParam(request, "SourceWareHouseID");
                } else {
                    sourceWareHouseId = "";
                }
                String destWareHouseId;
                if (isNotNullString(getParamString(request, "DestWareHouseID"))) {
                    destWareHouseId = getSanitizedParam(request, "DestWareHouseID");
                } else {
                    destWareHouseId = "";
                }
                // These keys are what the query builder receives. The "ID" parameter is stored
                // under "TransferID". Example: ID=42 with a blank SSID and no dates gives
                // {TransferID=42, DateObject=DateTime}.
                Map hashMap = new HashMap();
                if (isNotBlank(transferId)) {
                    hashMap.put("TransferID", transferId);
                }
                if (isNotBlank(ssid)) {
                    hashMap.put("SSID", ssid);
                }
                if (isNotBlank(dsid)) {
                    hashMap.put("DSID", dsid);
                }
                if (isNotBlank(sourceWareHouseId)) {
                    hashMap.put("SourceWareHouseID", sourceWareHouseId);
                }
                if (isNotBlank(destWareHouseId)) {
                    hashMap.put("DestWareHouseID", destWareHouseId);
                }
                if (isNotBlank(rawMaterialId)) {
                    hashMap.put("RawMaterialID", rawMaterialId);
                }
                if (isNotBlank(startDate)) {
                    hashMap.put("startDate", startDate);
                }
                if (isNotBlank(stopDate)) {
                    hashMap.put("stopDate", stopDate);
                }
                if (isNotBlank(dateObject)) {
                    hashMap.put("DateObject", dateObject);
                }
                // The page info supplies both the select prefix and the limit clause. The same
                // object is passed to the pagination builders below, so the paging matches the
                // query that was run.
                QueryParts queryParts = createPageInfo(request, userContext);
                String sql = "SELECT " + queryParts.getSelectPrefix() + SqlQueries.buildRawMaterialTransferQuery(hashMap);
                // fullSql, including the limit clause, is what runs. It is also what
                // buildPaginationXml and buildPaginationNav receive.
                String fullSql = sql + " " + queryParts.limitClause;
                QueryResult queryResult = database.query(fullSql);
                // nn counts only the rows this limited query returns. It serves as each XML row's
                // 1-based SN and as the reported total.
                int nn = 0;
                if (responseMode == 1) {
                    // The two office-location header cells appear only when
                    // getMultiOfficeLocation() is 1. The row cells below test the same flag, so
                    // header and body keep the same column count.
                    appendString(responseBuffer, (new StringBuilder()).append("<div  class=\"scrolldiv table-responsive\"><table class=\"advtablesorter table table-condensed table-striped table-hover\" ><thead><tr><th class=\"notaggregateable\" st=\"1\">ID</th><th class=\"aggdate\" st=\"4\" title=\"Date Transferred\">").append(translateLabel(userContext, "Date Trans.")).append("</th>").append("<th st=\"0\" >").append(userContext.getMaterialLabel()).append("</th>").append("<th  class=\"aggregateable\" st=\"2\">").append(translateLabel(userContext, "Qty")).append("</th>").append("             <th  title=\"Source Stock ID\" st=\"1\">SSID</th>").append("<th st=\"0\" title=\"Source ").append(userContext.getWareHouseLabel()).append("\">S. ").append(userContext.getWareHouseLabel()).append("</th>").append((userContext.getMultiOfficeLocation() == 1 ? "<th st=\"0\" title=\"Source " + userContext.getOfficeLocationLabel() + "\">S. " + userContext.getOfficeLocationLabel() + "</th>" : "")).append("<th  title=\"Destination Stock ID\" st=\"1\">DSID</th>").append("<th st=\"0\" title=\"Destination ").append(userContext.getWareHouseLabel()).append("\">D. ").append(userContext.getWareHouseLabel()).append("</th>").append((userContext.getMultiOfficeLocation() == 1 ? "<th st=\"0\" title=\"Destination " + userContext.getOfficeLocationLabel() + "\">D. " + userContext.getOfficeLocationLabel() + "</th>" : "")).append("<th title=\"Transfered By\" st=\"5\">").append(translateLabel(userContext, "UserID")).append("</th>").append("<th class=\"aggdate\" st=\"4\">").append(translateLabel(userContext, "Date Registered")).append("</th>").append("</tr>").append("</thead>").append("<tbody>").toString());
                }
                if (responseMode == 2) {
                    // The XML block opens with the pagination data and an MO element carrying the
                    // multi-office flag. The Result elements below include office-location
                    // attributes whatever that flag is.
                    appendString(responseBuffer, (new StringBuilder()).append("<data>").append(buildPaginationXml(userContext, database, queryParts, fullSql)).append("<MO>").append(userContext.getMultiOfficeLocation()).append("</MO>").toString());
                }
                while (queryResult.next()) {
                    nn++;
                    if (responseMode == 1) {
                        // The transfer-date cell passes DateTime_ to formatDateWithFallback as its
                        // second argument. The registration cell joins DateTime and DateTime_ with
                        // a space before formatting. Qty shows two decimals plus its Measure unit,
                        // and the user cell reads "id : staff name".
                        appendString(responseBuffer, (new StringBuilder()).append("<tr><td>").append(queryResult.getString("ID")).append("</td>").append("<td>").append(formatDateWithFallback(userContext.timeZoneOffset, queryResult.getString("DateTransfered"), queryResult.getString("DateTime_"))).append("</td>").append("<td>").append(queryResult.getString("RawMaterial")).append("</td>").append("<td>").append(formatAmountUnitStr(queryResult.getDouble("Qty"), 2, queryResult.getString("Measure"))).append("</td>").append("<td>").append(queryResult.getString("SSID")).append("</td>").append("<td>").append(queryResult.getString("SourceWareHouse")).append("</td>").append(userContext.getMultiOfficeLocation() == 1 ? "<td>" + queryResult.getString("SourceOfficeLocation") + "</td>" : "").append("<td>").append(queryResult.getString("DSID")).append("</td>").append("<td>").append(queryResult.getString("DestWareHouse")).append("</td>").append(userContext.getMultiOfficeLocation() == 1 ? "<td>" + queryResult.getString("DestOfficeLocation") + "</td>" : "").append("<td>").append(queryResult.getString("UserID")).append(" : ").append(userContext.getStaffNameByIndex(queryResult.getInt("UserID"))).append("</td>").append("<td>").append(formatDateAmPm(userContext.timeZoneOffset, queryResult.getString("DateTime") + " " + queryResult.getString("DateTime_"))).append("</td>").append("</tr>").toString());
                    }
                    // XML rows carry Qty without its unit and UserID without the staff name. Mode
                    // 3 skips both the HTML and XML branches but still advances the cursor and
                    // counts.
                    if (responseMode == 2)
                        appendString(responseBuffer, (new StringBuilder()).append("<Result SN=\"").append(nn).append("\" ").append("ID=\"").append(queryResult.getString("ID")).append("\" ").append("DateTransfered=\"").append(formatDateWithFallback(userContext.timeZoneOffset, queryResult.getString("DateTransfered"), queryResult.getString("DateTime_"))).append("\" ").append("DateTime=\"").append(formatDateAmPm(userContext.timeZoneOffset, queryResult.getString("DateTime") + " " + queryResult.getString("DateTime_"))).append("\" ").append("RawMaterial=\"").append(queryResult.getString("RawMaterial")).append("\" ").append("Qty=\"").append(formatNumber(queryResult.getDouble("Qty"), 2)).append("\" ").append("SSID=\"").append(queryResult.getString("SSID")).append("\" ").append("SourceWareHouse=\"").append(queryResult.getString("SourceWareHouse")).append("\" ").append("SourceOfficeLocation=\"").append(queryResult.getString("SourceOfficeLocation")).append("\" ").append("DSID=\"").append(queryResult.getString("DSID")).append("\" ").append("DestWareHouse=\"").append(queryResult.getString("DestWareHouse")).append("\" ").append("DestOfficeLocation=\"").append(queryResult.getString("DestOfficeLocation")).append("\" ").append("UserID=\"").append(queryResult.getString("UserID")).append("\" ").append("/>\t").toString());
                }
                if (responseMode == 1) {
                    appendString(responseBuffer, "</tbody></table></div>");
                    appendString(responseBuffer, buildPaginationNav(userContext, database, queryParts, fullSql));
                    // The record total is nn as a double. For example, 25 rows on the page gives
                    // formatDouble(25.0).
                    appendString(responseBuffer, buildTotalsHtml(userContext, queryParts, translateLabel(userContext, "Total") + " " + translateLabel(userContext, "Records"), formatDouble((double) nn)));
                }
                if (responseMode == 2) {
                    // The XML total has an empty Currency and closes the data element opened
                    // before the loop.
                    appendString(responseBuffer, (new StringBuilder()).append("<Totals Currency=\"\" Name=\"Total Transfers\" Value=\"").append(formatDouble((double) nn)).append("\"/>").toString());
                    appendString(responseBuffer, "</data>");
                }
                // The result is closed after both output branches, so mode 3 closes it as well.
                queryResult.close();
                break;

            case 4:
            case 5:
                break;
            default:
                // The search box gets a name/value pair: autosubmit is "1" when that parameter is
                // non-blank, otherwise "".
                writeSearchBox(responseBuffer, userContext, scriptName, new String[]{"autosubmit", isNotBlank(getParamString(request, "autosubmit")) ? "1" : ""});
                renderBlankDateRange(responseBuffer, userContext);
                // The DateTime radio is pre-checked, matching the "DateTime" default the query
                // branch uses.
                writeFormGroupField(responseBuffer, userContext, translateLabel(userContext, "Date") + " " + translateLabel(userContext, "parameter") + " " + translateLabel(userContext, "to") + " " + translateLabel(userContext, "use"), (new StringBuilder()).append("<input rbig=\"1\" type=\"radio\" name=\"DateObject\" value=\"DateTime\"  checked    />").append(translateLabel(userContext, "Date Registered")).append(" &nbsp;&nbsp;&nbsp;&nbsp;<input rbig=\"1\" type=\"radio\" name=\"DateObject\" value=\"DateTransfered\"  />").append(translateLabel(userContext, "Date Transfered")).toString());
                renderTextInput(responseBuffer, userContext, "ID", isNotNullString(getParamString(request, "ID")) ? getSanitizedParam(request, "ID") : "", translateLabel(userContext, "Transfer") + "-ID");
                renderTextInput(responseBuffer, userContext, "SSID", isNotNullString(getParamString(request, "SSID")) ? getSanitizedParam(request, "SSID") : "", (new StringBuilder()).append(translateLabel(userContext, "Source")).append(" ").append(userContext.getMaterialLabel()).append(" Stock").append("-ID").toString());
                renderTextInput(responseBuffer, userContext, "DSID", isNotNullString(getParamString(request, "DSID")) ? getSanitizedParam(request, "DSID") : "", (new StringBuilder()).append(translateLabel(userContext, "Destination")).append(" ").append(userContext.getMaterialLabel()).append(" Stock").append("-ID").toString());
                // The picker field names match the parameters the query branch reads:
                // RawMaterialID, SourceWareHouseID and DestWareHouseID.
                renderPopupPicker(responseBuffer, userContext, "rawmaterialpicker", "RawMaterialID", isNotNullString(getParamString(request, "RawMaterialID")) ? getSanitizedParam(request, "RawMaterialID") : "", translateLabel(userContext, userContext.getMaterialLabel()), new String[0]);
                renderPopupPicker(responseBuffer, userContext, "warehousepicker", "SourceWareHouseID", isNotNullString(getParamString(request, "WareHouseID")) ? getSanitizedParam(request, "WareHouseID") : "", "Source " + translateLabel(userContext, userContext.getWareHouseLabel()), new String[0]);
                renderPopupPicker(responseBuffer, userContext, "warehousepicker", "DestWareHouseID", isNotNullString(getParamString(request, "WareHouseID")) ? getSanitizedParam(request, "WareHouseID") : "", "Destination " + translateLabel(userContext, userContext.getWareHouseLabel()), new String[0]);

                writeFetchDataForm(responseBuffer, userContext, scriptName);
                break;
        }

        // The mode is passed on so renderResponse gets the same rpMode that chose the output
        // above. The title is built from translated parts around the material label.
        renderResponse(request, response, database, userContext, translateLabel(userContext, "View") + " " + userContext.getMaterialLabel() + " " + translateLabel(userContext, "Stock Transfers"), responseBuffer, responseMode);
    }

    public String getServletInfo() {
        return "Servlet/Page RawM_StockTransferView";
    }

}
