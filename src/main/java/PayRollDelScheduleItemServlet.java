/*
 * Shows one scheduled payroll item read-only with a DELETE button and, when that form is posted
 * back, deletes the row. Both the display query and the delete only match rows whose Status is 0.
 * The default branch reads the item joined with its staff member's name, looks up the payroll
 * item's name and mode, and writes a form that carries a hidden deleteitem field and a readonly
 * ID. The rpMode 4 and 5 branch acts only when deleteitem is present: it runs checkResubmission,
 * validates the ID, deletes, and reports the outcome through the user context and appendReply.
 * Every request first renders the page frame and checks access to module "504".
 */
import java.sql.SQLException;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet(name = "Fin_PayRollDelScheduleItem", urlPatterns = {"/Fin_PayRollDelScheduleItem", "/Fin_PayRollDelScheduleItem.jsp"})
public class PayRollDelScheduleItemServlet extends PayRollSchedulePageBase {

    @Override
    public void processRequest(HttpServletRequest request, HttpServletResponse response, MySqlDatabase database, UserContext userContext) {
        renderPage(request, response, userContext, database);
        hasModuleAccess(request, userContext, database, "504", true);
        //prepare
        String scriptName = getScriptName(request);
        StringBuilder out = new StringBuilder();
        int rpMode = getIntParam(request, "rpMode");
        switch (rpMode) {//process request
            case 1:
            case 2:
            case 3: {
                break;
            }

            case 4:
            case 5: {

                // Without the deleteitem field this branch adds nothing to the body. The
                // confirmation form always sends it as a hidden input with value 1.
                if (isNotNullString(getParamString(request, "deleteitem"))) {
                    try {
                        // Called before anything is read or deleted, so any exception it throws
                        // skips the delete and becomes the error shown to the user.
                        checkResubmission(request, database, userContext);
                        
                        int recNo = getAbsIntParam(request, "ID");
                        // Zero means no usable ID reached the request, so the request is refused
                        // before the delete runs.
                        if (recNo == 0) {
                            throw new Exception("Record number not provided");
                        }

                        // The Status=0 condition limits deletion to rows with Status 0. For any
                        // other status, or an unknown ID, the statement matches no row.
                        database.executeUpdate("delete from  `payrollscheduleditems`  where `Status`=0 and `ID`=" + recNo);

                        logActivity(request, userContext, database, translate2(userContext, "Deleted") + " " + translate2(userContext, "PayRoll") + " " + translate2(userContext, "Scheduled") + " " + translate2(userContext, "Item") + " " + translate2(userContext, "with") + " ID:" + recNo);
                        userContext.setNotice("PayRoll Scheduled Item with ID:" + recNo + "  Deleted");
                    } catch (SQLException se) {
                        // SQL failures are handed to logSqlError with the failing query instead of
                        // being set as the user's error.
                        logSqlError(database.getLastQuery(), se, userContext, getServletName());
                    } catch (Exception ex) {
                        userContext.setError(ex.getMessage());
                    }
                    appendReply(out, userContext, null);

                }
                break;
            }
            default: {
                // Reads the ID of the row to confirm. The same ID is written into the form below,
                // so it returns as the ID parameter.
                int recNo = getAbsIntParam(request, "ID");

                // The inner join with staff supplies StaffName as first and last name joined by a
                // space, and the Status filter hides rows with any other status.
                QueryResult rs = database.executeQuery("SELECT `payrollscheduleditems`.* ,concat(`FirstName`,' ',`LastName`) as `StaffName`   FROM `payrollscheduleditems`,`staff`  where `payrollscheduleditems`.`StaffID`=`staff`.`ID` and `payrollscheduleditems`.`Status`=0 and `payrollscheduleditems`.`ID`=" + recNo);
                rs.next();
                
                appendString(out, "<form rpMode=\"4\"  action=\"Fin_PayRollDelScheduleItem.jsp\" method=\"post\" class=\"hideonprint \" targetcontainer=\"1\" >");
                writeHiddenTokens(out, scriptName, userContext);
                
                // The ID is written as a readonly input rather than plain text, so it is submitted
                // with the form to the delete branch.
                appendString(out, new StringBuilder("<table class=\"table table-condensed table-striped\" >"
                        + "<tr>"
                        + "<td>ID:</td><td><input type=\"text\"  name=\"ID\" value=\"" + recNo + "\" readonly   /></td>"
                        + "</tr>"
                        + "<tr>"
                        + "<td>").append(userContext.getStaffLabel()).append(":</td><td>" + rs.getString("StaffID") + " : " + rs.getString("StaffName") + "</td>"
                                + "</tr>"
                                + "<tr>"
                                + "<td>").append(translateLabel(userContext, "PayRoll Item")).append(": </td><td>").toString());
                

                // Looks up the scheduled row's payroll item to display its name. Mode 1 is
                // labelled Percent Based and every other mode Direct Amount.
                QueryResult rsPRItem = database.executeQuery("SELECT * FROM `payrollitems` where `ID`=" + rs.getInt("ItemID"));

                rsPRItem.next();

                appendString(out, rsPRItem.getString("Name") + " : " + (rsPRItem.getInt("Mode") == 1 ? "Percent Based" : "Direct Amount"));
                rsPRItem.close();

                // Amount gets the currency prefix, Percent is shown with two decimals, and Qty is
                // formatted as an amount.
                appendString(out, new StringBuilder("    </select></td>"
                        + "</tr>"
                        + "<tr>"
                        + "<td>").append(translateLabel(userContext, "Amount")).append(": </td><td>" + formatAmountPrefix(rs.getString("Amount"), userContext.getCurrencyHtmlEntity()) + "</td>"
                                + "</tr>"
                                + "<tr>"
                                + "<td>").append(translateLabel(userContext, "Percent")).append(": </td><td>" + formatNumber(rs.getDouble("Percent"), 2) + "</td>"
                                + "</tr>"
                                + "<tr>"
                                + "<td>").append(translateLabel(userContext, "Quantity")).append(": </td><td>" + formatAmount(rs.getString("Qty")) + "</td>"
                                + "</tr>"
                                + "<tr>"
                                + "<td>").append(translateLabel(userContext, "Remark")).append(": </td><td>" + rs.getString("Remark") + "</td>"
                                + "</tr>"
                                + "</table>"
                                + "<input name=\"deleteitem\" type=\"hidden\" value=\"1\" />"
                                + "<input type=\"submit\" class=\"btn btn-primary\"  value=\"DELETE\"    />"
                                + "</form>").toString());

                // Closed only after every column it supplies has been written into the HTML above.
                rs.close();

                break;
            }
        }
        //respond
        renderResponse(request, response, database, userContext, translateLabel(userContext, "Delete Manually Entered Payroll-Scheduled-Item"), out, rpMode);
    }

    @Override
    public String getServletInfo() {
        return "Servlet/Page Fin_PayRollDelScheduleItem";
    }

}
