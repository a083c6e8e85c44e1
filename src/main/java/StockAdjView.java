/*
 * Lists stock adjustment records as a filtered, paged report, with the integer rpMode request
 * parameter choosing the output. Modes 1 and 2 read optional filters (IDs, product, warehouse,
 * user, date range and location) into a key map and pass it to SqlQueries.buildStockAdjQuery with
 * the user's StockIntakeEditLimit setting, then add the page's select prefix and limit clause.
 * Mode 1 writes an HTML table with page navigation and a record total, and mode 2 writes the same
 * rows as XML inside a data element. Mode 3 runs and walks the query but adds no output, modes 4
 * and 5 add nothing, and any other value writes the search form. Every path ends in renderResponse
 * with whatever the builder holds.
 */
import java.util.HashMap;
import java.util.Map;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Both the bare servlet path and the .jsp path reach this servlet, so links written as
 * StockAdjView.jsp are handled here.
 */
@WebServlet(name = "StockAdjView", urlPatterns = {"/StockAdjView", "/StockAdjView.jsp"})
public class StockAdjView extends BaseServlet {

    public StockAdjView() {
        super();
    }

    // The builder collects the page body in every mode, and renderResponse at the end sends it
    // with the title and rpMode, so each branch only appends to it.
    @Override
    public void processRequest(HttpServletRequest request, HttpServletResponse response, MySqlDatabase db, UserContext user) {

        renderPage(request, response, user, db);

         // The access check against modules 197 and 198 runs after renderPage, and its return
         // value is not kept, so the code below runs the same way whatever it returns.
         hasAnyModuleAccess(request, user, db, "197,198", true);

        String scriptName = getScriptName(request);
        String sql="";
         StringBuilder builder = new StringBuilder();
         // Any rpMode value not listed in the cases below, including whatever getIntParam yields
         // for a missing parameter, falls to the default branch and gets the search form.
         int rpMode=getIntParam(request,"rpMode");
        switch(rpMode){
           
            // Modes 4 and 5 append nothing here, so renderResponse receives an empty builder.
            case 4:
            case 5:
              
                break;
             case 1:
            case 2:
             case 3:
                 // The date range and the location filter (built against module 102) come from
                 // helpers, and like the other filters they are only added to the query map when
                 // non-blank.
                 String fromDate = getStartDateFilter(request, user);
                 String toDate = getStopDateFilter(request, user);
                 String locationId=buildLocationFilter(request,user,db,"102");
                 String scriptname = null;

                 // Each filter uses the sanitized value only when the raw parameter is a non-null
                 // string, and otherwise becomes an empty string, which the isNotBlank checks
                 // below drop from the map.
                 String ID=isNotNullString(getParamString(request, "ID"))?getSanitizedParam(request, "ID"):"";
                 String StockID=isNotNullString(getParamString(request, "StockID"))?getSanitizedParam(request, "StockID"):"";
                 String Product=isNotNullString(getParamString(request, "Product"))?getSanitizedParam(request, "Product"):"";
                 String ProductID=isNotNullString(getParamString(request, "ProductID"))?getSanitizedParam(request, "ProductID"):"";
                 String WareHouseID=isNotNullString(getParamString(request, "WareHouseID"))?getSanitizedParam(request, "WareHouseID"):"";
                 String UserID=isNotNullString(getParamString(request, "UserID"))?getSanitizedParam(request, "UserID"):"";

                 // The keys are the names buildStockAdjQuery reads; the ProductID parameter is
                 // stored under "PID", and "orderby" is always set to 1 whatever filters are
                 // given.
                 Map map = new HashMap<String, String>();
                 if (isNotBlank(ID)) {
                     map.put("ID", ID);
                 }
                if (isNotBlank(locationId)) {
                     map.put("LocationID", locationId);
                 }
                
                 if (isNotBlank(StockID)) {
                     map.put("StockID", StockID);
                 }
                 if (isNotBlank(ProductID)) {
                     map.put("PID", ProductID);
                 }
                  if (isNotBlank(Product)) {
                     map.put("Product", Product);
                 }
                 if (isNotBlank(WareHouseID)) {
                     map.put("WareHouseID", WareHouseID);
                 }
                 if (isNotBlank(UserID)) {
                     map.put("UserID", UserID);
                 }
                  if (isNotBlank(fromDate)) {
                     map.put("startDate", fromDate);
                 }
                 if (isNotBlank(toDate)) {
                     map.put("stopDate", toDate);
                 }
                 map.put("orderby", "1");

                 QueryParts qryParts = createPageInfo(request, user);

                 // For example, with only StockID=12 and no dates or location, the map holds
                 // StockID=12 and orderby=1, and the SQL becomes "SELECT " plus the page's select
                 // prefix plus the built adjustment query.
                 sql="SELECT "+ qryParts.getSelectPrefix() + SqlQueries.buildStockAdjQuery(user.getSettingTextOrZero("StockIntakeEditLimit"), map);
                
                 // The limit clause restricts the rows to the current page, and this same limited
                 // query string is also handed to the pagination helpers below.
                 String query = sql + " " + qryParts.limitClause;

                 QueryResult result = db.executeQuery(query);

                 // The row counter is both the SN attribute of each XML row and the value shown as
                 // the record total, so it counts only the rows on the current page.
                 int i = 0;
                 
                 // The header columns must match the row cells built in the loop; the office
                 // location column appears only when getMultiOfficeLocation() is 1, the same test
                 // used for the row cell.
                 if(rpMode==1){
                          //The Main Body
               appendString(builder,"<div  class=\"scrolldiv table-responsive\"><table class=\"advtablesorter table table-condensed table-striped table-hover\" >"
                       +"<thead>"
                       + "<tr>"
                       + ("<th class=\"notaggregateable\" st=\"1\">ID</th>")
                       + ("<th class=\"aggdate\" st=\"4\">"+ translateLabel(user,"Date/Time")+"</th>")                     
                       //stockID
                       + ("<th "+  " st=\"1\">"+ translateLabel(user,"Stock")+" ID</th>")                         
                       
                       
                       //stockname
                       + ("<th"+" st=\"0\">"+ translateLabel(user,user.getProductLabel())+"</th>")
                       
                       //Quantity
                       + ("<th "+ " class=\"aggregateable\" st=\"2\">"+ translateLabel(user,"Qty")+"</th>")
                       + ("<th "+" st=\"0\">"+ translateLabel(user,"Type")+"</th>")
                       + ("<th class=\"notaggregateable\" st=\"0\">"+ translateLabel(user,"Remarks")+"</th>")
                       
                       //Warehouse 
                       + ("<th "+" st=\"0\">"+ translateLabel(user,user.getWareHouseLabel() )+"</th>")
                       + (user.getMultiOfficeLocation() == 1 ? ("<th"+" st=\"0\">"+ translateLabel(user,user.getOfficeLocationLabel())+"</th>") : "")
                        //UserID
                       + ("<th "+  " st=\"1\">"+ translateLabel(user,user.getUserLabel())+" ID</th>")                     
                      
                        + ("</tr>")
                       + ("</thead>")
                       + ("<tbody>")
                       );
               
                 }else if(rpMode==2){
                      // Opens the data element that is closed after the Totals element at the end,
                      // and adds pagination XML plus an MO element carrying the multi-office
                      // setting.
                      appendString(builder,(rpMode == 2 ? "<data>" + buildPaginationXml(user, db, qryParts, query) + "<MO>" + user.getMultiOfficeLocation() + "</MO>" : ""));
                 }
               // Edit and delete rights need access id 197 as well as the per-row conditions
               // checked inside the loop.
               boolean isSettingsAccess=false;
                 if (user.hasAccessId(197)) {
                     isSettingsAccess = true;
                 }
              
                while (result.next()) {
                    i++;

                      boolean canEdit = false;
                    // For example, a user with id 5 at location 3 and access 197 gets the delete
                    // link only on rows with Editable 1 and LocationID 3, while user id 1 gets it
                    // on every row with Editable 1.
                    if (isSettingsAccess && result.getInt("Editable") == 1 && (result.getInt("LocationID") == user.getLocationId() || user.getUserId() == 1)) {
                        canEdit = true;
                    }
                  
                    //Main Table Row Contents  
                    if(rpMode==1){
                     // The delete link to StockAdjDel.jsp is added only when canEdit holds; the
                     // date cell joins the DateTime and DateTime_ columns with a space before
                     // formatting them with the user's time zone offset, and Type 1 shows as
                     // Subtraction and any other value as Addition.
                     appendString(builder,("<tr>")
                        +"<td>"+ result.getString("ID") +""
                         + (canEdit?"<a "+" href=\"StockAdjDel.jsp?_durl=1&ID="+ result.getString("ID")+"\" title=\"Delete "+" Stock-Adjustment with ID:"+ result.getString("ID")+"\">"+
                                  "                   <i class=\"taskicon red fa fa-times \"  />"+
                                  "                   </a>":"")
                        +"\t</td>"
                        
                        +"<td>"
                
                        //The date  
                         + formatDateAmPm(user.timeZoneOffset, result.getString("DateTime")+" "+result.getString("DateTime_"))
                         
                         +"</td>"
                        
                         //The stockId
                        +"<td>"
                         + "<a "+" href=\"StockCard.jsp?_durl=1&ID="+ result.getString("StockID")+"\" title=\"View Stock " + "Card/History :"+ result.getString("StockID")+"\">"+
                                 "           "+ result.getString("StockID") +""
                                 + "</a>"
                        +"</td>"
                        
                       //stockname
                        +"<td>"
                       
                            + (result.getString("Product") )
                       

                        +"</td>"

                       //stock Quantity
                       +"<td>"
                       + (formatDouble(result.getDouble("Qty")))
                       + "</td>"
                       
                       +"<td>"
                       + (result.getInt("Type") == 1?"Subtraction":"Addition")
                       + "</td>"
                       
                       +"<td>"
                       + (escapeHtmlEntities(result.getString("Remarks")) )
                       + "</td>"
                       
                        +"<td>"
                       + (result.getString("WareHouse"))
                       + "</td>"
                       
                       + (user.getMultiOfficeLocation() == 1 ?"<td>"
                       + (result.getString("OfficeLocation"))
                       + "</td>":"")
                       
                        +"<td>"+ result.getString("UserID") + " : "+ user.getStaffNameByIndex(result.getInt("UserID") )  +"</td>"
                        + ""
                           
                        + ("</tr>"+ "")
                        
                         
                         );
                    }
                    // XML rows carry the same data as the HTML cells, but Type is left as the raw
                    // value, Qty is formatted to two decimals, and CanEdit is written as 1 or 0.
                    if(rpMode==2){
                         appendString(builder,("<Result SN=\"" + i + "\" ")
                                 + "scriptname=\"" + getSanitizedParam(request, "scriptname") + "\" "
                                 + "ID=\"" + result.getString("ID") + "\" "
                                 + "DateTime=\""+formatDateAmPm(user.timeZoneOffset, result.getString("DateTime")+" "+result.getString("DateTime_")) + "\" "
                                 + "StockID=\"" + result.getString("StockID") + "\" "
                                 + "Product=\"" + result.getString("Product") + "\" "
                                 + "ProductID=\"" + result.getString("PID") + "\" "
                                 + "Qty=\"" + formatNumber(result.getDouble("Qty"), 2) + "\" "
                                 + "Type=\"" + result.getString("Type") + "\" "
                                 + "Remarks=\"" + escapeHtmlEntities(result.getString("Remarks")) + "\" "
                                 
                         );
                         // Continues the same Result element started just above, closing it with
                         // "/>" after the warehouse, office, edit flag and user attributes.
                         appendString(builder,("WareHouse=\"" + result.getString("WareHouse") + "\" "
                                  + "OfficeLocation=\"" + result.getString("OfficeLocation")+ "\" "
                                 + "CanEdit=\"" + (canEdit?1:0) + "\" "
                                 + "UserID=\"" + result.getString("UserID") +" : " + user.getStaffNameByIndex(result.getInt("UserID") )+ "\" "
                                 +"/>"
                                 + "\t"));  
                    }
                   

                }
               // Closed only after every row has been read, since the loop reads from this result
               // directly.
               result.close();
                //Table bottom
                   if(rpMode==1){
                appendString(builder, "</tbody></table></div>");
               
                 //The Perpage Navigation
                appendString(builder,buildPaginationNav(user, db, qryParts, query));
                  
               // The total is the number of rows read on this page, formatted as a decimal, not
               // the full match count across all pages.
               appendString(builder,buildTotalsHtml(user, qryParts, translateLabel(user,"Total")+" "+translateLabel(user,"Records"), formatDouble(i)));
                   }
              if(rpMode==2){
                // The Totals element and the closing data tag end the XML document opened before
                // the loop.
                appendString(builder,"<Totals Currency=\"\" Name=\"Total Stock-Adjustment Records\" Value=\"" + formatDouble(i) + "\"/>");
                 appendString(builder,("</data>")); 
                   }

                break;
            default:
                // The autosubmit flag is "1" when that request parameter is non-blank, otherwise
                // empty.
                writeSearchBox(builder, user, scriptName, new String[]{"autosubmit", isNotBlank(getParamString(request, "autosubmit")) ? "1" : ""});
                renderBlankDateRange(builder,user);
                appendCurrencySelect(builder,user,scriptName);
               
                //Location
                 renderLocationSelect(builder, user,"102");
               //ID
               renderTextInput(builder,user,"ID",isNotNullString(getParamString(request, "ID"))?getSanitizedParam(request, "ID"):"",translateLabel(user,"Stock Adjustment")+"-ID");
                 //StockID
                renderTextInput(builder,user,"StockID",isNotNullString(getParamString(request, "StockID"))?getSanitizedParam(request, "StockID"):"",translateLabel(user,"Stock")+"-ID");
                 //WareHouse
               
                renderPopupPicker(builder,user,"warehousepicker","WareHouseID",isNotNullString(getParamString(request, "WareHouseID"))?getSanitizedParam(request, "WareHouseID"):"", translateLabel(user,user.getWareHouseLabel()), new String[0]);
               //Product
                renderPopupPicker(builder,user,"productpicker","ProductID",isNotNullString(getParamString(request, "ProductID"))?getSanitizedParam(request, "ProductID"):"", translateLabel(user,user.getProductLabel()), new String[0]);
                // Unlike the other inputs, the user picker is not filled from the request and
                // always starts empty.
                renderPopupPicker(builder,user,"userpicker","UserID","", translateLabel(user,user.getUserLabel())+"-ID", new String[0]);

              // The fetch form for this script follows the search fields.
              writeFetchDataForm(builder, user, scriptName);
                break;
        }
       
           // The page title is translated for the user and rpMode decides how renderResponse wraps
           // the builder's content.
           renderResponse(request, response, db, user, translateLabel(user,"View Stock Adjustments"), builder, rpMode);
    }

    @Override
    public String getServletInfo() {
        return "Servlet/Page StockAdjView";
    }

}
