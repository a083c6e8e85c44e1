/*
 * Shows one stock item's details and lets the user edit that item's list of named selling-price
 * variations, then saves the list. Requests with rpMode 4 or 5 and a non-empty save2 write the
 * PriceVariations string. With save2 = 2 and access id 90 the write goes to every stock row
 * sharing the product's PID; otherwise it goes to the one row with the given ID. Any rpMode other
 * than 1 to 5 renders a form that posts back with rpMode 5: a read-only summary, an editable table
 * built from the stored "name:rate,name:rate" string, and inline JavaScript that keeps a hidden
 * PriceVariations field in step with the rows. All markup collects in one StringBuilder that is
 * handed to renderResponse at the end.
 */
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Answers on both the bare path and the .jsp path, and the generated form posts back to the .jsp
 * one.
 */
@WebServlet(name = "StockPriceVariationEdit", urlPatterns = {"/StockPriceVariationEdit", "/StockPriceVariationEdit.jsp"})
public class StockPriceVariationEditServlet extends BankedCashServlet {

    // Every branch falls through to a single renderResponse call, so a branch only adds markup to
    // output and never writes to the response itself.
    @Override
    public void processRequest(HttpServletRequest request, HttpServletResponse response, MySqlDatabase db, UserContext user) {

        renderPage(request, response, user, db);
        hasModuleAccess(request, user, db, "113", true);

        // ID is read sanitized, and SUID, HTML-escaped, is the fallback when ID is blank; the
        // result feeds both the single-row UPDATE and the StockID filter of the display query.
        String id = getSanitizedParam(request, ("ID"));

        if (isBlank(id)) {
            id = getHtmlEscapedParam(request, "SUID");
        }

        final String scriptName = getScriptName(request);
        final StringBuilder output = new StringBuilder();
        // rpMode picks the branch: 1 to 3 add nothing, 4 and 5 save, and any other value,
        // including 0, renders the edit form.
        final int rpMode = getIntParam(request, "rpMode");
        switch (rpMode) {
            case 1:
            case 2:
            case 3:
                break;
            case 4:
            case 5:
                // save the submitted selling price variations
                if (user.getSettingInt("AllowSellingPriceVariation") == 1 && isNotNullString(getParamString(request, "save2"))) {

                    // Every path through the inner switch assigns sqlupdate, so it is definitely
                    // set before executeUpdate.
                    String sqlupdate;

                    try {
                        // Despite its name, this holds the submitted PID parameter, the product
                        // id, and is used only in the product-wide WHERE clause.
                        final String DefaultPrice = getSanitizedParam(request, "PID");
                        // calcTotal_Vat builds the value from ",name:rate" pieces, so it arrives
                        // with a leading comma, e.g. ",Bulk:-5%,VIP:10". The two trimChar passes,
                        // first for ':' and then for ',', act on such edge characters before the
                        // string is stored.
                        final String PriceVariations = trimChar(trimChar(getHtmlEscapedParam(request, "PriceVariations"), ':'), ',');

                        // save2 is 1 from the "only this Stock-Item" button and 2 from the "ALL
                        // Stock-Items" button; any other value takes the single-row default.
                        switch (getAbsIntParam(request, "save2")) {
                            case 2:
                                if (user.hasAccessId(90)) {
                                    // update all stock items of this product
                                    sqlupdate = "UPDATE `stocks` SET "
                                            + " `PriceVariations` ='" + escapeSqlString(PriceVariations) + "'"
                                            + " WHERE `PID` ='" + escapeSqlString(DefaultPrice) + "' ";
                                    break;
                                } // NO BREAK, fall down to the stock-specific update below
                            default:
                                sqlupdate = "UPDATE `stocks` SET "
                                        + " `PriceVariations` ='" + escapeSqlString(PriceVariations) + "'"
                                        + " WHERE `ID` ='" + escapeSqlString(id) + "'  ";
                                break;
                        }

                        // Only one UPDATE runs, and the number of affected rows is not checked, so
                        // an unknown ID still produces the success notice.
                        db.executeUpdate(sqlupdate);
                        // The log entry always names the stock id, even when the product-wide
                        // update touched other rows.
                        logActivity(request, user, db, translate2(user, "Edited") + " " + translate2(user, "selling") + " " + translate2(user, "price") + " " + translate2(user, "variations") + " " + translate2(user, "for") + " " + translate2(user, "stock") + " " + translate2(user, "with") + " ID:" + id);

                        user.setNotice(translateLabel(user, "selling price variations rate saved"));

                    } catch (SQLException e) {
                        // Neither catch rethrows: SQL failures are logged with the database's last
                        // error, and other exceptions surface their message as the user's error,
                        // so appendReply below still runs.
                        logSqlError(db.getLastError(), e, user, getServletName());
                    } catch (Exception e) {
                        user.setError(e.getMessage());
                    }

                    // The reply is appended whether the save succeeded or failed, and it is
                    // skipped entirely when the setting is off or save2 is empty.
                    appendReply(output, user, null);
                }
                break;
            default: // default = 0

                // The form carries rpMode 5, so submitting it lands in the save branch above.
                writeDataEntryForm(output, user, scriptName, "rpMode", "5", "action", "StockPriceVariationEdit.jsp");

                // The filter map for buildStockQuery always limits by StockID when an id is
                // present. Users without access id 90 are also restricted to their own LocationID,
                // so they cannot view another location's stock.
                final Map paramsf = new HashMap();
                if (isNotBlank(id)) {
                    paramsf.put("StockID", id);
                }

                if (!user.hasAccessId(90)) {

                    paramsf.put("LocationID", (user.getLocationId() + ""));
                }

                final QueryResult rs = db.executeQuery("SELECT " + SqlQueries.buildStockQuery(paramsf));
                // Only the first matching row is used; every column read below comes from that
                // row.
                rs.next();

                appendString(output, "       <table  class=\"table table-condensed table-striped\"   >");

                appendString(output, "<tr><td>" + translateLabel(user, "Stock") + "-ID:</td><td>" + rs.getString("ID") + "</td></tr>");
                appendString(output, "<tr><td>" + translateLabel(user, user.getSupplierLabel()) + ":</td><td>" + rs.getString("Supplier") + "</td></tr>");
                appendString(output, "<tr><td>" + translateLabel(user, user.getProductLabel()) + "-ID:</td><td>" + rs.getString("PID") + "</td></tr>");
                appendString(output, "<tr><td>" + translateLabel(user, user.getProductLabel()) + ":</td><td>" + rs.getString("Product") + "</td></tr>");
                appendString(output, "<tr><td>" + translateLabel(user, "Units in stock") + ":</td><td>" + formatDouble(rs.getDouble("UnitsInStock")) + "</td></tr>");
                // The Currency column holds an id that is turned into a display entity, and prices
                // show with two decimals, unlike the variation prices below, which use
                // autoPriceDecimalPlaces.
                appendString(output, "<tr><td>" + translateLabel(user, "Unit cost price") + ":</td><td>" + user.getCurrencyEntityById(rs.getInt("Currency")) + " " + formatNumber(rs.getDouble("UnitCostPrice"), 2) + "</td></tr>");
                appendString(output, "<tr><td>" + translateLabel(user, "Selling price") + ":</td><td>" + user.getCurrencyEntityById(rs.getInt("Currency")) + " " + formatNumber(rs.getDouble("SellingPrice"), 2) + "</td></tr>");
                appendString(output, "<tr><td>" + translateLabel(user, user.getWareHouseLabel()) + ":</td><td>" + rs.getString("WareHouse") + "</td></tr>");
                appendString(output, "<tr><td>" + translateLabel(user, user.getOfficeLocationLabel()) + ":</td><td>" + rs.getString("OfficeLocation") + "</td></tr>");

                appendString(output, "</table>");

                // This is the same setting check that guards the save branch, so the table,
                // buttons and script appear only where saving is allowed.
                if (user.getSettingInt("AllowSellingPriceVariation") == 1) {

                    final String PriceVariations = rs.getString("PriceVariations");

                    appendString(output, "<hr class=\"clear\" width=\"100%\" /><h3 class=\"underline\">" + translateLabel(user, "Add/Remove  Price Variation") + "</h3>"
                            + "<div  class=\"scrolldiv table-responsive\" >"
                            + "       <table  class=\"table table-condensed table-striped\"  id=\"" + scriptName + "SalesItems\"  >"
                            + "       \t<tbody>"
                            + "<tr>"
                            + "<th>" + translateLabel(user, "S/N") + "</th>"
                            + "<th>" + translateLabel(user, "Name") + "</th>  "
                            + "<th>" + translateLabel(user, "Reduction( + - % )") + "</th>"
                            + "<th>" + translateLabel(user, "Selling Price") + "</th>"
                            + "<th></th>"
                            + "</tr>");

                    // A blank stored string yields no rows; the script's first calcTotal_Vat call
                    // then adds one empty row for input.
                    if (isNotBlank(PriceVariations)) {

                        final String[] list = PriceVariations.split(",");
                        int i = lengthOf(list);
                        int c = 0;
                        // c counts every entry, including skipped ones, so row numbers and element
                        // ids can have gaps. For "Bulk:-5%,Promo,VIP:10", Bulk gets 1, Promo is
                        // skipped, and VIP gets 3; sortcartitem later renumbers the visible S/N
                        // column.
                        for (int w = 0; w < i; w++) {
                            c += 1;
                            final String[] PriceVariationItem = list[w].split(":");
                            // Entries without a colon are dropped; for "a:b:c" only the first two
                            // parts are used.
                            if (PriceVariationItem.length != 1) {
                                // The new price is SellingPrice plus a percentage of it when the
                                // rate contains "%", or plus the plain amount otherwise. For
                                // example, with a SellingPrice of 200, a rate parsed as -5 with
                                // "%" gives 200 + 200 * -5 / 100 = 190, and a plain rate of 10
                                // gives 210. The hidden last cell holds c for addcartrow's
                                // numbering.
                                appendString(output, "<tr class=\"item\" id=\"" + scriptName + "item_" + c + "\">"
                                        + "<td>" + c + "</td>"
                                        + "<td><input class=\"inlineeditor2 \" value=\"" + PriceVariationItem[0] + "\" maxlength=\"10\" onchange=\"pU.ps." + scriptName + ".calcTotal_Vat(true)\"  /></td>"
                                        + "<td><span>" + formatDouble(rs.getDouble("SellingPrice")) + "</span><input class=\"inlineeditor2 \" value=\"" + PriceVariationItem[1] + "\" onchange=\"pU.ps." + scriptName + ".editQtyPrice(this)\"  /></td>"
                                        + "<td><input class=\"inlineeditor2  \" value=\"" + formatNumberZero(rs.getDouble("SellingPrice") + (PriceVariationItem[1].contains("%") ? ((rs.getDouble("SellingPrice") * parseDoubleSafe(PriceVariationItem[1])) / 100.0) : parseDoubleSafe(PriceVariationItem[1])), user.autoPriceDecimalPlaces) + "\" onchange=\"pU.ps." + scriptName + ".editQtyPrice2(this)\" /></td>"
                                        + "<td><a title=\"Click to remove this item\" onclick=\"pU.ps." + scriptName + ".deletecartitem(" + c + ")\"><i class=\"taskicon red fa fa-times \"  /></a></td>"
                                        + "<td class=\"hide\">" + c + "</td>"
                                        + "</tr>");
                            }
                        }
                    }

                    appendString(output, "</tbody></table></div>");

                    // The hidden PriceVariations field starts as the stored string and is
                    // rewritten by calcTotal_Vat on every edit. PID feeds the product-wide update,
                    // and save2 defaults to 1 until a button changes it.
                    appendString(output, "<input type=\"hidden\" name=\"ID\" value=\"" + id + "\" />"
                            + "<input type=\"hidden\" name=\"PID\" value=\"" + rs.getString("PID") + "\" />"
                            + "<input id=\"" + scriptName + "PriceVariations\" name=\"PriceVariations\" type=\"hidden\" value=\"" + PriceVariations + "\" />"
                            + "<input name=\"save2\" id=\"" + scriptName + "saveoption\" type=\"hidden\" value=\"1\" />");

                    // The all-items button appears only with access id 90, matching the check in
                    // the save branch. Each button sets saveoption in its onclick before the
                    // submit goes out.
                    writeFormFooter(output, user, scriptName, (user.hasAccessId(90) ? ("<input form=\"" + scriptName + "regeditform\" class=\"btn btn-default\" onclick=\"$$('" + scriptName + "saveoption').value='2'\"  type=\"submit\" value=\"" + translateLabel(user, "Save  price-variations for ALL Stock-Items of this product") + "\" />") : "") + "<input form=\"" + scriptName + "regeditform\" class=\"btn btn-primary pull-right\" onclick=\"$$('" + scriptName + "saveoption').value='1'\"  type=\"submit\" value=\"" + translateLabel(user, "Save  price-variations for only this Stock-Item") + "\" />");

                    // DefaultPrice is the raw SellingPrice column written as a JavaScript literal.
                    // editQtyPrice turns a rate into a price the same way the server does.
                    // editQtyPrice2 goes the other way: with DefaultPrice 200 and a typed price of
                    // 230, it computes (230 - 200) / 200 * 100 = 15 and writes "15%". Both return
                    // early when DefaultPrice is 0 or less, which keeps editQtyPrice2 from
                    // dividing by zero, and both return early when the filtered name is empty.
                    // calcTotal_Vat joins the rows into ",name:rate" pieces and then calls
                    // addcartrow. addcartrow appends a blank row only when the last row's name is
                    // non-empty, so one empty trailing row is always kept. The new row's id comes
                    // from the last hidden counter plus one, so ids stay unique after deletions.
                    appendString(output, "<script type=\"text/javascript\"> pU.ps." + scriptName + ".DefaultPrice=" + rs.getString("SellingPrice") + ";\n"
                            + " pU.ps." + scriptName + ".editQtyPrice=function(ele)\n"
                            + "{\n"
                            + "if(pU.ps." + scriptName + ".DefaultPrice<=0) return;\n"
                            + " var actrowc=$(ele).parent().parent().children('td');\n"
                            + " var name=$(actrowc[1]).children().eq(0).val().ATOZatoz_0to9();\n"
                            + " if(name=='') return;"
                            + " var rate=$(actrowc[2]).children().eq(1).val();\n"
                            + " var newprice= pU.ps." + scriptName + ".DefaultPrice +   (rate.indexOf('%')>-1?(filter2(rate)/100)*pU.ps." + scriptName + ".DefaultPrice :filter2(rate))  ;\n"
                            + " newprice=todecimal(newprice, " + user.autoPriceDecimalPlaces + ");\n"
                            + "  $(actrowc[3]).children().eq(0).val(newprice);\n"

                            + "\tpU.ps." + scriptName + ".calcTotal_Vat(true);\n"
                            + "}\n"

                            + " pU.ps." + scriptName + ".editQtyPrice2=function(ele)\n"
                            + "{\n"
                            + "if(pU.ps." + scriptName + ".DefaultPrice<=0) return;\n"
                            + " var actrowc=$(ele).parent().parent().children('td');\n"
                            + " var name=$(actrowc[1]).children().eq(0).val().ATOZatoz_0to9();\n"
                            + " if(name=='') return;"
                            + " var tprice=filter($(actrowc[3]).children().eq(0).val());\n"
                            + " var newrate= ((tprice-pU.ps." + scriptName + ".DefaultPrice)/pU.ps." + scriptName + ".DefaultPrice)*100;\n"
                            + " newrate=todecimal(newrate, 2);\n"
                            + "  $(actrowc[2]).children().eq(1).val(newrate+'%');\n"

                            + "\tpU.ps." + scriptName + ".calcTotal_Vat(true);\n"
                            + "}\n"

                            + " pU.ps." + scriptName + ".addcartrow=function(fromblur)\n"
                            + "{\n"
                            + "\tvar len= $(\"#" + scriptName + "SalesItems\").find(\"tr\").length;\n"
                            + "var textval='1';\n"
                            + "if(len>1) try{textval= 1*$(\"#" + scriptName + "SalesItems\").find(\"tr\").eq(len-1).children('td').eq(1).children().eq(0).val();}catch(exception){}\n"
                            + "if( textval!=0){"
                            + "\t\n"
                            + " var rowlen=0;"
                            + " try{rowlen=1*$(\"#" + scriptName + "SalesItems\").find(\"tr\").eq(len-1).children('td').eq(5).text();}catch(exception){}\n"
                            + "  rowlen+=1;"
                            + "\t\n"
                            + "\t//construct object\n"
                            + " var cartitemid='" + scriptName + "item_'+rowlen;"
                            + " var cartitem='<tr class=\"item\" id=\"'+cartitemid+'\">';\n"

                            + " cartitem +='<td>'+len+'</td>';//S/N\n"
                            + " cartitem +='<td><input class=\"inlineeditor2 \" value=\"\" maxlength=\"10\" onchange=\"pU.ps." + scriptName + ".calcTotal_Vat(true)\"  /></td>';//Name\n"
                            + " cartitem +='<td class=\" \" ><span>'+pU.ps." + scriptName + ".DefaultPrice+'</span><input class=\"inlineeditor2 \" value=\"0\"  onchange=\"pU.ps." + scriptName + ".editQtyPrice(this)\" /></td>';//Rate\n"
                            + " cartitem +='<td><input class=\"inlineeditor2 \"   onchange=\"pU.ps." + scriptName + ".editQtyPrice2(this)\" /></td>';//New Price\n"
                            + " cartitem +='<td><a  onclick=\"pU.ps." + scriptName + ".deletecartitem('+rowlen+')\"><i class=\"taskicon red fa fa-times \"  /></a></td>';\n"
                            + " cartitem +='<td class=\"hide\">'+rowlen+'</td>';//i for porper row numbering\n"
                            + " cartitem +='</tr>';\t\n"
                            + "\t//inject into table object\n"
                            + "\t$(\"#" + scriptName + "SalesItems\").append(cartitem);\n"
                            + "cartitem=null;  \n"
                            + " }\n"
                            + "\tpU.ps." + scriptName + ".sortcartitem();\n"
                            + "}\n"
                            + " pU.ps." + scriptName + ".calcTotal_Vat=function(fromblur)\n"
                            + "{\n"
                            + "\tvar obj= $(\"#" + scriptName + "SalesItems\").find(\"tr\")\n"
                            + "\tvar len=obj.length;\n"
                            + "\tvar i=1;"
                            + "     var Amount='';\n"
                            + "\tobj= $(\"#" + scriptName + "SalesItems\").find(\"tr\")\n"
                            + "\tlen=obj.length;\n"
                            + "\ti=1;"
                            + "\tfor(i=1;i<len;i++)//i=1 because of the tble header it self\n"
                            + "\t{\n"
                            + " var chil=$(obj[i]).children();\n"
                            + "   var valo=$(chil[1]).children().eq(0).val().ATOZatoz_0to9();\n"
                            + "   var valo2=$(chil[2]).children().eq(1).val();\n"
                            + "     valo2=filter3(valo2);\n "
                            + "\t\tif(valo!='') Amount+=','+valo+':'+valo2;\n"
                            + "\t}\n"
                            + "$$('" + scriptName + "PriceVariations').value=Amount;"

                            + "pU.ps." + scriptName + ".addcartrow(fromblur);\n"
                            + "}\n"
                            + " pU.ps." + scriptName + ".deletecartitem=function(ind)\n"
                            + "{\n"
                            + "\t//delete item from table \n"
                            + "\t$(\"#" + scriptName + "item_\"+ind).remove();\n"
                            + "\t\n"
                            + "\tpU.ps." + scriptName + ".calcTotal_Vat();\n"
                            + "\treturn false;\n"
                            + "\t\n"
                            + "}\n"
                            + " pU.ps." + scriptName + ".sortcartitem=function()\n"
                            + "{\n"
                            + "\tvar obj= $(\"#" + scriptName + "SalesItems\").find(\"tr\")\n"
                            + "\tvar len=obj.length;\n"
                            + "\tvar i=1;\n"
                            + "\tfor(i=1;i<len;i++)//i=1 because of the tble header it self\n"
                            + "\t{\n"
                            + "\t\t$(obj[i]).children()[0].innerHTML=(i);\n"
                            + "\t}\n"
                            + "}\n"
                            + "pU.ps." + scriptName + ".calcTotal_Vat();\n"
                            + "\t\t\t\t  </script> \n");
                }

                appendString(output, "</div>");
                // The result set is closed only after every column, including PriceVariations and
                // SellingPrice for the script, has been read.
                rs.close(); // Close recordset
                break;
        }

        // Branches 1 to 3 reach this with an empty output, and the save branch reaches it with
        // only the reply.
        renderResponse(request, response, db, user, translateLabel(user, "Stock Specific  Price Variations"), output, rpMode);
    }

    @Override
    public String getServletInfo() {
        return "Servlet/Page Prod_View";
    }

    // Backslashes are doubled and single quotes become two quotes, so O'Brien\ becomes O''Brien\\;
    // a null input is returned as null.
    private static String escapeSqlString(String value) {
        return value == null ? null : value.replace("\\", "\\\\").replace("'", "''");
    }

}
