/*
 * Deletes one stock bin record and returns its quantity to the stock record it came from. With no
 * listed rpMode, it loads the record by ID (limited to the user's location unless the user id is
 * 1), shows its details and a confirmation form that posts rpMode 4 with revert=1. In modes 4 and
 * 5 with revert set, it loads the record again and, in one transaction, adds the bin Qty back to
 * stocks.UnitsInStock, deletes the stocks_bin row and reverses the journal posting, then logs the
 * action and sets a notice. Failures there become a logged SQL error or the user's error message,
 * and modes 1 to 3 produce nothing.
 */
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet(name = "StockBinDel", urlPatterns = {"/StockBinDel", "/StockBinDel.jsp"})
public class StockBinDel extends BaseServlet {

    public StockBinDel() {
        super();

    }

    @Override
    public void processRequest(HttpServletRequest request, HttpServletResponse response, MySqlDatabase db, UserContext user) {

        renderPage(request, response, user, db);

        // Only module 199 is checked here, and the result is not kept.
        hasModuleAccess(request, user, db, "199", true);
        String scriptName = getScriptName(request);

        String sql = "";
        StringBuilder builder = new StringBuilder();
        int rpMode = getIntParam(request, "rpMode");

        switch (rpMode) {
            case 4:
            case 5:
                try {

                    // Modes 4 and 5 change data only when the revert parameter is present, which
                    // the hidden field in the confirmation form supplies.
                    if (isNotNullString(getParamString(request, "revert"))) {
                        // The resubmission check runs before any lookup or write, so a repeated
                        // post stops before stock is returned twice.
                        checkResubmission(request, db, user);
                        int ID = getIntParam(request, "ID");

                        if (isBlankObject(ID)) {
                            throwException("Bin Stock Record Not Found");
                        }

                        Map map = new HashMap<String, String>();
                         // The ID is always a filter; users other than id 1 are also limited to
                         // their own location, so a record elsewhere reads as not found.
                         map.put("ID", ID + "");
                        if (user.getUserId() != 1) {
                            map.put("LocationID", "" + user.getLocationId());
                        }

                        sql = "SELECT " + SqlQueries.buildStockBinQuery(map);

                        QueryResult binResult = db.executeQuery(sql);

                        // Only the first row is read, and a blank ID column below is how a missing
                        // match is detected.
                        binResult.next();

                        if (isBlank(binResult.getString("ID"))) {
                            throwException("The Specified Bin Stock Record Not Found");
                        }
                       

                        int StockID = binResult.getInt("StockID");

                        // The stock update, the bin delete and the journal reversal all run
                        // between begin and commit, so they are applied together.
                        db.begin();
                       
                        // The bin Qty is added back inside parentheses so any sign it has is kept;
                        // for example, Qty 3 on a stock with 10 units leaves 13, and DateOfChange
                        // takes the date of the bin record's DateTime rather than today.
                        sql = "UPDATE `stocks` SET `UnitsInStock` = `UnitsInStock`+(" + binResult.getDouble("Qty") + ") ";
                      
                        sql += ",`DateOfChange`=date('" + binResult.getString("DateTime") + "')";
                        sql += " WHERE `ID` =" + StockID + " ";
                       db.executeUpdate(sql);
                        sql="delete from  `stocks_bin` where `ID`="+ID;
                        // The stocks_bin row is removed only after its quantity has gone back to
                        // the stock, and the journal entry for this ID (type 24) is reversed next.
                        db.executeUpdate(sql);
                        
                          //reverse the Journal posting
                        AccountBasePage.reverseJournal(db,user,0, ID, 24);

                        // The submission is logged before the commit, as part of the same sequence
                        // of steps.
                        logSubmission(request, db, user);
                        boolean committed = db.commit();
                       
                        // A failed commit is raised with the database's last error, and the catch
                        // blocks below turn it into a logged SQL error or the user's error
                        // message.
                        if (!committed) {
                            throwError(db.getLastError());
                        }

                        // The activity log and the notice are written only after a successful
                        // commit, using the product name from the record read before the delete.
                        logActivity(request, user, db,
                                translate2(user, "Deleted") + " " + translate2(user, "Stock") + " "+translate2(user, "in") + " "  + translate2(user, "Bin") +  " ID:" + ID+" " +  translate2(user, user.getProductLabel()) + ": " + binResult.getString("Product")+" " + translate2(user, "of") + " " +  translate2(user, "Stock") + " "  +  translate2(user, "Record")+ ": " + StockID + "");
                        user.setNotice("Deleted: Stock in Bin ID:" + ID + " "+user.getProductLabel()+":" + binResult.getString("Product")+" of  Stock Record: " + StockID + "");

                    }
                } catch (SQLException e) {
                    // SQL failures are logged with the last query run; any other exception's
                    // message is shown to the user as an error.
                    logSqlError(db.getLastQuery(), e, user, getServletName());
                } catch (Exception e) {
                    user.setError(e.getMessage());
                    
                }
                break;
            case 1:
            case 2:
            case 3:

                break;
            default:

                // The confirmation view reads the sanitized ID and uses the same location
                // restriction as the delete mode.
                String ID = getSanitizedParam(request, "ID");

                if (isBlank(ID)) {
                    throwException("Bin Stock Record Not Found");
                }

                
                Map map = new HashMap<String, String>();
                 map.put("ID", ID);
                if (user.getUserId() != 1) {
                    map.put("LocationID", "" + user.getLocationId());
                }

                sql = "SELECT " + SqlQueries.buildStockBinQuery(map);
                QueryResult result = db.executeQuery(sql);
                result.next();

                if (isBlank(result.getString("ID"))) {
                    throwException("The Specified Bin Stock Record Not Found");
                }

                

                // The form posts rpMode 4, the mode that performs the delete.
                appendString(builder, "<form"+ " method=\"post\" rpMode=\"4\"  targetcontainer=" + "\"1\"  >"
                        + "<div class=\"callout callout-info\">" + translateLabel(user, "NOTE: This will delete the Item form Bin and return the Qty back to its Stock Record") + "</div>");
                writeHiddenTokens(builder, scriptName, user);
                String stockvalue = "";
                if (result.getInt("IsAsset") == 1) {
                    stockvalue = "Yes";
                } else {
                    stockvalue = "No";
                }

                // Only the ID is an input, read-only so it posts back unchanged; the other rows
                // are display only, and unit cost is formatted with the record's own currency.
                appendString(builder, " \n<table class=\"table table-condensed table-striped\" >"
                        + "<tr><td>ID:</td><td><input type=\"text\"  name=\"ID\" value=\"" + result.getString("ID") + "\" readonly "+ "  /></td></tr>"

                        + "<tr><td>" + translateLabel(user, "Stock ID") + ": </td><td>" + result.getString("StockID") + "</td></tr>"
                       

                        + "<tr><td>" + user.getProductLabel() + ":</td><td>" + result.getString("Product") + "</td></tr>"
                         + "<tr><td>" + translateLabel(user, "Unit Cost Price") + ": </td><td>" +  formatDoubleWithPrefix(result.getDouble("UnitCostPrice"),user.getCurrencyEntityById(result.getInt("Currency"))) + "</td></tr>"

                        + "<tr><td>" + user.getWareHouseLabel() + ":</td><td>" + result.getString("WareHouse") + "</td></tr>"
                         + "<tr><td>" + user.getSupplierLabel() + ":</td><td>" + result.getString("Supplier") + "</td></tr>"
                        + "<tr><td>" +user.getOfficeLocationLabel()+ ":</td><td>" + result.getString("OfficeLocation") + "</td></tr>"
                        + "<tr><td>" + translateLabel(user, "Qty") + ": </td><td>" + formatNumber(result.getDouble("Qty"), 2) + "</td></tr>"
                        + "<tr><td>" + translateLabel(user, "Remarks") + ": </td><td>" + escapeHtmlEntities(result.getString("Remarks")) + "</td></tr>"
                        
                        + "</table> \n");

                // The hidden revert=1 field is what lets mode 4 act on the post.
                appendString(builder, "     <input "+ " type=\"hidden\" name=\"revert\" value=\"1\"/><input type=\"submit\" class=\"btn btn-primary\" name=\"submit\" value=\"Delete\"    /></form>");

        }

       
        // The title joins the translated words with the user's warehouse label.
        renderResponse(request, response, db, user, translateLabel(user, "Delete")+" "+ user.getWareHouseLabel()+" "+translateLabel(user, "Bin Stock Item"), builder, rpMode);

    }

    @Override
    public String getServletInfo() {
        return "Servlet/Page StockBinDel";
    }

}
