/*
 * Shows one of the current user's e-mail templates, and only in the default rpMode; modes 1 to 5
 * leave the page body empty. The row is looked up by ID together with SenderID, so only a template
 * sent by the current user matches. Without a getbody parameter it writes a table with the
 * creation time, Edit and Use links, the ID, the name and the stored body file inlined. With
 * getbody it writes only the body file's contents.
 */
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet(name = "User_MailTemplate_Details", urlPatterns = { "/User_MailTemplate_Details",
        "/User_MailTemplate_Details.jsp" })
public class MailTemplateDetailsServlet extends BaseServlet {

    @Override
    public void processRequest(HttpServletRequest request,
            HttpServletResponse response, MySqlDatabase db, UserContext user) {
        renderPage(request, response, user, db);
        hasModuleAccess(request, user, db, "82", true);
        String sn = getScriptName(request), functionName = "";
        StringBuilder sb = new StringBuilder();
        int rpMode = getIntParam(request, "rpMode");

        switch (rpMode) {
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
                break;
            default:
                if (isBlank(getParamString(request, "getbody"))) {
                    String ID = getSanitizedParam(request, "ID");
                    // The ID is escaped with sqlText and placed inside quotes, and SenderID is
                    // matched against the current user.
                    QueryResult rs = db.executeQuery("SELECT * FROM `mailtemplate` where `SenderID`="
                            + user.getUserId() + " and `ID`='" + sqlText(ID) + "'");
                    rs.next();
                    // The Use link opens the compose page with TID set to this template and
                    // Subject set to its name, which that page loads into the editor and the
                    // Subject field.
                    appendString(sb, "<table class=\"table\" ><tr><td>"

                            + translateLabel(user, "Date/Time Created") + ": </td>" + "<td><span >   "
                            + rs.getString("DateTime") + "</span>   "
                            + "<a href=\"User_MailTemplate_Edit.jsp?_durl=1&ID="
                            + rs.getString("ID")
                            + " \" title=\"Edit this template\">"
                            + translateLabel(user, "Edit") + "</a> "
                            + "<a href=\"User_Mail.jsp?TID="
                            + rs.getString("ID") + "&Subject=" + rs.getString("Name") + " \" title=\"Use this template\">"
                            + translateLabel(user, "Use") + "</a> "
                            + "</td>" + "</tr>"
                            + "<tr>"
                            + "<td>ID:</td>"
                            + "<td><span >   " + rs.getString("ID") + "</span>"
                            + "</td>"
                            + "</tr>"

                            + "<tr class=\"od\">"
                            + "<td>" + translateLabel(user, "Name") + ": </td>"
                            + "<td>" + "<span >   "
                            + rs.getString("Name") + "</span>"
                            + "</td>"
                            + "</tr>"

                            + "<tr>"
                            + "<td>" + translateLabel(user, "Body") + ": </td>"
                            + "<td>"
                            + "<div  class=\"messageview\">"
                    );
                    // The body is read from the file named in Path inside
                    // ClientResPath/ClientRes/, the folder the create page writes to.
                    appendFile(sb, user.serverConfig.getProperty("ClientResPath") + "/ClientRes/" + rs.getString("Path"));
                    appendString(sb, "</div>"
                            + "</td>"
                            + "</tr>"
                            + "</table>"

                    );

                    rs.close();
                } else {
                    // The getbody form returns the raw file contents with no table around them.
                    String ID = getSanitizedParam(request, "ID");
                    QueryResult rs = db.executeQuery("SELECT * FROM `mailtemplate` where `SenderID`="
                            + user.getUserId() + " and `ID`='" + sqlText(ID) + "'");
                    rs.next();
                    appendFile(
                            sb,
                            user.serverConfig.getProperty("ClientResPath") + "/ClientRes/" + rs.getString("Path"));
                    rs.close();
                }
                break;

        }
        renderResponse(request, response, db, user, translateLabel(user, "Email Template Details"), sb, rpMode);
    }

    // Doubles backslashes and single quotes, so an ID such as 5' becomes 5'' inside the quoted
    // literal.
    private static String sqlText(String value) {
        return value == null ? null : value.replace("\\", "\\\\").replace("'", "''");
    }

    @Override
    public String getServletInfo() {
        return "Servlet/Page IMail_sentdetails";
    }

}
