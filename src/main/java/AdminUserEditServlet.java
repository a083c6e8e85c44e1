/*
 * Serves an admin page that shows an edit form for one user account and, when that form is posted
 * back, writes the changes to the users table. processRequest branches on rpMode. Modes 1 to 3 add
 * nothing. Modes 4 and 5 check the submitted fields and build one UPDATE statement. Any other
 * value loads the user by ID and renders the form with rpMode 5, so submitting it lands in the
 * update branch. Both paths first validate the session and require module 20 or 22, and both end
 * in renderResponse; sqlQuote and htmlAttr escape values placed into SQL text and HTML attributes.
 */
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import lombok.SneakyThrows;

/**
 * User Edit Servlet.
 * 
 * Allows editing of user properties including:
 * - Staff linkage
 * - Access privileges (module codes)
 * - Time-restricted access settings (days, IPs, devices)
 * - Enabled/disabled status
 */
@WebServlet(name = "Admin_UserEdit", urlPatterns = {"/Admin_UserEdit", "/Admin_UserEdit.jsp"})
public class AdminUserEditServlet extends BaseServlet {

    @Override
    @SneakyThrows
    public void processRequest(HttpServletRequest request, HttpServletResponse response,
            MySqlDatabase db, UserContext user) {
        this.validateSession(request, response, user, db);
        // Later checks treat module 20 as the wider right: without it, both viewing and saving are
        // limited to staff in the caller's own location.
        this.hasAnyModuleAccess(request, user, db, "20,22", true);
        String scriptName = this.getScriptName(request);

        StringBuilder reply = new StringBuilder();

        // The rendered form posts back 5 here, and the privilege-group create page posts 4, so
        // both reach the update branch only when submitted.
        int mode = this.getIntParam(request, "rpMode");
        String refId;

        switch (mode) {
            case 1:
            case 2:
            case 3:
                // Modes 1 to 3 leave reply empty and go straight to renderResponse with that mode.
                break;

            case 4:
            case 5:
                //submited, update records plus any setting related
                try {
                    this.loadConfiguration(request, db, user);
                    refId = this.getParam(request, "ID");
                    // UID 1 is rejected outright, so every later test in this branch for ID 1 is
                    // already false and never skips a field.
                    if (this.equalsIgnoreCaseNullable(refId, "1")) {
                        throw new Exception(user.getUserLabel() + " with ID:" + " 1" + " cannot be edited");
                    }
                    String staffID = this.getParam(request, "StaffID");
                    String InAccess = this.getParam(request, "Access");
                    // This is the chosen prepriv group ID, written to AccessGroupID; the form's
                    // Select and No Privilege options both send 0.
                    int PreDefinedPriv = this.getAbsIntValue(request, "PreDefinedPriv");

                    // These hold the literal SQL NULL, so a column is cleared unless time
                    // restriction replaces it with a quoted value.
                    String startTimer = "NULL";
                    String endTimer = "NULL";
                    String daysSlot = "NULL";
                    String accessIps = "NULL";
                    String accessDevices = "NULL";

                    // The access window fields are read only when the TimeRestrictedAccess setting
                    // is 1; the same condition guards writing them into the UPDATE, so the
                    // defaults above are only written when this block also ran.
                    if (user.getSettingInt("TimeRestrictedAccess") == 1 & !this.equalsIgnoreCaseNullable(refId, "1")) {
                        startTimer = sqlQuote(this.getDateFilter(request, user, "AccessStartTime"));
                        endTimer = sqlQuote(this.getDateFilter(request, user, "AccessEndTime"));
                        // AccessDays arrives as the comma list of day indexes, 0 for Monday to 6
                        // for Sunday, built by the form's hidden-field script.
                        daysSlot = sqlQuote(this.getParam(request, "AccessDays"));

                        String ip1 = this.getParam(request, "IP1");
                        String ip2 = this.getParam(request, "IP2");
                        String ip3 = this.getParam(request, "IP3");
                        String ip4 = this.getParam(request, "IP4");
                        String ip5 = this.getParam(request, "IP5");
                        String allips = "";
                        if (!ip1.isEmpty()) {
                            allips = ip1;
                        }
                        if (!ip2.isEmpty()) {
                            allips += "," + ip2;
                        }
                        if (!ip3.isEmpty()) {
                            allips += "," + ip3;
                        }
                        if (!ip4.isEmpty()) {
                            allips += "," + ip4;
                        }
                        if (!ip5.isEmpty()) {
                            allips += "," + ip5;
                        }
                        if (!allips.isEmpty()) {
                            // A leading comma can only come from IP1 being empty, since gaps
                            // between later boxes add no comma; if all five boxes are empty
                            // accessIps stays NULL.
                            allips = this.removeLeadingChar(allips, ',');
                            accessIps = sqlQuote(allips);
                        }

                        String dv1 = this.getParam(request, "DV1");
                        String dv2 = this.getParam(request, "DV2");
                        String dv3 = this.getParam(request, "DV3");
                        String dv4 = this.getParam(request, "DV4");
                        String dv5 = this.getParam(request, "DV5");
                        // Same joining as the IP boxes: empty slots are skipped, a leading comma
                        // is stripped, and an all-empty set leaves AccessDevices as NULL.
                        String alldvs = "";
                        if (!dv1.isEmpty()) {
                            alldvs = dv1;
                        }
                        if (!dv2.isEmpty()) {
                            alldvs += "," + dv2;
                        }
                        if (!dv3.isEmpty()) {
                            alldvs += "," + dv3;
                        }
                        if (!dv4.isEmpty()) {
                            alldvs += "," + dv4;
                        }
                        if (!dv5.isEmpty()) {
                            alldvs += "," + dv5;
                        }
                        if (!alldvs.isEmpty()) {
                            alldvs = this.removeLeadingChar(alldvs, ',');
                            accessDevices = sqlQuote(alldvs);
                        }

                    }
                    String Status;
                    // When no Enabled text arrives the account is stored with status 0.
                    if (this.isNotNullString(this.getParamText(request, "Enabled"))) {
                        Status = this.getParam(request, "Enabled");
                    } else {
                        Status = "0";
                    }

                    // A blank Access value stops the save before any database work.
                    if (this.isBlank(InAccess)) {
                        throw new Exception("Privileges not specified");
                    }

                    //access validation
                    QueryResult editedUser = db.query("select `StaffID` from `users` where `UID`=" + sqlQuote(refId));
                    // Reads the target's stored StaffID, positioning the result on its first row
                    // before use.
                    editedUser.next();
                    // Without module 20, the target's current staff record must be exactly one row
                    // in the caller's location, otherwise the edit is refused.
                    if (!user.hasAccessId(20) && db.query("select `ID` from `staff` where `ID`=" + sqlQuote(editedUser.getString("StaffID")) + " and `LocationID`=" + user.getLocationId()).getRowCount() != 1) {
                        this.throwException("" + user.getUserLabel() + " Record Not Found, Or you cannot edit this " + user.getUserLabel() + "s Record");
                    }
                    // A changed staff link must match exactly one staff row, limited to the
                    // caller's location without module 20; an unchanged link is not rechecked.
                    if (!editedUser.getString("StaffID").equals(staffID)) {
                        //confirm this staff exists
                        String getStaff = "select `MobileNumber` from `staff` where `ID`=" + sqlQuote(staffID);
                        if (!user.hasAccessId(20)) {
                            getStaff += " and `LocationID`=" + user.getLocationId();
                        }
                        if (!(db.rowCount(db.query(getStaff)) == 1)) {
                            this.throwException(user.getStaffLabel() + "ID: " + staffID + " not found or not in your " + user.getOfficeLocationLabel());
                        }
                    }

                    String Access;
                    // Editing another user stores the submitted codes after user.intersectAccess,
                    // wrapped as "0:" + result + ":"; editing one's own account ignores the
                    // submitted codes and stores the caller's current access plus ":".
                    if (!this.hasIntValue(refId, user.getUserId())) {
                        //create access based on logged in user access
                        String newAccess = user.intersectAccess(InAccess);
                        Access = "0:" + newAccess + ":";
                    } else {
                        Access = user.getAccess() + ":";
                    }
                    // Every optional fragment ends with a comma so that the fixed StaffID and
                    // Enabled assignments can close the SET list.
                    String w = "update `users`  set";
                    // Always true here, because ID 1 was rejected above; Access and AccessGroupID
                    // are therefore always written.
                    if (!this.equalsIgnoreCaseNullable(refId, "1")) {
                        w += " `Access`= " + sqlQuote(Access) + ",";
                        w += " `AccessGroupID`= '" + PreDefinedPriv + "',";
                    }
                    //time restriction submitted
                    if (user.getSettingInt("TimeRestrictedAccess") == 1 & !this.equalsIgnoreCaseNullable(refId, "1")) {
                        w += " `AccessStartTime`= " + startTimer + ",";
                        w += " `AccessEndTime`= " + endTimer + ",";
                        w += " `AccessDays`= " + daysSlot + ",";
                        w += " `AccessIPs`= " + accessIps + ",";
                        w += " `AccessDevices`= " + accessDevices + ",";
                    }

                    w += " `StaffID`= " + sqlQuote(staffID) + ",";
                    w += "`Enabled`=" + sqlQuote(Status) + "  ";

                    // The session flag is set only after the users row is updated; if either
                    // statement throws, logging and the notice below are skipped.
                    db.execute(w + " where `UID`=" + sqlQuote(refId));
                    // force the edited user to log in again
                    db.execute("update `session` set `Widerelogin`=1 where `UID`=" + sqlQuote(refId));
                    // Logging and the success notice run only when both updates succeeded.
                    this.logSubmission(request, db, user);
                    logActivity(request, user, db, translate2(user, "Updated") + " " + translate2(user, user.getUserLabel()) + " " + translate2(user, "with") + " ID:" + refId);
                    user.setNotice("" + user.getUserLabel() + " account with ID: " + refId + "  Updated ");

                } catch (SQLException ex) {
                    // SQL failures are logged with the last executed query; any other exception,
                    // including the validation messages thrown above, becomes the user's error
                    // text, and the branch then continues to appendReply.
                    this.logSqlError(db.getLastQuery(), ex, user, this.getServletName());
                } catch (Exception ex) {
                    user.setError(ex.getMessage());
                }

                // Writes the notice or error gathered above into the reply.
                appendReply(reply, user, null);
                break;

            default:
                // The edit form reads ID through getSanitizedParam and refuses UID 1, as the
                // submit branch does.
                refId = this.getSanitizedParam(request, "ID");
                if (this.equalsIgnoreCaseNullable(refId, "1")) {
                    throw new Exception(user.getUserLabel() + " with ID:" + " 1" + " cannot be edited");
                }
                // Filters by UID and, without module 20, also by the caller's location, so a user
                // from another location yields no matching row.
                Map<String, String> whereStr = new HashMap<>();
                whereStr.put("UID", refId);
                if (!user.hasAccessId(20)) {
                    whereStr.put("LocationID", "" + user.getLocationId());
                }
                QueryResult editedUser = db.query("SELECT " + SqlQueries.usersDetailsQuery(whereStr));
                editedUser.next();
                // A blank ID means no row matched the filter; the error is written into the reply
                // and the response finished.
                if (this.isBlank(editedUser.getString("ID"))) {
                    user.setError("" + user.getUserLabel() + " Record Not Found, Or you cannot edit this " + user.getUserLabel() + "s Record");
                    appendMessages(reply, user);
                    editedUser.close();
                    this.finishResponse(response, reply);
                }
                // The form posts back with rpMode 5, routing its submission into the update
                // branch.
                writeDataEntryForm(reply, user, scriptName, new String[]{"rpMode", "5"});
                renderReadonlyInput(reply, user, "ID", editedUser.getString("UID"), translateLabel(user, user.getUserLabel()) + "-ID");
                renderCheckboxWithScript(reply, user, "Enabled", "1", "0", editedUser.getInt("Enabled") == 1, "Enabled", null);
                // The picker is prefilled with the stored StaffID and a label of title, names,
                // designation and department from the loaded row.
                renderPopupPicker(reply, user, "staffpicker", "StaffID", editedUser.getString("StaffID"),
                        translateLabel(user, user.getStaffLabel()), true, true, editedUser.getString("Title") + " " + editedUser.getString("FirstName") + " " + editedUser.getString("LastName") + "<br/>" + editedUser.getString("Designation") + "-" + editedUser.getString("Depts") + " " + user.getDepartmentLabel());

                // Unlike the submit branch, this form checks UID 1 against the loaded row rather
                // than the request parameter.
                if (user.getSettingInt("TimeRestrictedAccess") == 1 && editedUser.getInt("UID") != 1) {
                    //time restriction fields
                    renderTimeRange(reply, user, "System Access Time", "AccessStartTime",
                            this.formatTimeWithPattern(user.timeZoneOffset, editedUser.getString("AccessStartTime")),
                            "AccessEndTime", this.formatTimeWithPattern(user.timeZoneOffset, editedUser.getString("AccessEndTime")), true);
                    // One slot per weekday, index 0 for Monday to 6 for Sunday, matching the
                    // checkbox values; each stored index marks its slot "checked", e.g. "0,4"
                    // ticks Monday and Friday.
                    String[] selectedAccessdays = new String[]{"", "", "", "", "", "", ""};
                    String examplevalues = editedUser.getString("AccessDays");
                    if (examplevalues != null && !examplevalues.isEmpty()) {
                        String[] splitstr = examplevalues.split(",");
                        for (String split : splitstr) {
                            selectedAccessdays[parseIntSafe(split)] = "checked";
                        }
                    }

                    // The day checkboxes have no name, so they are not submitted themselves; the
                    // inline script rebuilds the hidden AccessDays field from the ticked boxes on
                    // each change, and that field is what the update branch reads.
                    writeFormGroupField(reply, user, this.translateLabel(user, "System Access Days"), true,
                            "<table class=\"table table-condensed table-striped\" id=\"" + scriptName + "AccessDaysContainer\">"
                            + "<tr><td>" + this.translateLabel(user, "Mondays") + "</td><td><input onchange='" + scriptName + "AccessDays_changed(this)' class='acd_c' type='checkbox' " + selectedAccessdays[0] + " value='0'></td></tr>"
                            + "<tr><td>" + this.translateLabel(user, "Tuesdays") + "</td><td><input onchange='" + scriptName + "AccessDays_changed(this)' class='acd_c' type='checkbox' " + selectedAccessdays[1] + " value='1'></td></tr>"
                            + "<tr><td>" + this.translateLabel(user, "Wednessdays") + "</td><td><input onchange='" + scriptName + "AccessDays_changed(this)' class='acd_c' type='checkbox' " + selectedAccessdays[2] + " value='2'></td></tr>"
                            + "<tr><td>" + this.translateLabel(user, "Thursdays") + "</td><td><input onchange='" + scriptName + "AccessDays_changed(this)' class='acd_c' type='checkbox' " + selectedAccessdays[3] + " value='3'></td></tr>"
                            + "<tr><td>" + this.translateLabel(user, "Fridays") + "</td><td><input onchange='" + scriptName + "AccessDays_changed(this)' class='acd_c' type='checkbox' " + selectedAccessdays[4] + " value='4'></td></tr>"
                            + "<tr><td>" + this.translateLabel(user, "Saturdays") + "</td><td><input onchange='" + scriptName + "AccessDays_changed(this)' class='acd_c' type='checkbox' " + selectedAccessdays[5] + " value='5'></td></tr>"
                            + "<tr><td>" + this.translateLabel(user, "Sundays") + "</td><td><input onchange='" + scriptName + "AccessDays_changed(this)' class='acd_c' type='checkbox' " + selectedAccessdays[6] + " value='6'></td></tr>"
                            + "</table>"
                            + "<input id='" + scriptName + "AccessDays' name=\"AccessDays\" type='hidden'"
                            + "value=\"" + htmlAttr(editedUser.getString("AccessDays")) + "\" />"
                            + "<script>  function " + scriptName + "AccessDays_changed(caller){"
                            + "var accessdata=''; $('.acd_c:checked',$('#" + scriptName + "AccessDaysContainer')).each(function(){ if(accessdata=='') accessdata=this.value; else accessdata+=','+this.value;  }); $$('" + scriptName + "AccessDays').value=accessdata;}</script>");

                    //creating IP drop down
                    String previousIps = editedUser.getString("AccessIPs");
                    // Stored entries fill slots from the left, so "a,b" prefills IP1 with a and
                    // IP2 with b; the array has six slots and IP1 to IP5 use the first five.
                    String[] previousIpsSplit = new String[]{"", "", "", "", "", ""};
                    if (previousIps != null && !previousIps.isEmpty()) {
                        String[] split = previousIps.split(",");
                        for (int i = 0; i < split.length; i++) {
                            previousIpsSplit[i] = split[i];
                        }
                    }

                    //creating devices drop down
                    String previousDevices = editedUser.getString("AccessDevices");
                    // Same left-to-right filling as the IP slots, feeding DV1 to DV5.
                    String[] previousDevicesSplit = new String[]{"", "", "", "", "", ""};
                    if (previousDevices != null && !previousDevices.isEmpty()) {
                        String[] split = previousDevices.split(",");
                        for (int i = 0; i < split.length; i++) {
                            previousDevicesSplit[i] = split[i];
                        }
                    }

                    String ipsFromLogs = "";
                    // collecting users access ips
                    QueryResult logs = db.query("select distinct `IP` from `act_log` where `UserID`=" + editedUser.getString("UID") + " order by `DateTime` desc limit 5");
                    if (logs.getRowCount() == 0) {
                        logs = db.query("select distinct `IP` from `act_log` where `UserID`=" + user.getUserId() + " order by `DateTime` desc limit 5");
                    }

                    String ipsubnet;
                    String deviceslogs;
                    while (logs.next()) {
                        String[] iparts = logs.getString("IP").split("\\.");
                        try {
                            if (iparts.length > 1) {
                                ipsubnet = logs.getString("IP") + "," + logs.getString("IP") + "/29" + ","
                                        + logs.getString("IP") + "/28" + "," + logs.getString("IP") + "/27"
                                        + "," + iparts[0] + "." + iparts[1] + "." + iparts[2] + ".0/24" + ",";

                                if (ipsFromLogs.isEmpty()) {
                                    ipsFromLogs = ipsubnet;
                                } else {
                                    ipsFromLogs += "," + ipsubnet;
                                }
                            }
                        } catch (Exception ignored) {
                        }
                    }

                    this.writeFormGroupStart(reply, user, this.translateLabel(user, "Allowed IP Addresses"), false);
                    this.appendString(reply, "<div class=\"callout callout-info\">"
                            + "          <p> In each box below, you may enter either a single IP address or a subnet<br/>"
                            + " Beside each box is a list of the last 5 IP addresses and subnets used by this user </p>"
                            + "</div>"
                            + "<table class=\"table table-condensed table-striped\" ><tr><td>1</td>"
                            + "<td style='width: 96%;height: 35px;'>");

                    // Each box is prefilled with its stored entry and given ipsFromLogs with ","
                    // as the separator, with input limited to 35 characters.
                    renderIpInput(reply, user, "IP1", previousIpsSplit[0], ipsFromLogs, ",", false, new String[]{"maxlength", "35"});

                    this.appendString(reply, "</td></tr>"
                            + "<tr><td>2</td><td style='width: 96%;height: 35px;'>");

                    renderIpInput(reply, user, "IP2", previousIpsSplit[1], ipsFromLogs, ",", false, new String[]{"maxlength", "35"});

                    this.appendString(reply, "</td></tr>"
                            + "<tr><td>3</td><td style='width: 96%;height: 35px;'>");

                    renderIpInput(reply, user, "IP3", previousIpsSplit[2], ipsFromLogs, ",", false, new String[]{"maxlength", "35"});

                    this.appendString(reply, "</td></tr>"
                            + "<tr><td>4</td><td style='width: 96%;height: 35px;'>");

                    renderIpInput(reply, user, "IP4", previousIpsSplit[3], ipsFromLogs, ",", false, new String[]{"maxlength", "35"});

                    this.appendString(reply, "</td></tr>"
                            + "<tr><td>5</td><td style='width: 96%;height: 35px;'>");

                    renderIpInput(reply, user, "IP5", previousIpsSplit[4], ipsFromLogs, ",", false, new String[]{"maxlength", "35"});

                    this.appendString(reply, "</td></tr></table>");
                    this.writeFormGroupEnd(reply, user);

                    // Starts as one space, which is not empty, so every logged name below is
                    // appended after a comma.
                    deviceslogs = " ";

                    // Device suggestions use the same rule as the IPs: up to five distinct
                    // SystemName values for the edited user, falling back to the caller's own.
                    logs = db.query("select distinct `SystemName` from `act_log` where `UserID`=" + editedUser.getString("UID") + " order by `DateTime` desc limit 5");
                    if (logs.getRowCount() == 0) {
                        logs = db.query("select distinct `SystemName` from `act_log` where `UserID`=" + user.getUserId() + " order by `DateTime` desc limit 5");
                    }
                    while (logs.next()) {
                        if (deviceslogs.isEmpty()) {
                            deviceslogs = logs.getString("SystemName");
                        } else {
                            deviceslogs += "," + logs.getString("SystemName");
                        }
                    }
                    this.writeFormGroupField(reply, user, this.translateLabel(user, "Allowed Devices(browsers)"), false,
                            "<div class=\"callout callout-info\">"
                            + "          <p> Each list below has the last 5 used devices/browsers. You may select any </p>"
                            + "</div>"
                            + "<table class=\"table table-condensed table-striped\" ><tr><td>1</td>"
                            + "<td style='width: 96%;height: 35px;'>");
                    // Each device box is prefilled with its stored entry, offered deviceslogs and
                    // limited to 100 characters.
                    renderDeviceInput(reply, user, "DV1", previousDevicesSplit[0], false, deviceslogs, new String[]{"maxlength", "100"});

                    this.appendString(reply, "</td></tr>"
                            + "<tr><td>2</td><td style='width: 96%;height: 35px;'>");
                    renderDeviceInput(reply, user, "DV2", previousDevicesSplit[1], false, deviceslogs, new String[]{"maxlength", "100"});

                    this.appendString(reply, "</td></tr>"
                            + "<tr><td>3</td><td style='width: 96%;height: 35px;'>");
                    renderDeviceInput(reply, user, "DV3", previousDevicesSplit[2], false, deviceslogs, new String[]{"maxlength", "100"});

                    this.appendString(reply, "</td></tr>"
                            + "<tr><td>4</td><td style='width: 96%;height: 35px;'>");
                    renderDeviceInput(reply, user, "DV4", previousDevicesSplit[3], false, deviceslogs, new String[]{"maxlength", "100"});

                    this.appendString(reply, "</td></tr>"
                            + "<tr><td>5</td><td style='width: 96%;height: 35px;'>");
                    renderDeviceInput(reply, user, "DV5", previousDevicesSplit[4], false, deviceslogs, new String[]{"maxlength", "100"});

                    this.appendString(reply, "</td></tr></table>");
                    this.writeFormGroupEnd(reply, user);
                }

                // Holds the stored access string; the pre-defined select's onchange writes the
                // chosen group's code attribute into it, and this field is what the update branch
                // reads as Access.
                this.appendString(reply, "\t\n"
                        + "       <input name=\"Access\" id=\"" + scriptName + "Access\"  type=\"hidden\" value=\"" + editedUser.getString("Access") + "\"/>"
                        + "<hr/>");

                this.appendString(reply, "    <div class=\"scrolldiv\" id=\"" + scriptName + "garntedpri\">"
                        + "<h3 class=\"header left\">" + translateLabel(user, "Granted Privileges") + "</h3>");
                this.writeFormGroupStart(reply, user, translateLabel(user, "You may select Pre-Defined Privileges"));
                // Both leading options send 0, so picking either stores AccessGroupID 0 and clears
                // the hidden Access field to an empty code.
                this.appendString(reply, "<select class=\"form-control\" name=\"PreDefinedPriv\" "
                        + "onchange=\"pU.ps." + scriptName + ".denyall('acc');$$('" + scriptName + "Access').value=getcomboattr(this,'code');pU.ps." + scriptName + ".init();\" >"
                        + "       <option value=\"0\" code=\"\">" + translateLabel(user, "Select") + "</option>"
                        + "       <option value=\"0\" code=\"\">" + translateLabel(user, "No Privilege") + "</option>");


                // Lists the groups created by the caller plus the target's current group, so the
                // current group can be preselected even when another user created it.
                QueryResult savedPrivileges = db.query("SELECT * FROM `prepriv` where `UserID`=" + user.getUserId() + " or `ID`=" + editedUser.getString("AccessGroupID"));
                while (savedPrivileges.next()) {
                    String isselected = "";
                    // Only the option whose ID equals the stored AccessGroupID is marked selected.
                    if (editedUser.getInt("AccessGroupID") == savedPrivileges.getInt("ID")) {
                        isselected = "selected";
                    }
                    this.appendString(reply, "<option " + isselected + " code=\"" + savedPrivileges.getString("Modules") + "\" value=\"" + savedPrivileges.getString("ID") + "\" >" + savedPrivileges.getString("Description") + "</option>");
                }
                this.appendString(reply, "    </select>");
                this.writeFormGroupEnd(reply, user);
                // The module checkboxes for individual privileges follow the group picker inside
                // the same scroll area.
                AccessPrivilegeWriter.writeAccessPanel(reply, user, scriptName, db);
                this.appendString(reply, "</div>");
                this.writeDefaultFormControls(reply, user, scriptName);
                editedUser.close();

        }

        // Every branch ends here, so the title and the mode-dependent rendering are shared by the
        // form, the submit reply and modes 1 to 3.
        this.renderResponse(request, response, db, user, this.translateLabel(user, "Edit") + " " + user.getUserLabel(), reply, mode);
    }

    /** Quotes a value as an SQL string literal, escaping backslashes and quotes; null becomes NULL. */
    private static String sqlQuote(String value) {
        // Null becomes the unquoted keyword NULL, so a null value clears the column instead of
        // storing text.
        if (value == null) {
            return "NULL";
        }
        // Backslashes are doubled before quotes so that the doubled quotes are not escaped again,
        // e.g. O'Brien becomes 'O''Brien' and a\b becomes 'a\\b'.
        return "'" + value.replace("\\", "\\\\").replace("'", "''") + "'";
    }

    /** Escapes a value for use inside an HTML attribute; null stays null. */
    private static String htmlAttr(String value) {
        if (value == null) {
            return null;
        }
        // The ampersand is replaced first so the entities added by the later replacements are not
        // escaped a second time.
        return value.replace("&", "&amp;").replace("\"", "&quot;").replace("'", "&#39;")
                .replace("<", "&lt;").replace(">", "&gt;");
    }

    @Override
    public String getServletInfo() {
        return "Servlet/Page Admin_UserEdit";
    }
}
