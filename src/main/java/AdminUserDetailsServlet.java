/*
 * Builds an administrator's read-only HTML view of one user account, reachable at two URL
 * patterns. processRequest renders the page frame and calls hasModuleAccess with module "24". For
 * any rpMode outside 1–5 it loads the user named by the sanitized ID parameter, then appends three
 * things into one shared StringBuilder: a details table, an optional access-restriction table, and
 * the granted modules grouped by menu and group. renderResponse then emits that buffer under a
 * translated title. numericIdList reduces the stored access list to digit-only tokens before those
 * IDs go into the IN clause of both module queries.
 */
import java.util.HashMap;
import java.util.Map;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Both the bare path and the .jsp path map here, so links written as Admin_UserDetails.jsp resolve
 * to this servlet.
 */
@WebServlet(name = "Admin_UserDetails", urlPatterns = {"/Admin_UserDetails", "/Admin_UserDetails.jsp"})
public class AdminUserDetailsServlet extends BaseServlet {

    // All output is collected in strBuff, and renderResponse runs after the switch in every mode.
    // So modes 1–5, a blank ID or an empty user ID still produce a page, just with an empty body.
    @Override
    public void processRequest(HttpServletRequest request, HttpServletResponse response, MySqlDatabase db, UserContext c) {
        
//site variables
this.renderPage(request, response, c, db);
this.hasModuleAccess(request, c, db, "24", true);

//page variables
this.getScriptName(request);
// This variable is reused: first it holds the list of allowed day names, later the last
// GroupMenuID seen while grouping modules.
String old="";

StringBuilder strBuff=new StringBuilder();int newmode = this.getIntParam(request, "rpMode");
QueryResult rs;

switch(newmode)
{
  // Modes 1 to 5 append nothing, so the page renders with only its frame and title.
  case 1:
  case 2:
  case 3:
  case 4:
  case 5:
 break;
  default:
        String   ID=this.getSanitizedParam(request, "ID");
        // Without a non-blank ID no query runs and nothing is appended.
        if(this.isNotBlank(ID))
        {
            Map<String,String>args = new HashMap<String,String>();
            args.put("UID", ID);
            // The SqlQueries helper supplies everything after SELECT, keyed by the UID entry in
            // args.
            rs=db.executeQuery("SELECT "+SqlQueries.usersDetailsQuery(args));
            // Only the first row of the result is read.
            rs.next();
	        // A blank ID column is treated as no such user, and the whole details section is
	        // skipped.
	        if(this.isNotBlank(rs.getString("ID")))
            {
                String location=rs.getString("OfficeLocation");
                String Depts=rs.getString("Depts");
    
            this.appendAlert(strBuff, "<table class=\"table table-condensed table-striped\">"+
                 "<tr><td colspan=\"2\" class=\"center\">           ");
                    // A stored photo is served through getClientRes. Otherwise the image is picked
                    // by the Sex value, so Sex "Male" gives res/img/Male.gif.
                    if(this.isNotBlank(rs.getString("Photo")))
                    {
                         this.appendAlert(strBuff, "<img  class=\"img-square userimage\" src=\"getClientRes?ID=" +
                            rs.getString("Photo")+"\"  alt=\"User Image\"  /> ");
                    }else{
                        this.appendAlert(strBuff, "<img  class=\"img-square userimage\" src=\"res/img/" +
                                rs.getString("Sex")+".gif\"  alt=\"User Image\"  />");
                    }
		this.appendAlert(strBuff, "                         </td>   \n"+
              "</tr><tr><td>"+c.getUserLabel()+" ID:</td>"+
              "<td><span >   "+rs.getString("UID")+"</span> &nbsp;<a href=\"Admin_UserEdit.jsp?_durl=1&ID="+rs.getString("UID")+"\">"+translateLabel(c,"Edit")+"</a></td>"+
             "</tr>"+
             "<tr>"+
              "<td>"+c.getStaffLabel()+" ID:</td>"+
              "<td><span >  &nbsp;<a title=\"View "+c.getStaffLabel()+" Details\" href=\"Admin_StaffDetails.jsp?_durl=1&ID="+rs.getString("StaffID")+"\">"+rs.getString("StaffID")+"</a> </span></td>"+
             "</tr>"+
              "<tr>"+
              "<td>"+translateLabel(c,"Status")+": </td>"+
              "<td><span >");
              // Only an Enabled value of exactly 1 shows "Enabled"; 0 or any other number shows
              // "Disabled".
              if (rs.getInt("Enabled") == 1){
              this.appendAlert(strBuff, "Enabled");
             }else{this.appendAlert(strBuff, "Disabled");
             }                              

       this.appendAlert(strBuff, "</span>     </td></tr><tr><td>"+translateLabel(c,"Location Base")+": </td>"+
              "<td><span >   "+location+"</span> </td>"+
             "</tr>"+
             "<tr>"+
              "<td>"+translateLabel(c,"Designation")+": </td>"+
              "<td><span >   "+rs.getString("Designation")+"</span> </td>"+
             "       </tr>"+
             "<tr>"+
              "<td>"+c.getDepartmentLabel()+":</td>"+
              "<td><span >   "+Depts+"</span> </td>"+
             "       </tr>"+
              "<tr>"+
              "<td>"+translateLabel(c,"Gender")+": </td>"+
              "<td><span >   "+rs.getString("Sex")+"</span> </td>"+
             "</tr>"+
              "<tr>"+
              "    <td>"+translateLabel(c,"Date Of Birth:")+": </td>"+ 
                "    <td><span >   "+rs.getString("DateOfBirth")+"</span> </td>"+
               "</tr>"+
              "<tr>"+
              "<td>"+translateLabel(c,"Title")+": </td>"+
              "<td><span >   "+rs.getString("Title")+"</span> </td>"+
             "</tr>"+
             "<tr>"+
              "<td>"+translateLabel(c,"First Name")+": </td>"+
              "<td><span >   "+rs.getString("FirstName")+"</span> </td>"+
             "</tr>"+
             "<tr>"+
              "<td>"+translateLabel(c,"Last Name")+": </td>"+
              "<td><span >  "+rs.getString("LastName")+"</span> </td>"+
             "</tr>"+
                           "\t\t\t\t      <tr>"+
              "<td>"+translateLabel(c,"Mobile Number")+": </td>"+
              "<td><span > "+((!rs.getString("MobileNumber").isEmpty())?"<a href=\"User_SMS.jsp?To="+rs.getString("MobileNumber")+"\" title=\"Send SMS\">"+rs.getString("MobileNumber")+"</a>":"")+"</span>     </td>"+
             "</tr>"+
             "<tr>"+
              "<td>"+translateLabel(c,"Email")+": </td>"+
              "<td><span >  "+((!rs.getString("ExMail").isEmpty())?"<a href=\"User_Mail.jsp?To="+rs.getString("ExMail")+"\" title=\"Send Email\">"+rs.getString("ExMail")+"</a>":"")+"</span>     </td>"+
             "</tr>"+
             "<tr>"+
              "<td>"+translateLabel(c,"Address")+": </td>"+
              "<td><span >   "+rs.getString("Address")+"</span>     </td>"+
             "</tr>"+
             "<tr>"+ 
              "<td>"+translateLabel(c,"Date")+" "+c.getUserLabel()+" "+translateLabel(c,"was Registered")+": </td>"+
              "<td><span >   "+formatDateAmPm(c.timeZoneOffset,rs.getString("DateUACreated"))+"</span>     </td>"+
             "</tr>"+
             "<tr>"+
              "<td>"+translateLabel(c,"Registered By")+": </td>"+
              "<td><span >  "+rs.getString("UACreatedBy")+"</span>   </td>"+
             "</tr>"+
            "</table>"+
     "     \n");
    // The access-restriction table appears only when the TimeRestrictedAccess setting is 1 and the
    // user's UID is not 1.
    if(rs.getInt("UID")!=1 && c.getSettingInt("TimeRestrictedAccess")==1){ //populate
          // AccessDays holds zero-based indexes into this array. For example, "0,2,6" becomes
          // "Mon,Wed,Sun," with a trailing comma.
          String sname[]={"Mon","Tue","Wed","Thur","Fri","Sat","Sun"};
            String selVal="";old="";
            selVal=rs.getString("AccessDays");
            // A null or empty AccessDays leaves old empty, so the Allowed Days cell is blank.
            if(selVal!=null && !selVal.isEmpty())  {String[] arrsel = selVal.split(",");
                for (String opt :arrsel ) {
                  old+=sname[parseIntSafe(opt)]+",";}}
          // IPs and devices are stored comma-separated and are shown one per line by replacing
          // each comma with a break. nullToEmpty makes a null column an empty cell.
          this.appendAlert(strBuff, "<div class=\"clear\"></div>    \n    <div>   \n"+
                       "    <h3 class=\"name underline\">"+translateLabel(c,"System Access Time/IP/Device") +"</h3>"+
                     "<table class=\"table table-condensed table-striped\">"+
                     "<tr>"+
                      "<td>"+translateLabel(c,"Allowed  Time/Period")+": </td>"+
                      "<td><span > "+formatTimeShort(c.timeZoneOffset,rs.getString("AccessStartTime"))+" - "+formatTimeShort(c.timeZoneOffset,rs.getString("AccessEndTime"))+"</span> </td>"+
                     "</tr>"+
                      "<tr>"+
                      "<td>"+translateLabel(c,"Allowed  Days")+": </td>"+
                      "<td><span > "+old+"</span> </td>"+
                     "</tr>"+
                     "<tr>"+
                      "<td>"+translateLabel(c,"Allowed IP Addresses")+": </td>"+
                      "<td><span > "+nullToEmpty(rs.getString("AccessIPs")).replace(",", "<br/>")+"</span> </td>"+
                     "</tr>"+
                     "<tr>"+
                      "<td>"+translateLabel(c,"Allowed Devices/Browsers")+": </td>"+
                      "<td><span > "+nullToEmpty(rs.getString("AccessDevices")).replace(",","<br/>")+"</span> </td>"+
                     "</tr>"+
                   "</table>"+
                    "    </div>   \n");
        }
      // The privileges heading is always written once a user is found, even when no module list
      // follows.
      this.appendAlert(strBuff, "<div class=\"clear\"></div>    \n"+
                       "    <div>   \n"+
                       "    <h3 class=\"name underline\">"+translateLabel(c,"Granted Privileges")+"</h3>");
     if(this.isNotNullString(rs.getString("Access")))
       { 
            // The separators are normalised with replaceIn and a trailing comma is dropped.
            // numericIdList then keeps only pure digit tokens, so "3, 12,x,,7" becomes "3,12,7".
            String ids = numericIdList(removeTrailingChar(replaceIn(":" ,"," , rs.getString("Access")),','));
    
            // This query spans all granted modules ordered by menu ID. Here it is used only to
            // discover each distinct menu in turn.
            QueryResult mgrs2= db.executeQuery("SELECT "+SqlQueries.modulesQuery(c.adminDbName)
                      +" and `modules`.`ID` in ("+ids+" ) order by `modulemenu`.`ID` ASC   ");   
            old=""; int zi=0;
               while (mgrs2.next()) {  
                  
                 // Because rows arrive sorted by menu ID, rows of one menu are adjacent. A new
                 // table opens only when GroupMenuID changes, compared without regard to case.
                 if (old.equalsIgnoreCase(mgrs2.getString("GroupMenuID"))){
                       //do nothing
                   }else {
                      old=mgrs2.getString("GroupMenuID");
                       String mnlbl=c.cleanSpanMarkup(mgrs2.getString("GroupMenuLabel"));
                       String menuname=mgrs2.getString("GroupMenuID");
                       zi=zi+1;
                       this.appendAlert(strBuff, "<table class=\"table table-condensed table-striped span_userpref_apply\" >"+
                         "\t<tr>"+
                         "\t<th></th>"+
                         "\t<th>  "+mnlbl+"</th>"+ 
               "\t</tr>");
          //fetch module access this menuname
            int marks=0;
            // A second query, per menu, reuses the same ID filter narrowed to this menu. It is
            // ordered by GID and then by Name, so the modules of each group are contiguous and
            // alphabetical.
            QueryResult modulesRS= db.executeQuery("SELECT "+SqlQueries.modulesQuery(c.adminDbName)
                              +" and `modules`.`ID` in ("+ids+" ) and `modulemenu`.`ID`="
                              +menuname+"  order by `modulemenu`.`ID` ASC ,`GID` asc,`Name` asc");
            // The starting value of -1 makes the first row print its group heading. After that a
            // heading is printed only when GID changes.
            int GID=-1;
            while (modulesRS.next()) {
                if(GID!=modulesRS.getInt("GID")){
                    GID= modulesRS.getInt("GID");
                    this.appendAlert(strBuff, "<tr>"+
                    "<td colspan='2' class=\"center underline\">"+c.cleanSpanMarkup(modulesRS.getString("GroupDescription"))+"</td> "+ 
                        "</tr>");
                        
                 }
                 if(marks==1){marks=0;}else{marks=1;};
              this.appendAlert(strBuff, "<tr>"+
                  "<td></td>"+
                  " <td>"+c.cleanSpanMarkup(modulesRS.getString("Name"))+"</td>"+
                  " </tr>");
              }
          // Each per-menu result is closed before the outer loop advances to the next menu.
          modulesRS.close();
                       this.appendAlert(strBuff, "</table>");
                        }
                    
                    }
                  // The outer menu query is closed once every menu table has been written.
                  closeQuery(mgrs2);}
               this.appendAlert(strBuff, "</div>                          ");
                 }
			// The user result is closed only on the path where a non-blank ID was queried.
			rs.close();}
			
	break;}  
// The title is built from translated "View" and "Details" around the context's user label and is
// passed with the buffer and mode.
renderResponse(request,response, db, c, translateLabel(c,"View")+" "+ c.getUserLabel()+" "+translateLabel(c,"Details"), strBuff, newmode);
    }

    // Splits on commas, trims each token and keeps only those made entirely of ASCII digits. The
    // kept tokens are joined with single commas, and an input with no digit tokens yields an empty
    // string.
    private static String numericIdList(String value) {
        StringBuilder out = new StringBuilder();
        for (String token : value.split(",")) {
            String t = token.trim();
            if (t.matches("\\d+")) {
                // A comma is written only before the second and later kept tokens, so dropped
                // tokens leave no empty slots in the list.
                if (out.length() > 0) {
                    out.append(',');
                }
                out.append(t);
            }
        }
        return out.toString();
    }

    @Override
    public String getServletInfo() {
        // Returns a fixed description naming the page.
        return "Servlet/Page Admin_UserDetails";
    }
}
