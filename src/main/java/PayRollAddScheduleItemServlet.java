/*
 * Serves a payroll page that either shows an entry form for one manually scheduled payroll item
 * or, when rpMode is 4 or 5, saves the submitted item as a new row in payrollscheduleditems with
 * Status 0 and ScheduleID 0. Every request first renders the page frame and checks access to
 * module "504". The body is then built into a StringBuilder that renderResponse sends at the end.
 * On save, the chosen payroll item's row supplies the stored Type, Mode and Percent, and for Mode
 * 1 the amount is computed from the staff member's BasicSalary instead of taken from the form.
 * Outcomes are set as a notice or error on the user context and written into the reply by
 * appendReply.
 */
import java.sql.SQLException;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet(name = "Fin_PayRollAddScheduleItem", urlPatterns = {"/Fin_PayRollAddScheduleItem", "/Fin_PayRollAddScheduleItem.jsp"})
public class PayRollAddScheduleItemServlet extends PayRollSchedulePageBase {

    @Override
    public void processRequest(HttpServletRequest request, HttpServletResponse response, MySqlDatabase database, UserContext userContext) {
        renderPage(request, response, userContext, database);
        hasModuleAccess(request, userContext, database, "504", true);
        //prepare
        String scriptName = getScriptName(request);
        StringBuilder out = new StringBuilder();
        // rpMode picks the branch: 1 to 3 add nothing to the body, 4 and 5 save a submission, and
        // any other value draws the entry form.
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

                    // With no TransDate the SQL function is inlined unquoted, so the database
                    // fills in the current UTC time. A supplied date is wrapped in quotes and
                    // stored as a literal.
                    String strDate = "UTC_TIMESTAMP()";

                    if (isNotNullString(getParamString(request, "TransDate")) && isNotBlank(getParamString(request, "TransDate"))) {
                        strDate = "'" + getZonedDateTimeParam(request, userContext, "TransDate") + "'";
                    }
                    int strStaffID = getAbsIntParam(request, "StaffID");
                    int strItemID = getAbsIntParam(request, "ItemID");
                    double inAmount = getAbsDoubleParam(request, "Amount");

                    int inQty = getAbsIntParam(request, "Qty");

                    String strRemark = getSanitizedParam(request, "Remark");

                    // These checks run before any query, so a rejected request touches no table.
                    // The thrown message becomes the user-facing error in the generic catch below.
                    if (strStaffID == 0) {
                        throw new Exception(userContext.getStaffLabel() + " was not specified");
                    }
                    if (strItemID == 0) {
                        throw new Exception("Payroll Item was not provided");
                    }
                    // Item 1 is refused the same way as a missing item. The form's item list also
                    // leaves it out by selecting only IDs above 1.
                    if (strItemID == 1) {
                        throw new Exception("Payroll Item was not provided");
                    }

                    QueryResult rs = database.executeQuery("SELECT * FROM `payrollitems`  where `ID`=" + strItemID);

                    // Moves to the item's row. Its Percent, Type and Mode are copied into the
                    // scheduled row rather than looked up again later.
                    rs.next();

                    float strPercent = rs.getFloat("Percent");
                    int strType = rs.getInt("Type");
                    int strMode = rs.getInt("Mode");

                    // A zero quantity is stored as 1, so the Qty*Amount product used on the
                    // payslip is not zeroed just because the field was left at 0.
                    if (inQty == 0) {
                        inQty = 1;
                    }
                    // Mode 0 items keep the typed amount and store a percent of 0.
                    if (strMode == 0) {
                        strPercent = 0;
                    }
                    // Mode 1 discards the typed amount. For example, Percent 12.5 and BasicSalary
                    // 40000 give 12.5 / 100 = 0.125, and 0.125 * 40000 = 5000.
                    if (strMode == 1) {
                        rs = database.executeQuery("select `BasicSalary` from `staff` where `ID`=" + strStaffID);
                        rs.next();
                        inAmount = strPercent / 100F * rs.getDouble("BasicSalary");
                    }

                    // In Mode 1, rs refers to the salary query's result at this point, because it
                    // was reassigned above.
                    rs.close();

                    // Date and Date_ both receive the transaction value, while DateTime and
                    // DateTime_ record the moment of insertion in UTC. The ID is drawn from the
                    // table's sequence through seq_next_val.
                    database.executeUpdate("INSERT INTO `payrollscheduleditems` SET"
                            + " `ID`=seq_next_val('payrollscheduleditems')"
                            + " ,`Date`=" + strDate
                            + " ,`Date_`=" + strDate
                            + " ,`DateTime`=UTC_TIMESTAMP()"
                            + " ,`DateTime_`=UTC_TIMESTAMP()"
                            + " ,`Status`=0"
                            + " ,`ScheduleID`=0"
                            + " ,`StaffID` = '" + strStaffID + "'"
                            + " ,`ItemID` = '" + strItemID + "'"
                            + " ,`Type` = '" + strType + "'"
                            + " ,`Mode` = '" + strMode + "'"
                            + " ,`Amount` = '" + inAmount + "'"
                            + " ,`Percent` = '" + strPercent + "'"
                            + " ,`Qty` = '" + inQty + "'"
                            + " ,`Remark` = '" + strRemark + "'"
                            + " ,`UserID` = '" + userContext.getUserId() + "'");

                    // Reads back the sequence value just used, so the log entry and notice can
                    // name the new row.
                    int id = database.getLastSequenceInsertId();
                    logActivity(request, userContext, database, translate2(userContext, "Added") + " " + translate2(userContext, "PayRoll") + " " + translate2(userContext, "Scheduled") + " " + translate2(userContext, "Item") + " " + translate2(userContext, "with") + " ID:" + id);
                    userContext.setNotice("PayRoll Scheduled Item with ID:" + id + "  Added");
                } catch (SQLException se) {
                    // SQL failures go to logSqlError together with the text of the failing query
                    // instead of to setError.
                    logSqlError(database.getLastQuery(), se, userContext, getServletName());
                } catch (Exception ex) {
                    userContext.setError(ex.getMessage());
                }
                // Runs after success or failure and writes whichever notice or error was set into
                // the reply.
                appendReply(out, userContext, null);
                break;
            }
            default: {
                // The form is written with rpMode 4, so its submission reaches the save branch
                // above.
                writeDataEntryForm(out, userContext, scriptName, new String[]{"rpMode", "4"});
                appendString(out, "<div class=\"callout callout-info\"><p>" + translateLabel(userContext, "When you add a scheduled item, it will be used when the next  Batch-Payroll-Schedule-Preparation is executed") + "</p>" + "</div>");

                // Pre-filled with the current time shifted by the user's time zone offset.
                renderDateTime(out, userContext, "TransDate", formatDateMinutes(userContext.timeZoneOffset), "Date/Time", true);

                renderRequiredPopupPicker(out, userContext, "staffpicker", "StaffID", translateLabel(userContext, userContext.getStaffLabel()), new String[0]);
                writeFormGroupStart(out, userContext, "PayRoll Item");
                // The onchange script hides the amount block whenever the chosen option carries
                // Mode 1, because that amount is computed on save. The placeholder option also
                // carries Mode 1, which matches the block starting hidden.
                appendString(out, "    <select class=\"form-control\" required name=\"ItemID\" onchange=\"if(getcomboattr(this,'Mode')==1)$('#" + scriptName + "AmountLabel').hide(); else $('#" + scriptName + "AmountLabel').show();\" >"
                        + "<option Mode=\"1\" value=\"\">" + translateLabel(userContext, "Select") + "</option>");

                // Only IDs above 1 are listed, in line with the save branch refusing item 1.
                QueryResult rs = database.executeQuery("SELECT * FROM `payrollitems` where `ID`>1");

                while (rs.next()) {

                    appendString(out, "<option Mode=\"" + rs.getInt("Mode") + "\" value=\"" + rs.getString("ID") + "\">" + rs.getString("Name") + " : " + (rs.getInt("Mode") == 1 ? "Percent Based" : "Direct Amount") + "</option>");

                }
                rs.close();

                appendString(out, "    </select>");
                writeFormGroupEnd(out, userContext);
                // Starts hidden and is shown by the select's onchange once an option with a Mode
                // other than 1 is picked.
                appendString(out, "<div id=\"" + scriptName + "AmountLabel\" style=\"display:none\">");
                writeDatalistFormGroup(out, userContext, "Amount", "", userContext.getCurrencyHtmlEntity(), translateLabel(userContext, "Amount"), false, scriptName, new String[0]);
                appendString(out, "</div>");
                // The quantity defaults to 1 here, and the save branch also turns 0 into 1.
                renderIntegerInput(out, userContext, "Qty", "1", translateLabel(userContext, "Quantity"), true);

                renderTextArea(out, userContext, "Remark", "", translateLabel(userContext, "Remark"), null, false, new String[]{"rows", "3", "maxlength", "200"});

                writeDefaultFormControls(out, userContext, scriptName);
                break;
            }
        }
        //respond
        renderResponse(request, response, database, userContext, translateLabel(userContext, "Add Manual Payroll Scheduled Item"), out, rpMode);
    }

    @Override
    public String getServletInfo() {
        return "Servlet/Page Fin_PayRollAddScheduleItem";
    }

}
