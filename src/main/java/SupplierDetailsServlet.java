/*
 * Renders a read-only HTML view of one supplier record. processRequest renders the page shell and
 * runs a module-access check first. For any rpMode outside 1 to 5 it reads the ID parameter, runs
 * the shared supplier query, reads the first row and appends a two-column table of its fields to a
 * StringBuilder, followed by a second table of custom fields. renderResponse is called on every
 * path, so modes 1 to 5 send an empty body under the page title.
 */
import java.util.HashMap;
import java.util.Map;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet(name = "Supp_Details", urlPatterns = {"/Supp_Details", "/Supp_Details.jsp"})
public class SupplierDetailsServlet extends BaseServlet {

    @Override
    public void processRequest(HttpServletRequest request, HttpServletResponse response, MySqlDatabase db, UserContext userContext) {
        renderPage(request, response, userContext, db);
        // The two module numbers go in as one comma-separated string. The boolean result is
        // ignored here, while the credit rows below make the same call with false and do test its
        // result.
        hasAnyModuleAccess(request, userContext, db, "107,108", true);
        String scriptName = getScriptName(request);

        String html = "";
        StringBuilder sb = new StringBuilder();

        // Modes 1 to 5 build no body. Any other value, including whatever getIntParam returns when
        // the parameter is missing, falls through to the details view.
        int rpMode = getIntParam(request, "rpMode");

        switch (rpMode) {
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
                break;
            default: {
                String ID = getSanitizedParam(request, "ID");

                // show the details of this record
                Map<String, String> params = new HashMap<>();
                // SqlQueries.suppliersQuery reads the ID from this map. The text it returns starts
                // after the SELECT keyword, which is prefixed on the next line.
                params.put("ID", ID);

                html = "SELECT " + SqlQueries.suppliersQuery(params);
                QueryResult queryResults = db.executeQuery(html);
                // Only the first row is read, and every getter below expects one row for this ID.
                queryResults.next();
                appendString(sb, "<table class=\"table table-condensed table-striped\">"
                        + "<tr>"
                        + "    <td>ID:</td>"
                        + "    <td><span >   " + queryResults.getString("ID") + "</span></td>"
                        + "</tr>");
                // The location row appears only when the setting equals exactly 1. Its label comes
                // from userContext, so it follows the configured office-location name.
                if (userContext.getSettingInt("SupplierAttachedToLocation") == 1) {
                    appendString(sb, "<tr>"
                            + "    <td>" + userContext.getOfficeLocationLabel() + " ID:</td>"
                            + "    <td><span >   " + queryResults.getString("LocationID") + "</span></td>"
                            + "</tr>");
                }
                appendString(sb, "<tr>"
                        + "    <td>" + translateLabel(userContext, "Status") + ": </td>"
                        + "    <td><span >");
                // hasIntValue compares the stored Status text with 1. For example, "1" prints
                // Enabled, while "0" or any other value prints Disabled.
                if (hasIntValue(queryResults.getString("Status"), 1)) {
                    appendString(sb, "Enabled");
                } else {
                    appendString(sb, "Disabled");
                }
                // When phone, mobile or email is non-empty, its cell becomes a link to
                // User_SMS.jsp or User_Mail.jsp with the raw value as the To parameter; for
                // example, PhoneNumber 555 links to User_SMS.jsp?To=555. Empty values leave the
                // cell blank, and Website is always plain text. The Credit Limit, Current Balance
                // and Last Transaction Date rows appear only when the module-246 check returns
                // true, and amounts carry the user's currency entity as a prefix.
                appendString(sb, "</span>     </td></tr>"
                        + "<tr>"
                        + "    <td>" + translateLabel(userContext, "Contact Name") + ": </td>"
                        + "    <td><span >   " + queryResults.getString("ContactName") + "</span> </td>"
                        + "</tr>"
                        + "<tr>"
                        + "    <td>" + translateLabel(userContext, "Company Name") + ": </td>"
                        + "    <td><span >   " + queryResults.getString("CompanyName") + "</span> </td>"
                        + "</tr>"
                        + "<tr>"
                        + "    <td>" + translateLabel(userContext, "Address") + ": </td>"
                        + "    <td><span >   " + queryResults.getString("Address") + "</span> </td>"
                        + "</tr>"
                        + "<tr>"
                        + "    <td>" + translateLabel(userContext, "State/Region") + ": </td>"
                        + "    <td><span >   " + queryResults.getString("State_Region") + "</span> </td>"
                        + "</tr>"
                        + "<tr>"
                        + "    <td>" + translateLabel(userContext, "Country") + ": </td>"
                        + "    <td><span >  " + queryResults.getString("Country") + "</span> </td>"
                        + "</tr>"
                        + "\t\t\t\t      <tr>"
                        + "    <td>" + translateLabel(userContext, "Phone Number") + ": </td>"
                        + "    <td><span >" + (!(queryResults.getString("PhoneNumber").isEmpty()) ? "<a href=\"User_SMS.jsp?To=" + queryResults.getString("PhoneNumber") + "\" title=\"Send SMS\">" + queryResults.getString("PhoneNumber") + "</a>" : "") + "</span>     </td>"
                        + "</tr>"
                        + "<tr>"
                        + "    <td>" + translateLabel(userContext, "Mobile Number") + ": </td>"
                        + "    <td><span >" + ((!queryResults.getString("MobileNumber").isEmpty()) ? "<a href=\"User_SMS.jsp?To=" + queryResults.getString("MobileNumber") + "\" title=\"Send SMS\">" + queryResults.getString("MobileNumber") + "</a>" : "") + "</span>     </td>"
                        + "</tr>"
                        + "<tr>"
                        + "    <td>" + translateLabel(userContext, "Email") + ": </td>"
                        + "    <td><span >  " + ((!queryResults.getString("Email").isEmpty()) ? "<a href=\"User_Mail.jsp?To=" + queryResults.getString("Email") + "\" title=\"Send Email\">" + queryResults.getString("Email") + "</a>" : "") + "</span>     </td>"
                        + "</tr>"
                        + "<tr>"
                        + "    <td>" + translateLabel(userContext, "Website") + ": </td>"
                        + "    <td><span >   " + queryResults.getString("Website") + "</span>     </td>"
                        + "</tr>"
                        + "<tr>"
                        + "    <td>&nbsp;</td>"
                        + "    <td>&nbsp;</td>"
                        + "</tr>"
                        + (hasAnyModuleAccess(request, userContext, db, "246", false) ? "<tr>"
                        + "    <td>" + translateLabel(userContext, "Credit Limit") + ": </td>"
                        + "    <td><span >   " + formatDoubleWithPrefix(queryResults.getDouble("CreditLimit"), userContext.getCurrencyHtmlEntity()) + "</span>                        </td>"
                        + "</tr>"
                        + "<tr>"
                        + "    <td>" + translateLabel(userContext, "Current Balance") + ": </td>"
                        + "    <td><span >   " + formatDoubleWithPrefix(queryResults.getDouble("SCurrentBal"), userContext.getCurrencyHtmlEntity()) + "</span>                        </td>"
                        + "</tr>"
                        + "<tr>"
                        + "    <td>" + translateLabel(userContext, "Last Transaction Date") + ": </td>"
                        + "    <td><span >   " + queryResults.getString("LastTransDate") + "</span>     </td>"
                        + "</tr>" : "") + "<tr>"
                        + "    <td>" + translateLabel(userContext, "Date Registered") + ": </td>"
                        + "    <td><span >   " + queryResults.getString("DateReg") + "</span>     </td>"
                        + "</tr>"
                        + "</table>  \n"
                        + "<h3 class=\"underline\">" + translateLabel(userContext, "Additional Information") + "</h3>"
                        + "     <table class=\"table table-condensed table-striped\" >");


                // Custom fields of the suppliers table are read from the same result row with mode
                // 3. They are written into the Additional Information table opened just above,
                // which the next append closes.
                appendCustomFields("suppliers", 3, queryResults, request, sb, userContext, db);

                //closing the table
                appendString(sb, "     </table>        ");
                // The result is closed only after appendCustomFields, because that call still
                // reads from it.
                queryResults.close();
                break;
            }
        }

        // The configured supplier label plus "'s Details" is translated as one string for the
        // title, and rpMode is passed along with the buffer.
        renderResponse(request, response, db, userContext, translateLabel(userContext, userContext.getSupplierLabel() + "'s Details"), sb, rpMode);
    }

    @Override
    public String getServletInfo() {
        return "Servlet/Page Supp_Details";
    }
}
