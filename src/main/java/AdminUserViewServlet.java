/*
 * Lists users for administration in two stages, chosen by the integer request parameter rpMode,
 * after an access check for modules 21 or 152. Any mode other than 1 to 5 writes a search form.
 * Modes 1 to 3 read ID, StaffID, Status, DeptID, mobile, names, ExMail and a location filter into
 * a map for SqlQueries.usersDetailsQuery, then run one paged query ordered by UID. Mode 1 builds
 * an HTML table with rights-dependent detail and edit links, SMS and mail links, an access-time
 * column when the TimeRestrictedAccess setting is 1, and bulk SMS and mail forms carrying the
 * listed IDs. Mode 2 emits the same rows as XML with the rights flags attached.
 */
import java.util.HashMap;
import java.util.Map;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet(name = "Admin_UserView", urlPatterns = { "/Admin_UserView", "/Admin_UserView.jsp" })
public class AdminUserViewServlet extends BaseServlet {

    @Override
    public void processRequest(HttpServletRequest request, HttpServletResponse response,
                               MySqlDatabase db, UserContext userCtx) {
        renderPage(request, response, userCtx, db);

        // The module check on "21,152" runs before any branch builds output.
        hasAnyModuleAccess(request, userCtx, db, "21,152", true);
        // scriptName is reused by the search box and the fetch-data form, so both target this
        // servlet.
        String scriptName = getScriptName(request);

        String sql = "";
        StringBuilder content = new StringBuilder();
        int retType = getIntParam(request, "rpMode");

        switch (retType) {
            case 1:
            case 2:
            case 3:
                String locationIDs = buildLocationFilter(request, userCtx, db, "21");

                String userId = isNotNullString(getParamString(request, "ID")) ? getSanitizedParam(request, "ID") : "";

                String staffID = isNotNullString(getParamString(request, "StaffID")) ? getSanitizedParam(request, "StaffID") : "";
                // The Status parameter becomes the Enabled filter. The search form offers an empty
                // value for Any, 1 for Enabled and 0 for Disabled.
                String enabled = isNotNullString(getParamString(request, "Status")) ? getSanitizedParam(request, "Status") : "";
                String deptID = isNotNullString(getParamString(request, "DeptID")) ? getSanitizedParam(request, "DeptID") : "";
                String mobileNo = isNotNullString(getParamString(request, "MobileNumber")) ? getSanitizedParam(request, "MobileNumber") : "";
                String firstName = isNotNullString(getParamString(request, "FirstName")) ? getSanitizedParam(request, "FirstName") : "";
                String lastName = isNotNullString(getParamString(request, "LastName")) ? getSanitizedParam(request, "LastName") : "";
                String exMail = isNotNullString(getParamString(request, "ExMail")) ? getSanitizedParam(request, "ExMail") : "";

                Map<String, String> filters = new HashMap<>();
                if (isNotBlank(userId)) filters.put("UID", userId);
                if (isNotBlank(staffID)) filters.put("StaffID", staffID);
                if (isNotBlank(enabled)) filters.put("Enabled", enabled);
                if (isNotBlank(locationIDs)) filters.put("LocationID", locationIDs);
                if (isNotBlank(deptID)) filters.put("DeptID", deptID);
                if (isNotBlank(firstName)) filters.put("FirstName", firstName);
                if (isNotBlank(lastName)) filters.put("LastName", lastName);
                if (isNotBlank(exMail)) filters.put("ExMail", exMail);
                if (isNotBlank(mobileNo)) filters.put("MobileNumber", mobileNo);

                // Built the same way as the picker query: SELECT, page prefix, filtered user
                // query, UID ordering, then the limit clause. The full string also drives the
                // pagination output.
                QueryParts params = createPageInfo(request, userCtx);
                sql = "SELECT " + params.getSelectPrefix() + SqlQueries.usersDetailsQuery(filters);
                sql += " order by `UID` ASC";
                sql += " " + params.limitClause;

                QueryResult rs = db.query(sql);
                int snCount = 0;
                // Collects the listed user IDs for the bulk SMS / mail forms
                StringBuilder tempString = new StringBuilder("-1");
                // The header holds ID, Status, staff, Designation, department, an optional
                // location, mobile, email and an optional access time. Each row below tests the
                // same multi-office and TimeRestrictedAccess conditions, so headers and cells stay
                // aligned.
                if (retType == 1) {
                    appendString(content, "<div  class=\"scrolldiv table-responsive\"><table class=\"advtablesorter table table-condensed table-striped table-hover\" ><thead><tr><th st=\"1\">ID</th><th st=\"0\">" + translateLabel(userCtx, "Status") + "</th>"
                            + "<th st=\"1\">" + translateLabel(userCtx, userCtx.getStaffLabel()) + "</th>"
                            + "<th st=\"0\">" + translateLabel(userCtx, "Designation") + "</th>"
                            + "<th  st=\"0\">" + translateLabel(userCtx, userCtx.getDepartmentLabel()) + "</th>"
                            + (userCtx.getMultiOfficeLocation() == 1 ? ("<th st=\"0\">" + translateLabel(userCtx, userCtx.getOfficeLocationLabel()) + "</th>") : "")
                            + "<th st=\"0\">" + translateLabel(userCtx, "Mobile Number") + "</th>"
                            + "<th st=\"0\">" + translateLabel(userCtx, "EMail") + "</th>"
                            + (userCtx.getSettingInt("TimeRestrictedAccess") == 1 ? ("<th st=\"0\">" + translateLabel(userCtx, "Access Time") + "</th>") : "")
                            + "</tr></thead><tbody>");
                }
                if (retType == 2) {
                    // The MO and AT elements pass the multi-office flag and the
                    // TimeRestrictedAccess setting to the XML consumer.
                    appendString(content, "<data>" + buildPaginationXml(userCtx, db, params, sql) + "<MO>" + userCtx.getMultiOfficeLocation() + "</MO><AT>" + userCtx.getSettingInt("TimeRestrictedAccess") + "</AT>");
                }
                int canEdit = 0;
                int canViewDetails = 0;
                // Rights are resolved once per request rather than per row. Edit needs any of 20
                // or 22, and details need access ID 24.
                canEdit = (userCtx.hasAnyAccess("20,22")) ? 1 : 0;
                canViewDetails = (userCtx.hasAccessId(24)) ? 1 : 0;

                while (rs.next()) {
                    snCount++;
                    // accessTime is reset for each row, so day names never carry over from the
                    // previous user.
                    String accessTime = "";

                    if (userCtx.getSettingInt("TimeRestrictedAccess") == 1) {
                        // AccessDays holds comma-separated day numbers used as indexes into
                        // dayNames, counting from 0 for Mon. For example, "0,4" gives "Mon,Fri,"
                        // with a trailing comma.
                        String[] dayNames = { "Mon", "Tue", "Wed", "Thu", "Fri", "Sat", "Sun" };
                        String dayOfWeek = rs.getString("AccessDays");
                        if (dayOfWeek != null && !dayOfWeek.isEmpty()) {
                            String[] dayNos = dayOfWeek.split(",");

                            for (String dayNo : dayNos) {
                                accessTime += dayNames[parseIntSafe(dayNo)] + ",";
                            }
                        }

                    }

                    if (retType == 1) {
                        // tempString starts as "-1", and each mode 1 row appends a comma and its
                        // UID; UIDs 5 and 9 give "-1,5,9". Mode 2 adds nothing to it.
                        tempString.append("," + rs.getString("UID"));
                        // The details link needs canViewDetails, and the edit link needs canEdit
                        // and a UID other than 1. UID 1 also gets an empty access-time cell. Times
                        // are shown through formatTimeShort with the user's time zone offset.
                        appendString(content, "<tr><td>" + rs.getString("UID")
                                + (canViewDetails == 1 ? ("<a href=\"Admin_UserDetails.jsp?_durl=1&ID=" + rs.getString("UID") + "\" title=\"" + translateLabel(userCtx, "Details of") + " " + translateLabel(userCtx, userCtx.getUserLabel()) + " with ID:" + rs.getString("UID") + "\"><i class=\"taskicon fa fa-info-circle\"/></a>") : "")
                                + ((canEdit == 1 & rs.getInt("UID") != 1) ? ("<a href=\"Admin_UserEdit.jsp?_durl=1&ID=" + rs.getString("UID") + "\" title=\"" + translateLabel(userCtx, "Edit") + " " + translateLabel(userCtx, userCtx.getUserLabel()) + " with ID:" + rs.getString("UID") + "\"><i class=\"taskicon fa fa-pencil\"/></a>") : "")
                                + "</td>"
                                + "<td>" + ((rs.getInt("Enabled") == 1) ? "<i class=\"taskicon green fa fa-check \" alt=\"1\"/>" : "<i class=\"taskicon red fa fa-times-circle \" alt=\"0\"/>") + "</td>"
                                + "<td>"
                                + "<a"
                                + " href=\"Admin_StaffDetails.jsp?_durl=1&ID=" + rs.getString("StaffID") + "\" "
                                + " title=\"Details of " + userCtx.getStaffLabel() + " with ID:" + rs.getString("StaffID") + "\" "
                                + ">"
                                + "                    " + rs.getString("StaffID") + ":" + escapeHtmlEntities(rs.getString("Title")) + " " + escapeHtmlEntities(rs.getString("FirstName")) + " " + escapeHtmlEntities(rs.getString("LastName"))
                                + "</a>"
                                + "\t\t</td>"
                                + "<td>" + escapeHtmlEntities(rs.getString("Designation")) + "<xsl:value-of select=\"@Designation\"/></td>"
                                + "<td>" + escapeHtmlEntities(rs.getString("Depts")) + "<xsl:value-of select=\"@Dept\"/></td>"
                                + ((userCtx.getMultiOfficeLocation() == 1) ? ("<td>" + escapeHtmlEntities(rs.getString("OfficeLocation")) + "</td>\t\n") : "")
                                + "<td>"
                                + ((isNotNullString(rs.getString("MobileNumber")) ? ("<a href=\"User_SMS.jsp?To=" + escapeHtmlEntities(rs.getString("MobileNumber")) + "\" "
                                        + "title=\"Send SMS to " + userCtx.getUserLabel() + " with ID:" + rs.getString("UID") + " : " + escapeHtmlEntities(rs.getString("FirstName")) + " " + escapeHtmlEntities(rs.getString("LastName")) + " \"" + ">"
                                        + escapeHtmlEntities(rs.getString("MobileNumber")) + "</a>") : ""))
                                + "\t\t</td>\t\n"
                                + "<td>"
                                + ((isNotNullString(rs.getString("ExMail")) ? ("<a href=\"User_Mail.jsp?To=" + escapeHtmlEntities(rs.getString("ExMail")) + "\" "
                                        + "title=\"Send Mail to " + userCtx.getUserLabel() + " with ID:" + rs.getString("UID") + " : " + escapeHtmlEntities(rs.getString("FirstName")) + " " + escapeHtmlEntities(rs.getString("LastName")) + " \"" + ">"
                                        + escapeHtmlEntities(rs.getString("ExMail")) + "</a>") : ""))
                                + "\t\t</td>\t\t\n"
                                + (userCtx.getSettingInt("TimeRestrictedAccess") == 1 ? ("<td>" + ((rs.getInt("UID") == 1) ? ("") : (formatTimeShort(userCtx.timeZoneOffset, rs.getString("AccessStartTime")) + " - " + formatTimeShort(userCtx.timeZoneOffset, rs.getString("AccessEndTime")) + " " + accessTime)) + "</td>") : "")
                                + "</tr>");

                    }
                    if (retType == 2) {
                        // The XML gives the raw Enabled value and the unformatted start and end
                        // times. It repeats CanEdit and CanViewDetails on every row so the client
                        // can decide which links to draw.
                        appendString(content,
                                "<Result SN=\"" + snCount + "\" "
                                        + "ID=\"" + rs.getString("UID") + "\" "
                                        + "StaffID=\"" + rs.getString("StaffID") + "\" "
                                        + "Status=\"" + rs.getString("Enabled") + "\" "
                                        + "Location=\"" + escapeHtmlEntities(rs.getString("OfficeLocation")) + "\" "
                                        + "Dept=\"" + escapeHtmlEntities(rs.getString("Depts")) + "\" "
                                        + "Designation=\"" + escapeHtmlEntities(rs.getString("Designation")) + "\" "
                                        + "MobileNumber=\"" + escapeHtmlEntities(rs.getString("MobileNumber")) + "\" "
                                        + "Title=\"" + escapeHtmlEntities(rs.getString("Title")) + "\" "
                                        + "FirstName=\"" + escapeHtmlEntities(rs.getString("FirstName")) + "\" "
                                        + "LastName=\"" + escapeHtmlEntities(rs.getString("LastName")) + "\" "
                                        + "ExMail=\"" + escapeHtmlEntities(rs.getString("ExMail")) + "\" "
                                        + (userCtx.getSettingInt("TimeRestrictedAccess") == 1 ? ("AccessTime=\"" + ((rs.getInt("UID") == 1) ? ("") : (rs.getString("AccessStartTime") + " - " + rs.getString("AccessEndTime") + " " + accessTime)) + "\" ") : "")
                                        + "CanEdit=\"" + canEdit + "\" "
                                        + "CanViewDetails=\"" + canViewDetails + "\" "
                                        + "/>\t"

                        );
                    }
                }
                if (retType == 1) {
                    appendString(content, "</tbody></table></div>");
                    appendString(content, buildPaginationNav(userCtx, db, params, sql));
                    appendString(content, buildTotalsHtml(userCtx, params, translateLabel(userCtx, "Total") + " " + translateLabel(userCtx, "Records"), formatDouble(snCount)));
                    // A length above 2 means at least one UID was appended after "-1". With no
                    // rows the string stays "-1" (length 2), and both bulk forms are left out.
                    if (tempString.length() > 2)
                        appendString(content, "<form targetcontainer=\"1\" method=\"post\" action=\"User_SMS.jsp\" dataType=\"html\" class=\"noformupdatedcheck selected_record_form hideonprint\" style=\"display:inline;\">" +
                                "<input type=\"hidden\" name=\"To\" value=\"SELECTEDUSERS\" />" +
                                "<textarea  name=\"IDS\" style=\"display:none\" >" + tempString + "</textarea>" +
                                "<input type=\"submit\" value=\"SEND SMS TO THESE RECORDS \" class=\"btn btn-primary\" />" +
                                "             </form>" +
                                "             <form targetcontainer=\"1\" method=\"post\" dataType=\"html\" action=\"User_Mail.jsp\" class=\"noformupdatedcheck selected_record_form hideonprint\" style=\"display:inline;\">" +
                                "<input type=\"hidden\" name=\"To\" value=\"SELECTEDUSERS\" />" +
                                "<textarea  name=\"IDS\" style=\"display:none\" >" + tempString + "</textarea>" +
                                "<input type=\"submit\" value=\"SEND EMAIL TO THESE RECORDS\" class=\"btn btn-primary\" />" +
                                "             </form>"
                        );

                }
                if (retType == 2) {
                    // The total is the row count for this page, formatted by formatDouble.
                    appendString(content, "<Totals TotalUsers=\"" + formatDouble(snCount) + "\"/>" +
                            "</data>");
                }
                rs.close();
                break;
            // Modes 4 and 5 produce no content.
            case 4:
            case 5:
                break;
            default:
                // The search inputs use the same names the listing branch reads, so submitting the
                // form through writeFetchDataForm returns filtered results.
                writeSearchBox(content, userCtx, scriptName);
                renderTextInput(content, userCtx, "ID", translateLabel(userCtx, "ID"));
                renderTextInput(content, userCtx, "StaffID", (translateLabel(userCtx, userCtx.getStaffLabel()) + "-ID"));
                renderTextInput(content, userCtx, "Achievements", translateLabel(userCtx, "Achievements"));
                // The empty Any option leaves Status blank, so no Enabled condition is added.
                writeFormGroupField(content, userCtx, translateLabel(userCtx, "Status"), "<select class=\"form-control\" name=\"Status\"><option value=\"\">" + translateLabel(userCtx, "Any") + "</option>" +
                        "    <option value=\"1\" >" + translateLabel(userCtx, "Enabled") + "</option>" +
                        "    <option value=\"0\" >" + translateLabel(userCtx, "Disabled") + "</option>" +
                        "</select>");
                renderLocationSelect(content, userCtx, "21");
                renderDeptSelect(content, userCtx);
                renderTextInput(content, userCtx, "MobileNumber", translateLabel(userCtx, "Mobile Number"));
                renderTextInput(content, userCtx, "FirstName", translateLabel(userCtx, "First Name"));
                renderTextInput(content, userCtx, "LastName", translateLabel(userCtx, "Last Name"));
                renderTextInput(content, userCtx, "ExMail", translateLabel(userCtx, "EMail"));
                writeFetchDataForm(content, userCtx, scriptName);
                break;
        }

        // The page title is the translated "View" followed by the user label with an "s" appended.
        renderResponse(request, response, db, userCtx, (translateLabel(userCtx, "View") + " " + userCtx.getUserLabel() + "s"), content, retType);

    }

    @Override
    public String getServletInfo() {
        return "Servlet/Page Admin_UserView";
    }

}
