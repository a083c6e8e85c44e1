/*
 * Shows one stock-transfer record for confirmation and, once confirmed, reverses it. Reversing
 * takes the transferred quantity back out of the destination stock row, returns it to the source
 * stock row and deletes the transfer row. A first request in the default mode renders the record's
 * details with a Delete form. That form carries rpMode 4 and revert=1, which routes the follow-up
 * request into the reversal branch. Both branches fetch the record through the same query builder
 * with the same filters, and the stock updates, the delete and the submission log share one
 * database transaction.
 */
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet(name = "StockTransferDel", urlPatterns = {
    "/StockTransferDel",
    "/StockTransferDel.jsp"
})
public class StockTransferDelServlet extends BankedCashServlet {

    // Dispatches on rpMode. Modes 4 and 5 reverse the transfer only when a revert parameter is
    // present, modes 1 to 3 add nothing, and every other value builds the confirmation view.
    @Override
    public void processRequest(HttpServletRequest request,
            HttpServletResponse response,
            MySqlDatabase db,
            UserContext user) {
        renderPage(request, response, user, db);
        hasModuleAccess(request, user, db, "104", true);
        String scriptName = getScriptName(request);
        StringBuilder html_ = new StringBuilder();
        QueryResult rs;

        int rpMode = getIntParam(request, "rpMode");
        switch (rpMode) {
            case 4:
            case 5:
                try {
                    // Without a non-null revert value this branch changes nothing, so opening the
                    // page in mode 4 or 5 alone alters no data.
                    String rvt = getParamString(request, "revert");
                    if (isNotNullString(rvt)) {
                        loadConfiguration(request, db, user);
                        String formID_ = this.getHtmlEscapedParam(request, "ID");
                        // A blank ID stops here, before any query runs.
                        if (isBlank(formID_)) {
                            throwException("Stock-Transfer Record Not Found");
                        }
                        // The filters are TransferID, Editable=1 and, for every user except user
                        // ID 1, the user's own location as the source. They go to the builder
                        // together with the StockIntakeEditLimit setting, so a transfer the query
                        // does not return cannot be reverted here.
                        Map<String, String> tranParams = new HashMap<>();
                        tranParams.put("TransferID", formID_);
                        tranParams.put("Editable", "1");
                        if (user.getUserId() != 1) {
                            tranParams.put("SourceLocationID", user.getLocationId() + "");
                        }
                        String lastSql1 = SqlQueries.buildStockTransferQuery(user.getSettingTextOrZero("StockIntakeEditLimit"), tranParams);
                        rs = db.executeQuery("SELECT " + lastSql1);
                        rs.next();
                        // A blank ID in the fetched row means the record was not found or is no
                        // longer reversible.
                        if (isBlank(rs.getString("ID"))) {
                            throwException("The Specified Stock-Transfer Record Not Found or its no longer reversable");
                        }

                        // rs stays open from here on, because DateTime, ID and Product are read
                        // from it again in the updates and messages below.
                        double Qty = rs.getDouble("Qty");
                        int dsid = rs.getInt("DSID"), ssid = rs.getInt("SSID");

                        // This check refuses the reversal when the destination row no longer holds
                        // the full quantity. For example, 8 units in stock and a transfer of 10
                        // give 8 - 10 = -2 < 0, which is refused; 12 units give 2, which proceeds.
                        // The check runs before db.begin().
                        QueryResult sRs = db.executeQuery("select `UnitsInStock` from `stocks` where `ID`=" + dsid);
                        sRs.next();
                        if ((sRs.getDouble("UnitsInStock") - Qty) < 0) {
                            throwException("Some part of the product in the destination stock/" + user.getWareHouseLabel() + " has been either sold or transfered and thus stock-transfer cannot be deleted");
                        }
                        sRs.close();
                        // From here until commit, the two stock updates, the delete and
                        // logSubmission run in one transaction. If the commit fails, the
                        // database's last error is raised through throwError.
                        db.begin();
                        // move the transferred quantity back from the destination stock to the source stock
                        db.executeUpdate(
                                new StringBuilder().
                                append("UPDATE `stocks` SET `UnitsInStock` = `UnitsInStock`-").
                                append(Qty).
                                append("").
                                append(",`DateOfChange`=date('").append(rs.getString("DateTime")).append("')").
                                append(" WHERE `ID` =").append(dsid).
                                append(" ").
                                toString());

                        // This adds the same quantity back to the source row. Both stock rows get
                        // DateOfChange set to the calendar date of the transfer's own DateTime,
                        // not the current date.
                        db.executeUpdate(
                                new StringBuilder().
                                append("UPDATE `stocks` SET `UnitsInStock` = `UnitsInStock`+").
                                append(Qty).append(" ").
                                append(",`DateOfChange`=date('").append(rs.getString("DateTime")).append("')").
                                append(" WHERE `ID` =").append(ssid).
                                append(" ").
                                toString());

                        // The transfer row is deleted by the ID read from the fetched record,
                        // inside the same transaction as the stock updates.
                        db.executeUpdate("delete from  `stocktransfer` where `ID`=" + rs.getInt("ID"));
                        logSubmission(request, db, user);
                        if (!db.commit()) {
                            this.throwError(db.getLastError());
                        }

                        // The activity text is built word by word through translate2 and is used
                        // for both logActivity and notifyUsers with code 13. The notice set on
                        // user below is plain, untranslated English.
                        String ndetails = translate2(user, "Deleted") + " " + translate2(user, "Stock") + "-" + translate2(user, "Transfer") + " " + translate2(user, "Record") + " ID:" + formID_ + " Qty: " + (Qty + "") + " " + translate2(user, user.getProductLabel()) + ": "
                                + rs.getString("Product") + " " + translate2(user, "of") + " " + translate2(user, "Source") + " " + translate2(user, "Stock") + "-" + translate2(user, "Record") + ": " + ssid + " " + translate2(user, "and") + " " + translate2(user, "Destination") + " " + translate2(user, "Stock") + "-" + translate2(user, "Record") + ": " + dsid + "";
                        this.logActivity(request, user, db, ndetails);
                        this.notifyUsers(user, db, 13, ndetails);
                        user.setNotice("Deleted: Stock-Transfer Record ID:" + formID_ + " " + user.getProductLabel() + ":" + rs.getString("Product") + " of  Source Stock-Record: " + ssid + " and Destination Stock-Record: " + dsid + "");
                    }
                } catch (SQLException ex) {
                    // SQL failures are logged with the last query the database ran. Any other
                    // exception has its message stored as the user's error, which the page
                    // rendered after the switch carries.
                    this.logSqlError(db.getLastQuery(), ex, user, getServletName());
                } catch (Exception ex) {
                    user.setError(ex.getMessage());
                }
                break;
            // Modes 1 to 3 add no content, but the page is still rendered below with an empty
            // body.
            case 1:
            case 2:
            case 3:
                break;
            default:
                // The default mode reads the ID with getSanitizedParam, whereas the reversal
                // branch uses the HTML-escaped reader. It applies the same filters as the
                // reversal, so the record shown is found under the same restrictions the reversal
                // enforces.
                String formID = getSanitizedParam(request, "ID");
                if (isBlank(formID)) {
                    throwException("Stock-Transfer Record Not Found");
                }
                Map<String, String> tranParams = new HashMap<>();
                tranParams.put("TransferID", formID);
                tranParams.put("Editable", "1");
                if (user.getUserId() != 1) {
                    tranParams.put("SourceLocationID", user.getLocationId() + "");
                }
                String lastSql1 = SqlQueries.buildStockTransferQuery(user.getSettingTextOrZero("StockIntakeEditLimit"), tranParams);
                rs = db.executeQuery("SELECT " + lastSql1);
                rs.next();
                if (isBlank(rs.getString("ID"))) {
                    throwException("The Specified Stock-Transfer Not Found  or its no longer reversable");
                }

                // This builds the read-only detail table. Office-location rows appear only when
                // getMultiOfficeLocation() is 1, and the transferring user is shown both as an ID
                // and as a staff title.
                appendString(html_,
                        new StringBuilder().
                        append(" \n").
                        append("<table class=\"table table-condensed table-striped\" ><tr><td>").
                        append(translateLabel(user, "Stock Transfer ID")).
                        append(": </td><td><span >").
                        append(rs.getString("ID")).
                        append("</span> </td></tr>").
                        append("<tr><td>").
                        append(user.getProductLabel()).
                        append(":</td><td><span >").
                        append(rs.getString("Product")).
                        append("</span></td></tr>").
                        append("<tr><td>").
                        append(translateLabel(user, "Quantity:  ")).
                        append("</td><td><span >").
                        append(formatNumber(rs.getDouble("Qty"), 2)).
                        append("</span></td></tr>").
                        append("<tr><td>").
                        append(translateLabel(user, "Date/Time")).
                        append(": </td><td><span >").
                        append(rs.getString("DateTime")).append(" ").
                        append(rs.getString("DateTime_")).
                        append("</span></td></tr>").
                        append("<tr><td>&nbsp;</td><td>&nbsp;</td></tr>").
                        append("<tr><td>").
                        append(translateLabel(user, "Source Stock ID")).
                        append(": </td><td><span >  ").
                        append(rs.getString("SSID")).
                        append("</span></td></tr>").
                        append("<tr><td>").append(translateLabel(user, "Source")).append(" ").
                        append(user.getWareHouseLabel()).
                        append(":</td><td><span >").
                        append(rs.getString("SourceWareHouse")).
                        append("</span></td></tr>").
                        append(user.getMultiOfficeLocation() == 1 ? "<tr><td>" + translateLabel(user, "Source") + " " + user.getOfficeLocationLabel() + ":</td><td><span >" + rs.getString("SourceOfficeLocation") + "</span></td></tr>" : "").
                        append("<tr><td>&nbsp;</td><td>&nbsp;</td></tr>").
                        append("<tr><td>").
                        append(translateLabel(user, "Destination Stock ID")).
                        append(": </td><td><span >  ").
                        append(rs.getString("DSID")).
                        append("</span></td></tr>").
                        append("<tr><td>").append(translateLabel(user, "Destination")).append(" ").
                        append(user.getWareHouseLabel()).
                        append(":</td><td><span >").
                        append(rs.getString("DestWareHouse")).
                        append("</span></td></tr>").
                        append(user.getMultiOfficeLocation() == 1 ? "<tr><td>" + translateLabel(user, "Destination") + " " + user.getOfficeLocationLabel() + ":</td><td><span >" + rs.getString("DestOfficeLocation") + "</span></td></tr>" : "").
                        append("<tr><td>&nbsp;</td><td>&nbsp;</td></tr>").
                        append("<tr><td>").
                        append(translateLabel(user, "Remarks")).
                        append(": </td><td><span >").
                        append(rs.getString("Remarks")).
                        append("</span></td></tr>").
                        append("<tr><td>").
                        append(translateLabel(user, "Transfered By")).
                        append(": </td><td><span >").
                        append(rs.getString("UserID")).append(" : ").
                        append(user.getStaffTitleByIndex(rs.getInt("UserID"))).
                        append("</span></td></tr>").
                        append("</table> \n").
                        toString());

                // The form is tagged rpMode 4, and revert=1 is added below so that submitting it
                // lands in the reversal branch. writeHiddenTokens adds the script's hidden fields
                // before the ID field.
                appendString(html_, "<form method=\"post\" rpMode=\"4\"  targetcontainer=\"1\"  >");

                writeHiddenTokens(html_, scriptName, user);
                appendString(html_,
                        new StringBuilder().
                        append("<input type=\"hidden\" name=\"ID\" value=\"").
                        append(rs.getString("ID")).
                        append("\"  /> ").
                        append("     <input  type=\"hidden\" name=\"revert\" value=\"1\"/>").
                        append("<input type=\"submit\" class=\"btn btn-primary\" name=\"submit\" value=\"Delete\"    />").
                        append("</form>").
                        toString());

                break;
        }

        // This runs for every mode, so after a reversal the response carries only the notice or
        // error set on user, since html_ stays empty in that branch.
        renderResponse(request, response, db, user, translateLabel(user, "Delete  Stock-Transfer Record and revert its quantity in the stock"), html_, rpMode);
    }

    @Override
    public String getServletInfo() {
        return "Servlet/Page StockTransferDel";
    }
}
