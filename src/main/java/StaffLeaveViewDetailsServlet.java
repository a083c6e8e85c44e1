/*
 * Shows one staff leave request as an HTML table and handles two form posts that come back to the
 * same page. A post carrying save2 records an approve or cancel decision, but only for a pending
 * request. A post carrying save3 appends a stamped entry to the HR-office comment history. Both
 * post handlers run before the record is read for display, so the page shows the result of the
 * post it just handled. The shared QueryResult variable is reused by each block and closed at the
 * end of each one. The forms written into the table carry the hidden ID and save2 or save3 fields
 * that drive the next request.
 */
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.HashMap;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Both the servlet name and the old JSP-style path reach this class, so links to either URL render
 * the same page.
 */
@WebServlet(name = "Staff_Leave_ViewDetails", urlPatterns = {"/Staff_Leave_ViewDetails", "/Staff_Leave_ViewDetails.jsp"})
public class StaffLeaveViewDetailsServlet extends BaseServlet {

    @Override
    public void processRequest(HttpServletRequest request, HttpServletResponse response, MySqlDatabase db, UserContext user) {
        renderPage(request, response, user, db);
        hasModuleAccess(request, user, db, "526", true);
        String formAction = getScriptName(request);
        QueryResult rs;
        StringBuilder pageString = new StringBuilder();
        // rpMode is not used by the handlers; it is passed unchanged to renderResponse at the end.
        int action = getIntParam(request, "rpMode");

        // save2 is the hidden field of the approval form built further down, so this branch runs
        // only on that form's submit.
        if (isNotNullString(getParamString(request, "save2"))) {// Approve / cancel leave request
            try {
                // This call comes before any database work, and logSubmission is called only after
                // an update succeeds.
                checkResubmission(request, db, user);
                String LeaveReqID = getHtmlEscapedParam(request, "ID");
                String Comment = getHtmlEscapedParam(request, "Comment");
                String statusType = getHtmlEscapedParam(request, "Type");

                // The only key passed to the query builder is ID; its result is prefixed with
                // SELECT to form the full statement.
                HashMap params = new HashMap();

                params.put("ID", LeaveReqID);

                rs = db.executeQuery("SELECT " + SqlQueries.buildStaffLeaveSelect(params));
                // The cursor is advanced once, so only the first matching row is used.
                rs.next();

                if (user.hasAccessId(528)) {// Approval of leave

                    // Only a pending request (status 0) is updated, so a repeated or late submit
                    // on a decided request changes nothing and logs nothing.
                    if (rs.getInt("ApprovalStatus") == 0) {
                        // The stored status is the submitted Type value, which the form offers as
                        // 1 or -1. The approver is the current user and the time is UTC. The WHERE
                        // clause uses the ID read from the fetched row rather than the raw request
                        // value.
                        db.executeUpdate("UPDATE `staffleave` SET `ApprovalStatus` = '" + escapeSqlString(statusType) + "' ,"
                                + "`DateApproved` = UTC_TIMESTAMP() ,"
                                + "`ApprovedBy` = '" + user.getUserId() + "',"
                                + "`Approval_Denial_Comment` = '" + Comment + "' "
                                + " where `staffleave`.`ID` ='" + rs.getString("ID") + "'  ");

                        String status = "";
                        // Only "1" counts as approved for the log and notice text. For example,
                        // Type=-1 stores -1 and reports the else-branch label.
                        if (equalsIgnoreCaseNullable(statusType, "1")) {
                            status = "Approved";
                        } else {
                            status = "Cancled";
                        }

                        logSubmission(request, db, user);
                        logActivity(request, user, db, translate2(user, status) + " " + translate2(user, "Leave-Request") + " " + translate2(user, "with") + " ID:" + LeaveReqID);
                        user.setNotice("Leave-Request with id:" + LeaveReqID + " " + status);
                    }
                }
                rs.close();
            } catch (SQLException ex) {
                // SQL failures are logged together with the last query text; any other exception
                // only sets the user-visible error message.
                logSqlError(db.getLastQuery(), ex, user, this.getServletName());
            } catch (Exception ex) {
                user.setError(ex.getMessage());
            }
        }

        // This check is independent of save2, so a request carrying both fields would run both
        // blocks in order.
        if (isNotNullString(getParamString(request, "save3"))) {//Add Comment;

            try {
                checkResubmission(request, db, user);
                String LeaveReqID = getHtmlEscapedParam(request, "ID");
                String Comment = getHtmlEscapedParam(request, "Comment");

                HashMap params = new HashMap();

                params.put("ID", LeaveReqID);

                rs = db.executeQuery("SELECT " + SqlQueries.buildStaffLeaveSelect(params));
                rs.next();

                if (user.hasAccessId(527)) {// Comments

                    // MySQL CONCAT returns NULL if any argument is NULL. The IF turns an empty
                    // history into an empty string, so the first comment becomes the whole value
                    // instead of wiping it.
                    try (PreparedStatement ps = db.getConnection().prepareStatement("UPDATE `staffleave` SET  `HR_Office_Comment` ="
                            + "concat(if(`HR_Office_Comment` is Null ,'',`HR_Office_Comment`),?)"
                            + " where `staffleave`.`ID` ='" + rs.getString("ID") + "'  ")) {
                        // Each entry has the form "<br/> On <local time> <first last>ID: <user id>
                        // Added: <text>". The comment is HTML-escaped first, then its single
                        // quotes are restored before binding.
                        ps.setString(1, "<br/> On " + formatDateTimeWithZone(user.timeZoneOffset) + " "
                                + user.getFirstAndLastName() + "ID: "
                                + user.getUserId() + " Added: " + unescapeSingleQuotes(Comment));
                        // The try-with-resources closes the statement even if executeUpdate
                        // throws; the exception then reaches the catches below.
                        ps.executeUpdate();
                    }

                    logSubmission(request, db, user);
                    logActivity(request, user, db, translate2(user, "Added") + " " + translate2(user, "comments") + " "
                            + translate2(user, "to") + " " + translate2(user, "Leave-Request") + " " + translate2(user, "with") + " ID:" + LeaveReqID);
                    user.setNotice("Comments added to Leave-Request with id:" + LeaveReqID);

                }

                rs.close();
            } catch (SQLException ex) {
                logSqlError(db.getLastQuery(), ex, user, this.getServletName());
            } catch (Exception ex) {
                user.setError(ex.getMessage());
            }
        }

        // This display read runs on every request, whether or not a post was handled above.
        String selectID = getSanitizedParam(request, "ID");

        HashMap params = new HashMap();

        params.put("ID", selectID);

        rs = db.executeQuery("SELECT " + SqlQueries.buildStaffLeaveSelect(params));
        rs.next();

        // The table is built only when the row has a non-empty ID. Otherwise pageString stays
        // empty and only the titled page is rendered.
        if (isNotNullString(rs.getString("ID"))) {
            String LeaveTypee = "";
            // Codes 1 to 9 map to translated labels; any other value leaves the Leave Type cell
            // blank.
            switch (rs.getInt("LeaveType")) {
                case 1:
                    LeaveTypee = translateLabel(user, "Annual");
                    break;
                case 2:
                    LeaveTypee = translateLabel(user, "Sick");
                    break;
                case 3:
                    LeaveTypee = translateLabel(user, "Maternity");
                    break;
                case 4:
                    LeaveTypee = translateLabel(user, "Paternity");
                    break;
                case 5:
                    LeaveTypee = translateLabel(user, "Casual");
                    break;
                case 6:
                    LeaveTypee = translateLabel(user, "Vacation");
                    break;
                case 7:
                    LeaveTypee = translateLabel(user, "Compensational");
                    break;
                case 8:
                    LeaveTypee = translateLabel(user, "Compassionate");
                    break;
                case 9:
                    LeaveTypee = translateLabel(user, "Others");
                    break;
                default:
                    break;
            }

            appendString(pageString, "<table class=\"table table-condensed table-striped\">     <tr><td>" + translateLabel(user, "Leave-Request ID") + ": </td>");
            appendString(pageString, "<td>" + rs.getString("ID") + "</td>");
            appendString(pageString, "     </tr>");

            appendString(pageString, "<tr>"
                    + "<td>" + translateLabel(user, "ApprovalStatus") + "</td>"
                    + "<td>\n");
            // Status 1 shows the approved icon and -1 the canceled icon; every other value,
            // including 0, shows as pending.
            if (rs.getInt("ApprovalStatus") == 1) {
                appendString(pageString, "<i class=\"taskicon green fa fa-check \" title=\"Approved\"/>");
            } else if (rs.getInt("ApprovalStatus") == -1) {
                appendString(pageString, "<i class=\"taskicon red fa fa-times-circle \" title=\"Canceled\" />");
            } else {
                appendString(pageString, "<i class=\"taskicon pending fa fa-exclamation-triangle\" title=\"Pending\"/>");
            }
            appendString(pageString, "\t </td>"
                    + "     </tr>"
                    + "<tr>"
                    + "<td>" + translateLabel(user, "Leave Type") + "</td>");
            appendString(pageString, "<td>" + LeaveTypee + "</td>");
            appendString(pageString, "     </tr>");
            appendString(pageString, "<tr>"
                    + "<td>" + translateLabel(user, "Date Of Request") + "</td>"
                    + "<td>" + formatDateWithDefault(user.timeZoneOffset, rs.getString("DateOfRequest")) + "</td>"
                    + "</tr>\n");
            appendString(pageString, "<tr>"
                    + "<td>" + translateLabel(user, "Days Requested") + "</td>"
                    + "<td>" + rs.getString("DaysRequested") + "</td>"
                    + "</tr>");

            appendString(pageString, "<tr>"
                    + "<td>" + translateLabel(user, "Start Date") + "</td>"
                    + "<td>" + formatDateWithDefault(user.timeZoneOffset, rs.getString("StartDate")) + "</td>"
                    + "</tr>");

            appendString(pageString, "<tr>"
                    + "<td>" + translateLabel(user, "End Date") + "</td>"
                    + "<td>" + formatDateWithDefault(user.timeZoneOffset, rs.getString("EndDate")) + "</td>"
                    + "</tr>");
            appendString(pageString, "<tr>"
                    + "<td>" + translateLabel(user, "Leave Days Initialy/Already Observed") + "</td>"
                    + "<td>" + rs.getString("DaysAlreadyObserved") + "</td>"
                    + "</tr>");

            appendString(pageString, "<tr>"
                    + "<td>" + translateLabel(user, "Reason For Leave") + "</td>"
                    + "<td>" + rs.getString("ReasonForLeave") + "</td>"
                    + "</tr>");
            appendString(pageString, "<tr>"
                    + "<td>" + translateLabel(user, "HOD/Supervisor Remarks") + "</td>"
                    + "<td>" + rs.getString("HOD_Supervisor_Remarks") + "</td>"
                    + "</tr>");
            appendString(pageString, "<tr>"
                    + "<td>" + translateLabel(user, user.getStaffLabel()) + "</td>"
                    + "<td>" + rs.getString("StaffID") + " : " + rs.getString("StaffName") + "</td>"
                    + "</tr>");
            appendString(pageString, "<tr>"
                    + "<td>" + translateLabel(user, "Employee No") + "</td>"
                    + "<td>" + rs.getString("EmployeeID") + "</td>"
                    + "</tr>");
            appendString(pageString, "<tr>"
                    + "<td>" + "Designation" + "</td>"
                    + "<td>" + rs.getString("Designation") + "</td>"
                    + "</tr>");
            appendString(pageString, "<tr>"
                    + "<td>" + user.getDepartmentLabel() + "</td>"
                    + "<td>" + rs.getString("Depts") + "</td>"
                    + "</tr>");
            //--------------- Multi_Office--------------Location
            appendString(pageString, (user.getMultiOfficeLocation() == 1) ? ""
                    + "<tr>"
                    + "<td>" + user.getOfficeLocationLabel() + "</td>"
                    + "<td>" + rs.getString("LocationID") + " : " + user.getLocationName(rs.getInt("LocationID")) + "</td>"
                    + "</tr>" : "");

            appendString(pageString, "<tr>"
                    + "<td>" + translateLabel(user, "Registered By") + "</td>"
                    + "<td>" + rs.getString("WrittenBy") + "::" + user.getStaffTitleByIndex(rs.getInt("WrittenBy")) + "</td>"
                    + "     </tr>"
                    + "     \n"
                    + "<tr>"
                    + "<td>");
            // A pending request gets an empty label cell here. DateApproved is printed as stored,
            // without the time-zone formatting used for the other dates.
            if (rs.getInt("ApprovalStatus") == -1) {
                appendString(pageString, "Date Canceled:");

            } else if (rs.getInt("ApprovalStatus") == 1) {
                appendString(pageString, "Date Approved:");

            }
            appendString(pageString, "       </td>"
                    + "<td>" + rs.getString("DateApproved") + "</td>"
                    + "     </tr>"
                    + "<tr>"
                    + "<td>");
            if (rs.getInt("ApprovalStatus") == -1) {
                appendString(pageString, "Canceled By:");
            } else if (rs.getInt("ApprovalStatus") == 1) {
                appendString(pageString, "Approved By:");
            }
            // The approver cell is left empty when ApprovedBy is blank; otherwise it shows the id
            // and the staff title looked up by that id.
            appendString(pageString, "</td>"
                    + "<td>" + (isNotBlank(rs.getString("ApprovedBy")) ? ""
                    + rs.getString("ApprovedBy") + "::" + user.getStaffTitleByIndex(rs.getInt("ApprovedBy")) : "")
                    + "</td>"
                    + "     </tr>");

            appendString(pageString, "<tr>"
                    + "<td>" + translateLabel(user, "Approval/Denial Comment") + "</td>"
                    + "<td>\n");
            // This repeats the server-side rule in the save2 block, so the decision form appears
            // only when that block would actually apply it.
            if (user.hasAccessId(528) && rs.getInt("ApprovalStatus") == 0) {

                appendString(pageString, "\t"
                        + "<form    method=\"post\" targetcontainer=\"1\" > "
                        + "  "
                        + "\t<input name=\"ID\" type=\"hidden\" value=\"" + rs.getString("ID") + "\" />"
                        + "       <input name=\"save2\" type=\"hidden\" value=\"1\" />");
                // The hidden tokens are written with formAction, the script name read at the
                // start, inside the form before its visible fields.
                writeHiddenTokens(pageString, formAction, user);
                // The option values 1 and -1 are the only Type values the save2 handler expects
                // from this form.
                writeFormGroupField(pageString, user,
                        "Approve/Cancel", "<select name=\"Type\" class=\"form-control\">"
                        + "<option value=\"1\">" + translateLabel(user, "Approve") + "</option>"
                        + "<option value=\"-1\">" + translateLabel(user, "Cancel") + "</option>"
                        + "</select>");
                // The textarea is named Comment, matching the parameter both handlers read;
                // maxlength 150 limits it only in the browser.
                renderTextArea(pageString, user,
                        "Comment", "", translateLabel(user, "Write your Comment"),
                        null, true, "rows", "3", "maxlength", "150");

                appendString(pageString, "<p class='pull-right'> <input  class=\"btn btn-primary\" type=\"submit\" value=\"Submit\" /></p>"
                        + "</form>"
                        + "\t\t   \n");
            } else {
                // Once a request is decided, or for users without access 528, the stored decision
                // comment is shown instead of the form.
                appendString(pageString, rs.getString("Approval_Denial_Comment"));
            }
            appendString(pageString, "</td>"
                    + "     </tr>");

            appendString(pageString, "<tr>"
                    + "<td>" + translateLabel(user, "HR-Office Comments") + "</td>"
                    + "<td>\n");
            // The history is appended as stored markup, so the <br/> at the start of each entry
            // puts every comment on its own line.
            appendString(pageString, rs.getString("HR_Office_Comment"));

            // Unlike the decision form, the comment form does not depend on the approval status,
            // so comments can be added after a decision.
            if (user.hasAccessId(527)) {

                appendString(pageString, "\t"
                        + "<hr/><form    method=\"post\" targetcontainer=\"1\" > "
                        + "  "
                        + "\t<input name=\"ID\" type=\"hidden\" value=\"" + rs.getString("ID") + "\" />"
                        + "       <input name=\"save3\" type=\"hidden\" value=\"1\" />");

                writeHiddenTokens(pageString, formAction, user);

                renderTextArea(pageString, user,
                        "Comment", "", translateLabel(user, "Write your Comment"),
                        null, true, "rows", "3", "maxlength", "150");

                appendString(pageString, "<p class='pull-right'> <input  class=\"btn btn-primary\" type=\"submit\" value=\"Submit\" /></p>   \n"
                        + "</form>   \n"
                        + "\t\t   \n");
            }

            appendString(pageString, "</td>"
                    + "     </tr>");

            appendString(pageString, "</table>");
        }

        // The display result is closed before the page is rendered; all its values have already
        // been copied into pageString.
        rs.close();
        // The translated title and the rpMode value go to renderResponse along with the built
        // table markup.
        renderResponse(request, response, db, user, translateLabel(user, "View Leave-Requests Details"), pageString, action);
    }// eND PROCESS REQUEST

    // Backslashes are doubled first and quotes escaped second. Reversing the order would double
    // the backslash just added before each quote. For example, a'b\ becomes a\'b\\. A null input
    // is returned as null.
    private static String escapeSqlString(String value) {
        if (value == null) {
            return null;
        }
        return value.replace("\\", "\\\\").replace("'", "\\'");
    }

    // The descriptive text returned here names the page and is not used by this class's own logic.
    @Override
    public String getServletInfo() {
        return "Servlet/Page Staff_Leave_ViewDetails";
    }
}
