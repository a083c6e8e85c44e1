/*
 * Serves a payroll page that shows an edit form for one manually scheduled payroll item with
 * Status 0 and, when rpMode is 4 or 5, writes the submitted values back to that row. The form is
 * pre-filled from the stored row joined with its staff member's name, with the current payroll
 * item preselected, and it posts with rpMode 5. Saving repeats the add page's rules: staff and
 * item are required, item 1 is refused, a zero quantity becomes 1, and Mode 1 items recompute the
 * amount from Percent and BasicSalary. Only the columns named in the update change. Every request
 * first renders the page frame and checks access to module "504".
 */
import java.sql.SQLException;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet(name = "Fin_PayRollEditScheduleItem", urlPatterns = {"/Fin_PayRollEditScheduleItem", "/Fin_PayRollEditScheduleItem.jsp"})
public class PayRollEditScheduleItemServlet extends PayRollSchedulePageBase {

    @Override
    public void processRequest(HttpServletRequest request, HttpServletResponse response, MySqlDatabase database, UserContext userContext) {
        renderPage(request, response, userContext, database);
        hasModuleAccess(request, userContext, database, "504", true);
        //prepare
        String scriptName = getScriptName(request);
        StringBuilder out = new StringBuilder();
        // rpMode picks the branch: 1 to 3 add nothing, 4 and 5 save, and any other value draws the
        // edit form.
        int rpMode = getIntParam(request, "rpMode");
        switch (rpMode) {//process request
            case 1:
            case 2:
            case 3: {
                break;
            }

            case 4:
            case 5: {
                try {
                    // Selects the row to update. The update's where clause also requires Status 0,
                    // so an ID that matches no such row changes nothing.
                    int id = getAbsIntParam(request, "ID");

                    // With no TransDate the unquoted SQL function stores the current UTC time.
                    // Otherwise the converted date is quoted as a literal.
                    String strDate = "UTC_TIMESTAMP()";

                    if (isNotNullString(getParamString(request, "TransDate")) && isNotBlank(getParamString(request, "TransDate"))) {
                        strDate = "'" + getZonedDateTimeParam(request, userContext, "TransDate") + "'";
                    }
                    int strStaffID = getAbsIntParam(request, "StaffID");
                    int strItemID = getAbsIntParam(request, "ItemID");
                    double inAmount = getAbsDoubleParam(request, "Amount");

                    int inQty = getAbsIntParam(request, "Qty");

                    String strRemark = getSanitizedParam(request, "Remark");

                    // These checks run before any query. Their messages reach the user through the
                    // generic catch below.
                    if (strStaffID == 0) {
                        throw new Exception(userContext.getStaffLabel() + " was not specified");
                    }
                    if (strItemID == 0) {
                        throw new Exception("Payroll Item was not provided");
                    }
                    // Item 1 is refused like a missing item, matching the form, which lists only
                    // IDs above 1.
                    if (strItemID == 1) {
                        throw new Exception("Payroll Item was not provided");
                    }

                    QueryResult rs = database.executeQuery("SELECT * FROM `payrollitems`  where `ID`=" + strItemID);

                    // Moves to the item's row. Its Percent, Type and Mode overwrite the scheduled
                    // row's copies on save.
                    rs.next();

                    float strPercent = rs.getFloat("Percent");
                    int strType = rs.getInt("Type");
                    int strMode = rs.getInt("Mode");

                    // A zero quantity is stored as 1, the same rule the add page applies.
                    if (inQty == 0) {
                        inQty = 1;
                    }
                    // Mode 0 keeps the typed amount and stores a percent of 0.
                    if (strMode == 0) {
                        strPercent = 0;
                    }
                    // Mode 1 replaces the typed amount. For example, Percent 5 and BasicSalary
                    // 30000 give 5 / 100 * 30000 = 1500.
                    if (strMode == 1) {
                        rs = database.executeQuery("select `BasicSalary` from `staff` where `ID`=" + strStaffID);
                        rs.next();
                        inAmount = strPercent / 100F * rs.getDouble("BasicSalary");
                    }

                    // In Mode 1, rs holds the salary query's result here, because it was
                    // reassigned above.
                    rs.close();

                    // Only these columns and Date are rewritten. Date_, DateTime, DateTime_,
                    // Status, ScheduleID and UserID keep the values set at insertion.
                    database.executeUpdate("update `payrollscheduleditems` SET "
                            + " `StaffID` = '" + strStaffID + "'"
                            + " ,`Date`=" + strDate
                            + " ,`ItemID` = '" + strItemID + "'"
                            + " ,`Type` = '" + strType + "'"
                            + " ,`Mode` = '" + strMode + "'"
                            + " ,`Amount` = '" + inAmount + "'"
                            + " ,`Percent` = '" + strPercent + "'"
                            + " ,`Qty` = '" + inQty + "'"
                            + " ,`Remark` = '" + strRemark + "'"
                            + " where `Status`=0 and `ID`=" + id);

                    logActivity(request, userContext, database, translate2(userContext, "Update") + " " + translate2(userContext, "PayRoll") + " " + translate2(userContext, "Scheduled") + " " + translate2(userContext, "Item") + " " + translate2(userContext, "with") + " ID:" + id);
                    userContext.setNotice("PayRoll Scheduled Item with ID:" + id + "  Updated");
                } catch (SQLException se) {
                    logSqlError(database.getLastQuery(), se, userContext, getServletName());
                } catch (Exception ex) {
                    userContext.setError(ex.getMessage());
                    // Besides setting the user's error, the stack trace is printed to standard
                    // output.
                    ex.printStackTrace(System.out);
                }
                // Writes the notice or error set above into the reply after either outcome.
                appendReply(out, userContext, null);
                break;
            }
            default: {
                int id = getAbsIntParam(request, "ID");

                // The inner join with staff supplies StaffName. The Status filter limits the form
                // to rows with Status 0.
                QueryResult rs = database.executeQuery("SELECT `payrollscheduleditems`.* ,concat(`FirstName`,' ',`LastName`) as `StaffName`   FROM `payrollscheduleditems`,`staff`  where `payrollscheduleditems`.`StaffID`=`staff`.`ID` and `payrollscheduleditems`.`Status`=0 and `payrollscheduleditems`.`ID`=" + id );
                rs.next();

                // The form posts with rpMode 5, which the save branch handles exactly like 4.
                writeDataEntryForm(out, userContext, scriptName, new String[]{"rpMode", "5"});
                renderReadonlyInput(out, userContext, "ID", rs.getString("ID"), "ID");
                // The stored Date and Date_ values are joined with a space into the single string
                // passed to formatDateMinutesAt for the pre-filled value.
                renderDateTime(out, userContext, "TransDate", formatDateMinutesAt(userContext.timeZoneOffset, rs.getString("Date") + " " + rs.getString("Date_")), "Date/Time", true);

                renderPopupPicker(out, userContext, "staffpicker", "StaffID", rs.getString("StaffID"), userContext.getStaffLabel(), rs.getString("StaffName"), new String[0]);

                writeFormGroupStart(out, userContext, "PayRoll Item");
                appendString(out, "    <select class=\"form-control\" required name=\"ItemID\" onchange=\"if(getcomboattr(this,'Mode')==1)$('#" + scriptName + "AmountLabel').hide(); else $('#" + scriptName + "AmountLabel').show();\" >"
                        + "<option Mode=\"1\" value=\"\">" + translateLabel(userContext, "Select") + "</option>");

                QueryResult rsPRitem = database.executeQuery("SELECT * FROM `payrollitems` where `ID`>1");

                String selected;
                while (rsPRitem.next()) {
                    selected = "";
                    // Marks the option whose ID equals the row's ItemID, so the current item is
                    // preselected. Every other option gets an empty attribute.
                    if (rs.getInt("ItemID") == rsPRitem.getInt("ID")) {
                        selected = "selected";
                    }
                    appendString(out, "<option " + selected + " Mode=\"" + rsPRitem.getInt("Mode") + "\" value=\"" + rsPRitem.getString("ID") + "\">" + rsPRitem.getString("Name") + " : " + (rsPRitem.getInt("Mode") == 1 ? "Percent Based" : "Direct Amount") + "</option>");

                }
                rsPRitem.close();

                appendString(out, "    </select>");
                writeFormGroupEnd(out, userContext);
                // Pre-filled with the stored amount. The select's onchange hides this block when
                // an option with Mode 1 is chosen, since that amount is recomputed on save.
                appendString(out, "<div id=\"" + scriptName + "AmountLabel\" >");
                writeDatalistFormGroup(out, userContext, "Amount", rs.getString("Amount"), userContext.getCurrencyHtmlEntity(), translateLabel(userContext, "Amount"), false, scriptName, new String[0]);
                appendString(out, "</div>");
                renderIntegerInput(out, userContext, "Qty", rs.getString("Qty"), translateLabel(userContext, "Quantity"), true);
                renderTextArea(out, userContext, "Remark", rs.getString("Remark"), translateLabel(userContext, "Remark"), null, false, new String[]{"rows", "3", "maxlength", "200"});
                writeDefaultFormControls(out, userContext, scriptName);
                // Closed only here because its columns feed every field written above.
                rs.close();

                break;
            }
        }
        //respond
        renderResponse(request, response, database, userContext, translateLabel(userContext, "Edit Manually Entered Payroll-Scheduled-Item"), out, rpMode);
    }

    @Override
    public String getServletInfo() {
        return "Servlet/Page Fin_PayRollEditScheduleItem";
    }

}
