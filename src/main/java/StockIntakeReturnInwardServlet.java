/*
 * Registers a customer's return of goods into a warehouse ("return inwards"), and builds the entry
 * form for it. For rpMode 4 or 5 it first checks the posted header fields. Then, in one database
 * transaction, it writes a header row to stockintakes_b, and for each posted item it writes a
 * stockintakes row, two journal entries and a stock update or new stock row. It may also hand off
 * to a sales-journal page and a payment-voucher page through request attributes before it commits
 * and replies with XML. Any other mode emits HTML plus a client script whose Validate function
 * packs cart rows into the ItemsData field that the save path parses.
 */
import java.sql.SQLException;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Both the servlet path and the .jsp name map here, and the form's action attribute posts back to
 * the .jsp name.
 */
@WebServlet(name = "StockIntakeReturnInward", urlPatterns = {
    "/StockIntakeReturnInward", "/StockIntakeReturnInward.jsp"
})
public class StockIntakeReturnInwardServlet extends BankedCashServlet {

    // Every branch fills htmlresponse, which then goes out through renderResponse at the end.
    // Modes 1–3 leave it empty, modes 4/5 put the XML save reply in it, and all other values put
    // the data-entry form in it.
    @Override
    public void processRequest(HttpServletRequest request, HttpServletResponse response, MySqlDatabase db, UserContext ctx) {
        renderPage(request, response, ctx, db);
        // The module ids "135,134" and the flag are passed through unchanged. Which modules they
        // name is settled inside hasAnyModuleAccess.
        hasAnyModuleAccess(request, ctx, db, "135,134", true);
        // This name prefixes every element id in the form and names the client object
        // pU.ps.<name>. The server-rendered markup and the generated script must use the same
        // value to find each other's elements.
        final String scropt = this.getScriptName(request);
        // This flag is set only in the default branch, when a Production parameter is present, and
        // it only hides the totals panel.
        int Production = 0;
        final StringBuilder xmlresponse = new StringBuilder();
        final StringBuilder htmlresponse = new StringBuilder();

        // The generated form posts rpMode 4, as the writeDataEntryForm options below show. Modes 4
        // and 5 share the same save path.
        final int rpMode = this.getIntParam(request, "rpMode");
        switch (rpMode) {
            //<editor-fold defaultstate="collapsed" desc="custom cases">
            case 1: {
                break;
            }
            case 2: {
                break;
            }
            case 3: {
                break;
            }
            //</editor-fold>       
            case 4:
            case 5:
                //<editor-fold defaultstate="collapsed" desc="Update data">
               {
                String insertIntoHeaderSql;
                QueryResult rs;
                try {
                    // Request defaults are set up before any parameter is read, and before the
                    // checks below that may throw.
                    this.setupRequestDefaults(request, db, ctx);
                    final String customerID = this.getHtmlEscapedParam(request,"CustomerID");
                    final String wharehou = this.getHtmlEscapedParam(request,"WareHouseID");
                    final String neededOn = this.getZonedDateParam(request,ctx, "DatePurchased");
                    // The currency is read as an absolute integer id. Its check throws directly,
                    // while the later checks go through throwException. Either way the catch at
                    // the end of the block records the message in ctx.
                    final int postedCurrency = this.getAbsIntValue(request,"Currency");
                    if (isBlankObject(postedCurrency)) {
                        throw new Exception(translateLabel(ctx,"Transaction Currency  not provided"));
                    }
                    final String ANotes = this.getHtmlEscapedParam(request,"ANotes");
                    final double postedToGCRate = this.getAbsDoubleValue(request,"ToGCRate");
                    String BatchNo = this.getHtmlEscapedParam(request,"BatchRefNo");
                    // A blank reference number is replaced by a generated one built from the zoned
                    // date, a slice of the current seconds value and the user id. The generated
                    // value is not exempt from the duplicate check below, so a clash with an
                    // existing batch still aborts the save.
                    if (isBlank(BatchNo)) {
                        //generate batch/ref no: yyyyMMdd/ + part of the current time + /user id
                        BatchNo = formatWithPattern(ctx.timeZoneOffset, "yyyyMMdd/") + this.substringRange(nowSeconds()+"", 6, 10) + "/" + ctx.getUserId();
                    }
                    // The header checks all run before db.begin, so a missing rate, customer, date
                    // or warehouse stops the request before anything is written.
                    if (isBlankObject(postedToGCRate)) {
                        this.throwException(translateLabel(ctx,"Conversion rate from Transaction's Currency to")+" "+translateLabel(ctx,ctx.getOfficeLocationLabel())+" "+translateLabel(ctx,"Currency  not provided"));
                    }
                    if (isBlank(customerID)) {
                        this.throwException(translateLabel(ctx,ctx.getCustomerLabel())+" "+translateLabel(ctx,"not Selected"));
                    }
                    if (isBlank(neededOn)) {
                        this.throwException(translateLabel(ctx,"Date Returned not provided"));
                    }
                    if (isBlank(wharehou)) {
                        this.throwException(translateLabel(ctx,"WareHouse not Selected"));
                    }
                    String ProductID = "", ItemNotes = "";
                    double total = 0, totalCP = 0, Qty = 0, UnitCostPrice = 0, UnitSoldPrice = 0;
                    // The chosen warehouse must belong to the user's own location (LocationID
                    // compared with ctx.getLocationId()). Otherwise the save is refused before the
                    // transaction starts.
                    String validateWHSql = "select `LocationID` from `warehouses` where `ID`='" + wharehou + "'";
                    rs = db.query(validateWHSql);
                    rs.next();
                    if (rs.getInt("LocationID") != ctx.getLocationId()) {
                        throwException(translateLabel(ctx,"Selected")+" "+translateLabel(ctx,ctx.getWareHouseLabel())+" "+translateLabel(ctx,"is not in your")+" "+translateLabel(ctx,ctx.getOfficeLocationLabel()));
                    }
                    rs.close();
                    // Reference numbers must be unique across stockintakes_b. Any existing row
                    // with this BatchRefNo aborts the save. This variable is later reused for the
                    // stock insert statement.
                    insertIntoHeaderSql = "select `ID_` from `stockintakes_b` where `BatchRefNo`='" + BatchNo + "'";
                    rs = db.query(insertIntoHeaderSql);
                    if (rs.next()) {
                        throwException("Record already exist with given Batch/Ref/Inv No: " + BatchNo);
                    }
                    // Everything from here to the commit is one transaction. This includes the
                    // header, the item rows, the journals, the stock changes and the two
                    // dispatched pages, which are told not to commit on their own
                    // (TransactionCommit=false).
                    db.begin();
                    // The header is stored with isProduction 0 and Isreturned 1, and with the
                    // customer in the SupplierID column. ANotes is written as SQL NULL when empty
                    // and as a quoted value otherwise. Both registration timestamps come from the
                    // database's UTC clock.
                    db.execute(
                        "INSERT INTO `stockintakes_b` (`ID_` "
                        + ",`BatchRefNo`"
                        + ",`isProduction`"
                        + ",`SupplierID` "
                        + ",`WareHouseID` "
                        + ",`DatePurchased` "
                        + ",`Currency` "
                        + ",`UserID` "
                        + ",`ANotes` "
                        + ",`DateRegistered` "
                        + ",`DateRegistered_` "
                        + ",`Isreturned` "
                        + ",`ToGCRate` "
                        + ")"
                        + "VALUES (seq_next_val('stockintakes_b') "
                        + ",'" + BatchNo + "',"
                        + " 0, "
                        + " '" + customerID + "', "
                        + "'" + wharehou + "', "
                        + "'" + neededOn + "', "
                        + "'" + postedCurrency + "', "
                        + "" + ctx.getUserId() + ", "
                        + "" +(ANotes.isEmpty()?"NULL,":  ("'" + ANotes + "', ") )+ ""
                        + "UTC_TIMESTAMP() , "
                        + "UTC_TIMESTAMP() , "
                        + "1 , "
                        + "'" + postedToGCRate + "' "
                        + ")");
                    // The header id comes from the sequence just used. Each item row stores it as
                    // BatchID, and it is returned to the client as the val attribute of the reply.
                    final int BatchID = db.getLastSequenceInsertId();
                    String SalesIDS = null;
                    int itemCount = 0;
                    String suffix_desc = "";
                    this.getHtmlEscapedParam(request,"Items");
                    // ItemsData holds five lines per item, in this order: product id, quantity,
                    // unit cost, unit selling price, and notes ending in '_'. Items follow each
                    // other with a newline, as built by the client Validate function.
                    String itemsData = this.trimString(this.getParamText(request,"ItemsData"));
                    String[] vedata;
                    vedata = this.splitString("\n", itemsData);
                    final int vi = lengthOf(vedata);
                    int i = 0;
                    // The index moves five entries at a time, so vedata[i] through vedata[i+4] are
                    // the fields of one item. Any exception while reading them is caught at the
                    // end and reported through ctx.setError.
                    for (i = 0; i < vi; i += 5) {
                        ProductID = this.htmlEscape(vedata[i]);
                        Qty = this.parseDoubleSafe(this.htmlEscape(vedata[i + 1]));
                        UnitCostPrice = this.parseDoubleSafe(this.htmlEscape(vedata[i + 2]));
                        UnitSoldPrice = this.parseDoubleSafe(this.htmlEscape(vedata[i + 3]));
                        // The trailing '_' added by the client is stripped here. It keeps the
                        // notes line from being empty, and removing it gives back the notes
                        // exactly as typed.
                        ItemNotes = this.removeTrailingChar(this.htmlEscape(vedata[i + 4]), '_');
                        // Only an exact zero quantity is rejected. It aborts the whole save,
                        // including any items already inserted in this transaction.
                        if (Qty == 0) {
                            this.throwException(translateLabel(ctx,"No Qty Returned was not provided for")+" Product-ID: " + ProductID);
                        }
                        // Both totals are in the transaction currency. Example: Qty 2, cost 30,
                        // sold 45 adds 60 to totalCP and 90 to total. Only total feeds the sales
                        // journal and the voucher below.
                        totalCP += Qty * UnitCostPrice;
                        total += Qty * UnitSoldPrice;
                        int StockID = 0;
                        String insertIntoItemsSql = "INSERT INTO `stockintakes` (`ID` ,`BatchID`,`ProductID` ,`StockID` ,`Notes`,`Qty` ,`UnitCostPrice` ,`SellingPrice` )"
                            + "VALUES (seq_next_val('stockintakes') , '" + BatchID + "', "
                            + "'" + ProductID + "', "
                            + "" + StockID + ", "
                            + "'" + ItemNotes + "',"
                            + "" + Qty + ", "
                            + "" + UnitCostPrice + ", "
                            + "" + UnitSoldPrice + " "
                            + ")";
                        // Each item id comes from its own sequence right after the insert. The
                        // journals, the stock row's LastSID and the SalesIDS list all use it.
                        db.execute(insertIntoItemsSql);
                        final int ItemsID = db.getLastSequenceInsertId();
                        ++itemCount;
                       //credit and debit for one sale
                        AccountBasePage.createJournal(db,ctx, ItemsID,20, (Qty * UnitSoldPrice)*postedToGCRate, neededOn, "Sales-Value for Return Inwards with ID:" + ItemsID + " ref no:" + BatchNo);
                        AccountBasePage.createJournal(db,ctx, ItemsID,21, (Qty * UnitCostPrice)*postedToGCRate, neededOn, "Cost/Stock-Value for Return Inwards with ID:" + ItemsID + " ref no:" + BatchNo);

                        //get the stock record of the product in the warehouse
                        String insertIntoStockSql = "select `ID` from `stocks` where `PID`='" + ProductID + "' and `WID`='" + wharehou + "'";
                        // A stock row is keyed by product (PID) and warehouse (WID). Any exception
                        // in the try block, including a blank or missing ID, leads to the catch,
                        // which creates the row instead of incrementing it.
                        rs = db.query(insertIntoStockSql);
                        
                            try {
                                rs.next();
                                if (isBlank(rs.getString("ID"))) {
                                    this.throwException("No record found");
                                }
                                // The existing row is increased by the returned quantity, and
                                // LastSID points to this item, so the row records the latest
                                // intake that touched it.
                                StockID = rs.getInt("ID");
                              
                               //increment stock
                                db.execute("UPDATE `stocks` SET `UnitsInStock` = `UnitsInStock`+" + Qty + ","
                                    + "`LastSID` = " + ItemsID + ""
                                    + " WHERE `ID` =" + StockID + " ");

                            } catch (Exception eq) {
                                 //create stock
                               insertIntoHeaderSql = "INSERT INTO `stocks` ("
                                    + " `ID` ,"
                                    + " `PID` ,"
                                    + " `WID` ,"
                                
                                    + " `UnitsInStock` ,"
                                    + " `UnitCostPrice` ,"
                                    + " `SellingPrice` ,"
                                    + " `Currency` ,"
                                    + " `ToGCRate` ,"
                                    + " `LastSID` ,"
                                    + " `LastStockDate` ,"
                                    + " `SupplierID` "
                                    + ") VALUES ("
                                    + " NULL ,"
                                    + " '" + ProductID + "', "
                                    + "'" + wharehou + "', "
                                    + "" + Qty + ", "
                                    + "" + UnitCostPrice + ", "
                                    + "" + UnitSoldPrice + ", "
                                    + "'" + postedCurrency + "', "
                                    + "" + postedToGCRate + ", "
                                    + "" + ItemsID + ", "
                                    + "'" + neededOn + "', "
                                    + "1 "
                                    + " )";
                                db.execute(insertIntoHeaderSql);
                                StockID = db.getLastInsertId();
                                // A new stock row takes its reorder level from the matching
                                // products row. The join is limited to the row just inserted.
                                db.execute("update `stocks`,`products` set `stocks`.`ReOderLevel`=`products`.`ReOderLevel` where `stocks`.`PID`=`products`.`ID` and `stocks`.`ID`=" + StockID);
                            }
 
                        // This links the item to the stock row it changed, replacing the 0 written
                        // at insert.
                        db.execute("UPDATE `stockintakes` SET `StockID` = " + StockID + " WHERE `ID` =" + ItemsID + "  ");
                        // This builds a comma list of item ids: the first id alone, then ",id" for
                        // each later one. For example, items 7, 8 and 9 give "7,8,9".
                        if (SalesIDS == null) {
                            SalesIDS = ItemsID + "";
                        } else {
                            SalesIDS += "," + ItemsID;
                        }
                        rs.close();
                    }
                    // With exactly one item, ProductID and ItemNotes still hold that item's
                    // values. The product name and notes are then added to the description used in
                    // the remarks, log, notification and notice.
                    if (itemCount == 1) {
                        rs = db.query("select `Name` from `products`  where `ID`='" + ProductID + "'");
                        rs.next();
                        suffix_desc = ", " + rs.getString("Name") + " " + ItemNotes;
                    }
                    //post the sales credit journal
                    if (total > 0) {                       
                        // These request attributes are the inputs of the sales-journal page.
                        // Amount is the unconverted transaction-currency total.
                        // TransactionCommit=false keeps that page inside this transaction, and it
                        // reports back through the TransactionSuccess attribute.
                        request.setAttribute("ign_pre_called_amodule", true);
                        request.setAttribute("Amount", total);
                        request.setAttribute("Remarks", this.translate2(ctx,"Return inwards with Batch/Ref-No")+":" + BatchNo + suffix_desc);
                        request.setAttribute("Type", "1");
                        request.setAttribute("Date", convertDateFromZone(ctx.timeZoneOffset, neededOn, ""));
                        request.setAttribute("TransactionCommit", false);
                        debugLog(ctx,"calling Credit journal");
                        // The dispatched page writes into a CapturingResponse wrapper rather than
                        // the response itself. A false TransactionSuccess is turned into an
                        // exception, so the commit below is never reached.
                        this.dispatchPageSafely(request, new CapturingResponse(response), db,ctx, "/Sales_JournalWrite.jsp",SalesJournalWriteServlet.class);
                        boolean astatus = this.isTrueObject(request.getAttribute("TransactionSuccess"));
                       if(!astatus) throwException(translateLabel(ctx,"Transfered execution for credit "+ctx.getFundNoteLabel()+" failed -- " + ctx.getError()));
                        debugLog(ctx,"Transaction Status:" + astatus);
                    }
                   // A voucher is written only when the form posted WritePaymentVoucher=1, the
                   // sales total is above zero and the user holds access id 157. This is the same
                   // id that decides whether the checkbox is rendered.
                   if(getAbsIntValue(request,"WritePaymentVoucher")==1 && total>0 && ctx.hasAccessId(157)) {
                            // The voucher is made out to the customer for the same unconverted
                            // total, with the current user as both payer and approver. Like the
                            // journal call, it runs without committing and its TransactionSuccess
                            // result is checked.
                            request.setAttribute("ReceiverType", "1");
                            request.setAttribute("Amount", total);
                            request.setAttribute("Receiver", ""+ctx.getCustomerLabel()+" ID:" + customerID);
                            request.setAttribute("PaymentMadeBy",""+ctx.getFirstAndLastName());
                            request.setAttribute("PaymentApprovedBy",""+ctx.getFirstAndLastName());
                            request.setAttribute("Purpose", this.translate2(ctx,"Refund for return-inwards Batch/Ref-No")+":" + BatchNo + suffix_desc);
                            request.setAttribute("Date", convertDateFromZone(ctx.timeZoneOffset, neededOn,""));
                            debugLog(ctx,"calling payment voucher");
                            request.setAttribute("TransactionCommit", false); 
                            this.dispatchPageSafely(request, new CapturingResponse(response), db,ctx, "/PVoucher_Write.jsp",PVoucherWriteServlet.class);
                            boolean astatus = this.isTrueObject(request.getAttribute("TransactionSuccess"));
                            if(!astatus) throwException(translateLabel(ctx,"Transfered execution for Payment Voucher failed -- " + ctx.getError()));
                            debugLog(ctx,"Transaction Status:" + astatus);    
                    }                
                    // The flag is set back to true only after both dispatches have run, just
                    // before the transaction is committed here.
                    request.setAttribute("TransactionCommit", true);
                    logSubmission(request, db, ctx);
                    // A failed commit is raised with the database's last error. The logging,
                    // notification and reply below are then skipped.
                    if (!db.commit()) {
                        this.throwError(db.getLastError());
                    }
                    // Activity logging and user notification (code 10, passed as-is) happen only
                    // after a successful commit.
                    this.logActivity(request, ctx, db, this.translate2(ctx,"Registered")+" "+this.translate2(ctx,"return")+" "+this.translate2(ctx,"inwards")+" "+this.translate2(ctx,"with")+" "+this.translate2(ctx,"Batch/Ref-No")+":" + BatchNo + suffix_desc);

                    this.notifyUsers(ctx, db, 10,  this.translate2(ctx,"Registered")+" "+this.translate2(ctx,"return")+" "+this.translate2(ctx,"inwards")+" "+this.translate2(ctx,"with")+" "+this.translate2(ctx,"Batch/Ref-No")+":" + BatchNo + suffix_desc);
                    ctx.setNotice(this.translateLabel(ctx,"Return inwards with Batch/Ref-No")+":" + BatchNo + suffix_desc + "  "+this.translateLabel(ctx,"registered"));
                    // The reply element carries the reference number, a display title and the new
                    // header id. These are the values the client print handler needs to open the
                    // printout.
                    xmlresponse.append("<TransactionID ");
                    xmlresponse.append("BatchRefNo=\"" + BatchNo + "\" ");
                    xmlresponse.append("tdesc=\""+ctx.getCustomerLabel()+" Returned-Inwards" + " - " + BatchNo + "\" ");
                    xmlresponse.append("val=\"" + BatchID + "\" ");
                    xmlresponse.append(" />");
                    final String lastupdate = this.getParamString(request,"LastUpdate");
                    // This returns customers changed since the client's LastUpdate. A numeric
                    // value such as "12345" or "12345.5" is treated as Unix seconds, and any other
                    // value compares against the current time.
                    final QueryResult ruc = db.query(
                        "SELECT `ID`,`LastTransDate`,`CurrentBal`,`CreditLimit` "
                        + "FROM `customers` "
                        + "where "
                        + " `LastUpdate`" + ">=" + (lastupdate.matches("\\d+(\\.\\d+)?") ? ("FROM_UNIXTIME("+lastupdate +")") : "CURRENT_TIMESTAMP")
                    );
                    // Each changed customer becomes a UC element with id, last transaction date,
                    // and balance and credit limit shown with the currency symbol and two
                    // decimals. IDC is "red" for a negative balance and "green" otherwise, zero
                    // included.
                    while (ruc.next()) {
                        xmlresponse.append("<UC I=\"" + ruc.getString("ID") + "\" "
                            + "LD=\"" + ruc.getString("LastTransDate") + "\" "
                            + "CB=\"" + ctx.getCurrencyHtmlEntity() + " " + formatNumber(ruc.getDouble("CurrentBal"), 2) + "\" "
                            + "CL=\"" + ctx.getCurrencyHtmlEntity() + " " + formatNumber(ruc.getDouble("CreditLimit"), 2) + "\" "
                           
                            + "IDC=\"" + (ruc.getDouble("CurrentBal") < 0 ? "red" : "green") + "\" "
                            + "/>");
                    }
                    ruc.close();
                } catch (SQLException e) {
                    this.logSqlError(db.getLastQuery(),e,ctx,this.getServletName());
                } catch (Exception e) {                 
                   ctx.setError(e.getMessage());
                }
                // The reply is appended whether or not an error occurred. After a failure it holds
                // only the XML built before the exception, possibly none.
                this.appendReply(htmlresponse,ctx,xmlresponse.toString());
                break;//end case 4/5-update
            }//</editor-fold>
            // This is the default branch: the full data-entry form for a new return.
            default: {
            	
                //<editor-fold defaultstate="collapsed" desc="Default case">
                this.writeDataEntryForm(htmlresponse,ctx,scropt,new String[]{
                		"rpMode","4","onpostformreset","pU.ps."+ scropt+".resetform","action","StockIntakeReturnInward.jsp","validator","pU.ps."+ scropt+".Validate","confirmmessage","pU.ps."+ scropt+".confirmmessage","printpophandler","pU.ps."+ scropt+".callprint"
                	});
               
                
                // Any non-null Production parameter hides the totals panel. The hidden Items and
                // ItemsData fields inside it stay in the form, so Validate can still fill and
                // submit them.
                if (this.isNotNullString(getParamString(request,"Production"))) {
                    Production = 1;
                }

                
                final String style = (Production == 1 ? "display:none" : "");
                
                
                // With ctx.passwordReset the form is an accordion of three panels: return info,
                // cart items with barcode search, then totals. Only the first panel starts
                // expanded.
                if (ctx.passwordReset) {
                    this.appendString(htmlresponse,"<div class=\"panel-group\" id=\"" + scropt + "accordion\" role=\"tablist\" aria-multiselectable=\"true\">"
                        + "<div class=\"panel panel-default\">"
                        + "    <div class=\"panel-heading\" role=\"tab\" id=\"" + scropt + "headingOne\">"
                        + "<h4 class=\"panel-title\">"
                        + "<a  class=\"noaclickevent\" role=\"button\" data-toggle=\"collapse\" data-parent=\"#" + scropt + "accordion\" href=\"#" + scropt + "collapseOne\" aria-expanded=\"true\" aria-controls=\"" + scropt + "collapseOne\">"
                        + "          "
                        + this.translateLabel(ctx,"Return Info")
                        + "</a>"
                        + "</h4>"
                        + "    </div>"
                        + "    <div id=\"" + scropt + "collapseOne\" class=\"panel-collapse collapse in\" role=\"tabpanel\" aria-labelledby=\"" + scropt + "headingOne\">"
                        + "<div class=\"panel-body\">"
                        + "");
                    this.renderReturnDetails(request,htmlresponse,ctx,db,scropt);
                    this.renderReferenceFields(request,htmlresponse,ctx,db,scropt);
                    this.appendString(htmlresponse,"</div>"
                        + "    </div>"
                        + "</div>"
                        + "<div class=\"panel panel-default\">"
                        + "    <div class=\"panel-heading\" role=\"tab\" id=\"" + scropt + "headingTwo\">"
                        + "<h4 class=\"panel-title\">"
                        + "<a class=\"collapsed noaclickevent\" role=\"button\" data-toggle=\"collapse\" data-parent=\"#" + scropt + "accordion\" href=\"#" + scropt + "collapseTwo\" aria-expanded=\"false\" aria-controls=\"" + scropt + "collapseTwo\">"
                        + "          "
                        + this.translateLabel(ctx,"Items in cart")
                        + "</a>"
                        + "</h4>"
                        + "    </div>"
                        + "    <div id=\"" + scropt + "collapseTwo\" class=\"panel-collapse collapse\" role=\"tabpanel\" aria-labelledby=\"" + scropt + "headingTwo\">"
                        + "<div class=\"panel-body\">"
                        + "");
                    this.renderItemsTable(request,htmlresponse,ctx,db,scropt);
                    this.appendString(htmlresponse,"<hr class=\"clear\" width=\"100%\"/>");
                    this.renderBarcodeSearch(request,htmlresponse,ctx,db,scropt);
                    this.appendString(htmlresponse,"</div>"
                        + "    </div>"
                        + "</div>"
                        + "<div class=\"panel panel-default\" style=\"" + style + "\">"
                        + "    <div class=\"panel-heading\" role=\"tab\" id=\"" + scropt + "headingThree\">"
                        + "<h4 class=\"panel-title\">"
                        + "<a class=\"collapsed noaclickevent\" role=\"button\" data-toggle=\"collapse\" data-parent=\"#" + scropt + "accordion\" href=\"#" + scropt + "collapseThree\" aria-expanded=\"false\" aria-controls=\"" + scropt + "collapseThree\">"
                        + "          "
                        + this.translateLabel(ctx,"Totals and Payment Info")
                        + "</a>"
                        + "</h4>"
                        + "    </div>"
                        + "    <div id=\"" + scropt + "collapseThree\" class=\"panel-collapse collapse\" role=\"tabpanel\" aria-labelledby=\"" + scropt + "headingThree\">"
                        + "<div class=\"panel-body padding-lr-20\">"
                        + "");
                    this.renderTotalsSection(request,htmlresponse,ctx,db,scropt);
                    this.appendString(htmlresponse,"</div>"
                        + "    </div>"
                        + "</div>"
                        + "</div>");
                } else {
                    // Otherwise the form uses a two-column layout: details beside reference
                    // fields, the items table across the full width, then totals beside the
                    // barcode search.
                    this.appendString(htmlresponse,"<div class=\"col-sm-6\" >");
                    this.renderReturnDetails(request,htmlresponse,ctx,db,scropt);
                    this.appendString(htmlresponse,"</div>");
                    this.appendString(htmlresponse,"<div class=\"col-sm-6\" >");
                    this.renderReferenceFields(request,htmlresponse,ctx,db,scropt);
                    this.appendString(htmlresponse,"</div>");
                    this.appendString(htmlresponse,"<hr class=\"clear\" width=\"100%\"/>");
                    this.renderItemsTable(request,htmlresponse,ctx,db,scropt);
                    this.appendString(htmlresponse,"<hr class=\"clear\" width=\"100%\"/>");
                    this.appendString(htmlresponse,"<div class=\"col-sm-6 padding-lr-20\" style=\"" + style + "\" >");
                    this.renderTotalsSection(request,htmlresponse,ctx,db,scropt);
                    this.appendString(htmlresponse,"</div>");
                    this.appendString(htmlresponse,"<div class=\"col-sm-6 padding-lr-20\" >");
                    this.renderBarcodeSearch(request,htmlresponse,ctx,db,scropt);
                    this.appendString(htmlresponse,"</div>");
                }
                // The script is appended after all the markup. It ends by calling addcartrow,
                // which needs the SalesItems table to exist already.
                this.renderScript(request,htmlresponse,ctx,db,scropt);
                
                
                this.writeDefaultFormControls(htmlresponse,ctx,scropt);
                break;
            }//</editor-fold>

        }

        // The page title combines translated labels with the configured customer label, and rpMode
        // is passed along with the body built above.
        this.renderResponse(request, response, db, ctx, translateLabel(ctx,"Register") + " "+translateLabel(ctx,ctx.getCustomerLabel())+" " + translateLabel(ctx,"Return Inwards"), htmlresponse, rpMode);
    }

    // The barcode or product-id field adds an item when Enter is pressed or the + button is
    // clicked, using the quantity box beside it. That box starts at 1 when the BarcodeScanner
    // setting is 1, and empty otherwise.
    protected void renderBarcodeSearch(HttpServletRequest request, StringBuilder htmlresponse, UserContext ctx, MySqlDatabase db, String scrpts) {
        this.writeFormGroupField(htmlresponse, ctx, translateLabel(ctx,"Barcode / ProductID"),
            "<div class=\"input-group\" >"
            + "     <input size=\"6\"  type=\"text\" id=\"" + scrpts + "SearchStockID\"   onkeypress=\"doonenter(event,function(){pU.ps." + scrpts + ".selectsearchstockid($$('" + scrpts + "SearchStockID'),$$('" + scrpts + "Qtyf')); return false;})\" />"
            + "<img src=\"res/img/scan.png\" style=\"height: 25px; vertical-align: middle;margin-left: 5px;margin-right: 5px;cursor: pointer;\" onclick=\"scanbrowser('" + scrpts + "SearchStockID')\"/>"
            + "     "
            + translateLabel(ctx,"Qty")+
            ": <input size=\"5\"  type=\"text\" id=\"" + scrpts + "Qtyf\" value=\""+(ctx.getSettingInt("BarcodeScanner")==1?"1":"")+"\" class=\"numeric\"  />"
            + "<input type=\"button\"   value=\"+\"   onclick=\"pU.ps." + scrpts + ".selectsearchstockid($$('" + scrpts + "SearchStockID'),$$('" + scrpts + "Qtyf')); return false;\"/>"
            + "</div>");
    }

    // The date field is named DatePurchased, but processRequest reads it as the return date. The
    // currency and rate pickers supply the Currency and ToGCRate values that the save path
    // requires.
    protected void renderReturnDetails(HttpServletRequest request, StringBuilder htmlresponse, UserContext ctx, MySqlDatabase db, String scrpts) {
        this.renderDateDropdown(htmlresponse, ctx, "DatePurchased", "", "", translateLabel(ctx,"Date Returned"),true);
        this.appendCustomerPicker(htmlresponse,ctx,db,scrpts,true,true);
        this.appendCurrencyPicker(htmlresponse, ctx, scrpts);
        this.appendToGcRate(htmlresponse, ctx, scrpts);
    }

    // The reference field may be left blank, in which case the server generates a number. Remarks
    // are limited to 250 characters in the browser.
    protected void renderReferenceFields(HttpServletRequest request, StringBuilder htmlresponse, UserContext ctx, MySqlDatabase db, String scrpts) {
        this.renderTextInput(htmlresponse, ctx,"BatchRefNo", "", translateLabel(ctx,"Batch / Reference / Invoice No"),scrpts+"BatchRefNo");
        this.renderTextArea(htmlresponse, ctx,"ANotes", "", translateLabel(ctx,"Remarks"),null,false,
        		new String[]{"maxlength","250","rows","1","id",scrpts+"ANotes"});
        this.appendWarehousePicker(htmlresponse, ctx, db, scrpts);
    }

    // The table body starts empty, and client-side addcartrow fills it. Each row has ten cells
    // against eight headers. Cells 8 (product id) and 9 (row counter) are hidden.
    protected void renderItemsTable(HttpServletRequest request, StringBuilder htmlresponse, UserContext ctx, MySqlDatabase db, String scrpts) {
        this.appendString(htmlresponse, "<div  class=\"scrolldiv table-responsive\">"
            + "       <table class=\"table table-condensed table-striped SalesItems\"  id=\"" + scrpts + "SalesItems\"  >"
            + "       \t<thead>"
            + "<tr>"
            + "<th>" + translateLabel(ctx,"S/N") + "</th>"
            + "<th>" + translateLabel(ctx,"Description") + "</th>"
            + "<th>" + translateLabel(ctx,"Notes") + "</th>"
            + "<th>" + translateLabel(ctx,"Qty") + "</th>"
            + "<th>" + translateLabel(ctx,"Unit Cost Price") + "</th>  "
            + "<th>" + translateLabel(ctx,"Unit Sold Price") + "</th>  "
            + "<th>" + translateLabel(ctx,"Amount") + "</th>"
            + "<th></th>"
            + "</tr>"
            + "</thead>"
            + "<tbody>"
            + "</tbody>"
            + "</table>"
            + "</div>");
    }

    // The hidden Items and ItemsData fields are filled by the client Validate function just before
    // submit. The total field is read-only and kept up to date by calcTotal_Vat.
    protected void renderTotalsSection(HttpServletRequest request, StringBuilder htmlresponse, UserContext ctx, MySqlDatabase db, String scrpts) {
        this.renderHiddenField(htmlresponse, ctx,"Items", "", new String[]{"id",scrpts+"Items"});
        this.renderHiddenField(htmlresponse, ctx,"ItemsData", "", new String[]{"id",scrpts+"ItemsData"});
        this.appendString(htmlresponse,"<div class=\"form-group no-margin-bottom\">"+translateLabel(ctx,"Sales Value Of Goods Returned")+"</div>");
        this.appendString(htmlresponse,"<div class=\"form-group\">");
        this.renderCurrencyInput(htmlresponse, ctx,"CustomerPurchase", "0", ctx.getCurrencyHtmlEntity(), true,scrpts,new String[]{"id",""+scrpts+"Total","readonly","readonly"});
        this.appendString(htmlresponse,"</div>");
                    if(ctx.hasAccessId(157)) {
    this.renderCheckboxWithScript(htmlresponse,ctx,"WritePaymentVoucher","1","",false,
    translateLabel(ctx,"Refund the")+" "+ctx.getCustomerLabel()+" "+translateLabel(ctx,"and write Payment-Voucher"),
    "if(this.checked) $('#"+scrpts+"paymentvoucherdiv').show(); else $('#"+scrpts+"paymentvoucherdiv').hide();", new String[0]);	   
    }                    

        // The voucher details start hidden. The refund checkbox, which is only rendered for access
        // id 157, shows or hides them.
        this.appendString(htmlresponse,"<div id=\"" + scrpts + "paymentvoucherdiv\" style=\" display:none\">");          
        
        // Mode 0 (Cash) hides the bank account and cheque details. Any other mode shows them and
        // scrolls them into view.
        this.writeFormGroupField(htmlresponse,ctx, translateLabel(ctx,"Mode of payment"),
        "<select  class=\"form-control\" id=\"" + scrpts + "Mode\"  val=\"0\" name=\"Mode\" onchange=\"if(this.value==0) $('#" + scrpts + "BankInfo').hide(); else $('#" + scrpts + "BankInfo').show().get(0).scrollIntoView();\" >"
        + "<option value=\"0\" selected=\" selected\">" + translateLabel(ctx,"Cash") + "</option>"
        + "<option value=\"1\">" + translateLabel(ctx,"Bank Transfer") + "</option>"
        + "<option value=\"2\">" + translateLabel(ctx,"Cheque") + "</option>"
        + "     </select>");

        this.appendString(htmlresponse, "<div id=\"" + scrpts + "BankInfo\" style=\"display:none;\">");
        this.renderPopupPickerWithoutValue(htmlresponse,ctx,"bankaccountpicker", "BankAccID", translateLabel(ctx,"Source Bank Account"),new String[]{"id",scrpts+"BankAccID"});
        this.renderTextInput(htmlresponse,ctx,"BankInfo","", translateLabel(ctx,"Bank / Transaction Info / Cheque No."),100);
        this.appendString(htmlresponse,"</div>");
           // The fund picker gets the identifiers "24" and "41" unchanged. Their meaning is
           // settled inside writeFundPicker.
           this.writeFundPicker(htmlresponse,ctx,db,scrpts,translateLabel(ctx,"Fund"),"24","41");
        this.appendString(htmlresponse,"</div>");//end payment voucher
                    
       
    }

    // This emits the client controller pU.ps.<name>. It keeps a cart table with at most one blank
    // row at the end, filled from the product picker or the barcode search. Prices are converted
    // into the chosen currency, and editQtyPrice and calcTotal_Vat keep the line totals and the
    // grand total current. Validate serializes the cart for the server, confirmmessage supplies
    // the confirmation text, and callprint opens the printout for a saved batch. While the
    // BarcodeScanner preference is '1', focus returns to the search field whenever the window
    // regains focus.
    protected void renderScript(HttpServletRequest request, StringBuilder htmlresponse, UserContext ctx, MySqlDatabase db, String scrpts) {
        this.appendString(htmlresponse,"<script type=\"text/javascript\">");
        // Validate requires a customer and skips rows whose hidden product-id cell is empty, such
        // as the trailing blank row. For each kept row it writes product id, quantity, filtered
        // cost, filtered sold price, then notes plus "_", one per line, with a newline between
        // items. Two items give "A\n2\n30\n45\nx_\nB\n1\n5\n8\n_". Items is set to the row count
        // including the blank row. An empty result alerts and blocks submit.
        String fx=""
            + "if(!pU[\"productpicker\"])        {        pU.create_productpicker();\n"
            + "        }"
            + "pU.ps."+ scrpts+".activerow=null;\n"
            + "  pU.ps."+ scrpts+".focusneeder=function(){"
            + "  if(!pU.AppClientMobile && $$('" + scrpts + "SearchStockID') && UserPreferences['BarcodeScanner']=='1') $$('" + scrpts + "SearchStockID').focus();\n"
            + "};\n"
            + "  pU.ps."+ scrpts+".focusneeder2=function(){"
            + " pU.ps."+ scrpts+".focusneeder();\n"
            + "};"
            + "    window.onfocus = function () { \n"
            + "       if(pU.ps." + scrpts + ") pU.ps." + scrpts + ".focusneeder();\n"
            + "      };"
            + "\t  pU.ps."+ scrpts+".confirmmessage=function()\n"
            + "{\n"
            + "   var "+ scrpts+"labela='" + translateLabel(ctx,"Return Inward")+ "';\n"
            + " return '" + translateLabel(ctx,"About to execute")+ " '+"+ scrpts+"labela+' "+translateLabel(ctx,"Transaction of Amount")+": '+getcomboattr($$('" + scrpts + "CurrencyID'),'valuesymbol')+' '+$$$('" + scrpts + "Total')"
            + "+'<br/> "+translateLabel(ctx,"from")+" "+ctx.getCustomerLabel()+":<br/> ID: '"
            + "+$$$('" + scrpts + "CustomerID')+'<br/>'"
            + "+$('#" + scrpts + "CustomerID').parents('.contol-holder').eq(0).find('.keyname').eq(0).text()+'<br/>"+translateLabel(ctx,"SHOULD I CONTINUE")+"?';"
            + "};\n"
            + " pU.ps."+ scrpts+".Validate=function()\n"
            + "{\n"
            + "\tif ($$$('" + scrpts + "CustomerID')==\"\" ) {alert('" + translateLabel(ctx,"Select the")+" "+translateLabel(ctx,ctx.getCustomerLabel())+"');return false;}\n"
            + "\t\n"
            + "\tvar items=  $(\"#" + scrpts + "SalesItems\").find(\"tr\")\n"
            + "\tvar len=items.length;\n"
            + "\tvar itemsdata=\"\";\n"
            + "\tvar i=1;\n"
            + "\tfor(i=1;i<len;i++)//i=1 because of the table header it self\n"
            + "\t{\n"
            + "\t\tvar sitem=$(items[i]).children();\n"
            + "              if(sitem[8].innerHTML=='') continue;\n"  
            + "\t\tif(itemsdata!=\"\") itemsdata+=\"\\n\";//new line\n"
            + "\t\titemsdata+=\"\" + sitem[8].innerHTML+\"\\n\";\n"
            + "\t\titemsdata+=\"\" + $(sitem[3]).children().eq(0).val() +\"\\n\";\n"
            + "\t\titemsdata+=\"\" + filter($(sitem[4]).children().eq(0).val())+\"\\n\";\n"
            + "\t\titemsdata+=\"\" + filter($(sitem[5]).children().eq(0).val())+\"\\n\";\n"
            + "\t\titemsdata+=\"\" + $(sitem[2]).children().eq(0).val()+\"_\";\n"
            + "\t}\n"
            + "$$('" + scrpts + "Items').value=(len-1);"
            + "$$('" + scrpts + "ItemsData').value=itemsdata;"
            + "if(itemsdata=='') {alert('" + translateLabel(ctx,"the cart is empty")+"'); return false;}"
            + " return true;"            
            + "}\n"
            + " pU.ps."+ scrpts+".callprint=function(BatchID,tdesc)\n"
            + "{\n"
            + "\tif(!pU.isbhtml) pU.load_atag_url(\"StockIntakeReturnInwardPrinter.jsp?BatchID=\"+BatchID,tdesc);\n"
            + "}\n"
            + " pU.ps."+ scrpts+".editQtyPrice=function(ele)\n"
            + "{\n"
            + " var actrowc=$(ele).parent().parent().children('td');\n"
            + " var tqty=$(actrowc[3]).children().eq(0).val();"
            + "actrowc[6].innerHTML= getcomboattr($$('" + scrpts + "CurrencyID'),'valuesymbol')+' '+format( tqty*filter($(actrowc[5]).children().eq(0).val())) ;//Total Sold\n"
            + "\tpU.ps."+ scrpts+".calcTotal_Vat(true);\n"
            + "}\n"
            + "pU.ps."+ scrpts+".showItemSelector=function(td)\n"
            + "{\n"
            + "pU.ps."+ scrpts+".activerow=$(td).parent();"
            + "pU.productpicker.dpDiv.find('.productpoptable input.filter').eq(1).val('').keyup();"
            + "pU.productpicker.setCurrentinstance_Show($(td).children('input').eq(0));"
            + "pU.productpicker.dpDiv.find('.productpoptable input.filter').eq(1).focus();"
            + "};\n"
            + " pU.ps."+ scrpts+".selectsearchstockid=function(ele,qty)"
            + "{\n"
            + "var dat=filterAlphaNumeric(ele.value);\n"
            + "dat=dat.toUpperCase();" 
            + " if(dat=='') {ele.focus();return;}"
            + "pU.ps."+ scrpts+".selectsearchstockiddata(dat,qty.value);\n"
            + "if(UserPreferences['BarcodeScanner']=='1')qty.value='1'; else qty.value='';\n"
            + "ele.value='';\n"
            + "ele.focus();\n"
            + "};\n"
            + " pU.ps."+ scrpts+".selectsearchstockiddata=function(dat,qty)"
            + "{\n"
            + "var exists=$(\"tr[pid='R_\"+dat+\"']\",$('#" + scrpts + "SalesItems'));"
            + "if(exists.length==0) "
            + "exists=$(\"tr[barcode='R_\"+dat+\"']\",$('#" + scrpts + "SalesItems'));"
            + "if(exists.length>0) "
            + "{"
            + "  var qtyedito=exists.eq(0).children('td').eq(3).children().eq(0);"
            + "    qtyedito.val( (qtyedito.val()*1) + (qty*1) );"
            + " qtyedito.change();"
            + "} "
            + "else"
            + "{"
            + "pU.ps."+ scrpts+".activerow.children('td').eq(3).children().eq(0).val(qty);"
            + "  var item=$('tr.R_'+dat,$('#productpopcontents'));"
            + "if(item.length>0) "
            + "{"
            + "pU.ps."+ scrpts+".updatecart(null,item);"
            + "} "
            + "else{"
            + "var itemrow=pU.ps."+ scrpts+".activerow;"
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
            + "var actrowc=itemrow.children('td');\n"
            + "$(actrowc[3]).children().eq(1).text(Result.getAttribute('Measure'));"
            + "$(actrowc[3]).children().eq(0).attr('required','required');\n"
            + "$(actrowc[4]).children().eq(0).attr('required','required');\n"
            + "$(actrowc[5]).children().eq(0).attr('required','required');\n"
            + " actrowc.eq(1)[0].innerHTML=Result.getAttribute('Name');//Description\n"
            + " $(actrowc[4]).children().eq(0).val(format(filter(Result.getAttribute('CPrice'))/getcomboattr($$('" + scrpts + "CurrencyID'),'togcrate')));//UnitCostPrice\n"
            + " $(actrowc[5]).children().eq(0).val(format(filter(Result.getAttribute('Price'))/getcomboattr($$('" + scrpts + "CurrencyID'),'togcrate')));//UnitSoldPrice\n"
            + " actrowc[8].innerHTML=Result.getAttribute('ID');//ProductID\n"
            + "if($(actrowc[4]).children().eq(0).val()=='0') $(actrowc[4]).children().eq(0).val('');\n"
            + "if($(actrowc[5]).children().eq(0).val()=='0') $(actrowc[5]).children().eq(0).val('');\n"
            + "$(actrowc[3]).children().eq(0).change();\n"
            + "},"
            + "     error: function (XMLHttpRequest, textStatus) {"
            + "itemrow.children('td').eq(1).html(\"<i class='icon fa fa-warning'/> " + translateLabel(ctx,"Barcode or ProductID") + ": \"+dat+\" " + translateLabel(ctx,"Failed") + ":\"+textStatus);"
            + "  }"
            + "   });"
            + "pU.ps."+ scrpts+".addcartrow(false);"
            + "} "
            + "}"
            + "};\n"
            + " pU.ps."+ scrpts+".updatecart=function(active_element,tr_)\n"
            + "{\n"
            + "var tr=$(tr_);"
            + "pU.ps."+ scrpts+".activerow.attr('pid',tr.attr('pid'));\n"
            + "pU.ps."+ scrpts+".activerow.attr('barcode',tr.attr('barcode'));\n"
            + "\t//update object\n"
            + " var actrowc=pU.ps."+ scrpts+".activerow.children('td');\n"
            + " var datarowc=tr.children('td');\n"
            + "$(actrowc[3]).children().eq(1).text(datarowc[4].innerHTML);        "//qty measure
            + "$(actrowc[3]).children().eq(0).attr('required','required');\n"
            + "$(actrowc[4]).children().eq(0).attr('required','required');\n"
            + "$(actrowc[5]).children().eq(0).attr('required','required');\n"
            + " actrowc.eq(1).children().eq(1)[0].innerHTML=datarowc[1].innerHTML;//Description\n"
            + " $(actrowc[4]).children().eq(0).val(format(filter(datarowc[3].innerHTML)/getcomboattr($$('" + scrpts + "CurrencyID'),'togcrate')));//UnitCostPrice\n"
            + " $(actrowc[5]).children().eq(0).val(format(filter(datarowc[2].innerHTML)/getcomboattr($$('" + scrpts + "CurrencyID'),'togcrate')));//UnitSoldPrice\n"
            + " actrowc[8].innerHTML=datarowc[0].innerHTML;//ProductID\n"
            + "if($(actrowc[4]).children().eq(0).val()=='0') $(actrowc[4]).children().eq(0).val('');\n"
            + "if($(actrowc[5]).children().eq(0).val()=='0') $(actrowc[5]).children().eq(0).val('');\n"
            + ""
            + "pU.ps."+ scrpts+".editQtyPrice($(actrowc[5]).children().eq(0));\n"
            + "actrowc=datarowc=null;\n"
            + "\tpU.ps."+ scrpts+".calcTotal_Vat();\n"
            + "}\n"
            + " pU.ps."+ scrpts+".addcartrow=function(fromblur)\n"
            + "{\n"
            + "\tvar len= $(\"#" + scrpts + "SalesItems\").find(\"tr\").length;\n"
            + "var textval='1';\n"
            + "if(len>1) try{textval= $(\"#" + scrpts + "SalesItems\").find(\"tr\").eq(len-1).children('td').eq(8).text();}catch(exception){}\n"
            + "if( textval!=''){"
            + "\t\n"
            + " var rowlen=0;"
            + " try{rowlen=1*$(\"#" + scrpts + "SalesItems\").find(\"tr\").eq(len-1).children('td').eq(9).text();}catch(exception){}\n"
            + "  rowlen+=1;"
            + "\t\n"
            + "\t//construct object\n"
            + " var cartitemid='" + scrpts + "item_'+rowlen;"
            + " var cartitem='<tr class=\"item\" id=\"'+cartitemid+'\">';\n"
            + " cartitem +='<td>'+len+'</td>';//S/N\n"
            + " cartitem +='<td class=\"link \"  onclick=\"pU.ps." + scrpts + ".showItemSelector(this)\"><input class=\"hidden-accessible\"  popupcallback=\"pU.ps."+scrpts+".updatecart\"/><span>" + translateLabel(ctx,"Click to select an item") + "</span></td>';//Description\n"
            + " cartitem +='<td class=\" \" ><input class=\"inlineeditor \" maxlength=\"200\" value=\"\" /></td>';//Notes\n"
            + " cartitem +='<td class=\" \" ><input class=\"inlineeditor2  numeric\"  value=\"\" onchange=\"pU.ps."+scrpts+".editQtyPrice(this)\"/><span></span></td>';//Qty\n"
            + " cartitem +='<td class=\" \" ><input class=\"inlineeditor  numeric \"  value=\"\"  /></td>';//UnitCostPrice\n"
            + " cartitem +='<td class=\" \" ><input class=\"inlineeditor  numeric \"  value=\"\"  onchange=\"pU.ps."+scrpts+".editQtyPrice(this)\"/></td>';//UnitSoldPrice\n"            
            + " cartitem +='<td></td>';//Total\n"
            + " cartitem +='<td><a  onclick=\"pU.ps." + scrpts + ".deletecartitem('+rowlen+')\"><i class=\"taskicon red fa fa-times \"  /></a></td>';\n"
            + " cartitem +='<td class=\"hide\"></td>';//ProductID\n"
            + " cartitem +='<td class=\"hide\">'+rowlen+'</td>';//i for porper row numbering\n"
            + " cartitem +='</tr>';\t\n"
            + "\t//inject into table object\n"
            + "\t$(\"#" + scrpts + "SalesItems\").append(cartitem);\n"
            + "cartitem=null;  \n"
            + " }\n"
            + "\tpU.ps."+ scrpts+".sortcartitem();\n"
            + "       pU.ps."+ scrpts+".focusneeder();\n"
            + "}\n"
            + " pU.ps."+ scrpts+".calcTotal_Vat=function(fromblur)\n"
            + "{\n"
            + "\tvar obj= $(\"#" + scrpts + "SalesItems\").find(\"tr\")\n"
            + "\tvar len=obj.length;\n"
            + "\tvar i=1;"
            + "   var Amount=0;\n"
            + "\tfor(i=1;i<len;i++)//i=1 because of the tble header it self\n"
            + "\t{\n"
            + "\t\tAmount+=(1*filter($(obj[i]).children()[6].innerHTML));\n"
            + "\t}\n"
            + "  $$('" + scrpts + "Total').value=Amount;\n"
            + "$$('" + scrpts + "Total').value=format($$$('" + scrpts + "Total'));"
            + "pU.ps."+ scrpts+".addcartrow(fromblur);"
            + "}\n"
            + " pU.ps."+ scrpts+".deletecartitem=function(ind)\n"
            + "{\n"
            + "\t//delete item from table \n"
            + "\t$(\"#" + scrpts + "item_\"+ind).remove();\n"
            + "\t\n"
            + "\tpU.ps."+ scrpts+".calcTotal_Vat();\n"
            + "\treturn false;\n"
            + "\t\n"
            + "}\n"            
            + " pU.ps."+ scrpts+".resetform=function()\n"
            + "{\n"
            + "\t//alert('called');\n"
            + "\t$(\" .item\",$(\"#" + scrpts + "SalesItems\")).remove();\n"
            + "\t$$('" + scrpts + "Total').value=\"\";\n"
            + "   $$('" + scrpts + "BatchRefNo').value='';\n"
            + "   $$('" + scrpts + "ANotes').value='';\n"
            + "pU.ps."+ scrpts
            + ".addcartrow();"
            + "}\n"
            + " pU.ps."+ scrpts+".sortcartitem=function()\n"
            + "{\n"
            + "//get number of children in SaleItems\n"
            + "\tvar obj= $(\"#" + scrpts + "SalesItems\").find(\"tr\")\n"
            + "\tvar len=obj.length;\n"
            + "\tvar i=1;\n"
            + "\tfor(i=1;i<len;i++)//i=1 because of the tble header it self\n"
            + "\t{\n"
            + "\t\t$(obj[i]).children()[0].innerHTML=(i);\n"
            + "\t}\n"
            + "pU.ps."+ scrpts+".activerow=$(obj[len-1]);" //last editor
            + "}\n"
            + "pU.ps."+ scrpts+".addcartrow();\n"
            + "\t\t\t\t  </script> \n";
// In the script, a repeated barcode or product id adds its quantity to the existing row, matched
// on the pid or barcode attribute. A new code fills the active row from the loaded picker table,
// or else from Prod_PopJS.jsp, and a blank row is added without waiting for that reply. Prices are
// divided by the currency's togcrate, so a cost of 100 at rate 2 shows 50. A zero price is cleared
// to blank. Row ids keep increasing after deletions, while the visible serial numbers are
// renumbered each time.
this.appendString(htmlresponse,""+fx);
    }

    /**
     * Returns a short description of the servlet.
     *
     * @return a String containing servlet description
     */
    @Override
    public String getServletInfo() {
        return "Servlet/Page Sales_JournalWrite";
    }
}
