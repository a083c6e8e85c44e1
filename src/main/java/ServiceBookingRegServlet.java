/*
 * Handles the booking registration page. With an rpMode other than 1 to 5 it writes a two-tab
 * form, with booking details on the first tab and reminders on the second, and the form posts back
 * with rpMode 4. On rpMode 4 or 5 it reads the posted fields, rejects the request if a required
 * one is missing, and inserts one `servicebooking` row inside a transaction, then records a notice
 * or an error on the user context. Modes 1 to 3 add nothing to the output. In every mode the
 * StringBuilder output goes to renderResponse with a "Register" title built from the appointment
 * label.
 */
import java.sql.SQLException;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Both the bare path and the .jsp path are mapped, so a link to either name reaches this same
 * handler.
 */
@WebServlet(name = "ServiceBooking_Reg", urlPatterns = {"/ServiceBooking_Reg","/ServiceBooking_Reg.jsp"})
public class ServiceBookingRegServlet extends BankedCashServlet {

    /**
     *
     * @param request the servlet request
     * @param response the servlet response
     */
    @Override
    public void processRequest(HttpServletRequest request, HttpServletResponse response, MySqlDatabase db, UserContext cu)
    {
        renderPage(request, response, cu, db);
        // The module access call for code 160 runs before any request parameter is read or any
        // branch is taken.
        hasModuleAccess(request, cu, db, "160", true);
        String scriptName = getScriptName(request);
        StringBuilder r = new StringBuilder(); //All output data is aggregated in this
        // The default branch's form posts a hidden rpMode of 4, so a first visit without rpMode
        // falls to default and the submit comes back through case 4.
        int mode = getIntParam(request, "rpMode");
        switch(mode)
        {
            // Modes 1 to 3 are accepted but produce no body; renderResponse still runs with the
            // empty builder.
            case 1:
            case 2:
            case 3:
                break;
            case 5:
            case 4:
                // The resubmission check and the entry limit come before any field is read or any
                // transaction begins; if either throws, the catch blocks below record it and no
                // row is inserted.
                try{
                    checkResubmission(request, db, cu);
                    // The table name is passed with its backticks, and the label is the service
                    // label followed by the translated word "Bookings".
                    enforceEntryLimit2(db, cu, "`servicebooking`",  cu.getServiceLabel() + " " + translateLabel(cu,"Bookings"));

                    // The one date string is written into both the DateAppointment and
                    // DateAppointment_ columns of the insert below.
                    String DateAppointment = getZonedDateTimeParam(request, cu, "DateAppointment");
                    // A missing or empty numeric field arrives as 0: for CustomerID, ServiceID and
                    // StaffID, 0 means "not provided" below, while DurationMinutes and InvoiceID
                    // are stored as 0 unchecked.
                    int DurationMinutes = getAbsIntValue(request, "DurationMinutes");
                    int CustomerID = getAbsIntValue(request, "CustomerID");
                    int ServiceID = getAbsIntValue(request, "ServiceID");
                    int StaffID = getAbsIntValue(request, "StaffID");
                    int InvoiceID = getAbsIntValue(request, "InvoiceID");
                    String Status = getHtmlEscapedParam(request, "Status");
                    String Address = getHtmlEscapedParam(request, "Address");

                    // ANotes becomes a ready SQL literal, either quoted text that has been
                    // sanitised and escaped or the bare keyword NULL, which is why the insert adds
                    // no quotes around it.
                    String ANotes = getParamText(request, "ANotes");
                    if(isNotBlank(ANotes))
                    {
                        ANotes = "'" + escapeSql(sanitizeRichHtml(ANotes)) + "'";
                    }
                    else
                    {
                        ANotes = "NULL";
                    }


                    // The checks run in the order date, customer, service, staff, address; the
                    // first failure throws and its message becomes the user's error, so only one
                    // missing field is reported per submit.
                    if(isBlank(DateAppointment))
                    {
                        throw new Exception("Date/Time of " + translateLabel(cu,cu.getApptLabel()+"  not provided"));
                    }
                    if(CustomerID == 0)
                    {
                        throw new Exception(translateLabel(cu,cu.getCustomerLabel()+"  not provided"));
                    }
                    if(ServiceID == 0)
                    {
                        throw new Exception(translateLabel(cu,cu.getServiceLabel()+"  not provided"));
                    }
                    if(StaffID == 0)
                    {
                        throw new Exception(translateLabel(cu,cu.getStaffLabel()+"  not provided"));
                    }
                    if(isBlank(Address))
                    {
                        throw new Exception(translateLabel(cu,"Address not provided"));
                    }

                    // Without the staff reminder the row gets 0 minutes, an empty SMS text and a
                    // NULL email.
                    int MinB4StaffNotify=0;
                    String StaffNotifySMS="";
                    String StaffNotifyEmail="NULL";
                    // Only the value 1 from the checkbox enables the reminder fields; the unticked
                    // value 0, or any other value, keeps the defaults above.
                    int remindStaff=getAbsIntValue(request, "remindStaff");
                    if(remindStaff == 1)
                    {
                        MinB4StaffNotify = getAbsIntValue(request, "MinB4StaffNotify");
                        StaffNotifySMS = getHtmlEscapedParam(request, "StaffNotifySMS");
                        StaffNotifyEmail = getParamText(request, "StaffNotifyEmail");
                        // The same literal rule as ANotes: quoted and escaped HTML, or NULL when
                        // blank.
                        if(isNotBlank(StaffNotifyEmail))
                        {
                            StaffNotifyEmail = "'" + escapeSql(sanitizeRichHtml(StaffNotifyEmail)) + "'";
                        }
                        else
                        {
                            StaffNotifyEmail = "NULL";
                        }
                    }
                    // The customer reminder mirrors the staff one, with the same defaults of 0, an
                    // empty SMS and NULL.
                    int MinB4CustomerNotify=0;
                    String CustomerNotifySMS="";
                    String CustomerNotifyEmail="NULL";
                    int remindCustomer=getAbsIntValue(request, "remindCustomer");
                    if(remindCustomer == 1)
                    {
                        MinB4CustomerNotify = getAbsIntValue(request, "MinB4CustomerNotify");
                        CustomerNotifySMS = getHtmlEscapedParam(request, "CustomerNotifySMS");
                        CustomerNotifyEmail = getParamText(request, "CustomerNotifyEmail");
                        if(isNotBlank(CustomerNotifyEmail))
                        {
                            CustomerNotifyEmail = "'" + escapeSql(sanitizeRichHtml(CustomerNotifyEmail)) + "'";
                        }
                        else
                        {
                            CustomerNotifyEmail = "NULL";
                        }
                    }


                    // The insert and logSubmission run in one transaction and are committed
                    // together below.
                    db.begin();
                    // ID comes from seq_next_val('servicebooking'), LocationID from the user
                    // context rather than the request, and both DateRegistered columns from
                    // UTC_TIMESTAMP(); the three *Email/ANotes values are concatenated bare
                    // because they already hold their quotes or NULL.
                    db.execute("INSERT INTO `servicebooking` set `ID`=seq_next_val('servicebooking') " 
                        + ",`CustomerID` ='" + CustomerID + "'" 
                        + ",`ServiceID` ='" + ServiceID + "'" 
                        + ",`StaffID` ='" + StaffID + "'" 
                        + ",`DateAppointment`='" + escapeSql(DateAppointment) + "' " 
                        + ",`DateAppointment_`='" + escapeSql(DateAppointment) + "' " 
                        + ",`DurationMinutes` ='" + DurationMinutes + "'" 
                        + ",`Status` ='" + escapeSql(Status) + "'" 
                        + ",`Address` ='" + escapeSql(Address) + "'" 
                        + ",`ANotes`=" + ANotes + "" 
                        + ",`InvoiceID`='" + InvoiceID + "'" 
                        + ",`LocationID`='" + cu.getLocationId() +"'" 
                        + ",`DateRegistered`=UTC_TIMESTAMP()" 
                        + ",`DateRegistered_`=UTC_TIMESTAMP()" 
                        + ",`MinB4StaffNotify` ='" + MinB4StaffNotify + "'" 
                        + ",`StaffNotifySMS` ='" + escapeSql(StaffNotifySMS) + "'" 
                        + ",`StaffNotifyEmail`=" + StaffNotifyEmail + "" 
                        + ",`MinB4CustomerNotify` ='" + MinB4CustomerNotify + "'" 
                        + ",`CustomerNotifySMS` ='" + escapeSql(CustomerNotifySMS) + "'" 
                        + ",`CustomerNotifyEmail`=" + CustomerNotifyEmail + "" 
                    );

                    //get the inserted id
                    int insertID = db.getLastSequenceInsertId();
                    // Runs before the commit, so the submission log is part of the same
                    // transaction as the booking row.
                    logSubmission(request, db, cu);

                    // A false commit result is passed to throwError with the last database error,
                    // which skips the activity log and the success notice.
                    if(!db.commit())
                    {
                        throwError(db.getLastError());
                    }

                    // Logged only once the commit succeeds; the message carries the new ID and the
                    // CustomerID.
                    logActivity(request, cu, db, translate2(cu, "Registered")  + translate2(cu,cu.getApptLabel())+" "+ translate2(cu,"with") + " ID:"+insertID+ " " + translate2(cu,"for")+ " " + translate2(cu,cu.getCustomerLabel())+ ": " + CustomerID);


                    // For example, an insert ID of 42 gives a notice of the form "<appt label>
                    // with ID: 42  Registered".
                    cu.setNotice(cu.getApptLabel() +" "+ translateLabel(cu,"with") + " ID: "+ insertID +"  "+translateLabel(cu,"Registered"));

                }
                catch (SQLException E)
                {
                    // SQL failures are logged with the servlet name, while validation and other
                    // exceptions become the user-visible error on the next line.
                    logSqlError(db.getLastError(), E, cu, getServletName());
                }
                catch (Exception E) { cu.setError(E.getMessage());}
                // Runs after both success and failure, so the notice or the error stored on cu is
                // written into the reply.
                appendReply(r, cu, null);
                break;
            default:
                // The hidden rpMode 4 pair makes the submit take the save branch above.
                writeDataEntryForm(r, cu, scriptName, new String[]{"rpMode","4"});
                // The tab anchors' href values must match the pane ids built from scriptName plus
                // "tab1" or "tab2" for the tab switching to work.
                appendString(r, "<div id=\"" + scriptName + "tabul\" class=\"nav-tabs-custom\">" //app tabs
                    + "<ul  class=\"nav nav-tabs\">"
                    + "<li  class=\"active\"><a href=\"#" + scriptName + "tab1" + "\" data-toggle=\"tab\" aria-expanded=\"true\" class=\"noaclickevent\"><span>" + cu.getApptLabel() + "</span></a></li> "
                    + "<li ><a href=\"#" + scriptName + "tab2" + "\" data-toggle=\"tab\" class=\"noaclickevent\"><span>" + translateLabel(cu, "Reminders") + "</span></a></li> "
                    + "</ul> "
                    + "<div class=\"tab-content\">"
                    + "  <div id=\"" + scriptName + "tab1" + "\" class=\"tab-pane active\">");
                appendCustomerPicker(r, cu, db, scriptName, true, true);
                // The picker field names ServiceID and StaffID are the parameter names that the
                // save branch reads and requires.
                renderRequiredPopupPicker(r, cu, "servicepicker", "ServiceID", cu.getServiceLabel());
                renderRequiredPopupPicker(r, cu, "staffpicker", "StaffID", "Assigned " + cu.getStaffLabel());
                // The date/time field is prefilled from formatDateMinutes with the user's
                // time-zone offset and is marked required.
                renderDateTime(r, cu, "DateAppointment", formatDateMinutes(cu.timeZoneOffset), cu.getApptLabel() + " " + translateLabel(cu, "Date/Time"),true);
                // The browser enforces a 30-minute minimum in 30-minute steps, but the save branch
                // accepts any posted value.
                writeFormGroupField(r, cu, translateLabel(cu, "Duration(in Minutes)"),  "<input class=\"form-control\" name=\"DurationMinutes\" type=\"number\"    value=\"30\"  min=\"30\" step=\"30\"  /> \n");
                renderTextArea(r, cu, "Address", "", cu.getApptLabel() + " " + translateLabel(cu, " Address"), null, true, new String[]{"maxlength","200","rows","2"});
                renderIntegerInput(r, cu, "InvoiceID", "", cu.getInvoiceLabel() + "-ID");
                // New bookings default to the status text "Shown Interest".
                renderTextInput(r, cu, "Status", "Shown Interest", cu.getApptLabel() + " " + translateLabel(cu, "Status"));
                // The notes editor is a hidden textarea named ANotes, which is the parameter
                // sanitised into the ANotes literal on save.
                writeFormGroupField(r, cu, translateLabel(cu, "Notes"), "    <textarea id=\"" + scriptName + "body\" class=\"htmleditable\" name=\"ANotes\"  style=\"display:none\"></textarea>");

                //close tab 1, open tab 2
                appendString(r, "</div><div id=\"" + scriptName + "tab2" + "\" class=\"tab-pane\">");
                // The checkbox sends 1 when ticked and 0 when not, matching the remindStaff == 1
                // test, and it toggles the staff reminder block that follows.
                renderCheckboxWithScript(r, cu, "remindStaff", "1", "0", false, "Send reminder to assigned " + cu.getStaffLabel() + " minutes before " + cu.getApptLabel() + " time", "toggleDiv('" + scriptName + "remindstaff')");

                // Starts hidden, so the reminder fields show only after the checkbox toggles this
                // div.
                appendString(r, "<div id=\"" + scriptName + "remindstaff" + "\"  style=\"display:none;\">");
                // The browser defaults to 20 minutes, with a minimum of 10 and steps of 10.
                writeFormGroupField(r, cu, translateLabel(cu, "Minutes before") + " " + cu.getStaffLabel() + " " + translateLabel(cu, "is reminded"), "<input class=\"form-control\" name=\"MinB4StaffNotify\" type=\"number\"    value=\"20\"  min=\"10\" step=\"10\"  /> \n");
                renderTextArea(r, cu, "StaffNotifySMS", "", cu.getStaffLabel() + " " + translateLabel(cu, "Reminder SMS Message"), null, false, new String[]{"maxlength","200","rows","2"});
                writeFormGroupField(r, cu, cu.getStaffLabel() + " " + translateLabel(cu, "Reminder Email Message"), "    <textarea  class=\"htmleditable\" name=\"StaffNotifyEmail\"  style=\"display:none\"></textarea>");
                appendString(r, "</div>");
                appendString(r, "<hr/>");
                // This block is the customer counterpart of the staff reminder controls, bound to
                // remindCustomer and its own toggled div.
                renderCheckboxWithScript(r, cu, "remindCustomer", "1", "0", false, translateLabel(cu, "Send reminder to the") + " " + cu.getCustomerLabel() + " " + translateLabel(cu, "minutes before") + " " + cu.getApptLabel() + " " + translateLabel(cu, "time"), "toggleDiv('" + scriptName + "remindcustomer')");
                appendString(r, "<div id=\"" + scriptName + "remindcustomer" + "\"  style=\"display:none;\">");
                writeFormGroupField(r, cu, translateLabel(cu, "Minutes before") + " " + cu.getCustomerLabel() + " " + translateLabel(cu, "is reminded"), "<input class=\"form-control\" name=\"MinB4CustomerNotify\" type=\"number\"    value=\"20\"  min=\"10\" step=\"10\"  /> \n");
                renderTextArea(r, cu, "CustomerNotifySMS", "", cu.getCustomerLabel() + " " + translateLabel(cu, "Reminder SMS Message"), null, false, new String[]{"maxlength","200","rows","2"});
                writeFormGroupField(r, cu, cu.getCustomerLabel() + " " + translateLabel(cu, "Reminder Email Message"), "    <textarea  class=\"htmleditable\" name=\"CustomerNotifyEmail\"  style=\"display:none\"></textarea>");
                appendString(r, "</div>");
                // Closes the second tab pane, the tab-content container and the outer tab wrapper
                // opened at the start of this branch.
                appendString(r, "</div></div></div>");//reminders tabs
                writeDefaultFormControls(r, cu, scriptName);

                
                break;
        }
        // Every branch ends here, and the mode is passed along with the collected output and the
        // title.
        renderResponse(request, response, db, cu, translateLabel(cu,"Register") + " " + cu.getApptLabel(), r, mode);
    }


    

    @Override
    public String getServletInfo() {
        return "Servlet/Page ServiceBooking_Reg";
    }
}
