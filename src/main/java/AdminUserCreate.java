/*
 * Serves both the form for registering a new user account tied to an existing staff record and the
 * handling of that form's submission. processRequest switches on the rpMode parameter. Any value
 * other than 1 to 5 builds the form into BufForm. Modes 4 and 5 validate the posted fields, check
 * a user-count limit and insert rows into users, users_pw and users_cust. Modes 1 to 3 add
 * nothing. Every path ends in renderResponse with whatever BufForm holds, so the buffer is the
 * only state the branches share.
 */
import java.security.SecureRandom;
import java.sql.SQLException;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Both the plain path and the .jsp path reach this same servlet.
 */
@WebServlet(name = "Admin_UserCreate", urlPatterns = {"/Admin_UserCreate", "/Admin_UserCreate.jsp"})
public class AdminUserCreate extends BaseServlet {
	

	// Runs the page setup and module check first, then picks a branch from rpMode and always
	// finishes with renderResponse.
	@Override
	public void processRequest(HttpServletRequest request, HttpServletResponse response, MySqlDatabase db, UserContext userContext) {
		renderPage(request, response, userContext, db);
		// Module ids 20 and 22 are passed as one comma-separated string; what a failed check does
		// depends on this helper and its true flag.
		hasAnyModuleAccess(request, userContext, db, "20,22", true);
		String scriptName = this.getScriptName(request);
		StringBuilder BufForm = new StringBuilder();

		int rpmode = this.getIntParam(request, "rpMode");

		switch (rpmode) {

			// Modes 1 to 3 leave BufForm empty, so the response carries only the title and
			// whatever renderResponse itself adds.
			case 1:
			case 2:
			case 3:
				break;

			// Any rpMode outside 1 to 5 builds the form. The rpMode/4 pair handed to
			// writeSearchBox matches the save case 4 below.
			default:

				this.writeSearchBox(BufForm, userContext, scriptName, new String[]{"rpMode", "4"});
				
				
				// Shown for information only. The save branch hashes its own constant pw, so the
				// two values must be changed together.
				writeFormGroupField(BufForm, userContext, "Default Password", "admin");
				
				

				// The save branch throws when StaffID comes back blank.
				this.renderRequiredPopupPicker(BufForm, userContext, "staffpicker", "StaffID", this.translateLabel(userContext, userContext.getStaffLabel()), new String[0]);

				// The save branch tests the same setting, so the restriction fields are only read
				// back when they were rendered.
				if (userContext.getSettingInt("TimeRestrictedAccess") == 1) {
					this.renderTimeRange(BufForm, userContext, "System Access Time", "AccessStartTime", "", "AccessEndTime", "", true);
					
					 
					
					// The checkboxes have no name attribute, so only the hidden AccessDays input
					// is submitted. The script joins the checked values in page order: with Monday
					// and Friday ticked, AccessDays becomes "0,4", since Monday is 0 and Sunday is
					// 6.
					writeFormGroupField(BufForm, userContext, this.translateLabel(userContext, "System Access Days"), true
							, "<table class=\"table table-condensed table-striped\" id=\"" + scriptName + "AccessDaysContainer\">"
							+ "<tr><td>" + this.translateLabel(userContext, "Mondays") + "</td><td>"
							+ "<input onchange='" + scriptName + "AccessDays_changed(this)' class='acd_c' type='checkbox' value='0'>"
							+ "</td></tr>"
							+ "<tr><td>" + this.translateLabel(userContext, "Tuesdays") + "</td><td>"
							+ "<input onchange='" + scriptName + "AccessDays_changed(this)' class='acd_c' type='checkbox' value='1'>"
							+ "</td></tr>"
							+ "<tr><td>" + this.translateLabel(userContext, "Wednessdays") + "</td><td>"
							+ "<input onchange='" + scriptName + "AccessDays_changed(this)' class='acd_c' type='checkbox' value='2'>"
							+ "</td></tr>"
							+ "<tr><td>" + this.translateLabel(userContext, "Thursdays") + "</td><td>"
							+ "<input onchange='" + scriptName + "AccessDays_changed(this)' class='acd_c' type='checkbox' value='3'>"
							+ "</td></tr>"
							+ "<tr><td>" + this.translateLabel(userContext, "Fridays") + "</td><td>"
							+ "<input onchange='" + scriptName + "AccessDays_changed(this)' class='acd_c' type='checkbox' value='4'>"
							+ "</td></tr>"
							+ "<tr><td>" + this.translateLabel(userContext, "Saturdays") + "</td><td>"
							+ "<input onchange='" + scriptName + "AccessDays_changed(this)' class='acd_c' type='checkbox' value='5'>"
							+ "</td></tr>"
							+ "<tr><td>" + this.translateLabel(userContext, "Sundays") + "</td><td>"
							+ "<input onchange='" + scriptName + "AccessDays_changed(this)' class='acd_c' type='checkbox' value='6'>"
							+ "</td></tr>"
							+ "</table>"
							+ "<input id='" + scriptName + "AccessDays' name=\"AccessDays\" type='hidden' />"
							+ "<script>  function " + scriptName + "AccessDays_changed(caller){var accessdata=''; "
							+ "$('.acd_c:checked',$('#" + scriptName + "AccessDaysContainer')).each(function(){ if(accessdata=='') accessdata=this.value; else accessdata+=','+this.value;  }); "
							+ "$$('" + scriptName + "AccessDays').value=accessdata;}</script>"
							);
					
					// Collects suggestions from up to 5 distinct IPs in the current user's
					// activity log, newest first.
					String iplist = "";
					QueryResult IPRS = db.executeQuery("select distinct `IP` from `act_log` where `UserID`=" + userContext.getUserId() + " order by `DateTime` desc limit 5");
					while (IPRS.next()) {
						String ipcreat = IPRS.getString("IP");
						String[] ipbits = ipcreat.split("\\.");
						// An IP with exactly two dot parts passes the length test but fails on
						// ipbits[2]. The catch then skips that row silently.
						try {
							if (ipbits.length > 1) {
								ipcreat = IPRS.getString("IP") + "," + IPRS.getString("IP") + "/29" + ","
										+ IPRS.getString("IP") + "/28" + ","
										+ IPRS.getString("IP") + "/27" + ","
										+ ipbits[0] + "." + ipbits[1] + "." + ipbits[2] + ".0/24" + ",";
								if (iplist.isEmpty()) {
									iplist = ipcreat;
								} else {
									iplist += "," + ipcreat;
								}
							}
						} catch (Exception ex) {
						}
					}
					this.writeFormGroupStart(BufForm, userContext, this.translateLabel(userContext, "Allowed IP Addresses"), false);
					this.appendString(BufForm,
							"<div class=\"callout callout-info\">"
							+ "          <p> In each box below, you may enter either a single IP address  or a subnet<br/> Beside each box is a list of the last 5 used IP addresses and subnets </p></div><table class=\"table table-condensed table-striped\" >");
					this.appendString(BufForm, "<tr><td>1</td><td style='width: 96%;height: 35px;'>");
					// Each of the five boxes gets the same comma-separated suggestion list and
					// accepts at most 35 characters.
					this.renderIpInput(BufForm, userContext, "IP1", "", iplist, ",", false, new String[]{"maxlength", "35"});
					this.appendString(BufForm, "</td></tr><tr><td>2</td><td style='width: 96%;height: 35px;'>");
					this.renderIpInput(BufForm, userContext, "IP2", "", iplist, ",", false, new String[]{"maxlength", "35"});
					this.appendString(BufForm, "</td></tr><tr><td>3</td><td style='width: 96%;height: 35px;'>");
					this.renderIpInput(BufForm, userContext, "IP3", "", iplist, ",", false, new String[]{"maxlength", "35"});
					this.appendString(BufForm, "</td></tr><tr><td>4</td><td style='width: 96%;height: 35px;'>");
					this.renderIpInput(BufForm, userContext, "IP4", "", iplist, ",", false, new String[]{"maxlength", "35"});
					this.appendString(BufForm, "</td></tr><tr><td>5</td><td style='width: 96%;height: 35px;'>");
					this.renderIpInput(BufForm, userContext, "IP5", "", iplist, ",", false, new String[]{"maxlength", "35"});
					this.appendString(BufForm, "</td></tr></table>");
					 this.writeFormGroupEnd(BufForm, userContext);
					
					// devlist starts as a single space, so isEmpty is never true here and every
					// name is appended after a comma. Two rows, A and B, give " ,A,B".
					String devlist =" ";
					QueryResult DVRS = db.executeQuery("select distinct `SystemName` from `act_log` where `UserID`=" + userContext.getUserId() + " order by `DateTime` desc limit 5");
					while(DVRS.next()){
						if (devlist.isEmpty()) {
							devlist = DVRS.getString("SystemName");
						} else {
							devlist += "," + DVRS.getString("SystemName");
						}
					}
					
					// The table opened in this field's content is completed by the appends below
					// and closed off by writeFormGroupEnd.
					writeFormGroupField(BufForm, userContext, this.translateLabel(userContext, "Allowed Devices(browsers)"), false
							, "<div class=\"callout callout-info\">"
							+ "          <p> Each list below has the last 5 used devices/browsers. You may select any </p></div><table class=\"table table-condensed table-striped\" >"
							+ "<tr><td>1</td><td style='width: 96%;height: 35px;'>");
					// Device entries accept up to 100 characters, and each box offers the same
					// recent device list.
					this.renderDeviceInput(BufForm, userContext, "DV1", "", false, devlist,  new String[]{"maxlength", "100"});
					this.appendString(BufForm, "</td></tr><tr><td>2</td><td style='width: 96%;height: 35px;'>");
					this.renderDeviceInput(BufForm, userContext, "DV2", "", false, devlist,  new String[]{"maxlength", "100"});
					this.appendString(BufForm, "</td></tr><tr><td>3</td><td style='width: 96%;height: 35px;'>");
					this.renderDeviceInput(BufForm, userContext, "DV3", "", false, devlist,  new String[]{"maxlength", "100"});
					this.appendString(BufForm, "</td></tr><tr><td>4</td><td style='width: 96%;height: 35px;'>");
					this.renderDeviceInput(BufForm, userContext, "DV4", "", false, devlist,  new String[]{"maxlength", "100"});
					this.appendString(BufForm, "</td></tr><tr><td>5</td><td style='width: 96%;height: 35px;'>");
					this.renderDeviceInput(BufForm, userContext, "DV5", "", false, devlist,  new String[]{"maxlength", "100"});
					this.appendString(BufForm, "</td></tr></table>");
					 this.writeFormGroupEnd(BufForm, userContext);
				}

				// The value the save branch reads as Access. The predefined-privilege select
				// overwrites it, so it starts as a single space.
				this.appendString(BufForm, "       <input name=\"Access\" id=\"" + scriptName + "Access\" type=\"hidden\" value=\" \" />");

				this.appendString(BufForm, "<hr/>");

				this.appendString(BufForm, "    <div class=\"scrolldiv\" id=\"" + scriptName + "garntedpri" + "\">");
				this.appendString(BufForm, "<h3 class=\"header left\">" + this.translateLabel(userContext, "Granted Privileges  ") + "</h3>");

				this.writeFormGroupStart(BufForm, userContext, this.translateLabel(userContext, "You may select Pre-Defined Privileges"));

				// On change, denyall('acc') is called, the selected option's code attribute is
				// copied into the hidden Access field, and init is re-run.
				this.appendString(BufForm, "<select class=\"form-control\" name=\"PreDefinedPriv\""
						+ " onchange=\"pU.ps." + scriptName + ".denyall('acc');$$('" + scriptName + "Access').value=getcomboattr(this,'code');"
						+ "pU.ps." + scriptName + ".init();\" >");

				// Both leading options have value 0 and an empty code. Picking either one empties
				// Access and saves AccessGroupID as 0.
				this.appendString(BufForm, "       <option value=\"0\" code=\"\">" + this.translateLabel(userContext, "Select") + "</option>");
				this.appendString(BufForm, "       <option value=\"0\" code=\"\">" + this.translateLabel(userContext, "No Privilege") + "</option>");
				// Only privilege templates whose UserID is the current user are offered.
				QueryResult predef = db.executeQuery("SELECT * FROM `prepriv` where `UserID`=" + userContext.getUserId());

				while (predef.next()) {
					this.appendString(BufForm, "<option code=\"" + predef.getString("Modules") + "\" value=\"" + predef.getString("ID") + "\" >" + predef.getString("Description") + "</option>");
				}

				this.appendString(BufForm, "    </select>");

				 this.writeFormGroupEnd(BufForm, userContext);

				AccessPrivilegeWriter.writeAccessPanel(BufForm, userContext, scriptName, db);

				this.appendString(BufForm, "   \n</div>");

				 this.writeDefaultFormControls(BufForm, userContext, scriptName);
				break;

			// Both modes run the same save logic and then write the reply.
			case 4:
			case 5:

				try {
					
					// Runs before serverConfig is read for maxallowedusers below.
					loadConfiguration(request, db, userContext);
					this.enforceEntryLimit(db,userContext, 1, "`users`", userContext.getUserLabel());
					

					//limit by package users
					QueryResult rs = db.executeQuery(" select count(*) as `data` from `users` ");
					rs.next();
					
					// When the limit is above 1, up to 50% over it is tolerated. A limit of 10
					// gives 15, and 3 gives Math.round(4.5) = 5. A limit of 1 stays 1, and 0 or
					// less turns the check off.
					int maxusersallowed=this.parseIntSafe(userContext.serverConfig.getProperty("maxallowedusers"));
					int overusersmax=maxusersallowed;
					if(maxusersallowed >1)
						overusersmax=(int) Math.round(maxusersallowed+(maxusersallowed *.5));
					
					// Uses >=, so with a limit of 10 the insert is refused once 15 rows already
					// exist.
					if (maxusersallowed > 0 && (rs.getInt("data") >= overusersmax)) {
						
						this.throwException("New " + userContext.getUserLabel() + " cannot be registered because you have reached the Maximum Allowed " + userContext.getUserLabel() + "(s)"
						+ " for your account, which is: " + maxusersallowed 
						+"<br/> You can order for a license that allows  more " + userContext.getUserLabel() + " account creation"
						 +( isWeb ? "<br/><a class='btn btn-primary' href='OnlineLicenseDetails'>" + this.translateLabel(userContext,"Get More Users License") + "</a>" : ""));
						
					}

					String staffid = this.getHtmlEscapedParam(request, "StaffID");
					String pw = "admin";
					String Access = this.getHtmlEscapedParam(request, "Access");
					int PreDefinedPriv = this.getAbsIntValue(request, "PreDefinedPriv");
					// These hold bare SQL NULL literals. When restrictions are enabled, each value
					// is replaced by a quoted string, and the insert concatenates them without
					// adding quotes of its own.
					String ASTime = "NULL";
					String AETime = "NULL";
					String AccessDays = "NULL";
					String AccessIPs = "NULL";
					String AccessDevices = "NULL";

					if (userContext.getSettingInt("TimeRestrictedAccess") == 1) {
						ASTime = "'" + this.getZonedTimeParam(request, userContext, "AccessStartTime") + "'";
						AETime = "'" + this.getZonedTimeParam(request, userContext, "AccessEndTime") + "'";
						AccessDays = "'" +this.getHtmlEscapedParam(request, "AccessDays") + "'";
						
						String IP1=this.getHtmlEscapedParam(request, "IP1");
						String IP2=this.getHtmlEscapedParam(request, "IP2");
						String IP3=this.getHtmlEscapedParam(request, "IP3");
						String IP4=this.getHtmlEscapedParam(request, "IP4");
						String IP5=this.getHtmlEscapedParam(request, "IP5");

						// An empty IP1 leaves a leading comma. With IP2 = a and IP4 = b the list
						// is ",a,b", and trimChar is then applied with ','.
						String iplist="";
						if(!IP1.isEmpty()) iplist=IP1;
						if(!IP2.isEmpty()) iplist+=","+IP2;
						if(!IP3.isEmpty()) iplist+=","+IP3;
						if(!IP4.isEmpty()) iplist+=","+IP4;
						if(!IP5.isEmpty()) iplist+=","+IP5;
						if(!iplist.isEmpty()){
							iplist=this.trimChar(iplist,',');
							AccessIPs="'"+ iplist+"'";
						}
						
						String DV1=this.getHtmlEscapedParam(request, "DV1");
						String DV2=this.getHtmlEscapedParam(request, "DV2");
						String DV3=this.getHtmlEscapedParam(request, "DV3");
						String DV4=this.getHtmlEscapedParam(request, "DV4");
						String DV5=this.getHtmlEscapedParam(request, "DV5");

						// Built the same way as the IP list, from the five device fields.
						String dvlist="";
						if(!DV1.isEmpty()) dvlist=DV1;
						if(!DV2.isEmpty()) dvlist+=","+DV2;
						if(!DV3.isEmpty()) dvlist+=","+DV3;
						if(!DV4.isEmpty()) dvlist+=","+DV4;
						if(!DV5.isEmpty()) dvlist+=","+DV5;
						
						if(!dvlist.isEmpty()){
							dvlist=this.trimChar(dvlist,',');
							AccessDevices="'"+ dvlist+"'";
						}
						
						
					
					}

					// Required-field checks run only after the user-count limit has passed.
					if (this.isBlank(staffid)) {
						throw new Exception(userContext.getStaffLabel() + "ID not provided");
					}
					if (this.isBlank(Access)) {
						throw new Exception("Privileges not specified");
					}

					// Exactly one staff row must match. Unless the user has access id 20, the
					// match is also limited to the user's own location.
					String q1 = "select `MobileNumber` from `staff` where `ID`='" + staffid + "'";

					if (!userContext.hasAccessId(20)) {
						q1 += " and `LocationID`=" + userContext.getLocationId();
					}

					int rows = db.rowCount(db.executeQuery(q1));
					if (rows != 1) {
						this.throwException(userContext.getStaffLabel() + "ID: " + staffid + " not found or not in your " + userContext.getOfficeLocationLabel());
					}

					// The requested privileges go through intersectAccess, and the result X is
					// stored framed as "0:X:".
					Access = userContext.intersectAccess(Access);
					Access = "0" + ":" + Access + ":";

					// UID is NULL so the table assigns it. getLastInsertId then returns that id
					// for the dependent inserts.
					String Q = " INSERT INTO `users` set `UID` =NULL,`StaffID`='" + staffid + "' "
							+ ",`Access`='" + Access + "'"
							+ ",`AccessGroupID`='" + PreDefinedPriv + "'"
							+ ",`DateUACreated`=UTC_TIMESTAMP(),`UACreatedBy`='" + userContext.getUserId() + "'"
							+ ",`AccessStartTime`=" + ASTime + ""
							+ ",`AccessEndTime`=" + AETime + ""
							+ ",`AccessDays`=" + AccessDays + " "
							+ ",`AccessIPs`= " + AccessIPs + ""
							+ ",`AccessDevices`= " + AccessDevices + "";

					db.executeUpdate(Q);

					int newid = db.getLastInsertId();

					// A fresh random seed per account. MySQL computes the stored hash as sha2-256
					// over sha1(sha1(pw)) joined with sha1(seed+pw+seed), and Sa keeps that second
					// sha1 value.
					long seed = new SecureRandom().nextLong();
					Q = "INSERT INTO `users_pw` set `UID` =" + newid + ""
							+ ",`Password`=sha2(concat(sha1(sha1('" + pw + "')),sha1('" + seed + pw + seed + "')),256)"
							+ ",`Sa` =sha1('" + seed + pw + seed + "')";

					db.executeUpdate(Q);

					// Creates the companion row keyed by the same id.
					db.executeUpdate("INSERT INTO `users_cust` (`ID`) VALUES (" + newid + " )");

					// Logging runs only after all three inserts have succeeded.
					this.logSubmission(request, db, userContext);
					this.logActivity(request, userContext, db, this.translate2(userContext, "Registered") + " " + this.translate2(userContext, userContext.getUserLabel()) + " " + this.translate2(userContext, "with") + " ID:" + newid);

					// The notice includes a script that refreshes the userpicker popup so the new
					// account shows up.
					userContext.setNotice(""
							+ userContext.getUserLabel() + " account with ID: " + newid + "  registered"
							+ "<script> pU.refreshPop('userpicker');</script>");

				} catch (SQLException ex) {
					// Database failures are logged along with db.getLastError.
					this.logSqlError(db.getLastError(), ex, userContext, this.getServletName());
				} catch (Exception ex) {
					// Validation failures, such as a blank StaffID or blank Access, are shown to
					// the user as the error message.
					userContext.setError(ex.getMessage());
				}

				// Writes the notice or the error into BufForm for the save modes.
				this.appendReply(BufForm, userContext, null);
				break;

		}
		// The page title is "Register" followed by the user label, and rpmode is passed on to the
		// renderer.
		this.renderResponse(request, response, db, userContext, this.translateLabel(userContext, "Register") + " " + userContext.getUserLabel(), BufForm,rpmode);
		
	}
	
	// Returns a fixed descriptive string naming this page.
	@Override
	public String getServletInfo() {
		return "Servlet/Page Admin_UserCreate";
	}


}
