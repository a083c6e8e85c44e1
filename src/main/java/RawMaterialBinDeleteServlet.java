/*
 * Deletes one raw-material bin stock row and returns its quantity to the stock record it came
 * from, in two requests. Without rpMode 1 to 5, the default branch loads the bin row and renders a
 * read-only confirmation form that posts back with rpMode 4 and a revert flag. With rpMode 4 or 5
 * and that flag set, it reloads the row and, in one transaction, adds the quantity back to
 * stocks_rawm, deletes the bin row, reverses its journal and logs the submission. Every mode,
 * including the empty modes 1 to 3, ends in renderResponse with the HTML that was built.
 */
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet(
        name = "RawM_StockBinDel",
        urlPatterns = {"/RawM_StockBinDel", "/RawM_StockBinDel.jsp"}
)
public class RawMaterialBinDeleteServlet extends BankedCashServlet {

    @Override
    public void processRequest(HttpServletRequest request, HttpServletResponse response, MySqlDatabase dbInit, UserContext u) {

        renderPage(request, response, u, dbInit);
        this.hasModuleAccess(request, u, dbInit, "168", true);
        String scriptName = this.getScriptName(request);
        StringBuilder htmlsb =new StringBuilder();
        int rpMode = this.getIntParam(request, "rpMode");
        switch (rpMode) {
            case 1:
            case 2:
            case 3:
                break;
            case 4:
            case 5:
                try {
                    if (this.isNotNullString(this.getParamString(request, "revert"))) {
                        // Runs before any read or write, and logSubmission later records this post
                        // inside the same transaction as the stock changes.
                        this.checkResubmission(request, dbInit, u);
                        int id = this.getAbsIntValue(request, "ID");
                        if (this.isBlankObject(id)) {
                            this.throwException("Bin Stock Record Not Found");
                        }

                        HashMap<String, String> codeMap = new HashMap<>();
                        codeMap.put("ID", id + "");
                        // User ID 1 can reach a bin row at any location; every other user is
                        // limited to rows matching their own LocationID.
                        if (u.getUserId() != 1) {
                            codeMap.put("LocationID", u.getLocationId() + "");
                        }

                        QueryResult binRS = dbInit.executeQuery("SELECT " + SqlQueries.buildRawMaterialBinQuery(codeMap));
                        // The result of next() is ignored, so the blank-ID check below decides
                        // whether a row was found.
                        binRS.next();
                        if (this.isBlank(binRS.getString("ID"))) {
                            this.throwException("The Specified Bin Stock Record Not Found");
                        }

                        int stockId = binRS.getInt("StockID");
                        // The stock update, the bin delete, the journal reversal and the
                        // submission log all sit between begin and commit, and a false commit is
                        // raised as an error with the database's last message.
                        dbInit.begin();
                        // The bin quantity is added back, so a bin Qty of 5 on a stock row holding
                        // 20 leaves 25 units; DateOfChange takes the date part of the bin row's
                        // DateTime.
                        dbInit.executeUpdate("UPDATE `stocks_rawm` SET `UnitsInStock` = `UnitsInStock`+(" + binRS.getDouble("Qty") + ") " + ",`DateOfChange`=date('" + binRS.getString("DateTime") + "')" + " WHERE `ID` =" + stockId + " ");
                        dbInit.executeUpdate("delete from  `stocks_rawm_bin` where `ID`=" + id);
                        // Reverses the journal entries tied to this bin ID, after the row has
                        // already been deleted within the transaction.
                        AccountBasePage.reverseJournal(dbInit, u, 0, id, 31);
                        logSubmission(request, dbInit, u);
                        if (!dbInit.commit()) {
                            this.throwError(dbInit.getLastError());
                        }

                        // The activity log is assembled from translated words, while the user
                        // notice below keeps the untranslated English text.
                        this.logActivity(request, u, dbInit, this.translate2(u, "Deleted") + " " + this.translate2(u, "Stock") + " " + this.translate2(u, "in") + " " + this.translate2(u, "Bin") + " ID:" + id + " " + this.translate2(u, u.getMaterialLabel()) + ": " + binRS.getString("Material") + " " + this.translate2(u, "of") + " " + this.translate2(u, "Stock") + " " + this.translate2(u, "Record") + ": " + stockId + "");
                        u.setNotice("Deleted: Stock in Bin ID:" + id + " " + u.getMaterialLabel() + ":" + binRS.getString("Material") + " of  Stock Record: " + stockId + "");
                    }
                } catch (SQLException e) {
                    // SQL failures are logged and any other exception becomes the user's error
                    // message; neither is rethrown, so the page still renders.
                    this.logSqlError(dbInit.getLastQuery(), e, u, this.getServletName());
                } catch (Exception e) {
                    u.setError(e.getMessage());
                }
                break;
            default:
                // This branch reads ID as a sanitized string, unlike the absolute integer read in
                // modes 4 and 5.
                String id = this.getSanitizedParam(request, "ID");
                if (this.isBlank(id)) {
                    this.throwException("Bin Stock Record Not Found");
                }

                Map<String, String> codeMap = new HashMap<>();
                codeMap.put("ID", id);
                if (u.getUserId() != 1) {
                    codeMap.put("LocationID", u.getLocationId() + "");
                }

                QueryResult rpRS = dbInit.executeQuery("SELECT " + SqlQueries.buildRawMaterialBinQuery(codeMap));
                rpRS.next();
                if (this.isBlank(rpRS.getString("ID"))) {
                    this.throwException("The Specified Bin Stock Record Not Found");
                }

                // The form carries rpMode 4, and the hidden revert input appended later is what
                // makes that mode perform the delete.
                this.appendString(htmlsb, "<form method=\"post\" rpMode=\"4\"  targetcontainer=\"1\"  ><div class=\"callout callout-info\">"+translateLabel(u,"NOTE: This will delete the Item form Bin and return the Qty back to its Stock Record")+"</div>");
                this.writeHiddenTokens(htmlsb, scriptName, u);
                String isAsset = "";
                // Any IsAsset value other than 1 shows as No.
                if (rpRS.getInt("IsAsset") == 1) {
                    isAsset = "Yes";
                } else {
                    isAsset = "No";
                }

                this.appendString(htmlsb, " \n<table class=\"table table-condensed table-striped\" ><tr><td>ID:</td><td><input type=\"text\"  name=\"ID\" value=\"" + rpRS.getString("ID") + "\" readonly   /></td></tr>" 
                        + "<tr><td>" + translateLabel(u, "Stock ID") + ": </td><td>" + rpRS.getString("StockID") + "</td></tr>" 
                        + "<tr><td>" + u.getMaterialLabel() + ":</td><td>" + rpRS.getString("Material") + "</td></tr>" 
                        + "<tr><td>" + translateLabel(u, "Unit Cost Price") + ": </td><td>" + this.formatDoubleWithPrefix(rpRS.getDouble("UnitCostPrice"), u.getCurrencyEntityById(rpRS.getInt("Currency"))) + "</td></tr>" 
                        + "<tr><td>" + u.getWareHouseLabel() + ":</td><td>" + rpRS.getString("WareHouse") + "</td></tr>" 
                        + "<tr><td>" + u.getSupplierLabel() + ":</td><td>" + rpRS.getString("Supplier") + "</td></tr>" 
                        + "<tr><td>" + u.getOfficeLocationLabel() + ":</td><td>" + rpRS.getString("OfficeLocation") + "</td></tr>" 
                        + "<tr><td>" + this.translateLabel(u, "Qty") + ": </td><td>" + this.formatNumber(rpRS.getDouble("Qty"), 2) + "</td></tr>" 
                        + "<tr><td>" + this.translateLabel(u, "Remarks") + ": </td><td>" + rpRS.getString("Remarks") + "</td></tr>" 
                        + "</table> \n");
                this.appendString(htmlsb, "     <input  type=\"hidden\" name=\"revert\" value=\"1\"/><input type=\"submit\" class=\"btn btn-primary\" name=\"submit\" value=\"Delete\"    /></form>");
                break;
        }
        // The title joins the translated Delete label, the warehouse label and the bin item label,
        // for whichever mode ran.
        this.renderResponse(request, response, dbInit, u, translateLabel(u,"Delete")+" "+u.getWareHouseLabel() + " " +translateLabel(u, "Bin Stock Item"), htmlsb, rpMode);
    }

    @Override
    public String getServletInfo() {
        return "Servlet/Page RawM_StockBinDel";
    }

}
