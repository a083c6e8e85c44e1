/*
 * Serves the staff registration page. With rpMode 4 or 5 it reads the posted form, inserts one
 * `staff` row, adds a linked `staff_cust` row keyed by the new ID, fills that row's custom
 * columns, and logs the event. Modes 1 to 3 do nothing, and any other mode builds the tabbed entry
 * form, which posts back with rpMode 4. Every branch writes into one StringBuilder, which
 * renderResponse sends at the end. Payroll items ticked on the form come back as PayrollItems[]
 * with their amounts in "<id>_V" fields, and the save path pairs the two.
 */
import java.sql.SQLException;

import javax.servlet.annotation.MultipartConfig;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet(name = "Admin_StaffCreate", urlPatterns = { "/Admin_StaffCreate", "/Admin_StaffCreate.jsp"})

@MultipartConfig(
    fileSizeThreshold = 1024 * 1024 * 2, // 2MB
    maxFileSize = 1024 * 1024 * 10, // 10MB
    maxRequestSize = 1024 * 1024 * 50 // 50MB
)


public class AdminStaffCreateServlet extends BaseServlet {
@Override 
public void processRequest(HttpServletRequest request,HttpServletResponse response,MySqlDatabase db,UserContext user){
  renderPage(request, response, user, db);
  // The page is rendered before the access check, which accepts either module 172 or 174.
  hasAnyModuleAccess(request, user, db,"172,174",true);   String pid=getScriptName(request);
        StringBuilder sb=new StringBuilder();
    
    // Modes 1 to 3 leave sb empty, and 4 and 5 share the save path. Every mode still reaches
    // renderResponse.
    switch(getIntParam(request,"rpMode")){
        case 1:
        case 2:
        case 3:
            break;
            case 4:
            case 5:
                try{
                    setupRequestDefaults(request, db, user);        
                    // The entry limit for `staff` is checked before any field is parsed or
                    // anything is inserted.
                    enforceEntryLimit(db,user,"`staff`",user.getStaffLabel());
                     String locationid="";
                         
                         // Only users with access id 172 may choose a location. Others are fixed
                         // to their own location, and a blank choice also falls back to it.
                         if(user.hasAccessId(172)){ locationid=getHtmlEscapedParam(request,"LocationID"); }
                        else{ locationid=user.getLocationId()+""; }
                    if(isBlank(locationid)) locationid=user.getLocationId()+"";
                    String deptid=getHtmlEscapedParam(request,"DeptID"); 
                    String level=getHtmlEscapedParam(request,"Level");  
                    // A blank or "0" department or level defaults to the user's own value.
                    if(isBlank(deptid) || deptid.equalsIgnoreCase("0")) deptid=user.getDeptId()+"";
                    if(isBlank(level) || level.equalsIgnoreCase("0")) level=user.getLevel()+"";
                   // The Designation field is held in staffid and written to the Designation
                   // column.
                   String staffid= getHtmlEscapedParam(request,"Designation");
                   String pword=getHtmlEscapedParam(request,"Password");
                    String Access=getHtmlEscapedParam(request,"Access");   
                   
                   String Title=getHtmlEscapedParam(request,"Title");    
                   String FirstName=getHtmlEscapedParam(request,"FirstName");                      
                   String MiddleName=getHtmlEscapedParam(request,"MiddleName");                      
                   String LastName=getHtmlEscapedParam(request,"LastName");
                     String exMail=getHtmlEscapedParam(request,"ExMail"); 
                   String mobile=getHtmlEscapedParam(request,"MobileNumber");                
                   String address=getHtmlEscapedParam(request,"Address");                
                   String photo=uploadPhoto(request,user,false);
                   // The date becomes either a quoted literal or the bare keyword NULL, so the
                   // INSERT splices it without adding quotes. For example, "1990-05-01" becomes
                   // '1990-05-01', and blank becomes NULL.
                   String DateOfBirth=getHtmlEscapedParam(request,"DateOfBirth");       String doBSQL="";         if(isNotBlank(DateOfBirth)){ doBSQL="'"+escapeSql(DateOfBirth)+"'";}else doBSQL="NULL";   
                   // Blank Sex, which includes the form's empty "Select" option, is stored as "M".
                   String Sex=getHtmlEscapedParam(request,"Sex");     if(isBlank(Sex))Sex="M";                             
                   String EmployeeNotes=getParamText(request,"body");
                   String WorkerNotesSQL="";
                   // Notes from the rich-text "body" field are sanitized and then SQL-escaped.
                   // Blank notes are stored as NULL.
                   if(isNotBlank(EmployeeNotes))WorkerNotesSQL="'"+escapeSql(sanitizeRichHtml(EmployeeNotes))+"'";else WorkerNotesSQL="NULL";
                   
                   
                            String employeeid=getHtmlEscapedParam(request,"EmployeeID");                                           
                            String dateEmployed=getHtmlEscapedParam(request,"DateEmployed");    String dateempSQL="";                                      
                            // Same quoted-or-NULL handling as DateOfBirth.
                            if(isNotBlank(dateEmployed))dateempSQL="'"+escapeSql(dateEmployed)+"'";else dateempSQL="NULL";    
                            double gross=getAbsDoubleValue(request,"GrossAnnualSalary");
                            double basic=getAbsDoubleValue(request,"BasicSalary");
                            String bankName=getHtmlEscapedParam(request,"BankName");
                            String bankAccount=getHtmlEscapedParam(request,"BankAccount");                                                           
                            String sortcode= getHtmlEscapedParam(request,"SortCode");
                            String PFA=getHtmlEscapedParam(request,"PFA");
                            String PSA=getHtmlEscapedParam(request,"PSA");                                                     
                            // The ticked item IDs are joined with commas. Each item's "<id>_V"
                            // value is collected in the same order, and a blank value becomes "0".
                            // For example, items {3,7} with 3_V="10" and 7_V blank give
                            // PayrollItems "3,7" and PayrollValues "10,0".
                            String items[]= getParamValues(request,"PayrollItems[]");
                            String payrollItems="";
                            if(items!=null && items.length>0) payrollItems=escapeSql(joinArray(",",items));
                            String payrollValues="";
                            if(items!=null && items.length>0){
                                for(String item:items){
                                    String itemValue=getHtmlEscapedParam(request,item+"_V");
                                    if(itemValue.isEmpty())itemValue="0";  
                                    if(payrollValues.isEmpty())payrollValues=itemValue;
                                    else payrollValues+=","+itemValue;
                                }  
                            }         
                    
                    
                    // The name checks run after all other parsing. The thrown message reaches the
                    // user through the generic catch below.
                    if(isBlank(FirstName)) throw new Exception( "FirstName not provided");
                    if(isBlank(LastName)) throw new Exception( "LastName not provided");
                    
                    
                               // An ID of NULL lets the table assign the key. DateTime comes from
                               // the database's UTC clock, and RegisteredBy is the current user's
                               // id.
                               db.execute(" INSERT INTO `staff` set "+
	" `ID` =NULL," + 
	"`LocationID` ='"+escapeSql(locationid)+"' "+
	",`DeptID`= '"+escapeSql(deptid)+"'"+ 
        ",`Level`= '"+escapeSql(level)+"'"+   
        ",`Designation` ='"+escapeSql(staffid)+"'"+  
	",`MobileNumber`='"+escapeSql(mobile)+"' "+   
	",`Title`='"+escapeSql(Title)+"'"+  
	",`FirstName`= '"+escapeSql(FirstName)+"'"+
	",`MiddleName`= '"+escapeSql(MiddleName)+"'"+
        ",`LastName`= '"+escapeSql(LastName)+"'"+
        ",`ExMail`='"+escapeSql(exMail)+"' "+        
	",`Photo`='"+escapeSql(photo)+"'"+  
	",`Sex`= '"+escapeSql(Sex)+"'"+  
	",`DateTime`= UTC_TIMESTAMP() "+
	",`RegisteredBy`= '"+user.getUserId()+"'"+ 
	",`Address`='"+escapeSql(address)+"' "+ 
	",`EmployeeNotes`="+WorkerNotesSQL+""+ 
        ",`EmployeeID`='"+escapeSql(employeeid)+"'"+               
        ",`GrossAnnualSalary`='"+gross+"'"+
        ",`BasicSalary`='"+basic+"'"+
        ",`BankName`='"+escapeSql(bankName)+"'"+
        ",`BankAccount`='"+escapeSql(bankAccount)+"'"+
        ",`SortCode`='"+escapeSql(sortcode)+"'"+
        ",`PFA`='"+escapeSql(PFA)+"'"+
        ",`PSA`='"+escapeSql(PSA)+"'"+
        ",`DateEmployed`="+dateempSQL+""+
        ",`DateOfBirth`="+doBSQL+""+
        ",`PayrollItems`='"+payrollItems+"'"+
        ",`PayrollValues`='"+escapeSql(payrollValues)+"'"                       
		);
                    
           // The new key links the companion `staff_cust` row, which is created even when no
           // custom field is filled.
           int keyVal=db.getLastInsertId();
               db.execute("INSERT INTO `staff_cust` (`__ID`) values ("+keyVal+" )");
               String updStmt="update `staff_cust`  set ";                        
                        String customSet=buildCustomFieldFilters("staff",-2,null,request,sb,user,db);
                        updStmt+=customSet;
                        updStmt+=" where `__ID`="+keyVal;
                        // The UPDATE runs only when custom fields produced a SET list, because
                        // "set  where" alone would not be valid SQL.
                        if(isNotBlank(customSet)) db.execute(updStmt);   
                        logSubmission(request,db,user);
                        logActivity(request,user,db,translate2(user,"Registered")+" "+translate2(user,user.getStaffLabel())+
                                " "+translate2(user,"with")+" ID:"+(keyVal));
             // The notice includes a script that refreshes the 'staffpicker' popup, so the new
             // record shows up there.
             user.setNotice(""+user.getStaffLabel()+" record with ID: "+keyVal+"  registered"+"<script> pU.refreshPop('staffpicker');</script>");          
                        
                    // Temporary files are deleted only on the success path.
                    deleteTempFiles(user);     
                }catch(SQLException e){
                    // A SQL failure is logged with the last executed query, and any other failure
                    // becomes the user's error. In both cases appendReply below still runs.
                    logSqlError(db.getLastQuery(), e, user,getServletName());
        }catch(Exception e){
            user.setError(e.getMessage());
        }
             appendReply(sb, user, null);
            break;
        default:  
      // The import link is shown only to user id 1.
      appendAlert(sb,""+(user.getUserId()==1?"<p class=\"left\">" +
 "  <a    href=\"Admin_StaffCreate_Import.jsp\" ><i class=\"taskicon fa fa-upload\"/>       Import Data </a>        </p> ":"")+"     \n"); 
        // The form posts rpMode 4 as multipart, which the photo upload needs.
        writeDataEntryForm(sb, user, pid, new String[]{"rpMode","4","enctype","multipart/form-data"}); 
        // The Payroll tab is hidden when appkeylevel is above 0, matching the import's field rule.
        // The Special Notes tab appears only with access 188.
        appendAlert(sb,"<div id=\""+pid+"tabul\" class=\"nav-tabs-custom\">"+
                "<ul  class=\"nav nav-tabs\">"+
      "<li class=\"active\"><a href=\"#"+pid+"tab1\"  data-toggle=\"tab\" aria-expanded=\"true\" class=\"noaclickevent\"><span>"+translateLabel(user,"Main Info")+"</span></a></li>"+
          "<li style=\""+(user.serverConfig.getInt("appkeylevel")>0?"display:none":"")+"\"><a href=\"#"+pid+"tab4\" data-toggle=\"tab\" class=\"noaclickevent\"><span>"+translateLabel(user,"Payroll Info")+"</span></a></li>"+
          "<li><a href=\"#"+pid+"tab3\" data-toggle=\"tab\" class=\"noaclickevent\"><span>"+translateLabel(user,"Additional Info")+"</span></a></li> "+
          (user.hasAccessId(188)?"<li><a href=\"#"+pid+"tab2\" data-toggle=\"tab\" class=\"noaclickevent\"><span>"+translateLabel(user,"Special Notes")+"</span></a></li>":"")+
          "</ul> "+"<div class=\"tab-content\">"+
        "" );
        appendAlert(sb,"     <div id=\""+pid+"tab1\" class=\"tab-pane active\">");
        renderTextInput(sb,user,"Title","",translateLabel(user,"Title"),15);
        renderRequiredTextInput(sb,user,"FirstName","",translateLabel(user,"First Name"),30);
        renderTextInput(sb,user,"MiddleName","",translateLabel(user,"Middle Name"),30);
        renderRequiredTextInput(sb,user,"LastName","",translateLabel(user,"Last Name"),30);
        renderMobileInput(sb,user,"MobileNumber","",translateLabel(user,"Mobile Number"));
        renderEmailInput(sb,user,"ExMail","",translateLabel(user,"E-Mail Address"));
        renderTextArea(sb,user,"Address","",translateLabel(user,"Address"),null,true, new String[]{"rows","2","maxlength","200"});

         // The empty first option falls back to "M" when saved.
         writeFormGroupField(sb, user, translateLabel(user,"Gender"),
                 "    <select name=\"Sex\" ><option value=\"\">"+translateLabel(user,"Select")+"</option>"+
                 "<option value=\"M\">"+
               translateLabel(user,"Male") +"</option>"+
               "<option value=\"F\">"+
               translateLabel(user,"Female") +"</option>"+
                "    </select>"+" \t");


        renderDateDropdown(sb,user,"DateOfBirth","-1","",translateLabel(user,"Date of Birth"));
         renderTextInput(sb,user,"EmployeeID","",translateLabel(user,"Employee No"),15);
        renderTextInput(sb,user,"Designation","",translateLabel(user,"Designation"));
        renderDateDropdown(sb,user,"DateEmployed","-1","",translateLabel(user,"Date Employed"));
         renderDeptSelect(sb,user,user.getDeptId()+"",null);
         // The location select is tied to access id 172, the same id that decides on save whether
         // a posted LocationID is honoured.
         renderLocationSelect(sb,user,"172");        
               renderImageUpload(sb, user,"Photo",null, translateLabel(user,"Passport Photo")+" (.jpg, .gif, .png)", null,
                 new String[]{});
        // Tab2 holds the hidden "body" textarea that the save path reads as notes. Without access
        // 188 it is absent, and notes are stored as NULL.
        appendAlert(sb,("       </div>")+
                (user.hasAccessId(188)? ("<div id=\""+pid+"tab2\" class=\"tab-pane\">")+
                 ("<textarea id=\""+pid+"body\" class=\"htmleditable\" name=\"body\"  style=\"display:none\"></textarea>")+
              ("     \n")+
         
        ("       </div>"):"")+
        "<div id=\""+pid+"tab4\"  class=\"tab-pane\" style=\""+(user.serverConfig.getInt("appkeylevel")>0?"display:none":"")+"\"> ");
        
        // The level select sits in the Payroll tab, so it is hidden together with that tab.
        renderLevelSelect(sb,user,user.getLevel()+"",null);
       writeDatalistFormGroup(sb,user, "GrossAnnualSalary", "0",user.getCurrencyHtmlEntity(),translateLabel(user,"Gross Annual Salary"),false,pid, new String[]{"id",pid+"gs"});
       writeDatalistFormGroup(sb,user, "BasicSalary", "0",user.getCurrencyHtmlEntity(),translateLabel(user,"Basic Periodic Salary"),false,pid, new String[]{"id",pid+"bs"});
       
       renderTextInput(sb,user,"BankName","",translateLabel(user,"Bank Name"));
       renderTextInput(sb,user,"BankAccount","",translateLabel(user,"Bank Account"),12);
       renderTextInput(sb,user,"SortCode","",translateLabel(user,"Sort Code"),12);
       renderTextInput(sb,user,"PFA","",translateLabel(user,"Pension Funds Administrator(PFA)"));
       renderTextInput(sb,user,"PSA","",translateLabel(user,"Pension Scheme Account(PSA)"));
        
       // When PayrollMode is 0 the heading and table are hidden but still rendered, so their
       // inputs stay in the form.
       appendAlert(sb,"<h3 class=\"redcolor left underline\" style=\""+(user.getSettingInt("PayrollMode")==0?"display:none":"")+"\">"+translateLabel(user,"PayRoll Items")+"</h3>"+
               "<div class=\"scrolldiv\" style=\""+(user.getSettingInt("PayrollMode")==0?"display:none":"")+"\">"+
         "      \n"+
         "<table id=\""+pid+"itemtable\" class=\"table table-condensed table-striped\"   >"+
          "       <thead>"+
                               "<tr>"+
                               "<th>ID</th>"+
                               "<th>"+translateLabel(user,"Type")+"</th>"+
                               "<th>"+translateLabel(user,"Mode")+"</th>"+
                               "<th>"+translateLabel(user,"Amount or Percent")+"</th>"+
                                "<th>"+translateLabel(user,"Name")+"</th>"+
                               "<th>"+translateLabel(user,"Description")+"</th>"+
                                "</tr>"+
         "</thead>"+
                     "<tbody>");
        // Every payroll item gets a row with a checkbox and an editable amount.
        QueryResult rs=db.executeQuery("SELECT * FROM `payrollitems` ");
            int sn=0,col=0;
            while(rs.next()){
                if(col==1)col=0;else col=1;
                sn++;
                String amountOrPercent="";
                // Item 1 gets 0, and its amount input is hidden below, so it always posts "0".
                if(rs.getInt("ID")==1){
                    // item 1 has no preset amount
                    amountOrPercent="0";
                }else 
                if(rs.getInt("Mode")==1/*Percent based*/){
                    amountOrPercent=rs.getString("Percent");
                }else amountOrPercent=rs.getString("Amount");
                // The checkbox value is the item ID, and the amount input is named "<ID>_V". The
                // save path relies on that pairing.
                appendAlert(sb,""+"<tr><td><input cbig=\"1\" type=\"checkbox\" name=\"PayrollItems[]\" value=\""+rs.getString("ID")+"\"  />"+rs.getString("ID")+"</td>"+
                     
                        "<td value=\""+rs.getInt("Type")+"\">"+(rs.getInt("Type")==-1?"Tax/ Deductions":rs.getInt("Type")==1?"Allowances/ Additions":"Neutral")+"</td>"+
                        "<td value=\""+rs.getInt("Mode")+"\">"+(rs.getInt("Mode")==1?"Percent Based":"Direct Amount")+"</td>"+
                        "<td><input class='numeric' style=\""+(rs.getInt("ID")==1?"display:none":"")+"\" size='5' name=\""+rs.getString("ID")+"_V\" value=\""+amountOrPercent+"\" /></td>"+
                        "<td>"+rs.getString("Name")+"</td>"+
                        "<td>"+rs.getString("Description")+"</td>"+
                        "</tr>"+"");

            }
            rs.close();
        
        appendAlert(sb,("</tbody></table>")+("       </div>")+
        "       </div>"+"<div id=\""+pid+"tab3\" class=\"tab-pane\"> ");
        // Custom staff fields go in the Additional Info tab, and the save path reads them back
        // through buildCustomFieldFilters.
        appendCustomFields("staff",1,null,request,sb,user,db);


        appendAlert(sb,
        "</div></div></div>");
        writeDefaultFormControls(sb,user,pid);
            break;
    }
    // The title uses the configured staff label, and the current rpMode is passed along for every
    // branch.
    renderResponse(request,response,db,user,translateLabel(user,"Register "+ user.getStaffLabel() ),sb,getIntParam(request,"rpMode"));  
}
  @Override
public String getServletInfo() {
        return "Servlet/Page Admin_UserCreate";
    }
}
