/*
 * Changes the unit cost price of a raw-material stock record and books the resulting change in
 * inventory value. With no mode or an unlisted one, it reads the stock row and renders a form that
 * posts back with rpMode 5. Modes 4 and 5 validate the posted fields and re-read the stock row.
 * They then update the price, post a journal of the value difference and log the submission, all
 * inside one transaction. An optional update of the material's default price runs only after the
 * commit. Users without access 124 are limited to stock of their own location and can only reprice
 * a single record.
 */
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 *
 * RawMStockPriceEditServlet handles rawmaterial cost price updates
 **/

@WebServlet(name = "RawM_StockPriceEdit3", urlPatterns = {"/RawM_StockPriceEdit3", "/RawM_StockPriceEdit3.jsp"})
public class RawMStockPriceEditServlet extends BankedCashServlet {

    @Override
    public void processRequest(HttpServletRequest request, HttpServletResponse response,
            MySqlDatabase db, UserContext uc) {

        this.renderPage(request, response, uc, db);
        /*Check if user has permission to access this module*/
        hasAnyModuleAccess(request, uc, db, "124,125", true);

        String scriptName = getScriptName(request), sqlString = "";
        StringBuilder sb = new StringBuilder();

        // rpMode 4 or 5 processes a submitted form, 1 to 3 leave the body empty, and 0 or any
        // other value renders the entry form; every path ends in the same renderResponse call.
        int pageMode = getIntParam(request, "rpMode");
        switch (pageMode) {
            case 1:
            case 2:
            case 3:
                break;
            case 4:
            case 5:
                try {
                    loadConfiguration(request, db, uc);
                    double newPrice, toGcRate;
                    String materialId;
                    int updateMaterial;
                    double diffInValue;
                    toGcRate = getDoubleParam(request, "ToGCRate");
                    int stockId = getIntParam(request, "SUID");
                    newPrice = getDoubleParam(request, "NewPrice");
                    materialId = getParam(request, "MaterialID");
                    // An unticked checkbox sends nothing, so a missing UpdateMaterial becomes 0
                    // and the material's default price is left alone.
                    updateMaterial = (isNotNullString(getParamText(request, "UpdateMaterial")) ? getIntParam(request, "UpdateMaterial") : 0);

                    // Each throwException in this block is caught by the generic handler at the
                    // end of the try, which shows the message as the page error, so no write
                    // happens before validation passes.
                    if (isBlankObject(stockId)) {
                        throwException("Stock Record Not Found");
                    }
                    if (isBlankObject(newPrice)) {
                        throwException("New Price not provided");
                    }
                    // MaterialID may be blank; only a non-blank value has to be all digits,
                    // because it is placed directly into the SQL text of the all-records update
                    // and of the default-price update.
                    if (isNotBlank(materialId) && !materialId.matches("\\d+")) {
                        throwException("Material ID not valid");
                    }

                    /*Validate Stock Existence*/
                    Map<String, String> data = new HashMap<>();
                    data.put("StockID", "" + stockId);
                    // Without access 124 the lookup is also filtered by the user's location, so a
                    // stock record in another location comes back with a blank ID and is rejected
                    // just below.
                    if (!uc.hasAccessId(124)) {
                        data.put("LocationID", "" + uc.getLocationId());
                    }
                    sqlString = "SELECT " + SqlQueries.buildRawMaterialStockQuery(data);
                    QueryResult qr = db.executeQuery(sqlString);
                    // The result of next() is not checked; a missing row is detected by the blank
                    // ID instead.
                    qr.next();
                    if (isBlank(qr.getString("ID"))) {
                        throwException("The Specified Stock Record Not Found");
                    }

                    // everything's ok...so let's commit the price change
                    diffInValue = 0;
                    // The price update, the journal and the submission log share this transaction,
                    // which is committed only after all three have run.
                    db.begin();
                    // The all-records option counts only for users with access 124; anyone else
                    // who posts saveoption=1 still gets the single-record update.
                    if (getIntParam(request, "saveoption") == 1 && uc.hasAccessId(124)) {
                        // Replacing the existing RawMaterial Price
                        sqlString = "UPDATE `stocks_rawm` SET `UnitCostPrice` = " + newPrice + " " + " WHERE `RID` =" + materialId + " ";
                        // The UPDATE is only prepared here and runs later, so this sum still sees
                        // the old prices. For example, with a new price of 8 and two records at
                        // 10, one holding 5 units at rate 1 and the other 3 units at rate 2:
                        // (2×5×1)+(2×3×2)=22.
                        QueryResult qresult = db.executeQuery("select sum( (`UnitCostPrice`-" + newPrice + ")*UnitsInStock*ToGCRate) as `Diff` from `stocks_rawm` where `RID` =" + materialId + " ");
                        qresult.next();
                        diffInValue = qresult.getDouble("Diff");
                        qresult.close();
                    } else {
                        // Simply Updating the Unit Cost Price of this Particular Stock Only
                        sqlString = "UPDATE `stocks_rawm` SET `UnitCostPrice` = " + newPrice + " " + " WHERE `ID` =" + stockId + " ";
                        // The difference uses the price read above and the posted ToGCRate. For
                        // example, old price 12, new price 10, 4 units and rate 1.5 give
                        // (12−10)×4×1.5=12. A price rise gives a negative value.
                        diffInValue = (qr.getDouble("UnitCostPrice") - newPrice) * qr.getDouble("UnitsInStock") * toGcRate;
                    } // endif - getting the updated value to change in accounting

                    db.executeUpdate(sqlString);

                    // The journal is tied to the stock ID even when the all-records option
                    // repriced several records.
                    AccountBasePage.createJournal(db, uc, stockId, 29, diffInValue, getUtcDateString(),
                            translate2(uc, "Change of " + uc.getMaterialLabel() + "-Inventory Cost Price") + " " + translate2(uc, "with") + " Stock-ID:" + stockId
                    );

                    logSubmission(request, db, uc);
                    if (!db.commit()) {
                        throwError(db.getLastError());
                    }
                    // This runs after the commit, so a failure here leaves the committed stock
                    // price and journal in place. The stored price is converted by the rate: 10 at
                    // a rate of 1.5 is saved as 15.
                    if (updateMaterial == 1) {
                        //update the base material
                        sqlString = "update `rawmaterials` set `Price`='" + (newPrice * toGcRate) + "' " + " where `ID`=" + materialId;
                        db.executeUpdate(sqlString);
                    }
                    logActivity(request, uc, db, translate2(uc, "Changed") + " " + translate2(uc, "Cost") + " " + translate2(uc, "Price") + " " + translate2(uc, "of") + " " + translate2(uc, "Stock") + " ID: " + stockId
                            + " " + translate2(uc, "to") + " :" + newPrice);
                    uc.setNotice("Cost Price of " + uc.getMaterialLabel() + " Stock-ID: " + stockId + " has been changed to :" + newPrice);
                    qr.close();
                } catch (SQLException sqx) {
                    // SQL errors are logged with the last executed query; every other failure,
                    // including the validation messages, is shown to the user, and the pending SQL
                    // text is written to the debug log.
                    logSqlError(db.getLastQuery(), sqx, uc, getServletName());
                } catch (Exception ax) {
                    uc.setError(ax.getMessage());
                    debugLog(uc, (Object) sqlString);
                }
                // appendReply writes whichever notice or error was set above into the page body.
                appendReply(sb, uc, null);
                break;
            case 0:
            default:
                // A posted ID takes priority over SUID, so the form can be opened either from a
                // link or from an earlier submission.
                String sid = "";
                sid = getParamString(request, "ID"); // Highest Priority
                if (isBlank(sid)) {
                    sid = getParam(request, "SUID"); // Next Priority
                }

                Map<String, String> data = new HashMap<>();
                // With no ID at all, StockID is left out and the query builder receives only the
                // location filter, if one applies.
                if (isNotBlank(sid)) {
                    data.put("StockID", sid);
                }
                if (!uc.hasAccessId(124)) {
                    data.put("LocationID", "" + uc.getLocationId());
                }
                sqlString = "SELECT " + SqlQueries.buildRawMaterialStockQuery(data);

                QueryResult qr = db.executeQuery(sqlString);
                // The first row is used without checking whether one exists; missing columns go
                // into the summary table as they are.
                qr.next();

                // The form posts back with rpMode 5, which leads to the update branch.
                writeDataEntryForm(sb, uc, scriptName, "rpMode", "5");

                appendAlert(sb,
                        "<table class=\"table table-condensed table-striped\"><tbody>"
                        + "<tr><td>" + uc.getSupplierLabel() + "</td><td>" + qr.getString("Supplier") + "</td></tr>"
                        + "<tr><td>" + uc.getMaterialLabel() + "</td><td>" + qr.getString("RawMaterial") + "</td></tr>"
                        + "<tr><td>" + translateLabel(uc, "Units In Stock") + "</td><td>" + formatNumber(qr.getDouble("UnitsInStock"), 2) + "</td></tr>"
                        + "<tr><td>" + translateLabel(uc, "Unit Cost Price") + "</td><td>" + uc.getCurrencyEntityById(qr.getInt("Currency")) + " " + formatNumber(qr.getDouble("UnitCostPrice"), 2) + "</td></tr>"
                        + "<tr><td>" + uc.getWareHouseLabel() + "</td><td>" + qr.getString("WareHouse") + "</td></tr>"
                        + "<tr><td>" + uc.getOfficeLocationLabel() + "</td><td>" + qr.getString("OfficeLocation") + "</td></tr>"
                        + "</tbody></table>"
                );
                appendAlert(sb, "<hr class=\"clear\" width=\"100%\" />");

                // Values sent with the form
                renderHiddenField(sb, uc, "ToGCRate", qr.getString("ToGCRate"));
                renderReadonlyInput(sb, uc, "SUID", qr.getString("ID"), "Stock ID", scriptName + "_ID");
                renderReadonlyInput(sb, uc, "MaterialID", qr.getString("RID"), "Material ID", scriptName + "_RID");

                // Values entered by the user

                writeDatalistFormGroup(sb, uc, "NewPrice", formatNumber(qr.getDouble("UnitCostPrice"), 2), uc.getCurrencyEntityById(qr.getInt("Currency")),
                        translateLabel(uc, "New Cost Price"), true, scriptName, "id", scriptName + "NewPrice");
                // The all-records checkbox is offered only to holders of access 124, the same
                // condition the update branch checks.
                if (uc.hasAccessId(124)) {
                    renderCheckboxWithScript(sb, uc, "saveoption", "1", "0", false, translateLabel(uc, "Update Cost Price for all Stock-Items of this") + " " + uc.getMaterialLabel() + " " 
                            + translateLabel(uc, "in all") + " " + uc.getWareHouseLabel(), null);
                }

                // The default-price box starts ticked only when getMultiOfficeLocation() returns
                // 0.
                renderCheckboxWithScript(sb, uc, "UpdateMaterial", "1", "0", (uc.getMultiOfficeLocation() == 0), translateLabel(uc, "Update the") + " " + uc.getMaterialLabel() + "'s " + translateLabel(uc, "default Cost Price"), null);

                writeDefaultFormControls(sb, uc, scriptName);
                break;
        }//end switch
        renderResponse(request, response, db, uc,
                translateLabel(uc, "Change") + " " + uc.getMaterialLabel() + " " + translateLabel(uc, "Stock Cost Price"), sb, pageMode);
    }//end processRequest

    @Override
    public String getServletInfo() {
        return "Servlet/Page Sales_JournalWrite";
    }
}
