/*
 * Moves part of a raw material stock record into a bin. The form branch shows the stock record's
 * details with inputs for quantity and remarks. The submit branch (rpMode 4 or 5) subtracts the
 * quantity from the stock row, inserts a new bin row priced from that stock row, and books a
 * journal entry for its value, all in one transaction. After the commit it logs the activity and
 * notifies users; failures become a user error shown through appendReply.
 */
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet(name = "RawM_StockBinReg", urlPatterns = {"/RawM_StockBinReg", "/RawM_StockBinReg.jsp"})
public class RawMStockBinTransferServlet extends BankedCashServlet {

    @Override
    public void processRequest(HttpServletRequest request, HttpServletResponse response, MySqlDatabase db, UserContext user) {
        renderPage(request, response, user, db);
        hasModuleAccess(request, user, db, "168", true);

        String scriptName = getScriptName(request);
        String query = "";
        StringBuilder output = new StringBuilder();
        // The form below posts rpMode 4, which takes the submit branch; any other value apart from
        // 1 to 3 shows the form.
        int resourcePermission = getIntParam(request, "rpMode");
        switch (resourcePermission) {
            case 1:
                break;
            case 2:
                break;
            case 3:
                break;
            case 4:
            case 5:
                try {
                    loadConfiguration(request, db, user);

                    //Fetch Parameters(Escaped)
                    String stockId = getHtmlEscapedParam(request, "SUID");
                    String remarks = getHtmlEscapedParam(request, "Remarks");
                    // Every bin row created here is flagged 0; the bin edit page can change the
                    // flag later.
                    String isAsset = "0";
                    double quantity = getAbsDoubleValue(request, "Qty");

                    //Basic Data Validation
                    if (isBlank(stockId)) {
                        throwException("Stock Record Not Found");
                    }
                    if (isBlank(remarks)) {
                        throwException("Remarks not provided");
                    }
                    if (quantity <= 0) {
                        // A zero quantity is rejected, which also keeps the subtraction below from
                        // taking a negative amount.
                        throwException("Quantity to be transferred not provided");
                    }
                    // the stock ID goes unquoted into the stock update, so only digits are accepted
                    if (!isBlank(stockId) && !stockId.matches("\\d+")) {
                        throwException("Stock Record Not Found");
                    }

                    Map<String, String> cnd = new HashMap<>();
                    if (isNotBlank(stockId)) {
                        cnd.put("StockID", stockId);
                    }
                    // Access ID 102 lifts the location filter; without it only stock at the user's
                    // own location is found.
                    if (!user.hasAccessId(102)) {
                        cnd.put("LocationID", "" + user.getLocationId());
                    }
                    query = "SELECT " + SqlQueries.buildRawMaterialStockQuery(cnd);
                    //Get the QueryResult for last stock value
                    QueryResult lastStock = db.executeQuery(query);
                    lastStock.next();

                    if (isBlank(lastStock.getString("ID"))) {
                        throwException("The Specified Stock Record Not Found");
                    }
                    //check if the main stock has quantity for removal 
                    if ((lastStock.getDouble("UnitsInStock") - quantity) < 0) {
                        throwException("The Specified Stock does not have up to the specified Quantity:" + quantity + " for transfer. It has: " + lastStock.getString("UnitsInStock") + " Units");
                    }
                    // The transaction starts only after the checks, so rejected input changes
                    // nothing.
                    db.begin();
                    //remove the $quantity from main stock
                    query = "UPDATE `stocks_rawm` SET `UnitsInStock` = `UnitsInStock`-" + quantity + " "
                            + " WHERE `ID` =" + stockId + " ";
                    db.executeUpdate(query);

                    //Add to Bin
                    query = "INSERT INTO `stocks_rawm_bin` set `ID` =seq_next_val('stocks_rawm_bin')"
                            + ",`StockID`= '" + stockId + "'"
                            + ",`DateTime`=UTC_TIMESTAMP() "
                            + ",`DateTime_`=UTC_TIMESTAMP() "
                            + ",`Qty`= '" + quantity + "'"
                            + ",`UnitCostPrice`='" + lastStock.getString("UnitCostPrice") + "'"
                            + ",`Currency`='" + lastStock.getInt("Currency") + "'"
                            + ",`ToGCRate` ='" + lastStock.getString("ToGCRate") + "'"
                            + ",`IsAsset` ='" + isAsset + "'"
                            + ",`Remarks`= '" + escapeSqlLiteral(remarks) + "'"
                            + ",`UserID`='" + user.getUserId() + "'";

                    db.executeUpdate(query);
                    //Fetch the inserted ID to reference in the Journal
                    int transactionID = db.getLastSequenceInsertId();
                    //For Journal 
                    AccountBasePage.createJournal(db, user, transactionID, 31, quantity * lastStock.getDouble("UnitCostPrice") * lastStock.getDouble("ToGCRate"), getUtcDateString(),
                            translate2(user, "Damaged Stock Transfered to Bin") + " " + translate2(user, "with") + " ID:" + transactionID);

                    //log
                    logSubmission(request, db, user);
                    if (!db.commit()) {
                        throwError(db.getLastError());
                    }
                    // The activity text is built once after the commit and used for both the log
                    // and the notification.
                    String activity = translate2(user, "Transferred") + " " + quantity + " " + translate2(user, "units") + " " + translate2(user, "of") + " " + lastStock.getString("RawMaterial") + " " + translate2(user, "from") + " " + translate2(user, "Stock") + " " + translate2(user, "Record") + ": " + stockId + " "
                            + translate2(user, "to") + " " + translate2(user, "Bin");
                    logActivity(request, user, db, activity);
                    notifyUsers(user, db, 14, activity);

                    user.setNotice("Transferred: " + quantity + " Units of :" + lastStock.getString("RawMaterial") + " from Stock Record:" + stockId + " To Bin");
                } catch (SQLException sqlex) {
                    // SQL errors are logged with the last query; any other exception, including
                    // validation messages, becomes the user error and the query goes to the debug
                    // log.
                    logSqlError(db.getLastQuery(), sqlex, user, getServletName());
                } catch (Exception ex) {
                    user.setError(ex.getMessage());
                    debugLog(user, query);
                }
                // appendReply writes the notice or error into the output for either outcome.
                appendReply(output, user, null);
                break;
            default:
                // ID takes precedence; SUID is used only when ID is blank.
                String stockId = getSanitizedParam(request, "ID");
                if (isBlank(stockId)) {
                    stockId = getHtmlEscapedParam(request, "SUID");
                }
                Map<String, String> cnd = new HashMap<>();
                cnd.put("StockID", stockId);
                if (!user.hasAccessId(102)) {
                    cnd.put("LocationID", "" + user.getLocationId());
                }
                QueryResult stockItem = db.executeQuery("SELECT " + SqlQueries.buildRawMaterialStockQuery(cnd));
                stockItem.next();

                // The unit cost row is shown only to users with access ID 243.
                int showCost = 0;
                if (user.hasAccessId(243)) {
                    showCost = 1;
                }
                // FORM Start --Action button
                writeDataEntryForm(output, user, scriptName, new String[]{
                    "rpMode", "4"});
                appendString(output, "<div class=\"callout callout-info\">" + user.getWareHouseLabel() + " Bin stores Stock that are either damaged, spoilt, unusable, to be returned to factory/manufacturer, to be recycled  etc.</div>");
                // Detail UI table
                appendString(output, "<table class=\"table table-condensed table-striped\"><tbody>"
                        + "<tr><td>" + user.getSupplierLabel() + "</td><td>" + stockItem.getString("Supplier") + "</td></tr>"
                        + "<tr><td>" + user.getMaterialLabel() + "</td><td>" + stockItem.getString("RawMaterial") + "</td></tr>"
                        + "<tr><td>" + translateLabel(user, "Units In Stock") + "</td><td>" + formatNumber(stockItem.getDouble("UnitsInStock"), 2) + "</td></tr>"
                        + (showCost == 1 ? "<tr><td>" + translateLabel(user, "Unit Cost Price") + "</td><td>" + user.getCurrencyEntityById(stockItem.getInt("Currency")) + " " + formatNumber(stockItem.getDouble("UnitCostPrice"), 2) + "</td></tr>" : "")
                        + "<tr><td>" + user.getWareHouseLabel() + "</td><td>" + stockItem.getString("WareHouse") + "</td></tr>"
                        + "<tr><td>" + user.getOfficeLocationLabel() + "</td><td>" + stockItem.getString("OfficeLocation") + "</td></tr>"
                        + "</tbody>"
                        + "</table>");
                appendString(output, "<hr class=\"clear\" width=\"100%\" />");

                // SUID is rendered read-only, so the submitted stock ID is the one displayed.
                renderReadonlyInput(output, user, "SUID", stockItem.getString("ID"), "Stock ID", scriptName + "_ID");
                // Quantity and remarks start empty because each transfer creates a new bin row.
                renderDecimalInput(output, user, "Qty", "", translateLabel(user, "Quantity to transfer"), true);
                renderTextArea(output, user, "Remarks", "", translateLabel(user, "Remarks"), null, true, new String[]{"rows", "2", "maxlength", "250"});
                // FORM END
                writeDefaultFormControls(output, user, scriptName);
                break;
        }
        // renderResponse runs for every rpMode, with empty output for 1 to 3.
        renderResponse(request, response, db, user,
                translateLabel(user, "Transfer Stock to " + user.getWareHouseLabel() + "  Bin"), output, resourcePermission);
    }

    @Override
    public String getServletInfo() {
        return "Servlet/Page StockTransferBin";
    }

    // Doubles backslashes and single quotes for use inside a quoted SQL literal, e.g. it's becomes
    // it''s; null is returned unchanged.
    private static String escapeSqlLiteral(String value) {
        if (value == null) {
            return null;
        }
        return value.replace("\\", "\\\\").replace("'", "''");
    }

}
