/*
 * Registers a purchase of raw material into a warehouse. It also serves the data-entry page that
 * builds the purchase on the client. When rpMode is 4 or 5, processRequest validates the posted
 * header and the newline-packed item list, then opens one database transaction. Inside it, it
 * writes a batch row and one intake row per item, adds each quantity to the matching stocks_rawm
 * row, and posts journals. It can also chain a supplier journal and a payment voucher through
 * other pages using request attributes, then commits and answers with XML. Any other mode renders
 * the form: the render* helpers emit HTML whose element IDs are prefixed with PN, and
 * renderScripts emits the pU.ps.<PN> functions that fill and submit it.
 */
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet(name = "RawM_StockIntakeReg", urlPatterns = { "/RawM_StockIntakeReg", "/RawM_StockIntakeReg.jsp" })
public class RawMaterialIntakeServlet extends BaseServlet {

    @Override
	public void processRequest(HttpServletRequest request, HttpServletResponse response, MySqlDatabase db, UserContext userContext) {
		// Access IDs 124 and 125 go to the module-access check. ID 124 is tested again in the save
		// branch to decide whether the chosen warehouse must belong to the user's own location.
		renderPage(request, response, userContext, db);hasAnyModuleAccess(request, userContext, db, "124,125", true);
        // PN, the script name, prefixes every element ID and names the client namespace
        // pU.ps.<PN>, so the markup and the generated script must both use this same value to find
        // each other.
        final String PN = getScriptName(request);
        StringBuilder reply = new StringBuilder();
        // rpMode chooses the branch: 1 to 3 do nothing but still render the response, 4 and 5 save
        // an intake, and any other value renders the entry form.
        int rpMode = getIntParam(request, "rpMode");

        switch (rpMode) {
            case 1:
            case 2:
            case 3:
                break;
            default:
                // The form posts back with rpMode 4, so a submit lands in the save branch. The
                // reset, validation and print hooks named here are the pU.ps.<PN> functions that
                // renderScripts defines; renaming one side without the other breaks the form.
                writeDataEntryForm(reply, userContext, PN, new String[] { "rpMode", "4", "onpostformreset", "pU.ps." + PN + ".resetform", "action", "RawM_StockIntakeReg.jsp",
                        "validator", "pU.ps." + PN + ".Validate", "printpophandler", "pU.ps." + PN + ".callprint" });
                // With passwordReset set on the user context, the same sections go into a
                // three-panel collapsible accordion (supply info, cart, totals and payment).
                // Otherwise they are laid out as a two-column grid; both layouts call the same
                // render helpers.
                if (userContext.passwordReset) {
                    appendString(reply, "<div class=\"panel-group\" id=\"" + PN + "accordion\" role=\"tablist\" aria-multiselectable=\"true\">" + "<div class=\"panel panel-default\">" + "    <div class=\"panel-heading\" role=\"tab\" id=\""
                            + PN + "headingOne\">" + "<h4 class=\"panel-title\">" + "<a  class=\"noaclickevent\" role=\"button\" data-toggle=\"collapse\" data-parent=\"#" + PN + "accordion\" href=\"#" + PN
                            + "collapseOne\" aria-expanded=\"true\" aria-controls=\"" + PN + "collapseOne\">" + "          " + translateLabel(userContext, "Supply Info") + "</a>" + "</h4>" + "    </div>" + "    <div id=\""
                            + PN + "collapseOne\" class=\"panel-collapse collapse in\" role=\"tabpanel\" aria-labelledby=\"" + PN + "headingOne\">" + "<div class=\"panel-body\">" + "");


                    renderHeaderFields(request, reply, userContext, db, PN);

                    renderRemarksFields(request, reply, userContext, db, PN);

                    appendString(reply,
                            "</div>    </div></div><div class=\"panel panel-default\">" + "    <div class=\"panel-heading\" role=\"tab\" id=\"" + PN + "headingTwo\">" + "<h4 class=\"panel-title\">"
                                    + "<a class=\"collapsed noaclickevent\" role=\"button\" data-toggle=\"collapse\" data-parent=\"#" + PN + "accordion\" href=\"#" + PN
                                    + "collapseTwo\" aria-expanded=\"false\" aria-controls=\"" + PN + "collapseTwo\">" + "          " + translateLabel(userContext, "Items in cart") + "</a>" + "</h4>" + "    </div>"
                                    + "    <div id=\"" + PN + "collapseTwo\" class=\"panel-collapse collapse\" role=\"tabpanel\" aria-labelledby=\"" + PN + "headingTwo\">" + "<div class=\"panel-body\">"
                                    + "");


                    renderItemsTable(request, reply, userContext, db, PN);

                    appendString(reply, "<hr class=\"clear\" width=\"100%\"/>");


                    renderItemSearch(request, reply, userContext, db, PN);

                    appendString(reply, "</div>    </div></div>" + "<div class=\"panel panel-default\" >" + "    <div class=\"panel-heading\" role=\"tab\" id=\"" + PN + "headingThree\">" + "<h4 class=\"panel-title\">"
                            + "<a class=\"collapsed noaclickevent\" role=\"button\" data-toggle=\"collapse\" data-parent=\"#" + PN + "accordion\" href=\"#" + PN
                            + "collapseThree\" aria-expanded=\"false\" aria-controls=\"" + PN + "collapseThree\">" + "          " + translateLabel(userContext, "Totals and Payment Info") + "</a>" + "</h4>" + "    </div>"
                            + "    <div id=\"" + PN + "collapseThree\" class=\"panel-collapse collapse\" role=\"tabpanel\" aria-labelledby=\"" + PN + "headingThree\">"
                            + "<div class=\"panel-body padding-lr-20\">" + "");

                    renderPaymentFields(request, reply, userContext, db, PN);

                    appendString(reply, "</div>    </div></div></div>");

                } else {
                    appendString(reply, "<div class=\"col-sm-6\" >");
                    renderHeaderFields(request, reply, userContext, db, PN);
                    appendString(reply, "</div>");

                    appendString(reply, "<div class=\"col-sm-6\" >");
                    renderRemarksFields(request, reply, userContext, db, PN);
                    appendString(reply, "</div>");

                    appendString(reply, "<hr class=\"clear\" width=\"100%\"/>");
                    renderItemsTable(request, reply, userContext, db, PN);
                    appendString(reply, "<hr class=\"clear\" width=\"100%\"/>");

                    appendString(reply, "<div class=\"col-sm-6 padding-lr-20\" >");
                    renderPaymentFields(request, reply, userContext, db, PN);
                    appendString(reply, "</div>");

                    appendString(reply, "<div class=\"col-sm-6 padding-lr-20\" >");
                    renderItemSearch(request, reply, userContext, db, PN);
                    appendString(reply, "</div>");
                }


                // The script must be emitted after all the markup, because it attaches listeners
                // to the CSV input and appends the first cart row to the items table by ID as soon
                // as it runs.
                renderScripts(request, reply, userContext, db, PN);


                writeDefaultFormControls(reply, userContext, PN);
                break;

            case 4:
            case 5: {
                StringBuilder responseXml = new StringBuilder();
                try {

					// Configuration is loaded and the entry limit for the batch table is checked
					// before any parameter is read, so a save that is over the limit fails before
					// any validation or write.
					loadConfiguration(request, db, userContext);

					enforceEntryLimit(db, userContext, "`stockintakes_rawm_b`", translateLabel(userContext, userContext.getMaterialLabel()) + " " + translateLabel(userContext, "Intake"));


                    String supplierId = getHtmlEscapedParam(request, "SupplierID");

                    String wareHouseId = getHtmlEscapedParam(request, "WareHouseID");

                    // The purchase date is read through the user's time zone; the same string is
                    // stored in the batch row, the stock rows and the journals. It is converted
                    // back only for the dispatched journal and voucher.
                    String datePurchased = getZonedDateParam(request, userContext, "DatePurchased");

                    int currencyId = getAbsIntValue(request, "Currency");

                    // A currency that reads as blank stops the save here, before any query or
                    // write.
                    if (isBlankObject(currencyId)) {
                        throw new Exception("Transaction Currency  not provided");
                    }


                    double supplierAmount = getAbsDoubleValue(request, "SupplierAmount");
                    double supplierPurchase = getAbsDoubleValue(request, "SupplierPurchase");
                    String notes = getHtmlEscapedParam(request, "ANotes");
                    double toGCRate = getAbsDoubleValue(request, "ToGCRate");
                    String BatchRefno = getHtmlEscapedParam(request, "BatchRefNo");
                    if (isBlank(BatchRefno)) {
                        // When no batch reference is given, one is built from the current date in
                        // the user's time zone, a slice of the current seconds count and the user
                        // ID. The uniqueness check further down applies to generated and typed
                        // references alike.
                        BatchRefno = formatWithPattern(userContext.timeZoneOffset, "yyyyMMdd/") + substringRange(nowSeconds() + "", 6, 10) + "/" + userContext.getUserId();
                    }

                    // The rate converts the transaction currency into the location's base
                    // currency. It multiplies unit costs for journals and for the weighted-average
                    // cost, and it divides that average back, so it must be present.
                    if (isBlankObject(toGCRate)) {
                        throwException("Conversion rate from Transaction's Currency to " + userContext.getOfficeLocationLabel() + " Currency  not provided");
                    }

                    if (isBlank(supplierId)) {
                        throwException(" Supplier not Selected");
                    }

                    if (isBlank(datePurchased)) {
                        throwException("DatePurchased not provided");
                    }

                    if (isBlank(wareHouseId)) {
                        throwException("WareHouse not Selected");
                    }

                    // both IDs are used as numeric values in the statements below
                    if (!supplierId.trim().matches("\\d+")) {
                        throwException(" Supplier not Selected");
                    }

                    if (!wareHouseId.trim().matches("\\d+")) {
                        throwException("WareHouse not Selected");
                    }

                    // WRITE_EXPENSE defaults to "0" when the checkbox value is absent; it is not
                    // read again in this method.
                    String writeExpense = getHtmlEscapedParam(request, "WriteExpense1");
                    String WRITE_EXPENSE = isBlank(writeExpense) ? "0" : writeExpense;

                    double grandtotal = 0;

                    int MID = 0;
                    int WID = 0;

                    // Users without access 124 may only receive stock into a warehouse of their
                    // own location. The warehouse's LocationID is compared with the user's, and a
                    // mismatch aborts before the transaction starts.
                    if (!userContext.hasAccessId(124)) {
                        QueryResult rs = db
                                .query("select `LocationID` from `warehouses` where `ID`='" + wareHouseId + "'");
                        rs.next();
                        if (rs.getInt("LocationID") != userContext.getLocationId()) {
                            throwException("Selected " + userContext.getWareHouseLabel() + " is not in your " + userContext.getOfficeLocationLabel() + "");
                        }
                    }

                    // With the EnforceSupplierCreditLimitation setting at 1, the new balance is
                    // projected as purchase minus amount paid plus current balance. For example, a
                    // purchase of 500, payment of 200 and balance of 800 give 1100, which exceeds
                    // a limit of 1000 and rejects the save. A supplier ID with no row is rejected
                    // first.
                    if (userContext.getSettingInt("EnforceSupplierCreditLimitation") == 1) {

                        QueryResult rs_ = db.query(" select `ID`,`SCurrentBal`,`CreditLimit` from `suppliers`  where  `ID`='" + supplierId + "'");

                        if (db.rowCount(rs_) < 1) {
                            throwException("" + userContext.getSupplierLabel() + " Account Not Found for ID:" + supplierId);
                        }
                        rs_.next();
                        double CreditLimit = rs_.getDouble("CreditLimit");

                        double SCurrentBal = rs_.getDouble("SCurrentBal");

                        if (supplierPurchase - supplierAmount + SCurrentBal > CreditLimit) {
                            throw new Exception("This transaction will exceed the " + userContext.getSupplierLabel() + " credit limit of:" + userContext.getCurrencyName() + "" + formatNumber(CreditLimit, 2)
                                    + " so cannot be proccessed");
                        }


                    }
                    // Batch references must be unique in stockintakes_rawm_b. The check runs
                    // before db.begin, so a duplicate is rejected without opening a transaction.
                    QueryResult rsp = db.query("select `ID_` from `stockintakes_rawm_b` where `BatchRefNo`='" + BatchRefno + "'");
                    if (rsp.next()) {
                        throw new Exception("Batch/Reference/Invoice No: " + BatchRefno + " has been used before for  " + userContext.getMaterialLabel() + "-Intake, and cannot be reused again");
                    }

                    // Everything from here up to db.commit belongs to one transaction: the batch
                    // row, every item, stock and journal row, the supplier date update, and the
                    // work done by the dispatched journal and voucher pages.
                    db.begin();

                    // The batch row takes its ID from the stockintakes_rawm_b sequence. Empty
                    // notes are stored as NULL rather than an empty string, and both registration
                    // timestamps come from the database's UTC clock.
                    db.executeUpdate(
                            "INSERT INTO `stockintakes_rawm_b` " + "(" + "`ID_` " + "," + "`BatchRefNo`" + "," + "`SupplierID` " + "," + "`WareHouseID` " + "," + "`DatePurchased` " + "," + "`Currency` " + ","
                                    + "`UserID` " + "," + "`ANotes` " + "," + "`DateRegistered` " + "," + "`DateRegistered_` " + "," + "`ToGCRate` " + ")" + "VALUES " + "(" + "seq_next_val('stockintakes_rawm_b') " + ","
                                    + "'" + BatchRefno + "'" + "," + " '" + supplierId + "', " + "'" + wareHouseId + "', " + "'" + datePurchased + "', " + "'" + currencyId + "', " + "" + userContext.getUserId() + ", "
                                    + (notes.isEmpty() ? "NULL," : "'" + (notes) + "', ") + "UTC_TIMESTAMP() , " + "UTC_TIMESTAMP() , " + "'" + toGCRate + "' " + ")");

                    // BatchID is the sequence value just used for the batch row. Every item row
                    // links to it, and it is returned to the client as val in the TransactionID
                    // element.
                    int BatchID = db.getLastSequenceInsertId();
                    int Items = 0;

                    String bc_ = "";

                    // parse and save the intake items, four lines per item
                    String I_InputFormat = getHtmlEscapedParam(request, "Items");

                    // ItemsData is filled by the client Validate function with four lines per cart
                    // row: material ID, quantity, unit cost price and unit selling price, all
                    // joined by newlines.
                    String[] ITEMS = splitString("\n", trimString(getParamText(request, "ItemsData")));

                    int totalitems = lengthOf(ITEMS);

                    // The loop steps four lines at a time to match that packing. Only the first
                    // three lines of each group are read; the selling price line is skipped.
                    for (int i = 0; i < totalitems; i += 4) {

                        MID = parseIntSafe(htmlEscape(ITEMS[i]));

                        double qty = parseDoubleSafe(htmlEscape(ITEMS[i + 1]));//Qty
                        double unitCostPrice = parseDoubleSafe(htmlEscape(ITEMS[i + 2]));//unitcostprice

                        // A material ID, quantity or unit cost that parses to zero rejects the
                        // whole save. The exception leaves this loop and reaches the generic catch
                        // at the end of the branch.
                        if (MID == 0) {
                            throwException(translateLabel(userContext, "" + userContext.getMaterialLabel() + " ID not given"));
                        }
                        if (qty == 0 || unitCostPrice == 0) {
                            throwException("Either Qty Purchased or Unit Cost Price not provided for  " + userContext.getMaterialLabel() + "  ID: " + MID);
                        }


                        // grandtotal accumulates in the transaction currency; it is later compared
                        // with the posted SupplierPurchase and passed as the supplier journal
                        // amount.
                        grandtotal += (qty * unitCostPrice);
                        // WID is reset to 0 for each item and written as a placeholder StockID.
                        // The real stock row ID is known only after the lookup or insert below,
                        // and it is written back once the stock row is settled.
                        WID = 0;
                        db.executeUpdate("INSERT INTO `stockintakes_rawm` " + "(" + "`ID` " + "," + "`BatchID`" + "," + "`RawMaterialID` " + "," + "`StockID` " + "," + "`Qty` " + "," + "`UnitCostPrice` " + ")" + "VALUES " + "("
                                + "seq_next_val('stockintakes_rawm') " + "," + "'" + BatchID + "'" + "," + "'" + MID + "', " + "" + WID + ", " + "" + qty + ", " + "" + unitCostPrice + " " + ")");
                        int stockid = db.getLastSequenceInsertId();

                        Items++;
                        // Each intake row gets its own journal of type 16 keyed by the new intake
                        // ID. Its amount is converted to the base currency; for example, 10 units
                        // at 4.5 with a rate of 2 post 90.
                        AccountBasePage.createJournal(db, userContext, stockid, 16, unitCostPrice * qty * (toGCRate),
                                datePurchased, translate2(userContext, userContext.getMaterialLabel()) + " " + translate2(userContext, "Intake") + " with ID:" + stockid + " ref no:" + BatchRefno);
                        //Create/Update stock
                        QueryResult rs = db
                                .query("select `ID` ,`UnitCostPrice`,`ToGCRate`,`UnitsInStock`,`Currency` from `stocks_rawm` where `RID`=" + MID + " and `WID`=" + wareHouseId + "");

                        //set if found
                        try {
                            // The catch below treats any exception raised in this block as meaning
                            // there is no stock row yet for this material in the chosen warehouse.
                            // In that case a new stock row is inserted instead of updating one.
                            rs.next();
                            if (isBlank(rs.getString("ID"))) {
                                throwException("");
                            } else {
                                // When a row exists, its quantity is increased and its price,
                                // currency, rate, last intake and supplier are overwritten with
                                // this purchase. rs still holds the values read before this
                                // update, and the valuation step below relies on them.
                                WID = rs.getInt("ID");

                                //add the purchased quantity to the existing stock
                                db.executeUpdate("UPDATE `stocks_rawm` " + "SET " + "`UnitsInStock` = `UnitsInStock`+" + qty + "," + "`UnitCostPrice` = " + unitCostPrice + "," + "`Currency` = '" + currencyId + "'," + "`ToGCRate` = " + toGCRate + ","
                                        + "`LastSID` = " + stockid + "," + "`LastStockDate` = '" + datePurchased + "'," + "`SupplierID` = " + supplierId + " " + " WHERE `ID` =" + WID + " ");

                                // Revaluation happens only when stock was already positive before
                                // this purchase. Otherwise, and under any method other than 1 or
                                // 2, the price of the latest purchase just written stays in place.
                                if (rs.getDouble("UnitsInStock") > 0) {
                                    switch (userContext.getSettingInt("StockCostValuationMethod")) {
                                        case 1://weighted average cost Pricing 

                                            // Weighted average in the base currency, converted
                                            // back into the new currency. For example, 10 old
                                            // units at 5 with rate 2 (100) plus 5 new units at 6
                                            // with rate 3 (90) give 190 / 15 = 12.67 per unit,
                                            // which divided by 3 stores about 4.22.
                                            double TotalCost = (rs.getDouble("UnitCostPrice") * rs.getDouble("ToGCRate") * rs.getDouble("UnitsInStock")) + (unitCostPrice * toGCRate * qty);
                                            TotalCost /= (rs.getDouble("UnitsInStock") + qty);
                                            TotalCost /= toGCRate;
                                            db.executeUpdate("UPDATE `stocks_rawm` " + "SET " + "`UnitCostPrice` = " + TotalCost + "" + " WHERE `ID` =" + WID + " ");

                                            break;

                                        case 2://keep the previous cost price, currency and rate

                                            // Method 2 writes back the cost price, currency and
                                            // rate that were read before the first update. Only
                                            // the quantity and the last-intake fields changed by
                                            // that update remain in effect.
                                            db.executeUpdate("UPDATE `stocks_rawm` SET `UnitCostPrice` = " + rs.getDouble("UnitCostPrice") + "" + ",`Currency` = '" + rs.getInt("Currency") + "'" + ",`ToGCRate` = "
                                                    + rs.getFloat("ToGCRate") + "" + " WHERE `ID` =" + WID + " ");
                                            break;

                                        default:

                                            break;
                                    }

                                }
                            }

                        } catch (Exception ex) {
                            // A new stock row starts with this purchase's quantity, cost, currency
                            // and rate. Its ID column is NULL, so the ID comes from
                            // getLastInsertId rather than from a named sequence as the intake rows
                            // do.
                            db.executeUpdate("INSERT INTO `stocks_rawm` " + "( " + "`ID` , " + "`RID` , " + "`WID` , " + "`UnitsInStock` , " + "`UnitCostPrice` , " + "`Currency` , " + "`ToGCRate` , " + "`LastSID` , "
                                    + "`LastStockDate` , " + "`SupplierID` " + ") " + "VALUES ( " + "NULL , " + "'" + MID + "', " + "'" + wareHouseId + "', " + "" + qty + ", " + "" + unitCostPrice + ", " + "'" + currencyId + "', " + ""
                                    + toGCRate + ", " + "" + stockid + ", " + "'" + datePurchased + "', " + "'" + supplierId + "' " + " )");
                            WID = db.getLastInsertId();
                        }

                        // This back-fills the intake row's StockID with the stock row found or
                        // created above, replacing the 0 written at insert time.
                        db.executeUpdate("UPDATE `stockintakes_rawm` " + "SET " + "`StockID` = " + WID + " WHERE `ID` =" + stockid + "  ");
                        rs.close();
                    }

                    // With exactly one item, MID still holds that item's ID, and its name is
                    // appended in brackets to every message, journal remark and voucher purpose
                    // that follows.
                    if (Items == 1) {
                        QueryResult rs = db.query("select `Name` from `rawmaterials`  where `ID`=" + MID);
                        rs.next();
                        bc_ = " (" + rs.getString("Name") + ")";

                    }


                    //the posted total must not be below the computed total
                    if ((int) supplierPurchase < (int) (grandtotal)) {
                        // Both totals are truncated to whole units before comparing, so only a
                        // shortfall of at least one unit fails. A posted 100.2 against a computed
                        // 100.9 compares 100 with 100 and passes, while 99.9 against 100.4
                        // compares 99 with 100 and fails.
                        throwException("Invalid Calculation on client side: " + ((int) supplierPurchase) + " instead of: " + ((int) (grandtotal)));
                    }

                    //Update supplier last transaction date
                    db.executeUpdate("UPDATE `suppliers` " + "SET `LastTransDate` = UTC_DATE() WHERE `ID` =" + supplierId + "  ");


                    //post journal
                    if (grandtotal > 0 && userContext.hasAccessId(109)) {
                        // The supplier journal is posted only when something was bought and the
                        // user has access 109. Its inputs travel as request attributes into the
                        // dispatched page, with the date converted back from the user's zone.
                        request.setAttribute("Amount", grandtotal);
                        request.setAttribute("Remarks", "Goods Purchased in Association with " + userContext.getMaterialLabel() + " Intake Batch/Ref-No:" + BatchRefno + bc_);
                        request.setAttribute("Type", "1");
                        request.setAttribute("Date", convertDateFromZone(userContext.timeZoneOffset, datePurchased, ""));

                        // TransactionCommit is false for each dispatched page and becomes true
                        // only after both dispatches, just before this method commits the shared
                        // transaction itself.
                        request.setAttribute("TransactionCommit", false);

                        debugLog(userContext, "calling Credit journal");
                        // The page is passed a CapturingResponse wrapper rather than the live
                        // response. It reports back only through the TransactionSuccess request
                        // attribute, which is checked next.
                        dispatchPageSafely(request, new CapturingResponse(response), db, userContext, "/Supp_JournalWrite.jsp",
                                SuppJournalWrite.class);

                        // A page that does not set TransactionSuccess to a true value aborts the
                        // save, using the error message the page left on the user context.
                        boolean TransactionSuccess = isTrueObject(request.getAttribute("TransactionSuccess"));
                        if (!TransactionSuccess) {
                            throwException("Transfered Execution Failed -- " + userContext.getError());
                        }
                        debugLog(userContext, "Transaction Status:" + TransactionSuccess);

                    }


                    // A payment voucher is written only when the checkbox was ticked, a positive
                    // amount was paid and the user has access 157; the form shows the checkbox
                    // only to users with that same access.
                    if (getAbsIntValue(request, "WritePaymentVoucher") == 1 && supplierAmount > 0 && userContext.hasAccessId(157)) {
                        // The voucher page reads the same request attributes, so Amount, Date,
                        // TransactionCommit and TransactionSuccess from the journal dispatch are
                        // overwritten here, and the success flag is read fresh afterwards.
                        request.setAttribute("ReceiverType", "0");
                        request.setAttribute("Amount", supplierAmount);
                        request.setAttribute("Receiver", "" + userContext.getSupplierLabel() + " ID:" + supplierId);
                        request.setAttribute("PaymentMadeBy", "" + userContext.getFirstAndLastName());
                        request.setAttribute("PaymentApprovedBy", "" + userContext.getFirstAndLastName());
                        request.setAttribute("Purpose", translate2(userContext, "Money paid for " + userContext.getMaterialLabel() + " Intake Batch/Ref-No") + ":" + BatchRefno + bc_);
                        request.setAttribute("Date", convertDateFromZone(userContext.timeZoneOffset, datePurchased, ""));
                        request.setAttribute("TransactionCommit", false);
                        dispatchPageSafely(request, new CapturingResponse(response), db, userContext, "/PVoucher_Write.jsp",
                                PVoucherWriteServlet.class);

                        boolean TransactionSuccess = isTrueObject(request.getAttribute("TransactionSuccess"));
                        if (!TransactionSuccess) {
                            throwException(translateLabel(userContext, "Transfered execution for Payment Voucher failed -- " + userContext.getError()));

                        }
                        debugLog(userContext, "Transaction Status:" + TransactionSuccess);
                    }

                    // The submission is logged inside the transaction before commit. A failed
                    // commit raises the database's last error, which the generic catch turns into
                    // the user-visible error.
                    request.setAttribute("TransactionCommit", true);
                    logSubmission(request, db, userContext);

                    if (!db.commit()) {
                        throwError(db.getLastError());
                    }


                    //Audit Trail
                    logActivity(request, userContext, db, translate2(userContext, "Registered") + " " + translate2(userContext, userContext.getMaterialLabel()) + " " + translate2(userContext, "Intake") + " " + translate2(userContext, "with") + " " + translate2(userContext, "Batch/Ref No")
                            + ": " + BatchRefno + bc_);
                    // Audit logging, the user notification and the notice all run only after a
                    // successful commit, so a rejected save produces none of them.
                    notifyUsers(userContext, db, 26,
                            translate2(userContext, "Registered") + " " + translate2(userContext, userContext.getMaterialLabel()) + " " + translate2(userContext, "intake") + " " + translate2(userContext, "with") + " " + translate2(userContext, "Batch/Ref-No") + ":" + BatchRefno + bc_);


                    //response message to user
                    userContext.setNotice("Registered " + userContext.getMaterialLabel() + " Intake with Batch/Ref No:" + BatchRefno + bc_);

                    //response data to client
                    responseXml.append("<TransactionID ");
                    // The TransactionID element carries the batch reference, a description and the
                    // batch ID. These match the BatchID and tdesc parameters of the callprint
                    // handler registered as printpophandler.
                    responseXml.append("BatchRefNo=\"" + BatchRefno + "\" ");
                    responseXml.append("tdesc=\"" + userContext.getMaterialLabel() + "-Intakes" + " - " + BatchRefno + "\" ");
                    responseXml.append("val=\"" + BatchID + "\" ");
                    responseXml.append(" />");

                    // LastUpdate is the client's last sync time as a Unix timestamp. Anything that
                    // is not digits with an optional fraction is reset to empty, which then falls
                    // back to CURRENT_TIMESTAMP in the query.
                    String LastUpdate = getParamString(request, "LastUpdate");
                    // only a numeric unix time may reach the SQL text
                    if (!LastUpdate.isEmpty() && !LastUpdate.matches("\\d+(\\.\\d+)?")) {
                        LastUpdate = "";
                    }

                    /*sync data*/
                    QueryResult rs = db.query("SELECT `ID`,`LastTransDate`,`SCurrentBal`,`CreditLimit` FROM `suppliers` where  `LastUpdate`>=" + (LastUpdate.isEmpty() ? "CURRENT_TIMESTAMP"
                            : ("FROM_UNIXTIME(" + LastUpdate + ")")));
                    // Each supplier changed since LastUpdate is returned as a USU element with its
                    // ID, last transaction date, and balance and credit limit formatted to two
                    // decimals with the currency symbol.
                    while (rs.next()) {
                        responseXml.append("<USU I=\"" + rs.getString("ID") + "\" " + "LD=\"" + rs.getString("LastTransDate") + "\" " + "CB=\"" + userContext.getCurrencyHtmlEntity() + " "
                                + formatNumber(rs.getDouble("SCurrentBal"), 2) + "\" " + "CL=\"" + userContext.getCurrencyHtmlEntity() + " " + formatNumber(rs.getDouble("CreditLimit"), 2) + "\" " + "/>");
                    }
                    rs.close();

                    Map<String, String> data = new HashMap<String, String>();

                    data.put("LastUpdate", LastUpdate);
                    data.put("LocationID", userContext.getLocationId() + "");

                    // The stock query is built from the same LastUpdate and the user's location.
                    // Each row becomes a URS element with a material ID and its stock quantity to
                    // two decimals.
                    rs = db.query("SELECT " + SqlQueries.buildRawMaterialStockQuery(data));

                    while (rs.next()) {
                        responseXml.append("<URS I=\"" + rs.getString("ID") + "\" " + "Q=\"" + formatNumber(rs.getDouble("UnitsInStock"), 2) + "\" " + "/>");

                    }
                    rs.close();


                } catch (SQLException sqlex) {
                    // SQL failures are logged with the last query run. Any other exception only
                    // sets the user error. In both cases whatever XML was built before the failure
                    // is still appended below.
                    logSqlError(db.getLastQuery(), sqlex, userContext, getServletName());
                } catch (Exception e) {
                    userContext.setError(e.getMessage());
                }

                appendReply(reply, userContext, responseXml.toString());
                break;
            }
        }
        // Every mode ends here; the title is built from translated labels around the material
        // label.
        renderResponse(request, response, db, userContext, translateLabel(userContext, "Register") + " " + userContext.getMaterialLabel() + " " + translateLabel(userContext, "Intake"), reply, rpMode);
    }

    protected void renderItemSearch(HttpServletRequest request, StringBuilder reply, UserContext userContext, MySqlDatabase db, String PN) {
        // Pressing Enter in the barcode or ID field, or clicking +, calls selectsearchstockid with
        // this field and the quantity field. The quantity starts at 1 when the BarcodeScanner
        // setting is 1 and empty otherwise; the scan image fills the same field.
        writeFormGroupField(reply, userContext, translateLabel(userContext, "Barcode") + " / " + userContext.getMaterialLabel() + "-ID", "<div class=\"input-group\" >"

                + "     <input size=\"6\"  type=\"text\" id=\"" + PN + "SearchStockID\"   onkeypress=\"doonenter(event,function(){pU.ps." + PN + ".selectsearchstockid($$('" + PN + "SearchStockID'),$$('" + PN
                + "Qtyf')); return false;})\" />" + "<img src=\"res/img/scan.png\" style=\"height: 25px; vertical-align: middle;margin-left: 5px;margin-right: 5px;cursor: pointer;\" onclick=\"scanbrowser('" + PN
                + "SearchStockID')\"/>" + "     " + translateLabel(userContext, "Qty") + ": " + "<input size=\"5\"  type=\"text\" id=\"" + PN + "Qtyf\" value=\"" + (userContext.getSettingInt("BarcodeScanner") == 1 ? "1"
                        : "")
                + "\" class=\"numeric\"  />" + "<input type=\"button\"   value=\"+\" title=\"" + translateLabel(userContext, "Add to cart") + "\"  onclick=\"pU.ps." + PN + ".selectsearchstockid($$('" + PN
                + "SearchStockID'),$$('" + PN + "Qtyf')); return false;\"/>" + "</div>" + "");

        // This wrapper div is what the script removes when the browser lacks the File API. The
        // file input inside it feeds readSingleFile, which expects lines of material ID and
        // quantity separated by a comma.
        appendString(reply, "<div id=\"" + PN + "csvfileinputlabel\">");
        appendString(reply, "<div class=\"form-group no-margin-bottom\">" + translateLabel(userContext, "Load " + userContext.getMaterialLabel() + "s from a CSV(" + userContext.getMaterialLabel() + "-ID,Qty) file") + "</div>");
        appendString(reply,
                "<div class=\"form-group\">" + "<input class=\"form-control\" type=\"file\" id=\"" + PN + "csvfileinput\" />" + "</div>" + "");

        appendString(reply, "</div>");
    }

    protected void renderHeaderFields(HttpServletRequest request, StringBuilder reply, UserContext userContext, MySqlDatabase db, String PN) {
        // These fields post DatePurchased, the supplier, the currency and the conversion rate,
        // which the save branch requires. The script reads the currency picker's togcrate and
        // valuesymbol attributes to convert prices and to show the total.
        renderDateDropdown(reply, userContext, "DatePurchased", translateLabel(userContext, "Date Purchased"));


        appendSupplierPicker(reply, userContext, db, PN);

        appendCurrencyPicker(reply, userContext, PN);

        appendToGcRate(reply, userContext, PN);

    }

    protected void renderRemarksFields(HttpServletRequest request, StringBuilder reply, UserContext userContext, MySqlDatabase db, String PN) {
        // The reference field has the ID PN + "BatchRefNo" and the notes field PN + "ANotes",
        // which resetform clears. Notes are limited to 250 characters in the browser.
        renderTextInput(reply, userContext, "BatchRefNo", "", translateLabel(userContext, "Batch / Reference / Invoice No"), PN + "BatchRefNo");

        renderTextArea(reply, userContext, "ANotes", "", translateLabel(userContext, "Remarks"), null, false, new String[]{"maxlength", "250", "rows", "1", "id", PN + "ANotes"});

        appendWarehousePicker(reply, userContext, db, PN);

    }

    protected void renderItemsTable(HttpServletRequest request, StringBuilder reply, UserContext userContext, MySqlDatabase db, String PN) {
        // The table ID PN + "SalesItems" is what every cart script function searches. The header
        // row counts as row 0, so the scripts start at 1. Script-built rows have nine cells, the
        // last two hidden: material ID at index 7 and row number at index 8.
        appendString(reply, "<div  class=\"scrolldiv table-responsive\">" + "       <table class=\"table table-condensed table-striped SalesItems\"  id=\"" + PN + "SalesItems\"  >" + "       \t<thead>"
                + "<tr>" + "<th>S/N</th>" + "<th>" + translateLabel(userContext, "Description") + "</th>" + "<th>" + translateLabel(userContext, "Qty") + "</th>" + "<th>"
                + translateLabel(userContext, "Cost Price") + "</th>  " + "<th class=\"hide\" >" + translateLabel(userContext, "Sell.Price") + "</th>  " + "<th>" + translateLabel(userContext, "Amount") + "</th>"
                + "<th></th>" + "</tr>" + "</thead>" + "<tbody>" + "</tbody>" + "</table>" + "</div>" + "");
    }

    protected void renderPaymentFields(HttpServletRequest request, StringBuilder reply, UserContext userContext, MySqlDatabase db, String PN) {

        // Items and ItemsData start empty; Validate fills them just before submit with the cart
        // row count and the four-line-per-item list that the save branch parses.
        renderHiddenField(reply, userContext, "Items", "", new String[]{"id", PN + "Items"});
        renderHiddenField(reply, userContext, "ItemsData", "", new String[]{"id", PN + "ItemsData"});

        appendString(reply, "<div class=\"form-group no-margin-bottom\">" + translateLabel(userContext, "Value Of Goods Purchased") + "</div>");

        appendString(reply, "<div class=\"form-group\">");

        // The read-only total has the ID PN + "Total" and is written only by calcTotal_Vat. It
        // posts as SupplierPurchase, which the save branch compares with its own computed total.
        renderCurrencyInput(reply, userContext, "SupplierPurchase", "0",  userContext.getCurrencyHtmlEntity(), true, PN, new String[]{"id", PN + "Total", "readonly", "readonly"});


        appendString(reply, "</div>");

        if (userContext.hasAccessId(157)) {

            // The checkbox posts WritePaymentVoucher as 1 and shows or hides the payment section;
            // it is emitted only for access 157, the same check the save branch makes before
            // writing a voucher.
            renderCheckboxWithScript(reply, userContext, "WritePaymentVoucher", "1", "", false,
                    translateLabel(userContext, "Payment was made, write Payment-Voucher for the") + " " + userContext.getSupplierLabel(),
                    "if(this.checked) $('#" + PN + "paymentvoucherdiv').show(); else $('#" + PN + "paymentvoucherdiv').hide();",
                    new String[]{});
        }
        appendString(reply, "<div id=\"" + PN + "paymentvoucherdiv\" style=\" display:none\">");

        appendString(reply, "<div class=\"form-group no-margin-bottom\">" + translateLabel(userContext, "Amount Paid to " + userContext.getSupplierLabel() + "") + "</div>");
        appendString(reply, "<div class=\"form-group\">");
        // The paid amount, ID PN + "Paid", posts as SupplierAmount. It feeds the credit-limit
        // projection and the voucher amount, and resetform sets it back to 0.
        renderCurrencyInput(reply, userContext, "SupplierAmount", "0",  userContext.getCurrencyHtmlEntity(), false, PN, new String[]{"id", PN + "Paid"});
        appendString(reply, "</div>");

        // Choosing Cash (value 0) hides the bank section; Bank Transfer or Cheque shows it and
        // scrolls it into view.
        writeFormGroupField(reply, userContext, translateLabel(userContext, "Mode of payment"), "<select  class=\"form-control\" id=\"" + PN + "Mode\"  val=\"0\" name=\"Mode\" "
                + "onchange=\"if(this.value==0) $('#" + PN + "BankInfo').hide(); else $('#" + PN + "BankInfo').show().get(0).scrollIntoView();\" >"
                + "<option value=\"0\" selected=\" selected\">" + translateLabel(userContext, "Cash") + "</option>" + "<option value=\"1\">" + translateLabel(userContext, "Bank Transfer") + "</option>"
                + "<option value=\"2\">" + translateLabel(userContext, "Cheque") + "</option>" + "     </select>");

        appendString(reply, "<div id=\"" + PN + "BankInfo\" style=\"display:none;\">");

        renderPopupPickerWithoutValue(reply, userContext, "bankaccountpicker", "BankAccID", translateLabel(userContext, "Source Bank Account"), new String[]{"id", PN + "BankAccID"});

        renderTextInput(reply, userContext, "BankInfo", "", translateLabel(userContext, "Bank / Transaction Info / Cheque No."), 100);


        appendString(reply, "</div>");


        appendString(reply, "</div>");
    }

    protected void renderScripts(HttpServletRequest request, StringBuilder reply, UserContext userContext, MySqlDatabase db, String PN) {
        //following scripts
        appendString(reply, "<script type=\"text/javascript\">");
        // The validation step skips rows whose hidden ID cell is empty, such as the blank trailing
        // row, and packs each other row as ID, quantity, filtered cost and filtered selling price,
        // matching the server's stride of four. Items gets the table row count minus the header. A
        // barcode or ID is matched against cart rows by their mid or barcode attribute, then
        // against the picker list, then by an AJAX lookup. New rows are added only while the last
        // row already has an item. Each new row number is one more than the last row's hidden
        // number, which keeps element IDs distinct after deletions.
        String scriptHead = "if(!pU[\"rawmaterialpicker\"])        {        pU.create_rawmaterialpicker();\n        }  pU.ps." + PN + ".focusneeder=function(){"
                + "  if(!pU.AppClientMobile && $$('" + PN + "SearchStockID') && UserPreferences['BarcodeScanner']=='1') $$('" + PN + "SearchStockID').focus();\n" + "};\n" + "  pU.ps." + PN + ".focusneeder2=function(){"
                + " pU.ps." + PN + ".focusneeder();\n" + "};\n" + "    window.onfocus = function () { \n" + "      if(pU.ps." + PN + ") pU.ps." + PN + ".focusneeder();\n" + "      };\n" + "   pU.ps." + PN
                + ".readSingleFile=function(evt) {\n" + "    //Retrieve the first (and only!) File from the FileList object\n" + "    var f = evt.target.files[0]; \n" + "\tif (!f) {\n"
                + "        alert(\"Failed to load file\");\n" + "    } " + "else \n" + "   {\n" + "      var r = new FileReader();\n" + "      r.onload = function(e) { \n"
                + "\t      var contents = e.target.result;\n" + "pU.ps." + PN + ".loadstockfromproductidcsv(contents);\n" + "      }\n" + "     r.readAsText(f);\n" + "    } \n" + "  }\n"
                + "// Check for the various File API support.\n" + "if (window.File && window.FileReader && window.FileList && window.Blob) {\n" + "\t    document.getElementById('" + PN
                + "csvfileinput').addEventListener('change', pU.ps." + PN + ".readSingleFile, false);\n" + "} else {\n" + "$('#" + PN + "csvfileinputlabel').remove();"
                + "};\n" + "pU.ps." + PN + ".activerow=null;\n" + " pU.ps." + PN + ".Validate=function()\n" + "{\n" + "\tif ($$$('" + PN + "SupplierID')==\"\" ) {alert('Select The   " + userContext.getSupplierLabel()
                + "\\'s ID by clicking on the select button');return false;}\n" + "\t\n" + "\tvar items=  $(\"#" + PN + "SalesItems\").find(\"tr\")\n" + "\tvar len=items.length;\n"
                + "\tvar itemsdata=\"\";\n" + "\tvar i=1;\n" + "\tfor(i=1;i<len;i++)//i=1 because of the table header it self\n" + "\t{\n" + "\t\tvar sitem=$(items[i]).children();\n"
                + "      if(sitem[7].innerHTML=='') continue;\n" + "\t\tif(itemsdata!=\"\") itemsdata+=\"\\n\";//new line\n"
                + "\t\titemsdata+=\"\" + sitem[7].innerHTML+\"\\n\";\n" + "\t\titemsdata+=\"\" + $(sitem[2]).children().eq(0).val() +\"\\n\";\n"
                + "\t\titemsdata+=\"\" + filter($(sitem[3]).children().eq(0).val())+\"\\n\";\n"
                + "\t\titemsdata+=\"\" + filter($(sitem[4]).children().eq(0).val())+\"\";\n" + "\t}\n" + "$$('" + PN + "Items').value=(len-1);" + "$$('" + PN + "ItemsData').value=itemsdata;"
                + "if(itemsdata=='') {alert('" + translateLabel(userContext, "the cart is empty") + "'); return false;}" + "   var " + PN + "labela='a "+userContext.getMaterialLabel()+" Intake';\n"
                + "\tif(!confirm('About to execute '+" + PN + "labela+' Transaction of Amount: '+getcomboattr($$('" + PN + "CurrencyID'),'valuesymbol')+' '+$$$('" + PN + "Total')" + "+'\\n from Supplier:\\n ID: '"
                + "+$$$('" + PN + "SupplierID')+'\\n'" + "+$('#" + PN + "supplierinfo').text()+'\\n SHOULD I CONTINUE ?'" + ")) return false;\n"

                + " return true;" + "\t\n" + "}\n" + " pU.ps." + PN + ".callprint=function(BatchID,tdesc)\n" + "{\n"
                + "\tif(!pU.isbhtml) pU.load_atag_url(\"RawM_StockIntakePrinter.jsp?BatchID=\"+BatchID,tdesc);\n" + "}\n" + " pU.ps." + PN + ".editQtyPrice=function(ele)\n" + "{\n"
                + " var actrowc=$(ele).parent().parent().children('td');\n" + " var tqty=$(actrowc[2]).children().eq(0).val();"

                + "   actrowc[5].innerHTML= getcomboattr($$('" + PN + "CurrencyID'),'valuesymbol')+' '+format( tqty*filter($(actrowc[3]).children().eq(0).val())) ;//Total\n" + "\tpU.ps." + PN
                + ".calcTotal_Vat(true);\n" + "}\n" + "pU.ps." + PN + ".showItemSelector=function(td)\n" + "{\n" + "pU.ps." + PN + ".activerow=$(td).parent();"
                + "pU.rawmaterialpicker.dpDiv.find('.rawmpoptable input.filter').eq(1).val('').keyup();" + "pU.rawmaterialpicker.setCurrentinstance_Show($(td).children('input').eq(0));"
                + "pU.rawmaterialpicker.dpDiv.find('.rawmpoptable input.filter').eq(1).focus();" + "};\n" + " pU.ps." + PN + ".loadstockfromproductidcsv=function(csvdata)" + "{\n" + "var   datarow=csvdata.split('\\n');\n"
                + "var  tlen=datarow.length;\n" + " var i=0;\n" + "for(i=0;i<tlen;i++)\n" + "{\n" + "   try{\n" + "if (datarow[i]=='') continue;"
                + "      var datac=datarow[i].split(',');\n" + "datac[0]=datac[0].replace(' ','');\n" + "datac[0]=datac[0].replace('\"','');\n"
                + "datac[1]=datac[1].replace(' ','');\n" + "datac[1]=datac[1].replace('\"','');\n" + "if(datac[0]!='' && datac[0]>0 && datac[1]!='' && datac[1]>0) pU.ps." + PN
                + ".selectsearchstockiddata(datac[0],datac[1]);\n" + "  }catch(exception){\n" + "   }\n" + "}\n" + "};\n" + " pU.ps." + PN + ".selectsearchstockid=function(ele,qty)" + "{\n"
                + "var dat=filterAlphaNumeric(ele.value);\n" + "dat=dat.toUpperCase();" + " if(dat=='') {ele.focus();return;}" + "pU.ps." + PN + ".selectsearchstockiddata(dat,qty.value);\n"
                + "if(UserPreferences['BarcodeScanner']=='1')qty.value='1'; else qty.value='';\n" + "ele.value='';\n" + "ele.focus();\n" + "};\n" + " pU.ps." + PN
                + ".selectsearchstockiddata=function(dat,qty)" + "{\n" + "var exists=$(\"tr[mid='R_\"+dat+\"']\",$('#" + PN + "SalesItems'));" + "if(exists.length==0) "
                + "exists=$(\"tr[barcode='R_\"+dat+\"']\",$('#" + PN + "SalesItems'));" + "if(exists.length>0) " + "{" + "  var qtyedito=exists.eq(0).children('td').eq(2).children().eq(0);"
                + "    qtyedito.val( (qtyedito.val()*1) + (qty*1) );" + " qtyedito.change();" + "} " + "else{" + "pU.ps." + PN
                + ".activerow.children('td').eq(2).children().eq(0).val(qty);" + "  var item=$(\"tr[mid='R_\"+dat+\"']\",$('#rawmaterialpopcontents'));"
                + "if(item.length>0) " + "{" + "pU.ps." + PN + ".updatecart(null,item);" + "} " + "else{" + "var itemrow=pU.ps." + PN
                + ".activerow;" + "itemrow.children('td').eq(1).html(\"<i class='fa fa-refresh fa-spin'/> " + translateLabel(userContext, "Loading") + "...\");" + "itemrow.children('td').eq(7).text(dat);\n"
                + "$.ajax({" + "    type: 'GET'," + "   dataType :'xml'," + "     url: 'RawM_PopJS.jsp?rpMode=2&BarcodeMID='+dat," + "     success: function(data, textStatus){" + " var Result = data.getElementsByTagName('Result').item(0);"
                + "if(Result==null){ " + "itemrow.children('td').eq(1).html(\"<i class='icon fa fa-warning'/> " + translateLabel(userContext, "No record found for Barcode or Material-ID") + ": \"+dat);"
                + "return;" + "}" + "itemrow.attr('mid','R_'+Result.getAttribute('ID'));\n" + "itemrow.attr('barcode','R_'+Result.getAttribute('Barcode'));\n"
                + "var actrowc=itemrow.children('td');\n" + "$(actrowc[2]).children().eq(1).text(Result.getAttribute('Measure'));" + "$(actrowc[2]).children().eq(0).attr('required','required');\n"
                + "$(actrowc[3]).children().eq(0).attr('required','required');\n" + " actrowc.eq(1)[0].innerHTML=Result.getAttribute('Name');//Description\n"
                + " $(actrowc[3]).children().eq(0).val(format(filter(Result.getAttribute('Price'))/getcomboattr($$('" + PN + "CurrencyID'),'togcrate')));//UnitCostPrice\n"
                + " actrowc[7].innerHTML=Result.getAttribute('ID');//MaterialID\n" + "if($(actrowc[3]).children().eq(0).val()=='0') $(actrowc[3]).children().eq(0).val('');\n" + "$(actrowc[2]).children().eq(0).change();\n"
                + "},"

                + "     error: function (XMLHttpRequest, textStatus) {" + "itemrow.children('td').eq(1).html(\"<i class='icon fa fa-warning'/> " + translateLabel(userContext, "Barcode or MaterialID")
                + ": \"+dat+\" " + translateLabel(userContext, "Failed") + ":\"+textStatus);" + "  }" + "   });" + "pU.ps." + PN + ".addcartrow(false);" + "} " + "} " + "}\n"
                + " pU.ps." + PN + ".updatecart=function(active_element,tr_)\n" + "{\n" + "var tr=$(tr_);" + "pU.ps." + PN + ".activerow.attr('mid',tr.attr('mid'));\n"
                + "pU.ps." + PN + ".activerow.attr('barcode',tr.attr('barcode'));\n" + "\t//update object\n" + " var actrowc=pU.ps." + PN + ".activerow.children('td');\n"
                + " var datarowc=tr.children('td');\n" + "$(actrowc[2]).children().eq(1).text(datarowc[4].innerHTML);"

                + " actrowc.eq(1).children().eq(1)[0].innerHTML=datarowc[1].innerHTML;//Description\n"
                + "$(actrowc[2]).children().eq(0).attr('required','required');\n" + "$(actrowc[3]).children().eq(0).attr('required','required');\n"
                + " var unitcprice=filter(datarowc[3].innerHTML)/getcomboattr($$('" + PN + "CurrencyID'),'togcrate');\n"
                + " if(unitcprice>0) $(actrowc[3]).children().eq(0).val(format(unitcprice));//UnitPrice\n" + " actrowc[7].innerHTML=datarowc[0].innerHTML;//RawMaterialID\n"
                + "if($(actrowc[3]).children().eq(0).val()=='0') $(actrowc[3]).children().eq(0).val('');\n"
                + "//if($(actrowc[4]).children().eq(0).val()=='0') $(actrowc[4]).children().eq(0).val('');\n" + ""
                + "pU.ps." + PN + ".editQtyPrice($(actrowc[3]).children().eq(0));\n" + "actrowc=datarowc=null;\n"
                + "}\n"

                + " //alert('')\n" + " pU.ps." + PN + ".addcartrow=function(fromblur)\n" + "{\n" + "\tvar len= $(\"#" + PN + "SalesItems\").find(\"tr\").length;\n"
                + "var textval='1';\n" + "if(len>1) try{textval= $(\"#" + PN + "SalesItems\").find(\"tr\").eq(len-1).children('td').eq(7).text();}catch(exception){}\n"
                + "if( textval!=''){" + "\t\n" + " var rowlen=0;" + " try{rowlen=1*$(\"#" + PN
                + "SalesItems\").find(\"tr\").eq(len-1).children('td').eq(8).text();}catch(exception){}\n" + "   rowlen+=1;" + "\t\n"
                + "\t//construct object\n" + " var cartitemid='" + PN + "item_'+rowlen;" + " var cartitem='<tr class=\"item\" id=\"'+cartitemid+'\">';\n"
                + " cartitem +='<td>'+len+'</td>';//S/N\n"

                + " cartitem +='<td class=\"link \"  onclick=\"pU.ps." + PN + ".showItemSelector(this)\">"

                + "<input class=\"hidden-accessible\"  popupcallback=\"pU.ps." + PN + ".updatecart\"/><span>"
                + translateLabel(userContext, "Click to select an item") + "</span>"
                + "</td>';//Description\n"

                + " cartitem +='<td class=\" \" >" + "<input class=\"inlineeditor2 \" errmsg=\"Enter the quantity purchased\" value=\"\" onchange=\"pU.ps."
                + PN + ".editQtyPrice(this)\"/><span></span>" + "</td>';//Qty\n" + " cartitem +='<td class=\" \" >"
                + "<input class=\"inlineeditor  \" errmsg=\"Enter the Unit Cost Price\" value=\"\" " + "" + " onchange=\"pU.ps." + PN + ".editQtyPrice(this)\"/>" + "</td>';//UnitCostPrice\n"
                + " cartitem +='<td class=\"hide \" >" + "<input class=\"inlineeditor  \" errmsg=\"Enter the Unit Selling Price\" value=\"\"  />" + "</td>';//UnitSellingPrice\n"
                + " cartitem +='<td></td>';//Total\n"
                + " cartitem +='<td><a  onclick=\"pU.ps." + PN + ".deletecartitem('+rowlen+')\"><i class=\"taskicon red fa fa-times \"  /></a></td>';\n"
                + " cartitem +='<td class=\"hide\"></td>';//RawMaterialID\n" + " cartitem +='<td class=\"hide\">'+rowlen+'</td>';//i for porper row numbering\n" + " cartitem +='</tr>';\t\n"
                + "\t//inject into table object\n" + "\t$(\"#" + PN + "SalesItems\").append(cartitem);\n" + "cartitem=null;  \n" + " }\n" + "\tpU.ps." + PN + ".sortcartitem();\n"
                + "       pU.ps." + PN + ".focusneeder();\n" + "}\n" + " pU.ps." + PN + ".calcTotal_Vat=function(fromblur)\n" + "{\n"
                + "\tvar obj= $(\"#" + PN + "SalesItems\").find(\"tr\")\n" + "\tvar len=obj.length;\n" + "\tvar i=1;" + " var Amount=0;\n"
                + "\tfor(i=1;i<len;i++)//i=1 because of the tble header it self\n" + "\t{\n"
                + "\t\tAmount+=(1*filter($(obj[i]).children()[5].innerHTML));\n" + "\t}\n" + "  $$('" + PN + "Total').value=Amount;\n"
                + "$$('" + PN + "Total').value=format($$$('" + PN + "Total'));" + "pU.ps." + PN + ".addcartrow(fromblur);" + "}\n"
                + " pU.ps." + PN + ".deletecartitem=function(ind)\n";

        // deletecartitem removes a row by its numbered ID and recalculates the total, which in
        // turn re-adds a blank row if needed. sortcartitem renumbers the visible S/N cells and
        // makes the last row the active one that scans and picker choices fill. The closing
        // addcartrow call seeds the first blank row when the page loads.
        appendString(reply, scriptHead + "{\n" + "\t//delete item from table \n" + "\t$(\"#" + PN + "item_\"+ind).remove();\n" + "\t\n" + "\tpU.ps." + PN + ".calcTotal_Vat();\n"
                + "\treturn false;\n" + "\t\n" + "}\n" + " pU.ps." + PN + ".resetform=function()\n" + "{\n" + "\t//alert('called');\n"
                + "\t$(\" .item\",$(\"#" + PN + "SalesItems\")).remove();\n" + "   $$('" + PN + "BatchRefNo').value='';\n" + "   $$('" + PN + "ANotes').value='';\n"
                + "\t$$('" + PN + "Total').value=\"\";\n" + "  $$('" + PN + "Paid').value=\"0\";\n"

                + "pU.ps." + PN + ".addcartrow();" + "}\n" + " pU.ps." + PN + ".sortcartitem=function()\n" + "{\n" + "//get number of children in SaleItems\n"
                + "\tvar obj= $(\"#" + PN + "SalesItems\").find(\"tr\")\n" + "\tvar len=obj.length;\n" + "\tvar i=1;\n"
                + "\tfor(i=1;i<len;i++)//i=1 because of the tble header it self\n" + "\t{\n" + "\t\t$(obj[i]).children()[0].innerHTML=(i);\n"
                + "\t}\n" + "      pU.ps." + PN + ".activerow=$(obj[len-1]);" + "}\n" + "pU.ps." + PN + ".addcartrow();\n" + "\t\t\t\t  </script> \n" + "");
    }

    @Override
	public String getServletInfo() {
        // The returned text names the page by its URL pattern rather than by the class name.
        return "Servlet/Page " + "RawM_StockIntakeReg";
    }
}
