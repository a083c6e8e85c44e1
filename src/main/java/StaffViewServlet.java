/*
 * Renders the staff view page, choosing its output by the integer rpMode parameter. Mode 0 and any
 * unlisted value write the search form. Modes 1, 2 and 3 read the submitted filters, build one
 * paged staff query and walk its rows: mode 1 writes an HTML table, mode 2 writes an XML document
 * and mode 3 writes no rows. Modes 4 and 5 add nothing. All output collects in the StringBuilder
 * ex, which renderResponse receives at the end; escapeMarkup escapes row text before it goes into
 * either markup.
 */
import java.util.HashMap;
import java.util.Map;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet(name = "Admin_StaffView", urlPatterns = {"/Admin_StaffView", "/Admin_StaffView.jsp"})
public class StaffViewServlet extends BaseServlet {

    @Override
    public void processRequest(HttpServletRequest request, HttpServletResponse response, MySqlDatabase db, UserContext ctx) {
        // invoke sidebar/top menu
        renderPage(request, response, ctx, db);
        // CHECK IF USER CAN ACCESS THIS PAGE
        hasAnyModuleAccess(request, ctx, db, "153,173", true);

        String scriptName = getScriptName(request);

        StringBuilder ex = new StringBuilder();
        // Any value other than 1 to 5 falls to the default branch and renders the search form.
        int rpMode = getIntParam(request, "rpMode");
        switch (rpMode) {
            case 1:
            case 2:
            case 3: {
                // INITIALIZE REPORTING MODE VALUES
                int rpCount = 0;
                String[] DataFieldName = null, DataFieldType = null;
                // CHECK IF USER HAS CUSTOM FIELDS
                boolean HasAddedFields = hasCustomFields("staff", 0x37, null, request, ex, ctx, db);
                String filLoc_ID = buildLocationFilter(request, ctx, db, "173");

                // Each filter is read only when the parameter is present, and it is then
                // sanitized. An absent parameter becomes "".
                String Wh_ID = isNotNull(getParamString(request, "ID")) ? getSanitizedParam(request, "ID") : "";
                String Wh_Status = isNotNull(getParamString(request, "Status")) ? getSanitizedParam(request, "Status") : "";
                String Wh_DeptID = isNotNull(getParamString(request, "DeptID")) ? getSanitizedParam(request, "DeptID") : "";
                String Wh_Level = isNotNull(getParamString(request, "Level")) ? getSanitizedParam(request, "Level") : "";
                String Wh_MobileNumber = isNotNull(getParamString(request, "MobileNumber")) ? getSanitizedParam(request, "MobileNumber") : "";
                String Wh_FirstName = isNotNull(getParamString(request, "FirstName")) ? getSanitizedParam(request, "FirstName") : "";
                String Wh_LastName = isNotNull(getParamString(request, "LastName")) ? getSanitizedParam(request, "LastName") : "";
                String Wh_ExMail = isNotNull(getParamString(request, "ExMail")) ? getSanitizedParam(request, "ExMail") : "";
                Map<String, String> queryFields  = new HashMap<>();
                // Only non-blank filters enter the map. For example, ?Status=1&FirstName= gives
                // {Status=1}, so an empty search box does not restrict the result.
                if(isNotBlank(Wh_ID)) queryFields.put("ID", Wh_ID);
                if(isNotBlank(Wh_Status)) queryFields.put("Status", Wh_Status);
                if(isNotBlank(filLoc_ID)) queryFields.put("LocationID", filLoc_ID);
                if(isNotBlank(Wh_DeptID)) queryFields.put("DeptID", Wh_DeptID);
                if(isNotBlank(Wh_Level)) queryFields.put("Level", Wh_Level);
                if(isNotBlank(Wh_FirstName)) queryFields.put("FirstName", Wh_FirstName);
                if(isNotBlank(Wh_LastName)) queryFields.put("LastName", Wh_LastName);
                if(isNotBlank(Wh_ExMail)) queryFields.put("ExMail", Wh_ExMail);
                if(isNotBlank(Wh_MobileNumber)) queryFields.put("MobileNumber", Wh_MobileNumber);

                QueryParts objQueryParts = createPageInfo(request, ctx);
                // The page prefix goes right after SELECT, before the column list. Custom filters
                // (flag 0x4, as on the query page) follow, then ordering by ID, and the limit
                // clause comes last so paging applies to the ordered rows.
                String dataQuery = "SELECT " + objQueryParts.getSelectPrefix() + SqlQueries.staffDetailsQuery(queryFields);
                dataQuery += buildCustomFieldFilters("staff", 0x4, null, request, ex, ctx, db);
                dataQuery = dataQuery + " order by `ID` ASC";
                dataQuery = dataQuery + " " + objQueryParts.limitClause;
                QueryResult objCachedRowSet = db.runQuery(dataQuery);
                String ReportContent = "";
                // The list is seeded with "-1" so it is never empty. Each row appends ",ID", so
                // rows 7 and 9 give "-1,7,9".
                StringBuilder allrecords_ids = new StringBuilder("-1");
                // Totals, and later the pagination builders, receive the final limited query
                // string.
                computeTotals(ctx, db, objQueryParts, dataQuery);
                if (rpMode == 1) {
                    // Header order must match the cell order in the row loop: ID, Status, Name,
                    // Designation, Level, department, mobile, email, then the custom fields, then
                    // location.
                    appendString(ex, "<div  class=\"scrolldiv table-responsive\"><table class=\"advtablesorter table table-condensed table-striped table-hover\" ><thead>"
                            + "<tr><th st=\"1\">ID</th>"
                            + "<th st=\"0\">" + translateLabel(ctx, "Status") + "</th>"
                            + "<th st=\"2\">" + translateLabel(ctx, "Name") + "</th>"
                            + "<th st=\"0\">" + translateLabel(ctx, "Designation") + "</th>"
                            + "<th st=\"0\">" + translateLabel(ctx, "Level") + "</th>"
                            + "<th  st=\"0\">" + ctx.getDepartmentLabel() + "</th>"
                            + "<th st=\"0\">" + translateLabel(ctx, "Mobile Number") + "</th>"
                            + "<th st=\"0\">" + translateLabel(ctx, "EMail") + "</th>"
                            + "");
                    if (HasAddedFields) {
                        // HTML mode fetches header info with flag 0x34, while XML mode uses 0x33.
                        // Row 0 holds the field names and row 1 the type codes, and the loops
                        // index both in parallel.
                        String[][] HeadersInfo = getCustomFieldColumns("staff", 0x34, null, request, ex, ctx, db);
                        DataFieldName = HeadersInfo[0];
                        DataFieldType = HeadersInfo[1];
                    }
                    // The location header appears only when getMultiOfficeLocation() is 1. The row
                    // loop tests the same condition, which keeps the columns aligned.
                    appendString(ex, ""
                            + ((ctx.getMultiOfficeLocation() == 1) ? "<th st=\"0\">" + translateLabel(ctx, ctx.getOfficeLocationLabel()) + ""
                            + "</th>" : "")
                            + "</tr>"
                            + "</thead>"
                            + "<tbody>");
                }
                if (rpMode == 2) {
                    // The XML opens with the pagination XML and an MO element carrying the
                    // multi-location flag. The Totals element after the loop closes <data>.
                    appendString(ex, "<data>" + buildPaginationXml(ctx, db, objQueryParts, dataQuery) + "<MO>" + ctx.getMultiOfficeLocation() + "</MO>");
                    if (HasAddedFields) {
                        String[][] HeadersInfo = getCustomFieldColumns("staff", 0x33, null, request, ex, ctx, db);
                        DataFieldName = HeadersInfo[0];
                        DataFieldType = HeadersInfo[1];
                    }
                }
                // The flags are computed once per request. Edit needs access 172 or 174, and
                // details needs 175. HTML mode uses them to decide whether to draw the icons; XML
                // mode sends them as CanEdit and CanViewDetails.
                int canEdt = 0, canViewDetls = 0;
                canEdt = ctx.hasAnyAccess("172,174") ? 1 : 0;
                canViewDetls = ctx.hasAccessId(175) ? 1 : 0;
                // In mode 3 neither output branch runs, so this loop only counts rows.
                while (objCachedRowSet.next()) {
                    rpCount++;
                    if (rpMode == 1) {
                        // Only HTML mode collects IDs. In XML mode the list stays "-1".
                        allrecords_ids.append(",").append(objCachedRowSet.getString("ID"));
                        // A Status of 1 shows a green check and any other value a red cross. The
                        // name cell joins title, first name and last name with spaces. Mobile and
                        // email get SMS and mail links only when non-blank. Because escapeMarkup
                        // also escapes single quotes, a value cannot close the single-quoted href.
                        appendString(ex, "<tr>"
                                + "<td>\t"
                                + objCachedRowSet.getString("ID") + ""
                                + ((canViewDetls == 1) ? "<a href=\"Admin_StaffDetails.jsp?_durl=1&ID=" + objCachedRowSet.getString("ID") + "\" title=\"Details of  " + ctx.getStaffLabel() + " with ID:" + objCachedRowSet.getString("ID") + "\">"
                                + "<i class=\"taskicon fa fa-info-circle\"/>"
                                + "</a>" : "")
                                + "" + ((canEdt == 1) ? "<a href=\"Admin_StaffEdit.jsp?_durl=1&ID=" + objCachedRowSet.getString("ID") + "\" title=\"Edit " + ctx.getStaffLabel() + " with ID:" + objCachedRowSet.getString("ID") + "\">"
                                + "<i class=\"taskicon fa fa-pencil\"/></a>" : "")
                                + "\t</td>"
                                + "       <td>"
                                + ((objCachedRowSet.getInt("Status") == 1) ? "<i class=\"taskicon green fa fa-check \" alt=\"1\"/>" : "<i class=\"taskicon red fa fa-times-circle \" alt=\"0\"/>")
                                + "</td>"
                                + "<td>" + escapeMarkup(objCachedRowSet.getString("Title")) + " " + escapeMarkup(objCachedRowSet.getString("FirstName")) + " " + escapeMarkup(objCachedRowSet.getString("LastName")) + "</td>"
                                + "\t\t<td>" + escapeMarkup(objCachedRowSet.getString("Designation")) + "</td>\t\n"
                                + "   "
                                + "<td>" + escapeMarkup(objCachedRowSet.getString("LevelDescription")) + "</td>"
                                + "<td>" + escapeMarkup(objCachedRowSet.getString("Depts")) + "</td>"
                                + "<td>"
                                + (isNotBlank(objCachedRowSet.getString("MobileNumber")) ? "<a href='User_SMS.jsp?To=" + escapeMarkup(objCachedRowSet.getString("MobileNumber")) + "' title=\"" + translateLabel(ctx, "Send SMS to") + " " + translateLabel(ctx, ctx.getStaffLabel()) + ": " + escapeMarkup(objCachedRowSet.getString("FirstName")) + " " + escapeMarkup(objCachedRowSet.getString("LastName")) + "\">" + escapeMarkup(objCachedRowSet.getString("MobileNumber")) + "</a>" : "")
                                + "</td>"
                                + "<td>"
                                + (isNotBlank(objCachedRowSet.getString("ExMail")) ? "<a href='User_Mail.jsp?To=" + escapeMarkup(objCachedRowSet.getString("ExMail")) + "' title=\"" + translateLabel(ctx, "Send Mail to") + " " + translateLabel(ctx, ctx.getStaffLabel()) + ": " + escapeMarkup(objCachedRowSet.getString("FirstName")) + " " + escapeMarkup(objCachedRowSet.getString("LastName")) + "\">" + escapeMarkup(objCachedRowSet.getString("ExMail")) + "</a>" : "") + "</td>"
                                + "");
                        if (HasAddedFields) {
                            // The loop count comes from the names array alone. The types array is
                            // read at the same index, so both arrays must have equal length.
                            int DataFieldNameCount = lengthOf(DataFieldName);
                            for (int fieldIndex = 0; fieldIndex < DataFieldNameCount; fieldIndex++) {
                                String checkboxValue = "", ColumnDataHTML = "";
                                // Type "1" is read with getDouble and shown with two decimals.
                                // Type "3" is a date formatted with the user's time zone offset
                                // and the time part of the row's DateTime. Type "4" is formatted
                                // as an am/pm time. Type "2" shows a check only for exactly "1",
                                // so null gives the cross. Anything else is escaped text.
                                switch (DataFieldType[fieldIndex]) {
                                    case "1":
                                        ColumnDataHTML = formatNumber(objCachedRowSet.getDouble(DataFieldName[fieldIndex]), 2);
                                        break;
                                    case "3":
                                        ColumnDataHTML = formatDateWithFallback(ctx.timeZoneOffset, objCachedRowSet.getString(DataFieldName[fieldIndex]), getTimePart(objCachedRowSet.getString("DateTime")));
                                        break;
                                    case "4":
                                        ColumnDataHTML = formatTimeAmPmDateValue(ctx.timeZoneOffset, objCachedRowSet.getString(DataFieldName[fieldIndex]));
                                        break;
                                    case "2":
                                        checkboxValue = objCachedRowSet.getString(DataFieldName[fieldIndex]);
                                        if ("1".equals(checkboxValue)) {
                                            ColumnDataHTML = "<i class=\"taskicon fa fa-check \" alt=\"1\" />";
                                        } else {
                                            ColumnDataHTML = "<i class=\"taskicon fa fa-times-circle \" alt=\"0\" />";
                                        }
                                        break;
                                    // Tri-state: "1" shows as completed, "0" as in progress, and
                                    // any other value as not yet. A null value also shows as not
                                    // yet.
                                    case "5": {
                                        ColumnDataHTML = objCachedRowSet.getString(DataFieldName[fieldIndex]);
                                        if ("1".equals(ColumnDataHTML)) {
                                            ColumnDataHTML = "<i class=\"taskicon green fa fa-check \" alt=\"Completed\" />";
                                        } else {
                                            if ("0".equals(ColumnDataHTML)) {
                                                ColumnDataHTML = "<i class=\"taskicon fa fa-gears \" alt=\"In Progress\" />";
                                            } else {
                                                ColumnDataHTML = "<i class=\"taskicon pending fa fa-exclamation-triangle \" alt=\"Not Yet\" />";
                                            }
                                        }
                                    }
                                    break;
                                    default:
                                        ColumnDataHTML = escapeMarkup(objCachedRowSet.getString(DataFieldName[fieldIndex]));
                                        break;
                                }
                                // Each cell records its field name and type code as attributes,
                                // alongside the formatted content.
                                appendString(ex, "<td header=\"" + DataFieldName[fieldIndex] + "\" type=\"" + DataFieldType[fieldIndex] + "\" >" + ColumnDataHTML + "</td>");
                            }
                        }
                        // The location cell closes the row under the same condition as its header.
                        appendString(ex, ""
                                + ((ctx.getMultiOfficeLocation() == 1) ? "<td>" + escapeMarkup(objCachedRowSet.getString("OfficeLocation")) + "</td>" : "")
                                + "</tr>");
                    }
                    if (rpMode == 2) {
                        // SN is the running row number within this page, starting at 1. Every text
                        // field is escaped before it becomes an attribute; ID and Status are
                        // written as read.
                        appendString(ex, "<Result SN=\"" + rpCount + "\" "
                                + "ID=\"" + objCachedRowSet.getString("ID") + "\" "
                                + "Status=\"" + objCachedRowSet.getString("Status") + "\" "
                                + "Location=\"" + escapeMarkup(objCachedRowSet.getString("OfficeLocation")) + "\" "
                                + "Dept=\"" + escapeMarkup(objCachedRowSet.getString("Depts")) + "\" "
                                + "Level=\"" + escapeMarkup(objCachedRowSet.getString("LevelDescription")) + "\" "
                                + "Designation=\"" + escapeMarkup(objCachedRowSet.getString("Designation")) + "\" "
                                + "MobileNumber=\"" + escapeMarkup(objCachedRowSet.getString("MobileNumber")) + "\" "
                                + "Title=\"" + escapeMarkup(objCachedRowSet.getString("Title")) + "\" "
                                + "FirstName=\"" + escapeMarkup(objCachedRowSet.getString("FirstName")) + "\" "
                                + "LastName=\"" + escapeMarkup(objCachedRowSet.getString("LastName")) + "\" "
                                + "ExMail=\"" + escapeMarkup(objCachedRowSet.getString("ExMail")) + "\" "
                                + "CanEdit=\"" + canEdt + "\" "
                                + "CanViewDetails=\"" + canViewDetls + "\" "
                                + ">"
                                + "\t");
                        if (HasAddedFields) {
                            int DataFieldNameCount = lengthOf(DataFieldName);
                            for (int fieldIndex = 0; fieldIndex < DataFieldNameCount; fieldIndex++) {
                                String checkboxValue = "", ColumnDataHTML = "";
                                // Types "2" and "5" give the escaped raw value here instead of
                                // icons, while numbers, dates and times are formatted as in HTML
                                // mode.
                                switch (DataFieldType[fieldIndex]) {
                                    case "1":
                                        ColumnDataHTML = formatNumber(objCachedRowSet.getDouble(DataFieldName[fieldIndex]), 2);
                                        break;
                                    case "3":
                                        ColumnDataHTML = formatDateWithFallback(ctx.timeZoneOffset, objCachedRowSet.getString(DataFieldName[fieldIndex]), getTimePart(objCachedRowSet.getString("DateTime")));
                                        break;
                                    case "4":
                                        ColumnDataHTML = formatTimeAmPmDateValue(ctx.timeZoneOffset, objCachedRowSet.getString(DataFieldName[fieldIndex]));
                                        break;
                                    case "2":
                                    case "5":
                                        ColumnDataHTML = escapeMarkup(objCachedRowSet.getString(DataFieldName[fieldIndex]));
                                        break;
                                    default:
                                        ColumnDataHTML = escapeMarkup(objCachedRowSet.getString(DataFieldName[fieldIndex]));
                                        break;
                                }
                                // Each AFD carries only its type code, not its field name, so its
                                // position is what ties it to the header arrays.
                                appendString(ex, "<AFD dt=\"" + DataFieldType[fieldIndex] + "\">" + ColumnDataHTML + "</AFD>");
                            }
                        }
                        appendString(ex, "</Result>\t");
                    }
                }
                if (rpMode == 1) {
                    appendString(ex, "</tbody></table></div>");
                    // Pagination navigation comes after the table. The total shown is rpCount, the
                    // row count for this page.
                    ReportContent = buildPaginationNav(ctx, db, objQueryParts, dataQuery);
                    appendString(ex, ReportContent);
                    appendString(ex, buildTotalsHtml(ctx, objQueryParts, translateLabel(ctx, "Total") + " " + translateLabel(ctx, "Records"), formatDouble(rpCount)));
                    // Length above 2 holds exactly when at least one ID was appended: "-1" is 2
                    // characters and "-1,7" is 4. With no rows both forms are left out. Each form
                    // posts the same ID list with To=SELECTEDSTAFF.
                    if (allrecords_ids.length() > 2) {
                        appendString(ex, "<form targetcontainer=\"1\" method=\"post\" "
                                + "action=\"User_SMS.jsp\" dataType=\"html\" "
                                + "class=\"noformupdatedcheck selected_record_form hideonprint\" "
                                + "style=\"display:inline;\">"
                                + "<input type=\"hidden\" name=\"To\" value=\"SELECTEDSTAFF\" />"
                                + "<textarea  name=\"IDS\" style=\"display:none\" >" + allrecords_ids + "</textarea>"
                                + "<input type=\"submit\" value=\"SEND SMS TO THESE RECORDS \" class=\"btn btn-primary\" />"
                                + "             </form>"
                                + "             <form targetcontainer=\"1\" method=\"post\" dataType=\"html\" "
                                + "action=\"User_Mail.jsp\" "
                                + "class=\"noformupdatedcheck selected_record_form hideonprint\" "
                                + "style=\"display:inline;\">"
                                + "<input type=\"hidden\" name=\"To\" value=\"SELECTEDSTAFF\" />"
                                + "<textarea  name=\"IDS\" style=\"display:none\" >" + allrecords_ids + "</textarea>"
                                + "<input type=\"submit\" value=\"SEND EMAIL TO THESE RECORDS\" class=\"btn btn-primary\" />"
                                + "             </form>");
                    }
                }
                if (rpMode == 2) {
                    // TotalUsers is the same per-page rpCount.
                    appendString(ex, "<Totals TotalUsers=\"" + formatDouble(rpCount) + "\"/>"
                            + "</data>");
                }
                // Modes 1, 2 and 3 all reach this close.
                objCachedRowSet.close();
                break;
            }
            // These modes leave ex empty, but renderResponse below is still called.
            case 4:
            case 5:
                break;
            case 0:
            default: {
                writeSearchBox(ex, ctx, scriptName);
                boolean HasAddedFields;
                // CHECK IF USER HAS CUSTOM FIELDS
                HasAddedFields = hasCustomFields("staff", 0x16, null, request, ex, ctx, db);
                if (HasAddedFields) {
                    appendString(ex, "<div class=\"col-xs-12\"><div class='addfieldsearchdivs col-sm-6 hideonprint'>");
                }
                renderTextInput(ex, ctx, "ID", translateLabel(ctx, ctx.getStaffLabel()) + "-ID");
                // "Any" submits a blank value, which the filter step drops. "Enabled" is
                // preselected when the setting HideDisabledRecordsinViews is 1.
                writeFormGroupField(ex, ctx, translateLabel(ctx, "Status"), ""
                        + "<select class=\"form-control\" name=\"Status\">"
                        + "<option value=\"\">" + translateLabel(ctx, "Any") + "</option>"
                        + "<option value=\"1\" " + (ctx.getSettingInt("HideDisabledRecordsinViews") == 1 ? "selected" : "") + " >" + translateLabel(ctx, "Enabled") + "</option>"
                        + "<option value=\"0\" >" + translateLabel(ctx, "Disabled") + "</option>"
                        + "</select>"
                        + "");
                // Module id "173" matches the one buildLocationFilter uses in modes 1 to 3.
                renderLocationSelect(ex, ctx, "173");
                renderDeptSelect(ex, ctx);
                renderLevelSelect(ex, ctx);
                // These input names must equal the parameter names that modes 1 to 3 read, or
                // those filters are silently lost.
                renderTextInput(ex, ctx, "MobileNumber", translateLabel(ctx, "Mobile Number"));
                renderTextInput(ex, ctx, "FirstName", translateLabel(ctx, "First Name"));
                renderTextInput(ex, ctx, "LastName", translateLabel(ctx, "Last Name"));
                renderTextInput(ex, ctx, "ExMail", translateLabel(ctx, "EMail"));
                if (HasAddedFields) {
                    appendString(ex, "</div><div class='addfieldsearchdivs col-sm-6 hideonprint' >");
                    appendCustomFields("staff", 0x2, null, request, ex, ctx, db);
                    appendString(ex, "</div></div>");
                }
                writeFetchDataForm(ex, ctx, scriptName);
            }
            break;
        }
        // This runs for every mode, with a title built from the translated "View", the staff label
        // and "(s)". rpMode is passed along with the collected output.
        renderResponse(request, response, db, ctx, translateLabel(ctx, "View") + " " + ctx.getStaffLabel() + "(s)", ex, rpMode);
    }

    @Override
    public String getServletInfo() {
        return "Servlet/Page Admin_UserView";
    }

    // Null in gives null out. Otherwise the five characters & < > " ' become entities, so "O'Neil
    // & Co" becomes "O&#39;Neil &amp; Co". Covering both quote styles makes the result fit single-
    // and double-quoted attributes alike.
    private static String escapeMarkup(String s) {
        if (s == null) {
            return null;
        }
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
}
