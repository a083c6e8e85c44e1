/*
 * Shows one customer's details with a form for a new credit limit, and saves the submitted limit
 * to the customers table. processRequest branches on the integer rpMode parameter. Values 4 and 5
 * run the update, and values 1 to 3 add nothing to the page. Every other value looks up the
 * customer by ID and renders a read-only summary plus an entry form whose hidden rpMode is 5, so
 * submitting the form returns to the update branch. Page setup and the module access check run
 * before the branch, and renderResponse runs after it in every mode, wrapping whatever was
 * appended to xOut.
 */
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Edits the credit limit for an account
 */
@WebServlet(
        name = "Cust_EditCreditLimit",
        urlPatterns = {"/Cust_EditCreditLimit", "/Cust_EditCreditLimit.jsp"}
)
public class CreditLimitEditServlet extends BankedCashServlet {
   
    public CreditLimitEditServlet() {
    }

    @Override
    public void processRequest(javax.servlet.http.HttpServletRequest request, javax.servlet.http.HttpServletResponse response, MySqlDatabase db, UserContext userContext) {
        QueryResult customer;
        int rpMode = 0;
        String ID;
        StringBuilder xOut = new StringBuilder();
        // Page setup and the access check for module "205" run before any parameter is read, so
        // every rpMode passes through them.
        renderPage(request, response, userContext, db);
        hasAnyModuleAccess(request, userContext, db,  "205", true);
        String localFile = getScriptName(request);
        rpMode = getIntParam(request, "rpMode");
        // ID is read once, before the switch, so both the lookup in the form branch and the WHERE
        // clause of the update use the same request value.
        ID = getSanitizedParam(request, "ID");
        switch (rpMode) {
             
            // Modes 1 to 3 leave xOut empty, so renderResponse gets no body content from this
            // servlet.
            case 1:
            case 2:
            case 3:

                break;
            default:
                // The condition map holds only ID, so the customer query filters on that key
                // alone; next() is called without checking its result, so the reads below require
                // that a customer with this ID exists.
                Map<String, String> conditions1 = new HashMap<>();
                conditions1.put("ID", ID);
                customer = db.query("SELECT " + SqlQueries.customersQuery(conditions1));
                customer.next();
                {
                    appendString(xOut, "<table class=\"table table-condensed table-striped\">" +
                            "<tr><td>" + userContext.getCustomerLabel() + "ID:" + "</td><td><span >   " + customer.getString("ID") + "</span></td></tr>"
                            + "<tr><td>" + translateLabel(userContext, "Status") + ": " + "</td><td><span >");
                    // A stored Status of 1 shows Enabled and any other value shows Disabled.
                    if (hasIntValue(customer.getString("Status"), 1)) {
                        appendString(xOut, "Enabled");
                    } else {
                        appendString(xOut, "Disabled");
                    }
                    // Money columns go through formatDouble with the user's currency entity, while
                    // text columns are concatenated as read.
                    appendString(xOut, "</span>     </td></tr>"
                            + "<tr><td>" + translateLabel(userContext, "Title") + ": " + "</td><td><span >   " + asNonNull(customer.getString("Title")) + "</span> </td></tr>" +
                            "<tr><td>" + userContext.getContactNameLabel() + ":</td><td><span >   " + customer.getString("CustName") + "</span> </td></tr>" +
                            "<tr><td>" + userContext.getCompanyNameLabel() + ":</td><td><span >   " + customer.getString("CompanyName") + "</span> </td></tr>" 
                            		+ "<tr><td>" + translateLabel(userContext, "Gender") + ": " + "</td><td><span >   " + customer.getString("Sex") + "</span> </td></tr>"
                            + "<tr><td>" + translateLabel(userContext, "Address") + ": " + "</td><td><span >   " + customer.getString("Address") + "</span> </td></tr>"
                            + "<tr><td>" + translateLabel(userContext, "State/Region") + ": " + "</td><td><span >   " + customer.getString("State_Region") + "</span> </td></tr>"
                            + "<tr><td>" + translateLabel(userContext, "Country") + ": " + "</td><td><span >  " + customer.getString("Country") + "</span> </td></tr>"
                   
                            + "\t\t\t\t      <tr><td>" + translateLabel(userContext, "PhoneNumber") + ": " + "</td><td><span >   " + customer.getString("PhoneNumber") + "</span>     </td></tr>"
                            + "<tr><td>" + translateLabel(userContext, "MobileNumber") + ": " + "</td><td><span >   " + customer.getString("MobileNumber") + "</span>     </td></tr>"
                            + "<tr><td>" + translateLabel(userContext, "Email") + ": " + "</td><td><span >   " + customer.getString("Email") + "</span>     </td></tr>"
                            + "<tr><td>" + userContext.getWebsiteLabel() + ": " + "</td><td><span >   " + customer.getString("Website") + "</span>     </td></tr>"
                   	
                            + "<tr><td>&nbsp;" + "" + "</td><td>&nbsp;" + "</td></tr>"
                           
                            + "<tr><td>" + translateLabel(userContext, "CreditLimit") + ": " + "</td><td><span >   " + userContext.getCurrencyHtmlEntity() + " " + formatDouble(customer.getDouble("CreditLimit")) + "</span>                        </td></tr>"
                            + "<tr><td>" + translateLabel(userContext, "CurrentBal") + ": " + "</td><td><span >   " + userContext.getCurrencyHtmlEntity() + " " + formatDouble(customer.getDouble("CurrentBal")) + "</span>                        </td></tr>"
                            + "<tr><td>" + translateLabel(userContext, "LastTransDate") + ": " + "</td><td><span >   " + customer.getString("LastTransDate") + "</span>     </td></tr>"
                            + "<tr><td>" + translateLabel(userContext, "Date Registered") + ": " + "</td><td><span >   " + customer.getString("DateReg") + "</span>     </td></tr>"
                            + "</table>  \n");
                } 
                // The form posts rpMode=5 back to the same script, which lands in the update
                // branch below.
                writeDataEntryForm(xOut, userContext, localFile, new String[]{"rpMode", "5"});
                // The hidden ID field carries the customer key into the update request, where it
                // becomes the WHERE value.
                renderHiddenField(xOut, userContext, "ID", customer.getString("ID"));
                // The prefill uses the absolute value of the stored limit because the update
                // stores the limit negated: a stored -500 prefills 500, and resubmitting 500
                // writes -500 again.
                writeDatalistFormGroup(xOut, userContext, "NewLimit", formatDouble(absDouble(customer.getDouble("CreditLimit"))) + "", userContext.getCurrencyHtmlEntity(), translateLabel(userContext, "New Credit Limit"), true, localFile, new String[]{"id", localFile + "NewLimit"}); 
                writeDefaultFormControls(xOut, userContext, localFile);
                // The result is closed only after every column read, including the hidden ID and
                // the prefill.
                customer.close();
                break;
            case 4:
            case 5:
                try {
                    // The resubmission check runs before any input is parsed or written.
                    checkResubmission(request, db, userContext);
                    String newLimit = (getHtmlEscapedParam(request, "NewLimit"));
                    // The entered value is cleaned to numeric form first, so input that becomes
                    // blank after cleaning is rejected by the check below; throwException ends in
                    // the generic catch, which shows the message as an error.
                    newLimit = cleanNumeric(newLimit);
                    if (isBlank(newLimit)) {
                        throwException("New Limit not provided");
                    }
                    
                    // The limit is written as the negative of the entry: entering 1500 builds
                    // `CreditLimit` = -1500 for the row whose ID matches the request's ID.
                    String sql = "UPDATE `customers` SET " +
                       "`CreditLimit` = -" + newLimit + "" +
                        " WHERE `ID` =" + ID + "";
                    db.executeUpdate(sql);
                    db.executeUpdate(sql);
                    // The submission is logged only when the updates above did not throw, since
                    // any exception jumps straight to a catch block.
                    logSubmission(request, db, userContext);
                    // The activity text is built from individually translated words, and it prints
                    // the limit with a leading minus to match the stored value.
                    logActivity(request, userContext, db,  translate2(userContext, "Changed") + " "+ translate2(userContext, "Credit") + " " + translate2(userContext, "Limit") + " " + translate2(userContext, "for") + " "+ translate2(userContext, userContext.getCustomerLabel()) + " " + translate2(userContext, "with") + " ID: " + ID + " " +translate2(userContext,  "New") + " "+ translate2(userContext, "Limit") + ": -" + newLimit);
                    userContext.setNotice("Credit Limit for " + userContext.getCustomerLabel() + " with ID: " + ID + " has been Changed to :-" + newLimit + "");
                } catch (SQLException e) {
                    // SQL failures are logged together with the last query text, while any other
                    // exception becomes the user-visible error.
                    logSqlError(db.getLastQuery(), e, userContext, getServletName());
                } catch (Exception ex) {
                    userContext.setError(ex.getMessage());
                }
                // appendReply renders whichever notice or error was set above into xOut.
                appendReply(xOut, userContext, null);
                break;
        }
        // This call runs for every rpMode, including the modes that appended nothing.
        renderResponse(request, response, db, userContext, translateLabel(userContext,  "Edit Credit Limit for specified") + " "+userContext.getCustomerLabel(), xOut, rpMode);

    }

    @Override
    public String getServletInfo() {
        return "Servlet/Page Cust_EditCreditLimit";
    }
}
