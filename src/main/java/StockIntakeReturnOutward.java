/*
 * Registers a return of stock to its supplier: without a submit it shows a stock record with a
 * quantity form, and a post carrying revert records the return. The submit path loads the stock
 * row through SqlQueries.buildStockQuery and checks the quantity. Then, inside one
 * k.begin()/k.commit() span, it inserts a stocks_returned row, lowers UnitsInStock, dispatches
 * SuppJournalWrite through request attributes and adds a base journal entry keyed by the new row's
 * sequence ID. Errors reach c through setError or logSqlError, and both paths then draw the page
 * with renderResponse.
 */
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Mapped both to the servlet path and to a .jsp path, so the form below, which posts to
 * StockIntakeReturnOutward.jsp, reaches this same class.
 */
@WebServlet(name = "StockIntakeReturnOutward", urlPatterns = {"/StockIntakeReturnOutward", "/StockIntakeReturnOutward.jsp"})
public class StockIntakeReturnOutward extends BankedCashServlet {

    @Override
    public void processRequest(HttpServletRequest request, HttpServletResponse response, MySqlDatabase k, UserContext c) {
        renderPage(request, response, c, k);
        hasModuleAccess(request, c, k, "139", true);

        String scriptName = getScriptName(request);
        QueryResult rs;
        String sql = "";
        StringBuilder oput = new StringBuilder();
        // rpMode picks the branch: 1 to 3 render nothing, 4 and 5 handle the submitted form, and
        // any other value shows the entry form.
        int rpMode = getIntParam(request, "rpMode");

        switch (rpMode) {
            case 1:
            case 2:
            case 3:
                break;
            case 4:
            case 5:
                try {
                    // Only a post carrying the hidden revert field written by the form does any
                    // work; without it this branch renders an empty page body.
                    if (isNotNullString(getParamString(request, "revert"))) {
                        setupRequestDefaults(request, k, c);
                        String stockId = getHtmlEscapedParam(request, "ID");
                        double returnedQty = getAbsDoubleParam(request, "NewQty");
                        String reason = getHtmlEscapedParam(request, "Notes");
                        // The stock is looked up by StockID; without access ID 102 the user's
                        // LocationID is added, so stock at another location reads as not found.
                        Map<String, String> stockFilter = new HashMap<>();
                        stockFilter.put("StockID", stockId);
                        if (!c.hasAccessId(102)) {
                            stockFilter.put("LocationID", c.getLocationId() + "");
                        }
                        rs = k.executeQuery("SELECT " + SqlQueries.buildStockQuery(stockFilter));
                        try {
                            // The result of next() is not checked; a missing row, a blank ID or a
                            // read failure all land in the catch, which replaces the message with
                            // the not-found text naming the requested ID.
                            rs.next();
                            if (isBlank(rs.getString("ID"))) {
                                throwException("");
                            }
                        } catch (Exception e) {
                            throwException("Stock  record:" + stockId + " not found or its not accessible");
                        }
                        // The exceeds check runs before the zero check; with 10 units in stock a
                        // NewQty of 12 fails here, while 0 passes this test and fails the next.
                        if (returnedQty > rs.getDouble("UnitsInStock")) {
                            throwException("Returned quantity exceeds the units in stock");
                        }
                        if (returnedQty == 0.00) {
                            throwException("Returned Qty  not provided");
                        }
                        // Everything from here to k.commit() belongs to one transaction; a throw
                        // before the commit skips it and falls into the catch blocks below.
                        k.begin();
                        // remarks is a readable summary reused in the journal remarks and the
                        // activity log; its amount is Qty times UnitCostPrice in the stock's
                        // currency, so 3 units at 2.5 give 7.5.
                        String remarks = " " + translateLabel(c, "Stock") + "-ID: " + stockId
                                + " " + translateLabel(c, c.getSupplierLabel()) + "-ID: " + rs.getString("SupplierID") + ":" + rs.getString("Supplier") + " "
                                + reason + " " + translateLabel(c, "Qty") + ": " + returnedQty + " "
                                + translateLabel(c, "Amount") + ": " + c.getCurrencyEntityById(rs.getInt("Currency")) + " " + (returnedQty * rs.getDouble("UnitCostPrice"));
                        // The new row copies supplier, currency, unit cost and ToGCRate from the
                        // stock row, so the return carries its own copy of them; the user's note
                        // is the only free text and goes through escapeSqlLiteral.
                        String sqlIns = "INSERT INTO `stocks_returned` "
                                + "(`ID` "
                                + ",`SupplierID` "
                                + ",`StockID` "
                                + ",`DateTime` "
                                + ",`DateTime_` "
                                + ",`Qty` "
                                + ",`UnitCostPrice` "
                                + ",`Currency` "
                                + ",`UserID` "
                                + ",`Remarks` "
                                + ",`ToGCRate` "
                                + ")"
                                + "VALUES "
                                + "(seq_next_val('stocks_returned') "
                                + ", '" + (rs.getInt("SupplierID")) + "'"
                                + ", "
                                + "" + (rs.getInt("ID")) + ""
                                + ", "
                                + "UTC_TIMESTAMP()"
                                + ", "
                                + "UTC_TIMESTAMP()"
                                + ", "
                                + "" + (returnedQty) + ""
                                + ", "
                                + "" + (rs.getDouble("UnitCostPrice")) + ""
                                + ", "
                                + "'" + (rs.getInt("Currency")) + "'"
                                + ", "
                                + "" + (c.getUserId()) + ""
                                + ", "
                                + "'" + escapeSqlLiteral(reason) + "'"
                                + ", "
                                + "'" + (rs.getDouble("ToGCRate")) + "'"
                                + " "
                                + ")";
                        k.execute(sqlIns);
                        // ref is the sequence ID of the stocks_returned row just inserted; it keys
                        // the base journal entry below, and the cancel page reverses that entry by
                        // the same ID.
                        int ref = k.getLastSequenceInsertId();

                        // The stock is decremented on the row matched by the ID read from the
                        // database, not by the submitted text.
                        k.execute("update `stocks` set "
                                + " `UnitsInStock`=`UnitsInStock`-" + (returnedQty) + " "
                                + "where "
                                + "`ID`=" + (rs.getInt("ID")) + "");

                        // This privilege check comes after the insert and the stock update but
                        // before the commit, so lacking access ID 109 throws before k.commit() is
                        // reached.
                        if (!c.hasAccessId(109)) {
                            throw new Exception("You need to have the privilege for Writing " + c.getSupplierLabel() + " " + c.getFundNoteLabel());
                        }
                        String date = currentDateInZone(c.timeZoneOffset);
                        double amount = (returnedQty * rs.getDouble("UnitCostPrice"));
                        // The supplier journal page is fed through request attributes: Type "0",
                        // today's date in the user's zone, the amount in the stock's currency, and
                        // TransactionCommit false while this method's transaction is still open.
                        request.setAttribute("ToGCRate", rs.getDouble("ToGCRate"));
                        request.setAttribute("SupplierID", rs.getString("SupplierID"));
                        request.setAttribute("Currency", rs.getInt("Currency"));
                        request.setAttribute("Amount", amount);
                        request.setAttribute("Remarks", "Returned To Supplier:" + remarks);
                        request.setAttribute("Type", "0");
                        request.setAttribute("Date", date);
                        request.setAttribute("TransactionCommit", false);
                        debugLog(c, "calling debit journal");
                        // The page runs in-process and is given a CapturingResponse wrapped around
                        // the response instead of the response itself.
                        dispatchPageSafely(request, new CapturingResponse(response), k, c, "/Supp_JournalWrite.jsp", SuppJournalWrite.class
                        );
                        // Success is read back from the TransactionSuccess attribute; any value
                        // isTrueObject does not accept aborts the return, with c.getError()
                        // appended to the message.
                        boolean txnSuccess = isTrueObject(request.getAttribute("TransactionSuccess"));
                        if (!txnSuccess) {
                            throwException("Transfered Execution For Debit " + c.getFundNoteLabel() + " Failed -- " + c.getError());
                        }
                        // The base journal entry uses type 19 and ref, and converts the amount
                        // with ToGCRate, so 7.5 at a rate of 2 is posted as 15.
                        debugLog(c, "Transaction Status:" + txnSuccess);
                        //add journal base entry entry
                        AccountBasePage.createJournal(k, c, ref, 19, (amount * rs.getDouble("ToGCRate")), date, "Return Outward to " + c.getSupplierLabel() + " with ID:" + ref);

                        logSubmission(request, k, c);
                        // A false commit is passed to throwError with k.getLastError().
                        if (!k.commit()) {
                            throwError(k.getLastError());
                        }
                        logActivity(request, c, k, translate2(c, "Registered") + " " + translate2(c, "Return") + "-" + translate2(c, "to") + "-" + translate2(c, c.getSupplierLabel()) + " " + remarks);
                        c.setNotice("Return-to-" + c.getSupplierLabel() + " Registered");
                        closeQuery(rs);
                    }
                } catch (SQLException e) {
                    // SQL failures are logged with the last query run; any other exception becomes
                    // the user-facing error, and in both cases the method goes on to
                    // renderResponse.
                    logSqlError(k.getLastQuery(), e, c, getServletName());
                } catch (Exception e) {
                    c.setError(e.getMessage());
                }

                break;
            default:
                // Shows the stock record and an entry form; the ID comes through getSanitizedParam
                // here, while the submit branch reads it with getHtmlEscapedParam.
                String id = getSanitizedParam(request, "ID");
                Map<String, String> stockFilter = new HashMap<>();
                stockFilter.put("StockID", id);
                if (!c.hasAccessId(102)) {
                    stockFilter.put("LocationID", c.getLocationId() + "");
                }
                sql = "SELECT " + SqlQueries.buildStockQuery(stockFilter);
                rs = k.executeQuery(sql);
                rs.next();
                // A missing row sets the not-found error, appends the messages to oput and passes
                // them to finishResponse.
                if (isNullObject(rs.getString("ID"))) {
                    c.setError("Record:" + id + " not found ");
                    appendMessages(oput, c);
                    finishResponse(response, oput);
                }
                // The form posts back to the .jsp mapping of this servlet; the hidden revert and
                // ID fields below are what the submit branch checks for.
                appendString(oput, ""
                        + "<table class=\"table table-condensed table-striped\">\n"
                        + "<tbody>"
                        + "<tr><td>" + translateLabel(c, "Stock ID") + ": </td><td>" + rs.getString("ID") + "</td></tr>"
                        + "<tr><td>" + c.getProductLabel() + ":</td><td>" + rs.getString("PID") + " : " + rs.getString("Product") + "</td></tr>"
                        + "<tr><td>" + (c.getWareHouseLabel()) + ":</td><td>" + rs.getString("WID") + " : " + rs.getString("WareHouse") + "</td></tr>"
                        + "<tr><td>" + (c.getSupplierLabel()) + ":</td><td>" + rs.getString("SupplierID") + " : " + rs.getString("Supplier") + "</td></tr>"
                        + "<tr><td>" + translateLabel(c, "Last Stock Date") + ": </td><td>" + rs.getString("LastStockDate") + "</td></tr>"
                        + "<tr><td>" + translateLabel(c, "Units In Stock") + ": </td><td>" + formatNumber(rs.getDouble("UnitsInStock"), 2) + "</td></tr>"
                        + "" + "</tbody>"
                        + "</table>"
                        + "<form rpMode=\"4\" method=\"post\" action=\"StockIntakeReturnOutward.jsp\" targetcontainer=\"1\" >");
                writeHiddenTokens(oput, scriptName, c);
                appendString(oput, "<input  type=\"hidden\" name=\"revert\" value=\"1\"/>"
                        + "<input  type=\"hidden\" name=\"ID\" value=\"" + id + "\"/>");
                // NewQty starts at 0, so submitting without changing it is rejected by the zero
                // check in the submit branch.
                renderDecimalInput(oput, c, "NewQty", "0", translateLabel(c, "Quantity Returned"), true);
                // Notes is capped at 150 characters by the maxlength attribute and becomes the
                // reason stored in Remarks.
                renderTextArea(oput, c, "Notes", "", translateLabel(c, "Notes"), null, false, new String[]{"rows", "3", "maxlength", "150"});
                appendString(oput, "<input class=\"btn btn-primary\" type=\"submit\" value=\"Register Returned  Items\"/>"
                        + "</form>");
                closeQuery(rs);
                break;

        }

        renderResponse(
                request, response, k, c, translateLabel(c, "Register Quantity Returned to Supplier"), oput, rpMode);
    }

    // Doubles backslashes and single quotes so the value can sit inside a quoted SQL literal, so
    // O'Neil becomes O''Neil; a null value becomes the text null through String.valueOf.
    private static String escapeSqlLiteral(String value) {
        return String.valueOf(value).replace("\\", "\\\\").replace("'", "''");
    }

    @Override
    public String getServletInfo() {
        return "Servlet/Page Sales_JournalWrite";
    }

}
