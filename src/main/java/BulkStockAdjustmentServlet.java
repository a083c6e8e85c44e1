/*
 * Runs a bulk stock adjustment page whose behaviour is chosen by the rpMode parameter, with all
 * output collected in one StringBuilder and passed to renderResponse. The default mode writes the
 * entry form: a warehouse picker, an empty container for stock rows, a hidden CSV loader, a
 * remarks box and the client script. Picking a warehouse fetches this same page in mode 1, which
 * returns a table of that warehouse's stock rows with one quantity input and one Add/Subtract
 * select per row. Posting the form (mode 4) sends the rows as the parallel arrays SUID[], Qty[]
 * and Type[]. Each row with a positive quantity then updates stock, gets an adjustment record and
 * a journal, and is logged, all before one commit.
 */
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * A Servlet/Page that does adjustments of stock records
 */
@WebServlet(name = "StockAdjBulk", urlPatterns = {"/StockAdjBulk", "/StockAdjBulk.jsp"})
public class BulkStockAdjustmentServlet extends BankedCashServlet {

    // Both access checks run before any mode is handled. The user needs module 197 and at least
    // one of modules 102 or 103.
    @Override
    public void processRequest(HttpServletRequest request, HttpServletResponse response, MySqlDatabase db, UserContext userContext) {
        renderPage(request, response, userContext, db);
        //code is run per user per request
        hasModuleAccess(request, userContext, db, "197", true);  //confirm user has rights to this resource
        //confirm user can access either stocks locations
        hasAnyModuleAccess(request, userContext, db, "102,103", true);
        StringBuilder data = new StringBuilder();
        // Declared outside the switch so that, in modes 4 and 5, the catch block can pass the last
        // SQL text built to debugLog.
        String sql = "";
        String scriptname = getScriptName(request);
        // Values 1 to 3 return the stock table, 4 and 5 apply a submission, and any other value
        // draws the initial form.
        int mode = getIntParam(request, "rpMode");
        switch (mode) {
            case 1:
            case 2:
            case 3: {

                //fetch the stock data
                String scriptname1 = scriptIdentifier(getParam(request, "scriptname"));  //this is the script name prefix
                // scriptname1 keeps only letters, digits and underscores because it is spliced
                // into JavaScript names and attribute names below. whid is the warehouse chosen in
                // the picker.
                int whid = getAbsIntValue(request, "WareHouseID");
                // The location filter is added only when buildLocationFilter returns a non-blank
                // value. Otherwise the query is not limited by location.
                String locid = buildLocationFilter(request, userContext, db, "102");

                // buildStockQuery builds the SELECT body from these string key/value pairs, which
                // is why whid is concatenated with "" before it is stored.
                Map info = new HashMap();
                if (isNotBlank(locid)) {
                    info.put("LocationID", locid);
                }
                info.put("WareHouseID", whid + "");
                info.put("WareHouseEnabled", "1");
                info.put("Status", "1");
                info.put("orderby", "1");
                QueryResult rs = db.executeQuery("SELECT " + SqlQueries.buildStockQuery(info));
                // Column order is a contract with the client script, which reads cells by index: 4
                // is units in stock, 5 the quantity input, 6 the type select and 7 the balance
                // input. Reordering these headers and cells breaks stockadjchange and
                // stockadjchange2.
                appendString(data, "<div  class=\"scrolldiv table-responsive\"><table class=\"advtablesorter table table-condensed table-striped table-hover\" >"
                        + "<thead><tr><th>" + translateLabel(userContext, "Stock") + " ID</th>"
                        + "<th>" + translateLabel(userContext, userContext.getProductLabel()) + "</th>"
                        + "<th>" + translateLabel(userContext, "Barcode") + "</th>"
                        + "<th title='Unit of Measure'>" + translateLabel(userContext, "UOM") + "</th>"
                        + "<th>" + translateLabel(userContext, "Units In Stock") + "</th>"
                        + "<th>" + translateLabel(userContext, "Adjustment") + "</th>"
                        + "<th>" + translateLabel(userContext, "Type") + "</th>"
                        + "<th>" + translateLabel(userContext, "Balance after adjustment") + "</th>"
                        + "</tr></thead><tbody>"
                );
                while (rs.next()) {
                    // SUID[], Qty[] and Type[] are posted in row order, so index i of each array
                    // describes the same row. The balance input has no name and is never posted.
                    // Its attribute stockid<scriptname1>='S<id>' is how the CSV loader finds the
                    // row. Type option 0 means Add and 1 means Subtract.
                    appendString(data, "<tr><td>" + rs.getString("ID")
                            + "<input name='SUID[]' value='" + rs.getString("ID") + "' type='hidden'></td>"
                            + "<td>" + rs.getString("Product") + "</td>"
                            + "<td>" + rs.getString("BarcodeG") + "</td>"
                            + "<td>" + rs.getString("Measure") + "</td>"
                            + "<td>" + formatDouble(rs.getDouble("UnitsInStock")) + "</td>"
                            + "<td><input name='Qty[]' class=\"inlineeditor inlineeditor2 qtyentry\" onchange=\"pU.ps." + scriptname1 + ".stockadjchange(this)\" onkeypress=\"doonenter(event,function(){})\" ></td>"
                            + "<td><select name='Type[]' onchange=\"pU.ps." + scriptname1 + ".stockadjchange(this)\" ><option value='0'>" + translateLabel(userContext, "Add") + "</option><option value='1'>" + translateLabel(userContext, "Subtract") + "</option></select></td>"
                            + "<td><input stockid" + scriptname1 + "='S" + rs.getString("ID") + "' class=\"inlineeditor inlineeditor2\" onchange=\"pU.ps." + scriptname1 + ".stockadjchange2(this)\" onkeypress=\"doonenter(event,function(){})\" ></td>"
                            + "</tr>");
                }
                appendString(data, "</tbody></table></div>");
                rs.close();
                // The CSV prompt is revealed only once a stock table has loaded, since the default
                // form writes it with display:none.
                appendString(data, "<script> $('#" + scriptname1 + "csvfileinputlabel').show();" + "</script>");
                break;
            }
            case 4:
            case 5: {
                try {
                    checkResubmission(request, db, userContext);
                    int whid = getAbsIntValue(request, "WareHouseID");
                    if (whid == 0) {
                        throw new Exception("No " + userContext.getWareHouseLabel() + " Specified");
                    }
                    String remarks = getHtmlEscapedParam(request, "Remarks");
                    if (isBlank(remarks)) {
                        throwException("Remarks not provided");
                    }
                    int cnt = 0;
                    // The three arrays are read with the same index i, in the order the form
                    // posted its rows.
                    String[] stockidArr = getParamValues(request, "SUID[]");
                    String[] qtyArr = getParamValues(request, "Qty[]");
                    String[] typeArr = getParamValues(request, "Type[]");
                    if (stockidArr != null && stockidArr.length > 0) {
                        // The transaction covers every row. Commit is reached only after the loop
                        // finishes, so any exception thrown inside the loop skips the commit.
                        db.begin();
                        for (int i = 0; i < stockidArr.length; i++) {
                            int stockid = parseIntSafe(stockidArr[i]);
                            // type 1 (Subtract) negates the signed amount. For example, qty 5 with
                            // type 1 gives qty1 = -5, so the UPDATE adds -5. qty itself stays
                            // positive for the stock check and the stored record.
                            int type = parseIntSafe(typeArr[i]);
                            double qty = parseDoubleSafe(qtyArr[i]);
                            double qty1 = qty;
                            if (type == 1) {
                                qty1 = qty * -1;
                            }
                            // An unparseable or zero stock ID aborts the whole batch. It is
                            // checked before the quantity, so this happens even on a row that
                            // would otherwise be skipped.
                            if (stockid == 0) {
                                throwException("Stock Record Not Found");
                            }
                            // Rows whose quantity parses to zero or less are skipped and not
                            // counted. The client Validate function also drops rows whose quantity
                            // is empty or "0" before the form is posted.
                            if (qty <= 0) {
                                continue;
                            }

                            Map info = new HashMap();
                            info.put("StockID", stockid + "");
                            // Users without access ID 102 can only adjust stock at their own
                            // location. Stock elsewhere produces no row and ends in the not-found
                            // exception.
                            if (!userContext.hasAccessId(102)) {
                                info.put("LocationID", userContext.getLocationId() + "");
                            }
                            sql = "SELECT " + SqlQueries.buildStockQuery(info);

                            QueryResult rs = db.executeQuery(sql);
                            rs.next();
                            // A missing record is detected by a blank ID column, not by the return
                            // value of next().
                            if (isBlank(rs.getString("ID"))) {
                                throwException("The Specified Stock Record Not Found");
                            }
                            // Only subtractions are checked against stock. For example, 3 units in
                            // stock and a subtraction of 5 gives 3 - 5 = -2, so the batch aborts.
                            // Additions are never limited.
                            if(qty1<0 && rs.getDouble("UnitsInStock")-qty<0){
                                throwException("The Specified Stock does not have up to the specified Quantity:"+qty+" for reduction. It has: "+rs.getString("UnitsInStock")+" Units");                           
                            }
                            // The increment is relative, using the signed qty1, so concurrent
                            // changes to UnitsInStock are added to rather than overwritten.
                            sql = "UPDATE `stocks` SET `UnitsInStock` = `UnitsInStock`+(" + qty1 + ") "
                                    + " WHERE `ID` =" + stockid + " ";
                            db.execute(sql);

                            // The stored Qty is the unsigned amount and Type records the
                            // direction. StockAdjDel reads both back to undo the change. The row
                            // ID comes from seq_next_val('stocks_adj') and is read back as
                            // journalid.
                            sql = "INSERT INTO `stocks_adj` set `ID` =seq_next_val('stocks_adj'),`StockID`= '" + stockid + "'"
                                    + ",`Type`= '" + type + "'"
                                    + ",`DateTime`=UTC_TIMESTAMP() "
                                    + ",`DateTime_`=UTC_TIMESTAMP() "
                                    + ",`Qty`= '" + qty + "'"
                                    + ",`Remarks`= '" + remarks + "'"
                                    + ",`UserID`='" + userContext.getUserId() + "'";
                            db.execute(sql);
                            int journalid = db.getLastSequenceInsertId();
                            cnt++;
                            // Journal type 23 is keyed by the adjustment ID. The amount is qty
                            // times UnitCostPrice times ToGCRate, positive for Subtract and
                            // negative for Add. For example, adding 4 units at cost 2.5 with rate
                            // 1 gives -10.
                            AccountBasePage.createJournal(db, userContext, journalid, 23,
                                (type == 1 ? 1 : -1) * qty * rs.getDouble("UnitCostPrice") * rs.getDouble("ToGCRate"), getUtcDateString(), translate2(userContext, "Stock Adjustment") + " " + translate2(userContext, "with") + " ID:" + journalid + " Qty:" + qty1 + " on Stock-ID:" + stockid + "");
                            String remark = translate2(userContext, "Stock") + " " + translate2(userContext, "Adjustment") + " " + translate2(userContext, "of") + " " + qty1 + " " + translate2(userContext, "Units") + " " + translate2(userContext, "of") + " :" + rs.getString("Product") + " " + translate2(userContext, "from") + " " + translate2(userContext, "Stock") + " " + translate2(userContext, "Record") + ":" + stockid;
                            logActivity(request, userContext, db, remark);
                            notifyUsers(userContext, db, 18, remark);
                        }
                        // cnt counts only the rows actually applied. If every row was skipped, the
                        // batch fails before commit.
                        if (cnt == 0) {
                            throw new Exception("No stock record was adjusted check your entries");
                        }
                        logSubmission(request, db, userContext);
                        // commit reports failure by returning false. The database's last error is
                        // then raised through throwError.
                        if (!db.commit()) {
                            throwError(db.getLastError());
                        }
                        userContext.setNotice("Bulk Stock Adjustment Done ");
                    } else {
                        throw new Exception("No stock record provided");
                    }
                } catch (SQLException e) {
                    // SQL failures are logged with the last query run. Other exceptions, including
                    // the validation messages above, become the user's error message.
                    logSqlError(db.getLastQuery(), e, userContext, getServletName());
                } catch (Exception e) {
                    userContext.setError(e.getMessage());
                    debugLog(userContext, sql);
                }
                // Runs whatever the outcome, returning the notice or error that was set on
                // userContext.
                appendReply(data, userContext, null);
                break;
            }
            default: { //just the init form here    
                // The form posts in mode 4. Validate runs before posting and resetform runs after
                // a post.
                writeDataEntryForm(data, userContext, scriptname, new String[]{"rpMode", "4", "onpostformreset", "pU.ps." + scriptname + ".resetform", "validator", "pU.ps." + scriptname + ".Validate"});
                // When a warehouse is picked, the callback shows a loading message and loads
                // StockAdjBulk.jsp?rpMode=1 into the stockrecords div, passing the script name and
                // the chosen warehouse ID.
                renderPopupPicker(data, userContext, "warehousepicker", "WareHouseID", "", translateLabel(userContext, userContext.getWareHouseLabel()), true, true, "", new String[]{"onchangecallback", "$('#" + scriptname + "stockrecords').html('...Loading stock records in specified " + userContext.getWareHouseLabel() + "');pU.geturldata('StockAdjBulk.jsp?rpMode=1&scriptname=" + scriptname + "&WareHouseID='+$$$('" + scriptname + "WareHouseID'),'" + scriptname + "stockrecords');", "id", scriptname + "WareHouseID"});
                // This div receives the mode 1 table. resetform empties it and hides the CSV
                // prompt again.
                appendString(data, "<hr class=\"clear\" width=\"100%\" /><div id=\"" + scriptname + "stockrecords\"> "
                        + "</div>");
                //append a prompt for a csv file only   for html5 capable browsers
                appendString(data, "<div id=\"" + scriptname + "csvfileinputlabel\" class=\"p10 m10\" style=\"display:none;\">");
                appendString(data, "<div class=\"form-group no-margin-bottom\">" + translateLabel(userContext, "Load Stock Balances from a CSV( Stock-ID, Balance ) file") + "</div>");
                // The script attaches its change listener to this input. Each CSV line is "stock
                // ID, target balance". Lines with an ID above 0 and a balance of 0 or more are
                // matched to a row through the stockid attribute and passed to stockadjchange2. A
                // line that fails to parse is silently skipped.
                appendString(data, "<div class=\"form-group\"><input class=\"form-control\" type=\"file\" id=\"" + scriptname + "csvfileinput\" />"
                        + "</div>");
                appendString(data, "</div>");

                // stockadjchange computes the balance from the quantity and type. For example, 10
                // in stock with subtract 3 gives 7; subtract 12 would give -2, so it alerts and
                // clears the row. stockadjchange2 works backwards from a typed balance. For
                // example, balance 7 with 10 in stock gives adjustment -3, which it stores as
                // quantity 3 with type 1. The CSV loader is wired up only when the browser has the
                // File, FileReader, FileList and Blob APIs; otherwise the prompt is removed.
                appendString(data, "<script> \t  pU.ps." + scriptname + ".Validate=function()\n"
                        + "{\n"
                        + "$('#" + scriptname + "stockrecords table.advtablesorter input.qtyentry').each(function(){if($(this).val()=='' || $(this).val()=='0' )$(this).parent().parent().remove()});\n"
                        + " return true;"
                        + "};\n"
                        + " pU.ps." + scriptname + ".resetform=function()\n"
                        + "{\n"
                        + "\t$(\"#" + scriptname + "stockrecords\").empty();\n"
                        + "\t$(\"#" + scriptname + "csvfileinputlabel\").hide();\n"
                        + "};\n"
                        //function to check balance after adjustment from after adjustment or before adjustment
                        + " pU.ps." + scriptname + ".stockadjchange=function(ele)"
                        + "{"
                        + "var tr=$(ele).parent().parent();"
                        + "var instock=filter(tr.children().eq(4).text());"
                        + "var adj=filter(tr.children().eq(5).children().eq(0).val());"
                        + "if(adj==0) "
                        + "{"
                        + "tr.children().eq(5).children().eq(0).val('');"
                        + "tr.children().eq(7).children().eq(0).val('');"
                        + "return;"
                        + "}"
                        + "var type=tr.children().eq(6).children().eq(0).val();"
                        + "if(type==1) adj=adj*(-1); "
                        + " var newval=instock+adj;"
                        + "if(newval<0) {"
                        + "alert('Adjusting qty '+adj+' will make the balance to be less than 0') ;"
                        + "tr.children().eq(5).children().eq(0).val('');"
                        + "tr.children().eq(7).children().eq(0).val('');"
                        + "return;"
                        + "}"
                        + "tr.children().eq(7).children().eq(0).val(newval);"
                        + "};"
                        + " pU.ps." + scriptname + ".stockadjchange2=function(ele)"
                        + "{"
                        + "var tr=$(ele).parent().parent();"
                        + " var finalval=ele.value;"
                        + "if(finalval=='') "
                        + "{"
                        + "tr.children().eq(5).children().eq(0).val('');"
                        + "tr.children().eq(7).children().eq(0).val('');"
                        + "return;"
                        + "}"
                        + " finalval=filter(finalval);"
                        + "var instock=filter(tr.children().eq(4).text());"
                        + "var adj=finalval-instock;"
                        + "var type=0;"
                        + "if(adj<0) {type=1; adj=adj*(-1); }"
                        + "tr.children().eq(5).children().eq(0).val(adj);"
                        + "tr.children().eq(6).children().eq(0).val(type);"
                        + "};"
                        //append functions for html5 supported data loader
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
                        + "pU.ps." + scriptname + ".loadstockfromstockidcsv(contents);\n"
                        + "      }\n"
                        + "     r.readAsText(f);\n"
                        + "    } \n"
                        + "  };\n"
                        + " pU.ps." + scriptname + ".loadstockfromstockidcsv=function(csvdata)"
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
                        + "if(datac[0]!='' && datac[0]>0 && datac[1]!='' && datac[1]>=0)"
                        + "{"
                        + "var ele=$('input[stockid" + scriptname + "=S'+datac[0]+']').eq(0)[0];"
                        + "if(ele){"
                        + "ele.value=datac[1];"
                        + "pU.ps." + scriptname + ".stockadjchange2(ele);"
                        + "}"
                        + "}"
                        + "  }catch(exception){\n"
                        + "   }\n"
                        + "}\n"
                        + "};\n"
                        + "// Check for the various File API support.\n"
                        + "if (window.File && window.FileReader && window.FileList && window.Blob) {\n"
                        + "\t    document.getElementById('" + scriptname + "csvfileinput').addEventListener('change', pU.ps." + scriptname + ".readSingleFile, false);\n"
                        + "} else {\n"
                        + "$('#" + scriptname + "csvfileinputlabel').remove();"
                        + "};\n"
                        + "</script>");

                // Remarks are required on submit, prefilled with a dated default and capped at 250
                // characters. They are HTML-escaped when read in mode 4 and stored on every
                // adjustment record in the batch.
                renderTextArea(data, userContext, "Remarks", "Stock Reconciliations/Adjustments on " + getUtcDateString(), translateLabel(userContext, "Remarks"), null, true, new String[]{"rows", "2", "maxlength", "250"});
                writeDefaultFormControls(data, userContext, scriptname);
            }
            break;
        }
        renderResponse(request, response, db, userContext, translateLabel(userContext, "Do Bulk Stock Adjustments"), data, mode);
    }

    // A null name is returned as null. Any other name has every character outside A-Z, a-z, 0-9
    // and _ removed, so "ab-c.1" becomes "abc1".
    private static String scriptIdentifier(String name) {
        return name == null ? null : name.replaceAll("[^A-Za-z0-9_]", "");
    }

    @Override
    public String getServletInfo() {
        return "Servlet/Page StockAdjBulk";
    }
}
