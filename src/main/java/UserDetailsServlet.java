import java.util.HashMap;
import java.util.Map;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet(name = "User_Details", urlPatterns = {"/User_Details",  "/User_Details.jsp"})
public class UserDetailsServlet extends BaseServlet{
     
    @Override
    public String getServletInfo() {
        return "Servlet/Page User_Details";
    }
     
    @Override
    public void processRequest(HttpServletRequest request, HttpServletResponse response, MySqlDatabase db, UserContext user) {        
        renderPage(request, response, user, db);
        String scriptName = getScriptName(request);
        String strScriptName = "";
        StringBuilder sb = new StringBuilder();
        
       
        QueryResult rs;
        int mode = getIntParam(request, "rpMode");
        switch (mode) {
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            
                break;
            default: //View Mode
                strScriptName = scriptName;
            
                Map hmap = new HashMap<>();
                hmap.put("UID", user.getUserId() + "");
                rs = db.executeQuery("SELECT " + SqlQueries.usersDetailsQuery(hmap));
                rs.next();
                if (isNullObject(rs.getString("ID"))) {
                    user.setError("User Record Not Found");
                    appendMessages(sb, user);
                    rs.close();
                    finishResponse(response, sb);
                }
                String location =rs.getString("OfficeLocation");
                String dept=rs.getString("Depts");
                 
                append(sb, "<table class=\"table table-condensed table-striped\">");
                append(sb, "<tr><td colspan=\"2\" class=\"center\">           ");
                if(isNotBlank(rs.getString("Photo"))){
                    append(sb,"<img  class=\"img-square userimage\" "
                       + "src=\"getClientRes?ID="+ rs.getString("Photo")+ "\" "
                       + " alt=\"User Image\"  /> ");
                }else{
                    append(sb,"<img  class=\"img-square userimage\" "
                       + "src=\"res/img/"+ rs.getString("Sex") +".gif\" "
                       + " alt=\"User Image\"  />");
                }
                append(sb, "                         </td>   \n");
                append(sb, "</tr><tr><td>"+user.getUserLabel()+ "ID:</td>");
                append(sb, "<td><span >   ");
                append(sb, rs.getString("ID"));
                append(sb, "</span></td>");
                append(sb, "</tr>");
                append(sb, "<tr>");
                append(sb, "<td>"+user.getStaffLabel()+ "ID:</td>");
                append(sb, "<td><span >   ");
                append(sb, rs.getString("StaffID"));
                append(sb, "</span></td>");
                append(sb, "</tr>");
                append(sb, "<tr>");
                append(sb, "<td>");
                append(sb, translateLabel(user, "Status"));
                append(sb, ": </td>");
                append(sb, "<td><span >");
                 
                if (rs.getInt("Enabled") == 1) {
                    append(sb, "Enabled");
                } else {
                    append(sb, "Disabled");
                }
                append(sb, "</span>     ");
                append(sb, "</td></tr><tr><td>");
                append(sb, translateLabel(user, "Location Base"));
                append(sb, ": </td>");
                
                append(sb, "<td><span >   ");
                append(sb, location);
                append(sb, "</span>");
                append(sb, " </td>");
                
                append(sb, "</tr>");
                append(sb, "<tr>");
                append(sb, "<td>");
                append(sb, translateLabel(user, "Designation"));
                append(sb, ": </td>");
                append(sb, "<td><span >   ");
                append(sb, rs.getString("Designation"));
                append(sb, "</span>");
                append(sb, " </td>");
                
                append(sb, "</tr>");
                append(sb, "<tr>");
                append(sb, "    <td>");
                append(sb, translateLabel(user, "Dept"));
                append(sb, ": </td>");
                
                append(sb, "    <td><span >   ");
                append(sb, dept);
                append(sb, "</span>");
                append(sb, " </td>");

                append(sb, "</tr>");
                append(sb, "<tr>");
                append(sb, "    <td>");
                append(sb, translateLabel(user, "Date Of Birth:"));
                append(sb, ": </td>");
                append(sb, "    <td><span >   ");
                append(sb, rs.getString("DateOfBirth"));
                append(sb, "</span>");
                append(sb, " </td>");

                append(sb, "</tr>");
                append(sb, "<tr>");
                append(sb, "<td>");
                append(sb, translateLabel(user, "Title"));
                append(sb, ": </td>");
                append(sb, "<td><span >   ");
                append(sb, rs.getString("Title"));
                append(sb, "</span>");
                append(sb, " </td>");

                append(sb, "</tr>");
                append(sb, "<tr>");
                append(sb, "    <td>");
                append(sb, translateLabel(user, "First Name"));
                append(sb, ": </td>");
                append(sb, "    <td><span >   ");
                append(sb, rs.getString("FirstName"));
                append(sb, "</span>");
                append(sb, " </td>");

                append(sb, "</tr>");
                append(sb, "<tr>");
                append(sb, "    <td>");
                append(sb, translateLabel(user, "Last Name"));
                append(sb, ": </td>");
                append(sb, "    <td><span >  ");
                append(sb, rs.getString("LastName"));
                append(sb, "</span>");
                append(sb, " </td>");
                
                append(sb, "</tr>");
                append(sb, "<tr>");
                append(sb, "    <td>");
                append(sb, translateLabel(user, "Mobile Number"));
                append(sb, ": </td>");
                append(sb, "    <td><span >   ");
                append(sb, rs.getString("MobileNumber"));
                append(sb, "</span>");
                append(sb, "     </td>");

                append(sb, "</tr>");
                append(sb, "<tr>");
                append(sb, "    <td>");
                append(sb, translateLabel(user, "Email"));
                append(sb, ": </td>");
                append(sb, "    <td><span >   ");
                append(sb, rs.getString("ExMail"));
                append(sb, "</span>");
                append(sb, "     </td>");

                append(sb, "</tr>");
                append(sb, "<tr>");
                append(sb, "    <td>");
                append(sb, translateLabel(user, "Address"));
                append(sb, ": </td>");
                append(sb, "    <td><span >   ");
                append(sb, rs.getString("Address"));
                append(sb, "</span>");
                append(sb, "     </td>");

                append(sb, "</tr>");
                append(sb, "<tr>");
                append(sb, "    <td>");
                append(sb, translateLabel(user, "Date Registered"));
                append(sb, ": </td>");
                append(sb, "    <td><span >   ");
                append(sb, rs.getString("DateTime"));
                append(sb, "</span>");
                append(sb, "     </td>");

                append(sb, "</tr>");
                append(sb, "</table>");

                append(sb, "<div class=\"clear\"></div>");
                append(sb, "    \n");
                append(sb, "    <div>           \n");
                append(sb, "<h3 class=\"name underline\" >");
                append(sb, translateLabel(user, "Granted Privileges"));
                append(sb, "</h3>");
                String str = rs.getString("Access");
                str = replaceIn(":", ",", str);
                str = removeTrailingChar(str, ',');
                QueryResult rsMenuGroup = db.executeQuery("SELECT " + SqlQueries.modulesQuery(user.redirectUrl) + " and `modules`.`ID` in (" + str + ") order by `modulemenu`.`ID` ASC   ");
                int i = 0;
                String[] rowColrs = {"odd", "even"};
                String par = "";
                while (rsMenuGroup.next()) {
                    if (par.equalsIgnoreCase(rsMenuGroup.getString("GroupMenuID"))) {
                        continue;
                    }
                    par = rsMenuGroup.getString("GroupMenuID");
                    String strGroupMenuLabel = user.cleanSpanMarkup(rsMenuGroup.getString("GroupMenuLabel"));
                    String strModuleParent = rsMenuGroup.getString("GroupMenuID");
                    i++;
                    append(sb, "<table class=\"table table-condensed table-striped span_userpref_apply oddeven\" width=\"90%\">");
                    append(sb, "\t<tr>");
                    append(sb, "\t<th></th>");
                    append(sb, "\t<th>  ");
                    append(sb, strGroupMenuLabel);
                    append(sb, "</th>");
                    append(sb, "\t</tr>");
                    int j = 0;
                    QueryResult rsx = db.executeQuery("SELECT " + SqlQueries.modulesQuery(user.redirectUrl) + " and `modules`.`ID` in (" + (str) + ") and `modulemenu`.`ID`=" + strModuleParent + " order by `modulemenu`.`ID` ASC ,`GID` asc,`Name` asc");
                    int categ = -1;
                    
                    while (rsx.next()) {
                        // a new GID starts a new sub-heading row
                        if (categ != rsx.getInt("GID")) {
                            categ = rsx.getInt("GID");
                            append(sb, "<tr><td colspan='2' class=\"center underline\">" + user.cleanSpanMarkup(rsx.getString("GroupDescription")) + "</td> </tr>");
                        }
                        if (j == 1) {
                            j = 0;
                        } else {
                            j = 1;
                        }

                        append(sb, "<tr><td></td> <td>");
                        append(sb, user.cleanSpanMarkup(rsx.getString("Name")));
                        append(sb, "</td> </tr>");
                    }
                    rsx.close();
                    append(sb, "</table>");

                }
                closeQuery(rsMenuGroup);
                append(sb, "</div>   ");
                rs.close();
                break;
        }
          
        renderResponse(request, response, db, user, translateLabel(user, "My Profile"), sb, mode);
    }

}
