/*
 * Renders a read-only detail page for one service booking. It builds a filter map from the
 * requested ID. For users without broad access, it also adds their own staff ID, and it adds a
 * location filter when one applies. The map goes to ReportQueries.serviceBookingQuery, and only
 * the first result row is used. That row fills a main-info table, then optional invoice,
 * staff-reminder and customer-reminder tables, all appended to one StringBuilder. renderResponse
 * finally wraps the builder under a title made from the appointment label.
 */
import java.util.HashMap;
import java.util.Map;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The plain servlet path and the .jsp-style path both map here, so requests to
 * ServiceBooking_Details.jsp reach this servlet.
 */
@WebServlet(name = "ServiceBooking_Details", urlPatterns = {"/ServiceBooking_Details", "/ServiceBooking_Details.jsp"})
public class ServiceBookingDetailsServlet extends BankedCashServlet {

    @Override
    public void processRequest(HttpServletRequest request, HttpServletResponse response, MySqlDatabase database, UserContext user) {
        renderPage(request, response, user, database);
        // Access is checked against module ids 162, 163 and 164, given as one comma-separated
        // string, before any query runs.
        hasAnyModuleAccess(request, user, database, "162,163,164", true);
        getScriptName(request);
        StringBuilder sb = new StringBuilder();
        // rpMode is only handed on to renderResponse at the end; nothing on this page branches on
        // it.
        int rpMode = getIntParam(request, "rpMode");
        String strID = getSanitizedParam(request, "ID");
        // The location filter is built for module 162; a blank result adds no LocationID condition
        // below.
        String staffLocation = buildLocationFilter(request, user, database, "162");
        String staffID = "";
        // Users holding neither access id 162 nor 163 see only their own bookings. For example, a
        // user with staff id 7 and only module 164 gets StaffID=7 in the filter. Holding 162 or
        // 163 leaves staffID empty, so no staff condition is added.
        if (!user.hasAccessId(162) && !user.hasAccessId(163)) {
            staffID = user.getStaffId() + "";
        }
        // ID is always put in the map, while StaffID and LocationID are added only when non-blank.
        Map<String, String> where = new HashMap<>();
        where.put("ID", strID);
        if (isNotBlank(staffID)) {
            where.put("StaffID", staffID);
        }
        if (isNotBlank(staffLocation)) {
            where.put("LocationID", staffLocation);
        }
        // The generated text is appended after SELECT, so serviceBookingQuery supplies the column
        // list and the rest of the statement. Columns read below, such as CustomerNameMerged,
        // StaffName and CustomerCurrentBal, come from it.
        QueryResult rs = database.query("SELECT " + ReportQueries.serviceBookingQuery(where) + "");
        // Only the first row is read; every cell below comes from this single booking.
        rs.next();

        /*Main Info*/
        appendString(sb, "<table class=\"table table-condensed table-striped\" >"
                + "<tr><td>" + user.getApptLabel() + " ID:</td><td>" + rs.getString("ID") + "</td></tr>"
                + "<tr><td>" + translateLabel(user, "Date/Time") + " :</td><td>" + formatDateAmPm(user.timeZoneOffset, rs.getString("DateAppointment") + " " + rs.getString("DateAppointment_")) + "</td></tr>"
                + "<tr><td>" + translateLabel(user, "Duration") + "(Min):</td><td>" + rs.getString("DurationMinutes") + "</td></tr>"
                + "<tr><td>" + translateLabel(user, user.getCustomerLabel()) + ":</td><td>"
                + "<a href=\"Cust_Details.jsp?_durl=1&ID=" + rs.getString("CustomerID") + "\" title=\"Details " + "of " + user.getCustomerLabel() + " with ID:" + rs.getString("CustomerID") + "\">" + rs.getString("CustomerNameMerged") + "</a>"
                + "</td></tr>"
                + "<tr><td>" + translateLabel(user, user.getServiceLabel()) + ":</td><td>" + rs.getString("ServiceID") + " : " + rs.getString("Service") + "</td></tr>"
                + "<tr><td>" + translateLabel(user, user.getStaffLabel()) + " " + translateLabel(user, "Assigned") + ":</td><td>" + rs.getString("StaffID") + " : " + rs.getString("StaffName") + "</td></tr>"
                + (user.getMultiOfficeLocation() == 1 ? ("<tr><td>" + translateLabel(user, user.getOfficeLocationLabel()) + ":</td><td>" + user.getLocationName(rs.getInt("LocationID")) + "</td></tr>") : "")
                + "<tr><td>" + translateLabel(user, "Status") + ":</td><td>" + rs.getString("Status") + "</td></tr>"
                + "<tr><td>" + user.getApptLabel() + " " + translateLabel(user, "Address") + ":</td><td>" + rs.getString("Address") + "</td></tr>"
                + "<tr><td>" + translateLabel(user, "Date/Time Registered") + " :</td><td>" + formatDateAmPm(user.timeZoneOffset, rs.getString("DateRegistered") + " " + rs.getString("DateRegistered_")) + "</td></tr>"
                + "<tr><td colspan='2'>&nbsp;</td></tr>"
                + "<tr><td colspan='2'>" + rs.getString("ANotes") + "</td></tr>"
                + "</table> \n"
        );

        // The invoice section appears only for users with access id 5 and only when the booking's
        // InvoiceID is positive; 0 means no linked invoice.
        if (user.hasAccessId(5) && rs.getInt("InvoiceID") > 0) {
            // Amount is computed in SQL as Total plus Vat, so a total of 100 with 15 VAT shows as
            // 115. The invoice is looked up by the integer InvoiceID taken from the booking row.
            QueryResult inv = database.query("select `DateTime`,`DateTime_`, `UserID`,`LocationID`,`Notes`,`Currency`,"
                    + "`Paid`,(`Total`+`Vat`) as `Amount` from `invoice` where `ID`=" + rs.getInt("InvoiceID"));
            inv.next();
            appendString(sb, "<hr/> <h3>"
                    + user.getInvoiceLabel() + " " + translateLabel(user, "Info") + "</h3>");
            // The customer balance comes from the booking row and uses the user's default currency
            // entity. Amount and Paid use the entity for the invoice's own Currency id, so the two
            // can carry different symbols.
            appendString(sb, "<table class=\"table table-condensed table-striped\" >"
                    + "<tr><td>" + user.getCustomerLabel() + " " + translateLabel(user, "Current Balance") + ": </td><td>" + formatDoubleWithPrefix(rs.getDouble("CustomerCurrentBal"), user.getCurrencyHtmlEntity()) + "</tr>"
                    + "<tr><td>" + user.getInvoiceLabel() + " ID:</td><td>" + rs.getInt("InvoiceID") + "</td></tr>"
                    + "<tr><td>" + translateLabel(user, "Date/Time") + ": </td><td>" + formatDateAmPm(user.timeZoneOffset, inv.getString("DateTime") + " " + inv.getString("DateTime_")) + "</td></tr>"
                    + "<tr><td>" + user.getOfficeLocationLabel() + "ID:</td><td>" + inv.getInt("LocationID") + "</td></tr>"
                    + "<tr><td>" + translateLabel(user, "Amount") + ": </td><td>" + formatDoubleWithPrefix(inv.getDouble("Amount"), user.getCurrencyEntityById(inv.getInt("Currency"))) + "</td></tr>"
                    + "<tr><td>" + translateLabel(user, "Paid") + ": </td><td>" + formatDoubleWithPrefix(inv.getDouble("Paid"), user.getCurrencyEntityById(inv.getInt("Currency"))) + "</td></tr>"
                    + "<tr><td>" + translateLabel(user, "Written By") + " (" + user.getUserLabel() + "ID):</td><td>" + inv.getInt("UserID") + "</td></tr>"
                    + "<tr><td>" + translateLabel(user, "Notes/Remarks") + ": </td><td>" + inv.getString("Notes") + "</td></tr>"
                    + "</table> \n");
        }

        //staff notify
        if (isNotBlank(rs.getString("StaffNotifySMS")) || isNotBlank(rs.getString("StaffNotifyEmail"))) {
            // This section is shown when either the staff SMS text or the staff email text is
            // non-blank. The edit servlet writes an empty SMS and a NULL email when the staff
            // reminder is switched off.
            appendString(sb, "<hr/> <h3>"
                    + user.getStaffLabel() + " " + translateLabel(user, "Reminder") + "</h3>");
            appendString(sb, "<table class=\"table table-condensed table-striped\" >"
                    + "<tr><td>" + translateLabel(user, "Minutes before") + " " + user.getStaffLabel() + " " + translateLabel(user, "is reminded") + ":</td><td>" + rs.getString("MinB4StaffNotify") + "</td></tr>"
                    + "<tr><td>" + user.getStaffLabel() + " " + translateLabel(user, "Reminder SMS Message") + ":</td><td>" + rs.getString("StaffNotifySMS") + "</td></tr>"
                    + "<tr><td>" + user.getStaffLabel() + " " + translateLabel(user, "Reminder Email Message") + ":</td><td>" + rs.getString("StaffNotifyEmail") + "</td></tr>"
                    + "</table> \n");
        }

        // The customer reminder section follows the same rule, keyed on the customer SMS and email
        // fields.
        if (isNotBlank(rs.getString("CustomerNotifySMS")) || isNotBlank(rs.getString("CustomerNotifyEmail"))) {
            appendString(sb, "<hr/> <h3>"
                    + user.getCustomerLabel() + " " + translateLabel(user, "Reminder") + "</h3>");
            appendString(sb, "<table class=\"table table-condensed table-striped\" >"
                    + "<tr><td>" + translateLabel(user, "Minutes before") + " " + user.getCustomerLabel() + " " + translateLabel(user, "is reminded") + ":</td><td>" + rs.getString("MinB4CustomerNotify") + "</td></tr>"
                    + "<tr><td>" + user.getCustomerLabel() + " " + translateLabel(user, "Reminder SMS Message") + ":</td><td>" + rs.getString("CustomerNotifySMS") + "</td></tr>"
                    + "<tr><td>" + user.getCustomerLabel() + " " + translateLabel(user, "Reminder Email Message") + ":</td><td>" + rs.getString("CustomerNotifyEmail") + "</td></tr>"
                    + "</table> \n");
        }

        // The booking result is closed only after the invoice, balance and reminder sections have
        // all read from it.
        rs.close();
        // The collected HTML is sent under a title of the appointment label plus "Details", with
        // rpMode passed through.
        renderResponse(request, response, database, user, user.getApptLabel() + " " + translateLabel(user, "Details"), sb, rpMode);
    }

    @Override
    public String getServletInfo() {
        return "Servlet/Page ServiceBooking_Details";
    }
}
