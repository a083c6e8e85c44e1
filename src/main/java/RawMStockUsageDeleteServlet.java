/*
 * Reverses one recorded raw-material usage. The default mode looks up the usage by ID with the
 * Editable flag set, and limits the lookup to the user's location unless the user id is 1. It
 * shows the record's details and a form that posts back with rpMode 4 and revert=1. Modes 4 and 5
 * with revert set repeat the same lookup. Inside one transaction they then delete the usage row,
 * add its quantity back to the stock row, drop the batch header once no usage rows remain, reverse
 * the journal and log the submission. Activity logging, notification and the notice follow the
 * commit call.
 */
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet(name = "RawM_StockUsageDel", urlPatterns = {"/RawM_StockUsageDel", "/RawM_StockUsageDel.jsp"})
public class RawMStockUsageDeleteServlet extends BaseServlet {

    @Override
    public void processRequest(HttpServletRequest request, HttpServletResponse response, MySqlDatabase database, UserContext userContext) {
        renderPage(request, response, userContext, database);
        // Deleting a usage checks module "128", not the "133" used by the transfer views.
        hasModuleAccess(request, userContext, database, "128", true);
        String scriptName = getScriptName(request);
        StringBuilder responseBuffer = new StringBuilder();
        int responseMode = getIntParam(request, "rpMode");
        switch (responseMode) {
            case 1:
            case 2:
            case 3:
                break;
            case 4:
            case 5:
                try {
                    if (isNotNullString(getParamString(request, "revert"))) {
                        // The resubmission check runs before any lookup or write.
                        checkResubmission(request, database, userContext);
                        // parseIntSafe returns an int, so only the digits of an int (with an
                        // optional minus sign) ever reach the SQL text, whatever was sent.
                        String id = String.valueOf(parseIntSafe(getSanitizedParam(request, "ID")));
                        Map hashMap = new HashMap();
                        hashMap.put("StockUsageID", id);
                        // Only user id 1 skips the location filter. Everyone else can find only
                        // usages at their own location id.
                        if (userContext.getUserId() != 1)
                            hashMap.put("LocationID", "" + userContext.getLocationId());
                        hashMap.put("Editable", "1");
                        // The StockIntakeEditLimit setting and the Editable key go to the builder
                        // together with the ID and location filters.
                        QueryResult queryResult = database.query("SELECT " + SqlQueries.rawMaterialsUsedSelect(userContext.getSettingTextOrZero("StockIntakeEditLimit"), hashMap));
                        try {
                            // A missing row or a read error lands in the catch. So does the
                            // throwException("") on a blank ID, which exists only to reach it. The
                            // catch raises one message naming the ID and the user's
                            // office-location label.
                            queryResult.next();
                            if (isBlank(queryResult.getString("ID"))) throwException("");
                        } catch (Exception exception) {
                            throwException(translateLabel(userContext, userContext.getMaterialLabel()) + " Usage record:" + id + " not found in your " + userContext.getOfficeLocationLabel() + "");
                        }
                        // The transaction starts only after the record is found. BatchID, Qty and
                        // StockID are then read from the earlier result, not re-queried inside the
                        // transaction.
                        database.begin();
                        int i = queryResult.getInt("BatchID");
                        database.executeUpdate("delete from `rawmaterialsused`   WHERE `ID` =" + id + " ");
                        // The usage quantity is added back to the stock it came from. For example,
                        // UnitsInStock 10 and usage Qty 3 gives 13.
                        String str = (new StringBuilder()).append("UPDATE `stocks_rawm` SET ").append("`UnitsInStock` = `UnitsInStock` + ").append(queryResult.getString("Qty")).append("").toString();
                        database.executeUpdate(str + " WHERE `ID` =" + queryResult.getString("StockID") + " ");
                        // The count runs after the delete, so it no longer includes this usage. A
                        // result of 0 means the deleted row was the batch's last one.
                        QueryResult queryResult2 = database.query("select count(*) as `data`   from `rawmaterialsused` where `BatchID`=" + i + "");
                        queryResult2.next();
                        // drop the batch header once its last usage line is gone
                        if (queryResult2.getInt("data") == 0)
                            database.executeUpdate("delete  from `rawmaterialsused_b` where `ID_`=" + i + "");
                        // The journal reversal and the submission log run inside the same
                        // transaction, before commit.
                        AccountBasePage.reverseJournal(database, userContext, 0, parseIntSafe(id), 18);
                        logSubmission(request, database, userContext);
                        // If commit reports failure, throwError gets the database's last error.
                        if (!database.commit())
                            throwError(database.getLastError());
                        // The activity log and the notification use translate2 and repeat the ID,
                        // stock ID, batch reference, Qty and note from the row that was looked up.
                        logActivity(request, userContext, database, translate2(userContext, "Deleted") + " " + translate2(userContext, userContext.getMaterialLabel()) + " " + translate2(userContext, "usage") + " " + translate2(userContext, "with") + " ID:" + id + " " + translate2(userContext, "Stock") + "-ID:" + queryResult.getString("StockID") + " " + translate2(userContext, "in") + " " + translate2(userContext, "Batch/Ref") + ":" + queryResult.getString("BatchRefNo") + " " + translate2(userContext, "Qty") + ":" + queryResult.getString("Qty") + " " + translate2(userContext, "Description") + ":" + queryResult.getString("Note"));
                        notifyUsers(userContext, database, 32, translate2(userContext, "Deleted") + " " + translate2(userContext, userContext.getMaterialLabel()) + " " + translate2(userContext, "usage") + " " + translate2(userContext, "with") + " ID: " + id + " " + translate2(userContext, "Stock") + "-ID:" + queryResult.getString("StockID") + " " + translate2(userContext, "in") + " " + translate2(userContext, "Batch/Ref") + ":" + queryResult.getString("BatchRefNo") + " " + translate2(userContext, "Qty") + ":" + queryResult.getString("Qty") + " " + translate2(userContext, "Description") + ":" + queryResult.getString("Note"));
                        userContext.setNotice(userContext.getMaterialLabel() + " Usage with ID: '" + id + "'  Deleted");
                        queryResult2.close();
                    }
                } catch (SQLException sqlException) {
                    logSqlError(database.getLastQuery(), sqlException, userContext, getServletName());
                } catch (Exception e) {
                    logExceptionIfDebug(e, userContext);
                    userContext.setError(e.getMessage());
                }
                break;

            default:
                // The default branch is outside the try, so throwException here is not caught by
                // this method.
                String id = getSanitizedParam(request, "ID");
                if (isBlank(id))
                    throwException(" Record Not Found");
                // The ID is reduced to an int's digits, as in the revert branch, before the
                // lookup.
                id = String.valueOf(parseIntSafe(id));
                Map hashMap = new HashMap();
                hashMap.put("StockUsageID", id);
                if (userContext.getUserId() != 1)
                    hashMap.put("LocationID", "" + userContext.getLocationId());
                hashMap.put("Editable", "1");
                QueryResult queryResult = database.query("SELECT " + SqlQueries.rawMaterialsUsedSelect(userContext.getSettingTextOrZero("StockIntakeEditLimit"), hashMap));
                queryResult.next();
                if (isBlank(queryResult.getString("ID")))
                    throwException("The Specified Record Not Found");
                // The details come from the same lookup used for the revert. The "Date Purchased"
                // row joins DateTime and DateTime_ before formatting.
                appendString(responseBuffer, (new StringBuilder()).append("<table class=\"table table-condensed table-striped\"><tbody><tr><td>").append(translateLabel(userContext, "Record ID")).append(": </td><td>").append(queryResult.getString("ID")).append("</td></tr>").append("<tr><td>").append(translateLabel(userContext, "Stock ID")).append(": </td><td>").append(queryResult.getString("StockID")).append("</td></tr>").append("<tr><td>").append(userContext.getMaterialLabel()).append(":</td><td>").append(queryResult.getString("RawMaterial")).append("</td></tr>").append("<tr><td>").append(translateLabel(userContext, "Notes")).append(": </td><td>").append(queryResult.getString("Note")).append("</td></tr>").append("<tr><td>").append(translateLabel(userContext, "Batch/Ref-No")).append(": </td><td>").append(queryResult.getString("BatchRefNo")).append("</td></tr>").append("<tr><td>").append(translateLabel(userContext, "Date Purchased")).append(": </td><td>").append(formatDateAmPm(userContext.timeZoneOffset, queryResult.getString("DateTime") + " " + queryResult.getString("DateTime_"))).append("</td></tr>").append("<tr><td>").append(userContext.getWareHouseLabel()).append(":</td><td>").append(queryResult.getString("WareHouse")).append("</td></tr>").append("<tr><td>").append(userContext.getOfficeLocationLabel()).append(":</td><td>").append(queryResult.getString("OfficeLocation")).append("</td></tr>").append("<tr><td>").append(translateLabel(userContext, "Quantity")).append(": </td><td>").append(formatNumber(queryResult.getDouble("Qty"), 2)).append("</td></tr>").append("</tbody>").append("</table>").toString());
                appendString(responseBuffer, "<div class=\"callout callout-info\">Note that the " + userContext.getSupplierLabel() + " CREDIT jounal entry  registered when this stock  was intaked will not be updated. To balance the " + userContext.getSupplierLabel() + "'s account, you may have to write a DEBIT or CREDIT  journal for the " + userContext.getSupplierLabel() + "</div>");
                // The form posts rpMode 4 with hidden ID and revert=1. These are exactly what the
                // mode-4 branch checks before reverting.
                appendString(responseBuffer, "<form method=\"post\" rpMode=\"4\"  targetcontainer=\"1\"  >");
                writeHiddenTokens(responseBuffer, scriptName, userContext);
                appendString(responseBuffer, (new StringBuilder()).append("<input  type=\"hidden\" name=\"ID\" value=\"").append(queryResult.getString("ID")).append("\"/>").append("     <input  type=\"hidden\" name=\"revert\" value=\"1\"/>").append("<input type=\"submit\" class=\"btn btn-primary\" name=\"submit\" value=\"Revert\"    />").append("</form>").toString());
                break;
        }
        // The page title is the translation of an empty string.
        renderResponse(request, response, database, userContext, translateLabel(userContext, ""), responseBuffer, responseMode);
    }

    public String getServletInfo() {
        return "Servlet/Page RawM_StockUsageDel";
    }

}
