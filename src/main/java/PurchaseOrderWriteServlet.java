/*
 * Handles the purchase-order entry page. A request either renders the entry form with its client
 * script or, when rpMode is 4 or 5, saves a submitted order. The form's Validate script walks the
 * cart table and packs each item into the hidden ItemsData field as newline-separated lines, which
 * the save branch splits back into porder_items rows. The save inserts the porder_b header, its
 * porder_b_cust row and the item rows between db.begin and db.commit, then replies with a
 * TransactionID element carrying the new ID. Every mode ends in renderResponse with whatever was
 * appended to confightml.
 */
import java.sql.SQLException;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Both URL patterns map to this servlet, and the form written in the default branch posts rpMode 4
 * to POrder_Write.jsp, so submissions come back here to the save branch.
 */
@WebServlet(name = "POrder_Write", urlPatterns = {"/POrder_Write", "/POrder_Write.jsp"})
public class PurchaseOrderWriteServlet extends InvoiceWriteBase
{
    
    // Dispatches on rpMode: 1 to 3 append nothing, 4 and 5 save an order, and any other value
    // builds the form. In every case confightml collects the output and is handed to
    // renderResponse at the end.
    @Override    
    public void processRequest(HttpServletRequest request, HttpServletResponse response, MySqlDatabase db, UserContext userContext)
    {
        // renderPage and the module access check (code "154", last argument true) run before any
        // mode is handled, so they come before both the save and the form output.
        this.renderPage(request, response, userContext, db);
        this.hasModuleAccess(request, userContext, db, "154", true);
        // scriptname prefixes every element id and every pU.ps function name written below. The
        // form markup, renderScript and the handler names passed to writeDataEntryForm only
        // connect because they all use this same value.
        String scriptname = this.getScriptName(request);
        StringBuilder confightml = new StringBuilder();
          int rpMode = getIntParam(request, "rpMode");         
          switch(rpMode)
          {
              // Modes 1 to 3 break straight away, so only renderResponse runs, with an empty
              // confightml.
              case 1:
              case 2:
              case 3:                  
                  break;
              case 4:
              case 5:
                  // receiptn is filled only after a successful commit, so after any failure
                  // appendReply below sends an empty string.
                  StringBuilder receiptn = new StringBuilder(); 
                  try
                  {
                      // Configuration is loaded and the entry limit for porder_b is checked before
                      // any parameter is read, so a refused request reaches no insert.
                      this.loadConfiguration(request, db, userContext);
                      this.enforceEntryLimit(db, userContext, "`porder_b`", this.translateLabel(userContext, "Purchase Order"));                                 
                      String SupplierID;
                      String DateofOrder;
                      int Currency;
                      double Total;
                      String ANotes;
                      double ToGCRate;                 
                      SupplierID = this.getHtmlEscapedParam(request, "SupplierID");
                      // DateofOrder comes from getZonedDateParam with the user's context, so what
                      // is stored is the converted value rather than the raw form text.
                      DateofOrder = this.getZonedDateParam(request, userContext, "DateofOrder");
                      Currency = this.getAbsIntValue(request, "Currency");
                      // Checks run in the order currency, rate, supplier, date. A blank currency
                      // throws an Exception directly, and the catch below turns its translated
                      // message into userContext.setError. Nothing has been written at this point,
                      // because db.begin comes later.
                      if (this.isBlankObject(Currency))
                      {
                          throw new Exception(this.translateLabel(userContext, "Transaction currency  not provided"));
                      }
                      Total = this.getAbsDoubleValue(request, "Total");
                      ANotes = this.getHtmlEscapedParam(request, "ANotes");
                      ToGCRate = this.getAbsDoubleValue(request, "ToGCRate");
                      // The message is three translated pieces joined by spaces, with the user's
                      // office-location label in the middle.
                      if (this.isBlankObject(ToGCRate))
                      {
                          this.throwException(this.translateLabel(userContext, "Conversion rate from Transaction's Currency to") + " " + this.translateLabel(userContext, userContext.getOfficeLocationLabel()) + " " + this.translateLabel(userContext, "Currency  not provided"));
                      }                       
                      if (this.isBlank(SupplierID))
                      {
                          this.throwException(this.translateLabel(userContext ,"Supplier not selected"));
                      } 
                      if (this.isBlank(DateofOrder))
                      {
                          this.throwException(this.translateLabel(userContext ,"Date Purchased not provided"));
                      }
                      // Everything from the header insert to commit runs in the transaction opened
                      // here, so the header, the custom-field row and the items are committed
                      // together.
                      db.begin();                    
                      // Text values go through escapeSqlText inside single quotes, numbers are
                      // quoted as they are, and Total is stored as Amount. An empty ANotes inserts
                      // NULL; both branches of that ternary carry the trailing comma, which keeps
                      // the values aligned with the eleven listed columns. Both registration
                      // columns get UTC_TIMESTAMP().
                      db.execute("INSERT INTO `porder_b` (`ID` ,`SupplierID` ,`DateofOrder` ,`Currency` ,`Amount`,`UserID` ,`LocationID` ,`ANotes` ,`DateRegistered` ,`DateRegistered_` ,`ToGCRate` )"
                         + "VALUES (seq_next_val('porder_b') , '" + escapeSqlText(SupplierID) + "', " + "'" + escapeSqlText(DateofOrder) + "', " + "'" + Currency + "', " + "'" + Total + "', " + "" + userContext.getUserId() + ", " + "" + userContext.getLocationId() + ", " + ((ANotes.isEmpty()) ? ("NULL,") : ("'" + escapeSqlText(ANotes) + "', ")) + "UTC_TIMESTAMP() , " + "UTC_TIMESTAMP() , " + "'" + ToGCRate + "' " + ")");
                      // The ID produced by seq_next_val('porder_b') is read back here. It becomes
                      // __ID in porder_b_cust and POrderID on every item row, which ties all three
                      // tables to this order.
                      int lastSeqInsId = db.getLastSequenceInsertId();
                      int __ID = lastSeqInsId;
                      // A custom-field row is inserted for every saved order, even when no custom
                      // field has a value; the update afterwards only fills it in.
                      db.execute("INSERT INTO `porder_b_cust` (`__ID`) values ('" + __ID + "' )");
                      String linestr1 = "update `porder_b_cust`  set ";
                      // buildCustomFieldFilters returns the SET part built from the request. When
                      // it is blank the update is skipped, because the statement would otherwise
                      // be "set  where" with nothing to set.
                      String endstr1 = buildCustomFieldFilters("porder_b", -2, null, request, confightml, userContext, db);
                      String str1 = linestr1 + endstr1;
                      str1 += " where `__ID`=" + __ID;
                      if (this.isNotBlank(endstr1))
                          db.execute(str1);
                      this.getHtmlEscapedParam(request, "Items");                            
                      // ItemsData is the string Validate built in the browser, trimmed before the
                      // split on "\n". For example, two cart rows give
                      // "5\n1\n2\n10\n_\n7\n2\n1\n3.5\n_", which splits into ten entries. The loop
                      // then runs with i = 0 and i = 5, reading entries 0–3 and 5–8 and skipping
                      // the "_" markers.
                      String ItemsData = this.getParamText(request, "ItemsData");
                      ItemsData = this.trimString(ItemsData);
                      String[] arr = this.splitString("\n", ItemsData);//new line                          
                      int len = this.lengthOf(arr);
                      // each item takes five lines: ID, type, qty, unit price and a "_" separator
                      for (int i = 0; i < len; i += 5)
                      {
                          // Each entry is HTML-escaped before parsing. ItemType is 1 for a product
                          // and 2 for a raw material, as set in the browser from the picker's
                          // pstype attribute.
                          int ItemID = this.parseIntSafe(htmlEscape(arr[i + 0]));
                          int ItemType = this.parseIntSafe(htmlEscape(arr[i + 1]));
                          double Qty = this.parseDoubleSafe(htmlEscape(arr[i + 2]));
                          double UnitCostPrice = this.parseDoubleSafe(htmlEscape(arr[i + 3]));                                
                          // A zero quantity aborts the save with a message naming the item ID.
                          // Because this happens after db.begin, commit is never reached for that
                          // request.
                          if (Qty == 0)
                          {
                              this.throwException(this.translateLabel(userContext, "Qty  not provided for Item") + ": " + ItemID);
                          }
                          // Each item row gets its own ID from seq_next_val('porder_items'), and
                          // Qty and UnitCostPrice are written unquoted as Java double text. For
                          // example, qty 2 at 10 is written as 2.0, 10.0.
                          db.execute("INSERT INTO `porder_items` (`ID_` ,`POrderID`,`ItemType`,`ItemID`,`Qty` ,`UnitCostPrice` )"
                             + "VALUES (seq_next_val('porder_items') ,'" + __ID + "',"+ "'" + ItemType + "'," + "'" + ItemID + "'," + ""+ Qty + ", " + "" + UnitCostPrice + " " + ")");
                      }
                      // The submission is logged before commit. A false return from commit is
                      // reported through throwError with the database's last error.
                      this.logSubmission(request, db, userContext);
                      if (!db.commit())
                      {
                          this.throwError(db.getLastError());
                      }
                      // The activity log entry and the notice are written only after commit
                      // succeeds, both using the new ID, e.g. "Registered Purchase Order with
                      // ID:42".
                      this.logActivity(request, userContext, db, this.translate2(userContext, "Registered") + " " + this.translate2(userContext, "Purchase Order") + " " + this.translate2(userContext, "with") + " ID:" + __ID);
                      userContext.setNotice(this.translateLabel(userContext, "Registered Purchase Order with ID") + ":" + __ID);
                      // The reply element carries the user ID, a description such as "Purchase
                      // Order - 42" in tdesc, and the order ID in val.
                      receiptn.append("<TransactionID ");
                      receiptn.append("UserID=\"" + userContext.getUserId() + "\" ");
                      receiptn.append("tdesc=\"Purchase Order - " + __ID + "\" ");
                      receiptn.append("val=\"" + __ID + "\" ");
                      receiptn.append(" />");
                  } 
                  catch (SQLException sqlexcept)
                  {
                      // SQL failures are logged together with the last executed query and the
                      // servlet name. Other exceptions, including the validation messages above,
                      // become the user's error text.
                      this.logSqlError(db.getLastQuery(), sqlexcept, userContext, this.getServletName());
                  } 
                  catch (Exception ex)
                  {
                      userContext.setError(ex.getMessage());
                  }
                  // appendReply runs on both success and failure; after a failure receiptn is
                  // still empty.
                  this.appendReply(confightml, userContext, receiptn.toString());
                  break;
                  // Any rpMode outside 1 to 5 builds the entry form.
                  default:
                  // The form posts rpMode 4 and wires reset, validation and printing to
                  // pU.ps.<scriptname>.resetform, .Validate and .callprint. renderScript defines
                  // these functions later, so the names must stay in step with it.
                  this.writeDataEntryForm(confightml, userContext, scriptname, new String[]{"rpMode", "4", "onpostformreset", "pU.ps." + scriptname + ".resetform", "action", "POrder_Write.jsp",
                                    "validator", "pU.ps." + scriptname + ".Validate", "printpophandler", "pU.ps." + scriptname + ".callprint"});
                  // passwordReset chooses between two layouts. One is a four-panel collapsible
                  // accordion (supply info, items, totals with notes, custom fields) whose first
                  // panel starts expanded. The other is a flat layout. Both call the same helpers;
                  // only the order of notes and totals differs.
                  if(userContext.passwordReset)
                  {
                        this.appendString(confightml, 
                        "<div class=\"panel-group\" id=\""+scriptname+"accordion\" role=\"tablist\" aria-multiselectable=\"true\"><div class=\"panel panel-default\">" +
                            "    <div class=\"panel-heading\" role=\"tab\" id=\""+scriptname+"headingOne\"><h4 class=\"panel-title\"><a  class=\"noaclickevent\" role=\"button\" data-toggle=\"collapse\" data-parent=\"#"+scriptname+"accordion\" href=\"#"+scriptname+"collapseOne\" aria-expanded=\"true\" aria-controls=\""+scriptname+"collapseOne\">"+
                            "          "+this.translateLabel(userContext, "Supply Info")+"</a></h4>    </div>" +
                            "    <div id=\""+scriptname+"collapseOne\" class=\"panel-collapse collapse in\" role=\"tabpanel\" aria-labelledby=\""+scriptname+"headingOne\"><div class=\"panel-body\">"+"");
                            renderSupplySection(request, confightml, userContext, db, scriptname);
                        this.appendString(confightml,
                        "</div>" +
                            "    </div></div><div class=\"panel panel-default\">" +
                            "    <div class=\"panel-heading\" role=\"tab\" id=\""+scriptname+"headingTwo\"><h4 class=\"panel-title\"><a class=\"collapsed noaclickevent\" role=\"button\" data-toggle=\"collapse\" data-parent=\"#"+scriptname+"accordion\" href=\"#"+scriptname+"collapseTwo\" aria-expanded=\"false\" aria-controls=\""+scriptname+"collapseTwo\">"+
                            "          "+this.translateLabel(userContext, "Items in cart")+"</a></h4>    </div>" +
                            "    <div id=\""+scriptname+"collapseTwo\" class=\"panel-collapse collapse\" role=\"tabpanel\" aria-labelledby=\""+scriptname+"headingTwo\"><div class=\"panel-body\">"+"");
                            renderItemsTable(request, confightml, userContext, db, scriptname);
                            this.appendString(confightml,"<hr class=\"clear\" width=\"100%\"/>");
                        this.appendString(confightml,
                        "</div>" +
                            "    </div></div><div class=\"panel panel-default\" >" +
                            "    <div class=\"panel-heading\" role=\"tab\" id=\""+scriptname+"headingThree\"><h4 class=\"panel-title\"><a class=\"collapsed noaclickevent\" role=\"button\" data-toggle=\"collapse\" data-parent=\"#"+scriptname+"accordion\" href=\"#"+scriptname+"collapseThree\" aria-expanded=\"false\" aria-controls=\""+scriptname+"collapseThree\">"+
                            "          "+this.translateLabel(userContext, "Totals and Payment Info")+"</a></h4>    </div>" +
                            "    <div id=\""+scriptname+"collapseThree\" class=\"panel-collapse collapse\" role=\"tabpanel\" aria-labelledby=\""+scriptname+"headingThree\"><div class=\"panel-body padding-lr-20\">"+"");
                        renderTotals(request, confightml, userContext, db, scriptname);
                        renderNotes(request, confightml, userContext, db, scriptname);
                        this.appendString(confightml,
                        "</div>" +
                            "    </div></div><div class=\"panel panel-default\">" +
                            "    <div class=\"panel-heading\" role=\"tab\" id=\""+scriptname+"headingFour\"><h4 class=\"panel-title\"><a class=\"collapsed noaclickevent\" role=\"button\" data-toggle=\"collapse\" data-parent=\"#"+scriptname+"accordion\" href=\"#"+scriptname+"collapseFour\" aria-expanded=\"false\" aria-controls=\""+scriptname+"collapseFour\">"+
                            "          "+this.translateLabel(userContext, "Additional Information")+"</a></h4>    </div>" +
                            "    <div id=\""+scriptname+"collapseFour\" class=\"panel-collapse collapse\" role=\"tabpanel\" aria-labelledby=\""+scriptname+"headingFour\"><div class=\"panel-body\">"+"");
                        // Custom fields for porder_b are written here; the save branch reads them
                        // back through buildCustomFieldFilters.
                        this.writeCustomFields(request, confightml, userContext, db, scriptname, "porder_b");
                        //end custom fields
                        this.appendString(confightml, "</div>" +
                            "    </div></div></div>");
                  }
                  else
                  {                  
                        renderSupplySection(request, confightml, userContext, db, scriptname);
                        this.appendString(confightml,"<hr class=\"clear\" width=\"100%\"/>");
                        renderItemsTable(request, confightml, userContext, db, scriptname);
                        this.appendString(confightml,"<hr class=\"clear\" width=\"100%\"/>");
                        this.appendString(confightml,"<div class=\"col-sm-6 padding-lr-20\" >");
                        renderNotes(request, confightml, userContext, db, scriptname);
                        this.appendString(confightml,"</div>");
                        this.appendString(confightml,"<div class=\"col-sm-6 padding-lr-20\" >");
                        renderTotals(request, confightml, userContext, db, scriptname);
                        this.appendString(confightml,"</div>");
                        this.appendString(confightml,"<div class=\"col-sm-6 padding-lr-20\" >");
                        this.writeCustomFields(request, confightml, userContext, db, scriptname, "porder_b");
                        this.appendString(confightml,"</div>");
                    
                  }              
                  // renderScript comes after the markup because its last statement calls
                  // addcartrow. That call finds the SalesItems table by id to append the first
                  // empty row.
                  renderScript(request, confightml, userContext, db, scriptname); 
                  this.writeDefaultFormControls(confightml, userContext, scriptname);
          }
          this.renderResponse(request, response, db, userContext, this.translateLabel(userContext, "Write Purchase Order "), confightml, rpMode);          
                      
      }      
      
      // Writes the date, supplier, currency and conversion-rate inputs. The DateofOrder and
      // SupplierID names match the parameters the save branch reads.
      protected void renderSupplySection(HttpServletRequest request, StringBuilder confightml, UserContext userContext, MySqlDatabase db, String scriptname)
      {                  
        renderDateDropdown(confightml, userContext, "DateofOrder", this.translateLabel(userContext, "Date"));
        appendSupplierPicker(confightml, userContext, db, scriptname);
        appendCurrencyPicker(confightml, userContext, scriptname);
        appendToGcRate(confightml, userContext, scriptname);  
      }
        
         
            
      // Writes an empty cart table with seven header cells. The material and product headers get
      // the hide class when getUseRawMaterials or getRenderType is 0. Body rows are added only by
      // the client script, which also adds two hidden cells per row.
      protected void renderItemsTable(HttpServletRequest request, StringBuilder confightml, UserContext userContext, MySqlDatabase db, String scriptname)    
      {
        this.appendString(confightml,"<div  class=\"scrolldiv table-responsive\">"+
            "       <table class=\"table table-condensed table-striped SalesItems\"  id=\""+scriptname+"SalesItems\"  >"+ 
            "       \t<thead>"+
            "<tr>"+
            "<th>"+this.translateLabel(userContext, "S/N")+"</th>"+
            "<th class='"+(userContext.getUseRawMaterials() == 0 ? "hide" : "")+"' >"+this.translateLabel(userContext, userContext.getMaterialLabel())+"</th>  "+
            "<th class='"+(userContext.getRenderType() == 0 ? "hide" : "")+"' >"+this.translateLabel(userContext, userContext.getProductLabel())+"</th>  "+
            "<th>"+this.translateLabel(userContext, "Qty")+"</th>"+
            "<th>"+this.translateLabel(userContext, "Unit Price")+"</th>  "+
            "<th>"+this.translateLabel(userContext, "Amount")+"</th>"+
            "<th></th>"+
             "</tr>"+
            "</thead>"+
            "<tbody>"+
            "</tbody>"+                        
        "</table>"+
    "</div>");
          
      }
      
      // The notes textarea is limited to 250 characters. Its id, scriptname+ANotes, is what
      // resetform clears, and an empty submitted value is stored as NULL.
      protected void renderNotes(HttpServletRequest request, StringBuilder confightml, UserContext userContext, MySqlDatabase db, String scriptname) 
      {
          this.renderTextArea(confightml,userContext, "ANotes", "", this.translateLabel(userContext, "Notes"), null,false, new String[] 
            {
                "maxlength","250",
                "rows","5",
                "id",scriptname+"ANotes",                
                "placeholder","Terms and Condition:    Payments:    Delivery:    Others: "
            });
      }
      
      
    // Items and ItemsData are hidden fields that Validate fills just before submit. Total is
    // read-only, is recalculated by calcTotal_Vat, and its posted value becomes the order's
    // Amount.
    protected void renderTotals(HttpServletRequest request, StringBuilder confightml, UserContext userContext, MySqlDatabase db, String scriptname) 
    {
        renderHiddenField(confightml, userContext, "Items", "", new String[]{"id",scriptname+"Items"});
        renderHiddenField(confightml, userContext, "ItemsData", "", new String[]{"id",scriptname+"ItemsData"});
        this.writeDatalistFormGroup(confightml,userContext, "Total", "0" , userContext.getCurrencyHtmlEntity(), this.translateLabel(userContext, "Total"), true,scriptname, new String[] 
          {
            "id",scriptname+"Total",
            "readonly","readonly"
          });
    }
    
    // Row cells are addressed by position throughout the script: 0 S/N, 1 material, 2 product, 3
    // qty, 4 unit price, 5 amount, 6 delete link, 7 hidden item ID, 8 hidden type. Validate,
    // updatecart, editQtyPrice and calcTotal_Vat all depend on these indexes, so the row markup in
    // addcartrow and these functions must change together.
    protected void renderScript(HttpServletRequest request, StringBuilder confightml, UserContext userContext, MySqlDatabase db, String scriptname)    
    {
       // addcartrow appends a blank row only when the last row already has an item ID, or when the
       // table holds only its header. This keeps one empty row at the bottom. sortcartitem then
       // renumbers S/N and makes the last row activerow. updatecart fills activerow from the
       // chosen picker row and divides the picker price by the currency's togcrate, e.g. 100 with
       // togcrate 4 gives 25. It then calls calcTotal_Vat, which re-adds a blank row.
       this.appendString(confightml,"<script type=\"text/javascript\">");
          // Pickers are created only when missing and only for enabled item kinds. Validate skips
          // rows with an empty item ID, so the trailing blank row is never sent. It stops on a
          // missing supplier, qty or unit price. For each row it writes ID, type, qty, filtered
          // unit price and "_" into ItemsData, with rows separated by newlines. Items receives the
          // body-row count, the blank row included. Validate returns true only after a confirm
          // dialog showing the currency symbol, total, and supplier ID and name.
          this.appendString(confightml,""+
              (userContext.getRenderType() != 0 ? "if(!pU[\"productpicker\"])"
              + "        {"+
              "        pU.create_productpicker();\n"+
              "        }" : "")+
              (userContext.getUseRawMaterials() != 0 ? "if(!pU[\"rawmaterialpicker\"])"
              + "        {"+
              "        pU.create_rawmaterialpicker();\n"+
              "        }" : "")+              
              "pU.ps."+scriptname+".activerow=null;\n"+
              "pU.ps."+scriptname+".showItemSelector=function(td,type)\n"+
              "{\n"+
              "    if(type==1){"+
                "pU.ps."+scriptname+".activerow=$(td).parent();"+
                "pU.productpicker.dpDiv.find('.productpoptable input.filter').eq(1).val('').keyup();"+
                "pU.productpicker.setCurrentinstance_Show($(td).children('input').eq(0));"+ 
                "pU.productpicker.dpDiv.find('.productpoptable input.filter').eq(1).focus();"+
                "            }"+
              "    else{"+
                "pU.ps."+scriptname+".activerow=$(td).parent();"+
                "pU.rawmaterialpicker.dpDiv.find('.rawmpoptable input.filter').eq(1).val('').keyup();"+
                "pU.rawmaterialpicker.setCurrentinstance_Show($(td).children('input').eq(0));"+ 
                "pU.rawmaterialpicker.dpDiv.find('.rawmpoptable input.filter').eq(1).focus();"+
              "    }"+
           "};\n"+
                " pU.ps."+scriptname+".Validate=function()\n"+
                "{\n"+
                "\tif ($$$('"+scriptname+"SupplierID')==\"\" ) {alert('"+this.translateLabel(userContext, "Select the")+" "+this.translateLabel(userContext, userContext.getSupplierLabel())+"');return false;}\n"+
                "\tvar items=  $(\"#"+scriptname+"SalesItems\").find(\"tr\")\n"+
                "\tvar len=items.length;\n"+
                "\tvar itemsdata=\"\";\n"+
                "\tvar i=1;\n"+
                "\tfor(i=1;i<len;i++)//i=1 because of the table header it self\n"+
                "\t{\n"+
                "\t\tvar sitem=$(items[i]).children();\n"+
                "      if(sitem.eq(7).text()=='') continue;\n"+
                "      if(sitem.eq(3).children().eq(0).val()=='') {sitem.eq(3).children().eq(0).focus();alert('Enter the qty');return false;}\n"+
                "      if(sitem.eq(4).children().eq(0).val()=='') {sitem.eq(4).children().eq(0).focus();alert('Enter the unit price');return false;}\n"+
                "\t\tif(itemsdata!=\"\") itemsdata+=\"\\n\";//new line\n"+
                "\t\titemsdata+=\"\" + sitem.eq(7).text() +\"\\n\";\n"+
                "\t\titemsdata+=\"\" + sitem.eq(8).text() +\"\\n\";\n"+
                "\t\titemsdata+=\"\" + sitem.eq(3).children().eq(0).val()+\"\\n\";\n"+
                "\t\titemsdata+=\"\" + filter(sitem.eq(4).children().eq(0).val())+\"\\n\";\n"+
                "\t\titemsdata+=\"_\";\n"+
                "\t}\n"+
                
                "$$('"+scriptname+"Items').value=(len-1);"+
                "$$('"+scriptname+"ItemsData').value=itemsdata;"+
                "if(itemsdata=='') {alert('"+this.translateLabel(userContext, "No item was entered")+"'); return false;}"+
                "\tif(!confirm('"+this.translateLabel(userContext, "About to create")+" "+this.translateLabel(userContext, "Purchase Order")+" "+this.translateLabel(userContext, "Transaction of Amount")+": '+getcomboattr($$('"+scriptname+"CurrencyID'),'valuesymbol')+' '+$$$('"+scriptname+"Total')"+
                "+'\\n "+this.translateLabel(userContext, "To")+" "+this.translateLabel(userContext, userContext.getSupplierLabel())+":\\n ID: '"+
                "+$$$('"+scriptname+"SupplierID')+'\\n'"+
                "+$('#"+scriptname+"SupplierID').parents('.contol-holder').eq(0).find('.keyname').eq(0).text()+'\\n"+this.translateLabel(userContext, "SHOULD I CONTINUE")+"?'"+
                ")) return false;\n"+
                
                          
                "return true;"+
                "}\n"+
                " pU.ps."+scriptname+".callprint=function(POrderID,tdesc)\n"+
                "{\n"+
                "loadPrintPop(\"POrder_Printer.jsp?ID=\"+POrderID,\""+this.translateLabel(userContext, "Print")+" "+this.translateLabel(userContext, "Purchase Order")+" - \"+POrderID);\n"+
                "}\n"+
                
                 //inline editor
                " pU.ps."+scriptname+".editQtyPrice=function(ele,domarkup)\n"+
                "{\n"+
                " var actrowc=$(ele).parent().parent().children('td');\n"+
                " var tqty=$(actrowc[3]).children().eq(0).val();"+
                "actrowc[5].innerHTML= getcomboattr($$('"+scriptname+"CurrencyID'),'valuesymbol')+' '+format( tqty*filter($(actrowc[4]).children().eq(0).val())) ;//Total\n"+
                "\tpU.ps."+scriptname+".calcTotal_Vat(true);\n"+
                "}\n"+
                
                
                " pU.ps."+scriptname+".updatecart=function(active_element,tr_)\n"+
                "{\n"+//pu selector has triggered updatecart
                "var tr=$(tr_);"+
                "var type_=$(active_element).attr('pstype');"+
                "\t//update object\n"+
                "var actrowc=pU.ps."+scriptname+".activerow.children('td');\n"+
                "var  datarowc=tr.children('td');\n"+
                "actrowc.eq(1).children().eq(1)[0].innerHTML=(type_=='2'?datarowc[1].innerHTML:'');        "+
                "actrowc.eq(2).children().eq(1)[0].innerHTML=(type_=='1'?datarowc[1].innerHTML:'');        "+
                "actrowc.eq(3).children().eq(1)[0].innerHTML=datarowc[4].innerHTML;        "+
                "actrowc.eq(4).children().eq(0).val(format(filter(datarowc[3].innerHTML)/getcomboattr($$('"+scriptname+"CurrencyID'),'togcrate')));//UnitCostPrice\n"+
                "actrowc[7].innerHTML=datarowc[0].innerHTML;\n"+
                "actrowc[8].innerHTML=type_;\n"+
                "$(actrowc[3]).children().eq(0).attr('required','required');\n"+
                "$(actrowc[4]).children().eq(0).attr('required','required');\n"+
                "actrowc=datarowc=null;\n"+
                "\tpU.ps."+scriptname+".calcTotal_Vat();\n"+
                "}\n"+
                " pU.ps."+scriptname+".addcartrow=function(fromblur)\n"+
                "{\n"+            
                "\tvar len= $(\"#"+scriptname+"SalesItems\").find(\"tr\").length;\n"+                        
                "var textval='1';\n"+
                "if(len>1) try{textval= $(\"#"+scriptname+"SalesItems\").find('tr').eq(len-1).children('td').eq(7).text();}catch(exception){}\n"+
                "if( textval!=''){"+
                " var cartitem='<tr class=\"item\" >';\n"+
                " cartitem +='<td>'+len+'</td>';//S/N\n"+
                "cartitem +='<td class=\"link "+(userContext.getUseRawMaterials() == 0 ? "hide" : "")+"\" onclick=\"pU.ps."+scriptname+".showItemSelector(this,2)\" ><input pstype=\"2\" class=\"hidden-accessible\"  popupcallback=\"pU.ps."+scriptname+".updatecart\"/><span>"+this.translateLabel(userContext, "Click to select")+" "+userContext.getMaterialLabel()+" "+this.translateLabel(userContext, "item")+"</span></td>';//MAterial Name\n"+
                "cartitem +='<td class=\"link "+(userContext.getRenderType() == 0 ? "hide" : "")+"\" onclick=\"pU.ps."+scriptname+".showItemSelector(this,1)\"><input pstype=\"1\" class=\"hidden-accessible\"  popupcallback=\"pU.ps."+scriptname+".updatecart\"/><span>"+this.translateLabel(userContext, "Click to select")+" "+userContext.getProductLabel()+" "+this.translateLabel(userContext, "item")+"</span></td>';//Product Name\n"+
                " cartitem +='<td><input class=\"inlineeditor2  numeric\"  value=\"\"  onchange=\"pU.ps."+scriptname+".editQtyPrice(this)\"/><span></span></td>';//Qty\n"+
                " cartitem +='<td><input class=\"inlineeditor  numeric \"  value=\"\"   onchange=\"pU.ps."+scriptname+".editQtyPrice(this,true)\"/></td>';//UnitCostPrice\n"+
                " cartitem +='<td></td>';//Total\n"+
                " cartitem +='<td><a  onclick=\"pU.ps."+scriptname+".deletecartitem(this)\"><i class=\"taskicon red fa fa-times \"  /></a></td>';\n"+
                " cartitem +='<td class=\"hide\"></td>';//ItemID\n"+
                "cartitem +='<td class=\"hide\"></td>';//type:2=m or 1=p\n"+ 
                " cartitem +='</tr>';\t\n"+	     
                " $(\"#"+scriptname+"SalesItems\").append(cartitem);\n"+
            "cartitem=null;  \n"+   
                " }\n"+
                "pU.ps."+scriptname+".sortcartitem();\n"+
                "};\n"+
                " pU.ps."+scriptname+".calcTotal_Vat=function(fromblur)\n"+
                "{\n"+
                "\tvar obj= $(\"#"+scriptname+"SalesItems\").find(\"tr\")\n"+
              "\tvar len=obj.length;\n"+
                "\tvar i=1;"+
            "   var Amount=0;\n"+
            "\tfor(i=1;i<len;i++)//i=1 because of the tble header it self\n"+
            "\t{\n"+
                "\t\tAmount+=(1*filter($(obj[i]).children()[5].innerHTML));\n"+
            "\t}\n"+
              "  $$('"+scriptname+"Total').value=Amount;\n"+
                "$$('"+scriptname+"Total').value=format($$$('"+scriptname+"Total'));"+
                "pU.ps."+scriptname+".addcartrow(fromblur);"+
                "};\n"+
                " pU.ps."+scriptname+".deletecartitem=function(ind)\n"+
                "{\n"+
                "\t$(ind).parents('tr').eq(0).remove();\n"+
                "\tpU.ps."+scriptname+".calcTotal_Vat();\n"+
                "\treturn false;\n"+
                "\t\n"+
                "};\n"+
                " pU.ps."+scriptname+".resetform=function()\n"+
                "{\n"+
                "\t//alert('called');\n"+
                "\t$(\" .item\",$(\"#"+scriptname+"SalesItems\")).remove();\n"+
                "\t$$('"+scriptname+"Total').value=\"\";\n"+
                "   $$('"+scriptname+"ANotes').value='';\n"+
                "pU.ps."+scriptname+".addcartrow();"+
                "  if($$('"+scriptname+"SupplierID'))    $$('"+scriptname+"SupplierID').value=''; \n"+
                "};\n"+
                " pU.ps."+scriptname+".sortcartitem=function()\n"+
                "{\n"+
                "//get number of children in SaleItems\n"+
                "\tvar obj= $(\"#"+scriptname+"SalesItems\").find(\"tr\")\n"+
                "\tvar len=obj.length;\n"+
                "\tvar i=1;\n"+
            "      var $j=0;\n"+
                "\tfor(i=1;i<len;i++)//i=1 because of the tble header it self\n"+
                "\t{\n"+
                "\t\t$(obj[i]).children()[0].innerHTML=(i);\n"+
                "\t}\n"+
                "pU.ps."+scriptname+".activerow=$(obj[len-1]);"+
                "};\n"+
                "pU.ps."+scriptname+".addcartrow();\n"+
                "</script> \n");
    }
    

    // Doubles backslashes and then single quotes so the value can sit inside a single-quoted SQL
    // literal. For example, O'Neil\x becomes O''Neil\\x. A null input is returned as null.
    private static String escapeSqlText(String value)
    {
        if (value == null)
        {
            return null;
        }
        return value.replace("\\", "\\\\").replace("'", "''");
    }

    // Returns a fixed description string for the servlet.
    @Override
    public String getServletInfo()
    {
        return "Servlet/Page ";
    }
}
