/*
 * Edits a raw material stock item that already sits in a bin. When rpMode is 4 or 5, the code
 * saves a new total quantity, asset flag and remarks for the bin row. Any rpMode other than 1 to 5
 * renders a form prefilled from that bin row. The save compares the submitted quantity with the
 * stored one and moves only the difference between the main stock row and the bin row, inside one
 * database transaction. Both branches write their HTML into one buffer, which renderResponse emits
 * at the end; errors raised while saving become a user error message.
 */
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet(name = "RawM_StockBinEdit", urlPatterns = {"/RawM_StockBinEdit", "/RawM_StockBinEdit.jsp"})
public class RawMStockBinEditServlet extends BankedCashServlet {

    @Override
    public void processRequest(HttpServletRequest request, HttpServletResponse response, MySqlDatabase db, UserContext user) {
        // The page setup and the check for module 168 run before any parameter is read or any
        // query is issued.
        renderPage(request, response, user, db);
        hasModuleAccess(request, user, db, "168", true);

        String scriptName = getScriptName(request);
        String query = "";
        StringBuilder output = new StringBuilder();
        // rpMode picks the branch: 1 to 3 add nothing to the output, 4 and 5 save the edit, and
        // any other value shows the edit form.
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
                    // Configuration loads inside the try, so a failure here is reported the same
                    // way as a validation error.
                    loadConfiguration(request, db, user);

                    //Fetch Parameters(Escaped)
                    String entityId = getHtmlEscapedParam(request, "ID");
                    String remarks = getHtmlEscapedParam(request, "Remarks");
                    String isAsset = getHtmlEscapedParam(request, "IsAsset");
                    // Qty is the new total for the bin, not an amount to add; the delta is worked
                    // out further down.
                    double quantity = getAbsDoubleValue(request, "Qty");

                    //Basic Data Validation
                    if (isBlank(entityId)) {
                        throwException("Stock Record Not Found");
                    }
                    if (isBlank(remarks)) {
                        throwException("Remarks not provided");
                    }
                    if (quantity <= 0) {
                        throwException("Quantity  not provided");
                    }
                    // the ID goes unquoted into the bin update, so only digits are accepted
                    if (!isBlank(entityId) && !entityId.matches("\\d+")) {
                        throwException("Stock Record Not Found");
                    }
                    // IsAsset is stored as a flag, anything but 1 counts as 0
                    isAsset = "1".equals(isAsset) ? "1" : "0";
                    //retrieve bin stock details
                    Map<String, String> cnd = new HashMap<>();
                    cnd.put("ID", entityId + "");
                    // User ID 1 can reach bins of every location; anyone else is limited to their
                    // own location, so another location's bin is reported as not found.
                    if (user.getUserId() != 1) {
                        cnd.put("LocationID", "" + user.getLocationId());
                    }
                    query = "SELECT " + SqlQueries.buildRawMaterialBinQuery(cnd);
                    QueryResult bin = db.executeQuery(query);
                    // Only the first row is read, and its ID column is checked below to detect a
                    // missing record.
                    bin.next();
                    if (isBlank(bin.getString("ID"))) {
                        throwException("The Specified Bin Stock Record Not Found");
                    }
                    //retrieve main stock details
                    int mainStockId = bin.getInt("StockID");
                    cnd.clear();
                    // The map is cleared and reused for the main stock lookup, which always
                    // filters by the user's location, even for user ID 1.
                    if (isValidId(mainStockId)) {
                        cnd.put("StockID", mainStockId + "");
                    }
                    cnd.put("LocationID", "" + user.getLocationId());
                    query = "SELECT " + SqlQueries.buildRawMaterialStockQuery(cnd);
                    QueryResult stock = db.executeQuery(query);
                    stock.next();
                    if (isBlank(stock.getString("ID"))) {
                        throwException("The Specified Stock Record Not Found");
                    }
                    //get Additional change in quantity to be effected
                    double quantityChange = quantity - bin.getDouble("Qty");

                    //check if the main stock has quantity for removal 
                    if (quantityChange > 0 && (stock.getDouble("UnitsInStock") - quantityChange) < 0) {
                        throwException("The Specified Stock does not have up to the specified additional Quantity:" + quantityChange + " for transfer. It has: " + stock.getString("UnitsInStock") + " Units");
                    }
                    // The transaction starts only after every check has passed, so rejected input
                    // issues no update.
                    db.begin();
                    //remove the $quantityChange from main stock
                    if (quantityChange != 0) {
                        // DateOfChange takes the date part of the bin row's DateTime, not the
                        // current time.
                        query = "UPDATE `stocks_rawm` SET `UnitsInStock` = `UnitsInStock`-(" + quantityChange + ") ,"
                                + "`DateOfChange`=date('" + bin.getString("DateTime") + "')"
                                + " WHERE `ID` =" + mainStockId + " ";
                        db.executeUpdate(query);
                    }
                    //Update Bin
                    query = ("update `stocks_rawm_bin` "
                            + "set `Qty`=`Qty`+(" + quantityChange + ")"
                            + ",`IsAsset` ='" + isAsset + "'"
                            + ",`Remarks`= '" + escapeSqlLiteral(remarks) + "'"
                            + " where `ID`=" + entityId);
                    db.executeUpdate(query);

                    //log
                    logSubmission(request, db, user);
                    // A failed commit is reported through throwError with the database's last
                    // error.
                    if (!db.commit()) {
                        throwError(db.getLastError());
                    }
                    // The activity log and the notice are written only after a successful commit.
                    logActivity(request, user, db, translate2(user, "Edited") + " " + translate2(user, "Stock") + " " + translate2(user, "in") + " " + translate2(user, "Bin") + " ID:" + entityId + " , " + bin.getString("Material")
                            + " " + translate2(user, "of") + " " + translate2(user, "Stock") + " " + translate2(user, "Record") + ": " + mainStockId + "");
                    user.setNotice("Edited: Stock in Bin ID:" + entityId + " , " + bin.getString("Material") + " of  Stock Record:" + mainStockId + "");
                } catch (SQLException sqlex) {
                    // SQL errors are logged together with the last query. Any other exception,
                    // including the messages from throwException, becomes the user error, and the
                    // current query is written to the debug log.
                    logSqlError(db.getLastQuery(), sqlex, user, getServletName());
                } catch (Exception ex) {
                    user.setError(ex.getMessage());
                    debugLog(user, query);
                }
                // appendReply adds the notice or error to the output whichever way the save ended.
                appendReply(output, user, null);
                break;
            default:
                // The form branch loads the bin row with the same location rule as the save.
                String entityId = getSanitizedParam(request, "ID");
                Map<String, String> searchCnd = new HashMap<>();
                searchCnd.put("ID", entityId + "");
                if (user.getUserId() != 1) {
                    searchCnd.put("LocationID", "" + user.getLocationId());
                }
                QueryResult alterStock = db.executeQuery("SELECT " + SqlQueries.buildRawMaterialBinQuery(searchCnd));

                alterStock.next();
                if (isBlank(alterStock.getString("ID"))) {
                    throwException("The Specified Bin Stock Record Not Found");
                }

                // FORM Start --Action button
                writeDataEntryForm(output, user, scriptName, new String[]{
                    "rpMode", "5"});

                // Info UI table
                appendString(output, "<table class=\"table table-condensed table-striped\"><tbody>"
                        + "<tr><td>" + translateLabel(user, "Stock ID") + "</td><td>" + alterStock.getString("StockID") + "</td></tr>"
                        + "<tr><td>" + user.getMaterialLabel() + "</td><td>" + alterStock.getString("Material") + "</td></tr>"
                        + "<tr><td>" + user.getSupplierLabel() + "</td><td>" + alterStock.getString("Supplier") + "</td></tr>"
                        + "<tr><td>" + user.getWareHouseLabel() + "</td><td>" + alterStock.getString("WareHouse") + "</td></tr>"
                        + "<tr><td>" + user.getOfficeLocationLabel() + "</td><td>" + alterStock.getString("OfficeLocation") + "</td></tr>"
                        + "</tbody>"
                        + "</table>");

                // A stored IsAsset of 1 checks the asset radio; any other value checks the
                // liability radio, so exactly one is preselected.
                String isAsset = "", isLiability = "";
                if (alterStock.getInt("IsAsset") == 1) {
                    isAsset = "checked";
                } else {
                    isLiability = "checked";
                }

                appendString(output, "      <hr class=\"clear\" width=\"100%\" />\n");
                renderReadonlyInput(output, user, "ID", alterStock.getString("ID"), "Record ID", scriptName + "_ID");
                // Qty is prefilled with the current bin quantity to two decimals, because the save
                // treats the submitted value as the new total.
                renderDecimalInput(output, user, "Qty", formatNumber(alterStock.getDouble("Qty"), 2), translateLabel(user, "Quantity to transfer"), true);
                writeFormGroupField(output, user, "Stock Value", ""
                        + "     <input name=\"IsAsset\"   rbig=\"1\" type=\"radio\" value=\"1\" " + isAsset + " />Is Asset(Can still be sold later)\n"
                        + "     <br/>\n"
                        + "     <input name=\"IsAsset\"   rbig=\"1\" type=\"radio\"  value=\"0\" " + isLiability + " />Is Liability(Totally Damaged)\n"
                );

                renderTextArea(output, user, "Remarks", alterStock.getString("Remarks"), translateLabel(user, "Remarks"), null, true, new String[]{"rows", "2", "maxlength", "250"});

                writeDefaultFormControls(output, user, scriptName);
                break;
        }
        // renderResponse runs for every rpMode, including 1 to 3, whose output stays empty.
        renderResponse(request, response, db, user,
                translateLabel(user, "Edit") + " " + user.getWareHouseLabel() + " " + translateLabel(user, "Bin Stock Item"),
                output, resourcePermission);
    }

    @Override
    public String getServletInfo() {
        return "Servlet/Page RawM_StockBinEdit";
    }

    // Backslashes are doubled and single quotes are doubled, e.g. O'Brien\ becomes O''Brien\\;
    // null is returned unchanged.
    private static String escapeSqlLiteral(String value) {
        if (value == null) {
            return null;
        }
        return value.replace("\\", "\\\\").replace("'", "''");
    }

}
