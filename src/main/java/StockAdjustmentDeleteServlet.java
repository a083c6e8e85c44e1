/*
 * Deletes one stock adjustment record and undoes its effect on stock and accounts. The default
 * mode looks the record up by ID and shows its details in a confirmation form with a hidden revert
 * flag. Posting that form in mode 4 or 5 repeats the same lookup and checks that stock can absorb
 * the reversal. Then, in one transaction, it moves UnitsInStock back, deletes the stocks_adj row
 * and reverses the type 23 journal keyed by the adjustment ID. Modes 1 to 3 produce no content.
 */
import java.util.HashMap;
import java.util.Map;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * A Servlet/Page that deletes stock adjustments
 */
@WebServlet(name = "StockAdjDel", urlPatterns = {"/StockAdjDel", "/StockAdjDel.jsp"})
public class StockAdjustmentDeleteServlet extends BankedCashServlet {

    @Override
    public void processRequest(HttpServletRequest request, HttpServletResponse response, MySqlDatabase db, UserContext userContext) {
        renderPage(request, response, userContext, db);
        //code is run per user per request
        hasModuleAccess(request, userContext, db, "197", true);  //confirm user has rights to this resource
        StringBuilder data = new StringBuilder();
        String sql = "";
        String scriptname = getScriptName(request);
        int mode = getIntParam(request, "rpMode");
        switch (mode) {
            case 1:
            case 2:
            case 3: {
                break;
            }
            case 4:
            case 5: {
                // Only the confirmation form sends revert. A post without it changes nothing.
                if (isNotNullString(getParamString(request, "revert"))) {
                    checkResubmission(request, db, userContext);
                    int id = getAbsIntValue(request, "ID");
                    if (isBlankObject(id)) {
                        throwException("Adjustment Stock Record Not Found");
                    }
                    Map info = new HashMap();
                    info.put("ID", id + "");
                    info.put("Editable", "1");
                    // User ID 1 sees records at every location. All other users are limited to
                    // their own location.
                    if (userContext.getUserId() != 1) {
                        info.put("LocationID", userContext.getLocationId() + "");
                    }
                    // The lookup requires Editable and passes the StockIntakeEditLimit setting to
                    // buildStockAdjQuery. A record the query does not return is reported as not
                    // found or no longer reversible.
                    QueryResult rs = db.executeQuery("SELECT " + SqlQueries.buildStockAdjQuery(userContext.getSettingTextOrZero("StockIntakeEditLimit"), info));
                    rs.next();
                    if (isBlank(rs.getString("ID"))) {
                        throwException("The Specified Stock-Adjustment Record Not Found or its no longer reversable");
                    }
                    int stockid = rs.getInt("StockID");
                    int type = rs.getInt("Type");
                    double qty = rs.getDouble("Qty");
                    double qty1 = qty;
                    // The reversal sign is the opposite of the original. An addition (type 0) is
                    // taken back out; a subtraction is added back. For example, type 0 with qty 5
                    // gives qty1 = -5.
                    if (type == 0) {//for addition subtratct for subtraction deduct
                        qty1 = qty * -1;
                    }
                    QueryResult rs1 = db.executeQuery("select `UnitsInStock` from `stocks` where `ID`=" + stockid);
                    rs1.next();
                    // Refuses a reversal that would make stock negative. For example, 3 units left
                    // minus the 5 originally added gives -2, so the delete is refused.
                    if (rs1.getDouble("UnitsInStock") + qty1 < 0) {
                        throwException("Some part of the product in that stock/" + userContext.getWareHouseLabel() + " has been either sold or transfered and thus stock-adjustment cannot be deleted");
                    }
                    rs1.close();
                    rs1 = null;

                    db.begin();
                    // Besides restoring the units, DateOfChange is set to the date part of the
                    // adjustment's DateTime.
                    sql = "UPDATE `stocks` SET `UnitsInStock` = `UnitsInStock`+(" + qty1 + ") " + ",`DateOfChange`=date('" + rs.getString("DateTime") +
                        "')" + " WHERE `ID` =" + stockid + " ";
                    db.execute(sql);
                    
                    // delete the record
                    sql="delete from  `stocks_adj` where `ID`="+id;
                    db.execute(sql);
                    //and reverse the journal
                   AccountBasePage.reverseJournal(db, userContext, 0, id, 23);
                    logSubmission(request, db, userContext);
                    if (!db.commit()) {
                        throwError(db.getLastError());
                    }
                    // Built after commit, from rs, which is still open from the lookup above.
                    String remark = translate2(userContext, "Deleted") + " " + translate2(userContext, "Stock") + "-" + translate2(userContext, "Adjustment") + " " + translate2(userContext, "Record") + " ID:" + id + " Qty: " + qty + " " + translate2(userContext, userContext.getProductLabel()) + ": " + rs.getString("Product") + " " + translate2(userContext, "of") + " " + translate2(userContext, "Stock") + " " + translate2(userContext, "Record") + ": " + stockid + "";
                    logActivity(request, userContext, db, remark);
                    notifyUsers(userContext, db, 18, remark);
                    userContext.setNotice("Deleted: Stock-Adjustment Record ID:" + id + " " + userContext.getProductLabel() + ":" + rs.getString("Product") + " of  Stock Record: " + stockid);
                }
                break;
            }
            default: {
                //just the init form here 
                String id = getSanitizedParam(request, "ID");
                if (isBlank(id)) {
                    throwException("Stock-Adjustment Record Not Found");
                }
                Map info = new HashMap();
                info.put("ID", id);
                info.put("Editable", "1");
                if (userContext.getUserId() != 1) {
                    info.put("LocationID", userContext.getLocationId() + "");
                }
                QueryResult rs = db.executeQuery("SELECT " + SqlQueries.buildStockAdjQuery(userContext.getSettingTextOrZero("StockIntakeEditLimit"), info));
                rs.next();
                if (isBlank(rs.getString("ID"))) {
                    throwException("The Specified Stock-Adjustment Not Found or its no longer reversable");
                }
                appendString(data, "<form method=\"post\" rpMode=\"4\"  targetcontainer=\"1\"  >");
                writeHiddenTokens(data, scriptname, userContext);
                String typep="";
                // Type 1 is shown as a deduction and any other value as an addition.
                if(rs.getInt("Type")==1){
                    typep="Deducted Specified Qty";
                }else{
                     typep="Added Specified Qty"; 
                }
                
                // The read-only ID input is what posts the record ID back on confirmation. Stock
                // ID, product, warehouse and location are display-only.
                appendString(data, " \n<table class=\"table table-condensed table-striped\" ><tr><td>ID:</td><td><input type=\"text\"  name=\"ID\" value=\"" + rs.getString("ID") + "\" readonly   /></td></tr>"
                    + "<tr><td>"+translateLabel(userContext,"Stock ID" ) +": </td><td>" + rs.getString("StockID") + "</td></tr>"
                    + "<tr><td>"+userContext.getProductLabel()+":</td><td>" + rs.getString("Product") + "</td></tr>"
                    + "<tr><td>"+userContext.getWareHouseLabel()+":</td><td>" + rs.getString("WareHouse") + "</td></tr>"
                    + "<tr><td>"+userContext.getOfficeLocationLabel()+":</td><td>" + rs.getString("OfficeLocation") + "</td></tr>"
                    + "<tr><td>"+translateLabel(userContext,"Qty")+": </td><td>" + formatNumber(rs.getDouble("Qty"), 2) + "</td></tr>"
                     + "<tr><td>"+translateLabel(userContext,"Adjustment Type")+": </td><td>" + typep + "</td></tr>"
                    + "<tr><td>"+translateLabel(userContext,"Remarks")+": </td><td>" + escapeHtmlEntities(rs.getString("Remarks")) + "</td></tr></table> \n");

                // The hidden revert=1 field, together with the form's rpMode of 4, sends the
                // confirmation into the delete branch.
                appendString(data,"     <input  type=\"hidden\" name=\"revert\" value=\"1\"/><input type=\"submit\" class=\"btn btn-primary\" name=\"submit\" value=\"Delete\"    /></form>");
            }
            break;
        }
        renderResponse(request, response, db, userContext, translateLabel(userContext,"Delete  Stock-Adjustment Record and revert its quantity in the stock"), data, mode);
    }

    @Override
    public String getServletInfo() {
        return "Servlet/Page StockAdjDel";
    }
}
