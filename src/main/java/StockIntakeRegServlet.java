/*
 * Registers a stock intake, a batch of products received from a supplier into a warehouse, with
 * one servlet that both renders the entry form and processes its submission. processRequest
 * chooses the mode from rpMode. The default mode builds the form HTML and its client script. Modes
 * 4 and 5 check the posted header fields, write one stockintakes_b batch row and one stockintakes
 * row per cart line, then adjust or create the matching stocks rows. They can also hand off to the
 * supplier-journal and payment-voucher pages before issuing the commit. The client script packs
 * the cart into the hidden ItemsData field as five lines per item, which is the layout the write
 * path reads back.
 */
import java.sql.SQLException;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Maps both the plain path and the .jsp path to this servlet. The form's action and its mode-4
 * post both target StockIntakeReg.jsp, so both names must stay mapped.
 */
@WebServlet(
        name = "StockIntakeReg",
        urlPatterns = {"/StockIntakeReg", "/StockIntakeReg.jsp"}
)
public class StockIntakeRegServlet extends BankedCashServlet {

    // Dispatches on the integer rpMode parameter. Any value other than 1 to 5 renders the form, 4
    // and 5 run the same write path, and 1 to 3 produce no output of their own. Whatever branch
    // runs, the StringBuilder w collects the body and renderResponse sends it at the end. A failed
    // write therefore still reaches appendReply and renderResponse.
    @Override
    public void processRequest(HttpServletRequest request,HttpServletResponse response, MySqlDatabase db, UserContext ctx) {
        renderPage(request,response,ctx,db);
        //routine checks
        hasAnyModuleAccess(request, ctx, db, "90,91", true); //at least one of the feature must pass

        // Every element id and the client namespace pU.ps.<scriptname> are built from scriptname.
        // The server-rendered markup and the generated script must use the same value to find each
        // other.
        String scriptname = getScriptName(request);
        StringBuilder w = new StringBuilder();
        int i = getIntParam(request,"rpMode");
        switch (i) {
            default:
                // The form is registered with a hidden rpMode of 4, so submitting it comes back to
                // this servlet through the write branch. The reset, validation, confirmation and
                // print hooks name functions that renderScripts defines under pU.ps.<scriptname>.
                // Renaming any of them means changing both places.
                writeDataEntryForm(w,ctx, scriptname, "rpMode","4","onpostformreset","pU.ps."+scriptname+".resetform" ,"action","StockIntakeReg.jsp","validator","pU.ps."+scriptname+".Validate","confirmmessage","pU.ps."+scriptname+".confirmmessage","printpophandler","pU.ps."+scriptname+".callprint");
                // ctx.passwordReset chooses only the layout: true gives a three-panel collapsible
                // accordion, false a two-column grid. Both layouts emit the same five sections.
                // The grid places the item search beside the totals rather than under the cart.
                if (ctx.passwordReset) {
                    // Opens the accordion and its first panel, which starts expanded ("collapse
                    // in") and holds the supply details and batch fields. The panel ids and
                    // data-parent targets all derive from scriptname, so the collapse toggles
                    // address this form's panels only.
                    appendString(w,"<div class=\"panel-group\" id=\""+scriptname+"accordion\" role=\"tablist\" aria-multiselectable=\"true\">" +
                            "<div class=\"panel panel-default\">" +
                            "    <div class=\"panel-heading\" role=\"tab\" id=\""+scriptname+"headingOne\">" +
                            "<h4 class=\"panel-title\">" +
                            "<a  class=\"noaclickevent\" role=\"button\" data-toggle=\"collapse\" data-parent=\"#"+scriptname+"accordion\" href=\"#"+scriptname+"collapseOne\" aria-expanded=\"true\" aria-controls=\""+scriptname+"collapseOne\">" +
                            "          "+translateLabel(ctx, "Supply Info")+"</a>" +
                            "</h4>" +
                            "    </div>" +
                            "    <div id=\""+scriptname+"collapseOne\" class=\"panel-collapse collapse in\" role=\"tabpanel\" aria-labelledby=\""+scriptname+"headingOne\">" +
                            "<div class=\"panel-body\">");
                    renderPurchaseDetails(request,w,ctx,db,scriptname);
                    renderBatchSection(request,w,ctx,db,scriptname);
                    // Closes the first panel and opens the second one, which starts collapsed and
                    // holds the cart table and the item search.
                    appendString(w,"</div>"+
                            "    </div>"+
                            "</div>"+
                            "<div class=\"panel panel-default\">"+
                            "    <div class=\"panel-heading\" role=\"tab\" id=\""+scriptname+"headingTwo\">"+
                            "<h4 class=\"panel-title\">"+
                            "<a class=\"collapsed noaclickevent\" role=\"button\" data-toggle=\"collapse\" data-parent=\"#"+scriptname+"accordion\" href=\"#"+scriptname+"collapseTwo\" aria-expanded=\"false\" aria-controls=\""+scriptname+"collapseTwo\">"+
                            "          "+translateLabel(ctx, "Items in cart")+"</a>"+
                            "</h4>"+
                            "    </div>"+
                            "    <div id=\""+scriptname+"collapseTwo\" class=\"panel-collapse collapse\" role=\"tabpanel\" aria-labelledby=\""+scriptname+"headingTwo\">"+
                            "<div class=\"panel-body\">");
                    // renderItemsTable emits an empty tbody. Cart rows are created on the client
                    // by addcartrow, which the script calls once at load.
                    renderItemsTable(request,w,ctx,db,scriptname);

                    appendString(w,"<hr class=\"clear\" width=\"100%\"/>");
                    renderItemSearch(request,w,ctx,db,scriptname);


                    // Closes the cart panel and opens the third panel, collapsed, for the totals
                    // and payment fields.
                    appendString(w,"</div>"+
                            "    </div>"+
                            "</div>"+
                            "<div class=\"panel panel-default\" >"+
                            "    <div class=\"panel-heading\" role=\"tab\" id=\""+scriptname+"headingThree\">"+
                            "<h4 class=\"panel-title\">"+
                            "<a class=\"collapsed noaclickevent\" role=\"button\" data-toggle=\"collapse\" data-parent=\"#"+scriptname+"accordion\" href=\"#"+scriptname+"collapseThree\" aria-expanded=\"false\" aria-controls=\""+scriptname+"collapseThree\">"+
                            "          "+translateLabel(ctx, "Totals and Payment Info")+"</a>"+
                            "</h4>"+
                            "    </div>"+
                            "    <div id=\""+scriptname+"collapseThree\" class=\"panel-collapse collapse\" role=\"tabpanel\" aria-labelledby=\""+scriptname+"headingThree\">"+
                            "<div class=\"panel-body padding-lr-20\">");

                    renderTotalsSection(request,w,ctx,db,scriptname);

                    // The four closing divs balance the panel-body, collapse, panel and accordion
                    // wrappers opened for the last panel.
                    appendString(w,"</div>"+
                            "    </div>"+
                            "</div>"+
                            "</div>");
                } else {
                    // Grid layout: each pair of sections shares a row as two half-width columns,
                    // with horizontal rules between the rows.
                    appendString(w,"<div class=\"col-sm-6\" >");
                    renderPurchaseDetails(request,w,ctx,db,scriptname);
                    appendString(w,"</div>");
                    appendString(w,"<div class=\"col-sm-6\" >");
                    renderBatchSection(request,w,ctx,db,scriptname);
                    appendString(w,"</div>");
                    appendString(w,"<hr class=\"clear\" width=\"100%\"/>");
                    renderItemsTable(request,w,ctx,db,scriptname);
                    appendString(w,"<hr class=\"clear\" width=\"100%\"/>");
                    appendString(w,"<div class=\"col-sm-6 padding-lr-20\" >");
                    renderTotalsSection(request,w,ctx,db,scriptname);
                    appendString(w,"</div>");
                    appendString(w,"<div class=\"col-sm-6 padding-lr-20\" >");
                    renderItemSearch(request,w,ctx,db,scriptname);
                    appendString(w,"</div>");
                }
                // The script must come after the markup. At load it looks up elements such as the
                // CSV file input by id, attaches listeners straight away and appends the first
                // cart row.
                renderScripts(request,w,ctx,db,scriptname);
                writeDefaultFormControls(w,ctx,scriptname);
                break;
            // Modes 1 to 3 write nothing; the request still reaches renderResponse with an empty
            // body.
            case 1:
                break;
            case 2:
                break;
            case 3:

                break;
            case 4: //Write
            case 5:

                // When the request carries a true CalledFromAnotherModule attribute,
                // loadConfiguration is skipped. A missing attribute leaves the flag false, so the
                // configuration is loaded.
                boolean callingTransactionFilter = false;
                if (isNotNull(request.getAttribute("CalledFromAnotherModule"))) {
                    callingTransactionFilter = isTrueObject(request.getAttribute("CalledFromAnotherModule"));
                }

                // transaction collects the fragment returned to the client and is filled only
                // after the commit. If any earlier step throws it stays empty, and the empty
                // string is still passed to appendReply.
                StringBuilder transaction = new StringBuilder();
                try {
                    if (!callingTransactionFilter) {
                        loadConfiguration(request, db, ctx);
                    }


                    //Add Limitation
                    String tableName = "`stockintakes_b`";
                    // enforceEntryLimit runs before any field is read. If it throws, the request
                    // ends in the general catch before validation or any write.
                    enforceEntryLimit(db, ctx, tableName, translateLabel(ctx,"Stock Intake"));


                    int updateproduct;

                    // Only an exact value of 1, posted when the UpdateProduct checkbox is ticked,
                    // triggers the later update of product prices. A missing parameter gives 0.
                    if (isNotNullString(getParamText(request,"UpdateProduct"))) {
                        updateproduct = getAbsIntValue(request,"UpdateProduct");
                    } else {
                        updateproduct = 0;
                    }




                    String SupplierID = getHtmlEscapedParam(request,"SupplierID");
                    String WareHouseID = getHtmlEscapedParam(request,"WareHouseID");
                    String DatePurchased = getZonedDateParam(request,ctx,"DatePurchased");
                    int CurrencyID = getAbsIntValue(request,"Currency");
                    if (isBlankObject(CurrencyID)) {
                        throw new Exception("" +translateLabel(ctx,"Transaction currency  not provided") + "");
                    }
                    // SupplierAmount is the amount paid now, from the payment block.
                    // SupplierPurchase is the read-only cart total computed by the client. Both
                    // feed the credit-limit check, which runs before the server recomputes the
                    // total from the items.
                    double SupplierDebt = getAbsDoubleValue(request,"SupplierAmount");
                    double totalamount = getAbsDoubleValue(request,"SupplierPurchase");
                    String ANotes = getHtmlEscapedParam(request,"ANotes");
                    double ToGCRate = getAbsDoubleValue(request,"ToGCRate");

                    String BatchRefNo = getHtmlEscapedParam(request,"BatchRefNo");
                    // An empty batch reference is replaced by a generated one: a zone-adjusted
                    // date prefix formatted as yyyyMMdd/, a slice of the current seconds count and
                    // the user id. A supplied reference is kept and must pass the uniqueness check
                    // below.
                    if(isBlank(BatchRefNo))
                    {
                        BatchRefNo=formatWithPattern(ctx.timeZoneOffset,"yyyyMMdd/") + substringRange(nowSeconds() + "",6,10) + "/" + ctx.getUserId();
                    }

                    // The required-field checks run in this order and stop at the first failure,
                    // so only one message is shown. ToGCRate converts amounts in the transaction
                    // currency to the office location's currency and is multiplied into every
                    // base-currency figure below.
                    if (isBlankObject(ToGCRate)) {
                        throwException(""+translateLabel(ctx,"Conversion rate from Transaction\'s Currency to") + " " + translateLabel(ctx,ctx.getOfficeLocationLabel()) + " " + translateLabel(ctx,"Currency  not provided") + "");
                    }
                    if (isBlank(SupplierID)) {
                        throwException(""+translateLabel(ctx,"Supplier not selected")+"");
                    }
                    if (isBlank(DatePurchased)) {
                        throwException(""+translateLabel(ctx,"Date Purchased not provided")+"");
                    }
                    if (isBlank(WareHouseID) ) {
                        throwException(""+translateLabel(ctx,"WareHouse not selected")+"");
                    }

                    // Accumulators for the item loop. TotalAmount sums quantity times unit cost in
                    // the transaction currency. The g* and t* variables hold the current line, and
                    // after the loop they keep the last line's product id and notes for the
                    // single-item message.
                    double TotalAmount = 0.0d;
                    double gqty = 0.0d;
                    double gUnitCostPrice = 0.0d;
                    double gUnitSellingPrice = 0.0d;
                    int tPID = 0;
                    String tbarcode = "";
                    QueryResult gsqlr = null;

                    // Users without access id 90 may only receive into a warehouse whose
                    // LocationID equals their own location. Users with that id skip the lookup
                    // entirely.
                    if (!ctx.hasAccessId(90)) {
                        gsqlr = db.query("select `LocationID` from `warehouses` where `ID`='" + WareHouseID + "'");
                        gsqlr.next();
                        if (gsqlr.getInt("LocationID") != ctx.getLocationId()) {
                            throwException(""+translateLabel(ctx,"Selected") + " " + translateLabel(ctx,ctx.getWareHouseLabel()) + " " + translateLabel(ctx,"is not in your") + " " + translateLabel(ctx,ctx.getOfficeLocationLabel()) + "");
                        }
                        gsqlr.close();
                    }

                    // Runs only when the setting equals 1. The supplier's current balance plus the
                    // unpaid part of this purchase must not exceed CreditLimit. Example: balance
                    // 300, purchase 500, paid 100 and limit 600 give 500 - 100 + 300 = 700, which
                    // is over 600, so the request is refused. Paying 200 instead gives 600, which
                    // passes because the comparison is strictly greater than.
                    if(ctx.getSettingInt("EnforceSupplierCreditLimitation")==1)
                    {
                        QueryResult rs=  db.query(" select `ID`,`SCurrentBal`,`CreditLimit` from `suppliers`  where  `ID`='" + SupplierID + "'");
                        // A missing supplier row is reported, showing the SupplierID as given,
                        // before rs.next() is attempted.
                        if(db.rowCount(rs)<1)
                        {
                            throwException(""+ctx.getSupplierLabel()+" Account Not Found for ID:"+SupplierID);
                        }
                        rs.next();
                        double credittotal=rs.getDouble("CreditLimit");
                        if(totalamount-SupplierDebt+rs.getDouble("SCurrentBal")> credittotal)
                        {
                            throw new Exception("" +translateLabel(ctx,"This transaction will exceed the") + " " + translateLabel(ctx,ctx.getSupplierLabel()) + " " + translateLabel(ctx,"credit limit of") + ":"+ ctx.getCurrencyName() + formatNumber(credittotal,2) + " " + translateLabel(ctx,"so cannot be proccessed") + "");
                        }
                    }


                    // This check runs before db.begin(), so a reused batch reference is refused
                    // without opening the transaction. The lookup uses the same BatchRefNo value
                    // that is inserted below.
                    if(db.query("select `ID_` from `stockintakes_b` where `BatchRefNo`='"+BatchRefNo+"'").next())
                    {
                        throw new Exception("" +translateLabel(ctx,"Batch/Reference/Invoice No") + ": " + BatchRefNo + " " + translateLabel(ctx,"has been used before for stock-intake, and cannot be reused again") + "");
                    }


                    /*Start of Transaction*/
                    db.begin();
                    // The header row is written first because its sequence id, read back as
                    // BatchID, goes into every item row. isProduction is always 0 here, an empty
                    // ANotes is stored as NULL, and both registration timestamps take the
                    // database's UTC time.
                    db.execute("INSERT INTO `stockintakes_b` (`ID_` ," +
                            "`BatchRefNo`," +
                            "`isProduction`," +
                            "`SupplierID` ," +
                            "`WareHouseID` ," +
                            "`DatePurchased` ," +
                            "`Currency` ," +
                            "`UserID` ," +
                            "`ANotes` ," +
                            "`DateRegistered` ," +
                            "`DateRegistered_` ," +
                            "`ToGCRate` )" +
                            "VALUES (" + "seq_next_val('stockintakes_b') ," +
                            "'" + BatchRefNo + "'," +
                            " 0, " +
                            " '" + SupplierID + "', " +
                            "'" + WareHouseID + "', " +
                            "'" + DatePurchased + "', " +
                            "'" + CurrencyID + "', " +
                            "" + ctx.getUserId() + ", " +
                            ((ANotes.isEmpty())?"NULL,":"'" + ANotes + "', ") +
                            "UTC_TIMESTAMP() , " +
                            "UTC_TIMESTAMP() , " +
                            "'" + ToGCRate + "' " +
                            ")");
                    // getLastSequenceInsertId pairs with the seq_next_val call in the insert
                    // above. The stocks insert further down lets the database assign ID and is
                    // read back with getLastInsertId instead.
                    int BatchID = db.getLastSequenceInsertId();
                    String CSVIRM = null;



                    int rowcount = 0;
                    String transappend = ""; //for names of single and special items
                    // ItemsData holds five lines per cart item, in the order the client Validate
                    // function builds them: product id, qty, unit cost, unit selling price, notes.
                    // Each notes line ends with an underscore, so the final line is never empty
                    // and trimming cannot drop it. removeTrailingChar with '_' is applied to that
                    // line. A line count that is not a multiple of five makes a rows[row + k]
                    // access throw, and the request ends in the general catch.
                    String[] rows = splitString("\n",trimString(getParamText(request,"ItemsData")));
                    int rllen = lengthOf(rows);
                    int row = 0;
                    for (row = 0; row < rllen; row += 5) { //#Multile of 5 for ProductID,Qty,UnitCostPrice,UnitSellingPrice,Notes

                        tPID = parseIntSafe(htmlEscape(rows[row]));
                        gqty = parseDoubleSafe((htmlEscape(rows[row + 1])));
                        gUnitCostPrice = parseDoubleSafe(htmlEscape(rows[row + 2]));
                        gUnitSellingPrice = parseDoubleSafe(htmlEscape(rows[row + 3]));
                        tbarcode = removeTrailingChar(htmlEscape(rows[row + 4]),'_');

                        // A product id or quantity of zero stops the whole batch. A zero unit cost
                        // is accepted and adds nothing to TotalAmount.
                        if (tPID == 0) {
                            throwException(""+translateLabel(ctx,"Product ID not given" )+"");
                        }
                        if (gqty == 0) {
                            throwException(""+ translateLabel(ctx,"Qty Purchased not provided for ProductID") + ": " + tPID + "");
                        }
                        TotalAmount += (gqty * gUnitCostPrice);

                        // stocksID starts at 0 so the intake row can be inserted before its stocks
                        // row is known. The real id is written back onto the intake row after the
                        // stocks row is updated or created.
                        int stocksID = 0;

                        db.execute("INSERT INTO `stockintakes` (`ID` ," +
                                "`BatchID`," +
                                "`ProductID` ," +
                                "`StockID` ," +
                                "`Notes`," +
                                "`Qty` ," +
                                "`UnitCostPrice` ," +
                                "`SellingPrice` )" +
                                "VALUES (" + "seq_next_val('stockintakes') ," +
                                "'" + BatchID + "'," +
                                "'" + tPID + "', " +
                                "" + stocksID + ", " +
                                "'" + tbarcode + "'," +
                                "" + gqty + ", " +
                                "" + gUnitCostPrice + ", " +
                                "" + gUnitSellingPrice + " " +
                                ")");
                        int LastSID = db.getLastSequenceInsertId();
                        rowcount++;
                        // LastSID, the new intake row's id, serves as the journal reference and
                        // later as the stocks row's LastSID. createJournal receives the line value
                        // in the base currency. Example: 4 units at 12.50 with ToGCRate 2 give 4 ×
                        // 12.50 × 2 = 100.
                        AccountBasePage.createJournal(db, ctx, LastSID, 15, ((gqty * gUnitCostPrice) * ToGCRate), DatePurchased, "" + translate2(ctx,"Stock Intake") + " with ID:" + LastSID + " in BatchID:" + BatchID);

                        /*Update cost and selling price in Products*/
                        if (updateproduct == 1) {
                            // With UpdateProduct set, the product's default Price and CPrice are
                            // overwritten with this line's prices in the base currency. The client
                            // divides those defaults by the currency's rate when it fills a cart
                            // row, so they show again in the transaction currency.
                            db.execute("update `products` set `Price`='" + (gUnitSellingPrice * ToGCRate) + "' " +
                                    ",`CPrice`='" + (gUnitCostPrice * ToGCRate) + "' " +
                                    " where `ID`=" + tPID + "");
                        }

                        // The query runs before the UPDATE below. stocksr therefore still holds
                        // the quantity, cost, rate and currency from before this intake, which the
                        // valuation branches need.
                        QueryResult stocksr = db.query("select `ID`  ,`UnitCostPrice`,`ToGCRate`,`UnitsInStock`,`Currency` from `stocks` where `PID`=" + tPID + " and `WID`='" + WareHouseID + "'");
                        // Any exception in this try, including the explicit "No record found" for
                        // a blank ID, is treated as no stocks row existing for this product and
                        // warehouse. Control then falls to the insert in the catch.
                        try {
                            stocksr.next();
                            if (isBlank(stocksr.getString("ID"))) {
                                throwException("No record found");
                            } else {
                                stocksID = stocksr.getInt("ID");
                                // The row first takes the added quantity and this purchase's cost,
                                // selling price, currency and rate. The valuation setting below
                                // may then replace the cost, currency and rate.
                                db.execute("UPDATE `stocks` SET `UnitsInStock` = `UnitsInStock`+" + gqty + "," +
                                        "`UnitCostPrice` = " + gUnitCostPrice + "," +
                                        "`SellingPrice` = " + gUnitSellingPrice + "," +
                                        "`Currency` = '" + CurrencyID + "'," +
                                        "`ToGCRate` = " + ToGCRate + "," +
                                        "`LastSID` = " + LastSID + "," +
                                        "`LastStockDate` = '" + DatePurchased + "'," +
                                        "`SupplierID` = '" + SupplierID + "' " +
                                        " WHERE `ID` =" + stocksID + " ");
                                // Valuation is adjusted only when stock was on hand before this
                                // intake. With an old quantity of zero or less, the latest
                                // purchase cost stays.
                                if (stocksr.getDouble("UnitsInStock") > 0) {
                                    switch (ctx.getSettingInt("StockCostValuationMethod")) {
                                        case 1: //update cost price with weighted average value= ((oldcostprice*oldactualqty)+(newcostprice*newqty))/(newqty+oldactualqty)
                                            double oldcost = (stocksr.getDouble("UnitCostPrice") * stocksr.getDouble("ToGCRate"));

                                            double oldqty = stocksr.getDouble("UnitsInStock");
                                            double newcost = (gUnitCostPrice * ToGCRate);
                                            double newqty = gqty;
                                            // Old and new costs are combined in the base currency
                                            // and the result is divided by the new rate, because
                                            // the row now stores this purchase's ToGCRate.
                                            // Example: 10 old units at 6 with rate 1 (base 6) and
                                            // 30 new units at 2 with rate 2 (base 4) give (60 +
                                            // 120) / 40 = 4.5 base, stored as 4.5 / 2 = 2.25.
                                            double newCostPrice = ((oldcost * oldqty) + (newcost * newqty)) / (newqty + oldqty) / ToGCRate;
                                            db.execute("UPDATE `stocks` SET `UnitCostPrice` = " + newCostPrice + "" +
                                                    " WHERE `ID` =" + stocksID + " ");
                                            break;
                                        case 2: //use earliest
                                            // Writes back the cost, currency and rate read before
                                            // the update. This undoes the first UPDATE's changes
                                            // to those three columns but keeps the added quantity
                                            // and the new selling price. Setting values other than
                                            // 1 and 2 leave this purchase's cost in place.
                                            db.execute("UPDATE `stocks` SET `UnitCostPrice` = " + stocksr.getDouble("UnitCostPrice") + "" +
                                                    ",`Currency` = '" + stocksr.getInt("Currency") + "'" +
                                                    ",`ToGCRate` = " + stocksr.getDouble("ToGCRate") + "" +
                                                    " WHERE `ID` =" + stocksID + " ");
                                    }
                                }


                            }
                        } catch (Exception ex) //create a new stock record
                        {
                            // A new stocks row starts with this line's quantity and prices. It
                            // also gets the same currency, rate, last intake, date and supplier
                            // fields that the update branch sets.
                            db.execute("INSERT INTO `stocks` ( " +
                                    "`ID` , " +
                                    "`PID` , " +
                                    "`WID` , " +
                                    "`UnitsInStock` , " +
                                    "`UnitCostPrice` , " +
                                    "`SellingPrice` , " +
                                    "`Currency` , " +
                                    "`ToGCRate` , " +
                                    "`LastSID` , " +
                                    "`LastStockDate` , " +
                                    "`SupplierID` " +
                                    ") VALUES ( " +
                                    "NULL , " +
                                    "'" + tPID + "', " +
                                    "'" + WareHouseID + "', " +
                                    "" + gqty + ", " +
                                    "" + gUnitCostPrice + ", " +
                                    "" + gUnitSellingPrice + ", " +
                                    "'" + CurrencyID + "', " +
                                    "" + ToGCRate + ", " +
                                    "" + LastSID + ", " +
                                    "'" + DatePurchased + "', " +
                                    "'" + SupplierID + "' " +
                                    " )");
                            // The insert passes NULL for ID so the database assigns it, which is
                            // why getLastInsertId is used here rather than the sequence call.
                            stocksID = db.getLastInsertId();

                            // Sync reorder level between products and the new stocks record

                            db.execute("update `stocks`,`products` set `stocks`.`ReOderLevel`=`products`.`ReOderLevel` where `stocks`.`PID`=`products`.`ID` and `stocks`.`ID`=" + stocksID + "");
                        }
                        // After either branch stocksID holds the id of the stocks row, and it
                        // replaces the 0 stored on the intake row.
                        db.execute("UPDATE `stockintakes` SET `StockID` = " + stocksID + " WHERE `ID` =" + LastSID + " ");

                        if (CSVIRM == null) {
                            CSVIRM = ""+LastSID;
                        } else {
                            CSVIRM+="," + LastSID;
                        }
                        stocksr.close();
                    } //END
                    // For a batch of exactly one line, the product name and that line's notes,
                    // left in tPID and tbarcode by the loop, go into transappend. transappend is
                    // added to every later remark, log entry and message. Larger batches leave it
                    // empty.
                    if (rowcount == 1) {
                        //! get product names
                        QueryResult infosqlr = db.query("select `Name` from `products`  where `ID`=" + tPID + "");
                        infosqlr.next();
                        transappend = ", " + infosqlr.getString("Name") + " " + tbarcode;
                    }

                    // Compares whole-number parts only, and rejects only a client total below the
                    // server's sum. Example: client 99.90 against server 100.20 compares 99 with
                    // 100 and is refused. Client 100.10 against server 100.90 compares 100 with
                    // 100 and passes.
                    if (((int) totalamount) < ((int) TotalAmount)) {
                        throwException("Invalid Calculation on client side: " + ((int) totalamount) + " instead of: " + ((int) TotalAmount));
                    }

                    //Update SuppliersTransDate

                    db.execute("UPDATE `suppliers` SET `LastTransDate` = UTC_DATE() WHERE `ID` ='" + SupplierID + "'  ");


                    //  Journal for stock intake
                    if ((TotalAmount) > 0 && ctx.hasAccessId(109)) {
                        // The supplier journal page is called in-process. Its inputs go in as
                        // request attributes, its output goes to a CapturingResponse wrapper
                        // instead of straight to response, and its result comes back in the
                        // TransactionSuccess attribute. It runs only with a positive total and
                        // access id 109. Amount is the cart total in the transaction currency.
                        request.setAttribute("Amount", TotalAmount  );
                        request.setAttribute("Remarks", "" + translate2(ctx,"Goods purchased stock-intake Batch/Ref-No") + ":" + BatchRefNo + transappend);
                        request.setAttribute("Type", "1");
                        request.setAttribute("Date",convertDateFromZone(ctx.timeZoneOffset,DatePurchased,""));
                        // TransactionCommit stays false during the nested writes and is set back
                        // to true only after both of them, before this method's own commit.
                        request.setAttribute("TransactionCommit", false);
                        debugLog(ctx,"calling Credit journal");
                        dispatchPage(request,new CapturingResponse(response),db,ctx,"/Supp_JournalWrite.jsp", SuppJournalWrite.class);
                        boolean TransactionSuccess = isTrueObject(request.getAttribute("TransactionSuccess"));
                        if (!TransactionSuccess) {
                            throwException(""+translateLabel(ctx,"Transfered execution for credit journal failed -- " + ctx.getError()) + "");
                        }
                        debugLog(ctx,"Transaction Status:" + TransactionSuccess);
                    }
                    // A payment voucher is written only when the box was ticked (value 1),
                    // something was paid and the user has access id 157. That is the same id that
                    // decides whether renderTotalsSection shows the box. The receiver text names
                    // the supplier id, and the payer and approver are both the current user.
                    if (getAbsIntValue(request,"WritePaymentVoucher") == 1 && SupplierDebt > 0 && ctx.hasAccessId(157)) {
                        request.setAttribute("ReceiverType", "0");
                        request.setAttribute("Amount", SupplierDebt);
                        request.setAttribute("Receiver", "" + ctx.getSupplierLabel() + " ID:" + SupplierID + "");
                        request.setAttribute("PaymentMadeBy", "" + ctx.getFirstAndLastName() + "");
                        request.setAttribute("PaymentApprovedBy", "" + ctx.getFirstAndLastName() + "");
                        request.setAttribute("Purpose", "" + translate2(ctx,"Money paid for stock-intake Batch/Ref-No") + ":" + BatchRefNo + transappend);
                        request.setAttribute("Date", convertDateFromZone(ctx.timeZoneOffset,DatePurchased,""));
                        debugLog(ctx,"calling payment voucher");
                        request.setAttribute("TransactionCommit", false);
                        dispatchPage(request,new CapturingResponse(response),db,ctx,"/PVoucher_Write.jsp", PVoucherWriteServlet.class);
                        boolean TransactionSuccess = isTrueObject(request.getAttribute("TransactionSuccess"));
                        if (!TransactionSuccess) {
                            throwException(""+translateLabel(ctx,"Transfered execution for Payment Voucher failed -- " + ctx.getError()) + "");
                        }
                        debugLog(ctx,"Transaction Status:" + TransactionSuccess);
                    }
                    request.setAttribute("TransactionCommit", true);


                    // If commit returns false, throwError raises db.getLastError(), and the
                    // activity log, notification and success message below are skipped.
                    logSubmission(request,db,ctx);
                    if(!db.commit())
                    {
                        throwError(db.getLastError());
                    }

                    // Logging, notification and the success message happen only after a successful
                    // commit. notifyUsers gets category 10 and the same text as the activity log.
                    logActivity(request,ctx, db, "" + translate2(ctx,"Registered") + " " + translate2(ctx,"stock") + " " + translate2(ctx,"intake") + " " + translate2(ctx,"with") + " " + translate2(ctx,"Batch/Ref-No") + ":" + BatchRefNo + transappend + "");
                    notifyUsers(ctx,db, 10, "" + translate2(ctx,"Registered") + " " + translate2(ctx,"stock") + " " + translate2(ctx,"intake") + " " + translate2(ctx,"with") + " " + translate2(ctx,"Batch/Ref-No") + ":" + BatchRefNo + transappend + "");

                    ctx.setMessage(""+translateLabel(ctx,"Registered stock-intake with Batch/Ref-No") + ":" + BatchRefNo + transappend);



                    //return in struct
                    transaction.append("<TransactionID ");
                    // The TransactionID element carries the batch reference, a display description
                    // and the batch id as val. callprint, registered as the form's print handler,
                    // takes a batch id and description to open StockIntakePrinter.jsp.
                    transaction.append("BatchRefNo=\"" + BatchRefNo + "\" ");
                    transaction.append("tdesc=\"Stock-Intakes - " + BatchRefNo + "\" ");
                    transaction.append("val=\"" + BatchID + "\" ");
                    transaction.append(" />");
                    //return updated supplier balances
                    String LastUpdate = getParamString(request,"LastUpdate");
                    if (!LastUpdate.matches("\\d+(\\.\\d+)?")) {
                        LastUpdate = "";
                    }
                    QueryResult rs = db.query("SELECT `ID`,`LastTransDate`,`SCurrentBal`,`CreditLimit` FROM `suppliers` where  `LastUpdate`>=" + (LastUpdate.isEmpty()?"CURRENT_TIMESTAMP":"FROM_UNIXTIME(" + LastUpdate + ")"));
                    while (rs.next()) {
                        transaction.append("<USU I=\"" + rs.getString("ID") + "\" "
                                + "LD=\"" + rs.getString("LastTransDate") + "\" "
                                + "CB=\"" + ctx.getCurrencyHtmlEntity() + " " + formatNumber(rs.getDouble("SCurrentBal"),2) + "\" "
                                + "CL=\"" + ctx.getCurrencyHtmlEntity() + " " + formatNumber(rs.getDouble("CreditLimit"),2) + "\" "
                                + "IDC=\"" + ((rs.getDouble("SCurrentBal") < 0)?"red":"green") + "\" />");
                    }
                    rs.close();


                } catch (SQLException ex) {

                    // SQL errors are passed to logSqlError together with the last executed query.
                    logSqlError(db.getLastQuery(), ex, ctx, getServletName());

                } catch (Exception ex) {
                    // Other exceptions, including the translated validation messages thrown above,
                    // end here. The message goes to ctx.setError and the stack trace to standard
                    // output.
                    ex.printStackTrace(System.out);
                    ctx.setError(ex.getMessage());
                } //end of catch sql exception from major try

                // Runs on success and on failure alike. On failure transaction is empty, or holds
                // only what was appended before the error.
                appendReply(w, ctx, transaction.toString());
                break;
        }




        // The page title is built from two translated labels, and the mode i goes along with the
        // collected output.
        renderResponse(request,response,db,ctx,translateLabel(ctx, "Register") + " " + translateLabel(ctx, "Stock-Intake"), w,i);
    }

    // Renders the add-to-cart controls. The barcode or product-id field sends its value to
    // selectsearchstockid on Enter or through the + button. Qty is pre-filled with 1 when the
    // BarcodeScanner setting is 1, while the client reset after each add reads
    // UserPreferences['BarcodeScanner']. The CSV input sits in a wrapper with id
    // csvfileinputlabel, which the script removes when the browser lacks the File API.
    protected void renderItemSearch(HttpServletRequest request,StringBuilder w, UserContext ctx, MySqlDatabase db,String scriptname)
    {
        writeFormGroupField(w,ctx,translateLabel(ctx,"Barcode") + " / " + ctx.getProductLabel() + "-ID","<div class=\"input-group\" >" +
                "     <input size=\"6\"  type=\"text\" id=\""+scriptname+"SearchStockID\"   onkeypress=\"doonenter(event,function(){pU.ps."+scriptname+".selectsearchstockid($$('"+scriptname+"SearchStockID'),$$('"+scriptname+"Qtyf')); return false;})\" />" +
                "<img src=\"res/img/scan.png\" style=\"height: 25px; vertical-align: middle;margin-left: 5px;margin-right: 5px;cursor: pointer;\" onclick=\"scanbrowser('"+scriptname+"SearchStockID')\"/>"+
                "     "+translateLabel(ctx,"Qty") + ": <input size=\"5\"  type=\"text\" id=\"" + scriptname + "Qtyf\" value=\"" + ((ctx.getSettingInt("BarcodeScanner")==1)?"1":"")+"\" class=\"numeric\"  />"
                + "<input type=\"button\"   value=\"+\" title=\"" + translateLabel(ctx,"Add to cart") + "\"  onclick=\"pU.ps." + scriptname + ".selectsearchstockid($$('" + scriptname + "SearchStockID'),$$('" + scriptname + "Qtyf')); return false;\"/>" +
                "</div>");
        appendString(w,"<div id=\""+scriptname+"csvfileinputlabel\">") ;
        appendString(w,"<div class=\"form-group no-margin-bottom\">" +translateLabel(ctx,"Load") + " " + ctx.getProductLabel() + "s " + translateLabel(ctx,"from a") + " CSV("+ctx.getProductLabel()+"-ID,Qty) "+ translateLabel(ctx, "file") + "</div>");
        appendString(w,"<div class=\"form-group\">"+
                "<input class=\"form-control\" type=\"file\" id=\""+scriptname+"csvfileinput\" />"+
                "</div>") ;
        appendString(w,"</div>");
        // UpdateProduct posts 1 when ticked and 0 otherwise. The initial-state argument is true
        // only when getMultiOfficeLocation() returns 0.
        renderCheckboxWithScript(w,ctx,"UpdateProduct","1","0",ctx.getMultiOfficeLocation()==0,"" + translateLabel(ctx,"Update default cost and selling price for the") + " " + ctx.getProductLabel() + "s",null,new String[]{});

    }
    // Emits the purchase date picker (required flag true), then the warehouse, currency and rate
    // pickers. The write path refuses a request that lacks a date, warehouse, currency or rate.
    protected void renderPurchaseDetails(HttpServletRequest request,StringBuilder w, UserContext ctx, MySqlDatabase db,String scriptname)
    {
        renderDateDropdown(w,ctx,"DatePurchased","","",translateLabel(ctx,"Date Purchased"),true);
        appendWarehousePicker(w,  ctx,  db,scriptname);
        appendCurrencyPicker(w,  ctx,  scriptname);
        appendToGcRate(w,  ctx,  scriptname);
    }
    // Batch reference input with id scriptname+BatchRefNo, a one-row remarks area capped at 250
    // characters, and the supplier picker. resetform clears the first two through these ids.
    protected void renderBatchSection(HttpServletRequest request,StringBuilder w, UserContext ctx, MySqlDatabase db,String scriptname)
    {
        renderTextInput(w,ctx,"BatchRefNo","",translateLabel(ctx,"Batch / Reference / Invoice No"),scriptname+"BatchRefNo");
        renderTextArea(w,ctx,"ANotes","",translateLabel(ctx,"Remarks"),null,false, "maxlength","250","rows","1","id",scriptname+"ANotes");
        appendSupplierPicker(w,  ctx,  db,scriptname);
    }

    // The header defines eight visible columns, but the rows built by addcartrow have eleven
    // cells. The last three (product id, row counter, markup percent) are hidden, and every script
    // that reads cells by index depends on this order.
    protected void renderItemsTable(HttpServletRequest request,StringBuilder w, UserContext ctx, MySqlDatabase db,String scriptname)
    {
        appendString(w,"<div  class=\"scrolldiv table-responsive\">"+
                "       <table class=\"table table-condensed table-striped SalesItems\"  id=\""+scriptname+"SalesItems\"  >"+
                "       \t<thead>" +
                "<tr>" +
                "<th>" +translateLabel(ctx,"S/N") + "</th>" +
                "<th>" +translateLabel(ctx,"Description") + "</th>" +
                "<th>" +translateLabel(ctx,"Notes") + "</th>" +
                "<th>" +translateLabel(ctx,"Qty") + "</th>" +
                "<th>" + translateLabel(ctx,"Unit Cost Price") + "</th>  " +
                "<th>" + translateLabel(ctx,"Unit Sell.Price") + "</th>  " +
                "<th>" +translateLabel(ctx,"Amount") + "</th>" +
                "<th></th>" +
                "</tr>" +
                "</thead>" +
                "<tbody>" +
                "</tbody>" +
                "</table>"+
                "</div>");
    }

    // The hidden Items and ItemsData fields are filled by Validate just before submit.
    // SupplierPurchase is read-only and shows the total kept by calcTotal_Vat under id
    // scriptname+Total.
    protected void renderTotalsSection(HttpServletRequest request,StringBuilder w, UserContext ctx, MySqlDatabase db,String scriptname)
    {
        renderHiddenField(w,ctx,"Items","",new String[]{"id",""+scriptname+"Items"});
        renderHiddenField(w,ctx,"ItemsData","",new String[]{"id",""+scriptname+"ItemsData"});
        appendString(w,"<div class=\"form-group no-margin-bottom\">" +translateLabel(ctx,"Value Of Goods Purchased") + "</div>");
        appendString(w,"<div class=\"form-group\">");
        renderCurrencyInput(w,ctx,"SupplierPurchase","0",ctx.getCurrencyHtmlEntity(),true,scriptname,new String[]{"id",""+scriptname+"Total","readonly","readonly"});
        appendString(w,"</div>");


        // The box is offered only with access id 157. The write path checks the same id before
        // creating a voucher.
        if(ctx.hasAccessId(157))
        {
            renderCheckboxWithScript(w,ctx,"WritePaymentVoucher","1","",false,"" + translateLabel(ctx,"Payment was made, write Payment-Voucher for the") + " " + ctx.getSupplierLabel() + "","if(this.checked) $('#"+scriptname+"paymentvoucherdiv').show(); else $('#"+scriptname+"paymentvoucherdiv').hide();",new String[]{});
        }

        // The payment block starts hidden and only the checkbox's onclick shows it. SupplierAmount
        // inside it, id scriptname+Paid, is reset to 0 by resetform.
        appendString(w,"<div id=\"" + scriptname + "paymentvoucherdiv\" style=\" display:none\">");
        appendString(w,"<div class=\"form-group no-margin-bottom\">" +translateLabel(ctx,"Amount Paid to "+ctx.getSupplierLabel()+"") + "</div>");
        appendString(w,"<div class=\"form-group\">");
        renderCurrencyInput(w,ctx,"SupplierAmount","0",ctx.getCurrencyHtmlEntity(),false,scriptname,new String[]{"id",""+scriptname+"Paid"});
        appendString(w,"</div>");
        // Cash (0) hides the bank section. Bank Transfer (1) or Cheque (2) shows it and scrolls it
        // into view.
        writeFormGroupField(w,ctx,translateLabel(ctx,"Mode of payment"),"<select  class=\"form-control\" id=\"" + scriptname + "Mode\"  val=\"0\" name=\"Mode\" onchange=\"if(this.value==0) $('#" + scriptname + "BankInfo').hide(); else $('#" + scriptname + "BankInfo').show().get(0).scrollIntoView();\" >" +
                "<option value=\"0\" selected=\" selected\">" +translateLabel(ctx,"Cash") + "</option>" +
                "<option value=\"1\">" +translateLabel(ctx,"Bank Transfer") + "</option>" +
                "<option value=\"2\">" +translateLabel(ctx,"Cheque") + "</option>" +
                "     </select>" +
                "");
        appendString(w,"<div id=\"" + scriptname + "BankInfo\" style=\"display:none;\">");
        renderPopupPickerWithoutValue(w,ctx,"bankaccountpicker","BankAccID",translateLabel(ctx,"Source Bank Account"),  new String[]{"id",""+scriptname+"BankAccID"});
        renderTextInput(w,ctx,"BankInfo","",translateLabel(ctx,"Bank / Transaction Info / Cheque No."),100);
        appendString(w,"</div>");
        writeFundPicker(w,  ctx,  db,  scriptname,   translateLabel(ctx,"Fund") ,   "24",    "41");

        appendString(w,"</div>");
    }

    //Scripts
    protected void renderScripts(HttpServletRequest request,StringBuilder w, UserContext ctx, MySqlDatabase db,String scriptname)
    {
        // The script registers its functions under pU.ps.<scriptname> and creates the shared
        // product picker only if pU has none yet. Cart rows carry pid and barcode attributes of
        // the form R_<value>. selectsearchstockiddata matches these so that a repeated scan adds
        // to an existing line's quantity instead of opening a new line. window.onfocus refocuses
        // the barcode field when the BarcodeScanner preference is 1 and the client is not the
        // mobile app.
        appendString(w,"<script type=\"text/javascript\">"); //begin javascript
        // Cart row cells by index: 0 serial number, 1 description and picker, 2 notes, 3 qty input
        // with measure span, 4 unit cost, 5 unit selling price, 6 line total, 7 delete link, 8
        // product id, 9 row counter, 10 markup percent. Validate skips rows whose cell 8 is empty,
        // which excludes the trailing blank row. For each filled row it emits five lines, with the
        // notes line ending in an underscore.
        StringBuilder js = new StringBuilder();
        // editQtyPrice sets the line total to qty times cost. When the cost itself changed and the
        // markup is positive, it also sets the selling price to cost plus that percentage: cost 80
        // with markup 25 gives 80 + 0.25 × 80 = 100. Prices from the picker or Prod_PopJS.jsp are
        // divided by the chosen currency's togcrate, so 500 at rate 250 shows as 2. The CSV loader
        // reads id,qty per line and strips only the first space and first double quote of each
        // field. It skips lines that throw or hold a non-positive value.
        js.append("if(!pU[\"productpicker\"])"
                + "        {"
                + "        pU.create_productpicker();\n"
                + "        }  pU.ps."+scriptname+".focusneeder=function(){"
                + "  if(!pU.AppClientMobile && $$('"+scriptname+"SearchStockID') && UserPreferences['BarcodeScanner']=='1') $$('"+scriptname+"SearchStockID').focus();\n"
                + "};\n"
                + "  pU.ps."+scriptname+".focusneeder2=function(){"
                + " pU.ps."+scriptname+".focusneeder();\n"
                + "};\n"
                + "    window.onfocus = function () { \n"
                + "      if(pU.ps." + scriptname + ") pU.ps." + scriptname + ".focusneeder();\n"
                + "      };\n"

                + "   pU.ps." + scriptname + ".readSingleFile=function(evt) {\n"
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
                + "pU.ps." + scriptname + ".loadstockfromproductidcsv(contents);\n"

                + "      }\n"
                + "     r.readAsText(f);\n"
                + "    } \n"
                + "  }\n"
                + "// Check for the various File API support.\n"
                + "if (window.File && window.FileReader && window.FileList && window.Blob) {\n"
                + "\t    document.getElementById('" + scriptname + "csvfileinput').addEventListener('change', pU.ps." + scriptname + ".readSingleFile, false);\n"
                + "} else {\n"
                + "$('#" + scriptname + "csvfileinputlabel').remove();"
                + "};\n"
                + "pU.ps." + scriptname + ".activerow=null;\n"
                + "\t  pU.ps." + scriptname + ".confirmmessage=function()\n"
                + "{\n"
                + "   var " + scriptname + "labela='" + translateLabel(ctx,"Stock-Intake") + "';\n"
                + " return '" + translateLabel(ctx,"About to execute") + " '+" + scriptname + "labela+' " + translateLabel(ctx,"Transaction of Amount") + ": '+getcomboattr($$('" + scriptname + "CurrencyID'),'valuesymbol')+' '+$$$('" + scriptname + "Total')"
                + "+'<br/> " + "" + translateLabel(ctx,"from") + " " + translateLabel(ctx,ctx.getSupplierLabel()) + ":<br/> ID: '"
                + "+$$$('" + scriptname + "SupplierID')+'<br/>'"
                + "+$('#" + scriptname + "SupplierID').parents('.contol-holder').eq(0).find('.keyname').eq(0).text()+'<br/>" + translateLabel(ctx,"SHOULD I CONTINUE") + "?';"
                + "};\n"
                + " pU.ps." + scriptname + ".Validate=function()\n"
                + "{\n"
                + "\tif ($$$('" + scriptname + "SupplierID')==\"\" ) {alert('" + translateLabel(ctx,"Select the") + " " + translateLabel(ctx,ctx.getSupplierLabel()) + "');return false;}\n"
                + "\tif ($$$('" + scriptname + "WareHouseID')==\"\" ) {alert('" + translateLabel(ctx,"Select the") + " " + translateLabel(ctx,ctx.getWareHouseLabel()) + "');return false;}\n"
                + "\t\n"
                + "\tvar items=  $(\"#" + scriptname + "SalesItems\").find(\"tr\")\n"
                + "\tvar len=items.length;\n"
                + "\tvar itemsdata=\"\";\n"
                + "\tvar i=1;\n"

                + "\tfor(i=1;i<len;i++)//i=1 because of the table header it self\n"
                + "\t{\n"
                + "\t\tvar sitem=$(items[i]).children();\n"
                + "      if(sitem[8].innerHTML=='') continue;\n"

                + "\t\tif(itemsdata!=\"\") itemsdata+=\"\\n\";//new line\n"
                + "\t\titemsdata+=\"\" + sitem[8].innerHTML+\"\\n\";"                                     + //ProductID for 8
                "\t\titemsdata+=\"\" + $(sitem[3]).children().eq(0).val() +\"\\n\";" + //Qty for 3
                "\t\titemsdata+=\"\" + filter($(sitem[4]).children().eq(0).val())+\"\\n\";"                  + //UnitCostPrice for 4
                "\t\titemsdata+=\"\" + filter($(sitem[5]).children().eq(0).val())+\"\\n\";"                    + //UnitSellingPrice for 5
                "\t\titemsdata+=\"\" + $(sitem[2]).children().eq(0).val()+\"_\";"                         + //Notes for 2
                "\t}\n"
                + "$$('" + scriptname + "Items').value=(len-1);"
                + "$$('" + scriptname + "ItemsData').value=itemsdata;"
                + "if(itemsdata=='') {alert('" + translateLabel(ctx,"the cart is empty") + "'); return false;}"
                + "return true;"
                + "}\n"

                + " pU.ps." + scriptname + ".callprint=function(BatchID,tdesc)\n"
                + "{\n"
                + "\tif(!pU.isbhtml) pU.load_atag_url(\"StockIntakePrinter.jsp?BatchID=\"+BatchID,tdesc);\n"
                + "}\n"

                + " pU.ps." + scriptname + ".editQtyPrice=function(ele,domarkup)\n"
                + "{\n"
                + " var actrowc=$(ele).parent().parent().children('td');\n"
                + " var tqty=$(actrowc[3]).children().eq(0).val();"
                + "actrowc[6].innerHTML= getcomboattr($$('" + scriptname + "CurrencyID'),'valuesymbol')+' '+format( tqty*filter($(actrowc[4]).children().eq(0).val())) ;//Total\n"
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
                + "\tpU.ps." + scriptname + ".calcTotal_Vat(true);\n"
                + "}\n"
                + "pU.ps." + scriptname + ".showItemSelector=function(td)\n"
                + "{\n"
                + "pU.ps." + scriptname + ".activerow=$(td).parent();"
                + "pU.productpicker.dpDiv.find('.productpoptable input.filter').eq(1).val('').keyup();"
                + "pU.productpicker.setCurrentinstance_Show($(td).children('input').eq(0));"
                + "pU.productpicker.dpDiv.find('.productpoptable input.filter').eq(1).focus();"
                + "};\n"

                + " pU.ps." + scriptname + ".loadstockfromproductidcsv=function(csvdata)"
                + "{\n"
                + "var   datarow=csvdata.split('\\n');\n"
                + "var  tlen=datarow.length;\n"
                + " var i=0;\n"
                + "for(i=0;i<tlen;i++)\n"
                + "{\n"
                + "   try{\n"
                + "if (datarow[i]=='') continue;"
                + "      var datac=datarow[i].split(',');\n"
                + "datac[0]=datac[0].replace(' ','');\n"
                + "datac[0]=datac[0].replace('\"','');\n"
                + "datac[1]=datac[1].replace(' ','');\n"
                + "datac[1]=datac[1].replace('\"','');\n"
                + "if(datac[0]!='' && datac[0]>0 && datac[1]!='' && datac[1]>0) pU.ps." + scriptname + ".selectsearchstockiddata(datac[0],datac[1]);\n"
                + "  }catch(exception){\n"
                + "   }\n"
                + "}\n"
                + "};\n"

                + " pU.ps." + scriptname + ".selectsearchstockid=function(ele,qty)"
                + "{\n"
                + "var dat=filterAlphaNumeric(ele.value);\n"
                + "dat=dat.toUpperCase();"

                + " if(dat=='') {ele.focus();return;}"

                + "pU.ps." + scriptname + ".selectsearchstockiddata(dat,qty.value);\n"

                + "if(UserPreferences['BarcodeScanner']=='1')qty.value='1'; else qty.value='';\n"
                + "ele.value='';\n"
                + "ele.focus();\n"
                + "};\n"
                + " pU.ps." + scriptname + ".selectsearchstockiddata=function(dat,qty)"
                + "{\n"
                + "var exists=$(\"tr[pid='R_\"+dat+\"']\",$('#" + scriptname + "SalesItems'));"
                + "if(exists.length==0) "
                + "exists=$(\"tr[barcode='R_\"+dat+\"']\",$('#" + scriptname + "SalesItems'));"
                + "if(exists.length>0) "
                + "{"
                + "  var qtyedito=exists.eq(0).children('td').eq(3).children().eq(0);"
                + "    qtyedito.val( (qtyedito.val()*1) + (qty*1) );"
                + " qtyedito.change();"
                + "} "
                + "else{"
                + "pU.ps." + scriptname + ".activerow.children('td').eq(3).children().eq(0).val(qty);"
                + "  var item=$('tr.R_'+dat,$('#productpopcontents'));"
                + "if(item.length>0) "
                + "{"
                + "pU.ps." + scriptname + ".updatecart(null,item);"
                + "} "
                + "else{"
                + "var itemrow=pU.ps." + scriptname + ".activerow;"
                + "itemrow.children('td').eq(1).html(\"<i class='fa fa-refresh fa-spin'/> " + translateLabel(ctx,"Loading") + "...\");"
                + "itemrow.children('td').eq(8).text(dat);\n"
                + "$.ajax({"
                + "    type: 'GET',"
                + "   dataType :'xml',"
                + "     url: 'Prod_PopJS.jsp?rpMode=2&BarcodePID='+dat,"
                + "     success: function(data, textStatus)"
                + "{"
                + " var Result = data.getElementsByTagName('Result').item(0);"
                + "if(Result==null){ "
                + "itemrow.children('td').eq(1).html(\"<i class='icon fa fa-warning'/> " + translateLabel(ctx,"No record found for Barcode or ProductID") + ": \"+dat);"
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
                + " $(actrowc[4]).children().eq(0).val(format(filter(Result.getAttribute('CPrice'))/getcomboattr($$('" + scriptname + "CurrencyID'),'togcrate')));//UnitCostPrice\n"
                + " $(actrowc[5]).children().eq(0).val(format(filter(Result.getAttribute('Price'))/getcomboattr($$('" + scriptname + "CurrencyID'),'togcrate')));//UnitSellPrice\n"
                + " actrowc[8].innerHTML=Result.getAttribute('ID');//ProductID\n"
                + " actrowc[10].innerHTML=Result.getAttribute('PMarkup');//Percent MArkup\n"

                + "if($(actrowc[4]).children().eq(0).val()=='0') $(actrowc[4]).children().eq(0).val('');\n"
                + "if($(actrowc[5]).children().eq(0).val()=='0') $(actrowc[5]).children().eq(0).val('');\n"

                + "$(actrowc[3]).children().eq(0).change();\n"
                + "},"
                + "     error: function (XMLHttpRequest, textStatus) {"

                + "itemrow.children('td').eq(1).html(\"<i class='icon fa fa-warning'/> " + translateLabel(ctx,"Barcode or ProductID") + ": \"+dat+\" " + translateLabel(ctx,"Failed") + ":\"+textStatus);"
                + "  }"
                + "   });"

                + "pU.ps." + scriptname + ".addcartrow(false);"
                + "} "
                + "} "
                + "}\n"
                + " pU.ps." + scriptname + ".updatecart=function(active_element,tr_)\n"
                + "{\n"
                + "var tr=$(tr_);"
                + "\t//update object\n"
                + "pU.ps." + scriptname + ".activerow.attr('pid',tr.attr('pid'));\n"
                + "pU.ps." + scriptname + ".activerow.attr('barcode',tr.attr('barcode'));\n"
                + " var actrowc=pU.ps." + scriptname + ".activerow.children('td');\n"
                + " var datarowc=tr.children('td');\n"

                + "$(actrowc[3]).children().eq(1).text(datarowc[4].innerHTML);        "
                + "$(actrowc[3]).children().eq(0).attr('required','required');\n"
                + "$(actrowc[4]).children().eq(0).attr('required','required');\n"
                + "$(actrowc[5]).children().eq(0).attr('required','required');\n"
                + "$(actrowc[6]).children().eq(0).attr('required','required');\n"

                + " actrowc.eq(1).children().eq(1)[0].innerHTML=datarowc[1].innerHTML;//Description\n"
                + " $(actrowc[4]).children().eq(0).val(format(filter(datarowc[3].innerHTML)/getcomboattr($$('" + scriptname + "CurrencyID'),'togcrate')));//UnitCostPrice\n"
                + " $(actrowc[5]).children().eq(0).val(format(filter(datarowc[2].innerHTML)/getcomboattr($$('" + scriptname + "CurrencyID'),'togcrate')));//UnitSellPrice\n"
                + " actrowc[8].innerHTML=datarowc[0].innerHTML;//ProductID\n"
                + " actrowc[10].innerHTML=datarowc[5].innerHTML;//Percent MArkup\n"

                + "if($(actrowc[4]).children().eq(0).val()=='0') $(actrowc[4]).children().eq(0).val('');\n"
                + "if($(actrowc[5]).children().eq(0).val()=='0') $(actrowc[5]).children().eq(0).val('');\n"
                + "pU.ps." + scriptname + ".editQtyPrice($(actrowc[4]).children().eq(0),false);\n"
                + "actrowc=datarowc=null;\n"
                + "\tpU.ps." + scriptname + ".calcTotal_Vat();\n"
                + "};\n"
                + " pU.ps." + scriptname + ".addcartrow=function(fromblur)\n"
                + "{\n"
                + "\tvar len= $(\"#" + scriptname + "SalesItems\").find(\"tr\").length;\n"
                + "var textval='1';\n"
                + "if(len>1) try{textval= $(\"#" + scriptname + "SalesItems\").find(\"tr\").eq(len-1).children('td').eq(8).text();}catch(exception){}\n"
                + "if( textval!=''){"
                + "\t\n"
                + " var rowlen=0;"
                + " try{rowlen=1*$(\"#" + scriptname + "SalesItems\").find(\"tr\").eq(len-1).children('td').eq(9).text();}catch(exception){}\n"
                + "  rowlen+=1;"
                + "\t\n"
                + "\t//construct object\n"
                + " var cartitemid='" + scriptname + "item_'+rowlen;"
                + " var cartitem='<tr class=\"item\" id=\"'+cartitemid+'\">';\n"
                + " cartitem +='<td>'+len+'</td>';//S/N\n"
                + " cartitem +='<td class=\"link \"  onclick=\"pU.ps." + scriptname + ".showItemSelector(this)\"><input class=\"hidden-accessible\"  popupcallback=\"pU.ps." + scriptname + ".updatecart\"/><span>" + translateLabel(ctx,"Click to select an item") + "</span></td>';//Description\n"
                + " cartitem +='<td class=\" \" ><input class=\"inlineeditor \" maxlength=\"200\" value=\"\" /></td>';//Notes\n"

                + " cartitem +='<td class=\" \" ><input class=\"inlineeditor2  numeric\"  value=\"\" onchange=\"pU.ps." + scriptname + ".editQtyPrice(this)\"/><span></span></td>';//Qty\n"
                + " cartitem +='<td class=\" \" ><input class=\"inlineeditor  numeric \"  value=\"\" "
                + "" + " onchange=\"pU.ps." + scriptname + ".editQtyPrice(this,true)\"/></td>';//UnitCostPrice\n"
                + " cartitem +='<td class=\" \" ><input class=\"inlineeditor  numeric \"  value=\"\"  /></td>';//UnitSellingPrice\n"
                + " cartitem +='<td></td>';//Total\n"

                + " cartitem +='<td><a  onclick=\"pU.ps." + scriptname + ".deletecartitem('+rowlen+')\"><i class=\"taskicon red fa fa-times \"  /></a></td>';\n"

                + " cartitem +='<td class=\"hide\"></td>';//ProductID\n"
                + " cartitem +='<td class=\"hide\">'+rowlen+'</td>';//i for porper row numbering\n"
                + " cartitem +='<td class=\"hide\"></td>';//Percent markup\n"

                + " cartitem +='</tr>';\t\n"
                + "\t//inject into table object\n"
                + "\t$(\"#" + scriptname + "SalesItems\").append(cartitem);\n"
                + "cartitem=null;  \n"
                + " }\n"
                + "\tpU.ps." + scriptname + ".sortcartitem();\n"
                + "       pU.ps." + scriptname + ".focusneeder();\n"
                + "};\n"
                + " pU.ps." + scriptname + ".calcTotal_Vat=function(fromblur)\n"
                + "{\n"
                + "\tvar obj= $(\"#" + scriptname + "SalesItems\").find(\"tr\")\n"
                + "\tvar len=obj.length;\n"
                + "\tvar i=1;"
                + "   var Amount=0;\n"
                + "\tfor(i=1;i<len;i++)//i=1 because of the tble header it self\n"
                + "\t{\n"
                + "\t\tAmount+=(1*filter($(obj[i]).children()[6].innerHTML));\n"
                + "\t}\n"
                + "  $$('" + scriptname + "Total').value=Amount;\n"
                + "$$('" + scriptname + "Total').value=format($$$('" + scriptname + "Total'));"

                + "pU.ps." + scriptname + ".addcartrow(fromblur);"
                + "};\n"
                + " pU.ps." + scriptname + ".deletecartitem=function(ind)\n"
                + "{\n"
                + "\t//delete item from table \n"
                + "\t$(\"#" + scriptname + "item_\"+ind).remove();\n"
                + "\t\n"
                + "\tpU.ps." + scriptname + ".calcTotal_Vat();\n"
                + "\treturn false;\n"
                + "\t\n"
                + "};\n"
                + " pU.ps." + scriptname + ".resetform=function()\n"
                + "{\n"
                + "\t//alert('called');\n"
                + "\t$(\" .item\",$(\"#" + scriptname + "SalesItems\")).remove();\n"
                + "\t$$('" + scriptname + "Total').value=\"\";\n"
                + "  $$('" + scriptname + "Paid').value=\"0\";\n"
                + "   $$('" + scriptname + "BatchRefNo').value='';\n"
                + "   $$('" + scriptname + "ANotes').value='';\n"

                + "pU.ps." + scriptname + ".addcartrow();"
                + "};\n"

                + " pU.ps." + scriptname + ".sortcartitem=function()\n"
                + "{\n"
                + "//get number of children in SaleItems\n"
                + "\tvar obj= $(\"#" + scriptname + "SalesItems\").find(\"tr\")\n"
                + "\tvar len=obj.length;\n"
                + "\tvar i=1;\n"
                + "      var $j=0;\n"
                + "\tfor(i=1;i<len;i++)//i=1 because of the tble header it self\n"
                + "\t{\n"
                + "\t\t$(obj[i]).children()[0].innerHTML=(i);\n"
                + "\t}\n"
                + "      pU.ps." + scriptname + ".activerow=$(obj[len-1]);"
                + "};\n"

                + "pU.ps." + scriptname + ".addcartrow();\n"      //add first blank row
                + "</script> \n");

        // addcartrow appends a blank row only when the last row already has a product id, or when
        // the table has just its header. The new row's id is the last row's hidden counter plus
        // one. sortcartitem then renumbers the serial numbers and makes the last row active, so
        // the next picked or scanned product fills that row. calcTotal_Vat sums cell 6 into Total
        // and then calls addcartrow, so every price change restores the trailing blank row.
        appendString(w,js.toString());

    }

    // Returns a fixed descriptive string for the servlet container.
    @Override
    public String getServletInfo() {
        return "Servlet/Page Sales_JournalWrite";
    }

}
