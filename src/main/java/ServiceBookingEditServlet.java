/*
 * Edits one service booking. It loads the row through ReportQueries.serviceBookingQuery with the
 * same ID, staff and location filters as the details page, plus an Editable=1 constraint, and
 * stops with an error when no row comes back. rpMode then picks the path. Values 4 and 5 validate
 * the posted fields and rewrite the servicebooking row inside a transaction. Values 1 to 3 add
 * nothing. Any other value renders a two-tab form prefilled from the loaded row. That form posts
 * rpMode 5, so the render and save paths share field names such as remindStaff, StaffNotifyEmail
 * and ANotes.
 */
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet(name = "ServiceBooking_Edit", urlPatterns = {"/ServiceBooking_Edit", "/ServiceBooking_Edit.jsp"})
public class ServiceBookingEditServlet extends BankedCashServlet {

    @Override
    public void processRequest(HttpServletRequest request, HttpServletResponse response, MySqlDatabase database, UserContext user) {
        renderPage(request, response, user, database);
        // Editing is gated on module 161 alone; the staff and location limits come from the filter
        // map below.
        hasModuleAccess(request, user, database, "161", true);
        // The script-name prefix makes the element ids used later (tabs, reminder divs, the notes
        // editor), so links and toggle targets must use the same prefix.
        String prefix = getScriptName(request);
        StringBuilder sb = new StringBuilder();
        int rpMode = getIntParam(request, "rpMode");
        // The ID is read HTML-escaped. It is used both in the lookup filter and, after escapeSql,
        // in the WHERE clause of the update.
        String strID = getHtmlEscapedParam(request, "ID");
        String staffLocation = buildLocationFilter(request, user, database, "162");
        String staffID = "";
        // As on the details page, users without access id 162 or 163 can load only bookings
        // assigned to their own staff id.
        if (!user.hasAccessId(162) && !user.hasAccessId(163)) {
            staffID = user.getStaffId() + "";
        }
        Map<String, String> where = new HashMap<>();
        where.put("ID", strID);
        if (isNotBlank(staffID)) {
            where.put("StaffID", staffID);
        }
        if (isNotBlank(staffLocation)) {
            where.put("LocationID", staffLocation);
        }
        
        //Constraints
        where.put("Editable", "1");
        QueryResult rs = database.query("SELECT " + ReportQueries.serviceBookingQuery(where) + "");
        rs.next();

        // A null ID means no row matched the ID, staff, location or Editable conditions. The
        // message is sent through finishResponse, and the method returns before the rpMode switch
        // and renderResponse.
        if (isNullObject((Object) rs.getString("ID"))) {
            rs.close();
            user.setError("Record  Not Found or no longer editable");
            appendMessages(sb, user);
            rs.close();
            finishResponse(response, sb);
            return;
        }
        switch (rpMode) {

            // Modes 1 to 3 append nothing; only the final renderResponse runs for them.
            case 1:
            case 2:
            case 3:
                break;
            // Modes 4 and 5 share the save path; the form below posts 5.
            case 4:
            case 5:
                try {
                    loadConfiguration(request, database, user);
                    // The appointment date/time is read through the user context, which carries
                    // the time zone used by the form's date field.
                    String dateAppointment = getZonedDateTimeParam(request, user, "DateAppointment");
                    // For CustomerID, ServiceID and StaffID, a value of 0 is rejected below as not
                    // provided. DurationMinutes and InvoiceID accept 0.
                    int durationMinutes = getAbsIntValue(request, "DurationMinutes");
                    int customerId = getAbsIntValue(request, "CustomerID");
                    int serviceId = getAbsIntValue(request, "ServiceID");
                    int staffId = getAbsIntValue(request, "StaffID");
                    int invoiceId = getAbsIntValue(request, "InvoiceID");
                    String status2 = getHtmlEscapedParam(request, "Status");
                    String address = getHtmlEscapedParam(request, "Address");
                    // ANotes comes from the htmleditable textarea as raw text. It goes through
                    // sanitizeRichHtml rather than HTML escaping, so formatting survives.
                    String ANotes = getParamText(request, "ANotes");

                    // ANotes becomes a complete SQL value: non-blank text such as hi becomes 'hi',
                    // and blank text becomes a bare NULL. That is why the update appends it
                    // without surrounding quotes.
                    if (isNotBlank(ANotes)) {
                        ANotes = "'" + escapeSql(sanitizeRichHtml(ANotes)) + "'";
                    } else {
                        ANotes = "NULL";
                    }

                    // The checks run in this order, and the first failure throws, skipping the
                    // update. For example, if both customer and staff are 0, only the customer
                    // message is shown. The message reaches the user through the generic Exception
                    // catch.
                    if (isBlank(dateAppointment)) {
                        throw new Exception("Date/Time of " + translateLabel(user, user.getApptLabel() + "  not provided"));
                    } else if (customerId == 0) {
                        throw new Exception(translateLabel(user, user.getCustomerLabel() + "  not provided"));
                    } else if (serviceId == 0) {
                        throw new Exception(translateLabel(user, user.getServiceLabel() + "  not provided"));
                    } else if (staffId == 0) {
                        throw new Exception(translateLabel(user, user.getStaffLabel() + "  not provided"));
                    } else if (isBlank(address)) {
                        throw new Exception(translateLabel(user, "Address not provided"));
                    }
                    // These defaults are saved whenever remindStaff is not 1: zero minutes, an
                    // empty SMS and a NULL email. Unchecking the box therefore clears an existing
                    // staff reminder.
                    int minB4StaffNotify = 0;
                    String reminderSMS = "";
                    String reminderEmail = "NULL";
                    // The checkbox is rendered with on/off values 1 and 0, so only a checked box
                    // enters this branch.
                    int checkic = getAbsIntValue(request, "remindStaff");
                    if (checkic == 1) {
                        minB4StaffNotify = getAbsIntValue(request, "MinB4StaffNotify");
                        reminderSMS = getHtmlEscapedParam(request, "StaffNotifySMS");
                        reminderEmail = getParamText(request, "StaffNotifyEmail");
                        // The email body follows the same quoted-literal-or-NULL rule as ANotes,
                        // because the update appends it unquoted.
                        if (isNotBlank(reminderEmail)) {
                            reminderEmail = "'" + escapeSql(sanitizeRichHtml(reminderEmail)) + "'";
                        } else {
                            reminderEmail = "NULL";
                        }
                    }

                    int minB4CustomerNotify = 0;
                    String rcSMS = "";
                    String rcEmail = "NULL";
                    // checkic is reused for the customer checkbox. The defaults above again mean
                    // zero minutes, an empty SMS and a NULL email when the box is unchecked.
                    checkic = getAbsIntValue(request, "remindCustomer");
                    if (checkic == 1) {
                        minB4CustomerNotify = getAbsIntValue(request, "MinB4CustomerNotify");
                        rcSMS = getHtmlEscapedParam(request, "CustomerNotifySMS");
                        rcEmail = getParamText(request, "CustomerNotifyEmail");

                        // The customer email follows the same quoted-literal-or-NULL rule.
                        if (isNotBlank(rcEmail)) {
                            rcEmail = "'" + escapeSql(sanitizeRichHtml(rcEmail)) + "'";
                        } else {
                            rcEmail = "NULL";
                        }
                    }
                    // The update and logSubmission run inside one transaction that is committed
                    // below.
                    database.begin();
                    // Numeric fields are written as quoted numbers and text fields are passed
                    // through escapeSql. ANotes, StaffNotifyEmail and CustomerNotifyEmail are
                    // inserted as the prepared literals or NULL. The row is matched only by ID;
                    // the lookup above has already confirmed it is editable and within the user's
                    // filters.
                    database.executeUpdate("update `servicebooking` set "
                            + "`CustomerID` ='" + customerId + "'"
                            + ",`ServiceID` ='" + serviceId + "'"
                            + ",`StaffID` ='" + staffId + "'"
                            + ",`DateAppointment`='" + escapeSql(dateAppointment) + "' " + ",`DateAppointment_`='" + escapeSql(dateAppointment) + "' "
                            + ",`DurationMinutes` ='" + durationMinutes + "'"
                            + ",`Status` ='" + escapeSql(status2) + "'"
                            + ",`Address` ='" + escapeSql(address) + "'"
                            + ",`ANotes`=" + ANotes + ""
                            + ",`InvoiceID`='" + invoiceId + "'"
                            + ",`MinB4StaffNotify` ='" + minB4StaffNotify + "'"
                            + ",`StaffNotifySMS` ='" + escapeSql(reminderSMS) + "'"
                            + ",`StaffNotifyEmail`=" + reminderEmail + ""
                            + ",`MinB4CustomerNotify` ='" + minB4CustomerNotify + "'"
                            + ",`CustomerNotifySMS` ='" + escapeSql(rcSMS) + "'"
                            + ",`CustomerNotifyEmail`=" + rcEmail + ""
                            + " where `ID`='" + escapeSql(strID) + "'");
                    // The submission is logged before the commit, so it belongs to the same
                    // transaction as the update.
                    logSubmission(request, database, user);

                    // A false commit is turned into an error carrying the database's last error,
                    // before the activity log and notice below.
                    if (!database.commit()) {
                        throwError(database.getLastError());
                    }
                    // The activity log entry and the saved notice are written only after a
                    // successful commit.
                    logActivity(request, user, database, translate2(user, "Edited") + translate2(user, user.getApptLabel()) + " " + translate2(user, "with") + " ID:" + strID);
                    user.setNotice(user.getApptLabel() + " " + translateLabel(user, "with") + " ID: " + strID + "  " + translateLabel(user, "Saved"));

                } catch (SQLException e) {
                    // SQL errors are logged with the text of the last query and the servlet name.
                    // Any other exception, including the validation ones above, becomes the user's
                    // error message.
                    logSqlError(database.getLastQuery(), e, user, getServletName());
                } catch (Exception e) {
                    user.setError(e.getMessage());
                }

                // For modes 4 and 5, the reply carries whichever notice or error was set on the
                // user context.
                appendReply(sb, user, null);
                break;

            // Any rpMode outside 1 to 5, including a missing one if that reads as 0, renders the
            // edit form.
            default:
                // The pair rpMode/5 is passed to the form, matching the save branch above.
                writeDataEntryForm(sb, user, prefix, new String[]{"rpMode", "5"});
                // The tab links point at prefix+"tab1" and prefix+"tab2", which must equal the
                // pane ids written below and at the switch to tab 2.
                appendString(sb, "<div id=\"" + prefix + "tabul\" class=\"nav-tabs-custom\">"
                        + "<ul  class=\"nav nav-tabs\">"
                        + "<li  class=\"active\"><a href=\"#" + prefix + "tab1\" data-toggle=\"tab\" "
                        + "aria-expanded=\"true\" class=\"noaclickevent\"><span>" + user.getApptLabel() + "</span></a></li> "
                        + "<li ><a href=\"#" + prefix + "tab2\" data-toggle=\"tab\" "
                        + "class=\"noaclickevent\"><span>" + translateLabel(user, "Reminders") + "</span></a></li> "
                        + "</ul> "
                        + "<div class=\"tab-content\">"
                        + "  <div id=\"" + prefix + "tab1\" class=\"tab-pane active\">");
                renderReadonlyInput(sb, user, "ID", rs.getString("ID"), "ID");
                // Each picker carries the stored id together with a display name from the same
                // row, such as CustomerNameMerged for the customer.
                renderPopupPicker(sb, user, "customerpicker", "CustomerID", rs.getString("CustomerID"), translateLabel(user, user.getCustomerLabel()), rs.getString("CustomerNameMerged"));
                renderPopupPicker(sb, user, "servicepicker", "ServiceID", rs.getString("ServiceID"), translateLabel(user, user.getServiceLabel()), rs.getString("Service"));
                renderPopupPicker(sb, user, "staffpicker", "StaffID", rs.getString("StaffID"), "Assigned " + translateLabel(user, user.getStaffLabel()), rs.getString("StaffName"));
                // The date cell joins DateAppointment and DateAppointment_ with a space, as the
                // details page does, and formats the result with the user's time-zone offset.
                renderDateTime(sb, user, "DateAppointment", formatDateMinutesAt(user.timeZoneOffset, rs.getString("DateAppointment") + " " + rs.getString("DateAppointment_")), user.getApptLabel() + " " + translateLabel(user, "Date/Time"), true);
                // The min of 30 and step of 30 are HTML attributes applied by the browser.
                writeFormGroupField(sb, user, translateLabel(user, "Duration(in Minutes)"),
                        "<input class=\"form-control\" name=\"DurationMinutes\" type=\"number\"    value=\""
                        + rs.getString("DurationMinutes") + "\"  min=\"30\" step=\"30\"  /> \n"
                );
                renderTextArea(sb, user, "Address", rs.getString("Address"), user.getApptLabel() + " " + translateLabel(user, " Address"), null, true, "maxlength", "200", "rows", "2");
                renderIntegerInput(sb, user, "InvoiceID", rs.getString("InvoiceID"), user.getInvoiceLabel() + "-ID");
                renderTextInput(sb, user, "Status", rs.getString("Status"), user.getApptLabel() + " " + translateLabel(user, "Status"));
                // The notes textarea is hidden and marked htmleditable. Its posted name ANotes is
                // what the save branch reads.
                writeFormGroupField(sb, user, translateLabel(user, "Notes"), "    <textarea id=\"" + prefix + "body\" class=\"htmleditable\" name=\"ANotes\"  style=\"display:none\">" + rs.getString("ANotes") + "</textarea>");
                // This closes the first tab pane and opens the Reminders pane.
                appendString(sb, "</div><div id=\"" + prefix + "tab2\" class=\"tab-pane\">");
                //  notifyStaff 
                boolean chk = isNotBlank(rs.getString("StaffNotifySMS")) || isNotBlank(rs.getString("StaffNotifyEmail"));
                // The checkbox starts checked when the stored staff SMS or email is non-blank. It
                // posts 1 or 0, matching the checkic test, and toggles the div opened next.
                renderCheckboxWithScript(sb, user, "remindStaff", "1", "0", chk,
                        translateLabel(user, "Send reminder to assigned") + " " + user.getStaffLabel() + " " + translateLabel(user, "minutes before") + " " + user.getApptLabel()
                        + " " + translateLabel(user, "time"), "toggleDiv('" + prefix + "remindstaff')");
                // The div starts hidden unless chk is true, so its first visibility matches the
                // checkbox state.
                appendString(sb, "<div id=\"" + prefix + "remindstaff\"  style=\"" + (chk ? "" : "display:none;") + "\">");
                // The min of 0 and step of 10 are browser-side HTML attributes on the minutes
                // field.
                writeFormGroupField(sb, user, translateLabel(user, "Minutes before") + " " + user.getStaffLabel() + " " + translateLabel(user, "is reminded"),
                        "<input class=\"form-control\" name=\"MinB4StaffNotify\" type=\"number\"    value=\""
                        + rs.getString("MinB4StaffNotify") + "\"  min=\"0\" step=\"10\"  /> \n");
                renderTextArea(sb, user, "StaffNotifySMS", rs.getString("StaffNotifySMS"), user.getStaffLabel() + " " + translateLabel(user, "Reminder SMS Message"), null, false, "maxlength", "200", "rows", "2");
                // The staff email is an htmleditable textarea named StaffNotifyEmail, which the
                // save branch runs through sanitizeRichHtml.
                writeFormGroupField(sb, user, user.getStaffLabel() + " " + translateLabel(user, "Reminder Email Message"), "    <textarea  class=\"htmleditable\" name=\"StaffNotifyEmail\"  style=\"display:none\">" + rs.getString("StaffNotifyEmail") + "</textarea>");
                appendString(sb, "</div>");
                //  notifyCustomer 
                appendString(sb, "<hr/>");
                // chk is recomputed from the customer fields, so the customer box is independent
                // of the staff box.
                chk = isNotBlank(rs.getString("CustomerNotifySMS")) || isNotBlank(rs.getString("CustomerNotifyEmail"));
                renderCheckboxWithScript(sb, user, "remindCustomer",
                        "1", "0", chk, ""
                        + translateLabel(user, "Send reminder to the") + " " + user.getCustomerLabel() + " " + translateLabel(user, "minutes before") + " " + user.getApptLabel()
                        + " " + translateLabel(user, "time"), "toggleDiv('" + prefix + "remindcustomer')");
                // The customer div starts hidden or shown by the same rule, and toggleDiv targets
                // it by its prefixed id.
                appendString(sb, "<div id=\"" + prefix + "remindcustomer\"  style=\"" + (chk ? "" : "display:none;") + "\">");
                writeFormGroupField(sb, user, translateLabel(user, "Minutes before") + " " + user.getCustomerLabel() + " " + translateLabel(user, "is reminded"),
                        "<input class=\"form-control\" name=\"MinB4CustomerNotify\" type=\"number\"    value=\""
                        + rs.getString("MinB4CustomerNotify") + "\"  min=\"0\" step=\"10\"  /> \n");

                renderTextArea(sb, user, "CustomerNotifySMS", rs.getString("CustomerNotifySMS"), user.getCustomerLabel() + " " + translateLabel(user, "Reminder SMS Message"), null, false, "maxlength", "200", "rows", "2");
                // The customer email editor mirrors the staff one and posts as
                // CustomerNotifyEmail.
                writeFormGroupField(sb, user, user.getCustomerLabel() + " " + translateLabel(user, "Reminder Email Message"), "    <textarea  class=\"htmleditable\" name=\"CustomerNotifyEmail\"  style=\"display:none\">" + rs.getString("CustomerNotifyEmail") + "</textarea>");
                appendString(sb, "</div>");

                // These three closings end the Reminders pane, the tab-content div and the outer
                // prefix+"tabul" container, in that order.
                appendString(sb, "</div></div></div>");
                // The default form controls come after all tab markup is closed.
                writeDefaultFormControls(sb, user, prefix);
                break;
        }
        // Every mode that reaches here, including the save reply, uses the title "Register" plus
        // the appointment label.
        renderResponse(request, response, database, user, translateLabel(user, "Register") + " " + user.getApptLabel(), sb, rpMode);
    }

    @Override
    public String getServletInfo() {
        // Returns a fixed description naming this page.
        return "Servlet/Page ServiceBooking_Edit";
    }
}
