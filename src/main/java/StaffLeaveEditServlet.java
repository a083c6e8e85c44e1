/*
 * Lets a user change a staff leave request that is still unprocessed, that is, whose
 * ApprovalStatus is 0. The rpMode parameter picks the branch. By default the servlet loads the row
 * with the given ID and writes an edit form prefilled from it. That form's hidden rpMode of 5
 * sends the submission back to the update branch, which rewrites the nine editable columns of the
 * same row, logs the change and sets a notice. Modes 1 to 3 add nothing to the page, and every
 * branch ends by handing the collected HTML to renderResponse.
 */
import java.sql.PreparedStatement;
import java.sql.SQLException;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet(name = "Staff_Leave_Edit", urlPatterns = { "/Staff_Leave_Edit", "/Staff_Leave_Edit.jsp" })
public class StaffLeaveEditServlet extends BaseServlet {

    @Override
    public void processRequest(HttpServletRequest request, HttpServletResponse response, MySqlDatabase db, UserContext userContext) {
        renderPage(request, response, userContext, db);
    	hasModuleAccess(request, userContext, db, "525",true);
        QueryResult rs;
		String sql;
		String scriptName = getScriptName(request);
		StringBuilder sb = new StringBuilder();
    	// The edit form posts 5, so modes 4 and 5 share the update path and any other value falls
    	// to the form.
    	int rpMode = getIntParam(request, "rpMode");
    	switch(rpMode) {
	    case 1:
	    case 2:
	    case 3:
	    	break;
	    
	    case 4://post
	    case 5://edit : process returned update data submitted
	    	
	    	try{
	    		// Runs before any field is read, so if it throws, the update is skipped and the
	    		// message reaches the user through the generic catch below.
	    		checkResubmission(request, db, userContext);
	    		// ID passes through getIntParam, so only its integer text is joined into the WHERE
	    		// clause; every other field travels as a bound parameter.
	    		String ID = String.valueOf(getIntParam(request, "ID"));
	    		String StaffID = getHtmlEscapedParam(request, "StaffID");
	    		String DateOfRequest = getZonedDateParam(request, userContext, "DateOfRequest");
	    		String StartDate = getZonedDateParam(request, userContext, "StartDate");
	    		String EndDate = getZonedDateParam(request, userContext, "EndDate");
	    		String LeaveType = getHtmlEscapedParam(request, "LeaveType");
	    		String DaysAlreadyObserved = getHtmlEscapedParam(request, "DaysAlreadyObserved");
	    		String DaysRequested = getHtmlEscapedParam(request, "DaysRequested");
	    		String ReasonForLeave = getHtmlEscapedParam(request, "ReasonForLeave");
	    		String HOD_Supervisor_Remarks = getHtmlEscapedParam(request, "HOD_Supervisor_Remarks");

	    		// The ApprovalStatus condition repeats the one used when the form was loaded, so a
	    		// request processed between showing the form and submitting it is matched by no
	    		// row and left unchanged.
	    		sql = "update `staffleave`  set"
	    				+ "`StaffID`=?"
	    				+",`DateOfRequest`=?"
	    				+",`StartDate`=?"
	    				+",`EndDate`=?"
	    				+",`LeaveType`=?"
	    				+",`DaysAlreadyObserved`=?"
	    				+",`DaysRequested`=?"
	    				+",`ReasonForLeave`=?"
	    				+",`HOD_Supervisor_Remarks`=?"
				+" where `ID`="+ID
				+" and  `ApprovalStatus`=0 ";//only unprocessed leave
	    		try (PreparedStatement ps = db.getConnection().prepareStatement(sql)) {
	    			// The order must follow the placeholders in sql: values[i] binds to parameter
	    			// i+1, so StaffID is 1 and HOD_Supervisor_Remarks is 9.
	    			String[] values = {StaffID, DateOfRequest, StartDate, EndDate, LeaveType, DaysAlreadyObserved, DaysRequested, ReasonForLeave, HOD_Supervisor_Remarks};
	    			for (int i = 0; i < values.length; i++) {
	    				ps.setString(i + 1, unescapeSingleQuotes(String.valueOf(values[i])));//stored as before: HTML-escaped, an absent value as the text null
	    			}
	    			ps.executeUpdate();
	    		}
                // Reached only when the update did not throw, so a failed save is neither recorded
                // as a submission nor logged as activity.
                logSubmission(request, db, userContext);
	    		logActivity(request, userContext, db, translate2(userContext, "Updated") + " " + translate2(userContext, "Leave-Request") + " " + translate2(userContext, "with") + " ID:" + ID);
	    		userContext.setNotice("Specified Leave-Request with ID:" + ID+" Updated");
	    	}catch(SQLException sqlEx){
				// SQL failures are logged with the last query the db object ran, and any other
				// exception becomes the user's error message.
				logSqlError(db.getLastQuery(), sqlEx, userContext, getServletName());
	    	}catch(Exception e){userContext.setError(e.getMessage());}
	    	// Writes whichever notice or error the try block left in userContext into the page.
	    	appendReply(sb, userContext, null);
	    	break;
	    
	    default://edit
	    	
	    	String ID = String.valueOf(getIntParam(request, "ID"));
	    	// Only unprocessed rows are loaded, so an approved or cancelled request cannot be
	    	// opened for editing.
	    	sql = "SELECT * FROM `staffleave`" 
	    			+" where  `ApprovalStatus`=0"//only unprocessed leave
	    			+" and `ID`="+ID;
	    	rs = db.query(sql);rs.next();
	    	// A blank ID after next() is how this branch detects that no unprocessed row matched.
	    	if(isBlank(rs.getString("ID"))){
	    		userContext.setError("Leave-Request item not found or has been approved/canceled thus edit not allowed");
	    		appendMessages(sb, userContext);
	    		rs.close();
	    		finishResponse(response, sb);
	    		
	    	}
	    	// The hidden rpMode of 5 routes the submitted form to the update branch above.
	    	writeDataEntryForm(sb, userContext, scriptName, new String[]{"rpMode", "5"});
						
	    	renderReadonlyInput(sb, userContext, "ID", rs.getString("ID"), "Leave-Request -ID",scriptName+"_ID");
	    	// The picker is labelled with the title getStaffTitle returns for the stored numeric
	    	// StaffID.
	    	renderPopupPicker(sb, userContext, "staffpicker", "StaffID", rs.getString("StaffID"), translateLabel(userContext, userContext.getStaffLabel()), true, true, userContext.getStaffTitle(rs.getInt("StaffID")));
	    	renderDateDropdown(sb, userContext, "DateOfRequest", rs.getString("DateOfRequest"), "", translateLabel(userContext, "Date of Request"), true);
	    	// The option whose value equals the stored LeaveType is marked selected, for example a
	    	// stored 3 selects Maternity. A value outside 1 to 9 marks none, and the browser then
	    	// shows the first option.
	    	writeFormGroupField(sb, userContext, "Leave Type",
	    			"<select name=\"LeaveType\" required >    <option value=\"1\" "+(rs.getInt("LeaveType")==1? " selected":"")+" >"+translateLabel(userContext, "Annual")+"</option>"
                    +"    <option value=\"2\" "+(rs.getInt("LeaveType")==2? " selected":"")+">"+translateLabel(userContext, "Sick")+"</option>"
                    +"    <option value=\"3\" "+(rs.getInt("LeaveType")==3? " selected":"")+">"+translateLabel(userContext, "Maternity")+"</option>"
                    +"    <option value=\"4\" "+(rs.getInt("LeaveType")==4? " selected":"")+">"+translateLabel(userContext, "Paternity")+"</option>"
                    +"    <option value=\"5\" "+(rs.getInt("LeaveType")==5? " selected":"")+">"+translateLabel(userContext, "Casual")+"</option>"
                    +"    <option value=\"6\" "+(rs.getInt("LeaveType")==6? " selected":"")+">"+translateLabel(userContext, "Vacation")+"</option>"
                    +"    <option value=\"7\" "+(rs.getInt("LeaveType")==7? " selected":"")+">"+translateLabel(userContext, "Compensational")+"</option>"
                    +"    <option value=\"8\" "+(rs.getInt("LeaveType")==8? " selected":"")+">"+translateLabel(userContext, "Compassionate")+"</option>"
                    +"    <option value=\"9\" "+(rs.getInt("LeaveType")==9? " selected":"")+">"+translateLabel(userContext, "Others")+"</option>"
                    +"    \n"
                    +"</select>");
	    	renderIntegerInput(sb, userContext, "DaysRequested", rs.getString("DaysRequested"), translateLabel(userContext, "Leave Days Requested"), true);
	    	renderIntegerInput(sb, userContext, "DaysAlreadyObserved", rs.getString("DaysAlreadyObserved"), translateLabel(userContext, "Leave Days Initialy/Already Observed"), true);
			
	    	renderDateDropdown(sb, userContext, "StartDate", rs.getString("StartDate"), "", translateLabel(userContext, "Leave Start Date"), true);
	    	renderDateDropdown(sb, userContext, "EndDate", rs.getString("EndDate"), "", translateLabel(userContext, "Leave End Date"), true);
			
	    	// The 150-character maxlength is applied by the browser, the same as on the register
	    	// page.
	    	renderTextArea(sb, userContext, "ReasonForLeave", rs.getString("ReasonForLeave"), translateLabel(userContext, "Reason For Leave"), null, true, new String[]{ "rows", "3", "maxlength", "150"});
	    	renderTextArea(sb, userContext, "HOD_Supervisor_Remarks", rs.getString("HOD_Supervisor_Remarks"), translateLabel(userContext, "HOD/Supervisors Remarks"), null, true, new String[]{ "rows", "3", "maxlength", "150"});

	    	writeDefaultFormControls(sb, userContext, scriptName);
	    	// Closed only after the last rs.getString call, since every field above reads from the
	    	// open result.
	    	rs.close();
	    	
	    	break;
    	}
    	renderResponse(request, response, db, userContext, translateLabel(userContext, "Edit")+" " +translateLabel(userContext, "Leave-Request"), sb, rpMode);
    }

	@Override
	public String getServletInfo() {
		return "Servlet/Page Staff_Leave_Edit";
	}



}
