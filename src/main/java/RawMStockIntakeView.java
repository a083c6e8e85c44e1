/*
 * Lists raw-material stock intake records for one request, as an HTML table, as XML, or as a
 * search form, depending on the rpMode parameter. processRequest prepares the page and checks
 * module access. It then reads optional filters into a map, which SqlQueries turns into a paged
 * SELECT. Each result row is written out while quantity and amount totals build up per currency in
 * CurrencyTotals objects. The totals follow the rows, and renderResponse sends the collected text
 * last. Access right 243 controls the price columns and totals; right 222, together with each
 * row's Editable flag, controls the edit and delete links.
 */
import java.util.HashMap;
import java.util.Map;
import java.util.function.BiConsumer;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Maps both the bare path and the .jsp path to this servlet, so either form of link reaches the
 * same handler.
 */
@WebServlet(name = "RawM_StockIntakeView", urlPatterns = {"/RawM_StockIntakeView", "/RawM_StockIntakeView.jsp"})
public class RawMStockIntakeView extends BaseServlet {

    // Handles one request. rpMode 1 writes an HTML table and 2 writes XML. Mode 3 runs the query
    // but writes no rows or totals. Modes 4 and 5 add nothing, and any other value, including a
    // missing parameter, draws the search form.
    @Override
    public void processRequest(HttpServletRequest request, HttpServletResponse response, MySqlDatabase db,
                              UserContext userContext) {
        
        // Runs before the module access check, so the page wrapper is prepared whatever the check
        // decides.
        renderPage(request, response, userContext, db);
        
        hasAnyModuleAccess(request, userContext, db, "124,126,125,127",true);
        
        // Kept for the search form and the fetch form, which post back to this same script.
        String thisScript = getScriptName(request);  
        StringBuilder out = new StringBuilder();
        // A missing or non-numeric rpMode falls into the default branch and shows the search form.
        int reportMode = getIntParam(request, "rpMode");
        switch (reportMode) {
            case 1:
            case 2:
            case 3:           
            {                
                String startDate = getStartDateFilter(request, userContext);
                String stopDate = getStopDateFilter(request, userContext);                
                // Uses the same module list, 124,126, that the search form passes to
                // renderLocationSelect, so the filter matches the choices offered there.
                String locationIds = buildLocationFilter(request, userContext, db,"124,126");
                int currencyMode  = getCurrencyOption(request);
                getCurrencyColumnSql(currencyMode);                
                // Defaults to DateRegistered, matching the radio button that is checked by default
                // on the search form; a DateObject parameter replaces it.
                String dateObject = "DateRegistered";
                if (isNotBlank(getParamString(request, "DateObject"))) {
                    dateObject = getSanitizedParam(request, "DateObject");
                }
                // The map keys below follow the request parameter names rather than the variable
                // names. The SupplierID parameter is stored under SupplierID and the RawMaterialID
                // parameter under RawMaterialID.
                String id = isNotNullString(getParamString(request, "ID")) ? getSanitizedParam(request, "ID") : "";
                String stockId = isNotNullString(getParamString(request, "StockID")) ? getSanitizedParam(request,
                        "StockID") : "";
                String rawMaterialId = isNotNullString(getParamString(request, "SupplierID")) ? getSanitizedParam(
                        request, "SupplierID") : "";
                String measureId = isNotNullString(getParamString(request, "RawMaterialID")) ? getSanitizedParam(
                        request, "RawMaterialID") : "";
                String warehouseId = isNotNullString(getParamString(request, "WareHouseID")) ? getSanitizedParam(
                        request, "WareHouseID") : "";
                String currencyId = isNotNullString(getParamString(request, "Currency")) ? getSanitizedParam(request, "Currency")
                        : "";
                String batchkNo = isNotNullString(getParamString(request, "BatchRefNo")) ? getSanitizedParam(
                        request, "BatchRefNo") : "";                
                // Only non-blank values are put into the map, so the mere presence of a key tells
                // the query builder to apply that condition.
                Map paramX = new HashMap();
                if (isNotBlank(id)) {
                    paramX.put("ID", id);
                }
                if (isNotBlank(stockId)) {
                    paramX.put("StockID", stockId);
                }
                if (isNotBlank(rawMaterialId)) {
                    paramX.put("SupplierID", rawMaterialId);
                }
                if (isNotBlank(locationIds)) {
                    paramX.put("LocationID",locationIds);
                }
                if (isNotBlank(measureId)) {
                    paramX.put("RawMaterialID", measureId);
                }
                if (isNotBlank(warehouseId)) {
                    paramX.put("WareHouseID", warehouseId);
                }
                if (isNotBlank(batchkNo)) {
                    paramX.put("BatchRefNo", batchkNo);
                }
                if (isNotBlank(currencyId)) {
                    paramX.put("Currency", currencyId+"");
                }
                if (isNotBlank(startDate)) {
                    paramX.put("startDate", startDate);
                }
                if (isNotBlank(stopDate)) {
                    paramX.put("stopDate", stopDate);
                }
                if (isNotBlank(dateObject)) {
                    paramX.put("DateObject", dateObject);
                }
                // The select prefix and the limit clause both come from the paging info. sqlx
                // therefore returns a single page, and the same string is passed to the pagination
                // builders.
                QueryParts qp = createPageInfo(request,  userContext);
                String sqlnolimit = "SELECT " + qp.getSelectPrefix() + SqlQueries
                        .buildStockIntakeListQuery(userContext.getSettingText("StockIntakeEditLimit"), paramX);
                String sqlx = sqlnolimit + " " + qp.limitClause;
                QueryResult rs = db.executeQuery(sqlx);
                int rowCount = 0;
                // Right 243 controls both the price columns and the per-currency totals. Without
                // it, no amounts or quantity sums are read.
                int canViewPrice = 0;
                if (userContext.hasAccessId(243)) {
                    canViewPrice = 1;
                }
                // The header order must match the cell order written for each row. The two price
                // headers and the office column appear only under the same conditions as their
                // cells, or the columns would shift.
                if (reportMode == 1) {
                    appendString(out,  "<div  class=\"scrolldiv table-responsive\">"
                            + "<table class=\"advtablesorter table table-condensed table-striped table-hover\" >"
                            + "" + "<thead>" + "<tr>   "
                            + "      <th class=\"notaggregateable\" st=\"1\">ID</th>"
                            + "<th st=\"4\">" + translateLabel(userContext, "Date Registered") + "</th>"
                            + "" + "<th  st=\"3\">" + translateLabel(userContext, "Date Supplied")
                            + "</th>" + ""
                            + "<th st=\"1\">"
                            + translateLabel(userContext, "Stock")
                            + " ID</th>" + ""
                            + "<th   st=\"0\" >"+ translateLabel(userContext,userContext.getSupplierLabel())+"</th>"
                            + "<th st=\"0\">" + translateLabel(userContext, userContext.getMaterialLabel()) + "</th>"
                            + "<th class=\"aggregateable\" st=\"2\" >" + translateLabel(userContext, "Qty")
                            + "</th>"
                            + (canViewPrice == 1 ? "<th st=\"2\">" + translateLabel(userContext, "Unit Price")
                                    + "</th><th class=\"aggregateable\" st=\"2\" >" + translateLabel(
                                            userContext,
                                            "Amount") + "</th>" : "")
                            + "  " + ""
                            + "<th  st=\"0\">"+translateLabel(userContext, userContext.getWareHouseLabel())+"</th>"
                            + "<th st=\"0\">" + translateLabel(userContext, "Batch/Ref") + "</th>"
                            + (userContext.getMultiOfficeLocation() == 1 ? "<th st=\"0\">" + translateLabel(userContext,userContext.getOfficeLocationLabel()) + "</th>" : "")
                            + "<th st=\"5\">" + translateLabel(userContext, "Reg. By") + "</th>"
                            + "              " + "</tr>" + "</thead>" + "<tbody>");
                }
                // The XML root is opened here and closed only after the totals, so every rpMode 2
                // path must reach the closing tag further down.
                if (reportMode == 2) { // xml data 
                    appendString(out, "<data>" + buildPaginationXml(userContext, db, qp, sqlx) +
                                    "<MO>"+userContext.getMultiOfficeLocation()+"</MO>"
                                    + "<CanPrice>"+canViewPrice+"</CanPrice>");
                }

                int showEdit = 0;
                int canEdit = 0;
                // Right 222 is only half the test. A row also needs Editable equal to 1 from the
                // query, which receives the StockIntakeEditLimit setting.
                if (userContext.hasAccessId(222)) {
                    showEdit = 1;
                }
                // Keyed by currency code. With currencyMode 1, every row goes under code 0 after
                // conversion by ToGCRate. Otherwise each row keeps its own Currency code and a
                // rate of 1.
                Map xTotals = new HashMap();
                while (rs.next()) {
                    rowCount++;
                    // canEdit is recomputed for every row, so one editable row does not carry its
                    // links over to the rows after it.
                    if (showEdit == 1 && rs.getInt("Editable") == 1) {
                        canEdit = 1;
                    } else {
                        canEdit = 0;
                    }
                    int currency=0;
                    // Stays 1 unless currencyMode is 1, so amounts are otherwise shown unconverted
                    // in the row's own currency.
                    float rate=1;
                    if(canViewPrice == 1){
                        switch(currencyMode){
                            case 1:
                               rate=rs.getFloat("ToGCRate");
                               break;
                            default: 
                               currency=rs.getInt("Currency");
                        }
                        // The raw map returns Object, hence the cast. The first row seen for a
                        // currency creates its totals entry, and later rows with that currency add
                        // to it.
                        CurrencyTotals curTot = (CurrencyTotals)  xTotals.get(currency);
                        if (curTot == null) {
                            curTot = new CurrencyTotals( currency);
                            xTotals.put(currency, curTot);
                        }
                    // Both sums run only inside the price-right block, so users without right 243
                    // get no Qty or Amount totals. Signed Qty is used: cost 10.00 with Qty -3 at
                    // rate 1 adds -30.00, and with ToGCRate 0.5 and Qty 4 it adds 20.00.
                    curTot.add(1,rs.getDouble("Qty")); //Sum Qty
                    curTot.add(2,rs.getDouble("UnitCostPrice")*rs.getDouble("Qty")*rate); //Sum Amount
                    }
                    // The Amount cell uses the absolute Qty while the total above uses signed Qty.
                    // A row with Qty -3 and cost 10.00 therefore shows 30.00 but lowers the sum by
                    // 30.00.
                    if (reportMode == 1) {
                        // Date Supplied is formatted from DatePurchased, with DateRegistered_
                        // passed as the second argument. Stock, supplier and batch values become
                        // links to their own pages.
                        appendString(out,  "<tr>"
                            + "<td>"
                            + rs.getString("ID") + ""
                            + (canEdit == 1 ? "" 
                            + "                   <a href=\"RawM_StockIntakeEdit.jsp?_durl=1&ID="
                            + rs.getString("ID")
                            + "\" title=\"Edit  " + userContext.getMaterialLabel() + " Intake: ID=" + rs.getString("ID")
                            + "\">" + "" + "                   <i class=\"taskicon fa fa-pencil\"/>" + ""
                            + "                   </a>" + ""
                            + "<a   href=\"RawM_StockIntakeDel?ID=" + rs.getString("ID")
                            + "\"   title=\"" + translateLabel(userContext, "Delete  " + userContext.getMaterialLabel()+" Intake with") + " ID:" + rs.getString("ID")
                            + "\">" + "                   <i class=\"taskicon red fa fa-times \"  />"
                            + "</a>" : "") //endif canEdit
                            + "" + "" + "\t</td>"
                            + "" + "<td>"
                            + formatDateAmPm(userContext.timeZoneOffset, rs.getString("DateRegistered")
                                    + " " + rs.getString("DateRegistered_")) + ""
                            + "" + "</td>" + "" + "\t\t<td>"
                            + formatDateWithFallback(userContext.timeZoneOffset, rs.getString("DatePurchased"),
                                    rs.getString("DateRegistered_")) + ""
                            + "" + "</td>" + "" + "<td>" + ""
                            + "<a href=\"RawM_StockCard.jsp?_durl=1&ID=" + rs.getString("StockID")
                            + "\" title=\"View Stock Card/History with ID:" + rs.getString("StockID")
                            + "\">" + rs.getString("StockID") + "</a>" + ""
                            + "</td>" + "" + "<td>" + ""
                            + "<a  href=\"Supp_Details.jsp?_durl=1&ID=" + rs.getString("SupplierID")
                            + "\" title=\"" +  translateLabel(userContext, userContext.getSupplierLabel()) + " " + translateLabel(userContext, "Details with") + " ID:" + rs.getString("SupplierID")
                            + "\">" + ""
                            + rs.getString("SupplierName") + "" + "</a>" + "" + ""
                            + "</td>" + "" + "<td>" + rs.getString("RawMaterial")
                            + "</td>" + "" + "<td>"
                            + formatAmountUnit(rs.getDouble("Qty"), rs.getString(
                                            "Measure"))
                            + "</td>" + "" + (canViewPrice == 1 ? "<td>"
                                    +formatDoubleWithPrefix(rs.getDouble("UnitCostPrice")*rate, userContext.getCurrencyEntityById( currency))
                                    + "</td>" + "" + "<td>"
                                    + formatDoubleWithPrefix(rs.getDouble("UnitCostPrice") * absDouble(rs.getDouble("Qty"))*rate, userContext.getCurrencyEntityById( currency)) + "</td>" : "") + "" + "<td>"
                            +rs.getString("WareHouse") + "" + "</td>" + ""
                            + "<td>" + "<a href=\"RawM_StockIntakePrinter.jsp?_durl=1&ID=" + rs.getString(
                                            "BatchRefNo")
                            + "\" title=\"" + userContext.getMaterialLabel() + "-Intakes" + " - "
                            + rs.getString("BatchRefNo") + "\" >" + "" + rs.getString("BatchRefNo")
                            + "</a>" + "</td>" + ""
                            + (userContext.getMultiOfficeLocation() == 1 ? "<td>"+ rs.getString("OfficeLocation")+ "</td>" : "")
                            + "<td>" + rs.getString("UserID") + " : "
                            + userContext.getStaffNameByIndex(rs.getInt("UserID")) + "</td>" + "</tr>");
                    }
                    // SN is the running row count starting at 1, not the record ID. Amount here
                    // uses signed Qty, unlike the HTML cell, and the Currency attribute is written
                    // even when the price attributes are left out.
                    if (reportMode == 2) {
                        appendString(out,
                                "<Result SN=\"" + rowCount + "\" " + "ID=\"" + rs.getString("ID") + "\" "
                                        + "DatePurchased=\"" + formatDateWithFallback(userContext.timeZoneOffset, rs
                                        .getString("DatePurchased"), rs.getString("DateRegistered_")) + "\" "
                                        + "StockID=\"" + rs.getString("StockID") + "\" " + "SupplierID=\""
                                        + rs.getString("SupplierID") + "\" " + "Supplier=\""
                                        + rs.getString("Supplier") + "\" " + "SupplierName=\""
                                        + rs.getString("SupplierName") + "\" " + "RawMaterial=\""
                                        + rs.getString("RawMaterial") + "\" " + "Measure=\" "
                                        + rs.getString("Measure") + "\" " + "Qty=\"" + formatNumber(rs.getDouble("Qty"),
                                               2)
                                        + "\" " + (canViewPrice == 1 ? "UnitCostPrice=\""
                                        + formatNumber(rs.getDouble("UnitCostPrice")*rate, 2) + "\" "
                                        + "Amount=\"" + formatNumber(rs.getDouble("UnitCostPrice") * rs.getDouble("Qty")*rate, 2)
                                        + "\" " : "") + "Currency=\"" + userContext.getCurrencyEntityById(currency) + "\" " + "BatchRefNo=\""
                                        + rs.getString("BatchRefNo") + "\" " + "WareHouse=\""
                                        + rs.getString("WareHouse") + "\" " + "OfficeLocation=\""
                                        + rs.getString("OfficeLocation") + "\" " + "DateRegistered=\""
                                        + formatDateAmPm(userContext.timeZoneOffset, rs.getString("DateRegistered")
                                                + " " + rs.getString("DateRegistered_")) + "\" " + "CanEdit=\""
                                        + canEdit + "\" " + "UserID=\"" + rs.getString("UserID") + "\" "
                                        + "/>" + "\t");
                    }

                } // end while
                rs.close();

                // The record count covers only the rows on this page, because sqlx carries the
                // limit clause.
                if (reportMode == 1) {
                    appendString(out,  "</tbody></table></div>");
                    appendString(out, buildPaginationNav(userContext, db, qp, sqlx));
                    appendString(out, buildTotalsHtml(userContext, qp, translateLabel(userContext, "Total") + " " + translateLabel(userContext, "Records"), formatDouble( rowCount) ));
                }
                // An empty Currency attribute marks the record count as a total without a
                // currency, unlike the per-currency sums that follow.
                if (reportMode == 2) {
                    appendString(out,
                                "<Totals Currency=\"\" Name=\"Total Records\" Value=\"" + formatDouble(rowCount) + "\"/>");
                }                
                // Writes one Sum (Qty) and one Sum (Amount) per currency seen, in HashMap order,
                // so the order of currencies is not fixed. Each entry is reset once it has been
                // written.
                if (canViewPrice == 1) {  
                    // The cast to BiConsumer<Integer, CurrencyTotals> is needed because xTotals is
                    // a raw Map; the keys are the boxed currency codes put in the loop.
                    xTotals.forEach((BiConsumer<Integer, CurrencyTotals>) (ck, cv) -> {
                        if (reportMode == 1) {
                            appendString(out,buildTotalsHtml(userContext,     translateLabel(userContext, "Sum (Qty)"), formatDouble(cv.getTotal(1))));
                            appendString(out,buildTotalsHtml(userContext,    translateLabel(userContext, "Sum (Amount)"), formatDoubleWithPrefix(cv.getTotal(2), userContext.getCurrencyEntityById(cv.getCurrencyId()))));
                        }
                        if (reportMode == 2) {
                            appendString(out,    "<Totals    Name=\"Sum (Qty)\" Value=\"" + formatNumber(cv.getTotal(1),2) + "\" />"
                                    + "<Totals    Name=\"Sum (Amount)\" " 
                                    + " Currency=\"" + userContext.getCurrencyEntityById( cv.getCurrencyId())+ " \"" 
                                    + " Value=\"" + formatNumber(cv.getTotal(2),2) + "\"/> \n" );
                        }
                        cv.reset();
                        cv=null;
                    });
                    // The map is emptied only after every entry has been written by the forEach
                    // above.
                    xTotals.clear();
                    xTotals=null;
                }
                rs.close();
                // Closes the root opened at the start of the XML output, after all Result and
                // Totals elements.
                if (reportMode == 2) {
                    appendString(out,  "</data>");
                }

                break;
            } // cases 1,2,3
            // Modes 4 and 5 leave the output empty, and renderResponse still runs with the given
            // mode.
            case 4:
            case 5:
                break;
            default: { // criteria screen
                // Passes the autosubmit flag on as "1" or "", so the form can submit itself when
                // the page is loaded with the flag.
                writeSearchBox(out, userContext, thisScript,new String[]{"autosubmit",isNotBlank(getParamString(request, "autosubmit"))? "1":""});
                renderBlankDateRange(out, userContext);                
                // The radio values DateRegistered and DatePurchased are what the DateObject
                // parameter carries back into the filter map in the listing branch.
                writeFormGroupField(out, userContext,translateLabel(userContext, "Date")+ " "+translateLabel(userContext,"parameter")+" "+translateLabel(userContext,"to")+" "+translateLabel(userContext,"use"),  "<input rbig=\"1\" type=\"radio\" name=\"DateObject\" value=\"DateRegistered\"  checked    />Date Registered &nbsp;&nbsp;&nbsp;&nbsp;<input rbig=\"1\" type=\"radio\" name=\"DateObject\" value=\"DatePurchased\"  />Date Supplied \n");
                
                // Each field is refilled from the request when the parameter is present, so a
                // repeated search keeps the earlier values.
                appendHiddenCurrency(out, userContext, isNotNullString(getParamString(request, "Currency")) ? getSanitizedParam(request, "Currency") : "");
                // Uses the same module list, 124,126, that the listing branch passes to
                // buildLocationFilter.
                renderLocationSelect(out, userContext, "124,126");
                renderTextInput(out, userContext,  "ID", isNotNullString(getParamString(request, "ID")) ? getSanitizedParam(request, "ID") : "", translateLabel(userContext, "Stock-Intake")+"-ID");    
                renderTextInput(out, userContext,  "StockID", isNotNullString(getParamString(request, "StockID")) ? getSanitizedParam(request, "StockID") : "", translateLabel(userContext, userContext.getMaterialLabel())+" "+translateLabel(userContext, "Stock")+"-ID");
                renderTextInput(out, userContext,  "BatchRefNo", isNotNullString(getParamString(request, "BatchRefNo")) ? getSanitizedParam(request, "BatchRefNo") : "", translateLabel(userContext, "Batch/Ref-No"));
                renderTextInput(out, userContext,  "Notes", isNotNullString(getParamString(request, "Notes")) ? getSanitizedParam(request, "Notes") : "", translateLabel(userContext, "Notes"));
                // Each picker's field name, such as WareHouseID, RawMaterialID or SupplierID,
                // matches the parameter the listing branch reads into the filter map.
                renderPopupPicker(out, userContext, "warehousepicker", "WareHouseID",
                        isNotNullString(getParamString(request, "WareHouseID")) ? getSanitizedParam(request,
                                "WareHouseID") : "", translateLabel(userContext,  userContext.getWareHouseLabel() ), new String[0]);                   
                renderPopupPicker(out, userContext, "rawmaterialpicker", "RawMaterialID",
                        isNotNullString(getParamString(request, "RawMaterialID")) ? getSanitizedParam(request,
                                "RawMaterialID") : "", translateLabel(userContext,  userContext.getMaterialLabel()), new String[0]);
                renderPopupPicker(out, userContext, "supplierpicker", "SupplierID",
                        isNotNullString(getParamString(request, "SupplierID")) ? getSanitizedParam(request,
                                "SupplierID") : "", translateLabel(userContext, userContext.getSupplierLabel()), new String[0]);
                        // The fetch form posts back to this same script, which then takes one of
                        // the listing modes.
                        writeFetchDataForm(out, userContext, thisScript);
                break;
            }
        } // end switch

        // Runs for every mode. The title is built from the material label, and reportMode is
        // passed so the response can be wrapped to suit the output type.
        renderResponse(request, response, db, userContext, translateLabel(userContext,
                "View " + userContext.getMaterialLabel() + " Intakes"), out, reportMode);

    }

    @Override
    public String getServletInfo() {
        return "Servlet/Page RawM_StockIntakeView";
    }
}
