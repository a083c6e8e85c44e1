/*
 * Renders a printable view of returned-stock intakes: a header block taken from the first matching
 * row, then a numbered line table with quantity and amount totals. Rows are selected by batch
 * reference, batch ID and location, each added to the filter only when non-blank. After the header
 * fields are read the cursor is rewound, so the line loop also covers the first row. On any
 * failure the error is reported and the partly built HTML is still rendered under the title plus "
 * Printer".
 */
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet(name = "StockIntakeReturnInwardPrinter", urlPatterns = {"/StockIntakeReturnInwardPrinter", "/StockIntakeReturnInwardPrinter.jsp"})

public class StockIntakeReturnInwardPrinterServlet extends BankedCashServlet {

    @Override
    public void processRequest(HttpServletRequest request, HttpServletResponse response, MySqlDatabase db, UserContext userContext) {
        renderPage(request, response, userContext, db);
        // Access is granted if the user has any one of the four listed module codes.
        String formatId = "135,138,134,137";
        hasAnyModuleAccess(request, userContext, db, formatId, true);

        String scriptName = getScriptName(request);



        String title = "";
        StringBuilder html = new StringBuilder();

        int rpMode = getIntParam(request, "rpMode");


        try {
            // The ID parameter is matched against the batch reference number, not against a record
            // ID.
            String ref = getSanitizedParam(request, "ID");
            String Batch = getSanitizedParam(request, "BatchID");
            String locationID = buildLocationFilter(request, userContext, db, "135,138");


            Map<String, String> filter = new HashMap<>();

            // Only non-blank parameters become filter entries, so a missing parameter adds no
            // condition instead of matching blank.
            if (isNotBlank(ref)) {
                filter.put("BatchRefNo", ref);
            }
            if (isNotBlank(Batch)) {
                filter.put("BatchID", Batch);
            }

            if (isNotBlank(locationID)) {
                filter.put("LocationID", locationID);
            }
            // Unlike the delete page, no Editable entry is put in this filter.
            String query = "SELECT " + SqlQueries.returnedStockIntakeQuery("0", filter);
            QueryResult rs = db.query(query);

            // An empty result throws, which the generic handler turns into the page error while
            // the title is still blank.
            if (!rs.next()) {
                throw new Exception("Record  not found ");
            }
            /* return inward details */
            String batchRefNo = rs.getString("BatchRefNo");
            String datePaid = rs.getString("DatePurchased");
            // The date and time columns are joined with a space for the registered timestamp; the
            // time alone serves as the fallback when formatting the return date.
            String dateRegistered = rs.getString("DateRegistered") + " " + rs.getString("DateRegistered_");

            String registeredTime = rs.getString("DateRegistered_");
            String registeredBy = rs.getString("UserID");
            String customerID = rs.getString("CustomerID") + " : " + rs.getString("CustomerNameMerged");
            String warehouseID = rs.getString("WareHouse");
            String officeLocationID = rs.getString("OfficeLocation");
            // The header fields and the currency come from the first row only and apply to every
            // line below.
            int currencyID = rs.getInt("Currency");
            String notes = rs.getString("ANotes");
            title = "" + userContext.getCustomerLabel() + "'s Returned Inwards";


            // Rewinding is needed because next() above has already consumed the first row; without
            // it that row would be missing from the table and the totals.
            rs.beforeFirst();


            // The office-location row is included only when multi-office mode equals 1; every
            // other value is inserted as read.
            appendString(html, new StringBuilder("    \n"
                    + "    <div class=\"clear customer_id_info\" style=\"width:100%;  \">"
                    + "<div  style=\"width:45%; float:left;\">    \t\n"
                    + "<table class=\"table table-condensed table-striped table-bordered\">"
                    + "<tr><td>").append(userContext.getCustomerLabel())
                    .append(":</td>").append("<td class=\"left3 bold\" >  ")
                    .append(customerID).append("</td>").append("</tr>")
                    .append("<tr>").append("<td>").append(userContext.getWareHouseLabel()).append(":</td>")
                    .append("<td class=\"left3 bold\" >  ").append(warehouseID).append("</td>").append("</tr>")
                    .append(userContext.getMultiOfficeLocation() == 1 ? "<tr><td>" + userContext.getOfficeLocationLabel() + ":</td>"
                            + "<td class=\"left3 bold\" >  " + officeLocationID + "</td>" + "</tr>" : "")
                    .append("<tr>").append("<td>").append(translateLabel(userContext, "Remarks")).append(": </td>")
                    .append("<td class=\"left3 bold\" >  ").append(notes).append("</td>").append("</tr>")
                    .append("</table>").append("</div>").append("<div  style=\"width:45%; margin-left:10%;float:left;\">")
                    .append("    \t\n").append("<table class=\"table table-condensed table-striped table-bordered\">")
                    .append("<tr>").append("<td>").append(translateLabel(userContext, "Batch/Ref-No")).append(": </td>")
                    .append("<td class=\"left3 bold\" >  ").append(batchRefNo).append("</td>").append("</tr>")
                    .append("<tr>").append("<td>").append(translateLabel(userContext, "Date Returned")).append(": </td>")
                    .append("<td class=\"left3 bold\" >  ").append(formatDateWithFallback(userContext.timeZoneOffset, datePaid, registeredTime)).append("</td>")
                    .append("</tr>").append("<tr>").append("<td>").append(translateLabel(userContext, "Date/Time Registered")).append(": </td>")
                    .append("<td class=\"left3 bold\" >  ").append(formatDateAmPm(userContext.timeZoneOffset, dateRegistered)).append("</td>").append("</tr>")
                    .append("<tr>").append("<td>").append(translateLabel(userContext, "Registered By")).append(": </td>")
                    .append("<td class=\"left3 bold\" >  ").append(registeredBy).append("</td>").append("</tr>")
                    .append("</table>").append("</div>").append("</div>").toString());

            appendString(html, new StringBuilder("" + "    <hr class=\"clear\" width=\"100%\" />"
                    + "    <table   class=\"table table-condensed table-striped\" >       \t"
                    + "<thead><tr><th class=\"left\" >S/N</th>" + "<th>" + translateLabel(userContext, "Description") + "</th>").append("<th>")
                    .append(translateLabel(userContext, "Stock-ID")).append("</th>")
                    .append("<th>").append(translateLabel(userContext, "Qty")).append("</th>")
                    .append("<th>").append(translateLabel(userContext, "Unit Price")).append("</th>")
                    .append("<th>").append(translateLabel(userContext, "Amount")).append("</th>").append("</tr>")
                    .append("       \t</thead>").append("       \t<tbody>").toString());

            // i numbers the lines from 1 in cursor order.
            int i = 0;
            int tiny = 0;
            double total_qty = 0;
            double total = 0;
            while (rs.next()) {
                if (tiny == 1) {
                    tiny = 0;
                } else {
                    tiny = 1;
                }
                i++;

                // Totals build up row by row: lines of 3 at 10.00 and 1.5 at 4.00 give a total
                // quantity of 4.5 and a total amount of 3 × 10 + 1.5 × 4 = 36.00.
                total_qty = total_qty + rs.getDouble("Qty");

                total = total + rs.getDouble("SellingPrice") * rs.getDouble("Qty");

                // Each line's amount is worked out again as price times quantity and prefixed with
                // the first row's currency; the description is the product name followed directly
                // by the line's notes.
                appendString(html, new StringBuilder("<tr><td class=\"left\">" + i + "</td>"
                        + "<td>" + rs.getString("Product") + rs.getString("Notes") + "</td>").append("<td>")
                        .append(rs.getString("StockID")).append("</td>")
                        .append("<td>").append(formatAmountUnit(rs.getDouble("Qty"), rs.getString("Measure"))).append("</td>")
                        .append("<td>").append(formatNumber(rs.getDouble("SellingPrice"), 2)).append("</td>")
                        .append("<td>").append(userContext.getCurrencyEntityById(currencyID)).append(formatNumber(rs.getDouble("SellingPrice") * rs.getDouble("Qty"), 2)).append("</td>").append("</tr>").toString());


            }
            // Both totals are shown to two decimals, and the amount carries the same currency
            // prefix as the lines.
            appendString(html, new StringBuilder("" + "</tbody></table>"
                    + "    <div class=\"thankyou_totals right\"  style=\"width:100%; \">     <label>").append(translateLabel(userContext, "Total Qty:  "))
                    .append("<span  class=\"bold bold2\">  ").append(formatNumber(total_qty, 2)).append("</span>            </label>" + "     <br/><label>")
                    .append(translateLabel(userContext, "Total Amount:  ")).append("<span  class=\"bold bold2\">  ").append(userContext.getCurrencyEntityById(currencyID))
                    .append(formatNumber(total, 2)).append("</span>            </label>" + "    </div>" + "    \n").toString());


            rs.close();

            appendString(html, "    <hr class=\"clear\" width=\"100%\" />");


        } catch (SQLException se) {
            // An error stops the HTML at the point where it happened, and the partial page is
            // still rendered below.
            logSqlError(db.getLastError(), se, userContext, getServletName());
        } catch (Exception ne) {
            userContext.setError(ne.getMessage());

        }


        // title stays blank if the first row was never read, which leaves just " Printer".
        renderResponse(request, response, db, userContext, title + " Printer", html, rpMode);
    }

    @Override
    public String getServletInfo() {
        return "Servlet/Page Sales_InvoicePrinter";
    }
}
