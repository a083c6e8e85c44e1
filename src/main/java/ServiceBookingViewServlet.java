/*
 * Lists service bookings for users holding any of access codes 162, 163 or 164. The default mode
 * writes a search form. Modes 1 to 3 gather the filter parameters into a map, build a SELECT
 * through ReportQueries.serviceBookingQuery with a paging limit and walk the rows. Mode 1 renders
 * the rows as an HTML table, mode 2 as XML Result elements inside a data element, and mode 3
 * writes nothing for them. An edit link appears only for rows the user may edit.
 */
import java.util.HashMap;
import java.util.Map;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The bare path and the .jsp path both reach this handler.
 */
@WebServlet(name = "ServiceBooking_View", urlPatterns = {"/ServiceBooking_View","/ServiceBooking_View.jsp"})
public class ServiceBookingViewServlet extends BankedCashServlet {

    /**
     *
     * @param request
     * @param response
     */
    @Override
    public void processRequest(HttpServletRequest request, HttpServletResponse response, MySqlDatabase db, UserContext cu)
    {
        renderPage(request, response, cu, db);
        // Passing any one of the three codes is enough; 162 and 163 also decide below whether the
        // staff filter is forced.
        hasAnyModuleAccess(request, cu, db, "162,163,164", true);
        String scriptName = getScriptName(request);
        StringBuilder r = new StringBuilder(); //All output data is aggregated in this

        int mode = getIntParam(request, "rpMode");
        
        switch(mode)
        {
            case 1:
            case 2:
            case 3:
                // The date range comes from the shared start and stop filters, and it can be
                // cleared below when DateObject is "-1".
                String d1=getStartDateFilter(request, cu);
                String d2=getStopDateFilter(request, cu);
                // The location filter string is built against access code 162, the same code
                // passed to the location select in the search form.
                String LocationID = buildLocationFilter(request, cu, db, "162");
                String Name="";
                String CustomerID ="";String StaffID ="";String Status ="";String ServiceID ="";
                String Address ="";
                // DateObject names the date column to filter on: the form offers DateAppointment
                // or DateRegistered, and the default is DateAppointment.
                String DateObject = "DateAppointment";
                if (isNotBlank(getParamString(request, "DateObject"))) { DateObject = getSanitizedParam(request, "DateObject"); }
                // "-1" drops both dates, so the query gets no startDate or stopDate and applies no
                // date range.
                if(DateObject.equalsIgnoreCase("-1")) { d1=""; d2=""; }
                String ID;
                // Each filter takes its sanitised value only when the raw parameter is present,
                // otherwise "", and the empty ones are left out of the map below.
                if(isNotNullString(getParamString(request, "ID"))){ ID=getSanitizedParam(request, "ID");} else {ID="";}
                if(isNotNullString(getParamString(request, "StaffID"))){ StaffID=getSanitizedParam(request, "StaffID");}else{StaffID="";}
                if(isNotNullString(getParamString(request, "CustomerID"))){ CustomerID=getSanitizedParam(request, "CustomerID");}else{CustomerID="";}
                if(isNotNullString(getParamString(request, "Status"))){ Status=getSanitizedParam(request, "Status");}else{Status="";}
                if(isNotNullString(getParamString(request, "ServiceID"))){ ServiceID=getSanitizedParam(request, "ServiceID");}else{ServiceID="";}
                if(isNotNullString(getParamString(request, "Address"))){ Address=getSanitizedParam(request, "Address");}else{Address="";}
                // A user with neither 162 nor 163 (holding only 164) is limited to their own
                // bookings: staff ID 7 posting StaffID=3 still searches StaffID "7".
                if (!cu.hasAccessId(162) && !cu.hasAccessId(163)) { StaffID = cu.getStaffId() + ""; }
                // The "self" parameter forces the same own-staff filter even for users who have
                // the wider codes.
                if (isNotNullString(getSanitizedParam(request, "self"))) {
                    StaffID = cu.getStaffId() + "";
                }

                //Build a map of the search values to supply to SqlQueries.serviceBookingQuery
                Map requestVals = new HashMap();
                    // A key is added only for a non-blank value, so a missing key means no filter
                    // on that field; DateObject is never blank because of its default.
                    if (isNotBlank(ID)) { requestVals.put("ID", ID); }
                    if (isNotBlank(CustomerID)) { requestVals.put("CustomerID", CustomerID); }
                    if (isNotBlank(LocationID)) { requestVals.put("LocationID", LocationID); }
                    if (isNotBlank(StaffID)) { requestVals.put("StaffID", StaffID); }
                    if (isNotBlank(Status)) { requestVals.put("Status", Status); }
                    if (isNotBlank(ServiceID)) { requestVals.put("ServiceID", ServiceID); }
                    if (isNotBlank(Address)) { requestVals.put("Address", Address); }
                    if (isNotBlank(d1)) { requestVals.put("startDate", d1); }
                    if (isNotBlank(d2)) { requestVals.put("stopDate", d2); }
                    if (isNotBlank(DateObject)) { requestVals.put("DateObject", DateObject); }
                    // The sort key "1" is always supplied.
                    requestVals.put("orderby", "1");

                    // The page info supplies the select prefix and the limit clause used by the
                    // query and the pagination builders.
                    QueryParts qp = createPageInfo(request, cu);

                    String qry = "SELECT " + qp.getSelectPrefix() + ReportQueries.serviceBookingQuery(requestVals);

                    // The limited query text is also handed to both pagination builders below.
                    String qryWlimit = qry + " " + qp.limitClause;
                    QueryResult result = db.executeQuery(qryWlimit);
                    
                    // sn counts the rows read on this page and is later shown as Total Records.
                    int sn=0;
                    int oddeven = 0;
                    if(mode==1)
                    {
                        // The office-location header is added only when multi-office is 1, which
                        // matches the conditional cell in each row.
                        appendString(r, "<div  class=\"scrolldiv table-responsive\"><table class=\"advtablesorter table table-condensed table-striped table-hover\" >"
                            + "<thead><tr><th class=\"notaggregateable\" st=\"1\">ID</th><th class=\"aggdate\" st=\"3\">"+translateLabel(cu, "Date")+"</th>" +
                            "<th class=\"aggdate\" st=\"6\">"+translateLabel(cu, "Start Time")+"</th>"+
                            "<th class=\"aggdate\" st=\"6\">"+translateLabel(cu, "End Time")+"</th>"+
                            "<th st=\"0\">"+translateLabel(cu,cu.getCustomerLabel())+"</th>" +
                            "<th st=\"5\">"+translateLabel(cu,cu.getServiceLabel())+"</th>"+
                            "<th st=\"5\">"+translateLabel(cu,cu.getStaffLabel())+" Assigned"+"</th>  "+
                            "<th st=\"1\">"+translateLabel(cu,cu.getInvoiceLabel())+" ID"+"</th>  "+
                            "<th st=\"0\">"+translateLabel(cu, "Status")+"</th>  "+
                            "<th st=\"0\">"+cu.getApptLabel() +" "+translateLabel(cu, "Address")+"</th>"+(cu.getMultiOfficeLocation()==1?"<th st=\"0\" >"+translateLabel(cu, cu.getOfficeLocationLabel())+"</th>":"")+
                            "<th class=\"aggdate\" st=\"4\" >"+translateLabel(cu,"Date/Time Registered")+"</th> "+
                            "</tr>"+
                            "</thead>"+
                            "<tbody>");
                    }

                    // Opens the data element with the pagination XML and the MO multi-office flag;
                    // it is closed after the totals.
                    if(mode == 2){
                        String paginationBox=buildPaginationXml(cu, db, qp, qryWlimit);
                        appendString(r, "<data>"+paginationBox+"<MO>"+cu.getMultiOfficeLocation()+"</MO>");
                    }
                    // The edit permission is read once, and each row then adds its own location
                    // and Editable checks.
                    boolean userEdit= cu.hasAccessId(161);
                    boolean editItem= false;
                    Map adminIdsForItem=new HashMap();
                    while(result.next())
                    {
                        if(oddeven==1){oddeven=0;}else{oddeven=1;}
                        sn++;
                        
                        // The flag is true when the user has 161 and the row is Editable = 1, and
                        // also either the row's location is the user's or the user ID is 1; for
                        // example, location 2 against a row at location 3 gives false.
                        if(userEdit && (result.getInt("LocationID")==cu.getLocationId() || cu.getUserId()==1) && result.getInt("Editable")==1 ){editItem=true;}else{editItem=false;}
                        if(mode==1)
                        {
                            // The date and start-time cells combine the DateAppointment and
                            // DateAppointment_ strings with a space before formatting, and the end
                            // time comes from DateAppointmentEnd alone.
                            appendString(r, "<tr><td>"
                                //details
                                + result.getString("ID")
                                + "                   <a href=\"ServiceBooking_Details.jsp?_durl=1&ID=" + result.getString("ID") + "\" title=\"" + cu.getApptLabel()+" "+ translateLabel(cu,"Details") + "\">"
                                + "                   <i class=\"taskicon fa fa-info-circle \"  />"
                                + "                   </a>"
                                //edit
                                + (editItem ? "<a href=\"ServiceBooking_Edit.jsp?_durl=1&ID=" + result.getString("ID") + "\" "
                                		                                 + " title=\"Edit "+cu.getApptLabel()+" with ID:"+result.getString("ID")+ "\" "
                                		+ "            ><i class=\"taskicon fa fa-pencil\"/></a>" : "")
                                + "</td>"
                                + "<td>"+formatDateDefault(cu.timeZoneOffset,result.getString("DateAppointment")+" "+result.getString("DateAppointment_"))+"</td>"
                                + "<td>"+formatTimeAmPmValue(cu.timeZoneOffset,result.getString("DateAppointment")+" "+result.getString("DateAppointment_"))+"</td>"
                                + "<td>"+formatTimeAmPmValue(cu.timeZoneOffset,result.getString("DateAppointmentEnd"))+"</td>"
                                + "<td><a href=\"Cust_Details.jsp?_durl=1&ID="+result.getString("CustomerID")+"\" title=\"Details of "+cu.getCustomerLabel()+" with ID:"+result.getString("CustomerID")+"\">"+result.getString("CustomerNameMerged") + "</a>"
                                + "</td>\t\n"
                                + "<td>" + result.getString("ServiceID")+" : "+ result.getString("Service") + "</td>"
                                + "<td>" + result.getString("StaffID")+" : "+ result.getString("StaffName") + "</td>"
                                + "<td>" + (result.getInt("InvoiceID")>0?"<a  onclick=\"loadPrintPop('Sales_InvoicePrinter.jsp?_durl=1&ID="+result.getString("InvoiceID")+"&rto=1&del=','Print "+cu.getInvoiceLabel() +":"+ result.getString("InvoiceID")+"')\" title=\"View Details/Print ID:"+result.getString("InvoiceID")+"\">"+result.getString("InvoiceID")+"</a>":"") + "</td>"
                                + "<td>" + result.getString("Status") + "</td>"
                                + "<td>" + result.getString("Address") + "</td>"
                                + (cu.getMultiOfficeLocation()==1?"<td>"+cu.getLocationName(result.getInt("LocationID"))+"</td>":"")
                                + "<td>" + formatDateAmPm(cu.timeZoneOffset,result.getString("DateRegistered")+" "+result.getString("DateRegistered_")) + "</td>"
                                + "</tr>");
                        }
                        if(mode==2){
                            // StaffID and LocationID attributes carry "id : name" pairs, and both
                            // dates are formatted with the user's time-zone offset.
                            appendString(r, "<Result SN=\""+sn+"\" "
                                + "ID=\""+result.getString("ID")+"\" "
                                + "DateAppointment=\""+formatDateAmPm(cu.timeZoneOffset,result.getString("DateAppointment")+" "+result.getString("DateAppointment_")) + "\" "
                                + "DateRegistered=\""+formatDateAmPm(cu.timeZoneOffset,result.getString("DateRegistered")+" "+result.getString("DateRegistered_")) + "\" "
                                + "CustomerID=\""+result.getString("CustomerID")+"\" "
                                + "CustomerName=\""+result.getString("CustomerNameMerged") + "\" "
                                + "Status=\""+result.getString("Status") + "\" "
                                + "ServiceID=\""+result.getInt("ServiceID") + "\" "
                                + "Address=\""+result.getString("Address") + "\" "
                                + "StaffID=\"" + result.getString("StaffID")+" : "+ result.getString("StaffName") + "\" "
                                + "LocationID=\"" + result.getString("LocationID")+" : "+ cu.getLocationName(result.getInt("LocationID")) + "\" "
                                + "/>\t");
                        }
                    }
                    // Closed once all rows are read, before the footers are written.
                    result.close();
                    // The record total is sn, the count of rows on this page, not across all
                    // pages.
                    if(mode == 1) {
                        appendString(r, "</tbody></table></div>");
                        appendString(r, buildPaginationNav(cu, db, qp, qryWlimit));
                        appendString(r, buildTotalsHtml(cu, qp, translateLabel(cu,"Total") + " " + translateLabel(cu,"Records"), formatDouble(sn)));
                    }
                    if(mode == 2){
                        // The totals element has an empty Currency because it counts records, not
                        // money.
                        appendString(r, "<Totals Currency=\""+"" +"\" Name=\"Total Records\" Value=\""+formatDouble(sn) +"\"/>");
                    }
                    if(mode == 2){
                        appendString(r, "</data>");
                    }
                
                break;
            // Modes 4 and 5 add nothing; renderResponse still runs.
            case 5:
            case 4:
                    break;
            default:
                // The search form's field names (DateObject, ID, CustomerID, StaffID, ServiceID,
                // Status, Address) are the parameters that modes 1 to 3 read.
                writeSearchBox(r, cu, scriptName);
                renderBlankDateRange(r, cu);
                // The radio values are the DateObject column names, with DateAppointment checked
                // by default.
                writeFormGroupField(r, cu, translateLabel(cu, "Date")+" "+translateLabel(cu, "parameter")+" "+translateLabel(cu, "to")+" "+translateLabel(cu, "use"),
                    "<input rbig=\"1\" type=\"radio\" name=\"DateObject\" value=\"DateAppointment\"  checked    />" + translateLabel(cu, cu.getApptLabel()) + " " + translateLabel(cu,"Date") + "  &nbsp;&nbsp;&nbsp;&nbsp;" +
                    "<input rbig=\"1\" type=\"radio\" name=\"DateObject\" value=\"DateRegistered\"  />" + translateLabel(cu,"Date") +" "+ translateLabel(cu,"Registered") + " "
                        + "\n");

                // Uses code 162, matching the location filter built in the search branch.
                renderLocationSelect(r, cu, "162");

                renderTextInput(r, cu, "ID", "", translateLabel(cu,cu.getApptLabel())+"-ID");
                renderPopupPickerWithoutValue(r, cu, "customerpicker", "CustomerID", translateLabel(cu,cu.getCustomerLabel()));
                renderPopupPickerWithoutValue(r, cu, "staffpicker", "StaffID", translateLabel(cu, cu.getStaffLabel()) + " Assigned");
                renderPopupPickerWithoutValue(r, cu, "servicepicker", "ServiceID", translateLabel(cu,cu.getServiceLabel()));

                renderTextInput(r, cu, "Status", "", cu.getApptLabel() + " " + translateLabel(cu, "Status"));
                renderTextInput(r, cu, "Address", "", cu.getApptLabel() + " " + translateLabel(cu, "Address"));

                // Writes the control that fetches results; the search branch runs only when rpMode
                // is 1, 2 or 3.
                writeFetchDataForm(r, cu, scriptName);
                break;
        }
        // Every mode ends here with a "View" title and the collected output.
        renderResponse(request, response, db, cu, translateLabel(cu,"View") + " " + cu.getApptLabel(), r, mode);
    }


    @Override
    public String getServletInfo() {
        return "Servlet/Page ServiceBooking_View";
    }
}
