/*
 * Lists the current user's scheduled e-mails as an HTML table and, when a del parameter is
 * present, first deletes one schedule by ID. Both the delete and the select filter on the user's
 * ID, so only that user's rows are removed or shown. Modes 1 to 5 add nothing to the output, and
 * any other rpMode runs the delete and the listing. The built table and the rpMode value are then
 * passed to renderResponse. Most cell text goes through encodeCellText before it is placed in the
 * markup.
 */
import java.sql.SQLException;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet(name = "User_Mail_ViewSchedules", urlPatterns = {"/User_Mail_ViewSchedules", "/User_Mail_ViewSchedules.jsp"})
public class UserMailViewSchedulesServlet extends BaseServlet {

    @Override
    public void processRequest(HttpServletRequest request, HttpServletResponse response, MySqlDatabase database, UserContext userContext) {
        QueryResult rs;
        String rec;
        int mode;
        renderPage(request, response, userContext, database);
        hasAnyModuleAccess(request,
                userContext,
                database,
                "82",
                true
        );
        getScriptName(request);
        StringBuilder outx = new StringBuilder();
        switch (mode = getIntParam(request, "rpMode")) {
            case 1:
            case 2:
            case 3:
            case 4:
            case 5: {
                break;
            }
            default: {
                // Any non-empty del value triggers the delete. The row's key comes from the
                // separate ID parameter, matching the links built below.
                if (isNotNullString(getParamString(request, "del"))) {
                    try {
                        rec = getHtmlEscapedParam(request, "ID");
                        // escape backslashes and quotes inside the SQL string literal
                        String safeRec = rec == null ? null : rec.replace("\\", "\\\\").replace("'", "''");
                        // The ID is compared as a quoted string literal, so doubling single quotes
                        // keeps a quote in the ID inside that literal; for example, O'1 becomes
                        // 'O''1'.
                        database.executeUpdate(" delete from `mailschedules` where `UserID`=" + userContext.getUserId() + " and `ID` ='" + safeRec + "'");
                        // The notice is set once the statement runs, whether or not any row
                        // matched.
                        userContext.setNotice("Scheduled E-Mail with id:" + rec + " deleted");
                    } catch (SQLException se) {
                        logSqlError(database.getLastQuery(), se, userContext, getServletName());
                    } catch (Exception e) {
                        userContext.setError(e.getMessage());
                    }
                }
                // Runs after any delete, so a removed schedule no longer appears, and lists rows
                // newest first by ID.
                rs = database.executeQuery("select * from `mailschedules` where `UserID`=" + userContext.getUserId() + " order by `ID` desc  ");
                appendString(outx, "<table class=\"table table-condensed table-striped\"><thead><tr><th>S/N</th><th>" + translateLabel(userContext, "Description") + "</th>"
                        + "<th>" + translateLabel(userContext, "Schedule DateTime") + "</th>"
                        + "<th>" + translateLabel(userContext, "Frequency") + "</th>"
                        + "<th>" + translateLabel(userContext, "Subject") + "</th>"
                        + "<th>" + translateLabel(userContext, "Message") + "</th>"
                        + "<th>" + translateLabel(userContext, "Reciever") + "</th>"
                        + "<th>" + translateLabel(userContext, "Last Executed") + "</th>"
                        + "</tr>"
                        + "</thead><tbody>");
                // Gives each row a 1-based serial number for the S/N column, independent of the
                // stored ID.
                int count = 0;

                while (rs.next()) {
                    count++;
                    // Each delete link reloads this page with del=1 and the row's ID. The
                    // Frequency cell adds one labelled line for each non-blank schedule field, so
                    // a row whose only set field is Hou=9 shows just Hours: 9.
                    appendString(outx, "<tr><td>" + (count) + "<a title=\"Delete Schedule Record\" href=\"User_Mail_ViewSchedules.jsp?del=1&ID=" + encodeCellText(rs.getString("ID")) + "\"><img alt=\"Del\" src=\"res/img/no.gif\" class=\"taskicon\"></a></td>"
                            + "<td>" + encodeCellText(rs.getString("Description")) + "</td>"
                            + "<td>" + formatDateAmPm(userContext.timeZoneOffset, rs.getString("ScheduleDateTime")) + "</td><td>"
                            + (isNotBlank(rs.getString("Min")) ? ("<br/>Minutes: " + encodeCellText(rs.getString("Min"))) : "")
                            + (isNotBlank(rs.getString("Hou")) ? ("<br/>Hours: " + encodeCellText(rs.getString("Hou"))) : "")
                            + (isNotBlank(rs.getString("Day")) ? ("<br/>Days: " + encodeCellText(rs.getString("Day"))) : "")
                            + (isNotBlank(rs.getString("WeD")) ? ("<br/>Week Days: " + encodeCellText(rs.getString("WeD"))) : "")
                            + (isNotBlank(rs.getString("Mon")) ? ("<br/>Months: " + encodeCellText(rs.getString("Mon"))) : "")
                            + "</td>"
                            + "<td>" + encodeCellText(rs.getString("Subject")) + "</td>"
                            + "<td>" + rs.getString("Message") + "</td>"
                            + "<td>" + translateLabel(userContext, "Field") + ": {" + encodeCellText(rs.getString("ToField")) + "}</td>"
                            + "<td>" + formatDateAmPm(userContext.timeZoneOffset, rs.getString("DateTimeLastExecuted")) + "</td>"
                            + "</tr>");
                }
                appendString(outx, "</tbody></table>");
            }
        }
        renderResponse(request, response, database, userContext, translateLabel(userContext, "View Scheduled E-Mail"), outx, mode);
    }

    // Replaces the five HTML-special characters with entities in a single pass and returns null
    // for null input; for example, a<b becomes a&lt;b.
    private static String encodeCellText(String value) {
        if (value == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            switch (c) {
                // Because each character is examined only once, entities produced for earlier
                // characters are never encoded a second time.
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&#39;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    @Override
    public String getServletInfo() {
        return "Servlet/Page " + "User_Mail_ViewSchedules";
    }
}
