/*
 * Builds the signed-in user's profile page as an HTML fragment and hands it to renderResponse
 * under the translated title "My Profile". The rpMode parameter picks the branch: values 1 to 5
 * add nothing, and any other value runs view mode. View mode loads the user's row, then writes a
 * table of photo, ids, status and personal fields. After that it lists granted privileges. An
 * outer query finds the distinct menu groups among the user's modules, and a query per group lists
 * that group's modules under GID sub-headings. All markup goes into one StringBuilder, which is
 * passed to renderResponse at the end.
 */
import java.util.HashMap;
import java.util.Map;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Both the plain path and the .jsp path are handled by this one servlet.
 */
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
        StringBuilder sb = new StringBuilder();
        
       
        QueryResult rs;
        // Values 1 to 5 fall into an empty case, so renderResponse receives an empty body for
        // them.
        int mode = getIntParam(request, "rpMode");
        switch (mode) {
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            
                break;
            default: //View Mode
            
                // The map carries only the UID key, set to the current user's id as a string, and
                // SqlQueries.usersDetailsQuery supplies the text that follows "SELECT".
                Map hmap = new HashMap<>();
                hmap.put("UID", user.getUserId() + "");
                rs = db.executeQuery("SELECT " + SqlQueries.usersDetailsQuery(hmap));
                // Only the first row is used; a null ID column is taken to mean no user record was
                // found.
                rs.next();
                // On a missing record the error is set on the user, written into the buffer and
                // passed to finishResponse.
                if (isNullObject(rs.getString("ID"))) {
                    user.setError("User Record Not Found");
                    appendMessages(sb, user);
                    rs.close();
                    finishResponse(response, sb);
                }
                // Location and department are read into locals here and written into their rows
                // further down.
                String location =rs.getString("OfficeLocation");
                String dept=rs.getString("Depts");
                 
                appendString(sb, "<table class=\"table table-condensed table-striped\">");
                appendString(sb, "<tr><td colspan=\"2\" class=\"center\">           ");
                // A stored photo is fetched through getClientRes using the Photo value as its ID.
                // Without one, a static image named after the Sex column is used, so a Sex of "M"
                // gives res/img/M.gif.
                if(isNotBlank(rs.getString("Photo"))){
                    appendString(sb,"<img  class=\"img-square userimage\" "
                       + "src=\"getClientRes?ID="+ rs.getString("Photo")+ "\" "
                       + " alt=\"User Image\"  /> ");
                }else{
                    appendString(sb,"<img  class=\"img-square userimage\" "
                       + "src=\"res/img/"+ rs.getString("Sex") +".gif\" "
                       + " alt=\"User Image\"  />");
                }
                appendString(sb, "                         </td>   \n");
                // The row label comes from user.getUserLabel with "ID:" appended, so its wording
                // depends on the user context rather than on translateLabel.
                appendString(sb, "</tr><tr><td>"+user.getUserLabel()+ "ID:</td>");
                appendString(sb, "<td><span >   ");
                appendString(sb, rs.getString("ID"));
                appendString(sb, "</span></td>");
                appendString(sb, "</tr>");
                appendString(sb, "<tr>");
                appendString(sb, "<td>"+user.getStaffLabel()+ "ID:</td>");
                appendString(sb, "<td><span >   ");
                appendString(sb, rs.getString("StaffID"));
                appendString(sb, "</span></td>");
                appendString(sb, "</tr>");
                appendString(sb, "<tr>");
                appendString(sb, "<td>");
                // Row labels go through translateLabel so they follow the user's language
                // settings, while the cell values are written as the query returned them.
                appendString(sb, translateLabel(user, "Status"));
                appendString(sb, ": </td>");
                appendString(sb, "<td><span >");
                 
                // Only an Enabled value of exactly 1 shows Enabled; 0 or any other number shows
                // Disabled.
                if (rs.getInt("Enabled") == 1) {
                    appendString(sb, "Enabled");
                } else {
                    appendString(sb, "Disabled");
                }
                appendString(sb, "</span>     ");
                appendString(sb, "</td></tr><tr><td>");
                appendString(sb, translateLabel(user, "Location Base"));
                appendString(sb, ": </td>");
                
                appendString(sb, "<td><span >   ");
                appendString(sb, location);
                appendString(sb, "</span>");
                appendString(sb, " </td>");
                
                appendString(sb, "</tr>");
                appendString(sb, "<tr>");
                appendString(sb, "<td>");
                appendString(sb, translateLabel(user, "Designation"));
                appendString(sb, ": </td>");
                appendString(sb, "<td><span >   ");
                appendString(sb, rs.getString("Designation"));
                appendString(sb, "</span>");
                appendString(sb, " </td>");
                
                appendString(sb, "</tr>");
                appendString(sb, "<tr>");
                appendString(sb, "    <td>");
                appendString(sb, translateLabel(user, "Dept"));
                appendString(sb, ": </td>");
                
                appendString(sb, "    <td><span >   ");
                appendString(sb, dept);
                appendString(sb, "</span>");
                appendString(sb, " </td>");

                appendString(sb, "</tr>");
                appendString(sb, "<tr>");
                appendString(sb, "    <td>");
                appendString(sb, translateLabel(user, "Date Of Birth:"));
                appendString(sb, ": </td>");
                appendString(sb, "    <td><span >   ");
                appendString(sb, rs.getString("DateOfBirth"));
                appendString(sb, "</span>");
                appendString(sb, " </td>");

                appendString(sb, "</tr>");
                appendString(sb, "<tr>");
                appendString(sb, "<td>");
                appendString(sb, translateLabel(user, "Title"));
                appendString(sb, ": </td>");
                appendString(sb, "<td><span >   ");
                appendString(sb, rs.getString("Title"));
                appendString(sb, "</span>");
                appendString(sb, " </td>");

                appendString(sb, "</tr>");
                appendString(sb, "<tr>");
                appendString(sb, "    <td>");
                appendString(sb, translateLabel(user, "First Name"));
                appendString(sb, ": </td>");
                appendString(sb, "    <td><span >   ");
                appendString(sb, rs.getString("FirstName"));
                appendString(sb, "</span>");
                appendString(sb, " </td>");

                appendString(sb, "</tr>");
                appendString(sb, "<tr>");
                appendString(sb, "    <td>");
                appendString(sb, translateLabel(user, "Last Name"));
                appendString(sb, ": </td>");
                appendString(sb, "    <td><span >  ");
                appendString(sb, rs.getString("LastName"));
                appendString(sb, "</span>");
                appendString(sb, " </td>");
                
                appendString(sb, "</tr>");
                appendString(sb, "<tr>");
                appendString(sb, "    <td>");
                appendString(sb, translateLabel(user, "Mobile Number"));
                appendString(sb, ": </td>");
                appendString(sb, "    <td><span >   ");
                appendString(sb, rs.getString("MobileNumber"));
                appendString(sb, "</span>");
                appendString(sb, "     </td>");

                appendString(sb, "</tr>");
                appendString(sb, "<tr>");
                appendString(sb, "    <td>");
                appendString(sb, translateLabel(user, "Email"));
                appendString(sb, ": </td>");
                appendString(sb, "    <td><span >   ");
                appendString(sb, rs.getString("ExMail"));
                appendString(sb, "</span>");
                appendString(sb, "     </td>");

                appendString(sb, "</tr>");
                appendString(sb, "<tr>");
                appendString(sb, "    <td>");
                appendString(sb, translateLabel(user, "Address"));
                appendString(sb, ": </td>");
                appendString(sb, "    <td><span >   ");
                appendString(sb, rs.getString("Address"));
                appendString(sb, "</span>");
                appendString(sb, "     </td>");

                appendString(sb, "</tr>");
                appendString(sb, "<tr>");
                appendString(sb, "    <td>");
                appendString(sb, translateLabel(user, "Date Registered"));
                appendString(sb, ": </td>");
                appendString(sb, "    <td><span >   ");
                appendString(sb, rs.getString("DateTime"));
                appendString(sb, "</span>");
                appendString(sb, "     </td>");

                appendString(sb, "</tr>");
                appendString(sb, "</table>");

                appendString(sb, "<div class=\"clear\"></div>");
                appendString(sb, "    \n");
                appendString(sb, "    <div>           \n");
                appendString(sb, "<h3 class=\"name underline\" >");
                appendString(sb, translateLabel(user, "Granted Privileges"));
                appendString(sb, "</h3>");
                // The Access column is turned into a comma-separated id list for the SQL IN
                // clauses below. Colons become commas and a trailing comma is dropped, so
                // "3:7:12:" becomes "3,7,12".
                String str = rs.getString("Access");
                str = replaceIn(":", ",", str);
                str = removeTrailingChar(str, ',');
                // The outer query returns every module the user holds, ordered by menu id. It is
                // used only to find each menu group once.
                QueryResult rsMenuGroup = db.executeQuery("SELECT " + SqlQueries.modulesQuery(user.adminDbName) + " and `modules`.`ID` in (" + str + ") order by `modulemenu`.`ID` ASC   ");
                int i = 0;
                String par = "";
                // A row is skipped when its GroupMenuID equals the previous group's id, ignoring
                // case. As a result, each run of equal ids opens a single table.
                while (rsMenuGroup.next()) {
                    if (par.equalsIgnoreCase(rsMenuGroup.getString("GroupMenuID"))) {
                        continue;
                    }
                    par = rsMenuGroup.getString("GroupMenuID");
                    // Group labels and descriptions pass through cleanSpanMarkup before being
                    // written as table text.
                    String strGroupMenuLabel = user.cleanSpanMarkup(rsMenuGroup.getString("GroupMenuLabel"));
                    String strModuleParent = rsMenuGroup.getString("GroupMenuID");
                    i++;
                    appendString(sb, "<table class=\"table table-condensed table-striped span_userpref_apply oddeven\" width=\"90%\">");
                    appendString(sb, "\t<tr>");
                    appendString(sb, "\t<th></th>");
                    appendString(sb, "\t<th>  ");
                    appendString(sb, strGroupMenuLabel);
                    appendString(sb, "</th>");
                    appendString(sb, "\t</tr>");
                    int j = 0;
                    // The per-group query repeats the module query limited to this group and sorts
                    // by GID and then Name. Rows sharing a GID are therefore adjacent, which the
                    // sub-heading check below relies on.
                    QueryResult rsx = db.executeQuery("SELECT " + SqlQueries.modulesQuery(user.adminDbName) + " and `modules`.`ID` in (" + (str) + ") and `modulemenu`.`ID`=" + strModuleParent + " order by `modulemenu`.`ID` ASC ,`GID` asc,`Name` asc");
                    // Starting at -1 makes the first row print a sub-heading unless its GID is
                    // itself -1.
                    int categ = -1;
                    
                    while (rsx.next()) {
                        // a new GID starts a new sub-heading row
                        if (categ != rsx.getInt("GID")) {
                            categ = rsx.getInt("GID");
                            appendString(sb, "<tr><td colspan='2' class=\"center underline\">" + user.cleanSpanMarkup(rsx.getString("GroupDescription")) + "</td> </tr>");
                        }
                        if (j == 1) {
                            j = 0;
                        } else {
                            j = 1;
                        }

                        appendString(sb, "<tr><td></td> <td>");
                        appendString(sb, user.cleanSpanMarkup(rsx.getString("Name")));
                        appendString(sb, "</td> </tr>");
                    }
                    // Each per-group result is closed once its table is finished, before the next
                    // group's query runs.
                    rsx.close();
                    appendString(sb, "</table>");

                }
                // The outer group query is closed through closeQuery, and the user row is closed
                // after it.
                closeQuery(rsMenuGroup);
                appendString(sb, "</div>   ");
                rs.close();
                break;
        }
          
        // The body built above, which is empty for modes 1 to 5, is passed with the mode so the
        // shared page wrapper can finish the response.
        renderResponse(request, response, db, user, translateLabel(user, "My Profile"), sb, mode);
    }

}
