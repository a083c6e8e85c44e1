/*
 * Serves a page that changes a stock record's selling price; the request flow matches the
 * cost-price page but writes no journal entry. In the default branch, processRequest reads one
 * stock row and renders an edit form that posts back with rpMode 5. Modes 4 and 5 validate the
 * post, reload the row under a location filter, set SellingPrice on that row or on all rows of the
 * product, and commit. When asked, the product's Price is then updated outside the transaction,
 * and the outcome is left on the user as a notice or error.
 */
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet(name = "StockPriceEdit", urlPatterns = {"/StockPriceEdit", "/StockPriceEdit.jsp"})
public class StockSellingPriceServlet extends BankedCashServlet {

    @Override
    public void processRequest(
            final HttpServletRequest request,
            final HttpServletResponse response,
            MySqlDatabase mysqlDb,
            UserContext user) {

        renderPage(request, response, user, mysqlDb);
        // Module access for "113" is checked in every mode before the switch.
        hasModuleAccess(request, user, mysqlDb, "113", true);
        String url = getScriptName(request);

        String sql = "";

        StringBuilder sb = new StringBuilder();
        // Modes 1 to 3 produce no body, modes 4 and 5 save, and any other value shows the form.
        final int rpMode = getIntParam(request, "rpMode");
        switch (rpMode) {
            case 1:
            case 2:
            case 3:

                break;

            case 4:
            case 5:
                try {
                    // Resubmission is checked before the posted values are read.
                    checkResubmission(request, mysqlDb, user);
                    double currencyRate = getAbsDoubleValue(request, "ToGCRate");
                    // SUID is kept as a string. The check below accepts only digits, so "12"
                    // passes, while "12a", "-3" or an empty value raise Stock Record Not Found.
                    String stid = getHtmlEscapedParam(request, "SUID");
                    double newPrice = getAbsDoubleValue(request, "NewPrice");

                    // The posted ProductID and ToGCRate are replaced by the loaded row's values
                    // before either is used.
                    String productID = String.valueOf(getAbsIntValue(request, "ProductID"));
                    int updateproductprice = 0;
                    if (isNotNullString(getParamText(request, "UpdateProduct"))) {
                        updateproductprice = getAbsIntValue(request, "UpdateProduct");
                    }

                    if (isBlank(stid) || !stid.matches("\\d+")) {
                        throwException("Stock Record Not Found");
                    }

                    if (isBlankObject(newPrice)) {
                        throwException("New Price not provided");
                    }

                    Map<String, String> filters = new HashMap<>();
                    filters.put("StockID", stid);
                    // Without access id 102, the lookup is limited to the user's own location, so
                    // stock at another location is reported as not found.
                    if (!user.hasAccessId(102)) {
                        filters.put("LocationID", "" + user.getLocationId());
                    }
                    sql = "SELECT " + SqlQueries.buildStockQuery(filters);
                    QueryResult result = mysqlDb.runQuery(sql);
                    // Only the first result row is used, and a blank ID aborts before the
                    // transaction starts.
                    result.next();
                    if (isBlank(result.getString("ID"))) {
                        throwException("The Specified Stock Record Not Found");
                    }
                    productID = result.getString("PID");
                    currencyRate = result.getDouble("ToGCRate");

                    mysqlDb.begin();
                    // saveoption=1 widens the update to every stock row of the product only for
                    // users with access id 102; otherwise only the row with this id changes.
                    if (getAbsIntValue(request, "saveoption") == 1 && user.hasAccessId(102)) {
                        sql = "UPDATE `stocks` SET `SellingPrice` = " + newPrice + " "
                                + " WHERE `PID` =" + productID + " ";

                    } else {
                        sql = "UPDATE `stocks` SET `SellingPrice` = " + newPrice + " "
                                + " WHERE `ID` =" + stid + " ";

                    }
                    // No journal is created here; the update and logSubmission share the
                    // transaction.
                    mysqlDb.executeUpdate(sql);
                    logSubmission(request, mysqlDb, user);
                    // A failed commit is thrown into the generic catch, so the notice is never
                    // set.
                    if (!mysqlDb.commit()) {
                        throwError(mysqlDb.getLastError());
                    }
                    if (updateproductprice == 1) {
                        // The product default is the new price times the stock row's ToGCRate, so
                        // 50 × 1.5 gives 75. It is written after the commit and so falls outside
                        // the transaction.
                        sql = "update products set `Price`='" + (newPrice * currencyRate) + "' "
                                + " where `ID`=" + productID + "";
                        mysqlDb.executeUpdate(sql);
                    }
                    logActivity(request, user, mysqlDb, translate2(user, "Changed")
                            + " " + translate2(user, "Selling") + " " + translate2(user, "Price") + " " + translate2(user, "of") + " "
                            + translate2(user, "Stock") + " ID: " + stid + " " + translate2(user, "to") + " :" + newPrice);
                    user.setNotice("Selling Price of Stock ID: " + stid + " has been changed to :" + newPrice);
                    result.close();
                } catch (SQLException ex) {
                    // SQL errors are logged with the last query. Other exceptions, such as the
                    // validation messages, become the user's error, and the current SQL text goes
                    // to the debug log.
                    logSqlError(mysqlDb.getLastQuery(), ex, user, getServletName());
                } catch (Exception ex) {
                    user.setError(ex.getMessage());
                    debugLog(user, (Object) sql);
                }

                // Both outcomes end here, with the message already stored on user.
                appendReply(sb, user, null);
                break;
            default: {
                //main screen: data entry

                String stid = getSanitizedParam(request, "ID");
                if (isBlank(stid)) {
                    stid = getHtmlEscapedParam(request, "SUID");
                }
                Map<String, String> filters = new HashMap<>();
                // When both are blank, no StockID filter is set and the first row the query
                // returns is shown.
                if (isNotBlank(stid)) {
                    filters.put("StockID", stid);
                }
                if (!user.hasAccessId(102)) {
                    filters.put("LocationID", "" + user.getLocationId());
                }
                QueryResult result = mysqlDb.runQuery("SELECT " + SqlQueries.buildStockQuery(filters));
                result.next();
                // Submitting this form sends rpMode 5 into the save branch.
                writeDataEntryForm(sb, user, url, "rpMode", "5");
                appendString(sb, "<table class=\"table table-condensed table-striped\">"
                        + "<tbody>"
                        + "<tr>"
                        + "<td>" + user.getSupplierLabel() + "</td>"
                        + "<td>" + result.getString("Supplier") + "</td>"
                        + "</tr>"
                        + "<tr>"
                        + "<td>" + user.getProductLabel() + "</td>"
                        + "<td>" + result.getString("Product") + "</td>"
                        + "</tr>"
                        + "<tr>"
                        + "<td>" + translateLabel(user, "Units In Stock") + "</td>"
                        + "<td>" + formatNumber(result.getDouble("UnitsInStock"), 2) + "</td>"
                        + "</tr>"
                        + "<tr>"
                        + "<td>" + translateLabel(user, "Unit Cost Price") + "</td>"
                        + "<td>" + user.getCurrencyEntityById(result.getInt("Currency")) + " "
                        + formatNumber(result.getDouble("UnitCostPrice"), 2) + "</td>"
                        + "</tr>"
                        + "<tr>"
                        + "<td>" + translateLabel(user, "Selling Price") + "</td>"
                        + "<td>" + user.getCurrencyEntityById(result.getInt("Currency")) + " "
                        + formatNumber(result.getDouble("SellingPrice"), 2) + "</td>"
                        + "</tr>"
                        + "<tr>"
                        + "<td>" + user.getWareHouseLabel() + "</td>"
                        + "<td>" + result.getString("WareHouse") + "</td>"
                        + "</tr>"
                        + "<tr>"
                        + "<td>" + user.getOfficeLocationLabel() + "</td>"
                        + "<td>" + result.getString("OfficeLocation") + "</td>"
                        + "</tr>"
                        + "</tbody>"
                        + "</table>");
                appendString(sb, "<hr class=\"clear\" width=\"100%\" />");
                // These fields carry the row's rate, id and product id back under the names the
                // save branch reads.
                renderHiddenField(sb, user, "ToGCRate", result.getString("ToGCRate"));
                renderReadonlyInput(sb, user, "SUID", result.getString("ID"), "Stock ID", url + "_ID");
                renderReadonlyInput(sb, user, "ProductID", result.getString("PID"), "Product ID", url + "_PID");
                // The price input starts at the current selling price, formatted to two decimals.
                writeDatalistFormGroup(sb, user, "NewPrice", formatNumber(result.getDouble("SellingPrice"), 2),
                        user.getCurrencyEntityById(result.getInt("Currency")), translateLabel(user, "New Selling Price"), true,
                        url, "id", url + "NewPrice");
                // The all-warehouses option appears only for access id 102, the same condition the
                // save branch checks.
                if (user.hasAccessId(102)) {

                    renderCheckboxWithScript(sb, user, "saveoption", "1", "0", false,
                            translateLabel(user, "Update Selling Price for all Stock-Items of this product in all")
                            + " " + user.getWareHouseLabel(), null);
                }
                // The boolean for UpdateProduct is true only when getMultiOfficeLocation() returns
                // 0.
                renderCheckboxWithScript(sb, user, "UpdateProduct", "1", "0", user.getMultiOfficeLocation() == 0,
                        translateLabel(user, "Update the product's default selling price"), null);
                writeDefaultFormControls(sb, user, url);
            }
            break;
        }

        renderResponse(request, response, mysqlDb, user, translateLabel(user, "Change Stock Selling Price"),
                sb, rpMode);
    }

    @Override
    public String getServletInfo() {
        return "Servlet/Page Sales_JournalWrite";
    }

}
