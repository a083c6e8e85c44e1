/*
 * Builds a general stock card report that gives each stock item's opening balance, total ins,
 * total outs and closing balance over a date range, plus their cost values for users allowed to
 * see prices. The request parameter rpMode picks the output: 1 writes an HTML table, 2 writes an
 * XML data document, 3 runs the same queries but writes no body, 4 and 5 write nothing, and any
 * other value writes the search form. Request parameters become a filter map, the map becomes a
 * paged SQL query, and each returned row gets its own movement lookup for the clamped date range.
 * The buffer goes to renderResponse in every mode, and the mode is passed along with it.
 */
import java.util.HashMap;
import java.util.Map;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet(name = "StockCardGeneral", urlPatterns = { "/StockCardGeneral", "/StockCardGeneral.jsp" })
public class StockCardGeneralServlet extends StockLedgerSql {

  // Calls renderPage and hasModuleAccess before reading anything else from the request, then runs
  // exactly one branch of the arrow switch, since arrow cases never fall through.
  @Override
  public void processRequest(final HttpServletRequest request, final HttpServletResponse response, final MySqlDatabase db, final UserContext user) {
    renderPage(request, response, user, db);
    hasModuleAccess(request, user, db, "185", true);
    final String scriptName = getScriptName(request);
    final StringBuilder htmlBuffer = new StringBuilder();
    final int rpMode = getIntParam(request, "rpMode");
    switch (rpMode) {
      // Modes 1, 2 and 3 share all query and total work, but output is appended only inside checks
      // for rpMode 1 or 2. Mode 3 therefore runs the queries and builds totals without adding
      // markup.
      case 1, 2, 3 -> {
        String sInsert2 = getStartDateFilter(request, user);
        String sInsert3 = getStopDateFilter(request, user);
        final String sInsert4 = getUtcDateString();
        // Neither end of the date range may lie after the current date
        if (DateRangeBuilder.isBefore(sInsert4, sInsert2)) {
          // For example, a start date a week ahead of today is replaced by the current UTC date
          // string, so the movement lookup never starts after now.
          sInsert2 = sInsert4;
        }
        if (DateRangeBuilder.isBefore(sInsert4, sInsert3)) {
          // The stop date is clamped on its own, so a range whose ends both lie ahead collapses to
          // the current date at both ends.
          sInsert3 = sInsert4;
        }
        final String sLocationID = buildLocationFilter(request, user, db, "102");
        getCurrencyColumnSql(1);
        // Each optional parameter follows the same rule. It is an empty string unless the raw
        // value is non-null, and then the sanitized value is used, so later blank checks skip
        // parameters that are absent.
        final String sStockID = isNotNullString(getParamString(request, "SID")) ? getSanitizedParam(request, "SID") : "";
        final String sStTYPE = isNotNullString(getParamString(request, "Type")) ? getSanitizedParam(request, "Type") : "";
        final String sSupplier = isNotNullString(getParamString(request, "Supplier")) ? getSanitizedParam(request, "Supplier") : "";
        final String sSupplierID = isNotNullString(getParamString(request, "SupplierID")) ? getSanitizedParam(request, "SupplierID") : "";
        final String sProduct = isNotNullString(getParamString(request, "Product")) ? getSanitizedParam(request, "Product") : "";
        final String sProductID = isNotNullString(getParamString(request, "ProductID")) ? getSanitizedParam(request, "ProductID") : "";
        final String sProductIDs = isNotNullString(getParamString(request, "ProductIDs")) ? getSanitizedParam(request, "ProductIDs") : "";
        final String sWareHouse = isNotNullString(getParamString(request, "WareHouse")) ? getSanitizedParam(request, "WareHouse") : "";
        final String sWareHouseID = isNotNullString(getParamString(request, "WareHouseID")) ? getSanitizedParam(request, "WareHouseID") : "";
        final String sCategoryID = isNotNullString(getParamString(request, "CategoryID")) ? getSanitizedParam(request, "CategoryID") : "";
        final String sClassID = isNotNullString(getParamString(request, "ClassID")) ? getSanitizedParam(request, "ClassID") : "";
        // Only non-blank parameters become filters. Some request names are renamed here: SID is
        // stored under StockID and ProductID under PID, and buildStockQuery reads these keys.
        final Map<String, String> stockFilters = new HashMap<>();
        if (isNotBlank(sStockID)) {
          stockFilters.put("StockID", sStockID);
        }
        if (isNotBlank(sStTYPE)) {
          stockFilters.put("Type", sStTYPE);
        }
        if (isNotBlank(sSupplier)) {
          stockFilters.put("Supplier", sSupplier);
        }
        if (isNotBlank(sSupplierID)) {
          stockFilters.put("SupplierID", sSupplierID);
        }
        if (isNotBlank(sLocationID)) {
          stockFilters.put("LocationID", sLocationID);
        }
        if (isNotBlank(sProductID)) {
          stockFilters.put("PID", sProductID);
        }
        if (isNotBlank(sProductIDs)) {
          stockFilters.put("ProductIDs", sProductIDs);
        }
        if (isNotBlank(sProduct)) {
          stockFilters.put("Product", sProduct);
        }
        if (isNotBlank(sWareHouse)) {
          stockFilters.put("WareHouse", sWareHouse);
        }
        if (isNotBlank(sWareHouseID)) {
          stockFilters.put("WareHouseID", sWareHouseID);
        }
        // WareHouseEnabled, Status and orderby are added on every request whatever the user sent,
        // so they can't be turned off from the search form.
        stockFilters.put("WareHouseEnabled", "1");
        if (isNotBlank(sCategoryID)) {
          stockFilters.put("CategoryID", sCategoryID);
        }
        if (isNotBlank(sClassID)) {
          stockFilters.put("ClassID", sClassID);
        }
        stockFilters.put("Status", "1");
        stockFilters.put("orderby", "1");
        // The page info supplies the SELECT prefix and the limit clause. The query therefore
        // returns only the current page of stock rows, not the whole filtered set.
        QueryParts stockViewInfo = createPageInfo(request, user);
        String SQLStr = "SELECT " + stockViewInfo.getSelectPrefix() + SqlQueries.buildStockQuery(stockFilters);
        SQLStr = SQLStr + " " + stockViewInfo.limitClause;
        QueryResult stockView = db.query(SQLStr);
        int iRecordIndex = 0;
        double tOBal = 0.00;
        double tOStkVal = 0.00;
        double tCBal = 0.00;
        double tCStkVal = 0.00;
        int can_see_price = 0;
        // Access id 243 controls every value column and value total below, in both the HTML and
        // XML output.
        if (user.hasAccessId(243)) {
          can_see_price = 1;
        }
        computeTotals(user, db, stockViewInfo, SQLStr);
        if (rpMode == 1) {
          // The header cells must match the row cells added in the loop one for one. The office
          // location column appears only when multi-office is 1, and both value columns only when
          // prices are visible.
          appendString(htmlBuffer,
              "<div  class=\"scrolldiv table-responsive\">" +
                  "<table class=\"advtablesorter table table-condensed table-striped table-hover\" >" +
                  "<thead>" +
                  "<tr> " +
                  "            <th class=\"notaggregateable\" st=\"1\">" + translateLabel(user, "Stock") + " ID</th>" +
                  "            <th st=\"0\">" + translateLabel(user, user.getProductLabel()) + "</th>" +
                  "            <th title=\"" + translateLabel(user, "Status") + "\" st=\"0\">Sts</th>" +
                  "" +
                  "            <th  st=\"0\">" + translateLabel(user, user.getWareHouseLabel()) + "</th>" +
                  (user.getMultiOfficeLocation() == 1 ? "<th st=\"0\">" + translateLabel(user, user.getOfficeLocationLabel()) + "</th>" : "") +
                  "<th st=\"2\">" + translateLabel(user, "Opening Stock Balance") + "</th>" +
                  (can_see_price == 1 ? "<th  st=\"2\">" + translateLabel(user, "Opening Stock Value") + "</th>" : "") + " " +
                  "<th st=\"2\">" + translateLabel(user, "Total INS") + "</th>" +
                  "<th st=\"2\">" + translateLabel(user, "Total OUTS") + "</th> " +
                  "<th st=\"2\">" + translateLabel(user, "Closing Stock Balance") + "</th>" +
                  (can_see_price == 1 ? "<th  st=\"2\">" + translateLabel(user, "Closing Stock Value") + "</th>" : "") +
                  " " +
                  "<th  st=\"0\">" + translateLabel(user, user.getSupplierLabel()) + "</th>" +
                  "</tr>" +
                  "</thead>" +
                  "<tbody>");
        }
        if (rpMode == 2) {
          // Opens the XML root with pagination data and the multi-office and price flags so the
          // client knows which attributes to expect. The matching closing tag is written after the
          // totals.
          appendString(htmlBuffer,
              "<data>" + buildPaginationXml(user, db, stockViewInfo, SQLStr) +
                  "<MO>" + user.getMultiOfficeLocation() + "</MO>" +
                  "<CanPrice>" + can_see_price + "</CanPrice>");
        }
        while (stockView.next()) {
          iRecordIndex++;
          // The returned array is read by position: 0 is the opening balance, 1 total ins, 2 total
          // outs and 3 the closing balance, all for this stock ID over the clamped range.
          final double[] stockMovement = computeTotals(db, user, stockView.getString("ID"), sInsert2, sInsert3);
          final double iSTOCKBAL = stockMovement[0];
          final double iTOINS = stockMovement[1];
          final double iTOOUTS = stockMovement[2];
          final double iCLOSING = stockMovement[3];
          // Value is quantity times unit cost times the ToGCRate conversion factor. For example,
          // 10 units at a cost of 2.50 with a rate of 1.2 gives 30.0.
          final double iOBALVal = (iSTOCKBAL * stockView.getDouble("UnitCostPrice")) * stockView.getFloat("ToGCRate");
          final double iCBALVal = (iCLOSING * stockView.getDouble("UnitCostPrice")) * stockView.getFloat("ToGCRate");
          // These sums cover only rows on the current page, because the query carries the limit
          // clause. The footer totals change from page to page.
          tOBal += iSTOCKBAL;
          tOStkVal += iOBALVal;
          tCBal += iCLOSING;
          tCStkVal += iCBALVal;
          if (rpMode == 1) {
            // Cells follow the header order. Text columns are HTML-escaped, while IDs go into the
            // links and cells as read. Status 1 shows a green check and any other value a red
            // cross.
            appendString(htmlBuffer,
                "<tr><td>                    " + stockView.getString("ID") +
                    "<a href=\"StockCard.jsp?_durl=1&ID=" + stockView.getString("ID") + "\" title=\"View Stock Card/History with ID:" + stockView.getString("ID") + "\">" +
                    "                   <img class=\"taskicon\" src=\"res/img/invoice.png\" alt=\"Stock Card\" />" +
                    "                   </a>" +
                    "\t\t</td>" +
                    "<td>" +
                    "<a href=\"Prod_ViewDetails.jsp?_durl=1&ID=" + stockView.getString("PID") + "\" title=\"Details of Product with ID:" + stockView.getString("PID") + "\">" + escapeHtmlEntities(stockView.getString("Product")) + "</a>  </td>" +
                    "<td>" + (stockView.getInt("Status") == 1 ? "<i class=\"taskicon green fa fa-check \" alt=\"1\"/>" : "<i class=\"taskicon red fa fa-times-circle \" alt=\"0\" />") + "</td>" +
                    "<td>" + escapeHtmlEntities(stockView.getString("WareHouse")) + "</td>" +
                    (user.getMultiOfficeLocation() == 1 ? "<td>" + escapeHtmlEntities(stockView.getString("OfficeLocation")) + "</td>" : "") +
                    "<td>" + formatAmountUnit(iSTOCKBAL, escapeHtmlEntities(stockView.getString("Measure"))) + "</td>" +
                    (can_see_price == 1 ? "<td>" + formatDoubleWithPrefix(iOBALVal, user.getCurrencyHtmlEntity()) + "</td>" : "") +
                    "<td>" + formatAmountUnit(iTOINS, escapeHtmlEntities(stockView.getString("Measure"))) + "</td>" +
                    "<td>" + formatAmountUnit(iTOOUTS, escapeHtmlEntities(stockView.getString("Measure"))) + "</td>" +
                    "<td>" + formatAmountUnit(iCLOSING, escapeHtmlEntities(stockView.getString("Measure"))) + "</td>" +
                    (can_see_price == 1 ? "<td>" + formatDoubleWithPrefix(iCBALVal, user.getCurrencyHtmlEntity()) + "</td>" : "") +
                    "<td><a href=\"Supp_Details.jsp?_durl=1&ID=" + stockView.getString("SupplierID") + "\" title=\" View " + user.getSupplierLabel() + " Details with ID:" + stockView.getString("SupplierID") + "\">" +
                    "" + escapeHtmlEntities(stockView.getString("SupplierName")) + "" +
                    "</a>" +
                    "</td></tr>");
          }
          if (rpMode == 2) {
            // SN counts from 1 for each response, so it restarts on every page. Unlike the HTML
            // table, OfficeLocation is always written, whatever the multi-office setting.
            appendString(htmlBuffer,
                "<Result SN=\"" + iRecordIndex + "\" " +
                    "scriptname=\"" + getSanitizedParam(request, "scriptname") + "\" " +
                    "\t\t\t\t\tID=\"" + stockView.getString("ID") + "\" " +
                    "\t\t\t\t\tStatus=\"" + stockView.getString("Status") + "\" " +
                    "\t\t\t\t\tSupplier=\"" + escapeHtmlEntities(stockView.getString("Supplier")) + "\" " +
                    "\t\t\t\t\tSupplierName=\"" + escapeHtmlEntities(stockView.getString("SupplierName")) + "\" " +
                    "\t\t\t\t\tProduct=\"" + escapeHtmlEntities(stockView.getString("Product")) + "\" " +
                    "\t\t\t\t\tMeasure=\" " + escapeHtmlEntities(stockView.getString("Measure")) + "\" " +
                    "\t\t\t\t\tSupplierID=\"" + stockView.getString("SupplierID") + "\" " +
                    "\t\t\t\t\tProductID=\"" + stockView.getString("PID") + "\" " +
                    "\t\t\t\t\tWareHouse=\"" + escapeHtmlEntities(stockView.getString("WareHouse")) + "\" " +
                    "\t\t\t\t\tOfficeLocation=\"" + escapeHtmlEntities(stockView.getString("OfficeLocation")) + "\" " +
                    "\t\t\t\t\tOpeningBalance=\"" + formatNumber(iSTOCKBAL, 2) + "\" " +
                    (can_see_price == 1 ? "OpeningStockValue=\"" + formatNumber(iOBALVal, 2) + "\" " : "") +
                    "\t\t\t\t\tTotalIns=\"" + formatNumber(iTOINS, 2) + "\" " +
                    "\t\t\t\t\tTotalOuts=\"" + formatNumber(iTOOUTS, 2) + "\" " +
                    "\t\t\t\t\tClosingBalance=\"" + formatNumber(iCLOSING, 2) + "\" " +
                    (can_see_price == 1 ? "ClosingStockValue=\"" + formatNumber(iCBALVal, 2) + "\" " : "") +
                    "\t\t\t\t\tCurrency=\"" + user.getCurrencyHtmlEntity() + " \" \n" +
                    "/>\t");
          }
        }
        // The result set is closed before the pagination and totals helpers run their own queries
        // on the same connection object.
        stockView.close();
        if (rpMode == 1) {
          appendString(htmlBuffer, "</tbody>" +
              "</table>" +
              "</div>");
          // The navigation is built from the same SQL string as the page query, so its page count
          // matches the filters that were applied.
          appendString(htmlBuffer, buildPaginationNav(user, db, stockViewInfo, SQLStr));
          // The record total is iRecordIndex, the number of rows shown on this page, not the count
          // of all matching stock.
          appendString(htmlBuffer, buildTotalsHtml(user, stockViewInfo, translateLabel(user, "Total") + " " + translateLabel(user, "Records"), formatDouble((double) iRecordIndex)));
          appendString(htmlBuffer, buildTotalsHtml(user, translateLabel(user, "Sum (Opening Stock Balance)"), formatNumber(tOBal, 2)));
          if (can_see_price == 1) {
            appendString(htmlBuffer, buildTotalsHtml(user, translateLabel(user, "Sum (Opening Stock Value)"), formatDoubleWithPrefix(tOStkVal, user.getCurrencyHtmlEntity())));
          }
          appendString(htmlBuffer, buildTotalsHtml(user, translateLabel(user, "Sum (Closing Stock Balance)"), formatNumber(tCBal, 2)));
          if (can_see_price == 1) {
            appendString(htmlBuffer, buildTotalsHtml(user, translateLabel(user, "Sum (Closing Stock Value)"), formatDoubleWithPrefix(tCStkVal, user.getCurrencyHtmlEntity())));
          }
        }
        if (rpMode == 2) {
          // XML total names are fixed English strings, while the HTML footer translates them.
          // Quantity totals carry an empty Currency attribute and value totals carry the user's
          // currency entity.
          appendString(htmlBuffer,
              "<Totals Currency=\"\" Name=\"Total Records\" Value=\"" + formatDouble((double) iRecordIndex) + "\"/>");
          appendString(htmlBuffer,
              "<Totals Currency=\"\" Name=\"Sum (Opening Stock Balance)\" Value=\"" + formatNumber(tOBal, 2) + "\"/>");
          if (can_see_price == 1) {
            appendString(htmlBuffer,
                "<Totals Currency=\"" + user.getCurrencyHtmlEntity() + " \" Name=\"Sum (Opening Stock Value)\" Value=\"" + formatNumber(tOStkVal, 2) + "\"/>");
          }
          appendString(htmlBuffer,
              "<Totals Currency=\"\" Name=\"Sum (Closing Stock Balance)\" Value=\"" + formatNumber(tCBal, 2) + "\"/>");
          if (can_see_price == 1) {
            appendString(htmlBuffer,
                "<Totals Currency=\"" + user.getCurrencyHtmlEntity() + " \" Name=\"Sum (Closing Stock Value)\" Value=\"" + formatNumber(tCStkVal, 2) + "\"/>");
          }
          // Closes the data element opened before the row loop, so the XML is well formed only if
          // mode 2 passes through both points.
          appendString(htmlBuffer, "</data>");
        }
      }
      // Modes 4 and 5 add nothing, so renderResponse receives an empty buffer.
      case 4, 5 -> {
      }
      default -> {
        // The default branch builds the search form. Its field names (WareHouseID, SID,
        // ProductIDs, CategoryID, ClassID, SupplierID) must stay in step with the parameters read
        // in the report branch.
        writeSearchBox(htmlBuffer, user, scriptName, new String[0]);
        renderBlankDateRange(htmlBuffer, user);
        renderLocationSelect(htmlBuffer, user, "102");
        // The warehouse, stock ID and supplier fields are filled from the current request. The
        // product picker below always starts empty.
        final String sWarehousePopUpID = isNotNullString(getParamString(request, "WareHouseID")) ? getSanitizedParam(request, "WareHouseID") : "";
        renderPopupPicker(htmlBuffer, user, "warehousepicker", "WareHouseID", sWarehousePopUpID, translateLabel(user, user.getWareHouseLabel()), new String[0]);
        final String sStockID_ID = isNotNullString(getParamString(request, "SID")) ? getSanitizedParam(request, "SID") : "";
        renderTextInput(htmlBuffer, user, "SID", sStockID_ID, translateLabel(user, "Stock") + "-ID");
        final String sProductIDs = "";
        renderMultiSelectPicker(htmlBuffer, user, "productpicker", "ProductIDs", sProductIDs, translateLabel(user, "Product(s)"), false, new String[0]);
        // The category and class pickers appear only when the UseProductsAttributes setting is
        // exactly 1.
        if (user.getSettingInt("UseProductsAttributes") == 1) {
          writeProductCategoryPicker(htmlBuffer, scriptName, user);
          writeProductClassPicker(htmlBuffer, scriptName, user);
        }
        final String sSupplierID = isNotNullString(getParamString(request, "SupplierID")) ? getSanitizedParam(request, "SupplierID") : "";
        renderPopupPicker(htmlBuffer, user, "supplierpicker", "SupplierID", sSupplierID, translateLabel(user, user.getSupplierLabel()), new String[0]);
        writeFetchDataForm(htmlBuffer, user, scriptName);
      }
    }
    // This runs after every branch, including modes 4 and 5. The translated title and rpMode go
    // along with the buffer.
    renderResponse(request, response, db, user, translateLabel(user, "General Stock Card"), htmlBuffer, rpMode);
  }

  // Returns a fixed description string that does not depend on any request.
  @Override
  public String getServletInfo() {
    return "Servlet/Page Whou_View";
  }
}
