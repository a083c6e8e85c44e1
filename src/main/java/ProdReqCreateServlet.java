/*
 * Registers production requirements, meaning the raw materials and their quantities needed to make
 * a base quantity of a product. The default mode renders the entry form: a product picker, a base
 * quantity, and a table of raw-material rows prefilled from any saved requirement for the picked
 * product. It also emits inline scripts that keep the table, a per-page set of chosen material IDs
 * and the running cost total in step. On submit, the Validate script packs the rows into the
 * hidden ItemsData field. Modes 4 and 5 parse that field, validate it and upsert one
 * prodrequirements row holding comma-separated parallel lists of IDs and quantities.
 */
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The servlet answers on both paths; the data entry form posts to ProdReq_Create.jsp, so
 * submissions arrive through the second mapping.
 */
@WebServlet(name = "ProdReq_Create", urlPatterns =
{
    "/ProdReq_Create", "/ProdReq_Create.jsp"
})
public class ProdReqCreateServlet extends BaseServlet
{

    // Dispatches on rpMode: 4 and 5 save, 1 to 3 add nothing, and any other value renders the
    // form. Every path ends in renderResponse with the page buffer built here.
    @Override
    public void processRequest(HttpServletRequest request, HttpServletResponse response, MySqlDatabase mydb, UserContext user)
    {
        // Called before the access checks and before any mode-specific output is built.
        renderPage(request, response, user, mydb);

        String nxt, g = "";
        // Collects all HTML and script for the response; each branch appends to it, and it is
        // passed to renderResponse at the end.
        StringBuilder pageUI = new StringBuilder();
      
        //check module access   
        hasAnyModuleAccess(request, user, mydb, "241,242", true);//all access       
        // The script name prefixes every element id and names the pU.ps namespace object, so the
        // generated JavaScript functions and DOM ids are scoped to this page.
        String scrpa = getScriptName(request);
       
        nxt = g;
        // Values outside 1 to 5 fall to the default branch, so a plain request with no mode shows
        // the form.
        int rpMode = getIntParam(request, "rpMode");
        switch (rpMode)
        {
            // These modes break at once, so renderResponse receives an empty page buffer.
            case 1:
            case 2:
            case 3:
                break;

            // Modes 4 and 5 share one path; the ON DUPLICATE KEY upsert below handles both
            // first-time and repeat saves.
            case 4://save New Record
            case 5://update record
            {
                // Adding needs right 241 on top of the any-of check for 241 or 242 above, so a
                // user with only 242 cannot save.
                hasModuleAccess(request, user, mydb, "241", true);//add new

                String todo = "";
                try
                {
                    // Configuration is loaded before any field is read or any label is translated.
                    loadConfiguration(request, mydb, user);
                    
                    String productid = getParam(request, "ProductID");
                    // A base quantity that comes back as 0 is rejected by the check below before
                    // any item is read.
                    double baseqty = getAbsDoubleParam(request, "BaseQty");

                    //validate Fields 
                    if (isBlank(productid))
                    {
                        throwException(translateLabel(user, "Product not Selected"));
                    }
                    // A zero base quantity aborts the save, because every requirement is stated
                    // relative to this amount.
                    if (baseqty == 0)
                    {
                        throwException(translateLabel(user, "Base Quantity not Provided"));
                    }

                    //Finished Fields validation
                    todo = "";
                    String pk = "";
                    String RIDs = "";
                    String RQtys = "";
                    String itemsLength = getParam(request, "Items");
                    // The Validate script fills ItemsData with newline-separated pairs: material
                    // ID, then its quantity. For example, rows 12 with quantity 3 and 15 with
                    // quantity 0.5 arrive as "12\n3\n15\n0.5".
                    String itemsData = trimString(getParamText(request, "ItemsData"));
                    String[] items = splitString("\n", itemsData);
                    // The loop steps by two, so the four-element example gives i = 0 and i = 2,
                    // reading the pairs (12, 3) and (15, 0.5).
                    int len = lengthOf(items);
                    //loop through items: raw material ID followed by its quantity
                    for (int i = 0; i < len; i += 2)
                    {
                        pk = htmlEscape(items[i]);
                        // Any pair whose quantity parses to 0 aborts the whole save, and the error
                        // names that material ID.
                        double Qty = parseDoubleSafe(htmlEscape(items[i + 1]));
                        if (Qty == 0)
                        {
                            throwException(translateLabel(user, "Qty" + " " + " not provided" + " for"
                                    + "  " + user.getMaterialLabel() + " ") + " ID: " + pk);
                        }
                        // Each value gets a leading comma, and the first is trimmed off below.
                        // Quantities are appended as Java doubles, so the example yields RQtys
                        // ",3.0,0.5" and RIDs ",12,15".
                        RQtys += "," + Qty;
                        RIDs += "," + pk;
                    }
                    // Trimming the leading comma leaves "12,15" and "3.0,0.5". These two lists
                    // stay index-aligned, which the form branch relies on when it rebuilds the
                    // rows.
                    RIDs = trimChar(RIDs, ',');
                    RQtys = trimChar(RQtys, ',');

                    //check submission of at least an item
                    if (isBlank(RIDs))
                    {
                        // If no pair was read, nothing is written and the user is told no material
                        // was provided.
                        throwException(translateLabel(user, "No" + " " + user.getMaterialLabel() + " Provided"));
                    }
                    //create production requirement Record
                    String SQLText = "INSERT INTO `prodrequirements` " + "set " + "`ProductID`= " + "'" + sqlLiteral(productid) + "' " + ",`BaseQty`=" + "'" + baseqty + "' "
                            + ",RIDs=" + "'" + sqlLiteral(RIDs) + "' " + ",RQtys=" + "'" + RQtys + "' "                            
                            + ",`UserID`=" + "'" + user.getUserId() + "' " + ",`DateTime`=UTC_TIMESTAMP() "
                            + " ON DUPLICATE KEY UPDATE "
                            + "`BaseQty`='" + baseqty + "' "
                            + ",RIDs=" + "'" + sqlLiteral(RIDs) + "' "
                            + ",RQtys=" + "'" + RQtys + "' "
                             + ",`UserID`=" + "'" + user.getUserId() + "' " + ",`DateTime`=UTC_TIMESTAMP() "
                            ;
                    //save production requirement record                 
                    if (mydb.executeUpdate(SQLText) == 0)
                    {
                        // MySQL reports 1 affected row for a fresh insert and 2 when the
                        // duplicate-key update changes an existing row. Only a count of 0 is
                        // treated as a failed save.
                        throwException(translateLabel(user, "Production requirement" + " Record could not be saved"));
                    }
                    
                    // The submission and activity logs and the success notice run only after the
                    // write succeeded, because every failure above throws into a catch below
                    // first.
                    logSubmission(request, mydb, user);
                    //log activity
                    logActivity(request, user, mydb, translate2(user, "Registered") + " " + translate2(user, "Production") + " " + translate2(user, "Requirement") + " "
                            + translate2(user, "for") + " " + translate2(user, user.getProductLabel()) + " ID:" + productid);
                    user.setNotice(translateLabel(user, "Production Requirement for" + " " + user.getProductLabel() + "") 
                    + " ID:" + productid + " " + translateLabel(user, "registered"));
                }
                catch (SQLException e)
                {
                    // SQL failures are logged with the last query and the servlet name; nothing is
                    // passed to setError here.
                    logSqlError(mydb.getLastQuery(), e, user, getServletName());
                }
                catch (Exception e)
                {
                    // Any other exception has its message shown to the user through setError.
                    user.setError(e.getMessage());
                }
                //display next page
                appendReply(pageUI, user, null);
            }
                //case rpMode
                break;
            // This branch builds the entry form, along with its prefilled rows and client scripts.
            default:
            {//add New Item
                // The form wrapper is emitted only for users holding right 241; users with only
                // 242 get the fields and table without it.
                if (user.hasAccessIdText("241"))
                {
                    // Options are flat key/value pairs. rpMode 4 routes the submit to the save
                    // branch, and the validator and reset hooks name functions defined in the
                    // script block below.
                    writeDataEntryForm(pageUI, user, scrpa,
                            new String[]
                            {
                                "rpMode", "4",
                                "onpostformreset", "pU.ps." + scrpa + ".resetform",
                                "action", "ProdReq_Create.jsp",
                                "validator", "pU.ps." + scrpa + ".Validate"
                            });
                }
                                    
                String pName_ = "";
                String pIDPicked = "";
                // When a ProductID is already in the request, its name is looked up so the picker
                // shows it and its saved requirement can be loaded.
                if(isNotBlank(getParamString(request, "ProductID")))
                {
                    pIDPicked = getSanitizedParam(request, "ProductID");                    
                    QueryResult selection = mydb.query("select `Name` from `products` where `ID`='" + sqlLiteral(pIDPicked) + "'");
                    // Only the first matching row's Name is read.
                    selection.next();
                    pName_ = selection.getString("Name");
                }
                
                //Product
                renderPopupPicker(pageUI, user,
                        "productpicker", "ProductID", 
                        pIDPicked,translateLabel(user, user.getProductLabel()) + "-ID", true, true,
                        pName_, new String[]
                        {
                            "id", scrpa + "ProductID"
                        });
                //qty
                renderIntegerInput(pageUI, user, "BaseQty", getSanitizedParam(request, "BaseQty") + "",
                        translateLabel(user, "Base Production Quantity"), scrpa + "BaseQty", true);
                //hidden item count
                renderHiddenField(pageUI, user, "Items", "", new String[]
                {
                    "id", scrpa + "Items"
                });
                //hidden items data: ID, QTY
                renderHiddenField(pageUI, user, "ItemsData", "", new String[]
                {
                    "id", scrpa + "ItemsData"
                });
                //raw material IDs already in the cart
                appendString(pageUI, " <script> pU.ps." + scrpa + ".RIDS={};\n</script>");
                
                // Cell positions in each row matter, because the scripts address cells by index: 0
                // row number, 1 material picker, 2 quantity input, 3 measure, 4 unit cost, 5
                // total, 6 delete link, 7 hidden material ID, 8 hidden row key.
                appendString(pageUI, "     \n"
                + "      <hr class=\"clear\" width=\"100%\" />\n"
                + "<div  class=\"scrolldiv table-responsive \">\n"
                + "       <table  class=\"table table-condensed table-striped\"  id=\"" + scrpa + "SalesItems\"  >\n"
                + "       \t<tbody>\n"
                + "<tr>\n"
                + "<th>" + translateLabel(user, "S/N") + "</th>\n"
                + "<th>" + translateLabel(user, user.getMaterialLabel()) + "</th>\n"
                + "<th>" + translateLabel(user, "Qty") + "</th>\n"
                + "<th>" + translateLabel(user, "Unit Measure") + "</th>\n"
                + "<th>" + translateLabel(user, "Unit Cost") + "</th>\n"
                + "<th>" + translateLabel(user, "Total Cost") + "</th>\n"
                + "<th></th>\n"
                + "</tr>\n");
                
                // Sums the costs of the prefilled rows and seeds the read-only total field below.
                double total = 0;
                if(isNotBlank(pIDPicked))
                {
                // Loads any saved requirement for the picked product, so opening the form for that
                // product shows its current materials for editing.
                QueryResult setprodREQ = mydb.query("select * "
                        + "from `prodrequirements` where `ProductID`= " + "'" + sqlLiteral(pIDPicked) + "' ");
                if(setprodREQ.next())
                {
                          //add a row for each raw material
                    String _RIDs = setprodREQ.getString("RIDs");
                    // RIDs and RQtys are parallel lists, so index i pairs an ID with its quantity.
                    String _RQtys = setprodREQ.getString("RQtys");
                    String []ARIDs =  splitString(",", _RIDs);
                    String []ARQtys =  splitString(",", _RQtys);
                    int n = lengthOf(ARIDs);
                    int i=0;
                   // The rawmaterials query returns rows in database order rather than list order,
                   // so quantities are looked up by ID. If an ID repeats, its later quantity wins.
                   Map<String,String> RQtysMap = new HashMap<>();
                    // Builds a quoted IN list: IDs "12,15" become '12','15'.
                    StringBuilder ridList = new StringBuilder();
                    for ( i = 0; i < n; i++)
                    {
                        RQtysMap.put(ARIDs[i], ARQtys[i]);
                        if (i > 0)
                        {
                            ridList.append(',');
                        }
                        ridList.append('\'').append(sqlLiteral(ARIDs[i])).append('\'');
                    }
                    // IDs that have no rawmaterials row produce no table row and add nothing to
                    // the total.
                    QueryResult rOB = mydb.query("select * from `rawmaterials` "
                            + "where `ID` "
                            + "in ("
                            + ridList
                            + ")");
                // i is reused as the 1-based row number, assigned in result order.
                i=0;                              
                    while(rOB.next())
                    {     
                        // The row cost is quantity times price; a saved quantity "3.0" with price
                        // 250 gives 750.
                        double mtotal =  parseDoubleSafe(RQtysMap.get(rOB.getString("ID"))) * rOB.getDouble("Price");
                        i+=1;
                        // The material is registered in RIDS under '_' plus its ID, the same key
                        // form that updatecart checks and deletecartitem removes, so re-picking a
                        // prefilled material is refused. The row id item_i and the hidden cell
                        // holding i are what deletecartitem and addcartrow read.
                        appendString(pageUI, "<script> pU.ps." + scrpa + ".RIDS['_" + rOB.getString("ID") + "']=1;</script>"
                                + "<tr class=\"item\" id=\"" + scrpa + "item_" + i + "\">"
                                + "<td>" + i + "</td>"
                                + "<td class=\"link \"  onclick=\"pU.ps." + scrpa + ".showItemSelector(this)\"> "
                                + "<input class=\"hidden-accessible\"  popupcallback=\"pU.ps." + scrpa + ".updatecart\"/>"
                                + "<span>" + rOB.getString("Name") + "</span></td>"
                                + "<td class=\" \" ><input class=\"inlineeditor2 numeric\" value=\""+RQtysMap.get(rOB.getString("ID"))+"\" "
                                + " errmsg=\"Enter the Qty\" onchange=\"pU.ps." + scrpa + ".editQtyPrice(this)\" /></td>"
                                + "<td>" + (isNotBlank(rOB.getString("Measure")) ? " " + rOB.getString("Measure") : "") + "</td>"
                                + "<td>" + formatAmount(rOB.getString("Price")) + "</td>"
                                + "<td>" + formatDouble(mtotal) + "</td>"
                                + "<td><a  onclick=\"pU.ps." + scrpa + ".deletecartitem(" + i + ")\">"
                                + "<i class=\"taskicon red fa fa-times \"  /></a></td>\n"
                                + "<td class=\"hide\">" + rOB.getString("ID") + "</td>"
                                + "<td class=\"hide\">" + i + "</td>"
                                + "</tr>\t\n"                                
                                );
                        // Adds this row's cost to the prefilled total.
                        total+=mtotal;
                    }
                }
                }
                // Closes the table that the addcartrow script appends rows to.
                appendString(pageUI, "</tbody>\n"
                + "</table>\n"
                + "</div>\n"
                + "<hr class=\"clear\" width=\"100%\" />");
                //aside
                appendString(pageUI, "<div class=\"col-sm-6 padding-lr-20\" >");                
                appendString(pageUI, "<div class=\"form-group no-margin-bottom\">"
                        + translateLabel(user, "Total cost of") + " " 
                        + user.getMaterialLabel() + " "
                        + translateLabel(user, "needed")
                        + "</div>");          
                appendString(pageUI, "<div class=\"form-group\">");
                // The total field gets id scrpa plus "Total". calcTotal_Vat overwrites it on the
                // client with the sum of column 5 each time a row changes.
                renderCurrencyInput(pageUI, user, "TotalValue", formatDouble(total),
                        user.getCurrencyHtmlEntity(), true, scrpa,
                        new String[]
                        {
                            "id", scrpa + "Total", "readonly", "readonly"
                        });
                appendString(pageUI, "</div>");
                // Closes the aside column opened above.
                appendString(pageUI, "</div>");//aside
                
                // The scripts are emitted only for users with right 241. updatecart fills the row
                // last clicked through showItemSelector: it refuses if no product is picked or if
                // the material is already in RIDS, copies the name, measure and unit cost, and
                // sets total to unit cost since quantity starts at 1. editQtyPrice recomputes a
                // row total as quantity times unit cost. calcTotal_Vat then sums column 5 and
                // calls addcartrow.
                if (user.hasAccessIdText("241"))
                {
                    // Validate skips the header row and any row whose hidden ID cell is empty,
                    // such as the blank placeholder. It joins each ID and quantity into the
                    // newline list the save branch parses, and blocks submission if that list is
                    // empty. Items receives the row count minus the header, blank rows included.
                    // addcartrow appends a blank row only when the last row has a material. Its
                    // key is the last row's hidden key plus 1, so ids stay unique after deletions
                    // while sortcartitem renumbers the visible S/N.
                    appendString(pageUI, "\n<script type=\"text/javascript\">\n");
                    //append sub function & validator for MAIN function
                    appendString(pageUI, ""
                            + "if(!pU[\"rawmaterialpicker\"])        {        pU.create_rawmaterialpicker();\n"
                            + "        }"
                            + "pU.ps." + scrpa + ".activerow=null;\n"
                            
                            + " pU.ps." + scrpa + ".Validate=function()\n"
                            + "{\n"
                            + "\t\n"
                            + "\tvar items=  $(\"#" + scrpa + "SalesItems\").find(\"tr\")\n"
                            + "\tvar len=items.length;\n"
                            + "\tvar itemsdata=\"\";\n"
                            + "\tvar i=1;\n"
                            + "\tfor(i=1;i<len;i++)//i=1 because of the table header it self\n"
                            + "\t{\n"
                            + "\t\tvar sitem=$(items[i]).children();\n"
                            + "      if(sitem[7].innerHTML=='') continue;\n"
                            + "\t\tif(itemsdata!=\"\") itemsdata+=\"\\n\";//new line\n"
                            + "\t\titemsdata+=\"\" + sitem[7].innerHTML+\"\\n\";\n"
                            + "\t\titemsdata+=\"\" + $(sitem[2]).children().eq(0).val() +\"\";\n"
                            + "\t}\n"
                            + "$$('" + scrpa + "Items').value=(len-1);"
                            + "$$('" + scrpa + "ItemsData').value=itemsdata;"
                            + "if(itemsdata=='') {alert('" + translateLabel(user, "the cart is empty") + "'); return false;}"
                            + "return true;"
                            + "\t\n"
                            + "}\n"
                            
                            + "pU.ps." + scrpa + ".showItemSelector=function(td)\n"
                            + "{\n"
                            + "pU.ps." + scrpa + ".activerow=$(td).parent();"
                            + "pU.rawmaterialpicker.dpDiv.find('.rawmpoptable input.filter').eq(1).val('').keyup();"
                            + "pU.rawmaterialpicker.setCurrentinstance_Show($(td).children('input').eq(0));"                            
                            + "pU.rawmaterialpicker.dpDiv.find('.rawmpoptable input.filter').eq(1).focus();"
                            + "};\n"
                            
                            + " pU.ps." + scrpa + ".updatecart=function(active_element,tr_)\n"
                            + "{\n"
                            + "var tr=$(tr_);"            
                            + "\tif ($$$('" + scrpa + "ProductID')==\"\") {alert('" + translateLabel(user, "Select Product") + "'); return;}\n"
                            + "\t//update object\n"
                            + " var actrowc=pU.ps." + scrpa + ".activerow.children('td');\n"
                            + " var datarowc=tr.children('td');\n"
                            + " var RID='_'+datarowc[0].innerHTML;"
                            + "if(pU.ps." + scrpa + ".RIDS[RID]){ alert('" + translateLabel(user, "Selected item is in the list already") + "'); return;}"
                            + "pU.ps." + scrpa + ".RIDS[RID]=1;\n"
                            + " actrowc.eq(1).children().eq(1)[0].innerHTML=datarowc[1].innerHTML;//Description\n"
                            + "$(actrowc[2]).children().eq(0).attr('required','required');\n"
                            + " actrowc[3].innerHTML=datarowc[4].innerHTML;//Unit of Measure\n"
                            + " actrowc[4].innerHTML=datarowc[3].innerHTML;//Unit Cost\n"
                            + " actrowc[5].innerHTML=datarowc[3].innerHTML;//Total Cost\n"
                            + " actrowc[7].innerHTML=datarowc[0].innerHTML;//RawMaterialID\n"
                            + "actrowc=datarowc=null;\n"
                            + "\tpU.ps." + scrpa + ".calcTotal_Vat();\n"
                            + "}\n"                            
                            
                            + " //alert('')\n"
                            + " pU.ps." + scrpa + ".addcartrow=function(fromblur)\n"
                            + "{\n"
                            + "\tvar len= $(\"#" + scrpa + "SalesItems\").find(\"tr\").length;\n"
                            + "var textval='1';\n"
                            + "if(len>1) try{textval= $(\"#" + scrpa + "SalesItems\").find(\"tr\").eq(len-1)"
                            + ".children('td').eq(7).text();}catch(exception){}\n"
                            + "if( textval!=''){"
                            + "\t\n"
                            + " var rowlen=0;"
                            + " try{rowlen=1*$(\"#" + scrpa + "SalesItems\").find(\"tr\").eq(len-1)"
                            + ".children('td').eq(8).text();}catch(exception){}\n"
                            + "   rowlen+=1;"
                            + "\t\n"
                            + "\t//construct object\n"
                            + " var cartitemid='" + scrpa + "item_'+rowlen;"
                            + " var cartitem='<tr class=\"item\" id=\"'+cartitemid+'\">';\n"
                            + " cartitem +='<td>'+len+'</td>';//S/N\n"
                            + " cartitem +='<td class=\"link \"  "
                            + "onclick=\"pU.ps." + scrpa + ".showItemSelector(this)\">"
                            + "<input class=\"hidden-accessible\"  popupcallback=\"pU.ps." + scrpa + ".updatecart\"/>"
                            + "<span>" + translateLabel(user, "Click to select an item") + "</span></td>';//Description\n"
                            + " cartitem +='<td class=\" \" ><input class=\"inlineeditor2 \" "
                            + "errmsg=\"Enter the quantity required\" onchange=\"pU.ps." + scrpa + ".editQtyPrice(this)\" value=\"1\" /></td>';//Qty\n"
                            
                            + " cartitem +='<td></td>';//Unit of measure\n"
                            + " cartitem +='<td></td>';//Unit Cost\n"
                            
                            + " cartitem +='<td></td>';//Total Cost\n"
                            + " cartitem +='<td><a  onclick=\"pU.ps." + scrpa + ".deletecartitem('+rowlen+')\">"
                            + "<i class=\"taskicon red fa fa-times \"  /></a></td>';\n"
                            
                            + " cartitem +='<td class=\"hide\"></td>';//RawMaterialID\n"
                            + " cartitem +='<td class=\"hide\">'+rowlen+'</td>';//i for porper row numbering\n"
                            
                            + " cartitem +='</tr>';\t\n"
                            + "\t//inject into table object\n"
                            + "\t$(\"#" + scrpa + "SalesItems\").append(cartitem);\n"
                            + "cartitem=null;  \n"
                            + " }\n"
                            + "\tpU.ps." + scrpa + ".sortcartitem();\n"
                            + "};\n"
                            
                            + " pU.ps." + scrpa + ".editQtyPrice=function(ele)\n"
                            + "{\n"
                            + " var  actrowc=$(ele).parent().parent().children('td');\n"
                            + " var tqty=$(actrowc[2]).children().eq(0).val();"
                            + "   actrowc[5].innerHTML= format( tqty*filter(actrowc[4].innerHTML)) ;//Total\n"
                            + "\tpU.ps." + scrpa + ".calcTotal_Vat(true);\n"
                            + "};\n"
                         
                            + " pU.ps." + scrpa + ".calcTotal_Vat=function(fromblur)\n"
                            + "{\n"
                                   //get number of children in SaleItems
                            + "\tvar obj= $(\"#" + scrpa + "SalesItems\").find(\"tr\")\n"
                            + "\tvar len=obj.length;\n"
                            + "\tvar i=1;"
                            + " var Amount=0;\n"
                            + "\tfor(i=1;i<len;i++)//i=1 because of the tble header it self\n"
                            + "\t{\n"
                            + "\t\tAmount+=(1*filter($(obj[i]).children()[5].innerHTML));\n"
                            + "\t}\n"                        
                            + "  $$('" + scrpa + "Total').value=Amount;\n"
                            + "$$('" + scrpa + "Total').value=format($$$('" + scrpa + "Total'));"                            
                            + "pU.ps." + scrpa + ".addcartrow(fromblur);"
                            + "};\n"
                            
                            + " pU.ps." + scrpa + ".deletecartitem=function(ind)\n"
                            + "{\n"           
                            + "  var RID= $(\"#" + scrpa + "item_\"+ind).children().eq(7).text();\n"
                            + "        delete pU.ps." + scrpa + ".RIDS['_'+RID];\n"
                            + "\t//delete item from table \n"
                            + "\t$(\"#" + scrpa + "item_\"+ind).remove();\n"
                            + "\t\n"
                            + "\tpU.ps." + scrpa + ".calcTotal_Vat();\n"
                            + "\treturn false;\n" 
                            + "\t\n" 
                            + "};\n"
                            
                            + " pU.ps." + scrpa + ".resetform=function()\n"
                            + "{\n"
                            + "\t//alert('called');\n"
                            + "\t$(\" .item\",$(\"#" + scrpa + "SalesItems\")).remove();\n"
                            + "\t$$('" + scrpa + "BaseQty').value=\"\";\n"
                            + "\t$$('" + scrpa + "ProductID').value=\"\";\n"
                            + "pU.ps." + scrpa + ".addcartrow();"
                            + "};\n"           
                            
                            
                            + " pU.ps." + scrpa + ".sortcartitem=function()\n"
                            + "{\n" 
                           //reset index
                            + "//get number of children in SaleItems\n"
                            + "\tvar obj= $(\"#" + scrpa + "SalesItems\").find(\"tr\")\n"
                            + "\tvar len=obj.length;\n"
                            + "\tvar i=1;\n"
                            + "\tfor(i=1;i<len;i++)//i=1 because of the tble header it self\n"
                            + "\t{\n"
                            + "\t\t$(obj[i]).children()[0].innerHTML=(i);\n"
                            + "\t}\n"
                            + "};\n"
                            
                            + "pU.ps." + scrpa + ".addcartrow();\n"

                            + "\t\t\t\t  </script> \n");
                    
                        // The default form controls are added only inside the 241 check, after the
                        // scripts.
                        writeDefaultFormControls(pageUI, user,scrpa);
                }
                // This closing div is appended whether or not the form was written.
                appendString(pageUI, "  </div>\n");
            }
            //default
            break;
        }//case
        // Runs for every mode, so the save branch's reply and the form both go out through the
        // same titled response.
        renderResponse(request,response,mydb, user, translateLabel(user, "Manage Production" + " " + "Requirements"), pageUI, rpMode);
      
    }
    
    @Override
    public String getServletInfo()
    {
        return "Servlet/Page ProdReq_Create";
    }

    // Escapes a value for use inside single quotes in the SQL built here. Backslashes are doubled
    // first and then single quotes, so O'Brien becomes O''Brien and a\b becomes a\\b; null becomes
    // an empty string.
    private static String sqlLiteral(String value)
    {
        return value == null ? "" : value.replace("\\", "\\\\").replace("'", "''");
    }
    
}
