/*
 * Runs payroll for all active staff and serves the form that starts that run. When rpMode is 4 or
 * 5 and executepayroll is posted, each active staff row gets its payroll item amounts taken from
 * its level or from its own record. Those amounts are inserted as pending scheduled items. All of
 * the staff member's pending items up to the chosen day are then totalled into a new schedule row
 * and stamped with that schedule's ID. A net total, the collected schedule IDs and a schedule
 * count are carried across the staff loop. They feed an optional expense registration and an
 * optional downloadable payslip file. Any other rpMode outside 1–5 builds the form that posts back
 * into that branch.
 */
import java.io.File;
import java.io.PrintWriter;
import java.sql.SQLException;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The form built below posts to Fin_PayRollExecute.jsp, so both URL patterns must map here for the
 * submit to reach this class.
 */
@WebServlet(name = "Fin_PayRollExecute", urlPatterns = { "/Fin_PayRollExecute", "/Fin_PayRollExecute.jsp" })
public class PayRollExecuteServlet extends PayRollSchedulePageBase {

    // Only the default branch fills html; modes 4 and 5 report through the notice or error on
    // userContext. Every mode ends in the same renderResponse call with the buffer and rpMode.
    @Override
    public void processRequest(HttpServletRequest request, HttpServletResponse response, MySqlDatabase db,
            UserContext userContext) {
        renderPage(request, response, userContext, db);
        hasModuleAccess(request, userContext, db, "505", true);
        String entityName = getScriptName(request);
        StringBuilder html = new StringBuilder();

        // Modes 1 to 3 add nothing, 4 and 5 process only when executepayroll is present, and any
        // other value renders the entry form.
        int pageContext = getIntParam(request, "rpMode");
        switch (pageContext) {
            case 1:
            case 2:
            case 3:
                break;
            case 4:
            case 5:
                // The form's hidden executepayroll input supplies this value. Without it, modes 4
                // and 5 render an empty body and change nothing.
                if (isNotNullString(getParamString(request, "executepayroll"))) {

                    try {
                        setupRequestDefaults(request, db, userContext);
                        enforceEntryLimit(db, userContext, "`payrollschedules`",
                                translateLabel(userContext, "PayRoll Schedule"));
                        String transDate = getDateFilter(request, userContext, "TransDate");
                        // A blank date throws into the generic handler below, which sets the
                        // message as the user error before any row is written.
                        if (isBlank(transDate))
                            throw (new Exception("Date and Time not specified"));
                        // Quoted end-of-day literal used directly in SQL. The <= comparisons below
                        // then include items dated any time on the chosen day.
                        String transDateTime = "'" + transDate + " 23:59:59'";
                        // Each of these three flags is acted on only when it equals 1.
                        int createExpense = getAbsIntParam(request, "RegisterExpense");
                        int emailPayRoll = getAbsIntParam(request, "EmailPaySlip");
                        int preparePrintable = getAbsIntParam(request, "PreparePrintPaySlip");
                        // Receives ",id" for each created schedule when printable payslips are
                        // requested. The leading comma is stripped before splitting.
                        StringBuilder payrollIds = new StringBuilder();
                        // only active staff records
                        QueryResult rs = db
                                .executeQuery("select `ID`,`Level`,`BasicSalary`,`PayrollItems`,`PayrollValues` from `staff` where `Status`=1");
                        // Net across all staff: earnings added and deductions subtracted. This
                        // becomes the expense Amount attribute.
                        double totalPayRollAmount = (double) (0);
                        int schedulesGenereted = 0;
                        while (rs.next()) {
                            int staffID = rs.getInt("ID");
                            double basicSalary = rs.getDouble("BasicSalary");
                            String itemIDs = "";
                            String itemValues = "";
                            QueryResult rs2 = null;
                            // PayrollMode 0 takes the item list and values from the staff member's
                            // level row. Any other setting uses the columns on the staff row
                            // itself.
                            if (userContext.getSettingInt("PayrollMode") == 0) {
                                rs2 = db
                                        .executeQuery("select `PayrollItems`,`PayrollValues` "
                                                + " from `level` where `ID`=" + rs.getInt("Level"));
                                rs2.next();
                                itemIDs = rs2.getString("PayrollItems");
                                itemValues = rs2.getString("PayrollValues");
                                rs2.close();
                            } else {
                                itemIDs = rs.getString("PayrollItems");
                                itemValues = rs.getString("PayrollValues");
                            }
                            rs2 = null;
                            String[] keys = null;
                            String[] values = null;

                            // PayrollItems and PayrollValues are parallel comma lists, matched by
                            // position. With items "3,7" and values "10,500", item 7 sits at index
                            // 1 of keys, so its value is "500".
                            if (isNotBlank(itemIDs)) {
                                keys = itemIDs.split(",");
                                values = itemValues.split(",");
                                rs2 = db
                                        .executeQuery("select * from `payrollitems` where `ID` in (-1," + itemIDs + ")");
                                while (rs2.next()) {
                                    double amount = (double) (0);
                                    float percent = (float) (0);
                                    // Item ID 1 always takes the basic salary, and its entry in
                                    // the values list is not read.
                                    if (rs2.getInt("ID") == 1)
                                        amount = basicSalary;
                                    else {
                                        String tmpval = values[indexOfObject(keys, rs2.getString("ID"))];
                                        // Mode 1 treats the value as a percentage of basic salary:
                                        // value "10" on a salary of 2000 gives 200. Other modes
                                        // use the value as a fixed amount, and percent stays 0.
                                        if (rs2.getInt("Mode") == 1) {
                                            percent = parseFloatSafe(tmpval);
                                            amount = (percent / 100f) * basicSalary;
                                        } else {
                                            amount = parseDoubleSafe(tmpval);
                                        }
                                    }
                                    // Only positive amounts are stored, so a zero value or zero
                                    // salary adds no scheduled item for that payroll item.
                                    if (amount > 0) {
                                        // Rows start with Status 0 and ScheduleID 0 so the totals
                                        // query below picks them up. That query also picks up any
                                        // earlier pending items for the same staff member.
                                        String statement = "INSERT INTO `payrollscheduleditems` SET `ID`=seq_next_val('payrollscheduleditems')"
                                                + " ,`Date`=" + transDateTime + " ,`Date_`=" + transDateTime
                                                + " ,`DateTime`=UTC_TIMESTAMP()" + " ,`DateTime_`=UTC_TIMESTAMP()"
                                                + " ,`Status`=" + (0) + " ,`ScheduleID`=0" // a 0 ScheduleID means the entry has not been executed (added to a payroll run)
                                                + " ,`StaffID` = '" + staffID + "'"
                                                + " ,`ItemID` = '" + rs2.getInt("ID") + "'"
                                                + " ,`Type` = '" + rs2.getInt("Type") + "'"
                                                + " ,`Mode` = '" + rs2.getInt("Mode") + "'"
                                                + " ,`Amount` = '" + amount + "'"
                                                + " ,`Percent` = '" + percent + "'"
                                                + " ,`Qty` = '" + rs2.getInt("Qty") + "'"
                                                + " ,`UserID` = '" + userContext.getUserId() + "'";
                                        if (userContext.debugMode)
                                            System.out.println(statement);
                                        db.execute(statement);

                                    }

                                }
                            }

                            double grossPay = (double) (0);
                            double totDeductions = (double) (0);
                            int staffItemsNotExecuted = 0;

                            // Totals every pending item for this staff member up to the chosen
                            // day, where MainAmount is Qty times Amount. The set includes rows
                            // inserted just above and any left pending from before.
                            rs2 = db
                                    .executeQuery("select `Type`,`Qty`*`Amount` as `MainAmount` from `payrollscheduleditems` where"
                                            + " `Status`=0"
                                            + " and `ScheduleID`=0" // a 0 ScheduleID means the entry has not been executed (added to a payroll run)
                                            + " and `Date`<=" + transDateTime + " and `StaffID`=" + staffID);
                            // Every pending row counts toward staffItemsNotExecuted, but only Type
                            // 1 (earning) and Type -1 (deduction) change the totals. Example:
                            // earnings 2000 and 300 plus a 150 deduction give grossPay 2300,
                            // totDeductions 150, and add 2150 to the overall total.
                            while (rs2.next()) {
                                staffItemsNotExecuted = staffItemsNotExecuted + 1;
                                if (rs2.getInt("Type") == -1)
                                    totDeductions += rs2.getDouble("MainAmount"); // total deductions
                                if (rs2.getInt("Type") == 1)
                                    grossPay += rs2.getDouble("MainAmount"); // total earnings
                                // running total across all staff, used as the expense amount
                                if (rs2.getInt("Type") == 1)
                                    totalPayRollAmount += rs2.getDouble("MainAmount");
                                if (rs2.getInt("Type") == -1)
                                    totalPayRollAmount -= rs2.getDouble("MainAmount");
                            }

                            // A staff member with no pending items gets no schedule row and no
                            // payslip ID.
                            if (staffItemsNotExecuted > 0) {
                                String statement = "INSERT INTO `payrollschedules` SET `ID`=null ,`DateTime`=" + transDateTime
                                        + " ,`DateTime_`=" + transDateTime + " ,`StaffID` = '" + staffID + "'"
                                        + " ,`GrossPay` = '" + grossPay + "'"
                                        + " ,`TotalDeductions` = '" + totDeductions + "'"
                                        + " ,`UserID` = '" + userContext.getUserId() + "'";
                                db.execute(statement);
                                // The new schedule's ID is read immediately after its insert,
                                // before any other statement runs. The item update below needs
                                // this value.
                                int sheduleID = db.getLastInsertId();
                                // batch update the payroll items with the schedule ID
                                statement = "update `payrollscheduleditems` set `Status`=1,`ScheduleID`=" + sheduleID
                                        + "" + " where"
                                        + " `Status`=0" // a 0 ScheduleID means the entry has not been executed (added to a payroll run)
                                        + " and `ScheduleID`=0" + " and `Date`<= " + transDateTime + " and `StaffID`="
                                        + staffID;

                                db.execute(statement);

                                if (preparePrintable == 1) // prepare printable payslips for all staff
                                {
                                    payrollIds.append(",").append(sheduleID);
                                }

                                schedulesGenereted++;
                            }

                        }
                        // Zero schedules also means no item rows were inserted, because any
                        // inserted item would have been pending. The message names the staff label
                        // or "level" according to PayrollMode.
                        if (schedulesGenereted == 0) {
                            throw (new Exception(
                                    "No payroll schedules was created. Ensure the "
                                            + (userContext.getSettingInt("PayrollMode") == 1 ? userContext.getStaffLabel() : "level")
                                            + " has the proper payroll items assigned to it,and that the "
                                            + userContext.getStaffLabel() + " record has its Basic-Periodic-Salary entered "));
                        }
                        // Runs only when the box was ticked and access ID 10 is held; the same
                        // check decides whether the form shows that box. The payroll values are
                        // handed over as request attributes.
                        if (createExpense == 1 && userContext.hasAccessId(10)) {
                            request.setAttribute("Amount", totalPayRollAmount);
                            request.setAttribute("Beneficiary", "PayRoll Schedules");
                            request.setAttribute("Purpose", translate2(userContext, "PayRoll Schedules") + " "
                                    + translate2(userContext, "for") + ": "
                                    + transDate);
                            request.setAttribute("Currency", userContext.getCurrencyId());
                            request.setAttribute("DateTime", convertDateFromZone(userContext.timeZoneOffset, transDate, ""));
                            debugLog(userContext, (Object) "calling expense registration");
                            // The expense page's output goes into a capturing response rather than
                            // to the client. Its exceptions become a user message and do not undo
                            // the payroll already recorded.
                            CapturingResponse resp2 = new CapturingResponse(response);
                            try {
                                dispatchPageSafely(request, resp2, db, userContext, "/Fin_ExpensesReg.jsp",
                                        ExpensesRegistrationServlet.class);
                            } catch (Exception e) {
                                userContext.setMessage(e.getMessage());
                            }
                        }

                        String userRedirectLink = "";
                        if (preparePrintable == 1) // prepare printable pay slip for all staff
                        {
                            try {
                                // Example: ",12,13" becomes "12,13" and then the IDs "12" and
                                // "13". At least one ID exists here, since zero schedules threw
                                // above.
                                String[] pay_slip_ids = removeLeadingChar(payrollIds.toString(), ',').split(",");

                                // The random suffix and user ID keep concurrent runs apart. The
                                // page is written to this temporary file, copied to the working
                                // paper path, and the temporary file is deleted.
                                String tmpFileName = getRealPathOrSlash(getContext(), "tmp/") + "/_" + userContext.getUserId() + "_"
                                        + Math.round(Math.random() * 1000000)
                                        + ".xhtml";
                                // htmlMode selects both the file extension and the download link's
                                // label and query string.
                                String WorkingPaperName = "/payslip_" + userContext.getUserId() + "_"
                                        + Math.round(Math.random() * 1000000)
                                        + (userContext.htmlMode ? ".html" : ".doc");
                                String WorkingPaperFullPath = getRealPathOrSlash(getContext(), "tmp/")
                                        + WorkingPaperName;
                                String ctp = request.getContextPath();
                                // A context path of "/" is dropped so the link does not start with
                                // a double slash.
                                if (ctp.equalsIgnoreCase("/")) {
                                    ctp = "";
                                }
                                // The link is built before the file is written. It is appended to
                                // the success notice even if writing the file fails below.
                                userRedirectLink = "<br/><a href=\"" + ctp + "/tmp"
                                        + WorkingPaperName + (userContext.htmlMode ? "?forcedownload=1" : "") + "\" target=\"blank\">"
                                        + translateLabel(userContext, "Download The  PaySlips") + " " + (userContext.htmlMode ? "HTML" : "MS-WORD")
                                        + " " + translateLabel(userContext, "File") + "</a> ";
                                PrintWriter output = new PrintWriter(new File(tmpFileName));

                                printString(output, "<!DOCTYPE html><html><head>"
                                        + ("<style> td,th{border:1px solid;padding:5px;vertical-align: bottom;text-align: right;}"
                                                + ".b{font-weight:bold; font-size:18px;}</style>"
                                                + "</head><body>"));
                                // Each schedule ID yields one payslip section. The email flag is
                                // passed through to buildPayslipHtml with each one.
                                for (String payslip_id : pay_slip_ids) {
                                    printString(output,
                                            buildPayslipHtml(db, userContext, payslip_id, emailPayRoll == 1));
                                }

                                printString(output, "</body></html>");
                                output.close(); // prepare the file for download by this user
                                writeTextFile(WorkingPaperFullPath, readTextFileOrEmpty(tmpFileName));
                                // clean up, delete the temporary file
                                new File(tmpFileName).delete();
                            } catch (Exception ex) {
                                // A failure while producing the payslip file is printed to
                                // standard output only. Logging and the success notice still
                                // follow.
                                ex.printStackTrace(System.out);
                            }
                        }

                        logActivity(request, userContext, db, translate2(userContext, "Prepared") + "/" + translate2(userContext, "Executed") + " " + translate2(userContext, "PayRoll") + " "
                                + translate2(userContext, "Schedules") + " " + translate2(userContext, "for") + ": " + transDate);

                        userContext.setNotice("PayRoll Schedules Preparation for " + transDate
                                + " Completed  successfully" + userRedirectLink);
                    } catch (SQLException ex) {
                        // SQL failures are logged with the last executed query, and no success
                        // notice is set.
                        this.logSqlError(db.getLastQuery(), ex, userContext, getServletName());
                    } catch (Exception ex) {
                        // Covers the missing date, the no-schedules case and other thrown errors,
                        // showing their message as the user error.
                        userContext.setError(ex.getMessage());
                    }
                }
                break;

            default:
                // The rpMode="4" attribute and the target container attribute on the form select
                // the processing branch when it is submitted.
                appendString(
                        html,
                        "<form id=\""
                                + entityName
                                + "regeditform\""
                                + "  class=\"dataentryform form-horizontal hideonprint\" rpMode=\"4\""
                                + " action=\"Fin_PayRollExecute.jsp\" method=\"post\" targetcontainer=\"1\" >");
                writeHiddenTokens(html, entityName, userContext);
                // posting executepayroll=1 triggers the processing
                appendString(html, "<input name=\"executepayroll\" type=\"hidden\" value=\""
                        + (1) + "\" /><div class=\"callout callout-info\">"
                        + translateLabel(userContext, "PLEASE BE SURE OF YOUR ACTION BEFORE CLICKING THE PROCESS BUTTON  BELOW")
                        + "<br/> "
                        + translateLabel(userContext, "AND WAIT FOR THE ENTIRE PROCESS TO COMPLETE BEFORE DOING ANY THING ELSE")
                        + "</div>");
                // TransDate is the field read back with getDateFilter in the processing branch.
                renderDateDropdown(html, userContext, "TransDate", "-1", "", translateLabel(userContext, "Payroll Month/Date"), true);
                // PreparePrintPaySlip and EmailPaySlip are read back as absolute integers, and 1
                // means checked.
                renderCheckboxWithScript(html, userContext, "PreparePrintPaySlip", "1", "0", true,
                        translateLabel(userContext, "Prepare Printable PaySlip  for all") + " " + userContext.getStaffLabel() + "(s)", null);
                renderCheckboxWithScript(html, userContext, "EmailPaySlip", "1", "0", true,
                        translateLabel(userContext, "Send prepared PaySlip  to ") + " " + userContext.getStaffLabel() + " Email", null);
                if (userContext.hasAccessId(10)) {
                    // Ticking this checkbox toggles the hidden ExpenseInfo block that holds the
                    // fund source fields.
                    renderCheckboxWithScript(
                            html,
                            userContext,
                            "RegisterExpense",
                            "1",
                            "0",
                            false,
                            translateLabel(userContext, "Register the payroll total amount as Expense"),
                            "$('#" + entityName + "ExpenseInfo').toggle()");
                    appendString(html, "<div id=\"" + entityName + "ExpenseInfo\" style=\"display:none;\">");
                    // Choosing value 0 (cash) hides the BankInfo block; any other value shows the
                    // bank account picker and reference field.
                    writeFormGroupField(html, userContext,translateLabel(userContext, "Source of fund"),
                             "<select  class=\"form-control\" id=\""
                                     + entityName + "FundFrom\"  name=\"FundFrom\" "
                                     + "onchange=\"if(this.value==0) $('#"
                                     + entityName + "BankInfo').hide(); else $('#" + entityName
                                     + "BankInfo').show();\" >"
                                     + "<option value=\"0\" selected=\" selected\">"
                                     + translateLabel(userContext, "From Cash")
                                     + "</option>"
                                     + "<option value=\"1\">"
                                     + translateLabel(userContext, "From Bank")
                                     + "</option>"
                                     + "     </select>");
                    appendString(html, "<div id=\"" + entityName + "BankInfo\" style=\"display:none;\">");
                    renderPopupPickerWithoutValue(html, userContext, "bankaccountpicker", "BankAccID", translateLabel(userContext, "Source Bank Account"),
                            new String[] { "id", entityName + "BankAccID" });
                    renderTextInput(html, userContext, "RefNo", "", translateLabel(userContext, "Transaction Info/Ref No / Cheque No."), 100);
                    appendString(html, "</div>");
                    writeFundPicker(html, userContext, db, entityName, translateLabel(userContext, "Expense"), "16",
                            "25");
                    appendString(html, "</div>");
                }
                appendString(html,
                        "<input type=\"submit\" class=\"pull-right btn btn-primary\"  value=\"PROCESS\" "
                                + "   /></form>");
                break;
        }
        // Title and buffer are rendered for every mode. For modes 4 and 5 the buffer is empty, so
        // the result shows through the notice or error set above.
        this.renderResponse(request, response, db, userContext, translateLabel(userContext, "Prepare/Execute Payroll Schedules For All") + " " + userContext.getStaffLabel(), html,
                pageContext);

    }

    @Override
    public String getServletInfo() {
        return "Servlet/Page Fin_PayRollExecute";
    }
}
