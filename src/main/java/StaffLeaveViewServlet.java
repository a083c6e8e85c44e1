/*
 * Serves the leave-request listing page, choosing its output from the integer request parameter
 * rpMode. For modes 1 to 3 it reads the filter parameters, packs the non-blank ones into a map,
 * runs the SQL that SqlQueries.buildStaffLeaveSelect builds from that map, and turns each row into
 * an HTML table row (mode 1), an XML Result element (mode 2) or nothing (mode 3). Modes 4 and 5
 * add nothing, and any other mode builds the search form, whose field names are the same parameter
 * names the query branch reads. All output goes into one StringBuilder, which renderResponse
 * receives together with rpMode and the translated page title.
 */
import java.util.HashMap;
import java.util.Map;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Controller for Staff_Leave_View.jsp
 */
@WebServlet(name = "Staff_Leave_View", urlPatterns = {"/Staff_Leave_View", "/Staff_Leave_View.jsp"})
public class StaffLeaveViewServlet extends BaseServlet {

    // Builds the whole response body in the local page buffer and hands it to renderResponse once,
    // at the end, so every branch of the rpMode switch, including the empty ones, still produces a
    // response.
    @Override
    public void processRequest(HttpServletRequest request, HttpServletResponse response,
            MySqlDatabase database, UserContext userContext) {

        renderPage(request, response, userContext, database);
        // Checks the access id "526" through the inherited helper with its flag set to true, after
        // renderPage has run and before any query is made or form is built.
        hasModuleAccess(request, userContext, database, "526", true);

        // Page-specific vars
        String pglbl = "View Leave-Requests";
        // durl is used later as a prefix for the id of the date-range div, so the radio buttons'
        // jQuery handlers can find that div, and it is also passed to the search box and fetch
        // form helpers.
        String durl = getScriptName(request);

        StringBuilder page = new StringBuilder();
        // 1 = HTML table, 2 = XML data, 3 = query only, anything else shows the search form
        int rpMode = getIntParam(request, "rpMode");
        // Counts the rows read from the result set; it supplies the SN attribute of each XML row
        // and the record total under the HTML table.
        int subRows = 0;

        switch (rpMode) {
            case 1:
            case 2:
            case 3: {
                // The date bounds come from inherited helpers and go into the filter map only when
                // they are non-blank, so an empty bound adds no date filter.
                String startDate = getStartDateFilter(request, userContext);
                String stopDate = getStopDateFilter(request, userContext);
                getCurrencyOption(request);

                // Filter fields
                String DateObject = "";
                // With no DateObject parameter the date filter applies to DateOfRequest, matching
                // the radio button the search form checks by default; the other form value is
                // StartDate.
                if (isNotNullString(getParamString(request, "DateObject"))) {
                    DateObject = getSanitizedParam(request, "DateObject");
                } else {
                    DateObject = "DateOfRequest";
                }
                // Each filter below follows one pattern: the raw parameter decides whether it was
                // sent, the sanitized value is kept, and a missing or empty parameter leaves an
                // empty string that the map-building step skips.
                String ID = "";
                if (isNotNullString(getParamString(request, "ID"))) {
                    ID = getSanitizedParam(request, "ID");
                } else {
                    ID = "";
                }
                String StaffID = "";
                if (isNotNullString(getParamString(request, "StaffID"))) {
                    StaffID = getSanitizedParam(request, "StaffID");
                } else {
                    StaffID = "";
                }
                String ApprovalStatus = "";
                if (isNotNullString(getParamString(request, "ApprovalStatus"))) {
                    ApprovalStatus = getSanitizedParam(request, "ApprovalStatus");
                } else {
                    ApprovalStatus = "";
                }
                String LeaveType = "";
                if (isNotNullString(getParamString(request, "LeaveType"))) {
                    LeaveType = getSanitizedParam(request, "LeaveType");
                } else {
                    LeaveType = "";
                }
                String DeptID = "";
                if (isNotNullString(getParamString(request, "DeptID"))) {
                    DeptID = getSanitizedParam(request, "DeptID");
                } else {
                    DeptID = "";
                }
                String ReasonForLeave = "";
                if (isNotNullString(getParamString(request, "ReasonForLeave"))) {
                    ReasonForLeave = getSanitizedParam(request, "ReasonForLeave");
                } else {
                    ReasonForLeave = "";
                }
                String HOD_Supervisor_Remarks = "";
                if (isNotNullString(getParamString(request, "HOD_Supervisor_Remarks"))) {
                    HOD_Supervisor_Remarks = getSanitizedParam(request, "HOD_Supervisor_Remarks");
                } else {
                    HOD_Supervisor_Remarks = "";
                }

                // search data objects
                Map Nel = new HashMap<>();
                // Only non-blank filters become map keys, so SqlQueries.buildStaffLeaveSelect sees
                // just the constraints the user gave. For example, StaffID=42 and LeaveType=2 with
                // no dates give the keys StaffID, LeaveType, DateObject=DateOfRequest and
                // orderby=1; orderby is always set to "1".
                if (isNotBlank(ID)) {
                    Nel.put("ID", ID);
                }
                if (isNotBlank(DeptID)) {
                    Nel.put("DeptID", DeptID);
                }
                if (isNotBlank(ReasonForLeave)) {
                    Nel.put("ReasonForLeave", ReasonForLeave);
                }
                if (isNotBlank(HOD_Supervisor_Remarks)) {
                    Nel.put("HOD_Supervisor_Remarks", HOD_Supervisor_Remarks);
                }
                if (isNotBlank(ApprovalStatus)) {
                    Nel.put("ApprovalStatus", ApprovalStatus);
                }
                if (isNotBlank(LeaveType)) {
                    Nel.put("LeaveType", LeaveType);
                }
                if (isNotBlank(StaffID)) {
                    Nel.put("StaffID", StaffID);
                }
                if (isNotBlank(startDate)) {
                    Nel.put("startDate", startDate);
                }
                if (isNotBlank(stopDate)) {
                    Nel.put("stopDate", stopDate);
                }
                if (isNotBlank(DateObject)) {
                    Nel.put("DateObject", DateObject);
                }
                Nel.put("orderby", "1");

                // call query function
                QueryParts queryParts_Staff_Leave = createPageInfo(request, userContext);
                String sqlStatement = "SELECT " + queryParts_Staff_Leave.getSelectPrefix() + SqlQueries.buildStaffLeaveSelect(Nel);
                sqlStatement += " " + queryParts_Staff_Leave.limitClause;

                // The result set is read once, row by row, in the loop below and closed after it.
                QueryResult res = database.executeQuery(sqlStatement);

                int c = 0;
                // can_do (access id "528") governs approval and can_edit (access id "525") governs
                // editing; both are decided once per request and then narrowed per row.
                int can_do = 0;
                if (userContext.hasAccessIdText("528")) {
                    can_do = 1;
                }
                int can_edit = 0;
                if (userContext.hasAccessIdText("525")) {
                    can_edit = 1;
                }

                // show table headings
                if (rpMode == 1) {
                    // The header cells must line up with the row cells written for mode 1,
                    // including the location column, which both places add only when
                    // getMultiOfficeLocation() returns 1.
                    appendString(page, "<div  class=\"scrolldiv table-responsive\">"
                            + "<table class=\"advtablesorter table table-condensed table-striped table-hover\" >"
                            + "<thead>"
                            + "<tr>"
                            + "<th class=\"notaggregateable\" st=\"1\">ID</th><th st=\"0\">" + translateLabel(userContext, "Status") + "</th>"
                            + "<th st=\"0\">" + translateLabel(userContext, "LeaveType") + "</th>"
                            + " <th class=\"aggdate\" st=\"3\" >" + translateLabel(userContext, "Date Of Request") + "</th>  "
                            + "<th st=\"0\">" + translateLabel(userContext, "Days Requested") + "</th>    \n"
                            + "<th class=\"aggdate\" st=\"3\">" + translateLabel(userContext, "Start Date") + "</th>"
                            + "<th class=\"aggdate\" st=\"3\">" + translateLabel(userContext, "End Date") + "</th>"
                            + "<th st=\"0\">" + translateLabel(userContext, "Reason For Leave") + "</th>    \n"
                            + "<th st=\"0\">" + translateLabel(userContext, "HOD/Supervisor Remarks") + "</th>    \n"
                            + "<th st=\"5\">" + translateLabel(userContext, userContext.getStaffLabel()) + "</th>"
                            + "<th st=\"0\">" + translateLabel(userContext, "Designation") + "</th>    \n"
                            + "<th st=\"0\">" + translateLabel(userContext, userContext.getDepartmentLabel()) + "</th>    \n"
                            + (userContext.getMultiOfficeLocation() == 1 ? "<th title='" + translateLabel(userContext, userContext.getOfficeLocationLabel()) + "' st=\"1\">" + translateLabel(userContext, "Loc") + "</th>" : "")
                            + "                "
                            + "</tr>"
                            + "</thead>"
                            + "<tbody>");
                }
                if (rpMode == 2) {
                    // Opens the XML document with the pagination block and the user-level
                    // CanAprove flag; the matching closing data tag is written after the loop.
                    appendString(page, "<data>" + buildPaginationXml(userContext, database, queryParts_Staff_Leave, sqlStatement) + "<CanAprove>" + can_do + "</CanAprove>");
                }

                // list all Staff_Leave
                while (res.next()) {

                    if (c == 1) {
                        c = 0;
                    } else {
                        c = 1;
                    }
                    subRows++;
                    int can_approve_row;
                    // A row can be approved only when the user holds can_do and its ApprovalStatus
                    // is 0. For example, with can_do = 1, a row with status 1 gets 0 and a row
                    // with status 0 gets 1.
                    if ((can_do == 1) && (res.getInt("ApprovalStatus") == 0)) {
                        can_approve_row = 1;
                    } else {
                        can_approve_row = 0;
                    }
                    int can_edit_row;
                    // Editing follows the same rule: the edit link and the CanEdit attribute
                    // appear only for rows whose ApprovalStatus is 0.
                    if ((can_edit == 1) && (res.getInt("ApprovalStatus") == 0)) {
                        can_edit_row = 1;
                    } else {
                        can_edit_row = 0;
                    }
                    String leavetype = "";
                    // Leave type codes 1 to 9 become translated labels, the same codes the search
                    // form's LeaveType options submit; any other code leaves the label empty, so
                    // the HTML cell is blank.
                    switch (res.getInt("LeaveType")) {
                        case 1:
                            leavetype = translateLabel(userContext, "Annual");
                            break;
                        case 2:
                            leavetype = translateLabel(userContext, "Sick");
                            break;
                        case 3:
                            leavetype = translateLabel(userContext, "Maternity");
                            break;
                        case 4:
                            leavetype = translateLabel(userContext, "Paternity");
                            break;
                        case 5:
                            leavetype = translateLabel(userContext, "Casual");
                            break;
                        case 6:
                            leavetype = translateLabel(userContext, "Vacation");
                            break;
                        case 7:
                            leavetype = translateLabel(userContext, "Compensational");
                            break;
                        case 8:
                            leavetype = translateLabel(userContext, "Compassionate");
                            break;
                        case 9:
                            leavetype = translateLabel(userContext, "Others");
                            break;
                        default:
                            break;
                    }
                    // The ID cell always links to the details page and adds the edit link only
                    // when can_edit_row is 1. The status cell shows one icon for ApprovalStatus 1,
                    // 0 or -1, and shows nothing for any other value.
                    if (rpMode == 1) { // display results in HTML
                        // populate data
                        appendString(page, "<tr><td>"
                                + "" + res.getString("ID") + ""
                                + "<a href=\"Staff_Leave_ViewDetails.jsp?_durl=1&ID=" + res.getString("ID") + "\" "
                                + " title=\"Details of  Leave-Request with ID:" + res.getString("ID") + "\" "
                                + "            ><i class=\"taskicon fa fa-info-circle\"/></a>"
                                + ((can_edit_row == 1) ? "<a href=\"Staff_Leave_Edit.jsp?_durl=1&ID=" + res.getString("ID") + "\" "
                                        + " title=\"Edit Leave-Request with ID:" + res.getString("ID") + "\" "
                                        + "            ><i class=\"taskicon fa fa-pencil\"/></a>" : "")
                                + "</td>"
                                + "\t\t<td>" + ((res.getInt("ApprovalStatus") == 1) ? "<i class=\"taskicon green fa fa-check \" title=\"Approved\"/>" : "") + ((res.getInt("ApprovalStatus") == 0) ? "<i class=\"taskicon pending fa fa-exclamation-triangle\" title=\"Pending\"/>" : "") + ((res.getInt("ApprovalStatus") == -1) ? "<i class=\"taskicon red fa fa-times-circle \" title=\"Canceled\" />" : "") + "</td>\t\n"
                                + "\t\t<td>" + leavetype + "</td>"
                                + "                   <td>" + formatDateWithDefault(userContext.timeZoneOffset, res.getString("DateOfRequest")) + "</td>\t\n"
                                + "<td>" + res.getString("DaysRequested") + "</td>\t\n"
                                + "<td>" + formatDateWithDefault(userContext.timeZoneOffset, res.getString("StartDate")) + "</td>"
                                + "<td>" + formatDateWithDefault(userContext.timeZoneOffset, res.getString("EndDate")) + "</td>"
                                + "<td>" + escapeMarkup(res.getString("ReasonForLeave")) + "</td>"
                                + "<td>" + escapeMarkup(res.getString("HOD_Supervisor_Remarks")) + "</td>"
                                + "<td>" + escapeMarkup(res.getString("StaffID")) + " : " + escapeMarkup(res.getString("StaffName")) + "</td>"
                                + "<td>" + escapeMarkup(res.getString("Designation")) + "</td>"
                                + "<td>" + res.getString("Depts") + "</td>\t\n"
                                + ((userContext.getMultiOfficeLocation() == 1) ? "<td>" + res.getString("LocationID") + " : " + userContext.getLocationName(res.getInt("LocationID")) + "</td>" : "")
                                + "</tr>");
                    }
                    // The XML rows carry the raw ApprovalStatus and LeaveType codes rather than
                    // labels, combine staff id and name in the StaffID attribute as the HTML does,
                    // and add the per-row CanAprove and CanEdit flags.
                    if (rpMode == 2) { // display results as XML
                        // populate data
                        appendString(page, "<Result SN=\"" + subRows + "\" "
                                + "ID=\"" + res.getString("ID") + "\" "
                                + "ApprovalStatus=\"" + res.getString("ApprovalStatus") + "\" "
                                + "LeaveType=\"" + res.getString("LeaveType") + "\" "
                                + "StaffID=\"" + escapeMarkup(res.getString("StaffID")) + " : " + escapeMarkup(res.getString("StaffName")) + "\" "
                                + "DaysRequested=\"" + res.getString("DaysRequested") + "\" "
                                + "DateOfRequest=\"" + formatDateWithDefault(userContext.timeZoneOffset, res.getString("DateOfRequest")) + "\" "
                                + "StartDate=\"" + formatDateWithDefault(userContext.timeZoneOffset, res.getString("StartDate")) + "\" "
                                + "EndDate=\"" + formatDateWithDefault(userContext.timeZoneOffset, res.getString("EndDate")) + "\" "
                                + "HOD_Supervisor_Remarks=\"" + escapeMarkup(res.getString("HOD_Supervisor_Remarks")) + "\" "
                                + "ReasonForLeave=\"" + escapeMarkup(res.getString("ReasonForLeave")) + "\" "
                                + "Depts=\"" + res.getString("Depts") + "\" "
                                + "CanAprove=\"" + can_approve_row + "\" "
                                + "CanEdit=\"" + can_edit_row + "\" "
                                + " />\t");
                    }
                }
                // The result set is closed before the pagination helpers are called, so it has no
                // rows left open while they do their own database work.
                res.close();
                // The table is closed before the pagination controls and totals are appended below
                // it. The total is subRows, the number of rows this limited query returned,
                // formatted as a double.
                if (rpMode == 1) {
                    appendString(page, "</tbody></table></div>");
                    appendString(page, buildPaginationNav(userContext, database, queryParts_Staff_Leave, sqlStatement));
                    appendString(page, buildTotalsHtml(userContext, queryParts_Staff_Leave,
                            translateLabel(userContext, "Total") + " " + translateLabel(userContext, "Records"), formatDouble((double) subRows)));
                }
                // Mode 3 skips both output blocks, so it runs the query and loop but appends
                // nothing to the page.
                if (rpMode == 2) {
                    appendString(page, "</data>");
                }
                break;
            }
            // Modes 4 and 5 leave the page buffer empty; renderResponse is still called after the
            // switch.
            case 4:
            case 5:
                break;
            default:
                // show blank search form
                writeSearchBox(page, userContext, durl, new String[0]);
                // Both radio buttons post DateObject, and either one reveals the date-range div
                // whose id is durl followed by dateparameter.
                writeFormGroupField(page, userContext, translateLabel(userContext, "Date") + " " + translateLabel(userContext, "parameter") + " " + translateLabel(userContext, "to") + " " + translateLabel(userContext, "use"),
                        "<input rbig=\"1\" type=\"radio\" name=\"DateObject\" value=\"DateOfRequest\" onclick=\"$('#" + durl + "dateparameter').show('slow')\" checked    />"
                        + "Date Of Request"
                        + " &nbsp;&nbsp;&nbsp;&nbsp;"
                        + "<input rbig=\"1\" type=\"radio\" name=\"DateObject\" value=\"StartDate\" onclick=\"$('#" + durl + "dateparameter').show('slow')\"   />"
                        + "Leave Start Date \n"
                        + "\t\t\n");

                appendString(page, "<div id=\"" + durl + "dateparameter\" >"
                        + "   \n");
                renderBlankDateRange(page, userContext);
                appendString(page, "</div>");
                // Only the ID and StaffID fields are pre-filled from the current request, using
                // the same sanitized values the query branch would use; the other fields start
                // empty.
                renderTextInput(page, userContext, "ID", isNotNullString(getParamString(request, "ID")) ? getSanitizedParam(request, "ID") : "", translateLabel(userContext, "ID"));
                renderPopupPicker(page, userContext, "staffpicker", "StaffID", isNotNullString(getParamString(request, "StaffID")) ? getSanitizedParam(request, "StaffID") : "", translateLabel(userContext, userContext.getStaffLabel()), new String[0]);
                renderDeptSelect(page, userContext);
                // The status values 1, 0 and -1 match the icons drawn for table rows; the empty
                // Any option sends a blank value, which leaves ApprovalStatus out of the filter
                // map.
                writeFormGroupField(page, userContext, translateLabel(userContext, "Approval Status"),
                        "<select class=\"form-control\" name=\"ApprovalStatus\"><option value=\"\">" + translateLabel(userContext, "Any") + "</option>"
                        + "<option value=\"1\"  >" + translateLabel(userContext, "Approved") + "</option>"
                        + "<option value=\"0\"   >" + translateLabel(userContext, "Pending") + "</option>"
                        + "<option value=\"-1\"   >" + translateLabel(userContext, "Canceled") + "</option>"
                        + "</select>");
                // The option values here are the same codes the results loop turns into leave type
                // labels.
                writeFormGroupField(page, userContext, translateLabel(userContext, "Leave-Type"),
                        "<select class=\"form-control\" name=\"LeaveType\"><option value=\"\">" + translateLabel(userContext, "Any") + "</option>"
                        + "    <option value=\"1\" >" + translateLabel(userContext, "Annual") + "</option>"
                        + "    <option value=\"2\" >" + translateLabel(userContext, "Sick") + "</option>"
                        + "    <option value=\"3\" >" + translateLabel(userContext, "Maternity") + "</option>"
                        + "    <option value=\"4\" >" + translateLabel(userContext, "Paternity") + "</option>"
                        + "    <option value=\"5\" >" + translateLabel(userContext, "Casual") + "</option>"
                        + "    <option value=\"6\" >" + translateLabel(userContext, "Vacation") + "</option>"
                        + "    <option value=\"7\" >" + translateLabel(userContext, "Compensational") + "</option>"
                        + "    <option value=\"8\" >" + translateLabel(userContext, "Compassionate") + "</option>"
                        + "    <option value=\"9\" >" + translateLabel(userContext, "Others") + "</option>"
                        + "</select>");
                renderTextInput(page, userContext, "ReasonForLeave", translateLabel(userContext, "Reason For Leave"));
                renderTextInput(page, userContext, "HOD_Supervisor_Remarks", translateLabel(userContext, "HOD/Supervisor Remarks"));

                // close fetch data form
                writeFetchDataForm(page, userContext, durl);
                break;
        }
        // Every mode ends here, with the translated page title, the buffer built above (possibly
        // empty) and rpMode.
        renderResponse(request, response, database, userContext, translateLabel(userContext, pglbl),
                page, rpMode);
    }

    // Escapes the five characters that are special in HTML and XML, so free-text columns can go
    // inside element text or double- or single-quoted attributes. For example, `O'Neil <HOD>`
    // becomes `O&#39;Neil &lt;HOD&gt;`. A null input returns null, and string concatenation then
    // prints it as the text "null".
    private static String escapeMarkup(String value) {
        // Returning null rather than an empty string keeps the missing value distinct.
        if (value == null) {
            return null;
        }
        // The builder starts at the input length and grows only when a character is replaced by an
        // entity.
        StringBuilder sb = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            char ch = value.charAt(i);
            switch (ch) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&#39;"); break;
                default: sb.append(ch); break;
            }
        }
        return sb.toString();
    }

    // Returns a fixed description naming the page.
    @Override
    public String getServletInfo() {
        return "Servlet/Page Staff_Leave_View";
    }
}
