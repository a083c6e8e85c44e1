/*
 * Renders a sales invoice report that shows invoice amounts grouped by date, with one money column
 * per office location. processRequest reads rpMode. Values 1 to 3 query the locations and the
 * filtered invoices and write an HTML table into a shared StringBuilder. Values 4 and 5 leave the
 * builder empty, and any other value writes the filter form that posts back here. In every mode
 * the builder is finally passed to renderResponse. The report keeps two lists of per-location
 * sums: one is cleared after each date group and one is kept for the footer.
 */
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet(name = "Sales_InvoiceViewLocations", urlPatterns = {"/Sales_InvoiceViewLocations",
        "/Sales_InvoiceViewLocations.jsp"})
public class SalesInvoiceViewLocationsServlet extends BankedCashServlet {

    
    @Override 
    public void processRequest(HttpServletRequest request, HttpServletResponse response,MySqlDatabase db, UserContext user) {  


        renderPage(request, response, user, db);

        hasModuleAccess(request, user, db, "13", true);

        final String scriptName = getScriptName(request);

        final StringBuilder sb = new StringBuilder();
       
        // Picks the branch of the switch below: 1, 2 or 3 build the report, 4 or 5 add nothing to
        // the body, and any other value shows the filter form.
        final int rpMode = getIntParam(request, "rpMode");


        switch (rpMode) {
            case 1:
            case 2:
            case 3:    
                final String startDate = this.getStartDateFilter(request, user);
                final String stopDate = this.getStopDateFilter(request, user);
                
                final String sqlLocFilter = this.buildLocationFilter(request, user, db);
                
                // Defaults to the DateTime column. It is replaced by the request value when one is
                // given, and the form offers DateTime or DateTimeWritten. The value is used both
                // as a result column name and inside the ORDER BY, where backticks are doubled so
                // it stays a single quoted identifier.
                String DateObject = "DateTime";
                if (this.isNotBlank(this.getParamString(request, "DateObject"))) {
                    DateObject = this.getSanitizedParam(request, "DateObject");
                              }
                
                // Forces the flag to 0 or 1, so any value other than 1, such as 2, turns detail
                // rows off.
                final int showeachtransaction = this.getIntParam(request, "showeachtransaction") ==1?1:0;
                
                // Holds only the filters that are non-blank and hands them to
                // buildInvoiceListSelect, so an empty date or location simply leaves that filter
                // out.
                Map tempmap = new HashMap();
                
                
                if (this.isNotBlank(sqlLocFilter)) {
                    tempmap.put("LocationID", sqlLocFilter);}
                if (this.isNotBlank(startDate)) {
                    tempmap.put("startDate", startDate);}
                if (this.isNotBlank(stopDate)) {
                    tempmap.put("stopDate", stopDate);}
                if (this.isNotBlank(DateObject)) {
                    tempmap.put("DateObject", DateObject);}
                
                // Users lacking access id 244 get their own user id added as a UserID filter.
                if ( !user.hasAccessId(244)) {
                    tempmap.put("UserID", user.getUserId()+"");}
                
                
                // This location result is rewound with beforeFirst and walked again for the
                // header, every subtotal row, the detail cells and the footer. Because the same
                // result is reused, every row lists the location columns in the same order.
                QueryResult inloc = db.executeQuery(" select `ID`, `Name`  from `off_locations` where `ID`>0 ");
                QueryResult in = db.executeQuery("SELECT " 
                                    + SqlQueries.buildInvoiceListSelect(user.getSettingTextOrZero("InvoiceRevertionLimit"), false, false, tempmap)
                                    + "order by `"+DateObject.replace("`", "``")+"` asc" );
                
                // The header has Date, Day, the three optional detail columns, one column per
                // location, Total, and Vat plus Total without Vat when TaxEnabled is 1. Every body
                // row below must emit the same number of cells.
                this.appendString(sb,"<div  class=\"scrolldiv table-responsive\"><table class=\"advtablesorter1 table table-condensed "
                        + "table-striped table-hover\" >"
                        + "<thead>"
                        + "<tr>"                    
                        + "<th class=\"aggdate\" st=\"4\">"+translateLabel(user, "Date")+"</th>"
                                + "<th st=\"0\">Day</th>"
                            );      
                
                this.appendString(sb,showeachtransaction == 1?           
                        "<th st=\"0\">ID</th>  <th st=\"0\">" + translateLabel(user, user.getCustomerLabel()) + "</th>"
                        + "<th st=\"0\" >" + translateLabel(user, user.getOfficeLocationLabel()) +"</th>":""
                                );
                
                while (inloc.next()) {
                    this.appendString(sb,"<th st=\"0\" >" + inloc.getString("Name")+"</th>");
                }
                this.appendString(sb,"<th st=\"0\">" + translateLabel(user, "Total") +"</th>  "
                        + ( user.getSettingInt("TaxEnabled")==1?
                              "<th st=\"0\">" + translateLabel(user, "Vat") +"</th>  "
                            + "<th st=\"0\">" + translateLabel(user, "Total without Vat") +"</th>  "
                                  :"")
                        + "</tr>"
                        + "</thead>"
                        + "<tbody>" );
                // Holds the date value of the group being summed. Empty means no invoice has been
                // read yet, so the first invoice does not trigger a subtotal row.
                String sDate = "";
                double sumTotal_Vat=0,sumtotal=0,sumVat=0;
                
                // Both lists are indexed by location ID minus 1 and grown until their size reaches
                // the largest ID. For IDs 1, 3 and 7 the size becomes 7, with unused slots in
                // between. accr keeps running totals for the footer, and accr2 keeps sums for the
                // current date only.
                ArrayList accr= new ArrayList();
                ArrayList accr2= new ArrayList();
                
                inloc.beforeFirst();
                while (inloc.next()) {
                    while(accr.size()<inloc.getInt("ID")){
                        accr.add(new Accumulator());
                        accr2.add(new Accumulator());
                    }
                }
                
                
                
                while (in.next()) {
                    // A change in the raw date string closes the previous group. Because the query
                    // is ordered by the same column, equal values arrive next to each other.
                    if (!sDate.isEmpty()) {
                        if (!sDate.equals(in.getString(DateObject))){
                            // In detail mode the subtotal row is bold italic. Its Date and Day
                            // cells are empty, and "Total" and two blanks fill the ID, customer
                            // and location columns so the cells stay aligned with the header.
                            this.appendString(sb,"<tr class=\""+(showeachtransaction == 1?"bold1 ital":"")+"\">"
                                        + "<td>"+(showeachtransaction == 1?"":toDisplayDate(sDate)) + "</td>"
                                        + "<td>"+(showeachtransaction == 1?"":DateRangeBuilder.dayNameOf(sDate, db)) + "</td>"
                                        +(showeachtransaction == 1?"<td>Total</td><td></td><td></td>":""));
                            inloc.beforeFirst();
                            while (inloc.next()) {
                                this.appendString(sb,"<td>" + formatDoubleWithPrefix(((Accumulator) accr2.get(inloc.getInt("ID")-1)).getValue(), user.getCurrencyHtmlEntity()) + "</td>");
                            }
                            this.appendString(sb,     "<td>"+ formatDoubleWithPrefix(sumTotal_Vat, user.getCurrencyHtmlEntity()) + "</td>"

                                 + ( user.getSettingInt("TaxEnabled")==1?
                                        "<td>" + formatDoubleWithPrefix(sumVat, user.getCurrencyHtmlEntity()) + "</td>"
                                        + "<td>" + formatDoubleWithPrefix(sumtotal, user.getCurrencyHtmlEntity()) + "</td>"
                                            :"")
                                    + "</tr>");
                            // In detail mode a blank spacer row follows each subtotal. It has five
                            // cells for the leading columns, one per location, then Total and,
                            // when enabled, the tax cells.
                            if(showeachtransaction == 1) {
                                this.appendString(sb,"<tr><td> </td><td> </td><td> </td><td> </td><td> </td>");
                                inloc.beforeFirst();
                                while (inloc.next()) {
                                this.appendString(sb,"<td></td>");
                                }
                                this.appendString(sb,"<td></td>"+ ( user.getSettingInt("TaxEnabled")==1?"<td></td><td></td>":"")+"</tr>");
                            }
                            // Only the per-date sums and accr2 are cleared here. accr keeps
                            // growing across groups so the footer holds the whole period.
                            sumTotal_Vat = 0;
                            sumtotal = 0;
                            sumVat = 0;
                            inloc.beforeFirst();
                            while (inloc.next()) {
                                ((Accumulator) accr2.get(inloc.getInt("ID")-1)).setValue(0.0);
                            }
                        }
                    }
                    // The date is updated after the change check, so the check always compares
                    // against the previous invoice.
                    sDate=in.getString(DateObject);
                    
                    
                    if (showeachtransaction == 1) {
                        // Detail row: the date, the day name, the invoice ID, then the customer
                        // and location each shown as id and name.
                        this.appendString(sb,"<tr><td>" + formatDateWithFallback(user.timeZoneOffset, in.getString(DateObject),in.getString("DateTime_"))+"</td>"
                        +"<td>" + DateRangeBuilder.dayNameOf(in.getString(DateObject), db)+"</td>"
                        +"<td>"+ in.getString("ID") + "</td>"
                        +"<td>" + in.getString("CustomerID") + " : " + in.getString("CustomerNameMerged") + "</td>"
                        +"<td>" + in.getString("LocationID") + " : " + in.getString("OfficeLocation") + "</td>");
                    }


                    inloc.beforeFirst();
                    while (inloc.next()) {
                        if(showeachtransaction == 1) {
                            // Amounts are converted by ToGCRate. For example, Total_Vat 100 at
                            // rate 1.5 shows 150. Only the column of the invoice's own location
                            // gets a value, and the others are left blank.
                            this.appendString(sb,"<td>"
                                +(inloc.getInt("ID") == in.getInt("LocationID")?formatDoubleWithPrefix(in.getDouble("Total_Vat")*in.getFloat("ToGCRate"), user.getCurrencyHtmlEntity()):"")+"</td>");
                        }    
                        // An invoice whose LocationID matches no listed location, such as 0, adds
                        // to no location sum but is still counted in the group sums below.
                        if (inloc.getInt("ID") == in.getInt("LocationID")) {
                            ( (Accumulator) accr2.get(inloc.getInt("ID")-1)).add( in.getDouble("Total_Vat")*in.getFloat("ToGCRate"));
                            ( (Accumulator) accr.get(inloc.getInt("ID")-1)).add(in.getDouble("Total_Vat")*in.getFloat("ToGCRate") );
                        }
                    }
                    if (showeachtransaction == 1) {
                        this.appendString(sb,"<td>"+ formatDoubleWithPrefix(in.getDouble("Total_Vat")*in.getFloat("ToGCRate"), user.getCurrencyHtmlEntity()) + "</td>"
                            + ( user.getSettingInt("TaxEnabled")==1?
                                     "<td>"+ formatDoubleWithPrefix(in.getDouble("Vat")*in.getFloat("ToGCRate"), user.getCurrencyHtmlEntity()) + "</td>"
                                    +"<td>"+ formatDoubleWithPrefix(in.getDouble("Total")*in.getFloat("ToGCRate"), user.getCurrencyHtmlEntity()) + "</td>"
                                        :"")
                        + "</tr>");
                    }
                    // Group sums take every invoice whatever its location, so a subtotal's Total
                    // can exceed the sum of its location cells.
                    sumTotal_Vat+=in.getDouble("Total_Vat")*in.getFloat("ToGCRate");
                    sumVat+=in.getDouble("Vat")*in.getFloat("ToGCRate");
                    sumtotal+=in.getDouble("Total")*in.getFloat("ToGCRate");
                }
                
                
                // Writes the subtotal for the last group after the loop. This also runs when no
                // invoices were returned; in that case sDate is empty and the sums are still zero.
                this.appendString(sb,"<tr class=\""+(showeachtransaction == 1?"bold1 ital":"")+"\">"
                                        + "<td>"+(showeachtransaction == 1?"":toDisplayDate(sDate)) + "</td>"
                                        + "<td>"+(showeachtransaction == 1?"":DateRangeBuilder.dayNameOf(sDate, db)) + "</td>"
                                        +(showeachtransaction == 1?"<td>Total</td><td></td><td></td>":""));
                inloc.beforeFirst();
                while (inloc.next()) {
                    this.appendString(sb,"<td>" + formatDoubleWithPrefix(((Accumulator) accr2.get(inloc.getInt("ID")-1)).getValue(), user.getCurrencyHtmlEntity()) + "</td>");
                }
                this.appendString(sb,     "<td>"+ formatDoubleWithPrefix(sumTotal_Vat, user.getCurrencyHtmlEntity()) + "</td>"

                     + ( user.getSettingInt("TaxEnabled")==1?
                            "<td>" + formatDoubleWithPrefix(sumVat, user.getCurrencyHtmlEntity()) + "</td>"
                            + "<td>" + formatDoubleWithPrefix(sumtotal, user.getCurrencyHtmlEntity()) + "</td>"
                                :"")
                        + "</tr>");
                
                
                // The invoice result is no longer needed, but inloc stays open because the footer
                // still walks it.
                in.close();
                
                this.appendString(sb,"</tbody>"
                    +"<tfoot>" + "<tr class=\"total\">"
                    + "<td>"+"TOTALS"+"</td><td></td>" +( showeachtransaction == 1?"<td></td><td></td><td></td>":""));
                    inloc.beforeFirst();
                    // tlb adds up only the per-location footer totals. An invoice at an unlisted
                    // location appears in the subtotal Totals but not here. For example, 100 at
                    // location 2 plus 50 at location 0 gives a footer Total of 100. The footer's
                    // tax cells are left empty.
                    double tlb=0;
                while (inloc.next()) {
                    this.appendString(sb,"<td>" + formatDoubleWithPrefix(((Accumulator) accr.get(inloc.getInt("ID")-1)).getValue(), user.getCurrencyHtmlEntity()) + "</td>");
                    tlb+=((Accumulator) accr.get(inloc.getInt("ID")-1)).getValue();
                }
                this.appendString(sb,"<td>"+formatDoubleWithPrefix(tlb, user.getCurrencyHtmlEntity()) +"</td>" + ( user.getSettingInt("TaxEnabled")==1?"<td></td><td></td>":"")+"</tr>"
                    +"</tfoot>"
                                    + "</table>"
                            + "</div>");
                inloc.close();
                break;

            // These modes write no body, but renderResponse below is still called with the empty
            // builder.
            case 4:
            case 5:    
                break;
            default:


                                                       // The form fields carry the same names that the
                                                       // report branch reads, such as DateObject and
                                                       // showeachtransaction, so submitting the form feeds
                                                       // straight back into modes 1 to 3.
                                                       this.writeSearchBox(sb, user, scriptName);

                this.renderLocationSelect(sb, user);

                this.renderBlankDateRange(sb, user);

                this.writeFormGroupField(sb, user, translateLabel(user, "Date")+" "+translateLabel(user, "parameter")+" "+translateLabel(user, "to")+" "+translateLabel(user, "use"),
                "<input rbig=\"1\" type=\"radio\" name=\"DateObject\" value=\"DateTime\"  checked    />"+translateLabel(user, "Value")+" "+translateLabel(user, "Date")+"  &nbsp;&nbsp;&nbsp;&nbsp;"
                +"<input rbig=\"1\" type=\"radio\" name=\"DateObject\" value=\"DateTimeWritten\"  />"+translateLabel(user, "Date")+" "+translateLabel(user, "Written")+" \n");

                // The checkbox sends "1" when ticked and "0" when not, which matches the
                // normalisation of showeachtransaction above.
                this.renderCheckboxWithScript(sb, user, "showeachtransaction", "1", "0", false, "Show transaction entries", null);
                this.writeFetchDataForm(sb, user, scriptName);
                break;}                                     

            // rpMode is passed along with the builder and a title made from the translated View
            // label and the user's invoice and location labels.
            this.renderResponse(request, response, db, user, translateLabel(user, "View") + " " + user.getInvoiceLabel() + " By " + user.getOfficeLocationLabel(), sb, rpMode);
    }

    /**
     * Returns a short description of the servlet.
     * @return a String containing servlet description
     */
    @Override
    public String getServletInfo() {
        return "Servlet/Page Sales_InvoiceViewLocations";
    }
}
