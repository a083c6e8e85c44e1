/*
 * Builds a weekly work report page for one staff member. With no report mode it builds a search
 * form. Modes 1 to 3 trim the chosen date range so it starts and ends on a weekday, then get one
 * start date and label per tab from DateRangeBuilder. Each tab queries the PX/PMV and doctors
 * tables for that staff and date and writes two HTML tables into one shared StringBuilder. A
 * doctors count is carried forward from tab to tab, and the finished markup goes to renderResponse
 * along with the mode.
 */
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet(name = "WorkReportView2", urlPatterns = {
    "/WorkReportView2", "/WorkReportView2.jsp"})
public class WorkReportView2Servlet extends BaseServlet {

    /**
     * Renders the weekly work report: PX/PMV and doctors covered per date
     * tab for the selected staff, or the search form when no report mode is
     * given.
     *
     * @param request servlet request
     * @param response servlet response
     */
    @Override
    public void processRequest(HttpServletRequest request,
            HttpServletResponse response, MySqlDatabase lb, UserContext u) {
        renderPage(request, response, u,lb);
        hasAnyModuleAccess(request, u, lb, "900,901", true);
        String pageName = getScriptName(request);
        String startDateFilter;
        String stopDateFilter;
        
        StringBuilder str = new StringBuilder();
        // The mode decides the output: 1, 2 and 3 fall through to the same report code, 4 and 5
        // add nothing, and any other value, including an absent one, shows the search form.
        int rpMode = getIntParam(request, "rpMode");
        switch (rpMode) {
            case 1:

            case 2:
            case 3:

                startDateFilter = getStartDateFilter(request, u);
                stopDateFilter = getStopDateFilter(request, u);

                // Limit the range to working days
                //SUNDAY
                if(DateRangeBuilder.dayNameOf(startDateFilter,lb).equalsIgnoreCase("sunday")){
                  // change to MONDAY
                  startDateFilter = DateRangeBuilder.addDays(startDateFilter, 1,lb);
                }
              // SATURDAY
                 if(DateRangeBuilder.dayNameOf(stopDateFilter,lb).equalsIgnoreCase("saturday")){
                  // change to FRIDAY
                     stopDateFilter = DateRangeBuilder.addDays(stopDateFilter, -1,lb);
                }
                 
                
                

                // Users default to their own report; only holders of access id 900 can name
                // another staff member, and only when the StaffID parameter is not blank.
                int staffID = u.getStaffId();
                if (u.hasAccessId(900)) {
                    if (isNotBlank(getParamString(request, "StaffID"))) {
                        staffID = getAbsIntParam(request, "StaffID");
                    }
                }
                
                
                DateRangeBuilder rp;
                String[] legends;
                String[] startDates;
              
                // legends and startDates are read as parallel arrays: the loops below count by
                // startDates.length and index legends with the same n.
                rp = new DateRangeBuilder(startDateFilter, stopDateFilter, 0, lb);
                legends = rp.getValues();
                startDates = rp.getStartDates();
                rp.getEndDates();
                rp.clear();

                

                // These headings use the adjusted dates, so a range picked from Sunday to Saturday
                // is shown as Monday to Friday.
                appendString(str, "<h3 >Name: " + escapeHtml(u.getStaffTitle(staffID)) + "</h3>");
                appendString(str, "<h3 >Territory(Location): " + escapeHtml(u.getLocationName(u.getStaffLocationId(staffID))) + "</h3>");
                appendString(str, "<h3 >From " + escapeHtml(startDateFilter) + " To " + escapeHtml(stopDateFilter) + "</h3>");
               
                int n;
                // Running count of doctors covered across the tabs, added to after each tab is
                // rendered.
                int broughtforward=0;
                appendString(str, "<div id=\"" + pageName + "tabul" + "\" class=\"nav-tabs-custom\">"
                        + "<ul  class=\"nav nav-tabs\">");

                // The href built here, pageName + "tab" + n, must match the pane id written in the
                // next loop for the tab switching to find its pane; only index 0 is marked active.
                for (n = 0; n < startDates.length; n++) {
                    appendString(str, "<li  class=\"" + (n == 0 ? "active"
                            : "") + "\"><a "
                            + "href=\"#" + pageName + "tab" + n + "\" data-toggle=\"tab\" aria-expanded=\"true\" "
                            + "class=\"noaclickevent\"><span>"
                            + translateLabel(u, legends[n]) + "</span>"
                            
                            + "</a></li> ");
                }

                appendString(str, "</ul> <div class=\"tab-content\">");

                for (n = 0; n < startDates.length; n++) {

                    appendString(str, "<div id=\"" + pageName + "tab" + n
                            + "\" class=\"tab-pane " + ((n == 0)
                                    ? "active"
                                    : "") + "\">");
                    
                    String query;
                    
                    //PX/PMV covered
                    QueryResult tr;
                    // Matches rows whose DateDone equals the tab's start date exactly, so each tab
                    // lists one day's entries.
                    query = "SELECT  `c_pxpmv_covered`.* FROM "
                            + "`c_pxpmv_covered`  WHERE `c_pxpmv_covered`.`StaffID`='" + (staffID) + "'"
                            + " and `c_pxpmv_covered`.`DateDone` = '" + startDates[n] + "'";

                    tr = lb.executeQuery(query);
                    int cur = 0;

                    appendString(str, "<h3 class=\"underline\">" + translateLabel(u, "PX/PMV Covered") + "</h3>");
                    
                    appendString(str, "<div  class=\"scrolldiv table-responsive\"><table class=\"table table-condensed table-striped table-hover\" >"
                            + "<thead><tr>"
                            + "<th class=\"notaggregateable\" st=\"1\">S/N</th>"
                            + "<th st=\"0\">" + translateLabel(u, "Name of PX/PMV") + "</th>    \n"
                            + "<th st=\"2\">" + translateLabel(u, "Sales(N)") + "</th>    \n"
                             + "<th st=\"0\">" + translateLabel(u, "Inv No") + "</th>    \n"
                            + "<th st=\"2\">" + translateLabel(u, "Recovery(N)") + "</th>    \n"
                             + "<th st=\"0\">" + translateLabel(u, "Retrieved No") + "</th>    \n"
                           
                            + "</tr>"
                            + "</thead>"
                            + "<tbody>");
                    
                    // Sales and recovery are summed as doubles for the footer and shown with
                    // formatDouble, while each row shows the stored string through formatAmount.
                    double to1=0,to2=0;
                    while (tr.next()) {
                       
                        cur++;
                        to1=to1+tr.getDouble("Sales_N");
                        to2=to2+tr.getDouble("Recovery_N");
                        appendString(str, "<tr>"
                                + "<td>" + (cur) + "</td>"
                                + "<td>" + escapeHtml(tr.getString("Name_PXPMV")) + "</td>"
                                + "<td>" + escapeHtml(formatAmount(tr.getString("Sales_N"))) + "</td>\t\n"
                                + "<td>" + escapeHtml(tr.getString("Inv_No")) + "</td>\t\n"
                                + "<td>" + escapeHtml(formatAmount(tr.getString("Recovery_N"))) + "</td>\t\n"
                                + "<td>" + escapeHtml(tr.getString("Retrieved_No")) + "</td>\t\n"
                           
                                
                                + "</tr>");
                    }
                    
                    tr.close();
                    // The footer has six cells, matching the six header columns, with the totals
                    // under Sales and Recovery.
                    appendString(str, "</tbody>"
                            + "<tfoot>"
                            + "<tr>"
                            + "<th>Totals</th>"
                            + "<th></th>"
                            + "<th>" + formatDouble(to1) + "</th>\t\n"
                            + "<th></th>\t\n"
                            + "<th>" + formatDouble(to2) + "</th>\t\n"
                            + "<th></th>\t\n"
                            
                            + "</tr>"
                            + "</tfoot>"
                            + "</table>"
                            + "</div>");
                    
                    // cur now equals the number of PX/PMV rows read for this date; it is not added
                    // to the running total.
                    appendString(str, "<h3 class=\"redcolor view_totals\">" + ("No of PX/PMV covered: "+cur) + "</h3>");
                    
                    
                    //DOCTORS COVERED
                    
                    
                    
                     query = "SELECT  `c_doctors_covered`.* FROM "
                            + "`c_doctors_covered`  WHERE `c_doctors_covered`.`StaffID`='" + (staffID) + "'"
                            + " and `c_doctors_covered`.`DateDone` = '" + startDates[n] + "' ";
                    // tr and query are reused for the second table once the first result has been
                    // closed.
                    tr = lb.executeQuery(query);

                    appendString(str, "<h3 class=\"underline\">" + translateLabel(u, "Doctors Covered") + "</h3>");
                    
                    appendString(str, "<div  class=\"scrolldiv table-responsive\"><table class=\"table table-condensed table-striped table-hover\" >"
                            + "<thead><tr>"
                            + "<th class=\"notaggregateable\" st=\"1\">S/N</th>"
                            + "<th st=\"0\">" + translateLabel(u, "Name of HCP") + "</th>    \n"
                            + "<th st=\"0\">" + translateLabel(u, "Specialty") + "</th>    \n"
                            
                              + "<th st=\"0\">" + translateLabel(u, "Class") + "</th>    \n"
                            + "<th st=\"0\">" + translateLabel(u, "SR") + "</th>    \n"
                            + "<th st=\"0\">" + translateLabel(u, "Products") + "</th>    \n"
                           
                            + "</tr>"
                            + "</thead>"
                            + "<tbody>");
                    // Reset so the serial numbers and the doctors count start at 1 again for this
                    // table.
                    cur=0;
                    while (tr.next()) {
                     
                        cur++;
                        appendString(str, "<tr>"
                                + "<td>" + (cur) + "</td>"
                                + "<td>" + escapeHtml(tr.getString("Name_HCP")) + "</td>"
                                + "<td>" + escapeHtml(tr.getString("Specialty")) + "</td>\t\n"
                                + "<td>" + escapeHtml(tr.getString("Class")) + "</td>\t\n"
                                + "<td>" + escapeHtml(tr.getString("SR")) + "</td>\t\n"
                                + "<td>" + escapeHtml(tr.getString("Products")) + "</td>\t\n"
                               
                                
                                + "</tr>");
                    }
                    tr.close();
                    appendString(str, "</tbody></table></div>");
                    
                    appendString(str, "<h3 class=\"redcolor view_totals\">" + ( "No of Doctors covered: "+cur) + "</h3>");
                    // Brought Forward shows the total before this tab, and Total shows it after.
                    // For example, tab 0 with 3 doctors shows 0 and 3, and a next tab with 2
                    // doctors shows 3 and 5.
                    appendString(str, "<h3 class=\"redcolor view_totals\">" + ( "Brought Forward: "+ broughtforward) + "</h3>");
                    broughtforward=broughtforward+cur;
                    appendString(str, "<h3 class=\"redcolor view_totals\">" + ( "Total: "+ broughtforward) + "</h3>");

                    appendString(str, "</div>");
                }

                // Closes the tab-content div and the outer nav-tabs-custom div opened before the
                // tab list.
                appendString(str, "</div></div>");
                break;

            case 4:

            case 5:
                break;
            default:
                // The staff picker is shown only to holders of access id 900, the same check that
                // allows the StaffID override in report mode.
                writeSearchBox(str, u, pageName);

                renderRequiredDateRange(str, u);
                if (u.hasAccessId(900)) {
                    renderRequiredPopupPicker(str, u, "staffpicker", "StaffID", translateLabel(u, u.getStaffLabel()));
                }
                writeFetchDataForm(str, u, pageName);
                break;
        }
       
        // Every mode reaches this call, so modes 4 and 5 render an empty body under the same
        // title.
        renderResponse(request, response, lb,u, translateLabel(u, "View Weekly Work Report"), str, rpMode);

    }

    // Replaces the five characters &, <, >, " and ' with entities so the text shows literally in
    // element content and quoted attributes. For example, a<b & "c" becomes a&lt;b &amp;
    // &quot;c&quot;. String.valueOf turns null into the text "null", so a null column value
    // renders as that word.
    private static String escapeHtml(Object value) {
        String s = String.valueOf(value);
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&#39;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    @Override
    public String getServletInfo() {
        return "Servlet/Page WorkReportView2";
    }
    
}
