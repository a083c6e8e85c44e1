/*
 * Builds an HTML report of invoice item values laid out by location for rpMode 1 to 3, and
 * otherwise shows the filter form. A query over the invoice-items view is filtered by location,
 * date range, chosen date column and, for users without access id 244, the current user, then
 * walked row by row; each item's value is placed under its location's column. A subtotal row is
 * emitted whenever the chosen date value changes and once after the last row, and per-location
 * grand totals fill the footer. Two lists indexed by location ID minus one carry the running
 * per-date and grand totals across rows, and the location result set is rewound before every pass
 * over it.
 */
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet(name = "Sales_InvoiceViewItemsLocations", urlPatterns = {"/Sales_InvoiceViewItemsLocations","/Sales_InvoiceViewItemsLocations.jsp"})
public class ItemsByLocationServlet extends BankedCashServlet {

  //Process Page 
  @Override  public  void processRequest(HttpServletRequest request, HttpServletResponse response,MySqlDatabase db,UserContext user){
           
 renderPage(request,response,user,db); 
 hasModuleAccess(request,user,db,"13",true);

    String path=getScriptName(request);  String HTML="";
    int rpMode=0;
   StringBuilder builder=new StringBuilder();

  
   rpMode=getIntParam(request,  "rpMode");
    
    // Modes 1 to 3 build the same report, 4 and 5 add nothing to the builder, and any other value
    // shows the search form.
    switch(rpMode){
        case 1:
        case 2:
        case 3:
             String Startdate=getStartDateFilter(request,user);
             String Stopdate=getStopDateFilter(request,user);
             String Locationids=buildLocationFilter(request,user,db);
             String DateObject="DateTime"; 
             if(isNotBlank(getParamString(request,"DateObject"))){
                DateObject=getSanitizedParam(request,"DateObject");
             }
             // Only the date columns offered on the form may reach the query
             if(!"DateTime".equals(DateObject) && !"DateTimeWritten".equals(DateObject)){
                DateObject="DateTime";
             }
             // showItems is fixed at 1, so every showItems!=0 choice below takes the item-detail
             // form with Item and location columns.
             int showItems=1;
                 // ===============   Prepare Filters =====================
               
               Map<String,String> props=new HashMap<>();
               
               if(isNotBlank(Locationids)){
                  props.put("LocationID",Locationids);
               }  
               if(isNotBlank(Startdate)){
                  props.put("startDate",Startdate);
               }
               
               
               if(isNotBlank(Stopdate)){
                  props.put("stopDate",Stopdate);
               }
               
             
               if(isNotBlank(DateObject)) {
                  props.put("DateObject",DateObject);
               }
             
               // Users without access id 244 get a UserID filter holding their own ID added to the
               // query properties.
               if(!user.hasAccessId(244)){
                  props.put("UserID",user.getUserId()+"");
               }

               // Every location with ID above zero; its order fixes the column order in the
               // header, detail rows, subtotals and footer, so each pass over it must start with
               // beforeFirst.
               QueryResult L_RS=db.executeQuery(" select `ID`, `Name`  from `off_locations` where `ID`>0 "); 
               //===================Setup Filters and Query ===============      
               String Query="select * from " +SqlQueries.buildInvoiceItemsViewQuery(props);
                          // DateObject is pasted into ORDER BY and later used as a column name in
                          // RS.getString, so it must stay one of the two names accepted above.
                          Query=Query+" order by `"+DateObject+"` asc ";
               
           
               //====================Perform Query ====================
               
               System.out.println(Query);
               QueryResult  RS=db.executeQuery(Query);

       // ========== Then Display Them =============================
              appendString(builder,"<div  class=\"scrolldiv table-responsive\">"
                               + "<table class=\"advtablesorter1 table table-condensed table-striped table-hover\" >"
                               + "<thead><tr>"
                 +"<th class=\"aggdate\" st=\"4\">"+translateLabel(user,"Date")+"</th>"
                 +"<th st=\"0\">Day</th>"+(showItems!=0 ?(
                  "<th st=\"0\">"+translateLabel(user,"Item")+"</th>"
                  +"<th st=\"0\" >"+translateLabel(user,user.getOfficeLocationLabel())+"</th>"):""));
                         // One header column per location, in L_RS order.
                         while(L_RS.next()){
                             appendString(builder,"<th st=\"0\" >"+(toHtmlText(L_RS.getString("Name")))+"</th>");}
                         
             appendString(builder,"<th st=\"0\">"+translateLabel(user,"Total")+"</th>  "
                         + "</tr>"+"</thead>"+""
                         + "<tbody>");

             // Date value of the previous item row; empty means no row has been seen yet, so the
             // first row never closes a group.
             String Xdate="";
             // Sum of item values for the current date group; reset at each date change and reused
             // later for the footer grand total.
             double DateTotal=0;
             //===============Now Show all Target Rows ====================
             ArrayList list = new ArrayList();         
             ArrayList list2 = new ArrayList();       
            // The header loop left L_RS at its end, so it is rewound before sizing the accumulator
            // lists.
            L_RS.beforeFirst();
                         while(L_RS.next()){

            // Each location gets an accumulator at index ID-1. The lists are padded up to the
            // highest ID seen, so gaps in the IDs or any result order still fit. list keeps grand
            // totals, list2 keeps per-date totals.
            while(list.size()<L_RS.getInt("ID")){
               // For example, with location IDs 2 and 5 both lists grow to size 5, location 5 uses
               // index 4, and slots 0, 2 and 3 stay at zero.
               list.add(new Accumulator());
               list2.add(new Accumulator());
            }
            }
            while(RS.next()){
            // A change in the date value closes the previous group; this relies on the rows being
            // ordered by the same column, otherwise one date would be split into several groups.
            if(!Xdate.isEmpty() && !Xdate.equals(RS.getString(DateObject)))
            { //Give Totals for Last day
                 // With showItems set, the date and day cells stay blank and the row is labelled
                 // Total in the Item column.
                 appendString(builder,"<tr class=\""+(showItems!=0?("bold1 ital"):(""))+"\">"
                 + "<td>"+(showItems!=0?(""):(toDisplayDate(Xdate)))+"</td>"
                 + "<td>"+(showItems!=0?(""):(DateRangeBuilder.dayNameOf(Xdate,db)))+"</td>"
                         + (showItems!=0?("<td>Total</td><td></td>"):
                         ("")));
                         L_RS.beforeFirst();         
                         while(L_RS.next()){
                             // Per-location subtotal for the group just ended, read from list2.
                             appendString(builder,"<td>"+(formatDoubleWithPrefix(((Accumulator)list2.get(L_RS.getInt("ID")-1)).getValue(),user.getCurrencyHtmlEntity()))+"</td>");
                         }
                         
              appendString(builder,"<td>"+(formatDoubleWithPrefix(DateTotal,user.getCurrencyHtmlEntity()))+"</td>"
                           +"</tr>");
               if(showItems!=0){ 
                 // Empty spacer row with four leading cells, one per location and one for the
                 // total column.
                 appendString(builder,"<tr>"
                       + "<td> </td>"
                              +"<td> </td>"
                              +"<td> </td>"
                              +"<td> </td>");
                              L_RS.beforeFirst();
                         while(L_RS.next()){
                             appendString(builder,"<td></td>");
                         }
                         appendString(builder,"<td></td>"
                              +"</tr>");}
                         DateTotal=0;//Reset for the next date
                        // Only the per-date accumulators are cleared here; list keeps growing
                        // across all dates for the footer.
                        L_RS.beforeFirst();         
                         while(L_RS.next()){
                   ((Accumulator)list2.get(L_RS.getInt("ID")-1)).setValue(0D);
                   
                }
                  }
                   // Records the current row's date so the next row can detect a change.
                   Xdate=RS.getString(DateObject);
                  //continue with one day
                  if(showItems!=0){
                    appendString(builder,"<tr>"
                              +"<td>"+(formatDateWithFallback(user.timeZoneOffset,RS.getString(DateObject),RS.getString("DateTime_")))+"</td>"
                              +"<td>"+(DateRangeBuilder.dayNameOf(RS.getString(DateObject),db))+"</td>"
                              
                              + "<td>"+toHtmlText(RS.getString("Name"))+" "+toHtmlText(RS.getString("Note"))+"</td>"               
                              +"<td>"+toHtmlText(RS.getString("LocationID"))+" : "
                                +toHtmlText(String.valueOf(user.getLocationName(RS.getInt("LocationID"))))+"</td>");
                  }

                                                L_RS.beforeFirst();
                                                while(L_RS.next()){
                             if(showItems!=0){
                             // The value appears only in the column whose ID equals the item's
                             // LocationID; e.g. UnitPriceE 10, Qty 3 and ToGCRate 1.5 give 45 in
                             // that column and blanks elsewhere.
                             appendString(builder,"<td>"+(L_RS.getInt("ID")==RS.getInt("LocationID") ?
                                     (formatDoubleWithPrefix(
                                             (RS.getDouble("UnitPriceE")*RS.getDouble("Qty"))
                                             *RS.getFloat("ToGCRate"),
                                             user.getCurrencyHtmlEntity())):(""))
                              +"</td>");
                             }
                                          
                      // The same value is added to both the date and the grand accumulator; an
                      // item whose LocationID matches no listed location adds to neither, yet
                      // still counts in DateTotal.
                      if(L_RS.getInt("ID")==RS.getInt("LocationID")){
                           ((Accumulator)list2.get(L_RS.getInt("ID")-1)).add((RS.getDouble("UnitPriceE")*RS.getDouble("Qty"))*RS.getFloat("ToGCRate"));
                           ((Accumulator)list.get(L_RS.getInt("ID")-1)).add((RS.getDouble("UnitPriceE")*RS.getDouble("Qty"))*RS.getFloat("ToGCRate"));}
                                          }
                   
              
             if(showItems!=0){
             // Last cell repeats the item's value as its row total.
             appendString(builder,"<td>"+formatDoubleWithPrefix(((RS.getDouble("UnitPriceE")*RS.getDouble("Qty"))*RS.getFloat("ToGCRate")),user.getCurrencyHtmlEntity())+"</td>"
                              +"</tr>");
             }
                         
             DateTotal=DateTotal+((RS.getDouble("UnitPriceE")*RS.getDouble("Qty"))*RS.getFloat("ToGCRate"));
                         }          
                 // Closes the final date group after the loop; it is emitted even when the query
                 // returned no rows, then showing zeros.
                 appendString(builder,"<tr class=\""+(showItems!=0?("bold1 ital"):(""))+"\">"
                 + "<td>"+(showItems!=0?(""):(toDisplayDate(Xdate)))+"</td>"
                 + "<td>"+(showItems!=0?(""):(DateRangeBuilder.dayNameOf(Xdate,db)))+"</td>"
                         + (showItems!=0?("<td>Total</td><td></td>"):
                         ("")));
                         L_RS.beforeFirst();         
                         while(L_RS.next()){
                             appendString(builder,"<td>"+(formatDoubleWithPrefix(((Accumulator)list2.get(L_RS.getInt("ID")-1)).getValue(),user.getCurrencyHtmlEntity()))+"</td>");
                         }
                         
              appendString(builder,"<td>"+(formatDoubleWithPrefix(DateTotal,user.getCurrencyHtmlEntity()))+"</td>"
                           +"</tr>");


                     // RS is no longer needed; L_RS stays open because the footer still walks it.
                     RS.close();               
         appendString(builder,"</tbody>" +"<tfoot>"
                         + "<tr class=\"total\">"
                              +"<td>TOTALS</td><td></td>"
                              + (showItems!=0?("<td></td><td></td>"):
                         (""))+"");
            // Rewind again for the footer pass; DateTotal is reset so it can sum the per-location
            // grand totals into the overall total.
            L_RS.beforeFirst();
                DateTotal=0;
                         while(L_RS.next()){
                             appendString(builder,"<td>"+formatDoubleWithPrefix(((Accumulator)list.get(L_RS.getInt("ID")-1)).getValue(),user.getCurrencyHtmlEntity())+"</td>");
                // The overall total is derived from the location accumulators, so it can differ
                // from the sum of the date subtotals when items have unlisted locations.
                DateTotal=DateTotal+((Accumulator)list.get(L_RS.getInt("ID")-1)).getValue();
            }
                         
              appendString(builder,"<td>"+formatDoubleWithPrefix(DateTotal,user.getCurrencyHtmlEntity())+"</td>"
                           +"</tr>"
                             +"</tfoot>"
                             +"</table>"+"</div>");
              L_RS.close();  
             
             break;
        case 4:
        case 5:
             break;
        default:
             // Form mode: search box, location picker, empty date range, a radio choice between
             // the two accepted date columns (DateTime preselected), then the submit form.
             writeSearchBox(builder,user,path);
             renderLocationSelect(builder,user);
             renderBlankDateRange(builder,user);
  //===========================Date Object================================
  writeFormGroupField(builder,user,translateLabel(user,"Date")+" "+translateLabel(user,"parameter")+" "+translateLabel(user,"to")+" "+translateLabel(user,"use"),
                  "<input rbig=\"1\" type=\"radio\" name=\"DateObject\" value=\"DateTime\"  checked    />"+
                    translateLabel(user,"Value") +" "
                  +translateLabel(user,"Date")
                  +"  &nbsp;&nbsp;&nbsp;&nbsp;<input rbig=\"1\" type=\"radio\" name=\"DateObject\" value=\"DateTimeWritten\"  />"+
                    translateLabel(user,"Date") +" "
                  +translateLabel(user,"Written")+" \n");
             writeFetchDataForm(builder,user,path);
             
    
    
   }
  // The title is built from the user's invoice and location labels, and rpMode is passed along
  // with the built HTML.
  renderResponse(request,response,db,user,translateLabel(user,"View")+" "+
          user.getInvoiceLabel()+" Items By "+user.getOfficeLocationLabel(),builder,rpMode);
  }
  
   @Override
  public String getServletInfo() {
        return "Servlet/Page Sales_InvoiceViewItemsLocations";
     }

  // Escapes the five HTML-special characters for use in cell text; String.valueOf turns a null
  // input into the text "null" instead of failing.
  private static String toHtmlText(String s) {
        String v = String.valueOf(s);
        StringBuilder out = new StringBuilder(v.length());
        for (int i = 0; i < v.length(); i++) {
            char c = v.charAt(i);
            switch (c) {
                case '&': out.append("&amp;"); break;
                case '<': out.append("&lt;"); break;
                case '>': out.append("&gt;"); break;
                case '"': out.append("&quot;"); break;
                case '\'': out.append("&#39;"); break;
                default: out.append(c);
            }
        }
        return out.toString();
     }
 }
