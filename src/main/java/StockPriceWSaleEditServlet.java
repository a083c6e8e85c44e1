/*
 * Lets a user view a stock item and edit its wholesale price switching rates, stored in the stocks
 * `SDiscount` column as comma-separated "minimum quantity:reduction" pairs, where a reduction
 * containing '%' is a percentage of the selling price and any other reduction is an amount.
 * processRequest sets up the page, checks module "113", then branches on rpMode. Modes 4 and 5
 * save the posted `SDiscount` string, either to one stock row by ID or to every stock row sharing
 * the product ID. The default mode renders the stock details and an editable rate grid, whose
 * embedded script keeps a hidden `SDiscount` field in step with the rows. executeParamUpdate runs
 * the resulting UPDATE with bound parameters.
 */
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Both the plain path and the ".jsp" path reach this servlet; the form rendered below posts to
 * "StockPriceWSaleEdit.jsp".
 */
@WebServlet(name = "StockPriceWSaleEdit", urlPatterns = {"/StockPriceWSaleEdit", "/StockPriceWSaleEdit.jsp"})
public class StockPriceWSaleEditServlet extends BankedCashServlet {

    @Override
    public String getServletInfo() {
        return "Servlet/Page Prod_View";
    }

    @Override
    public void processRequest(HttpServletRequest request, HttpServletResponse response, MySqlDatabase db, UserContext ctx) {

        renderPage(request, response, ctx, db);

        hasModuleAccess(request, ctx, db, "113", true);

        // request parameters
        String u = getSanitizedParam(request, "ID");
        // ID is preferred; SUID is the fallback and goes through HTML escaping instead of the
        // sanitizing used for ID.
        if (isBlank(u)) {
            u = getHtmlEscapedParam(request, "SUID");
        }

        String scriptname = getScriptName(request);
        String state = "";
        StringBuilder in = new StringBuilder();
        // Modes 1 to 3 render nothing, 4 and 5 save, and every other value, including any rpMode
        // the request does not supply, falls to the default form view.
        int rpMode = getIntParam(request, "rpMode");
        switch (rpMode) {
            case 1:
            case 2:
            case 3:
                break;
            case 4:
            case 5:
                // Saving happens only when switching is enabled for this context and a save2 value
                // was posted; otherwise modes 4 and 5 append no reply at all.
                if (ctx.getAllowWholeSalePriceSwitching() == 1 && isNotNullString(getParamString(request, "save2"))) {
                    try {

                        String SDiscount;
                        String PID = getSanitizedParam(request, "PID");
                        SDiscount = getHtmlEscapedParam(request, "SDiscount");
                        //trim ',' and ':' from start and end
                        SDiscount = trimChar(trimChar(SDiscount, ':'), ',');

                        String key;
                        // The hidden save2 field defaults to 1 (this stock row only); the
                        // product-wide button sets it to 2.
                        switch (getAbsIntParam(request, "save2")) {
                            case 2:
                                //wants to change all, check for permission first
                                if ((ctx.hasAccessId(90))) {
                                    state = "UPDATE `stocks` SET  `SDiscount` = ?" + " WHERE `PID` = ? ";
                                    key = PID;
                                    break;

                                }
                            default:
                                // Users without access 90 may only edit stock at their own
                                // location: the row is looked up by StockID and LocationID, and
                                // the finally block closes the result even when the check throws.
                                if (!ctx.hasAccessId(90)) {
                                    Map<String, String> ownfilter = new HashMap<String, String>();
                                    ownfilter.put("StockID", u);
                                    ownfilter.put("LocationID", ctx.getLocationId() + "");//only me
                                    QueryResult own = db.executeQuery("SELECT " + SqlQueries.buildStockQuery(ownfilter));
                                    try {
                                        own.next();
                                        // Rejects a blank ID or a returned row whose ID differs
                                        // from u, for example a stock item that belongs to another
                                        // location; the message reaches the user through the
                                        // generic catch below.
                                        if (isBlank(u) || !u.equals(own.getString("ID"))) {
                                            throw new Exception(translateLabel(ctx, "Access denied"));
                                        }
                                    } finally {
                                        own.close();
                                    }
                                }
                                state = "UPDATE `stocks` SET  `SDiscount` = ?" + " WHERE `ID` = ?  ";
                                key = u;
                                break;
                        }

                        // SDiscount binds to the first '?' and key to the second; key is the PID
                        // for a product-wide save and the stock ID otherwise.
                        executeParamUpdate(db, state, SDiscount, key);

                        // The log entry always cites the stock ID u, even when the update covered
                        // every row of the product.
                        logActivity(request, ctx, db, translate2(ctx, "Edited") + " " + translate2(ctx, "whole sale") + " " + translate2(ctx, "price") + " " + translate2(ctx, "switching") + " " + translate2(ctx, "rate") + " " + translate2(ctx, "for") + " " + translate2(ctx, "stock") + " " + translate2(ctx, "with") + " ID:" + u);
                        ctx.setNotice((translateLabel(ctx, "Whole sale price switching rate saved")));

                    } catch (SQLException ex) {
                        // SQL failures are logged with the last query, and every other exception,
                        // including the access-denied check, is set as the user-visible error.
                        logSqlError(db.getLastQuery(), ex, ctx, getServletName());
                    } catch (Exception ex) {
                        ctx.setError(ex.getMessage());
                    }

                    // The reply is appended whether the save succeeded or failed; the notice or
                    // error set on ctx carries the outcome.
                    appendReply(in, ctx, null);
                }
                break;
            default:
                state = "";
                // The form posts back with rpMode 5, so submitting it lands in the save branch
                // above.
                writeDataEntryForm(in, ctx, scriptname, new String[]{"rpMode", "5", "action", "StockPriceWSaleEdit.jsp"});

                Map<String, String> searchfilter = new HashMap<String, String>();
                // With a blank ID no StockID filter is applied, and users without access 90 are
                // further limited to their own location.
                if (isNotBlank(u)) {
                    searchfilter.put("StockID", u);
                }
                if (!ctx.hasAccessId(90)) {
                    searchfilter.put("LocationID", ctx.getLocationId() + "");//only me
                }
                state = "SELECT " + SqlQueries.buildStockQuery(searchfilter);

                QueryResult to = db.executeQuery(state);
                // Only the first row of the result is read and displayed.
                to.next();

                appendString(in, "       <table  class=\"table table-condensed table-striped\"   >");
                appendString(in, "<tr><td>" + translateLabel(ctx, "Stock") + "-ID:</td><td>" + (to.getString("ID")) + "</td></tr>");
                appendString(in, "<tr><td>" + translateLabel(ctx, ctx.getSupplierLabel()) + ":</td><td>" + (to.getString("Supplier")) + "</td></tr>");
                appendString(in, "<tr><td>" + translateLabel(ctx, ctx.getProductLabel()) + "-ID:</td><td>" + (to.getString("PID")) + "</td></tr>");
                appendString(in, "<tr><td>" + translateLabel(ctx, ctx.getProductLabel()) + ":</td><td>" + (to.getString("Product")) + "</td></tr>");
                appendString(in, "<tr><td>" + translateLabel(ctx, "Units in stock") + ":</td><td>" + formatDouble(to.getDouble("UnitsInStock")) + "</td></tr>");
                // The currency shown comes from the row's Currency id, resolved through ctx.
                appendString(in, "<tr><td>" + translateLabel(ctx, "Unit cost price") + ":</td><td>" + ctx.getCurrencyEntityById(to.getInt("Currency")) + " " + (formatNumber(to.getDouble("UnitCostPrice"), 2)) + "</td></tr>");
                appendString(in, "<tr><td>" + translateLabel(ctx, "Selling price") + ":</td><td>" + ctx.getCurrencyEntityById(to.getInt("Currency")) + " " + (formatNumber(to.getDouble("SellingPrice"), 2)) + "</td></tr>");
                appendString(in, "<tr><td>" + translateLabel(ctx, ctx.getWareHouseLabel()) + ":</td><td>" + (to.getString("WareHouse")) + "</td></tr>");
                appendString(in, "<tr><td>" + translateLabel(ctx, ctx.getOfficeLocationLabel()) + ":</td><td>" + (to.getString("OfficeLocation")) + "</td></tr>");
                appendString(in, "</table>");
                //Extra Info for Editing Whole Sale Prices
                if (ctx.getAllowWholeSalePriceSwitching() == 1) {
                    String dc = to.getString("SDiscount");

                    appendString(in, "<hr class=\"clear\" width=\"100%\" /><h3 class=\"underline\">" + translateLabel(ctx, "Add/Remove  Whole Sale Price Switching Rates") + "</h3>"
                            + "<p class='notice center'>" + translateLabel(ctx, "Please ensure that the minimum quantities are entered in ascending order") + "</p>  "
                            + "<div  class=\"scrolldiv table-responsive\" >"
                            + "       <table  class=\"table table-condensed table-striped\"  id=\"" + scriptname + "SalesItems\"  >"
                            + "       \t<tbody>"
                            + "<tr>"
                            + "<th>" + translateLabel(ctx, "S/N") + "</th>"
                            + "<th>" + translateLabel(ctx, "Minimum Quantity") + "</th>  "
                            + "<th>" + translateLabel(ctx, "Reduction( Amount or % )") + "</th>"
                            + "<th>" + translateLabel(ctx, "Selling Price") + "</th>"
                            + "<th></th>"
                            + "</tr>");

                    if (isNotBlank(dc)) {
                        // Each comma-separated entry is split on ':' and entries without a colon
                        // are skipped, but x still increases, so "10:5,abc,20:2%" yields rows
                        // numbered 1 and 3.
                        String[] dsi = dc.split(",");
                        int imax = lengthOf(dsi);

                        int x = 0;
                        String[] j;
                        for (int i = 0; i < imax; i++) {

                            x += 1;
                            j = dsi[i].split(":");

                            //render the table rows
                            if (j.length != 1) {
                                // The new price is the selling price minus the reduction: with a
                                // selling price of 200, a reduction of 5 gives 195, while a '%'
                                // reduction subtracts that percentage of 200 instead. The hidden
                                // last cell holds x, which the client's addcartrow reads to number
                                // new rows past the existing ids.
                                appendString(in, "<tr class=\"item\" id=\"" + scriptname + "item_" + x + "\">"
                                        + "<td>" + x + "</td>"
                                        + "<td><input class=\"inlineeditor2 \" value=\"" + formatAmount(j[0]) + "\" onchange=\"pU.ps." + scriptname + ".calcTotal_Vat(true)\" errmsg=\"Enter the Minimum Qty\" /></td>"
                                        + "<td><span>" + (formatDouble(to.getDouble("SellingPrice"))) + " - </span><input class=\"inlineeditor2 \" value=\"" + j[1] + "\" onchange=\"pU.ps." + scriptname + ".editQtyPrice(this)\" errmsg=\"Enter the Reduction Rate\" /></td>"
                                        + "<td><input class=\"inlineeditor2  \" value=\"" + formatNumberZero(to.getDouble("SellingPrice") - (j[1].contains("%") ? to.getDouble("SellingPrice") * parseDoubleSafe(j[1]) / 100 : parseDoubleSafe(j[1])), ctx.autoPriceDecimalPlaces) + "\" onchange=\"pU.ps." + scriptname + ".editQtyPrice2(this)\" /></td>"
                                        + "<td><a title=\"Click to remove this item\" onclick=\"pU.ps." + scriptname + ".deletecartitem(" + x + ")\"><i class=\"taskicon red fa fa-times \"  /></a></td>"
                                        + "<td class=\"hide\">" + x + "</td>"
                                        + "</tr>");
                            }
                        }

                    }
                    // The grid rows are closed before the hidden inputs, so those inputs sit
                    // outside the scrolling table.
                    appendString(in, "</tbody></table></div>");

                    // calcTotal_Vat rewrites the hidden SDiscount value from the grid on every
                    // change, so the posted value reflects the edited rows rather than the stored
                    // dc.
                    appendString(in, "<input type=\"hidden\" name=\"ID\" value=\"" + u + "\" />"
                            + "<input type=\"hidden\" name=\"PID\" value=\"" + to.getString("PID") + "\" />"
                            + "<input id=\"" + scriptname + "SDiscount\" name=\"SDiscount\" type=\"hidden\" value=\"" + dc + "\" />"
                            + "<input name=\"save2\" id=\"" + scriptname + "saveoption\" type=\"hidden\" value=\"1\" />");//default to adjust  selected only bulk adjuste every thing

                    appendToGcRate(in, ctx, scriptname);
                    // Only access-90 users get the button that sets save2 to 2; both buttons
                    // submit the regeditform form, so the server still re-checks access 90 before
                    // a product-wide save.
                    writeFormFooter(in, ctx, scriptname, (ctx.hasAccessId(90) ? "<input form=\"" + scriptname + "regeditform\" class=\"btn btn-default\" onclick=\"$$('" + scriptname + "saveoption').value='2'\"  type=\"submit\" value=\"" + translateLabel(ctx, "Save  rates for ALL Stock-Items of this product") + "\" />" : "")
                            + "<input form=\"" + scriptname + "regeditform\" class=\"btn btn-primary pull-right\" onclick=\"$$('" + scriptname + "saveoption').value='1'\"  type=\"submit\" value=\"" + translateLabel(ctx, "Save  rates for only this Stock-Item") + "\" />");


                    // DefaultPrice is the selling price. editQtyPrice turns a reduction into a new
                    // price. editQtyPrice2 turns a typed price back into a percentage, capped at
                    // DefaultPrice, so 150 against 200 becomes "25%". calcTotal_Vat rebuilds
                    // SDiscount from rows with a non-zero minimum quantity, then calls addcartrow,
                    // which appends a blank row only when the last row's quantity is non-zero.
                    // sortcartitem renumbers the S/N column. The closing call runs calcTotal_Vat
                    // once on load to set everything up.
                    appendString(in, "<script type=\"text/javascript\"> pU.ps." + scriptname + ".DefaultPrice=" + to.getString("SellingPrice") + ";\n"
                            + " pU.ps." + scriptname + ".editQtyPrice=function(ele)\n"
                            + "{\n"
                            + "if(pU.ps." + scriptname + ".DefaultPrice<=0) return;\n"
                            + " var actrowc=$(ele).parent().parent().children('td');\n"
                            + " var tqty1=1*filter($(actrowc[1]).children().eq(0).val());\n"
                            + " var rate=$(actrowc[2]).children().eq(1).val();\n"
                            + " var newprice= pU.ps." + scriptname + ".DefaultPrice -   (rate.indexOf('%')>-1?(filter(rate)/100)*pU.ps." + scriptname + ".DefaultPrice :filter(rate))  ;\n"
                            + " newprice=todecimal(newprice, " + ctx.autoPriceDecimalPlaces + ");\n"
                            + "  $(actrowc[3]).children().eq(0).val(newprice);\n"
                            + "\tpU.ps." + scriptname + ".calcTotal_Vat(true);\n"
                            + "}\n"
                            + " pU.ps." + scriptname + ".editQtyPrice2=function(ele)\n"
                            + "{\n"
                            + "if(pU.ps." + scriptname + ".DefaultPrice<=0) return;\n"
                            + " var actrowc=$(ele).parent().parent().children('td');\n"
                            + " var tqty1=1*filter($(actrowc[1]).children().eq(0).val());\n"
                            + " if(tqty1==0) return;"
                            + " var tprice=filter($(actrowc[3]).children().eq(0).val());\n"
                            + " if(tprice>pU.ps." + scriptname + ".DefaultPrice) tprice=pU.ps." + scriptname + ".DefaultPrice;\n"
                            + " var newrate= ((pU.ps." + scriptname + ".DefaultPrice-tprice)/pU.ps." + scriptname + ".DefaultPrice)*100;\n"
                            + " newrate=todecimal(newrate, 2);\n"
                            + "  $(actrowc[2]).children().eq(1).val(newrate+'%');\n"
                            + "\tpU.ps." + scriptname + ".calcTotal_Vat(true);\n"
                            + "}\n"
                            + " pU.ps." + scriptname + ".addcartrow=function(fromblur)\n"
                            + "{\n"
                            + "\tvar len= $(\"#" + scriptname + "SalesItems\").find(\"tr\").length;\n"
                            + "var textval='1';\n"
                            + "if(len>1) try{textval= 1*$(\"#" + scriptname + "SalesItems\").find(\"tr\").eq(len-1).children('td').eq(1).children().eq(0).val();}catch(exception){}\n"
                            + "if( textval!=0){" //for empty items
                            + "\t\n"
                            + " var rowlen=0;"
                            + " try{rowlen=1*$(\"#" + scriptname + "SalesItems\").find(\"tr\").eq(len-1).children('td').eq(5).text();}catch(exception){}\n"
                            + "  rowlen+=1;" //append number is number of rows plus 1
                            + "\t\n"
                            + "\t//construct object\n"
                            + " var cartitemid='" + scriptname + "item_'+rowlen;"
                            + " var cartitem='<tr class=\"item\" id=\"'+cartitemid+'\">';\n"
                            + " cartitem +='<td>'+len+'</td>';//S/N\n"
                            + " cartitem +='<td><input class=\"inlineeditor2 \" value=\"\" onchange=\"pU.ps." + scriptname + ".calcTotal_Vat(true)\"  /></td>';//Minimum Qty\n"
                            + " cartitem +='<td class=\" \" ><span>'+pU.ps." + scriptname + ".DefaultPrice+' - </span><input class=\"inlineeditor2 \" value=\"0\"  onchange=\"pU.ps." + scriptname + ".editQtyPrice(this)\" errmsg=\"Enter the reduction rate\"/></td>';//Rate\n"
                            + " cartitem +='<td><input class=\"inlineeditor2 \"   onchange=\"pU.ps." + scriptname + ".editQtyPrice2(this)\" errmsg=\"Enter the New Price\"/></td>';//New Price\n"
                            + " cartitem +='<td><a  onclick=\"pU.ps." + scriptname + ".deletecartitem('+rowlen+')\"><i class=\"taskicon red fa fa-times \"  /></a></td>';\n"
                            + " cartitem +='<td class=\"hide\">'+rowlen+'</td>';//i for porper row numbering\n"
                            + " cartitem +='</tr>';\t\n"
                            + "\t//inject into table object\n"
                            + "\t$(\"#" + scriptname + "SalesItems\").append(cartitem);\n"
                            + "cartitem=null;  \n"
                            + " }\n"
                            + "\tpU.ps." + scriptname + ".sortcartitem();\n"
                            + "}\n"
                            + " pU.ps." + scriptname + ".calcTotal_Vat=function(fromblur)\n"
                            + "{\n"
                            + "\tvar obj= $(\"#" + scriptname + "SalesItems\").find(\"tr\")\n"
                            + "\tvar len=obj.length;\n"
                            + "\tvar i=1;"
                            + "     var Amount='';\n"
                            + "\tobj= $(\"#" + scriptname + "SalesItems\").find(\"tr\")\n"
                            + "\tlen=obj.length;\n"
                            + "\ti=1;"
                            + "\tfor(i=1;i<len;i++)//i=1 because of the tble header it self\n"
                            + "\t{\n"
                            + " var chil=$(obj[i]).children();\n"
                            + "   var valo=$(chil[1]).children().eq(0).val();\n"
                            + "   var valo2=$(chil[2]).children().eq(1).val();\n"
                            + "     valo=filter(valo);\n "
                            + "     valo2=filter3(valo2);\n "
                            + "\t\tif(valo!=0) Amount+=','+valo+':'+valo2;\n"
                            + "\t}\n"
                            + "$$('" + scriptname + "SDiscount').value=Amount;"
                            + "pU.ps." + scriptname + ".addcartrow(fromblur);\n"
                            + "}\n"
                            + " pU.ps." + scriptname + ".deletecartitem=function(ind)\n"
                            + "{\n"
                            + "\t//delete item from table \n"
                            + "\t$(\"#" + scriptname + "item_\"+ind).remove();\n"
                            + "\t\n"
                            + "\tpU.ps." + scriptname + ".calcTotal_Vat();\n"
                            + "\treturn false;\n"
                            + "\t\n"
                            + "}\n"
                            + " pU.ps." + scriptname + ".sortcartitem=function()\n"
                            + "{\n"
                            + "\tvar obj= $(\"#" + scriptname + "SalesItems\").find(\"tr\")\n"
                            + "\tvar len=obj.length;\n"
                            + "\tvar i=1;\n"
                            + "\tfor(i=1;i<len;i++)//i=1 because of the tble header it self\n"
                            + "\t{\n"
                            + "\t\t$(obj[i]).children()[0].innerHTML=(i);\n"
                            + "\t}\n"
                            + "}\n"
                            + "pU.ps." + scriptname + ".calcTotal_Vat();\n"
                            + "\t\t\t\t  </script> \n");

                }
                appendString(in, "</div>");
                // The result set is closed only in the form branch; the save branch opens its own
                // result set and closes it in the finally block above.
                to.close();

                break;
        } //end switch

        // finalize page resource

        renderResponse(request, response, db, ctx, translateLabel(ctx, "Stock Specific Whole-Sale Price Rates"), in, rpMode);
    }//end-processRequest

    // Binds each value as a string to the 1-based parameters in order, runs the update and closes
    // the statement through try-with-resources; SQLException propagates to the caller's catch.
    private static void executeParamUpdate(MySqlDatabase db, String sql, String... values) throws SQLException {
        try (PreparedStatement ps = db.getConnection().prepareStatement(sql)) {
            for (int i = 0; i < values.length; i++) {
                ps.setString(i + 1, values[i]);
            }
            ps.executeUpdate();
        }
    }
}
