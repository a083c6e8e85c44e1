/*
 * Registers a production intake and renders the page used to enter one. For rpMode 4 or 5,
 * processRequest checks the posted header fields and rejects a batch reference that is already in
 * use. Then, inside one database transaction, it inserts a batch row and walks ItemsData in groups
 * of five lines. For each item it inserts an intake row, raises or creates the warehouse stock row
 * and applies the configured cost valuation; after the loop it posts a journal and commits. Values
 * outside 1 to 5 build the entry form and a script that keeps the cart in an HTML table and packs
 * it into ItemsData when the form is validated. Every path ends in renderResponse with the text
 * collected in outHandler.
 */
import java.sql.SQLException;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Registers production intakes: stores the batch and its items, updates the
 * stock levels and posts the related journal.
 */
@WebServlet(name = "StockIntakeReg_Prod", urlPatterns = {"/StockIntakeReg_Prod", "/StockIntakeReg_Prod.jsp"})
public class ProductionIntakeServlet extends BankedCashServlet {

    // Entry point for every request to this page. renderPage and the module access check for ids
    // 90 and 91 run before rpMode is read. The result of hasAnyModuleAccess is not used here, so
    // any effect of a denial comes from inside that call.
    @Override
    public void processRequest(HttpServletRequest request, HttpServletResponse response, MySqlDatabase db, UserContext user)  {
        renderPage(request, response, user, db);

        hasAnyModuleAccess(request, user, db, "90,91", true);
        // p is the script name. It prefixes every element id and every pU.ps member the page
        // creates, so the server markup and the script agree on names like p+"SalesItems" and
        // p+"ItemsData".
        final String p = getScriptName(request);

        StringBuilder outHandler = new StringBuilder();
        // rpMode selects the branch. 4 and 5 register a posted intake, 1 to 3 add nothing to the
        // output, and every other value renders the entry form. The form itself posts back with
        // rpMode 4.
        int rpMode = getIntParam(request, "rpMode");
        switch (rpMode) {
            case 4:
            case 5:
                // transdata collects the attribute-style reply elements. It is appended to the
                // reply even when the catch blocks below run, in which case it holds only what was
                // built before the failure, often nothing.
                StringBuilder transdata = new StringBuilder();
                try {
                    loadConfiguration(request, db, user);
                    // Any exception thrown here or anywhere else in this try, apart from
                    // SQLException, ends in the generic catch below. That catch stores the
                    // exception's message as the user's error, which is how every translated
                    // validation message reaches the user.
                    enforceEntryLimit2(db, user, "`stockintakes_b`", translateLabel(user, "Production Intake"));
                    // UpdateProduct stays 0 unless the parameter is present and non-empty. Only
                    // the value 1 later rewrites the product's default prices, so an unticked or
                    // missing checkbox leaves the products table alone.
                    String AUpdateProduct = getParamText(request, "UpdateProduct");
                    int UpdateProduct = 0;
                    if (isNotNullString(AUpdateProduct)) {
                        UpdateProduct = getAbsIntValue(request, "UpdateProduct");
                    }
                    //encode to avoid sql injection attack
                    String SupplierID = getHtmlEscapedParam(request, "SupplierID");
                    String WareHouseID = getHtmlEscapedParam(request, "WareHouseID");

                    // The produced date is read relative to the user's time zone. The same string
                    // is stored on the batch row, on the stock row as LastStockDate and passed to
                    // the journal.
                    String DatePurchased = getZonedDateParam(request, user, "DatePurchased");
                    // The currency id is read as an absolute integer. isBlankObject then decides
                    // whether that value counts as missing, and if it does the request stops
                    // before any database write.
                    int CurrencyID = getAbsIntValue(request, "Currency");
                    if (isBlankObject(CurrencyID)) {
                        throw new Exception(translateLabel(user, "Transaction currency  not provided"));
                    }
                    String ANotes = getHtmlEscapedParam(request, "ANotes");
                    // ToGCRate converts transaction-currency amounts into the office location's
                    // currency. The loop multiplies prices by it for the products table, and the
                    // journal amount is total times this rate.
                    double ToGCRate = getAbsDoubleValue(request, "ToGCRate");
                    String BatchRefNo = getHtmlEscapedParam(request, "BatchRefNo");
                    if (isBlank(BatchRefNo)) {
                        // With no reference typed, one is generated from the user-local date in
                        // yyyyMMdd/ form, a slice of the current seconds value, a slash and the
                        // user id. That keeps two users who register in the same second from
                        // colliding.
                        BatchRefNo = formatWithPattern(user.timeZoneOffset, "yyyyMMdd/") + substringRange(nowSeconds() + "", 6, 10) + "/" + user.getUserId();
                    }
                    // These checks, together with the warehouse-location and duplicate-reference
                    // checks below, all run before db.begin. A rejected request therefore writes
                    // nothing.
                    if (isBlankObject(ToGCRate)) {
                        throwException(translateLabel(user, "Conversion rate from Transaction's Currency to") + " " + translateLabel(user, user.getOfficeLocationLabel()) + " " + translateLabel(user, "Currency  not provided"));
                    }

                    if (isBlank(SupplierID)) {
                        throwException(translateLabel(user, "Supplier not selected"));
                    }
                    if (isBlank(DatePurchased)) {
                        throwException(translateLabel(user, "Date Produced not provided"));
                    }
                    if (isBlank(WareHouseID)) {
                        throwException(translateLabel(user, "WareHouse not selected"));
                    }

                    // total sums qty times unit cost in the transaction currency across all items.
                    // For example, 3 units at 4.50 and 2 units at 1.25 give 13.5 + 2.5 = 16.
                    double total = 0;

                    // ProductID and desc are declared outside the item loop. After the loop they
                    // still hold the last item's values, and the single-item description further
                    // down relies on that.
                    int ProductID = 0;
                    String desc = "";

                    // Users without access id 90 may only stock a warehouse that belongs to their
                    // own location. The warehouse's LocationID is compared with the user's
                    // location id, and a mismatch throws before anything is written.
                    if (!user.hasAccessId(90)) {
                        QueryResult wrs = db.query("select `LocationID` from `warehouses` where `ID`='" + WareHouseID + "'");
                        wrs.next();
                        if (wrs.getInt("LocationID") != user.getLocationId()) {
                            throwException(translateLabel(user, "Selected") + " " + translateLabel(user, user.getWareHouseLabel()) + " " + translateLabel(user, "is not in your") + " " + translateLabel(user, user.getOfficeLocationLabel()) + "");
                        }
                        wrs.close();
                    }
                    // A batch reference may be used for only one intake. Any existing
                    // stockintakes_b row with the same BatchRefNo stops the request here, and the
                    // same applies to a generated reference.
                    QueryResult rs = db.query("select `ID_` from `stockintakes_b` where `BatchRefNo`='" + BatchRefNo + "'");
                    if (rs.next()) {
                        throw new Exception(translateLabel(user, "Batch/Reference/Invoice No") + ": " + BatchRefNo + " " + translateLabel(user, "has been used before for stock-intake, and cannot be reused again"));
                    }
                    // From here to db.commit the batch row, item rows, stock changes and journal
                    // are written as one transaction. Any exception in between jumps straight to
                    // the catch blocks, so the commit is skipped.
                    db.begin();
                    // The batch header is marked isProduction 1 and takes its ID from the
                    // stockintakes_b sequence. Empty notes are stored as NULL. DateRegistered and
                    // DateRegistered_ both receive the database's current UTC time.
                    db.execute("INSERT INTO `stockintakes_b` (`ID_` ,`BatchRefNo`,`isProduction`,`SupplierID` ,`WareHouseID` ,`DatePurchased` ,`Currency` ,`UserID` ,`ANotes` ,`DateRegistered` ,`DateRegistered_` ,`ToGCRate` )VALUES (seq_next_val('stockintakes_b') ,'" + BatchRefNo + "',"
                            + " 1, "
                            + " '" + SupplierID + "', "
                            + "'" + WareHouseID + "', "
                            + "'" + DatePurchased + "', "
                            + "'" + CurrencyID + "', "
                            + "" + user.getUserId() + ", "
                            + (ANotes.isEmpty() ? "NULL," : "'" + ANotes + "', ")
                            + "UTC_TIMESTAMP() , "
                            + "UTC_TIMESTAMP() , "
                            + "'" + ToGCRate + "' "
                            + ")");
                    // BatchID links the item rows to this header. It is also passed to the journal
                    // and returned to the browser as the val attribute of TransactionID.
                    int BatchID = db.getLastSequenceInsertId();
                    // ProdRegItemID accumulates the new item row ids as a comma-separated list,
                    // for example "41,42,43". It becomes the SIIDS parameter of the participants
                    // link.
                    String ProdRegItemID = null;
                    // MixedItems counts the items processed. When exactly one item was registered,
                    // the product name and that item's notes are added to the log, notification
                    // and notice texts.
                    int MixedItems = 0;
                    String itemdesc = "";
                    getHtmlEscapedParam(request, "Items");
                    // ItemsData is written by the page's Validate function. The trim removes
                    // surrounding whitespace. Because Validate ends each item's notes with "_"
                    // instead of a newline, an empty notes field on the last item still survives
                    // the trim and the split as its own line.
                    String ItemsData = trimString(getParamText(request, "ItemsData"));
                    String[] ia = splitString("\n", ItemsData);
                    // ialen is the number of lines. Each pass of the loop consumes exactly five. A
                    // count that is not a multiple of five makes a read run past the end of the
                    // array, and the resulting exception becomes the user's error, leaving the
                    // batch uncommitted.
                    final int ialen = lengthOf(ia);
                    int i = 0;
                    double qty = 0;
                    double UnitCostPrice = 0;
                    double UnitSellingPrice = 0;
                    // every cart item takes five lines: product, qty, cost price, selling price, notes
                    while (i < ialen) {

                        // The five lines of an item arrive in this order: product id, quantity,
                        // unit cost, unit selling price, notes. For example
                        // "12\n3\n4.50\n6\nblue_" gives product 12, qty 3, cost 4.50, selling
                        // price 6 and notes "blue" once the trailing "_" is removed.
                        ProductID = parseIntSafe(htmlEscape(ia[i++]));
                        qty = parseDoubleSafe(htmlEscape(ia[i++]));
                        UnitCostPrice = parseDoubleSafe(htmlEscape(ia[i++]));
                        UnitSellingPrice = parseDoubleSafe(htmlEscape(ia[i++]));
                        desc = removeTrailingChar(htmlEscape(ia[i++]), '_');
                        // Both checks run after an item is parsed. A zero product id or a zero
                        // quantity aborts the whole batch, and items already inserted in this pass
                        // are never committed. A negative quantity is not rejected here.
                        if (ProductID == 0) {
                            throwException(translateLabel(user, "Product ID not given"));
                        }
                        if (qty == 0) {
                            throwException(translateLabel(user, "Qty Produced not provided for Product ID") + ": " + ProductID);
                        }

                        total += (qty * UnitCostPrice);
                        // The item row is first inserted with StockID 0. The real stock row id is
                        // only known after the stock lookup or insert below, and the UPDATE after
                        // the try/catch writes it back onto the item row.
                        int DefNowClosingStockID = 0;

                        rs = db.query("select `Name` from `products` where `ID`='" + ProductID + "'");
                        rs.next();

                        // Notes pass through escapeSqlText before they are placed in quotes. The
                        // numeric values are concatenated as Java prints them.
                        db.execute("INSERT INTO `stockintakes` (`ID` ,`BatchID`,`ProductID` ,`StockID` ,`Notes`,`Qty` ,`UnitCostPrice` ,`SellingPrice` )VALUES (seq_next_val('stockintakes') ,'" + BatchID + "',"
                                + "'" + ProductID + "', "
                                + "" + DefNowClosingStockID + ", "
                                + "'" + escapeSqlText(desc) + "',"
                                + "" + qty + ", "
                                + "" + UnitCostPrice + ", "
                                + "" + UnitSellingPrice + " "
                                + ")");
                        // ProdRegID is the new item row's id. It is written to the stock row as
                        // LastSID and added to ProdRegItemID.
                        int ProdRegID = db.getLastSequenceInsertId();
                        MixedItems++;
                        // Prices are stored on the product after multiplying by ToGCRate, which
                        // puts them in the location currency. A selling price of 10 at a rate of
                        // 2.5 is saved as 25. The page's script divides by the currency's rate
                        // when it loads these prices back into the cart.
                        if (UpdateProduct == 1) {
                            db.execute("update `products` set `Price`='" + (UnitSellingPrice * ToGCRate) + "' "
                                    + ",`CPrice`='" + (UnitCostPrice * ToGCRate) + "' "
                                    + " where `ID`=" + ProductID);
                        }

                        // There is at most one stock row per product and warehouse pair as used
                        // here. The try below treats "no row" and every other failure inside it
                        // the same way, by creating a new stock row in the catch.
                        rs = db.query("select `ID`  ,`UnitCostPrice`,`ToGCRate`,`UnitsInStock`,`Currency` from `stocks` where `PID`=" + ProductID + " and `WID`='" + WareHouseID + "'");
                        try {

                            // When the query returns no row, reading ID either throws or yields a
                            // blank value. Both reach the catch that inserts a fresh stock row, so
                            // that catch is the create branch and not only error handling.
                            rs.next();
                            if (isBlank(rs.getString("ID"))) {
                                throwException("No record found");
                            } else {
                                DefNowClosingStockID = rs.getInt("ID");

                                // The existing row receives this intake's quantity on top of its
                                // stock. Its cost, selling price, currency, rate, supplier and
                                // last-intake fields are overwritten with the new intake's values.
                                // The valuation step below may then replace the cost again.
                                db.execute("UPDATE `stocks` SET "
                                        + "`UnitsInStock` = `UnitsInStock`+" + qty + ","
                                        + "`UnitCostPrice` = " + UnitCostPrice + ","
                                        + "`SellingPrice` = " + UnitSellingPrice + ","
                                        + "`Currency` = '" + CurrencyID + "',"
                                        + "`ToGCRate` = " + ToGCRate + ","
                                        + "`LastSID` = " + ProdRegID + ","
                                        + "`LastStockDate` = '" + DatePurchased + "',"
                                        + "`SupplierID` = '" + SupplierID + "' "
                                        + " WHERE `ID` =" + DefNowClosingStockID + " ");

                                // rs still holds the values read before the UPDATE, so
                                // UnitsInStock here is the quantity before this intake. Valuation
                                // is applied only when that stock was positive. With zero or
                                // negative prior stock, the new intake's cost stands as written.
                                if (rs.getDouble("UnitsInStock") > 0) {
                                    // StockCostValuationMethod chooses how prior stock affects
                                    // cost. 1 takes a weighted average, 2 keeps the previous cost,
                                    // currency and rate, and any other value leaves the new
                                    // intake's cost.
                                    switch (user.getSettingInt("StockCostValuationMethod")) {
                                        // The average is weighted in the location currency and
                                        // then divided by the new rate, because the row's currency
                                        // was just set to this intake's. For example, 10 units at
                                        // cost 4 and rate 1 plus 5 units at cost 6 and rate 2 give
                                        // (40 + 60) / 15 / 2 = 3.333 per unit in the transaction
                                        // currency.
                                        case 1:
                                            //Average cost method
                                            double avgUnitcost = ((rs.getDouble("UnitCostPrice") * rs.getDouble("ToGCRate") * rs.getDouble("UnitsInStock"))
                                                    + (UnitCostPrice * ToGCRate * qty))
                                                    / (rs.getDouble("UnitsInStock") + qty) / ToGCRate;

                                            db.execute("UPDATE `stocks` SET `UnitCostPrice` = " + avgUnitcost + ""
                                                    + " WHERE `ID` =" + DefNowClosingStockID + " ");
                                            break;
                                        // This restores the cost, currency and rate read before
                                        // the UPDATE. The added quantity, the selling price, the
                                        // supplier and the last-intake fields keep this intake's
                                        // values.
                                        case 2:
                                            //keep the existing cost price, currency and rate
                                            db.execute("UPDATE `stocks` SET `UnitCostPrice` = " + rs.getDouble("UnitCostPrice") + ""
                                                    + ",`Currency` = '" + rs.getInt("Currency") + "'"
                                                    + ",`ToGCRate` = " + rs.getFloat("ToGCRate") + ""
                                                    + " WHERE `ID` =" + DefNowClosingStockID + " ");
                                            break;
                                        default:
                                            break;
                                    }
                                }
                            }
                        } catch (Exception e) {
                            //Create a new stock
                            db.execute("INSERT INTO `stocks` ( `ID` , `PID` , `WID` , `UnitsInStock` , `UnitCostPrice` , `SellingPrice` , `Currency` , `ToGCRate` , `LastSID` , `LastStockDate` , `SupplierID` ) VALUES ( NULL , '" + ProductID + "', "
                                    + "'" + WareHouseID + "', "
                                    + "" + qty + ", "
                                    + "" + UnitCostPrice + ", "
                                    + "" + UnitSellingPrice + ", "
                                    + "'" + CurrencyID + "', "
                                    + "" + ToGCRate + ", "
                                    + "" + ProdRegID + ", "
                                    + "'" + DatePurchased + "', "
                                    + "'" + SupplierID + "' "
                                    + " )");

                            // The stocks ID was inserted as NULL, so it comes from the table's
                            // auto-increment. It is read with getLastInsertId rather than the
                            // sequence call used for the other two tables.
                            DefNowClosingStockID = db.getLastInsertId();
                            // A new stock row takes its reorder level from the product through a
                            // two-table update restricted to the row just inserted.
                            db.execute("update `stocks`,`products` set `stocks`.`ReOderLevel`=`products`.`ReOderLevel` where `stocks`.`PID`=`products`.`ID` and `stocks`.`ID`=" + DefNowClosingStockID);
                        }

                        // This replaces the 0 placeholder on the item row with the stock row it
                        // changed or created, whichever branch ran.
                        db.execute("UPDATE `stockintakes` SET `StockID` = " + DefNowClosingStockID + " WHERE `ID` =" + ProdRegID + "");

                        if (ProdRegItemID == null) {
                            ProdRegItemID = ProdRegID + "";
                        } else {
                            ProdRegItemID += "," + ProdRegID;
                        }
                        // rs is reassigned by several queries in each pass. It is closed here
                        // before the next item reuses the variable.
                        rs.close();
                    }
                    // With one item the messages gain ", <product name> <notes>", using the
                    // ProductID and desc left over from the last loop pass. With several items
                    // they show only the batch reference.
                    if (MixedItems == 1) {
                        rs = db.query("select `Name` from `products`  where `ID`=" + ProductID);
                        rs.next();
                        itemdesc = ", " + rs.getString("Name") + " " + desc;
                    }

                    //Register the Related Journals
                    double RelatedAmount = total * ToGCRate;
                    // The journal amount is the cost total converted to the location currency. A
                    // total of 16 at rate 2 posts 32. BatchID and the reference are included in
                    // the journal's description, and the posting is part of the same transaction.
                    AccountBasePage.createJournal(db, user, BatchID, 17, RelatedAmount, DatePurchased, translate2(user, "Production Intake") + " with BatchID:" + BatchID + " ref no:" + BatchRefNo);

                    // The submission is logged before the commit, so it shares the transaction.
                    // The activity log and user notification below run only after a successful
                    // commit.
                    logSubmission(request, db, user);
                    // A commit that reports failure is passed to throwError with the database's
                    // last error text.
                    if (!db.commit()) {
                        throwError(db.getLastError());
                    }
                    logActivity(request, user, db, translate2(user, "Registered") + " " + translate2(user, "Production") + " " + translate2(user, "intake") + " " + translate2(user, "with") + " " + translate2(user, "Batch/Ref-No") + ":" + BatchRefNo + itemdesc);
                    notifyUsers(user, db, 10, translate2(user, "Registered") + " " + translate2(user, "Production") + " " + translate2(user, "intake") + " " + translate2(user, "with") + " " + translate2(user, "Batch/Ref-No") + ":" + BatchRefNo + itemdesc);
                    String SIIDS = ProdRegItemID;
                    String addlink = "";
                    // Users with access id 238 also get a link to the participants page. It
                    // carries the comma-separated item row ids as SIIDS.
                    if (user.hasAccessId(238)) {
                        addlink = "<br/><a  href='ProdParticipants_Reg.jsp?SIIDS=" + SIIDS + "' title='" + translateLabel(user, "Register production participants for") + " :" + BatchRefNo + "'>" + translateLabel(user, "You may register the production participants") + "</a>";
                    }
                    user.setNotice(translateLabel(user, "Registered Production-Intake with Batch/Ref-No") + ":" + BatchRefNo + itemdesc + addlink);
                    // The TransactionID element returns BatchRefNo, a tdesc label and the BatchID
                    // as val. These are the same two values the page's callprint function accepts
                    // when it opens the intake printout.
                    transdata.append("<TransactionID ");
                    transdata.append("BatchRefNo=\"" + BatchRefNo + "\" ");
                    transdata.append("tdesc=\"Production-Intakes - " + BatchRefNo + "\" ");
                    transdata.append("val=\"" + BatchID + "\" ");
                    transdata.append(" />");
                    // LastUpdate must look like a number, with an optional decimal part, to be
                    // used as a Unix time. For example "12345" becomes FROM_UNIXTIME(12345).
                    // Anything else, including an empty value, falls back to CURRENT_TIMESTAMP,
                    // which returns only suppliers updated from this moment on.
                    String nows = getParamString(request, "LastUpdate");
                    rs = db.query("SELECT "
                            + "`ID`,"
                            + "`LastTransDate`,"
                            + "`SCurrentBal`,"
                            + "`CreditLimit` "
                            + "FROM `suppliers` "
                            + "where  "
                            + "`LastUpdate`>=" + (!nows.matches("\\d+(\\.\\d+)?") ? "CURRENT_TIMESTAMP" : "FROM_UNIXTIME(" + nows + ")"));
                    while (rs.next()) {
                        transdata.append("<USU I=\"" + rs.getString("ID") + "\" "
                                + "LD=\"" + rs.getString("LastTransDate") + "\" "
                                + "CB=\"" + user.getCurrencyHtmlEntity() + " " + formatNumber(rs.getDouble("SCurrentBal"), 2) + "\" "
                                + "CL=\"" + user.getCurrencyHtmlEntity() + " " + formatNumber(rs.getDouble("CreditLimit"), 2) + "\" "
                                + "IDC=\"" + (rs.getDouble("SCurrentBal") < 0 ? "red" : "green") + "\" "
                                + "/>");
                    }
                    rs.close();
                } catch (SQLException e) {
                    logSqlError(db.getLastError(), e, user, getServletName());
                } catch (Exception e) {
                    user.setError(e.getMessage());
                }
                appendReply(outHandler, user, transdata.toString());
                break;
            // Modes 1, 2 and 3 add nothing to outHandler, so renderResponse receives an empty body
            // for them.
            case 3:

                break;
            case 2:
                break;

            case 1:

                break;
            default: {

                // The form posts back with rpMode 4 to the action, which is one of this servlet's
                // URL patterns. The reset, validation, confirmation and print handlers are named
                // as members of pU.ps.<p>, and renderScripts defines all four.
                writeDataEntryForm(outHandler, user, p, new String[]{
                    "rpMode", "4",
                    "onpostformreset", "pU.ps." + p + ".resetform",
                    //Supply the action
                    "action", "StockIntakeReg_Prod.jsp",
                    "validator", "pU.ps." + p + ".Validate",
                    "confirmmessage", "pU.ps." + p + ".confirmmessage",
                    "printpophandler", "pU.ps." + p + ".callprint"
                });

                // With user.passwordReset set, the page uses two collapsible panels: supply info
                // opens expanded and the cart starts collapsed. Otherwise it uses a two-column
                // grid. Both layouts call the same five section renderers in the same order.
                if (user.passwordReset) {
                    appendString(outHandler, "<div class=\"panel-group\" id=\"" + p + "accordion\" role=\"tablist\" aria-multiselectable=\"true\">"
                            + "<div class=\"panel panel-default\">"
                            + "    <div class=\"panel-heading\" role=\"tab\" id=\"" + p + "headingOne\">"
                            + "<h4 class=\"panel-title\">"
                            + "<a  class=\"noaclickevent\" role=\"button\" data-toggle=\"collapse\" data-parent=\"#" + p + "accordion\" href=\"#" + p + "collapseOne\" aria-expanded=\"true\" aria-controls=\"" + p + "collapseOne\">"
                            + "          " + translateLabel(user, "Supply Info") + "</a>"
                            + "</h4>"
                            + "    </div>"
                            + "    <div id=\"" + p + "collapseOne\" class=\"panel-collapse collapse in\" role=\"tabpanel\" aria-labelledby=\"" + p + "headingOne\">"
                            + "<div class=\"panel-body\">"
                            + "");
                    //Input details
                    renderSupplierSection(request, outHandler, user, db, p);
                    renderBatchSection(request, outHandler, user, db, p);

                    appendString(outHandler,
                            "</div>"
                            + "    </div></div><div class=\"panel panel-default\">"
                            + "    <div class=\"panel-heading\" role=\"tab\" id=\"" + p + "headingTwo\">"
                            + "<h4 class=\"panel-title\">"
                            + "<a class=\"collapsed noaclickevent\" role=\"button\" data-toggle=\"collapse\" data-parent=\"#" + p + "accordion\" href=\"#" + p + "collapseTwo\" aria-expanded=\"false\" aria-controls=\"" + p + "collapseTwo\">"
                            + "          " + translateLabel(user, "Items in cart") + "</a>"
                            + "</h4>"
                            + "    </div>"
                            + "    <div id=\"" + p + "collapseTwo\" class=\"panel-collapse collapse\" role=\"tabpanel\" aria-labelledby=\"" + p + "headingTwo\">"
                            + "<div class=\"panel-body\">"
                            + "");

                    //Items Table
                    renderItemsTable(request, outHandler, user, db, p);

                    appendString(outHandler, "<hr class=\"clear\" width=\"100%\"/>");
                    //totals
                    renderTotals(request, outHandler, user, db, p);

                    renderItemInput(request, outHandler, user, db, p);

                    appendString(outHandler, "</div>    </div></div></div>");

                } else {
                    appendString(outHandler, "<div class=\"col-sm-6\" >");

                    //Input details
                    renderSupplierSection(request, outHandler, user, db, p);
                    appendString(outHandler, "</div>");

                    appendString(outHandler, "<div class=\"col-sm-6\" >");

                    renderBatchSection(request, outHandler, user, db, p);
                    appendString(outHandler, "</div>");

                    appendString(outHandler, "<hr class=\"clear\" width=\"100%\"/>");
                    //Items Table
                    renderItemsTable(request, outHandler, user, db, p);

                    appendString(outHandler, "<hr class=\"clear\" width=\"100%\"/>");
                    //totals
                    appendString(outHandler, "<div class=\"col-sm-6 padding-lr-20\" >");

                    renderTotals(request, outHandler, user, db, p);
                    appendString(outHandler, "</div>");

                    appendString(outHandler, "<div class=\"col-sm-6 padding-lr-20\" >");

                    renderItemInput(request, outHandler, user, db, p);
                    appendString(outHandler, "</div>");
                }

                // The script must come after the markup. It attaches a listener to the CSV input
                // through getElementById right away and ends by appending the first blank cart row
                // to the SalesItems table.
                renderScripts(request, outHandler, user, db, p);
                writeDefaultFormControls(outHandler, user, p);
                break;
            }
        }

        // Every mode, including the registration reply and the empty modes, is sent through
        // renderResponse with the same translated page title and the current rpMode.
        renderResponse(request, response, db, user, translateLabel(user, "Register Production-Intake"), outHandler, rpMode);
    }

    // Builds the quick-add controls. Pressing Enter in the barcode or product id field, or
    // clicking "+", passes the field and the quantity to selectsearchstockid, and the scan icon
    // hands the field id to scanbrowser. The quantity starts at 1 when the BarcodeScanner setting
    // is 1. The CSV input sits inside p+"csvfileinputlabel" so the script can remove it when the
    // browser lacks the File API.
    protected void renderItemInput(HttpServletRequest request, StringBuilder outHandler, UserContext user, MySqlDatabase db, String p) {
        writeFormGroupField(outHandler, user, translateLabel(user, "Barcode / ProductID"),
                "<div class=\"input-group\" >     <input size=\"6\"  type=\"text\" id=\"" + p + "SearchStockID\"   onkeypress=\"doonenter(event,function(){pU.ps." + p + ".selectsearchstockid($$('" + p + "SearchStockID'),$$('" + p + "Qtyf')); return false;})\" />"
                + "<img src=\"res/img/scan.png\" style=\"height: 25px; vertical-align: middle;margin-left: 5px;margin-right: 5px;cursor: pointer;\" onclick=\"scanbrowser('" + p + "SearchStockID')\"/>"
                + "     " + translateLabel(user, "Qty") + ": <input size=\"5\"  type=\"text\" id=\"" + p + "Qtyf\" value=\"" + (user.getSettingInt("BarcodeScanner") == 1 ? "1" : "") + "\" class=\"numeric\"  />"
                + "<input type=\"button\"   value=\"+\" title=\"" + translateLabel(user, "Add to cart") + "\"  onclick=\"pU.ps." + p + ".selectsearchstockid($$('" + p + "SearchStockID'),$$('" + p + "Qtyf')); return false;\"/></div>"
        );
        appendString(outHandler, "<div id=\"" + p + "csvfileinputlabel\">");
        appendString(outHandler, "<div class=\"form-group no-margin-bottom\">" + translateLabel(user, "Load Products from a CSV(Product-ID,Qty) file") + "</div>");
        appendString(outHandler, "<div class=\"form-group\">"
                + "<input class=\"form-control\" type=\"file\" id=\"" + p + "csvfileinput\" />"
                + "</div>");
        appendString(outHandler, "</div>");
    }

    protected void renderSupplierSection(HttpServletRequest request, StringBuilder outHandler, UserContext user, MySqlDatabase db, String p) {

        // DatePurchased is the name the registration branch reads back for the produced date.
        renderDateDropdown(outHandler, user, "DatePurchased", "", "", translateLabel(user, "Date Produced"), true);
        appendSupplierPicker(outHandler, user, db, p);

        appendCurrencyPicker(outHandler, user, p);
        appendToGcRate(outHandler, user, p);

    }

    // The reference input gets the id p+"BatchRefNo" and the remarks textarea p+"ANotes", capped
    // at 250 characters. resetform clears both by those ids after a successful post.
    protected void renderBatchSection(HttpServletRequest request, StringBuilder outHandler, UserContext user, MySqlDatabase db, String p) {

        renderTextInput(outHandler, user, "BatchRefNo", "", translateLabel(user, "Batch / Reference / Invoice No"), p + "" + "BatchRefNo");

        renderTextArea(outHandler, user, "ANotes", "", translateLabel(user, "Remarks"), null, false, new String[]{"maxlength", "250", "rows", "1", "id", p + "ANotes"});
        //warehouse select

        appendWarehousePicker(outHandler, user, db, p);
    }

    // Only the header is rendered here; addcartrow fills the empty tbody. Header rows have eight
    // columns while cart rows have eleven cells. The last three are hidden and hold the product id
    // (index 8), a running row number (9) and the percent markup (10), and the script addresses
    // every cell by these indexes.
    protected void renderItemsTable(HttpServletRequest request, StringBuilder outHandler, UserContext user, MySqlDatabase db, String p) {
        appendString(outHandler, "<div  class=\"scrolldiv table-responsive\">"
                + "   "
                + "    <table class=\"table table-condensed table-striped SalesItems\"  id=\"" + p + "SalesItems\"  >"
                + "       \t<thead>"
                + "<tr>"
                + "<th>" + translateLabel(user, "S/N") + "</th>"
                + "<th>" + translateLabel(user, "Description") + "</th>"
                + "<th>" + translateLabel(user, "Notes") + "</th>"
                + "<th>" + translateLabel(user, "Qty") + "</th>"
                + "<th>" + translateLabel(user, "Unit Cost Price") + "</th>  "
                + "<th>" + translateLabel(user, "Unit Sell.Price") + "</th>  "
                + "<th>" + translateLabel(user, "Amount") + "</th>"
                + "<th></th>"
                + "</tr>"
                + "</thead>"
                + "<tbody>"
                + "</tbody>"
                + "</table>"
                + "</div>");
    }

    // Items and ItemsData are hidden fields that Validate fills just before posting; the server
    // reads only ItemsData. The read-only field with id p+"Total" shows the cart total that
    // calcTotal_Vat writes. The checkbox posts UpdateProduct=1, and its boolean argument depends
    // on getMultiOfficeLocation() being 0.
    protected void renderTotals(HttpServletRequest request, StringBuilder outHandler, UserContext user, MySqlDatabase db, String p) {
        renderHiddenField(outHandler, user, "Items", "", new String[]{"id", p + "Items"});
        renderHiddenField(outHandler, user, "ItemsData", "", new String[]{"id", p + "ItemsData"});

        appendString(outHandler, "<div class=\"form-group no-margin-bottom\">" + translateLabel(user, "Cost of Goods Produced") + "(" + user.getMaterialLabel() + " used)" + "</div>");
        appendString(outHandler, "<div class=\"form-group\">");
        renderCurrencyInput(outHandler, user, "SupplierPurchase", "0",
                user.getCurrencyHtmlEntity(), true, p, new String[]{"id", p + "Total", "readonly", "readonly"});
        appendString(outHandler, "</div>");

        renderCheckboxWithScript(outHandler, user, "UpdateProduct", "1", "0", user.getMultiOfficeLocation() == 0,
                translateLabel(user, "Update the product's default cost and selling price"), null);
    }

    // Emits the page script. It creates the shared product picker if it is missing, then defines
    // the cart functions under pU.ps.<p>, and finally adds the first blank row. Every cart row
    // edit flows through editQtyPrice, then calcTotal_Vat, then addcartrow, then sortcartitem. The
    // last of these always makes the final table row the active row that the next selected product
    // fills.
    protected void renderScripts(HttpServletRequest request, StringBuilder outHandler, UserContext user, MySqlDatabase db, String p) {
        // focusneeder moves focus to the barcode field only on non-mobile clients whose
        // BarcodeScanner preference is "1", and window focus calls it again. A CSV line such as
        // "12,3" adds 3 of product 12. Only the first space and first quote in each value are
        // removed, lines with a blank or non-positive value are skipped, and a failing line is
        // ignored.
        appendString(outHandler, "<script type=\"text/javascript\">");

        // Validate skips rows whose hidden id cell is empty and writes each item as id, qty, cost,
        // selling price and notes plus "_". When the cost is edited and a markup exists,
        // editQtyPrice sets the selling price to cost times (1 + markup/100), for example 8 at 25%
        // gives 10.00. A product already in the cart only has its quantity raised. Otherwise its
        // prices are divided by the currency's rate, and the hidden id is set before addcartrow,
        // so a new blank row follows even while the lookup request is pending.
        appendString(outHandler, "if(!pU[\"productpicker\"])        "
                + "{        pU.create_productpicker();\n"
                + "        }  pU.ps." + p + ".focusneeder=function(){"
                + "  if(!pU.AppClientMobile && $$('" + p + "SearchStockID') && UserPreferences['BarcodeScanner']=='1') $$('" + p + "SearchStockID').focus();\n"
                + "};\n"
                + "  pU.ps." + p + ".focusneeder2=function(){"
                + " pU.ps." + p + ".focusneeder();\n"
                + "};\n"
                + "    window.onfocus = function () { \n"
                + "      if(pU.ps." + p + ") pU.ps." + p + ".focusneeder();\n"
                + "      };\n"
                + "   pU.ps." + p + ".readSingleFile=function(evt) {\n"
                + "    //Retrieve the first (and only!) File from the FileList object\n"
                + "    var f = evt.target.files[0]; \n"
                + "\tif (!f) {\n"
                + "        alert(\"Failed to load file\");\n"
                + "    } "
                + "else \n"
                + "   {\n"
                + "      var r = new FileReader();\n"
                + "      r.onload = function(e) { \n"
                + "\t      var contents = e.target.result;\n"
                + "pU.ps." + p + ".loadstockfromproductidcsv(contents);\n"
                + "      }\n"
                + "     r.readAsText(f);\n"
                + "    } \n"
                + "  }\n"
                + "// Check for the various File API support.\n"
                + "if (window.File && window.FileReader && window.FileList && window.Blob) {\n"
                + "\t    document.getElementById('" + p + "csvfileinput').addEventListener('change', pU.ps." + p + ".readSingleFile, false);\n"
                + "} else {\n"
                + "$('#" + p + "csvfileinputlabel').remove();"
                + "};\n"
                + "pU.ps." + p + ".activerow=null;\n"
                + "\t  pU.ps." + p + ".confirmmessage=function()\n"
                + "{\n"
                + "   var " + p + "labela='" + translateLabel(user, "Production-Intake") + "';\n"
                + " return '" + translateLabel(user, "About to execute") + " '+" + p + "labela+' " + translateLabel(user, "Transaction of Amount") + ": '+getcomboattr($$('" + p + "CurrencyID'),'valuesymbol')+' '+$$$('" + p + "Total')" + "+'<br/> " + translateLabel(user, "from") + " " + translateLabel(user, user.getSupplierLabel()) + ":<br/> ID: '"
                + "+$$$('" + p + "SupplierID')+'<br/>'"
                + "+$('#" + p + "SupplierID').parents('.contol-holder').eq(0).find('.keyname').eq(0).text()+'<br/>" + translateLabel(user, "SHOULD I CONTINUE") + "?';"
                + "};\n"
                + " pU.ps." + p + ".Validate=function()\n"
                + "{\n"
                + "\tif ($$$('" + p + "SupplierID')==\"\" ) {alert('" + translateLabel(user, "Select the") + " " + translateLabel(user, user.getSupplierLabel()) + "');return false;}\n"
                + "\tif ($$$('" + p + "WareHouseID')==\"\" ) {alert('" + translateLabel(user, "Select the") + " " + translateLabel(user, user.getWareHouseLabel()) + "');return false;}\n"
                + "\t\n"
                + "\tvar items=  $(\"#" + p + "SalesItems\").find(\"tr\")\n"
                + "\tvar len=items.length;\n"
                + "\tvar itemsdata=\"\";\n"
                + "\tvar i=1;\n"
                + "\tfor(i=1;i<len;i++)//i=1 because of the table header it self\n"
                + "\t{\n"
                + "\t\tvar sitem=$(items[i]).children();\n"
                + "      if(sitem[8].innerHTML=='') continue;\n"
                + "\t\tif(itemsdata!=\"\") itemsdata+=\"\\n\";//new line\n"
                + "\t\titemsdata+=\"\" + sitem[8].innerHTML+\"\\n\";\n"
                + "\t\titemsdata+=\"\" + $(sitem[3]).children().eq(0).val() +\"\\n\";\n"
                + "\t\titemsdata+=\"\" + filter($(sitem[4]).children().eq(0).val())+\"\\n\";\n"
                + "\t\titemsdata+=\"\" + filter($(sitem[5]).children().eq(0).val())+\"\\n\";\n"
                + "\t\titemsdata+=\"\" + $(sitem[2]).children().eq(0).val()+\"_\";\n"
                + "\t}\n"
                + "$$('" + p + "Items').value=(len-1);"
                + "$$('" + p + "ItemsData').value=itemsdata;"
                + "if(itemsdata=='') {alert('" + translateLabel(user, "the cart is empty") + "'); return false;}"
                + "return true;"
                + "}\n"
                + " pU.ps." + p + ".callprint=function(BatchID,tdesc)\n"
                + "{\n"
                + "\tif(!pU.isbhtml) pU.load_atag_url(\"StockIntakePrinter.jsp?BatchID=\"+BatchID,tdesc);\n"
                + "}\n"
                + " pU.ps." + p + ".editQtyPrice=function(ele,domarkup)\n"
                + "{\n"
                + " var actrowc=$(ele).parent().parent().children('td');\n"
                + " var tqty=$(actrowc[3]).children().eq(0).val();"
                + "actrowc[6].innerHTML= getcomboattr($$('" + p + "CurrencyID'),'valuesymbol')+' '+format( tqty*filter($(actrowc[4]).children().eq(0).val())) ;//Total\n"
                + "if(domarkup)\n"
                + "{\n"
                + "    var DPM=actrowc[10].innerHTML*1;\n"
                + "    if(DPM>0)\n"
                + "    {\n"
                + "var costprice=$(actrowc[4]).children().eq(0).val()*1;\n"
                + "var newval=costprice+((DPM/100)*costprice);\n"
                + " $(actrowc[5]).children().eq(0).val(todecimal(newval,2));//UnitSellPrice\n"
                + "    }\n"
                + "}\n"
                + "\tpU.ps." + p + ".calcTotal_Vat(true);\n"
                + "}\n"
                //choose product
                + "pU.ps." + p + ".showItemSelector=function(td)\n"
                + "{\n"
                + "pU.ps." + p + ".activerow=$(td).parent();"
                + "pU.productpicker.dpDiv.find('.productpoptable input.filter').eq(1).val('').keyup();"
                + "pU.productpicker.setCurrentinstance_Show($(td).children('input').eq(0));"
                + "pU.productpicker.dpDiv.find('.productpoptable input.filter').eq(1).focus();"
                + "};\n"
                //loadstockfromproductidcsv
                + " pU.ps." + p + ".loadstockfromproductidcsv=function(csvdata)"
                + "{\n"
                + "var   datarow=csvdata.split('\\n');\n"
                + "var  tlen=datarow.length;\n"
                + " var i=0;\n"
                + "for(i=0;i<tlen;i++)\n"
                + "{\n"
                + "   try{\n"
                + "if (datarow[i]=='') continue;"
                + "      var datac=datarow[i].split(',');\n"//Product-ID,Qty
                + "datac[0]=datac[0].replace(' ','');\n"
                + "datac[0]=datac[0].replace('\"','');\n"
                + "datac[1]=datac[1].replace(' ','');\n"
                + "datac[1]=datac[1].replace('\"','');\n"
                + "if(datac[0]!='' && datac[0]>0 && datac[1]!='' && datac[1]>0) pU.ps." + p + ".selectsearchstockiddata(datac[0],datac[1]);\n"
                + "  }catch(exception){\n"
                + "   }\n"
                + "}\n"
                + "};\n"
                //selectsearchstockid
                + " pU.ps." + p + ".selectsearchstockid=function(ele,qty)"
                + "{\n"
                + "var dat=filterAlphaNumeric(ele.value);\n"
                + "dat=dat.toUpperCase();"
                + " if(dat=='') {ele.focus();return;}"
                + "pU.ps." + p + ".selectsearchstockiddata(dat,qty.value);\n"
                + "if(UserPreferences['BarcodeScanner']=='1')qty.value='1'; else qty.value='';\n"
                + "ele.value='';\n"
                + "ele.focus();\n"
                + "};\n"
                + " pU.ps." + p + ".selectsearchstockiddata=function(dat,qty)"
                + "{\n"
                + "var exists=$(\"tr[pid='R_\"+dat+\"']\",$('#" + p + "SalesItems'));"
                + "if(exists.length==0) "
                + "exists=$(\"tr[barcode='R_\"+dat+\"']\",$('#" + p + "SalesItems'));"
                + "if(exists.length>0) "
                + "{"
                + "  var qtyedito=exists.eq(0).children('td').eq(3).children().eq(0);"
                + "    qtyedito.val( (qtyedito.val()*1) + (qty*1) );"
                + " qtyedito.change();"
                + "} "
                + "else{"
                + "pU.ps." + p + ".activerow.children('td').eq(3).children().eq(0).val(qty);"
                //look the item up in the already loaded product popup list first
                + "  var item=$('tr.R_'+dat,$('#productpopcontents'));"
                + "if(item.length>0) "
                + "{"
                + "pU.ps." + p + ".updatecart(null,item);"
                + "} "
                + "else{"
                + "var itemrow=pU.ps." + p + ".activerow;"
                + "itemrow.children('td').eq(1).html(\"<i class='fa fa-refresh fa-spin'/> " + translateLabel(user, "Loading") + "...\");"
                + "itemrow.children('td').eq(8).text(dat);\n"
                + "$.ajax({"
                + "    type: 'GET',"
                + "   dataType :'xml',"
                + "     url: 'Prod_PopJS.jsp?rpMode=2&BarcodePID='+dat,"
                + "     success: function(data, textStatus)"
                + "{"
                + " var Result = data.getElementsByTagName('Result').item(0);"
                + "if(Result==null){ "
                + "itemrow.children('td').eq(1).html(\"<i class='icon fa fa-warning'/> " + translateLabel(user, "No record found for Barcode or ProductID") + ": \"+dat);"
                + "return;"
                + "}"
                + "itemrow.attr('pid','R_'+Result.getAttribute('ID'));\n"
                + "itemrow.attr('barcode','R_'+Result.getAttribute('Barcode'));\n"
                + "var actrowc=itemrow.children('td');\n"
                + "$(actrowc[3]).children().eq(1).text(Result.getAttribute('Measure'));"
                + "$(actrowc[3]).children().eq(0).attr('required','required');\n"
                + "$(actrowc[4]).children().eq(0).attr('required','required');\n"
                + "$(actrowc[5]).children().eq(0).attr('required','required');\n"
                + " actrowc.eq(1)[0].innerHTML=Result.getAttribute('Name');//Description\n"
                + " $(actrowc[4]).children().eq(0).val(format(filter(Result.getAttribute('CPrice'))/getcomboattr($$('" + p + "CurrencyID'),'togcrate')));//UnitCostPrice\n"
                + " $(actrowc[5]).children().eq(0).val(format(filter(Result.getAttribute('Price'))/getcomboattr($$('" + p + "CurrencyID'),'togcrate')));//UnitSellPrice\n"
                + " actrowc[8].innerHTML=Result.getAttribute('ID');//ProductID\n"
                + " actrowc[10].innerHTML=Result.getAttribute('PMarkup');//Percent MArkup\n"
                + "if($(actrowc[4]).children().eq(0).val()=='0') $(actrowc[4]).children().eq(0).val('');\n"
                + "if($(actrowc[5]).children().eq(0).val()=='0') $(actrowc[5]).children().eq(0).val('');\n"
                + "$(actrowc[3]).children().eq(0).change();\n"
                + "},"
                + "     error: function (XMLHttpRequest, textStatus) {"
                + "itemrow.children('td').eq(1).html(\"<i class='icon fa fa-warning'/> " + translateLabel(user, "Barcode or ProductID") + ": \"+dat+\" " + translateLabel(user, "Failed") + ":\"+textStatus);"
                + "  }"
                + "   });"
                + "pU.ps." + p + ".addcartrow(false);"
                + "} "
                + "} "
                + "}\n"
                //updatecart
                + " pU.ps." + p + ".updatecart=function(active_element,tr_)\n"
                + "{\n"
                + "var tr=$(tr_);"
                + "\t//update object\n"
                + "pU.ps." + p + ".activerow.attr('pid',tr.attr('pid'));\n"
                + "pU.ps." + p + ".activerow.attr('barcode',tr.attr('barcode'));\n"
                + " var actrowc=pU.ps." + p + ".activerow.children('td');\n"
                + " var datarowc=tr.children('td');\n"
                + "$(actrowc[3]).children().eq(1).text(datarowc[4].innerHTML);        "
                + "$(actrowc[3]).children().eq(0).attr('required','required');\n"
                + "$(actrowc[4]).children().eq(0).attr('required','required');\n"
                + "$(actrowc[5]).children().eq(0).attr('required','required');\n"
                + "$(actrowc[6]).children().eq(0).attr('required','required');\n"
                + " actrowc.eq(1).children().eq(1)[0].innerHTML=datarowc[1].innerHTML;//Description\n"
                + " $(actrowc[4]).children().eq(0).val(format(filter(datarowc[3].innerHTML)/getcomboattr($$('" + p + "CurrencyID'),'togcrate')));//UnitCostPrice\n"
                + " $(actrowc[5]).children().eq(0).val(format(filter(datarowc[2].innerHTML)/getcomboattr($$('" + p + "CurrencyID'),'togcrate')));//UnitSellPrice\n"
                + " actrowc[8].innerHTML=datarowc[0].innerHTML;//ProductID\n"
                + " actrowc[10].innerHTML=datarowc[5].innerHTML;//Percent MArkup\n"
                + "if($(actrowc[4]).children().eq(0).val()=='0') $(actrowc[4]).children().eq(0).val('');\n"
                + "if($(actrowc[5]).children().eq(0).val()=='0') $(actrowc[5]).children().eq(0).val('');\n"
                + ""
                + "pU.ps." + p + ".editQtyPrice($(actrowc[4]).children().eq(0),false);\n"
                + "actrowc=datarowc=null;\n"
                + "\tpU.ps." + p + ".calcTotal_Vat();\n"
                + "};\n"

                //add new row
                + " pU.ps." + p + ".addcartrow=function(fromblur)\n"
                + "{\n"
                + "\tvar len= $(\"#" + p + "SalesItems\").find(\"tr\").length;\n"
                + "var textval='1';\n"
                + "if(len>1) try{textval= $(\"#" + p + "SalesItems\").find(\"tr\").eq(len-1).children('td').eq(8).text();}catch(exception){}\n"
                + "if( textval!=''){"
                + "\t\n"
                + " var rowlen=0;"
                + " try{rowlen=1*$(\"#" + p + "SalesItems\").find(\"tr\").eq(len-1).children('td').eq(9).text();}catch(exception){}\n"
                + "  rowlen+=1;"
                + "\t\n"
                + "\t//construct object\n"
                + " var cartitemid='" + p + "item_'+rowlen;"
                + " var cartitem='<tr class=\"item\" id=\"'+cartitemid+'\">';\n"
                + " cartitem +='<td>'+len+'</td>';//S/N\n"
                + " cartitem +='<td class=\"link \"  onclick=\"pU.ps." + p + ".showItemSelector(this)\"><input class=\"hidden-accessible\"  popupcallback=\"pU.ps." + p + ".updatecart\"/><span>" + translateLabel(user, "Click to select an item") + "</span></td>';//Description\n"
                + " cartitem +='<td class=\" \" ><input class=\"inlineeditor \" maxlength=\"200\" value=\"\" /></td>';//Notes\n"

                + " cartitem +='<td class=\" \" ><input class=\"inlineeditor2  numeric\"  value=\"\" onchange=\"pU.ps." + p + ".editQtyPrice(this)\"/><span></span></td>';//Qty\n"
                + " cartitem +='<td class=\" \" ><input class=\"inlineeditor  numeric \"  value=\"\" " + "" + " onchange=\"pU.ps." + p + ".editQtyPrice(this,true)\"/></td>';//UnitCostPrice\n"
                + " cartitem +='<td class=\" \" ><input class=\"inlineeditor  numeric \"  value=\"\"  /></td>';//UnitSellingPrice\n"
                + " cartitem +='<td></td>';//Total\n"
                + " cartitem +='<td><a  onclick=\"pU.ps." + p + ".deletecartitem('+rowlen+')\"><i class=\"taskicon red fa fa-times \"  /></a></td>';\n"
                + " cartitem +='<td class=\"hide\"></td>';//ProductID\n"
                + " cartitem +='<td class=\"hide\">'+rowlen+'</td>';//i for porper row numbering\n"
                + " cartitem +='<td class=\"hide\"></td>';//Percent markup\n"
                + " cartitem +='</tr>';\t\n"
                + "\t//inject into table object\n"
                + "\t$(\"#" + p + "SalesItems\").append(cartitem);\n"
                + "cartitem=null;  \n"
                + " }\n"
                + "\tpU.ps." + p + ".sortcartitem();\n"
                + "       pU.ps." + p + ".focusneeder();\n"
                + "};\n"
                //calc total
                + " pU.ps." + p + ".calcTotal_Vat=function(fromblur)\n"
                + "{\n"
                + "\tvar obj= $(\"#" + p + "SalesItems\").find(\"tr\")\n"
                + "\tvar len=obj.length;\n"
                + "\tvar i=1;"
                + ""
                + "   var Amount=0;\n"
                + "\tfor(i=1;i<len;i++)//i=1 because of the tble header it self\n"
                + "\t{\n"
                + "\t\tAmount+=(1*filter($(obj[i]).children()[6].innerHTML));\n"
                + "\t}\n"
                + "  $$('" + p + "Total').value=Amount;\n"
                + "$$('" + p + "Total').value=format($$$('" + p + "Total'));"
                + "pU.ps." + p + ".addcartrow(fromblur);"
                + "};\n"
                //deletecartitem()
                + " pU.ps." + p + ".deletecartitem=function(ind)\n"
                + "{\n"
                + "\t//delete item from table \n"
                + "\t$(\"#" + p + "item_\"+ind).remove();\n"
                + "\t\n"
                + "\tpU.ps." + p + ".calcTotal_Vat();\n"
                + "\treturn false;\n"
                + "\t\n"
                + "};\n"
                + " pU.ps." + p + ".resetform=function()\n"
                + "{\n"
                + "\t//alert('called');\n"
                + "\t$(\" .item\",$(\"#" + p + "SalesItems\")).remove();\n"
                + "\t$$('" + p + "Total').value=\"\";\n"
                + "  $$('" + p + "Paid').value=\"0\";\n"
                + "   $$('" + p + "BatchRefNo').value='';\n"
                + "   $$('" + p + "ANotes').value='';\n"
                + "pU.ps." + p + ".addcartrow();"
                + "};\n"
                //sortcartitem()
                + " pU.ps." + p + ".sortcartitem=function()\n"
                + "{\n"
                + "//get number of children in SaleItems\n"
                + "\tvar obj= $(\"#" + p + "SalesItems\").find(\"tr\")\n"
                + "\tvar len=obj.length;\n"
                + "\tvar i=1;\n"
                + "      var $j=0;\n"
                + "\tfor(i=1;i<len;i++)//i=1 because of the tble header it self\n"
                + "\t{\n"
                + "\t\t$(obj[i]).children()[0].innerHTML=(i);\n"
                + "\t}\n"
                + "pU.ps." + p + ".activerow=$(obj[len-1]);"
                + "};\n"
                + "pU." + "ps." + p + ".addcartrow();\n"
                + "</script> \n");
    }

    // Doubles each backslash and each single quote so the value can sit inside a quoted SQL
    // literal. For example O'Neil\x becomes O''Neil\\x. A null value returns null, and only the
    // item notes pass through here.
    private static String escapeSqlText(String value) {
        if (value == null) {
            return null;
        }
        return value.replace("\\", "\\\\").replace("'", "''");
    }

    // Returns a fixed description string for the servlet container.
    @Override
    public String getServletInfo() {
        return "Servlet/Page Sales_JournalWrite";
    }
}
