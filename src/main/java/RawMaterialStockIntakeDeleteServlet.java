/*
 * Shows a confirmation page for reverting a raw-material stock intake. When that page's form is
 * posted back, it deletes the intake inside a database transaction and takes the intake's quantity
 * off the linked stock row. It also points the stock's last-purchase fields at the newest
 * remaining intake, removes the batch row once the batch has no intakes left, and reverses the
 * journal. The default branch of processRequest renders the record and a form that posts with
 * rpMode 4 and revert=1. Branch 4/5 runs the same filtered lookup again before changing anything,
 * and every branch ends at renderResponse with the buffer sb.
 */
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet(name = "RawM_StockIntakeDel", urlPatterns = {"/RawM_StockIntakeDel", "/RawM_StockIntakeDel.jsp"})
public class RawMaterialStockIntakeDeleteServlet extends BaseServlet {
    
    @Override
    public void processRequest(HttpServletRequest request,HttpServletResponse response, MySqlDatabase db, UserContext ui) {
        renderPage(request, response, ui, db);
        hasAnyModuleAccess(request, ui, db, "222",  true);  
        String CurrentServlet = getScriptName(request);
         
        StringBuilder sb = new StringBuilder();   
        // rpMode picks the branch: 1 to 3 do nothing, 4 and 5 perform the delete, and any other
        // value shows the confirmation page.
        int rpMode = getIntParam (request, "rpMode");
        switch (rpMode) {    
            case 1:
            case 2:
            case 3:
                break;
            default: { // confirm delete
                // The confirmation page needs an ID, and a blank one stops the request with a
                // not-found message.
                String id = getSanitizedParam(request, "ID");
                if (isBlank(id)) {
                    throwException(" Record Not Found");
                }          
               
                // ID and Editable=1 limit the lookup to one editable intake. LocationID is added
                // unless the user has access id 124 or is user id 1, so everyone else only sees
                // intakes from their own location.
                Map filters = new HashMap();
                filters.put("ID", id);                    
                filters.put("Editable", "1");                    
                if (!ui.hasAccessId(124)  &&  ui.getUserId() != 1) {
                    filters.put("LocationID", ui.getLocationId() + "");
                }               
                // The StockIntakeEditLimit setting (text, or zero when unset) and the filters go
                // to the shared list-query builder, whose text is prefixed with SELECT here.
                QueryResult rsRecords = db.query("SELECT " + SqlQueries.buildStockIntakeListQuery(ui.getSettingTextOrZero("StockIntakeEditLimit"), filters));
                rsRecords.next();    
                // The return value of next() is not checked, so this blank-ID test is what rejects
                // a lookup that found no row.
                if (isBlank(rsRecords.getString("ID"))) {
                    throwException("The Specified Record Not Found");
                }
                               
                // A read-only summary of the intake, with the quantity formatted to two decimals,
                // lets the user confirm which record will be reverted.
                appendString(sb, "<table class=\"table table-condensed table-striped\">"
                        + "<tbody>"
                        + "<tr><td>"+ translateLabel(ui, "Record ID") +": </td><td>" + rsRecords.getString("ID") + "</td></tr>"                                                                                                                      
                        + "<tr><td>"+ translateLabel(ui, "Stock ID") +": </td><td>" + rsRecords.getString("StockID") + "</td></tr>"   
                        + "<tr><td>"+ ui.getMaterialLabel() +":</td><td>" + rsRecords.getString("RawMaterial") + "</td></tr>" 
                        + "<tr><td>"+ translateLabel(ui, "Batch/Ref-No") +": </td><td>" + rsRecords.getString("BatchRefNo") + "</td></tr>"                        
                        + "<tr><td>"+ translateLabel(ui, "Date Purchased") +": </td><td>" + rsRecords.getString("DatePurchased") + "</td></tr>"                                                      
                        + "<tr><td>"+ ui.getWareHouseLabel() +":</td><td>" + rsRecords.getString("WareHouse") + "</td></tr>"                  
                        + "<tr><td>"+ ui.getSupplierLabel() +":</td><td>" + rsRecords.getString("Supplier") + "</td></tr>"                   
                        + "<tr><td>"+ ui.getOfficeLocationLabel() +":</td><td>" + rsRecords.getString("OfficeLocation") + "</td></tr>"             
                        + "<tr><td>"+ translateLabel(ui, "Quantity") +": </td><td>" + formatNumber(rsRecords.getDouble("Qty"), 2) + "</td></tr>"                                       
                        + "<tr><td>"+ translateLabel(ui, "Remarks") +": </td><td>" + rsRecords.getString("ANotes") + "</td></tr>"                                     
                        + "</tbody>"
                        + "</table>");
                appendString(sb, "<div class=\"callout callout-info\">Note that the "+ ui.getSupplierLabel() +" CREDIT jounal entry  registered when this stock  was intaked will not be updated. To balance the "+ ui.getSupplierLabel() +"'s account, you may have to write a DEBIT or CREDIT  journal for the "+ ui.getSupplierLabel() +"</div>");
                // The form carries rpMode 4 and targetcontainer attributes, so the post comes back
                // to this servlet and lands in the delete branch.
                appendString(sb, "<form method=\"post\" rpMode=\"4\"  targetcontainer=\"1\"  >");
                writeHiddenTokens( sb, CurrentServlet, ui);
                // The hidden ID and revert=1 are what the delete branch checks. Without revert it
                // does nothing.
                appendString(sb, "<input  type=\"hidden\" name=\"ID\" value=\"" + rsRecords.getString("ID") + "\"/>"
                        + "     <input  type=\"hidden\" name=\"revert\" value=\"1\"/>"
                        + "<input type=\"submit\" class=\"btn btn-primary\" name=\"submit\" value=\"Revert\"    />"
                        + "</form>");                
                break;
            }
            case 4:// delete intake
            case 5:// delete intake
                try {
                    // Without a truthy revert parameter, nothing is changed and the response
                    // renders with an empty buffer.
                    if (isTrueObject(getParam(request, "revert"))) {
                        loadConfiguration(request, db, ui);  
                        
                        // toNumericId turns the ID into a plain long in text form, so a
                        // non-numeric value throws before the ID is joined into any SQL text.
                        String id = toNumericId(getSanitizedParam(request, "ID")); //intake id                    
                        Map filters = new HashMap();
                        filters.put("ID", id);  
                        filters.put("Editable", "1");              
                        // The same location restriction as the confirmation page applies, so a
                        // post can only delete what the page could show.
                        if (!ui.hasAccessId(124) && ui.getUserId() != 1) {
                            filters.put("LocationID", ui.getLocationId() + "");
                        }
                        QueryResult rsCheckSourceRec = db.query("SELECT " + SqlQueries.buildStockIntakeListQuery(ui.getSettingTextOrZero("StockIntakeEditLimit"), filters));
                        // Any failure here, including the deliberate empty-message throw for a
                        // blank ID, is replaced by one not-found message naming the intake id.
                        try {
                            rsCheckSourceRec.next();
                            if (isBlank(rsCheckSourceRec.getString("ID"))) {
                                throwException("");
                            }
                        } catch (Exception ex) {
                            throwException(ui.getMaterialLabel()+" Intake record:" + id + " not found");
                        }
                        
                        // The transaction opens only after validation. The deletes and updates
                        // below take effect together at commit.
                        db.begin();
                        String BatchRef = rsCheckSourceRec.getString("BatchRefNo");
                        int BatchIds = rsCheckSourceRec.getInt("BatchID");
                        String StockName = rsCheckSourceRec.getString("RawMaterial");       
                        int sids = 0;
                        // The stock row is found by the intake's StockID.
                        QueryResult rsStock = db.query("select * from `stocks_rawm` where `ID`=" + rsCheckSourceRec.getInt("StockID") + "");
                        rsStock.next();
                        if (isBlank(rsStock.getString("ID"))) {
                            throwException("The Associated Stock Record Not Found");
                        }
                        int Stockid = rsStock.getInt("ID");
                        // sids becomes 1 when this intake is the one recorded as the stock's
                        // LastSID, which decides below whether the stock's cost fields must be
                        // repointed.
                        if (equalsIgnoreCaseNullable(id, rsStock.getString("LastSID"))) {
                            sids = 1;
                        }
                        
                        double existingQty = rsStock.getDouble("UnitsInStock");
                        double rootPurQty = rsCheckSourceRec.getDouble("Qty");

                        double amountAdjusted = 0;
                                            
                        // Example: intake Qty 50 and UnitsInStock 30 gives 20 > 0, so the delete
                        // is refused because some of the stock was used. With UnitsInStock 80,
                        // amountAdjusted becomes -50.
                        if ((rootPurQty - existingQty) > 0) {
                            throwException("Some part of the " + ui.getMaterialLabel()+" in that "+ui.getWareHouseLabel()+" has been used and thus the intake can not be deleted");                        
                        } else {
                            amountAdjusted = -rootPurQty;
                        }
                        
                        // The intake row is deleted before the last-purchase lookup, so that
                        // lookup finds the newest remaining intake of this stock.
                        db.executeUpdate("delete from `stockintakes_rawm`   WHERE `ID` =" + id + " ");
                        
                        //check last purchase for changes
                        String amtA = "";

                        // This joins each remaining intake of the stock with its batch row and
                        // keeps only the highest ID.
                        QueryResult rsLastPurchase2 = db.query("select `stockintakes_rawm`.*,`stockintakes_rawm_b`.* from `stockintakes_rawm`,`stockintakes_rawm_b` where `StockID`=" + Stockid + " and  `stockintakes_rawm`.`BatchID`=`stockintakes_rawm_b`.`ID_` order by `ID` desc limit 1 ");
                        // Any failure, including the no-row message thrown inside, is caught and
                        // leaves amtA empty, which means no intake is left for this stock.
                        try {
                            rsLastPurchase2.next();
                            if (isBlank(rsLastPurchase2.getString("ID"))) {
                                throwException("No Previous " + ui.getMaterialLabel()+" Intake Found");
                            }
                            amtA = rsLastPurchase2.getString("ID");
                        } catch (Exception ex) {
                            amtA = "";
                        }

                        //update stock qty
                        double laststockAmount = 0;
                        if (isNotBlank(amtA)) {
                            // laststockAmount is used only in the log text below.
                            laststockAmount = rsLastPurchase2.getLong("Qty");
                        }
                        String stockQuery = "UPDATE `stocks_rawm` SET ";
                        // There are three cases. If this is not the last intake, only the quantity
                        // changes. If it is the last one and none remain, LastSID and
                        // LastStockDate are also cleared. Otherwise cost, currency, rate, last id,
                        // date and supplier are copied from the newest remaining intake.
                        if (sids == 0) {
                            stockQuery += "`UnitsInStock` =`UnitsInStock`+(" + amountAdjusted + "),";
                        } else {
                            if (isBlank(amtA)) {
                                stockQuery += "`UnitsInStock` =`UnitsInStock`+(" + amountAdjusted + "),"                                    
                                        + "`LastSID` = NULL,"
                                        + "`LastStockDate` = NULL";
                            } else {
                                stockQuery += "`UnitsInStock` =`UnitsInStock`+(" + amountAdjusted + "),"                                    
                                        + "`UnitCostPrice` = " + rsLastPurchase2.getDouble("UnitCostPrice") + ","
                                        + "`Currency` = '" + rsLastPurchase2.getInt("Currency") + "',"
                                        + "`ToGCRate` = " + rsLastPurchase2.getDouble("ToGCRate") + ","
                                        + "`LastSID` = '" + rsLastPurchase2.getString("ID") + "',"
                                        + "`LastStockDate` = '" + rsLastPurchase2.getString("DatePurchased") + "',"                                   
                                        + "`SupplierID` = " + rsLastPurchase2.getLong("SupplierID") + " ";
                            }
                        }
                        // This strips the trailing comma that the sids == 0 branch leaves before
                        // the WHERE clause.
                        stockQuery = removeTrailingChar(stockQuery, ',');
                        db.executeUpdate(stockQuery + " WHERE `ID` =" + Stockid + " ");
        
                        //delete the batch if it is now empty
                        QueryResult rsCheckbatch = db.query("select count(*) as `data`   from `stockintakes_rawm` where `BatchID`=" + BatchIds + "");
                        rsCheckbatch.next();
                        if (rsCheckbatch.getInt("data") == 0) {
                            db.executeUpdate("delete  from `stockintakes_rawm_b` where `ID_`=" + BatchIds + "");
                        }
                        
                        // The journal reversal for this intake id runs inside the open
                        // transaction, so it commits or fails with the stock changes.
                        AccountBasePage.reverseJournal(db, ui, 0, parseIntSafe(id), 16);
                        logSubmission(request, db, ui);
                        // A failed commit raises the database's last error, which the catch below
                        // reports.
                        if (!(db.commit())) {
                            throwError(db.getLastError());
                        }
                        // The log and notification text is built only after a successful commit.
                        String product_name = " " + translate2(ui, "Stock") + "-ID: "+ Stockid +" " + translate2(ui, "Qty") + ": " + laststockAmount +" " + translate2(ui, "Name") + ": " + StockName+ "";

                                    
                        logActivity(request, ui, db, translate2(ui, "Deleted") + " " + translate2(ui, ui.getMaterialLabel()) +" "+ translate2(ui, "Intake") +" "+ translate2(ui, "with")+ " ID:" + id + product_name +" "+ translate2(ui, "in") +" "+ translate2(ui, "Batch/Ref") +":" + BatchRef + "");
                        // Notification type 28 goes out with the same message as the activity log.
                        notifyUsers(ui, db, 28, translate2(ui, "Deleted") + " " + translate2(ui, ui.getMaterialLabel()) +" "+ translate2(ui, "Intake") +" "+ translate2(ui, "with")+ " ID: " + id + product_name +" "+ translate2(ui, "in") +" "+ translate2(ui, "Batch/Ref") +": " + BatchRef + "");
                        ui.setNotice(ui.getMaterialLabel()+" Intake with ID: '"+ id +"'  Deleted");
                    }
                } catch (SQLException e) {
                    logSqlError(db.getLastQuery(), e, ui, getServletName());
                } catch (Exception ex) {
                    logException(ex, ui);
                    ui.setError(ex.getMessage());
                }
                break;
        }
        // renderResponse runs for every branch, with the buffer and rpMode.
        renderResponse(request, response, db, ui, translateLabel(ui,""), sb, rpMode);        
    }    
        
    @Override
    public String getServletInfo() {
        return "Servlet/Page RawM_StockIntakeDel";
    }

    // A null value throws. Otherwise the text is trimmed and parsed as a long, so " 0042 " becomes
    // "42", and non-numeric text throws NumberFormatException.
    private static String toNumericId(String value) throws Exception {
        if (value == null) {
            throw new Exception("Numeric identifier not provided");
        }
        return String.valueOf(Long.parseLong(value.trim()));
    }
    
}
