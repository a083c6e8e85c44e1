/*
 * Transfers a quantity of a product stock record to another warehouse, requiring remarks and
 * optionally copying prices to the destination. The default mode reads the source stock and
 * renders a form that posts back with rpMode 4. On submission it first runs the resubmission
 * check, then validates the inputs, the available quantity, the destination's location and that
 * the two warehouses differ. Inside a transaction it locks the source row and checks the quantity
 * again. It then updates or creates the destination record, decrements the source, inserts a
 * stocktransfer row and commits. The notice includes a link that opens the new transfer record for
 * printing.
 */
import java.sql.SQLException;
import java.util.HashMap;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Answers on both the plain path and the .jsp path.
 */
@WebServlet(name = "StockTransfer", urlPatterns = {"/StockTransfer", "/StockTransfer.jsp"})
public class StockTransferServlet extends BankedCashServlet {

    @Override
    public void processRequest(HttpServletRequest request, HttpServletResponse response, MySqlDatabase db,
            UserContext user) {
        renderPage(request, response, user, db);

        this.hasModuleAccess(request, user, db, "104", true);

        String scriptName = getScriptName(request);

        int rpMode = 0;
        QueryResult rs;
        String sql = "";
        StringBuilder sb = new StringBuilder();

        // rpMode 4 or 5 performs the transfer, 1 to 3 leave the body empty, and anything else,
        // including 0, renders the form.
        rpMode = getIntParam(request, "rpMode");

        switch (rpMode) {
            case 1:
            case 2:
            case 3: {

                break;
            }

            case 4:
            case 5: {
                try {
                    // The resubmission check runs before any parameter is read, so a rejected
                    // resubmission skips all of the work below.
                    checkResubmission(request, db, user);

                    String dateTransfered = "";
                    int updatePrices = 0;

                    dateTransfered = getZonedDateParam(request, user, "DateTransfered");

                    // The text parameters are HTML-escaped as they are read, so the remarks are
                    // stored in their escaped form.
                    String sUID = getHtmlEscapedParam(request, "SUID");
                    String pWIDID = getHtmlEscapedParam(request, "WareHouseID");
                    double qty = getAbsDoubleValue(request, "Qty");

                    String remarks = getHtmlEscapedParam(request, "Remarks");

                    // An unticked Updateprices box sends nothing and counts as 0; only the value 1
                    // triggers the price copy below.
                    if (isNotNullString(getParamText(request, "Updateprices"))) {
                        updatePrices = getAbsIntValue(request, "Updateprices");
                    } else {
                        updatePrices = 0;
                    }

                    if (isBlank(dateTransfered)) {
                        throwException("Date Transfered not provided");
                    }
                    if (isBlank(sUID)) {
                        throwException("Stock Record Not Found");
                    }

                    if (isBlank(pWIDID)) {
                        throwException("Destination  " + user.getWareHouseLabel() + "ID not provided");
                    }

                    // Trimming happens after the blank checks and before isNumericId, which
                    // rejects surrounding spaces.
                    sUID = sUID.trim();
                    pWIDID = pWIDID.trim();
                    if (!isNumericId(sUID)) {
                        throwException("Stock Record Not Found");
                    }
                    if (!isNumericId(pWIDID)) {
                        throwException("Invalid Destination  " + user.getWareHouseLabel() + " ID");
                    }

                    if (qty <= 0) {
                        throwException("Quantity to be transferred not provided");
                    }
                    if (isBlank(remarks)) {
                        throwException("Remarks not provided");
                    }

                    HashMap mpParams = new HashMap();
                    if (isNotBlank(sUID)) {
                        mpParams.put("StockID", sUID);
                    }
                    // Without access 102 the source lookup is limited to the user's own location.
                    if (!user.hasAccessId(102)) {
                        mpParams.put("LocationID", "" + user.getLocationId());
                    }
                    sql = "SELECT " + SqlQueries.buildStockQuery(mpParams);
                    rs = db.executeQuery(sql);

                    rs.next();

                    if (isBlank(rs.getString("ID"))) {
                        throwException("The Specified Stock Record Not Found");
                    }

                    // This early check gives a quick error before any transaction starts; the
                    // binding check is repeated under a row lock further down.
                    if (rs.getDouble("UnitsInStock") - qty < 0) {
                        throwException("The Specified Stock does not have up to the specified Quantity:" + qty + " for transfer. It has: " + rs.getString("UnitsInStock") + " Units");
                    }

                    // Without access 100 the destination warehouse's LocationID must match the
                    // user's location.
                    if (!user.hasAccessId(100)) {
                        sql = "select `LocationID` from `warehouses` where `ID`='" + pWIDID + "'";

                        QueryResult rsw = db.executeQuery(sql);
                        rsw.next();

                        int stlid = rsw.getInt("LocationID");
                        if (stlid != user.getLocationId()) {
                            throwException("Selected Destination  " + user.getWareHouseLabel() + " is not in your " + user.getOfficeLocationLabel());
                        }
                    }

                    HashMap mpWarehouse = new HashMap();
                    mpWarehouse.put("WareHouseID", pWIDID);
                    sql = "select " + SqlQueries.buildWarehouseSelect(mpWarehouse);

                    QueryResult rswd = db.executeQuery(sql);
                    rswd.next();

                    String destWarehouseName = "";
                    String locationd = "";
                    destWarehouseName = rswd.getString("Name");
                    locationd = rswd.getString("OfficeLocation");

                    // Source and destination are compared as strings without regard to case, after
                    // the destination lookup so the message can name it.
                    if (equalsIgnoreCaseNullable(rs.getString("WID"), pWIDID)) {
                        throwException("Source  " + user.getWareHouseLabel() + ": " + rs.getString("WareHouse") + " is the same with destination " + user.getWareHouseLabel() + ":" + destWarehouseName);

                    }

                    int sDID = 0;

                    // The lock, both stock updates and the transfer insert belong to this
                    // transaction, which is committed together with the submission log.
                    db.begin();

                    // FOR UPDATE locks the source row until the commit, so a concurrent transfer
                    // from the same stock waits. For example, with 10 units and two requests of 6,
                    // the second one reads 4 after the first commits and is rejected.
                    QueryResult rsl = db.query("select `UnitsInStock` from `stocks` where `ID`=? FOR UPDATE", sUID);
                    rsl.next();
                    if (rsl.getDouble("UnitsInStock") - qty < 0) {
                        throwException("The Specified Stock does not have up to the specified Quantity:" + qty + " for transfer. It has: " + rsl.getString("UnitsInStock") + " Units");
                    }

                    // A destination record is matched on the same product (PID) in the target
                    // warehouse.
                    sql = "select `ID`,`Currency` from `stocks` where `PID`=" + rs.getString("PID") + " and `WID`=" + pWIDID + "";
                    QueryResult rsc = db.executeQuery(sql);
                    try {

                        rsc.next();

                        if (isBlank(rsc.getString("ID"))) {
                            // The exception only signals that the destination has no record for
                            // this product; the catch below inserts one. Any other exception
                            // raised in this block also leads to the insert.
                            throwException("No record found");
                        } else {
                            sDID = rsc.getInt("ID");
                            sql = "UPDATE `stocks` SET `UnitsInStock` = `UnitsInStock`+" + qty + "";
                            // With Updateprices=1 the destination takes over the source's cost
                            // price, selling price, currency and rate; otherwise only its units
                            // increase.
                            if (updatePrices == 1) {
                                sql += ",`UnitCostPrice` =" + rs.getDouble("UnitCostPrice") + " ";
                                sql += ",`SellingPrice` =" + rs.getDouble("SellingPrice") + " ";

                                sql += ",`Currency` ='" + rs.getInt("Currency") + "' ";
                                sql += ",`ToGCRate` =" + rs.getDouble("ToGCRate") + " ";

                            }

                            sql += " WHERE `ID` =" + sDID + " ";
                            db.executeUpdate(sql);
                        }
                    } catch (Exception e) {
                        // no stock record for this product in the destination yet: create one
                        sql = "INSERT INTO `stocks` ( `ID` , `PID` , `WID` , `UnitsInStock` , `UnitCostPrice` , `SellingPrice` , `Currency` , `ToGCRate` , `LastSID` , `LastStockDate` , `ReOderLevel`, `SupplierID` ) ";

                        sql += "VALUES ( NULL , '" + rs.getString("PID") + "', " + "'" + pWIDID + "', " + "" + qty + ", " + "" + rs.getDouble("UnitCostPrice") + ", " + "" + rs.getDouble("SellingPrice") + ", " + "'" + rs.getInt("Currency") + "', " + "" + rs.getDouble("ToGCRate") + ", " + "NULL, " + (isBlank(rs.getString("LastStockDate")) ? "NULL, " : "'" + rs.getString("LastStockDate") + "', ") + "'" + rs.getString("ReOderLevel") + "', " + "'" + rs.getString("SupplierID") + "'" + " )";

                        db.executeUpdate(sql);
                        sDID = db.getLastInsertId();

                    }

                    // The source is reduced only after the destination has been credited, within
                    // the same locked transaction.
                    sql = "UPDATE `stocks` SET `UnitsInStock` = `UnitsInStock`-" + qty + " " + " WHERE `ID` =" + sUID + " ";
                    db.executeUpdate(sql);

                    sql = "INSERT INTO `stocktransfer` ";
                    sql += "(`ID` ,`SSID` ,`DSID` ,`Qty` ,`Remarks`,`DateTransfered`,`DateTime` ,`DateTime_` ,`UserID`)";
                    sql += "VALUES (seq_next_val('stocktransfer') ,";
                    sql += " '" + sUID + "', " + "'" + sDID + "', " + "'" + qty + "',";
                    sql += "'" + remarks + "',";
                    sql += "'" + dateTransfered + "',";

                    sql += " UTC_TIMESTAMP() ,UTC_TIMESTAMP() ,";
                    sql += " '" + user.getUserId() + "'";
                    sql += "   )   ";
                    db.executeUpdate(sql);
                    // The sequence-generated ID of the transfer row is kept for the print link in
                    // the notice.
                    int recordId = db.getLastSequenceInsertId();
                    logSubmission(request, db, user);
                    if (!db.commit()) {
                        throwError(db.getLastError());
                    }

                    String activitymsg = translate2(user, "Transferred") + " " + qty + " " + translate2(user, "units") + " " + translate2(user, "of") + " :" + rs.getString("Product") + " " + translate2(user, "from") + " " + translate2(user, "Stock") + " " + translate2(user, "Record") + ":" + sUID + " " + translate2(user, "in") + " " + translate2(user, user.getWareHouseLabel()) + ": " + rs.getString("WareHouse") + " " + translate2(user, "of") + " " + translate2(user, user.getOfficeLocationLabel()) + ":" + rs.getString("OfficeLocation") + " " + translate2(user, "to") + " " + translate2(user, "Stock") + " " + translate2(user, "Record") + ": " + sDID + " " + translate2(user, "in") + " " + translate2(user, user.getWareHouseLabel()) + " ID:" + pWIDID + " " + destWarehouseName + " " + translate2(user, "of") + " " + translate2(user, user.getOfficeLocationLabel()) + " " + locationd;
                    logActivity(request, user, db, activitymsg);
                    // The same activity text is sent as a notification after being logged.
                    notifyUsers(user, db, 13, activitymsg);
                    user.setNotice("Transferred: " + qty + " Units of :" + rs.getString("Product") + "<br/>"
                            + "From Stock Record:" + sUID + " in "
                            + user.getWareHouseLabel() + ": " + rs.getString("WareHouse") + " of "
                            + user.getOfficeLocationLabel() + ":" + rs.getString("OfficeLocation") + "<br/>"
                            + "To Stock Record: " + sDID + " in " + user.getWareHouseLabel() + " ID:" + pWIDID + " "
                            + destWarehouseName + "<br/> of " + user.getOfficeLocationLabel() + " " + locationd + " successfully" + "<br/> "
                            + "<a  href='StockTransferPrint.jsp?_durl=1&ID=" + recordId + "'>" + translateLabel(user, "Open for Print") + "</a>");
                    rs.close();

                } catch (SQLException e) {
                    // SQL errors are logged with the last query; validation and other failures
                    // become the page error, and the pending SQL text is written to the debug log.
                    logSqlError(db.getLastQuery(), e, user, getServletName());
                } catch (Exception e) {
                    user.setError(e.getMessage());
                    debugLog(user, (Object) sql);
                }

                appendReply(sb, user, null);
            }
            break;

            default: {
                String sUID = "";
                // A posted ID takes priority over SUID; when both are blank, the query has no
                // StockID filter.
                sUID = getSanitizedParam(request, "ID");

                if (isBlank(sUID)) {
                    sUID = getHtmlEscapedParam(request, "SUID");

                }

                HashMap mpParams = new HashMap();
                if (isNotBlank(sUID)) {
                    mpParams.put("StockID", sUID);
                }
                if (!user.hasAccessId(102)) {
                    mpParams.put("LocationID", "" + user.getLocationId());
                }
                sql = "SELECT " + SqlQueries.buildStockQuery(mpParams);
                rs = db.executeQuery(sql);

                rs.next();
                int showprices = 0;
                // Access 243 adds the cost price row, while the selling price row is always shown.
                if (user.hasAccessId(243)) {
                    showprices = 1;
                }
                // The form posts back with rpMode 4, which leads to the transfer branch.
                writeDataEntryForm(sb, user, scriptName, new String[]{"rpMode", "4"});

                StringBuilder table = new StringBuilder();
                table.append("<table class=\"table table-condensed table-striped\"><tbody>");

                table.append("<tr><td>").append(user.getSupplierLabel()).append("</td><td>").append(rs.getString("Supplier")).append("</td></tr>");
                table.append("<tr><td>").append(user.getProductLabel()).append("</td><td>").append(rs.getString("Product")).append("</td></tr>");
                table.append("<tr><td>").append(translateLabel(user, "Units In Stock")).append("</td><td>").append(formatNumber(rs.getDouble("UnitsInStock"), 2)).append("</td></tr>");

                if (showprices == 1) {
                    table.append("<tr><td>").append(translateLabel(user, "Unit Cost Price")).append("</td><td>").append(user.getCurrencyEntityById(rs.getInt("Currency"))).append(" ").append(formatNumber(rs.getDouble("UnitCostPrice"), 2)).append("</td></tr>");
                }
                table.append("<tr><td>").append(translateLabel(user, "Selling Price")).append("</td><td>").append(user.getCurrencyEntityById(rs.getInt("Currency"))).append(" ").append(formatNumber(rs.getDouble("SellingPrice"), 2)).append("</td></tr>");
                table.append("<tr><td>").append(user.getWareHouseLabel()).append("</td><td>").append(rs.getString("WareHouse")).append("</td></tr>");
                table.append("<tr><td>").append(user.getOfficeLocationLabel()).append("</td><td>").append(rs.getString("OfficeLocation")).append("</td></tr>");
                table.append("</tbody>").append("</table>");
                appendString(sb, table.toString());

                appendString(sb, "<hr class=\"clear\" width=\"100%\" />");

                renderReadonlyInput(sb, user, "SUID", rs.getString("ID"), "Stock ID", scriptName + "_ID");

                renderDateDropdown(sb, user, "DateTransfered", "", "", translateLabel(user, "Date Transferred"), true);

                renderRequiredPopupPicker(sb, user, "warehousepicker", "WareHouseID", "Destination " + user.getWareHouseLabel(), new String[0]);

                renderDecimalInput(sb, user, "Qty", "", translateLabel(user, "Quantity"), true);

                // Remarks are required here and again on the server; the field allows at most 250
                // characters.
                renderTextArea(sb, user, "Remarks", "", translateLabel(user, "Remarks"), null, true, new String[]{"rows", "2", "maxlength", "250"});

                // The price-copy box starts unticked, so by default only the quantity moves.
                renderCheckboxWithScript(sb, user, "Updateprices", "1", "0", false, translateLabel(user, "Update destination stock-record's cost and selling price"), null, new String[0]);

                writeDefaultFormControls(sb, user, scriptName);

            }

        }
        renderResponse(request, response, db, user, translateLabel(user, user.getWareHouseLabel() + " Stock Transfer"), sb, rpMode);

    }

    // Returns true only for a non-null string made entirely of ASCII digits: "0042" passes, while
    // "", " 12" and "-3" fail. That is why callers trim first.
    private static boolean isNumericId(String value) {
        return value != null && value.matches("\\d+");
    }

    @Override
    public String getServletInfo() {
        return "Servlet/Page Sales_JournalWrite";
    }

}
