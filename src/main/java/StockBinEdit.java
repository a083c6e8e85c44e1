/*
 * Edits a stock bin record's quantity, asset flag and remarks, and moves any change in quantity
 * between the bin and its stock record. In the default mode it loads the bin record (limited to
 * the user's location unless the user id is 1) and renders an edit form that posts rpMode 5. Modes
 * 4 and 5 check the input, load the bin record and then its stock record at the user's location,
 * make sure the stock covers any increase, and in one transaction adjust stocks.UnitsInStock and
 * update stocks_bin. The result goes to the user's notice or error and appendReply writes the
 * reply; modes 1 to 3 produce nothing.
 */
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet(name = "StockBinEdit", urlPatterns = {"/StockBinEdit", "/StockBinEdit.jsp"})
public class StockBinEdit extends BaseServlet {

    public StockBinEdit() {
        super();

    }

    @Override
    public void processRequest(HttpServletRequest request, HttpServletResponse response, MySqlDatabase db, UserContext user) {

        renderPage(request, response, user, db);

        // Access is checked against module 199, as for deleting bin records, and the result is not
        // kept.
        hasModuleAccess(request, user, db, "199", true);

        String scriptName = getScriptName(request);
        String sql = "";
        StringBuilder builder = new StringBuilder();
        int rpMode = getIntParam(request, "rpMode");
        switch (rpMode) {

            case 4:
            case 5:
             
                 try {

                    // The resubmission check comes before any read or write in this mode.
                    checkResubmission(request, db, user);
                    
                    // A non-blank ID is passed through getIntParam so the value used in the SQL is
                    // the integer form; a blank one stays empty and is rejected below.
                    String ID = isBlank(getHtmlEscapedParam(request, "ID")) ? "" : String.valueOf(getIntParam(request, "ID"));
                    String Remarks = getHtmlEscapedParam(request, "Remarks");
                    String IsAsset = getHtmlEscapedParam(request, "IsAsset");
                     
                    // The new quantity is the total the bin should hold, not a change; zero or
                    // less is rejected below.
                    double Qty=getAbsDoubleValue(request, "Qty");

                    if (isBlank(ID)) {
                        throwException("Stock Record Not Found");
                    }
                   
                    if (isBlank(Remarks)) {
                        throwException("Remarks not provided");
                    }
                    if (Qty<=0) {
                        throwException("Quantity  not provided");
                    }

                    //Get the Bin Log Record for validation
                   
                    Map map = new HashMap<String, String>();
                   // Users other than id 1 only find bin records at their own location.
                   map.put("ID", ID + "");
                  
                   
                    if (user.getUserId() != 1) {
                        map.put("LocationID", "" + user.getLocationId());
                    }

                   sql = "SELECT " + SqlQueries.buildStockBinQuery(map);

                    QueryResult stockBinResult = db.executeQuery(sql);
                   

                   stockBinResult.next();

                    if (isBlank(stockBinResult.getString("ID"))) {
                        throwException("The Specified Bin Stock Record Not Found");
                    }

                    // The bin record's StockID picks the stock record whose units are moved in or
                    // out.
                    int StockID = stockBinResult.getInt("StockID");
                    
                    
                    //Get the stock to be debited    
                    Map map1 = new HashMap<String, String>();

                    if (isNonBlankObject(StockID)) {
                        map1.put("StockID", StockID + "");
                    }
                    
                     // The stock lookup is always limited to the user's location, even for user id
                     // 1, so a stock held elsewhere fails as not found.
                     map1.put("LocationID", "" + user.getLocationId());
                    

                    sql = "SELECT " + SqlQueries.buildStockQuery(map1);
                  

                    QueryResult stockResult = db.executeQuery(sql);
                    
                    stockResult.next();

                    if (isBlank(stockResult.getString("ID"))) {
                        throwException("The Specified Stock Record Not Found");
                    }

                    
                        // The change is new minus old bin quantity; for example, a bin of 5 set to
                        // 8 gives 3, which needs at least 3 units in stock, and set to 2 gives -3,
                        // which skips the check and returns 3 units to the stock.
                        double amount =Qty- stockBinResult.getDouble("Qty");
                        
                        //Any additional quantity must be available in the stock
                        if(amount>0 &&(stockResult.getDouble("UnitsInStock")-amount<0)){
                             throwException("The Specified Stock does not have up to the specified additional Quantity:" +amount+ " for transfer. It has: " + stockResult.getString("UnitsInStock") + " Units");     
                            
                        }
                    
                     // The stock change and the bin update share this transaction, so both are
                     // applied at commit or neither is.
                     db.begin();
                     
                     //adjust the Stock if there is a change in Quantity
                     if(amount!=0){
                        // Subtracting the signed change moves units either way, and DateOfChange
                        // takes the bin record's date rather than today.
                        sql = "UPDATE `stocks` SET `UnitsInStock` = `UnitsInStock`-(" + amount + ") ";
                        sql += ",`DateOfChange`=date('" + stockBinResult.getString("DateTime") + "')";
                        sql += " WHERE `ID` =" + StockID + " ";
                        db.executeUpdate(sql);
                     }
                     
                     //Update the bin record
                        sql = "update `stocks_bin` "
                                + "set `Qty`=`Qty`+(" + amount + ")" 
                                +",`IsAsset` ='" +IsAsset+"'"
                                +",`Remarks`= '" +Remarks+"'"
                                + " where `ID`=" + stockBinResult.getInt("ID") + "";

                        // Adding the same signed change to the bin's Qty leaves it at the new
                        // total, and IsAsset and Remarks are rewritten even when the quantity is
                        // unchanged.
                        db.executeUpdate(sql);

                        // The submission is logged before the commit.
                        logSubmission(request, db, user);
                        
                        boolean committed = db.commit();
                        
                        // A failed commit is raised with the database's last error and handled by
                        // the catch blocks below.
                        if (!committed) {
                            throwError(db.getLastError());
                        }
                        
                        
                         // The activity log and notice are written only after a successful commit.
                         logActivity(request, user, db,
                                translate2(user, "Edited") + " " + translate2(user, "Stock") + " "+translate2(user, "in") + " "  + translate2(user, "Bin")+ " ID:" + ID + " , " + stockBinResult.getString("Product")+" "  + translate2(user, "of") + " " +  translate2(user, "Stock") + " "  + translate2(user, "Record")+ ": " + StockID + "");
                        user.setNotice("Edited: Stock in Bin ID:" + ID + " , " + stockBinResult.getString("Product")+" of  Stock Record:" + StockID + "");

                } catch (SQLException e) {
                    logSqlError(db.getLastQuery(), e, user, getServletName());
                } catch (Exception e) {
                    user.setError(e.getMessage());
                    
                    // Non-SQL failures also write the last SQL text built to the debug log.
                    debugLog(user, sql);
                }
                 // The reply is appended after the try in both success and failure, carrying
                 // whichever notice or error was set.
                 appendReply(builder, user, null); 
                break;
            case 1:
            case 2:
            case 3:
                break;
                
            default:

                // Loads the bin record for the form with the same location restriction used when
                // saving.
                String ID = getSanitizedParam(request, "ID");

                Map map = new HashMap<String, String>();
                 map.put("ID", ID + "");
                if (user.getUserId() != 1) {
                    map.put("LocationID", "" + user.getLocationId());
                }

                sql = "SELECT " + SqlQueries.buildStockBinQuery(map);
                

                QueryResult result = db.executeQuery(sql);
               

                result.next();

                if (isBlank(result.getString("ID"))) {
                    throwException("The Specified Bin Stock Record Not Found");
                }

                

                // The form posts rpMode 5, one of the two saving modes.
                writeDataEntryForm(builder, user, scriptName, new String[]{"rpMode", "5"});

                appendString(builder, "<table class=\"table table-condensed table-striped\">"
                        + "<tbody>" + "<tr>" + "<td>" + translateLabel(user, "Stock ID") + "</td>" + "<td>" + result.getString("StockID") + "</td>" + "</tr>"
                        
                       

                        + ("<tr>" + "<td>" + user.getProductLabel() + "</td>" + "<td>" + result.getString("Product") + "</td>" + "</tr>")

                        //Supplier
                        + "<tr>" + "<td>" + user.getSupplierLabel() + "</td>" + "<td>" +  result.getString("Supplier") + "</td>" + "</tr>"

                        + "<tr>" + "<td>" + user.getWareHouseLabel() + "</td>" + "<td>" + result.getString("WareHouse") + "</td>" + "</tr>"

                        + "<tr>" + "<td>" + user.getOfficeLocationLabel()+ "</td>" + "<td>" + result.getString("OfficeLocation") + "</td>" + "</tr>"

                        + ("</tbody>") + "</table>");
               
                // Exactly one radio is marked checked: IsAsset 1 checks the asset option and any
                // other value checks the liability option.
                String stockAsset="";
                String stockLiability="";
                if (result.getInt("IsAsset") == 1) {
                    stockAsset = "checked";
                } else {
                    stockLiability = "checked";
                }
                 appendString(builder, "      <hr class=\"clear\" width=\"100%\" />\n");
                // The record ID is shown read-only and posted back as ID, which the save mode
                // requires.
                renderReadonlyInput(builder, user, "ID", result.getString("ID"),"Record ID", scriptName + "_ID");
                
                // The current quantity is prefilled to two decimals, and the value entered becomes
                // the bin's new total.
                renderDecimalInput(builder, user, "Qty", formatNumber(result.getDouble("Qty"), 2), translateLabel(user, "Quantity to transfer"), true);
                
                 // Both radios share the name IsAsset, so the post carries 1 or 0, which is
                 // written into stocks_bin as given.
                 writeFormGroupField(builder, user, "Stock Value","     <input name=\"IsAsset\"   rbig=\"1\" type=\"radio\" value=\"1\" " + stockAsset + " />Is Asset(Can still be sold later)\n"
                        + "     <br/>\n"
                        + "     <input name=\"IsAsset\"   rbig=\"1\" type=\"radio\"  value=\"0\" " + stockLiability + " />Is Liability(Totally Damaged)\n"); 
               
                // Remarks are prefilled and capped at 250 characters in the form, and a blank
                // value is rejected when saving.
                renderTextArea(builder, user, "Remarks",result.getString("Remarks") , translateLabel(user, "Remarks"),null,true, new String[]{"rows","2","maxlength","250"});
                writeDefaultFormControls(builder, user, scriptName);
                break;
        }
       // The title joins the translated words with the user's warehouse label.
       renderResponse(request, response, db, user, translateLabel(user, "Edit")+" "+ user.getWareHouseLabel()+ "  " +translateLabel(user, "Bin Stock Item"), builder, rpMode);
 
    }

    @Override
    public String getServletInfo() {
        return "Servlet/Page StockBinEdit";
    }

}
