/*
 * Serves a bulk transfer page for raw-material stock between warehouses. In the default mode it
 * builds a form and a JavaScript cart in the shared `out` buffer. In modes 4 and 5 it reads the
 * posted cart and, inside one database transaction, moves each item's quantity from its source
 * stock row to an existing or newly inserted destination row in `stocks_rawm`, logging one
 * `stocktransfer_rawm` row per item. The client script packs the cart into `ItemsData` as
 * alternating stock-ID and quantity lines, which the server loop reads in pairs. Validation runs
 * before `begin()`, and logging and notification follow only a successful `commit()`.
 */
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Mapped at two paths; the generated form posts to the `.jsp` one.
 */
@WebServlet(name = "RawM_StockTransferBulk", urlPatterns = {"/RawM_StockTransferBulk", "/RawM_StockTransferBulk.jsp"})
public class RawMStockTransferBulkServlet extends BankedCashServlet {

    @Override
    public void processRequest(HttpServletRequest request, HttpServletResponse response,
            MySqlDatabase managedmysql, UserContext ui) {
        // Page setup and the access check for module "132" run on every mode, before the `rpMode`
        // branch is chosen.
        renderPage(request, response, ui, managedmysql);
        hasModuleAccess(request, ui, managedmysql, "132", true);
        // `reqMatAlias` prefixes every element id and the `pU.ps.<alias>` namespace in the
        // generated HTML and script, so server-side ids and script lookups must be built from this
        // same value.
        String reqMatAlias = getScriptName(request);

        int rpMode = 0;
        String qry = "";
        StringBuilder out = new StringBuilder();
        // The form sets `rpMode` to 4, and 5 is handled the same way. Values 1 to 3 produce no
        // body, and any other value renders the entry form.
        rpMode = getIntParam(request, "rpMode");

        switch (rpMode) {
            case 4:
            case 5: {
                try {
                    /**
                     * check write access
                     */
                    checkResubmission(request, managedmysql, ui);
                    // The date, source and destination are read once and apply to every line of
                    // the cart.
                    String DateTransfered = getZonedDateParam(request, ui, "DateTransfered");

                    // The submitted source is only compared with the destination. Each item's own
                    // warehouse is checked separately inside the loop.
                    String SourceWareHouseID = getParamString(request, "WareHouseID");
                    String DestinationWareHouseID = getParamString(request, "DestWareHouseID");

                    if (isBlank(DateTransfered)) {
                        throwError(("Date Transfered not provided"));
                    }

                    if (isBlank(DestinationWareHouseID)) {
                        throwError("Source " + ui.getWareHouseLabel() + " not Selected");
                    }
                    // Normalises the destination through `Long`, so " 007" becomes "7".
                    // Non-numeric text raises `NumberFormatException`, whose message ends up as
                    // the user error in the generic catch.
                    DestinationWareHouseID = String.valueOf(Long.parseLong(DestinationWareHouseID.trim()));

                    // Compares the normalised destination with the raw source text. For example,
                    // source "7" and destination "07" match, because the destination has already
                    // become "7".
                    if (DestinationWareHouseID.equalsIgnoreCase(SourceWareHouseID)) {
                        throwError(translateLabel(ui, "Source and Destination") + " " + translateLabel(ui, ui.getWareHouseLabel()) + " " + translateLabel(ui, "are the same"));
                    }

                    /**
                     * check if destination warehouse allocated to the user's
                     * current location
                     */
                    if (!ui.hasAccessId(100)) {

                        // Users without access id 100 may only send stock to warehouses whose
                        // `LocationID` equals their current location. Holders of id 100 skip this
                        // lookup entirely.
                        QueryResult wh = managedmysql.query("select `LocationID` from `warehouses` where `ID`='" + DestinationWareHouseID + "'");
                        wh.next();
                        if (wh.getInt("LocationID") != ui.getLocationId()) {
                            throwError(translateLabel(ui, "Selected Destination") + "  " + translateLabel(ui, ui.getWareHouseLabel()) + " " + translateLabel(ui, "is not in your") + " " + translateLabel(ui, ui.getOfficeLocationLabel()));
                        }

                    }

                    // All stock updates and transfer inserts below run inside this transaction
                    // until `commit()`, so a failure on any line aborts before the commit is
                    // reached.
                    managedmysql.begin();

                    // Collects the comma-separated transfer IDs for the activity log, the
                    // notification and the notice. It stays null until the first item is inserted.
                    String lastinsertedid = null;

                    // `ItemsData` holds one value per line, alternating stock ID and quantity. For
                    // example, "45\n3\n46\n1.5" gives four entries: stock 45 with 3 units and
                    // stock 46 with 1.5 units.
                    String items[] = splitString("\n", trimString(getParam(request, "ItemsData")));
                    int count = lengthOf(items);
                    // Steps by two so that `items[i]` is the stock ID and `items[i + 1]` its
                    // quantity. With four entries, `i` takes the values 0 and 2. An odd count
                    // makes the last `items[i + 1]` index out of range, and that exception's
                    // message becomes the user error.
                    for (int i = 0; i < count; i += 2) {
                        // Non-numeric stock IDs raise `NumberFormatException` and abort the whole
                        // batch.
                        String SSID = String.valueOf(Long.parseLong(trimString(items[i])));

                        double QtyToBeTransfered = parseDoubleSafe(trimString(items[i + 1]));
                        // A quantity of zero or below stops the whole batch, not just this line.
                        if (QtyToBeTransfered <= 0) {
                            throwError(translateLabel(ui, "Quantity to be transferred not provided"));//it should'nt be thrown but it would easier to trap it
                        }
                        Map<String, String> wherefields = new HashMap<>();
                        wherefields.put("StockID", SSID);
                        // Without access id 102, the lookup also filters on the user's location,
                        // so a stock row from another location comes back as not found.
                        if (!ui.hasAccessId(102)) {//not list all stocks
                            wherefields.put("LocationID", ui.getLocationId() + "");//add location constraint
                        }
                        // The builder returns the text that follows SELECT for the given filters.
                        // This code then reads ID, UnitsInStock, WID, WareHouse, RID,
                        // UnitCostPrice, Currency, ToGCRate, LastStockDate and SupplierID from the
                        // result.
                        QueryResult sourcestockrs = managedmysql.query("SELECT " + SqlQueries.buildRawMaterialStockQuery(wherefields));
                        sourcestockrs.next();

                        // A blank ID in the first row is treated as "no matching stock record".
                        if (isBlank(sourcestockrs.getString("ID"))) {
                            throwError(translateLabel(ui, "The specified stock record not found"));
                        }
                        //check if sufficient qty exists in source stock record 
                        if (sourcestockrs.getDouble("UnitsInStock") - QtyToBeTransfered < 0) {
                            throwError(translateLabel(ui, "The specified stock-record does not have up to the specified quantity") + ":" + QtyToBeTransfered + " " + translateLabel(ui, "for transfer. It has") + ": " + sourcestockrs.getString("UnitsInStock") + " " + translateLabel(ui, "Units"));
                        }

                        // Uses the stock row's own WID rather than the submitted source, so an
                        // item already held in the destination warehouse is refused.
                        if (equalsIgnoreCaseNullable(sourcestockrs.getString("WID"), DestinationWareHouseID)) {
                            throwError(translateLabel(ui, "Source") + "  " + translateLabel(ui, ui.getWareHouseLabel()) + ": " + sourcestockrs.getString("WareHouse") + " " + translateLabel(ui, "is the same with destination") + " " + translateLabel(ui, ui.getWareHouseLabel()));
                        }

                        // Zero means no existing destination row has been found yet. The catch
                        // below relies on this value to tell a missing row apart from a failed
                        // update.
                        int destinationStockID = 0;
                        //check if  Destination Stock Record Exists
                        QueryResult destrs = managedmysql.query("select `ID`,`Currency` from `stocks_rawm` where `RID`=" + sourcestockrs.getString("RID") + " and `WID`=" + DestinationWareHouseID + "");
                        // A missing destination row is signalled by an exception from next() or by
                        // an empty ID, and either way control falls into the catch block, which
                        // inserts a new row. A failure after the existing row is found, such as one
                        // from the UPDATE, is rethrown there instead of inserting a duplicate
                        // destination row.
                        try {
                            destrs.next();
                            // This error is the path by which an empty result reaches the insert
                            // branch.
                            if (isBlank(destrs.getString("ID"))) {
                                throwError("No record found");
                            } else {
                                // Once this holds a non-zero ID, any later failure in this block
                                // is rethrown rather than causing an insert.
                                destinationStockID = destrs.getInt("ID");

//update stock in target or source location
                                qry = "UPDATE `stocks_rawm` SET `UnitsInStock` = `UnitsInStock`+" + QtyToBeTransfered + "";
                                // Only `UnitsInStock` changes. The existing destination row keeps
                                // its own cost price and currency, even when the source row's
                                // values differ.
                                managedmysql.executeUpdate(qry + " WHERE `ID` =" + destinationStockID + " ");
                            }
                        } catch (Exception ex) {
                            if (destinationStockID != 0) {
                                throw ex;
                            }
//insert into stocks_rawm
                            qry = "INSERT INTO `stocks_rawm` ( `ID` , `RID` , `WID` , `UnitsInStock` , `UnitCostPrice` , `Currency` , `ToGCRate` , `LastSID` , `LastStockDate` , `SupplierID` ) VALUES ( NULL , '" + sourcestockrs.getString("RID") + "', ";
                            qry += ("'" + DestinationWareHouseID + "', ");
                            qry += ("" + (QtyToBeTransfered) + ", ");
                            qry += ("" + (sourcestockrs.getDouble("UnitCostPrice")) + ", ");
                            qry += ("'" + sourcestockrs.getInt("Currency") + "', ");
                            qry += ("" + (sourcestockrs.getDouble("ToGCRate")) + ", ");
                            qry += ("NULL, ");
                            // A blank source date is written as SQL NULL, not as an empty quoted
                            // string.
                            qry += (isBlank(sourcestockrs.getString("LastStockDate")) ? "NULL, " : "'" + sourcestockrs.getString("LastStockDate") + "', ");
                            qry += ("'" + sourcestockrs.getString("SupplierID") + "'");
                            qry += (" )");
                            managedmysql.executeUpdate(qry);
                            // The new row's generated ID becomes the DSID recorded in the transfer
                            // row below.
                            destinationStockID = managedmysql.getLastInsertId();
                        }

//update stock in target or source location
                        qry = "UPDATE `stocks_rawm` SET `UnitsInStock` = `UnitsInStock`-" + QtyToBeTransfered + " ";
                        // Debits the row named by the cart's stock ID, the same row whose quantity
                        // was checked above. For example, 10 units minus a transfer of 4 leaves 6.
                        managedmysql.executeUpdate(qry + " WHERE `ID` =" + SSID + " ");

//register stock transfer
                        qry = "INSERT INTO `stocktransfer_rawm` (`ID` ,`SSID` ,`DSID` ,`Qty` ,`DateTransfered`,`DateTime` ,`DateTime_` ,`UserID`)VALUES (seq_next_val('stocktransfer_rawm')  , '";
                        qry += (SSID) + "'";
                        qry += (", '" + destinationStockID) + "'";
                        qry += (", '" + QtyToBeTransfered) + "'";
                        qry += (", '" + DateTransfered) + "'";
                        // `DateTransfered` is the user-chosen date, while both timestamp columns
                        // take the server's current UTC time.
                        qry += (",UTC_TIMESTAMP() ");
                        qry += (",UTC_TIMESTAMP() ");
                        qry += (", '" + ui.getUserId()) + "'";
                        qry += ("   )   ");

                        managedmysql.executeUpdate(qry);
                        int transferId = managedmysql.getLastSequenceInsertId();
                        // Builds the ID list in cart order. For example, IDs 12 and then 13 give
                        // "12" and then "12,13".
                        if (lastinsertedid == null) {
                            lastinsertedid = transferId + "";
                        } else {
                            lastinsertedid = lastinsertedid + "," + transferId;
                        }
                    }
                    // Runs before the commit, so it falls inside the transaction opened above. It
                    // pairs with the `checkResubmission` call at the start of this branch.
                    logSubmission(request, managedmysql, ui);
                    // A false return from `commit()` is turned into an error carrying the
                    // database's last error message.
                    if (!managedmysql.commit()) {
                        throwError(managedmysql.getLastError());
                    }

                    // The log entry, the notification of event 29 and the notice all happen only
                    // after a successful commit, and each carries the same ID list.
                    logActivity(
                            request, ui, managedmysql, translate2(ui, "Registered") + " " + ui.getMaterialLabel() + "-" + translate2(ui, "stock") + " " + translate2(ui, "transfers") + " " + translate2(ui, "with") + " ID:" + lastinsertedid);
                    notifyUsers(ui, managedmysql, 29, translateLabel(ui, "Registered") + " " + ui.getMaterialLabel() + "-" + translate2(ui, "stock") + " " + translate2(ui, "transfers") + " " + translate2(ui, "with") + " ID:" + lastinsertedid);
                    ui.setNotice(
                            translateLabel(ui,
                                    ui.getMaterialLabel() + "-" + "Stock transfers with")
                            + " IDs:" + lastinsertedid + " " + translateLabel(ui, "registered"));

                } catch (SQLException e) {
                    // SQL failures are logged together with the last query that ran, under this
                    // servlet's name.
                    logSqlError(
                            managedmysql.getLastQuery(), e, ui, this.getServletName());
                } catch (Exception e) {
                    // For any other exception, its message becomes the error shown to the user.
                    ui.setError(e.getMessage());
                }
                // Runs after both success and failure, writing whatever notice or error was set on
                // `ui` into `out`.
                appendReply(out, ui, null);
                break;
            }
            // These modes leave `out` empty, but `renderResponse` is still called for them below.
            case 1:
            case 2:
            case 3:
                break;
            default: {

                // The form posts `rpMode` 4 to the `.jsp` path. Its reset, validator and
                // confirmation hooks name the script functions defined below under
                // `pU.ps.<alias>`.
                writeDataEntryForm(out, ui, reqMatAlias, new String[]{"rpMode", "4", "onpostformreset", "pU.ps." + reqMatAlias + ".resetform", "action", "RawM_StockTransferBulk.jsp", "validator", "pU.ps." + reqMatAlias + ".Validate", "confirmmessage", "pU.ps." + reqMatAlias + ".confirmmessage"});
                // The field name `DateTransfered` matches the parameter read in the transfer
                // branch.
                renderDateDropdown(out, ui, "DateTransfered", "", "", (translateLabel(ui, "Date Transferred")), true);

                // Changing the source clears the cart through `resetform0`, copies the new source
                // warehouse into the item popup's warehouse field, and resubmits the popup form.
                // This keeps the item list in step with the selected source.
                renderPopupPicker(out, ui, "warehousepicker",
                        "WareHouseID", "",
                        translateLabel(ui, "Source") + " " + translateLabel(ui, ui.getWareHouseLabel()), true, true,
                        "", new String[]{"onchangecallback", "pU.ps." + reqMatAlias + ".resetform0();$$('MaterialItemPopWareHouseID').value=$$$('" + reqMatAlias + "WareHouseID');$('#materialstockitempop_form').submit();", "id", reqMatAlias + "WareHouseID"});

                // The destination picker has no change callback. Its id is read by `Validate` and
                // `updatecart` in the script.
                renderPopupPicker(out, ui, "warehousepicker",
                        "DestWareHouseID", "",
                        translateLabel(ui, "Destination") + " " + translateLabel(ui, ui.getWareHouseLabel()), true, true,
                        "", new String[]{"id", reqMatAlias + "DestWareHouseID"});

                // Pressing Enter in either input, or clicking "+", calls `selectsearchstockid`
                // with the code and quantity fields. The quantity starts at 1 when the
                // `BarcodeScanner` setting is 1.
                writeFormGroupField(out, ui, translateLabel(ui, "Barcode /StockID"), "<div class=\"input-group\" >     <input size=\"6\"  type=\"text\" id=\"" + reqMatAlias + "SearchStockID\"   onkeypress=\"doonenter(event,function(){pU.ps." + reqMatAlias + ".selectsearchstockid($$('" + reqMatAlias + "SearchStockID'),$$('" + reqMatAlias + "Qtyf')); return false;})\" />"
                        + "<img src=\"res/img/scan.png\" style=\"height: 25px; vertical-align: middle;margin-left: 5px;margin-right: 5px;cursor: pointer;\" onclick=\"scanbrowser('" + reqMatAlias + "SearchStockID')\"/>"
                        + "     " + translateLabel(ui, "Qty") + ": <input size=\"5\"  type=\"text\" id=\"" + reqMatAlias + "Qtyf\" value=\"" + ((ui.getSettingInt("BarcodeScanner") == 1) ? "1" : "") + "\" class=\"numeric \"  onkeypress=\"doonenter(event,function(){pU.ps." + reqMatAlias + ".selectsearchstockid($$('" + reqMatAlias + "SearchStockID'),$$('" + reqMatAlias + "Qtyf')); return false;})\" />"
                        + "<input type=\"button\"   value=\"+\" title=\"" + translateLabel(ui, "Add to cart") + "\"  onclick=\"pU.ps." + reqMatAlias + ".selectsearchstockid($$('" + reqMatAlias + "SearchStockID'),$$('" + reqMatAlias + "Qtyf')); return false;\"/></div>");
                // Each cart body row has seven cells: S/N, description, quantity editor, units in
                // stock, delete link, a hidden StockID and a hidden row counter. The script
                // addresses them by these indexes. `addcartrow` appends a blank row only when the
                // last row's StockID cell is filled, so one blank row always trails. New row ids
                // use the last counter plus one.
                appendString(out, "     \n<hr class=\"clear\" width=\"100%\" />" + "<div  class=\"scrolldiv table-responsive\">       <table  class=\"table table-condensed table-striped SalesItems\"  id=\"" + reqMatAlias + "SalesItems\" >" + "<thead>" + "<tr>"
                        + "<th>" + translateLabel(ui, "S/N") + "</th>"
                        + "<th>" + translateLabel(ui, "Description") + "</th>"
                        + "<th>" + translateLabel(ui, "Qty") + "</th>"
                        + "<th>" + translateLabel(ui, "Units In Stock") + "</th>" + "<th></th>" + "</tr>"
                        + "</thead>" + "<tbody>" + "</tbody>" + "</table>" + "</div>");

                // `Items` receives the row count including the trailing blank row. `ItemsData`
                // receives the ID/quantity lines parsed by the transfer branch.
                renderHiddenField(out, ui, "Items", "", new String[]{"id", reqMatAlias + "Items"});
                renderHiddenField(out, ui, "ItemsData", "", new String[]{"id", reqMatAlias + "ItemsData"});

                // The submit button is labelled "Do Transfer", and the cancel button triggers the
                // form's reset hook.
                writeDefaultFormControls(out, ui, reqMatAlias, translateLabel(ui, "Cancel"), (translateLabel(ui, "Do Transfer")));

                appendString(out, "<script type=\"text/javascript\">");
                String bchstring = "";

                // `Validate` skips rows whose hidden StockID cell is empty and writes each
                // remaining row as its StockID line followed by its quantity line, which gives the
                // pairs the server expects. `selectsearchstockid` upper-cases the filtered code
                // and looks for a row whose `ssid` or `barcode` attribute is "R_" plus the code.
                // If such a row exists, the new quantity is added to it. Otherwise the quantity
                // goes into the active row, which `updatecart` fills from the matching popup row.
                // `sortcartitem` then renumbers S/N and makes the last row active.
                appendString(out, "if(!pU[\"materialstockitempoppicker\"])        {        pU.createPopupPicker('materialstockitempoppicker','materialstockitempop','MaterialStockItemsPopJS.jsp',1,0,null);        }"
                        + "pU.ps." + reqMatAlias + ".activerow=null;\n"
                        + "\t  pU.ps." + reqMatAlias + ".confirmmessage=function()\n"
                        + "{\n"
                        + " return '" + (translateLabel(ui, "About to execute bulk stock transfer")) + ".\\n" + (translateLabel(ui, "SHOULD I CONTINUE")) + "?';"
                        + "};\n"
                        + " pU.ps." + reqMatAlias + ".Validate=function()\n"
                        + "{\n"
                        + "\tif ($$$('" + (reqMatAlias + "WareHouseID") + "')==\"\" ) {alert('" + (translateLabel(ui, "Select the  source")) + " " + (translateLabel(ui, ui.getWareHouseLabel())) + "');return false;}\n"
                        + "\tif ($$$('" + (reqMatAlias + "DestWareHouseID") + "')==\"\" ) {alert('" + (translateLabel(ui, "Select the  destination")) + " " + (translateLabel(ui, ui.getWareHouseLabel())) + "');return false;}\n"
                        + "\tif ($$$('" + (reqMatAlias + "WareHouseID") + "')==$$$('" + (reqMatAlias + "DestWareHouseID") + "')) {alert('" + (translateLabel(ui, "Source")) + " " + (translateLabel(ui, ui.getWareHouseLabel())) + " " + (translateLabel(ui, "and destination")) + " " + (translateLabel(ui, ui.getWareHouseLabel())) + " " + (translateLabel(ui, "are the same")) + "');return false;}\n"
                        + "\t\n"
                        + "\t\n"
                        + "\tvar items=  $(\"#" + reqMatAlias + "SalesItems\").find(\"tr\")\n"
                        + "\tvar len=items.length;\n"
                        + "\tvar itemsdata=\"\";\n"
                        + "\tvar i=1;\n"
                        + "\tfor(i=1;i<len;i++)//i=1 because of the table header it self\n"
                        + "\t{\n"
                        + "\t\tvar sitem=$(items[i]).children();\n"
                        + "      if(sitem[5].innerHTML=='') continue;\n"
                        + "\t\tif(itemsdata!=\"\") itemsdata+=\"\\n\";//new line\n"
                        + "\t\titemsdata+=\"" + bchstring + "\" + sitem[5].innerHTML+\"\\n\";\n"
                        + "\t\titemsdata+=\"" + bchstring + "\" + $(sitem[2]).children().eq(0).val() +\"" + bchstring + "\";\n"
                        + "\t}\n"
                        + "$$('" + (reqMatAlias + "Items") + "').value=(len-1);"
                        + "$$('" + (reqMatAlias + "ItemsData") + "').value=itemsdata;"
                        + "if(itemsdata=='') {alert('" + (translateLabel(ui, "the cart is empty")) + "'); return false;}"
                        + "return true;"
                        + "}\n"
                         + "pU.ps." + reqMatAlias + ".showItemSelector=function(td)\n"
                        + "{\n"
                        + "pU.ps." + reqMatAlias + ".activerow=$(td).parent();" 
                        + "pU.materialstockitempoppicker.dpDiv.find('.materialstockitempoptable input.filter').eq(0).val('').keyup();" 
                        + "pU.materialstockitempoppicker.setCurrentinstance_Show($(td).children('input').eq(0));" 
                         + "pU.materialstockitempoppicker.dpDiv.find('.materialstockitempoptable input.filter').eq(0).focus();"
                         + "};\n"
                        + "pU.ps." + reqMatAlias + ".selectsearchstockid=function(ele,qty)" + "{\n"
                        + "var dat=filterAlphaNumeric(ele.value);\n"
                        + "dat=dat.toUpperCase();"
                        + " if(dat=='') {ele.focus();return;}"
                        + "if(qty.value=='') {alert('" + translateLabel(ui, "Enter a quantity") + "');$('#" + reqMatAlias + "Qtyf').focus();return false;}"
                        + "var exists=$(\"tr[ssid='R_\"+dat+\"']\",$('#" + reqMatAlias + "SalesItems'));"
                        + "if(exists.length==0) "
                        + "exists=$(\"tr[barcode='R_\"+dat+\"']\",$('#" + reqMatAlias + "SalesItems'));"
                        + "if(exists.length>0) "
                        + "{"
                        + "  var qtyedito=exists.eq(0).children('td').eq(2).children().eq(0);"
                        + "    qtyedito.val( (qtyedito.val()*1) + (qty.value*1) );"
                        + " qtyedito.change();"
                        + "} "
                        + "else{"
                        + "pU.ps." + reqMatAlias + ".activerow.children('td').eq(2).children().eq(0).val(qty.value);"
                        + "  var item=$('.materialstockitempoptable tr.R_'+dat);"
                        + "if(item.length>0) "
                        + "{"
                        + "pU.ps." + reqMatAlias + ".updatecart(null,item);"
                        + "} "
                        + "} "
                        + "if(UserPreferences['BarcodeScanner']=='1')qty.value='1'; else qty.value='';\n"
                        + "ele.value='';\n"
                        + "ele.focus();\n"
                        + "};\n"
                        + " pU.ps." + reqMatAlias + ".updatecart=function(active_element,tr_)\n"
                        + "{\n"
                        + "var tr=$(tr_);"
                        + "\tif ($$$('" + (reqMatAlias + "WareHouseID") + "')==\"\") {alert('" + (translateLabel(ui, "Select the source")) + " " + (ui.getWareHouseLabel()) + "'); return;}\n"
                        + "\tif ($$$('" + (reqMatAlias + "DestWareHouseID") + "')==\"\") {alert('" + (translateLabel(ui, "Select a destination")) + " " + (ui.getWareHouseLabel()) + "'); return;}\n"
                        + "pU.ps." + reqMatAlias + ".activerow.attr('ssid',tr.attr('ssid'));\n"
                        + "pU.ps." + reqMatAlias + ".activerow.attr('barcode',tr.attr('barcode'));\n"
                        + "\t//update object\n"
                        + " var actrowc=pU.ps." + reqMatAlias + ".activerow.children('td');\n"
                        + " var datarowc=tr.children('td');\n"
                        + " actrowc.eq(1).children().eq(1)[0].innerHTML=datarowc[0].innerHTML;//Description\n"
                        + "$(actrowc[2]).children().eq(0).attr('required','required');\n"
                        + "actrowc.eq(2).children().eq(1).text(datarowc[4].innerHTML);        " //unit label
                        + " actrowc[3].innerHTML=datarowc[2].innerHTML+' '+datarowc[4].innerHTML;//units in stock\n"
                        + " actrowc[5].innerHTML=datarowc[1].innerHTML;//StockID\n"
                        + "actrowc=datarowc=null;\n"
                        + "pU.ps." + reqMatAlias + ".addcartrow(false);"
                        + "}\n"
                        + " pU.ps." + reqMatAlias + ".addcartrow=function(fromblur)\n"
                        + "{\n"
                        + "\tvar len= $(\"#" + reqMatAlias + "SalesItems\").find(\"tr\").length;\n"
                        + "var textval='1';\n"
                        + "if(len>1) try{textval= $(\"#" + reqMatAlias + "SalesItems\").find(\"tr\").eq(len-1).children('td').eq(5).text();}catch(exception){}\n"
                        + "if( textval!=''){"
                        + "\t\n"
                        + " var rowlen=0;"
                        + " try{rowlen=1*$(\"#" + reqMatAlias + "SalesItems\").find(\"tr\").eq(len-1).children('td').eq(6).text();}catch(exception){}\n"
                        + "  rowlen+=1;"
                        + "\t\n"
                        + "\t//construct object\n"
                        + " var cartitemid='" + reqMatAlias + "item_'+rowlen;"
                        + " var cartitem='<tr class=\"item\" id=\"'+cartitemid+'\">';\n"
                        + " cartitem +='<td>'+len+'</td>';//S/N\n"
                        + " cartitem +='<td class=\"link \"  onclick=\"pU.ps." + reqMatAlias + ".showItemSelector(this)\"><input class=\"hidden-accessible\"  popupcallback=\"pU.ps." + reqMatAlias + ".updatecart\"/><span>" + (translateLabel(ui, "Click to select an item")) + "</span></td>';//Description\n"
                        + " cartitem +='<td class=\" \" ><input class=\"inlineeditor2  numeric\" errmsg=\"Enter the quantity \" value=\"\" /><span></span></td>';//Qty\n"
                        + " cartitem +='<td></td>';//Units in stock\n"
                        + " cartitem +='<td><a  onclick=\"pU.ps." + reqMatAlias + ".deletecartitem('+rowlen+')\"><i class=\"taskicon red fa fa-times \"  /></a></td>';\n"
                        + " cartitem +='<td class=\"hide\"></td>';//StockID\n"
                        + " cartitem +='<td class=\"hide\">'+rowlen+'</td>';//i for porper row numbering\n"
                        + " cartitem +='</tr>';\t\n"
                        + "\t//inject into table object\n"
                        + "\t$(\"#" + reqMatAlias + "SalesItems\").append(cartitem);\n"
                        + "cartitem=null;  \n"
                        + "$('.keydivfocused',$('#" + reqMatAlias + "invoiceform')).removeClass('keydivfocused');\n"
                        + "$('#'+cartitemid).children('td').eq(1).addClass('keydivfocused').prev().removeClass('keydivfocused');\n"
                        + " }\n"
                        + "\tpU.ps." + reqMatAlias + ".sortcartitem();\n"
                        + "}\n"
                        + " pU.ps." + reqMatAlias + ".deletecartitem=function(ind)\n"
                        + "{\n"
                        + "\t//delete item from table \n"
                        + "\t$(\"#" + reqMatAlias + "item_\"+ind).remove();\n"
                        + "\t\n"
                        + "pU.ps." + reqMatAlias + ".addcartrow(false);"
                        + "\treturn false;\n"
                        + "\t\n"
                        + "}\n"
                        + " pU.ps." + reqMatAlias + ".resetform0=function()\n"
                        + "{\n"
                        + "\t$(\" .item\",$(\"#" + reqMatAlias + "SalesItems\")).remove();\n"
                        + "pU.ps." + reqMatAlias + ".addcartrow();"
                        + "}\n"
                        + " pU.ps." + reqMatAlias + ".resetform=function()\n" + "{\n"
                        + "\t//alert('called');\n"
                        + "\t$(\" .item\",$(\"#" + reqMatAlias + "SalesItems\")).remove();\n"
                        + "pU.ps." + reqMatAlias + ".addcartrow();"
                        + "  if($$('" + reqMatAlias + "DestWareHouseID'))    $$('" + reqMatAlias + "DestWareHouseID').value=''; \n"
                        + "};\n"
                        + " pU.ps." + reqMatAlias + ".sortcartitem=function()\n"
                        + "{\n" + "//get number of children in SaleItems\n"
                        + "\tvar obj= $(\"#" + reqMatAlias + "SalesItems\").find(\"tr\")\n"
                        + "\tvar len=obj.length;\n"
                        + "\tvar i=1;\n"
                        + "      var $j=0;\n"
                        + "\tfor(i=1;i<len;i++)//i=1 because of the tble header it self\n"
                        + "\t{\n"
                        + "\t\t$(obj[i]).children()[0].innerHTML=(i);\n"
                        + "\t}\n"
                        + "pU.ps." + reqMatAlias + ".activerow=$(obj[len-1]);" + "}\n"
                        + "pU.ps." + reqMatAlias + ".addcartrow();\n"
                        + "\t\t\t\t  " + "</script> \n");

                break;
            }
        }

        // Wraps `out` in the page response for every mode, with a title built from translated
        // labels. `rpMode` is passed along to `renderResponse`.
        renderResponse(request, response, managedmysql, ui, translateLabel(ui, "Bulk") + " " + translateLabel(ui, ui.getWareHouseLabel()) + " " + ui.getMaterialLabel() + "-" + translateLabel(ui, "Stock Transfer"), out, rpMode);
    }

    @Override
    public String getServletInfo() {
        return (("Servlet/Page Sales_JournalWrite"));
    }
}
