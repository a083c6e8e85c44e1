/**
 * Renders one payroll schedule as an HTML payslip and can also queue that payslip as an email to
 * the staff member; it extends BaseServlet and is the base of the three scheduled-item servlets.
 * buildPayslipHtml reads the schedule row, then the staff member's name, bank details and mail
 * address. It then lists the schedule's Type 1 items beside gross pay and its Type -1 items beside
 * total deductions, and finishes with net pay. Each item amount is Qty*Amount, read through
 * ScheduleID, which links scheduled items to this schedule. The gross, deduction and net figures
 * come from the schedule row, not from summing the listed items.
 */
public class PayRollSchedulePageBase extends BaseServlet {

    /**
     * inID is the payrollschedules ID. If any step throws, the HTML built up to that point is
     * returned and no mail is queued.
     */
    public String buildPayslipHtml(MySqlDatabase database, UserContext userContext, String inID, boolean sendMail) {

        StringBuilder out = new StringBuilder();
        try {

            out.append("<hr/>");

            // Derives Date, the month name and Year from DateTime, and NetPay as GrossPay minus
            // TotalDeductions. For example, 5000 gross and 1200 deductions give 3800. inID is
            // compared as a quoted string.
            QueryResult rs = database.executeQuery("select *,Date(`DateTime`) as `Date`,MONTHNAME(`DateTime`) as `Month`,YEAR(`DateTime`) as `Year`, `GrossPay`-`TotalDeductions` as `NetPay` from `payrollschedules` where `ID` = '" + inID + "'");

            rs.next();

            int strStaffID = rs.getInt("StaffID");
            // IFNULL makes a missing FirstName add nothing instead of a space.
            QueryResult rsStaff = database.executeQuery("select `ExMail`, `BankName` ,`BankAccount` , concat(`staff`.`Title`,IFNULL(concat(' ',`staff`.`FirstName`),''),' ',`staff`.`LastName`  ) as `FullName` from `staff` where `ID`=" + strStaffID);
            rsStaff.next();
            String strStaffName = rsStaff.getString("FullName");
            String strBankName = rsStaff.getString("BankName");
            String strbankAccount = rsStaff.getString("BankAccount");
            String strMail = rsStaff.getString("ExMail");

            // Month name, year, then the date in parentheses. The same text becomes the mail
            // subject.
            String strPeriod = rs.getString("Month") + " " + rs.getString("Year") + "(" + rs.getString("Date") + ")";

            out.append("<h3>" + userContext.getCompanyName() + "</h3>");

            // Builds the header table with period, name, staff ID and bank account followed by
            // bank name, then opens the outer two-column table whose left cell holds the earnings.
            out.append(new StringBuilder("<table class=\"table table-condensed table-striped\" >"
                            + "<tr>"
                            + "<td>").append(translateLabel(userContext, "Period")).append("</td><td class=\"b\">" + strPeriod + "</td><td>")
                    .append(userContext.getStaffLabel()).append(" Name:</td><td>" + strStaffName + "</td>"
                            + "</tr>"
                            + "<tr>"
                            + "<td>").append(userContext.getStaffLabel()).append(" ID:</td><td>" + strStaffID + "</td><td>").append(translateLabel(userContext, "Bank Account")).append(": </td><td>" + strbankAccount + " " + strBankName + "</td>"
                            + "</tr>"
                            + "</table>"
                            + "<table class=\"table table-condensed table-striped\" >"
                            + "<tr>"
                            + "<td>"
                            + "<table class=\"table table-condensed table-striped\" >"
                    ));

            // Earnings column: items with Type 1 attached to this schedule, ordered by ItemID.
            // Each amount is Qty*Amount, so Qty 2 and Amount 150 show 300.
            QueryResult rsItems = database.executeQuery("select `payrollscheduleditems`.`Mode`,`payrollscheduleditems`.`Percent`,`payrollscheduleditems`.`Qty`*`payrollscheduleditems`.`Amount` as `MainAmount` ,`payrollitems`.`Name` from `payrollscheduleditems`,`payrollitems` where `payrollscheduleditems`.`Type`=1  and `payrollscheduleditems`.`ItemID`=`payrollitems`.`ID`  and `payrollscheduleditems`.`ScheduleID`=" + rs.getInt("ID") + " order by `payrollscheduleditems`.`ItemID` asc");

            while (rsItems.next()) {
                // Mode 1 items also show their stored percent with two decimals in parentheses
                // after the name.
                out.append("<tr><td>" + rsItems.getString("Name") + (rsItems.getInt("Mode") == 1 ? " (" + formatNumber(rsItems.getFloat("Percent"), 2) + "" + "%)" : "") + ":</td><td>" + formatDoubleWithPrefix(rsItems.getDouble("MainAmount"), userContext.getCurrencyHtmlEntity()) + "</td></tr>");
            }//end loop

            rsItems.close();
            // Gross pay is the schedule's stored total, printed after the listed earnings.
            out.append("<tr><td class=\"b\">" + translateLabel(userContext, "GROSS PAY") + ": </td><td class=\"b\">" + formatDoubleWithPrefix(rs.getDouble("GrossPay"), userContext.getCurrencyHtmlEntity()) + "</td></tr>");
            out.append("</table>"
                    + "</td>"
                    + "<td>"
                    + "<table class=\"table table-condensed table-striped\" >"
            );

            // The same query with Type -1 fills the deductions column in the right cell.
            rsItems = database.executeQuery("select `payrollscheduleditems`.`Mode`,`payrollscheduleditems`.`Percent`,`payrollscheduleditems`.`Qty`*`payrollscheduleditems`.`Amount` as `MainAmount` ,`payrollitems`.`Name` from `payrollscheduleditems`,`payrollitems` where `payrollscheduleditems`.`Type`=-1  and `payrollscheduleditems`.`ItemID`=`payrollitems`.`ID`  and `payrollscheduleditems`.`ScheduleID`=" + rs.getInt("ID") + " order by `payrollscheduleditems`.`ItemID` asc");

            while (rsItems.next()) {
                out.append("<tr><td>" + rsItems.getString("Name") + (rsItems.getInt("Mode") == 1 ? " (" + formatNumber(rsItems.getFloat("Percent"), 2) + "" + "%)" : "") + ":</td><td>" + formatDoubleWithPrefix(rsItems.getDouble("MainAmount"), userContext.getCurrencyHtmlEntity()) + "</td></tr>");
            }//end loop

            rsItems.close();
            out.append("<tr><td class=\"b\" >" + translateLabel(userContext, "TOTAL DEDUCTIONS") + ": </td><td class=\"b\">" + formatDoubleWithPrefix(rs.getDouble("TotalDeductions"), userContext.getCurrencyHtmlEntity()) + "</td></tr>");

            out.append("</table>"
                    + "</td>"
                    + "</tr>"
                    + "</table>");
            // Net pay is the value computed in the schedule query.
            out.append("<h3>NET PAY: " + formatDoubleWithPrefix(rs.getDouble("NetPay"), userContext.getCurrencyHtmlEntity()) + "</h3>");
            out.append("<hr/><br/>");
            rs.close();

            // Mail is queued only when sendMail is true, mail is enabled as 1, and the address is
            // non-blank and accepted by MailSender.isValidAddress. The body is the complete HTML
            // built above.
            if (sendMail) {
                if (userContext.getMailEnabled() == 1) {
                    if (isNotBlank(strMail) && MailSender.isValidAddress(strMail)) {
                        queueMailTask(userContext, strMail, "Payslip for " + strPeriod, out.toString(), 60);
                    }
                }
            }
        } catch (Exception exd) {
            // on failure the payslip is returned as far as it was built
        }

        return out.toString();
    }
}
