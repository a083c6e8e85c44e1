/*
 * Lists the current user's e-mail templates with an optional name filter. The default branch
 * renders a search box with a Template Name field and a fetch form. Modes 1 and 2 run one query
 * built from createPageInfo's select prefix and limit clause, limited to SenderID of the current
 * user. Mode 1 writes it as an HTML table followed by pagination and totals, and mode 2 as XML
 * Result elements inside a data element. Each HTML row links by template ID to the details, edit
 * and compose pages.
 */
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet(name = "User_MailTemplate_View", urlPatterns = { "/User_MailTemplate_View", "/User_MailTemplate_View.jsp" })
public class MailTemplateViewServlet extends BaseServlet {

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
                String filterName;
                // A missing Name means no filter, and a blank one is also dropped by the
                // isNotBlank check below.
                if (isNotNullString(getParamString(request, "Name"))) {
                    filterName = getSanitizedParam(request, "Name");
                } else {
                    filterName = "";
                }
                QueryParts query = createPageInfo(request, user);
                String queryMail = "SELECT " + query.getSelectPrefix()
                        + "* FROM `mailtemplate` where `SenderID`="
                        + user.getUserId() + "";
                // The filter is a substring match: Name foo becomes LIKE '%foo%' after sqlText
                // doubles any quotes and backslashes.
                if (isNotBlank(filterName)) {
                    queryMail += " and   `Name` LIKE '%" + sqlText(filterName)
                            + "%' ";
                }

                // The limit clause is appended after any filter, and the same limited text is
                // handed to the pagination builders below.
                String selectTemp = queryMail + " " + query.limitClause;
                QueryResult rsEmail = db.executeQuery(selectTemp);
                // Counts the rows returned by the limited query; it numbers the XML results from 1
                // and is also the figure written as the total.
                int recNumber = 0;
                int currRowParity = 0;
                if (rpMode == 1) {

                    appendString(
                            sb,
                            "<div  class=\"scrolldiv table-responsive\">"
                                    + "<table class=\"advtablesorter table table-condensed table-striped table-hover\" ><thead><tr><th st=\"1\">ID</th><th st=\"0\">"
                                    + translateLabel(user, "Name")
                                    + "</th>"
                                    + "<th class=\"aggdate\" st=\"4\">"
                                    + translateLabel(user, "Date/Time")
                                    + "</th>"
                                    + "<th st=\"0\"></th>"
                                    + "</tr>"
                                    + "</thead>" + "<tbody>");
                }//If mode is Query
                if (rpMode == 2) {
                    // The data element opened here wraps the pagination info, every Result and the
                    // Totals element written after the loop.
                    appendString(sb, "<data>" + buildPaginationXml(user, db, query, selectTemp));
                }
                while (rsEmail.next()) {
                    if (currRowParity == 1) {
                        currRowParity = 0;
                    } else {
                        currRowParity = 1;
                    }

                    recNumber++;

                    // Each HTML row links to details, to edit, and to User_Mail.jsp with TID and
                    // Subject set to the template name, the same link the details page offers as
                    // Use; the time is formatted with the user's timeZoneOffset.
                    if (rpMode == 1) {
                        appendString(
                                sb,
                                "<tr><td>"
                                        + rsEmail.getString("ID")
                                        + "<a href=\"User_MailTemplate_Details.jsp?_durl=1&ID="
                                        + rsEmail.getString("ID")
                                        + "\" "
                                        + " title=\""
                                        + translateLabel(user, "Details of")
                                        + " "
                                        + translateLabel(user, "Template")
                                        + " with ID:"
                                        + rsEmail.getString("ID") + "\">"
                                        + "<i class=\"taskicon fa fa-info-circle\"/>"
                                        + "</a>"
                                        + "<a href=\"User_MailTemplate_Edit.jsp?_durl=1&ID="
                                        + rsEmail.getString("ID")
                                        + "\" "
                                        + " title=\""
                                        + translateLabel(user, "Edit")
                                        + " "
                                        + translateLabel(user, "Template")
                                        + " with ID:"
                                        + rsEmail.getString("ID") + "\">"
                                        + "<i class=\"taskicon fa fa-pencil\"/>"
                                        + "</a>"
                                        + "</td>"
                                        + "<td>" + rsEmail.getString("Name")
                                        + "</td>"
                                        + "<td>"
                                        + formatDateAmPm(user.timeZoneOffset,
                                                rsEmail.getString("DateTime"))
                                        + "</td>"
                                        + "<td>"
                                        + "<a href=\"User_Mail.jsp?TID="
                                        + rsEmail.getString("ID") + "&Subject=" + rsEmail.getString("Name")
                                        + "\" "
                                        + " title=\""
                                        + translateLabel(user, "Send EMail using")
                                        + " "
                                        + translateLabel(user, "Template")
                                        + " with ID:"
                                        + rsEmail.getString("ID") + "\">"
                                        + "Send Email using this"
                                        + "</a>"
                                        + "</td>"
                                        +

                                        "</tr>");

                    }//If mode is Query
                    // XML rows carry the row number, ID, formatted time and the name passed
                    // through substringRange 0..70.
                    if (rpMode == 2) {
                        appendString(
                                sb,
                                "<Result SN=\""
                                        + recNumber
                                        + "\" "
                                        + "\t\t\t\t\tID=\""
                                        + rsEmail.getString("ID")
                                        + "\" "
                                        + "\t\t\t\t\tDateTime=\""
                                        + formatDateAmPm(user.timeZoneOffset,
                                                rsEmail.getString("DateTime"))
                                        + "\" "
                                        + "\t\t\t\t\tName=\""
                                        + substringRange(rsEmail.getString("Name"), 0,
                                                70)
                                        + "\" "
                                        + "\t\t\t\t\t" + "\n"
                                        + "\t\t\t\t/>\t");

                    }//If mode is Query XML
                }
                // The table is closed before the pagination nav and totals are written, so they
                // follow it in the output.
                if (rpMode == 1) {

                    appendString(sb, "</tbody></table></div>");
                    appendString(sb, buildPaginationNav(user, db, query, selectTemp));
                    appendString(sb, buildTotalsHtml(
                            user,
                            query,
                            translateLabel(user, "Total") + " "
                                    + translateLabel(user, "Records"),
                            formatDouble((double) recNumber)));
                }//If mode is Qry HTML
                if (rpMode == 2) {

                    // TotalTemps is recNumber formatted by formatDouble, and this element is
                    // followed by the closing data tag.
                    appendString(sb, "<Totals TotalTemps=\"" + formatDouble((double) recNumber)
                            + " \"/>" + "</data>");
                }//If mode is Qry XML
                rsEmail.close();
                break;
            // rpMode 4 and 5 write nothing on this page.
            case 4:
            case 5:
                break;
            default:

                // The default mode runs no query; it renders only the search box, the Name filter
                // and the fetch form.
                writeSearchBox(sb, user, sn, new String[] {});
                renderTextInput(
                        sb,
                        user,
                        "Name",
                        isNotNullString(getParamString(request, "Name")) ? getSanitizedParam(request,
                                "Name") : "", translateLabel(user, "Template Name"));
                writeFetchDataForm(sb, user, sn);
                break;

        }
        renderResponse(request, response, db, user, translateLabel(user, "View E-Mail Templates"), sb, rpMode);
    }

    // Doubles backslashes and single quotes so the filter stays inside the quoted LIKE literal;
    // null is returned as null.
    private static String sqlText(String value) {
        return value == null ? null : value.replace("\\", "\\\\").replace("'", "''");
    }

    @Override
    public String getServletInfo() {
        return "Servlet/Page IMail_sent";
    }

}
