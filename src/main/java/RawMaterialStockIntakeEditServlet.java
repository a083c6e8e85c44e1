/*
 * Shows an edit form for a raw-material stock intake and saves changes to its quantity, unit cost,
 * supplier, purchase date, currency and conversion rate. The default branch loads the intake
 * through the filtered list query and writes a form that posts rpMode 5. Branch 4/5 reads the
 * intake again and moves the linked stock quantity by the difference. In one transaction it then
 * updates the batch row, the intake row and the journal. When the intake is the stock's last
 * recorded intake, the stock's cost, currency, rate, date and supplier take the submitted values
 * too.
 */
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet(name = "RawM_StockIntakeEdit", urlPatterns = {"/RawM_StockIntakeEdit", "/RawM_StockIntakeEdit.jsp"})
public class RawMaterialStockIntakeEditServlet extends BaseServlet {
   
    @Override
    public void processRequest(HttpServletRequest request,HttpServletResponse response, MySqlDatabase db, UserContext ui) {
        renderPage(request, response, ui, db);
        hasAnyModuleAccess(request, ui, db, "222",  true);  
        String CurrentServlet = getScriptName(request);
         
        StringBuilder sb = new StringBuilder();  
        int rpMode = getIntParam (request, "rpMode");
        // Modes 1 to 3 do nothing, 4 and 5 save the posted edit, and any other value renders the
        // edit form.
        switch(rpMode){
                case 1:
                case 2:
                case 3:
                    break;
                case 5:
                case 4:// save edit
                    try {
                        loadConfiguration(request, db, ui);
                       
                        // toNumericId rejects a missing or non-numeric ID by throwing, which the
                        // catch below turns into an error message.
                        String btchidx= toNumericId(getHtmlEscapedParam(request, "BatchID"));
                        String idx= toNumericId(getHtmlEscapedParam(request, "ID")); //intake id
                        String suplierx= toNumericId(getHtmlEscapedParam(request, "SupplierID"));                         
                        // The purchase date is read through the user's time-zone handling before
                        // it is written to the batch and stock rows.
                        String datex=  getZonedDateParam(request, ui,"DatePurchased");                        
                        double qtyx = getAbsDoubleValue(request, "Qty");
                        double unitCostPrice = getAbsDoubleValue(request, "UnitCostPrice");                        
                        int currencyx = getAbsIntValue(request, "Currency");
                        if (isBlankObject(currencyx)) {throw new Exception("Transaction Currency  not provided");
                        }
                        double toGcRatex = getAbsDoubleValue(request, "ToGCRate");
                        if (isBlankObject(toGcRatex)) {
                            throwException("Conversion rate from Transaction's Currency to " + ui.getOfficeLocationLabel() + " Currency  not provided");
                        }
                        // A zero quantity or a zero unit cost is refused before any database read.
                        if (qtyx == 0 || unitCostPrice == 0) {
                            throwException("Either Qty Purchased or Unit Cost Price not provided");
                        }
                        
                        Map filters = new HashMap();
                        filters.put("ID", idx);
                        filters.put("Editable", "1");
                        // Only access id 124 lifts the location restriction in this servlet.
                        // Unlike the delete servlet, user id 1 gets no exception here.
                        if (!ui.hasAccessId(124)) {                            
                            filters.put("LocationID", ui.getLocationId() + "");  
                        } 
                        
                        QueryResult rsCheckSourceRec = db.query("SELECT " + SqlQueries.buildStockIntakeListQuery(ui.getSettingTextOrZero("StockIntakeEditLimit"), filters));
                        // Any failure in reading the record, including the deliberate empty throw
                        // for a blank ID, becomes a single not-found message.
                        try {
                            rsCheckSourceRec.next();
                            if (isBlank(rsCheckSourceRec.getString("ID"))) {
                                throwException("");
                            }
                        } catch (Exception ex) {
                            throwException(translateLabel(ui, ui.getMaterialLabel()) +" Intake record:" + idx + " not found");
                        }

                        // The transaction opens only after the input and the record have been
                        // validated.
                        db.begin();
                        int sids = 0;                       
                        // old stock
                        QueryResult rsStock = db.query("select * from `stocks_rawm` where `RID`=" + rsCheckSourceRec.getInt("RawMaterialID") + " and `WID`="+rsCheckSourceRec.getInt("WareHouseID")+" ");
                       
                        rsStock.next();
                       
                        if (isBlank(rsStock.getString("ID"))) {
                            throwException("The Associated Stock Record Not Found");
                        } else {
                            
                            int Stockid = rsStock.getInt("ID");
                            // sids becomes 1 when this intake is the stock's LastSID. Only then
                            // are the stock's cost fields overwritten below.
                            if (equalsIgnoreCaseNullable(idx, rsStock.getString("LastSID"))) {
                                sids = 1;
                            }
                            //checking if the qty has been chnged
                            double curCostPrice = rsCheckSourceRec.getDouble("Qty");
                            double existingQty = rsStock.getDouble("UnitsInStock");
                            double newQty = 0;
                            double amountAdjusted = 0;
                            int flag = 1;  
                            
                            // The flag is 1 when the quantity is unchanged, 2 when it increased
                            // and 3 when it decreased.
                            if (qtyx > curCostPrice) {
                                flag = 2; //increased
                            } else if (qtyx < curCostPrice) {
                                flag = 3; //decrease
                            } else {
                                flag = 1;
                            }
                            switch (flag) {                                
                                case 1:                                    
                                    newQty = existingQty;
                                    amountAdjusted = 0;
                                    break;
                                case 2:
                                    
                                    // Example: old Qty 50, new Qty 70 and UnitsInStock 120 give
                                    // amountAdjusted +20 and newQty 140.
                                    newQty = existingQty + (qtyx - curCostPrice);
                                    amountAdjusted = qtyx - curCostPrice;
                                    break;
                                case 3:
                                    
                                    // Example: old Qty 50 and new Qty 30 give sold 20. With
                                    // UnitsInStock 15, remainpoint is -5 and the edit is refused
                                    // with 5 units reported sold. With 40 in stock the adjustment
                                    // is -20.
                                    double sold = curCostPrice - qtyx;
                                   
                                    double remainpoint = existingQty - sold;
                                    newQty = remainpoint;
                                    amountAdjusted = -sold;
                                    if (remainpoint < 0) {
                                        throw new Exception("\nREASON\n " + absDouble(remainpoint) + " unit(s) of the product registerd by this "+ui.getMaterialLabel()+" Stock intake has been sold and thus "+ ui.getMaterialLabel()+" Stockintake can not be Updated");
                                    }
                                    break;
                                default:
                                    break;
                                    
                            }
                            
                            ////amount adjusted
                            String stockQuery = "UPDATE `stocks_rawm` SET `UnitsInStock` =`UnitsInStock`+(" + amountAdjusted + "),";
                                                        
                            // LastSID is not touched because the intake id stays the same. Only
                            // its cost, currency, rate, date and supplier values change.
                            if (sids != 0) {                               
                                    stockQuery += "`UnitCostPrice` = " +  unitCostPrice + ","
                                            + "`Currency` = '" + currencyx + "',"
                                            + "`ToGCRate` = " + toGcRatex + ","
                                            + "`LastStockDate` = '" + datex + "',"                                          
                                            + "`SupplierID` = " + suplierx + " ";                               
                            }
                            // This drops the trailing comma left when sids is 0.
                            stockQuery = removeTrailingChar(stockQuery, ',');
                            db.executeUpdate(stockQuery + " WHERE `ID` =" + Stockid + " ");                                
                        }
                        
                        //update the batch info                      
                        db.executeUpdate("UPDATE `stockintakes_rawm_b` SET "
                                + "`SupplierID` = " + suplierx + ","
                                + "`DatePurchased` = '" + datex + "',"
                                + "`Currency` = '" + currencyx + "',"
                                + "`ToGCRate` = " + toGcRatex + ""
                                + " WHERE `ID_` =" + toNumericId(rsCheckSourceRec.getString("BatchID")) + " ");
                        
                        //update stock intakes info
                        db.executeUpdate("UPDATE `stockintakes_rawm` SET "
                                + "`Qty` = " + qtyx + ","
                                + "`UnitCostPrice` = " + unitCostPrice + ""
                                + " WHERE `ID` =" + idx + " ");
                        // The journal amount is quantity × unit cost × conversion rate. For
                        // example, 10 × 5.0 × 2.0 gives 100.0.
                        AccountBasePage.updateJournal(db, ui, parseIntSafe(idx), 16, qtyx * unitCostPrice * toGcRatex, datex);
                        logSubmission(request, db, ui);
                        // A failed commit raises the database's last error, which the catch below
                        // turns into a user error.
                        if (!(db.commit())) {
                            throwError(db.getLastError());
                        }
                        logActivity(request, ui, db, translate2(ui, "Updated") + " " + translate2(ui, ui.getMaterialLabel()) +" "+ translate2(ui, "Intake") + " "+ translate2(ui, "with") + " ID:" + idx );
                        // Notification type 27 is sent with the same text as the activity log.
                        notifyUsers(ui, db, 27, translate2(ui, "Updated") + " " + translate2(ui, ui.getMaterialLabel()) +" "+ translate2(ui, "Intake") + " "+ translate2(ui, "with") + " ID:" + idx );
                        ui.setNotice(ui.getMaterialLabel()+" Intake with ID: '" + idx + "'  Updated");
                        rsCheckSourceRec.close();
                    } catch (SQLException e) {
                        logSqlError(db.getLastQuery(), e, ui, getServletName());
                    } catch (Exception ex) {
                        ui.setError(ex.getMessage());
                    }
                    // appendReply writes the outcome notice or error into the buffer for the
                    // response.
                    appendReply(sb, ui, null); 
                    break;
                default: //edit
                    // The form branch uses the same ID, Editable and location filters as the save
                    // branch, so only records that can be saved are shown.
                    String idx= getSanitizedParam(request, "ID"); 
                    Map filters= new HashMap();
                    filters.put("ID",  idx);  
                    filters.put("Editable",  "1");
                    if (!ui.hasAccessId(124)) {
                        filters.put("LocationID", ui.getLocationId() + "");  
                    } 
                    QueryResult rsCheckSourceRec = db.query("SELECT " + SqlQueries.buildStockIntakeListQuery(ui.getSettingTextOrZero("StockIntakeEditLimit"), filters));                    
                    rsCheckSourceRec.next(); 
                  
                    // A missing record sets an error, writes the messages, closes the result and
                    // finishes the response with that buffer.
                    if(isBlank(rsCheckSourceRec.getString("ID"))) {
                        ui.setError("Record:"+ idx +" not found ");
                        appendMessages(sb, ui);
                        rsCheckSourceRec.close();
                        finishResponse(response, sb);
                    }

                    // The form posts rpMode 5, which the save branch handles together with 4.
                    writeDataEntryForm(sb,ui, CurrentServlet, new String[]{"rpMode","5"}); //will be used 4 saving edit
                        renderReadonlyInput(sb, ui, "ID",  rsCheckSourceRec.getString("ID"), "Stock-Intake ID");  
                        renderReadonlyInput(sb, ui, "BatchID", rsCheckSourceRec.getString("BatchID"), "Batch ID"); 
                        renderReadonlyInput(sb, ui, "BatchRefNo", rsCheckSourceRec.getString("BatchRefNo"), translateLabel(ui, "Batch/Ref-No")); 
                        // The stored purchase date is converted into the user's time zone, with
                        // DateRegistered_ as a second input, for the date dropdown.
                        renderDateDropdown(sb, ui, "DatePurchased", convertDateFromZone(ui.timeZoneOffset,rsCheckSourceRec.getString("DatePurchased"), rsCheckSourceRec.getString("DateRegistered_")) , formatTimeWithPattern(ui.timeZoneOffset, rsCheckSourceRec.getString("DateRegistered_")), "Date Purchased", true);
                        renderPopupPicker(sb, ui, "supplierpicker", "SupplierID", rsCheckSourceRec.getString("SupplierID"), ui.getSupplierLabel(), rsCheckSourceRec.getString("Supplier"), new String[]{});                      
                        // Material and warehouse are shown read-only because changing them
                        // requires deleting the intake, as the callout below says.
                        renderReadonlyInput(sb, ui, "RawMaterialID",  rsCheckSourceRec.getString("RawMaterialID"),  ui.getMaterialLabel()+" ID");
                        renderReadonlyInput(sb, ui, "",  rsCheckSourceRec.getString("RawMaterial"),  ui.getMaterialLabel());
                        renderReadonlyInput(sb, ui, "WareHouseID",  rsCheckSourceRec.getString("WareHouseID"),  ui.getWareHouseLabel()+" ID");
                        renderReadonlyInput(sb, ui, "",  rsCheckSourceRec.getString("WareHouse")+" / "+rsCheckSourceRec.getString("OfficeLocation"),  ui.getWareHouseLabel()); 
                        // The currency picker and conversion-rate field are prefilled with the
                        // intake's stored values, which the save branch reads back as Currency and
                        // ToGCRate.
                        appendCurrencyPicker(sb, ui, CurrentServlet, rsCheckSourceRec.getInt("Currency")); //currency id
                        appendToGcRate(sb, ui, CurrentServlet, rsCheckSourceRec.getString("ToGCRate"));                        
                        renderDecimalInput(sb, ui, "Qty",  formatNumber(rsCheckSourceRec.getDouble("Qty"),2),  translateLabel(ui, "Quantity Purchased"), true);
                        // The unit-cost field is labelled with the currency entity matching the
                        // intake's stored currency id.
                        writeDatalistFormGroup(sb, ui, "UnitCostPrice", formatNumber(rsCheckSourceRec.getDouble("UnitCostPrice"),2),  ui.getCurrencyEntityById(rsCheckSourceRec.getInt("Currency")), translateLabel(ui, "Unit Cost Price"), true, CurrentServlet, new String[]{});                        
                        appendString(sb, "<div class=\"callout callout-info \">If you registered the intake to a wrong "+ui.getMaterialLabel()+", then you may have to delete the "+ui.getMaterialLabel()+" Intake it self"
                                + "<br/>If you registered the "+ui.getMaterialLabel()+" Stock to a wrong "+ ui.getWareHouseLabel() +", then you may have to delete the "+ui.getMaterialLabel()+" Intake it self</div>"
                                );
                    writeDefaultFormControls(sb, ui, CurrentServlet);
                    rsCheckSourceRec.close();
            break;
        }
        // Every branch ends here, with a page title built from the material label.
        renderResponse(request, response, db, ui, translateLabel(ui,"Edit Specified "+ ui.getMaterialLabel() +" Intake"), sb, rpMode); 
    }    
        
    @Override
    public String getServletInfo() {
        return "Servlet/Page RawM_StockIntakeEdit";
    }

    // A null value throws. Otherwise the text is trimmed and parsed as a long, so " 007 " becomes
    // "7", and any non-numeric text throws NumberFormatException.
    private static String toNumericId(String value) throws Exception {
        if (value == null) {
            throw new Exception("Numeric identifier not provided");
        }
        return String.valueOf(Long.parseLong(value.trim()));
    }
    
}
