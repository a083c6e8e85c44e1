/*
 * Builds a staff member's detail page and can first append a rich-text note to that staff record.
 * A request carrying save2 from a user with access ID 188 writes the note before the record is
 * read, so a new note shows up in the same response. The record is then loaded by ID, and its
 * personal, contact, payroll and custom fields are written as HTML tables into one buffer. Access
 * ID 187 shows the stored notes, and ID 188 adds a form that posts back here with save2 set. The
 * finished buffer goes to renderResponse along with the rpMode value.
 */
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Both the plain route and the .jsp-suffixed route map here, so the note form, whose action
 * targets Admin_StaffDetails.jsp, returns to this same servlet.
 */
@WebServlet(name = "Admin_StaffDetails", urlPatterns = { "/Admin_StaffDetails", "/Admin_StaffDetails.jsp" })
public class AdminStaffDetailsServlet extends BaseServlet {

    @Override
    public void processRequest(HttpServletRequest request, HttpServletResponse response, MySqlDatabase mysqlObj, UserContext userContext) {
        renderPage(request, response, userContext, mysqlObj);
        // The module check receives the literal "175" and true; its return value is not used by
        // this method.
        hasModuleAccess(request, userContext, mysqlObj, "175", true);
        String scriptName = getScriptName(request);        
        StringBuilder pageBuff = new StringBuilder();
        // rpMode is read once and only forwarded to renderResponse at the end.
        int rpFn = getIntParam(request, "rpMode");
        // The same ID selects the row for both the note update and the detail query.
        String userId = getSanitizedParam(request, "ID");
        // A blank ID records an error and appends it to the buffer, but execution carries on to
        // the query below.
        if(isBlank(userId)){
            userContext.setError("Staff Record not provided");
            appendMessages(pageBuff, userContext);
        }
        // Access ID 188 gates both the write path here and the rendering of the add-note form
        // further down.
        if (userContext.hasAccessId(188)){
            String save2 = getParamString(request, "save2");
            // save2 is the hidden field the add-note form sets to 1, so its presence separates a
            // submission from a plain view.
            if (isNotBlank(save2)) {
                try {
                    loadConfiguration(request, mysqlObj, userContext);
                    // The body is rich-HTML sanitized because stored notes are later written into
                    // the page without escaping.
                    String formBody = sanitizeRichHtml(getParamText(request, "body"));
                    //process data
                    if(isNotBlank(formBody)){
                        // Each note is wrapped in a cdiv block headed by a cdd span giving the
                        // time in the user's zone offset, the user label and the user ID, so
                        // concatenated notes stay distinguishable.
                        String msg = "<div class='cdiv'>";
                        msg += "<span class='cdd'> On " + formatDateTimeWithZone(userContext.timeZoneOffset) + " " + userContext.getUserLabel() + "-ID:" + userContext.getUserId() + " Added:</span>";
                        msg += formBody;
                        msg += "</div>";
                        // The whole wrapped note is escaped before it is embedded in the quoted
                        // SQL literal.
                        msg = escapeSql(msg);
                        // append the new note to any existing notes
                        String sql = "UPDATE `staff` SET "
                            +" `EmployeeNotes` =concat(if(`EmployeeNotes` is Null ,'',"
                            +"`EmployeeNotes`),' " + msg + "')";

                        // IF turns a NULL column into '' so CONCAT never yields NULL. Each
                        // appended literal starts with one space, so a first note is stored as a
                        // space followed by its cdiv block.
                        sql += " WHERE `ID` ='" + escapeSql(userId) + "'  ";
                        mysqlObj.executeUpdate(sql);
                        // The log text is built from translated pieces; when translate2 returns
                        // its input unchanged and the staff label is Staff, ID 42 gives "Added
                        // Special Notes/Comments for Staff with ID:42".
                        String logMsg = translate2(userContext, "Added") + " " + translate2(userContext, "Special Notes") + "/" + translate2(userContext, "Comments");
                        logMsg += " " + translate2(userContext, "for") + " " + translate2(userContext, userContext.getStaffLabel()) + " " + translate2(userContext, "with") + " ID:" + userId;
                        logActivity(request, userContext, mysqlObj, logMsg);
                        userContext.setNotice("Special Notes/Comments Added");
                    }
                } catch (SQLException sex) {
                    // SQL failures are logged together with the last executed query text.
                    logSqlError(mysqlObj.getLastQuery(), sex, userContext, getServletName());
                } catch (Exception ex) {
                    // Any other failure's message becomes the user-visible error.
                    userContext.setError(ex.getMessage());
                }
            }
        }
        
        // The map carries only ID; SqlQueries.staffDetailsQuery supplies everything after SELECT.
        Map<String, String> criteriaMap = new HashMap<>();
        criteriaMap.put("ID", userId);
        QueryResult result = mysqlObj.executeQuery("SELECT " + SqlQueries.staffDetailsQuery(criteriaMap));
        // Only the first row is read, and a null ID column is taken to mean no record.
        result.next();
        // On a missing record, an error naming the staff label is appended and the response is
        // finished with the buffer built so far.
        if (isNullObject(result.getString("ID"))) {
            userContext.setError(""+userContext.getStaffLabel()+" Record Not Found, Or you Dont have the privilage to view "+userContext.getStaffLabel()+" Details");
            appendMessages(pageBuff, userContext);            
            finishResponse(response, pageBuff);
        }
       
        // These three values are escaped once here and reused in the tables below.
        String locations = htmlText(result.getString("OfficeLocation"));
        String depts = htmlText(result.getString("Depts"));
        String levelDescription =htmlText(result.getString("LevelDescription"));
        appendString(pageBuff, "<table class=\"table table-condensed table-striped\"><tr>    <td colspan=\"2\" class=\"center\">           ");
        // A non-blank Photo is served through getClientRes by its value; otherwise a gif named
        // after Sex is used, so Sex "Male" gives res/img/Male.gif.
        if (isNotBlank(result.getString("Photo"))) {
            appendString(pageBuff, "<img  class=\"img-square userimage\" src=\"getClientRes?ID=" + htmlText(result.getString("Photo")) + "\"  alt=\"User Image\"  /> ");
        } else {
            appendString(pageBuff, "<img  class=\"img-square userimage\" src=\"res/img/" + htmlText(result.getString("Sex")) + ".gif\"  alt=\"User Image\"  />");
        }
        // The ID row also links to Admin_StaffEdit.jsp with the same ID and _durl=1.
        appendString(pageBuff, "         "
                + "                </td>    \n"
                + "</tr><tr>    <td>" + userContext.getStaffLabel() + " ID:</td>"
                + "    <td><span >   " + htmlText(result.getString("ID")) + "</span> &nbsp;<a href=\"Admin_StaffEdit.jsp?_durl=1&ID=" + htmlText(result.getString("ID")) + "\">" + translateLabel(userContext, "Edit") + "</a>"
                + "</td>"
                + "</tr>"
                + "<tr><td>"+translateLabel(userContext, "Employee No")+": </td><td><span >" +  htmlText(result.getString("EmployeeID")) + "</span>"
                + "     </td> </tr>"                 
                + "<tr>" + "    <td>"+translateLabel(userContext, "Status")+": </td>" 
                + "    <td><span >");
        // Status 1 shows Enabled; any other value, including 0, shows Disabled.
        if (result.getInt("Status") == 1) {
            appendString(pageBuff, "Enabled");
        } else {
            appendString(pageBuff, "Disabled");
        }
        // Date of birth is formatted with the time part of the registration DateTime as its
        // fallback. The mobile and email rows link to User_SMS.jsp and User_Mail.jsp only when the
        // value is non-empty; otherwise the cell is left blank.
        appendString(pageBuff, "</span>     </td></tr><tr>    <td>"+translateLabel(userContext, "Location Base")+": </td>"
                + "    <td><span >   " + locations + "</span> </td>"
                + "</tr>"
                + "<tr>" + "    <td>"+translateLabel(userContext, "Designation")+": </td>" 
                + "    <td><span >   " + htmlText(result.getString("Designation")) + "</span> </td>"
                + "</tr>"
                + "<tr>" + "    <td>" + userContext.getDepartmentLabel() + ":</td>"
                + "    <td><span >   " + depts + "</span> </td>"
                + "</tr>"
                + "<tr>" + "    <td>"+translateLabel(userContext, "Gender")+": </td>" 
                + "    <td><span >   " + htmlText(result.getString("Sex")) + "</span> </td>"
                + "</tr>"
                +"    <tr>"
                + "     <td>"+translateLabel(userContext, "Date Of Birth:")+": </td>" 
                + "     <td><span >   " + formatDateWithFallback(userContext.timeZoneOffset, result.getString("DateOfBirth"), getTimePart(result.getString("DateTime"))) + "</span> </td>"
                + "</tr>"
                + "<tr>" + "    <td>"+translateLabel(userContext, "Title")+": </td>" 
                + "    <td><span >   " + htmlText(result.getString("Title")) + "</span> </td>"
                + "</tr>"
                + "<tr>" + "    <td>"+translateLabel(userContext, "First Name")+": </td>"
                + "    <td><span >   " + htmlText(result.getString("FirstName")) + "</span> </td>"
                + "</tr>"
                + "<tr>" + "    <td>"+translateLabel(userContext, "Middle Name")+": </td>" 
                + "    <td><span >   " + htmlText(result.getString("MiddleName")) + "</span> </td>"
                + "</tr>"
                + "<tr>" + "    <td>"+translateLabel(userContext, "Last Name")+": </td>" 
                + "    <td><span >  " + htmlText(result.getString("LastName")) + "</span> </td>" 
                + "</tr>"
                + "\t\t   <tr>" 
                + "    <td>"+translateLabel(userContext, "Mobile Number")+": </td>" 
                + "    <td><span >  " + ((!result.getString("MobileNumber").isEmpty()) ? "<a href=\"User_SMS.jsp?To=" + htmlText(result.getString("MobileNumber")) + "\" title=\"Send SMS\">" + htmlText(result.getString("MobileNumber")) + "</a>" : "") + "</span>     "
                + "</td>"
                + "</tr>"
                + "<tr>" 
                + "    <td>"+translateLabel(userContext, "Email")+": </td>" 
                + "    <td><span >  " + ((!result.getString("ExMail").isEmpty()) ? "<a href=\"User_Mail.jsp?To=" + htmlText(result.getString("ExMail")) + "\" title=\"Send Email\">" + htmlText(result.getString("ExMail")) + "</a>" : "") + "</span>     "
                + "</td>"
                + "</tr>"
                + "<tr>" 
                + "    <td>"+translateLabel(userContext, "Address")+": </td>" 
                + "    <td><span >   " + htmlText(result.getString("Address")) + "</span>     </td>"
                + "</tr>"
                + "<tr>" 
                + "    <td>"+translateLabel(userContext, "Date Registered")+": </td>" 
                + "    <td><span >   " + formatDateAmPm(userContext.timeZoneOffset, result.getString("DateTime")) + "</span>     </td>"
                + "</tr>"
                + "<tr>" 
                + "    <td>"+translateLabel(userContext, "Registered By")+": </td>" 
                + "    <td><span >  " + htmlText(result.getString("RegisteredBy")) + "</span>   </td>" 
                + "</tr>"
                + "</table>"
                + "     \n");
        // payroll details are only shown for the lower application key levels
        if(userContext.serverConfig.getInt("appkeylevel") <= 1){
            // Shown only when appkeylevel is 1 or lower, so levels 0 and 1 see payroll and level 2
            // does not. Amounts are prefixed with the user's currency HTML entity, and Date
            // Employed uses the same DateTime fallback as date of birth.
            appendString(pageBuff, "<h3 class=\"underline\">"+translateLabel(userContext, "Payroll Information")+"</h3>"
                + "     <table class=\"table table-condensed table-striped\">" 
                + "<tr>"
                +"<td>"+translateLabel(userContext, "Date Employed")+": </td>"
                +"<td><span >"+ formatDateWithFallback(userContext.timeZoneOffset, result.getString("DateEmployed"), getTimePart(result.getString("DateTime"))) +"</span>"
                +"     </td> </tr>"                
                + "<tr>" + "    <td>"+translateLabel(userContext, "Level")+": </td>" 
                + "    <td><span >   " + levelDescription + "</span> </td>"
                + "</tr>"
                + "<tr><td>"+translateLabel(userContext, "Gross Annual Salary")+": </td><td><span >" + formatDoubleWithPrefix(result.getDouble("GrossAnnualSalary"), userContext.getCurrencyHtmlEntity()) + "</span>"
                + "     </td> </tr>"
                + "<tr><td>"+translateLabel(userContext, "Basic Periodic Salary")+": </td><td><span >" + formatDoubleWithPrefix(result.getDouble("BasicSalary"), userContext.getCurrencyHtmlEntity()) + "</span>"
                + "     </td> </tr>"
                + "<tr><td>"+translateLabel(userContext, "Bank Name")+": </td><td><span >" + htmlText(result.getString("BankName")) + "</span>"
                + "     </td> </tr>"
                + "<tr><td>"+translateLabel(userContext, "Bank Account")+": </td><td><span >" +  htmlText(result.getString("BankAccount")) + "</span>"
                + "     </td> </tr>"
                + "<tr><td>"+translateLabel(userContext, "Bank Sort Code")+": </td><td><span >" + htmlText(result.getString("SortCode")) + "</span>"
                + "     </td> </tr>" 
                + "<tr><td>"+translateLabel(userContext, "Pension Funds Administrator(PFA)")+": </td><td><span >" + htmlText(result.getString("PFA")) + "</span>"
                + "     </td> </tr>"
                + "<tr><td>"+translateLabel(userContext, "Pension Scheme Account(PSA)")+": </td><td><span >" + htmlText(result.getString("PSA")) + "</span>"
                + "     </td> </tr>"
                + "     </table>"
                + "");
        }
        // appendCustomFields receives "staff", 3 and the current row and writes its rows inside
        // this table, so the opening and closing table tags around it must stay paired.
        appendString(pageBuff, "<h3 class=\"underline\">"+translateLabel(userContext, "Additional Information")+"</h3>"
            + "     <table class=\"table table-condensed table-striped\" >");
        appendCustomFields("staff", 3, result,request, pageBuff, userContext, mysqlObj);
        appendString(pageBuff, "     </table>        ");
        // Access ID 187 shows the notes column unescaped; nullToEmpty leaves an empty messageview
        // div when the record has no notes.
        if (userContext.hasAccessId(187)) {            
            appendString(pageBuff, "<h3 class=\"underline\">"+translateLabel(userContext, "Special Notes/Comments")+"</h3>"
                    + "<div class=\"messageview\">"
                    + "" + nullToEmpty(result.getString("EmployeeNotes")) + ""
                    + "</div>"
                    + "");
        }
        if (userContext.hasAccessId(188)) {
            // The form posts back to this page with a random diy value, and its validator
            // attribute names pU.ps.<scriptName>.Validate, which the script below defines.
            appendString(pageBuff, ""
                    + "<h3 class=\"underline\">"+translateLabel(userContext, "Add Special Notes/Comments")+"</h3>"
                    + "<form method=\"post\"  targetcontainer=\"1\"    action=\"Admin_StaffDetails.jsp?diy=" + randomString() + "\" "
                    + " validator=\"pU.ps." + scriptName + ".Validate\" >"
                    + "");
            // Hidden tokens are written right after the form opens so they are submitted with the
            // note.
            writeHiddenTokens(pageBuff, scriptName, userContext);
            // save2=1 and the escaped ID travel back with the post to trigger the write path. The
            // textarea id is scriptName plus "body", the element the validator reads; an empty
            // value raises an alert and cancels submission.
            appendString(pageBuff, "<input name=\"save2\" type=\"hidden\" value=\"1\" /><input type=\"hidden\" name=\"ID\" value=\"" + htmlText(userId) + "\" />"
                    + "<textarea id=\"" + scriptName + "body\" class=\"htmleditable\" name=\"body\" "
                    + " style=\"display:none\"></textarea>"
                    + "<p> <input class=\"btn btn-primary\"  type=\"submit\" value=\"Add Special Notes/Comments\" /></p></form>"
                    + "<script type=\"text/javascript\">"
                    + "  pU.ps." + scriptName + ".Validate=function()\n"
                    + " {\n"
                    + " \t//alert($$$('" + scriptName + "body'))\n"
                    + "  if ($$('" + scriptName + "body').value==\"\") {alert('Please Enter Message');return false;}\n"
                    + " \t//$$('mailcomposer').submit();\n"
                    + " \treturn true;\n"
                    + " }\n"
                    + "</script>"
                    + "");

        }
        // The result is closed only after every column has been read and before rendering.
        result.close();
        // The page title is the translated "View <staff label> Details".
        renderResponse(request, response, mysqlObj, userContext, translateLabel(userContext, "View " + userContext.getStaffLabel() + " Details"), pageBuff, rpFn);
    }

    @Override
    public String getServletInfo() {
        return "Servlet/Page Admin_UserDetails";
    }

    // Replaces the five HTML-significant characters with entities and passes null through as null.
    // For example, a<b & "c" becomes a&lt;b &amp; &quot;c&quot;. The builder starts at the input
    // length and grows as entities expand it.
    private static String htmlText(String value) {
        if (value == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(value.length());
        for (char c : value.toCharArray()) {
            switch (c) {
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '&': sb.append("&amp;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&#39;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

}
