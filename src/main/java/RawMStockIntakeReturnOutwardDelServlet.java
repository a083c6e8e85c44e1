/*
 * Reverses one record of stock returned to a supplier. A first request shows the return's details
 * with a Revert form. The posted form then adds the returned quantity back to the stock row,
 * deletes the return row and reverses its journal, all inside one transaction. rpMode selects
 * between showing and reverting, and the form itself sets rpMode 4 and revert=1, so the second
 * request takes the reverting path. Both paths limit the lookup to the user's location unless the
 * user id is 1.
 */
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet(name = "RawM_StockIntakeReturnOutwardDel", urlPatterns = {
    "/RawM_StockIntakeReturnOutwardDel",
    "/RawM_StockIntakeReturnOutwardDel.jsp"
})
/**
 * Reverses/deletes inventory return postings.
 */
public class RawMStockIntakeReturnOutwardDelServlet extends BankedCashServlet {

    @Override
    public void processRequest(HttpServletRequest request, HttpServletResponse response, MySqlDatabase database, UserContext userContext) {
        //security
        renderPage(request, response, userContext, database);
        // Module 165 is the same id that the servlet registering these returns checks.
        hasModuleAccess(request, userContext, database, "165", true);
        //passed

        String scriptName = getScriptName(request);

        StringBuilder pageBuffer = new StringBuilder();
        String recordID = "";
        int rpMode = getIntParam(request, "rpMode");
        // Modes 1 to 3 do nothing and render an empty buffer; any value other than 1 to 5 shows
        // the confirmation page.
        switch (rpMode) {
            case 1:
            case 2:
            case 3:
                break;
            // Case 4 has no statements and no break, so it falls through to case 5 and both modes
            // run the revert handling.
            case 4:


            case 5:
                try {
                    String revert = getParamString(request, "revert");
                    // Without a revert parameter nothing is changed and the page renders empty.
                    if (isNotNullString(revert)) {
                        // Resubmission is checked before any read or write. logSubmission is
                        // called inside the same transaction just before commit, so the two
                        // bracket each posted form.
                        checkResubmission(request, database, userContext);
                        recordID = getHtmlEscapedParam(request, "ID");
                        if (isBlank(recordID)) {
                            throwException("Record Not Found");
                        }
                        Map<String, String> filters = new HashMap<String, String>();
                        filters.put("ID", recordID);
                        // User id 1 is not limited to a location; every other user can only reach
                        // returns at their own location.
                        if (userContext.getUserId() != 1) {
                            filters.put("LocationID", userContext.getLocationId() + "");
                        }

                        QueryResult rs = database.executeQuery("SELECT " + SqlQueries.buildRawMaterialReturnQuery(filters));
                        // The return value of next() is not tested; the blank-ID check that
                        // follows is what decides whether the record exists.
                        rs.next();
                        if (isBlank(rs.getString("ID"))) {
                            throwException("The Specified  Record Not Found");
                        }
                        // Stock id and quantity are read before the transaction begins, because
                        // both are needed for the stock update that precedes the delete.
                        int stockID = rs.getInt("StockID");
                        double qty = rs.getDouble("Qty");
                        // Inside the transaction the stock row first gets the quantity back and
                        // its DateOfChange set to the date part of the return's DateTime; only
                        // then is the return row deleted. For example, 20 units in stock plus a
                        // returned 5 gives 25.
                        database.begin();
                        //revert stock
                        database.executeUpdate("UPDATE "
                                + "`stocks_rawm` "
                                + "SET `UnitsInStock` = `UnitsInStock`+(" + qty + ") "
                                + ",`DateOfChange`=date('" + rs.getString("DateTime") + "')"
                                + " WHERE `ID` =" + stockID + " ");
                        //delete
                        database.executeUpdate("delete from  `stocks_rawm_returned` where `ID`=" + rs.getInt("ID") + "");
                        // Reverses the journal written for this return. The record id and account
                        // number 30 are the same values RawMStockIntakeReturnOutwardServlet passes
                        // to createJournal when it registers the return.
                        AccountBasePage.reverseJournal(database, userContext, 0, parseIntSafe(recordID), 30);
                        logSubmission(request, database, userContext);
                        // A failed commit throws with the database's last error, so the activity
                        // log and notice below are written only after a successful commit.
                        if (!database.commit()) {
                            throwError(database.getLastError());
                        }
                        // The activity entry and the notice both repeat the record id, quantity,
                        // material and stock id.
                        logActivity(request, userContext, database, translate2(userContext, "Reverted") + " " + translate2(userContext, "Returned") + "-" + translate2(userContext, "Stock") + "-" + translate2(userContext, "Record") + " ID:" + recordID + " " + translate2(userContext, "Qty") + ": " + qty + " " + translate2(userContext, userContext.getMaterialLabel()) + ": " + rs.getString("Material") + " " + translate2(userContext, "of") + " " + translate2(userContext, "Stock") + " " + translate2(userContext, "Record") + ": " + stockID + "");
                        userContext.setNotice("Canceled/Reverted  Returned-Stock-Record ID:" + recordID + " Qty: " + qty + " Material:" + rs.getString("Material") + " of  Stock Record: " + stockID + "");

                    }

                } catch (SQLException se) {
                    // SQL failures are logged with the last query; any other exception, such as
                    // the not-found cases, becomes the user's error.
                    logSqlError(database.getLastQuery(), se, userContext, getServletName());
                } catch (Exception ee) {
                    userContext.setError(ee.getMessage());
                }
                break;
            default:
                // This view reads the ID sanitized, whereas the revert path above reads it
                // HTML-escaped.
                recordID = getSanitizedParam(request, "ID");
                if (isBlank(recordID)) {
                    throwException(" Record Not Found");
                }
                Map<String, String> filters = new HashMap<String, String>();
                filters.put("ID", recordID);
                if (userContext.getUserId() != 1) {
                    filters.put("LocationID", userContext.getLocationId() + "");
                }

                String query = "SELECT " + SqlQueries.buildRawMaterialReturnQuery(filters);
                QueryResult rs = database.executeQuery(query);
                // Prints the built query to standard output before it is read.
                System.out.println(query);
                rs.next();
                // As in the revert path, a blank ID column is what marks the record as not found.
                if (isBlank(rs.getString("ID"))) {
                    throwException("The Specified Record Not Found");
                }
                // Lists the return's details so the user can confirm them before reverting.
                appendString(pageBuffer,
                        "<table class=\"table table-condensed table-striped\">"
                        + "<tbody>"
                        + "<tr><td>"
                        + translateLabel(userContext, "Record ID")
                        + ": </td><td>" + rs.getString("ID") + "</td></tr>"
                        + "<tr><td>"
                        + translateLabel(userContext, "Stock ID")
                        + ": </td><td>" + rs.getString("StockID") + "</td></tr>"
                        + "<tr><td>"
                        + userContext.getMaterialLabel()
                        + ": </td><td>" + rs.getString("Material") + "</td></tr>"
                        + "<tr><td>"
                        + userContext.getWareHouseLabel()
                        + ":</td><td>" + rs.getString("WareHouse") + "</td></tr>"
                        + "<tr><td>"
                        + userContext.getSupplierLabel()
                        + ":</td><td>" + rs.getString("Supplier") + "</td></tr>"
                        + "<tr><td>"
                        + userContext.getOfficeLocationLabel()
                        + ":</td><td>" + rs.getString("OfficeLocation") + "</td></tr>"
                        + "<tr><td>" + translateLabel(userContext, "Quantity") + ": </td><td>" + formatNumber(rs.getDouble("Qty"), 2) + "</td></tr>"
                        + "<tr><td>" + translateLabel(userContext, "Remarks") + ": </td><td>" + rs.getString("Remarks") + "</td></tr>"
                        + "</tbody>"
                        + "</table>"
                );

                // The callout tells the user that the supplier debit note from the original return
                // stays in place and that a credit journal may be needed to balance the supplier's
                // account.
                appendString(pageBuffer, "<div class=\"callout callout-info\">"
                        + translateLabel(userContext, "Note that the")
                        + " " + userContext.getSupplierLabel() + " "
                        + translateLabel(userContext, "DEBIT")
                        + " "
                        + userContext.getFundNoteLabel()
                        + " "
                        + translateLabel(userContext, "entry  registered when this stock  was returned will not be updated. To balance the")
                        + " "
                        + userContext.getSupplierLabel()
                        + "'s account, you may have to write a CREDIT  journal for the "
                        + userContext.getSupplierLabel()
                        + "</div>");

                // The form carries rpMode 4, so together with revert=1 and the record ID it sends
                // the next request into the fall-through revert path.
                appendString(pageBuffer,
                        "<form method=\"post\" rpMode=\"4\"  targetcontainer=\"1\"  >");
                // writeHiddenTokens adds the script's hidden fields ahead of the record fields.
                writeHiddenTokens(pageBuffer, scriptName, userContext);
                appendString(pageBuffer,
                        "<input  type=\"hidden\" name=\"ID\" value=\"" + rs.getString("ID") + "\"/>"
                        + "     <input  type=\"hidden\" name=\"revert\" value=\"1\"/>"
                        + "<input type=\"submit\" class=\"btn btn-primary\" name=\"submit\" value=\"Revert\"    />"
                        + "</form>");
                break;
        }//eof switch

        // The title is the same for every mode; the buffer is empty in modes 1 to 3 and after a
        // revert.
        renderResponse(request, response, database, userContext, translateLabel(userContext, "Cancel  Returned-Stock Record"), pageBuffer, rpMode);
    }

    /**
     * @return servlet description
     */
    @Override
    public String getServletInfo() {
        return "Servlet/Page RawM_StockIntakeReturnOutwardDel";
    }
}
