/*
 * Serves a page for setting per-customer price rates on products and services, kept as one text
 * column, SDiscount, on the customer row. A request with rpMode 4 or 5 writes the posted SDiscount
 * string to the customer named by ID and records a notice or an error. rpModes 1 to 3 add nothing
 * to the reply, and any other value renders the edit page. That page shows the customer's details
 * and one editable row per stored rate with its computed new price. Its embedded JavaScript keeps
 * a hidden SDiscount field in step with the rows, so submitting posts mode 5 with the rebuilt
 * list.
 */
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Both URL forms reach this servlet; the edit form posts back to the .jsp form.
 */
@WebServlet(name = "Cust_CustomPriceRate", urlPatterns = {"/Cust_CustomPriceRate", "/Cust_CustomPriceRate.jsp"})
public class CustomPriceRateServlet extends BankedCashServlet {

    // Builds the page or saves the rates depending on rpMode, then always finishes through
    // renderResponse with whatever was appended to reply.
    @Override
    public void processRequest(HttpServletRequest request, HttpServletResponse response, final MySqlDatabase db, final UserContext user) {
        // renderPage and the access check run before any mode is handled, so they apply to saves
        // as well as to the edit page.
        renderPage(request, response, user, db);
        hasModuleAccess(request, user, db, "209", true);
        // formName prefixes every element id and every JavaScript function name on the page, which
        // keeps this form's handlers apart from any other form under pU.ps.
        final String formName = getScriptName(request);
        StringBuilder reply = new StringBuilder();

        int rpMode = getIntParam(request, "rpMode");
        final String ID = getSanitizedParam(request, "ID");
        // The render type picks the wording: 0 uses only the service label, 1 only the product
        // label, and any other value, such as 2, keeps the joined form, for example
        // "Services/Products".
        int productServiceMode=user.getRenderType();
        String label=(user.getServiceLabel()+"/"+ user.getProductLabel());
if(productServiceMode==0) label=user.getServiceLabel();
if(productServiceMode==1) label=user.getProductLabel();

        // Modes 1 to 3 fall through to an empty reply, 4 and 5 save, and every other value,
        // including a missing rpMode, draws the form.
        switch (rpMode) {
            case 1:
            case 2:
            case 3:
                break;
            case 4:
            case 5:
                try {
                    // The posted value is the comma-joined list that calcTotal_Vat writes into the
                    // hidden field, for example "p12:5%,s3:-2". It is HTML-escaped and then passed
                    // through trimChar with ':' and then ','.
                    String SDiscount = trimChar(trimChar(getHtmlEscapedParam(request, "SDiscount"), ':'), ',');

                    // The whole list replaces the stored column in one write, so a rate removed on
                    // the page is dropped simply because it is absent from the new string. Both
                    // values go through escapeSqlString before being placed in quotes.
                    db.executeUpdate("UPDATE `customers` SET `SDiscount` ='" + escapeSqlString(SDiscount) + "'" + " where `ID` ='" + escapeSqlString(ID) + "'  ");
                    // Each word of the log message is translated on its own and then joined with
                    // spaces, and the customer ID is appended untranslated.
                    logActivity(request, user, db, translate2(user, "Edited") + " " + translate2(user, "specific") + " " + translate2(user, label) + " " + translate2(user, "rates") + " " + translate2(user, "for") + " " + translate2(user, user.getCustomerLabel()) + " " + translate2(user, "with") + " ID:" + ID);
                    user.setNotice(translateLabel(user, "Specified") + " " + translateLabel(user, label) + " " + translateLabel(user, "rates") + " " + translateLabel(user, "saved"));
                } catch (SQLException insertUpdateError) {
                    logSqlError(db.getLastQuery(), insertUpdateError, user, getServletName());
                } catch (Exception e) {
                    // Any other failure puts its message into the user's error for display.
                    user.setError(e.getMessage());
                }
                // Runs after either outcome, so the reply reflects whichever notice or error was
                // set above.
                appendReply(reply, user, null);
                break;
            default: {
                // The form carries rpMode 5 and the .jsp action, so saving comes back into the
                // save branch above.
                writeDataEntryForm(reply, user, formName, new String[]{"rpMode", "5", "action", "Cust_CustomPriceRate.jsp"});

                final Map<String, String> queryParams = new HashMap<String, String>();
                queryParams.put("ID", ID);
                // Looks the customer up by the requested ID, and the first row is read after
                // next(). The same result also supplies the stored rate list further down.
                QueryResult customer = db.executeQuery("SELECT " + SqlQueries.customersQuery(queryParams));
                customer.next();
                appendString(reply, "<table class=\"table table-condensed table-striped\"><tr><td>"
                        + user.getCustomerLabel() + "ID:</td>"
                        + "<td>" + customer.getString("ID") + "</td>"
                        + "</tr>"
                        + "<tr>"
                        + "<td>" + translateLabel(user, "Status") + ": </td>"
                        + "<td>");
                // The status shows Enabled only when hasIntValue matches the Status value to 1;
                // anything else shows Disabled.
                if (hasIntValue(customer.getString("Status"), 1)) {
                    appendString(reply, "Enabled");
                } else {
                    appendString(reply, "Disabled");
                }
                // Phone, mobile and email become links to the SMS or mail pages only when
                // non-empty; an empty value leaves the cell blank.
                appendString(reply, "</td></tr><tr><td>" + translateLabel(user, "Full") + " " + translateLabel(user, user.getContactNameLabel()) + ":</td>"
                        + "<td>" + customer.getString("CustName") + "</td>"
                        + "</tr>"
                        + "<tr>"
                        + "<td>" + translateLabel(user, user.getCompanyNameLabel()) + ":</td>"
                        + "<td>" + customer.getString("CompanyName") + "</td>"
                        + "</tr>"
                        + "<tr>"
                        + "<td>" + translateLabel(user, "Phone Number") + ": </td>"
                        + "<td>" + (customer.getString("PhoneNumber").isEmpty() ? "" : ("<a href=\"User_SMS.jsp?To=" + customer.getString("PhoneNumber") + "\" " + "title=\"Send SMS\"" + ">" + customer.getString("PhoneNumber") + "</a>")) + "</td>"
                        + "</tr>"
                        + "<tr>"
                        + "<td>" + translateLabel(user, "Mobile Number") + ": </td>"
                        + "<td>" + (customer.getString("MobileNumber").isEmpty() ? "" : ("<a href=\"User_SMS.jsp?To=" + customer.getString("MobileNumber") + "\" " + "title=\"Send SMS\"" + ">" + customer.getString("MobileNumber") + "</a>")) + "</td>"
                        + "</tr>"
                        + "<tr>"
                        + "<td>" + translateLabel(user, "Email") + ": </td>"
                        + "<td>" + (customer.getString("Email").isEmpty() ? "" : ("<a href=\"User_Mail.jsp?To=" + customer.getString("Email") + "\" " + "title=\"Send Email\"" + ">" + customer.getString("Email") + "</a>")) + "</td>"
                        + "</tr>"
                        + "<tr>"
                        + "<td>" + translateLabel(user, "Credit Limit") + ": </td>"
                        + "<td>" + user.getCurrencyHtmlEntity() + " " + formatDouble(customer.getDouble("CreditLimit")) + "</td>"
                        + "</tr>"
                        + "<tr>"
                        + "<td>" + translateLabel(user, "Current Balance") + ": </td>"
                        + "<td>" + user.getCurrencyHtmlEntity() + " " + formatDouble(customer.getDouble("CurrentBal")) + "</td>"
                        + "</tr>"
                        + "<tr>"
                        + "<td>" + translateLabel(user, "Last Transaction Date") + ": </td>"
                        + "<td>" + customer.getString("LastTransDate") + "</td>"
                        + "</tr>"
                        + "</table>  \n");

                // The whole rates section is wrapped in a div given the hide class when
                // getCustomersCanProdSpecDiscRate() returns 0. The rows are still built and saved,
                // just not shown.
                appendString(reply, "<div class='"+(user.getCustomersCanProdSpecDiscRate()==0?"hide":"")+"'>"
                        + "<h3 class=\"underline \">" + translateLabel(user, "Add/Remove " +label+ " Specific Rates") + "</h3>");
                // Read before the result is closed on the next line, because the hidden SDiscount
                // field at the end of the form needs the stored value.
                String oldDiscount = customer.getString("SDiscount");

                customer.close();

                // The table id, formName + "SalesItems", is the selector the script uses to find,
                // count, append and renumber rows.
                appendString(reply, ""
                        + "   \n<div  class=\"scrolldiv table-responsive\" >"
                        + "     <table  class=\"table table-condensed table-striped \"  id=\"" + formName + "SalesItems\"  >"
                        + "     \t<tbody>"
                        + "<tr>"
                        + "<th>" + translateLabel(user, "S/N") + "</th>"
                        + "<th class='"+(productServiceMode==0?"hide":"")+"' >" + translateLabel(user, user.getProductLabel()) + "</th>  "
                        + "<th class='"+(productServiceMode==1?"hide":"")+"' >" + translateLabel(user, user.getServiceLabel()) + "</th>  "
                        + "<th>ID</th>"
                        + "<th>" + translateLabel(user, "Price") + "</th>"
                        + "<th>" + translateLabel(user, "Reduction") + " (+ - %)</th>"
                        + "<th>" + translateLabel(user, "New Price") + "</th>"
                        + "<th></th>"
                        + "</tr>");
                // SDiscount is a comma-separated list of <type><id>:<rate>, type p for product, s for service
                if (isNotBlank(oldDiscount)) {
                    // Each comma-separated entry becomes at most one table row, in stored order.
                    String[] discounts = oldDiscount.split(",");

                    int discountsLength = lengthOf(discounts);

                    String[] tmp;
                    // i2 counts every entry, including skipped ones, so row ids and serial numbers
                    // can have gaps. For "p4,p7:5%" the first entry has no ':' and is skipped, and
                    // p7 is drawn as row 2.
                    int i2 = 0;

                    for (int i = 0; i < discountsLength; i++) {
                        i2++;
                        // tmp[0] holds the type letter plus the item ID and tmp[1] the rate text.
                        // An entry with no ':' yields one part and is passed over.
                        tmp = discounts[i].split(":");
                        if (tmp.length == 1) {
                            continue;
                        }
                        // The first character picks the products or the services table; an entry
                        // starting with any other letter draws no row.
                        switch (tmp[0].charAt(0)) {
                            case 'p': {
                                QueryResult product = db.executeQuery("SELECT * FROM `products` where    `ID` = '" + escapeSqlString(tmp[0].substring(1)) + "'");
                                product.next();
                                // Cell order matters to the script: index 3 is the ID, 4 the
                                // price, 5 the rate input, 6 the new price input, 8 the type
                                // letter and 9 the row number. New price is price plus rate, where
                                // a rate containing '%' is taken as a percentage. If
                                // parseDoubleSafe reads "-5%" as -5, a price of 200 gives 200 +
                                // 200*-5/100 = 190, and a plain "-5" gives 195.
                                appendString(reply, "<tr class=\"item\" id=\"" + formName + "item_" + i2 + "\">"
                                        + "<td>" + i2 + "</td>"//S/N
                                        + "<td class='"+(productServiceMode==0?"hide":"")+"'>" + product.getString("Name") + "</td>  "//Product Name
                                        + "<td class='"+(productServiceMode==1?"hide":"")+"'></td>"//Service Name
                                        + "<td>" + product.getString("ID") + "</td>"//ID
                                        + "<td>" + user.getCurrencyHtmlEntity() + " " + formatDouble(product.getDouble("Price")) + "</td>"//Price
                                        + "<td><input class=\"inlineeditor2 \" value=\"" + tmp[1] + "\" onchange=\"pU.ps." + formName + ".editQtyPrice(this)\"  /></td>"//Rate
                                        + "<td><input class=\"inlineeditor2  \" value=\"" + formatNumberZero(product.getDouble("Price") + (tmp[1].contains("%")?product.getDouble("Price")*parseDoubleSafe(tmp[1])/100:parseDoubleSafe(tmp[1])), user.autoPriceDecimalPlaces) + "\" onchange=\"pU.ps." + formName + ".editQtyPrice2(this)\" /></td>"
                                        + "<td><a title=\"Click to remove this item\" onclick=\"pU.ps." + formName + ".deletecartitem(" + i2 + ")\"><i class=\"taskicon red fa fa-times \"  /></a></td>"
                                        + "<td class=\"hide\">p</td>"//p=product for type
                                        + "<td class=\"hide\">" + i2 + "</td>"//row number
                                        + "</tr>"
                                );
                                break;
                            }
                            case 's': {
                                // Same row layout as the product case, but the name goes in the
                                // service column and the hidden type cell holds 's'.
                                QueryResult product = db.executeQuery("SELECT * FROM `services` where    `ID` = '" + escapeSqlString(tmp[0].substring(1)) + "'");
                                product.next();
                                appendString(reply, "<tr class=\"item\" id=\"" + formName + "item_" + i2 + "\">"
                                        + "<td>" + i2 + "</td>"//S/N
                                        + "<td class='"+(productServiceMode==0?"hide":"")+"'></td>  "//Product Name
                                        + "<td class='"+(productServiceMode==1?"hide":"")+"'>" + product.getString("Name") + "</td>"//Service Name
                                        + "<td>" + product.getString("ID") + "</td>"//ID
                                        + "<td>" + user.getCurrencyHtmlEntity() + " " + formatAmount(product.getString("Price")) + "</td>"//Price
                                        + "<td><input class=\"inlineeditor2  \" value=\"" + tmp[1] + "\" onchange=\"pU.ps." + formName + ".editQtyPrice(this)\" /></td>"//Rate
                                        + "<td><input class=\"inlineeditor2  \" value=\"" + formatNumberZero(product.getDouble("Price") + (tmp[1].contains("%")?product.getDouble("Price")*parseDoubleSafe(tmp[1])/100:parseDoubleSafe(tmp[1])), user.autoPriceDecimalPlaces) + "\" onchange=\"pU.ps." + formName + ".editQtyPrice2(this)\" /></td>"
                                        + "<td><a  onclick=\"pU.ps." + formName + ".deletecartitem(" + i2 + ")\"><i class=\"taskicon red fa fa-times \"  /></a></td>"
                                        + "<td class=\"hide\">s</td>"//s=service for service type
                                        + "<td class=\"hide\">" + i2 + "</td>"//row number
                                        + "</tr>"
                                );
                                break;
                            }
                        }
                    }
                }

                // Closes the tbody, the table, the scroll div and the div opened for the rates
                // section.
                appendString(reply, "</tbody></table></div></div>");
                // The hidden SDiscount starts as the stored list, so saving without edits writes
                // back the current value. The script overwrites it whenever calcTotal_Vat runs.
                appendString(reply, ""
                        + "    <input type=\"hidden\" name=\"ID\" value=\"" + ID + "\" />"
                        + "    <input id=\"" + formName + "SDiscount\" name=\"SDiscount\" type=\"hidden\" value=\"" + oldDiscount + "\" />");
                // The submit button names its target through the form attribute, formName +
                // "regeditform", so it can submit that form from the footer.
                writeFormFooter(reply, user, formName, "<input form=\"" + formName + "regeditform\" class=\"btn btn-primary pull-right\"  type=\"submit\" value=\"" + translateLabel(user, "Save Discount Rates") + "\" />");
                // Pickers are created only once and only for the item kinds the render type shows.
                // editQtyPrice turns a rate into a new price, and editQtyPrice2 goes the other
                // way: a price of 200 changed to 190 gives ((190-200)/200)*100 = -5, shown as
                // "-5%". updatecart copies the picked item's name, ID, price and type into the
                // active row. calcTotal_Vat rebuilds the list from every row with an ID, as type +
                // ID + ':' + rate, and then calls addcartrow.
                appendString(reply, ""
                        + "<script type=\"text/javascript\">"
                        + ((productServiceMode==1 || productServiceMode==2)?"if(!pU[\"productpicker\"])"
                        + "        {"
                        + "        pU.create_productpicker();\n"
                        + "        }":"")
                        + ((productServiceMode==0 || productServiceMode==2)?"if(!pU[\"servicepicker\"])"
                        + "        {"
                        + "        pU.create_servicepicker();\n"
                        + "        }":"")
                        + "pU.ps." + formName + ".activerow=null;\n"
                        + " pU.ps." + formName + ".editQtyPrice=function(ele)\n" + "{\n"
                        + "var actrowc=$(ele).parent().parent().children('td');\n"
                        + "var rate=$(actrowc[5]).children().eq(0).val();\n"
                        + "var newprice=filter(actrowc[4].innerHTML)+    (rate.indexOf('%')>-1?(filter2(rate)/100)*filter(actrowc[4].innerHTML):filter2(rate))   ;\n"
                        + "newprice=todecimal(newprice, " + user.autoPriceDecimalPlaces + ");\n"
                        + "$(actrowc[6]).children().eq(0).val(newprice);\n"
                        + "\tpU.ps." + formName + ".calcTotal_Vat(true);\n"
                        + "}\n"
                        + " pU.ps." + formName + ".editQtyPrice2=function(ele)\n" + "{\n"
                        + "var actrowc=$(ele).parent().parent().children('td');\n"
                        + "var tprice=filter2($(actrowc[6]).children().eq(0).val());\n"
                        + "var oldprice=filter(actrowc[4].innerHTML);\n"
                        + "var newrate= ((tprice-oldprice)/oldprice)*100;\n"
                        + "newrate=todecimal(newrate, 2);\n"
                        + "$(actrowc[5]).children().eq(0).val(newrate+'%');\n"
                        + "\tpU.ps." + formName + ".calcTotal_Vat(true);\n"
                        + "}\n"
                        + "pU.ps." + formName + ".showItemSelector=function(td,type)\n" + "{\n"
                        + "    if(type==1){" + "pU.ps." + formName + ".activerow=$(td).parent();"
                        + "pU.productpicker.dpDiv.find('.productpoptable input.filter').eq(1).val('').keyup();"
                        + "pU.productpicker.setCurrentinstance_Show($(td).children('input').eq(0));"
                        + "pU.productpicker.dpDiv.find('.productpoptable input.filter').eq(1).focus();"
                        + "            }"
                        + "    else{" + "pU.ps." + formName + ".activerow=$(td).parent();"
                        + "pU.servicepicker.dpDiv.find('.servicepoptable input.filter').eq(1).val('').keyup();"
                        + "pU.servicepicker.setCurrentinstance_Show($(td).children('input').eq(0));"
                        + "pU.servicepicker.dpDiv.find('.servicepoptable input.filter').eq(1).focus();"
                        + "    }"
                        + "};\n"
                        + " pU.ps." + formName + ".updatecart=function(active_element,tr_)\n" + "{\n"
                        + "var tr=$(tr_);"
                        + "var type_=($(active_element).attr('pstype')=='1'?'p':'s');"
                        + "\t//update object\n" + "var actrowc=pU.ps." + formName + ".activerow.children('td');\n" + "var  datarowc=tr.children('td');\n"
                        + "actrowc.eq(1).children().eq(1)[0].innerHTML=(type_=='p'?datarowc[1].innerHTML:'');        "
                        + "actrowc.eq(2).children().eq(1)[0].innerHTML=(type_=='s'?datarowc[1].innerHTML:'');        "
                        + "actrowc[3].innerHTML=datarowc[0].innerHTML;\n"
                        + "actrowc[4].innerHTML=datarowc[2].innerHTML;\n"
                        + "actrowc[8].innerHTML=type_;\n"
                        + "$(actrowc[5]).children().eq(0).attr('required','required');\n"
                        + "actrowc=datarowc=null;\n"
                        + "\tpU.ps." + formName + ".calcTotal_Vat();\n"
                        + "}\n"
                        + " pU.ps." + formName + ".addcartrow=function(fromblur)\n" + "{\n"
                        + "\tvar len= $(\"#" + formName + "SalesItems\").find(\"tr\").length;\n"
                        + "var textval='1';\n"
                        + "if(len>1) try{textval= $(\"#" + formName + "SalesItems\").find(\"tr\").eq(len-1).children('td').eq(3).text();}catch(exception){}\n"
                        + "if( textval!=''){"
                        + "\t\n"
                        + "var rowlen=0;"
                        + "try{rowlen=1*$(\"#" + formName + "SalesItems\").find(\"tr\").eq(len-1).children('td').eq(9).text();}catch(exception){}\n"
                        + "rowlen+=1;"
                        + "\t\n"
                        + "\t//construct object\n"
                        + "var cartitemid='" + formName + "item_'+rowlen;"
                        + "var cartitem='<tr class=\"item\" id=\"'+cartitemid+'\">';\n"
                        + "cartitem +='<td>'+len+'</td>';//S/N\n"
                        + "cartitem +='<td class=\"link "+(productServiceMode==0?"hide":"")+"\" onclick=\"pU.ps." + formName + ".showItemSelector(this,1)\"><input pstype=\"1\" class=\"hidden-accessible\"  popupcallback=\"pU.ps." + formName + ".updatecart\"/><span>" + translateLabel(user, "Click to select") + " " + user.getProductLabel() + " " + translateLabel(user, "item") + "</span></td>';//Product Name\n"
                        + "cartitem +='<td class=\"link "+(productServiceMode==1?"hide":"")+"\" onclick=\"pU.ps." + formName + ".showItemSelector(this,0)\" ><input pstype=\"0\" class=\"hidden-accessible\"  popupcallback=\"pU.ps." + formName + ".updatecart\"/><span>" + translateLabel(user, "Click to select") + " " + user.getServiceLabel() + " " + translateLabel(user, "item") + "</span></td>';//Service Name\n"
                        + "cartitem +='<td class=\" \" ></td>';//ID\n"
                        + "cartitem +='<td class=\" \" ></td>';//Price\n"
                        + "cartitem +='<td class=\" \" ><input class=\"inlineeditor2 \" value=\"0\"  onchange=\"pU.ps." + formName + ".editQtyPrice(this)\" /></td>';//Rate\n"
                        + "cartitem +='<td><input class=\"inlineeditor2 \"   onchange=\"pU.ps." + formName + ".editQtyPrice2(this)\" /></td>';//New Price\n"
                        + "cartitem +='<td><a  onclick=\"pU.ps." + formName + ".deletecartitem('+rowlen+')\"><i class=\"taskicon red fa fa-times \"  /></a></td>';\n"
                        + "cartitem +='<td class=\"hide\"></td>';//type:s or p\n"
                        + "cartitem +='<td class=\"hide\">'+rowlen+'</td>';//i for porper row numbering\n"
                        + "cartitem +='</tr>';\t\n"
                        + "\t//inject into table object\n"
                        + "\t$(\"#" + formName + "SalesItems\").append(cartitem);\n"
                        + "cartitem=null;  \n"
                        + "}\n"
                        + "\tpU.ps." + formName + ".sortcartitem();\n"
                        + "}\n"
                        + " pU.ps." + formName + ".calcTotal_Vat=function(fromblur)\n" + "{\n"
                        + "\tvar obj= $(\"#" + formName + "SalesItems\").find(\"tr\")\n" + "\tvar len=obj.length;\n"
                        + "\tvar i=1;"
                        + "   var Amount='';\n"
                        + "\tfor(i=1;i<len;i++)//i=1 because of the tble header it self\n" + "\t{\n"
                        + "var chil=$(obj[i]).children();\n"
                        + " var valo=$(chil[5]).children().eq(0).val();\n"
                        + "   valo=filter3(valo);\n "
                        + "\t\tif(chil[3].innerHTML!='') Amount+=(Amount==''?'':',')+chil[8].innerHTML+chil[3].innerHTML+':'+valo;\n"
                        + "\t}\n"
                        + "      $$('" + formName + "SDiscount').value=Amount;"
                        + "pU.ps." + formName + ".addcartrow(fromblur);\n"
                        + "}\n"
                        + " pU.ps." + formName + ".deletecartitem2=function(ind)\n" + "      {\n"
                        + "pU.ps." + formName + ".deletecartitem(ind+'_2');\n"
                        + "      }\n"
                        + " pU.ps." + formName + ".deletecartitem=function(ind)\n" + "{\n"
                        + "\t//delete item from table \n"
                        + "\t$(\"#" + formName + "item_\"+ind).remove();\n"
                        + "\t\n" + "\tpU.ps." + formName + ".calcTotal_Vat();\n"
                        + "\treturn false;\n"
                        + "\t\n"
                        + "}\n"
                        + " pU.ps." + formName + ".sortcartitem=function()\n" + "{\n"
                        + "//get number of children in SaleItems\n"
                        + "\tvar obj= $(\"#" + formName + "SalesItems\").find(\"tr\")\n" + "\tvar len=obj.length;\n"
                        + "\tvar i=1;\n"
                        + "   var $j=0;\n"
                        + "\tfor(i=1;i<len;i++)//i=1 because of the tble header it self\n" + "\t{\n"
                        + "\t\t$(obj[i]).children()[0].innerHTML=(i);\n"
                        + "\t}\n"
                        + "pU.ps." + formName + ".activerow=$(obj[len-1]);"
                        + "}\n"
                        + "pU.ps." + formName + ".calcTotal_Vat();\n"
                        + "\t\t\t\t  </script> \n");
                // Because the script ends by calling calcTotal_Vat, and addcartrow only appends
                // when the last row's ID cell is non-empty, the page always has exactly one blank
                // row ready for a new item. addcartrow then calls sortcartitem, which renumbers
                // the serial column and sets activerow to the last row.
                break;
            }
        }


        // The title joins the customer label with the translated "Specific Rates"; for modes 1 to
        // 3 the reply passed here is empty.
        renderResponse(request, response, db, user, user.getCustomerLabel() + " " + translateLabel(user, "Specific Rates"), reply, rpMode);
    }

    // Returns null for null. Otherwise it doubles each backslash and each single quote, so
    // O'Brien\x becomes O''Brien\\x for use inside the quoted literals above.
    private static String escapeSqlString(String value) {
        if (value == null) {
            return null;
        }
        return value.replace("\\", "\\\\").replace("'", "''");
    }

    // Plain identifying text for this servlet; it is not used by the page itself.
    @Override
    public String getServletInfo() {
        return "Servlet/Page Cust_CustomPriceRate";
    }
}
