/*
 * Lists the other users whose session has been active within the session timeout, one table row
 * each, with a link for sending them a memo. The query joins sessions to users, staff and
 * departments and leaves out the current user. The page writes the table fragment straight to the
 * response with HTML headers instead of going through renderResponse, and asks for five-minute
 * caching when dynamic caching is on.
 */
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet(name = "Dash_WhoIsOnline", urlPatterns = {"/Dash_WhoIsOnline", "/Dash_WhoIsOnline.jsp"})
public class OnlineUsersServlet extends BaseServlet {
    public OnlineUsersServlet() {
    }

    @Override
    public void processRequest(HttpServletRequest request
            , HttpServletResponse response, MySqlDatabase database, UserContext userContext)
 throws java.io.IOException {
        this.renderPage(request, response,userContext,database,2);
        this.hasModuleAccess(request,userContext,database,"21",false,false);
        
        String scriptName;
        StringBuilder htmlBody = new StringBuilder();
        
        scriptName = this.getScriptName(request);
        this.appendAlert(htmlBody,"<table class=\"table table-condensed table-striped table-hover advtablesorter  removeifemptybody\" >"
                        + "   \t<thead>"
                        + "       <tr>"
                        + "<th></th>"
                        + "     <th>"+userContext.getUserLabel()+"-ID</th>"
                        + "     <th>"+this.translateLabel(userContext, "Name")+"</th>"
                        + "    <th>"+this.translateLabel(userContext, "Designation")+"</th>"
                        + "    <th>"+this.translateLabel(userContext, "Dept")+"</th>"
                        + "       </tr>"
                        + "       </thead>"
                        + "       <tbody>");

        // SUBTIME subtracts the timeout as minutes, e.g. a timeout of 20 gives '00:20:00', so only
        // sessions updated in the last 20 UTC minutes count. DISTINCT merges the identical rows a
        // user with several sessions would produce.
        QueryResult rs=database.executeQuery("SELECT DISTINCT `session`.`UID`,`staff`.`Title`,`staff`.`FirstName`,`staff`.`LastName`,`staff`.`Designation`,`depts`.`Name` as `Depts`"
            + "FROM `session`,`users`,`staff`,`depts` where `session`.`UID`!='"+userContext.getUserId()+"' "
            + " and `users`.`StaffID`=`staff`.`ID` "
            + " and `users`.`UID`=`session`.`UID` "
            + " and `staff`.`DeptID`=`depts`.`ID` "
            + " and `session`.`LastUpdated` > SUBTIME(UTC_TIMESTAMP(),'00:"+userContext.getSessionTimeout()+":00')");

        int pageRowCount = 0;
        int rowindex = 0;
        String[] oddEvenClass = new String[]{"odd", "even"};
        
        while (rs.next())
        {
            // rowindex flips on each row before use, so the first row gets "even", the second
            // "odd", and so on.
            if (rowindex == 1)
            {
                rowindex = 0;
            }
            else
            {
                rowindex = 1;
            }
            pageRowCount += 1;
            
            this.appendAlert(htmlBody,"<tr class=\"" + oddEvenClass[rowindex] + "\">"
                    + "<td>");
            // Left Icon
            this.appendAlert(htmlBody,"<a href=\"IMail_compose.jsp?RID="+rs.getString("UID")+"\" title=\"Send Memo\"><img class=\"taskicon\" src=\"res/img/imail.gif\" alt=\"Memo\"></a></td>"
            + "<td>" + rs.getString("UID")  + "</td>"
            + "<td>" + rs.getString("Title") + " "+rs.getString("FirstName") + " "+rs.getString("LastName") + "</td>"
            + "<td>" + rs.getString("Designation") + "</td>"
            + "<td>" + rs.getString("Depts") + "</td>");
            this.appendAlert(htmlBody,"</tr>");
        }
        rs.close();

        this.appendAlert(htmlBody,"</tbody>"
                + "     </table>");
                
        this.setHtmlHeaders(response);
        
        // Five-minute caching is applied only when cacheDynamic is set; otherwise only the HTML
        // headers are sent.
        if(userContext.cacheDynamic)
           this.setCacheFiveMinutes(response);
        

        printObject(response.getWriter(), htmlBody);
    }

    @Override
    public String getServletInfo() {
        return "Servlet/Page Dash_BankAccView";
    }
}
