/*
 * Cancels a recorded return to a supplier: the default branch shows the stocks_returned record
 * with a Revert button, and a post carrying revert undoes it. Undoing loads the record through
 * SqlQueries.buildStockReturnedQuery. Then, inside one k.begin()/k.commit() span, it adds the
 * record's Qty back to the stock row, deletes the record and calls AccountBasePage.reverseJournal
 * with the record ID and type 19. That is the same ID and type the return page passed to
 * createJournal. Outcome messages go to c as a notice or an error before renderResponse draws the
 * page.
 */
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet(name = "StockIntakeReturnOutwardDel", urlPatterns = {"/StockIntakeReturnOutwardDel", "/StockIntakeReturnOutwardDel.jsp"})
public class StockIntakeReturnOutwardDel extends BankedCashServlet {

    @Override
    public void processRequest(HttpServletRequest request, HttpServletResponse response, MySqlDatabase k, UserContext c) {
        renderPage(request, response, c, k);
        hasModuleAccess(request, c, k, "139", true);

        String scriptName = getScriptName(request);
        QueryResult rs;
        StringBuilder oput = new StringBuilder();
        int rpMode = getIntParam(request, "rpMode");

        switch (rpMode) {
            case 1:
            case 2:
            case 3:
                break;
            case 4:
            case 5:
                try {
                    // nothing below declares SQLException; keeps its handler valid
                    if (false) {
                        throw (SQLException) null;
                    }
                    // Only a post with the hidden revert field acts; stockId here is the
                    // stocks_returned record ID, and the stock row's own ID is read later as
                    // stockId2.
                    if (isNotNullString(getParamString(request, "revert"))) {
                        setupRequestDefaults(request, k, c);
                        String stockId = getHtmlEscapedParam(request, "ID");
                        if (isBlank(stockId)) {
                            throwException("Record Not Found");
                        }
                        // Unless the user ID is 1, the lookup is limited to the user's location,
                        // so another location's record reads as not found.
                        Map<String, String> stockFilter = new HashMap<>();
                        stockFilter.put("ID", stockId);
                        if (c.getUserId() != 1) {
                            stockFilter.put("LocationID", c.getLocationId() + "");
                        }
                        rs = k.executeQuery("SELECT " + SqlQueries.buildStockReturnedQuery(stockFilter));
                        // next() is not checked; a blank ID on the row stops the revert before any
                        // write.
                        rs.next();
                        if (isBlank(rs.getString("ID"))) {
                            throwException("The Specified  Record Not Found");
                        }
                        int stockId2 = rs.getInt("StockID");
                        double qty = rs.getDouble("Qty");

                        k.begin();
                        // Adding the quantity back inverts the return's decrement, so a stock left
                        // at 7 after returning 3 goes back to 10.
                        k.execute("UPDATE `stocks` "
                                + "SET `UnitsInStock` = "
                                + "`UnitsInStock`+(" + (qty) + ") "
                                + ",`DateOfChange`=date('" + (rs.getString("DateTime")) + "')"//change date of the stock becomes the date of the returned record
                                + " WHERE `ID` =" + (stockId2) + " ");
                        // The record is deleted by the ID read from the database row rather than
                        // by the submitted text.
                        k.execute("delete from  `stocks_returned` "
                                + "where "
                                + "`ID`=" + (rs.getInt("ID")) + "");
                        // parseIntSafe turns the submitted record ID into the journal reference,
                        // matching the sequence ID the return page used with type 19.
                        AccountBasePage.reverseJournal(k, c, 0, parseIntSafe(stockId), 19);
                        logSubmission(request, k, c);
                        // A false commit is passed to throwError; the log and notice below report
                        // the quantity, product and stock row already read into rs before the
                        // delete.
                        if (!k.commit()) {
                            throwError(k.getLastError());
                        }
                        logActivity(request, c, k, translate2(c, "Reverted") + " " + translate2(c, "Returned") + "-" + translate2(c, "Stock") + "-" + translate2(c, "Record") + " ID:"
                                + stockId + " "
                                + translate2(c, "Qty") + ": " + qty + " " + translate2(c, c.getProductLabel()) + ": " + rs.getString("Product") + " "
                                + translate2(c, "of") + " " + translate2(c, "Stock") + " " + translate2(c, "Record") + ": "
                                + (stockId2) + "");
                        c.setNotice("Canceled/Reverted  Returned-Stock-Record ID:" + stockId + " "
                                + "Qty: " + qty + " Product:" + rs.getString("Product") + " of  Stock Record: "
                                + (stockId2) + "");

                    }
                } catch (SQLException e) {
                    // SQL failures are logged with the last query; other exceptions become the
                    // page error, and rendering continues either way.
                    logSqlError(k.getLastQuery(), e, c, getServletName());
                } catch (Exception e) {
                    c.setError(e.getMessage());
                }
                break;
            default:
                // The confirmation view needs a non-blank ID and applies the same location rule as
                // the revert branch.
                String id = getSanitizedParam(request, "ID");
                if (isBlank(id)) {
                    throwException(" Record Not Found");
                }
                Map<String, String> stockFilter = new HashMap<>();
                stockFilter.put("ID", id);
                if (c.getUserId() != 1) {
                    stockFilter.put("LocationID", c.getLocationId() + "");
                }
                rs = k.executeQuery("SELECT " + SqlQueries.buildStockReturnedQuery(stockFilter));
                rs.next();
                if (isBlank(rs.getString("ID"))) {
                    throwException("The Specified Record Not Found");
                }
                appendString(oput, ""
                        + "<table class=\"table table-condensed table-striped\">"
                        + "<tbody>"
                        + "<tr><td>" + translateLabel(c, "Record ID") + ": </td><td>" + rs.getString("ID") + "</td></tr>"
                        + "<tr><td>" + translateLabel(c, "Stock ID") + ": </td><td>" + rs.getString("StockID") + "</td></tr>"
                        + "<tr><td>" + translateLabel(c, "Product") + ": </td><td>" + rs.getString("Product") + "</td></tr>"
                        + "<tr><td>" + (c.getWareHouseLabel()) + ":</td><td>" + rs.getString("WareHouse") + "</td></tr>"
                        + "<tr><td>" + (c.getSupplierLabel()) + ":</td><td>" + rs.getString("Supplier") + "</td></tr>"
                        + "<tr><td>" + (c.getOfficeLocationLabel()) + ":</td><td>" + rs.getString("OfficeLocation") + "</td></tr>"
                        + "<tr><td>" + translateLabel(c, "Quantity") + ": </td><td>" + formatNumber(rs.getDouble("Qty"), 2) + "</td></tr>"
                        + "<tr><td>" + translateLabel(c, "Remarks") + ": </td><td>" + rs.getString("Remarks") + "</td></tr>"
                        + "" + "</tbody>"
                        + "</table>");
                appendString(oput, "<div class=\"callout callout-info\">"
                        + "Note that the " + c.getSupplierLabel() + " DEBIT jounal entry  registered when this stock  was returned will not be updated. "
                        + "To balance the " + c.getSupplierLabel() + "'s account, you may have to write a CREDIT  journal for the " + c.getSupplierLabel()
                        + "</div>"
                );
                // The form has no action attribute, so the browser posts it to the current URL;
                // the hidden ID and revert fields drive the revert branch.
                appendString(oput, "<form method=\"post\" rpMode=\"4\"  targetcontainer=\"1\"  >");
                writeHiddenTokens(oput, scriptName, c);
                appendString(oput, "<input  type=\"hidden\" name=\"ID\" value=\"" + (rs.getString("ID")) + "\"/>"
                        + "     <input  type=\"hidden\" name=\"revert\" value=\"1\"/>"
                        + "<input type=\"submit\" class=\"btn btn-primary\" name=\"submit\" value=\"Revert\"    />"
                        + "</form>");

                break;

        }

        renderResponse(
                request, response, k, c, translateLabel(c, "Cancel  Returned-Stock Record"), oput, rpMode);
    }

    @Override
    public String getServletInfo() {
        return "Servlet/Page StockIntakeReturnOutwardDel";
    }

}
