/*
 * Builds a raw material stock card for one stock ID. For modes 1 to 3 it takes an opening balance,
 * clamps the date range to today, and walks the ledger rows in that range while keeping a running
 * balance. Mode 1 emits that as an HTML table with a summary, and mode 2 emits it as XML with one
 * Result element per row and a closing Totals element. Modes 4 and 5 add nothing to the body. Any
 * other mode shows the stock's details and a search form that posts rpMode 1 into a target div.
 * Every branch writes into one StringBuilder, which renderResponse sends after the switch.
 */
import java.util.HashMap;
import java.util.Map;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Raw material stock card servlet. Produces views of the raw material
 * stock ledger depending on the {@code rpMode} parameter:
 * <ul>
 * <li>{@code rpMode=1} – HTML table with running balance</li>
 * <li>{@code rpMode=2} – XML data</li>
 * </ul>
 * For any other mode except 3, 4 and 5 the stock details and a search form are displayed.
 */
@WebServlet(name = "RawM_StockCard", urlPatterns = {"/RawM_StockCard", "/RawM_StockCard.jsp"})
public class RawMStockCardServlet extends StockCardQueries {

    @Override
    public void processRequest(HttpServletRequest request,
            HttpServletResponse response,
            MySqlDatabase db,
            UserContext userContext)
    {
        renderPage(request, response, userContext, db);
        // The module list "130,131" is checked after the page setup and before any ledger or stock
        // query runs.
        hasAnyModuleAccess(request, userContext, db, "130,131", true);

        // The script name makes the ids unique: the default branch uses it for both the result div
        // id and the form's target selector, so the two must stay built from the same value.
        String self = getScriptName(request);
        StringBuilder html = new StringBuilder();
        int rpMode = getIntParam(request, "rpMode");

        switch (rpMode) {
            case 1:
            case 2:
            case 3:
                String StockID = getParamString(request, "StockID");
                String filter = "";
                String stkName = "";
                String startDate = getStartDateFilter(request, userContext);
                String stopDate = getStopDateFilter(request, userContext);
                String today = getUtcDateString();

                // Neither end of the range may lie after today. For example, a start date one week
                // ahead is replaced by today, and the same check is applied to the stop date
                // separately.
                if (DateRangeBuilder.isBefore(today, startDate)) {
                    startDate = today;
                }
                if (DateRangeBuilder.isBefore(today, stopDate)) {
                    stopDate = today;
                }

                double retDbl = 0, balbf = 0;
                String bfOn = "";
                String balbfOn = "";

                // The helper returns two strings. Index 0 is the opening balance as text, parsed
                // through parseDoubleSafe. Index 1 is the label used as the description of the
                // opening row.
                String[] balbfResult = computeBroughtForward(db, userContext, StockID, startDate, stopDate);
                balbf = parseDoubleSafe(balbfResult[0]);
                balbfOn = balbfResult[1];

                // Rows from this query are read by the column names Date, Description, Type,
                // Credit and Debit in the loop below.
                QueryResult stkInfo = db.executeQuery(buildLedgerRangeQuery(userContext, StockID, startDate, stopDate));

                int iCount = 0;
                // The running balance starts from the brought-forward amount, so every row's
                // balance includes the opening figure.
                double balc = balbf;
                int oddRow = 0;
                double totalDeb = 0;
                double totalCred = 0;

                if (rpMode == 1) {
                    appendString(html,
                            "<div  class=\"scrolldiv table-responsive\">" +
                            "<table class=\"advtablesorter table table-condensed table-striped table-hover\" ><thead><tr><th st=\"3\">"
                    + translateLabel(userContext, "Date") + "</th>" +
                            "<th st=\"0\">"
                    + translateLabel(userContext, "Description") + "</th>" +
                            "<th st=\"2\">"
                    + translateLabel(userContext, "In") + "</th>" +
                            "<th st=\"2\">"
                    + translateLabel(userContext, "Out") + "</th>" +
                            "<th st=\"2\">"
                    + translateLabel(userContext, "Balance") + "</th>" +
                            "</tr>" +
                            "</thead>" +
                            "<tbody>");
                }
                if (rpMode == 2) {
                    // StockID is entity-escaped before it goes into the XML, while the two dates
                    // are written as they were returned by the date helpers.
                    appendString(html,
                            "<data>" +
                            "<StockID>" + escapeHtmlEntities(StockID) + "</StockID>" +
                            "<startDate>" + startDate + "</startDate>" +
                            "<stopDate>" + stopDate + "</stopDate>");
                }

                // The opening row is written only when the brought-forward balance is nonzero. It
                // is red when negative and green otherwise. In XML it gets SN 0, because iCount
                // has not yet been incremented, and Type -1, with empty date and amount fields.
                if (balbf != 0) {
                    String tdClass = "";
                    if (balbf < 0) {
                        tdClass = "red";
                    } else {
                        tdClass = "green";
                    }
                    if (rpMode == 1) {
                        appendString(html,
                                "<tr><td></td>"
                                + "<td>" + balbfOn + "</td>"
                                + "<td></td>"
                                + "<td></td>"
                                + "<td class=\"" + tdClass + "\">" + (formatNumber(balbf, 2)) + "</td>"
                                + "</tr>");
                    }
                    if (rpMode == 2) {
                        appendString(html, "<Result SN=\"" + iCount + "\" "
                                + "Date=\"\" \n"
                                + "ValueDate=\"\" \n"
                                + "Description=\"" + balbfOn + "\" "
                                + "Type=\"-1\" \n"
                                + "Debit=\"\" \n"
                                + "Credit=\"\"\n"
                                + "Balance=\"" + (formatNumber(balbf, 2)) + "\" "
                                + "class=\"" + tdClass + "\" "
                                + "/>\t");
                    }
                }

                // Each row first increments iCount, so ledger rows are numbered from 1. Credit
                // then counts as In and raises the balance, and Debit counts as Out and lowers it.
                // For example, an opening 10 with Credit 5 and Debit 2 gives a running balance of
                // 13.
                while (stkInfo.next()) {
                    if (oddRow == 1) {
                        oddRow = 0;
                    } else {
                        oddRow = 1;
                    }
                    iCount++;
                    String viewLink = "";
                    String viewTitle = "";

                    totalCred += stkInfo.getDouble("Credit");
                    totalDeb += stkInfo.getDouble("Debit");
                    balc = balc + stkInfo.getDouble("Credit") - stkInfo.getDouble("Debit");

                    String tdClass = "";
                    if (balc < 0) {
                        tdClass = "red";
                    } else {
                        tdClass = "green";
                    }

                    // The row's Type chooses a drill-down view page filtered to this stock and to
                    // the row's own date as both start and stop. A Type without a case leaves both
                    // the link and the title empty.
                    switch (stkInfo.getInt("Type")) {
                        case 0:
                            viewLink = "RawM_StockUsageView.jsp?autosubmit=1&StockID=" + StockID + "&startDate=" + stkInfo.getString("Date") + "&stopDate=" + stkInfo.getString("Date");
                            viewTitle = translateLabel(userContext, "View Usage");
                            break;
                        case 1:
                            viewLink = "RawM_StocksBinView.jsp?autosubmit=1&&StockID=" + StockID + "&startDate=" + stkInfo.getString("Date") + "&stopDate=" + stkInfo.getString("Date");
                            viewTitle = translateLabel(userContext, "View Stock Transfered to BIN");
                            break;
                        // Types 2 and 3 open the same transfer view and differ only in which
                        // parameter carries the stock ID.
                        case 2:
                            viewLink = "RawM_StockTransferView.jsp?autosubmit=1&SSID=" + StockID + "&startDate=" + stkInfo.getString("Date") + "&stopDate=" + stkInfo.getString("Date");
                            viewTitle = translateLabel(userContext, "View Transfered Out");
                            break;
                        case 3:
                            viewLink = "RawM_StockTransferView.jsp?autosubmit=1&DSID=" + StockID + "&startDate=" + stkInfo.getString("Date") + "&stopDate=" + stkInfo.getString("Date");
                            viewTitle = translateLabel(userContext, "View Stock Transfered In");
                            break;
                        case 4:
                            viewLink = "RawM_StockIntakeView.jsp?autosubmit=1&StockID=" + StockID + "&startDate=" + stkInfo.getString("Date") + "&stopDate=" + stkInfo.getString("Date");
                            viewTitle = translateLabel(userContext, "View Stock-Intakes");
                            break;
                        case 8:
                            viewLink = "RawM_StockIntakeReturnOutwardView.jsp?autosubmit=1&StockID=" + StockID + "&startDate=" + stkInfo.getString("Date") + "&stopDate=" + stkInfo.getString("Date");
                            // The supplier wording comes from the user context and is concatenated
                            // before translation, so the translated key changes with that label.
                            viewTitle = translateLabel(userContext, "View Stock Returned to " + userContext.getSupplierLabel());
                            break;
                    }
                    // The In and Out cells both link to the same view for the row, and the link is
                    // entity-escaped because it contains raw ampersands.
                    if (rpMode == 1) {
                        appendString(html,"<tr><td>" + stkInfo.getString("Date") + "</td>"
                                + "<td>" + stkInfo.getString("Description") + "</td>"
                                + "                   <td class='green' ><a href=\""
                                + escapeHtmlEntities(viewLink) + "\" " + " title='" + viewTitle + "'>"
                                + formatNumber(stkInfo.getDouble("Credit"), 2)
                                + "</a></td>"
                                + "                   <td class='red' ><a href=\""
                                + escapeHtmlEntities(viewLink) + "\" " + " title='" + viewTitle + "'>"
                                + formatNumber(stkInfo.getDouble("Debit"), 2)
                                + "</a></td>"
                                + "<td class=\"" + tdClass + "\">" + (formatNumber(balc, 2)) + "</td>"
                                + "</tr>");
                    }
                    // The XML row repeats the row date as ValueDate and gives Type in its stored
                    // text form, with amounts formatted to two decimals like the HTML.
                    if (rpMode == 2) {
                        appendString(html , "<Result SN=\"" + iCount + "\" "
                                + "Date=\"" + stkInfo.getString("Date") + "\" "
                                + "ValueDate=\"" + stkInfo.getString("Date") + "\" "
                                + "Description=\"" + stkInfo.getString("Description") + "\" "
                                + "Type=\"" + stkInfo.getString("Type") + "\" "
                                + "Debit=\"" + formatNumber(stkInfo.getDouble("Debit"), 2) + "\" "
                                + "Credit=\"" + formatNumber(stkInfo.getDouble("Credit"), 2) + "\" "
                                + "Balance=\"" + (formatNumber(balc, 2)) + "\" "
                                + "class=\"" + tdClass + "\" "
                                + "/>\t");
                    }
                    
                }

                // The summary balances by construction. Brought forward plus total In minus total
                // Out equals the carried-down balance, because balc was accumulated from balbf,
                // for example 10 + 5 - 2 = 13.
                if (rpMode == 1) {
                    // PRINT SUMMARY
                    appendString(html,"</tbody></table></div>");
                    appendString(html,
                            "<div class=\"mt10 col-sm-6 \" ></div>    <div class=\"mt10 col-sm-6 left\" >          <table  class=\"table table-condensed table-striped table-hover\">"
                            + "<tr><td  class=\"right\"  width=\"200\" >"
                            + translateLabel(userContext, "Balance Brought Forward") + ":</td>"
                            + "<td class=\"right bold bold2\" >  "
                            + (formatNumber(balbf, 2)) + "</td>"
                            + "</tr>"
                            + "<tr>"
                            + "<td class=\"right\" >"
                            + translateLabel(userContext, "Total In(s)") + ":</td>"
                            + "<td class=\"right bold bold2\" > "
                            + (formatNumber(totalCred, 2)) + "</td>"
                            + "</tr>"
                            + "<tr>"
                            + "<td class=\"right\" >"
                            + translateLabel(userContext, "Total Out(s)") + ":</td>"
                            + "<td class=\"right bold bold2\" > "
                            + (formatNumber(totalDeb, 2)) + "</td>"
                            + "</tr>"
                            + "<tr>"
                            + "<td class=\"right\" >"
                            + translateLabel(userContext, "Balance Carried Down") + ":</td>"
                            + "<td class=\"right bold bold2\" >  "
                            + formatNumber(balc, 2) + "</td>"
                            + "</tr>"
                            + "</table>"
                            + "</div>");
                    
                }
                if (rpMode == 2) {
                    // TotalTransactions counts only ledger rows. The opening row never increments
                    // iCount.
                    appendString(html,"<Totals \n"
                            + "   \t\tbaalancebroughtforward=\"" + (formatNumber(balbf, 2)) + "\" "
                            + "   \t\tTotalTransactions=\"" + (formatDouble((double) iCount)) + "\" "
                            + "TotalDebit=\"" + (formatNumber(totalDeb, 2)) + "\" "
                            + "TotalCredit=\"" + (formatNumber(totalCred, 2)) + "\" "
                            + "BalanceC_O=\"" + (formatNumber(balc, 2)) + "\" "
                            
                            + "   />");
                    appendString(html, "</data>");
                }
                // The ledger result set is closed after both output formats have read it, before
                // leaving the switch.
                stkInfo.close();

                break;
            // For these modes the body stays empty, but the response is still rendered after the
            // switch with this rpMode.
            case 4:
            case 5:
                break;
            default:

                // The location filter is built for the code "102". The raw ID is escaped for SQL
                // before it joins the parameter map and is entity-escaped later in the hidden form
                // field, so each use gets its own escaping.
                String LID = buildLocationFilter(request, userContext, db, "102");
                String ID = getParamString(request, "ID");
                Map params = new HashMap();
                if (isNotBlank(ID)) {
                    params.put("StockID", escapeSql(ID));
                }
                if (isNotBlank(LID)) {
                    params.put("LocationID", LID);
                }
                // The builder supplies the text after SELECT. Only the first row is read, and
                // every detail field below comes from that one row.
                QueryResult stksRS = db.executeQuery("SELECT " + SqlQueries.buildRawMaterialStockQuery(params));
                stksRS.next();
                int CPGAccess = 0;
                // Access id 243 gates the two cost rows, Unit Cost Price and Stock Value. Without
                // it those rows contribute empty strings to the table.
                if (userContext.hasAccessId(243)) {
                    CPGAccess = 1;
                }
                // Stock value is unit cost times units in stock times ToGCRate. For example, 2.5 ×
                // 40 × 1.0 gives 100, shown with the user's currency entity. Units are read as an
                // int here but as a double in the Current Units In Stock row.
                appendString(html,
                        "<table class=\"table table-condensed table-striped\">"
                        + "<tbody>"
                        + "<tr><td>" + translateLabel(userContext, "Stock ID") + ": </td> <td><span >   " + stksRS.getString("ID") + "</span> </td> </tr>     \n"
                        + "<tr><td>" + userContext.getMaterialLabel() + "ID:</td> <td><span >   " + stksRS.getString("RID") + "</span> </td> </tr>     \n"
                        + "<tr><td>" + userContext.getMaterialLabel() + ":</td> <td><span >   " + escapeHtmlEntities(stksRS.getString("RawMaterial")) + "</span> </td> </tr>     \n"
                        + "<tr><td>" + translateLabel(userContext, "Unit Of Measure") + ": </td> <td><span >   " + escapeHtmlEntities(stksRS.getString("Measure")) + "</span> </td> </tr>     \n"
                        + "<tr><td>" + translateLabel(userContext, "ReOrderLevel") + ": </td> <td><span >   " + stksRS.getString("ReOderLevel") + "</span> </td> </tr>     \n"
                        + "<tr><td>" + userContext.getSupplierLabel() + ":</td> <td><span >   " + stksRS.getString("SupplierID") + " : " + escapeHtmlEntities(stksRS.getString("Supplier")) + "</span> </td> </tr>     \n"
                        + "<tr><td>" + translateLabel(userContext, "Current Units In Stock") + ": </td> <td><span >   " + (formatNumber(stksRS.getDouble("UnitsInStock"), 2)) + "</span> </td> </tr>     \n"
                        + "<tr><td>" + userContext.getWareHouseLabel() + ":</td> <td><span >   " + escapeHtmlEntities(stksRS.getString("WareHouse")) + "</span> </td> </tr>     \n"
                        + "<tr><td>" + translateLabel(userContext, "Last Stock Date") + ": </td> <td><span >   " + stksRS.getString("LastStockDate") + "</span> </td> </tr>     \n"
                        + "<tr><td>" + translateLabel(userContext, "Last Stock-Intake ID") + ": </td> <td><span >   " + stksRS.getString("LastSID") + "</span> </td> </tr>     \n"
                        + (CPGAccess == 1 ? ("<tr><td>" + translateLabel(userContext, "Unit Cost Price") + ": </td> <td><span >  " + formatDoubleWithPrefix(stksRS.getDouble("UnitCostPrice") * stksRS.getFloat("ToGCRate"), userContext.getCurrencyHtmlEntity()) + "</span> </td> </tr>     \n") : "")
                        + (CPGAccess == 1 ? ("<tr><td>" + translateLabel(userContext, "Stock Value") + ": </td> <td><span >  " + formatDoubleWithPrefix(stksRS.getDouble("UnitCostPrice") * stksRS.getInt("UnitsInStock") * stksRS.getFloat("ToGCRate"), userContext.getCurrencyHtmlEntity()) + "</span> </td> </tr>     \n") : "")
                        + "</tbody>"
                        + "</table>");
                
                // The form carries rpMode="1" and a target selector naming the datatarget div
                // above. The hidden StockID passes the same ID back so that the card query can
                // pick it up as StockID.
                appendString(html, 
                        "<hr class='clear'/>"
                        + "       <div id=\"" + self + "datatarget\" class=\"datatarget\" ></div>"
                        + "<hr class='clear'/>"
                        + "<div class=\"clear mt10 right\" >"
                        + "<form class=\"datasearchform form-horizontal\" "
                        + "method=\"post\"   "
                        + "rpMode=\"1\"   "
                        + "target=\"#" + self + "datatarget\">"
                        + "       <input type=\"hidden\" name=\"StockID\" value=\"" + escapeHtmlEntities(ID) + "\"/> \n");
                // The date range inputs are placed between the hidden StockID field and the submit
                // button, so they are posted with the same form.
                renderBlankDateRange(html, userContext);
                appendString(html, "<input type=\"submit\" "
                        + "  class=\"btn btn-primary\" value=\"Get Card/History\" />"
                        + "</form>"
                        + "</div>"
                        + "<hr class='clear'/>");
                
        }

        // One call serves every mode. The title joins the translated material label with the
        // translated "Stock Card/History", and rpMode is passed along with the built content.
        renderResponse(request, response, db, userContext,
                translateLabel(userContext, userContext.getMaterialLabel()) + " " + translateLabel(userContext, "Stock Card/History"), html, rpMode);
    }

    @Override
    public String getServletInfo() {
        // A fixed identifying string, independent of the request.
        return "Servlet/Page RawM_StockCard";
    }
}
