/*
 * Sets and lists sales targets per user. A post carrying AddTarget or updateTarget checks the
 * numeric MID and fills missing daily, weekly or monthly values from the ones given. It then
 * stores them as "daily,weekly,monthly" in users.SalesTargets, or stores an empty string when all
 * three are zero. Every request then lists users with targets and writes a visible add form and a
 * hidden edit form, both posting back here. The inline script copies a clicked row's cells into
 * the edit form and swaps which parts are shown.
 */
import java.sql.SQLException;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet(name = "Target_User_Manage", urlPatterns = {"/Target_User_Manage", "/Target_User_Manage.jsp"})
public class TargetUserManage extends BankedCashServlet {
    
    @Override
    public void processRequest(HttpServletRequest request, HttpServletResponse response, MySqlDatabase db, UserContext user) {
        renderPage(request, response, user, db);
        // Only module 116 is checked here, unlike the report's 224/225.
        hasModuleAccess(request, user, db, "116", true);
        String scriptName = getScriptName(request);
        StringBuilder content = new StringBuilder();

        if (isNotNullString(getParamString(request,"AddTarget"))||isNotNullString(getParamString(request,"updateTarget"))) {
            try {
                loadConfiguration(request, db, user);
                String saoid = getSanitizedParam(request, "MID");
                // the ID identifies a row in `users` and is always numeric
                if (saoid == null || !saoid.trim().matches("[0-9]+")) {
                    throw new IllegalArgumentException("Invalid " + user.getUserLabel() + " ID");
                }
                saoid = saoid.trim();
                int amt=getAbsIntParam(request, "Daily");
                int amt2=getAbsIntParam(request, "Weekly");
                int amt3=getAbsIntParam(request, "Monthly");
                // derive missing targets from the ones given
                if(amt==0&&amt2>0)amt=amt2/7;
                if(amt==0&&amt3>0)amt=amt3/28;
                if(amt2==0&&amt>0)amt2=amt*7;
                if(amt3==0&&amt2>0)amt3=amt2*4;
                String snew=amt+","+amt2+","+amt3;
                // All zeros store an empty string, which the list query below excludes, so this
                // clears the user's target.
                if(amt==0 && amt2==0 && amt3==0)snew="";
                    // The update is keyed on UID using the validated digits, and the stored values
                    // come only from the three ints.
                    db.executeUpdate("UPDATE `users` SET  `SalesTargets` = '" + snew + "'" 
                        + "  WHERE `UID` ='" + saoid + "'");
                    logActivity(request, user, db,translate2(user, "updated")+" "+translate2(user, "sales") +" "+translate2(user, "target") +" "+translate2(user, "for")+" "+translate2(user, (user.getUserLabel())) + "-ID:"+ saoid + "");
                    user.setNotice("Sales target for "+user.getUserLabel()+" with ID: "+saoid+"  updated");
            } catch (SQLException e) {
                logSqlError(db.getLastQuery(), e, user, getServletName());
            } catch (Exception e) {
                user.setError(e.getMessage());
            }
        }
        appendString(content,"<div class=\"scrolldiv table-responsive\" id=\"" + scriptName + "datadiv\">"
                +"      \n<table  class=\"advtablesorter table table-condensed table-striped table-hover\" >"
                +"       <thead>"
                +"<tr>"
                + "<th>ID</th>"
                + "<th>" + translateLabel(user, "Name") + "</th>"
                + "<th>" + translateLabel(user, "Daily Target") + "</th>"
                + "<th>" + translateLabel(user, "Weekly Target") + "</th>"
                + "<th>" + translateLabel(user, "Monthly Target") + "</th>"
                + "<th class=\"hideonprint\" scope=\"col\"   ></th>"
                + "</tr>"
                 +"</thead>"
                 +"<tbody>");
        // Only users with a non-empty SalesTargets appear, and each user's name comes from
        // getStaffTitleByIndex using the UID.
        QueryResult rs=db.query("SELECT `UID` as `ID`,`SalesTargets` FROM `users` where `SalesTargets` is not null and `SalesTargets`!='' ");
        int i=0;
        int parity=0;
        while(rs.next()){
            if(parity==1)
               parity=0;               
            else            
               parity=1;
            i++;
            // Parts 0, 1 and 2 are daily, weekly and monthly, matching the order written by the
            // save step.
            String[] strtarg = rs.getString("SalesTargets").split(",");
            // The pencil cell passes itself to Target_edit, which reads its sibling cells by
            // position 0–4. The column order here must stay in step with that script.
            appendString(content,"<tr><td>" + rs.getString("ID") + "</td>"
                    + "<td>" + user.getStaffTitleByIndex(rs.getInt("ID")) + "</td>"                    
                        + "<td>" + formatAmount(strtarg[0]) + "</td>"
                        + "<td>" + formatAmount(strtarg[1]) + "</td>"
                        + "<td>" + formatAmount(strtarg[2]) + "</td>"
                        + "<td class=\"hideonprint link\"  onclick=\"" + scriptName + "Target_edit(this)\"><i class=\"taskicon fa fa-pencil\"/></td>"
                        + "</tr>");            
        } 
        rs.close();
        // The add form carries AddTarget=1 and takes MID from the user picker.
        appendString(content,"</tbody></table>      \n"
                + "</div><form  id=\"" + scriptName + "Targeteadder\" action=\"Target_User_Manage.jsp\" method=\"post\" class=\"dataentryform form-horizontal hideonprint\" targetcontainer=\"1\">");

        writeHiddenTokens(content, scriptName, user);
        appendString(content,"<h3 class=\"right\">" + translateLabel(user, "Set") + " "+user.getUserLabel()+" "+translateLabel(user, "Target")+" :</h3>"
                + "<input name=\"AddTarget\" type=\"hidden\" value=\"1\" />");
        renderPopupPickerWithoutValue(content, user, "userpicker", "MID", translateLabel(user, user.getUserLabel()) + "-ID", new String[0]);
        renderIntegerInput(content, user, "Daily", "", translateLabel(user, "Daily Target"));
        renderIntegerInput(content, user, "Weekly", "", translateLabel(user, "Weekly Target"));
        renderIntegerInput(content, user, "Monthly", "", translateLabel(user, "Monthly Target"));

        // The edit form starts with the "hide" class and carries updateTarget=1. Its MID is
        // read-only and is filled only by the script.
        appendString(content,"<p> <input  class=\"btn btn-primary pull-right\" type=\"submit\" value=\"Add\" /></p></form><form  targetcontainer=\"1\" id=\"" + scriptName + "Targeteditor\" action=\"Target_User_Manage.jsp\" method=\"post\"  class=\"dataentryform form-horizontal hide hideonprint\" >");
        writeHiddenTokens(content, scriptName, user);
        appendString(content,"<input name=\"updateTarget\" type=\"hidden\" value=\"1\" /><h3 class=\"right\" id=\"" + scriptName + "editheader\">" +translateLabel(user, "Edit Specified") +" "+user.getUserLabel()+" "+translateLabel(user, "Target")+ "</h3>");
        renderReadonlyInput(content, user, "MID", "", translateLabel(user, "ID"), scriptName + "MID");
        writeFormGroupField(content, user,"Description", "<div id=\"" + scriptName + "Desc\"></div>");
        // The element IDs scriptName+Daily, Weekly and Monthly are the ones the script writes
        // into, so they must match.
        renderIntegerInput(content, user, "Daily", "", translateLabel(user, "Daily Target"), scriptName + "Daily", false);
        renderIntegerInput(content, user, "Weekly", "", translateLabel(user, "Weekly Target"), scriptName + "Weekly", false);
        renderIntegerInput(content, user, "Monthly", "", translateLabel(user, "Monthly Target"), scriptName + "Monthly", false);
        // Target_edit shows the editor and hides the add form and the table. It copies the row's
        // ID and name, passes the three displayed amounts through filter into the inputs, then
        // focuses Daily and scrolls to the edit header.
        appendString(content,"<p > <input  class=\"btn btn-primary pull-right\" type=\"submit\" value=\"Update\" /></p></form>"
            + "<script> function " + scriptName + "Target_edit(obj)\n"
            + "{\n"
            + "$('#" + scriptName + "Targeteditor').removeClass('hide');\n"
            + "$('#" + scriptName + "Targeteadder').addClass('hide');\n"
            + "$('#" + scriptName + "datadiv').addClass('hide');\n"
            + "//$$('" + scriptName + "Status').value=cstatus;\n"
            + "//alert(obj.tagName+\" \"+$(obj).parents('tr').length);\n"
            + "objs= $(obj).parent().children('td');\n"
            + "$$('" + scriptName + "MID').value=objs[0].innerHTML;\n"
            + "$$('" + scriptName + "Desc').innerHTML=objs[1].innerHTML+\"\";\n"
            + "$$('" + scriptName + "Daily').value=filter(objs[2].innerHTML);\n"
            + "$$('" + scriptName + "Weekly').value=filter(objs[3].innerHTML);\n"
            + "$$('" + scriptName + "Monthly').value=filter(objs[4].innerHTML);\n"
            + "$$('" + scriptName + "Daily').focus();\n"
            + "$$('" + scriptName + "editheader').scrollIntoView(true);\n"
            + "}\n"
            + "</script>"
            );

        // The page is always rendered with rpMode 0, after any save has set its notice or error.
        renderResponse(request,response,db,user, translateLabel(user, "Manage")+" "+user.getUserLabel()+" "+translateLabel(user, "Sales Targets"),content,0);    
    }

    @Override
    public String getServletInfo() {
        return "Servlet/Page Target_User_Manage";
    }
}
