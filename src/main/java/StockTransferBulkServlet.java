/*
 * Handles a bulk stock transfer between warehouses. It either renders an entry form with a
 * client-side cart or processes a submitted cart inside one database transaction. The form's
 * script serializes cart rows into the hidden ItemsData field as alternating stock-id and quantity
 * lines and posts them back with rpMode 4. For each pair, the handler checks the source stock row
 * and its quantity, and finds or creates the matching destination stock row. It then moves the
 * units and records a stocktransfer row. After commit it logs the batch, notifies users and reads
 * back updated unit counts; every mode ends in renderResponse.
 */
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Both the plain path and the .jsp path map here, so the form's action "StockTransferBulk.jsp"
 * posts back to this same servlet.
 */
@WebServlet(name = "StockTransferBulk", urlPatterns = {"/StockTransferBulk",
    "/StockTransferBulk.jsp"
})
public class StockTransferBulkServlet extends BankedCashServlet {

    // Builds the page into one StringBuilder according to rpMode and hands it to renderResponse at
    // the end, whichever branch ran.
    @Override
    public void processRequest(final HttpServletRequest request, final HttpServletResponse response, final MySqlDatabase db, final UserContext user) {

        this.renderPage(request, response, user, db);
        // Checks access to module id "104" with the flag true; what a denial does is left to
        // hasModuleAccess.
        this.hasModuleAccess(request, user, db,"104",true);

        // SN prefixes every generated element id and names the pU.ps.<SN> script object, so the
        // server-rendered fields and the client functions refer to the same elements.
        String SN = this.getScriptName(request);

        StringBuilder form = new StringBuilder();

        // Modes 1 to 3 leave the form empty, 4 and 5 process a submitted cart, and any other value
        // renders the input form.
        switch (getIntParam(request, "rpMode")) {
            case 1:
            case 2:
            case 3:
                break;
            case 4:
            case 5: {
                // rpMode 4/5: handle the submitted cart

                final StringBuilder realContent = new StringBuilder();

                // Every failed check below goes through throwError, and the catch blocks at the
                // end turn the resulting exception into the user's error message, so later steps
                // in the try are skipped.
                try {
                    // Runs before any parameter is read, so a detected resubmission stops the
                    // handler before the transaction begins.
                    this.checkResubmission(request, db, user);

                    String DateTransfered = this.getZonedDateParam(request, user, "DateTransfered");
                    // The source warehouse is only compared against the destination here; each
                    // item's own warehouse is checked again inside the loop.
                    String WareHouseID = this.getParam(request, "WareHouseID"); //source

                    String DestWareHouseID = this.getParam(request, "DestWareHouseID");
                    String Remarks = this.getParam(request, "Remarks");


                    // Date, destination and remarks are all required; the date comes through the
                    // user's zone-aware date parameter helper.
                    if (this.isBlank(DateTransfered)) {
                        this.throwError("Date Transfered not provided");
                    }
                    if (this.isBlank(DestWareHouseID)) {
                        this.throwError("Destination " + user.getWareHouseLabel() + " not Selected");
                    }
                    if (this.isBlank(Remarks)) {
                        this.throwError("Remarks not provided");
                    }

                    // The comparison ignores case, so source "w1" and destination "W1" are treated
                    // as the same warehouse and rejected.
                    if (DestWareHouseID.equalsIgnoreCase(WareHouseID)) {
                        this.throwError(translateLabel(user,"Source and Destination") + " " + translateLabel(user,user.getWareHouseLabel()) + " " + translateLabel(user,"are the same"));
                    }
                    // Without access id 100, the destination warehouse must belong to the user's
                    // own location. Its LocationID is looked up and compared with
                    // user.getLocationId().
                    if (!user.hasAccessId(100)) {
                        // DestWareHouseID is non-blank here and goes through escapeSql because it
                        // sits inside a quoted SQL literal.
                        QueryResult rsOffice = db.query("select `LocationID` from `warehouses` where `ID`='" + escapeSql(DestWareHouseID) + "'");
                        rsOffice.next();
                        if (rsOffice.getInt("LocationID") != user.getLocationId()) {
                            this.throwError(translateLabel(user,"Selected Destination") + "  " + translateLabel(user,user.getWareHouseLabel()) + " " + translateLabel(user,"is not in your") + " " + translateLabel(user,user.getOfficeLocationLabel()));
                        }
                    }


                    // Stays 0 unless the Updateprices parameter has text. The checkbox sends "1"
                    // when ticked and "0" otherwise, and only exactly 1 makes the destination take
                    // the source prices below.
                    int updateprices = 0;
                    if (this.isNotNullString(this.getParamText(request, "Updateprices"))) {
                        updateprices = this.getAbsIntValue(request, "Updateprices");
                    }

                    // Every stock change and transfer row for the whole cart is issued after
                    // begin, and commit is only reached after the loop, so a failure on any item
                    // means the batch is never committed.
                    db.begin();
                    String batchID = null;


                    // ItemsData holds alternating lines, stock id then quantity. For example,
                    // "15\n3\n22\n1.5" yields the pairs (15, 3) and (22, 1.5), which is why the
                    // loop steps by 2.
                    String[] items = this.splitString("\n", this.trimString(this.getParamText(request, "ItemsData")));
                    for (int i = 0, max = this.lengthOf(items); i < max; i += 2) {
                        //1st is the stock id, 2nd is the quantity
                        String StockID = this.htmlEscape(items[i]);
                        // A quantity of zero or below, such as "0" or "-2", stops the whole batch.
                        double Qty = this.parseDoubleSafe(this.htmlEscape(items[i + 1]));
                        if (Qty <= 0) {
                            this.throwError(translateLabel(user,"Quantity to be transferred not provided"));
                        }

                        //query
                        Map<String, String> querier = new HashMap<String, String>();
                        // The query built by SqlQueries.buildStockQuery is filtered by the keys
                        // placed in this map.
                        querier.put("StockID", StockID);
                        //restrict to the user's location unless access 102 is granted
                        if (!user.hasAccessId(102)) {
                            // Without access id 102, the stock row must also be in the user's
                            // location; otherwise any location's row matches.
                            querier.put("LocationID", user.getLocationId() + ""); //locationid must match
                        }

                        // The columns read from this row (ID, UnitsInStock, WID, WareHouse, PID,
                        // prices, Currency, ToGCRate, LastStockDate, ReOderLevel, SupplierID) feed
                        // the checks and the destination insert or update.
                        QueryResult rsf = db.query("SELECT " + SqlQueries.buildStockQuery(querier));

                        // Only the first matching row is used.
                        rsf.next();

                        // A blank ID means no row matched the stock id within the allowed
                        // location.
                        if (this.isBlank(rsf.getString("ID"))) {
                            this.throwError(translateLabel(user,"The specified stock record not found"));
                        }
                        // With 10 units in stock, a quantity of 12 gives 10 - 12 = -2 and is
                        // rejected, while a quantity of 10 gives 0 and is allowed.
                        if (rsf.getDouble("UnitsInStock") - Qty < 0) {
                            this.throwError(translateLabel(user,"The specified stock-record does not have up to the specified quantity") + ":" +
                                    Qty + " " + translateLabel(user,"for transfer. It has") + ": " +
                                    rsf.getString("UnitsInStock") + " " + translateLabel(user,"Units"));
                        }

                        //check if source warehouse same as dest warehouse
                        if (this.equalsIgnoreCaseNullable(rsf.getString("WID"), DestWareHouseID)) {
                            // Guards against a stock row that already sits in the destination
                            // warehouse, even if the form's source picker said otherwise.
                            this.throwError(translateLabel(user,"Source") + "  " + translateLabel(user,user.getWareHouseLabel()) + ": " +
                                    rsf.getString("WareHouse") + " " + translateLabel(user,"is the same with destination") + " " + translateLabel(user,user.getWareHouseLabel()));
                        }


                        //check if destination has record
                        int DSID = 0;
                        // Looks for the same product (PID) already stocked in the destination
                        // warehouse.
                        QueryResult rsf2 = db.query("select `ID`,`Currency` from `stocks` where `PID`=" + rsf.getString("PID") + " and `WID`='" + escapeSql(DestWareHouseID) + "'");
                        try {
                            // When no destination row exists, the blank-ID branch throws "No
                            // record found". The catch below handles that by inserting a new
                            // destination row instead of updating.
                            rsf2.next();
                            if (this.isBlank(rsf2.getString("ID"))) {
                                this.throwError("No record found");
                            } else {


                                // DSID is the destination stock row that the transfer record will
                                // point to.
                                DSID = rsf2.getInt("ID");
                                // Increments in place rather than writing a computed total. Qty is
                                // a double, so a quantity of 3 appears in the SQL as "+3.0".
                                String yy = "UPDATE `stocks` SET " +
                                        "`UnitsInStock` = `UnitsInStock`+" + Qty + "";
                                // Copies cost, selling price, currency and rate from the source
                                // row only when the checkbox was ticked.
                                if (updateprices == 1) {
                                    yy = yy +
                                            ",`UnitCostPrice` =" + rsf.getDouble("UnitCostPrice") + " " +
                                            ",`SellingPrice` =" + rsf.getDouble("SellingPrice") + " " +
                                            ",`Currency` ='" + rsf.getInt("Currency") + "' " +
                                            ",`ToGCRate` =" + rsf.getDouble("ToGCRate") + " ";
                                }
                                // The WHERE clause is appended last so it follows any optional
                                // price columns.
                                yy = yy + " WHERE `ID` =" + DSID + " ";


                                // After this update, control skips the catch and goes on to
                                // decrement the source.
                                db.executeUpdate(yy);
                            }
                        } catch (Exception exh) {

                            //no destination record yet: create one from the source record
                            db.executeUpdate("INSERT INTO `stocks` ( " +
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
                                    "`ReOderLevel`, `SupplierID` " +
                                    ") VALUES ( " +
                                    "NULL" + " , " +
                                    "" +
                                    "'" + rsf.getString("PID") + "', " +
                                    "" +
                                    "'" + escapeSql(DestWareHouseID) + "', " +
                                    "" + Qty + ", " +
                                    "" +
                                    "" + rsf.getDouble("UnitCostPrice") + ", " +
                                    "" +
                                    "" + rsf.getDouble("SellingPrice") + ", " +
                                    "" +
                                    "'" + rsf.getInt("Currency") + "', " +
                                    "" +
                                    "" + rsf.getDouble("ToGCRate") + ", " +
                                    "" +
                                    "NULL, " +
                                    (this.isBlank(rsf.getString("LastStockDate")) ? "NULL, " : "'" + rsf.getString("LastStockDate") + "', ") +
                                    "" +
                                    "'" + rsf.getString("ReOderLevel") + "', " +
                                    "" +
                                    "'" + rsf.getString("SupplierID") + "'" +
                                    " )");

                            DSID = db.getLastInsertId();
                        }
                        //update source units in stock
                        db.executeUpdate("UPDATE `stocks` SET `UnitsInStock` = `UnitsInStock`-" + Qty + " " +
                                " WHERE `ID` ='" + escapeSql(StockID) + "' ");

                        //add one to transfers table
                        db.executeUpdate("INSERT INTO `stocktransfer` (" +
                                "`ID` ," +
                                "`SSID` ," +
                                "`DSID` ," +
                                "`Qty` ," +
                                "`Remarks`," +
                                "`DateTransfered`," +
                                "`DateTime` ," +
                                "`DateTime_` ," +
                                "`UserID`" +
                                ")VALUES (" +
                                "" +
                                "seq_next_val('stocktransfer')" +
                                "  , " +
                                "" +
                                "'" + escapeSql(StockID) + "', " +
                                "" +
                                "'" + DSID + "', " +
                                "" +
                                "'" + Qty + "'," +
                                "'" + escapeSql(Remarks) + "', " +
                                "" +
                                "'" + escapeSql(DateTransfered) + "'," +
                                "UTC_TIMESTAMP() " +
                                "," +
                                "" +
                                "UTC_TIMESTAMP() " +
                                ", " +
                                "" +
                                "'" + user.getUserId() + "'" +
                                "  " +
                                " ) " +
                                "  ");
                        // Reads back the sequence value just used so it can be reported to the
                        // user.
                        int ID_INSERTED = db.getLastSequenceInsertId();

                        // Builds a comma list of transfer IDs. For example, transfers 501 and 502
                        // give "501,502", which is used in the log, notification and notice.
                        if (batchID == null) batchID = ID_INSERTED + "";
                        else batchID += "," + ID_INSERTED;
                    }

                    // Logged inside the transaction, just before commit.
                    this.logSubmission(request, db, user);
                    // A false commit is turned into an error carrying the database's last error
                    // text, so the success messages below are skipped.
                    if (!db.commit()) this.throwError(db.getLastError());


                    this.logActivity(request, user, db, this.translate2(user,"Registered") + " " + this.translate2(user,"stock") + " " + this.translate2(user,"transfers") + " " + this.translate2(user,"with") + " ID:" + batchID);
                    // Notifies users under notification type 13 with the same batch text that was
                    // logged.
                    this.notifyUsers(user, db, 13, this.translateLabel(user,"Registered") + " " + this.translate2(user,"stock") + " " + this.translate2(user,"transfers") + " " + this.translate2(user,"with") + " ID:" + batchID);
                    user.setNotice(this.translateLabel(user,"Stock transfers with") + " IDs:" + batchID + " " + this.translateLabel(user,"registered"));

                    //get the rows
                    String LastUpdate = this.getSanitizedParam(request, "LastUpdate");
                    Map<String, String> querier = new HashMap<String, String>();
                    querier.put("LastUpdate", LastUpdate);
                    querier.put("LocationID", user.getLocationId() + "");

                    QueryResult rsf = db.query("SELECT " + SqlQueries.buildStockQuery(querier));
                    // Each row becomes a <US I="id" Q="units"/> element with units formatted to
                    // two decimals.
                    while (rsf.next()) {
                        realContent.append("<US " +
                                "I=\"" + rsf.getString("ID") + "\" " +
                                "Q=\"" + this.formatNumber(rsf.getDouble("UnitsInStock"), 2) + "\" " +
                                "/>");
                    }
                    rsf.close();

                } catch (SQLException ex) {
                    // SQL failures are logged with the last executed query. Any other exception,
                    // including those raised by throwError, becomes the user's error message.
                    this.logSqlError(db.getLastQuery(), ex, user, this.getServletName());
                } catch (Exception ex) {
                    user.setError(ex.getMessage());
                }
                // Runs on success and failure alike, so a reply is always appended for modes 4 and
                // 5.
                this.appendReply(form, user, null);
                break;
            }
            default: {
                //input form
                this.writeDataEntryForm(form, user, SN,
                        new String[]{"rpMode", "4", "onpostformreset", "pU.ps." + SN + ".resetform", "action", "StockTransferBulk.jsp", "validator", "pU.ps." + SN + ".Validate", "confirmmessage", "pU.ps." + SN + ".confirmmessage"});

                this.renderDateDropdown(form, user, "DateTransfered", "", "", this.translateLabel(user,"Date Transferred"), true);

                // Changing the source clears the cart and copies the chosen warehouse into the
                // item popup's form. It then resubmits #invoiceitempop_form with
                // SaleItemPopShowStockOnly set to 1.
                this.renderPopupPicker(form, user, "warehousepicker", "WareHouseID", "", this.translateLabel(user,"Source") + " " + this.translateLabel(user,user.getWareHouseLabel()), true, true, "", new String[]{"onchangecallback", "pU.ps." + SN + ".resetform0();$$('SaleItemPopWareHouseID').value=$$$('" + SN + "WareHouseID');$$('SaleItemPopShowStockOnly').value='1';$('#invoiceitempop_form').submit();", "id", SN + "WareHouseID"});
                this.renderPopupPicker(form, user, "warehousepicker", "DestWareHouseID", "", this.translateLabel(user,"Destination") + " " + this.translateLabel(user,user.getWareHouseLabel()), true, true, "", new String[]{"id", SN + "DestWareHouseID"});

                // Pressing Enter in either box, or clicking "+", calls selectsearchstockid. The
                // quantity box starts at 1 when the user's BarcodeScanner setting is 1.
                this.writeFormGroupField(
                        form,
                        user,
                        this.translateLabel(user,"Barcode /StockID"),
                        "<div class=\"input-group\"" + " >" +
                                "     <input" +
                                " size=\"6\" " +
                                " type=\"text\"" +
                                " id=\"" + SN + "SearchStockID\"" +
                                "  " +
                                " onkeypress=\"doonenter(event,function(){pU.ps." + SN + ".selectsearchstockid($$('" + SN + "SearchStockID'),$$('" + SN + "Qtyf')); return false;})\"" +
                                " />" +
                                "<img src=\"res/img/scan.png\" " +
                                "style=\"height: 25px; vertical-align: middle;margin-left: 5px;margin-right: 5px;" + "" +
                                "cursor: pointer;\"" +
                                " onclick=\"scanbrowser('" + SN + "SearchStockID')\"/>" +
                                "     " + this.translateLabel(user,"Qty") + ": <input" +
                                " size=\"5\" " +
                                " type=\"text\"" +
                                " id=\"" + SN + "Qtyf\"" +
                                " value=\"" + (user.getSettingInt("BarcodeScanner") == 1 ? "1" : "") + "\"" +
                                " class=\"numeric\"" +
                                " " +
                                " onkeypress=\"doonenter(event,function(){pU.ps." + SN + ".selectsearchstockid($$('" + SN + "SearchStockID'),$$('" + SN + "Qtyf')); return false;})\"" +
                                " />" +
                                "" +
                                "" +
                                "<input" +
                                " type=\"button\"" +
                                "  " +
                                " value=\"+\" title=\"" + this.translateLabel(user,"Add to cart") + "\" " +
                                " onclick=\"pU.ps." + SN + ".selectsearchstockid($$('" + SN + "SearchStockID'),$$('" + SN + "Qtyf')); return false;\"" +
                                "/>" +
                                "</div>"
                );

                // The header has five columns. Rows added by addcartrow carry two more hidden
                // cells, the stock id at index 5 and a row number at index 6, which Validate and
                // addcartrow read.
                this.appendString(
                        form,
                        "     \n" +
                                "<hr class=\"clear\" width=\"100%\" />" +
                                "<div" +
                                "  class=\"scrolldiv table-responsive\">" +
                                "       <table  class=\"table table-condensed table-striped SalesItems\"  id=\"" + SN + "SalesItems\" >" +
                                "" +
                                "<thead>" +
                                "<tr>" +
                                "<th>" + this.translateLabel(user,"S/N") + "</th>" +
                                "<th>" + this.translateLabel(user,"Description") + "</th>" +
                                "<th>" + this.translateLabel(user,"Qty") + "</th>" +
                                "<th>" + this.translateLabel(user,"Units In Stock") + "</th>" +
                                "<th></th>" +
                                "</tr>" +
                                "</thead>" +
                                "<tbody>" +
                                "</tbody>" +
                                "</table>" +
                                "</div>"
                );

                // Validate fills Items with the row count and ItemsData with the id and quantity
                // lines that the submit branch parses.
                this.renderHiddenField(form, user, "Items", "", new String[]{"id", SN + "Items"});
                this.renderHiddenField(form, user, "ItemsData", "", new String[]{"id", SN + "ItemsData"});


                // Remarks is required here and again on the server, and is limited to 200
                // characters.
                this.renderTextArea(form, user, "Remarks", "", this.translateLabel(user,"Remarks"), null, true, new String[]{"maxlength", "200", "rows", "3"});


                // Posts "1" when ticked and "0" otherwise.
                this.renderCheckboxWithScript(form, user, "Updateprices", "1", "0",
                        false, this.translateLabel(user,"Update destination stock-record's cost and selling price"), null, new String[0]);

                // Cancel and submit buttons for the form.
                this.writeDefaultFormControls(form, user, SN, this.translateLabel(user,"Cancel"), this.translateLabel(user,"Do Transfer"));


                //script

                this.appendString(form, "<script type=\"text/javascript\">");

                // Creates the item popup picker once. Validate skips rows with a blank hidden
                // stock-id cell and joins the remaining rows into id and quantity lines.
                // selectsearchstockid upper-cases the scanned code and adds the quantity to a
                // matching row (by ssid, barcode or bc_ class); otherwise it fills the active row
                // from the popup. updatecart copies the popup row's description, units and stock
                // id into the active row. addcartrow appends a blank row only when the last row
                // already has a stock id. sortcartitem renumbers rows and makes the last one
                // active.
                this.appendString(form, "" +
                        "if(!pU[\"invoiceitempoppicker\"])        {        pU.createPopupPicker('invoiceitempoppicker',"
                        + "'invoiceitempop','InvoiceSalesItemsPopJS.jsp',3,0,null);        }"
                        + "" +
                        "pU.ps." + SN + ".activerow=null;" +
// initialize the active row
                        "\n" +
                        "\t  pU.ps." + SN + ".confirmmessage=function()\n" +
                        "{\n" +
                        " return '" + this.translateLabel(user,"About to execute bulk stock transfer") + ".\\n" + this.translateLabel(user,"SHOULD I CONTINUE") + "?';" +
                        "};" +
                        "\n" +
                        " pU.ps." + SN + ".Validate=function()\n" +
                        "{\n" +
                        "\tif ($$$('" + SN + "WareHouseID')==\"\" ) {alert('" + this.translateLabel(user,"Select the  source") + " " + this.translateLabel(user,user.getWareHouseLabel()) + "');return false;}" +
                        "\n" +
                        "\tif ($$$('" + SN + "DestWareHouseID')==\"\" ) {alert('" + this.translateLabel(user,"Select the  destination") + " " + this.translateLabel(user,user.getWareHouseLabel()) + "');return false;}" +
                        "\n" +
                        "\tif ($$$('" + SN + "WareHouseID')==$$$('" + SN + "DestWareHouseID')) {alert('" + this.translateLabel(user,"Source") + " " + this.translateLabel(user,user.getWareHouseLabel()) + " " + this.translateLabel(user,"and destination") + " " + this.translateLabel(user,user.getWareHouseLabel()) + " " + this.translateLabel(user,"are the same") + "');return false;}" +
                        "\n" +
                        "\t" +
                        "\n" +
                        "\t" +
                        "\n" +
                        "\tvar items=  $(\"#" + SN + "SalesItems\").find(\"tr\")\n" +
                        "\tvar len=items.length;\n" +
                        "\tvar itemsdata=\"\";\n" +
                        "\tvar i=1;\n" +
                        "\tfor(i=1;i<len;i++)//i=1 because of the table header it self\n" +
                        "\t{\n" +
                        "\t\tvar sitem=$(items[i]).children();\n" +
                        "      if(sitem[5].innerHTML=='') continue;\n" + //the stockid(in hidden form) is blank
                        "\t\tif(itemsdata!=\"\") itemsdata+=\"\\n\";//new line\n" +
                        "\t\titemsdata+=\"\" + sitem[5].innerHTML+\"\\n\";\n" +
                        "\t\titemsdata+=\"\" + $(sitem[2]).children().eq(0).val() +\"\";\n" +
                        "\t}\n" +
                        "" +
                        "$$('" + SN + "Items').value=(len-1);" +
                        "$$('" + SN + "ItemsData').value=itemsdata;" +
                        "if(itemsdata=='') {alert('" + this.translateLabel(user,"the cart is empty") + "'); return false;}" +
                        "return true;" +
                        "}\n" +
                        "pU.ps." + SN + ".showItemSelector=function(td)\n" +
                        "{\n" +
                        "pU.ps." + SN + ".activerow=$(td).parent();" +
                        "pU.invoiceitempoppicker.dpDiv.find('.invoiceitempoptable input.filter').eq(0).val('').keyup();" +
                        "pU.invoiceitempoppicker.setCurrentinstance_Show($(td).children('input').eq(0));" +
                        "pU.invoiceitempoppicker.dpDiv.find('.invoiceitempoptable input.filter').eq(0).focus();" +
                        "};\n" +
                        "pU.ps." + SN + ".selectsearchstockid=function(ele,qty)" + "" +
                        "{\n" +
                        "var dat=filterAlphaNumeric(ele.value);\n" +
                        "dat=dat.toUpperCase();" +
                        " if(dat=='') {ele.focus();return;}" +
                        "if(qty.value=='') {alert('" + this.translateLabel(user,"Enter a quantity") + "');$('#" + SN + "Qtyf').focus();return false;}" +
                        "var exists=$(\"tr[ssid='R_1_\"+dat+\"']\",$('#" + SN + "SalesItems'));" +
                        "if(exists.length==0) " +
                        "exists=$(\"tr[barcode='R_1_\"+dat+\"']\",$('#" + SN + "SalesItems'));" +
                        "if(exists.length==0) " +
                        "exists=$(\"tr.bc_\"+dat,$('#" + SN + "SalesItems'));" +
                        "if(exists.length>0) " +
                        "" +
                        "{" +
                        "  var qtyedito=exists.eq(0).children('td').eq(2).children().eq(0);" +
                        "    qtyedito.val( (qtyedito.val()*1) + (qty.value*1) );" +
                        " qtyedito.change();" +
                        "} " +
                        "else{" +
                        "" +
                        "pU.ps." + SN + ".activerow.children('td').eq(2).children().eq(0).val(qty.value);" +
                        "  var item=$('.invoiceitempoptable tr.R_1_'+dat);" +
                        "if(item.length==0) " +
                        "item=$('.invoiceitempoptable tr.bc_'+dat).eq(0);" +
                        "if(item.length>0) " +
                        "{" +
                        "pU.ps." + SN + ".updatecart(null,item);" +
                        "} " +
                        "} " +
                        "if(UserPreferences['BarcodeScanner']=='1')qty.value='1'; else qty.value='';\n" +
                        "ele.value='';\n" +
                        "ele.focus();\n" +
                        "};\n" +
                        "" +
                        " pU.ps." + SN + ".updatecart=function(active_element,tr_)\n" +
                        "{\n" +
                        "var tr=$(tr_);" +
                        "\tif ($$$('" + SN + "WareHouseID')==\"\") {alert('" + this.translateLabel(user,"Select the source") + " " + user.getWareHouseLabel() + "'); return;}\n" +
                        "\tif ($$$('" + SN + "DestWareHouseID')==\"\") {alert('" + this.translateLabel(user,"Select a destination") + " " + user.getWareHouseLabel() + "'); return;}\n" +
                        "pU.ps." + SN + ".activerow.attr('ssid',tr.attr('ssid'));\n" +
                        "pU.ps." + SN + ".activerow.attr('barcode',tr.attr('barcode'));\n" +
                        "pU.ps." + SN + ".activerow.addClass(tr.attr('barcodevaried'));\n" +
                        "\t//update object\n" +
                        " var actrowc=pU.ps." + SN + ".activerow.children('td');\n" +
                        " var datarowc=tr.children('td');\n" +
                        " actrowc.eq(1).children().eq(1)[0].innerHTML=datarowc[0].innerHTML;//Description\n" +
                        "$(actrowc[2]).children().eq(0).attr('required','required');\n" +
                        "actrowc.eq(2).children().eq(1).text(datarowc[7].innerHTML);        " +
                        " actrowc[3].innerHTML=datarowc[4].innerHTML+' '+datarowc[7].innerHTML;//units in stock\n" +
                        " actrowc[5].innerHTML=datarowc[3].innerHTML;//StockID\n" +
                        "actrowc=datarowc=null;\n" +
                        "pU.ps." + SN + ".addcartrow(false);" +
                        "}\n" +
                        " pU.ps." + SN + ".addcartrow=function(fromblur)\n" +
                        //add cart row
                        "{\n" +
                        "\tvar len= $(\"#" + SN + "SalesItems\").find(\"tr\").length;\n" +
                        "var textval='1';\n" +
                        "if(len>1) try{textval= $(\"#" + SN + "SalesItems\").find(\"tr\").eq(len-1).children('td').eq(5).text();}catch(exception){}\n" +
                        "if( textval!=''){" +
                        "\t\n" +
                        " var rowlen=0;" +
                        " try{rowlen=1*$(\"#" + SN + "SalesItems\").find(\"tr\").eq(len-1).children('td').eq(6).text();}catch(exception){}\n" +
                        "  rowlen+=1;" +
                        "\t\n" +
//construct object
                        "\t//construct object\n" +
                        " var cartitemid='" + SN + "item_'+rowlen;" +
                        " var cartitem='<tr class=\"item\" id=\"'+cartitemid+'\">';\n" +
                        " cartitem +='<td>'+len+'</td>';//S/N\n" +

                        " cartitem +='<td class=\"link \"  onclick=\"pU.ps." + SN + ".showItemSelector(this)\">"
                        + "<input class=\"hidden-accessible\"  popupcallback=\"pU.ps." + SN + ".updatecart\"/><span>" + this.translateLabel(user,"Click to select an item") + "</span></td>';//Description\n" +

                        " cartitem +='<td class=\" \" >"
                        + "<input class=\"inlineeditor2  numeric\" errmsg=\"Enter the quantity \" value=\"\" /><span></span></td>';//Qty\n" +

                        " cartitem +='<td></td>';//Units in stock\n" +
//delete button
                        " cartitem +='<td><a  onclick=\"pU.ps." + SN + ".deletecartitem('+rowlen+')\"><i class=\"taskicon red fa fa-times \"  /></a></td>';\n" +

                        " cartitem +='<td class=\"hide\"></td>';//StockID\n" +
                        " cartitem +='<td class=\"hide\">'+rowlen+'</td>';//i for porper row numbering\n" +
                        " cartitem +='</tr>';\t\n" +
//insert object to table
                        "\t//inject into table object\n" +
                        "\t$(\"#" + SN + "SalesItems\").append(cartitem);\n" +
                        "cartitem=null;  \n" +

                        "$('.keydivfocused',$('#" + SN + "invoiceform')).removeClass('keydivfocused');\n" +
                        "$('#'+cartitemid).children('td').eq(1).addClass('keydivfocused').prev().removeClass('keydivfocused');\n" +


                        " }\n" +


                        "\tpU.ps." + SN + ".sortcartitem();\n" +
                        "}\n" +
//------------------
                        " pU.ps." + SN + ".deletecartitem=function(ind)\n" +
                        "{\n" +
                        "\t//delete item from table \n" +
                        "\t$(\"#" + SN + "item_\"+ind).remove();\n" +
                        "\t\n" +
                        "pU.ps." + SN + ".addcartrow(false);" +
                        "\treturn false;\n" +
                        "\t\n" +
                        "}\n" +
                        "" + //reset
                        " pU.ps." + SN + ".resetform0=function()\n" +
                        "{\n" +
                        "\t$(\" .item\",$(\"#" + SN + "SalesItems\")).remove();\n" +
//add an empty row
                        "pU.ps." + SN + ".addcartrow();" +
                        "}\n" +

                        " pU.ps." + SN + ".resetform=function()\n" +
                        "{\n" +
                        "\t//alert('called');\n" +
//delete all rows
                        "\t$(\" .item\",$(\"#" + SN + "SalesItems\")).remove();\n" +
//add an empty row
                        "pU.ps." + SN + ".addcartrow();" +

                        "  if($$('" + SN + "DestWareHouseID'))" +
                        "    $$('" + SN + "DestWareHouseID').value=''; \n" +
                        "};\n" +
                        " pU.ps." + SN + ".sortcartitem=function()\n" +
                        "{\n" +
                        "//get number of children in SaleItems\n" +
                        "\tvar obj= $(\"#" + SN + "SalesItems\").find(\"tr\")\n" +
                        "\tvar len=obj.length;\n" +
                        "\tvar i=1;\n" +
                        "      var $j=0;\n" +
                        "\tfor(i=1;i<len;i++)//i=1 because of the tble header it self\n" +
                        "\t{\n" +
                        "\t\t$(obj[i]).children()[0].innerHTML=(i);\n" +
                        "\t}\n" +
//make sure the last item is active
                        "pU.ps." + SN + ".activerow=$(obj[len-1]);" +
                        "}\n" +
                        "pU.ps." + SN + ".addcartrow();\n" +


                        "" +
                        "\t\t\t\t  " +
                        "</script> \n");


                // Leaves the form in place for renderResponse.
                break;
            }
        }

        // Runs for every mode and passes rpMode along with a title built from the user's warehouse
        // label.
        this.renderResponse(
                request,
                response,
                db,
                user,
                this.translateLabel(user,"Bulk") + " " + this.translateLabel(user,user.getWareHouseLabel()) +" "+this.translateLabel(user,"Stock Transfer"),
                form,
                this.getIntParam(request, "rpMode")
        );
    }

    // escapes a value placed inside a quoted SQL string literal
    protected String escapeSql(final String value) {
        // A null value is returned unchanged.
        if (value == null) {
            return null;
        }
        // Doubles backslashes and single quotes, so a'b\c becomes a''b\\c.
        return value.replace("\\", "\\\\").replace("'", "''");
    }

    @Override
    public String getServletInfo() {
        // Returns a fixed descriptive string.
        return "Servlet/Page Sales_JournalWrite";
    }
}
