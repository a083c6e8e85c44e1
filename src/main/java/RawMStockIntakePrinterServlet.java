/*
 * Renders a print layout for one stock intake batch. A single query reads the batch's rows. The
 * first row fills the header, then the result is rewound and every row is listed as an item,
 * followed by quantity and amount totals. Access checks run before anything is read, and all
 * output goes into one buffer that renderResponse writes at the end. Price and amount cells carry
 * a CSS class built from the script name, so a link on the page can strip them before printing. On
 * failure the partial buffer is still rendered, with either a user error or a logged SQL fault.
 */
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet(name = "RawM_StockIntakePrinter", urlPatterns = {
    "/RawM_StockIntakePrinter",
    "/RawM_StockIntakePrinter.jsp"
})
/**
 * Generates a printable view of a stock intake batch.
 */
public class RawMStockIntakePrinterServlet extends BaseServlet {

    @Override
    public void processRequest(HttpServletRequest request, HttpServletResponse response, MySqlDatabase database, UserContext userContext) {
        // renderPage and the module check both run before any request parameter is read.
        renderPage(request, response, userContext, database);
        hasAnyModuleAccess(request, userContext, database, "124,126,125,127", false);

        // The script name prefixes the "_prem" class on every price and amount cell. The remove
        // link's jQuery selector uses the same prefix, so both must come from this value.
        String rNo = getScriptName(request);

        // Stays empty if anything fails before the header is built, in which case the rendered
        // title is just " Printer".
        String pageTitle = "";
        StringBuilder pageBuffer = new StringBuilder();
        int renderMode = getIntParam(request, "rpMode");
        String stockIntakeID = "";
        String billPartID = "";

        try {
            stockIntakeID = getSanitizedParam(request, "ID");
            billPartID = getSanitizedParam(request, "BatchID");
            String locations = buildLocationFilter(request, userContext, database, "124,126");

            // Only non-blank values are added, so a missing ID, BatchID or location filter leaves
            // that condition out of the query instead of matching an empty value.
            Map<String, String> filters = new HashMap<String, String>();

            if (isNotBlank(stockIntakeID)) {
                filters.put("BatchRefNo", stockIntakeID);
            }

            if (isNotBlank(billPartID)) {
                filters.put("BatchID", billPartID);
            }
            if (isNotBlank(locations)) {
                filters.put("LocationID", locations);
            }

            // The "0" argument is passed to the query builder as it is; the builder supplies the
            // text that follows SELECT.
            String sQuery = "SELECT " + SqlQueries.buildStockIntakeListQuery("0", filters);

            QueryResult rs = database.executeQuery(sQuery);
            // An empty result throws, and the generic catch below turns that into a user error, so
            // neither header nor item table is written.
            if (!rs.next()) {
                throw new Exception("Record  not found ");
            }
            // Holds the BatchRefNo column, which is shown under the Batch/Ref-No label.
            String supplyDate = rs.getString("BatchRefNo");
            String invoiceDate = rs.getString("DatePurchased");
            // The date and time columns are joined with a space so that formatDateAmPm receives
            // one date-time string.
            String dateRegistered = rs.getString("DateRegistered") + " " + rs.getString("DateRegistered_");
            String registeredBy = rs.getString("UserID");
            String supplier = rs.getString("SupplierID") + " : " + rs.getString("Supplier");
            String storeLoc = rs.getString("WareHouse");
            String storeOffice = rs.getString("OfficeLocation");
            // The first row's currency is used as the prefix for every line amount and for the
            // total.
            int currency = rs.getInt("Currency");
            String purchaseNotes = rs.getString("ANotes");
            // Rewinds so the item loop starts from the first row again; without it, the row
            // already read for the header would be missing from the item list.
            rs.beforeFirst();

            pageTitle = userContext.getMaterialLabel() + " Intakes";
            /*print header details*/
            appendString(pageBuffer,
                    "    \n"
                    + "    <div class=\"clear customer_id_info\" style=\"width:100%;  \"><div "
                    + " style=\"width:45%; float:left;\">    \t\n"
                    + "<table class=\"table table-condensed table-striped table-bordered\">"
                    + "<tr><td>"
                    + userContext.getSupplierLabel()
                    + ":</td>"
                    + "<td class=\"left3 bold\" >  " + supplier + "</td>"
                    + "</tr>"
                    + "<tr>"
                    + "<td>"
                    + userContext.getWareHouseLabel()
                    + ":</td>"
                    + "<td class=\"left3 bold\" >  " + storeLoc + "</td>"
                    + "</tr>"
                    + (userContext.getMultiOfficeLocation() == 1
                    ? "<tr><td>" + userContext.getOfficeLocationLabel()
                    + ":</td>"
                    + "<td class=\"left3 bold\" >  " + storeOffice + "</td>"
                    + "</tr>" : "")
                    + "<tr>"
                    + "<td>" + translateLabel(userContext, "Remarks") + ": </td>"
                    + "<td class=\"left3 bold\" >  " + purchaseNotes + "</td>"
                    + "</tr>"
                    + "</table>"
                    + "</div>"
                    + "<div "
                    + " style=\"width:45%; margin-left:10%;float:left;\">"
                    + "    \t\n"
                    + "<table class=\"table table-condensed table-striped table-bordered\">"
                    + "<tr>"
                    + "<td>" + translateLabel(userContext, "Batch/Ref-No") + ": </td>"
                    + "<td class=\"left3 bold\" >  " + supplyDate + "</td>"
                    + "</tr>"
                    + "<tr>"
                    + "<td>" + translateLabel(userContext, "Date Purchased") + ": </td>"
                    + "<td class=\"left3 bold\" >  " + formatDateAmPm(userContext.timeZoneOffset, invoiceDate) + "</td>"
                    + "</tr>"
                    + "<tr>"
                    + "<td>" + translateLabel(userContext, "Date/Time Registered") + ": </td>"
                    + "<td class=\"left3 bold\" >  " + formatDateAmPm(userContext.timeZoneOffset, dateRegistered) + "</td>"
                    + "</tr>"
                    + "<tr>"
                    + "<td>" + translateLabel(userContext, "Registered By") + ": </td>"
                    + "<td class=\"left3 bold\" >  " + registeredBy + ":" + userContext.getStaffNameByIndexText(registeredBy) + "</td>"
                    + "</tr>"
                    + "</table>"
                    + "</div>"
                    + "</div>"
            );

            /*print items*/
            appendString(pageBuffer,
                    "    "
                    + "<hr class=\"clear\" width=\"100%\" />"
                    + "    <table "
                    + " class=\"table table-condensed table-striped\" >"
                    + "       \t"
                    + "<thead><tr><th "
                    + "class=\"left\" >S/N</th><th>" + translateLabel(userContext, "Description") + "</th>"
                    + "<th>" + translateLabel(userContext, "Stock-ID") + "</th>"
                    + "<th>" + translateLabel(userContext, "Qty") + "</th>"
                    + "<th class=\"" + rNo + "_prem\">" + translateLabel(userContext, "Unit Price") + "</th>"
                    + "<th class=\"" + rNo + "_prem\">" + translateLabel(userContext, "Amount") + "</th></tr>"
                    + "       \t"
                    + "</thead>"
                    + "       \t"
                    + "<tbody>");

            // n is the serial number in the first column, starting at 1 for the first row.
            int n = 0;
            int i = 0;
            double totalQty = 0;
            double totalAmount = 0;
            while (rs.next()) {
                if (i == 1) {
                    i = 0;
                } else {
                    i = 1;
                }
                n++;
                // Both totals accumulate per row. For example, rows with qty 3 at 2.50 and qty 2
                // at 10.00 give a total qty of 5 and a total amount of 7.50 + 20.00 = 27.50.
                double qty = rs.getDouble("Qty");
                totalQty += qty;
                double unitPrice = rs.getDouble("UnitCostPrice");
                // The line amount is computed from price and quantity, not read from a column.
                double amt = (unitPrice * qty);
                totalAmount += amt;
                appendString(pageBuffer, "<tr><td class=\"left\">" + n + "</td>"
                        + "<td>" + rs.getString("RawMaterial") + "</td>"
                        + "<td>" + rs.getString("StockID") + "</td>"
                        + "<td>" + formatAmountUnit(qty, rs.getString("Measure")) + "</td>"
                        + "<td class=\"" + rNo + "_prem\">" + formatNumber(unitPrice, 2) + "</td>"
                        + "<td class=\"" + rNo + "_prem\">" + userContext.getCurrencyEntityById(currency)
                        + formatNumber(amt, 2) + "</td>"
                        + "</tr>");

            }
            // Totals are shown to two decimals. The remove link deletes every element with the
            // "_prem" class, which takes the unit price and amount columns and the total amount
            // label off the page.
            appendString(pageBuffer,
                    "</tbody>"
                    + "</table>"
                    + "    <div class=\"thankyou_totals right\"  style=\"width:100%; \">    "
                    + " <label>" + translateLabel(userContext, "Total Qty:  ") + "<span  class=\"bold bold2\">  " + formatNumber(totalQty, 2)
                    + "</span>            </label>"
                    + "    "
                    + " <br/><label class=\"" + rNo + "_prem\">" + translateLabel(userContext, "Total Amount:  ") + "<span  class=\"bold bold2\">  " + userContext.getCurrencyEntityById(currency) + formatNumber(totalAmount, 2)
                    + "</span>            </label>"
                    + "    "
                    + " <br/><a class=\"hideonprint noaclickevent " + rNo + "_prem\" onclick=\"$('." + rNo + "_prem').remove()\">" + translateLabel(userContext, "Remove Prices and Amount") + "</a>"
                    + "    "
                    + "</div>"
                    + "    \n"
            );
            // Closed once the footer is written and no more rows are needed.
            rs.close();

            appendString(pageBuffer,
                    "    <hr class=\"clear\" width=\"100%\" />");
        } catch (SQLException se) {
            // SQL failures are logged together with the last query text instead of being shown as
            // the exception message; the page still renders below.
            logSqlError(database.getLastQuery(), se, userContext, getServletName());
        } catch (Exception ee) {
            // Any other exception, including the not-found case above, becomes the user's error
            // message.
            userContext.setError(ee.getMessage());
        }
        // Runs on success and on failure, so the response always contains whatever was buffered
        // before the failure point.
        renderResponse(request, response, database, userContext, pageTitle + " Printer", pageBuffer, renderMode);
    }

    /**
     * @return servlet description
     */
    @Override
    public String getServletInfo() {
        return "Servlet/Page Sales_InvoicePrinter";
    }
}
