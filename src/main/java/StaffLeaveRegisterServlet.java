/*
 * Records a new staff leave request. With no posting mode, the servlet writes an empty entry form
 * whose hidden rpMode of 4 sends it back to the insert branch. Modes 4 and 5 insert the submitted
 * fields into staffleave together with the current user as WrittenBy, then report the generated
 * ID. Modes 1 to 3 add nothing, and in every mode the collected HTML is handed to renderResponse.
 */
import java.sql.PreparedStatement;
import java.sql.SQLException;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet(name = "Staff_Leave_Register", urlPatterns = { "/Staff_Leave_Register", "/Staff_Leave_Register.jsp" })
public class StaffLeaveRegisterServlet extends BaseServlet {

    @Override
    public void processRequest(HttpServletRequest request, HttpServletResponse response, MySqlDatabase db, UserContext userContext) {
        renderPage(request, response, userContext, db);
    	hasModuleAccess(request, userContext, db, "525",true);
		String sql;
		String scriptName = getScriptName(request);
		StringBuilder sb = new StringBuilder();
    	// The entry form posts 4, and 5 is handled the same way, while any other value shows the
    	// form.
    	int rpMode = getIntParam(request, "rpMode");
    	switch(rpMode) {
	    case 1:
	    case 2:
	    case 3:
	    	break;
	    
		    
		    
		case 4://post: process data entry form submitted...
	    case 5://post: process data entry form submitted...
	    	try{
	    		// The resubmission and entry-limit checks run before any field is read. If either
	    		// throws, nothing is inserted and the message becomes the page error.
	    		checkResubmission(request, db, userContext);
	    		
	    		enforceEntryLimit2(db, userContext, "`staffleave`", translateLabel(userContext, "Leave Request"));
	    		String StaffID = getHtmlEscapedParam(request, "StaffID");
	    		String DateOfRequest = getZonedDateParam(request, userContext, "DateOfRequest");
	    		String StartDate = getZonedDateParam(request, userContext, "StartDate");
	    		String EndDate = getZonedDateParam(request, userContext, "EndDate");
	    		String LeaveType = getHtmlEscapedParam(request, "LeaveType");
	    		String DaysAlreadyObserved = getHtmlEscapedParam(request, "DaysAlreadyObserved");
	    		String DaysRequested = getHtmlEscapedParam(request, "DaysRequested");
	    		String ReasonForLeave = getHtmlEscapedParam(request, "ReasonForLeave");
	    		String HOD_Supervisor_Remarks = getHtmlEscapedParam(request, "HOD_Supervisor_Remarks");

	    		// ID=NULL leaves the key for the table to assign, and WrittenBy comes from the
	    		// logged-in user rather than from the form.
	    		sql = "INSERT INTO `staffleave` set"
	    				+" `ID`=NULL"
	    				+",`StaffID`=?"
	    				+",`DateOfRequest`=?"
	    				+",`StartDate`=?"
	    				+",`EndDate`=?"
	    				+",`LeaveType`=?"
	    				+",`DaysAlreadyObserved`=?"
	    				+",`DaysRequested`=?"
	    				+",`ReasonForLeave`=?"
	    				+",`HOD_Supervisor_Remarks`=?"
				+",`WrittenBy`='" + userContext.getUserId() + "'";
	    		try (PreparedStatement ps = db.getConnection().prepareStatement(sql)) {
	    			// The order must follow the placeholders in sql: values[i] binds to parameter
	    			// i+1, so StaffID is 1 and HOD_Supervisor_Remarks is 9.
	    			String[] values = {StaffID, DateOfRequest, StartDate, EndDate, LeaveType, DaysAlreadyObserved, DaysRequested, ReasonForLeave, HOD_Supervisor_Remarks};
	    			for (int i = 0; i < values.length; i++) {
	    				ps.setString(i + 1, unescapeSingleQuotes(String.valueOf(values[i])));//stored as before: HTML-escaped, an absent value as the text null
	    			}
	    			ps.executeUpdate();
	    		}

	    		// Read right after the insert and before the logging calls, so the notice and the
	    		// activity log both report the new row's key.
	    		int id = db.getLastInsertId();
				
	    		// Reached only when the insert did not throw, so a failed insert is neither
	    		// recorded as a submission nor logged.
	    		logSubmission(request, db, userContext);
	    		logActivity(request, userContext, db, translate2(userContext, "Registered") + " " + translate2(userContext, "Leave Request") + " " + translate2(userContext, "with") + " ID:" + id);
	    		userContext.setNotice("Leave Request with ID:" + id +" Registered");
		    }catch(SQLException sqlEx){
				// SQL failures are logged with the last query the db object ran, and any other
				// exception becomes the user's error message.
				logSqlError(db.getLastQuery(), sqlEx, userContext, getServletName());
	    	}catch(Exception e){userContext.setError(e.getMessage());}
	    	// Writes whichever notice or error the try block left in userContext into the page.
	    	appendReply(sb, userContext, null);
	    	break;			
	    
		default:
			// The hidden rpMode of 4 routes the submitted form to the insert branch above.
			writeDataEntryForm(sb, userContext, scriptName, new String[]{"rpMode", "4"});
                renderRequiredPopupPicker(sb, userContext, "staffpicker", "StaffID", translateLabel(userContext, userContext.getStaffLabel()));
                renderDateSelectRequired(sb, userContext, "DateOfRequest", translateLabel(userContext, "Date of Request"));

                // The first option has an empty value, so the required attribute keeps the browser
                // from submitting until a type from 1 to 9 is chosen. These are the same numbers
                // the edit page marks as selected.
                writeFormGroupField(sb, userContext, "Leave Type",
                "<select name=\"LeaveType\" required >    <option value=\"\" >"+translateLabel(userContext, "Select")+"</option>"
                +"    <option value=\"1\" >"+translateLabel(userContext, "Annual")+"</option>"
                +"    <option value=\"2\" >"+translateLabel(userContext, "Sick")+"</option>"
                +"    <option value=\"3\" >"+translateLabel(userContext, "Maternity")+"</option>"
                +"    <option value=\"4\" >"+translateLabel(userContext, "Paternity")+"</option>"
                +"    <option value=\"5\" >"+translateLabel(userContext, "Casual")+"</option>"
                +"    <option value=\"6\" >"+translateLabel(userContext, "Vacation")+"</option>"
                +"    <option value=\"7\" >"+translateLabel(userContext, "Compensational")+"</option>"
                +"    <option value=\"8\" >"+translateLabel(userContext, "Compassionate")+"</option>"
                +"    <option value=\"9\" >"+translateLabel(userContext, "Others")+"</option>"
                +"    \n"
                +"</select>");
            renderIntegerInput(sb, userContext, "DaysRequested", "", translateLabel(userContext, "Leave Days Requested"), true);
            // DaysRequested starts blank while DaysAlreadyObserved starts at 0, whereas the edit
            // page fills both from the stored row.
            renderIntegerInput(sb, userContext, "DaysAlreadyObserved", "0", translateLabel(userContext, "Leave Days Initialy/Already Observed"), true);

            renderDateDropdown(sb, userContext, "StartDate", "-1", "", translateLabel(userContext, "Leave Start Date"), true);
            renderDateDropdown(sb, userContext, "EndDate", "-1", "", translateLabel(userContext, "Leave End Date"), true);

            // The 150-character maxlength is applied by the browser, matching the limit on the
            // edit page.
            renderTextArea(sb, userContext, "ReasonForLeave", "", translateLabel(userContext, "Reason For Leave"), null, true, new String[]{ "rows", "3", "maxlength", "150"});
            renderTextArea(sb, userContext, "HOD_Supervisor_Remarks", "", translateLabel(userContext, "HOD/Supervisors Remarks"), null, true, new String[]{ "rows", "3", "maxlength", "150"});

			writeDefaultFormControls(sb, userContext, scriptName);
			break;
    	}//end switch
    	renderResponse(request, response, db, userContext, translateLabel(userContext, "Register Leave Request"), sb, rpMode);
    }

	@Override
	public String getServletInfo() {
		return "Servlet/Page Staff_Leave_Register";
	}



}
