/*
 * Serves an admin page that shows one service's ID, name and price and, when the user context's
 * wholesale-switching flag is 1, lets the user edit a list of minimum-quantity and reduction pairs
 * kept in the services table's SDiscount column. processRequest branches on the rpMode parameter.
 * The default branch reads the row through readService and emits a form plus inline JavaScript
 * that keeps a hidden SDiscount field in step with an editable table. Modes 4 and 5 take that
 * submitted string, trim it and write it back with an UPDATE, then log the change and set a
 * notice. Every mode ends by handing the StringBuilder to renderResponse.
 */
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The servlet answers on both the plain path and the .jsp path, and the form below posts to the
 * .jsp one, so saves come back to this class.
 */
@WebServlet(
        name = "Admin_ServPriceWSaleEdit",
        urlPatterns = {
                "/Admin_ServPriceWSaleEdit",
                "/Admin_ServPriceWSaleEdit.jsp"
        }
)
public class WholeSaleRateEditServlet extends BankedCashServlet {

    @Override
    public void processRequest(HttpServletRequest request, HttpServletResponse response, MySqlDatabase db, UserContext uc) {
        // Every generated script function hangs under pU.ps.<SelfUrl>, so handlers for this page
        // are namespaced by its script name.
        String SCRIPT_VAR = "ps";
        renderPage(request, response, uc, db);
        hasModuleAccess(request, uc, db, "1", true);
        // The sanitized ID parameter wins, and the HTML-escaped SUID is used only when ID is
        // blank.
        String ID = getSanitizedParam(request, "ID");
        if (isBlank(ID)) ID = getHtmlEscapedParam(request, "SUID");
        // SelfUrl prefixes every element id and the JavaScript namespace, so the page's ids and
        // handlers share one prefix.
        String SelfUrl = getScriptName(request);
        StringBuilder sb = new StringBuilder();
        // Values 1 to 3 add nothing to the page body, 4 and 5 may save, and any other value
        // renders the editor.
        int mode = getIntParam(request, "rpMode");
        switch (mode) {
            case 1:
            case 2:
            case 3:
                break;
            case 4:
            case 5:
                // Saving needs both the flag equal to 1 and a non-null save2 value, which the
                // editor's hidden field supplies. Otherwise this case leaves sb empty.
                if (uc.getAllowWholeSalePriceSwitching() == 1 && isNotNullString(getParamString(request, "save2"))) {
                    try {
                        // The inner call trims ':' and the outer call trims ','. The browser
                        // builds the value with a comma before each pair, such as ",10:5,50:8%".
                        String SDiscount = trimChar(trimChar(getHtmlEscapedParam(request, "SDiscount"), ':'), ',');
                        // The statement is closed by try-with-resources. If no row has this ID,
                        // zero rows change and the success notice below is still set.
                        try (PreparedStatement ps = db.getConnection().prepareStatement("UPDATE `services` SET  `SDiscount` =? WHERE `ID` =?")) {
                            ps.setString(1, SDiscount);
                            ps.setString(2, ID);
                            ps.executeUpdate();
                        }
                        logActivity(request, uc, db, translate2(uc, "Edited") + " " + translate2(uc, "whole sale") + " " + translate2(uc, "price") + " " + translate2(uc, "switching") + " " + translate2(uc, "rate") + " " + translate2(uc, "for") + " " + uc.getServiceLabel() + " " + translate2(uc, "with") + " ID:" + ID);
                        uc.setNotice(translateLabel(uc, "Whole sale price switching rate saved"));
                    } catch (SQLException e) {
                        // An SQL failure is only logged with the last query, while any other
                        // exception's message becomes the user's error. Neither sets the notice.
                        logSqlError(db.getLastQuery(), e, uc, getServletName());
                    } catch (Exception exp) {
                        uc.setError(exp.getMessage());
                    }
                    // Runs after success and after either failure, so the reply follows whichever
                    // outcome was recorded.
                    appendReply(sb, uc, null);
                }
                break;
            default:
                // The form posts rpMode=5, which sends the next submit into the save case.
                writeDataEntryForm(sb, uc, SelfUrl, new String[]{"rpMode", "5", "action", "Admin_ServPriceWSaleEdit.jsp"});
                String[] row;
                try {
                    // readService leaves all four slots null when no row matches.
                    row = readService(db.getConnection(), ID);
                } catch (SQLException e) {
                    logSqlError(db.getLastQuery(), e, uc, getServletName());
                    // A four-slot array keeps the later row[0] to row[3] reads in range after a
                    // query failure.
                    row = new String[4];
                }
                // This one parsed price feeds both the displayed price and each rate row's
                // computed price.
                double price = parseDoubleSafe(row[2]);

                appendString(sb, "       <table  class=\"table table-condensed table-striped\"   >");
                appendString(sb, "<tr><td>ID:</td><td>" + row[0] + "</td></tr>");
                appendString(sb, "<tr><td>" + translateLabel(uc, "Name") + ":</td><td>" + row[1] + "</td></tr>");
                appendString(sb, "<tr><td>" + translateLabel(uc, "Price") + ":</td><td>" + uc.getCurrencyHtmlEntity() + " " + formatNumber(price, 2) + "</td></tr>");
                appendString(sb, "</table>");
                if (uc.getAllowWholeSalePriceSwitching() == 1) {
                    String SDiscount = row[3];
                    //this displays a table for adding quantities & respective discount rates

                    appendString(sb, ("<hr class=\"clear\" width=\"100%\" /><h3 class=\"underline\">" + translateLabel(uc, "Add/Remove  Whole Sale Price Switching Rates") + "</h3>"
                            + "<p class='notice center'>" + translateLabel(uc, "Please ensure that the minimum quantities are entered in ascending order") + "</p>  "
                            + "<div  class=\"scrolldiv table-responsive\" >"
                            + "       <table  class=\"table table-condensed table-striped\"  id=\"" + SelfUrl + "SalesItems\"  >"
                            + "       \t<tbody>"
                            + "<tr>"
                            + "<th>" + translateLabel(uc, "S/N") + "</th>"
                            + "<th>" + translateLabel(uc, "Minimum Quantity") + "</th>  "
                            + "<th>" + translateLabel(uc, "Reduction( Amount or % )") + "</th>"
                            + "<th>" + translateLabel(uc, "Price") + "</th>"
                            + "<th></th>"
                            + "</tr>"));
                    // The stored format is pairs separated by ',' with ':' between quantity and
                    // rate. A blank or null value renders only the header row.
                    if (isNotBlank(SDiscount)) {
                        // stored as "qty:rate,qty:rate,..."
                        String[] discs = SDiscount.split(",");
                        // count rises on every entry, including skipped ones, so S/N values and
                        // item_ ids can have gaps until the client-side renumbering runs.
                        int NoOfRows = lengthOf(discs);
                        int count = 0;
                        for (int i = 0; i < NoOfRows; i++) {
                            count++;
                            String[] QtyDisc = discs[i].split(":");
                            // Entries that split into one part, such as "10" or "10:", are
                            // skipped, and extra ':' parts beyond the second are ignored. A rate
                            // containing '%' is taken as a percentage of price; otherwise it is
                            // subtracted as an amount. With price 200, "5" shows 195; if
                            // parseDoubleSafe reads "8%" as 8, that rate shows 184. The hidden
                            // last cell stores count for new-row numbering.
                            if (QtyDisc.length != 1) {
                                //		construct object
                                appendString(sb, ("<tr class=\"item\" id=\"" + SelfUrl + "item_" + count + "\">"
                                        + "<td>" + count + "</td>"
                                        + "<td><input class=\"inlineeditor2 \" value=\"" + formatAmount(QtyDisc[0]) + "\" onchange=\"pU." + SCRIPT_VAR + "." + SelfUrl + ".calcTotal_Vat(true)\" errmsg=\"Enter the Minimum Qty\" /></td>"
                                        + "<td><span>" + formatDouble(price) + " - </span><input class=\"inlineeditor2 \" value=\"" + QtyDisc[1] + "\" onchange=\"pU." + SCRIPT_VAR + "." + SelfUrl + ".editQtyPrice(this)\" errmsg=\"Enter the Reduction Rate\" /></td>"
                                        + "<td><input class=\"inlineeditor2  \" value=\"" + formatNumberZero((price - (QtyDisc[1].contains("%") ? ((price * parseDoubleSafe(QtyDisc[1])) / 100) : parseDoubleSafe(QtyDisc[1]))), uc.autoPriceDecimalPlaces) + "\" onchange=\"pU." + SCRIPT_VAR + "." + SelfUrl + ".editQtyPrice2(this)\" /></td>"
                                        + "<td><a title=\"Click to remove this item\" onclick=\"pU." + SCRIPT_VAR + "." + SelfUrl + ".deletecartitem(" + count + ")\"><i class=\"taskicon red fa fa-times \"  /></a></td>"
                                        + "<td class=\"hide\">" + count + "</td>"
                                        + "</tr>"));
                            }
                        }

                    }
                    appendString(sb, "</tbody></table></div>");

                    // The hidden SDiscount starts as the stored string but is rewritten by
                    // calcTotal_Vat as soon as the script runs. Together with ID and save2, it is
                    // what the save case reads.
                    appendString(sb, "<input type=\"hidden\" name=\"ID\" value=\"" + ID + "\" />"
                            + "<input id=\"" + SelfUrl + "SDiscount\" name=\"SDiscount\" type=\"hidden\" value=\"" + SDiscount + "\" />"
                            + "<input name=\"save2\" id=\"" + SelfUrl + "saveoption\" type=\"hidden\" value=\"1\" />");
                    // The submit button targets the form whose id is SelfUrl followed by
                    // "regeditform" and sets saveoption to 1 before submitting.
                    writeFormFooter(sb, uc, SelfUrl, "<input form=\"" + SelfUrl + "regeditform\" class=\"btn btn-primary pull-right\" onclick=\"$$('" + SelfUrl + "saveoption').value='1'\"  type=\"submit\" value=\"" + translateLabel(uc, "Save  rates") + "\" />");
                    // DefaultPrice is the raw stored price. editQtyPrice turns a rate into a
                    // price: 200 with "10%" gives 180 and with "15" gives 185. editQtyPrice2 does
                    // the reverse, capping the price at DefaultPrice and rewriting the rate as a
                    // percentage, so 150 becomes "25%". Both stop when DefaultPrice is 0 or less.
                    // calcTotal_Vat skips the header row and joins ",qty:rate" for rows whose
                    // quantity is nonzero. addcartrow then adds a blank row only if the last row's
                    // quantity is nonzero, so one empty row stays at the end, and new rows take
                    // the last hidden number plus one. sortcartitem renumbers the S/N cells, and
                    // the final call sets things up on load.
                    appendString(sb, "<script type=\"text/javascript\"> pU." + SCRIPT_VAR + "." + SelfUrl + ".DefaultPrice=" + row[2] + ";\n"
                            + " pU." + SCRIPT_VAR + "." + SelfUrl + ".editQtyPrice=function(ele)\n"
                            + "{\n"
                            + "if(pU." + SCRIPT_VAR + "." + SelfUrl + ".DefaultPrice<=0) return;\n"
                            + " var actrowc=$(ele).parent().parent().children('td');\n"
                            + " var tqty1=1*filter($(actrowc[1]).children().eq(0).val());\n"
                            + " var rate=$(actrowc[2]).children().eq(1).val();\n"
                            + " var newprice= pU." + SCRIPT_VAR + "." + SelfUrl + ".DefaultPrice -   (rate.indexOf('%')>-1?(filter(rate)/100)*pU." + SCRIPT_VAR + "." + SelfUrl + ".DefaultPrice :filter(rate))  ;\n"
                            + " newprice=todecimal(newprice, " + uc.autoPriceDecimalPlaces + ");\n"
                            + "  $(actrowc[3]).children().eq(0).val(newprice);\n"
                            + "\tpU." + SCRIPT_VAR + "." + SelfUrl + ".calcTotal_Vat(true);\n"
                            + "}\n"
                            + " pU." + SCRIPT_VAR + "." + SelfUrl + ".editQtyPrice2=function(ele)\n"
                            + "{\n"
                            + "if(pU." + SCRIPT_VAR + "." + SelfUrl + ".DefaultPrice<=0) return;\n"
                            + " var actrowc=$(ele).parent().parent().children('td');\n"
                            + " var tqty1=1*filter($(actrowc[1]).children().eq(0).val());\n"
                            + " if(tqty1==0) return;"
                            + " var tprice=filter($(actrowc[3]).children().eq(0).val());\n"
                            + " if(tprice>pU." + SCRIPT_VAR + "." + SelfUrl + ".DefaultPrice) tprice=pU." + SCRIPT_VAR + "." + SelfUrl + ".DefaultPrice;\n"
                            + " var newrate= ((pU." + SCRIPT_VAR + "." + SelfUrl + ".DefaultPrice-tprice)/pU." + SCRIPT_VAR + "." + SelfUrl + ".DefaultPrice)*100;\n"
                            + " newrate=todecimal(newrate, 2);\n"
                            + "  $(actrowc[2]).children().eq(1).val(newrate+'%');\n"
                            + "\tpU." + SCRIPT_VAR + "." + SelfUrl + ".calcTotal_Vat(true);\n"
                            + "}\n"
                            + " pU." + SCRIPT_VAR + "." + SelfUrl + ".addcartrow=function(fromblur)\n"
                            + "{\n"
                            + "\tvar len= $(\"#" + SelfUrl + "SalesItems\").find(\"tr\").length;\n"
                            + "var textval='1';\n"
                            + "if(len>1) try{textval= 1*$(\"#" + SelfUrl + "SalesItems\").find(\"tr\").eq(len-1).children('td').eq(1).children().eq(0).val();}catch(exception){}\n"
                            + "if( textval!=0){"
                            + "\t\n"
                            + " var rowlen=0;"
                            + " try{rowlen=1*$(\"#" + SelfUrl + "SalesItems\").find(\"tr\").eq(len-1).children('td').eq(5).text();}catch(exception){}\n"
                            + "  rowlen+=1;"
                            + "\t\n"
                            + "\t//construct object\n"
                            + " var cartitemid='" + SelfUrl + "item_'+rowlen;"
                            + " var cartitem='<tr class=\"item\" id=\"'+cartitemid+'\">';\n"
                            + " cartitem +='<td>'+len+'</td>';//S/N\n"
                            + " cartitem +='<td><input class=\"inlineeditor2 \" value=\"\" onchange=\"pU." + SCRIPT_VAR + "." + SelfUrl + ".calcTotal_Vat(true)\"  /></td>';//Minimum Qty\n"
                            + " cartitem +='<td class=\" \" ><span>'+pU." + SCRIPT_VAR + "." + SelfUrl + ".DefaultPrice+' - </span><input class=\"inlineeditor2 \" value=\"0\"  onchange=\"pU." + SCRIPT_VAR + "." + SelfUrl + ".editQtyPrice(this)\" errmsg=\"Enter the reduction rate\"/></td>';//Rate\n"
                            + " cartitem +='<td><input class=\"inlineeditor2 \"   onchange=\"pU." + SCRIPT_VAR + "." + SelfUrl + ".editQtyPrice2(this)\" errmsg=\"Enter the New Price\"/></td>';//New Price\n"
                            + " cartitem +='<td><a  onclick=\"pU." + SCRIPT_VAR + "." + SelfUrl + ".deletecartitem('+rowlen+')\"><i class=\"taskicon red fa fa-times \"  /></a></td>';\n"
                            + " cartitem +='<td class=\"hide\">'+rowlen+'</td>';//i for porper row numbering\n"
                            + " cartitem +='</tr>';\t\n"
                            + "\t//inject into table object\n"
                            + "\t$(\"#" + SelfUrl + "SalesItems\").append(cartitem);\n"
                            + "cartitem=null;  \n"
                            + " }\n"
                            + "\tpU." + SCRIPT_VAR + "." + SelfUrl + ".sortcartitem();\n"
                            + "}\n"
                            + " pU." + SCRIPT_VAR + "." + SelfUrl + ".calcTotal_Vat=function(fromblur)\n"
                            + "{\n"
                            + "\tvar obj= $(\"#" + SelfUrl + "SalesItems\").find(\"tr\")\n"
                            + "\tvar len=obj.length;\n"
                            + "\tvar i=1;"
                            + "     var Amount='';\n"
                            + "\tobj= $(\"#" + SelfUrl + "SalesItems\").find(\"tr\")\n"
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
                            + "$$('" + SelfUrl + "SDiscount').value=Amount;"
                            + "pU." + SCRIPT_VAR + "." + SelfUrl + ".addcartrow(fromblur);\n"
                            + "}\n"
                            + " pU." + SCRIPT_VAR + "." + SelfUrl + ".deletecartitem=function(ind)\n"
                            + "{\n"
                            + "\t//delete item from table \n"
                            + "\t$(\"#" + SelfUrl + "item_\"+ind).remove();\n"
                            + "\t\n"
                            + "\tpU." + SCRIPT_VAR + "." + SelfUrl + ".calcTotal_Vat();\n"
                            + "\treturn false;\n"
                            + "\t\n"
                            + "}\n"
                            + " pU." + SCRIPT_VAR + "." + SelfUrl + ".sortcartitem=function()\n"
                            + "{\n"
                            + "\tvar obj= $(\"#" + SelfUrl + "SalesItems\").find(\"tr\")\n"
                            + "\tvar len=obj.length;\n"
                            + "\tvar i=1;\n"
                            + "\tfor(i=1;i<len;i++)//i=1 because of the tble header it self\n"
                            + "\t{\n"
                            + "\t\t$(obj[i]).children()[0].innerHTML=(i);\n"
                            + "\t}\n"
                            + "}\n"
                            + "pU." + SCRIPT_VAR + "." + SelfUrl + ".calcTotal_Vat();\n"
                            + "\t\t\t\t  </script> \n");
                }
                // Emitted whether or not the rate editor was shown.
                appendString(sb, "</div>");
                break;
        }
        // Every mode reaches this, so the page title is always built from the service label, and
        // mode is passed on with the body.
        renderResponse(request, response, db, uc, translateLabel(uc, (uc.getServiceLabel() + " Specific Whole-Sale Price Rates")), sb, mode);
    }

    // Returns ID, Name, Price and SDiscount as strings in slots 0 to 3, taken from the first
    // matching row only. Although the query selects every column, only these four are read.
    // Statement and result set are closed by try-with-resources, and SQL errors go to the caller.
    private static String[] readService(Connection con, String id) throws SQLException {
        String[] row = new String[4];
        try (PreparedStatement ps = con.prepareStatement("select * from `services` where `ID`=?")) {
            ps.setString(1, id);
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) {
                    row[0] = rs.getString("ID");
                    row[1] = rs.getString("Name");
                    row[2] = rs.getString("Price");
                    row[3] = rs.getString("SDiscount");
                }
            }
        }
        return row;
    }

    @Override
    public String getServletInfo() {
        // Returns a fixed description string.
        return "Servlet/Page Prod_View";
    }
}
