/*
 * Shows a form for creating a level record and saves the submitted form as a new row in the
 * `level` table. The rpMode request parameter picks the branch: the default branch builds the
 * form, listing every `payrollitems` row with a checkbox and a value input, and asks
 * writeDataEntryForm to carry rpMode 4. Modes 4 and 5 read the fields, pair each checked payroll
 * item with its value, insert the row and log the action. Every branch writes into the same page
 * buffer, and renderResponse outputs that buffer after the switch.
 */
import java.sql.SQLException;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Servlet implementation class Admin_LevelCreateServlet
 */
@WebServlet(name = "Admin_LevelCreate", urlPatterns = {"/Admin_LevelCreate", "/Admin_LevelCreate.jsp"})
public class AdminLevelCreateServlet extends BaseServlet {

    /**
     * Main request processing entry point.
     *
     * @param request     The HttpServletRequest object relating to the client
     *                    request.
     * @param response    Servlet response mapping to the client request.
     * @param db          Database connection object.
     * @param userContext The current user's session context.
     */
    @Override
    public void processRequest(HttpServletRequest request, HttpServletResponse response, MySqlDatabase db, UserContext userContext) {
        renderPage(request, response, userContext, db);
        hasModuleAccess(request, userContext, db, "29", true);
        String scriptName = getScriptName(request);
        StringBuilder PageContent = new StringBuilder();
        // Mode 0 and any value without its own case reach the default branch, so a request without
        // a usable rpMode gets the form.
        int rpMode = getIntParam(request, "rpMode");
        switch (rpMode) {
            // Modes 1 to 3 fall through to the break and add nothing, so the page renders with an
            // empty body.
            case 1:

            case 2:

            case 3:

                break;
            // Mode 4 falls through into mode 5, so both values run the same save logic.
            case 4:

            case 5:

                try {
                    loadConfiguration(request, db, userContext);
                    String NDescription = getHtmlEscapedParam(request, "Description");
                    String NGrade = getHtmlEscapedParam(request, "Grade");
                    double NGrossAnnualSalary = getAbsDoubleValue(request, "GrossAnnualSalary");
                    double NBasicSalary = getAbsDoubleValue(request, "BasicSalary");
                    // Each checked box submits its payroll item ID, so this array holds the chosen
                    // IDs in the order the request gives them.
                    String[] cPayrollItems = getParamValues(request, "PayrollItems[]");
                    String NPayrollItems = "";
                    if (cPayrollItems != null && cPayrollItems.length > 0) {
                        NPayrollItems = joinArray(",", cPayrollItems);
                    }
                    String NPayrollValues = "";
                    if (cPayrollItems != null && cPayrollItems.length > 0) {
                        // The values list is built in the same order as the IDs, so positions line
                        // up. For example, if items 3 and 7 are checked with 3_V = "10" and 7_V
                        // blank, the result is PayrollItems "3,7" and PayrollValues "10,0".
                        for (String citemID : cPayrollItems) {
                            String dbitemID = getHtmlEscapedParam(request, citemID + "_V");
                            // A blank value becomes "0" so the values list keeps one entry per
                            // chosen item.
                            if (dbitemID.isEmpty()) {
                                dbitemID = "0";
                            }
                            if (NPayrollValues.isEmpty()) {
                                NPayrollValues = dbitemID;
                            } else {
                                NPayrollValues = NPayrollValues + "," + dbitemID;
                            }
                        }
                    }

                    // The description is checked only after all fields are read; the thrown
                    // message reaches the user through the generic catch below.
                    if (isBlank(NDescription)) {
                        throw new Exception("Description  not provided");
                    }
                    // Passing null for `ID` leaves the database to assign the key, which
                    // getLastInsertId then reads. Description, Grade and the two payroll lists are
                    // bound as parameters after unescaping single quotes.
                    db.update("INSERT INTO `level` set  `ID`=null ,`Description`=?"
                            + " ,`Grade`=?"
                            + ",`GrossAnnualSalary`='" + NGrossAnnualSalary + "'"
                            + ",`BasicSalary`='" + NBasicSalary + "'"
                            + ",`PayrollItems`=?"
                            + ",`PayrollValues`=?", unescapeSingleQuotes(NDescription), unescapeSingleQuotes(NGrade), NPayrollItems, unescapeSingleQuotes(NPayrollValues));
                    // The insert ID is read straight after the insert, before setupRequestDefaults
                    // or logActivity run any other database work.
                    int insertId = db.getLastInsertId();
                    setupRequestDefaults(request, db, userContext);
                    logActivity(request, userContext, db, translate2(userContext, "Registered") + " " + translate2(userContext, "Level") + " " + translate2(userContext, "with") + " ID:" + insertId);
                    userContext.setNotice("Level with ID: " + insertId + "  registered");
                } catch (SQLException ex) {
                    // Database failures are logged together with the last query text and are not
                    // shown as the validation message.
                    logSqlError(db.getLastQuery(), ex, userContext, getServletName());
                } catch (Exception ex) {
                    // Any other failure, including the missing description, is stored as the
                    // user's error for the reply.
                    userContext.setError(ex.getMessage());
                }
                // The reply is built from the notice or error just stored in userContext, so a
                // single reply path reports both success and failure.
                appendReply(PageContent, userContext, null);
                break;
            case 0:

            default:
                // The form asks for rpMode 4, so submitting it reaches the save branch above.
                writeDataEntryForm(PageContent, userContext, scriptName, new String[]{"rpMode", "4"});
                renderRequiredTextInput(PageContent, userContext, "Description", "", translateLabel(userContext, "Description"));
                renderTextInput(PageContent, userContext, "Grade", "", translateLabel(userContext, "Grade"));
                writeDatalistFormGroup(PageContent, userContext, "GrossAnnualSalary", "0", userContext.getCurrencyHtmlEntity(), translateLabel(userContext, "Gross Annual Salary"), false, scriptName);
                writeDatalistFormGroup(PageContent, userContext, "BasicSalary", "0", userContext.getCurrencyHtmlEntity(), translateLabel(userContext, "Basic Periodic Salary"), false, scriptName);
                // When the PayrollMode setting is 1, the heading and the table are hidden with
                // display:none but are still built into the page.
                appendString(PageContent, "<h3 class=\"redcolor left underline\" style=\"" + (userContext.getSettingInt("PayrollMode") == 1 ? "display:none" : "") + "\">" + translateLabel(userContext, "PayRoll Items") + "</h3>"
                        + "<div class=\"scrolldiv\" style=\"" + (userContext.getSettingInt("PayrollMode") == 1 ? "display:none" : "") + "\">"
                        + "      \n"
                        + "<table id=\"" + scriptName + "itemtable\" class=\"table table-condensed table-striped\" >"
                        + "       <thead>"
                        + "<tr>"
                        + "<th>ID</th>"
                        + "<th>" + translateLabel(userContext, "Type") + "</th>"
                        + "<th>" + translateLabel(userContext, "Mode") + "</th>"
                        + "<th>" + translateLabel(userContext, "Amount or Percent") + "</th>"
                        + "<th>" + translateLabel(userContext, "Name") + "</th>"
                        + "<th>" + translateLabel(userContext, "Description") + "</th>"
                        + "</tr>"
                        + "</thead>"
                        + "<tbody>");
                QueryResult payitems = db.executeQuery("SELECT * FROM `payrollitems` ");
                int sn = 0;
                int strp = 0;
                while (payitems.next()) {
                    if (strp == 1) {
                        strp = 0;
                    } else {
                        strp = 1;
                    }
                    sn++;
                    String amounttouse = "";
                    // Item ID 1 always gets a value of 0 and a hidden input. Other percent-mode
                    // items (Mode 1) use their Percent column, and all remaining items use Amount.
                    if (payitems.getInt("ID") == 1) {
                        amounttouse = "0";
                    } else if (payitems.getInt("Mode") == 1) {
                        amounttouse = payitems.getString("Percent");
                    } else {
                        amounttouse = payitems.getString("Amount");
                    }
                    // The checkbox value and the input name "<ID>_V" share the item ID, which is
                    // how the save branch finds each item's value.
                    appendString(PageContent, "<tr>"
                            + "<td><input cbig=\"1\" type=\"checkbox\" name=\"PayrollItems[]\" value=\"" + payitems.getString("ID") + "\" />" + payitems.getString("ID") + "</td>"
                            + "<td value=\"" + payitems.getInt("Type") + "\">"
                            + (payitems.getInt("Type") == -1 ? "Tax/ Deductions" : (payitems.getInt("Type") == 1 ? "Allowances/ Additions" : "Neutral")) + "</td>"
                            + "<td value=\"" + payitems.getInt("Mode") + "\">" + (payitems.getInt("Mode") == 1 ? "Percent Based" : "Direct Amount") + "</td>"
                            + "<td><input class='numeric' style=\"" + (payitems.getInt("ID") == 1 ? "display:none" : "") + "\" size='5' name=\"" + payitems.getString("ID") + "_V\" value=\"" + amounttouse + "\" /></td>"
                            + "<td>" + payitems.getString("Name") + "</td>"
                            + "<td>" + payitems.getString("Description") + "</td>"
                            + "</tr>");
                }
                // The result set is closed once every row has been written into the table.
                payitems.close();
                appendString(PageContent, "</tbody></table>      \n</div>");
                writeDefaultFormControls(PageContent, userContext, scriptName);
        }
        // This runs for every rpMode, so both the form and the save reply are sent under the
        // "Register Level" title.
        renderResponse(request, response, db, userContext, translateLabel(userContext, "Register Level"), PageContent, rpMode);
    }

    @Override
    public String getServletInfo() {
        return "Servlet/Page Admin_LevelCreate";
    }
}
