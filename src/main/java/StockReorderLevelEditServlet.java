/*
 * Lets a user view a stock item and change its reorder level. processRequest checks access to
 * module 90 or 91, then branches on rpMode. Modes 4 and 5 validate the posted SUID and level,
 * confirm that the stock row is visible to the user, and then update either every stock row of the
 * product or just this row between db.begin and commit. The product's own default level is updated
 * afterwards if that was requested. The default mode renders the stock details and a form that
 * posts back with rpMode 5, and executeParamUpdate runs single updates with bound string
 * parameters.
 */
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet(name = "StockReorderLevelEdit", urlPatterns = {"/StockReorderLevelEdit", "/StockReorderLevelEdit.jsp"})
public class StockReorderLevelEditServlet extends BankedCashServlet {

    @Override
    public String getServletInfo() {
        return "Servlet/Page Sales_JournalWrite";
    }

    @Override
    public void processRequest(HttpServletRequest request, HttpServletResponse response, MySqlDatabase db, UserContext ctx) {

        renderPage(request, response, ctx, db);

        hasAnyModuleAccess(request, ctx, db, "90,91", true);

        String scriptname = getScriptName(request);
        String state = "";
        StringBuilder in = new StringBuilder();
        int rpMode = getIntParam(request, "rpMode");
        switch (rpMode) {
            case 1:
            case 2:
            case 3:
                break;
            case 4:
            case 5:
                try {

                    // The resubmission check runs before any work, and the matching logSubmission
                    // is recorded inside the transaction, before commit.
                    checkResubmission(request, db, ctx);
                    int SUID = getAbsIntValue(request, "SUID");
                    int ReOderLevel = getAbsIntValue(request, "ReOderLevel");
                    String PID = getHtmlEscapedParam(request, "ProductID");
                    int updproduct;
                    // The UpdateProduct checkbox is optional; when it is absent the value is 0,
                    // and only a value of 1 triggers the product update below.
                    if (isNotNullString(getParamText(request, "UpdateProduct"))) {
                        updproduct = getAbsIntValue(request, "UpdateProduct");
                    } else {
                        updproduct = 0;
                    }

                    if (isBlankObject(SUID)) {
                        throwException("Stock Record Not Found");
                    }
                    if (isBlankObject(ReOderLevel)) {
                        throwException("New ReOder-Level not provided");
                    }

                    //check that the stock record exists
                    Map<String, String> searchfilter = new HashMap<String, String>();
                    searchfilter.put("StockID", SUID + "");

                    // Without access 90 the lookup is limited to the user's location, so a stock
                    // ID from another location produces "not found".
                    if (!ctx.hasAccessId(90)) {
                        searchfilter.put("LocationID", ctx.getLocationId() + "");//only me
                    }
                    state = "SELECT " + SqlQueries.buildStockQuery(searchfilter);

                    QueryResult exist = db.executeQuery(state);
                    exist.next();
                    if (isBlank(exist.getString("ID"))) {
                        throwException("The Specified Stock Record Not Found");
                    }
                    // save the record
                    db.begin();

                    // save option
                    if ((getAbsIntValue(request, "saveoption") == 1) && (ctx.hasAccessId(90))) {
                        state = "UPDATE `stocks` SET `ReOderLevel` = " + ReOderLevel + " " + " WHERE `PID` = ? ";
                        executeParamUpdate(db, state, PID);
                    } else {
                        state = "UPDATE `stocks` SET `ReOderLevel` = " + ReOderLevel + " " + " WHERE `ID` =" + SUID + " ";
                        db.executeUpdate(state);
                    }
                    logSubmission(request, db, ctx);

                    // A failed commit raises the database's last error, which the generic catch
                    // shows to the user.
                    if (!db.commit()) {
                        throwError(db.getLastError());
                    }
                    //and update product record   
                    if (updproduct == 1) {
                        state = "update products set `ReOderLevel`='" + ReOderLevel + "' " + " where `ID`= ?";
                        executeParamUpdate(db, state, PID);
                    }

                    logActivity(request, ctx, db, translate2(ctx, "Changed") + " " + translate2(ctx, "Reorder") + " " + translate2(ctx, "Level") + " " + translate2(ctx, "of") + " " + translate2(ctx, "Stock") + " ID: " + SUID + " " + translate2(ctx, "to") + " :" + ReOderLevel);

                    // Unlike the activity log, the notice text is not translated.
                    ctx.setNotice(("Reorder-Level of Stock ID: " + SUID + " has been changed to :" + ReOderLevel));

                    exist.close();
                } catch (SQLException ex) {
                    logSqlError(db.getLastQuery(), ex, ctx, getServletName());
                } catch (Exception ex) {
                    ctx.setError(ex.getMessage());
                    // The SQL text last stored in state is written to the debug log to help trace
                    // the failure.
                    debugLog(ctx, state);
                }

                //Reply data with resultcode
                appendReply(in, ctx, null);
                break;
            default:
                state = "";
                String u = getSanitizedParam(request, "ID");
                // ID is preferred, and SUID is the fallback, as in the save branch's field names.
                if (isBlank(u)) {
                    u = getHtmlEscapedParam(request, "SUID");
                }

                //retrieve data from posted stock ID. Only ONE LINE is Availble
                Map<String, String> searchfilter = new HashMap<String, String>();
                if (isNotBlank(u)) {
                    searchfilter.put("StockID", u);
                }
                if (!ctx.hasAccessId(90)) {
                    searchfilter.put("LocationID", ctx.getLocationId() + "");//only me
                }
                state = "SELECT " + SqlQueries.buildStockQuery(searchfilter);

                QueryResult to = db.executeQuery(state);
                to.next();

                // Posting with rpMode 5 sends the submission to the save branch.
                writeDataEntryForm(in, ctx, scriptname, new String[]{"rpMode", "5"});

                appendString(in, "<table class=\"table table-condensed table-striped\">"
                        + "<tbody>"
                        + "<tr><td>" + ctx.getSupplierLabel() + "</td><td>" + (to.getString("Supplier")) + "</td></tr>"
                        + "<tr><td>" + ctx.getProductLabel() + "</td><td>" + (to.getString("Product")) + "</td></tr>"
                        + "<tr><td>" + translateLabel(ctx, "Units In Stock") + "</td><td>" + (formatNumber(to.getDouble("UnitsInStock"), 2)) + "</td></tr>"
                        + "<tr><td>" + translateLabel(ctx, "Reorder Level") + "</td><td>" + (to.getString("ReOderLevel")) + "</td></tr>"
                        + "<tr><td>" + ctx.getWareHouseLabel() + "</td><td>" + (to.getString("WareHouse")) + "</td></tr>"
                        + "<tr><td>" + ctx.getOfficeLocationLabel() + "</td><td>" + (to.getString("OfficeLocation")) + "</td></tr>"
                        + "</tbody>"
                        + "</table>");

                appendString(in, "<hr class=\"clear\" width=\"100%\" />");

                // The read-only SUID and ProductID fields are exactly the values the save branch
                // reads back.
                renderReadonlyInput(in, ctx, "SUID", to.getString("ID"), "Stock ID", scriptname + "_ID");
                renderReadonlyInput(in, ctx, "ProductID", to.getString("PID"), "Product ID", scriptname + "_PID");
                renderDecimalInput(in, ctx, "ReOderLevel", to.getString("ReOderLevel"), translateLabel(ctx, "New Reorder Level"), true);
                if (ctx.hasAccessId(90)) {
                    // Only access-90 users see the all-rows checkbox; the save branch re-checks
                    // access 90 before applying it.
                    renderCheckboxWithScript(in, ctx, "saveoption", "1", "0", false, translateLabel(ctx, "Update Reorder Level for all Stock-Items of this product in all") + " " + ctx.getWareHouseLabel(), null);
                }
                // The product-default checkbox starts checked when the context is not set up for
                // multiple office locations.
                renderCheckboxWithScript(in, ctx, "UpdateProduct", "1", "0", (ctx.getMultiOfficeLocation() == 0), translateLabel(ctx, "Update the product's default Reorder Level"), null);

                writeDefaultFormControls(in, ctx, scriptname);


                break;
        } //end switch

        // finalize page resource  

        renderResponse(request, response, db, ctx, translateLabel(ctx, "Change Stock Reorder Level"), in, rpMode);
    }//end-processRequest

    // Binds each value as a string to the 1-based parameters in order and closes the statement
    // automatically; SQLException propagates to the caller.
    private static void executeParamUpdate(MySqlDatabase db, String sql, String... values) throws SQLException {
        try (PreparedStatement ps = db.getConnection().prepareStatement(sql)) {
            for (int i = 0; i < values.length; i++) {
                ps.setString(i + 1, values[i]);
            }
            ps.executeUpdate();
        }
    }
}
