/*
 * Lists raw-material stock-in-bin records in one of three ways, chosen by the integer request
 * parameter rpMode: an HTML table (1), an XML document (2), or a search form (any unhandled
 * value). For modes 1 to 3, the request filters are read and put into a map, and
 * SqlQueries.buildRawMaterialBinQuery turns that map into a query that is paged by the limit
 * clause from createPageInfo. Each row is written out, and its quantity and stock value are added
 * to a per-currency CurrencyTotals bucket, whose sums are written after the rows. Mode 3 runs the
 * same query and tallies but writes no markup to the builder. All output goes into one
 * StringBuilder, which renderResponse receives at the end.
 */
import java.util.HashMap;
import java.util.Map;
import java.util.function.BiConsumer;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Both the bare path and the .jsp path map to this servlet, so either URL reaches processRequest.
 */
@WebServlet(name = "RawM_StocksBinView", urlPatterns = {
    "/RawM_StocksBinView",
    "/RawM_StocksBinView.jsp"
})
public class RawMaterialStocksBinView extends BankedCashServlet {

    @Override
    public void processRequest(HttpServletRequest request, HttpServletResponse response, MySqlDatabase db, UserContext user) {
        renderPage(request, response, user, db);
        hasModuleAccess(request, user, db, "169", true);
        final String scriptName = getScriptName(request);
       
       
        final StringBuilder htmlBuilder = new StringBuilder();
       
        // The value of rpMode picks the branch: 1 gives table HTML, 2 gives XML, 3 shares the
        // query path, 4 and 5 do nothing, and anything else gives the search form.
        int RpMode = getIntParam(request, "rpMode");
        
        switch(RpMode) {
            case 1: //Report
            case 3:
            case 2: //XML Object    
                
                // Date bounds, the office-location filter (built with "130") and the currency
                // option come from inherited helpers, and each is read once per request.
                String firstDate = this.getStartDateFilter(request, user);
                String lastDate = this.getStopDateFilter(request, user);
                String locationId = this.buildLocationFilter(request, user, db, "130");
                int multiConfigure = this.getCurrencyOption(request);
                String BCurrency_Column = this.getCurrencyColumnSql(multiConfigure);
                String filterForDate = "";
                // DateObject defaults to "DateTime" and is replaced by the sanitized parameter
                // only when the raw parameter is not blank; the search form's radio buttons send
                // either "DateTime" or "-1".
                String DateObject = "DateTime";
                if(this.isNotBlank(this.getParamString(request, "DateObject"))) {
                    DateObject = this.getSanitizedParam(request, "DateObject");
                    
                }
                
                // "-1" means the date filter is ignored
                if (DateObject.equalsIgnoreCase("-1")){
                    // Emptying both bounds leaves the startDate and stopDate checks below nothing
                    // to add, so the query builder gets no date range.
                    firstDate="";
                    lastDate = "";
                }
                
                
                
                // Each filter follows the same pattern: the raw parameter is tested with
                // isNotNullString, then the sanitized value is stored, and the filter stays empty
                // otherwise.
                String ID = "";
                if (this.isNotNullString(this.getParamString(request, "ID"))) {
                    ID = this.getSanitizedParam(request, "ID");
                }
                String StockID = "";
                if (this.isNotNullString(this.getParamString(request, "StockID"))) {
                    StockID = this.getSanitizedParam(request, "StockID");
                }
                String Remarks = "";
                if (this.isNotNullString(this.getParamString(request, "Remarks"))) {
                    Remarks = this.getSanitizedParam(request, "Remarks");
                }
                String SupplierID = "";
                if (this.isNotNullString(this.getParamString(request, "SupplierID"))) {
                    SupplierID = this.getSanitizedParam(request, "SupplierID");
                }
                String RID = "";
                if (this.isNotNullString(this.getParamString(request, "MaterialID"))) {
                    // The MaterialID parameter is kept in RID and is later stored in the map under
                    // the key "RID", not "MaterialID".
                    RID = this.getSanitizedParam(request, "MaterialID");
                }
                String WareHouseID = "";
                if (this.isNotNullString(this.getParamString(request, "WareHouseID"))) {
                    WareHouseID = this.getSanitizedParam(request, "WareHouseID");
                }
                
                String Currency = "";
                if (this.isNotNullString(this.getParamString(request, "Currency"))) {
                    Currency = this.getSanitizedParam(request, "Currency");
                }
                
                // Raw map of filter name to value. Only non-blank filters become entries, so the
                // query builder sees only the criteria that were actually supplied. locationId
                // goes in under the key "LocationID".
                Map _Params = new HashMap();
                if(isNotBlank(ID)){
                    _Params.put("ID", ID);
                }
                if(isNotBlank(StockID)){
                    _Params.put("StockID", StockID);
                }
                if(isNotBlank(Remarks)){
                    _Params.put("Remarks", Remarks);
                }
                if(isNotBlank(SupplierID)){
                    _Params.put("SupplierID", SupplierID);
                }
                if(isNotBlank(locationId)){
                    _Params.put("LocationID", locationId);
                }
                
                if(isNotBlank(RID)){
                    _Params.put("RID", RID);
                }
                if(isNotBlank(WareHouseID)){
                    _Params.put("WareHouseID", WareHouseID);
                }
                if(isNotBlank(Currency)){
                    _Params.put("Currency", Currency+"");
                }
                
                 if(isNotBlank(firstDate)){
                    _Params.put("startDate", firstDate);
                }
                if(isNotBlank(lastDate)){
                    _Params.put("stopDate", lastDate);
                }
                
                // DateObject is passed on even when it is "-1", alongside the absent date keys.
                if(isNotBlank(DateObject)){
                    _Params.put("DateObject", DateObject);
                }
                
                QueryParts pageInfo = this.createPageInfo(request, user);
                // The select prefix from pageInfo is placed before the built query. The limit
                // clause goes on the end in pQuery, which is also passed to the pagination helpers
                // so they work from the same paged statement.
                final String query = "SELECT " + pageInfo.getSelectPrefix() + SqlQueries.buildRawMaterialBinQuery(_Params);
                final String pQuery = query + " " + pageInfo.limitClause;
                QueryResult rs = db.query(pQuery);
                // Counts the rows read on this page. It becomes each XML row's 1-based SN and the
                // "Total Records" figure, so it never counts rows beyond the limit clause.
                int allValues = 0;
                
                if (RpMode == 1) {
                    // Header order must match the order in which each row's cells are appended in
                    // three parts: ID, date, stock ID and material, then unit cost and stock
                    // value, then remarks, warehouse, the optional office location, and supplier.
                    this.appendString(htmlBuilder, "<div  class=\"scrolldiv table-responsive\"><table class=\"advtablesorter table table-condensed table-striped table-hover\" ><thead><tr><th class=\"notaggregateable\" st=\"1\">ID</th><th class=\"aggdate\" st=\"4\">"
                                    + this.translateLabel(user,"Date/Time") + "</th>" + "<th st=\"1\" >"
                                    + this.translateLabel(user,"Stock") + " ID</th>" + "<th st=\"0\">"
                                    + this.translateLabel(user,user.getMaterialLabel()) + "</th>" + "<th  class=\"aggregateable\" st=\"2\">"
                                    + this.translateLabel(user,"Qty") + "</th>" + "<th st=\"2\">" + this.translateLabel(user,"Unit Cost")
                                    + "</th>" + "<th st=\"2\">" + this.translateLabel(user,"Stock Value") + "</th>"
                                    + "<th class=\"notaggregateable\" st=\"0\">" + this.translateLabel(user,"Remarks")
                                    + "</th>" + "<th  st=\"0\">" + this.translateLabel(user,user.getWareHouseLabel()) + "</th>"
                                    + (user.getMultiOfficeLocation()==1 ? "<th st=\"0\">" + this.translateLabel(user,user.getOfficeLocationLabel()) + "</th>" : "")
                                    + "<th  st=\"0\" >" + this.translateLabel(user,user.getSupplierLabel()) + "</th>" + "</tr>"
                                    + "</thead>" + "<tbody>");
                }
                
                if (RpMode == 2) {
                    // Opens the XML root with pagination data and the MO flag; the closing
                    // "</data>" is appended after the totals.
                    this.appendString(htmlBuilder, "<data>" + this.buildPaginationXml(user, db, pageInfo, pQuery) + "<MO>" + user.getMultiOfficeLocation() + "</MO>");
                }
                
                int hasEdit = 0;
                int canEdit = 0;
                // Access id 199 only makes editing possible; each row still has to pass the
                // location test before the delete link or CanEdit=1 appears.
                if (user.hasAccessId(199)) {
                    hasEdit = 1;
                }
                
                // Raw map from currency id (Cash, autoboxed) to its CurrencyTotals bucket, filled
                // during the row loop and emptied after the totals are written.
                Map CurrencyStats = new HashMap();
                
                while (rs.next()) {
                    allValues++;
                    
                    // canEdit is reset on every row, so one editable row does not carry over. A
                    // row is editable when the user has access 199 and either the row's LocationID
                    // equals the user's location or the user id is 1.
                    canEdit = 0;
                    if (hasEdit == 1 && (rs.getInt("LocationID") == user.getLocationId() || user.getUserId() == 1)) {
                        canEdit = 1;
                    }

                    if (RpMode == 1) {

                        // Writes the first five cells and leaves the <tr> open; the cost cells
                        // come from the currency switch and the row is closed by the
                        // remarks-to-supplier block. The date cell joins the DateTime and
                        // DateTime_ columns with a space before time-zone conversion.
                        this.appendString(htmlBuilder,  
                                "<tr><td>" + rs.getString("ID") + (canEdit == 1 ? ("<a href=\"RawM_StockBinDel.jsp?_durl=1&ID="+rs.getString("ID")+"\" title=\"Delete  Stock in Bin with ID:"+rs.getString("ID")+"\">"
                                    +"                   <i class=\"taskicon red fa fa-times \"  />"
                                    +"                   </a>") : "") + "\t</td>"+
                                "       <td>"+convertDateTimeZone(user.timeZoneOffset, rs.getString("DateTime")+" "+rs.getString("DateTime_"))+"</td>"+ ""+ 
                                "       <td>"+rs.getString("StockID")+"</td>"+"       <td>"+rs.getString("Material")+"</td>"+
                                "       <td>"+this.formatNumber(rs.getDouble("Qty"), 2)+"</td>" +
                                "");
                           
                        
                     }
                    
                    
                    if (RpMode == 2) {
                        // Opens a Result element without closing it; the currency switch appends
                        // the cost attributes, and "/>" at the end of the iteration closes the
                        // element.
                        this.appendString(htmlBuilder, "<Result SN=\""+allValues+"\" "+
                                             "scriptname=\""+this.getSanitizedParam(request, "scriptname")+"\" "+
                                            "ID=\""+rs.getString("ID")+"\" "+
                                            "DateTime=\""+convertDateTimeZone(user.timeZoneOffset, rs.getString("DateTime")+" "+rs.getString("DateTime_"))+"\" "+
                                            "StockID=\""+rs.getString("StockID")+"\" "+ 
                                            "Supplier=\""+rs.getString("Supplier")+"\" "+
                                            "Material=\""+rs.getString("Material")+"\" "+
                                            "SupplierID=\""+rs.getString("SupplierID")+"\" "+
                                            "MaterialID=\""+rs.getString("RID")+"\" "+
                                            "Qty=\""+this.formatNumber(rs.getDouble("Qty"), 2)+"\" "+
                                            "Remarks=\""+rs.getString("Remarks")+"\" "+
                                            "WareHouse=\""+rs.getString("WareHouse")+"\" "+
                                            "OfficeLocation=\""+rs.getString("OfficeLocation")+"\" "+
                                            "CanEdit=\""+canEdit+"\" "+"");
                    }
                    
                    
                // Rate and Cash are reset on every row. Under option 1, Rate becomes the row's
                // ToGCRate and Cash stays 0, so every row falls into a single bucket 0. Otherwise
                // Rate stays 1 and Cash is the row's Currency, giving one bucket per currency.
                double Rate = 1;
                int Cash = 0;
                
                  // option 1 converts to the global currency, otherwise values stay in their own currency
                  switch (multiConfigure) {
                      case 1:
                               

                               if (RpMode == 1) {
                                   // ToGCRate is read with getFloat and widened to double. For
                                   // example, UnitCostPrice 2.5, Qty 4 and ToGCRate 1.2 show a
                                   // unit cost of about 3.0 and a stock value of about 12.0, in
                                   // the user's currency symbol.
                                   this.appendString(htmlBuilder, "<td>"+ this.formatDoubleWithPrefix(rs.getDouble("UnitCostPrice")*rs.getFloat("ToGCRate"), user.getCurrencyHtmlEntity())+"</td>");
                                   this.appendString(htmlBuilder, "<td>"+  this.formatDoubleWithPrefix(rs.getDouble("UnitCostPrice")*rs.getDouble("Qty")*rs.getFloat("ToGCRate"), user.getCurrencyHtmlEntity())+"</td>");
                                }

                               if (RpMode == 2) {
                                    // The Currency attribute value ends with a space inside its
                                    // quotes, as does the one in the default branch.
                                    this.appendString(htmlBuilder,"UnitCostPrice=\""+ this.formatNumber(rs.getDouble("UnitCostPrice")*rs.getFloat("ToGCRate"), 2)+"\" " + 
                                                                  "StockValue=\""+  this.formatNumber(rs.getDouble("UnitCostPrice")*rs.getDouble("Qty")*rs.getFloat("ToGCRate"), 2)+"\" "+
                                                                  "Currency=\""+  user.getCurrencyHtmlEntity()+" \" \n");
                                
                                }
                          
                               Rate = rs.getFloat("ToGCRate");
                      
                          break;
                      default:
                               
                        if (RpMode == 1) {
                            // Without conversion, each row is priced in its own currency, and the
                            // symbol is looked up from the row's Currency id. With the same
                            // numbers as above, the stock value is 10.0.
                            this.appendString(htmlBuilder, "<td>"+ this.formatDoubleWithPrefix(rs.getDouble("UnitCostPrice"), user.getCurrencyEntityById(rs.getInt("Currency")))+"</td>");
                            this.appendString(htmlBuilder, "<td>"+  this.formatDoubleWithPrefix(rs.getDouble("UnitCostPrice")*rs.getDouble("Qty"), user.getCurrencyEntityById(rs.getInt("Currency")))+"</td>");

                        }

                        if (RpMode == 2) {
                            this.appendString(htmlBuilder,"UnitCostPrice=\""+  this.formatNumber(rs.getDouble("UnitCostPrice"), 2)+"\" "+
                                                          "StockValue=\""+  this.formatNumber(rs.getDouble("UnitCostPrice")*rs.getDouble("Qty"), 2)+"\" "+ 
                                                          "Currency=\""+   user.getCurrencyEntityById(rs.getInt("Currency"))+" \" \n");
                        }


                        Cash = rs.getInt("Currency");
                               
                  }
                  
                  // The bucket for a currency is created the first time that currency appears and
                  // reused for every later row with the same Cash key.
                  CurrencyTotals entry = (CurrencyTotals)CurrencyStats.get(Cash);
                    if(entry == null) {
                        entry = new CurrencyTotals(Cash);
                        CurrencyStats.put(Cash,entry);
                    }
                    // Slot 1 collects quantity and slot 2 collects stock value times Rate, which
                    // matches the value displayed in either branch: 12.0 into bucket 0 under
                    // option 1, or 10.0 into the row's currency bucket otherwise.
                    entry.add(1,rs.getDouble("Qty"));
                    entry.add(2,(rs.getDouble("UnitCostPrice")*rs.getDouble("Qty")*Rate));
                    
                    
                    if (RpMode == 1) {
                        // Finishes the row. The office-location cell appears only when
                        // getMultiOfficeLocation() is 1, the same condition the header uses, so
                        // column counts stay aligned. The supplier name links to its details page
                        // by SupplierID.
                        this.appendString(htmlBuilder, "<td>" + rs.getString("Remarks") + "</td>"
                                        + "<td>" + rs.getString("WareHouse") + "</td>"+ ""
                                        +(user.getMultiOfficeLocation()==1?("<td>" + rs.getString("OfficeLocation") + "</td>"):"")
                                        + "<td><a href=\"Supp_Details.jsp?_durl=1&ID="+rs.getString("SupplierID")+"\" title=\"Details of "+user.getSupplierLabel()+" with ID:"+rs.getString("SupplierID")+"\">"+ 
                                        ""+rs.getString("Supplier")+"</a></td>" +"</tr>");
       
                    }
                    
                    if (RpMode == 2) {
                        // Closes the Result element that was opened for this row.
                        this.appendString(htmlBuilder, "/>");
                    }
                    
                }
                
                 if (RpMode == 1) {
                    // Closes the table before the pagination links, which are built from the same
                    // pQuery. The "Total Records" figure is the number of rows on this page.
                    this.appendString(htmlBuilder, "</tbody></table></div>");
                    this.appendString(htmlBuilder, this.buildPaginationNav(user, db, pageInfo, pQuery));
                    this.appendString(htmlBuilder, this.buildTotalsHtml(user, pageInfo, this.translateLabel(user,"Total") + " " + this.translateLabel(user,"Records"), this.formatDouble((double) allValues)));
                    }
                
                 if (RpMode == 2) {
                    // The row-count total carries an empty Currency attribute because it is a
                    // count, not a money value.
                    this.appendString(htmlBuilder, "<Totals Currency=\"\" Name=\"Total Stocks Items\" Value=\"" +  this.formatDouble((double) allValues) + "\"/>");
                }
                 
                 
                 // Writes one quantity sum and one stock-value sum per currency bucket. The order
                 // follows HashMap iteration, so with several currencies it is not fixed. The cast
                 // gives the lambda typed parameters over the raw map.
                 CurrencyStats.forEach((BiConsumer<Integer, CurrencyTotals>) (s,entry) ->{
                     if (RpMode == 1) {
                        this.appendString(htmlBuilder, this.buildTotalsHtml(user, this.translateLabel(user,"Sum (Qty)"), this.formatDouble(entry.getTotal(1))));
                        this.appendString(htmlBuilder, this.buildTotalsHtml(user, this.translateLabel(user,"Sum (Stock Value)"), this.formatDoubleWithPrefix(entry.getTotal(2), user.getCurrencyEntityById(entry.getCurrencyId()))));
                    }
                     if (RpMode == 2) {
                        this.appendString(htmlBuilder, "<Totals    Name=\"Sum (Qty)\" Value=\"" + this.formatNumber(entry.getTotal(1), 2) + "\" />"
                                                     + "<Totals    Name=\"Sum (Stock Value)\" " + " Currency=\"" + user.getCurrencyEntityById(entry.getCurrencyId()) + " \""
                                                     + " Value=\"" + this.formatNumber(entry.getTotal(2), 2) + "\"/> \n");
                    }
                         // Resetting the bucket runs after its sums have been written; nulling the
                         // lambda parameters changes only those local variables.
                         entry.reset();entry=null;
                         s=null;
                     });
                     
                 // The map is cleared only after every bucket has been written, because forEach
                 // above still reads it.
                 CurrencyStats.clear();CurrencyStats=null;
                 
                 if (RpMode == 2) {
                    // Closes the root element opened before the row loop, after all Result and
                    // Totals elements.
                    this.appendString(htmlBuilder, "</data>");
                    }
                 
                 
                
                // The result set is closed only after the loop and all totals have finished.
                rs.close();
            break;
            
            // Modes 5 and 4 add nothing to the builder, so renderResponse receives it empty.
            case 5:
                break;
            case 4:
                break;    
                
            default:
                // The autosubmit flag is "1" when that parameter is present and empty otherwise.
                this.writeSearchBox(htmlBuilder, user, scriptName, 
                                            new String[]{"autosubmit", this.isNotBlank(this.getParamString(request, "autosubmit")) ? "1":""});    
                    this.renderBlankDateRange(htmlBuilder, user);
                        
                    // The radio values "DateTime" and "-1" are the two DateObject values the query
                    // branch handles; "DateTime" is checked by default.
                    this.writeFormGroupField(htmlBuilder, user, this.translateLabel(user,"Date") + " " + this.translateLabel(user,"parameter") + " " + this.translateLabel(user,"to") + " " + this.translateLabel(user,"use"),
                                   "<input rbig=\"1\" type=\"radio\" name=\"DateObject\" value=\"DateTime\"  checked    />Date Registered \n " +
                                   "&nbsp;&nbsp;&nbsp;&nbsp;<input rbig=\"1\" type=\"radio\" name=\"DateObject\" value=\"-1\"  />"+" "+this.translateLabel(user,"None") + "/"
                                            +this.translateLabel(user,"Ignore")+" "+this.translateLabel(user,"Date")+" \n");
                     
                                            
                        this.writeDefaultFormControls(htmlBuilder, user, scriptName);
                        this.renderLocationSelect(htmlBuilder, user, "130");
                        
                        // ID and StockID are pre-filled from the request using the same
                        // test-then-sanitize pattern as the query branch, while Remarks always
                        // starts blank.
                        this.renderTextInput(htmlBuilder, user, "ID", this.isNotNullString(this.getParamString(request, "ID")) ? this.getSanitizedParam(request, "ID") : "", this.translateLabel(user,"ID"));
                        this.renderTextInput(htmlBuilder, user, "StockID", this.isNotNullString(this.getParamString(request, "StockID")) ? this.getSanitizedParam(request, "StockID") : "", this.translateLabel(user,"Stock") + "-ID");
                        this.renderTextInput(htmlBuilder, user, "Remarks", "", this.translateLabel(user,"Remarks"));
                        
                        // Each picker's field name (WareHouseID, MaterialID, SupplierID) matches a
                        // parameter that the query branch reads, so a submitted pick becomes a
                        // filter.
                        this.renderPopupPicker(htmlBuilder, user, "warehousepicker", "WareHouseID",
                                this.isNotNullString(this.getParamString(request, "WareHouseID")) ? this.getSanitizedParam(request, "WareHouseID") : "", this.translateLabel(user,user.getWareHouseLabel()));
                        this.renderPopupPicker(htmlBuilder, user, "rawmaterialpicker", "MaterialID",
                                this.isNotNullString(this.getParamString(request, "MaterialID")) ? this.getSanitizedParam(request, "MaterialID") : "", this.translateLabel(user,user.getMaterialLabel()));
                        this.renderPopupPicker(htmlBuilder, user, "supplierpicker", "SupplierID",
                                this.isNotNullString(this.getParamString(request, "SupplierID")) ? this.getSanitizedParam(request, "SupplierID") : "", this.translateLabel(user,user.getSupplierLabel()));
                        
                        
                    this.writeFetchDataForm(htmlBuilder, user, scriptName);
               
                
        }
            // Runs after every branch, with a translated title built from the warehouse label and
            // with RpMode passed alongside the builder.
            this.renderResponse(request, response, db, user, this.translateLabel(user,"View Stocks in " + user.getWareHouseLabel() + " Bin"), htmlBuilder, RpMode);
    }
   
   
    
    @Override
    public String getServletInfo() {
        return "Servlet/Page RawM_StocksBinView";
    }

}
