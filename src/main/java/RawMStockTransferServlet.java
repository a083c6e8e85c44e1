/*
 * Moves a quantity of one raw-material stock record into another warehouse. Without a mode it
 * reads the source stock and renders a form with the stock ID, date, destination picker and
 * quantity, posting back with rpMode 4. On submission it validates the inputs and checks that
 * enough units exist. It also checks that the destination belongs to the user's location, unless
 * access 100 applies, and that it differs from the source warehouse. One transaction then adds to
 * or creates the destination record, subtracts from the source and records the transfer. After the
 * commit it logs the activity, notifies users and sets a notice.
 */
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 *
 * RawMStockTransferServlet handles rawmaterial stock transfer
 **/

@WebServlet(name = "RawM_StockTransfer", urlPatterns = {"/RawM_StockTransfer", "/RawM_StockTransfer.jsp"})
public class RawMStockTransferServlet extends BaseServlet {

    @Override
    public void processRequest(HttpServletRequest request, HttpServletResponse response,
            MySqlDatabase db, UserContext uc) {
        
        this.renderPage(request, response, uc, db);
        /*Check if user has permission to access this module*/
        hasModuleAccess(request, uc, db, "132", true);

        String scriptName = getScriptName(request), sqlString = "";
        StringBuilder sb = new StringBuilder();

        // rpMode 4 or 5 performs the transfer, 1 to 3 leave the body empty, and anything else
        // renders the form.
        int pageMode = getIntParam(request, "rpMode");
        switch (pageMode) {
            case 1:
            case 2:
            case 3:
                break;
            case 5:
            case 4:
                try {
                    loadConfiguration(request, db, uc);
                    String dateTransfer;
                    String destWarehouse;
                    String sourceStock;
                    double qtyTrans;

                    // The inputs are checked for presence first and then for format, so the user
                    // sees a "not provided" message before a "not valid" one.
                    dateTransfer = getZonedDateParam(request, uc, "DateTransfered");
                    sourceStock = getParam(request, "SUID");
                    destWarehouse = getParam(request, "WareHouseID");
                    qtyTrans = getDoubleParam(request, "Qty");

                    if (isBlank(dateTransfer)) {
                        throwException("Date Transfered not provided");
                    }
                    if (isBlank(sourceStock)) {
                        throwException(uc.getMaterialLabel() + " Stock Record Not Found");
                    }
                    if (isBlank(destWarehouse)) {
                        throwException("Destination " + uc.getWareHouseLabel() + " ID not provided");
                    }
                    // Both IDs must be all digits, because they are concatenated into the SQL
                    // statements below.
                    if (!sourceStock.matches("\\d+")) {
                        throwException(uc.getMaterialLabel() + " Stock Record Not Found");
                    }
                    if (!destWarehouse.matches("\\d+")) {
                        throwException("Destination " + uc.getWareHouseLabel() + " ID not valid");
                    }
                    // A missing or zero quantity is rejected, as is a negative one, so the
                    // arithmetic below always moves units out of the source.
                    if (qtyTrans <= 0) {
                        throwException("Quantity to be transfered not provided");
                    }
                    Map<String, String> data = new HashMap<>();
                    data.put("StockID", sourceStock);
                    // Without access 130 the source lookup is limited to the user's location, and
                    // a record elsewhere shows up as not found.
                    if (!uc.hasAccessId(130)) {
                        data.put("LocationID", "" + uc.getLocationId());
                    }
                    // get src stock details so we can use in our checks
                    sqlString = "SELECT " + SqlQueries.buildRawMaterialStockQuery(data);
                    QueryResult qr = db.executeQuery(sqlString);
                    qr.next();
                    if (isBlank(qr.getString("ID"))) {
                        throwException("The Specified " + uc.getMaterialLabel() + " Stock Record Not Found");
                    }
                    // The available units must cover the request. For example, with 10 in stock, a
                    // request of 10 passes and leaves 0, while a request of 12 gives −2 and is
                    // rejected.
                    if ((qr.getDouble("UnitsInStock") - qtyTrans) < 0) {
                        throwException("The Specified " + uc.getMaterialLabel() + " Stock does not have up to the specified"
                                + " Quantity:" + qtyTrans + " for transfer. It has: " + qr.getString("UnitsInStock") + " Units");
                    }

                    // validate the destination warehouse is in the user's office unless the user may transfer anywhere
                    boolean allowed = false;
                    // Access 100 lets a user transfer to any warehouse; otherwise the
                    // destination's LocationID must equal the user's location.
                    if (uc.hasAccessId(100)) {
                        allowed = true;
                    } else {
                        // user can only transfer to a warehouse of their own office
                        sqlString = "select `LocationID` from `warehouses` where `ID`='" + destWarehouse + "'";
                        QueryResult qresult = db.executeQuery(sqlString);
                        qresult.next();
                        if (qresult.getInt("LocationID") == uc.getLocationId()) {
                            allowed = true;
                        }
                    }
                    if (!allowed) {
                        throwException("Selected Destination " + uc.getWareHouseLabel() + " is not in your " + uc.getOfficeLocationLabel());
                    }
                    // destWarehouse:{ID,Name,OfficeLocation(name)}
                    Map<String, String> warehousedata = new HashMap<>();
                    warehousedata.put("WareHouseID",destWarehouse);
                    
                    // The destination's name and office are read only to build the messages below.
                    sqlString = "select "+SqlQueries.buildWarehouseSelect(warehousedata);
                    QueryResult qresult = db.executeQuery(sqlString);
                    qresult.next();
                    String destWarehouseName = qresult.getString("Name");
                    String destOffice = qresult.getString("OfficeLocation");

                    // Source and destination are compared as strings without regard to case. This
                    // check comes after the lookup above so the message can name both warehouses.
                    if (equalsIgnoreCaseNullable(qr.getString("WID"), destWarehouse)) {
                        throwException("Source  " + uc.getWareHouseLabel() + ": " + qr.getString("WareHouse") + " is the same with destination " + uc.getWareHouseLabel() + ":" + destWarehouseName);
                    }
                    // everything's ok...so process the transfer to the desired warehouse
                    // check if this raw material exists in the destination warehouse
                    // if it does, update the stock
                    db.begin();
                    // Everything from here until the commit happens in one transaction. newStockID
                    // ends up holding either the existing destination record or the newly inserted
                    // one.
                    int newStockID = 0;
                    // A destination record is matched on the same raw material (RID) in the target
                    // warehouse.
                    sqlString = "select `ID`,`Currency` from `stocks_rawm` "
                            + "where `RID`=" + qr.getString("RID") + " and `WID`=" + destWarehouse + "";

                    QueryResult qresult2 = db.executeQuery(sqlString);
                    try {
                        qresult2.next();
                        if (isBlank(qresult2.getString("ID"))) {
                            // The empty-message exception is only a signal: it sends control to
                            // the catch below, which creates the destination record. Any other
                            // exception raised in this block takes the same path.
                            throwException("");
                        } else {
                            newStockID = qresult2.getInt("ID");
                            // An existing destination record only gains units; its cost price,
                            // currency and rate stay as they were.
                            sqlString = "UPDATE `stocks_rawm` SET `UnitsInStock` = `UnitsInStock`+" + qtyTrans + "";
                            sqlString += " WHERE `ID` =" + newStockID + " ";
                            db.executeUpdate(sqlString);
                        }
                    } catch (Exception ex) {
                        // stock doesn't exist in new warehouse - create a new record for it
                        sqlString = "INSERT INTO `stocks_rawm` ( `ID` , `RID` , `WID` , "
                                + "`UnitsInStock` , `UnitCostPrice` , `Currency` , `ToGCRate` , "
                                + "`LastSID` , `LastStockDate` , `SupplierID` ) "
                                + "VALUES ( NULL , '" + qr.getString("RID") + "', " + "'" + destWarehouse + "', " + "" + qtyTrans
                                + ", " + "" + qr.getDouble("UnitCostPrice") + ", " + "'" + qr.getInt("Currency") + "', "
                                + "" + qr.getDouble("ToGCRate") + ", " + "NULL, " + "'" + qr.getString("LastStockDate") + "', " + "'" + qr.getString("SupplierID") + "'"
                                + " )";

                        db.executeUpdate(sqlString);
                        newStockID = db.getLastInsertId();

                    }
                    // now that we've transferred the stock, update the source stock
                    sqlString = "UPDATE `stocks_rawm` SET `UnitsInStock` = `UnitsInStock`-" + qtyTrans + " "
                            + " WHERE `ID` =" + sourceStock + " ";
                    db.executeUpdate(sqlString);

                    // now that we've transferred the stock, insert into stocktransfer_rawm
                    sqlString = "INSERT INTO `stocktransfer_rawm` (`ID` ,`SSID` ,`DSID` ,`Qty` ,`DateTransfered`,`DateTime` ,`DateTime_` ,`UserID`)"
                            + "VALUES (seq_next_val('stocktransfer_rawm') , "
                            + "'" + sourceStock + "', '" + newStockID + "', '" + qtyTrans + "',"
                            + "'" + dateTransfer + "', UTC_TIMESTAMP() ,UTC_TIMESTAMP() , '" + uc.getUserId() + "'   )   ";
                    db.executeUpdate(sqlString);

                    logSubmission(request, db, uc);
                    if (!db.commit()) {
                        throwError(db.getLastError());
                    }

                    // One message is built and reused for both the activity log and the user
                    // notification.
                    String xlogact = translate2(uc, "Transfered") + ": " + qtyTrans + " " + translate2(uc, "Units") + " " + translate2(uc, "of") + " :" + qr.getString("RawMaterial")
                            + " " + translate2(uc, "from") + " " + translate2(uc, uc.getMaterialLabel()) + " " + translate2(uc, "Stock") + " " + translate2(uc, "Record") + ":" + sourceStock + " " + translate2(uc, "in") + " "
                            + translate2(uc, uc.getWareHouseLabel()) + ": " + qr.getString("WareHouse") + " " + translate2(uc, "of") + " " + translate2(uc, uc.getOfficeLocationLabel()) + ":" + qr.getString("OfficeLocation") + ""
                            + " " + translate2(uc, "to") + " " + translate2(uc, uc.getMaterialLabel()) + " " + translate2(uc, "Stock") + " " + translate2(uc, "Record") + ": " + newStockID + " "
                            + translate2(uc, "in") + " " + translate2(uc, uc.getWareHouseLabel()) + " :" + destWarehouse + " " + destWarehouseName + " " + translate2(uc, "of") + " " + translate2(uc, uc.getOfficeLocationLabel()) + " " + destOffice;

                    logActivity(request, uc, db, xlogact);

                    notifyUsers(uc, db, 29, xlogact);
                    uc.setNotice("Transfered: " + qtyTrans + " Units of :" + qr.getString("RawMaterial")
                            + "<br/>From " + uc.getMaterialLabel() + " Stock Record:" + sourceStock + " in  " + uc.getWareHouseLabel() + ": " + qr.getString("WareHouse") + " of  " + uc.getOfficeLocationLabel() + ":" + qr.getString("OfficeLocation")
                            + "<br/>To " + uc.getMaterialLabel() + " Stock Record: " + newStockID + " in  " + uc.getWareHouseLabel() + " ID:" + destWarehouse + " " + destWarehouseName
                            + "<br/> of  " + uc.getOfficeLocationLabel() + " " + destOffice
                            + " successfully");
                    // The source result set is read up to this point for the message fields, so it
                    // is closed only after the notice has been built.
                    qr.close();
                } catch (SQLException sqx) {
                    // SQL errors are logged with the last query; validation and other failures
                    // become the page error, and the pending SQL text is written to the debug log.
                    logSqlError(db.getLastQuery(), sqx, uc, getServletName());
                } catch (Exception ax) {
                    uc.setError(ax.getMessage());
                    debugLog(uc, (Object) sqlString);
                }

                appendReply(sb, uc, null);
                break;
            case 0:
            default:
                // A posted ID takes priority over SUID.
                String sid = "";
                sid = getParamString(request, "ID"); // Highest Priority
                if (isBlank(sid)) {
                    sid = getParam(request, "SUID"); // Next Priority
                }
                Map<String, String> data = new HashMap<>();
                // StockID is put in even when it is blank, unlike the price-edit form, which
                // leaves it out.
                data.put("StockID", sid);
                if (!uc.hasAccessId(130)) {
                    data.put("LocationID", "" + uc.getLocationId());
                }
                QueryResult qr = db.executeQuery("SELECT " + SqlQueries.buildRawMaterialStockQuery(data));

                qr.next();

                // The unit cost price row appears only for holders of access 243; the other
                // summary rows are always shown.
                int xshowprice = 0;
                if (uc.hasAccessId(243)) {
                    xshowprice = 1;
                }
                // The form posts back with rpMode 4, which leads to the transfer branch.
                writeDataEntryForm(sb, uc, scriptName, "rpMode", "4");
                appendAlert(sb,
                        "<table class=\"table table-condensed table-striped\"><tbody>"
                        + "<tr><td>" + uc.getSupplierLabel() + "</td><td>" + qr.getString("Supplier") + "</td></tr>"
                        + "<tr><td>" + uc.getMaterialLabel() + "</td><td>" + qr.getString("RawMaterial") + "</td></tr>"
                        + "<tr><td>" + translateLabel(uc, "Units In Stock") + "</td><td>" + formatNumber(qr.getDouble("UnitsInStock"), 2) + "</td></tr>"
                        + ((xshowprice == 1) ? "<tr><td>" + translateLabel(uc, "Unit Cost Price") + "</td><td>" + uc.getCurrencyEntityById(qr.getInt("Currency")) + " " + formatNumber(qr.getDouble("UnitCostPrice"), 2) + "</td></tr>" : "")
                        + "<tr><td>" + uc.getWareHouseLabel() + "</td><td>" + qr.getString("WareHouse") + "</td></tr>"
                        + "<tr><td>" + uc.getOfficeLocationLabel() + "</td><td>" + qr.getString("OfficeLocation") + "</td></tr>"
                        + "</tbody></table>"
                );

                appendAlert(sb, "<hr class=\"clear\" width=\"100%\" />");
                // The read-only SUID field carries the source stock ID that the transfer branch
                // validates and locks onto.
                renderReadonlyInput(sb, uc, "SUID", qr.getString("ID"), "" + uc.getMaterialLabel() + " Stock ID", scriptName + "_ID");
                renderDateDropdown(sb, uc, "DateTransfered", "", "", translateLabel(uc, "Date Transferred"), true);
                renderPopupPickerWithoutValue(sb, uc, "warehousepicker", "WareHouseID", "Destination " + uc.getWareHouseLabel());
                renderDecimalInput(sb, uc, "Qty", "", translateLabel(uc, "Quantity"), true);
                writeDefaultFormControls(sb, uc, scriptName);
                qr.close();
                break;
        }//end switch
        renderResponse(request, response, db, uc,
                translateLabel(uc, uc.getWareHouseLabel() + " " + uc.getMaterialLabel() + " Stock Transfer"), sb, pageMode);

    }//end processRequest

    @Override
    public String getServletInfo() {
        return "Servlet/Page RawM_StockTransfer";
    }

}
