/*
 * Lists stock records, filtered by request parameters, as an HTML table, an XML document or a JSON
 * object. The rpMode parameter picks the format; any mode other than 1 to 5 shows the search form
 * that posts those filters back instead. processRequest puts the filters into a map, has
 * SqlQueries.buildStockQuery turn it into SQL, adds a paging limit and walks the result once. In
 * that pass it writes one row per record into a single StringBuilder and keeps a record count,
 * total units and cost and selling totals per currency. Access checks on the UserContext decide
 * which columns, links and value totals appear, and renderResponse sends the builder for every
 * mode.
 */
import java.util.HashMap;
import java.util.Map;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The servlet answers on both the plain path and the path ending in .jsp, so links to either name
 * reach the same processRequest.
 */
@WebServlet(name = "StocksView", urlPatterns = {"/StocksView", "/StocksView.jsp"})
public class StockViewServlet extends BankedCashServlet
{

    /**
     * @param request servlet request
     * @param response servlet response
     */
    @Override
    public void processRequest(HttpServletRequest request, HttpServletResponse response, MySqlDatabase db, UserContext uc)
    {
        // Page setup and the module access check for "102,103" run first, in every mode, including
        // the search form and the empty modes 4 and 5.
        renderPage(request, response, uc, db);
        hasAnyModuleAccess(request, uc, db, "102,103", true);

        String thisScript = getScriptName(request);
        String qry = "";
        StringBuilder sbMain = new StringBuilder();
        // rpMode picks the output: 1 builds an HTML table, 2 XML, 3 JSON, and 4 or 5 build
        // nothing. Any other value falls to the default branch and renders the search form.
        int showMode = getIntParam(request, "rpMode");
        switch (showMode) {

            case 1:
            case 2:
            case 3:

                String ID = "";
                // The location filter is built for module "102". It reaches the query as
                // LocationID, and only when the result is not blank.
                String wh = buildLocationFilter(request, uc, db, "102");
                // When currCode is 1, every row is converted with its own ToGCRate. Any other
                // value keeps each row in its native currency and groups the value totals by that
                // currency.
                int currCode = getCurrencyOption(request) ;
                
                // Every filter below reads the same way. The raw parameter is first checked with
                // isNotNullString and only then is the sanitized value taken. An absent parameter
                // becomes "", which the isNotBlank checks further down skip, so that filter never
                // reaches the query.
                String SID = isNotNullString(getParamString(request, "SID")) ? getSanitizedParam(request, "SID") : "";
                String StockAvailable = isNotNullString(getParamString(request, "StockAvailable")) ? getSanitizedParam(request, "StockAvailable") : "";
                String StockIntakeID = isNotNullString(getParamString(request, "StockIntakeID")) ? getSanitizedParam(request, "StockIntakeID") : "";
                String Supplier = isNotNullString(getParamString(request, "Supplier")) ? getSanitizedParam(request, "Supplier") : "";
                String SupplierID = isNotNullString(getParamString(request, "SupplierID")) ? getSanitizedParam(request, "SupplierID") : "";
                String Product = isNotNullString(getParamString(request, "Product")) ? getSanitizedParam(request, "Product") : "";
                String PID = isNotNullString(getParamString(request, "ProductID")) ? getSanitizedParam(request, "ProductID") : "";
                String PIDs = isNotNullString(getParamString(request, "ProductIDs")) ? getSanitizedParam(request, "ProductIDs") : "";
                String Barcode = isNotNullString(getParamString(request, "Barcode")) ? getSanitizedParam(request, "Barcode") : "";
                String WareHouse = isNotNullString(getParamString(request, "WareHouse")) ? getSanitizedParam(request, "WareHouse") : "";
                String WareHouseID = isNotNullString(getParamString(request, "WareHouseID")) ? getSanitizedParam(request, "WareHouseID") : "";
                String CurrID = isNotNullString(getParamString(request, "Currency")) ? getSanitizedParam(request, "Currency") : "";
                String DaysToExpire = isNotNullString(getParamString(request, "DaysToExpire")) ? getSanitizedParam(request, "DaysToExpire") : "";
                String CategoryID = isNotNullString(getParamString(request, "CategoryID")) ? getSanitizedParam(request, "CategoryID") : "";
                String ClassID = isNotNullString(getParamString(request, "ClassID")) ? getSanitizedParam(request, "ClassID") : "";
                String Status = isNotNullString(getParamString(request, "Status")) ? getSanitizedParam(request, "Status") : "";

                // Any non-blank foroffline value switches the paging setup to the three-argument
                // createPageInfo call below.
                boolean foroffline = isNotBlank(getParam(request, "foroffline"));

                // The keys here are the names buildStockQuery reads, and some differ from the
                // request names: SID is stored as StockID, StockIntakeID as LastSID and ProductID
                // as PID. The map is raw-typed and holds only String values.
                Map params = new HashMap();

                if (isNotBlank(SID)) {
                    params.put("StockID", SID);
                }
                if (isNotBlank(StockAvailable)) {
                    params.put("StockAvailable", StockAvailable);
                }
                if (isNotBlank(StockIntakeID)) {
                    params.put("LastSID", StockIntakeID);
                }
                if (isNotBlank(Supplier)) {
                    params.put("Supplier", Supplier);
                }
                if (isNotBlank(SupplierID)) {
                    params.put("SupplierID", SupplierID);
                }
                if (isNotBlank(wh)) {
                    params.put("LocationID", wh);
                }
                if (isNotBlank(PID)) {
                    params.put("PID", PID);
                }
                if (isNotBlank(PIDs)) {
                    params.put("ProductIDs", PIDs);
                }
                if (isNotBlank(Product)) {
                    params.put("Product", Product);
                }
                if (isNotBlank(Barcode)) {
                    params.put("Barcode", Barcode);
                }
                if (isNotBlank(WareHouse)) {
                    params.put("WareHouse", WareHouse);
                }
                if (isNotBlank(WareHouseID)) {
                    params.put("WareHouseID", WareHouseID);
                }
                // WareHouseEnabled and orderby are put in unconditionally, so the stock query
                // always receives both, even when no filter was sent.
                params.put("WareHouseEnabled", "1");
                if (isNotBlank(CurrID)) {
                    params.put("Currency", CurrID + "");
                }
                if (isNotBlank(DaysToExpire)) {
                    params.put("DaysToExpire", DaysToExpire);
                }
                if (isNotBlank(CategoryID)) {
                    params.put("CategoryID", CategoryID);
                }
                if (isNotBlank(ClassID)) {
                    params.put("ClassID", ClassID);
                }

                if (isNotBlank(Status)) {
                    params.put("Status", Status);
                }
                params.put("orderby", "1");

                // The paging object supplies both the select prefix and the limit clause. The
                // offline request passes 3000 to createPageInfo, while a normal request uses the
                // two-argument form.
                QueryParts stockEr = foroffline ? createPageInfo(request, uc, 3000) : createPageInfo(request, uc);
                qry = "SELECT " + stockEr.getSelectPrefix() + SqlQueries.buildStockQuery(params);

                // qryPL is the query actually run and also the one handed to the pagination
                // builders, so their counts follow the same filters and limit as the rows shown.
                String qryPL = qry + " " + stockEr.limitClause;
                QueryResult res = db.query(qryPL);
                float ex;
                int cnt = 0;
                double sumQty = 0;
                int allwPrice = 0;
                // Each can-flag is an int, 0 or 1, taken from a single access id. allwPrice gates
                // the cost price, stock value and sales value fields in all three formats and also
                // the per-currency totals. caned turns prices, variations and wholesale rates into
                // edit links. canreord uses hasAnyAccess, so either id 90 or id 91 is enough.
                if (uc.hasAccessId(243)) {
                    allwPrice = 1;
                }
                int canView = 0;
                if (uc.hasAccessId(185)) {
                    canView = 1;
                }
                int caned = 0;
                if (uc.hasAccessId(113)) {
                    caned = 1;
                }
                int cantra = 0;
                if (uc.hasAccessId(104)) {
                    cantra = 1;
                }
                int canret = 0;
                if (uc.hasAccessId(139)) {
                    canret = 1;
                }

                int canstoadj = 0;
                if (uc.hasAccessId(197)) {
                    canstoadj = 1;
                }
                int canstoadjbin = 0;
                if (uc.hasAccessId(199)) {
                    canstoadjbin = 1;
                }

                int canreord = 0;
                if (uc.hasAnyAccess("90,91")) {
                    canreord = 1;
                }

                // The header columns and their conditions must match, in order, the cells built
                // for each row below. If one side changes without the other, the HTML columns
                // shift. The conditional groups are: barcode scanner, price variations, wholesale
                // switching, the three allwPrice columns, office location, expiry, and the
                // category and class pair.
                if (showMode == 1) {
                    appendString(sbMain, "<div  class=\"scrolldiv table-responsive\"><table class=\"advtablesorter table table-condensed table-striped table-hover\" ><thead><tr><th class=\"notaggregateable\" st=\"1\">" + translateLabel(uc, "Stock") + " ID</th>"
                            + "<th st=\"0\">" + translateLabel(uc, uc.getProductLabel()) + "</th>"
                            + (uc.getBarcodeScanner() == 1 ? "<th st=\"0\">" + translateLabel(uc, "Barcode") + "</th>" : "")
                            + "<th title=\"" + translateLabel(uc, "Status") + "\" st=\"0\" >Sts</th>"
                            + "<th  class=\"aggregateable\" st=\"2\" title=\"" + translateLabel(uc, "Units In Stock") + "\">" + translateLabel(uc, "Qty") + "</th>"
                            + "<th  st=\"2\">" + translateLabel(uc, "Selling Price") + "</th>"
                            + (uc.getSettingInt("AllowSellingPriceVariation") == 1 ? "<th  st=\"0\" >" + translateLabel(uc, "Price Variations") + "</th>" : "")
                            + (uc.getAllowWholeSalePriceSwitching() == 1 ? "<th  st=\"0\" >" + translateLabel(uc, "Whole Selling Price") + "</th>" : "")
                            + (allwPrice == 1 ? "<th st=\"2\">" + translateLabel(uc, "Cost Price") + "</th>"
                                    + "<th  class=\"aggregateable\" st=\"2\">" + translateLabel(uc, "Stock Value") + "</th>"
                                    + "<th  class=\"aggregateable\" st=\"2\" >" + translateLabel(uc, "Sales Value") + "</th>" : "")
                            + "<th st=\"0\" >" + translateLabel(uc, uc.getWareHouseLabel()) + "</th>"
                            + (uc.getMultiOfficeLocation() == 1 ? "<th st=\"0\">" + translateLabel(uc, uc.getOfficeLocationLabel()) + "</th>" : "")
                            + "<th st=\"3\">" + translateLabel(uc, "Last Sold Date") + "</th>"
                            + "<th st=\"3\">" + translateLabel(uc, "Last Stock Date") + "</th>"
                            + "<th  st=\"0\">" + translateLabel(uc, uc.getSupplierLabel()) + "</th>"
                            + (uc.getSettingInt("StockExpires") == 1 ? "<th  st=\"3\">" + translateLabel(uc, "Expiry Date") + "</th>" : "")
                            + (uc.getSettingInt("UseProductsAttributes") == 1 ? "<th st=\"0\">" + translateLabel(uc, uc.getCategoryLabel()) + "</th><th st=\"0\">" + translateLabel(uc, uc.getClassLabel()) + "</th>" : "")
                            + "<th class=\"notaggregateable\" st=\"1\" title=\"Reorder Level\">" + translateLabel(uc, "R/L") + "</th>"
                            + "</tr>"
                            + "</thead>"
                            + "<tbody>");
                }

                // The XML opens with pagination and then the setting and permission flags, so a
                // client knows which optional attributes the Result elements carry. The data root
                // is closed only after the totals.
                if (showMode == 2) {
                    appendString(sbMain, "<data>"
                            + this.buildPaginationXml(uc, db, stockEr, qryPL)
                            + "<MO>" + uc.getMultiOfficeLocation() + "</MO>"
                            + "<WSP>" + uc.getAllowWholeSalePriceSwitching() + "</WSP>"
                            + "<PA>" + uc.getSettingInt("UseProductsAttributes") + "</PA>"
                            + "<StockExpires>" + uc.getSettingInt("StockExpires") + "</StockExpires>"
                            + "<CanPrice>" + allwPrice + "</CanPrice>"
                            + "<CanTrans>" + cantra + "</CanTrans>"
                            + "<CanRet>" + canret + "</CanRet>"
                            + "<CanEditPrice>" + caned + "</CanEditPrice>"
                            + "<CanStockAdj>" + canstoadj + "</CanStockAdj>"
                            + "<CanStockBin>" + canstoadjbin + "</CanStockBin>"
                            + "<CanStockCard>" + canView + "</CanStockCard>");
                }

                // The JSON object opens with status and pagination fields and then the records
                // array. The array is closed after the loop, and the object after the currency
                // totals.
                if (showMode == 3) {
                    appendString(sbMain, "{\"status\":\"1\","+this.buildPaginationJson(uc, db, stockEr, qryPL)+ ",\"records\":[");
                }

                // Totals are kept per currency id. A CurrencyTotals bucket is created the first
                // time a row with that id is seen and is reused for every later row with the same
                // id.
                Map<Integer,CurrencyTotals > sumTots = new HashMap<Integer,CurrencyTotals >();
                CurrencyTotals  sumCurr ;
                String sDiscount, PriceVars ;
                String[] curs , csd ;
                String WSale, StockVal ;
                int sz ;
                double ssp ;
                int cid ;double ntos;                

                // The result set is read in a single pass. cnt is incremented before a row is
                // written, so the first row carries SN 1 and the JSON comma logic relies on that.
                while (res.next()) {
                    cnt++;
                    sumQty += res.getDouble("UnitsInStock") ;
                    
                     // cid, ntos and ex are reset for every row. In converted mode cid stays 0, so
                     // all rows fall into bucket 0 and are formatted with currency entity 0.
                     // Otherwise ex stays 1 and cid comes from the row.
                     cid = 0;
                     ntos = 0;
                     ex = 1;
                     switch (currCode) {
                        case 1:
                            ex = res.getFloat("ToGCRate");
                            break;
                        default:
                            cid = res.getInt("Currency");

                    }
                     
                    // The lookup and lazy insert mean the map never holds a null bucket, so the
                    // add calls below need no check.
                    sumCurr = sumTots.get(cid);
                    if (sumCurr == null) {
                        sumCurr = new CurrencyTotals (cid);
                        sumTots.put(cid, sumCurr);
                    }                    
                                        
                    // Slot 1 collects the stock value at cost and slot 2 the value at selling
                    // price, both converted by ex. For example, 10 units at cost 2.5 and selling 4
                    // with ex 1 add 25 to slot 1 and 40 to slot 2.
                    sumCurr.add(1, res.getDouble("UnitCostPrice") * res.getDouble("UnitsInStock") * ex);
                    sumCurr.add(2, res.getDouble("SellingPrice") * res.getDouble("UnitsInStock") * ex);
                                      
                    // ssp is the converted selling price. It is the base for both the wholesale
                    // rates and the price variations computed below.
                    ssp = res.getDouble("SellingPrice") * ex;
                    
                    WSale = "";
                    sDiscount = res.getString("SDiscount");
                    // SDiscount holds comma-separated label:amount entries, and each entry becomes
                    // "label@price " with the amount subtracted from ssp. An amount containing %
                    // is applied as ssp times its parsed value over 100. Each price is rounded to
                    // autoPriceDecimalPlaces. For example, ssp 200 with "A:5" gives "A@195 ".
                    // Every entry needs a colon because csd[1] is read without a check.
                    if (uc.getSettingInt("AllowWholeSalePriceSwitching") == 1 && sDiscount != null && !sDiscount.isEmpty()) {
                        curs = sDiscount.split(",");
                        sz = lengthOf(curs);
                        for (int j = 0; j < sz; j++) {
                            csd = curs[j].split(":");
                            WSale = WSale + csd[0] + "@" + formatDouble(roundDouble(ssp - (csd[1].contains("%") ? ((ssp * parseDoubleSafe(csd[1])) / 100) : parseDoubleSafe(csd[1])), uc.autoPriceDecimalPlaces)) + " ";
                        }
                    }
                    
                    
                    StockVal = "";
                    PriceVars = res.getString("PriceVariations");
                    // Price variations use the same label:amount format but add the amount to ssp,
                    // so ssp 200 with "X:15" gives "X@215 ". The result, held in StockVal, appears
                    // only in the HTML price-variation column, while WSale goes into all three
                    // formats.
                    if (uc.getSettingInt("AllowSellingPriceVariation") == 1 && PriceVars != null && !PriceVars.isEmpty()) {
                        curs = PriceVars.split(",");
                        sz = lengthOf(curs);
                        for (int j = 0; j < sz; j++) {
                            csd = curs[j].split(":");
                            StockVal = StockVal + csd[0] + "@" + formatDouble(roundDouble(ssp + (csd[1].contains("%") ? ((ssp * parseDoubleSafe(csd[1])) / 100) : parseDoubleSafe(csd[1])), uc.autoPriceDecimalPlaces)) + " ";
                        }
                    }                    

                    // The HTML row starts with the stock ID followed by one action icon for each
                    // granted flag. The remaining cells follow the header's order and conditions,
                    // and prices use the per-row currency entity.
                    if (showMode == 1) {
                        appendString(sbMain, "<tr><td>" + res.getString("ID")
                                + (canView == 1 ? ("<a href=\"StockCard.jsp?_durl=1&ID=" + res.getString("ID") + "\" title=\"" + translateLabel(uc, "View Stock Card/History") + "\">"
                                        + "<img class=\"taskicon\" src=\"res/img/invoice.png\" alt=\"Stock Card\" />"
                                        + "</a>") : "")
                                + (cantra == 1 ? ("<a href=\"StockTransfer.jsp?_durl=1&ID=" + res.getString("ID") + "\" title=\"" + translateLabel(uc, "Transfer Stock to another") + " " + translateLabel(uc, uc.getWareHouseLabel()) + "\">                       "
                                        + "<img class=\"taskicon\" src=\"res/img/ico_export.gif\" alt=\"Transfer\" />"
                                        + "</a>") : "")
                                + (canret == 1 ? ("<a href=\"StockIntakeReturnOutward.jsp?_durl=1&ID=" + res.getString("ID") + "\" title=\"Register qty returned to " + uc.getSupplierLabel() + "\">"
                                        + "<img class=\"taskicon\" src=\"res/img/ico_import.gif\" alt=\"Return\" />"
                                        + "</a>") : "")
                                + (canstoadjbin == 1 ? ("<a href=\"StockBinReg.jsp?_durl=1&ID=" + res.getString("ID") + "\" title=\"" + translateLabel(uc, "Transfer Stock to") + " " + translateLabel(uc, uc.getWareHouseLabel()) + " " + translateLabel(uc, "Bin") + "\">"
                                        + "<img class=\"taskicon\" src=\"res/img/bin.png\" alt=\"To Bin\" />"
                                        + "</a>") : "")
                                + (canstoadj == 1 ? ("<a href=\"StockAdj.jsp?_durl=1&ID=" + res.getString("ID") + "\" title=\"" + translateLabel(uc, "Do Stock Adjustment") + " ID:" + res.getString("ID") + "\">"
                                        + "<img class=\"taskicon\" src=\"res/img/stockadj.png\" alt=\"Adjust\" />"
                                        + "</a>") : "")
                                + "\t   </td>"
                                + "<td>"
                                + "<a href=\"Prod_ViewDetails.jsp?_durl=1&ID=" + res.getString("PID") + "\" title=\"" + translateLabel(uc, "Details of Product") + " with ID:" + res.getString("PID") + "\">"
                                + "" + escapeHtmlEntities(res.getString("Product")) + ""
                                + "</a>               "
                                + "</td>"
                                + (uc.getBarcodeScanner() == 1 ? "<td>" + escapeHtmlEntities(res.getString("BarcodeG")) + "</td>" : "")
                                + "<td>" + (res.getInt("Status") == 1 ? "<i class=\"taskicon green fa fa-check \" alt=\"1\"/>" : "<i class=\"taskicon red fa fa-times-circle \" alt=\"0\" />") + "</td>"
                                + "<td>" + formatAmountUnit(res.getDouble("UnitsInStock"), escapeHtmlEntities(res.getString("Measure"))) + "</td>"
                                + "<td>" + (caned == 1 ? ("<a href=\"StockPriceEdit.jsp?_durl=1&ID=" + res.getString("ID") + "\" title=\"" + translateLabel(uc, "Edit the price of this Stock") + "\">"
                                        + formatDoubleWithPrefixSuffix(res.getDouble("SellingPrice") * ex, uc.getCurrencyEntityById(cid), "0.0")
                                        + "</a>") : formatDoubleWithPrefix(res.getDouble("SellingPrice") * ex, uc.getCurrencyEntityById(cid))) + "</td> "
                                + (uc.getSettingInt("AllowSellingPriceVariation") == 1 ? "<td>" + (caned == 1 ? ("<a href=\"StockPriceVariationEdit.jsp?_durl=1&ID=" + res.getString("ID") + "\" title=\"" + translateLabel(uc, "Edit the price variations of this stock item") + "\">"
                                        + (StockVal.isEmpty() ? "Add" : StockVal)
                                        + "</a>") : StockVal) + "</td>                      " : "")
                                + (uc.getAllowWholeSalePriceSwitching() == 1 ? "<td>" + (caned == 1 ? ("<a href=\"StockPriceWSaleEdit.jsp?_durl=1&ID=" + res.getString("ID") + "\" title=\"" + translateLabel(uc, "Edit the whole sale price rates of this stock item") + "\">"
                                        + (WSale.isEmpty() ? "Add" : WSale)
                                        + "</a>") : WSale) + "</td>                      " : "")
                                + (allwPrice == 1 ? ("<td>"
                                        + (caned == 1 ? ("<a href=\"StockPriceEdit3.jsp?_durl=1&ID=" + res.getString("ID") + "\" title=\"" + translateLabel(uc, "Edit the cost price of this stock item") + "\">"
                                                + formatDoubleWithPrefixSuffix(res.getDouble("UnitCostPrice") * ex, uc.getCurrencyEntityById(cid), "0.0")
                                                + "</a>") : formatDoubleWithPrefix(res.getDouble("UnitCostPrice") * ex, uc.getCurrencyEntityById(cid)))
                                        + "</td>"
                                        + "<td>" + formatDoubleWithPrefix(res.getDouble("UnitCostPrice") * res.getDouble("UnitsInStock") * ex, uc.getCurrencyEntityById(cid)) + "</td>"
                                        + "<td>" + formatDoubleWithPrefix(res.getDouble("SellingPrice") * res.getDouble("UnitsInStock") * ex, uc.getCurrencyEntityById(cid)) + "</td>") : "")
                                + "<td>" + escapeHtmlEntities(res.getString("WareHouse")) + "</td>"
                                + (uc.getMultiOfficeLocation() == 1 ? "<td>" + escapeHtmlEntities(res.getString("OfficeLocation")) + "</td>" : "")
                                + "<td>" + formatDateWithFallback(uc.timeZoneOffset, res.getString("LastSoldDate"), "") + "</td>"
                                + "<td>" + formatDateWithFallback(uc.timeZoneOffset, res.getString("LastStockDate"), "") + "</td>"
                                + "<td>"
                                + "<a href=\"Supp_Details.jsp?_durl=1&ID=" + res.getString("SupplierID") + "\" title=\"Details of " + uc.getSupplierLabel() + " with ID:" + res.getString("SupplierID") + "\">"
                                + "" + escapeHtmlEntities(res.getString("SupplierName")) + ""
                                + "</a>"
                                + "</td>"
                                + (uc.getSettingInt("StockExpires") == 1 ? ("<td><a href=\"StockExpiryDateEdit.jsp?_durl=1&ID=" + res.getString("ID") + "\" title=\"" + translateLabel(uc, "Edit the Expiry Date of this Stock Item") + "\">"
                                        + "" + res.getString("ExpireDate") + ""
                                        + "</a></td>") : "")
                                + (uc.getSettingInt("UseProductsAttributes") == 1 ? ("<td>" + escapeHtmlEntities(res.getString("Category")) + "</td><td>" + escapeHtmlEntities(res.getString("Class")) + "</td>") : "")
                                + "<td>" + (canreord == 1 ? ("<a href=\"StockReorderLevelEdit.jsp?_durl=1&ID=" + res.getString("ID") + "\" title=\"" + translateLabel(uc, "Edit the reorder level of this stock item") + "\">"
                                        + "" + res.getString("ReOderLevel") + ""
                                        + "</a>") : res.getString("ReOderLevel")) + "</td>"
                                + "</tr>"
                        );
                    }

                    // Each record becomes one self-closing Result element. Text values pass
                    // through escapeHtmlEntities, and amounts are multiplied by ex and formatted
                    // to two places. The scriptname request parameter is echoed on every row.
                    if (showMode == 2) {
                        appendString(sbMain, "<Result SN=\"" + cnt + "\" "
                                + "scriptname=\"" + (getSanitizedParam(request, "scriptname")) + "\" "
                                + "ID=\"" + res.getString("ID") + "\" "
                                + "Status=\"" + res.getString("Status") + "\" "
                                + "ReOrderLevel=\"" + res.getString("ReOderLevel") + "\" "
                                + "LastSID=\"" + res.getString("LastSID") + "\" "
                                + "SupplierID=\"" + res.getString("SupplierID") + "\" "
                                + "Supplier=\"" + escapeHtmlEntities(res.getString("Supplier")) + "\" "
                                + "SupplierName=\"" + escapeHtmlEntities(res.getString("SupplierName")) + "\" "
                                + "ProductID=\"" + res.getString("PID") + "\" "
                                + "Product=\"" + escapeHtmlEntities(res.getString("Product")) + "\" "
                                + "Measure=\" " + escapeHtmlEntities(res.getString("Measure")) + "\" "
                                + "CategoryID=\"" + res.getString("CategoryID") + "\" "
                                + "ClassID=\"" + res.getString("ClassID") + "\" "
                                + "Category=\"" + escapeHtmlEntities(res.getString("Category")) + "\" "
                                + "Class=\"" + escapeHtmlEntities(res.getString("Class")) + "\" "
                                + "ExpireDate=\"" + res.getString("ExpireDate") + "\" "
                                + "DaysToExpire=\"" + res.getString("DaysToExpire") + "\" "
                                + "UnitsInStock=\"" + formatNumber(res.getDouble("UnitsInStock"), 2) + "\" "
                                + "WareHouse=\"" + escapeHtmlEntities(res.getString("WareHouse")) + "\" "
                                + "OfficeLocation=\"" + escapeHtmlEntities(res.getString("OfficeLocation")) + "\" "
                                + "LastStockDate=\"" + formatDateWithFallback(uc.timeZoneOffset, res.getString("LastStockDate"), "") + "\" "
                                + "LastSoldDate=\"" + formatDateWithFallback(uc.timeZoneOffset, res.getString("LastSoldDate"), "") + "\" "
                                + "LastSoldDays=\"" + res.getString("LastSoldDays") + "\" "
                                + (allwPrice == 1 ? ("UnitCostPrice=\"" + formatNumber(res.getDouble("UnitCostPrice") * ex, 2) + "\" ") : "")
                                + "SellingPrice=\"" + formatNumber(res.getDouble("SellingPrice") * ex, 2) + "\" "
                                + (allwPrice == 1 ? ("StockValue=\"" + formatNumber(res.getDouble("UnitCostPrice") * ex * res.getDouble("UnitsInStock"), 2) + "\" ") : "")
                                + (allwPrice == 1 ? ("SalesValue=\"" + formatNumber(res.getDouble("SellingPrice") * ex * res.getDouble("UnitsInStock"), 2) + "\" ") : "")
                                + "Currency=\"" + uc.getCurrencyEntityById(cid) + " \" "
                                + "WSellRates=\"" + WSale + "\" "
                                + "/>");
                    }

                    // Each record becomes one JSON object, with a leading comma on every record
                    // after the first so the array stays comma-separated. Text values pass through
                    // escapeJsString, and every value, numbers included, is written as a JSON
                    // string.
                    if (showMode == 3) {
                        appendString(sbMain, ((cnt == 1 ? "" : ",") + "{"
                                + "\"SN\":\"" + cnt + "\" "
                                + ",\"ID\":\"" + res.getString("ID") + "\" "
                                + ",\"Status\":\"" + res.getString("Status") + "\" "
                                + ",\"ReOrderLevel\":\"" + res.getString("ReOderLevel") + "\" "
                                + ",\"LastSID\":\"" + res.getString("LastSID") + "\" "
                                + ",\"SupplierID\":\"" + res.getString("SupplierID") + "\" "
                                + ",\"Supplier\":\"" + escapeJsString(res.getString("Supplier")) + "\" "
                                + ",\"SupplierName\":\"" + escapeJsString(res.getString("SupplierName")) + "\" "
                                + ",\"ProductID\":\"" + res.getString("PID") + "\" "
                                + ",\"Product\":\"" + escapeJsString(res.getString("Product")) + "\" "
                                + ",\"Measure\":\" " + res.getString("Measure") + "\" "
                                + ",\"CategoryID\":\"" + res.getString("CategoryID") + "\" "
                                + ",\"ClassID\":\"" + res.getString("ClassID") + "\" "
                                + ",\"Category\":\"" + escapeJsString(res.getString("Category")) + "\" "
                                + ",\"Class\":\"" + escapeJsString(res.getString("Class")) + "\" "
                                + ",\"ExpireDate\":\"" + res.getString("ExpireDate") + "\" "
                                + ",\"DaysToExpire\":\"" + res.getString("DaysToExpire") + "\" "
                                + ",\"UnitsInStock\":\"" + formatNumber(res.getDouble("UnitsInStock"), 2) + "\" "
                                + ",\"WareHouse\":\"" + escapeJsString(res.getString("WareHouse")) + "\" "
                                + ",\"OfficeLocation\":\"" + escapeJsString(res.getString("OfficeLocation")) + "\" "
                                + ",\"LastStockDate\":\"" + formatDateWithFallback(uc.timeZoneOffset, res.getString("LastStockDate"), "") + "\" "
                                + ",\"LastSoldDate\":\"" + formatDateWithFallback(uc.timeZoneOffset, res.getString("LastSoldDate"), "") + "\" "
                                + ",\"LastSoldDays\":\"" + res.getString("LastSoldDays") + "\" "
                                + (allwPrice == 1 ? (",\"UnitCostPrice\":\"" + formatNumber(res.getDouble("UnitCostPrice") * ex, 2) + "\" ") : "")
                                + ",\"SellingPrice\":\"" + formatNumber(res.getDouble("SellingPrice") * ex, 2) + "\" "
                                + (allwPrice == 1 ? (",\"StockValue\":\"" + formatNumber(res.getDouble("UnitCostPrice") * ex * res.getDouble("UnitsInStock"), 2) + "\" ") : "")
                                + (allwPrice == 1 ? (",\"SalesValue\":\"" + formatNumber(res.getDouble("SellingPrice") * ex * res.getDouble("UnitsInStock"), 2) + "\" ") : "")
                                + ",\"Currency\":\"" + uc.getCurrencyEntityById(cid) + " \" "
                                + ",\"WSellRates\":\"" + WSale + "\" "
                                + "}"));
                    }

                }

                // The result set is closed before the footers are written. From here on, only cnt,
                // sumQty and sumTots are used.
                res.close();

                // The HTML footer adds the pagination navigation, then the record count and the
                // units total. Only the first buildTotalsHtml call receives stockEr.
                if (showMode == 1) {
                    appendString(sbMain, "</tbody></table></div>");
                    appendString(sbMain, buildPaginationNav(uc, db, stockEr, qryPL));
                    appendString(sbMain, buildTotalsHtml(uc, stockEr, translateLabel(uc, "Total") + " " + translateLabel(uc, "Records"), formatDouble(cnt)));
                    appendString(sbMain, buildTotalsHtml(uc, translateLabel(uc, "Total") + " " + translateLabel(uc, "Units In Stock"), formatDouble(sumQty)));
                }

                // XML totals for the count and units carry an empty Currency attribute, since they
                // are not money amounts.
                if (showMode == 2) {
                    appendString(sbMain, "<Totals Currency=\"\" Name=\"Total Records\" Value=\"" + formatDouble(cnt) + "\"/>");
                    appendString(sbMain, "<Totals Currency=\"\" Name=\"Total Units In Stock\" Value=\"" + formatNumber(sumQty, 2) + "\"/>");
                }

                // This closes the records array and adds the count and the units total. The outer
                // object stays open so the currency totals can be appended before the final brace.
                if (showMode == 3) {
                    appendString(sbMain, "],\"recordcount\":\"" + cnt + "\" ");
                    appendString(sbMain, ",\"Total_UnitsInStock\":\"" + formatNumber(sumQty, 2) + "\" ");
                }
                
                final int showModeC = showMode ;
                // Currency totals are written only when allwPrice is set. A currency whose cost
                // total is not above zero is skipped entirely, including its sales total. HashMap
                // iteration order decides the order in which currencies appear.
                if (allwPrice == 1) {
                    sumTots.forEach((i,sumCurrI)
                            -> {if (sumCurrI.getTotal(1) > 0) {
                        if (showModeC == 1) {
                            // In HTML, each currency gets two summary lines, cost value and
                            // estimated sales value, formatted with that currency's prefix.
                            appendString(sbMain, buildTotalsHtml(uc, translateLabel(uc, "Sum (Stock Value)"), formatDoubleWithPrefix((sumCurrI.getTotal(1)), uc.getCurrencyEntityById(sumCurrI.getCurrencyId()))));
                            appendString(sbMain, buildTotalsHtml(uc, translateLabel(uc, "Sum (Estimated Sales Value)"), formatDoubleWithPrefix((sumCurrI.getTotal(2)), uc.getCurrencyEntityById(sumCurrI.getCurrencyId()))));
                        }

                        if (showModeC == 2) {
                            // In XML, each currency adds two Totals elements, formatted to two
                            // places. The currency entity goes in the Currency attribute rather
                            // than in the value.
                            appendString(sbMain,
                                    "<Totals    Name=\"Sum (Stock Value)\" "
                                    + " Currency=\"" + uc.getCurrencyEntityById(sumCurrI.getCurrencyId()) + " \""
                                    + " Value=\"" + formatNumber(sumCurrI.getTotal(1), 2) + "\"/> "
                                    + "<Totals    Name=\"Sum (Estimated Sales Value)\" "
                                    + " Currency=\"" + uc.getCurrencyEntityById(sumCurrI.getCurrencyId()) + " \""
                                    + " Value=\"" + formatNumber(sumCurrI.getTotal(2), 2) + "\"/> ");
                        }

                        if (showModeC == 3) {
                            // In JSON, each key carries the currency id, so converted mode yields
                            // Total_StockValue_0 and Total_EstimatedSalesValue_0. The values
                            // include the currency prefix, unlike the XML amounts.
                            appendString(sbMain, ",\"Total_StockValue_" + sumCurrI.getCurrencyId() + "\":\"" + formatDoubleWithPrefix((sumCurrI.getTotal(1)), uc.getCurrencyEntityById(sumCurrI.getCurrencyId())) + "\" ");
                            appendString(sbMain, ",\"Total_EstimatedSalesValue_" + sumCurrI.getCurrencyId() + "\":\"" + formatDoubleWithPrefix((sumCurrI.getTotal(2)), uc.getCurrencyEntityById(sumCurrI.getCurrencyId())) + "\" ");
                        }

                    }
                    // Each bucket is reset after its totals are written, and the map is cleared
                    // once all currencies are done.
                    sumCurrI.reset();
                    sumCurrI = null ;});
                    sumTots.clear();
                    sumTots = null;
                }

                // This closes the XML root opened before the loop.
                if (showMode == 2) {
                    appendString(sbMain, "</data>");
                }

                // This closes the JSON object opened before the loop.
                if (showMode == 3) {
                    appendString(sbMain, "}");
                }
                break;

            // Modes 4 and 5 leave sbMain empty, but still pass through to renderResponse with
            // their mode.
            case 4:
            case 5:
                break;

            default:
                // The search form posts the same parameter names that the list modes read. Each
                // text input and popup picker is refilled from the current request, except the
                // product picker, which always starts empty.
                this.writeSearchBox(sbMain, uc, thisScript);
                this.appendCurrencyOption(sbMain, uc, (isNotNullString(getParamString(request, "Currency")) ? getSanitizedParam(request, "Currency") : ""));
                this.renderLocationSelect(sbMain, uc, "102");

                // The warehouse picker writes WareHouseID, which the list modes place into params
                // under the same key.
                renderPopupPicker(sbMain, uc, "warehousepicker", "WareHouseID", isNotNullString(getParamString(request, "WareHouseID")) ? getSanitizedParam(request, "WareHouseID") : "", translateLabel(uc, uc.getWareHouseLabel()));

              // The category and class pickers appear only when product attributes are enabled,
              // which is also the condition for the matching table columns.
              if(uc.getSettingInt("UseProductsAttributes")==1){
              writeProductCategoryPicker(sbMain, thisScript, uc) ;
              writeProductClassPicker(sbMain, thisScript, uc) ;             
              }

                // The StockAvailable values '', 1, 2 and 3 are passed unchanged into params.
                // Whatever they filter is decided by buildStockQuery, and the empty "Any" choice
                // adds no filter.
                writeFormGroupField(sbMain, uc, translateLabel(uc, "Stock Availability Option"),
                        "<select class=\"form-control\" name=\"StockAvailable\">"
                        + "<option value=''>" + translateLabel(uc, "Any") + "</option>"
                        + "<option value='1' >" + translateLabel(uc, "Stock Available") + "</option>"
                        + "<option value='2' >" + translateLabel(uc, "Stock not Available") + "</option>"
                        + "<option value='3' >" + translateLabel(uc, "Stock below Reorder-Level") + "</option>"
                        + "</select>");

                // This field feeds the SID parameter, which the query receives as StockID.
                renderTextInput(sbMain, uc, "SID",(isNotNullString(getParamString(request, "SID")) ? getSanitizedParam(request, "SID") : ""),translateLabel(uc,"Stock") + "-ID");

                // The days-to-expire filter is offered only when StockExpires is on, matching the
                // expiry column and edit link in the table.
                if (uc.getSettingInt("StockExpires") == 1) {
                    renderTextInput(sbMain, uc, "DaysToExpire",(isNotNullString(getParamString(request, "DaysToExpire")) ? getSanitizedParam(request, "DaysToExpire") : ""),translateLabel(uc,"Days To Expire"));
                }

                //include product picker
                renderMultiSelectPicker(sbMain, uc, "productpicker", "ProductIDs", "", translateLabel(uc, "Product(s)"), false);

                // Enabled is preselected when HideDisabledRecordsinViews is 1. The chosen value
                // travels as Status into params unchanged, and "Any" sends an empty value that
                // adds no filter.
                writeFormGroupField(sbMain, uc, uc.getProductLabel() + " " + translateLabel(uc, "Status"), ""
                        + "<select class=\"form-control\" name=\"Status\">"
                        + "<option value=\"\">" + translateLabel(uc, "Any") + "</option>"
                        + "<option value=\"1\" " + (uc.getSettingInt("HideDisabledRecordsinViews") == 1 ? "selected" : "") + " >" + translateLabel(uc, "Enabled") + "</option>"
                        + "<option value=\"0\">" + translateLabel(uc, "Disabled") + "</option>"
                        + "</select>");

                // The barcode filter is shown only with the barcode scanner setting, the same
                // condition as the table's Barcode column.
                if (uc.getBarcodeScanner()== 1) {
                            renderTextInput(sbMain, uc, "Barcode",(isNotNullString(getParamString(request, "Barcode")) ? getSanitizedParam(request, "Barcode") : ""),translateLabel(uc,"Barcode"));
                }
                renderPopupPicker(sbMain, uc, "supplierpicker", "SupplierID", isNotNullString(getParamString(request, "SupplierID")) ? getSanitizedParam(request, "SupplierID") : "", translateLabel(uc, uc.getSupplierLabel()));

                // The fetch form comes last, after every filter field has been written to sbMain.
                this.writeFetchDataForm(sbMain, uc, thisScript);

                break;
        }

        
        // Every branch ends here, and the same builder, the translated page title and the mode are
        // passed to renderResponse.
        this.renderResponse(request, response, db, uc, translateLabel(uc, "View Stock"), sbMain, showMode);
    }

    @Override
    public String getServletInfo() {
        // This returns a fixed descriptive string for the servlet container.
        return "Servlet/Page Whou_View";
    }

}
