/*
 * Builds a stock card for one stock item and returns it through renderResponse. With no results
 * mode it shows a header: item details, the quantity sold but not yet supplied, optional wholesale
 * prices, stock value, expiry and attribute rows, and a form that posts back to this page. With
 * rpMode 1 or 2 it reads the opening balance and then the item's movements for a date range,
 * either one row per transaction or a summary query. Each row adds Credit and subtracts Debit from
 * a running balance. Mode 1 writes the rows as HTML tables and mode 2 as XML-like elements. All
 * branches append to a single StringBuilder, which is handed to renderResponse after the switch.
 */
import java.util.HashMap;
import java.util.Map;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Both URL patterns reach this one servlet, so requests for the plain path and the .jsp-style path
 * produce the same page.
 */
@WebServlet(name = "StockCard", urlPatterns = {"/StockCard", "/StockCard.jsp"})
public class StockCardServlet extends StockLedgerSql {

    // Calls renderPage and the module access check first, then branches on rpMode and collects all
    // output in html. Every branch, including the ones that add nothing, ends at the single
    // renderResponse call after the switch.
    @Override
    public void processRequest(HttpServletRequest req, HttpServletResponse resp, MySqlDatabase dbase, UserContext clientHandler) {
        renderPage(req, resp, clientHandler, dbase);
        // The return value of this access check is not read here, so whatever it enforces happens
        // inside the call itself.
        hasModuleAccess(req, clientHandler, dbase, "185", true);
        // The script name prefixes the element ids datatarget and datamode, so the form, its
        // buttons and the result container on this page refer to each other by those ids.
        String scriptname = getScriptName(req);
        StringBuilder html = new StringBuilder();
        // rpMode picks the branch: 1 and 2 produce results as HTML or XML; 3 runs the same queries
        // and running totals but none of the rpMode 1 or 2 output checks match; 4 and 5 append
        // nothing; any other value draws the card and the form.
        int rpMode = getIntParam(req, "rpMode");
        String strtmp;

        switch (rpMode) {
            default:

                //draw the search form
                String LocationID = buildLocationFilter(req, clientHandler, dbase, "102");
                // The card branch takes the item id from the ID parameter, while the results
                // branch reads StockID. The hidden field written into the form below carries this
                // value over from one to the other.
                String StockID = getSanitizedParam(req, "ID");


                // Sums Qty over invoice lines that are joined to an invoice and still have
                // Supplied=0. It is an aggregate without GROUP BY, so it yields one row, and
                // ifnull turns an empty set into 0 instead of NULL.
                String sql = "SELECT ifnull(sum(`Qty`),0) as `TotalPending` FROM `productsitems`,`invoice` where  `productsitems`.`InvoiceID`=`invoice`.`ID` and `Supplied`=0 and `StockID` = '" + StockID + "' ";
                // Only added when a location is set; otherwise the pending total covers every
                // location of this stock id.
                if (isNotBlank(LocationID)) {
                    sql += " and   `LocationID` = '" + LocationID + "' ";
                }

                QueryResult rs = dbase.executeQuery(sql);
                // The single aggregate row is read directly, without checking the result of
                // next().
                rs.next();

                double TotalPending = rs.getDouble("TotalPending");

                // Keys are added only for non-blank values, so a blank StockID or LocationID adds
                // no filter of that kind to the built stock query.
                Map<String, String> theFilterList = new HashMap<>();
                if (isNotBlank(StockID)) {
                    theFilterList.put("StockID", StockID);
                }
                if (isNotBlank(LocationID)) {
                    theFilterList.put("LocationID", LocationID);
                }
                // buildStockQuery returns the text after SELECT, so the keyword is prepended here.
                sql = "SELECT " + SqlQueries.buildStockQuery(theFilterList);

                rs = dbase.executeQuery(sql);
                // Every header field below is read from this first row only.
                rs.next();

                boolean canDisplayUnitCosts = false;
                // Access id 243 controls the Unit Cost Price row and the Stock Value row further
                // down. Users without it still see the selling price.
                if (clientHandler.hasAccessId(243)) {
                    canDisplayUnitCosts = true;
                }

                // This compact table carries the showonprint class and repeats id, warehouse and
                // description for the printed page. The fuller table below carries hideonprint.
                appendString(html, "<table class=\"showonprint\"><tbody><tr><td>" + translateLabel(clientHandler, "Stock-ID") + ": </td> <td>" + rs.getString("ID") + "</td><td>" + clientHandler.getWareHouseLabel() + ":</td> <td>" + rs.getString("WareHouse") + "</td> </tr>     \n"
                        + "<tr><td>" + translateLabel(clientHandler, "Description") + ": </td> <td colspan='3'>" + rs.getString("Product") + "</td> </tr>     \n"
                        + "</tbody></table>");

                // The screen table is left open on purpose. The wholesale, stock value, expiry and
                // attribute rows are appended to it below, and it is closed only after them. Money
                // values are the stored price times ToGCRate from the same row; a SellingPrice of
                // 100 with a ToGCRate of 1.5 shows as 150.00. Status 1 shows Enabled and any other
                // value shows Disabled.
                appendString(html, "<table class=\"table table-condensed table-striped hideonprint\">"
                        + "<tbody>"
                        + "<tr><td>" + translateLabel(clientHandler, "Stock-ID") + ": </td> <td><span >   " + rs.getString("ID") + "</span> </td> </tr>     \n"
                        + "<tr><td>" + clientHandler.getProductLabel() + ":</td> <td><span >   " + rs.getString("Product") + "</span> </td> </tr>     \n"
                        + "<tr><td>" + translateLabel(clientHandler, "Unit Of Measure") + ": </td> <td><span >   " + rs.getString("Measure") + "</span> </td> </tr>     \n"
                        + "<tr><td>" + clientHandler.getProductLabel() + "-ID:</td> <td><span >   " + rs.getString("PID") + "</span> </td> </tr>     \n"
                        + "<tr><td>" + translateLabel(clientHandler, "Status") + ": </td> <td><span >   " + ((rs.getByte("Status") == 1) ? "Enabled" : "Disabled") + "</span> </td> </tr>     \n"
                        + "<tr><td>" + translateLabel(clientHandler, "ReOrder Level") + ": </td> <td><span >   " + rs.getString("ReOderLevel") + "</span> </td> </tr>     \n"
                        + "<tr><td>" + clientHandler.getSupplierLabel() + ":</td> <td><span >   " + rs.getString("SupplierID") + " : " + rs.getString("Supplier") + "</span> </td> </tr>     \n"
                        + "<tr><td>" + translateLabel(clientHandler, "Current Units In Stock") + ": </td> <td><span >   " + formatNumber(rs.getDouble("UnitsInStock"), 2) + "</span> </td> </tr>     \n"
                        + "<tr><td>" + translateLabel(clientHandler, "Last Sold Date") + ": </td> <td><span >   " + rs.getString("LastSoldDate") + "</span> </td> </tr>     \n"
                        + "<tr><td>" + translateLabel(clientHandler, "Last Sold Days") + ": </td> <td><span >   " + rs.getString("LastSoldDays") + "</span> </td> </tr>     \n"
                        + "<tr><td>" + translateLabel(clientHandler, "Total Sold but NOT-SUPPLIED") + ": </td> <td><span >   " + formatNumber(TotalPending, 2) + "</span> </td> </tr>     \n"
                        + "<tr><td>" + clientHandler.getWareHouseLabel() + ":</td> <td><span >   " + rs.getString("WareHouse") + "</span> </td> </tr>     \n"
                        + "<tr><td>" + translateLabel(clientHandler, "Last Stock Date") + ": </td> <td><span >   " + rs.getString("LastStockDate") + "</span> </td> </tr>     \n"
                        + "<tr><td>" + translateLabel(clientHandler, "Last Stock-Intake ID") + ": </td> <td><span >   " + rs.getString("LastSID") + "</span> </td> </tr>     \n"
                        + (canDisplayUnitCosts ? "<tr><td>" + translateLabel(clientHandler, "Unit Cost Price") + ": </td> <td><span >  " + clientHandler.getCurrencyHtmlEntity() + " " + formatNumber(rs.getDouble("UnitCostPrice") * rs.getDouble("ToGCRate"), 2) + "</span> </td> </tr>     \n" : "")
                        + "<tr><td>" + translateLabel(clientHandler, "Selling Price") + ": </td> <td><span >  " + clientHandler.getCurrencyHtmlEntity() + " " + formatNumber(rs.getDouble("SellingPrice") * rs.getDouble("ToGCRate"), 2) + "</span> </td> </tr>     \n");

                // Collects space-separated quantity@price tokens for the wholesale row.
                String PricesWholeSale = "";

                String sWholeDiscounts = rs.getString("SDiscount");
                // Uses the same rate-converted selling price as the Selling Price row, so the
                // wholesale prices are in the same currency.
                double selling = rs.getDouble("SellingPrice") * rs.getDouble("ToGCRate");
                // Wholesale prices are listed only when the AllowWholeSalePriceSwitching setting
                // is 1 and SDiscount is non-null and non-empty.
                if (clientHandler.getSettingInt("AllowWholeSalePriceSwitching") == 1 && sWholeDiscounts != null && !sWholeDiscounts.isEmpty()) {

                    // SDiscount is a comma-separated list of x:y pairs, with y used as a
                    // percentage off the selling price. Each entry must contain a colon, because
                    // index 1 is read without a check.
                    String[] subDisc1 = sWholeDiscounts.split(",");
                    int discountCount = lengthOf(subDisc1);
                    for (int i = 0; i < discountCount; i++) {
                        String[] subDisc2 = subDisc1[i].split(":"); //x:y
                        // Example: with a selling price of 200 and SDiscount "10:5,50:12.5", the
                        // prices are 200-10=190 and 200-25=175. Each is rounded to
                        // autoPriceDecimalPlaces before formatDouble, giving tokens of the form
                        // 10@190 and 50@175.
                        PricesWholeSale += subDisc2[0] + "@" + formatDouble(roundDouble(selling - ((selling * parseDoubleSafe(subDisc2[1])) / 100.0), clientHandler.autoPriceDecimalPlaces)) + " ";
                    }
                    appendString(html, "<tr><td>" + translateLabel(clientHandler, "WholeSelling Prices") + ": </td> <td><span >  " + PricesWholeSale + "</span> </td> </tr>     \n");

                }

                // Stock value is UnitCostPrice × UnitsInStock × ToGCRate; a cost of 4, 25 units
                // and a rate of 1 give 100.00. UnitsInStock is read with getInt here but with
                // getDouble in the row above. Without access 243 the appended string is empty.
                appendString(html, "" + (canDisplayUnitCosts ? "<tr><td>" + translateLabel(clientHandler, "Stock Value") + ": </td> <td><span >  " + clientHandler.getCurrencyHtmlEntity() + " " + formatNumber(rs.getDouble("UnitCostPrice") * rs.getInt("UnitsInStock") * rs.getDouble("ToGCRate"), 2) + "</span> </td> </tr>     \n" : ""));

                //are we working with stock expiry ?
                if (clientHandler.getSettingInt("StockExpires") == 1) {
                    // Shown only when the StockExpires setting is 1, so the ExpireDate and
                    // DaysToExpire columns are read only in that case.
                    appendString(html, "<tr><td>" + translateLabel(clientHandler, "Expiry Date") + ": </td> <td><span >   " + rs.getString("ExpireDate") + "</span> </td> </tr>     \n"
                            + "<tr><td>" + translateLabel(clientHandler, "Days To Expire") + ": </td> <td><span >   " + rs.getInt("DaysToExpire") + "</span> </td> </tr>     \n");
                }
                //are we working with product attributes
                if (clientHandler.getSettingInt("UseProductsAttributes") == 1) {
                    // This row opens a colspan cell that is closed after the optional image, so
                    // the table stays balanced whether or not an image is present.
                    appendString(html, "<tr><td>" + clientHandler.getCategoryLabel() + ":</td> <td><span >   " + rs.getString("Category") + "</span> </td> </tr>     \n"
                            + "<tr><td>" + clientHandler.getClassLabel() + ":</td> <td><span >   " + rs.getString("Class") + "</span> </td> </tr>     \n"
                            + "<tr><td colspan=\"2\">");

                    // The img tag is written only for a non-blank ThumbImage; the file name is
                    // appended under res/img/items/.
                    if (isNotBlank(rs.getString("ThumbImage"))) {
                        appendString(html, "<img  class=\"img-squared ThumbImage\" src=\"res/img/items/" + rs.getString("ThumbImage") + "\"  alt=\"\"  /> ");
                    }
                    appendString(html, "</td> </tr>     \n");

                }

                appendString(html, "</tbody></table>");

                // The results container and the form are written below the card. The form carries
                // an rpMode="1" attribute and targets the container by id. It posts the hidden
                // StockID and datamode, which the results branch reads back.
                appendString(html, ""
                        + "<hr class='clear'/>"
                        + "       <div id=\"" + scriptname + "datatarget\" class=\"datatarget\" ></div>"
                        + "<hr class='clear'/>"
                        + "<div class=\"clear mt10 right\" >"
                        + "<form class=\"datasearchform form-horizontal\" method=\"post\"  rpMode=\"1\"   target=\"#" + scriptname + "datatarget\">"
                        + "       <input type=\"hidden\" name=\"StockID\" value=\"" + StockID + "\"/> \n"
                        + "       <input type=\"hidden\" id=\"" + scriptname + "datamode\" name=\"datamode\" value=\"0\"/> \n");

                // Called after the form has been opened and before it is closed, so whatever date
                // inputs it writes are submitted with StockID and datamode.
                renderBlankDateRange(html, clientHandler);
                // Each button first sets the hidden datamode: 0 selects the summary query, 1 the
                // six-column detail table and 2 the wide table with one column per movement type.
                appendString(html, " <input type=\"submit\" onclick=\"$$('" + scriptname + "datamode').value=0;\"   class=\"btn btn-primary\" value=\"Get Card/History\" />"
                        + " <input type=\"submit\" onclick=\"$$('" + scriptname + "datamode').value=1;\"  class=\"btn btn-primary\" value=\"Get Details\" />"
                        + " <input type=\"submit\" onclick=\"$$('" + scriptname + "datamode').value=2;\"  class=\"btn btn-primary\" value=\"Get Details Wide\" />"
                        + "</form>"
                        + "</div>"
                        + ""
                        + "<hr class='clear'/>");

                break;

            case 1:
            case 2:
            case 3://results
                int datamode;
                // datamode 1 and 2 select the per-transaction query; any other value falls to the
                // summary branch of the inner switch.
                datamode = getAbsIntParam(req, "datamode");
                String startDate;
                String stopDate;
                // Here the id comes from the StockID field posted by the form, not from the ID
                // parameter used by the card branch.
                StockID = getSanitizedParam(req, "StockID");

                String today;

                startDate = "";
                stopDate = "";

                // These assignments replace the empty strings set just above.
                startDate = getStartDateFilter(req, clientHandler);
                stopDate = getStopDateFilter(req, clientHandler);
                today = getUtcDateString();
                // The comparison is isBefore(today, date), so a start date later than today is
                // pulled back to today; the stop date is clamped the same way below.
                if (DateRangeBuilder.isBefore(today, startDate)) {
                    startDate = today;//cant be in the future
                }
                if (DateRangeBuilder.isBefore(today, stopDate)) {
                    stopDate = today;//cant be in the future
                }

                // withbalance is the running balance and ends as the balance carried down.
                // totalcredit and totaldebit add up the In and Out amounts, and count numbers the
                // transaction rows. The same variables serve both inner branches.
                double withbalance = 0, balancebroughtforward = 0, totaldebit;
                String OpeningBalanceDescription = "";

                double totalcredit = 0;
                int count = 0;
                int myOddEven = 0;
                totaldebit = 0;

                // openingBalance returns a two-element array: index 0 holds the balance as text
                // and index 1 its description. The text is turned into a number with
                // parseDoubleSafe.
                String[] balanceForward = openingBalance(dbase, clientHandler, StockID, startDate, stopDate);

                balancebroughtforward = parseDoubleSafe(balanceForward[0]);
                OpeningBalanceDescription = balanceForward[1];

                // Starting the running balance from the brought-forward amount makes every row's
                // balance include earlier movements, not only those inside the range.
                withbalance = balancebroughtforward;//starting point

                switch (datamode) {
                    case 1:
                    case 2:

                        //Transactions
                        sql = detailQuery(clientHandler, StockID, startDate, stopDate);

                        rs = dbase.executeQuery(sql);

                        // Table headers are written only for HTML output. datamode 1 has six
                        // columns, and every data and BBF row below for this mode must have the
                        // same six cells.
                        if (rpMode == 1) {
                            if (datamode == 1) {
                                appendString(html, "<div class=\"scrolldiv table-responsive\"><table class=\"advtablesorter table table-condensed table-striped table-hover\">                           <thead><tr>"
                                        + "                          <th st=\"3\">" + translateLabel(clientHandler, "Date") + "</th>"
                                        + "                          <th st=\"0\">" + translateLabel(clientHandler, "Ref No") + "</th>"
                                        + "                          <th st=\"0\">" + translateLabel(clientHandler, "Desc") + "</th>"
                                        + "                          <th st=\"2\" >" + translateLabel(clientHandler, "Qty") + "</th>      "
                                        + "                           <th st=\"2\" >" + translateLabel(clientHandler, "BALANCE") + "</th>"
                                        + "                           <th st=\"0\" title='" + translateLabel(clientHandler, "Source/Beneficiary") + "'>S/B</th>"
                                        + "</tr>"
                                        + "</thead>"
                                        + "<tbody>"
                                        + "");
                            }

                            // The wide table has 13 columns, with nine quantity columns in the
                            // order sold, intake, return in, return out, transfer in, transfer
                            // out, adjustment in, adjustment out, bin. The row cells at the Type
                            // checks below fill them as Type 0, 4, 5, 8, 3, 2, 6, 7, 1, and the
                            // two orders must stay in step.
                            if (datamode == 2) {
                                appendString(html, ""
                                        + "                   <div class=\"scrolldiv table-responsive\">            \n"
                                        + "<table class=\"advtablesorter table table-condensed table-striped table-hover\"><thead><tr>                                  <th st=\"3\">" + translateLabel(clientHandler, "Date") + "</th>"
                                        + "                                  <th st=\"0\">" + translateLabel(clientHandler, "Ref No") + "</th>"
                                        + "                                   <th class='remove_c_ifempty' st=\"2\" title='" + translateLabel(clientHandler, "Quantity Sold") + "'>" + translateLabel(clientHandler, "SOLD") + "</th>"
                                        + "                                   <th class='remove_c_ifempty' st=\"2\" title='" + translateLabel(clientHandler, "Quantity Stock-Intaked") + "'>" + translateLabel(clientHandler, "INT") + "</th>"
                                        + "                                   <th class='remove_c_ifempty' st=\"2\" title='" + translateLabel(clientHandler, "Return Inwards") + "'>" + translateLabel(clientHandler, "RTN IN") + "</th>"
                                        + "                                   <th class='remove_c_ifempty' st=\"2\" title='" + translateLabel(clientHandler, "Return Outwards") + "'>" + translateLabel(clientHandler, "RTN OUT") + "</th>      "
                                        + "                                   <th class='remove_c_ifempty' st=\"2\" title='" + translateLabel(clientHandler, "Transfered In") + "'>" + translateLabel(clientHandler, "TRAN IN") + "</th>"
                                        + "                                   <th class='remove_c_ifempty' st=\"2\" title='" + translateLabel(clientHandler, "Transfered Out") + "'>" + translateLabel(clientHandler, "TRAN OUT") + "</th>"
                                        + "                                   <th class='remove_c_ifempty' st=\"2\" title='" + translateLabel(clientHandler, "Adjustment In") + "'>" + translateLabel(clientHandler, "ADJ IN") + "</th>"
                                        + "                                   <th class='remove_c_ifempty' st=\"2\" title='" + translateLabel(clientHandler, "Adjustment Out") + "'>" + translateLabel(clientHandler, "ADJ OUT") + "</th>"
                                        + "                                   <th class='remove_c_ifempty' st=\"2\" title='" + translateLabel(clientHandler, "Sent to Bin") + "'>" + translateLabel(clientHandler, "BIN") + "</th>"
                                        + "                                   <th st=\"2\" >" + translateLabel(clientHandler, "BALANCE") + "</th>"
                                        + "                                   <th class='remove_c_ifempty' st=\"0\" title='" + translateLabel(clientHandler, "Source/Beneficiary") + "'>S/B</th>"
                                        + "</tr>"
                                        + "</thead>"
                                        + "<tbody>");
                            }

                        }

                        // For XML output this opens the data element and echoes the request
                        // parameters. It is closed by the Totals block after the switch.
                        if (rpMode == 2) {
                            appendString(html, "<data>" + "<Datamode>" + datamode + "</Datamode>" + "<StockID>" + StockID + "</StockID>"
                                    + "<startDate>" + startDate + "</startDate>" + "<stopDate>" + stopDate + "</stopDate>");
                        }

                        // A brought-forward row is written only when the opening balance is
                        // nonzero: red for a negative balance and green for a positive one.
                        if (balancebroughtforward != 0) {
                            String strBalfClass = "";
                            if (balancebroughtforward < 0) {
                                strBalfClass = "red";
                            } else {
                                strBalfClass = "green";
                            }
                            if (rpMode == 1) {
                                if (datamode == 1) {
                                    // Six cells to match the detail header: BBF goes in Ref No,
                                    // the opening-balance description in Desc, and the amount in
                                    // BALANCE.
                                    appendString(html, "<tr><td></td> "
                                            + "                  <td>BBF</td> "
                                            + "                  <td>" + OpeningBalanceDescription + "</td>"
                                            + "                   <td></td>"
                                            + "<td class=\"" + strBalfClass + "\">" + formatNumber(balancebroughtforward, 2) + "</td>"
                                            + "<td></td>"
                                            + "</tr>");
                                }
                                if (datamode == 2) {
                                    // One empty cell for each of the nine movement columns keeps
                                    // the brought-forward amount under the BALANCE header of the
                                    // 13-column table.
                                    appendString(html, "<tr><td></td> "
                                            + "                  <td>BBF</td> "
                                            + "                  <td></td> "
                                            + "                  <td></td> "
                                            + "                  <td></td> "
                                            + "                  <td></td> "
                                            + "                  <td></td> "
                                            + "                  <td></td> "
                                            + "                  <td></td> "
                                            + "                  <td></td> "
                                            + "                  <td></td><td class=\"" + strBalfClass + "\">" + formatNumber(balancebroughtforward, 2) + "</td>"
                                            + "<td></td>"
                                            + "</tr>");
                                }

                            }
                            if (rpMode == 2) {
                                // Type -1 marks the brought-forward element apart from the
                                // movement types 0 to 8. count is still 0 here, so its SN is 0
                                // while transaction elements start at 1.
                                appendString(html, "<Result" + datamode
                                        + " SN=\"" + count + "\" "
                                        + "Date=\"\" \n"
                                        + "Description=\"" + OpeningBalanceDescription + "\" "
                                        + "RefNo=\"BBF\" \n"
                                        + "Type=\"-1\" \n"
                                        + "Qty=\"\" \n"
                                        + "Ben=\"\"\n"
                                        + "Balance=\"" + formatNumber(balancebroughtforward, 2) + "\" "
                                        + "class=\"" + strBalfClass + "\" " + "/>\t");
                            }

                        }

                        strtmp = "";

                        // The balance after each row is the previous balance plus Credit minus
                        // Debit. Example: a brought-forward of 10, then a credit of 5, gives 15; a
                        // following debit of 20 gives -5, which is shown in red.
                        while (rs.next()) {
                            if (myOddEven == 1) {
                                myOddEven = 0;
                            } else {
                                myOddEven = 1;
                            }
                            count++;
                            totalcredit += rs.getDouble("Credit");
                            totaldebit += rs.getDouble("Debit");
                            withbalance = withbalance + rs.getDouble("Credit") - rs.getDouble("Debit");

                            if (withbalance < 0) {
                                strtmp = "red";
                            } else {
                                strtmp = "green";
                            }

                            String link = "";
                            String linkTitle = "";

                            // Each movement type links to its own view page. The RefNo is passed
                            // as the document id and the row's date as both start and stop. Types
                            // 2 and 3 open the same transfer view, using SSID for the item as
                            // source and DSID for it as destination. Types 6 and 7 share the
                            // adjustments view. Any other type leaves the link empty.
                            switch (rs.getInt("Type")) {
                                case 0:
                                    link = "Sales_InvoiceViewItems_Pro.jsp?autosubmit=1&DateObject=DateTimeWritten&InvoiceID=" + rs.getString("RefNo") + "&StockID=" + StockID + "&startDate=" + rs.getString("Date") + "&stopDate=" + rs.getString("Date");
                                    linkTitle = translateLabel(clientHandler, "View Sold Items");
                                    break;
                                case 1:
                                    link = "StocksBinView.jsp?autosubmit=1&ID=" + rs.getString("RefNo") + "&StockID=" + StockID + "&startDate=" + rs.getString("Date") + "&stopDate=" + rs.getString("Date");
                                    linkTitle = translateLabel(clientHandler, "View Stock Transfered to BIN");
                                    break;
                                case 2:
                                    link = "StockTransferView.jsp?autosubmit=1&ID=" + rs.getString("RefNo") + "&SSID=" + StockID + "&startDate=" + rs.getString("Date") + "&stopDate=" + rs.getString("Date");
                                    linkTitle = translateLabel(clientHandler, "View Transfered Out");
                                    break;
                                case 3:
                                    link = "StockTransferView.jsp?autosubmit=1&ID=" + rs.getString("RefNo") + "&DSID=" + StockID + "&startDate=" + rs.getString("Date") + "&stopDate=" + rs.getString("Date");
                                    linkTitle = translateLabel(clientHandler, "View Stock Transfered In");
                                    break;
                                case 4:
                                    link = "StockIntakeView.jsp?autosubmit=1&ID=" + rs.getString("RefNo") + "&StockID=" + StockID + "&startDate=" + rs.getString("Date") + "&stopDate=" + rs.getString("Date");
                                    linkTitle = translateLabel(clientHandler, "View Stock-Intakes");
                                    break;
                                case 5:
                                    link = "StockIntakeReturnInwardView.jsp?autosubmit=1&isr=1&ID=" + rs.getString("RefNo") + "&StockID=" + StockID + "&startDate=" + rs.getString("Date") + "&stopDate=" + rs.getString("Date");
                                    linkTitle = translateLabel(clientHandler, "View Stock Returned Inwards");
                                    break;
                                case 6:
                                    link = "StockAdjView.jsp?autosubmit=1&ID=" + rs.getString("RefNo") + "&StockID=" + StockID + "&startDate=" + rs.getString("Date") + "&stopDate=" + rs.getString("Date");
                                    linkTitle = translateLabel(clientHandler, "View Stock Adjustments");
                                    break;
                                case 7:
                                    link = "StockAdjView.jsp?autosubmit=1&ID=" + rs.getString("RefNo") + "&StockID=" + StockID + "&startDate=" + rs.getString("Date") + "&stopDate=" + rs.getString("Date");
                                    linkTitle = translateLabel(clientHandler, "View Stock Adjustments");
                                    break;
                                case 8:
                                    link = "StockIntakeReturnOutwardView.jsp?autosubmit=1&ID=" + rs.getString("RefNo") + "&StockID=" + StockID + "&startDate=" + rs.getString("Date") + "&stopDate=" + rs.getString("Date");
                                    linkTitle = translateLabel(clientHandler, "View Stock Returned to Supplier");
                                    break;
                            }

                            if (rpMode == 1) {
                                if (datamode == 1) {
                                    // RefNo is turned into a link only when it is non-blank;
                                    // otherwise the cell is left empty.
                                    appendString(html, "<tr><td>" + rs.getString("Date") + "</td>"
                                            + "                   <td>" + (isNotBlank(rs.getString("RefNo")) ? ("<a href=\"" + link + "\"  title='" + linkTitle + "'>" + rs.getString("RefNo") + "</a>") : "") + "</td>"
                                            + "                   <td>" + rs.getString("Description") + "</td>"
                                            + "                   <td>" + formatNumber(rs.getDouble("Qty"), 2) + "</td>"
                                            + "<td class=\"" + strtmp + "\">" + formatNumber(withbalance, 2) + "</td>"
                                            + "<td>" + rs.getString("Beneficiary") + "</td>"
                                            + "</tr>");
                                }
                                if (datamode == 2) {
                                    // Qty is written only in the column whose Type matches, so a
                                    // row of types 0 to 8 fills exactly one of the nine quantity
                                    // cells and leaves the other eight empty.
                                    appendString(html, "<tr><td>" + rs.getString("Date") + "</td>"
                                            + "                   <td>" + (isNotBlank(rs.getString("RefNo")) ? ("<a href=\"" + link + "\"  title='" + linkTitle + "'>" + rs.getString("RefNo") + "</a>") : "") + "</td>"
                                            + "                   <td>" + (rs.getInt("Type") == 0 ? formatNumber(rs.getDouble("Qty"), 2) : "") + "</td>"
                                            + "                   <td>" + (rs.getInt("Type") == 4 ? formatNumber(rs.getDouble("Qty"), 2) : "") + "</td>"
                                            + "                   <td>" + (rs.getInt("Type") == 5 ? formatNumber(rs.getDouble("Qty"), 2) : "") + "</td>"
                                            + "                   <td>" + (rs.getInt("Type") == 8 ? formatNumber(rs.getDouble("Qty"), 2) : "") + "</td>"
                                            + "                   <td>" + (rs.getInt("Type") == 3 ? formatNumber(rs.getDouble("Qty"), 2) : "") + "</td>"
                                            + "                   <td>" + (rs.getInt("Type") == 2 ? formatNumber(rs.getDouble("Qty"), 2) : "") + "</td>"
                                            + "                   <td>" + (rs.getInt("Type") == 6 ? formatNumber(rs.getDouble("Qty"), 2) : "") + "</td>"
                                            + "                   <td>" + (rs.getInt("Type") == 7 ? formatNumber(rs.getDouble("Qty"), 2) : "") + "</td>"
                                            + "                   <td>" + (rs.getInt("Type") == 1 ? formatNumber(rs.getDouble("Qty"), 2) : "") + "</td>"
                                            + "<td class=\"" + strtmp + "\">" + formatNumber(withbalance, 2) + "</td>"
                                            + "<td>" + rs.getString("Beneficiary") + "</td>"
                                            + "</tr>");
                                }

                            }
                            if (rpMode == 2) {
                                // One self-closing element per transaction. SN is the 1-based row
                                // number, and the class attribute carries the same red or green
                                // sign as the HTML balance cell.
                                appendString(html, "<Result" + datamode
                                        + " SN=\"" + count + "\" "
                                        + "RefNo=\"" + rs.getString("RefNo") + "\" "
                                        + "Date=\"" + rs.getString("Date") + "\" "
                                        + "Description=\"" + rs.getString("Description") + "\" "
                                        + "Type=\"" + rs.getString("Type") + "\" "
                                        + "Qty=\"" + formatNumber(rs.getDouble("Qty"), 2) + "\" "
                                        + "Ben=\"" + rs.getString("Beneficiary") + "\" "
                                        + "Balance=\"" + formatNumber(withbalance, 2) + "\" "
                                        + "class=\"" + strtmp + "\" " + "/>\t");
                            }

                        }
                        rs.close();

                        break;
                    // datamode 0, and any value other than 1 and 2, uses the summary query. It
                    // reads Date, Description, Type, Credit and Debit, but no RefNo or
                    // Beneficiary.
                    default:

                        sql = summaryQuery(clientHandler, StockID, startDate, stopDate);

                        rs = dbase.executeQuery(sql);

                        if (rpMode == 1) {
                            // The summary table has five columns, Date, Description, In, Out and
                            // Balance, and the brought-forward and data rows below must match
                            // them.
                            appendString(html, "             <div class=\"scrolldiv table-responsive\">            \n"
                                    + "<table class=\"advtablesorter table table-condensed table-striped table-hover\"><thead><tr>                                  <th st=\"3\">" + translateLabel(clientHandler, "Date") + "</th>"
                                    + "                                  <th st=\"0\">" + translateLabel(clientHandler, "Description") + "</th>"
                                    + "                                  <th st=\"2\">" + translateLabel(clientHandler, "In") + "</th>"
                                    + "                                   <th st=\"2\">" + translateLabel(clientHandler, "Out") + "</th>"
                                    + "                                   <th st=\"2\">" + translateLabel(clientHandler, "Balance") + "</th>"
                                    + "</tr>"
                                    + "</thead>"
                                    + "<tbody>  ");
                        }

                        if (rpMode == 2) {
                            appendString(html, "<data>" + "<Datamode>" + datamode + "</Datamode>" + "<StockID>" + StockID + "</StockID>"
                                    + "<startDate>" + startDate + "</startDate>" + "<stopDate>" + stopDate + "</stopDate>");
                        }

                        // Same sign and colour rule as the detail branch, but with five cells and
                        // the description in the second column.
                        if (balancebroughtforward != 0) {
                            String strBalfClass = "";
                            if (balancebroughtforward < 0) {
                                strBalfClass = "red";
                            } else {
                                strBalfClass = "green";
                            }
                            if (rpMode == 1) {
                                appendString(html, "<tr><td></td>"
                                        + "<td>" + OpeningBalanceDescription + "</td>"
                                        + "<td></td>"
                                        + "<td></td>"
                                        + "<td class=\"" + strBalfClass + "\">" + formatNumber(balancebroughtforward, 2) + "</td>"
                                        + "</tr>");
                            }
                            if (rpMode == 2) {
                                // The summary element carries Debit and Credit attributes where
                                // the detail element carries Qty and Ben.
                                appendString(html, "<Result" + datamode
                                        + " SN=\"" + count + "\" "
                                        + "Date=\"\" \n"
                                        + "Description=\"" + OpeningBalanceDescription + "\" "
                                        + "Type=\"-1\" \n"
                                        + "Debit=\"\" \n"
                                        + "Credit=\"\"\n"
                                        + "Balance=\"" + formatNumber(balancebroughtforward, 2) + "\" "
                                        + "class=\"" + strBalfClass + "\" " + "/>\t");
                            }

                        }

                        strtmp = "";

                        while (rs.next()) {
                            if (myOddEven == 1) {
                                myOddEven = 0;
                            } else {
                                myOddEven = 1;
                            }
                            count++;
                            totalcredit += rs.getDouble("Credit");
                            totaldebit += rs.getDouble("Debit");

                            // The same running-balance rule as the detail loop, so the Totals
                            // block and the footer read the same variables whichever branch ran.
                            withbalance = withbalance + rs.getDouble("Credit") - rs.getDouble("Debit");

                            if (withbalance < 0) {
                                strtmp = "red";
                            } else {
                                strtmp = "green";
                            }

                            String link = "";
                            String linkTitle = "";

                            // Summary rows have no RefNo, so these links filter only by stock id
                            // and the row's date. Each opens every document of that type for that
                            // day.
                            switch (rs.getInt("Type")) {
                                case 0:
                                    link = "Sales_InvoiceViewItems_Pro.jsp?autosubmit=1&DateObject=DateTimeWritten&StockID=" + StockID + "&startDate=" + rs.getString("Date") + "&stopDate=" + rs.getString("Date");
                                    linkTitle = translateLabel(clientHandler, "View Sold Items");
                                    break;
                                case 1:
                                    link = "StocksBinView.jsp?autosubmit=1&&StockID=" + StockID + "&startDate=" + rs.getString("Date") + "&stopDate=" + rs.getString("Date");
                                    linkTitle = translateLabel(clientHandler, "View Stock Transfered to BIN");
                                    break;
                                case 2:
                                    link = "StockTransferView.jsp?autosubmit=1&SSID=" + StockID + "&startDate=" + rs.getString("Date") + "&stopDate=" + rs.getString("Date");
                                    linkTitle = translateLabel(clientHandler, "View Transfered Out");
                                    break;
                                case 3:
                                    link = "StockTransferView.jsp?autosubmit=1&DSID=" + StockID + "&startDate=" + rs.getString("Date") + "&stopDate=" + rs.getString("Date");
                                    linkTitle = translateLabel(clientHandler, "View Stock Transfered In");
                                    break;
                                case 4:
                                    link = "StockIntakeView.jsp?autosubmit=1&StockID=" + StockID + "&startDate=" + rs.getString("Date") + "&stopDate=" + rs.getString("Date");
                                    linkTitle = translateLabel(clientHandler, "View Stock-Intakes");
                                    break;
                                case 5:
                                    link = "StockIntakeReturnInwardView.jsp?autosubmit=1&isr=1&StockID=" + StockID + "&startDate=" + rs.getString("Date") + "&stopDate=" + rs.getString("Date");
                                    linkTitle = translateLabel(clientHandler, "View Stock Returned Inwards");
                                    break;
                                case 6:
                                    link = "StockAdjView.jsp?autosubmit=1&StockID=" + StockID + "&startDate=" + rs.getString("Date") + "&stopDate=" + rs.getString("Date");
                                    linkTitle = translateLabel(clientHandler, "View Stock Adjustments");
                                    break;
                                case 7:
                                    link = "StockAdjView.jsp?autosubmit=1&StockID=" + StockID + "&startDate=" + rs.getString("Date") + "&stopDate=" + rs.getString("Date");
                                    linkTitle = translateLabel(clientHandler, "View Stock Adjustments");
                                    break;
                                case 8:
                                    link = "StockIntakeReturnOutwardView.jsp?autosubmit=1&StockID=" + StockID + "&startDate=" + rs.getString("Date") + "&stopDate=" + rs.getString("Date");
                                    // The supplier label is added to the text before
                                    // translateLabel is called, so the whole combined string is
                                    // what gets translated.
                                    linkTitle = translateLabel(clientHandler, "View Stock Returned to " + clientHandler.getSupplierLabel());
                                    break;
                            }
                            if (rpMode == 1) {

                                // The In and Out cells both link to the same view for the row's
                                // type.
                                appendString(html, "<tr><td>" + rs.getString("Date") + "</td>"
                                        + "<td>" + rs.getString("Description") + "</td>"
                                        + "                   <td class='green' ><a href=\"" + link + "\"  title='" + linkTitle + "'>" + formatNumber(rs.getDouble("Credit"), 2) + "</a></td>"
                                        + "                   <td class='red' ><a href=\"" + link + "\"  title='" + linkTitle + "'>" + formatNumber(rs.getDouble("Debit"), 2) + "</a></td>"
                                        + "<td class=\"" + strtmp + "\">" + formatNumber(withbalance, 2) + "</td>"
                                        + "</tr>");

                            }
                            if (rpMode == 2) {
                                // Debit and Credit are formatted to two places, as in the HTML
                                // cells, and Balance is the running balance after this row.
                                appendString(html, "<Result" + datamode
                                        + " SN=\"" + count + "\" "
                                        + "Date=\"" + rs.getString("Date") + "\" "
                                        + "Description=\"" + rs.getString("Description") + "\" "
                                        + "Type=\"" + rs.getString("Type") + "\" "
                                        + "Debit=\"" + formatNumber(rs.getDouble("Debit"), 2) + "\" "
                                        + "Credit=\"" + formatNumber(rs.getDouble("Credit"), 2) + "\" "
                                        + "Balance=\"" + formatNumber(withbalance, 2) + "\" "
                                        + "class=\"" + strtmp + "\" " + "/>\t");
                            }

                        }
                        rs.close();

                        break;
                }
                //results ends

                if (rpMode == 1) {
                    // The footer reconciles the figures: brought forward plus Total In(s) minus
                    // Total Out(s) equals Balance Carried Down, because withbalance was built from
                    // exactly those sums. Example: 10 + 30 - 12 = 28.
                    appendString(html, "</tbody>"
                            + "</table>"
                            + "</div>"
                            + "<div class=\"mt10 col-sm-6 \" ></div>"
                            + "    <div class=\"mt10 col-sm-6 left\" >          <table  class=\"table table-condensed table-striped table-hover\">"
                            + "<tr><td  class=\"right\"  width=\"200\" >" + translateLabel(clientHandler, "Balance Brought Forward") + ":</td>"
                            + "<td class=\"right bold bold2\" >  " + formatNumber(balancebroughtforward, 2) + "</td>"
                            + "</tr>"
                            + "<tr>"
                            + "<td class=\"right\" >" + translateLabel(clientHandler, "Total In(s)") + ":</td>"
                            + "<td class=\"right bold bold2\" > " + formatNumber(totalcredit, 2) + "</td>"
                            + "</tr>"
                            + "<tr>"
                            + "<td class=\"right\" >" + translateLabel(clientHandler, "Total Out(s)") + ":</td>"
                            + "<td class=\"right bold bold2\" > " + formatNumber(totaldebit, 2) + "</td>"
                            + "</tr>"
                            + "<tr>"
                            + "<td class=\"right\" >" + translateLabel(clientHandler, "Balance Carried Down") + ":</td>"
                            + "<td class=\"right bold bold2\" >  " + formatNumber(withbalance, 2) + "</td>"
                            + "</tr>"
                            + "</table>"
                            + "</div>");

                }
                if (rpMode == 2) {

                    // Writes the totals and closes the data element opened in whichever inner
                    // branch ran. TotalTransactions is count cast to double, and the
                    // brought-forward row is not counted in it.
                    appendString(html, "<Totals \n   \t\tbaalancebroughtforward=\"" + formatNumber(balancebroughtforward, 2) + "\" "
                            + "   \t\tTotalTransactions=\"" + formatDouble((double) count) + "\" "
                            + "TotalDebit=\"" + formatNumber(totaldebit, 2) + "\" "
                            + "TotalCredit=\"" + formatNumber(totalcredit, 2) + "\" "
                            + "BalanceC_O=\"" + formatNumber(withbalance, 2) + "\" "
                            + "   \n"
                            + "   />"
                            + "</data>");
                }

            // The results cases have no break of their own, so control runs on into these labels,
            // whose break ends the switch. Requests with rpMode 4 or 5 append nothing.
            case 4:
            case 5:
                break;
        }

        // The page title is translated here, and html, rpMode and the request are all passed to
        // renderResponse, which produces the reply.
        renderResponse(req, resp, dbase, clientHandler, translateLabel(clientHandler, "Stock Card/History"), html, rpMode);

    }

    // Returns a fixed description string for the servlet container.
    @Override
    public String getServletInfo() {
        return "Servlet/Page StockCard";
    }

}
