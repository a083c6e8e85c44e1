/*
 * Handles a staff-record edit page that both renders the edit form and saves the submitted
 * changes. processRequest reads the integer parameter rpMode: modes 4 and 5 save the posted form,
 * and any value other than 1 through 5 loads one staff row and renders a tabbed form for it. The
 * form posts back with rpMode 5 as multipart/form-data, so a rendered page's submit lands in the
 * save branch. Both the save and the form use the caller's access id 172 and location: without
 * 172, reads and writes are limited to the caller's own location. Text values are joined into SQL
 * strings through escapeSqlString.
 */
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.annotation.MultipartConfig;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Multipart handling is needed because the form is posted as multipart/form-data for the photo
 * upload. Parts over 2 MB are buffered to disk, a single file may be at most 10 MB, and a whole
 * request at most 50 MB.
 */
@MultipartConfig(fileSizeThreshold = 1024 * 1024 * 2, maxFileSize = 1024 * 1024 * 10, maxRequestSize = 1024 * 1024 * 50) // 50MB

@WebServlet(name = "Admin_StaffEdit", urlPatterns = {"/Admin_StaffEdit",
    "/Admin_StaffEdit.jsp"})
public class StaffEditServlet extends BaseServlet {


	@Override
    public void processRequest(HttpServletRequest request, HttpServletResponse response, MySqlDatabase database, UserContext userContext)  {
    // The page is rendered first, then the module access check runs with the id list "172,174" and
    // a true flag.
    renderPage(request, response,userContext,database);
    hasAnyModuleAccess(request,userContext,database,"172,174", true);
    // The script name is the form's target and the prefix for every element id below, such as the
    // tab ids and the payroll table id.
    String MyName = getScriptName(request);
	String ID = "";
        // rpMode chooses the branch. A value outside 1 to 5, such as a first visit without the
        // parameter, falls to the default branch that builds the form.
        int rpMode = getIntParam(request,"rpMode");
        StringBuilder reply = new StringBuilder();
         switch (rpMode) {
             // These modes add nothing to reply, so renderResponse at the end gets an empty body.
             case 1, 2, 3 -> {
             }
             case 4, 5 -> {
//              --- Submitting edited Staff 
                 try {
                     // The resubmission check runs before any value is read; logSubmission is
                     // called only after both updates succeed.
                     checkResubmission(request,database,userContext);
                     int LocationID;
                     //only users with access 172 can switch the account location
                     if (userContext.hasAccessId(172)) {
                         LocationID = getAbsIntValue(request,"LocationID");
                     } else {
                         LocationID = userContext.getLocationId();
                     }
                     // A zero location, such as an editor with 172 who posts LocationID 0, falls
                     // back to the editor's own location, so the row is never saved with location
                     // 0.
                     if (LocationID==0)  {
                         LocationID =userContext.getLocationId();}
                     // ID is kept as the digits of an integer, so it can be parsed below and
                     // placed unquoted in both WHERE clauses.
                     ID = getAbsIntValue(request,"ID") +"";
                     
                   //account 1 always stays at location 1
                     
                     if ((Integer.parseInt(ID)==1)&&(LocationID!=1)) {
                         // Example: ID 1 posted with LocationID 3 is saved with LocationID 1
                         // whatever the editor chose.
                         LocationID =1;
                     }

                  
                     String DeptID = getHtmlEscapedParam(request,"DeptID");
                     String Level = getHtmlEscapedParam(request,"Level");
                     // A blank department or level is replaced with the editor's own department id
                     // or level, not left empty.
                     if (isBlank(DeptID)) {DeptID =userContext.getDeptId()+"";}
                     if (isBlank(Level)) {Level =userContext.getLevel()+"";}
                     String Designation = getHtmlEscapedParam(request,"Designation");
                     String Title = getHtmlEscapedParam(request,"Title");
                     String FirstName = getHtmlEscapedParam(request,"FirstName");
                     String MiddleName = getHtmlEscapedParam(request,"MiddleName");
                     String LastName = getHtmlEscapedParam(request,"LastName");
                     String E_mail = getHtmlEscapedParam(request,"ExMail");
                     String MobileNumber = getHtmlEscapedParam(request,"MobileNumber");
                     String Address = getHtmlEscapedParam(request,"Address");
                     String DateOfBirth = getHtmlEscapedParam(request,"DateOfBirth");
                     // "NULL" goes into the SQL unquoted, so a blank date stores SQL NULL; a date
                     // such as 2000-01-15 becomes the quoted literal '2000-01-15'.
                     String DateOfBirthValue = "NULL";
                     if (isNotBlank(DateOfBirth)) {
                         DateOfBirthValue = "'"+escapeSqlString(DateOfBirth)+"'";
                     }
                     String Sex  = getHtmlEscapedParam(request,"Sex");
                     // The photo is uploaded before validation; a blank returned name leaves the
                     // stored Photo column unchanged below.
                     String fotoname = uploadPhoto(request, userContext,false);

                         // A blank gender is stored as "M".
                         if (isBlank(Sex)) {Sex  = "M";}
                     // The Status checkbox is rendered with values 1 and 0. Status stays "0" when
                     // the raw parameter is absent, and otherwise takes the posted value.
                     String Status = "0";
                     if (isNotNullString(getParamText(request,"Status"))) {
                         Status = getHtmlEscapedParam(request,"Status");
					}
                     String EmployeeID = getHtmlEscapedParam(request,"EmployeeID");
                     String DateEmployed = getHtmlEscapedParam(request,"DateEmployed");
                     
                     String DateEmployedValue = "NULL";
                     if (isNotBlank(DateEmployed)) {
                    	 DateEmployedValue = "'"+escapeSqlString(DateEmployed)+"'";
                     }
                     // Both salaries are doubles written quoted into the SQL with Java's default
                     // formatting, so 1200 is sent as '1200.0'.
                     double GrossAnnualSalary = getAbsDoubleValue(request,"GrossAnnualSalary");
                     double BasicSalary = getAbsDoubleValue(request,"BasicSalary");
                     String BankName = getHtmlEscapedParam(request,"BankName");
                     String BankAccount = getHtmlEscapedParam(request,"BankAccount");
                     String SortCode= getHtmlEscapedParam(request,"SortCode");

                     
                     String PFA = getHtmlEscapedParam(request,"PFA");
                     String PSA = getHtmlEscapedParam(request,"PSA");
                     // Both name checks throw to the generic catch, whose message becomes the page
                     // error, so no update runs without a first and last name.
                     if (isBlank(FirstName)) {throw new Exception("FirstName not provided");}
                     if (isBlank(LastName)) {throw new Exception("LastName not provided");}
                     // Each checked payroll row posts its id under PayrollItems[]; the ids are
                     // stored as one comma-joined string.
                     String[] PayrollItems = getParamValues(request,"PayrollItems[]");
                     String PayrollItemsList = "";
                     if ((PayrollItems != null) && (PayrollItems.length > 0)) {
                         PayrollItemsList = joinArray(",",PayrollItems);
                     }
                     // Values are read from "<id>_V" in the same order as the ids, so position i
                     // of PayrollValues pairs with position i of PayrollItems. Example: ids 3 and
                     // 7 with 3_V empty and 7_V 12.5 give "3,7" and "0,12.5".
                     String PayrollValues = "";
                     if ((PayrollItems != null) && (PayrollItems.length > 0)) {
                         for (String PayrollItem : PayrollItems) {
                             String Value = getHtmlEscapedParam(request,PayrollItem +"_V");
                             if (Value.isEmpty()) {Value = "0";}
                             if (PayrollValues.isEmpty()) {PayrollValues = Value;} else {PayrollValues = PayrollValues+","+Value;}
                         }
                     }
 
                	 // Every text column is escaped. The location, salaries and date literals are
                	 // built above, and the date literals are either NULL or already quoted.
                	 String fn = ""
						+ "update `staff`  set"
                            + " `LocationID`='"+LocationID+"',"
                            + " `DeptID`= '"+escapeSqlString(DeptID)+"',"
                            + "`Level`= '"+escapeSqlString(Level)+"',"
                            + "`Designation`= '"+escapeSqlString(Designation)+"',"
                            + " `MobileNumber`='"+escapeSqlString(MobileNumber)+"',"
                            + " `Title`='"+escapeSqlString(Title)+"'," 
                            + " `FirstName`='"+escapeSqlString(FirstName)+"',"
                            + " `MiddleName`='"+escapeSqlString(MiddleName)+"'," 
                            + " `LastName`='"+escapeSqlString(LastName)+"'," 

                          + "`ExMail`= '"+escapeSqlString(E_mail)+"',"
                         + "`Status`='"+escapeSqlString(Status)+"' , "
                         + "`Sex`='"+escapeSqlString(Sex)+"' , "
                         + "`Address`='"+escapeSqlString(Address)+"', "
                         + "`EmployeeID`='"+escapeSqlString(EmployeeID)+"',"
                         + "`GrossAnnualSalary`='"+GrossAnnualSalary+"',"
                         + "`BasicSalary`='"+BasicSalary+"',"
                         + "`BankName`='"+escapeSqlString(BankName)+"',"
                         + "`BankAccount`='"+escapeSqlString(BankAccount)+"',"
                         + "`SortCode`='"+escapeSqlString(SortCode)+"',"
                         + "`PFA`='"+escapeSqlString(PFA)+"',"
                         + "`PSA`='"+escapeSqlString(PSA)+"',"
                         + "`DateEmployed`="+DateEmployedValue+","
                         + "`PayrollItems`='"+escapeSqlString(PayrollItemsList)+"',"
                         + "`PayrollValues`='"+escapeSqlString(PayrollValues)+"',"
                         + "`DateOfBirth`="+DateOfBirthValue+""
						;
                                                                        
                        //optional: update  user photo 
                        if (isNotBlank(fotoname)) {
                            // Photo is added only when an upload produced a file name, and it must
                            // come before the WHERE clause appended next.
                            fn += " ,`Photo`='"+escapeSqlString(fotoname)+"' ";
                        }
                       
                        // Without access 172 the WHERE clause also matches the editor's location,
                        // so a row in another location updates nothing and is reported as not
                        // found.
                        fn += " where `ID`="+ID;
                        if (!userContext.hasAccessId(172)) {
                            fn += " and `LocationID`="+userContext.getLocationId();
                        }
                              // A result of 0 stops the save before the custom fields, logging and
                              // notice, and its message becomes the page error.
                              if (database.executeUpdate(fn)==0) {throw new Exception(userContext.getStaffLabel()+" Record Not Found, Or you cannot edit this "+userContext.getStaffLabel()+"s Record");}
                              //Update Custom Fields
                              String sql = ""
        						+ "update `staff_cust`  set ";
                              // The call returns a SET fragment for the custom table; when it is
                              // empty no statement is run, since "update ... set  where" would be
                              // invalid.
                              String customFields = buildCustomFieldFilters("staff",-2, null, request,reply,userContext,database);
                              sql += customFields;
                              sql +=" where `__ID`="+ID;
                              if (!customFields.equalsIgnoreCase("")) {
                                 database.executeUpdate(sql);
                              }
                              //end--update custom fields  
                              logSubmission(request,database,userContext);                   
                              // The activity log entry joins translated words with the numeric ID.
                              logActivity(request, userContext, database, translate2(userContext,"Updated")+" "+ translate2(userContext,userContext.getStaffLabel())+" "+ translate2(userContext,"with")+" ID:"+ID);
                              userContext.setNotice(userContext.getStaffLabel()+" account with ID: "+ID+"  Updated ");
                              // Temp files are deleted only when the whole save reaches this
                              // point.
                              deleteTempFiles(userContext);
                 } catch (SQLException ex) {
                	// SQL failures are logged with the last query the database ran, instead of
                	// being shown through setError.
                	logSqlError(database.getLastQuery(), ex,userContext,getServletName()); 
				 } catch (Exception ex) {
					// Any other failure, such as a missing first name or an unmatched row, is
					// shown to the user through its message.
					userContext.setError(ex.getMessage());
				}
                // The reply is filled from the notices or errors set above, whether or not the
                // save succeeded.
                appendReply(reply, userContext,null);
             }
             default -> {
//              --- Fetch Staff to be edited
                 ID = getSanitizedParam(request, "ID");
                 // The lookup keys are ID, plus LocationID for editors without 172, so another
                 // location's staff row is not returned to them.
                 Map<String, String> specs = new HashMap<>();
                 specs.put("ID", ID);
                 if (!userContext.hasAccessId(172)) {//Any role that cannot view other locations
                     specs.put("LocationID",""+userContext.getLocationId());
                 }
                 // staffDetailsQuery supplies everything after SELECT; the single row is read with
                 // next before its columns are used.
                 QueryResult update = database.executeQuery("SELECT "+SqlQueries.staffDetailsQuery(specs));
                 update.next();
                 // A blank ID column means no row matched the keys, so the not-found error is
                 // written and the response finished.
                 if (isBlank(update.getString("ID"))) {
                     userContext.setError(""+ userContext.getStaffLabel()+" Record Not Found, Or you cannot edit this "+ userContext.getStaffLabel()+"s Record");
                     appendMessages(reply,userContext);
                     update.close();
                     finishResponse(response,reply);
                 }
                 // The form posts rpMode 5 as multipart/form-data, which sends the submission to
                 // the save branch and allows the photo part.
                 writeDataEntryForm(reply,userContext,MyName,new String[]{"rpMode","5","enctype","multipart/form-data"});

                 // Four tabs are built: main info, payroll, custom fields and photo. The payroll
                 // tab is hidden when appkeylevel is above 0, but its inputs stay in the form and
                 // are still submitted.
                 appendString(reply,"<div id=\""+MyName+"tabul\" class=\"nav-tabs-custom\">"
                 		+ "<ul class=\"nav nav-tabs\" >"
                   + "<li class=\"active\"><a href=\"#"+MyName+"tab1\"  data-toggle=\"tab\" aria-expanded=\"true\" class=\"noaclickevent\"><span>"+ translateLabel(userContext,"Main Info")+"</span></a></li>"
                   + "<li style=\""+(userContext.serverConfig.getInt("appkeylevel")>0?"display:none":"")+"\"><a href=\"#"+MyName+"tab5\" data-toggle=\"tab\" class=\"noaclickevent\"><span>"+translateLabel(userContext,"Payroll Info")+"</span></a></li>"
                    + "<li><a href=\"#"+MyName+"tab3\" data-toggle=\"tab\" class=\"noaclickevent\"><span>"+ translateLabel(userContext,"Additional Info")+"</span></a></li> "
                  + "<li><a href=\"#"+MyName+"tab4\" data-toggle=\"tab\" class=\"noaclickevent\"><span>"+ translateLabel(userContext,"Photo/Picture")+"</span></a></li> "
                  + "</ul> "
                  + "<div class=\"tab-content\">"
                    + "");
                 appendString(reply,"     <div id=\""+MyName+"tab1\" class=\"tab-pane active\">");
                 renderReadonlyInput(reply, userContext, "ID", update.getString("ID"), translateLabel(userContext,userContext.getStaffLabel())+"-ID",MyName+"SUID");
                 // The checkbox is ticked only when the stored Status is exactly 1.
                 renderCheckboxWithScript(reply, userContext, "Status", "1", "0", (update.getInt("Status") == 1), translateLabel(userContext,"Status(enable/disable)"),null);
                 renderTextInput(reply, userContext, "Title", update.getString("Title"), translateLabel(userContext,"Title"),15);
                 renderRequiredTextInput(reply, userContext, "FirstName", update.getString("FirstName"), translateLabel(userContext,"First Name"),30);
                 renderTextInput(reply, userContext, "MiddleName", update.getString("MiddleName"), translateLabel(userContext,"Middle Name"),30);
                 renderRequiredTextInput(reply, userContext, "LastName", update.getString("LastName"), translateLabel(userContext,"Last Name"),30);
                 renderMobileInput(reply, userContext, "MobileNumber", update.getString("MobileNumber"), translateLabel(userContext,"Mobile Number"));
                renderEmailInput(reply, userContext, "ExMail", update.getString("ExMail"), translateLabel(userContext,"E-Mail Address"));
                renderTextArea(reply, userContext, "Address", update.getString("Address"), translateLabel(userContext,"Address"), null, true,new String[]{"rows","2","maxlength","200"});
                 // The option matching the stored Sex, ignoring case, is selected; a blank value
                 // selects the placeholder option.
                 writeFormGroupField(reply, userContext, translateLabel(userContext,"Gender"),
                    "    <select name=\"Sex\" ><option value=\"\" "+(isBlank(update.getString("Sex"))?" selected":"")+">"+ translateLabel(userContext,"Select")+"</option>"
                    + "<option value=\"M\""+(equalsIgnoreCaseNullable(update.getString("Sex"),"M")?" selected":"")+" >"+translateLabel(userContext,"Male")+"</option>"
                    + "<option value=\"F\""+(equalsIgnoreCaseNullable(update.getString("Sex"),"F")?" selected":"")+" >"+translateLabel(userContext,"Female")+"</option>"
                    + "    </select>"
                    + " \t");
                 String DateOfBirth = update.getString("DateOfBirth");
                 // A blank date is handed to convertDateFromZone as "-1" instead of an empty
                 // string; the time part comes from the row's DateTime column.
                 if (isBlank(DateOfBirth)) {DateOfBirth = "-1";}
                DateOfBirth =  convertDateFromZone(userContext.timeZoneOffset,DateOfBirth,getTimePart(update.getString("DateTime")));
                renderDateDropdown(reply, userContext, "DateOfBirth", DateOfBirth,formatTimeWithPattern(userContext.timeZoneOffset, getTimePart(update.getString("DateTime"))), translateLabel(userContext,"Date of Birth"));

                renderTextInput(reply, userContext, "EmployeeID", update.getString("EmployeeID"), translateLabel(userContext,"Employee No"),15);
                renderTextInput(reply, userContext, "Designation", update.getString("Designation"), translateLabel(userContext,"Designation"));

                  String DateEmployed = update.getString("DateEmployed");
                  // Date Employed is handled the same way as the date of birth, with "-1" in place
                  // of a blank value.
                  if (isBlank(DateEmployed)) {DateEmployed = "-1";}
                
                  DateEmployed =  convertDateFromZone(userContext.timeZoneOffset,DateEmployed,getTimePart(update.getString("DateTime")));
                renderDateDropdown(reply, userContext, "DateEmployed", DateEmployed,formatTimeWithPattern(userContext.timeZoneOffset, getTimePart(update.getString("DateTime"))), translateLabel(userContext,"Date Employed"));
                 
                 //Dept
                 renderDeptSelect(reply, userContext, update.getString("DeptID"), null);
                 //location
                 renderLocationSelect(reply, userContext, update.getString("LocationID"), "172");






                 /*end main info tab*/
                appendString(reply," \n" +
                		"       </div><div id=\""+MyName+"tab5\" class=\"tab-pane\" style=\""+(userContext.serverConfig.getInt("appkeylevel")>0?"display:none":"")+"\"> ");

                                
                 //Employment
                 renderLevelSelect(reply, userContext, update.getString("Level"), null);

                // Both salary fields show the user's currency entity and get ids built from the
                // script name plus gs or bs.
                writeDatalistFormGroup(reply, userContext, "GrossAnnualSalary", update.getString("GrossAnnualSalary"), userContext.getCurrencyHtmlEntity(), translateLabel(userContext,"Gross Annual Salary"), false, MyName, new String[] {"id",""+MyName+"gs"});
                writeDatalistFormGroup(reply, userContext, "BasicSalary", update.getString("BasicSalary"), userContext.getCurrencyHtmlEntity(), translateLabel(userContext,"Basic Periodic Salary"), false, MyName, new String[] {"id",""+MyName+"bs"});
                renderTextInput(reply, userContext, "BankName", update.getString("BankName"), translateLabel(userContext,"Bank Name"));
                renderTextInput(reply, userContext, "BankAccount", update.getString("BankAccount"), translateLabel(userContext,"Bank Account"), 12);
                renderTextInput(reply, userContext, "SortCode", update.getString("SortCode"), translateLabel(userContext,"Sort Code"), 12);               
                renderTextInput(reply, userContext, "PFA", update.getString("PFA"), translateLabel(userContext,"Pension Funds Administrator(PFA)"));
                renderTextInput(reply, userContext, "PSA", update.getString("PSA"), translateLabel(userContext,"Pension Scheme Account(PSA)"));
                
                // The payroll items heading and table are hidden when the PayrollMode setting is
                // 0, but the inputs are still submitted.
                appendString(reply,"<h3 class=\"redcolor left underline\" style=\""+(userContext.getSettingInt("PayrollMode")==0?"display:none":"")+"\">"+translateLabel(userContext,"PayRoll Items")+"</h3>"
                        + "<div class=\"scrolldiv\" style=\""+(userContext.getSettingInt("PayrollMode")==0?"display:none":"")+"\">"
                        + "      \n"
                      + "<table id=\""+MyName+"itemtable\" class=\"table table-condensed table-striped\" >"
                          + "       <thead>"
                          + "<tr>"
                          + "<th>ID</th>"
                          + "<th>"+translateLabel(userContext,"Type")+"</th>"
                          + "<th>"+translateLabel(userContext,"Mode")+"</th>"
                          + "<th>"+translateLabel(userContext,"Amount or Percent")+"</th>"
                          + "<th>"+translateLabel(userContext,"Name")+"</th>"
                          + "<th>"+translateLabel(userContext,"Description")+"</th>"
                          + "</tr>"
                          + "</thead>"
                          + "<tbody>");  
                // Every payroll item is listed, and the staff member's own items are shown
                // checked.
                QueryResult Result = database.executeQuery("SELECT * FROM `payrollitems` ");
                int cn = 0;
                int alt = 0;
                String items[] = null;
                // items stays null when the staff member has no payroll items, and then no row is
                // checked.
                if (isNotBlank(update.getString("PayrollItems"))) {
                    items = update.getString("PayrollItems").split(",");
                    
                    }
                // rates keeps the stored order, so a value is found through the index of its id in
                // items. Example: items "3,7" and values "0,12.5" give row 7 the index 1 and the
                // value 12.5.
                String rates[] = update.getString("PayrollValues").split(",");
                String rateValue = "";
                while (Result.next()) {

                  if (alt == 1) {
                      alt = 0;
                  } else {
                      alt = 1;
                  }
                  cn++;
                  rateValue = "";
                  // Row 1 defaults to 0 and its value input is hidden, so it posts 0 unless a
                  // stored rate replaces the default below.
                  if (Result.getInt("ID")==1) {
                	  
                      rateValue = "0";
          		}
                  String Checked ="";
                   // A stored rate replaces the default only for checked rows.
                   if ((items!= null) && (containsObjectIn(Result.getString("ID"), items))) {
                           Checked = "checked='checked'";
                               if ((rates!= null) && (rates.length>0) ) {        
                                      rateValue = rates[indexOfObject(items, Result.getString("ID"))];

                             }        
                   }
                  appendString(reply,"<tr>"
                 + "<td><input cbig=\"1\" type=\"checkbox\" name=\"PayrollItems[]\" value=\""+Result.getString("ID")+"\" "+Checked+" />"
                 + Result.getString("ID") +"</td>"                    

                  + "<td value=\""+Result.getInt("Type")+"\">"+(Result.getInt("Type") == -1 ? "Tax/ Deductions" : (Result.getInt("Type")==1 ? "Allowances/ Additions" : "Neutral") )+"</td>"
                  + "<td value=\""+Result.getInt("Mode")+"\">"+(Result.getInt("Mode") == 1? "Percent Based" : "Direct Amount")+"</td>"
                  + "<td><input class='numeric' style=\""+(Result.getInt("ID") == 1 ? "display:none" : "")+"\" size='5' name=\""+Result.getString("ID") +"_V\" value=\""+rateValue+"\" /></td>"
                  + "<td>"+Result.getString("Name")+"</td>"
                  + "<td>"+Result.getString("Description")+"</td>"
                  + "</tr>");
                 
                }
                // The payroll result is closed here, while update stays open for the custom fields
                // and photo that still read it.
                Result.close(); 

                appendString(reply,"</tbody></table>  "
                    + "     </div>"
                    + "       </div><div id=\""+MyName+"tab3\" class=\"tab-pane\"> ");
                     //Custom Fields
                     appendCustomFields("staff",0,update,request,reply,userContext,database);
                 appendString(reply,"</div>"
                  + "<div id=\""+MyName+"tab4\" class=\"tab-pane\"> ");

                // A stored photo is served through getClientRes; otherwise an image is picked by
                // gender, for example res/img/M.gif for Sex M.
                renderImageUpload(reply, userContext, "Photo", (isNotBlank(update.getString("Photo"))?"getClientRes?ID="+update.getString("Photo"):"res/img/"+update.getString("Sex")+".gif"), translateLabel(userContext,"Passport Photo")+" (.jpg, .gif, .png)",null);
                 appendString(reply,"</div>"
                         + "</div>"
                         + "</div>");
                 writeDefaultFormControls(reply, userContext, MyName);
                 update.close();
                 break;
             }
         }
         // Every branch ends here with the collected reply, a translated title and the requested
         // rpMode.
         renderResponse(request, response, database, userContext,translateLabel(userContext,"Edit  "+userContext.getStaffLabel()),reply,rpMode);
    }
    
	// Backslashes are doubled first so the backslashes added for quotes and NUL characters are not
	// doubled again. Example: O'Brien becomes O\'Brien. Null is returned as null and not turned
	// into text.
	private static String escapeSqlString(String value) {
		if (value == null) {
			return null;
		}
		return value.replace("\\", "\\\\").replace("'", "\\'").replace("\0", "\\0");
	}

	@Override
    public String getServletInfo() {
        // Returns a fixed description string.
        return "Servlet/Page Admin_UserEdit";
    }
    
	

}
