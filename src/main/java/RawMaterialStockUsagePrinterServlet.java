/*
 * Prints every raw-material usage line that matches a batch reference number, a batch id and the
 * caller's location filter. The header comes from the first matching row: its date/time, the user
 * who registered it, its remarks and its currency. The cursor is then rewound so that every row,
 * the first included, becomes a numbered table line. Running totals of quantity and amount are
 * printed under the table. When no row matches, the page shows only the error and a heading of "
 * Printer".
 */
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet(name = "RawM_StockUsagePrinter", urlPatterns = {"/RawM_StockUsagePrinter", "/RawM_StockUsagePrinter.jsp"})
public class RawMaterialStockUsagePrinterServlet extends BaseServlet {

    // Callers need access to module 128 or module 129. All database work happens inside one try
    // block, so a failure leaves contentBuffer with whatever was written before it.
    @Override
    public void processRequest(final HttpServletRequest request, final HttpServletResponse response, final MySqlDatabase db, final UserContext ctx) {

        final String title;
        final StringBuilder contentBuffer = new StringBuilder();
        renderPage(request, response, ctx, db);
        hasAnyModuleAccess(request, ctx, db, "128,129", true);
        getScriptName(request);
        title = "";
        final int rpMode = getIntParam(request, "rpMode");
        String docHeading = "";
        try {
            QueryResult rs;

            // The ID parameter is used as the batch reference number, not as a record id.
            String BatchRefNo = getSanitizedParam(request, "ID");
            String BatchID = getSanitizedParam(request, "BatchID");

            String LocationID = buildLocationFilter(request, ctx, db);

            Map<String, String> searchMap = new HashMap<>();
            // Each filter is added only when its value is non-blank. With no parameters at all,
            // the query is limited only by what the location filter returns.
            if (isNotBlank(BatchRefNo)) {
                searchMap.put("BatchRefNo", BatchRefNo);
            }
            if (isNotBlank(BatchID)) {
                searchMap.put("BatchID", BatchID);
            }
            if (isNotBlank(LocationID)) {
                searchMap.put("LocationID", LocationID);
            }

            // The edit-limit argument is "0" here and no Editable key is set, unlike the edit
            // page.
            rs = db.runQuery("SELECT " + SqlQueries.rawMaterialsUsedSelect("0", searchMap));
            // An empty result throws here, so docHeading stays empty and the page title becomes "
            // Printer".
            if (!rs.next()) {
                throw new Exception("Record  not found ");
            }

            rs.getString("BatchRefNo");
            final String DateTime = (rs.getString("DateTime") + " " + rs.getString("DateTime_"));
            final String RegBy = (rs.getString("UserID"));
            final String ANotes = rs.getString("ANotes");
            // The first row's currency is used for every line amount and for the total, even if
            // other rows carry a different currency.
            final int Currency = rs.getInt("Currency");
            rs.beforeFirst();

            docHeading = ctx.getMaterialLabel() + " Usage";

//DocumentHeader 
            appendString(contentBuffer, "    "
                    + "\n    <div class=\"clear customer_id_info\" style=\"width:100%; \">"
                    + "       <table class=\"table table-condensed table-striped\" >"
                    + "<tr><td>" + (translateLabel(ctx, "Date/Time")) + ": </td>"
                    + "<td class=\"left3 bold\" >  " + formatDateAmPm(ctx.timeZoneOffset, DateTime) + "</td>"
                    + "</tr>"
                    + "<tr>"
                    + "<td>" + (translateLabel(ctx, "Registered By")) + ": </td>"
                    + "<td class=\"left3 bold\" >  " + RegBy + "</td>"
                    + "</tr>"
                    + "<tr>"
                    + "<td>" + (translateLabel(ctx, "Remarks")) + ": </td>"
                    + "<td class=\"left3 bold\" >  " + (ANotes) + "</td>"
                    + "</tr>"
                    + "</table>"
                    + "</div>"
            );

//Document Data Table            
            appendString(contentBuffer, ""
                    + "    <hr class=\"clear\" width=\"100%\" />"
                    + "    <table  class=\"table table-condensed table-striped\" >"
                    + "       \t<thead>"
                    + "<tr>"
                    + "<th class=\"left\" >S/N</th>"
                    + "<th>" + (translateLabel(ctx, "Description")) + "</th>"
                    + "<th>" + (ctx.getWareHouseLabel()) + "</th>"
                    + "<th>" + (translateLabel(ctx, "Stock-ID")) + "</th>"
                    + "<th>" + (translateLabel(ctx, "Qty")) + "</th>"
                    + "<th>" + (translateLabel(ctx, "Unit Price")) + "</th>"
                    + "<th>" + (translateLabel(ctx, "Amount")) + "</th>"
                    + "</tr>"
                    + "       \t</thead>"
                    + "       \t<tbody>"
            );

//Item List        
            int count = 0; //total number of items listed
            boolean alt = false; //alternates on every row
            //to store the total quantity and amount
            double total_qty = 0;
            // For rows of 3 at 2.50 and 4 at 1.00, total_qty ends at 7 and total_amt at 7.50 +
            // 4.00 = 11.50.
            double total_amt = 0;

            while (rs.next()) {
                if (alt) {
                    alt = false;

                } else {
                    alt = true;
                }
                //continue to loop and list each product 
                count++;
                total_qty += rs.getDouble("Qty");
                // Each line amount is UnitCostPrice × Qty, and the same product is shown in the
                // row's Amount cell.
                total_amt += (rs.getDouble("UnitCostPrice") * rs.getDouble("Qty"));

                // Quantities are shown with the row's Measure unit; prices and amounts are shown
                // with two decimals.
                appendString(contentBuffer, "<tr>"
                        + "<td class=\"left\">" + count + "</td>"
                        + "<td>" + rs.getString("Note") + "</td>"
                        + "<td>" + rs.getString("WareHouse") + "</td>"
                        + "<td>" + rs.getString("StockID") + "</td>"
                        + "<td>" + (formatAmountUnit(rs.getDouble("Qty"), rs.getString("Measure"))) + "</td>"
                        + "<td>" + formatNumber(rs.getDouble("UnitCostPrice"), 2) + "</td>"
                        + "<td>" + (ctx.getCurrencyEntityById(Currency) + formatNumber((rs.getDouble("UnitCostPrice") * rs.getDouble("Qty")), 2)) + "</td>"
                        + "</tr>"
                );

            }
//</ItemListTable>           
            appendString(contentBuffer, ""
                    + "</tbody></table>"
                    + "    <div class=\"thankyou_totals right\"  style=\"width:100%; \"> "
                    + "    <label>" + (translateLabel(ctx, "Total Qty:  ")) + "<span  class=\"bold bold2\">  "
                    + formatNumber(total_qty, 2) + "</span>"
                    + "            </label>"
                    + "     <br/><label>" + (translateLabel(ctx, "Total Amount:  ")) + "<span  class=\"bold bold2\">  "
                    + ctx.getCurrencyEntityById(Currency) + formatNumber(total_amt, 2) + "</span>"
                    + "            </label>"
                    + "    </div>"
                    + "    \n");
            rs.close();

//ThankYouSection
            appendString(contentBuffer, "    "
                    + "<hr class=\"clear\" width=\"100%\" />"
            );

        } catch (SQLException e) {
            logSqlError(db.getLastError(), e, ctx, getServletName());
        } catch (Exception e) {
            // The exception message, such as "Record  not found ", becomes the page error and no
            // item table is written.
            ctx.setError(e.getMessage());
        }
        // The page title is the material label plus " Usage Printer", or just " Printer" when the
        // lookup failed.
        renderResponse(request, response, db, ctx, "" + docHeading + " Printer", contentBuffer, rpMode);
    }

    /**
     * Returns a short description of the servlet.
     *
     * @return a String containing servlet description
     */
    @Override
    public String getServletInfo() {
        return "Servlet/Page Sales_InvoicePrinter";
    }
}
