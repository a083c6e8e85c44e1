/*
 * Registers a quantity of raw-material stock returned to its supplier. A first request shows the
 * stock row and a form for quantity and notes. The posted form checks the quantity against units
 * in stock, inserts a return row, lowers the stock, has Supp_JournalWrite write the supplier debit
 * note and creates a journal, all in one transaction. The journal page runs within the same
 * request, receives its inputs as request attributes and reports back through the
 * TransactionSuccess attribute. Users without access id 102 only see stock at their own location.
 */
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet(name = "RawM_StockIntakeReturnOutward", urlPatterns = {
    "/RawM_StockIntakeReturnOutward",
    "/RawM_StockIntakeReturnOutward.jsp"
})
/**
 * Processes returns of inbound stock back to suppliers.
 */
public class RawMStockIntakeReturnOutwardServlet extends BankedCashServlet {

    @Override
    public void processRequest(HttpServletRequest request, HttpServletResponse response, MySqlDatabase database, UserContext userContext) {
        //security
        renderPage(request, response, userContext, database);
        // Module 165 is the same id that the servlet reverting these returns checks.
        hasModuleAccess(request, userContext, database, "165", true);
        //passed

        String scriptName = getScriptName(request);

        StringBuilder pageBuffer = new StringBuilder();
        String recordID = "";
        int rpMode = getIntParam(request, "rpMode");
        // Modes 1 to 3 render an empty page, 4 and 5 register the return, and any other value
        // shows the entry form.
        switch (rpMode) {
            case 1:
            case 2:
            case 3:
                break;
            // Case 4 has no body and falls through to case 5.
            case 4:

            case 5:
                try {
                    String revert = getParamString(request, "revert");
                    // Without a revert parameter nothing is registered and the page renders empty.
                    if (isNotNullString(revert)) {

                        // Resubmission is checked first; the matching logSubmission call comes
                        // just before commit.
                        checkResubmission(request, database, userContext);
                        // The posted ID is a stock record id, matched through the StockID filter,
                        // not a return id.
                        recordID = getHtmlEscapedParam(request, "ID");
                        // A zero quantity is rejected below, after the stock row has been read.
                        double qty = getAbsDoubleParam(request, "NewQty");
                        String notes = getHtmlEscapedParam(request, "Notes");

                        Map<String, String> filters = new HashMap<String, String>();
                        filters.put("StockID", recordID);
                        // Access id 102 lifts the location restriction; without it, the filter
                        // uses the user's own location.
                        if (!userContext.hasAccessId(102)) {
                            filters.put("LocationID", "" + userContext.getLocationId());
                        }
                        QueryResult rs = database.executeQuery("SELECT " + SqlQueries.buildRawMaterialStockQuery(filters));

                        // Any failure while reading the first row, including the blank-ID case, is
                        // replaced by one message naming the stock id. A missing record and one at
                        // another location therefore give the same text.
                        try {
                            rs.next();
                            if (isBlank(rs.getString("ID"))) {
                                throwException("");
                            }
                        } catch (Exception e) {
                            throwException("Stock  record:" + recordID + " not found or its not accessible");
                        }


                        // Both checks run before the transaction begins. For example, with 10
                        // units in stock, 12 is rejected, 10 is accepted and leaves 0, and 0 is
                        // rejected.
                        if (qty > rs.getDouble("UnitsInStock")) {
                            throwException("Returned quantity exceeds the units in stock");
                        }
                        if (qty == 0d) {
                            throwException("Returned Qty  not provided");
                        }
                        database.begin();
                        // This text is reused as the journal remarks and in the activity log. Its
                        // amount is qty times the stock's unit cost; for example, 4 at 2.5 gives
                        // 10.0.
                        String notie = " "
                                + translate2(userContext, "Stock")
                                + "-ID: " + recordID
                                + " " + translate2(userContext, userContext.getSupplierLabel())
                                + "-ID: " + rs.getString("SupplierID")
                                + ":" + rs.getString("Supplier")
                                + " " + notes
                                + " " + translate2(userContext, "Qty") + ": " + qty
                                + " " + translate2(userContext, "Amount") + ": " + userContext.getCurrencyEntityById(rs.getInt("Currency")) + " " + (qty * rs.getDouble("UnitCostPrice"));
                        // The supplier, stock row id, cost, currency and rate are copied into the
                        // return row, so the return keeps the intake's pricing.
                        int pid = rs.getInt("SupplierID");
                        int stockLogID = rs.getInt("ID");
                        double unitCostP = rs.getDouble("UnitCostPrice");
                        int currency = rs.getInt("Currency");
                        double toGCrate = rs.getDouble("ToGCRate");

                        // Both DateTime columns get UTC_TIMESTAMP(). Notes are the only free-text
                        // value and go through escapeSqlString; the numbers are concatenated as
                        // Java renders them.
                        database.executeUpdate("INSERT INTO `stocks_rawm_returned`"
                                + " (`ID` ,`SupplierID` ,`StockID` "
                                + ",`DateTime` ,`DateTime_` ,`Qty` ,"
                                + "`UnitCostPrice` ,`Currency` ,`UserID` ,"
                                + "`Remarks` ,`ToGCRate` )VALUES (seq_next_val('stocks_rawm_returned') , "
                                + "'" + pid + "', "
                                + ""
                                + "" + stockLogID + ", "
                                + "UTC_TIMESTAMP(), "
                                + "UTC_TIMESTAMP(), "
                                + ""
                                + "" + qty + ", "
                                + ""
                                + "" + unitCostP + ", "
                                + "'" + currency + "', "
                                + ""
                                + "" + userContext.getUserId() + ", "
                                + "'" + escapeSqlString(notes) + "', "
                                + "'" + toGCrate + "' "
                                + ")");
                        // Read right after the insert that drew the sequence value; it becomes the
                        // entry id of the journal created below.
                        int entryID = database.getLastSequenceInsertId();
                        // Lowers stock by the returned quantity. The check above keeps the result
                        // at zero or more against the value that was read.
                        database.executeUpdate("update `stocks_rawm` set  `UnitsInStock`=`UnitsInStock`-" + qty + " where `ID`=" + stockLogID + "");
                        //write journal for return
                        if (!userContext.hasAccessId(109)) {
                            // Privilege 109 is checked only after the insert and stock update have
                            // run inside the open transaction. Failing it throws before commit, so
                            // commit is never called and the message reaches the user.
                            throw new Exception("You need to have the privilege for Writing " + userContext.getSupplierLabel() + " " + userContext.getFundNoteLabel());
                        }
                        //passed
                        String dte = currentDateInZone(userContext.timeZoneOffset);
                        // Recomputed here as qty times the stock's unit cost, the same figure
                        // shown in the remarks text.
                        double amount = (qty * rs.getDouble("UnitCostPrice"));
                        // The journal page takes its inputs from these request attributes. The
                        // supplier, currency, rate and amount come from the stock row, Type is
                        // "0", Date is the current date in the user's zone, and TransactionCommit
                        // is set to false.
                        request.setAttribute("ToGCRate", rs.getDouble("ToGCRate"));
                        request.setAttribute("SupplierID", rs.getString("SupplierID"));
                        request.setAttribute("Currency", rs.getInt("Currency"));
                        request.setAttribute("Amount", amount);
                        request.setAttribute("Remarks", "Returned To Supplier:" + notie);
                        request.setAttribute("Type", "0");
                        request.setAttribute("Date", dte);
                        request.setAttribute("TransactionCommit", false);
                        debugLog(userContext, "calling debit journal");
                        // Runs Supp_JournalWrite within this request, with the response wrapped in
                        // a CapturingResponse. It receives the same database object that holds the
                        // open transaction.
                        dispatchPageSafely(request, new CapturingResponse(response), database, userContext, "/Supp_JournalWrite.jsp", SuppJournalWrite.class);
                        // isTrueObject is applied to the TransactionSuccess attribute; anything
                        // that is not true throws, with the user's current error appended to the
                        // message.
                        boolean status = isTrueObject(request.getAttribute("TransactionSuccess"));
                        if (!status) {
                            throwException("Transfered Execution For Debit " + userContext.getFundNoteLabel() + " Failed -- " + userContext.getError());
                        }
                        debugLog(userContext, "Transaction Status:" + status);
                        int debitAccountID = 30;
                        // The journal amount is converted with the stock's ToGCRate; for example,
                        // an amount of 10 at a rate of 1.5 is posted as 15. Entry id and account
                        // 30 are the values the revert servlet passes to reverseJournal.
                        AccountBasePage.createJournal(database, userContext, entryID, debitAccountID, (amount * toGCrate), dte, "Return Outward to " + userContext.getSupplierLabel() + " with ID:" + entryID);
                        logSubmission(request, database, userContext);
                        // A failed commit throws with the database's last error, so the log and
                        // notice below follow only a successful commit.
                        if (!database.commit()) {
                            throwError(database.getLastError());
                        }
                        logActivity(request, userContext, database, translate2(userContext, "Registered") + " " + translate2(userContext, "Return") + "-" + translate2(userContext, "to") + "-" + translate2(userContext, userContext.getSupplierLabel()) + " " + notie);
                        userContext.setNotice("Return-to-" + userContext.getSupplierLabel() + " Registered");


                        // Reached only when registration succeeds; closes the stock query.
                        closeQuery(rs);
                    }

                } catch (SQLException se) {
                    logSqlError(database.getLastQuery(), se, userContext, getServletName());
                } catch (Exception ee) {
                    userContext.setError(ee.getMessage());
                }
                break;
            default:
                // This ID is also a stock record id. It becomes a hidden field so that the posted
                // form refers to the same stock row.
                recordID = getSanitizedParam(request, "ID");

                Map<String, String> filters = new HashMap<String, String>();
                filters.put("StockID", recordID);
                if (!userContext.hasAccessId(102)) {
                    filters.put("LocationID", "" + userContext.getLocationId());
                }
                String query = SqlQueries.buildRawMaterialStockQuery(filters);

                QueryResult rs = database.executeQuery("SELECT " + query);
                rs.next();
                // A missing row sets an error and writes the messages through finishResponse.
                if (isNullObject(rs.getString("ID"))) {
                    userContext.setError("Record:" + recordID + " not found ");
                    appendMessages(pageBuffer, userContext);
                    finishResponse(response, pageBuffer);
                }
                // Shows the stock row's units in stock next to its material, warehouse and
                // supplier, so the user can pick a quantity up to that count.
                appendString(pageBuffer,
                        "<table class=\"table table-condensed table-striped\"\n"
                        + "><tbody><tr><td>" + translateLabel(userContext, "Stock ID") + ": </td><td>" + rs.getString("ID") + "</td></tr>"
                        + "<tr><td>"
                        + userContext.getMaterialLabel()
                        + ":</td><td>" + rs.getString("RID") + " : " + rs.getString("RawMaterial") + "</td></tr>"
                        + "<tr><td>"
                        + userContext.getWareHouseLabel()
                        + ":</td><td>" + rs.getString("WID") + " : " + rs.getString("WareHouse") + "</td></tr>"
                        + "<tr><td>"
                        + userContext.getSupplierLabel()
                        + ":</td><td>" + rs.getString("SupplierID") + " : " + rs.getString("Supplier") + "</td></tr>"
                        + "<tr><td>" + translateLabel(userContext, "Last Stock Date") + ": </td><td>" + rs.getString("LastStockDate") + "</td></tr>"
                        + "<tr><td>" + translateLabel(userContext, "Units In Stock") + ": </td><td>" + formatNumber(rs.getDouble("UnitsInStock"), 2) + "</td></tr>"
                        + "</tbody>"
                        + "</table>"
                        + "<form rpMode=\"4\" method=\"post\" action=\"RawM_StockIntakeReturnOutward.jsp\" targetcontainer=\"1\" >");
                writeHiddenTokens(pageBuffer, scriptName, userContext);
                appendString(pageBuffer, "<input  type=\"hidden\" name=\"revert\" value=\"1\"/>"
                        + "<input  type=\"hidden\" name=\"ID\" value=\"" + recordID + "\"/>"
                );
                // The quantity field defaults to "0", which the post handling rejects unless the
                // user changes it.
                renderIntegerInput(pageBuffer, userContext, "NewQty", "0", translateLabel(userContext, "Quantity Returned"), true);
                // The form limits notes to 150 characters over three rows.
                renderTextArea(pageBuffer, userContext, "Notes", "", translateLabel(userContext, "Notes"), null, false,
                        new String[]{
                            "rows", "3",
                            "maxlength", "150"
                        });

                appendString(pageBuffer,
                        "<input class=\"btn btn-primary\" type=\"submit\" value=\"Register Returned  Items\"/>"
                        + "</form>");
                closeQuery(rs);
                break;
        }//eof switch

        renderResponse(request, response, database, userContext, translateLabel(userContext, "Register Quantity Returned to Supplier"), pageBuffer, rpMode);
    }

    /**
     * Escapes a value for use inside a single-quoted SQL string literal.
     */
    private static String escapeSqlString(String value) {
        // Null comes back as null, and concatenating it into the INSERT produces the text null
        // inside quotes.
        if (value == null) {
            return null;
        }
        // Backslashes are doubled and each single quote becomes two. For example, it's a\b becomes
        // it''s a\\b.
        return value.replace("\\", "\\\\").replace("'", "''");
    }

    /**
     * @return servlet description
     */
    @Override
    public String getServletInfo() {
        return "Servlet/Page Sales_JournalWrite";
    }
}
