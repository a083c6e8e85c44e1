/*
 * Builds the HTML form and browser-side JavaScript for writing a sales invoice or a quotation, and
 * provides helpers used when such a document is posted. writeLayout opens the data entry form and
 * calls the customer, notes, warehouse, items, barcode, totals and custom-field writers in one of
 * two arrangements, all appending to the same StringBuilder. Every element id and every script
 * function is namespaced by the L prefix, so the scripts from writeScripts and writeCartScripts
 * only reach the controls these writers emit when the same L is passed to all of them. The
 * isinvoice flag switches between invoice and quotation behaviour throughout. insertReceipt,
 * applyPointsLog and postReferralCommission run during posting and update receipts, bank and
 * customer balances, points and referral journals through the shared database connection.
 */
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import lombok.SneakyThrows;

/**
 * The write methods share one parameter pattern: the request, the StringBuilder that every
 * fragment is appended to, the user context for settings, labels and access checks, the database
 * connection, the L prefix and the invoice/quotation flag. None of them returns markup; output
 * order is simply the order of calls.
 */
public class InvoiceWriteBase extends  BankedCashServlet {
    /**
     * Inline handler attribute used on the editable cart and totals inputs. It pairs with
     * changeEventName, which the scripts trigger programmatically after changing a quantity. Both
     * must name the same event, or the triggered event will not reach the handler this attribute
     * installs.
     */
    public String changeAttribute="onchange";
    /**
     * Name of the jQuery method called on a quantity editor, as in qtyedito.change(), after a
     * repeat scan or a barcode lookup sets its value, so that editQtyPrice reprices the row.
     */
    public String changeEventName="change";
    
     /**
      * Emits the first script block: per-form VAT defaults, the submit URL, the print callbacks
      * and an offline print builder. It then records isinvoice on the same pU.ps.<L> object so the
      * cart scripts can branch on it. Both branches define callprint and callprint2. callprint
      * also calls invoicecompleted first, and for invoices it uses the _pp=1 query flag where
      * callprint2 uses rto=1.
      */
     protected void writeScripts(HttpServletRequest request,StringBuilder out,final UserContext uc
            ,MySqlDatabase con,final String L
            ,boolean isinvoice)
    {
        appendString(out,"<script type=\"text/javascript\">");
            
             // VatRate and VatInclusive seed the client state that calcTotal_Vat reads. resetform
             // writes the same two server values again, so a reset discards any rate typed into
             // the VAT inputs.
             appendString(out,"pU.ps."+L+".VatRate=   "+uc.vatRate+" ;\n"
                     +"pU.ps."+L+".VatInclusive=   "+uc.vatInclusive+" ;\n");
            
            // Invoices print through the invoice printer under the InvoiceLabel caption.
            // Quotations use the same printer page with type=p appended and the QuotationLabel
            // caption.
            if(isinvoice)
            {
                appendString(out,"pU.ps."+L+".submiturl=\"Sales_InvoiceWrite.jsp\";\t\t\n"
                            +" pU.ps."+L+".callprint2=function(InvoiceID)\n"
                                    +"{\n"
                                    +"\t\t\t\tloadPrintPop(\"Sales_InvoicePrinter.jsp?rto=1&ID=\"+InvoiceID,\""+translateLabel(uc,"Print")+" \"+UserPreferences['InvoiceLabel']+\":\"+InvoiceID);\n"
                                    +"}\n"
                    
                    + "pU.ps."+L+".callprint=function(InvoiceID)\n"
                    + "{\n"
                    + "  pU.ps."+L+".invoicecompleted(InvoiceID);\n"
                    + "\t\t\t\tloadPrintPop(\"Sales_InvoicePrinter.jsp?_pp=1&ID=\"+InvoiceID,\""+translateLabel(uc,"Print")+" \"+UserPreferences['InvoiceLabel']+\":\"+InvoiceID);\n"
                    + "}\n");
            }
            else
            {
                appendString(out,"pU.ps."+L+".submiturl=\"Sales_PInvoiceWrite.jsp\";\n"
                    + "pU.ps."+L+".callprint=function(PInvoiceID)\n"
                    + "{\n"
                     + "  pU.ps."+L+".invoicecompleted(PInvoiceID);\n"
                    + "\tloadPrintPop(\"Sales_InvoicePrinter.jsp?_pp=1&ID=\"+PInvoiceID+\"&type=p\",\""+translateLabel(uc,"Print")+" \"+UserPreferences['QuotationLabel']+\":\"+PInvoiceID);\n"
                    + "}\n"
                    + "pU.ps."+L+".callprint2=function(PInvoiceID)\n"
                    + "{\n"
                    + "\t\t\t\tloadPrintPop(\"Sales_InvoicePrinter.jsp?_pp=1&ID=\"+PInvoiceID+\"&type=p\",\""+translateLabel(uc,"Print")+" \"+UserPreferences['QuotationLabel']+\":\"+PInvoiceID);\n"
                    + "}\n");
            }
            
            // callprintoffline builds print data in the browser from the form as it stands rather
            // than from a saved record. It fills a plain object pc from the customer fields,
            // totals and cart rows and hands it to loadPrintPopManual with a template page chosen
            // by isinvoice. nid supplies the transaction number and the prefix of the print frame
            // id.
            appendString(out," pU.ps."+L+".callprintoffline=function(nid)\n"
                    + "{\n");                    
                // pc starts with the transaction number and the client-side time from
                // pU.getcurrenttimeformarted; every later field is read from inputs by their
                // L-prefixed ids.
                appendString(out,"var pc={};\n"
                        + "pc.tid=nid;\n");     
                appendString(out,"pc.datetime=pU.getcurrenttimeformarted();\n");
                
                // For a registered customer, name, company and mobile come from the picker text
                // split on ':'. A label 'A : B : C' gives customername 'A' and companyname 'B',
                // both trimmed, and mobile ' C' untrimmed. The text is expected to hold at least
                // two ':' separators. Walk-ins use the NewCustomerName and NewCustomerMobile
                // inputs and an empty company.
                appendString(out,"pc.customerid=$$$('"+L+"CustomerID');\n"
                        + "if($$('"+L+"customertype1') && $$('"+L+"customertype1').checked)\n"                        
                        + "{\n"
                        + "var cnm=$('#"+L+"CustomerID').parents('.contol-holder').eq(0).find('.keyname').eq(0).parent().text().split(':');\n"
                            + "pc.customername=cnm[0].trim();\n"
                            + "pc.companyname=cnm[1].trim();\n"
                            + "pc.mobile=cnm[2];\n"
                        + " }\n"
                        + "else\n"
                        + "{\n"                            
                            + "pc.customername=$$$('"+L+"NewCustomerName');\n"
                            + "pc.companyname='';\n"
                            + "pc.mobile=$$$('"+L+"NewCustomerMobile');\n"
                        + "}\n");
                
                     // Totals come from the Total, Vat, ToPay and Discount inputs that
                     // calcTotal_Vat last filled, so the print shows the figures currently on
                     // screen.
                     appendString(out,"pc.total=format(filter($$$('"+L+"Total')));\n");
                     appendString(out,"pc.vat=format(filter($$$('"+L+"Vat')));\n");
                     appendString(out,"pc.topay=format(filter($$$('"+L+"ToPay')));\n");
                     // Quotations print an empty paid value even though writeTotalsSection gives
                     // them a hidden Paid input fixed at 0.
                     appendString(out,isinvoice?"pc.paid=format(filter($$$('"+L+"Paid')));\n":"pc.paid='';\n");
                     appendString(out,"pc.discount=format(filter($$$('"+L+"Discount')));\n");
                     // The amount in words is generated from the ToPay figure passed through
                     // filter and suffixed with the currency option's valueword attribute. The
                     // symbol comes from the same option's valuesymbol attribute.
                     appendString(out,"pc.amountinwords=pU.numberword.toword(filter($$$('"+L+"ToPay')))+' '+getcomboattr($$('"+L+"CurrencyID'),'valueword');\n");
                     appendString(out,"pc.currency=getcomboattr($$('"+L+"CurrencyID'),'valuesymbol');\n");
                     
                   // Row 0 is the table header. Rows whose hidden item id cell (column 10) is
                   // empty are skipped, which drops the trailing blank row that addcartrow keeps
                   // at the end of the cart. sn counts only the rows actually printed.
                   appendString(out,"pc.items=[];"               
                        + "\tvar items=  $(\"#"+L+"SalesItems\").find(\"tr\")\n"
                        + "\tvar len=items.length;\n"
                        + "\tvar i=1;\n"
                        + "\tvar sn=0;\n"
                        + "\tfor(i=1;i<len;i++)//i=1 because of the table header it self\n"
                        + "\t{\n"
                        + "\t\tvar sitem=items.eq(i).children();\n"
                        + "               if(sitem[10].innerHTML=='') continue;\n");
                   // Column 5 holds the editable unit price input and column 6 the discount input;
                   // the full column layout is described at writeItemsTable.
                   appendString(out," var UnitPriceA=filter(sitem.eq(5).children().eq(0).val());");
                   appendString(out," var PDiscount=sitem.eq(6).children().eq(0).val();");
                   // A discount with '%' after its first character is a percentage of the unit
                   // price: '10%' on a unit price of 50 becomes 5. A value without '%', or one
                   // starting with it, is taken as an absolute amount. Both results are rounded to
                   // autoPriceDecimalPlaces, the same rule Validate and editQtyPrice apply.
                   appendString(out," if(PDiscount.indexOf('%')>0) PDiscount=todecimal( (filter(PDiscount)/100) * UnitPriceA ,"+uc.autoPriceDecimalPlaces+");");
                   appendString(out," else PDiscount=todecimal(filter(PDiscount),"+uc.autoPriceDecimalPlaces+");");
                   appendString(out," sn++;");
                   
                   // desc joins the item name span with the note input from column 2.
                   // itemdiscountper turns the absolute discount back into a percentage, so 5 off
                   // 50 prints as 10. price and amount come from columns 7 and 8, and fulldesc
                   // from hidden column 19.
                   appendString(out,"              var itemsdata={"
                        + "'sn':sn"
                        + ",'desc':sitem.eq(1).children().eq(1)[0].innerHTML +' '+$(sitem[2]).children().eq(0).val()"
                        + ",'qty':$(sitem[4]).children().eq(0).val()"
                        + ",'priceA':format(UnitPriceA)"
                        + ",'itemdiscount':format(PDiscount)"
                        + ",'itemdiscountper':todecimal((PDiscount/UnitPriceA)*100,"+uc.autoPriceDecimalPlaces+")"
                        + ",'price':format(filter(sitem[7].innerHTML))"                                 
                        + ",'amount':format(filter(sitem[8].innerHTML))"
                        + ",'fulldesc':sitem.eq(19)[0].innerHTML"
                        + "};\n"
                        + "pc.items.push(itemsdata);");
                   
                appendString(out,"\t}\n");
                        // The template page and the title label depend on isinvoice. The frame id
                        // is nid followed by _printframe.
                        appendString(out,isinvoice?" pU.loadPrintPopManual(nid+'_printframe','Print "+uc.getInvoiceLabel()+"','/Sales_InvoicePrinterTemplate.jsp',pc);\n":" pU.loadPrintPopManual(nid+'_printframe','Print "+uc.getQuotationLabel()+"','/Sales_PInvoicePrinterTemplate.jsp',pc);\n");
               appendString(out,"}\n");

             // isinvoice is written as a JavaScript boolean literal. confirmmessage, editQtyPrice,
             // calcTotal_Vat and invoicecompleted test it at run time, so this block must run
             // before any of them is called.
             appendString(out,"pU.ps."+L+".isinvoice="+isinvoice+";"+"</script>");
    }
    
        /**
         * Renders the customer type choice and both customer inputs: the walk-in name, address and
         * mobile group and the registered customer picker. A CustomerID request parameter
         * preselects a registered customer. psid stays -1 when that parameter is blank, and any
         * psid above 0 makes the registered side the default.
         */
        protected void  writeCustomerSection(HttpServletRequest request,StringBuilder out,final UserContext uc
                ,MySqlDatabase con
                ,final String L
                ,boolean isinvoice)
        {
                    int psid=-1;
                    // Only a non-blank CustomerID parameter is parsed, so a missing parameter
                    // leaves psid at -1 rather than whatever the parser yields for absent input.
                    if(isNotBlank(getParamString(request,"CustomerID"))) {psid=getAbsIntParam(request,"CustomerID");}
                    // With walk-ins enabled, two radios are shown and the checked one comes first.
                    // The walk-in radio leads and is checked only when
                    // UseDefaultRegisteredCustomer is 0 and no customer was passed in; otherwise
                    // the registered radio leads. The second radio carries 'checked1', which
                    // browsers ignore as an unknown attribute, so exactly one radio starts
                    // checked.
                    if(uc.getSettingInt("UseWalkinCustomer")==1)
                    {
                       if(uc.getSettingInt("UseDefaultRegisteredCustomer")==0 && psid<=0)
                       {
                            writeFormGroupField(out,uc,translateLabel(uc,uc.getCustomerLabel())+" "+translateLabel(uc,"Type"),
                            "<span ><input rbig=\"1\" type=\"radio\" id=\""+L+"customertype0\" checked name=\"customertype\" value=\"0\" onchange=\"pU.ps."+L+".resetform_customerchange(0);\"/>"+translateLabel(uc,"Walk-In")+"</span>" 
                            +	" &nbsp;&nbsp;&nbsp;&nbsp; <span ><input rbig=\"1\" type=\"radio\" id=\""+L+"customertype1\" name=\"customertype\" checked1 value=\"1\" onchange=\" pU.ps."+L+".resetform_customerchange(1);\"/>"+translateLabel(uc,"Registered") +"</span>");
                       }
                       else
                       {
                           writeFormGroupField(out,uc,translateLabel(uc,uc.getCustomerLabel())+" "+translateLabel(uc,"Type"),
                            "<span ><input rbig=\"1\" type=\"radio\" id=\""+L+"customertype1\" name=\"customertype\" checked value=\"1\" onchange=\" pU.ps."+L+".resetform_customerchange(1);\"/>"+translateLabel(uc,"Registered") +"</span>"
                            +	" &nbsp;&nbsp;&nbsp;&nbsp; <span ><input rbig=\"1\" type=\"radio\" id=\""+L+"customertype0\" checked1 name=\"customertype\" value=\"0\" onchange=\"pU.ps."+L+".resetform_customerchange(0);\"/>"+translateLabel(uc,"Walk-In")+"</span> " );
                       }
                    }
                    else
                    {    
                        // Without walk-ins, the registered radio still exists, hidden and checked,
                        // and NewCustomerName exists as an empty hidden input. Validate,
                        // confirmmessage and callprintoffline read customertype1 and
                        // NewCustomerName by id regardless of settings.
                        appendString(out,"<input style='display:none' id=\""+L+"customertype1\"  rbig=\"1\" type=\"radio\" checked name=\"customertype\" value=\"1\"/>" +
                            "<input type=\"hidden\" id=\""+L+"NewCustomerName\" name=\"NewCustomerName\" value=\"\" />");
                    }
                    
                    if(uc.getSettingInt("UseWalkinCustomer")==1)
                    {
                        // The walk-in group is visible only when UseDefaultRegisteredCustomer is
                        // not 1 and no customer was preselected. Afterwards
                        // resetform_customerchange_hider shows and hides it as the radios change.
                        appendString(out,"<div  id=\""+L+"NewCustomer\" style=\""+((uc.getSettingInt("UseDefaultRegisteredCustomer")!=1 && psid<=0)?"":"display:none;")+"\" >");

                            // The walk-in name starts with the DefaultWalkinCustomerName setting;
                            // resetform restores the same default from UserPreferences.
                            renderTextInput(out,uc,"NewCustomerName",uc.getSettingText("DefaultWalkinCustomerName"),translateLabel(uc,"Name"),L+"NewCustomerName",50);
                            renderTextInput(out,uc,"NewCustomerAddress","",translateLabel(uc,"Address"),L+"NewCustomerAddress",250);
                            renderMobileInput(out,uc,"NewCustomerMobile","",translateLabel(uc,"Mobile Number"),L+"NewCustomerMobile",false);

                            appendString(out,"</div>");
                    }
                    
                                // The picker block is hidden in exactly the case where the walk-in
                                // radio leads: walk-ins on, UseDefaultRegisteredCustomer 0 and no
                                // preselected id. The cart scripts read the span.SDiscount,
                                // span.PriceDiscountPercent and span.PointValue attributes of the
                                // chosen customer from inside this div.
                                appendString(out,"<div  id=\""+L+"customerinfolabel\" "+"style=\""+((uc.getSettingInt("UseWalkinCustomer")==1 && uc.getSettingInt("UseDefaultRegisteredCustomer")==0)&& psid<=0?"display:none;":"")+"\" "+" >");
                
                                    // Picking a customer calls resetform_customerchange(-1). That
                                    // value matches neither case of its switch, so only the
                                    // optional full reset runs. The preselected id is passed as a
                                    // string, or empty when psid is not positive.
                                    appendCustomerPicker(out,uc,con,L,true,false,"pU.ps."+L+".resetform_customerchange(-1);",psid >0?psid+"":"");
                            appendString(out,"</div>");
                    
        }   
    
     /**
      * Renders the optional transaction date picker and the Notes box. The date picker appears
      * only for invoices and only with access id 151. The notes box allows at most 250 characters.
      */
     protected void  writeNotesSection(HttpServletRequest request,StringBuilder out,final UserContext uc
             ,MySqlDatabase con
             ,final String L
             ,boolean isinvoice)
     {   
         if(isinvoice && uc.hasAccessId(151))
            {renderDateTime(out,uc,"TransDate","-1",translateLabel(uc,"Date/Time"),false);}
            
            String NotesValue="";
                // When _cs is 1 a quotation is being converted, so the notes are prefilled from
                // the quotation label and the ID parameter. With the label Quotation and ID 42
                // they read 'From Quotation : 42'.
                if(getAbsIntParam(request,"_cs")==1)
                {
                     NotesValue="From "+uc.getQuotationLabel()+" : "+ getSanitizedParam(request,"ID");
                }
                     
            // resetform clears this box through its L-prefixed id, which is set through the
            // trailing attribute pairs.
            renderTextArea(out,uc,"Notes",NotesValue,translateLabel(uc,"Notes"),null,false,"maxlength","250","rows","1","id",L+"Notes");
     }
        
    /**
     * Renders a warehouse filter list for non-zero render types when access id 53 is granted. Its
     * first option has an empty value and stands for any warehouse. Choosing an option calls
     * togglewarehouse, which copies the value into the item popup form and resubmits it, so the
     * list changes which items the popup offers, not the rows already in the cart.
     */
    protected  void writeWarehouseSelect(HttpServletRequest request,StringBuilder out,final UserContext uc
            , MySqlDatabase con,final String L
            ,boolean isinvoice)
    {
        if(uc.getRenderType()!=0 && uc.hasAccessId(53))
            {
                writeFormGroupStart(out,uc,translateLabel(uc,uc.getWareHouseLabel()));
                appendString(out,"<select class='form-control' onchange=\"pU.ps."+L+".togglewarehouse(this.value)\" >");
                appendString(out,"<option value=''>"+translateLabel(uc,"Any")+"</option>");
                // Only enabled warehouses of the user's location are listed.
                String whq="SELECT * FROM `warehouses` where `Enabled`=1 and  `LocationID`='"+uc.getLocationId()+"' ";

                if(uc.getSettingInt("UsersAttachedToWareHouse")==1)
                {
                    // The stored list and the pattern are both wrapped in commas so ids match
                    // whole entries. With UserIDS '3,17' and user 7 the test is ',3,17,' like
                    // '%,7,%', which fails, while user 17 matches. A NULL UserIDS makes the
                    // warehouse available to every user.
                    whq+=" and ( `warehouses`.`UserIDS` IS NULL  OR concat(',',`warehouses`.`UserIDS`,',') like '%,"+uc.getUserId()+",%'  )";
                }

                String selected="";
                // If the query returns no rows, only the 'Any' option is rendered.
                QueryResult rs=con.executeQuery(whq);
                while(rs.next())
                {
                    selected="";
                    // The option matching the WareHouseID setting is preselected. selected is
                    // reset at the top of each iteration so only that row carries it.
                    if(uc.getSettingInt("WareHouseID")==rs.getInt("ID")) selected="selected";
                    appendString(out,"<option value='"+rs.getString("ID")+"' "+selected+">"+rs.getString("Name")+"</option>");
                }
                rs.close();
                appendString(out,"</select>  ");
                writeFormGroupEnd(out,uc);
            }
    }
    
    /**
     * Renders the barcode or stock id entry with a quantity box, for render types 1 and 2 when
     * access id 53 is granted. Pressing Enter in either box, or clicking +, calls
     * selectsearchstockid with both inputs. The scan icon calls scanbrowser with the search box
     * id. The quantity starts at 1 when the BarcodeScanner setting is 1, the same value
     * selectsearchstockid restores after each lookup.
     */
    protected void writeBarcodeSearch(HttpServletRequest request,StringBuilder out,final UserContext uc
            , MySqlDatabase con,final String L
            ,boolean isinvoice)
    {
              
                if((uc.getRenderType()==1 || uc.getRenderType()==2) && uc.hasAccessId(53))
                {
                writeFormGroupField(out,uc
                ,translateLabel(uc,"Barcode /StockID")
                ,
                "<div class=\"input-group\" > "
                + "    <input size=\"6\"  type=\"text\" id=\""+L+"SearchStockID\"  onkeypress=\"doonenter(event,function(){pU.ps."+L+".selectsearchstockid($$('"+L+"SearchStockID'),$$('"+L+"Qtyf')); return false;})\" />"
                + "<img src=\"res/img/scan.png\" style=\"height: 25px; vertical-align: middle;margin-left: 5px;margin-right: 5px;cursor: pointer;\" onclick=\"scanbrowser('"+L+"SearchStockID')\"/>"
                + "     "+translateLabel(uc,"Qty")+": <input size=\"5\"  type=\"text\" id=\""+L+"Qtyf\" value=\""+(uc.getSettingInt("BarcodeScanner")==1?"1":"")+"\" class=\"numeric\"  onkeypress=\"doonenter(event,function(){pU.ps."+L+".selectsearchstockid($$('"+L+"SearchStockID'),$$('"+L+"Qtyf')); return false;})\" />"
                + "<input type=\"button\"   value=\"+\" title=\""+translateLabel(uc,"Add to cart")+"\"  onclick=\"pU.ps."+L+".selectsearchstockid($$('"+L+"SearchStockID'),$$('"+L+"Qtyf')); return false;\"/>"
                + "</div>"
                );
                }
    }
    
    /**
     * Renders the cart table and, when a quotation is converted, one pre-filled row per saved
     * product and service line. Cell order must match the rows addcartrow builds, because the
     * scripts address cells only by index: 0 S/N, 1 description, 2 note, 3 warehouse, 4 qty, 5
     * unit price input, 6 discount input, 7 net price, 8 amount, 9 delete link. Hidden cells
     * follow: 10 item id, 11 base price, 12 type (1 product, 0 service), 13 units in stock, 14 row
     * number, 15 retail price, 16 PSID, 17 price-switch rates, 18 taxable, 19 full description, 20
     * category.
     */
    protected void writeItemsTable(HttpServletRequest request,StringBuilder out,final UserContext uc
            , MySqlDatabase con,final String L
            ,boolean isinvoice)
    {
        // rtype 0, or a missing access id 53, hides the warehouse column in the header and in
        // service rows; addcartrow applies the same test to new rows.
        int rtype=uc.getRenderType();
        String readonly="";
        // Without access id 112 the unit price inputs are rendered readonly. writeCartScripts
        // builds the same attribute, so rows added in the browser match.
        if(!uc.hasAccessId(112)) 
        {
            readonly="readonly=\"readonly\"";
        }
        
        String hide_;
        hide_="";
        // The discount and net price columns are hidden unless the user has access id 42 and both
        // the invoicing discount option and AllowItemDiscountsOnWrite are on. writeCartScripts
        // repeats this test so that added rows hide the same columns.
        if(!uc.hasAccessId(42) || uc.getCustomersCanGetDiscountDuringInvoicing()==0 || uc.getSettingInt("AllowItemDiscountsOnWrite")==0)
        {
            hide_=" display:none; ";
        }
            appendString(out,"     \n<div  class=\"scrolldiv table-responsive\" > "+
            "      <table  class=\"table table-condensed table-striped SalesItems\"  id=\""+L+"SalesItems\" >" +	
             "       \t<thead>"+
                 "<tr>"+

                 "<th>"+translateLabel(uc,"S/N")+"</th>"+
                 "<th>"+translateLabel(uc,"Description") +"</th>"+
                 "<th style=\""+((uc.getSettingInt("AllowAddNotesToInvoiceItems")==1)?"":"display:none")+"\">"+translateLabel(uc,"Notes") +"</th>"+
                 "<th style=\""+((rtype==0 || !uc.hasAccessId(53))?"display:none":"")+"\" >"+substringRange(translateLabel(uc,uc.getWareHouseLabel()),0,10)+"</th>"+
                 
                 "<th>"+translateLabel(uc,"Qty")+"</th>"+
                 "<th>"+translateLabel(uc,"Unit Price")+"</th>  "+
                 "<th style=\""+hide_+"\">"+translateLabel(uc,"Disc")+"</th>  "+
                 "<th style=\""+hide_+"\">"+translateLabel(uc,"Price")+"</th>  "+
                 "<th>"+translateLabel(uc,"Amount")+"</th>"+
                 "<th></th>"+
                 "</tr>"+
                 "</thead>"+
                 
                 "<tbody>");
           String q;
            // i numbers restored rows across both the product and the service loops. It supplies
            // the S/N, the item_<i> row id, the deletecartitem argument and hidden column 14.
            // addcartrow continues from the last row's column 14, so new rows never take an id
            // that is still in the table.
            int i=0;
             //load items of the proforma invoice being converted
            if(isNotNullString(getParamString(request,"_cs"))  && getAbsIntParam(request,"_cs")==1)
            {
                // Conversion takes the quotation id from the ID parameter. The first query only
                // learns whether the quotation had an invoice-wide discount; if so, every restored
                // row gets a blank item discount.
                String CPInvoiceNum=getSanitizedParam(request,"ID");
                QueryResult rs=con.executeQuery("SELECT (`Discount`> 0 ) as `InvoiceWideDiscount` from `invoicep` where `ID`="+CPInvoiceNum);    
                rs.next();
                boolean InvoiceWideDiscount=rs.getInt("InvoiceWideDiscount")==1;
                rs.close();
                 // The product query is built by SqlQueries.buildProductItemsPQuery with
                 // PInvoiceID as its only filter. That filter is added only when the id is not
                 // blank, and results are ordered by PID.
                 Map itemParams=new HashMap();
                 if(isNotBlank(CPInvoiceNum)) 
                 {
                     itemParams.put("PInvoiceID",CPInvoiceNum);
                 }                 
                 q="SELECT "+SqlQueries.buildProductItemsPQuery("",itemParams)+"  order by   `PID` ASC";
                 
                  rs=con.executeQuery(q);
                   while(rs.next())  
                   {
                        i++;
                        // Product rows get ssid and barcode attributes prefixed R_1_, the keys
                        // selectsearchstockid searches. Scanning an item already restored from the
                        // quotation therefore raises its quantity instead of adding a row.
                        appendString(out,"<tr class=\"item\" id=\""+L+"item_"+i+"\" ssid=\"R_1_"+rs.getString("StockID")+"\" barcode=\"R_1_"+rs.getString("Barcode")+"\" >");

                             appendString(out,"<td>"+i+"</td>");
                             // Clicking the description opens the item popup for this row. The
                             // hidden input's popupcallback names updatecart, which copies the
                             // chosen item into the row.
                             appendString(out,"<td class=\"link \" onclick=\"pU.ps."+L+".showItemSelector(this)\"><input class=\"hidden-accessible\"  popupcallback=\"pU.ps."+L+".updatecart\"/><span>"+rs.getString("Product")+"</span></td>");
                             appendString(out,"<td class=\""+" "+"\"   style=\""+((uc.getSettingInt("AllowAddNotesToInvoiceItems")==1)?"":"display:none")+"\"><input class=\""+"inlineeditor"+"\" maxlength=\"50\" value=\""+rs.getString("Note")+"\" /></td>");
                             appendString(out,"<td>"+rs.getString("WareHouse")+"</td>");
                             // Changing a product quantity calls editQtyPrice with checklm true,
                             // which reprices the row from the customer and quantity rules and
                             // checks stock. The unit price and discount inputs pass false.
                             appendString(out,"<td class=\""+" "+"\" ><input class=\""+"inlineeditor2"+" numeric"+' '+"valid1"+"\" value=\""+rs.getString("Qty")+"\" "+this.changeAttribute+"=\"pU.ps."+L+".editQtyPrice(this,true)\" errmsg=\""+"Enter the Qty"+"\"/><span>"+((isNotBlank(rs.getString("Measure")))?(" "+rs.getString("Measure")):"")+"</span></td>");
                             appendString(out,"<td class=\""+" "+"\" ><input class=\""+"inlineeditor"+"  "+"valid1"+"\" value=\""+formatNumber(rs.getDouble("UnitPriceA"),2)+"\" "+readonly+" "+this.changeAttribute+"=\"pU.ps."+L+".editQtyPrice(this,false)\" /></td>");
                             // The discount input is readonly when DirectDiscountEntryAllowed is
                             // 0. The saved ItemDiscount is shown with 2 digits, or left blank
                             // under an invoice-wide discount.
                             appendString(out,"<td style=\""+hide_+"\" ><input "+ (uc.getSettingInt("DirectDiscountEntryAllowed")==0?"readonly":"") +" class=\"inlineeditor\" value=\""+(InvoiceWideDiscount?"":formatAmountDigits(rs.getString("ItemDiscount"),2))+"\" "+this.changeAttribute+"=\"pU.ps."+L+".editQtyPrice(this,false)\" /></td>");
                             appendString(out,"<td style=\""+hide_+"\" >"+formatNumber(rs.getDouble("UnitPrice"),2)+"</td>");
                             // The amount is quantity times the saved net unit price, for example
                             // 3 × 12.5 shown as 37.50.
                             appendString(out,"<td>"+formatNumber(rs.getDouble("Qty")*rs.getDouble("UnitPrice"),2)+"</td>");
                             appendString(out,"<td><a  onclick=\"pU.ps."+L+".deletecartitem("+i+")\"><i class=\"taskicon red fa fa-times \" "+ " /></a></td>");
                             // Cells from here on are hidden and read by position in the scripts,
                             // so they must stay in this order.
                             appendString(out,"<td class=\"hide\">"+rs.getString("StockID")+"</td>");
                             appendString(out,"<td class=\"hide\">"+rs.getString("UnitPriceA")+"</td>");
                             appendString(out,"<td class=\"hide\">1</td>");
                             appendString(out,"<td class=\"hide\">"+2*rs.getDouble("Qty")+"</td>");
                             appendString(out,"<td class=\"hide\">"+i+"</td>");
                             appendString(out,"<td class=\"hide\">"+formatNumber(rs.getDouble("SellingPrice"),2)+"</td>");
                             // The PSID cell is the product id prefixed with 'p', and services use
                             // an 's' prefix. Customer rates and item special discounts match
                             // against this form.
                             appendString(out,"<td class=\"hide\">p"+rs.getString("ProductID")+"</td>");
                             appendString(out,"<td class=\"hide\">"+rs.getString("SDiscount")+"</td>");
                             appendString(out,"<td class=\"hide\">"+rs.getInt("Taxable")+"</td>");
                             appendString(out,"<td class=\"hide\">"+rs.getString("Description")+"</td>");
                        appendString(out,"</tr>\t\n");
                        
                   }
                    
                 // Service lines come from a second query, after the products. They carry no
                 // warehouse name, barcode, retail price or price-switch rates. Their type cell is
                 // 0, so the stock check in editQtyPrice skips them.
                 q="SELECT `servicesitemsp`.*,`services`.`Taxable`,`services`.`Name` as `Service`,`services`.`Description` FROM `servicesitemsp`,`services` where `servicesitemsp`.`ServiceID`=`services`.`ID`  and `PInvoiceID` = '"+CPInvoiceNum+"' order by   `ServiceID` ASC";
                  rs=con.executeQuery(q);
                    while(rs.next()) 
                    {
                        i++;
                       
                        // Service rows use the R_0_ prefix in ssid, which selectsearchstockid
                        // never searches, so barcode entry only matches products.
                        appendString(out,"<tr class=\"item\" id=\""+L+"item_"+i+"\" ssid=\"R_0_"+rs.getString("ServiceID")+"\" >");
	
                            appendString(out,"<td>"+i+"</td>");
                            appendString(out,"<td class=\"link \"  onclick=\"pU.ps."+L+".showItemSelector(this)\"><input class=\"hidden-accessible\"  popupcallback=\"pU.ps."+L+".updatecart\"/><span>"+rs.getString("Service")+"</span></td>");
                            appendString(out,"<td class=\""+" "+"\"  style=\""+((uc.getSettingInt("AllowAddNotesToInvoiceItems")==1)?"":"display:none")+"\"><input class=\""+"inlineeditor"+"\" maxlength=\"50\" value=\""+rs.getString("Note")+"\" /></td>");
                            appendString(out,"<td  style=\""+((rtype==0 || !uc.hasAccessId(53))?"display:none":"")+"\"></td>");
                            // Service quantities call editQtyPrice with false. They are never
                            // repriced from customer or quantity rules, and the call marks their
                            // price as hand-edited.
                            appendString(out,"<td class=\""+" "+"\" ><input class=\""+"inlineeditor2"+' '+"numeric"+' '+"valid1"+"\" value=\""+rs.getString("Qty")+"\" "+this.changeAttribute+"=\"pU.ps."+L+".editQtyPrice(this,false)\" errmsg=\""+"Enter the Qty"+"\"/><span></span></td>");
                            appendString(out,"<td class=\""+" "+"\" ><input class=\""+"inlineeditor"+' '+"valid1"+"\" value=\""+formatNumber(rs.getDouble("UnitPriceA"),2)+"\" "+readonly+"  "+this.changeAttribute+"=\"pU.ps."+L+".editQtyPrice(this,false)\" /></td>");
                            appendString(out,"<td style=\""+hide_+"\" ><input "+ (uc.getSettingInt("DirectDiscountEntryAllowed")==0?"readonly":"") +" class=\"inlineeditor\" value=\""+(InvoiceWideDiscount?"":formatAmountDigits(rs.getString("ItemDiscount"),2))+"\" "+this.changeAttribute+"=\"pU.ps."+L+".editQtyPrice(this,false)\" /></td>");
                             appendString(out,"<td style=\""+hide_+"\" >"+formatNumber(rs.getDouble("UnitPrice"),2)+"</td>");
                            appendString(out,"<td>"+ formatNumber(rs.getDouble("Qty")*rs.getDouble("UnitPrice"),2)+"</td>");
                            appendString(out,"<td><a  onclick=\"pU.ps."+L+".deletecartitem("+i+")\"><i class=\"taskicon red fa fa-times \" "+ " /></a></td>");
                            appendString(out,"<td class=\"hide\">"+rs.getString("ServiceID")+"</td>");
                            appendString(out,"<td class=\"hide\">"+rs.getString("UnitPriceA")+"</td>");
                            appendString(out,"<td class=\"hide\">0</td>");
                            appendString(out,"<td class=\"hide\">"+2*rs.getDouble("Qty")+"</td>");
                            appendString(out,"<td class=\"hide\">"+i+"</td>");
                            appendString(out,"<td class=\"hide\"></td>");
                            appendString(out,"<td class=\"hide\">s"+rs.getString("ServiceID")+"</td>");
                            appendString(out,"<td class=\"hide\"></td>");
                            appendString(out,"<td class=\"hide\">"+rs.getString("Taxable")+"</td>");
                            appendString(out,"<td class=\"hide\">"+rs.getString("Description")+"</td>");
                        appendString(out,"</tr>\t\n");
                       
                    }
                   
            }
            
           // The table ends without a trailing blank row. The cart scripts add it when
           // calcTotal_Vat first runs and calls addcartrow.
           appendString(out,"</tbody></table></div>");
            
    }

    /**
     * Renders the totals block and, for invoices, the payment entry. Quotations get only a hidden
     * zero Paid and a validity date. The readonly Total, Vat and ToPay inputs are filled in the
     * browser by calcTotal_Vat, so the server supplies only empty containers.
     */
    protected void writeTotalsSection(HttpServletRequest request,StringBuilder out,final UserContext uc
                ,MySqlDatabase con,final String L
                ,boolean isinvoice)
    {
            String hide_;
        hide_="";
        // This hides the whole invoice-wide discount control on the access and invoicing-discount
        // tests only; unlike the item columns, it does not depend on AllowItemDiscountsOnWrite.
        // calcTotal_Vat also hides it while any row has an item discount.
        if(uc.getCustomersCanGetDiscountDuringInvoicing()==0  || !uc.hasAccessId(42))
        {
            hide_=" display:none; ";
        }
            
        // These hidden fields are posted with the form: Validate writes Items and ItemsData just
        // before submit, and calcTotal_Vat writes TheTotal on every recalculation.
        renderHiddenField(out,uc,"Items","","id",L+"Items");
        renderHiddenField(out,uc,"ItemsData","","id",L+"ItemsData");
        renderHiddenField(out,uc,"TheTotal","","id",L+"TheTotal");
        // Sub Total is readonly and shows the sum of the row amounts as last formatted by
        // calcTotal_Vat.
        writeDatalistFormGroup(out,uc,"Total","",uc.getCurrencyHtmlEntity(),translateLabel(uc,"Sub Total"),true,L
        ,"id",L+"Total"
        ,"readonly","readonly"
        );
        
        // With TaxEnabled 0 the VAT inputs are still rendered, only hidden, and calcTotal_Vat
        // still writes Vat.
        appendString(out,"<div style=\""+(uc.getSettingInt("TaxEnabled")==0?"display:none;":"")+" \" >");
            // Editing the rate or the inclusive choice first updates the pU.ps.<L> property and
            // then recalculates, because calcTotal_Vat reads those properties, not the inputs.
            writeFormGroupField(out,uc,translateLabel(uc,"VAT"),
            "<div class=\"input-group\" ><span class=\"input-group-addon "+L+"tcurrency\">"+uc.getCurrencyHtmlEntity()+"</span>"+
            "<input   name=\"Vat\"  type=\"text\" id=\""+L+"Vat\" readonly=\"readonly\" class=\"form-control\" style=\"max-width:150px;margin-right:10px;margin-left:0;\" />"+
            "<input   name=\"VatRate\"  type=\"text\" value=\""+uc.vatRate+"\" "+this.changeAttribute+"=\"pU.ps."+L+".VatRate=this.value;pU.ps."+L+".calcTotal_Vat(true)\""+
            " maxlength=\"4\" style=\"max-width:40px;margin-right:0;margin-left:2px;\" />%"+

            "<select name=\"VatInclusive\" "+this.changeAttribute+"=\"pU.ps."+L+".VatInclusive=this.value;pU.ps."+L+".calcTotal_Vat(true)\""+
            " style=\"max-width:60px;margin-right:0;margin-left:2px;\">"+
                "<option value='1' "+ (uc.vatInclusive==1?" selected ":"") +" >"+translateLabel(uc,"Inclusive")+"</option>"+
                "<option value='0' "+ (uc.vatInclusive==0?" selected ":"") +" >"+translateLabel(uc,"Exclusive")+"</option>"+
            "</select>"+

            "</div>"
            );

            appendString(out,"</div>");
        appendString(out,"<div style=\""+hide_+"\" id=\""+L+"DiscountControlDiv\">");
            // Discount holds an amount and DiscountPercent a percentage. When the percentage is
            // not empty, calcTotal_Vat overwrites Discount from it. Both are readonly when
            // DirectDiscountEntryAllowed is 0, which leaves them to the automatic special-discount
            // and point rules.
            writeFormGroupField(out,uc,translateLabel(uc,"Discount"),
            "<div class=\"input-group\" ><input class=\"inlineeditor2\" "+
            (uc.getSettingInt("DirectDiscountEntryAllowed")==0?"readonly":"")+
            " name=\"Discount\"  type=\"text\" id=\""+L+"Discount\"  value=\"\" "+this.changeAttribute+"=\"pU.ps."+L+".calcTotal_Vat(true)\"  />"+

            "<input "+ (uc.getSettingInt("DirectDiscountEntryAllowed")==0?"readonly":"") +"  id=\""+L+"DiscountPercent\" "+this.changeAttribute+"=\"pU.ps."+L+".calcTotal_Vat(true)\" "+
            " maxlength=\"4\" style=\"max-width:30px;margin-right:0;margin-left:2px;\" >%"+
            "</div>");
            appendString(out,"</div>");
            // ToPay is readonly and recomputed by calcTotal_Vat after every cart or discount
            // change.
            writeDatalistFormGroup(out,uc,"ToPay","",uc.getCurrencyHtmlEntity(),translateLabel(uc,"Total"),true,L
            ,"id",L+"ToPay"
            ,"readonly","readonly"
            );
            
            int psid=-1;
            if(isNotBlank(getParamString(request,"CustomerID"))) {psid=getAbsIntParam(request,"CustomerID");}
            
            if(isinvoice)
            {
                //Interface for executing actual payment 
                String style="";
                // When payment during invoicing is off, the payment inputs are hidden rather than
                // left out, so the scripts that set Paid still find it. calcTotal_Vat and
                // resetform_customerchange also force Paid to 0 in that case.
                if(uc.getCustomersMakePaymentsDuringInvoicing()==0) 
                    {style="display:none";}
                String readonly="readonly=\"readonly\" ";
                boolean helperBank=uc.hasAccessId(3);
                String display_hide=(uc.getSettingInt("UseDefaultRegisteredCustomer")==1 || psid>0)?" ":" ";
                    String helper="";
                  if((!helperBank || uc.getSettingInt("UseWalkinCustomer")==0))
                  {
                      helper="";
                  }

                   appendString(out,"<div style=\""+style+"\">         ");
                    
                     // A Paid change turns a blank into 0 and shows the fund picker only for a
                     // non-zero amount.
                     writeDatalistFormGroup(out,uc,"Paid","0",uc.getCurrencyHtmlEntity(),translateLabel(uc,"Amount Paid"),true,L
                     ,"id",L+"Paid"
                     ,""+this.changeAttribute+""
                    ,"if(this.value=='')this.value='0';  if(this.value!=0) $('#"+L+"fundpadecate').show(); else $('#"+L+"fundpadecate').hide();"
                     
                     );
                    
                appendString(out,"     </div>");
                // The split block stays hidden until the BOTH method is chosen. Each part, when
                // non-empty and non-zero, rewrites Paid as the sum of the cash and bank parts.
                // Validate later requires both parts to be non-zero and to add up to Paid exactly.
                appendString(out,"<div id=\""+L+"SplitPayment\"  style=\"display:none\">         "+
                     "     <div style=\""+style+"\">         ");
                              
                        writeDatalistFormGroup(out,uc,"PaidCASH","0",uc.getCurrencyHtmlEntity(),translateLabel(uc,"Amount Paid in CASH"),true,L
                            ,"id",L+"PaidCASH"
                            ,""+this.changeAttribute+""
                            ,"if(this.value!='' &&  this.value!=0) $$('"+L+"Paid').value=1*filter($$$('"+L+"PaidCASH')) + 1*filter($$$('"+L+"PaidBANK'))"
                            
                        );
                        writeDatalistFormGroup(out,uc,"PaidBANK","0",uc.getCurrencyHtmlEntity(),translateLabel(uc,"Amount Paid to BANK"),true,L
                            ,"id",L+"PaidBANK"
                            ,""+this.changeAttribute+""
                            ,"if(this.value!='' &&  this.value!=0) $$('"+L+"Paid').value=1*filter($$$('"+L+"PaidCASH')) + 1*filter($$$('"+L+"PaidBANK'))"
                        );
                        appendString(out,"         </div>    "+
                            " </div>"+
                   "<div style=\""+style+"\">");
                 
                        // Method values are 0 cash, 1 bank and 2 both, posted as Poption. Bank
                        // details show for 1 and 2, and the split block only for 2. Only the first
                        // two radios can start checked, according to the default payment method.
                        writeFormGroupField(out,uc,translateLabel(uc,"Method"),
                                "<span  style=\"padding-left:10px;\" ><input style=\"margin:0;\" rbig=\"1\" type=\"radio\" name=\"Poption\" value=\"0\" id=\""+L+"Poption_0\"  "+(uc.getDefaultPaymentMethod()==0?" checked=\"checked\" ":"")+"   onchange=\"toggleHide('"+L+"bankinfodisplay','');toggleHide('"+L+"SplitPayment','')\"/><span class=\"link\" onclick=\"this.previousElementSibling.click()\">"+ translateLabel(uc,"CASH")+"</span></span>"+

                                "<span  style=\"padding-left:10px;\" ><input style=\"margin:0;\" rbig=\"1\" type=\"radio\" name=\"Poption\" value=\"1\" id=\""+L+"Poption_1\" "+(uc.getDefaultPaymentMethod()==1?" checked=\"checked\" ":"")+" onchange=\"toggleShow('"+L+"bankinfodisplay','');toggleHide('"+L+"SplitPayment','')\"/><span class=\"link\" onclick=\"this.previousElementSibling.click()\">"+ translateLabel(uc,"BANK")+"</span></span>"+
                                "<span  style=\"padding-left:10px;\" ><input style=\"margin:0;\" rbig=\"1\" type=\"radio\" name=\"Poption\" value=\"2\" id=\""+L+"Poption_2\"  onchange=\"toggleShow('"+L+"bankinfodisplay','');toggleShow('"+L+"SplitPayment','')\"/><span class=\"link\" onclick=\"this.previousElementSibling.click()\">"+ translateLabel(uc,"BOTH")+"</span></span>"
                        );
                 
                    appendString(out,"</div>"+
                    "<div id=\""+L+"bankinfodisplay\" style=\""+(uc.getDefaultPaymentMethod()==0?" display:none ":"")+"\" >");
                            // The bank details start hidden when the default method is 0.
                            // insertReceipt reads BankAccID, BankPType, BankBranch, BankDate,
                            // BankDepositor and RefNo from the posted request under these names.
                            renderPopupPickerWithoutValue(out,uc,"bankaccountpicker","BankAccID",translateLabel(uc,"Bank Account"),new String[]{"id",L+"BankAccID"});
                            writeFormGroupField(out,uc,translateLabel(uc,"Payment Type"),
                                    "<select name=\"BankPType\" ><option value='0'> </option>"
                                            +  "<option value='1'>"+ translateLabel(uc,"POS")+"</option>"                                        
                                            +"<option value='2'>"+ translateLabel(uc,"Transfer")+"</option>"
                                            +"<option value='3'>"+ translateLabel(uc,"Deposit")+"</option>"
                                            +"<option value='4'>"+ translateLabel(uc,"Cheque")+"</option></select>");
                            // The N/A defaults keep the bank text fields non-blank unless the user
                            // clears them, and insertReceipt rejects a bank payment whose RefNo is
                            // blank.
                            renderTextInput(out,uc,"BankBranch","N/A",translateLabel(uc,"Bank Branch"),L+"BankBranch");
                            renderDateDropdown(out,uc,"BankDate" ,translateLabel(uc,"Date of Bank Transaction"));
                            renderTextInput(out,uc,"BankDepositor","N/A",translateLabel(uc,"Payer/Depositor"),L+"BankDepositor");
                            renderTextInput(out,uc,"RefNo","N/A",translateLabel(uc,"Transaction RefNo"),L+"RefNo");

                    appendString(out,"</div>"+
                    "<div id=\""+L+"fundpadecate\" style=\" display:none\">");
                    
                         // It passes the same 23 and 39 that insertReceipt falls back to when
                         // CategoryID or SubCategoryID is blank.
                         writeFundPicker(out,uc,con,L,translateLabel(uc,"Fund"),"23","39");

                    appendString(out,"</div> ");
                    // The payment due date and the Supplied choice are invoice-only and are
                    // rendered even when the payment inputs are hidden.
                    renderDateDropdown(out,uc,"DPaymentDue","-1","",translateLabel(uc,"Payment Due Date"));
                    // Supplied defaults to YES and is hidden when invoiced items are supplied
                    // automatically; resetform sets it back to 1.
                    appendString(out,"<div style=\""+(uc.getInvoicedItemsAutoSupplied()==1?"display:none;":"")+"\">");
                            
                         writeFormGroupField(out,uc,translateLabel(uc,"Items Supplied"),"<select  name=\"Supplied\" id=\""+L+"Supplied\" ><option value='1' selected >"+translateLabel(uc,"YES")+"</option><option value='0'>"+translateLabel(uc,"NO")+"</option></select>");
                    appendString(out,"</div> ");
            }
            else//quotation
            {
              // Quotations still get a Paid input, fixed at 0, because Validate, calcTotal_Vat and
              // resetform read Paid by id for both document types.
              appendString(out,"\t\t\t\t    \n<input  name=\"Paid\" type=\"hidden\" id=\""+L+"Paid\"  value=\"0\"  />");

                renderDateDropdown(out,uc,"QValidTo","-1","",translateLabel(uc,"Valid Till"));

            }
    }

    /**
     * Opens the data entry form and wires it by name to the client handlers: reset, validator,
     * confirmation, print and offline print. It then lays out the sections as a four-panel
     * accordion or as a two-column page, and finishes with the default form controls. The form
     * posts to the invoice or quotation write page according to isinvoice. Every section writer
     * receives the same L, so their ids line up with the scripts.
     */
    protected void writeLayout(HttpServletRequest request,StringBuilder out,final UserContext uc
                ,MySqlDatabase con,final String L
                ,boolean isinvoice)
    {
       writeDataEntryForm(out,uc,L
         ,"rpMode","4"
         ,"onpostformreset","pU.ps."+L+".resetform"
         ,"action",(isinvoice?"Sales_InvoiceWrite.jsp":"Sales_PInvoiceWrite.jsp")+""
         ,"validator","pU.ps."+L+".Validate"
         ,"confirmmessage","pU.ps."+L+".confirmmessage"
         ,"printpophandler","pU.ps."+L+".callprint"
         ,"printpophandleroffline","pU.ps."+L+".callprintoffline"
        );       
       // uc.passwordReset selects the accordion layout. Its panels hold customer and transaction
       // info, the cart with barcode and warehouse tools, totals and payment, and custom fields,
       // and only the first starts expanded.
       if(uc.passwordReset)
       {
           appendString(out,
                   
                   "<div class=\"panel-group\" id=\""+L+"accordion\" role=\"tablist\" aria-multiselectable=\"true\">" +
                   "<div class=\"panel panel-default\">"+
    "    <div class=\"panel-heading\" role=\"tab\" id=\""+L+"headingOne\">"+
    "<h4 class=\"panel-title\">"+
    "<a  class=\"noaclickevent\" role=\"button\" data-toggle=\"collapse\" data-parent=\"#"+L+"accordion\" href=\"#"+L+"collapseOne\" aria-expanded=\"true\" aria-controls=\""+L+"collapseOne\">"+
       "          "+translateLabel(uc,uc.getCustomerLabel())+" "+translateLabel(uc,"and Transaction Info")+
    "</a>"+
    "</h4>"+
    "    </div>"+
    "    <div id=\""+L+"collapseOne\" class=\"panel-collapse collapse in\" role=\"tabpanel\" aria-labelledby=\""+L+"headingOne\">"+
    "<div class=\"panel-body\">"+
                   ""
           );
           // In both layouts the currency and ToGCRate pickers follow the customer section.
           // Validate requires ToGCRate, and the pricing scripts divide by the currency option's
           // togcrate.
           writeCustomerSection(request,out,uc,con,L,isinvoice);
           appendCurrencyPicker(out,uc,L);
           appendToGcRate(out,uc,L);
           writeNotesSection(request,out,uc,con,L,isinvoice);
           appendString(out,
                   
            "</div>"+
    "    </div>"+
                    "</div>" +
            "<div class=\"panel panel-default\">"+
    "    <div class=\"panel-heading\" role=\"tab\" id=\""+L+"headingTwo\">"+
    "<h4 class=\"panel-title\">"+
    "<a class=\"collapsed noaclickevent\" role=\"button\" data-toggle=\"collapse\" data-parent=\"#"+L+"accordion\" href=\"#"+L+"collapseTwo\" aria-expanded=\"false\" aria-controls=\""+L+"collapseTwo\">"+
       "          "+translateLabel(uc,"Items in cart")+
    "</a>"+
    "</h4>"+
    "    </div>"+
    "    <div id=\""+L+"collapseTwo\" class=\"panel-collapse collapse\" role=\"tabpanel\" aria-labelledby=\""+L+"headingTwo\">"+
    "<div class=\"panel-body\">"+
                   ""
           );
           // In this layout the barcode entry and the warehouse list sit side by side under the
           // cart.
           writeItemsTable(request,out,uc,con,L,isinvoice);
            appendString(out,"<hr class=\"clear\" width=\"100%\"/>"); 
            appendString(out,"<div class=\"col-xs-6\" >");
           writeBarcodeSearch(request,out,uc,con,L,isinvoice);
            appendString(out,"</div>");
            appendString(out,"<div class=\"col-xs-6\" >");
           writeWarehouseSelect(request,out,uc,con,L,isinvoice);
            appendString(out,"</div>");
            appendString(out,
                   
            "</div>"+
    "    </div>"+
            "</div>" +
            "<div class=\"panel panel-default\">"+
    "    <div class=\"panel-heading\" role=\"tab\" id=\""+L+"headingThree\">"+
    "<h4 class=\"panel-title\">"+
    "<a class=\"collapsed noaclickevent\" role=\"button\" data-toggle=\"collapse\" data-parent=\"#"+L+"accordion\" href=\"#"+L+"collapseThree\" aria-expanded=\"false\" aria-controls=\""+L+"collapseThree\">"+
       "          "+translateLabel(uc,"Totals and Payment Info")+
    "</a>"+
    "</h4>"+
    "    </div>"+
    "    <div id=\""+L+"collapseThree\" class=\"panel-collapse collapse\" role=\"tabpanel\" aria-labelledby=\""+L+"headingThree\">"+
    "<div class=\"panel-body\">"+
                   ""
           );
           writeTotalsSection(request,out,uc,con,L,isinvoice);
           appendString(out,
                   
            "</div>"+
    "    </div>"+
                    "</div>" +
            "<div class=\"panel panel-default\">"+
    "    <div class=\"panel-heading\" role=\"tab\" id=\""+L+"headingFour\">"+
    "<h4 class=\"panel-title\">"+
    "<a class=\"collapsed noaclickevent\" role=\"button\" data-toggle=\"collapse\" data-parent=\"#"+L+"accordion\" href=\"#"+L+"collapseFour\" aria-expanded=\"false\" aria-controls=\""+L+"collapseFour\">"+
       "          "+translateLabel(uc,"Additional Information")+
    "</a>"+
    "</h4>"+
    "    </div>"+
    "    <div id=\""+L+"collapseFour\" class=\"panel-collapse collapse\" role=\"tabpanel\" aria-labelledby=\""+L+"headingFour\">"+
    "<div class=\"panel-body\">"+
                   ""
           );

           // Custom fields come from invoice_cust_fields for invoices and from
           // invoicep_cust_fields for quotations, because writeCustomFields uses the identifier as
           // a table name prefix.
           if(isinvoice)
            {writeCustomFields(request,out,uc,con,L,"invoice");}
        else
            {
            writeCustomFields(request,out,uc,con,L,"invoicep");
            }
    
           appendString(out,
                   
            "</div>"+
    "    </div>"+
                    "</div>" +
            "</div>"
           );
       }
       else
       {
            // In the two-column layout the warehouse list sits beside the notes, and the barcode
            // entry and custom fields sit beside the totals.
            appendString(out,"<div class=\"col-sm-6\" >");
                writeCustomerSection(request,out,uc,con,L,isinvoice);
                appendCurrencyPicker(out,uc,L);
                appendToGcRate(out,uc,L);
            appendString(out,"</div>");
            
            appendString(out,"<div class=\"col-sm-6\" >");
                writeNotesSection(request,out,uc,con,L,isinvoice);
                writeWarehouseSelect(request,out,uc,con,L,isinvoice);
            appendString(out,"</div>");
             appendString(out,"<hr class=\"clear\" width=\"100%\"/>");
            // The cart table spans the full width between the two rows of columns.
            writeItemsTable(request,out,uc,con,L,isinvoice);
            appendString(out,"<hr class=\"clear\" width=\"100%\"/>");
             
            appendString(out,"<div class=\"col-sm-6\" >");
                writeTotalsSection(request,out,uc,con,L,isinvoice);
            appendString(out,"</div>");
            
            appendString(out,"<div class=\"col-sm-6\" >");
                writeBarcodeSearch(request,out,uc,con,L,isinvoice);
                appendString(out,"<hr class=\"clear\" width=\"100%\"/>");
            if(isinvoice)
            {writeCustomFields(request,out,uc,con,L,"invoice");}
        else
            {
            writeCustomFields(request,out,uc,con,L,"invoicep");
            }
            appendString(out,"</div>");
       }
       // Both layouts end with the same default controls, which receive no isinvoice flag.
       writeDefaultFormControls(out,uc,L);
    }
    
        
    /**
     * Emits the client cart logic under pU.ps.<L>: validation and serialization, the confirmation
     * text, row pricing, barcode and popup selection, row creation and deletion, totals and VAT,
     * customer type switching and form reset. Edits flow through editQtyPrice into calcTotal_Vat,
     * which calls addcartrow, which calls sortcartitem and focusneeder. The script ends by running
     * calcTotal_Vat at once. It must therefore come after the markup of writeItemsTable and
     * writeTotalsSection, and after writeScripts has set VatRate, VatInclusive and isinvoice.
     */
    protected void writeCartScripts(HttpServletRequest request,StringBuilder out,UserContext uc, MySqlDatabase con
                ,String L,boolean isinvoice)
    {
        // hide_ and readonly repeat the tests of writeItemsTable so that rows added in the browser
        // look like server-rendered rows.
        String hide_;
        hide_="";
        if(!uc.hasAccessId(42) || uc.getCustomersCanGetDiscountDuringInvoicing()==0 || uc.getSettingInt("AllowItemDiscountsOnWrite")==0)
        {
            hide_=" display:none; ";
        }
        String readonly="";
        if(!uc.hasAccessId(112)) 
        {
            readonly="readonly=\"readonly\"";
        }
        // The item popup picker is created only once per page, keyed on pU.invoiceitempoppicker.
        // When it already exists and its stock-only filter is 1, the filter is cleared and the
        // popup form resubmitted so the list reloads without it.
        appendString(out,
                "<script type=\"text/javascript\">"+
        "if(!pU[\"invoiceitempoppicker\"])        "+
        "{        "+
        "pU.createPopupPicker('invoiceitempoppicker','invoiceitempop','InvoiceSalesItemsPopJS.jsp',3,0,null);        "+
        "}"+
        "else if($$$('SaleItemPopShowStockOnly')==1) "+
        "{            "+
        "$$('SaleItemPopShowStockOnly').value='';            "+
        "$('#invoiceitempop_form').submit();"+
        "}"
                );
                // Special discounts are only sent for invoices with SpecialDiscountAllowed set.
                // editQtyPrice and calcTotal_Vat check isinvoice and the matching UserPreferences
                // entry before reading these arrays.
                if(isinvoice && uc.getSettingInt("SpecialDiscountAllowed")==1)
                {
                    appendString(out,"pU.ps.specialdiscounts=[];");
                   // Rows apply to location 0 or to the user's location and come ordered by
                   // Discount descending; calcTotal_Vat takes the first entry whose conditions all
                   // hold.
                   QueryResult rs=con.executeQuery("select * from `special_discounts` where `Status`=1 and `Discount`!='' and (`LocationID`=0 OR `LocationID`="+uc.getLocationId()+") order by `Discount` desc");
                   while(rs.next())
                   {
                       // Dates and times are emitted as bare numbers by stripping '-' and ':', and
                       // a blank becomes 0, which the client treats as no bound. Currency and
                       // MinimumAmount are emitted unquoted, so they must be numeric in the table.
                       // Discount is quoted because it may end in '%'.
                       appendString(out,"pU.ps.specialdiscounts.push( {'Currency':" +
                                rs.getString("Currency")+"" +
                                ",'StartDate':"+ defaultIfBlank(rs.getString("StartDate"),"0").replace("-", "") +
                                ",'StopDate':"+ defaultIfBlank(rs.getString("StopDate"),"0").replace("-", "")+
                                ",'StartTime':"+ defaultIfBlank(rs.getString("StartTime"),"0").replace(":", "")+                                 
                                ",'StopTime':"+ defaultIfBlank(rs.getString("StopTime"),"0").replace(":", "")+
                                ",'MinimumAmount':"+ rs.getString("MinimumAmount")+"" +
                                ",'Discount':'"+ rs.getString("Discount")+"'" +
                                "}" +
                            ");");
                   
                   }
                   rs.close();
                   
                   // The item-level array is declared whenever this branch runs but is filled only
                   // when AllowItemDiscountsOnWrite is 1, so otherwise the client loop finds no
                   // entries.
                   appendString(out,"pU.ps.specialdiscounts_items=[];");
                   if(uc.getSettingInt("AllowItemDiscountsOnWrite")==1)
                   {
                        rs=con.executeQuery("select * from `special_items_discounts` where `Status`=1 and `Discount`!='' and (`LocationID`=0 OR `LocationID`="+uc.getLocationId()+") order by `Discount` desc");
                        while(rs.next())
                        {
                            // ItemIDS is wrapped in commas, so a stored 'p12,c3' becomes
                            // ',p12,c3,' and a blank one becomes ',,', which the client treats as
                            // all items. editQtyPrice searches for the row's PSID or 'c' plus its
                            // category followed by a comma at an index above 0: PSID p12 is found
                            // at index 1.
                            appendString(out,"pU.ps.specialdiscounts_items.push( {'Currency':" +
                                     rs.getString("Currency")+"" +
                                     ",'StartDate':"+ defaultIfBlank(rs.getString("StartDate"),"0").replace("-", "") +
                                     ",'StopDate':"+ defaultIfBlank(rs.getString("StopDate"),"0").replace("-", "")+
                                     ",'StartTime':"+ defaultIfBlank(rs.getString("StartTime"),"0").replace(":", "")+                                 
                                     ",'StopTime':"+ defaultIfBlank(rs.getString("StopTime"),"0").replace(":", "")+
                                     ",'MinimumQty':"+ rs.getString("MinimumQty")+"" +
                                     ",'ItemType':"+ rs.getString("ItemType")+"" +
                                     ",'ItemIDS':',"+ rs.getString("ItemIDS")+""+",'" +
                                     ",'Discount':'"+ rs.getString("Discount")+"'" +
                                     "}" +
                                 ");");
                        
                        }
                        rs.close();
                   }
                    
                }
        // focusneeder returns focus to the barcode box when the BarcodeScanner preference is '1',
        // unless pU.AppClientMobile is set. window.onfocus is replaced, not added to, so the last
        // form rendered on the page owns it. Validate stops at the first failed check: a
        // registered customer picked or a walk-in name entered, ToGCRate filled, and Total neither
        // empty nor '0'. For a positive Paid it also needs a bank account for bank or both, plus
        // non-zero split parts that sum exactly to Paid.
        appendString(out,
        "  pU.ps."+L+".focusneeder=function(){"+
            "  if(!pU.AppClientMobile && $$('"+L+"SearchStockID') && UserPreferences['BarcodeScanner']=='1') $$('"+L+"SearchStockID').focus();\n"+
        "};\n"+
            "  pU.ps."+L+".focusneeder2=function(){"+
            " pU.ps."+L+".focusneeder();\n"+
        "};\n"+
        
        "    window.onfocus = function () { \n"+
            "     if(pU.ps."+L+")  pU.ps."+L+".focusneeder();\n"+
            "      };\n"+
        
        "//var sn=0;\n" +
        "pU.ps."+L+".activerow=null;\n"+
        
            "pU.ps."+L+".Validate=function()\n"
	+"{\n"
            + "\tif ($$('"+L+"customertype1').checked && $$$('"+L+"CustomerID')==\"\" ) {alert('"+translateLabel(uc,"Select a registered")+" "+translateLabel(uc,uc.getCustomerLabel())+"');return false;}\n"
            + "       if($$('"+L+"customertype0') && $$('"+L+"customertype0').checked && $$$('"+L+"NewCustomerName')==\"\"  ) {alert('"+translateLabel(uc,"Enter the  Walk-In")+" "+translateLabel(uc,uc.getCustomerLabel())+" "+translateLabel(uc,"Name")+"');return false;}\n"
            + "\t\n"
            + "\tif ($$$('"+L+"ToGCRate')==\"\" ) {alert($('#"+L+"ToGCRate').attr('errmsg'));return false;}\n"
            + "\t\n"
	+ "\tif ($$$('"+L+"Total')==\"\" || $$$('"+L+"Total')==\"0\") {alert('"+translateLabel(uc,"At least 1 item  should be in the cart")+".');return false;}\n"
        + "if(1*filter($$$('"+L+"Paid'))>0)"
               + "{"
                + "      if($$('"+L+"Poption_1') && $$$('"+L+"BankAccID')=='' && ( $$('"+L+"Poption_1').checked || $$('"+L+"Poption_2').checked) )"
               + "{alert('"+translateLabel(uc,"Specify the bank account")+" .');return false;}\n"
        + "if($$('"+L+"Poption_2') && $$('"+L+"Poption_2').checked) "
               + " {"
                + " if ($$$('"+L+"PaidCASH')==\"\" || $$$('"+L+"PaidCASH')==\"0\") {alert('"+translateLabel(uc,"Both Payment Modes were selected so enter the amount paid in CASH")+" .');return false;}\n"
              + " if ($$$('"+L+"PaidBANK')==\"\" || $$$('"+L+"PaidBANK')==\"0\") {alert('"+translateLabel(uc,"Both Payment Modes were selected so enter the amount paid to BANK/POS")+".');return false;}\n"
               + " if (1*filter($$$('"+L+"PaidCASH'))+ 1*filter($$$('"+L+"PaidBANK')) != 1*filter($$$('"+L+"Paid'))) {alert('"+translateLabel(uc,"Amount paid to BANK/POS and CASH exceeds the total amount to be paid")+".');return false;}\n"
               + " }"
        + " }"
            + "\tvar items=  $(\"#"+L+"SalesItems\").find(\"tr\")\n"
            + "\tvar len=items.length;\n"
            + "\tvar itemsdata=\"\";\n"
            + "\tvar i=1;\n"
                + "\tfor(i=1;i<len;i++)//i=1 because of the table header it self\n"
                + "\t{\n"
                + "\t\tvar sitem=items.eq(i).children();\n"
                + "      if(sitem[10].innerHTML=='') continue;\n");
                // For serialization each row recomputes its discount the same way callprintoffline
                // does, so a '10%' entry on a unit price of 50 is sent as 5, not as the percentage
                // text.
                appendString(out," var UnitPriceA=filter($(sitem[5]).children().eq(0).val());");
                appendString(out," var PDiscount=$(sitem[6]).children().eq(0).val();");
                appendString(out," if(PDiscount.indexOf('%')>0) PDiscount=todecimal( (filter(PDiscount)/100) * UnitPriceA ,"+uc.autoPriceDecimalPlaces+");");
                   appendString(out," else PDiscount=todecimal(filter(PDiscount),"+uc.autoPriceDecimalPlaces+");");
                        
            appendString(out,"\t\tif(itemsdata!=\"\") itemsdata+=\"\\n\";//new line\n");
                // confirmmessage builds its prompt from the picked customer's id and label, or
                // from the walk-in name and address, plus the document label and the currency
                // symbol with Total. editQtyPrice with checklm true reprices a row unless its
                // price input has the class priceedited. Any call with checklm false adds that
                // class, so a hand-typed price survives later quantity changes. Repricing tries,
                // in order, the customer's 'PSID:rate' SDiscount entry added to the column 15
                // retail price, the customer's PriceDiscountPercent (200 at 5% gives 190), column
                // 17 quantity breaks, then the plain retail price, each divided by togcrate.
                appendString(out, "\t\titemsdata+=sitem[12].innerHTML+\"\\n\";\n"
                + "\t\titemsdata+=sitem[10].innerHTML+\"\\n\";\n"
                + "\t\titemsdata+=filter($(sitem[4]).children().eq(0).val()) +\"\\n\";\n"
                + "\t\titemsdata+=filter(sitem[7].innerHTML)+\"\\n\";\n"
                + "\t\titemsdata+=sitem[18].innerHTML+\"\\n\";\n"
                + "\t\titemsdata+=UnitPriceA+\"\\n\";\n"
                + "\t\titemsdata+=PDiscount+\"\\n\";\n"
                + "\t        itemsdata+=$(sitem[2]).children().eq(0).val()+\"_\";\n"
                + "\t}\n"
                + "$$('"+L+"Items').value=(len-2);"
                + "$$('"+L+"ItemsData').value=itemsdata;"
           +"if(itemsdata=='') {alert('"+ translateLabel(uc,"the cart is empty")+"'); return false;}"
                +" return true;"      
        + "};\n"
        + 
            "\t  pU.ps."+L+".confirmmessage=function()\n"
            + "{\n"
            + "    pU.ps."+L+".alertdesc=UserPreferences['CustomerLabel']+':<br/> ID: '"
                + "+$$$('"+L+"CustomerID')+'<br/>'"
                + "+$('#"+L+"CustomerID').parents('.contol-holder').eq(0).find('.keyname').eq(0).text();\n" 
            + "    if($$('"+L+"customertype0') && $$('"+L+"customertype0').checked) \n"
            +"pU.ps."+L+".alertdesc=UserPreferences['CustomerLabel']+':<br/>'"
                + "+$$$('"+L+"NewCustomerName')+'<br/>'" 
                + "+$$$('"+L+"NewCustomerAddress');\n"
            + "   pU.ps."+L+".labela=' "+uc.getInvoiceLabel().toUpperCase()+"';\n"
            + "  if(pU.ps."+L+".isinvoice==false) pU.ps."+L+".labela=' "+uc.getQuotationLabel().toUpperCase()+"'; \n"
           + " return '"+translateLabel(uc,"About to execute")+" '+pU.ps."+L+".labela+' "+translateLabel(uc,"Transaction of Amount")+": '+getcomboattr($$('"+L+"CurrencyID'),'valuesymbol')+' '+$$$('"+L+"Total')"
           + "+'<br/> "+translateLabel(uc,"for")+" '+pU.ps."+L+".alertdesc"
           + "+'<br/> "+translateLabel(uc,"SHOULD I CONTINUE")+"?';"
        + "};\n"
        
        + " pU.ps."+L+".editQtyPrice=function(ele,checklm)\n"
        + "{\n"
        +	" var actrowc=$(ele).parent().parent().children('td');\n"
        + " var tqty=filter(actrowc.eq(4).children().eq(0).val());"
        + "if(checklm)"
        + "{"
        + " if( !actrowc.eq(5).children().eq(0).hasClass('priceedited'))"
        + "{"
        
        + " var SDiscountUsed=false;\n"
        + " var SDiscount='';\n"
        + "if($$('"+L+"customertype1').checked && $$$('"+L+"CustomerID')>0) SDiscount=$('#"+L+"customerinfolabel span.SDiscount').attr('val')+'';\n"
        + " if(UserPreferences['CustomersCanProdSpecDiscRate']=='1' && SDiscount!='' ) "
        +"{"
        + "       var PSID=actrowc[16].innerHTML ;"
          +"       var spti1=SDiscount.split(',');\n"
          +"       var $len=spti1.length;\n"
          +"       var $i;\n"
          +"      for($i=0;$i<$len;$i++)\n"
          +"      {\n"
          +"          var data_=spti1[$i].split(':');\n"
          
          + "          if( data_[0]==PSID) "
             +"{" 
              +"SDiscountUsed=true; "
             +"var defaultprice=filter(actrowc[15].innerHTML);"
              +" var newprice=todecimal(defaultprice+     (data_[1].indexOf('%')>-1?defaultprice*(filter2(data_[1])/100):filter2(data_[1]))   ,"+uc.autoPriceDecimalPlaces+");"
              + "$(actrowc[5]).children().eq(0).val(todecimal(newprice/getcomboattr($$('"+L+"CurrencyID'),'togcrate'),"+uc.autoPriceDecimalPlaces+"));"
             + " break;"
         + "}\n"
          +"      }\n"
          
        + "}"
        + "  if(!SDiscountUsed)"
        + "{"
        + "     var PriceDiscountPercent=0;"
        + "if($$('"+L+"customertype1').checked && $$$('"+L+"CustomerID')>0) PriceDiscountPercent=$('#"+L+"customerinfolabel span.PriceDiscountPercent').attr('val')*1;\n"
        + "      if(UserPreferences['AllowDiscountPriceLevels']=='1' && PriceDiscountPercent>0 ) "
        + "{"
        + "   var defaultprice=filter(actrowc[15].innerHTML);"
        + "     var newprice=defaultprice;"
        + "    newprice=todecimal(defaultprice-defaultprice*(PriceDiscountPercent/100),"+uc.autoPriceDecimalPlaces+");\n"
        + "   $(actrowc[5]).children().eq(0).val(todecimal(newprice/getcomboattr($$('"+L+"CurrencyID'),'togcrate'),2));"
        + "SDiscountUsed=true; "
        + "}"
        + " }"
        + "  if(!SDiscountUsed)"
        + "{"
        + "      if(UserPreferences['AllowWholeSalePriceSwitching']=='1' && actrowc[17].innerHTML!='' ) "
        + "{"
        + "   var defaultprice=filter(actrowc[15].innerHTML);"
        + "     var newprice=defaultprice;"
        + "    var spti1=actrowc[17].innerHTML.split(',');\n"
        + "     var $len=spti1.length;\n"
        + "    var $i;\n"
        + "      for($i=0;$i<$len;$i++)\n"
        + " {\n"
        + "     var data_=spti1[$i].split(':');\n"
        + "     if( tqty>= 1*data_[0]) newprice=todecimal(defaultprice-   (data_[1].indexOf('%')>-1?defaultprice*(filter(data_[1])/100):filter(data_[1])) ,"+uc.autoPriceDecimalPlaces+");\n"
        + " }\n"
        + "   $(actrowc[5]).children().eq(0).val(todecimal(newprice/getcomboattr($$('"+L+"CurrencyID'),'togcrate'),2));"
        + "}"
        + "      else  $(actrowc[5]).children().eq(0).val(todecimal(filter(actrowc[15].innerHTML)/getcomboattr($$('"+L+"CurrencyID'),'togcrate'),2));"
        + " }"
        + "}"
        + "}"
        + "else {"
        + "  $(actrowc[5]).children().eq(0).addClass('priceedited');"
        +"}");
        
        // For invoice product rows, the stock warning compares the quantity with hidden column 13
        // and only alerts; the row stays. When discounts are allowed, item special discounts then
        // fill the discount input from the first entry whose currency (-1 any), date and time
        // window, minimum quantity, item type (-1 any) and item list match. With direct entry off,
        // the input is cleared first, so an unmatched row ends with no discount. The net price is
        // unit price minus the discount, or the full price when the discount exceeds it: qty 3,
        // price 50 and '10%' give 45 and 135.
        appendString(out," if(checklm && actrowc[12].innerHTML=='1' && tqty > (filter(actrowc[13].innerHTML)) && pU.ps."+L+".isinvoice==true)"
        + "{ "
        + "alert('"+translateLabel(uc,"Units In stock")+": '+(filter(actrowc[13].innerHTML))+' "+translateLabel(uc,"of stock item")+": '+unescape(actrowc.eq(1).children().eq(1).text())+' \\n"
        + translateLabel(uc,"is lesser than the specified  Qty")+": '+tqty+'\\n"
        + translateLabel(uc,"This transaction may not execute")+"!'); "  	
        + "}\n"
        
        + "if(pU.ps."+L+".isinvoice && UserPreferences['SpecialDiscountAllowed']=='1' && UserPreferences['CustomersCanGetDiscountDuringInvoicing']=='1'  && "+uc.hasAccessId(42)+")"
                +"{\n"
                + "if(UserPreferences['DirectDiscountEntryAllowed']=='0')"
                + "{"
                + "$(actrowc[6]).children().eq(0).val('');"
                + "}"
                + "       var $i; \n"
                + "        var curdate=pU.gettoday_int(); \n"
                + "       var curtime=pU.gettime_int(); \n"

                + "      for($i=0;$i<pU.ps.specialdiscounts_items.length;$i++) \n"
                + "      { \n"
                + "          var objD=pU.ps.specialdiscounts_items[$i]; \n"

                +"          if( \n"
                +"                  (objD.Currency==-1 || objD.Currency==$$$('"+L+"CurrencyID')*1 )"
                + "               && (objD.StartDate==0 || objD.StartDate<=curdate)"
                + "               && (objD.StopDate==0  || objD.StopDate>=curdate)"
                
                + "               && (objD.StartTime==0 || objD.StartTime<=curtime)"
                + "               && (objD.StopTime==0  || objD.StopTime>=curtime)"

                + "               && (objD.MinimumQty<=tqty)"
                + "               && (objD.ItemType==-1 || objD.ItemType==actrowc[12].innerHTML)"
                + "               && (objD.ItemIDS=='' || objD.ItemIDS==',,' || objD.ItemIDS.indexOf(actrowc[16].innerHTML+',')>0  || objD.ItemIDS.indexOf('c'+actrowc[20].innerHTML+',')>0)"
                + "               ) \n"
                + "               {   \n"
                + "                    $(actrowc[6]).children().eq(0).val(objD.Discount); \n"
                + "                    break;    \n"
                + "               } \n"
                + "      } \n"
        + "}\n"
        
        + " var UnitPriceA=filter($(actrowc[5]).children().eq(0).val());"
        + " var PDiscount=0;"
        + "if(UserPreferences['CustomersCanGetDiscountDuringInvoicing']=='1'  && "+uc.hasAccessId(42)+"){\n"
            + "  PDiscount=$(actrowc[6]).children().eq(0).val();"
            + " if(PDiscount.indexOf('%')>0) PDiscount=todecimal( (filter(PDiscount)/100) * UnitPriceA ,"+uc.autoPriceDecimalPlaces+");"
                + " else PDiscount=todecimal(filter(PDiscount),"+uc.autoPriceDecimalPlaces+");"
       + "}"
          + "if(PDiscount>UnitPriceA) {PDiscount=0; $(actrowc[6]).children().eq(0).val('');}"
          + "var pricecalc=UnitPriceA-PDiscount;"
        + "actrowc[7].innerHTML=pricecalc+'';\n"
        + "actrowc[8].innerHTML= getcomboattr($$('"+L+"CurrencyID'),'valuesymbol')+' '+format( tqty*pricecalc) ;//Total\n"
        + "\tpU.ps."+L+".calcTotal_Vat(true);\n"
        + "};\n"
        + 
        "pU.ps."+L+".showItemSelector=function(td)\n"
        + "{\n"
        + "pU.ps."+L+".activerow=$(td).parent();"
        +"pU.invoiceitempoppicker.dpDiv.find('.invoiceitempoptable input.filter').eq(0).val('').keyup();"
        + "pU.invoiceitempoppicker.setCurrentinstance_Show($(td).children('input').eq(0));"
        + "pU.invoiceitempoppicker.dpDiv.find('.invoiceitempoptable input.filter').eq(0).focus();"
        
        + "};\n"
        + 
        "pU.ps."+L+".selectsearchstockid=function(ele,qty)"
        + "{\n"
        + "var dat=filterAlphaNumeric(ele.value);\n"
        + "dat=dat.toUpperCase();"
        + " if(dat=='') {ele.focus();return;}"
        + "if(qty.value=='') {alert('"+translateLabel(uc,"Enter a quantity")+"');$('#"+L+"Qtyf').focus();return false;}"
                + "var exists=$(\"tr[ssid='R_1_\"+dat+\"']\",$('#"+L+"SalesItems'));"
                + "if(exists.length==0) "
                  + "exists=$(\"tr[barcode='R_1_\"+dat+\"']\",$('#"+L+"SalesItems'));"
                  + "if(exists.length==0) "
                  + "exists=$(\"tr.bc_\"+dat,$('#"+L+"SalesItems'));"
                  + "if(exists.length>0) "
                  + "{"
                  + "  var qtyedito=exists.eq(0).children('td').eq(4).children().eq(0);"
                  + "    qtyedito.val( (qtyedito.val()*1) + (qty.value*1) );"
                + " qtyedito."+this.changeEventName+"();"
                + "} "
                 + "else{"    
        + "pU.ps."+L+".activerow.children('td').eq(4).children().eq(0).val(qty.value);"
        + "  var item=$('.invoiceitempoptable tr.R_1_'+dat);"
                + "if(item.length==0) item=$('.invoiceitempoptable tr.bc_'+dat).eq(0);"
        + "if(item.length>0) "
         + "{" 
                + "pU.ps."+L+".updatecart(null,item);"
        + "} "
        + "else{" 
        + "var itemrow=pU.ps."+L+".activerow;"    
        + "itemrow.children('td').eq(1).children().eq(1).html(\"<i class='fa fa-refresh fa-spin'/> "+translateLabel(uc,"Loading")+"...\");"    
        + "itemrow.children('td').eq(10).text(dat);\n"
        + "itemrow.children('td').eq(12).text('1');\n"
        + "pU.ajax({"
        + "    type: 'GET',"
        + "   dataType :'xml',"
        + "   rpMode:2,"
        + "   url: 'InvoiceSalesItemsPopJS.jsp?rpMode=2&Ctype="+uc.getRenderType()+"&SOSWUnits=1&BarcodeStockID='+dat,"
        + "     success: function(data, textStatus)"
        + "{"
        + " var Result = data.getElementsByTagName('Result').item(0);"
        + "if(Result==null){ "
        + "itemrow.children('td').eq(1).children().eq(1).html(\"<i class='icon fa fa-warning'/> "+translateLabel(uc,"No record found for Barcode or StockID")+": \"+dat);"
                + "return;"
        + "}"
        + "itemrow.attr('ssid','R_1_'+Result.getAttribute('ID'));\n"
        + "itemrow.attr('barcode','R_1_'+Result.getAttribute('Barcode'));\n"
        + "itemrow.addClass(Result.getAttribute('BarcodeVaried'));\n"
        + "var actrowc=itemrow.children('td');\n"
        + "$(actrowc[4]).children().eq(1).text(Result.getAttribute('Measure'));"
        +"$(actrowc[4]).children().eq(0).attr('required','required');\n"
        + "var tqty=$(actrowc[4]).children().eq(0).val();"
        + " actrowc.eq(1).children().eq(1)[0].innerHTML=Result.getAttribute('Name');//Description\n"
        + " actrowc[3].innerHTML=Result.getAttribute('WareHouse');//WareHouse\n"
        + " $(actrowc[5]).children().eq(0).val(getcomboattr($$('"+L+"CurrencyID'),'valuesymbol')+' '+format(filter(Result.getAttribute('SellingPrice'))/getcomboattr($$('"+L+"CurrencyID'),'togcrate')));//UnitPriceA\n"
        + "$(actrowc[5]).children().eq(0).attr('required','required');\n"
        + "actrowc[7].innerHTML=$(actrowc[5]).children().eq(0).val();\n"
        + "actrowc[8].innerHTML= getcomboattr($$('"+L+"CurrencyID'),'valuesymbol')+' '+format( tqty*filter(Result.getAttribute('SellingPrice'))/getcomboattr($$('"+L+"CurrencyID'),'togcrate')) ;//Total\n"
        + " actrowc[10].innerHTML=Result.getAttribute('ID');//Service/StockID\n"
        + " actrowc[11].innerHTML=Result.getAttribute('SellingPrice');//BaseUnitPrice\n"
        + "actrowc[12].innerHTML='1';//Type\n"
        + " actrowc[15].innerHTML=Result.getAttribute('SellingPrice');//reatil price\n"
        + " actrowc[16].innerHTML=Result.getAttribute('PSID');//PSID\n"
        + " actrowc[17].innerHTML=Result.getAttribute('SDiscount');//Whole sale price Discount rates\n"
        + " actrowc[18].innerHTML=Result.getAttribute('Taxable');//Taxable\n"
        + " actrowc[19].innerHTML=Result.getAttribute('Description');//Description\n"
        + " actrowc[20].innerHTML=Result.getAttribute('CategoryID');//CategoryID\n"
        + "actrowc[13].innerHTML=Result.getAttribute('UnitsInStock');//UnistInStock\n"

        + "pU.ps."+L+".passPriceVariations(actrowc.eq(5),Result.getAttribute('PriceVariations'));\n"
        + "$(actrowc[4]).children().eq(0)."+this.changeEventName+"();\n"
        + "},"

        + "     error: function (XMLHttpreq, textStatus) {"
                + "itemrow.children('td').eq(1).children().eq(1).html(\"<i class='icon fa fa-warning'/> "+translateLabel(uc,"Barcode  or StockID")+": \"+dat+\" "+ translateLabel(uc,"Failed")+":\"+textStatus);"  
                + "  }"
        + "   });"
        + "pU.ps."+L+".addcartrow(false);" 
        + "} "
        + "} "
        +"if(UserPreferences['BarcodeScanner']=='1')qty.value='1'; else qty.value='';\n"
        + "ele.value='';\n"
        + "ele.focus();\n"
                    
        +"};\n"
        
        +"pU.ps."+L+".passPriceVariations=function(active_td,pV)\n"
        +"{\n"
            +"if(UserPreferences['AllowSellingPriceVariation']=='1'){\n"
            +"if(pV!=''){\n" 
                +"var spti1=pV.split(',');\n" 
                +"var SellingPrice=filter(active_td.children().eq(0).val());\n"         
                +"var htmlselect='<select class=\"inlinepricevar\" onchange=\"this.previousElementSibling.value=this.options[this.selectedIndex].value; pU.ps."+L+".editQtyPrice(this.previousElementSibling,false)\" >' " 
                      +"+'<option value=\"'+active_td.children().eq(0).val()+'\" disabled selected hidden></option>'"
                      +"+'<option value=\"'+active_td.children().eq(0).val()+'\">'+active_td.children().eq(0).val()+' : Price</option>';\n"
                +"for($i_=0; $i_ < spti1.length; $i_++)\n"
                +"  {                             \n"
                +"       var data_=spti1[$i_].split(':');   \n"                     
                +"       var newprice= "
                   + "getcomboattr($$('"+L+"CurrencyID'),'valuesymbol')+' '"  
                   + "+format(todecimal((SellingPrice+( data_[1].indexOf('%')>-1?(SellingPrice*filter2(data_[1])/ 100):filter2(data_[1]))),"+uc.autoPriceDecimalPlaces+")); \n"
                +"      htmlselect+='<option value=\"'+newprice+'\">'+newprice+' : '+data_[0]+'</option>'; \n"
                +"  }\n" 
                + " htmlselect+='</select>';\n"
                +"active_td.find('select').remove(); \n"
                +"active_td.append(htmlselect); \n"
            + "}\n"
            + "else {"
            + "active_td.find('select').remove();"
            +"}\n"
            +"}\n"
        +"};\n"
        
        +"pU.ps."+L+".updatecart=function(active_element,tr_)\n"
        +"{\n"
        + "var tr=$(tr_);"
                +"pU.ps."+L+".activerow.attr('ssid',tr.attr('ssid'));\n"
                +"pU.ps."+L+".activerow.attr('barcode',tr.attr('barcode'));\n"
                + "pU.ps."+L+".activerow.addClass(tr.attr('barcodevaried'));\n" 
        + "var actrowc=pU.ps."+L+".activerow.children('td');\n"
        + "var  datarowc=tr.children('td');\n"
        + "var type=datarowc.eq(2).attr('type')*1;"
        + "actrowc.eq(4).children().eq(1).text(datarowc.eq(7).text());        "
        + "if(type==0){ var cur=actrowc.eq(4).children().eq(0).val(); if(cur==='')actrowc.eq(4).children().eq(0).val('1');}"
        + "var tqty=actrowc.eq(4).children().eq(0).val()*1;"
        
        + "actrowc.eq(4).children().eq(0).attr('required','required');\n"
        + " actrowc.eq(1).children().eq(1)[0].innerHTML=datarowc.eq(0)[0].innerHTML;//Description\n"
        + " actrowc.eq(3)[0].innerHTML=datarowc.eq(5)[0].innerHTML;//WareHouse\n"
        + " actrowc.eq(5).children().eq(0).val(getcomboattr($$('"+L+"CurrencyID'),'valuesymbol')+' '+format(filter(datarowc.eq(1)[0].innerHTML)/getcomboattr($$('"+L+"CurrencyID'),'togcrate')));//UnitPriceA\n"
        + "actrowc.eq(5).children().eq(0).attr('required','required');\n"
        + "actrowc[7].innerHTML=actrowc.eq(5).children().eq(0).val();\n"
        
        + "actrowc.eq(8)[0].innerHTML= getcomboattr($$('"+L+"CurrencyID'),'valuesymbol')+' '+format( tqty*filter(datarowc.eq(1)[0].innerHTML)/getcomboattr($$('"+L+"CurrencyID'),'togcrate')) ;//Total\n"
        + " actrowc.eq(10)[0].innerHTML=datarowc.eq(3)[0].innerHTML;//Service/StockID\n"
        + " actrowc.eq(11)[0].innerHTML=datarowc.eq(1)[0].innerHTML;//BaseUnitPrice\n"
        + "actrowc.eq(12)[0].innerHTML=type;//Type\n"
        + " actrowc.eq(15)[0].innerHTML=datarowc.eq(1)[0].innerHTML;//reatil price\n"
        + " actrowc.eq(16)[0].innerHTML=datarowc.eq(9)[0].innerHTML;//PSID\n"
        + " actrowc.eq(17)[0].innerHTML=datarowc.eq(8)[0].innerHTML;//Whole sale price Discount rates\n"
        + " actrowc.eq(18)[0].innerHTML=datarowc.eq(6)[0].innerHTML;//Taxable\n"
        + " actrowc.eq(19)[0].innerHTML=datarowc.eq(10)[0].innerHTML;//Full Description\n"
        + " actrowc.eq(20)[0].innerHTML=tr.attr('cid');//CategoryID\n"

        + "pU.ps."+L+".passPriceVariations(actrowc.eq(5),datarowc.eq(13)[0].innerHTML);\n"
        + "if(type==1) actrowc.eq(13)[0].innerHTML=datarowc.eq(4)[0].innerHTML;//UnistInStock\n"
        + "if(tqty>0)"
        +"pU.ps."+L+".editQtyPrice(actrowc.eq(4).children().eq(0)[0],true);\n"
        + "else pU.ps."+L+".addcartrow(true);"
        + "actrowc=datarowc=null;\n"
        +"};\n"
        
        +"pU.ps."+L+".addcartrow=function(fromblur)\n"
        +"{\n"
        + "\tvar len= $(\"#"+L+"SalesItems\").find(\"tr\").length;\n"
        +"var textval='1';\n"
        + "if(len>1) try{textval= $(\"#"+L+"SalesItems\").find(\"tr\").eq(len-1).children('td').eq(10).text();}catch(exception){}\n"
        + "if( textval!=''){"
        + "\t\n"
        + " var rowlen=0;"      
        + " try{rowlen=1*$(\"#"+L+"SalesItems\").find(\"tr\").eq(len-1).children('td').eq(14).text();}catch(exception){}\n"
        + "  rowlen+=1;"
        + "\t\n"
        + "\t//construct object\n"
        +" var cartitemid='"+L+"item_'+rowlen;"
        + " var cartitem='<tr class=\"item\" id=\"'+cartitemid+'\">';\n"
        + " cartitem +='<td>'+len+'</td>';//S/N\n"
        + " cartitem +='<td class=\"link \"  onclick=\"pU.ps."+L+".showItemSelector(this)\"><input class=\"hidden-accessible\"  popupcallback=\"pU.ps."+L+".updatecart\"/><span>"+ translateLabel(uc,"Click to select an item")+"</span></td>';//Description\n"                                      
        + " cartitem +='<td class=\""+" "+"\"  style=\""+((uc.getSettingInt("AllowAddNotesToInvoiceItems")==1)?"":"display:none")+"\" ><input class=\""+"inlineeditor"+"\" maxlength=\"50\" /></td>';//Notes\n"           
        + " cartitem +='<td class=\""+" "+"\"  style=\""+((uc.getRenderType()==0 || !uc.hasAccessId(53))?"display:none":"")+"\" ></td>';//WareHouse\n"
        
        + " cartitem +='<td class=\""+" "+"\" ><input class=\""+"inlineeditor inlineeditor2 numeric "+"\" value=\"\" "+this.changeAttribute+"=\"pU.ps."+L+".editQtyPrice(this,true)\" errmsg=\""+"Enter the Quantity"+"\"/><span></span></td>';//Qty\n"
        + " cartitem +='<td class=\""+" "+(uc.getSettingInt("AllowSellingPriceVariation")==1?"inlineeditor_td":"")+" \" ><input class=\""+"inlineeditor "+(uc.getSettingInt("AllowSellingPriceVariation")==1?"inlineeditor_abs":"")+" \"  "+readonly+" "+this.changeAttribute+"=\"pU.ps."+L+".editQtyPrice(this,false)\" /></td>';//UnitPriceA\n"
        + " cartitem +='<td style=\""+hide_+"\" ><input "+
        (uc.getSettingInt("DirectDiscountEntryAllowed")==0?"readonly":"")+
        " class=\"inlineeditor\"  "+this.changeAttribute+"=\"pU.ps."+L+".editQtyPrice(this,false)\" /></td>';"
        + " cartitem +='<td style=\""+hide_+"\" ></td>';"
        + " cartitem +='<td></td>';//Total\n" 
        + " cartitem +='<td><a  onclick=\"pU.ps."+L+".deletecartitem('+rowlen+')\"><i class=\"taskicon red fa fa-times \" "+ " /></a></td>';\n"
        + " cartitem +='<td class=\"hide\"></td>';//Service/StockID\n"
        + " cartitem +='<td class=\"hide\"></td>';//BaseUnitPrice\n"
        + " cartitem +='<td class=\"hide\">0</td>';//Type\n"
        + " cartitem +='<td class=\"hide\">0</td>';//UnitsInStock\n"
        + " cartitem +='<td class=\"hide\">'+rowlen+'</td>';//i for porper row numbering\n");
                // addcartrow appends a row only when the last row already has an item id in column
                // 10, or when only the header exists, so repeated calls keep a single blank row at
                // the end. The new number is the last row's hidden column 14 plus one and gives
                // both the item_<n> id and the deletecartitem argument. With rows numbered 1 and 2
                // the new row is item_3, and a deleted middle row never causes an id still in the
                // table to be reused.
                appendString(out, " cartitem +='<td class=\"hide\"></td>';//Retail Sale Price\n"
                + " cartitem +='<td class=\"hide\"></td>';//PSID\n"
                + " cartitem +='<td class=\"hide\"></td>';//Whole sale price switch rate\n");
             
                 // calcTotal_Vat adds column 8 of every row into Amount, and the rows whose column
                 // 18 is 1 into the taxable AmountV. Vat is VatRate percent of AmountV rounded to
                 // 2 places, so 7.5 on 200 gives 15. With VatInclusive 1, ToPay is Total minus
                 // Discount and the hidden TheTotal is Total minus Vat. Otherwise ToPay adds Vat
                 // and TheTotal equals Total. Total 200, Vat 15 and Discount 10 give ToPay 190 and
                 // TheTotal 185 inclusive, or 205 and 200 exclusive.
                 appendString(out, " cartitem +='<td class=\"hide\"></td>';//Taxable\n"
                + " cartitem +='<td class=\"hide\"></td>';//Full Description\n"
                + " cartitem +='<td class=\"hide\"></td>';//CategoryID\n"             
                + " cartitem +='</tr>';\t\n"
                + "\t//inject into table object\n"
                + "\t$(\"#"+L+"SalesItems tbody\").append(cartitem);\n"
                + "cartitem=null;  \n"
            +" }\n"			
            +"\tpU.ps."+L+".sortcartitem();\n"
            +" pU.ps."+L+".focusneeder();\n"
        +"};\n"
        
        + " pU.ps."+L+".calcTotal_Vat=function(fromblur)\n"
        + "{\n"
        + "\tvar obj= $(\"#"+L+"SalesItems\").find(\"tr\")\n"
        + "\tvar len=obj.length;\n"
        + "\tvar i=1;"
                + "     var Amount=0;\n"
                + "     var AmountV=0;\n"
        + "\tfor(i=1;i<len;i++)//i=1 because of the tble header it self\n"
        + "\t{\n"
        + "\t\tAmount+=(1*filter(obj.eq(i).children().eq(8)[0].innerHTML));\n"
        + "\tif(1*filter(obj.eq(i).children().eq(18)[0].innerHTML)==1)\t"
            + "             AmountV+=(1*filter(obj.eq(i).children().eq(8)[0].innerHTML));\n"
        + "\t}\n"     
        + "   \n" 
                + "  $$('"+L+"Total').value=Amount;\n" 
                + "\t$$('"+L+"Vat').value=todecimal( (pU.ps."+L+".VatRate/100)*AmountV ,2);\n"
         + "if(UserPreferences['CustomersCanGetDiscountDuringInvoicing']=='1' && "+uc.hasAccessId(42)+")"
        + "{\n"
        + "var itemspecificdiscount=false;"
         + "for(i=1;i<len;i++)//i=1 because of the tble header it self\n"
        + "{\n"
                + "if(1*filter($(obj[i]).children().eq(6).children().eq(0).val())!=0) {itemspecificdiscount=true;break;}\n"
        + "}\n"
        + "if(itemspecificdiscount)"
        + "{"
        + "$$('"+L+"DiscountPercent').value=''; \n"
        + "$$('"+L+"Discount').value=''; \n"
        + "$('#"+L+"DiscountControlDiv').addClass('hide');"
        + "}"
        + "else{"
        + "$('#"+L+"DiscountControlDiv').removeClass('hide');"
        + "}"
        + "if(!itemspecificdiscount)"
        + "{"
        + "if(UserPreferences['DirectDiscountEntryAllowed']=='0')"
                + "{"
                + "$$('"+L+"DiscountPercent').value=''; \n"
                + "$$('"+L+"Discount').value=''; \n"
                + "}"
        + "var autodiscountgotten=false;"
        + "if(!autodiscountgotten && pU.ps."+L+".isinvoice && UserPreferences['SpecialDiscountAllowed']=='1')"
        +"{\n"
        + "       var $i; \n"
        + "        var curdate=pU.gettoday_int(); \n"
        + "       var curtime=pU.gettime_int(); \n"
        + "      for($i=0;$i<pU.ps.specialdiscounts.length;$i++) \n"
        + "      { \n"
        + "          var obj=pU.ps.specialdiscounts[$i]; \n"
        
        +"          if( \n"
                    +"                  (obj.Currency==-1 || obj.Currency==$$$('"+L+"CurrencyID')*1 )"
                    + "               && (obj.StartDate==0 || obj.StartDate<=curdate)"
                    + "               && (obj.StopDate==0  || obj.StopDate>=curdate)"
                    
                   + "               && (obj.StartTime==0 || obj.StartTime<=curtime)"
                   + "               && (obj.StopTime==0  || obj.StopTime>=curtime)"
                   
                    + "               && (obj.MinimumAmount<=Amount)"
                    + "               ) \n"
                + "               {   \n"
                    
                + "if(obj.Discount.indexOf('%')>0) $$('"+L+"DiscountPercent').value=filter(obj.Discount); \n"
                + "else  $$('"+L+"Discount').value=filter(obj.Discount); \n"
                + "                    autodiscountgotten=true;\n"
                + "                    break;    \n"
                + "               } \n"
                + "      } \n"
                +"}\n"
        + "if(!autodiscountgotten && pU.ps."+L+".isinvoice && UserPreferences['PointAccuSystem']=='1' && $$('"+L+"customertype1').checked && $$$('"+L+"CustomerID')>0)" 
                + "{"
                + "var PointValue=$('#"+L+"customerinfolabel span.PointValue').attr('val')*1;\n"
            + "if(PointValue>=UserPreferences['MinimumPointValueRequired'])\n"
            + " {\n"
                + "   PointValue=todecimal(PointValue/getcomboattr($$('"+L+"CurrencyID'),'togcrate'),2);\n"
            + " if(PointValue>0)\n"
            + " {\n"
                + "    if($$$('"+L+"Discount')=='') $$('"+L+"Discount').value=PointValue;\n"
                + " autodiscountgotten=true;\n"
            + " }\n"
            + " }\n"       
            + "}"
        + "}"
        + " var discountpercent=$$$('"+L+"DiscountPercent');\n"
        + " if(discountpercent!=''){$$('"+L+"Discount').value=todecimal((discountpercent*1/100)*Amount ,"+uc.autoPriceDecimalPlaces+");  }        \n"
        + " if(filter($$('"+L+"Discount').value)>Amount) $$('"+L+"Discount').value='';\n"
        + "}\n"
        
        + "  if(pU.ps."+L+".VatInclusive==1) \n" 
        + "  {\n"	
        +"  $$('"+L+"ToPay').value=$$$('"+L+"Total')-1*(filter($$('"+L+"Discount').value));\n"
        + "  }\n"	
        + "  else\n" 
        + "  {\n"
            + "\t$$('"+L+"ToPay').value= 1*$$('"+L+"Total').value+ $$('"+L+"Vat').value*1 -1*(filter($$('"+L+"Discount').value)) ;\n"
        + "  }\n"
        + "$$('"+L+"Total').value=format($$$('"+L+"Total'));"
        + "$$('"+L+"Vat').value=format($$$('"+L+"Vat'));"
        + "$$('"+L+"ToPay').value=format($$$('"+L+"ToPay'));"
        + "       if((($$('"+L+"customertype0') && $$('"+L+"customertype0').checked) || UserPreferences['RegCustomerPaysComplete']=='1') && $$('"+L+"Paid')){ $$('"+L+"Paid').value=$$$('"+L+"ToPay');"
            + " if(UserPreferences['CustomersMakePaymentsDuringInvoicing']=='0') $$('"+L+"Paid').value='0'; "
           + "if( filter($$$('"+L+"Paid'))>0) $('#"+L+"Paid').blur();"
        + "}"
        + "  if(pU.ps."+L+".VatInclusive==1) \n" 
        + "  {\n"
        + " $$('"+L+"TheTotal').value= filter($$$('"+L+"Total'))-filter($$$('"+L+"Vat'));\n"	
        + "  }\n"
        + "  else\n"
        + "  {\n"      
          + " $$('"+L+"TheTotal').value= filter($$$('"+L+"Total'));\n"  
        + "  }\n"
         
        + "pU.ps."+L+".addcartrow(fromblur);"   
        + " if(window.dpole  ) "
            + "{"
        + "if(Amount>0) window.dpole.showCustomerDisplayData2('To Pay:',getcomboattr($$('"+L+"CurrencyID'),'valuename')+$$$('"+L+"ToPay'));\n"
           + "}\n"
        + "};\n"
        + 
        "pU.ps."+L+".deletecartitem=function(ind)\n"
        + "{\n"
        + "\t//delete item from table \n"
        + "\t$(\"#"+L+"item_\"+ind).remove();\n"
        + "\t\n"
            + "\tpU.ps."+L+".calcTotal_Vat();\n"
        + "\treturn false;\n"
        + "\t\n"
        + "};\n"
        
      + "pU.ps."+L+".resetform_customerchange_hider=function(caller)\n"
      + "{\n"	
            + "switch(caller){\n"
                + "case 0:\n"
                + "$('#"+L+"customerinfolabel').hide();"
                + "$('#"+L+"NewCustomer').show();\n" 
                
                + " break;\n"
                    + "case 1:\n"
                + "$('#"+L+"NewCustomer').hide();"
                    + "$('#"+L+"customerinfolabel').show();\n"

                    + "break;\n"
                    + "}\n"
            
        + "};\n"
          
        + "pU.ps."+L+".resetform_customerchange=function(caller)\n"
            + "{\n"	
        + "if(UserPreferences['CustomersCanProdSpecDiscRate']=='1' || UserPreferences['AllowDiscountPriceLevels']=='1') pU.ps."+L+".resetform(0);\n"
            + "switch(caller){\n"
                    + "case 0:\n"
                         + "$$('"+L+"Paid').value=(UserPreferences['CustomersMakePaymentsDuringInvoicing']=='0'?'0':$$$('"+L+"ToPay'));"
                        + "$('#"+L+"Paid').attr('readonly','readonly');"
                + " break;\n"
                    + "case 1:\n"
                     + "if(UserPreferences['RegCustomerPaysComplete']=='0') $$('"+L+"Paid').value=0; "
                     + "if(UserPreferences['CustomersMakePaymentsDuringInvoicing']=='1') $('#"+L+"Paid').removeAttr('readonly'); "
                     + "else $('#"+L+"Paid').attr('readonly','readonly');   "
                    + "break;\n"
                    + "}\n"
            + "pU.ps."+L+".resetform_customerchange_hider(caller);\n"
        + "};\n"
            
            + " pU.ps."+L+".resetform=function(InvoiceID)\n"
        + "{\n"
            + "pU.ps."+L+".VatRate=   "+uc.vatRate+" ;\n"
            + "pU.ps."+L+".VatInclusive=   "+uc.vatInclusive+" ;\n"
        + "\t$(\" .item\",$(\"#"+L+"SalesItems\")).remove();\n"
        + "\t$$('"+L+"Total').value=\"\";\n"
        + "\t$$('"+L+"Vat').value=\"\";\n"
        + "\t$$('"+L+"ToPay').value=\"\";\n"
        + "      $$('"+L+"Paid').value=\"0\";\n"
                
        + "      $$('"+L+"Discount').value=\"\";\n"
        + "      $$('"+L+"DiscountPercent').value=\"\";\n"
        + "     if($$('"+L+"PaidCASH')) $$('"+L+"PaidCASH').value=\"0\";\n"
        + "     if($$('"+L+"PaidBANK')) $$('"+L+"PaidBANK').value=\"0\";\n"
                        
        + "   if($$('"+L+"Supplied'))   $$('"+L+"Supplied').value='1';\n"
        + "   if($$('"+L+"NewCustomerName'))    $$('"+L+"NewCustomerName').value=UserPreferences['DefaultWalkinCustomerName'];\n"
        + "   if($$('"+L+"NewCustomerAddress'))  $$('"+L+"NewCustomerAddress').value='';\n"
        + "   if($$('"+L+"NewCustomerMobile'))   $$('"+L+"NewCustomerMobile').value='';\n"
        + "   if($$('"+L+"Notes'))   $$('"+L+"Notes').value='';\n"
        + "if($$('"+L+"Poption_0')) "
                + "{"
        + "  toggleHide('"+L+"SplitPayment','');\n"
        + " if(UserPreferences['DefaultPaymentMethod']=='0')"    
                + "{"
        + "$$('"+L+"Poption_0').checked=true;\n "
                + "$('#"+L+"bankinfodisplay').hide();"
        + "}\n"
        + "else{"
        + "$$('"+L+"Poption_1').checked=true;\n "
                + "$('#"+L+"bankinfodisplay').show();"
        + "}\n"
        + "}\n"
        + "  if($$('"+L+"customertype1').checked) pU.ps."+L+".resetform_customerchange_hider(1);\n"
        + "  else pU.ps."+L+".resetform_customerchange_hider(0);\n"
                
        + "pU.ps."+L+".invoicecompleted(InvoiceID);\n"		
        + "pU.ps."+L+".addcartrow();"	 
        + "};\n"
        +"  pU.ps."+L+".invoicecompleted=function(tid){"
        + "if(pU.ps."+L+".isinvoice==true) "
            + " {"
        +" if(window.dpole){ "
                +"if(tid>0) {"
                    + "window.dpole.showCustomerDisplayThankyouMessage(); "
                    + " setTimeout( function () {window.dpole.showCustomerDisplayWelcomeMessage();}, 7000 );"
                    +"}"
                +"else window.dpole.showCustomerDisplayWelcomeMessage();\n"
           + "}\n"
             + " }\n"
            + "};\n"
        + "  pU.ps."+L+".togglewarehouse=function(wid){"
            + "   if($$('SaleItemPopWareHouseID'))   $$('SaleItemPopWareHouseID').value=wid;\n"
            + "pU.ajaxAform($('#invoiceitempop_form'),'','');"
        + "};\n"          
        + " pU.ps."+L+".sortcartitem=function()\n"
            + "{\n"
            + "//get number of children in SaleItems\n"
            + "\tvar obj= $(\"#"+L+"SalesItems\").find(\"tr\")\n"
            + "\tvar len=obj.length;\n"
            + "\tvar i=1;\n"
            + "\tfor(i=1;i<len;i++)//i=1 because of the tble header it self\n"
            + "\t{\n"
            + "\t\tobj.eq(i).children()[0].innerHTML=(i);\n"
            + "\t}\n"
                + "pU.ps."+L+".activerow=obj.eq(len-1);"
        + "};\n"
         + "pU.ps."+L+".calcTotal_Vat();\n"
                    + " if(window.dpole) window.dpole.showCustomerDisplayWelcomeMessage();\n"   
            + "\t\t\t\t  </script> \n");
    }

    /**
     * Renders a panel holding the custom fields of CustomIdentifier and two buttons. Cancel hides
     * the panel and refocuses through focusneeder2, and Proceed hides it and calls
     * pU.ps.<L>.writeInvoiceConfirm. The panel id is L followed by invoiceextrafeilds, spelled as
     * in the markup, so scripts that show it must use that exact id.
     */
    protected void  writeExtraFields(HttpServletRequest request,StringBuilder out,final UserContext uc
            , MySqlDatabase con,final String L,String CustomIdentifier)
    {    
        //load additional information panel
        appendString(out,"<div id=\""+L+"invoiceextrafeilds\" class=\"invoiceextrafeilds form-horizontal\" >");
          appendString(out,"<h3  class=\"center no-margin\" >"+ translateLabel(uc,"Additional Information")+"</h3>");
            writeCustomFields(request,out,uc,con,L,CustomIdentifier);

            appendString(out,"<div class=\"clear right\"  ><input  type=\"button\"   class=\"btn btn-default pull-left\" value=\""+translateLabel(uc,"Cancel")+"\" onclick=\"$('#"+L+"invoiceextrafeilds').hide();pU.ps."+L+".focusneeder2();\"   />"+
                        "<input  type=\"button\"   class=\"btn btn-primary\" value=\""+translateLabel(uc,"Proceed")+"\" onclick=\"$('#"+L+"invoiceextrafeilds').hide();pU.ps."+L+".writeInvoiceConfirm();\"  id=\""+L+"invoiceextrafeilds_proceed\" />"+				
                "</div>");
        appendString(out,"</div>");   
    }
    
    protected  void  writeCustomFields(HttpServletRequest request,StringBuilder out, final UserContext uc
            ,MySqlDatabase con,final String L,String CustomIdentifier)
    {
          // The identifier becomes part of the table name, so 'invoice' reads invoice_cust_fields.
          // Only fields with ShowWrite 1 are rendered.
          QueryResult rs=con.executeQuery("SELECT * FROM `"+CustomIdentifier+"_cust_fields`  where `ShowWrite`=1");

		// The row count is emitted into pU.ps.<L>.invoiceaddfields before any field, even when it
		// is 0.
		int tcount=rs.getRowCount();
                appendString(out,"<script type=\"text/javascript\">");				                
                appendString(out,"pU.ps."+L+".invoiceaddfields="+tcount+";\n");
                appendString(out,"</script>");
            // Rows are iterated only when the count is positive.
            if(tcount>0)
        {
                int i=0;
                while(rs.next())
                        {
                            i++;	
                            // DataType is compared case-insensitively and must not be null,
                            // because equalsIgnoreCase is called on it. Unrecognised types fall
                            // through to a plain text input.
                            String fieldtype=rs.getString("DataType");
                            if(fieldtype.equalsIgnoreCase("DATE"))
                            {
                                // DATE and DATETIME fields both start with '-1' as their value
                                // argument, as the transaction date picker does.
                                renderDateDropdown(out,uc,rs.getString("FieldName"),"-1",translateLabel(uc,rs.getString("FieldLabel")));
                            }
                            else if(fieldtype.equalsIgnoreCase("DATETIME"))
                            {
                                renderDateTime(out,uc,rs.getString("FieldName"),"-1",translateLabel(uc,rs.getString("FieldLabel")),false);
                            }
                            else if(fieldtype.equalsIgnoreCase("BOOL"))
                            {
                                // BOOL posts 0 or 1 and THREESTATES posts -1, 0 or 1; both start
                                // on their first option.
                                writeFormGroupField(out,uc,translateLabel(uc,rs.getString("FieldLabel")),"<select   name=\""+rs.getString("FieldName")+"\" >"+
                                        "<option value='0'>"+translateLabel(uc,"No")+"</option>"+
                                        "<option value='1'>"+translateLabel(uc,"Yes")+"</option>"+
                                        "</select>");
                            }
                            else if(fieldtype.equalsIgnoreCase("THREESTATES"))
                            {
                                writeFormGroupField(out,uc,translateLabel(uc,rs.getString("FieldLabel")),"<select   name=\""+rs.getString("FieldName")+"\" >"+
                                        "<option value='-1'>"+translateLabel(uc,"NOT-YET")+"</option>"+
                                        "<option value='0'>"+translateLabel(uc,"IN-PROGRESS")+"</option>"+
                                        "<option value='1'>"+translateLabel(uc,"COMPLETED")+"</option>"+
                                        "</select>");
                            }
                            else if(fieldtype.equalsIgnoreCase("LIST"))
                            {
                                // LIST options come from ListValues split on commas and trimmed,
                                // each used as both value and text, so 'Small, Large' gives the
                                // options Small and Large.
                                String[] fieldlistdata=rs.getString("ListValues").split(",");
                                writeFormGroupStart(out,uc,translateLabel(uc,rs.getString("FieldLabel")));
                                appendString(out,"<select   name=\""+rs.getString("FieldName")+"\" >");
                                String value;
                                for(String fieldlistdata_:fieldlistdata)
                                {
                                    value=fieldlistdata_.trim();
                                    appendString(out,"<option value='"+value+"'>"+value+"</option>");
                                }
                                appendString(out,"</select>");
                                writeFormGroupEnd(out,uc);
                            }
                            else if(fieldtype.equalsIgnoreCase("TEXT"))
                            {
                                renderTextArea(out,uc,rs.getString("FieldName"),"",translateLabel(uc,rs.getString("FieldLabel")),null,false,"rows","2");
                            }
                            else if(fieldtype.equalsIgnoreCase("REAL") || fieldtype.equalsIgnoreCase("DECIMAL"))
                            {
                                // REAL and DECIMAL share the decimal input, and INT uses the
                                // integer input.
                                renderDecimalInput(out,uc,rs.getString("FieldName"),"",translateLabel(uc,rs.getString("FieldLabel")));
                            }
                            else if(fieldtype.equalsIgnoreCase("INT"))
                            {
                                renderIntegerInput(out,uc,rs.getString("FieldName"),"",translateLabel(uc,rs.getString("FieldLabel")));
                            }
                            else
                            {
                               renderTextInput(out,uc,rs.getString("FieldName"),"",translateLabel(uc,rs.getString("FieldLabel")));
                            }
                        }
        }
    }
    
    @SneakyThrows
    protected int insertReceipt(HttpServletRequest request,StringBuilder out,final UserContext uc
                    , MySqlDatabase  con,final String L
                    ,int ReceiptID,int PaymentMode,String BLTKey,int InvoiceID
                    ,String customerid,String cidata,int CurrencyID,double Amount
                    ,final int LTID
                    ,final int LTType
                    ,String addahead,String outerdateforjournal,String JournalDate
                    ,final float togcRate_  ,String UserID,String Desc
                )
		    {
                    String purpose="";
                    String CategoryID;
                    String SubCategoryID;

                        String BankBranch;
                        String RefNo;
                        String BankDepositor;
                        
                        int BankAccID;
                        int BankPType;
                        String BankDate;
                     
                        // Bank details are read from the posted request under the names rendered
                        // in writeTotalsSection, whatever PaymentMode is; mode 0 discards them
                        // below.
                        BankBranch=getHtmlEscapedParam(request,"BankBranch");
                        RefNo=getHtmlEscapedParam(request,"RefNo");
                        BankDepositor=getHtmlEscapedParam(request,"BankDepositor");
                        BankAccID=getAbsIntValue(request,"BankAccID");
                        BankPType=getAbsIntValue(request,"BankPType");
                        BankDate=this.getZonedDateParam(request,uc,"BankDate");
                        // BankDate becomes either a quoted SQL literal or the keyword NULL, so it
                        // is concatenated into the insert without further quotes.
                        if(isNotBlank(BankDate)) BankDate="'"+BankDate+"'"; else BankDate="NULL";
		
                        //check if the bank account is entered but no reference number
                            if(PaymentMode==1 && isBlank(RefNo))
                            {
                                // Only PaymentMode 1 requires a reference number and a non-zero
                                // bank account id. Both checks run before any update, so a
                                // rejected bank payment writes nothing.
                                throw new Exception(""+translateLabel(uc,"Payment Mode: BANK specified, but no Bank Transaction Refrence Number Provided"));
                            }
                            //check if BankAccountID is specified
                        if(PaymentMode==1 && BankAccID==0)
                        {
                            throw new Exception( ""+translateLabel(uc,"Payment Mode: BANK specified, but no Bank Account was specified"));
                        }
                        String BankBranchValue;
                        String RefNoValue;
                        String BankDepositorValue;
                        // For mode 0 every bank column is stored as NULL or 0. Any other mode
                        // stores the quoted text values, but only mode 1 touches the bank account
                        // below, so other modes record a BCurrentBal of 0.
                        if(PaymentMode==0)
                        {
                            BankBranchValue="NULL";
                            RefNoValue="NULL";
                            BankDepositorValue="NULL";
                            BankDate="NULL";
                            BankAccID=0;
                            BankPType=0;
                        }
                        else
                        {
                            BankBranchValue="'"+BankBranch+"'";
                            RefNoValue="'"+RefNo+"'";
                            BankDepositorValue="'"+BankDepositor+"'";
                        }
                        int BankBLTID=0;
                        int BankBLTType=0;
                        double BACurrentBal;
			// The bank account must exist and use the transaction currency. Amount is added to its
			// read CurrentBal to give the post-payment figure stored as BCurrentBal. The table is
			// then raised by the same Amount, unconverted, while the customer and journal use the
			// converted base amount.
			if(PaymentMode==1)
                        {    
                        //check if bank account exist and retrieve it
                            QueryResult bankaccrs=con.executeQuery(" select `ID`,`CurrentBal`,`Currency`,`BLTID`,`BLTType` from `bankacc`  where  `ID`='"+BankAccID+"'");
                            if(con.rowCount(bankaccrs)<1) throwException(""+translateLabel(uc,"Bank Account Not Found for")+" ID:"+BankAccID);
                            bankaccrs.next();
                            if(isNullObject(bankaccrs.getString("ID")) )
                            {
                                throw new Exception(""+translateLabel(uc,"Bank Account Not Found for")+" ID:"+BankAccID);
                            }
                            int BACurrencyID=bankaccrs.getInt("Currency");
			 	BACurrentBal=bankaccrs.getDouble("CurrentBal");	
			 	if(isNullObject(BACurrentBal)) BACurrentBal=0;
				BACurrentBal+=Amount;
                                // The account's current BLTID and BLTType are kept so the new
                                // receipt can store them once it exists.
                                BankBLTID=bankaccrs.getInt("BLTID");
                                BankBLTType=bankaccrs.getInt("BLTType");
			 	//check if the visible currency matches this account
			 	if(BACurrencyID!=CurrencyID) throw new Exception( translateLabel(uc,"Transaction  Currency")+": "+CurrencyID+" "+translateLabel(uc,"is Different from the Specified Bank Account Currency")+": "+BACurrencyID+"");
                            con.executeUpdate("update `bankacc` set `CurrentBal`=`CurrentBal`+'"+Amount+"'   where  `ID`='"+BankAccID+"'");	
                        }
                        else
                        {
                            BACurrentBal=0;
			}
                        QueryResult balanceRs;
                        // The customer must exist. Its stored balance plus BasePrice is written
                        // into the receipt as CurrentBal, the balance after this payment.
                        balanceRs=con.executeQuery(" select `CurrentBal` from `customers`  where  `ID`='"+customerid+"'");
                        if(con.rowCount(balanceRs)<1) 
                            throwException( ""+translateLabel(uc,uc.getCustomerLabel())+" "+translateLabel(uc,"Account Not Found for")+" ID:"+customerid);
                        balanceRs.next();
                        double CustomerBalance=(balanceRs.getDouble("CurrentBal"));  
                        // BasePrice converts the payment with togcRate_: 100 at a rate of 1.5
                        // gives 150. The customer balance and the journal use 150, while the
                        // receipt's Amount keeps 100.
                        double BasePrice=Amount*togcRate_;
                        
                            CustomerBalance+=(BasePrice);
                            CategoryID=htmlEscape(getParamText(request,"CategoryID"));
                            SubCategoryID=htmlEscape(getParamText(request,"SubCategoryID"));
                            
                            // A blank category or subcategory falls back to the fixed pair 23 and
                            // 39. Otherwise both are parsed as integers so they go into the insert
                            // unquoted.
                            if(isBlank(CategoryID) || isBlank(SubCategoryID)) {CategoryID="23";SubCategoryID="39";}
                            else
                            {
                                CategoryID=String.valueOf(parseIntSafe(CategoryID));
                                SubCategoryID=String.valueOf(parseIntSafe(SubCategoryID));
                            }
                            // With the label Invoice, id 15 and a non-blank Desc, Purpose reads
                            // 'Invoice:15 (Desc)'. A blank Desc leaves the label, the id and a
                            // trailing space.
                            purpose=translate2(uc,uc.getInvoiceLabel())+":"+InvoiceID+" "+((isNotBlank(Desc))?("("+Desc+")"):"");
                        //*******ENTER INTO RECEIPT DATABASE
                    String receiptSql=
                            "INSERT INTO `receipts` set  "+
                                    "`ID` ="+((ReceiptID>0)?ReceiptID:("seq_next_val('receipts')"))+""+
                                    ",`CustomerID` ='"+customerid+"'"+
                                    ",`CustomerIDA`= '"+cidata+"'"+
                                    ",`Amount` ='"+Amount+"'"+
                                    ",`Currency` ='"+CurrencyID+"'"+
                                    ",`Purpose` ='"+purpose+"'"+
                                    ",`PaymentMode` ='"+PaymentMode+"'"+	
                                    ((BankAccID>0)?(",`BankAccID` ="+BankAccID+""):"")+
                                    ",`BankPType` ="+BankPType+""+
                                    ",`BankBranch` ="+BankBranchValue+""+
                                    ",`RefNo` ="+RefNoValue+""+
                                    ",`BankDepositor` ="+BankDepositorValue+""+
                                    ",`BankDate`="+BankDate+""+
                                    ",`CurrentBal` ='"+(CustomerBalance)+"'"+
                                    ",`UserID` ='"+UserID+"'"+
                                    ",`DateTime`="+(addahead)+""+
                                    ",`DateTime_`="+(addahead)+""+                                    
                                    ",`LocationID`='"+uc.getLocationId()+"'"+
                                    ",`BCurrentBal`='"+(BACurrentBal)+"'"+
                                    ",`CategoryID`="+CategoryID+""+
                                    ",`SubCategoryID`="+SubCategoryID+""+
                                    
                                    ",`ToGCRate`="+togcRate_+""+
                                    ",`LTID`="+LTID+""+
                                    ",`LTType`="+LTType+""+
                                    ",`DateTimeWritten`="+((outerdateforjournal==null)?"ADDTIME(UTC_TIMESTAMP(),'00:00:01')":outerdateforjournal)+""+
                                    ",`DateTimeWritten_`="+((outerdateforjournal==null)?"ADDTIME(UTC_TIMESTAMP(),'00:00:01')":outerdateforjournal)+""+
                                    ",`DateLastEdited`=ADDTIME(UTC_TIMESTAMP(),'00:00:01')"+
                                    ""
                                    ;
                        
                     // DateTime and DateTime_ take the addahead SQL expression as given.
                     // DateTimeWritten uses outerdateforjournal, or UTC time plus one second when
                     // that is null. BankAccID is set only when positive.
                     con.executeUpdate(receiptSql);
                        //get the id of the last operation which is this insert operation
                        int pID=0;
                        // With ReceiptID 0 the id just drawn from the sequence is read back; a
                        // reused positive id is returned as it is.
                        if(ReceiptID==0)
                        {
                            pID=con.getLastSequenceInsertId();
                        }
                        else
                        {
                            pID=ReceiptID;
                        }
                        //*******INSERT INTO CUSTOMER'S ACCOUNT 
                        con.executeUpdate("update `customers` set `CurrentBal`=`CurrentBal`+'"+(BasePrice)+"', `LTID`="+pID+",`LTType`='"+2+"'   where  `ID`='"+customerid+"'");
                            // The customer update just above adds BasePrice to CurrentBal and sets
                            // LTID to this receipt and LTType to 2. The activity log says Edited
                            // for a reused ReceiptID and Wrote otherwise.
                            logActivity(request,uc,con,(ReceiptID>0? translate2(uc,"Edited") :translate2(uc,"Wrote") )+" "+translate2(uc,"Payment Receipt")+" "+ translate2(uc,"with")+ " ID:"+pID+ " "+translate2(uc,"for") +" "+translate2(uc,uc.getCustomerLabel())+": "+customerid+" Amount: "+formatDoubleWithPrefix(Amount,uc.getCurrencyEntityById(CurrencyID)));
                         
                        // BLTKey is appended to the column name, so it picks which ReceiptID
                        // column of the invoice receives this receipt id.
                        con.executeUpdate("update `invoice` set `ReceiptID"+BLTKey+"`="+pID+"  where  `ID`='"+InvoiceID+"'");
                        
                            // For bank payments the receipt stores the account's previous BLTID
                            // and BLTType, and the account then points at this receipt with type
                            // 2. Each bank receipt thus links back to the account's previous
                            // linked entry.
                            if(PaymentMode==1)
                            {
                                con.executeUpdate("update `receipts` set `BLTID`='"+BankBLTID+"',`BLTType`='"+BankBLTType+"'   where  `ID`="+pID+"");
                                con.executeUpdate("update `bankacc` set `BLTID`="+pID+",`BLTType`='"+2+"'   where  `ID`='"+BankAccID+"'");
                            }
                            //create journal entries
                        AccountBasePage.createJournal(con,uc,pID,(PaymentMode==0?5:6),(Amount*togcRate_),resolveUtcKeyword(JournalDate),translate2(uc,"Payment Receipt")+" "+ translate2(uc,"with")+ " ID:"+pID);
                            // The journal call just before the return uses type 5 for PaymentMode
                            // 0 and 6 otherwise, the converted amount and JournalDate passed
                            // through resolveUtcKeyword.
                            return pID;
    } 
   
    /**
     * Adds or removes points for a customer and returns the new balance worked out from
     * currentpoint. PType 1 earns from the InvoiceToPointRate setting 'a=b' at gcamount/a×b
     * points, so '100=1' on 2500 earns 25. PType -1 spends through PointToDiscountRate 'a=b' at
     * gcamount/b×a points, so '10=1' on a discount of 50 spends 500. Any other PType writes
     * nothing and returns currentpoint unchanged. Each setting must contain '=' so both parts
     * exist.
     */
    protected double  applyPointsLog(final HttpServletRequest request,StringBuilder b,final MySqlDatabase con,final UserContext uc,int PType,int PID,int CustomerID,double gcamount,double currentpoint)
    {
        double rpoint=0;
            if(PType==1)
            {
                    // The returned balance starts from the caller's currentpoint, not from
                    // PointBal in the table, so it matches the stored balance only if the caller
                    // passed that value.
                    String[] dataspl=uc.getSettingText("InvoiceToPointRate").split("=");
                    int Rate1=parseIntSafe(dataspl[0]);
                    int Rate2=parseIntSafe(dataspl[1]);
                    rpoint=(gcamount/Rate1)*Rate2;
                    currentpoint+=(rpoint);
                    String query="insert into `pointslog` set"+
                            "`ID`=seq_next_val('pointslog')"+
                            ",`DateTime`=UTC_TIMESTAMP()"+
                            ",`DateTime_`=UTC_TIMESTAMP()"+
                            ",`CustomerID`='"+CustomerID+"'"+
                            ",`InvoiceID`='"+PID+"'"+
                            ",`PType`='"+PType+"'"+
                            ",`Points`='"+rpoint+"'"+
                            ",`Balance`='"+currentpoint+"'"+
                            ",`Rate1`='"+Rate2+"'"+
                            ",`Rate2`='"+Rate1+"'"
                            ;
                    // The log row records the computed points and balance, and the customer's
                    // PointBal is then adjusted relative to its stored value.
                    con.execute(query);
                    con.execute("update `customers` set `PointBal`=`PointBal`+'"+ rpoint +"' where  `ID`='"+CustomerID+"'");

            }

            if(PType==-1)
            {
                    String[] dataspl=uc.getSettingText("PointToDiscountRate").split("=");
                    int Rate1=parseIntSafe(dataspl[0]);
                    int Rate2=parseIntSafe(dataspl[1]);
                    rpoint=(gcamount/Rate2)*Rate1;
                    currentpoint-=(rpoint);
                    String query="insert into `pointslog` set"+
                            "`ID`=seq_next_val('pointslog')"+
                            ",`DateTime`=UTC_TIMESTAMP()"+
                            ",`DateTime_`=UTC_TIMESTAMP()"+
                            ",`CustomerID`='"+CustomerID+"'"+
                            ",`InvoiceID`='"+PID+"'"+
                            ",`PType`='"+PType+"'"+
                            ",`Points`='"+rpoint+"'"+
                            ",`Balance`='"+currentpoint+"'"+
                            ",`Rate1`='"+Rate1+"'"+
                            ",`Rate2`='"+Rate2+"'"
                            ;
                    con.execute(query);
                    con.execute("update `customers` set `PointBal`=`PointBal`-'"+( rpoint)+"' where  `ID`='"+CustomerID+"'");

            }
           return currentpoint;
    }
    
        
    /**
     * Credits a referral commission for an invoice by running the journal write page in-process
     * with overridden parameters. It then records the created journal on the invoice and counts
     * the commission against CRID. The commission is a percentage of gcamount when CR_Commision
     * ends in '%' and a fixed amount otherwise; a result of 0 or less skips everything.
     */
    protected void postReferralCommission(HttpServletRequest request,HttpServletResponse response,final MySqlDatabase con,final UserContext uc, int JournalID,String JournalDate,int InvoiceID,double gcamount,int CustomerID,int CRID,int ARType,String Remarks)
    {

            double receivingamount=0;
            if(uc.getSettingText("CR_Commision").endsWith("%"))
            {
                 float percentage=parseFloatSafe(uc.getSettingText("CR_Commision"));
                    // A percentage above 99 becomes 0, so nothing is posted. If the parsed
                    // percentage is 5 and gcamount is 2000, the commission is 100, rounded to
                    // autoPriceDecimalPlaces.
                    if(percentage>99) percentage=0;
                      receivingamount=roundDouble((percentage/100)*gcamount,uc.autoPriceDecimalPlaces);

            }
            else
            {
                 receivingamount=parseDoubleSafe(uc.getSettingText("CR_Commision"));
            }
            if(receivingamount>0)
            {
                     // The sub-request carries its inputs as attributes: a direct journal entry of
                     // Type 1 for CustomerID in the user's currency, dated from JournalDate, with
                     // TransactionCommit false. JournalID_ is passed only when JournalID is
                     // positive.
                     ParameterOverrideRequest commissionRequest=new ParameterOverrideRequest(request,null);
                     commissionRequest.setAttribute("ign_pre_called_amodule", true);
                     commissionRequest.setAttribute("rpMode", 4);
                     commissionRequest.setAttribute("directjounaltentry", "1");
                     if(JournalID>0) commissionRequest.setAttribute("JournalID_",JournalID);
                     commissionRequest.setAttribute("CustomerID", CustomerID);
                     commissionRequest.setAttribute("Amount", receivingamount);
                     commissionRequest.setAttribute("Currency", uc.getCurrencyId() );
                     commissionRequest.setAttribute("Remarks", "Referral Commission on "+uc.getInvoiceLabel() +": "+InvoiceID+" by "+uc.getCustomerLabel()+": "+CRID+" -- "+Remarks);
                     commissionRequest.setAttribute("Type", "1");
                     commissionRequest.setAttribute("PatchSeconds", "true");

                     commissionRequest.setAttribute("Date",resolveUtcKeyword(JournalDate));
                     commissionRequest.setAttribute("TransactionCommit", false);
                     debugLog(uc, "calling credit journal");
                     // The page writes into a CapturingResponse, so its output does not reach the
                     // client. The outcome is read back from the TransactionSuccess attribute, and
                     // a false result throws with the context's error text before any invoice or
                     // customer update.
                     dispatchPageSafely(commissionRequest,new CapturingResponse(response),con,uc,"/Sales_JournalWrite.jsp",SalesJournalWriteServlet.class);
                     boolean result=isTrueObject(commissionRequest.getAttribute("TransactionSuccess"));
                    if(!result) throwException("Transfered Execution For credit "+uc.getFundNoteLabel()+" Failed -- "+uc.getError());
                    debugLog(uc, "Transaction Status:"+result);
                    // NewCustomerJournalID must be set on success, since toString is called on it.
                    // That id is saved on the invoice as CR_JournalID, and the referrer's
                    // CommisionCount goes up by one.
                    int NewCustomerJournalID=parseIntSafe(commissionRequest.getAttribute("NewCustomerJournalID").toString());
                    con.execute("update `invoice` set `CR_JournalID`="+ NewCustomerJournalID+" where `ID`="+InvoiceID);
                    con.execute("update `customers` set `CommisionCount`=`CommisionCount`+1  where `ID`="+CRID);
            }      
            
    }
    
        /**
         * Returns a fixed identifying string for the page.
         */
        @Override
 public String getServletInfo() {
        return "Servlet/Page Sales_InvoiceWriteBase";
    }
}
