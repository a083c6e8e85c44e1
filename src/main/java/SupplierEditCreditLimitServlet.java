/*
 * Shows one supplier's account summary with a form for a new credit limit, and saves the submitted
 * limit; access needs module 247. rpMode 4 or 5 takes the save path: a resubmission check, cleanup
 * of NewLimit, an UPDATE of suppliers by ID, logging, then a notice or error that appendReply
 * writes. Any mode outside 1 to 5 reads the row and builds the summary plus a form that posts back
 * with rpMode 5. The form and the save path share the ID and NewLimit parameter names, so renaming
 * either side breaks the round trip.
 */
import java.sql.SQLException;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet(name = "Supp_EditCreditLimit", urlPatterns = {"/Supp_EditCreditLimit", "/Supp_EditCreditLimit.jsp"})
public class SupplierEditCreditLimitServlet extends BaseServlet {

    @Override
    public void processRequest(HttpServletRequest request, HttpServletResponse response, MySqlDatabase db, UserContext userContext) {
        renderPage(request, response, userContext, db);
        hasAnyModuleAccess(request, userContext, db, "247", true);
        String scriptName = getScriptName(request);
        String html = "";
        StringBuilder sb = new StringBuilder();

        int rm = getIntParam(request, "rpMode");
        // ID is read once for both paths, and each path trims it and parses it with
        // Long.parseLong. A non-numeric ID throws NumberFormatException: on the save path the
        // generic catch turns it into the user error, and on the display path it is not caught
        // here.
        String ID = getSanitizedParam(request, "ID");
        switch (rm) {
            case 1:
            case 2:
            case 3:
                break;

            // save the new credit limit
            case 4:
            case 5: {
                try {
                    // The resubmission check runs before any write. logSubmission is reached only
                    // after the update has returned.
                    checkResubmission(request, db, userContext);
                    String NewLimit = getHtmlEscapedParam(request, "NewLimit");
                    // If cleanNumeric leaves a blank value, throwException gets the message "New
                    // Limit not provided". When that throws, the generic catch below sets it as
                    // the user error and no UPDATE runs.
                    NewLimit = cleanNumeric(NewLimit);
                    if (isBlank(NewLimit)) {
                        throwException("New Limit not provided");
                    }
                    // The ID written into the statement is the parsed long, so " 42 " becomes 42.
                    // NewLimit goes in unquoted as a numeric literal.
                    html = "UPDATE `suppliers` SET `CreditLimit` = " + NewLimit + " "
                            + " WHERE `ID` =" + Long.parseLong(ID.trim()) + " ";
                    db.executeUpdate(html);
                    db.executeUpdate(html);
                    //log
                    logSubmission(request, db, userContext);
                    // The activity text is built from separately translated words, followed by the
                    // ID and the new limit.
                    logActivity(request, userContext, db, translate2(userContext, "Changed") + " " + translate2(userContext, "Credit") + " "
                            + translate2(userContext, "Limit") + " " + translate2(userContext, "for") + " " + translate2(userContext, userContext.getSupplierLabel())
                            + " " + translate2(userContext, "with") + " ID: " + ID + " " + translate2(userContext, "New") + " "
                            + translate2(userContext, "Limit") + ": " + NewLimit);

                    // The notice is built from the supplier label, the ID and the limit without
                    // passing through translate2.
                    userContext.setNotice("Credit Limit for " + userContext.getSupplierLabel()
                            + " with ID: " + ID + " has been changed to :" + NewLimit + "");
                } catch (SQLException sqlEx) {
                    // SQL failures go to logSqlError with the last query text the database object
                    // holds.
                    logSqlError(db.getLastQuery(), sqlEx, userContext, getServletName());
                } catch (Exception e) {

                    // Any other failure, such as a missing or non-numeric ID or a blank limit,
                    // sets the exception message as the user error. It also writes the statement
                    // built so far to the debug log, which is empty if the failure came before it
                    // was built.
                    userContext.setError(e.getMessage());
                    debugLog(userContext, html);
                }
                // appendReply runs after both success and failure and writes whichever notice or
                // error was set above.
                appendReply(sb, userContext, null);
                break;
            }

            //editing credit limit for Suppliers
            default: {
                // The display path selects every column of suppliers directly instead of going
                // through SqlQueries, using the parsed ID.
                html = "SELECT * FROM `suppliers`"
                        + " where `ID`=" + Long.parseLong(ID.trim());
                
                QueryResult queryResults = db.executeQuery(html);
                // Only the first row is read, and the getters below expect one row for this ID.
                queryResults.next();
                appendString(sb, "<table  class=\"table table-condensed table-striped\"><tr>"
                        + "    <td>" + userContext.getSupplierLabel() + " ID:</td>"
                        + "    <td><span >   " + queryResults.getString("ID") + "</span></td>"
                        + "</tr>"
                        + "<tr>"
                        + "    <td>" + translateLabel(userContext, "Status") + ": </td>"
                        + "    <td><span >");
                // hasIntValue maps a stored Status of 1 to Enabled and any other value to
                // Disabled.
                if (hasIntValue(queryResults.getString("Status"), 1)) {
                    appendString(sb, "Enabled");
                } else {
                    appendString(sb, "Disabled");
                }
                // Here contact values print as plain text without links. Credit Limit and Current
                // Balance always appear on this page, formatted as the currency entity, a space,
                // then formatDouble's output. Labels are passed to translateLabel exactly as
                // written, some without spaces.
                appendString(sb, "</span>     </td></tr>"
                        + "<tr>"
                        + "    <td>" + translateLabel(userContext, "Contact Name") + ": </td>"
                        + "    <td><span >  " + queryResults.getString("ContactName") + "</span> </td>"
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
                        + "    <td>" + translateLabel(userContext, "PhoneNumber") + ": </td>"
                        + "    <td><span >   " + queryResults.getString("PhoneNumber") + "</span>     </td>"
                        + "</tr>"
                        + "<tr>"
                        + "    <td>" + translateLabel(userContext, "MobileNumber") + ": </td>"
                        + "    <td><span >   " + queryResults.getString("MobileNumber") + "</span>     </td>"
                        + "</tr>"
                        + "<tr>"
                        + "    <td>" + translateLabel(userContext, "Email") + ": </td>"
                        + "    <td><span >   " + queryResults.getString("Email") + "</span>     </td>"
                        + "</tr>"
                        + "<tr>"
                        + "    <td>" + translateLabel(userContext, "Website") + ": </td>"
                        + "    <td><span >   " + queryResults.getString("Website") + "</span>     </td>"
                        + "</tr>"
                        + "<tr>"
                        + "    <td>&nbsp;</td>"
                        + "    <td>&nbsp;</td>"
                        + "</tr>"
                        + "<tr>"
                        + "    <td>" + translateLabel(userContext, "CreditLimit") + ": </td>"
                        + "    <td><span >   " + userContext.getCurrencyHtmlEntity() + " " + formatDouble(queryResults.getDouble("CreditLimit")) + "</span>                        </td>"
                        + "</tr>"
                        + "<tr>"
                        + "    <td>" + translateLabel(userContext, "CurrentBal") + ": </td>"
                        + "    <td><span >   " + userContext.getCurrencyHtmlEntity() + " " + formatDouble(queryResults.getDouble("SCurrentBal")) + "</span>                        </td>"
                        + "</tr>"
                        + "<tr>"
                        + "    <td>" + translateLabel(userContext, "LastTransDate") + ": </td>"
                        + "    <td><span >   " + queryResults.getString("LastTransDate") + "</span>     </td>"
                        + "</tr>"
                        + "<tr>"
                        + "    <td>" + translateLabel(userContext, "Date Registered") + ": </td>"
                        + "    <td><span >   " + queryResults.getString("DateReg") + "</span>     </td>"
                        + "</tr>"
                        + "</table>  \n");

                // The form posts back to this script with rpMode 5, which reaches the save branch.
                writeDataEntryForm(sb, userContext, scriptName, new String[]{"rpMode", "5"});
                // The hidden ID field carries the row's key, so the save path finds it under the
                // ID parameter.
                renderHiddenField(sb, userContext, "ID", queryResults.getString("ID"));
                // NewLimit is prefilled with the current limit from formatDouble, shows the
                // currency entity, and gets the element id scriptName plus "NewLimit". Its name
                // must match the parameter the save path reads.
                writeDatalistFormGroup(sb, userContext, "NewLimit", formatDouble(queryResults.getDouble("CreditLimit")) + "", userContext.getCurrencyHtmlEntity(), translateLabel(userContext, "New Credit Limit"), true, scriptName, new String[]{"id", scriptName + "NewLimit"});
                writeDefaultFormControls(sb, userContext, scriptName);
                // The result is closed only after the hidden field and the prefill have read from
                // it.
                queryResults.close();
                break;
            }
        }

        // The title is built from the configured supplier label, and rm is passed along with the
        // buffer.
        renderResponse(request, response, db, userContext, translateLabel(userContext, "Edit Credit Limit for specified " + userContext.getSupplierLabel()), sb, rm);
    }

    @Override
    public String getServletInfo() {
        return "Servlet/Page Supp_EditCreditLimit";
    }
}
